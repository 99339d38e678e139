/*
 * Cell renderer that formats date cells through DetailsRenderer.renderLocalDate.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt ein ISO-Datum als TT.MM.JJJJ.
 */
public class LocalDateRender extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // A new DetailsRenderer is created for each painted cell. null becomes "", but an empty
        // string is passed on to renderLocalDate.
        String text = value == null ? "" : new DetailsRenderer().renderLocalDate(value.toString());
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }
}
