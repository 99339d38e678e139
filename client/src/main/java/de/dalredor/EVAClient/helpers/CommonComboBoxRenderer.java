package de.dalredor.EVAClient.helpers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer der Auswahllisten: Zeilen abwechselnd eingefärbt, etwas Abstand zum Rand.
 */
public class CommonComboBoxRenderer extends DefaultListCellRenderer {

	/** die Hintergrundfarben der Zeilen, reihum nach Zeilenindex */
	public static final Color[] comboBoxRowColors = { Color.WHITE, new Color(238, 244, 252) };

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (index > -1 && !isSelected) {
			setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
		}
		setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
		return this;
	}
}
