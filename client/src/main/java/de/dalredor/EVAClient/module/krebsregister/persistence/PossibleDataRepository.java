package de.dalredor.EVAClient.module.krebsregister.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Klasse, welche die Methoden für die Datenbankoperationen auf den möglichen Daten enthält
 */
public class PossibleDataRepository {

    private static PossibleDataRepository instance;

    private EVAClientInterface evaClient = null;

    private PossibleDataRepository() {
    }

    /**
     * The instance is created lazily on first access. No synchronization is applied.
     */
    public static PossibleDataRepository getInstance() {
        if(instance == null)
            instance = new PossibleDataRepository();
        return instance;
    }

    /**
     * Only the first registration is kept and later calls are ignored. Every database method
     * dereferences evaClient, so this must run before any of them.
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null)
            this.evaClient = evaClient;
    }

    /**
     * Liefert ein Array von Tokens mit den relevanten Informationen für jeden Datensatz der möglichen Daten
     * aus der Datenbank passend zu den übergebenen Parametern.
     *
     * @param quarter     Das ausgewählte Quartal nach dem gefiltert werden soll
     * @param recordSignGroup Die ausgewählte Kennzeichengruppe nach der gefiltert werden soll
     * @return Ein Array von Tokens mit den relevanten Informationen für jeden Datensatz
     */
    public String[] getPossibleDataOverviewTokens(String quarter, String recordSignGroup) {
        // A null or empty group is sent as an empty string literal. Inside the group, each double
        // quote is doubled so the text stays one quoted literal. quarter is inserted without
        // quotes, so it must already be a valid argument expression.
        String cmd = "W $$getAllPossibleData^KRMDATA(" + quarter + (recordSignGroup != null && !recordSignGroup.isEmpty() ? ",\"" + recordSignGroup.replace("\"", "\"\"") + "\"" : ",\"\"") +  ")";
        try {
            String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            if(!result.isEmpty()) {
                // Each "^"-separated token describes one record. An empty result or a failed call
                // yields an empty array, never null.
                return result.split("\\^");
            }else{
                TILog.getInstance().writeToLog("INFO","Es wurden keine Datensätze gefunden",null,false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank",e.getMessage(),false);
        }
        return new String[0];
    }

    /**
     * Liefert eine Liste mit allen historischen Änderungen eines möglichen Datensatzes aus der Datenbank
     *
     * @param date      Das Schlüsselfeld mit Information zum key2 und somit zu der Art der Historisierung
     * @param time      Die Uhrzeit der Historisierung
     * @param patientID Die PatientenID des möglichen Datensatzes
     * @return Eine Liste aller historischen Änderungen eines Datensatzes
     */
    public ArrayList<String> getHistory(String date, String time, Long patientID) {
        // Anzahl historischer Änderungen auslesen
        String historySize = "";
        // If this call fails, historySize stays "", which becomes 0 below, and the method returns
        // an empty list.
        try {
            historySize = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$getHistS^KRMDATA", new Object[]{ String.valueOf(patientID), date, time }));
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim bestimmen der Größe einer Historisierung eines Datensatzes",e.getMessage(),false);
        }

        // Anzahl historischer Änderungen als Integer speichern
        int sizeNumber = 0;
        try {
            // An empty reply means no history entries. A non-numeric reply is logged and also
            // counts as 0.
            if(historySize.equals(""))
                historySize = "0";

            sizeNumber = Integer.parseInt(historySize);
        } catch (NumberFormatException e) {
            TILog.getInstance().writeToLog("INFO","Fehler beim Wandeln der Größe einer Historisierung eines Datensatzes von einem String nach einen Integer",e.getMessage(),false);
        }

        ArrayList<String> history = new ArrayList<>();

        // Alle historischen Änderungen des Datensatzes auslesen
        for (int index = 1; index <= sizeNumber; index++) {

            // Indices run from 1 to sizeNumber inclusive. A failed or empty entry is skipped and
            // the loop continues, so the list can hold fewer than sizeNumber entries.
            try {
                String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall("W $$getHistC^KRMDATA", new Object[]{ String.valueOf(patientID), date, time, index }));
                if(!result.isEmpty()){
                    history.add(result);
                }
            } catch (MumpsExecuteException | RemoteException e) {
                TILog.getInstance().writeToLog("SEVERE","Fehler beim lesen einer Historisierung eines Datensatzes aus der Datenbank",e.getMessage(),false);
            }
        }

        return history;
    }

    /**
     * Löscht einen möglichen Datensatz aus der Datenbank
     *
     * @param lfdnr     Der lfdnr-Wert des Datensatzes als Transaktionsidentifikationsnummer
     * @param patientID Die PatientenID des Datensatzes
     * @return true falls der Löschprozess erfolgreich war, andernfalls wird false zurückgeliefert
     */
    public boolean delete(String lfdnr, Long patientID) {
        String result;
        try {
            // Arguments go in the order patient ID, then lfdnr, which is the reverse of this
            // method's parameters.
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$delete^KRMDATA", new Object[]{ patientID, lfdnr }));
            // Only the exact reply "1" counts as success. Any other reply, including an empty one,
            // returns false.
            if (result.equals("1")) {
                return true;
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Löschen eines Datensatzes",ex.getMessage(),false);
        }

        return false;
    }

    /**
     * Fügt eine neue Historisierung eines möglichen Datensatzes mit dem übergebenen Inhalt in die Datenbank hinzu
     * @param time Die Uhrzeit der Historisierung
     * @param entry Der Inhalt der Historisierung
     * @param date Das Schlüsselfeld mit Information zum key2 und somit zu der Art der Historisierung
     * @param patientID Die PatientenID des möglichen Datensatzes
     * @return true falls das Schreiben erfolgreich war, andernfalls wird false zurückgeliefert
     */
    public boolean addHistoryEntry(String time, String entry, String date, String patientID) {
        // A null patient ID returns false without any database call.
        if(patientID == null) {
            return false;
        }

        try {
            // Success means only that the call did not throw, because the routine's reply is not
            // read. Arguments go as patient ID, date, time, entry.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D addHist^KRMDATA", new Object[]{ patientID , date, time, entry }));
            return true;
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Schreiben eines Datensatzes in die Datenbank",e.getMessage(),false);
        }

        return false;
    }

    /**
     * Lässt die Datenbank die Historisierungen und den obersten Datensatz mit den entsprechenden neuen Zeitstempeln versehen.
     * Setzt dann den Status des möglichen Datensatzes auf 1
     * @param oldDate Das Schlüsselfeld mit Information zum key2 und somit zur Art der Historisierung
     * @param oldTime Die Uhrzeit der ursprünglichen Historisierung
     * @param newDate Das Schlüsselfeld mit Information zum key2 und somit zur Art der Historisierung des neuen Datensatzes nach der Änderung
     * @param newTime Die Uhrzeit der neuen Historisierung
     * @param patientID Die PatientenID des möglichen Datensatzes
     * @return true falls dieser Prozess erfolgreich war, andernfalls wird false zurückgeliefert
     */
    public boolean updateIndexKeys(String oldDate, String oldTime, String newDate, String newTime, Long patientID) {
        try {
            // Step 1 moves the history and top record to the new keys. If it fails, the state is
            // left untouched.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D updateHistoryAndRecords^KRMDATA", new Object[]{ patientID, oldDate, oldTime, newDate, newTime }));
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Aktualisieren der Zeitstempel-Indizes eines Datensatzes in der Datenbank",e.getMessage(),false);
            return false;
        }

        try {
            // The state is written under newDate/newTime because the record now lives there. If
            // this step fails, step 1 stays applied and false is returned.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("D setState^KRMDATA", new Object[]{ patientID, newDate, newTime, "1" }));
            return true;
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Schreiben des Status eines Datensatzes in die Datenbank",e.getMessage(),false);
        }
        return false;
    }

    /**
     * Liefert ein Array von Tokens mit den relevanten Informationen für jeden zu versendenden Datensatz.
     *
     * @param recordSignGroup Die ausgewählte Kennzeichengruppe nach der gefiltert werden soll
     * @return Ein Array von Tokens mit den relevanten Informationen für jeden Datensatz
     */
    public String[] getDataToSentOverviewTokens(String recordSignGroup) {
        String cmd = "W $$getAllDataToSent^KRMDATA(" + (recordSignGroup != null && !recordSignGroup.isEmpty() ? "\"" + recordSignGroup.replace("\"", "\"\"") + "\"" : "\"\"") + ")";
        try {
            String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            if(!result.isEmpty()) {
                return result.split("\\^");
            }else{
                TILog.getInstance().writeToLog("INFO","Es wurden keine Datensätze gefunden",null,false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank",e.getMessage(),false);
        }
        return new String[0];
    }

    /**
     * Liefert ein Array von Tokens mit den relevanten Informationen für jeden versendeten Datensatz.
     *
     * @param quarter Quartal nach dem gefiltert werden soll
     * @param recordSignGroup   Die ausgewählte Kennzeichengruppe nach der gefiltert werden soll
     * @return Ein Array von Tokens mit den relevanten Informationen für jeden Datensatz
     */
    public String[] getSentDataOverviewTokens(String quarter, String recordSignGroup) {
        String cmd = "W $$getAllDataSent^KRMDATA(" + quarter + (recordSignGroup != null && !recordSignGroup.isEmpty() ? ",\"" + recordSignGroup.replace("\"", "\"\"") + "\"" : ",\"\"") + ")";
        String[] tokens;
        try {
            String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            if(!result.isEmpty()) {
                tokens = result.split("\\^");
                return tokens;
            }else{
                TILog.getInstance().writeToLog("INFO","Es wurden keine Datensätze gefunden",null,false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank",e.getMessage(),false);
        }

        return new String[0];
    }

    /**
     * Liefert die möglichen Datensätze eines Patienten für die auswählbaren Quartale.
     *
     * @param patientID Die PatientenID
     * @return Ein Array von Tokens mit den relevanten Informationen für jeden Datensatz
     */
    public String[] getPossibleDataPatient(long patientID){
        // Entries containing "..." are left out and the rest are joined with "##", e.g. "A" and
        // "B" give "A##B".
        String[] quarterArray = ComboBoxUtility.getInstance().getQuarter();
        String quarterString = "";
        for (String entry: quarterArray) {
            if(!quarterString.isEmpty()){
                quarterString += "##";
            }

            if(!entry.contains("...")){
                quarterString += entry;
            }
        }

        // quarterString is inserted between quotes without escaping.
        String cmd = "W $$getPossibleDataPatient^KRMDATA(" + patientID + ",\"" + quarterString + "\")";
        String[] tokens;
        try {
            String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            if(!result.isEmpty()) {
                // The reply is split on "^", one token per record.
                tokens = result.split("\\^");
                return tokens;
            }else{
                TILog.getInstance().writeToLog("INFO","Es wurden keine Datensätze gefunden",null,false);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Lesen der Daten für die KRM-Übersicht aus der Datenbank",e.getMessage(),false);
        }
        return new String[0];
    }
}
