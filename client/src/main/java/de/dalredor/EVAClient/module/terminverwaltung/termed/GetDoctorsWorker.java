/*
 * Fetches the doctor list from the MUMPS backend on a SwingWorker background thread and hands the
 * result to property-change listeners. doInBackground checks the connection and the appointment
 * UCI. If forceUpdate is set, it first writes a job entry under ^TMPRM to request a refresh. It
 * then polls $$DOCLIST^TMUTIL5 every five seconds until a global ID comes back, reads the ^K200
 * subtree under that ID, deletes it, and builds Doctor objects keyed by subscript. A "PUBLISH"
 * event carries a status text, and done fires "RESULT" with the map as new value and any error
 * text as old value.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * Lädt im Hintergrund die aktuelle Ärzteliste
 *
 */
public class GetDoctorsWorker extends SwingWorker<Map<String, Doctor>, Void> {

    private final EVAClient evaClient;
    /**
     * Not final because doInBackground clears it after sending the refresh request once, so later
     * passes of the loop only poll.
     */
    private boolean forceUpdate;

    public GetDoctorsWorker(EVAClient evaClient, boolean forceUpdate) {
        this.evaClient = evaClient;
        this.forceUpdate = forceUpdate;
    }

    @Override
    protected Map<String, Doctor> doInBackground() throws Exception {
        EVAConnector evaConnector = evaClient.getEVAConnector();
        // These checks run before any backend call; the exceptions thrown here reach done wrapped
        // in an ExecutionException.
        if (evaConnector == null || evaConnector.getEVADirect() == null) {
            throw new RemoteException("Es besteht keine Datenbankverbindung");
        }
        final String tmuci = evaClient.getTmUCI();
        if (tmuci.isEmpty()) {
            throw new MumpsExecuteException("Es ist kein Termin-UCI gesetzt");
        }

        Map<String, Doctor> doctors = new HashMap<>();

        String globalID = "";

        int waitTime = 0;
        // publish current status
        firePropertyChange("PUBLISH", null, "Bitte haben Sie etwas Geduld");
        // waitTime grows by 5 after each 5-second sleep, so the loop makes at most six passes
        // (waitTime 0 to 25); with forceUpdate the first pass only sends the job request, leaving
        // five polls.
        while (!isCancelled() && waitTime < 30 && globalID.isEmpty()) {
            if (forceUpdate) {
                // request a server-side update of the doctor list via ^TMPRM
                forceUpdate = false;
                // This command goes out with "EVA" as the first argument, while the polling below
                // passes the UCI.
                String cmd = "S ^TMPRM(\"JOB\",\"TERMED_GET_DOCTORS\",\""
                    + tmuci + "\")=\"\"";
                evaConnector.executeCommandWithoutStringTranslation("EVA",
                    cmd);
            } else {
                String cmd = "W $$DOCLIST^TMUTIL5(\"" + tmuci + "\")";
                // call the terminverwaltung MUMPS backend methode for fetching
                // the doctor list
                globalID = evaConnector
                    .executeCommandWithoutStringTranslation(tmuci, cmd)
                    .trim();
                // An empty reply means the list is not ready yet, so control falls through to the
                // sleep and the next poll.
                if (!globalID.isEmpty()) {
                    // when we get a global ID back from the MUMPS backend, we
                    // can get the doctor data from the ^K200 global by using
                    // this ID
                    Globals data = evaConnector.getGlobals(tmuci, "K200", 3,
                        new String[] { globalID });
                    // after fetching the data from the globals we delete the
                    // global immediately
                    evaConnector.killGlobal(tmuci, "^K200",
                        new String[] { globalID });

                    // Each top-level subscript under the ID is taken as a doctor ID; a missing
                    // titel, last_name or first_name node becomes an empty string.
                    GlobalMap globMap = data.getGlobalMap();
                    for (Map.Entry<String, GlobalMap> entry : globMap.getGlobalMap()
                        .entrySet()) {
                        String doctorID = entry.getKey();
                        GlobalMap docData = entry.getValue();
                        if (docData == null) {
                            continue;
                        }
                        GlobalMap titel = docData.getGlobalMap().get("titel");
                        GlobalMap lastName = docData.getGlobalMap()
                            .get("last_name");
                        GlobalMap firstName = docData.getGlobalMap()
                            .get("first_name");
                        Doctor doctor = new Doctor(doctorID, null,
                            titel != null ? titel.getValue().getValue() : "",
                            lastName != null
                                ? lastName.getValue().getValue()
                                : "",
                            firstName != null
                                ? firstName.getValue().getValue()
                                : "",
                                null, null, null);
                        doctors.put(doctorID, doctor);
                    }
                    // Returns at the first non-empty ID, even if the subtree held no doctors.
                    return doctors;
                }
            }
            // wait a moment for the next try
            Thread.sleep(5000);
            waitTime += 5;
        }
        // Reached on timeout or cancellation, with the map still empty.
        return doctors;
    }

    @Override
    protected void done() {
        // Stays null unless the background work failed; it is sent as the old value of the RESULT
        // event.
        String errorMsg = null;
        // Default so RESULT carries an empty map rather than null when the worker was cancelled or
        // failed.
        Map<String, Doctor> doctorMap = Collections.emptyMap();
        // done runs after doInBackground has finished, so get returns at once or throws its
        // outcome.
        try {
            doctorMap = get();
        } catch (CancellationException | InterruptedException e) {
            // nothing more to do
        } catch (ExecutionException e) {
            // The cause's message is appended so the logged and published text names the backend
            // error.
            errorMsg = "Die Arztdaten konnten nicht vom Server bezogen werden " + e.getMessage();
            evaClient.getLogger().log(Level.WARNING, errorMsg, e);
        } finally {
            // publish the valid or empty doctorMap
            firePropertyChange("RESULT", errorMsg, doctorMap);
        }
    }
}
