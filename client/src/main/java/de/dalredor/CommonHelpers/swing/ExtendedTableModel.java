package de.dalredor.CommonHelpers.swing;

import javax.swing.table.TableModel;

/**
 * Erweiterung des TableModels um eine Liste von Strings als RowHeader
 * 
 */
public interface ExtendedTableModel extends TableModel
{
	/**
	 * JTableRowHeaders calls this for every row and each header column from 0 to headerNumbers -
	 * 1.
	 */
	java.lang.String getRowHeader(int rowId, int columnId);
}
