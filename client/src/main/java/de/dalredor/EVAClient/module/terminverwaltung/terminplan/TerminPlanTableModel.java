/*
 * Supplies appointment rows (Termin objects) to a JIDE grid as a Swing table model with twelve
 * fixed columns, per-cell styles, header styling and HTML tooltips. Callers fill the model with
 * clear and addAll, and each can fire a data-changed event. The table then pulls values through
 * getValueAt and looks through getCellStyleAt, which both resolve the row via getTerminAt; that
 * method yields null for indexes outside the list. getCellStyleAt reuses one CellStyle and two
 * StringBuilders held in fields and resets them on every call, so each returned style is valid
 * only until the next call. Column positions are wired by index into colNames, colIdentifier,
 * getColumnClass, getValueAt and getCellStyleAt, so these must change together.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminplan;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.terminverwaltung.Termin;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Dieses TableModel stellt die Termine für den Terminplan bereit
 */
public class TerminPlanTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, HeaderStyleModel, StyleModel, ToolTipSupport
{
   // Für das Overlayelement der Patientenspalte
   private static final Icon iconInWartezimmer = Icons.getSmallImageIcon("status",
                                                                       "task-accepted");
   private static final Icon iconTerminNichtWahrgenommen = Icons.getSmallImageIcon("status",
                                                                       "task-reject");
   /**
    * The three flag icons mark online appointments; getCellStyleAt chooses between them by online
    * status: 0 for open, 1 for booked, and 2 or 7 for cancelled.
    */
   private static final Icon iconOnlineTerminOffen = Icons.getSmallImageIcon("actions",
                                                                             "flag-green");
   private static final Icon iconOnlineTerminGebucht = Icons.getSmallImageIcon("actions",
                                                                             "flag-blue");
   private static final Icon iconOnlineTerminStorniert = Icons.getSmallImageIcon("actions",
                                                                             "flag-red");
   /**
    * Each painter ignores row, column and value and draws its icon at the top of the cell, flush
    * with the right edge minus one pixel. For a cell at x 100 with width 200 and a 16-pixel icon,
    * the icon starts at x 283. The painters keep no state, so one static instance serves every
    * table.
    */
   private static final CellPainter cellPainterInWartezimmer = new CellPainter()
   {
      @Override
      public void paint(Graphics g,
                        Component component,
                        int row,
                        int column,
                        Rectangle cellRect,
                        Object value)
      {
         iconInWartezimmer.paintIcon(component,
                                     g,
                                     cellRect.x + cellRect.width - iconInWartezimmer.getIconWidth() - 1,
                                     cellRect.y);
      }
   };
   /**
    * Same right-edge placement; chosen when the marker parses to zero or a negative number.
    */
   private static final CellPainter cellPainterTerminNichtWahrgenommen = new CellPainter()
   {
      @Override
      public void paint(Graphics g,
                        Component component,
                        int row,
                        int column,
                        Rectangle cellRect,
                        Object value)
      {
         iconTerminNichtWahrgenommen.paintIcon(component,
                                     g,
                                     cellRect.x + cellRect.width - iconTerminNichtWahrgenommen.getIconWidth() - 1,
                                     cellRect.y);
      }
   };
   /**
    * Same placement; chosen for online status 0 when the appointment has a PNR.
    */
   private static final CellPainter cellPainterOnlineTerminOffen = new CellPainter()
   {
      @Override
      public void paint(Graphics g,
                        Component component,
                        int row,
                        int column,
                        Rectangle cellRect,
                        Object value)
      {
         iconOnlineTerminOffen.paintIcon(component,
                                     g,
                                     cellRect.x + cellRect.width - iconOnlineTerminOffen.getIconWidth() - 1,
                                     cellRect.y);
      }
   };
   /**
    * Same placement; chosen for online status 1.
    */
   private static final CellPainter cellPainterOnlineTerminGebucht = new CellPainter()
   {
      @Override
      public void paint(Graphics g,
                        Component component,
                        int row,
                        int column,
                        Rectangle cellRect,
                        Object value)
      {
         iconOnlineTerminGebucht.paintIcon(component,
                                     g,
                                     cellRect.x + cellRect.width - iconOnlineTerminGebucht.getIconWidth() - 1,
                                     cellRect.y);
      }
   };
   /**
    * Same placement; chosen for online status 2 and for 7 alike.
    */
   private static final CellPainter cellPainterOnlineTerminStorniert = new CellPainter()
   {
      @Override
      public void paint(Graphics g,
                        Component component,
                        int row,
                        int column,
                        Rectangle cellRect,
                        Object value)
      {
         iconOnlineTerminStorniert.paintIcon(component,
                                     g,
                                     cellRect.x + cellRect.width - iconOnlineTerminStorniert.getIconWidth() - 1,
                                     cellRect.y);
      }
   };
   /**
    * Header texts, where the array index is the model column index used throughout the class; the
    * array length of twelve is what getColumnCount reports.
    */
   private static final String[]           colNames         = {"Uhrzeit",
                                                               "Dauer",
                                                               "Plan",
                                                               "Patient",
                                                               "PNR",
                                                               "Geb.-Dat.",
                                                               "KT",
                                                               "Anlass",
                                                               "Telefon",
                                                               "Betreuer",
                                                               "2. Betreuer",
                                                               "3. Betreuer"};
   /**
    * One identifier per column, built from the header text at the same index; getColumnIdentifier
    * indexes this array directly, so it must stay the same length and order as colNames.
    */
   private static final ColumnIdentifier[] colIdentifier    = {new ColumnIdentifier(colNames[0]),
                                                               new ColumnIdentifier(colNames[1]),
                                                               new ColumnIdentifier(colNames[2]),
                                                               new ColumnIdentifier(colNames[3]),
                                                               new ColumnIdentifier(colNames[4]),
                                                               new ColumnIdentifier(colNames[5]),
                                                               new ColumnIdentifier(colNames[6]),
                                                               new ColumnIdentifier(colNames[7]),
                                                               new ColumnIdentifier(colNames[8]),
                                                               new ColumnIdentifier(colNames[9]),
                                                               new ColumnIdentifier(colNames[10]),
                                                               new ColumnIdentifier(colNames[11])};
   /**
    * Liste aller Termine des Models
    */
   private final LinkedList<Termin> terminList       = new LinkedList<>();
   // CellStyles für Zellen und Header
   private final CellStyle          cellStyle        = new CellStyle();
   /**
    * Configured once in the constructor and then handed out unchanged for every header cell.
    */
   private final CellStyle          headerCellStyle  = new CellStyle();
   // Formatierte Datum und Uhrzeit für die Tool Tip-Anzeige
   private final DateFormat         dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
   /**
    * Uses the SHORT style, so times show hours and minutes only, e.g. 14:30. Both formats belong
    * to this model instance and are used only from getCellStyleAt.
    */
   private final DateFormat         timeFormatMedium = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);
   /**
    * Reused for every tooltip and emptied at the start of each build; 200 is only the starting
    * capacity.
    */
   private final StringBuilder      ttText           = new StringBuilder(200);
   /**
    * Scratch buffer for wrapping long Anlass texts inside the tooltip.
    */
   private final StringBuilder      anlassText       = new StringBuilder(100);
   /**
    * When false, getCellStyleAt still builds the tooltip but does not attach it to the style;
    * setShowTtt changes this at runtime, and the change takes effect on the next style lookup.
    */
   private boolean showTtt;

   /**
    * Konstruktor
    *
    * @param showTtt ob Tooltips für die Zellen angezeigt werden
    */
   public TerminPlanTableModel(boolean showTtt)
   {
      // Header cells are left-aligned on white, with a one-pixel light grey line on the east and
      // south edges and five pixels of empty space on the left inside those lines.
      headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
      headerCellStyle.setBackground(Color.WHITE);
      headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialLineBorder.EAST),
            new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialLineBorder.SOUTH)),
            BorderFactory.createEmptyBorder(0, 5, 0, 0)));
      this.showTtt = showTtt;
   }

   /**
    * Löscht alle Daten aus dem Model
    */
   public void clear(boolean fireTableChanged)
   {
      // With false, the table is not told the rows are gone, so the caller must fire an event
      // itself, for example through a following addAll with true.
      terminList.clear();

      if (fireTableChanged)
      {
         fireTableDataChanged();
      }
   }

   /**
    * Mit dieser Methode wird das TableModel mit Daten gefüllt
    *
    * @param termine
    */
   public void addAll(List<Termin> termine, boolean fireTableChanged)
   {
      // Appends to the existing rows rather than replacing them, so a reload needs clear first;
      // clear(false) followed by addAll(list, true) swaps the content with a single data-changed
      // event. A null list throws NullPointerException.
      terminList.addAll(termine);

      if (fireTableChanged)
      {
         fireTableDataChanged();
      }
   }

   /**
    * Returns null for any index below zero or at or beyond the row count instead of throwing, so
    * getValueAt and getCellStyleAt can be called while the model is still empty.
    */
   public Termin getTerminAt(int rowIndex)
   {
      if ((rowIndex < 0) || (rowIndex >= terminList.size()))
      {
         return null;
      }

      return terminList.get(rowIndex);
   }

   /**
    * Methode getRowCount
    */
   @Override
   public int getRowCount()
   {
      return terminList.size();
   }

   /**
    * Methode getColumnCount
    */
   @Override
   public int getColumnCount()
   {
      return colNames.length;
   }

   /**
    * Methode getColumnName
    *
    * @param columnIndex
    */
   @Override
   public String getColumnName(int columnIndex)
   {
      // There is no range check: an index outside 0 to 11 throws ArrayIndexOutOfBoundsException,
      // as in getColumnIdentifier.
      return colNames[columnIndex];
   }

   // Implementation von ColumnIdentifierTableModel
   @Override
   public Object getColumnIdentifier(int columnIndex)
   {
      return colIdentifier[columnIndex];
   }

   /**
    * Column 0 is declared as Date and column 1 as Integer; every other index is declared as
    * String, including one beyond the twelve columns.
    */
   @Override
   public Class<?> getColumnClass(int columnIndex)
   {
      if (columnIndex == 0)
      {
         return Date.class;
      }
      if (columnIndex == 1)
      {
         return Integer.class;
      }
      return String.class;
   }

   /**
    * Gibt den Spalteninhalt der Tabellenzelle an der Stelle (rowIndex, columnIndex)
    * zurück.
    *
    * @param rowIndex
    * @param columnIndex
    */
   @Override
   public Object getValueAt(int rowIndex, int columnIndex)
   {
      // A row outside the list yields null for every column.
      final Termin termin = getTerminAt(rowIndex);

      if (termin == null)
      {
         return null;
      }

      switch (columnIndex)
      {
         // Column 0 returns the raw time value, but the text shown for it is the formatted string
         // that getCellStyleAt places in the cell style.
         case 0:
            return termin.getTime();
         case 1:
            return termin.getDauer();
         case 2:
            // The Plan column shows the Sammelaufruf when one is set and otherwise falls back to
            // getTmKalender; the tooltip makes the same choice.
            if (termin.getSammelaufruf().isEmpty())
            {
               return termin.getTmKalender();
            }
            return termin.getSammelaufruf();
         case 3:
            return termin.getTPatName();
         case 4:
            // The PNR stays blank for online status 0, which the tooltip labels as an open
            // appointment; the tooltip also hides the PNR in that case.
            if (termin.getOnlineStatus().equals("0"))
            {
               return "";
            }
            return termin.getTNR();
         case 5:
            return termin.getTPatGebDat();
         case 6:
            return termin.getSchein();
         case 7:
            return termin.getAnlass();
         case 8:
            return termin.getTPatTelefon();
         case 9:
            return termin.getBetreuer();
         case 10:
            return termin.getBetreuer2();
         case 11:
            return termin.getBetreuer3();
         // Any index beyond 11 returns the whole Termin object.
         default:
            return termin;
      }
   }

   @Override
   public String getToolTipText(int columnIndex)
   {
      // Every header column gets the same tooltip whatever the index.
      return "<html>Links klicken, um die Tabelle zu sortieren<BR>Rechts klicken, um die Tabelle zu konfigurieren</html>";
   }

   @Override
   public boolean isHeaderStyleOn()
   {
      // Header styling is off when the os.name system property contains windows in any letter
      // case; on other systems headerCellStyle applies.
      return ((!System.getProperty("os.name").toLowerCase().contains("windows")));
   }

   @Override
   public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex)
   {
      // Clearing the text keeps the header label from getColumnName, so the style supplies only
      // alignment, background and border.
      headerCellStyle.setText(null);
      return headerCellStyle;
   }

   @Override
   public boolean isCellStyleOn()
   {
      // Always on, so getCellStyleAt is consulted for every cell.
      return true;
   }

   /**
    * Gibt ein Objekt vom Typ CellStyle für den nachfolgenden Renderer zurück
    *
    * @return CellStyle
    * @param rowIndex
    * @param columnIndex
    */
   @Override
   public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
   {
      // Text auf null setzen
      cellStyle.setText(null);
      // Every property that a branch below may set is reset first, because the one shared
      // cellStyle still holds the values of the previous cell; without this, an overlay icon or
      // right alignment would leak into other cells.
      cellStyle.setToolTipText(null);
      cellStyle.setOverlayCellPainter(null);
      cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
      // The four colours start as null and are written back at the end in every case, so a cell
      // without a configured colour gets null and no colour from an earlier cell.
      Color foregroundColor          = null;
      Color backgroundColor          = null;
      Color selectionForegroundColor = null;
      Color selectionBackgroundColor = null;
      final Termin termin            = getTerminAt(rowIndex);
      // Es kann durchaus einmal passieren, dass das Table-Model noch nicht gefüllt ist
      if (termin != null)
      {
         // Formatted once and used twice: in the tooltip's time row and as the display text of
         // column 0.
         final String timeStr = timeFormatMedium.format(termin.getDate());
         // Alle Termine haben einen Tooltip
         ttText.setLength(0);
         // The tooltip is built for every row and every column, even when showTtt is false.
         ttText.append("<html><table border='0' cellspacing='4' cellpadding='0'>");
         // At most one heading row is added. A TM appointment with a non-empty online status is
         // headed as an online appointment, otherwise the type codes RS, ON, FT and SP each select
         // a heading, and any other type gets none.
         if ("TM".equals(
               termin.getTyp()) && !termin.getOnlineStatus().isEmpty())
         {
            ttText.append("<tr><td><b>Onlinetermin</b></td><td>");
         }
         else if ("RS".equals(
               termin.getTyp()))
         {
            ttText.append("<tr><td><b>Reserviert</b></td><td>");
         }
         else if ("ON".equals(
               termin.getTyp()))
         {
            ttText.append("<tr><td><b>Online-Reservierung</b></td><td>");
         }
         else if ("FT".equals(
               termin.getTyp()))
         {
            ttText.append("<tr><td><b>Freier Termin</b></td><td>");
         }
         else if ("SP".equals(
               termin.getTyp()))
         {
            ttText.append("<tr><td><b>Gesperrt</b></td><td>");
         }
         // Date, time and duration rows are always present; for example, a 15-minute appointment
         // at 09:30 yields the rows 09:30 Uhr and 15 Minuten.
         ttText.append("<tr><td>Datum:</td><td>");
         ttText.append(dateFormatMedium.format(termin.getDate()));
         ttText.append("<tr><td>Uhrzeit:</td><td>");
         ttText.append(timeStr + " Uhr");
         ttText.append("<tr><td>Dauer:</td><td>");
         ttText.append(termin.getDauer() + " Minuten");
         // Mirrors column 2: it shows either the calendar, with its description appended after a
         // dash when one is present, or the Sammelaufruf.
         if (termin.getSammelaufruf().isEmpty())
         {
            ttText.append("<tr><td>Plan:</td><td>");
            ttText.append(termin.getTmKalender());
            if (!termin.getKalenderBezeichnung().isEmpty())
            {
               ttText.append(" - " + termin.getKalenderBezeichnung());
            }
         }
         else
         {
            ttText.append("<tr><td>Sammelaufruf:</td><td>");
            ttText.append(termin.getSammelaufruf());
         }
         // Each optional row that follows appears only when its source field is non-empty, or for
         // dates non-null.
         if(!termin.getBehandlungsdauerKuerzel().isEmpty())
         {
            ttText.append("<tr><td>BHD:</td><td>");
            ttText.append(termin.getBehandlungsdauerKuerzel());
         }
         if(!termin.getBehandlungsGruende().isEmpty())
         {
            ttText.append("<tr><td>Behandlungsgründe:</td><td>");
            ttText.append(termin.getBehandlungsGruende());
         }
         if (!termin.getAnlass().isEmpty())
         {
            ttText.append("</td></tr><tr><td>Anlass:</td><td>");
            // Texts longer than 30 characters are wrapped by inserting a line-break tag after
            // every 30 original characters; shorter texts are appended as they are.
            if (termin.getAnlass().length() > 30)
            {
               anlassText.setLength(0);
               anlassText.append(termin.getAnlass());
               // Alle 30 Zeichen umbrechen, bereits eingefügte "<br>" mitzählen
               for (int i = 1; i <= (termin.getAnlass().length() / 30); i++)
               {
                  // Each earlier insertion shifts the text by four characters, the length of the
                  // tag, which gives the offset 30 i plus 4 (i minus 1). For a 65-character text
                  // the loop runs 65 / 30 = 2 times, inserting at 30 and then at 64, which is
                  // original position 60 after the first tag.
                  anlassText.insert((30 * i) + (4 * (i - 1)),
                                    "<br>");
               }
               ttText.append(anlassText);
            }
            else
            {
               ttText.append(termin.getAnlass());
            }
         }
         if (!termin.getSchein().isEmpty())
         {
            // The row is triggered by the short Schein code but shows the long form from
            // getScheinLang.
            ttText.append("<tr><td>Scheinart:</td><td>");
            ttText.append(termin.getScheinLang());
         }
         if (!termin.getDokuKuerzel().isEmpty())
         {
            ttText.append("<tr><td>Doku-Kürzel:</td><td>");
            ttText.append(termin.getDokuKuerzel());
         }
         // As in column 4, the PNR is hidden for online status 0.
         if (!termin.getTNR().isEmpty() && !termin.getOnlineStatus().equals("0"))
         {
            ttText.append("<tr><td>PNR:</td><td>");
            ttText.append(termin.getTNR());
         }
         if (!termin.getTPatName().isEmpty())
         {
            ttText.append("<tr><td>Patient:</td><td>");
            ttText.append(termin.getTPatName());
         }
         if (!termin.getTPatGebDat().isEmpty())
         {
            ttText.append("<tr><td>Geb.-Datum:</td><td>");
            ttText.append(termin.getTPatGebDat());
         }
         if (!termin.getTPatTelefon().isEmpty())
         {
            ttText.append("<tr><td>Telefon:</td><td>");
            ttText.append(termin.getTPatTelefon());
         }
         if (!termin.getTPatMobil().isEmpty())
         {
            ttText.append("<tr><td>Mobil:</td><td>");
            ttText.append(termin.getTPatMobil());
         }
         // A Betreuer row appears when a name is set or when both of its colours are set. With
         // both colours, the name is wrapped in a paragraph styled with the hex colours from
         // Misc.getHexColor; otherwise it is plain text. The second and third Betreuer repeat this
         // pattern.
         if (!termin.getBetreuer().isEmpty() || ((termin.getBetreuerFgColor() != null) && (termin.getBetreuerBgColor() != null)))
         {
            ttText.append("<tr><td>Betreuer:</td><td>");
            if ((termin.getBetreuerFgColor() != null) && (termin.getBetreuerBgColor() != null))
            {
               ttText.append("<p style='color: ").append(Misc.getHexColor(termin.getBetreuerFgColor(),
                                                                          true)).append("; background-color: ").
               append(Misc.getHexColor(termin.getBetreuerBgColor(),
                                      true)).append("'>").append(termin.getBetreuer()).append("</p>");
            }
            else
            {
               ttText.append(termin.getBetreuer());
            }
         }
         if (!termin.getBetreuer2().isEmpty() || ((termin.getBetreuer2FgColor() != null) && (termin.getBetreuer2BgColor() != null)))
         {
            ttText.append("<tr><td>2. Betreuer:</td><td>");
            if ((termin.getBetreuer2FgColor() != null) && (termin.getBetreuer2BgColor() != null))
            {
               ttText.append("<p style='color: ").append(Misc.getHexColor(termin.getBetreuer2FgColor(),
                                                                          true)).append("; background-color: ").
               append(Misc.getHexColor(termin.getBetreuer2BgColor(),
                                       true)).append("'>").append(termin.getBetreuer2()).append("</p>");
            }
            else
            {
               ttText.append(termin.getBetreuer2());
            }
         }
         if (!termin.getBetreuer3().isEmpty() || ((termin.getBetreuer3FgColor() != null) && (termin.getBetreuer3BgColor() != null)))
         {
            ttText.append("<tr><td>3. Betreuer:</td><td>");
            if ((termin.getBetreuer3FgColor() != null) && (termin.getBetreuer3BgColor() != null))
            {
               ttText.append("<p style='color: ").append(Misc.getHexColor(termin.getBetreuer3FgColor(),
                                                                          true)).append("; background-color: ").
               append(Misc.getHexColor(termin.getBetreuer3BgColor(),
                                       true)).append("'>").append(termin.getBetreuer3()).append("</p>");
            }
            else
            {
               ttText.append(termin.getBetreuer3());
            }
         }
         // The online statuses 0, 1, 2 and 7 take precedence, and the marker is reported only when
         // the status is none of these, the same precedence as the overlay choice in column 3.
         if (termin.getOnlineStatus().equals("0"))
         {
            ttText.append("<tr><td>Info:</td><td>");
            ttText.append("Termin offen");
         }
         else if (termin.getOnlineStatus().equals("1"))
         {
            ttText.append("<tr><td>Info:</td><td>");
            ttText.append("Termin gebucht");
         }
         else if (termin.getOnlineStatus().equals("2"))
         {
            ttText.append("<tr><td>Info:</td><td>");
            ttText.append("Termin storniert durch Patient");
         }
         else if (termin.getOnlineStatus().equals("7"))
         {
            ttText.append("<tr><td>Info:</td><td>");
            ttText.append("Termin storniert durch Behandler");
         }
         else if (!termin.getMarker().isEmpty())
         {
            ttText.append("<tr><td>Info:</td><td>");
            // A marker starting with a minus sign is reported as not attended. Any other marker is
            // passed to MumpsHelper as the time part of a horolog value with day 0, and only the
            // time of the resulting calendar is shown.
            if (termin.getMarker().startsWith("-"))
            {
               ttText.append("Der Termin wurde nicht wahrgenommen");
            }
            else
            {
               ttText.append("Übernahme in ein Wartezimmer um " + timeFormatMedium.format(
                     MumpsHelper.getCalendarFromHorolog("0," + termin.getMarker()).getTime()) + " Uhr");
            }
         }
         // The assignment and change timestamps each appear as date plus time, in the same formats
         // as the rows above.
         if (termin.getVergabeDatum() != null)
         {
            ttText.append("<tr><td>Vergeben am:</td><td>");
            ttText.append(dateFormatMedium.format(termin.getVergabeDatum()));
            ttText.append(" um ");
            ttText.append(timeFormatMedium.format(termin.getVergabeDatum()));
            ttText.append(" Uhr");
         }
         if (termin.getAenderungsDatum() != null)
         {
            ttText.append("<tr><td>Geändert am:</td><td>");
            ttText.append(dateFormatMedium.format(termin.getAenderungsDatum()));
            ttText.append(" um ");
            ttText.append(timeFormatMedium.format(termin.getAenderungsDatum()));
            ttText.append(" Uhr");
         }
         ttText.append("</td></tr></table></html>");
         // showTtt decides only whether the finished HTML becomes the cell's tooltip.
         if(showTtt)
         {
            cellStyle.setToolTipText(ttText.toString());
         }
         // The time and duration columns share the appointment's default colours; only column 0
         // also replaces its displayed text with the formatted time.
         if (columnIndex < 2)
         {
            if (columnIndex == 0)
            {
               cellStyle.setText(timeStr);
            }
            if (termin.getDefaultFgColor() != null)
            {
               foregroundColor          = termin.getDefaultFgColor();
               selectionForegroundColor = termin.getDefaultFgColor();
            }
            // A white background is ignored just like a missing one. The foreground and background
            // are also used as selection colours, so a coloured cell keeps its colours while
            // selected; the branches below follow the same rule.
            if ((termin.getDefaultBgColor() != null) && !termin.getDefaultBgColor().equals(Color.WHITE))
            {
               backgroundColor          = termin.getDefaultBgColor();
               selectionBackgroundColor = termin.getDefaultBgColor();
            }
         }
         else if (columnIndex == 2)
         {
            // The Plan column is right-aligned; the reset at the top restores left alignment for
            // every other cell.
            cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            if (termin.getKalenderFgColor() != null)
            {
               foregroundColor          = termin.getKalenderFgColor();
               selectionForegroundColor = termin.getKalenderFgColor();
            }
            if ((termin.getKalenderBgColor() != null) && !termin.getKalenderBgColor().equals(Color.WHITE))
            {
               backgroundColor          = termin.getKalenderBgColor();
               selectionBackgroundColor = termin.getKalenderBgColor();
            }
         }
         else if (columnIndex == 3)
         {
            // Patient colours and status icons apply only when the appointment has a PNR; without
            // one, the name cell gets no colour and no overlay.
            if (!termin.getTNR().isEmpty())
            {
               if (termin.getTPatNameFgColor() != null)
               {
                  foregroundColor          = termin.getTPatNameFgColor();
                  selectionForegroundColor = termin.getTPatNameFgColor();
               }
               if ((termin.getTPatNameBgColor() != null) && !termin.getTPatNameBgColor().equals(Color.WHITE))
               {
                  backgroundColor          = termin.getTPatNameBgColor();
                  selectionBackgroundColor = termin.getTPatNameBgColor();
               }
               // Same precedence as the tooltip's Info row: status 0, then 1, then 2 or 7, and
               // only after these the marker.
               if (termin.getOnlineStatus().equals("0"))
               {
                  cellStyle.setOverlayCellPainter(cellPainterOnlineTerminOffen);
               }
               else if (termin.getOnlineStatus().equals("1"))
               {
                  cellStyle.setOverlayCellPainter(cellPainterOnlineTerminGebucht);
               }
               else if (termin.getOnlineStatus().equals("2") || termin.getOnlineStatus().equals("7"))
               {
                  cellStyle.setOverlayCellPainter(cellPainterOnlineTerminStorniert);
               }
               else if (!termin.getMarker().isEmpty())
               {
                  // Integer.parseInt throws NumberFormatException for a non-numeric marker. A
                  // positive value shows the waiting-room icon, while zero or a negative value
                  // shows the not-attended icon.
                  if (Integer.parseInt(termin.getMarker()) > 0)
                  {
                     cellStyle.setOverlayCellPainter(cellPainterInWartezimmer);
                  }
                  else
                  {
                     cellStyle.setOverlayCellPainter(cellPainterTerminNichtWahrgenommen);
                  }
               }
            }
         }
         else if (columnIndex == 4)
         {
            // The PNR column is right-aligned like the Plan column.
            cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
         }
         else if (columnIndex == 7)
         {
            // The Anlass column and the three Betreuer columns apply the same colour rule with
            // their own colour pairs; columns 5, 6 and 8 match no branch and keep null colours.
            if (termin.getAnlassFgColor() != null)
            {
               foregroundColor          = termin.getAnlassFgColor();
               selectionForegroundColor = termin.getAnlassFgColor();
            }
            if ((termin.getAnlassBgColor() != null) && !termin.getAnlassBgColor().equals(Color.WHITE))
            {
               backgroundColor          = termin.getAnlassBgColor();
               selectionBackgroundColor = termin.getAnlassBgColor();
            }
         }
         else if (columnIndex == 9)
         {
            if (termin.getBetreuerFgColor() != null)
            {
               foregroundColor          = termin.getBetreuerFgColor();
               selectionForegroundColor = termin.getBetreuerFgColor();
            }
            if ((termin.getBetreuerBgColor() != null) && !termin.getBetreuerBgColor().equals(Color.WHITE))
            {
               backgroundColor          = termin.getBetreuerBgColor();
               selectionBackgroundColor = termin.getBetreuerBgColor();
            }
         }
         else if (columnIndex == 10)
         {
            if (termin.getBetreuer2FgColor() != null)
            {
               foregroundColor          = termin.getBetreuer2FgColor();
               selectionForegroundColor = termin.getBetreuer2FgColor();
            }
            if ((termin.getBetreuer2BgColor() != null) && !termin.getBetreuer2BgColor().equals(Color.WHITE))
            {
               backgroundColor          = termin.getBetreuer2BgColor();
               selectionBackgroundColor = termin.getBetreuer2BgColor();
            }
         }
         else if (columnIndex == 11)
         {
            if (termin.getBetreuer3FgColor() != null)
            {
               foregroundColor          = termin.getBetreuer3FgColor();
               selectionForegroundColor = termin.getBetreuer3FgColor();
            }
            if ((termin.getBetreuer3BgColor() != null) && !termin.getBetreuer3BgColor().equals(Color.WHITE))
            {
               backgroundColor          = termin.getBetreuer3BgColor();
               selectionBackgroundColor = termin.getBetreuer3BgColor();
            }
         }
      }
      // These calls sit outside the null check, so a missing row also clears the colours left from
      // the previous cell.
      cellStyle.setForeground(foregroundColor);
      cellStyle.setBackground(backgroundColor);
      cellStyle.setSelectionForeground(selectionForegroundColor);
      cellStyle.setSelectionBackground(selectionBackgroundColor);
      return cellStyle;
   }

   public void setShowTtt(boolean showTtt)
   {
      // Affects only tooltips set by later getCellStyleAt calls; no table event is fired, so
      // existing tooltips stay until their cells are styled again.
      this.showTtt = showTtt;
   }
}
