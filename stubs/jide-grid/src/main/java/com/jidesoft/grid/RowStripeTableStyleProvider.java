// Stand-in for the JIDE Grids class of the same name: alternating row backgrounds.
package com.jidesoft.grid;

import java.awt.Color;
import javax.swing.JTable;

public class RowStripeTableStyleProvider implements TableStyleProvider {
    private final CellStyle[] styles;

    public RowStripeTableStyleProvider(Color[] colors) {
        styles = new CellStyle[colors.length];
        for (int i = 0; i < colors.length; i++) {
            styles[i] = new CellStyle();
            styles[i].setBackground(colors[i]);
        }
    }

    @Override
    public CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex) {
        return styles.length == 0 ? null : styles[rowIndex % styles.length];
    }
}
