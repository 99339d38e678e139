/*
 * Restyles a sidebar JideButton on every change of its button state, using two flags set from
 * outside: whether the button is the active entry and whether it is marked with an error.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.sidebarlisteners;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SidebarButtonChangeListener implements ChangeListener {

    private boolean isActive = false;
    private boolean error = false;

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean getError() {
        return error;
    }

    /**
     * Later steps overwrite earlier ones, so rollover beats active, which beats pressed. Example:
     * active, error and rollover together give red text on an opaque green background.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        JideButton sidebarButton = (JideButton) e.getSource();
        sidebarButton.setForeground(error ? Color.RED : Color.WHITE);
        sidebarButton.setBackground(null);
        sidebarButton.setOpaque(false);
        if (sidebarButton.getModel().isPressed()) {
            sidebarButton.setForeground(ColorProvider.GREEN_TITLE_COLOR);
        }
        if (isActive) {
            sidebarButton.setForeground(error ? Color.ORANGE : Color.WHITE);
            sidebarButton.setOpaque(true);
            sidebarButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        }
        if (sidebarButton.getModel().isRollover()) {
            sidebarButton.setForeground(error ? Color.RED : ColorProvider.GREEN_TITLE_COLOR);
        }
    }
}
