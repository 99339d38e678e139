/*
 * Turquoise header bar with two white buttons that delegate to the owning dialog's
 * switchToHistoryPanel and switchToSettingsPanel. It keeps no state beyond the two buttons.
 */
package de.dalredor.EVAClient.module.fibvier.gui.fibpanels;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel enabling the user to choose between showing the history of FIB-scores or the settings-panel
 */
public class FibNorthPanel extends JPanel {

    private final JideButton verlaufButton;
    private final JideButton settingsButton;

    public FibNorthPanel(FIBDialog dialog) {
        // The push gap before the two columns moves both buttons to the right edge.
        super(new MigLayout("", "push[][]", ""));
        this.setBackground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        verlaufButton = new JideButton("Verlauf");
        verlaufButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        verlaufButton.setOpaque(true);
        verlaufButton.setBackground(Color.WHITE);
        verlaufButton.setIcon(FibConstants.historyIcon);
        // V matches the first letter of "Verlauf", so the look and feel can underline it and open
        // the history with the platform's mnemonic key.
        verlaufButton.setMnemonic(KeyEvent.VK_V);
        verlaufButton.addActionListener(e -> {
            dialog.switchToHistoryPanel();
        });

        settingsButton = new JideButton("Einstellungen");
        settingsButton.setIcon(FibConstants.settingsIcon);
        settingsButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        settingsButton.setOpaque(true);
        settingsButton.setBackground(Color.WHITE);
        // E matches the first letter of "Einstellungen", the same way V does for the history
        // button.
        settingsButton.setMnemonic(KeyEvent.VK_E);
        settingsButton.addActionListener(e -> {
            dialog.switchToSettingsPanel();
        });

        add(verlaufButton, "");
        add(settingsButton, "");
    }
}
