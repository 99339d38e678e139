/*
 * Gives a JideButton the green title color as its text color while it has keyboard focus, and
 * white text once focus leaves.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.sidebarlisteners;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class RegularFocusListener implements FocusListener {
    @Override
    public void focusGained(FocusEvent e) {
        // The event source is cast without a check, so this listener may only be added to
        // JideButton instances; any other component throws ClassCastException.
        JideButton button = (JideButton) e.getSource();
        button.setForeground(ColorProvider.GREEN_TITLE_COLOR);
    }

    @Override
    public void focusLost(FocusEvent e) {
        JideButton button = (JideButton) e.getSource();
        button.setForeground(Color.WHITE);
    }
}
