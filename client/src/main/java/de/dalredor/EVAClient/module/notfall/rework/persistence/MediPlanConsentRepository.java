/*
 * Stores and loads personal-consent documents for the client's current patient by calling the
 * TIVER08 M routines through the EVA connector, and each record is keyed by patient, date and
 * time. A document is stored as ISO-8859-15 bytes in Base64, cut into numbered chunks of up to 255
 * characters, with a validity flag, a state flag and a list of history entries beside it. Callers
 * set the new (and, when editing, the old) date and time through setters before calling write,
 * which consumes and clears them. Editing copies the old record's history, deletes the old record
 * and rebuilds the history under the new key. Failed M calls are logged and turned into empty,
 * false or early-return results rather than thrown.
 */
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
 * A single shared instance holds both the client connection and the date, time and mode fields
 * that one write call consumes, so these values are shared by every caller.
 */
public class MediPlanConsentRepository{

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MediPlanConsentRepository instance = null;

    private MediPlanConsentRepository(){
    }

    public static MediPlanConsentRepository getInstance(){
        if(instance == null){
            instance = new MediPlanConsentRepository();
        }
        return instance;
    }

    /**
     * Every database method dereferences this client, so registerEvaClient must run before any of
     * them or they fail with a NullPointerException.
     */
    private EVAClientInterface evaClient = null;

    /**
     * Only the first registration takes effect; once a client is stored, later calls are ignored,
     * while passing null leaves the slot open for a later call.
     */
    public void registerEvaClient(EVAClientInterface evaClient){
        if(this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * The old date and time name the record being replaced when create is false; write and
     * getHistory/delete read them, and write clears them afterwards.
     */
    private String oldDate = null;
    private String oldTime = null;
    /**
     * dateNew is sent to the database as given, while timeNew is converted by
     * DateUtility.convertToMumpsTime inside write.
     */
    private String dateNew = null;
    private String timeNew = null;
    /**
     * Chooses between the create and edit paths in write; unlike the date, time and card fields,
     * write never resets it, so it keeps its last value for the next call.
     */
    private boolean create = true;
    private boolean readFromCard = false;

    public void setOldDate(String oldDate) {
        this.oldDate = oldDate;
    }

    public void setOldTime(String oldTime) {
        this.oldTime = oldTime;
    }

    public void setDateNew(String dateNew) {
        this.dateNew = dateNew;
    }

    public void setTimeNew(String timeNew) {
        this.timeNew = timeNew;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setReadFromCard(boolean readFromCard) {
        this.readFromCard = readFromCard;
    }

    /**
     * Asks getDataConsent for the patient's consent overview and returns it split on each caret; a
     * call such as "a^b^c" gives three tokens.
     */
    public String[] getMediPlanConsentOverviewTokens(){

        try {
            String result = evaClient.getEVAConnector()
                    .executeCommand(evaClient.getUCI(),
                            MumpsHelper.buildMumpsCall(
                                    "W $$getDataConsent^TIVER08",
                                    new Object[]{
                                            String.valueOf(evaClient.getPatientID())
                                    }));

            // An empty reply, like a failed call, falls through to the empty array, so callers
            // never get null.
            if (!result.isEmpty()){
                return result.split("\\^");
            }

        } catch (MumpsExecuteException | RemoteException ex){
            TILog.getInstance().writeToLog(
                    "SEVERE",
                    "Fehler beim holen der Datensätze (persönliche Erklärungen)",
                    ex.getMessage(), false);
        }
        return new String[0];
    }


    /**
     * Returns the Base64 text of the consent at the given date and time, still encoded; turning it
     * back into XML requires decoding it with ISO-8859-15 to match write.
     */
    public String read(String date, String time){

        // create the identifier for the persistence


        int limit = 0;
        int index = 0;
        String patientID = String.valueOf(evaClient.getPatientID());
        String formattedDateNewForDatabase = date;
        String formattedTimeNewForDatabase = time;

        /*
          get the amount of entries for the given index
         */

        try {
            // The reply is the number of stored chunks; a failed call or empty reply leaves limit
            // at 0, and the method then returns an empty string.
            String resultLimit = evaClient.getEVAConnector()
                    .executeCommand(evaClient.getUCI(),
                            MumpsHelper.buildMumpsCall(
                                    "W $$getLimitConsent^TIVER08",
                                    new Object[]{
                                            patientID,
                                            formattedDateNewForDatabase,
                                            formattedTimeNewForDatabase,
                                    }));
            if (!resultLimit.isEmpty()){
                limit = Integer.parseInt(resultLimit);
            }

        } catch (MumpsExecuteException | RemoteException ex){
            TILog.getInstance().writeToLog(
                    "SEVERE",
                    "Fehler beim Lesen des Limits für die Einwilligung",
                    ex.getMessage(), false);
        }

        /*
            read the parts of the base64 xml and compose them to a string which is ready for the parser
         */

        // build the base64 string here
        StringBuilder encodedXml = new StringBuilder();

        // The limit is placed last so the same array can serve as MessageFormat arguments, with
        // that last slot reused for the chunk number.
        Object[] parameters = {patientID,
                formattedDateNewForDatabase,
                formattedTimeNewForDatabase,
                limit};
        int size = parameters.length;
        // The int limit is taken out before the loop overwrites the last slot with a String, which
        // would make this cast fail afterwards.
        int limit2 = (Integer) parameters[size-1]; // get the limit of the await results

        // read the base64 string by its amount of parts from the database
        try {
            // The try wraps the whole loop, so the first failed call stops reading and an
            // empty string is returned.
            for(index = 0; index < limit2; index++){
                // Chunk numbers are 1-based to match write's ++index; a limit of 3 requests chunks
                // "1", "2" and "3" in that order, and their order of concatenation rebuilds the
                // original Base64.
                parameters[size-1] = String.valueOf(index+1);
                String statement = MessageFormat.format("W $$getBaseConsent64^TIVER08({0},\"{1}\",\"{2}\",\"{3}\")", parameters); // get the base 64 for the given data
                String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), statement);
                if (!result.isEmpty()){
                    encodedXml.append(result); // append the catched block to the main string
                }
            }
        } catch (MumpsExecuteException | RemoteException ex){
            TILog.getInstance().writeToLog(
                    "SEVERE", "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt",
                    ex.getMessage(), false);
            // Returning "" instead of the chunks read so far keeps a half-assembled document away
            // from the caller.
            return "";
        }

        return encodedXml.toString();
    }

    /*
        delete a given consent according to the given index
     */
    public boolean delete(String date, String time) {
        try {
            // The record is removed under the client's current patient ID together with the given
            // date and time.
            String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$deleteConsentRecord^TIVER08", new Object[]{
                                    String.valueOf(evaClient.getPatientID()),
                                    date,
                                    time}
                    ));
            // Only a reply of exactly "1" counts as success; any other text, including an empty
            // reply, yields false.
            if (!result.equals("1")) {
                return false;
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog(
                    "SEVERE", "Fehler beim Löschen einer persönlichen Erklärung aus der Datenbank",
                    ex.getMessage(), false);
            return false;
        }
        return true;
    }


    /**
     * A null patientID falls back to the client's current patient; dateNew and timeNew must
     * already be set, since they form the new record's key.
     */
    public void write(String inputXml, String patientID, boolean isValid){
        // create the identifier for the persistence
        patientID = patientID == null ? String.valueOf(evaClient.getPatientID()) : patientID;


        // Characters that ISO-8859-15 cannot represent are replaced by the charset's replacement
        // byte, so they do not survive the round trip.
        byte[] bytes = inputXml.getBytes(Charset.forName("ISO-8859-15")); // encode the xml as ISO-8859-15 bytes
        String base64xml = Base64
                .getEncoder()
                .encodeToString(bytes); // get the base64 encoded string from the bytes

        // Base64 yields 4 characters per 3 bytes, so 600 bytes become 800 characters and split
        // into 4 chunks of 255, 255, 255 and 35.
        String[] splittedBase64xml = split(base64xml); // split the base 64 into small chunks, for the MUMPS limit
        String formattedTimeNewForDatabase = DateUtility
                .getInstance()
                .convertToMumpsTime(timeNew);

        int index = 0;

        // Chunks are stored in order with indexes 1, 2, 3 and so on. A failed chunk is logged and
        // the write stops without marking the record valid or stated.
        for(String base64 : splittedBase64xml){ // run through the different base 64 entries
            try {

                // The chunk number is pre-incremented, so the first chunk is stored as 1, matching
                // the 1-based numbering that read expects.
                evaClient.getEVAConnector().executeCommand(
                        evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall(
                                "D storeDataConsent^TIVER08",
                                new Object[]{
                                        patientID,
                                        dateNew,
                                        formattedTimeNewForDatabase,
                                        base64,
                                        ++index,
                                }));
            } catch (RemoteException | MumpsExecuteException e) {
                TILog.getInstance().writeToLog(
                        "SEVERE", "Fehler beim Schreiben einer Einwilligung in die Datenbank",
                        e.getMessage(), false);
                return;
            }

        }

        // Validity is written only after every chunk was stored, because any chunk failure returns
        // early; a failure here is only logged and the write carries on.
        try {

            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall(
                            "D setValidityConsent^TIVER08",
                            new Object[]{
                                    patientID,
                                    dateNew,
                                    formattedTimeNewForDatabase,
                                    isValid ? "1" : "0"}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog(
                    "SEVERE",
                    "Fehler beim Schreiben der Validität einer Einwilligung in die Datenbank",
                    e.getMessage(), false);
        }

        // The history label is "erstellt" for a new record and "bearbeitet" for an edit, and a
        // card read overrides both with "gelesen".
        String entry = create ? "erstellt" : "bearbeitet";
        if (readFromCard)
        {
            entry = "gelesen";
        }

        if (create)
        {
            try {
                evaClient.getEVAConnector().executeCommand(
                        evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall(
                                "D setStateConsent^TIVER08",
                                new Object[]{
                                        patientID,
                                        dateNew,
                                        formattedTimeNewForDatabase,
                                        1}));
            } catch (RemoteException | MumpsExecuteException e) {
                TILog.getInstance().writeToLog(
                        "SEVERE", "Fehler beim Schreiben einer Einwilligung in die Datenbank",
                        e.getMessage(), false);
            }
        }
        else
        {
            // The old history must be read before delete, because delete removes the record these
            // entries belong to.
            ArrayList<String> history = getHistory(oldDate, oldTime);
            boolean deleted = delete(oldDate, oldTime);
            // If the old record cannot be deleted, the old keys are cleared and the method stops,
            // so neither the old history nor the new entry is written and dateNew, timeNew and
            // readFromCard stay set.
            if (!deleted)
            {
                oldDate = null;
                oldTime = null;
                return;
            }
            for (String historyEntry : history)
            {
                // Old entries are re-added in their stored order under the new date and time,
                // before the new entry is appended after them.
                addHistoryEntry(formattedTimeNewForDatabase, historyEntry, patientID);
            }
        }
        // In both modes the entry for this write comes last in the history.
        addHistoryEntry(formattedTimeNewForDatabase, entry, patientID);


        // The state is set to 1 on both paths here, after the history is in place.
        try {
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall(
                            "D setStateConsent^TIVER08",
                            new Object[]{
                                    patientID,
                                    dateNew,
                                    formattedTimeNewForDatabase,
                                    1}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog(
                    "SEVERE", "Fehler beim Schreiben einer Einwilligung in die Datenbank",
                    e.getMessage(), false);
        }

        // Clearing the keys and the card flag makes the next write depend on fresh setter calls;
        // create is left as it is.
        dateNew = null;
        timeNew = null;
        oldDate = null;
        oldTime = null;
        readFromCard = false;
    }

    /**
     * Cuts the string into pieces of at most 255 characters, in order, for the per-call size used
     * by storeDataConsent.
     */
    private String[] split(String data){
        int size = data.length();
        // The count is length/255 + 1, so 600 characters give 3 packets; an empty string gives one
        // empty packet, and a length that is an exact multiple of 255, such as 510, gives a
        // trailing empty packet.
        int packetNumber = (size / 0xFF)+ 1; // get the number of packets, so that no packet is longer than 255 chars
        String[] retVal = new String[packetNumber];
        int i;

        // split the string into 255 char chunks
        for(i = 0; i < packetNumber; i++){
            int startIndex = i * 0xFF;
            // For 600 characters the bounds are 0–255, 255–510 and 510–600, so the last packet is
            // shortened to 90 characters.
            int endIndex = (startIndex + 0xFF > size) ? size : startIndex + 0xFF; // dont move the end index to a higher value than the string length
            retVal[i] = data.substring(startIndex, endIndex);
        }
        return retVal;
    }

    /**
     * Appends one history line under dateNew and the given time, so dateNew must be set; it
     * returns false only when the M call fails.
     */
    public boolean addHistoryEntry(String formattedTimeNewForDatabase, String entry, String patientID)
    {
        patientID = patientID == null ? String.valueOf(evaClient.getPatientID()) : patientID;
        try {
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall(
                            "D addHistConsent^TIVER08",
                            new Object[]{
                                    patientID,
                                    dateNew,
                                    formattedTimeNewForDatabase,
                                    entry
                            }
                    ));
            return true;
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog(
                    "SEVERE", "Fehler beim Schreiben einer Einwilligung in die Datenbank",
                    e.getMessage(), false);
            return false;
        }

    }

    /**
     * Reads the history under the client's current patient ID and returns the entries in ascending
     * index order, from 1 up to the last index the database reports.
     */
    public ArrayList<String> getHistory(String date, String time)
    {
        String historySize = "";
        try {

            // A failed call leaves historySize empty, which is then treated as 0 and gives an
            // empty list.
            historySize = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$getLastIndexOfHistoryConsent^TIVER08", new Object[]{
                                    evaClient.getPatientID(),
                                    date,
                                    time
                            }
                    ));

        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog(
                    "SEVERE", "Fehler beim bestimmen der Größe einer Historisierung einer Einwilligung",
                    ex.getMessage(), false);
        }

        int sizeNumber = 0;
        try
        {
            // An empty reply counts as zero entries, while a non-numeric reply is logged and also
            // leaves the count at 0.
            historySize = historySize.equals("") ? "0" : historySize;
            sizeNumber = Integer.parseInt(historySize);
        } catch (NumberFormatException e) {
            TILog.getInstance().writeToLog("INFO",
                    "Versuch einen nicht parsebaren String zu parsen",
                    e.getMessage(), false);
        }

        ArrayList<String> history = new ArrayList<>();

        for(int i = 1; i <= sizeNumber; i++)
        {
            try {
                String result = evaClient.getEVAConnector().executeCommand(
                        evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall(
                                "W $$getHistoryRecordConsent^TIVER08",
                                new Object[]{
                                        evaClient.getPatientID(),
                                        date,
                                        time,
                                        i
                                }
                        ));
                // A failed or empty read of one index is skipped, so the list may be shorter than
                // the reported size but keeps its order.
                if (!result.isEmpty()){
                    history.add(result);
                }

            } catch (MumpsExecuteException | RemoteException ex){
                TILog.getInstance()
                        .writeToLog(
                                "SEVERE", "Fehler beim lesen einer Historisierung einer Einwilligung aus der Datenbank",
                                ex.getMessage(), false);
            }
        }

        return history;
    }

    /**
     * Moves the history and chunks from the old date and time to the new ones, then sets state and
     * validity to "1" under the new key; the three calls run in this order and it returns false at
     * the first failure.
     */
    public boolean updateIndexKeys(String oldDate, String oldTime, String newDate, String newTime)
    {
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D updateHistoryAndRecordsConsent^TIVER08", new Object[]{
                                    evaClient.getPatientID(),
                                    oldDate,
                                    oldTime,
                                    newDate,
                                    newTime
                            }
                    ));

        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Aktualisieren der Zeitstempel-Indizes einer Einwilligung in der Datenbank",
                    e.getMessage(), false);
            return false;
        }

        try {
            // The state is written under the new key, so it depends on the move above having
            // succeeded.
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall(
                            "D setStateConsent^TIVER08",
                            new Object[]{
                                    evaClient.getPatientID(),
                                    newDate,
                                    newTime,
                                    "1"}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog(
                    "SEVERE", "Fehler des Setzens des Status beim Schreiben der Einwilligung in die Datenbank",
                    e.getMessage(), false);
            return false;
        }

        try {

            // True is returned only when all three calls have succeeded.
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall(
                            "D setValidityConsent^TIVER08",
                            new Object[]{
                                    evaClient.getPatientID(),
                                    newDate,
                                    newTime,
                                    "1"}));
            return true;
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog(
                    "SEVERE",
                    "Fehler beim Schreiben der Validität einer Einwilligung in die Datenbank",
                    e.getMessage(), false);
            return false;
        }
    }

}
