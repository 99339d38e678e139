/*
 * Draws a checkbox in the header of a Boolean column and uses clicks on that header to tick or
 * untick the column in all rows. The same checkbox instance is returned as the renderer for every
 * header cell it is set on, so all those cells show its current text and state. The listener on
 * the header converts the clicked view column to a model index before comparing it with the target
 * column.
 */
package de.dalredor.EVAClient.module.recall.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * TableHeaderRenderer extends JCheckBox implements TableCellRenderer.
 * 
 */
public class TableHeaderRenderer extends JCheckBox implements TableCellRenderer {

    private final TableModel tableModel;
    private JTableHeader header;
    private TableColumnModel tcm;
    /**
     * Holds the view column of the last header click; it is also the column written into the rows.
     */
    private int viewColumn;

    private static final String ALL = "Alle auswählen";
    private static final String NONE = "Alle ausgewählt";

    /**
     * TableHeaderRenderer is the constructor of this class to set the table
     * header rendered
     * 
     * @param table
     * @param targetColumn
     * @param backgroundColor
     */
    public TableHeaderRenderer(JTable table, int targetColumn, Color backgroundColor) {
        // Sets up the listener and checkbox first, then makes the box opaque so the given
        // background colour is painted.
        this(table, targetColumn);
        setOpaque(true);
        setBackground(backgroundColor);
    }

    /**
     * initialize the table header checkbox; clicking it toggles the value of
     * the target column in all rows of the table
     * 
     * @param table
     * @param targetColumn
     */
    public TableHeaderRenderer(JTable table, int targetColumn) {
        super(ALL);
        tableModel = table.getModel();
        // Only a column whose model class is Boolean is accepted, since the click writes Boolean
        // values into it.
        if (tableModel.getColumnClass(targetColumn) != Boolean.class)
            throw new IllegalArgumentException("Boolean column required.");
        header = table.getTableHeader();
        tcm = table.getColumnModel();

        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                viewColumn = header.columnAtPoint(e.getPoint());
                // A click outside any column gives -1 and is ignored.
                if (viewColumn < 0)
                    return;
                // Converting to the model index keeps the match right after the user moves
                // columns.
                int modelColumn = tcm.getColumn(viewColumn).getModelIndex();
                if (modelColumn == targetColumn) {
                    setSelected(!isSelected());
                    boolean state = isSelected();
                    // The label shows the new state: "Alle ausgewählt" when ticked, "Alle
                    // auswählen" when not.
                    setText(state ? NONE : ALL);
                    // Every row visible in the view gets the new state, written through the table
                    // by view row and column.
                    for (int r = 0; r < table.getRowCount(); r++) {
                        table.setValueAt(state, r, viewColumn);
                    }
                }
            }
        });
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The cell's value and position are ignored; the header always shows this one checkbox.
        return this;
    }
}
