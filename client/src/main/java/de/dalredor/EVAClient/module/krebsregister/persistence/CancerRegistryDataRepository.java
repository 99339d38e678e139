/*
 * Runs KRMDATA routines on the database server through the registered EVA client and turns the
 * text they return into Java values. The reading methods split the result on "^" or "$&" and
 * return an empty array when there is nothing to read or a call fails. The writing methods return
 * true or false instead of throwing. Remote and routine errors are caught and logged through
 * TILog. The single instance needs registerEvaClient before any query method, because each one
 * uses evaClient.
 */
package de.dalredor.EVAClient.module.krebsregister.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Diese Klasse kapselt Datenbankzugriffe für die KRM-Masken und zerlegt die gelesenen Daten in Tokens.
 */
public class CancerRegistryDataRepository {

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static CancerRegistryDataRepository instance;

    private EVAClientInterface evaClient = null;

    private String dateNew = null;

    private CancerRegistryDataRepository() {
    }

    public static CancerRegistryDataRepository getInstance() {
        if (instance == null) {
            instance = new CancerRegistryDataRepository();
        }
        return instance;
    }

    /**
     * Only the first client registered is kept; later calls are ignored.
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Gibt die mit „^“ getrennten Felder der Datensätze zu einem Patienten und Tumor zurück, die für die Übersichtsseite angezeigt werden sollen.
     *
     * @param tumorID   ID des Tumors
     * @param patientID ID des Patienten über den die Datensätze gesucht werden sollen
     * @return Sollte es keine Datensätze geben oder ein Fehler auftreten, so wird ein leeres Array zurückgegeben.
     */
    public String[] getCancerRegistryDataOverviewTokens(String tumorID, Long patientID) {
        try {
            // tumorID must not be null, since trim is called on it and the NullPointerException is
            // not caught. A null patientID is sent as the text "null".
            String cmd = MumpsHelper.buildMumpsCall("W $$getData^KRMDATA", new Object[]{String.valueOf(patientID), tumorID.trim()});
            String result = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    cmd);
            if (!result.isEmpty()) {
                String[] tokens;
                // The caret is escaped because "^" is a regex anchor. "a^b^c" gives ["a","b","c"],
                // and split drops trailing empty fields.
                tokens = result.split("\\^");
                return tokens;
            } else {
                TILog.getInstance().writeToLog("INFO", "Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank", e.getMessage(), false);
        }

        // The same empty array stands for "no records" and "read failed"; only the log shows which
        // one happened.
        return new String[]{};
    }

    /**
     * Reads a record's history in two steps: first getHistS returns the number of entries for the
     * patient, date and time, then getHistC is called once for each entry.
     */
    public ArrayList<String> getHistory(String date, String time, Long patientID) {
        String historySize = "";
        try {
            historySize = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$getHistS^KRMDATA", new Object[]{String.valueOf(patientID), date, time}));
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim bestimmen der Größe einer Historisierung eines Datensatzes", e.getMessage(), false);
        }

        int sizeNumber = 0;
        try {
            // An empty reply, from a failed call or no history, becomes "0", so no entries are
            // fetched. A non-numeric reply is logged and the count stays 0.
            historySize = historySize.equals("") ? "0" : historySize;
            sizeNumber = Integer.parseInt(historySize);
        } catch (NumberFormatException e) {
            TILog.getInstance().writeToLog("INFO", "Fehler beim Wandeln der Größe einer Historisierung eines Datensatzes von einem String nach einen Integer", e.getMessage(), false);
        }

        ArrayList<String> history = new ArrayList<>();
        // Entry indexes start at 1 and include the count: a size of 3 means calls with 1, 2 and 3.
        // Empty results and failed calls are skipped, so the list can be shorter than the count.
        for (int index = 1; index <= sizeNumber; index++) {
            try {
                String result = evaClient.getEVAConnector().executeCommand(
                        evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall("W $$getHistC^KRMDATA", new Object[]{String.valueOf(patientID), date, time, index}));
                if (!result.isEmpty()) {
                    history.add(result);
                }
            } catch (MumpsExecuteException | RemoteException e) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim lesen einer Historisierung eines Datensatzes aus der Datenbank", e.getMessage(), false);
            }
        }
        return history;
    }

    /**
     * Löscht einen Datensatz basierend auf seine lfdnr und der PatientID
     *
     * @param lfdnr      Die laufende Nummer des Datensatzes, welcher gelöscht werden soll
     * @param patientID  Die ID des Patienten
     * @return true - Mumps-Routine hat 1 zurückgegeben / false - Es trat ein Fehler auf oder die Mumps-Routine gab
     * etwas anderes als 1 zurück.
     */
    public boolean delete(String lfdnr, Long patientID) {
        try {
            String result = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$delete^KRMDATA", new Object[]{patientID, lfdnr}));
            // Only the exact reply "1" counts as success; "0", "" or "1 " give false.
            if (result.equals("1")) {
                return true;
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Löschen eines Datensatzes", ex.getMessage(), false);
        }
        return false;
    }

    /**
     * A null patientID returns false without calling the server. The routine's output is ignored,
     * so true means only that the call ran without an exception.
     */
    public boolean addHistoryEntry(String time, String entry, String date, String patientID) {
        if (patientID == null) {
            return false;
        }

        try {
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D addHist^KRMDATA", new Object[]{patientID, date, time, entry}));
            return true;
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben eines Datensatzes in die Datenbank", e.getMessage(), false);
            return false;
        }
    }

    /**
     * Runs two steps in order: move history and records from the old to the new date and time,
     * then set state "1" on the new key. If the first step fails, the second is not tried. If the
     * second fails, the move from the first step stays in place, but false is still returned.
     */
    public boolean updateIndexKeys(String oldDate, String oldTime, String newDate, String newTime, Long patientID) {
        try {
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D updateHistoryAndRecords^KRMDATA", new Object[]{patientID, oldDate, oldTime, newDate, newTime}));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Aktualisieren der Zeitstempel-Indizes eines Datensatzes in der Datenbank", e.getMessage(), false);
            return false;
        }

        try {
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D setState^KRMDATA", new Object[]{patientID, newDate, newTime, "1"}));
            return true;
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben des Status eines Datensatzes in die Datenbank", e.getMessage(), false);
            return false;
        }
    }

    /**
     * Same as getCancerRegistryDataOverviewTokens, but it looks up all data for the patient
     * through getCancerData instead of one tumor.
     */
    public String[] getCancerRegistryOverviewTokens(Long patientID) {
        try {
            String result = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$getCancerData^KRMDATA", new Object[]{String.valueOf(patientID)}));
            if (!result.isEmpty()) {
                String[] tokens;
                tokens = result.split("\\^");
                return tokens;
            } else {
                TILog.getInstance().writeToLog("INFO", "Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank", e.getMessage(), false);
        }
        return new String[]{};
    }

    /**
     * @param meldungID vollständige MeldungsID
     * @param patientID ID des Patienten
     * @return Liefert alle Felder als Array, getrennt am Trennzeichen $&
     */
    public String[] getCancerRegistryDataForID(String meldungID, Long patientID) {
        try {
            String cmd = MumpsHelper.buildMumpsCall("W $$getCancerDataForMeldungID^KRMDATA", new Object[]{String.valueOf(patientID), meldungID});
            String result = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    cmd);
            if (!result.isEmpty()) {
                String[] tokens;
                // Both "$" and "&" are escaped for the regex, so "x$&y$&z" gives ["x","y","z"].
                tokens = result.split("\\$\\&");
                return tokens;
            } else {
                TILog.getInstance().writeToLog("INFO", "Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank", e.getMessage(), false);
        }

        return new String[]{};
    }

}
