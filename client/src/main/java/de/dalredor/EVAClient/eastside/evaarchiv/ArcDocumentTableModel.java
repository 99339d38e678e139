package de.dalredor.EVAClient.eastside.evaarchiv;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.EpaStatus;
import de.dalredor.EVAClient.helpers.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

// Modelo de la tabla de documentos del archivo EVA. Según showEpaColumns muestra también las columnas
// relacionadas con la ePA o solo un subconjunto de columnas.
public class ArcDocumentTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, HeaderStyleModel, StyleModel, ToolTipSupport {

	// El atributo showEpaColumns indica si mostramos columnas relacionadas con ePA o no.
	private final boolean showEpaColumns;
	// Por lo tanto, el conjunto de nombres de columna también depende de él.
	private final String[] columnNames;
	// ColumnIdentifiers para las columnas.
	private final ColumnIdentifier[] columnIdentifier;

	public ArcDocumentTableModel(final boolean showEpaColumns) {
		// Indica si se deben mostrar o no columnas relacionadas con la ePA.
		this.showEpaColumns = showEpaColumns;

		// El siguiente bloque define el estilo del header (fondo blanco con borde).

		// Alinear a la izquierda.
		headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		// El fondo debe ser blanco.
		headerCellStyle.setBackground(Color.white);
		// Borde parcial en gris claro con un margen interior a la izquierda.
		headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
						new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		// Fin bloque header.

		// Ahora se define el conjunto de columnNames que se quieren mostrar.
		// Agregar las columnas de la ePA si se deben mostrar.
		if (showEpaColumns) {
			// These names double as the keys of the switches in getColumnClass, getValueAt and
			// getCellStyleAt, so a rename must change those cases too.
			columnNames = new String[] { "Datum", "Dokumentart", "Absender", "Beschreibung", "PNR", "ePA", "Dokumentenstatus" };
		} else {
			columnNames = new String[] { "Datum", "Dokumentart", "Absender", "Beschreibung" };
		}
		// Creamos los columnIdentifier.
		columnIdentifier = new ColumnIdentifier[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columnIdentifier[i] = new ColumnIdentifier(columnNames[i]);
		}
	}

	public void clear(final boolean fireTableChanged) {
		arcDocumentList.clear();
		if (fireTableChanged) {
			fireTableDataChanged();
		}
	}

	/**
	 * The documents are appended to the current rows. With fireTableChanged false, the caller must
	 * fire the change itself before the table sees the new rows.
	 */
	public void addAll(final List<ArcDocument> documents, final boolean fireTableChanged) {
		arcDocumentList.addAll(documents);
		if (fireTableChanged) {
			fireTableDataChanged();
		}
	}

	public ArcDocument getArcDocumentAt(final int rowIndex) {
		// Indexes outside the list give null, which getValueAt passes on as an empty cell.
		if (rowIndex >= 0 && rowIndex < arcDocumentList.size()) {
			return arcDocumentList.get(rowIndex);
		}
		return null;
	}

	@Override
	public int getRowCount() {
		return arcDocumentList.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return columnNames[columnIndex];
	}

	public Object getColumnIdentifier(int columnIndex) {
		return columnIdentifier[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		Class<?> c;
		switch (getColumnName(columnIndex)) {
		case "Datum":
			c = Date.class;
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
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final ArcDocument document = getArcDocumentAt(rowIndex);
		if (document == null) {
			return null;
		}
		// Cells are resolved by column name rather than index, so the same code serves both the 4-
		// and 7-column layouts.
		switch (getColumnName(columnIndex)) {
		case "Datum":
			return document.docDate;
		case "Dokumentart":
			return document.docType;
		case "Absender":
			// The cell shows at most 40 characters plus an ellipsis. The tooltip keeps the full
			// sender.
			if (document.sender.length() > 40) {
				return document.sender.substring(0, 40) + "…";
			} else {
				return document.sender;
			}
		case "Beschreibung":
			if (document.description.length() > 60) {
				return document.description.substring(0, 60) + "…";
			} else {
				return document.description;
			}
		case "PNR":
			return document.patId;
		case "ePA":
			return EpaStatus.Status.statusToIconMap.get(document.epaStatus);
		case "Dokumentenstatus":
			// The checks run in priority order: discussion first, then the combined genetic and
			// stigmatizing case, then each flag alone. The first match wins.
			if(Objects.equals(document.epaStatus, EpaStatus.Status.NO_STATUS.status) || Objects.equals(document.epaStatus, EpaStatus.Status.DOWNLOADED.status)) {
				return null;
			}
			// Any non-empty value other than "no" counts as needing discussion.
			if (!document.epaIsDiscussionNecessary.isEmpty() && !Objects.equals(document.epaIsDiscussionNecessary, "no")) {
				return "zu besprechen";
			}
			if (!(document.epaIsGenomeTest.isEmpty())
					&& !(document.epaIsStigmatizing.isEmpty())
					&& Objects.equals(document.epaIsGenomeTest, "yes")
					&& Objects.equals(document.epaIsStigmatizing, "yes")) {
				return "Gendiagnostik + stigmatisierend";
			}
			if (!(document.epaIsGenomeTest.isEmpty()) && Objects.equals(document.epaIsGenomeTest, "yes")) {
				return "Gendiagnostik";
			}
			if (!(document.epaIsStigmatizing.isEmpty()) && Objects.equals(document.epaIsStigmatizing, "yes")) {
				return "stigmatisierend";
			}
			return null;
		}
		return null;
	}

	@Override
	public String getToolTipText(int columnIndex) {
		return "<html>Links klicken, um die Tabelle zu sortieren<BR>Rechts klicken, um die Tabelle zu konfigurieren</html>";
	}

	// Los estilos personalizados del header solo se usan fuera de Windows.
	@Override
	public boolean isHeaderStyleOn() {
		return !System.getProperty("os.name").toLowerCase().contains("windows");
	}

	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		// Solo se borra el texto.
		headerCellStyle.setText(null);
		return headerCellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		return true;
	}

	@Override
	public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex) {
		// Se restablece el estilo de la celda; en la primera columna se puede activar el painter del UCI.
		cellStyle.setText(null);
		cellStyle.setToolTipText(null);
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		cellStyle.setForeground(null);
		cellStyle.setBackground(null);
		cellStyle.setFontStyle(Font.PLAIN);
		cellStyle.setOverlayCellPainter(null);
		// The UCI painter applies only to the first column, and only after
		// enableCellPainterUCI(true).
		if (columnIndex == 0 && cellPainterUCIEnabled) {
			cellStyle.setOverlayCellPainter(cellPainterUCI);
		}

		final ArcDocument document = getArcDocumentAt(rowIndex);
		if (document != null) {
			// Se define el contenido del ToolTip de la celda.
			ttText.setLength(0);
			ttText.append("<html><table border='0' cellspacing='0' cellpadding='0'>");
			ttText.append("<tr><td>Dokument-ID:</td><td>");
			ttText.append(document.dbIndex);
			if (!document.uci.isEmpty()) {
				ttText.append(" ").append(document.uci);
			}
			ttText.append("</td></tr><tr><td>Dokumentart:&#160;</td><td>");
			ttText.append(document.docType);
			ttText.append("</td></tr><tr><td>Absender:&#160;</td><td>");
			ttText.append(document.sender);
			ttText.append("</td></tr><tr><td>Beschreibung:&#160;</td><td>");
			if (document.description.length() > 50) {
				// Salto de línea cada 50 caracteres (cada "<br>" insertado añade 4 caracteres).
				descriptionText.setLength(0);
				descriptionText.append(document.description);
				for (int i = 1, index; i <= document.description.length() / 50; i++) {
					// Each inserted "<br>" shifts later text by 4 characters, so the i-th break
					// goes at 50*i + 4*(i-1). For a 120-character text, breaks land at 50 and 104.
					index = 50 * i + 4 * (i - 1);
					// A text whose length is an exact multiple of 50 gets no break at its very
					// end. For 100 characters the second index is 104, which equals the length
					// after the first insert.
					if (index < descriptionText.length()) {
						descriptionText.insert(index, "<br>");
					}
				}
				ttText.append(descriptionText);
			} else {
				ttText.append(document.description);
			}
			ttText.append("</td></tr><tr><td>Seiten:&#160;</td><td>");
			ttText.append(document.pages);
			if (!document.acronym.isEmpty()) {
				final String acronym = document.acronym;
				ttText.append("</td></tr><tr><td>Doku-Kürzel:&#160;</td><td>");
				// A single blank acronym is shown as "Ohne".
				ttText.append((acronym.equals(" ")) ? "Ohne" : acronym);
			}
			if (document.timestamp != null) {
				ttText.append("</td></tr><tr><td>Zeitstempel:&#160;</td><td>");
				ttText.append(dateFormatMedium.format(document.timestamp));
				ttText.append(" ");
				ttText.append(timeFormatMedium.format(document.timestamp));
			}
			if (!document.medicalAttendant.isEmpty()) {
				ttText.append("</td></tr><tr><td>Betreuer: </td><td>");
				ttText.append(document.medicalAttendant);
			}

			// READ TIME STAMP

			if (!document.readTimestamp.isEmpty()) {
				readTimeStamp = Misc.$hToDate(document.readTimestamp);
				ttText.append("</td></tr><tr><td>Gelesen von: </td><td>");
				final String readAcronym = document.readAcronym;
				ttText.append(((readAcronym.equals(" ")) ? "Unbekannt" : readAcronym));
				ttText.append("</td></tr><tr><td>am: </td><td>");
				ttText.append(dateFormatMedium.format(readTimeStamp));
				ttText.append(" ");
				ttText.append(timeFormatMedium.format(readTimeStamp));
			} else {
				// Documento no leído cuyo tipo requiere confirmación de lectura: se resalta en negrita y azul.
				if (document.docTypeHasReadConfirmation.equals("true")) {
					cellStyle.setFontStyle(Font.BOLD);
					cellStyle.setForeground(Color.BLUE.darker());
				}
			}

			if (showEpaColumns) {
				final String epaStatus = EpaStatus.Status.statusToLabelMap.get(document.epaStatus);
				ttText.append("</td></tr><tr><td>ePA-Status: </td><td>");
				ttText.append(epaStatus == null ? "Unbekannt" : epaStatus);
			}
			ttText.append("</td></tr></table></html>");
			cellStyle.setToolTipText(ttText.toString());

			// Si se trata de una columna en particular, se establecen otros valores.
			switch (getColumnName(columnIndex)) {
			case "PNR":
				// PNR values below 1 show as an empty cell.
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

	private final LinkedList<ArcDocument> arcDocumentList = new LinkedList<>();
	private final CellStyle cellStyle = new CellStyle();
	private final CellStyle headerCellStyle = new CellStyle();
	private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
	private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);
	private final StringBuilder ttText = new StringBuilder(200);
	private final StringBuilder descriptionText = new StringBuilder(100);
	private Date readTimeStamp;
	public void enableCellPainterUCI(final boolean enable) {
		cellPainterUCIEnabled = enable;
	}
	private boolean cellPainterUCIEnabled;
	private final CellPainter cellPainterUCI = new CellPainter() {
		@Override
		public void paint(final Graphics g, final Component component, final int row, final int column, final Rectangle cellRect, final Object object) {
			if(component instanceof JTable) {
				// La tercera letra del UCI se dibuja en la esquina superior derecha de la celda.
				final JTable jTable = (JTable) component;
				// The view row is mapped back to this model's row. Without this, a sorted or
				// filtered table would draw the letter of the wrong document.
				final ArcDocument document = getArcDocumentAt(TableModelWrapperUtils.getActualRowAt(jTable.getModel(), row));
				if (document != null && document.uci.length() == 3) {
					final char[] uciChar = new char[1];
					uciChar[0] = document.uci.charAt(2);
					// Drawing goes to a copy of the graphics, so the antialiasing hint stays off
					// the caller's context. The copy is disposed afterwards.
					final Graphics2D g2d = (Graphics2D) g.create();
					g2d.setRenderingHint(
							RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

					final FontMetrics fontMetrics = g2d.getFontMetrics(g2d.getFont());
					// x is the right edge minus the glyph width and y is the top plus the ascent,
					// so the letter sits inside the top-right corner.
					g2d.drawChars(uciChar, 0, 1, cellRect.x + cellRect.width - fontMetrics.charWidth(uciChar[0]), cellRect.y + fontMetrics.getAscent());
					g2d.dispose();
				}
			}
		}
	};

}
