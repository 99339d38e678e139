/*
 * Supplies the JIDE table model that OverviewTable builds its list on: every cell is read-only,
 * and every header cell gets one shared, left-aligned style. Column 0 is typed Integer and columns
 * 9 and above ImageIcon, which steers rendering and sorting. Other columns, and the editor and
 * cell-class lookups, fall through to the superclass unchanged.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;

import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class EinzelPatTableModel extends DefaultContextSensitiveTableModel implements HeaderStyleModel {
    /**
     * One style object is shared by all instances and all header cells. The static block below
     * sets it up once, when the class loads.
     */
    private static final CellStyle CENTER_STYLE = new CellStyle();

    static {
        CENTER_STYLE.setForeground(Color.BLACK);
        CENTER_STYLE.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        CENTER_STYLE.setBackground(Constants.BACKGROUND1);
        CENTER_STYLE.setHorizontalAlignment(SwingConstants.LEFT);
        CENTER_STYLE.setFont(Constants.FONT_14);
    }


    public EinzelPatTableModel() {
        super();
    }

    public EinzelPatTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    public EinzelPatTableModel(Vector<Vector<Object>> data, Vector<String> columnNames) {
        super(data, columnNames);
    }


    @Override
    public CellStyle getHeaderStyleAt(int row, int col) {
        return CENTER_STYLE;
    }

    @Override
    public EditorContext getEditorContextAt(int row, int col) {
        return super.getEditorContextAt(row, col);
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Column 0 is declared Integer, so its cells must hold Integer values, as OverviewTable
        // stores the PNR. Numeric sorting depends on this.
        if (columnIndex >= 9) {
            return ImageIcon.class;
        } else if (columnIndex == 0) {
            return Integer.class;
        }

        return super.getColumnClass(columnIndex);

    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Column indexes are never negative, so every cell is read-only; true is returned only for
        // an index below zero.
        if (column >= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isHeaderStyleOn() {
        // Without this, JIDE would not ask getHeaderStyleAt and the shared style would not show.
        return true;
    }

    @Override
    public Class<?> getCellClassAt(int row, int column) {
        return super.getCellClassAt(row, column);
    }
}
