/*
 * Shows a modal Swing form for defining a radiology Leistung for a patient ahead of time,
 * correcting one already stored, or, outside RLV2, sending a new order to a device. The
 * constructor stores the patient, date and index and builds the form. Every list and parameter set
 * is read from the server through executeCommand, and the reply is split on "$SPLIT?", "$?" or ";"
 * delimiters. The combo boxes cascade: picking an Abteilung loads its parameters, groups, doctors
 * and devices, and picking a group loads its Leistungen. Most entries read "key (description)",
 * and the key is recovered by cutting the text at the first "(".
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.panels.Sidebar;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog whose state is the combo boxes plus lookup maps that the fill methods rebuild. Call
 * the constructor first, then showDialog, which selects any stored values and blocks until a
 * button or Escape disposes the dialog.
 */
public class LeistungVordefinierenDialog extends JDialog {

    private JLabel patientenNummerLabel;
    private JLabel datumLabel;
    private JLabel scheinLabel;
    private JLabel abteilungLabel;
    private JLabel gruppeLabel;
    private JLabel leistungLabel;
    private JLabel lokalisationLabel;
    private JLabel arztLabel;
    private JLabel geraetLabel;

    /**
     * Except for the Schein and Lokalisation boxes, entries read "Kürzel (Beschreibung)", or just
     * the Kürzel when there is no description. The save methods send only the part before the
     * first "(".
     */
    private ListExComboBox scheinComboBox;
    private ListExComboBox abteilungComboBox;
    private ListExComboBox gruppeComboBox;
    private ListExComboBox leistungComboBox;
    private ListExComboBox lokalisationComboBox;
    private ListExComboBox arztComboBox;
    private ListExComboBox geraetComboBox;

    /**
     * After the constructor this is never empty: an empty argument is replaced by the session
     * patient number. Several enable rules parse it with Integer.parseInt and require a value
     * greater than 0.
     */
    private String patientID;
    /**
     * Stored date of the entry being corrected, parsed as dd.MM.yyyy for the date box.
     * leistungKorrigieren sends it unchanged as the old date, next to the newly chosen one.
     */
    private String datum;
    /**
     * Together with datum, identifies the stored entry. createEigenschaftenMap inserts it as a
     * bare argument, while both save calls pass it as an escaped quoted string.
     */
    private String index;

    /**
     * Properties of the stored entry, keyed by codes such as SCHN, ABT, ARZT, GRU, L, LOKA and
     * PLATZ, which showDialog reads when correcting. The map stays empty when both datum and index
     * are empty.
     */
    private Map<String, String> eigenschaftenMap;
    /**
     * Maps the displayed Schein text to the code sent to the server. It is rebuilt on every
     * fillScheinComboBox call, so it always matches the current patient.
     */
    private Map<String, String> scheinMap;
    /**
     * Kürzel to Beschreibung, holding only departments where both parts are non-empty. Lookups
     * that rebuild a display text add "(…)" only when this map has a description, matching how the
     * box entries were built.
     */
    private Map<String, String> abteilungMap;
    /**
     * Null until the first department selection fills the groups, which is why the group
     * preselection in initComponents checks it for null. A new map is created on every fill.
     */
    private Map<String, String> gruppeMap;
    private Map<String, String> leistungMap;
    private Map<String, String> arztMap;
    private Map<String, String> geraeteMap;
    /**
     * Parameters of the currently selected department. VABT controls whether confirming is
     * allowed, ARZTL and RAAUF restrict the doctor and device lists, and VORAUSGER preselects a
     * device. It must be loaded before fillArztComboBox and fillGeraeteComboBox run.
     */
    private Map<String, String> abteilungPRMMap;
    /**
     * Parameters of this workstation, keyed by the value of getEIO. Only ABTEILUNG and GRUPPE are
     * used here, to preselect the department and group when the form opens.
     */
    private Map<String, String> arbeitsplatzPRMMap;

    private DateExComboBox comboBoxDatum;
    private JButton patientSucheButton;

    /**
     * True for a new definition and false for a correction. It selects leistungVordefinieren or
     * leistungKorrigieren, and it decides which fields stay editable: the date can be changed only
     * when correcting, while department and patient can be changed only for a new definition.
     */
    private boolean neu;
    /**
     * False only through the single-argument constructor. It switches the title and button text to
     * sending an order to a device, and skips the sidebar refresh after a new definition.
     */
    private boolean inRLV2;

    /**
     * Aufruf au&szlig;erhalb von RLV2, um einen neuen Auftrag an das Ger&auml;t zu senden.
     */
    public LeistungVordefinierenDialog(EVAClientInterface evaClient) {
        // Passes an empty patient, date and index, with neu true, so the session patient is used
        // and no stored properties are loaded.
        this(evaClient, "", "", "", true, false);
    }

    /**
     * Entry point inside RLV2. The neu flag decides between defining and correcting the entry
     * named by datum and index.
     */
    public LeistungVordefinierenDialog(EVAClientInterface evaClient, String patientID, String datum, String index, boolean neu) {
        this(evaClient, patientID, datum, index, neu, true);
    }

    private LeistungVordefinierenDialog(EVAClientInterface evaClient, String patientID, String datum, String index, boolean neu, boolean inRLV2) {
        super();

        this.evaClient = evaClient;
        this.patientID = patientID;
        // An empty patient is replaced by the session patient number via String.valueOf, so the
        // field is non-empty from here on.
        if (patientID.isEmpty()) {
            this.patientID = String.valueOf(evaClient.getPatientID());
        }
        this.datum = datum;
        this.index = index;
        this.neu = neu;

        this.inRLV2 = inRLV2;

        // Must come last because initComponents reads every field set above, such as datum and
        // index for the property query and neu and inRLV2 for titles and enabled states.
        initComponents();
    }

    /**
     * Used for every server command, for the UCI passed to them, for the logger, for the icons and
     * for positioning the dialog.
     */
    private EVAClientInterface evaClient;

    /**
     * Builds the form and wires the cascading listeners. Order matters: the department and group
     * listeners are registered before the workstation preselection, so setting those selections
     * triggers the same filling a user selection would.
     */
    private void initComponents() {
        // Both maps are loaded before any box is built. Stored properties are needed later by
        // showDialog, and workstation parameters are needed for the preselection at the end of
        // this method.
        eigenschaftenMap = createEigenschaftenMap();
        arbeitsplatzPRMMap = createArbeitsplatzPrmMap();
        // Later calls override earlier ones. Outside RLV2 the send title always wins, and
        // otherwise the title depends on neu.
        setTitle("Leistung vordefinieren");
        if (!neu) {
            setTitle("Vordefinierte Leistung korrigieren");
        }
        if (!inRLV2) {
            setTitle("Neuen Auftrag an Modalität senden");
        }
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel(new MigLayout("gap 5"));

        datumLabel = new JLabel("Datum");
        scheinLabel = new JLabel("Schein");
        abteilungLabel = new JLabel("Abteilung");
        gruppeLabel = new JLabel("Gruppe");
        leistungLabel = new JLabel("Leistung");
        lokalisationLabel = new JLabel("Lokalisation");
        arztLabel = new JLabel("Arzt");
        geraetLabel = new JLabel("Gerät");

        // Starts at the stored date, or at today when datum is empty. It is editable only when
        // correcting an entry.
        comboBoxDatum = createDateChooseCombobox(datum);
        comboBoxDatum.setEnabled(!neu);
        scheinComboBox = new ListExComboBox();
        scheinComboBox.setRenderer(new CommonComboBoxRenderer());
        scheinComboBox.setBackground(new Color(210, 230, 255));
        if (!patientID.isEmpty()) {
            fillScheinComboBox();
        }
        // Also fills abteilungMap as a side effect, which the workstation preselection below
        // relies on.
        abteilungComboBox = createAbteilungenComboBox();
        abteilungComboBox.setEnabled(neu);
        // Group, Leistung, Lokalisation, doctor and device stay disabled until the box above them
        // gets a usable selection.
        gruppeComboBox = createComboBox();
        gruppeComboBox.setEnabled(false);
        leistungComboBox = createComboBox();
        leistungComboBox.setEnabled(false);
        lokalisationComboBox = createLokalisationComboBox();
        lokalisationComboBox.setEnabled(false);
        arztComboBox = new ListExComboBox();
        arztComboBox.setEnabled(false);
        arztComboBox.setRenderer(new CommonComboBoxRenderer());
        arztComboBox.setBackground(new Color(210, 230, 255));
        geraetComboBox = new ListExComboBox();
        geraetComboBox.setEnabled(false);
        geraetComboBox.setRenderer(new CommonComboBoxRenderer());
        geraetComboBox.setBackground(new Color(210, 230, 255));

        // Declared final so the listener lambdas below can switch it on and off.
        final JButton bestätigenButton = new JButton("Bestätigen", Constants.OK_ICON);
        if (!inRLV2) {
            bestätigenButton.setText("An Gerät senden");
        }

        // Cuts the description off the selected group, so "XR (Text)" becomes "XR", and loads that
        // group's Leistungen. Confirming is then allowed only with a positive patient number and a
        // non-empty group.
        gruppeComboBox.addItemListener((ItemEvent e) -> {
            if (gruppeComboBox.getSelectedItem() != null) {
                String gruppe = gruppeComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                fillLeistungenComboBox(gruppe);
                pack();
            }
            boolean enable = Integer.parseInt(patientID) > 0 && gruppeComboBox.getSelectedItem() != null && !gruppeComboBox.getSelectedItem().toString().isEmpty();
            bestätigenButton.setEnabled(enable);
        });
        // Asks the server whether the third "$&"-piece of the group's ^RLPRM("L",…) node is
        // greater than 0. $G makes an undefined node empty, which compares as 0. A reply of "1"
        // enables Lokalisation, and any other reply disables it and clears its value.
        leistungComboBox.addItemListener((ItemEvent e) -> {
            if (leistungComboBox.getSelectedItem() != null && !leistungComboBox.getSelectedItem().toString().isEmpty()) {
                String gruppe = gruppeComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                // The subscript is the group text with a leading space, exactly as built here, so
                // it has to match how the server stores that node.
                String command = "W $P($G(^RLPRM(\"L\",\" " + MumpsHelper.escapeQuotationMarks(gruppe) + "\")),\"$&\",3)>0";
                try {
                    String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    if (returnString.equals("1")) {
                        lokalisationComboBox.setEnabled(true);
                    } else {
                        lokalisationComboBox.setEnabled(false);
                        lokalisationComboBox.setSelectedItem("");
                    }
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
                pack();
            }
        });
        //wenn kein Patient in der Sitzung aktiv ist, kann hier ein Patient ausgewählt werden
        if (evaClient.getPatientID() <= 0) {

            // This row exists only when the session has no patient, so patientSucheButton stays
            // null otherwise. showDialog checks the same condition before touching it.
            patientenNummerLabel = new JLabel("Patienten Nummer");
            patientSucheButton = new JButton("Patient auswählen");
            // After a patient is picked, the button shows the new number, the field is updated and
            // the Schein list is reloaded for that patient. The confirm button is then re-checked
            // against the current group.
            patientSucheButton.addActionListener((ActionEvent e) -> {
                PatientSearchDialog psd = new PatientSearchDialog(evaClient, evaClient.getUCI());
                EVAPatient newPatient = psd.showDialog(null, null, "");
                if (newPatient != null) {
                    patientSucheButton.setText(String.valueOf(newPatient.getPatientID()));
                    patientID = String.valueOf(newPatient.getPatientID());
                    fillScheinComboBox();

                    boolean enable = Integer.parseInt(patientID) > 0 && gruppeComboBox.getSelectedItem() != null && !gruppeComboBox.getSelectedItem().toString().isEmpty();
                    bestätigenButton.setEnabled(enable);
                }
            });
            // When correcting, the patient is fixed and can only be viewed.
            patientSucheButton.setEnabled(neu);

            mainPanel.add(patientenNummerLabel);
            mainPanel.add(patientSucheButton, "wrap");
        }
        // Each "wrap" ends a MigLayout row, so labels and fields form two columns.
        mainPanel.add(datumLabel);
        mainPanel.add(comboBoxDatum, "w 100,wrap");
        mainPanel.add(scheinLabel);
        mainPanel.add(scheinComboBox, "wrap");
        mainPanel.add(abteilungLabel);
        mainPanel.add(abteilungComboBox, "wrap");
        mainPanel.add(gruppeLabel);
        mainPanel.add(gruppeComboBox, "wrap");
        mainPanel.add(leistungLabel);
        mainPanel.add(leistungComboBox, "wrap");
        mainPanel.add(lokalisationLabel);
        mainPanel.add(lokalisationComboBox, "wrap");
        mainPanel.add(arztLabel);
        mainPanel.add(arztComboBox, "wrap");
        mainPanel.add(geraetLabel);
        mainPanel.add(geraetComboBox);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(mainPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();

        // The doctor box has no items yet, so its selection is null and the button starts
        // disabled. The listeners enable it later.
        bestätigenButton.setEnabled(Integer.parseInt(patientID) > 0 && arztComboBox.getSelectedItem() != null && !arztComboBox.getSelectedItem().toString().isEmpty());
        // Saves or corrects depending on neu, then closes. Server errors are only logged inside
        // those methods, so the dialog closes even when saving failed.
        bestätigenButton.addActionListener((ActionEvent e) -> {
            if (neu) {
                leistungVordefinieren();
            } else {
                leistungKorrigieren();
            }
            dispose();
        });
        // nurAbteilung defaults to "J" and takes the department's VABT value when one is set. The
        // department parameters are loaded before the group, doctor and device fills because those
        // fills read them. An empty selection yields an empty parameter map and only a blank group
        // entry.
        abteilungComboBox.addItemListener((ItemEvent e) -> {
            String nurAbteilung = "J";
            if (abteilungComboBox.getSelectedItem() != null) {
                String abteilung = abteilungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                abteilungPRMMap = createAbteilungPrmMap(abteilung);
                if (abteilungPRMMap.get("VABT") != null) {
                    nurAbteilung = abteilungPRMMap.get("VABT");
                }
                fillGruppenComboBox(abteilung);
                fillArztComboBox();
                fillGeraeteComboBox();
                pack();
            }
            // Doctor and device can be chosen only while a non-empty department is selected.
            arztComboBox.setEnabled(abteilungComboBox.getSelectedItem() != null && !abteilungComboBox.getSelectedItem().toString().isEmpty());
            geraetComboBox.setEnabled(abteilungComboBox.getSelectedItem() != null && !abteilungComboBox.getSelectedItem().toString().isEmpty());
            // The group listener sets the same button by its own rule, so whichever listener fires
            // last decides whether the button is enabled.
            boolean enable = Integer.parseInt(patientID) > 0 && nurAbteilung.equals("J") && abteilungComboBox.getSelectedItem() != null && !abteilungComboBox.getSelectedItem().toString().isEmpty();
            bestätigenButton.setEnabled(enable);
        });
        // Rebuilds the display text ("Kürzel (Beschreibung)" when a description is known) so it
        // matches a box entry. Selecting it fires the department listener above.
        if (arbeitsplatzPRMMap.get("ABTEILUNG") != null && !arbeitsplatzPRMMap.get("ABTEILUNG").isEmpty()) {
            String abteilung = arbeitsplatzPRMMap.get("ABTEILUNG");
            if (abteilungMap.get(abteilung) != null && !abteilungMap.get(abteilung).isEmpty()) {
                abteilung = abteilung + " (" + abteilungMap.get(abteilung) + ")";
            }
            abteilungComboBox.setSelectedItem(abteilung);
        }
        if (arbeitsplatzPRMMap.get("GRUPPE") != null && !arbeitsplatzPRMMap.get("GRUPPE").isEmpty()) {
            String gruppe = arbeitsplatzPRMMap.get("GRUPPE");
            // gruppeMap is null when no department selection has filled the groups yet, hence the
            // null check.
            if (gruppeMap != null && gruppeMap.get(gruppe) != null && !gruppeMap.get(gruppe).isEmpty()) {
                gruppe = gruppe + " (" + gruppeMap.get(gruppe) + ")";
            }
            gruppeComboBox.setSelectedItem(gruppe);
        }

        JButton abbruchButton = new JButton("Abbruch", Constants.CANCEL_ICON);
        abbruchButton.addActionListener((ActionEvent e) -> {
            dispose();
        });

        buttonPanel.add(bestätigenButton);
        buttonPanel.add(abbruchButton);

        add(buttonPanel, BorderLayout.SOUTH);

        JRootPane root = getRootPane();
        // Escape anywhere in the focused window closes the dialog without saving, just like
        // Abbruch.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Enter triggers the confirm button, and only while it is enabled.
        getRootPane().setDefaultButton(bestätigenButton);
        bestätigenButton.setSelected(true);
        bestätigenButton.requestFocusInWindow();
    }

    /**
     * Builds a combo box that can be searched by typing. The search is case-insensitive, matches
     * anywhere in the entry text and starts after a 500 ms pause. Creating
     * ListExComboBoxSearchable attaches it to the box, so the local variable is not needed
     * afterwards.
     */
    private ListExComboBox createComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        ListExComboBoxSearchable searchableGruppe = new ListExComboBoxSearchable(comboBox);
        searchableGruppe.setCaseSensitive(false);
        searchableGruppe.setFromStart(false);
        searchableGruppe.setSearchingDelay(500);
        return comboBox;
    }

    /**
     * When correcting, selects the stored values in an order the listeners need. The department
     * comes before doctor and group because its listener fills the doctor, group and device lists
     * and arztMap and gruppeMap, and the group comes before the Leistung because its listener
     * fills the Leistungen. The dialog is modal, so setVisible blocks until it is disposed, and
     * the method returns "" on every path.
     */
    public String showDialog() {
        //set selected items
        if (!neu) { //beim Korrigieren die gespeicherten Werte in den gefüllten Comboboxen auswählen
            // Mirrors the condition under which initComponents created the patient button.
            if (evaClient.getPatientID() <= 0) {
                patientSucheButton.setText(patientID);
            }

            String schein = eigenschaftenMap.get("SCHN") != null ? eigenschaftenMap.get("SCHN") : "";
            String selectedSchein = "";
            // Reverse lookup of the stored Schein code, such as "4" or "PR2", against the display
            // texts. The first match in the map's iteration order wins, and "" is selected when
            // none matches.
            for (String key : scheinMap.keySet()) {
                if (scheinMap.get(key).equals(schein)) {
                    selectedSchein = key;
                    break;
                }
            }
            scheinComboBox.setSelectedItem(selectedSchein);

            String abteilung = eigenschaftenMap.get("ABT") != null ? eigenschaftenMap.get("ABT") : "";
            // Adds the description only when abteilungMap has one, matching how
            // createAbteilungenComboBox built the entry.
            String selectedAbteilung = abteilungMap.get(abteilung) != null ? abteilung + " (" + abteilungMap.get(abteilung) + ")" : abteilung;
            abteilungComboBox.setSelectedItem(selectedAbteilung);

            String selectedArzt = eigenschaftenMap.get("ARZT") != null ? eigenschaftenMap.get("ARZT") : "";
            if (!selectedArzt.isEmpty()) {
                // Relies on arztMap having been filled when the department was selected just
                // above.
                selectedArzt = selectedArzt + " (" + arztMap.get(selectedArzt) + ")";
                arztComboBox.setSelectedItem(selectedArzt);
            }

            String gruppe = eigenschaftenMap.get("GRU") != null ? eigenschaftenMap.get("GRU") : "";
            // Always appends parentheses, so a group without a description becomes "X ()", and
            // that text matches an entry only if the server sent an empty description.
            String selectedGruppe = gruppe + " (" + (gruppeMap.get(gruppe) != null ? gruppeMap.get(gruppe) : "") + ")";
            gruppeComboBox.setSelectedItem(selectedGruppe);

            String leistung = eigenschaftenMap.get("L") != null ? eigenschaftenMap.get("L") : "";
            String selectedLeistung = leistung + " (" + (leistungMap.get(leistung) != null ? leistungMap.get(leistung) : "") + ")";
            leistungComboBox.setSelectedItem(selectedLeistung);

            String lokalisation = eigenschaftenMap.get("LOKA") != null ? eigenschaftenMap.get("LOKA") : "";
            // Lokalisation entries are plain words, so the stored text is selected as it is.
            lokalisationComboBox.setSelectedItem(lokalisation);

            String geraet = eigenschaftenMap.get("PLATZ") != null ? eigenschaftenMap.get("PLATZ") : "";
            // Builds the display text only when geraeteMap holds a description, the same rule
            // fillGeraeteComboBox uses.
            String selectedGeraet = geraeteMap.get(geraet) != null ? geraet + " (" + geraeteMap.get(geraet) + ")" : geraet;
            geraetComboBox.setSelectedItem(selectedGeraet);
        }

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);
        setModal(true);
        pack();
        setLocationRelativeTo(evaClient.getMainPanel());
        setVisible(true);
        return "";
    }

    /**
     * The reply has "$SPLIT?"-separated sections: statutory, private and BG Scheine in that order.
     * Inside each section, entries are separated by ";" and their fields by "$?": a number
     * followed by up to three text fields. The display text is "number: a, b, c". Entries whose
     * first text field is empty, or whose text contains "gültig nur bis zum", are skipped.
     */
    private void fillScheinComboBox() {
        scheinMap = new HashMap<>();
        scheinComboBox.removeAllItems();
        String command = "W $$getScheine^RLV2(" + patientID + ")";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            // The limit of -1 keeps empty trailing sections, so an empty BG part still gives an
            // element at index 2.
            String[] scheine = returnString.split("\\$SPLIT\\?", -1);
            String[] kassenScheine = scheine[0].split(";");
            String[] prScheine = scheine[1].split(";");
            String[] bgScheine = scheine[2].split(";");
            for (String kassenschein : kassenScheine) {
                if (!kassenschein.isEmpty()) {
                    String[] scheinSplit = kassenschein.trim().split("\\$\\?");
                    String scheinItem = "";
                    if (scheinSplit.length > 1 && !scheinSplit[1].trim().isEmpty()) {
                        scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                        if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                            scheinItem += ", " + scheinSplit[2].trim();
                            if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                scheinItem += ", " + scheinSplit[3].trim();
                            }
                        }
                        if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                            scheinComboBox.addItem(scheinItem);
                            // Turns the Schein number into the code sent to the server: 1 stays
                            // "1", while 2 becomes "4" and 3 becomes "5".
                            int scheinNr = Integer.valueOf(scheinSplit[0].trim());
                            if (scheinNr > 1) {
                                scheinNr = scheinNr + 2;
                            }
                            scheinMap.put(scheinItem, String.valueOf(scheinNr));
                        }
                    }
                }
            }
            for (String prSchein : prScheine) {
                if (!prSchein.isEmpty()) {
                    String[] scheinSplit = prSchein.trim().split("\\$\\?");
                    String scheinItem = "";
                    if (scheinSplit.length > 1 && !scheinSplit[1].trim().isEmpty()) {
                        scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                        if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                            scheinItem += ", " + scheinSplit[2].trim();
                            if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                scheinItem += ", " + scheinSplit[3].trim();
                            }
                        }
                        if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                            String scheinNummer = scheinSplit[0].trim();
                            scheinComboBox.addItem(scheinItem);
                            // Private Scheine map to "PR" for number 1 and to "PR" plus the number
                            // otherwise, so "2" becomes "PR2".
                            scheinMap.put(scheinItem, "PR" + (scheinNummer.equals("1") ? "" : scheinNummer));
                        }
                    }
                }
            }
            for (String bgSchein : bgScheine) {
                if (!bgSchein.isEmpty()) {
                    String[] scheinSplit = bgSchein.trim().split("\\$\\?");
                    String scheinItem = "";
                    if (scheinSplit.length > 1 && !scheinSplit[1].trim().isEmpty()) {
                        scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                        if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                            scheinItem += ", " + scheinSplit[2].trim();
                            if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                scheinItem += ", " + scheinSplit[3].trim();
                            }
                        }
                        if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                            scheinComboBox.addItem(scheinItem);
                            // Every BG Schein maps to "BG". Identical display texts share one map
                            // entry, so the last one wins.
                            scheinMap.put(scheinItem, "BG");
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The first entry is blank so that no department can be chosen. The reply separates
     * departments with "$?" and splits each into "kürzel;beschreibung". Entries without a
     * description show the bare Kürzel and are not added to abteilungMap.
     */
    private ListExComboBox createAbteilungenComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        comboBox.addItem("");
        ListExComboBoxSearchable searchable = new ListExComboBoxSearchable(comboBox);
        searchable.setCaseSensitive(false);
        searchable.setFromStart(false);
        searchable.setSearchingDelay(500);
        abteilungMap = new HashMap<>();
        String command = "W $$GetAbteilungen^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] abteilungen = returnString.split("\\$\\?");
            for (String abteilung : abteilungen) {
                String[] abteilungSplit = abteilung.split(";");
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
     * Clears groups and Leistungen together, because Leistungen depend on the group. A blank entry
     * always comes first. The group box is enabled again after the query for any non-empty
     * department, even if the query failed.
     */
    private void fillGruppenComboBox(String abteilung) {
        gruppeComboBox.removeAllItems();
        gruppeComboBox.setEnabled(false);
        leistungComboBox.removeAllItems();
        leistungComboBox.setEnabled(false);
        gruppeMap = new HashMap<>();
        gruppeComboBox.addItem("");
        if (!abteilung.isEmpty()) {
            String command = "W $$GetGruppen^RLV2(\"" + MumpsHelper.escapeQuotationMarks(abteilung) + "\")";
            try {
                String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if (!returnString.isEmpty()) {
                    String[] gruppen = returnString.split("\\$\\?");

                    for (String gruppe : gruppen) {
                        // Each group arrives as "kürzel;beschreibung". The Kürzel is the key sent
                        // on save, and the description is shown in parentheses.
                        String[] gruppeSplit = gruppe.trim().split(";");
                        gruppeMap.put(gruppeSplit[0], gruppeSplit[1]);
                        gruppeComboBox.addItem(gruppeSplit[0] + " (" + gruppeSplit[1] + ")");
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
            gruppeComboBox.setEnabled(true);
        }
    }

    /**
     * Entries are separated by "$LEISTUNGSPLIT?" and split by "$?" into Kürzel and description. As
     * with groups, the box is enabled after the query whenever a non-empty group was given.
     */
    private void fillLeistungenComboBox(String gruppe) {
        leistungComboBox.removeAllItems();
        leistungComboBox.setEnabled(false);
        leistungComboBox.addItem("");
        leistungMap = new HashMap<>();
        if (!gruppe.isEmpty()) {
            String command = "W $$GetLeistungen^RLV2(\"" + MumpsHelper.escapeQuotationMarks(gruppe) + "\")";
            try {
                String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if (!returnString.isEmpty()) {
                    String[] leistungen = returnString.split("\\$LEISTUNGSPLIT\\?");

                    for (String leistung : leistungen) {
                        String[] leistungSplit = leistung.trim().split("\\$\\?");
                        leistungMap.put(leistungSplit[0], leistungSplit[1]);
                        leistungComboBox.addItem(leistungSplit[0] + " (" + leistungSplit[1] + ")");
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
            leistungComboBox.setEnabled(true);
        }
    }

    /**
     * The fixed choices contain no "(", so the save methods send the selected word unchanged, and
     * the blank entry sends "".
     */
    private ListExComboBox createLokalisationComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.addItem("");
        comboBox.addItem("rechts");
        comboBox.addItem("links");
        comboBox.addItem("beiderseits");
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;
    }

    /**
     * Loads all doctors as "kuerzel;name". When the department's ARZTL parameter lists allowed
     * codes separated by commas, only those are kept. The blank first entry lets the doctor stay
     * unset.
     */
    private void fillArztComboBox() {
        arztComboBox.removeAllItems();
        arztComboBox.addItem("");
        arztMap = new HashMap<>();
        String command = "W $$GetAerzte^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] aerzte = returnString.split("\\$\\?");
            String erlaubteAerzte = abteilungPRMMap.get("ARZTL");

            for (String arzt : aerzte) {
                String[] arztSplit = arzt.split(";");
                String kuerzel = arztSplit.length > 0 ? arztSplit[0] : "";
                String arztname = arztSplit.length > 1 ? arztSplit[1] : "";
                if (!kuerzel.isEmpty()) {
                    if (erlaubteAerzte != null && !erlaubteAerzte.isEmpty()) {
                        List<String> erlaubteAerzteList = Arrays.asList(erlaubteAerzte.split(","));
                        if (erlaubteAerzteList.contains(kuerzel)) {
                            arztMap.put(kuerzel, arztname);
                            arztComboBox.addItem(kuerzel + " (" + arztname + ")");
                        }
                    } else {
                        arztMap.put(kuerzel, arztname);
                        arztComboBox.addItem(kuerzel + " (" + arztname + ")");
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        //wenn erlaubte Ärzte definiert sind, dann nur diese anzeigen.
        if (abteilungPRMMap != null && abteilungPRMMap.get("ARZTL") != null && !abteilungPRMMap.get("ARZTL").isEmpty()) {
            arztComboBox.removeAllItems();
            arztComboBox.addItem("");
            String[] erlaubteÄrzteSplit = abteilungPRMMap.get("ARZTL").split(",");
            for (String arzt : erlaubteÄrzteSplit) {
                String arztname = arztMap.get(arzt) != null ? arztMap.get(arzt) : "";
                if (!arztname.isEmpty()) {
                    arzt = arzt + " (" + arztname + ")";
                }
                arztComboBox.addItem(arzt);
            }
        }
    }

    /**
     * Loads devices as "name;beschreibung", keeping only the names listed in the department's
     * comma-separated RAAUF parameter when that is set. Names without a description appear bare
     * and are left out of geraeteMap.
     */
    private void fillGeraeteComboBox() {
        geraetComboBox.removeAllItems();
        geraetComboBox.addItem("");
        geraeteMap = new HashMap<>();

        String command = "W $$GetGeraete^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] geraete = returnString.split("\\$\\?");

            String erlaubteGeraete = abteilungPRMMap.get("RAAUF");
            for (String g : geraete) {
                String[] geraetSplit = g.split(";");
                String gerätename = geraetSplit[0];
                if (erlaubteGeraete != null && !erlaubteGeraete.isEmpty()) {
                    List<String> erlaubteGeraeteList = Arrays.asList(erlaubteGeraete.split(","));
                    if (erlaubteGeraeteList.contains(gerätename)) {
                        if (geraetSplit.length > 1 && !geraetSplit[1].isEmpty()) {
                            geraeteMap.put(gerätename, geraetSplit[1]);
                            gerätename = gerätename + " (" + geraetSplit[1] + ")";
                        }
                        geraetComboBox.addItem(gerätename);
                    }
                } else {
                    if (geraetSplit.length > 1 && !geraetSplit[1].isEmpty()) {
                        geraeteMap.put(gerätename, geraetSplit[1]);
                        gerätename = gerätename + " (" + geraetSplit[1] + ")";
                    }
                    geraetComboBox.addItem(gerätename);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        // VORAUSGER preselects a device, using the display form whenever geraeteMap has a
        // description for it, so that the text matches a box entry.
        if (abteilungPRMMap.get("VORAUSGER") != null && !abteilungPRMMap.get("VORAUSGER").isEmpty()) {
            String vorausgewaehltesGeraet = abteilungPRMMap.get("VORAUSGER");
            if (geraeteMap.get(vorausgewaehltesGeraet) != null && !geraeteMap.get(vorausgewaehltesGeraet).isEmpty()) {
                vorausgewaehltesGeraet = vorausgewaehltesGeraet + " (" + geraeteMap.get(vorausgewaehltesGeraet) + ")";
            }
            geraetComboBox.setSelectedItem(vorausgewaehltesGeraet);
        }
    }

    /**
     * Reads the key part of every selection and the Schein code through scheinMap, then sends two
     * commands: first the assignment of EKD, then the RLV2 routine call with the arguments in the
     * order shown.
     */
    private void leistungVordefinieren() {
        String abteilung = abteilungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String gruppe = gruppeComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String leistung = leistungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String lokalisation = lokalisationComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String arzt = arztComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        // A Schein text missing from scheinMap yields null, which String.valueOf later sends as
        // "null".
        String schein = scheinComboBox.getSelectedItem() != null ? scheinMap.get(scheinComboBox.getSelectedItem().toString()) : "";
        String geraet = geraetComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        // Formats the chosen day as day.month.year, and it is sent unescaped because it contains
        // only digits and dots.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy");
        String selectedDatum = sdf.format(comboBoxDatum.getDate());

        try {
            String command = "S EKD=\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            command = "D LeistungVordefinieren^RLV2(\"" + MumpsHelper.escapeQuotationMarks(patientID) + "\",\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(schein)) + "\",\"" + MumpsHelper.escapeQuotationMarks(abteilung) + "\",\"" + MumpsHelper.escapeQuotationMarks(gruppe) + "\",\"" + MumpsHelper.escapeQuotationMarks(leistung) + "\",\"" + MumpsHelper.escapeQuotationMarks(lokalisation) + "\",\"" + MumpsHelper.escapeQuotationMarks(arzt) + "\",\"" + MumpsHelper.escapeQuotationMarks(geraet) + "\",\"" + evaClient.getEIO() + "\",\"" + selectedDatum + "\",\"" + MumpsHelper.escapeQuotationMarks(index) + "\")";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        // The sidebar click runs only inside RLV2.
        if (inRLV2) {
            Sidebar.rlButton.doClick();
        }
    }

    /**
     * Like leistungVordefinieren, but it calls the correction routine and passes the stored datum
     * before the newly chosen date so that the server can locate the entry. It clicks the sidebar
     * button in both modes.
     */
    private void leistungKorrigieren() {
        String abteilung = abteilungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String gruppe = gruppeComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String leistung = leistungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String lokalisation = lokalisationComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String arzt = arztComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        String schein = scheinComboBox.getSelectedItem() != null ? scheinMap.get(scheinComboBox.getSelectedItem().toString()) : "";
        String geraet = geraetComboBox.getSelectedItem().toString().split("\\(")[0].trim();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy");
        String selectedDatum = sdf.format(comboBoxDatum.getDate());

        try {
            String command = "S EKD=\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            command = "D vordefinitionKorrigieren^RLV2Korrektur(\"" + MumpsHelper.escapeQuotationMarks(patientID) + "\",\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(schein)) + "\",\"" + MumpsHelper.escapeQuotationMarks(abteilung) + "\",\"" + MumpsHelper.escapeQuotationMarks(gruppe) + "\",\"" + MumpsHelper.escapeQuotationMarks(leistung) + "\",\"" + MumpsHelper.escapeQuotationMarks(lokalisation) + "\",\"" + MumpsHelper.escapeQuotationMarks(arzt) + "\",\"" + MumpsHelper.escapeQuotationMarks(geraet) + "\",\"" + evaClient.getEIO() + "\",\"" + MumpsHelper.escapeQuotationMarks(datum) + "\",\"" + selectedDatum + "\",\"" + MumpsHelper.escapeQuotationMarks(index) + "\")";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        Sidebar.rlButton.doClick();
    }

    /**
     * Returns the first key whose value equals value, or "" when there is none. HashMap iteration
     * order is not fixed, so with duplicate values the returned key can vary. value must not be
     * null.
     */
    public String getKeyByValue(Map<String, String> map, String value) {
        for (String key : map.keySet()) {
            if (value.equals(map.get(key))) {
                return key;
            }
        }
        return "";
    }

    /**
     * The earliest selectable day is the first day of the year set on the calendar, and the
     * current time of day is kept.
     */
    private DateExComboBox createDateChooseCombobox(String initialDate) {
        DefaultDateModel model = new DefaultDateModel();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        model.setMinDate(cal);

        // The chooser panel shows a today button and hides the none button, so the date cannot be
        // cleared and the save methods can format getDate.
        DateExComboBox dateExComboBox = new DateExComboBox(model) {
            @Override
            protected DateChooserPanel createDateChooserPanel() {
                DateChooserPanel dateChooser = new DateChooserPanel(getDateModel(), isShowNoneButton());
                dateChooser.setBackground(Color.WHITE);
                dateChooser.getTitlePanel().setBackground(new Color(210, 230, 255));
                dateChooser.getTitlePanel().setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
                dateChooser.setShowTodayButton(true);
                dateChooser.setShowNoneButton(false);
                return dateChooser;
            }
        };
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar currentDate = Calendar.getInstance();
        // An unparsable datum is logged and the box keeps today's date.
        if (!initialDate.isEmpty()) {
            try {
                Date date = sdf.parse(initialDate);
                currentDate.setTime(date);
            } catch (ParseException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }
        dateExComboBox.setCalendar(currentDate);
        dateExComboBox.setOpaque(true);
        dateExComboBox.setFormat(sdf);
        dateExComboBox.setLocale(Locale.getDefault());
        return dateExComboBox;
    }

    /**
     * Queries only when datum or index is set. The reply has "$SPLIT?"-separated "key$?value"
     * pairs, and a pair without a value is stored as "".
     */
    private Map<String, String> createEigenschaftenMap() {
        Map<String, String> map = new HashMap<>();
        if (!datum.isEmpty() || !index.isEmpty()) {
            String command = "W $$GetRLData^RLV2(\"RL\"," + patientID + ",\"" + MumpsHelper.escapeQuotationMarks(datum) + "\"," + index + ")";
            try {
                String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                String[] eigenschaften = returnString.split("\\$SPLIT\\?");
                for (String eigenschaft : eigenschaften) {
                    String[] eigenschaftSplit = eigenschaft.split("\\$\\?");
                    String key = eigenschaftSplit[0];
                    String value = eigenschaftSplit.length > 1 ? eigenschaftSplit[1] : "";
                    map.put(key, value);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }
        return map;
    }

    /**
     * An empty department name gives an empty map, so every parameter lookup returns null and the
     * callers' defaults apply, for example VABT counts as "J".
     */
    private Map<String, String> createAbteilungPrmMap(String abteilung) {
        Map<String, String> map = new HashMap<>();
        if (!abteilung.isEmpty()) {
            String command = "W $$GetAbteilungPRM^RLV2(\"" + MumpsHelper.escapeQuotationMarks(abteilung) + "\")";
            try {
                String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                String[] parameter = returnString.split("\\$SPLIT\\?");
                for (String par : parameter) {
                    String[] parameterSplit = par.split("\\$\\?");
                    String key = parameterSplit[0];
                    String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
                    map.put(key, value);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }
        return map;
    }

    /**
     * Always queried with the workstation value from getEIO. On a failed command the map stays
     * empty and no preselection happens.
     */
    private Map<String, String> createArbeitsplatzPrmMap() {
        Map<String, String> map = new HashMap<>();
        String command = "W $$getArbeitsplatzPRM^RLV2(" + evaClient.getEIO() + ")";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] parameter = returnString.split("\\$SPLIT\\?");
            for (String par : parameter) {
                String[] parameterSplit = par.split("\\$\\?");
                String key = parameterSplit[0];
                String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
                map.put(key, value);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return map;
    }
}
