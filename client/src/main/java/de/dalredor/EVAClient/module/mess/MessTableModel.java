package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel für die Tabelle mit den im Postfach aufgelisteten Nachrichten.
 * 
 */
public class MessTableModel extends AbstractTableModel {
	/**
	 * The list is replaced wholesale by reloadData. Each table row is the list entry with the same
	 * index.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();
	private TreeMap<Integer, String> arbeitsplaetze;
	private boolean showEIO;

	/**
	 * Erzeugt ein TableModel, das entsprechende Nachrichten-Daten bekommen kann.
	 * 
	 * @param arbeitsplaetze
	 *            eine Liste der Arbeitsplätze, die dafür verwendet wird, den Arbeitsplatz zu einer ArbeitsplatzID anzuzeigen
	 */
	public MessTableModel(TreeMap<Integer, String> arbeitsplaetze) {
		this.arbeitsplaetze = arbeitsplaetze;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return messages.size();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		// This count must match the cases in getColumnName. Indexes outside 0..2 show "Unbekannt".
		return 3;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Absender";
		case 1:
			return "Gesendet";
		case 2:
			return "Nachricht";
		default:
			return "Unbekannt";
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		default:
			return String.class;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Unread messages are wrapped in bold HTML with "<" and ">" escaped, so sender or message
		// text cannot add tags of its own.
		Message message = messages.get(rowIndex);
		String retVal;
		switch (columnIndex) {
		case 0:
			if (message.getAbsender() == null
					|| message.getAbsender().isEmpty()) {
				// An empty or missing sender means a system message. A background job name is
				// appended when one is present.
				retVal = "System";
				if (message.getBackgroundJobName() != null)
					retVal += " (" + message.getBackgroundJobName() + ")";
			} else {
				Integer absender = null;
				try {
					// Only a plain number parses. Inputs like " 12" or "AB" leave absender null,
					// and the raw sender text is shown instead.
					absender = Integer.parseInt(message.getAbsender());
				} catch (NumberFormatException e) {
				}

				if (absender == null || !arbeitsplaetze.containsKey(absender)
						|| arbeitsplaetze.get(absender) == null
						|| arbeitsplaetze.get(absender).trim().isEmpty()) {
					retVal = message.getAbsender();
				} else {
					// Example: sender "12" with workplace 12 = "Lager" shows "Lager", or "Lager
					// (12)" when showEIO is set. A blank workplace name falls back to the raw
					// sender.
					retVal = arbeitsplaetze.get(absender)
							+ (showEIO ? " ("+message.getAbsender()+")" : "");
				}
			}
			break;
		case 1:
			try {
				String horolog = message.getHorolog();
				Calendar calendar = MumpsHelper.getCalendarFromHorolog(horolog);
				// The default SimpleDateFormat pattern follows the default locale. Only a
				// NumberFormatException from the horolog is turned into the placeholder text.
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
			break;
		}

		if (message.isRead())
			return retVal;
		else
			return "<HTML><b>"
					+ retVal.replace("<", "&lt;").replace(">", "&gt;")
					+ "</b></HTML>";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.table.AbstractTableModel#addTableModelListener(javax.swing
	 * .event.TableModelListener)
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {
		super.addTableModelListener(l);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.table.AbstractTableModel#removeTableModelListener(javax.swing
	 * .event.TableModelListener)
	 */
	@Override
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
	}

	/**
	 * Liefert die zurzeit im TableModel hinterlegte Liste mit Nachrichten.
	 * 
	 * @return die Nachrichten-Liste
	 */
	public ArrayList<Message> getMessages() {
		// This returns the live list, not a copy. Changes made through it fire no table events.
		return messages;
	}

	/**
	 * Lädt neue Daten in das TableModel. Die alten Daten werden hierbei ersetzt.
	 * 
	 * @param messages
	 *            die Nachrichten, die im TableModel angezeigt werden sollen
	 */
	public void reloadData(ArrayList<Message> messages) {
		// The given list is kept as is, not copied.
		this.messages = messages;
		fireTableDataChanged();
		// The structure event makes the table rebuild its columns as well as reread all rows.
		fireTableStructureChanged();
	}
	
	/**
	 * 
	 * @param showEIO
	 *            {@code true}, wenn die EIO-Nummer des Arbeitsplatzes zusätzlich zur ausgeschriebenen Bezeichnung für den
	 *            Arbeitsplatz angezeigt werden soll, sonst {@code false}
	 */
	public void setShowEIO(boolean showEIO) {
		this.showEIO = showEIO;
		// The text in column 0 depends on showEIO, so every row must be redrawn.
		fireTableDataChanged();
	}

}
