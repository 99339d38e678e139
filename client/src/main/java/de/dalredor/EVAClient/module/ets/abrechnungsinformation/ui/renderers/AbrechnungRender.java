/*
 * Cell renderer for the assigned billing record column that substitutes a fixed text for empty
 * cells.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt den zugeordneten Abrechnungsschein oder "kein Schein".
 */
public class AbrechnungRender extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // null, empty or whitespace-only values show "kein Schein"; anything else is shown
        // unchanged through the default renderer.
        String text = value == null || value.toString().isBlank() ? "kein Schein" : value.toString();
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }
}
