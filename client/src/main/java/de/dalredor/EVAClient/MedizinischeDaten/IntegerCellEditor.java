/*
 * Edits table cells as whole numbers within an inclusive range, parsing text in German number
 * format. stopCellEditing checks the text and, while it is invalid, keeps the editor open and
 * shows a red border. Valid or empty input gets a green border. getCellEditorValue parses the text
 * again and returns an Integer, or null for empty or unreadable text.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import java.awt.Color;
import java.awt.Component;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

public class IntegerCellEditor extends AbstractCellEditor implements TableCellEditor {

	private NumberFormat nf;
	private JTextField component;
	private int minValue;
	private int maxValue;

	private Border greenBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GREEN, 2),
		     BorderFactory.createEmptyBorder(0, 3, 0, 3));
	private Border redBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED, 2),
		     BorderFactory.createEmptyBorder(0, 3, 0, 3));
	
	public IntegerCellEditor(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		// German format uses "." for grouping and "," for decimals, and an integer instance stops
		// parsing at the comma, so "12,7" gives 12. The rounding mode affects only formatting.
		nf = NumberFormat.getIntegerInstance(Locale.GERMANY);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		
		component = new JTextField();
		component.setBorder(new LineBorder(Color.black));
		component.setHorizontalAlignment(SwingConstants.RIGHT);
	}
		
	@Override
	public Object getCellEditorValue() {
		String text = component.getText();

		if (text.isEmpty()) {
			return null;
		}
		
		// Text containing "." is first read as a Java double and truncated, so "12.7" gives 12 and
		// "1.234" gives 1. If that read fails, as for "1.234.567", the text is left as it is and
		// nf reads the dots as grouping, giving 1234567.
		if (text.contains(".")) {
			try {
				text = String.valueOf(Double.valueOf(text).intValue());
			} catch (NumberFormatException e) {
			}
		}
		try {
			// nf.parse reads only the leading number, so "12abc" gives 12; a ParseException arises
			// only when the text does not start with a number.
			return nf.parse(text).intValue();
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		component.setText(value == null ? "" : value.toString());
		return component;
	}

	public void drawRedBorder() {
		component.setBorder(redBorder);
	}

	public void drawBlackBorder() {
		component.setBorder(greenBorder);
	}

	@Override
	public boolean stopCellEditing() {
		String text = component.getText();

		// Empty input ends editing whatever the range is, and the cell value then becomes null.
		if (text.isEmpty()) {
			drawBlackBorder();
			fireEditingStopped();
			return true;
		}
		
		if (text.contains(".")) {
			try {
				text = String.valueOf(Double.valueOf(text).intValue());
			} catch (NumberFormatException e) {
				drawRedBorder();
				return false;
			}
		}
		
		try {
			int value = nf.parse(text).intValue();
			
			// Both bounds are inclusive. Out-of-range or unparsable input falls through to the red
			// border and returns false, so the table stays in editing mode.
			if (value >= minValue && value <= maxValue) {
				drawBlackBorder();
				fireEditingStopped();
				return true;
			}
		} catch (ParseException e) {
		}

		drawRedBorder();
		return false;
	}
	
	@Override
	public void cancelCellEditing() {
		// Resets the border so the next edit does not start out red.
		drawBlackBorder();
		super.cancelCellEditing();
	}

}
