/*
 * Renders OpsModel cells as new JLabels whose text comes from the getter chosen by column, columns
 * 0 to 2 matching token indices 0 to 2, each padded with two spaces. Every cell of a row must hold
 * the same OpsModel for all three columns to fill.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class OpsTableCellRenderer extends DefaultTableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof OpsModel ops) {
            final JLabel label = new JLabel();
            switch (column) {
                case 0:
                    label.setText("  " + ops.getNr());
                    break;
                case 1:
                    label.setText("  " + ops.getOps());
                    break;
                case 2:
                    label.setText("  " + ops.getVersion());
                    break;
            }

            // Opaque must be set for the background colours to show; a plain JLabel paints none.
            label.setOpaque(true);
            label.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);

            // Applied after striping, so selection wins over the row colour.
            if (isSelected) {
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                label.setForeground(Color.WHITE);
            }

            return label;

        } else {
            return new JLabel();
        }
    }
}
