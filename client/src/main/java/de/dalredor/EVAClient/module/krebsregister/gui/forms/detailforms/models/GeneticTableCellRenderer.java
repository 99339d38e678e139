/*
 * Renders GeneticModel cells as new striped JLabels, choosing the getter from the column index, so
 * every cell of a row must hold that row's model. Column order differs from token order, so the
 * switch maps columns to getters instead of using the column as an index.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GeneticTableCellRenderer extends DefaultTableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof GeneticModel gen) {
            final JLabel label = new JLabel();
            // Traced through GeneticModel: column 1 reads token 3, column 2 reads 4, column 3
            // reads 2, column 4 reads 1, and columns 0 and 5 read their own index; each text gets
            // two leading spaces.
            switch (column) {
                case 0:
                    label.setText("  " + gen.getNr());
                    break;
                case 1:
                    label.setText("  " + gen.getDatum());
                    break;
                case 2:
                    label.setText("  " + gen.getGenauigkeit());
                    break;
                case 3:
                    label.setText("  " + gen.getBezeichnung());
                    break;
                case 4:
                    label.setText("  " + gen.getAuspraegung());
                    break;
                case 5:
                    label.setText("  " + gen.getSonstAuspraegung());
                    break;
            }

            label.setOpaque(true);
            // Even rows are white and odd rows grey; row 5 gives 5 % 2 = 1, so grey.
            label.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);

            // Runs after striping, so a selected row's green replaces the stripe.
            if (isSelected) {
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                label.setForeground(Color.WHITE);
            }

            return label;

        } else {
            // Null or any value that is not a GeneticModel gets a blank, non-opaque label.
            return new JLabel();
        }
    }
}
