package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Side Effects
 */
public class SideEffectTableModel extends DefaultTableModel {

    /**
     * Constructor SideEffectTableModel
     */
    public SideEffectTableModel() {
        // Starts with no rows. The renderer expects each cell to hold the whole SideEffectModel
        // and picks the field by column index.
        super(new Object[][]{}, new String[]{"Nr.", "Bezeichnung", "MedDRA-Code", "Grad", "Version"});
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
