/*
 * Runs the appointment request off the Swing event thread and reports through property-change
 * events. doInBackground fires PROGRESS 0 and a wait message, then delegates to
 * Misc.getAppointments with this worker. Once that finishes, done fires RESULT with the returned
 * string, or with "99" when the call threw.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.work;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.swing.SwingWorker;

public class GetAppointmentsWorker extends SwingWorker<String, Void> {

	private final EVAConnector evaConnector;
	private final Logger logger;
	private final String uci;
	private final String base64EncodedMsgBundle;
	private Session session;

	public GetAppointmentsWorker(final EVAConnector evaConnector, final Logger logger, final String uci, final String base64EncodedMsgBundle, final Session session) {
		super();
		this.evaConnector = evaConnector;
		this.logger = logger;
		this.uci = uci;
		this.base64EncodedMsgBundle = base64EncodedMsgBundle;
		this.session = session;
	}

	@Override
	protected String doInBackground() throws Exception {
		firePropertyChange("PROGRESS", null, 0);
        firePropertyChange("PUBLISH", null, "Bitte haben Sie einen Augenblick Geduld ...");

        // The worker itself is passed along, so the called code can reach this worker while it
        // runs.
        return Misc.getAppointments(evaConnector, logger, uci, base64EncodedMsgBundle, session, this);
	}

	@Override
	protected void done() {
		String retVal = null;
		try {
			// get() rethrows a failure of doInBackground wrapped in ExecutionException, which is
			// caught below.
			retVal = get();
		} catch (CancellationException | InterruptedException ignore) {
			logger.log(Level.FINE, "eTS Abbruch der TSS-Abrechnungsinformation-Anforderung");
			// The finally block still runs after this return, so RESULT also fires on cancellation
			// or interruption, carrying null.
			return;
		} catch (ExecutionException e) {
			logger.log(Level.WARNING, "eTS Fehler bei der TSS-Abrechnungsinformation-Anforderung", e);
			// error result code
			retVal = "99";
		} finally {
			// Listeners can tell the outcomes apart by value: the returned string, "99" after a
			// failure, or null after cancellation.
			firePropertyChange("RESULT", null, retVal);
		}
	}
}
