/*
 * Runs one search off the caller's thread: it appends the stored text to a fixed command prefix
 * and sends it to the client's terminal under the client's current UCI. A failed call is logged as
 * a warning and never thrown.
 */
package de.dalredor.EVAClient.eastside.suche;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;

public class FallaktenThread implements Runnable {

    private EVAClient evaClient = null;
    private String text = null;

    public FallaktenThread(EVAClient evaClient, String text) {
        this.evaClient = evaClient;
        this.text = text;
    }

    @Override
    public void run() {
        // A missing client or a null or empty text makes the run do nothing, so no command goes
        // out.
        if (this.evaClient != null && this.text != null && !this.text.isEmpty()) {
            try {
                this.evaClient.executeInTerminal(this.evaClient.getUCI(), false, "k f #" + this.text);
            } catch (MumpsExecuteException | RemoteException ex) {
                this.evaClient.getLogger().log(Level.WARNING, "Fallakte konnte nicht durchsucht werden "
                        + "(Befehl: \"" + this.text + "\")");
            }
        }
    }
}
