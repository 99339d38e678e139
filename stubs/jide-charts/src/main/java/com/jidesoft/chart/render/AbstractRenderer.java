/* Stand-in for JIDE's AbstractRenderer: the outline and selection colours a renderer draws with. */
package com.jidesoft.chart.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

public abstract class AbstractRenderer {
    protected Color selectionColor = Color.BLACK;
    protected Color outlineColor = Color.DARK_GRAY;
    protected float outlineWidth = 1f;

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setOutlineWidth(float outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    protected void outline(Graphics2D g, Shape s, Color color, float width) {
        g.setColor(color);
        g.setStroke(new BasicStroke(width));
        g.draw(s);
    }

    protected static Color darker(Paint p, double factor) {
        Color c = p instanceof Color col ? col : Color.GRAY;
        return new Color((int) (c.getRed() * factor), (int) (c.getGreen() * factor), (int) (c.getBlue() * factor), c.getAlpha());
    }

    protected static Color brighter(Paint p) {
        Color c = p instanceof Color col ? col : Color.GRAY;
        return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2, c.getAlpha());
    }
}
