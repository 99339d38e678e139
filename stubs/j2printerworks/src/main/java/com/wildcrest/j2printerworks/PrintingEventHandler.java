// Stand-in for J2PrinterWorks' PrintingEventHandler: turns the progress events of J2Printer14
// into printingStart/pageDone/printingDone calls on the Swing event thread.
package com.wildcrest.j2printerworks;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public abstract class PrintingEventHandler implements PropertyChangeListener {

    public void printingStart() {
    }

    /** @param pageNumber number of sheets printed so far */
    public void pageDone(int pageNumber) {
    }

    public void printingDone() {
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Runnable aufruf = switch (event.getPropertyName()) {
            case "printingStart" -> this::printingStart;
            case "pageDone" -> () -> pageDone((Integer) event.getNewValue());
            case "printingDone" -> this::printingDone;
            default -> null;
        };
        if (aufruf == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            aufruf.run();
        } else {
            SwingUtilities.invokeLater(aufruf);
        }
    }
}
