/*
 * Loads the absence data for every documentation code the current user may see in the time
 * recording module, off the Swing event thread. It first decides which codes to query: all codes,
 * the admin's groups, the user's own group, or only the user's own code. For each code it fills
 * the static weekday-absence and absence maps held by Zeiterfassung and builds one table row
 * holding an EVADokumentationskuerzel. The rows come back as an Object[][], which done() hands to
 * property change listeners as a RESULT event, or it fires a CANCELED event if the worker was
 * cancelled.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker;

import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * Swingworker, dass die Abwesenheitsdaten zu den jeweiligen Dokukürzeln in Zerf abfragt und in entsprechende Hashmaps hinterlegt
 */
public class GetAbsenceDataWorker extends SwingWorker<Object[][], Void> {

    /**
     * Year as a string; it is passed to the weekday query and becomes part of every
     * weekday-absence key.
     */
    private String year;

    public GetAbsenceDataWorker(String year) {
        this.year = year;
    }

    @Override
    protected Object[][] doInBackground() throws Exception {
        // Tells listeners the load has started; the value 1 is only a marker, and this is the only
        // PROGRESS event this worker fires.
        firePropertyChange("PROGRESS", null, 1);

        // Both shared maps are replaced rather than cleared, so entries from an earlier run (for
        // example for another year) are gone once this worker starts, and readers see empty maps
        // until the loop below fills them.
        Zeiterfassung.absenceMap = new HashMap<>();
        Zeiterfassung.weekDaysAbsenceMap = new HashMap<>();

        //Das 2-dimensionale Array, in dem die Informationen hinterlegt werden
        List<List<Object>> dataList = new ArrayList<>();

        //Die DKs und Namen abfragen
        String dkString = DBHandler.executeCommandInCurrentUCI(
                "W $$getDKAndNameInZerf^Zeiterfassung()");
        // With user groups active, the unrestricted list fetched above is replaced: admins get the
        // codes of their admin groups and other users the codes of their own group. Either case
        // falls back to a single line for the user's own code when the group query yields nothing.
        if (Zeiterfassung.userGroupsActive) {
            if(Zeiterfassung.isAdmin){
                dkString = DBHandler.executeCommandInCurrentUCI(
                        "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")");
                // The fallback line is built in the same code$&name form the query returns, so the
                // parsing loop below treats it alike.
                if (dkString.isEmpty()) {
                    String dkName = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\"))");
                    dkString = Zeiterfassung.dkZerf + "$&" + dkName;
                }
            }
            else{
                // Reads the user's group from the BGRUPPE node; an empty result means no group is
                // assigned.
                String dkGroup = DBHandler.executeCommandInCurrentUCI(
                    "W $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\",\"BGRUPPE\"))");
                if (!dkGroup.isEmpty()) {
                    dkString = DBHandler.executeCommandInCurrentUCI(
                            "W $$getDKAndNameInZerf^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkGroup) + "\")");
                } else {
                    String dkName = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\"))");
                    dkString = Zeiterfassung.dkZerf + "$&" + dkName;
                }
            }
            
        }
        String[] dkSplit = dkString.split("\n");

        for (String dkAndName : dkSplit) {
            if (!dkAndName.isEmpty()) {
                List<Object> lineData = new ArrayList<>();
                // $ and & are regex metacharacters, hence the escaping; a line without a separator
                // gives a one-element array and an empty name.
                String[] dkNameSplit = dkAndName.split("\\$\\&");

                String dk = dkNameSplit.length > 0 ? dkNameSplit[0] : "";

                //Für den Benutzer die Wochentage abfragen, an der er nicht da ist
                String absenceWeekdays = DBHandler.executeCommandInCurrentUCI(
                        "W $$getAbsenceWeekdays^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + MumpsHelper.escapeQuotationMarks(year) + "\")").trim();
                if (!absenceWeekdays.isEmpty()) {
                    for (String line : absenceWeekdays.split("\n")) {
                        String week = line.split("\\$\\&")[0];
                        String dayOfWeekString = (line.split("\\$\\&").length > 1 ? line.split("\\$\\&")[1].trim() : "");
                        if (!dayOfWeekString.isEmpty()) {
                            for (String dayOfWeek : dayOfWeekString.split(";")) {
                                Zeiterfassung.weekDaysAbsenceMap.put(dk + "$&" + year + "$&" + week + "$&" + dayOfWeek.trim(), "1");
                            }
                        }
                    }
                }

                String dkName = dkNameSplit.length > 1 ? dkNameSplit[1] : "";
                EVADokumentationskuerzel dokukuerzel = new EVADokumentationskuerzel(dk, dkName);
                try {
                    // Metadata is loaded inside the loop, once per code; on a remote or MUMPS
                    // error the failure is logged and the row is still added with only the code
                    // and name.
                    Globals globals = Zeiterfassung.evaClient.getEVAConnector().getGlobals(Zeiterfassung.evaClient.getUCI(), "KZ", 2, new String[]{"DIKTATP"});
                    dokukuerzel.initMetadata(globals);
                } catch (RemoteException | MumpsExecuteException ex) {
                    Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
                // Each row has exactly one cell, the code object; the absence entries go only into
                // the shared map.
                lineData.add(dokukuerzel);

                //Die Abwesenheitsdaten abfragen. Das in dem String mitgeteilte Format lautet: DK$&Datum$&Uhrzeit$&Grund
                if (!dk.isEmpty()) {
                    String absenceData = DBHandler.executeCommandInCurrentUCI(
                            "W $$getAbsenceDataOfDK^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\")").trim();
                    for (String absence : absenceData.split("\n")) {
                        String[] absenceDetailSplit = absence.split("\\$\\&");

                        // Lines with fewer than four fields are skipped, including the empty
                        // string that split yields for an empty result.
                        if (absenceDetailSplit.length > 3) {
                            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy");
                            String dateString = absenceDetailSplit[1];
                            String timeString = absenceDetailSplit[2];
                            String absenceType = absenceDetailSplit[3];

                            // A date not in dd.MM.yyyy form throws here, which aborts
                            // doInBackground and surfaces as an ExecutionException in done().
                            LocalDate date = LocalDate.parse(dateString, dtf);

                            // Parsing and reformatting normalizes the date in the key; a second
                            // entry for the same code and date overwrites the first.
                            Zeiterfassung.getAbsenceMap().put(dk + "$&" + dtf.format(date), absenceType + "$&" + timeString);
                        }
                    }
                }

                dataList.add(lineData);
            }
        }

        //Erzeugt das eigentliche 2-dimensionale Array und uebergibt es an das fuer diese Methode zurueckzugebende 
        //Object-Array
        Object[][] data = new Object[dataList.size()][];
        for (int i = 0; i < dataList.size(); i++) {
            List<Object> row = dataList.get(i);
            data[i] = row.toArray(new Object[] {});
        }

        return data;

    }

    @Override
    protected void done() {

        try {
            // done() runs on the event thread. get() rethrows any exception from doInBackground as
            // an ExecutionException, which is only logged, so listeners then receive neither
            // RESULT nor CANCELED.
            if (!isCancelled()) {
                //Gibt das Object-Array, das die abgefragten Daten enthaelt, an die 
                //Propertychangelistener weiter
                firePropertyChange("RESULT", this, get());
            } else {
                firePropertyChange("CANCELED", this, 1);
            }
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
}
