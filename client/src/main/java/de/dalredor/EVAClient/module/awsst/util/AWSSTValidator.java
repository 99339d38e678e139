/*
 * Validates XML files below a chosen directory by running an external command-line validator JAR,
 * in five steps driven by validate: copy the validator, validate a generated test file, collect
 * the XML files, validate them directory by directory, and optionally write an error report. Each
 * step runs as a SwingWorker inside a ProgressDialog and hands back a Result through a "RESULT"
 * property change; a null Result means the user cancelled. The workers share the outer instance's
 * fields: DownloadWorker sets pathTemp, pathValidatorDirectory and validatorJARCall, and
 * DirectoryWorker fills validationPaths and validationPathsCounter. validatePath reads all of
 * these, so the steps must run in this order. When validate returns, the temporary copy is deleted
 * asynchronously.
 */
package de.dalredor.EVAClient.module.awsst.util;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Version;
import de.dalredor.EVAClient.module.awsst.gui.AWSSTImportDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

public class AWSSTValidator
{
    /**
     * Client facade that supplies the logger, executor service, dialogs, font scaling and the
     * external program path.
     */
    private final EVAClientInterface evaClient;
    /**
     * Owner of every dialog this class opens; never null after the constructor.
     */
    private final Component parent;
    /**
     * Preferred size of the save dialogs, scaled once at construction.
     */
    private final Dimension fileChooserDimension;

    /**
     * Directory passed to validate; every path in dialogs and in the report is shown relative to
     * it.
     */
    private Path pathValidationDirectory;
    /**
     * Points first at the validator below the external program path; DownloadWorker then replaces
     * it with the copy inside pathTemp.
     */
    private Path pathValidatorDirectory;
    /**
     * Temporary directory created by DownloadWorker; it holds the validator copy, the test file
     * and validator_err.log. It stays null if step 1 never got that far.
     */
    private Path pathTemp;

    /**
     * Maps each directory that holds XML files to the XML files directly inside it. Each key is
     * validated by one validator run, and validatePath uses the lists to decide which reported
     * files count.
     */
    private final HashMap<Path, LinkedList<Path>> validationPaths = new HashMap<>();
    /**
     * Total number of files across all lists in validationPaths; used in the step 4 title and for
     * progress steps.
     */
    private int validationPathsCounter;

    /**
     * Command prefix for the validator (java, -jar, JAR path and fixed options); validatePath
     * appends the target path for each run. It stays null until DownloadWorker finds the JAR.
     */
    private List<String> validatorJARCall;


    /**
     * Only stores collaborators; nothing is validated until validate is called.
     */
    public AWSSTValidator(final EVAClientInterface evaClient, final Component parent)
    {
        this.evaClient = evaClient;
        // Without an explicit parent, the terminal frame is used for an EVAClient, and the main
        // frame for any other implementation.
        this.parent = (parent != null ? parent : (evaClient instanceof EVAClient ?
                ((EVAClient)evaClient).getTerminalPanel().getTerminalFrame() : evaClient.getMainFrame()));
        // Base size 900×550 is multiplied by the font size factor and truncated, e.g. factor 1.25
        // gives 1125×687.
        this.fileChooserDimension = new Dimension((int)(900 * evaClient.getFontSizeFactor()), (int)(550 * evaClient.getFontSizeFactor()));
    }

    /**
     * Returns true only if no step was cancelled or failed and the validator reported no problems
     * for any file. Any early exit returns false after a dialog or log entry, and the finally
     * block still removes the temporary copy.
     */
    public boolean validate(final Path directory)
    {
        /* Prüfungen und Initialisierungen */
        pathValidationDirectory = directory;
        // The validator's source location is the fixed subpath PROG/XPM/AWSST below the external
        // program path, made absolute so later messages show a full path.
        pathValidatorDirectory = Paths.get(evaClient.getPathToEvaextEio()).resolve("PROG/XPM/AWSST").toAbsolutePath();
        // A missing validator is logged and shown with its HTML-escaped path, and ends the run
        // before any temporary directory exists.
        if (!Files.exists(pathValidatorDirectory))
        {
            evaClient.getLogger().severe("Validierungsprogramm nicht vorhanden: " + pathValidatorDirectory);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.WARNING_MESSAGE, "AWSST", "Validierungsprogramm nicht vorhanden",
              "<html>Das Validierungsprogramm für AWSST-Dateien ist nicht vorhanden.<br>Bitte prüfen Sie, ob folgendes Verzeichnis existiert:<br><br><tt>"
                    + StringEscapeUtils.escapeHtml4(pathValidatorDirectory.toString()) + "</tt>");
            return false;
        }

        /* Nachfrage, ob die Validierung durchgeführt werden soll */
        if (AWSSTImportDialog.VALIDATE)
        {
            // This question is asked only when AWSSTImportDialog.VALIDATE is set; "2" is both the
            // default and the only answer that continues.
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(parent, null, "AWSST – Validierung", "Ablauf der Validierung",
              "<html>Dateien, die von der Archivierungs- und Wechselschnittstelle erzeugt wurden, müssen sowohl vor<br>" +
                    "dem Import als auch nach dem Export validiert werden. Dazu wird das Validierungsprogramm<br>" +
                    "verwendet, das die KBV zur Verfügung stellt. Dieses Programm benötigt eine Internetverbindung<br>" +
                    "<u>ohne Proxy</u>, um relevante Definitionsdateien nachzuladen.<br><br>" +
                    "EVA geht daher nun folgendermaßen vor:<br><ol>" +
                    "<li>Download des Validierungsprogramms vom praxisinternen EVA-Server</li>" +
                    "<li>Validierung einer Testdatei, um die Funktionsfähigkeit des Validierungsprogramms festzustellen<br>(Internetverbindung &amp; Proxy)</li>" +
                    "<li>Ermittlung der zu validierenden Dateien</li>" +
                    "<li>Validierung der zu importierenden / exportierten Dateien</li>" +
                    "<li>Erstellung eines Validierungsberichts im Fehlerfall</li></ol><br>Möchten Sie fortfahren?</html>",
              "2", true, "");
            // Any other answer, including closing the dialog, returns false without running a
            // step.
            if (!choice.equals("2"))
            {
                return false;
            }
        }


        try
        {
            // One dialog, Result and start/duration set are reused for all four worker steps.
            ProgressDialog dialog;
            Result result;
            long start, duration;


            /* Validierungsprogramm aus dem "PROG"-Verzeichnis in ein temporäres Verzeichnis kopieren
             * -> prüfen, dass die Startdatei validator_cli_*.jar existiert */
            dialog = new ProgressDialog(evaClient, new DownloadWorker(),
                    parent, null, false, null, true,
                    "AWSST", "(1/5) Download des Validierungsprogramms", "Bitte warten Sie einen Moment ...");
            // Each step is timed in milliseconds and logged in seconds; this only affects logging.
            start = System.currentTimeMillis();
            // showDialog blocks until the worker fires RESULT and returns that object: null means
            // cancelled, otherwise a Result whose isSuccess decides whether to go on.
            result = (Result)dialog.showDialog();
            duration = System.currentTimeMillis() - start;
            evaClient.getLogger().fine("Kopieren des Validierungsprogramms dauerte " + Misc.formatNumber((double)duration / 1000) + " sec");

            // Cancellation ends the run silently, and failure shows the worker's error message;
            // steps 2 to 4 below follow the same pattern.
            if (result == null)
            {
                /* Abgebrochen */
                return false;
            }
            else if (!result.isSuccess())
            {
                result.showErrorMessage(evaClient, parent);
                return false;
            }


            /* Testvalidierung */
            final TestValidationWorker testValidationWorker = new TestValidationWorker();
            // The test worker wraps its ValidationResult in the Result it fires, so a successful
            // outer Result still has to be unpacked and checked.
            dialog = new ProgressDialog(evaClient, testValidationWorker,
                    parent, null, false, null, true,
                    "AWSST", "(2/5) Testvalidierung", "Bitte warten Sie einen Moment ...");
            evaClient.getLogger().fine("Starte Testvalidierung ...");
            start = System.currentTimeMillis();
            result = (Result)dialog.showDialog();
            ValidationResult validationResult;
            duration = System.currentTimeMillis() - start;
            evaClient.getLogger().fine("Testvalidierung dauerte " + Misc.formatNumber((double)duration / 1000) + " sec");

            // The outer Result covers only the worker itself (e.g. whether the test file could be
            // written); the validator's own outcome sits in the wrapped ValidationResult.
            if (result == null)
            {
                /* Abgebrochen */
                return false;
            }
            else if (!result.isSuccess() || (validationResult = (ValidationResult)result.getResult()) == null)
            {
                /* Fehlgeschlagen */
                result.showErrorMessage(evaClient, parent);
                return false;
            }

            // From here on, result is validatePath's own Result, whose error message feeds the
            // dialogs below.
            result = validationResult.getResult();
            // The run counts as crashed if the completion line was missing, or if the whole output
            // was stored under the null key (exit value above 1, or no completion line). A timeout
            // or crash leaves the output empty, so only the stored error message can be shown.
            if (!validationResult.isProcessSuccess() || validationResult.getOutput().containsKey(null))
            {
                /* Validierung abgestürzt bzw. das Validierungsprogramm hat sich mit einem Fehler beendet */
                if (!validationResult.getOutput().isEmpty())
                {
                    // The first stored value is joined with CRLF line breaks and offered to the
                    // user for saving.
                    saveValidationProcessErrorOutput(result.getErrorMessage(), String.join("\r\n", validationResult.getOutput().values()
                            .iterator().next()));
                }
                else
                {
                    /* Keine Ausgabe des Validierungsprogramms vorhanden */
                    result.showErrorMessage(evaClient, parent);
                }
                return false;
            }
            else if (validationResult.getOutput().size() == 1)
            {
                /* FAILED -> Validierung der Testdatei fehlgeschlagen */
                final ArrayList<String> errorMessages = validationResult.getOutput().values().iterator().next().stream()
                        .map(StringEscapeUtils::escapeHtml4).collect(Collectors.toCollection(ArrayList::new));
                // Exactly one entry after a completed run means the validator reported Error/Fatal
                // lines for the test file. They are HTML-escaped and listed, with "Fehlermeldung"
                // for one line and "Fehlermeldungen" for several. An empty map means the test
                // passed and the run goes on.
                EvaOkDialog.getInstance(evaClient).showDialog(parent, null, JOptionPane.WARNING_MESSAGE, "AWSST", "Testvalidierung fehlgeschlagen",
                        "<html>Die Validierung der Testdatei ist fehlgeschlagen.<br><br>"
                              + (errorMessages.size() == 1 ? "Fehlermeldung" : "Fehlermeldungen")
                              + ":<ul><li>" + String.join("</li><li>", errorMessages) + "</li></ul></html>");
                return false;
            }


            /* Ermittlung der zu validierenden Verzeichnisse */
            dialog = new ProgressDialog(evaClient, new DirectoryWorker(),
                    parent, null, true, null, true,
                    "AWSST", "(3/5) Dateien und Verzeichnisse ermitteln", "Bitte warten Sie einen Moment ...");
            // Collecting files fills validationPaths, which steps 4 and the report depend on.
            evaClient.getLogger().fine("Starte Dateiermittlung ...");
            start = System.currentTimeMillis();
            result = (Result)dialog.showDialog();
            duration = System.currentTimeMillis() - start;
            evaClient.getLogger().fine("Dateiermittlung dauerte " + Misc.formatNumber((double)duration / 1000) + " sec");

            if (result == null)
            {
                /* Abgebrochen */
                return false;
            }
            else if (!result.isSuccess())
            {
                // An unreadable directory surfaces here with the DirectoryWorker's error message.
                result.showErrorMessage(evaClient, parent);
                return false;
            }


            /* Validierung */
            /* Hinweistext mit Leerzeichen auf die maximale Breite der relativen Verzeichnisnamen auffüllen */
            int length = 0;
            // The label is never shown; it only provides a font for measuring text widths in
            // pixels.
            final JLabel label = new JLabel();
            for (final Path path : validationPaths.keySet())
            {
                // Finds the widest relative directory name, since these names are later published
                // into the dialog's hint text.
                length = Math.max(Misc.calculateStringBoundaries(label, pathValidationDirectory.relativize(path).toString()).width, length);
            }

            // Trailing spaces are added until the hint is at least as wide as that widest name,
            // e.g. a 300 px name with a 220 px hint gets spaces until it reaches 300 px.
            String pleaseWait = "Bitte warten Sie einen Moment ...";
            while (Misc.calculateStringBoundaries(label, pleaseWait).width < length)
            {
                pleaseWait += " ";
            }

            final ValidationWorker validationWorker = new ValidationWorker();
            // The title reflects the collected counts, e.g. 2 directories with 7 files give "(4/5)
            // Validiere 2 Verzeichnisse (7 Dateien)"; singular wording is used for exactly one.
            dialog = new ProgressDialog(evaClient, validationWorker,
                    parent, null, true, null, false,
                    "AWSST", "(4/5) Validiere " + (validationPaths.size() == 1 ? "ein Verzeichnis" : validationPaths.size() + " Verzeichnisse")
                    + " (" + (validationPathsCounter == 1 ? "eine Datei" : validationPathsCounter + " Dateien") + ")", pleaseWait);
            evaClient.getLogger().fine("Starte Validierung ...");
            start = System.currentTimeMillis();
            result = (Result)dialog.showDialog();
            duration = System.currentTimeMillis() - start;
            evaClient.getLogger().fine("Validierung dauerte " + Misc.formatNumber((double)duration / 1000) + " sec");

            if (result == null)
            {
                /* Abgebrochen */
                return false;
            }
            else if (!result.isSuccess())
            {
                result.showErrorMessage(evaClient, parent);
                return false;
            }

            // hasErrors may show further dialogs and write a report; any reported or crashed file
            // makes validate return false.
            return !validationWorker.hasErrors(parent);
        }
        finally
        {
            /* Temporäres Verzeichnis asynchron löschen */
            if (pathTemp != null && Files.exists(pathTemp))
            {
                // This runs on every exit path after the first check, including early returns.
                // Deletion is handed to the executor, so validate returns without waiting; a
                // failed delete is only logged.
                evaClient.getSwExecutorService().submit(() ->
                {
                    try
                    {
                        evaClient.getLogger().finest("Lösche temporäres AWSST-Verzeichnis " + pathTemp + " ...");
                        FileUtils.deleteDirectory(pathTemp.toFile());
                        evaClient.getLogger().finer("Temporäres AWSST-Verzeichnis gelöscht: " + pathTemp);
                    }
                    catch (final IOException ex)
                    {
                        evaClient.getLogger().log(Level.WARNING, "Temporäres Verzeichnis konnte nicht gelöscht werden: " + pathTemp, ex);
                    }
                });
            }
        }
    }

    /**
     * Runs the validator once on a single file or a whole directory, in an executor task, while
     * the calling worker thread waits. The returned ValidationResult bundles the Result, the
     * Error/Fatal lines per file (or the full output under null) and whether the completion line
     * was seen.
     */
    private ValidationResult validatePath(final Path path)
    {
        // Standard output is decoded as cp1252 where the JVM supports it, otherwise as UTF-8.
        final Charset cmdCharset = Charset.isSupported("cp1252") ? Charset.forName("cp1252") : StandardCharsets.UTF_8;
        /* Ergebnis der Validierung (Achtung: Kann trotzdem success sein, auchwenn beim Validieren Fehler aufgetreten sind!) */
        final AtomicReference<Result> result = new AtomicReference<>(new Result(false));
        /* Fehlerzeilen je validierter Datei; unter dem Schlüssel null die vollständige Ausgabe, falls die Validierung fehlgeschlagen ist */
        final HashMap<Path, LinkedList<String>> output = new HashMap<>();
        /* Flag, ob das Validierungsprogramm vollständig durchgelaufen ist */
        final AtomicBoolean processSuccess = new AtomicBoolean();

        // This value is used with TimeUnit.MINUTES at the get() call below. A directory may take
        // up to 120 minutes, a single file up to 60 minutes.
        final long timeout = Files.isDirectory(path) ? 120 : Duration.ofMinutes(60).toMinutes();

        // Logging and timing only; the duration is logged in the finally block below.
        evaClient.getLogger().log(Level.FINEST, "Validiere " + path.toAbsolutePath() + " ...");
        final long start = System.currentTimeMillis();
        // The process is started on the executor thread, so it is passed back through this
        // reference to let the timeout handler kill it.
        final AtomicReference<Process> processRef = new AtomicReference<>();
        // Stays null only if submit throws; the catch blocks below use it only after get, which
        // happens after the assignment.
        Future<?> future = null;


        try
        {
            /* Validierung mit der bereitgestellten JAR durchführen */
            future = evaClient.getSwExecutorService().submit(() ->
            {
                // The shared command list is unmodifiable, so a fresh copy gets the absolute
                // target path appended for this run.
                final LinkedList<String> arguments = new LinkedList<>(validatorJARCall);
                arguments.add(path.toAbsolutePath().toString());
                final ProcessBuilder processBuilder = new ProcessBuilder(arguments);
                final LinkedList<String> processOutput = new LinkedList<>();

                try
                {
                    evaClient.getLogger().finest("Führe Validierung aus; Befehl: \"" + String.join("\" \"", arguments) + "\"");
                    // Standard error goes to a file in pathTemp instead of a pipe, so only stdout
                    // has to be drained; each run replaces the previous log.
                    processBuilder.redirectError(pathTemp.resolve("validator_err.log").toFile());
                    // Throws IOException if the java executable cannot be started, which the outer
                    // IOException handler turns into a crash Result.
                    final Process process = processBuilder.start();
                    processRef.set(process);

                    // Reads stdout until the process closes it; lines are buffered first and
                    // parsed only after the process has exited.
                    try(BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), cmdCharset)))
                    {
                        for (String line = br.readLine(); line != null; line = br.readLine())
                        {
                            // Between lines, an interrupt from future.cancel(true) stops the task
                            // without waiting for the process; interrupted() also clears the flag.
                            if (Thread.interrupted())
                            {
                                return;
                            }
                            // Lines are trimmed so the prefix checks below ignore indentation.
                            processOutput.add(line.trim());
                        }
                    }
                    catch (final IOException ex1)
                    {
                        evaClient.getLogger().log(Level.WARNING, "Prozessausgabe konnte nicht gelesen werden", ex1);
                    }

                    // After end of output, waits for the process to exit so exitValue below cannot
                    // throw.
                    process.waitFor();

                    // An exit value of at most 1 counts as a normal run, whose output is parsed
                    // per file; larger values store the whole output under the null key.
                    if (process.exitValue() <= 1)
                    {
                        /* Ausgabe durchsuchen und die Fehlerzeilen der jeweils zuletzt genannten Datei zuordnen */
                        Path pathValidated = Files.isDirectory(path) ? null : path;
                        // For a single file, error lines before any header are attributed to that
                        // file; for a directory, they are dropped until a file header appears.
                        // pathSet marks a header that still has to be checked against
                        // validationPaths.
                        boolean pathSet = false;
                        for (int i = 0; i < processOutput.size(); i++)
                        {
                            final String line = processOutput.get(i);

                            // Only this completion line makes processSuccess true; without it, the
                            // output is treated as a failed run further down.
                            if (line.startsWith("Done. Times: Loading:"))
                            {
                                processSuccess.set(true);
                            }
                            else if (line.startsWith("Validate ") && i > 0 && processOutput.get(i - 1).equals("Validating"))
                            {
                                // A "Validate" line is a file header only if the previous line is
                                // exactly "Validating". If ".xml" is immediately followed by more
                                // text, e.g. Validate "C:\d\a.xml"…, the text after the prefix is
                                // cut right after ".xml" and one surrounding quote is stripped on
                                // each side, giving C:\d\a.xml. This form does not set pathSet.
                                if (line.matches("Validate .+(?i)\\.xml[^\\s].*"))
                                {
                                    /* Auf ".xml" folgt direkt weiterer Text -> Pfad endet nach ".xml" */
                                    pathValidated = Paths.get(line.substring(9).split("(?<=(?i)\\.xml)", 2)[0].replaceAll("(^[\"\'])|([\"\']$)", ""));
                                }
                                else
                                {
                                    /* Pfad steht zwischen "Validate" und dem letzten Wort der Zeile */
                                    final String[] splitted = line.split(" ");
                                    // Otherwise the path is everything between "Validate" and the
                                    // last word, e.g. "Validate C:\d\my file.xml X" gives C:\d\my
                                    // file.xml. Lines with fewer than three words leave the
                                    // current path unchanged.
                                    if (splitted.length >= 3)
                                    {
                                        pathValidated = Paths.get(String.join(" ", Arrays.copyOfRange(splitted, 1, splitted.length - 1)).replaceAll("(^[\"\'])|([\"\']$)", ""));
                                        pathSet = true;
                                    }
                                }
                            }
                            else if (line.startsWith("-- "))
                            {
                                /* Zeile "-- <Pfad> ---" */
                                pathValidated = Paths.get(line.substring(3).replaceAll(" -*$", ""));
                                // A "-- " header such as "-- C:\d\a.xml -----" loses its prefix
                                // and the trailing space plus dashes, giving C:\d\a.xml.
                                pathSet = true;
                            }


                            // A parsed header path is kept only if it exists and is listed under
                            // its parent in validationPaths; otherwise it becomes null, and later
                            // error lines are dropped until the next header. Lines starting with
                            // "Error @" or "Fatal @" are appended to the list of the current path;
                            // header lines are never stored.
                            if (pathSet)
                            {
                                /* Nur Dateien berücksichtigen, die zuvor als zu validierende Dateien ermittelt wurden */
                                if (!Files.exists(pathValidated) || !validationPaths.containsKey(pathValidated.getParent())
                                        || !validationPaths.get(pathValidated.getParent()).contains(pathValidated))
                                {
                                    evaClient.getLogger().log(Level.FINEST, "Datei / Verzeichnis ist unbekannt und wird daher ignoriert: " + pathValidated);
                                    /* Dann die Datei überspringen, ohne sie in die Fehler-Map aufzunehmen */
                                    pathValidated = null;
                                }
                                pathSet = false;
                            }
                            else if (pathValidated != null && (line.startsWith("Error @") || line.startsWith("Fatal @")))
                            {
                                /* Fehlermeldung merken */
                                output.computeIfAbsent(pathValidated, key -> new LinkedList<>()).add(line);
                            }
                        }

                        // Exit value 0 or 1 without the completion line: the whole output is
                        // stored under null and the Result has a title but an empty message.
                        if (!processSuccess.get())
                        {
                            /* Exit-Code <= 1, aber keine Abschlusszeile "Done. Times: Loading:" */
                            output.put(null, processOutput);
                            result.set(new Result("Validierung fehlgeschlagen", ""));
                        }
                        else
                        {
                            // Success here only means the validator finished; reported file errors
                            // travel in the output map, not in the Result.
                            result.set(new Result());
                        }
                    }
                    else
                    {
                        /* Exit-Code > 1 */
                        output.put(null, processOutput);
                        // Exit value above 1: the exit value is named in the message, and the
                        // whole output is kept under null for saving.
                        result.set(new Result("Validierung fehlgeschlagen", "Das Validierungsprogramm hat sich mit dem ExitCode " + process.exitValue() + " beendet."));
                    }
                }
                catch (final InterruptedException ex1)
                {
                    // Restores the interrupt flag; result keeps its initial unsuccessful Result
                    // and output stays empty.
                    Thread.currentThread().interrupt();
                }
                catch (final IOException ex1)
                {
                    // The exception message is HTML-escaped because it is shown inside an HTML
                    // dialog.
                    evaClient.getLogger().log(Level.SEVERE, "Die Validierung ist abgestürzt: " + path.toAbsolutePath(), ex1);
                    result.set(new Result("Validierung abgestürzt", "Die Validierung ist abgestürzt.<br><br>Fehlermeldung: <tt>"
                            + StringEscapeUtils.escapeHtml4(ex1.getMessage()) + "</tt>"));
                }
            });
            // Blocks for up to timeout minutes. Checked exceptions inside the task are already
            // caught there, so ExecutionException only carries unchecked ones.
            future.get(timeout, TimeUnit.MINUTES);
        }
        catch (final TimeoutException ex)
        {
            // On timeout, the task is interrupted and the process is killed forcibly, which closes
            // its stdout. processRef is still null if the process had not started yet.
            evaClient.getLogger().log(Level.SEVERE,
                    "Validierung braucht bereits länger als " + (timeout == 30 ? "30 sec" : "60 min")+ " -> Abbruch. Datei: " + path.toAbsolutePath(), ex);
            result.set(new Result("Validierung fehlgeschlagen", "Die Validierung wurde abgebrochen, da sie länger als "
                    + (timeout == 30 ? "30 Sekunden" : "60 Minuten") + " gedauert hat."));
            future.cancel(true);
            final Process process = processRef.get();
            if (process != null)
            {
                process.destroyForcibly();
            }
        }
        catch (final ExecutionException ex)
        {
            // An unchecked exception thrown in the task, such as one raised while building or
            // starting the command, ends up here.
            evaClient.getLogger().log(Level.SEVERE, "Validierung der folgenden Datei(en) fehlgeschlagen: " + path.toAbsolutePath(), ex);
            result.set(new Result("Validierung fehlgeschlagen",
                    "Die Validierung ist aufgrund eines Programmfehlers fehlgeschlagen.<br>"
                            + "Bitte versuchen Sie es später erneut."));
        }
        catch (final InterruptedException ex)
        {
            // The waiting thread itself was interrupted, e.g. while its worker was being
            // cancelled; this is reported as a cancelled validation.
            evaClient.getLogger().log(Level.FINE, "Validierung wurde abgebrochen", ex);
            result.set(new Result("Validierung abgebrochen", "Die Validierung wurde abgebrochen"));
        }
        finally
        {
            // The millisecond duration is logged in every case, including timeouts and failures.
            final long duration = System.currentTimeMillis() - start;
            evaClient.getLogger().log(Level.FINEST, "Validierung von " + path.toAbsolutePath() + " dauerte "
                    + Misc.formatNumber(duration / 1000) + " sec");
        }


        // processSuccess and output are read after the task ended or was abandoned; after a
        // timeout they hold whatever the task had set by then.
        return new ValidationResult(result.get(), output, processSuccess.get());
    }

    /**
     * Used only when the test validation crashed: it asks whether to save the validator output,
     * then writes it to a user-chosen file.
     */
    private void saveValidationProcessErrorOutput(final String errorMessage, final String output)
    {
        // The html tags are removed from errorMessage so that it can be nested inside this
        // dialog's own HTML; an empty message leaves out that paragraph. Only answer "2"
        // continues.
        final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(parent, null, "AWSST", "(5/5) Testvalidierung fehlgeschlagen",
                "<html>Die Testvalidierung ist fehlgeschlagen.<br><br>" +
                        (!errorMessage.isEmpty() ? "Fehlermeldung: " + errorMessage.replaceAll("</?html>", "") + "<br><br>" : "") +
                        "Möchten Sie die Ausgabe des Validierungsprogramms speichern und ansehen?</html>",
                "2", true, "");
        if (choice.equals("2"))
        {
            // The chooser starts in the home directory, shows system icons and proposes
            // AWSST-Validierung.log there.
            final JFileChooser fileChooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
            fileChooser.setDialogTitle("Ausgabe speichern");
            final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
            fileChooser.setFileSystemView(fileSystemView);
            fileChooser.setFileView(new FileView() { @Override public Icon getIcon(final File file) { return fileSystemView.getSystemIcon(file); } });
            fileChooser.setSelectedFile(FileSystemView.getFileSystemView().getHomeDirectory().toPath().resolve("AWSST-Validierung.log").toFile());
            fileChooser.setPreferredSize(fileChooserDimension);

            if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
            {
                // Files.newBufferedWriter without options writes UTF-8 and creates or truncates
                // the file, so an existing file of that name is replaced.
                try (final BufferedWriter bw = Files.newBufferedWriter(fileChooser.getSelectedFile().toPath()))
                {
                    bw.write(output);
                }
                catch (final IOException ex)
                {
                    evaClient.getLogger().log(Level.SEVERE, "Ausgabe des Validierungsprogramms konnte nicht gespeichert werden: "
                            + fileChooser.getSelectedFile().getAbsolutePath(), ex);
                    // The dialog shows the HTML-escaped target path; the exception itself is only
                    // logged.
                    EvaOkDialog.getInstance(evaClient).showDialog(parent, null, JOptionPane.WARNING_MESSAGE, "AWSST", "Dateifehler",
                            "<html>Die Ausgabe des Validierungsprogramms konnte nicht gespeichert werden.<br><br>Fehlermeldung: <tt>"
                            + StringEscapeUtils.escapeHtml4(fileChooser.getSelectedFile().getAbsolutePath()) + "</tt></html>");
                }


                // The saved file is opened with the default application only when started from an
                // IDE, the file exists and Desktop is supported; if opening fails, the error is
                // only logged.
                if (evaClient.isStartFromIde() && Files.exists(fileChooser.getSelectedFile().toPath()) && Desktop.isDesktopSupported())
                {
                    /* Direkt öffnen */
                    evaClient.getLogger().fine("Start aus der IDE -> Öffne Datei direkt ...");
                    try
                    {
                        Desktop.getDesktop().open(fileChooser.getSelectedFile());
                    }
                    catch (final IOException ex)
                    {
                        evaClient.getLogger().log(Level.WARNING, "Datei konnte nicht geöffnet werden: "
                                + fileChooser.getSelectedFile().getAbsolutePath(), ex);
                    }
                }
            }
        }
    }


    /** Kopiert das Validierungsprogramm in ein temporäres Verzeichnis und ermittelt den Aufruf seiner Startdatei */
    private class DownloadWorker extends SwingWorker
    {
        /**
         * If doInBackground throws something other than IOException, this initial unsuccessful
         * Result is what done reports.
         */
        private Result result = new Result(false);

        @Override
        protected Void doInBackground() throws Exception
        {
            // Reports 1 % right away; this worker sends no further progress updates.
            firePropertyChange("PROGRESS", null, 1);
            /* abgeschlossene Prozentzahl (muss vom Worker selbst angegeben werden) */

            try
            {
                /* Temporäres Verzeichnis erstellen und das Validierungsprogramm hineinkopieren */
                pathTemp = Files.createTempDirectory("eva_awsst_").toAbsolutePath();
                // The copy goes into a "validator" subdirectory of the fresh temporary directory.
                evaClient.getLogger().finer("Temporäres Verzeichnis erstellt: " + pathTemp);
                evaClient.getLogger().fine("Kopiere Validierungsprogramm: " + pathValidatorDirectory + " -> " + pathTemp.resolve("validator") + " ...");
                // The assignment inside the call redirects pathValidatorDirectory to the copy, so
                // the listing below and later messages refer to the copy rather than the source.
                FileUtils.copyDirectory(pathValidatorDirectory.toFile(), ((pathValidatorDirectory = pathTemp.resolve("validator").toAbsolutePath()).toFile()));


                /* Java-Laufzeit: aus der IDE die Standard-Installation, sonst die mitgelieferte JRE */
                final String jreLocation = evaClient.isStartFromIde() ? "java" : Paths.get(AWSSTValidator.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                      .getParent().resolve("jre/evaclient/bin/java.exe").toAbsolutePath().toString();
                // From an IDE, "java" is taken from the PATH; otherwise jre/evaclient/bin/java.exe
                // is resolved next to the directory that holds this class's code source. listFiles
                // returns null if the directory cannot be listed, which fails the step.
                final File[] files = pathValidatorDirectory.toFile().listFiles();
                if (files == null)
                {
                    evaClient.getLogger().severe("Verzeichnis konnte nicht gelistet werden: " + pathValidatorDirectory);
                    result = new Result("Dateifehler", "Die Dateien im Verzeichnis des Validierungsprogramms konnten nicht gelistet werden<br>&rarr; Das Programm kann nicht gestartet werden.");
                    return null;
                }
                for (final File file : files)
                {
                    // The match is done on the lower-cased name, so any case of
                    // validator_cli_*.jar is found. The first match in listing order is used, and
                    // that order is not defined.
                    if (file.getName().toLowerCase().matches("validator_cli_.*\\.jar"))
                    {
                        // The fixed options come after the JAR; the -ig argument points at the
                        // "dependencies" directory next to the JAR. The list is made unmodifiable
                        // because validatePath copies it for every run.
                        validatorJARCall = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(jreLocation, "-jar", file.getAbsolutePath(), "-version", "4.0.1",
                                "-ig", file.toPath().getParent().resolve("dependencies").toAbsolutePath().toString(), "-recurse", "-no-extensible-binding-warnings")));
                        evaClient.getLogger().finer("Validierungsstartdatei lokalisiert: " + file.getAbsolutePath());
                        break;
                    }
                }

                // No matching JAR means no command can be built, so this step fails with the
                // escaped directory path.
                if (validatorJARCall == null)
                {
                    evaClient.getLogger().severe("Startdatei des Validierungsprogramms konnte nicht gefunden werden: " + pathValidatorDirectory);
                    result = new Result("Validierungsprogramm unvollständig", "Die Startdatei des Validierungsprogramms konnte nicht gefunden werden:<br><br><tt>"
                            + StringEscapeUtils.escapeHtml4(pathValidatorDirectory.toString()) + "</tt>");
                }
                else
                {
                    /* Programm kopiert und Aufruf der Startdatei gebildet */
                    result = new Result();
                }
            }
            catch (final IOException ex)
            {
                // Covers failures of both creating the temporary directory and copying; if the
                // directory was never created, the message shows "null" as the target.
                evaClient.getLogger().log(Level.SEVERE, "Validierungsprogramm konnte nicht kopiert werden", ex);
                result = new Result("Dateifehler", "Der Download des Validierungsprogramms vom EVA-Server ist fehlgeschlagen:<br><br><tt>"
                        + StringEscapeUtils.escapeHtml4(pathValidatorDirectory.toString())
                        + "</tt> &rarr <tt>" + (pathTemp != null ? StringEscapeUtils.escapeHtml4(pathTemp.toString()) : "null") + "</tt><br><br>Fehlermeldung: "
                        + StringEscapeUtils.escapeHtml4(ex.getMessage()));
            }

            // The outcome is passed back only through result, which done fires.
            return null;
        }

        @Override
        protected void done()
        {
            // done runs on the event dispatch thread after doInBackground has finished, so the
            // dialog always receives the final result.
            firePropertyChange("RESULT", null, result);
        }
    }

    /** Validiert eine Testdatei, um die Funktionsfähigkeit des Validierungsprogramms festzustellen */
    private class TestValidationWorker extends SwingWorker
    {
        /**
         * Wraps validationResult on success, or holds a file error if the test file could not be
         * written.
         */
        private Result result = new Result(false);
        /**
         * Holds the raw validation outcome; validate reads the same object back through the
         * wrapping Result.
         */
        ValidationResult validationResult;


        @Override
        protected Void doInBackground() throws Exception
        {
            // Reports 1 % right away; no further progress is sent.
            firePropertyChange("PROGRESS", null, 1);
            /* abgeschlossene Prozentzahl (muss vom Worker selbst angegeben werden) */

            /* Test-Datei anlegen */
            final Path path = pathTemp.resolve("awsst-test.xml").toAbsolutePath();
            // The test file is written into pathTemp, so it is deleted along with the validator
            // copy.
            evaClient.getLogger().finer("Pfad der AWSST-Test-Datei: " + path);

            // Writes a small fixed XML resource in which only the client version from
            // Version.getVersion() varies; any existing file is replaced.
            try (final BufferedWriter bw = Files.newBufferedWriter(path))
            {
                bw.write("<Device xmlns='http://hl7.org/fhir'><id value='1'/>"
                        + "<meta><profile value='https://fhir.kbv.de/StructureDefinition/KBV_PR_AW_Hersteller_Software|1.2.0'/></meta>"
                        + "<text><status value='extensions'/><div xmlns='http://www.w3.org/1999/xhtml'>Praxisverwaltungssoftware EVA von Muster Softwarehaus AG&#10;"
                        + "Tel:    01234-56789-0&#10;"
                        + "E-Mail: info@vendor.example</div></text><manufacturer value='Muster Softwarehaus AG'/>"
                        + "<deviceName><name value='EVA'/><type value='model-name'/></deviceName>"
                        + "<version><value value='" + Version.getVersion() + "'/></version></Device>");
            }
            catch (final IOException ex)
            {
                evaClient.getLogger().log(Level.SEVERE, "AWSST-Test-Datei konnte nicht angelegt werden: " + path, ex);
                result = new Result("Dateifehler", "Die AWSST-Test-Datei konnte nicht angelegt werden:<br><br><tt>"
                        + StringEscapeUtils.escapeHtml4(path.toString()) + "</tt>"
                        + "<br><br>Fehlermeldung: " + StringEscapeUtils.escapeHtml4(ex.getMessage()));
                // validatePath is skipped, so validate sees a failed outer Result and shows this
                // message.
                return null;
            }

            /* Validierung */
            validationResult = validatePath(path);
            // A successful outer Result is created even when the validation itself failed;
            // validate checks the wrapped object separately.
            result = new Result(validationResult);

            return null;
        }

        @Override
        protected void done()
        {
            firePropertyChange("RESULT", null, result);
        }
    }

    /** Ermittelt rekursiv die zu validierenden XML-Dateien, gruppiert nach Verzeichnis */
    private class DirectoryWorker extends SwingWorker
    {
        /**
         * Stays unsuccessful only if an unreadable directory set error; otherwise success replaces
         * it.
         */
        private Result result = new Result(false);
        /**
         * Once set, all further recursion stops, so only the first inaccessible directory is
         * reported.
         */
        private boolean error;


        @Override
        protected Void doInBackground() throws Exception
        {
            // Reports 1 % right away; the file count is not known in advance.
            firePropertyChange("PROGRESS", null, 1);
            /* abgeschlossene Prozentzahl (muss vom Worker selbst angegeben werden) */

            /* Dateien und Verzeichnisse ermitteln */
            processDirectory(pathValidationDirectory.toFile());

            // When cancelled, result may still become successful here, but done fires null
            // instead.
            if (!error)
            {
                result = new Result();
            }

            return null;
        }

        /**
         * Walks the tree depth-first from the chosen directory and records every file whose name
         * ends in ".xml" in any letter case; all other files are skipped.
         */
        private void processDirectory(final File file)
        {
            // Checked before each entry, so cancelling or an earlier error stops the walk.
            if (error || isCancelled())
            {
                return;
            }

            if (file.isDirectory())
            {
                // listFiles returns null if the directory cannot be read; this records the error
                // and stops the walk.
                final File[] files = file.listFiles();
                if (files == null)
                {
                    result = new Result("Dateifehler", "Der Zugriff auf folgendes Verzeichnis ist fehlgeschlagen:<br><bt><tt>"
                            + StringEscapeUtils.escapeHtml4(file.getAbsolutePath()) + "</tt>");
                    error = true;
                }
                else
                {
                    // Cancellation is also checked inside the loop, so large directories stop
                    // promptly.
                    for (final File subFile : files)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        processDirectory(subFile);
                    }
                }
            }
            else if (file.getName().toLowerCase().endsWith(".xml"))
            {
                // Files are grouped by parent directory, e.g. d/a.xml, d/b.xml and d/s/c.xml give
                // {d=[a,b], d/s=[c]}, with three files counted.
                if (!validationPaths.containsKey(file.toPath().getParent()))
                {
                    validationPaths.put(file.toPath().getParent(), new LinkedList<Path>() {{ add(file.toPath()); }});
                }
                else
                {
                    validationPaths.get(file.toPath().getParent()).add(file.toPath());
                }
                // Counts every file added, so it always equals the total size of all lists in
                // validationPaths.
                validationPathsCounter++;
            }
        }

        @Override
        protected void done()
        {
            // null signals cancellation to validate, which then returns false.
            firePropertyChange("RESULT", null, (!isCancelled() ? result : null));
        }
    }

    /** Validiert die ermittelten Verzeichnisse nacheinander mit dem Validierungsprogramm */
    private class ValidationWorker extends SwingWorker
    {
        /**
         * Success is set only after all directories have been processed; cancellation makes done
         * fire null instead.
         */
        private Result result = new Result(false);
        /* Dateien, deren Validierung fehlgeschlagen ist, mit der Ausgabe des Validierungsprogramms */
        private final HashMap<Path, LinkedList<String>> crashedPathsMap = new HashMap<>();
        /* Dateien, für die das Validierungsprogramm Fehler gemeldet hat, mit den Fehlerzeilen */
        private final HashMap<Path, LinkedList<String>> errorneousPathsMap = new HashMap<>();


        @Override
        protected Void doInBackground() throws Exception
        {
            // progress is kept as a double and truncated only when it is fired, so rounding does
            // not add up. With 8 files the step is 12.5, and a first directory of 3 files lifts it
            // to 37.5, reported as 37. With zero files there are no directories, so the step size
            // is never used.
            double progress = 0;
            /* Erhöhungsgeschwindigkeit des Fortschritts */
            final double progressIncrement = 100 / (double)validationPathsCounter;

            // Directories are copied into a list and sorted, so the order of validation and of
            // published names is stable.
            final ArrayList<Path> directories = new ArrayList<>(validationPaths.keySet());
            /* Alphabetisch sortieren */
            directories.sort(Misc.pathComparator);

            for (final Path parent : directories)
            {
                // Checked before each validator run; a run already started goes on until
                // validatePath returns.
                if (isCancelled())
                {
                    return null;
                }

                /* Verzeichnisnamen an die Oberfläche weitergeben */
                // TODO: SwingWorker.publish benutzen?
                firePropertyChange("PUBLISH", null, pathValidationDirectory.relativize(parent).toString());

                // The directory's relative name has just been published for the dialog. Each
                // directory is handed to the validator as one run, whose output is split into
                // files.
                final ValidationResult validationResult = validatePath(parent);

                // A null key means the whole run failed, so every file listed for that directory
                // is marked as crashed with the full output. Other keys are files with Error/Fatal
                // lines.
                for (final Map.Entry<Path, LinkedList<String>> entry : validationResult.getOutput().entrySet())
                {
                    if (entry.getKey() == null)
                    {
                        /* Validierung des Verzeichnisses fehlgeschlagen -> alle Dateien darin als fehlgeschlagen markieren */
                        validationPaths.get(parent).forEach(path ->
                                crashedPathsMap.put(path, entry.getValue()));
                    }
                    else
                    {
                        // Per-file errors count as real findings only if the run reached its
                        // completion line; otherwise they are recorded as crashed.
                        if (validationResult.isProcessSuccess())
                        {
                            /* Validierung durchgelaufen, Datei enthält Fehler */
                            errorneousPathsMap.put(entry.getKey(), entry.getValue());
                        }
                        else
                        {
                            /* Validierung nicht vollständig durchgelaufen */
                            crashedPathsMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }



                /* Fortschritt um die Anzahl der Dateien in diesem Verzeichnis anheben */
                // TODO: SwingWorker.setProgress( ... ) benutzen?
                firePropertyChange("PROGRESS", null, (int)(progress += (validationPaths.get(parent).size() * progressIncrement)));
            }


            // Success means only that every directory was processed; findings are reported through
            // hasErrors.
            result = new Result();

            return null;
        }

        @Override
        public void done()
        {
            // Like DirectoryWorker, a cancelled run reports null.
            firePropertyChange("RESULT", null, (!isCancelled() ? result : null));
        }

        /** @return true, wenn das Validierungsprogramm Fehler in den Dateien gemeldet hat bzw. nicht vollständig durchgelaufen ist */
        public boolean hasErrors(final Component parent)
        {
            // Must be called after the worker has finished, since it reads the maps filled in
            // doInBackground. Returns false only when both maps are empty; otherwise it returns
            // true whatever the user answers below.
            if (crashedPathsMap.isEmpty() && errorneousPathsMap.isEmpty())
            {
                return false;
            }

            /* Fehler in eine Datei schreiben */
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(parent, null, "AWSST", "Validierungsprogramm hat Fehler gemeldet",
                    "<html>Möchten Sie die gemeldeten Fehler des Validierungsprogramms<br>in eine Textdatei schreiben?</html>", "2", true, "");

            // Declining the report still reports errors to validate.
            if (!choice.equals("2"))
            {
                /* Fehlermeldung nicht anschauen */
                return true;
            }

            // Same chooser setup as for the log file, but it proposes AWSST-Validierung.txt in the
            // home directory.
            final JFileChooser fileChooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
            fileChooser.setDialogTitle("Fehlermeldungen speichern");
            final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
            fileChooser.setFileSystemView(fileSystemView);
            fileChooser.setFileView(new FileView() { @Override public Icon getIcon(final File file) { return fileSystemView.getSystemIcon(file); } });
            fileChooser.setSelectedFile(FileSystemView.getFileSystemView().getHomeDirectory().toPath().resolve("AWSST-Validierung.txt").toFile());
            fileChooser.setPreferredSize(fileChooserDimension);

            // When started from an IDE, the chooser is never shown and the proposed home-directory
            // file is written directly.
            if (evaClient.isStartFromIde() || fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
            {
                // Valid files are all collected files minus crashed and erroneous ones; removeAll
                // compares Path objects by equality.
                final ArrayList<Path> crashedPaths = new ArrayList<>(crashedPathsMap.keySet());
                final ArrayList<Path> errorneousPaths = new ArrayList<>(errorneousPathsMap.keySet());
                final LinkedList<Path> validPaths = new LinkedList<>();
                validationPaths.values().forEach(paths -> paths.forEach(validPaths::add));
                validPaths.removeAll(crashedPaths);
                validPaths.removeAll(errorneousPaths);
                /* Alphabetisch sortieren */
                crashedPaths.sort(Misc.pathComparator);
                errorneousPaths.sort(Misc.pathComparator);
                // All three groups are sorted with the same path comparator used for the directory
                // order.
                validPaths.sort(Misc.pathComparator);

                // The report has a header, then three sections (crashed, erroneous, valid), each
                // with a count. Paths are indented by one tab and the validator lines by two.
                try (final BufferedWriter bw = Files.newBufferedWriter(fileChooser.getSelectedFile().toPath()))
                {
                    // The timestamp uses LocalDateTime's ISO-style toString.
                    bw.write("Validiert am: " + LocalDateTime.now());
                    bw.newLine();
                    bw.write("Validiertes Verzeichnis: " + pathValidationDirectory);
                    bw.newLine(); bw.newLine();
                    bw.write("Nachfolgende Verzeichnisangaben sind relativ zum validierten Verzeichnis.");
                    bw.newLine(); bw.newLine();
                    // Crashed files are listed with the full validator output of their run, so
                    // every file in a failed directory repeats the same lines.
                    bw.write("Fehlgeschlagene Validierungen (-> Ermittlung von Validierungsfehlern fehlgeschlagen): "
                            + crashedPaths.size() + (crashedPaths.size() == 1 ? " Datei" : " Dateien"));
                    for (final Path path : crashedPaths)
                    {
                        bw.newLine(); bw.newLine();
                        final Path relativePath = pathValidationDirectory.relativize(path);
                        bw.write("\t" + relativePath);
                        for (final String line : crashedPathsMap.get(path))
                        {
                            bw.newLine();
                            bw.write("\t\t" + line);
                        }
                    }

                    bw.newLine(); bw.newLine(); bw.newLine();
                    // Erroneous files are listed with only their own Error/Fatal lines.
                    bw.write("Validierungsfehler: " + errorneousPaths.size() + (errorneousPaths.size() == 1 ? " Datei" : " Dateien"));
                    for (final Path path : errorneousPaths)
                    {
                        bw.newLine(); bw.newLine();
                        final Path relativePath = pathValidationDirectory.relativize(path);
                        bw.write("\t" + relativePath);
                        for (final String error : errorneousPathsMap.get(path))
                        {
                            bw.newLine();
                            bw.write("\t\t" + error);
                        }
                    }

                    bw.newLine(); bw.newLine(); bw.newLine();
                    // Valid files are listed by relative path only.
                    bw.write("Erfolgreiche Validierungen: " + validPaths.size() + (validPaths.size() == 1 ? " Datei" : " Dateien"));
                    bw.newLine();
                    for (final Path path : validPaths)
                    {
                        bw.newLine();
                        bw.write("\t" + pathValidationDirectory.relativize(path));
                    }
                }
                catch (final IOException ex)
                {
                    // A write failure is logged with the path and shown as a plain-text dialog;
                    // hasErrors still returns true.
                    evaClient.getLogger().log(Level.SEVERE, "Fehler des Validierungsprogramms konnten nicht geschrieben werden: "
                            + fileChooser.getSelectedFile().getAbsolutePath(), ex);
                    EvaOkDialog.getInstance(evaClient).showDialog(parent, null, JOptionPane.WARNING_MESSAGE, "AWSST", "Dateifehler",
                            "Die Fehler des Validierungsprogramms konnten nicht geschrieben werden.");
                }


                // When started from an IDE, the report is opened first, followed by every crashed
                // and erroneous XML file; each failure to open is only logged.
                if (evaClient.isStartFromIde() && Files.exists(fileChooser.getSelectedFile().toPath()) && Desktop.isDesktopSupported())
                {
                    /* Direkt öffnen */
                    evaClient.getLogger().fine("Start aus der IDE -> Öffne Dateien direkt ...");
                    final LinkedList<Path> pathsToOpen = new LinkedList<>();
                    pathsToOpen.add(fileChooser.getSelectedFile().toPath());
                    pathsToOpen.addAll(crashedPaths);
                    pathsToOpen.addAll(errorneousPaths);
                    pathsToOpen.forEach(path ->
                    {
                        try
                        {
                            Desktop.getDesktop().open(path.toFile());
                        }
                        catch (final IOException ex)
                        {
                            evaClient.getLogger().log(Level.WARNING, "Datei konnte nicht geöffnet werden: "
                                    + path.toAbsolutePath(), ex);
                        }
                    });
                }
            }

            // Reached whenever at least one file crashed or had errors.
            return true;
        }
    }

    /**
     * Immutable holder for one validatePath run, read by validate for the test run and by
     * ValidationWorker for directory runs.
     */
    private class ValidationResult
    {
        private final Result result;
        private final HashMap<Path, LinkedList<String>> output;
        private final boolean processSuccess;


        /**
         * Stores the given map itself, so it is the same map validatePath filled.
         */
        public ValidationResult(final Result result, final HashMap<Path, LinkedList<String>> output, final boolean processSuccess)
        {
            this.result = result;
            this.output = output;
            this.processSuccess = processSuccess;
        }


        /**
         * The validator-level outcome, separate from any worker-level Result.
         */
        public Result getResult()
        {
            return result;
        }

        /**
         * Keys are validated files with their Error/Fatal lines; the null key, if present, holds
         * the whole output of a failed run.
         */
        public HashMap<Path, LinkedList<String>> getOutput()
        {
            return output;
        }

        public boolean isProcessSuccess()
        {
            // True only if the output contained the completion line.
            return processSuccess;
        }
    }
}
