// Stand-in for the JIDE Grids class of the same name: shows the rows of another model that pass
// the value filters of its columns and an optional quick search text.
package com.jidesoft.grid;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.RowFilter;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableModel;

public class FilterableTableModel extends RowMappingTableModel implements IFilterableTableModel {
    private final Map<Integer, Set<Object>> filters = new TreeMap<>();
    private final EventListenerList filterListeners = new EventListenerList();
    private String searchText = "";
    private int[] searchColumns;

    public FilterableTableModel(TableModel model) {
        super(model);
    }

    @Override
    public boolean isColumnAutoFilterable(int column) {
        return true;
    }

    @Override
    public void setFilterValues(int column, Set<Object> values) {
        if (values == null || values.isEmpty()) {
            filters.remove(column);
        } else {
            filters.put(column, new HashSet<>(values));
        }
        refresh();
        fireFilterChanged(column);
    }

    @Override
    public Set<Object> getFilterValues(int column) {
        return filters.get(column);
    }

    /** Keeps rows where one of the columns (all if null) contains the text, ignoring case. */
    public void setSearch(String text, int[] columns) {
        searchText = text == null ? "" : text.trim().toLowerCase();
        searchColumns = columns;
        refresh();
        fireFilterChanged(-1);
    }

    @Override
    public boolean hasFilter() {
        return !filters.isEmpty() || !searchText.isEmpty();
    }

    @Override
    public void clearFilters() {
        filters.clear();
        searchText = "";
        refresh();
        fireFilterChanged(-1);
    }

    @Override
    public void refresh() {
        setRowFilter(hasFilter() ? new RowFilter<>() {
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                for (Map.Entry<Integer, Set<Object>> f : filters.entrySet()) {
                    if (f.getKey() < entry.getValueCount() && !f.getValue().contains(entry.getValue(f.getKey()))) {
                        return false;
                    }
                }
                return searchText.isEmpty() || matchesSearch(entry);
            }
        } : null);
        fireTableDataChanged();
    }

    private boolean matchesSearch(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
        int count = searchColumns == null ? entry.getValueCount() : searchColumns.length;
        for (int i = 0; i < count; i++) {
            int column = searchColumns == null ? i : searchColumns[i];
            Object value = column < entry.getValueCount() ? entry.getValue(column) : null;
            if (value != null && value.toString().toLowerCase().contains(searchText)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addFilterableTableModelListener(FilterableTableModelListener listener) {
        filterListeners.add(FilterableTableModelListener.class, listener);
    }

    @Override
    public void removeFilterableTableModelListener(FilterableTableModelListener listener) {
        filterListeners.remove(FilterableTableModelListener.class, listener);
    }

    protected void fireFilterChanged(int column) {
        FilterableTableModelEvent event = new FilterableTableModelEvent(this, column);
        for (FilterableTableModelListener l : filterListeners.getListeners(FilterableTableModelListener.class)) {
            l.filterableTableModelChanged(event);
        }
    }
}
