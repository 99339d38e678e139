/* Stand-in for JIDE's DefaultAxisRenderer: draws an axis line along the plot area. */
package com.jidesoft.chart.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class DefaultAxisRenderer {

    /** Draws the x axis (horizontal) along the bottom of the plot area, the y axis along its left. */
    public void paintAxis(Graphics2D g, Rectangle plot, boolean horizontal) {
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(1f));
        if (horizontal) {
            g.drawLine(plot.x, plot.y + plot.height, plot.x + plot.width, plot.y + plot.height);
        } else {
            g.drawLine(plot.x, plot.y, plot.x, plot.y + plot.height);
        }
    }
}
