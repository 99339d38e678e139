/* Stand-in for JIDE's DefaultPieSegmentRenderer: flat pie segments with outlines. */
package com.jidesoft.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;

public class DefaultPieSegmentRenderer extends AbstractRenderer implements PieSegmentRenderer {
    private final PieLabelRenderer pieLabelRenderer = new PieLabelRenderer();

    public PieLabelRenderer getPieLabelRenderer() {
        return pieLabelRenderer;
    }

    public void paintSegment(Graphics2D g, Arc2D segment, Paint fill, boolean selected) {
        g.setPaint(fill);
        g.fill(segment);
        outline(g, segment, selected ? selectionColor : outlineColor, selected ? Math.max(2f, outlineWidth) : outlineWidth);
    }
}
