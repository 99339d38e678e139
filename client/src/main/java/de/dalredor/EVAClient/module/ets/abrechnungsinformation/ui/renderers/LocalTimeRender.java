/*
 * Swing table cell renderer that parses each cell value as a LocalTime and hands the parsed
 * object, instead of the raw value, to the default label rendering.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

import java.awt.Component;
import java.time.LocalTime;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class LocalTimeRender extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {

        // A null cell becomes the text "null", which LocalTime.parse rejects; any text that is not
        // an ISO time throws while the cell is painted.
        LocalTime localTime = LocalTime.parse(String.valueOf(value));

        return super.getTableCellRendererComponent(table, localTime, isSelected, hasFocus, row, column);
    }

}
