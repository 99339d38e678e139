/*
 * Renders each access-protocol cell as a label whose text comes from the model's prebuilt matrix
 * rather than from the passed value. The tooltip comes from the row's entry, and the colours
 * depend only on selection.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AccessProtocolTableCellRenderer extends DefaultTableCellRenderer {

    private static final Color selectionForegroundColor = Color.WHITE;
    private static final Color selectionBackgroundColor = new Color(0, 153, 153);

    private final AccessProtocolTableModel tableModel;

    public AccessProtocolTableCellRenderer(AccessProtocolTableModel tableModel) {
        this.tableModel = tableModel;
    }

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(tableModel.getValueAt(row, column));

        //get access protocol entry data, if available
        AccessProtocolEntry accessProtocolEntry = tableModel.getAccessProtocolEntryOfRow(row);
        // One label instance is reused for every cell, so the tooltip is cleared first; otherwise
        // a row without a tooltip would keep the previous cell's.
        setToolTipText(null);
        if (accessProtocolEntry != null) {
            String toolTip = accessProtocolEntry.getToolTipText();
            if (!toolTip.isEmpty()) {
                setToolTipText(toolTip);
            }
        }

        //default colors
        setForeground(isSelected ? selectionForegroundColor : Color.BLACK);
        setBackground(isSelected ? selectionBackgroundColor : Color.WHITE);

        return this;
    }

}
