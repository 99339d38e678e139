/*
 * Turns vaccination ("vacc") and recovery ("recov") certificates into PDF files. A base64 string
 * comes from the MUMPS backend or from CreateVaccinationCertificate/CreateRecoveryCertificate; it
 * is decoded, written to a temporary .pdf file and can be opened in the desktop's default viewer.
 * Each public creation method runs the slow step in an anonymous SwingWorker passed to a
 * ProgressDialog. The worker handles the result in done(), and the method then calls get() to turn
 * the raw result into a status string. After a successful write, statusZert in ^INA is set to 3, a
 * Fallakteneintrag is made and the matching InaMainPanel table model is rebuilt. Connection and UI
 * state come from static fields of Impfnachweis and InaMainPanel.
 */
package de.dalredor.EVAClient.module.impfnachweis.backend;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import static de.dalredor.EVAClient.module.impfnachweis.Impfnachweis.evaClient;
import static de.dalredor.EVAClient.module.impfnachweis.Impfnachweis.evaConnector;
import static de.dalredor.EVAClient.module.impfnachweis.Impfnachweis.logger;
import static de.dalredor.EVAClient.module.impfnachweis.Impfnachweis.uci;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.createRecoveryTableModel;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.createVaccinationTableModel;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.getRecoveryTable;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.getRecoveryTableModel;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.getVaccinationTable;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.getVaccinationTableModel;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.setRecoveryTableModel;
import static de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel.setVaccinationTableModel;

/**
 * This class contains the basic handling for certificates,
 * for example saving a certificate in the database or loading it from there.
 */
public class CertificateHandler {

    /**
     * Requests a certificate of the given type ("vacc" or "recov") via the database backend.
     */
    public String requestCertificate(String type, long pnr, int index, boolean openCertificate) {
        // A null or unknown type is rejected before any backend call. Both cases show a dialog and
        // return the empty string, the same value used for a failed request.
        if (type == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Zertifikat erstellen",
                    "Es wurde kein Zertifikatstyp angegeben");
            return "";
        } else if (type.equals("vacc") == false && type.equals("recov") == false) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Zertifikat erstellen",
                    "Der Zertifikatstyp " + type + " ist unbekannt");
            return "";
        }

        // Display name used in dialog titles and messages. "vacc" gives "Impfzertifikat" and
        // "recov", the only other value that reaches here, gives "Genesenenzertifikat". The
        // null-result message appends "s", giving "des Impfzertifikats".
        String zertifikat = type.equals("vacc") ? "Impfzertifikat" : "Genesenenzertifikat";

        // Stays empty unless the worker's raw result has at least 2000 characters, in which case
        // it becomes "1".
        String success = "";

        // doInBackground runs on a worker thread and done() on the Swing event dispatch thread.
        // The backend call therefore does not block the UI, while dialogs and table updates happen
        // where Swing requires them. The locals type, pnr, index and zertifikat are captured by
        // the anonymous class.
        SwingWorker swingWorker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() {
                // Fires a property change named "PROGRESS" to any listener registered on this
                // worker.
                firePropertyChange("PROGRESS", null, 1);
                try {
                    // Builds a MUMPS WRITE of requestCertificate^TIINA with the type quoted, pnr
                    // and index as numbers, the BSNR from InaMainPanel and the quoted result of
                    // evaClient.getEIO(). Example: type "vacc", pnr 42 and index 1 give W
                    // $$requestCertificate^TIINA("vacc",42,1,<BSNR>,"<EIO>").
                    return evaConnector.executeCommand(uci, "W $$requestCertificate^TIINA(\"" + type
                            + "\"," + pnr + "," + index + "," + InaMainPanel.getBSNR() + ",\"" + evaClient.getEIO() + "\")");
                } catch (RemoteException | MumpsExecuteException ex) {
                    // Remote and MUMPS failures become a string in the "code>>text" shape of
                    // backend errors. done() then reports them through its normal error branch
                    // instead of receiving an exception.
                    return "-1>>Fehler beim Ausf\u00fchren eines Befehls: " + ex.getMessage();
                }
            }

            @Override
            protected void done() {
                super.done();
                String base64PDF;
                try {
                    // Fires "RESULT" to listeners before the result is evaluated.
                    firePropertyChange("RESULT", null, null);
                    // get() does not wait here, because done() is only called after doInBackground
                    // has finished. Any unchecked exception from the background thread surfaces as
                    // an ExecutionException.
                    base64PDF = this.get();
                    if (base64PDF == null) {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", zertifikat + " erstellen",
                                "Beim Erstellen des " + zertifikat + "s ist ein unerwarteter Fehler aufgetreten.");
                        return;
                    }
                    // A successful reply starts with "0>>>>" followed by the base64 PDF; anything
                    // else is treated as an error.
                    if (base64PDF.startsWith("0>>>>") == false) {//Fehlerfall
                        String[] messageArray = base64PDF.split(">>");
                        // Shows only the text after the first ">>". For example, "-1>>Fehler beim
                        // Ausführen ..." splits into ["-1", "Fehler beim Ausführen ..."], so the
                        // second element is shown. A reply without ">>" is shown whole.
                        String message = messageArray.length > 1 ? messageArray[1] : base64PDF;
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", zertifikat + " erstellen", message);
                        return;
                    }

                    // Element 1 is everything after the leading marker. For example, "0>>>>abc"
                    // splits into ["", "abc"] and yields "abc".
                    base64PDF = base64PDF.split("0>>>>")[1];// > den String bei 0>>>> splitten

                    // Decode base64 String.
                    final byte[] base64Decode = Base64.getDecoder().decode(base64PDF);

                    if (base64Decode == null) {// > null abfangen.
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                "Die Antwort konnte nicht dekodiert werden.");
                        return;
                    }

                    // Filename prefix chosen by type. createTempFile inserts a unique part between
                    // the prefix and ".pdf", so repeated requests never write into each other's
                    // files.
                    String tempFilename = type.equals("vacc")
                            ? "digital_vaccination_certificate_"
                            : "digital_recovery_certificate_";
                    // Create temporary file and write to it the decoded byte array.
                    // > prefix must be at least three characters long
                    // suffix may be null, in which case the suffix ".tmp" will be used
                    File tempFile = File.createTempFile(tempFilename, ".pdf");
                    if (tempFile.exists()) {
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(base64Decode);
                            // The length is read right after write(). More than one byte counts as
                            // a written certificate and triggers the database update, table
                            // refresh and opening; otherwise the file is left as it is.
                            if (tempFile.length() > 1) {
                                // Status und Fallakteneintrag in der Datenbank aktualisieren
                                if (InaMainPanel.executeCommand("S ^INA(\"" + type + "\"," + pnr + "," + index + ",\"statusZert\")=3") == false
                                        || InaMainPanel.setFallakteneintrag(type, pnr, index) == false) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");
                                }

                                // Tabellen aktualisieren
                                if (type.equals("vacc")) {
                                    // A new model is built and set on the table so that the
                                    // visible rows pick up the changed status. Only the table for
                                    // the requested type is rebuilt.
                                    setVaccinationTableModel(createVaccinationTableModel());
                                    getVaccinationTable().setModel(getVaccinationTableModel());
                                } else {
                                    setRecoveryTableModel(createRecoveryTableModel());
                                    getRecoveryTable().setModel(getRecoveryTableModel());
                                }

                                // Zertifikat anzeigen
                                if (openCertificate) {
                                    // Opens the PDF with the platform's default application for
                                    // that file type.
                                    Desktop.getDesktop().open(tempFile);
                                }
                            }
                        } catch (IOException ex) {
                            // Errors while writing or opening are only logged; the user gets no
                            // dialog for them.
                            logger.log(Level.SEVERE, null, ex);
                        }
                        // The file is not deleted right away, because the external viewer may
                        // still be reading it; it is removed when the JVM exits.
                        tempFile.deleteOnExit();
                    } else {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                "Die Antwort konnte nicht in eine Datei geschrieben werden.");
                        return;
                    }
                } catch (final InterruptedException | ExecutionException ex) {
                    // Reached when the background task threw an unchecked exception, wrapped in
                    // ExecutionException, or when the thread was interrupted. doInBackground
                    // already handles the checked backend exceptions.
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Schreiben in die Datenbank",
                            "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                    logger.log(Level.SEVERE, null, ex);
                } catch (final IOException ex) {
                    // Catches the IOException from createTempFile, since the inner try handles
                    // write and open errors itself. The dialog text names the vaccination
                    // certificate for both types.
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Erstellen des Impfzertifikats",
                            "Fehler beim Erstellen der Impfzertifikatsdatei: " + ex.getMessage());
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        };

        // The worker is passed to a ProgressDialog with the main frame and a waiting text that
        // names the certificate type.
        ProgressDialog progressDialog = new ProgressDialog(evaClient, swingWorker, Impfnachweis.mainFrame, null,
                false, null, true, "Impfnachweis",
                "Das digitale " + zertifikat + " wird erstellt", "Bitte warten ...");
        progressDialog.showDialog();
        // Return value of the method
        try {
            // Waits until doInBackground has finished and returns its raw string, not the outcome
            // of done(). A failed file write or database update in done() leaves this value
            // unchanged.
            final String returnValue = (String) swingWorker.get();
            // Length alone decides the result here, and the "0>>>>" prefix counts toward it. A
            // reply of 2000 or more characters gives "1"; a shorter or null reply keeps "".
            success = returnValue != null && returnValue.length() >= 2000 ? "1" : success;
        } catch (ExecutionException | InterruptedException ex) {
            // An interrupted wait or a background exception is only logged, and the method returns
            // "".
            logger.log(Level.SEVERE, null, ex);
        }
        return success;
    }

    /**
     * Creates a vaccination certificate from the given vaccination information.
     */
    public String createVaccinationCertificate(String vaccinationInfo, long pnr, int index, boolean openCertificate) {
        // Possible results: "0" when preparation fails, "1" when the generated string has at least
        // 2000 characters, and "" otherwise.
        String success = "";

        // The generator is constructed and prepared on the calling thread, before any worker
        // exists.
        CreateVaccinationCertificate createVaccinationCertificate = new CreateVaccinationCertificate(vaccinationInfo);
        // Prepare certificate creation
        if (createVaccinationCertificate.prepareCertificateCreation() == false)
        {
            // Returns without creating a worker or a progress dialog. "0" distinguishes a failed
            // preparation from a failed run, which yields "".
            return "0";
        }

        SwingWorker swingWorker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() {
                // After this event, runInBackground and then getVaccinationCertificate run on the
                // worker thread, so the result is read only after generation has returned on that
                // same thread.
                firePropertyChange("PROGRESS", null, 1);
                // Run in background
                createVaccinationCertificate.runInBackground();
                // Return value of thread

                return createVaccinationCertificate.getVaccinationCertificate();
            }

            @Override
            protected void done() {
                super.done();
                String base64PDF;
                try {
                    firePropertyChange("RESULT", null, null);
                    // The string is either a base64 PDF or a short error code from the generator.
                    // It has no "0>>>>" marker, unlike the reply in requestCertificate.
                    base64PDF = this.get();
                    // A result under 2000 characters is taken as an error code and matched by
                    // prefix; only a longer string is handled as a base64 PDF. Each branch sets a
                    // subtitle and a message. The message is shown and also written to the EVA log
                    // with level SEVERE and module "INA".
                    if (base64PDF != null && base64PDF.length() < 2000) {//Fehlerfall
                        // > Fehlermeldungen bearbeiten.
                        String subtitle, message;

                        if (base64PDF.startsWith("CONNECTIONERROR&&"))
                        {
                            subtitle = "Fehler bei der Kommunikation mit dem TI-Dienst";
                            // split("&&")[1] takes the text between the first and any second "&&".
                            // For example, "CONNECTIONERROR&&Verbindung abgelehnt" shows
                            // "Verbindung abgelehnt".
                            message = base64PDF.split("&&")[1];
                        } else if (base64PDF.startsWith("NOACCESS"))
                        {
                            subtitle = "Authentisierung fehlgeschlagen";
                            message = "Die Zugangsberechtigung zum Impfzertifikatsserver wurde nicht erhalten.";
                        } else if (base64PDF.startsWith("TIMEOUT")) // Zeitlimit für Anfrage überschritten
                        {
                            // startsWith only matches at the start of the string, so "KTIMEOUT"
                            // does not land in this branch and reaches its own branch further
                            // down.
                            subtitle = "Impfzertifikatsservice-Backend nicht verf\u00fcgbar";
                            message = "Das Impfzertifikatsservice-Backend ist aktuell nicht verf\u00fcgbar"
                                    + " und das Impfzertifikat konnte deshalb nicht erstellt werden.";
                        } else if (base64PDF.startsWith("NOCERT")) {
                            subtitle = "Impfzertifikatsservice-Backend nicht verf\u00fcgbar";
                            message = "Bei der Beantragung des Zertifikats ist ein Fehler aufgetreten";
                        } else if (base64PDF.startsWith("KERROR")) {
                            subtitle = "Konnektor Fehler";
                            // The KERROR code is shown unchanged, prefix included.
                            message = base64PDF;
                        } else if (base64PDF.startsWith("NOKONNEKTORSDS")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "Die Datei connector.sds konnte nicht gefunden werden.";
                        } else if (base64PDF.startsWith("BADURL")) {
                            subtitle = "Fehler bei der Anfrage";
                            message = "Bei der Anfrage ist eine ung\u00fcltige URL aufgetreten.";
                        } else if (base64PDF.startsWith("BADCONFIG")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "parseEndpoints: Bei der Anfrage an sdsHost ist ein Fehler aufgetreten.";
                        } else if (base64PDF.startsWith("NOSERVICES")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "Es wurden keine Konnektordienste gefunden.";
                        } else if (base64PDF.startsWith("NOENDPOINT")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "pullServiceDirectory, checkCardAuthorization: Endpunkt f\u00fcr Dienst wurde nicht gefunden.";
                        } else if (base64PDF.startsWith("NOCARDTERMINALS")
                                || base64PDF.startsWith("NOWPLVALID")
                                || base64PDF.startsWith("ERROR")) {
                            // Three prefixes share one message. Any code beginning with "ERROR"
                            // lands here, while "KERROR" and "CONNECTIONERROR&&" do not, because
                            // they begin with other letters.
                            subtitle = "Fehler Authentisierung";
                            message = "checkCardAuthorization: Fehler bei der Abfrage der Kartenterminals oder keine Kartenterminals gefunden";
                        } else if (base64PDF.startsWith("REQUEST_SMCB")) {
                            subtitle = "Fehler Authentisierung";
                            message = "checkCardAuthorization: Das Karten-Handle der SMC-B konnte nicht bestimmt werden.";
                        } else if (base64PDF.startsWith("KTIMEOUT"))
                        {
                            subtitle = "Fehler Authentisierung";
                            message = "checkCardAuthorization: KTIMEOUT";
                        } else if (base64PDF.startsWith("ANSWER&&"))
                        {
                            subtitle = "Antwort vom Impfzertifikatsserver";
                            // Splitting on the prefix leaves an empty first element, so index 1 is
                            // the server text. For example, "ANSWER&&abgelehnt" shows "Antwort:
                            // abgelehnt".
                            message = "Antwort: " + base64PDF.split("ANSWER&&")[1];
                        } else if (base64PDF.startsWith("EXTERNALAUTH&&")) // Fehler beim Authentisieren
                        {
                            subtitle = "Fehler bei der Authentisierung";
                            // Same pattern as the ANSWER branch: the text after the prefix becomes
                            // the message.
                            message = base64PDF.split("EXTERNALAUTH&&")[1];
                        } else if (base64PDF.startsWith("CARDCERT&&"))
                        {
                            subtitle = "Fehler bei der Abfrage des AUT-Zertifikats";
                            message = base64PDF.split("CARDCERT&&")[1];
                        } else {
                            // Unknown codes are appended in full after the standard text, so the
                            // raw value reaches both the user and the log.
                            subtitle = "Unerwarteter Fehler";
                            message = "Es trat ein Fehler auf und das Impfzertifikat konnte nicht erstellt werden."
                                    + " Fehlermeldung des TI-Dienstes: " + base64PDF;
                        }
                        // > Fehlermeldung anzeigen
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", subtitle, message);
                        // > Im Fehlerprotokoll die Fehlermeldung speichern.
                        TILogEva.logInEvaLogger(evaClient, "SEVERE", message, "INA");
                        // After any error code, nothing is stored in the database and no file is
                        // created.
                        return;
                    } else if (base64PDF == null || base64PDF.length() < 2000) {
                        return;
                    }

                    // Erst base64pdf in der Datenbank speichern.
                    saveCertificateInDB("vacc", base64PDF, pnr, index);

                    // Decode base64 String.
                    final byte[] base64Decode = Base64.getDecoder().decode(base64PDF);

                    // The base64 text has already been stored in ^INA by saveCertificateInDB, so
                    // the database keeps the certificate even if the file steps below fail.
                    if (base64Decode == null) {// > null abfangen.
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                "Die Antwort konnte nicht dekodiert werden.");
                        return;
                    }

                    // From here on the type is fixed to "vacc" for the filename, the status write,
                    // the Fallakteneintrag and the table refresh.
                    String tempFilename = "digital_vaccination_certificate_";
                    // Create temporary file and write to it the decoded byte array.
                    // > prefix must be at least three characters long
                    // suffix may be null, in which case the suffix ".tmp" will be used
                    File tempFile = File.createTempFile(tempFilename, ".pdf");
                    if (tempFile.exists()) {
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(base64Decode);
                            // Same sequence as in requestCertificate after a write of more than
                            // one byte: statusZert is set to 3, the Fallakteneintrag is made only
                            // if that worked, the vaccination table model is rebuilt, and the file
                            // is opened on request.
                            if (tempFile.length() > 1) {
                                // Status und Fallakteneintrag in der Datenbank aktualisieren
                                if (InaMainPanel.executeCommand("S ^INA(\"vacc\"," + pnr + "," + index + ",\"statusZert\")=3") == false
                                        || InaMainPanel.setFallakteneintrag("vacc", pnr, index) == false) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                            "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");
                                }

                                // Tabellen aktualisieren
                                setVaccinationTableModel(createVaccinationTableModel());
                                // Replacing the whole model makes the table show the new status
                                // without any per-row update.
                                getVaccinationTable().setModel(getVaccinationTableModel());

                                // Zertifikat anzeigen
                                if (openCertificate) {
                                    Desktop.getDesktop().open(tempFile);
                                }
                            }
                        } catch (IOException ex) {
                            // Write and open errors are only logged.
                            logger.log(Level.SEVERE, null, ex);
                        }
                        // Kept until the JVM exits so that an opened viewer can still read the
                        // file.
                        tempFile.deleteOnExit();
                    } else {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                "Die Antwort konnte nicht in eine Datei geschrieben werden.");
                        return;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // Error in log
                    logger.log(Level.SEVERE, "Beim Erstellen des Zertifikats ist ein Fehler aufgetreten.", ex);
                } catch (IOException ex) {
                    // This IOException comes from createTempFile and is only logged, unlike in
                    // requestCertificate, which also shows a dialog.
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(evaClient, swingWorker, Impfnachweis.mainFrame, null,
                false, null, true, "Impfnachweis",
                "Das digitale Impfzertifikat wird erstellt", "Bitte warten ...");
        progressDialog.showDialog();
        // Return value of the method
        try {
            // This raw result carries no prefix, so the 2000-character threshold below matches the
            // one done() uses. The method therefore returns "1" exactly when done() took the PDF
            // path.
            final String returnValue = (String) swingWorker.get();
            success = returnValue != null && returnValue.length() >= 2000 ? "1" : success;
        } catch (ExecutionException | InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return success;
    }

    /**
     * Creates a recovery certificate from the given recovery information.
     */
    public String createRecoveryCertificate(String recoveryInfo, long pnr, int index, boolean openCertificate) {
        // Same result values as createVaccinationCertificate: "0", "1" or "".
        String success = "";

        CreateRecoveryCertificate createRecoveryCertificate = new CreateRecoveryCertificate(recoveryInfo);
        // Prepare certificate creation
        if (createRecoveryCertificate.prepareCertificateCreation() == false) {
            // A failed preparation returns "0" without starting any worker.
            return "0";
        }

        SwingWorker swingWorker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() {
                // runInBackground and getRecoveryCertificate then run in order on the worker
                // thread.
                firePropertyChange("PROGRESS", null, 1);
                // Run in background
                createRecoveryCertificate.runInBackground();
                // Return value of thread

                return createRecoveryCertificate.getRecoveryCertificate();
            }

            @Override
            protected void done() {
                super.done();
                String base64PDF;
                try {
                    firePropertyChange("RESULT", null, null);
                    base64PDF = this.get();
                    // Same prefix table as for vaccination certificates. Only the TIMEOUT message
                    // names the Genesenenzertifikat.
                    if (base64PDF != null && base64PDF.length() < 2000) {//Fehlerfall
                        // > Fehlermeldungen bearbeiten.
                        String subtitle, message;

                        if (base64PDF.startsWith("CONNECTIONERROR&&"))
                        {
                            subtitle = "Fehler bei der Kommunikation mit dem TI-Dienst";
                            // Shows the text between the first and any second "&&".
                            message = base64PDF.split("&&")[1];
                        } else if (base64PDF.startsWith("NOACCESS"))
                        {
                            subtitle = "Authentisierung fehlgeschlagen";
                            message = "Die Zugangsberechtigung zum Impfzertifikatsserver wurde nicht erhalten.";
                        } else if (base64PDF.startsWith("TIMEOUT")) // Zeitlimit für Anfrage überschritten
                        {
                            subtitle = "Impfzertifikatsservice-Backend nicht verf\u00fcgbar";
                            message = "Das Impfzertifikatsservice-Backend ist aktuell nicht verf\u00fcgbar"
                                    + " und das Genesenenzertifikat konnte deshalb nicht erstellt werden.";
                        } else if (base64PDF.startsWith("NOCERT")) {
                            subtitle = "Impfzertifikatsservice-Backend nicht verf\u00fcgbar";
                            message = "Bei der Beantragung des Zertifikats ist ein Fehler aufgetreten";
                        } else if (base64PDF.startsWith("KERROR")) {
                            subtitle = "Konnektor Fehler";
                            message = base64PDF;
                        } else if (base64PDF.startsWith("NOKONNEKTORSDS")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "Die Datei connector.sds konnte nicht gefunden werden.";
                        } else if (base64PDF.startsWith("BADURL")) {
                            subtitle = "Fehler bei der Anfrage";
                            message = "Bei der Anfrage ist eine ung\u00fcltige URL aufgetreten.";
                        } else if (base64PDF.startsWith("BADCONFIG")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "parseEndpoints: Bei der Anfrage an sdsHost ist ein Fehler aufgetreten.";
                        } else if (base64PDF.startsWith("NOSERVICES")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "Es wurden keine Konnektordienste gefunden.";
                        } else if (base64PDF.startsWith("NOENDPOINT")) {
                            subtitle = "Fehler Konnektordienste";
                            message = "pullServiceDirectory, checkCardAuthorization: Endpunkt f\u00fcr Dienst wurde nicht gefunden.";
                        } else if (base64PDF.startsWith("NOCARDTERMINALS")
                                || base64PDF.startsWith("NOWPLVALID")
                                || base64PDF.startsWith("ERROR")) {
                            subtitle = "Fehler Authentisierung";
                            message = "checkCardAuthorization: Fehler bei der Abfrage der Kartenterminals oder keine Kartenterminals gefunden";
                        } else if (base64PDF.startsWith("REQUEST_SMCB")) {
                            subtitle = "Fehler Authentisierung";
                            message = "checkCardAuthorization: Das Karten-Handle der SMC-B konnte nicht bestimmt werden.";
                        } else if (base64PDF.startsWith("KTIMEOUT"))
                        {
                            subtitle = "Fehler Authentisierung";
                            message = "checkCardAuthorization: KTIMEOUT";
                        } else if (base64PDF.startsWith("ANSWER&&"))
                        {
                            subtitle = "Antwort vom Impfzertifikatsserver";
                            // Index 1 is the server text after the prefix, since the first element
                            // of the split is empty.
                            message = "Antwort: " + base64PDF.split("ANSWER&&")[1];
                        } else if (base64PDF.startsWith("EXTERNALAUTH&&")) // Fehler beim Authentisieren
                        {
                            subtitle = "Fehler bei der Authentisierung";
                            message = base64PDF.split("EXTERNALAUTH&&")[1];
                        } else if (base64PDF.startsWith("CARDCERT&&"))
                        {
                            subtitle = "Fehler bei der Abfrage des AUT-Zertifikats";
                            message = base64PDF.split("CARDCERT&&")[1];
                        } else {
                            subtitle = "Unerwarteter Fehler";
                            message = "Es trat ein unerwarteter Fehler auf und das Impfzertifikat konnte nicht erstellt werden."
                                    + " Fehlermeldung des TI-Dienstes: " + base64PDF;
                        }
                        // > Fehlermeldung anzeigen
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", subtitle, message);
                        // > Im Fehlerprotokoll die Fehlermeldung speichern.
                        TILogEva.logInEvaLogger(evaClient, "SEVERE", message, "INA");
                        // After an error code, nothing is stored and no file is written.
                        return;
                    } else if (base64PDF == null || base64PDF.length() < 2000) {
                        return;
                    }

                    // Erst base64pdf in der Datenbank speichern.
                    saveCertificateInDB("recov", base64PDF, pnr, index);

                    // Decode base64 String.
                    final byte[] base64Decode = Base64.getDecoder().decode(base64PDF);

                    // The base64 text was stored under "recov" before decoding, so a later file
                    // failure does not undo the database write.
                    if (base64Decode == null) {// > null abfangen.
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                "Die Antwort konnte nicht dekodiert werden.");
                        return;
                    }

                    // The type is fixed to "recov" for the filename, the status write, the
                    // Fallakteneintrag and the table refresh below.
                    String tempFilename = "digital_recovery_certificate_";
                    // Create temporary file and write to it the decoded byte array.
                    // > prefix must be at least three characters long
                    // suffix may be null, in which case the suffix ".tmp" will be used
                    File tempFile = File.createTempFile(tempFilename, ".pdf");
                    if (tempFile.exists()) {
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(base64Decode);
                            // More than one written byte triggers statusZert 3, the
                            // Fallakteneintrag, the recovery table rebuild and, on request,
                            // opening the file.
                            if (tempFile.length() > 1) {
                                // Status und Fallakteneintrag in der Datenbank aktualisieren
                                if (InaMainPanel.executeCommand("S ^INA(\"recov\"," + pnr + "," + index + ",\"statusZert\")=3") == false
                                        || InaMainPanel.setFallakteneintrag("recov", pnr, index) == false) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                            "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");
                                }

                                // Tabellen aktualisieren
                                setRecoveryTableModel(createRecoveryTableModel());
                                // A rebuilt model makes the recovery table show the new status.
                                getRecoveryTable().setModel(getRecoveryTableModel());

                                // Zertifikat anzeigen
                                if (openCertificate) {
                                    Desktop.getDesktop().open(tempFile);
                                }
                            }
                        } catch (IOException ex) {
                            logger.log(Level.SEVERE, null, ex);
                        }
                        // Deleted only when the JVM exits, so that an opened viewer can still read
                        // the file.
                        tempFile.deleteOnExit();
                    } else {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                                "Die Antwort konnte nicht in eine Datei geschrieben werden.");
                        return;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // Error in log
                    logger.log(Level.SEVERE, "Beim Erstellen des Zertifikats ist ein unerwarteter Fehler aufgetreten.", ex);
                } catch (IOException ex) {
                    // The IOException from createTempFile is only logged.
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(evaClient, swingWorker, Impfnachweis.mainFrame, null,
                false, null, true, "Impfnachweis",
                "Das digitale Genesenenzertifikat wird erstellt", "Bitte warten ...");
        progressDialog.showDialog();
        // Return value of the method
        try {
            final String returnValue = (String) swingWorker.get();
            // A result of at least 2000 characters gives "1"; null or shorter gives "".
            success = returnValue != null && returnValue.length() >= 2000 ? "1" : success;
        } catch (ExecutionException | InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return success;
    }

    /**
     * Saves the base64 certificate in the database. An existing certificate is overwritten.
     */
    private void saveCertificateInDB(String type, String base64Certificate, long pnr, int index) {
        // Wenn es bereits ein Zertifikat in DB gibt, dieses löschen.
        String command = "K ^INA(\"" + type + "\"," + pnr + "," + index + ",\"base64pdf\")";
        // The kill removes the whole base64pdf subtree, including every numbered chunk. A shorter
        // new certificate therefore cannot leave chunks of an older, longer one behind: an old
        // certificate in 5 chunks followed by a new one in 3 would otherwise keep chunks 4 and 5.
        // A failed kill is logged, and the write still proceeds.
        try {
            evaConnector.executeCommand(uci, command);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        // Neues Zertifikat in Datenbank schreiben.
        command = "S ^INA(\"" + type + "\"," + pnr + "," + index + ",\"base64pdf\",1)=\"" + base64Certificate + "\"";
        // Up to 200 characters are stored as chunk 1 using the command built above. Longer strings
        // are split, with chunk subscripts counting from 1. For example, 450 characters become
        // chunks 1 and 2 of 200 characters and chunk 3 of 50.
        if (base64Certificate.length() <= 200) {
            try {
                evaConnector.executeCommand(uci, command);
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } else {
            String[] itemStringSplit = splitStringEvery(base64Certificate, 200);
            // Länger als 200 Zeichen --> In Stücken zu 200 Zeichen speichern
            for (int j = 0; j < itemStringSplit.length; j++) {
                // Each chunk is written with its own backend call. A failed chunk is logged, and
                // the remaining chunks are still written.
                command = "S ^INA(\"" + type + "\"," + pnr + "," + index + ",\"base64pdf\"," + (j + 1) + ")=\""
                        + itemStringSplit[j] + "\"";
                try {
                    evaConnector.executeCommand(uci, command);
                } catch (RemoteException | MumpsExecuteException e) {
                    logger.log(Level.SEVERE, null, e);
                }
            }
        }
    }

    /**
     * Splits s into consecutive pieces of interval characters, with the last piece holding the
     * rest. A length of 450 with interval 200 gives pieces of 200, 200 and 50; a length of 400
     * gives two pieces of 200.
     */
    private String[] splitStringEvery(String s, int interval) {
        // Dividing as a double avoids integer truncation: 450/200 is 2 as an int but 2.25 as a
        // double, and ceil gives 3.
        int arrayLength = (int) Math.ceil(s.length() / (double) interval);
        String[] result = new String[arrayLength];

        int j = 0;
        // The loop fills every piece except the last with exactly interval characters. An empty s
        // would give an array length of 0 and a lastIndex of -1; the only caller passes more than
        // 200 characters.
        int lastIndex = result.length - 1;
        for (int i = 0; i < lastIndex; i++) {
            result[i] = s.substring(j, j + interval);
            j += interval;
        } //Add the last bit
        // substring(j) takes whatever remains, between 1 and interval characters. For 450
        // characters j is 400, so the last piece has 50 characters.
        result[lastIndex] = s.substring(j);

        return result;
    }

    /**
     * This method is used to load a base64 string from
     * the database and generate a PDF file from it.
     */
    public File generateCertificateFromDB(String type, long pnr, int index, boolean openCertificate) {
        try {
            // WRITE of getCertificateFromDB^INA with the type quoted and pnr and index as numbers.
            // Its whole output is decoded as base64, with no success marker such as the "0>>>>"
            // that requestCertificate expects.
            String command = "W $$getCertificateFromDB^INA(\"" + type + "\"," + pnr + "," + index + ")";
            String base64PDF = evaConnector.executeCommand(uci, command);

            final byte[] base64Decode = Base64.getDecoder().decode(base64PDF);

            if (base64Decode == null) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                        "Das Zertifikat konnte nicht dekodiert werden.");
                return null;
            }

            // Any type other than "vacc", including unknown ones, gets the recovery prefix.
            String filename = "digital_recovery_certificate_";
            if (type.equals("vacc")) {
                filename = "digital_vaccination_certificate_";
            }

            File tempFile = File.createTempFile(filename, ".pdf");
            if (tempFile.exists()) {
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(base64Decode);

                    // The file is returned after a successful write whether or not it is larger
                    // than one byte or was opened.
                    if (tempFile.length() > 1) {
                        if (openCertificate) {
                            Desktop.getDesktop().open(tempFile);
                        }
                    }
                    tempFile.deleteOnExit();
                    // The returned file lasts until the JVM exits, so the caller can still use it
                    // after this method returns.
                    return tempFile;
                } catch (IOException ex) {
                    // A write or open failure is logged and shown, and the method then falls
                    // through to return null.
                    logger.log(Level.SEVERE, null, ex);
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler",
                            "Das Zertifikat konnte nicht in eine Datei geschrieben werden.");
                }
            }
            tempFile.deleteOnExit();
        } catch (IOException | MumpsExecuteException ex) {
            // RemoteException from executeCommand is a subclass of IOException, so this catch
            // covers backend transport errors as well as temp-file creation. The exception message
            // is shown as it is.
            logger.log(Level.SEVERE, null, ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Impfnachweis", "Fehler", ex.getMessage());
        }
        // null means no file could be produced; the user has already seen a dialog in the failure
        // paths that reach here.
        return null;
    }
}
