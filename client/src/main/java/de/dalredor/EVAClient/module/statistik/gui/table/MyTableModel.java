/*
 * Table model behind the statistic tables. It makes every cell read-only, gives each header cell
 * the same shared style, and reports each cell's class as its column's class, so JIDE's
 * context-sensitive rendering treats every cell like its column.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.grid.HeaderStyleModel;

import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.Color;

import javax.swing.SwingConstants;

/**
 * Tabellenmodell der ausgegebenen Statistiken: nur lesbar, mit einheitlichem Spaltenkopf. Die
 * Spaltenklassen legt der jeweilige Aufrufer fest (TableModelHandler).
 */
public class MyTableModel extends DefaultContextSensitiveTableModel implements HeaderStyleModel {
    /**
     * One instance is shared by all header cells of all models and is configured once in the
     * static block.
     */
    private static final CellStyle HEADER_STYLE = new CellStyle();

    static {
        HEADER_STYLE.setForeground(Color.BLACK);
        HEADER_STYLE.setBackground(Constants.TABLE_HEADER_COLOR);
        HEADER_STYLE.setHorizontalAlignment(SwingConstants.CENTER);
        HEADER_STYLE.setFont(Constants.FONT_14);
    }

    public MyTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public CellStyle getHeaderStyleAt(int row, int col) {
        return HEADER_STYLE;
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    @Override
    public Class<?> getCellClassAt(int row, int column) {
        // A cell's class is its column's class, so renderers are chosen per column and not per
        // cell.
        return getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
