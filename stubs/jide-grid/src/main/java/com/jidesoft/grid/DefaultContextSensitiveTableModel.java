// Stand-in for the JIDE Grids class of the same name: a DefaultTableModel with per-cell contexts.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import java.util.Vector;
import javax.swing.table.DefaultTableModel;

public class DefaultContextSensitiveTableModel extends DefaultTableModel implements ContextSensitiveTableModel {
    public DefaultContextSensitiveTableModel() {
    }

    public DefaultContextSensitiveTableModel(int rowCount, int columnCount) {
        super(rowCount, columnCount);
    }

    @SuppressWarnings("rawtypes")
    public DefaultContextSensitiveTableModel(Vector<? extends Vector> data, Vector<?> columnNames) {
        super(data, columnNames);
    }

    public DefaultContextSensitiveTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    public DefaultContextSensitiveTableModel(Object[] columnNames, int rowCount) {
        super(columnNames, rowCount);
    }

    @Override
    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        return null;
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        return null;
    }

    @Override
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        return getColumnClass(columnIndex);
    }
}
