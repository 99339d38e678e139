/*
 * Renders lab table cells as right-aligned monospaced text: the cell value followed by its
 * deviation marker from LabordatenModel, padded on the left so the markers line up. Focus gets a
 * black border, selection a blue background, and cells with a deviation get red text unless
 * blackPrinting is set. The table model must be a LabordatenModel, and each cell value must be a
 * String or null.
 */
package de.dalredor.EVAClient.Labor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.JRendererLabel;

public class LaborTableCellRenderer extends DefaultTableRenderer {

	public LaborTableCellRenderer(Font monospacedFont, boolean blackPrinting) {
		this.monospacedFont = monospacedFont;
		this.blackPrinting = blackPrinting;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
		JRendererLabel renderer = (JRendererLabel) super.getTableCellRendererComponent(table,
				value,
				isSelected,
				hasFocus,
				row,
				column);
		// A non-String value throws ClassCastException. A null value renders as blank and skips
		// the deviation lookup.
		String wert = (value != null) ? (String) value : "";
		String abweichung = "";
		if (!wert.isEmpty()) {
			LabordatenModel model = (LabordatenModel) table.getModel();
			// View indices are turned into model indices so that sorting or moving columns still
			// reads the right deviation.
			abweichung = model.getAbweichungAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
			abweichung = abweichung.trim();
		}
		// Adds max(0, 3 - length) + 1 spaces. "+" gets 3 spaces to give "   +", empty gets 4, and
		// "+++" gets 1, so the marker part is always at least 4 characters wide.
		for (int i = Math.max(0, 3 - abweichung.length()); i >= 0; i--) {
			abweichung = " " + abweichung;
		}
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		renderer.setText(wert + abweichung);
		renderer.setFont(monospacedFont);
		if (hasFocus) {
			renderer.setBorder(border);
		}
		if (isSelected) {
			renderer.setBackground(COLOR_BLUE);
			renderer.setForeground(foreground);
		}
		// Measured on the padded text, so padding alone never counts as a deviation.
		boolean hasAbweichung = !abweichung.trim().isEmpty();
		if (hasAbweichung) {
			if (!blackPrinting) {
				renderer.setForeground(Color.RED);
			}
		}
		// A focused cell without a deviation gets the selection background color as its text
		// color.
		if (hasFocus && !hasAbweichung) {
			renderer.setForeground(background);
		}
		return renderer;
	}
	private static final Color COLOR_BLUE = new Color( 0xb0c5e3 );
	/**
	 * Read once when the class loads, so a later change of look and feel does not reach these
	 * colors.
	 */
	private static final Color foreground = UIManager.getColor("Table.selectionForeground");
	private static final Color background = UIManager.getColor("Table.selectionBackground");
	private static final Border border;
	static {
		// A 2-pixel black line around 3 pixels of empty space on the left and right.
		Border lineBorder = BorderFactory.createLineBorder(Color.BLACK, 2);
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 3, 0, 3);
		border = BorderFactory.createCompoundBorder(lineBorder, emptyBorder);
	}
	private final Font monospacedFont;
	private final boolean blackPrinting;
}
