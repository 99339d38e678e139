// Stand-in for the JIDE Grids class of the same name: a SortableTable moved through by keyboard.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class NavigationSortableTable extends SortableTable {
    public NavigationSortableTable() {
        super();
    }

    public NavigationSortableTable(TableModel model) {
        super(model);
    }
}
