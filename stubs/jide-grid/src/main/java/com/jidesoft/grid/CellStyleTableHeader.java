// Stand-in for the JIDE Grids class of the same name: a table header that shows the header styles
// of a HeaderStyleModel, tooltips of a ToolTipSupport model and the sort order of a SortableTable.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CellStyleTableHeader extends JTableHeader {
    /**
     * The flag is only stored in this stub and never changes how the header is drawn, while in
     * JIDE it chooses whether the native look-and-feel header renderer is used.
     */
    private boolean useNativeHeaderRenderer = true;

    public CellStyleTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
    }

    public void setUseNativeHeaderRenderer(boolean b) {
        useNativeHeaderRenderer = b;
    }

    public boolean isUseNativeHeaderRenderer() {
        return useNativeHeaderRenderer;
    }

    /** View column at the point, -1 if none. */
    public int originalColumnAtPoint(Point p) {
        return columnAtPoint(p);
    }

    /** Whether the point lies on a filter button; only an auto-filter header has them. */
    public boolean isFilterButtonAt(Point p) {
        return false;
    }

    @Override
    protected TableCellRenderer createDefaultRenderer() {
        TableCellRenderer base = super.createDefaultRenderer();
        return (t, value, selected, focus, row, column) -> decorate(
                style(base.getTableCellRendererComponent(t, value, selected, focus, row, column), column), column);
    }

    /** Hook for subclasses to add to the rendered header cell. */
    protected Component decorate(Component c, int column) {
        return c;
    }

    private Component style(Component c, int column) {
        JTable t = getTable();
        if (!(c instanceof JLabel label) || t == null || column < 0 || column >= t.getColumnCount()) {
            return c;
        }
        label.setToolTipText(null);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        int modelColumn = t.convertColumnIndexToModel(column);
        if (t instanceof SortableTable st && st.getSortableTableModel() != null) {
            SortableTableModel sm = st.getSortableTableModel();
            SortOrder order = sm.getSortOrder(modelColumn);
            if (order != SortOrder.UNSORTED) {
                label.setIcon(UIManager.getIcon(order == SortOrder.ASCENDING ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
                label.setHorizontalTextPosition(SwingConstants.LEADING);
                if (st.isShowSortOrderNumber() && sm.getSortKeys().size() > 1) {
                    label.setText(label.getText() + " " + (sm.getSortRank(modelColumn) + 1));
                }
            }
        }
        TableModel model = t.getModel();
        TableModel tips = TableModelWrapperUtils.getActualTableModel(model, ToolTipSupport.class);
        if (tips instanceof ToolTipSupport support) {
            int c2 = TableModelWrapperUtils.getActualColumnAt(model, modelColumn, tips);
            if (c2 >= 0) {
                label.setToolTipText(support.getToolTipText(c2));
            }
        }
        TableModel styles = TableModelWrapperUtils.getActualTableModel(model, HeaderStyleModel.class);
        if (styles instanceof HeaderStyleModel hsm && hsm.isHeaderStyleOn()) {
            int c2 = TableModelWrapperUtils.getActualColumnAt(model, modelColumn, styles);
            CellStyle s = c2 < 0 ? null : hsm.getHeaderStyleAt(0, c2);
            if (s != null) {
                applyHeaderStyle(label, s);
            }
        }
        return c;
    }

    private static void applyHeaderStyle(JLabel label, CellStyle s) {
        Color bg = s.getBackground();
        if (bg != null) {
            label.setBackground(bg);
            label.setOpaque(true);
        }
        if (s.getForeground() != null) {
            label.setForeground(s.getForeground());
        }
        if (s.getFont() != null) {
            label.setFont(s.getFont());
        }
        if (s.getFontStyle() >= 0) {
            label.setFont(label.getFont().deriveFont(s.getFontStyle()));
        }
        if (s.getHorizontalAlignment() >= 0) {
            label.setHorizontalAlignment(s.getHorizontalAlignment());
        }
        Icon icon = s.getIcon();
        if (icon != null) {
            label.setIcon(icon);
        }
        if (s.getText() != null) {
            label.setText(s.getText());
        }
        if (s.getToolTipText() != null) {
            label.setToolTipText(s.getToolTipText());
        }
        if (s.getBorder() != null) {
            ((JComponent) label).setBorder(s.getBorder());
        }
    }
}
