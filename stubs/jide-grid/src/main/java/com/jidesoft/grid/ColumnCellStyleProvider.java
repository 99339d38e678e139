// Stand-in for the JIDE Grids class of the same name: takes the cell styles of a StyleModel.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class ColumnCellStyleProvider implements CellStyleProvider {
    private final TableModel styleSource;

    public ColumnCellStyleProvider(TableModel styleSource) {
        this.styleSource = styleSource;
    }

    @Override
    public CellStyle getCellStyleAt(TableModel model, int rowIndex, int columnIndex) {
        if (!(styleSource instanceof StyleModel styleModel) || !styleModel.isCellStyleOn()) {
            return null;
        }
        int row = TableModelWrapperUtils.getActualRowAt(model, rowIndex, styleSource);
        return row < 0 ? null : styleModel.getCellStyleAt(row, columnIndex);
    }
}
