package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Todesursache
 */
public class TodesursacheTableModel extends DefaultTableModel {

    /**
     * Constructor TodesursacheTableModel
     */
    public TodesursacheTableModel() {
        // Three columns, no rows. The renderer expects the TodesursacheModel itself in each cell
        // and picks the field by column.
        super(new Object[][]{}, new String[]{"Nr.", "ICD-Code", "ICD-Version"});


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
