/*
 * Draws and edits a request-row cell as a panel of accept and decline buttons, chosen by the
 * status text in column 5 of the same row. The renderer paints panels with its own button pair,
 * which has no listeners. The editor's panels hold a second pair whose clicks call acceptRequest
 * or declineRequest on the RequestsTable passed to the constructor.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.ButtonTableCellEditorRenderer;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * Serves as both the renderer and the editor for the accept/decline column.
 */
public class AcceptDeclineTableCellRenderer extends ButtonTableCellEditorRenderer {
    private JPanel buttonPanel;
    private JideButton acceptButton;
    private JideButton declineButton;
    /**
     * Render-only copies with the same icons and tooltips but no actions, so painting never shares
     * the editor's live buttons.
     */
    private JideButton renderAcceptButton;
    private JideButton renderDeclineButton;


    /**
     * The editor shares one pair of buttons across rows and the renderer another; the editor's
     * actions call the given RequestsTable.
     */
    public AcceptDeclineTableCellRenderer(RequestsTable requestsTable) {
        super();
        acceptButton = new JideButton(Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        acceptButton.setToolTipText("Antrag annehmen");
        declineButton = new JideButton(Icons.getImageIcon("16", "actions", "edit-delete"));
        declineButton.setToolTipText("Antrag ablehnen");
        acceptButton.addActionListener((e -> requestsTable.acceptRequest()));
        declineButton.addActionListener((e -> requestsTable.declineRequest()));
        renderAcceptButton = new JideButton(Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        renderAcceptButton.setToolTipText("Antrag annehmen");
        renderDeclineButton = new JideButton(Icons.getImageIcon("16", "actions", "edit-delete"));
        renderDeclineButton.setToolTipText("Antrag ablehnen");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A null status produces an empty panel with no buttons.
        if (table.getValueAt(row, 5) != null) {
            String statusstring = table.getValueAt(row, 5).toString();
            JPanel panel = createPanel(statusstring, renderAcceptButton, renderDeclineButton);
            // The panel's background follows the row's selection state so the cell blends with its
            // row.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            return panel;
        }
        return new JPanel();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (table.getValueAt(row, 5) == null)
            return new JPanel();
        String statusstring = table.getValueAt(row, 5).toString();
        JPanel panel = createPanel(statusstring, acceptButton, declineButton);
        panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return panel;
    }

    /**
     * Each call builds a fresh panel; because a Swing component has only one parent, adding a
     * shared button moves it out of the panel it was in before.
     */
    private JPanel createPanel(String status, JideButton accept, JideButton decline) {
        JPanel panel = new JPanel(new MigLayout("fillx,alignx center"));
        switch (status) {
            // "Offen" shows both buttons, "Genehmigt" shows only accept, any status starting with
            // "Abgelehnt" shows only decline, and any other status leaves the panel empty.
            case "Offen":
                panel.add(accept, "alignx center");
                panel.add(decline, "alignx center");
                break;
            case "Genehmigt":
                panel.add(accept, "alignx center");
                break;
        }
        if (status.startsWith("Abgelehnt"))
            panel.add(decline, "alignx center");
        return panel;
    }

    /**
     * Returns the editor's button, the one wired to RequestsTable.
     */
    public JButton getAcceptButton() {
        return acceptButton;
    }

    public JButton getDeclineButton() {
        return declineButton;
    }
}
