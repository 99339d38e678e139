/*
 * Creates a statistic in a background thread and reports the result to listeners as
 * property-change events. doInBackground calls the HEST or LS creator in DataSourceHandler, chosen
 * by the type string, and done fires "RESULT" with the returned string or "ERROR" with the
 * exception. A cancelled run removes the statistic, identified by type, period and date, through
 * killStatisticFromGlobal.
 */
package de.dalredor.EVAClient.module.statistik.gui.swingworker;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * führt die (datenintensive) Erstellung einer Statistik in einem Hintergrundthread aus
 */
public class CreateStatisticWorker extends SwingWorker<String, Void> {

    private String type;
    private String timePeriod;
    private String dateString;

    public CreateStatisticWorker(String type, String timePeriod, String dateString) {
        this.type = type;
        this.timePeriod = timePeriod;
        this.dateString = dateString;
    }

    @Override
    protected String doInBackground() throws Exception {
    	firePropertyChange("PROGRESS", null, 1);
        String create="";
        // Only the exact type "Heilmittel-Verordnungsstatistik" uses the HEST creator; every other
        // type falls through to the LS creator.
        if (type.equals("Heilmittel-Verordnungsstatistik")) {
            create = DataSourceHandler.createNewHESTData(timePeriod, dateString);
        } else {
        	create = DataSourceHandler.createNewLSData(timePeriod, dateString);
        }
        // A cancel that arrives while the creator runs is only seen here, after creation has
        // returned, so the statistic just written is removed again.
        if (isCancelled()){
        	DataSourceHandler.killStatisticFromGlobal(type, timePeriod, dateString);
        }
        return create;
    }

    @Override
    protected void done() {
        try {
        	if (!isCancelled()){
                String create = get();
                firePropertyChange("RESULT", null, create);
            }else{
            	DataSourceHandler.killStatisticFromGlobal(type, timePeriod, dateString);
            }
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(),ex);
            firePropertyChange("ERROR", null, ex);
        } 
    }

}
