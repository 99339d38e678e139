/*
 * Runs single statements through an EVAConnector and turns its failures into an empty result.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.helper;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

@SuppressWarnings("ClassWithoutLogger")
public final class DatabaseConnection 
{
    private DatabaseConnection() { }
    
    /**
     * Executes the statement within the given uci. On MumpsExecuteException or RemoteException the
     * message goes to standard error and "" is returned, so an empty result means either no output
     * or a failure.
     */
    public static String getCommand(final EVAConnector connector, final String uci, final String statement) 
    {
        String response = "";
        try 
        {
            response = connector.executeCommand(uci, statement);
             
        } catch (final MumpsExecuteException | RemoteException ex) {
              System.err.println(ex.getMessage());
        }
        return response;
    }
}
