/* Stand-in for JIDE's DefaultAutoRanger: fixed ends for an auto-ranged chart; null ends follow the data. */
package com.jidesoft.chart;

public class DefaultAutoRanger {
    final Double xMin, yMin, xMax, yMax;

    public DefaultAutoRanger(Double xMin, Double yMin, Double xMax, Double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }
}
