/*
 * Renders cells of a three-column batch table. Model columns 0 and 2 only get a scaled preferred
 * width. Column 1 holds a Calendar, shown as dd.MM.yyyy text, or as empty text when the value is
 * null. Each call first lets the default renderer apply selection colours and text, then overrides
 * text and width by the column's model index, and returns the same label for every cell.
 */
package de.dalredor.EVAClient.module.impfnachweis.table;

import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;

import java.awt.Component;
import java.util.Calendar;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *
 * Klasse für die Darstellung der Chargen-Tabelle
 *
 */
public class ImpfchargeTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Must run first: it sets the colours and the value's default text, which the date
        // branches below then overwrite.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        //Daten-Index der Spalte
        int colIndex = table.convertColumnIndexToModel(column);

        //Anpassungen für die einzelnen Spalten
        if (colIndex == 0) {

            table.getColumnModel().getColumn(column).setPreferredWidth((int) (30f * Impfnachweis.skalierung));

        }

        if (colIndex == 1 && value != null) { // Datum

            int jahr = ((Calendar) value).get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so adding 1 turns MONTH 0 into 1, which %02d prints as
            // 01.
            int monat = ((Calendar) value).get(Calendar.MONTH) + 1;
            int tag = ((Calendar) value).get(Calendar.DAY_OF_MONTH);

            
            super.setText(String.format("%02d.%02d.%4d", tag, monat, jahr));
            table.getColumnModel().getColumn(column).setPreferredWidth((int) (60f * Impfnachweis.skalierung));

        } else if (colIndex == 1) { // Datum

            super.setText("");
            table.getColumnModel().getColumn(column).setPreferredWidth((int) (60f * Impfnachweis.skalierung));

        } else if (colIndex == 2) {

            table.getColumnModel().getColumn(column).setPreferredWidth((int) (30f * Impfnachweis.skalierung));

        }

        return this;

    }
}
