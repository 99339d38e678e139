package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Weitere Klassifikation
 */
public class WeitereKlassifikationTableCellRenderer extends DefaultTableCellRenderer {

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
        if (value != null && value instanceof WeitereKlassifikationModel) {
            WeitereKlassifikationModel klassifikationModel = (WeitereKlassifikationModel) value;
            // A new label is made per call, so white text set for a selected cell never reaches
            // the next cell.
            JLabel label = new JLabel();

            // Columns follow WeitereKlassifikationTableModel. The date and its accuracy are shown
            // as raw strings, unformatted. Other column indices leave the text empty.
            switch (column) {
                case 0:
                    label.setText("  " + klassifikationModel.getNr());
                    break;
                case 1:
                    label.setText("  " + klassifikationModel.getDatum());
                    break;
                case 2:
                    label.setText("  " + klassifikationModel.getDatumGenauigkeit());
                    break;
                case 3:
                    label.setText("  " + klassifikationModel.getKlassifikation());
                    break;
                case 4:
                    label.setText("  " + klassifikationModel.getStadium());
                    break;
            }

            label.setOpaque(true);
            // Even rows are white and odd rows light grey; the selection colour overrides both.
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
