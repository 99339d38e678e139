// Stand-in for the JIDE Grids interface of the same name: turns a cell value into export text.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface ValueConverter {
    Object convert(JTable table, Object value, int row, int col);
}
