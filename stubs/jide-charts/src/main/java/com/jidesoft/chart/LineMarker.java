/* Stand-in for JIDE's LineMarker: a labelled line at a fixed value across the plot area. */
package com.jidesoft.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class LineMarker {
    private final Chart chart;
    private final Orientation orientation;
    private final double value;
    private final Color color;
    private String label;
    private LabelPlacement labelPlacement = LabelPlacement.NORTH_EAST;

    public LineMarker(Chart chart, Orientation orientation, double value, Color color) {
        this.chart = chart;
        this.orientation = orientation;
        this.value = value;
        this.color = color;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelPlacement(LabelPlacement labelPlacement) {
        this.labelPlacement = labelPlacement;
    }

    void draw(Graphics2D g, Rectangle plot) {
        g.setColor(color);
        g.setStroke(new BasicStroke(1.5f));
        int x, y;
        if (orientation == Orientation.horizontal) {
            y = chart.calculatePixelPoint(new Point2D.Double(0, value)).y;
            g.drawLine(plot.x, y, plot.x + plot.width, y);
            x = plot.x + plot.width - 4 - (label == null ? 0 : g.getFontMetrics().stringWidth(label));
        } else {
            x = chart.calculatePixelPoint(new Point2D.Double(value, 0)).x;
            g.drawLine(x, plot.y, x, plot.y + plot.height);
            y = plot.y + g.getFontMetrics().getHeight();
            x += 4;
        }
        // NORTH_EAST: above the line at its right end (beside the top end for vertical lines)
        if (label != null && labelPlacement == LabelPlacement.NORTH_EAST) {
            g.drawString(label, x, y - 3);
        }
    }
}
