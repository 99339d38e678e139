package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Substances
 */
public class SubstancesTableModel extends DefaultTableModel {

    /**
     * Constructor SubstancesTableModel
     */
    public SubstancesTableModel() {
        // Starts empty. Each cell is meant to hold the whole SubstancesModel, since the renderer
        // picks the field by column index.
        super(new Object[][]{}, new String[]{"Nr.", "Bezeichnung", "Substanz", "ATC-Code", "Version"});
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
