package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Custom Focus Listener für Error Button beim Fokus
 *
 */
public class ErrorFocusListener implements FocusListener {

    /**
     * Ändere Textfarbe auf grün, wenn Button Fokus erhält
     *
     * @param e Event
     */
    @Override
    public void focusGained(FocusEvent e) {
        // The source must be a JideButton; attaching this listener to another component throws
        // ClassCastException on the first focus change.
        JideButton jb = (JideButton) e.getSource();
        jb.setForeground(ColorProvider.GREEN_TITLE_COLOR);
    }

    /**
     * Ändere Textfarbe auf gelb, wenn Button Fokus verliert
     *
     * @param e Event
     */
    @Override
    public void focusLost(FocusEvent e) {
        JideButton jb = (JideButton) e.getSource();
        // Yellow on focus loss keeps error buttons apart from regular ones, which go back to
        // white.
        jb.setForeground(Color.YELLOW);
    }
}
