/*
 * Renders PredictionsModel cells as new striped JLabels, choosing the getter by column; selection
 * paints green with white text over the stripe.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PredictionsTableCellRenderer extends DefaultTableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof PredictionsModel pred) {
            final JLabel label = new JLabel();
            // Columns and tokens differ in order: column 1 shows getDatum (token 2) and column 2
            // shows getBezeichnung (token 1), while columns 0 and 3 read tokens 0 and 3. Columns
            // above 3 stay empty.
            switch (column) {
                case 0:
                    label.setText("  " + pred.getNr());
                    break;
                case 1:
                    label.setText("  " + pred.getDatum());
                    break;
                case 2:
                    label.setText("  " + pred.getBezeichnung());
                    break;
                case 3:
                    label.setText("  " + pred.getICDCode());
                    break;
            }

            label.setOpaque(true);
            // Even rows white, odd rows grey; row 1 gives 1 % 2 = 1, so grey.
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
