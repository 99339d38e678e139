/* Stand-in for JIDE's PointSelection: the point of a model nearest to a pixel, with its distance. */
package com.jidesoft.chart.event;

import com.jidesoft.chart.model.Chartable;

public class PointSelection {
    private final Chartable selected;
    private final double distance;

    public PointSelection(Chartable selected, double distance) {
        this.selected = selected;
        this.distance = distance;
    }

    public Chartable getSelected() {
        return selected;
    }

    public double getDistance() {
        return distance;
    }
}
