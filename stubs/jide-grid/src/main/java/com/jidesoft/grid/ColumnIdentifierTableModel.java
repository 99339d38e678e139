// Stand-in for the JIDE Grids interface of the same name: stable column ids for saved preferences.
package com.jidesoft.grid;

public interface ColumnIdentifierTableModel {
    Object getColumnIdentifier(int columnIndex);
}
