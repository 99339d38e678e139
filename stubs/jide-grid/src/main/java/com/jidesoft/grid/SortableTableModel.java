// Stand-in for the JIDE Grids class of the same name: shows the rows of another model sorted.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;

public class SortableTableModel extends RowMappingTableModel {
    private final Set<Integer> unsortableColumns = new HashSet<>();
    private List<SortKey> sortKeys = new ArrayList<>();

    public SortableTableModel(TableModel model) {
        super(model);
    }

    public void setColumnSortable(int column, boolean sortable) {
        if (sortable) {
            unsortableColumns.remove(column);
        } else {
            unsortableColumns.add(column);
        }
    }

    public boolean isColumnSortable(int column) {
        return !unsortableColumns.contains(column);
    }

    public List<SortKey> getSortKeys() {
        return new ArrayList<>(sortKeys);
    }

    public void setSortKeys(List<SortKey> keys) {
        sortKeys = new ArrayList<>(keys);
        sortRows(sortKeys);
        fireTableDataChanged();
    }

    /** Does the sorting; a subclass may sort in another way. */
    protected void sortRows(List<SortKey> keys) {
        sorter.setSortKeys(keys);
    }

    /** Ascending, then descending, then unsorted; extend keeps the other sorted columns. */
    public void toggleSortOrder(int column, boolean extend) {
        if (column < 0 || !isColumnSortable(column)) {
            return;
        }
        List<SortKey> keys = extend ? getSortKeys() : new ArrayList<>();
        SortOrder current = getSortOrder(column);
        keys.removeIf(k -> k.getColumn() == column);
        if (current == SortOrder.UNSORTED) {
            keys.add(new SortKey(column, SortOrder.ASCENDING));
        } else if (current == SortOrder.ASCENDING) {
            keys.add(new SortKey(column, SortOrder.DESCENDING));
        }
        setSortKeys(keys);
    }

    public void sortColumn(int column, boolean reset, boolean ascending) {
        List<SortKey> keys = reset ? new ArrayList<>() : getSortKeys();
        keys.removeIf(k -> k.getColumn() == column);
        keys.add(new SortKey(column, ascending ? SortOrder.ASCENDING : SortOrder.DESCENDING));
        setSortKeys(keys);
    }

    public void unsort() {
        setSortKeys(new ArrayList<>());
    }

    public SortOrder getSortOrder(int column) {
        for (SortKey k : sortKeys) {
            if (k.getColumn() == column) {
                return k.getSortOrder();
            }
        }
        return SortOrder.UNSORTED;
    }

    /** Position of the column among the sort keys, -1 if unsorted. */
    public int getSortRank(int column) {
        for (int i = 0; i < sortKeys.size(); i++) {
            if (sortKeys.get(i).getColumn() == column) {
                return i;
            }
        }
        return -1;
    }
}
