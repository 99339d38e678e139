/*
 * Opens a local file in the desktop's default browser on a SwingWorker background thread and logs
 * any failure. Call setFile before execute; where Desktop is unsupported, nothing happens.
 */
package de.dalredor.EVAClient.module.notfall.tools;

import java.awt.Desktop;
import java.io.File;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public final class Browser extends SwingWorker<Void, Void> {
	private static Logger		logger;
	private File			file;

	public Browser(final Logger loggerIn) {
		Browser.logger = loggerIn;
	}

	public void setFile(final File fileIncoming) {
		this.file = fileIncoming;
	}

	@Override
	protected Void doInBackground() throws Exception {
		if (Desktop.isDesktopSupported()) {
			try {
				// create a new URI with the current file
				Desktop.getDesktop().browse(this.file.toURI());
			} catch (final MalformedURLException ex) {
				Browser.logger.log(Level.SEVERE, "Die HTML-Datei konnte nicht geöffnet werden", ex);
			}
		}
		return null;
	}

	@Override
	protected void done() {
		try {
			// get rethrows anything doInBackground threw, such as an IOException from browse or a
			// null file, wrapped in ExecutionException, so it is logged here.
			this.get();
		} catch (InterruptedException | ExecutionException ex) {
			Browser.logger.log(Level.WARNING, ex.getMessage());
		}
	}

}
