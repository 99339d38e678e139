/*
 * Shows the appointments (Termine) of the current patient, or all of them when no patient is
 * selected, in a sortable, filterable and searchable table that sits above a terminal. The host
 * calls showTermine, which picks one of two table models and starts a GetTerminAuskunftWorker on
 * the client's executor. The worker's result comes back through propertyChange as a "LIST" or
 * "ERROR" event, which fills the shown model and the title label. Each of the two views keeps its
 * own column layout and sort state, swapped in when the view changes and written to user
 * Preferences by saveConfig. Mouse, key and popup actions open a Termin in the terminal with a TMV
 * command or toggle its not-taken mark through two database commands.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminauskunft;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;
import com.jidesoft.utils.DateUtils;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.AbstractTerminActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.terminverwaltung.Termin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Terminauskunft
 * @see Termin
 * @see TerminAuskunftTableModel
 */
public class TerminAuskunftPanel extends JPanel implements FocusListener, PropertyChangeListener {
    
    // icon
    private static final Icon icon = Icons.getImageIcon("16", "actions", "view-pim-calendar");
    
    // preferences
    private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/termine";
    /**
     * User preference node holding the keys table0, table1, tableSort0, tableSort1 and show_ttt,
     * read once in initComponents and written by saveConfig.
     */
    private final Preferences prefs = Preferences.userRoot().node(prefsNode);
    /**
     * Builds the date argument of the database command in toggleTerminWasTakenFlag: a four-digit
     * year, then a two-digit month and day, with no separators, giving eight characters.
     */
    private final SimpleDateFormat dateYYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    // reference to the main application
    private final EVAClient evaClient;
    
    // components
    private JLabel titleLabel;
    /**
     * Tip text of the tab, returned by getTip. It starts as the plain title and is rewritten by
     * setLabel with the appointment count.
     */
    private String labelText;
    private NavigationSortableTable sortableTable;
    private AutoFilterTableHeader tableHeader;
    /**
     * The model the table currently shows. It always refers to tableModel0 while lastPatientID is
     * below 1 and to tableModel1 once a patient is active.
     */
    private TerminAuskunftTableModel tableModel;
    /**
     * Model for the view without a patient, built with true as its first argument and shown first
     * because lastPatientID starts at 0.
     */
    private TerminAuskunftTableModel tableModel0;
    /**
     * Model for the patient view, built with false. It keeps its rows while hidden, and they are
     * cleared and replaced when the next LIST event arrives for it.
     */
    private TerminAuskunftTableModel tableModel1;
    private JPopupMenu popupMenu;
    /**
     * Latest loader. showTermine and removeTermine cancel it while it is still running, before
     * starting a new one or clearing the table.
     */
    private GetTerminAuskunftWorker getTermineWorker;
    private TableKeyListener tableKeyListener;
    private TableMouseListener tableMouseListener;
    
    // last active patient id
    private long lastPatientID = 0;
    
    // table configuration
    private String tablePrefs0;
    /**
     * Column layout of the patient view. Suffix 0 fields hold the view without a patient and
     * suffix 1 fields the patient view. The hidden view's state waits here until showTermine swaps
     * back to it.
     */
    private String tablePrefs1;
    private String tablePrefsSort0;
    /**
     * Sort state of the patient view, applied after the column layout whenever the table switches
     * to tableModel1.
     */
    private String tablePrefsSort1;
    
    // actions
    private Action toDayAction;
    /**
     * The one ShowTttAction instance is shared by the panel menu and every row menu, so all their
     * check box items show the same state.
     */
    private Action showTttAction;
    private Action refreshAction;

    // table data
    private int[] tableSelection;
    /**
     * Current show-TTT state. It is read from preferences with a default of true, passed to both
     * models at creation, flipped by ShowTttAction and saved by saveConfig.
     */
    private boolean showTtt;
    /**
     * Set on the first LIST event that brings rows, so autoResizeAllRows runs once per panel and
     * not on every reload.
     */
    private boolean rowsResized;

    /**
     * Creates a new instance of TerminAuskunftPanel
     * @param evaClient EVAClient
     */
    public TerminAuskunftPanel(EVAClient evaClient) {
        this.evaClient = evaClient;
        // Builds the whole UI at once. No data is loaded until the host calls showTermine.
        initComponents();
    }
    
    /**
     * Save configuration.
     */
    public void saveConfig() {
        // save table preferences and sortable table preferences
        if (lastPatientID > 0) {
            // set preference for patient termine
            tablePrefs1 = TableUtils.getTablePreferenceByName(sortableTable);
            // Only the view shown now is read from the live table. The other view's fields keep
            // what showTermine stored when it swapped away, or what initComponents loaded.
            tablePrefsSort1 = TableUtils.getSortableTablePreference(sortableTable);
        } else {
            // set preference for all termine
            tablePrefs0 = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSort0 = TableUtils.getSortableTablePreference(sortableTable);
        }
        // All four layout keys are written on every save. A field never filled since startup
        // writes back the default read in initComponents.
        prefs.put("table0", tablePrefs0);
        prefs.put("table1", tablePrefs1);
        prefs.put("tableSort0", tablePrefsSort0);
        prefs.put("tableSort1", tablePrefsSort1);
        // Persisted so that, on the next start, the check box and both models begin in the same
        // state.
        prefs.putBoolean("show_ttt", showTtt);
    }
    
    /**
     * Returns the name of the tab panel
     * @return panel name
     */
    public String getTitle() {
        // Also used as the disabled heading of both popup menus and as the start of the label
        // text.
        return "Terminauskunft";
    }
    
    /**
     * Returns the icon of the tab panel
     * @return panel icon
     */
    public Icon getIcon() {
        return icon;
    }
    
    /**
     * Returns the tip of the tab panel
     * @return panel tip
     */
    public String getTip() {
        // Follows setLabel, for example "Terminauskunft - 1 Termin" after a single row has loaded.
        return labelText;
    }
    
    /**
     * Returns the mnemonic of the tab panel
     * @return panel mnemonic
     */
    public int getMnemonic() {
        // Given to titleLabel, which is labelled for the table, so the mnemonic moves focus into
        // the table.
        return KeyEvent.VK_K;
    }    
    
    /**
     * Aufruf, um die Termine des aktuellen Patienten zu zeigen
     * @param delay Verzögerung
     */
    public void showTermine(long delay) {
        // Without a TmUCI nothing happens: the model, the selection and the running worker all
        // stay as they are.
        if (evaClient.getTmUCI().isEmpty()) {
            return;
        }

        // selection
        tableSelection = TableUtils.saveSelection(sortableTable);

        // cancel currently running worker task
        if (this.getTermineWorker != null && !this.getTermineWorker.isDone()) {
            // cancel(true) may interrupt the worker. The reference is dropped because a new worker
            // is created further down.
            this.getTermineWorker.cancel(true);
            this.getTermineWorker = null;
        }
        
        // Swaps views only when crossing between "no patient" and "a patient". For example, going
        // from 0 to patient 4711 takes this branch, and reloading 4711 takes neither. A direct
        // change from one patient to another also takes neither, so the same model and layout are
        // reused and only the rows are reloaded.
        if ((evaClient.getPatientID() > 0) && (lastPatientID < 1)) {
            // save tableModel, table preferences and sortable table preferences
            tablePrefs0 = TableUtils.getTablePreferenceByName(sortableTable);
            tablePrefsSort0 = TableUtils.getSortableTablePreference(sortableTable);
            
            // set tableModel
            tableModel = tableModel1;
            // The new model is set before the stored layout is applied, so the layout and sort
            // state match the columns of the view now shown.
            sortableTable.setModel(tableModel);
            
            // restore table preferences and sortable table preferences
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs1);
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort1);
            
        } else if ((evaClient.getPatientID() < 1) && (lastPatientID > 0)) {
            // save tableModel, table preferences and sortable table preferences
            tablePrefs1 = TableUtils.getTablePreferenceByName(sortableTable);
            // Reverse case, for example from patient 4711 to 0: the patient layout is stored and
            // the all-appointments model and layout are restored.
            tablePrefsSort1 = TableUtils.getSortableTablePreference(sortableTable);
            
            // set tableModel
            tableModel = tableModel0;
            sortableTable.setModel(tableModel);
            
            // restore table preferences and sortable table preferences
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs0);
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort0);
        }
        // Updated only after the comparison above, which needs the previous value. saveConfig also
        // relies on it to know which view is live.
        lastPatientID = evaClient.getPatientID();

        // starts worker task to get termine
        getTermineWorker = new GetTerminAuskunftWorker(this.evaClient, String.valueOf(this.evaClient.getPatientID()), "", delay);
        // The patient id goes to the worker as text, "0" when none is selected. The panel
        // registers itself to receive the worker's LIST and ERROR events.
        getTermineWorker.addPropertyChangeListener(this);
        try {
            // If the executor refuses the task, only a warning is logged, and the table keeps its
            // previous rows and label.
            this.evaClient.getSwExecutorService().execute(getTermineWorker);
        } catch (RejectedExecutionException ex) {
            evaClient.getLogger().log(Level.WARNING, ex.getLocalizedMessage());
        }
    }    
    
    /**
     * Aufruf, um die Liste zu löschen
     */
    public void removeTermine() {
        // cancel currently running worker task
        if (this.getTermineWorker != null && !this.getTermineWorker.isDone()) {
            // Cancelled first, so a running load does not refill the table after it is cleared.
            this.getTermineWorker.cancel(true);
            this.getTermineWorker = null;
        }
        
        // Clears only the model shown now; the other view's model keeps its rows.
        tableModel.clear(true); // clear table model
        tableSelection = null; // clear selection
        // Sets the label to "Keine Termine" and fires the TTT property change.
        setLabel(0);
    }

    /**
     * Erzeugt die GUI mit Komponenten
     */
    private void initComponents() {

        // tab panel
        labelText = getTitle();

        // actions
        refreshAction = new RefreshAction();
        // The actions are created before the menu because the menu items wrap them.
        toDayAction = new TodayAction();
        // showTtt must be read before both models are built, since each model receives it.
        showTtt = prefs.getBoolean("show_ttt", true);
        showTttAction = new ShowTttAction(showTtt);

        // popup menu
        popupMenu = new JPopupMenu();
        // A disabled item serves as a heading above the actions.
        JMenuItem popupMenuTitle = new JMenuItem(getTitle());
        popupMenuTitle.setEnabled(false);
        popupMenu.add(popupMenuTitle);
        popupMenu.add(new JSeparator());
        popupMenu.add(new JMenuItem(toDayAction));
        popupMenu.add(new JMenuItem(refreshAction));
        popupMenu.add(new JSeparator());
        // The check box item follows SELECTED_KEY, which ShowTttAction's constructor sets from the
        // stored preference.
        popupMenu.add(new JCheckBoxMenuItem(showTttAction));

        // listener
        tableKeyListener = new TableKeyListener();
        tableMouseListener = new TableMouseListener();

        // Both models exist from the start, so showTermine only swaps references and never
        // rebuilds a model.
        tableModel0 = new TerminAuskunftTableModel(true, showTtt);
        tableModel1 = new TerminAuskunftTableModel(false, showTtt);
        tableModel = tableModel0;

        // table
        sortableTable = new NavigationSortableTable(tableModel);
        sortableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Rows alternate between light grey (242, 242, 242) and white, and the stripes also fill
        // the empty viewport below the last row.
        sortableTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
        sortableTable.setFillsViewportWithStripe(true);
        sortableTable.setShowSortOrderNumber(true);
        sortableTable.setShowVerticalLines(false);
        sortableTable.setShowHorizontalLines(false);
        sortableTable.setFillsBottom(true);
        sortableTable.setFillsRight(true);
        sortableTable.setFillsSelection(false);
        sortableTable.setAutoResizeMode(256);
        sortableTable.setColumnResizable(false);
        sortableTable.setColumnAutoResizable(true);
        sortableTable.setOptimized(true);
        // Multi-column sorting is enabled, and the sort on "Datum" below is the default. Saved
        // sort state, when present, replaces it further down.
        sortableTable.setMultiColumnSortable(true);
        (sortableTable).sortColumn("Datum", true, false);

        // search in these column indices
        int[] searchColumnIndices = {
            tableModel.findColumn("Anlass"),
            tableModel.findColumn("Patient")
        };

        // installs table searchable
        TableSearchable tableSearchable = SearchableUtils.installSearchable(sortableTable);
        // The column indices are looked up in tableModel0, since that model is shown at this
        // point. Typing searches only the "Anlass" and "Patient" columns.
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        // Matches may occur anywhere in the cell text, not only at its start.
        tableSearchable.setFromStart(false);
        tableSearchable.setForeground(Color.BLUE);
        // The search popup closes after 3000 ms without input.
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.EAST);
        // While a search is active, the table is reduced to the matching rows.
        new TableShrinkSearchableSupport(tableSearchable);

        // filter column headers
        tableHeader = new AutoFilterTableHeader(sortableTable);
        // Adds filter drop-downs to the column headers.
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true); // use native header renderer
        
        // adjust height and background of the table header on non-Windows systems
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            // Outside Windows, the header height is the font's line height plus 10 pixels, for
            // example 15 + 10 = 25. The width 1000 is only the preferred width.
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }
        sortableTable.setTableHeader(tableHeader);

        // final table setup
        sortableTable.setRowHeight(sortableTable.getFontMetrics(sortableTable.getFont()).getHeight() + 5); // calculate row height

        // table column header chooser
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(sortableTable);
        // Right-clicking the header offers column auto-resize and a chooser for hiding or showing
        // columns.
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

        // load table preferences and sortable table preferences or optimize table
        tablePrefs0 = prefs.get("table0", "");
        // The defaults are used when a key has never been saved.
        tablePrefs1 = prefs.get("table1", "");
        tablePrefsSort0 = prefs.get("tableSort0", "");
        tablePrefsSort1 = prefs.get("tableSort1", "");
        
        // When no layout is stored for the all-appointments view, the columns are sized to their
        // contents; otherwise the stored layout and sort state are restored. The patient layout is
        // applied only when showTermine first switches to it.
        if (tablePrefs0.isEmpty()) {
            // optimiere table
            TableUtils.autoResizeAllColumns(sortableTable);

            // resize first column with a minimum width of ten characters
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).charWidth('0') * 10;
            // The first column gets at least the width of ten '0' characters, for example 7 pixels
            // × 10 = 70 pixels.
            TableUtils.autoResizeColumn(sortableTable, 0, false, false, cw);
        } else {
            // restore table preferences and sortable table preferences
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs0);
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort0);
        }

        // change focus traversal
        Misc.patchFocusTraversalKeys(sortableTable);

        // remove default action key for current table
        InputMap map = SwingUtilities.getUIInputMap(sortableTable, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Removes the table UI's Enter binding, which in Swing moves the selection to the next
        // row, so that Enter reaches TableKeyListener and opens the Termin.
        if (map != null) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }

        // add listener
        sortableTable.addMouseListener(tableMouseListener);
        sortableTable.addKeyListener(tableKeyListener);
        // The panel listens to the table's focus: the title turns bold on focus gain and plain on
        // focus loss.
        sortableTable.addFocusListener(this);

        JScrollPane scrollPane = new JScrollPane(sortableTable);
        // Right-clicks in the scroll pane area outside the rows show the panel's popup menu.
        scrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant(scrollPane.getVerticalScrollBar());
        Icons.setComponentSizeVariant(scrollPane.getHorizontalScrollBar());

        // tab panel label
        titleLabel = new JLabel(getTitle());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        // The mnemonic on the label moves keyboard focus to the table.
        titleLabel.setLabelFor(sortableTable);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        // final panel setup
        this.setLayout(new BorderLayout(0, 0));
        this.add(titleLabel, BorderLayout.NORTH);
        this.add(scrollPane, BorderLayout.CENTER);

        // adds popup menu to this panel (not to the table)
        this.setComponentPopupMenu(popupMenu);
        this.setVisible(true);
    }
    
    /**
     * Gets selected tablerow.
     * @return Termin
     */
    private Termin getSelectedTermin() {
        // Returns null when nothing is selected.
        int selectedRow = sortableTable.getSelectedRow();
        if (selectedRow < 0) {
            return null;
        } else {
            // Sorting and filtering reorder the view, so the view row is mapped through the
            // table's model wrappers to the row of tableModel.
            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);
            return tableModel.getTerminAt(selectedRowModel);
        }
    }    
    
    /**
     * Opens the selected Termin in the terminal.
     */
    private void openTermin() {

        Termin selectedTermin = getSelectedTermin();
        if (selectedTermin != null) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            // The command has the form "TMV <Sammelaufruf or calendar> <dd.MM.yyyy> <HH:mm>
            // <Dauer> <TNR> <Nummer>". The Sammelaufruf is used whenever it is not empty;
            // otherwise the calendar is used.
            String befehl = "TMV " + (selectedTermin.getSammelaufruf().isEmpty() ? selectedTermin.getTmKalender() : selectedTermin.getSammelaufruf())
                    + " " + sdf1.format(selectedTermin.getDate()) + " " + sdf2.format(selectedTermin.getDate()) // Datum / Uhrzeit
                    + " " + selectedTermin.getDauer() + " " + selectedTermin.getTNR() // Dauer / Termintyp Nummer
                    + " " + selectedTermin.getNummer(); // Terminnummer
            try {
                // Any failure is only logged; the user sees no dialog.
                this.evaClient.executeInTerminal(null, false, befehl);
            } catch (RemoteException | MumpsExecuteException ex) {
                this.evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
            }
        }
    }

    /**
     * Sets the label text from the count: below 1 gives "Keine Termine", 1 gives "1 Termin", and
     * larger counts give the number followed by a plural word. It then updates titleLabel and
     * fires a "TTT" property change from the title to the new text. The change always fires,
     * because the new text differs from the title.
     */
    private void setLabel(int count) {
        
        labelText = "Terminauskunft - ";
        if (count < 1) {
            labelText += "Keine Termine";
        } else if (count == 1) {
            labelText += "1 Termin";
        } else {
            labelText += count + " Temine";
        }
        
        titleLabel.setText(labelText);
        firePropertyChange("TTT", getTitle(), labelText);
    }
    
    /**
     * Toggle the terminWasTaken flag on termin.
     * @param termin Termin
     * @return true if succcessfull
     */
    private boolean toggleTerminWasTakenFlag(Termin termin) {
        
        try {
            EVAConnector connector = evaClient.getEVAConnector();
            // A missing connection is turned into a RemoteException, so it follows the same catch
            // path: logged, with false returned.
            if (connector == null || connector.getEVADirect() == null) {
                throw new RemoteException("Es besteht keine Datenbankverbindung");
            }
            
            String tmuci = evaClient.getTmUCI();
            
            String cmd; // use of TMGUI01/SETNW2
            // Runs the SETNW2^TMGUI01 function with the calendar, TNR, the eight-character date,
            // and the start time in minutes after midnight, for example 09:30 becomes 9 × 60 + 30
            // = 570. The Termin number, the EIO value and the Dokumentationskürzel follow. Only
            // the Kürzel goes through MumpsHelper's quotation-mark escaping.
            cmd = "N TMUCI S TMUCI=$$UCI^OS(\"" + tmuci +"\") "
                    + "W $$SETNW2^TMGUI01(\""
                    + termin.getTmKalender() + "\",\""
                    + termin.getTNR() + "\",\""
                    + dateYYYYMMDD.format(termin.getDate())+ "\",\""
                    + (termin.getTerminDatum().get(Calendar.HOUR_OF_DAY) * 60 + termin.getTerminDatum().get(Calendar.MINUTE)) + "\",\""
                    + termin.getNummer() + "\",\""
                    + evaClient.getEIO() + "\",\""
                    + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")";
            // Any result other than exactly "0" stops here and returns false, and the two steps
            // below are skipped.
            String result = connector.executeCommand(tmuci, cmd);
            if (!"0".equals(result)) return false;         
            
            // The second command sets an ^XKO node keyed by the EIO value and the random id, with
            // the random id as its value. It runs under getUCI, not under the TmUCI.
            cmd = "S ^XKO(\"K\",\""  // use of XKO
                    + evaClient.getEIO() + "\",\"XKOPF_"
                    + evaClient.getEvaRandomID() + "\")=\""
                    + evaClient.getEvaRandomID() + "\"";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);            
                      
            // Runs only after both database commands succeeded. An exception from it is caught
            // like the others and returns false.
            evaClient.sendEVATerminalCode("X");
            
        } catch (RemoteException | MumpsExecuteException e) {
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Ausführen einer"
                    + "Datenbankfunktion", e);
            return false;
        }
        
        // True only when all three steps completed without an exception.
        return true;
    }
        
    /**
     * Refresh action: refresh termine for current patient
     */
    private class RefreshAction extends AbstractTerminActions.AbstractRefreshAction {

        public RefreshAction() {
            super(true);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Reloads through the same path as a call from the host, including any needed view
            // swap, with -1 as the delay.
            showTermine(-1);
        }
    }

    /**
     * Today action: select row with date equal to today 
     */
    private class TodayAction extends AbstractTerminActions.AbstractTodayAction {

        public TodayAction() {
            super(true);
            putValue(Action.SHORT_DESCRIPTION, "Selektiert \"Heute\" in der Liste");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Walks the rows in display order and selects the first one dated today. If there is
            // none, the selection stays unchanged.
            for (int i=0; i< sortableTable.getRowCount(); i++) {
               // Converts the view index to the model index, as getSelectedTermin does.
               int rowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), i);
               Termin termin = tableModel.getTerminAt(rowModel);
               if ((termin != null) && (termin.getTerminDatum() != null) && DateUtils.isToday(termin.getTerminDatum())) {
                   // select row, scroll to row and break loop
                    sortableTable.setRowSelectionInterval(i, i);
                    sortableTable.scrollRowToVisible(i);
                    break;
               }
            }
        }
    }
    
    /**
     * Toggles the showTtt option of both table models.
     */
    private class ShowTttAction extends AbstractTerminActions.AbstractShowTttAction {

        public ShowTttAction(boolean selectedKey) {
            // Sets the initial selected state, so every check box item built on this action starts
            // with the stored preference.
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Both models are updated, so a later view swap keeps the same setting.
            showTtt = !showTtt;
            tableModel0.setShowTtt(showTtt);
            tableModel1.setShowTtt(showTtt);
        }
    }

    /**
     * Mouse listener.
     */
    private class TableMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // Selects the row under the pointer only when it maps to a Termin. A right click then
            // shows the row menu, and a left double click opens the Termin.
            int rowIndex = sortableTable.rowAtPoint(e.getPoint());
            int rowIndexModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), rowIndex);            
            Termin termin = tableModel.getTerminAt(rowIndexModel);
            if (termin != null) {
                sortableTable.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                if (SwingUtilities.isRightMouseButton(e)) {
                  maybeShowPopupItem(e);
                } else if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
                   openTermin();
                }
            }
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
            // Swing platforms differ on whether press or release is the popup trigger, so release
            // also checks it. On a row it shows the row menu; elsewhere it shows the general menu.
            int rowIndex = sortableTable.rowAtPoint(e.getPoint());
            if ((rowIndex > -1) && (rowIndex < sortableTable.getRowCount())) {
                maybeShowPopupItem(e);
            } else {
                maybeShowPopupList(e);
            }
        }

        /**
         * Opens popup menu on mouse trigger.
         * @param e mouse event
         */
        private void maybeShowPopupList(MouseEvent e) { 
            // Shows the panel's shared menu at the pointer.
            if (e.isPopupTrigger()) {
               popupMenu.show(e.getComponent(), e.getX(), e.getY());
            } 
        }
        
        /**
         * Opens popup menu on mouse trigger.
         * @param e mouse event
         */
        private void maybeShowPopupItem(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // A fresh menu is built on each trigger, with actions bound to the Termin under
                // the pointer, which is captured as final.
                int rowIndex = sortableTable.rowAtPoint(e.getPoint());
                int rowIndexModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), rowIndex);            
                final Termin termin = tableModel.getTerminAt(rowIndexModel);
                
                // Opening is enabled only when a Termin was found under the pointer.
                Action openTerminAction = new AbstractTerminActions.AbstractOpenTerminAction() {
                    { this.setEnabled(termin != null); }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openTermin();
                    }
                };
                
                // Dialing is enabled only for type "TM", a non-empty patient phone number, and
                // telephony enabled in the client.
                Action dialAction = new AbstractTerminActions.AbstractDialAction(true) {
                    { this.setEnabled((termin != null)
                            && "TM".equals(termin.getTyp()) // nur bei PatientenTermin TMTYP=TM
                            && !termin.getTPatTelefon().isEmpty() // nur wenn Telefonnummer hinterlegt
                            && evaClient.isTelephoneCallEnabled()); }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (termin != null) {
                            evaClient.dial(termin.getTPatTelefon(), true);
                        }
                    }
                };
                
                JPopupMenu popupMenuItem = new JPopupMenu();
                JMenuItem popupMenuItemTitle = new JMenuItem(getTitle());
                popupMenuItemTitle.setEnabled(false);
                
                popupMenuItem.add(popupMenuItemTitle);
                popupMenuItem.add(new JSeparator());
                popupMenuItem.add(openTerminAction);
                popupMenuItem.add(dialAction);
                
                // termin action
                if (termin != null) {
                    
                    Action terminAction = null;
                    // An empty marker, or one not starting with "-", gives the mark-as-not-taken
                    // action. It is enabled only for an empty marker; any other such marker
                    // disables it with an explanatory tooltip. A marker starting with "-" gives
                    // the action that removes the mark.
                    if (termin.getMarker().isEmpty() || !termin.getMarker().startsWith("-")) {
                        // action to mark the termin as not taken
                        terminAction = new AbstractTerminActions.AbstractTerminWasNotTakenAction() {
                            { 
                                if (termin.getMarker().isEmpty()) { // keine Kennzeichnung auf noch nicht wahrgenommen
                                    putValue(Action.SHORT_DESCRIPTION, "Kennzeichnet den Termin als nicht wahrgenommen");
                                } else { // Kennzeichnung existiert, deshalb deaktivieren
                                    putValue(Action.SHORT_DESCRIPTION, "Funktion nicht möglich: Patient wurde bereits in ein Wartezimmer übernommen");
                                    this.setEnabled(false);
                                }
                            }
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Continues only when the yes/no dialog returns "2"; any other
                                // answer cancels without touching the database.
                                if (!"2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(sortableTable, null, "Terminverwaltung", "Termin nicht wahrgenommen",
                                    "<html>Möchten Sie den Termin als <b>nicht wahrgenommen</b> kennzeichen?</html>", "2", false, null))) {
                                    return;
                                }
                                // On failure an error dialog is shown. On success nothing is shown
                                // here.
                                if (!toggleTerminWasTakenFlag(termin)) { 
                                    EvaOkDialog.getInstance(evaClient).showDialog(sortableTable, null, 2, "Terminverwaltung", "Fehler bei der Ausführung", 
                                            "<html>Die Aktion konnte nicht durchgeführt werden</html>");
                                }
                            }
                        };
                    } else {
                        // action to remove the not-taken mark
                        terminAction = new AbstractTerminActions.AbstractTerminWillBeTakenAction() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Removing the mark calls the same toggle routine as setting it.
                                if (!"2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(sortableTable, null, "Terminverwaltung", "Termin nicht wahrgenommen",
                                    "<html>Möchten Sie die Kennzeichnung für <b>Termin nicht wahrgenommen</b> entfernen?</html>", "2", false, null))) {
                                    return;
                                }
                                if (!toggleTerminWasTakenFlag(termin)) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(sortableTable, null, 2, "Terminverwaltung", "Fehler bei der Ausführung", 
                                            "<html>Die Aktion konnte nicht durchgeführt werden</html>");
                                }
                            }
                        };
                    }
                
                    popupMenuItem.add(new JSeparator());
                    popupMenuItem.add(terminAction);
                }

                popupMenuItem.add(new JSeparator());
                // toDayAction is added as an Action, so JPopupMenu creates the menu item for it.
                popupMenuItem.add(toDayAction);
                popupMenuItem.add(new JMenuItem(refreshAction));
                popupMenuItem.add(new JSeparator());
                popupMenuItem.add(new JCheckBoxMenuItem(showTttAction));

                popupMenuItem.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
    
    /**
     * Key listener for the table.
     */
    private class TableKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // Enter works here only because its default table binding was removed in
            // initComponents. Escape clears the selection and hands focus back to the terminal
            // frame.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                openTermin();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
                sortableTable.clearSelection();
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }
    
    /**
     * Follows worker task for getting termine.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Handles only events from a GetTerminAuskunftWorker. A LIST event replaces the rows of
        // the model shown now, updates the label, sizes the rows once, and reapplies the selection
        // saved in showTermine.
        if ((evt.getSource() instanceof GetTerminAuskunftWorker) && "LIST".equals(evt.getPropertyName())) {
            List<Termin> terminList = (List<Termin>) evt.getNewValue();
            tableModel.clear(false);
            tableModel.addAll(terminList, true);
            setLabel(tableModel.getRowCount());
            if (!rowsResized && tableModel.getRowCount() > 0) {
                rowsResized = true;
                TableUtils.autoResizeAllRows(sortableTable); // optimize heights of rows
            }
            TableUtils.loadSelection(sortableTable, tableSelection, true); 
        } else if ((evt.getSource() instanceof GetTerminAuskunftWorker) && "ERROR".equals(evt.getPropertyName())) {
            // A failed load shows no rows of an earlier patient and says why.
            tableModel.clear(false);
            // Only the label shows the error text; labelText and the tab tip keep their previous
            // value, and no TTT change is fired.
            titleLabel.setText("Terminauskunft - " + evt.getNewValue());
        }
    }

    /**
     * Shows the title label bold while the table has the focus.
     * @param e focus event
     */
    @Override
    public void focusGained(FocusEvent e) {
        // Marks the panel whose table currently has focus.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }

    /**
     * Resets the title label font and returns the focus to the terminal.
     * @param e focus event
     */
    @Override
    public void focusLost(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        // Every focus loss of the table sends focus to the terminal frame.
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }
}
