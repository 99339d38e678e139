/* Stand-in for JIDE's Chartable: one data point of a chart model. */
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public interface Chartable {
    Positionable getX();

    Positionable getY();

    Highlight getHighlight();

    String getName();
}
