/*
 * Cycles a label's icon through a list of frames on a Swing timer. Each timer tick advances the
 * frame index and repaints the label, and the label then calls paintIcon to draw the current
 * frame. The reported size is the largest width and height over all frames, so the label keeps one
 * size for the whole animation. A cycles value of zero or less keeps it running until stop().
 */
package de.dalredor.EVAClient.tapi.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Icon eines Labels, das seine Bilder nacheinander zeigt (delay ms je Bild), cycles Durchläufe
 * lang; stop() kehrt zum ersten Bild zurück.
 */
public class AnimatedIcon implements Icon {

	private final JLabel label;
	private final int cycles;
	private final List<Icon> icons = new ArrayList<>();
	private final Timer timer;
	private int bild;
	private int durchlauf;

	public AnimatedIcon(JLabel label, int delay, int cycles) {
		this.label = label;
		this.cycles = cycles;
		this.timer = new Timer(delay, e -> weiter());
	}

	public void addIcon(Icon icon) {
		icons.add(icon);
	}

	public void start() {
		bild = 0;
		durchlauf = 0;
		timer.restart();
		label.repaint();
	}

	public void stop() {
		timer.stop();
		bild = 0;
		label.repaint();
	}

	private void weiter() {
		bild++;
		if (bild >= icons.size()) {
			bild = 0;
			durchlauf++;
			if (cycles > 0 && durchlauf >= cycles) {
				timer.stop();
			}
		}
		label.repaint();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (!icons.isEmpty()) {
			// Clamping keeps the index inside the list; weiter normally wraps it to 0 after the
			// last frame.
			icons.get(Math.min(bild, icons.size() - 1)).paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconWidth() {
		int breite = 0;
		for (Icon icon : icons) {
			breite = Math.max(breite, icon.getIconWidth());
		}
		return breite;
	}

	@Override
	public int getIconHeight() {
		int hoehe = 0;
		for (Icon icon : icons) {
			hoehe = Math.max(hoehe, icon.getIconHeight());
		}
		return hoehe;
	}
}
