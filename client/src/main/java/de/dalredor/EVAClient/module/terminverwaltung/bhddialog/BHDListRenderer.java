/*
 * Draws each treatment-duration entry as one fixed-width line in the terminal font: id padded to
 * 7, duration to 2, then "Min." and the description. The background comes from the entry's colour
 * or light grey on even rows. The foreground colour is used when set; otherwise the first of the
 * PR, BG and HZV colours that is set becomes the background. Selected rows get a blue frame and
 * other rows an empty border of the same thickness.
 */
package de.dalredor.EVAClient.module.terminverwaltung.bhddialog;

import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * CellRenderer für die Liste mit den Behandlungsdauerk&uuml;rzeln
 * eines Teilnehmers.
 */
@SuppressWarnings("serial")
public class BHDListRenderer extends DefaultListCellRenderer {
	
	/**
	 * Konstruktor
	 * 
	 * @param font der Font (Terminal-Font, welcher im EVAClient ausgewählt wird)
	 */
	public BHDListRenderer(Font font) {
		this.font = font;
	}

	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * Rendern der Liste mit den Behandlungsdauerk&uuml;rzeln eines Teilnehmers.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// super applies the default and selection colours, which the code below may override. The
		// cast expects every value to be a Behandlungsgrund.
		final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Behandlungsgrund bhd = (Behandlungsgrund) value;
		
		// The derived font is built once and cached, keeping the given font's family but the
		// label's default size.
		if (font != null && labelFont == null) {
			labelFont = font.deriveFont(Font.PLAIN, label.getFont().getSize());
		}
		if (labelFont != null) {
			label.setFont(labelFont);
		}
		// For example, id "KG", duration "20" and description "Krankengymnastik" give "KG     20
		// Min. Krankengymnastik"; longer values are not cut off.
		label.setText(String.format("%-7s%-2s Min. %s", bhd.id, bhd.duration, bhd.description));
		if(bhd.hgColor != null) {
			label.setBackground(bhd.hgColor);
		} else if (index % 2 == 0){
			label.setBackground(color);
		}
        if (bhd.vgColor != null) {
			label.setForeground(bhd.vgColor);
		} else {
			if (bhd.vgColorPR != null) {
				label.setBackground(bhd.vgColorPR);
			} else if (bhd.vgColorBG != null) {
				label.setBackground(bhd.vgColorBG);
			} else if (bhd.vgColorHZV != null) {
				label.setBackground(bhd.vgColorHZV);
			}
		}
		// Both borders add 3 pixels on each side (2 line plus 1 empty when selected), so text does
		// not shift when the selection changes.
		if (isSelected == false) {
			label.setBorder(emptyBorder);
		} else {
			label.setBorder(selectedBorder);
		}
		
		return label;
	}

	/** Alternative Zeilenfarbe wie bei EVA. */
	private final Color color = new Color(242, 242, 242);

	/** Font. */
	private final Font font;
	/** Konkreter Font. */
	private Font labelFont;

	private final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	private final Border selectedBorder = BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(57, 105, 138), 2, PartialLineBorder.ALL),
			BorderFactory.createEmptyBorder(1, 1, 1, 1));
}
