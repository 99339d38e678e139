/* Stand-in for JIDE's SimpleNumericTickCalculator: labelled ticks every major interval from an origin,
   small ones every minor interval. */
package com.jidesoft.chart.axis;

import java.util.List;

public class SimpleNumericTickCalculator {
    private final double origin;
    private final double majorInterval;
    private final double minorInterval;

    public SimpleNumericTickCalculator(double origin, double majorInterval, double minorInterval) {
        this.origin = origin;
        this.majorInterval = majorInterval;
        this.minorInterval = minorInterval;
    }

    public List<Axis.Tick> ticks(double min, double max) {
        return Axis.numericTicks(min, max, origin, majorInterval, minorInterval);
    }
}
