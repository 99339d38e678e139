/*
 * Renders table cells that hold JLabels by passing only the label text to the default renderer and
 * then putting the label's icon and tooltip on the returned component.
 */
package de.dalredor.EVAClient.module.TAPI;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt JLabel-Zellen einer Tabelle mit ihrem Text, Icon und Tooltip.
 */
public class JLabelTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value instanceof JLabel ? ((JLabel) value).getText() : value,
				isSelected, hasFocus, row, column);
		// Icon and tooltip are set on every call and cleared to null for values that are not
		// labels, because the default renderer hands back one shared component for all cells.
		renderer.setIcon(value instanceof JLabel ? ((JLabel) value).getIcon() : null);
		renderer.setToolTipText(value instanceof JLabel ? ((JLabel) value).getToolTipText() : null);
		return renderer;
	}
}
