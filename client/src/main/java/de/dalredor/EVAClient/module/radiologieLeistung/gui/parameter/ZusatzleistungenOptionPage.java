/*
 * Provides an options page for maintaining Zusatzleistungen stored on the MUMPS server. A combo
 * box lists the existing entries, and picking one loads its BEZK, BEZ and QC values into text
 * fields for editing. Entries are read with GetZusatzleistungen^RLV2 into a key-sorted map that is
 * reloaded on every selection change, and saveSettings writes them back through
 * SpeichereZLPRM^RLV2. Creating or deleting an entry rebuilds the whole page by calling removeAll
 * and initComponents again, so the list is refetched. The empty first combo item stands for a new
 * entry and shows the create button with an editable key field; a real selection shows the delete
 * button and locks the key.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ZusatzleistungenOptionPage extends OptionPage {

    /**
     * Shared client from the module class; every server command on this page goes through its
     * connector and UCI.
     */
    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
    /**
     * Key of the entry currently shown; empty means nothing is selected, which saveSettings treats
     * as nothing to save.
     */
    private String zusatzleistung;

    private JPanel topPanel;
    private JPanel mainPanel;
    private JPanel centerPanel;

    private JTextField kuerzelFeld;
    private JTextField kurzBezeichnungFeld;
    private JTextField nameFeld;
    private JTextField qcFeld;

    private JComboBox<String> zusatzleistungComboBox;

    /**
     * Maps each entry key to its parameters by name, such as BEZ, BEZK and QC, as parsed from the
     * server reply.
     */
    private Map<String, Map<String, String>> zusatzleistungMap;

    private JButton neuButton;
    private JButton löschenButton;

    public ZusatzleistungenOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        // Reset on every rebuild, so a page recreated after create or delete starts with no
        // selection.
        zusatzleistung = "";
        zusatzleistungMap = createZusatzleistungenMap();

        mainPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel();
        centerPanel = new JPanel(new MigLayout("nogrid,gap 5"));

        JLabel zusatzleistungLabel = new JLabel("Zusatzleistung");
        zusatzleistungComboBox = createZuleiComboBox();
        // The listener is attached only after the combo box has been filled, so adding items does
        // not trigger it, and by the time a user changes the selection the buttons and key field
        // created below exist. The key is the text before the first "(", so "XY (Name)" gives
        // "XY".
        zusatzleistungComboBox.addItemListener(e -> {
            if (zusatzleistungComboBox.getSelectedItem() != null && !zusatzleistungComboBox.getSelectedItem().toString().isEmpty()) {
                zusatzleistung = zusatzleistungComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                refreshValues();

                topPanel.remove(neuButton);
                topPanel.add(löschenButton);
                kuerzelFeld.setEnabled(false);
            } else {
                zusatzleistung = "";
                refreshValues();

                topPanel.remove(löschenButton);
                topPanel.add(neuButton);
                kuerzelFeld.setEnabled(true);
            }
        });

        neuButton = new JButton("Zusatzleistung anlegen");

        // The new key is taken from the key field; saveSettings writes only when it is non-empty,
        // and the rebuild then reloads the list so the new entry appears.
        neuButton.addActionListener(e -> {
            zusatzleistung = kuerzelFeld.getText();
            saveSettings();

            removeAll();
            initComponents();
            revalidate();
            repaint();
        });

        löschenButton = new JButton("Zusatzleistung löschen");
        löschenButton.addActionListener(e -> {
            if(zusatzleistungComboBox.getSelectedItem() != null) {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainPanel(),
                        null, "Radiologie Leistungen",
                        "Zusatzleistung löschen", "Möchten Sie wirklich die Zusatzleistung " + zusatzleistung + " löschen?",
                        "1",
                        false, null);

                // The kill command removes the ^RLPRM("ZL",key) node only when the dialog returns
                // "2"; on a server error it is logged and the page is not rebuilt.
                if (answer.equals("2")) {
                    String command = "K ^RLPRM(\"ZL\",\"" + escapeMumpsString(zusatzleistung) + "\")";
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                        removeAll();
                        initComponents();
                        revalidate();
                        repaint();
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        topPanel.add(zusatzleistungLabel);
        topPanel.add(zusatzleistungComboBox);
        topPanel.add(neuButton);

        JLabel kuerzelLabel = new JLabel("Kürzel");
        kuerzelFeld = new JTextField();

        JLabel kurBezLabel = new JLabel("Kurz-Bezeichnung");
        kurzBezeichnungFeld = new JTextField();

        JLabel nameLabel = new JLabel("Name");
        nameFeld = new JTextField();

        JLabel qcLabel = new JLabel("QC");
        qcFeld = new JTextField();

        centerPanel.add(kuerzelLabel);
        centerPanel.add(kuerzelFeld, "w 100,wrap");

        centerPanel.add(kurBezLabel);
        centerPanel.add(kurzBezeichnungFeld, "w 200");

        centerPanel.add(nameLabel);
        centerPanel.add(nameFeld, "w 200,wrap");

        centerPanel.add(qcLabel);
        centerPanel.add(qcFeld, "w 200");

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);

        add(mainPanel);
    }

    /**
     * Parses a reply of entries separated by "$SPLIT?", each a key followed by parameters
     * separated by "$?", each parameter written as name;value. Example: "AB$?BEZ;Name$?QC" yields
     * AB mapped to {BEZ=Name, QC=""}. Entries with an empty key are skipped, only the part right
     * after the first semicolon is kept, and on a server error the map is returned empty.
     */
    private Map<String, Map<String, String>> createZusatzleistungenMap() {
        Map<String, Map<String, String>> map = new TreeMap<>();

        try {
            String command = "W $$GetZusatzleistungen^RLV2";
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if (!returnString.isEmpty()) {
                String[] zusatzleistungen = returnString.split("\\$SPLIT\\?");

                for (String zl : zusatzleistungen) {
                    String[] zlSplit = zl.trim().split("\\$\\?");
                    String kuerzel = zlSplit[0];

                    if (!kuerzel.isEmpty()) {
                        Map<String, String> detailsMap = new HashMap<>();

                        for (int i = 1; i < zlSplit.length; i++) {
                            String[] paramSplit = zlSplit[i].split(";");

                            detailsMap.put(paramSplit[0], paramSplit.length > 1 ? paramSplit[1] : "");
                        }

                        map.put(kuerzel, detailsMap);
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

        return map;
    }

    /**
     * Items show the key followed by its BEZ in parentheses, in key order because the map is a
     * TreeMap; the selection listener cuts at the first "(" to recover the key.
     */
    private ListExComboBox createZuleiComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.addItem("");

        for (String kuerzel : zusatzleistungMap.keySet()) {
            comboBox.addItem(kuerzel + " (" + zusatzleistungMap.get(kuerzel).get("BEZ") + ")");
        }

        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));

        return comboBox;
    }

    /**
     * Reloads the map from the server before filling the fields, so they show the server state at
     * the moment of selection. The fields stay empty when the key is empty or unknown, and missing
     * parameters show as empty text.
     */
    private void refreshValues() {
        zusatzleistungMap = createZusatzleistungenMap();

        kuerzelFeld.setText("");
        kurzBezeichnungFeld.setText("");
        nameFeld.setText("");
        qcFeld.setText("");

        if (zusatzleistungMap != null) {
            Map<String, String> aktuelleMap = zusatzleistungMap.get(zusatzleistung);

            if (aktuelleMap != null) {
                kuerzelFeld.setText(zusatzleistung);
                kurzBezeichnungFeld.setText(aktuelleMap.get("BEZK") != null ? aktuelleMap.get("BEZK") : "");
                nameFeld.setText(aktuelleMap.get("BEZ") != null ? aktuelleMap.get("BEZ") : "");
                qcFeld.setText(aktuelleMap.get("QC") != null ? aktuelleMap.get("QC") : "");
            }
        }

        revalidate();
        repaint();
    }

    /**
     * Writes only when a key is set and the key field is non-empty. The payload has the form
     * BEZ$?name$SPLIT?BEZK$?short$SPLIT?QC$?qc, for example BEZ$?Name$SPLIT?BEZK$?N$SPLIT?QC$?1.
     */
    @Override
    public void saveSettings() {
        super.saveSettings();

        if (zusatzleistung != null && !zusatzleistung.isEmpty() && !kuerzelFeld.getText().isEmpty()) {
            String saveString = "BEZ$?" + (nameFeld.getText() != null ? nameFeld.getText() : "") + "$SPLIT?";
            saveString = saveString + "BEZK$?" + (kurzBezeichnungFeld.getText() != null ? kurzBezeichnungFeld.getText() : "") + "$SPLIT?";
            saveString = saveString + "QC$?" + (qcFeld.getText() != null ? qcFeld.getText() : "");

            // Both the key and the payload are escaped so that each stays one string literal
            // inside the call, e.g. key AB gives D SpeichereZLPRM^RLV2("AB","BEZ$?...").
            String command = "D SpeichereZLPRM^RLV2(\"" + escapeMumpsString(zusatzleistung) + "\",\"" + escapeMumpsString(saveString) + "\")";

            if (!saveString.isEmpty()) {
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    // Doppelte Anführungszeichen verdoppeln, damit der Wert ein einziges MUMPS-String-Literal bleibt
    private static String escapeMumpsString(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }
}
