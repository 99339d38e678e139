// Stand-in for the JIDE Grids class of the same name: paints over a rendered cell.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface CellPainter {
    void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value);
}
