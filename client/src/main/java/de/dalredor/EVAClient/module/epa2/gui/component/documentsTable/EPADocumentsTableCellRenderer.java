/*
 * Draws every document table cell as one reused label whose text and tooltip come from the model's
 * prepared string grid, coloured white on a teal background for selected rows and black on white
 * otherwise.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.documentsTable;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class EPADocumentsTableCellRenderer extends DefaultTableCellRenderer
{
	private static final Color selectionForegroundColor = Color.WHITE;
	private static final Color selectionBackgroundColor = new Color(0, 153, 153);
	
	private final EPADocumentsTableModel tableModel;
	
	
	public EPADocumentsTableCellRenderer(EPADocumentsTableModel tableModel)
	{
		this.tableModel = tableModel;
	}
	
	
	@Override
	public JLabel getTableCellRendererComponent(JTable table, Object ignored, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The value the table passes in is ignored; reading the model by row and column gives the
		// cached text, or an empty string for positions outside the grid.
		String text = tableModel.getValueAt(row, column);
		
		setText(text);
		// A null tooltip removes it, so blank cells show none.
		setToolTipText(!text.isEmpty() ? text : null);
		
		setForeground(isSelected ? selectionForegroundColor : Color.BLACK);
		setBackground(isSelected ? selectionBackgroundColor : Color.WHITE);
		
		return this;
	}
}
