// Stand-in for the JIDE Grids interface of the same name: told when filters change.
package com.jidesoft.grid;

import java.util.EventListener;

public interface FilterableTableModelListener extends EventListener {
    void filterableTableModelChanged(FilterableTableModelEvent event);
}
