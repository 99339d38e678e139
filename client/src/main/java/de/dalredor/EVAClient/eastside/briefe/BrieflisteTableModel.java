/*
 * Serves a JIDE table with letter documents held in an in-memory list, one row per document, with
 * nine columns or eleven when the ePA columns are enabled. Every column-dependent method switches
 * on the column name rather than its index, so both layouts share one code path. Only the
 * description cell is editable. An edit updates the document at once, writes the new text back to
 * the M database and tells other listening clients about the change. Header and cell styling each
 * reuse one mutable CellStyle, and every call resets that style before filling it.
 */
package de.dalredor.EVAClient.eastside.briefe;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.EpaStatus;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Font;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class BrieflisteTableModel extends AbstractTableModel
	implements ColumnIdentifierTableModel, HeaderStyleModel, StyleModel, ToolTipSupport
{
	private final EVAClientInterface	evaClient;
	/**
	 * Decides both the column set and whether the ePA status line appears in the row tooltip.
	 */
	private final boolean				showEpaColumns;
	private final String[]				columnNames;
	/**
	 * Parallel to columnNames and built once, so getColumnIdentifier returns the same object for a
	 * column on every call.
	 */
	private final ColumnIdentifier[]	columnIdentifier;
	
	public BrieflisteTableModel(EVAClientInterface evaClient, boolean showEpaColumns) {
		this.evaClient = evaClient;
		this.showEpaColumns = showEpaColumns;
		
		// Field initializers run before this constructor body, so headerCellStyle is already
		// non-null here.
		headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		headerCellStyle.setBackground(Color.WHITE);
		headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
			new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
			BorderFactory.createEmptyBorder(0, 5, 0, 0)));
		
		if (showEpaColumns) {
			// The two ePA columns are appended after PNR, so the first nine columns keep the same
			// positions in both layouts.
			columnNames = new String[] { "Datum", "Nr", "Leistungsdatum", "Typ", "Empfänger", "Vorlage", "Beschreibung", "Status", "PNR", "ePA", "Dokumentenstatus" };
		}
		else {
			columnNames = new String[] { "Datum", "Nr", "Leistungsdatum", "Typ", "Empfänger", "Vorlage", "Beschreibung", "Status", "PNR" };
		}
		
		columnIdentifier = new ColumnIdentifier[columnNames.length];
		
		for (int i = 0; i < columnNames.length; i++) {
			columnIdentifier[i] = new ColumnIdentifier(columnNames[i]);
		}
	}
	
	/**
	 * Passing false here and true to addAll lets a reload fire a single table change event instead
	 * of two.
	 */
	public void clear(boolean fireTableChanged) {
		briefDocumentList.clear();
		
		if (fireTableChanged) {
			fireTableDataChanged();
		}
	}
	
	public void addAll(List<BriefDocument> documents, boolean fireTableChanged) {
		briefDocumentList.addAll(documents);
		
		if (fireTableChanged) {
			fireTableDataChanged();
		}
	}
	
	public BriefDocument getBriefDocumentAt(int rowIndex) {
		// Out-of-range indexes, including negative ones, yield null instead of throwing, and every
		// row accessor below relies on this.
		return rowIndex >= 0 && rowIndex < briefDocumentList.size() ? briefDocumentList.get(rowIndex) : null;
	}
	
	@Override
	public int getRowCount() {
		return briefDocumentList.size();
	}
	
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}
	
	@Override
	public Object getColumnIdentifier(int columnIndex) {
		return columnIdentifier[columnIndex];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		Class c;
		
		// Matching on names keeps the types right in both layouts, and the Icon class for ePA
		// makes the table render the status icon instead of text.
		switch (getColumnName(columnIndex)) {
		case "Datum":
		case "Leistungsdatum":
			c = Date.class;
			break;
		case "Nr":
			c = Integer.class;
			break;
		case "PNR":
			c = Long.class;
			break;
		case "ePA":
			c = Icon.class;
			break;
		default:
			c = String.class;
			break;
		}
		
		return c;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch (getColumnName(columnIndex)) {
		case "Beschreibung":
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		BriefDocument document = getBriefDocumentAt(rowIndex);
		
		// A row without a document shows empty cells.
		if (document == null) {
			return null;
		}
		
		switch (getColumnName(columnIndex)) {
		case "Datum":
			return document.docDate;
		case "Nr":
			return document.nr;
		case "Leistungsdatum":
			return document.perfDate;
		case "Typ":
			return document.docType;
		case "Empfänger":
			// Long recipients are cut to 40 characters plus an ellipsis, so a 45-character name
			// shows as 41 characters while the tooltip keeps the full text.
			return document.empfaenger.length() > 40 ? (document.empfaenger.substring(0, 40) + "…") : document.empfaenger;
		case "Vorlage":
			return document.vorlage.length() > 40 ? (document.vorlage.substring(0, 40) + "…") : document.vorlage;
		case "Beschreibung":
			return document.description;
		case "Status":
			return document.status;
		case "PNR":
			return document.patId;
		case "ePA":
			return EpaStatus.Status.statusToIconMap.get(document.epaStatus);
		case "Dokumentenstatus":
			// Checks run in priority order: a discussion flag with any value other than empty or
			// "no" wins, then genome test and stigmatizing both "yes", then each alone; if none
			// holds, the cell stays empty.
			if (!document.epaIsDiscussionNecessary.isEmpty() && !Objects.equals(document.epaIsDiscussionNecessary, "no")) {
				return "zu besprechen";
			}
			else if (!document.epaIsGenomeTest.isEmpty() && !document.epaIsStigmatizing.isEmpty() &&
				Objects.equals(document.epaIsGenomeTest, "yes") && Objects.equals(document.epaIsStigmatizing, "yes"))
			{
				return "Gendiagnostik + stigmatisierend";
			}
			else if (!document.epaIsGenomeTest.isEmpty() && Objects.equals(document.epaIsGenomeTest, "yes")) {
				return "Gendiagnostik";
			}
			else if (!document.epaIsStigmatizing.isEmpty() && Objects.equals(document.epaIsStigmatizing, "yes")) {
				return "stigmatisierend";
			}
			break;
		}
		
		return null;
	}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		BriefDocument document = getBriefDocumentAt(rowIndex);
		
		if (document != null) {
			switch (getColumnName(columnIndex)) {
			case "Beschreibung":
				// The document is changed in memory before saving, so the edit stays visible even
				// when saveDescription only logs a failure.
				document.description = String.valueOf(value);
				saveDescription(document);
				break;
			}
		}
	}
	
	private void saveDescription(BriefDocument document) {
		try {
			// dbIndex has the form date_index as built by GetBrieflisteWorker; without an
			// underscore nothing is written.
			String[] dbIndexArr = document.dbIndex.split("_");
			
			if (dbIndexArr.length > 1) {
				String datum = dbIndexArr[0];
				String index = dbIndexArr[1];
				// Stored text is capped at 255 characters, while the in-memory description keeps
				// its full length.
				String description = document.description.length() > 255 ?
						document.description.substring(0, 255) : document.description;
				
				// Anführungszeichen im M-String verdoppeln
				String command =
					"S:$D(^BR(" + document.patId + "," + datum + "," + index + ")) " +
					"^BR(" + document.patId + "," + datum + "," + index + ",\"Beschreibung\")=\"" + description.replace("\"", "\"\"") + "\"";
				
				// The $D postcondition makes the set happen only when the document node already
				// exists under this patient, date and index.
				evaClient.getEVAConnector().executeCommand(document.uci, command);
				
				// Tells other listening clients which uci and patient number had a letter changed.
				evaClient.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT BRIEF UPDATE " + document.uci + " " + document.patId);
			}
		}
		catch (RemoteException | MumpsExecuteException ex) {
			// Failures are only logged, so neither the caller nor the user sees an error.
			evaClient.getLogger().log(Level.WARNING, ex.getMessage(), ex);
		}
	}
	
	@Override
	public String getToolTipText(int columnIndex) {
		return "<html>Links klicken, um die Tabelle zu sortieren<BR>Rechts klicken, um die Tabelle zu konfigurieren</html>";
	}
	
	@Override
	public boolean isHeaderStyleOn() {
		// Header styling is switched off when os.name contains "windows" and on for every other
		// system.
		return !System.getProperty("os.name").toLowerCase().contains("windows");
	}
	
	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		// Text is reset on each call so the shared style never overrides the header label.
		headerCellStyle.setText(null);
		return headerCellStyle;
	}
	
	@Override
	public boolean isCellStyleOn() {
		return true;
	}
	
	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		// One CellStyle serves every cell, so every property that some column sets below is reset
		// first; otherwise, for example, a PNR cell's right alignment would carry over to the next
		// cell painted.
		cellStyle.setText(null);
		cellStyle.setToolTipText(null);
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		cellStyle.setForeground(null);
		cellStyle.setBackground(null);
		cellStyle.setFontStyle(Font.PLAIN);
		cellStyle.setOverlayCellPainter(null);
		BriefDocument document = getBriefDocumentAt(rowIndex);
		
		if (document != null) {
			// The tooltip describes the whole row and is rebuilt for every cell request in the
			// reused ttText buffer.
			ttText.setLength(0);
			ttText.append("<html><table border='0' cellspacing='0' cellpadding='0'>");
			ttText.append("<tr><td>Dokument-ID:</td><td>");
			ttText.append(document.dbIndex);
			ttText.append("</td></tr><tr><td>Nr:&#160;</td><td>");
			ttText.append(document.nr);
			ttText.append("</td></tr><tr><td>Leistungsdatum:&#160;</td><td>");
			ttText.append(document.perfDate != null ? dateFormatMedium.format(document.perfDate) : "");
			ttText.append("</td></tr><tr><td>Typ:&#160;</td><td>");
			ttText.append(document.docType);
			ttText.append("</td></tr><tr><td>Empfänger:&#160;</td><td>");
			ttText.append(document.empfaenger);
			ttText.append("</td></tr><tr><td>Vorlage:&#160;</td><td>");
			ttText.append(document.vorlage);
			ttText.append("</td></tr><tr><td>Beschreibung:&#160;</td><td>");
			
			// Werte über 50 Zeichen in mehrere Zeilen splitten
			if (document.description.length() > 50) {
				descriptionText.setLength(0);
				descriptionText.append(document.description);
				
				// Inserts a <br> after every 50 original characters, and each earlier insert
				// shifts later positions by 4; for 120 characters the inserts land at 50 and 104,
				// giving lines of 50, 50 and 20.
				for (int i = 1; i <= document.description.length() / 50; i++) {
					descriptionText.insert((50 * i) + ((i - 1) * 4), "<br>");
				}
				
				ttText.append(descriptionText);
			}
			else {
				ttText.append(document.description);
			}
			
			ttText.append("</td></tr><tr><td>Status:&#160;</td><td>");
			ttText.append(document.status);
			
			if (showEpaColumns) {
				ttText.append("</td></tr><tr><td>ePA-Status: </td><td>");
				// The ePA status label is added only in the layout that shows the ePA columns.
				ttText.append(EpaStatus.Status.statusToLabelMap.get(document.epaStatus));
			}
			
			ttText.append("</td></tr></table></html>");
			cellStyle.setToolTipText(ttText.toString());
			
			switch (getColumnName(columnIndex)) {
			case "Nr":
				cellStyle.setText(String.valueOf(document.nr));
				break;
			case "PNR":
				// PNR values below 1 show as an empty cell, and numbers are right-aligned.
				cellStyle.setText(document.patId < 1 ? "" : String.valueOf(document.patId));
				cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			case "ePA":
				cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
				break;
			}
		}
		
		return cellStyle;
	}
	
	/**
	 * Row order is the order in which documents were added.
	 */
	private final LinkedList<BriefDocument>	briefDocumentList	= new LinkedList<>();
	/**
	 * Shared by all cells and reset at the start of each getCellStyleAt call.
	 */
	private final CellStyle					cellStyle			= new CellStyle();
	private final CellStyle					headerCellStyle		= new CellStyle();
	private final StringBuilder				ttText				= new StringBuilder(200);
	private final StringBuilder				descriptionText		= new StringBuilder(100);
	/**
	 * German medium date format, used only for the Leistungsdatum line in the tooltip.
	 */
	private final DateFormat				dateFormatMedium	= DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
}
