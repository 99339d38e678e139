/*
 * Shows the recall entries of the patient whose id is in Recall.patientID as a sortable table, and
 * reloads it on request. showSinglePatList asks DBHandler.holePatDaten for one record per line
 * with fields separated by "$?", turns each record into a row, and appends a delete icon as the
 * last cell. The table, model and saved selection are static, so initComponent has to run once
 * before showSinglePatList or getEinTableModel is used from other code. A cell style provider
 * colours the due-date and next-appointment cells by comparing them with today. A header click
 * sorts the rows by date, a click on the delete column removes an entry after confirmation, and a
 * popup-trigger click opens the panel's context menu.
 */
package de.dalredor.EVAClient.module.recall.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.RecallEinzelPatPanel;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.DateStringComparator;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * SinglePatientTable is the class for the table ShowSinglePatTable.
 * 
 */
public class SinglePatientTable {

    public final EVAClientInterface evaClient;

    /**
     * Static so that showSinglePatList and other code can reach the table without an instance;
     * each new instance replaces it.
     */
    public static SortableTable table;

    /**
     * Shared with getEinTableModel and showSinglePatList; it is refilled in place, so the table
     * keeps the same model.
     */
    public static EinzelPatTableModel tableModel;

    public JScrollPane scroll;

    private CellStyle todayStyle, todayappointmentStyle, overdatedStyle, overdatedStyle2, defaultStyle, leftStylePNR,
            centerStylePNR, centerStyleCol;
    /**
     * Holds the selection saved at the start of showSinglePatList, so it can be restored after the
     * rows are rebuilt.
     */
    private static int[] tableSelection;

    /**
     * SinglePatientTable method is the constructor of the class for table
     * initialisation.
     * 
     * @param evaClient
     */
    public SinglePatientTable(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponent();
    }

    /**
     * getEinTableModel method get the table model.
     * 
     * @return the table model
     */
    public static EinzelPatTableModel getEinTableModel() {
        return tableModel;
    }

    /**
     * this method initialise the table, all the column names and the
     * data that should be displayed in the table
     */
    private void initComponent() {

        todayStyle = new CellStyle();
        todayStyle.setBackground(Color.CYAN);
        todayStyle.setFontStyle(Font.BOLD);

        todayappointmentStyle = new CellStyle();
        todayappointmentStyle.setBackground(new Color(142, 199, 96));
        todayappointmentStyle.setFontStyle(Font.BOLD);

        leftStylePNR = new CellStyle();
        leftStylePNR.setBackground(new Color(142, 199, 96));
        leftStylePNR.setFontStyle(Font.BOLD);
        leftStylePNR.setHorizontalAlignment(SwingConstants.LEFT);

        centerStylePNR = new CellStyle();
        centerStylePNR.setHorizontalAlignment(SwingConstants.LEFT);

        centerStyleCol = new CellStyle();
        centerStyleCol.setHorizontalAlignment(SwingConstants.CENTER);

        defaultStyle = new CellStyle();

        overdatedStyle = new CellStyle();
        overdatedStyle.setFontStyle(Font.BOLD);
        overdatedStyle.setForeground(Constants.ABAROT);

        overdatedStyle2 = new CellStyle();
        overdatedStyle2.setFontStyle(Font.BOLD);
        overdatedStyle2.setBackground(new Color(238, 180, 180));

        // The eleven headers match the ten fields of a record plus the delete icon added in
        // showSinglePatList, so indices 5 and 10 used below refer to "Nächster Termin" and
        // "Eintrag löschen".
        Vector<String> columnNames = new Vector<String>();
        columnNames.add("Eintrag-Nr.");
        columnNames.add("Erstelldatum");
        columnNames.add("Recallart");
        columnNames.add("Fälligkeitsdatum");
        columnNames.add("Bemerkung");
        columnNames.add("Nächster Termin");
        columnNames.add("Letzte Kontaktaufnahme");
        columnNames.add("Kontaktversuche");
        columnNames.add("Status");
        columnNames.add("Kontaktmethode");
        columnNames.add("Eintrag löschen");

        Vector<Vector<Object>> data = new Vector<Vector<Object>>();

        // Starts empty; the rows are only added by the showSinglePatList call at the end of
        // initComponent.
        tableModel = new EinzelPatTableModel(data, columnNames);

        table = new SortableTable(tableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                String tooltip = "";
                // The tooltip is looked up for the row under the pointer, using its entry number
                // from column 0.
                int rowIndex = table.rowAtPoint(e.getPoint());
                String eid = table.getValueAt(rowIndex, 0).toString();
                String val = table.getValueAt(rowIndex, 5).toString();
                // DBHandler is called on every tooltip request, even when the pointer is not over
                // column 5.
                tooltip = DBHandler.getTerminInfo(Recall.patientID, eid);

                // Text is shown only when the row has a next appointment and the lookup found
                // something, and only over column 5; in every other case null means no tooltip.
                if (!val.isEmpty() && !tooltip.equals("")) {
                    if (table.columnAtPoint(e.getPoint()) == 5) {
                        return tooltip;
                    }
                }
                return null;

            }
        };

        table.setCellStyleProvider(new CellStyleProvider() {

            // The format and both calendars are created once and reused for every cell, so this
            // provider is used from the event thread only; SimpleDateFormat is not thread-safe.
            // todayStart is set to the current time on each call and then reset to midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            Calendar cal = Calendar.getInstance();
            Calendar todayStart = Calendar.getInstance();

            @Override
            public CellStyle getCellStyleAt(TableModel tm, int row, int col) {

                // Styles are chosen by model column; null cells and columns other than 3 and 5
                // fall through to defaultStyle.
                Object value = tm.getValueAt(row, col);

                if (value != null) {
                    if (col == 5) {
                        // Only the text before the first " - " is parsed, so a value such as
                        // "dd.MM.yyyy - more text" is compared by its date alone.
                        String bisDateTable = (value.toString().split(" - "))[0];
                        if (!bisDateTable.isEmpty()) {

                            // todayStart is set to midnight so that it matches what sdf.parse
                            // returns for today's date; Calendar.equals also compares calendar
                            // settings, which agree here because both come from
                            // Calendar.getInstance().
                            todayStart.setTimeInMillis(System.currentTimeMillis());
                            todayStart.set(Calendar.HOUR_OF_DAY, 0);
                            todayStart.set(Calendar.MINUTE, 0);
                            todayStart.set(Calendar.SECOND, 0);
                            todayStart.set(Calendar.MILLISECOND, 0);
                            try {
                                cal.setTime(sdf.parse(bisDateTable));
                            } catch (ParseException ex) {
                                // An unparsable date is logged and the cell keeps the default
                                // style instead of stopping the render.
                                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                return defaultStyle;
                            }

                            // An appointment on today's date gets the green bold style.
                            if (cal.equals(todayStart)) {

                                return (col == 0 ? leftStylePNR : todayappointmentStyle);
                            }

                            // Check ob ueberfaellig oder heutig und dann formatieren
                            else if (cal.before(todayStart) && !cal.equals(todayStart) && col == 5) {
                                // An appointment before today gets the bold style with a reddish
                                // background.
                                return overdatedStyle2;
                            }
                        }
                    }

                    else if (col == 3) {
                        // The due-date column holds only a date, so its whole text is parsed.
                        String bisDateTable = value.toString();
                        todayStart.setTimeInMillis(System.currentTimeMillis());
                        todayStart.set(Calendar.HOUR_OF_DAY, 0);
                        todayStart.set(Calendar.MINUTE, 0);
                        todayStart.set(Calendar.SECOND, 0);
                        todayStart.set(Calendar.MILLISECOND, 0);
                        try {
                            cal.setTime(sdf.parse(bisDateTable));
                        } catch (ParseException ex) {
                            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                            return defaultStyle;
                        }

                        // Check ob ueberfaellig oder heutig und dann formatieren
                        if (cal.before(todayStart) && !cal.equals(todayStart)) {
                            if (col == 3) {
                                return overdatedStyle;
                            } else if (col == 0) {
                                return centerStylePNR;
                            }
                        }

                        else {
                            // A due date equal to today's midnight is drawn bold on cyan.
                            if (cal.equals(todayStart)) {
                                if (col == 3) {
                                    return todayStyle;
                                } else if (col == 0) {
                                    return centerStylePNR;
                                }
                            } else if (cal.after(todayStart)) {
                                if (col == 0) {
                                    return centerStylePNR;
                                } else if (col == 10) {
                                    return centerStyleCol;
                                }
                            }
                        }
                    }

                }

                // Covers null values, the other columns, and dates after today.
                return defaultStyle;
            }

        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // columnAtPoint gives a view index; since header reordering is turned off, view
                // column 10 is always the delete column.
                if (table.columnAtPoint(e.getPoint()) == 10) {
                    String answer = JnaDialog.getInstance(evaClient).showDialog(table, null, "Recall",
                            null, "<html>" + "Möchten Sie den ausgewählten Eintrag wirklich löschen?" + "<br></html>",
                            "2", false, null);

                    // Only the answer "2" deletes; getValueAt reads by view row, so the entry
                    // number is right even while the table is sorted.
                    if (answer.equals("2")) {
                        String eintragID = table.getValueAt(table.rowAtPoint(e.getPoint()), 0).toString();
                        DBHandler.delete(Recall.patientID, eintragID);
                        // The table is rebuilt from the database so the deleted entry disappears.
                        showSinglePatList();
                    }
                    if (answer.equals("1")) {
                        return;
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The popup is checked on release because on some platforms the popup trigger
                // comes with the release event rather than the press.
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    int column = table.columnAtPoint(e.getPoint());
                    // The row under the pointer is selected first, so the popup actions work on
                    // that row and not on an older selection.
                    if (!table.isRowSelected(row))
                        table.changeSelection(row, column, false, false);
                    RecallEinzelPatPanel.tablepopup.show(e.getComponent(), e.getX(), e.getY());
                }

            }
        });

        // This sorter replaces the table's default ordering, so the comparators below decide how
        // those columns sort.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());

        // create date comparator
        DateStringComparator dateStringCompararatorCreateDate = new DateStringComparator("dd.MM.yyyy");
        // Dates in "dd.MM.yyyy" text would sort by day first if compared as strings; the
        // comparator orders columns 1, 3 and 5 by date instead.
        sorter.setComparator(1, dateStringCompararatorCreateDate);
        sorter.setComparator(3, dateStringCompararatorCreateDate);
        sorter.setComparator(5, dateStringCompararatorCreateDate);

        sorter.addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(RowSorterEvent e) {
                // After a header click the selected row may move out of view; invokeLater scrolls
                // to it after the sort has been applied.
                if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED && table.getSelectedRow() > -1) {
                    SwingUtilities.invokeLater(() -> {
                        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true));
                    });
                }
            }
        });
        table.setRowSorter(sorter);

        table.setOptimized(true);
        // The columns and their setup are not rebuilt from the model when it reports a change.
        table.setAutoCreateColumnsFromModel(false);
        // Fixed column order keeps the view indices used by the mouse listener equal to the model
        // indices.
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] { Constants.ETBACKGROUND1,
                Constants.LCOLOR }));

        table.setSelectionBackground(Constants.EBACKGROUND2);
        table.setSelectionForeground(Color.WHITE);
        table.setGridColor(Color.WHITE);
        // Single selection is what the popup, the delete action and the saved selection work with.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The row height is the font height plus five pixels, so it follows the font in use.
        table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 5);
        table.setColumnAutoResizable(true);
        table.requestFocus();

        scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(Color.WHITE);
        table.getTableHeader().repaint();
        // Fills the table for the current patient right after setup.
        showSinglePatList();
    }

    /**
     * showSinglePatList method reload the single patient table. This method
     * delete all the records in the table and reload it with the data from
     * patient file
     */
    public static void showSinglePatList() {
        // The selection is saved before the rows are removed, because removing them clears it.
        tableSelection = TableUtils.saveSelection(table);
        deleteAllRecords();

        ImageIcon[] icons = new ImageIcon[1];
        // The same icon object is put into the delete column of every row.
        icons[0] = Icons.getImageIcon("16", "actions", "list-remove-user");

        // Each line of the result is one entry with fields separated by "$?"; an empty string
        // leaves the table empty.
        String s = DBHandler.holePatDaten(Recall.patientID);

        if (!s.isEmpty()) {
            String[] splitEinträge = s.split("\n");
            for (String eintrag : splitEinträge) {
                Vector<Object> eintragVector = new Vector<Object>();

                String[] eintragInfos = eintrag.split("\\$\\?");
                // Lines with fewer than ten fields are skipped, so every added row has at least
                // the ten data columns.
                if (eintragInfos.length > 9)
                {

                    for (int i = 0; i < eintragInfos.length; i++) {
                        String str = eintragInfos[i];
                        if (i == 0) {
                            // The entry number is stored as an Integer so it sorts numerically; a
                            // non-numeric first field throws NumberFormatException.
                            eintragVector.add(Integer.parseInt(str));
                        } else if (i == 9) {
                            // The contact method is shown as an icon chosen by the text's prefix;
                            // any other value gives an empty cell.
                            if (str.startsWith("Telefon")) {
                                eintragVector.add(Constants.PHONE_ICON);
                            } else if (str.startsWith("SMS")) {
                                eintragVector.add(Constants.SMS_ICON);
                            } else if (str.startsWith("E-Mail")) {
                                eintragVector.add(Constants.EMAIL_ICON);
                            } else {
                                eintragVector.add("");
                            }

                        }

                        else {
                            eintragVector.add(str);
                        }
                    }
                    // The delete icon comes after all fields; a record of ten fields gives eleven
                    // cells, the last at index 10.
                    eintragVector.add(icons[0]);

                    tableModel.addRow(eintragVector);
                }
            }
            // The selection is restored only when the database returned data.
            TableUtils.loadSelection(table, tableSelection, true);
        }
    }

    /**
     * deleteAllRecords method delete all the records in the table
     */
    private static void deleteAllRecords() {
        // Rows are removed from the last to the first so that the remaining indices stay valid
        // during removal.
        for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
            tableModel.removeRow(i);
        }
        tableModel.getDataVector().removeAllElements();
        // One data-changed event makes the table redraw after the data vector has been cleared.
        tableModel.fireTableDataChanged();
    }

}
