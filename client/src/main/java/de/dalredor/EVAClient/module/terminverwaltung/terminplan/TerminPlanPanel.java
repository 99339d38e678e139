/*
 * Shows the appointments of one chosen calendar for one selected day in a sortable, filterable
 * table, with date navigation above and per-kind counters and toggle buttons below. showTermine
 * loads the server parameters into tmPrmGlobals and terminKalenderList, picks terminKalender,
 * drops change notifications that cannot affect the current view, and starts a GetTerminPlanWorker
 * on the client's executor. The worker reports back through property changes named INFO, LIST and
 * ERROR, which propertyChange turns into table rows and label texts. Every date change goes
 * through the spinner's change listener, which calls showTermine again. Table layout, sort order,
 * the show flags and the last calendar are kept in Preferences and written by saveConfig.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminplan;

import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.status.ButtonStatusBarItem;
import com.jidesoft.status.LabelStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.AutoRepeatButtonUtils;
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
import de.dalredor.EVAClient.module.terminverwaltung.TerminKalender;
import de.dalredor.EVAClient.module.terminverwaltung.TmvCalendarViewer;
import de.dalredor.EVAClient.module.terminverwaltung.TmvNorthPane;
import de.dalredor.EVAClient.module.terminverwaltung.kalenderdialog.TmvKalenderDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Swing panel that listens to its own table's focus, to bold the title, and to its loading
 * workers' property changes, which carry the results.
 */
public class TerminPlanPanel extends JPanel implements FocusListener, PropertyChangeListener {

    //----------------------------- definitions ------------------------------
    private static final Icon icon = Icons.getImageIcon("16", "apps", "office-calendar");
    
    /**
     * Node used when the panel is placed on the east side; prefsNode2 is used otherwise, so each
     * placement keeps its own table layout and flags.
     */
    private static final String prefsNode1 = "/de/dalredor/EVAClient/EVAClient/eastside/terminplan";
    private static final String prefsNode2 = "/de/dalredor/EVAClient/EVAClient/tmv/terminplan";
    //------------------------------------------------------------------------

    //------------------------------- fields ---------------------------------
    private final SimpleDateFormat dateYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat dateDDMMYYYY = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat timeHHMM = new SimpleDateFormat("HH:mm");
    /**
     * Status bar date text: short weekday, day, month name and year, then the week of the year in
     * parentheses.
     */
    private final SimpleDateFormat dateInfo = new SimpleDateFormat("EEE, d. MMM yyyy  (w)");

    private final Border buttonBorder1 = BorderFactory.createEmptyBorder(4, 6, 4, 6);
    private final Border buttonBorder2 = BorderFactory.createEmptyBorder(0, 2, 0, 2);

    /**
     * Chosen once in the constructor from eastSide; every table, flag and calendar setting of this
     * panel is read from and written to this node.
     */
    private final Preferences prefs;
    /**
     * Read for "num_of_month" whichever side the panel is on, so both placements share the month
     * count of the calendar viewer.
     */
    private final Preferences prefsEastside = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/eastside");

    private final EVAClient evaClient;
    /**
     * Also decides whether a failed parameter load stops showTermine with an error dialog (false)
     * or lets it continue without parameters (true).
     */
    private final boolean eastSide;
    /**
     * Parameters read from the server; set to null at the start of every load, so null means the
     * last load failed or returned nothing.
     */
    private Globals tmPrmGlobals;
    /**
     * Rebuilt by getTmPrmGlobals on every load: all group calendars first, then all plain
     * calendars; used to resolve short names to calendar objects.
     */
    private List<TerminKalender> terminKalenderList;
    private String titleText;
    private String tkText;
    private String infoText;

    // ============= Components ===============
    private JLabel titleLabel;
    private JLabel tkLabel;
    private LabelStatusBarItem infoDatumLabel;
    
    /**
     * Sorts and filters its rows, so view row indices must be mapped to model indices with
     * TableModelWrapperUtils before asking tableModel for a Termin.
     */
    private NavigationSortableTable sortableTable;
    private AutoFilterTableHeader tableHeader;
    private TerminPlanTableModel tableModel;
    private JPopupMenu popupMenu;
    /**
     * The load in progress; showTermine and removeTermine cancel an unfinished one before starting
     * or clearing, so at most one is kept running.
     */
    private GetTerminPlanWorker getTermineWorker;
    private TableKeyListener tableKeyListener;
    private TableMouseListener tableMouseListener;
    
    /**
     * Column layout string from TableUtils; empty means no layout was saved yet, which
     * initComponents treats as a first start.
     */
    private String tablePrefs;
    private String tablePrefsSort;
    /**
     * Calendar shown; the short name "*" stands for the overview across all calendars and is the
     * fallback when nothing else can be chosen.
     */
    private TerminKalender terminKalender;
    
    /**
     * Holds the lower and upper date bounds; DayBackAction, DayForwardAction and spinnerDateModel
     * take their limits from it.
     */
    private DefaultDateModel dateModel;
    /**
     * Shared, mutable day being shown, with its time of day set to 12:00 at start; the spinner's
     * change listener copies every new spinner value into it.
     */
    private Calendar selectedDate;
    /**
     * Model the spinner uses after initComponents; the date actions set both the spinner and this
     * model to the same date.
     */
    private SpinnerDateModel spinnerDateModel;
    private DateSpinner dateSpinner;
    /**
     * Created lazily by the first showTermine call, since it needs the chosen calendar; stays null
     * until then, which SelectDateAction checks.
     */
    private TmvCalendarViewer tmvCalendarViewer;
    /**
     * Set from TerminPlanCalendarViewerPanel.getInstance when the date button is first used; other
     * code closes its dialog only if it is set.
     */
    private TerminPlanCalendarViewerPanel tpCalendarViewerPanel;
    
    private Action terminKalenderAction;
    
    private Action parameterAction;
    private Action printAction;
    private Action openTmvAction;
    private Action refreshAction;
    private Action showTmAction;
    private Action showFtAction;
    private Action showRsAction;
    private Action showOnAction;
    private Action showSpAction;
    private Action showTttAction;
    
    /**
     * Kinds of entries requested from the worker; the five toggle actions refuse to switch off the
     * last one that is on, so at least one stays requested once one is on.
     */
    private boolean showTm;
    private boolean showFt;
    private boolean showRs;
    private boolean showOn;
    private boolean showSp;
    /**
     * Only passed to the table model; it does not cause a reload.
     */
    private boolean showTtt;
    
    /**
     * View selection saved just before a reload and restored after the new rows arrive, so the
     * highlighted row survives a refresh.
     */
    private int [] tableSelection;
    
    private StatusBar statusBar;
    private JButton selectDateButton;
    private JButton todayButton;
    private JToggleButton showTmButton;
    private JToggleButton showFtButton;
    private JToggleButton showSpButton;
    private JToggleButton showRsButton;
    private JToggleButton showOnButton;
    
    /**
     * Set after the first non-empty result, so row heights are fitted to content only once per
     * panel.
     */
    private boolean rowsResized;
    //------------------------------------------------------------------------

    
//=============================== constructor ================================
    public TerminPlanPanel(EVAClient evaClient, boolean eastSide, Dimension prefSize) {
        this.evaClient = evaClient;
        this.eastSide = eastSide;
        
        // Picks the preferences node before initComponents, which reads every saved setting from
        // prefs.
        prefs = Preferences.userRoot().node(eastSide ? prefsNode1 : prefsNode2);
        
        initComponents(prefSize);
    }

//============================ instance methods ==============================
    public void saveConfig() {
        // Takes the current column layout and sort order from the table, so the saved values
        // reflect what the user arranged, not what was loaded at start.
        tablePrefs = TableUtils.getTablePreferenceByName(sortableTable);
        tablePrefsSort = TableUtils.getSortableTablePreference(sortableTable);
        
        prefs.put("table", tablePrefs);
        prefs.put("tableSort", tablePrefsSort);
        
        // The calendar key ends with the lower-cased tm UCI, so each UCI remembers its own last
        // calendar; nothing is written while no calendar is chosen.
        if (terminKalender != null) {
            prefs.put("last_selected_terminkalender_"+evaClient.getTmUCI().toLowerCase(),
                    terminKalender.getKurzbezeichnung());
        }
        prefs.putBoolean("show_tm", showTm);
        prefs.putBoolean("show_ft", showFt);
        prefs.putBoolean("show_rs", showRs);
        prefs.putBoolean("show_on", showOn);
        prefs.putBoolean("show_sp", showSp);
        prefs.putBoolean("show_ttt", showTtt);
    }

    /**
     * Also used as the popup menu titles and as the old value and prefix of the "TTT" property
     * event.
     */
    public String getTitle() {
        return "Terminplan";
    }

    public Icon getIcon() {
        return icon;
    }
    
    /**
     * Returns titleText, which initComponents sets from getTitle.
     */
    public String getTip() {
        return titleText;
    }
    
    /**
     * Set as the title label's mnemonic; the label is bound to the table, so the key moves focus
     * into the table.
     */
    public int getMnemonic() {
        return KeyEvent.VK_N;
    }
    
    /**
     * Terminparameter und Termine holen
     */
    public void showTermine(boolean init, String tk, String tj, long delay) {
        // Without a tm UCI there is nothing to load, so the call returns without touching the
        // table. Callers pass init true to reload the parameters, tk and tj from change
        // notifications (empty strings mean no filtering), and a delay that goes unchanged to the
        // worker.
        if (evaClient.getTmUCI().isEmpty()) {
            return;
        }
        
        // A full load always refetches the parameters; only the non-east panel gives up with an
        // error dialog when they are missing, the east panel goes on with tmPrmGlobals null.
        if (init) {
            getTmPrmGlobals();
            if (!eastSide && tmPrmGlobals == null) {
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                        2, getTitle(), "Fehler", "<html>Der Terminplan kann nicht angezeigt werden:"
                                + "<br><br>Die Terminparameter konnten nicht vom EVA-Server bezogen werden.</html>");
                return;
            }
            
        } else { // for safety reasons
            // Non-init calls fetch parameters only when none are loaded yet, so ordinary date or
            // flag changes do not hit the server for them again.
            if (tmPrmGlobals == null) {
                getTmPrmGlobals();
            }
        }
        
        // On the first call the last calendar saved for this UCI is looked up by short name in
        // terminKalenderList. A saved name that is no longer in the list, for example after a
        // failed parameter load left the list empty, leaves terminKalender null.
        if (terminKalender == null) {
            String kurzbezeichnung = prefs.get("last_selected_terminkalender_" + evaClient.getTmUCI().toLowerCase(), "*");
            if(!"*".equals(kurzbezeichnung)) {
                for (TerminKalender termKal : terminKalenderList) {
                    if(kurzbezeichnung.equals(termKal.getKurzbezeichnung())) {
                        terminKalender = termKal;
                        break;
                    }
                }
            } else {
                terminKalender = new TerminKalender("*", "Gesamt\u00fcbersicht", true, "", null, null);
            }
        }
        // Covers a saved short name that was not found, so the rest of the method can rely on
        // terminKalender being set.
        if(terminKalender == null) {
            terminKalender = new TerminKalender("*", "Gesamt\u00fcbersicht", true, "", null, null);
        }
        
        // Selecting a day in the viewer only sets the spinner and its model; the spinner's change
        // listener then updates selectedDate and reloads, and the listener also closes the date
        // popup.
        if (tmvCalendarViewer == null) {
            ItemListener itemListener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (tmvCalendarViewer != null) {
                            dateSpinner.setValue(tmvCalendarViewer.getSelectionModel().getSelectedDate());
                            spinnerDateModel.setValue(tmvCalendarViewer.getSelectionModel().getSelectedDate());
                        }
                        if (tpCalendarViewerPanel != null) {
                            tpCalendarViewerPanel.disableDialog();
                        }
                    }
                }
            };
            tmvCalendarViewer = new TmvCalendarViewer(dateModel, itemListener, evaClient);
            tmvCalendarViewer.getSelectionModel().setSelectedDate(selectedDate.getTime());
            tmvCalendarViewer.setTerminKalender(terminKalender.getKurzbezeichnung());
            // Month count comes from the shared east-side node, defaulting to one month.
            tmvCalendarViewer.updateCalendarView(prefsEastside.getInt("num_of_month", 1));
        }
        
        // For a group calendar with members, both labels get a tooltip listing each member as
        // "short - name", or just the short name when the name is empty; all other calendars clear
        // the tooltip.
        if(terminKalender.isSammelaufruf() && !terminKalender.getTkList().isEmpty()) {
            StringBuilder ttText = new StringBuilder(50);
            ttText.setLength(0);
            ttText.append("<html>Umfasst:<br>");

            for(TerminKalender tkal : terminKalender.getTkList()) {
                ttText.append("&nbsp;&nbsp;&nbsp;").append(tkal.getKurzbezeichnung());
                String bez = tkal.getBezeichnung();
                if(!bez.isEmpty()) {
                    ttText.append(" - ").append(bez);
                }
                ttText.append("<br>");
            }
            ttText.append("</html>");
            tkLabel.setToolTipText(ttText.toString());
            titleLabel.setToolTipText(ttText.toString());
        } else {
            tkLabel.setToolTipText(null);
            titleLabel.setToolTipText(null);
        }
        
        // Day key of the shown date, used both to filter notifications and as the worker's day
        // argument.
        String ttj = dateYYYYMMDD.format(selectedDate.getTime());
        // A non-init call with tj or tk is a change notification: it returns without reloading
        // when it concerns another day, or a calendar with nothing in common with the shown one. A
        // null or empty tj or tk skips that check; the "*" overview accepts every calendar.
        if(!init) {
            if(tj != null && !tj.isEmpty()) {
                if(!tj.equals(ttj)) {
                    return;
                }
            }
            // Matching rules, after resolving tk in terminKalenderList: an unknown tk or the same
            // short name reloads; two different plain calendars skip; a plain calendar against a
            // group reloads only if the group lists it; two groups reload only if they share a
            // member. Example: shown group with members A and B, tk "C" plain returns early, tk
            // "B" reloads.
            if(tk != null && !tk.isEmpty() && !"*".equals(terminKalender.getKurzbezeichnung())) {
                TerminKalender tkToCompare = null;
                for (TerminKalender termKal : terminKalenderList) {
                    if(tk.equals(termKal.getKurzbezeichnung())) {
                        tkToCompare = termKal;
                        break;
                    }
                }
                if (tkToCompare != null && !(tkToCompare.getKurzbezeichnung().equals(terminKalender.getKurzbezeichnung()))) {
                    if (!tkToCompare.isSammelaufruf() && !terminKalender.isSammelaufruf() && 
                            !tkToCompare.getKurzbezeichnung().equals(terminKalender.getKurzbezeichnung())) {
                        return;
                    }
                    List<String> kubezList = new ArrayList<>();
                    for (TerminKalender kalender : terminKalender.getTkList()) {
                        kubezList.add(kalender.getKurzbezeichnung());
                    }
                    List<String> kubezListToCompare = new ArrayList<>();
                    for (TerminKalender kalender : tkToCompare.getTkList()) {
                        kubezListToCompare.add(kalender.getKurzbezeichnung());
                    }
                    
                    if (tkToCompare.isSammelaufruf() && !terminKalender.isSammelaufruf() && 
                            !kubezListToCompare.contains(terminKalender.getKurzbezeichnung())) {
                        return;
                    }
                    if (!tkToCompare.isSammelaufruf() && terminKalender.isSammelaufruf() && 
                            !kubezList.contains(tkToCompare.getKurzbezeichnung())) {
                        return;
                    }
                    if (tkToCompare.isSammelaufruf() && terminKalender.isSammelaufruf() && 
                                    Collections.disjoint(kubezList, kubezListToCompare)) {
                        return;
                    }
                }
            }
        }
        
        // Saved before the worker starts, since the LIST handler clears and refills the model
        // before restoring this selection.
        tableSelection = TableUtils.saveSelection(sortableTable);

        // An unfinished older load is cancelled and dropped, so only the load for the latest
        // calendar, date and flags is kept running.
        if (getTermineWorker != null && !getTermineWorker.isDone()) {
            getTermineWorker.cancel(true);
            getTermineWorker = null;
        }
        
        // The worker gets the parameters, the calendar short name, the day key and the five kind
        // flags; showTtt is not sent because it only changes the table display.
        getTermineWorker = new GetTerminPlanWorker(evaClient, tmPrmGlobals, terminKalender.getKurzbezeichnung(), ttj,
                showTm, showFt, showRs, showOn, showSp, delay);
        // Registered before the worker is submitted, so none of its INFO, LIST or ERROR events can
        // be fired before this panel listens.
        getTermineWorker.addPropertyChangeListener(this);
        try {
            // A rejected submission is only logged; the table keeps the rows of the previous load.
            evaClient.getSwExecutorService().execute(getTermineWorker);
        } catch (RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }
    
    /**
     * Termine entfernen
     */
    public void removeTermine() {
        // A load still running is cancelled first; then table, saved selection, labels, date popup
        // and the viewer's date cache are all reset.
        if (getTermineWorker != null && !getTermineWorker.isDone()) {
            getTermineWorker.cancel(true);
            getTermineWorker = null;
        }
        tableModel.clear(true);
        tableSelection = null;
        setTkLabels(0);
        // Null resets the date text and the kind buttons to their bare letters.
        setInfoLabels(null);
        if (tpCalendarViewerPanel != null) {
            tpCalendarViewerPanel.disableDialog();
        }
        if(tmvCalendarViewer != null) {
            tmvCalendarViewer.clearDateCache();
        }
    }
    
    /**
     * Terminparameter vom Server holen
     */
    private void getTmPrmGlobals() {
        // Reset first, so any failure below leaves null; showTermine and the calendar action rely
        // on that to tell a failed load.
        tmPrmGlobals = null;
        try {
            EVAConnector connector = evaClient.getEVAConnector();
            // A missing connection is raised as a RemoteException so it lands in the same catch
            // and is only logged.
            if (connector == null || connector.getEVADirect() == null) {
                throw new RemoteException("Es besteht keine Datenbankverbindung");
            }
            // Server copy TMPRM to K200
            
            String tmuci = evaClient.getTmUCI();
            // The server call copies the parameters under K200 and writes back the subscript it
            // used; the tm UCI is embedded as a quoted string argument.
            String cmd = "W $$SETTMV1^UTIL2(\"" + tmuci + "\")";
            String globalID = connector.executeCommandWithoutStringTranslation(tmuci, cmd).trim();
            
            // An empty reply means nothing was copied, so tmPrmGlobals stays null; otherwise the
            // copy is read and then removed from K200.
            if (!globalID.isEmpty()) {
                tmPrmGlobals = connector.getGlobals(tmuci, "K200", 6, new String [] {globalID});
                // kill temporary Global
                connector.killGlobal(tmuci, "^K200", new String [] {globalID});
            }
        } catch (RemoteException | MumpsExecuteException e) {
            evaClient.getLogger().log(Level.WARNING, "Die Terminparameter konnten nicht vom Server bezogen werden", e);
        }
        
        // Cleared even after a failed fetch, so calendars of an earlier load do not remain
        // selectable.
        terminKalenderList.clear();
        
        if (tmPrmGlobals != null) {
            // Each key under SAM is a group calendar; its name, SUCH value and colors come from
            // subscripts below that key, and its members from its TP subtree.
            GlobalMap samGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("SAM");
            if(samGlobals != null) {
                for(Map.Entry<String, GlobalMap> entry1 : samGlobals.getGlobalMap().entrySet()) {
                    String kurzbezeichnung = entry1.getKey();
                    String bezeichnung = tmPrmGlobals.getValueFromSubindizes(new String [] {"SAM", kurzbezeichnung});
                    String such = tmPrmGlobals.getValueFromSubindizes(new String [] {"SAM", kurzbezeichnung, "SUCH"});
                    
                    List<TerminKalender> tpList = new ArrayList<>();
                    GlobalMap tpSubGlobals = entry1.getValue().getGlobalMap().get("TP");
                    if (tpSubGlobals != null) {
                        for (Map.Entry<String, GlobalMap> entry2 : tpSubGlobals.getGlobalMap().entrySet()) {
                            // The member short name is the value stored under each TP subscript,
                            // not the subscript itself; null values are skipped, and members are
                            // built with no colors.
                            String tp = entry2.getValue().getValue().getValue();
                            if (tp != null) {
                                String bez = tmPrmGlobals.getValueFromSubindizes(new String [] {"TP", tp});
                                tpList.add(new TerminKalender(tp, bez, false, "", null, null));
                            }
                        }
                    }
                    
                    
                    // Group colors come from FARBE HG and VG; plain calendars below read them from
                    // FARBE HD HG and HD VG.
                    Color hg = MumpsHelper.getMumpsColor(
                            tmPrmGlobals.getValueFromSubindizes(new String [] {"SAM", kurzbezeichnung, "FARBE", "HG"}), 
                            evaClient.getLogger());
                    Color vg = MumpsHelper.getMumpsColor(
                            tmPrmGlobals.getValueFromSubindizes(new String [] {"SAM", kurzbezeichnung, "FARBE", "VG"}), 
                            evaClient.getLogger());
                    
                    TerminKalender kalender = new TerminKalender(kurzbezeichnung, bezeichnung, true, such, vg, hg);
                    kalender.setTkList(tpList);
                    terminKalenderList.add(kalender);
                }
            }

            // Plain calendars are appended after every group, so terminKalenderList always lists
            // groups first.
            GlobalMap tpGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("TP");
            if (tpGlobals != null) {
                for(Map.Entry<String, GlobalMap> entry : tpGlobals.getGlobalMap().entrySet()) {
                    String kurzbezeichnung = entry.getKey();
                    String bezeichnung = tmPrmGlobals.getValueFromSubindizes(new String [] {"TP", kurzbezeichnung});
                    
                    Color hg = MumpsHelper.getMumpsColor(
                            tmPrmGlobals.getValueFromSubindizes(new String [] {"TP", kurzbezeichnung, "FARBE", "HD", "HG"}),
                            evaClient.getLogger());
                    Color vg = MumpsHelper.getMumpsColor(
                            tmPrmGlobals.getValueFromSubindizes(new String [] {"TP", kurzbezeichnung, "FARBE", "HD", "VG"}),
                            evaClient.getLogger());
                    
                    TerminKalender kalender = new TerminKalender(kurzbezeichnung, bezeichnung, false, "", vg, hg);
                    
                    terminKalenderList.add(kalender);
                }
            }
        }
        
        // The calendar chooser works only with loaded parameters, since its dialog is handed
        // tmPrmGlobals.
        terminKalenderAction.setEnabled(tmPrmGlobals != null);
    }

    private Termin getSelectedTermin() {
        // Returns null when no row is selected; otherwise the view row is mapped to the model
        // before the Termin is read.
        int selectedRow = sortableTable.getSelectedRow();
        if (selectedRow < 0) {
            return null;
        }
        // convert index to support table sorting
        int selectedRowModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedRow);

        return tableModel.getTerminAt(selectedRowModel);
    }
    
    private void setTkLabels(int count) {
        tkText = "";
        if(terminKalender != null) {
            String kurzbezeichnung = terminKalender.getKurzbezeichnung();
            String bezeichnung = terminKalender.getBezeichnung();
            if("*".equals(kurzbezeichnung)) {
                bezeichnung = "Gesamt\u00fcbersicht";
            } else {
                if (tmPrmGlobals != null) {
                    GlobalMap samGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("SAM");
                    GlobalMap tpGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("TP");

                    if (samGlobals != null && samGlobals.getGlobalMap().get(kurzbezeichnung)!= null) {
                        bezeichnung = tmPrmGlobals.getValueFromSubindizes(new String [] {"SAM", kurzbezeichnung});
                    } else if (tpGlobals != null && tpGlobals.getGlobalMap().get(kurzbezeichnung) != null) {
                        bezeichnung = tmPrmGlobals.getValueFromSubindizes(new String [] {"TP", kurzbezeichnung});
                    } 
                }
                if (bezeichnung == null || bezeichnung.isEmpty()) {
                    bezeichnung = terminKalender.getBezeichnung();
                }
            }

            // An empty name leaves just the short name, without a dash.
            tkText = kurzbezeichnung +
                    (!bezeichnung.isEmpty() ? " - " + bezeichnung : "");
        }
        if (count < 1) {
            infoText = "Keine Eintr\u00e4ge";
        } else if (count == 1) {
            infoText = "1 Eintrag";
        } else {
            infoText = count + " Eintr\u00e4ge";
        }
        
        tkLabel.setText(tkText);
        
        if (!tkText.isEmpty()) {
            tkText = " - " + tkText;
        }
        
        // notify listeners of the new title text
        firePropertyChange("TTT", getTitle(), getTitle() + tkText + " - " + infoText);
    }
    
    /**
     * The worker's info array needs at least seven entries: index 1 is a horolog day shown as the
     * date (dark red when it is today), indexes 2 to 6 are appended to the letters, so "4" at
     * index 2 shows "T4". Index 0 is not used here. Null or shorter arrays reset every text.
     */
    private void setInfoLabels(String[] infos) {
        if (infos != null && infos.length > 6) {
            Calendar cal = MumpsHelper.getCalendarFromHorolog(infos[1]);
            infoDatumLabel.setText(dateInfo.format(cal.getTime()));
            infoDatumLabel.setForeground(DateUtils.isToday(cal) ? Color.RED.darker() : Color.BLACK);
            showTmButton.setText("T" + infos[2]);
            showFtButton.setText("F" + infos[3]);
            showRsButton.setText("R" + infos[4]);
            showSpButton.setText("S" + infos[5]);
            showOnButton.setText("O" + infos[6]);
        } else {
            infoDatumLabel.setText("");
            infoDatumLabel.setForeground(Color.BLACK);
            showTmButton.setText("T");
            showFtButton.setText("F");
            showRsButton.setText("R");
            showSpButton.setText("S");
            showOnButton.setText("O");
        }
    }
    
    /**
     * Sends a terminal command "TMV", then the group name if the Termin has one else its own
     * calendar, then date, time, Dauer, TNR, Nummer and autoinput. The popup passes "" to open and
     * "V" to appoint; without a selection nothing is sent, and a failed call is only logged.
     */
    private void openTermin(String autoinput) {
        Termin selectedTermin = getSelectedTermin();
        
        if (selectedTermin != null) {
            String befehl = "TMV "
                    + (selectedTermin.getSammelaufruf().isEmpty() ? selectedTermin.getTmKalender() : selectedTermin.getSammelaufruf())
                    + " "
                    + dateDDMMYYYY.format(selectedTermin.getDate())
                    + " "
                    + timeHHMM.format(selectedTermin.getDate())
                    + " "
                    + selectedTermin.getDauer()
                    + " "
                    + selectedTermin.getTNR()
                    + " " + selectedTermin.getNummer() + " " + autoinput;

            try {
                evaClient.executeInTerminal(null, false, befehl);

            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
            }
        }
    }
    
    private void callPatient() {
        Termin selectedTermin = getSelectedTermin();

        // Only "TM" entries whose TNR does not start with "T" are opened; the TNR must parse as a
        // long, and a parse failure is logged like a server error.
        if (selectedTermin != null && "TM".equals(selectedTermin.getTyp()) && !selectedTermin.getTNR().startsWith("T")) {
            try {
                evaClient.switchToPatient(null, false, Long.parseLong(selectedTermin.getTNR()));
            } catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Patientenaufruf", e);
            }
        }
    }
    
    /**
     * Both popup actions, marking and unmarking, call this method with no direction argument. It
     * returns false when the connection is missing, when the server reply is anything but "0", or
     * when a later step throws, and true only after the follow-up node write and terminal code "X"
     * were sent.
     */
    private boolean toggleTerminWasTakenFlag(Termin termin) {
        try {
            EVAConnector connector = evaClient.getEVAConnector();
            if (connector == null || connector.getEVADirect() == null) {
                throw new RemoteException("Es besteht keine Datenbankverbindung");
            }
            
            String tmuci = evaClient.getTmUCI();
            // The time goes as minutes since midnight, so 14:30 is sent as 870. Only the
            // documentation abbreviation has its quotation marks escaped before being placed
            // inside a quoted argument.
            String cmd = "N TMUCI S TMUCI=$$UCI^OS(\"" + tmuci 
                    + "\") W $$SETNW2^TMGUI01(\""
                    + termin.getTmKalender() + "\",\""
                    + termin.getTNR() + "\",\""
                    + dateYYYYMMDD.format(termin.getDate()) + "\",\""
                    + (termin.getTerminDatum().get(Calendar.HOUR_OF_DAY)
                            * 60 + termin.getTerminDatum().get(Calendar.MINUTE)) + "\",\""
                    + termin.getNummer() + "\",\""
                    + evaClient.getEIO() + "\",\""
                    + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel())
                    + "\")";
            
            if (!"0".equals(connector.executeCommand(tmuci, cmd))) {
                return false;
            }
            // This write goes to evaClient.getUCI, not the tm UCI used above, and its key and
            // value both use the client's random ID.
            cmd = "S ^XKO(\"K\",\"" + evaClient.getEIO()
                    + "\",\"XKOPF_" + evaClient.getEvaRandomID()
                    + "\")=\"" + evaClient.getEvaRandomID() + "\"";
            
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);

            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException e) {
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Ausf\u00fchren einerDatenbankfunktion", e);
            return false;
        }
        return true;
    }

//------------------------------------ Actions ---------------------------------------------
    private class TerminKalenderAction extends AbstractTerminActions.AbstractTerminKalenderAction {
        /**
         * Created disabled; getTmPrmGlobals enables it once parameters have been loaded.
         */
        public TerminKalenderAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog starts at the current short name; a null result means nothing was chosen
            // and leaves everything unchanged. A choice is written to prefs at once, then reloaded
            // with empty tk and tj so no notification filter applies, then passed to the calendar
            // viewer.
            if (terminKalender != null) {
                Component source = ((e.getSource() instanceof Component) ? (Component) e.getSource() : null);
                TerminKalender tk = TmvKalenderDialog.getInstance(evaClient).showDialogTk(terminKalender.getKurzbezeichnung(),
                        true, true, true, source, null, tmPrmGlobals);
                if(tk != null) {
                    terminKalender = tk;
                    prefs.put("last_selected_terminkalender_"+evaClient.getTmUCI().toLowerCase(),
                            terminKalender.getKurzbezeichnung());
                    showTermine(false, "", "", -1);
                    tmvCalendarViewer.setTerminKalender(terminKalender.getKurzbezeichnung());
                }
            }
        }
    }
    
    private class RefreshAction extends AbstractTerminActions.AbstractRefreshAction {
        public RefreshAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
             // Uses init true, so a refresh also refetches the parameters and calendar list, not
             // only the entries.
             showTermine(true, "", "", -1);
        }
    }
    
    private class OpenTmvAction extends AbstractTerminActions.AbstractOpenTmvAction {

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The overview "*" is sent as an empty calendar token, giving "TMV " followed by a
            // space and the dd.MM.yyyy date; other calendars send their short name.
            String befehl = "TMV " + ("*".equals(terminKalender.getKurzbezeichnung()) ? "" : terminKalender.getKurzbezeichnung())
                        + " " + dateDDMMYYYY.format(selectedDate.getTime());

            try {
                evaClient.executeInTerminal(null, false, befehl);

            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
            }
        }
    }
    
    private class ShowTmAction extends AbstractTerminActions.AbstractShowTmAction {
      
        public ShowTmAction(boolean selectedKey) {
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Switching off the only flag still on is refused: SELECTED_KEY is set back to true so
            // the toggle button and menu items stay checked, and no reload happens. Otherwise the
            // flag flips and entries are reloaded without notification filtering.
            if (showTm && !showFt && !showRs && !showSp && !showOn) {
                putValue(Action.SELECTED_KEY, true);
                return;
            }
            showTm = !showTm;
            showTermine(false, "", "", -1);
        }
    }
    
    private class ShowFtAction extends AbstractTerminActions.AbstractShowFtAction {
        
        public ShowFtAction(boolean selectedKey) {
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Same rule as ShowTmAction: when only showFt is on, clicking keeps it on and skips
            // the reload.
            if (!showTm && showFt && !showRs && !showSp && !showOn) {
                putValue(Action.SELECTED_KEY, true);
                return;
            }
            showFt = !showFt;
            showTermine(false, "", "", -1);
        }
    }
    
    private class ShowRsAction extends AbstractTerminActions.AbstractShowRsAction {
        
        public ShowRsAction(boolean selectedKey) {
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // When only showRs is on, clicking keeps it selected instead of leaving no kind
            // requested.
            if (!showTm && !showFt && showRs && !showSp && !showOn) {
                putValue(Action.SELECTED_KEY, true);
                return;
            }
            showRs = !showRs;
            showTermine(false, "", "", -1);
        }
    }
    
    private class ShowOnAction extends AbstractTerminActions.AbstractShowOnAction {
        
        public ShowOnAction(boolean selectedKey) {
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Refuses to clear showOn when it is the only kind still on; otherwise flips it and
            // reloads.
            if (!showTm && !showFt && !showRs && !showSp && showOn) {
                putValue(Action.SELECTED_KEY, true);
                return;
            }
            showOn = !showOn;
            showTermine(false, "", "", -1);
        }
    }
    
    private class ShowSpAction extends AbstractTerminActions.AbstractShowSpAction {
        
        public ShowSpAction(boolean selectedKey) {
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Refuses to clear showSp when it is the only kind still on; otherwise flips it and
            // reloads.
            if (!showTm && !showFt && !showRs && showSp && !showOn) {
                putValue(Action.SELECTED_KEY, true);
                return;
            }
            showSp = !showSp;
            showTermine(false, "", "", -1);
        }
    }
    
    private class ShowTttAction extends AbstractTerminActions.AbstractShowTttAction {
        
        public ShowTttAction(boolean selectedKey) {
            putValue(Action.SELECTED_KEY, selectedKey);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Has no last-flag guard and no reload: only the table model is told to change its
            // display.
            showTtt = !showTtt;
            tableModel.setShowTtt(showTtt);
        }
    }   
    
    private class TodayAction extends AbstractTerminActions.AbstractTodayAction {

        public TodayAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Does nothing when the shown day is already today; otherwise setting the spinner
            // triggers its change listener, which updates selectedDate and reloads.
            if (!DateUtils.isToday(selectedDate)) {
                Date date = new Date();
                dateSpinner.setValue(date);
                spinnerDateModel.setValue(date);
            }
        }
    }
    
    private class DayBackAction extends AbstractTerminActions.AbstractDayBackAction {

        public DayBackAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Steps back only while selectedDate is after the date model's lower bound; the
            // spinner's change listener then copies the value back and reloads.
            if (selectedDate.after(dateModel.getMinDate())) {
                selectedDate.add(Calendar.DAY_OF_MONTH, -1);
                dateSpinner.setValue(selectedDate.getTime());
                spinnerDateModel.setValue(selectedDate.getTime());
            }
        }
    }
    
    private class DayForwardAction extends AbstractTerminActions.AbstractDayForwardAction {

        public DayForwardAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Steps forward only while selectedDate is before the date model's upper bound; as
            // with the back button, holding it repeats through AutoRepeatButtonUtils.
            if (selectedDate.before(dateModel.getMaxDate())) {
                selectedDate.add(Calendar.DAY_OF_MONTH, 1);
                dateSpinner.setValue(selectedDate.getTime());
                spinnerDateModel.setValue(selectedDate.getTime());
            }
        }
    }
    
    private class SelectDateAction extends AbstractTerminActions.AbstractSelectDateAction {

        public SelectDateAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The popup panel is one shared instance; a click closes it when visible, otherwise
            // opens it at todayButton with the calendar viewer, which exists only after the first
            // showTermine.
            tpCalendarViewerPanel = TerminPlanCalendarViewerPanel.getInstance(evaClient);

            if (tpCalendarViewerPanel.isVisible()) {
                tpCalendarViewerPanel.disableDialog();

            } else {
                if (tmvCalendarViewer != null) {
                    tpCalendarViewerPanel.enableDialog(todayButton, null, tmvCalendarViewer, false);
                }
            }
        }
    }
    
    private class PrintAction extends AbstractTerminActions.AbstractPrintAction {

        public PrintAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Unlike OpenTmvAction, the short name goes out as it is, so the overview sends "*".
            String befehl = "L TM " + terminKalender.getKurzbezeichnung() + " " + dateDDMMYYYY.format(selectedDate.getTime());
            TmvNorthPane.sendTmvCommand(evaClient, befehl, true);
        }
    }
    
    
    private class ParameterAction extends AbstractTerminActions.AbstractParameterAction {

        public ParameterAction(boolean isEnabled, boolean useOnlySmall) {
            super(useOnlySmall);
            setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Sends the fixed command "TMPRM" through TmvNorthPane.
            TmvNorthPane.sendTmvCommand(evaClient, "TMPRM", true);
        }
    }

//------------------------------- Listener ------------------------------------------
    private class TableMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // Any button press on a row with a Termin first selects that row, so the popup actions
            // and callPatient act on the clicked entry. When no Termin is found for the point,
            // only the general menu is offered.
            int rowIndex = sortableTable.rowAtPoint(e.getPoint());
            int rowIndexModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), rowIndex);
            Termin termin = tableModel.getTerminAt(rowIndexModel);

            if ((termin != null)) {
                sortableTable.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);

                if (SwingUtilities.isRightMouseButton(e)) {
                    maybeShowPopupItem(e);
                } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    // Doppelklick ruft den Patienten auf
                    callPatient();
                }
            } else {
                maybeShowPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Popup triggers come on press on some platforms and on release on others, so the
            // release is checked too; a point inside the rows offers the entry menu.
            int rowIndex = sortableTable.rowAtPoint(e.getPoint());

            if (rowIndex > -1 && rowIndex < sortableTable.getRowCount()) {
                maybeShowPopupItem(e);
            } else {
                maybeShowPopup(e);
            }
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        /**
         * Builds a new menu on every trigger so its first four actions are enabled for the Termin
         * under the pointer. The kind flags and panel actions reuse the shared Action objects, so
         * their checked state matches the status bar buttons.
         */
        private void maybeShowPopupItem(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int rowIndex = sortableTable.rowAtPoint(e.getPoint());
                int rowIndexModel = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), rowIndex);
                final Termin termin = tableModel.getTerminAt(rowIndexModel);
                
                Action openTerminAction = new AbstractTerminActions.AbstractOpenTerminAction() {
                    {
                        setEnabled(termin != null);
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openTermin("");
                    }
                };
                
                Action appointTerminAction = new AbstractTerminActions.AbstractAppointTerminAction() {
                    {
                        // Appointing is offered for any entry except type "SP".
                        setEnabled(termin != null && !"SP".equals(termin.getTyp()));
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openTermin("V");
                    }
                };
                
                Action callPatientAction = new AbstractTerminActions.AbstractCallPatientAction() {
                    {
                        // Same conditions as callPatient, so the item is only enabled when a
                        // double-click or Enter would open the patient.
                        setEnabled(termin != null && "TM".equals(termin.getTyp()) && !termin.getTNR().startsWith("T"));
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        callPatient();
                    }
                };

                Action dialAction = new AbstractTerminActions.AbstractDialAction(true) {
                    {
                        // Needs a "TM" entry with a non-empty phone number and telephony turned on
                        // in the client.
                        setEnabled(termin != null && "TM".equals(termin.getTyp()) && !termin.getTPatTelefon().isEmpty() &&
                                evaClient.isTelephoneCallEnabled());
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(termin != null) {
                            evaClient.dial(termin.getTPatTelefon(), true);
                        }
                    }
                };
                
                JPopupMenu popupMenuItem = new JPopupMenu();
                JMenuItem popupMenuItemTitle = new JMenuItem(getTitle(), getIcon());
                popupMenuItemTitle.setEnabled(false);
                popupMenuItem.add(popupMenuItemTitle);
                popupMenuItem.add(new JSeparator());

                popupMenuItem.add(openTerminAction);
                
                popupMenuItem.add(appointTerminAction);
                
                popupMenuItem.add(callPatientAction);
                
                popupMenuItem.add(dialAction);
                
                if (termin != null) {
                    Action terminAction = null;
                    // A marker starting with "-" offers removing the not-taken mark; an empty
                    // marker offers setting it; any other marker offers the same item disabled
                    // with a tooltip explaining why.
                    if (!termin.getMarker().isEmpty() && termin.getMarker().startsWith("-")) {
                        terminAction = new AbstractTerminActions.AbstractTerminWillBeTakenAction() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Continues only when the yes/no dialog returns "2"; a failed
                                // server call is reported with an error dialog.
                                if (!"2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(sortableTable, null, "Terminverwaltung", "Termin nicht wahrgenommen", "<html>M\u00f6chten Sie die Kennzeichnung f\u00fcr <b>Termin nicht wahrgenommen</b> entfernen?</html>", "2", false, null))) {
                                    return;
                                }
                                
                                if (!toggleTerminWasTakenFlag(termin)) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(sortableTable, null, 2, "Terminverwaltung",
                                            "Fehler bei der Ausf\u00fchrung", "<html>Die Aktion konnte nicht durchgef\u00fchrt werden</html>");
                                }
                            }
                        };
                    } else {
                        terminAction = new AbstractTerminActions.AbstractTerminWasNotTakenAction() {
                            {
                                if (termin.getMarker().isEmpty()) {
                                    putValue(Action.SHORT_DESCRIPTION, "ShortDescription");
                                } else {
                                    putValue(Action.SHORT_DESCRIPTION, "Funktion nicht m\u00f6glich: Patient wurde bereits in ein Wartezimmer \u00fcbernommen");
                                    setEnabled(false);
                                }
                            }

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Same confirmation and error handling as the remove action; both
                                // send the same server call.
                                if (!"2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(sortableTable, null, "Terminverwaltung", "Termin nicht wahrgenommen", "<html>M\u00f6chten Sie den Termin als <b>nicht wahrgenommen</b> kennzeichen?</html>", "2", false, null))) {
                                    return;
                                }
                                
                                if (!toggleTerminWasTakenFlag(termin)) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(sortableTable, null, 2, "Terminverwaltung",
                                            "Fehler bei der Ausf\u00fchrung", "<html>Die Aktion konnte nicht durchgef\u00fchrt werden</html>");
                                }
                            }
                        };
                    }

                    // The marking item only appears for a row with a Termin.
                    popupMenuItem.add(new JSeparator());
                    popupMenuItem.add(terminAction);
                }
                popupMenuItem.add(new JSeparator());

                popupMenuItem.add(new JCheckBoxMenuItem(showTmAction));

                popupMenuItem.add(new JCheckBoxMenuItem(showFtAction));

                popupMenuItem.add(new JCheckBoxMenuItem(showRsAction));

                popupMenuItem.add(new JCheckBoxMenuItem(showOnAction));

                popupMenuItem.add(new JCheckBoxMenuItem(showSpAction));

                popupMenuItem.add(new JSeparator());
                popupMenuItem.add(new JMenuItem(openTmvAction));
                popupMenuItem.add(new JMenuItem(printAction));
                popupMenuItem.add(new JMenuItem(parameterAction));
                popupMenuItem.add(new JMenuItem(refreshAction));
                popupMenuItem.add(new JSeparator());
                popupMenuItem.add(new JCheckBoxMenuItem(showTttAction));

                popupMenuItem.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private class TableKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Enter reaches this listener because initComponents removes the table's default Enter
            // binding.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter ruft den Patienten auf
                callPatient();
                
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // deselect
                sortableTable.clearSelection();
                // Escape clears the selection and hands focus back to the terminal frame.
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events from a GetTerminPlanWorker are handled; INFO fills the status bar, LIST the
        // table, ERROR puts the message in tkLabel.
        if (evt.getSource() instanceof GetTerminPlanWorker) {
            if ("INFO".equals(evt.getPropertyName())) {
                setInfoLabels((String [])evt.getNewValue());
                
            } else if ("LIST".equals(evt.getPropertyName())) {
                // The worker's new value is cast without a type check, so it must be a List of
                // Termin.
                List<Termin> terminList = (List<Termin>) evt.getNewValue();

                // Clears first so a reload replaces the rows instead of adding to them, then
                // updates labels from the model's row count.
                tableModel.clear(false);
                tableModel.addAll(terminList, true);
                setTkLabels(tableModel.getRowCount());
                
                // Row heights are fitted on the first non-empty result only; rowsResized blocks
                // later passes.
                if (!rowsResized && tableModel.getRowCount() > 0) {
                    rowsResized = true;
                    TableUtils.autoResizeAllRows(sortableTable);
                }
                // Restores the view selection saved by showTermine before this load.
                TableUtils.loadSelection(sortableTable, tableSelection, true);
            } else if ("ERROR".equals(evt.getPropertyName())) {
                // A failed load shows no rows of an earlier plan and says why.
                tableModel.clear(false);
                // Only the label text changes; no "TTT" event is fired, so listeners keep the last
                // title.
                tkLabel.setText((String) evt.getNewValue());
            }
        }
    }
    
    @Override
    public void focusGained(FocusEvent e) {
        // Bold while the table has focus; the table registers this panel as its focus listener.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }
    @Override
    public void focusLost(FocusEvent e) {
        // Every time the table loses focus, focus is moved to the terminal frame.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }

//====================== components ==================
    private void initComponents(Dimension prefSize) {
        // Order matters: the list, date model and spinner must exist before any showTermine, the
        // table model before the table, and the actions before the menus and buttons that use
        // them.
        terminKalenderList = new ArrayList<>(20);

        titleText = getTitle();
        infoText = "Keine Eintr\u00e4ge";

        dateModel = new DefaultDateModel();
        // selectedDate is used as scratch space here: first the lower bound (first day of the
        // year, 23:59:59), then the upper bound (last day of the year, 00:00), then today at
        // 12:00.
        selectedDate = dateModel.createCalendarInstance();
        selectedDate.set(Calendar.YEAR, 1980);
        selectedDate.set(Calendar.DAY_OF_YEAR, selectedDate.getActualMinimum(Calendar.DAY_OF_YEAR));
        selectedDate.set(Calendar.HOUR_OF_DAY, 23);
        selectedDate.set(Calendar.MINUTE, 59);
        selectedDate.set(Calendar.SECOND, 59);
        selectedDate.set(Calendar.MILLISECOND, 59);
        dateModel.setMinDate(selectedDate);
        
        selectedDate.set(Calendar.YEAR, 2079);
        selectedDate.set(Calendar.DAY_OF_YEAR, selectedDate.getActualMaximum(Calendar.DAY_OF_YEAR));
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        dateModel.setMaxDate(selectedDate);
        
        selectedDate.setTime(new Date());
        selectedDate.set(Calendar.HOUR_OF_DAY, 12);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        
        spinnerDateModel = new SpinnerDateModel();
        
        // The spinner's start and end are taken from the date model, so typed dates stay inside
        // the same range as the day buttons.
        spinnerDateModel.setStart(dateModel.getMinDate().getTime());
        spinnerDateModel.setEnd(dateModel.getMaxDate().getTime());
        spinnerDateModel.setValue(selectedDate.getTime());
        
        dateSpinner = new DateSpinner("EEE dd.MM.yyyy", selectedDate.getTime());
        // The preferred size comes from a throwaway spinner showing a fixed sample date, so the
        // width does not follow today's date text.
        dateSpinner.setPreferredSize(new DateSpinner("EEE dd.MM.yyyy",
                        java.util.Date.from(java.time.LocalDate.of(2026, 06, 01).atStartOfDay()
                                .atZone(java.time.ZoneId.systemDefault()).toInstant())).getPreferredSize());
        
        // Replaces the model the spinner was built with, so the bounds and value set on
        // spinnerDateModel apply.
        dateSpinner.setModel(spinnerDateModel);
        dateSpinner.setCommitsOnValidEdit(true);
        dateSpinner.setAllowsInvalid(false);
        // Every change, typed or set by the actions and the viewer, goes through here:
        // selectedDate takes the new date, the viewer selects it and shows its month, and the
        // entries reload with a delay of 100.
        dateSpinner.addChangeListener((ChangeEvent changeEvent) -> {
                Date date = ((Date) dateSpinner.getValue());
                selectedDate.setTime(date);
                if (tmvCalendarViewer != null) {
                    tmvCalendarViewer.getSelectionModel().setSelectedDate(date);
                    tmvCalendarViewer.setDisplayedMonth(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH));
                }
                showTermine(false, "", "", 100);
            });
        
        // Read before the table model is built, since the model's constructor takes it.
        showTtt = prefs.getBoolean("show_ttt", true);
        
        tableKeyListener = new TableKeyListener();
        tableMouseListener = new TableMouseListener();
        
        tableModel = new TerminPlanTableModel(showTtt);
        
        sortableTable = new NavigationSortableTable(tableModel);
        
        sortableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        sortableTable.setTableStyleProvider(new RowStripeTableStyleProvider(
                new Color[]{new Color(242,242,242), Color.WHITE}));
        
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
        sortableTable.setMultiColumnSortable(true);
        
        // ============ INSTALL search engine ============
        int[] searchColumnIndices = new int[] {tableModel.findColumn("Anlass"),
                tableModel.findColumn("Patient"),
                tableModel.findColumn("Telefon")};

        TableSearchable tableSearchable = SearchableUtils.installSearchable(sortableTable);
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        tableSearchable.setFromStart(false);
        tableSearchable.setForeground(Color.BLUE);
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.BOTTOM);

        // Narrows the table to rows matching the search text.
        TableShrinkSearchableSupport shrinkSearchableSupport = new TableShrinkSearchableSupport(tableSearchable);

        // ============================================================================
        // generate our TableHeader
        tableHeader = new AutoFilterTableHeader(sortableTable);
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true);
        // Outside Windows the header gets a height of one text line plus 10 pixels and a white
        // background.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            tableHeader.setPreferredSize(new Dimension(1000,
                    tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }

        // Wir koennen den Header wieder setzen:
        sortableTable.setTableHeader(tableHeader);

        // gets/sets the height of the table rows
        sortableTable.setRowHeight(sortableTable.getFontMetrics(sortableTable.getFont()).getHeight() + 5);

        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(sortableTable);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());
        
        // Written by saveConfig; both default to empty.
        tablePrefs = prefs.get("table", "");
        tablePrefsSort = prefs.get("tableSort", "");
        
        // With no saved layout all columns are fitted to content, then the first column is fitted
        // with a limit of ten '0' widths, e.g. 7 pixels per digit gives 70.
        if (tablePrefs.isEmpty()) {
            // resize all columns
            TableUtils.autoResizeAllColumns(sortableTable);
            // but shrinks the first column
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).charWidth('0') * 10;
            TableUtils.autoResizeColumn(sortableTable, 0, false, false, cw);
            
        } else {
            // show saved column settings
            TableUtils.setTablePreferenceByName(sortableTable, tablePrefs);
            
            TableUtils.setSortableTablePreference(sortableTable, tablePrefsSort);
        }
        
        // Columns 10 and 11 stay hidden unless the saved layout mentions their names, which
        // includes a first start with an empty layout.
        if (!tablePrefs.contains("2. Betreuer")) {
            TableColumnChooser.hideColumn(sortableTable, 10);
        }
        if (!tablePrefs.contains("3. Betreuer")) {
            TableColumnChooser.hideColumn(sortableTable, 11);
        }
        
        Misc.patchFocusTraversalKeys(sortableTable);
        
        // Drops the table's Enter binding so the key goes to TableKeyListener instead of moving
        // the selection.
        InputMap map = SwingUtilities.getUIInputMap(sortableTable, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (map != null) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }
        
        
        
        sortableTable.addMouseListener(tableMouseListener);
        sortableTable.addKeyListener(tableKeyListener);
        sortableTable.addFocusListener(this);

        // Defaults: only the first kind is on at first start; the others are off until switched on
        // and saved.
        showTm = prefs.getBoolean("show_tm", true);
        showFt = prefs.getBoolean("show_ft", false);
        showRs = prefs.getBoolean("show_rs", false);
        showOn = prefs.getBoolean("show_on", false);
        showSp = prefs.getBoolean("show_sp", false);
        
        parameterAction = new ParameterAction(true, true);
        printAction = new PrintAction(true, true);
        refreshAction = new RefreshAction(true, true);
        // Disabled until getTmPrmGlobals has loaded parameters.
        terminKalenderAction = new TerminKalenderAction(false, true);
        
        openTmvAction = new OpenTmvAction();
        
        showTmAction = new ShowTmAction(showTm);
        showFtAction = new ShowFtAction(showFt);
        showRsAction = new ShowRsAction(showRs);
        showOnAction = new ShowOnAction(showOn);
        showSpAction = new ShowSpAction(showSp);
        
        showTttAction = new ShowTttAction(showTtt);

        // General menu shown on the status bar, on empty table space and on the panel; it reuses
        // the same Action objects as the per-entry menu.
        popupMenu = new JPopupMenu();
        
        JMenuItem popupMenuTitle = new JMenuItem(getTitle(), getIcon());
        popupMenuTitle.setEnabled(false);
        popupMenu.add(popupMenuTitle);
        popupMenu.add(new JSeparator());
        
        popupMenu.add(new JCheckBoxMenuItem(showTmAction));
        popupMenu.add(new JCheckBoxMenuItem(showFtAction));
        popupMenu.add(new JCheckBoxMenuItem(showRsAction));
        popupMenu.add(new JCheckBoxMenuItem(showOnAction));
        popupMenu.add(new JCheckBoxMenuItem(showSpAction));
        
        popupMenu.add(new JSeparator());
        popupMenu.add(new JMenuItem(openTmvAction));
        popupMenu.add(new JMenuItem(printAction));
        popupMenu.add(new JMenuItem(parameterAction));
        popupMenu.add(new JMenuItem(refreshAction));
        popupMenu.add(new JSeparator());
        popupMenu.add(new JCheckBoxMenuItem(showTttAction));

        JButton terminKalenderButton = new JButton(terminKalenderAction);
        terminKalenderButton.setIcon(Icons.getSmallImageIcon("apps", "office-calendar"));
        terminKalenderButton.setMnemonic((char)-1);
        terminKalenderButton.setOpaque(true);
        
        todayButton = new JButton(new TodayAction(true, true));
        todayButton.setMnemonic((char)-1);
        todayButton.setOpaque(true);
        
        JButton dayBackButton = new JButton(new DayBackAction(true, true));
        dayBackButton.setMnemonic((char)-1);
        dayBackButton.setHideActionText(true);
        dayBackButton.setFocusable(false);
        // Holding the button repeats the day step.
        AutoRepeatButtonUtils.install(dayBackButton);
        
        JButton dayForwardButton = new JButton(new DayForwardAction(true, true));
        dayForwardButton.setMnemonic((char)-1);
        dayForwardButton.setHideActionText(true);
        dayForwardButton.setFocusable(false);
        AutoRepeatButtonUtils.install(dayForwardButton);
        
        selectDateButton = new JButton(new SelectDateAction(true, true));
        selectDateButton.setHideActionText(true);
        selectDateButton.setMnemonic((char)-1);
        selectDateButton.setOpaque(true);
            
        titleLabel = new JLabel(titleText);
        FontMetrics fm = titleLabel.getFontMetrics(titleLabel.getFont());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        titleLabel.setLabelFor(sortableTable);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
        // The title label is as wide as its text; tkLabel below is sized to nineteen '@'
        // characters so longer calendar names are cut.
        titleLabel.setPreferredSize(new Dimension(fm.stringWidth("Terminplan"), titleLabel.getPreferredSize().height));
        
        tkLabel = new JLabel();
        tkLabel.setPreferredSize(new Dimension(fm.stringWidth("@@@@@@@@@@@@@@@@@@@"), tkLabel.getPreferredSize().height));

        infoDatumLabel = new LabelStatusBarItem();
        infoDatumLabel.setAlignment(SwingConstants.CENTER);
        infoDatumLabel.setBorder(buttonBorder2);
        
        // The action's text is replaced with a single letter; setInfoLabels later appends counts.
        // The minimum width is three '@' characters, measured once and reused for all five
        // buttons.
        showTmButton = new JToggleButton(showTmAction);
        showTmButton.setText("T");
        fm = showTmButton.getFontMetrics(showTmButton.getFont());
        showTmButton.setMinimumSize(new Dimension(fm.stringWidth("@@@"), showTmButton.getPreferredSize().height));
        showTmButton.setMnemonic((char)-1);
        showTmButton.setIcon(null);
        showTmButton.setToolTipText("Vergebene Termine");
        showTmButton.setBorder(buttonBorder2);
        showTmButton.setFocusable(false);
        
        showFtButton = new JToggleButton(showFtAction);
        showFtButton.setText("F");
        showFtButton.setMinimumSize(new Dimension(fm.stringWidth("@@@"), showFtButton.getPreferredSize().height));
        showFtButton.setMnemonic((char)-1);
        showFtButton.setIcon(null);
        showFtButton.setToolTipText("Freie Termine");
        showFtButton.setBorder(buttonBorder2);
        showFtButton.setFocusable(false);
        
        showRsButton = new JToggleButton(showRsAction);
        showRsButton.setText("R");
        showRsButton.setMinimumSize(new Dimension(fm.stringWidth("@@@"), showRsButton.getPreferredSize().height));
        showRsButton.setMnemonic((char)-1);
        showRsButton.setIcon(null);
        showRsButton.setToolTipText("Reservierungen");
        showRsButton.setBorder(buttonBorder2);
        showRsButton.setFocusable(false);
        
        showOnButton = new JToggleButton(showOnAction);
        showOnButton.setText("O");
        showOnButton.setMinimumSize(new Dimension(fm.stringWidth("@@@"), showOnButton.getPreferredSize().height));
        showOnButton.setMnemonic((char)-1);
        showOnButton.setIcon(null);
        showOnButton.setToolTipText("Online-Reservierungen");
        showOnButton.setBorder(buttonBorder2);
        showOnButton.setFocusable(false);
        
        showSpButton = new JToggleButton(showSpAction);
        showSpButton.setText("S");
        showSpButton.setMinimumSize(new Dimension(fm.stringWidth("@@@"), showSpButton.getPreferredSize().height));
        showSpButton.setMnemonic((char)-1);
        showSpButton.setIcon(null);
        showSpButton.setToolTipText("Sperrungen");
        showSpButton.setBorder(buttonBorder2);
        showSpButton.setFocusable(false);
        
        ButtonStatusBarItem refreshButton = new ButtonStatusBarItem(refreshAction);
        refreshButton.setText("");
        refreshButton.setPreferredWidth(Icons.getScaledSizeInt(16)+6);
        refreshButton.setBorder(buttonBorder2);
        refreshButton.setFocusable(false);
        
        statusBar = new StatusBar();
        statusBar.setBorder(BorderFactory.createEtchedBorder());
        statusBar.setOpaque(true);
        statusBar.setAutoAddSeparator(false);
        statusBar.setChildrenOpaque(true);
        statusBar.setBackground(Color.WHITE);
        // The date label takes the spare width, while the five kind buttons are sized to fit.
        statusBar.add(infoDatumLabel, "vary");
        statusBar.addSeparator();
        statusBar.add(showTmButton, "flexible");
        statusBar.add(showFtButton, "flexible");
        statusBar.add(showRsButton, "flexible");
        statusBar.add(showOnButton, "flexible");
        statusBar.add(showSpButton, "flexible");

        statusBar.setComponentPopupMenu(popupMenu);

        JScrollPane scrollPane = new JScrollPane(sortableTable);
        scrollPane.setInheritsPopupMenu(true);  
        Icons.setComponentSizeVariant(scrollPane.getVerticalScrollBar());
        Icons.setComponentSizeVariant(scrollPane.getHorizontalScrollBar());
        
        // Three rows: title with calendar label, calendar chooser button, then back, today,
        // forward, date spinner and date popup button.
        JPanel northPanel = new JPanel(new MigLayout("insets 2"));
        northPanel.add(titleLabel, "span 4, split 4");
        northPanel.add(tkLabel, "growx, wrap 5");
        
        northPanel.add(terminKalenderButton, "wrap 5");

        northPanel.add(dayBackButton, "split 5");
        northPanel.add(todayButton, "");
        northPanel.add(dayForwardButton, "");
        // The spinner is held at its preferred width plus 5 pixels, so its minimum and maximum
        // widths are the same.
        northPanel.add(dateSpinner, "wmin " + (dateSpinner.getPreferredSize().width + 5)
                + ", wmax " + (dateSpinner.getPreferredSize().width + 5));
        northPanel.add(selectDateButton, "wrap");
        
        setLayout(new BorderLayout(0, 0));
        add(northPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);

        // The same general menu opens on the panel itself and on the scroll pane, which inherits
        // it.
        setComponentPopupMenu(popupMenu);

        setSize(prefSize);
        setVisible(true);
    }
}
