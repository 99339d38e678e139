/* Stand-in for JIDE's SmoothLineRenderer: joins a model's points with a smooth curve through them. */
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

public class SmoothLineRenderer extends DefaultLineRenderer {

    public SmoothLineRenderer(Chart chart) {
        super(chart);
    }

    /** Cubic pieces whose tangents at each point follow its two neighbours (Catmull-Rom). */
    @Override
    protected Path2D path(List<Point2D> p) {
        Path2D path = new Path2D.Double();
        path.moveTo(p.get(0).getX(), p.get(0).getY());
        int n = p.size();
        for (int i = 0; i < n - 1; i++) {
            Point2D p0 = p.get(Math.max(0, i - 1)), p1 = p.get(i), p2 = p.get(i + 1), p3 = p.get(Math.min(n - 1, i + 2));
            path.curveTo(p1.getX() + (p2.getX() - p0.getX()) / 6, p1.getY() + (p2.getY() - p0.getY()) / 6,
                    p2.getX() - (p3.getX() - p1.getX()) / 6, p2.getY() - (p3.getY() - p1.getY()) / 6, p2.getX(), p2.getY());
        }
        return path;
    }
}
