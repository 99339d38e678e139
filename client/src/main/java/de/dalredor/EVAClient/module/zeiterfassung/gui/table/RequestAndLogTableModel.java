/*
 * Wraps a DefaultTableModel built from the given rows and column names in JIDE's
 * FilterableTableModel, which the auto-filter header can filter. Only column 6 can be edited, and
 * only while column 5 reads "Offen". Every header cell gets the same style.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.HeaderStyleModel;

import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

/**
 * Table model for the request and log tables
 */
public class RequestAndLogTableModel extends FilterableTableModel implements HeaderStyleModel {

	public RequestAndLogTableModel(Object[][] data, Object[] columnNames) {
		super(new DefaultTableModel(data, columnNames));
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// For example, a row whose status is "Offen" lets column 6 be edited; any other status, or
		// any other column, returns false.
		if (col == 6) {
			// column 6 is only editable if the status in column 5...
			if (getValueAt(row, 5).toString().equals("Offen")) {
				// ...is still open
				return true;
			}
		}
		return false;
	}

	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		// A new style is built on each call and does not depend on the row or column index.
		CellStyle headerCellStyle = new CellStyle();
		headerCellStyle.setForeground(Color.WHITE);
		headerCellStyle.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
		headerCellStyle.setBackground(Constants.GREEN_TITLE_COLOR);
		headerCellStyle.setHorizontalAlignment(JLabel.CENTER);
		headerCellStyle.setFont(Constants.FONT_16);
		return headerCellStyle;
	}

	@Override
	public boolean isHeaderStyleOn() {
		// Returning true tells JIDE to apply the style from getHeaderStyleAt.
		return true;
	}

}
