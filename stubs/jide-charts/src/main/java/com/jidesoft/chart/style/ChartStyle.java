/* Stand-in for JIDE's ChartStyle: how a model or a highlighted point is drawn (lines, points, bars). */
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.Color;
import java.awt.Paint;

public class ChartStyle {
    private Color lineColor;
    private Color pointColor;
    private Paint barPaint;
    private boolean linesVisible = true;
    private boolean pointsVisible;
    private boolean barsVisible;
    private float lineWidth = 1f;
    private int pointSize = 6;
    private PointShape pointShape = PointShape.DISC;

    public ChartStyle() {
    }

    public ChartStyle(Color color) {
        lineColor = color;
        pointColor = color;
        barPaint = color;
    }

    public ChartStyle(Color color, boolean pointsVisible, boolean linesVisible) {
        this(color);
        this.pointsVisible = pointsVisible;
        this.linesVisible = linesVisible;
    }

    public ChartStyle(Color color, PointShape pointShape, int pointSize) {
        this(color, true, false);
        this.pointShape = pointShape;
        this.pointSize = pointSize;
    }

    public ChartStyle withBars() {
        barsVisible = true;
        return this;
    }

    public ChartStyle withPointsAndLines() {
        pointsVisible = true;
        linesVisible = true;
        barsVisible = false;
        return this;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Color getPointColor() {
        return pointColor != null ? pointColor : lineColor;
    }

    public Paint getBarPaint() {
        return barPaint;
    }

    public void setBarPaint(Paint barPaint) {
        this.barPaint = barPaint;
    }

    /** The bar paint when it is a plain colour, else the line colour. */
    public Color getBarColor() {
        return barPaint instanceof Color c ? c : lineColor;
    }

    public boolean isLinesVisible() {
        return linesVisible;
    }

    public void setLinesVisible(boolean linesVisible) {
        this.linesVisible = linesVisible;
    }

    public boolean isPointsVisible() {
        return pointsVisible;
    }

    public boolean isBarsVisible() {
        return barsVisible;
    }

    public void setBarsVisible(boolean barsVisible) {
        this.barsVisible = barsVisible;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getPointSize() {
        return pointSize;
    }

    public void setPointSize(int pointSize) {
        this.pointSize = pointSize;
    }

    public PointShape getPointShape() {
        return pointShape;
    }

    public void setPointShape(PointShape pointShape) {
        this.pointShape = pointShape;
    }
}
