/*
 * Builds an options page that edits the stored parameters of one department of the radiology
 * service module. The choice lists and the stored values come from the server through MUMPS calls
 * on the EVA connector, and the values go back as one delimited string. initComponents fetches
 * every choice list and lays out the form. Choosing a department in the top combo box runs
 * refreshFields, which reads that department's KEY$?VALUE pairs into the controls, while choosing
 * the empty entry rebuilds the page; saveSettings turns the controls back into pairs and sends
 * them under the loaded or typed code. Items are shown as "code (name)" but only the text before
 * the first "(" is stored, so the code-to-name maps filled while the lists are built are what turn
 * stored codes back into matching item text.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.MultiSelectListComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.checkBoxTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.checkBoxTableModel;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Keeps the whole form in fields, so the builder methods, refreshFields and saveSettings all work
 * on the same controls. Delete, create and save all act on the department code in abteilung.
 */
public class AbteilungenOptionPage extends OptionPage {
    
    /**
     * Single-choice combos. The four text-group combos each fetch the same getAllTg list, and the
     * three Gruppe combos sit in layout rows next to wflowKalenderComboBox1 to 3.
     */
    private JComboBox abteilungenComboBox, tgAblageComboBox, tgAblageRNRComboBox, tgAblageVorbereitungComboBox,
            tgLangtextComboBox, warteZimmerComboBox, wflowKalenderGruppeComboBox1,
            wflowKalenderGruppeComboBox2, wflowKalenderGruppeComboBox3, vorauswahlGeraetComboBox;
    /**
     * Multi-choice combos whose selections saveSettings stores as comma-separated codes.
     * fremdstudie and worklist both list devices, and the four calendar combos feed WFKAL and WF1
     * to WF3.
     */
    private MultiSelectListComboBox erlaubteAerzteComboBox, fremdstudieModComboBox, worklistModComboBox,
            wflowKalenderComboBox, wflowKalenderComboBox1, wflowKalenderComboBox2, wflowKalenderComboBox3;
    /**
     * Code of the department being edited. It is the combo item text before the first "(" or, for
     * a new department, the Kürzel text, and it is empty while none is loaded or after a failed
     * parameter read.
     */
    private String abteilung;
    private JPanel mainPanel, centerPanel, topPanel, scansFormatePanel;
    /**
     * Code-to-name lookups filled while the lists are built: abteilungMap by
     * createAbteilungenComboBox, arztMap by createErlaubteAerzteComboBox, geraeteMap by
     * createModComboBox and gruppeMap by createGruppenComboBox. prmMap holds the stored parameters
     * of the loaded department under keys such as BEZ, NUM or RAAUF.
     */
    private Map<String, String> abteilungMap, prmMap, arztMap, geraeteMap, gruppeMap;
    /**
     * Taken from the module's static client when the page object is created, and used for the
     * server calls and the logging of this page.
     */
    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
    
    private JLabel kuerzelLabel, bezeichnungLabel, rnrLabel, tgAblageLabel,
            tgAblageRNRLabel, tgAblageVorbereitungLabel, tgLangtextLabel,
            wartezimmerLabel, modalitaetenLabel, erlaubteArztKuerzelLabel,
            fremdstuioModLabel;
    private JCheckBox rnrAnzeigenCheckbox, extProgCheckbox, langtextExtProgCheckbox, workflowCheckbox,
            pflichtfeldArztCheckbox, pflichtfeldMTRACheckbox, pflichtfeldGeraetCheckbox, 
            dreiTextzeilenCheckbox,nurAbteilungCheckbox, laborCheckbox;
    private JTextField kuerzelTextfield, bezeichnungTextfield, rnrTextfield;
    /**
     * Only one of the two sits in the top panel at a time: neuButton after initComponents, and
     * löschenButton once refreshFields has loaded a department.
     */
    private JButton neuButton, löschenButton;
    /**
     * Three-column tables holding a name plus Anzeigen and Vorauswählen flags. The extra-services
     * name column holds "code (name)", and the lab column holds the raw server text.
     */
    private checkBoxTabelle laborTabelle, zusatzLeistungenTabelle;

    public AbteilungenOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    //Anführungszeichen für MUMPS-String-Literale verdoppeln
    private static String escapeMumps(String value) {
        // For example, Abt"X becomes Abt""X, so the value stays one string literal when placed
        // between the quotes of a command such as SpeichereAbteilungPRM^RLV2("...","...").
        return value.replace("\"", "\"\"");
    }

    /**
     * Builds the page from scratch and fetches every choice list from the server here, so a second
     * call, as in clearFields, also refreshes those lists and drops unsaved edits. Order matters
     * in places: geraeteMap must be filled by createModComboBox before the preselected-device list
     * is built from it.
     */
    @Override
    public void initComponents() {
        super.initComponents();
        //Top
        abteilung = "";
        abteilungenComboBox = createAbteilungenComboBox();
        neuButton = new JButton("Abteilung anlegen");
        // Creating a department means saving under the typed code. Setting abteilung first makes
        // saveSettings take its first branch with that code; an empty Kürzel field leaves
        // abteilung empty, and then saveSettings sends no command.
        neuButton.addActionListener(e -> {
            abteilung = kuerzelTextfield.getText();
            saveSettings();
        });
        löschenButton = new JButton("Löschen");
        topPanel = new JPanel();
        topPanel.add(new JLabel("Abteilung"));
        topPanel.add(abteilungenComboBox);
        topPanel.add(neuButton);
        // Deletion needs both a selected item and a loaded department code, so the empty first
        // entry or a cleared code after a failed read does not reach the kill command.
        löschenButton.addActionListener(e -> {
            if (abteilungenComboBox.getSelectedItem() != null && !abteilung.isEmpty()) {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(this,
                        null, "Radiologie Leistungen", "Abteilung löschen",
                        "Möchten Sie die Abteilung \"" + abteilungenComboBox.getSelectedItem().toString() + "\" wirklich löschen?",
                        "1", false, null);
                // The kill runs only when the dialog answers "2".
                if (answer.equals("2")) {
                    // MUMPS K removes the node and everything below it. For code RAD the command
                    // becomes K ^RLPRM("A","RAD").
                    String command = "K ^RLPRM(\"A\",\"" + escapeMumps(abteilung) + "\")";
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                    // Selecting the empty entry fires the combo listener, which clears abteilung
                    // and rebuilds the page. The rebuild refetches the department list, and the
                    // form drops the deleted department's values.
                    abteilungenComboBox.setSelectedItem("");
                    this.revalidate();
                    this.repaint();
                }
            }
        });
        //Main
        mainPanel = new JPanel(new BorderLayout());
        // In nogrid mode each row is a simple flow of components, and the "wrap" constraints used
        // below end each row.
        centerPanel = new JPanel(new MigLayout("nogrid,gap 10"));
        //Kürzel
        kuerzelLabel = new JLabel("Kürzel");
        kuerzelTextfield = new JTextField();
        //Bezeichnung
        bezeichnungLabel = new JLabel("Bezeichnung");
        bezeichnungTextfield = new JTextField();
        //Laufende RNR-Nummer
        rnrLabel = new JLabel("Laufende RNR-Nummer");
        rnrTextfield = new JTextField();
        //RN nicht Anzeigen
        rnrAnzeigenCheckbox = new JCheckBox("RNR-Nummer ausblenden");
        //Textgruppe für Ablage
        tgAblageLabel = new JLabel("Textgruppe für Ablage");
        tgAblageComboBox = createTGComboBox();
        //Link zu externem Programm
        extProgCheckbox = new JCheckBox("Link zu externem Programm");
        //Textgruppe für Ablage RNR
        tgAblageRNRLabel = new JLabel("Textgruppe für Ablage RNR");
        tgAblageRNRComboBox = createTGComboBox();
        //Textgruppe für Ablage Vorbereitung
        tgAblageVorbereitungLabel = new JLabel("Textgruppe für Ablage Vorbereitung");
        tgAblageVorbereitungComboBox = createTGComboBox();
        //Textgruppe für Langtext Ablage
        tgLangtextLabel = new JLabel("Textgruppe für Langtext-Ablage");
        tgLangtextComboBox = createTGComboBox();
        //Link zu externem Programm
        langtextExtProgCheckbox = new JCheckBox("Link zu externem Programm");
        //Wartezimmer
        wartezimmerLabel = new JLabel("Bei Vordefinition automatisch in folgendes Wartezimmer eintragen");
        warteZimmerComboBox = createWartezimmerComboBox();
        //Modalitäten
        modalitaetenLabel = new JLabel("DICOM-Worklist Auftrag für folgende Modalitäten generieren");
        // This call also puts a fresh map into geraeteMap, which the preselected-device loop just
        // below reads, so it has to stay before that loop.
        worklistModComboBox = createModComboBox();
        //Bei Vordefinition automatisch in Workflowmodul eintragen
        workflowCheckbox = new JCheckBox("Bei Vordefinition automatisch in Workflow-Modul eintragen");
        //Nur Abteilung vordefinieren erlaubt
        nurAbteilungCheckbox = new JCheckBox("Nur Abteilung vordefinieren erlaubt");
        //Pflichtfeld Arzt
        pflichtfeldArztCheckbox = new JCheckBox("RL-Maske: Arzt ist Pflichtfeld");
        //Pflichtfeld MTRA
        pflichtfeldMTRACheckbox = new JCheckBox("RL-Maske: MTRA ist Pflichtfeld");
        //Pflichtfeld Gerät
        pflichtfeldGeraetCheckbox = new JCheckBox("RL-Maske: Gerät ist Pflichtfeld");
        //Drei Textzeilen statt Scans/Formate
        dreiTextzeilenCheckbox = new JCheckBox("RL-Maske: 3 Textzeilen statt Scans/Formate");
        //Nur folgende Arztkürzen erlaubt
        erlaubteArztKuerzelLabel = new JLabel("Nur die folgenden Arztkürzel sind erlaubt");
        erlaubteAerzteComboBox = createErlaubteAerzteComboBox();
        //Vorausgewähltes Gerät
        JLabel vorauswahlGeraetLabel = new JLabel("Folgendes Gerät bei der Vordefinition automatisch auswählen");
        // Items come from geraeteMap, which holds only devices that arrived with a non-empty name.
        // The list therefore shows just those devices, in HashMap iteration order and not server
        // order.
        vorauswahlGeraetComboBox = new ListExComboBox();
        vorauswahlGeraetComboBox.addItem("");
        vorauswahlGeraetComboBox.setRenderer(new CommonComboBoxRenderer());
        vorauswahlGeraetComboBox.setBackground(new Color(210, 230, 255));
        // Each key becomes "code (name)", e.g. CT1 with name Scanner gives "CT1 (Scanner)". This
        // is the same text refreshFields builds from the stored VORAUSGER code.
        for (String geraet : geraeteMap.keySet()) {
            String geraetItem = geraet;
            if (!geraeteMap.get(geraet).isEmpty()) {
                geraetItem += " (" + geraeteMap.get(geraet) + ")";
            }
            vorauswahlGeraetComboBox.addItem(geraetItem);
        }
        //RL-Maske mit Laboruntersuchungen
        laborCheckbox = new JCheckBox("RL-Maske mit Laboruntersuchungen (Max. 20)");
        //Fremdstudie Modalitäten
        fremdstuioModLabel = new JLabel("RL für Fremdstudie bei folgenden Modalitäten");
        // A second createModComboBox call fetches the device list again and replaces geraeteMap
        // with the new map. The preselected-device combo above was filled from the earlier map.
        fremdstudieModComboBox = createModComboBox();
        //Wflow zeigt Termin in folgenden Kalendern
        wflowKalenderComboBox = createWflowKalenderComboBox();
        wflowKalenderComboBox1 = createWflowKalenderComboBox();
        wflowKalenderComboBox2 = createWflowKalenderComboBox();
        wflowKalenderComboBox3 = createWflowKalenderComboBox();
        //Wflow zeigt Termin in folgenden Leistungsgruppen
        wflowKalenderGruppeComboBox1 = createGruppenComboBox();
        wflowKalenderGruppeComboBox2 = createGruppenComboBox();
        wflowKalenderGruppeComboBox3 = createGruppenComboBox();
        //Zusatzleistungen
        String[] zlColumnNames = {"Zusatzleistung", "Anzeigen", "Vorauswählen"};
        // Both tables start with every flag false; refreshFields ticks rows from the stored ZL and
        // LABUNT values.
        Object[][] zlData = getZLData();
        checkBoxTableModel zlModel = new checkBoxTableModel(zlData, zlColumnNames);
        zusatzLeistungenTabelle = new checkBoxTabelle(evaClient, zlModel);
        JScrollPane zlScrollPane = new JScrollPane(zusatzLeistungenTabelle);
        //Labor
        String[] laborColumnNames = {"Untersuchung", "Anzeigen", "Vorauswählen"};
        Object[][] laborData = getLaborData();
        checkBoxTableModel laborModel = new checkBoxTableModel(laborData, laborColumnNames);
        laborTabelle = new checkBoxTabelle(evaClient, laborModel);
        JScrollPane laborScrollPane = new JScrollPane(laborTabelle);
        // The lab table can be edited only while the Laboruntersuchungen checkbox is ticked. The
        // item listener added below keeps this in step.
        laborTabelle.setEnabled(laborCheckbox.isSelected());
        JLabel selectedEntriesLabel = new JLabel("0/20");
        // After every model change, counts the rows ticked in column 1. When the count passes 20,
        // it unticks the currently selected row, normally the one just clicked. For example, with
        // 20 rows ticked a 21st tick counts 21 here; the row is unticked, its name is removed from
        // the list, and the label shows 20/20.
        laborTabelle.getModel().addTableModelListener(e -> {
            List<String> selectedEntries = new ArrayList<>();
            for (int row = 0; row < laborTabelle.getRowCount(); row++) {
                // Null checks are needed because getLaborData returns a 3x3 array of nulls when
                // the server reply is empty or the call fails.
                if (laborTabelle.getValueAt(row, 1) != null) {
                    boolean selected = (boolean) laborTabelle.getValueAt(row, 1);
                    if (selected) {
                        selectedEntries.add(laborTabelle.getValueAt(row, 0).toString());
                    }
                }
            }
            if (selectedEntries.size() > 20) {
                int row = laborTabelle.getSelectedRow();
                laborTabelle.setValueAt(false, row, 1);
                if (laborTabelle.getValueAt(row, 0) != null) {
                    selectedEntries.remove(laborTabelle.getValueAt(row, 0).toString());
                }
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), getLocation(), 0, "Radiologie Leistungen", "Limit erreicht",
                        "Sie haben das Limit von 20 Laboruntersuchungen erreicht!");
            }
            selectedEntriesLabel.setText(selectedEntries.size() + "/20");
            this.revalidate();
            this.repaint();
        });
        // Runs on both tick and untick, so the table's enabled state always equals the checkbox
        // state.
        laborCheckbox.addItemListener(e -> laborTabelle.setEnabled(laborCheckbox.isSelected()));
        //Panel
        //Kürzel
        centerPanel.add(kuerzelLabel);
        centerPanel.add(kuerzelTextfield, "w 50");
        //Bezeichnung
        centerPanel.add(bezeichnungLabel);
        centerPanel.add(bezeichnungTextfield, "w 150,wrap");
        //Laufende RNR-Nummer
        centerPanel.add(rnrLabel);
        centerPanel.add(rnrTextfield, "w 100");
        centerPanel.add(rnrAnzeigenCheckbox,"wrap");
        //Textgruppe für Ablage
        centerPanel.add(tgAblageLabel);
        centerPanel.add(tgAblageComboBox);
        centerPanel.add(extProgCheckbox,"wrap");
        //Textgruppe für Langtext-Ablage
        centerPanel.add(tgLangtextLabel);
        centerPanel.add(tgLangtextComboBox);
        centerPanel.add(langtextExtProgCheckbox,"wrap");
        //Textgruppe für Ablage RNR
        centerPanel.add(tgAblageRNRLabel);
        centerPanel.add(tgAblageRNRComboBox);
        //Textgruppe für Ablage Vorbereitung
        centerPanel.add(tgAblageVorbereitungLabel);
        centerPanel.add(tgAblageVorbereitungComboBox,"wrap");
        //Wartezimmer
        centerPanel.add(wartezimmerLabel);
        centerPanel.add(warteZimmerComboBox,"wrap");
        //Bei Vordefinition automatisch in Workflow-Modul eintragen
        centerPanel.add(workflowCheckbox);
        //Nur Abteilung vordefinieren erlaubt
        centerPanel.add(nurAbteilungCheckbox,"wrap");
        //Pflichtfelder
        centerPanel.add(pflichtfeldArztCheckbox);
        centerPanel.add(pflichtfeldMTRACheckbox);
        centerPanel.add(pflichtfeldGeraetCheckbox,"wrap");
        //Erlaubte Ärzte
        centerPanel.add(erlaubteArztKuerzelLabel);
        centerPanel.add(erlaubteAerzteComboBox, "w 500,wrap");
        //DICOM-Worklisten-Modalitäten
        centerPanel.add(modalitaetenLabel);
        centerPanel.add(worklistModComboBox,"w 400,wrap");
        //Vorausgewähltes Gerät
        centerPanel.add(vorauswahlGeraetLabel);
        centerPanel.add(vorauswahlGeraetComboBox,"wrap");
        //Fremdstudie Modalitäten
        centerPanel.add(fremdstuioModLabel);
        centerPanel.add(fremdstudieModComboBox,"w 500,wrap");
        //Wflow-Termin-Kalender
        centerPanel.add(new JLabel("Wflow zeigt Termin dieser Kalender"));
        centerPanel.add(wflowKalenderComboBox,"w 200,wrap");
        
        centerPanel.add(new JLabel("Wflow zeigt Termin dieser Kalender"));
        centerPanel.add(wflowKalenderComboBox1,"w 200");
        centerPanel.add(new JLabel("bei Leistungsgruppe"));
        centerPanel.add(wflowKalenderGruppeComboBox1,"wrap");
        
        centerPanel.add(new JLabel("Wflow zeigt Termin dieser Kalender"));
        centerPanel.add(wflowKalenderComboBox2,"w 200");
        centerPanel.add(new JLabel("bei Leistungsgruppe"));
        centerPanel.add(wflowKalenderGruppeComboBox2,"wrap");
        
        centerPanel.add(new JLabel("Wflow zeigt Termin dieser Kalender"));
        centerPanel.add(wflowKalenderComboBox3,"w 200");
        centerPanel.add(new JLabel("bei Leistungsgruppe"));
        centerPanel.add(wflowKalenderGruppeComboBox3,"wrap");
        //Zusatzleistungen Tabelle
        JPanel zlPanel = new JPanel(new MigLayout("nogrid"));
        zlPanel.add(zlScrollPane, "align center,wrap");
        zlPanel.setBorder(BorderFactory.createTitledBorder("Zusatzleistungen"));
        // zlPanel ends without wrap, so the extra-services and lab panels share one row, and the
        // lab panel closes it.
        centerPanel.add(zlPanel, "align center");
        //Labor Tabelle
        JPanel laborPanel = new JPanel(new MigLayout("nogrid"));
        laborPanel.add(laborCheckbox, "align center,wrap");
        laborPanel.add(laborScrollPane, "align center,wrap");
        laborPanel.add(selectedEntriesLabel, "align center");
        laborPanel.setBorder(BorderFactory.createTitledBorder("Laboruntersuchungen"));
        centerPanel.add(laborPanel, "align center,wrap");
        //Scans/Formate Tabelle
        scansFormatePanel = createScansFormatePanel();
        centerPanel.add(dreiTextzeilenCheckbox, "align center,wrap");
        // Ticking the three-text-lines option only hides the grid. Its ticks stay, and
        // createScansFormateString still writes them to SCANFORM.
        dreiTextzeilenCheckbox.addItemListener(e -> scansFormatePanel.setVisible(!dreiTextzeilenCheckbox.isSelected()));
        centerPanel.add(scansFormatePanel, "align center,wrap");
        //Gesamtanzeige
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        JScrollPane mainScrollPane = new JScrollPane(mainPanel);
        // Scrolls 16 pixels per wheel or arrow step of the long form.
        mainScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(mainScrollPane);
        // Registered after the whole form exists, which refreshFields and clearFields need because
        // they touch every control built above. Only SELECTED events act, so a change of choice
        // runs once and not again for the deselected item. The code is the text before the first
        // "(", e.g. "RAD (Radiologie)" gives RAD.
        abteilungenComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (abteilungenComboBox.getSelectedItem() != null && !abteilungenComboBox.getSelectedItem().toString().isEmpty()) {
                    abteilung = abteilungenComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                    refreshFields();
                } else {
                    abteilung = "";
                    // clearFields rebuilds the page and creates a new abteilungenComboBox whose
                    // selection starts at the empty entry.
                    clearFields();
                }
                löschenButton.setEnabled(!abteilung.isEmpty());
            }
        });
    }
    
    /**
     * Fills every control from the stored parameters of abteilung. It first sets the direct child
     * combos of centerPanel to the empty item, then reads prmMap once and maps each key to its
     * control. "J" ticks a checkbox, and any other value or a missing key unticks it. Coded lists
     * are rebuilt as "code (name)" through the lookup maps, so setSelectedItem and
     * setSelectedObjects receive the exact item strings.
     */
    private void refreshFields() {
        for (Component c : centerPanel.getComponents()) {
            if (c instanceof JComboBox) {
                ((JComboBox) c).setSelectedItem("");
            }
            if (c instanceof MultiSelectListComboBox) {
                ((MultiSelectListComboBox) c).setSelectedItem("");
            }
        }
        // After a failed read prmMap is empty and abteilung is cleared, so the controls fall back
        // to empty or unticked values.
        prmMap = createAbteilungPrmMap();
        //Kürzel
        kuerzelTextfield.setEnabled(false);
        // The code is the parameter key on the server, so the field is locked while a stored
        // department is shown. Only clearFields, by rebuilding the page, brings back an editable
        // field.
        kuerzelTextfield.setText(abteilung);
        //Bezeichnung
        bezeichnungTextfield.setText(prmMap.get("BEZ"));
        //Laufende RNR-Nummer
        rnrTextfield.setText(prmMap.get("NUM"));
        //RN nicht Anzeigen
        rnrAnzeigenCheckbox.setSelected(prmMap.get("NONUM")!=null && prmMap.get("NONUM").equals("J"));
        //Textgruppe für Ablage
        tgAblageComboBox.setSelectedItem(prmMap.getOrDefault("TG", ""));
        //Textgruppe Langtext
        tgLangtextComboBox.setSelectedItem(prmMap.getOrDefault("LTG", ""));
        //Textgruppe für Ablage RNR
        tgAblageRNRComboBox.setSelectedItem(prmMap.getOrDefault("RN", ""));
        //Textgruppe für Ablage Vorbereitung
        tgAblageVorbereitungComboBox.setSelectedItem(prmMap.getOrDefault("VN", ""));
        //Link zu externem Programm
        String tgx = prmMap.get("TGX") != null ? prmMap.get("TGX") : "";
        // TGX and LTGX use the same J convention as the other flags; a missing key becomes "" and
        // leaves the box unticked.
        extProgCheckbox.setSelected(tgx.equals("J"));
        //Link zu externem Programm Langtext-Ablage
        String ltgx = prmMap.get("LTGX") != null ? prmMap.get("LTGX") : "";
        langtextExtProgCheckbox.setSelected(ltgx.equals("J"));
        //Wartezimmer
        warteZimmerComboBox.setSelectedItem(prmMap.getOrDefault("TV", ""));
        //Vorausgewähltes Gerät
        String vorausgewaehltesGeraet = prmMap.get("VORAUSGER") != null ? prmMap.get("VORAUSGER") : "";
        // For example, VORAUSGER=CT1 with geraeteMap CT1=Scanner selects "CT1 (Scanner)". A code
        // with no map entry is selected as the bare code.
        if (geraeteMap.get(vorausgewaehltesGeraet) != null && !geraeteMap.get(vorausgewaehltesGeraet).isEmpty()) {
            vorausgewaehltesGeraet += " ("+ geraeteMap.get(vorausgewaehltesGeraet) + ")";
        }
        vorauswahlGeraetComboBox.setSelectedItem(vorausgewaehltesGeraet);
        //Bei Vordefinition automatisch in Workflow-Modul eintragen
        workflowCheckbox.setSelected(prmMap.get("WFLOW") != null && prmMap.get("WFLOW").equals("J"));
        //Pflichtfelder
        pflichtfeldArztCheckbox.setSelected(prmMap.get("CHKA") != null && prmMap.get("CHKA").equals("J"));
        pflichtfeldMTRACheckbox.setSelected(prmMap.get("CHKM") != null && prmMap.get("CHKM").equals("J"));
        pflichtfeldGeraetCheckbox.setSelected(prmMap.get("CHKG") != null && prmMap.get("CHKG").equals("J"));
        dreiTextzeilenCheckbox.setSelected(prmMap.get("REMA") != null && prmMap.get("REMA").equals("J"));
        nurAbteilungCheckbox.setSelected(prmMap.get("VABT") != null && prmMap.get("VABT").equals("J"));
        //RL.Maske mit Laboruntersuchungen
        laborCheckbox.setSelected(prmMap.get("LA") != null && prmMap.get("LA").equals("J"));
        //Zusatzleistungen und Labor Tabellen deselektieren
        for (int i = 0; i < laborTabelle.getRowCount(); i++) {
            if (laborTabelle.getValueAt(i, 1) != null && (boolean) laborTabelle.getValueAt(i, 1)) {
                laborTabelle.setValueAt(false, i, 1);
                laborTabelle.setValueAt(false, i, 2);
            }
        }
        for (int i = 0; i < zusatzLeistungenTabelle.getRowCount(); i++) {
            if (zusatzLeistungenTabelle.getValueAt(i, 1) != null && (boolean) zusatzLeistungenTabelle.getValueAt(i, 1)) {
                zusatzLeistungenTabelle.setValueAt(false, i, 1);
                zusatzLeistungenTabelle.setValueAt(false, i, 2);
            }
        }
        if (prmMap != null) {
            // Used only when LABUNT is missing or empty. These entries have no ",J" part, so they
            // are shown but not preselected.
            String laborUntersuchungen = "FT3;FT4;TSH-BASAL;TSH-ST;TRAK;A-TPO;A-TG;VITD;HCT;CALC;TGM.W;PTH;BSG;PSA";
            if (prmMap.get("LABUNT") != null && !prmMap.get("LABUNT").isEmpty()) {
                laborUntersuchungen = prmMap.get("LABUNT");
            }
            // Each entry is name or name,flag. A row matches when its text before the first "("
            // equals the name; it then gets column 1 ticked, plus column 2 when the flag is J. For
            // example "TSH,J;PSA" shows both and preselects TSH.
            String[] laborSplit = laborUntersuchungen.split(";");
            for (String laborUntersuchung : laborSplit) {
                String name = laborUntersuchung.split(",")[0];
                String selected = laborUntersuchung.split(",").length > 1 ? laborUntersuchung.split(",")[1] : "N";
                for (int i = 0; i < laborTabelle.getRowCount(); i++) {
                    if (laborTabelle.getValueAt(i, 0) != null && laborTabelle.getValueAt(i, 0).toString().split("\\(")[0].trim().equals(name)) {
                        laborTabelle.setValueAt(true, i, 1);
                        if (selected.equals("J")) {
                            laborTabelle.setValueAt(true, i, 2);
                        }
                    }
                }
            }
            // ZL uses the same name,flag;... form as LABUNT but has no default list. Its rows are
            // matched on the code part of "code (name)".
            String zusatzLeistungen = "";
            if (prmMap.get("ZL") != null && !prmMap.get("ZL").isEmpty()) {
                zusatzLeistungen = prmMap.get("ZL");
            }
            String[] zlSplit = zusatzLeistungen.split(";");
            for (String zl : zlSplit) {
                String name = zl.split(",")[0];
                String selected = zl.split(",").length > 1 ? zl.split(",")[1] : "N";
                for (int i = 0; i < zusatzLeistungenTabelle.getRowCount(); i++) {
                    if (zusatzLeistungenTabelle.getValueAt(i, 0) != null && zusatzLeistungenTabelle.getValueAt(i, 0).toString().split("\\(")[0].trim().equals(name)) {
                        zusatzLeistungenTabelle.setValueAt(true, i, 1);
                        if (selected.equals("J")) {
                            zusatzLeistungenTabelle.setValueAt(true, i, 2);
                        }
                    }
                }
            }
        }
        //Modalitäten, welche für die RL die Worklist erstellen
        List<String> selectedGeraete = new ArrayList<>();
        String worklistModeString = prmMap.get("RAAUF");
        if (worklistModeString != null && !worklistModeString.isEmpty()) {
            for (String geraet : worklistModeString.split(",")) {
                if (geraeteMap.get(geraet) != null && !geraeteMap.get(geraet).isEmpty()) {
                    String geraetMitName = geraet + " (" + geraeteMap.get(geraet) + ")";
                    selectedGeraete.add(geraetMitName);
                } else {
                    selectedGeraete.add(geraet);
                }
            }
            worklistModComboBox.setSelectedObjects(selectedGeraete.toArray());
        }
        //Modalitäten für Fremdstudien
        selectedGeraete = new ArrayList<>();
        worklistModeString = prmMap.get("DICRL");
        if (worklistModeString != null && !worklistModeString.isEmpty()) {
            for (String geraet : worklistModeString.split(",")) {
                if (geraeteMap.get(geraet) != null && !geraeteMap.get(geraet).isEmpty()) {
                    String geraetMitName = geraet + " (" + geraeteMap.get(geraet) + ")";
                    selectedGeraete.add(geraetMitName);
                } else {
                    selectedGeraete.add(geraet);
                }
            }
            fremdstudieModComboBox.setSelectedObjects(selectedGeraete.toArray());
        }
        //Erlaubte Ärzte
        List<String> selectedAerzte = new ArrayList<>();
        String erlaubteAerzteString = prmMap.get("ARZTL");
        if (erlaubteAerzteString != null && !erlaubteAerzteString.isEmpty()) {
            for (String arzt : erlaubteAerzteString.split(",")) {
                String arztMitName = arzt + " (" + arztMap.get(arzt) + ")";
                selectedAerzte.add(arztMitName);
            }
            erlaubteAerzteComboBox.setSelectedObjects(selectedAerzte.toArray());
        }
        //Wflow Kalender
        String selectedKalenderString = prmMap.get("WFKAL");
        if (selectedKalenderString != null && !selectedKalenderString.isEmpty()) {
            wflowKalenderComboBox.setSelectedObjects(selectedKalenderString.split(","));
        }
        selectedKalenderString = prmMap.get("WF1");
        if (selectedKalenderString != null && !selectedKalenderString.isEmpty()) {
            wflowKalenderComboBox1.setSelectedObjects(selectedKalenderString.split(","));
        }
        selectedKalenderString = prmMap.get("WF2");
        if (selectedKalenderString != null && !selectedKalenderString.isEmpty()) {
            wflowKalenderComboBox2.setSelectedObjects(selectedKalenderString.split(","));
        }
        selectedKalenderString = prmMap.get("WF3");
        if (selectedKalenderString != null && !selectedKalenderString.isEmpty()) {
            wflowKalenderComboBox3.setSelectedObjects(selectedKalenderString.split(","));
        }
        //Wflow Kalender Gruppe
        String selectedLeistungsGruppeString = prmMap.get("WF1L");
        String selectedGruppe = selectedLeistungsGruppeString + " (" + gruppeMap.get(selectedLeistungsGruppeString) + ")";
        wflowKalenderGruppeComboBox1.setSelectedItem(selectedGruppe);
        selectedLeistungsGruppeString = prmMap.get("WF2L");
        selectedGruppe = selectedLeistungsGruppeString + " (" + gruppeMap.get(selectedLeistungsGruppeString) + ")";
        wflowKalenderGruppeComboBox2.setSelectedItem(selectedGruppe);
        selectedLeistungsGruppeString = prmMap.get("WF3L");
        selectedGruppe = selectedLeistungsGruppeString + " (" + gruppeMap.get(selectedLeistungsGruppeString) + ")";
        wflowKalenderGruppeComboBox3.setSelectedItem(selectedGruppe);
        //Scans/Formate Tabelle
        String scansFormateString = prmMap.getOrDefault("SCANFORM", "");
        if (scansFormateString != null) {
            // A checkbox is ticked when its name occurs anywhere in the stored SCANFORM string,
            // and unticked otherwise.
            // Ticking it also enables its spinner or text field through the item listener.
            for (Component panel : scansFormatePanel.getComponents()) {
                if (panel instanceof JPanel) {
                    for (Component checkBox : ((JPanel)panel).getComponents()) {
                        if (checkBox instanceof JCheckBox && checkBox.getName() != null) {
                            ((JCheckBox)checkBox).setSelected(scansFormateString.contains(checkBox.getName()));
                        }
                    }
                }
            }
        }
        //Anlegen-Button durch Löschen-Button ersetzen
        topPanel.remove(neuButton);
        topPanel.add(löschenButton);
        löschenButton.setEnabled(!abteilung.isEmpty());
        revalidate();
        repaint();
    }
    
    /**
     * Reads the stored parameters of the current department. The reply has the form KEY$?VALUE
     * pairs separated by $SPLIT?. For example, "BEZ$?Text$SPLIT?NUM$?12" gives {BEZ=Text, NUM=12}.
     * On a failed call the map is empty, so every get returns null, and abteilung is cleared so
     * that a save does not write over the stored parameters.
     */
    private Map<String, String> createAbteilungPrmMap() {
        Map<String, String> map = new HashMap<>();
        String command = "W $$GetAbteilungPRM^RLV2(\"" + escapeMumps(abteilung) + "\")";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] parameter = returnString.split("\\$SPLIT\\?");
            for (String par : parameter) {
                String[] parameterSplit = par.split("\\$\\?");
                String key = parameterSplit[0];
                // A part without $? gets an empty value, and a repeated key keeps the value that
                // comes last.
                String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
                map.put(key, value);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
            abteilung = "";
        }
        return map;
    }
    
    /**
     * Fills the department chooser from GetAbteilungen^RLV2, whose reply is entries separated by
     * $?, each code;description. An entry shows as "code (description)", or as the bare code when
     * no description came, and only pairs with both parts go into abteilungMap. For example
     * "RAD;Radiologie$?NUK" gives the items "RAD (Radiologie)" and "NUK".
     */
    private ListExComboBox createAbteilungenComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        // The empty first item lets the user deselect, which the item listener turns into
        // clearFields.
        comboBox.addItem("");
        abteilungMap = new HashMap<>();
        String command = "W $$GetAbteilungen^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] abteilungen = returnString.split("\\$\\?");
            for (String abt : abteilungen) {
                String[] abteilungSplit = abt.split(";");
                String kürzel = abteilungSplit.length > 0 ? abteilungSplit[0] : "";
                String beschreibung = abteilungSplit.length > 1 ? abteilungSplit[1] : "";
                if (!kürzel.isEmpty() && !beschreibung.isEmpty()) {
                    abteilungMap.put(kürzel, beschreibung);
                }
                if (beschreibung.isEmpty()) {
                    comboBox.addItem(kürzel);
                } else {
                    comboBox.addItem(kürzel + " (" + beschreibung + ")");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return comboBox;
    }
    
    /**
     * Text groups arrive as $?-separated names and are added unchanged after the empty item, so
     * the stored TG, RN, VN and LTG values select them by exact text.
     */
    private ListExComboBox createTGComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        comboBox.addItem("");
        String command = "W $$getAllTg^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] textgruppen = returnString.split("\\$\\?");
            for (String tg : textgruppen) {
                comboBox.addItem(tg);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return comboBox;
    }
    
    /**
     * Doctor entries are code;name separated by $?. Entries with an empty code are skipped; every
     * other one is listed as "code (name)", even when the name is empty, e.g. "AB;" gives "AB ()".
     * The items are collected first because MultiSelectListComboBox takes them in its constructor,
     * and a failed call leaves only the empty item.
     */
    private MultiSelectListComboBox createErlaubteAerzteComboBox() {
        List<String> itemList = new ArrayList<>();
        itemList.add("");
        arztMap = new HashMap<>();
        String command = "W $$GetAerzte^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] aerzte = returnString.split("\\$\\?");
            for (String a : aerzte) {
                String[] arztSplit = a.split(";");
                if (arztSplit.length == 0 || arztSplit[0].isEmpty()) {
                    continue;
                }
                String arztName = arztSplit.length > 1 ? arztSplit[1] : "";
                arztMap.put(arztSplit[0], arztName);
                itemList.add(arztSplit[0] + " (" + arztName + ")");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        MultiSelectListComboBox comboBox = new MultiSelectListComboBox(itemList.toArray());
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;
    }
    
    /**
     * Calendar names come $?-separated and are listed unchanged after an empty item; a failed call
     * leaves only the empty item.
     */
    private MultiSelectListComboBox createWflowKalenderComboBox() {
        List<String> itemList = new ArrayList<>();
        itemList.add("");
        String command = "W $$getAlleKalender^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] kalender = returnString.split("\\$\\?");
            itemList.addAll(Arrays.asList(kalender));
        } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        MultiSelectListComboBox comboBox = new MultiSelectListComboBox(itemList.toArray());
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;
    }
    
    /**
     * Writes the form as KEY$?VALUE pairs joined by $SPLIT?, the format createAbteilungPrmMap
     * parses, and sends the string with SpeichereAbteilungPRM^RLV2. Each multi-select becomes
     * comma-separated codes, and each table becomes name,J or name,N entries ended by ";". The
     * department code comes from abteilung, or from the Kürzel field when abteilung is empty; if
     * both are empty no command is sent.
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
        String erlaubteAerzteString = "";
        String worklistModString = "";
        String fremdstudienModString = "";
        String wflowKalString = "";
        String wflowKalString1 = "";
        String wflowKalString2 = "";
        String wflowKalString3 = "";
        String scansFormateSring = createScansFormateString();
        // Keeps only the text before the first "(", skips the empty item and cuts the trailing
        // comma afterwards, e.g. "CT1 (Scanner)" and "US" become "CT1,US". The same steps repeat
        // for each multi-select below.
        for (Object o : erlaubteAerzteComboBox.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                erlaubteAerzteString += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!erlaubteAerzteString.isEmpty()) {
            erlaubteAerzteString = erlaubteAerzteString.substring(0, erlaubteAerzteString.length()-1);
        }
        for (Object o : worklistModComboBox.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                worklistModString += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!worklistModString.isEmpty()) {
            worklistModString = worklistModString.substring(0, worklistModString.length()-1);
        }
        for (Object o : fremdstudieModComboBox.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                fremdstudienModString += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!fremdstudienModString.isEmpty()) {
            fremdstudienModString = fremdstudienModString.substring(0, fremdstudienModString.length()-1);
        }
        for (Object o : wflowKalenderComboBox.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                wflowKalString += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!wflowKalString.isEmpty()) {
            wflowKalString = wflowKalString.substring(0, wflowKalString.length()-1);
        }
        for (Object o : wflowKalenderComboBox1.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                wflowKalString1 += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!wflowKalString1.isEmpty()) {
            wflowKalString1 = wflowKalString1.substring(0, wflowKalString1.length()-1);
        }
        for (Object o : wflowKalenderComboBox2.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                wflowKalString2 += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!wflowKalString2.isEmpty()) {
            wflowKalString2 = wflowKalString2.substring(0, wflowKalString2.length()-1);
        }
        for (Object o : wflowKalenderComboBox3.getSelectedObjects()) {
            if (o != null && !o.toString().isEmpty()) {
                wflowKalString3 += o.toString().split("\\(")[0].trim() + ",";
            }
        }
        if (!wflowKalString3.isEmpty()) {
            wflowKalString3 = wflowKalString3.substring(0, wflowKalString3.length()-1);
        }
        // Each row ticked in column 1 adds name,J or name,N, e.g. TSH preselected and PSA shown
        // only give "TSH,J;PSA,N;". The trailing ";" reads back without an extra entry, since
        // Java's split drops trailing empty parts.
        String laborString = "";
        if (laborTabelle != null) {
            for (int i = 0; i < laborTabelle.getRowCount(); i++) {
                if (laborTabelle.getValueAt(i, 1) != null && (boolean) laborTabelle.getValueAt(i, 1)) {
                    laborString += laborTabelle.getValueAt(i, 0).toString().split("\\(")[0].trim() + ",";
                    if (laborTabelle.getValueAt(i, 2) != null) {
                        laborString += ((boolean) laborTabelle.getValueAt(i, 2)) ? "J" : "N";
                        laborString += ";";
                    }
                }
            }
        }
        // Same encoding as the lab string, using the code part of each "code (name)" row.
        String zlString = "";
        if (zusatzLeistungenTabelle != null) {
            for (int i = 0; i < zusatzLeistungenTabelle.getRowCount(); i++) {
                if (zusatzLeistungenTabelle.getValueAt(i, 1) != null && (boolean) zusatzLeistungenTabelle.getValueAt(i, 1)) {
                    zlString += zusatzLeistungenTabelle.getValueAt(i, 0).toString().split("\\(")[0].trim() + ",";
                    if (zusatzLeistungenTabelle.getValueAt(i, 2) != null) {
                        zlString += ((boolean) zusatzLeistungenTabelle.getValueAt(i, 2)) ? "J" : "N";
                        zlString += ";";
                    }
                }
            }
        }
        String saveString = "";
        if (abteilung != null) {
            // Checkbox values are always written as J or N. Combos store their selected text, cut
            // at the first "(" where the items are "code (name)".
            saveString += "BEZ$?" + bezeichnungTextfield.getText() + "$SPLIT?";//Bezeichnung
            saveString += "NUM$?" + rnrTextfield.getText() + "$SPLIT?";//Lfd. RNR Nummer
            saveString += "NONUM$?" + (rnrAnzeigenCheckbox.isSelected() ? "J" : "N" ) + "$SPLIT?";//RNR ausblenden
            saveString += "TG$?" + tgAblageComboBox.getSelectedItem().toString() + "$SPLIT?";//TG für Ablage
            saveString += "RN$?" + tgAblageRNRComboBox.getSelectedItem().toString() + "$SPLIT?";//TG für Ablage RNR
            saveString += "VN$?" + tgAblageVorbereitungComboBox.getSelectedItem().toString() + "$SPLIT?";//TG für Ablage Vorbereitungen
            saveString += "LTG$?" + tgLangtextComboBox.getSelectedItem().toString() + "$SPLIT?";//TG für Langtext-Ablage
            saveString += "TGX$?" + (extProgCheckbox.isSelected() ? "J" : "N" ) + "$SPLIT?";//externes Programm TG Ablage
            saveString += "TV$?" + warteZimmerComboBox.getSelectedItem().toString() + "$SPLIT?";//Wartezimmer
            saveString += "RAAUF$?" + worklistModString + "$SPLIT?";//Worklist für Modalitäten in folgender Liste...
            saveString += "DICRL$?" + fremdstudienModString + "$SPLIT?";//Fremdstudie DICOM
            saveString += "WFKAL$?" + wflowKalString + "$SPLIT?";//Kalender für Wflow-Modul
            saveString += "WF1$?" + wflowKalString1 + "$SPLIT?";//Kalender für Wflow-Modul
            saveString += "WF2$?" + wflowKalString2 + "$SPLIT?";//Kalender für Wflow-Modul
            saveString += "WF3$?" + wflowKalString3 + "$SPLIT?";//Kalender für Wflow-Modul
            saveString += "WF1L$?" + wflowKalenderGruppeComboBox1.getSelectedItem().toString().split("\\(")[0].trim() + "$SPLIT?";//Kalender Inhalt nach Leistungsgruppe anzeigen
            saveString += "WF2L$?" + wflowKalenderGruppeComboBox2.getSelectedItem().toString().split("\\(")[0].trim() + "$SPLIT?";//Kalender Inhalt nach Leistungsgruppe anzeigen
            saveString += "WF3L$?" + wflowKalenderGruppeComboBox3.getSelectedItem().toString().split("\\(")[0].trim() + "$SPLIT?";//Kalender Inhalt nach Leistungsgruppe anzeigen
            saveString += "WFLOW$?" + (workflowCheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//Eintrag in Workflow-Modul
            saveString += "CHKA$?" + (pflichtfeldArztCheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//Pflichtfeld Arzt
            saveString += "CHKM$?" + (pflichtfeldMTRACheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//Pflichtfeld MTRA
            saveString += "CHKG$?" + (pflichtfeldGeraetCheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//Pflichtfeld Gerät
            saveString += "REMA$?" + (dreiTextzeilenCheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//3 Textzeilen statt Scans/Formate
            saveString += "VABT$?" + (nurAbteilungCheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//nur Abteilung vordef. erlaubt
            saveString += "LA$?" + (laborCheckbox.isSelected() ? "J" : "N") + "$SPLIT?";//RL-Maske mit Laboruntersuchungen
            saveString += "VORAUSGER$?" + vorauswahlGeraetComboBox.getSelectedItem().toString().split("\\(")[0].trim() + "$SPLIT?";//Folgendes Gerät bei der Vordefin. automatisch auswählen
            saveString += "ARZTL$?" + erlaubteAerzteString + "$SPLIT?";//folgende Ärzte erlaubt
            saveString += "SCANFORM$?" + scansFormateSring + "$SPLIT?";//Scans/Formate Tabelle
            saveString += "ZL$?" + zlString + "$SPLIT?";//Zusatzleistungen
            saveString += "LABUNT$?" + laborString;//Laboruntersuchungen
        }
        String command = "";
        // Both values are escaped because they go inside MUMPS string literals, and the code and
        // the parameter text may both contain typed quotes.
        if (abteilung != null && !abteilung.isEmpty()) {
            command = "D SpeichereAbteilungPRM^RLV2(\"" + escapeMumps(abteilung) + "\",\"" + escapeMumps(saveString) + "\")";
        } else if (abteilung != null && abteilung.isEmpty() && !kuerzelTextfield.getText().isEmpty()) {
            command = "D SpeichereAbteilungPRM^RLV2(\"" + escapeMumps(kuerzelTextfield.getText()) + "\",\"" + escapeMumps(saveString) + "\")";
        }
        if (!command.isEmpty()) {
            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Resets the page by removing every child and running initComponents again. This refetches all
     * choice lists from the server and restores the form as first shown, with the create button
     * back in the top panel. The new department combo starts on the empty item, so no
     * refreshFields follows.
     */
    private void clearFields() {
        removeAll();
        initComponents();
        revalidate();
        repaint();
    }
    
    /**
     * Returns one row per $SPLIT?-separated lab test, with both flags false. When the reply is
     * empty or the call fails it returns a 3x3 array of nulls, which is why the table loops check
     * for null cells.
     */
    private Object[][] getLaborData() {
        Object[][] laborData = new Object[3][3];
        String command = "W $$GetLaborUntersuchungen^RLV2()";
        try {
            String laborString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (!laborString.isEmpty()) {
                String[] laborSplit = laborString.split("\\$SPLIT\\?");
                laborData = new Object[laborSplit.length][3];
                for (int i = 0; i < laborSplit.length; i++) {
                    laborData[i][0] = laborSplit[i];
                    laborData[i][1] = false;
                    laborData[i][2] = false;
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return laborData;
    }
    
    /**
     * Like getLaborData, but each $SPLIT? part is code$?rest, and the shown name is the second
     * ;-field of rest. For example "ZL1$?A;Kontrast" becomes "ZL1 (Kontrast)", and a rest without
     * ";" gives "ZL1 ()".
     */
    private Object[][] getZLData() {
        Object[][] laborData = new Object[3][3];
        String command = "W $$GetZusatzleistungen^RLV2()";
        try {
            String laborString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (!laborString.isEmpty()) {
                String[] laborSplit = laborString.split("\\$SPLIT\\?");
                laborData = new Object[laborSplit.length][3];
                for (int i = 0; i < laborSplit.length; i++) {
                    String[] zlSplit = laborSplit[i].split("\\$\\?");
                    String kuerzel = zlSplit.length > 0 ? zlSplit[0] : "";
                    String name = zlSplit[1].split(";").length > 1 ? zlSplit[1].split(";")[1] : "";
                    String zlString = kuerzel + " (" + name + ")";
                    laborData[i][0] = zlString;
                    laborData[i][1] = false;
                    laborData[i][2] = false;
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return laborData;
    }
    
    /**
     * Device entries are code;name separated by $?. A non-empty name adds a geraeteMap entry and "
     * (name)" to the item; otherwise the bare code is listed and no map entry is made. For example
     * "CT1;Scanner$?US" gives the items "CT1 (Scanner)" and "US" and the map {CT1=Scanner}.
     * geraeteMap is replaced on every call.
     */
    private MultiSelectListComboBox createModComboBox() {
        List<String> itemList = new ArrayList<>();
        itemList.add("");
        geraeteMap = new HashMap<>();
        String command = "W $$GetGeraete^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] geraete = returnString.split("\\$\\?");
            for (String g : geraete) {
                String[] geraetSplit = g.split(";");
                String gerätename = geraetSplit[0];
                if (geraetSplit.length > 1 && !geraetSplit[1].isEmpty()) {
                    geraeteMap.put(gerätename, geraetSplit[1]);
                    gerätename += " (" + geraetSplit[1] + ")";
                }
                itemList.add(gerätename);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        MultiSelectListComboBox comboBox = new MultiSelectListComboBox(itemList.toArray());
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;
    }
    
    /**
     * Waiting rooms come $?-separated and are listed unchanged after the empty item, so stored TV
     * values select them by exact text.
     */
    private ListExComboBox createWartezimmerComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        comboBox.addItem("");
        String command = "W $$getAlleWZ^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] wartezimmer = returnString.split("\\$\\?");
            for (String wz : wartezimmer) {
                comboBox.addItem(wz);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return comboBox;
    }
    
    /**
     * Group entries are trimmed, then split as code;name. Every entry is listed as "code (name)"
     * and put into gruppeMap, even when the name is empty. An empty reply leaves only the empty
     * item and an empty map, and each call replaces gruppeMap.
     */
    private ListExComboBox createGruppenComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.addItem("");
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        gruppeMap = new HashMap<>();
        String command = "W $$GetGruppen^RLV2(\"ALLE\")";
        try {
            String returnString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
            if (!returnString.isEmpty()) {
              String[] gruppen = returnString.split("\\$\\?");
                for (String gr : gruppen) {
                    String[] gruppeSplit = gr.trim().split(";");
                    String gruppenBezeichnung = gruppeSplit.length > 1 ? gruppeSplit[1] : "";
                    gruppeMap.put(gruppeSplit[0], gruppenBezeichnung);
                    comboBox.addItem(gruppeSplit[0] + " (" + gruppenBezeichnung + ")");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            RadiologieLeistung.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return comboBox;
    }
    
    /**
     * Lays out three rows, Scans, Spirale and Anz. Ebenen, with header labels in row 0 over
     * columns 2 to 6 and an extra label and field per row in columns 7 and 8. Each cell is a small
     * panel holding a disabled control and a checkbox named with a parameter code such as SCAN or
     * KV1. Only those checkbox names and states are saved, through createScansFormateString, and
     * restored by refreshFields.
     */
    private JPanel createScansFormatePanel() {
        JPanel panel = new JPanel(new MigLayout("gap 5"));
        JLabel scansLabel = new JLabel("Scans");
        JLabel spiraleLabel = new JLabel("Spirale");
        JLabel anzEbenenLabel = new JLabel("Anz. Ebenen");
        JLabel formatLabel = new JLabel("Format");
        JLabel anzLabel = new JLabel("Anz.");
        JLabel schussLabel = new JLabel("Schuss");
        JLabel kvLabel = new JLabel("KV");
        JLabel masLabel = new JLabel("mAs");
        JLabel masPrLabel = new JLabel("mAs-Pr.");
        JLabel cgyqcmLabel = new JLabel("cGy*qcm");
        JLabel dlZeitLabel = new JLabel("DL-Zeit");
        //Spinners
        JPanel scansSpinner = createSpinnerPanel("SCAN");
        JPanel spiraleSpinner = createSpinnerPanel("SPIR");
        JPanel anzEbenenSpinner = createSpinnerPanel("EBE");
        JPanel scansAnzSpinner = createSpinnerPanel("ANZ1");
        JPanel scanSchussSpinner = createSpinnerPanel("SCHU1");
        JPanel spiraleAnzSpinner = createSpinnerPanel("ANZ2");
        JPanel spiraleSchussSpinner = createSpinnerPanel("SCHU2");
        JPanel anzEbenenAnzSpinner = createSpinnerPanel("ANZ3");
        JPanel anzEbenenSchussSpinner = createSpinnerPanel("SCHU3");
        //Textfields
        JPanel scansFormatTextField = createTextfieldPanel("FO1");
        JPanel spiraleFormatTextField = createTextfieldPanel("FO2");
        JPanel anzEbenenFormatTextField = createTextfieldPanel("FO3");
        JPanel scansKVTextField = createTextfieldPanel("KV1");
        JPanel spiraleKVTextField = createTextfieldPanel("KV2");
        JPanel anzEbenenKVTextField = createTextfieldPanel("KV3");
        JPanel scansMasTextField = createTextfieldPanel("MAS1");
        JPanel spiraleMasTextField = createTextfieldPanel("MAS2");
        JPanel anzEbenenMasTextField = createTextfieldPanel("MAS3");
        JPanel masPrTextField = createTextfieldPanel("MASP");
        JPanel cgyQcmTextField = createTextfieldPanel("CGY");
        JPanel dlZeitTextField = createTextfieldPanel("DLZ");
        //Add components
        panel.add(formatLabel,"cell 2 0, align center");
        panel.add(anzLabel,"cell 3 0, align center");
        panel.add(schussLabel,"cell 4 0, align center");
        panel.add(kvLabel,"cell 5 0, align center");
        panel.add(masLabel,"cell 6 0, align center");
        panel.add(scansLabel,"cell 0 1");
        panel.add(scansSpinner,"cell 1 1");
        panel.add(scansFormatTextField,"cell 2 1");
        panel.add(scansAnzSpinner,"cell 3 1");
        panel.add(scanSchussSpinner,"cell 4 1");
        panel.add(scansKVTextField,"cell 5 1");
        panel.add(scansMasTextField,"cell 6 1");
        panel.add(masPrLabel,"cell 7 1");
        panel.add(masPrTextField,"cell 8 1");
        panel.add(spiraleLabel,"cell 0 2");
        panel.add(spiraleSpinner,"cell 1 2");
        panel.add(spiraleFormatTextField,"cell 2 2");
        panel.add(spiraleAnzSpinner,"cell 3 2");
        panel.add(spiraleSchussSpinner,"cell 4 2");
        panel.add(spiraleKVTextField,"cell 5 2");
        panel.add(spiraleMasTextField,"cell 6 2");
        panel.add(cgyqcmLabel,"cell 7 2");
        panel.add(cgyQcmTextField,"cell 8 2");
        panel.add(anzEbenenLabel,"cell 0 3");
        panel.add(anzEbenenSpinner,"cell 1 3");
        panel.add(anzEbenenFormatTextField,"cell 2 3");
        panel.add(anzEbenenAnzSpinner,"cell 3 3");
        panel.add(anzEbenenSchussSpinner,"cell 4 3");
        panel.add(anzEbenenKVTextField,"cell 5 3");
        panel.add(anzEbenenMasTextField,"cell 6 3");
        panel.add(dlZeitLabel,"cell 7 3");
        panel.add(dlZeitTextField,"cell 8 3");
        panel.setBorder(BorderFactory.createTitledBorder("Scans/ Formate"));
        return panel;
    }
    
    /**
     * The checkbox carries param as its component name, which is how createScansFormateString and
     * refreshFields find it. The spinner's enabled state follows the checkbox through the item
     * listener, and its value is not read anywhere in this class.
     */
    private JPanel createSpinnerPanel(String param) {
        JPanel spinnerPanel = new JPanel();
        JSpinner spinner = new JSpinner();
        SpinnerModel spinnerModel = new SpinnerNumberModel(0, 0, 0, 0);
        spinner.setModel(spinnerModel);
        spinner.setEnabled(false);
        JCheckBox checkBox = new JCheckBox();
        checkBox.setName(param);
        checkBox.addItemListener(e -> spinner.setEnabled(checkBox.isSelected()));
        spinnerPanel.add(spinner);
        spinnerPanel.add(checkBox);
        return spinnerPanel;
    }
    
    /**
     * Same pattern as createSpinnerPanel, with a five-column text field that is never editable.
     * Ticking the named checkbox only enables the field.
     */
    private JPanel createTextfieldPanel(String param) {
        JPanel textFieldPanel = new JPanel();
        JTextField textField = new JTextField(5);
        textField.setEditable(false);
        textField.setEnabled(false);
        JCheckBox checkBox = new JCheckBox();
        checkBox.setName(param);
        checkBox.addItemListener(e -> textField.setEnabled(checkBox.isSelected()));
        textFieldPanel.add(textField);
        textFieldPanel.add(checkBox);
        return textFieldPanel;
    }
    
    /**
     * Joins the names of all ticked named checkboxes with ";" in component order, which is the add
     * order in createScansFormatePanel, row by row. For example, ticking FO1 and SCAN gives
     * "SCAN;FO1", because the Scans spinner panel is added before the format field panel. Nothing
     * ticked gives an empty string.
     */
    private String createScansFormateString() {
        String scansFormateString = "";
        for (Component panel : scansFormatePanel.getComponents()) {
            if (panel instanceof JPanel) {
                for (Component checkBox : ((JPanel)panel).getComponents()) {
                    if (checkBox instanceof JCheckBox && ((JCheckBox) checkBox).isSelected() && checkBox.getName()!= null) {
                        scansFormateString += checkBox.getName() + ";";
                    }
                }
            }
        }
        // Cuts the trailing ";" left by the loop.
        if (scansFormateString.length() > 0) {
            scansFormateString = scansFormateString.substring(0, scansFormateString.length() - 1);
        }
        return scansFormateString;
    }

}
