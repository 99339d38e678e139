/*
 * Bottom bar holding a single back button; the "push[]" column constraint pushes it against the
 * right edge.
 */
package de.dalredor.EVAClient.module.fibvier.gui.historypanels;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HistorySouthPanel extends JPanel {
    public HistorySouthPanel(final FIBDialog dialog) {
        super(new MigLayout("", "push[]", ""));
        this.setBackground(Color.WHITE);
        final var cancelButton = new JideButton("Zur\u00fcck");
        // The button can also be triggered from the keyboard with Z.
        cancelButton.setMnemonic(KeyEvent.VK_Z);
        cancelButton.setIcon(FibConstants.goBackIcon);
        cancelButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        // Clicking asks the owning dialog to swap the history view back to its main panel.
        cancelButton.addActionListener(e -> dialog.switchFromHistoryToMainPanel());
        add(cancelButton);
    }
}
