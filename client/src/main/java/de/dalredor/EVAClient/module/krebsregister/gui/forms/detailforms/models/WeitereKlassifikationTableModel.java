package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

/**
 * Extension of the DefaultTableModel for Weitere Klassifikation
 */
public class WeitereKlassifikationTableModel extends DefaultTableModel {

    /**
     * Constructor WeitereKlassifikationTableModel
     */
    public WeitereKlassifikationTableModel() {

        // Five columns, no rows. Each cell is meant to hold the whole WeitereKlassifikationModel;
        // the renderer chooses the field by column index.
        super(new Object[][]{}, new String[]{"Nr.", "Datum", "Genauigkeit", "Klassifikation", "Stadium"});

    }


    /**
     * Method to lock the Cells
     * @param rowIndex The row whose value is to be looked up
     * @param columnIndex The column whose value is to be looked up
     * @return false so that the cell is locked
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
