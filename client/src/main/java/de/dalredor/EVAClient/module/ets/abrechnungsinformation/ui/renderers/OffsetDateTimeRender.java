/*
 * Cell renderer that formats timestamp cells through DetailsRenderer.renderOffsetDateTime.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt einen ISO-Zeitpunkt als TT.MM.JJJJ  hh:mm.
 */
public class OffsetDateTimeRender extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Both null and "" are shown as "" without calling the formatter, so only non-empty values
        // reach the parser.
        String text = value == null || value.toString().isEmpty() ? "" : new DetailsRenderer().renderOffsetDateTime(value.toString());
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }
}
