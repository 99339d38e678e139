package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Syndroms
 */
public class SyndromTableModel extends DefaultTableModel {

    /**
     * Constructor SyndromTableModel
     */
    public SyndromTableModel() {
        // Two columns, no rows. Each cell is expected to hold the SyndromModel itself; the
        // renderer selects the field by column.
        super(new Object[][]{}, new String[]{"Nr.", "Syndrom oder sonstiges"});
    }


    /**
     * Method to lock the cells
     *
     * @param rowIndex The row whose value is to be looked up
     * @param columnIndex The column whose value is to be looked up
     * @return false so that the cell is locked
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
