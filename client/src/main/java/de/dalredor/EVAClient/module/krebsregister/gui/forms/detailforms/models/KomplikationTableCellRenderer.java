/*
 * Renders KomplikationModel cells as new JLabels, picking the getter by column: columns 0 to 3
 * show Nr, Kuerzel, ICD code and ICD version, matching token indices 0 to 3. Rows are striped, and
 * a selected row turns green with white text.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class KomplikationTableCellRenderer extends DefaultTableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof KomplikationModel komp) {
            final JLabel label = new JLabel();
            // Each text gets two leading spaces; a column past 3 leaves the label empty but still
            // coloured.
            switch (column) {
                case 0:
                    label.setText("  " + komp.getNr());
                    break;
                case 1:
                    label.setText("  " + komp.getKuerzel());
                    break;
                case 2:
                    label.setText("  " + komp.getIcdCode());
                    break;
                case 3:
                    label.setText("  " + komp.getIcdVersion());
                    break;
            }

            label.setOpaque(true);
            // Row parity picks the colour: row 2 gives 0 and stays white, row 7 gives 1 and turns
            // grey.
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
