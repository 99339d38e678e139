package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Side Effects
 */
public class SideEffectTableCellRenderer extends DefaultTableCellRenderer {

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
        // Any other value, including null, falls through to a bare label with no styling.
        if (value != null && value instanceof SideEffectModel) {
            var sideEffectModel = (SideEffectModel) value;
            // A fresh label is made on each call, so colours set for a selected cell never carry
            // over to the next one.
            var label = new JLabel();

            // Columns follow the header order of SideEffectTableModel, which has Grad and MedDRA
            // code the other way round from the token array. An unmatched column leaves the text
            // empty.
            switch (column) {
                case 0:
                    label.setText("  " + sideEffectModel.getNr());
                    break;
                case 1:
                    label.setText("  " + sideEffectModel.getBezeichnung());
                    break;
                case 2:
                    label.setText("  " + sideEffectModel.getMedDraCode());
                    break;
                case 3:
                    label.setText("  " + sideEffectModel.getGrad());
                    break;
                case 4:
                    label.setText("  " + sideEffectModel.getVersion());
                    break;
            }

            label.setOpaque(true);
            // Even rows are white and odd rows light grey; the selection colour set below
            // overrides this.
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
