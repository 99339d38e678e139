/*
 * Shows time-profile statistics in a JIDE aggregate (pivot) table that groups rows by the given
 * columns and adds subtotal and grand-total rows. The constructor first asks the server for the
 * day and quarter time frames of "ALLE" for the first date. It then aggregates and runs
 * initZeitprofilTable, which sets up field summaries, cell styles, header popup menus, mouse and
 * key expand/collapse, and the filtering header, in that order. getValueAt formats date and
 * quarter values for display. Tooltips on the Ziffer column load the digit's description through
 * DataSourceHandler.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModelEvent;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.pivot.AggregateTableColumnChooserPopupMenuCustomizer;
import com.jidesoft.pivot.AggregateTablePopupMenuCustomizer;
import com.jidesoft.pivot.HeaderTableModel;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.threeten.extra.YearQuarter;

/**
 * Tabelle fuer das Zeitprofil
 */
public class ZeitprofilTable extends AggregateTable {

    /**
     * Styles built once in initZeitprofilTable and returned by the cell style provider for summary
     * rows, for rows over 100 percent, and for all other cells.
     */
    private CellStyle summaryStyle;
    private CellStyle tooHighStyle;
    private CellStyle defaultStyle;
    private AutoFilterTableHeader header;

    /**
     * Kept so that the reset menu entry and showColumn can restore the original grouping later.
     */
    private String[] aggregatedColumns;
    /**
     * The first entry is the default date for the server queries and the style provider, so the
     * array must not be empty.
     */
    private String[] dates;
    /**
     * Overwritten by the cell style provider on every style lookup, so they only hold the values
     * of the last cell styled.
     */
    private String akz;
    private String date;

    private double zeitrahmenQuartal;
    private double zeitrahmenTag;

    /**
     * Frame values for the AKZ "ALLE", fetched once in the constructor from dates[0].
     */
    private double zeitrahmenTagAlle;
    private double zeitrahmenQuartalAlle;

    /**
     * Konstruktor der Klasse
     *
     * @param tablemodel Model fuer die Tabelle
     * @param aggregatedColumns Spalten in denen aggregiert werden soll
     * @param dates Daten
     */
    public ZeitprofilTable(TableModel tablemodel, String[] aggregatedColumns, String[] dates) {
        super(tablemodel);

        this.aggregatedColumns = aggregatedColumns;
        this.dates = dates;

        // Runs before aggregation; an empty dates array throws ArrayIndexOutOfBoundsException
        // here.
        zeitrahmenQuartalAlle = getZeitrahmenQuartal("ALLE", dates[0]);
        zeitrahmenTagAlle = getZeitrahmenTag("ALLE", dates[0]);

        // Grouping must exist before initZeitprofilTable, which configures the fields and
        // subtotals of the aggregated model.
        this.aggregate(this.aggregatedColumns);

        initZeitprofilTable();
    }

    /**
     * Initialisiert die Tabelle
     */
    private void initZeitprofilTable() {

        getAggregateTableModel().setShowGrandTotal(true);

        // Quartal is the only field checked for null. Every other field named below must exist in
        // the model, because getField's result is used directly.
        if (getAggregateTableModel().getField("Quartal") != null) {
            getAggregateTableModel().getField("Quartal").setSubtotalType(0);
        }
        getAggregateTableModel().getField("AKZ").setSubtotalType(0);
        getAggregateTableModel().getField("Datum").setSubtotalType(0);

        // The summary type codes set per field decide what appears in subtotal and grand-total
        // rows for that column.
        getAggregateTableModel().getField("Mindest-Dauer (in Minuten)").setGrandTotalSummaryType(-2);
        getAggregateTableModel().getField("Mindest-Dauer (in Minuten)").setSummaryType(-2);

        getAggregateTableModel().getField("%").setGrandTotalSummaryType(-2);
        getAggregateTableModel().getField("%").setSummaryType(-1);

        getAggregateTableModel().getField("Ziffer").setGrandTotalSummaryType(-2);
        getAggregateTableModel().getField("Ziffer").setSummaryType(-2);

        getAggregateTableModel().getField("Aufschlag Ordinations-Komplex").setGrandTotalSummaryType(-2);
        getAggregateTableModel().getField("Aufschlag Ordinations-Komplex").setSummaryType(-2);

        getAggregateTableModel().getField("Zeitrahmen Quartal").setGrandTotalSummaryType(-2);
        getAggregateTableModel().getField("Zeitrahmen Quartal").setSubtotalSummaryType(1);
        getAggregateTableModel().getField("Zeitrahmen Quartal").setSummaryType(1);

        getAggregateTableModel().getField("Zeitrahmen Tag").setGrandTotalSummaryType(-2);
        getAggregateTableModel().getField("Zeitrahmen Tag").setSubtotalSummaryType(1);
        getAggregateTableModel().getField("Zeitrahmen Tag").setSummaryType(1);

        summaryStyle = new CellStyle();
        summaryStyle.setForeground(Color.BLACK);
        summaryStyle.setBackground(Constants.SUMMARY_COLOR);
        summaryStyle.setFontStyle(Font.BOLD);

        summaryStyle.setHorizontalAlignment(SwingConstants.RIGHT);

        tooHighStyle = new CellStyle();
        tooHighStyle.setForeground(Color.BLACK);
        tooHighStyle.setBackground(Color.RED);
        tooHighStyle.setFontStyle(Font.BOLD);

        tooHighStyle.setHorizontalAlignment(SwingConstants.RIGHT);

        defaultStyle = new CellStyle();

        // Read once and captured by the style provider to tell subtotal and grand-total rows apart
        // from data rows.
        HeaderTableModel rowHeaderModel = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel();

        getAggregateTableModel().setCellStyleProvider((model, rowIndex, columnIndex) -> {

            // Defaults to the first date. With several dates, a non-null Quartal value of the row
            // is converted by getFormatDateForDB; a value without "Q" or "/" yields an empty
            // string.
            date = dates[0];
            if (dates.length > 1) {
                if (model.getValueAt(rowIndex, getAggregateTableModel().findColumn("Quartal")) != null) {
                    date = model.getValueAt(rowIndex, getAggregateTableModel().findColumn("Quartal")).toString();
                    date = getFormatDateForDB(date);
                }
            }

            // Uses this table's getValueAt override rather than the provider's model, and falls
            // back to "ALLE" when the row has no AKZ.
            akz = getValueAt(rowIndex, getAggregateTableModel().findColumn("AKZ")) != null ? getValueAt(rowIndex, getAggregateTableModel().findColumn("AKZ")).toString() : "ALLE";

            if (model.getValueAt(rowIndex, getAggregateTableModel().findColumn("%")) != null) {

                // The % column must hold Double values, because the cast unboxes them; null was
                // excluded just above.
                double percentValue = (double) model.getValueAt(rowIndex, getAggregateTableModel().findColumn("%"));

                // Red styling only marks the Gesamt-Dauer and % cells and wins over summary
                // styling. For example, a subtotal row with 120 percent shows these two cells red
                // and its other cells in the summary style.
                if ((getAggregateTableModel().getColumnName(columnIndex).equals("Gesamt-Dauer (in Minuten)") || getAggregateTableModel().getColumnName(columnIndex).equals("%")) && (percentValue > 100)) {
                    return tooHighStyle;
                }
            }

            if (rowHeaderModel.isSubtotalRowOrColumn(rowIndex) || rowHeaderModel.isGrandTotalRowOrColumn(rowIndex)) {
                return summaryStyle;
            } else {
                return defaultStyle;
            }
        });

        /* Popup-Menu */
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(ZeitprofilTable.this) {
            @Override
            protected void customizeMenuItems(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                super.customizeMenuItems(header, popup, clickingColumn);
            }
        };

        // Customizers are applied in the order added: auto-resize items, aggregate-table items,
        // then the column chooser with its reset entry.
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new AggregateTablePopupMenuCustomizer());

        AggregateTableColumnChooserPopupMenuCustomizer menuCustomizer = new AggregateTableColumnChooserPopupMenuCustomizer() {
            @Override
            public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                super.customizePopupMenu(header, popup, clickingColumn);
                // Reset restores the constructor's grouping, unhides every column and collapses
                // all groups. The aggregate-and-show pair runs twice before collapsing.
                JMenuItem reset = new JMenuItem(new AbstractAction("Tabelle zur\u00fccksetzen") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        aggregate(aggregatedColumns);
                        showAllColumns(ZeitprofilTable.this);
                        aggregate(aggregatedColumns);
                        showAllColumns(ZeitprofilTable.this);
                        collapseAll();
                    }
                });
                popup.add(reset);
            }

            /* Overriden methods */
            @Override
            protected void hideColumn(JTable jtable, int i, Object o) {
                super.hideColumn(jtable, i, o);
                // After hiding the first view column, regroups on model column 0 if AKZ is now
                // first and on column 1 otherwise, then collapses all groups.
                if (i == 0) {
                    if (ZeitprofilTable.this.getColumnName(0).equals("AKZ")) {
                        aggregate(new int[]{0});
                    } else {
                        aggregate(new int[]{1});
                    }
                    collapseAll();
                }
            }

            @Override
            protected void showColumn(JTable jtable, int i, Object o) {
                super.showColumn(jtable, i, o);
                // Showing view column 1 restores the full grouping from aggregatedColumns and
                // collapses it.
                if (i == 1) {
                    aggregate(aggregatedColumns);
                    collapseAll();
                    aggregate(aggregatedColumns);
                    collapseAll();
                }
            }
        };
        installer.addTableHeaderPopupMenuCustomizer(menuCustomizer);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A double click on an aggregated column toggles the group. Its expansion state is
                // read at the clicked row, while expand or collapse acts on the selected row.
                if (getSelectedColumn() > -1 && e.getClickCount() == 2
                        && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    if (getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isExpanded(getActualRowAt(rowAtPoint(e.getPoint())), getSelectedColumn())) {
                        collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());
                    } else {
                        expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
                    }
                }
            }
        });

        // prepareHeader assigns the header field, so it must run before setTableHeader uses it.
        prepareHeader();

        this.setTableHeader(header);

        initKeyListener();

        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
        setPreferredScrollableViewportSize(new Dimension(400, 400));
        TableUtils.autoResizeAllColumns(this);
        
        setSortable(true);
        setSortingEnabled(true);
        // Row height scales with Statistik.skalierung; for example, a factor of 1.5 gives 60
        // pixels.
        setRowHeight((int) (40 * Statistik.skalierung));
    }

    /**
     * Gibt das expanded Icon zurueck
     *
     * @return Icon
     */
    public Icon getExpandedIcon() {
        // The icon edge scales with Statistik.skalierung; for example, 1.5 gives 18 pixels,
        // truncated by the int cast.
        int size = (int) (12 * Statistik.skalierung);
        return IconsFactory.getScaledImage(this, Constants.EXPANDED_ICON, size, size);
    }

    /**
     * Gibt das collapse Icon zurueck
     *
     * @return Icon
     */
    public Icon getCollapsedIcon() {
        int size = (int) (12 * Statistik.skalierung);
        return IconsFactory.getScaledImage(this, Constants.COLLAPSED_ICON, size, size);
    }

    /**
     * Bereitet den Header vor
     */
    public void prepareHeader() {
        // A new filtering header replaces the default one and supports multi-value filters and
        // column reordering.
        header = new AutoFilterTableHeader(this);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        header.setShowFilterNameAsToolTip(true);
        header.setReorderingAllowed(true);
        header.setAllowMultipleValues(true);

        // Each change of the filter state shows the center panel's filter button while any filter
        // is active and hides it once none is.
        header.getFilterableTableModel().addFilterableTableModelListener((FilterableTableModelEvent ev) -> {
            if (header.getFilterableTableModel().hasFilter()) {
                MainPanel.getCenterPanel().showFilterButon();
            } else {
                MainPanel.getCenterPanel().hideFilterButon();
            }
        });
    }

    /**
     * Initialisiert die Key Listener der Tabelle
     */
    public void initKeyListener() {
        // This condition makes the bindings fire while focus is on the table or on one of its
        // children, such as a cell editor.
        int condition = WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        InputMap inputMap = getInputMap(condition);
        ActionMap actionMap = getActionMap();

        // use ENTER and + to expand rows and - to collapse rows
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        // ENTER only expands the selected group, and only when the selected column is aggregated.
        // An unselected column (-1) is ignored.
        actionMap.put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
                }
            }
        });
        String expand = "+";
        // VK_ADD and VK_SUBTRACT are the numeric keypad plus and minus keys, so the main-keyboard
        // keys are not bound.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), expand);
        actionMap.put(expand, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
                }
            }
        });

        String collapse = "-";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), collapse);
        actionMap.put(collapse, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());
                }
            }
        });
    }

    @Override
    public String getToolTipText(MouseEvent e) {

        // Stays null outside the Ziffer column or when no description is found, so Swing shows no
        // tooltip.
        String tooltip = null;
        Point p = e.getPoint();
        int rowIndex;

        // Compares model indices, so the check still matches after the user reorders columns.
        if (convertColumnIndexToModel(columnAtPoint(p)) == getAggregateTableModel().findColumn("Ziffer")) {

            // Maps the view row to the aggregate model's row before reading the Ziffer value.
            rowIndex = getActualRowAt(rowAtPoint(p));

            try {
                if ((getAggregateTableModel().getValueAt(rowIndex, getAggregateTableModel().findColumn("Ziffer"))) != null) {

                    String ziffer = getAggregateTableModel().getValueAt(rowIndex, getAggregateTableModel().findColumn("Ziffer")).toString();
                    if (ziffer != null && !ziffer.isEmpty()) {
                        tooltip = DataSourceHandler.getZiffernBeschreibung("EBM", ziffer);
                    }
                }
                // A null description stays null (no tooltip), while an empty one is replaced by a
                // fixed text.
                if (tooltip != null && tooltip.isEmpty()) {
                    tooltip = "Keine Beschreibung vorhanden";
                }
            } catch (RuntimeException e1) {
                // Runtime failures while loading the description are logged, and the tooltip stays
                // as it was.
                Statistik.evaClient.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
            }
        }
        return tooltip;
    }

    /**
     * Ermittelt den Zeitrahmen fuer den Tag durch einen Call
     *
     * @param akz AKZ
     * @param date Datum
     * @return Zeitrahmen als Double
     */
    private double getZeitrahmenTag(String akz, String date) {
        // Stays 0.0 when the remote call fails. A reply that is not a number propagates as
        // NumberFormatException, since only remote and execution errors are caught.
        double zeitrahmen = 0.0;

        // Missing or empty parameters fall back to "1" for ANZARZT and "0" for MZTA.
        String anzArzt = Statistik.lsParams.get("ZEITPROF,ANZARZT") != null && !Statistik.lsParams.get("ZEITPROF,ANZARZT").isEmpty() ? Statistik.lsParams.get("ZEITPROF,ANZARZT") :"1";
        String mzta = Statistik.lsParams.get("ZEITPROF,MZTA") != null && !Statistik.lsParams.get("ZEITPROF,MZTA").isEmpty() ? Statistik.lsParams.get("ZEITPROF,MZTA") : "0";
        // Doubling quotes keeps the AKZ inside the quoted string argument of the command. For
        // example, A"B becomes A""B.
        akz = akz.replace("\"", "\"\"");

        // Date and AKZ go in as quoted strings, while MZTA and ANZARZT are inserted unquoted as
        // numbers; the reply is written back and parsed.
        String command = "W $$MZTA^SLNEU5(\"\u00a7\",\"" + date + "\"," + mzta + "," + anzArzt + ",\"" + akz + "\")";
        try {
            zeitrahmen = Double.parseDouble(Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command));
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        return zeitrahmen;
    }

    /**
     * Ermittelt den Zeitrahmen fuer das Quartal durch einen Call
     *
     * @param akz AKZ
     * @param date Datum
     * @return Zeitrahmen als Double
     */
    private double getZeitrahmenQuartal(String akz, String date) {
        // Same flow as getZeitrahmenTag, but with the MZQA parameter and routine, and 0.0 when the
        // call fails.
        double zeitrahmen = 0.0;

        String anzArzt = Statistik.lsParams.get("ZEITPROF,ANZARZT") != null && !Statistik.lsParams.get("ZEITPROF,ANZARZT").isEmpty() ? Statistik.lsParams.get("ZEITPROF,ANZARZT") :"1";
        String mzqa = Statistik.lsParams.get("ZEITPROF,MZQA") != null && !Statistik.lsParams.get("ZEITPROF,MZQA").isEmpty() ? Statistik.lsParams.get("ZEITPROF,MZQA") : "0";
        akz = akz.replace("\"", "\"\"");

        // Builds the quarter command from the same arguments as the day version, with MZQA in
        // place of MZTA.
        String command = "W $$MZQA^SLNEU5(\"\u00a7\",\"" + date + "\"," + mzqa + "," + anzArzt + ",\"" + akz + "\")";

        try {
            zeitrahmen = Double.parseDouble(Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command));
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        return zeitrahmen;
    }

    /**
     * Formatiert das Datum in ein DB Format um
     *
     * @param date Datum
     * @return Formatiertes Datum
     */
    private String getFormatDateForDB(String date) {
        // Stays empty unless the input contains "Q" and a "/" separator.
        String formattedDate = "";

        String[] splitQuarter = date.split("/");
        if (date.contains("Q")) {
            if (splitQuarter.length > 1) {
                // Rebuilds Q<q>/<yyyy> as "Q" plus the last two year digits plus the quarter. For
                // example, quarter 2 of a year ending in 19 gives Q192. The year part needs at
                // least four characters, or substring throws.
                formattedDate = "Q" + splitQuarter[1].substring(2, 4) + splitQuarter[0].substring(1);
            }
        }
        return formattedDate;
    }

    @Override

    public Object getValueAt(int rowIndex, int columnIndex) {

        // Only display values change here; the underlying model keeps its LocalDate and
        // YearQuarter objects.
        Object value = super.getValueAt(rowIndex, columnIndex);

        // Columns are matched by model index, so the formatting follows the Datum and Quartal
        // columns wherever the user moves them.
        if (convertColumnIndexToModel(columnIndex) == getAggregateTableModel().findColumn("Datum")) {
            DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            if (value instanceof LocalDate) {
                value = day.format((LocalDate) value);
            }
        } else if (convertColumnIndexToModel(columnIndex) == getAggregateTableModel().findColumn("Quartal")) {
            // Produces text such as Q3/ followed by the four-digit year, the form
            // getFormatDateForDB expects when it splits on "/".
            DateTimeFormatter quarter = DateTimeFormatter.ofPattern("'Q'Q/yyyy");
            if (value instanceof YearQuarter) {
                value = quarter.format((YearQuarter) value);
            }
        }

        return value;
    }
    
    @Override
    public void setAggregatedColumns(String[] columns) {
        super.setAggregatedColumns(columns);
        for (String s : columns) {
        }
    }
}
