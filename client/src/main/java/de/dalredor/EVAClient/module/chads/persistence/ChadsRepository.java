package de.dalredor.EVAClient.module.chads.persistence;

import de.dalredor.EVAClient.module.chads.CHADS;
import de.dalredor.EVAClient.module.chads.gui.DateFormatter;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;

/**
 * Shared single instance. The fields update and index carry the mode from create or update into
 * write. patientID, uci and score must be set before writing.
 */
public class ChadsRepository {

    private EVAConnector connector;
    private static ChadsRepository instance;
    private boolean update = false;
    private int index = 0;
    private long patientID = 0;
    private String uci;
    private int score = 0;

    /**
     * only one instance - private
     *
     * @return ChadsRepository
     */
    public static ChadsRepository getInstance() {
        if (instance == null) {
            instance = new ChadsRepository();
        }
        return instance;
    }

    /**
     * Private Constructor because of only creation of one Instance
     */
    private ChadsRepository() {
    }

    /**
     * Must be called before any read, write or delete, because every access goes through this
     * connector.
     */
    public void registerConnector(EVAConnector connector) {
        this.connector = connector;
    }

    public void setPatientID(long patientID) {
        this.patientID = patientID;
    }

    public void setUci(String uci) {
        this.uci = uci;
    }

    /**
     * The score goes only into the Fallakte command, not into the CHADS global.
     */
    public void setScore(int score) {this.score = score;}

    /**
     * @param selection char[] character array for selected radio buttons
     * @param date      - String date in database format
     * @param validationSuccessful - boolean for F-Akte documentation
     * @return int the id of the new documentation > 0, or 0 if existing documentations could not be read or it could not be written
     */
    public int create(char[] selection, String date, boolean validationSuccessful) {
        // Reset so that write allocates a fresh index instead of reusing the one left by an
        // earlier update.
        update = false;
        index = 0;
        return write(selection, date, validationSuccessful);
    }

    /**
     * @param selection char[] character array for selected radio buttons
     * @param date      - String date in database format
     * @param validationSuccessful - boolean for F-Akte documentation
     * @return int the id of the written documentation > 0, or 0 if it could not be written
     */
    private int write(char[] selection, String date, boolean validationSuccessful) {
        ChadsEntity chadsEntity = new ChadsEntity();
        chadsEntity.setCongestiveHeartFailure(selection[ChadsEntity.CONGESTIVE_HEART_FAILURE]);
        chadsEntity.setHypertension(selection[ChadsEntity.HYPERTENSION]);
        chadsEntity.setAge75(selection[ChadsEntity.AGE75]);
        chadsEntity.setDiabetesMellitus(selection[ChadsEntity.DIABETES_MELLITUS]);
        chadsEntity.setPreviousStroke(selection[ChadsEntity.PREVIOUS_STROKE]);
        chadsEntity.setVascularDisease(selection[ChadsEntity.VASCULAR_DISEASE]);
        chadsEntity.setAge65(selection[ChadsEntity.AGE65]);
        chadsEntity.setFemale(selection[ChadsEntity.FEMALE]);
        // dateLatest is always the day of writing, whatever date is passed in.
        Calendar today = Calendar.getInstance();
        String todayString = DateFormatter.formatDate(today);
        Globals gatheredDocumentationData = null;
        try {
            // With patientID 0 or below nothing is read. highestIndex then stays 0 and the new
            // documentation gets index 1.
            if (patientID > 0) {
                gatheredDocumentationData = connector.getGlobals(uci, "CHADS", 3,
                        new String[]{String.valueOf(patientID)});
            }
        } catch (RemoteException | MumpsExecuteException e) {
            // On create a failed read writes nothing and returns 0, so no existing index is reused.
            CHADS.logger.log(Level.SEVERE, "Error reading CHADS global", e);
            if (!update) {
                return 0;
            }
        }
        if (!update) {
            int highestIndex = 0;
            if (gatheredDocumentationData != null) {
                for (Map.Entry<String, GlobalMap> entry : gatheredDocumentationData
                        .getGlobalMap()
                        .getGlobalMap().entrySet()) {
                    // Subscripts under ^CHADS(patient) are parsed as int, and the new index is the
                    // maximum plus one. Example: existing 1, 2, 5 gives 6. A non-numeric subscript
                    // throws NumberFormatException.
                    if (highestIndex < Integer.parseInt(entry.getKey())) {
                        highestIndex = Integer.parseInt(entry.getKey());
                    }
                }
            }
            highestIndex++;
            chadsEntity.setIndex(highestIndex);
        } else {
            chadsEntity.setIndex(index);
        }
        chadsEntity.setPatientNumber(patientID);

        // Quotes are escaped because the abbreviation is embedded in a quoted M string literal
        // below.
        String dokukuerzel = MumpsHelper.escapeQuotationMarks(CHADS.evaClient.getDokumentationsKuerzel());
        // The Fallakte entry is made only after successful validation. The CHADS global below is
        // written either way.
        if (validationSuccessful) {
            // Argument order for writeToFallakte is patient, abbreviation, score, date in Fallakte
            // format, documentation index.
            String parameters = patientID + ",\"" + dokukuerzel + "\"," + score + ",\"" +
                    DateFormatter.convertFromDatabaseFormatToFallakteFormat(date) + "\"," + chadsEntity.getIndex();
            // In the same execution, the command sets ^XKO("K", EIO, "XKOPF_" + random ID) to that
            // random ID.
            String command = "D writeToFallakte^CHADS(" +
                    parameters +
                    ") " +
                    "S ^XKO(\"K\",\"" + CHADS.evaClient.getEIO() + "\",\"XKOPF_" + CHADS.evaClient.getEvaRandomID() + "\")=\"" + CHADS.evaClient.getEvaRandomID() + "\"";
            try {
                connector.executeCommand(CHADS.uci, command);
                // The terminal code is sent only when executeCommand did not throw.
                CHADS.evaClient.sendEVATerminalCode("X");
            } catch (RemoteException | MumpsExecuteException e) {
                CHADS.logger.log(Level.SEVERE, "Error writing CHADS information to Fallakte", e);
            }
        }
        Globals documentationGlobals = new Globals("CHADS",
                new String[]{String.valueOf(chadsEntity.getPatientNumber()), String.valueOf(chadsEntity.getIndex())});
        // Add date of latest change
        Global global = new Global(new String[]{"dateLatest"});
        global.setValue(todayString);
        // add global to globals
        documentationGlobals.addGlobal(global);
        // Add date of creating if necessary
        if (!update) {
            // Only written on create, so an update keeps the stored creation date and ignores the
            // date it was given.
            Global global1 = new Global(new String[]{"dateCreation"});
            global1.setValue(date);
            documentationGlobals.addGlobal(global1);
        }
        // Add radio button congestive heart failure
        Global global1 = new Global(new String[]{"congestiveHeartFailure"});
        global1.setValue(String.valueOf(chadsEntity.getCongestiveHeartFailure()));
        documentationGlobals.addGlobal(global1);
        // Add hypertension
        Global global2 = new Global(new String[]{"hypertension"});
        global2.setValue(String.valueOf(chadsEntity.getHypertension()));
        documentationGlobals.addGlobal(global2);
        // Add age75
        Global global3 = new Global(new String[]{"age75"});
        global3.setValue(String.valueOf(chadsEntity.getAge75()));
        documentationGlobals.addGlobal(global3);
        // Add diabetes mellitus
        Global global4 = new Global(new String[]{"diabetesMellitus"});
        global4.setValue(String.valueOf(chadsEntity.getDiabetesMellitus()));
        documentationGlobals.addGlobal(global4);
        // Add previous stroke
        Global global5 = new Global(new String[]{"previousStroke"});
        global5.setValue(String.valueOf(chadsEntity.getPreviousStroke()));
        documentationGlobals.addGlobal(global5);
        // Add vascular disease
        Global global6 = new Global(new String[]{"vascularDisease"});
        global6.setValue(String.valueOf(chadsEntity.getVascularDisease()));
        documentationGlobals.addGlobal(global6);
        // Add age65
        Global global7 = new Global(new String[]{"age65"});
        global7.setValue(String.valueOf(chadsEntity.getAge65()));
        documentationGlobals.addGlobal(global7);
        // Add female
        Global global8 = new Global(new String[]{"female"});
        global8.setValue(String.valueOf(chadsEntity.getFemale()));
        documentationGlobals.addGlobal(global8);
        // write entity
        try {
            connector.setGlobals(CHADS.uci, documentationGlobals);
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error writing CHADS global", e);
            return 0;
        }
        return chadsEntity.getIndex();
    }

    /**
     * Get all CHADS documentations of the patient
     *
     * @param uci       String current uci
     * @param patientID long current patient number
     * @return ArrayList<ChadsEntity> -
     */
    public ArrayList<ChadsEntity> read(String uci, long patientID) {
        // Returns an empty list when patientID is 0 or below or the read fails.
        ArrayList<ChadsEntity> documentations = new ArrayList<>();
        Globals gatheredDocumentationData = null;
        try {
            if (patientID > 0) {
                gatheredDocumentationData = connector.getGlobals(uci, "CHADS", 3,
                        new String[]{String.valueOf(patientID)});
            }
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error reading CHADS global", e);
        }
        if (gatheredDocumentationData != null) {
            for (Map.Entry<String, GlobalMap> entry : gatheredDocumentationData
                    .getGlobalMap()
                    .getGlobalMap().entrySet()) {
                ChadsEntity entity = new ChadsEntity();
                entity.setPatientNumber(patientID);
                entity.setIndex(Integer.parseInt(entry.getKey()));
                entity.setDateLatest(entry.getValue().get("dateLatest").getValue().getValue());
                entity.setDateCreation(entry.getValue().get("dateCreation").getValue().getValue());
                // write stores exactly one character per criterion. An empty stored value would
                // make charAt(0) throw StringIndexOutOfBoundsException.
                entity.setCongestiveHeartFailure(entry.getValue().get("congestiveHeartFailure").getValue().getValue().charAt(0));
                entity.setHypertension(entry.getValue().get("hypertension").getValue().getValue().charAt(0));
                entity.setAge75(entry.getValue().get("age75").getValue().getValue().charAt(0));
                entity.setDiabetesMellitus(entry.getValue().get("diabetesMellitus").getValue().getValue().charAt(0));
                entity.setPreviousStroke(entry.getValue().get("previousStroke").getValue().getValue().charAt(0));
                entity.setVascularDisease(entry.getValue().get("vascularDisease").getValue().getValue().charAt(0));
                entity.setAge65(entry.getValue().get("age65").getValue().getValue().charAt(0));
                entity.setFemale(entry.getValue().get("female").getValue().getValue().charAt(0));
                documentations.add(entity);
            }
        }
        return documentations;
    }

    /**
     * Update an existing documentation.
     *
     * @param selection char[] character array for selected radio buttons
     * @param index     int - index number to overwrite
     * @param dateCreation  - String date in database format
     * @param validationSuccessful - boolean for F-Akte documentation
     * @return int the id of the modified documentation > 0, or 0 if it could not be written
     */
    public int update(char[] selection, int index, String dateCreation, boolean validationSuccessful) {
        // The flag stays true until the next create. write uses it to keep the given index and
        // skip dateCreation.
        update = true;
        this.index = index;
        return write(selection, dateCreation, validationSuccessful);
    }

    /**
     * Delete the current CHADS entry
     *
     * @param patientID long current patient number
     * @param index int index of the documentation
     * @param uci   String uci of the current patient
     */
    public void delete(long patientID, int index, String uci) {
        try {
            if (patientID > 0) {
                // Removes the node ^CHADS(patient, index). Here the global name is passed with the
                // caret, unlike in getGlobals. A patientID of 0 or below deletes nothing.
                connector.killGlobal(uci, "^CHADS", new String[]{String.valueOf(patientID), String.valueOf(index)});
            }
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error deleting CHADS global", e);
        }
    }
}
