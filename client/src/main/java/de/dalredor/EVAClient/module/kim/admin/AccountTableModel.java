/*
 * Read-only table model over the account list, fetched once from AccountOverviewDialog at
 * construction. Each row is one account, and columns 0 to 3 show the username, the state
 * translated into German, whether the account is active together with its end date, and the card
 * holder name. The column count comes from the names array, and every column is reported as
 * String. Any other column index yields null.
 */
package de.dalredor.EVAClient.module.kim.admin;

import java.util.Calendar;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Tabellenmodell für Benutzerkonten
 */
public class AccountTableModel extends AbstractTableModel
{
	
	/**
	 * Konstruktor
	 * 
	 * @param columnNames Array der Spaltennamen
	 */
	public AccountTableModel(String[] columnNames)
	{
		this.columnNames = columnNames;
		columnCount = columnNames.length;
		// Holds the list reference obtained here, so row count and values follow that list object.
		listAccounts = AccountOverviewDialog.getListAccounts();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Account account = listAccounts.get(rowIndex);
		switch(columnIndex)
		{
			case 0:
				return account.getUsername();
			case 1:
				// Only the three known states are translated; any other value, including null, is
				// passed through unchanged.
				String state = account.getState();
				if("registered".equals(state))
					return "registriert";
				else if("deregistered".equals(state))
					return "deregistriert";
				else if("unknown".equals(state))
					return "unbekannt";
				return state;
			case 2:
				// Inactive accounts give an empty string; an active account with day 5, zero-based
				// month 2 and year Y gives "ja, bis zum 05.03.Y".
				StringBuilder rval = new StringBuilder("");
				if(account.isActive())
				{
					rval.append("ja");
					Calendar calValidTo = account.getValidTo();
					if(calValidTo != null)
					{
						rval.append(", bis zum ");
						rval.append(String.format("%02d", calValidTo.get(Calendar.DAY_OF_MONTH)));
						rval.append(".");
						rval.append(String.format("%02d", calValidTo.get(Calendar.MONTH) + 1));
						rval.append(".");
						rval.append(calValidTo.get(Calendar.YEAR));
					}
				}
				return rval.toString();
			case 3:
				String userId = account.getUserId();
				// A null card holder name is shown as an empty cell instead of null.
				if(userId == null)
					return "";
				return userId;
			default:
				return null;
		}
	}
	
	@Override
	public int getRowCount()
	{
		return listAccounts.size();
	}
	
	@Override
	public int getColumnCount()
	{
		return columnCount;
	}
	
	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}
	
	private List<Account> listAccounts;
	private int columnCount;
	private String[] columnNames;
}
