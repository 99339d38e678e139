/*
 * Keeps a local mirror of this client's mass-mail jobs and drives their sending. On a fixed
 * schedule, pollJobs reads the job list through getJobList^EVAMAILJ into `jobs`. It then claims
 * free or stale jobs of the current UCI for this workplace's random ID, and each successful claim
 * hands the job to a MassMailSendWorker on a single sender thread, while sendHeartbeats keeps the
 * claims in `ownedJobs` alive. Terminal requests (configure, start) run on the client's executor
 * and answer G1 or G0 once. The job maps are concurrent collections shared by scheduler, executor
 * and sender threads, and UI updates reach the EDT only through refreshPanel. onSessionStarted
 * must run before any timer exists, and shutdownAndHandOver stops the senders, releases idle
 * claims and cancels both timers.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.terminal.VTeva;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import welvedor.WelveDor;
import welvedor.MassMailConfigResult;
import welvedor.MassMailViewData;
import welvedor.MassMailZIPMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.text.StringEscapeUtils;

import util.HtmlTemplateRenderer;
import util.Misc;
import util.Result;

/**
 * Verwaltet die Massenversand-Jobs dieses Arbeitsplatzes: Einrichtung, Abruf der Jobliste,
 * Uebernahme, Heartbeat und Steuerung. Die Jobdaten liegen in ^WELVEDOR und werden ueber
 * EVAMAILJ gepflegt; MassMailSendWorker fuehrt die eigentliche Versandschleife aus.
 */
public class MassMailManager {

    /**
     * Splits one job or recipient row into its fields; the M side returns rows in this form.
     */
    private static final char FIELD_SEPARATOR = (char) 31;
    /**
     * Separates rows within a job-list or recipient-list response.
     */
    private static final char RECORD_SEPARATOR = (char) 30;

    /** Intervall des Besitz-Heartbeats. */
    private static final int HEARTBEAT_SECONDS = 30;

    /** Abrufintervall, falls kein gueltiges Intervall eingestellt ist. */
    private static final int DEFAULT_POLL_SECONDS = 60;

    /** Untergrenze fuer das eingestellte Abrufintervall. */
    private static final int MINIMUM_POLL_SECONDS = 60;

    /** Verzoegerung des ersten Abrufs nach dem Start. */
    private static final int FIRST_POLL_DELAY_SECONDS = 5;

    /** Kurzes Abrufintervall bei eingeschaltetem schnellem Abruf. */
    private static final int PLUGIN_POLL_SECONDS = 10;

    /**
     * Supplies the connector, UCI, random ID, executors and UI frame for every call in this class.
     */
    private final EVAClient evaClient;
    private final Logger logger;

    /** Alle bekannten Jobs, Schluessel aus UCI und Job-ID. */
    private final ConcurrentHashMap<String, MassMailJob> jobs = new ConcurrentHashMap<>();

    /** Laufende Sender je Job. */
    private final ConcurrentHashMap<String, MassMailSendWorker> activeWorkers = new ConcurrentHashMap<>();

    /** Von dieser Instanz bearbeitete Jobs -> aktuelle Claim-RandomID. */
    private final ConcurrentHashMap<String, String> ownedJobs = new ConcurrentHashMap<>();

    /** Jobs, die diese Instanz uebernommen hat. */
    private final Set<String> involvedJobs = ConcurrentHashMap.newKeySet();

    /** Zaehlt aufeinanderfolgende Abrufe mit leerer Jobliste - ein einzelner leerer Abruf darf
     * keine Eintraege entfernen. */
    private int emptyJobListPolls;

    /** Registrierte Lauscher, laufen im EDT nach dem Panel-Refresh. */
    private final List<Runnable> jobsListeners = new CopyOnWriteArrayList<>();

    /**
     * Has exactly one daemon thread, so at most one worker sends at a time; further claimed jobs
     * wait in the queue while already listed in activeWorkers. Being a daemon, it does not keep
     * the JVM alive.
     */
    private final ExecutorService senderExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EVAClient-MassMail-Sender");
        t.setDaemon(true);
        return t;
    });

    /**
     * Created lazily by getStatusPanel; refreshPanel skips the panel while it is still null.
     */
    private MassMailStatusPanel statusPanel;
    private ScheduledFuture<?> heartbeatTask;
    private ScheduledFuture<?> pollTask;
    /**
     * Starts at the default, and onSessionStarted may raise it from the stored setting. It is
     * never set below MINIMUM_POLL_SECONDS.
     */
    private int pollIntervalSeconds = DEFAULT_POLL_SECONDS;
    /**
     * Read when scheduling, so a value set before the session starts is picked up by
     * onSessionStarted.
     */
    private boolean fastPolling;

    /** Wurden Abrufintervall und Zeitgeber schon angeknipst? */
    private boolean sessionStarted;

    public MassMailManager(EVAClient evaClient) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
    }

    public MassMailStatusPanel getStatusPanel() {
        if (statusPanel == null) {
            statusPanel = new MassMailStatusPanel(evaClient, this);
        }
        return statusPanel;
    }

    /* ---- Lebenszyklus -------------------------------------------------------------- */

    /**
     * Startet einmalig Heartbeat und Abruf der Jobliste, sobald Arbeitsplatz-ID und Verbindung
     * vorhanden sind. Das Abrufintervall wird aus ^PRM gelesen.
     */
    public synchronized void onSessionStarted() {
        // Runs at most once per instance, and only once both a random ID and a connector exist; an
        // earlier call returns without setting the flag, so a later call can still start the
        // timers.
        if (sessionStarted || evaClient.getEvaRandomID().isEmpty() || evaClient.getEVAConnector() == null) {
            return;
        }
        sessionStarted = true;
        try {
            String interval = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"massMail\",\"updateIntervalSeconds\"))");
            // Only a plain digit string is accepted. For example, "30" gives max(30, 60) = 60,
            // "120" gives 120, and an empty or non-numeric value keeps the default of 60.
            if (interval.matches("\\d+")) {
                pollIntervalSeconds = Math.max(Integer.parseInt(interval), MINIMUM_POLL_SECONDS);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Aktualisierungsintervall konnte nicht gelesen werden", e);
        }
        // The first heartbeat fires one interval after start, because freshly claimed jobs were
        // just stamped by claimJob.
        heartbeatTask = evaClient.getScheduledExecutorService().scheduleAtFixedRate(
                this::sendHeartbeats, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        // Both tasks run on the client's shared scheduler, so they must not throw; pollJobs and
        // sendHeartbeats catch their own failures.
        pollTask = evaClient.getScheduledExecutorService().scheduleAtFixedRate(
                this::pollJobs, FIRST_POLL_DELAY_SECONDS, fastPolling ? PLUGIN_POLL_SECONDS : pollIntervalSeconds,
                TimeUnit.SECONDS);
        logger.fine("Massenversand-Manager gestartet (Poll alle " + pollIntervalSeconds + " s)");
    }

    /** Schaltet zwischen dem kurzen Abrufintervall und dem eingestellten Intervall um. */
    public synchronized void setFastPolling(boolean fastPolling) {
        // Repeated calls with the same value do nothing, so no reschedule happens and the poll
        // rhythm is not reset.
        if (this.fastPolling == fastPolling) {
            return;
        }
        this.fastPolling = fastPolling;
        if (pollTask == null) {
            // Noch nicht gestartet - onSessionStarted beruecksichtigt das neue Intervall.
            return;
        }
        // The old task is cancelled without interrupting, so a poll already running finishes. The
        // new task waits a full period before its first run.
        pollTask.cancel(false);
        int seconds = fastPolling ? PLUGIN_POLL_SECONDS : pollIntervalSeconds;
        pollTask = evaClient.getScheduledExecutorService().scheduleAtFixedRate(
                this::pollJobs, seconds, seconds, TimeUnit.SECONDS);
    }

    /** Abrufintervall der Jobliste in Sekunden. */
    public int getPollIntervalSeconds() {
        return pollIntervalSeconds;
    }

    /* ---- Modellabruf ---------------------------------------------------------------- */

    /** Der zuletzt abgerufene Spiegel der Jobliste. */
    public Collection<MassMailJob> getJobs() {
        return jobs.values();
    }

    /**
     * Registriert einen Lauscher, der bei jeder Aktualisierung im EDT laeuft - nach dem
     * Panel-Refresh.
     */
    public void addJobsListener(Runnable listener) {
        // Listeners run on the EDT inside refreshPanel, after the panel has been refreshed. The
        // copy-on-write list lets them be added or removed while a refresh iterates.
        jobsListeners.add(listener);
    }

    public void removeJobsListener(Runnable listener) {
        jobsListeners.remove(listener);
    }

    /** Fordert einen sofortigen Abruf der Jobliste an. */
    public void requestRefresh() {
        // Runs pollJobs on the client executor instead of the caller's thread; being synchronized,
        // it queues behind any poll already in progress.
        evaClient.getSwExecutorService().submit(this::pollJobs);
    }

    /* ---- Job-Assistent -------------------------------------------------------------- */

    /**
     * Zeigt den Mail-Dialog im Modus Massenversand-Konfiguration, schreibt die Eingaben nach
     * ^WELVEDOR("job",jobID,"mail",...) und bestaetigt den Job. Das Ergebnis geht als G1/G0 an das Terminal.
     */
    public void openConfigDialog(String uci, String jobID, VTeva terminal) {
        // If the executor refuses the task, the terminal is told G0 right away so it still
        // receives an answer.
        try {
            evaClient.getSwExecutorService().submit(() -> runConfigDialog(uci, jobID, terminal));
        } catch (RejectedExecutionException e) {
            logger.log(Level.WARNING, "Massenversand: Konfigurationsdialog abgelehnt (Arbeitsplatz wird beendet?)", e);
            terminal.sendEVATerminalCode("G0");
        }
    }

    /**
     * A single flag is shared by every exit path, so whichever answer comes first is the only one
     * sent.
     */
    private void runConfigDialog(String uci, String jobID, VTeva terminal) {
        AtomicBoolean answered = new AtomicBoolean();
        try {
            WelveDor eMail = new WelveDor(evaClient.getMainFrame(), evaClient.getFontSizeFactor(),
                    evaClient.getEVAConnector(), uci, logger, evaClient.getEIO(), "Massenversand",
                    0, new LinkedList<>(), null, evaClient.getDokumentationsKuerzel(), true, null);
            eMail.setMailMode(WelveDor.MailMode.MASS_CONFIG);
            eMail.setMassMailAttachmentPlaceholder(evaClient.getEVAConnector().executeCommand(uci,
                    "W $G(^WELVEDOR(\"job\"," + jobID + ",\"attachmentPlaceholder\"))"));
            // The terminal gets G0 and the half-created job is discarded before the information
            // dialog is queued on the EDT.
            if (!eMail.isAllowed()) {
                answerTerminal(terminal, answered, false);
                cancelJobCreation(uci, jobID);
                SwingUtilities.invokeLater(() -> EvaOkDialog.getInstance(evaClient)
                        .showDialog(null, null, 1, "EVA-Mail nicht aktiv",
                                "Die EVA-Mail-Funktion ist deaktiviert",
                                "<html>Bitte kontaktieren Sie die Beispielsoft-Hotline,<br>"
                                        + "wenn Sie diese Funktion nutzen möchten.</html>"));
                return;
            }
            // Blocks this executor thread until the dialog has been shown on the EDT, so the
            // result can be read directly afterwards.
            SwingUtilities.invokeAndWait(eMail::showDialog);
            MassMailConfigResult result = eMail.getMassMailConfigResult();
            // A cancelled dialog and a missing configuration are treated alike: the job is
            // discarded and the terminal gets G0.
            if (eMail.getResult() != Result.SUCCESS || result == null) {
                cancelJobCreation(uci, jobID);
                answerTerminal(terminal, answered, false);
                return;
            }
            // The attachments are copied before the mail part and the confirmation are written, so
            // a copy failure falls into the catch block and discards the job.
            copyGeneralAttachments(uci, jobID, result.getGeneralAttachments());
            writeMailPart(uci, jobID, result);

            // Passes jobID, salutation index, ZIP mode, the quote-escaped Kürzel and the EIO to
            // confirmJob; an empty answer means the server refused the confirmation.
            String confirmation = evaClient.getEVAConnector().executeCommand(uci,
                    "W $$confirmJob^EVAMAILJ(" + jobID + "," + result.getSalutationIndex() + ",\""
                            + result.getZIPMode().toGlobal() + "\",\""
                            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\","
                            + evaClient.getEIO() + ")");
            if (confirmation.isEmpty()) {
                logger.severe("Massenversand: Job " + jobID + " konnte nicht bestätigt werden (falscher Status)");
                answerTerminal(terminal, answered, false);
                return;
            }
            answerTerminal(terminal, answered, true);
            logger.info("Massenversand: Job " + jobID + " bestätigt, wartet auf die Anhänge");
            // Polls immediately so the confirmed job appears in the mirror and panel without
            // waiting for the next timer tick.
            pollJobs();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Massenversand: Konfiguration des Jobs " + jobID + " fehlgeschlagen", t);
            cancelJobCreation(uci, jobID);
            answerTerminal(terminal, answered, false);
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(evaClient.getMainFrame(),
                    "<html>Der Massenversand konnte nicht eingerichtet werden.<br>"
                            + "Bitte versuchen Sie es erneut.</html>",
                    "Massenversand fehlgeschlagen", JOptionPane.ERROR_MESSAGE));
        }
    }

    /**
     * Gibt einen vorbereiteten Job zum Versand frei und meldet das Ergebnis an das Terminal.
     */
    public void startJob(String uci, String jobID, VTeva terminal) {
        // Same rejection handling as openConfigDialog: G0 is answered directly if the executor no
        // longer accepts work.
        try {
            evaClient.getSwExecutorService().submit(() -> runStartJob(uci, jobID, terminal));
        } catch (RejectedExecutionException e) {
            logger.log(Level.WARNING, "Massenversand: Startsignal abgelehnt (Arbeitsplatz wird beendet?)", e);
            terminal.sendEVATerminalCode("G0");
        }
    }

    /**
     * The terminal is answered with whether the job is active after the claim attempt, not with
     * the claim result itself.
     */
    private void runStartJob(String uci, String jobID, VTeva terminal) {
        AtomicBoolean answered = new AtomicBoolean();
        try {
            // Zuerst den aktuellen Stand der Jobliste holen.
            pollJobs();
            // The key combines UCI and job ID in the same way parseJobRow builds it, so the lookup
            // finds the entry the poll just filled.
            MassMailJob job = jobs.get(MassMailJob.buildKey(uci, jobID));
            if (job == null) {
                logger.severe("Massenversand: Job " + jobID + " ist zum Start nicht auffindbar");
                answerTerminal(terminal, answered, false);
                return;
            }
            // Jobs in any other status are not claimed here; they are only reported by their
            // isActive value.
            if (job.getStatus() == MassMailJob.Status.READY) {
                // Die Uebernahme setzt den Status auf RUNNING.
                tryClaim(job);
            }
            answerTerminal(terminal, answered, job.isActive());
            logger.info("Massenversand: Job " + jobID + " freigegeben, Status " + job.getStatus().toGlobal());
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Massenversand: Job " + jobID + " konnte nicht gestartet werden", t);
            answerTerminal(terminal, answered, false);
        }
    }

    /** Beantwortet die Terminalanfrage genau einmal mit G1 oder G0. */
    private void answerTerminal(VTeva terminal, AtomicBoolean answered, boolean confirmed) {
        // compareAndSet lets only the first caller through. Telnet codes are switched on before
        // the code is sent so that the G code reaches the terminal.
        if (answered.compareAndSet(false, true)) {
            terminal.setEnableEVATelnetCodes(true);
            terminal.sendEVATerminalCode("G" + (confirmed ? "1" : "0"));
        }
    }

    /** Verwirft einen nicht fertig eingerichteten Job. */
    private void cancelJobCreation(String uci, String jobID) {
        // Failures are only logged, because this runs on error paths that must still answer the
        // terminal.
        try {
            evaClient.getEVAConnector().executeCommand(uci, "D cancelCreation^EVAMAILJ(" + jobID + ")");
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Job " + jobID + " konnte nicht verworfen werden", e);
        }
    }

    /**
     * Kopiert die allgemeinen Anhaenge in das gemeinsame Verzeichnis des Jobs; vorhandene
     * Dateinamen werden durch Umbenennen vermieden.
     */
    private void copyGeneralAttachments(String uci, String jobID, List<File> attachments)
            throws IOException {
        // An empty list creates no directory at all.
        if (attachments.isEmpty()) {
            return;
        }
        Path directory = MassMailPaths.localSharedDirectory(evaClient, uci, jobID);
        Files.createDirectories(directory);
        for (File source : attachments) {
            String name = source.getName();
            // Renames until the name is free. Files.copy without options would fail if the target
            // existed, so an attachment whose name is already in the shared directory is stored
            // under a new name instead.
            while (Files.exists(directory.resolve(name))) {
                name = Misc.renameDoubledFile(name, false);
            }
            Files.copy(source.toPath(), directory.resolve(name));
        }
    }

    /**
     * Schreibt den Mail-Teil des Jobs nach ^WELVEDOR("job",jobID,"mail",...). Texte werden in
     * Stuecke zu 255 Zeichen geteilt; bei HTML wird zusaetzlich ein Klartext-Auszug abgelegt und
     * der Inhalt ueber eine Uebergabedatei eingelesen.
     */
    private void writeMailPart(String uci, String jobID, MassMailConfigResult result)
            throws MumpsExecuteException, RemoteException, IOException {
        // Every node is collected under ^WELVEDOR("job",jobID,"mail") and written in one
        // setGlobals call.
        Globals globals = new Globals("WELVEDOR", new String[]{"job", jobID, "mail"});
        globals.addGlobal(new String[]{"sender"}).setValue(result.getSenderAddress());
        globals.addGlobal(new String[]{"senderProfile"}).setValue(result.getSenderProfile());
        globals.addGlobal(new String[]{"subject"}).setValue(result.getSubject());
        globals.addGlobal(new String[]{"salutation"}).setValue(String.valueOf(result.getSalutationIndex()));
        // For HTML, the "content" node is not filled here; it is imported from a file after
        // setGlobals. "recordText" gets a readable record made of the template name and the
        // plain-text extract.
        if (result.isHtml()) {
            globals.addGlobal(new String[]{"html"}).setValue("1");
            globals.addGlobal(new String[]{"htmlFile"}).setValue(result.getHtmlTemplateFileName());
            writeChunkedContent(globals, "recordText",
                    "<HTML-Vorlage> " + result.getHtmlTemplateFileName() + "\n\n"
                            + HtmlTemplateRenderer.extractPlainText(result.getMailText()));
        } else {
            // Plain text is stored with LF line ends only, which matches the normalization
            // loadMailPart applies when reading it back.
            writeChunkedContent(globals, "content", result.getMailText().replace("\r\n", "\n"));
        }
        evaClient.getEVAConnector().setGlobals(uci, globals);
        // The file import runs after setGlobals, so a failing import throws only after the other
        // mail nodes exist; runConfigDialog then discards the whole job.
        if (result.isHtml()) {
            // Zeilenenden werden als {#n} abgelegt.
            writeContentViaFile(uci, jobID, result.getMailText().replaceAll("\r?\n", "{#n}"));
        }
    }

    /** Schreibt den Inhalt in eine Uebergabedatei und laesst ihn von M in ^WELVEDOR(...,"content") einlesen. */
    private void writeContentViaFile(String uci, String jobID, String content)
            throws MumpsExecuteException, RemoteException, IOException {
        // This local path must match the /evaext/TEMP/WelveDor/... path handed to writeFileToGlobal
        // below.
        Path file = Paths.get(evaClient.getPathToEvaextEio(), "TEMP", "WelveDor", uci, "job", jobID, "content.txt");
        // The text is converted to EVA encoding first and then written as ISO-8859-1, so each
        // character becomes exactly one byte.
        Files.createDirectories(file.getParent());
        // Zeilen bei 255 Zeichen brechen.
        String eva = MumpsHelper.stringJava2EVA(content);
        // The capacity is the text plus one newline per 255-character line, plus one spare. For
        // 600 characters it is 600 + 2 + 1 = 603, and the actual output is 600 + 3.
        StringBuilder chunked = new StringBuilder(eva.length() + eva.length() / 255 + 1);
        // Writes lines of at most 255 characters, each ending in a newline. For 600 characters the
        // lines are [0,255), [255,510) and [510,600). The i == 0 clause still writes one empty
        // line for empty content.
        for (int i = 0; i * 255 < eva.length() || i == 0; i++) {
            chunked.append(eva, i * 255, Math.min((i + 1) * 255, eva.length())).append('\n');
        }
        Files.write(file, chunked.toString().getBytes(StandardCharsets.ISO_8859_1));
        String result = evaClient.getEVAConnector().executeCommand(uci,
                "W $$writeFileToGlobal^TICURLCetp(\"/evaext/TEMP/WelveDor/" + uci + "/job/" + jobID
                        + "/content.txt\",\"^EVAMAIL(\"\"job\"\"," + jobID + ",\"\"mail\"\",\"\"content\"\")\",0,1)");
        // Any answer other than "SUCCESS" removes the transfer file and throws, so the
        // configuration counts as failed. On success the file is left in place.
        if (!result.equals("SUCCESS")) {
            Files.deleteIfExists(file);
            throw new MumpsExecuteException("Massenversand: Mailinhalt-Übergabedatei konnte nicht eingelesen werden: "
                    + result);
        }
    }

    /**
     * Splits into 255-character pieces: the first goes under `name`, and later ones under (name,
     * 1), (name, 2) and so on. 600 characters give pieces of 255, 255 and 90 under name, name/1
     * and name/2; exactly 255 characters give a single node. Empty text still stores one empty
     * node. loadMailPart reassembles the pieces in this order.
     */
    private static void writeChunkedContent(Globals globals, String name, String content) {
        for (int i = 0; i * 255 < content.length() || i == 0; i++) {
            String slice = content.substring(i * 255, Math.min((i + 1) * 255, content.length()));
            (i == 0
                    ? globals.addGlobal(new String[]{name})
                    : globals.addGlobal(new String[]{name, String.valueOf(i)}))
                    .setValue(slice);
        }
    }

    /* ---- Jobliste abrufen ----------------------------------------------------------- */

    private synchronized void pollJobs() {
        // Without a connector, a direct link or a UCI, the poll silently skips everything,
        // including refreshPanel. A failed poll is logged, and claiming and the refresh still run.
        // Runtime errors are caught as well, so the periodic task on the shared scheduler keeps
        // running.
        EVAConnector connector = evaClient.getEVAConnector();
        if (connector == null || connector.getEVADirect() == null) {
            return;
        }
        String uci = evaClient.getUCI();
        if (uci == null || uci.isEmpty()) {
            return;
        }
        try {
            String response = connector.executeCommand(uci, "W $$getJobList^EVAMAILJ()");
            List<String> seen = new ArrayList<>();
            // An empty response yields no rows at all, rather than one empty row, because it is
            // checked before splitting.
            if (!response.isEmpty()) {
                for (String record : response.split(String.valueOf(RECORD_SEPARATOR), -1)) {
                    MassMailJob job = parseJobRow(uci, record);
                    if (job != null) {
                        seen.add(job.getKey());
                    }
                }
            }
            // Erst ab dem zweiten leeren Abruf in Folge werden Eintraege entfernt.
            if (!response.isEmpty() || ++emptyJobListPolls >= 2) {
                if (!response.isEmpty()) {
                    emptyJobListPolls = 0;
                }
                // Jobs der aktuellen UCI, die nicht mehr gemeldet werden, entfallen; Jobs anderer UCI
                // nur, wenn sie weder uebernommen noch in Arbeit sind.
                jobs.entrySet().removeIf(e -> e.getValue().getUCI().equals(uci)
                        ? !seen.contains(e.getKey())
                        : !ownedJobs.containsKey(e.getKey()) && !activeWorkers.containsKey(e.getKey()));
            }
            // After pruning, the involved set keeps only keys whose job is still in the mirror and
            // still active.
            involvedJobs.removeIf(key -> {
                MassMailJob now = jobs.get(key);
                return now == null || !now.isActive();
            });
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Jobliste konnte nicht abgerufen werden (UCI " + uci + ")", e);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Massenversand: Fehler bei der Modellaktualisierung (UCI " + uci + ")", e);
        }

        try {
            // Claims ohne laufenden Sender entfernen, deren Job fehlt oder einem anderen Besitzer gehoert.
            ownedJobs.entrySet().removeIf(e -> {
                MassMailJob job = jobs.get(e.getKey());
                return !activeWorkers.containsKey(e.getKey())
                        && (job == null || !job.getOwnerRandomID().equals(e.getValue()));
            });

            // Freie oder verwaiste Jobs der aktuellen UCI uebernehmen, sofern eine Arbeitsplatz-ID vorhanden ist.
            if (!evaClient.getEvaRandomID().isEmpty()) {
                // A job is claimed only if it belongs to the current UCI, is READY or RUNNING, is
                // not deferred, has no owner or a stale one, and is not already held locally.
                jobs.values().stream()
                        .filter(j -> j.getUCI().equals(uci))
                        .filter(j -> j.getStatus() == MassMailJob.Status.READY
                                || j.getStatus() == MassMailJob.Status.RUNNING)
                        .filter(j -> !j.isDeferred())
                        .filter(j -> j.getOwnerRandomID().isEmpty() || j.isOwnerStale())
                        .filter(j -> !ownedJobs.containsKey(j.getKey()))
                        .forEach(this::tryClaim);
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Massenversand: Fehler bei der Jobübernahme", e);
        }
        refreshPanel();
    }

    /**
     * Rows with fewer than 15 fields, or with an empty job ID, are ignored and yield null, so they
     * are never added to `seen`.
     */
    private MassMailJob parseJobRow(String uci, String row) {
        String[] field = row.split(String.valueOf(FIELD_SEPARATOR), -1);
        if (field.length < 15 || field[0].isEmpty()) {
            return null;
        }
        String key = MassMailJob.buildKey(uci, field[0]);
        MassMailJob job = jobs.get(key);
        boolean jobIsNew = (job == null);
        // Existing jobs are updated in place, so the same object held by a worker or the panel
        // sees the new values. A new job becomes visible only after all fields are set.
        if (job == null) {
            // Neue Jobs erst nach dem Befuellen eintragen.
            job = new MassMailJob(uci, field[0]);
        }
        job.setStatus(MassMailJob.Status.fromGlobal(field[1]));
        job.setSentCount(parseInt(field[2]));
        job.setErrorCount(parseInt(field[3]));
        job.setTotalCount(parseInt(field[4]));
        job.setOwnerRandomID(field[5]);
        job.setOwnerStale(field[6].equals("1"));
        job.setDescription(decodeBase64EVA(field[7]));
        job.setOriginWorkplaceID(field[8]);
        // The ASCII hyphen inside " - " is replaced by a dash for display, in both ident fields.
        job.setOriginIdent(decodeBase64EVA(field[9]).replace(" - ", " – "));
        job.setStartTimeHorolog(field[10]);
        job.setEndTimeHorolog(field[11]);
        job.setStatusTimeHorolog(field[12]);
        job.setStatusIdent(decodeBase64EVA(field[13]).replace(" - ", " – "));
        job.setStatusEIO(field[14]);
        // Missing optional fields reset the mirror to an empty resume time and zero remaining
        // seconds, which also overwrites any value set by onJobDeferred.
        job.setResumeAfterHorolog(field.length > 15 ? field[15] : "");   // optionales Feld
        job.setEstimatedRemainingSeconds(field.length > 16 ? parseInt(field[16]) : 0);
        if (jobIsNew) {
            jobs.put(key, job);
        }
        return job;
    }

    /**
     * Uebernimmt den Job fuer diese Arbeitsplatz-ID und startet den Sender.
     */
    private void tryClaim(MassMailJob job) {
        // Without a random ID there is no identity to claim with, so nothing is sent to the
        // server.
        String randomID = evaClient.getEvaRandomID();
        if (randomID.isEmpty()) {
            return;
        }
        try {
            String result = evaClient.getEVAConnector().executeCommand(job.getUCI(),
                    "W $$claimJob^EVAMAILJ(" + job.getJobID() + ",\"" + randomID + "\")");
            // Only the answer "1" counts as a successful claim; any other answer leaves the local
            // state unchanged.
            if (result.equals("1")) {
                logger.info("Massenversand: Job " + job.getJobID() + " übernommen");
                // The claim ID is recorded before the worker starts, so heartbeats and release
                // already find it.
                ownedJobs.put(job.getKey(), randomID);
                involvedJobs.add(job.getKey());
                job.setOwnerRandomID(randomID);
                job.setOwnerStale(false);
                // A resumed RUNNING job keeps its status; only READY is advanced here, through the
                // same server call used for user actions.
                if (job.getStatus() == MassMailJob.Status.READY) {
                    setStatus(job, MassMailJob.Status.RUNNING);
                }
                startWorker(job, randomID);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Job " + job.getJobID() + " konnte nicht übernommen werden", e);
        }
        refreshPanel();
    }

    /**
     * The worker object is built first, but putIfAbsent keeps a second claim for the same key from
     * queueing a duplicate sender.
     */
    private void startWorker(MassMailJob job, String claimRandomID) {
        MassMailSendWorker worker = new MassMailSendWorker(this, evaClient, job, claimRandomID);
        if (activeWorkers.putIfAbsent(job.getKey(), worker) != null) {
            return;
        }
        try {
            // The finally block removes the worker from activeWorkers however run ends, so
            // pollJobs and shutdown may then drop or release its claim.
            senderExecutor.submit(() -> {
                try {
                    worker.run();
                } finally {
                    activeWorkers.remove(job.getKey());
                    refreshPanel();
                }
            });
        } catch (RejectedExecutionException e) {
            // Der Sender wurde vor dem Start geschlossen - den Besitz aufgeben
            activeWorkers.remove(job.getKey());
            releaseJob(job);
        }
    }

    /**
     * Gibt den eigenen Claim des Jobs frei, sofern einer besteht.
     */
    void releaseJob(MassMailJob job) {
        // Removing the entry first makes a second release a no-op, because the lookup then returns
        // null.
        String claimRandomID = ownedJobs.remove(job.getKey());
        if (claimRandomID == null) {
            return;
        }
        try {
            evaClient.getEVAConnector().executeCommand(job.getUCI(),
                    "D releaseJob^EVAMAILJ(" + job.getJobID() + ",\"" + claimRandomID + "\")");
            // The owner field in the mirror is cleared only if it still shows this claim, so an
            // owner reported since by another instance is kept.
            if (job.getOwnerRandomID().equals(claimRandomID)) {
                job.setOwnerRandomID("");
            }
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Job " + job.getJobID() + " konnte nicht freigegeben werden", e);
        }
    }

    /**
     * Entfernt nach Abschluss des Versands den lokalen Besitz und raeumt die Empfaengerdateien auf.
     */
    void onJobFinished(MassMailJob job) {
        // Only the local claim entry is removed; no release call goes to the server.
        ownedJobs.remove(job.getKey());
        cleanupPatientFiles(job);
        refreshPanel();
    }

    /** Loescht im Hintergrund die nummerierten Empfaengerverzeichnisse des Jobs. */
    void cleanupPatientFiles(MassMailJob job) {
        // Runs asynchronously on the client executor. The shell pattern removes every entry of the
        // job directory whose name starts with a digit from 1 to 9.
        evaClient.getSwExecutorService().submit(() -> {
            try {
                evaClient.getEVAConnector().executeCommand(job.getUCI(),
                        "I $$HOSTCMD^OS(\"rm -rf '\"_$$jobDirectory^EVAMAILJ(" + job.getJobID() + ")_\"'/[1-9]*\")");
            } catch (MumpsExecuteException | RemoteException e) {
                logger.log(Level.WARNING, "Massenversand: Dateien des Jobs " + job.getJobID() + " konnten nicht"
                        + " gelöscht werden (der EJC räumt sie später auf)", e);
            }
        });
    }

    /** Der eigene Claim ist verloren gegangen. */
    void onOwnershipLost(MassMailJob job) {
        // Drops only the local record; no server call is made, because the claim is no longer this
        // instance's.
        ownedJobs.remove(job.getKey());
        refreshPanel();
    }

    /** Der Job wird bis resumeAfterHorolog zurueckgestellt und ist nicht mehr in eigenem Besitz. */
    void onJobDeferred(MassMailJob job, String resumeAfterHorolog) {
        // Clearing the owner and the claim lets the claim filter in pollJobs pick the job up again
        // once it is no longer deferred.
        ownedJobs.remove(job.getKey());
        job.setResumeAfterHorolog(resumeAfterHorolog);
        job.setOwnerRandomID("");
        refreshPanel();
    }

    /** Stammt der Job von diesem Arbeitsplatz oder hat diese Instanz ihn uebernommen? */
    boolean isWorkplaceInvolved(MassMailJob job) {
        // The origin workplace ID is compared as text with the EIO number.
        return job.getOriginWorkplaceID().equals(String.valueOf(evaClient.getEIO()))
                || involvedJobs.contains(job.getKey());
    }

    /* ---- Heartbeat ------------------------------------------------------------------- */

    private void sendHeartbeats() {
        // Sends one heartbeat per owned claim, using that claim's own ID. A failure is logged per
        // job, so the remaining jobs still get theirs and the periodic task is not cancelled by an
        // exception.
        EVAConnector connector = evaClient.getEVAConnector();
        if (connector == null || connector.getEVADirect() == null) {
            return;
        }
        for (Map.Entry<String, String> owned : ownedJobs.entrySet()) {
            // Claims whose job is no longer in the mirror are skipped, because the job's UCI is
            // not known for them.
            MassMailJob job = jobs.get(owned.getKey());
            if (job == null) {
                continue;
            }
            try {
                connector.executeCommand(job.getUCI(),
                        "D heartbeat^EVAMAILJ(" + job.getJobID() + ",\"" + owned.getValue() + "\")");
            } catch (MumpsExecuteException | RemoteException | RuntimeException e) {
                logger.log(Level.WARNING, "Massenversand: Heartbeat für Job " + job.getJobID() + " fehlgeschlagen", e);
            }
        }
    }

    /* ---- Plugin-Aktionen ------------------------------------------------------------ */

    /** Zeigt den Job im Mail-Dialog im Ansichtsmodus. */
    public void showJob(MassMailJob job) {
        // Server reads and path mapping run on the executor; only the dialog is shown on the EDT.
        // Server paths that map to no local path are left out of the attachment list.
        evaClient.getSwExecutorService().submit(() -> {
            try {
                loadMailPart(job);
                job.setAttachmentPlaceholder(evaClient.getEVAConnector().executeCommand(job.getUCI(),
                        "W $G(^WELVEDOR(\"job\"," + job.getJobID() + ",\"attachmentPlaceholder\"))"));
                List<File> attachments = new ArrayList<>();
                for (String serverPath : job.getGeneralAttachmentServerPaths()) {
                    Path local = MassMailPaths.toLocal(evaClient, serverPath);
                    if (local != null) {
                        attachments.add(local.toFile());
                    }
                }
                WelveDor eMail = new WelveDor(evaClient.getMainFrame(), evaClient.getFontSizeFactor(),
                        evaClient.getEVAConnector(), job.getUCI(), logger, evaClient.getEIO(), "Massenversand",
                        0, new LinkedList<>(), null, evaClient.getDokumentationsKuerzel(), true, null);
                eMail.setMailMode(WelveDor.MailMode.MASS_VIEW);
                eMail.setMassMailAttachmentPlaceholder(job.getAttachmentPlaceholder());
                eMail.setMassMailViewData(new MassMailViewData(job.getDescription(), job.getSenderProfile(),
                        job.getSubject(), job.getSalutationIndex(), job.getMailText(), job.isHtml(),
                        job.getHtmlTemplateFileName(), job.getZIPMode(), attachments));
                SwingUtilities.invokeLater(eMail::showDialog);
            } catch (MumpsExecuteException | RemoteException e) {
                logger.log(Level.WARNING, "Massenversand: Job " + job.getJobID() + " konnte nicht angezeigt werden", e);
            }
        });
    }

    public void showPatientList(MassMailJob job) {
        showRecipientList(job, false);
    }

    public void showErrorList(MassMailJob job) {
        showRecipientList(job, true);
    }

    /**
     * The dialog is built on the EDT. Loading is submitted before setVisible, so it proceeds in
     * the background even if setVisible blocks for a modal dialog.
     */
    private void showRecipientList(MassMailJob job, boolean errorsInitially) {
        SwingUtilities.invokeLater(() -> {
            MassMailPatientListDialog dialog = new MassMailPatientListDialog(evaClient, job, errorsInitially);
            evaClient.getSwExecutorService().submit(() -> loadRecipients(dialog, job));
            dialog.setVisible(true);
        });
    }

    /**
     * Pages through the list, passing the last key read as the starting point of the next request.
     * For example, 450 recipients come as 200, 200 and 50 rows, and the loop stops after the short
     * block. Exactly 400 needs a third, empty call.
     */
    private void loadRecipients(MassMailPatientListDialog dialog, MassMailJob job) {
        final int blockSize = 200;
        try {
            String afterPnr = "";
            String[] rows;
            do {
                String response = evaClient.getEVAConnector().executeCommand(job.getUCI(),
                        "W $$recipientList^EVAMAILJ(" + job.getJobID() + ",\"" + afterPnr + "\"," + blockSize + ")");
                rows = response.isEmpty() ? new String[0] : response.split(String.valueOf(RECORD_SEPARATOR), -1);
                List<MassMailRecipient> recipients = new ArrayList<>();
                for (String row : rows) {
                    String[] field = row.split(String.valueOf(FIELD_SEPARATOR), -1);
                    // Rows with fewer than 10 fields or an empty key are skipped. They still count
                    // toward rows.length, which decides whether another page is requested.
                    if (field.length < 10 || field[0].isEmpty()) {
                        continue;
                    }
                    recipients.add(new MassMailRecipient(field[0], field[1], field[2],
                            decodeBase64EVA(field[3]), decodeBase64EVA(field[4]), field[5], field[6],
                            decodeBase64EVA(field[7]), field[8], decodeBase64EVA(field[9])));
                    afterPnr = field[0];
                }
                if (!recipients.isEmpty()) {
                    // Each block is handed to the dialog on the EDT as soon as it arrives, so the
                    // list grows while loading continues.
                    SwingUtilities.invokeLater(() -> dialog.addRecipients(recipients));
                }
            } while (rows.length >= blockSize);
            SwingUtilities.invokeLater(() -> dialog.loadingFinished(null));
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Empfängerliste des Jobs " + job.getJobID() + " konnte nicht geladen werden", e);
            SwingUtilities.invokeLater(() -> dialog.loadingFinished("Die Liste konnte nicht vollständig geladen werden."));
        }
    }

    /* ---- Steuerung ------------------------------------------------------------------- */

    public void togglePause(MassMailJob job) {
        // The target is derived from the displayed status: RUNNING becomes PAUSED, and any other
        // status becomes RUNNING.
        MassMailJob.Status newStatus = (job.getStatus() == MassMailJob.Status.RUNNING)
                ? MassMailJob.Status.PAUSED : MassMailJob.Status.RUNNING;
        evaClient.getSwExecutorService().submit(() -> {
            if (setStatusByUser(job, newStatus)) {
                if (newStatus == MassMailJob.Status.PAUSED) {
                    requestStopOfOwnWorker(job);
                } else {
                    // Resuming triggers a poll so the claim loop can pick up a RUNNING job that
                    // has no owner.
                    pollJobs();
                }
            }
        });
    }

    /**
     * The confirmation dialog runs on the caller's thread; only the status change goes to the
     * executor. The description is HTML-escaped because it is embedded in the HTML message.
     */
    public void stopJob(MassMailJob job) {
        int answer = JOptionPane.showConfirmDialog(evaClient.getMainFrame(),
                "<html>Möchten Sie den Massenversand<br><b>"
                        + StringEscapeUtils.escapeHtml4(job.getDescription())
                        + "</b><br>wirklich abbrechen? Bisher wurden " + job.getSentCount() + " von "
                        + job.getTotalCount() + " E-Mails gesendet.</html>",
                "Massenversand abbrechen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        evaClient.getSwExecutorService().submit(() -> {
            if (setStatusByUser(job, MassMailJob.Status.CANCELED)) {
                requestStopOfOwnWorker(job);
            }
        });
    }

    /**
     * Setzt den vom Nutzer gewaehlten Status. Hat sich der Status inzwischen anderweitig geaendert,
     * wird der Nutzer darauf hingewiesen.
     */
    private boolean setStatusByUser(MassMailJob job, MassMailJob.Status newStatus) {
        // The shown status is captured before setStatus, because a refused change polls and
        // overwrites the job's status. Example: shown RUNNING, requested PAUSED, now CANCELED
        // leads to the dialog; if PAUSED is already reached, no dialog appears.
        MassMailJob.Status shownStatus = job.getStatus();
        if (setStatus(job, newStatus)) {
            return true;
        }
        MassMailJob.Status currentStatus = job.getStatus();
        if (currentStatus != newStatus && currentStatus != shownStatus) {
            SwingUtilities.invokeLater(() -> EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "Massenversand",
                    job.getDescription().isEmpty() ? "Massenversand " + job.getJobID() : job.getDescription(),
                    "<html>Die Aktion ist nicht mehr möglich:<br>Der Status hat sich "
                            + "zwischenzeitlich von \"" + shownStatus.getDisplayName() + "\" auf \""
                            + currentStatus.getDisplayName() + "\" geändert.</html>"));
        }
        return false;
    }

    /** Setzt den Status ueber setStatus^EVAMAILJ; bei Ablehnung wird die Jobliste neu abgerufen. */
    boolean setStatus(MassMailJob job, MassMailJob.Status status) {
        // Sends the random ID, EIO and escaped Kürzel along with the status. Only the answer "1"
        // updates the mirror; any other answer triggers a poll so the displayed state catches up.
        try {
            String result = evaClient.getEVAConnector().executeCommand(job.getUCI(),
                    "W $$setStatus^EVAMAILJ(" + job.getJobID() + ",\"" + status.toGlobal() + "\",\""
                            + evaClient.getEvaRandomID() + "\"," + evaClient.getEIO() + ",\""
                            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")");
            if (result.equals("1")) {
                job.setStatus(status);
                refreshPanel();
                return true;
            }
            // Der Spiegel ist veraltet - neu abrufen.
            pollJobs();
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Massenversand: Status des Jobs " + job.getJobID() + " konnte nicht geändert werden", e);
        }
        return false;
    }

    /**
     * Haelt einen Job an, weil der Sender nicht weiterkommt: Status PAUSED setzen, Claim freigeben
     * und den Nutzer per Slider informieren.
     */
    void pauseJobWithProblem(MassMailJob job, String reason) {
        // The status is set before the claim is released; releaseJob then removes the local claim
        // and notifies the server whether or not setStatus succeeded.
        logger.warning("Massenversand: Job " + job.getJobID() + " angehalten: " + reason);
        setStatus(job, MassMailJob.Status.PAUSED);
        releaseJob(job);
        SwingUtilities.invokeLater(() -> evaClient.informBySlider("<html><b>Massenversand angehalten</b><br>"
                        + StringEscapeUtils.escapeHtml4(job.getDescription()) + "<br>"
                        + StringEscapeUtils.escapeHtml4(reason) + "</html>",
                null, 15, null));
        refreshPanel();
    }

    /**
     * Only a worker of this instance can be stopped; jobs run elsewhere change state solely
     * through the server status.
     */
    private void requestStopOfOwnWorker(MassMailJob job) {
        MassMailSendWorker worker = activeWorkers.get(job.getKey());
        if (worker != null) {
            worker.requestStop();
        }
    }

    /* ---- globale Variablen lesen/schreiben ------------------------------------------- */

    /** Laedt den Mail-Teil eines Jobs aus ^WELVEDOR("job",jobID,"mail"). */
    void loadMailPart(MassMailJob job) throws MumpsExecuteException, RemoteException {
        // Missing nodes read as empty strings through globalValue, so a job without a mail part
        // gets empty fields and salutation index 0.
        Globals globals = evaClient.getEVAConnector().getGlobals(job.getUCI(), "WELVEDOR", 3,
                new String[]{"job", job.getJobID(), "mail"});
        GlobalMap map = globals.getGlobalMap();

        job.setSenderAddress(globalValue(map, "sender"));
        String senderProfile = globalValue(map, "senderProfile");
        // An empty sender profile falls back to the sender address.
        job.setSenderProfile(senderProfile.isEmpty() ? job.getSenderAddress() : senderProfile);
        job.setSubject(globalValue(map, "subject"));
        job.setSalutationIndex(parseInt(globalValue(map, "salutation")));
        job.setZIPMode(MassMailZIPMode.fromGlobal(globalValue(map, "zipMode")));
        job.setHtml(globalValue(map, "html").equals("1"));
        job.setHtmlTemplateFileName(globalValue(map, "htmlFile"));

        // Der Inhalt liegt in Stuecken vor; bei HTML stehen Zeilenenden als {#n}.
        StringBuilder text = new StringBuilder(globalValue(map, "content"));
        GlobalMap contentMap = map.get("content");
        if (contentMap != null) {
            for (int i = 1; contentMap.getGlobalMap().containsKey(String.valueOf(i)); i++) {
                text.append(globalValue(contentMap, String.valueOf(i)));
            }
        }
        // HTML text turns the {#n} markers back into LF; plain text only normalizes CRLF.
        job.setMailText(job.isHtml() ? text.toString().replace("{#n}", "\n")
                : text.toString().replace("\r\n", "\n"));

        List<String> attachments = new ArrayList<>();
        GlobalMap attachmentMap = map.get("attachment");
        if (attachmentMap != null) {
            // Reads attachments 1, 2, … and stops at the first gap, so an attachment after a
            // missing index is not read.
            for (int i = 1; attachmentMap.getGlobalMap().containsKey(String.valueOf(i)); i++) {
                attachments.add(globalValue(attachmentMap, String.valueOf(i)));
            }
        }
        job.setGeneralAttachmentServerPaths(attachments);
    }

    /**
     * Each level is checked for null, so a missing node or value always yields "".
     */
    private static String globalValue(GlobalMap map, String subscript) {
        GlobalMap sub = (map == null) ? null : map.get(subscript);
        Global global = (sub == null) ? null : sub.getValue();
        return (global == null || global.getValue() == null) ? "" : global.getValue();
    }

    /* ---- Helfer ---------------------------------------------------------------------- */

    /** Aktualisiert das Panel im EDT und benachrichtigt danach die Lauscher. */
    void refreshPanel() {
        // The whole refresh runs on the EDT, including the null check of statusPanel, so any
        // thread may call it.
        SwingUtilities.invokeLater(() -> {
            if (statusPanel != null) {
                statusPanel.refresh(jobs.values());
            }
            jobsListeners.forEach(Runnable::run);
        });
    }

    Logger getLogger() {
        return logger;
    }

    /** Dekodiert ein Base64-Feld, dessen Bytes als ISO-8859-1 in EVA-Kodierung vorliegen. */
    static String decodeBase64EVA(String base64) {
        // An empty field is returned directly. Otherwise each decoded byte becomes one ISO-8859-1
        // character before the conversion from EVA encoding.
        if (base64.isEmpty()) {
            return "";
        }
        return MumpsHelper.stringEVA2Java(
                new String(Base64.getDecoder().decode(base64), StandardCharsets.ISO_8859_1));
    }

    /** Umkehrung von decodeBase64EVA. */
    static String encodeBase64EVA(String text) {
        // Converts to EVA encoding, takes one ISO-8859-1 byte per character and encodes that as
        // Base64, the reverse order of decodeBase64EVA.
        return Base64.getEncoder().encodeToString(
                MumpsHelper.stringJava2EVA(text).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Empty or non-numeric text yields 0 instead of an exception; row and global parsing rely on
     * this.
     */
    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* ---- Beenden --------------------------------------------------------------------- */

    /**
     * Stoppt die Sender, gibt die verbliebenen Claims frei und beendet Heartbeat und Abruf.
     */
    public void shutdownAndHandOver(long timeout, TimeUnit unit) {
        // Does nothing if the session never started, since no timers or claims exist then.
        if (!sessionStarted) {
            return;
        }
        // Stop is requested before shutdown, so queued and running workers can end early. Shutdown
        // rejects new tasks, which makes startWorker release any claim made meanwhile.
        activeWorkers.values().forEach(MassMailSendWorker::requestStop);
        senderExecutor.shutdown();
        try {
            if (!senderExecutor.awaitTermination(timeout, unit)) {
                logger.warning("Massenversand: Versand-Thread wurde nicht rechtzeitig beendet");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Iterates over a copy because releaseJob removes entries from ownedJobs during the loop.
        for (String key : new ArrayList<>(ownedJobs.keySet())) {
            if (activeWorkers.containsKey(key)) {
                continue; // ein noch laufender Sender behaelt seinen Claim
            }
            MassMailJob job = jobs.get(key);
            if (job != null) {
                releaseJob(job);
            }
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel(false);
        }
        // The poll task is set to null so a later setFastPolling does not reschedule polling.
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
    }
}
