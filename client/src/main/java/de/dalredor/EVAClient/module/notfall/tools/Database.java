package de.dalredor.EVAClient.module.notfall.tools;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.epa2.EPA;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog.PatientAgreementDialog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.logging.Level;

/**
 * Hilfsklasse für verschiedene Datenbankoperationen
 */
public final class Database {

    private static final DateTimeFormatter globalDateIndexFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter globalTimeIndexFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Database() {
    }

    /**
     * Zerteilt einen String in ein Array mit 255 Character je Element, dabei wird das letzte Element ggf. auch kürzer sein.
     *
     * @param data String, welcher gesplittet werden soll
     * @return Array mit Elementen von höchstens 255 Zeichen
     */
    public static String[] splitter(String data) {
        // Each element holds at most 255 characters, and there are always length/255 + 1 elements.
        // 600 characters give 255, 255 and 90. 510 characters give 255, 255 and an empty last
        // element. An empty string gives one empty element.
        int size = data.length();
        int packetNumber = (size / 255 + 1);
        int startIndex;
        int endIndex;

        String[] retVal = new String[packetNumber];

        for (int piece = 0; piece < packetNumber; piece++) {
            startIndex = piece * 255;
            endIndex = (startIndex + 255) > size ? size : (startIndex + 255);
            retVal[piece] = data.substring(startIndex, endIndex);
        }
        return retVal;
    }

    /**
     * Importiert einen Notfallakten-Dokument aus der ePA in die lokale NFDM-MUMPS-Datenbank.
     *
     * @param evaClient          EVAClient
     * @param patientID          ID des Patienten, für den der Import erfolgen soll
     * @param recordType         ID des zu importierenden Datensatzes (NFD oder DPE)
     * @param epaDocument        ePA-Dokument, aus welchem der Datensatz XML exportiert werden soll
     * @param showSuccessMessage Gibt an, ob eine Erfolgsmeldung angezeigt werden soll oder nicht
     * @return {@code null}, falls ein Fehler vorlag, ein leerer String, falls keine Einwilligung vorliegt, ansonsten String mit Datensatz-ID und -Zeitpunkt
     */
    public static String importRecordFromEPA(EVAClientInterface evaClient, long patientID, EmergencyConstants recordType, EPA2Document epaDocument, boolean showSuccessMessage) {
        // Erst mal sicherstellen ob der Patient der NFDM auch zugestimmt hat
        try {
            // Consent counts only when the node reads exactly "1". $G yields an empty string for
            // an undefined node, so a missing node leads to the dialog.
            if (!evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^NFDMDATA(\"agreement\"," + evaClient.getPatientID() + "))").equals("1")) {
                // Wenn nicht wird dies nachgeholt
                PatientAgreementDialog pad = new PatientAgreementDialog(evaClient);
                // Kommt keine Zustimmung, wird nicht fortgefahren
                if (!pad.isAgreed()) {
                    return "";
                }
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "NFDM-Patienteneinwilligung konnte nicht abgerufen werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", "Patienteneinwilligung konnte nicht abgerufen werden", "<html>Es konnte nicht ermittelt werden, ob bereits eine Patienteneinwilligung für NFDM bzw. DPE vorliegt.<br>Bitte starten Sie Ihren EVA-Arbeitsplatz neu und versuchen es erneut.</html>");
            // A failed lookup is reported here and returns null, unlike a refused
            // agreement, which returns the empty string.
            return null;
        }

        // Every record type other than NFD is labelled as DPE in messages.
        String partialRecordFormulation = recordType == EmergencyConstants.NFD ? "Notfalldatensatz" : "DPE";

        // Sicherstellen, dass die Datei existiert, bevor sie eingelesen wird
        if (epaDocument.getLocalFilePath() == null || !Files.exists(epaDocument.getLocalFilePath()) || Files.isDirectory(epaDocument.getLocalFilePath())) {
            evaClient.getLogger().warning(partialRecordFormulation + "-Datei existiert nicht: " + (epaDocument.getLocalFilePath() != null ? epaDocument.getLocalFilePath().toAbsolutePath() : "null"));
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler", partialRecordFormulation + "-Datei existiert nicht", "<html>Die zu importierende " + partialRecordFormulation + "-Datei existiert nicht.<br>Bitte laden Sie sie erneut herunter.</html>");
            return null;
        }

        // Datei einlesen
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(epaDocument.getLocalFilePath());
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, partialRecordFormulation + "-Datei konnte nicht gelesen werden: " + epaDocument.getLocalFilePath().toAbsolutePath(), ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler", "Datei konnte nicht gelesen werden", "<html>Die zu importierende " + partialRecordFormulation + "-Datei konnte nicht gelesen werden.<br>Bitte laden Sie sie erneut herunter.</html>");
            return null;
        }

        // Base64 output is pure ASCII, so decoding it as UTF-8 keeps every character unchanged.
        String contentBase64 = new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8);

        // Den Base64-Inhalt in Blöcke zu je 256 Zeichen aufteilen
        String[] contentArrayBase64 = contentBase64.split("(?<=\\G.{256})");

        // A document without a creation time is filed under the current time. That value also
        // becomes the date and time subscripts.
        LocalDateTime creationTime = epaDocument.getCreationTime() != null ? epaDocument.getCreationTime() : LocalDateTime.now();

        // The subscript list is left open. Each command below appends its own subscripts and the
        // closing parenthesis, for example ...,4711,"yyyy-MM-dd","HH:mm:ss","BASE64",1).
        String global = recordType.getGlobal() + "," + patientID + ",\"" + Database.globalDateIndexFormatter.format(creationTime) + "\",\"" + Database.globalTimeIndexFormatter.format(creationTime) + "\"";

        try {
            for (int i = 0; i < contentArrayBase64.length; i++) {
                // Chunks are numbered from 1. The chunk is placed inside M string quotes
                // unescaped, which works because the Base64 alphabet contains no quotation mark.
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S " + global + ",\"BASE64\"," + (i + 1) + ")=\"" + contentArrayBase64[i] + "\"");
            }
            // This single SET writes two nodes: history entry 1 with the format
            // importiert^date^time, and state = 1.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S " + global + ",\"history\",1)=\"" + "importiert^" + globalDateIndexFormatter.format(LocalDateTime.now()) + "^" + globalTimeIndexFormatter.format(LocalDateTime.now()) + "\"," + global + ",\"state\")=1");
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Notfalldatensatz konnte nicht gespeichert werden", ex);
            try {
                // Killing the record root also removes any chunks already written, so a partly
                // stored record does not remain.
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K " + global + ")");
            } catch (MumpsExecuteException | RemoteException ex1) {
                evaClient.getLogger().log(Level.WARNING, "Korrupter Notfalldatensatz konnte nicht gelöscht werden", ex1);
            }
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", recordType.getTitle() + " konnte nicht gespeichert werden", "<html>Aufgrund eines Datenbankfehlers konnte der " + recordType.getTitle() + " nicht gespeichert werden.<br>Bitte versuchen Sie es später erneut.</html>");
            return null;
        }

        if (showSuccessMessage) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, recordType.getTitle() + " importiert", "Importierter " + recordType.getTitle() + " ist nun im " + partialRecordFormulation + "-Modul einsehbar", "Der " + recordType.getTitle() + " trägt den Zeitstempel " + globalDateIndexFormatter.format(creationTime) + " " + globalTimeIndexFormatter.format(creationTime) + " Uhr.");
        }

        // The format is pluginID, a space, the date, the unit separator U+001F, then the time, for
        // example "Emergencies yyyy-MM-dd<US>HH:mm:ss".
        return recordType.getPluginID() + " " + Database.globalDateIndexFormatter.format(creationTime) + "\u001F" + Database.globalTimeIndexFormatter.format(creationTime);
    }

    /**
     * Exportiert einen Notfallakten-Datensatz aus der lokalen NFDM-MUMPS-Datenbank in die ePA.
     *
     * @param evaClient  EVAClient
     * @param recordType ID des zu exportierenden Datensatzes (NFD oder DPE)
     * @param date       Erstellungsdatum des zu exportierenden Datensatzes ("yyyy-MM-dd")
     * @param time       Erstellungszeit des zu exportierenden Datensatzes ("HH:mm:ss")
     */
    public static void uploadRecordToEPA(EVAClientInterface evaClient, EmergencyConstants recordType, String date, String time) {
        String partialRecordFormulation = recordType == EmergencyConstants.NFD ? "Notfalldatensatz" : "DPE";

        String base64content;
        try {
            // The M function returns the number of stored Base64 chunks for this record. Date and
            // time are escaped because they are placed inside M string literals.
            String maxIndexString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), (recordType == EmergencyConstants.NFD ? "W $$GETLIM^TIVER05(" : "W $$GetLimit^TIVER06(") + evaClient.getPatientID() + ",\"" + MumpsHelper.escapeQuotationMarks(date) + "\",\"" + MumpsHelper.escapeQuotationMarks(time) + "\")");

            // Only plain digits are accepted, so an empty reply also ends here. This path logs
            // only and shows no dialog.
            if (!maxIndexString.matches("\\d+")) {
                evaClient.getLogger().severe("Maximaler " + partialRecordFormulation + "-Index ist keine Zahl: \"" + maxIndexString + "\"");
                return;
            }
            int maxIndex = Integer.parseInt(maxIndexString);

            // Den Notfalldatensatz aus der Datenbank abrufen und in einer XML-Datei im Dateisystem materialisieren
            String command = (recordType == EmergencyConstants.NFD ? "W $$GETB64^TIVER05(" : "W $$GetBase64^TIVER06(") + evaClient.getPatientID() + ",\"" + MumpsHelper.escapeQuotationMarks(date) + "\",\"" + MumpsHelper.escapeQuotationMarks(time) + "\",";
            StringBuilder sb = new StringBuilder();
            // Chunks are fetched from 1 to maxIndex and concatenated in order. A count of 0 yields
            // empty content.
            for (int i = 1; i <= maxIndex; i++) {
                sb.append(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command + i + ")"));
            }

            // The bytes are read as ISO-8859-15 and written back with the same charset at the file
            // writer. That single-byte mapping returns the original bytes unchanged.
            base64content = new String(Base64.getDecoder().decode(sb.toString().getBytes()), Charset.forName("ISO-8859-15"));
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, recordType.getTitle() + " konnte nicht abgerufen werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", recordType.getTitle() + " konnte nicht abgerufen werden", "<html>Aufgrund eines Datenbankfehlers konnte der " + recordType.getTitle() + " nicht abgerufen werden.<br>Bitte versuchen Sie es später erneut.</html>");
            return;
        }

        Path path;
        try {
            // Das temporäre Verzeichnis wird hier nicht wieder gelöscht
            path = Files.createTempDirectory("ePA_").resolve(partialRecordFormulation + "_" + evaClient.getPatientID() + "_" + date + "_" + time.replace(":", "-") + ".xml");
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Temporäres Verzeichnis konnte nicht angelegt werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler", "Temporäres Verzeichnis konnte nicht angelegt werden", "<html>Aufgrund eines Fehlers des Dateisystems konnte kein temporäres Vezeichnis<br>für die XML-Datei des " + (recordType == EmergencyConstants.NFD ? "Notfalldatensatzes" : "Datensatzes Persönliche Erklärungen") + " angelegt werden.<br><br>Bitte starten Sie EVA oder Ihren Computer neu.</html>");
            return;
        }

        try (BufferedWriter bw = Files.newBufferedWriter(path, Charset.forName("ISO-8859-15"))) {
            bw.write(base64content);
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, recordType.getTitle() + " konnte nicht in Datei geschrieben werden: " + path.toAbsolutePath(), ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Dateifehler", partialRecordFormulation + "-Datei konnte nicht erzeugt werden", "<html>Aufgrund eines Fehlers des Dateisystems konnte der " + recordType.getTitle() + "<br>nicht in eine Datei geschrieben werden.<br><br>Bitte starten Sie EVA oder Ihren Computer neu.</html>");
            return;
        }

        // This can be null after the method has shown its own error dialog. The upload is started
        // anyway.
        LocalDateTime creationDate = getCreationDate(evaClient, recordType, date, time);

        evaClient.startPlugin(EPA.generateUploadDocumentPluginStartString(path, recordType.getTitle(), creationDate), false);
    }

    /**
     * Ermittelt das Erstellungsdatum eines Notfalldatensatzes.
     *
     * @param evaClient           EVAClient
     * @param emergencyConstants  Art des Datensatzes (NFD oder DPE)
     * @param date                Erstellungs- oder letztes Bearbeitungsdatum des Datensatzes ("yyyy-MM-dd")
     * @param time                Erstellungs- oder letztes Bearbeitungszeitpunkt des Datensatzes ("HH:mm:ss")
     * @return Zeitpunkt der letzten Erstellung bzw. Bearbeitung laut Historie, oder {@code null}, falls er nicht ermittelt werden konnte
     */
    public static LocalDateTime getCreationDate(EVAClientInterface evaClient, EmergencyConstants emergencyConstants, String date, String time) {
        // Date and time are escaped once as subscripts. The whole reference is then escaped again
        // because the M code embeds it in a string literal.
        String global = MumpsHelper.escapeQuotationMarks("^NFDMDATA(\"NFDM\"," + (emergencyConstants == EmergencyConstants.NFD ? "\"NFD\"" : "\"DPE\"") + "," + evaClient.getPatientID() + ",\"" + MumpsHelper.escapeQuotationMarks(date) + "\",\"" + MumpsHelper.escapeQuotationMarks(time) + "\",\"history\")");

        String lastEdit;
        try {
            // The M loop walks the history from the highest index downward. It writes the first
            // entry whose first ^-piece is found in "erstellt,bearbeitet", so entries such as
            // "importiert" are skipped. An empty reply means no such entry exists.
            lastEdit = evaClient.getEVAConnector().executeCommandWithoutStringTranslation(evaClient.getUCI(), "N global,it S global=\"" + global + "\",it=\"\" F  S it=$O(@global@(it),-1) Q:it=\"\"  I \"erstellt,bearbeitet\"[$P(@global@(it),\"^\") W @global@(it) Q");
            if (!lastEdit.isEmpty()) {
                // An entry has the format type^date^time^rest. The limit of 4 keeps any further ^
                // inside the last piece. With fewer than 3 pieces, the passed date and time are
                // kept.
                String[] splitted = lastEdit.split("\\^", 4);
                if (splitted.length >= 3) {
                    date = splitted[1];
                    time = splitted[2];
                }
            }
            // The pattern check does not rule out values such as month 13. Those reach the
            // DateTimeParseException handler.
            if (date.matches("\\d{4}-\\d{2}-\\d{2}") && time.matches("\\d{2}:\\d{2}:\\d{2}")) {
                return LocalDate.parse(date, globalDateIndexFormatter).atTime(LocalTime.parse(time, globalTimeIndexFormatter));
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Datensatzhistorie konnte nicht abgerufen werden", ex);
        } catch (DateTimeParseException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Letzter Bearbeitungs-/Erstellungszeitpunkt konnte nicht geparst werden: " + date + " " + time, ex);
        }

        // Every path that does not return a timestamp ends here.
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenkbankfehler", "Erstellungszeitpunkt konnte nicht ermittelt werden", "<html>Aufgrund eines Datenbankfehlers konnte der Erstellungszeitpunkt<br>des Datensatzes nicht ermittelt werden.<br><br>Bitte tragen Sie ihn händisch in der ePA nach.</html>");
        return null;
    }
}
