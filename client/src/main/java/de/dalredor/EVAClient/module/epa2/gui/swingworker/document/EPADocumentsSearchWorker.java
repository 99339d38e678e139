/*
 * Background task whose work step returns null at once, sending no events.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.document;

import javax.swing.SwingWorker;

public class EPADocumentsSearchWorker extends SwingWorker {

    @Override
    protected Void doInBackground() throws Exception {
        return null;
    }
}
