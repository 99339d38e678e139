package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Surgeon
 */
public class SurgeonTableModel extends DefaultTableModel {

    /**
     * Constructor SurgeonTableModel
     */
    public SurgeonTableModel() {
        // Four columns, no rows. The renderer reads the whole SurgeonModel from each cell, so
        // every column of a row holds the same object.
        super(new Object[][]{}, new String[]{"Nr.", "Name", "Vorname", "Hauptoperateur"});
    }


    /**
     * Method to lock the cells
     * @param rowIndex The row whose value is to be looked up
     * @param columnIndex The column whose value is to be looked up
     * @return false so that the cell is locked
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
