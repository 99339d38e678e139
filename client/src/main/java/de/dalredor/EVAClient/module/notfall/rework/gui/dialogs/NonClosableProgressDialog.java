/*
 * A progress dialog that the user cannot close with the window's close button. The constructor
 * lets the inherited ProgressDialog set itself up first. It then turns the default close operation
 * off and removes every window listener registered up to that point. In their place it adds a
 * single listener that answers a close attempt with a warning notice.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class NonClosableProgressDialog extends ProgressDialog {

    public NonClosableProgressDialog(final EVAClientInterface evaClient, SwingWorker workerThread, Component component, Point location, boolean cancelable, Object returnValueOnCancel, boolean indeterminate, String title, String subTitle, String message) {
        super(evaClient, workerThread, component, location, cancelable, returnValueOnCancel, indeterminate, title, subTitle, message);

        // With DO_NOTHING_ON_CLOSE the window stays open on a close attempt, and only the window
        // listeners react to it.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // This runs after super(...), so it also drops listeners added by the superclass
        // constructor; listeners added after this loop are kept.
        for (WindowListener wl : this.getWindowListeners()) {
            removeWindowListener(wl);
        }

        addWindowListener(new WindowAdapter() {
            // Prevent the X button also to be clicked
            public void windowClosing(WindowEvent we) {
                // The dialog itself stays open; showing this notice is the only reaction to the
                // close attempt.
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.OK_OPTION,"Notfalldatenmanagement", "Achtung", "Es ist nicht erlaubt, diesen Dialog zu schließen");
            }
        });
    }


}
