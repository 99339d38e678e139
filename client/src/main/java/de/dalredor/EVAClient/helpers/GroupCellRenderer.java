/*
 * Draws the header rows of grouped lists in bold black on light grey with a grey bottom rule,
 * ignoring selection and focus.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer der Gruppenüberschriften in gruppierten Listen: fett auf grauem Grund.
 */
public class GroupCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Passing false for selection and focus keeps a header from ever looking selected,
		// whatever the list reports.
		super.getListCellRendererComponent(list, value, index, false, false);
		setFont(getFont().deriveFont(Font.BOLD));
		setBackground(new Color(225, 225, 225));
		setForeground(Color.BLACK);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		return this;
	}
}
