/*
 * Lets the user view, create, change and delete medication entries held on the M server.
 * createMedikamentenMap asks GetMedikamente^RLV2 for every entry and parses the reply into a
 * sorted map from code to parameters. The combo box lists those codes, and picking one copies its
 * parameters into the text fields through refreshValues. saveSettings turns the fields back into a
 * "KEY$?VALUE" string joined by "$SPLIT?" and hands it, with the code, to
 * SpeichereMedikamentenPRM^RLV2. Creating or deleting an entry clears the page and calls
 * initComponents again, so the map and the combo box are reloaded from the server.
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
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Erzeugt einen Eintrag im ChooserPanel um Einstellungen zu den Medikamenten vornehmen zu können.
 *
 */
@SuppressWarnings("serial")
public class MedikamenteOptionPage extends OptionPage {

    // Variablen
    //--------------------------------------------------------------------------
    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
    /**
     * Code of the entry shown in the fields; it is empty while the blank combo item is chosen,
     * which makes refreshValues clear every field.
     */
    private String medikament;

    // Maps
    //--------------------------------------------------------------------------
    private Map<String, Map<String, String>> medikamentenMap;

    // Panels
    //--------------------------------------------------------------------------
    private JPanel topPanel;
    private JPanel mainPanel;
    private JPanel centerPanel;

    // Combobox
    //--------------------------------------------------------------------------
    private JComboBox medikamentenComboBox;

    // Texfelder
    //--------------------------------------------------------------------------
    private JTextField kuerzelFeld;
    /**
     * One text field per stored parameter: refreshValues fills kuerzelFeld from the map key and
     * the others from M1BEZ, M1EIN, M1TYP, M1NUK, M1PRE, M1FPR, M1ZME and M1EBM, and saveSettings
     * reads them back under the same keys.
     */
    private JTextField bezeichnungFeld;
    private JTextField einheitFeld;
    private JTextField typFeld;
    private JTextField nuklidFeld;
    private JTextField preisFeld;
    private JTextField festpreisFeld;
    private JTextField briefablageFeld;
    private JTextField ebmFeld;

    // Checkboxen
    //--------------------------------------------------------------------------
    private JCheckBox multifaktorCheckbox;

    // Buttons
    //--------------------------------------------------------------------------
    private JButton neuButton;
    /**
     * The combo listener swaps neuButton and loeschenButton in topPanel, depending on whether a
     * real entry is selected.
     */
    private JButton loeschenButton;

    /**
     * Konstruktor
     */
    public MedikamenteOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    /**
     * Fuellt das ChooserPanel.
     */
    @Override
    public void initComponents() {
        super.initComponents();

        // Ausgangswerte fuer Feldbelegungen erzeugen
        medikament = "";
        // medikamentenMap maps each code to its parameters, e.g. "ABC" to {M1BEZ=..., M1EIN=...};
        // it must be filled here before createMedikamentenComboBox runs, because the items are
        // built from its keys.
        medikamentenMap = createMedikamentenMap();

        // Fenster
        //----------------------------------------------------------------------
        mainPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel();
        centerPanel = new JPanel(new MigLayout("nogrid,gap 5"));

        // Medikamente auswaehlen
        //----------------------------------------------------------------------
        JLabel medikamentLabel = new JLabel("Medikament: ");
        // Combobox mit Medikamenten erzeugen
        medikamentenComboBox = createMedikamentenComboBox();
        // The buttons and fields this listener uses are created further down; it only reaches them
        // through the fields when the user later changes the selection, and it reads the current
        // selection each time it fires.
        medikamentenComboBox.addItemListener((ItemEvent e) -> {
            // No selection or the blank first item counts as no entry and switches the page into
            // new-entry mode.
            if (medikamentenComboBox.getSelectedItem() != null
                    && !medikamentenComboBox.getSelectedItem().toString().isEmpty()) {
                // Wenn ein Medikament ausgewaehlt wurde, Werte des Medikamentes anzeigen
                medikament = medikamentenComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                // medikament was cut from the display text just before this call, e.g. "ABC
                // (Kontrastmittel)" split at the first "(" and trimmed gives "ABC", the key
                // refreshValues looks up.
                refreshValues();

                // Löschen-Button einfügen
                topPanel.remove(neuButton);
                // Removing a button that is not currently in topPanel has no effect, so repeated
                // selections leave only one of the two buttons shown.
                topPanel.add(loeschenButton);

                // The code is the key an existing entry is stored under, so it is locked while an
                // entry is shown and editable only when creating a new one.
                kuerzelFeld.setEnabled(false);
            } else {
                // Wenn kein Medikament ausgewaehlt wurde (leeres Pulldown-Feld), alle Werte loeschen
                medikament = "";
                refreshValues();

                // Neu-Button einfuegen
                topPanel.remove(loeschenButton);
                topPanel.add(neuButton);

                kuerzelFeld.setEnabled(true);
            }
        });

        // Button zum Anlegen neuer Medikamente
        neuButton = new JButton("Medikament anlegen");
        // saveSettings takes the code from kuerzelFeld itself; with an empty code nothing is
        // saved, but the page is still rebuilt.
        neuButton.addActionListener((ActionEvent e) -> {
            //Neues Medikament anlegen
            medikament = kuerzelFeld.getText();
            // Speichern
            saveSettings();
            // GUI neu aufbauen (macht das Handling der ComboBox einfacher)
            removeAll();
            // Rebuilding reads the map again and creates a new combo box, so the entry just saved
            // appears in the list.
            initComponents();
            revalidate();
            repaint();
        });
        // Button um bestehende Medikamente zu loeschen
        loeschenButton = new JButton("Medikament löschen");
        loeschenButton.addActionListener((ActionEvent e) -> {
            if (medikamentenComboBox.getSelectedItem() != null) {
                // Abfragedialog zum Loeschen anzeigen
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen",
                        "Medikament löschen", "Möchten Sie wirklich das Medikament " + medikament + " löschen?", "1", false, null);
                // Only the answer "2" from the dialog deletes the entry; any other answer leaves
                // it in place.
                if (answer.equals("2")) {
                    // Loeschen-Befehl ausfuehren
                    String command = "K ^RLPRM(\"M\",\" " + escapeMumpsString(medikament) + "\")";
                    // The command kills the node below ^RLPRM("M") whose subscript is a space
                    // followed by the code, with any quotation marks in the code doubled by
                    // escapeMumpsString.
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                        // GUI neu aufbauen (macht das Handling der ComboBox einfacher)
                        removeAll();
                        initComponents();
                        revalidate();
                        repaint();
                    } catch (RemoteException | MumpsExecuteException ex) {
                        // If the kill fails, the error is only logged and the page is not rebuilt,
                        // so the entry stays in the list.
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        // Panel mit der ComboBox erzeugen und Buttons hinzufuegen
        topPanel.add(medikamentLabel);
        topPanel.add(medikamentenComboBox);
        // The page starts in new-entry mode, with neuButton shown and kuerzelFeld editable.
        topPanel.add(neuButton);

        JLabel kuerzelLabel = new JLabel("Kürzel");
        kuerzelFeld = new JTextField();

        JLabel bezeichnungLabel = new JLabel("Bezeichnung");
        bezeichnungFeld = new JTextField();

        JLabel einheitLabel = new JLabel("Einheit");
        einheitFeld = new JTextField();

        JLabel typLabel = new JLabel("Typ");
        typFeld = new JTextField();

        JLabel nuklidLabel = new JLabel("Nuklid");
        nuklidFeld = new JTextField();

        JLabel preisLabel = new JLabel("Preis");
        preisFeld = new JTextField();

        JLabel festpreisLabel = new JLabel("Festpreis");
        festpreisFeld = new JTextField();

        multifaktorCheckbox = new JCheckBox("Multifaktor auf Einheit beziehen");

        JLabel briefablageLabel = new JLabel("In Briefablage Zusammenfassung mit vorangehender Einheit");
        briefablageFeld = new JTextField();

        JLabel ebmLabel = new JLabel("EBM-Abrechnungsziffer");
        ebmFeld = new JTextField();

        // Labels mit Feldern kombinieren
        centerPanel.add(kuerzelLabel);
        // With the nogrid layout each row flows left to right and "wrap" starts the next one: the
        // code alone; unit, name, type and nuclide; price, fixed price and the checkbox; then the
        // Briefablage field and the EBM field on rows of their own.
        centerPanel.add(kuerzelFeld, "w 100, wrap");
        centerPanel.add(einheitLabel);
        centerPanel.add(einheitFeld, "w 100");
        centerPanel.add(bezeichnungLabel);
        centerPanel.add(bezeichnungFeld, "w 200");
        centerPanel.add(typLabel);
        centerPanel.add(typFeld, "w 100");
        centerPanel.add(nuklidLabel);
        centerPanel.add(nuklidFeld, "w 200,wrap");
        centerPanel.add(preisLabel);
        centerPanel.add(preisFeld, "w 100");
        centerPanel.add(festpreisLabel);
        centerPanel.add(festpreisFeld, "w 100");
        centerPanel.add(multifaktorCheckbox, "wrap");
        centerPanel.add(briefablageLabel);
        centerPanel.add(briefablageFeld, "w 100,wrap");
        centerPanel.add(ebmLabel);
        centerPanel.add(ebmFeld, "w 100,wrap");

        // Alle Panels hinzufuegen
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        add(mainPanel);
    }

    /**
     * Fuellt alle Texfelder mit aktuellen Daten.
     */
    private void refreshValues() {
        // The map is read again from the server on every call, so the fields show what is stored
        // now rather than what was loaded when the page was built.
        medikamentenMap = createMedikamentenMap();
        Map<String, String> mediMap = medikamentenMap.get(medikament);

        // A null entry means no code is selected or the code is absent from the server data; the
        // empty code never matches, because the parser drops entries without a code.
        if (mediMap != null) {
            kuerzelFeld.setText(medikament);
            // A parameter the server did not send shows as an empty field.
            einheitFeld.setText((mediMap.get("M1EIN") != null) ? mediMap.get("M1EIN") : "");
            bezeichnungFeld.setText((mediMap.get("M1BEZ") != null) ? mediMap.get("M1BEZ") : "");
            typFeld.setText((mediMap.get("M1TYP") != null) ? mediMap.get("M1TYP") : "");
            nuklidFeld.setText((mediMap.get("M1NUK") != null) ? mediMap.get("M1NUK") : "");
            preisFeld.setText((mediMap.get("M1PRE") != null) ? mediMap.get("M1PRE") : "");
            festpreisFeld.setText((mediMap.get("M1FPR") != null) ? mediMap.get("M1FPR") : "");
            // Only the exact value "J" ticks the checkbox; "N", any other value or a missing key
            // leaves it clear.
            multifaktorCheckbox.setSelected((mediMap.get("M1FAE") != null && mediMap.get("M1FAE").equals("J")));
            briefablageFeld.setText((mediMap.get("M1ZME") != null) ? mediMap.get("M1ZME") : "");
            ebmFeld.setText((mediMap.get("M1EBM") != null) ? mediMap.get("M1EBM") : "");
        } else {
            kuerzelFeld.setText("");
            einheitFeld.setText("");
            bezeichnungFeld.setText("");
            typFeld.setText("");
            nuklidFeld.setText("");
            preisFeld.setText("");
            festpreisFeld.setText("");
            multifaktorCheckbox.setSelected(false);
            briefablageFeld.setText("");
            ebmFeld.setText("");
        }
        revalidate();
        repaint();
    }

    /**
     * Erzeugt eine Map aller Medikamente.
     *
     * @return Map mit allen existierenden Medikamenten
     */
    private Map<String, Map<String, String>> createMedikamentenMap() {
        // The TreeMap keeps the codes sorted, which sets the order of the combo box items.
        Map<String, Map<String, String>> map = new TreeMap<>();

        // Alle bestehenden Medikamente aus ^RLPRM("M") holen und mit den Werten in einer Map speichern
        try {
            String command = "W $$GetMedikamente^RLV2";
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            // An empty reply skips the parsing and returns an empty map.
            if (!returnString.isEmpty()) {
                // Entries are separated by "$MEDSPLIT?", e.g.
                // "ABC$?M1BEZ;Kontrast$?M1EIN;ml$MEDSPLIT?XYZ$?..." gives the chunks
                // "ABC$?M1BEZ;Kontrast$?M1EIN;ml" and "XYZ$?...".
                String[] medikamente = returnString.split("\\$MEDSPLIT\\?");
                for (String medikament : medikamente) {
                    // Format: KUERZEL$?M1BEZ;BEZEICHNUNG$?...
                    String[] medikamentSplit = medikament.trim().split("\\$\\?");
                    String kuerzel = medikamentSplit[0];

                    // Chunks with an empty code are dropped, so the map never holds the key "".
                    if (!kuerzel.isEmpty()) {
                        Map<String, String> detailsMap = new HashMap<>();
                        for (int i = 1; i < medikamentSplit.length; i++) {
                            // Format: M1BEZ;BEZEICHNUNG
                            String[] paramSplit = medikamentSplit[i].split(";");
                            // Chunk 0 was the code; each later chunk is KEY;VALUE, e.g. "M1EIN;ml"
                            // gives M1EIN=ml, and a chunk without a semicolon stores an empty
                            // value. Text after a second semicolon is not kept.
                            detailsMap.put(paramSplit[0], (paramSplit.length > 1) ? paramSplit[1] : "");
                        }
                        // A code that appears twice keeps only the parameters of its later entry.
                        map.put(kuerzel, detailsMap);
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // The exception comes from the server call before any parsing, so the error is logged
            // and the empty map is returned.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

        return map;
    }

    /**
     * Erzeugt eine ComboBox mit allen bestehenden Medikamenten.
     *
     * @return ComboBox mit allen Medikamenten
     */
    private ListExComboBox createMedikamentenComboBox() {
        ListExComboBox combobox = new ListExComboBox();

        // Leerer erster Eintrag
        combobox.addItem("");

        // ComboBox mit Medikamenten-Kuerzeln und -Bezeichnungen füllen
        medikamentenMap.keySet().forEach((kuerzel) -> {
            // Items read "CODE (Bezeichnung)"; without an M1BEZ value the text becomes "CODE
            // (null)". The listener cuts the code back out at the first "(".
            combobox.addItem(kuerzel + " (" + medikamentenMap.get(kuerzel).get("M1BEZ") + ")");
        });
        combobox.setRenderer(new CommonComboBoxRenderer());
        combobox.setBackground(new Color(210, 230, 255));

        return combobox;
    }

    /**
     * Verdoppelt Anfuehrungszeichen, damit der Text gefahrlos in einem M-String-Literal steht.
     */
    private static String escapeMumpsString(String value) {
        // E.g. ab"c becomes ab""c, which M reads inside a quoted literal as a single quotation
        // mark.
        return value.replace("\"", "\"\"");
    }

    /**
     * Speichert alle Parameter in ^RLPRM("M").
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
        // Does nothing before initComponents has built the fields, or when no code is entered,
        // because the code is the key the entry is stored under.
        if (kuerzelFeld != null && !kuerzelFeld.getText().isEmpty()) {

            // Values are sent as "KEY$?VALUE" joined by "$SPLIT?", unlike the "KEY;VALUE" form
            // GetMedikamente returns; the checkbox is written as J or N.
            String saveString = "M1BEZ$?" + bezeichnungFeld.getText() + "$SPLIT?"
                    + "M1EIN$?" + einheitFeld.getText() + "$SPLIT?"
                    + "M1TYP$?" + typFeld.getText() + "$SPLIT?"
                    + "M1EBM$?" + ebmFeld.getText() + "$SPLIT?"
                    + "M1FAE$?" + (multifaktorCheckbox.isSelected() ? "J" : "N") + "$SPLIT?"
                    + "M1PRE$?" + preisFeld.getText() + "$SPLIT?"
                    + "M1FPR$?" + festpreisFeld.getText() + "$SPLIT?"
                    + "M1NUK$?" + nuklidFeld.getText() + "$SPLIT?"
                    + "M1ZME$?" + briefablageFeld.getText();

            // Example: code ABC gives D
            // SpeichereMedikamentenPRM^RLV2("ABC","M1BEZ$?...$SPLIT?M1ZME$?..."); both arguments
            // have their quotation marks doubled so that each stays one literal.
            String command = "D SpeichereMedikamentenPRM^RLV2(\"" + escapeMumpsString(kuerzelFeld.getText()) + "\",\""
                    + escapeMumpsString(saveString) + "\")";

            if (!saveString.isEmpty()) {
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    // A failed save is only logged; the caller gets no sign of it.
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
