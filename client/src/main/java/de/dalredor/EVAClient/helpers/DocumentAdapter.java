/*
 * Lets a DocumentListener be written as one method: insert, remove and attribute-change callbacks
 * all pass their event to executeOnUpdate.
 */
package de.dalredor.EVAClient.helpers;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public interface DocumentAdapter extends DocumentListener {
    @Override
    default void insertUpdate(DocumentEvent e) {
        executeOnUpdate(e);
    }

    @Override
    default void removeUpdate(DocumentEvent e) {
        executeOnUpdate(e);
    }

    @Override
    default void changedUpdate(DocumentEvent e) {
        executeOnUpdate(e);
    }

    void executeOnUpdate(DocumentEvent e);
}
