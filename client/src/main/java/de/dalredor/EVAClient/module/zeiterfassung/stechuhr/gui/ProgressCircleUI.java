/*
 * Draws a JProgressBar as a centred ring: a full background circle, then an arc running clockwise
 * from the top for the completed fraction, then an optional filled centre, centre icon and string.
 * Colours come from a CircleProgressBar when the bar is one; otherwise they fall back to light
 * grey and the foreground.
 */
package de.dalredor.EVAClient.module.zeiterfassung.stechuhr.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Paints a progress bar as a ring: the done part in the bar colour, the rest in the second colour,
 * the string in the middle. Colours come from a {@link CircleProgressBar}.
 */
public class ProgressCircleUI extends BasicProgressBarUI {

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Squares the basic preferred size on its larger side, so 150x20 becomes 150x150.
		int v = Math.max(d.width, d.height);
		return new Dimension(v, v);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JProgressBar bar = (JProgressBar) c;
		CircleProgressBar circle = c instanceof CircleProgressBar ? (CircleProgressBar) c : null;
		Insets b = bar.getInsets();
		int size = Math.min(bar.getWidth() - b.left - b.right, bar.getHeight() - b.top - b.bottom);
		if (size <= 0) {
			return;
		}
		// The stroke is centred on the path, so the circle is inset by half a stroke. For 100x100
		// with no insets, the stroke is 10, x and y are 5 and d is 90, so the ring covers 0 to
		// 100.
		int stroke = Math.max(4, size / 10);
		int x = b.left + (bar.getWidth() - b.left - b.right - size) / 2 + stroke / 2;
		int y = b.top + (bar.getHeight() - b.top - b.bottom - size) / 2 + stroke / 2;
		int d = size - stroke;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
		g2.setColor(colour(circle == null ? null : circle.getProgressBarSecondColor(), Color.LIGHT_GRAY));
		g2.drawOval(x, y, d, d);
		g2.setColor(colour(circle == null ? null : circle.getProgressBarColor(), bar.getForeground()));
		// A negative extent from 90 degrees runs clockwise from the top; 25% gives -90.
		g2.drawArc(x, y, d, d, 90, -(int) Math.round(360 * bar.getPercentComplete()));
		if (circle != null && circle.getButtonColor() != null) {
			g2.setColor(circle.getButtonColor());
			// Inset by another half stroke so the fill stays inside the ring.
			g2.fillOval(x + stroke / 2, y + stroke / 2, d - stroke, d - stroke);
		}
		if (circle != null && circle.getCenterIcon() != null) {
			circle.getCenterIcon().paintIcon(c, g2, b.left + (bar.getWidth() - b.left - b.right - circle.getCenterIcon().getIconWidth()) / 2, y + stroke);
		}
		if (bar.isStringPainted() && bar.getString() != null) {
			g2.setFont(bar.getFont());
			g2.setColor(colour(circle == null ? null : circle.getStringColor(), bar.getForeground()));
			FontMetrics fm = g2.getFontMetrics();
			String s = bar.getString();
			// The ascent is added to the top of the centred text box because drawString takes the
			// baseline.
			g2.drawString(s, (bar.getWidth() - fm.stringWidth(s)) / 2, (bar.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		}
		g2.dispose();
	}

	private static Color colour(Color c, Color fallback) {
		return c != null ? c : fallback;
	}
}
