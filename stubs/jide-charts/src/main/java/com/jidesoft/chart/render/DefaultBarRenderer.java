/* Stand-in for JIDE's DefaultBarRenderer: flat filled bars with optional outlines. */
package com.jidesoft.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public class DefaultBarRenderer extends AbstractRenderer implements BarRenderer {
    private boolean alwaysShowOutlines;

    public void setAlwaysShowOutlines(boolean alwaysShowOutlines) {
        this.alwaysShowOutlines = alwaysShowOutlines;
    }

    public void paintBar(Graphics2D g, Rectangle2D bar, Paint fill, boolean selected) {
        g.setPaint(fill);
        g.fill(bar);
        if (alwaysShowOutlines) {
            outline(g, bar, outlineColor, outlineWidth);
        }
        if (selected) {
            outline(g, bar, selectionColor, Math.max(2f, outlineWidth));
        }
    }
}
