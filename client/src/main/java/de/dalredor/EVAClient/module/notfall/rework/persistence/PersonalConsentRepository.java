package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Klasse des Persistenz-Layers zum Einlesen/Schreiben/Löschen eines PE in/aus der Datenbank.
 */
public class PersonalConsentRepository {

    /**
     * Shared instance, created on the first getInstance call; the date, time and flag fields below
     * are therefore shared by every caller.
     */
    private static PersonalConsentRepository instance = null;

    /**
     * Must be registered before any database method runs, since every method dereferences it.
     */
    private EVAClientInterface evaClient = null;

    /**
     * oldDate/oldTime identify the existing record being edited and are only used by write when
     * create is false; write clears all four date/time fields.
     */
    private String oldDate = null;
    private String oldTime = null;
    private String dateNew = null;
    private String timeNew = null;

    /**
     * Defaults to true; write does not reset it, so it keeps its value until setCreate is called
     * again.
     */
    private boolean create = true;
    private boolean readFromCard = false;

    /**
     * Privater Konstruktor, um von außen Instanziierung zu verhindern.
     */
    private PersonalConsentRepository() {

    }

    /**
     * Die Instanziierung kann über die get() Methode erst beim Gebrauch erfolgen.
     *
     * @return Instanz des PersistenceHandlers
     */
    public static PersonalConsentRepository getInstance() {
        if (instance == null) {
            instance = new PersonalConsentRepository();
        }
        return instance;
    }

    /**
     * Damit der Persistence Handle mit RMI-Calls arbeiten kann, muss eine EVAClient Instanz genutzt werden.
     * Die Methode erwartet daher als Parameter eine EVAClient Instanz.
     *
     * @param evaClient Instanz des EVA-Clients.
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        // Only the first registered client is kept; later calls are ignored.
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Setze die Klasseninstanzvariable 'oldDate'
     *
     * @param oldDate (String)
     */
    public void setOldDate(String oldDate) {
        this.oldDate = oldDate;
    }

    /**
     * Setze die Klasseninstanzvariable 'oldTime'
     *
     * @param oldTime (String)
     */
    public void setOldTime(String oldTime) {
        this.oldTime = oldTime;
    }

    /**
     * Setze die Klasseninstanzvariable 'dateNew'
     *
     * @param dateNew (String)
     */
    public void setDateNew(String dateNew) {
        this.dateNew = dateNew;
    }

    /**
     * Setze die Klasseninstanzvariable 'timeNew'
     *
     * @param timeNew (String)
     */
    public void setTimeNew(String timeNew) {
        this.timeNew = timeNew;
    }

    /**
     * Klasseninstanzvariable 'create' == true -> PE erstellen
     * 'false' -> PE bearbeiten.
     *
     * @return creationState (boolean), kann true oder false sein.
     */
    public boolean isCreate() {
        return create;
    }

    /**
     * Setze ob ein PE erzeugt (true) oder bearbeitet (false) werden soll
     *
     * @param create true, wenn das PE neu erstellt werden soll | false, wenn es sich um das Bearbeiten handelt
     */
    public void setCreate(boolean create) {
        this.create = create;
    }

    /**
     * Setze ob ein PE von Card gelesen wurde.
     *
     * @param readFromCard true, wenn das PE von Card gelesen wurde | false, wenn nicht
     */
    public void setReadFromCard(boolean readFromCard) {
        this.readFromCard = readFromCard;
    }

    /**
     * Erstellt eine Liste an PE, welche für diesen Patienten bereits existieren.
     *
     * @return String Array, mit den DatenTokens für die Anzeige in der Liste
     * über den Datentransferrecord der GUI (PE Dialog).
     */
    public String[] getPersonalConsentOverviewTokens() {
        // 1) Datensätze Anzeige
        try {
            // The reply is a '^'-separated token list, e.g. "a^b^c" gives three tokens.
            String result = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$GetData^TIVER06", new Object[]{String.valueOf(this.evaClient.getPatientID())}));
            if (!result.isEmpty()) {
                // '^' is escaped because it is a regex anchor; String.split drops trailing empty
                // tokens.
                return result.split("\\^");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim holen der Datensätze (persönliche Erklärungen)", ex.getMessage(), false);
        }
        // An empty reply or a failed call yields an empty array, never null.
        return new String[0];
    }

    /**
     * Über den M-Befehl GetLimit wird das Limit an Befehlen für den GetBase64 Befehl bestimmt.
     * Anschließend wird der GetBase64 M-Befehl absetzt, um das im Base64-Encoding kodierte XML-Dokument zu erhalten.
     *
     * @param date Datum zur Identifizierung des richtigen PE
     * @param time Uhrzeit zur Identifizierung des richtigen PE
     * @return encodedXML
     */
    public String read(String date, String time) {
        // Stays 0 if GetLimit fails or replies empty, so no packets are fetched and read returns
        // "".
        int limit = 0;
        String patientID = String.valueOf(evaClient.getPatientID());

        // 2) Limit an Befehlen, um den M-Befehl zur Abfrage von benötigten Daten der PE anzusprechen.
        try {
            // Gesamtanzahl an Tabellen-Einträgen bestimmen - zugehörig zum angefragten Datum und Zeit
            String resultLimit = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$GetLimit^TIVER06", new Object[]{patientID, date, time}));
            if (!resultLimit.isEmpty()) {
                // Expects a decimal integer; any other reply throws NumberFormatException out of
                // read.
                limit = Integer.parseInt(resultLimit);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen des Limits für die persönlichen Erklärungen", ex.getMessage(), false);
        }

        // 3) Das Auslesen der kompletten XML in packets, Danach Zusammenfügen
        StringBuilder encodedXML = new StringBuilder();
        // The last slot holds the limit first, is read back as limit2, and is then reused for each
        // packet number.
        final Object[] parameters = new Object[]{patientID, date, time, limit};
        final int size = parameters.length;
        final int limit2 = (Integer) parameters[size - 1];
        try {
            for (int index = 0; index < limit2; index++) {
                // als String übergeben, damit MessageFormat keine Tausendertrennzeichen einfügt
                parameters[size - 1] = String.valueOf(index + 1);
                // patientID goes in unquoted, while date, time and packet number are passed as
                // quoted M strings.
                String statement = MessageFormat.format("W $$GetBase64^TIVER06({0},\"{1}\",\"{2}\",\"{3}\")", parameters);
                String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), statement);
                // Packets are appended in order and empty ones are skipped. A failed call ends the
                // loop, and an empty string is returned.
                if (!result.isEmpty()) {
                    encodedXML.append(result);
                }
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex.getMessage(), false);
            return "";
        }

        // Still Base64; decoding is left to the caller.
        return encodedXML.toString();
    }

    /**
     * Löscht ein PE, das sich in der Datenbank befindet
     *
     * @param date Datum, zu welchem das zu löschende PE erstellt wurde
     * @param time Zeit, zu welcher das zu löschende PE erstellt wurde (zugehörig zu Datum)
     * @return delete (boolean, ob M-Befehl ordnungsgemäß durchgeführt) true, wenn kein Fehler auftrat
     */
    public boolean delete(String date, String time) {
        try {
            // DeleteRecord signals success only with "1"; any other reply, or an exception, gives
            // false.
            String result = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$DeleteRecord^TIVER06", new Object[]{String.valueOf(this.evaClient.getPatientID()), date, time}));
            // Rückgabe state anhand von result prüfen
            if (!result.equals("1")) {
                return false;
            }
            return true;
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Löschen einer persönlichen Erklärung aus der Datenbank", ex.getMessage(), false);
        }
        return false;
    }

    /**
     * Speichern eines PE's in die Datenbank
     *
     * @param inputXml (Original XML vom PE)
     * @param patientID Patienten ID der Datenbank
     * @param isValid Validität des PE
     */
    public void write(String inputXml, String patientID, boolean isValid) {
        // 1) Speichern
        if (patientID == null) {
            patientID = String.valueOf(this.evaClient.getPatientID());
        }
        // Encoded as ISO-8859-15; the XML must be decoded with the same charset after Base64
        // decoding.
        final byte[] xmlBytes = inputXml.getBytes(Charset.forName("ISO-8859-15"));
        final String base64xml = Base64.getEncoder().encodeToString(xmlBytes);
        // The Base64 text is cut into 255-character chunks, e.g. 600 characters give chunks of
        // 255, 255 and 90.
        final String[] splittedBase64xml = this.split(base64xml);
        // Only the time is converted to the M format; dateNew is passed unchanged.
        final String formattedTimeNewForDatabase = DateUtility.getInstance().convertToMumpsTime(this.timeNew);
        final int limit = splittedBase64xml.length;

        // Speichere in Multiple Rekord in Datenbank
        for (int i = 0; i < limit; i++) {
            try {
                // Chunk numbers are 1-based, matching the packet numbers read uses. A failed chunk
                // is logged and the write stops without marking the record valid or stated.
                this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D StoreData^TIVER06", new Object[]{patientID, this.dateNew, formattedTimeNewForDatabase, splittedBase64xml[i], i + 1}));
            } catch (RemoteException | MumpsExecuteException e) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben einer pers. Erklärung in die Datenbank", e.getMessage(), false);
                return;
            }
        }

        // Setze Validität
        try {
            // Validity is stored as "1" or "0".
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D setValidity^TIVER06", new Object[]{patientID, this.dateNew, formattedTimeNewForDatabase, isValid ? "1" : "0"}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der Validität einer pers. Erklärung in die Datenbank", e.getMessage(), false);
        }

        // 2.1) Erstelle ein Eintrag in die Historisierung
        String entry = this.create ? "erstellt" : "bearbeitet";
        if (this.readFromCard) {
            // A card read overrides both "erstellt" and "bearbeitet".
            entry = "gelesen";
        }
        if (this.create) {
            // Setze den Status
            try {
                this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D SetState^TIVER06", new Object[]{patientID, this.dateNew, formattedTimeNewForDatabase, 1}));
            } catch (RemoteException | MumpsExecuteException e) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben einer pers. Erklärung in die Datenbank", e.getMessage(), false);
            }
        } else {
            // Historisierung prüfen
            final ArrayList<String> history = this.getHistory(this.oldDate, this.oldTime);
            // Datensatz löschen
            final boolean deleted = this.delete(this.oldDate, this.oldTime);
            // If the delete fails, only the old key is cleared before returning. The new record
            // then gets no history entry and no state, and dateNew, timeNew and readFromCard stay
            // set.
            if (!deleted) {
                this.oldDate = null;
                this.oldTime = null;
                return;
            }
            /**
             * Historisierung überschreiben
             *  - alle vorherigen Einträge werden neu hinzugefügt
             */
            for (String historyEntry : history) {
                // Old entries are copied in their original order, so the new entry added below
                // ends up last.
                addHistoryEntry(formattedTimeNewForDatabase, historyEntry, patientID);
            }
        }

        // addHistoryEntry reads this.dateNew, so this must run before the reset below.
        addHistoryEntry(formattedTimeNewForDatabase, entry, patientID);

        // Setze den Merker
        try {
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D SetState^TIVER06", new Object[]{patientID, this.dateNew, formattedTimeNewForDatabase, 1}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben einer pers. Erklärung in die Datenbank", e.getMessage(), false);
        }

        // 3) Resete dateNew, timeNew, dateOld, timeOld
        this.dateNew = null;
        this.timeNew = null;
        this.oldDate = null;
        this.oldTime = null;
        this.readFromCard = false;
    }

    /**
     * Das per Base64 encodierte XML-Dokument wird in Stücke zu je 255 Zeichen aufgeteilt.
     *
     * @param data (dokument, welches die Daten beinhaltet)
     * @return retVal (die einzelnen Teilstücke)
     */
    private String[] split(String data) {
        final int size = data.length();
        // One more piece than full 255-character blocks, e.g. 600 characters give 3 pieces (0–255,
        // 255–510, 510–600); empty input gives one empty piece.
        final int packetNumber = size / 255 + 1;
        final String[] retVal = new String[packetNumber];
        for (int piece = 0; piece < packetNumber; piece++) {
            final int startIndex = piece * 255;
            // The end index is clamped to the string length for the last piece.
            final int endIndex = startIndex + 255 > size ? size : startIndex + 255;
            retVal[piece] = data.substring(startIndex, endIndex);
        }
        return retVal;
    }

    /**
     * Fügt der Historisierung eines PE einen Eintrag hinzu.
     *
     * @return true, wenn der M-Befehl fehlerfrei ausgeführt wurde
     */
    public boolean addHistoryEntry(String formattedTimeNewForDatabase, String entry, String patientID) {

        // A null patientID falls back to the current patient.
        if (patientID == null) {
            patientID = String.valueOf(this.evaClient.getPatientID());
        }
        try {
            // The record key uses this.dateNew, not a parameter, so dateNew must be set
            // beforehand.
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D AddHist^TIVER06", new Object[]{patientID, this.dateNew, formattedTimeNewForDatabase, entry}));
            return true;
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben einer pers. Erklärung in die Datenbank", e.getMessage(), false);
        }

        return false;
    }

    /**
     * Liest die Historisierungseinträge eines PE aus.
     * Zugeordnet über den genauen Zeitstempel.
     * Sollte beim Bearbeiten eine Historisierung existieren, werden alle Einträge neu in der DB angelegt.
     *
     * @param date (Datum des PE)
     * @param time (Uhrzeit des PE)
     * @return history (die aus der Datenbank ausgelesene Historisierung)
     */
    public ArrayList<String> getHistory(String date, String time) {

        // Letzte index holen
        String historySize = "";
        try {
            historySize = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$GetLastIndexOfHistory^TIVER06", new Object[]{this.evaClient.getPatientID(), date, time}));
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim bestimmen der Größe einer Historisierung einer pers. Erklärung", ex.getMessage(), false);
        }

        // String zu Number casten
        int sizeNumber = 0;
        try {
            // An empty reply, including after a failed call, counts as zero entries; a non-numeric
            // reply is logged and also leaves the size at 0.
            historySize = historySize.equals("") ? "0" : historySize;
            sizeNumber = Integer.parseInt(historySize);
        } catch (NumberFormatException e) {
            TILog.getInstance().writeToLog("INFO", "Versuch einen nicht parsebaren String zu parsen", e.getMessage(), false);
        }

        // Historyeinträge der Reihe nach auslesen
        ArrayList<String> history = new ArrayList<>();
        // Entries are numbered 1 to size. Empty or failed entries are skipped, so the list can be
        // shorter than the reported size.
        for (int i = 1; i <= sizeNumber; i++) {
            try {
                String result = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$GetHistoryRecord^TIVER06", new Object[]{this.evaClient.getPatientID(), date, time, i}));
                if (!result.isEmpty()) {
                    history.add(result);
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim lesen einer Historisierung einer pers. Erklärung aus der Datenbank", ex.getMessage(), false);
            }
        }
        return history;
    }

    /**
     * Bei einem vorhandenen PE ändert sich der Index in der Datenbank.
     * Zuerst werden Daten und Historisierung aktualisiert, anschließend Status und Validität gesetzt.
     *
     * @param oldDate Ursprüngliches Datum des bereits bestehenden Datensatzes
     * @param oldTime Ursprüngliche Uhrzeit des bereits bestehenden Datensatzes
     * @param newDate Datum, welches nun verwendet wird
     * @param newTime Uhrzeit, welche nun verwendet wird
     * @return true|false, je nachdem ob der Prozess fehlerfrei ablief
     */
    public boolean updateIndexKeys(String oldDate, String oldTime, String newDate, String newTime) {
        try {
            // The first failure returns false at once, and the later steps do not run.
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D updateHistoryAndRecords^TIVER06", new Object[]{this.evaClient.getPatientID(), oldDate, oldTime, newDate, newTime}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Aktualisieren der Zeitstempel-Indizes eines DPE in der Datenbank", e.getMessage(), false);
            return false;
        }

        // Status des Datensatzes setzen
        try {
            // State and validity for the new key are always set to "1".
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D SetState^TIVER06", new Object[]{this.evaClient.getPatientID(), newDate, newTime, "1"}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler des Setzens des Status beim Schreiben der persönlichen Erklärungen in die Datenbank", e.getMessage(), false);
            return false;
        }

        // Setze Validität des Datensatzes
        try {
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("D setValidity^TIVER06", new Object[]{this.evaClient.getPatientID(), newDate, newTime, "1"}));
            return true;
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der Validität einer persönlichen Erklärungen in die Datenbank", e.getMessage(), false);
            return false;
        }

    }

}
