// Stand-in for the JIDE Grids interface of the same name: fills the context menu of table cells.
package com.jidesoft.grid;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

public interface TablePopupMenuCustomizer {
    void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn);
}
