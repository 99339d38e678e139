/* Stand-in for JIDE's BarRenderer: draws one bar of a chart. */
package com.jidesoft.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public interface BarRenderer {
    /** Draws the bar; selected means the chart shows it with its selection outline. */
    void paintBar(Graphics2D g, Rectangle2D bar, Paint fill, boolean selected);

    /** Pixels the bar reaches beyond its rectangle to the top right (3D depth). */
    default int getDepth() {
        return 0;
    }
}
