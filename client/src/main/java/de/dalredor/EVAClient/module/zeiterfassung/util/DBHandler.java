/*
 * Runs command strings against the EVA connector in one of two UCIs, the client's current one or
 * its Zerf one, and returns the command's text reply. Both methods follow the same pattern.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;

public class DBHandler {
    
    /*
    * Ruft Executekommando in der aktuellen UCI auf
    */
    public static String executeCommandInCurrentUCI(String befehl) {
        // Stays the empty string when the call throws, so a failed call returns the same value as
        // an empty reply; the exception is only logged.
        String result = "";
        try {
            result = Zeiterfassung.evaClient.getEVAConnector().executeCommand(Zeiterfassung.evaClient.getUCI(), befehl);
        } catch (RemoteException | MumpsExecuteException ex) {
            Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return result;
    }
    
    /*
    * Ruft Executekommando in der ZERF UCI auf
    */
    public static String executeCommandInZerfUCI(String befehl) {
        String result = "";
        try {
            // Same as executeCommandInCurrentUCI except for the target, taken from getZerfUCI().
            result = Zeiterfassung.evaClient.getEVAConnector().executeCommand(Zeiterfassung.evaClient.getZerfUCI(), befehl);
        } catch (RemoteException | MumpsExecuteException ex) {
            Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return result;
    }
}
