package de.dalredor.EVAClient.eastside.erezept;

import de.dalredor.EVAClient.helpers.Arzteintrag;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Panel listing eRezepte. It listens for worker property changes, combo box item changes, focus
 * events and page spinner changes.
 */
public class ERezeptPanel extends javax.swing.JPanel implements java.beans.PropertyChangeListener, java.awt.event.ItemListener, java.awt.event.FocusListener, javax.swing.event.ChangeListener {

    /**
     * toString supplies the text shown in the BSNR combo box, as "BSNR Name".
     */
    private class Betriebsstaette {
        private int index;
        private String name;
        private String bsnr;
        private java.util.List<de.dalredor.EVAClient.helpers.Arzteintrag> arzteintraege;
        private boolean displayed;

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

        public boolean isDisplayed() {
            return displayed;
        }

        public void setDisplayed(boolean displayed) {
            this.displayed = displayed;
        }

        @Override
        public String toString() {
            return bsnr + " " + name;
        }
    }
    // Variablendeklarationen für das Panel
    private static final javax.swing.Icon icon = de.dalredor.EVAClient.helpers.Icons.getImageIcon("16", "medical", "Prescription");

    private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/erezepte";
    private final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.prefsNode);

    private final de.dalredor.EVAClient.EVAClient evaClient;
    private de.dalredor.EVAJavaCouplingInterface.EVAConnector connector;
    private String uci;
    private final java.util.logging.Logger logger;
    private float skalierung;
    private String labelText = getTitle();
    private javax.swing.JLabel titleLabel;
    private com.jidesoft.grid.NavigationSortableTable sortableTable;
    private de.dalredor.EVAClient.eastside.erezept.ERezeptTableModel tableModel;
    private de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.ERezeptWorker eRezeptWorker;
    private javax.swing.Action showRezeptAction;
    private javax.swing.Action fallakteAction;
    private javax.swing.Action mediplanAction;
    private javax.swing.Action signAction;
    private javax.swing.Action activateAction;
    private javax.swing.Action abortAction;
    private javax.swing.Action printQrAction;
    private javax.swing.Action displayHtmlAction;
    private javax.swing.JButton displayButton;
    private TableMouseListener tableMouseListener;
    private boolean rowsResized;
    private javax.swing.JComboBox<String> typeComboBox;
    private javax.swing.JComboBox<de.dalredor.EVAClient.helpers.Arzteintrag> lanrComboBox;
    private javax.swing.JComboBox<de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.Betriebsstaette> bsnrComboBox;
    private javax.swing.SpinnerNumberModel spinnerNumberModel;
    private javax.swing.JSpinner pageSpinner;
    private javax.swing.JPanel northPanel;
    private String lanr;
    private java.util.Map<String, java.util.List<de.dalredor.EVAClient.helpers.Arzteintrag>> lanrMap;
    private String bsnr;
    private int bsnrIndex;
    private java.util.Map<String, java.util.List<de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.Betriebsstaette>> bsnrMap;
    private String qualifikation;
    private java.util.Map<String, String> mapQualifikation;
    private int selectedTableRow;
    private de.dalredor.EVAClient.eastside.erezept.ERezept selectedPrescription;
    private String bsnrIndexNode, lanrNode, qualifikationNode;
    private final String TYPE_NEW = "neue eRezepte";
    private final String TYPE_ACTIVE = "gesendete eRezepte";
    private final String TYPE_ABORTED = "gelöschte eRezepte";
    private java.util.Map<de.dalredor.EVAClient.helpers.Arzteintrag, java.util.List<Long>> mapPrescriptionsToBeSigned;
    private SettingsDialog settingsDialog;

    /**
     * Erzeugt ein Panel für die Anzeige der eRezepte.
     *
     * @param client EVAClient-Instanz
     */
    public ERezeptPanel(final de.dalredor.EVAClient.EVAClient client) {
        this.evaClient = client;
        this.logger = evaClient.getLogger();
        skalierung = evaClient.getFontSizeFactor();

        initComponents();

        // A row is preselected only if initComponents produced a table that already has rows.
        if (sortableTable != null && sortableTable.getRowCount() > 0) {
            selectedTableRow = 0;
            selectedPrescription = tableModel.getRezeptAt(0);
        }
    }

    public String getTitle() {
        return "eRezepte";
    }

    public javax.swing.Icon getIcon() {
        return icon;
    }

    public String getTip() {
        return labelText;
    }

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
        boolean initialization = false;
        String oldUci = this.uci;
        this.uci = uci;

        if (uci == null) {
            logger.log(Level.WARNING, "eRezepte: UCI wurde nicht übermittelt, verwende EVA");
            // The local uci is replaced as well, because everything below uses the parameter, not
            // the field.
            this.uci = "EVA";
            uci = "EVA";
        }

        connector = evaClient.getEVAConnector();
        if (connector != null && connector.getEVADirect() != null) {

            initPrefsNodes(uci);

            // Betriebsstaettennummer abrufen, wenn sich der UCI geändert hat oder beim Neustart
            if (bsnrIndex == 0 || oldUci == null || !oldUci.equals(uci)) {
                String bsnrIndexString = prefs.get(bsnrIndexNode, "");
                // An empty or non-numeric stored value yields 0.
                this.bsnrIndex = bsnrIndexString.matches("\\d+") ? Integer.parseInt(bsnrIndexString) : 0;
            }
            // LANR/Qualifikation abrufen, wenn sich der UCI geändert hat oder beim Neustart
            if (lanr == null || oldUci == null || !oldUci.equals(uci)) {
                // LANR abrufen
                lanr = prefs.get(lanrNode, "");
            }
            if (qualifikation == null || oldUci == null || !oldUci.equals(uci)) {
                // Qualifikation abrufen
                qualifikation = prefs.get(qualifikationNode, "");
            }

            // Betriebsstaettennummern abrufen, einmalig pro UCI
            if (bsnrMap == null) {
                bsnrMap = new java.util.HashMap<>();
            }
            // The Betriebsstaette list is rebuilt on the first call and whenever the UCI changes.
            // initialization then forces both combo boxes to rebuild and the worker to start.
            if (bsnrMap.get(uci) == null || oldUci == null || !oldUci.equals(uci)) {
                initialization = true;
                bsnrMap.put(uci, createBsnrList(uci, connector, evaClient.getLogger()));
            }
            if (initialization || params == null) {
                // The listener is removed while items are rebuilt, so removeAllItems, addItem and
                // setSelectedItem do not reach itemStateChanged. It is added back once the list is
                // complete.
                bsnrComboBox.removeItemListener(this);
                bsnrComboBox.removeAllItems();
                bsnrComboBox.setMaximumSize(new java.awt.Dimension((int) (300 * skalierung), (int) (30 * skalierung)));

                // LANRs (Map) abrufen, einmalig pro Betriebstaette
                if (lanrMap == null) {
                    lanrMap = new java.util.HashMap<>();
                }
                // Only displayed entries are listed, and the one whose index equals the stored
                // bsnrIndex is selected. If none matches, the combo box keeps the first added item
                // selected while bsnr keeps its previous value.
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
                bsnrComboBox.addItemListener(this);
                bsnrComboBox.validate();
            }
            // wenn für den UCI noch keine LANR-Liste gespeichert wurde
            if (lanrMap.get(uci) == null) {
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
                lanrComboBox.removeItemListener(this);
                lanrComboBox.removeAllItems();
                // Leereintrag, ohne ausgewählten Arzt bleibt die Signierung gesperrt
                lanrComboBox.addItem(new de.dalredor.EVAClient.helpers.Arzteintrag(0, "", "", "", ""));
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
                bsnr = "";
            }

            int selectedIndex = typeComboBox.getSelectedIndex();
            final boolean typeNew = selectedIndex == 0;
            final boolean lanrSelected = lanrComboBox.getSelectedIndex() > 0;
            // Signing and activating need both a selected doctor and the "new" view.
            signAction.setEnabled(lanrSelected && typeNew);
            activateAction.setEnabled(lanrSelected && typeNew);
            pageSpinner.setEnabled(!typeNew);

            // Update-Logik, Verzögerung für den Worker ermitteln
            // Update mit Typ und Indizes
            if (params != null && params.length > 7 && "EREZEPT".equalsIgnoreCase(params[0])
                    && "UPDATE".equalsIgnoreCase(params[1])) {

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

                    // split never returns null. An empty string gives one empty element, which
                    // fails the digit check and is skipped.
                    String[] indicesSplit = indices.split(",");
                    if (indicesSplit != null) {
                        for (String index : indicesSplit) {
                            if (index.matches("\\d+") && tableModel != null) {
                                long longIndex = Long.parseLong(index);
                                java.util.List<ERezept> eRezeptList = tableModel.geteRezeptList();
                                java.util.Map<Long, ERezept> indexMap = tableModel.getIndexMap();
                                if (eRezeptList != null && indexMap != null && indexMap.containsKey(longIndex)) {
                                    // The row is removed from both the list and the index map, so
                                    // the two stay in step. A second update with the same index
                                    // finds nothing and changes nothing.
                                    eRezeptList.remove(indexMap.get(longIndex));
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

                    // If the random ID equals this client's own ID or is "0", the worker starts at
                    // once. Otherwise the caller's delay applies.
                    if (randomId.equals(evaClient.getEvaRandomID()) || "0".equals(randomId)) {
                        delay = 0;
                    }
                    startERezeptWorker(uci, delay);
                }
            }
            // Update mit BSNR und LANR
            else if (params != null && params.length > 6 && "EREZEPT".equalsIgnoreCase(params[0])
                    && "UPDATE".equalsIgnoreCase(params[1])) {

                String updateUci = params[2];
                String randomId = params[3];
                // params[4] (the type) is not used in this branch.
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

                String updateUci = params[2];
                String randomId = params[3];
                if (uci.equalsIgnoreCase(updateUci)) {
                    if (randomId.equals(evaClient.getEvaRandomID()) || "0".equals(randomId)) {
                        delay = 0;
                    }
                    startERezeptWorker(uci, delay);
                }
            } else {
                // && binds tighter than ||, so this reads: params == null, or a bare EREZEPT
                // UPDATE with fewer than four elements, or a non-"new" view, or a fresh
                // initialization. Example: {"EREZEPT","UPDATE"} triggers a reload, while any other
                // message reloads only in the active or aborted view or after initialization.
                boolean updatePrescriptions = params == null || params != null && params.length > 1
                        && "EREZEPT".equalsIgnoreCase(params[0]) && "UPDATE".equalsIgnoreCase(params[1])
                        || !typeNew || initialization;
                if (updatePrescriptions) {
                    startERezeptWorker(uci, 0);
                }
            }
        } else {
            evaClient.getLogger().log(Level.WARNING, "Die Arztnummern können nicht abgerufen "
                    + "werden, es besteht keine Datenbankverbindung");
        }
    }

    /**
     * Saves the table layout and the current selection to preferences, then clears the combo boxes
     * with their listeners detached so clearing triggers no reload. Finally it cancels a running
     * worker.
     */
    public final void cleanup() {
        // Tabelleneinstellungen speichern
        String tableNode = "table";
        String tableSortNode = "tableSort";

        String tablePref = com.jidesoft.grid.TableUtils.getTablePreferenceByName(sortableTable);
        String sortString = com.jidesoft.grid.TableUtils.getSortableTablePreference(sortableTable);
        prefs.put(tableNode, tablePref);
        prefs.put(tableSortNode, sortString);

        // If showRezepte never ran, uci is null and the keys carry no UCI suffix.
        initPrefsNodes(uci);
        putPrefs();

        lanrComboBox.removeItemListener(this);
        lanrComboBox.setSelectedIndex(-1);
        lanrComboBox.removeAllItems();
        lanrComboBox.validate();

        bsnrComboBox.removeItemListener(this);
        bsnrComboBox.setSelectedIndex(-1);
        bsnrComboBox.removeAllItems();
        bsnrComboBox.validate();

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
        // Example: UCI "Praxis1" gives "bsnr_index_praxis1", so UCIs that differ only in case
        // share the same preferences.
        bsnrIndexNode = "bsnr_index".concat(uci != null ? "_".concat(uci.toLowerCase()) : "");
        lanrNode = "lanr".concat(uci != null ? "_".concat(uci.toLowerCase()) : "");
        qualifikationNode = "qualifikation".concat(uci != null ? "_".concat(uci.toLowerCase()) : "");
    }

    /**
     * Setzt aktuelle Preferences
     */
    private void putPrefs() {
        if (lanr != null) {
            prefs.put(lanrNode, lanr);
        }
        // An index of 0 is not written, so an index saved earlier stays in place.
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
        // Reads the current doctor and Betriebsstaette from the combo boxes, normalises nulls to
        // "", and starts a fresh worker with that snapshot.
        long patientId = evaClient.getPatientID();
        // Arzt einlesen
        Arzteintrag arzt = (Arzteintrag) lanrComboBox.getSelectedItem();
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
        
        // Any running worker is cancelled with interruption, so only the latest request delivers
        // results.
        if (eRezeptWorker != null && !eRezeptWorker.isDone()) {
            eRezeptWorker.cancel(true);
            eRezeptWorker = null;
        }

        int selectedIndex = typeComboBox.getSelectedIndex();
        String type;
        // Index 1 maps to "active" and 2 to "aborted". Every other index, including -1 for no
        // selection, maps to "new".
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
        
        // New prescriptions are read in full, without paging.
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
                    int maximumValue = offsets.split(";").length;
                    // The change listener is detached while the maximum and value are adjusted, so
                    // clamping the page does not call stateChanged.
                    spinnerNumberModel.removeChangeListener(this);
                    spinnerNumberModel.setMaximum(maximumValue);
                    if ((Integer) spinnerNumberModel.getValue() > maximumValue) {
                        spinnerNumberModel.setValue(maximumValue);
                    }
                    spinnerNumberModel.addChangeListener(this);
                }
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
                // With a patient active, each list element holds the indices of one page. Pages
                // are 1-based and the list is 0-based, so page p uses element p-1. A page beyond
                // the end is clamped to the last one, and an empty list still gives a spinner
                // maximum of 1.
                List<String> pageList = readFM2IndicesPatient(connector, uci, logger, patientId, type, bsIndex, arzt, 20);
                if (pageList != null) {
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

        eRezeptWorker = new ERezeptWorker(evaClient, uci, type, bsnr, bsIndex, arzt, patientId, startIndex, endIndex, fm2Indices, delay);
        eRezeptWorker.addPropertyChangeListener(this);
        try {
            // If the executor rejects the worker, it is only logged and not retried.
            evaClient.getSwExecutorService().execute(eRezeptWorker);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }

}
