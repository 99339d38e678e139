/*
 * Loads the reservations of one appointment calendar off the Swing event thread and reports them
 * through property changes. doInBackground asks the server to build a temporary K200 global for
 * the calendar, reads it two levels deep and deletes it. It then turns each "count^code^text"
 * entry into a Reservierung and colours entries whose code has colours in the duration-code
 * globals. "infoText1" and "infoText2" report progress while loading; done() publishes the final
 * texts and then, last, the list as "listReady", which is never null.
 */
package de.dalredor.EVAClient.module.terminverwaltung.reservierung;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class GetReservierungenWorker extends SwingWorker<List<Reservierung>, Void> {
    
    private static final String errorMsg = "Die Termin-Reservierungen konnten nicht vom Server bezogen werden";
    private final EVAClient evaClient;
    private final String terminKalender;
    private final long delay;
    /**
     * infoText1 and infoText2 are filled from the result's header in the background and read in
     * done(), where null means the fallback message is shown.
     */
    private String infoText1;
    private String infoText2;
    
    public GetReservierungenWorker(EVAClient evaClient, String terminKalender, long delay) {
        this.evaClient = evaClient;
        this.terminKalender = terminKalender;
        this.delay = delay;
    }

    @Override
    protected List<Reservierung> doInBackground() throws Exception {
        // The optional delay runs first; an interrupt during it cancels the worker and yields
        // null, so done() shows the interrupted text.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                cancel(true);
                return null;
            }
        }
        
        evaClient.getLogger().log(Level.FINER, "Hole Terminreservierungen: " + terminKalender);
        LinkedList<Reservierung> reservierungen = null;
        try {

            EVAConnector connector = evaClient.getEVAConnector();

            // A missing connection is thrown as RemoteException so it reaches the same catch as
            // server errors: it is logged and null is returned.
            if (connector == null || connector.getEVADirect() == null) {
                throw new RemoteException("Es besteht keine Datenbankverbindung.");
            }
            
            // A null old value makes the change fire even when the text is unchanged; SwingWorker
            // delivers it to listeners on the event thread.
            firePropertyChange("infoText1", null, terminKalender);
            firePropertyChange("infoText2", null, "Reservierungen werden gesucht ...");
            
            String tmuci = evaClient.getTmUCI();
            String cmd = "W $$SETTMV3^UTIL2(\"" + tmuci + "\",\"" + terminKalender + "\")";
            // The command answers with the ID of the temporary global; an empty reply yields null,
            // so done() shows the fallback texts.
            String globalID = connector.executeCommand(tmuci, cmd).trim();
            if (globalID.isEmpty()) {
                return null;
            }
            
            Globals globals = connector.getGlobals(tmuci, "K200", 2, new String[]{globalID});
            // The temporary global is deleted right after reading and before the cancel check, so
            // a cancelled run does not leave it on the server.
            connector.killGlobal(tmuci, "^K200", new String[]{globalID});
            if (isCancelled()) {
                return null;
            }
            
            Globals bhdGlobals = null;
            // Colours are optional: if the duration-code globals cannot be read, the failure is
            // logged and every entry gets null colours.
            try {
                bhdGlobals = MumpsHelper.getBehandlungsdauerKuerzelGlobals(evaClient.getEVAConnector(), evaClient.getTmUCI());
            } catch (RemoteException e) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Beziehen der Behandlungsdauer-Kürzel-Farben", e);
            } catch (MumpsExecuteException e) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Beziehen der Behandlungsdauer-Kürzel-Farben", e);
            }
            
            reservierungen = new LinkedList<Reservierung>();
            
            // Subindex "0" is the header: its own value is the plan stored in every Reservierung,
            // while "0","0" and "0","1" hold the two info texts.
            String tmplan = globals.getValueFromSubindizes(new String[]{"0"});
            this.infoText1 = globals.getValueFromSubindizes(new String[]{"0", "0"});
            this.infoText2 = globals.getValueFromSubindizes(new String[]{"0", "1"});
            
            for (Map.Entry<String, GlobalMap> entry1 : globals.getGlobalMap().getGlobalMap().entrySet()) {
                // The try wraps a whole group, so a non-numeric group key, or a non-numeric count,
                // drops that group's remaining entries and not just one.
                try {
                    String key = entry1.getKey();
                    if (key.equals("0")) {
                        continue;
                    }
                    int gruppe = Integer.parseInt(key);
                    for (Map.Entry<String, GlobalMap> entry2 : entry1.getValue().getGlobalMap().entrySet()) {
                        // An entry must split into exactly three fields, count^code^text;
                        // "3^KU^Kontrolle" gives anzahl 3, bhd "KU" and anlass "Kontrolle".
                        // Because split drops trailing empty fields, "3^KU^" has two fields and is
                        // skipped.
                        String values[] = entry2.getValue().getValue().getValue().split("\\^");
                        if (values.length == 3) {
                            Color vgColor = null;
                            Color hgColor = null;
                            String bhd = values[1];
                            // Colours are looked up only for a non-empty code that has its own
                            // node in the duration-code globals; "FN","VG" gives the foreground
                            // and "FN","HG" the background.
                            if (!bhd.isEmpty() && bhdGlobals != null && bhdGlobals.getGlobalMap().getGlobalMap().get(bhd) != null) {
                                vgColor = MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]{bhd, "FN", "VG"}), evaClient.getLogger());
                                hgColor = MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]{bhd, "FN", "HG"}), evaClient.getLogger());
                            }
                            reservierungen.addLast(new Reservierung(tmplan, gruppe, Integer.parseInt(values[0]), bhd, values[2], vgColor, hgColor));
                        }
                    }
                } catch (NumberFormatException e) {}
            }
        } catch (RemoteException ex) {
            evaClient.getLogger().log(Level.WARNING, errorMsg, ex);
        } catch (MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, errorMsg, ex);
        }
        return reservierungen;
    }

    @Override
    protected void done() {
        List<Reservierung> reservierungen = null;
        // Cancellation and interruption are expected outcomes and are swallowed; only an exception
        // thrown inside doInBackground is logged.
        try {
            reservierungen = get();
        } catch (CancellationException | InterruptedException e) {
        } catch (ExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, errorMsg, e);
        }
        // Without a result the info texts are cleared, so the fallback messages below replace any
        // header text read earlier.
        if (isCancelled() || reservierungen == null) {
            this.infoText1 = null;
            this.infoText2 = null;
        }
        if (reservierungen == null) {
            // Listeners always receive a list and can iterate the "listReady" value without a null
            // check.
            reservierungen = Collections.EMPTY_LIST;
        }

        firePropertyChange("infoText1", null, this.infoText1 != null ? this.infoText1 : "Die Suche wurde unterbrochen");
        firePropertyChange("infoText2", null, this.infoText2 != null ? this.infoText2 : "Keine Reservierungen");
        
        // "listReady" fires after both texts, so the labels are updated before the list is filled.
        firePropertyChange("listReady", null, reservierungen);
    }
    
}
