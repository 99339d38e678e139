/*
 * Starts empty with four headers matching the renderer's columns 0 to 3.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class KomplikationTableModel extends DefaultTableModel {

    public KomplikationTableModel() {
        super(new String[][]{}, new String[]{"Nr.", "Kuerzel", "ICD-Code", "Version"});
    }

    /**
     * False for every cell, so the table is read-only.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
