package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change Listener für die Übergänge bei Mouse-In / Out
 *
 */
public class SidebarButtonChangeListener implements ChangeListener {

    /**
     * Both flags belong to this listener instance. delegateRenderPanel sets active to true after
     * the sidebar has reset its listeners.
     */
    private boolean isActive = false;
    private boolean error = false;

    /**
     * Setzt den Aktiv-Status des Buttons
     * @param active boolean
     */
    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * Setzt den Error-Status des Buttons
     * @param error boolean
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Getter Error Status
     * @return boolean
     */
    public boolean getError() {
        return this.error;
    }

    /**
     * Setzen der Farben im State
     * @param e Event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        JideButton sidebarButton = (JideButton) e.getSource();
        // Every call first resets to the base look: no fill, and red or white text. This way a
        // button that is no longer active loses its green fill.
        sidebarButton.setForeground(error ? Color.RED: Color.WHITE);
        sidebarButton.setBackground(null);
        sidebarButton.setOpaque(false);

        // Later checks overwrite earlier ones, so rollover wins over active, and active wins over
        // pressed. For example, an active error button under the mouse gets red text on a green
        // background.
        if (sidebarButton.getModel().isPressed()) {
            sidebarButton.setForeground(ColorProvider.GREEN_TITLE_COLOR);
        }
        if (isActive) {
            sidebarButton.setForeground(error ? Color.ORANGE: Color.WHITE);
            sidebarButton.setOpaque(true);
            sidebarButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        }
        if (sidebarButton.getModel().isRollover()) {
            sidebarButton.setForeground(error ? Color.RED: ColorProvider.GREEN_TITLE_COLOR);
        }
    }
}
