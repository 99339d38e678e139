// Stand-in for the JIDE Grids interface of the same name: a model that shows the rows of another.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel {
    TableModel getActualModel();

    /** Row of the wrapped model shown at the given row, -1 if none. */
    int getActualRowAt(int row);

    /** Row that shows the given row of the wrapped model, -1 if hidden. */
    int getRowAt(int actualRow);

    default int getActualColumnAt(int column) {
        return column;
    }
}
