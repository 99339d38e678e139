/*
 * Renders list entries that are JLabels by passing only their text to the default renderer and
 * then copying the label's icon and tooltip onto the returned component. Other values render
 * exactly as the default renderer shows them.
 */
package de.dalredor.EVAClient.module.TAPI;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Zeigt JLabel-Einträge einer Liste mit ihrem Text und Icon.
 */
public class JLabelListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		JLabel renderer = (JLabel) super.getListCellRendererComponent(list, value instanceof JLabel ? ((JLabel) value).getText() : value,
				index, isSelected, cellHasFocus);
		if (value instanceof JLabel) {
			renderer.setIcon(((JLabel) value).getIcon());
			renderer.setToolTipText(((JLabel) value).getToolTipText());
		}
		return renderer;
	}
}
