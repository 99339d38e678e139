/* Stand-in for JIDE's Pie3DRenderer: a tilted pie with a shaded rim. */
package com.jidesoft.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;

public class Pie3DRenderer extends DefaultPieSegmentRenderer {

    @Override
    public double getTilt() {
        return 0.55;
    }

    @Override
    public double getDepth() {
        return 0.08;
    }

    @Override
    public void paintRim(Graphics2D g, Arc2D layer, Paint fill) {
        g.setPaint(darker(fill, 0.7));
        g.fill(layer);
    }
}
