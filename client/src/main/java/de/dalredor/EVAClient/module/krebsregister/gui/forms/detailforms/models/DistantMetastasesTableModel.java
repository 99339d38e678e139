/*
 * Starts empty with four headers whose positions match the renderer's columns 0 to 3.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class DistantMetastasesTableModel extends DefaultTableModel {

    public DistantMetastasesTableModel() {
        super(new String[][]{}, new String[]{"Nr.", "Diagnosedatum", "Datum Genauigkeit", "Lokalisation"});
    }

    /**
     * False for every cell, so JTable never opens an editor.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
