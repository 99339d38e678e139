package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.HeaderStyleModel;

import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.table.TableModel;

/**
 * Read-only model of the times table over the rows of the times worker. Empty cells read as null,
 * so a collapsed group sums the seconds of its days.
 */
@SuppressWarnings("serial")
public class TimesTableModel extends FilterableTableModel implements HeaderStyleModel {

	public TimesTableModel(TableModel model) {
		super(model);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		return "".equals(value) ? null : value;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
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
		return true;
	}
}
