/* Stand-in for JIDE's MouseWheelZoomer: the mouse wheel narrows or widens a chart's shown ranges. */
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

public class MouseWheelZoomer extends MouseAdapter {
    private final Chart chart;
    private final boolean zoomX;
    private final boolean zoomY;
    private ZoomLocation zoomLocation = ZoomLocation.MOUSE_CURSOR;
    private double minYRangeSize;
    private Point lastPoint;

    public MouseWheelZoomer(Chart chart) {
        this(chart, true, true);
    }

    public MouseWheelZoomer(Chart chart, boolean zoomX, boolean zoomY) {
        this.chart = chart;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
    }

    public void setZoomLocation(ZoomLocation zoomLocation) {
        this.zoomLocation = zoomLocation;
    }

    public void setMinYRangeSize(double minYRangeSize) {
        this.minYRangeSize = minYRangeSize;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        lastPoint = e.getPoint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // the shown ranges stay as they are now, then shrink (wheel up) or grow around the cursor
        chart.setAutoRanging(false);
        double factor = Math.pow(1.15, e.getPreciseWheelRotation());
        Point p = zoomLocation == ZoomLocation.MOUSE_CURSOR ? e.getPoint() : lastPoint;
        Point2D c = p != null ? chart.calculateUserPoint(p) : null;
        if (zoomX) {
            zoom(chart.getXAxis(), c == null ? Double.NaN : c.getX(), factor, 0);
        }
        if (zoomY) {
            zoom(chart.getYAxis(), c == null ? Double.NaN : c.getY(), factor, minYRangeSize);
        }
        chart.repaint();
    }

    private static void zoom(Axis axis, double centre, double factor, double minSize) {
        double min = axis.minimum();
        double max = axis.maximum();
        if (Double.isNaN(centre) || centre < min || centre > max) {
            centre = (min + max) / 2;
        }
        double newMin = centre - (centre - min) * factor;
        double newMax = centre + (max - centre) * factor;
        if (newMax - newMin > minSize && newMax - newMin > 1e-9) {
            axis.setRange(newMin, newMax);
        }
    }
}
