// Stand-in for the JIDE Grids class of the same name: a header with a filter button per column.
// The table's rows pass through a FilterableTableModel; the button lists the column's values.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Installs a filter model into the table's model chain. Under a SortableTableModel over an
 * AggregateTableModel, it goes beneath the aggregation. For a SortableTable, it wraps the sortable
 * model's source and is passed to setModel; otherwise it becomes the table's model. A
 * TableRowSorter is pointed at the new table model, and a later model change that leaves the
 * filter model out of the wrapper chain reinstalls it, while the installing flag stops the install
 * from retriggering itself. Filterable header cells get an arrow at the right edge, blue while the
 * column has filter values. A left press on the arrow opens a list of the source column's distinct
 * values, with null first and the rest in ValueOrder. OK filters to the chosen values, and Alle
 * removes the column's filter.
 */
public class AutoFilterTableHeader extends NestedTableHeader {
    private static final int BUTTON_WIDTH = 14;
    private IFilterableTableModel filterModel;
    private boolean autoFilterEnabled = true;
    private boolean allowMultipleValues;
    private boolean showFilterNameAsToolTip;
    private boolean installing;
    private JPanel cellPanel;
    private JLabel button;

    public AutoFilterTableHeader(JTable table) {
        super(table);
        installFilterModel(table);
        table.addPropertyChangeListener("model", e -> {
            if (!installing && getTable() == table && !inChain(table.getModel())) {
                installFilterModel(table);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && isFilterButtonAt(e.getPoint())) {
                    e.consume();
                    showFilterPopup(columnAtPoint(e.getPoint()));
                }
            }
        });
    }

    /** Creates the model that filters the rows of model; may be replaced by a subclass. */
    protected IFilterableTableModel createFilterableTableModel(TableModel model) {
        return new FilterableTableModel(model);
    }

    private boolean inChain(TableModel m) {
        while (true) {
            if (m == filterModel) {
                return true;
            }
            if (!(m instanceof TableModelWrapper w)) {
                return false;
            }
            m = w.getActualModel();
        }
    }

    private void installFilterModel(JTable table) {
        installing = true;
        try {
            TableModel model = table.getModel();
            RowSorter<?> sorter = table.getRowSorter();
            if (model instanceof SortableTableModel sm && sm.getActualModel() instanceof com.jidesoft.pivot.AggregateTableModel agg) {
                // Filters the rows before they are grouped.
                filterModel = createFilterableTableModel(agg.getActualModel());
                agg.setActualModel(filterModel);
            } else if (table instanceof SortableTable st && model instanceof SortableTableModel sm) {
                filterModel = createFilterableTableModel(sm.getActualModel());
                st.setModel(filterModel);
            } else {
                filterModel = createFilterableTableModel(model);
                table.setModel(filterModel);
            }
            if (sorter instanceof TableRowSorter<?> trs && table.getRowSorter() == sorter) {
                @SuppressWarnings("unchecked")
                TableRowSorter<TableModel> s = (TableRowSorter<TableModel>) trs;
                s.setModel(table.getModel());
            }
        } finally {
            installing = false;
        }
    }

    public IFilterableTableModel getFilterableTableModel() {
        return filterModel;
    }

    public void setAutoFilterEnabled(boolean b) {
        autoFilterEnabled = b;
        repaint();
    }

    public boolean isAutoFilterEnabled() {
        return autoFilterEnabled;
    }

    public void setAllowMultipleValues(boolean b) {
        allowMultipleValues = b;
    }

    public void setShowFilterNameAsToolTip(boolean b) {
        showFilterNameAsToolTip = b;
    }

    public void clearFilters() {
        filterModel.clearFilters();
        repaint();
    }

    /** Column of the filter model that the view column shows, -1 if none. */
    private int filterColumn(int viewColumn) {
        JTable t = getTable();
        if (t == null || filterModel == null || viewColumn < 0 || viewColumn >= t.getColumnCount()) {
            return -1;
        }
        return TableModelWrapperUtils.getActualColumnAt(t.getModel(), t.convertColumnIndexToModel(viewColumn), filterModel);
    }

    private boolean hasButton(int viewColumn) {
        int c = filterColumn(viewColumn);
        return autoFilterEnabled && c >= 0 && filterModel.isColumnAutoFilterable(c);
    }

    @Override
    public boolean isFilterButtonAt(Point p) {
        int view = columnAtPoint(p);
        if (view < 0 || !hasButton(view)) {
            return false;
        }
        Rectangle r = getHeaderRect(view);
        return p.x >= r.x + r.width - BUTTON_WIDTH - 2 && p.x < r.x + r.width - 3;
    }

    @Override
    protected Component decorate(Component c, int column) {
        if (!hasButton(column)) {
            return c;
        }
        if (cellPanel == null) {
            cellPanel = new JPanel(new BorderLayout());
            button = new JLabel("\u25be", SwingConstants.CENTER);
            button.setPreferredSize(new Dimension(BUTTON_WIDTH, 10));
        }
        Set<Object> values = filterModel.getFilterValues(filterColumn(column));
        button.setForeground(values != null ? Color.BLUE : Color.DARK_GRAY);
        cellPanel.removeAll();
        cellPanel.add(c, BorderLayout.CENTER);
        cellPanel.add(button, BorderLayout.EAST);
        cellPanel.setBackground(c.getBackground());
        if (c instanceof javax.swing.JComponent jc) {
            cellPanel.setBorder(jc.getBorder());
            jc.setBorder(BorderFactory.createEmptyBorder());
            String tip = jc.getToolTipText();
            if (showFilterNameAsToolTip && values != null) {
                tip = "Filter: " + values.stream().map(AutoFilterTableHeader::text).collect(Collectors.joining(", "));
            }
            cellPanel.setToolTipText(tip);
        }
        return cellPanel;
    }

    private static String text(Object v) {
        return v == null || v.toString().isEmpty() ? "(leer)" : v.toString();
    }

    private void showFilterPopup(int viewColumn) {
        int column = filterColumn(viewColumn);
        TableModel source = filterModel.getActualModel();
        Set<Object> distinct = new LinkedHashSet<>();
        for (int r = 0; r < source.getRowCount(); r++) {
            distinct.add(source.getValueAt(r, column));
        }
        List<Object> values = distinct.stream().filter(v -> v != null).sorted(new ValueOrder()).collect(Collectors.toCollection(ArrayList::new));
        if (distinct.contains(null)) {
            values.add(0, null);
        }
        JList<Object> list = new JList<>(values.toArray());
        list.setSelectionMode(allowMultipleValues ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(l, text(value), index, sel, focus);
            }
        });
        Set<Object> current = filterModel.getFilterValues(column);
        if (current != null) {
            for (int i = 0; i < values.size(); i++) {
                if (current.contains(values.get(i))) {
                    list.addSelectionInterval(i, i);
                }
            }
        }
        JPopupMenu popup = new JPopupMenu();
        JButton all = new JButton("Alle");
        JButton ok = new JButton("OK");
        all.addActionListener(e -> {
            popup.setVisible(false);
            filterModel.setFilterValues(column, null);
            repaint();
        });
        ok.addActionListener(e -> {
            popup.setVisible(false);
            filterModel.setFilterValues(column, new HashSet<>(list.getSelectedValuesList()));
            repaint();
        });
        JPanel buttons = new JPanel();
        buttons.add(all);
        buttons.add(ok);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(Math.max(160, getHeaderRect(viewColumn).width), Math.min(300, 24 + 18 * values.size())));
        popup.setLayout(new BorderLayout());
        popup.add(scroll, BorderLayout.CENTER);
        popup.add(buttons, BorderLayout.SOUTH);
        Rectangle r = getHeaderRect(viewColumn);
        popup.show(this, r.x, r.y + r.height);
    }

    /** Orders filter values as the sorting models do. */
    private static final class ValueOrder implements java.util.Comparator<Object> {
        private final java.text.Collator collator = java.text.Collator.getInstance();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object a, Object b) {
            if (a instanceof Comparable && a.getClass().isInstance(b) && !(a instanceof String)) {
                return ((Comparable) a).compareTo(b);
            }
            return collator.compare(a.toString(), b.toString());
        }
    }
}
