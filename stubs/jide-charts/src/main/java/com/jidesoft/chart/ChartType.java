/* Stand-in for JIDE's ChartType: how a Chart draws its models. */
package com.jidesoft.chart;

public enum ChartType {
    /** Axes with bars, lines and points. */
    XY,
    /** The first model's points as segments of a pie. */
    PIE
}
