/*
 * Renders each reason as one fixed-width list row with its identifier, duration in minutes and
 * description. Row colours come from the reason's own colours, with a grey stripe on even rows
 * otherwise, and the border marks the selection. The renderer assumes every list value it is given
 * is a reason.
 */
package de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende;

import com.jidesoft.swing.PartialLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

public class BHGListRenderer extends DefaultListCellRenderer {

	public BHGListRenderer(Font font) {
		super();
		this.font = font;
	}

	@Override
	public Component getListCellRendererComponent(
			JList list, 
			Object value, 
			int index, 
			boolean isSelected, 
			boolean cellHasFocus
	) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		final Behandlungsgrund bhg = (Behandlungsgrund) value;

		// The plain font is derived once, at the size of the first label rendered, and reused for
		// every later row.
		if (font != null && labelFont == null) {
			labelFont = font.deriveFont(Font.PLAIN, label.getFont().getSize());
		}

		if (labelFont != null) {
			label.setFont(labelFont);
		}

		// Pads the id to 15 columns and the duration to 2, so with a monospaced font the
		// descriptions line up, e.g. "K1" and "5" give "K1" plus 13 spaces, then "5 ", then " Min.
		// " and the description.
		label.setText(String.format("%-15s%-2s Min. %s", bhg.id, bhg.duration, bhg.description));

		if (bhg.hgColor != null) {
			label.setBackground(bhg.hgColor);
		} else if (index % 2 == 0) {
			label.setBackground(color);
		}
		if (bhg.vgColor != null) {
			label.setForeground(bhg.vgColor);
		} else if (bhg.vgColorPR != null) {
			label.setBackground(bhg.vgColorPR);
		} else if (bhg.vgColorBG != null) {
			label.setBackground(bhg.vgColorBG);
		} else if (bhg.vgColorHZV != null) {
			label.setBackground(bhg.vgColorHZV);
		}


		if (!isSelected) {
			label.setBorder(emptyBorder);
		} else {
			label.setBorder(selectedBorder);
		}

		return label;
	}

	private final Color color = new Color(242, 242, 242);

	private final Font font;
	private Font labelFont;

	/**
	 * The selected border is 2 pixels of line plus 1 of padding, so both borders take 3 pixels per
	 * side and selecting a row does not change its size.
	 */
	private final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	// border drawn on all four sides
	private final Border selectedBorder = BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(57, 105, 138), 2, PartialLineBorder.ALL), BorderFactory.createEmptyBorder(1, 1, 1, 1));
}
