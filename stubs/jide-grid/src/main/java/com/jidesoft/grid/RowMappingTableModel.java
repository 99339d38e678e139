// Part of the stand-in for JIDE Grids: base of the sorting and filtering wrapper models. A
// TableRowSorter over the wrapped model does the sorting and filtering; this model shows its rows.
package com.jidesoft.grid;

import java.text.Collator;
import java.util.Comparator;
import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class RowMappingTableModel extends AbstractTableModel implements TableModelWrapper, TableModelListener {
    protected TableModel model;
    protected final TableRowSorter<TableModel> sorter;
    private int[] lastMapping;
    private static final Comparator<Object> VALUE_ORDER = new Comparator<>() {
        private final Collator collator = Collator.getInstance();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object a, Object b) {
            if (a == null || b == null) {
                return a == b ? 0 : a == null ? -1 : 1;
            }
            if (a instanceof Comparable && a.getClass().isInstance(b) && !(a instanceof String)) {
                return ((Comparable) a).compareTo(b);
            }
            if (a instanceof Number na && b instanceof Number nb) {
                return Double.compare(na.doubleValue(), nb.doubleValue());
            }
            return collator.compare(a.toString(), b.toString());
        }
    };

    public RowMappingTableModel(TableModel model) {
        this.model = model;
        sorter = new TableRowSorter<>(model) {
            private final java.util.Map<Integer, Comparator<?>> comparators = new java.util.HashMap<>();

            @Override
            public void setComparator(int column, Comparator<?> comparator) {
                super.setComparator(column, comparator);
                comparators.put(column, comparator);
            }

            @Override
            public Comparator<?> getComparator(int column) {
                Comparator<?> c = comparators.get(column);
                return c == null ? VALUE_ORDER : c;
            }

            @Override
            protected boolean useToString(int column) {
                return false;
            }
        };
        model.addTableModelListener(this);
    }

    @Override
    public TableModel getActualModel() {
        return model;
    }

    @Override
    public int getActualRowAt(int row) {
        return row < 0 || row >= getRowCount() ? -1 : sorter.convertRowIndexToModel(row);
    }

    @Override
    public int getRowAt(int actualRow) {
        return actualRow < 0 || actualRow >= model.getRowCount() ? -1 : sorter.convertRowIndexToView(actualRow);
    }

    protected void setRowFilter(RowFilter<TableModel, Integer> filter) {
        sorter.setRowFilter(filter);
    }

    /** Sorts and filters again and tells the listeners. */
    public void refresh() {
        sorter.allRowsChanged();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return sorter.getViewRowCount();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(getActualRowAt(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(getActualRowAt(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, getActualRowAt(row), column);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            sorter.modelStructureChanged();
            fireTableStructureChanged();
            return;
        }
        int[] before = lastMapping;
        sorter.allRowsChanged();
        lastMapping = mapping();
        if (e.getType() == TableModelEvent.UPDATE && java.util.Arrays.equals(before, lastMapping)) {
            // Same rows in the same order: only repaint, so the selection stays.
            if (getRowCount() > 0) {
                fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1, e.getColumn()));
            }
        } else {
            fireTableDataChanged();
        }
    }

    private int[] mapping() {
        int[] rows = new int[getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = sorter.convertRowIndexToModel(i);
        }
        return rows;
    }
}
