/* Stand-in for JIDE's Orientation: direction of a LineMarker. */
package com.jidesoft.chart;

public enum Orientation {
    horizontal, vertical
}
