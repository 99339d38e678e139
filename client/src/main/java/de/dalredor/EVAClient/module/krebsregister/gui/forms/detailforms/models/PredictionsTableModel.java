/*
 * Starts empty with four headers in the renderer's column order, where Datum comes before
 * Bezeichnung, unlike the token order.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class PredictionsTableModel extends DefaultTableModel {

    public PredictionsTableModel() {
        super(new String[][]{}, new String[]{"Nr.", "Datum", "Bezeichnung", "ICD-Code"});
    }

    /**
     * False for every cell, so JTable never opens an editor.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
