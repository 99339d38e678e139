// Stand-in for the JIDE Grids class of the same name: renders and edits a cell with buttons.
// The editor stays active so its buttons get clicks; subclasses supply the components.
package com.jidesoft.grid;

import java.awt.Component;
import java.util.EventObject;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ButtonTableCellEditorRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    private final JButton button = new JButton();
    private Object value;

    public ButtonTableCellEditorRenderer() {
        button.addActionListener(e -> fireEditingStopped());
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        button.setText(value == null ? "" : value.toString());
        return button;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        button.setText(value == null ? "" : value.toString());
        return button;
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject e) {
        return true;
    }
}
