/*
 * Read-only model for the batch table that reports Integer for columns 0 and 2 and Calendar for
 * column 1, so TableRowSorter compares those columns by value rather than by their text.
 */
package de.dalredor.EVAClient.module.impfnachweis.table;

import java.util.Calendar;

/**
 *
 * Klasse für das Daten-Model für die Tabelle mit den Chargeninformationen
 *
 */
public class ImpfchargeTableModel extends InaTableModel {

    public ImpfchargeTableModel(Object[][] tabelleDaten, String[] tabelleSpalten) {
        super(tabelleDaten, tabelleSpalten);

    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public Class<?> getColumnClass(int columnIndex) {

        if (columnIndex == 0 || columnIndex == 2) {
            return Integer.class;
        } else if (columnIndex == 1) {
            return Calendar.class;
        } else {
            return super.getColumnClass(columnIndex);
        }

    }

}
