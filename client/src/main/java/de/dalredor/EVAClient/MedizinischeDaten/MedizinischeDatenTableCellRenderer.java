/*
 * Renders table cells right-aligned. Selected cells get a light blue background with the
 * look-and-feel's selection foreground, and the focused cell gets a black two-pixel border. The
 * same component is reused for every cell, so colors set for a selected cell would otherwise carry
 * over into later unselected cells; a flag tracks when they must be cleared.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class MedizinischeDatenTableCellRenderer extends DefaultTableCellRenderer {
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		
		if (!isSelected && selectionColorsSet) {
			// The setters below also stored the selection colors as the unselected ones; clear them again.
			setForeground(null);
			setBackground(null);
			selectionColorsSet = false;
		}
		
		// Runs after the reset so the superclass picks its default unselected colors; the
		// selection colors below then override them.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		if (isSelected) {
			setForeground(foreground);
			setBackground(COLOR_BLUE);
			selectionColorsSet = true;
		}
		
		if (hasFocus) {
			// Replaces the focus border that the superclass has just set.
			setBorder(border);
		}

		setHorizontalAlignment(SwingConstants.RIGHT);
		
		return this;
	}
	
	private final Color COLOR_BLUE = new Color(176, 197, 227);
	/**
	 * True while the shared component still carries the selection colors, so that the next
	 * unselected cell clears them.
	 */
	private boolean selectionColorsSet;
	private final Color foreground = UIManager.getColor("Table.selectionForeground");
	private final Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 2),
		     BorderFactory.createEmptyBorder(0, 3, 0, 3));
}
