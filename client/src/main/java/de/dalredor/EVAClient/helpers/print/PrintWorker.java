/*
 * Runs J2Printer14.print on the SwingWorker background thread, optionally redirecting output to a
 * file through a Destination attribute, and hides the given dialog when the work ends.
 */
package de.dalredor.EVAClient.helpers.print;

import com.wildcrest.j2printerworks.J2Printer14;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.standard.Destination;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

/**
 * Druckt im Hintergrund, während der (modale) Fortschrittsdialog angezeigt wird, und schließt ihn
 * danach. Mit Dateipfad wird ohne Druckdialog in diese PDF-Datei gedruckt.
 */
public class PrintWorker extends SwingWorker<Void, Void> {

	/**
	 * The printer is passed in, so its attribute set may be shared with other print jobs.
	 */
	private final J2Printer14 printer;
	private final JDialog dialog;
	private final Logger logger;
	private final String pdfPath;

	public PrintWorker(J2Printer14 printer, JDialog dialog, Logger logger) {
		this(printer, dialog, logger, null);
	}

	public PrintWorker(J2Printer14 printer, JDialog dialog, Logger logger, String pdfPath) {
		this.printer = printer;
		this.dialog = dialog;
		this.logger = logger;
		this.pdfPath = pdfPath;
	}

	@Override
	protected Void doInBackground() {
		// For a PDF path, the print dialog is turned off and a file Destination is added, so the
		// job goes straight to that file.
		if (pdfPath != null) {
			printer.setPrintDialogUsed(false);
			printer.getPrintRequestAttributeSet().add(new Destination(new File(pdfPath).toURI()));
		}
		try {
			printer.print();
		} catch (IllegalStateException ex) {
			logger.log(Level.WARNING, "Fehler beim Drucken", ex);
		} finally {
			if (pdfPath != null) {
				// The Destination is removed in finally, even when printing fails, so that later
				// jobs on the same printer are not sent to this file.
				printer.getPrintRequestAttributeSet().remove(Destination.class);
			}
		}
		return null;
	}

	@Override
	protected void done() {
		// done runs on the event dispatch thread after doInBackground has finished, whether or not
		// printing failed, so the progress dialog always closes.
		dialog.setVisible(false);
	}
}
