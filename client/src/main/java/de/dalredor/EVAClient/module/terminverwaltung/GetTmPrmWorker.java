/*
 * Loads a set of globals from the server off the event thread and reports them through a property
 * change. doInBackground may first wait, then runs a server command that returns a global ID,
 * reads the globals stored under that ID and kills them. done() then fires "DONE" with the result,
 * or with null after any failure or cancellation. A listener must be registered before the worker
 * finishes or it misses the event.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class GetTmPrmWorker extends SwingWorker<Globals, Void> {
  private final EVAClient evaClient;
  private final Logger logger;
  private final long delay;

  public GetTmPrmWorker(EVAClient evaClient, long delay) {
    this.evaClient = evaClient;
    this.logger = evaClient.getLogger();
    this.delay = delay;
  }

  @Override
  protected Globals doInBackground() throws Exception {
    // A positive delay postpones the server call; an interrupt during the sleep cancels the
    // worker, so get() in done() throws CancellationException and the result stays null.
    if (delay > 0) {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException ex) {
        cancel(true);
        return null;
      }
    }
    Globals tmPrmGlobals = null;
    try {
      EVAConnector connector = evaClient.getEVAConnector();
      if (connector == null || connector.getEVADirect() == null) {
        // Thrown only to reach the catch below, which logs it and leaves the result null.
        throw new RemoteException("Es besteht keine Datenbankverbindung.");
      }
      String tmuci = evaClient.getTmUCI();
      String cmd = (new StringBuilder()).append("W $$SETTMV1^UTIL2(\"").
              append(tmuci).append("\")").toString();

      // The trimmed command output is the ID of the temporary entry; an empty reply means there is
      // nothing to load.
      String globalID = connector.executeCommandWithoutStringTranslation(tmuci, cmd).trim();
      if (globalID.isEmpty()) {
        return null;
      }

      // The entry is read before it is killed; swapping the two calls would delete the data before
      // it is fetched.
      tmPrmGlobals = connector.getGlobals(tmuci, "K200", 5, new String[]{globalID});
      connector.killGlobal(tmuci, "^K200", new String[]{globalID});
    } catch (RemoteException ex) {
      // Failures are logged and the method returns null instead of throwing.
      logger.log(Level.WARNING, "", ex);
    } catch (MumpsExecuteException ex) {
      logger.log(Level.WARNING, "", ex);
    }
    return tmPrmGlobals;
  }

  @Override
  protected void done() {
    Globals tmPrmGlobals = null;
    try {
      // Cancellation and interruption leave the result null without logging, while an exception
      // thrown in doInBackground is logged.
      tmPrmGlobals = get();
    } catch (CancellationException | InterruptedException ignore) {
    } catch (ExecutionException ex) {
      logger.log(Level.WARNING, "", ex);
    }

    // With a null old value the event is always delivered, even when the result itself is null.
    firePropertyChange("DONE", null, tmPrmGlobals);
  }
}
