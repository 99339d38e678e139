package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel that shows the company logo centered on a red-to-white gradient background.
 * 
 */
public class LogoPanel extends JPanel
{
	/**
	 * Fraction of each panel dimension the logo may take; 0.45 means 45 percent.
	 */
	private float iconSizeInPercent = 0.45f;

	/**
	 * URL of the big company logo.
	 */
	private final static URL logoUrl = EVAClient.class.getResource("/icons/abasoftlogobig.png");

	/**
	 * Big company logo as an image.
	 */
	private final static Image logoImage = logoUrl != null ? new ImageIcon(logoUrl).getImage() : null;

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D)g.create();

		// Draw red to white gradient background.
		GradientPaint gradient = new GradientPaint(0, 0, EVAClient.abasoftRot, getWidth() * 0.30f, getHeight() * 0.9f, Color.white, false);
		// The gradient runs from the top-left corner to 30% of the width and 90% of the height; it
		// is not cyclic, so everything beyond that point stays white.
		g2d.setPaint(gradient);
		
		// Set rendering options. Interpolation and rendering should be traded-off against CPU usage,
		// but we care enough for our color blends to really use bicubic interpolation and maximum
		// rendering quality. Anti-aliasing should be turned on, too.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Fill up the panel.
		g2d.fillRect(0, 0, getWidth(), getHeight());

		if(logoImage != null)
		{
			Point imageSize = new Point(logoImage.getWidth(null), logoImage.getHeight(null));
			Point panelSize = new Point(getWidth(), getHeight());
			// Capping by the image's own size means the logo is only ever shrunk, never enlarged.
			Point maxImageSize = new Point(Math.min(imageSize.x, Math.round(panelSize.x * iconSizeInPercent)), Math.min(imageSize.y, Math.round(panelSize.y * iconSizeInPercent)));

			// DrawImage would stretch the logo to the given size and change its aspect ratio.
			// Consequently, we'll need to calculate a target size for it whose aspect ratio matches
			// the original image, but which is as big as possible without exceeding the maximum size
			// computed above. We determine which of the two scaling factors is the smallest
			// and scale the other image dimension with it.
			float xFactor = maxImageSize.x / (float)imageSize.x;
			float yFactor = maxImageSize.y / (float)imageSize.y;

			// Example: image 400x200 in a 1000x300 panel gives caps 400x135 and factors 1.0 and
			// 0.675; the height factor wins, so the logo is drawn 270x135 at (365, 82).
			if(xFactor < yFactor)
			{
				maxImageSize.y = Math.round(imageSize.y * xFactor);
			}
			else
			{
				maxImageSize.x = Math.round(imageSize.x * yFactor);
			}

			// Compute the image coordinates, so that the image will be centered within the panel.
			int xPosition = (panelSize.x - maxImageSize.x) / 2;
			int yPosition = (panelSize.y - maxImageSize.y) / 2;

			// Draw the image scaled to fit into the given size and keep the aspect ratio of the
			// original image.
			g2d.drawImage(logoImage, xPosition, yPosition, maxImageSize.x, maxImageSize.y, null);
		}

		g2d.dispose();
	}

	public float getIconSizeInPercent()
	{
		return iconSizeInPercent;
	}

	/**
	 * Takes effect at the next repaint; the setter does not request one.
	 */
	public void setIconSizeInPercent(float iconSizePercent)
	{
		this.iconSizeInPercent = iconSizePercent;
	}
}
