// Stand-in for the JIDE Grids interface of the same name: a table model that styles its cells.
package com.jidesoft.grid;

public interface StyleModel {
    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
