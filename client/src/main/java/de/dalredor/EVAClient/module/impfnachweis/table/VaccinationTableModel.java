/*
 * Read-only model for the vaccination table that declares columns 0 and 1 as Integer status codes
 * and column 2 as Calendar, letting TableRowSorter sort them by value; other columns use the
 * inherited class lookup.
 */
package de.dalredor.EVAClient.module.impfnachweis.table;

import java.util.Calendar;

/**
 *
 * Klasse für das Daten-Model für die Impfnachweis-Tabelle
 *
 */
public class VaccinationTableModel extends InaTableModel {

    public VaccinationTableModel(Object[][] tabelleDaten, String[] tabelleSpalten) {
        super(tabelleDaten, tabelleSpalten);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        if (columnIndex == 0 || columnIndex == 1) {
            return Integer.class;
        } else if (columnIndex == 2) {
            return Calendar.class;
        } else {
            return super.getColumnClass(columnIndex);
        }

    }

}
