/* Stand-in for JIDE's pie label renderer: writes each segment's text beside it, as its labeler gives it. */
package com.jidesoft.chart.render;

import com.jidesoft.chart.PointLabeler;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.range.Category;

import java.awt.Color;
import java.awt.Graphics2D;

public class PieLabelRenderer {
    private PointLabeler pointLabeler = p -> p.getX() instanceof Category<?> c ? c.getName() : p.getName();

    public PointLabeler getPointLabeler() {
        return pointLabeler;
    }

    public void setPointLabeler(PointLabeler pointLabeler) {
        this.pointLabeler = pointLabeler;
    }

    /** Writes the text left of x when left is set, else right of it, centred on y. */
    public void paintLabel(Graphics2D g, Chartable point, double x, double y, boolean left) {
        String text = pointLabeler.getDisplayText(point);
        if (text == null) {
            return;
        }
        int w = g.getFontMetrics().stringWidth(text);
        g.setColor(Color.DARK_GRAY);
        g.drawString(text, (float) (left ? x - w : x), (float) (y + g.getFontMetrics().getAscent() / 2.0 - 1));
    }
}
