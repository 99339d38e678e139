package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Multi-line TableCellRenderer for Topographie, based on a JTextArea
 */
public class TopographieMultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

    /**
     * Defines the striped color
     */
    private final Color stripedColor = new Color(242, 242, 242);

    /**
     * Constructor TopographieMultiLineTableCellRenderer
     */
    public TopographieMultiLineTableCellRenderer() {
        // Long topography texts wrap at word boundaries rather than mid-word or past the cell
        // edge.
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
        // Read-only, because the component only paints cells.
        setEditable(false);
        setBorder(null);
    }

    /**
     * Customizes the content to be a specific type
     *
     * @param table the JTable that is asking the renderer to draw; can be null
     * @param value the value of the cell to be rendered.  It is up to the specific renderer to interpret and draw the value.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value instanceof TopographieModel) {
            TopographieModel topographieModel = (TopographieModel) value;

            if (isSelected) {
                setBackground(ColorProvider.GREEN_TITLE_COLOR);
                setForeground(Color.WHITE);
            } else {
                setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);
                // This single text area is reused for every cell, so the foreground must be reset
                // here. Otherwise white text from a selected row would stay on unselected ones.
                setForeground(Color.BLACK);
            }

            switch (column) {
                case 0:
                    setText("  " + topographieModel.getCode());
                    break;
                case 1:
                    setText(topographieModel.getTopographie());
                    break;
            }

            return this;
        }

        return this;
    }
}
