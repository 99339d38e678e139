package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Therapy Study
 */
public class TherapyStudyTableModel extends DefaultTableModel {

    /**
     * Constructor TherapyStudyTableModel
     */
    public TherapyStudyTableModel() {  
        // Three columns, no rows. Each cell should hold the TherapyStudyModel itself, since the
        // renderer chooses the field by column index.
        super(new Object[][]{}, new String[]{"Nr.", "GPOH Therapiestudienname", "GPOH Therapiestudiennummer"});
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
