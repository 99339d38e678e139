/*
 * Shows login contexts as a read-only Swing table in which every cell is reported as text. The
 * constructor takes the row order and the index-to-context map from LoginContextOverviewDialog.
 * Each cell lookup goes from row position, to the stored index, to the context for that index. The
 * column count and headers come from the array passed in.
 */
package de.dalredor.EVAClient.module.kim.admin;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;

/**
 * Tabellenmodell für die Aufrufkontexte eines Benutzerkontos
 */
public class LoginContextTableModel extends AbstractTableModel
{

	/**
	 * Konstruktor
	 * 
	 * @param columnNames Array der Spaltennamen
	 */
	public LoginContextTableModel(String[] columnNames)
	{
		this.columnNames = columnNames;
		// Zeilen in der Reihenfolge der sortierten Indizes, wie sie zuletzt eingelesen wurden
		listIndices = LoginContextOverviewDialog.getListIndices();
		// Only the references to the list and map are kept, and they are not fetched again on
		// later calls.
		mapLoginContexts = LoginContextOverviewDialog.getMapLoginContexts();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// The row position picks the stored index, which then keys the map. For example, with the
		// list [7, 3], row 0 gives index 7; column 0 shows it as "7", and the other columns read
		// the context stored under 7.
		Integer index = listIndices.get(rowIndex);
		LoginContext ctx = mapLoginContexts.get(index);
		switch (columnIndex)
		{
			case 0:
				return String.valueOf(index);
			case 1:
				return ctx.getUserName();
			case 2:
				return ctx.getMandantId();
			case 3:
				return ctx.getClientSystemId();
			case 4:
				return ctx.getWorkplaceId();
			// Columns past 4 yield null, so a header array longer than five leaves those cells
			// empty.
			default:
				return null;
		}
	}

	@Override
	public int getRowCount()
	{
		// A null list from the dialog counts as zero rows instead of failing.
		return listIndices == null ? 0 : listIndices.size();
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Every column is reported as String, in line with column 0, which converts the index with
		// String.valueOf.
		return String.class;
	}

	private List<Integer> listIndices;
	private Map<Integer, LoginContext> mapLoginContexts;
	private String[] columnNames;
}
