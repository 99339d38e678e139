/*
 * Renders RadioTherapyModel cells as new JLabels across 19 columns, choosing the getter by column,
 * so every cell of a row must hold that row's model. Rows are striped white and grey, and a
 * selected row becomes green with white text.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RadioTherapyTableCellRenderer extends DefaultTableCellRenderer {

    private final Color stripedColor = new Color(242, 242, 242);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof RadioTherapyModel radio) {
            final JLabel label = new JLabel();
            // Columns 0 to 8 read tokens 0 to 8 directly; column 9 reads token 17, column 10 token
            // 9, column 11 token 18, and columns 12 to 18 read the token two below, so column 15
            // reads token 13 through getAtemgetriggert.
            switch (column) {
                case 0:
                    label.setText("  " + radio.getNr());
                    break;
                case 1:
                    label.setText("  " + radio.getBegin());
                    break;
                case 2:
                    label.setText("  " + radio.getEnd());
                    break;
                case 3:
                    label.setText("  " + radio.getApplikationsart());
                    break;
                case 4:
                    label.setText("  " + radio.getZielgebiet());
                    break;
                case 5:
                    label.setText("  " + radio.getZielgebietVersion());
                    break;
                case 6:
                    label.setText("  " + radio.getSeiteZielgebiet());
                    break;
                case 7:
                    label.setText("  " + radio.getStrahlenart());
                    break;
                case 8:
                    label.setText("  " + radio.getGesamtdosis());
                    break;
                // Placing each unit right after its dose means the units come from the end of the
                // token array rather than the next index.
                case 9:
                    label.setText("  " + radio.getGesamtdosisEinheit());
                    break;
                case 10:
                    label.setText("  " + radio.getEinzeldosis());
                    break;
                case 11:
                    label.setText("  " + radio.getEinzeldosisEinheit());
                    break;
                case 12:
                    label.setText("  " + radio.getBoost());
                    break;
                case 13:
                    label.setText("  " + radio.getRadiochemie());
                    break;
                case 14:
                    label.setText("  " + radio.getStereotaktisch());
                    break;
                case 15:
                    label.setText("  " + radio.getAtemgetriggert());
                    break;
                case 16:
                    label.setText("  " + radio.getInterstitiellEndokavitaer());
                    break;
                case 17:
                    label.setText("  " + radio.getRateType());
                    break;
                case 18:
                    label.setText("  " + radio.getMetabolischTyp());
                    break;
            }

            label.setOpaque(true);
            // Odd rows get grey 242, 242, 242; row 9 gives 9 % 2 = 1, so grey, while row 10 stays
            // white.
            label.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);

            if (isSelected) {
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                label.setForeground(Color.WHITE);
            }

            return label;

        } else {
            // Null or any value that is not a RadioTherapyModel gets an empty, non-opaque label.
            return new JLabel();
        }
    }
}
