// Stand-in for the JIDE Grids interface of the same name: styles cells from outside the model.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface CellStyleProvider {
    CellStyle getCellStyleAt(TableModel model, int rowIndex, int columnIndex);
}
