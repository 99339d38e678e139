/*
 * Loads a stored statistic in the background and wraps it in the matching aggregate table.
 * doInBackground chooses one of four TableModelHandler loaders by statisticType. It passes the
 * model through a QuickTableFilterField's display model into a FilterableTableModel, then hands
 * that model and the columns to aggregate to LSTable, FSTable, ZeitprofilTable or HESTTable. done
 * fires exactly one of "RESULT", "CANCELED" or "ERROR", passing the worker itself as the old
 * value.
 */
package de.dalredor.EVAClient.module.statistik.gui.swingworker;

import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.pivot.AggregateTable;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.table.FSTable;
import de.dalredor.EVAClient.module.statistik.gui.table.HESTTable;
import de.dalredor.EVAClient.module.statistik.gui.table.LSTable;
import de.dalredor.EVAClient.module.statistik.gui.table.ZeitprofilTable;
import de.dalredor.EVAClient.module.statistik.util.TableModelHandler;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;
import javax.swing.table.TableModel;

/**
 * führt das (datenintensive) Laden einer Statistik aus der Datenbank in einem Hintergrundthread aus 
 */
public class ShowStatisticWorker extends SwingWorker<AggregateTable, Void> {

    private String statisticType, timePeriod;
    private String[] dates;
    
    /**
     * dates holds the database keys of the selected statistics; more than one entry switches every
     * table type to comparison, which adds a leading period column to the grouping.
     */
    public ShowStatisticWorker(String statisticType, boolean compareMode, String timePeriod, String[] dates) {
        this.statisticType = statisticType;
        this.timePeriod = timePeriod;
        this.dates = dates;
    }
    
    @Override
    protected AggregateTable doInBackground() throws Exception {
        firePropertyChange("PROGRESS", null, 1);
        // A null type throws here, and done reports it as an ExecutionException through the
        // "ERROR" path.
        switch (statisticType) {
            case "Leistungs-Statistik":
                TableModel tm = TableModelHandler.createLSTableModelFromDB(timePeriod, dates);
                QuickTableFilterField field = new QuickTableFilterField(tm);
                FilterableTableModel filterableTableModel = new FilterableTableModel(field.getDisplayTableModel());
                // Declared in the first case but in scope for the whole switch, so each later case
                // assigns it before using it.
                String[] aggregatedColumnNames;
                // With two or more dates the rows are grouped by "Zeitraum" first, giving six
                // grouping columns instead of five.
                if(dates.length>1){
                	aggregatedColumnNames = new String[]{"Zeitraum", "Gebührenordnung", "AKZ", "Arzt", "Betriebsstätte", "Ziffer"};
                }else{
                	aggregatedColumnNames = new String[]{"Gebührenordnung", "AKZ", "Arzt", "Betriebsstätte", "Ziffer"};
                }
                return new LSTable(filterableTableModel, aggregatedColumnNames);
            case "Fall-Statistik":
                TableModel tm1 = TableModelHandler.createFSTableModelFromDB(timePeriod, dates);
                QuickTableFilterField field1 = new QuickTableFilterField(tm1);
                FilterableTableModel filterableTableModel1 = new FilterableTableModel(field1.getDisplayTableModel());
                aggregatedColumnNames = new String[]{"Gebührenordnung"};
                if(dates.length>1){
                	aggregatedColumnNames = new String[]{"Zeitraum", "Gebührenordnung"};
                }
                return new FSTable(filterableTableModel1, aggregatedColumnNames);
            case "Zeitprofile":
                // The Zeitprofil loader takes only the dates, not timePeriod, groups by "Quartal"
                // in comparison mode and also hands the dates to the table.
                TableModel tm2 = TableModelHandler.createZeitprofilTableModelFromDB(dates);
                QuickTableFilterField field2 = new QuickTableFilterField(tm2);
                FilterableTableModel filterableTableModel2 = new FilterableTableModel(field2.getDisplayTableModel());
                if (dates.length > 1) {
                    aggregatedColumnNames = new String[]{"Quartal", "AKZ", "Datum"};
                } else {
                    aggregatedColumnNames = new String[]{"AKZ", "Datum"};
                }
                return new ZeitprofilTable(filterableTableModel2, aggregatedColumnNames, dates);
            case "Heilmittel-Verordnungsstatistik":
                TableModel tm3 = TableModelHandler.createHESTTableModelFromDB(timePeriod, dates);
                QuickTableFilterField field3 = new QuickTableFilterField(tm3);
                FilterableTableModel filterableTableModel3 = new FilterableTableModel(field3.getDisplayTableModel());
                aggregatedColumnNames = new String[]{"PNR"};
                if(dates.length>1){
                	aggregatedColumnNames = new String[]{"Zeitraum", "PNR"};
                }
                return new HESTTable(filterableTableModel3, aggregatedColumnNames);
        }
        // An unrecognised type ends here, and done then fires "RESULT" with a null table.
        return null;
    }

    @Override
    protected void done() {
        try {
        	if (!isCancelled()){
	            // get rethrows any exception from doInBackground wrapped in an ExecutionException.
	            AggregateTable aggregateTable = get();
	            firePropertyChange("RESULT", this, aggregateTable);
        	}else{
        		firePropertyChange("CANCELED", this, 1);
        	}
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            // The ExecutionException is unwrapped to the exception thrown by the loader, so both
            // the log and the message refer to the real failure.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            // Failures of type MumpsExecuteException are logged only as warnings; everything else
            // is logged as severe.
            Level level = cause instanceof MumpsExecuteException ? Level.WARNING : Level.SEVERE;
            Statistik.evaClient.getLogger().log(level, cause.getMessage(),cause);
            // Listeners always receive a non-null text, with a fixed German fallback when the
            // cause carries no message.
            String message = cause.getMessage() != null ? cause.getMessage() : "Die Statistik konnte aufgrund fehlerhafter oder unvollständiger Daten nicht angezeigt werden.";
            firePropertyChange("ERROR", this, message);
        } 
    }

}
