/*
 * Starts empty with six headers in the renderer's column order, which differs from the
 * GeneticModel token order.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class GeneticTableModel extends DefaultTableModel {

    public GeneticTableModel() {
        super(new String[][]{}, new String[]{"Nr.", "Datum", "Genauigkeit", "Bezeichnung", "Ausprägung", "Sonstige Ausprägung"});
    }

    /**
     * No cell can be edited, so JTable never opens an editor.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
