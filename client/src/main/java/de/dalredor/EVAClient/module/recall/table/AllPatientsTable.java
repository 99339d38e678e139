/*
 * Builds a Swing table of recall entries and fills it from DBHandler: 14 columns per entry, a
 * quick filter field over the backing model, a row sorter, and cell styles that compare due dates
 * and next appointments with today. The table, model and filter field are static, so the static
 * loader methods write into whichever table the most recent constructor built, and they hit a
 * NullPointerException if called before any instance exists. Each loader empties the model with
 * deleteAllRecords, asks DBHandler for text in which lines are entries and "$?" separates fields,
 * converts the fields by position and appends one row per line. showList does its loading on a
 * SwingWorker thread; every other loader runs on the calling thread.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.SearchableUtils;

import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallShowDialog;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.DateStringComparator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

//Tabelleninhalt
public class AllPatientsTable implements MouseListener {
    /**
     * Static and replaced by each constructor call, so every static method below works on the
     * table built most recently.
     */
    public static SortableTable table;
    /**
     * Styles built once in initComponent and handed out by the cell style provider: the today,
     * overdue and appointment styles mark date cells, and defaultStyle is the fallback for every
     * other cell.
     */
    private CellStyle todayStyle;
    private CellStyle defaultStyle;
    private CellStyle overdatedStyle;
    private CellStyle overdatedStyle2;
    private CellStyle todayappointmentStyle;
    private CellStyle centerStylePNR;
    private CellStyle leftStylePNR;
    private CellStyle centerStyleCol;
    /**
     * Backing model that every loader and delete method writes to; the table itself shows the
     * filter field's display model stacked on top of it.
     */
    static MyTableModel tableModel;
    public JScrollPane scroll;
    public static TableHeaderRenderer tableHeaderRender;
    /**
     * Quick filter whose display model becomes the table's model, so typed text hides rows without
     * removing them from tableModel.
     */
    public static QuickTableFilterField filterField;
    /**
     * Read once in initComponent. While true, showList and showAktuellList skip entries whose Status
     * starts with "Nicht wahrgenommen". A changed stored setting takes effect only when a new
     * AllPatientsTable is built.
     */
    private static boolean tnw = false;
    /**
     * View selection saved by showList before it clears the model, and restored by its worker's
     * done method once loading ends.
     */
    private static int[] tableSelection;

    /**
     * Konstruktor der AllPatientsTable Klasse
     */
    public AllPatientsTable() {
        // All setup happens here, including the database reads in showtersetting and getFLData, so
        // a constructor call blocks on those lookups.
        initComponent();
    }

    /**
     * Methode welche das TableModel zurückgibt
     *
     * @return gibt die Tabellendaten wieder
     */
    public static MyTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Methode welche den Tabelleninhalt erstellt
     */
    private void initComponent() {
        // The filter flag is captured once here; later loads keep using this value until the next
        // constructor call.
        tnw = showtersetting();
        todayStyle = new CellStyle();
        todayStyle.setBackground(Color.CYAN);

        todayStyle.setFontStyle(Font.BOLD);
        todayappointmentStyle = new CellStyle();
        todayappointmentStyle.setBackground(new Color(142, 199, 96));
        todayappointmentStyle.setFontStyle(Font.BOLD);
        defaultStyle = new CellStyle();
        defaultStyle.setHorizontalAlignment(SwingConstants.LEFT);
        leftStylePNR = new CellStyle();
        leftStylePNR.setBackground(new Color(142, 199, 96));
        leftStylePNR.setFontStyle(Font.BOLD);
        leftStylePNR.setHorizontalAlignment(SwingConstants.LEFT);
        centerStylePNR = new CellStyle();
        centerStylePNR.setHorizontalAlignment(SwingConstants.LEFT);
        centerStyleCol = new CellStyle();
        centerStyleCol.setHorizontalAlignment(SwingConstants.CENTER);
        overdatedStyle = new CellStyle();
        overdatedStyle.setFontStyle(Font.BOLD);
        overdatedStyle.setForeground(Constants.ABAROT);
        overdatedStyle2 = new CellStyle();
        overdatedStyle2.setFontStyle(Font.BOLD);
        overdatedStyle2.setBackground(new Color(238, 180, 180));
        // Fourteen names, one per "$?" field that the loaders map by position: 0 is the checkbox,
        // 2 the entry number, 3 the PNR, 5 the birth date, 7 the due date, 9 the next appointment,
        // 12 the status and 13 the contact method icon.
        Vector<String> columnNames = new Vector<>();
        columnNames.add("");
        columnNames.add("Erstelldatum");
        columnNames.add("Eintrag-Nr.");
        columnNames.add("PNR");
        columnNames.add("Name");
        columnNames.add("Geburtsdatum");
        columnNames.add("Recallart");
        columnNames.add("Fälligkeitsdatum");
        columnNames.add("Bemerkung");
        columnNames.add("Nächster Termin");
        columnNames.add("Letzte Kontaktaufnahme");
        columnNames.add("Kontaktversuche");
        columnNames.add("Status");
        columnNames.add("Kontaktmethode");


        // The model starts with no rows; rows arrive only through the loader methods.
        final Vector<Vector<Object>> data = new Vector<>();

        // Assigning the static field here means a second AllPatientsTable discards the previous
        // model, and static calls no longer reach the older table.
        tableModel = new MyTableModel(data, columnNames);
        // Subclass overrides tooltips and the displayed birth date; both read through the view, so
        // their column numbers count after model column 2 has been removed from the column model.
        table = new SortableTable(tableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                String tooltip = "";
                int rowIndex = table.rowAtPoint(e.getPoint());
                // The entry number sits in model column 2, which is hidden from the view, so it is
                // read from the model after converting the view row to a model row.
                String eid = getModel().getValueAt(convertRowIndexToModel(rowIndex), 2).toString();
                // View column 2 is model column 3 (PNR) because column 2 is removed, so this is
                // the patient number that is parsed to a long below.
                String pid = table.getValueAt(rowIndex, 2).toString();
                String val = table.getValueAt(rowIndex, 8).toString();
                tooltip = DBHandler.getTerminInfo(Long.parseLong(pid),eid);
                // A tooltip appears only over view column 8, which is model column 9, the next
                // appointment, and only when that cell and the looked-up text are both non-empty;
                // otherwise null hides the tooltip.
                if (!val.isEmpty() && !tooltip.equals("") && table.columnAtPoint(e.getPoint()) == 8) {
                    return tooltip;
                } else {
                    return null;
                }
            }

            @Override
            public Object getValueAt(int row, int col) {
                Object value = super.getValueAt(row, col);
                if (col == 4) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
                    if (value instanceof LocalDate) {
                        value = formatter.format(((LocalDate) value));
                    }
                }
                return value;
            }
        };
        // Filtering searches model columns 1 and 3 to 12; column 0 (checkbox), column 2 (entry
        // number) and column 13 (contact icon) are left out of the search.
        filterField = new QuickTableFilterField(tableModel, new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        filterField.setHintText("Suchbegriff eingeben");


        filterField.setBackground(Color.WHITE);

        filterField.setSize(new Dimension(100, 100));
        filterField.getLabel().setBackground(Color.BLUE);
        // Styles are chosen per model cell: col indexes the columns of tm, so 9 is the next
        // appointment and 7 the due date, while every other column and every null value falls
        // through to defaultStyle.
        table.setCellStyleProvider(new CellStyleProvider() {
            // One parser and two calendars are shared by all cells and kept between calls.
            // todayStart is set to the current time on each call and then its time fields are
            // cleared, so "today" follows the clock.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            Calendar cal = Calendar.getInstance();
            Calendar todayStart = Calendar.getInstance();

            @Override
            public CellStyle getCellStyleAt(TableModel tm, int row, int col) {
                // When the value is null, both date checks are skipped and the cell keeps
                // defaultStyle.
                Object value = tm.getValueAt(row, col);
                String bisDateTable;
                if (value != null) {
                    //Für nächste Termin
                    if (col == 9) {
                        // split never yields a null element, so the first part is always taken; a
                        // value shaped like "DD.MM.YYYY - rest" leaves only the date, and a value
                        // without " - " is used whole.
                        bisDateTable = (value.toString().split(" - ")[0] != null) ? value.toString().split(" - ")[0] : "";
                        if (!bisDateTable.isEmpty()) {
                            // sdf.parse returns midnight of the parsed day in the default time
                            // zone, so todayStart is cut to midnight as well; equals then matches
                            // exactly when the parsed day is today.
                            todayStart.setTimeInMillis(System.currentTimeMillis());
                            todayStart.set(Calendar.HOUR_OF_DAY, 0);
                            todayStart.set(Calendar.MINUTE, 0);
                            todayStart.set(Calendar.SECOND, 0);
                            todayStart.set(Calendar.MILLISECOND, 0);
                            try {
                                //Wenn datum von nicht leer ist, verwende diesen um Kalender setze um Änderungen vorzunehmen
                                cal.setTime(sdf.parse(bisDateTable));
                            } catch (ParseException ex) {
                                // On a parse error, this cell gets defaultStyle.
                                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                return defaultStyle;
                            }
                            // For column 9, an appointment today gets the green bold style, one in
                            // the past gets the pink background style, and a future one falls
                            // through to defaultStyle.
                            if (cal.equals(todayStart)) {
                                if (col == 3) {
                                    return leftStylePNR;
                                } else {
                                    return todayappointmentStyle;
                                }
                            } else if (cal.before(todayStart) && !cal.equals(todayStart) && col == 9) {
                                // Past appointments in the next-appointment column get the reddish
                                // background rather than the red text used for overdue due dates.
                                return overdatedStyle2;
                            }
                        }
                        //Für Fälligkeitsdatum
                    } else if (col == 7) {
                        // The due date column is parsed whole, with no " - " split, so its value
                        // has to start with a dd.MM.yyyy date.
                        bisDateTable = value.toString();
                        todayStart.setTimeInMillis(System.currentTimeMillis());
                        todayStart.set(Calendar.HOUR_OF_DAY, 0);
                        todayStart.set(Calendar.MINUTE, 0);
                        todayStart.set(Calendar.SECOND, 0);
                        todayStart.set(Calendar.MILLISECOND, 0);
                        try {
                            //setzte neuen Kalender um Änderungen vorzunehmen
                            cal.setTime(sdf.parse(bisDateTable));
                        } catch (ParseException ex) {
                            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                            return defaultStyle;
                        }
                        // For column 7: a due day before today gives bold red text
                        // (overdatedStyle), exactly today gives bold text on cyan (todayStyle),
                        // and a later day ends at defaultStyle.
                        if (cal.before(todayStart) && !cal.equals(todayStart)) {
                            if (col == 7) {
                                return overdatedStyle;
                            }
                            if(col == 0 || col == 13){
                                return centerStyleCol;
                            }
                        } else if (cal.equals(todayStart)) {
                            if (col == 7) {
                                // The cyan style marks entries due today, matching the
                                // midnight-to-midnight comparison set up above.
                                return todayStyle;
                            }
                            if(col == 0 || col == 13){
                                return centerStyleCol;
                            }
                        } else if(cal.after(todayStart)){
                            if(col == 0 || col == 13){
                                return centerStyleCol;
                            }
                        }
                    }
                }
                //Default ausgegeben
                return defaultStyle;
            }
        });




        // Lets the user type into the focused table to jump to matching cells, separate from the
        // filter field's own filtering.
        SearchableUtils.installSearchable(table);
        filterField.setTableModel(tableModel);
        // The filter's display model replaces tableModel as the table's model; the style provider,
        // sorter and renderers all work on this display model from here on.
        table.setModel(filterField.getDisplayTableModel());
        table.getTableHeader().setReorderingAllowed(false);
        // The sorter wraps the display model, so sorting applies to the rows left after filtering.
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        // One comparator built with the dd.MM.yyyy pattern is shared by columns 1, 7 and 10
        // (creation date, due date, last contact), which hold date text rather than Date objects.
        DateStringComparator dateStringCompararatorCreateDate = new DateStringComparator("dd.MM.yyyy");
        sorter.setComparator(1, dateStringCompararatorCreateDate);
        sorter.setComparator(7, dateStringCompararatorCreateDate);
        sorter.setComparator(10, dateStringCompararatorCreateDate);
        sorter.addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(RowSorterEvent e) {
                // Only a change of sort order moves the view; the selected row is scrolled to
                // later on the event thread, after the sorter has rebuilt its view order.
                if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                    if (table.getSelectedRow() > -1) {
                        SwingUtilities.invokeLater(() -> table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true)));
                    }
                }
            }
        });
        table.setRowSorter(sorter);
        // JIDE's built-in sorting is switched off, so the TableRowSorter set above is the only
        // thing ordering rows.
        table.setSortingEnabled(false);
        table.setOptimized(true);
        // With auto-creation off, a model change does not rebuild the columns, so the removal of
        // column 2 and the renderers and editor installed below stay in place.
        table.setAutoCreateColumnsFromModel(false);
        // These three indexes count before column 2 is removed, so they reach model columns 0
        // (checkbox header), 3 (PNR renderer) and 12 (status editor with the combo box from
        // generateBox).
        table.getColumnModel().getColumn(0).setHeaderRenderer(new TableHeaderRenderer(table, 0));
        table.getColumnModel().getColumn(3).setCellRenderer(new TableCellRender());
        table.getColumnModel().getColumn(12).setCellEditor(new DefaultCellEditor(generateBox()));

        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.addMouseListener(this);
        table.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{Constants.ETBACKGROUND1, Constants.LCOLOR}));
        table.setSelectionBackground(Constants.EBACKGROUND2);
        table.setSelectionForeground(Color.WHITE);
        table.setGridColor(Color.WHITE);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);



        // Row height follows the table font: its line height plus 5 pixels, so a font with a
        // height of 16 gives rows of 21.
        table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 5);
        table.setColumnAutoResizable(true);
        // Removing the entry number column only hides it; the model keeps the data, which the
        // tooltip still reads as the entry id.
        table.getColumnModel().removeColumn(table.getColumnModel().getColumn(2));
        // After the removal, view column 3 is model column 4, the name, which gets the wider
        // preferred width of 180.
        table.getColumnModel().getColumn(3).setPreferredWidth(180);
        scroll = new JScrollPane(table);

        scroll.getViewport().setBackground(Color.WHITE);
        // Only the exact text "True" triggers the initial sort; any other text leaves the rows in
        // load order.
        String fallBox = DBHandler.getFLData();
        if (fallBox.equals("True")) {

            // A first toggle on a column without a sort key sorts it ascending, so rows open
            // ordered by due date.
            table.getRowSorter().toggleSortOrder(7);
        }

        table.getTableHeader().repaint();

    }

    //Methode vom löschen
    public static void delete() {
        // The loop counts model rows but looks each one up as a view row through
        // convertRowIndexToModel, and stepping from the last index down lets a row be removed
        // without shifting the indexes still to visit.
        for (int i = (tableModel.getRowCount() - 1); i >= 0; i--) {
            int convertedRowIndex = table.convertRowIndexToModel(i);
            // equals(true) matches only Boolean.TRUE, not the text "True", so a row counts as
            // marked only once its column 0 holds the Boolean true.
            if (tableModel.getValueAt(convertedRowIndex, 0).equals(true)) {
                tableModel.removeRow(convertedRowIndex);
                // The model is refreshed after every single removal, so deleting n rows triggers n
                // full repaints.
                tableModel.fireTableDataChanged();
            }
        }
    }

    //Löschen aller Records (leert die Tabelle)
    public static void deleteAllRecords() {
        // Rows are removed one by one from the end, which keeps each index valid; the data vector
        // is then cleared as well so no row can survive.
        for (int i = (tableModel.getRowCount() - 1); i >= 0; i--) {
            tableModel.removeRow(i);
        }
        // The later fireTableDataChanged makes the filter and sorter models rebuild from the now
        // empty data.
        tableModel.getDataVector().removeAllElements();
        tableModel.fireTableDataChanged();
    }

    //Methode vom löschen aller Daten in einem Zeitintervall
    public static void deleteRowFromTable(Calendar vonDate, Calendar bisDate) {
        Calendar cal;
        String bisDateTable;
        for (int i = (tableModel.getRowCount() - 1); i >= 0; i--) {
            // Column 7, the due date, decides removal; the loop walks model indexes from the end
            // so removals never shift rows that are still to be checked.
            bisDateTable = tableModel.getValueAt(i, 7).toString();
            cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            try {
                // When the text does not parse, the error is logged and cal keeps the current
                // moment from getInstance, so that row is judged as if it were due now.
                cal.setTime(sdf.parse(bisDateTable));
            } catch (ParseException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            // Both bounds are inclusive: with vonDate at midnight of day A and bisDate at midnight
            // of day C, rows due on A, on any day between, or on C are removed, provided the
            // bounds carry the same calendar settings, since Calendar.equals compares those as
            // well as the time.
            if ((cal.after(vonDate) || cal.equals(vonDate)) && (cal.before(bisDate) || cal.equals(bisDate))) {
                tableModel.removeRow(i);
            }
        }
    }

    //Methode vom löschen der Daten bis zu einem Tag
    public static void deleteRowFromTableBis(Calendar bisDate) {
        Calendar cal;
        String bisDateTable;
        for (int i = (tableModel.getRowCount() - 1); i >= 0; i--) {

            // Same parse as deleteRowFromTable, with an unparseable date again falling back to the
            // current moment.
            bisDateTable = tableModel.getValueAt(i, 7).toString();
            cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            try {
                cal.setTime(sdf.parse(bisDateTable));
            } catch (ParseException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            // Removes every row due on or before bisDate; with no lower bound, an entry far in the
            // past is removed too.
            if (cal.before(bisDate) || cal.equals(bisDate)) {
                tableModel.removeRow(i);
                tableModel.fireTableDataChanged();
            }
        }
    }

    //Methode vom hinzufügen der Daten in einem Zeitintervall
    public static void addRowFromTable(final String vonDate, final String bisDate) {

        // Clearing first makes this a replacement of the table content rather than an addition,
        // whatever the method name suggests.
        deleteAllRecords();
        // The two date strings go to DBHandler unchanged; this method does not parse or check
        // them.
        String s = DBHandler.getDate(vonDate, bisDate);
        // An empty result leaves the table empty; without this check, splitting "" would produce
        // one line with a single empty field.
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                // Each line has 14 fields. String.split drops trailing empty strings, so a line
                // that ends in empty fields comes back shorter and its last cells stay empty.
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    // Fields are matched by position. Field 0 "False" becomes Boolean false.
                    // Field 3 becomes an Integer. Field 5 with exactly 10 characters becomes a
                    // LocalDate if it parses as dd.MM.yyyy. Field 13 becomes a contact icon chosen
                    // by prefix, or "" for other text. Every other field stays a String.
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        // A non-numeric field 3 throws NumberFormatException out of the method,
                        // and rows added before it stay in the table.
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            // Only an exactly 10-character field is tried as a date; text that
                            // fails to parse is kept as the original string, so column 5 can hold
                            // either type.
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);

                    }

                }
                tableModel.addRow(eintragVector);
            }
        }
    }

    //Methode vom sichtbar machen aller überfälligen Recall
    public static void addOverdatedDaten() {
        deleteAllRecords();
        // Overdue entries come from getUbData and pass through the same positional field mapping
        // as addRowFromTable.
        String s = DBHandler.getUbData();
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);

                    }

                }
                tableModel.addRow(eintragVector);
            }
        }
    }

    //Methode vom Anzeigen der Daten & Termine von Heute
    public static void addTodayDaten() {
        deleteAllRecords();
        // Entries for today come from getHTData; the tnw flag is not applied, so entries with a
        // "Nicht wahrgenommen" status remain.
        String s = DBHandler.getHTData();
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }

                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);

                    }
                }
                tableModel.addRow(eintragVector);
            }
        }
    }

    //Methode vom Anzeigen der Daten & Termine von dieser Woche
    public static void addWeeklyDaten() {

        deleteAllRecords();
        // Entries for the current week come from getWeekData, again without the tnw filter.
        String s = DBHandler.getWeekData();
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);
                    }
                }

                tableModel.addRow(eintragVector);
            }

        }
    }

    //Methode vom Anzeigen der Daten aus holeALTDaten2
    public static void addWVDaten() {
        deleteAllRecords();
        // Entries from holeALTDaten2 use the same mapping; the false value is autoboxed here
        // instead of Boolean.valueOf, which gives the same Boolean.
        String s = DBHandler.holeALTDaten2();
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(false);
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {

                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }

                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);
                    }

                }
                tableModel.addRow(eintragVector);
            }
        }
    }

    //Methode vom Anzeigen in dem Zeitraum und Kategorie
    public static void addKateDaten(final String vonDate, final String bisDate, String value) {
        deleteAllRecords();
        // Both the date range and the category value go to getKateData, and the result replaces
        // the whole table.
        String s = DBHandler.getKateData(vonDate, bisDate, value);
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);

                    }

                }
                tableModel.addRow(eintragVector);
            }

        }
    }

    //Methode vom Anzeigen nur nach Kategorie
    public static void addKatDaten(String value) {
        deleteAllRecords();
        // Only the category is passed, so any date limit depends on getKatData.
        String s = DBHandler.getKatData(value);
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);

                    }

                }
                tableModel.addRow(eintragVector);
            }
        }
    }

    /**
     * Methode um die Spalte mit Index 1 zu entfernen
     *
     * @param table Tabelle, aus der die Spalte entfernt wird
     */
    public void Remove(JTable table) {
        // The index counts positions in the given table's column model, not model columns; on the
        // table built here, position 1 is the creation date column.
        int col_index = 1;
        TableColumn tcol = table.getColumnModel().getColumn(col_index);
        table.removeColumn(tcol);
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

        // A press with a click count of 2 opens the recall dialog; a right-button press selects
        // the row under the pointer instead.
        if (e.getClickCount() == 2) {
            new RecallShowDialog(Recall.evaClient);
        } else if (SwingUtilities.isRightMouseButton(e)) {
            // Selecting on right press makes the row under the pointer the current selection, and
            // single selection mode replaces any earlier choice.
            table.setRowSelectionInterval(table.rowAtPoint(e.getPoint()), table.rowAtPoint(e.getPoint()));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    //Methode vom holen der Daten in der Tabelle
    private void showEinstellungenList() {

        // The second "$?" field selects the loader: exactly "True" loads every patient through
        // showList, anything else uses showAktuellList. With fewer than two fields nothing is loaded and
        // the table keeps its rows.
        String einstData = DBHandler.getETData();
        String[] einstDatas = einstData.split("\\$\\?");
        if (einstDatas.length > 1) {
            if (einstDatas[1].equals("True")) {
                showList();
            } else {
                showAktuellList();
            }
        }
    }

    //Lädt die Einträge aller Patienten im Hintergrund in die Tabelle
    public static void showList() {
        // Loads on a background thread. Each parsed record is passed through publish, and process
        // adds it to the model and refreshes the view on the event thread.
        SwingWorker sw1 = new SwingWorker() {
            private Vector<Object> eintragVector;

            @Override

            protected Object doInBackground() throws Exception {
                // The patient ids come back as one string separated by "$&"; each id then costs
                // one more database call for its entries.
                String allePID = DBHandler.holeAllePatientenIDs();

                if (!allePID.isEmpty()) {
                    // An empty id list skips all loading, so the table stays empty, since it was
                    // cleared before execute.
                    String[] pids = allePID.split("\\$\\&");

                    for (String pid : pids) {

                        String einträgeString = DBHandler.getDataOfPID(pid);
                        // An empty result for a PID would split into one empty line with fewer
                        // than 14 fields, so it is skipped.
                        if (einträgeString.isEmpty()) {
                            continue;
                        }
                        String[] einträge = einträgeString.split("\n");
                        for (String eintrag : einträge) {
                            // A new vector per entry keeps each published row separate, even
                            // though the field holding it is reused.
                            eintragVector = new Vector<>();
                            String[] eintragInfos = eintrag.split("\\$\\?");
                            for (int i = 0; i < eintragInfos.length; i++) {
                                String str = eintragInfos[i];
                                if (i == 0 && str.equals("False")) {
                                    eintragVector.add(Boolean.valueOf(false));
                                } else if (i == 3) {
                                    eintragVector.add(Integer.parseInt(str));
                                } else if (i == 5 && str.length() == 10) {
                                    try {
                                        LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                                        eintragVector.add(dateTime);
                                    } catch (DateTimeParseException ex) {
                                        eintragVector.add(str);
                                    }
                                } else if (i == 13) {
                                    if (str.startsWith("Telefon")) {
                                        eintragVector.add(Constants.PHONE_ICON);
                                    } else if (str.startsWith("SMS")) {
                                        eintragVector.add(Constants.SMS_ICON);
                                    } else if (str.startsWith("E-Mail")) {
                                        eintragVector.add(Constants.EMAIL_ICON);
                                    } else {
                                        eintragVector.add("");
                                    }
                                } else {
                                    eintragVector.add(str);
                                }

                            }
                            if (!tnw) {
                                // publish hands the row to process on the event thread, which
                                // adds it and refreshes the view, and several calls may be
                                // merged into one process call.
                                publish(eintragVector);
                            } else {
                                // Field 12 is the status; the row is published only when that
                                // status does not start with the marker text.
                                String str = eintragVector.get(12).toString();
                                if (!str.startsWith("Nicht wahrgenommen")) {
                                    publish(eintragVector);
                                }
                            }

                        }
                    }
                }
                return "Success";
            }

            @Override
            protected void process(List chunks) {
                for (Object row : chunks) {
                    tableModel.addRow((Vector<?>) row);
                }
                try {
                    // A full data-changed event per batch makes the filter and sorter rebuild; an
                    // ArrayIndexOutOfBoundsException during that refresh is caught and ignored so
                    // later batches keep loading.
                    tableModel.fireTableDataChanged();
                } catch (ArrayIndexOutOfBoundsException ex) {

                }
                table.revalidate();
                table.repaint();

            }

            @Override
            protected void done() {
                // Restores the selection saved before clearing; rows from the new load can sit at
                // other positions, so the restored indexes may point at different entries.
                TableUtils.loadSelection(table, tableSelection, true);
            }
        };
        // The selection is saved, and the model is cleared, on the calling thread before the
        // worker starts, so the table is empty while the background load runs.
        tableSelection = TableUtils.saveSelection(table);
        // If doInBackground throws, SwingWorker still calls done, which never calls get, so rows
        // published up to that point stay and no error is reported.
        deleteAllRecords();
        sw1.execute();


    }

    //Methode vom Anzeigen der Daten & Termine von Heute
    public static void addTodayDaten1() {
        deleteAllRecords();
        // Same source, getHTData, and the same mapping as addTodayDaten; only the autoboxing of
        // false differs.
        String s = DBHandler.getHTData();
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(false);
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                            eintragVector.add(dateTime);

                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);

                    }
                }
                tableModel.addRow(eintragVector);

            }
        }
    }

    //Methode vom holen der Daten die nach einer gewissen Zeit sind

    public static void showAktuellList() {
        deleteAllRecords();
        // The value from getZahlData is passed straight into holeAktuellList, which decides which
        // entries count as current.
        String dat = DBHandler.getZahlData();

        // The two calls must stay in this order, because the list query takes the setting just
        // read as its argument.
        String s = DBHandler.holeAktuellList(dat);
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);
                    }
                }
                // With the flag set, rows whose status field starts with "Nicht wahrgenommen" are
                // skipped, so fewer rows than lines may be added.
                if (!tnw) {
                    tableModel.addRow(eintragVector);

                } else {
                    String str = eintragVector.get(12).toString();
                    if (!str.startsWith("Nicht wahrgenommen")) {
                        tableModel.addRow(eintragVector);
                    }
                }
            }
            // One refresh after all rows are added, and none when the result was empty, since
            // deleteAllRecords has already fired for the cleared state.
            tableModel.fireTableDataChanged();
        }

    }

    //Methode vom holen der nicht wahrgenommenen Termine
    public static void showNichtWahrgenommenList() {
        deleteAllRecords();
        // Unlike showList and showAktuellList, this list is never filtered by tnw, because it is
        // meant to show exactly those entries.
        String s = DBHandler.holeTerNWahr();
        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<>();
                String[] eintragInfos = eintrag.split("\\$\\?");
                for (int i = 0; i < eintragInfos.length; i++) {
                    String str = eintragInfos[i];
                    if (i == 0 && str.equals("False")) {
                        eintragVector.add(Boolean.valueOf(false));
                    } else if (i == 3) {
                        eintragVector.add(Integer.parseInt(str));
                    } else if (i == 5 && str.length() == 10) {
                        try {
                            LocalDate dateTime = LocalDate.parse(str, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

                            eintragVector.add(dateTime);
                        } catch (DateTimeParseException ex) {
                            eintragVector.add(str);
                        }
                    } else if (i == 13) {
                        if (str.startsWith("Telefon")) {
                            eintragVector.add(Constants.PHONE_ICON);
                        } else if (str.startsWith("SMS")) {
                            eintragVector.add(Constants.SMS_ICON);
                        } else if (str.startsWith("E-Mail")) {
                            eintragVector.add(Constants.EMAIL_ICON);
                        } else {
                            eintragVector.add("");
                        }
                    } else {
                        eintragVector.add(str);
                    }
                }
                tableModel.addRow(eintragVector);


            }

        }
    }

    //Methode vom generieren der Combobox in der Tabelle
    public static ListExComboBox generateBox() {

        ListExComboBox bx = new ListExComboBox();
        // Being editable, the status cell also accepts typed text outside the twelve listed
        // entries.
        bx.setEditable(true);
        CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
        bx.setRenderer(comboExBoxRenderer);
        bx.setStretchToFit(true);

        bx.addItem("Erinnerung geplant");
        bx.addItem("Nicht erreicht");
        bx.addItem("Telefoniert");
        bx.addItem("SMS gesendet");
        bx.addItem("Brief gesendet");
        bx.addItem("E-Mail gesendet");
        bx.addItem("Termin vereinbart");
        bx.addItem("Termin abgesagt");
        bx.addItem("Recall erneuern");
        bx.addItem("Termin wahrgenommen");
        // This is the same text that showList and showAktuellList test with startsWith when the filter
        // flag is on.
        bx.addItem("Nicht wahrgenommen");
        bx.addItem("Recall erledigt");

        // Index 0 preselects "Erinnerung geplant" for a new edit.
        bx.setSelectedIndex(0);
        bx.setVisible(true);
        return bx;
    }

    //Methode um den Status vom checkbox von Einstellungen abzufragen
    private static Boolean showtersetting() {

        boolean result;

        String einstData = DBHandler.getterBoxValue();
        // Only an exact, case-sensitive "True" turns the filter on; "true" or any other text gives
        // false.
        if (einstData.equals("True")) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
