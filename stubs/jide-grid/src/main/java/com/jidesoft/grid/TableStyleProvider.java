// Stand-in for the JIDE Grids interface of the same name: table-wide styles such as row stripes.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableStyleProvider {
    CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex);
}
