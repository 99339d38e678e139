/* Stand-in for JIDE's Bar3DRenderer: bars drawn as blocks with a lit top and a shaded side. */
package com.jidesoft.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public class Bar3DRenderer extends AbstractRenderer implements BarRenderer {
    private static final int DEPTH = 10;

    public void paintBar(Graphics2D g, Rectangle2D bar, Paint fill, boolean selected) {
        double d = Math.min(DEPTH, bar.getWidth() / 2);
        double x = bar.getX(), y = bar.getY(), w = bar.getWidth(), h = bar.getHeight();
        Path2D top = new Path2D.Double();
        top.moveTo(x, y);
        top.lineTo(x + d, y - d);
        top.lineTo(x + w + d, y - d);
        top.lineTo(x + w, y);
        top.closePath();
        Path2D side = new Path2D.Double();
        side.moveTo(x + w, y);
        side.lineTo(x + w + d, y - d);
        side.lineTo(x + w + d, y + h - d);
        side.lineTo(x + w, y + h);
        side.closePath();
        g.setPaint(fill);
        g.fill(bar);
        g.setPaint(brighter(fill));
        g.fill(top);
        g.setPaint(darker(fill, 0.7));
        g.fill(side);
        if (selected) {
            Path2D all = new Path2D.Double(bar);
            all.append(top, false);
            all.append(side, false);
            outline(g, all, selectionColor, Math.max(2f, outlineWidth));
        }
    }

    @Override
    public int getDepth() {
        return DEPTH;
    }
}
