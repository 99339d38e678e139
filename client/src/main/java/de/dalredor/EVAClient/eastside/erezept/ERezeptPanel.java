package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.HbaEntryEditor;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.HbaEntry;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.XslTransformer;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Implements four listener interfaces for its own components: item changes of the three combo
 * boxes, page spinner changes, table focus changes and worker property changes each end in a table
 * refresh or a new startERezeptWorker call, so the panel itself is the hub that turns every user
 * choice into a reload.
 */
@SuppressWarnings("serial")
public class ERezeptPanel extends javax.swing.JPanel implements java.beans.PropertyChangeListener, java.awt.event.ItemListener, java.awt.event.FocusListener, javax.swing.event.ChangeListener {

    /**
     * Practice site entry built by createBsnrList: the numeric index used by server commands and
     * preferences, the display name, the BSNR text, the doctors of this site already sorted by
     * their index, and a flag telling whether the site is offered in bsnrComboBox at all.
     */
    private class Betriebsstaette {
        private int index;
        private String name;
        private String bsnr;
        private java.util.List<de.dalredor.EVAClient.helpers.Arzteintrag> arzteintraege;
        private boolean displayed;

        /**
         * Keeps the given doctor list object itself, so lanrMap and lanrComboBox later work on the
         * same list object that this entry holds.
         */
        public Betriebsstaette(int index, String name, String bsnr, java.util.List<de.dalredor.EVAClient.helpers.Arzteintrag> arzteintraege, boolean displayed) {
            this.index = index;
            this.name = name;
            this.bsnr = bsnr;
            this.arzteintraege = arzteintraege;
            this.displayed = displayed;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public String getBsnr() {
            return bsnr;
        }

        public java.util.List<de.dalredor.EVAClient.helpers.Arzteintrag> getArzteintraege() {
            return arzteintraege;
        }

        /**
         * showRezepte adds to bsnrComboBox only those sites for which this returns true;
         * GlobalSettingsDialog.SaveAction changes the flag from its site check boxes.
         */
        public boolean isDisplayed() {
            return displayed;
        }

        public void setDisplayed(boolean displayed) {
            this.displayed = displayed;
        }

        /**
         * Text of this entry wherever it is turned into a string: the BSNR, a blank and the name,
         * so a BSNR of 123456700 and the name Praxis give "123456700 Praxis".
         */
        @Override
        public String toString() {
            return bsnr + " " + name;
        }
    }
    // Variablendeklarationen für das Panel
    private static final javax.swing.Icon icon = de.dalredor.EVAClient.helpers.Icons.getImageIcon("16", "medical", "Prescription");

    /**
     * Preference path below the user root; the table layout, the sort order and the per-UCI site,
     * doctor and qualification keys built by initPrefsNodes are all stored under this one node.
     */
    private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/erezepte";
    /**
     * Created once per panel; every read in showRezepte and initComponents and every write in
     * cleanup and putPrefs goes through this node.
     */
    private final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.prefsNode);

    /** Instanz von EVAClient */
    private final EVAClient evaClient;
    // für die Kommunikation mit dem EVA-Server
    private EVAConnector connector;
    /** UCI */
    private String uci;
    /** Logger */
    private final Logger logger;
    /**
     * Font size factor of the client; maximum sizes of the combo boxes and of the site scroll pane
     * are multiplied by it, so with a factor of 1.5 a nominal width of 300 becomes 450 pixels.
     */
    private float skalierung;
    /**
     * Field initialisers run before the constructor body, so getTip already returns the title text
     * when initComponents creates titleLabel.
     */
    private String labelText = getTitle();
    private javax.swing.JLabel titleLabel;
    /**
     * Sorted and filterable view on top of tableModel; view rows and model rows can differ, so
     * actions translate selected rows with TableModelWrapperUtils.getActualRowAt before asking the
     * model for an ERezept.
     */
    private com.jidesoft.grid.NavigationSortableTable sortableTable;
    private de.dalredor.EVAClient.eastside.erezept.ERezeptTableModel tableModel;
    /**
     * Only one loading worker is kept: startERezeptWorker and cleanup cancel an unfinished one
     * before replacing or dropping it, and the cancelled worker's done method then only meets a
     * CancellationException and leaves the table alone.
     */
    private de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.ERezeptWorker eRezeptWorker;
    /**
     * Actions shared by the toolbar buttons, the popup menu and the selection listener; enabling
     * or disabling one action changes every button and menu item bound to it at the same time.
     */
    private javax.swing.Action showRezeptAction;
    private javax.swing.Action fallakteAction;
    private javax.swing.Action mediplanAction;
    private javax.swing.Action signAction;
    private javax.swing.Action activateAction;
    private javax.swing.Action abortAction;
    private javax.swing.Action printQrAction;
    private javax.swing.Action displayHtmlAction;
    /**
     * Its action is swapped by itemStateChanged: the form preview for new prescriptions, the
     * browser view for sent and deleted ones.
     */
    private javax.swing.JButton displayButton;
    private TableMouseListener tableMouseListener;
    /**
     * Set after the first non-empty load, so that row heights are auto-sized exactly once and
     * later reloads keep the heights found then.
     */
    private boolean rowsResized;
    /**
     * Item index 0 lists new prescriptions, 1 sent ones and 2 deleted ones; startERezeptWorker
     * turns these into the server types new, active and aborted, and several actions test the
     * index directly, so the item order must not change.
     */
    private javax.swing.JComboBox<String> typeComboBox;
    /**
     * Its first item is always a blank doctor; choosing a real doctor, an index above 0, is what
     * enables sign and send.
     */
    private javax.swing.JComboBox<de.dalredor.EVAClient.helpers.Arzteintrag> lanrComboBox;
    /**
     * Holds only sites flagged as displayed; the full list stays in bsnrMap.
     */
    private javax.swing.JComboBox<de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.Betriebsstaette> bsnrComboBox;
    /**
     * Page model from 1 to 999; startERezeptWorker lowers the maximum to the page count it learns
     * from the server and pulls the value down when it is above that count.
     */
    private javax.swing.SpinnerNumberModel spinnerNumberModel;
    /**
     * Enabled only for the sent and deleted lists; the new list is always loaded as a whole and
     * needs no paging.
     */
    private javax.swing.JSpinner pageSpinner;
    /**
     * Holds title, type, site and doctor selectors and the button row above the table.
     */
    private javax.swing.JPanel northPanel;
    /**
     * LANR of the doctor chosen in lanrComboBox, or empty when the blank first entry is chosen; it
     * is written to preferences, compared with update messages in showRezepte and passed to the
     * create and send commands.
     */
    private String lanr;
    /**
     * Doctor list per UCI, always that of the currently selected site; itemStateChanged replaces
     * it when the site changes.
     */
    private java.util.Map<String, java.util.List<de.dalredor.EVAClient.helpers.Arzteintrag>> lanrMap;
    /**
     * BSNR of the selected site, empty when none is selected; used to match update messages and as
     * an argument of the SMC-B, create, send and delete commands.
     */
    private String bsnr;
    /**
     * Index of the selected site; 0 counts as unset, so showRezepte then reads it from preferences
     * and putPrefs skips storing it.
     */
    private int bsnrIndex;
    /**
     * Site lists per UCI, built by createBsnrList once per UCI and reused by GlobalSettingsDialog
     * for its site check boxes.
     */
    private java.util.Map<String, java.util.List<de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.Betriebsstaette>> bsnrMap;
    /**
     * Qualification code of the chosen doctor; together with lanr it decides which lanrComboBox
     * entry is selected again after the list is rebuilt, since both values must match.
     */
    private String qualifikation;
    /**
     * Maps qualification codes to the wording used in the mismatch message of checkArzteintrag; a
     * code without an entry is shown as empty text there.
     */
    private java.util.Map<String, String> mapQualifikation;
    /**
     * View row selected before a reload; ERezeptWorker.done uses it to find the prescription again
     * and select it.
     */
    private int selectedTableRow;
    /**
     * Prescription at selectedTableRow, compared by database index after a reload to restore the
     * selection.
     */
    private de.dalredor.EVAClient.eastside.erezept.ERezept selectedPrescription;
    /**
     * Preference keys for the saved site index, LANR and qualification; initPrefsNodes suffixes
     * them with the lowercase UCI so that each UCI keeps its own choice.
     */
    private String bsnrIndexNode, lanrNode, qualifikationNode;
    /**
     * Same labels as the three typeComboBox items, in the same order.
     */
    private final String TYPE_NEW = "neue eRezepte";
    private final String TYPE_ACTIVE = "gesendete eRezepte";
    private final String TYPE_ABORTED = "gelöschte eRezepte";

    /**
     * eRezepte, die zur Signatur vorgemerkt sind
     * Schlüssel = Arzteintrag
     * Wert = Liste von dbIndex
     */
    private Map<Arzteintrag, List<Long>> mapPrescriptionsToBeSigned;
    /**
     * Last settings dialog opened from the toolbar.
     */
    private SettingsDialog settingsDialog;

    /**
     * Erzeugt ein Panel für die Anzeige der eRezepte.
     *
     * @param client EVAClient-Instanz
     */
    public ERezeptPanel(final de.dalredor.EVAClient.EVAClient client) {
        this.evaClient = client;
        this.logger = evaClient.getLogger();
        // Read once here; the size computations in showRezepte, itemStateChanged and
        // GlobalSettingsDialog multiply by this factor.
        skalierung = evaClient.getFontSizeFactor();

        // Builds all components and actions; the table is filled later, when showRezepte starts a
        // load.
        initComponents();

        // Only takes effect if the freshly created model already reports rows; otherwise both
        // fields keep their defaults until a load finishes.
        if (sortableTable != null && sortableTable.getRowCount() > 0) {
            selectedTableRow = 0;
            selectedPrescription = tableModel.getRezeptAt(0);
        }
    }

    /**
     * Also the initial text of titleLabel, through labelText and getTip.
     */
    public String getTitle() {
        return "eRezepte";
    }

    public javax.swing.Icon getIcon() {
        return icon;
    }

    public String getTip() {
        return labelText;
    }

    /**
     * Mnemonic shown on titleLabel.
     */
    public int getMnemonic() {
        return 'Z';
    }

    /**
     * Stellt die aktuelle Liste der eRezepte dar.
     *
     * @param uci UCI
     * @param params Optionale Update-Parameter
     * @param delay Verzögerung für den Worker
     *
     */
    public void showRezepte(String uci, final String[] params, long delay) {
        // Set once a site or doctor list had to be built during this call; it forces the combo
        // boxes to be refilled and a reload to start, even when update parameters were given.
        boolean initialization = false;
        // Remembered so that the saved choices are reloaded from preferences only when the UCI
        // actually changes.
        String oldUci = this.uci;
        this.uci = uci;

        // A missing UCI falls back to EVA for both the field and the local value, so the
        // preference keys and server calls below always have a UCI.
        if (uci == null) {
            logger.log(Level.WARNING, "eRezepte: UCI wurde nicht übermittelt, verwende EVA");
            this.uci = "EVA";
            uci = "EVA";
        }

        // The connector is fetched anew on every call; without a direct connection nothing is
        // loaded and only a warning is logged.
        connector = evaClient.getEVAConnector();
        if (connector != null && connector.getEVADirect() != null) {

            // Preference keys must exist before the saved values are read below.
            initPrefsNodes(uci);

            // Betriebsstaettennummer abrufen, wenn sich der UCI geändert hat oder beim Neustart
            if (bsnrIndex == 0 || oldUci == null || !oldUci.equals(uci)) {
                // A stored value counts only if it is all digits: "3" gives index 3, while a
                // missing or malformed value gives 0, which means no saved site.
                String bsnrIndexString = prefs.get(bsnrIndexNode, "");
                this.bsnrIndex = bsnrIndexString.matches("\\d+") ? Integer.parseInt(bsnrIndexString) : 0;
            }
            // LANR/Qualifikation abrufen, wenn sich der UCI geändert hat oder beim Neustart
            if (lanr == null || oldUci == null || !oldUci.equals(uci)) {
                // LANR abrufen
                lanr = prefs.get(lanrNode, "");
            }
            // The LANR just above and this qualification are reread from preferences under the
            // same conditions; a missing key yields an empty string, so both fields are non-null
            // from here on and can be compared with equals.
            if (qualifikation == null || oldUci == null || !oldUci.equals(uci)) {
                // Qualifikation abrufen
                qualifikation = prefs.get(qualifikationNode, "");
            }

            // Betriebsstaettennummern abrufen, einmalig pro UCI
            if (bsnrMap == null) {
                bsnrMap = new java.util.HashMap<>();
            }
            // The site list is rebuilt for a new or changed UCI, which costs a server round trip;
            // for the same UCI the cached list is reused.
            if (bsnrMap.get(uci) == null || oldUci == null || !oldUci.equals(uci)) {
                initialization = true;
                bsnrMap.put(uci, createBsnrList(uci, connector, evaClient.getLogger()));
            }
            // Refilled when lists were rebuilt or when no update parameters were given; the item
            // listener is removed first so that adding and selecting items does not fire
            // itemStateChanged and a reload for every item.
            if (initialization || params == null) {
                bsnrComboBox.removeItemListener(this);
                bsnrComboBox.removeAllItems();
                // Maximum size scales with the font factor: 300 by 30 at factor 1, 450 by 45 at
                // factor 1.5.
                bsnrComboBox.setMaximumSize(new java.awt.Dimension((int) (300 * skalierung), (int) (30 * skalierung)));

                // LANRs (Map) abrufen, einmalig pro Betriebstaette
                if (lanrMap == null) {
                    lanrMap = new java.util.HashMap<>();
                }
                // Hidden sites are skipped; the saved site is selected and its doctors become the
                // doctor list of this UCI. If no shown site matches bsnrIndex, the combo box keeps
                // the first added site as its selection and bsnr keeps its previous value.
                for (Betriebsstaette betriebsstaette : bsnrMap.get(uci)) {
                    if (betriebsstaette.isDisplayed()) {
                        bsnrComboBox.addItem(betriebsstaette);
                        // die gespeicherte auswählen
                        if (betriebsstaette.getIndex() == bsnrIndex) {
                            bsnr = betriebsstaette.getBsnr();
                            bsnrComboBox.setSelectedItem(betriebsstaette);
                            lanrMap.put(uci, betriebsstaette.getArzteintraege());
                        }
                    }
                }
                // The listener is re-added only after the list is complete, so later user choices
                // reload the table.
                bsnrComboBox.addItemListener(this);
                bsnrComboBox.validate();
            }
            // wenn für den UCI noch keine LANR-Liste gespeichert wurde
            if (lanrMap.get(uci) == null) {
                // Happens when the saved site was not among the shown ones; the doctors of
                // whatever site the combo box now shows are used, or an empty list if no site is
                // shown.
                initialization = true;
                Betriebsstaette betriebsstaette = (Betriebsstaette) bsnrComboBox.getSelectedItem();
                if (betriebsstaette != null) {
                    lanrMap.put(uci, betriebsstaette.getArzteintraege());
                } else {
                    lanrMap.put(uci, new ArrayList<>());
                }
            }
            // Initialisierung/Auswahlliste der Ärzte
            if (initialization || params == null) {
                // Rebuilt under the same condition as the site list, with the listener off for the
                // same reason.
                lanrComboBox.removeItemListener(this);
                lanrComboBox.removeAllItems();
                // Leereintrag, ohne ausgewählten Arzt bleibt die Signierung gesperrt
                lanrComboBox.addItem(new de.dalredor.EVAClient.helpers.Arzteintrag(0, "", "", "", ""));
                // The saved doctor is selected again only when both LANR and qualification equal
                // the saved values.
                if (lanrMap.get(uci) != null) {
                    for (de.dalredor.EVAClient.helpers.Arzteintrag arzteintrag : lanrMap.get(uci)) {
                        lanrComboBox.addItem(arzteintrag);
                        // ursprünglich gespeicherter Arzt
                        if (lanr.equals(arzteintrag.getArztlanr()) && qualifikation.equals(arzteintrag.getArztquali())) {
                            lanrComboBox.setSelectedItem(arzteintrag);
                        }
                    }
                }
                lanrComboBox.setMaximumSize(new java.awt.Dimension((int) (300 * skalierung), (int) (30 * skalierung)));
                lanrComboBox.addItemListener(this);
                lanrComboBox.validate();
            }
            // Initialisieren, falls keine Betriebsstaette ausgewählt wurde
            if (bsnr == null) {
                // bsnr is compared with update messages below, so it must not stay null.
                bsnr = "";
            }

            // Sign and send need a real doctor and the new list; paging only applies to the sent
            // and deleted lists.
            int selectedIndex = typeComboBox.getSelectedIndex();
            final boolean typeNew = selectedIndex == 0;
            final boolean lanrSelected = lanrComboBox.getSelectedIndex() > 0;
            signAction.setEnabled(lanrSelected && typeNew);
            activateAction.setEnabled(lanrSelected && typeNew);
            pageSpinner.setEnabled(!typeNew);

            // Update-Logik, Verzögerung für den Worker ermitteln
            // Update mit Typ und Indizes
            if (params != null && params.length > 7 && "EREZEPT".equalsIgnoreCase(params[0])
                    && "UPDATE".equalsIgnoreCase(params[1])) {

                // Full update message layout: 0 EREZEPT, 1 UPDATE, 2 UCI, 3 random ID of the
                // sender, 4 type, 5 BSNR, 6 LANR, 7 comma list of database indices. Example:
                // EREZEPT, UPDATE, EVA, 0, ACTIVE, 001234567, 123456789, "12,15" removes the rows
                // with indices 12 and 15 from a shown new list of that site and doctor without
                // asking the server.
                String updateUci = params[2];
                String randomId = params[3];
                String updateType = params[4];
                String updateBsnr = params[5];
                String updateLanr = params[6];
                String indices = params[7];

                // aktivierte eRezepte aus der angezeigten Liste entfernen
                if (uci.equalsIgnoreCase(updateUci) && "ACTIVE".equalsIgnoreCase(updateType) && typeNew
                        && (bsnr.equals(updateBsnr) || bsnr.isEmpty() || updateBsnr.isEmpty())
                        && (lanr.equals(updateLanr) || lanr.isEmpty() || updateLanr.isEmpty())) {

                    // Each index that is all digits and present in the model's index map is
                    // removed from both the row list and the map, followed by a table refresh;
                    // unknown indices are ignored, so a message about rows not on screen changes
                    // nothing.
                    String[] indicesSplit = indices.split(",");
                    if (indicesSplit != null) {
                        for (String index : indicesSplit) {
                            if (index.matches("\\d+") && tableModel != null) {
                                long longIndex = Long.parseLong(index);
                                java.util.List<ERezept> eRezeptList = tableModel.geteRezeptList();
                                java.util.Map<Long, ERezept> indexMap = tableModel.getIndexMap();
                                if (eRezeptList != null && indexMap != null && indexMap.containsKey(longIndex)) {
                                    eRezeptList.remove(indexMap.get(longIndex));
                                    // Row list and index map are kept in step, so a repeated index
                                    // in the message finds nothing the second time.
                                    indexMap.remove(longIndex);
                                    tableModel.fireTableDataChanged();
                                }
                            }
                        }
                    }
                } // sonstiges Update für die angezeigte Liste
                else if (uci.equalsIgnoreCase(updateUci)
                        && (bsnr.equals(updateBsnr) || bsnr.isEmpty() || updateBsnr.isEmpty())
                        && (lanr.equals(updateLanr) || lanr.isEmpty() || updateLanr.isEmpty())) {

                    // A message with this client's own random ID, or with random ID 0, reloads at
                    // once; messages from other clients wait for the given delay.
                    if (randomId.equals(evaClient.getEvaRandomID()) || "0".equals(randomId)) {
                        delay = 0;
                    }
                    // Any other update for the shown UCI, site and doctor reloads from the server;
                    // an empty BSNR or LANR on either side matches any value.
                    startERezeptWorker(uci, delay);
                }
            }
            // Update mit BSNR und LANR
            else if (params != null && params.length > 6 && "EREZEPT".equalsIgnoreCase(params[0])
                    && "UPDATE".equalsIgnoreCase(params[1])) {

                // Reached with exactly seven parts, since longer EREZEPT UPDATE messages took the
                // branch above; the type at position 4 is not looked at.
                String updateUci = params[2];
                String randomId = params[3];
                String updateBsnr = params[5];
                String updateLanr = params[6];

                if (uci.equalsIgnoreCase(updateUci)
                        && (bsnr.equals(updateBsnr) || bsnr.isEmpty() || updateBsnr.isEmpty())
                        && (lanr.equals(updateLanr) || lanr.isEmpty() || updateLanr.isEmpty())) {
                    if (randomId.equals(evaClient.getEvaRandomID()) || "0".equals(randomId)) {
                        delay = 0;
                    }
                    startERezeptWorker(uci, delay);
                }
            }
            // Update nur mit UCI
            else if (params != null && params.length > 3 && "EREZEPT".equalsIgnoreCase(params[0])
                    && "UPDATE".equalsIgnoreCase(params[1])) {

                // Four to six parts: only UCI and random ID are checked, so any site and doctor
                // reload.
                String updateUci = params[2];
                String randomId = params[3];
                if (uci.equalsIgnoreCase(updateUci)) {
                    if (randomId.equals(evaClient.getEvaRandomID()) || "0".equals(randomId)) {
                        delay = 0;
                    }
                    startERezeptWorker(uci, delay);
                }
            } else {
                // Fallback for no parameters, non-update parameters or short update messages.
                // Because && binds tighter than ||, it reads: no params, or an EREZEPT UPDATE
                // message, or a sent or deleted list, or freshly built lists. Example: params FOO
                // while the new list is shown and nothing was rebuilt gives false and leaves the
                // table as it is.
                boolean updatePrescriptions = params == null || params != null && params.length > 1
                        && "EREZEPT".equalsIgnoreCase(params[0]) && "UPDATE".equalsIgnoreCase(params[1])
                        || !typeNew || initialization;
                if (updatePrescriptions) {
                    // Reloads without delay.
                    startERezeptWorker(uci, 0);
                }
            }
        } else {
            // Without a direct connection the combo boxes and the table keep their previous
            // content.
            evaClient.getLogger().log(Level.WARNING, "Die Arztnummern können nicht abgerufen "
                    + "werden, es besteht keine Datenbankverbindung");
        }
    }

    /**
     * Called when the panel is closed: stores table layout and selections, empties the combo boxes
     * and stops a running load.
     */
    public final void cleanup() {
        // Tabelleneinstellungen speichern
        String tableNode = "table";
        String tableSortNode = "tableSort";

        // Column layout and sort order are stored under fixed keys shared by all UCIs and restored
        // by initComponents.
        String tablePref = com.jidesoft.grid.TableUtils.getTablePreferenceByName(sortableTable);
        String sortString = com.jidesoft.grid.TableUtils.getSortableTablePreference(sortableTable);
        prefs.put(tableNode, tablePref);
        prefs.put(tableSortNode, sortString);

        // Keys are rebuilt from the current UCI; if showRezepte never ran, uci is null and the
        // keys carry no suffix.
        initPrefsNodes(uci);
        putPrefs();

        // The listener comes off before clearing, otherwise deselecting and removing items would
        // fire itemStateChanged and start a reload during shutdown.
        lanrComboBox.removeItemListener(this);
        lanrComboBox.setSelectedIndex(-1);
        lanrComboBox.removeAllItems();
        lanrComboBox.validate();

        bsnrComboBox.removeItemListener(this);
        bsnrComboBox.setSelectedIndex(-1);
        bsnrComboBox.removeAllItems();
        bsnrComboBox.validate();

        // An unfinished load is cancelled with interruption; a finished worker stays referenced.
        if (eRezeptWorker != null && !eRezeptWorker.isDone()) {
            eRezeptWorker.cancel(true);
            eRezeptWorker = null;
        }
    }

    /**
     * Initialisiert Preferences-Labels
     *
     * @param uci UCI
     */
    private void initPrefsNodes(String uci) {
        // For UCI "EVA" the keys become bsnr_index_eva, lanr_eva and qualifikation_eva; with null
        // the plain names are used.
        bsnrIndexNode = "bsnr_index".concat(uci != null ? "_".concat(uci.toLowerCase()) : "");
        lanrNode = "lanr".concat(uci != null ? "_".concat(uci.toLowerCase()) : "");
        qualifikationNode = "qualifikation".concat(uci != null ? "_".concat(uci.toLowerCase()) : "");
    }

    /**
     * Setzt aktuelle Preferences
     */
    private void putPrefs() {
        // Null values are skipped, while empty strings are stored, so clearing the doctor choice
        // is remembered for the next start.
        if (lanr != null) {
            prefs.put(lanrNode, lanr);
        }
        // Index 0 means no site chosen and is not stored, so an older saved site survives.
        if (bsnrIndex != 0) {
            prefs.put(bsnrIndexNode, String.valueOf(bsnrIndex));
        }
        if (qualifikation != null) {
            prefs.put(qualifikationNode, qualifikation);
        }
    }

    /**
     * Startet den Worker, um Rezepte aus der Datenbank auszulesen
     *
     * @param uci UCI
     * @param delay Verzögerungszeit
     */
    private void startERezeptWorker(String uci, long delay) {
        // Patient currently open in the client; a positive value switches sent and deleted lists
        // to per-patient paging below.
        long patientId = evaClient.getPatientID();
        // Arzt einlesen
        Arzteintrag arzt = (Arzteintrag) lanrComboBox.getSelectedItem();
        // Without a doctor entry LANR and qualification become empty and a blank entry is handed
        // to the worker; otherwise null values of the entry are also turned into empty strings.
        if (arzt == null) {
            lanr = "";
            qualifikation = "";
            arzt = new Arzteintrag(0, "", "", "", "");
        } else {
            lanr = arzt.getArztlanr();
            if (lanr == null) {
                lanr = "";
            }
            qualifikation = arzt.getArztquali();
            if (qualifikation == null) {
                qualifikation = "";
            }
        }

        // Betriebsstätte einlesen
        int bsIndex;
        // The site choice is copied into bsnr and bsIndex; none selected gives an empty BSNR and
        // index 0.
        Betriebsstaette selectedBetriebsstaette = (Betriebsstaette) bsnrComboBox.getSelectedItem();
        if (selectedBetriebsstaette == null) {
            bsnr = "";
            bsIndex = 0;
        } else {
            bsnr = selectedBetriebsstaette.getBsnr();
            bsIndex = selectedBetriebsstaette.getIndex();
            if (bsnr == null) {
                bsnr = "";
            }
        }
        
        // A running load is cancelled before a new one is built, so only the newest request fills
        // the table.
        if (eRezeptWorker != null && !eRezeptWorker.isDone()) {
            eRezeptWorker.cancel(true);
            eRezeptWorker = null;
        }

        int selectedIndex = typeComboBox.getSelectedIndex();
        String type;
        // Maps the combo index to the server type and sets paging: index 1 active, 2 aborted,
        // anything else new with the spinner switched off.
        switch (selectedIndex) {
            case 1:
                type = "active";
                pageSpinner.setEnabled(true);
                break;
            case 2:
                type = "aborted";
                pageSpinner.setEnabled(true);
                break;
            default:
                type = "new";
                pageSpinner.setEnabled(false);
                break;
        }
        String startIndex;
        String endIndex;
        String fm2Indices;
        
        // The new list needs no paging, so offsets and indices stay empty.
        if (!"active".equals(type) && !"aborted".equals(type)) {
            // neue eRezepte
            startIndex = "";
            endIndex = "";
            fm2Indices = "";
        } else // Seitenanzahl und Seite ermitteln
            if (patientId <= 0) {
                // kein Patient aktiv
                String offsets = readOffsets(connector, uci, logger, type, 20);
                // Offsets im Spinner setzen
                if (offsets != null && !offsets.isEmpty()) {
                    // Offsets are a semicolon list with one entry per block of 20; their count
                    // becomes the spinner maximum. The change listener is off while the model
                    // changes, otherwise setMaximum or setValue would call stateChanged and start
                    // a second worker from inside this one.
                    int maximumValue = offsets.split(";").length;
                    spinnerNumberModel.removeChangeListener(this);
                    spinnerNumberModel.setMaximum(maximumValue);
                    if ((Integer) spinnerNumberModel.getValue() > maximumValue) {
                        spinnerNumberModel.setValue(maximumValue);
                    }
                    spinnerNumberModel.addChangeListener(this);
                }
                // Offsets are indexed by page number, not page minus one. Example with offsets
                // 100;80;60: page 1 reads from 80 with no end, page 2 from 60 with end 80, page 3
                // or higher is reduced to 2 and reads from 60 with end 1, and a list with a single
                // offset loads everything.
                int page = (int) pageSpinner.getValue();
                if (offsets != null && !offsets.isEmpty()) {
                    // Offsets aus der Datenbank
                    fm2Indices = "";
                    String[] offsetsSplit = offsets.split(";");

                    int numberOfPages = offsetsSplit.length;
                    if (numberOfPages <= 1) {
                        // alles auslesen
                        startIndex = "";
                        endIndex = "";
                    } // 1. Seite
                    else if (page == 1) {
                        startIndex = offsetsSplit[page];
                        endIndex = "";

                    } // letzte Seite -> höchster Offset
                    else if (page >= numberOfPages) {
                        page = numberOfPages - 1;
                        startIndex = offsetsSplit[page];
                        endIndex = "1";
                    } // Zwischenseiten
                    else {
                        startIndex = offsetsSplit[page];
                        endIndex = offsetsSplit[page - 1];
                    }
                } else {
                    startIndex = "";
                    endIndex = "";
                    fm2Indices = "";
                }
            } // Patient aktiv
            else {
                // With a patient open, the server returns one entry per page, each holding that
                // page's FM2 indices, narrowed by type, site index and doctor.
                List<String> pageList = readFM2IndicesPatient(connector, uci, logger, patientId, type, bsIndex, arzt, 20);
                if (pageList != null) {
                    // An empty result still allows page 1, since the spinner minimum is 1.
                    int maximumValue = pageList.size();
                    if (maximumValue == 0) {
                        maximumValue = 1;
                    }
                    spinnerNumberModel.removeChangeListener(this);
                    spinnerNumberModel.setMaximum(maximumValue);
                    if ((Integer) spinnerNumberModel.getValue() > maximumValue) {
                        spinnerNumberModel.setValue(maximumValue);
                    }
                    spinnerNumberModel.addChangeListener(this);
                }
                // Page n uses list entry n-1, and a page beyond the end uses the last entry: with
                // three entries page 5 takes entry index 2, and with no entries fm2Indices stays
                // empty.
                int page = (int) pageSpinner.getValue();
                if (pageList != null) {
                    startIndex = "";
                    endIndex = "";
                    int numberOfPages = pageList.size();
                    if (numberOfPages < 1) {
                        fm2Indices = "";
                    } else if (page > numberOfPages) {
                        page = numberOfPages;
                        fm2Indices = pageList.get(page - 1);
                    } else {
                        fm2Indices = pageList.get(page - 1);
                    }
                } else {
                    startIndex = "";
                    endIndex = "";
                    fm2Indices = "";
                }
            }

        // The worker receives the values as they are now; changing the combo boxes afterwards only
        // matters for the next worker.
        eRezeptWorker = new ERezeptWorker(evaClient, uci, type, bsnr, bsIndex, arzt, patientId, startIndex, endIndex, fm2Indices, delay);
        // The panel receives the worker's property changes through propertyChange.
        eRezeptWorker.addPropertyChangeListener(this);
        try {
            // Runs on the client's shared executor; if execution is rejected, the warning is
            // logged and the table keeps its previous rows.
            evaClient.getSwExecutorService().execute(eRezeptWorker);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }

    private void initComponents() {
        // Actions are created first because the buttons, the popup menu of TableMouseListener and
        // the selection listener all refer to them.
        showRezeptAction = new ShowRezeptAction();
        fallakteAction = new FallakteAction();
        mediplanAction = new MediplanAction();
        signAction = new SignAction();
        activateAction = new ActivateAction();
        abortAction = new AbortAction();
        printQrAction = new PrintQrAction();
        displayHtmlAction = new DisplayHtmlAction();
        // Shows labelText with the prescription icon; the text turns bold while the table has
        // focus.
        titleLabel = new JLabel(getTip());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        titleLabel.setLabelFor(sortableTable);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        // Item order matters: indices 0, 1 and 2 are tested throughout the class as new, sent and
        // deleted.
        typeComboBox = new JComboBox<>();
        typeComboBox.addItem("neue eRezepte");
        typeComboBox.addItem("gesendete eRezepte");
        typeComboBox.addItem("gelöschte eRezepte");
        typeComboBox.setSelectedIndex(0);
        // Added after setSelectedIndex(0), so the initial selection does not fire itemStateChanged
        // before the other components exist.
        typeComboBox.addItemListener(this);
        pageSpinner = new JSpinner();
        // Pages start at 1 with step 1; the maximum of 999 is replaced by the real page count on
        // each load.
        spinnerNumberModel = new SpinnerNumberModel(1, 1, 999, 1);
        spinnerNumberModel.addChangeListener(this);
        pageSpinner.setModel(spinnerNumberModel);
        mapQualifikation = new HashMap<>();
        mapQualifikation.put("", "Ärztin/Arzt");
        mapQualifikation.put("1", "Ärztin/Arzt in Weiterbildung");
        mapQualifikation.put("2", "Ärztin/Arzt in Vertretung");
        lanrComboBox = new JComboBox<>();
        JLabel lanrLabel = new JLabel("LANR");
        lanrLabel.setLabelFor(lanrComboBox);
        lanrComboBox.setRenderer(new de.dalredor.EVAClient.helpers.CommonComboBoxRenderer());
        // Listens before any items exist; showRezepte removes and re-adds it around every refill.
        lanrComboBox.addItemListener(this);
        
        bsnrComboBox = new JComboBox<>();
        JLabel bsnrLabel = new JLabel("");
        bsnrLabel.setLabelFor(bsnrComboBox);
        bsnrComboBox.addItemListener(this);
        bsnrComboBox.setRenderer(new de.dalredor.EVAClient.helpers.CommonComboBoxRenderer());
        
        // Built after the actions because its constructor wraps them in menu items.
        tableMouseListener = new TableMouseListener();
        displayButton = new JButton(showRezeptAction);
        JButton fallakteButton = new JButton(fallakteAction);
        JButton signButton = new JButton(signAction);
        JButton activateButton = new JButton(activateAction);
        // Local action, still reachable from the selection listener below, which enables it only
        // while rows are selected.
        Action editSettingsAction = new EditSettingsAction();
        JButton editSettingsButton = new JButton(editSettingsAction);
        Action globalSettingsAction = new EditGlobalSettingsAction();
        JButton globalSettingsButton = new JButton(globalSettingsAction);
        // Buttons in one row, with the page spinner at its end.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(displayButton);
        buttonPanel.add(fallakteButton);
        buttonPanel.add(signButton);
        buttonPanel.add(activateButton);
        buttonPanel.add(editSettingsButton);
        buttonPanel.add(globalSettingsButton);
        buttonPanel.add(pageSpinner);
        northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        northPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // MigLayout replaces the BorderLayout set just before; the wrap and span constraints below
        // belong to MigLayout.
        northPanel.setLayout(new MigLayout());
        northPanel.add(titleLabel);
        northPanel.add(typeComboBox, "wrap");
        northPanel.add(bsnrLabel, "wrap");
        northPanel.add(bsnrComboBox, "span, grow, wrap");
        northPanel.add(lanrLabel, "wrap");
        northPanel.add(lanrComboBox, "span, grow, wrap");
        northPanel.add(buttonPanel, "span, grow");
        // Model rows hold ERezept objects; the sortable, filterable view sits on top of it.
        tableModel = new ERezeptTableModel();
        sortableTable = new NavigationSortableTable(tableModel);
        // Several rows can be selected; sign, send, delete, edit and print act on all of them.
        sortableTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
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
        // Initial sort by the creation column, before any saved sort order is applied further
        // down.
        sortableTable.sortColumn("erstellt", true, false);
        // Nothing is selected yet, so row-bound actions start disabled and sign and send depend
        // only on doctor and list type.
        boolean typeNew = (typeComboBox.getSelectedIndex() == 0);
        boolean lanrSelected = (lanrComboBox.getSelectedIndex() > 0);
        showRezeptAction.setEnabled(false);
        fallakteAction.setEnabled(false);
        mediplanAction.setEnabled(false);
        signAction.setEnabled(lanrSelected && typeNew);
        activateAction.setEnabled(lanrSelected && typeNew);
        abortAction.setEnabled(false);
        printQrAction.setEnabled(false);
        displayHtmlAction.setEnabled(false);
        editSettingsAction.setEnabled(false);
        
        ListSelectionModel lsm = sortableTable.getSelectionModel();
        // Recomputes every action's enabled state on each selection change. Sign and send stay
        // enabled with an empty selection when a doctor is chosen, because those actions then
        // select and process all rows; preview only for the new list, delete for new and sent, QR
        // printing only for sent.
        lsm.addListSelectionListener(e -> {
            boolean selectionEmpty = lsm.isSelectionEmpty();
            boolean typeNew2 = (typeComboBox.getSelectedIndex() == 0);
            boolean lanrSelected2 = (lanrComboBox.getSelectedIndex() > 0);
            boolean typeActive = (typeComboBox.getSelectedIndex() == 1);
            showRezeptAction.setEnabled(!selectionEmpty && typeNew2);
            fallakteAction.setEnabled(!selectionEmpty);
            mediplanAction.setEnabled(!selectionEmpty);
            signAction.setEnabled((!selectionEmpty || lanrSelected2) && typeNew2);
            activateAction.setEnabled((!selectionEmpty || lanrSelected2) && typeNew2);
            abortAction.setEnabled(!selectionEmpty && (typeActive || typeNew2));
            printQrAction.setEnabled(!selectionEmpty && typeActive);
            displayHtmlAction.setEnabled(!selectionEmpty);
            editSettingsAction.setEnabled(!selectionEmpty);
        });

        // Typing into the table searches the Name and signiert columns anywhere in the cell text,
        // not only from the start.
        int[] searchColumnIndices = {tableModel.findColumn("Name"), tableModel.findColumn("signiert")};
        TableSearchable tableSearchable = SearchableUtils.installSearchable(sortableTable);
        tableSearchable.setFromStart(false);
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        tableSearchable.setForeground(Color.BLUE);
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.BOTTOM);

        // Header with a filter popup per column.
        final AutoFilterTableHeader tableHeader = new AutoFilterTableHeader(sortableTable);
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true);        
        // On systems other than Windows the header gets a fixed preferred width, a height of font
        // height plus 10 pixels and a white background.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }
        sortableTable.setTableHeader(tableHeader);
        // Row height is the font height plus 5 pixels, for example 15 + 5 = 20.
        sortableTable.setRowHeight(sortableTable.getFontMetrics(sortableTable.getFont()).getHeight() + 5);

        // The header popup offers automatic resizing and a column chooser.
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(sortableTable);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

        String tableNode = "table";
        String tableSortNode = "tableSort";
        // Without a saved layout all columns are fitted to their content and the first column gets
        // at least the width of ten zeros; otherwise column layout and sort order are restored
        // from what cleanup stored.
        if (prefs.get(tableNode, "").isEmpty()) {
            TableUtils.autoResizeAllColumns(sortableTable);
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("0000000000");
            TableUtils.autoResizeColumn(sortableTable, 0, false, false, cw);
        } else {
            TableUtils.setTablePreferenceByName(sortableTable, prefs.get(tableNode, ""), true, false);
            TableUtils.setSortableTablePreference(sortableTable, prefs.get(tableSortNode, ""));
        }
        de.dalredor.EVAClient.helpers.Misc.patchFocusTraversalKeys(sortableTable);
        // Removing Enter from this map stops the table from moving the selection to the next row
        // on Enter.
        InputMap map = SwingUtilities.getUIInputMap(sortableTable, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (map != null) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }
        // Right-click popup on the table rows.
        sortableTable.addMouseListener(tableMouseListener);
        // Focus changes bold or unbold the title and remember the selected row.
        sortableTable.addFocusListener(this);
        JScrollPane scrollPane = new JScrollPane(sortableTable);
        // The scroll pane falls back to its parent's popup menu when it has none of its own.
        scrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant(scrollPane.getHorizontalScrollBar());
        Icons.setComponentSizeVariant(scrollPane.getVerticalScrollBar());
        setLayout(new BorderLayout(0, 0));
        add(northPanel, BorderLayout.PAGE_START);
        add(scrollPane, BorderLayout.CENTER);
        setVisible(true);
    }

    /**
     * Builds the site list of one UCI from server globals: a server command returns the name of a
     * temporary node, its subtree is read to depth 5 and then deleted, and each site becomes a
     * Betriebsstaette with its doctors. Sites and doctors come out sorted by ascending index. If
     * the command returns nothing, the immutable empty list is returned; a server error returns
     * the sites collected so far.
     */
    private List<Betriebsstaette> createBsnrList(String uci, EVAConnector connector, Logger logger) {
        List<Betriebsstaette> listReturn = new ArrayList<>();
        // Ermittle den Index
        String cmd = "";
        try {
            // The reply is a node name, used as the only subscript for the read and for the
            // deletion that follows straight after it.
            String k200id = connector.executeCommand(uci, cmd);

            if (k200id == null || k200id.isEmpty()) {
                logger.log(Level.WARNING, "eRezept: Die Betriebsstätten- und Arztdaten konnten nicht vom Server abgerufen werden");
                // Collections.EMPTY_LIST is immutable; the callers shown only iterate over the
                // returned list.
                return Collections.EMPTY_LIST;
            }
            // Depth 5 reaches the doctor attributes in a single read, so no further round trips
            // are needed per site.
            Globals bsnrGlobals = connector.getGlobals(uci, "", 5, new String[]{k200id});
            // Aufräumen
            connector.killGlobal(uci, "", new String[]{k200id});
            // Globale auslesen
            for (Map.Entry<String, GlobalMap> entry : bsnrGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                // Each top-level key is a site index; keys that fail the pattern check are skipped
                // before Integer.parseInt sees them.
                String bsnrIndexString = entry.getKey();
                if (!bsnrIndexString.matches("")) {
                    continue;
                }
                int bsIndex = Integer.parseInt(bsnrIndexString);
                List<Arzteintrag> arzteintraege = new ArrayList<>();
                GlobalMap mapBsnr = bsnrGlobals.getGlobalMap().get(bsnrIndexString);
                GlobalMap bsnrTest = mapBsnr.get("");
                String bsnrEntry;
                String bsName;
                boolean displayed;
                // A site needs a value on its first node, which becomes the BSNR; sites without it
                // are skipped. A missing PNAM gives an empty name, and a missing DISPLAYED node
                // means the site is shown.
                if (bsnrTest != null && bsnrTest.getValue() != null) {
                    bsnrEntry = bsnrTest.getValue().getValue();
                    bsnrTest = mapBsnr.get("PNAM");
                    if (bsnrTest != null && bsnrTest.getValue() != null) {
                        bsName = bsnrTest.getValue().getValue();
                    } else {
                        bsName = "";
                    }
                    bsnrTest = mapBsnr.get("DISPLAYED");
                    if (bsnrTest != null && bsnrTest.getValue() != null) {
                        displayed = "".equals(bsnrTest.getValue().getValue());
                    } else {
                        displayed = true;
                    }
                } else {
                    continue;
                }
                bsnrTest = mapBsnr.get("");
                // Doctors are child entries below the site; each key is the doctor index, and
                // missing LANR, name, QUALIFIKATION or FACHBEZ values become empty strings. Only
                // sites with such a child subtree are added to the result.
                if (bsnrTest != null && bsnrTest.getGlobalMap() != null) {
                    for (Map.Entry<String, GlobalMap> entryArzt : bsnrTest.getGlobalMap().entrySet()) {
                        String arztIndexString = entryArzt.getKey();
                        if (!arztIndexString.matches("")) {
                            continue;
                        }
                        int arztIndex = Integer.parseInt(arztIndexString);
                        GlobalMap mapArzt = bsnrTest.getGlobalMap().get(arztIndexString);
                        String arztlanr;
                        GlobalMap arztTest = mapArzt.get("LANR");
                        if (arztTest != null && arztTest.getValue() != null) {
                            arztlanr = arztTest.getValue().getValue();
                        } else {
                            arztlanr = "";
                        }
                        String arztname;
                        arztTest = mapArzt.get("");
                        if (arztTest != null && arztTest.getValue() != null) {
                            arztname = arztTest.getValue().getValue();
                        } else {
                            arztname = "";
                        }
                        String quali;
                        arztTest = mapArzt.get("QUALIFIKATION");
                        if (arztTest != null && arztTest.getValue() != null) {
                            quali = arztTest.getValue().getValue();
                        } else {
                            quali = "";
                        }
                        String fachbez;
                        arztTest = mapArzt.get("FACHBEZ");
                        if (arztTest != null && arztTest.getValue() != null) {
                            fachbez = arztTest.getValue().getValue();
                        } else {
                            fachbez = "";
                        }
                        Arzteintrag eintrag = new Arzteintrag(arztIndex, arztname, arztlanr, fachbez, quali);
                        // Nach Index sortiert einfügen
                        int position;
                        // Insertion sort from the end: the position moves left past entries with a
                        // larger index. Example: indices 1, 3, 5 and a new 4 stop after passing 5,
                        // giving 1, 3, 4, 5; an equal index is placed after the existing one.
                        for (position = arzteintraege.size(); position > 0 && arzteintraege.get(position - 1).getIndex() > arztIndex; position--);
                        arzteintraege.add(position, eintrag);
                    }
                    Betriebsstaette betriebsstaette = new Betriebsstaette(bsIndex, bsName, bsnrEntry, arzteintraege, displayed);
                    int position;
                    // Sites are inserted the same way, so the list order follows the site index.
                    for (position = listReturn.size(); position > 0 && listReturn.get(position - 1).getIndex() > bsIndex; position--);
                    listReturn.add(position, betriebsstaette);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // Only the message is logged; the partial list is still returned and cached by
            // showRezepte.
            logger.log(Level.WARNING, "eRezept: Fehler bei einer Datenbankabfrage: " + ex.getMessage());
        }
        return listReturn;
    }

    /**
     * Returns the same flow type, 160, for every form and dispatch value; signPrescriptions and
     * activatePrescriptions treat a null or empty result as missing dispatch settings.
     */
    public String getFlowType(String form, String versand) {
        return "160";
    }
    
    /**
     * Opens the selected new prescription in the terminal form of its patient.
     */
    private class ShowRezeptAction extends AbstractAction {

        public ShowRezeptAction() {
            putValue(Action.SHORT_DESCRIPTION, "ausgewähltes Rezept anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "document-preview"));
            putValue("SwingLargeIconKey", Icons.getLargeImageIcon("actions", "document-preview"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Suche ausgewähltes Rezept im Index und in der Liste
            int tableRow = sortableTable.getSelectedRow();
            // The selection is remembered so that a later reload can restore it.
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);
            
            // A view row is translated to a model row before the prescription is read, since
            // sorting and filtering reorder the view.
            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        long patientId = eRezept.getPatientId();
                        String formularArt = eRezept.getFormularArt();
                        // Prescriptions without a known patient, which the worker stores as -1, do
                        // nothing.
                        if (patientId > 0) {
                            try {
                                long currentPatientId = evaClient.getPatientID();
                                // If another patient is open and the server has the PATWAHL
                                // parameter node, the patient number and a carriage return are
                                // typed into the terminal and a server command tagged with this
                                // client's random ID and the form type follows; otherwise text
                                // made of patient number and form type is typed in one go.
                                if (patientId != currentPatientId && connector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")")) {
                                    // Dann öffne Patient und wähle im Anschluss die Rezeptart
                                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId +"\r");
                                    connector.executeCommand(uci, "" + evaClient.getEvaRandomID() + 
                                            "" + evaClient.getEvaRandomID() + 
                                            "" + formularArt + "\"");
                                } else {
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId +"" + formularArt + "\r");
                                }
                            } catch (IOException ex) {
                                // Terminal and server errors are only logged; no dialog is shown.
                                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal", ex);
                            } catch (MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Fehler bei einer Datenbankabfrage", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the case file of the selected prescription's patient in the terminal, with the same
     * patient switching rule as ShowRezeptAction.
     */
    private class FallakteAction extends AbstractAction {

        public FallakteAction() {
            putValue(Action.SHORT_DESCRIPTION, "Fallakte des Patienten anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "documentation"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "documentation"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            //hole Patientennummer
            int tableRow = sortableTable.getSelectedRow();
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);

            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        long patientId = eRezept.getPatientId();
                        if (patientId > 0) {
                            try {
                                // lese derzeitige Patientennummer aus
                                long currentPatientId = evaClient.getPatientID();
                                // Switching through the terminal and a server command happens only
                                // when a different patient is open and the PATWAHL node exists;
                                // otherwise text built from the patient number is written
                                // directly.
                                if ((patientId != currentPatientId) && (connector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))) {
                                    // lade diesen Patienten
                                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "\r");
                                    connector.executeCommand(uci, "" + evaClient.getEvaRandomID() + "" + evaClient.getEvaRandomID() + "");
                                } else {
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "");
                                }
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal", ex);
                            } catch (MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Fehler bei einer Datenbankabfrage", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the newest medication plan of the selected prescription's patient through the
     * terminal, with the same patient switching rule as ShowRezeptAction.
     */
    private class MediplanAction extends AbstractAction {

        public MediplanAction() {
            putValue(Action.SHORT_DESCRIPTION, "den neuesten Medikationsplan des Patienten anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("medical", "Drug basket"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("medical", "Drug basket"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            //hole Patientennummer
            int tableRow = sortableTable.getSelectedRow();
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);

            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        long patientId = eRezept.getPatientId();
                        if (patientId > 0) {
                            try {
                                // lese derzeitige Patientennummer aus
                                long currentPatientId = evaClient.getPatientID();
                                if ((patientId != currentPatientId) && (connector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))) {
                                    // lade diesen Patienten
                                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "\r");
                                    connector.executeCommand(uci, "" + evaClient.getEvaRandomID() + "" + evaClient.getEvaRandomID() + "");
                                } else {
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "");
                                }
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal", ex);
                            } catch (MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Fehler bei einer Datenbankabfrage", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets the server copy the prescription XML into the client's temporary directory, turns it
     * into HTML with an XSLT stylesheet and then removes the XML copy on the server.
     */
    private class DisplayHtmlAction extends AbstractAction {

        public DisplayHtmlAction() {
            putValue(Action.SHORT_DESCRIPTION, "eRezept im Browser anzeigen");
            putValue(Action.LONG_DESCRIPTION, "eRezept im Browser anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "document-preview"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-preview"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int tableRow = sortableTable.getSelectedRow();
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);

            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        // The plain XML file is requested here, whether the prescription is signed
                        // or not.
                        String filetype = "XML";
                        /**
                         * Pfad zu evaext/eio auf dem Client
                         */
                        String target = evaClient.getPathToEvaextEio().replaceFirst("^.*(?i)evaext", "/evaext").replace("\\", "/") + "/TEMP/" + evaClient.getEIO();

                        // Server command from type, database index, file type and the target path.
                        // The path was cut to start at /evaext with forward slashes, e.g.
                        // C:\Prax\EVAEXT\EIO becomes /evaext/EIO, followed by /TEMP/ and the
                        // workplace number.
                        String cmd = eRezept.getType() + "\",\""//type
                                + eRezept.getDbIndex() + "\",\""//dbIndex
                                + filetype + "\",\""//filetype
                                + target + "\")"; //Pfad zu evaext/eio auf dem Client

                        String result = null;

                        try {
                            result = connector.executeCommand(uci, cmd);
                        } catch (RemoteException | MumpsExecuteException ex) {
                            logger.log(Level.WARNING, "Fehler bei einem Datenbankbefehl: " + ex.getMessage(), ex);
                        }

                        // wenn beim Ausfuehren des Befehls etwas schief gegangen ist, dann auf jeden Fall nicht mit Daten weitermachen
                        if (result == null) {
                            // A null or empty reply stops here, before any file is touched.
                            logger.log(Level.WARNING, "Fehler beim Ausführen eines M-Befehls: Die Antwort ist null");
                            return;
                        }
                        if (result.isEmpty()) {
                            logger.log(Level.WARNING, "Fehler beim Ausführen eines M-Befehls: Die Antwort ist leer");
                            return;
                        }
                        // Errors arrive as code>>message; the part after the first >> is logged,
                        // so "-1>>no file" logs "no file".
                        if (!result.startsWith("0>>>>")) {
                            String[] resultSplit = result.split(">>");
                            String message = "Fehler beim Kopieren einer xml-Datei: ";
                            message += (resultSplit.length > 1) ? resultSplit[1] : result;
                            logger.log(Level.WARNING, message);
                            return;
                        }

                        String flowType = eRezept.getFlowType();

                        // "0>>>>" + target ;
                        String fullPathToXmlFile = result.substring(5).replaceFirst("/evaext", Matcher.quoteReplacement(evaClient.getPathToEvaextEio()));
                        // The HTML file sits next to the XML file; every .xml in the path is
                        // replaced by .html.
                        String htmlFilename = fullPathToXmlFile.replaceAll("\\.xml", "\\.html");
                        String charsetName = "UTF-8";
                        String fullPathToStylesheet;
                        // Flow type 162 uses the eVDGA stylesheet, all others the ERP stylesheet;
                        // both live below the client's evaext path.
                        if ((flowType != null) && "162".equals(flowType)) {
                            fullPathToStylesheet = evaClient.getPathToEvaextEio() + "/PROG/TICLIENT/eVDGA_Stylesheet.xslt";
                        } else {
                            fullPathToStylesheet = evaClient.getPathToEvaextEio() + "/PROG/TICLIENT/ERP_Stylesheet.xslt";
                        }

                        // If the transformation throws, the deletion on the server is skipped,
                        // because it follows in the same try block.
                        XslTransformer transformer = new XslTransformer();
                        try {
                            transformer.transformXmlFile(fullPathToXmlFile, fullPathToStylesheet, htmlFilename, charsetName);

                            //lösche temporäre XML-Datei auf Server
                            connector.deleteFileOnServer(fullPathToXmlFile.replaceFirst(Pattern.quote(evaClient.getPathToEvaextEio()), Matcher.quoteReplacement(connector.getEVADirect().getPathToEvaextOnServer())));
                        } catch (Exception ex) {
                            // The transformer's own error description is put in front of the
                            // exception text.
                            String message = transformer.getErrorDescription() + ": " + ex.getMessage();
                            logger.log(Level.WARNING, message, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the per-prescription settings dialog for all selected rows.
     */
    private class EditSettingsAction extends AbstractAction {

        public EditSettingsAction() {
            putValue(Action.SHORT_DESCRIPTION, "Einstellungen zu diesem eRezept");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("medical", "Prescription"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("medical", "Prescription"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int[] tableRows = sortableTable.getSelectedRows();
            // Without a selection there is nothing to edit.
            if (tableRows.length == 0) {
                return;
            }

            List<ERezept> eRezepte = new ArrayList<>(tableRows.length);
            int[] modelRows = new int[tableRows.length];

            // View rows become model rows, so the dialog gets the prescriptions actually shown in
            // those rows.
            for (int i = 0; i < tableRows.length; i++) {
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                eRezepte.add(tableModel.getRezeptAt(modelRows[i]));
            }

            // The current doctor choice decides which list of marked prescriptions the dialog
            // works with.
            settingsDialog = new SettingsDialog(eRezepte, (Arzteintrag) lanrComboBox.getSelectedItem());
            settingsDialog.showComponents();
        }

    }

    /**
     * Modal dialog for dispatch option, printer and KIM recipient of one or several prescriptions;
     * for a single new prescription it also marks it for signing and can sign or send all marked
     * ones of the current doctor.
     */
    private class SettingsDialog extends javax.swing.JDialog {

        private javax.swing.JComboBox<String> cmbDispatch;
        private javax.swing.JComboBox<String> cmbPrinter;
        private javax.swing.JTextField txfRecipient;
        /**
         * Dispatch value to label; value v sits at combo index v-1.
         */
        private Map<Integer, String> mapDispatch;

        /**
         * Prescriptions chosen for editing; the navigation buttons replace its content with the
         * single record shown.
         */
        private List<ERezept> selectedPrescriptions;
        /**
         * Whole table list, used for navigation and to find the marked prescriptions.
         */
        private List<ERezept> allPrescriptions;
        /**
         * Record shown in the form; with several selected, the first one.
         */
        private ERezept eRezept;
        private javax.swing.JTextField txfPatientId;
        private javax.swing.JTextField txfPatientName;
        private javax.swing.JTextField txfPzn;
        private javax.swing.JTextField txfMedikament;
        private javax.swing.JTextField txfFormularWert;
        private javax.swing.JTextField txfQuantity;
        private javax.swing.JTextField txfAutIdem;
        private javax.swing.JTextField txfDosierung;
        private javax.swing.JTextField txfHinweis;
        private javax.swing.JTextField txfArzt;
        private javax.swing.JTextField txfVerantwortlicher;
        private javax.swing.JTextField txfEingelesen;
        private javax.swing.JTextField txfMediplanResult;
        private javax.swing.JTextField txfCreator;
        private javax.swing.JTextField txfBetreuer;
        private javax.swing.JTextField txfCreated;
        private javax.swing.JTextField txfSigned;
        private javax.swing.JTextField txfActivated;
        private javax.swing.JTextField txfAborted;
        private javax.swing.JTextField txfErpError;
        private javax.swing.JCheckBox chbSignature;
        /**
         * Position of eRezept in allPrescriptions, moved by the previous and next buttons.
         */
        private int listIndex;
        private SaveSelectedAction saveSelectedAction;
        private SignSelectedAction signSelectedAction;
        private ActivateSelectedAction activateSelectedAction;

        /**
         * Doctor whose marks are edited; null when no doctor entry was given.
         */
        private Arzteintrag arzteintrag;
        // dbIndex der zur Signatur vorgemerkten eRezepte
        private List<Long> toBeSigned;
        /**
         * Dispatch and printer indices as loaded, so SwitchPrescriptionAction can tell whether the
         * user changed them before moving on.
         */
        private int selectedDispatchIndex;
        private int selectedPrinterIndex;

        public SettingsDialog(List<ERezept> selectedPrescriptions, Arzteintrag arzteintrag) {
            // Modal over the main frame; closing disposes it.
            super(evaClient.getMainFrame(), true);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            this.selectedPrescriptions = selectedPrescriptions;
            allPrescriptions = tableModel.geteRezeptList();
            this.arzteintrag = arzteintrag;

            // For the mark lookup below, a missing doctor is replaced by a blank entry.
            if (arzteintrag == null) {
                arzteintrag = new Arzteintrag(0, "", "", "", "");
            }
            if (!selectedPrescriptions.isEmpty()) {
                //das erste oder ggf. der einzige wird ermittelt
                eRezept = selectedPrescriptions.get(0);
            } else {
                //null für eine leere Maske
                eRezept = null;

            }

            // Created lazily and kept in the panel, so marks survive closing and reopening the
            // dialog.
            if (mapPrescriptionsToBeSigned == null) {
                mapPrescriptionsToBeSigned = new HashMap<>();
            }
            if (mapPrescriptionsToBeSigned.get(arzteintrag) == null) {
                mapPrescriptionsToBeSigned.put(arzteintrag, new ArrayList<>());
            }

            // Fresh list each time; for a new prescription it replaces the stored one, so marks of
            // rows no longer in the table are dropped.
            toBeSigned = new ArrayList<>();

            // Pruning runs only when the first record is a new prescription. Example: stored marks
            // 5 and 9 while the table holds 5 and 7 leave toBeSigned as [5], which is stored for
            // this doctor.
            if ((eRezept != null) && ("new".equals(eRezept.getType()))) {

                //Map: dbIndex -> ERezept
                Map<Long, ERezept> mapAllPrescriptions = new HashMap<>();
                //duplikate überschreiben sich selbst
                for (ERezept erp : allPrescriptions) {
                    mapAllPrescriptions.put(erp.getDbIndex(), erp);
                }

                for (Long dbIndex : mapPrescriptionsToBeSigned.get(arzteintrag)) {
                    if (mapAllPrescriptions.get(dbIndex) != null) {
                        //dbIndex ist in Kundendatenmenge vorhanden
                        toBeSigned.add(dbIndex);
                    }
                }
                // The map now holds the very list object kept in toBeSigned, so check box changes
                // and the clear after signing act on the stored marks directly.
                mapPrescriptionsToBeSigned.put(arzteintrag, toBeSigned);
            }
        }

        /**
         * Closes the dialog without saving anything.
         */
        private class CancelAction extends AbstractAction {

            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                this.putValue(NAME, "Schließen");
                this.putValue(MNEMONIC_KEY, KeyEvent.VK_C); // Taste C
                this.putValue(SHORT_DESCRIPTION, "Dialog schließen");
                this.putValue(Action.SMALL_ICON, icon);
                this.putValue(Action.LARGE_ICON_KEY, icon);
            }

            public void actionPerformed(ActionEvent e) {
                SettingsDialog.this.dispose();
            }
        } // Ende SettingsDialog.CancelAction()

        /**
         * Builds and shows the dialog; returns without showing it when nothing is selected or the
         * printer list cannot be read.
         */
        public void showComponents() {
            if (selectedPrescriptions.isEmpty()) {
                return;
            } // if kein eRezept ausgewählt

            int numberOfPrescriptions = selectedPrescriptions.size();
            String title;
            if (numberOfPrescriptions == 1) {
                title = "Einstellungen zum ausgewählten eRezept";
            } else {
                title = "Einstellungen zu den ausgewählten eRezepten";
            }

            setTitle(title);

            // KIM assignment must be enabled globally before the KIM address button can be enabled
            // at all.
            boolean zuweisungKimActive = readZuweisungKim();

            // Index -1 when the record is no longer in the table list; next then goes to index 0.
            listIndex = allPrescriptions.indexOf(eRezept);
            // The type of the first record decides which buttons and marking options appear.
            String type = eRezept.getType();

            // Distinct numeric dispatch values of the selection; a preselection is made only when
            // all share one value, so 2 and 2 preselect item 1 while 1 and 2 leave the default.
            List<String> dispatchSettings = new ArrayList<>();
            for (ERezept rezept : selectedPrescriptions) {
                String versand = rezept.getVersand();
                if (versand != null && versand.matches("^\\d+$")) {
                    if (!dispatchSettings.contains(versand)) {
                        dispatchSettings.add(versand);
                    }
                }
            } // foreach

            // Separator of the printer list returned by the server.
            String separator = ";;";

            // Dispatch values 1 to 3 map to combo indices 0 to 2 here and in the save code; the
            // loop filling the combo relies on small Integer keys of a default-sized HashMap
            // coming out in ascending order.
            mapDispatch = new HashMap<>();
            mapDispatch.put(1, "Senden ohne QR-Code-Druck");
            mapDispatch.put(2, "Senden mit QR-Code-Druck");
            mapDispatch.put(3, "Zuweisung KIM");

            // verfügbare Drucker:
            String printers;
            try {
                printers = connector.executeCommand(uci, "W $$getPrinters^FORPROU()"); // Rückgabeformat: kanal1$&...;;kanal2$&...;; etc.
            } catch (RemoteException | MumpsExecuteException ex) {
                // Without a printer list the dialog is not shown at all; the error is only logged.
                logger.log(Level.WARNING, ex.getMessage());

                return;
            } // try-catch

            // Entries are separated by ;; and the first $&-part of each is the channel:
            // LPT1$&Laser;;LPT2$&Label gives the channels LPT1 and LPT2.
            String[] printersSplit = printers.split(separator);

            // Oberfläche für den Dialog
            String labeltext;
            if (numberOfPrescriptions == 1) {
                labeltext = "Einstellungen zum ausgewählten eRezept bearbeiten";
            } else {
                labeltext = "Einstellungen zu allen " + numberOfPrescriptions + " ausgewählten eRezepten bearbeiten";
            }

            JLabel lblPatientId = new JLabel("Patientennummer:");
            txfPatientId = new JTextField(30);
            txfPatientId.setEditable(false);

            JLabel lblPatientName = new JLabel("Patient:");
            txfPatientName = new JTextField(30);
            txfPatientName.setEditable(false);

            JLabel lblAnzahl = new JLabel(labeltext);

            JLabel lblFormular = new JLabel("Formular:");
            txfFormularWert = new JTextField(4);
            txfFormularWert.setEditable(false);

            JLabel lblPzn = new JLabel("PZN:");
            txfPzn = new JTextField(40);
            txfPzn.setEditable(false);

            JLabel lblMedikament = new JLabel("Name des Medikaments:");
            txfMedikament = new JTextField(40);
            txfMedikament.setEditable(false);
            lblMedikament.setLabelFor(txfMedikament);

            JLabel lblQuantity = new JLabel("Anzahl der Packungen:");
            txfQuantity = new JTextField(5);
            txfQuantity.setEditable(false);
            lblQuantity.setLabelFor(txfQuantity);

            JLabel lblAutIdem = new JLabel("aut idem:");
            txfAutIdem = new JTextField(2);
            txfAutIdem.setEditable(false);
            lblAutIdem.setLabelFor(txfAutIdem);

            JLabel lblDosierung = new JLabel("Dosierung:");
            txfDosierung = new JTextField(40);
            txfDosierung.setEditable(false);
            lblDosierung.setLabelFor(txfDosierung);

            JLabel lblHinweis = new JLabel("Abgabehinweis:");
            txfHinweis = new JTextField(40);
            txfHinweis.setEditable(false);
            lblHinweis.setLabelFor(txfHinweis);

            JLabel lblArzt = new JLabel("Ausstellender Arzt:");
            txfArzt = new JTextField(40);
            txfArzt.setEditable(false);
            lblArzt.setLabelFor(txfArzt);

            JLabel lblAusbilder = new JLabel("Verantwortlicher Arzt:");
            txfVerantwortlicher = new JTextField(40);
            txfVerantwortlicher.setEditable(false);
            lblAusbilder.setLabelFor(txfVerantwortlicher);

            JLabel lblEGK = new JLabel("eGK eingelesen im Quartal:");
            txfEingelesen = new JTextField();
            txfEingelesen.setEditable(false);

            JLabel lblMediplan = new JLabel("Medikament ist auf freigegebenem Medikationsplan:");
            txfMediplanResult = new JTextField();
            txfMediplanResult.setEditable(false);

            JLabel lblCreator = new JLabel("Verordnung erstellt von:");
            txfCreator = new JTextField(10);
            txfCreator.setEditable(false);

            JLabel lblBetreuer = new JLabel("Betreuer:");
            txfBetreuer = new JTextField(10);
            txfBetreuer.setEditable(false);

            // für Anzeige von Fehlermeldungen
            JLabel lblErpError = new JLabel("Fehlermeldung:");
            txfErpError = new JTextField(40);
            txfErpError.setEditable(false);

            chbSignature = new JCheckBox();
            // Number of marks for this doctor after pruning, shown in the check box text.
            int numberToBeSigned = toBeSigned.size();
            // Marking is offered only for a single new prescription; otherwise the box is shown
            // disabled with a plain label.
            if ("new".equals(type) && numberOfPrescriptions == 1) {
                if (numberToBeSigned == 1) {
                    chbSignature.setText("für Signatur vormerken (1 eRezept zur Signatur vorgemerkt)");
                } else if (numberToBeSigned == 0) {
                    chbSignature.setText("für Signatur vormerken (keine eRezepte zur Signatur vorgemerkt)");
                } else {
                    chbSignature.setText("für Signatur vormerken (" + numberToBeSigned + " eRezepte zur Signatur vorgemerkt)");
                }
                // Adds or removes the shown record's database index and keeps the map entry
                // pointing at the list; sign and send are enabled exactly while at least one mark
                // exists. Both actions are created further down, before the dialog becomes
                // visible, so they exist when this listener first runs.
                chbSignature.addItemListener(e -> {
                    // eRezept wird zur Signatur vorgemerkt bzw. wieder aus der Liste der vorgemerkten entfernt
                    long dbIndex = eRezept.getDbIndex();
                    if (chbSignature.isSelected() && !toBeSigned.contains(dbIndex)) {
                        toBeSigned.add(dbIndex);
                        mapPrescriptionsToBeSigned.put(arzteintrag, toBeSigned);
                    } else if (!chbSignature.isSelected() && toBeSigned.contains(dbIndex)) {
                        toBeSigned.remove(dbIndex);
                        mapPrescriptionsToBeSigned.put(arzteintrag, toBeSigned);
                    } // if chbSignature.isSelected()

                    int numToBeSigned = toBeSigned.size();
                    if (numToBeSigned == 0) {
                        chbSignature.setText("für Signatur vormerken (keine eRezepte zur Signatur vorgemerkt)");
                        signSelectedAction.setEnabled(false);
                        activateSelectedAction.setEnabled(false);
                    } else if (numToBeSigned == 1) {
                        chbSignature.setText("für Signatur vormerken (1 eRezept zur Signatur vorgemerkt)");
                        signSelectedAction.setEnabled(true);
                        activateSelectedAction.setEnabled(true);
                    } else {
                        chbSignature.setText("für Signatur vormerken (" + numToBeSigned + " eRezepte zur Signatur vorgemerkt)");
                        signSelectedAction.setEnabled(true);
                        activateSelectedAction.setEnabled(true);
                    } // if numToBeSigned == 0; else...
                });
            } else {
                chbSignature.setText("für Signatur vormerken");
                chbSignature.setEnabled(false);
            } // if "new".equals(type) && numberOfPrescriptions == 1; else

            cmbDispatch = new JComboBox<>();
            JLabel lblOptionen = new JLabel("Optionen:");
            lblOptionen.setDisplayedMnemonic(KeyEvent.VK_V);
            lblOptionen.setLabelFor(cmbDispatch);

            // Items come out as dispatch 1, 2 and 3 at indices 0, 1 and 2.
            for (Integer i : mapDispatch.keySet()) {
                cmbDispatch.addItem(mapDispatch.get(i));
            } // foreach

            JLabel lblPrinter = new JLabel("Drucker:");
            cmbPrinter = new JComboBox<>();
            lblPrinter.setLabelFor(cmbPrinter);

            // The empty first entry means no printer; a red label warns when QR printing is chosen
            // without one.
            cmbPrinter.addItem("");

            for (String printer : printersSplit) {
                String[] printerSplit = printer.split("\\$&");
                String channel = printerSplit[0];
                cmbPrinter.addItem(channel);
            } // foreach


            // Feld zur Auswahl eines Empfängers für KIM
            JLabel lblRecipient = new JLabel("KIM-Adresse Empfänger:");
            // The recipient field stays disabled; its text changes only through the KIM address
            // dialog.
            txfRecipient = new JTextField(40);
            lblRecipient.setLabelFor(txfRecipient);

            // Preselection only when all selected prescriptions share one dispatch value.
            if (dispatchSettings != null && dispatchSettings.size() == 1) {
                String dispatchString = dispatchSettings.get(0);
                if (dispatchString != null && dispatchString.matches("^\\d+$")) {
                    // nur, wenn der Index nicht größer als die Anzahl der Einträge ist
                    int dispatch = Integer.parseInt(dispatchString);
                    // Values outside 1 to the item count are ignored, so dispatch 4 with three
                    // items keeps the default.
                    if (dispatch > 0 && dispatch <= cmbDispatch.getItemCount()) {
                        cmbDispatch.setSelectedIndex(dispatch - 1); // Versandwerte beginnen bei 1, der Combobox-Index bei 0
                        // Remembered as the loaded value so a later change can be detected.
                        selectedDispatchIndex = dispatch - 1;
                    }
                }
            } // if dispatchSettings.size() == 1

            JLabel lblCreated = new JLabel("erstellt:");
            txfCreated = new JTextField(15);
            txfCreated.setEditable(false);

            JLabel lblSigned = new JLabel("signiert:");
            txfSigned = new JTextField(15);
            txfSigned.setEditable(false);

            JLabel lblActivated = new JLabel("gesendet:");
            txfActivated = new JTextField(15);
            txfActivated.setEditable(false);

            JLabel lblAborted = new JLabel("gelöscht:");
            txfAborted = new JTextField(15);
            txfAborted.setEditable(false);

            // Buttons im Dialogfenster
            Action kimAddressAction = new KimAddressAction();
            JButton kimAddressButton = new JButton(kimAddressAction);

            // Drucker nur auswählbar, wenn „Senden mit QR-Code-Druck“ ausgewählt ist
            cmbPrinter.setEnabled(selectedDispatchIndex == 1);
            // The printer only matters for dispatch index 1, QR printing; the label turns red if
            // that option lacks a printer.
            if (selectedDispatchIndex == 1 && cmbPrinter.getSelectedIndex() == 0) {
                lblPrinter.setForeground(Color.RED);
            } else {
                lblPrinter.setForeground(Color.BLACK);
            }
            txfRecipient.setEnabled(false);
            // The KIM address button needs the global KIM flag and dispatch index 2, direct
            // assignment.
            kimAddressAction.setEnabled(zuweisungKimActive && selectedDispatchIndex == 2);

            // Reapplies the same enabling rules whenever the dispatch option changes.
            cmbDispatch.addItemListener(e -> {
                int selectedOption = cmbDispatch.getSelectedIndex();
                // Drucker nur auswählbar, wenn „Senden mit QR-Code-Druck“ ausgewählt ist
                cmbPrinter.setEnabled(selectedOption == 1);
                if (selectedOption == 1 && cmbPrinter.getSelectedIndex() == 0) {
                    lblPrinter.setForeground(Color.RED);
                } else {
                    lblPrinter.setForeground(Color.BLACK);
                }
                kimAddressAction.setEnabled(zuweisungKimActive && selectedOption == 2);
            }); // itemListener für die Versandoptionen

            cmbPrinter.addItemListener(e -> {
                int selectedOption = cmbPrinter.getSelectedIndex();
                // This tests the dispatch option currently shown, so the red warning follows it.
                if (cmbDispatch.getSelectedIndex() == 1 && selectedOption == 0) {
                    lblPrinter.setForeground(Color.RED);
                } else {
                    lblPrinter.setForeground(Color.BLACK);
                }
            });

            // Button zum Schließen des Dialogs
            Action cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            // Each button gets its own Enter binding, so Enter on a focused button triggers that
            // button's action.
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);

            // Button zum Speichern von Änderungen
            saveSelectedAction = new SaveSelectedAction();
            JButton saveButton = new JButton(saveSelectedAction);
            saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            saveButton.getActionMap().put("ENTER", saveSelectedAction);

            // Button zum Signieren
            signSelectedAction = new SignSelectedAction();
            // Sign and send start enabled only if marks exist for this doctor.
            signSelectedAction.setEnabled(numberToBeSigned > 0);
            JButton signButton = new JButton(signSelectedAction);
            signButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            signButton.getActionMap().put("ENTER", signSelectedAction);

            // Button zum Senden
            activateSelectedAction = new ActivateSelectedAction();
            activateSelectedAction.setEnabled(numberToBeSigned > 0);
            JButton activateButton = new JButton(activateSelectedAction);
            activateButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            activateButton.getActionMap().put("ENTER", activateSelectedAction);

            // Button für das Rezept
            ShowRezeptAction showRezeptAction = new ShowRezeptAction();
            // New action instances for the dialog, so their enabled state is independent of the
            // panel's toolbar actions.
            JButton showRezeptButton = new JButton(showRezeptAction);
            showRezeptButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            showRezeptButton.getActionMap().put("ENTER", showRezeptAction);

            //Button für die Fallakte
            FallakteAction fallakteAction = new FallakteAction();
            JButton fallakteButton = new JButton(fallakteAction);
            fallakteButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            fallakteButton.getActionMap().put("ENTER", fallakteAction);

            // Button für den Medikationplan
            MediplanAction mediplanAction = new MediplanAction();
            JButton mediplanButton = new JButton(mediplanAction);
            mediplanButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            mediplanButton.getActionMap().put("ENTER", mediplanAction);

            // Button zum Anzeigen des Rezepts
            Action displayHtmlAction = new DisplayHtmlAction();
            JButton btnDisplay = new JButton(displayHtmlAction);
            // The panel's browser view action, here with visible text and mnemonic.
            btnDisplay.setText("Anzeigen");
            btnDisplay.setMnemonic(KeyEvent.VK_A); // Taste A
            btnDisplay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnDisplay.getActionMap().put("ENTER", displayHtmlAction);

            // Button zum Öffnen des Dialogs für die erweiterten Eigenschaften (Dateien)
            JButton btnExtendedProperties = new JButton("Dateien");
            // Shows the stored files and the server answer for the record displayed at the moment
            // of the click.
            btnExtendedProperties.addActionListener(e -> {
                ExtendedPropertiesDialog dialog = new ExtendedPropertiesDialog(eRezept);
                dialog.showComponents();
            }); // actionListener Button erweiterte Eigenschaften
            btnExtendedProperties.setIcon(Icons.getSmallImageIcon("actions", "document-properties"));
            btnExtendedProperties.setMnemonic(KeyEvent.VK_D); // Taste D
            btnExtendedProperties.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            // Enter reuses the button's first action listener, the one added just above.
            btnExtendedProperties.getActionMap().put("ENTER", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    btnExtendedProperties.getActionListeners()[0].actionPerformed(e);
                }
            });

            // Buttons für vorheriges/nächstes eRezept
            Action nextAction = new SwitchPrescriptionAction(false);
            // false means next, true previous.
            Action previousAction = new SwitchPrescriptionAction(true);

            JButton btnNext = new JButton(nextAction);
            btnNext.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnNext.getActionMap().put("ENTER", nextAction);
            JButton btnPrevious = new JButton(previousAction);
            btnPrevious.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnPrevious.getActionMap().put("ENTER", previousAction);

            // Panels erstellen, dem diese Komponenten hinzugefügt werden
            // PatientFormPanel in eigenes Panel, um sie auf der linken Seite voll ausdehnen zu können
            JPanel formPanel = new JPanel(new MigLayout());
            // Patient data goes on the left, prescription data in the centre.
            JPanel patientFormPanel = new JPanel(new MigLayout());

            // The detailed form exists only for a single prescription; several get just a count
            // label.
            if (numberOfPrescriptions == 1) {
                patientFormPanel.add(lblPatientId);
                patientFormPanel.add(txfPatientId, "span, grow, wrap");

                patientFormPanel.add(lblPatientName);
                patientFormPanel.add(txfPatientName, "span, grow, wrap");

                patientFormPanel.add(lblCreator);
                patientFormPanel.add(txfCreator);
                patientFormPanel.add(lblBetreuer);
                patientFormPanel.add(txfBetreuer, "wrap");

                patientFormPanel.add(lblCreated);
                patientFormPanel.add(txfCreated);
                patientFormPanel.add(lblSigned);
                patientFormPanel.add(txfSigned, "wrap");
                patientFormPanel.add(lblActivated);
                patientFormPanel.add(txfActivated);
                patientFormPanel.add(lblAborted);
                patientFormPanel.add(txfAborted, "wrap");

                formPanel.add(lblPzn);
                formPanel.add(txfPzn, "span, grow, wrap");

                formPanel.add(lblMedikament);
                formPanel.add(txfMedikament, "span, grow, wrap");

                formPanel.add(lblDosierung);
                formPanel.add(txfDosierung, "span, grow, wrap");

                formPanel.add(lblHinweis);
                formPanel.add(txfHinweis, "span, grow, wrap");

                // Explicit cells put quantity, aut idem and form on one row and card status and
                // medication plan on the next.
                formPanel.add(lblQuantity, "cell 0 4");
                formPanel.add(txfQuantity, "cell 1 4");
                formPanel.add(lblAutIdem, "cell 2 4");
                formPanel.add(txfAutIdem, "cell 3 4");
                formPanel.add(lblFormular, "cell 4 4");
                formPanel.add(txfFormularWert, "cell 5 4, wrap");

                formPanel.add(lblEGK, "cell 0 5");
                formPanel.add(txfEingelesen, "cell 1 5");

                formPanel.add(lblMediplan, "cell 2 5, spanx 4");
                formPanel.add(txfMediplanResult, "cell 6 5, wrap");

                formPanel.add(lblArzt);
                formPanel.add(txfArzt, "span, grow, wrap");

                formPanel.add(lblAusbilder);
                formPanel.add(txfVerantwortlicher, "span, grow, wrap");

                formPanel.add(lblErpError);
                formPanel.add(txfErpError, "span, grow, wrap");

                formPanel.add(chbSignature, "span, grow");
            } else {
                patientFormPanel.add(lblAnzahl, "wrap");
            } // if numberOfPrescriptions == 1; else

            // Dispatch and printer are editable for any number of prescriptions, and
            // SaveSelectedAction writes them to all.
            patientFormPanel.add(lblOptionen);
            patientFormPanel.add(cmbDispatch);
            patientFormPanel.add(lblPrinter);
            patientFormPanel.add(cmbPrinter, "wrap");
            // KIM-Adresse nur bei einem einzelnen eRezept
            if (numberOfPrescriptions == 1) {
                // KIM address only for a single prescription, since the address dialog works on
                // one record.
                patientFormPanel.add(lblRecipient);
                patientFormPanel.add(txfRecipient, "span, grow, wrap");
                patientFormPanel.add(kimAddressButton, "wrap");
            } // if numberOfPrescriptions == 1

            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Escape closes the dialog from anywhere inside it.
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", cancelAction);

            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setAlignment(SwingConstants.RIGHT); // rechtsbündig
            buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);

            ButtonPanel patientButtonPanel = new ButtonPanel();
            patientButtonPanel.setAlignment(SwingConstants.LEFT); // linksbündig
            patientButtonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);

            // Navigation, file view and browser view only apply to one record; sign and send only
            // to a new one.
            if (numberOfPrescriptions == 1) {
                if ("new".equals(type)) {
                    patientButtonPanel.add(showRezeptButton);
                }
                patientButtonPanel.add(fallakteButton);
                patientButtonPanel.add(mediplanButton);
                buttonPanel.add(btnExtendedProperties);
                buttonPanel.add(btnPrevious);
                buttonPanel.add(btnNext);
                buttonPanel.add(btnDisplay);
                if ("new".equals(type)) {
                    buttonPanel.add(signButton);
                    buttonPanel.add(activateButton);
                }
            } // if numberOfPrescriptions == 1

            // Save and Close are present in every case.
            buttonPanel.add(saveButton, ButtonPanel.AFFIRMATIVE_BUTTON);
            buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            JPanel patientPanel = new JPanel(new BorderLayout());
            patientPanel.add(patientFormPanel, BorderLayout.CENTER);
            patientPanel.add(patientButtonPanel, BorderLayout.SOUTH);

            add(patientPanel, BorderLayout.WEST);
            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            // Filled after all actions exist, because setting the check box can fire its listener,
            // which uses them.
            showPrescriptionData(eRezept);

            pack();
            setLocationRelativeTo(evaClient.getMainFrame());
            // The packed size becomes the minimum, so the form cannot be shrunk below its content.
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            setVisible(true);
        } // Ende SettingsDialog.showComponents()

		/**
		 * Reads the KIM recipient stored for one prescription; read errors give an empty string.
		 */
		private String readRecipient(String type, long eRezeptIndex) {
			// Type and index go straight into the global reference, so type active and index 42
			// read the to node under active and 42.
			String cmd = "W $G(^ERP(\"" + type + "\",\"" + eRezeptIndex + "\",\"to\"))";
			String result;
			try {
				result = connector.executeCommand(uci, cmd);
			}
			catch (RemoteException | MumpsExecuteException ex) {
				final String message = "Fehler beim Lesen des eRezept-Empfängers: " + ex.getMessage();
				logger.log(Level.WARNING, message);
				result = "";
			}
			return result;
		}

		/**
		 * True only when the global KIM assignment parameter is exactly X; read errors count as
		 * false.
		 */
		private boolean readZuweisungKim() {
			boolean result = false;
			String cmd = "W $G(^PRM(\"ERP\",\"user\",\"zuweisungKIM\"))";
			try {
				final String value = connector.executeCommand(uci, cmd);
				if (value != null && "X".equals(value)) {
					result = true;
				}
			}
			catch (RemoteException | MumpsExecuteException ex) {
				final String message = "Fehler beim Lesen eines Parameters: " + ex.getMessage();
				logger.log(Level.WARNING, message);
			}
			return result;
		}

		/**
		 * Fills the form from one prescription and decides which controls may be changed for it.
		 */
		public void showPrescriptionData(ERezept eRezept) {
			final long patientId = eRezept.getPatientId();
			txfPatientId.setText(String.valueOf(patientId));
			txfPatientName.setText(eRezept.getPatientName());
			txfPzn.setText(eRezept.getPzn());
			txfMedikament.setText(eRezept.getMedikamentName());
			txfMedikament.setCaretPosition(0);
			final String dispatchString = eRezept.getVersand();
			// Numeric dispatch values mark a real e-prescription; only then are the signed date,
			// the dispatch choice and marking active.
			final boolean isERezept = dispatchString != null && dispatchString.matches("^\\d+$");
			final String formularArt = eRezept.getFormularArt();
			// Only RP, PRP and RPG are shown; other form codes leave the field empty.
			switch (formularArt) {
				case "RP":
					txfFormularWert.setText("RP");
					break;
				case "PRP":
					txfFormularWert.setText("PRP");
					break;
				case "RPG":
					txfFormularWert.setText("RPG");
					break;
				default:
					txfFormularWert.setText("");
			}
			txfQuantity.setText(eRezept.getQuantity());
			// X in the field means substitution is not allowed, and the tooltip says which case
			// applies.
			if (eRezept.isAutidem()) {
				txfAutIdem.setText("X");
				txfAutIdem.setToolTipText("Ersetzen nicht erlaubt");
			}
			else {
				txfAutIdem.setText("");
				txfAutIdem.setToolTipText("Ersetzen erlaubt");
			}
			txfDosierung.setText(eRezept.getDosis());
			txfHinweis.setText(eRezept.getNote());
			final Arzteintrag eintragAusstellender = eRezept.getArzteintrag();
			if (eintragAusstellender != null) {
				txfArzt.setText(eintragAusstellender.getArztlanr() + " " + eintragAusstellender.getArztname());
			}
			final Arzteintrag eintragVerantwortlicher = eRezept.getAusbildereintrag();
			if (eintragVerantwortlicher != null) {
				txfVerantwortlicher.setText(eintragVerantwortlicher.getArztlanr() + " " + eintragVerantwortlicher.getArztname());
			}
			final String einlesetag = eRezept.getEinlesetag();
			// The card counts as read only for exactly eight digits.
			if (einlesetag != null && einlesetag.matches("^\\d{8}$")) {
				txfEingelesen.setText("ja");
			}
			else {
				txfEingelesen.setText("nein");
			}
			final String mediplanIndex = eRezept.getMediplanIndex();
			// Any medication plan index means the drug appears on a released plan.
			if (mediplanIndex != null && !mediplanIndex.isEmpty()) {
				txfMediplanResult.setText("ja");
			}
			else {
				txfMediplanResult.setText("nein");
			}
			final String creator = eRezept.getCreator();
			txfCreator.setText(creator);
			txfBetreuer.setText(eRezept.getBetreuer());
			final Calendar createdCalendar = eRezept.getCreated();
			if (createdCalendar != null) {
				// Dates are shown in the system time zone as day.month.year hour:minute:second.
				txfCreated.setText(createdCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
			}
			else {
				txfCreated.setText("");
			}
			final Calendar signedCalendar = eRezept.getSigned();
			// The signed date is shown only for numeric dispatch values.
			if (signedCalendar != null && isERezept) {
				txfSigned.setText(signedCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
			}
			else {
				txfSigned.setText("");
			}
			final Calendar activatedCalendar = eRezept.getActivated();
			if (activatedCalendar != null) {
				txfActivated.setText(activatedCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
			}
			else {
				txfActivated.setText("");
			}
			Calendar abortedCalendar = eRezept.getAborted();
			if (abortedCalendar != null) {
				txfAborted.setText(abortedCalendar.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
			}
			else {
				txfAborted.setText("");
			}
			final String printerRezept = eRezept.getPrinter();
			if (printerRezept != null) {
				// A printer not in the list leaves the combo selection unchanged; the resulting
				// index is stored as the baseline for change detection.
				cmbPrinter.setSelectedItem(printerRezept);
				selectedPrinterIndex = cmbPrinter.getSelectedIndex();
			}
			else {
				cmbPrinter.setSelectedIndex(0);
				selectedPrinterIndex = 0;
			}
			// The recipient is reread from the server each time and copied into the prescription,
			// so the KIM check in activatePrescriptions sees the current value.
			final String recipient = readRecipient(eRezept.getType(), eRezept.getDbIndex());
			eRezept.setRecipient(recipient);
			txfRecipient.setText(recipient);
			final String type = eRezept.getType();
			// Sent and deleted prescriptions cannot be saved, and their printer and recipient
			// fields are locked.
			if ("aborted".equals(type) || "active".equals(type)) {
				saveSelectedAction.setEnabled(false);
				cmbPrinter.setEnabled(false);
				cmbDispatch.setEnabled(false);
				txfRecipient.setEnabled(false);
			}
			if (isERezept) {
				chbSignature.setEnabled(true);
				cmbDispatch.setEnabled(true);
				// Dispatch 2 selects index 1; values outside the item range keep the previous
				// selection.
				final int dispatch = Integer.parseInt(dispatchString);
				if (dispatch > 0 && dispatch <= cmbDispatch.getItemCount()) {
					cmbDispatch.setSelectedIndex(dispatch - 1);
					selectedDispatchIndex = dispatch - 1;
				}
			}
			else {
				cmbDispatch.setEnabled(false);
				chbSignature.setEnabled(false);
			}
			txfErpError.setText(eRezept.getErpError());
			// The check box mirrors whether this record is marked; setting it fires the marking
			// listener, which only changes the list when box state and list disagree.
			if (toBeSigned != null && toBeSigned.contains(eRezept.getDbIndex())) {
				chbSignature.setSelected(true);
			}
			else {
				chbSignature.setSelected(false);
			}
		}

		/**
		 * Moves the dialog to the previous or next prescription of the table list, after saving a
		 * changed dispatch or printer setting of the current one.
		 */
		private class SwitchPrescriptionAction extends AbstractAction {

			private final boolean previous;
			private final ImageIcon nextIcon = Icons.getSmallImageIcon("actions", "arrow-right");
			private final ImageIcon previousIcon = Icons.getSmallImageIcon("actions", "arrow-left");

			public SwitchPrescriptionAction(boolean previous) {
				this.previous = previous;
				if (previous) {
					putValue(NAME, "Vorheriges");
					putValue(SHORT_DESCRIPTION, "vorheriges eRezept anzeigen");
					putValue(MNEMONIC_KEY, KeyEvent.VK_V);
					putValue(SMALL_ICON, previousIcon);
					putValue(LARGE_ICON_KEY, previousIcon);
				}
				else {
					putValue(NAME, "Nächstes");
					putValue(SHORT_DESCRIPTION, "nächstes eRezept anzeigen");
					putValue(MNEMONIC_KEY, KeyEvent.VK_N);
					putValue(SMALL_ICON, nextIcon);
					putValue(LARGE_ICON_KEY, nextIcon);
				}
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Saves only when the dispatch choice differs from what was loaded; a changed
				// printer alone is handled by the next branch.
				if (cmbDispatch.isEnabled() && cmbDispatch.getSelectedIndex() != selectedDispatchIndex) {
					// Versandsoption wurde geändert
					final int versand = cmbDispatch.getSelectedIndex() + 1;
					// The in-memory prescription is updated too, so returning to this record shows
					// the new value.
					eRezept.setVersand(String.valueOf(versand));
					String selectedPrinter;
					if (cmbPrinter.isEnabled()) {
						selectedPrinter = (String) cmbPrinter.getSelectedItem();
					}
					else {
						selectedPrinter = "";
					}
					// The printer is stored only while the printer box is enabled, otherwise it is
					// cleared.
					eRezept.setPrinter(selectedPrinter);
					// Quotes in the recipient are doubled so it stays one M string argument.
					final String recipient = txfRecipient.getText();
					try {
						connector.executeCommand(uci, "D updateErp^FORPROU(\"" + eRezept.getType() + "\",\"" + eRezept.getDbIndex() + "\",\"" + versand + "\",\"" + selectedPrinter + "\",\"" + recipient.replace("\"", "\"\"") + "\")");
					}
					catch (RemoteException | MumpsExecuteException ex) {
						final String message = "Fehler beim Speichern der Versandoptionen: " + ex.getMessage();
						logger.log(Level.WARNING, message);
						// A failed save is shown, but navigation still continues.
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", message);
					}
				}
				else if (cmbPrinter.isEnabled() && cmbPrinter.getSelectedIndex() != selectedPrinterIndex) {
					// Druckereinstellung wurde geändert
					final int versand = cmbDispatch.getSelectedIndex() + 1;
					// Same save as above, for a changed printer with an unchanged dispatch option.
					eRezept.setVersand(String.valueOf(versand));
					String selectedPrinter;
					if (cmbPrinter.isEnabled()) {
						selectedPrinter = (String) cmbPrinter.getSelectedItem();
					}
					else {
						selectedPrinter = "";
					}
					eRezept.setPrinter(selectedPrinter);
					final String empfaenger = txfRecipient.getText();
					try {
						connector.executeCommand(uci, "D updateErp^FORPROU(\"" + eRezept.getType() + "\",\"" + eRezept.getDbIndex() + "\",\"" + versand + "\",\"" + selectedPrinter + "\",\"" + empfaenger.replace("\"", "\"\"") + "\")");
					}
					catch (RemoteException | MumpsExecuteException ex) {
						final String message = "Fehler beim Speichern der Versandoptionen: " + ex.getMessage();
						logger.log(Level.WARNING, message);
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", message);
					}
				}
				// The list is fetched again, since a reload may have replaced it while the dialog
				// was open.
				allPrescriptions = tableModel.geteRezeptList();
				final int size = allPrescriptions.size();
				// Wraps around in both directions: with 4 records, previous from 0 gives 3 and
				// next from 3 gives 0.
				if (previous) {
					listIndex--;
					if (listIndex < 0) {
						listIndex += size;
					}
					listIndex = listIndex % size;
				}
				else {
					listIndex = (listIndex + 1) % size;
				}
				eRezept = allPrescriptions.get(listIndex);
				// The selection now holds only the displayed record, so save and KIM address act
				// on it alone.
				selectedPrescriptions.clear();
				selectedPrescriptions.add(eRezept);
				showPrescriptionData(eRezept);

				// select corresponding row in table
				int tableRowIndex = TableModelWrapperUtils.getRowAt(sortableTable.getModel(), listIndex);
				// The table row of the new record is selected; getRowAt turned the model position
				// into a view row.
				sortableTable.clearSelection();
				sortableTable.setRowSelectionInterval(tableRowIndex, tableRowIndex);
			}
		}

		/**
		 * Signs all prescriptions marked for the dialog's doctor that are still in the table list.
		 */
		private class SignSelectedAction extends AbstractAction {

			private final ImageIcon icon;

			public SignSelectedAction() {
				this.icon = Icons.getSmallImageIcon("actions", "document-sign");
				putValue(NAME, "Signieren");
				putValue(MNEMONIC_KEY, KeyEvent.VK_I);
				putValue(SHORT_DESCRIPTION, "vorgemerkte eRezepte signieren");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				final List<ERezept> prescriptions = new ArrayList<>();
				// Same list object as the dialog's toBeSigned, so clearing it below removes the
				// marks.
				final List<Long> toBeSigned = mapPrescriptionsToBeSigned.get(arzteintrag);
				for (ERezept erp : allPrescriptions) {
					if (toBeSigned.contains(erp.getDbIndex())) {
						prescriptions.add(erp);
					}
				}
				// With no marked prescription left in the list, nothing happens and the dialog
				// stays open.
				if (prescriptions.isEmpty()) {
					return;
				}

				// Formular des ERezept-Panels schließen
				ERezeptPanel.this.closeForm();

				// ERezepte signieren
				final List<ERezept> signedPrescriptions = signPrescriptions(prescriptions);
				// Markierung für ERezepte löschen und Dialog schließen
				if (signedPrescriptions != null) {
					// A null result means signing was stopped; marks and dialog then stay as they
					// are.
					toBeSigned.clear();
					SettingsDialog.this.dispose();
				}
			}
		}

		/**
		 * Signs and sends all marked prescriptions of the dialog's doctor, with the same mark
		 * handling as SignSelectedAction.
		 */
		private class ActivateSelectedAction extends AbstractAction {

			private final ImageIcon icon;

			public ActivateSelectedAction() {
				this.icon = Icons.getSmallImageIcon("actions", "mail-send");
				putValue(NAME, "Senden");
				putValue(MNEMONIC_KEY, KeyEvent.VK_E);
				putValue(SHORT_DESCRIPTION, "vorgemerkte eRezepte signieren und senden");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				final List<ERezept> prescriptions = new ArrayList<>();
				final List<Long> toBeSigned = mapPrescriptionsToBeSigned.get(arzteintrag); 
				for (ERezept erp : allPrescriptions) {
					if (toBeSigned.contains(erp.getDbIndex())) {
						prescriptions.add(erp);
					}
				}
				if (prescriptions.isEmpty()) {
					return;
				}

				// Formular des ERezept-Panels schließen
				ERezeptPanel.this.closeForm();

				// ERezepte signieren und senden
				final List<ERezept> activatedPrescriptions = activatePrescriptions(prescriptions);
				// Markierung für ERezepte löschen und Dialog schließen
				if (activatedPrescriptions != null) {
					toBeSigned.clear();
					SettingsDialog.this.dispose();
				}
			}
		}

		/**
		 * Lets the user pick the KIM address of the receiving pharmacy for the shown prescription.
		 */
		private class KimAddressAction extends AbstractAction {

			private final ImageIcon icon;

			public KimAddressAction() {
				this.icon = Icons.getSmallImageIcon("medical", "Accounts");
				putValue(NAME, "KIM-Adresse auswählen");
				putValue(MNEMONIC_KEY, KeyEvent.VK_K);
				putValue(SHORT_DESCRIPTION, "KIM-Adresse auswählen");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				final String category = "eRezept";
				// Works on the first selected prescription; its button exists only when exactly
				// one prescription is shown.
				final ERezept eRezept = selectedPrescriptions.get(0);
				final long patientId = eRezept.getPatientId();
				final long dbIndex = eRezept.getDbIndex();
				final String type = eRezept.getType();
				// Prescription reference for the address book as type^index, e.g. active^42.
				final String erpIndices = type + "^" + String.valueOf(dbIndex);
				final AddressBookDialog dialog = new AddressBookDialog(evaClient, uci, category, patientId, erpIndices);
				dialog.showComponents();
				// After the address book dialog returns, the stored recipient is read back, copied
				// into the prescription and shown.
				final String recipient = readRecipient(type, dbIndex);
				eRezept.setRecipient(recipient);
				txfRecipient.setText(recipient);
			}
		}

		/** Action: Daten speichern */
		private class SaveSelectedAction extends AbstractAction {

			private final ImageIcon icon;

			public SaveSelectedAction() {
				this.icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
				putValue(NAME, "Speichern");
				putValue(MNEMONIC_KEY, KeyEvent.VK_S);
				putValue(SHORT_DESCRIPTION, "Daten speichern");
				putValue(SMALL_ICON, icon);
				putValue(LARGE_ICON_KEY, icon);
			}

			/**
			 * Writes dispatch, printer and recipient of all selected prescriptions in one server
			 * call, then reloads the panel and closes.
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Indices are joined by commas, e.g. 12,15,20.
				final StringBuilder sbIndices = new StringBuilder();
				for (ERezept eRezept : selectedPrescriptions) {
					if (sbIndices.length() > 0) {
						sbIndices.append(",");
					}
					sbIndices.append(eRezept.getDbIndex());
				}
				// Empty only when the selection holds no prescriptions.
				if (sbIndices.length() == 0) {
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", "Die Daten können nicht gespeichert werden, weil die Datenbank-Ids nicht bestimmt werden konnten.");
					return;
				}
				// Combo index 1 is stored as dispatch 2.
				final int versand = cmbDispatch.getSelectedIndex() + 1;
				String selectedPrinter;
				if (cmbPrinter.isEnabled()) {
					selectedPrinter = (String) cmbPrinter.getSelectedItem();
				}
				else {
					selectedPrinter = "";
				}
				final String recipient = txfRecipient.getText();
				try {
					// The type of the displayed record is sent for all selected prescriptions.
					connector.executeCommand(uci, "D updateErp^FORPROU(\"" + eRezept.getType() + "\",\"" + sbIndices.toString() + "\",\"" + versand + "\",\"" + selectedPrinter + "\",\"" + recipient.replace("\"", "\"\"") + "\")");
				}
				catch (RemoteException | MumpsExecuteException ex) {
					// A failed write is reported, and the panel is still reloaded with params
					// null, which rebuilds the combo boxes and starts a new load before the dialog
					// closes.
					final String message = "Fehler beim Speichern der Versandoptionen: " + ex.getMessage();
					logger.log(Level.WARNING, message);
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", "Einstellungen zu diesem eRezept", message);
				}

				// Ereptliste neu einlesen und ERezept-Panel anzeigen
				showRezepte(uci, null, -1);

				// Dialog schliessen
				SettingsDialog.this.dispose();
			}
		}

		/**
		 * Replaces the record shown; the form is not refreshed by this call.
		 */
		public void setERezept(ERezept eRezept) {
			this.eRezept = eRezept;
		}

    } // Ende private class SettingsDialog extends JDialog

    /**
     * Read-only dialog with the identifiers of one prescription, its stored file and the answer of
     * the e-prescription server.
     */
    private class ExtendedPropertiesDialog extends JDialog {
        private ERezept eRezept;

        public ExtendedPropertiesDialog(ERezept eRezept) {
            super(evaClient.getMainFrame(), "Eigenschaften", true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.eRezept = eRezept;
        }

        public void showComponents() {
            long dbIndex = eRezept.getDbIndex();
            String type = eRezept.getType();
            String rezeptId = eRezept.geteRezeptId();
            String accessCode = eRezept.getAccessCode();

            JLabel lblDbIndex = new JLabel("Datenbank-ID:");
            JTextField txfDbIndex = new JTextField(30);
            txfDbIndex.setText(String.valueOf(dbIndex));
            txfDbIndex.setEditable(false);

            JLabel lblRezeptId = new JLabel("E-Rezept-ID:");
            JTextField txfRezeptId = new JTextField(40);
            txfRezeptId.setText(rezeptId);
            txfRezeptId.setEditable(false);

            JLabel lblAccessCode = new JLabel("Access Code:");
            JTextField txfAccessCode = new JTextField(40);
            txfAccessCode.setText(accessCode);
            txfAccessCode.setEditable(false);

            JLabel lblXml = new JLabel("xml-Datei:");
            JTextArea textAreaXml = new JTextArea(15, 100);

            Calendar signed = eRezept.getSigned();
            String filetype;
            // The signed file is shown once a signature date exists, otherwise the unsigned XML.
            if (signed != null) {
                filetype = "SIG";
            } else {
                filetype = "XML";
            }
            String cmd = "W $$getFile^FORPROU1(\"" + type + "\",\"" + dbIndex + "\",\"" + filetype + "\")";
            try {
                String fileContent = connector.executeCommand(uci, cmd);
                // A leading 0>>>> is stripped; any other reply, error text included, is shown as
                // it is.
                if (fileContent.startsWith("0>>>>")) {
                    fileContent = fileContent.substring(5);
                }
                textAreaXml.setText(fileContent);

            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, ex.getMessage());
                // Server errors show their message in place of the file.
                textAreaXml.setText(ex.getMessage());
            }
            textAreaXml.setEditable(false);

            JLabel lblResponse = new JLabel("Antwort des eRezept-Servers:");
            JTextArea textAreaResponse = new JTextArea(15, 100);

            // The server answer is read the same way; a reply without the success prefix is shown
            // after an explanatory sentence.
            filetype = "RESP";
            cmd = "W $$getFile^FORPROU1(\"" + type + "\",\"" + dbIndex + "\",\"" + filetype + "\")";
            try {
                String fileContent = connector.executeCommand(uci, cmd);
                if (fileContent.startsWith("0>>>>")) {
                    fileContent = fileContent.substring(5);
                } else {
                    fileContent = "Keine Antwort vom eRezept-Server vorhanden oder Fehler beim Oeffnen der Antwort: " + fileContent;
                }
                textAreaResponse.setText(fileContent);

            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, ex.getMessage());
                textAreaResponse.setText(ex.getMessage());
            }
            textAreaResponse.setEditable(false);

            JScrollPane scrollXml = new JScrollPane(textAreaXml);
            JScrollPane scrollResponse = new JScrollPane(textAreaResponse);

            CancelAction cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            JPanel formPanel = new JPanel(new MigLayout());

            formPanel.add(lblDbIndex);
            formPanel.add(txfDbIndex, "wrap");
            formPanel.add(lblRezeptId);
            formPanel.add(txfRezeptId, "wrap");
            formPanel.add(lblAccessCode);
            formPanel.add(txfAccessCode, "wrap");
            formPanel.add(lblXml, "wrap");
            formPanel.add(scrollXml, "span, grow, wrap");
            formPanel.add(lblResponse, "wrap");
            formPanel.add(scrollResponse, "span, grow, wrap");

            getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // Escape closes the dialog.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                    put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            getRootPane().getActionMap().
                    put("ESC", cancelAction);

            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setAlignment(SwingConstants.RIGHT);
            buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
            buttonPanel.add(cancelButton, "CANCEL");

            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            add(formPanel, BorderLayout.NORTH);
            add(buttonPanel, BorderLayout.SOUTH);

            pack();
            setLocationRelativeTo(evaClient.getMainFrame());
            setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
            setVisible(true);
        }

        private class CancelAction extends AbstractAction {
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                putValue(NAME, "Schlie\u00dfen");
                putValue(MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(SHORT_DESCRIPTION, "Dialog schlie\u00dfen");
                putValue(SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }
    }

    /**
     * True when the prescription has a flow type and was created on or after the given date. The
     * callers pass now minus five days, so one created six days ago has to be created again before
     * signing.
     */
    public boolean hasValidCreationData(ERezept eRezept, Calendar earliestCreationDate) {
        String savedFlowType = eRezept.getFlowType();
        Calendar createdCalendar = eRezept.getCreated();
        return (savedFlowType != null && createdCalendar != null && !createdCalendar.before(earliestCreationDate));
    }


    /**
     * Opens the global e-prescription settings, asking for a password first when passwords are
     * stored on the server.
     */
    private class EditGlobalSettingsAction extends AbstractAction {
        public EditGlobalSettingsAction() {
            putValue(SHORT_DESCRIPTION, "Allgemeine Einstellungen zum eRezept");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "configure"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "configure"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<char[]> passwordList = new ArrayList<>();
            try {
                // Every subscript under the ERPPRM node of KZ counts as an accepted password.
                Globals passwordGlobals = connector.getGlobals(uci, "KZ", 3, new String[]{"ERPPRM"});
                for (Map.Entry<String, GlobalMap> entry : passwordGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                    String key = entry.getKey();
                    passwordList.add(key.toCharArray());
                }

                // daily password: digits of the horolog day in reverse order
                int day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new GregorianCalendar()));
                char[] dayArray = String.valueOf(day).toCharArray();
                char[] dailyPassword = new char[dayArray.length];
                for (int i = 0; i < dayArray.length; i++) {
                    dailyPassword[i] = dayArray[dayArray.length - i - 1];
                }
                // The daily value is always added, so the list has more than one entry only when
                // the server stores at least one password; with none stored the dialog opens
                // without a prompt.
                passwordList.add(dailyPassword);

                if (passwordList.size() > 1) {
                    String input = MultiInputDialog.getInstance(evaClient)
                                                   .showDialog(evaClient.getMainFrame(),
                                                               null,
                                                               "eRezept",
                                                               "Allgemeine Einstellungen",
                                                               "Bitte Passwort f\u00fcr eRezept-Einstellungen eingeben", "N='Passwort',T='P'");

                    boolean accepted = false;
                    // The input is compared as a character array against each accepted value.
                    char[] inputArray = input.toCharArray();
                    for (char[] array : passwordList) {
                        if (Arrays.equals(array, inputArray)) {
                            accepted = true;
                        }
                    }
                    if (!accepted) {
                        EvaOkDialog.getInstance(evaClient)
                                   .showDialog(evaClient.getMainFrame(),
                                               null,
                                               JOptionPane.ERROR_MESSAGE,
                                               "eRezept",
                                               "Allgemeine Einstellungen",
                                               "Kein Zugriff!");
                        // A wrong password shows a message and stops.
                        return;
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                // A read error also stops; the dialog does not open.
                logger.log(Level.WARNING, "Fehler beim Lesen aus der Datenbank");
                return;
            }
            GlobalSettingsDialog settingsDialog = new GlobalSettingsDialog();
            settingsDialog.showComponents();
        }
    }

    /**
     * Edits the user parameters under PRM, ERP, user: background switches, form and QR defaults,
     * extra forms, KIM options, shown sites and technical settings.
     */
    private class GlobalSettingsDialog extends JDialog {

        // Controls accessible by inner classes
        private JCheckBox chbCreateInBackground;
        private JCheckBox chbSignInBackground;
        private JCheckBox chbSendInBackground;
        private JCheckBox chbSendInBackgroundTerminal;
        private JCheckBox chbDeleteInBackground;
        private JCheckBox chbNurMitEinlesetag;
        private JCheckBox chbStoreQC;
        private JComboBox cmbFormDefault;
        private JComboBox cmbQrDefault;
        private JCheckBox chbPrp;
        private JCheckBox chbRpg;
        private JCheckBox chbUseKonnektorDNS;
        private JCheckBox[] bsnrCheckBoxes;
        private JComboBox cmbOpenssl;
        private JCheckBox chbZuweisungKIM;
        private JCheckBox chbEnableDiGA;
        private JCheckBox chbWorkflow169;
        private JCheckBox chbSendKimInBackground;

        /**
         * Stored openssl value, written back unchanged when the combo box has no selection.
         */
        private String openssl;

        public GlobalSettingsDialog() {
            super(evaClient.getMainFrame(), "Allgemeine Einstellungen zum eRezept",true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
       }

        public void showComponents() {
            // Missing parameters default to unchecked boxes, Senden and ohne QR-Code-Druck.
            Map<String, String> mapSettings = readGlobalSettings(connector, uci, logger);
            String signInBackground = mapSettings.get("signInBackground");
            if (signInBackground == null) signInBackground = "";
            String sendInBackground = mapSettings.get("sendInBackground");
            if (sendInBackground == null) sendInBackground = "";
            String createInBackground = mapSettings.get("createInBackground");
            if (createInBackground == null) createInBackground = "";
            String sendInBackgroundTerminal = mapSettings.get("sendInBackgroundTerminal");
            if (sendInBackgroundTerminal == null) sendInBackgroundTerminal = "";
            String deleteInBackground = mapSettings.get("deleteInBackground");
            if (deleteInBackground == null) deleteInBackground = "";
            String storeQC = mapSettings.get("storeQC");
            if (storeQC == null) storeQC = "";
            String nurMitEinlesetag = mapSettings.get("nurMitEinlesetag");
            if (nurMitEinlesetag == null) nurMitEinlesetag = "";
            String formDefault = mapSettings.get("formDefault");
            if (formDefault == null) formDefault = "Senden";
            String qrDefault = mapSettings.get("qrDefault");
            if (qrDefault == null) qrDefault = "ohne QR-Code-Druck";
            String erpPrp = mapSettings.get("enablePRP");
            if (erpPrp == null) erpPrp = "";
            String erpRpg = mapSettings.get("enableRPG");
            if (erpRpg == null) erpRpg = "";
            String useKonnektorDNS = mapSettings.get("useKonnektorDNS");
            if (useKonnektorDNS == null) useKonnektorDNS = "";
            openssl = mapSettings.get("openssl");
            if (openssl == null) openssl = "";
            String zuweisungKIM = mapSettings.get("zuweisungKIM");
            if (zuweisungKIM == null) zuweisungKIM = "";
            String enableDiGA = mapSettings.get("enableDiGA");
            if (enableDiGA == null) enableDiGA = "";
            String workflow169 = mapSettings.get("workflow169");
            if (workflow169 == null) workflow169 = "";
            String sendKimInBackground = mapSettings.get("sendKimInBackground");
            if (sendKimInBackground == null) sendKimInBackground = "";

            chbCreateInBackground = new JCheckBox("Erstellen im Hintergrund bei Auswahl \"Stapel\"");
            // A box is ticked only when its parameter is exactly X.
            chbCreateInBackground.setSelected("X".equals(createInBackground));
            chbSignInBackground = new JCheckBox("Signatur im Hintergrund");
            chbSignInBackground.setSelected("X".equals(signInBackground));
            chbSendInBackground = new JCheckBox("Senden im Hintergrund bei Auswahl in der rechten Seitenleiste");
            chbSendInBackground.setSelected("X".equals(sendInBackground));
            chbSendInBackgroundTerminal = new JCheckBox("Senden im Hintergrund bei Auswahl im Formular");
            chbSendInBackgroundTerminal.setSelected("X".equals(sendInBackgroundTerminal));
            chbDeleteInBackground = new JCheckBox("Löschen im Hintergrund");
            chbDeleteInBackground.setSelected("X".equals(deleteInBackground));
            chbNurMitEinlesetag = new JCheckBox("Senden nur ermöglichen, wenn " + "die Versichertenkarte im Quartal eingelesen wurde");
            chbNurMitEinlesetag.setSelected("X".equals(nurMitEinlesetag));
            chbStoreQC = new JCheckBox("nach Versenden automatisch QC-Code ablegen");
            chbStoreQC.setSelected("X".equals(storeQC));
            JLabel lblFormDefault = new JLabel("Vorgeschlagene Auswahl im Formular:");
            cmbFormDefault = new JComboBox();
            cmbFormDefault.addItem("Senden");
            cmbFormDefault.addItem("Stapel");
            cmbFormDefault.addItem("Drucken");
            cmbFormDefault.addItem("Senden bei Autoren, sonst Stapel");
            cmbFormDefault.setSelectedItem(formDefault);
            JLabel lblQrDefault = new JLabel("Vorgeschlagene Auswahl zum QR-Code:");
            cmbQrDefault = new JComboBox();
            cmbQrDefault.addItem("ohne QR-Code-Druck");
            cmbQrDefault.addItem("mit QR-Code-Druck");
            cmbQrDefault.addItem("patientenspezifisch");
            cmbQrDefault.setSelectedItem(qrDefault);
            JLabel lblEnableErp = new JLabel("eRezept zusätzlich aktivieren für:");
            chbPrp = new JCheckBox("Formular PRP");
            chbPrp.setSelected("X".equals(erpPrp));
            chbRpg = new JCheckBox("Formular RPG");
            chbRpg.setSelected("X".equals(erpRpg));
            chbZuweisungKIM = new JCheckBox("Zuweisung per KIM aktivieren");
            chbZuweisungKIM.setSelected("X".equals(zuweisungKIM));
            // Turning KIM assignment on asks for confirmation and only answer 2 keeps the box
            // ticked; turning it off needs no confirmation.
            chbZuweisungKIM.addActionListener(e -> {
                if (chbZuweisungKIM.isSelected()) {
                    String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eRezept",
                            "Einstellungen", "<html>Bitte beachten Sie, dass die direkte Zuweisung eines Rezepts per KIM im allgemeinen Fall<br>" +
                            "rechtlich problematisch sein kann.<br>" +
                            "Bei der Auswahl 'Zuweisung per KIM' wird nach dem Versenden des eRezepts eine KIM-Mail gesendet,<br>" +
                            "die die Daten für den Zugriff auf das eRezept enthält.<br>" +
                            "Der Patient hat über eine eRezept-App weiter Zugriff auf das eRezept.<br>" +
                            "Bitte informieren Sie sich über die rechtliche Lage, bevor Sie die Zuweisung per KIM einsetzen.<br>" +
                            "Wollen Sie die Zuweisung per KIM jetzt aktivieren?<html>", "1", false, null);
                    if (!"2".equals(answer)) chbZuweisungKIM.setSelected(false);
                    else chbZuweisungKIM.setSelected(true);
                }
            });
            chbEnableDiGA = new JCheckBox("digitale Gesundheitsanwendungen (eVDGA)");
            chbEnableDiGA.setSelected("X".equals(enableDiGA));
            chbWorkflow169 = new JCheckBox("Workflow 169 aktivieren");
            chbWorkflow169.setSelected("X".equals(workflow169));
            // Same confirmation rule for workflow 169.
            chbWorkflow169.addActionListener(e -> {
                if (chbWorkflow169.isSelected()) {
                    String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eRezept", "Einstellungen",
                            "<html>Bitte beachten Sie, dass die Verwendung des Workflow 169 im allgemeinen Fall<br>" +
                                    "rechtlich problematisch sein kann.<br>" +
                                    "Bei der Auswahl 'Workflow 169' wird nach dem Versenden des eRezepts eine KIM-Mail gesendet,<br>" +
                                    "die die Daten für den Zugriff auf das eRezept enthält.<br>" +
                                    "Im Unterschied zur Einstellung 'Zuweisung KIM' hat der Patient bei Workflow 169 keinen Zugriff<br>" +
                                    "auf das eRezept.<br>" +
                                    "Bitte informieren Sie sich über die rechtliche Lage, bevor Sie diese Einstellung einsetzen.<br>" +
                                    "Wollen Sie den Workflow 169 jetzt aktivieren?<html>", "1", false, null);
                    if (!"2".equals(answer)) chbWorkflow169.setSelected(false);
                    else chbWorkflow169.setSelected(true);
                }
            });
            chbSendKimInBackground = new JCheckBox("KIM-Zuweisungsnachrichten im Hintergrund senden");
            chbSendKimInBackground.setSelected("X".equals(sendKimInBackground));

            JLabel lblBetriebsstaetten = new JLabel("Verwendete Betriebsstätten:");
            JPanel betriebsstaettenPanel = new JPanel(new MigLayout());
            // One check box per site of the current UCI in list order; SaveAction walks the same
            // list and relies on that order.
            List<Betriebsstaette> betriebsstaetten = bsnrMap.get(uci);
            if (betriebsstaetten != null) {
                int numberOfBSNR = betriebsstaetten.size();
                bsnrCheckBoxes = new JCheckBox[numberOfBSNR];
                int i = 0;
                for (Betriebsstaette betriebsstaette : betriebsstaetten) {
                    bsnrCheckBoxes[i] = new JCheckBox(betriebsstaette.getBsnr() + " " + betriebsstaette.getName());
                    bsnrCheckBoxes[i].setSelected(betriebsstaette.isDisplayed());
                    betriebsstaettenPanel.add(bsnrCheckBoxes[i], "wrap");
                    i++;
                }
            } else {
                // Without a site list the array is empty.
                bsnrCheckBoxes = new JCheckBox[0];
            }

            JLabel lblTechnical = new JLabel("Technische Einstellungen:");
            chbUseKonnektorDNS = new JCheckBox("Konnektor als DNS-Server benutzen");
            chbUseKonnektorDNS.setSelected("X".equals(useKonnektorDNS));
            // DNS and openssl settings stay locked until the Bearbeiten button unlocks them.
            chbUseKonnektorDNS.setEnabled(false);
            JLabel lblOpenssl = new JLabel("Verwendete openssl-Version:");
            cmbOpenssl = new JComboBox();
            lblOpenssl.setLabelFor(cmbOpenssl);
            cmbOpenssl.addItem("system");
            cmbOpenssl.addItem("static");
            // A missing or empty value keeps the first item, system.
            if (openssl != null && !openssl.isEmpty()) cmbOpenssl.setSelectedItem(openssl);
            cmbOpenssl.setEnabled(false);
            JButton btnEdit = new JButton("Bearbeiten");
            // Unlocks the technical settings after a password check; on failure the comparison
            // array is filled with the character 0.
            btnEdit.addActionListener(e -> {
                int day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new GregorianCalendar()));
                char[] password = String.valueOf(day).toCharArray();
                if (!PasswordDialog.getInstance(evaClient).showDialog(null, null, password,
                    "eRezept", "Sonderfunktionen", "Bitte geben Sie das Passwort ein, " +
                        "um die Sonderfunktionen freizuschalten.")) {
                    day = 0;
                    Arrays.fill(password, '0');
                } else {
                    chbUseKonnektorDNS.setEnabled(true);
                    cmbOpenssl.setEnabled(true);
                }
            });
            JButton discoveryButton = new JButton("DiscoveryDocument herunterladen");
            // Asks for a workplace number and lets the server fetch the DiscoveryDocument for it.
            discoveryButton.addActionListener(e -> {
                InputDialog inputDialog = new InputDialog(evaClient);
                String workplace = inputDialog.showDialog(evaClient.getMainFrame(), null,
                    0, "eRezept", "DiscoveryDocument herunterladen", "Bitte die Nummer " +
                        "eines Arbeitsplatzes eingeben, der für die TI konfiguriert ist");
                if (workplace != null && !workplace.isEmpty()) {
                    // quotes are doubled so the input stays inside the MUMPS string literal
                    String cmd = "W $$callGetDiscovery^FORPAUT(\"" + workplace.replace("\"", "\"\"") + "\")";
                    String description = "Test: Abruf des DiscoveryDocument";
                    String progressDialogDescription = "Das DiscoveryDocument wird abgerufen";
                    // Runs behind a progress dialog; the reply text is then shown as it is.
                    String result = executeWithSwingWorker(cmd, description, progressDialogDescription);
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", description, result);
                }
            });
            JButton authenticateButton = new JButton("Authentisierung testen");
            // Same for a test login at the IDP, also passing the panel's current BSNR.
            authenticateButton.addActionListener(e -> {
                InputDialog inputDialog = new InputDialog(evaClient);
                String workplace = inputDialog.showDialog(evaClient.getMainFrame(), null,
                    0, "eRezept", "Authentisierung testen", "Bitte die Nummer " +
                        "eines Arbeitsplatzes eingeben, der für die TI konfiguriert ist");
                if (workplace != null && !workplace.isEmpty()) {
                    // quotes are doubled so the input stays inside the MUMPS string literal
                    String cmd = "W $$callAuthenticate^FORPAUT(\"" + bsnr + "\",\"" + workplace.replace("\"", "\"\"") + "\")";
                    String description = "Test: Authentisierung am IDP";
                    String progressDialogDescription = "Die Authentisierung am IDP wird durchgeführt";
                    String result = executeWithSwingWorker(cmd, description, progressDialogDescription);
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", description, result);
                }
            });
            JScrollPane scrollBetriebsstaetten = new JScrollPane(betriebsstaettenPanel);
            // The site list scrolls beyond 600 by 150 nominal pixels, scaled by the font factor.
            scrollBetriebsstaetten.setMaximumSize(new Dimension((int) (600f * skalierung), (int) (150f * skalierung)));
            // Scroll step of 16 pixels per unit.
            scrollBetriebsstaetten.getVerticalScrollBar().setUnitIncrement(16);

            JPanel formPanel = new JPanel(new MigLayout());
            formPanel.add(chbCreateInBackground, "span, grow, wrap");
            formPanel.add(chbSignInBackground, "span, grow, wrap");
            formPanel.add(chbSendInBackground, "span, grow, wrap");
            formPanel.add(chbSendInBackgroundTerminal, "span, grow, wrap");
            formPanel.add(chbDeleteInBackground, "span, grow, wrap");
            formPanel.add(chbStoreQC, "span, grow, wrap");
            formPanel.add(chbNurMitEinlesetag, "span, grow, wrap");
            formPanel.add(lblFormDefault);
            formPanel.add(cmbFormDefault, "span, grow, wrap");
            formPanel.add(lblQrDefault);
            formPanel.add(cmbQrDefault, "span, grow, wrap");
            formPanel.add(lblEnableErp, "wrap");
            formPanel.add(chbPrp);
            formPanel.add(chbRpg, "wrap");
            formPanel.add(chbEnableDiGA, "wrap");
            formPanel.add(chbZuweisungKIM, "wrap");
            formPanel.add(chbWorkflow169, "wrap");
            formPanel.add(chbSendKimInBackground, "wrap");
            formPanel.add(lblBetriebsstaetten, "wrap");
            formPanel.add(scrollBetriebsstaetten, "span, grow, wrap");
            formPanel.add(lblTechnical, "wrap");
            formPanel.add(chbUseKonnektorDNS, "wrap");
            formPanel.add(lblOpenssl);
            formPanel.add(cmbOpenssl, "wrap");
            formPanel.add(btnEdit, "wrap");
            formPanel.add(discoveryButton, "wrap");
            formPanel.add(authenticateButton);

            Action cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);
            Action saveAction = new SaveAction();
            JButton saveButton = new JButton(saveAction);
            saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            saveButton.getActionMap().put("ENTER", saveAction);
            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", cancelAction);
            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setAlignment(SwingConstants.RIGHT);
            buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
            buttonPanel.add(saveButton, "AFFIRMATIVE");
            buttonPanel.add(cancelButton, "CANCEL");
            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            pack();
            setLocationRelativeTo(evaClient.getMainFrame());
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            setVisible(true);
        }

        private class CancelAction extends AbstractAction {
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                putValue(NAME, "Schließen");
                putValue(MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(SHORT_DESCRIPTION, "Dialog schließen");
                putValue(SMALL_ICON, icon);
                putValue(LARGE_ICON_KEY, icon);
            }

            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }
        
        private class SaveAction extends AbstractAction {
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

            public SaveAction() {
                putValue(NAME, "Speichern");
                putValue(MNEMONIC_KEY, KeyEvent.VK_S);
                putValue(SHORT_DESCRIPTION, "Daten speichern"); // Tooltip
                putValue(SMALL_ICON, icon);
                putValue(LARGE_ICON_KEY, icon);

            }

            /**
             * Collects every setting as a child of PRM, ERP, user and writes them with one
             * request; the dialog closes only after the write succeeded, so a failure leaves the
             * choices on screen.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                Globals prmGlobals = new Globals("PRM", new String[]{
                    "ERP",
                    "user"});
                Global createInBackground = new Global(new String[]{
                    "createInBackground"});
                // X when ticked, otherwise cleared.
                createInBackground.setValue(chbCreateInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(createInBackground);
                Global signInBackground = new Global(new String[]{
                    "signInBackground"});
                signInBackground.setValue(chbSignInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(signInBackground);
                Global sendInBackground = new Global(new String[]{
                    "sendInBackground"});
                sendInBackground.setValue(chbSendInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(sendInBackground);
                Global sendInBackgroundTerminal = new Global(new String[]{
                    "sendInBackgroundTerminal"
                });
                sendInBackgroundTerminal.setValue(chbSendInBackgroundTerminal.isSelected() ? "X" : "");
                prmGlobals.addGlobal(sendInBackgroundTerminal);
                Global storeQC = new Global(new String[]{
                    "storeQC"});
                storeQC.setValue(chbStoreQC.isSelected() ? "X" : "");
                prmGlobals.addGlobal(storeQC);
                Global deleteInBackground = new Global(new String[]{
                    "deleteInBackground"});
                deleteInBackground.setValue(chbDeleteInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(deleteInBackground);
                Global nurMitEinlesetag = new Global(new String[]{
                    "nurMitEinlesetag"});
                nurMitEinlesetag.setValue(chbNurMitEinlesetag.isSelected() ? "X" : "");
                prmGlobals.addGlobal(nurMitEinlesetag);
                Global formDefault = new Global(new String[]{
                    "formDefault"});
                formDefault.setValue((String) cmbFormDefault.getSelectedItem());
                prmGlobals.addGlobal(formDefault);
                Global qrDefault = new Global(new String[]{
                    "qrDefault"});
                qrDefault.setValue((String) cmbQrDefault.getSelectedItem());
                prmGlobals.addGlobal(qrDefault);
                Global erpPrp = new Global(new String[]{
                    "enablePRP"});
                erpPrp.setValue(chbPrp.isSelected() ? "X" : "");
                prmGlobals.addGlobal(erpPrp);
                Global erpRpg = new Global(new String[]{
                    "enableRPG"});
                erpRpg.setValue(chbRpg.isSelected() ? "X" : "");
                prmGlobals.addGlobal(erpRpg);
                Global useKonnektorDNS = new Global(new String[]{
                    "useKonnektorDNS"});
                useKonnektorDNS.setValue(chbUseKonnektorDNS.isSelected() ? "X" : "");
                prmGlobals.addGlobal(useKonnektorDNS);
                // Falls back to the value read when the dialog opened if the combo box has no
                // selection.
                Object opensslChoice = cmbOpenssl.getSelectedItem();
                Global opensslGlobal = new Global(new String[]{
                    "openssl"});
                if (opensslChoice != null) {
                    opensslGlobal.setValue((String) opensslChoice);
                } else {
                    opensslGlobal.setValue(openssl);
                }
                prmGlobals.addGlobal(opensslGlobal);
                Global zuweisungKIM = new Global(new String[]{
                    "zuweisungKIM"});
                zuweisungKIM.setValue(chbZuweisungKIM.isSelected() ? "X" : "");
                prmGlobals.addGlobal(zuweisungKIM);
                Global enableDiGA = new Global(new String[]{
                    "enableDiGA"});
                enableDiGA.setValue(chbEnableDiGA.isSelected() ? "X" : "");
                prmGlobals.addGlobal(enableDiGA);
                Global workflow169 = new Global(new String[]{
                    "workflow169"});
                workflow169.setValue(chbWorkflow169.isSelected() ? "X" : "");
                prmGlobals.addGlobal(workflow169);
                Global sendKimInBackground = new Global(new String[]{"sendKimInBackground"});
                sendKimInBackground.setValue(chbSendKimInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(sendKimInBackground);
                int i = 0;
                // Site flags are stored as BS plus the site index, e.g. BS3, and copied into the
                // cached Betriebsstaette at once; bsnrComboBox shows the change only after
                // showRezepte refills it.
                for (Betriebsstaette betriebsstaette : bsnrMap.get(uci)) {
                    JCheckBox chb = bsnrCheckBoxes[i];
                    Global useBsnr = new Global(new String[]{
                        "BS" + betriebsstaette.getIndex()});
                    useBsnr.setValue(chb.isSelected() ? "X" : "");
                    prmGlobals.addGlobal(useBsnr);
                    betriebsstaette.setDisplayed(chb.isSelected());
                    i++;
                }
                try {
                    // All parameters are written with this one request instead of separately.
                    connector.setGlobals(uci, prmGlobals);
                    dispose();
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING,
                            "Fehler beim Schreiben der Parameter: " + ex.getMessage());
                }
            }
        }

    }
    
    /**
     * Retrieve the user parameters for electronic prescriptions.
     *
     * @param connector The EVAConnector instance
     * @param uci The calling UCI
     * @param logger The logger for read errors
     * @return A map with the user parameters if exists, otherwise an empty map
     */
    public Map<String, String> readGlobalSettings(EVAConnector connector, String uci, Logger logger) {
        Map<String, String> mapReturn = new HashMap<>();
        try {
            Globals prmGlobals = connector.getGlobals(uci, "PRM", 3, new String[]{"ERP", "user"});
            // Each direct child becomes one map entry; a child without a value maps to an empty
            // string.
            for (Map.Entry<String, GlobalMap> entry : prmGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String key = entry.getKey();
                GlobalMap testVorhanden = prmGlobals.getGlobalMap().get(key);
                if (testVorhanden == null || testVorhanden.getValue() == null) {
                    mapReturn.put(key, "");
                } else {
                    mapReturn.put(key, testVorhanden.getValue().getValue());
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING,
                    "Fehler beim Abrufen der Einstellungen: " + ex.getMessage());
        }
        return mapReturn;
    }

    /**
     * Signs the selected new prescriptions, or all rows when none is selected.
     */
    private class SignAction extends AbstractAction {

        public SignAction() {
            putValue(SHORT_DESCRIPTION, "ausgewählte eRezepte signieren"); // Tooltip
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-sign"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-sign"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the new list can be signed.
            if (typeComboBox.getSelectedIndex() != 0) {
                return;
            }
            int[] tableRows = sortableTable.getSelectedRows();
            // Falls keine Zeile gewählt ist, sollen alle Zeilen signiert werden
            if (tableRows.length <= 0) {
                // Row count of the model; an empty table ends here.
                int rowCount = sortableTable.getModel().getRowCount();
                if (rowCount <= 0) {
                    return;
                }
                // All rows are selected and read back as the selection, so the rest runs exactly
                // as for a user selection.
                sortableTable.addRowSelectionInterval(0, rowCount - 1);
                tableRows = sortableTable.getSelectedRows();
                if (tableRows.length <= 0) {
                    return;
                }
            }
            List<ERezept> prescriptions = new ArrayList<>();
            int[] modelRows = new int[tableRows.length];
            for (int i = 0; i < tableRows.length; i++) {
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                prescriptions.add(tableModel.getRezeptAt(modelRows[i]));
            }
            if (prescriptions.isEmpty()) {
                return;
            }
            // The terminal form is left before signing starts.
            closeForm();
            signPrescriptions(prescriptions);
        }    }

    /**
     * Leaves the open form in the terminal; write errors are only logged.
     */
    private void closeForm() {
        try {
            // Sends escape sequences to the terminal to leave the open form
            evaClient.getTerminalPanel().getTerminalFrame().write("\u001bOy\u001bOy");
        } catch (IOException ex) {
            logger.log(Level.WARNING,
                    "Fehler beim Schreiben ins Terminal: " + ex.getMessage());
        }
    }
    
    /**
     * Signs the given prescriptions with a doctor's card chosen by the user, first creating those
     * whose creation data is missing or older than five days. Returns the signed ones, an empty
     * list when nothing was left or signing ran in the background, and null when the user or a
     * check stopped it.
     */
    private List<ERezept> signPrescriptions(List<ERezept> prescriptions) {
        String subtitle = "eRezepte signieren";
        String separator = ";;";
        List<ERezept> prescriptionsToBeCreated = new ArrayList<>();
        List<ERezept> signedPrescriptions = new ArrayList<>();
        List<ERezept> unsignedPrescriptions = new ArrayList<>();
        // Erst wird geschaut ob alle Rezepte versandbereit sind und dann kommt der HBA-Auswahl-Dialog
        String smcbData = null;
        // Creation data older than this, five days before now, counts as invalid.
        Calendar earliestCreationDate = new GregorianCalendar();
        earliestCreationDate.add(Calendar.DATE, -5);
        for (ERezept eRezept : prescriptions) {
            String versandweg = eRezept.getVersand();
            String formularArt = eRezept.getFormularArt();
            // A prescription without flow type is reported and skipped; answering 2 stops the
            // whole run.
            String flowTypeUserChoice = getFlowType(formularArt, versandweg);
            if (flowTypeUserChoice == null || flowTypeUserChoice.isEmpty()) {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        "eRezept",
                        subtitle,
                        "<html>Beim eRezept von Patient " + eRezept.getPatientName()
                        + " sind keine Versandeinstellungen hinterlegt.<br>"
                        + "Dieses E-Rezept wird nicht signiert.<br>"
                        + "Wollen Sie das Signieren unterbrechen?</html>",
                        "1",
                        false,
                        null);
                if ("2".equals(answer)) {
                    return null;
                }
            } else {
                // Valid creation data means the prescription can be signed directly, otherwise it
                // is created first.
                if (hasValidCreationData(eRezept, earliestCreationDate)) {
                    unsignedPrescriptions.add(eRezept);
                } else {
                    prescriptionsToBeCreated.add(eRezept);
                }
            }
        }
        String smcbWorkplace = null;
        // The workplace for the practice card comes from the parameter, or from this client's
        // workplace number when the parameter is empty or unreadable.
        String cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
        try {
            smcbWorkplace = connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING,
                    "Der Parameter zum Arbeitsplatz für das eRezept konnte nicht gelesen werden.");
        }
        if (smcbWorkplace == null || smcbWorkplace.trim().isEmpty()) {
            smcbWorkplace = String.valueOf(evaClient.getEIO());
        }
        // Practice card data is only needed for creating; a pure signing run skips the card query.
        if (!prescriptionsToBeCreated.isEmpty()) {
            smcbData = getSmcb(bsnr, smcbWorkplace, subtitle, separator);
            // Any failure or cancellation leaves smcbData empty, which later skips creation but
            // still allows signing of prescriptions already created.
            if (smcbData == null) {
                String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist null.";
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                smcbData = "";
            } else if (smcbData.isEmpty()) {
                String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist leer.";
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                smcbData = "";
            } else if (smcbData.startsWith("-1000>>")) {
                smcbData = "";
            } else if (!smcbData.startsWith("0>>>>")) {
                logger.log(Level.WARNING,
                        "Fehler bei der Abfrage der SMC-B-Daten: " + smcbData);
                smcbData = "";
            } else if (smcbData.length() <= 5) {
                logger.log(Level.WARNING,
                        "Fehler bei der Abfrage der SMC-B-Daten: " + smcbData);
                smcbData = "";
            } else {
                // Strips the 0>>>> prefix, leaving the eight ;;-separated fields that
                // createPrescriptions expects.
                smcbData = smcbData.substring(5);
            }
        }
        String hbaWorkplace = null;
        String mandant = null;
        boolean noMandantFilter = false;
        try {
            cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
            hbaWorkplace = connector.executeCommand(uci, cmd);
            // X at this parameter lists the doctor's cards without the tenant filter.
            cmd = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"NO_MANDANT_FILTER\"))";
            // Nur bei "X" true, sonst false
            noMandantFilter = connector.executeCommand(uci, cmd).equals("X");
            if (hbaWorkplace != null && !hbaWorkplace.trim().isEmpty()) {
                // The tenant for the doctor's card is looked up on the server from BSNR and
                // workplace.
                cmd = "W $$getMandantId^FORPROU(\"" + bsnr + "\",\"" + hbaWorkplace + "\")";
                mandant = connector.executeCommand(uci, cmd);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING,
                    "Fehler bei einer Datenbankabfrage: " + ex.getMessage(), ex);
        }
        // Without a configured workplace this client's number is used and the user picks the
        // tenant.
        if (hbaWorkplace == null || hbaWorkplace.trim().isEmpty()) {
            hbaWorkplace = String.valueOf(evaClient.getEIO());
            mandant = EHBAAuswahlDialog.selectMandant(evaClient, connector, uci, logger, hbaWorkplace);
        }
        // Without a tenant nothing is signed and the method falls through to null.
        if (mandant != null && !mandant.isEmpty()) {
            // Dialog for choosing a single doctor's card or a comfort signature; it also receives
            // the number of prescriptions and the comfort signatures known for the tenant.
            EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, connector, uci, logger, evaClient.getMainPanel(), unsignedPrescriptions.size(), KIM.getComfortSignatures(mandant, noMandantFilter), KIM.comfortSignatureRefreshLock);
            String cards;
            if (noMandantFilter) {
                cards = auswahlDialog.getCardString("", hbaWorkplace);
            } else {
                cards = auswahlDialog.getCardString(mandant, hbaWorkplace);
            }
            auswahlDialog.showDialog(mandant, hbaWorkplace, cards);
            // Choice format is kind&...&...&card; null, a dash or empty text mean no card and stop
            // signing.
            String choice = auswahlDialog.getChoice();
            if (choice == null) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.");
                return null;
            } else if (choice.equals("-")) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
                return null;
            } else if (choice.isEmpty()) {
                return null;
            } else {
                // Split limit 4 keeps further ampersands inside the card part, so einzel&a&b&x&y
                // gives the card x&y.
                String[] choiceSplit = choice.split("&", 4);
                if (choiceSplit.length < 4) {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Die Signatur wird abgebrochen, da die Karteninformationen unvollständig sind.");
                    return null;
                } else {
                    String hbaCard = choiceSplit[3];
                    if (!prescriptionsToBeCreated.isEmpty()
                            && smcbData != null && !smcbData.isEmpty()) {
                        // Creation happens only after a card was chosen, and each created
                        // prescription joins the unsigned ones.
                        List<ERezept> createdPrescriptions = createPrescriptions(prescriptionsToBeCreated, smcbWorkplace, smcbData, separator);
                        for (ERezept rezept : createdPrescriptions) {
                            unsignedPrescriptions.add(rezept);
                        }
                    }
                    // Nothing to sign gives the immutable empty list, not null.
                    if (unsignedPrescriptions.isEmpty()) {
                        return Collections.EMPTY_LIST;
                    } else {
                        // Arzteintrag des ersten eRezepts in der Liste unsignedPrescriptions
                        ERezept eRezept = unsignedPrescriptions.get(0);
                        Arzteintrag rezeptEintrag = eRezept.getArzteintrag();
                        if (rezeptEintrag == null) {
                            logger.log(Level.WARNING, "eRezept: Beim ausgewählten eRezept ist kein Arzteintrag hinterlegt");
                            return null;
                        } else {
                            // The card's LANR data is checked against the prescriptions; null
                            // means the user cancelled or data was missing.
                            Arzteintrag checkedEntry = checkArzteintrag(hbaCard, unsignedPrescriptions);
                            if (checkedEntry == null) {
                                return null;
                            } else {
                                String newLanr = checkedEntry.getArztlanr();
                                String newQuali = checkedEntry.getArztquali();
                                String newName = checkedEntry.getArztname();
                                String newFach = checkedEntry.getArztfach();
                                String rezeptLanr = rezeptEintrag.getArztlanr();
                                String rezeptQuali = rezeptEintrag.getArztquali();
                                String rezeptName = rezeptEintrag.getArztname();
                                // Replacement happens when a nine-digit LANR, the qualification or
                                // the name differs from the first prescription's doctor; the
                                // server stores the new data on the prescriptions.
                                if ((newLanr != null && newLanr.matches("\\d{9}") && rezeptLanr != null && !newLanr.equals(rezeptLanr))
                                        || (newQuali != null && rezeptQuali != null && !newQuali.equals(rezeptQuali))
                                        || (newName != null && rezeptName != null && !newName.equals(rezeptName))) {
                                    List<ERezept> prescriptionsWithReplacedLanr = replaceArzteintrag(unsignedPrescriptions, newLanr, newQuali, newName, newFach);
                                    for (ERezept rezept : prescriptionsWithReplacedLanr) {
                                        if (signedPrescriptions.contains(rezept)) {
                                            signedPrescriptions.remove(rezept);
                                            unsignedPrescriptions.add(rezept);
                                        }
                                    }
                                }
                                if (!unsignedPrescriptions.isEmpty()) {
                                    boolean signInBackground = false;
                                    try {
                                        // X signs in the background on the server; otherwise a
                                        // progress dialog signs here and the result is collected.
                                        String backgroundParameter = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"signInBackground\"))");
                                        signInBackground = "X".equals(backgroundParameter);
                                    } catch (RemoteException | MumpsExecuteException ex) {
                                        logger.log(Level.WARNING,
                                                "eRezept: Parameter für Signatur im Hintergrund konnte nicht gelesen werden.");
                                    }
                                    if (signInBackground) {
                                        // Background signing returns nothing, so
                                        // signedPrescriptions is returned without additions.
                                        signPrescriptionsBackground(unsignedPrescriptions, choice);
                                    } else {
                                        List<ERezept> newlySignedPrescriptions = signPrescriptions(unsignedPrescriptions, choice);
                                        for (ERezept rezept : newlySignedPrescriptions) {
                                            signedPrescriptions.add(rezept);
                                        }
                                    }
                                }
                                return signedPrescriptions;
                            }
                        }
                    }
                }
            }
        }
        // Reached when no tenant was found.
        return null;
    }

    /**
     * Action zum Signieren und Versenden der ausgewählten eRezepte.
     */
    private class ActivateAction extends AbstractAction {

        public ActivateAction() {
            putValue(SHORT_DESCRIPTION, "ausgewählte eRezepte signieren und senden");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "mail-send"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "mail-send"));
        }

        /**
         * Signs and sends the selected new prescriptions, or all rows after a confirmation.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // nur wenn der erste Typ in der ComboBox ausgewählt ist
            if (typeComboBox.getSelectedIndex() != 0) {
                return;
            }

            String subtitle = "eRezepte signieren und senden";

            // selektierte Zeilen des sortableTable holen
            int[] tableRows = sortableTable.getSelectedRows();
            if (tableRows.length <= 0) {
                // keine selektiert: prüfen, ob Tabelle leer ist
                int rowCount = sortableTable.getModel().getRowCount();
                if (rowCount <= 0) {
                    // ...ja --> abbrechen
                    return;
                }

                // nein: Abfrage, ob alle signiert werden sollen
                sortableTable.addRowSelectionInterval(0, rowCount - 1);
                tableRows = sortableTable.getSelectedRows();
                if (tableRows.length <= 0) {
                    return;
                }
                // Only answer 2 continues; any other answer, or none, aborts.
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        "eRezept",
                        subtitle,
                        "Wollen Sie alle " + tableRows.length + " eRezepte signieren und senden?",
                        "2",
                        false,
                        null
                );
                if (answer == null || !"2".equals(answer)) {
                    return;
                }
            }

            // indizierte Zeilen der ERezeptTableModel holen
            int[] modelRows = new int[tableRows.length];
            List<ERezept> prescriptions = new ArrayList<>();
            List<ERezept> prescriptionsWithoutPrinter = new ArrayList<>();

            // Modellzeilen ermitteln und eRezepte sammeln
            for (int i = 0; i < tableRows.length; i++) {
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(
                        sortableTable.getModel(),
                        tableRows[i]);
                prescriptions.add(tableModel.getRezeptAt(modelRows[i]));
            }

            // Fenster des eRezept-Moduls schließen
            closeForm();

            // eRezepte ermitteln, bei denen ein QR-Code gedruckt werden soll,
            // aber kein Drucker eingestellt ist
            for (ERezept eRezept : prescriptions) {
                // Dispatch 2 is the QR printing option; a blank or whitespace-only printer counts
                // as missing.
                if ("2".equals(eRezept.getVersand())
                        && (eRezept.getPrinter() == null || eRezept.getPrinter().isBlank())) {
                    prescriptionsWithoutPrinter.add(eRezept);
                }
            }
            if (!prescriptionsWithoutPrinter.isEmpty()) {
                StringBuilder sbMessage = new StringBuilder();
                int size = prescriptionsWithoutPrinter.size();
                if (size == 1) {
                    sbMessage.append("<html>Es ist 1 eRezept ausgewählt, bei dem ");
                } else {
                    sbMessage.append("<html>Es sind ").append(size).append(" eRezepte ausgewählt, bei denen ");
                }
                sbMessage.append("ein QR-Code gedruckt werden soll, aber kein Drucker eingestellt ist.<br>"
                        + "Jetzt einstellen?</html>");
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        "eRezept",
                        subtitle,
                        sbMessage.toString(),
                        "2",
                        false,
                        null
                );
                if ("2".equals(answer)) {
                    // Answering 2 opens the modal settings dialog for just these prescriptions
                    // before sending goes on.
                    SettingsDialog dialog = new SettingsDialog(
                            prescriptionsWithoutPrinter,
                            (Arzteintrag) lanrComboBox.getSelectedItem());
                    dialog.showComponents();
                }
            }

            // eRezepte signieren und senden
            activatePrescriptions(prescriptions);
        }
    }

    /**
     * Methode zum Erstellen, Signieren und Senden von eRezepten.
     *
     * @param prescriptions Liste der eRezepte, die signiert und versendet werden sollen
     *
     * @return Liste der versendeten eRezepte, oder null bei Abbruch
     */
    private List<ERezept> activatePrescriptions(List<ERezept> prescriptions) {
        // Subtitle of every message dialog in this run.
        String subtitle = "eRezepte signieren und senden";
        String cmd;
        String backgroundParam = null;
        boolean nurMitEinlesetag = false;
        try {
            // With X, prescriptions whose insurance card was not read are left out.
            String parameter = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"nurMitEinlesetag\"))");
            nurMitEinlesetag = "X".equals(parameter);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "eRezept: Parameter konnte nicht gelesen werden.");
        }

        List<ERezept> selectedPrescriptions = new ArrayList<>();
        List<ERezept> prescriptionsToBeCreated = new ArrayList<>();
        List<ERezept> signedPrescriptions = new ArrayList<>();
        List<ERezept> unsignedPrescriptions = new ArrayList<>();
        List<ERezept> activatedPrescriptions = new ArrayList<>();
        String choice = null;
        String separator = ";;";
        Calendar earliestCreationDate = new GregorianCalendar();
        earliestCreationDate.add(Calendar.DATE, -5);
        int prescriptionsWithoutDispatchSettings = 0;
        int prescriptionsWithoutKimRecipient = 0;
        int prescriptionsWithoutEinlesetag = 0;

        // selektierte eRezepte prüfen und nach anstehendem Bearbeitungsschritt einsortieren
        for (ERezept eRezept : prescriptions) {
            // Null rows are skipped silently.
            if (eRezept == null) {
                continue;
            }

            String versandoption = eRezept.getVersand();
            String formularArt = eRezept.getFormularArt();
            String flowTypeUserChoice = getFlowType(formularArt, versandoption);
            String einlesetag = eRezept.getEinlesetag();

            // Checks run in order: flow type, KIM recipient for dispatch 3, card read day; a
            // prescription failing one is counted once and skipped.
            if (flowTypeUserChoice == null || flowTypeUserChoice.isEmpty()) {
                // wenn keine Versandoption gesetzt: Fehlermeldung im Anschluss und ohne diese weiter
                prescriptionsWithoutDispatchSettings++;

                continue;
            }
            if ("3".equals(versandoption)) {
                // wenn direkte Zuweisung zu einer Apotheke gewünscht...
                String recipient = eRezept.getRecipient();
                if (recipient == null || recipient.isEmpty()) {
                    // ...aber keine Empfängeradresse eingestellt: Fehlermeldung im Anschluss und ohne diese weiter
                    prescriptionsWithoutKimRecipient++;

                    continue;
                }
            }

            if (nurMitEinlesetag && (einlesetag == null || einlesetag.isEmpty())) {
                prescriptionsWithoutEinlesetag++;

                continue;
            }
            // Passed prescriptions are sorted by next step. Example: one with dispatch 3 and no
            // recipient, one created two days ago and unsigned, one already signed and one created
            // ten days ago give one KIM message and one prescription each for signing, sending and
            // creating.
            selectedPrescriptions.add(eRezept);

            // Erstellungsdaten vorhanden?
            Calendar signedCalendar = eRezept.getSigned();
            if (!hasValidCreationData(eRezept, earliestCreationDate)) {
                // ...nein: erstellen
                prescriptionsToBeCreated.add(eRezept);
                continue;
            }

            // Signaturdatum vorhanden?
            if (signedCalendar == null) {
                // ...nein: signieren
                unsignedPrescriptions.add(eRezept);
            } else {
                // ...ja: nur senden
                signedPrescriptions.add(eRezept);
            }
        }

        // Anstehende Nachrichten aufgrund fehlender Einstellungen ausgeben
        if (prescriptionsWithoutDispatchSettings > 0) {
            // Counts are reported after sorting, one dialog per kind: 1 gives 1 E-Rezept, 3 give 3
            // E-Rezepten.
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "eRezept",
                    subtitle,
                    "<html>Bei " + (prescriptionsWithoutDispatchSettings == 1
                            ? "1 E-Rezept" : prescriptionsWithoutDispatchSettings + " E-Rezepten")
                    + " sind keine Versandeinstellungen hinterlegt.<br>"
                    + "Diese E-Rezepte werden nicht gesendet.</html>"
            );
        }
        if (prescriptionsWithoutKimRecipient > 0) {
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "eRezept",
                    subtitle,
                    "<html>Bei " + (prescriptionsWithoutKimRecipient == 1
                            ? "1 E-Rezept" : prescriptionsWithoutKimRecipient + " E-Rezepten")
                    + " mit direkter Zuweisung an eine Apotheke ist keine<br>"
                    + "KIM-Adresse der empfangenden Apotheke hinterlegt. Diese E-Rezepte werden nicht gesendet.</html>"
            );
        }
        if (prescriptionsWithoutEinlesetag > 0) {
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "eRezept",
                    subtitle,
                    "<html>Bei " + (prescriptionsWithoutEinlesetag == 1
                            ? "1 E-Rezept" : prescriptionsWithoutEinlesetag + " E-Rezepten")
                    + " wurde die Versichertenkarte noch nicht eingelesen.<br>"
                    + "Diese E-Rezepte werden nicht gesendet.</html>"
            );
        }

        // Abbruch, wenn nichts zu tun ist
        if (selectedPrescriptions.isEmpty()) {
            // Nothing left after the checks: null, and no card dialogs appear.
            return null;
        }

        String smcbWorkplace = null;
        String hbaWorkplace = null;
        cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
        String hbaMandant = null;
        try {
            smcbWorkplace = connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Der Parameter zum Arbeitsplatz für das eRezept konnte nicht gelesen werden.");
        }
        if (smcbWorkplace == null || smcbWorkplace.trim().isEmpty()) {
            smcbWorkplace = String.valueOf(evaClient.getEIO());
        }
        // Practice card data is fetched in every run, since sending needs it even for signed
        // prescriptions.
        String smcbData = getSmcb(bsnr, smcbWorkplace, subtitle, separator);
        if (smcbData == null) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: "
                    + "Die Rückgabe ist null.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);
            smcbData = "";
        } else if (smcbData.isEmpty()) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: "
                    + "Die Rückgabe ist leer.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);
            smcbData = "";
        } else if (smcbData.startsWith("-1000>>")) { // Fehlermeldung
            smcbData = "";
        } else if (!smcbData.startsWith("0>>>>")) {
            smcbData = "";
        } else if (smcbData.length() <= 5) {
            smcbData = "";
        } else {
            smcbData = smcbData.substring(5);
        }
        // Der HBA wird abgefragt, wenn eRezepte signiert oder neu angelegt werden müssen
        String hbaCard;
        // A doctor's card is only needed for creating or signing.
        if (prescriptionsToBeCreated.isEmpty() && unsignedPrescriptions.isEmpty()) {
            hbaCard = "";
        } else {
            boolean noMandantFilter = false;
            try {
                cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
                hbaWorkplace = connector.executeCommand(uci, cmd);
                cmd = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"NO_MANDANT_FILTER\"))";
                // Same tenant filter rule as in the signing path.
                noMandantFilter = connector.executeCommand(uci, cmd).equals("X");
                if (hbaWorkplace != null && !hbaWorkplace.trim().isEmpty()) {
                    cmd = "W $$getMandantId^FORPROU(\"" + bsnr + "\",\"" + hbaWorkplace + "\")";
                    hbaMandant = connector.executeCommand(uci, cmd);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING,
                        "Der Parameter zum Arbeitsplatz für die HBA-Signatur konnte nicht gelesen werden.");
            }
            if (hbaWorkplace == null || hbaWorkplace.trim().isEmpty()) {
                hbaWorkplace = String.valueOf(evaClient.getEIO());
                hbaMandant = EHBAAuswahlDialog.selectMandant(evaClient, connector, uci, logger, hbaWorkplace);
            }
            // No tenant stops the whole run.
            if (hbaMandant == null || hbaMandant.isEmpty()) {
                return null;
            }
            EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, connector, uci, logger,
                    evaClient.getMainPanel(), unsignedPrescriptions.size(),
                    KIM.getComfortSignatures(hbaMandant, noMandantFilter), KIM.comfortSignatureRefreshLock);
            String cards;
            // With the filter switched off, the cards are listed without a tenant.
            if (noMandantFilter) {
                cards = auswahlDialog.getCardString("", hbaWorkplace);
            } else {
                cards = auswahlDialog.getCardString(hbaMandant, hbaWorkplace);
            }
            auswahlDialog.showDialog(hbaMandant, hbaWorkplace, cards);
            choice = auswahlDialog.getChoice();
            // Unlike the signing path, no card choice still continues; then only already signed
            // prescriptions are sent in the foreground.
            if (choice == null) {
                // keine Karte ausgewählt
                hbaCard = "";
            } else {
                if (choice.equals("-")) {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                            1, "eRezept", subtitle,
                            "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
                    return null;
                } else if (choice.isEmpty()) {
                    return null;
                } else {
                    String[] choiceSplit = choice.split("&", 4);
                    if (choiceSplit.length < 4) {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                1, "eRezept", subtitle,
                                "Die Signatur wird abgebrochen, da die Karteninformationen " + "unvollständig sind.");
                        return null;
                    }
                    // The last part of the choice is the card data.
                    hbaCard = choiceSplit[3];

                    // HBA prüfen
                    if (!selectedPrescriptions.isEmpty()) {
                        ERezept eRezept = selectedPrescriptions.get(0);
                        Arzteintrag rezeptEintrag = eRezept.getArzteintrag();
                        if (rezeptEintrag == null) {
                            logger.log(Level.WARNING, "eRezept: Beim ausgewählten eRezept ist kein Arzteintrag hinterlegt");
                            return null;
                        } else {
                            // All selected prescriptions are checked, including those that only
                            // need sending.
                            Arzteintrag checkedEntry = checkArzteintrag(hbaCard, selectedPrescriptions);
                            if (checkedEntry == null) {
                                return null;
                            }
                            String newLanr = checkedEntry.getArztlanr();
                            String newQuali = checkedEntry.getArztquali();
                            String newName = checkedEntry.getArztname();
                            String newFach = checkedEntry.getArztfach();

                            String rezeptLanr = rezeptEintrag.getArztlanr();
                            String rezeptQuali = rezeptEintrag.getArztquali();
                            String rezeptName = rezeptEintrag.getArztname();
                            if ((newLanr != null && newLanr.matches("\\d{9}") && rezeptLanr != null && !newLanr.
                                    equals(rezeptLanr))
                                    || (newQuali != null && rezeptQuali != null && !newQuali.equals(rezeptQuali))
                                    || (newName != null && rezeptName != null && !newName.equals(rezeptName))
                            ) {
                                // Replaced prescriptions that were already signed move back to the
                                // unsigned list so they are signed again with the new doctor data.
                                List<ERezept> prescriptionsWithReplacedLanr
                                        = replaceArzteintrag(selectedPrescriptions, newLanr, newQuali, newName, newFach);
                                for (ERezept rezept : prescriptionsWithReplacedLanr) {
                                    if (signedPrescriptions.contains(rezept)) {
                                        signedPrescriptions.remove(rezept);
                                        unsignedPrescriptions.add(rezept);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Versenden im Hintergrund?
        try {
            // X sends in the background as one server job that creates, signs and sends.
            backgroundParam = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"sendInBackground\"))");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Fehler beim Lesen des Parameters für das Versenden im Hintergrund.");
        }

        if ("X".equals(backgroundParam)) {
            // Versenden im Hintergrund
            if (!selectedPrescriptions.isEmpty() && smcbData != null && !smcbData.isEmpty()) {
                // The background job gets the whole selection and the card chosen above; it needs
                // practice card data to start.
                createSignActivateBackground(selectedPrescriptions, smcbWorkplace, smcbData, hbaCard, separator);
            }
        } else {
            // Versenden im Vordergrund
            // Rezepte erzeugen
            if (!prescriptionsToBeCreated.isEmpty() && smcbData != null && !smcbData.isEmpty()) {
                // Foreground chain: created prescriptions join the unsigned ones, newly signed
                // ones join the signed ones, and all signed ones are sent; each step runs only
                // with the data it needs.
                List<ERezept> createdPrescriptions
                        = createPrescriptions(prescriptionsToBeCreated, smcbWorkplace, smcbData, separator);
                for (ERezept rezept : createdPrescriptions) {
                    unsignedPrescriptions.add(rezept);
                }
            }

            // eRezepte signieren
            if (!unsignedPrescriptions.isEmpty() && choice != null) {
                List<ERezept> newlySignedPrescriptions = signPrescriptions(unsignedPrescriptions, choice);
                for (ERezept rezept : newlySignedPrescriptions) {
                    signedPrescriptions.add(rezept);
                }
            }

            // eRezepte versenden
            if (!signedPrescriptions.isEmpty() && smcbData != null && !smcbData.isEmpty()) {
                activatedPrescriptions = activatePrescriptions(signedPrescriptions, smcbWorkplace, smcbData, separator);
            }
        }

        // Background runs return the empty list created above.
        return activatedPrescriptions;
    }

    /**
     * Deletes the selected prescriptions: sent ones on the e-prescription server, new ones in the
     * local data.
     */
    private class AbortAction extends AbstractAction {
        public AbortAction() {
            putValue(Action.SHORT_DESCRIPTION, "ausgewählte eRezepte vom eRezept-Server löschen");
            putValue(Action.SMALL_ICON,  Icons.getSmallImageIcon("actions", "edit-delete"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String subtitle = "eRezepte löschen";
            String question;
            String type = (String) typeComboBox.getSelectedItem();
            // The question wording depends on whether the sent list is shown.
            if ("gesendete eRezepte".equals(type)) {
                question =  "Wollen Sie die ausgewählten eRezepte wirklich vom eRezept-Server löschen?";
            }
            else {
                question = "Wollen Sie die ausgewählten eRezepte wirklich löschen?";
            }
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eRezept", subtitle, question, "1", false, null);
            // Only answer 2 continues.
            if(!"2".equals(answer)) { //The action was canceled
                return;
            }
            int [] tableRows = sortableTable.getSelectedRows();
            if(tableRows.length <= 0) {
                return;
            }
            try {
                // Leaves the terminal form, like closeForm.
                evaClient.getTerminalPanel().getTerminalFrame().write("\u001bOy\u001bOy");
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal: " + ex.getMessage());
            }
            
            //get the workplaceId from the eRezept-Parameter
            String workplaceId = null;
            String separator = ";;"; //NON-NLS
            String cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))"; //NON-NLS
            try {
                workplaceId = connector.executeCommand(uci, cmd);
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, "Der Parameter zum Arbeitsplatz für das eRezept konnte nicht gelesen werden.");
            }
            // An empty or unreadable workplace parameter falls back to this client's number.
            if (null == workplaceId || workplaceId.trim().isEmpty()) {
                workplaceId = String.valueOf(evaClient.getEIO());
            }
            
            int[] modelRows = new int[tableRows.length];
            
            if ("gesendete eRezepte".equals(type)) {
                String backgroundParam = null;
                List <ERezept> selectedPrescriptions = new ArrayList<>();
                // Sent prescriptions need practice card data; on failure it becomes empty and
                // abortPrescriptions returns before building any command.
                String smcbData = getSmcb(bsnr, workplaceId, subtitle, separator); //First step: get the SMC-B data
                if(smcbData == null) { //An error occurred
                    String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist null.";
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "eRezept", subtitle, message);
                    smcbData = "";
                }
                else if(smcbData.isEmpty()) { //An error occurred
                    String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist leer.";
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "eRezept", subtitle, message);
                    smcbData = "";
                }
                else if(smcbData.startsWith("-1000>>")) { //An error occurred
                    smcbData = "";
                }
                else if (!smcbData.startsWith("0>>>>")) {   //Without error the result starts with "0>>>>"
                    smcbData = "";
                }
                else if(smcbData.length()<=5) {
                    smcbData = "";
                }
                else {
                    smcbData = smcbData.substring(5);
                }
                
                for (int i = 0; i < tableRows.length; i++) {
                    modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                    ERezept eRezept = tableModel.getRezeptAt(modelRows[i]);
                    selectedPrescriptions.add(eRezept);
                }  
                
                //Next step: read the flag "deleteInBackground", i.e. if "X" then the prescriptions are deleted in the background
                try {
                    backgroundParam = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"deleteInBackground\"))"); //NON-NLS
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Lesen des Parameters für das Löschen im Hintergrund.");
                }       
                
                if("X".equals(backgroundParam)) {
                    abortPrescriptions(selectedPrescriptions, workplaceId, smcbData, separator, true)  ;
                } else {
                    abortPrescriptions(selectedPrescriptions, workplaceId, smcbData, separator, false)  ;
                }               
            }
            else if ("neue eRezepte".equals(type)) {
                StringBuilder sbIndices = new StringBuilder();
                for (int i = 0; i < tableRows.length; i++) {
                    modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                    ERezept eRezept = tableModel.getRezeptAt(modelRows[i]);
                    if (sbIndices.length() > 0) {
                        sbIndices.append(",");
                    }   
                    sbIndices.append(eRezept.getDbIndex());
                } 
                cmd = "D deleteErp^FORPROU(\"" + sbIndices.toString() + "\")"; //NON-NLS
                try {
                    connector.executeCommand(uci, cmd);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Ausführen eines Befehls: " + ex.getMessage());
                }
            }             
        }
    }

    private class PrintQrAction extends AbstractAction {
        public PrintQrAction() {
          putValue(Action.SHORT_DESCRIPTION, "QR-Code zu ausgewählten eRezepten drucken");
          putValue(Action.SMALL_ICON,  Icons.getSmallImageIcon("actions", "document-print"));
          putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-print"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            StringBuilder sbIndices = new StringBuilder();
            List<ERezept> selectedPrescriptions;
            
            int [] tableRows = sortableTable.getSelectedRows();
            if(tableRows.length <= 0) {
                return;
            }
            
            String workplaceId = String.valueOf(evaClient.getEIO());
            
            int[] modelRows = new int[tableRows.length];
            selectedPrescriptions = new ArrayList<>();
            for (int i = 0; i < tableRows.length; i++) {
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                ERezept eRezept = tableModel.getRezeptAt(modelRows[i]);
                if (!sbIndices.isEmpty()) {
                    sbIndices.append(",");
                }  
                sbIndices.append(eRezept.getDbIndex());
                selectedPrescriptions.add(eRezept);
            }  
            //Dialog, in dem der Drucker ausgewählt wird
            PrintQrDialog dialog = new PrintQrDialog(selectedPrescriptions);
            dialog.showComponents();
            if(!dialog.isSaved()){
                return;
            }
            
            //Aufruf des FORPROU am server
            String cmd = "W $$callJobPrintQR^FORPROU(\"" + workplaceId + "\",\"" + sbIndices.toString() + "\",\"" + evaClient.getEvaRandomID() + "\")"; //NON-NLS
            try {
                connector.executeCommand(uci, cmd);
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Zugriff auf die Datenbank: " + ex.getMessage();
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "eRezept", "QR-Code drucken", message);
                logger.log(Level.WARNING, message);
            }  
        }
    }
    
    private class PrintQrDialog extends JDialog {
        
        private List<ERezept> eRezepte;
        private String selectedChannel;
        private JComboBox cmbPrinter;
        private boolean saved;                

        public PrintQrDialog(List<ERezept> eRezepte) {
            super(evaClient.getMainFrame(), true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.eRezepte = eRezepte;
        }
        
        /**
        * shows the dialog with all elements
        */
        public void showComponents() {
            if (eRezepte.isEmpty()){
                return;
            }
            String title = "QR-Code drucken";

            this.setTitle(title);
            saved = false;
            
            String separator = ";;";
            ERezept eRezept = eRezepte.get(0);
            String printers, channelRezept = eRezept.getPrinter();
            String [] printersSplit;
            try {
                printers = connector.executeCommand(uci, "W $$getPrinters^FORPROU()");
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.WARNING, ex.getMessage());
                return;
            }
            printersSplit = printers.split(separator); 
            JLabel lblPrinter = new JLabel("Drucker für QR-Code:");          
            lblPrinter.setDisplayedMnemonic(KeyEvent.VK_D);
            cmbPrinter = new JComboBox<>();
            lblPrinter.setLabelFor(cmbPrinter);
            cmbPrinter.addItem("");
            for(String printer : printersSplit) {
                String [] printerSplit = printer.split("\\$&");
                String channel = printerSplit[0];
                cmbPrinter.addItem(channel);
                if(channel.equals(channelRezept)) {
                    cmbPrinter.setSelectedItem(channel);
                }
            }
   
            // Configure button panel
            Action cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);

            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);

            Action printAction = new PrintAction();
            JButton printButton = new JButton(printAction);

            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            rootPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            rootPane.getActionMap().put("ENTER", printAction);

            rootPane.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", cancelAction);

            // Build dialog
            JPanel formPanel = new JPanel(new MigLayout());

            formPanel.add(lblPrinter);
            formPanel.add(cmbPrinter);

            ButtonPanel buttonPanel = new ButtonPanel();

            buttonPanel.setAlignment(SwingConstants.RIGHT);
            buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
            buttonPanel.add(printButton, "AFFIRMATIVE");
            buttonPanel.add(cancelButton, "CANCEL");

            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            // Build dialog
            this.add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            pack();

            // Add FocusPolicy
            JComponent[] comp = { cmbPrinter, printButton, cancelButton };

            util.Misc.setFocusOrder(this, comp);
            util.Misc.setMoveDefaultButton(this, printButton, new JComponent[] { cancelButton });

            // disable print button if no printer is selected
            cmbPrinter.addItemListener((ItemEvent e) -> printButton.setEnabled(cmbPrinter.getSelectedItem() != null && !cmbPrinter.getSelectedItem().toString().isEmpty()));

            final Object selectedItem = cmbPrinter.getSelectedItem();
            if (selectedItem == null || selectedItem.toString().isEmpty()) {
              printButton.setEnabled(false);
              cmbPrinter.requestFocusInWindow();
            }
            setLocationRelativeTo(evaClient.getMainFrame());
            this.setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
            this.setVisible(true);
        }   
        
        public String getSelectedChannel(){
            return selectedChannel;
        }
        
        public boolean isSaved(){
            return saved;
        }


        private class CancelAction extends AbstractAction {
            
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                
                putValue(Action.NAME, "Schließen");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
                putValue(Action.SMALL_ICON,  icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                PrintQrDialog.this.dispose();
            }
        } 
        
        private class PrintAction extends AbstractAction {
            
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-print");

            public PrintAction() {
                
                putValue(Action.NAME, "Drucken");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
                putValue(Action.SHORT_DESCRIPTION, "Ausgewählte QR-Codes drucken");
                putValue(Action.SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                // Determine selected channel
                if(cmbPrinter == null) {                        
                    selectedChannel = "";
                    return;
                }
                Object obj = cmbPrinter.getSelectedItem();
                if (null == obj) {
                    selectedChannel = "";
                    return;
                }
                final String printer = (String) obj;
                selectedChannel = printer.split(" ")[0];
                
                Global printerGlobal, versand;
                Globals erpGlobals = new Globals("ERP", new String[]{"active"}); //NON-NLS
                for(ERezept eRezept : eRezepte) {
                    long dbIndex = eRezept.getDbIndex();
                    versand = new Global(new String [] {String.valueOf(dbIndex), "versand"}); //NON-NLS
                    versand.setValue("2"); //NON-NLS
                    erpGlobals.addGlobal(versand);
                    printerGlobal = new Global(new String[]{String.valueOf(dbIndex), "printer"}); //NON-NLS
                    printerGlobal.setValue(selectedChannel);
                    erpGlobals.addGlobal(printerGlobal);
                }  
                try {
                    connector.setGlobals(uci, erpGlobals);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                    return;
                } 
                
                saved = true;
                PrintQrDialog.this.dispose();
            }
        }
    }

    public String getSmcb(String bsnr, String workplaceId, String subtitle, String separator)
    {
        String cmd = "W $$callGetSmcb^FORPAUT(\"" + quoteArgument(workplaceId) + "\",\"" + quoteArgument(bsnr) + "\")";
        
        final String result = executeWithSwingWorker(cmd, "Abfragen der SMC-B-Karten", "SMC-B-Karten werden abgerufen ...");
        
        if (result == null)
        {
            return "-1>>Fehler beim Abfragen der SMC-B-Karten: Die Antwort ist null.";
        }

        if (result.isEmpty())
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Die Antwort ist leer.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
            return "-1>>" + message;
        }
        
        if (!result.startsWith("0>>>>"))
        {
            String[] resultSplit = result.split(">>");
            String message = (resultSplit.length > 1) ? resultSplit[1] : resultSplit[0];
            
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Abfragen der SMC-B-Karten: " + message, "<br>", 60) + "</html>");
            return result;
        }
        
        //Das Präfix "0>>>>" entfernen
        String data = result.substring(5);
        String[] resultSplit = data.split(separator);

        if (resultSplit.length < 6)
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Die Daten zu den gefundenen Karten sind unvollständig: " + data;
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-2>>" + message;
        }

        String timeouts = resultSplit[0];
        String sds = resultSplit[1];
        String p12File = resultSplit[2];
        String passwort = resultSplit[3];
        String debug = resultSplit[4];
        String cards = resultSplit[5];

        String selectedCard;
        String[] cardsSplit = cards.split(">>");
        if (cardsSplit.length > 1)
        {
            List<String> listSmcb = new ArrayList<>();
            List<String> listCards = new ArrayList<>();
            for (String cardString : cardsSplit)
            {
                String[] cardData = cardString.split("<<");
                if (cardData.length > 4)
                {
                    listCards.add(cardString);
                }
                if (cardData.length > 6)
                {
                    String pinstatus = translatePinStatus(cardData[4]);
                    String context = cardData[6];

                    String[] contextSplit = context.split("\\$&");
                    if (contextSplit.length > 4)
                    {
                        listSmcb.add(cardData[2] + " (" + contextSplit[4] + ") " + pinstatus);
                    }
                    else
                    {
                        listSmcb.add(cardData[2] + " (BSNR unbekannt) " + pinstatus);
                    }
                }
                else if (cardData.length > 4)
                {
                    listSmcb.add(cardData[2] + " " + translatePinStatus(cardData[4]));
                }
            }

            int selectedValue = EvaListDialog.getInstance(this.evaClient).showDialog(null, null, subtitle, "Bitte wählen Sie eine SMC-B", false, false, "Auswählen", listSmcb.size(), 1, listSmcb);

            if (selectedValue == -1)
            {
                return "-1000>>Es wurde keine Karte ausgewählt";
            }

            selectedCard = listCards.get(selectedValue);
        }
        else
        {
            //Die einzige Karte übernehmen
            selectedCard = cardsSplit[0];
        }

        String[] cardData = selectedCard.split("<<");
        if (cardData.length < 7)
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Die Daten der ausgewählten Karte sind unvollständig: " + selectedCard;
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-3>>" + message;
        }
        String cardHandle = cardData[0];
        if (cardHandle == null || cardHandle.isEmpty())
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Es wurde kein Kartenhandle gefunden.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-4>>" + message;
        }
        
        String context = cardData[6];
        if (context == null || context.isEmpty())
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Der Aufrufkontext der ausgewählten Karte wurde nicht gefunden.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-4>>" + message;
        }
        String[] contextSplit = context.split("\\$&");
        if (contextSplit.length < 2)
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Der Aufrufkontext der ausgewählten Karte ist unvollständig: " + context;
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-4>>" + message;
        }

        String mandant = contextSplit[0];
        String clientSystem = contextSplit[1];
        String pinstatus = cardData[4];

        //Wenn die Karte nicht verifiziert ist, muss die PIN der SMC-B jetzt eingegeben werden
        if (!"VERIFIED".equals(pinstatus))
        {
            //Höchstens drei Versuche, solange die PIN noch verifizierbar ist
            for (int i = 1; i < 4; i++)
            {
                if (pinstatus != null && !"VERIFIABLE".equals(pinstatus))
                {
                    break;
                }

                String answer = EvaJnaDialog.getInstance(this.evaClient).showDialog(null, null, "eRezept", subtitle, "<html>Es muss zusätzlich die PIN <b>des Praxisausweises (SMC-B)</b> eingegeben werden.<br>Wollen Sie die PIN für die SMC-B jetzt eingeben?</html>", "1", false, null);

                if (!"2".equals(answer))
                {
                    return "-1000>>Die Eingabe der PIN wurde abgebrochen";
                }

                cmd = "W $$callVerifyPin^FORPAUT(\"" + quoteArgument(workplaceId) + "\",\""
                        + quoteArgument(selectedCard) + "\",\"" + quoteArgument(timeouts) + "\",\""
                        + quoteArgument(clientSystem) + "\",\"" + quoteArgument(sds) + "\",\"" + quoteArgument(p12File) + "\",\""
                        + quoteArgument(passwort) + "\",\"" + quoteArgument(debug) + "\",\"0\")";

                String verifyResult = executeWithSwingWorker(cmd, "Verifizieren der SMC-B-PIN", "SMC-B-PIN wird verifiziert ...");

                if (verifyResult == null)
                {
                    final String message = "Fehler bei der PIN-Verifikation: Die Antwort ist null.";
                    EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                    return "-6>>" + message;
                }

                if (verifyResult.isEmpty())
                {
                    final String message = "Fehler bei der PIN-Verifikation: Die Antwort ist leer.";
                    EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                    return "-6>>" + message;
                }

                if (!verifyResult.startsWith("0>>>>"))
                {
                    resultSplit = verifyResult.split(">>");
                    String message = "Fehler bei der PIN-Verifikation: " + ((resultSplit.length > 1) ? resultSplit[1] : resultSplit[0]);

                    EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
                    return verifyResult;
                }

                //Das Präfix "0>>>>" entfernen
                verifyResult = verifyResult.substring(5);
                EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Ergebnis der PIN-Eingabe: " + translatePinStatus(verifyResult));

                if ("OK".equals(verifyResult))
                {
                    pinstatus = "VERIFIED";
                }
                else if ("REJECTED".equals(verifyResult))
                {
                    pinstatus = "VERIFIABLE";
                }
                else
                {
                    //weitere Abbruchgründe
                    pinstatus = verifyResult;
                }
            }

            if (!"VERIFIED".equals(pinstatus))
            {
                EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "PIN-Eingabe war nicht erfolgreich: " + translatePinStatus(pinstatus));
            }

            //Geänderten PIN-Status in die Kartendaten zurückschreiben
            cardData[4] = pinstatus;
            StringBuilder sbCard = new StringBuilder();
            for (String cardPiece : cardData)
            {
                sbCard.append(cardPiece).append("<<");
            }
            selectedCard = sbCard.toString();
        }

        return "0>>>>" + mandant + separator + clientSystem + separator + timeouts + separator + sds + separator + p12File + separator + passwort + separator + debug + separator + selectedCard;
    }
    
    /** Verdoppelt Anführungszeichen, damit der Wert innerhalb eines M-String-Literals steht. */
    private static String quoteArgument(Object value)
    {
        return String.valueOf(value).replace("\"", "\"\"");
    }
    
    public String translatePinStatus(String pinstatus)
    {
        if (pinstatus == null)
        {
            return "";
        }

        String pinStatusTranslated;
        if ("OK".equals(pinstatus))
        {
            pinStatusTranslated = "Ok";
        }
        else if ("VERIFIED".equals(pinstatus))
        {
            pinStatusTranslated = "Ok";
        }
        else if ("VERIFIABLE".equals(pinstatus))
        {
            pinStatusTranslated = "PIN-Eingabe erforderlich";
        }
        else if ("BLOCKED".equals(pinstatus))
        {
            pinStatusTranslated = "Karte ist gesperrt";
        }
        else if ("NOWBLOCKED".equals(pinstatus))
        {
            pinStatusTranslated = "Karte ist jetzt gesperrt";
        }
        else if ("WASBLOCKED".equals(pinstatus))
        {
            pinStatusTranslated = "Karte war bereits gesperrt";
        }
        else if ("REJECTED".equals(pinstatus))
        {
            pinStatusTranslated = "PIN war falsch, Neueingabe";
        }
        else
        {
            pinStatusTranslated = pinstatus;
        }
        return pinStatusTranslated;
    }
    
    public String executeWithSwingWorker(String cmd, String description, String progressDialogDescription)
    {
        SwingWorker worker = new SwingWorker<String, Void>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                return connector.executeCommand(uci, cmd);
            }

            @Override
            protected void done()
            {
                String retVal = null;
                String errorMessage = null;

                try
                {
                    retVal = get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    logger.log(Level.FINE, "Abbruch beim " + description);
                }
                catch (ExecutionException ex)
                {
                    logger.log(Level.WARNING, "Fehler beim " + description + ": " + ex.getMessage());
                    errorMessage = ex.getMessage();
                }
                finally
                {
                    firePropertyChange("PROGRESS", null, 100);
                    firePropertyChange("RESULT", null, retVal);

                    if (errorMessage != null)
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 1, "eRezept", description, "<html>Beim " + description + " ist ein Fehler aufgetreten:<br><br>" + PluginUtilities.formatWithTextWith(errorMessage, "<br>", 60) + "</html>");
                    }
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(this.evaClient, worker, evaClient.getMainPanel(), null, true, Collections.emptyList(), true, "eRezept", description, progressDialogDescription);

        worker.firePropertyChange("INDETERMINATE", null, true);

        this.tableModel.fireTableDataChanged();
        return (String) progressDialog.showDialog();
    }
    
    /** Methode, die die übergebenen Merkliste-Einträge in eRezepte umwandelt.
     * 
     * @param prescriptionsToBeCreated Merkliste-Einträge, aus denen eRezepte erstellt werden sollen
     * @param workplaceId Workplace-ID
     * @param smcbData Daten der SMC-B-Karte, u.a. mit Mandant und Clientsystem des Aufrufkontexts
     * @param separator Zeichenkette, die verwendet wird, um die Daten der SMC-B-Karte aufzusplitten
     * @return die erfolgreich erstellten eRezepte
     */
    public List<ERezept> createPrescriptions(List<ERezept> prescriptionsToBeCreated, String workplaceId, String smcbData, String separator)
    {
        if (prescriptionsToBeCreated.isEmpty())
        {
            return Collections.EMPTY_LIST;
        }
        
        List<ERezept> createdPrescriptions = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        final String subtitle = "Erstellen von eRezepten";
        
        String[] smcbSplit = smcbData.split(separator);

        if (smcbSplit.length < 8)
        {
            final String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Daten zu den gefundenen Karten sind unvollständig.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
            return Collections.EMPTY_LIST;
        }

        String mandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        String cardHandle = cardSplit[0];
        String cardVersion;
        if (cardHandle == null || cardHandle.isEmpty())
        {
            final String message = "Fehler bei der Abfrage der Authentisierungsdaten: Das Kartenhandle wurde nicht gefunden.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
            return Collections.EMPTY_LIST;
        }
        if (cardSplit.length > 10)
        {
            cardVersion = cardSplit[10];
        }
        else
        {
            cardVersion = "";
        }
        
        for (ERezept eRezept : prescriptionsToBeCreated)
        {
            if (sbIndices.length() > 0) sbIndices.append(",");
            sbIndices.append(eRezept.getDbIndex());
        }
                
        String cmd = "W $$callCreateErp^FORPROU(\"" + quoteArgument(this.bsnr) + "\",\"" + quoteArgument(this.lanr) + "\",\"" + quoteArgument(workplaceId) + "\",\"" + quoteArgument(cardHandle) + "\",\"" 
                + quoteArgument(mandant) + "\",\"" + quoteArgument(clientSystem) + "\",\"" + quoteArgument(timeouts) + "\",\"" + quoteArgument(p12File) + "\",\"" + quoteArgument(passwort) + "\",\"" + quoteArgument(debug) + "\",\"" 
                + quoteArgument(sbIndices.toString()) + "\",\"" + quoteArgument(evaClient.getDokumentationsKuerzel()) + "\",\"" + quoteArgument(sds) + "\",\"" + quoteArgument(cardVersion) + "\")";
        
        String positions = executeWithSwingWorker(cmd, "Erstellen von eRezepten", "eRezepte werden erstellt ...");
        
        if (positions == null)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Fehler beim Erstellen von eRezepten: Die Antwort ist null.");
            return Collections.EMPTY_LIST;
        }
        
        if (positions.isEmpty())
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Fehler beim Erstellen von eRezepten: Die Antwort ist leer.");
            return Collections.EMPTY_LIST;
        }
        
        if (!positions.startsWith("0>>>>"))
        {
            String[] positionsSplit = positions.split(">>");
            String message = (positionsSplit.length > 1 ? positionsSplit[1] : positionsSplit[0]);
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Erstellen von eRezepten: " + message, "<br>", 60) + "</html>");
            return Collections.EMPTY_LIST;
        }
        
        if (positions.length() < 5)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Fehler beim Erstellen von eRezepten: Die Antwort ist zu kurz: " + positions);
        }
        
        //Das Prefix "0>>>>" entfernen
        positions = positions.substring(5);
        
        List<Integer> listPositions = new ArrayList<>();        
        String[] positionsArray = positions.split(",");
        
        for (String positionString : positionsArray)
        {
            if (positionString.matches("\\d+"))
            {
                //Nur, wenn ein gültiger Index vorliegt ...
                int position = Integer.parseInt(positionString) - 1;
                listPositions.add(position);
            }
        }
        
        for (int position : listPositions)
        {
            createdPrescriptions.add(prescriptionsToBeCreated.get(position));
        }
        
        return createdPrescriptions;
        
    }
    
    /** Methode, um die übergebenen eRezepte mit dem ausgewählten HBA zu signieren.
     * 
     * @param unsignedPrescriptions die zu signierenden eRezepte
     * @param choice Ergebnis der HBA-Auswahl
     * @return die signierten eRezepte
     */
    public List<ERezept> signPrescriptions(List<ERezept> unsignedPrescriptions, String choice)
    {
        if (choice == null)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.");
            return Collections.EMPTY_LIST;
        }
        if (choice.equals("-"))
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
            return Collections.emptyList();
        }
        if (choice.isEmpty())
        {
            return Collections.emptyList();
        }
        
        String[] choiceSplit = choice.split("&", 4);
        if (choiceSplit.length < 4)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da die Karteninformationen unvollständig sind.");
            return Collections.emptyList();
        }
        
        String hbaCard = choiceSplit[3];
        
        SwingWorker signWorker = new SwingWorker<List<ERezept>, Void>()
        {
            @Override
            protected List<ERezept> doInBackground() throws Exception
            {
                if (choiceSplit[0].equals("einzel") && (choiceSplit.length >= 4))
                {
                    return signPrescriptionsSingle(hbaCard, unsignedPrescriptions);
                }
                else if (choiceSplit[0].equals("komfort") && (choiceSplit.length >= 2))
                {
                    String userID = choiceSplit[1];
                    return signWithComfortSignature(userID, unsignedPrescriptions);
                }
                else
                {
                    String message = "Die Auswahl des HBA ist ungültig";
                    logger.log(Level.WARNING, message);
                    throw new Exception(message);
                }
            }

            @Override
            protected void done()
            {
                List<ERezept> retVal = new ArrayList<>();
                String errorMessage = null;

                try
                {
                    retVal = get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    logger.log(Level.FINE, "Abbruch bei der Signatur von eRezepten");
                }
                catch (ExecutionException ex)
                {
                    logger.log(Level.WARNING, "Fehler bei der Signatur von eRezepten: " + ex.getMessage());
                    errorMessage = ex.getMessage();
                }
                finally
                {
                    firePropertyChange("PROGRESS", null, 100);
                    firePropertyChange("RESULT", null, retVal);

                    if (errorMessage != null)
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 1, "eRezept", "eRezepte signieren", "<html>Beim Signieren von eRezepten ist ein Fehler aufgetreten:<br><br>" + PluginUtilities.formatWithTextWith(errorMessage, "<br>", 60) + "</html>");
                    }
                }
            }
        };

        ProgressDialog signDialog = new ProgressDialog(this.evaClient, signWorker, evaClient.getMainPanel(), null, true, Collections.emptyList(), true, "eRezept", "Dokumente signieren", unsignedPrescriptions.size() > 1 ? (unsignedPrescriptions.size() + " eRezepte werden signiert...") : "Ein eRezept wird signiert...");

        signWorker.firePropertyChange("INDETERMINATE", null, true);

        return (List<ERezept>) signDialog.showDialog();
    }

	private Arzteintrag checkArzteintrag(String card, List<ERezept> erezepte) {
		if (erezepte == null || erezepte.isEmpty()) {
			return null;
		}
		Arzteintrag eintragRezept = erezepte.get(0).getArzteintrag();

		String[] cardSplit = card.split("<<");
		if (cardSplit.length <= 8) {
			String message = "Es können keine LANRs überprüft werden, da die Karteninformationen unvollständig sind.";
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "eRezepte signieren",
				message);
			return eintragRezept;
		}
		String cardHolderName = cardSplit[2];
		String iccsn = cardSplit[8];
		if (iccsn == null || iccsn.isEmpty()) {
			String message = "Es können keine LANRs überprüft werden, da die ICCSN des eHBA nicht übermittelt wurde.";
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "eRezepte signieren",
				message);
			return eintragRezept;
		}

		try {
			String iccsnEscaped = MumpsHelper.escapeQuotationMarks(iccsn);
			// die beim eHBA hinterlegten Daten für die ICCSN werden ausgelesen:
			String cardLanr = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANR\"))");
			String cardLanr2 = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANR2\"))");
			String cardLanr3 = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANR3\"))");
			String cardQuali = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANRQUAL\"))");
			String cardFach = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"ARZTFACH\"))");
			String cardAkzString = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"akzList\"))");
			String cardValidity = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"validity\"))");

			List<String> cardLanrList = new ArrayList<>();
				if (cardLanr != null && cardLanr.matches("\\d{9}")) {
					cardLanrList.add(cardLanr);
				}
				if (cardLanr2 != null && cardLanr2.matches("\\d{9}")) {
					cardLanrList.add(cardLanr2);
				}
				if (cardLanr3 != null && cardLanr3.matches("\\d{9}")) {
					cardLanrList.add(cardLanr3);
				}
				String[] akzArray = cardAkzString.split("-");
				List<String> akzList = new ArrayList<>();
				for (String akz : akzArray) {
					if (akz != null && !akz.isEmpty()) {
						akzList.add(akz);
					}
				}

				if (cardLanrList.isEmpty()) {
					List<String> lanrListRezept = new ArrayList<>();
					lanrListRezept.add(eintragRezept.getArztlanr());
					List<String> possibleLANR = new ArrayList<>();
					if (lanrMap.get(uci) != null) {
						for (Arzteintrag eintrag : lanrMap.get(uci)) {
							String la = eintrag.getArztlanr();
							if (la != null && la.matches("\\d{9}")) {
								possibleLANR.add(la);
							}
						}
					}
					HbaEntryEditor hbaEntryEditor = new HbaEntryEditor(evaClient, uci, logger,
						uci + " - HBA-Zuordnung bearbeiten");
					String contextString = "Beim eHBA mit der Seriennummer " + iccsn + " ist keine LANR hinterlegt.";
					hbaEntryEditor.showComponents(contextString, possibleLANR, new HbaEntry(cardHolderName,
						lanrListRezept, akzList, cardValidity, iccsn, eintragRezept.getArztquali(), eintragRezept.getArztfach()));
					HbaEntry selectedEntry = hbaEntryEditor.getSelectedHbaEntry();
					if (selectedEntry == null) {
						return null;
					}
					cardLanrList = selectedEntry.getLanrList();
					cardQuali = selectedEntry.getQualifikation();
					cardFach = selectedEntry.getFachbezeichnung();
				}
				if (cardLanrList == null || cardLanrList.isEmpty()) {
					String message = "<html>Die LANR kann nicht überprüft werden, da keine gültige LANR des eHBA " +
						"eingetragen ist.<br>Sie können eine LANR bei dem HBA hinterlegen mit dem Befehl ==>HBA</html>";
					EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
						null, 1, "eRezept",
						"eRezepte signieren", message);
					return null;
				}

			if (cardLanrList.isEmpty() || cardQuali == null) {
				return eintragRezept;
			}
			boolean cardDataAgree = true; // wird false, wenn die LANR vom eHBA bei einem Rezept nicht vorkommt,
														// die Qualifikation oder der Name nicht stimmt

			// Daten des Rezepts, die nicht mit den gespeicherten Daten vom HBA übereinstimmen:
			String rezeptLanr = null;
			String rezeptQuali = null;
			String rezeptName = null;
			for (ERezept erezept : erezepte) {
				Arzteintrag arzteintrag = erezept.getArzteintrag();
				if (arzteintrag != null &&
						(!cardLanrList.contains(arzteintrag.getArztlanr()) || !cardQuali.equals(arzteintrag.getArztquali()))) {
					cardDataAgree = false;
					rezeptLanr = arzteintrag.getArztlanr();
					rezeptQuali = arzteintrag.getArztquali();
					rezeptName = arzteintrag.getArztname();
				}
				else if (arzteintrag != null && cardQuali.equals("1") && !cardHolderName.equals(arzteintrag.getArztname())) {
					rezeptLanr = arzteintrag.getArztlanr();
					rezeptQuali = arzteintrag.getArztquali();
					rezeptName = arzteintrag.getArztname();
					// bei Qualifikation 1 wird überprüft, ob der Vor- und Nachname auf dem Rezept mit den Daten der Karte übereinstimmt
					if (rezeptName != null) {
						String[] cardHolderNameArray = cardHolderName.split(" ");
						if (cardHolderNameArray.length > 0 &&
								(!rezeptName.contains(cardHolderNameArray[0]) ||
								 !rezeptName.contains(cardHolderNameArray[cardHolderNameArray.length-1]))) {
							cardDataAgree = false;
						}
					}
				}
			}

			if (rezeptLanr == null) {
				rezeptLanr = "";
			}
			if (rezeptQuali == null) {
				rezeptQuali = "";
			}
			if (rezeptName == null) {
				rezeptName = "";
			}
			if (cardDataAgree) {
				return eintragRezept;
			}
			else { // die Daten vom HBA stimmen nicht mit denen des Rezepts überein
				String cardQualifikation = mapQualifikation.get(cardQuali);
				if (cardQualifikation == null) {
					cardQualifikation = "";
				}
				String rezeptQualifikation = mapQualifikation.get(rezeptQuali);
				if (rezeptQualifikation == null) {
					rezeptQualifikation = "";
				}
				StringBuilder sbLanr = new StringBuilder();
				for (String la : cardLanrList) {
					if (!sbLanr.isEmpty()) {
						sbLanr.append(", ");
					}
					sbLanr.append(la);
				}
				String message = "<html>Die beim ausgewählten eHBA hinterlegten Daten<br>"
					+ sbLanr.toString() + " " + cardHolderName + ", " + cardQualifikation + "<br>"
					+ "stimmen nicht überein mit den Daten in den Rezepten<br>" + rezeptLanr + " "
					+ rezeptName + ", " + rezeptQualifikation + "<br>Wie wollen Sie vorgehen?";

				List<String> listChoices = new ArrayList<>();
				listChoices.add("Signatur abbrechen");
				for (String la : cardLanrList) {
					listChoices.add("Daten auf den Rezepten ersetzen durch " + la + " " + cardHolderName
							+ " und mit dem ausgewählten eHBA signieren");
				}

				int selectedValue = EvaListDialog.getInstance(evaClient).showDialog(null,
					null, "LANR überprüfen", message, false, false, "Auswählen", listChoices.size(),
					1, listChoices);
				if (selectedValue <= 0) {
					return null;
				}
				cardLanr = cardLanrList.get(selectedValue - 1);
				return new Arzteintrag(eintragRezept.getIndex(), cardHolderName, cardLanr, cardFach, cardQuali);
			}

		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Überprüfen der LANR: " + ex.getMessage();
			logger.log(Level.WARNING, message);
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "LANR überprüfen",
				message);
			return null;
		}
	}

	/**
	 * Ersetzt den Arzteintrag zu einem ERezept.
	 * 
	 * @param erezepte ERezept Dokumente, deren Arzteintrag ersetzt werden soll
	 * @param lanr neue LANR
	 * @param qual neue Qualifikation
	 * @param name neuer Arztname
	 * @param fach neue Fachbezeichnung
	 * @return Liste der ERezept Dokumente, deren Arzteintrag ersetzt wurde
	 */
	private List<ERezept> replaceArzteintrag(List<ERezept> erezepte, String lanr, String qual, String name,
			String fach) {
		List<ERezept> replacedERezepte = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        for (ERezept erezept : erezepte) {
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(String.valueOf(erezept.getDbIndex()));
        }

		String logMessage = "eRezept: Ersetze Arzteintrag durch " + lanr + ", " + qual + ", "
				+ name + ", " + fach;
		logger.log(Level.FINE, logMessage);
        try {
            String positions = connector.executeCommand(uci, "W $$replaceArzteintrag^FORPROU(\""
					+ sbIndices.toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(lanr)  + "\",\""
					+ MumpsHelper.escapeQuotationMarks(qual) + "\",\"" + MumpsHelper.escapeQuotationMarks(name)
					+ "\",\"" + MumpsHelper.escapeQuotationMarks(fach) + "\")");
            if (positions == null) {
                String message = "Fehler beim Vergleichen oder Ersetzen der LANR: Die Antwort ist null.";
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
					null, 1, "eRezept", "LANR ersetzen",
					"<html>Beim Überprüfen von LANRs ist ein Fehler aufgetreten:<br><br>"
						+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            } else if (positions.isEmpty()) {
                String message = "Fehler beim Vergleichen oder Ersetzen der LANR: Die Antwort ist leer.";
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
					null, 1, "eRezept", "LANR ersetzen",
					"<html>Beim Ersetzen von LANRs ist ein Fehler aufgetreten:<br><br>"
						+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            } else if (!positions.startsWith("0>>>>")) {
                String[] positionsSplit = positions.split(">>");
                String message = positionsSplit.length < 2 ? positionsSplit[0] : positionsSplit[1];
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
					null, 1, "eRezept", "LANR ersetzen",
					"<html>Beim Ersetzen von LANRs ist ein Fehler aufgetreten:<br><br>"
						+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            } else {
                positions = positions.substring(5);
                String[] positionsSplit = positions.split(",");
                for (String position : positionsSplit) {
                    if (position.matches("\\d+")) {
                        int pos = Integer.parseInt(position);
                        if (pos <= erezepte.size()) {
                            ERezept erezept = erezepte.get(pos - 1);
                            if (erezept != null) {
								erezept.setLanr(lanr);
								erezept.setArzteintrag(new Arzteintrag(0, name, lanr, fach, qual));
                                replacedERezepte.add(erezept);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Ersetzen der LANR: " + ex.getMessage();
			logger.log(Level.WARNING, message);
            logger.log(Level.WARNING, message);
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "LANR ersetzen", message);
        }
		return replacedERezepte;
	}

	/**
	 * Signiert die ERezepte Dokumente mit dem übergebenen eHBA.
	 * 
	 * @param card Kartendaten des eHBA
	 * @param erezepte Liste der ERezept Dokumente
	 * @return Liste der signierten ERezept Dokumente
	 * @throws IOException bei Kommunikationsfehlern oder einer fehlerhaften Antwort der Signaturfunktion
	 * @throws MumpsExecuteException bei durch SERVER erzeugten Fehlern
	 */
	private List<ERezept> signPrescriptionsSingle(String card, List<ERezept> erezepte)
			throws IOException, MumpsExecuteException {
		List<ERezept> signedERezepte = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        String result;
        int batchStart = 0;
        int batchEnd = 0;
        for (ERezept erezept : erezepte) {
            if (sbIndices.length() > 1700) {
                String cmd = "W $$callSignErp1^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\""
						+ sbIndices.toString() + "\")";
                result = connector.executeCommand(uci, cmd);
                List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte.subList(batchStart, batchEnd));
                signedERezepte.addAll(newlySignedERezepte);
                sbIndices = new StringBuilder();
                batchStart = batchEnd;
            }
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(erezept.getDbIndex());
            batchEnd++;
        }
        if (sbIndices.length() == 0) {
            return Collections.EMPTY_LIST;
        }
        String cmd = "W $$callSignErp1^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\""
				+ sbIndices.toString() + "\")";
        result = connector.executeCommand(uci, cmd);
        List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte.subList(batchStart, batchEnd));
        signedERezepte.addAll(newlySignedERezepte);
		return signedERezepte;
	}

	/**
	 * Signiert die ERezepte Dokumente mit einer Komfortsignatur.
	 * 
	 * @param comfortSignatureUUID UUID der Komfortsignatur als String
	 * @param erezepte Liste der ERezept Dokumente
	 * @return Liste der signierten ERezept Dokumente
	 * @throws IOException bei Kommunikationsfehlern oder einer fehlerhaften Antwort der Signaturfunktion
	 * @throws MumpsExecuteException bei durch SERVER erzeugten Fehlern oder fehlenden Daten zur Komfortsignatur
	 */
	private List<ERezept> signWithComfortSignature(String comfortSignatureUUID, List<ERezept> erezepte)
			throws IOException, MumpsExecuteException {
		List<ERezept> signedERezepte = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        String result;
		String mandant = connector.executeCommand(uci, "W $G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"MANDANT\"))");
		if (mandant == null || mandant.isEmpty()) {
			throw new MumpsExecuteException("Der Mandant zur Komfortsignatur " + comfortSignatureUUID
					+ " wurde nicht gefunden");
		}
		String clientSystem = connector.executeCommand(uci, "W $G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CLISYSTM\"))");
		if (clientSystem == null || clientSystem.isEmpty()) {
			throw new MumpsExecuteException("Das Clientsystem zur Komfortsignatur " + comfortSignatureUUID
					+ " wurde nicht gefunden");
		}
		String workplaceId = connector.executeCommand(uci, "W $G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"WPLACEID\"))");
		if (workplaceId == null || workplaceId.isEmpty()) {
			throw new MumpsExecuteException("Der Arbeitsplatz zur Komfortsignatur " + comfortSignatureUUID
					+ " wurde nicht gefunden");
		}
		String card = connector.executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CARD\")))");
		if (card == null || card.isEmpty()) {
			throw new MumpsExecuteException("Die Kartendaten zur Komfortsignatur " + comfortSignatureUUID
					+ " wurden nicht gefunden");
		}
        int batchStart = 0;
        int batchEnd = 0;
        for (ERezept erezept : erezepte) {
            if (sbIndices.length() > 1700) {
                String cmd = "W $$callSignErp2^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(mandant) + "\",\""
						+ MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
						+ MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\""
						+ MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices + "\")";
                result = connector.executeCommand(uci, cmd);
                List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte.subList(batchStart, batchEnd));
                signedERezepte.addAll(newlySignedERezepte);
                sbIndices = new StringBuilder();
                batchStart = batchEnd;
            }
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(erezept.getDbIndex());
            batchEnd++;
        }
        if (sbIndices.length() == 0) {
            return Collections.EMPTY_LIST;
        }
		String cmd = "W $$callSignErp2^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(mandant) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices + "\")";
		result = connector.executeCommand(uci, cmd);
		List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte.subList(batchStart, batchEnd));
		signedERezepte.addAll(newlySignedERezepte);
		return signedERezepte;
	}

	/**
	 * Wertet das Ergebnis der Callouts callSignErp1 und callSignErp2 aus.
	 * 
	 * @param result Ergebnis, welches vom Callout zurückgegeben wird
	 * @param erezepte Liste der ERezept Dokumente
	 * @return Liste der erfolgreich signierten ERezept Dokumente
	 * @throws IOException wenn die Antwort null, leer oder eine Fehlermeldung ist
	 */
	private List<ERezept> processSigningResult(String result, List<ERezept> erezepte) throws IOException {
		List<ERezept> signedERezepte = new ArrayList<>();
		if (result == null) {
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist null.");
		} else if (result.isEmpty()) {
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist leer.");
		} else if (!result.startsWith("0>>>>")) {
			String[] resultSplit = result.split(">>");
			String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
			throw new IOException(message);
		} else {
			String signedPositions = result.substring(5);
			String[] positionsSplit = signedPositions.split(",");
			for (String posString : positionsSplit) {
				if (posString.matches("\\d+")) {
					int pos = Integer.parseInt(posString);
					if (pos <= erezepte.size()) {
						ERezept erezept = erezepte.get(pos - 1);
						if (erezept != null) {
							signedERezepte.add(erezept);
						}
					}
				}
			}
		}
		return signedERezepte;
	}

	/**
	 * Signiert die übergebenen Dokumente im Hintergrund entsprechend der Auswahl.
	 * 
	 * @param erezepte ERezept Dokumente, die signiert werden sollen
	 * @param choice Auswahl der Signaturart und des eHBA, durch &amp; getrennt
	 */
	private void signPrescriptionsBackground(List<ERezept> erezepte, String choice) {
		if (choice == null) {
			String message = "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.";
			EvaOkDialog.getInstance(evaClient).showDialog(null, null,
				1, "eRezept", "eRezepte signieren", message);
			return;
		} else if (choice.equals("-")) {
			String message = "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.";
			EvaOkDialog.getInstance(evaClient).showDialog(null, null,
				1, "eRezept", "eRezepte signieren", message);
			return;
		} else if (choice.isEmpty()) {
			return;
		}

		String[] choiceSplit = choice.split("&", 4);
		if (choiceSplit[0].equals("einzel") && choiceSplit.length >= 4) {
			String card = choiceSplit[3];
			StringBuilder sbIndices = new StringBuilder();
			long dbIndex;
			for (ERezept erezept : erezepte) {
				dbIndex = erezept.getDbIndex();
				if (dbIndex <= 0) {
					continue; // ERezept-Dokument liegt nicht in der Datenbank
				}
				if (sbIndices.length() > 0) {
					sbIndices.append(",");
				}
				sbIndices.append(dbIndex);
				if (sbIndices.length() > 1700) {
					signSingleBackground(card, sbIndices.toString());
					sbIndices = new StringBuilder();
				}
			}
			if (sbIndices.length() > 0) {
					signSingleBackground(card, sbIndices.toString());
			}
		} else if (choiceSplit[0].equals("komfort") && choiceSplit.length >= 2) {
			String userID = choiceSplit[1];
			StringBuilder sbIndices = new StringBuilder();
			long dbIndex;
			for (ERezept erezept : erezepte) {
				dbIndex = erezept.getDbIndex();
				if (dbIndex <= 0) {
					continue; // ERezept-Dokument liegt nicht in der Datenbank
				}
				if (sbIndices.length() > 0) {
					sbIndices.append(",");
				}
				sbIndices.append(dbIndex);
				if (sbIndices.length() > 1700) {
					signComfortBackground(userID, sbIndices.toString());
					sbIndices = new StringBuilder();
				}
			}
			if (sbIndices.length() > 0) {
				signComfortBackground(userID, sbIndices.toString());
			}
		} else {
			String message = "Die Auswahl des Signaturtyps oder des eHBAs ist ungültig.";
			EvaOkDialog.getInstance(evaClient).showDialog(null, null,
				1, "eRezept", "eRezepte signieren", message);
		}
	}

    /**
     * Startet auf dem Server das Signieren der eRezepte mit der HBA-Karte.
     *
     * @param hbaCard Daten der HBA-Karte
     * @param dbIndices kommagetrennte Datenbankindizes der eRezepte
     */
    private void signSingleBackground(String hbaCard, String dbIndices) {
        String cmd = "W $$callJobSign1^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(hbaCard) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(dbIndices) + "\",\"" 
            + evaClient.getEIO() + "\")";
        try {
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte signieren",
                    "<html>Beim Signieren von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(ex.getMessage(), "<br>", 60)
                    + "</html>");
        }
    }

    /**
     * Startet auf dem Server das Signieren der eRezepte mit den Daten einer Komfortsignatur.
     *
     * @param comfortSignatureUUID UUID der Komfortsignatur
     * @param dbIndices kommagetrennte Datenbankindizes der eRezepte
     */
    private void signComfortBackground(String comfortSignatureUUID, String dbIndices) {
        try {
            String mandant = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"MANDANT\"))");
            if (mandant == null || mandant.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Der Mandant zur Komfortsignatur " + comfortSignatureUUID + " wurde nicht gefunden");
                return;
            }

            String clientSystem = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CLISYSTM\"))");
            if (clientSystem == null || clientSystem.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Das Clientsystem zur Komfortsignatur " + comfortSignatureUUID + " wurde nicht gefunden");
                return;
            }

            String workplaceId = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"WPLACEID\"))");
            if (workplaceId == null || workplaceId.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Der Arbeitsplatz zur Komfortsignatur " + comfortSignatureUUID + " wurde nicht gefunden");
                return;
            }

            String card = connector.executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CARD\")))");
            if (card == null || card.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Die Kartendaten zur Komfortsignatur " + comfortSignatureUUID + " wurden nicht gefunden");
                return;
            }
            
            String cmd = "W $$callJobSign2^FORPROU(\"" 
                + MumpsHelper.escapeQuotationMarks(mandant) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(card) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(dbIndices) + "\",\"" 
                + evaClient.getEIO() + "\")";
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte signieren",
                    "<html>Beim Signieren von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(ex.getMessage(), "<br>", 60)
                    + "</html>");
        }
    }

    /**
     * Sendet die signierten eRezepte und liefert die erfolgreich gesendeten zur\u00fcck.
     *
     * @param signedPrescriptions signierte eRezepte
     * @param workplaceId Arbeitsplatz
     * @param smcbData Daten der SMC-B
     * @param separator Trennzeichen in smcbData
     * @return die gesendeten eRezepte
     */
    private List<ERezept> activatePrescriptions(List<ERezept> signedPrescriptions,
            String workplaceId, String smcbData, String separator) {
        // keine signierten eRezepte
        if (signedPrescriptions.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        List<ERezept> activatedPrescriptions = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();

        String subtitle = "eRezepte senden";

        String[] smcbSplit = smcbData.split(separator);
        if (smcbSplit.length < 8) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Daten zu den gefundenen Karten sind unvollständig.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);

            return Collections.EMPTY_LIST;
        }

        String smcbMandant = smcbSplit[0];
        String smcbClientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];
        if (cardHandle == null || cardHandle.isEmpty()) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: Das Kartenhandle wurde nicht gefunden.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);

            return Collections.EMPTY_LIST;
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        // Liste mit den Indizes der signierten Verschreibungen aufstellen
        for (ERezept eRezept : signedPrescriptions) {
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(eRezept.getDbIndex());
        }

        String cmd = "W $$callActivateErp^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(lanr) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(smcbMandant) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(smcbClientSystem) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\"" 
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + evaClient.getEvaRandomID() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";
        
        String positions = executeWithSwingWorker(cmd, "Senden von eRezepten", "eRezepte werden gesendet ...");
        if (positions == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Senden von eRezepten: Die Antwort ist null.");

            return Collections.EMPTY_LIST;
        }
        if (positions.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Senden von eRezepten: Die Antwort ist leer.");

            return Collections.EMPTY_LIST;
        } else if (!positions.startsWith("0>>>>")) {
            // eine erfolgreiche Antwort beginnt mit "0>>>>", sonst folgt nach ">>" die Fehlermeldung
            String[] positionsSplit = positions.split(">>");
            String message = positionsSplit.length > 1 ? positionsSplit[1] : positionsSplit[0];

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Senden von eRezepten: " + message, "<br>", 60) + "</html>");

            return Collections.EMPTY_LIST;
        } else {
            if (positions.length() < 5) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "Fehler beim Senden von eRezepten: Die Antwort ist zu kurz: " + positions);

                return Collections.EMPTY_LIST;
            }
            positions = positions.substring(5);
            String[] positionsSplit = positions.split("<<");

            // 1-basierte Positionen extrahieren
            positions = positionsSplit[0];
            if (positionsSplit.length > 1) {
                String message = positionsSplit[1];
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Senden von eRezepten: " + message, "<br>", 60) + "</html>");
            }
        }

        // 0-basierte Positionen extrahieren
        List<Integer> listPositions = new ArrayList<>();
        String[] positionsArray = positions.split(",");
        for (String positionString : positionsArray) {
            if (positionString.matches("\\d+")) {
                int position = Integer.parseInt(positionString) - 1;
                listPositions.add(position);
            }
        }

        for (int position : listPositions) {
            activatedPrescriptions.add(signedPrescriptions.get(position));
        }

        return activatedPrescriptions;
    }

    /**
     * Startet auf dem Server das Erstellen, Signieren und Senden der ausgew\u00e4hlten eRezepte.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param smcbWorkplace Arbeitsplatz der SMC-B
     * @param smcbData Daten der SMC-B
     * @param hbaCard Daten der HBA-Karte
     * @param separator Trennzeichen in smcbData
     */
    private void createSignActivateBackground(List<ERezept> selectedPrescriptions,
            String smcbWorkplace, String smcbData, String hbaCard,
            String separator) {
        StringBuilder sbIndices = new StringBuilder();

        String[] smcbSplit = smcbData.split(separator);
        
        String smcbMandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];

        // Liste mit den Indizes der selektierten Verschreibungen aufstellen
        for (ERezept eRezept : selectedPrescriptions) {
            long dbIndex = eRezept.getDbIndex();
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(dbIndex);
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        String cmd = "W $$callJobCSA^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(lanr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(smcbWorkplace) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\""
            + MumpsHelper.escapeQuotationMarks(smcbMandant) + "\",\""
            + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
            + MumpsHelper.escapeQuotationMarks(hbaCard) + "\",\""
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\""
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\""
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\""
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\""
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + evaClient.getEvaRandomID() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";
        
        try {
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Aufruf des Sendens: " + ex.getMessage();
            logger.log(Level.WARNING, message);

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte senden",
                    "<html>Beim Sende von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
        }
    }

    /**
     * Löscht die ausgewählten eRezepte.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param workplaceId Arbeitsplatz
     * @param smcbData Daten der SMC-B
     * @param separator Trennzeichen in smcbData
     * @param inBackground ob im Hintergrund gel\u00f6scht wird
     * @return die gel\u00f6schten eRezepte; im Hintergrund eine leere Liste
     */
    public List<ERezept> abortPrescriptions(List<ERezept> selectedPrescriptions, 
            String workplaceId, String smcbData, String separator, boolean inBackground) {
        StringBuilder sbIndices = new StringBuilder();

        String[] smcbSplit = smcbData.split(separator);
        if (smcbSplit.length < 8) {
            return Collections.EMPTY_LIST;
        }

        String mandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];

        // Liste mit den Indizes der selektierten Verschreibungen aufstellen
        for (ERezept eRezept : selectedPrescriptions) {
            long dbIndex = eRezept.getDbIndex();
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(dbIndex);
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        final String cmd = "W $$callAbortErp^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\""
            + MumpsHelper.escapeQuotationMarks(mandant) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\""
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\""
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\""
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\""
            + evaClient.getEvaRandomID() + "\",\"" 
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";

        List<ERezept> abortedPrescriptions = new ArrayList<>();

        if (inBackground) {
            SwingWorker worker = new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception {
                    return connector.executeCommand(uci, cmd);
                }

                @Override
                protected void done() {
                    try {
                        String positions = get();
                        processPositions(selectedPrescriptions, positions);
                    } catch (InterruptedException | ExecutionException ex) {
                        logger.log(Level.SEVERE, "Fehler beim Löschen von eRezepten: " + ex.getMessage());
                    }
                }
            };

            try {
                evaClient.getSwExecutorService().execute(worker);
            } catch (RejectedExecutionException e) {
                evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
            }
        } else {
            String positions = executeWithSwingWorker(cmd, "Löschen von eRezepten",
                    "eRezepte werden gelöscht ...");

            abortedPrescriptions.addAll(processPositions(selectedPrescriptions, positions));
        }

        return abortedPrescriptions;
    }

    /**
     * Wertet die Antwort des Servers zum L\u00f6schen aus und liefert die gel\u00f6schten eRezepte.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param positions Antwort des Servers
     * @return die gel\u00f6schten eRezepte
     */
    public List<ERezept> processPositions(List<ERezept> selectedPrescriptions, String positions) {
        String subtitle = "eRezepte löschen";
        List<ERezept> abortedPrescriptions = new ArrayList<>();

        if (positions == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Löschen von eRezepten: Die Antwort ist null.");

            return Collections.EMPTY_LIST;
        } else if (positions.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Löschen von eRezepten: Die Antwort ist leer.");

            return Collections.EMPTY_LIST;
        } else if (!positions.startsWith("0>>>>")) {
            // eine erfolgreiche Antwort beginnt mit "0>>>>", sonst folgt nach ">>" die Fehlermeldung
            String[] positionsSplit = positions.split(">>");
            String message = positionsSplit.length > 1 ? positionsSplit[1] : positionsSplit[0];

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Löschen von eRezepten: " + message, "<br>", 60) + "</html>");

            return Collections.EMPTY_LIST;
        } else {
            if (positions.length() < 5) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "Fehler beim Löschen von eRezepten: Die Antwort ist zu kurz: " + positions);

                return Collections.EMPTY_LIST;
            }
            positions = positions.substring(5);
            String[] positionsSplit = positions.split("<<");

            // 1-basierte Positionen extrahieren
            positions = positionsSplit[0];

            // Fehler
            if (positionsSplit.length > 1 && positionsSplit[1] != null && !positionsSplit[1].isEmpty()) {
                String message = positionsSplit[1];

                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Löschen von eRezepten: " + message, "<br>", 60) + "</html>");
            }

            // http-Fehlercodes
            if (positionsSplit.length > 2 && positionsSplit[2] != null && !positionsSplit[2].isEmpty()) {
                String[] httpCodes = positionsSplit[2].split("\\^\\^");
                for (int position = 0; position < httpCodes.length; position++) {
                    if (httpCodes[position].equals("-410")) {
                        ERezept eRezept = selectedPrescriptions.get(position);
                        String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                                "eRezept", subtitle,
                                "<html>Das eRezept von Patient "
                                + eRezept.getPatientName() + "<br>"
                                + "über " + eRezept.getMedikamentName()
                                + " wurde bereits vom eRezept-Server gelöscht.<br>"
                                + "Soll es zu den gelöschten eRezepten verschoben werden?</html>",
                                "1", false, null);
                        if ("2".equals(answer)) {
                            String cmd = "W $$callDeleteFromFallakte^FORPABL(\"" +
                                    eRezept.getDbIndex() + "\",\"" +
                                    evaClient.getEIO() + "\",\"" +
                                    MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\"" +
                                    evaClient.getEvaRandomID() + "\")";
                            try {
                                String fallakteResult = connector.executeCommand(uci, cmd);
                                if (fallakteResult == null) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                            1, "eRezept", subtitle,
                                            "Fehler beim Zugriff auf die Fallakte: Die Antwort ist null.");
                                } else if (fallakteResult.isEmpty()) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                            1, "eRezept", subtitle,
                                            "Fehler beim Zugriff auf die Fallakte: Die Antwort ist leer.");
                                } else if (!fallakteResult.startsWith("0>>>>")) {
                                    String[] fallakteResultSplit = fallakteResult.split(">>");
                                    String message = fallakteResultSplit.length > 1 ? fallakteResultSplit[1] : fallakteResultSplit[0];

                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                            1, "eRezept", subtitle,
                                            "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Zugriff auf die Fallakte: " + message, "<br>", 60) + "</html>");
                                }
                            } catch (RemoteException | MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Beim Zugriff auf die Fallakte ist ein Fehler aufgetreten: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // 0-basierte Positionen extrahieren
        List<Integer> listPositions = new ArrayList<>();
        String[] positionsArray = positions.split(",");
        for (String positionString : positionsArray) {
            if (positionString.matches("\\d+")) {
                int position = Integer.parseInt(positionString) - 1;
                listPositions.add(position);
            }
        }

        for (int position : listPositions) {
            abortedPrescriptions.add(selectedPrescriptions.get(position));
        }

        return abortedPrescriptions;
    }

    /**
     * Startet auf dem Server das L\u00f6schen der ausgew\u00e4hlten eRezepte im Hintergrund.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param workplaceId Arbeitsplatz
     * @param smcbData Daten der SMC-B
     * @param separator Trennzeichen in smcbData
     */
    public void abortPrescriptionsBackground(List<ERezept> selectedPrescriptions, 
            final String workplaceId, String smcbData, String separator) {
        StringBuilder sbIndices = new StringBuilder();

        String[] smcbSplit = smcbData.split(separator);

        String mandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];

        // Liste mit den Indizes der selektierten Verschreibungen aufstellen
        for (ERezept eRezept : selectedPrescriptions) {
            long dbIndex = eRezept.getDbIndex();
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(dbIndex);
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        final String cmd = "W $$callJobAbort^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\""
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\""
            + MumpsHelper.escapeQuotationMarks(mandant) + "\",\""
            + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\""
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\""
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\""
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\""
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\""
            + evaClient.getEvaRandomID() + "\",\""
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";

        try {
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Aufruf des Löschens: " + ex.getMessage();
            logger.log(Level.WARNING, message);

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte löschen",
                    "<html>Beim Löschen von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
        }
    }

    // Doppelte Anführungszeichen für ein MUMPS-Stringliteral verdoppeln
    private static String quoteMumps(String value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    // Offsets der Rezepte eines Status blockweise vom Server holen
    public String readOffsets(EVAConnector eva, String uci, Logger logger, String status, int blockSize) {
        String strResult = "";
        String mumpscommand = "W $$getOffsets^FORPROU(\"" + quoteMumps(status) + "\",\"" + blockSize + "\")";

        try {
            strResult = eva.executeCommand(uci, mumpscommand);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Die Anzahl der eRezepte konnte nicht vom Server bezogen werden");
        }

        return strResult;
    }

    public List<String> readFM2IndicesPatient(EVAConnector eva, String uci, Logger logger, long k200, String status, int lid, Arzteintrag arzteintrag, int blockSize) {
        List<String> strList = new ArrayList<>();
        String strResult = "";
        String arzt = arzteintrag.getArztname();
        String qualifikation = arzteintrag.getArztquali();

        String mumpscommand = "W $$getFM2IndicesPatient^FORPROU(\"" + k200 + "\",\"" + quoteMumps(status) + "\",\"" + lid + "\",\"" + quoteMumps(lanr) + "\",\"" + quoteMumps(arzt) + "\",\"" + quoteMumps(qualifikation) + "\",\"" + blockSize + "\")";

        try {
            strResult = eva.executeCommand(uci, mumpscommand);
            Globals g;
            GlobalMap gm;
            if (strResult == null) {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Rezepte von Patient: Die Antwort ist null");
            } else if (strResult.isEmpty()) {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Rezepte von Patient: Die Antwort ist leer");
            } else if (!strResult.startsWith("0>>>>")) {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Rezepte von Patient: " + strResult);
            } else {
                // Speichern der Ergebnisse
                strResult = strResult.substring(5);
                g = eva.getGlobals(uci, "K200", 3, new String[]{strResult});
                // Temporäre K200 Einträge löschen
                eva.killGlobal(uci, "^K200", new String[]{strResult});
                // Die Daten für alle Seiten auslesen: Der Index des GlobalMap ist die Seite, der Inhalt sind die FM2-Indizes
                for (Map.Entry<String, GlobalMap> entry : g.getGlobalMap().getGlobalMap().entrySet()) {
                    String strOffset = entry.getKey();
                    if (strOffset.matches("\\d+")) {
                        gm = g.getGlobalMap().get(strOffset);
                        if (gm != null) {
                            strResult = gm.getValue().getValue();
                            strList.add(strResult);
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Die Anzahl der Rezepte von Patient " + k200 + " konnte nicht vom Server bezogen werden");
        }
        return strList;
    }

    private class TableMouseListener extends MouseAdapter {

        TableMouseListener() {

            JMenuItem item = new JMenuItem(showRezeptAction);
            item.setText("Rezept anzeigen");
            JMenuItem itemFallakte = new JMenuItem(fallakteAction);
            itemFallakte.setText("Fallakte anzeigen");
            JMenuItem itemMediplan = new JMenuItem(mediplanAction);
            itemMediplan.setText("neuesten Medikationsplan anzeigen");
            JMenuItem itemSign = new JMenuItem(signAction);
            itemSign.setText("eRezepte signieren");
            JMenuItem itemActivate = new JMenuItem(activateAction);
            itemActivate.setText("eRezepte senden");
            JMenuItem itemPrintQr = new JMenuItem(printQrAction);
            itemPrintQr.setText("QR-Code drucken");
            JMenuItem itemAbort = new JMenuItem(abortAction);
            itemAbort.setText("eRezepte löschen");

            popupMenu.add(item);
            popupMenu.add(itemFallakte);
            popupMenu.add(itemMediplan);
            popupMenu.add(itemSign);
            popupMenu.add(itemActivate);
            popupMenu.add(itemPrintQr);
            popupMenu.add(new JSeparator());
            popupMenu.add(itemAbort);

        }

        JPopupMenu popupMenu = new JPopupMenu();

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private class ERezeptWorker extends SwingWorker<java.util.List<ERezept>, Void> {

        private final EVAClient evaClient;
        private String type;
        private String lanr;
        private Arzteintrag arzteintrag;
        private String bsnr;
        private String uci;
        private long patientId;
        private String startIndex;
        private String endIndex;
        private String fm2Indices;
        private int bsIndex;
        private long delay;

        public static final String EREZEPT_NEW = "new";
        public static final String EREZEPT_ACTIVE = "active";
        public static final String EREZEPT_ABORTED = "aborted";

        private static final String ERROR_MSG = "Die Liste der eRezepte konnte nicht vom Server bezogen werden.";

        public ERezeptWorker(EVAClient eva, String uci, String type, String bsnr, int lid, Arzteintrag arzteintrag, long k200, String startIndex, String endIndex, String fm2Indices, long delay) {
            this.evaClient = eva;
            this.type = type;
            this.bsnr = bsnr;
            this.arzteintrag = arzteintrag;
            this.uci = uci;
            this.patientId = k200;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.fm2Indices = fm2Indices;
            this.bsIndex = lid;
            this.delay = delay;
        }

        @Override
        protected java.util.List<ERezept> doInBackground() throws Exception {

            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    cancel(true);
                    return null;
                }
            }

            LinkedList<ERezept> eRezeptList = new LinkedList<>();
            EVAConnector eva = evaClient.getEVAConnector();
            if (eva != null && eva.getEVADirect() != null) {
                try {
                    String strResult;
                    String mumpscommand;
                    Globals g;
                    GlobalMap gm;

                    String lanrVorgabe;
                    String nameVorgabe;
                    String qualifikationVorgabe;

                    if (arzteintrag != null) {
                        lanrVorgabe = arzteintrag.getArztlanr();
                        nameVorgabe = arzteintrag.getArztname();
                        qualifikationVorgabe = arzteintrag.getArztquali();
                    } else {
                        lanrVorgabe = "";
                        nameVorgabe = "";
                        qualifikationVorgabe = "";
                        logger.log(Level.WARNING, "eRezept: Es wurde kein Arzteintrag übergeben");
                    }

                    if ((type.equals(EREZEPT_ACTIVE) || type.equals(EREZEPT_ABORTED)) && patientId > 0) {
                        mumpscommand = "W $$collectFM2Patient^FORPROU(\"" + patientId + "\",\"" + quoteMumps(type) + "\",\"" + quoteMumps(fm2Indices) + "\")";
                    } else if (bsnr != null && bsnr.matches("\\d{9}+") && bsnr.startsWith("00")) {
                        // Start-Offset und Anzahl für Blockweise-Sammeln!!!
                        mumpscommand = "W $$collectERP^FORPROU(\"" + quoteMumps(type) + "\",\"" + quoteMumps(bsnr) + "\",\"" + quoteMumps(lanrVorgabe) + "\",\"" + quoteMumps(nameVorgabe) + "\",\"" + quoteMumps(qualifikationVorgabe) + "\",\"" + quoteMumps(startIndex) + "\",\"" + quoteMumps(endIndex) + "\")";
                    } else {
                        mumpscommand = "W $$collectERP^FORPROU(\"" + quoteMumps(type) + "\",\"" + bsIndex + "\",\"" + quoteMumps(lanrVorgabe) + "\",\"" + quoteMumps(nameVorgabe) + "\",\"" + quoteMumps(qualifikationVorgabe) + "\",\"" + quoteMumps(startIndex) + "\",\"" + quoteMumps(endIndex) + "\")";
                    }

                    strResult = eva.executeCommand(uci, mumpscommand);
                    if (strResult == null || strResult.isEmpty()) {
                        // This exception is caught by the handler at the end of this try block,
                        // which logs a warning and passes it on to get().
                        throw new RemoteException("Die eRezeptdaten vom Typ " + type + " konnten nicht vom Server geholt werden.");
                    } else {
                        // Speichern der Ergebnisse
                        g = eva.getGlobals(uci, "K200", 3, new String[]{strResult});
                        // Temporäre K200 Einträge löschen
                        eva.killGlobal(uci, "^K200", new String[]{strResult});
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // Die Daten für alle eRezepte auslesen: Der Index des GlobalMap ist der Datenbankindex,
                    // der Inhalt ist ein Global mit den Attributen des eRezepts
                    for (Map.Entry<String, GlobalMap> entry : g.getGlobalMap().getGlobalMap().entrySet()) {
                        String dbIndexString = entry.getKey();
                        if (!dbIndexString.matches("\\d+")) {
                            logger.log(Level.WARNING, "eRezept: Ungültiger Datenbankindex: " + dbIndexString);
                            continue;
                        }
                        long dbIndex = Long.parseLong(dbIndexString);

                        gm = g.getGlobalMap().get(dbIndexString);

                        GlobalMap testVorhanden;

                        String lanrRezept;
                        testVorhanden = gm.get("LANR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            lanrRezept = testVorhanden.getValue().getValue();
                        } else {
                            lanrRezept = "";
                        }
                        if (lanr != null && !lanr.isEmpty()) {
                            if (!lanrRezept.equals(lanr)) {
                                continue;
                            }
                        }

                        testVorhanden = gm.get("erpIndex");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            String erpIndex = testVorhanden.getValue().getValue();
                            if (erpIndex != null && erpIndex.matches("\\d+")) {
                                dbIndex = Long.parseLong(erpIndex);
                            }
                        }

                        String flowType;
                        testVorhanden = gm.get("FlowType");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            flowType = testVorhanden.getValue().getValue();
                        } else {
                            flowType = "";
                        }
                        long patientIdRezept;
                        String formularart;
                        String rezeptIndex;
                        testVorhanden = gm.get("glo");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            String glo = testVorhanden.getValue().getValue();
                            String[] gloSplit = glo.split("\\$&");
                            String idString;
                            if (gloSplit.length > 3) {
                                idString = gloSplit[1];
                                formularart = gloSplit[2];
                                rezeptIndex = gloSplit[3];
                            } else if (gloSplit.length > 2) {
                                idString = gloSplit[1];
                                formularart = gloSplit[2];
                                rezeptIndex = "";
                            } else if (gloSplit.length > 1) {
                                idString = gloSplit[1];
                                formularart = "";
                                rezeptIndex = "";
                            } else {
                                idString = "";
                                formularart = "";
                                rezeptIndex = "";
                            }
                            if (idString.matches("\\d+")) {
                                patientIdRezept = Long.parseLong(idString);
                            } else {
                                patientIdRezept = -1;
                            }
                        } else {
                            patientIdRezept = -1;
                            formularart = "";
                            rezeptIndex = "";
                        }

                        String name;
                        testVorhanden = gm.get("name");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            name = testVorhanden.getValue().getValue();
                        } else {
                            name = "";
                        }

                        String betreuer;
                        testVorhanden = gm.get("betreuer");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            betreuer = testVorhanden.getValue().getValue();
                        } else {
                            betreuer = "";
                        }

                        testVorhanden = gm.get("BSNR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            bsnr = testVorhanden.getValue().getValue();
                        } else {
                            bsnr = "";
                        }

                        String created;
                        testVorhanden = gm.get("created");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            created = testVorhanden.getValue().getValue();
                        } else {
                            created = "";
                        }
                        Calendar createdDate = convertToCalendar(created);

                        String signed;
                        testVorhanden = gm.get("signed");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            signed = testVorhanden.getValue().getValue();
                        } else {
                            signed = "";
                        }
                        Calendar signedCalendar = convertToCalendar(signed);

                        String signer;
                        testVorhanden = gm.get("signer");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            signer = testVorhanden.getValue().getValue();
                        } else {
                            signer = "";
                        }

                        String activated;
                        testVorhanden = gm.get("activated");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            activated = testVorhanden.getValue().getValue();
                        } else {
                            activated = "";
                        }
                        Calendar activatedCalendar = convertToCalendar(activated);

                        String aborted;
                        testVorhanden = gm.get("aborted");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            aborted = testVorhanden.getValue().getValue();
                        } else {
                            aborted = "";
                        }
                        Calendar abortedCalendar = convertToCalendar(aborted);

                        String eRezeptId;
                        testVorhanden = gm.get("RezeptId");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            eRezeptId = testVorhanden.getValue().getValue();
                        } else {
                            eRezeptId = "";
                        }

                        String taskId;
                        testVorhanden = gm.get("TaskId");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            taskId = testVorhanden.getValue().getValue();
                        } else {
                            taskId = "";
                        }

                        String accessCode;
                        testVorhanden = gm.get("AccessCode");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            accessCode = testVorhanden.getValue().getValue();
                        } else {
                            accessCode = "";
                        }

                        String versandweg;
                        testVorhanden = gm.get("versand");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            versandweg = testVorhanden.getValue().getValue();
                        } else {
                            versandweg = "";
                        }

                        String printer;
                        testVorhanden = gm.get("printer");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            printer = testVorhanden.getValue().getValue();
                        } else {
                            printer = "";
                        }

                        String recipient;
                        testVorhanden = gm.get("to");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            recipient = testVorhanden.getValue().getValue();
                        } else {
                            recipient = "";
                        }

                        String pzn;
                        testVorhanden = gm.get("pzn");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            pzn = testVorhanden.getValue().getValue();
                        } else {
                            pzn = "";
                        }

                        String medikamentName;
                        testVorhanden = gm.get("medikamentName");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            medikamentName = testVorhanden.getValue().getValue();
                        } else {
                            medikamentName = "";
                        }

                        String arztfach;
                        testVorhanden = gm.get("ARZTFACH");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            arztfach = testVorhanden.getValue().getValue();
                        } else {
                            arztfach = "";
                        }

                        String arztname;
                        testVorhanden = gm.get("ARZTNAME");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            arztname = testVorhanden.getValue().getValue();
                        } else {
                            arztname = "";
                        }

                        String arztqual;
                        testVorhanden = gm.get("ARZTQUAL");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            arztqual = testVorhanden.getValue().getValue();
                        } else {
                            arztqual = "";
                        }

                        String ausblanr;
                        testVorhanden = gm.get("AUSBLANR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            ausblanr = testVorhanden.getValue().getValue();
                        } else {
                            ausblanr = "";
                        }

                        String ausbilder;
                        testVorhanden = gm.get("AUSBILDER");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            ausbilder = testVorhanden.getValue().getValue();
                        } else {
                            ausbilder = "";
                        }

                        String einlesetag;
                        testVorhanden = gm.get("LET");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            einlesetag = testVorhanden.getValue().getValue();
                        } else {
                            einlesetag = "";
                        }

                        String creator;
                        testVorhanden = gm.get("creator");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            creator = testVorhanden.getValue().getValue();
                        } else {
                            creator = "";
                        }

                        String dosis;
                        testVorhanden = gm.get("dosis");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            dosis = testVorhanden.getValue().getValue();
                        } else {
                            dosis = "";
                        }

                        boolean autidem;
                        testVorhanden = gm.get("autidem");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            autidem = "X".equals(testVorhanden.getValue().getValue());
                        } else {
                            autidem = false;
                        }

                        String quantity;
                        testVorhanden = gm.get("quantity");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            quantity = testVorhanden.getValue().getValue();
                        } else {
                            quantity = "";
                        }

                        String mediplanIndex;
                        testVorhanden = gm.get("mplan");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            mediplanIndex = testVorhanden.getValue().getValue();
                        } else {
                            mediplanIndex = "";
                        }

                        String note;
                        testVorhanden = gm.get("note");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            note = testVorhanden.getValue().getValue();
                        } else {
                            note = "";
                        }

                        String erpError;
                        testVorhanden = gm.get("ERPERROR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            erpError = testVorhanden.getValue().getValue();
                        } else {
                            erpError = "";
                        }

                        ERezept erpr = new ERezept(dbIndex, flowType, formularart, patientIdRezept, name, betreuer, rezeptIndex, bsnr, lanrRezept, createdDate, signedCalendar, signer,
                                activatedCalendar, abortedCalendar, eRezeptId, taskId, accessCode, versandweg, printer, recipient, pzn, medikamentName, type,
                                new Arzteintrag(0, arztname, lanrRezept, arztfach, arztqual), new Arzteintrag(0, ausbilder, ausblanr, "", ""), einlesetag, creator, dosis, autidem, note, quantity, mediplanIndex, erpError);

                        // Einsortieren in Liste eRezeptList nach dbIndex
                        int pos = eRezeptList.size();
                        while (pos > 0 && eRezeptList.get(pos - 1).getDbIndex() > dbIndex) {
                            pos--;
                        }
                        eRezeptList.add(pos, erpr);

                    }

                } catch (RemoteException | MumpsExecuteException ex) {
                    // The failure is logged and passed on to get(), so done() keeps the previous
                    // rows.
                    logger.log(Level.WARNING, ERROR_MSG + ": " + ex.getMessage());
                    throw ex;
                }
                return eRezeptList;
            } else {
                // Like the reply errors above, a missing connection escapes doInBackground.
                // SwingWorker.get() then reports it wrapped in an ExecutionException.
                throw new RemoteException("Es besteht keine Datenbankverbindung.");
            }
        }

        @Override
        protected void done() {
            try {
                List<ERezept> eRezepte = get();

                selectedPrescription = selectedTableRow > -1 && selectedTableRow < sortableTable.getRowCount()
                        ? tableModel.getRezeptAt(TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), selectedTableRow)) : null;
                tableModel.clear(false);
                tableModel.addAll(eRezepte, true);
                if (!rowsResized && tableModel.getRowCount() > 0) {
                    rowsResized = true;
                    TableUtils.autoResizeAllRows(sortableTable);
                }

                // Restore the previous selection after reloading new prescriptions
                if (sortableTable != null && type.equals("new")
                        && selectedTableRow > -1 && selectedTableRow < sortableTable.getRowCount()) {
                    List<ERezept> prescriptions = tableModel.geteRezeptList();
                    if (prescriptions != null && !prescriptions.isEmpty()) {
                        if (selectedPrescription != null) {
                            for (ERezept prescription : prescriptions) {
                                if (prescription != null
                                        && selectedPrescription.getDbIndex() == prescription.getDbIndex()) {
                                    selectedPrescription = prescription;
                                    selectedTableRow = TableModelWrapperUtils.getRowAt(sortableTable.getModel(), prescriptions.indexOf(prescription));
                                    break;
                                }
                            }
                        } else {
                            selectedTableRow = 0;
                            selectedPrescription = tableModel.getRezeptAt(TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), 0));
                        }
                        if (selectedTableRow > -1) {
                            sortableTable.setRowSelectionInterval(selectedTableRow, selectedTableRow);
                        }
                    }
                }
            } catch (InterruptedException | CancellationException ex) {
                //ignore
            } catch (ExecutionException ex) {
                logger.log(Level.WARNING,
                        "Die Liste der eRezepte konnte nicht vom Server bezogen werden.");
            }
        }

        // Parses an ISO date ("yyyy-MM-ddTHH:mm:ss..."); returns null if the date part is invalid
        private Calendar convertToCalendar(String isoDate) {
            Calendar calendar;
            final String[] isoDateSplit = isoDate.split("T");
            if (isoDateSplit.length > 1) {
                final String[] dateSplit = isoDateSplit[0].split("-");
                final String[] timeSplit = isoDateSplit[1].split(":");

                if (dateSplit.length > 2 && dateSplit[0].matches("\\d{4}")
                        && dateSplit[1].matches("\\d{2}") && dateSplit[2].matches("\\d{2}")) {
                    int year = Integer.parseInt(dateSplit[0]);
                    int month = Integer.parseInt(dateSplit[1]);
                    int day = Integer.parseInt(dateSplit[2]);

                    if (timeSplit.length > 2 && timeSplit[0].matches("\\d{2}")
                            && timeSplit[1].matches("\\d{2}") && timeSplit[2].length() > 1
                            && timeSplit[2].substring(0, 2).matches("\\d{2}")) {
                        int hour = Integer.parseInt(timeSplit[0]);
                        int minute = Integer.parseInt(timeSplit[1]);
                        int second = Integer.parseInt(timeSplit[2].substring(0, 2));
                        calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
                    } else {
                        calendar = new GregorianCalendar(year, month - 1, day);
                    }
                } else {
                    calendar = null;
                }
            } else {
                calendar = null;
            }
            return calendar;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof ERezeptWorker && "DONE".equals(evt.getPropertyName())) {
            List<ERezept> documentList = (List<ERezept>) evt.getNewValue();
            tableModel.clear(false);
            tableModel.addAll(documentList, true);
            if (!rowsResized && tableModel.getRowCount() > 0) {
                rowsResized = true;
                TableUtils.autoResizeAllRows(sortableTable);
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (sortableTable != null) {
            selectedTableRow = sortableTable.getSelectedRow();
            selectedPrescription = tableModel.getRezeptAt(selectedTableRow);
        }

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        startERezeptWorker(uci, -1);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if ((e.getSource().equals(lanrComboBox) || e.getSource().equals(bsnrComboBox) || e
                .getSource().equals(typeComboBox)) && e.getStateChange() == ItemEvent.SELECTED) {
            Betriebsstaette betriebsstaette = (Betriebsstaette) bsnrComboBox.getSelectedItem();

            if (e.getSource().equals(bsnrComboBox)) {
                lanrComboBox.removeItemListener(this);

                lanrComboBox.removeAllItems();
                if (lanrMap == null) {
                    lanrMap = new HashMap<>();
                }
                if (betriebsstaette != null) {
                    lanrMap.put(uci, betriebsstaette.getArzteintraege());
                } else {
                    lanrMap.put(uci, new ArrayList<>());
                }

                lanrComboBox.addItem(new Arzteintrag(0, "", "", "", ""));
                for (Arzteintrag eintrag : lanrMap.get(uci)) {
                    lanrComboBox.addItem(eintrag);
                    if (lanr.equals(eintrag.getArztlanr()) && qualifikation.equals(eintrag.getArztquali())) {
                        lanrComboBox.setSelectedItem(eintrag);
                    }
                }
                lanrComboBox.setMaximumSize(new Dimension((int) (300 * skalierung), (int) (30 * skalierung)));

                lanrComboBox.addItemListener(this);
                lanrComboBox.validate();
            }

            if (e.getSource().equals(typeComboBox)) {
                String type = (String) typeComboBox.getSelectedItem();
                if (type != null
                        && (type.equals("gesendete eRezepte") || type.equals("gelöschte eRezepte"))) {
                    displayButton.setAction(displayHtmlAction);
                } else {
                    displayButton.setAction(showRezeptAction);
                }
            }

            if (betriebsstaette != null) {
                bsnrIndex = betriebsstaette.getIndex();
            }
            Arzteintrag arzteintrag = (Arzteintrag) lanrComboBox.getSelectedItem();
            if (arzteintrag != null) {
                lanr = arzteintrag.getArztlanr();
                qualifikation = arzteintrag.getArztquali();
            } else {
                lanr = "";
                qualifikation = "";
            }

            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            startERezeptWorker(uci, -1);
        }
    }

}
