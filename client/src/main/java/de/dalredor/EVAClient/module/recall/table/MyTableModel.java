/*
 * Supplies a JIDE table model for a list with tick boxes: column 0 holds Boolean values, edited
 * through the check-box editor context, and it is the only editable column. Column classes are
 * fixed for columns 0, 3, 5 and 13, and getCellClassAt repeats the column class, so every cell in
 * a column is looked up the same way. Header cells share one static left-aligned style.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;

import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class MyTableModel extends DefaultContextSensitiveTableModel implements HeaderStyleModel {
    private static final CellStyle CENTER_STYLE = new CellStyle();

    static {
        CENTER_STYLE.setForeground(Color.BLACK);
        CENTER_STYLE.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        CENTER_STYLE.setBackground(Constants.BACKGROUND1);
        CENTER_STYLE.setHorizontalAlignment(SwingConstants.LEFT);
        CENTER_STYLE.setFont(Constants.FONT_14);
    }


    public MyTableModel() {
        super();
    }

    public MyTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    public MyTableModel(Vector<Vector<Object>> data, Vector<String> columnNames) {
        super(data, columnNames);
    }


    @Override
    public CellStyle getHeaderStyleAt(int row, int col) {
        return CENTER_STYLE;
    }

    @Override
    public EditorContext getEditorContextAt(int row, int col) {
        // Gives column 0 the check-box editor context, so a click toggles the Boolean in place.
        if (col == 0) {
            return BooleanCheckBoxCellEditor.CONTEXT;
        }
        return super.getEditorContextAt(row, col);
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Column 0 Boolean matches the check-box editor, 3 is Integer for numeric sorting, 5 is
        // left as Object and 13 is ImageIcon. Any other index uses the superclass's class.
        switch (columnIndex) {
            case 3:
                return Integer.class;
            case 5:
                return Object.class;
            case 13:
                return ImageIcon.class;
            case 0:
                return Boolean.class;
        }
        return super.getColumnClass(columnIndex);

    }


    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    @Override
    public Class<?> getCellClassAt(int row, int column) {
        // Repeats the column class for every row, so the renderer and editor chosen never vary
        // within a column.
        return getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the tick-box column accepts edits, so the other data stays read-only.
        if (column == 0) {
            return true;
        }
        return false;
    }
}
