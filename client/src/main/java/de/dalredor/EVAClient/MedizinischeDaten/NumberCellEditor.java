package de.dalredor.EVAClient.MedizinischeDaten;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

/**Dieser Editor dient dem Editieren von Zellen, in denen Zahlen stehen. Es wird auf das
* deutsche Zahlenformat geprüft.
*
*/
@SuppressWarnings("serial")
public class NumberCellEditor extends AbstractCellEditor implements TableCellEditor {  

/**
 * Parses with German number formatting. "72,5" becomes 72.5, and "1.234" is read as 1234 because
 * the dot is grouping.
 */
private	NumberFormat nf;	private JTextField component;
	private double minValue;
	private double maxValue;
	private Border greenBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GREEN, 2) ,BorderFactory.createEmptyBorder(0, 3, 0, 3));
	private Border redBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED, 2) ,BorderFactory.createEmptyBorder(0, 3, 0, 3));
	/**
	 * Both bounds are inclusive.
	 */
	public NumberCellEditor(double minValue, double maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
		nf = NumberFormat.getNumberInstance(Locale.GERMANY);
		component = new JTextField();
		component.setBorder(new LineBorder(Color.black));

		component.setHorizontalAlignment(JTextField.RIGHT);
	}
	/** 
	 * Implements the <code>TableCellEditor</code> interface.
	 * @return the entered value as a Double, or null if it is empty or cannot be parsed.
	 */
	@Override
	public Object getCellEditorValue() {
		try
		{
			String text = component.getText();
			if (text.isEmpty())
				return null;
			// NumberFormat.parse accepts a leading number and ignores trailing text, so "72,5kg"
			// yields 72.5. Empty text yields null, which clears the field.
			return this.nf.parse(text).doubleValue();
		}catch (ParseException e)
		{
			return null;
		}

	}


	//Implements the <code>TableCellEditor</code> interface.
	@Override
	public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) 
	{
		// A value that is not a Number makes format throw. The user is warned and the field starts
		// empty.
		if (value != null)
			try
			{

				component.setText(this.nf.format(value));
				return component;
			}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null,
					"Das Feld enthält einen ungültigen Wert, dieser kann nicht übernommen werden.",
					"Ungültiger Wert enthalten.", JOptionPane.WARNING_MESSAGE);
		} 	
		component.setText("");




		return component;
	}


	public void drawRedBorder()
	{
		component.setBorder(redBorder);
	}
	public void drawBlackBorder()
	{
		component.setBorder(greenBorder);
	}
	/**
	 * Forces the cell editor to end editing and establish
	 * validation routines upon terminate the editing.
	 */
	@Override
	public boolean stopCellEditing()
	{
		try
		{
			if (this.component.getText().isEmpty())
			{
				this.drawBlackBorder();
				this.fireEditingStopped();
				return true;
			}
			// Empty text is accepted. Text that is out of range or unparsable gets a red border,
			// and returning false keeps the editor open.
			double value = this.nf.parse(this.component.getText()).doubleValue();
			if (value >= minValue && value <= maxValue)
			{
				this.drawBlackBorder();
				this.fireEditingStopped();
				return true;
			}
			else
				drawRedBorder();
		}
		catch (ParseException e)
		{
			drawRedBorder();
		}
		return false;

	}


	/**
	 * Forces the cell editor to end editing without establish
	 * validation routines upon terminate the editing.
	 */
	@Override
	public  void cancelCellEditing()
	{
		// The border is reset here so the next edit does not start red.
		this.drawBlackBorder();
		super.cancelCellEditing();
	}

}
