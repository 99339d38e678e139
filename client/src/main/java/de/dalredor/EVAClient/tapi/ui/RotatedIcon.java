/*
 * Wraps another icon and paints it rotated about its own centre, on a copy of the Graphics so the
 * caller's transform is left as it was. Width and height are passed through unchanged and are not
 * enlarged for the rotation.
 */
package de.dalredor.EVAClient.tapi.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Ein Icon, um seinen Mittelpunkt um einen Winkel (in Grad, positiv im Uhrzeigersinn) gedreht.
 */
public class RotatedIcon implements Icon {

	private final Icon icon;
	private final double degrees;

	public RotatedIcon(Icon icon, double degrees) {
		this.icon = icon;
		this.degrees = degrees;
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.rotate(Math.toRadians(degrees), x + getIconWidth() / 2.0, y + getIconHeight() / 2.0);
		icon.paintIcon(c, g2, x, y);
		g2.dispose();
	}
}
