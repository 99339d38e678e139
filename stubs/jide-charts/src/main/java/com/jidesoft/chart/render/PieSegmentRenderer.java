/* Stand-in for JIDE's PieSegmentRenderer: draws the segments of a pie chart. */
package com.jidesoft.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;

public interface PieSegmentRenderer {
    PieLabelRenderer getPieLabelRenderer();

    /** Draws the top face of one segment. */
    void paintSegment(Graphics2D g, Arc2D segment, Paint fill, boolean selected);

    /** Height of the pie as a share of its width (1: a circle seen from above). */
    default double getTilt() {
        return 1;
    }

    /** Rim height as a share of the pie's width; 0 for a flat pie. */
    default double getDepth() {
        return 0;
    }

    /** Draws one layer of a segment's rim, shifted below its top face. */
    default void paintRim(Graphics2D g, Arc2D layer, Paint fill) {
    }
}
