package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups for starting a Viomedi video consultation from a waiting-room entry: the meeting ID is
 * piece 7 of the stored entry, its PIN ^VIOMEDI("meeting",id,"pin"). Both answer "" when there is
 * none or the server can't be read.
 */
public interface ViomediActioning
{

    default String getViomediID(EVAConnector connector, Logger logger, String tvUCI, WartezimmerEintrag eintrag)
    {
        try
        {
            return connector.executeCommand(tvUCI, "W $P($G(" + eintrag.getReferenz() + "),\"^\",7)").trim();
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.WARNING, "Fehler beim Lesen der Viomedi-ID", ex);
            return "";
        }
    }

    default String getViomediPIN(EVAConnector connector, Logger logger, String tvUCI, String viomediID)
    {
        try
        {
            return connector.executeCommand(tvUCI, "W $G(^VIOMEDI(\"meeting\",\"" + MumpsHelper.escapeQuotationMarks(viomediID) + "\",\"pin\"))").trim();
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.WARNING, "Fehler beim Lesen der Viomedi-PIN", ex);
            return "";
        }
    }
}
