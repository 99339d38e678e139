/* Stand-in for JIDE's PointShape: the mark drawn at each data point. */
package com.jidesoft.chart;

public enum PointShape {
    DISC, BOX
}
