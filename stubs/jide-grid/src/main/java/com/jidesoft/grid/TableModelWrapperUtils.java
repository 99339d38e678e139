// Stand-in for the JIDE Grids class of the same name: maps rows and columns through wrapper models.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class TableModelWrapperUtils {
    private TableModelWrapperUtils() {
    }

    /** Row of the innermost model shown at the given row of the outer model, -1 if none. */
    public static int getActualRowAt(TableModel model, int row) {
        return getActualRowAt(model, row, null);
    }

    /** Row of target (null: the innermost model) shown at the given row of model. */
    public static int getActualRowAt(TableModel model, int row, TableModel target) {
        while (model != target && model instanceof TableModelWrapper wrapper) {
            if (row < 0) {
                return -1;
            }
            row = wrapper.getActualRowAt(row);
            model = wrapper.getActualModel();
        }
        return row;
    }

    /** Row of the outer model that shows the given row of the innermost model, -1 if hidden. */
    public static int getRowAt(TableModel model, int actualRow) {
        if (model instanceof TableModelWrapper wrapper) {
            int inner = getRowAt(wrapper.getActualModel(), actualRow);
            return inner < 0 ? -1 : wrapper.getRowAt(inner);
        }
        return actualRow;
    }

    public static int getActualColumnAt(TableModel model, int column) {
        return getActualColumnAt(model, column, null);
    }

    public static int getActualColumnAt(TableModel model, int column, TableModel target) {
        while (model != target && model instanceof TableModelWrapper wrapper) {
            if (column < 0) {
                return -1;
            }
            column = wrapper.getActualColumnAt(column);
            model = wrapper.getActualModel();
        }
        return column;
    }

    /** The first model in the wrapper chain that is of the given type, else the innermost model. */
    public static TableModel getActualTableModel(TableModel model, Class<?> type) {
        while (!type.isInstance(model) && model instanceof TableModelWrapper wrapper) {
            model = wrapper.getActualModel();
        }
        return model;
    }

    public static TableModel getActualTableModel(TableModel model) {
        while (model instanceof TableModelWrapper wrapper) {
            model = wrapper.getActualModel();
        }
        return model;
    }
}
