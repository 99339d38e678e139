/*
 * Cell renderer for the patient-number column that substitutes a fixed text when no number has
 * been assigned.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt die Patientenzuordnung: die EVA-Patientennummer oder "nicht zugeordnet".
 */
public class PatientenRender extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // null or blank values show "nicht zugeordnet"; otherwise the number is shown as stored.
        String text = value == null || value.toString().isBlank() ? "nicht zugeordnet" : value.toString();
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }
}
