/*
 * Pivot aggregate model for a time-profile statistic that overrides three columns and passes every
 * other cell to the JIDE aggregate model. The constructor asks the MUMPS backend for a quarter
 * frame and a day frame over all AKZ values, once per entry of dates. It caches them in two maps,
 * plus two total fields taken from the first date. getValueAt serves the frame columns from these
 * caches for grand-total and collapsed quarter rows. It computes "%" as total duration divided by
 * a frame chosen by the row's collapse state, reading the row's own frame cells back through
 * getValueAt.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.pivot.AggregateTableModel;
import com.jidesoft.pivot.HeaderTableModel;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.table.TableModel;

public class ZeitprofilTableModel extends AggregateTableModel{

    /**
     * Backend date keys. At least one entry is needed, as the constructor reads dates[0]. One
     * entry selects the grand-total logic, and several select per-quarter map lookups.
     */
    String[] dates;
    /**
     * Frames of the row last handled by the "%" branch. Each non-total row sets both before they
     * are divided by, so a value left from another row is overwritten first.
     */
    Double zeitrahmenQuartal;
    Double zeitrahmenTag;
    /**
     * Frames for dates[0], equal to that date's map entries, as the same commands are sent.
     */
    Double zeitrahmenTagAlle;
    Double zeitrahmenQuartalAlle;
    /**
     * Keyed by backend date string. Lookups use getFormatDateForDB output, so a key only matches
     * in the Q-year-quarter form.
     */
    Map<String, Double> zeitrahmenQuartalMap;
    Map<String, Double> zeitrahmenTagMap;

    /**
     * Sends 2 * dates.length + 2 backend commands synchronously. A failed call stores 0.0 instead
     * of throwing.
     */
    public ZeitprofilTableModel(TableModel tm, String[] dates) {
        super(tm);
        this.dates = dates;
        zeitrahmenQuartalMap = new HashMap<>();
        zeitrahmenTagMap = new HashMap<>();
        for(String d : dates) {
            zeitrahmenQuartalMap.put(d, getZeitrahmenQuartal("ALLE", d));
            zeitrahmenTagMap.put(d, getZeitrahmenTag("ALLE", d));
        }
        zeitrahmenQuartalAlle = getZeitrahmenQuartal("ALLE", dates[0]);
        zeitrahmenTagAlle = getZeitrahmenTag("ALLE", dates[0]);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        HeaderTableModel rowHeaderModel = getPivotDataModel().getRowHeaderTableModel();
        if(getColumnName(columnIndex).equals("Zeitrahmen Quartal")) {
            if (getPivotDataModel().getRowHeaderTableModel().isGrandTotalRowOrColumn(rowIndex) && dates.length <= 1) {
                return zeitrahmenQuartalAlle;
            } else if(dates.length > 1 && rowHeaderModel.isCollapsed(rowIndex, findColumn("Quartal")) && findColumn("Quartal") == 0) {
                String date=this.getValueAt(rowIndex, findColumn("Quartal")).toString();
                date=getFormatDateForDB(date);
                // Null when no key matches, including the empty string returned for a label
                // without "-".
                return zeitrahmenQuartalMap.get(date);
            }
            return super.getValueAt(rowIndex, columnIndex);
        } else if(getColumnName(columnIndex).equals("Zeitrahmen Tag"))  {
            if (getPivotDataModel().getRowHeaderTableModel().isGrandTotalRowOrColumn(rowIndex) && dates.length <= 1) {
                return zeitrahmenTagAlle;
            } else if(dates.length > 1 && rowHeaderModel.isCollapsed(rowIndex, findColumn("Quartal")) && findColumn("Quartal") == 0) {
                String date=this.getValueAt(rowIndex, findColumn("Quartal")).toString();
                date=getFormatDateForDB(date);
                return zeitrahmenTagMap.get(date);
            }
            return super.getValueAt(rowIndex, columnIndex);
        }else if(columnIndex > 0 && getColumnName(columnIndex).equals("%")) {
            //Die Keys, die die Statistik benötigt, sind die Summenzeilen, in denen entweder auf das Quartal, AKZ oder Datum eingeklappt ist

            if(rowHeaderModel.isGrandTotalRowOrColumn(rowIndex) && dates.length > 1) {
                // Several dates have no common frame, so their grand-total row gets no percentage,
                // as the "%" field's grand-total summary type says.
                return super.getValueAt(rowIndex, columnIndex);
            }
            if(!rowHeaderModel.isGrandTotalRowOrColumn(rowIndex)) {
                // Caches this row's frames in fields. Grand-total rows skip this step, as they use
                // the total frames. Empty cells count as 0.0, and a non-Double
                // value throws ClassCastException.
                zeitrahmenQuartal = getValueAt(rowIndex, findColumn("Zeitrahmen Quartal")) != null ? (Double)getValueAt(rowIndex, findColumn("Zeitrahmen Quartal")) : 0.0;
                zeitrahmenTag = getValueAt(rowIndex, findColumn("Zeitrahmen Tag")) != null ? (Double)getValueAt(rowIndex, findColumn("Zeitrahmen Tag")) : 0.0;
            }

            // Single-date grand total, e.g. 500 / 1500 * 100 = 33.333..., and Math.round(3333.33)
            // / 100.0 gives 33.33. A 0.0 frame gives Infinity or NaN, which Math.round maps to
            // Long.MAX_VALUE or 0.
            if(rowHeaderModel.isGrandTotalRowOrColumn(rowIndex) && dates.length <= 1) {
                double gesamtDauer = getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) != null ? (Double)getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) : 0.0;
                Double value = (gesamtDauer/zeitrahmenQuartalAlle)*100;
                return Math.round(value * 100.0) / 100.0;
            } else if(rowHeaderModel.isCollapsed(rowIndex, findColumn("AKZ")) || rowHeaderModel.isCollapsed(rowIndex, findColumn("Datum"))){
                // Datum is the outer row-header column and collapsed: the row's own day frame is
                // used, switching to the total day frame when AKZ is collapsed too.
                if((findColumn("Datum") == 0) && rowHeaderModel.isCollapsed(rowIndex, findColumn("Datum"))) {
                    double gesamtDauer = getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) != null ? (Double)getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) : 0.0;
                    Double value = (gesamtDauer/zeitrahmenTag)*100;
                    if(rowHeaderModel.isCollapsed(rowIndex, findColumn("AKZ"))) {
                        value = (gesamtDauer/zeitrahmenTagAlle)*100;
                    }
                    return Math.round(value * 100.0) / 100.0;
                } else if ((dates.length > 1 && !rowHeaderModel.isCollapsed(rowIndex, findColumn("Quartal"))
                        && !rowHeaderModel.isCollapsed(rowIndex, findColumn("AKZ"))) || (dates.length <= 1 && !rowHeaderModel.isCollapsed(rowIndex, findColumn("AKZ")))) {
                    double gesamtDauer = getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) != null ? (Double)getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) : 0.0;
                    Double value = (gesamtDauer / zeitrahmenTag) * 100;
                    return Math.round(value * 100.0) / 100.0;
                } else {
                    // The remaining rows are collapsed on AKZ or, with several dates, on Quartal,
                    // and use the row's quarter frame.
                    double gesamtDauer = getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) != null ? (Double)getValueAt(rowIndex, findColumn("Gesamt-Dauer (in Minuten)")) : 0.0;
                    Double value = (gesamtDauer / zeitrahmenQuartal) * 100;
                    return Math.round(value * 100.0) / 100.0;
                }
            } else {
                // Rows collapsed on neither AKZ nor Datum keep the pivot's value.
                return super.getValueAt(rowIndex, columnIndex);
            }
        }
        else {
            return super.getValueAt(rowIndex, columnIndex);
        }
    }

    /**
     * Day frame for one AKZ and date. ZEITPROF,ANZARZT and ZEITPROF,MZTA come from
     * Statistik.lsParams, with "1" and "0" used when missing or empty. The written output is
     * parsed as a double. Remote or MUMPS errors are logged and give 0.0, while non-numeric output
     * throws NumberFormatException to the caller.
     */
    private double getZeitrahmenTag(String akz, String date) {
        double zeitrahmen = 0d;
        String anzArzt = Statistik.lsParams.get("ZEITPROF,ANZARZT") != null && !Statistik.lsParams.get("ZEITPROF,ANZARZT").isEmpty() ? Statistik.lsParams.get("ZEITPROF,ANZARZT") : "1";
        String mzta = Statistik.lsParams.get("ZEITPROF,MZTA") != null && !Statistik.lsParams.get("ZEITPROF,MZTA").isEmpty() ? Statistik.lsParams.get("ZEITPROF,MZTA") : "0";

        // MUMPS escapes a quote inside a string literal by doubling it, so a"b becomes a""b.
        akz=akz.replace("\"", "\"\"");
        // date and akz go in as quoted strings, and the two parameters as unquoted arguments.
        String command = "W $$MZTA^SLNEU5(\"§\",\"" + date + "\","+ mzta + "," + anzArzt + ",\"" + akz + "\")";

        //Abfrage ausführen
        try {
            zeitrahmen = Double.parseDouble(Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command));
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE,ex.getMessage(),ex);
        }
        return zeitrahmen;
    }

    /**
     * Quarter counterpart of getZeitrahmenTag: it reads ZEITPROF,MZQA and calls MZQA, with the
     * same defaults and error handling.
     */
    private double getZeitrahmenQuartal (String akz, String date) {
        double zeitrahmen = 0d;
        String anzArzt = Statistik.lsParams.get("ZEITPROF,ANZARZT") != null && !Statistik.lsParams.get("ZEITPROF,ANZARZT").isEmpty() ? Statistik.lsParams.get("ZEITPROF,ANZARZT") : "1";
        String mzqa = Statistik.lsParams.get("ZEITPROF,MZQA") != null && !Statistik.lsParams.get("ZEITPROF,MZQA").isEmpty() ? Statistik.lsParams.get("ZEITPROF,MZQA") : "0";

        akz=akz.replace("\"", "\"\"");
        String command = "W $$MZQA^SLNEU5(\"§\",\"" + date + "\","+ mzqa + "," + anzArzt + ",\"" + akz + "\")";

        //Abfrage ausführen
        try {
            zeitrahmen = Double.parseDouble(Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command));
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE,ex.getMessage(),ex);
        }
        return zeitrahmen;
    }

    /**
     * Formatiert ein ausgeschriebenes Datum in jenes, welches die Datenbank braucht.
     * Beispiel: 2017-Q2 wird umgewandelt zu Q172
     * @param date ausgeschriebenes Datum aus der Darstellungstabelle
     * @return String mit dem formatierten Datum
     */
    private String getFormatDateForDB(String date) {
        String formattedDate = "";
        String[] splitQuarter = date.split("-");
        if(splitQuarter.length > 1) {
            // The year needs at least four characters, or substring throws. "2017" gives "17", and
            // "Q2" drops its first character to give "2".
            formattedDate = "Q" + splitQuarter[0].substring(2,4) + splitQuarter[1].substring(1);
        }
        return formattedDate;
    }
}
