// Stand-in for the JIDE Grids class of the same name: a JTable that applies cell styles (model,
// provider, row stripes), per-cell editors from a ContextSensitiveTableModel, overlay painters,
// row auto-resizing and vetoable cell editing.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class JideTable extends JTable {
    private CellStyleProvider cellStyleProvider;
    private TableStyleProvider tableStyleProvider;
    private TableCellRenderer defaultCellRenderer;
    private TableCellEditor checkBoxEditor;
    private boolean rowAutoResizes;
    private boolean columnAutoResizable;
    private boolean columnResizable = true;
    private boolean fillsViewportWithStripe;
    private boolean fillsSelection;
    private boolean fillsBottom;
    private boolean fillsRight;
    private boolean optimized;
    private boolean selectInsertedRows;
    private boolean rowResizePending;
    private List<Object[]> overlays;
    private Map<JComponent, Object[]> styledRenderers;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    public JideTable(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    protected void createDefaultRenderers() {
        super.createDefaultRenderers();
        // Calendar cells show their date and time, as JIDE's converters do, not Calendar.toString()
        setDefaultRenderer(java.util.Calendar.class, new javax.swing.table.DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setText(value instanceof java.util.Calendar c ? java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(c.getTime()) : "");
            }
        });
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new CellStyleTableHeader(this);
    }

    public void setCellStyleProvider(CellStyleProvider provider) {
        cellStyleProvider = provider;
        repaint();
    }

    public CellStyleProvider getCellStyleProvider() {
        return cellStyleProvider;
    }

    public void setTableStyleProvider(TableStyleProvider provider) {
        tableStyleProvider = provider;
        repaint();
    }

    public TableStyleProvider getTableStyleProvider() {
        return tableStyleProvider;
    }

    /** Renderer for all cells whose column has no renderer of its own. */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        defaultCellRenderer = renderer;
        repaint();
    }

    public void setRowAutoResizes(boolean b) {
        rowAutoResizes = b;
        if (b) {
            TableUtils.autoResizeAllRows(this);
        }
    }

    public boolean isRowAutoResizes() {
        return rowAutoResizes;
    }

    /** A double click on the right edge of a header cell fits the column to its content. */
    public void setColumnAutoResizable(boolean b) {
        // Only SortableTable's header listener reads this flag in this stub, so on a plain
        // JideTable a double click on a header cell's right edge does nothing, unlike JIDE, whose
        // JideTable handles that double click itself.
        columnAutoResizable = b;
    }

    public boolean isColumnAutoResizable() {
        return columnAutoResizable;
    }

    public void setColumnResizable(boolean b) {
        columnResizable = b;
        if (getTableHeader() != null) {
            getTableHeader().setResizingAllowed(b);
        }
    }

    public boolean isColumnResizable() {
        return columnResizable;
    }

    public void setFillsViewportWithStripe(boolean b) {
        fillsViewportWithStripe = b;
        repaint();
    }

    public void setFillsSelection(boolean b) {
        fillsSelection = b;
    }

    public void setFillsBottom(boolean b) {
        fillsBottom = b;
        setFillsViewportHeight(b);
    }

    public void setFillsRight(boolean b) {
        fillsRight = b;
    }

    public void setOptimized(boolean b) {
        optimized = b;
    }

    public boolean isOptimized() {
        return optimized;
    }

    /** Selects rows as they are inserted into the model. */
    public void setSelectInsertedRows(boolean b) {
        selectInsertedRows = b;
    }

    /** Clears the selection, lead and anchor included. */
    public void clearSelectionPermanently() {
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        clearSelection();
        getSelectionModel().setAnchorSelectionIndex(-1);
        getSelectionModel().setLeadSelectionIndex(-1);
        getColumnModel().getSelectionModel().setAnchorSelectionIndex(-1);
        getColumnModel().getSelectionModel().setLeadSelectionIndex(-1);
    }

    public void scrollRowToVisible(int row) {
        if (row >= 0 && row < getRowCount()) {
            Rectangle r = getCellRect(row, 0, true);
            r.x = getVisibleRect().x;
            scrollRectToVisible(r);
        }
    }

    public void addCellEditorListener(JideCellEditorListener listener) {
        listenerList.add(JideCellEditorListener.class, listener);
    }

    public void removeCellEditorListener(JideCellEditorListener listener) {
        listenerList.remove(JideCellEditorListener.class, listener);
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        ChangeEvent event = new ChangeEvent(this);
        for (JideCellEditorListener l : listenerList.getListeners(JideCellEditorListener.class)) {
            if (!l.editingStarting(event)) {
                return false;
            }
        }
        boolean started = super.editCellAt(row, column, e);
        if (started) {
            for (JideCellEditorListener l : listenerList.getListeners(JideCellEditorListener.class)) {
                l.editingStarted(event);
            }
        }
        return started;
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        super.editingStopped(e);
        for (JideCellEditorListener l : listenerList.getListeners(JideCellEditorListener.class)) {
            l.editingStopped(new ChangeEvent(this));
        }
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        super.editingCanceled(e);
        for (JideCellEditorListener l : listenerList.getListeners(JideCellEditorListener.class)) {
            l.editingCanceled(new ChangeEvent(this));
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (selectInsertedRows && e != null && e.getType() == TableModelEvent.INSERT && e.getFirstRow() >= 0) {
            int first = convertRowIndexToView(Math.min(e.getFirstRow(), getModel().getRowCount() - 1));
            int last = convertRowIndexToView(Math.min(e.getLastRow(), getModel().getRowCount() - 1));
            if (first >= 0 && last >= 0) {
                getSelectionModel().setSelectionInterval(Math.min(first, last), Math.max(first, last));
            }
        }
        if (rowAutoResizes && !rowResizePending) {
            rowResizePending = true;
            SwingUtilities.invokeLater(() -> {
                rowResizePending = false;
                TableUtils.autoResizeAllRows(this);
            });
        }
    }

    /** The first model of the given type in the wrapper chain of this table's model, or null. */
    @SuppressWarnings("unchecked")
    protected <T> T findModel(Class<T> type) {
        TableModel m = TableModelWrapperUtils.getActualTableModel(getModel(), type);
        return type.isInstance(m) ? (T) m : null;
    }

    /** Row of target that the view row shows, -1 if none. */
    protected int toModelRow(int viewRow, TableModel target) {
        if (viewRow < 0 || viewRow >= getRowCount()) {
            return -1;
        }
        return TableModelWrapperUtils.getActualRowAt(getModel(), convertRowIndexToModel(viewRow), target);
    }

    protected int toModelColumn(int viewColumn, TableModel target) {
        if (viewColumn < 0 || viewColumn >= getColumnCount()) {
            return -1;
        }
        return TableModelWrapperUtils.getActualColumnAt(getModel(), convertColumnIndexToModel(viewColumn), target);
    }

    private EditorContext editorContextAt(ContextSensitiveTableModel m, int row, int column) {
        int r = toModelRow(row, m);
        int c = toModelColumn(column, m);
        return r < 0 || c < 0 ? null : m.getEditorContextAt(r, c);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (getColumnModel().getColumn(column).getCellRenderer() == null) {
            ContextSensitiveTableModel m = findModel(ContextSensitiveTableModel.class);
            if (m != null && BooleanCheckBoxCellEditor.CONTEXT.equals(editorContextAt(m, row, column))) {
                // a check box cell shows any value that is not Boolean.TRUE (callers fill it with 0) as not ticked
                return (t, v, s, f, r, c) -> getDefaultRenderer(Boolean.class).getTableCellRendererComponent(t, Boolean.TRUE.equals(v), s, f, r, c);
            }
            if (defaultCellRenderer != null) {
                return defaultCellRenderer;
            }
            if (m != null) {
                int r = toModelRow(row, m);
                int c = toModelColumn(column, m);
                Class<?> type = r < 0 || c < 0 ? null : m.getCellClassAt(r, c);
                if (type != null) {
                    return getDefaultRenderer(type);
                }
            }
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (getColumnModel().getColumn(column).getCellEditor() == null) {
            ContextSensitiveTableModel m = findModel(ContextSensitiveTableModel.class);
            if (m != null) {
                if (BooleanCheckBoxCellEditor.CONTEXT.equals(editorContextAt(m, row, column))) {
                    if (checkBoxEditor == null) {
                        checkBoxEditor = new BooleanCheckBoxCellEditor();
                    }
                    return checkBoxEditor;
                }
                int r = toModelRow(row, m);
                int c = toModelColumn(column, m);
                Class<?> type = r < 0 || c < 0 ? null : m.getCellClassAt(r, c);
                if (type != null) {
                    return getDefaultEditor(type);
                }
            }
        }
        return super.getCellEditor(row, column);
    }

    /** The styles of a cell, weakest first: row stripes, the model's StyleModel, the CellStyleProvider. */
    protected List<CellStyle> getCellStyles(int row, int column) {
        List<CellStyle> styles = new ArrayList<>(3);
        if (tableStyleProvider != null) {
            styles.add(tableStyleProvider.getCellStyleAt(this, row, column));
        }
        StyleModel styleModel = findModel(StyleModel.class);
        if (styleModel != null && styleModel.isCellStyleOn()) {
            int r = toModelRow(row, (TableModel) styleModel);
            int c = toModelColumn(column, (TableModel) styleModel);
            if (r >= 0 && c >= 0) {
                styles.add(styleModel.getCellStyleAt(r, c));
            }
        }
        if (cellStyleProvider != null && row < getRowCount()) {
            styles.add(cellStyleProvider.getCellStyleAt(getModel(), convertRowIndexToModel(row), convertColumnIndexToModel(column)));
        }
        styles.removeIf(s -> s == null);
        return styles;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        if (renderer instanceof JComponent rc && styledRenderers != null && styledRenderers.containsKey(rc)) {
            restore(rc, styledRenderers.get(rc));
        }
        Component c = super.prepareRenderer(renderer, row, column);
        List<CellStyle> styles = getCellStyles(row, column);
        if (!styles.isEmpty()) {
            boolean selected = isCellSelected(row, column);
            for (CellStyle style : styles) {
                apply(c, style, selected);
            }
            if (overlays != null) {
                for (CellStyle style : styles) {
                    if (style.getOverlayCellPainter() != null) {
                        overlays.add(new Object[] { style.getOverlayCellPainter(), c, row, column, getValueAt(row, column) });
                    }
                }
            }
        }
        return c;
    }

    /** Puts the style's set parts on a renderer component; remembers what a later cell must get back. */
    protected void apply(Component c, CellStyle style, boolean selected) {
        if (c instanceof JComponent jc && !(styledRenderers != null && styledRenderers.containsKey(jc))) {
            if (styledRenderers == null) {
                styledRenderers = new WeakHashMap<>();
            }
            styledRenderers.put(jc, jc instanceof JLabel l
                    ? new Object[] { l.getHorizontalAlignment(), l.getVerticalAlignment() }
                    : new Object[0]);
        }
        Color bg = selected ? style.getSelectionBackground() : style.getBackground();
        Color fg = selected ? style.getSelectionForeground() : style.getForeground();
        if (bg != null) {
            c.setBackground(bg);
        }
        if (fg != null) {
            c.setForeground(fg);
        }
        if (style.getFont() != null) {
            c.setFont(style.getFont());
        }
        if (style.getFontStyle() >= 0 && c.getFont() != null) {
            c.setFont(c.getFont().deriveFont(style.getFontStyle()));
        }
        if (c instanceof JComponent jc) {
            if (style.getBorder() != null) {
                jc.setBorder(style.getBorder());
            }
            if (style.getToolTipText() != null) {
                jc.setToolTipText(style.getToolTipText());
            }
        }
        if (c instanceof JLabel label) {
            if (style.getHorizontalAlignment() >= 0) {
                label.setHorizontalAlignment(style.getHorizontalAlignment());
            }
            if (style.getVerticalAlignment() >= 0) {
                label.setVerticalAlignment(style.getVerticalAlignment());
            }
            if (style.getIcon() != null) {
                label.setIcon(style.getIcon());
            }
            if (style.getText() != null) {
                label.setText(style.getText());
            }
        }
    }

    private static void restore(JComponent c, Object[] saved) {
        c.setBackground(null);
        c.setForeground(null);
        c.setToolTipText(null);
        if (c instanceof JLabel label && saved.length == 2) {
            label.setHorizontalAlignment((Integer) saved[0]);
            label.setVerticalAlignment((Integer) saved[1]);
            label.setIcon(null);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        overlays = new ArrayList<>();
        try {
            super.paintComponent(g);
            for (Object[] o : overlays) {
                int row = (Integer) o[2];
                int column = (Integer) o[3];
                Rectangle r = getCellRect(row, column, false);
                Graphics cg = g.create(r.x, r.y, r.width, r.height);
                try {
                    ((CellPainter) o[0]).paint(cg, (Component) o[1], row, column, new Rectangle(0, 0, r.width, r.height), o[4]);
                } finally {
                    cg.dispose();
                }
            }
        } finally {
            overlays = null;
        }
        if (fillsViewportWithStripe && tableStyleProvider != null && getRowHeight() > 0) {
            paintStripesBelowRows(g);
        }
    }

    private void paintStripesBelowRows(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int y = getRowCount() == 0 ? 0 : getCellRect(getRowCount() - 1, 0, true).y + getRowHeight(getRowCount() - 1);
        int bottom = Math.max(getHeight(), getParent() != null ? getParent().getHeight() : 0);
        for (int row = getRowCount(); y < bottom && (clip == null || y < clip.y + clip.height); row++, y += getRowHeight()) {
            CellStyle style = tableStyleProvider.getCellStyleAt(this, row, 0);
            if (style != null && style.getBackground() != null) {
                g.setColor(style.getBackground());
                g.fillRect(0, y, getWidth(), getRowHeight());
            }
        }
    }
}
