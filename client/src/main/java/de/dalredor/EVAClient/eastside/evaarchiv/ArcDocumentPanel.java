/*
 * Swing panel that lists archive documents in a JIDE sortable table and opens the selected one
 * through ArchivHelper.startEvaArchiv. It keeps two table models, a general one and one built with
 * true, and switches to the latter while the client has a patient ID above zero. On each switch it
 * saves and restores column layout and sort strings per model, and it persists all four strings in
 * user Preferences. showDocuments starts a GetArcDocumentsWorker on the client's executor, and the
 * worker's "DONE" property change supplies the list that replaces the model rows and updates the
 * title label. A popup menu, Enter, or a second left press on the same document all open it
 * through showDocument, while Escape and focus loss hand focus back to the terminal frame.
 */
package de.dalredor.EVAClient.eastside.evaarchiv;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.evaarchiv.ArchivHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ArcDocumentPanel extends JPanel implements FocusListener, PropertyChangeListener
{
    /**
     * Field initializers, including the Preferences node, run before this body, so initComponents
     * can already read the stored layouts.
     */
    public ArcDocumentPanel(EVAClient client)
    {
        evaClient = client;
        initComponents();
    }

    /**
     * Captures the current table state into the pair for the model now shown: the Epa pair when
     * lastPatientID > 0, the general pair otherwise. It then writes all four strings. The other
     * pair keeps what was captured at the last model switch, or what was loaded at startup.
     */
    public void saveConfig()
    {
        if (lastPatientID > 0)
        {
            tablePrefsEpa = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSortEpa = TableUtils.getSortableTablePreference(sortableTable);
        }
        else
        {
            tablePrefs = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSort = TableUtils.getSortableTablePreference(sortableTable);
        }

        prefs.put("table"    , tablePrefs);
        prefs.put("tableEpa" , tablePrefsEpa);
        prefs.put("tableSort", tablePrefsSort);
        prefs.put("tableSortEpa", tablePrefsSortEpa);
    }

    public String getTitle()
    {
        return "EVA Archiv - Dokumente";
    }

    public Icon getIcon()
    {
        return icon;
    }

    public String getTip()
    {
        return labelText;
    }

    public int getMnemonic()
    {
        return(KeyEvent.VK_R);
    }

    /**
     * Lazily resolves showUci, optionally skips loading for a foreign UCI, switches models when
     * the patient context changes, then starts a fresh load worker.
     */
    public void showDocuments(long delayInMillis, String activeUci)
    {
        if (showUci == null)
        {
            EVAConnector con = evaClient.getEVAConnector();
            if (con != null && con.getEVADirect() != null)
            {
                try
                {
                    // The MUMPS command writes the global's value, and only "X" (case-insensitive)
                    // counts as true. Both models receive the flag so either can paint the UCI
                    // cell. On a missing connection or a failure, showUci stays null and is
                    // retried on the next call.
                    showUci = con.executeCommand("EVA", "W $G(^PRM(\"ARCHIV\",\"MISC\",\"UCI_OVERALL_ACCESS\"))").equalsIgnoreCase("X");
                    tableModel.enableCellPainterUCI(showUci);
                    tableModelEpa.enableCellPainterUCI(showUci);
                }
                catch (RemoteException | MumpsExecuteException e)
                {
                    evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage(), e);
                }
            }
        }

        // Only a known false blocks loading. Example: showUci false, client UCI "A", activeUci "B"
        // returns here with the old rows kept. While showUci is null, every UCI loads.
        if (showUci != null && !showUci && !evaClient.getUCI().equals(activeUci))
            return;

        // A still-running load is cancelled and dropped before a new one is created, so this panel
        // references at most one worker.
        if (getArcDocumentsWorker != null && !getArcDocumentsWorker.isDone())
        {
            getArcDocumentsWorker.cancel(true);
            getArcDocumentsWorker = null;
        }

        // Transition from no patient to a patient. Example: lastPatientID 0 and patient ID 42
        // enter here. The general layout is saved first, because the table is about to show the
        // other model and would lose it.
        if (evaClient.getPatientID() > 0 && lastPatientID < 1)
        {
            tablePrefs     = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSort = TableUtils.getSortableTablePreference(sortableTable);
            tableModel     = tableModelEpa;
            sortableTable.setModel(tableModel);
            // Sorts by Datum only when no Epa sort was ever stored; otherwise the stored sort is
            // applied below.
            if (tablePrefsSortEpa.isEmpty())
                sortableTable.sortColumn("Datum", true, false);
            // Without a stored Epa layout, the columns get auto-sized and sample-based widths, the
            // same defaults used at startup.
            if (tablePrefsEpa.isEmpty())
            {
                TableUtils.autoResizeAllColumns(sortableTable);
                initTableColumnWidth(sortableTable);
            }
            else
            {
                TableUtils.setTablePreferenceByName(sortableTable, tablePrefsEpa, true, false);
                TableUtils.setSortableTablePreference(sortableTable, tablePrefsSortEpa);
            }
        }
        else if (evaClient.getPatientID() < 1 && lastPatientID > 0)
        {
            tablePrefsEpa  = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSortEpa = TableUtils.getSortableTablePreference(sortableTable);
            tableModel     = tableModelGeneral;
            sortableTable.setModel(tableModel);
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs);
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort);
        }

        // Recorded after the checks so the next call can detect a transition. A change from one
        // patient to another keeps the current model and layout.
        lastPatientID = evaClient.getPatientID();

        // Each call gets a new worker. The panel registers as its listener so the "DONE" event
        // reaches propertyChange. If the executor rejects the task, only a warning is logged and
        // the table keeps its previous rows.
        getArcDocumentsWorker = new GetArcDocumentsWorker(evaClient, delayInMillis);
        getArcDocumentsWorker.addPropertyChangeListener(this);
        try
        {
            evaClient.getSwExecutorService().execute(getArcDocumentsWorker);
        }
        catch (RejectedExecutionException e)
        {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }

    /**
     * Besides stopping the load, this resets lastSelectedDocument so the next left press only
     * selects and does not open. The label falls back to "Keine Dokumente" for an empty model.
     */
    public void removeDocuments()
    {
        if (getArcDocumentsWorker != null && !getArcDocumentsWorker.isDone())
        {
            getArcDocumentsWorker.cancel(true);
            getArcDocumentsWorker = null;
        }
        tableModel.clear(true);
        setLabel(tableModel.getRowCount());
        lastSelectedDocument = null;
    }

    @SuppressWarnings("Convert2Lambda")
    private void initComponents()
    {
        // The popup has a disabled title item as a header, a separator, and the show action as its
        // only active entry.
        showDocumentAction = new ShowDocumentAction();
        popupMenuItem = new JPopupMenu();
        popupMenuItemTitle = new JMenuItem(getTitle());
        popupMenuItemTitle.setIcon(getIcon());
        popupMenuItemTitle.setEnabled(false);
        popupMenuItem.add(popupMenuItemTitle);
        popupMenuItem.add(new JSeparator());
        popupMenuItem.add(new JMenuItem(showDocumentAction));

        tableKeyListener = new TableKeyListener();
        tableMouseListener = new TableMouseListener();

        // Both models are created once and reused. The general one is shown first, matching
        // lastPatientID starting at 0.
        tableModelGeneral = new ArcDocumentTableModel(false);
        tableModelEpa = new ArcDocumentTableModel(true);
        tableModel = tableModelGeneral;

        sortableTable = new NavigationSortableTable(tableModel);
        sortableTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        sortableTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]  { new Color(242, 242, 242), Color.WHITE }));
        sortableTable.setShowSortOrderNumber(true);
        sortableTable.setShowVerticalLines(false);
        sortableTable.setShowHorizontalLines(false);
        sortableTable.setFillsBottom(true);
        sortableTable.setFillsRight(true);
        sortableTable.setFillsViewportWithStripe(true);
        sortableTable.setFillsSelection(false);
        sortableTable.setAutoResizeMode(256);
        sortableTable.setColumnResizable(false);
        sortableTable.setColumnAutoResizable(true);
        sortableTable.setOptimized(true);

        sortableTable.setMultiColumnSortable(true);
        sortableTable.sortColumn("Datum", true, false);

        // Column indices are resolved against the general model at startup. Incremental search
        // matches anywhere in Absender and Beschreibung, because setFromStart is false.
        int[] searchColumnIndices = new int[]{tableModel.findColumn("Absender"), tableModel.findColumn("Beschreibung") };
        TableSearchable tableSearchable = SearchableUtils.installSearchable(sortableTable);
        tableSearchable.setFromStart(false);
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        tableSearchable.setForeground(Color.BLUE);
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.BOTTOM);
        new TableShrinkSearchableSupport(tableSearchable);

        // The auto-filter header allows per-column filtering. Off Windows, the header height is
        // set to the font height plus 10 pixels, and its width hint is 1000.
        AutoFilterTableHeader header = new AutoFilterTableHeader(sortableTable);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        if (!System.getProperty("os.name").toLowerCase().contains("windows"))
        {
            header.setPreferredSize(new Dimension(1000, header.getFontMetrics(header.getFont()).getHeight()+10));
            header.setBackground(Color.WHITE);
        }
        sortableTable.setTableHeader(header);
        // Row height is the font height plus 5 pixels, so rows scale with the table font.
        sortableTable.setRowHeight(sortableTable.getFontMetrics(sortableTable.getFont()).getHeight()+5);

        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(sortableTable);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

        // An empty string means nothing is stored. Only the general layout is applied here,
        // because the general model is shown first; the Epa strings wait for the first patient
        // switch.
        tablePrefs = prefs.get("table", "");
        tablePrefsEpa = prefs.get("tableEpa", "");
        tablePrefsSort = prefs.get("tableSort", "");
        tablePrefsSortEpa = prefs.get("tableSortEpa", "");
        if (tablePrefs.isEmpty())
        {
            TableUtils.autoResizeAllColumns(sortableTable);
            initTableColumnWidth(sortableTable);
        }
        else
        {
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs, true, false);
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort);
        }

        Misc.patchFocusTraversalKeys(sortableTable);

        //Enter nicht zum Suchen, sondern zum Öffnen des Dokuments verwenden
        InputMap defaultIM = SwingUtilities.getUIInputMap(sortableTable, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if(defaultIM != null)
            defaultIM.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        // The panel itself listens for table focus to bold or unbold the title label.
        sortableTable.addMouseListener(tableMouseListener);
        sortableTable.addKeyListener(tableKeyListener);
        sortableTable.addFocusListener(this);

        // The label text starts as the title. The mnemonic R moves focus to the table through
        // setLabelFor.
        titleLabel = new JLabel(getTip());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        titleLabel.setLabelFor(sortableTable);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        JScrollPane scrollPane = new JScrollPane(sortableTable);
        scrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant( scrollPane.getHorizontalScrollBar() );
        Icons.setComponentSizeVariant( scrollPane.getVerticalScrollBar() );

        setLayout(new BorderLayout(0, 0));
        add(titleLabel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        setVisible(true);
    }

    /**
     * Opens the selected row's document in the archive, or does nothing when no row is selected.
     */
    private void showDocument()
    {
        int rowIndex = sortableTable.getSelectedRow();
        if (rowIndex < 0)
            return;

        // The view row is mapped to a model row because sorting and filtering reorder the view.
        // The document is read from tableModel, the model currently shown.
        int rowIndexModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), rowIndex);
        ArcDocument arcDoc = tableModel.getArcDocumentAt(rowIndexModel);
        if (arcDoc == null)
            return;

        String uci = arcDoc.uci;
        String pnr = String.valueOf(arcDoc.patId);
        String db = arcDoc.dbIndex;
        String ekd = evaClient.getDokumentationsKuerzel();

        // Launch arguments are "ARCHIVD", the document's uci, its patient ID as text, its dbIndex
        // and the client's getDokumentationsKuerzel. Focus then goes back to the terminal frame.
        ArchivHelper.startEvaArchiv(evaClient, "ARCHIVD", uci, pnr, db, ekd);
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();

        lastSelectedDocument = arcDoc;
    }

    /**
     * Builds the count text. Examples: 0 or less gives "EVA Archiv - Keine Dokumente", 1 gives
     * "EVA Archiv - 1 Dokument", and 7 gives "EVA Archiv - 7 Dokumente". Callers pass the row
     * count, not a selection. The "TTT" event carries the title as the old value and the label
     * text as the new one; because they always differ, the event always fires.
     */
    private void setLabel(int rowSelected)
    {
        labelText = "EVA Archiv - ";
        if (rowSelected < 1)
            labelText = labelText + "Keine Dokumente";
        else if (rowSelected == 1)
            labelText = labelText + "1 Dokument";
        else
            labelText = labelText + rowSelected + " Dokumente";
        titleLabel.setText(labelText);
        firePropertyChange("TTT", getTitle(), labelText);
    }

    private static final Icon icon = Icons.getImageIcon("16", "abasoft", "evaarchiv");
    /**
     * getTip returns this, so the text starts equal to the title until the first setLabel.
     */
    private String labelText = getTitle();
    private javax.swing.JLabel titleLabel;
    private de.dalredor.EVAClient.eastside.evaarchiv.ArcDocumentTableModel tableModel;
    private de.dalredor.EVAClient.eastside.evaarchiv.ArcDocumentTableModel tableModelGeneral;
    private de.dalredor.EVAClient.eastside.evaarchiv.ArcDocumentTableModel tableModelEpa;
    private com.jidesoft.grid.NavigationSortableTable sortableTable;
    private javax.swing.JPopupMenu popupMenuItem;
    private javax.swing.JMenuItem popupMenuItemTitle;
    private TableKeyListener tableKeyListener;
    private TableMouseListener tableMouseListener;
    private Action showDocumentAction;

    /**
     * Three-state flag: null means not yet determined, or the query failed.
     */
    private Boolean showUci;
    private final EVAClient evaClient;
    private GetArcDocumentsWorker getArcDocumentsWorker;
    /**
     * Remembers the last pressed or opened document. A left press whose dbIndex matches it opens
     * the document.
     */
    private ArcDocument lastSelectedDocument;
    /**
     * Rows are auto-resized only once, on the first non-empty result.
     */
    private boolean rowsResized;
    /**
     * Compared with the client's current patient ID to decide which model is shown; the starting
     * value 0 selects the general model.
     */
    private long lastPatientID = 0;

    private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/evaarchiv";
    private final Preferences prefs = Preferences.userRoot().node(prefsNode);
    /**
     * Layout and sort strings for the general and Epa models, kept in memory between switches and
     * persisted by saveConfig.
     */
    private String tablePrefs, tablePrefsEpa, tablePrefsSort, tablePrefsSortEpa;


    @SuppressWarnings("Convert2Lambda")
    public class ShowDocumentAction extends AbstractAction
    {
        public ShowDocumentAction()
        {
            putValue(NAME, "Dokument anzeigen");
            putValue(SHORT_DESCRIPTION, "Ruft EVA Archiv auf und zeigt das ausgewählte Dokument an");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-preview"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-preview"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            showDocument();
        }
    }

    private class TableMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Presses outside any row yield no document, so nothing happens.
            SortableTable table = (SortableTable)e.getSource();
            Point point = e.getPoint();
            int rowIndex = table.rowAtPoint(point);
            int rowIndexModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowIndex);
            ArcDocument arcDoc = tableModel.getArcDocumentAt(rowIndexModel);
            if (arcDoc != null)
            {
                // Any press on a row first selects it, so the popup and showDocument act on the
                // clicked row.
                table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                if (SwingUtilities.isRightMouseButton(e))
                {
                    lastSelectedDocument = arcDoc;
                    maybeShowPopupItem(e);
                }
                else if (SwingUtilities.isLeftMouseButton(e))
                {
                    // Example: the first press on a row with dbIndex "12" only remembers it, and a
                    // second press on it opens it. A press on "13" in between remembers "13"
                    // instead.
                    if (lastSelectedDocument != null && arcDoc.dbIndex.equals(lastSelectedDocument.dbIndex))
                        showDocument();
                    else
                        lastSelectedDocument = arcDoc;
                }
            }
        }
    
        /**
         * Handles platforms where the popup trigger comes on release rather than on press; only
         * releases inside the row range are considered.
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
            SortableTable table = (SortableTable)e.getSource();
            int rowIndex = table.rowAtPoint(e.getPoint());
            if (rowIndex > -1 && rowIndex < table.getRowCount())
                maybeShowPopupItem(e);
        }
    
        private void maybeShowPopupItem(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                popupMenuItem.show(e.getComponent(), e.getX(), e.getY());
                popupMenuItem.requestFocusInWindow();
            }
        }
    }

    private class TableKeyListener extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Enter opens the document here because its search binding was removed in
            // initComponents. Escape drops the selection and the remembered document before
            // returning focus to the terminal.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
                showDocument();
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                sortableTable.clearSelection();
                lastSelectedDocument = null;
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }

    /**
     * Only "DONE" events from a GetArcDocumentsWorker are handled. Their new value is the loaded
     * list, which replaces the rows of whichever model is shown when the event arrives.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getSource() instanceof GetArcDocumentsWorker)
        {
            if ("DONE".equals(e.getPropertyName()))
            {
                List<ArcDocument> tableData = (List<ArcDocument>)e.getNewValue();
                tableModel.clear(false);
                tableModel.addAll(tableData, true);
                setLabel(tableModel.getRowCount());
                if (!rowsResized && tableModel.getRowCount() > 0)
                {
                    rowsResized = true;
                    TableUtils.autoResizeAllRows(sortableTable);
                }
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }

    /**
     * Besides unbolding the label, losing table focus always hands focus to the terminal frame.
     */
    @Override
    public void focusLost(FocusEvent e)
    {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }

    /**
     * Gives each known column a width by measuring a sample string in the table font and passing
     * that width to autoResizeColumn. Columns absent from the current model return -1 and are
     * skipped, so the same method serves both models. Here the parameter shadows the field, and
     * column lookup uses the field tableModel, which matches the table's model at both call sites.
     */
    private void initTableColumnWidth(SortableTable sortableTable)
    {
        int colNo, statusColumnNo, columnWidth;
        String longString;

        colNo = tableModel.findColumn("Datum");
        if (colNo > -1)
        {
            longString = "0000000000@"; //10 wie Datum
            columnWidth = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth(longString);
            TableUtils.autoResizeColumn(sortableTable, colNo, false, false, columnWidth);
        }
        colNo = tableModel.findColumn("Dokumentart");
        if (colNo > -1)
        {
            longString = "@Dokumentart zum Testen@";
            columnWidth = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth(longString);
            TableUtils.autoResizeColumn(sortableTable, colNo, false, false, columnWidth);
        }
        colNo = tableModel.findColumn("Absender");
        if (colNo > -1)
        {
            longString = "@Muster Medizinsoftware KG@";
            columnWidth = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth(longString);
            TableUtils.autoResizeColumn(sortableTable, colNo, false, false, columnWidth);
        }
        colNo = tableModel.findColumn("Beschreibung");
        if (colNo > -1)
        {
            longString = "@Beschreibung@@@@@@@";
            columnWidth = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth(longString);
            TableUtils.autoResizeColumn(sortableTable, colNo, false, false, columnWidth);
        }
        colNo = tableModel.findColumn("PNR");
        if (colNo > -1)
        {
            longString = "@000000@"; //6 wie Patnnr
            columnWidth = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth(longString);
            TableUtils.autoResizeColumn(sortableTable, colNo, false, false, columnWidth);
        }
        // Sized the same way as the other columns; the index is kept in its own variable.
        statusColumnNo = tableModel.findColumn("Dokumentenstatus");
        if (statusColumnNo > -1)
        {
            longString = "@Gendiagnostik + stigmatisierend@";
            columnWidth = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth(longString);
            TableUtils.autoResizeColumn(sortableTable, statusColumnNo, false, false, columnWidth);
        }
    }
}
