/*
 * Supplies appointment (Termin) rows to a JIDE table, together with per-cell styling, header
 * styling and a detailed HTML tooltip. Callers fill the model with clear and addAll; getValueAt
 * then reads a row's Termin for each column, and getCellStyleAt rebuilds the tooltip and colors
 * for every cell it is asked about. The column layout is fixed at construction by whether a
 * Patient column is present, which shifts the Info column from index 6 to 5. Cell and header
 * styles are single shared objects that are reset and refilled on every call, so each returned
 * style is valid only until the next call.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminauskunft;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.utils.DateUtils;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.Termin;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Acts as the data model, the header style source, the cell style source and the header tooltip
 * source for the same table, so all four views share the column array built in the constructor.
 */
public class TerminAuskunftTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, HeaderStyleModel, StyleModel, ToolTipSupport {

    /**
     * With showPatientColumn false there are six columns and Info sits at index 5; with it true
     * there are seven and Patient is at 5, Info at 6. Code that branches on index 5 therefore
     * checks the column name as well.
     */
    public TerminAuskunftTableModel(boolean showPatientColumn, boolean showTtt) {
        if (showPatientColumn) {
            colNames = new String[]{"Datum", "Uhrzeit", "Plan", "Dauer", "Anlass", "Patient", "Info"};
        } else {
            colNames = new String[]{"Datum", "Uhrzeit", "Plan", "Dauer", "Anlass", "Info"};
        }

        // One identifier per column, named like the column; getCellStyleAt finds the Info column
        // by this identifier's text rather than by its index.
        colIdentifier = new ColumnIdentifier[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            colIdentifier[i] = new ColumnIdentifier(colNames[i]);
        }

        // The header style is set up once here and returned unchanged for every header cell by
        // getHeaderStyleAt.
        headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyle.setBackground(Color.WHITE);

        // border for partial-lines (look by jide)
        headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialLineBorder.EAST),
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialLineBorder.SOUTH)),
                BorderFactory.createEmptyBorder(0, 5, 0, 0))
        );

        // Decides whether getCellStyleAt attaches the built tooltip to the cell style; it can be
        // changed later through setShowTtt.
        this.showTtt = showTtt;
    }

    /**
     * Takes effect the next time a cell style is requested; no repaint or change event is fired
     * here.
     */
    public void setShowTtt(boolean showTtt) {
        this.showTtt = showTtt;
    }

    /**
     * Passing false lets a caller clear and refill the list with a single fireTableDataChanged at
     * the end, avoiding an intermediate empty table.
     */
    public void clear(boolean fireTableChanged) {
        terminList.clear();

        if (fireTableChanged) {
            fireTableDataChanged();
        }
    }

    /**
     * Appends after any existing rows, so duplicates are kept; the list order is the row order of
     * the model.
     */
    public void addAll(List<Termin> termine, boolean fireTableChanged) {
        terminList.addAll(termine);

        if (fireTableChanged) {
            fireTableDataChanged();
        }
    }

    /**
     * Returns null for any index outside the list instead of throwing, which getValueAt and
     * getCellStyleAt rely on to produce empty cells.
     */
    public Termin getTerminAt(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < terminList.size()) {
            return terminList.get(rowIndex);
        }

        return null;
    }

    public int getRowCount() {
        return terminList.size();
    }

    public int getColumnCount() {
        return colNames.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index at or beyond the column count, as do
     * getColumnIdentifier and the identifier lookup in getCellStyleAt.
     */
    public String getColumnName(int columnIndex) {
        return colNames[columnIndex];
    }

    @Override
    public Object getColumnIdentifier(int columnIndex) {
        return colIdentifier[columnIndex];
    }

    /**
     * Date for the date and time columns and Integer for the duration, so the table can sort and
     * render them by type; every other column is treated as text.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return Date.class;
        }
        if (columnIndex == 1) {
            return Date.class;
        }
        if (columnIndex == 3) {
            return Integer.class;
        }
        return String.class;
    }

    /**
     * An out-of-range row yields null for every column.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        Termin termin = getTerminAt(rowIndex);
        if (termin == null) {
            return null;
        }

        switch (columnIndex) {
            case 0:
                return termin.getDate();
            case 1:
                return termin.getTime();
            case 2:
                // An appointment that belongs to a collective call (Sammelaufruf) shows that name
                // in the Plan column; only otherwise is the calendar name shown.
                if (termin.getSammelaufruf().isEmpty()) {
                    return termin.getTmKalender();
                } else {
                    return termin.getSammelaufruf();
                }
            case 3:
                return termin.getDauer();
            case 4:
                return termin.getAnlass();
            case 5:
                // The name check makes index 5 produce an empty string when it is the Info column,
                // and the T prefix on the TNR limits the patient text to those entries; the birth
                // date is appended after two spaces and an asterisk.
                if (colNames[columnIndex].equals("Patient") && termin.getTNR().startsWith("T") && !termin.getTPatName().isEmpty()) {
                    return termin.getTPatName() + (termin.getTPatGebDat().isEmpty() ? "" : "  *" + termin.getTPatGebDat());
                } else {
                    return "";
                }
            // The Info column carries no text; its content is the icon set as an overlay painter
            // in getCellStyleAt.
            case 6:
                return "";
            default:
                // Any index beyond the known columns returns the whole Termin object.
                return termin;
        }
    }

    //--------------------------------------------------------------------------
    // methods of interface com.jidesoft.grid.ToolTipSupport
    //--------------------------------------------------------------------------
    @Override
    public String getToolTipText(int columnIndex) {
        // The same two-line HTML hint is returned for every header column.
        return "<html>Links klicken, um die Tabelle zu sortieren<BR>Rechts klicken, um die Tabelle zu konfigurieren</html>";
    }

    //--------------------------------------------------------------------------
    // methods of interface com.jidesoft.grid.HeaderStyleModel
    //--------------------------------------------------------------------------
    @Override
    public boolean isHeaderStyleOn() {
        // The header style is switched on only where the os.name system property does not contain
        // "windows", so the Windows look keeps the default header.
        return !System.getProperty("os.name").toLowerCase().contains("windows");
    }

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
        // The text is cleared on each call so the header shows the column name rather than any
        // stored text.
        headerCellStyle.setText(null);
        return headerCellStyle;
    }

    //--------------------------------------------------------------------------
    // methods of interface com.jidesoft.grid.StyleModel
    //--------------------------------------------------------------------------
    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * The same CellStyle instance is returned for every cell, so text, tooltip and overlay are
     * reset first; without this a value from the previous cell would carry over. Uses shared
     * builders and formatters, so it is meant to be called from one thread at a time.
     */
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        cellStyle.setText(null);
        cellStyle.setToolTipText(null);
        cellStyle.setOverlayCellPainter(null);

        // Null colors leave the table's default colors in place; they stay null unless a column
        // branch below sets them.
        Color foregroundColor = null;
        Color backgroundColor = null;
        Color selectionForegroundColor = null;
        Color selectionBackgroundColor = null;

        Termin termin = getTerminAt(rowIndex);
        if (termin != null) {
            // Formatted once and reused for the Uhrzeit column text and the tooltip time line.
            String timeStr = timeFormatMedium.format(termin.getDate());

            // ToolTipText
            ttText.setLength(0);
            // The tooltip is built for every cell of the row, whatever the column, so hovering
            // anywhere in a row shows the same table of appointment details.
            ttText.append("<html><table border='0' cellspacing='4' cellpadding='0'>");
            if (!termin.getOnlineStatus().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("<b>Onlinetermin</b>");
                ttText.append("</td><td>");
            }
            ttText.append("<tr><td>");
            ttText.append("Datum:");
            ttText.append("</td><td>");
            ttText.append(dateFormatMedium2.format(termin.getDate()));
            ttText.append("<tr><td>");
            ttText.append("Uhrzeit:");
            ttText.append("</td><td>");
            ttText.append(timeStr + " Uhr");
            ttText.append("<tr><td>");
            ttText.append("Dauer:");
            ttText.append("</td><td>");
            ttText.append(termin.getDauer() + " Minuten");
            // Mirrors the Plan column: a collective call is shown instead of the calendar,
            // otherwise the calendar name plus its description when one exists.
            if (termin.getSammelaufruf().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("Plan:");
                ttText.append("</td><td>");
                ttText.append(termin.getTmKalender());
                if (!termin.getKalenderBezeichnung().isEmpty()) {
                    ttText.append(" - " + termin.getKalenderBezeichnung());
                }
            } else {
                ttText.append("<tr><td>");
                ttText.append("Sammelaufruf:");
                ttText.append("</td><td>");
                ttText.append(termin.getSammelaufruf());
            }
            if (!termin.getBehandlungsdauerKuerzel().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("BHD:");
                ttText.append("</td><td>");
                ttText.append(termin.getBehandlungsdauerKuerzel());
            }
            if (!termin.getAnlass().isEmpty()) {
                ttText.append("</td></tr>");
                ttText.append("<tr><td>");
                ttText.append("Anlass:");
                ttText.append("</td><td>");
                // For example a 65-character Anlass gives 65 / 30 = 2 passes: the first inserts at
                // 30, the second at 30 * 2 + 4 = 64, which lands after the 60th original character
                // once the first tag's four characters are counted.
                if (termin.getAnlass().length() > 30) {
                    anlassText.setLength(0);
                    anlassText.append(termin.getAnlass());
                    // line break every 30 characters, shifted by the "<br>" tags already inserted
                    for (int i = 1; i <= termin.getAnlass().length() / 30; i++) {
                        anlassText.insert(30 * i + 4 * (i - 1), "<br>");
                    }
                    ttText.append(anlassText);
                } else {
                    ttText.append(termin.getAnlass());
                }
            }
            if (!termin.getSchein().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("Scheinart:");
                ttText.append("</td><td>");
                ttText.append(termin.getScheinLang());
            }
            if (!termin.getDokuKuerzel().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("Doku-K\u00fcrzel:");
                ttText.append("</td><td>");
                ttText.append(termin.getDokuKuerzel());
            }
            // Entries whose TNR starts with T also show the TNR, patient name and birth date,
            // matching the condition used for the Patient column.
            if (termin.getTNR().startsWith("T")) {
                ttText.append("<tr><td>");
                ttText.append("TNR:");
                ttText.append("</td><td>");
                ttText.append(termin.getTNR());
                if (!termin.getTPatName().isEmpty()) {
                    ttText.append("<tr><td>");
                    ttText.append("Patient:");
                    ttText.append("</td><td>");
                    ttText.append(termin.getTPatName());
                }
                if (!termin.getTPatGebDat().isEmpty()) {
                    ttText.append("<tr><td>");
                    ttText.append("Geb.-Datum:");
                    ttText.append("</td><td>");
                    ttText.append(termin.getTPatGebDat());
                }
            }
            if (!termin.getTPatTelefon().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("Telefon:");
                ttText.append("</td><td>");
                ttText.append(termin.getTPatTelefon());
            }
            if (!termin.getTPatMobil().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("Mobil:");
                ttText.append("</td><td>");
                ttText.append(termin.getTPatMobil());
            }
            if (termin.getOnlineStatus().equals("1")) {
                // Onlinestatus, 1-> gebucht, 2-> storniert durch Patient, 7-> storniert durch Behandler
                ttText.append("<tr><td>");
                ttText.append("Info:");
                ttText.append("</td><td>");
                ttText.append("Termin gebucht");
            } else if (termin.getOnlineStatus().equals("2")) {
                ttText.append("<tr><td>");
                ttText.append("Info:");
                ttText.append("</td><td>");
                ttText.append("Termin storniert durch Patient");
            } else if (termin.getOnlineStatus().equals("7")) {
                ttText.append("<tr><td>");
                ttText.append("Info:");
                ttText.append("</td><td>");
                ttText.append("Termin storniert durch Behandler");
            } else if (!termin.getMarker().isEmpty()) {
                ttText.append("<tr><td>");
                ttText.append("Info:");
                ttText.append("</td><td>");
                if (termin.getMarker().startsWith("-")) {
                    ttText.append("Der Termin wurde nicht wahrgenommen");
                } else {
                    // Prefixing "0," makes the marker the time part of a MUMPS horolog value, so
                    // only its time of day is formatted as the waiting-room arrival time.
                    ttText.append("\u00dcbernahme in ein Wartezimmer um " + timeFormatMedium.format(MumpsHelper.getCalendarFromHorolog("0," + termin.getMarker()).getTime()) + " Uhr");
                }
            }
            // Booking and change timestamps are shown only when present, each as weekday date plus
            // time.
            if (termin.getVergabeDatum() != null) {
                ttText.append("<tr><td>");
                ttText.append("Vergeben am:");
                ttText.append("</td><td>");
                ttText.append(dateFormatMedium2.format(termin.getVergabeDatum()));
                ttText.append(" um ");
                ttText.append(timeFormatMedium.format(termin.getVergabeDatum()));
                ttText.append(" Uhr");
            }
            if (termin.getAenderungsDatum() != null) {
                ttText.append("<tr><td>");
                ttText.append("Geändert am:");
                ttText.append("</td><td>");
                ttText.append(dateFormatMedium2.format(termin.getAenderungsDatum()));
                ttText.append(" um ");
                ttText.append(timeFormatMedium.format(termin.getAenderungsDatum()));
                ttText.append(" Uhr");
            }
            ttText.append("</td></tr></table></html>");

            // The tooltip is always built but only attached when showTtt is set; otherwise the
            // reset at the top of the method leaves the cell without a tooltip.
            if (showTtt) {
                cellStyle.setToolTipText(ttText.toString());
            }

            if (columnIndex == 0) {
                cellStyle.setText(dateFormatMedium1.format(termin.getDate()));
                // Appointments dated today are drawn in dark red, also when the row is selected.
                if (DateUtils.isToday(termin.getTerminDatum())) {
                    foregroundColor = Color.red.darker();
                    selectionForegroundColor = foregroundColor;
                }
            } else if (columnIndex == 1) {
                cellStyle.setText(timeStr);
            } else if (columnIndex == 2) {
                // Plan, Anlass and Patient cells take the foreground and background from the
                // appointment; a white background is treated as no background, so the table's own
                // alternating or default background stays.
                if (termin.getKalenderFgColor() != null) {
                    foregroundColor = termin.getKalenderFgColor();
                    selectionForegroundColor = termin.getKalenderFgColor();
                }
                if (termin.getKalenderBgColor() != null && !termin.getKalenderBgColor().equals(Color.WHITE)) {
                    backgroundColor = termin.getKalenderBgColor();
                    selectionBackgroundColor = termin.getKalenderBgColor();
                }
            } else if (columnIndex == 4) {
                if (termin.getAnlassFgColor() != null) {
                    foregroundColor = termin.getAnlassFgColor();
                    selectionForegroundColor = termin.getAnlassFgColor();
                }
                if (termin.getAnlassBgColor() != null && !termin.getAnlassBgColor().equals(Color.WHITE)) {
                    backgroundColor = termin.getAnlassBgColor();
                    selectionBackgroundColor = termin.getAnlassBgColor();
                }
            } else if (columnIndex == 5 && colNames[columnIndex].equals("Patient")) {
                if (termin.getTPatNameFgColor() != null) {
                    foregroundColor = termin.getTPatNameFgColor();
                    selectionForegroundColor = termin.getTPatNameFgColor();
                }
                if (termin.getTPatNameBgColor() != null && !termin.getTPatNameBgColor().equals(Color.WHITE)) {
                    backgroundColor = termin.getTPatNameBgColor();
                    selectionBackgroundColor = termin.getTPatNameBgColor();
                }
            }

            // Looked up by identifier text so the icon lands in the Info column at either index 5
            // or 6.
            if (colIdentifier[columnIndex].toString().equals("Info")) {
                if (termin.getOnlineStatus().equals("1")) {
                    cellStyle.setOverlayCellPainter(cellPainterOnlineTerminGebucht);
                } else if (termin.getOnlineStatus().equals("2") || termin.getOnlineStatus().equals("7")) {
                    cellStyle.setOverlayCellPainter(cellPainterOnlineTerminStorniert);
                } else if (!termin.getMarker().isEmpty()) {
                    // A positive marker shows the waiting-room icon; zero or a negative marker
                    // shows the not-attended icon.
                    if (Integer.parseInt(termin.getMarker()) > 0) {
                        cellStyle.setOverlayCellPainter(cellPainterInWartezimmer);
                    } else {
                        cellStyle.setOverlayCellPainter(cellPainterTerminNichtWahrgenommen);
                    }
                }
            }
        }
        // Assigned on every call, even for a missing row, so colors from the previous cell never
        // remain on the shared style.
        cellStyle.setForeground(foregroundColor);
        cellStyle.setBackground(backgroundColor);
        cellStyle.setSelectionForeground(selectionForegroundColor);
        cellStyle.setSelectionBackground(selectionBackgroundColor);
        return cellStyle;
    }
    /**
     * Loaded once when the class is initialised and shared by all model instances through the
     * painters below.
     */
    private static final Icon iconInWartezimmer = Icons.getSmallImageIcon("status", "task-accepted");
    private static final Icon iconTerminNichtWahrgenommen = Icons.getSmallImageIcon("status", "task-reject");
    private static final Icon iconOnlineTerminGebucht = Icons.getSmallImageIcon("actions", "flag-blue");
    private static final Icon iconOnlineTerminStorniert = Icons.getSmallImageIcon("actions", "flag-red");
    /**
     * Each painter draws its icon 10 pixels in from the cell's left edge at the cell's top, over
     * whatever the cell renderer drew.
     */
    private static final CellPainter cellPainterInWartezimmer = new CellPainter() {
        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
            iconInWartezimmer.paintIcon(component, g, cellRect.x + 10, cellRect.y);
        }
    };
    private static final CellPainter cellPainterTerminNichtWahrgenommen = new CellPainter() {
        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
            iconTerminNichtWahrgenommen.paintIcon(component, g, cellRect.x + 10, cellRect.y);
        }
    };
    private static final CellPainter cellPainterOnlineTerminGebucht = new CellPainter() {
        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
            iconOnlineTerminGebucht.paintIcon(component, g, cellRect.x + 10, cellRect.y);
        }
    };
    private static final CellPainter cellPainterOnlineTerminStorniert = new CellPainter() {
        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
            iconOnlineTerminStorniert.paintIcon(component, g, cellRect.x + 10, cellRect.y);
        }
    };

    /**
     * Fixed at construction; its length is the column count and its names decide where Patient and
     * Info are.
     */
    private final String[] colNames;
    private final ColumnIdentifier[] colIdentifier;
    /**
     * Holds the rows in display order; filled only through addAll and emptied through clear.
     */
    private final LinkedList<Termin> terminList = new LinkedList<>();
    /**
     * Shared mutable style returned by getCellStyleAt for every cell.
     */
    private final CellStyle cellStyle = new CellStyle();
    private final CellStyle headerCellStyle = new CellStyle();
    /**
     * Short German time format, giving hours and minutes such as 14:30.
     */
    private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);
    /**
     * Date followed by the weekday, used for the Datum column text; the tooltip uses the
     * weekday-first pattern below.
     */
    private final SimpleDateFormat dateFormatMedium1 = new SimpleDateFormat("dd.MM.yyyy EEE");
    private final SimpleDateFormat dateFormatMedium2 = new SimpleDateFormat("EEE, dd.MM.yyyy");
    /**
     * Reused buffer for the tooltip HTML, emptied at the start of each tooltip build.
     */
    private final StringBuilder ttText = new StringBuilder(200);
    /**
     * Reused buffer for Anlass text that gets line breaks inserted.
     */
    private final StringBuilder anlassText = new StringBuilder(100);
    private boolean showTtt;
}
