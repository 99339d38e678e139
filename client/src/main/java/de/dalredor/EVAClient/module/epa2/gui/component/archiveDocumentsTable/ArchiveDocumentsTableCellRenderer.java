/*
 * Draws archive document cells, colouring each one from its row entry's file status and from
 * selection. Column 4 is shown as a centred checkbox on a fresh panel, and every other column as
 * text on the inherited label. The tooltip is the entry's own tooltip or, failing that, the cell
 * text.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable;

import de.dalredor.EVAClient.helpers.Misc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ArchiveDocumentsTableCellRenderer extends DefaultTableCellRenderer {

    private static final Color selectionBackgroundColor = new Color(0, 153, 153);
    private static final Color warningBackgroundColor = new Color(255, 165, 0);
    private static final Color warningSelectionBackgroundColor = new Color(255, 140, 0);
    private static final Color impossibleBackgroundColor = new Color(255, 69, 0);
    private static final Color impossibleSelectionBackgroundColor = Color.RED;

    /**
     * Created once with a centre anchor and shared by every checkbox panel.
     */
    private static final GridBagConstraints gbc = Misc.createGBC(0, 0, 1);

    static {
        gbc.anchor = GridBagConstraints.CENTER;
    }

    private final ArchiveDocumentsTableModel tableModel;

    public ArchiveDocumentsTableCellRenderer(ArchiveDocumentsTableModel tableModel) {
        this.tableModel = tableModel;
    }

    @Override
    public JComponent getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Color foregroundColor;
        Color backgroundColor;

        // Row must lie within the model's rows, because the entry is used without a null check.
        ArchiveDocumentsTableEntry tableEntry = tableModel.getTableEntryOfRow(row);

        //set colors according to file status
        switch (tableEntry.getFileStatus()) {
            case WARNING:
                foregroundColor = Color.WHITE;
                backgroundColor = isSelected ? warningSelectionBackgroundColor : warningBackgroundColor;
                break;
            case UNSUPPORTED:
                foregroundColor = Color.WHITE;
                backgroundColor = isSelected ? impossibleSelectionBackgroundColor : impossibleBackgroundColor;
                break;
            default:
                //default colors
                foregroundColor = isSelected ? Color.WHITE : Color.BLACK;
                backgroundColor = isSelected ? selectionBackgroundColor : Color.WHITE;
                break;
        }

        //set tooltip, falling back to the cell text
        String tooltip = tableEntry.getTooltip();
        // Fully qualified because the imported Misc is the helpers class used for createGBC.
        if (!de.dalredor.EVAClient.module.epa2.util.Misc.hasContent(tooltip)) {
            // Fallback gives every cell with text a tooltip.
            tooltip = tableModel.getValueAt(row, column);
        }

        //check if read cell for checkbox
        if (column == 4) {
            JCheckBox checkBox = new JCheckBox();
            checkBox.setSelected(!tableEntry.getDocument().getReadTimestamp().isEmpty());

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBackground(backgroundColor);
            // Set on both components because the checkbox covers part of the panel and Swing shows
            // the tooltip of the component under the mouse.
            if (!tooltip.isEmpty()) {
                panel.setToolTipText(tooltip);
                checkBox.setToolTipText(tooltip);
            }

            panel.add(checkBox, gbc);

            return panel;
        } else {
            setText(tableModel.getValueAt(row, column));
            setBackground(backgroundColor);
            setForeground(foregroundColor);
            if (!tooltip.isEmpty()) {
                setToolTipText(tooltip);
            } else {
                // Cleared because the label is reused across cells.
                setToolTipText(null);
            }

            return this;
        }
    }

}
