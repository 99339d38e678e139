/* Stand-in for JIDE's NumericAxis: a value axis with automatic or calculated ticks. */
package com.jidesoft.chart.axis;

import com.jidesoft.range.NumericRange;

import java.util.List;

public class NumericAxis extends Axis {
    private SimpleNumericTickCalculator tickCalculator;

    public NumericAxis() {
        super(0, 1);
    }

    public NumericAxis(NumericRange range) {
        super(range.minimum(), range.maximum());
    }

    public void setTickCalculator(SimpleNumericTickCalculator tickCalculator) {
        this.tickCalculator = tickCalculator;
    }

    @Override
    public List<Tick> ticks() {
        if (tickCalculator != null) {
            return tickCalculator.ticks(minimum(), maximum());
        }
        return numericTicks(minimum(), maximum(), 0, niceStep(maximum() - minimum(), 6), 0);
    }
}
