/*
 * Displays absence days as a JIDE AggregateTable. The constructor sets summary types and groups by
 * the given columns. It then wires up a filtering, reorderable header, popup menu entries, and
 * double-click and keypad bindings that expand and collapse grouped rows. The header popup lets
 * users hide, show and reset columns, and the table re-aggregates after each change, while the
 * header's mouse listener rejects drags that cross the boundary between aggregated and plain
 * columns. getValueAt formats every cell outside the Dokukürzel column, using Zeiterfassung's
 * absence-days map, whose '$&'-separated entries supply values for collapsed rows and decide
 * between hour and day units.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.pivot.AggregateTableColumnChooserPopupMenuCustomizer;
import com.jidesoft.pivot.AggregateTablePopupMenuCustomizer;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Tabelle für die Anzeige der Abwesenheitstage
 */
public class AbsenceDaysTable extends AggregateTable {

    /**
     * Column names grouped at construction; the reset entry, re-shown model column 1 and rejected
     * column drags all re-aggregate with exactly these names, not with the current grouping.
     */
    private final String[] aggregatedColumns;
    /**
     * Created by prepareHeader, so getHeader returns null until that method has run.
     */
    private AutoFilterTableHeader header;

    /**
     * Konstruktor
     *
     * @param tablemodel        Tabellenmodell
     * @param aggregatedColumns aggregierte Spalten
     */
    public AbsenceDaysTable(TableModel tablemodel, String[] aggregatedColumns) {
        // The model must be handed to the superclass first, because initAbsenceDaysTable reads
        // fields from getAggregateTableModel().
        super(tablemodel);
        this.aggregatedColumns = aggregatedColumns;
        initAbsenceDaysTable();
    }

    /**
     * Initialisieren der Ansicht
     */
    private void initAbsenceDaysTable() {

        // Zusammenfassungsart der folgenden Spalten festlegen
        getAggregateTableModel().getField("Abwesenheit").setSummaryType(-2);
        getAggregateTableModel().getField("Krankheit").setSummaryType(-2);
        getAggregateTableModel().getField("Urlaub").setSummaryType(-2);
        // Fields are looked up by their display name, so the model must contain columns with these
        // exact names; the last three get a different summary type from the three above.
        getAggregateTableModel().getField("Urlaubsanspruch").setSummaryType(1);
        getAggregateTableModel().getField("Übernahme").setSummaryType(1);
        getAggregateTableModel().getField("Resturlaub").setSummaryType(1);

        // Grouping runs only after all summary types are set.
        aggregate(aggregatedColumns);


        // Anonymous installer that adjusts the items produced by the standard header popup.
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this) {
            @Override
            protected void customizeMenuItems(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                super.customizeMenuItems(header, popup, clickingColumn);

                addSeparatorIfNecessary(popup);
                // After the optional separator is added, this drops the component fourth from the
                // end of the popup, so the result depends on the order in which the standard items
                // are added.
                popup.remove(popup.getComponentCount() - 4);
            }
        };

        // Hinzufügen der TableHeaderPopupMenu zum Header
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new AggregateTablePopupMenuCustomizer());
        AggregateTableColumnChooserPopupMenuCustomizer columnChooserPopupMenuCustomizer = new AggregateTableColumnChooserPopupMenuCustomizer() {

            /**
             * Setzt das Popup-Menü des Headers zusammen und ergänzt den Eintrag zum Zurücksetzen der Tabelle
             *
             * @param header die Header-Komponente
             * @param popup die Popup-Komponente, die angepasst werden soll
             * @param column den Index der Spalte des Headers
             */
            @Override
            public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int column) {
                super.customizePopupMenu(header, popup, column);

                // Reset entry: it re-groups, shows all columns, clears the header filters and
                // collapses, then repeats the grouping and collapse so the table ends collapsed
                // with the constructor's grouping.
                JMenuItem resetMenuItem = new JMenuItem(new AbstractAction("Tabelle zurücksetzen") {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        aggregate(aggregatedColumns);
                        showAllColumns(AbsenceDaysTable.this);
                        getHeader().clearFilters();
                        collapseAll();
                        aggregate(aggregatedColumns);
                        collapseAll();
                    }
                });

                popup.add(resetMenuItem);
            }

            @Override
            protected void hideColumn(JTable table, int modelIndex, Object columnId) {
                super.hideColumn(table, modelIndex, columnId);

                // If the hidden column was a grouping column, it is removed from the current
                // aggregated indices and the rest are re-grouped; for example, aggregated {0,2}
                // with column 2 hidden leaves {0}.
                if (ArrayUtils.contains(getAggregateTableModel().getAggregatedColumns(), modelIndex)) {
                    int[] newAggregateColumns = ArrayUtils.removeElement(getAggregateTableModel().getAggregatedColumns(), modelIndex);
                    aggregate(newAggregateColumns);
                }
                // Collapse runs whether or not the grouping changed.
                collapseAll();
            }

            @Override
            protected void showColumn(JTable table, int modelIndex, Object columnId) {
                super.showColumn(table, modelIndex, columnId);
                // Only showing model column 1 restores the constructor's grouping, with the same
                // double aggregate-and-collapse sequence as the reset entry; other columns are
                // just shown.
                if (modelIndex == 1) {
                    aggregate(aggregatedColumns);
                    collapseAll();
                    aggregate(aggregatedColumns);
                    collapseAll();
                }
            }
        };

        installer.addTableHeaderPopupMenuCustomizer(columnChooserPopupMenuCustomizer);

        // prepareHeader has to run before setTableHeader, since it creates the header assigned
        // here.
        prepareHeader();
        setTableHeader(header);

        initKeyListener();

        // A double-click on a cell in an aggregated column toggles that group. getActualRowAt maps
        // the view row to the model row before expand or collapse is called.
        addMouseListener(new MouseAdapter() {
                             @Override
                             public void mousePressed(MouseEvent e) {
                                 // Auf- und Zuklappen der aggregierten Zeilen durch Doppelklick
                                 if (getSelectedColumn() > -1 && e.getClickCount() == 2) {
                                     if (getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                                         if (getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isExpanded(getActualRowAt(rowAtPoint(e.getPoint())), getSelectedColumn())) {
                                             collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());
                                         } else {
                                             expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
                                         }
                                     }
                                 }
                             }
                         }
        );
        // Setzt den Automatischen Größenmodus auf "AUTO_RESIZE_ALL_COLUMNS".
        // Dies bewirkt, dass beim Ändern einer Spaltenbreite alle Spalten proportional angepasst werden
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
        // Optimiert die Breite von allen Spalten innerhalb der Tabelle.
        // Die Entsprechende Cellrenderer-Komponente wird verwendet, um die Größe von jeder Spalte zu bestimmen und die optimale Spaltenbreite wird automatisch vergeben
        TableUtils.autoResizeAllColumns(this);
        // The base height of 50 is scaled and truncated by the cast; for example, a factor of 1.25
        // gives 62.5, so the rows are 62 pixels high.
        setRowHeight((int) (50 * Zeiterfassung.skalierung));
        // Computed after the column widths and row height are set, so the viewport matches the
        // sized table.
        setPreferredScrollableViewportSize(getPreferredSize());
        // The table starts collapsed; only non-admin users get it expanded again below.
        collapseAll();
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setSelectionBackground(Constants.GREEN_TITLE_COLOR);
        setSelectionForeground(Color.WHITE);
        setSortable(true);
        setSortingEnabled(true);

        // Tabelle automatisch aufklappen
        if (!Zeiterfassung.isAdmin) {
            expandAll();
        }
    }

    /**
     * Sortierung nach Spalten wird erlaubt
     * Unerlaubte Veränderung der Spaltenanordnung wird rückgängig gemacht
     */
    public void prepareHeader() {

        // A new header is built on every call and stored in the field the constructor installs.
        header = new AutoFilterTableHeader(this);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        header.setShowFilterNameAsToolTip(true);
        header.setReorderingAllowed(true);
        header.setAllowMultipleValues(true);

        // Listener that toggles sorting on click and checks column drags between press and
        // release.
        header.addMouseListener(new MouseAdapter() {

            private int fromIndex;
            private int toIndex;
            private int leftBorderIndex;
            private int rightBorderIndex;

            @Override
            public void mouseClicked(MouseEvent e) {
                // extrahiert den Index der Spalte, wo sich die Maus befindet
                int column = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
                // Sortierreihenfolge der Spalte umschalten
                getSortableTableModel().toggleSortOrder(column, true);
                // Sorting is switched on for the aggregated columns as well after each click.
                getAggregateTableModel().setSortAggregatedColumns(true);
            }

            @Override
            public void mousePressed(MouseEvent me) {
                fromIndex = columnAtPoint(me.getPoint());

                // leftBorderIndex -> letzte aggregierte Spalte
                leftBorderIndex = getAggregateTableModel().getAggregatedColumnCount() - 1;

                // rightBorderIndex -> erste nicht aggregierte Spalte
                rightBorderIndex = getAggregateTableModel().getAggregatedColumnCount();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                toIndex = columnAtPoint(me.getPoint());

                // A drag is rejected if it crosses the boundary or ends outside any column
                // (toIndex -1). With 2 aggregated columns, moving 0 to 3 fails (0<2, 3>1), moving
                // 3 to 1 fails (3>1, 1<2), and moving 0 to 1 passes.
                if ((fromIndex < rightBorderIndex && toIndex > leftBorderIndex) || (fromIndex > leftBorderIndex && toIndex < rightBorderIndex) || toIndex < 0) {
                    EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), getLocation(), 0, "Spaltenanordnung", "Nicht erlaubte Spaltenposition ", "Diese Spalte ist an dieser Position nicht erlaubt");
                    // Re-applies the constructor's grouping after the dialog, to undo the rejected
                    // move.
                    aggregate(aggregatedColumns);
                }
            }
        });
    }

    /**
     * KeyListener für Auf & Zuklappen
     */
    public void initKeyListener() {

        // These bindings fire while the table or any component inside it has focus.
        int condition = WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;

        InputMap inputMap = getInputMap(condition);
        ActionMap actionMap = getActionMap();

        // Aufklappen der gewählten Zeile durch Enter
        String enter = "ENTER";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enter);
        actionMap.put(enter, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter only expands the group, and only when the selected column is aggregated;
                // getSelectedColumn returns -1 when nothing is selected, which the check excludes.
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
                }
            }
        });

        // Aufklappen der gewählten Zeile durch +
        String plus = "+";
        // VK_ADD is the numeric keypad plus key, so the plus key on the main keyboard is not
        // bound.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), plus);
        actionMap.put(plus, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    expand(getActualRowAt(getSelectedRow()), getSelectedColumn());
                }
            }
        });

        // Zuklappen der gewählten Zeile durch -
        String minus = "-";
        // VK_SUBTRACT is the numeric keypad minus key; it collapses under the same conditions as
        // expanding.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), minus);
        actionMap.put(minus, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedColumn() >= 0 && getAggregateTableModel().isColumnAggregated(getSelectedColumn())) {
                    collapse(getActualRowAt(getSelectedRow()), getSelectedColumn());
                }
            }
        });
    }

    /**
     * Icon für Auf-Klappen
     *
     * @return Icon
     */
    public Icon getExpandedIcon() {
        // The 12-pixel icon is scaled like the rows; a factor of 1.5 gives an 18×18 icon.
        int scaleSize = (int) (12 * Zeiterfassung.skalierung);
        return IconsFactory.getScaledImage(this, Constants.EXPANDED_ICON, scaleSize, scaleSize);
    }

    /**
     * Icon für Zu-Klappen
     *
     * @return Icon
     */
    public Icon getCollapsedIcon() {
        int scaleSize = (int) (12 * Zeiterfassung.skalierung);
        return IconsFactory.getScaledImage(this, Constants.COLLAPSED_ICON, scaleSize, scaleSize);
    }

    /**
     * Returns null until prepareHeader has run; the reset entry uses it to clear filters.
     */
    public AutoFilterTableHeader getHeader() {
        return header;
    }

    /**
     * zum Bearbeiten = nein
     *
     * @param row    Zeile
     * @param column Spalte
     * @return Editierbarkeit
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only regardless of row or column.
        return false;
    }

    /**
     * Liefert den formatierten Wert einer Zelle
     *
     * @param rowIndex    Zeilenindex
     * @param columnIndex Spaltenindex
     * @return Wert
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Formatting starts from the aggregated model's raw value.
        Object value = super.getValueAt(rowIndex, columnIndex);

        // Anwendung bei zugeklappten Aggregierten Zeilen
        if (getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().isCollapsed(rowIndex, getAggregateTableModel().findColumn("Dokukürzel"))) {

            // Werte für Abwesenheit, Krankheit und Urlaub aus der Abwesenheitstage-Map lesen
            if (convertColumnIndexToModel(columnIndex) == (getAggregateTableModel().findColumn("Abwesenheit"))) {

                // The map key is the Dokukürzel cell text up to the first '(' and trimmed; for
                // example, "XY (3)" looks up "XY". For collapsed rows, Abwesenheit takes field 4
                // of the '$&'-separated entry.
                String absenceDays = Zeiterfassung.getAbsenceDaysMap().get(getValueAt(rowIndex, getAggregateTableModel().findColumn("Dokukürzel")).toString().split("\\(")[0].trim());
                value = absenceDays.split("\\$\\&")[4];
            }
            if (convertColumnIndexToModel(columnIndex) == (getAggregateTableModel().findColumn("Krankheit"))) {

                String absenceDays = Zeiterfassung.getAbsenceDaysMap().get(getValueAt(rowIndex, getAggregateTableModel().findColumn("Dokukürzel")).toString().split("\\(")[0].trim());
                // Krankheit takes field 5 of the same entry.
                value = absenceDays.split("\\$\\&")[5];
            }
            if (convertColumnIndexToModel(columnIndex) == (getAggregateTableModel().findColumn("Urlaub"))) {

                String absenceDays = Zeiterfassung.getAbsenceDaysMap().get(getValueAt(rowIndex, getAggregateTableModel().findColumn("Dokukürzel")).toString().split("\\(")[0].trim());
                // Urlaub takes field 0 of the same entry.
                value = absenceDays.split("\\$\\&")[0];
            }

        }

        // Anwendung für verschieden Spalten (zugeklappt & aufgeklappt)
        if (value != null && convertColumnIndexToModel(columnIndex) != getAggregateTableModel().findColumn("Dokukürzel")) {

            // Der Wert ".5" wird als "0.5" angezeigt
            if (value.toString().equals(".5")) {
                value = "0.5";
            }

            // Same key derivation as above; field 6 of this entry selects hours or days for the
            // whole row.
            String absenceDays = Zeiterfassung.getAbsenceDaysMap().get(getValueAt(rowIndex, getAggregateTableModel().findColumn("Dokukürzel")).toString().split("\\(")[0].trim());

            // Anzeige in Stunden, wenn das entsprechende Feld gesetzt ist, sonst in Tagen
            if (absenceDays.split("\\$\\&")[6].equals("1") && convertColumnIndexToModel(columnIndex) != getAggregateTableModel().findColumn("Abwesenheit") && convertColumnIndexToModel(columnIndex) != getAggregateTableModel().findColumn("Krankheit")) {
                // Die Werte werden auf 2 Nachkommasstellen gerundet
                if (NumberUtils.isCreatable(value.toString())) {
                    // Only values NumberUtils accepts as numbers are rounded; for example, "7.456"
                    // becomes 7.46 via Helpers.round, then "7.46 Stunden".
                    value = Helpers.round(Double.valueOf(value.toString()), 2);
                }
                value = value + " Stunden";
            } else {
                if (value.toString().isEmpty()) {
                    // An empty value is displayed as "0 Tage" instead of " Tage".
                    value = 0;
                }
                value = value + " Tage";
            }
        }
        return value;
    }

    /**
     * Für ToolTips
     *
     * @param me Maus-Ereignis
     * @return Tooltip-Text
     */
    @Override
    public String getToolTipText(MouseEvent me) {
        Object value = getValueAt(rowAtPoint(me.getPoint()), columnAtPoint(me.getPoint()));
        // Tooltips show the same unit-suffixed text as the cell, and no tooltip appears for null
        // or empty values.
        return value != null && !value.toString().isEmpty() ? value.toString() : null;
    }
}
