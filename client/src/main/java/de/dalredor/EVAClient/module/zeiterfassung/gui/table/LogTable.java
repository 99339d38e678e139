/*
 * Shows log rows in a table with single selection, alternating row stripes and a JIDE auto-filter
 * header that allows several values per filter. The constructor builds a row sorter on the given
 * model and then calls initTable, which installs that sorter, sorts column 0 in descending order
 * and sizes the columns. getValueAt turns LocalDateTime values in the "Zeitpunkt" column into text
 * for display.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Table for the logs
 */
public class LogTable extends JXTable {

	private TableRowSorter<TableModel> sorter;

	/**
	 * @param tableModel the table model
	 */
	public LogTable(TableModel tableModel) {
		super(tableModel);
		// The sorter must exist before initTable runs, because initTable installs it with
		// setRowSorter and then toggles its sort order.
		sorter = new TableRowSorter<>(tableModel);
		initTable();

	}

	private void initTable() {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSelectionBackground(Constants.GREEN_TITLE_COLOR);

		setHighlighters(new Highlighter[] { HighlighterFactory.createAlternateStriping() });
		getTableHeader().setReorderingAllowed(false);

		setRowSorter(sorter);
		// The row height scales with the client's font size factor and the cast truncates, so a
		// factor of 1.5 gives 60 pixels.
		setRowHeight((int) (Zeiterfassung.evaClient.getFontSizeFactor() * 40));
		AutoFilterTableHeader header = new AutoFilterTableHeader(this);
		header.setAutoFilterEnabled(true);
		header.setUseNativeHeaderRenderer(true);
		header.setShowFilterNameAsToolTip(true);
		header.setReorderingAllowed(true);
		header.setAllowMultipleValues(true);
		header.getFilterableTableModel().addFilterableTableModelListener(event -> {
			if (header.getFilterableTableModel().hasFilter()) {
			}
		});
		setTableHeader(header);

		getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
		getRowSorter().toggleSortOrder(0);
		// two toggles here sort the first column in descending order
		getRowSorter().toggleSortOrder(0);
		// This runs after the header and sort are in place, so column widths are measured on the
		// final table.
		TableUtils.autoResizeAllColumns(this);
	}

	/**
	 * treat LocalDateTime objects differently
	 */
	@Override
	public Object getValueAt(int row, int column) {
		// super.getValueAt takes view indices, and the column name is looked up by the same view
		// column, so the check still works after columns are reordered.
		Object value = super.getValueAt(row, column);
		
		if (getColumnName(column).equals("Zeitpunkt")
			&& value instanceof LocalDateTime) {
			value = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
				.format((LocalDateTime) value);
		} 
		return value;

	}

}
