package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Topographie
 */
public class TopographieTableModel extends DefaultTableModel {

    /**
     * Constructor TopographieTableModel
     */
    public TopographieTableModel() {
        // Two columns, no rows. Each cell should hold the TopographieModel, from which the
        // renderer takes the code or the text by column index.
        super(new Object[][]{}, new String[]{"Code", "Topographie"});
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
