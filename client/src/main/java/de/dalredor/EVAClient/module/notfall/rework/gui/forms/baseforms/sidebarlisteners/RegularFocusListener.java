package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Custom Focus Listener für vollwertige Buttons beim Fokus
 *
 */
public class RegularFocusListener implements FocusListener {

    /**
     * Ändere Textfarbe auf grün, wenn Button Fokus erhält
     *
     * @param e Event
     */
    @Override
    public void focusGained(FocusEvent e) {
        // The source must be a JideButton, otherwise the cast throws ClassCastException.
        JideButton jb = (JideButton) e.getSource();
        jb.setForeground(ColorProvider.GREEN_TITLE_COLOR);
    }

    /**
     * Ändere Textfarbe auf weiß, wenn Button Fokus verliert
     *
     * @param e Event
     */
    @Override
    public void focusLost(FocusEvent e) {
        JideButton jb = (JideButton) e.getSource();
        // White is also the base text colour that SidebarButtonChangeListener uses for a button
        // without error.
        jb.setForeground(Color.WHITE);
    }
}
