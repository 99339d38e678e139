// Stand-in for the JIDE Grids interface of the same name: a wrapper model that hides rows by filters.
package com.jidesoft.grid;

import java.util.Set;

public interface IFilterableTableModel extends TableModelWrapper {
    boolean isColumnAutoFilterable(int column);

    /** Keeps only rows whose value in the column is one of values; null or empty removes the filter. */
    void setFilterValues(int column, Set<Object> values);

    Set<Object> getFilterValues(int column);

    boolean hasFilter();

    void clearFilters();

    void refresh();

    void addFilterableTableModelListener(FilterableTableModelListener listener);

    void removeFilterableTableModelListener(FilterableTableModelListener listener);
}
