package de.dalredor.EVAClient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;

/**
 * The progress dialog's result when its worker ends before the dialog is shown.
 */
class ProgressDialogTest {

	@Test
	void workerEndingBeforeTheDialogShowsKeepsItsReportedResult() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// reports its result in done(), as the eTerminservice and AWSST workers do
		SwingWorker<String, Void> worker = new SwingWorker<>() {
			@Override
			protected String doInBackground() {
				return "raw";
			}

			@Override
			protected void done() {
				firePropertyChange("RESULT", null, "reported");
			}
		};
		AtomicReference<Object> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			worker.execute();
			try {
				// the worker ends while the event thread is busy: done() waits in the event queue
				worker.get();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			result.set(new ProgressDialog(null, worker, null, null, true, null, true, "Test", "Test", "bitte warten").showDialog());
		});
		assertEquals("reported", result.get());
	}
}
