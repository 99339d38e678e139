/* Stand-in for JIDE's Clock gauge: a round dial with frame, minute ticks, labels and hour, minute and
   second hands. The hands read the values "hours", "minutes" and "seconds" on a 60 scale; while the clock
   runs, it sets them from the current time every second. */
package com.jidesoft.gauge;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.Timer;

public class Clock extends JComponent {
    /** The size at which label fonts keep their own size when fonts resize with the clock. */
    private static final double FONT_BASE_SIZE = 250;

    private final Map<String, Double> values = new HashMap<>();
    private final List<DialLabel> labels = new ArrayList<>();
    private final Timer timer = new Timer(1000, e -> showCurrentTime());
    private Paint facePaint = Color.WHITE;
    private DialFrame frame = new DialFrame();
    private boolean resizeFonts;
    private boolean shadowVisible;
    private boolean running = true;

    public Clock() {
        showCurrentTime();
    }

    public void setValue(String hand, double value) {
        values.put(hand, value);
        repaint();
    }

    public void setFacePaint(Paint facePaint) {
        this.facePaint = facePaint;
        repaint();
    }

    public void setFrame(DialFrame frame) {
        this.frame = frame;
        repaint();
    }

    public void addDrawable(DialLabel label) {
        labels.add(label);
        repaint();
    }

    public void setResizeFonts(boolean resizeFonts) {
        this.resizeFonts = resizeFonts;
    }

    public void setShadowVisible(boolean shadowVisible) {
        this.shadowVisible = shadowVisible;
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (running && isDisplayable()) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        setRunning(running);
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    private void showCurrentTime() {
        LocalTime t = LocalTime.now();
        values.put("seconds", (double) t.getSecond());
        values.put("minutes", t.getMinute() + t.getSecond() / 60.0);
        values.put("hours", t.getHour() % 12 * 5 + t.getMinute() / 12.0);
        repaint();
    }

    Point2D centre() {
        return new Point2D.Double(getWidth() / 2.0, getHeight() / 2.0);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
        double r = Math.min(getWidth(), getHeight()) / 2.0 - (shadowVisible ? 5 : 1);
        if (r < 5) {
            g2.dispose();
            return;
        }
        if (shadowVisible) {
            g2.setColor(new Color(0, 0, 0, 70));
            g2.fill(new Ellipse2D.Double(cx - r + 4, cy - r + 4, 2 * r, 2 * r));
        }
        g2.setPaint(frame.getFill());
        g2.fill(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
        double face = r * 0.9;
        g2.setPaint(facePaint);
        g2.fill(new Ellipse2D.Double(cx - face, cy - face, 2 * face, 2 * face));
        g2.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 60; i++) {
            boolean hour = i % 5 == 0;
            g2.setStroke(new BasicStroke((float) (r * (hour ? 0.03 : 0.01))));
            g2.draw(hand(cx, cy, i, face * (hour ? 0.82 : 0.9), face * 0.97, 0));
        }
        for (DialLabel l : labels) {
            if (l.getLabel() != null) {
                Font f = l.getFont();
                g2.setFont(resizeFonts ? f.deriveFont((float) (f.getSize2D() * 2 * r / FONT_BASE_SIZE)) : f);
                g2.setColor(l.getColor());
                double x = cx + Math.cos(Math.toRadians(l.angle)) * l.radius * face;
                double y = cy - Math.sin(Math.toRadians(l.angle)) * l.radius * face;
                g2.drawString(l.getLabel(), (float) (x - g2.getFontMetrics().stringWidth(l.getLabel()) / 2.0),
                        (float) (y + g2.getFontMetrics().getAscent() / 2.0 - g2.getFontMetrics().getDescent() / 2.0));
            }
        }
        g2.setColor(new Color(40, 40, 40));
        g2.setStroke(new BasicStroke((float) (r * 0.06), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(hand(cx, cy, values.getOrDefault("hours", 0.0), 0, face * 0.5, face * 0.08));
        g2.setStroke(new BasicStroke((float) (r * 0.04), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(hand(cx, cy, values.getOrDefault("minutes", 0.0), 0, face * 0.78, face * 0.08));
        g2.setColor(new Color(200, 30, 30));
        g2.setStroke(new BasicStroke((float) (r * 0.015), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(hand(cx, cy, values.getOrDefault("seconds", 0.0), 0, face * 0.88, face * 0.18));
        double cap = r * 0.05;
        g2.fill(new Ellipse2D.Double(cx - cap, cy - cap, 2 * cap, 2 * cap));
        g2.dispose();
    }

    /** A line along the direction of a value on the 60 scale (0 at twelve o'clock, clockwise), from inner to outer radius,
        extended by a tail beyond the centre. */
    private static Line2D hand(double cx, double cy, double value, double inner, double outer, double tail) {
        double a = Math.toRadians(value * 6);
        double sx = Math.sin(a), sy = -Math.cos(a);
        double from = inner > 0 ? inner : -tail;
        return new Line2D.Double(cx + sx * from, cy + sy * from, cx + sx * outer, cy + sy * outer);
    }
}
