package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.HbaEntry;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Controller für den Dialog zur Bearbeitung eines HBA-Eintrags für einen Arzt.
 *
 */
public class HbaEntryEditor extends JDialog {

    private float skalierung;

    /**
     * Eine Referenz auf den EVAClient, in dem dieser Dialog
     * eingebettet ist.
     */
    private EVAClientInterface evaClient;

    /**
     * Die Instanz des EVA-Connectors.
     */
    private EVAConnector evaConnector;

    /**
     * Der Logger für diesen Dialog.
     */
    private Logger logger;

    /**
     * Die Instanz-ID, unter der die Daten gelesen und geschrieben werden.
     */
    private String uci;

    /**
     * Die Combo-Box zur Auswahl der ersten LANR.
     */
    private JComboBox<String> cmbLanr1;

    /**
     * Die Combo-Box zur Auswahl der zweiten LANR.
     */
    private JComboBox<String> cmbLanr2;

    /**
     * Die Combo-Box zur Auswahl der dritten LANR.
     */
    private JComboBox<String> cmbLanr3;

    /**
     * Die Seriennummer der Karte, die zugeordnet werden soll.
     */
    private String iccsn;

    /**
     * Der Name des Kartenhalters, dem die HBA-Karte zugeordnet werden soll.
     */
    private String cardHolderName;

    /**
     * Das Gültigkeitsdatum der HBA-Karte, deren HBA-Eintrag bearbeitet werden soll.
     */
    private String validity;

    /**
     * Die Liste der Arztkennzeichen, die in der Datenbank
     * hinterlegt sind.
     */
    private List<AkzEntry> akzEntries;

    /**
     * Die Combo-Box zur Auswahl der Arzt-Qualifikation.
     */
    private JComboBox cmbQualifikation;

    /**
     * Das Textfeld für die Facharztbezeichnung.
     */
    private JTextField txfFachbezeichnung;

    /**
     * Der (zu bearbeitende oder neu angelegte) Eintrag, nachdem der Dialog geschlossen wurde.
     */
    private HbaEntry selectedHbaEntry;

    /**
     * Der Konstruktor für den Dialog.
     *
     * @param evaClient Eine Referenz auf den EVAClient, in dem der Dialog
     * eingebettet werden soll.
     * @param uci Die Instanz-ID, unter der die Daten gelesen und geschrieben werden.
     * @param logger Der Logger für den Dialog.
     * @param title Der Titel des Dialogs.
     */
    public HbaEntryEditor(EVAClientInterface evaClient, String uci, Logger logger, String title) {
        // The dialog is modal to the main frame, which blocks input there while it is open.
        super(evaClient.getMainFrame(), true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(title);

        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.uci = uci;
        this.logger = logger;
        this.selectedHbaEntry = null;

        skalierung = evaClient.getFontSizeFactor();
    }

    /**
     * Methode zur Anzeige der Komponenten des Dialogs. Die Inhalte der Felder
     * werden anhand der übergebenen Parameter gesetzt.
     *
     * @param contextString Ein Text zum Kontext des Aufrufs, der oberhalb der Felder angezeigt wird,
         * falls er nicht leer ist. Kann beliebig sein.
     * @param possibleLANR Die Liste der LANRen, die in der Dropdown-Liste angezeigt werden sollen.
     * @param initialHbaEntry Der HBA-Eintrag, mit dem der Dialog geöffnet
         * wird, oder null, wenn ein neuer Eintrag angelegt werden soll.
     */
    public void showComponents(String contextString, List<String> possibleLANR, HbaEntry initialHbaEntry) {
        // Field sizes scale with the font factor. For example, 1.5 gives a maximum of 450 x 45
        // pixels.
        Dimension inputDimension = new Dimension((int) (300f * skalierung), (int) (30f * skalierung));

        // AkzEntry objects, and with them their checkboxes, are rebuilt on every call. This means
        // selection state never carries over from a previous showing. If they cannot be read, the
        // dialog is not shown, so saving cannot overwrite the stored codes with an empty list.
        this.akzEntries = readAkzEntries();
        if (akzEntries == null) {
            return;
        }

        List<String> akzList;
        if (initialHbaEntry == null) {
            this.cardHolderName = "";
            this.iccsn = "";
            this.validity = "";
            akzList = new ArrayList<>();
        } else {
            this.cardHolderName = initialHbaEntry.getCardHolderName();
            this.iccsn = initialHbaEntry.getIccsn();
            this.validity = initialHbaEntry.getValidity();
            akzList = initialHbaEntry.getAkzList();
        }

        JLabel lblContext = new JLabel();
        if(contextString != null && !contextString.isEmpty()) {
            lblContext.setText(contextString);
        }

        JLabel lblCardHolderName = new JLabel("Kartenhaltername:");
        JTextField txfCardHolderName = new JTextField(cardHolderName);
        // Card holder name and ICCSN come from the card and are shown read-only. They are saved
        // unchanged.
        txfCardHolderName.setEditable(false);
        txfCardHolderName.setFocusable(false);

        JLabel lblIccsn = new JLabel("Seriennummer:");
        JTextField txfIccsn = new JTextField(iccsn);
        txfIccsn.setEditable(false);
        txfIccsn.setFocusable(false);

        JLabel lblLanr1 = new JLabel("LANR 1:");
        JLabel lblLanr2 = new JLabel("LANR 2:");
        JLabel lblLanr3 = new JLabel("LANR 3:");

        List<String> listLanr = new ArrayList<>();
        this.cmbLanr1 = new JComboBox<>();
        this.cmbLanr1.setEditable(true);
        // The leading empty item lets a LANR slot be left blank.
        this.cmbLanr1.addItem("");
        this.cmbLanr2 = new JComboBox<>();
        this.cmbLanr2.setEditable(true);
        this.cmbLanr2.addItem("");
        this.cmbLanr3 = new JComboBox<>();
        this.cmbLanr3.setEditable(true);
        this.cmbLanr3.addItem("");
        if(possibleLANR != null) {
            for(String la : possibleLANR) {
                // Null values and duplicates are skipped, and the first occurrence keeps its
                // position. All three combos get the same list.
                if(la != null && !listLanr.contains(la)) {
                    listLanr.add(la);
                    this.cmbLanr1.addItem(la);
                    this.cmbLanr2.addItem(la);
                    this.cmbLanr3.addItem(la);
                }
            }
            // Preselection only happens when possibleLANR is not null. Because the combos are
            // editable, a stored LANR is shown even if it is not in possibleLANR. Entries beyond
            // the third are ignored.
            if(initialHbaEntry != null) {
                var lanrList2 = initialHbaEntry.getLanrList();
                int size = lanrList2.size();
                if(size > 0) {
                    cmbLanr1.setSelectedItem(lanrList2.get(0));
                }
                if(size > 1) {
                    cmbLanr2.setSelectedItem(lanrList2.get(1));
                }
                if(size > 2) {
                    cmbLanr3.setSelectedItem(lanrList2.get(2));
                }
            }
        }
        this.cmbLanr1.setMaximumSize(inputDimension);
        lblLanr1.setLabelFor(cmbLanr1);
        lblLanr1.setDisplayedMnemonic(KeyEvent.VK_1);
        this.cmbLanr2.setMaximumSize(inputDimension);
        lblLanr2.setLabelFor(cmbLanr2);
        lblLanr2.setDisplayedMnemonic(KeyEvent.VK_2);
        this.cmbLanr3.setMaximumSize(inputDimension);
        lblLanr3.setLabelFor(cmbLanr3);
        lblLanr3.setDisplayedMnemonic(KeyEvent.VK_3);

        // The index mapping in the qualification fields depends on this HashMap iterating its keys
        // as "", "1", "2". Their hash codes 0, 49 and 50 fall into buckets 0, 1 and 2 of the
        // default table, which yields that order. Adding or renaming keys can reorder the combo
        // entries and break the index-to-code mapping used when loading and saving.
        Map<String, String> mapQualifikation = new HashMap<>();
        mapQualifikation.put("", "Ärztin/Arzt");
        mapQualifikation.put("1", "Ärztin/Arzt in Weiterbildung");
        mapQualifikation.put("2", "Ärztin/Arzt in Vertretung");
        JLabel lblQualifikation = new JLabel("Qualifikation:");
        this.cmbQualifikation = new JComboBox<>();
        for(var quali : mapQualifikation.keySet()) {
            this.cmbQualifikation.addItem(mapQualifikation.get(quali));
        }
        lblQualifikation.setLabelFor(cmbQualifikation);

        JLabel lblFachbezeichnung = new JLabel("Fachbezeichnung:");
        this.txfFachbezeichnung = new JTextField(40);
        lblFachbezeichnung.setLabelFor(txfFachbezeichnung);

        if(initialHbaEntry != null) {
            var qualifikation = initialHbaEntry.getQualifikation();
            // Index 1 and 2 match the keys "1" and "2" from the map iteration order. Any other or
            // null value leaves index 0, the plain doctor.
            if("1".equals(qualifikation)) {
                this.cmbQualifikation.setSelectedIndex(1);
            } else if("2".equals(qualifikation)) {
                this.cmbQualifikation.setSelectedIndex(2);
            }
            var fachbezeichnung = initialHbaEntry.getFachbezeichnung();
            if(fachbezeichnung != null) {
                this.txfFachbezeichnung.setText(fachbezeichnung);
            }
        }

        JLabel lblAkz = new JLabel("Zugeordnete Arztkennzeichen:");
        JPanel akzPanel = new JPanel(new MigLayout());
        if(akzEntries != null) {
            for(AkzEntry akzEntry : akzEntries) {
                JCheckBox chb = akzEntry.getChb();
                // An entry is checked only if its code is in the initial entry's list. For a new
                // entry all boxes start unchecked.
                if(akzList != null && akzEntry.getAkz() != null && akzList.contains(akzEntry.getAkz())) {
                    chb.setSelected(true);
                } else {
                    chb.setSelected(false);
                }
                akzPanel.add(chb, "wrap");
            }
        }
        JScrollPane scrAkz = new JScrollPane(akzPanel);

        JPanel formPanel = new JPanel(new MigLayout());
        if(contextString != null && !contextString.isEmpty()) {
            formPanel.add(lblContext, "span, grow, wrap");
        }
        formPanel.add(lblCardHolderName);
        formPanel.add(txfCardHolderName, "wrap");
        formPanel.add(lblIccsn);
        formPanel.add(txfIccsn, "wrap");
        formPanel.add(lblLanr1);
        formPanel.add(cmbLanr1, "wrap");
        formPanel.add(lblLanr2);
        formPanel.add(cmbLanr2, "wrap");
        formPanel.add(lblLanr3);
        formPanel.add(cmbLanr3, "wrap");
        formPanel.add(lblQualifikation);
        formPanel.add(cmbQualifikation, "wrap");
        formPanel.add(lblFachbezeichnung);
        formPanel.add(txfFachbezeichnung, "wrap");
        formPanel.add(lblAkz, "wrap");
        // The height scales with the font factor as well. For example, 1.5 gives the constraint "h
        // 750.0".
        formPanel.add(scrAkz, "span, grow, h " + 500f * skalierung);

        CancelAction cancelAction = new CancelAction();
        JButton cancelButton = new JButton(cancelAction);
        // Enter is bound per button in its focused input map, so it triggers whichever of the two
        // buttons has focus.
        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "ENTER");
        cancelButton.getActionMap().put("ENTER", cancelAction);
        SaveAction saveAction = new SaveAction();
        JButton saveButton = new JButton(saveAction);
        saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "ENTER");
        saveButton.getActionMap().put("ENTER", saveAction);

        //Den Rand des Dialogs auf 5 Pixel setzen
        getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        //Action für das Schliessen des Fensters mittels Escape zuordnen
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // Escape anywhere in the window closes without saving, the same as the cancel button.
        getRootPane().getActionMap().put("ESC", cancelAction);

        ButtonPanel buttonPanel = new ButtonPanel();
        // In this order the affirmative (save) button comes first and cancel second.
        buttonPanel.setButtonOrder("AC");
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
        setLocationRelativeTo(evaClient.getMainPanel());
        // The packed size becomes the minimum, so the window cannot shrink below its layout.
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        // The dialog is modal, so this call blocks until dispose(). Callers can read
        // getSelectedHbaEntry() right after showComponents returns.
        setVisible(true);
    }

    /**
     * Methode zum Auslesen des bearbeiteten HBA-Eintrages, der gespeichert
     * oder neu angelegt wurde.
     *
     * @return Der bearbeitete HBA-Eintrag oder null, falls der Dialog ohne
     * Speichern geschlossen wurde.
     */
    public HbaEntry getSelectedHbaEntry() {
        return selectedHbaEntry;
    }

    /**
     * Interne Klasse zur Speicherung eines Arztkennzeichen mit
     * Bezeichnung.
     */
    private class AkzEntry {

        private String akz;

        private String name;

        private JCheckBox chb;

        public AkzEntry(String akz, String name) {
            this.akz = akz;
            this.name = name;
            this.chb = new JCheckBox(akz + " " + name);
        }

        public String getAkz() {
            return akz;
        }

        public JCheckBox getChb() {
            return chb;
        }
    }

    /**
     * Die in der Datenbank hinterlegten Arztkennzeichen auslesen.
     *
     * @return Die Liste der Arztkennzeichen mit ihren Bezeichnungen; null, falls das Lesen fehlschlägt.
     */
    private List<AkzEntry> readAkzEntries() {
        List<AkzEntry> listReturn = new ArrayList<>();
        try {
            // Each key of the returned map is an Arztkennzeichen, and its node value is the
            // description. Entries appear in the map's iteration order.
            Globals akzGlobals = evaConnector.getGlobals(uci, "PRM", 3, new String[] {"AZ"});
            for(var entry : akzGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String akz = entry.getKey();
                var mapAkz = akzGlobals.getGlobalMap().get(akz);
                String name;
                // A node without a value gets an empty description, so the checkbox reads "code "
                // with a trailing space.
                if(mapAkz.getValue() == null) {
                    name = "";
                } else {
                    name = mapAkz.getValue().getValue();
                }
                listReturn.add(new AkzEntry(akz, name));
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM", "HBA-Zuordnung", "Fehler beim Lesen aus der Datenbank: " + ex.getMessage());
            return null;
        }
        return listReturn;
    }

    /**
     * Action für das Schließen des Dialogs ohne Speichern.
     */
    private class CancelAction extends AbstractAction {

        private final ImageIcon icon;

        /**
         * Konstruktor.
         */
        public CancelAction() {
            icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            putValue(NAME, "Schließen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Dialog schließen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Closing leaves selectedHbaEntry null, which is how callers know the dialog was
            // cancelled.
            dispose();
        }
    }

    /**
     * Action für das Speichern der Änderungen am HBA-Eintrag in der Datenbank.
     */
    private class SaveAction extends AbstractAction {

        private final ImageIcon icon;

        /**
         * Konstruktor.
         */
        public SaveAction() {
            icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

            putValue(NAME, "Speichern");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Daten speichern");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without an ICCSN there is no key to write under. The dialog stays open and nothing
            // is saved. A dialog opened with a null entry has an empty ICCSN, so it always stops
            // here.
            if(iccsn == null || iccsn.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM", "HBA-Zuordnung", "Die ICCSN der Karte konnte nicht festgestellt werden: " + iccsn);
                return;
            }

            List<String> lanrList = new ArrayList<>();
            // The raw text of each combo is written to the database, including invalid input. Only
            // values of exactly nine digits go into the returned entry's LANR list. For example,
            // "12345678" is stored under LANR but not returned. An empty combo stores "".
            String lanr = (String) cmbLanr1.getSelectedItem();
            if(lanr == null) {
                lanr = "";
            } else if(lanr.matches("\\d{9}")) {
                lanrList.add(lanr);
            }
            String lanr2 = (String) cmbLanr2.getSelectedItem();
            if(lanr2 == null) {
                lanr2 = "";
            } else if(lanr2.matches("\\d{9}")) {
                lanrList.add(lanr2);
            }
            String lanr3 = (String) cmbLanr3.getSelectedItem();
            if(lanr3 == null) {
                lanr3 = "";
            } else if(lanr3.matches("\\d{9}")) {
                lanrList.add(lanr3);
            }

            int qualifikationIndex = cmbQualifikation.getSelectedIndex();
            // This is the reverse of the mapping used when loading: index 1 becomes "1", index 2
            // becomes "2", and everything else becomes "".
            String qualifikation = qualifikationIndex == 1 ? "1" : (qualifikationIndex == 2 ? "2" : "");

            String fachbezeichnung = txfFachbezeichnung.getText();

            StringBuilder sbAkz = new StringBuilder();
            List<String> akzList = new ArrayList<>();
            // akzEntries is set in showComponents, which is the only place this action is created,
            // so it is never null here.
            for(AkzEntry akzEntry : akzEntries) {
                var chb = akzEntry.getChb();
                if(chb.isSelected()) {
                    // Selected codes are joined with "-" in list order. For example, codes A and B
                    // give "A-B"; no selection gives "".
                    if(!sbAkz.isEmpty()) {
                        sbAkz.append("-");
                    }
                    sbAkz.append(akzEntry.getAkz());
                    akzList.add(akzEntry.getAkz());
                }
            }
            int length = sbAkz.length();
            String akzString = length > 0 ? sbAkz.toString() : "";

            // All values go under HBACARD with the ICCSN as subscript. The validity is not
            // written; it is only passed through to the returned entry.
            Globals hbaGlobals = new Globals("HBACARD", new String[] {iccsn});
            Global lanrGlobal = new Global(new String[] {"LANR"});
            lanrGlobal.setValue(lanr);
            hbaGlobals.addGlobal(lanrGlobal);
            Global lanr2Global = new Global(new String[] {"LANR2"});
            lanr2Global.setValue(lanr2);
            hbaGlobals.addGlobal(lanr2Global);
            Global lanr3Global = new Global(new String[] {"LANR3"});
            lanr3Global.setValue(lanr3);
            hbaGlobals.addGlobal(lanr3Global);
            Global akzGlobal = new Global(new String[] {"akzList"});
            akzGlobal.setValue(akzString);
            hbaGlobals.addGlobal(akzGlobal);
            Global qualiGlobal = new Global(new String[] {"LANRQUAL"});
            qualiGlobal.setValue(qualifikation);
            hbaGlobals.addGlobal(qualiGlobal);
            Global nameGlobal = new Global(new String[] {"name"});
            nameGlobal.setValue(cardHolderName);
            hbaGlobals.addGlobal(nameGlobal);
            Global fachbezeichnungGlobal = new Global(new String[] {"ARZTFACH"});
            fachbezeichnungGlobal.setValue(fachbezeichnung);
            hbaGlobals.addGlobal(fachbezeichnungGlobal);

            try {
                // The result entry is only set after a successful write. On failure it stays null,
                // a warning is shown, and the dialog closes in both cases.
                evaConnector.setGlobals(uci, hbaGlobals);
                selectedHbaEntry = new HbaEntry(cardHolderName, lanrList, akzList, validity, iccsn, qualifikation, fachbezeichnung);
            } catch (RemoteException | MumpsExecuteException ex) {
                HbaEntryEditor.this.logger.log(Level.SEVERE, ex.getMessage(), ex);
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.WARNING_MESSAGE, "KIM", "HBA-Zuordnung", "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
            }
            dispose();
        }
    }
}
