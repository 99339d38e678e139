/*
 * A read-only Swing table model that shows sent messages in three columns: recipient, send time
 * and text. reloadData supplies the rows. getValueAt looks up a single numeric recipient in the
 * map given to the constructor, and appends the raw recipient value when setShowEIO(true) is set.
 * It turns the horolog into a formatted date. For unread messages it escapes the cell text and
 * wraps it in bold HTML.
 */
package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class SentMessTableModel extends AbstractTableModel {

	private ArrayList<Message> messages = new ArrayList<Message>();
	private TreeMap<Integer, String> arbeitsplaetze;
	private boolean showEIO;

	public SentMessTableModel(TreeMap<Integer, String> hashMap) {
		super();
		this.arbeitsplaetze = hashMap;
	}

	@Override
	public int getRowCount() {
		return messages.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public String getColumnName(int columnIndex) {

		switch (columnIndex) {

		case 0:
			return "Empfänger";
		case 1:
			return "Gesendet";
		case 2:
			return "Nachricht";

		default:
			return "Unbekannt";
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		default:
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		String retVal;
		Message message = messages.get(rowIndex);
		switch (columnIndex) {

		case 0:
			// More than one recipient entry gives a summary label, and none gives an unknown
			// label; only exactly one is looked up by name.
			List<Integer> recipients = Message.getRecipients(message.getEmpfaenger());
			if (recipients.size() > 1) {
				retVal = "Mehrere Empfänger";
				break;
			} else if (recipients.size() == 1) {
				if (message.getEmpfaenger() == null || message.getEmpfaenger().isEmpty()) {
					retVal = "Unbekannt";
					break;
				}
				Integer empfaenger = null;
				try {
					// If parsing fails, empfaenger stays null and the raw recipient text is shown
					// unchanged.
					empfaenger = Integer.parseInt(message.getEmpfaenger());
				} catch (NumberFormatException ignore) {
				}
				// The name from the map is used only when the id parses, is a key and maps to
				// non-blank text. For example, "12" mapped to "Empfang" gives "Empfang (12)" with
				// showEIO and "Empfang" without; otherwise "12" itself is shown.
				retVal = empfaenger == null || !arbeitsplaetze.containsKey(empfaenger)
						? message.getEmpfaenger()
						: arbeitsplaetze.get(empfaenger) == null || arbeitsplaetze.get(empfaenger).trim().isEmpty()
								? message.getEmpfaenger()
								: arbeitsplaetze.get(empfaenger) + (showEIO ? " (" + message.getEmpfaenger() + ")" : "");
				break;
			} else {
				retVal = "Unbekannte(r) Empfänger";
				break;
			}

		case 1:
			try {
				String horolog = message.getHorolog();
				Calendar calendar = MumpsHelper.getCalendarFromHorolog(horolog);
				// SimpleDateFormat() uses the default locale's short date-time pattern; a horolog
				// that throws NumberFormatException gets a fallback text instead.
				retVal = new SimpleDateFormat().format(calendar.getTime());
			} catch (NumberFormatException e) {
				retVal = "Datum nicht lesbar!";
			}
			break;

		case 2:
			retVal = message.getNachricht();
			break;

		default:
			retVal = "Unbekannt";
		}

		// Escaping runs before the HTML wrap so message text containing < or & shows literally.
		// The & goes first so the entities added by the later replaces are not escaped again.
		if (message.isRead())
			return retVal;
		else
			return "<HTML><b>" + retVal.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</b></HTML>";
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Wir haben eine nicht-editierbare Tabelle
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		super.addTableModelListener(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	/**
	 * The given list becomes the backing list itself; the structure-changed event also makes a
	 * JTable rebuild its columns.
	 */
	public void reloadData(ArrayList<Message> messages) {
		this.messages = messages;
		fireTableDataChanged();
		fireTableStructureChanged();
	}

	/**
	 * @param showEIO the showEIO to set
	 */
	public void setShowEIO(boolean showEIO) {
		// Refires a data change so the recipient column is redrawn with or without the raw id.
		this.showEIO = showEIO;
		fireTableDataChanged();
	}

}
