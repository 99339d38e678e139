package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Extension of the DefaultTableCellRenderer for Todesursache
 */
public class TodesursacheTableCellRenderer extends DefaultTableCellRenderer {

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
        // Null or a value of a different type returns an empty label without striping.
        if (value != null && value instanceof TodesursacheModel) {
            TodesursacheModel reasonModel = (TodesursacheModel) value;
            // Built per call, so selection colours never leak between cells.
            JLabel label = new JLabel();

            // Indices match TodesursacheTableModel: Nr, ICD code, ICD version. Any other column
            // stays blank.
            switch (column) {
                case 0:
                    label.setText("  " + reasonModel.getNr());
                    break;
                case 1:
                    label.setText("  " + reasonModel.getCode());
                    break;
                case 2:
                    label.setText("  " + reasonModel.getVersion());
                    break;

            }

            label.setOpaque(true);
            // Row 0 is white, row 1 light grey, alternating; this is overridden when the row is
            // selected.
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
