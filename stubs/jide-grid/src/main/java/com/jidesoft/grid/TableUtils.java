// Stand-in for the JIDE Grids class of the same name: fits columns and rows to their content,
// keeps the selection across model changes and saves column layouts and sort orders as text.
package com.jidesoft.grid;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TableUtils {
    private static final int EXTRA_WIDTH = 8;

    private TableUtils() {
    }

    public static int getAutoResizeExtraWidth() {
        return EXTRA_WIDTH;
    }

    /** Fits every column to its header and cells; returns the new widths in view order. */
    public static int[] autoResizeAllColumns(JTable table) {
        int[] widths = new int[table.getColumnCount()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = autoResizeColumn(table, i, true, false, 0);
        }
        return widths;
    }

    public static int autoResizeColumn(JTable table, int column) {
        return autoResizeColumn(table, column, true, false, 0);
    }

    public static int autoResizeColumn(JTable table, int column, boolean includeHeader) {
        return autoResizeColumn(table, column, includeHeader, false, 0);
    }

    /**
     * Fits the view column to its cells (and header if asked), at least minWidth wide; with
     * visibleRowsOnly only the rows in view are measured. Returns the width set.
     */
    public static int autoResizeColumn(JTable table, int column, boolean includeHeader, boolean visibleRowsOnly, int minWidth) {
        if (column < 0 || column >= table.getColumnCount()) {
            return -1;
        }
        TableColumn tc = table.getColumnModel().getColumn(column);
        int width = minWidth;
        if (includeHeader && table.getTableHeader() != null) {
            TableCellRenderer r = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
            Component c = r.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column);
            width = Math.max(width, c.getPreferredSize().width + EXTRA_WIDTH);
        }
        int first = 0;
        int last = table.getRowCount() - 1;
        if (visibleRowsOnly) {
            java.awt.Rectangle v = table.getVisibleRect();
            first = Math.max(0, table.rowAtPoint(v.getLocation()));
            int l = table.rowAtPoint(new java.awt.Point(v.x, v.y + v.height - 1));
            last = l < 0 ? last : l;
        }
        for (int row = first; row <= last; row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width + EXTRA_WIDTH);
        }
        if (width > 0) {
            tc.setPreferredWidth(width);
            tc.setWidth(width);
        }
        return width;
    }

    /** Makes every row as high as its highest cell. */
    public static void autoResizeAllRows(JTable table) {
        int base = table.getRowHeight();
        for (int row = 0; row < table.getRowCount(); row++) {
            int height = base;
            for (int column = 0; column < table.getColumnCount(); column++) {
                Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                int w = table.getColumnModel().getColumn(column).getWidth();
                c.setSize(w, Short.MAX_VALUE);
                height = Math.max(height, c.getPreferredSize().height + table.getIntercellSpacing().height);
            }
            if (table.getRowHeight(row) != height) {
                table.setRowHeight(row, height);
            }
        }
    }

    /** Selected rows as rows of the innermost model. */
    public static int[] saveSelection(JTable table) {
        int[] rows = table.getSelectedRows();
        int[] actual = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            actual[i] = TableModelWrapperUtils.getActualRowAt(table.getModel(), table.convertRowIndexToModel(rows[i]));
        }
        return actual;
    }

    /** Selects the rows that show the given innermost-model rows again. */
    public static void loadSelection(JTable table, int[] selection, boolean scroll) {
        if (selection == null) {
            return;
        }
        table.clearSelection();
        int firstView = -1;
        for (int actual : selection) {
            int modelRow = TableModelWrapperUtils.getRowAt(table.getModel(), actual);
            int view = modelRow < 0 || modelRow >= table.getModel().getRowCount() ? -1 : table.convertRowIndexToView(modelRow);
            if (view >= 0) {
                table.addRowSelectionInterval(view, view);
                firstView = firstView < 0 ? view : Math.min(firstView, view);
            }
        }
        if (scroll && firstView >= 0) {
            table.scrollRectToVisible(table.getCellRect(firstView, 0, true));
        }
    }

    private static String columnKey(JTable table, int modelColumn) {
        TableModel m = TableModelWrapperUtils.getActualTableModel(table.getModel(), ColumnIdentifierTableModel.class);
        if (m instanceof ColumnIdentifierTableModel cim) {
            int c = TableModelWrapperUtils.getActualColumnAt(table.getModel(), modelColumn, m);
            Object id = c < 0 ? null : cim.getColumnIdentifier(c);
            if (id != null) {
                return id.toString();
            }
        }
        return table.getModel().getColumnName(modelColumn);
    }

    private static int columnOfKey(JTable table, String key) {
        for (int c = 0; c < table.getModel().getColumnCount(); c++) {
            if (columnKey(table, c).equals(key)) {
                return c;
            }
        }
        return -1;
    }

    /** Visible columns in view order with their widths, as "key\u0001width" joined by tabs. */
    public static String getTablePreferenceByName(JTable table) {
        StringBuilder sb = new StringBuilder();
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn tc = cm.getColumn(i);
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(columnKey(table, tc.getModelIndex())).append('\u0001').append(tc.getWidth());
        }
        return sb.toString();
    }

    public static void setTablePreferenceByName(JTable table, String preference) {
        setTablePreferenceByName(table, preference, true, true);
    }

    /** Restores the order and visibility of columns, and their widths if restoreWidths. */
    public static void setTablePreferenceByName(JTable table, String preference, boolean restoreWidths, boolean unused) {
        if (preference == null || preference.isEmpty()) {
            return;
        }
        List<int[]> wanted = new ArrayList<>();
        for (String entry : preference.split("\t")) {
            String[] parts = entry.split("\u0001");
            int column = columnOfKey(table, parts[0]);
            if (column >= 0) {
                int width = -1;
                try {
                    width = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
                } catch (NumberFormatException e) {
                    // keep the current width
                }
                wanted.add(new int[] { column, width });
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        for (int c = 0; c < table.getModel().getColumnCount(); c++) {
            final int column = c;
            boolean listed = wanted.stream().anyMatch(w -> w[0] == column);
            if (listed) {
                TableColumnChooser.showColumn(table, c, -1);
            } else {
                TableColumnChooser.hideColumn(table, c);
            }
        }
        TableColumnModel cm = table.getColumnModel();
        for (int target = 0; target < wanted.size(); target++) {
            int view = table.convertColumnIndexToView(wanted.get(target)[0]);
            if (view >= 0 && view != target && target < cm.getColumnCount()) {
                cm.moveColumn(view, target);
            }
            int width = wanted.get(target)[1];
            if (restoreWidths && width > 0 && target < cm.getColumnCount()) {
                cm.getColumn(target).setPreferredWidth(width);
                cm.getColumn(target).setWidth(width);
            }
        }
    }

    /** Sort keys as "key\u0001A" or "key\u0001D" joined by tabs. */
    public static String getSortableTablePreference(SortableTable table) {
        SortableTableModel m = table.getSortableTableModel();
        StringBuilder sb = new StringBuilder();
        if (m != null) {
            for (SortKey k : m.getSortKeys()) {
                if (sb.length() > 0) {
                    sb.append('\t');
                }
                sb.append(columnKey(table, k.getColumn())).append('\u0001').append(k.getSortOrder() == SortOrder.DESCENDING ? 'D' : 'A');
            }
        }
        return sb.toString();
    }

    public static void setSortableTablePreference(SortableTable table, String preference) {
        SortableTableModel m = table.getSortableTableModel();
        if (m == null || preference == null) {
            return;
        }
        List<SortKey> keys = new ArrayList<>();
        for (String entry : preference.split("\t")) {
            String[] parts = entry.split("\u0001");
            int column = parts.length == 2 ? columnOfKey(table, parts[0]) : -1;
            if (column >= 0) {
                keys.add(new SortKey(column, "D".equals(parts[1]) ? SortOrder.DESCENDING : SortOrder.ASCENDING));
            }
        }
        m.setSortKeys(keys);
        if (table.getTableHeader() != null) {
            table.getTableHeader().repaint();
        }
    }
}
