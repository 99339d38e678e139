/* Stand-in for JIDE's LabelPlacement: where a LineMarker writes its label. */
package com.jidesoft.chart;

public enum LabelPlacement {
    /** Above the line, at its right end. */
    NORTH_EAST
}
