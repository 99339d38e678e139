/*
 * Starts empty with two headers matching the multi-line renderer's columns 0 and 1; no cell can be
 * edited.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class MorphologieTableModel extends DefaultTableModel {

    public MorphologieTableModel() {
        super(new String[][]{}, new String[]{"Code", "Morphologie"});
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
