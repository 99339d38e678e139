/* Stand-in for JIDE's DefaultLineRenderer: joins a model's points with straight lines. */
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

public class DefaultLineRenderer {
    protected final Chart chart;

    public DefaultLineRenderer(Chart chart) {
        this.chart = chart;
    }

    public void paintLine(Graphics2D g, List<Point2D> points, Color color, float width) {
        if (points.size() < 2) {
            return;
        }
        g.setColor(color);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path(points));
    }

    protected Path2D path(List<Point2D> points) {
        Path2D path = new Path2D.Double();
        path.moveTo(points.get(0).getX(), points.get(0).getY());
        for (Point2D p : points.subList(1, points.size())) {
            path.lineTo(p.getX(), p.getY());
        }
        return path;
    }
}
