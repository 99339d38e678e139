package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ERezeptPanel extends javax.swing.JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {
    private final Preferences prefs = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/eastside/erezepte");
    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;
    private final Logger logger;
    private JLabel titleLabel;

    private NavigationSortableTable sortableTable;
    private ERezeptTableModel tableModel;
    private Action showRezeptAction, fallakteAction, mediplanAction, signAction, activateAction, abortAction, printQrAction, displayHtmlAction;
    private JButton displayButton;
    private TableMouseListener tableMouseListener;
    private JComboBox<String> typeComboBox;
    private JComboBox<Arzteintrag> lanrComboBox;
    private JComboBox<Betriebsstaette> bsnrComboBox;
    private SpinnerNumberModel spinnerNumberModel;
    private JSpinner pageSpinner;
    private JPanel northPanel;
    private String bsnr;
    private Map<String, String> mapQualifikation;
    private int selectedTableRow;
    private ERezept selectedPrescription;

    private void initComponents() {
        showRezeptAction = new ShowRezeptAction();
        fallakteAction = new FallakteAction();
        mediplanAction = new MediplanAction();
        signAction = new SignAction();
        activateAction = new ActivateAction();
        abortAction = new AbortAction();
        printQrAction = new PrintQrAction();
        displayHtmlAction = new DisplayHtmlAction();
        titleLabel = new JLabel(getTip());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        titleLabel.setLabelFor(sortableTable);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        typeComboBox = new JComboBox<>();
        typeComboBox.addItem("neue eRezepte");
        typeComboBox.addItem("gesendete eRezepte");
        typeComboBox.addItem("gelöschte eRezepte");
        typeComboBox.setSelectedIndex(0);
        typeComboBox.addItemListener(this);
        pageSpinner = new JSpinner();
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
        lanrComboBox.addItemListener(this);
        
        bsnrComboBox = new JComboBox<>();
        JLabel bsnrLabel = new JLabel("");
        bsnrLabel.setLabelFor(bsnrComboBox);
        bsnrComboBox.addItemListener(this);
        bsnrComboBox.setRenderer(new de.dalredor.EVAClient.helpers.CommonComboBoxRenderer());
        
        tableMouseListener = new TableMouseListener();
        displayButton = new JButton(showRezeptAction);
        JButton fallakteButton = new JButton(fallakteAction);
        JButton signButton = new JButton(signAction);
        JButton activateButton = new JButton(activateAction);
        Action editSettingsAction = new EditSettingsAction();
        JButton editSettingsButton = new JButton(editSettingsAction);
        Action globalSettingsAction = new EditGlobalSettingsAction();
        JButton globalSettingsButton = new JButton(globalSettingsAction);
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
        northPanel.setLayout(new MigLayout());
        northPanel.add(titleLabel);
        northPanel.add(typeComboBox, "wrap");
        northPanel.add(bsnrLabel, "wrap");
        northPanel.add(bsnrComboBox, "span, grow, wrap");
        northPanel.add(lanrLabel, "wrap");
        northPanel.add(lanrComboBox, "span, grow, wrap");
        northPanel.add(buttonPanel, "span, grow");
        tableModel = new ERezeptTableModel();
        sortableTable = new NavigationSortableTable(tableModel);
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
        sortableTable.sortColumn("erstellt", true, false);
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

        int[] searchColumnIndices = {tableModel.findColumn("Name"), tableModel.findColumn("signiert")};
        TableSearchable tableSearchable = SearchableUtils.installSearchable(sortableTable);
        tableSearchable.setFromStart(false);
        tableSearchable.setSearchColumnIndices(searchColumnIndices);
        tableSearchable.setForeground(Color.BLUE);
        tableSearchable.setPopupTimeout(3000);
        tableSearchable.setPopupLocation(SwingConstants.BOTTOM);

        final AutoFilterTableHeader tableHeader = new AutoFilterTableHeader(sortableTable);
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true);        
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }
        sortableTable.setTableHeader(tableHeader);
        sortableTable.setRowHeight(sortableTable.getFontMetrics(sortableTable.getFont()).getHeight() + 5);

        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(sortableTable);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

        String tableNode = "table";
        String tableSortNode = "tableSort";
        if (prefs.get(tableNode, "").isEmpty()) {
            TableUtils.autoResizeAllColumns(sortableTable);
            int cw = sortableTable.getFontMetrics(sortableTable.getFont()).stringWidth("0000000000");
            TableUtils.autoResizeColumn(sortableTable, 0, false, false, cw);
        } else {
            TableUtils.setTablePreferenceByName(sortableTable, prefs.get(tableNode, ""), true, false);
            TableUtils.setSortableTablePreference(sortableTable, prefs.get(tableSortNode, ""));
        }
        de.dalredor.EVAClient.helpers.Misc.patchFocusTraversalKeys(sortableTable);
        InputMap map = SwingUtilities.getUIInputMap(sortableTable, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (map != null) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }
        sortableTable.addMouseListener(tableMouseListener);
        sortableTable.addFocusListener(this);
        JScrollPane scrollPane = new JScrollPane(sortableTable);
        scrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant(scrollPane.getHorizontalScrollBar());
        Icons.setComponentSizeVariant(scrollPane.getVerticalScrollBar());
        setLayout(new BorderLayout(0, 0));
        add(northPanel, BorderLayout.PAGE_START);
        add(scrollPane, BorderLayout.CENTER);
        setVisible(true);
    }

    private List<Betriebsstaette> createBsnrList(String uci, EVAConnector connector, Logger logger) {
        List<Betriebsstaette> listReturn = new ArrayList<>();
        // Ermittle den Index
        String cmd = "";
        try {
            String k200id = connector.executeCommand(uci, cmd);

            if (k200id == null || k200id.isEmpty()) {
                logger.log(Level.WARNING, "eRezept: Die Betriebsstätten- und Arztdaten konnten nicht vom Server abgerufen werden");
                return Collections.EMPTY_LIST;
            }
            Globals bsnrGlobals = connector.getGlobals(uci, "", 5, new String[]{k200id});
            // Aufräumen
            connector.killGlobal(uci, "", new String[]{k200id});
            // Globale auslesen
            for (Map.Entry<String, GlobalMap> entry : bsnrGlobals.getGlobalMap().getGlobalMap().entrySet()) {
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
                        for (position = arzteintraege.size(); position > 0 && arzteintraege.get(position - 1).getIndex() > arztIndex; position--);
                        arzteintraege.add(position, eintrag);
                    }
                    Betriebsstaette betriebsstaette = new Betriebsstaette(bsIndex, bsName, bsnrEntry, arzteintraege, displayed);
                    int position;
                    for (position = listReturn.size(); position > 0 && listReturn.get(position - 1).getIndex() > bsIndex; position--);
                    listReturn.add(position, betriebsstaette);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "eRezept: Fehler bei einer Datenbankabfrage: " + ex.getMessage());
        }
        return listReturn;
    }

    private class Betriebsstaette {

        private int index;
        private String name;
        private String bsnr;
        private List<Arzteintrag> arzteintraege;
        private boolean displayed;

        public Betriebsstaette(int index, String name, String bsnr, List<Arzteintrag> arzteintraege, boolean displayed) {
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

        public List<Arzteintrag> getArzteintraege() {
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

    public String getFlowType(String form, String versand) {
        String flowtype = "160";
        return flowtype;
    }
    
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
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);
            
            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        long patientId = eRezept.getPatientId();
                        String formularArt = eRezept.getFormularArt();
                        if (patientId > 0) {
                            try {
                                long currentPatientId = evaClient.getPatientID();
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
}
