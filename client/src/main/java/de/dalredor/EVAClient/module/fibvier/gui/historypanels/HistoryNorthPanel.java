/*
 * Title bar that shows "Verlauf von" followed by the patient name taken from FIBVier.evaClient, in
 * the white title font on turquoise. The name is read once at construction, so a panel already
 * built never picks up a later change.
 */
package de.dalredor.EVAClient.module.fibvier.gui.historypanels;

import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HistoryNorthPanel extends JPanel {
    public HistoryNorthPanel(){
        super(new MigLayout());
        this.setBackground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        final var verlaufLabel = new JLabel("Verlauf von " + FIBVier.evaClient.getPatientName());
        verlaufLabel.setFont(FibConstants.TITLE_FONT);
        verlaufLabel.setForeground(Color.WHITE);
        add(verlaufLabel);
    }
}
