package de.dalredor.EVAClient.module.notfall.tools;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Mit diesem Interface lassen sich anonymen Klassen sparen, für die generelle Wiederverwendbarkeit. Alle Events werden an die {@code updatePerformed(DocumentEvent)} Methode weitergereicht, statt die einzelnen Events getrennt zu behandeln.
 */
public interface DocumentWrapper extends DocumentListener {
    /**
     * All three event kinds go to updatePerformed. An implementation, including a lambda, only has
     * to supply that one method.
     */
    @Override
    default void insertUpdate(DocumentEvent e) {
        updatePerformed(e);
    }

    @Override
    default void removeUpdate(DocumentEvent e) {
        updatePerformed(e);
    }

    @Override
    default void changedUpdate(DocumentEvent e) {
        updatePerformed(e);
    }

    /**
     * Wird bei JEDEM Update ausgeführt, egal wie sich das Eingabefeld ändert
     * (Löschen kann auch {@code removeUpdate()}, sowie {@code changedUpdate()} triggern)
     */
    void updatePerformed(DocumentEvent e);
}
