package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Syndroms
 */
public class SyndromTableCellRenderer extends DefaultTableCellRenderer {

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
        // Null or a value of another type gets a plain empty label.
        if (value != null && value instanceof SyndromModel) {
            SyndromModel syndromModel = (SyndromModel) value;
            // A new label is made on each call, so the white text of a selected cell does not
            // stick.
            JLabel label = new JLabel();

            // SyndromTableModel has only columns 0 and 1; any other index leaves the text empty.
            switch (column) {
                case 0:
                    label.setText("  " + syndromModel.getNr());
                    break;
                case 1:
                    label.setText("  " + syndromModel.getName());
                    break;
            }

            label.setOpaque(true);
            // Even rows are white and odd rows light grey, unless the row is selected.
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
