/*
 * Edits service-group parameters kept in the ^RLPRM global under subscript "L". All server access
 * goes through MUMPS command strings sent over the EVA connector, and every value placed in a
 * command literal has its quotes doubled. Selecting a group in the combo box sets gruppe, loads
 * its record through createPRMMap and refreshValues, and swaps the create button for copy and
 * delete. saveSettings writes the form back in the same "$&"-separated layout that createPRMMap
 * reads. After a create, copy or delete, the page is rebuilt with removeAll plus initComponents,
 * so both combo boxes reload from the server.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.util.KuerzelDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

public class LeistungsgruppenOptionPage extends OptionPage {

    /**
     * Taken from the module's static client when the page is constructed. All server calls here go
     * through it except createGruppenComboBox, which reads RadiologieLeistung.evaClient directly.
     */
    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
    /**
     * gruppeMap maps each loaded group code to its description and is what iskuerzelUsed checks.
     * abteilungMap holds only departments that have a description. prmMap is the selected group's
     * record, or null.
     */
    private Map<String, String> gruppeMap, prmMap, abteilungMap;
    private ListExComboBox gruppeComboBox, abteilungcomboBox;
    /**
     * gruppe is the code of the selected group, or "" when the empty entry is selected.
     */
    private String gruppe, alphabetString;
    private JPanel topPanel, mainPanel, centerPanel;
    private JLabel kuerzelLabel, bezeichnungLabel, abteilungLabel, externLabel;
    private JTextField kuerzelTextfield, bezeichnungFeld, externFeld;
    private JCheckBox lokalisationCheckBox;
    private JButton neuButton, löschenButton, kopierenButton;

    public LeistungsgruppenOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    @Override
    public void initComponents() {
        super.initComponents();
        gruppe = "";
        mainPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel();
        JLabel gruppeLabel = new JLabel("Gruppe: ");
        gruppeComboBox = createGruppenComboBox();
        // The same handler covers picking a group and going back to the empty entry, so it
        // switches the visible buttons both ways.
        gruppeComboBox.addItemListener((ItemEvent e) -> {
            if (gruppeComboBox.getSelectedItem() != null && !gruppeComboBox.getSelectedItem().toString().isEmpty()) {
                // Keeps the code before the first "(": "CT01 (Computertomographie)" becomes
                // "CT01".
                gruppe = gruppeComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                prmMap = createPRMMap();
                refreshValues();
                // In AWT, removing a component that is not a child does nothing, and adding one
                // that already is moves it to the end. So repeated selection events do not
                // duplicate the buttons.
                topPanel.remove(neuButton);
                topPanel.add(kopierenButton);
                topPanel.add(löschenButton);
            } else {
                gruppe = "";
                prmMap = null;
                refreshValues();
                topPanel.remove(löschenButton);
                topPanel.remove(kopierenButton);
                topPanel.add(neuButton);
            }

        });
        ListExComboBoxSearchable searchableGruppe = new ListExComboBoxSearchable(gruppeComboBox);
        searchableGruppe.setCaseSensitive(false);
        searchableGruppe.setFromStart(false);
        searchableGruppe.setSearchingDelay(500);

        neuButton = new JButton("Leistungsgruppe anlegen");
        neuButton.addActionListener((ActionEvent e) -> {
            // Checks against gruppeMap as it was loaded when the page was last built. The lookup
            // is an exact, case-sensitive key match, so "ct01" is not treated as used when "CT01"
            // exists.
            if (iskuerzelUsed(kuerzelTextfield.getText())) {
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), getLocation(), 0, "Radiologie Leistungen", "Leistungsgruppe bereits vorhanden", "Die Leistungsgruppe " + kuerzelTextfield.getText() + " ist bereits vorhanden");
                return;
            }
            // saveSettings takes the key from kuerzelTextfield, not from gruppe. If the field is
            // empty, nothing is stored, but the page is still rebuilt.
            gruppe = kuerzelTextfield.getText();
            saveSettings();
            // The rebuild reloads both combo boxes, so the new group appears in the list, and
            // gruppe is reset to "".
            LeistungsgruppenOptionPage.this.removeAll();
            initComponents();
            revalidate();
            repaint();
        });
        /**
         * löscht Leistungsgruppe
         */
        löschenButton = new JButton("Leistungsgruppe löschen");
        löschenButton.addActionListener((ActionEvent e) -> {
            if (gruppeComboBox.getSelectedItem() != null) {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Leistungsgruppe löschen", "Möchten Sie wirklich die Leistungsgruppe " + gruppe + " löschen?", "1", false, null);
                // The delete runs only when the dialog returns "2"; any other answer leaves the
                // group untouched.
                if (answer.equals("2")){
                    String command = "D loescheGruppePRM^RLV2(\"" + gruppe.replace("\"", "\"\"") + "\")";
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                        // The page is rebuilt only after the command succeeded. On failure the
                        // exception is only logged and the page keeps its state.
                        LeistungsgruppenOptionPage.this.removeAll();
                        initComponents();
                        revalidate();
                        repaint();
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        /**
         * Kopiert die Leistungsgruppe
         */
        kopierenButton = new JButton("Leistungsgruppe kopieren");
        kopierenButton.addActionListener((ActionEvent e) -> {
            InputDialog dialog = new InputDialog(evaClient);
            ((AbstractDocument) dialog.getInputField().getDocument()).setDocumentFilter(new KuerzelDocumentFilter(4, true));

            String gruppeKopie = dialog.showDialog(evaClient.getMainPanel(), null, 0, "Radiologie Leistungen", "Leistungsgruppe kopieren", "Geben Sie ein 4-stelliges Kürzel ein, für das eine Kopie von " + gruppe + " erstellt werden soll:");
            // A cancelled or empty input does nothing. The target is checked against gruppeMap
            // before the server routine gets source and target codes.
            if (gruppeKopie != null && !gruppeKopie.isEmpty()) {
                if (!iskuerzelUsed(gruppeKopie)) {
                    String command = "D kopiereGruppe^RLV2(\"" + gruppe.replace("\"", "\"\"") + "\",\"" + gruppeKopie.replace("\"", "\"\"") + "\")";
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                    // Unlike the delete path, this rebuild runs whether or not the copy command
                    // threw.
                    LeistungsgruppenOptionPage.this.removeAll();
                    initComponents();
                    revalidate();
                    repaint();
                } else {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), getLocation(), 0, "Radiologie Leistungen", "Leistungsgruppe bereits vorhanden", "Die Leistungsgruppe " + gruppeKopie + " ist bereits vorhanden");
                }
            }
        });

        topPanel.add(gruppeLabel);
        topPanel.add(gruppeComboBox);
        topPanel.add(neuButton);
        mainPanel.add(topPanel, BorderLayout.NORTH);

        // In the MigLayout constraints, "wrap" ends a row and "w" sets the cell width, so each
        // label sits beside its field.
        centerPanel = new JPanel(new MigLayout());
        kuerzelLabel = new JLabel("Kürzel");
        kuerzelTextfield = new JTextField();
        /**
         * begrenzt die Eingabe auf max 4 Zeichen
         */
        ((AbstractDocument) kuerzelTextfield.getDocument()).setDocumentFilter(new KuerzelDocumentFilter(4, true));
        bezeichnungLabel = new JLabel("Bezeichnung");
        bezeichnungFeld = new JTextField();
        abteilungLabel = new JLabel("Abteilung");
        // This also fills abteilungMap, which refreshValues needs to rebuild the displayed
        // department text.
        abteilungcomboBox = createAbteilungenComboBox();
        /**
         * wenn angeklickt, wird nach Lokalisation gefragt
         */
        lokalisationCheckBox = new JCheckBox("Nach Lokalisation fragen?");
        
        externLabel = new JLabel("Externer KH-Schlüssel");
        externFeld = new JTextField();

        centerPanel.add(kuerzelLabel);
        centerPanel.add(kuerzelTextfield, "w 100, wrap");
        centerPanel.add(bezeichnungLabel);
        centerPanel.add(bezeichnungFeld, "wrap, w 400");
        centerPanel.add(abteilungLabel);
        centerPanel.add(abteilungcomboBox, "wrap");
        centerPanel.add(lokalisationCheckBox, "wrap");
        centerPanel.add(externLabel);
        centerPanel.add(externFeld, "w 100");
        
        mainPanel.add(centerPanel, BorderLayout.CENTER);

        add(mainPanel);

    }

    /**
     * erneuert die Felder
     */
    private void refreshValues() {
        // Reloads the record from the server even when the caller just set prmMap. An empty gruppe
        // gives null without a server call.
        prmMap = gruppe.isEmpty() ? null : createPRMMap();
        kuerzelTextfield.setText(gruppe);
        // The key is editable only when no group is selected, so an existing group's key cannot be
        // changed here.
        kuerzelTextfield.setEnabled(gruppe.isEmpty());
        // prmMap is also null when createPRMMap failed. The else branch then clears the key field
        // too, overriding the text set just above.
        if (prmMap != null) {
            bezeichnungFeld.setText(prmMap.get("Bezeichnung") != null ? prmMap.get("Bezeichnung") : "");
            String abteilung = prmMap.get("Abteilung") != null ? prmMap.get("Abteilung") : "";
            // setSelectedItem matches by equals, so this rebuilds the "KEY (Beschreibung)" or bare
            // code text that createAbteilungenComboBox produced.
            abteilungcomboBox.setSelectedItem(abteilungMap.containsKey(abteilung) ? abteilung + " (" + abteilungMap.get(abteilung) + ")" : abteilung);
            // Only the stored value "1" ticks the box; "" or any other value leaves it clear.
            lokalisationCheckBox.setSelected(prmMap.get("Lokalisation") != null && prmMap.get("Lokalisation").equals("1"));
            externFeld.setText(prmMap.get("Extern") != null ? prmMap.get("Extern") : "");
        } else {
            kuerzelTextfield.setText("");
            bezeichnungFeld.setText("");
            abteilungcomboBox.setSelectedItem("");
            lokalisationCheckBox.setSelected(false);
            externFeld.setText("");
        }
        revalidate();
        repaint();
    }

    /**
     * hohlt sich Leistungsgruppendaten aus ^RLPRM
     */
    private Map<String, String> createPRMMap() {
        // The node subscript is a space followed by the code, the same form saveSettings writes.
        // $G yields "" for a missing node, so an unknown group gives four empty fields.
        String command = "W $G(^RLPRM(\"L\",\" " + gruppe.replace("\"", "\"\"") + "\"))";
        Map<String, String> map = new HashMap<>();
        try {
            String paramString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            // String.split drops trailing empty strings, so the length checks are needed. For
            // example, "Thorax$&RAD$&$&" yields two parts, and Lokalisation and Extern become "".
            String[] paramSplit = paramString.split("\\$\\&");
            map.put("Bezeichnung", paramSplit.length > 0 ? paramSplit[0] : "");
            map.put("Abteilung", paramSplit.length > 1 ? paramSplit[1] : "");
            map.put("Lokalisation", paramSplit.length > 2 ? paramSplit[2] : "");
            map.put("Extern", paramSplit.length > 3 ? paramSplit[3] : "");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
            return null;
        }
        return map;
    }

    /**
     * erzeugt ComboBox der Leistungsgruppen
     */
    private ListExComboBox createGruppenComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        // The leading "" item is the "no group" state that the item listener handles.
        comboBox.addItem("");
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        gruppeMap = new HashMap<>();
        String command = "W $$GetGruppen^RLV2(\"ALLE\")";
        try {
            String returnString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
            // An empty reply adds nothing, so no second blank entry appears.
            if (!returnString.isEmpty()) {
                for (String gr : returnString.split("\\$\\?")) {
                    // gruppeSplit[0] always exists after split. An entry without ";" gets an empty
                    // description and shows as "CODE ()".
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
     * erzeugt ComboBox mit Abteilungen
     */
    private ListExComboBox createAbteilungenComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        // The "" entry is what refreshValues selects when there is no record or the stored
        // department is empty.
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
                // Only entries with both parts go into abteilungMap. Code-only entries are shown
                // as the bare code, which refreshValues then selects directly.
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
     * Speichert die Daten in das PRM
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
        if (kuerzelTextfield != null && !kuerzelTextfield.getText().isEmpty()) {
            // The department code is cut from the display text as in the listener. For example,
            // Bezeichnung "Thorax", department "RAD (Radiologie)", box ticked and Extern empty
            // give "Thorax$&RAD$&1$&".
            String saveString = bezeichnungFeld.getText() + "$&" + abteilungcomboBox.getSelectedItem().toString().split("\\(")[0].trim() + "$&" + (lokalisationCheckBox.isSelected() ? "1" : "") + "$&" + externFeld.getText();
            // Anführungszeichen für das MUMPS-Stringliteral verdoppeln
            String command = "S ^RLPRM(\"L\",\" " + kuerzelTextfield.getText().replace("\"", "\"\"") + "\")=\"" + saveString.replace("\"", "\"\"") + "\"";
            if (!saveString.isEmpty()) {
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Überprüft ob gewähltes Kürzel schon vorhanden ist
     */
    private boolean iskuerzelUsed(String kuerzel) {
        // The check covers only groups listed when the page was last built.
        return gruppeMap.keySet().contains(kuerzel);
    }


}
