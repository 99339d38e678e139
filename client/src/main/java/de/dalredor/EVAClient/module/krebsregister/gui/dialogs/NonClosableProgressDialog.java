/*
 * Makes a progress dialog that the user cannot close. The constructor removes every window
 * listener registered so far, including those of the superclass. It then installs one that only
 * shows an error message on a close attempt.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/*
 * Progress dialog that cannot be closed by the user; a close attempt only shows a warning.
 */
public class NonClosableProgressDialog extends ProgressDialog {
	
	public NonClosableProgressDialog(EVAClientInterface evaClient, SwingWorker workerThread, Component parent,
			 Point location, boolean cancelAllowed, Object returnValueOnCancel, boolean indeterminate, String title, String subTitle, String message) {
		super(evaClient, workerThread, parent, location, cancelAllowed, returnValueOnCancel, indeterminate, title, subTitle, message);
		/* Make dialog non closable */
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    	// The listeners are removed so that no close handling from the superclass runs on a close
    	// attempt.
    	for (WindowListener wl: this.getWindowListeners()) {
            this.removeWindowListener(wl);
        }
    	this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", "Es ist nicht erlaubt, diesen Dialog zu schließen");
            }
        });
	}
}
