/*
 * Renders a two-element int array of horizontal and vertical dpi as combo box text. Any other
 * value keeps the text set by the superclass.
 */
package de.dalredor.EVAClient.helpers.print;

import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;

import java.awt.Component;

import javax.swing.JList;

/**
 * Zeigt eine Druckerauflösung {x, y} (dpi) als "600 x 600 dpi" bzw. "600 dpi".
 */
public class ResolutionComboBoxRenderer extends CommonComboBoxRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof int[] dpi && dpi.length == 2) {
			// Equal values are shown once, e.g. {600, 600} as "600 dpi", while {600, 300} becomes
			// "600 x 300 dpi".
			setText((dpi[0] == dpi[1] ? String.valueOf(dpi[0]) : dpi[0] + " x " + dpi[1]) + " dpi");
		}
		return this;
	}
}
