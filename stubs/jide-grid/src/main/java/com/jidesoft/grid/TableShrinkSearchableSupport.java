// Stand-in for the JIDE Grids class of the same name: hides the table rows that do not contain
// the search text while the table is searched.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableShrinkSearchableSupport extends ShrinkSearchableSupport {
    public TableShrinkSearchableSupport(Searchable searchable) {
        super(searchable);
    }

    @Override
    protected void shrink(String text) {
        if (!(searchable.getComponent() instanceof JTable table)) {
            return;
        }
        RowFilter<TableModel, Integer> filter = text == null || text.isEmpty() ? null : new RowFilter<>() {
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                for (int c = 0; c < entry.getValueCount(); c++) {
                    if (matches(entry.getValue(c), text)) {
                        return true;
                    }
                }
                return false;
            }
        };
        int[] selection = TableUtils.saveSelection(table);
        TableModel model = table.getModel();
        if (model instanceof FilterableTableModel fm) {
            fm.setSearch(text, null);
        } else if (model instanceof RowMappingTableModel rm) {
            rm.setRowFilter(filter);
            rm.fireTableDataChanged();
        } else if (table.getRowSorter() instanceof TableRowSorter<?> sorter) {
            @SuppressWarnings("unchecked")
            TableRowSorter<TableModel> s = (TableRowSorter<TableModel>) sorter;
            s.setRowFilter(filter);
        }
        TableUtils.loadSelection(table, selection, true);
    }
}
