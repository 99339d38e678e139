/*
 * Shows the patients whose lab findings have not yet been uploaded to the ePA, in a sortable,
 * filterable and searchable table. The user can check rows to upload them, delete them from the
 * list, or open one patient's lab sheet. showList() runs a SwingWorker that asks the server for
 * the list, reads it from a temporary global, fills LaborPdfTableModel on the EDT, and restores
 * the rows that were checked and selected before. Checked rows are stored as model row indices
 * inside the table model, apart from the table's own row selection. Mouse, key and header-checkbox
 * handlers change them, then refresh the count label and enable or disable upload and delete.
 * Upload and delete both end by calling showList() again.
 */
package de.dalredor.EVAClient.module.laborpdf;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.icons.CheckBoxIcon;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXStatusBar;

/**
 * Panel der Patientenliste der noch nicht in die ePA hochgeladenen Laborblätter.
 *
 */
@SuppressWarnings("serial")
public class LaborPdfPanel extends JPanel {

    //LOCK
    public final static Object syncObject = new Object();

    /**
     * Per-user preferences node that keeps the table layout under the key "table" and the sort
     * order under "tableSort". initComponents() reads both and saveConfig() writes them.
     */
    private static final Preferences prefs = Preferences.userRoot().node("/de/dalredor/EVAClient/LaborPdf");

    private static final Icon icon = Icons.getImageIcon("16", "medical", "Lab report");

    private final EVAClientInterface evaClient;

    private final EVAConnector evaConnector;

    private final Logger logger;

    private JLabel titleLabel = new JLabel();

    private JLabel numOfElementsLabel = new JLabel();

    private JLabel numOfSelectedElementsLabel = new JLabel();

    private JLabel searchInfoLabel = new JLabel();

    /**
     * Only model of the table. Every handler in this panel converts view rows to indices in this
     * model before using them.
     */
    private LaborPdfTableModel tableModel = new LaborPdfTableModel();

    private NavigationSortableTable table = new NavigationSortableTable(tableModel);

    /**
     * The running list loader. showList() cancels it before starting a new one, and the cancel
     * button's action cancels whatever this field holds when it is clicked.
     */
    private SwingWorker getListWorker;

    /**
     * One shared instance, so enabling or disabling it here also updates the popup menu item built
     * from it.
     */
    private Action deleteSelectedAction = new DeleteSelectedAction();

    private JButton loadListButton = new JButton(new LoadListAction());

    private JButton uploadButton = new JButton(new UploadAction());

    /**
     * Has no action of its own. showList() and uploadLaborPdf() each install a cancel action for
     * the worker they start.
     */
    private JButton cancelButton = new JButton();

    private JXBusyLabel busyLabel = new JXBusyLabel();

    private JXStatusBar tableStatusBar = new JXStatusBar();

    /**
     * Busy spinner, status text and cancel button. It is visible only while a list load or upload
     * is running.
     */
    private JPanel searchInfoPanel = new JPanel();

    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Set after the first load that returns rows, so row heights are auto-resized only once per
     * panel.
     */
    private boolean rowsResized;

    /**
     * Serialized table layout. An empty string means no saved layout, which makes initComponents()
     * compute the column widths itself.
     */
    private String tablePrefs;

    private String tablePrefsSort;

    /**
     * Element that the next list load tries to select and scroll to again. It is set by
     * openLabor() and the refresh action, and cleared after an upload or a delete.
     */
    private LaborPdfElement lastSelectedLaborPdfElement;

    /**
     * Filled on the EDT with the results of doInBackground and read in done(). The shown
     * code never clears it, so entries build up over reloads.
     */
    private final HashMap<String, LaborValueSettingsDialog.LaborValueSetting> missingLaborSettings = new HashMap<>();

    /**
     * Set by done() when missing settings were found while the panel was not showing.
     * showLaborValueSettingsDialog() then opens the dialog later.
     */
    private volatile boolean showLaborValueSettingsDialog;

    /**
     * Once true, the settings dialog is never opened again by this panel instance.
     */
    private volatile boolean laborValueSettingsDialogShown;


    public LaborPdfPanel(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger) {
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.logger = logger;
        // Must run after the field initializers, because it configures the table, the model and
        // the labels those initializers created.
        initComponents();
    }

    /**
     * Speichert die Einstellungen der Tabelle in den Programm-Einstellungen.
     */
    public void saveConfig() {
        // Stores the current layout and sort in the fields and in prefs, so the next panel
        // instance restores them in initComponents().
        tablePrefs = TableUtils.getTablePreferenceByName(table);
        tablePrefsSort = TableUtils.getSortableTablePreference(table);
        prefs.put("table", tablePrefs);
        prefs.put("tableSort", tablePrefsSort);
    }

    /**
     * @return Tabelle der Patientenliste der noch nicht in die ePa hochgeladenen Laborblätter.
     */
    public SortableTable getTable() {
        return table;
    }

    /**
     * Lädt die Liste im Hintergrund neu und zeigt sie in der Tabelle an.
     */
    public void showList() {
        // Only one loader runs at a time. A still-running one is interrupted, and its done() ends
        // in the CancellationException branch.
        if (getListWorker != null && !getListWorker.isDone()) {
            getListWorker.cancel(true);
            getListWorker = null;
        }

        // doInBackground fetches and parses the list off the EDT. done() rebuilds the table model
        // and the status bar on the EDT.
        getListWorker = new SwingWorker<List<LaborPdfElement>, Void>() {

            @Override
            protected List<LaborPdfElement> doInBackground() throws Exception {
                LinkedList<LaborPdfElement> laborPdfElements = null;
                // The two inputs use different formats: Befunddatum arrives as yyyyMMdd and
                // Geburtsdatum as dd.MM.yyyy.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");

                try {
                    // A missing connection is raised as a RemoteException, so it ends in the same
                    // log-and-return path as a server error.
                    if (null == evaConnector || null == evaConnector.getEVADirect()) {
                        throw new RemoteException("Es besteht keine Datenbankverbindung.");
                    }

                    String uci = evaClient.getUCI();

                    //Die Liste wird auf der EVA-Seite angefordert
                    String cmd = "W $$getLaborPdfList^LABTBAUF(" + evaClient.getEIO() + ")";
                    // The server routine builds the list and writes back the subscript of the
                    // global that holds it. The result is trimmed because it arrives as raw
                    // command output.
                    String globalID = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
                    // An empty reply means there is nothing to show. done() treats the null result
                    // as an empty list.
                    if (globalID.isEmpty()) {
                        return null;
                    }

                    // Reads the result global with the returned subscript and then deletes it on
                    // the server. The data is only needed in this local copy.
                    Globals globals = evaConnector.getGlobals(uci, "K200", 3, new String[]{globalID});
                    evaConnector.killGlobal(uci, "^K200", new String[]{globalID});
                    // The cancellation check comes after the global is deleted, so a cancelled
                    // load still removes its server-side result.
                    if (isCancelled()) {
                        return null;
                    }

                    laborPdfElements = new LinkedList<>();

                    // Each child of the "value" node becomes one table row. Every field global is
                    // optional and leaves the element's default when it is absent.
                    for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().get("value").getGlobalMap().entrySet()) {
                        LaborPdfElement laborPdfElement = new LaborPdfElement();

                        GlobalMap globalMap = entry.getValue();
                        Global global = globalMap.get("Befunddatum").getValue();
                        // A missing Befunddatum keeps the row with a null date. A date that fails
                        // to parse drops the whole row through the continue below.
                        if (null != global) {
                            //Element ohne Datum können gar nicht hochgeladen werden
                            try {
                                laborPdfElement.datum = sdf1.parse(global.getValue());
                            } catch (ParseException ignore) {
                                continue;
                            }
                        }

                        global = globalMap.get("PNR").getValue();
                        if (null != global) {
                            // A PNR that is not a number is ignored and leaves the field
                            // unchanged. Upload and delete skip rows whose pnr is not above zero.
                            try {
                                laborPdfElement.pnr = Long.parseLong(global.getValue());
                            } catch (NumberFormatException ignore) {
                            }
                        }

                        global = globalMap.get("Name").getValue();
                        if (null != global) {
                            laborPdfElement.name = global.getValue();
                        }

                        global = globalMap.get("Vorname").getValue();
                        if (null != global) {
                            laborPdfElement.vorname = global.getValue();
                        }

                        global = globalMap.get("Geburtsdatum").getValue();
                        if (null != global) {
                            // An unparsable birth date just leaves the field unset. The row is
                            // still kept.
                            try {
                                laborPdfElement.geburtsdatum = sdf2.parse(global.getValue());
                            } catch (ParseException ignore) {
                            }
                        }

                        global = globalMap.get("ePA").getValue();
                        if (null != global) {
                            laborPdfElement.epa = global.getValue();
                        }

                        global = globalMap.get("Genom").getValue();
                        if (null != global) {
                            laborPdfElement.genom = global.getValue();
                        }

                        global = globalMap.get("Stigmatisierend").getValue();
                        if (null != global) {
                            laborPdfElement.stigmatisierend = global.getValue();
                        }

                        global = globalMap.get("Patientenentscheidung").getValue();
                        if (null != global) {
                            laborPdfElement.patientenentscheidung = global.getValue();
                        }

                        global = globalMap.get("BSNR").getValue();
                        if (null != global) {
                            laborPdfElement.bsnr = global.getValue();
                        }

                        // Rows are added in the order the global map iterates its entries. The
                        // table's sort decides the order on screen.
                        laborPdfElements.add(laborPdfElement);
                    }

                    //Liste fehlender Einstellungen durchsuchen
                    var noSettingGlobals = globals.getGlobalMap().get("noSetting").getAllGlobals();
                    // missingLaborSettings is also read by done() and by the dialog on the EDT, so
                    // its updates are posted to the EDT and not made here on the worker thread.
                    SwingUtilities.invokeLater(() -> {
                        for (Global global : noSettingGlobals) {
                            String[] indices = global.getIndizes();
                            // Uses only entries with exactly three subscripts. The second is the
                            // lab value key and the third is either "stigma" or "genome"; any
                            // other shape is skipped.
                            if (indices.length == 3) {
                                if (indices[2].equals("stigma")) {
                                    // One setting object per lab value key is created on first
                                    // sight. A value of "J" sets the flag to true and any other
                                    // value sets it to false.
                                    missingLaborSettings.computeIfAbsent(indices[1], v -> new LaborValueSettingsDialog.LaborValueSetting(indices[1])).setStigma(global.getValue().equals("J"));
                                } else if (indices[2].equals("genome")) {
                                    missingLaborSettings.computeIfAbsent(indices[1], v -> new LaborValueSettingsDialog.LaborValueSetting(indices[1])).setGenome(global.getValue().equals("J"));
                                }
                            }
                        }
                    });
                } catch (RemoteException | MumpsExecuteException ex) {
                    // On a server error the list built so far is returned. That is null if the
                    // failure happened before parsing started.
                    logger.log(Level.WARNING, "", ex);
                }
                return laborPdfElements;
            }

            @Override
            protected void done() {
                // Checked rows are remembered as elements, not indices, because the new list can
                // hold the same elements at other positions.
                List<LaborPdfElement> selectedLaborPdfElements = tableModel.getSelectedListElements();
                tableModel.clear(false);
                try {
                    List<LaborPdfElement> laborPdfElements = get();
                    // addAll fires a full data change. Its event carries no single column, so the
                    // header checkbox listener ignores it. The icon's state stays at the 0 that
                    // clear() set.
                    tableModel.addAll((laborPdfElements == null) ? Collections.emptyList() : laborPdfElements, true);

                    List<Integer> selectedRows = new LinkedList<>();
                    int i = 0;
                    //Bereits selektierte Elemente selektieren
                    for (int rowCount = tableModel.getRowCount(); i < rowCount; i++) {
                        // Rows are matched with LaborPdfElement's equals against the previously
                        // checked elements. Each match is collected as a new model index.
                        LaborPdfElement laborPdfElement = tableModel.getListElementAt(i);
                        if (null != laborPdfElement && selectedLaborPdfElements.contains(laborPdfElement)) {
                            selectedRows.add(i);
                        }
                    }

                    // Checks the matched rows again. This fires column-0 updates, which make the
                    // header listener recompute the checkbox state.
                    if (!selectedRows.isEmpty()) {
                        tableModel.toggleSelected(selectedRows);
                    }

                    setNumOfElementsLabelText(tableModel.getRowCount());
                    setNumOfSelectedElementsLabelText(tableModel.getSelectedRows().size());

                    // Auto-sizing row heights needs at least one row. It is done on the first
                    // non-empty load only, so later user changes to row heights stay.
                    if (!rowsResized && 0 < tableModel.getRowCount()) {
                        rowsResized = true;
                        TableUtils.autoResizeAllRows(table);
                    }

                    // Finds the remembered element's model row. Its view row must be computed
                    // because sorting and filtering reorder rows.
                    if (lastSelectedLaborPdfElement != null) {
                        int preselectedRowModel = -1;
                        for (i = 0; i < tableModel.getRowCount(); i++) {
                            if (Objects.equals(lastSelectedLaborPdfElement, tableModel.getListElementAt(i))) {
                                preselectedRowModel = i;
                                break;
                            }
                        }
                        if (preselectedRowModel > -1 && preselectedRowModel < tableModel.getRowCount()) {
                            // Maps the model index to the row in the sorted, filtered view. A
                            // filtered-out row is not expected to map to a visible index.
                            int preselectedRowView = TableModelWrapperUtils.getRowAt(table.getModel(), preselectedRowModel);
                            table.getSelectionModel().setSelectionInterval(preselectedRowView, preselectedRowView);
                            table.scrollRowToVisible(preselectedRowView);
                        }
                    }
                } catch (CancellationException | InterruptedException ignore) {
                } catch (ExecutionException ex) {
                    logger.log(Level.WARNING, "", ex);
                }

                // This reset runs whether the load succeeded, failed or was cancelled, so the busy
                // panel always closes and the refresh button becomes usable again.
                searchInfoPanel.setVisible(false);
                searchInfoLabel.setText(null);
                busyLabel.setBusy(false);

                loadListButton.setEnabled(true);
                setNumOfElementsLabelText(tableModel.getRowCount());
                List<Integer> selectedRows = tableModel.getSelectedRows();
                setNumOfSelectedElementsLabelText(selectedRows.size());
                // Upload and delete are enabled only when at least one row is checked. The same
                // rule is applied after every check change in this panel.
                uploadButton.setEnabled(!selectedRows.isEmpty());
                deleteSelectedAction.setEnabled(!selectedRows.isEmpty());
                tableStatusBar.validate();

                // The dialog for missing lab value settings opens at most once per panel. It opens
                // only when some were collected.
                if (!missingLaborSettings.isEmpty() && !laborValueSettingsDialogShown) {
                    // Opening a dialog for a hidden panel is postponed. The flag below lets
                    // showLaborValueSettingsDialog() open it later.
                    if (isShowing()) {
                        LaborValueSettingsDialog dialog = new LaborValueSettingsDialog(evaClient, LaborPdfPanel.this, missingLaborSettings, false);
                        laborValueSettingsDialogShown = true;
                        // hasUpdatedValues() is read right after constructing the dialog. If it
                        // reports changes, the list is reloaded so those changes take effect.
                        if (dialog.hasUpdatedValues()) {
                            showList();
                        }
                    } else {
                        showLaborValueSettingsDialog = true;
                    }
                }

                table.requestFocusInWindow();
            }
        };

        // Until done() runs, the controls that could start another upload, delete or load are
        // disabled.
        loadListButton.setEnabled(false);
        uploadButton.setEnabled(false);
        deleteSelectedAction.setEnabled(false);
        // Reads getListWorker when clicked, not when built, so it always cancels the current
        // loader.
        cancelButton.setAction(new  AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                getListWorker.cancel(true);
            }
        });
        searchInfoLabel.setText("Die Liste wird aktualisiert…");
        busyLabel.setBusy(true);
        searchInfoPanel.setVisible(true);
        tableStatusBar.validate();
        try {
            // A full executor only logs a warning. The worker then never runs, and its done()
            // never resets the busy state set above.
            evaClient.getSwExecutorService().execute(getListWorker);
        } catch (RejectedExecutionException ex) {
            evaClient.getLogger().log(Level.WARNING, ex.getLocalizedMessage());
        }
    }

    private void initComponents() {
        //Tabelle
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Rows alternate between light grey and white. The stripes continue into the empty area
        // below the rows because of the fill settings that follow.
        table.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(0xf2f2f2), Color.WHITE}));
        table.setShowSortOrderNumber(true);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setFillsBottom(true);
        table.setFillsRight(true);
        table.setFillsViewportWithStripe(true);
        table.setFillsSelection(false);
        table.setAutoResizeMode(256);
        table.setColumnResizable(false);
        table.setColumnAutoResizable(true);
        table.setOptimized(true);
        table.setMultiColumnSortable(true);
        // Sorts by Befunddatum initially. A saved sort restored further down replaces this.
        table.sortColumn("Befunddatum", true, false);
        // setup matching multiple columns when search
        int[] searchColumnIndices = new int[]{
            tableModel.findColumn("Name"),
            tableModel.findColumn("Geburtsdatum")};
        // Type-ahead search matches text anywhere in Name or Geburtsdatum, not only at the start.
        // Its popup closes after 3000 ms.
        final TableSearchable tableSearchable = SearchableUtils.installSearchable(table);
        tableSearchable.setFromStart(false);
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        tableSearchable.setForeground(Color.BLUE);
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.BOTTOM);
        new TableShrinkSearchableSupport(tableSearchable);
        // don't sort the first column
        SortableTableModel sortableTableModel = (SortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), SortableTableModel.class);
        sortableTableModel.setColumnSortable(0, false);
        // add the AutoFilterTableHeader
        AutoFilterTableHeader tableHeader = new AutoFilterTableHeader(table) {
            @Override
            protected IFilterableTableModel createFilterableTableModel(TableModel model) {
                return new FilterableTableModel(model) {
                    @Override
                    public boolean isColumnAutoFilterable(int column) {
                        // don't include the first column
                        return column != 0;
                    }
                };
            }
        };
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true);
        tableHeader.setReorderingAllowed(false);
        // The height is the header font's line height plus 10 pixels. For example, a 16 px line
        // gives a 26 px header. This and the white background apply only off Windows, where
        // headerCellStyle is also set.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }

        //Zustand der Checkbox im Tabellenkopf: 0 = keine, 1 = alle, 2 = einige Zeilen ausgewählt
        TableModelListener tableModelListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only changes in the checkbox column can change the header state. Full
                // data-change events carry column -1 and are skipped as well.
                if (e.getColumn() != 0) {
                    return;
                }
                boolean hasUnselected = false;
                boolean hasSelected = false;
                // The scan stops as soon as both a checked and an unchecked row are seen, since
                // the result is then 2 whatever the remaining rows hold.
                for (int row = 0; row < tableModel.getRowCount(); row++) {
                    Object value = tableModel.getValueAt(row, 0);
                    if (value instanceof Boolean booleanValue) {
                        if (booleanValue) {
                            hasSelected = true;
                        } else {
                            hasUnselected = true;
                        }
                        if (hasSelected && hasUnselected) {
                            break;
                        }
                    }
                }
                // With no rows at all, both flags stay false and the state is 0.
                int state;
                if (hasSelected && hasUnselected) {
                    state = 2;
                } else if (hasSelected) {
                    state = 1;
                } else {
                    state = 0;
                }
                // The header icon is the static CheckBoxIcon in iconCellStyle. Its state is what
                // the header paints, so the header is repainted after changing it.
                CellStyle style = ((HeaderStyleModel) tableModel).getHeaderStyleAt(0, 0);
                if (style.getIcon() instanceof CheckBoxIcon checkBoxIcon) {
                    checkBoxIcon.setState(state);
                    table.getTableHeader().repaint();
                }
            }
        };

        tableModel.addTableModelListener(tableModelListener);

        // Installed at position 0, so it sees header clicks before the header's own listeners. Its
        // e.consume() can then keep a checkbox click from also acting as a sort click.
        JideSwingUtilities.insertMouseListener(tableHeader, new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getSource() instanceof CellStyleTableHeader cellStyleTableHeader) {
                    Point p = e.getPoint();
                    TableColumnModel columnModel = cellStyleTableHeader.getColumnModel();
                    int index = cellStyleTableHeader.originalColumnAtPoint(p);
                    // The click is ignored when it lands outside any column or when the header has
                    // no table.
                    if (cellStyleTableHeader.getTable() == null || index < 0 || index >= columnModel.getColumnCount()) {
                        return;
                    }
                    TableModel actualTableModel = TableModelWrapperUtils.getActualTableModel(cellStyleTableHeader.getTable().getModel(), HeaderStyleModel.class);
                    if (actualTableModel instanceof HeaderStyleModel headerStyleModel) {
                        if (headerStyleModel.isHeaderStyleOn()) {
                            int actualColumnIndex = TableModelWrapperUtils.getActualColumnAt(cellStyleTableHeader.getTable().getModel(),
                                    cellStyleTableHeader.getTable().convertColumnIndexToModel(index),
                                    actualTableModel);
                            // A nested header styles its bottom row. A plain header has a single
                            // row, which is row 0.
                            int rowIndex = cellStyleTableHeader instanceof NestedTableHeader
                                    ? ((NestedTableHeader) cellStyleTableHeader).getRowCount() - 1 : 0;
                            CellStyle style = headerStyleModel.getHeaderStyleAt(rowIndex, actualColumnIndex);
                            // only react to clicks on the check box icon in the middle of the header cell
                            Rectangle headerRect = cellStyleTableHeader.getHeaderRect(index);
                            // Center of the clicked header cell. For example, a cell at x=0 with
                            // width 100 and height 20 has its center at (50,10).
                            Point centerPoint = new Point(headerRect.x + headerRect.width / 2, headerRect.y + headerRect.height / 2);
                            // Only a click inside the icon's box around that center counts. With a
                            // 13 px wide icon, 13/2 is 6, so x must lie between 44 and 56 in the
                            // example above.
                            if (style != null && style.getIcon() instanceof CheckBoxIcon checkBoxIcon && (p.x >= centerPoint.x - checkBoxIcon.getIconWidth() / 2
                                    && p.x <= centerPoint.x + checkBoxIcon.getIconWidth() / 2
                                    && p.y >= centerPoint.y - checkBoxIcon.getIconHeight() / 2
                                    && p.y <= centerPoint.y + checkBoxIcon.getIconHeight() / 2)) {
                                // Cycles the state: none (0) or some (2) becomes all (1), and all
                                // (1) becomes none (0).
                                int state = checkBoxIcon.getState();
                                if (state == 0
                                        || state == 2) {
                                    state = 1;
                                } else if (state == 1) {
                                    state = 0;
                                }
                                checkBoxIcon.setState(state);

                                // The listener is detached while rows are changed. Otherwise each
                                // per-row event would recompute the icon and overwrite the state
                                // just set, for example showing 2 halfway through selectAll.
                                tableModel.removeTableModelListener(tableModelListener);
                                List<Integer> selectedRows = tableModel.getSelectedRows();
                                // Toggling the currently checked rows unchecks exactly those rows,
                                // which leaves none checked.
                                if (state == 0) {
                                    tableModel.toggleSelected(selectedRows);
                                } else {
                                    tableModel.selectAll();
                                }
                                tableModel.addTableModelListener(tableModelListener);

                                selectedRows = tableModel.getSelectedRows();
                                setNumOfSelectedElementsLabelText(selectedRows.size());
                                uploadButton.setEnabled(!selectedRows.isEmpty());
                                deleteSelectedAction.setEnabled(!selectedRows.isEmpty());

                                // Consuming marks the click as used by the checkbox.
                                e.consume();
                            }
                        }
                    }
                }
            }
        }, 0);

        table.setTableHeader(tableHeader);
        // Row height is the font's line height plus 5 pixels.
        table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 5);

        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(table);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

        // A missing key falls back to an empty string, which selects the first-time column sizing
        // below.
        tablePrefs = prefs.get("table", "");
        tablePrefsSort = prefs.get("tableSort", "");

        if (tablePrefs.isEmpty()) {
            initTableColumnWidth(table);
        } else {
            TableUtils.setTablePreferenceByName(table, tablePrefs, true, false);
            TableUtils.setSortableTablePreference(table, tablePrefsSort);
        }

        Misc.patchFocusTraversalKeys(table);

        //Enter-Taste der Tabelle deaktivieren
        InputMap map = SwingUtilities.getUIInputMap(table, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The table's own Enter binding is removed, so the key listener below can use Enter to
        // open the lab sheet without the focus moving to the next row.
        if (map != null) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter opens the lab sheet of the row that has focus in the table, not of the
                // checked rows.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                    openLabor();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                int altAndCtrlDown = InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
                // Space flips the checkbox of every row selected in the table. View rows are
                // converted to model indices first, because the checked set is kept by model
                // index.
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    List<Integer> selectedRowsModel = new ArrayList<>(table.getSelectedRowCount());
                    for (int row : table.getSelectedRows()) {
                        selectedRowsModel.add(TableModelWrapperUtils.getActualRowAt(table.getModel(), row));
                    }
                    tableModel.toggleSelected(selectedRowsModel);
                } else if (e.getKeyCode() == KeyEvent.VK_A && (e.getModifiersEx() & altAndCtrlDown) == altAndCtrlDown) {
                    tableModel.selectAll();
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedLaborPdf();
                    return;
                } else {
                    return;
                }
                // Runs only after Space or Ctrl+Alt+A. It refreshes the count and the buttons from
                // the model's checked rows.
                List<Integer> selectedRows = tableModel.getSelectedRows();
                setNumOfSelectedElementsLabelText(selectedRows.size());
                uploadButton.setEnabled(!selectedRows.isEmpty());
                deleteSelectedAction.setEnabled(!selectedRows.isEmpty());
                table.requestFocusInWindow();
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    Point p = e.getPoint();
                    int clickedColumnModel = TableModelWrapperUtils.getActualColumnAt(table.getModel(), table.convertColumnIndexToModel(table.columnAtPoint(p)));
                    // A left click in the checkbox column flips that one row. A click below the
                    // last row gives a negative model row and does nothing.
                    if (clickedColumnModel == 0) {
                        int clickedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), table.rowAtPoint(p));
                        if (clickedRowModel < 0) {
                            e.consume();
                            return;
                        }
                        List<Integer> clickedRowsModel = new ArrayList<>(table.getSelectedRowCount());
                        clickedRowsModel.add(clickedRowModel);
                        tableModel.toggleSelected(clickedRowsModel);
                        List<Integer> selectedRows = tableModel.getSelectedRows();
                        setNumOfSelectedElementsLabelText(selectedRows.size());
                        uploadButton.setEnabled(!selectedRows.isEmpty());
                        deleteSelectedAction.setEnabled(!selectedRows.isEmpty());
                    } else if (e.getClickCount() == 2 && !e.isConsumed()) {
                        openLabor();
                    }
                    e.consume();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Selects the row under the pointer before any popup is shown, so the popup
                // actions act on that row. Presses below the last row map to no element and are
                // ignored.
                int rowIndex = table.rowAtPoint(e.getPoint());
                int rowIndexModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowIndex);
                if (tableModel.getListElementAt(rowIndexModel) != null) {
                    table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                    if (e.isPopupTrigger()) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        popupMenu.requestFocusInWindow();
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                int rowIndex = table.rowAtPoint(e.getPoint());
                if (rowIndex > -1 && rowIndex < table.getRowCount()) {
                    // The popup is checked in both mousePressed and mouseReleased, because Swing
                    // platforms report the popup trigger on different events.
                    if (e.isPopupTrigger()) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        popupMenu.requestFocusInWindow();
                    }
                }
            }
        });

        //Anzeigelabel
        titleLabel = new JLabel("Patientenliste mit Laborbefunden der letzten 90 Tage (nicht in die ePA hochgeladen, Zugriff auf die ePA vorhanden)");
        titleLabel.setIcon(icon);
        titleLabel.setDisplayedMnemonic(KeyEvent.VK_L);
        titleLabel.setLabelFor(table);
        //Abstand um das Label
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        //Statuszeile
        FontMetrics fm = numOfElementsLabel.getFontMetrics(numOfElementsLabel.getFont());
        // The count labels get fixed preferred widths measured from sample text, so the status bar
        // does not shift as the counts change.
        numOfElementsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Keine Elemente "), fm.getHeight()));
        numOfSelectedElementsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Keine Elemente ausgewählt "), fm.getHeight()));

        //Erzeugt einen blau (!) drehenden Kreis, der Laden symbolisiert
        busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
        // busyLabel is a square whose side is one text line high.
        busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
        busyLabel.setPreferredSize(new Dimension(fm.getHeight(), fm.getHeight()));

        //Panel mit Ladeleiste
        searchInfoPanel.setLayout(new FlowLayout(FlowLayout.LEADING, (int) (5 * evaClient.getFontSizeFactor()), (int) (5 * evaClient.getFontSizeFactor())));
        searchInfoPanel.add(busyLabel);
        searchInfoPanel.add(searchInfoLabel);
        searchInfoPanel.add(cancelButton);
        // A blank label adds trailing space after the cancel button.
        searchInfoPanel.add(new JLabel(" "));
        // Hidden until a load or upload starts.
        searchInfoPanel.setVisible(false);

        //Die Statuszeile oberhalb der Tabelle
        tableStatusBar.add(titleLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        tableStatusBar.add(loadListButton, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        tableStatusBar.add(uploadButton, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        tableStatusBar.add(numOfElementsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        tableStatusBar.add(numOfSelectedElementsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        // Only the busy panel takes the spare width. The other entries keep their preferred size.
        tableStatusBar.add(searchInfoPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);

        //Die Einträge des kontextabhängigen Menüs
        popupMenu.add(new JMenuItem(new OpenLaborAction()));
        popupMenu.add(new JMenuItem(new SelectAllAction()));
        // Shares deleteSelectedAction with the keyboard and button logic, so its enabled state
        // matches the checked rows.
        popupMenu.add(new JMenuItem(deleteSelectedAction));

        //Alles zusammensetzen
        JPanel northPanel = new JPanel(new MigLayout());
        northPanel.add(titleLabel, "wrap");
        northPanel.add(tableStatusBar);

        JScrollPane scrollPane = new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane shows this panel's popup menu, if any, when it is right-clicked.
        scrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant(scrollPane.getHorizontalScrollBar());
        Icons.setComponentSizeVariant(scrollPane.getVerticalScrollBar());

        setLayout(new BorderLayout(0, 0));
        add(northPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // The panel is ready only after this method has run, because the table header, listeners
        // and layout are set up here.
        setVisible(true);
    }

    /**
     * Opens the lab module for the patient of the row selected in the table, not of the checked
     * rows. Without a selected row it returns at once.
     */
    private void openLabor() {
        int selectedRowTable = table.getSelectedRow();
        if (selectedRowTable < 0) {
            return;
        }
        try {
            evaClient.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The selected view row is converted to a model index before the element is read.
            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowTable);
            LaborPdfElement laborPdfElement = tableModel.getListElementAt(selectedRowModel);
            if (laborPdfElement == null) {
                throw new IllegalArgumentException();
            }
            // The element is remembered so the next list reload can select and scroll to it again.
            this.lastSelectedLaborPdfElement = laborPdfElement;
            //Patient umschalten
            evaClient.switchToPatient(evaClient.getUCI(), false, laborPdfElement.pnr);
            // Switches the client to the row's patient. The display name comes from a fresh
            // EVAPatient lookup, and the window title is updated before the Labor plugin starts.
            evaClient.setPatientID(laborPdfElement.pnr);
            evaClient.setPatientName(new EVAPatient(evaConnector, evaClient.getUCI(), laborPdfElement.pnr).getFullName());
            evaClient.setTitle();
            evaClient.startPlugin("Labor", false);
        } catch (RemoteException | MumpsExecuteException | IllegalArgumentException ex) {
            // Server errors and a missing element all show the same error dialog. The wait cursor
            // is reset only on this path.
            EvaOkDialog.getInstance(evaClient).showDialog(table, null, 1, "Laborbefunde", "Laborblatt", "<html>Das Laborblatt konnte nicht geöffnet werden.</html>");
            evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Popup entry that opens the lab sheet of the selected row through openLabor().
     */
    public class OpenLaborAction extends AbstractAction {

        public OpenLaborAction() {
            putValue(Action.NAME, "Laborblatt öffnen");
            putValue(Action.SHORT_DESCRIPTION, "Öffnet des Laborblatt mit dem ausgwählten Befund");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("medical", "Lab report"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("medical", "Lab report"));
            // Enter is shown as the accelerator. The table's key listener also handles Enter
            // itself.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            openLabor();
        }
    }

    /**
     * Checks all rows and refreshes the count label and the enabled state of upload and delete.
     */
    public class SelectAllAction extends AbstractAction {

        public SelectAllAction() {
            putValue(NAME, "Alle auswählen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            // The trailing true binds the accelerator to key release, the same event the table key
            // listener uses for Ctrl+Alt+A.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, true));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            tableModel.selectAll();
            List<Integer> selectedRows = tableModel.getSelectedRows();
            setNumOfSelectedElementsLabelText(selectedRows.size());
            uploadButton.setEnabled(!selectedRows.isEmpty());
            deleteSelectedAction.setEnabled(!selectedRows.isEmpty());
        }
    }

    /**
     * Confirms and then deletes the checked rows' entries on the server through
     * deleteSelectedLaborPdf().
     */
    public class DeleteSelectedAction extends AbstractActions.AbstractDeleteAction {

        public DeleteSelectedAction() {
            putValue(Action.NAME, "Selektierte Einträge löschen");
            putValue(Action.SHORT_DESCRIPTION, "Die selektieren Einträge werden permanent aus der Liste entfernt");
            // Bound to the release of Delete, like the key listener's handling.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            deleteSelectedLaborPdf();
        }
    }

    /**
     * Starts the upload of the checked rows' lab sheets through uploadLaborPdf().
     */
    public class UploadAction extends AbstractAction {

        public UploadAction() {
            putValue(NAME, "Selektierte Einträge in die ePA hochladen");
            putValue(SHORT_DESCRIPTION, "Öffnet das Laborblatt und druckt auf den ePA-Drucker");
            putValue(MNEMONIC_KEY, KeyEvent.VK_H);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("epa", "ePAIcon"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("epa", "ePAIcon"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            uploadLaborPdf();
        }
    }

    /**
     * Reloads the list. Before that it remembers the selected row's element so the reload can
     * select it again.
     */
    public class LoadListAction extends AbstractActions.AbstractRefreshViewAction {

        public LoadListAction() {
            putValue(NAME, "Liste aktualisieren");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Without a selected row, the previous lastSelectedLaborPdfElement is kept and is used
            // again by the reload.
            int selectedRowTable = table.getSelectedRow();
            if (selectedRowTable > -1) {
                // remember the selected element in lastSelectedLaborPdfElement
                int selectedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowTable);
                lastSelectedLaborPdfElement = tableModel.getListElementAt(selectedRowModel);
            }
            showList();
        }
    }

    /**
     * Table model over a list of LaborPdfElement. It keeps the checked rows as a set of model row
     * indices and supplies the header and cell styles, the editor context and the tooltips that
     * the table uses.
     */
    public class LaborPdfTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, ContextSensitiveTableModel, HeaderStyleModel, StyleModel, ToolTipSupport {

        /**
         * Column order fixes every index used in this panel. Index 0, the column with the empty
         * name, is the checkbox column that the sort, filter, click and header code refer to by
         * number.
         */
        private static final String[] columnNames = {"", "Befunddatum", "PNR", "Name", "Vorname", "Geburtsdatum", "ePA", "Genom", "Stigmatisierend", "Patientenentscheidung", "BSNR"};

        private static ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[columnNames.length];

        /**
         * Static header style of column 0. Its single CheckBoxIcon holds the header checkbox state
         * for every instance of this model.
         */
        private static CellStyle iconCellStyle;

        /**
         * Set only off Windows. On Windows, getHeaderStyleAt returns null for the columns other
         * than 0.
         */
        private static CellStyle headerCellStyle;

        static {
            for (int i = 0; i < columnNames.length; i++) {
                columnIdentifier[i] = new ColumnIdentifier(columnNames[i]);
            }

            iconCellStyle = new CellStyle();
            iconCellStyle.setHorizontalAlignment(SwingConstants.CENTER);
            iconCellStyle.setVerticalAlignment(SwingConstants.CENTER);
            iconCellStyle.setIcon(new CheckBoxIcon());
            iconCellStyle.setText("");

            if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
                headerCellStyle = new CellStyle();
                headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
                headerCellStyle.setBackground(Color.WHITE);
                headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createCompoundBorder(
                                new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
                                new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                        BorderFactory.createEmptyBorder(0, 5, 0, 0)));
            }
        }

        /**
         * Rows in model order. Indices into this list are the row numbers used everywhere in this
         * model.
         */
        private final List<LaborPdfElement> toDoList = new ArrayList<>();

        /**
         * Checked model indices. The TreeSet keeps them ascending, so getSelectedRows lists rows
         * in model order.
         */
        private final Set<Integer> selectedRowSet = new TreeSet<>();

        /**
         * One reusable style object. getCellStyleAt resets it on every call, so settings from one
         * cell never carry over to the next.
         */
        private final CellStyle cellStyle = new CellStyle();

        /**
         * Reused buffer for building tooltips. It is emptied before each use.
         */
        private final StringBuilder ttText = new StringBuilder(200);


        public LaborPdfTableModel() {
        }

        /**
         * Maps the ePA status string of a row to a label and an icon: "" means no ePA, "0" means
         * an ePA without access, and "1" means an ePA with access.
         */
        private enum Epa {
            //Kein Ergebnis beim Anmelden
            NO_EPA("", "Keine ePA vorhanden", "KeineEPA"),
            //ePA vorhanden, Zugriff nicht erteilt
            EPA_NO_ACCESS("0", "ePA ist vorhanden ohne Zugriff", "ePAKeinZugriff"),
            //ePA vorhanden, Zugriff erteilt
            EPA("1", "ePA ist vorhanden mit Zugriff", "ePAIcon");
            public final String epa;
            public final String label;
            public final String iconName;
            public static final Epa[] values;
            public static final Map<String, String> statusToLabelMap;
            public static final Map<String, String> labelToStatusMap;
            public static final Map<String, Icon> statusToIconMap;
            static {
                // The lookup maps are built once, when the enum class is first used. A status
                // string outside the three known values gives null from each map.
                values = Epa.values();
                statusToLabelMap = new HashMap<>(values.length);
                labelToStatusMap = new HashMap<>(values.length);
                statusToIconMap = new HashMap<>(values.length);
                EnumSet.allOf(Epa.class).forEach(value -> {
                    statusToLabelMap.put(value.epa, value.label);
                    labelToStatusMap.put(value.label, value.epa);
                    // None of the three icon names is blank, so every known status gets an icon.
                    statusToIconMap.put(value.epa, value.iconName.isBlank() ? null : Icons.getSmallImageIcon("epa", value.iconName));
                });
            }
            Epa(String epa, String label, String iconName) {
                this.epa = epa;
                this.label = label;
                this.iconName = iconName;
            }
        }

        /**
         * Also resets the shared header checkbox icon to 0, because no row is checked afterwards.
         */
        public void clear(boolean fireTableChanged) {
            toDoList.clear();
            selectedRowSet.clear();
            // Without an event, the listener would not update the icon, so it is reset directly
            // here.
            if (iconCellStyle.getIcon() instanceof CheckBoxIcon checkBoxIcon) {
                checkBoxIcon.setState(0);
            }
            if (fireTableChanged) {
                fireTableDataChanged();
            }
        }

        /**
         * Replaces the rows and drops all checks. Callers that want the checks back must add them
         * again by index, as showList's done() does.
         */
        public void addAll(List<LaborPdfElement> laborPdfElements, boolean fireTableChanged) {
            clear(false);
            toDoList.addAll(laborPdfElements);
            if (fireTableChanged) {
                fireTableDataChanged();
            }
        }

        /**
         * Out-of-range indices, including the -1 passed for a click outside any row, give null
         * instead of an exception.
         */
        public LaborPdfElement getListElementAt(int rowIndex) {
            if (rowIndex >= 0 && rowIndex < toDoList.size()) {
                return toDoList.get(rowIndex);
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return toDoList.size();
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
            // Column classes are chosen by name, so renaming an entry in columnNames also changes
            // its type. For example, "PNR" maps to Long and any unknown name maps to String.
            switch (getColumnName(columnIndex)) {
                case "" -> c = Boolean.class;
                case "Befunddatum", "Geburtsdatum" -> c = Date.class;
                case "PNR" -> c = Long.class;
                case "ePA" -> c = Icon.class;
                default -> c = String.class;
            }
            return c;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            LaborPdfElement laborPdfElement = getListElementAt(rowIndex);
            if (null == laborPdfElement) {
                return null;
            }
            switch (getColumnName(columnIndex)) {
                // The checkbox value is true when the model index is in selectedRowSet. The
                // element's own data is not used for it.
                case "" -> {return selectedRowSet.contains(rowIndex);}
                case "Befunddatum" -> {return laborPdfElement.datum;}
                case "PNR" -> {return laborPdfElement.pnr;}
                case "Name" -> {return laborPdfElement.name;}
                case "Vorname" -> {return laborPdfElement.vorname;}
                case "Geburtsdatum" -> {return laborPdfElement.geburtsdatum;}
                // The ePA column shows the icon for the row's status. An unknown status shows no
                // icon.
                case "ePA" -> {return Epa.statusToIconMap.get(laborPdfElement.epa);}
                case "Genom" -> {return laborPdfElement.genom;}
                case "Stigmatisierend" -> {return laborPdfElement.stigmatisierend;}
                case "Patientenentscheidung" -> {return laborPdfElement.patientenentscheidung;}
                case "BSNR" -> {return laborPdfElement.bsnr;}
                default -> {return null;}
            }
        }

        /**
         * Returns a new list in ascending order, so callers can iterate it while the set changes.
         */
        public List<Integer> getSelectedRows() {
            return selectedRowSet.stream().collect(Collectors.toList());
        }

        /**
         * Maps each checked index to its element. An index that no longer fits the list yields
         * null.
         */
        public List<LaborPdfElement> getSelectedListElements() {
            return selectedRowSet.stream().map(t -> getListElementAt(t)).collect(Collectors.toList());
        }

        /**
         * Fires a cell update only for rows that were not yet checked. Calling it when all rows
         * are checked fires nothing.
         */
        public void selectAll() {
            for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
                if (!selectedRowSet.contains(rowIndex)) {
                    selectedRowSet.add(rowIndex);
                    fireTableCellUpdated(rowIndex, 0);
                }
            }
        }

        /**
         * Flips each given index and fires a column-0 update for it. A repeated index flips twice:
         * [3, 3] leaves row 3 unchanged but fires two events.
         */
        public void toggleSelected(List<Integer> rowIndices) {
            for (Integer rowIndex : rowIndices) {
                if (selectedRowSet.contains(rowIndex)) {
                    selectedRowSet.remove(rowIndex);
                } else {
                    selectedRowSet.add(rowIndex);
                }
                fireTableCellUpdated(rowIndex, 0);
            }
        }

        @Override
        public String getToolTipText(int columnIndex) {
            return "<html>Links klicken, um die Tabelle zu sortieren<BR>Rechts klicken, um die Tabelle zu konfigurieren</html>";
        }

        @Override
        public boolean isHeaderStyleOn() {
            return true;
        }

        @Override
        public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
            // Column 0 shows the checkbox icon in its header. The other columns use
            // headerCellStyle, which is null on Windows.
            return columnIndex == 0 ? iconCellStyle : headerCellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            // Every property is reset first because the same object serves every cell.
            cellStyle.setText(null);
            cellStyle.setToolTipText(null);
            cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            cellStyle.setForeground(null);
            cellStyle.setBackground(null);
            cellStyle.setFontStyle(Font.PLAIN);
            cellStyle.setOverlayCellPainter(null);

            LaborPdfElement laborPdfElement = getListElementAt(rowIndex);
            if (null != laborPdfElement) {
                // Every cell of a row gets the same tooltip, which shows the ePA status label of
                // that row.
                ttText.setLength(0);
                ttText.append("<html><table border='0' cellspacing='0' cellpadding='0'>");
                ttText.append("<tr><td>ePA-Status des Patienten:&ensp;</td><td>");
                ttText.append(Epa.statusToLabelMap.get(laborPdfElement.epa));
                ttText.append("</td></tr></table></html>");
                cellStyle.setToolTipText(ttText.toString());
                switch (getColumnName(columnIndex)) {
                    case "PNR" -> {
                        // A pnr below 1 shows as an empty cell, so 0 shows nothing and 1234 shows
                        // "1234". The number is right-aligned.
                        cellStyle.setText(laborPdfElement.pnr < 1 ? "" : String.valueOf(laborPdfElement.pnr));
                        cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                    }
                    case "" -> cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
                    case "ePA" -> cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
                }
            }
            return cellStyle;
        }

        @Override
        public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
            return null;
        }

        @Override
        public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
            // Gives the checkbox column a checkbox editor context. isCellEditable is not
            // overridden, so AbstractTableModel reports no editable cells, and checks change only
            // through this panel's handlers.
            return columnIndex == 0 ? BooleanCheckBoxCellEditor.CONTEXT : null;
        }

        @Override
        public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
            // Each cell has its column's class, because the class is looked up by column only.
            return getColumnClass(columnIndex);
        }
    }

    /**
     * Anforderung der ePA-Drucker und Upload der Laborblätter der selektierten Zeilen
     */
    private void uploadLaborPdf() {
        //Die selektierten Zeilen der noch nicht in die ePa hochgeladenen Laborblätter
        List<Integer> selectedRowsModel = tableModel.getSelectedRows();
        // With no checked rows, nothing is started and the busy panel stays hidden.
        if (selectedRowsModel.size() < 1) {
            return;
        }

        //Selektierte Patienten-ID speichern, um diese später wieder nutzen zu können
        long patientId = evaClient.getPatientID();

        // The worker walks the checked model indices captured above. For each usable row it hands
        // the row to process() on the EDT, then waits on syncObject before the next one.
        SwingWorker<Void, LaborPdfElement> uploadWorker = new SwingWorker<Void, LaborPdfElement>() {
            @Override
            protected Void doInBackground() throws Exception {
                LaborPdfElement selectedElement;
                // Cancellation is checked before each row. A cancel during the wait takes effect
                // after the current row.
                for (int selectedRowModel : selectedRowsModel) {
                    if (isCancelled()) {
                        break;
                    }
                    selectedElement = tableModel.getListElementAt(selectedRowModel);
                    // A row needs a positive pnr and a Befunddatum. Other rows are skipped without
                    // any wait.
                    if (null != selectedElement && selectedElement.pnr > 0 && null != selectedElement.datum) {
                        // publish and wait happen inside the same monitor. A notify on syncObject
                        // after process() has started the plugin ends the wait early; otherwise it
                        // ends after 30000 ms.
                        synchronized (syncObject) {
                            publish(selectedElement);
                            syncObject.wait(30000);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void process(List<LaborPdfElement> elementList) {
                for (LaborPdfElement laborPdfElement : elementList) {
                    if (!isCancelled()) {
                        // Changes only the patient ID, without a GUI update. The Labor plugin then
                        // starts with an EPA argument and the finding date formatted as yyyyMMdd.
                        evaClient.setPatientIDWithoutGuiUpdate(laborPdfElement.pnr);
                        //Laborblatt öffnen und in PDF schreiben
                        evaClient.startPlugin("Labor {empty_value} EPA " + new SimpleDateFormat("yyyyMMdd").format(laborPdfElement.datum), false);
                    }
                }
            }

            @Override
            protected void done() {
                // Runs after the loop ends or the worker is cancelled, and clears the busy panel.
                searchInfoPanel.setVisible(false);
                searchInfoLabel.setText(null);
                busyLabel.setBusy(false);
                //Ursprüngliche Patienten-ID wiederherstellen, ohne Änderungen an der Gui vorzunehmen
                evaClient.setPatientIDWithoutGuiUpdate(patientId);
                // After the upload no row is preselected. The patient ID saved before the upload
                // has just been restored without a GUI update.
                lastSelectedLaborPdfElement = null;
                tableStatusBar.validate();
                //Tabelle aktualisieren
                showList();
            }
        };

        // The cancel button now stops this upload worker instead of the list loader.
        cancelButton.setAction(new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                uploadWorker.cancel(true);
            }
        });
        searchInfoLabel.setText("Die Liste wird abgearbeitet…");
        busyLabel.setBusy(true);
        searchInfoPanel.setVisible(true);
        loadListButton.setEnabled(false);
        uploadButton.setEnabled(false);
        deleteSelectedAction.setEnabled(false);
        tableStatusBar.validate();
        try {
            // As in showList(), a rejected execution only logs, and the controls stay disabled.
            evaClient.getSwExecutorService().execute(uploadWorker);
        } catch (RejectedExecutionException ex) {
            evaClient.getLogger().log(Level.WARNING, ex.getLocalizedMessage());
        }
    }

    private void deleteSelectedLaborPdf() {
        // Deletes the checked rows, not the row selected in the table. With none checked it
        // returns without asking.
        List<Integer> selectedRowsModel = tableModel.getSelectedRows();
        if (selectedRowsModel.size() < 1) {
            return;
        }
        // The question's wording depends on whether one row or several are checked.
        String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                this,
                null,
                "Patientenliste Laborbefunde",
                "Selektierte Einträge löschen",
                "Möchten Sie " + (selectedRowsModel.size() == 1 ? "den selektierten Eintrag" : "die selektierten Einträge") + " löschen?",
                "1",
                false,
                null
        );
        // Only the answer "2" proceeds. Any other answer, including null, cancels and gives the
        // focus back to the table.
        if (!Objects.equals(answer, "2")) {
            SwingUtilities.invokeLater(() -> table.requestFocusInWindow());
            return;
        }
        // Runs synchronously on the EDT, with a wait cursor on the panel while the server calls
        // are made.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        LaborPdfElement selectedElement;
        String mdh;
        //Einträge in der Globale ^LaborPDFtoDo -Monat-Tag,Pnr löschen.
        for (int selectedRowModel : selectedRowsModel) {
            selectedElement = tableModel.getListElementAt(selectedRowModel);
            // Rows without a positive pnr are skipped, and so is every row when there is no
            // connection. A failure on one row is logged and the loop continues with the next.
            if (null != selectedElement && selectedElement.pnr > 0 && evaConnector.getEVADirect() != null) {
                //Erzeugt Monat-Tag
                mdh = '-' + Misc.dateTo$h(selectedElement.datum, true).split(",")[0];
                //Global löschen
                try {
                    // The first subscript is the '-'-prefixed first comma part of the converted
                    // finding date. The second is the pnr as decimal text.
                    evaConnector.killGlobal(evaClient.getUCI(), "^LaborPDFtoDo", new String[]{mdh, String.valueOf(selectedElement.pnr)});
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "", ex);
                }
            }
        }
        // The selection is cleared and the list reloaded, so the deleted rows disappear and the
        // checks are rebuilt from the server's list.
        lastSelectedLaborPdfElement = null;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        //Tabelle aktualisieren
        showList();
    }

    /**
     * Größe der Spalten nach dem ersten Öffnen einstellen
     *
     * @param sortableTable Tabelle deren Spaltengröße für die Anzeige optimiert wird.
     */
    private void initTableColumnWidth(final SortableTable sortableTable) {
        // set all the column width according to the table text
        TableUtils.autoResizeAllColumns(sortableTable);

        // Columns are looked up by name, so a name missing from columnNames gives -1 and is
        // skipped.
        int column = tableModel.findColumn("");
        if (column > -1) {
            // Each column's width is derived from the pixel width of a sample string in the table
            // font. The sample contains the header text or typical content padded with '@'.
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@@@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Befunddatum");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Befunddatum@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("PNR");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@000000@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Name");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@DasIstEinZiemlichLaaaaaaangerNachname@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Vorname");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@DasIstEinLangerVorname@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Geburtsdatum");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Geburtsdatum@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Genom");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Genom@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Stigmatisierend");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Stigmatisierend@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("Patientenentscheidung");
        if (column > -1) {
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Patientenentscheidung@");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }

        column = tableModel.findColumn("BSNR");
        if (column > -1) {
            // The BSNR sample has '@' on the left only, unlike the other samples.
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@000000000");
            TableUtils.autoResizeColumn(sortableTable, column, false, false, cw);
        }
    }

    private void setNumOfSelectedElementsLabelText(int selected) {
        // Picks the singular or plural text: 0 gives " Kein Eintrag ausgewählt", 1 gives " 1
        // Eintrag ausgewählt", and 5 gives " 5 Einträge ausgewählt".
        if (selected > 1) {
            //Es sind mehrere Einträge selektiert
            numOfSelectedElementsLabel.setText(" " + selected + " Einträge ausgewählt");
        } else if (selected == 1) {
            //Es ist ein Eintrag selektiert
            numOfSelectedElementsLabel.setText(" 1 Eintrag ausgewählt");
        } else {
            //Es wurde kein Eintrag selektiert
            numOfSelectedElementsLabel.setText(" Kein Eintrag ausgewählt");
        }
    }

    private void setNumOfElementsLabelText(int num) {
        // Same pattern for the row count: 0 gives " Keine Einträge", 1 gives " 1 Eintrag", and 12
        // gives " 12 Einträge".
        if (num > 1) {
            //Es sind mehrere Elemente in der Liste
            numOfElementsLabel.setText(" " + num + " Einträge");
        } else if (num == 1) {
            //Es ist ein Element in der Liste
            numOfElementsLabel.setText(" 1 Eintrag");
        } else {
            //Die Liste ist leer
            numOfElementsLabel.setText(" Keine Einträge");
        }
    }

    /**
     * Opens the settings dialog that done() postponed because the panel was hidden. If the dialog
     * reports changes, the list is reloaded.
     */
    public void showLaborValueSettingsDialog() {
        // Does nothing unless a postponed dialog is pending and no dialog has been shown yet, so
        // the dialog opens at most once per panel.
        if (showLaborValueSettingsDialog && !laborValueSettingsDialogShown) {
            LaborValueSettingsDialog dialog = new LaborValueSettingsDialog(evaClient, LaborPdfPanel.this, missingLaborSettings, false);
            laborValueSettingsDialogShown = true;
            if (dialog.hasUpdatedValues()) {
                showList();
            }
        }
    }
}
