/*
 * Context menu with a single item that opens the Details dialog for the row selected when the menu
 * is built.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui;

import de.dalredor.EVAClient.EVAClientInterface;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Kontextmenü der Tabelle: Details des Termins unter dem Mauszeiger.
 */
class BillingActions extends JPopupMenu {

    private static final long serialVersionUID = 1L;

    BillingActions(BillingInformationViewer viewer, EVAClientInterface evaClient) {
        JMenuItem details = new JMenuItem("Details anzeigen (d)");
        // The row is captured once here, so the listener uses this selection. The item is disabled
        // without a selection, and column 0 is read as the code.
        int row = viewer.getTable().getSelectedRow();
        details.setEnabled(row >= 0);
        details.addActionListener(e -> {
            String code = String.valueOf(viewer.getTable().getValueAt(row, 0));
            new Details(evaClient.getMainFrame(), evaClient, code, viewer.getBillingInformation()).setVisible(true);
        });
        add(details);
    }
}
