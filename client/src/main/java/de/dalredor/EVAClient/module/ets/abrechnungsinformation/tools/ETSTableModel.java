/*
 * Table model for the billing rows that blocks every cell edit while keeping DefaultTableModel's
 * storage and column names.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools;

import javax.swing.table.DefaultTableModel;

/**
 * Tabellenmodell der TSS-Abrechnungsinformationen; die Zellen sind nur zur Anzeige.
 */
public class ETSTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    public ETSTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // false for every cell, so double-clicking never opens an editor.
        return false;
    }
}
