/*
 * Makes every column after the first a Boolean column edited with JIDE's check-box editor, while
 * the first column keeps its default class and editor and cannot be edited.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.table;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;

// Modell für die Checkbox Tabelle
public class checkBoxTableModel extends DefaultContextSensitiveTableModel {

    public checkBoxTableModel(Object[][] dataOfColumn, String[] titleOfColumn) {
        super(dataOfColumn, titleOfColumn);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex >= 1) {
            return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        if (columnIndex >= 1) {
            return BooleanCheckBoxCellEditor.CONTEXT;
        }
        return super.getEditorContextAt(rowIndex, columnIndex);
    }

    @Override
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        // Every cell takes its column's class, so no single cell can differ from the rest of its
        // column.
        return getColumnClass(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Matches the Boolean columns above: with three columns, only indexes 1 and 2 accept
        // edits.
        return columnIndex >= 1;
    }
}
