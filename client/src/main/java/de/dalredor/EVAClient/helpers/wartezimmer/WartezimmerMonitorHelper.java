package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The waiting-room monitor (a display in the waiting room, active when ^WZM("V2Settings","activate")
 * is "X"): its rooms are ^WZM("V2Settings","raum",id)=name; a call is stored as
 * ^WZM("V2Aufruf",n)="patient^Wartezimmer^Raum^$H", which the monitor shows.
 */
public final class WartezimmerMonitorHelper
{

    private WartezimmerMonitorHelper()
    {
    }

    /**
     * Room id to name; empty when none is set or the server can't be read.
     */
    public static HashMap<String, String> getRäume(EVAClient evaClient)
    {
        final HashMap<String, String> räume = new HashMap<>();
        try
        {
            for (Map.Entry<String, GlobalMap> raum : evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "WZM", 1, "V2Settings", "raum").getGlobalMap().getGlobalMap().entrySet())
            {
                if (raum.getValue().getValue() != null)
                {
                    räume.put(raum.getKey(), raum.getValue().getValue().getValue());
                }
            }
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Lesen der Räume des Wartezimmermonitors", ex);
        }
        return räume;
    }

    public static void callPatient(EVAClient evaClient, long patientID, String wartezimmerID, String raumID)
    {
        try
        {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^WZM(\"V2Aufruf\",$I(^WZM(\"V2Aufruf\")))=\"" + patientID + "^" + MumpsHelper.escapeQuotationMarks(wartezimmerID) + "^" + MumpsHelper.escapeQuotationMarks(raumID) + "^\"_$H");
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf auf dem Wartezimmermonitor", ex);
        }
    }
}
