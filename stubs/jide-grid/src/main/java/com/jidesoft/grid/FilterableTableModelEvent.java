// Stand-in for the JIDE Grids class of the same name: a filter of a column changed.
package com.jidesoft.grid;

import java.util.EventObject;

public class FilterableTableModelEvent extends EventObject {
    private final int column;

    public FilterableTableModelEvent(IFilterableTableModel source, int column) {
        super(source);
        this.column = column;
    }

    /** Model column whose filter changed, -1 for all. */
    public int getColumn() {
        return column;
    }
}
