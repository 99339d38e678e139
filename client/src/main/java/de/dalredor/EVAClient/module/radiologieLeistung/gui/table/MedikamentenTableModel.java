/*
 * Wraps the given rows and column titles in a DefaultTableModel inside JIDE's sortable wrapper
 * model, the form that MedikamentenTabelle takes.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.table;

import com.jidesoft.grid.SortableTableModel;

import javax.swing.table.DefaultTableModel;

// Modell für die Tabelle der Medikamente
public class MedikamentenTableModel extends SortableTableModel {

    public MedikamentenTableModel(Object[][] dataOfColumn, Object[] titleOfColumn) {
        super(new DefaultTableModel(dataOfColumn, titleOfColumn));
    }
}
