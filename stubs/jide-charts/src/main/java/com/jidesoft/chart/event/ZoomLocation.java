/* Stand-in for JIDE's ZoomLocation: the point a MouseWheelZoomer zooms around. */
package com.jidesoft.chart.event;

public enum ZoomLocation {
    MOUSE_CURSOR
}
