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
 * Renders and edits a cell with accept and decline buttons chosen by the request status.
 */
public class AcceptDeclineTableCellRenderer extends ButtonTableCellEditorRenderer {
    private JPanel buttonPanel;
    private JideButton acceptButton;
    private JideButton declineButton;


    /**
     * One pair of buttons is shared by every row; the actions call the given RequestsTable.
     */
    public AcceptDeclineTableCellRenderer(RequestsTable requestsTable) {
        super();
        acceptButton = new JideButton(Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        acceptButton.setToolTipText("Antrag annehmen");
        declineButton = new JideButton(Icons.getImageIcon("16", "actions", "edit-delete"));
        declineButton.setToolTipText("Antrag ablehnen");
        acceptButton.addActionListener((e -> requestsTable.acceptRequest()));
        declineButton.addActionListener((e -> requestsTable.declineRequest()));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The status is read from view column 5. A null status gives an empty panel.
        if (table.getValueAt(row, 5) != null) {
            String statusstring = table.getValueAt(row, 5).toString();
            JPanel panel = createPanel(statusstring);
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            return panel;
        }
        return new JPanel();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        String statusstring = table.getValueAt(row, 5).toString();
        JPanel panel = createPanel(statusstring);
        panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return panel;
    }

    private JPanel createPanel(String status) {
        // A new panel is built on every call. Since a Swing component has only one parent, adding
        // a shared button moves it away from the previous panel.
        JPanel panel = new JPanel(new MigLayout("fillx,alignx center"));
        // "Offen" shows both buttons, "Genehmigt" only accept, and any status starting with
        // "Abgelehnt" only decline. Other statuses show none.
        switch (status) {
            case "Offen":
                panel.add(acceptButton, "alignx center");
                panel.add(declineButton, "alignx center");
                break;
            case "Genehmigt":
                panel.add(acceptButton, "alignx center");
                break;
        }
        if (status.startsWith("Abgelehnt"))
            panel.add(declineButton, "alignx center");
        return panel;
    }

    public JButton getAcceptButton() {
        return acceptButton;
    }

    public JButton getDeclineButton() {
        return declineButton;
    }
}
