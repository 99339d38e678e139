/*
 * Read-only model for the table of recovered persons. Columns 0 and 1 report Integer and columns 2
 * to 4 report Calendar, so TableRowSorter sorts them by value; any other column falls back to the
 * inherited class lookup.
 */
package de.dalredor.EVAClient.module.impfnachweis.table;

import java.util.Calendar;

/**
 *
 * Klasse für die Tabelle Genesene
 *
 */
public class RecoveryTableModel extends InaTableModel {

    public RecoveryTableModel(Object[][] tabelleDaten, String[] tabelleSpalten) {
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
        } else if (columnIndex == 2 || columnIndex == 3 || columnIndex == 4) {
            return Calendar.class;
        } else {
            return super.getColumnClass(columnIndex);
        }

    }

}
