// Stand-in for the JIDE Pivot class of the same name: a SortableTable over an AggregateTableModel.
// Group cells show their value on the first row of the group only, with a +/- sign where a click
// collapses or expands the group; sorting sorts inside the groups.
package com.jidesoft.pivot;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableModelWrapperUtils;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter.SortKey;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class AggregateTable extends SortableTable {

    /** Fills the popup menu of a data cell; getCellPopupMenuCustomizer hands one in. */
    public interface PopupMenuCustomizer {
        void customizePopupMenu(JPopupMenu popup, Component component);
    }

    public AggregateTable() {
        this(new javax.swing.table.DefaultTableModel());
    }

    public AggregateTable(TableModel model) {
        super(model instanceof AggregateTableModel || model instanceof SortableTableModel ? model : new AggregateTableModel(model));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showCellPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showCellPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1 || row < 0 || column < 0) {
                    return;
                }
                Rectangle cell = getCellRect(row, column, false);
                if (hasSign(row, column) && e.getX() < cell.x + 16) {
                    toggle(getActualRowAt(row), convertColumnIndexToModel(column));
                }
            }
        });
    }

    /** The customizer of the data cells' popup menu, or null for none. */
    public PopupMenuCustomizer getCellPopupMenuCustomizer() {
        return null;
    }

    /** On the popup trigger over a cell: selects its row and shows the menu the customizer fills. */
    private void showCellPopup(MouseEvent e) {
        PopupMenuCustomizer customizer = getCellPopupMenuCustomizer();
        int row = rowAtPoint(e.getPoint());
        if (!e.isPopupTrigger() || customizer == null || row < 0) {
            return;
        }
        setRowSelectionInterval(row, row);
        JPopupMenu popup = new JPopupMenu();
        customizer.customizePopupMenu(popup, this);
        if (popup.getComponentCount() > 0) {
            popup.show(this, e.getX(), e.getY());
        }
    }

    @Override
    protected SortableTableModel createSortableTableModel(TableModel model) {
        return new SortableTableModel(model) {
            @Override
            protected void sortRows(List<SortKey> keys) {
                if (getActualModel() instanceof AggregateTableModel aggregate) {
                    aggregate.sort(keys);
                } else {
                    super.sortRows(keys);
                }
            }
        };
    }

    @Override
    protected boolean isSortedByHeaderClick() {
        return false;
    }

    public AggregateTableModel getAggregateTableModel() {
        TableModel m = TableModelWrapperUtils.getActualTableModel(getModel(), AggregateTableModel.class);
        return m instanceof AggregateTableModel a ? a : null;
    }

    /** Row of the aggregate model shown at the given row of this table. */
    @Override
    public int getActualRowAt(int row) {
        return TableModelWrapperUtils.getActualRowAt(getModel(), row, getAggregateTableModel());
    }

    public void setAggregatedColumns(String[] columnNames) {
        getAggregateTableModel().setAggregatedColumns(columnNames);
    }

    public void aggregate(String[] columnNames) {
        setAggregatedColumns(columnNames);
        getAggregateTableModel().aggregate();
    }

    /** Groups by the given model columns. */
    public void aggregate(int[] sourceColumns) {
        getAggregateTableModel().setAggregatedColumns(sourceColumns);
        getAggregateTableModel().aggregate();
    }

    public void aggregate() {
        getAggregateTableModel().aggregate();
    }

    /** row is a row of the aggregate model, column one of its columns. */
    public void expand(int row, int column) {
        getAggregateTableModel().expand(row, column);
    }

    public void collapse(int row, int column) {
        getAggregateTableModel().collapse(row, column);
    }

    public void collapseAll() {
        getAggregateTableModel().collapseAll();
    }

    public void expandAll() {
        getAggregateTableModel().expandAll();
    }

    private void toggle(int row, int column) {
        HeaderTableModel header = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel();
        if (header.isCollapsed(row, column)) {
            expand(row, column);
        } else {
            collapse(row, column);
        }
    }

    public void setColumnVisible(String columnName, boolean visible) {
        int column = getSortableTableModel().findColumn(columnName);
        if (column < 0) {
            return;
        }
        if (visible) {
            TableColumnChooser.showColumn(this, column, -1);
        } else {
            TableColumnChooser.hideColumn(this, column);
        }
    }

    public Icon getExpandedIcon() {
        return UIManager.getIcon("Tree.expandedIcon");
    }

    public Icon getCollapsedIcon() {
        return UIManager.getIcon("Tree.collapsedIcon");
    }

    /** Whether the view cell starts a group that can be collapsed or expanded. */
    private boolean hasSign(int row, int column) {
        AggregateTableModel m = getAggregateTableModel();
        int r = getActualRowAt(row);
        int c = convertColumnIndexToModel(column);
        if (m == null || r < 0 || !m.isColumnAggregated(c) || m.levelOf(c) == m.getAggregatedColumnCount() - 1 && !collapsedAt(r, c)) {
            return false;
        }
        PivotField field = m.getField(m.getColumnName(c));
        return (field == null || field.isExpandable()) && isFirstOfGroup(r, c);
    }

    private boolean collapsedAt(int row, int column) {
        return getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isCollapsed(row, column);
    }

    /** Whether the aggregate row is the first one of its group at the column's level. */
    private boolean isFirstOfGroup(int row, int column) {
        AggregateTableModel.Line line = getAggregateTableModel().line(row);
        AggregateTableModel.Line previous = getAggregateTableModel().line(row - 1);
        if (line == null || line.group == null || line.grandTotal || line.subtotal) {
            return false;
        }
        int level = getAggregateTableModel().levelOf(column);
        AggregateTableModel.Group g = line.group.ancestor(level);
        return g != null && (previous == null || previous.group == null || previous.group.ancestor(level) != g || previous.subtotal);
    }

    /** Shows the aggregated columns first, in the order they group the rows. */
    @Override
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        AggregateTableModel m = getAggregateTableModel();
        if (m == null) {
            return;
        }
        int[] aggregated = m.getAggregatedColumns();
        for (int i = 0; i < aggregated.length; i++) {
            int view = convertColumnIndexToView(aggregated[i]);
            if (view > i) {
                getColumnModel().moveColumn(view, i);
            }
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        AggregateTableModel m = getAggregateTableModel();
        int r = getActualRowAt(row);
        int mc = convertColumnIndexToModel(column);
        if (m != null && r >= 0 && m.isColumnAggregated(mc) && c instanceof JLabel label) {
            AggregateTableModel.Line line = m.line(r);
            if (line != null && !line.grandTotal && !isFirstOfGroup(r, mc)) {
                label.setText("");
                label.setIcon(null);
            } else if (hasSign(row, column)) {
                label.setIcon(collapsedAt(r, mc) ? getCollapsedIcon() : getExpandedIcon());
            }
        }
        return c;
    }
}
