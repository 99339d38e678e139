/*
 * Starts empty with three headers matching the renderer's columns 0 to 2; cells are read-only.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class OpsTableModel extends DefaultTableModel {

    public OpsTableModel() {
        super(new String[][]{}, new String[]{"Nr.", "OPS", "Version"});
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
