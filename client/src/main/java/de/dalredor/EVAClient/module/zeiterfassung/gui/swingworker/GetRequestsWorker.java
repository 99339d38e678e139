/*
 * Collects absence requests from the time recording system on a background thread and returns them
 * as table rows. Admins get the requests of every code in their scope, with each row carrying a
 * code-and-name label; other users get only their own requests. For each request, a second query
 * fetches its details, and done() passes the rows on as a RESULT event.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * SwingWorker for retrieving the absence requests from ZERF
 */
public class GetRequestsWorker extends SwingWorker<Object[][], Void> {

    //the hashmap with all dkDoku and name
    private Map<String, String> dkNameMap;
    
    
    @Override
    protected Object[][] doInBackground() throws Exception {
        firePropertyChange("PROGRESS", null, 1);
        
        //the list of rows where the infos are stored
        List<List<Object>> dataList = new ArrayList<>();

        // Filled only in the admin branch; rows for non-admins never read it.
        dkNameMap = new HashMap<>();
        
        // For admins, the results of all codes are concatenated, each followed by a newline so
        // lines of different codes stay apart. Admins also pass 1 as a second query argument,
        // which the non-admin call omits.
        String requestInfos = "";
        if (Zeiterfassung.isAdmin) {
            //loop through all dks and get their requests
            String dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
            if (Zeiterfassung.userGroupsActive) { 
                dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
            }
            String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
            for (String dkAndName : dkString.split("\n")) {
                // Empty lines are skipped, but a line without a separator still yields a code with
                // an empty name.
                if(!dkAndName.isEmpty()){
                    String[] dkNameSplit = dkAndName.split("\\$\\&");
                    
                    //the dkDoku
                    String dk = dkNameSplit.length > 0 ? dkNameSplit[0].trim() : "";
                    //the dk name
                    String dkName = dkNameSplit.length > 1 ? dkNameSplit[1].trim() : "";
                    //store in the dictionary
                    dkNameMap.put(dk, dkName);

                    //get the requests of this dk
                    requestInfos = requestInfos + DBHandler.executeCommandInCurrentUCI("W $$getRequestsOfDK^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",1)") + "\n";
                }
            }

        } else {
            //get the requests only for this unique dk
            requestInfos = DBHandler.executeCommandInCurrentUCI("W $$getRequestsOfDK^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\")");
        }

        
        // Each request line has the form code$&second field$&timestamp, with the timestamp in
        // MUMPS $H form; shorter lines, including empty ones, are skipped.
        String[] requestInfoArray = requestInfos.split("\n");
        for (String request : requestInfoArray) {
            List<Object> lineData = new ArrayList<>();
            String[] requestSplit = request.trim().split("\\$\\&");
            if (requestSplit.length >= 3) {
                // The $H value is converted through a Calendar into a LocalDateTime in that
                // calendar's time zone.
                Calendar timeStampCalendar = MumpsHelper.getCalendarFromHorolog(requestSplit[2]);
                LocalDateTime timeStamp = LocalDateTime.ofInstant(timeStampCalendar.toInstant(), timeStampCalendar.getTimeZone().toZoneId());
                lineData.add(timeStamp);
                lineData.add(requestSplit[1]);
                // Only admins get the code column, so admin rows have one cell more and every
                // later cell shifts right by one.
                if (Zeiterfassung.isAdmin) {
                    String dk = requestSplit[0];
                    lineData.add(dk + " (" + dkNameMap.get(dk) + ")");
                }
                // The three fields of the request line together identify the request for the
                // detail query.
                String command = "W $$getRequestDetails^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(requestSplit[0]) + "\",\"" + MumpsHelper.escapeQuotationMarks(requestSplit[1]) + "\",\"" + MumpsHelper.escapeQuotationMarks(requestSplit[2]) + "\")";
                String requestDetails = DBHandler.executeCommandInCurrentUCI(command);
                String[] requestDetailsSplit = requestDetails.split("\\$\\&");
                // split always yields at least one element, so the first detail field is always
                // added. The reason and third field are added only when present, so rows range
                // from three to six cells.
                lineData.add(requestDetailsSplit[0]);

                //If the reason for the request is empty the following lines won't be executed
                if(requestDetailsSplit.length > 1){
                    // Both real line breaks and $LINESPLIT& markers become HTML breaks.
                    String reason = "<html>" + requestDetailsSplit[1].replace("\n", "<br>").replace("$LINESPLIT&", "<br>") + "</html>";
                    lineData.add(reason);

                    if(requestDetailsSplit.length > 2){
                        lineData.add(requestDetailsSplit[2]);
                    }
                }

                dataList.add(lineData);
            }
        }

        //Create the actual 2-dimensional array and pass it to the 
        //object-array we return
        Object[][] data = new Object[dataList.size()][];
        for (int i = 0; i < dataList.size(); i++) {
            List<Object> row = dataList.get(i);
            data[i] = row.toArray(new Object[]{});
        }
        return data;
    }
    
    @Override
    protected void done(){
        
        try {
            // An exception from doInBackground surfaces here as an ExecutionException and is only
            // logged, so listeners receive neither RESULT nor CANCELED.
            if (!isCancelled()) {
                //pass the object-array, that contains the queried data,
                //to the property change listeners
                firePropertyChange("RESULT", this, get());
        
            } else {
                firePropertyChange("CANCELED", this, 1);
            }
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

}
