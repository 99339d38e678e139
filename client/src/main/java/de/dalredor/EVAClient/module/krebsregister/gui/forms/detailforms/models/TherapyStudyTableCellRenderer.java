package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Therapy Study
 * Class for the rendering of a cell of the table in a special way
 */
public class TherapyStudyTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Defines the striped color
     */
    private final Color stripedColor = new Color(242, 242, 242);

    /**
     * Method to render the content according to the cell
     *
     * @param table the JTable that is asking the renderer to draw; can be null
     * @param value the value of the cell to be rendered. It is up to the specific renderer to interpret and draw the value.
     * @return the rendered therapy cell
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // checks if the value is not null and instance of TherapyStudyModel
        if (value != null && value instanceof TherapyStudyModel) {
            TherapyStudyModel therapyStudyModel = (TherapyStudyModel) value;
            // label that should be used for the rendering
            JLabel label = new JLabel();

            // Index 1 shows the study name and index 2 the study number, matching the header order
            // of TherapyStudyTableModel. An unmatched column leaves the text empty.
            switch (column) {
                case 0:
                    label.setText("  " + therapyStudyModel.getNr());
                    break;
                case 1:
                    label.setText("  " + therapyStudyModel.getTherapyName());
                    break;
                case 2:
                    label.setText("  " + therapyStudyModel.getTherapyNr());
                    break;
            }

            // This is needed because a JLabel is transparent by default and would not paint the
            // background set below.
            label.setOpaque(true);
            // check if row is even or uneven
            label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

            // selected cell gets highlighted in green
            if (isSelected) {
                // green title color as background
                label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                // white font color
                label.setForeground(Color.WHITE);
            }

            // A fresh label is returned on every call, so the white foreground from a selected
            // cell never carries over to other cells.
            return label;
        }

        // method should always return a component, so in case there is no component to return a new empty label is returned
        return new JLabel();
    }
}
