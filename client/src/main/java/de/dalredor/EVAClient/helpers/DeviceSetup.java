/*
 * Installs the practice printers on a Windows client by copying each printer's setup folder from
 * the server path, running its install script with admin rights, and waiting until the printer
 * shows up as a print service. setupPrinters builds one PrinterSetup per printer and marks those
 * already present as reinstalls. It then lets the user pick and confirm, and hands the selection
 * to a CancellableSwingWorker shown under a ProgressDialog. The worker calls setupPrinter for each
 * selected printer in turn, all sharing one AtomicBoolean cancel flag, and each setup leaves its
 * outcome in its setup message. createAdminScript writes the self-elevating batch wrapper whose
 * marker file setupPrinter waits for.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

public class DeviceSetup {

    /**
     * Runs the whole interactive install on the caller's thread: choose printers, confirm
     * reinstalls, explain the elevation prompts, install under a progress dialog, then show a
     * summary. An empty or unexpected dialog answer ends the method without installing.
     */
    public static void setupPrinters(EVAClient evaClient) {
        // Each server folder lies under PROG/SETUP/PRINTER of this path; only its last component
        // is reused later as the local folder name.
        Path pathEvaext = Paths.get(evaClient.getPathToEvaextEio());
        PrinterSetup psEArztbrief = new PrinterSetup(evaClient, "eArztbrief-Drucker", pathEvaext.resolve("PROG/SETUP/PRINTER/eArztbrief"));
        PrinterSetup psEvaFax = new PrinterSetup(evaClient, "EVA-Fax-Drucker", pathEvaext.resolve("PROG/SETUP/PRINTER/EVA-Fax"));
        PrinterSetup psWelveDor = new PrinterSetup(evaClient, "EVA-Mail-Drucker", pathEvaext.resolve("PROG/SETUP/PRINTER/EVA-Mail"));
        PrinterSetup psEvaEPA = new PrinterSetup(evaClient, "EVA-ePA-Drucker", pathEvaext.resolve("PROG/SETUP/PRINTER/EVA-ePA"));
        PrinterSetup psEvaAutomedic = new PrinterSetup(evaClient, "EVA-automedic-Drucker", pathEvaext.resolve("PROG/SETUP/PRINTER/EVA-automedic"));

        // The list order fixes the order of dialog entries, and the answer is mapped back by the
        // same index, so the automedic entry is appended last and only when its license is active.
        ArrayList<PrinterSetup> printerSetups = new ArrayList<>(Arrays.asList(psEArztbrief, psEvaFax, psWelveDor, psEvaEPA));
        if (Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.AUTOMEDIC_MEDICATION_ORDER_CHAT)) {
            printerSetups.add(psEvaAutomedic);
        }
        // Names are lowercased with hyphens and spaces removed before matching, e.g.
        // "KIM-eArztbrief" becomes "kimearztbrief" and matches the first pattern; only the first
        // matching branch applies per service.
        for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
            String name = printService.getName().toLowerCase().replaceAll("[\\- ]", "");
            if (name.matches(".*(kim)?e?arztbrief.*")) {
                psEArztbrief.setReinstall(true);
            } else if (name.matches(".*evafax.*")) {
                psEvaFax.setReinstall(true);
            } else if (name.matches(".*eva(archiv)?mail.*")) {
                psWelveDor.setReinstall(true);
            } else if (name.matches(".*evaepa.*")) {
                psEvaEPA.setReinstall(true);
            }
        }

        ArrayList<PrinterSetup> printerSetupsToInstall = new ArrayList<>();
        // Repeats until any reinstalls are confirmed; the list is cleared each round so an earlier
        // selection does not carry over.
        do {
            printerSetupsToInstall.clear();
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                    "Drucker installieren",
                    "Auswahl",
                    "Bitte wählen Sie die Drucker aus, die Sie installieren möchten.<br><br>"
                    + "Beachten Sie, dass Sie zum Installieren der Drucker das<br>Administrator-Passwort benötigen.",
                    printerSetups.stream().map(ps -> "N='<html>" + ps.getName() + " "
                            + (ps.isReinstall() ? "<b>erneut</b> installieren (<i>nicht empfohlen</i>)" : "installieren")
                            + "</html>',T='CH'"
                    ).collect(Collectors.joining(",")));
            if (dialog.isEmpty()) {
                return;
            }
            // Limit -1 keeps trailing empty entries so positions stay aligned; entry i equal to
            // "1" selects printerSetups entry i, e.g. answers 0, 1, 0, 0 select only the EVA-Fax
            // setup.
            String[] splitted = dialog.split("\u001F", -1); // Unit separator
            for (int i = 0; i < splitted.length; i++) {
                if (splitted[i].equals("1")) {
                    printerSetupsToInstall.add(printerSetups.get(i));
                }
            }
            List<String> presentPrinters = printerSetupsToInstall.stream().filter(PrinterSetup::isReinstall)
                    .map(PrinterSetup::getName).collect(Collectors.toList());
            // Reinstalls need explicit confirmation; the question names a single printer directly
            // or lists several.
            if (!presentPrinters.isEmpty()) {
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                        "Drucker installieren",
                        "Erneute Installation bestätigen",
                        "<html>Möchten Sie "
                        + (presentPrinters.size() == 1 ? "den <b>" + presentPrinters.get(0) + "</b> wirklich erneut installieren?"
                                : "die folgenden Drucker wirklich erneut installieren?<br><br><ul><li>"
                                + String.join("</li><li>", presentPrinters) + "</li></ul></html>"),
                        "1",
                        true,
                        ""
                );
                // Only "2" goes on; any other answer returns to the selection dialog, because
                // continue in this do-while re-tests the always-true condition.
                if (!choice.equals("2")) {
                    continue;
                }
            }
            break;
        } while (true);
        // Answer "1" opens the installation guide and shows this dialog again, "0" starts the
        // install, anything else returns.
        do {
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                    "Drucker installieren",
                    "Ablauf der Installation",
                    "Bei der Installation " + (printerSetupsToInstall.size() == 1 ? "des Druckers" : "der Drucker") + " öffnet sich ein Dialog zur Eingabe<br>"
                    + "des Administrator-Passworts und ein Windows-Sicherheitsdialog<br>"
                    + "zur Installation von Gerätesoftware.<br><br>"
                    + "Bitte geben Sie entsprechend das Administrator-Passwort ein und<br>"
                    + "bestätigen Sie die Installation, indem Sie auf <b>„Installieren“</b> klicken.",
                    "N='Vorab die Anleitung zur Drucker-Installation im EVA-Wiki öffnen',T='CH'"
            );
            switch (dialog) {
                case "1":
                    EVAWiki.open(evaClient, "https://wiki.vendorco.example/drucker-installieren/", false);
                    break;
                case "0":
                    // Actual installation
                    CancellableSwingWorker cancellableSwingWorker = new CancellableSwingWorker(evaClient, printerSetupsToInstall);
                    ProgressDialog progressDialog = new ProgressDialog(evaClient, cancellableSwingWorker,
                            evaClient.getTerminalPanel().getTerminalFrame(), null, true, null, printerSetupsToInstall.size() == 1,
                            "Drucker installieren",
                            printerSetupsToInstall.size() == 1 ? printerSetupsToInstall.get(0) + " wird installiert"
                            : printerSetupsToInstall.size() + " Drucker werden installiert",
                            "<html>Bitte warten Sie einen Moment ...<br><br>"
                            + "Falls Sie die Eingabe des Administratorkennworts abgebrochen haben,<br>"
                            + "dann drücken Sie bitte auf „Abbrechen“, um die Installation abzubrechen.</html>");
                    Object result = progressDialog.showDialog();
                    // A summary is shown only when the dialog returned a result and no cancel was
                    // requested; a cancelled run ends silently.
                    if (result != null && !cancellableSwingWorker.isStopped()) {
                        // Success is recognised by an empty setup message, which setupPrinter sets
                        // only after finding the printer; every other setup counts as failed,
                        // including one that returned early on cancel, whose getSetupMessage call
                        // turns the bare prefix into an unknown-error text.
                        List<String> installedPrinters = printerSetupsToInstall.stream()
                                .filter(printerSetup -> printerSetup.getSetupMessage() != null && printerSetup.getSetupMessage().isEmpty())
                                .map(PrinterSetup::getName).collect(Collectors.toList());
                        List<PrinterSetup> failedPrinters = printerSetupsToInstall.stream()
                                .filter(printerSetup -> printerSetup.getSetupMessage() == null || !printerSetup.getSetupMessage().isEmpty())
                                .collect(Collectors.toList());
                        String successMessage = !installedPrinters.isEmpty() ? (installedPrinters.size() == 1 ? "Der " + installedPrinters.get(0) + " wurde installiert."
                                : "Folgende Drucker wurden installiert:<br><br>"
                                + "<ul><li>" + String.join("</li><li>", installedPrinters) + "</li></ul>") : "";
                        String errorMessage = !failedPrinters.isEmpty()
                                ? ("Bei der Installation "
                                + (failedPrinters.size() == 1 ? "des " + failedPrinters.get(0) + "s ist folgender Fehler aufgetreten"
                                : "der Drucker sind folgende Fehler aufgetreten")
                                + ":<br><br>"
                                + "<ul><li>"
                                + String.join("</li><li>", failedPrinters.stream().map(PrinterSetup::getSetupMessage).collect(Collectors.toList()))
                                + "</li></ul>"
                                + "<br>Bitte nehmen Sie Kontakt mit vendorco auf, "
                                + "wenn Sie sich nicht sicher sind, wie Sie nun weiter vorgehen müssen.") : "";
                        // Message type 0 when all succeeded, 1 when any failed; the title reports
                        // success if at least one printer was installed, and the two parts are
                        // separated by a blank line only when both are non-empty.
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                                failedPrinters.isEmpty() ? 0 : 1,
                                "Drucker installieren",
                                !installedPrinters.isEmpty() ? "Drucker " + (installedPrinters.size() == 1 ? "wurde" : "wurden") + " installiert" : "Installation "
                                + (failedPrinters.size() == 1 ? "des Druckers" : "der Drucker") + " fehlgeschlagen",
                                "<html>" + successMessage + (!successMessage.isEmpty() && !errorMessage.isEmpty() ? "<br><br>" : "") + errorMessage + "</html>");
                    }
                    return;
                default:
                    return;
            }
        } while (true);
    }

    /**
     * Install state of one printer. setupMessage starts as "<name>: "; every failure path appends
     * one reason and returns, success sets it to "", and an early return on cancel leaves just the
     * prefix. reinstall chooses between reinstall_ and install_ scripts.
     */
    private static class PrinterSetup {

        private final EVAClientInterface evaClient;
        private final String name;
        private final Path serverDirectory;
        private boolean reinstall;
        private String setupMessage;

        public PrinterSetup(EVAClientInterface evaClient, String name, Path serverPath) {
            this.evaClient = evaClient;
            this.name = name;
            this.serverDirectory = serverPath;
            setupMessage = name + ": ";
        }

        /**
         * Blocks the calling thread through up to three waits of two minutes each; cancelled is
         * checked before starting the script and inside every wait, and a cancel returns without
         * adding a reason.
         */
        public void setupPrinter(AtomicBoolean cancelled) {
            String linuxserverIPAddress;
            try {
                // The script receives the server's IP address rather than its hostname; an
                // unresolvable name ends the setup with a message.
                linuxserverIPAddress = InetAddress.getByName(evaClient.getEVAConnector().getServerHostname()).getHostAddress();
            } catch (UnknownHostException ex) {
                evaClient.getLogger().log(Level.SEVERE, setupMessage += "Die IP-Adresse des Linuxservers konnte nicht aufgelöst werden: "
                        + evaClient.getEVAConnector().getServerHostname(), ex);
                return;
            }
            evaClient.getLogger().finer("Ermittelte IP-Adresse des Linuxservers: " + linuxserverIPAddress);
            // The lookbehind split at the first colon keeps the colon, so "C:\Users\x" yields
            // "C:"; a path without a colon yields the whole string, fails the drive pattern and
            // ends the setup.
            String drive = Paths.get("").toAbsolutePath().toString().split("(?<=:)", 2)[0];
            if (!drive.matches("[A-Za-z]:")) {
                evaClient.getLogger().severe(setupMessage += "Das Laufwerk des aktuellen Benutzerverzeichnisses konnte nicht bestimmt werden: " + Paths.get("").toAbsolutePath());
                return;
            }
            // E.g. a server folder ending in "EVA-Fax" gives a local folder "EVA-Fax" under the
            // setups folder on that drive.
            final Path directory = Paths.get(drive + "/vendorco/SETUPS").resolve(serverDirectory.getFileName());
            evaClient.getLogger().fine("Lokales Setup-Verzeichnis: " + directory.toAbsolutePath());
            // An existing folder is emptied so stale files from an earlier run cannot be picked as
            // the install script.
            if (Files.exists(directory)) {
                evaClient.getLogger().finer("Setup-Verzeichnis existiert bereits; bereinige Dateien ...");
                try {
                    FileUtils.cleanDirectory(directory.toFile());
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.SEVERE, setupMessage += "Das lokale Setup-Verzeichnis konnte nicht bereinigt werden: "
                            + directory.toAbsolutePath(), ex);
                    return;
                }
                evaClient.getLogger().finer("Setup-Verzeichnis bereinigt");
            } else {
                evaClient.getLogger().finer("Setup-Verzeichnis existiert nicht; lege Verzeichnis an...");
                try {
                    Files.createDirectories(directory);
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.SEVERE, setupMessage += "Das lokale Setup-Verzeichnis konnte nicht angelegt werden: "
                            + directory.toAbsolutePath(), ex);
                    return;
                }
                evaClient.getLogger().finer("Setup-Verzeichnis angelegt");
            }
            try {
                // Copies every file, as the filter accepts all, without preserving file dates.
                FileUtils.copyDirectory(serverDirectory.toFile(), directory.toFile(), (file -> true), false);
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.SEVERE, setupMessage += "Das Installationsscript und der Treiber konnten nicht kopiert werden: "
                        + serverDirectory.toAbsolutePath() + " -> " + directory.toAbsolutePath(), ex);
                return;
            }
            boolean is64bit;
            // On Windows the presence of the ProgramFiles(x86) variable is taken as 64-bit;
            // elsewhere os.arch is checked.
            if (System.getProperty("os.name").contains("Windows")) {
                is64bit = System.getenv("ProgramFiles(x86)") != null;
            } else {
                is64bit = System.getProperty("os.arch").contains("64");
            }
            File[] files = directory.toFile().listFiles();
            if (files == null) {
                evaClient.getLogger().severe(setupMessage += "Die Dateien im Verzeichnis konnten nicht gelistet werden: " + directory.toAbsolutePath());
                return;
            }
            Path installScript = null;
            // Takes the first file in listing order whose lowercased name starts with this mode's
            // prefix and lacks the other architecture's tag: on 64-bit without reinstall,
            // "install_x32.bat" is skipped and "install_x64.bat" chosen, while "reinstall_x64.bat"
            // never matches the install_ prefix.
            for (File file : files) {
                if (file.getName().toLowerCase().startsWith(reinstall ? "reinstall_" : "install_") && !file.getName().toLowerCase().contains(is64bit ? "x32" : "x64")) {
                    installScript = file.toPath();
                    break;
                }
            }
            if (installScript == null) {
                evaClient.getLogger().severe(setupMessage += "Das Installationsscript des Druckers (" + (is64bit ? "64 Bit" : "32 Bit")
                        + ") konnte nicht gefunden werden: " + directory.toAbsolutePath());
                return;
            }

            // Both the script path and the IP are quoted so paths with spaces survive.
            String command = "CALL \"" + installScript.toAbsolutePath() + "\" \"" + linuxserverIPAddress + "\"";

            // The wrapper sits in the setup folder, so the next run's cleanup removes it.
            final Path adminScript = directory.resolve(util.Misc.findAvailableFileName(directory, "Java-Installationsscript.bat", false));
            if (!createAdminScript(evaClient, adminScript, command)) {
                setupMessage += "Das temporäre Script zum Einfordern der Administratorrechte konnte nicht erzeugt werden: " + adminScript.toAbsolutePath();
                return;
            }

            // Last cancel check before anything that can open an elevation prompt is started.
            if (cancelled.get()) {
                return;
            }
            try {
                ProcessBuilder pb = new ProcessBuilder(adminScript.toAbsolutePath().toString());
                evaClient.getLogger().finer("Starte Installationsscript des " + name + "s: " + String.join(" ", pb.command()));
                Process process = pb.start();
                long start = System.currentTimeMillis();
                // start > now - 120000 means less than two minutes have elapsed; polls every 50
                // ms, and a cancel destroys the process and returns.
                while (process.isAlive() && start > System.currentTimeMillis() - 120000) { // 120s timeout
                    if (cancelled.get()) {
                        process.destroy();
                        return;
                    }
                    util.Misc.sleep(50);
                }
                // A process still alive after the wait is destroyed and reported as a timeout; a
                // non-zero exit code is reported with its value.
                if (process.isAlive()) {
                    process.destroy();
                    evaClient.getLogger().severe(setupMessage += "Die Installation wurde nach 2 Minuten abgebrochen");
                    return;
                } else if (process.exitValue() != 0) {
                    evaClient.getLogger().severe(setupMessage += "Die Installation des " + name + "s wurde mit dem Fehlercode " + process.exitValue() + " beendet");
                    return;
                }
                // The wrapper writes this marker only once it runs with admin rights; the
                // unelevated copy may exit before the elevated one gets there, hence this separate
                // wait.
                final Path okPath = Paths.get(adminScript.toAbsolutePath().toString() + ".ok");
                start = System.currentTimeMillis();
                while (!Files.exists(okPath) && start > System.currentTimeMillis() - 120000) { // 120s timeout
                    if (cancelled.get()) {
                        return;
                    }
                    util.Misc.sleep(50);
                }
                // No marker within two minutes is taken as a cancelled password prompt and logged
                // at FINE instead of SEVERE.
                if (!Files.exists(okPath)) {
                    evaClient.getLogger().fine(setupMessage += "Die Administratorkennworteingabe wurde abgebrochen");
                    return;
                }
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.SEVERE, setupMessage += "Das Installationsscript konnte nicht ausgeführt werden", ex);
                return;
            }
            // Check if the installation was successful, wait a while as it can take some time
            final String realName = name.replaceAll("-Drucker$", "");
            // Success is only confirmed by a print service whose name exactly equals the setup
            // name without "-Drucker", e.g. "EVA-Fax-Drucker" becomes "EVA-Fax", polled every 50
            // ms for up to two minutes.
            long start = System.currentTimeMillis();
            while (start > System.currentTimeMillis() - 120000) { // max 120sec
                for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
                    if (printService.getName().equals(realName)) {
                        evaClient.getLogger().fine("Der " + name + " wurde installiert");
                        // The empty message is the success marker that setupPrinters looks for.
                        setupMessage = "";
                        return;
                    }
                }
                if (cancelled.get()) {
                    return;
                }
                util.Misc.sleep(50);
            }
            evaClient.getLogger().severe(setupMessage += "Der Drucker konnte aufgrund eines unbekannten Fehlers nicht installiert werden");
        }

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public boolean isReinstall() {
            return reinstall;
        }

        public void setReinstall(boolean reinstall) {
            this.reinstall = reinstall;
        }

        /**
         * When only the "<name>: " prefix is present, this appends the unknown-error text to the
         * field itself, so later calls return the same text.
         */
        public String getSetupMessage() {
            if (!setupMessage.equals(name + ": ")) {
                return setupMessage;
            }
            return setupMessage += "Unbekannter Fehler";
        }

    }

    /**
     * Writes a batch file that restarts itself with admin rights and then runs the given commands,
     * one per line. Returns false after logging when the file cannot be written, and the caller
     * then gives up on that printer.
     */
    public static boolean createAdminScript(EVAClientInterface evaClient, Path path, String... commands) {
        try (BufferedWriter bw = Files.newBufferedWriter(path)) {
            // It first deletes an old "<name>.bat.ok" marker. callLevel counts restarts: the
            // elevated copy gets the current level appended and a run receiving "2" exits, so
            // elevation is requested at most twice. The "<!-- :" and "-->" lines hide the batch
            // part from the script host, which runs the embedded VBScript job via the "%~f0?.wsf"
            // name and relaunches cmd with the "runas" verb. The marker is written after
            // :gotAdmin, before the commands.
            bw.write("@echo off\n"
                    + "if exist \"%~dpn0.bat.ok\" del /F /Q \"%~dpn0.bat.ok\"\n"
                    + "set \"callLevel=%~1\"\n"
                    + "if \"%callLevel%\" == \"\" (\n"
                    + "    set \"callLevel=1\"\n"
                    + ") else (\n"
                    + "    set /a \"callLevel+=1\"\n"
                    + "    if \"%~1\" == \"2\" (\n"
                    + "        exit\n"
                    + "    )\n"
                    + ")\n"
                    + "<!-- : --- self-elevating_no_temp.bat ---------------------\n"
                    // Skip elevation when already running with administrative privileges
                    + "fsutil dirty query %systemdrive% >nul && goto :gotAdmin\n"
                    + "echo Requesting administrative privileges...\n"
                    + "set \"ELEVATE_CMDLINE=cd /d \"%cd%\" & call \"%~f0\"\"\n"
                    + "cscript //nologo \"%~f0?.wsf\" //job:Elevate\n"
                    + "exit /b\n"
                    + "-->\n"
                    + "<job id=\"Elevate\"><script language=\"VBScript\">\n"
                    + "  Set objShell = CreateObject(\"Shell.Application\")\n"
                    + "  Set objWshShell = WScript.CreateObject(\"WScript.Shell\")\n"
                    + "  Set objWshProcessEnv = objWshShell.Environment(\"PROCESS\")\n"
                    + "  strCommandLine = Trim(objWshProcessEnv(\"ELEVATE_CMDLINE\"))\n"
                    + "  callLevel = Trim(objWshProcessEnv(\"callLevel\"))\n"
                    + "  objShell.ShellExecute \"cmd\", \"/c \" & strCommandLine & \" \" & callLevel, \"\", \"runas\"\n"
                    + "</script></job>\n"
                    + ":gotAdmin -------------------------------------------------\n"
                    + "echo. > \"%~dpn0.bat.ok" + "\n"
                    + String.join("\n", commands));
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Administrator-Script konnte nicht erzeugt werden: " + path.toAbsolutePath(), ex);
            return false;
        }
        return true;
    }

    /**
     * Installs the setups one after another off the event thread and reports progress and the
     * final result as property changes. It listens to its own property changes, and a CANCEL event
     * sets the flag every setupPrinter call polls, so the current install stops at its next check
     * and the rest are skipped.
     */
    private static class CancellableSwingWorker extends SwingWorker implements PropertyChangeListener {

        private final EVAClientInterface evaClient;
        private final ArrayList<PrinterSetup> printerSetupsToInstall;
        private final ExecutorService executorService = Executors.newSingleThreadExecutor();
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Kept so the log messages in done() can name the printer being installed when the run
         * ended.
         */
        private PrinterSetup currentPrinterSetup;

        public CancellableSwingWorker(EVAClientInterface evaClient, ArrayList<PrinterSetup> printerSetupsToInstall) {
            this.evaClient = evaClient;
            this.printerSetupsToInstall = printerSetupsToInstall;
            addPropertyChangeListener(this);
        }

        @Override
        public Void doInBackground() throws Exception {
            double progress = 0;
            // Each finished printer adds 100/n, e.g. four printers report 25, 50, 75 and 100; with
            // one printer the increment is zero.
            double progressIncrement = printerSetupsToInstall.size() == 1 ? 0 : 100d / printerSetupsToInstall.size();
            // With a single printer, report a first progress value right away
            if (printerSetupsToInstall.size() == 1) {
                firePropertyChange("PROGRESS", null, 1);
            }
            for (PrinterSetup printerSetup : printerSetupsToInstall) {
                currentPrinterSetup = printerSetup;
                // Checked before each printer so a cancel between installs skips the remaining
                // ones.
                if (cancelled.get()) {
                    return null;
                }
                printerSetup.setupPrinter(cancelled);
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
            }
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows whatever doInBackground threw, so crashes are logged with the current
            // printer; a cancelled worker raises CancellationException, logged at FINE.
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Die Installation des " + currentPrinterSetup + "s ist abgestürzt", ex);
            } catch (CancellationException ex) {
                evaClient.getLogger().fine("Die Installation des " + currentPrinterSetup + "s wurde abgebrochen");
            }
            executorService.shutdownNow();
            // RESULT carries null when a cancel was requested and a fresh non-null object
            // otherwise, so a listener can tell the two apart.
            firePropertyChange("RESULT", null, cancelled.get() ? null : new Object());
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("CANCEL")) {
                cancelled.set(true);
            }
        }

        public boolean isStopped() {
            return cancelled.get();
        }
    }

}
