/* Stand-in for JIDE's DialLabel: a text on a dial, centred at a share of its radius and an angle
   (degrees, counter-clockwise from three o'clock: 90 is above the centre). */
package com.jidesoft.gauge;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

public class DialLabel {
    private final Clock clock;
    final double radius;
    final double angle;
    private String label;
    private Color color = Color.BLACK;
    private Font font;

    public DialLabel(Clock clock, double radius, double angle, String label) {
        this.clock = clock;
        this.radius = radius;
        this.angle = angle;
        this.label = label;
        Font f = UIManager.getFont("Label.font");
        this.font = f != null ? f : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        clock.repaint();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
