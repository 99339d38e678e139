/* Stand-in for JIDE's Axis3DRenderer: an x axis with a floor under 3D bars. */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

public class Axis3DRenderer extends DefaultAxisRenderer {
    private static final int DEPTH = 10;

    @Override
    public void paintAxis(Graphics2D g, Rectangle plot, boolean horizontal) {
        if (horizontal) {
            int b = plot.y + plot.height, r = plot.x + plot.width;
            Polygon floor = new Polygon(new int[] {plot.x, plot.x + DEPTH, r + DEPTH, r}, new int[] {b, b - DEPTH, b - DEPTH, b}, 4);
            g.setColor(new Color(225, 225, 225));
            g.fill(floor);
            g.setColor(Color.LIGHT_GRAY);
            g.draw(floor);
        }
        super.paintAxis(g, plot, horizontal);
    }
}
