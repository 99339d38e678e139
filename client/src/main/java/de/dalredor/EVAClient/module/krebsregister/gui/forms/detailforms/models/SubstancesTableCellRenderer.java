package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Substances
 */
public class SubstancesTableCellRenderer extends DefaultTableCellRenderer {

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
        // Any other value, including null, gets a bare label with no styling.
        if (value != null && value instanceof SubstancesModel) {
            SubstancesModel substancesModel = (SubstancesModel) value;
            // A new label is made per call, so the white foreground of a selected cell cannot leak
            // into other cells.
            JLabel label = new JLabel();

            // Column indices match the header order in SubstancesTableModel. Any other column
            // keeps an empty text but still gets the row colours.
            switch (column) {
                case 0:
                    label.setText("  " + substancesModel.getNr());
                    break;
                case 1:
                    label.setText("  " + substancesModel.getBezeichnung());
                    break;
                case 2:
                    label.setText("  " + substancesModel.getSubstanz());
                    break;
                case 3:
                    label.setText("  " + substancesModel.getATCCode());
                    break;

                case 4:
                    label.setText("  " + substancesModel.getVersion());
                    break;


            }

            label.setOpaque(true);
            // Even rows are white and odd rows light grey; the selection colour set next replaces
            // this.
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
