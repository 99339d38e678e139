/*
 * Imports a downloaded ePA document into the MUMPS database as an NFD or DPE record.
 * writeToDatabase checks the stored patient agreement and prompts if it is absent. It then reads
 * the local file, Base64-encodes it and stores it in numbered chunks of 256 characters under a
 * global node keyed by patient id and the document's creation date and time. After the chunks it
 * adds a history entry and sets the state and isValid flags. Each failure is logged through TILog,
 * shown in a dialog and returns null, and a failed database write tries to delete the partly
 * written record.
 */
package de.dalredor.EVAClient.module.notfall.rework.epainterface;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.PatientAgreementDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Class for importing data from ePA.
 */
public class ImportFromEpa {

    /**
     * Created on the first getInstance call; the class holds no other state.
     */
    private static ImportFromEpa instance = null;

    private ImportFromEpa() {}

    public static ImportFromEpa getInstance() {
        if (instance == null) {
            instance = new ImportFromEpa();
        }
        return instance;
    }

    /**
     * Writes the given file to the database
     * @param evaClient The EVA client instance
     * @param dataType Either "NFD" or "DPE"
     * @return A short description of the imported data to show to the user, or null on failure
     */
    public String writeToDatabase(EVAClientInterface evaClient, String dataType, EPA2Document epaDocument, boolean showSuccessMessage) {
        // Done first, so the log calls on every failure path below run with the client registered.
        TILog.getInstance().registerEvaClient(evaClient);

        // Query if the patient agreement exists in NFDM. If not, show prompt dialog
        String mumpsResponse;
        try {
            // $G yields an empty string for an absent node, so any answer other than "1" counts as
            // no agreement; if the user declines, null is returned before the file is touched.
            mumpsResponse = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^NFDMDATA(\"agreement\"," + evaClient.getPatientID() + "))");
            if (!(mumpsResponse.equals("1"))) {
                PatientAgreementDialog agreementDialog = new PatientAgreementDialog(evaClient);
                if (!agreementDialog.isAgreed()) return null;
            }
        } catch (MumpsExecuteException | RemoteException e) {
            String errorMessage = "NFDM-Patienteneinwilligung konnte nicht abgerufen werden";
            TILog.getInstance().writeToLog("SEVERE", errorMessage, e.getMessage(), false);
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    2,
                    "Datenbankfehler",
                    "Patienteneinwilligung konnte nicht abgerufen werden",
                    "<html>Es konnte nicht ermittelt werden, ob bereits eine Patienteneinwilligung für NFDM bzw. DPE vorliegt.<br>Bitte starten Sie Ihren EVA-Arbeitsplatz neu und versuchen es erneut.</html>"
            );
            return null;
        }

        // Does the file exist?
        if (epaDocument.getLocalFilePath() == null || !Files.exists(epaDocument.getLocalFilePath()) || Files.isDirectory(epaDocument.getLocalFilePath())) {
            String errorMessage = "Datei existiert nicht: " + (epaDocument.getLocalFilePath() != null ? epaDocument.getLocalFilePath().toAbsolutePath() : "null");
            TILog.getInstance().writeToLog("SEVERE", errorMessage, null, false);
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    2,
                    "Dateifehler",
                    "Die Datei existiert nicht",
                    "<html>Die zu importierende Datei existiert nicht.<br>Bitte laden Sie sie erneut herunter.</html>"
            );
            return null;
        }

        // Read file content
        byte[] contentBinary;
        try {
            contentBinary = Files.readAllBytes(epaDocument.getLocalFilePath());
        } catch (IOException e) {
            String errorMessage = "Datei konnte nicht gelesen werden: " + epaDocument.getLocalFilePath().toAbsolutePath();
            TILog.getInstance().writeToLog("SEVERE", errorMessage, e.getMessage(), false);
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    2,
                    "Dateifehler",
                    "Datei konnte nicht gelesen werden",
                    "<html>Die zu importierende Datei konnte nicht gelesen werden.<br>Bitte laden Sie sie erneut herunter.</html>"
            );
            return null;
        }

        // Base64 output is plain ASCII, so decoding it as UTF-8 keeps the characters unchanged. It
        // contains no double quotes, so each chunk can sit inside the quoted string of the SET
        // command.
        String contentBase64 = new String(Base64.getEncoder().encode(contentBinary), StandardCharsets.UTF_8);
        // The \G lookbehind splits after every 256 characters, e.g. 600 characters give chunks of
        // 256, 256 and 88; an empty file gives one empty chunk.
        String[] contentArrayBase64 = contentBase64.split("(?<=\\G.{256})");

        // Without a creation time the current time is used, and it then becomes part of the record
        // key and the returned label.
        LocalDateTime creationTime = epaDocument.getCreationTime() != null ? epaDocument.getCreationTime() : LocalDateTime.now();

        String global;
        // Only NFD and DPE choose a global; any other type returns null before anything is
        // written.
        switch (dataType) {
            case "NFD":
                global = "^NFDMDATA";
                break;
            case "DPE":
                global = "^DPEDATA";
                break;
            default:
                // This shouldnt happen!
                String errorMessage = "Fehler beim Export von der ePA zu NFDM: Der übermittelte Datentyp existiert nicht";
                TILog.getInstance().writeToLog("SEVERE", errorMessage, null, false);
                EvaOkDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        2,
                        "Dateifehler",
                        "Datei konnte nicht gelesen werden",
                        "<html>Die zu importierende Datei konnte nicht gelesen werden.<br>Bitte laden Sie sie erneut herunter.</html>"
                );
                return null;
        }
        // The subscript list is left open; each command below appends its own subscripts and the
        // closing parenthesis. Documents with the same patient and creation timestamp therefore
        // map to the same record node.
        global += "(\"NFDM\",\"" + dataType + "\"," + evaClient.getPatientID() + ",\"" + DateTimeFormatter.ofPattern("yyyy-MM-dd").format(creationTime) + "\",\"" +
                DateTimeFormatter.ofPattern("HH:mm:ss").format(creationTime) + "\"";
        try {
            for (int i = 0; i < contentArrayBase64.length; i++) {
                // Write the content in numbered chunks of max. 256 characters
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S " + global + ",\"BASE64\"," + (i+1) + ")=\"" + contentArrayBase64[i] + "\"");
            }

            // Add the import date to the record's history
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S " + global + ",\"history\",1)=\"importiert^" + DateTimeFormatter.ofPattern("yyyy-MM-dd").format(LocalDateTime.now())  +"^" + DateTimeFormatter.ofPattern("HH:mm:ss").format(LocalDateTime.now()) + "\"");

            // Set the "state" flag to 1, "isValid" to 1
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S " + global + ",\"state\")=1");
            // The flags are set last, after the content and the history have been stored.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S " + global + ",\"isValid\")=1");

        } catch (MumpsExecuteException | RemoteException e) {
            String errorMessage = "Datensatz konnte nicht gespeichert werden";
            TILog.getInstance().writeToLog("SEVERE", errorMessage, e.getMessage(), false);
            try {
                // Try to remove the corrupt data record from the database again
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K " + global + ")");
            } catch (MumpsExecuteException | RemoteException e1) {
                String errorMessage1 = "Korrupter Notfalldatensatz konnte nicht gelöscht werden";
                TILog.getInstance().writeToLog("SEVERE", errorMessage1, e1.getMessage(), false);

            }
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    2,
                    "Datenbankfehler",
                    "Datensatz konnte nicht gespeichert werden",
                    "<html>Aufgrund eines Datenbankfehlers konnte der Datensatz nicht gespeichert werden.<br>Bitte versuchen Sie es später erneut.</html>"
            );

            return null;
        }

        // The dialog is optional; the label below is returned either way.
        if (showSuccessMessage) {
            // Success message
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "Datensatz importiert",
                    "Importierter Datensatz ist nun im NFDM-Modul einsehbar",
                    "Der Datensatz trägt den Zeitstempel " + DateTimeFormatter.ofPattern("yyyy-MM-dd").format(creationTime) + " " + DateTimeFormatter.ofPattern("HH:mm:ss").format(creationTime) + " Uhr."
            );
        }
        // Label format: data type, a space, the creation date as yyyy-MM-dd, an underscore, then
        // the creation time as HH:mm:ss.
        return dataType + " " + DateTimeFormatter.ofPattern("yyyy-MM-dd").format(creationTime) + "_" + DateTimeFormatter.ofPattern("HH:mm:ss").format(creationTime);
    }
}
