/*
 * Shows statistics rows in a JIDE aggregate table with row and column grand totals, bold summary
 * rows, hidden helper columns and a filterable header. The constructor stores the names of the
 * grouped columns and runs initComponents, which sets up field settings, cell styles, header popup
 * menus, mouse and key handling, and then installs the header built by prepareHeader. The PNR
 * column's renderer and field settings are set again after a table reset, at the end of a column
 * drag and after a refused move of PNR. getValueAt and the tooltips turn period values and chapter
 * numerals into readable text. The cell popup switches to the row's patient and opens M13 for it.
 */
package de.dalredor.EVAClient.module.statistik.gui.table;

import com.jidesoft.converter.CurrencyConverter;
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

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.math.NumberUtils;
import org.threeten.extra.Interval;
import org.threeten.extra.YearQuarter;

public class HESTTable extends AggregateTable {

    /**
     * Summary rows and grand total rows use this style from the cell style provider.
     * summaryPNRStyle looks the same but also carries the text "Summe" and is used only for the
     * PNR cell of subtotal rows.
     */
    private CellStyle summaryStyle;
    private CellStyle summaryPNRStyle;
    private CellStyle defaultStyle;
    /**
     * Names of the columns that aggregate groups by. They are used at start-up, by the reset
     * action, when column 1 is shown again and after a refused PNR move.
     */
    private String[] aggregatedColumns;

    /**
     * Stays null until prepareHeader runs, so initComponents has to call prepareHeader before
     * setTableHeader.
     */
    private AutoFilterTableHeader header;

    public HESTTable(TableModel tablemodel, String[] aggregatedColumns) {
        // The model goes to the superclass first, so getAggregateTableModel already exists when
        // initComponents reads its fields.
        super(tablemodel);
        this.aggregatedColumns = aggregatedColumns;
        initComponents(tablemodel);
    }

    private void initComponents(TableModel tablemodel) {
        getAggregateTableModel().getPivotDataModel().setShowGrandTotalForRow(true);
        getAggregateTableModel().getPivotDataModel().setShowGrandTotalForColumn(true);
        getAggregateTableModel().getField("Preis").setConverterContext(CurrencyConverter.CONTEXT);
        // The reset action and header drags set these two PNR values again, so a change here must
        // be made in those places too.
        getAggregateTableModel().getField("PNR").setSubtotalType(0);
        getAggregateTableModel().getField("PNR").setGrandTotalSummaryType(-2);

        aggregate(aggregatedColumns);
        // summ style
        summaryStyle = new CellStyle();
        summaryStyle.setForeground(Color.BLACK);
        summaryStyle.setBackground(Constants.SUMMARY_COLOR);
        summaryStyle.setFontStyle(Font.BOLD);
        summaryPNRStyle = new CellStyle();
        summaryPNRStyle.setText("Summe");
        summaryPNRStyle.setForeground(Color.BLACK);
        summaryPNRStyle.setBackground(Constants.SUMMARY_COLOR);
        summaryPNRStyle.setFontStyle(Font.BOLD);

        // nicht angezeigte Spalten
        setColumnVisible("Therapiebericht", false);
        setColumnVisible("Hausbesuch", false);
        setColumnVisible("Heilmittel 1", false);
        setColumnVisible("Heilmittel 2", false);
        setColumnVisible("Heilmittel 3", false);
        setColumnVisible("Ergänzendes Heilmittel", false);
        setColumnVisible("Index", false);

        defaultStyle = new CellStyle();
        // Read once and captured by the lambda, which checks each row's header state on every
        // style lookup.
        final HeaderTableModel rowHeaderModel = getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel();
        getAggregateTableModel().setCellStyleProvider((TableModel tableModel, int row, int column) -> {
            // For a subtotal row, the PNR cell gets summaryPNRStyle and every other cell gets
            // summaryStyle. The grand total row gets summaryStyle in every cell, PNR included.
            // Ordinary rows get the empty default style.
            if ((rowHeaderModel.isSubtotalRowOrColumn(row) || rowHeaderModel.isGrandTotalRowOrColumn(row))) {
                if (column == getAggregateTableModel().findColumn("PNR") && !rowHeaderModel.isGrandTotalRowOrColumn(row)) {
                    return summaryPNRStyle;
                } else {
                    return summaryStyle;
                }
            } else {
                return defaultStyle;
            }
        });

        final TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this) {
            @Override
            protected void customizeMenuItems(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                super.customizeMenuItems(header, popup, clickingColumn);
                addSeparatorIfNecessary(popup);
                // After the separator is added, this removes the menu item four places from the
                // end of the menu the superclass built. The index depends on that layout, so
                // adding or moving items earlier in the menu changes which entry is removed.
                popup.remove(popup.getComponentCount() - 4);

            }
        };
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new AggregateTablePopupMenuCustomizer());
        AggregateTableColumnChooserPopupMenuCustomizer menuCustomizer = new AggregateTableColumnChooserPopupMenuCustomizer() {

            @Override
            public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                super.customizePopupMenu(header, popup, clickingColumn);

                // The reset item sets the grouping first and only then collapses, so the collapse
                // works on the restored grouping. After that it shows all columns, hides the
                // helper columns again and puts back the PNR renderer and field settings.
                JMenuItem reset = new JMenuItem(new AbstractAction("Tabelle zurücksetzen") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        aggregate(aggregatedColumns
                        );
                        showAllColumns(HESTTable.this);
                        // nicht angezeigte Spalten
                        setColumnVisible("Therapiebericht", false);
                        setColumnVisible("Hausbesuch", false);
                        setColumnVisible("Heilmittel 1", false);
                        setColumnVisible("Heilmittel 2", false);
                        setColumnVisible("Heilmittel 3", false);
                        setColumnVisible("Ergänzendes Heilmittel", false);
                        setColumnVisible("Index", false);
                        collapseAll();
                        getColumnModel()
                                .getColumn(getAggregateTableModel().findColumn(
                                                "PNR"))
                                .setCellRenderer(
                                        new MyTableCellRenderer()
                                );

                        getAggregateTableModel().getField("PNR").setSubtotalType(0);
                        getAggregateTableModel().getField("PNR").setGrandTotalSummaryType(-2);
                    }
                });
                popup.add(reset);

            }

            @Override
            protected void hideColumn(JTable jtable, int index, Object o) {
                super.hideColumn(jtable, index, o);
                // Hiding column 0 leaves the grouping on column 1 alone and collapses it.
                if (index == 0) {
                    aggregate(new int[]{1});
                    collapseAll();
                }
            }

            @Override
            protected void showColumn(JTable jtable, int index, Object o) {
                super.showColumn(jtable, index, o);
                // Showing column 1 again brings back the configured grouping, collapsed.
                if (index == 1) {
                    aggregate(aggregatedColumns);
                    collapseAll();
                    aggregate(aggregatedColumns);
                    collapseAll();
                }
            }

        };
        // Keeps Index out of the column chooser. The column stays in the model because the cell
        // popup action reads it.
        menuCustomizer.setHiddenColumns(new int[]{getAggregateTableModel().findColumn("Index")});
        installer.addTableHeaderPopupMenuCustomizer(menuCustomizer);

        addMouseListener(new java.awt.event.MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // getSelectedColumn returns -1 when nothing is selected. A double click toggles
                // only on an aggregated column. The expanded state is read at the clicked row,
                // while expand or collapse acts on the selected row.
                if (getSelectedColumn() > -1) {
                    // if clicked two times at the same element
                    if (e.getClickCount() == 2 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {

                        if (getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isExpanded(getActualRowAt(rowAtPoint(e.getPoint())), getSelectedColumn()))
                            collapse(getActualRowAt(getSelectedRow()), getSelectedColumn()
                            );
                        else
                            expand(getActualRowAt(getSelectedRow()), getSelectedColumn()
                            );

                    }
                }
            }
        });

        // prepareHeader must come before setTableHeader, because it fills the header field.
        prepareHeader();
        setTableHeader(header);
        // set costum renderer for PNR column
        getColumnModel()
                .getColumn(getAggregateTableModel().findColumn("PNR")).setCellRenderer(
                    new MyTableCellRenderer()
            );

        // set the auto resize mode of the table
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // set the preferred table size
        setPreferredScrollableViewportSize(new Dimension(400, 400));
        initKeyListener();

        // Column widths are fitted after the renderer and column visibility are set, so the widths
        // match the visible layout.
        TableUtils.autoResizeAllColumns(this);
        // Row height scales with Statistik.skalierung. For example, 1.5 gives 40 × 1.5 = 60
        // pixels, and the int cast drops any fraction.
        setRowHeight(
                (int) (40 * Statistik.skalierung)

        );
        setSortable(true);
        setSortingEnabled(true);
    }

    /**
     * Builds the auto-filter header with its tooltip, drag, filter and click handling and stores
     * it in the header field. The caller still has to install it with setTableHeader.
     */
    public void prepareHeader() {

        header = new AutoFilterTableHeader(this) {
            @Override
            public String getToolTipText(MouseEvent me) {
                String tooltip = null;
                // Only the BVB/LHM column gets a header tooltip. Other columns return null, which
                // shows no tooltip.
                if (convertColumnIndexToModel(columnAtPoint(me.getPoint())) == getAggregateTableModel().findColumn("BVB/LHM"))
                    tooltip = "Besonderer Verordnungsbedarf/Langfristiger Heilmittelbedarf";
                return tooltip;
            }

            @Override
            public void setDraggedColumn(TableColumn column) {
                // wenn PNR verschoben wurde,
                boolean finished = draggedColumn != null && column == null;
                super.setDraggedColumn(column);
                if (finished) {
                    // PNR is found by its header value in view order, since the drag may have
                    // moved it. Its renderer and field settings are then set again.
                    for (int i = 0; i < getColumnCount(); i++) {
                        TableColumn col = getColumnModel().getColumn(i);
                        if (col.getHeaderValue().equals("PNR"))
                            col.setCellRenderer(new MyTableCellRenderer());
                    }
                    getAggregateTableModel()
                            .getField("PNR").setSubtotalType(0);
                    getAggregateTableModel()
                            .getField("PNR").setGrandTotalSummaryType(-2);
                }
            }
        };
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        header.setShowFilterNameAsToolTip(true);
        header.setReorderingAllowed(true);
        header.setAllowMultipleValues(true);
        // The center panel's filter button is shown while any filter is active and hidden once
        // none are.
        header.getFilterableTableModel().addFilterableTableModelListener((FilterableTableModelEvent event) -> {
            if (header.getFilterableTableModel().hasFilter())
                MainPanel.getCenterPanel().showFilterButon();
            else
                MainPanel.getCenterPanel().hideFilterButon();

        });
        header.setToolTipText("Test");
        header.addMouseListener(new java.awt.event.MouseAdapter() {
                                    private int fromIndex;
                                    private int toIndex;

                                    @Override
                                    public void mouseClicked(MouseEvent e) {
                                        // A header click toggles the sort on the clicked column's
                                        // model index, then turns off sorting of aggregated
                                        // columns.
                                        int columnIndex = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
                                        getSortableTableModel().toggleSortOrder(columnIndex, true);
                                        getAggregateTableModel().setSortAggregatedColumns(false);

                                    }

                                    public void mousePressed(MouseEvent me) {
                                        // fromIndex and toIndex are view column indexes, recorded
                                        // at press and at release.
                                        fromIndex = columnAtPoint(me.getPoint());
                                    }

                                    public void mouseReleased(MouseEvent me) {
                                        toIndex = columnAtPoint(me.getPoint());
                                        // Acts only when the drag starts at view column 0 and
                                        // PNR's model index is 0. For example, dragging PNR from
                                        // position 0 to 2 shows the dialog, restores the grouping
                                        // and sets the PNR renderer again. A release on column 0
                                        // does nothing.
                                        if ((fromIndex == 0) && (fromIndex == getAggregateTableModel().findColumn("PNR"))) {
                                            if (toIndex != fromIndex) {
                                                EvaOkDialog.getInstance(Statistik.evaClient).showDialog(Statistik.evaClient.getMainFrame(), getLocation(), 0, "Spaltenanordnung", "Nicht erlaubte Spaltenposition ", "Diese Spalte ist an dieser Position nicht erlaubt");
                                                aggregate(aggregatedColumns);
                                                getColumnModel()
                                                        .getColumn(getAggregateTableModel().findColumn("PNR"))
                                                        .setCellRenderer(
                                                                new MyTableCellRenderer()
                                                        );
                                            }
                                        }

                                    }
                                }

        );
    }

    /**
     * The bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they also fire while focus is in a
     * child of the table. Enter and keypad plus expand the selected row, and keypad minus
     * collapses it. Each key acts only when the selected column is aggregated.
     */
    public void initKeyListener() {

        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        ActionMap actionMap = getActionMap();

        final String enter = "ENTER";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enter);
        actionMap.put(enter, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // if column is an aggregated column
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    expand(getActualRowAt(getSelectedRow()), getSelectedColumn()
                    );

                }
            }
        });

        final String expand = "+";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), expand);
        actionMap.put(expand, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // if column is an aggregated column
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    expand(getActualRowAt(getSelectedRow()), getSelectedColumn()
                    );

                }
            }
        });
        final String collapse = "-";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), collapse);
        actionMap.put(collapse, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // if column is an aggregated column
                if (getSelectedColumn() >= 0 && getAggregateTableModel()
                        .isColumnAggregated(getSelectedColumn())) {
                    collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());

                }
            }
        });
    }

    public Icon getExpandedIcon() {
        // The icon size scales with Statistik.skalierung. For example, 1.5 gives 12 × 1.5 = 18
        // pixels square.
        int size = (int) (12 * Statistik.skalierung);
        return IconsFactory.getScaledImage(this, Constants.EXPANDED_ICON, size, size);
    }

    public Icon getCollapsedIcon() {
        int size = (int) (12 * Statistik.skalierung);
        return IconsFactory.getScaledImage(this, Constants.COLLAPSED_ICON, size, size);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        String tooltip = null;
        java.awt.Point p = e.getPoint();

        // Only cells in the Heilmittelbereich column get a tooltip. The view row is mapped with
        // getActualRowAt before the aggregate model is read.
        if (convertColumnIndexToModel(
                columnAtPoint(p)) == getAggregateTableModel().findColumn("Heilmittelbereich")
                ) {
            int rowIndex = getActualRowAt(rowAtPoint(p));
            int columnIndex = convertColumnIndexToModel(columnAtPoint(p));
            if (getAggregateTableModel().getValueAt(rowIndex, columnIndex) != null) {
                String kapitelnummer = getAggregateTableModel().getValueAt(rowIndex, columnIndex).toString();
                switch (kapitelnummer) {
                    case "I":
                        tooltip = "Maßnahmen der Physiotherapie";
                        break;
                    case "II":
                        tooltip = "Maßnahmen der Podologischen Therapie";
                        break;
                    case "III":
                        tooltip = "Maßnahmen der Stimm-, Sprech-, Sprach- und Schlucktherapie";
                        break;
                    case "IV":
                        tooltip = "Maßnahmen der Ergotherapie";
                        break;
                    case "V":
                        tooltip = "Maßnahmen der Ernährungstherapie";
                        break;

                }
            }
        }
        return tooltip;

    }

    /**
     * A failed patient switch is logged and nothing else is done. Otherwise the active plugin is
     * closed and the commands are sent to the terminal, with the index as the argument to M13.
     */
    private void switchToM13(long pid, String index) {
        try {
            Statistik.evaClient.switchToPatient(Statistik.evaClient.getUCI(), false, pid);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return;
        }

        String befehl1 = "M13 " + index;

        String befehl2 = "ls";

        String[] befehle = {befehl1,
                befehl2
        };
        Statistik.evaClient.closeActivePlugin();
        try {
            Statistik.evaClient.executeInTerminal(null, false, befehle);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf von M13", ex);
        }

    }

    /**
     * Adds a separator and a "Verordnung anzeigen" item to the cell popup. The item reads the PNR
     * and Index values of the selected row and passes them to switchToM13.
     */
    public PopupMenuCustomizer getCellPopupMenuCustomizer() {
        return (JPopupMenu jpm, Component cmpnt) -> {
            // Aktion um in die Plugin M13 zu springen
            JMenuItem showVOItem = new JMenuItem("Verordnung anzeigen");
            showVOItem.addActionListener((ActionEvent e) -> {
                int columnIndex = getAggregateTableModel().findColumn("PNR");
                // The selected view row is converted to a model row. The PNR value must be
                // non-null and parse as a number before it is cast to Long.
                int rowIndex = convertRowIndexToModel(getSelectedRow());

                if (getAggregateTableModel().getValueAt(rowIndex, columnIndex) != null) {
                    if (NumberUtils.isParsable(getAggregateTableModel().getValueAt(rowIndex, columnIndex).toString())) {
                        long pid = (Long) getAggregateTableModel().getValueAt(rowIndex, columnIndex);
                        // Index is hidden in the view but still present in the model, so its value
                        // can be read here.
                        String index = getAggregateTableModel().getValueAt(rowIndex, getAggregateTableModel().findColumn("Index")).toString();

                        switchToM13(pid, index);
                    }
                }
            });

            jpm.add(new JSeparator());
            jpm.add(showVOItem);
        };
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        Object value = super.getValueAt(rowIndex, columnIndex);
        // Only the Zeitraum column is reformatted, based on the center panel's period mode. In
        // "Quartal" mode a YearQuarter becomes "Q", the quarter number, "/" and the four-digit
        // year, for example Q3/ plus the year. In "Zeitraum" mode an Interval becomes "start -
        // end", each as dd.MM.yyyy in the system time zone. Any other mode or value type is
        // returned unchanged.
        if (convertColumnIndexToModel(columnIndex) == getAggregateTableModel().findColumn("Zeitraum")) {

            switch (MainPanel.getCenterPanel().getTimePeriod()) {
                case "Quartal":
                    DateTimeFormatter quarter = DateTimeFormatter.ofPattern("'Q'Q/yyyy");
                    if (value instanceof YearQuarter)
                        value = quarter.format((YearQuarter) value);
                    break;
                case "Zeitraum":
                    DateTimeFormatter period = DateTimeFormatter.ofPattern("dd.MM.yyyy")
                            .withZone(ZoneId.systemDefault());
                    if (value instanceof Interval)
                        value = period.format(((Interval) value).getStart()) + " - " + period.format(((Interval) value).getEnd());

                    break;
            }
        }
        return value;

    }

}
