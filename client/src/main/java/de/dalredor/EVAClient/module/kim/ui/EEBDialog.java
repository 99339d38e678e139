/*
 * Runs a modal Swing dialog that matches one replacement insurance certificate, stored as a
 * temporary node under K200 for a given document id, against existing patients in the uci
 * namespace. showDialog first calls readEebData, which reads the certificate's own patient data,
 * two candidate lists (KVID hits and name/birth-date hits) and message metadata; readPatientData
 * turns each patient subtree into a PatientData. The dialog then shows signature status icons, the
 * certificate data in a left PatientDataPanel and a combo box whose selection fills the right
 * panel. SaveAction runs a server routine to attach the certificate to the chosen patient, and
 * both SaveAction on success and CancelAction delete the K200 node and dispose the dialog.
 * showErrorDialog is a separate entry point that reads the certificate request's error subtree
 * through readEEBError and shows it as an HTML message.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.data.PatientData;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog zur Überprüfung der Daten einer elektronischen Ersatzbescheinigung gegen die EVA-Patienten.
 */
public class EEBDialog extends JDialog {

    /**
     * Supplies the main frame that owns the dialog, the font size factor and the main panel that
     * parents the save error messages.
     */
    private EVAClientInterface evaClient;

    /**
     * Database access used for every read (getGlobals, executeCommand), the save call and the
     * deletion of the temporary node.
     */
    private EVAConnector evaConnector;
    /**
     * Namespace passed as the first argument to every database call; it also appears in the title
     * and the selector label.
     */
    private String uci;

    /**
     * Receives SEVERE entries for failed reads and WARNING entries for failed saves or deletions.
     */
    private Logger logger;

    /**
     * The certificate's own patient data, from the "Patient" subtree; readEebData replaces it with
     * a fresh object on every call before filling it.
     */
    private PatientData eebPatientData;

    /**
     * Subscript under K200 that names this certificate; it is used for both reads, the save
     * command, the error lookup and both deletions.
     */
    private final String k200Id;

    /**
     * Candidate patients found by KVID and by name and birth date; both stay null until
     * readEebData creates them, and showDialog iterates over them without a null check, so
     * readEebData must run first.
     */
    private List<PatientData> patientsByKvid;
    private List<PatientData> patientsByNameBirthDate;

    /**
     * Message metadata keyed by subnode name; readEebData stores only subnodes that carry a value.
     */
    private Map<String, String> messageProperty;

    /**
     * Created in showDialog and read by SaveAction, which is only built there, so the action
     * always sees the selector of the same dialog.
     */
    private JComboBox<PatientData> evaPatientSelector;

    /**
     * Multiplies every base pixel size; with a factor of 1.5 the 300 x 30 input size becomes 450 x
     * 45.
     */
    private float skalierung;

    /**
     * Passed to each OkDialog as the name of the plugin the message comes from.
     */
    private String superPluginName;
    
    /**
     * Erzeugt den Dialog zum Einlesen der elektronischen Ersatzbescheinigung.
     * 
     * @param evaClient Die Schnittstelle zum EVAClient.
     * @param evaConnector Die Schnittstelle zur Datenbank.
     * @param uci Das Krankenhaus.
     * @param logger Java Logger Objekt für Meldungen.
     * @param k200Id Dokument-Id
     * @param superPluginName Name des verantwortlichen Plugins.
     */
    public EEBDialog(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger, String k200Id, String superPluginName) {
        // The second argument makes the dialog modal, so setVisible(true) in showDialog blocks the
        // caller until the dialog is disposed.
        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.logger = logger;
        this.k200Id = k200Id;
        // Closing through the window frame only disposes the dialog; no window listener calls
        // CancelAction, so in that case the temporary K200 node is not deleted.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Read once here; showDialog and each PatientDataPanel, which is an inner class reading
        // this field, use the same value, so panels must be built after construction.
        skalierung = evaClient.getFontSizeFactor();
        
        this.superPluginName = superPluginName;
        
        setTitle(uci + " - Elektronische Ersatzbescheinigung");
    }

    /**
     * Reads the data, returns with a warning when the certificate or its metadata could not be
     * read, and otherwise builds the whole UI and shows it modally; parent is only used to centre
     * the dialog.
     */
    public void showDialog(Component parent) {
        // readEebData resets every data field before reading, so each call starts from an empty
        // state and the lists below are never null afterwards.
        readEebData();

        // readEebData always sets eebPatientData to a new object, so a missing "Patient" subtree
        // or a failed query leaves that initial object here and the isEmpty test decides; the
        // warning returns before any component is added, so the dialog itself never becomes
        // visible.
        if (eebPatientData == null || eebPatientData.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, this.superPluginName,
                    "Elektronische Ersatzbescheinigung", "Patientendaten konnten nicht aus der Datenbank gelesen werden.");
            return;
        }
        
        // Empty when there is no "message" subtree, when none of its subnodes has a value, or when
        // the query failed.
        if (messageProperty == null || messageProperty.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, this.superPluginName,
                    "Elektronische Ersatzbescheinigung", "Metadaten der Nachricht konnten nicht aus der Datenbank gelesen werden.");
            return;
        }

        // The treatment date shown is the certificate's coverage start (periodStart); when it
        // could not be parsed it is null and the label stays empty.
        Calendar treatmentDate = eebPatientData.getPeriodStart();
        String treatmentDateString = "";
        if (treatmentDate != null) {
            // Calendar.MONTH is zero-based, hence the +1: a stored month index of 2 is shown as
            // "03". %02d only pads to at least two digits, so a four-digit year is printed
            // unchanged.
            treatmentDateString = String.format("%02d", treatmentDate.get(Calendar.DAY_OF_MONTH))
                    + "." + String.format("%02d", (treatmentDate.get(Calendar.MONTH) + 1))
                    + "." + String.format("%02d", treatmentDate.get(Calendar.YEAR));
        }

        ImageIcon iconOk = Icons.getSmallImageIcon("status", "task-complete");
        ImageIcon iconStop = Icons.getSmallImageIcon("status", "task-reject");
        ImageIcon iconQuestion = Icons.getSmallImageIcon("status", "dialog-question");

        // Base size of 300 x 30 pixels scaled by the font factor, used for the selector.
        Dimension inputDimension = new Dimension((int) (300 * skalierung), (int) (30 * skalierung));

        JLabel treatmentDateTextLabel = new JLabel("Leistungsdatum:");
        JLabel treatmentDateLabel = new JLabel(treatmentDateString);
        
        JLabel documentVerificationIconLabel = new JLabel();
        JLabel certificateVerificationIconLabel = new JLabel();
        JLabel roleOidIconLabel = new JLabel();
        JLabel zuordnungLabel = new JLabel();

        if (messageProperty == null || messageProperty.isEmpty()) {
            documentVerificationIconLabel.setIcon(iconQuestion);

            certificateVerificationIconLabel.setIcon(iconQuestion);

            roleOidIconLabel.setIcon(iconQuestion);

            zuordnungLabel.setText("Die Ersatzbescheinigung wurde noch keinem Patienten zugeordnet.");
        } else {
            // A missing key is mapped to "" because a switch on a null String throws a
            // NullPointerException; any value other than VALID or INVALID, including missing, gets
            // the question icon.
            String documentVerificationResult = messageProperty.get("document_verification_result");
            if (documentVerificationResult == null) {
                documentVerificationResult = "";
            }
            switch (documentVerificationResult) {
                case "VALID":
                    documentVerificationIconLabel.setIcon(iconOk);
                    break;
                case "INVALID":
                    documentVerificationIconLabel.setIcon(iconStop);
                    break;
                default:
                    documentVerificationIconLabel.setIcon(iconQuestion);
                    break;
            }

            // Same mapping as for the document signature: VALID gives the OK icon, INVALID the
            // stop icon, anything else the question icon.
            String certificateVerificationResult = messageProperty.get("certificate_verification_result");
            if (certificateVerificationResult == null) {
                certificateVerificationResult = "";
            }
            switch (certificateVerificationResult) {
                case "VALID":
                    certificateVerificationIconLabel.setIcon(iconOk);
                    break;
                case "INVALID":
                    certificateVerificationIconLabel.setIcon(iconStop);
                    break;
                default:
                    certificateVerificationIconLabel.setIcon(iconQuestion);
                    break;
            }

            // Unlike the two checks above, unknown values count as a failure here: exactly the one
            // fixed OID gives the OK icon, a missing or empty value the question icon, and every
            // other non-empty value the stop icon.
            String roleOID = messageProperty.get("role_oid");
            if (roleOID == null) {
                roleOID = "";
            }
            switch (roleOID) {
                case "1.2.276.0.76.4.59":
                    roleOidIconLabel.setIcon(iconOk);
                    break;

                case "":
                    roleOidIconLabel.setIcon(iconQuestion);
                    break;

                default:
                    roleOidIconLabel.setIcon(iconStop);
                    break;
            }
            
            // When the metadata names an already assigned patient it is shown verbatim; an empty
            // value is treated like a missing one.
            String assignedPatient = messageProperty.get("assignedPatient");
            if (assignedPatient != null && !assignedPatient.isEmpty()) {
                zuordnungLabel.setText("Bescheinigung bereits zugeordnet: " + assignedPatient);
            } else {
                zuordnungLabel.setText("Die Ersatzbescheinigung wurde noch keinem Patienten zugeordnet.");
            }
        }

        // Leiste für das Leistungsdatum und den Status der Signaturprüfung
        JPanel headPanel = new JPanel(new GridLayout());

        // Each "wrap" ends a MigLayout row, so the description labels form the left column and the
        // icons or the date the right column.
        JPanel eebHeadPanel = new JPanel(new MigLayout());
        
        JLabel documentVerificationLabel = new JLabel("Signatur des Dokuments ist gültig:");
        JLabel certificateVerificationLabel = new JLabel("Zertifikat des Absenders ist gültig:");
        JLabel roleOidLabel = new JLabel("Zertifikat des Absenders gehört einer Krankenkasse:");
        
        eebHeadPanel.add(documentVerificationLabel);
        eebHeadPanel.add(documentVerificationIconLabel, "wrap");
        
        eebHeadPanel.add(certificateVerificationLabel);
        eebHeadPanel.add(certificateVerificationIconLabel, "wrap");

        eebHeadPanel.add(roleOidLabel);
        eebHeadPanel.add(roleOidIconLabel, "wrap");
        
        eebHeadPanel.add(treatmentDateTextLabel);
        eebHeadPanel.add(treatmentDateLabel, "wrap");
        
        // GridLayout() with no arguments puts all added components in one row, so the status block
        // is on the left and the patient selector on the right.
        headPanel.add(eebHeadPanel);
        
        // Selector für die passenden Patienten
        JPanel evaPatientHeadPanel = new JPanel(new MigLayout());
        
        evaPatientHeadPanel.add(zuordnungLabel, "wrap");
        
        // The label is tied to the selector with setLabelFor so assistive technology reads them
        // together.
        JLabel evaPatientTitleLabel = new JLabel("Mögliche Patienten in " + uci);

        // The selector's entries are PatientData objects; how each entry is rendered as text
        // depends on PatientData.toString.
        evaPatientSelector = new JComboBox<>();
        evaPatientSelector.setPreferredSize(inputDimension);
        evaPatientSelector.setMinimumSize(inputDimension);
        evaPatientTitleLabel.setLabelFor(evaPatientSelector);
        
        // Leerer Eintrag für "Keine Patientenzuordnung"
        evaPatientSelector.addItem(new PatientData());
        
        // Zuerst die Treffer über die KVID, danach die Treffer über Name und Geburtsdatum
        for (PatientData patientData : patientsByKvid) {
            // Entries end up in this order: the blank "no assignment" entry, the KVID hits, the
            // name and birth-date hits, then the new-patient entry. No duplicates are removed, so
            // a patient found both ways appears twice. The first addItem makes the blank entry the
            // selection, and because the item listener is registered later no event fires for it,
            // which leaves the right panel empty and saving disabled at start.
            evaPatientSelector.addItem(patientData);
        }
        for (PatientData patientData : patientsByNameBirthDate) {
            evaPatientSelector.addItem(patientData);
        }
        
        // Eintrag zum Anlegen eines neuen Patienten
        evaPatientSelector.addItem(new PatientData("NEW_PATIENT"));

        evaPatientHeadPanel.add(evaPatientTitleLabel, "wrap");
        evaPatientHeadPanel.add(evaPatientSelector);
        
        headPanel.add(evaPatientHeadPanel);
        
        // Das Panel mit den Daten der Ersatzbescheinigung wird gefüllt.
        PatientDataPanel eebPatientPanel = new PatientDataPanel();
        // The left panel is filled once with the certificate data and never changes.
        eebPatientPanel.setData(eebPatientData);
        
        // Das EVA-Panel wird erst bei der Auswahl eines Patienten gefüllt.
        PatientDataPanel evaPatientPanel = new PatientDataPanel();
        
        // Left the certificate data, right the currently selected patient, each taking half the
        // width in one GridLayout row.
        JPanel patientsPanel = new JPanel(new GridLayout());
        patientsPanel.add(eebPatientPanel);
        patientsPanel.add(evaPatientPanel);
        
        
        // Aktion zum Abbrechen
        CancelAction cancelAction = new CancelAction();
        JButton cancelButton = new JButton(cancelAction);
        // The binding is in the button's WHEN_FOCUSED input map, so Enter triggers whichever of
        // the two buttons has the keyboard focus.
        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        cancelButton.getActionMap().put("ENTER", cancelAction);

        // Aktion zum Speichern
        SaveAction saveAction = new SaveAction();
        JButton saveButton = new JButton(saveAction);
        // Same Enter binding for the save button; while its action is disabled the button is
        // disabled as well and does not react.
        saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        saveButton.getActionMap().put("ENTER", saveAction);
        
        // Deaktivieren des Speichern-Knopfes: Bevor man nicht einen real existierenden Patienten ausgewählt
        // hat wird nichts ins Dokument geschrieben
        saveAction.setEnabled(false);
        
        // Bei der Auswahl eines anderen Patienten muss der Wert im rechten Datenbereich aktualisiert werden.
        evaPatientSelector.addItemListener((l) -> {
            // JComboBox fires an item event for the deselected and for the selected entry, so this
            // runs twice per change; both runs read the current selection and end in the same
            // state.
            PatientData patientData = (PatientData) evaPatientSelector.getSelectedItem();

            evaPatientPanel.setData(patientData);
            
            // Entries from the two candidate lists always carry the numeric id set in readEebData,
            // while the blank entry has none, so saving is only possible once a listed patient (or
            // any entry whose id is set) is chosen.
            if (patientData.getPatientId() == null) {
                saveAction.setEnabled(false);
            } else {
                saveAction.setEnabled(true);
            }
        });

        // Damit ESC sofort schließt muss das Verhalten vom RootPane modifiziert werden
        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // WHEN_IN_FOCUSED_WINDOW makes Escape work no matter which component has the focus; it
        // runs the same CancelAction as the button, so it also deletes the temporary node.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),
                "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        // JIDE button panel holding both buttons right-aligned in the order save, cancel.
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setAlignment(SwingConstants.RIGHT);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        // The content pane of a JDialog uses BorderLayout, so status and selector go on top, the
        // two data panels in the centre and the buttons at the bottom.
        add(headPanel, BorderLayout.NORTH);
        add(patientsPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog to its preferred size before it is centred on parent.
        pack();
        setLocationRelativeTo(parent);
        // Using the packed size as minimum keeps the user from shrinking the window below the size
        // where all fields are visible.
        setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
        // Blocks here until the dialog is disposed by save, cancel or the window frame.
        setVisible(true);

    }

    /**
     * Zeigt die Fehlermeldung an, die aus der Mail extrahiert wurde.
     *
     * @param parent Übergeordnete Komponente (wird nicht verwendet).
     */
    public void showErrorDialog(Component parent) {
        // Shows the error returned for a certificate request; parent is not used, the dialog
        // itself is the message's parent.
        EEBError eebError = readEEBError();
        
        if (eebError == null) {
            OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, this.superPluginName,
                    "Elektronische Ersatzbescheinigung", "Die Fehlermeldung konnte nicht aus der Mail gelesen werden.");
            return;
        }

        // readEEBError sets each field to "" when the subnode is missing, so these placeholders
        // only appear for fields that stayed null because the query failed before their setter
        // ran; a missing subnode is shown as an empty value.
        String code = eebError.getCode();
        if (code == null) {
            code = "Kein Fehlercode gefunden";
        }
        String display = eebError.getDisplay();
        if (display == null) {
            display = "Keine Fehlerbeschreibung gefunden";
        }
        String text = eebError.getText();
        if (text == null) {
            text = "Keine Details gefunden";
        }
        // The patient line is added only when a non-empty originalPatient was read; readEEBError
        // turns a missing node into "".
        String originalPatient = eebError.getOriginalPatient();

        // The message is built as HTML with <br> line breaks, and every value read from the
        // database goes through escapeHtml so characters such as < show as text instead of being
        // taken as markup.
        StringBuilder sbError = new StringBuilder("<html>Fehlermeldung zur Anfrage einer elektronischen Ersatzbescheinigung:<br>");
        if (originalPatient != null && !originalPatient.isEmpty()) {
            sbError.append("für Patient ").append(escapeHtml(originalPatient)).append("<br>");
        }
        sbError.append("Code: ").append(escapeHtml(code)).append("<br>");
        sbError.append("Beschreibung: ").append(escapeHtml(display)).append("<br>");
        sbError.append("Details: ").append(escapeHtml(text));
        sbError.append("</html>");

        OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, this.superPluginName,
                "Elektronische Ersatzbescheinigung", sbError.toString());
    }

    /**
     * Maskiert HTML-Sonderzeichen, damit der Text als reiner Text angezeigt wird.
     *
     * @param value Der anzuzeigende Text.
     * @return Der maskierte Text.
     */
    private static String escapeHtml(String value) {
        // Expects a non-null value; the callers replace null or check for it first. Example: "a<b
        // & c" becomes "a&lt;b &amp; c".
        StringBuilder sb = new StringBuilder(value.length());
        // Each character is handled once, so text that already contains an entity is escaped
        // again: "&lt;" becomes "&amp;lt;" and is then shown literally as "&lt;".
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Lesen der notwendigen Daten aus der Datenbank.
     */
    public void readEebData() {
        // Resets every result field before reading, so values from an earlier call never mix with
        // the new ones and a failed query leaves empty but non-null data.
        eebPatientData = new PatientData();
        
        patientsByKvid = new ArrayList<>();
        patientsByNameBirthDate = new ArrayList<>();

        messageProperty = new HashMap<>();

        String category;
        String patientIdString;

        GlobalMap mapPatient;

        // Globals in temporäre Datenstruktur GlobalMap einlesen
        try {
            // Reads the subtree of K200 under the document id in one call; everything below is
            // taken from the returned in-memory map, not from further queries.
            Globals eebGlobals = this.evaConnector.getGlobals(uci, "K200", 7, new String[]{k200Id});

            // Für die Bereiche "Patient", "PatientsByKvid", "PatientsByNameBirthDate" und "message" die Daten einlesen
            for (Map.Entry<String, GlobalMap> entry : eebGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                // Each top-level subnode is matched against four fixed names; any other category
                // is ignored.
                category = entry.getKey();

                // Das Mapping der Elemente wird über diese Hilfseinrichtung gemacht.
                if ("Patient".equals(category)) {
                    // Replaces the empty initial object; if the subtree is absent the initial
                    // object stays in place.
                    mapPatient = eebGlobals.getGlobalMap().get(category);

                    eebPatientData = readPatientData(mapPatient);
                }
                
                if ("PatientsByKvid".equals(category)) {
                    GlobalMap mapCategory = eebGlobals.getGlobalMap().get(category);
                    
                    // Die Patientnummern in PatientsByKvid sind die Unterslots von Patientsbykvid
                    for (Map.Entry<String, GlobalMap> patientIdEntry : mapCategory.getGlobalMap().entrySet()) {
                        patientIdString = patientIdEntry.getKey();
                        // Only subnode names made entirely of digits are candidates and the name
                        // itself becomes the patient id: "1234" is accepted, "A1" or an empty name
                        // is skipped.
                        if (patientIdString != null && patientIdString.matches("\\d+")) {
                            // Die Unterslots, die Zahlen sind, enthalten die passenden Patienten, die gleich eingelesen 
                            // werden können
                            mapPatient = mapCategory.getGlobalMap().get(patientIdString);
                            
                            // readPatientData does not set an id, so it is set afterwards from the
                            // subnode name; a non-null id is what enables saving for this entry.
                            PatientData evaPatient = readPatientData(mapPatient);
                            evaPatient.setPatientId(patientIdString);
                            
                            patientsByKvid.add(evaPatient);
                        }
                    }
                }
                
                if ("PatientsByNameBirthDate".equals(category)) {
                    GlobalMap mapCategory = eebGlobals.getGlobalMap().get(category);
                    
                    // Die Patientnummern sind die Unterslots von PatientsByNameBirthDate
                    for (Map.Entry<String, GlobalMap> patientIdEntry : mapCategory.getGlobalMap().entrySet()) {
                        patientIdString = patientIdEntry.getKey();
                        // Same digit-only rule as for the KVID hits; the two lists are filled
                        // independently and may contain the same id.
                        if (patientIdString != null && patientIdString.matches("\\d+")) {
                            // Die Unterslots, die Zahlen sind, enthalten die passenden Patienten, die gleich eingelesen 
                            // werden können
                            mapPatient = mapCategory.getGlobalMap().get(patientIdString);
                            
                            PatientData evaPatient = readPatientData(mapPatient);
                            evaPatient.setPatientId(patientIdString);
                            
                            patientsByNameBirthDate.add(evaPatient);
                        }
                    }
                }
                
                if ("message".equals(category)) {
                    GlobalMap mapCategory = eebGlobals.getGlobalMap().get(category);
                    
                    String messageKey;
                    // Die Unterslots von message sind die Eigenschaften der Nachricht
                    for (Map.Entry<String, GlobalMap> messageEntry : mapCategory.getGlobalMap().entrySet()) {
                        messageKey = messageEntry.getKey();
                        if (messageKey != null && !messageKey.isEmpty()) {
                            // Nur Eigenschaften mit Wert werden übernommen
                            GlobalMap mapMessage = mapCategory.getGlobalMap().get(messageKey);
                            if (mapMessage != null && mapMessage.getValue() != null) {
                                // Only subnodes with a value are stored, as plain strings; a
                                // subnode without a value is left out entirely, so it counts as
                                // missing in showDialog.
                                messageProperty.put(messageKey, mapMessage.getValue().getValue());
                            }
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // Only logged: the fields keep whatever was read before the failure, and showDialog
            // reports the empty data to the user.
            logger.log(Level.SEVERE, "Fehler bei einer Datenbank-Abfrage: " + ex.getMessage());
        }
    }

    /**
     * Erzeugt einen Datensatz aus den in der Datenbank gelesenen Daten.
     *
     * @param globalMap GlobalMap die die Daten enthält.
     * @return Der erzeugte Datensatz.
     */
    public PatientData readPatientData(GlobalMap globalMap) {
        // Builds one record from a patient subtree. A missing subnode or one without a value
        // yields "" for text fields and null for dates; nothing here throws for missing data.
        PatientData dataSet = new PatientData();

        String birthDateString;
        Calendar birthDate;
        
        String periodStartString;
        Calendar periodStart;
        
        String periodEndString;
        Calendar periodEnd;

        GlobalMap testMap;
        
        // Each text field follows the same pattern: look up the subnode by its exact name and copy
        // its value only when both the subnode and its value exist.
        String family = "";
        testMap = globalMap.get("family");
        if (testMap != null && testMap.getValue() != null) {
            family = testMap.getValue().getValue();
        }
        dataSet.setFamily(family);
        
        String given = "";
        testMap = globalMap.get("given");
        if (testMap != null && testMap.getValue() != null) {
            given = testMap.getValue().getValue();
        }
        dataSet.setGiven(given);
        
        birthDateString = "";
        testMap = globalMap.get("birthDate");
        if (testMap != null && testMap.getValue() != null) {
            birthDateString = testMap.getValue().getValue();
        }
        // Dates are accepted only as exactly eight digits, read as four year digits, two month
        // digits and two day digits; any other form, including an empty string, gives null.
        if (birthDateString != null && birthDateString.matches("\\d{8}")) {
            int year = Integer.parseInt(birthDateString.substring(0, 4));
            int month = Integer.parseInt(birthDateString.substring(4, 6));
            int day = Integer.parseInt(birthDateString.substring(6, 8));

            // The month is reduced by one because Calendar months are zero-based.
            // GregorianCalendar is lenient by default, so out-of-range digits roll over instead of
            // failing: month digits 13 become January of the following year.
            birthDate = new GregorianCalendar(year, month - 1, day);
        } else {
            birthDate = null;
        }
        dataSet.setBirthDate(birthDate);
        
        String city = "";
        testMap = globalMap.get("city");
        if (testMap != null && testMap.getValue() != null) {
            city = testMap.getValue().getValue();
        }
        dataSet.setCity(city);
        
        String postalCode = "";
        testMap = globalMap.get("postalCode");
        if (testMap != null && testMap.getValue() != null) {
            postalCode = testMap.getValue().getValue();
        }
        dataSet.setPostalCode(postalCode);
        
        String gender = "";
        testMap = globalMap.get("gender");
        if (testMap != null && testMap.getValue() != null) {
            gender = testMap.getValue().getValue();
        }
        dataSet.setGender(gender);
        
        String kvid = "";
        testMap = globalMap.get("kvid");
        if (testMap != null && testMap.getValue() != null) {
            kvid = testMap.getValue().getValue();
        }
        dataSet.setKvid(kvid);
        
        String ikKasse = "";
        testMap = globalMap.get("ikKasse");
        if (testMap != null && testMap.getValue() != null) {
            ikKasse = testMap.getValue().getValue();
        }
        dataSet.setIkKasse(ikKasse);
        
        String coverageType = "";
        testMap = globalMap.get("coverageType");
        if (testMap != null && testMap.getValue() != null) {
            coverageType = testMap.getValue().getValue();
        }
        dataSet.setCoverageType(coverageType);
        
        periodStartString = "";
        testMap = globalMap.get("periodStart");
        if (testMap != null && testMap.getValue() != null) {
            periodStartString = testMap.getValue().getValue();
        }
        // This coverage start is also what showDialog shows as the treatment date.
        if (periodStartString != null && periodStartString.matches("\\d{8}")) {
            int year = Integer.parseInt(periodStartString.substring(0, 4));
            int month = Integer.parseInt(periodStartString.substring(4, 6));
            int day = Integer.parseInt(periodStartString.substring(6, 8));

            periodStart = new GregorianCalendar(year, month - 1, day);
        } else {
            periodStart = null;
        }
        dataSet.setPeriodStart(periodStart);
        
        periodEndString = "";
        testMap = globalMap.get("periodEnd");
        if (testMap != null && testMap.getValue() != null) {
            periodEndString = testMap.getValue().getValue();
        }
        // Same eight-digit rule as the other dates; an unparsable end leaves the end field empty
        // in the panel.
        if (periodEndString != null && periodEndString.matches("\\d{8}")) {
            int year = Integer.parseInt(periodEndString.substring(0, 4));
            int month = Integer.parseInt(periodEndString.substring(4, 6));
            int day = Integer.parseInt(periodEndString.substring(6, 8));

            periodEnd = new GregorianCalendar(year, month - 1, day);
        } else {
            periodEnd = null;
        }
        dataSet.setPeriodEnd(periodEnd);
        
        String versichertenart = "";
        // Subnode names are matched exactly, and these four use different capitalisation from the
        // fields above, so renaming them on either side breaks the mapping silently with an empty
        // field.
        testMap = globalMap.get("Versichertenart");
        if (testMap != null && testMap.getValue() != null) {
            versichertenart = testMap.getValue().getValue();
        }
        dataSet.setVersichertenart(versichertenart);
        
        String besonderePersonengruppe = "";
        testMap = globalMap.get("BesonderePersonengruppe");
        if (testMap != null && testMap.getValue() != null) {
            besonderePersonengruppe = testMap.getValue().getValue();
        }
        dataSet.setBesonderePersonengruppe(besonderePersonengruppe);
        
        String dmp = "";
        testMap = globalMap.get("DMP");
        if (testMap != null && testMap.getValue() != null) {
            dmp = testMap.getValue().getValue();
        }
        dataSet.setDmp(dmp);
        
        String readDateString;
        Calendar readDate;
        
        readDateString = "";
        // The date the card was last read is stored under the subnode LET and parsed with the same
        // eight-digit rule.
        testMap = globalMap.get("LET");
        if (testMap != null && testMap.getValue() != null) {
            readDateString = testMap.getValue().getValue();
        }
        if (readDateString != null && readDateString.matches("\\d{8}")) {
            int year = Integer.parseInt(readDateString.substring(0, 4));
            int month = Integer.parseInt(readDateString.substring(4, 6));
            int day = Integer.parseInt(readDateString.substring(6, 8));

            readDate = new GregorianCalendar(year, month - 1, day);
        } else {
            readDate = null;
        }
        dataSet.setReadDate(readDate);

        return dataSet;
    }
    
    /**
     * Liest die Fehlerbotschaft der Ersatzbescheinigunganfrage aus der Datenbank.
     * 
     * @return Ein Objekt der Klasse EEBError mit den Daten aus der Mail.
     */
    private EEBError readEEBError() {
        // Always returns an object, even when the query fails; fields whose setter did not run
        // before a failure stay null.
        EEBError eebError = new EEBError();
        
        try {
            // Reads the "error" subtree below the document id; code, display and text are direct
            // subnodes of it.
            Globals eebGlobals = this.evaConnector.getGlobals(uci, "K200", 6, new String[]{this.k200Id, "error"});
            
            GlobalMap globalMap = eebGlobals.getGlobalMap();
            
            GlobalMap testMap;
            
            String code = "";
            testMap = globalMap.get("code");
            if (testMap != null && testMap.getValue() != null) {
                code = testMap.getValue().getValue();
            }
            eebError.setCode(code);
            
            String display = "";
            testMap = globalMap.get("display");
            if (testMap != null && testMap.getValue() != null) {
                display = testMap.getValue().getValue();
            }
            eebError.setDisplay(display);
            
            String text = "";
            testMap = globalMap.get("text");
            if (testMap != null && testMap.getValue() != null) {
                text = testMap.getValue().getValue();
            }
            eebError.setText(text);
            
            // Reads originalPatient from the message subtree with a separate M command; $G returns
            // an empty string for an undefined node, so a missing value does not raise an error.
            String command = "W $G(^K200(\"" + this.k200Id + "\",\"message\",\"originalPatient\"))";
            String originalPatient = this.evaConnector.executeCommand(uci, command);
            // A null reply is turned into "" so showErrorDialog only has to check for emptiness.
            if (originalPatient == null) originalPatient = "";
            eebError.setOriginalPatient(originalPatient);
        } catch (RemoteException | MumpsExecuteException ex) {
            // Logged only; the caller gets the partly filled object and shows placeholders for the
            // fields still null.
            logger.log(Level.SEVERE, "Fehler bei einer Datenbank-Abfrage: " + ex.getMessage());
        }
        
        return eebError;
    }

    /**
     * TextFelder der einzelnen Patientenelemente.
     */
    private class PatientDataPanel extends JPanel {
        /**
         * One read-only text field per PatientData value, written by setData; the panel shows data
         * but never changes it.
         */
        private JTextField familyTextField;
        private JTextField givenTextField;
        private JTextField birthDateTextField;
        private JTextField postalCodeTextField;
        private JTextField cityTextField;
        private JTextField genderTextField;
        private JTextField kvidTextField;
        private JTextField coverageTypeTextField;
        private JTextField periodStartTextField;
        private JTextField periodEndTextField;
        private JTextField ikKasseTextField;
        private JTextField versichertenartTextField;
        private JTextField besonderePersonengruppeTextField;
        private JTextField dmpTextField;
        private JTextField readDateTextField;

        /**
         * Creates every field read-only with 30 columns and the same scaled size, so both panels
         * line up when placed side by side.
         */
        public PatientDataPanel() {
            Dimension inputDimension = new Dimension((int) (300 * skalierung), (int) (30 * skalierung));

            JLabel familyLabel = new JLabel("Name:");
            familyTextField = new JTextField(30);
            familyTextField.setEditable(false);
            familyTextField.setPreferredSize(inputDimension);
            familyTextField.setMinimumSize(inputDimension);

            JLabel givenLabel = new JLabel("Vorname:");
            givenTextField = new JTextField(30);
            givenTextField.setEditable(false);
            givenTextField.setPreferredSize(inputDimension);
            givenTextField.setMinimumSize(inputDimension);

            JLabel birthDateLabel = new JLabel("Geburtsdatum:");
            birthDateTextField = new JTextField(30);
            birthDateTextField.setEditable(false);
            birthDateTextField.setPreferredSize(inputDimension);
            birthDateTextField.setMinimumSize(inputDimension);
            
            JLabel postalCodeLabel = new JLabel("PLZ:");
            postalCodeTextField = new JTextField(30);
            postalCodeTextField.setEditable(false);
            postalCodeTextField.setPreferredSize(inputDimension);
            postalCodeTextField.setMinimumSize(inputDimension);
            
            JLabel cityLabel = new JLabel("Ort:");
            cityTextField = new JTextField(30);
            cityTextField.setEditable(false);
            cityTextField.setPreferredSize(inputDimension);
            cityTextField.setMinimumSize(inputDimension);
            
            JLabel genderLabel = new JLabel("Geschlecht:");
            genderTextField = new JTextField(30);
            genderTextField.setEditable(false);
            genderTextField.setPreferredSize(inputDimension);
            genderTextField.setMinimumSize(inputDimension);
            
            JLabel periodStartLabel = new JLabel("Versicherungsschutz Beginn:");
            periodStartTextField = new JTextField(30);
            periodStartTextField.setEditable(false);
            periodStartTextField.setPreferredSize(inputDimension);
            periodStartTextField.setMinimumSize(inputDimension);
            
            JLabel periodEndLabel = new JLabel("Versicherungsschutz Ende:");
            periodEndTextField = new JTextField(30);
            periodEndTextField.setEditable(false);
            periodEndTextField.setPreferredSize(inputDimension);
            periodEndTextField.setMinimumSize(inputDimension);
            
            JLabel ikKasseLabel = new JLabel("Kasse:");
            ikKasseTextField = new JTextField(30);
            ikKasseTextField.setEditable(false);
            ikKasseTextField.setPreferredSize(inputDimension);
            ikKasseTextField.setMinimumSize(inputDimension);
            
            JLabel kvidLabel = new JLabel("Mitgliedsnummer:");
            kvidTextField = new JTextField(30);
            kvidTextField.setEditable(false);
            kvidTextField.setPreferredSize(inputDimension);
            kvidTextField.setMinimumSize(inputDimension);
            
            JLabel coverageTypeLabel = new JLabel("Versicherungsart:");
            coverageTypeTextField = new JTextField(30);
            coverageTypeTextField.setEditable(false);
            coverageTypeTextField.setPreferredSize(inputDimension);
            coverageTypeTextField.setMinimumSize(inputDimension);
            
            JLabel versichertenartLabel = new JLabel("Versichertenart:");
            versichertenartTextField = new JTextField(30);
            versichertenartTextField.setEditable(false);
            versichertenartTextField.setPreferredSize(inputDimension);
            versichertenartTextField.setMinimumSize(inputDimension);
            
            JLabel besonderePersonengruppeLabel = new JLabel("Besondere Personengruppe:");
            besonderePersonengruppeTextField = new JTextField(30);
            besonderePersonengruppeTextField.setEditable(false);
            besonderePersonengruppeTextField.setPreferredSize(inputDimension);
            besonderePersonengruppeTextField.setMinimumSize(inputDimension);
            
            JLabel dmpLabel = new JLabel("DMP-Kennzeichnung:");
            dmpTextField = new JTextField(30);
            dmpTextField.setEditable(false);
            dmpTextField.setPreferredSize(inputDimension);
            dmpTextField.setMinimumSize(inputDimension);
            
            JLabel readDateLabel = new JLabel("Karte zuletzt eingelesen am:");
            readDateTextField = new JTextField(30);
            readDateTextField.setEditable(false);
            readDateTextField.setPreferredSize(inputDimension);
            readDateTextField.setMinimumSize(inputDimension);
            
            // Layout
            setLayout(new MigLayout());
            // MigLayout with "wrap" after each field gives a label column and a field column; both
            // panels use this same row order, so each certificate value sits next to the matching
            // value of the selected patient.
            add(familyLabel);
            add(familyTextField, "wrap");

            add(givenLabel);
            add(givenTextField, "wrap");

            add(birthDateLabel);
            add(birthDateTextField, "wrap");

            add(postalCodeLabel);
            add(postalCodeTextField, "wrap");
            
            add(cityLabel);
            add(cityTextField, "wrap");
            
            add(genderLabel);
            add(genderTextField, "wrap");

            add(periodStartLabel);
            add(periodStartTextField, "wrap");
            
            add(periodEndLabel);
            add(periodEndTextField, "wrap");

            add(ikKasseLabel);
            add(ikKasseTextField, "wrap");
            
            add(kvidLabel);
            add(kvidTextField, "wrap");

            add(coverageTypeLabel);
            add(coverageTypeTextField, "wrap");
            
            add(versichertenartLabel);
            add(versichertenartTextField, "wrap");

            add(besonderePersonengruppeLabel);
            add(besonderePersonengruppeTextField, "wrap");

            add(dmpLabel);
            add(dmpTextField, "wrap");

            add(readDateLabel);
            add(readDateTextField, "wrap");
        }

        /**
         * Setzt die Daten in den Panel-TextFeldern.
         *
         * @param patientData Die anzuzeigenden Daten.
         */
        public void setData(PatientData patientData) {
            // Overwrites every field, so switching patients leaves nothing from the previous one;
            // patientData must not be null. Dates are shown as day.month.year and become empty
            // when null.
            String dayString;
            String monthString;
            String yearString;
            
            familyTextField.setText(patientData.getFamily());

            givenTextField.setText(patientData.getGiven());

            Calendar birthDate = patientData.getBirthDate();
            if (birthDate != null) {
                // MONTH is zero-based, hence +1; %02d pads day and month to two digits, such as 7
                // to "07".
                dayString = String.format("%02d", birthDate.get(Calendar.DAY_OF_MONTH));
                monthString = String.format("%02d", (birthDate.get(Calendar.MONTH) + 1));
                yearString = String.format("%02d", birthDate.get(Calendar.YEAR));
                
                birthDateTextField.setText(dayString + "." + monthString + "." + yearString);
            } else {
                birthDateTextField.setText("");
            }
            
            postalCodeTextField.setText(patientData.getPostalCode());
            
            cityTextField.setText(patientData.getCity());
            
            genderTextField.setText(patientData.getGender());
            
            Calendar periodStartDate = patientData.getPeriodStart();
            if (periodStartDate != null) {
                dayString = String.format("%02d", periodStartDate.get(Calendar.DAY_OF_MONTH));
                monthString = String.format("%02d", (periodStartDate.get(Calendar.MONTH) + 1));
                yearString = String.format("%02d", periodStartDate.get(Calendar.YEAR));
                
                periodStartTextField.setText(dayString + "." + monthString + "." + yearString);
            } else {
                periodStartTextField.setText("");
            }

            Calendar periodEndDate = patientData.getPeriodEnd();
            if (periodEndDate != null) {
                dayString = String.format("%02d", periodEndDate.get(Calendar.DAY_OF_MONTH));
                monthString = String.format("%02d", (periodEndDate.get(Calendar.MONTH) + 1));
                yearString = String.format("%02d", periodEndDate.get(Calendar.YEAR));
                
                periodEndTextField.setText(dayString + "." + monthString + "." + yearString);
            } else {
                periodEndTextField.setText("");
            }

            ikKasseTextField.setText(patientData.getIkKasse());
            
            kvidTextField.setText(patientData.getKvid());
            
            coverageTypeTextField.setText(patientData.getCoverageType());
            
            versichertenartTextField.setText(patientData.getVersichertenart());
            
            besonderePersonengruppeTextField.setText(patientData.getBesonderePersonengruppe());
            
            dmpTextField.setText(patientData.getDmp());
            
            Calendar readDate = patientData.getReadDate();
            if (readDate != null) {
                dayString = String.format("%02d", readDate.get(Calendar.DAY_OF_MONTH));
                monthString = String.format("%02d", (readDate.get(Calendar.MONTH) + 1));
                yearString = String.format("%02d", readDate.get(Calendar.YEAR));
                
                readDateTextField.setText(dayString + "." + monthString + "." + yearString);
            } else {
                readDateTextField.setText("");
            }
        }
    }

    /**
     * Bricht den Dialog ab, die temporären Daten aus der Tabelle K200 werden gelöscht.
     */
    private class CancelAction extends AbstractAction {

        /**
         * Icon loaded once per action instance and used for both the small and the large icon key.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            super();

            putValue(NAME, "Abbrechen");
            // The mnemonic makes Alt+C trigger the action from the button.
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Abbrechen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                evaConnector.killGlobal(uci, "^K200", new String[]{k200Id});
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, "Temporäre Daten konnten nicht aus der Datenbank gelöscht werden.");
            }
            
            dispose();
        }
    }

    /**
     * Einlesen der Daten der Ersatzbescheinigung zum ausgewählten Patienten.
     */
    private class SaveAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {
            super();

            putValue(NAME, "Einlesen");
            // The mnemonic makes Alt+E trigger the action from the button.
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(SHORT_DESCRIPTION, "Einlesen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Normally only reached with an entry that has an id, because the item listener
            // disables this action for entries without one.
            PatientData selectedPatient = (PatientData) evaPatientSelector.getSelectedItem();
            if (selectedPatient == null) {
                return;
            }
            String patientId = selectedPatient.getPatientId();
            
            // Die Daten werden erst in die Datenbank geschrieben, wenn der Patient ausgewählt ist
            String command = "W $$saveEEBData^EEBResponse(\"" + patientId + "\",\"" + k200Id + "\")";

            // The command calls the server function saveEEBData^EEBResponse with the patient id
            // and the document id and writes its return value, which executeCommand returns as
            // result.
            try {
                String result = evaConnector.executeCommand(uci, command);
                if (result == null) {
                    String message = "Fehler beim Schreiben in die Datenbank: Die Antwort ist null.";
                    logger.log(Level.WARNING, message);
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, JOptionPane.WARNING_MESSAGE, superPluginName, "Elektronische Ersatzbescheinigung", message);
                } else if (result.isEmpty()) {
                    String message = "Fehler beim Schreiben in die Datenbank: Die Antwort ist leer.";
                    logger.log(Level.WARNING, message);
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, JOptionPane.WARNING_MESSAGE, superPluginName, "Elektronische Ersatzbescheinigung", message);
                } else if (result.length() < 5) {
                    String message = "Fehler beim Schreiben in die Datenbank: Die Antwort hat nur Länge " + result.length();
                    logger.log(Level.WARNING, message);
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, JOptionPane.WARNING_MESSAGE, superPluginName, "Elektronische Ersatzbescheinigung", message);
                } else if (!result.startsWith("0>>>>")) {
                    // For a failure reply the text after the first ">>" is shown: "1>>abc" splits
                    // into "1" and "abc" and shows "abc"; without any ">>" the whole reply is
                    // shown.
                    String[] resultSplit = result.split(">>");
                    String message;
                    if (resultSplit.length > 1) {
                        message = "Fehler beim Schreiben in die Datenbank: " + resultSplit[1];
                    } else {
                        message = "Fehler beim Schreiben in die Datenbank: " + result;
                    }
                    logger.log(Level.WARNING, message);
                    // On every failure the dialog stays open with the temporary data intact, so
                    // the user can pick another patient or cancel; the messages are parented to
                    // the main panel.
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, JOptionPane.WARNING_MESSAGE, superPluginName, "Elektronische Ersatzbescheinigung", message);
                } else {
                    // Temporäre Daten löschen
                    try {
                        // Only after a successful save is the temporary node deleted; a failed
                        // deletion is logged but the dialog still closes because the save itself
                        // succeeded.
                        evaConnector.killGlobal(uci, "^K200", new String[]{k200Id});
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, "Temporäre Daten konnten nicht aus der Datenbank gelöscht werden.");
                    }
            
                    // Dialog schließen
                    dispose();
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                // Communication errors are reported like a failed reply and also leave the dialog
                // open.
                String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, JOptionPane.WARNING_MESSAGE, superPluginName, "Elektronische Ersatzbescheinigung", message);
            }            
        }
    }

    /**
     * Hilfsklasse zum Halten der Fehlerinformationen aus der Mail.
     */
    private class EEBError {

        // Fehlercode
        private String code;

        // Fehler
        private String display;

        // Beschreibung
        private String text;
        
        /**
         * Patient named in the message metadata of the failed request; readEEBError sets it to ""
         * when absent or when the query returns null.
         */
        private String originalPatient;

        /**
         * All fields start as null; showErrorDialog treats null as "not read" and shows a
         * placeholder, while "" means the subnode existed without a value.
         */
        public EEBError() {

        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getDisplay() {
            return display;
        }

        public void setDisplay(String display) {
            this.display = display;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getOriginalPatient() {
            return originalPatient;
        }

        public void setOriginalPatient(String originalPatient) {
            this.originalPatient = originalPatient;
        }
        
    }
}
