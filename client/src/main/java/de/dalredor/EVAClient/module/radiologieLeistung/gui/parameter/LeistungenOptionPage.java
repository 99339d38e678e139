/*
 * Builds an option page for editing radiology service parameters: choosing a group fills the
 * service combo box, and choosing a service loads its parameter map from the server and rebuilds
 * the editing panel with text fields, a film table, a 20-row material table and a QC-code table.
 * Every server exchange is a command string run through the client's EVA connector, with arguments
 * quoted by mumpsString and replies split on "$?"-style separators. The fields gruppe, leistung
 * and prmMap carry the current selection between the listeners, createCenterPanel and
 * saveSettings, so prmMap and leistung must be set before the panel is rebuilt. Saving writes the
 * fields back in the same "KEY$?value$SPLIT?" form that createLeistungPrmMap parses, and the copy
 * and delete buttons take the create button's place while a service is selected.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.dialog.PageEvent;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.FilmTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.MedikamentenTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.MedikamentenTableModel;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.QCTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.util.KuerzelDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class LeistungenOptionPage extends OptionPage {

    private ListExComboBox comboBoxGruppen;
    private ListExComboBox comboBoxLeistung;
    private ListExComboBox essenzTGComboBox;
    /**
     * Read from the static client once, when the page is constructed; the two fill methods instead
     * read RadiologieLeistung.evaClient each time they run.
     */
    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
    private JLabel kuerzelLabel;
    private JLabel textLabel;
    private JLabel langtextLabel;
    private JLabel opsLabel;
    private JLabel opsTextLabel;
    private JLabel dlLabel;
    private JLabel scanLabel;
    private JLabel qcLabel;
    private JLabel essenzTGLabel;
    private JTextField kuerzelTF;
    private JTextField textTF;
    private JTextField langtextTF;
    private JTextField opsTF;
    private JTextField opsTextTF;
    private JTextField dlTF;
    private JTextField scanTF;
    private JTextField qcTF;
    private MedikamentenTabelle medikamentenTabelle;
    /**
     * Material key mapped to its detail pairs (M1BEZ, M1EIN, M1TYP, M1PRE and so on), loaded once
     * per initComponents and sorted by key.
     */
    private Map<String, Map<String, String>> medikamentenMap;
    private FilmTabelle filmTabelle;
    private Map<String, String> abteilungMap;
    /**
     * Parameters of the selected service keyed like "BEZ" or "FANZ2"; null while no service is
     * selected, and read by createCenterPanel for the QC table.
     */
    private Map<String, String> prmMap;
    /**
     * Schedule-to-digits pairs rebuilt by each createQCData call, mirroring the rows of the QC
     * table.
     */
    private Map<String, String> qcMap;
    /**
     * Group key without its description; "" means no group is selected.
     */
    private String gruppe;
    /**
     * Service key without its description; "" means no service is selected, which saveSettings
     * treats as creating a new one.
     */
    private String leistung;
    private String alphabetString;
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel topPanel;
    private QCTabelle qcTabelle;
    private JButton neuButton;
    private JButton löschenButton;
    private JButton kopierenButton;

    public LeistungenOptionPage(String pageId, Icon icon) {
        super(pageId, icon);
        addPageListener((PageEvent evt) -> {
            // A page event with id 3199 refills the group list from the server.
            if (evt.getID() == 3199) {
                fillGruppenComboBox();
            }
        });
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // Both start empty, so saveSettings saves nothing until a group and a key are present.
        this.gruppe = "";
        this.leistung = "";

        // Loaded before createCenterPanel runs, because the material editor combo box built there
        // lists these keys.
        medikamentenMap = createMedikamentenMap();
        
        //JPanels
        mainPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel();

        //JLabels
        JLabel gruppeLabel = new JLabel("Gruppe: ");
        JLabel leistungLabel = new JLabel("Leistung");

        //JButtons
        neuButton = new JButton("Leistung anlegen");
        // Pending cell edits are committed first so the tables return the text still in an editor;
        // setting leistung to the typed key makes saveSettings use its existing-service branch and
        // store under that key, and an empty key leaves both branches unmatched so nothing is
        // sent.
        neuButton.addActionListener(e -> {
            if (medikamentenTabelle.isEditing()) {
                medikamentenTabelle.getCellEditor().stopCellEditing();
            }
            if (filmTabelle.isEditing()) {
                filmTabelle.getCellEditor().stopCellEditing();
            }
            if (qcTabelle.isEditing()) {
                qcTabelle.getCellEditor().stopCellEditing();
            }
            leistung = kuerzelTF.getText();
            saveSettings();
        });
        // Enabled by the group listener only once a non-empty group is chosen.
        neuButton.setEnabled(false);

        //JComboBoxes
        comboBoxLeistung = new ListExComboBox();
        comboBoxLeistung.setRenderer(new CommonComboBoxRenderer());
        comboBoxLeistung.setBackground(new Color(210, 230, 255));
        comboBoxLeistung.setEnabled(false);
        comboBoxLeistung.addItemListener((ItemEvent event) -> {
            // Items read "KEY (description)", so the key is the text before the first "(",
            // trimmed: "K1 (Text)" gives "K1".
            if (event.getStateChange() == ItemEvent.SELECTED && comboBoxLeistung.getSelectedItem() != null && !comboBoxLeistung.getSelectedItem().toString().isEmpty()) {
                leistung = comboBoxLeistung.getSelectedItem().toString().split("\\(")[0].trim();
                // prmMap and leistung must be set before clearFields, because the rebuilt panel
                // reads prmMap's "QC" entry and shows leistung in the QC table title.
                prmMap = createLeistungPrmMap(gruppe, leistung);
                clearFields();

                kuerzelTF.setText(leistung);
                // An existing service's key cannot be edited; the next rebuild creates the field
                // enabled again.
                kuerzelTF.setEnabled(false);
                textTF.setText(prmMap.get("BEZ") != null ? prmMap.get("BEZ") : "");
                langtextTF.setText(prmMap.get("LTXT") != null ? prmMap.get("LTXT") : "");
                opsTF.setText(prmMap.get("OPS301") != null ? prmMap.get("OPS301") : "");
                opsTextTF.setText(prmMap.get("OPS301T") != null ? prmMap.get("OPS301T") : "");
                essenzTGComboBox.setSelectedItem(prmMap.get("EssenzTG") != null ? prmMap.get("EssenzTG") : "");
                dlTF.setText(prmMap.get("FDL") != null ? prmMap.get("FDL") : "");
                scanTF.setText(prmMap.get("FSCA") != null ? prmMap.get("FSCA") : "");
                qcTF.setText(leistung);
                
                // Row 0 reads unsuffixed keys and later rows append their row number plus one, so
                // row 1 reads FANZ2 to FMAS2 and row 2 reads FANZ3 to FMAS3; missing keys become
                // "".
                for (int i = 0; i < filmTabelle.getRowCount(); i++) {
                    if (i < 1) {
                        filmTabelle.setValueAt(prmMap.get("FANZ") != null ? prmMap.get("FANZ") : "", i, 0);
                        filmTabelle.setValueAt(prmMap.get("FFOR") != null ? prmMap.get("FFOR") : "", i, 1);
                        filmTabelle.setValueAt(prmMap.get("FSCH") != null ? prmMap.get("FSCH") : "", i, 2);
                        filmTabelle.setValueAt(prmMap.get("FKV") != null ? prmMap.get("FKV") : "", i, 3);
                        filmTabelle.setValueAt(prmMap.get("FMAS") != null ? prmMap.get("FMAS") : "", i, 4);
                    } else {
                        filmTabelle.setValueAt(prmMap.get("FANZ" + (i + 1)) != null ? prmMap.get("FANZ" + (i + 1)) : "", i, 0);
                        filmTabelle.setValueAt(prmMap.get("FFOR" + (i + 1)) != null ? prmMap.get("FFOR" + (i + 1)) : "", i, 1);
                        filmTabelle.setValueAt(prmMap.get("FSCH" + (i + 1)) != null ? prmMap.get("FSCH" + (i + 1)) : "", i, 2);
                        filmTabelle.setValueAt(prmMap.get("FKV" + (i + 1)) != null ? prmMap.get("FKV" + (i + 1)) : "", i, 3);
                        filmTabelle.setValueAt(prmMap.get("FMAS" + (i + 1)) != null ? prmMap.get("FMAS" + (i + 1)) : "", i, 4);
                    }
                }
                // Row i reads M(i+1)KUE and M(i+1)ANZ, e.g. row 0 reads M1KUE; unit, description
                // and type come from medikamentenMap's M1 keys whatever the row, and a key absent
                // from that map leaves the row empty.
                for (int i = 0; i < medikamentenTabelle.getRowCount(); i++) {
                    final String kuerzel = prmMap.get("M" + (i + 1) + "KUE");
                    if (kuerzel != null && !kuerzel.isEmpty() && medikamentenMap.get(kuerzel) != null) {
                        final String anzahl = prmMap.get("M" + (i + 1) + "ANZ");
                        final String einheit = medikamentenMap.get(kuerzel).get("M1EIN");
                        final String bezeichnung = medikamentenMap.get(kuerzel).get("M1BEZ");
                        final String medikamentenTyp = medikamentenMap.get(kuerzel).get("M1TYP");

                        medikamentenTabelle.setValueAt(kuerzel, i, 0);
                        medikamentenTabelle.setValueAt(anzahl, i, 1);
                        medikamentenTabelle.setValueAt(einheit, i, 2);
                        medikamentenTabelle.setValueAt(bezeichnung, i, 3);
                        medikamentenTabelle.setValueAt(medikamentenTyp, i, 4);
                    }
                }
                // While a service is selected, copy and delete replace the create button.
                topPanel.remove(neuButton);
                topPanel.add(kopierenButton);                
                topPanel.add(löschenButton);   
            } else {
                // Reached for deselection events and for the blank entry: the selection is reset,
                // the panel is rebuilt empty and the create button returns.
                leistung = "";
                prmMap = null;
                clearFields();
                topPanel.remove(löschenButton);
                topPanel.remove(kopierenButton);
                topPanel.add(neuButton);
            }
        });
        comboBoxGruppen = new ListExComboBox();
        comboBoxGruppen.setRenderer(new CommonComboBoxRenderer());
        comboBoxGruppen.setBackground(new Color(210, 230, 255));
        // Filled before the group listener is attached, so this first fill does not run that
        // listener.
        fillGruppenComboBox();
        ListExComboBoxSearchable searchableGruppe = new ListExComboBoxSearchable(comboBoxGruppen);
        // Search ignores case, matches anywhere in the item text and waits 500 ms after typing.
        searchableGruppe.setCaseSensitive(false);
        searchableGruppe.setFromStart(false);
        searchableGruppe.setSearchingDelay(500);

        ListExComboBoxSearchable searchableLeistung = new ListExComboBoxSearchable(comboBoxLeistung);
        searchableLeistung.setCaseSensitive(false);
        searchableLeistung.setFromStart(false);
        searchableLeistung.setSearchingDelay(500);

        comboBoxGruppen.addItemListener((ItemEvent event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED && comboBoxGruppen.getSelectedItem() != null) {
                gruppe = comboBoxGruppen.getSelectedItem().toString().split("\\(")[0].trim();
                // Uses the same key parsing as the service list; the blank entry yields "" and
                // disables the create button.
                neuButton.setEnabled(!gruppe.isEmpty());
                // A blank group leaves the service list disabled with only its blank entry.
                fillLeistungenComboBox(gruppe);
            }
        });
        löschenButton = new JButton("Leistung löschen");
        löschenButton.addActionListener(e -> {
            // Without a selected service the button does nothing.
            if (comboBoxLeistung.getSelectedItem() != null) {
                final String answer = EvaJnaDialog
                        .getInstance(evaClient)
                        .showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Leistungsparameter löschen", "Möchten Sie wirklich die Leistungsparameter von " + leistung + " und den dazugehörigen QC-Code löschen?", "1", false, null);

                // Only the answer "2" leads to deletion; any other answer leaves everything
                // unchanged.
                if (answer.equals("2")) {
                    // Group and service keys go through mumpsString so an embedded quote cannot
                    // end the string literal.
                    String command = "D loescheLeistungPRM^RLV2(\"" + mumpsString(gruppe) + "\",\"" + mumpsString(leistung) + "\")";
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                        // The panel and service list are refreshed only after the command
                        // succeeds; on failure the error is logged and the page stays as it was.
                        clearFields();                        
                        fillLeistungenComboBox(gruppe);
                        // Selecting the blank entry runs the service listener's reset branch.
                        comboBoxLeistung.setSelectedItem("");
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                    
                }
            }

        });
        // Ordered letters used to find the successor suffix when a service is copied.
        alphabetString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        kopierenButton = new JButton("Leistung kopieren");
        kopierenButton.addActionListener(e -> {
            final String answer = EvaJnaDialog
                    .getInstance(evaClient)
                    .showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "Leistungsparameter kopieren", "Möchten Sie die Leistungsparameter von " + leistung + " kopieren?", "1", false, null);

            if (answer.equals("2")) {
                // The new key is derived from the last service in list order; a last key ending in
                // "X" is passed over in favour of the next-to-last one.
                String lastEntry = comboBoxLeistung.getItemAt(comboBoxLeistung.getItemCount() - 1).toString().split("\\(")[0].trim();
                if (lastEntry.endsWith("X")) {
                    lastEntry = comboBoxLeistung.getItemAt(comboBoxLeistung.getItemCount() - 2).toString().split("\\(")[0].trim();
                }
                String newEntry;

                // The characters from index 4 onward form the suffix that gets incremented.
                if (StringUtils.isNumeric(lastEntry.substring(4))) {
                    int lastIndex = Integer.valueOf(lastEntry.substring(4));
                    if (lastIndex < 9) {
                        // A numeric suffix below 9 increments the whole key as an integer: "12343"
                        // has suffix 3 and gives "12344".
                        newEntry = String.valueOf(Integer.valueOf(lastEntry) + 1);
                    } else {
                        // Suffix 9 rolls over to the group key followed by "A".
                        newEntry = gruppe + "A";
                    }
                } else {
                    final String lastChar = lastEntry.substring(4);
                    // Suffix "Z" has index 25, and 25 + 1 reaches the length 26, so no successor
                    // exists: a warning is logged and no copy is made.
                    if (alphabetString.indexOf(lastChar) + 1 >= alphabetString.length()) {
                        evaClient.getLogger().log(Level.WARNING, "Kein weiteres Kürzel nach {0} verfügbar", lastEntry);
                        return;
                    }
                    // The next letter is appended to the group key, e.g. suffix "C" gives gruppe +
                    // "D"; a suffix not in the alphabet has index -1 and yields "A".
                    final char nextChar = alphabetString.charAt(alphabetString.indexOf(lastChar) + 1);
                    newEntry = gruppe + nextChar;
                }

                // The server copies the selected service's parameters under the new key; all three
                // arguments are quoted.
                final String command = "D kopiereLeistung^RLV2(\""+mumpsString(gruppe)+"\",\""+mumpsString(leistung)+"\",\""+mumpsString(newEntry)+"\")";
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
                // The panel and list are refreshed even if the copy failed, in which case the loop
                // below finds no matching item and nothing is selected.
                clearFields();
                fillLeistungenComboBox(gruppe);
                // Selects the copy by its key.
                for (int i = 0; i < comboBoxLeistung.getItemCount(); i++) {
                    if (comboBoxLeistung.getItemAt(i).toString().split("\\(")[0].trim().equals(newEntry)) {
                        comboBoxLeistung.setSelectedIndex(i);
                    }
                }
            }
        });

        // The create button is added last so the listener can swap it with the copy and delete
        // buttons at the end of the bar.
        topPanel.add(gruppeLabel);
        topPanel.add(comboBoxGruppen);
        topPanel.add(leistungLabel);
        topPanel.add(comboBoxLeistung);
        topPanel.add(neuButton);
        
        
        mainPanel.add(topPanel, BorderLayout.NORTH);
        this.add(mainPanel);

        // Built last because it needs medikamentenMap and the tables the button listeners refer
        // to.
        createCenterPanel();
    }

    private void fillGruppenComboBox() {
        //Gruppencombobox
        comboBoxGruppen.removeAllItems();
        comboBoxGruppen.addItem("");
        // Requests the groups with the argument "ALLE" and rebuilds the list with a blank first
        // entry.
        final String command = "W $$GetGruppen^RLV2(\"ALLE\")";
        try {
            final String returnString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
            if (!returnString.isEmpty()) {
                // Entries are separated by "$?" and each reads "code;description": "R1;Text"
                // becomes "R1 (Text)", and a missing description gives "R1 ()".
                for (String gr : returnString.split("\\$\\?")) {
                    final String[] gruppeSplit = gr.trim().split(";");
                    final String gruppenBezeichnung = gruppeSplit.length > 1 ? gruppeSplit[1] : "";
                    comboBoxGruppen.addItem(gruppeSplit[0] + " (" + gruppenBezeichnung + ")");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            RadiologieLeistung.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    private void fillLeistungenComboBox(String gruppe) {
        comboBoxLeistung.removeAllItems();
        // Disabled while refilling, and stays disabled when the group is blank.
        comboBoxLeistung.setEnabled(false);
        //Einträge der Leistungen
        comboBoxLeistung.addItem("");
        
        if (!gruppe.isEmpty()) {
            String command = "W $$GetLeistungen^RLV2(\"" + mumpsString(gruppe) + "\")";
            try {
                final String returnString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
                // Entries are separated by "$LEISTUNGSPLIT?" and each reads "key$?description":
                // "K1$?Text" becomes "K1 (Text)", and without a description just "K1".
                final String[] leistungen = returnString.split("\\$LEISTUNGSPLIT\\?");
                for (String l : leistungen) {
                    final String[] leistungSplit = l.trim().split("\\$\\?");
                    comboBoxLeistung.addItem(leistungSplit[0] + (leistungSplit.length > 1 ? " (" + leistungSplit[1] + ")" : ""));
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                RadiologieLeistung.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
            // Enabled after a non-blank group even when the query failed, in which case only the
            // blank entry is offered.
            comboBoxLeistung.setEnabled(true);
        }
            
    }

    private Map<String, Map<String, String>> createMedikamentenMap() {
        // A TreeMap keeps the keys sorted, which fixes the order of the material combo box.
        Map<String, Map<String, String>> map = new TreeMap<>();
        try {
            String command = "W $$GetMedikamente^RLV2";
            final String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if (!returnString.isEmpty()) {
                // Materials are separated by "$MEDSPLIT?", then fields by "$?": the first field is
                // the key and the rest are "name;value" pairs, so "K1$?M1BEZ;abc$?M1EIN;ml" maps
                // K1 to {M1BEZ=abc, M1EIN=ml}.
                final String[] medikamente = returnString.split("\\$MEDSPLIT\\?");

                for (String medikament : medikamente) {
                    final String[] medikamentSplit = medikament.trim().split("\\$\\?");
                    final String kuerzel = medikamentSplit[0];
                    // Entries with an empty key are skipped.
                    if (!kuerzel.isEmpty()) {
                        Map<String, String> detailsMap = new HashMap<>();
                        for (int i = 1; i < medikamentSplit.length; i++) {
                            String[] paramSplit = medikamentSplit[i].split(";");
                            // A pair without ";" stores "" as its value; anything after a second
                            // ";" is dropped.
                            detailsMap.put(paramSplit[0], paramSplit.length > 1 ? paramSplit[1] : "");
                        }
                        map.put(kuerzel, detailsMap);
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        // On a server error the map holds only what was parsed before it, usually nothing.
        return map;
    }

    private ListExComboBox createMedikamentenComboBox() {
        final ListExComboBox medikamentenComboBox = new ListExComboBox();
        medikamentenComboBox.addItem("");
        // Items read "key (M1BEZ value)"; the cell editor stores this whole text, and the property
        // listener in createCenterPanel strips it back to the key.
        medikamentenMap.keySet().forEach(kuerzel -> {
            medikamentenComboBox.addItem(kuerzel + " (" + medikamentenMap.get(kuerzel).get("M1BEZ") + ")");
        });
        medikamentenComboBox.setRenderer(new CommonComboBoxRenderer());
        medikamentenComboBox.setBackground(new Color(210, 230, 255));

        return medikamentenComboBox;
    }

    /**
     * Erzeug Map mit den PRM Werten
     */
    private Map<String, String> createLeistungPrmMap(String gruppe, String leistung) {
        // Parameters are separated by "$SPLIT?" and each reads "KEY$?value", the form saveSettings
        // writes: "BEZ$?Text$SPLIT?FDL$?" gives {BEZ=Text, FDL=""}. On a server error the map
        // stays empty, so every field is shown blank.
        Map<String, String> map = new HashMap<>();
        final String command = "W $$GetLeistungPRM^RLV2(\"" + mumpsString(gruppe) + "\",\"" + mumpsString(leistung) + "\")";
        try {
            final String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            final String[] parameter = returnString.split("\\$SPLIT\\?");
            for (String par : parameter) {
                final String[] parameterSplit = par.split("\\$\\?");
                final String key = parameterSplit[0];
                String value;
                if (parameterSplit.length > 1) {
                    value = parameterSplit[1];
                } else {
                    value = "";
                }
                map.put(key, value);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

        return map;
    }

    /**
     * Erzeugt und gruppiert die restlichen Textfelder/Comboboxen
     */
    private void createCenterPanel() {
        // Every call creates new fields, tables and combo boxes and replaces the references to the
        // old ones, so callers must fill in values after it runs.
        centerPanel = new JPanel(new MigLayout("fill,nogrid,gap 3"));
        kuerzelLabel = new JLabel("Kürzel");
        kuerzelTF = new JTextField();
        ((AbstractDocument) kuerzelTF.getDocument()).setDocumentFilter(new KuerzelDocumentFilter(5, false));
        textLabel = new JLabel("Text");
        textTF = new JTextField();

        langtextLabel = new JLabel("Langtext");
        langtextTF = new JTextField();

        opsLabel = new JLabel("OPS 301");
        opsTF = new JTextField();

        opsTextLabel = new JLabel("OPS Text");
        opsTextTF = new JTextField();
        
        essenzTGLabel = new JLabel("Ablage der Essenz in folgende Textgruppe");
        // The text-group list is queried from the server again on each rebuild.
        essenzTGComboBox = createTGComboBox();

        centerPanel.add(kuerzelLabel);
        centerPanel.add(kuerzelTF, "w 80,wrap");
        centerPanel.add(textLabel);
        centerPanel.add(textTF, "w 200");
        centerPanel.add(langtextLabel);
        centerPanel.add(langtextTF, "w 250,wrap");
        centerPanel.add(opsLabel);
        centerPanel.add(opsTF, "w 100");
        centerPanel.add(opsTextLabel);
        centerPanel.add(opsTextTF, "w 100");
        centerPanel.add(essenzTGLabel);
        centerPanel.add(essenzTGComboBox, "wrap");

        final String[] filmColumnNames = {"Anzahl", "Format", "Schuss", "KV", "Mas"};

        // Three rows match the three film key sets (unsuffixed, 2 and 3); the "" cells let
        // saveSettings call toString on every cell.
        final Object[][] filmData = {
            {"", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "", "", "", ""}};

        filmTabelle = new FilmTabelle(evaClient, filmData, filmColumnNames);
        final JScrollPane filmScrollPane = new JScrollPane(filmTabelle);
        filmScrollPane.setBorder(BorderFactory.createTitledBorder("FILM"));

        filmTabelle.setPreferredScrollableViewportSize(new Dimension(80, 80));;
        
        dlLabel = new JLabel("DL");
        dlTF = new JTextField();

        scanLabel = new JLabel("Scan");
        scanTF = new JTextField();

        final ListExComboBox medikamentComboBox = createMedikamentenComboBox();
        ListExComboBoxSearchable searchable = new ListExComboBoxSearchable(medikamentComboBox);
        searchable.setCaseSensitive(false);
        searchable.setFromStart(false);
        searchable.setSearchingDelay(500);

        final String[] columnNames = {"Kürzel", "Anzahl", "Einheit", "Bezeichnung", "Typ"};
        // Twenty rows, which matches the keys M1 to M20 read on selection and written on save.
        final Object[][] medikamentenData = {{}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}};
        final MedikamentenTableModel medikamentenTableModel = new MedikamentenTableModel(medikamentenData, columnNames);
        medikamentenTabelle = new MedikamentenTabelle(evaClient, medikamentenTableModel);
        // Column 0 is edited with the material combo box, so that cell receives the "key
        // (description)" text.
        medikamentenTabelle.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(medikamentComboBox));
        final JScrollPane scrollPaneMedikamente = new JScrollPane(medikamentenTabelle);
        scrollPaneMedikamente.setBorder(BorderFactory.createTitledBorder("Material"));
        medikamentenTabelle.setPreferredScrollableViewportSize(new Dimension(100, 100));;

        centerPanel.add(filmScrollPane, "growx 50");
        centerPanel.add(scrollPaneMedikamente, "growx 50, wrap");
        centerPanel.add(dlLabel);
        centerPanel.add(dlTF, "w 80");
        centerPanel.add(scanLabel);
        centerPanel.add(scanTF, "w 80,wrap");

        // On any property change of the editor combo box, every row with a non-null key is
        // normalised: the description is stripped and unit, description and type are copied from
        // medikamentenMap, while a blank key clears the whole row, count included.
        medikamentComboBox.addPropertyChangeListener(e -> {
            for (int i = 0; i < medikamentenTabelle.getRowCount(); i++) {
                if (medikamentenTabelle.getValueAt(i, 0) != null) {
                    final String kuerzel = medikamentenTabelle.getValueAt(i, 0).toString().split("\\(")[0].trim();
                    if (!kuerzel.isEmpty()) {
                        final String einheit = medikamentenMap.get(kuerzel).get("M1EIN");
                        final String bezeichnung = medikamentenMap.get(kuerzel).get("M1BEZ");
                        final String medikamentenTyp = medikamentenMap.get(kuerzel).get("M1TYP");
                        final String preis = medikamentenMap.get(kuerzel).get("M1PRE");

                        medikamentenTabelle.setValueAt(kuerzel, i, 0);
                        medikamentenTabelle.setValueAt(einheit, i, 2);
                        medikamentenTabelle.setValueAt(bezeichnung, i, 3);
                        medikamentenTabelle.setValueAt(medikamentenTyp, i, 4);
                    } else {
                        medikamentenTabelle.setValueAt("", i, 0);
                        medikamentenTabelle.setValueAt("", i, 1);
                        medikamentenTabelle.setValueAt("", i, 2);
                        medikamentenTabelle.setValueAt("", i, 3);
                        medikamentenTabelle.setValueAt("", i, 4);
                    }
                }

            }
        });
        
        qcLabel = new JLabel("QC-Code");
        qcTF = new JTextField(kuerzelTF.getText());
        final JPanel qcTextPanel = new JPanel(new GridLayout(0,2));
        qcTextPanel.add(qcLabel);
        qcTextPanel.add(qcTF);
        final String[] qcColumnNames = {"Gebührenordnung","Ziffern"};
        String[][] qcData;
        // Without a selected service the QC table lists only the fee schedules, with empty digits.
        if(prmMap != null){
            qcData = createQCData(prmMap.get("QC") != null ? prmMap.get("QC") : "");
        } else {
            qcData = createQCData("");
        }
        
        qcTabelle = new QCTabelle(evaClient, qcData, qcColumnNames);
        final JScrollPane qcSrollPane = new JScrollPane(qcTabelle);
        // The title shows the service key, which is why leistung must be set before the rebuild.
        qcSrollPane.setBorder(BorderFactory.createTitledBorder("QC-Code " + (leistung != null ? leistung : "") ));
        qcTabelle.setPreferredScrollableViewportSize(new Dimension(150, 150));

        centerPanel.add(qcSrollPane, "growx,wrap");

        mainPanel.add(centerPanel, BorderLayout.CENTER);
    }

    private void clearFields() {
        if (centerPanel != null) {
            // The old panel is removed so the new one replaces it in the center instead of being
            // added beside it.
            mainPanel.remove(centerPanel);
        }
        createCenterPanel();
        // Needed so the swapped panel is laid out and shown.
        revalidate();
        repaint();
    }
    
    /**
     * erzeugt die Data für QC-Tabelle
     */
    private String[][] createQCData(String qc){
        // This 2x2 array of nulls is returned when the schedule query replies empty or fails;
        // saveSettings skips rows whose first cell is null.
        String[][] qcData = new String[2][2];
        String command = "W $$GetGOS^RLV2()";
        qcMap = new HashMap<>();
        try {
            String returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if(!returnValue.isEmpty()){
                // Schedule names are separated by "$?", and each one becomes a row with empty
                // digits.
                String[] goSplit = returnValue.split("\\$\\?");
                qcData = new String[goSplit.length][2];
                for (int i = 0; i < goSplit.length; i++) {
                    String go = goSplit[i].split("\\$\\?").length > 0 ? goSplit[i].split("\\$\\?")[0] : "";
                    String ziffern = "";
                    qcData[i][0] = go;
                    qcData[i][1] = ziffern;
                    qcMap.put(go, ziffern);
                }
                // When the service has a QC code, its stored "schedule$?digits" pairs, separated
                // by "$SPLIT?", replace the rows; if that reply is empty, the list with empty
                // digits stays. This second query runs only after a non-empty schedule list.
                if(!qc.isEmpty()){
                    command = "W $$GetQCZiffern^RLV2(\""+mumpsString(qc)+"\")";
                    returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    if(!returnValue.isEmpty()){
                        goSplit = returnValue.split("\\$SPLIT\\?");
                        qcData = new String[goSplit.length][2];
                        for (int i = 0; i < goSplit.length; i++) {
                            String go = goSplit[i].split("\\$\\?").length > 0 ? goSplit[i].split("\\$\\?")[0] : "";
                            String ziffern = goSplit[i].split("\\$\\?").length > 1 ? goSplit[i].split("\\$\\?")[1] : ""; 
                            qcData[i][0] = go;
                            qcData[i][1] = ziffern;
                            qcMap.put(go, ziffern);
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        
        return qcData;
    }
    
    /**
     * Combobox mit den existierenden Textgruppen erzeugen
     */
    private ListExComboBox createTGComboBox(){
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        comboBox.addItem("");
        
        // Offers a blank entry followed by every text group from the "$?"-separated reply; on a
        // server error only the blank entry remains.
        final String command = "W $$getAllTg^RLV2()";
        try{
            final String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            final String[] textgruppen = returnString.split("\\$\\?");
            for(String tg: textgruppen){
                comboBox.addItem(tg);
            }
        } catch (RemoteException | MumpsExecuteException ex){
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        
        return comboBox;
    }

    /**
     * Verdoppelt Anführungszeichen, damit der Wert als MUMPS-String-Literal übergeben werden kann
     */
    private static String mumpsString(String value) {
        // AB"C becomes AB""C, keeping the value inside the quoted argument of the command string.
        return value.replace("\"", "\"\"");
    }

    @Override
    public void saveSettings() {
        // The null checks let this run before the tables exist; committing edits first makes
        // getValueAt return the text still in an editor.
        if (medikamentenTabelle != null && medikamentenTabelle.isEditing()) {
            medikamentenTabelle.getCellEditor().stopCellEditing();
        }
        if (filmTabelle != null && filmTabelle.isEditing()) {
            filmTabelle.getCellEditor().stopCellEditing();
        }
        if (qcTabelle != null && qcTabelle.isEditing()) {
            qcTabelle.getCellEditor().stopCellEditing();
        }
        
        super.saveSettings();

        String saveString = "";
        String qcSaveString = "";

        String command = "";
        String qcCommand = "";

        

        // Nothing is collected or sent until the center panel has been built.
        if (textTF != null) {
            // Each parameter is written as "KEY$?value$SPLIT?", the form createLeistungPrmMap
            // splits on.
            saveString += "BEZ$?" + textTF.getText() + "$SPLIT?";
            saveString += "LTXT$?" + langtextTF.getText() + "$SPLIT?";
            saveString += "OPS301$?" + opsTF.getText() + "$SPLIT?";
            saveString += "OPS301T$?" + opsTextTF.getText() + "$SPLIT?";
            saveString += "EssenzTG$?" + essenzTGComboBox.getSelectedItem().toString() + "$SPLIT?";

            // Every row writes its M(n)KUE entry, even when empty, so a cleared row overwrites the
            // stored key; M(n)ANZ is written only when a count is present.
            for (int row = 0; row < medikamentenTabelle.getRowCount(); row++) {
                final String kuerzel = medikamentenTabelle.getValueAt(row, 0) != null ? medikamentenTabelle.getValueAt(row, 0).toString() : "";
                final String anzahl = medikamentenTabelle.getValueAt(row, 1) != null ? medikamentenTabelle.getValueAt(row, 1).toString() : "";
                saveString += "M" + (row + 1) + "KUE$?" + kuerzel + "$SPLIT?";
                if (!anzahl.isEmpty()) {
                    saveString += "M" + (row + 1) + "ANZ$?" + anzahl + "$SPLIT?";
                }
            }

            // Uses the same key scheme as loading: row 0 unsuffixed, rows 1 and 2 with suffixes 2
            // and 3.
            for (int row = 0; row < filmTabelle.getRowCount(); row++) {
                if (row < 1) {
                    saveString += "FANZ$?" + filmTabelle.getValueAt(row, 0).toString() + "$SPLIT?";
                    saveString += "FFOR$?" + filmTabelle.getValueAt(row, 1).toString() + "$SPLIT?";
                    saveString += "FSCH$?" + filmTabelle.getValueAt(row, 2).toString() + "$SPLIT?";
                    saveString += "FKV$?" + filmTabelle.getValueAt(row, 3).toString() + "$SPLIT?";
                    saveString += "FMAS$?" + filmTabelle.getValueAt(row, 4).toString() + "$SPLIT?";
                } else {
                    saveString += "FANZ" + (row + 1) + "$?" + filmTabelle.getValueAt(row, 0).toString() + "$SPLIT?";
                    saveString += "FFOR" + (row + 1) + "$?" + filmTabelle.getValueAt(row, 1).toString() + "$SPLIT?";
                    saveString += "FSCH" + (row + 1) + "$?" + filmTabelle.getValueAt(row, 2).toString() + "$SPLIT?";
                    saveString += "FKV" + (row + 1) + "$?" + filmTabelle.getValueAt(row, 3).toString() + "$SPLIT?";
                    saveString += "FMAS" + (row + 1) + "$?" + filmTabelle.getValueAt(row, 4).toString() + "$SPLIT?";
                }
            }

            saveString += "FDL$?" + dlTF.getText() + "$SPLIT?";
            // The QC entry is the key field's text, so a service's QC code equals its key.
            saveString += "QC$?" + kuerzelTF.getText() + "$SPLIT?";
            // The last entry has no trailing separator.
            saveString += "FSCA$?" + scanTF.getText();

            // Rows with a null schedule, such as the fallback 2x2 rows, are skipped.
            for(int row = 0; row < qcTabelle.getRowCount(); row++){
                if (qcTabelle.getValueAt(row, 0) == null) {
                    continue;
                }
                final String neueZiffern = qcTabelle.getValueAt(row, 1) != null ? qcTabelle.getValueAt(row, 1).toString() : "";

                qcSaveString += qcTabelle.getValueAt(row, 0).toString()+"$?"+neueZiffern+ "$SPLIT?";
            }
            
            if(!qcSaveString.isEmpty()){
                // Drops the final separator: "A$?1$SPLIT?B$?$SPLIT?" becomes "A$?1$SPLIT?B$?".
                qcSaveString = qcSaveString.substring(0, (qcSaveString.length() - "$SPLIT?".length()));
            }
            //Wenn ausgewählte Gruppe und Leistung nicht leer sind, speichere PRM
            if ((gruppe != null && !gruppe.isEmpty()) && (leistung != null && !leistung.isEmpty())) {
                    // The QC code is saved under the service key alone, without the group.
                    qcCommand = "D SpeichereQCCode^RLV2(\"" + mumpsString(leistung) + "\",\""+mumpsString(qcSaveString)+"\")";
                    command = "D SpeichereLeistungPRM^RLV2(\"" + mumpsString(gruppe) + "\",\"" + mumpsString(leistung) + "\",\"" + mumpsString(saveString) + "\")";
            } //Wenn ausgewählte Leistung leer ist, erzeuge neue
            else if (leistung != null && leistung.isEmpty() && !kuerzelTF.getText().isEmpty()) {
                // For a new service, both commands use the typed key in place of leistung.
                qcCommand = "D SpeichereQCCode^RLV2(\"" + mumpsString(kuerzelTF.getText()) + "\",\""+mumpsString(qcSaveString)+"\")";
                command = "D SpeichereLeistungPRM^RLV2(\"" + mumpsString(gruppe) + "\",\"" + mumpsString(kuerzelTF.getText()) + "\",\"" + mumpsString(saveString) + "\")";
            }
            
            // An empty command means neither branch matched, so nothing is sent.
            if (!command.isEmpty()) {
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
            // The QC code is sent only when there are QC rows, after the parameters, and even if
            // saving the parameters failed.
            if(!qcCommand.isEmpty() && !qcSaveString.isEmpty()){
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), qcCommand);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }

    }

}
