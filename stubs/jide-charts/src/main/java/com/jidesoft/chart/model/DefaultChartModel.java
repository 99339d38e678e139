/* Stand-in for JIDE's DefaultChartModel: a named list of points with the labels drawn beside them. */
package com.jidesoft.chart.model;

import com.jidesoft.chart.annotation.ChartLabel;
import com.jidesoft.range.Positionable;

import java.util.ArrayList;
import java.util.List;

public class DefaultChartModel {
    private final String name;
    private final List<Chartable> points = new ArrayList<>();
    private final List<ChartLabel> annotations = new ArrayList<>();

    public DefaultChartModel() {
        this("");
    }

    public DefaultChartModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the point without notifying anything, unlike JIDE's DefaultChartModel, which fires a
     * model change to its listeners.
     */
    public void addPoint(Chartable point) {
        points.add(point);
    }

    public void addPoint(Positionable x, double y) {
        points.add(new ChartPoint(x, y));
    }

    public Chartable getPoint(int index) {
        return points.get(index);
    }

    public int getPointCount() {
        return points.size();
    }

    public void addAnnotation(ChartLabel label) {
        annotations.add(label);
    }

    public List<ChartLabel> getAnnotations() {
        return annotations;
    }
}
