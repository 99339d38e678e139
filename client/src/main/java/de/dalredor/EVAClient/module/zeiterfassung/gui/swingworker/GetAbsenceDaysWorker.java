/*
 * Builds the absence overview table for one year in the time recording module on a background
 * thread. Admins get every code in their scope, optionally limited to their admin groups; other
 * users get only their own code. For each code, a per-year summary row is built from the
 * absence-days query, and the raw summary is stored in Zeiterfassung's absence-days map. The
 * absence entries collected along the way are then filtered to the year and turned into detail
 * rows placed in the column matching their type. All rows go into a filterable JIDE table model
 * wrapped in an AbsenceDaysTable, which done() passes on as a RESULT event.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker;

import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.AbsenceDaysTable;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.RequestAndLogTableModel;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * SwingWorker der die Abwesenheitstage der Dokukuerzel abfragt und daraus eine Tabelle erzeugt.
 */
public class GetAbsenceDaysWorker extends SwingWorker<AbsenceDaysTable, Void> {

    /**
     * Year as a string; it is sent to the absence-days query and compared as a text suffix against
     * each entry's date.
     */
    private String year;

    //Hashmap mit den Dokukuerzeln und den dazugehoerigen Namen
    private Map<String, String> dkNameMap;

    public GetAbsenceDaysWorker(String year) {
        this.year = year;
    }

    @Override
    protected AbsenceDaysTable doInBackground() throws Exception {
        firePropertyChange("PROGRESS", null, 1);

        // Replaced, not cleared, so only codes that get a summary in this run remain in the shared
        // map.
        Zeiterfassung.absenceDaysMap = new HashMap<>();

        //Die Datenliste, die nachher im Table dargestellt werden soll
        dkNameMap = new HashMap<>();
        List<List<Object>> dataList = new ArrayList<>();

        // Summary rows fill all seven columns; detail rows fill only up to the column of their
        // type, so a sickness row has just three cells.
        String[] columnNames = {"Dokukürzel", "Abwesenheit", "Krankheit", "Urlaub", "Urlaubsanspruch", "Übernahme", "Resturlaub"};

        //Der String in dem die Daten aus der abfrage gespeichert werden sollen
        String absenceDataString = "";

        //Handelt es sich um einen Administrator
        if (Zeiterfassung.isAdmin) {
            // The admin branch queries every listed code, limited to the admin groups when user
            // groups are active.
            String dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
            if (Zeiterfassung.userGroupsActive) { 
                dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
            }
            String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
            for (String dkAndName : dkString.split("\n")) {
                if (!dkAndName.trim().isEmpty()) {
                    String[] dkNameSplit = dkAndName.split("\\$\\&");
                        
                    String dk = dkNameSplit.length > 0 ? dkNameSplit[0] : "";

                    // Absence data is appended for every listed code, even one that gets no
                    // summary row below; each result is followed by a newline so results of
                    // different codes never merge on one line.
                    absenceDataString = absenceDataString + DBHandler.executeCommandInCurrentUCI("W $$getAbsenceDataOfDK^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\")") + "\n";

                    String absenceDaysString = DBHandler.executeCommandInCurrentUCI("W $$getAbsenceDaysOfDK^Zeiterfassung(\""
                            + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + MumpsHelper.escapeQuotationMarks(year) + "\")");
                    // At least six fields are needed because indexes 0 to 5 are read. Otherwise
                    // the code gets no summary row, no map entry and no stored name, so its detail
                    // rows later show an empty name in parentheses.
                    if (absenceDaysString.split("\\$\\&").length > 5) {
                        String dkName = dkNameSplit.length > 1 ? dkNameSplit[1] : "";
                        dkNameMap.put(dk, dkName);
                        List<Object> lineData = new ArrayList<>();
                        lineData.add(dk + " (" + dkName + ")");
                        // The fields are reordered to match the column order: index 4
                        // (Abwesenheit) and 5 (Krankheit) first, then 0 to 3 (Urlaub,
                        // Urlaubsanspruch, Übernahme, Resturlaub).
                        lineData.add(absenceDaysString.split("\\$\\&")[4]);
                        lineData.add(absenceDaysString.split("\\$\\&")[5]);
                        lineData.add(absenceDaysString.split("\\$\\&")[0]);
                        lineData.add(absenceDaysString.split("\\$\\&")[1]);
                        lineData.add(absenceDaysString.split("\\$\\&")[2]);
                        lineData.add(absenceDaysString.split("\\$\\&")[3]);
                        dataList.add(lineData);

                        // The raw summary string is kept unchanged per code for other readers of
                        // the shared map.
                        Zeiterfassung.getAbsenceDaysMap().put(dk, absenceDaysString);
                    }
                }
            }
        } else {
            String dk = Zeiterfassung.dkZerf;
            // With an empty own code nothing is queried and the table has no rows.
            if (!dk.trim().isEmpty()) {
                //Die Abwesenheitsdaten des Benutzers abfragen. Das in dem String mitgeteilte Format lautet: DK$&Datum$&Uhrzeit$&Grund
                absenceDataString = absenceDataString + DBHandler.executeCommandInCurrentUCI(
                        "W $$getAbsenceDataOfDK^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\")") + "\n";

                //Die Abwesenheitstage des Benutzers abfragen. Die Felder werden wie folgt verwendet: 
                //Urlaub$&Urlaubsanspruch$&Uebernahme$&Resturlaub$&Abwesenheit$&Krankheit
                String absenceDaysString = DBHandler.executeCommandInCurrentUCI("W $$getAbsenceDaysOfDK^Zeiterfassung(\""
                        + MumpsHelper.escapeQuotationMarks(dk) + "\",\"" + MumpsHelper.escapeQuotationMarks(year) + "\")");
                if (absenceDaysString.split("\\$\\&").length > 5) {
                    //Den Namen des Diktatteilnehmers abfragen
                    String dkName = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(dk) + "\"))");

                    List<Object> lineData = new ArrayList<>();
                    dkNameMap.put(dk, dkName);

                    //Das Dokukuerzel kommt an die erste Stelle in der Tabelle
                    lineData.add(dk + " (" + dkName + ")");

                    lineData.add(absenceDaysString.split("\\$\\&")[4]);
                    lineData.add(absenceDaysString.split("\\$\\&")[5]);
                    lineData.add(absenceDaysString.split("\\$\\&")[0]);
                    lineData.add(absenceDaysString.split("\\$\\&")[1]);
                    lineData.add(absenceDaysString.split("\\$\\&")[2]);
                    lineData.add(absenceDaysString.split("\\$\\&")[3]);
                    dataList.add(lineData);

                    Zeiterfassung.getAbsenceDaysMap().put(dk, absenceDaysString);
                }
            }
        }

        //Nimmt sich die Abwesenheitsdaten, durchsucht sie nach den Abwesenheiten des Jahres und traegt diese in die 
        //Datenliste zusammen
        for (String line : absenceDataString.split("\n")) {
            String[] lineSplit = line.split("\\$\\&");
            if (lineSplit.length > 3) {
                List<Object> lineData = new ArrayList<>();
                String dk = lineSplit[0];
                // dkNameMap only holds codes that got a summary row; any other code falls back to
                // an empty name.
                String dkName = dkNameMap.get(dk) != null ? dkNameMap.get(dk) : "";

                String dateString = lineSplit[1].trim();
                // The year check is a plain text suffix test on the dd.MM.yyyy date, so any date
                // text ending in the year string passes regardless of day and month.
                if (dateString.endsWith(year)) {
                    String timeString = lineSplit[2].trim();
                    // Maps the time field to the displayed suffix: whole days and empty values
                    // show nothing, and morning and afternoon get German labels. Anything else,
                    // for example 14:00, is shown as 14:00 Uhr.
                    switch (timeString) {
                        case "day":
                            timeString = "";
                            break;
                        case "morning":
                            timeString = "Vormittags";
                            break;
                        case "afternoon":
                            timeString = "Nachmittags";
                            break;
                        case "":
                            timeString = "";
                            break;
                        default:
                            timeString = timeString + " Uhr";
                            break;
                    }
                    String absenceType = lineSplit[3].trim();
                    //requests are not shown here
                    if (!absenceType.contains("antrag")) {
                        //Das Dokukuerzel kommt an die erste Stelle in der Tabelle
                        lineData.add(dk + " (" + dkName + ")");

                        // The reason is the text between the first opening parenthesis and the
                        // next closing one, so Krankheit (Arzt) gives Arzt; without parentheses it
                        // is empty. The cell lands in the Krankheit column, after a null for
                        // Abwesenheit.
                        if (absenceType.startsWith("Krankheit")) {
                            String reason = (absenceType.split("\\(").length > 1 ? absenceType.split("\\(")[1].split("\\)")[0].trim() : "");

                            // $LINESPLIT& markers become HTML line breaks, so multi-line reasons
                            // render on separate lines in the cell.
                            reason = reason.replace("$LINESPLIT&", "<br>");

                            String absenceString = "<html>" + dateString + "&emsp;" + reason + "&emsp;" + timeString + "</html>";
                            lineData.add(null);
                            lineData.add(absenceString);
                        } else if (absenceType.startsWith("Urlaub")) {
                            String reason = (absenceType.split("\\(").length > 1 ? absenceType.split("\\(")[1].split("\\)")[0].trim() : "");

                            reason = reason.replace("$LINESPLIT&", "<br>");

                            String absenceString = "<html>" + dateString + "&emsp;" + reason + "&emsp;" + timeString + "</html>";
                            // The nulls put the text under Urlaub and fill the row out to all
                            // seven columns.
                            lineData.add(null); //Abwesenheit
                            lineData.add(null); //Krankheit
                            lineData.add(absenceString); //Urlaub
                            lineData.add(null); //Urlaubsanspruch
                            lineData.add(null); //Uebernahme
                            lineData.add(null); //Resturlaub
                        } else {
                            // Any other type is shown as it stands in the Abwesenheit column.
                            String absenceString = "<html>" + dateString + "&emsp;" + absenceType + "&emsp;" + timeString + "</html>";
                            lineData.add(absenceString);
                        }

                        dataList.add(lineData);
                    }
                }
            }
        }

        //Erzeugt das eigentliche 2-dimensionale Array und uebergibt es an das fuer diese Methode zurueckzugebende 
        //Object-Array
        Object[][] data = new Object[dataList.size()][];
        for (int i = 0; i < dataList.size(); i++) {
            List<Object> row = dataList.get(i);
            data[i] = row.toArray(new Object[]{});
        }

        // The rows are wrapped in three layers: the base model, the quick filter field's display
        // model, and a FilterableTableModel. The table is given Dokukürzel as the column to
        // aggregate on; the first-column label built above is the same for the summary and detail
        // rows of one code.
        RequestAndLogTableModel tm = new RequestAndLogTableModel(data, columnNames);

        QuickTableFilterField field = new QuickTableFilterField(tm);
        FilterableTableModel filterableTableModel = new FilterableTableModel(field.getDisplayTableModel());

        String[] aggregatedColumnNames = {"Dokukürzel"};

        AbsenceDaysTable absenceDaysTable = new AbsenceDaysTable(filterableTableModel, aggregatedColumnNames);

        return absenceDaysTable;
    }

    @Override
    protected void done() {

        try {
            // An exception from doInBackground reaches here through get() as an ExecutionException
            // and is only logged; listeners then get no RESULT.
            if (!isCancelled()) {
                //Gibt die erzeugte Tabelle an die 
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
