// Stand-in for the JIDE Grids class of the same name: hides and shows table columns; hidden
// columns are kept on the table so they come back with their settings.
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnChooser {
    private static final String HIDDEN = "TableColumnChooser.hidden";

    private TableColumnChooser() {
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Object[]> hidden(JTable table) {
        Object o = table.getClientProperty(HIDDEN);
        if (o == null) {
            o = new HashMap<Integer, Object[]>();
            table.putClientProperty(HIDDEN, o);
        }
        return (Map<Integer, Object[]>) o;
    }

    public static boolean isVisibleColumn(JTable table, int modelIndex) {
        return table.convertColumnIndexToView(modelIndex) >= 0;
    }

    public static void hideColumn(JTable table, int modelIndex) {
        int view = table.convertColumnIndexToView(modelIndex);
        if (view >= 0) {
            TableColumn column = table.getColumnModel().getColumn(view);
            hidden(table).put(modelIndex, new Object[] { column, view });
            table.getColumnModel().removeColumn(column);
        }
    }

    /** Shows the column at view position (-1: where it was). */
    public static void showColumn(JTable table, int modelIndex, int position) {
        if (isVisibleColumn(table, modelIndex) || modelIndex < 0 || modelIndex >= table.getModel().getColumnCount()) {
            return;
        }
        Object[] saved = hidden(table).remove(modelIndex);
        TableColumn column = saved != null ? (TableColumn) saved[0] : new TableColumn(modelIndex);
        if (saved == null) {
            column.setHeaderValue(table.getModel().getColumnName(modelIndex));
        }
        TableColumnModel cm = table.getColumnModel();
        cm.addColumn(column);
        int target = position >= 0 ? position : saved != null ? (Integer) saved[1] : cm.getColumnCount() - 1;
        target = Math.min(target, cm.getColumnCount() - 1);
        cm.moveColumn(cm.getColumnCount() - 1, target);
    }

    public static void showAllColumns(JTable table) {
        for (int c = 0; c < table.getModel().getColumnCount(); c++) {
            showColumn(table, c, -1);
        }
    }
}
