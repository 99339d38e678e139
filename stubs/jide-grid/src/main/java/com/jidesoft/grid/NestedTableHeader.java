// Stand-in for the JIDE Grids class of the same name: here a header of a single row of cells.
package com.jidesoft.grid;

import javax.swing.JTable;

public class NestedTableHeader extends CellStyleTableHeader {
    public NestedTableHeader(JTable table) {
        super(table);
    }

    /** Number of header rows. */
    public int getRowCount() {
        return 1;
    }
}
