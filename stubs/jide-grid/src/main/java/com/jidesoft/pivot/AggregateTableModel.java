// Stand-in for the JIDE Pivot class of the same name: groups the rows of a source model by the
// values of its aggregated columns (columns keep the source order; the table shows the aggregated
// ones first). A collapsed group shows as one row with the summaries of the other columns; groups
// keep the order of their first row.
package com.jidesoft.pivot;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableModelWrapper;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class AggregateTableModel extends AbstractTableModel implements TableModelWrapper, StyleModel {
    /** A group of source rows with the same values in the aggregated columns up to its level. */
    static final class Group {
        final AggregateTableModel model;
        final Object value;
        final int level;
        final Group parent;
        final List<Integer> rows = new ArrayList<>();
        final List<Group> children = new ArrayList<>();
        final Map<Integer, Object> summaries = new HashMap<>();
        boolean collapsed;

        Group(AggregateTableModel model, Object value, int level, Group parent) {
            this.model = model;
            this.value = value;
            this.level = level;
            this.parent = parent;
        }

        Group ancestor(int lvl) {
            Group g = this;
            while (g != null && g.level > lvl) {
                g = g.parent;
            }
            return g != null && g.level == lvl ? g : null;
        }

        List<Object> path() {
            List<Object> p = new ArrayList<>();
            for (Group g = this; g != null; g = g.parent) {
                p.add(0, g.value);
            }
            return p;
        }
    }

    /** One shown row: a source row, a collapsed group, a subtotal or the grand total. */
    static final class Line {
        final Group group;
        final int sourceRow;
        final boolean collapsed;
        final boolean subtotal;
        final boolean grandTotal;

        Line(Group group, int sourceRow, boolean collapsed, boolean subtotal, boolean grandTotal) {
            this.group = group;
            this.sourceRow = sourceRow;
            this.collapsed = collapsed;
            this.subtotal = subtotal;
            this.grandTotal = grandTotal;
        }
    }

    private static final Comparator<Object> VALUE_ORDER = new Comparator<>() {
        private final Collator collator = Collator.getInstance();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object a, Object b) {
            if (a == null || b == null) {
                return a == b ? 0 : a == null ? -1 : 1;
            }
            if (a instanceof Number na && b instanceof Number nb) {
                return Double.compare(na.doubleValue(), nb.doubleValue());
            }
            if (a instanceof Comparable && a.getClass().isInstance(b) && !(a instanceof String)) {
                return ((Comparable) a).compareTo(b);
            }
            return collator.compare(a.toString(), b.toString());
        }
    };

    private TableModel source;
    private final TableModelListener sourceListener = this::sourceChanged;
    private String[] aggregatedNames = new String[0];
    private int[] aggregated = new int[0];
    private int[] order = new int[0];
    private final Map<String, PivotField> fields = new HashMap<>();
    private final Set<List<Object>> collapsedPaths = new HashSet<>();
    private final PivotDataModel pivotDataModel = new PivotDataModel(this);
    private List<Group> roots = new ArrayList<>();
    private List<Line> lines = new ArrayList<>();
    private Group totalGroup;
    private List<SortKey> sortKeys = new ArrayList<>();
    private boolean sortAggregatedColumns = true;
    private boolean showGrandTotal;
    private CellStyleProvider cellStyleProvider;
    private boolean summaryMode = true;

    public AggregateTableModel(TableModel source) {
        this.source = source;
        source.addTableModelListener(sourceListener);
        order = identity(source.getColumnCount());
        regroup();
    }

    public AggregateTableModel(TableModel source, String[] aggregatedColumnNames) {
        this(source);
        setAggregatedColumns(aggregatedColumnNames);
    }

    private static int[] identity(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        return a;
    }

    @Override
    public TableModel getActualModel() {
        return source;
    }

    /** Puts another model in place of the source, e.g. one that filters the source rows. */
    public void setActualModel(TableModel model) {
        source.removeTableModelListener(sourceListener);
        source = model;
        source.addTableModelListener(sourceListener);
        setAggregatedColumns(aggregatedNames);
        aggregate();
    }

    public PivotDataModel getPivotDataModel() {
        return pivotDataModel;
    }

    public PivotField getField(String name) {
        if (name == null || sourceColumn(name) < 0) {
            return null;
        }
        return fields.computeIfAbsent(name, PivotField::new);
    }

    private int sourceColumn(String name) {
        for (int c = 0; c < source.getColumnCount(); c++) {
            if (source.getColumnName(c).equals(name)) {
                return c;
            }
        }
        return -1;
    }

    public void setAggregatedColumns(String[] names) {
        List<Integer> cols = new ArrayList<>();
        List<String> known = new ArrayList<>();
        for (String n : names) {
            int c = sourceColumn(n);
            if (c >= 0 && !cols.contains(c)) {
                cols.add(c);
                known.add(n);
            }
        }
        aggregatedNames = known.toArray(new String[0]);
        aggregated = cols.stream().mapToInt(Integer::intValue).toArray();
        order = identity(source.getColumnCount());
        collapsedPaths.clear();
    }

    /** Source model columns to group by. */
    public void setAggregatedColumns(int[] sourceColumns) {
        String[] names = new String[sourceColumns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = source.getColumnName(sourceColumns[i]);
        }
        setAggregatedColumns(names);
    }

    /** Columns that rows are grouped by, outermost first. */
    public int[] getAggregatedColumns() {
        return aggregated.clone();
    }

    public String[] getAggregatedColumnNames() {
        return aggregatedNames.clone();
    }

    public int getAggregatedColumnCount() {
        return aggregated.length;
    }

    /** Whether the column of this model is one that rows are grouped by. */
    public boolean isColumnAggregated(int column) {
        return levelOf(column) >= 0;
    }

    /** Grouping level of the column, -1 if rows are not grouped by it. */
    int levelOf(int column) {
        for (int i = 0; i < aggregated.length; i++) {
            if (aggregated[i] == column) {
                return i;
            }
        }
        return -1;
    }

    public void setSortAggregatedColumns(boolean b) {
        sortAggregatedColumns = b;
    }

    public void setShowGrandTotal(boolean show) {
        showGrandTotal = show;
        rebuildLines();
    }

    /** On: collapsed groups show summaries of their rows; off: the values of their first row. */
    public void setSummaryMode(boolean on) {
        summaryMode = on;
        fireTableDataChanged();
    }

    public void setCellStyleProvider(CellStyleProvider provider) {
        cellStyleProvider = provider;
    }

    @Override
    public boolean isCellStyleOn() {
        return cellStyleProvider != null;
    }

    @Override
    public CellStyle getCellStyleAt(int row, int column) {
        return cellStyleProvider == null ? null : cellStyleProvider.getCellStyleAt(this, row, column);
    }

    /** Groups the source rows anew and tells the listeners that the columns changed. */
    public void aggregate() {
        if (order.length != source.getColumnCount()) {
            setAggregatedColumns(aggregatedNames);
        }
        regroup();
        fireTableStructureChanged();
    }

    private void regroup() {
        roots = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        for (int r = 0; r < source.getRowCount(); r++) {
            all.add(r);
        }
        totalGroup = new Group(this, "Gesamt", -1, null);
        totalGroup.rows.addAll(all);
        group(roots, all, 0, null);
        rebuildLines();
    }

    private void group(List<Group> into, List<Integer> rows, int level, Group parent) {
        if (level >= aggregated.length) {
            return;
        }
        Map<Object, Group> byValue = new LinkedHashMap<>();
        for (int r : rows) {
            Object v = source.getValueAt(r, aggregated[level]);
            Group g = byValue.computeIfAbsent(Objects.requireNonNullElse(v, NULL), k -> new Group(this, v, level, parent));
            g.rows.add(r);
        }
        for (Group g : byValue.values()) {
            g.collapsed = collapsedPaths.contains(g.path()) && isExpandable(level);
            group(g.children, g.rows, level + 1, g);
            into.add(g);
        }
    }

    private static final Object NULL = new Object();

    private boolean isExpandable(int level) {
        PivotField f = fields.get(aggregatedNames[level]);
        return f == null || f.isExpandable();
    }

    private void rebuildLines() {
        List<Line> result = new ArrayList<>();
        if (aggregated.length == 0) {
            List<Integer> rows = totalGroup == null ? new ArrayList<>() : new ArrayList<>(totalGroup.rows);
            rows.sort(rowOrder());
            for (int r : rows) {
                result.add(new Line(null, r, false, false, false));
            }
        } else {
            for (Group g : sorted(roots)) {
                emit(g, result);
            }
        }
        if (showGrandTotal && totalGroup != null) {
            result.add(new Line(totalGroup, -1, false, false, true));
        }
        lines = result;
    }

    private void emit(Group g, List<Line> out) {
        if (g.collapsed) {
            out.add(new Line(g, -1, true, false, false));
            return;
        }
        if (g.children.isEmpty()) {
            List<Integer> rows = new ArrayList<>(g.rows);
            rows.sort(rowOrder());
            for (int r : rows) {
                out.add(new Line(g, r, false, false, false));
            }
        } else {
            for (Group c : sorted(g.children)) {
                emit(c, out);
            }
        }
        PivotField f = fields.get(aggregatedNames[g.level]);
        if (f != null && f.getSubtotalType() > 0 && g.level < aggregated.length - 1) {
            out.add(new Line(g, -1, false, true, false));
        }
    }

    private Comparator<Integer> rowOrder() {
        return (a, b) -> {
            for (SortKey k : sortKeys) {
                if (k.getSortOrder() == SortOrder.UNSORTED || k.getColumn() >= order.length) {
                    continue;
                }
                int c = VALUE_ORDER.compare(source.getValueAt(a, order[k.getColumn()]), source.getValueAt(b, order[k.getColumn()]));
                if (c != 0) {
                    return k.getSortOrder() == SortOrder.DESCENDING ? -c : c;
                }
            }
            return Integer.compare(a, b);
        };
    }

    private List<Group> sorted(List<Group> groups) {
        List<Group> result = new ArrayList<>(groups);
        for (SortKey k : sortKeys) {
            int column = k.getColumn();
            if (k.getSortOrder() == SortOrder.UNSORTED || column >= order.length || result.isEmpty()) {
                continue;
            }
            int level = result.get(0).level;
            if (isColumnAggregated(column) && (levelOf(column) != level || !sortAggregatedColumns)) {
                continue;
            }
            Comparator<Group> cmp = (a, b) -> VALUE_ORDER.compare(
                    isColumnAggregated(column) ? a.value : summary(a, column, 0), isColumnAggregated(column) ? b.value : summary(b, column, 0));
            result.sort(k.getSortOrder() == SortOrder.DESCENDING ? cmp.reversed() : cmp);
            break;
        }
        return result;
    }

    /** Sorts rows inside their groups, and groups among themselves. */
    public void sort(List<SortKey> keys) {
        sortKeys = new ArrayList<>(keys);
        rebuildLines();
        fireTableDataChanged();
    }

    private void sourceChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            aggregate();
        } else {
            regroup();
            fireTableDataChanged();
        }
    }

    Line line(int row) {
        return row >= 0 && row < lines.size() ? lines.get(row) : null;
    }

    private Group groupAt(int row, int column) {
        Line l = line(row);
        int level = levelOf(column);
        return l == null || l.group == null || level < 0 ? null : l.group.ancestor(level);
    }

    public void expand(int row, int column) {
        setCollapsed(groupAt(row, column), false);
    }

    public void collapse(int row, int column) {
        Group g = groupAt(row, column);
        if (g != null && isExpandable(g.level)) {
            setCollapsed(g, true);
        }
    }

    private void setCollapsed(Group g, boolean collapsed) {
        if (g == null || g.collapsed == collapsed) {
            return;
        }
        g.collapsed = collapsed;
        if (collapsed) {
            collapsedPaths.add(g.path());
        } else {
            collapsedPaths.remove(g.path());
        }
        rebuildLines();
        fireTableDataChanged();
    }

    /** Expanded (true) or collapsed state of every group, keyed by its path of values. */
    Map<String, Boolean> getExpansionState() {
        Map<String, Boolean> state = new HashMap<>();
        collectState(roots, state);
        return state;
    }

    private void collectState(List<Group> groups, Map<String, Boolean> state) {
        for (Group g : groups) {
            state.put(g.path().toString(), !g.collapsed);
            collectState(g.children, state);
        }
    }

    void setExpansionState(Map<String, Boolean> state) {
        applyState(roots, state);
        rebuildLines();
        fireTableDataChanged();
    }

    private void applyState(List<Group> groups, Map<String, Boolean> state) {
        for (Group g : groups) {
            Boolean expanded = state.get(g.path().toString());
            if (expanded != null && (expanded || isExpandable(g.level))) {
                g.collapsed = !expanded;
                if (g.collapsed) {
                    collapsedPaths.add(g.path());
                } else {
                    collapsedPaths.remove(g.path());
                }
            }
            applyState(g.children, state);
        }
    }

    public void collapseAll() {
        setAllCollapsed(roots, true);
        rebuildLines();
        fireTableDataChanged();
    }

    public void expandAll() {
        setAllCollapsed(roots, false);
        rebuildLines();
        fireTableDataChanged();
    }

    private void setAllCollapsed(List<Group> groups, boolean collapsed) {
        for (Group g : groups) {
            if (!collapsed || isExpandable(g.level)) {
                g.collapsed = collapsed;
                if (collapsed) {
                    collapsedPaths.add(g.path());
                } else {
                    collapsedPaths.remove(g.path());
                }
            }
            setAllCollapsed(g.children, collapsed);
        }
    }

    @Override
    public int getRowCount() {
        return lines.size();
    }

    @Override
    public int getColumnCount() {
        return order.length;
    }

    @Override
    public String getColumnName(int column) {
        return source.getColumnName(order[column]);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return source.getColumnClass(order[column]);
    }

    @Override
    public int getActualColumnAt(int column) {
        return column >= 0 && column < order.length ? order[column] : -1;
    }

    @Override
    public int getActualRowAt(int row) {
        Line l = line(row);
        if (l == null) {
            return -1;
        }
        return l.sourceRow >= 0 ? l.sourceRow : l.group.rows.isEmpty() ? -1 : l.group.rows.get(0);
    }

    @Override
    public int getRowAt(int actualRow) {
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (l.sourceRow == actualRow || (l.collapsed && l.group.rows.contains(actualRow))) {
                return i;
            }
        }
        return -1;
    }

    /** Value of the column of this model in a source row. */
    Object getSourceValueAt(int sourceRow, int column) {
        return source.getValueAt(sourceRow, order[column]);
    }

    @Override
    public Object getValueAt(int row, int column) {
        Line l = line(row);
        if (l == null) {
            return null;
        }
        if (l.sourceRow >= 0) {
            return source.getValueAt(l.sourceRow, order[column]);
        }
        if (isColumnAggregated(column)) {
            if (l.grandTotal) {
                return levelOf(column) == 0 ? "Gesamt" : null;
            }
            Group g = l.group.ancestor(levelOf(column));
            return g == null ? null : g.value;
        }
        if (!summaryMode && !l.grandTotal) {
            return source.getValueAt(l.group.rows.get(0), order[column]);
        }
        return summary(l.group, column, l.grandTotal ? 2 : l.subtotal ? 1 : 0);
    }

    /** kind: 0 collapsed group, 1 subtotal row, 2 grand total. */
    private Object summary(Group g, int column, int kind) {
        int key = column * 3 + kind;
        if (g.summaries.containsKey(key)) {
            return g.summaries.get(key);
        }
        PivotField f = fields.get(getColumnName(column));
        int type = f == null ? 0 : kind == 2 ? f.getGrandTotalSummaryType() : kind == 1 ? f.getSubtotalSummaryType() : f.getSummaryType();
        Object result = summarize(g.rows, order[column], type);
        g.summaries.put(key, result);
        return result;
    }

    private Object summarize(List<Integer> rows, int sourceColumn, int type) {
        if (type < 0 || rows.isEmpty()) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        for (int r : rows) {
            values.add(source.getValueAt(r, sourceColumn));
        }
        if (type == 2) {
            return (int) values.stream().filter(Objects::nonNull).count();
        }
        if (!values.stream().allMatch(v -> v == null || v instanceof Number)) {
            Object first = values.get(0);
            return values.stream().allMatch(v -> Objects.equals(v, first)) ? first : null;
        }
        List<Number> numbers = values.stream().filter(Objects::nonNull).map(v -> (Number) v).toList();
        if (numbers.isEmpty()) {
            return null;
        }
        boolean integral = numbers.stream().allMatch(n -> n instanceof Integer || n instanceof Long || n instanceof Short);
        switch (type) {
            case 1:
                return numbers.stream().mapToDouble(Number::doubleValue).average().orElse(0);
            case 3:
                return numbers.stream().min(Comparator.comparingDouble(Number::doubleValue)).get();
            case 4:
                return numbers.stream().max(Comparator.comparingDouble(Number::doubleValue)).get();
            default:
                if (integral) {
                    long sum = numbers.stream().mapToLong(Number::longValue).sum();
                    return numbers.get(0) instanceof Long ? (Object) sum : (Object) (int) sum;
                }
                return numbers.stream().mapToDouble(Number::doubleValue).sum();
        }
    }

    @Override
    public String toString() {
        return "AggregateTableModel" + Arrays.toString(aggregatedNames);
    }
}
