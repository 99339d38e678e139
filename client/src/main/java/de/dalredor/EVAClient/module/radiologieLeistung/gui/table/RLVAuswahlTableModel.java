/*
 * Wraps the given rows and titles as a read-only model that declares column 0 as Integer and all
 * others as String, so sorting and rendering treat the first column as numbers.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.table;

import javax.swing.table.DefaultTableModel;

// Modell für die Hauptauswahlliste (RLVAuswahlTabelle): nur lesbar, Spalte 0 ist die PNR
public class RLVAuswahlTableModel extends DefaultTableModel {

    public RLVAuswahlTableModel(Object[][] dataOfColumn, String[] titleOfColumn) {
        super(dataOfColumn, titleOfColumn);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // The declared class is not checked against the stored values.
        if (columnIndex == 0) {
            return Integer.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
