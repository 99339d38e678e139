/*
 * Renders each cell of the distant-metastases table as a new JLabel. It picks the
 * DistantMetastasesModel getter from the column index, so every cell of a row must hold that row's
 * model for all four columns to fill. Rows alternate white and grey, and a selected row turns
 * green with white text.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DistantMetastasesTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Odd rows use this grey: row 3 gives 3 % 2 = 1, while row 4 stays white.
     */
    private final Color stripedColor = new Color(242, 242, 242);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof DistantMetastasesModel dist) {
            final JLabel label = new JLabel();
            // Column n shows token n, led by two spaces as padding; a column above 3 leaves the
            // label text empty.
            switch (column) {
                case 0:
                    label.setText("  " + dist.getNr());
                    break;
                case 1:
                    label.setText("  " + dist.getDatum());
                    break;
                case 2:
                    label.setText("  " + dist.getGenauigkeit());
                    break;
                case 3:
                    label.setText("  " + dist.getLokalisation());
                    break;
            }

            // Without opaque, a JLabel paints no background and the stripe would not show.
            label.setOpaque(true);
            label.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);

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
