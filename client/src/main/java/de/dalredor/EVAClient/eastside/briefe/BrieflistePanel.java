/*
 * Shows letter documents in a sortable, filterable, searchable table and keeps the list, a text
 * preview and a context menu of document actions in step with the current patient. showDocuments
 * starts a background GetBrieflisteWorker, and propertyChange receives its "DONE" result and fills
 * whichever table model is active. Two models are kept: a general one and a patient one. They are
 * swapped only when the patient ID moves between "none" and "some", and each has its own layout
 * and sort strings, which saveConfig writes to Preferences. The actions, mouse and key listeners
 * all resolve the selected view row to a model row before reading a BriefDocument, and most of
 * them hand focus back to the terminal frame when done.
 */
package de.dalredor.EVAClient.eastside.briefe;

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
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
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
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class BrieflistePanel extends JPanel implements FocusListener, PropertyChangeListener {

    /**
     * Holds the four layout and sort strings under the keys "table", "tableEpa", "tableSort" and
     * "tableSortEpa". They are read once in initComponents and written back in saveConfig.
     */
    private final Preferences prefsBriefe = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/eastside/briefliste");
    /**
     * Read for the two preview switches "show_letter_preview_side_pane" and
     * "show_letter_preview_standalone". Each counts as on only when its stored value is exactly
     * "true".
     */
    private final Preferences prefsEastSide = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/eastside");

    private final EVAClient evaClient;
    /**
     * Starts as the plain title "Briefe" until setLabel replaces it with the count text. getTip
     * returns this field, and the title label is built from it.
     */
    private String labelText = this.getTitle();
    private final static Icon icon = Icons.getImageIcon("16", "medical", "Letter");
    private JLabel titleLabel;
    private NavigationSortableTable sortableTable;
    /**
     * The model the table currently shows. It always refers to the same object as either
     * tableModelGeneral or tableModelEpa, and every row lookup in this class goes through it.
     */
    private BrieflisteTableModel tableModel;
    private BrieflisteTableModel tableModelGeneral;
    private BrieflisteTableModel tableModelEpa;
    /**
     * Remembered by clicks, the copy, delete and show actions and the preview, so that a double
     * press can be matched against it by dbIndex. Escape and removeDocuments reset it to null.
     */
    private BriefDocument lastSelectedDocument;
    private GetBrieflisteWorker getBrieflisteWorker;
    private Action showDocumentAction;
    private Action deleteDocumentAction;
    private Action copyDocumentAction;
    private Action refreshDocumentListAction;
    private Action copyDocumentTgAction;
    private JPopupMenu popupMenuItem;
    private JMenuItem popupMenuItemTitle;
    private TableKeyListener tableKeyListener;
    private TableMouseListener tableMouseListener;
    /**
     * Makes autoResizeAllRows run only once, on the first load that returns at least one row.
     */
    private boolean rowsResized;
    private JTextArea tVorschau;
    private JSplitPane splitPane;
    /**
     * Patient ID seen by the last showDocuments call; 0 means the general model is shown.
     * saveConfig uses it to decide which pair of preference strings the table's current layout
     * belongs to.
     */
    private long lastPatientID = 0L;
    /**
     * These four strings keep the layout of whichever model is not displayed. The displayed
     * model's layout lives in the table itself until it is captured on the next switch or save.
     */
    private String tablePrefs;
    private String tablePrefsEpa;
    private String tablePrefsSort;
    private String tablePrefsSortEpa;
    /**
     * Key of a freshly copied document, waiting to be reselected after the next load. Blank means
     * nothing is pending; propertyChange resets it to "" once it has been used.
     */
    private String nextSelectedDocumentInfo = "";

    /**
     * Creates new form BrieflistePanel.
     *
     * @param evaClient Reference to the evaClient bundle.
     */
    public BrieflistePanel(EVAClient evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * Stores the table layout and sorting preferences.
     */
    public void saveConfig() {

        // The table can only report the layout of the model it shows, so only that pair is
        // refreshed here. For example, with lastPatientID 42 the patient strings are updated and
        // the general ones stay as captured at the last switch.
        if (lastPatientID > 0) {
            tablePrefsEpa = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSortEpa = TableUtils.getSortableTablePreference(sortableTable);
        } else {
            tablePrefs = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSort = TableUtils.getSortableTablePreference(sortableTable);
        }

        // All four keys are written every time, so the inactive model's stored layout is rewritten
        // unchanged rather than lost.
        prefsBriefe.put("table", tablePrefs);
        prefsBriefe.put("tableEpa", tablePrefsEpa);

        prefsBriefe.put("tableSort", tablePrefsSort);
        prefsBriefe.put("tableSortEpa", tablePrefsSortEpa);
    }

    public String getTitle() {
        return "Briefe";
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTip() {
        return labelText;
    }

    public int getMnemonic() {
        return KeyEvent.VK_I;
    }

    /**
     * Loads the letter list in the background with a GetBrieflisteWorker,<br>
     * started after the given delay.<br>
     * Switches between the general and the patient table model when the<br>
     * patient selection changes.
     *
     * @see de.dalredor.EVAClient.eastside.briefe.GetBrieflisteWorker
     */
    public void showDocuments(long delay) {
        // An unfinished load is cancelled and dropped before a new one starts, so two workers are
        // never both referenced by this panel.
        if (getBrieflisteWorker != null && !getBrieflisteWorker.isDone()) {
            getBrieflisteWorker.cancel(true);
            getBrieflisteWorker = null;
        }

        // Switches to the patient model only on the transition from no patient to a patient, e.g.
        // lastPatientID 0 and getPatientID 17. Moving from patient 17 to 23 matches neither
        // branch, so the model and its layout stay.
        if (evaClient.getPatientID() > 0L && lastPatientID < 1L) {
            // The general layout must be captured before setModel, because the table reports only
            // the layout of the model it currently shows.
            tablePrefs = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSort = TableUtils.getSortableTablePreference(sortableTable);
            tableModel = tableModelEpa;
            sortableTable.setModel(tableModel);
            // With no stored sort string for the patient model, a Datum sort is applied as the
            // default.
            if (tablePrefsSortEpa.isEmpty()) {
                sortableTable.sortColumn("Datum", true, false);
            }

            // An empty stored layout falls back to computed column widths; otherwise the stored
            // layout and sort order are restored.
            if (tablePrefsEpa.isEmpty()) {
                initTableColumnWidth(sortableTable);
            } else {
                TableUtils.setTablePreferenceByName(sortableTable, tablePrefsEpa, true, false);
                TableUtils.setSortableTablePreference(sortableTable, tablePrefsSortEpa);
            }
        } else if (evaClient.getPatientID() < 1L && lastPatientID > 0L) {
            tablePrefsEpa = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSortEpa = TableUtils.getSortableTablePreference(sortableTable);
            tableModel = tableModelGeneral;
            sortableTable.setModel(tableModel);
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs);
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort);
        }

        // Stored after the comparisons above, so the next call can detect a transition against
        // this value.
        lastPatientID = evaClient.getPatientID();

        // Copying to the Textgruppe needs a patient, so the action is greyed out without one; the
        // action also checks this itself.
        copyDocumentTgAction.setEnabled(evaClient.getPatientID() > 0L);

        // The old preview belongs to a row that the reload is about to replace, so it is cleared
        // up front.
        tVorschau.removeAll();
        tVorschau.setText("");
        BriefHelper.removePreview(evaClient);
        
        // Hint: SwingWorkers may only be executed once!
        getBrieflisteWorker = new GetBrieflisteWorker(evaClient, delay);
        // The panel listens to the worker; its "DONE" event carries the document list into
        // propertyChange.
        getBrieflisteWorker.addPropertyChangeListener(this);
        try {
            // If the executor rejects the task, the rejection is only logged at WARNING, and the
            // table keeps whatever rows it had.
            evaClient.getSwExecutorService().execute(getBrieflisteWorker);
        } catch (RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }

    /**
     * Clears all loaded data.
     */
    public void removeDocuments() {
        // Cancels a running load, as showDocuments does, so that it cannot refill the model just
        // cleared.
        if (getBrieflisteWorker != null && !getBrieflisteWorker.isDone()) {
            getBrieflisteWorker.cancel(true);
            getBrieflisteWorker = null;
        }
        tableModel.clear(true);
        // The label is recomputed from the model's row count after clearing; zero rows shows
        // "Keine Dokumente".
        setLabel(tableModel.getRowCount());
        lastSelectedDocument = null;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // The actions are built first because the popup items below wrap them and showDocuments
        // later toggles copyDocumentTgAction.
        showDocumentAction = new ShowDocumentAction();
        deleteDocumentAction = new DeleteDocumentAction();
        copyDocumentAction = new CopyDocumentAction();
        refreshDocumentListAction = new RefreshDocumentListAction();
        copyDocumentTgAction = new CopyDocumentTgAction();
        // The popup starts with a disabled title item, used as a header, followed by the document
        // actions and, after a separator, the refresh action.
        popupMenuItem = new JPopupMenu();
        popupMenuItemTitle = new JMenuItem(this.getTitle());
        popupMenuItemTitle.setIcon(this.getIcon());
        popupMenuItemTitle.setEnabled(false);
        popupMenuItem.add(popupMenuItemTitle);
        popupMenuItem.add(new JSeparator());
        popupMenuItem.add(new JMenuItem(showDocumentAction));
        popupMenuItem.add(new JMenuItem(deleteDocumentAction));
        popupMenuItem.add(new JMenuItem(copyDocumentAction));
        popupMenuItem.add(new JMenuItem(copyDocumentTgAction));
        popupMenuItem.add(new JSeparator());
        popupMenuItem.add(new JMenuItem(refreshDocumentListAction));

        this.tableKeyListener = new TableKeyListener();
        this.tableMouseListener = new TableMouseListener();
        this.tVorschau = new JTextArea();
        this.tVorschau.setEditable(false);

        // Both models are built once and swapped by reference later. The general one, built with
        // flag false, is shown first.
        tableModel = tableModelGeneral = new BrieflisteTableModel(this.evaClient, false);
        tableModelEpa = new BrieflisteTableModel(this.evaClient, true);
        sortableTable = new NavigationSortableTable(tableModel);
        // Single selection guarantees that every action works on the one row returned by
        // getSelectedRow.
        sortableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Alternates light grey and white row backgrounds.
        sortableTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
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
        // Default sort by Datum; the stored preferences applied further down may replace it.
        sortableTable.sortColumn("Datum", true, false);

        // Type-ahead search looks only at these three columns, located by name in the model.
        int[] searchColumnIndices = new int[]{
            this.tableModel.findColumn("Empfänger"),
            this.tableModel.findColumn("Beschreibung"),
            this.tableModel.findColumn("Vorlage")
        };

        // Search matches anywhere in the text (setFromStart false). Its popup appears below the
        // table and hides after 3000 ms.
        TableSearchable tableSearchable = SearchableUtils.installSearchable(sortableTable);
        tableSearchable.setFromStart(false);
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        tableSearchable.setForeground(Color.BLUE);
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.BOTTOM);

        // Lets the type-ahead search shrink the table to the rows that match.
        new TableShrinkSearchableSupport(tableSearchable);

        // Replaces the default header with one that offers a filter drop-down per column.
        AutoFilterTableHeader tableHeader = new AutoFilterTableHeader(sortableTable);
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true);
        // Off Windows, the header height is the font height plus 10 pixels and the background is
        // white. The width of 1000 is only a preferred size.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }
        sortableTable.setTableHeader(tableHeader);

        // Row height follows the font, e.g. a 15-pixel font line gives 20-pixel rows.
        sortableTable.setRowHeight(sortableTable.getFontMetrics(sortableTable.getFont()).getHeight() + 5);

        // Right-clicking the header offers column auto-resizing and a column chooser.
        TableHeaderPopupMenuInstaller table2HeaderPopupMenuInstaller = new TableHeaderPopupMenuInstaller(sortableTable);
        table2HeaderPopupMenuInstaller.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        table2HeaderPopupMenuInstaller.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

        // Empty string defaults mean "nothing stored yet". showDocuments relies on isEmpty() to
        // pick defaults.
        tablePrefs = prefsBriefe.get("table", "");
        tablePrefsEpa = prefsBriefe.get("tableEpa", "");
        tablePrefsSort = prefsBriefe.get("tableSort", "");
        tablePrefsSortEpa = prefsBriefe.get("tableSortEpa", "");

        // Only the general model is shown at startup, so only the general strings are applied
        // here. The patient strings wait for the first switch in showDocuments.
        if (prefsBriefe.get("table", "").isEmpty()) {
            initTableColumnWidth(sortableTable);
        } else {
            TableUtils.setTablePreferenceByName(sortableTable, prefsBriefe.get("table", ""), true, false);
            TableUtils.setSortableTablePreference(sortableTable, prefsBriefe.get("tableSort", ""));
        }

        {   // Enter auf JTable nicht zum Editieren, sondern zur Aktion nutzen.
            Misc.patchFocusTraversalKeys(sortableTable);
            // Removing the ancestor Enter binding stops the table's default handling of Enter, so
            // TableKeyListener can use it to open the document.
            InputMap map = SwingUtilities.getUIInputMap(sortableTable, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            if (map != null) {
                map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            }
        }

        sortableTable.addMouseListener(tableMouseListener);
        sortableTable.addKeyListener(tableKeyListener);
        // The panel itself listens for focus, so it can embolden the title while the table has
        // focus.
        sortableTable.addFocusListener(this);

        // set up ui
        titleLabel = new JLabel(this.getTip());
        titleLabel.setIcon(this.getIcon());
        titleLabel.setDisplayedMnemonic(this.getMnemonic());
        titleLabel.setLabelFor(sortableTable);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        JScrollPane scrollPane = new JScrollPane(sortableTable);
        scrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant(scrollPane.getHorizontalScrollBar());
        Icons.setComponentSizeVariant(scrollPane.getVerticalScrollBar());
        setLayout(new BorderLayout(0, 0));
        add(titleLabel, BorderLayout.NORTH);
        
        // The preview area is added only when the side pane is switched on. Otherwise tVorschau is
        // still filled by clicks but never shown, and splitPane stays null.
        if (Objects.equals(prefsEastSide.get("show_letter_preview_side_pane","false"),"true")) {
            JScrollPane scrollPanePreview = new JScrollPane(tVorschau);
            Icons.setComponentSizeVariant(scrollPanePreview.getHorizontalScrollBar());
            Icons.setComponentSizeVariant(scrollPanePreview.getVerticalScrollBar());
            // Sizes scale with the font size factor. For example, a factor of 1.5 gives a 225×300
            // preview and a divider at 225 pixels.
            scrollPanePreview.setPreferredSize(new Dimension((int)(150*evaClient.getFontSizeFactor()),(int)(200*evaClient.getFontSizeFactor())));
            
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, scrollPanePreview);
            splitPane.setDividerLocation((int)(150*evaClient.getFontSizeFactor()));
            add(splitPane, BorderLayout.CENTER);
        } else {
            add(scrollPane, BorderLayout.CENTER);
        }
        
        setVisible(true);
    }

    /**
     * Opens the selected letter. The view row is mapped to the model row first, because sorting
     * and filtering reorder the view. No selection or a null document does nothing, and focus
     * returns to the terminal frame after opening.
     */
    private void showDocument() {
        int selectedRow = sortableTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);
        BriefDocument selectedDocument = tableModel.getBriefDocumentAt(selectedRowModel);
        if (selectedDocument == null) {
            return;
        }
        BriefHelper.openDocument(evaClient, selectedDocument);
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        lastSelectedDocument = selectedDocument;
    }

    /**
     * Fills the preview with the selected document's text, replacing any previous preview.
     */
    private void showPreviewDocument() {
        int selectedRow = sortableTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }

        int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);
        BriefDocument selectedDocument = tableModel.getBriefDocumentAt(selectedRowModel);
        if (selectedDocument == null) {
            return;
        }

        tVorschau.removeAll();
        tVorschau.setText("");
        BriefHelper.removePreview(evaClient);
        Map<Integer, String> mapPreview = BriefHelper.getPreview(evaClient, selectedDocument);
        // Preview pieces are joined in ascending key order with newlines, e.g. keys {3, 1, 2} give
        // piece 1, newline, piece 2, newline, piece 3. An empty map leaves the area blank.
        SortedSet<Integer> keys = new TreeSet<>(mapPreview.keySet());
        boolean first = true;
        for (int key : keys) {
            String value = mapPreview.get(key);
            if (first) {
                tVorschau.setText(value);
                first = false;
            } else {
                tVorschau.append("\n");
                tVorschau.append(value);
            }
        }
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        lastSelectedDocument = selectedDocument;
        // The standalone preview dialog is shown in addition to the text area, only when its
        // preference is "true".
        if (Objects.equals(prefsEastSide.get("show_letter_preview_standalone","false"),"true")) {
            BriefHelper.showPreviewDialog(evaClient, selectedDocument);
        }
    }

    /**
     * Formats the date as zero-padded day.month.four-digit year, with a new formatter on each
     * call.
     */
    private String convertDateToStr(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
    
    /**
     * Builds the title from the count: below 1 gives "Briefe - Keine Dokumente", 1 gives "Briefe -
     * 1 Dokument", and 3 gives "Briefe - 3 Dokumente". It then fires "TTT" with the title as old
     * value and the new text as new value.
     */
    private void setLabel(int count) {
        labelText = "Briefe - ";
        
        if (count < 1) {
            labelText += "Keine Dokumente";
        } else if (count == 1) {
            labelText += "1 Dokument";
        } else {
            labelText += (count + " Dokumente");
        }

        titleLabel.setText(labelText);
        this.firePropertyChange("TTT", this.getTitle(), labelText);
    }

    /**
     * Anzeigen eines Briefes - Action.
     */
    public class ShowDocumentAction extends AbstractAction {

        public ShowDocumentAction() {
            this.putValue(NAME, "Brief anzeigen");
            this.putValue(SHORT_DESCRIPTION, "Zeigt den ausgewählten Brief an");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Z);
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-preview"));
            this.putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-preview"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            showDocument();
        }
    }

    /**
     * Reloads the list for the current patient state with no delay.
     */
    private class RefreshDocumentListAction extends AbstractAction {

        public RefreshDocumentListAction() {
            this.putValue(NAME, "Aktualisieren");
            this.putValue(SHORT_DESCRIPTION, "Aktualisiert die angezeigten Briefe");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
            this.putValue(SMALL_ICON, refreshIcon);
            this.putValue(Action.LARGE_ICON_KEY, refreshIcon);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            showDocuments(0L);
        }

        /**
         * Field initializers run before the constructor body, so refreshIcon is already set when
         * the constructor reads it, even though it is declared below.
         */
        private final Icon refreshIcon = Icons.getImageIcon("16", "status", "task-recurring");
    }

    /**
     * Copies the selected letter into the Textgruppe after confirmation. It does nothing without a
     * patient, a selection or a document.
     */
    private class CopyDocumentTgAction extends AbstractAction {

        public CopyDocumentTgAction() {
            this.putValue(NAME, "Brief in Textgruppe kopieren");
            this.putValue(SHORT_DESCRIPTION, "Kopiert den ausgewählten Brief in die Textgruppe");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("mimetypes", "text-x-copying"));
            this.putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("mimetypes", "text-x-copying"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (evaClient.getPatientID() < 1L) {
                return;
            }

            int selectedRow = sortableTable.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);
            BriefDocument selectedDocument = tableModel.getBriefDocumentAt(selectedRowModel);
            if (selectedDocument == null) {
                return;
            }
            // dbIndex is expected to contain "_"; the part after the first one is shown as the
            // number. For example, "12_345" shows "Nr. 345".
            String[] indexArr = selectedDocument.dbIndex.split("_");
            String docDate = convertDateToStr(selectedDocument.docDate);
            String message = "<html>Patient Nr. " + selectedDocument.patId
                    + ", Brief vom " + docDate
                    + ", Nr. " + indexArr[1]
                    + " in Textgruppe kopieren?" + "<br>"
                    + "</html>";

            JnaDialog dialog = JnaDialog.getInstance(evaClient);
            String answer = dialog.showDialog(
                    sortableTable, //parent
                    null, //appName
                    "Brief kopieren", //title
                    null, //label
                    message, //text
                    "2", //res
                    false, //help
                    null); //helpTarget

            // Only an answer equal to "2" performs the copy. Any other answer, including null,
            // skips it.
            if ("2".equals(answer)) {
                BriefHelper.copyToTextgruppe(evaClient, selectedDocument);
            }
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();

            lastSelectedDocument = selectedDocument;
        }
    }

    /**
     * Kopieren eines Briefes - Action.
     */
    public class CopyDocumentAction extends AbstractAction {

        public CopyDocumentAction() {
            this.putValue(NAME, "Brief kopieren");
            this.putValue(SHORT_DESCRIPTION, "Kopiert den ausgewählten Brief");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-copy"));
            this.putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-copy"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = sortableTable.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);
            BriefDocument selectedDocument = tableModel.getBriefDocumentAt(selectedRowModel);
            if (selectedDocument == null) {
                return;
            }

            String[] indexArr = selectedDocument.dbIndex.split("_");
            String docDate = convertDateToStr(selectedDocument.docDate);
            String message = "<html>Patient Nr. " + selectedDocument.patId
                    + ", Brief vom " + docDate
                    + ", Nr. " + indexArr[1]
                    + " kopieren?" + "<br>"
                    + "</html>";

            JnaDialog dialog = JnaDialog.getInstance(evaClient);
            String answer = dialog.showDialog(
                    sortableTable, //parent
                    null, //appName
                    "Brief kopieren", //title
                    null, //label
                    message, //text
                    "2", //res
                    false, //help
                    null); //helpTarget

            if ("2".equals(answer)) {
                // The returned key is matched in propertyChange against each row's patId and
                // dbIndex to select the copy.
                nextSelectedDocumentInfo = BriefHelper.copyDocument(evaClient, selectedDocument);
            }
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();

            // When a copy key is pending, the remembered document is cleared, so the old row is no
            // longer treated as the last selection. When no copy was made, the selected document
            // is kept.
            lastSelectedDocument = nextSelectedDocumentInfo.isBlank() ? selectedDocument : null;

            // Refresh the table
            // This call fills the model with patient-relevant data or
            // general list-data, depending on the current patient.
            showDocuments(0L);
        }
    }

    /**
     * Löschen eines Briefes - Action.
     */
    public class DeleteDocumentAction extends AbstractAction {

        public DeleteDocumentAction() {
            this.putValue(NAME, "Brief löschen");
            this.putValue(SHORT_DESCRIPTION, "Löscht den ausgewählten Brief");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-delete"));
            this.putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-delete"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = sortableTable.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);
            BriefDocument selectedDocument = tableModel.getBriefDocumentAt(selectedRowModel);
            if (selectedDocument == null) {
                return;
            }
            String[] indexArr = selectedDocument.dbIndex.split("_");
            String docDate = convertDateToStr(selectedDocument.docDate);
            String message = "<html>Patient Nr. " + selectedDocument.patId
                    + ", Brief vom " + docDate
                    + ", Nr. " + indexArr[1]
                    + " löschen?" + "<br>"
                    + "</html>";

            JnaDialog dialog = JnaDialog.getInstance(evaClient);
            String answer = dialog.showDialog(
                    sortableTable, //parent
                    null, //appName
                    "Brief löschen", //title
                    null, //label
                    message, //text
                    "2", //res
                    false, //help
                    null); //helpTarget

            // Deletion runs only for the answer "2".
            if ("2".equals(answer)) {
                BriefHelper.deleteDocument(evaClient, selectedDocument);
            }
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();

            lastSelectedDocument = selectedDocument;

            // Refresh the table
            // This call fills the model with patient-relevant data or
            // general list-data, depending on the current patient.
            showDocuments(0L);
        }
    }

    /**
     * Selects the pressed row and then either opens the popup (right button) or shows the preview
     * and, on a double press, opens the letter (left button).
     */
    private class TableMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent me) {
            SortableTable table = (SortableTable) me.getSource();
            Point location = me.getPoint();
            int rowIndex = table.rowAtPoint(location);

            int rowIndexModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowIndex);
            // Only a press that resolves to a document does anything, so presses on empty space
            // below the rows are ignored.
            BriefDocument selectedDocument = tableModel.getBriefDocumentAt(rowIndexModel);
            if (selectedDocument != null) {
                table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                if (SwingUtilities.isRightMouseButton(me)) {
                    lastSelectedDocument = selectedDocument;
                    maybeShowPopupItem(me);
                } else if (SwingUtilities.isLeftMouseButton(me)) {
                    // showPreviewDocument already stores the pressed document in
                    // lastSelectedDocument. The dbIndex comparison therefore matches, and a press
                    // with click count 2 opens the letter.
                    showPreviewDocument();
                    if (lastSelectedDocument != null
                            && selectedDocument.dbIndex.equals(lastSelectedDocument.dbIndex)
                            && me.getClickCount() == 2) {
                        showDocument();
                    } else {
                        lastSelectedDocument = selectedDocument;
                    }
                }
            }
        }

        /**
         * Some platforms report the popup trigger on release rather than press, so the popup is
         * also tried here, limited to presses over an existing row.
         */
        @Override
        public void mouseReleased(MouseEvent me) {
            SortableTable table = (SortableTable) me.getSource();
            int rowIndex = table.rowAtPoint(me.getPoint());
            if (rowIndex > -1 && rowIndex < table.getRowCount()) {
                maybeShowPopupItem(me);
            }
        }

        private void maybeShowPopupItem(MouseEvent me) {
            // Checking isPopupTrigger lets the same helper serve both press and release without
            // opening the menu twice.
            if (me.isPopupTrigger()) {
                popupMenuItem.show(me.getComponent(), me.getX(), me.getY());
                popupMenuItem.requestFocusInWindow();
            }
        }
    }

    /**
     * Enter opens the selected letter. Escape clears the selection, forgets the remembered
     * document and returns focus to the terminal frame.
     */
    private class TableKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                showDocument();
            } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                sortableTable.clearSelection();
                lastSelectedDocument = null;
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the worker's "DONE" event is handled, and its new value is taken as the document
        // list. It fills the model chosen by the most recent showDocuments call.
        if (evt.getSource() instanceof GetBrieflisteWorker && "DONE".equals(evt.getPropertyName())) {
            List<BriefDocument> documentList = (List<BriefDocument>) evt.getNewValue();
            // The current rows are replaced by the new list before the label is updated.
            tableModel.clear(false);
            tableModel.addAll(documentList, true);
            setLabel(tableModel.getRowCount());
            if (!rowsResized && tableModel.getRowCount() > 0) {
                rowsResized = true;
                TableUtils.autoResizeAllRows(sortableTable);
            }
            // The reselection key is rebuilt for each view row as patId + "$&" + dbIndex, with
            // every "_" replaced by a literal "$&". For example, patId 7 and dbIndex "12_345" give
            // "7$&12$&345".
            if (!nextSelectedDocumentInfo.isBlank()) {
                for (int i = 0; i < sortableTable.getRowCount(); i++) {
                    int rowIndexModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), i);
                    BriefDocument document = tableModel.getBriefDocumentAt(rowIndexModel);
                    if (Objects.equals(nextSelectedDocumentInfo, document.patId + "$&" + document.dbIndex.replaceAll("_", "\\$&"))) {
                        // The model row is mapped back to a view row before selecting it, because
                        // sorting and filters decide where it appears.
                        int newSelectedRowView = TableModelWrapperUtils.getRowAt(sortableTable.getModel(), rowIndexModel);
                        sortableTable.setRowSelectionInterval(newSelectedRowView,newSelectedRowView);
                        sortableTable.scrollRowToVisible(newSelectedRowView);
                        break;
                    }
                }
                // The key is consumed whether or not a row matched, so it cannot affect a later
                // load.
                nextSelectedDocumentInfo = "";
            }
        }
    }
    /**
     * Emboldens the title while the table has focus.
     */
    @Override
    public void focusGained(FocusEvent e) {
        titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.BOLD));
    }

    /**
     * Restores the plain title font and then pulls focus back to the terminal frame.
     */
    @Override
    public void focusLost(FocusEvent e) {
        titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.PLAIN));
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }

    /**
     * Auto-resizes all columns, then resizes each known column again using the pixel width of a
     * sample string in the table's font. A column is skipped when findColumn returns -1, i.e. when
     * the current model has no column of that name.
     */
    private void initTableColumnWidth(SortableTable sortableTable) {
        TableUtils.autoResizeAllColumns(sortableTable);
        int cw;
        int datumColumn = tableModel.findColumn("Datum");
        if (datumColumn > -1) {
            // Ten digits give the width used for the Datum column.
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("0000000000");
            TableUtils.autoResizeColumn(sortableTable, datumColumn, false, false, cw);
        }
        int empfaengerColumn = tableModel.findColumn("Empfänger");
        if (empfaengerColumn > -1) {
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Empfänger@@@@@@@@");
            TableUtils.autoResizeColumn(sortableTable, empfaengerColumn, false, false, cw);
        }
        int vorlageColumn = tableModel.findColumn("Vorlage");
        if (vorlageColumn > -1) {
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Vorlage@@@@@@@@");
            TableUtils.autoResizeColumn(sortableTable, vorlageColumn, false, false, cw);
        }
        int beschreibungColumn = tableModel.findColumn("Beschreibung");
        if (beschreibungColumn > -1) {
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Beschreibung@@@@@@@@");
            TableUtils.autoResizeColumn(sortableTable, beschreibungColumn, false, false, cw);
        }
        int statusColumn = tableModel.findColumn("Status");
        if (statusColumn > -1) {
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Freigabe@");
            TableUtils.autoResizeColumn(sortableTable, statusColumn, false, false, cw);
        }
        int pnrColumn = tableModel.findColumn("PNR");
        if (pnrColumn > -1) {
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@000000@");
            TableUtils.autoResizeColumn(sortableTable, pnrColumn, false, false, cw);
        }
        int dokumentenstatusColumn = tableModel.findColumn("Dokumentenstatus");
        if (dokumentenstatusColumn > -1) {
            // This longest sample text sets the width used for Dokumentenstatus.
            cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("@Gendiagnostik + stigmatisierend@");
            TableUtils.autoResizeColumn(sortableTable, dokumentenstatusColumn, false, false, cw);
        }
    }
}
