package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Surgeon
 */
public class SurgeonTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Defines the striped color
     */
    private final Color stripedColor = new Color(242, 242, 242);

    /**
     * Customizes the content to be a specific type
     *
     * @param table the JTable that is asking the renderer to draw; can be null
     * @param value the value of the cell to be rendered.  It is up to the specific renderer to interpret and draw the value.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // Null or a value of any other type yields an empty label with default styling.
        if (value != null && value instanceof SurgeonModel) {
            SurgeonModel surgeonModel = (SurgeonModel) value;
            // Created per call, so no colour from an earlier selected cell remains.
            JLabel label = new JLabel();

            // Columns follow the header order of SurgeonTableModel. The main-surgeon value is
            // printed as its raw string.
            switch (column) {
                case 0:
                    label.setText("  " + surgeonModel.getNr());
                    break;
                case 1:
                    label.setText("  " + surgeonModel.getName());
                    break;
                case 2:
                    label.setText("  " + surgeonModel.getFirstname());
                    break;
                case 3:
                    label.setText("  " + surgeonModel.getMainSurgeon());
                    break;
            }

            label.setOpaque(true);
            // Rows alternate: row 0 is white, row 1 light grey, and so on.
            label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

            if (isSelected) {
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                label.setForeground(Color.WHITE);
            }

            return label;
        }

        return new JLabel();
    }
}
