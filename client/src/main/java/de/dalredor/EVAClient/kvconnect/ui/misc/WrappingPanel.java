package de.dalredor.EVAClient.kvconnect.ui.misc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Panel mit der Funktion eines FlowLayouts der Flussrichtung LEADING. Beinhaltete Elemente werden aber nicht geflowed, wenn sie nicht in den ursprünglichen
 * Rand passen, sondern es erfolgt ein automatischer Zeilenumbruch.
 * 
 */
public class WrappingPanel extends JPanel {
	// Standardwerte
	private static final int DEFAULT_HORIZONTAL_GAP = 5;
	private static final int DEFAULT_VERTICAL_GAP = 2;

	private int hgap;
	private int vgap;

	/**
	 * Konstruiert ein <code>WrappingPanel</code> mit dem horizontalen und vertikalen Standardabstand.
	 */
	public WrappingPanel() {
		this(WrappingPanel.DEFAULT_HORIZONTAL_GAP, WrappingPanel.DEFAULT_VERTICAL_GAP);
	}

	/**
	 * Konstruiert ein <code>WrappingPanel</code> mit dem angegebenen horizontalen und vertikalen Abstand.
	 * 
	 * @param hgap
	 *            der horizontale Abstand
	 * @param vgap
	 *            der vertikale Abstand
	 */
	public WrappingPanel(final int hgap, final int vgap) {
		super(new FlowLayout(FlowLayout.LEADING, hgap, vgap), true);
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/** {@inheritDoc} */
	@Override
	protected void paintChildren(final Graphics g) {
		// Der einzige Zweck dieser Methode besteht darin,
		// nach jedem Neuzeichnen die bevorzugte Größe neu zu berechnen
		super.paintChildren(g);
		final Rectangle r = getVisibleRect();
		int height = 0;
		int width = hgap;
		int wlines = 0;
		for (final Component c : getComponents()) {
			final Dimension d = c.getPreferredSize();
			if (height < d.height) {
				height = d.height;
			}
			width += hgap + d.width;
			if (width > r.width) {
				wlines += 1;
				width = hgap + d.width;
			}
		}
		wlines += 1;

		final Dimension dim = new Dimension(r.width, wlines * (height + vgap) + vgap);
		final Insets in = getInsets();
		dim.setSize(dim.width, dim.height + in.top + in.bottom);
		setPreferredSize(dim);
		revalidate();
	}
}
