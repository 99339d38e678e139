/*
 * Starts empty with three headers matching the multi-line renderer's columns 0 to 2; no cell can
 * be edited.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import javax.swing.table.DefaultTableModel;

public class NebenwirkungTableModel extends DefaultTableModel {

    public NebenwirkungTableModel() {
        super(new String[][]{}, new String[]{"Nebenwirkung", "Definition", "Code"});
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
