/*
 * Cell renderer that turns FHIR priority codes into German labels. Its static render() is also
 * used by Details.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt die Dringlichkeit der Vermittlung als Text.
 */
public class DringlichkeitRender extends DefaultTableCellRenderer {

    /**
     * Matching ignores case and surrounding spaces. An unknown code is returned trimmed, and null
     * gives "".
     */
    public static String render(Object value) {
        String v = value == null ? "" : value.toString().trim();
        switch (v.toLowerCase()) {
            case "routine":
                return "Regulär";
            case "urgent":
                return "Dringend";
            case "asap":
                return "Akut";
            case "stat":
                return "Notfall";
            default:
                return v;
        }
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Only the text is replaced; selection and focus colouring come from
        // DefaultTableCellRenderer.
        return super.getTableCellRendererComponent(table, render(value), isSelected, hasFocus, row, column);
    }
}
