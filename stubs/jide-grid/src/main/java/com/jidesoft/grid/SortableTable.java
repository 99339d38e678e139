// Stand-in for the JIDE Grids class of the same name: a table whose model is wrapped in a
// SortableTableModel; a click on a header cell sorts by that column.
package com.jidesoft.grid;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class SortableTable extends JideTable {
    private MouseListener headerListener;
    private boolean sortable = true;
    private boolean sortingEnabled = true;
    private boolean multiColumnSortable = true;
    private boolean showSortOrderNumber = true;

    public SortableTable() {
        super();
    }

    public SortableTable(TableModel model) {
        super(model);
    }

    public SortableTable(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(model instanceof SortableTableModel ? model : createSortableTableModel(model));
    }

    protected SortableTableModel createSortableTableModel(TableModel model) {
        return new SortableTableModel(model);
    }

    public SortableTableModel getSortableTableModel() {
        return getModel() instanceof SortableTableModel m ? m : null;
    }

    /** Row of the innermost model shown at the given row of this table's model. */
    public int getActualRowAt(int row) {
        return TableModelWrapperUtils.getActualRowAt(getModel(), row);
    }

    /** Row of this table's model that shows the given row of the innermost model. */
    public int getSortedRowAt(int actualRow) {
        return TableModelWrapperUtils.getRowAt(getModel(), actualRow);
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortingEnabled(boolean enabled) {
        sortingEnabled = enabled;
    }

    public boolean isSortingEnabled() {
        return sortingEnabled;
    }

    public void setMultiColumnSortable(boolean b) {
        multiColumnSortable = b;
    }

    public boolean isMultiColumnSortable() {
        return multiColumnSortable;
    }

    public void setShowSortOrderNumber(boolean b) {
        showSortOrderNumber = b;
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    public boolean isShowSortOrderNumber() {
        return showSortOrderNumber;
    }

    /** Sorts ascending by the model column alone. */
    public void sortColumn(int column) {
        sortColumn(column, true, true);
    }

    public void sortColumn(int column, boolean reset, boolean ascending) {
        SortableTableModel m = getSortableTableModel();
        if (m != null && column >= 0) {
            int[] selection = TableUtils.saveSelection(this);
            m.sortColumn(column, reset, ascending);
            TableUtils.loadSelection(this, selection, false);
            repaintHeader();
        }
    }

    public void sortColumn(String columnName, boolean reset, boolean ascending) {
        SortableTableModel m = getSortableTableModel();
        if (m != null) {
            sortColumn(m.findColumn(columnName), reset, ascending);
        }
    }

    public void unsort() {
        SortableTableModel m = getSortableTableModel();
        if (m != null) {
            m.unsort();
            repaintHeader();
        }
    }

    /** Whether a click on the header sorts; a table that sorts itself on clicks returns false. */
    protected boolean isSortedByHeaderClick() {
        return true;
    }

    private void repaintHeader() {
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    @Override
    public void setTableHeader(JTableHeader header) {
        JTableHeader old = getTableHeader();
        if (headerListener == null) {
            headerListener = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    headerClicked(e);
                }
            };
        }
        if (old != null) {
            old.removeMouseListener(headerListener);
        }
        super.setTableHeader(header);
        if (header != null) {
            header.addMouseListener(headerListener);
        }
    }

    private void headerClicked(MouseEvent e) {
        JTableHeader header = (JTableHeader) e.getSource();
        if (!SwingUtilities.isLeftMouseButton(e) || header.getTable() != this) {
            return;
        }
        Point p = e.getPoint();
        int view = header.columnAtPoint(p);
        if (view < 0) {
            return;
        }
        if (header instanceof CellStyleTableHeader h && h.isFilterButtonAt(p)) {
            return;
        }
        TableColumn edge = columnAtEdge(header, p);
        if (edge != null) {
            if (isColumnAutoResizable() && e.getClickCount() == 2) {
                TableUtils.autoResizeColumn(this, convertColumnIndexToView(edge.getModelIndex()));
            }
            return;
        }
        if (e.getClickCount() != 1 || !sortable || !sortingEnabled || getRowSorter() != null || !isSortedByHeaderClick()) {
            return;
        }
        SortableTableModel m = getSortableTableModel();
        if (m != null) {
            int[] selection = TableUtils.saveSelection(this);
            m.toggleSortOrder(convertColumnIndexToModel(view), multiColumnSortable && (e.isControlDown() || e.isShiftDown()));
            TableUtils.loadSelection(this, selection, false);
            header.repaint();
        }
    }

    /** The column whose right edge is within 3 pixels of the point, else null. */
    private static TableColumn columnAtEdge(JTableHeader header, Point p) {
        int view = header.columnAtPoint(p);
        java.awt.Rectangle r = header.getHeaderRect(view);
        if (p.x >= r.x + r.width - 3) {
            return header.getColumnModel().getColumn(view);
        }
        if (p.x <= r.x + 3 && view > 0) {
            return header.getColumnModel().getColumn(view - 1);
        }
        return null;
    }
}
