// Stand-in for the JIDE Grids class of the same name: a table cell renderer on jide-oss's StyledLabel.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import com.jidesoft.swing.StyledLabel;

public class StyledTableCellRenderer extends StyledLabel implements TableCellRenderer {
    public StyledTableCellRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setFont(table.getFont());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : BorderFactory.createEmptyBorder(1, 1, 1, 1));
        customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        return this;
    }

    /** Sets the text and styles of the label for the cell; subclasses add to it. */
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        clearStyleRanges();
        setText(value == null ? "" : value.toString());
    }
}
