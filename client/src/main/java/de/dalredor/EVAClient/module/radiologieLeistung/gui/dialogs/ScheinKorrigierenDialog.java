/*
 * Shows a modal dialog listing a patient's Scheine and returns the code of the one chosen. The
 * constructor takes the patient ID from the client when none is given, then builds the GUI, which
 * queries the server through fillScheinComboBox. That method turns each entry of the reply into a
 * display text and stores the matching code in scheinMap. The OK button looks up the code for the
 * selected text and stores it in schein, which showDialog returns once the modal dialog closes. In
 * correction mode (nurSchein), OK stays disabled while the selection equals the current Schein.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog to show & choose the schein.
 *
 */
public class ScheinKorrigierenDialog extends JDialog {
    
    private EVAClientInterface evaClient; 
    private JLabel aktuellerScheinLabel;
    private JLabel scheinLabel;
    private JLabel neuerScheinLabel;
    private ListExComboBox scheinComboBox; 
    private String patientID;
    private String datum;
    private String index;
    private String aktuellerSchein;
    /**
     * Maps each display text in the combo box to the code returned for it; if a text repeats, only
     * the last code is kept.
     */
    private Map<String, String> scheinMap;
    /**
     * Result of the dialog; only the OK button sets it, so it stays null after cancel or closing
     * the window.
     */
    private String schein;
    /**
     * When true, the dialog corrects an existing Schein: the title changes and OK is enabled only
     * for a changed selection.
     */
    private boolean nurSchein;
    
    
    /**
     * Constructor.
     * @param evaClient
     * @param patientID
     * @param datum
     * @param index
     * @param aktuellerSchein
     * @param nurSchein 
     */
    public ScheinKorrigierenDialog(EVAClientInterface evaClient, String patientID, String datum, String index,
            String aktuellerSchein, boolean nurSchein) {
        this.evaClient = evaClient;
        this.patientID = patientID;
        if (patientID.isEmpty()) {
            // An empty ID falls back to the patient currently open in the client, so the server
            // query below gets a patient number.
            this.patientID = String.valueOf(evaClient.getPatientID());
        }
        this.datum = datum;
        this.index = index;
        this.aktuellerSchein = aktuellerSchein;
        this.nurSchein = nurSchein;
        initComponents();
    }

    /**
     * Inits the dialog gui elements.
     */
    private void initComponents() {
            
        if (nurSchein) {
            setTitle("Schein korrigieren");
        } else {
            setTitle("Schein ausw\u00e4hlen");
        }
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel(new MigLayout("gap 5"));
        aktuellerScheinLabel = new JLabel("Aktueller Schein: ");
        scheinLabel = new JLabel(aktuellerSchein);
        neuerScheinLabel = new JLabel("Neuer Schein: ");
        scheinComboBox = new ListExComboBox();
        scheinComboBox.setRenderer(new CommonComboBoxRenderer());
        scheinComboBox.setBackground(new Color(210, 230, 255));
        // Fill scheine
        if (!patientID.isEmpty()) {
            fillScheinComboBox();
        }
        mainPanel.add(aktuellerScheinLabel);
        mainPanel.add(scheinLabel, "wrap");
        mainPanel.add(neuerScheinLabel);
        mainPanel.add(scheinComboBox);
        // Buttons
        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("Best\u00e4tigen", Constants.OK_ICON);
        okButton.addActionListener((e) -> {
            // The combo box can still be read after dispose, so the selection can be taken after
            // closing the dialog.
            dispose();
            // Translates the display text back to its code, e.g. "3: Text" from the PR group gives
            // "PR3"; with no selection the result is an empty string.
            schein = scheinComboBox.getSelectedItem() != null ? scheinMap.get(scheinComboBox.getSelectedItem().toString()) : "";
        });
        JButton cancelButton = new JButton("Abbrechen", Constants.CANCEL_ICON);
        cancelButton.addActionListener((e) -> {
            dispose();
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // Bei Scheinkorrektur soll erst freigegeben werden, wenn aktueller Schein geaendert.
        if (nurSchein && scheinComboBox.getSelectedItem() != null) {
            okButton.setEnabled(!scheinComboBox.getSelectedItem().toString().equals(aktuellerSchein));
            // Registered before the preselection below, so a selection change caused by that call
            // also updates the button.
            scheinComboBox.addItemListener((ItemEvent e) -> {
                okButton.setEnabled(!scheinComboBox.getSelectedItem().toString().equals(aktuellerSchein));
            });
        }
        // Tries to preselect the current Schein; this relies on aktuellerSchein being equal to one
        // of the display texts.
        scheinComboBox.setSelectedItem(aktuellerSchein);
        setResizable(true);
        setModal(true);
        pack();
    }
    
    /**
     * Filles the schein combobox with values.
     */
    private void fillScheinComboBox() {
        scheinMap = new HashMap<>();
        scheinComboBox.removeAllItems();
        // The patient ID is placed directly into the server command text.
        String returnString, command = "W $$getScheine^RLV2(" + patientID + ")";
        try {
            returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            // The reply holds three groups separated by "$SPLIT?": Kasse, PR and BG Scheine. Limit
            // -1 keeps empty trailing groups, so "a$SPLIT?$SPLIT?" still yields three elements,
            // and the empty groups add no entries.
            String scheine[] = returnString.split("\\$SPLIT\\?", -1);
            String kassenScheine[] = scheine[0].split(";");
            String prScheine[] = scheine[1].split(";");
            String bgScheine[] = scheine[2].split(";");
            // Kss. Scheine
            for (String kassenschein : kassenScheine) {
                if (!kassenschein.isEmpty()) {
                    // Entries in a group are separated by ";" and their fields by "$?": field 0 is
                    // the Schein number, field 1 a required text, fields 2 and 3 optional extras.
                    String scheinSplit[] = kassenschein.trim().split("\\$\\?");
                    if (scheinSplit.length > 1) {
                        if (!scheinSplit[1].trim().isEmpty()) {
                            // Example: "2$?Text$?Zusatz" becomes "2: Text, Zusatz"; field 3 is
                            // appended only when field 2 is present and not blank.
                            String scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                            if (!scheinItem.isEmpty()) {
                                if (scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                                    scheinItem += ", " + scheinSplit[2].trim();
                                    if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                        scheinItem += ", " + scheinSplit[3].trim();
                                    }
                                }
                            }
                            // Entries whose text contains "gültig nur bis zum" are left out of
                            // both the list and the map.
                            if (!scheinItem.isEmpty() && !scheinItem.contains("g\u00fcltig nur bis zum")) {
                                scheinComboBox.addItem(scheinItem);
                                // Kasse Scheine map to their trimmed number, e.g. "2".
                                scheinMap.put(scheinItem, scheinSplit[0].trim());
                            }
                        }
                    }
                }
            }
            // PR. Scheine
            for (String prSchein : prScheine) {
                if (!prSchein.isEmpty()) {
                    String scheinSplit[] = prSchein.trim().split("\\$\\?");
                    if (scheinSplit.length > 1) {
                        if (!scheinSplit[1].trim().isEmpty()) {
                            String scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                            if (!scheinItem.isEmpty()) {
                                if (scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                                    scheinItem += ", " + scheinSplit[2].trim();
                                    if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                        scheinItem += ", " + scheinSplit[3].trim();
                                    }
                                }
                            }
                            if (!scheinItem.isEmpty() && !scheinItem.contains("g\u00fcltig nur bis zum")) {
                                String scheinNummer = scheinSplit[0].trim();
                                scheinComboBox.addItem(scheinItem);
                                // Private Scheine map to "PR" for number 1 and to "PR" plus the
                                // number otherwise, e.g. "3" gives "PR3".
                                scheinMap.put(scheinItem, "PR" + (scheinNummer.equals("1") ? "" : scheinNummer));
                            }
                        }
                    }
                }
            }
            // BG. Scheine
            for (String bgSchein : bgScheine) {
                if (!bgSchein.isEmpty()) {
                    String scheinSplit[] = bgSchein.trim().split("\\$\\?");
                    if (scheinSplit.length > 1) {
                        if (!scheinSplit[1].trim().isEmpty()) {
                            String scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                            if (!scheinItem.isEmpty()) {
                                if (scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                                    scheinItem += ", " + scheinSplit[2].trim();
                                    if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                        scheinItem += ", " + scheinSplit[3].trim();
                                    }
                                }
                            }
                            if (!scheinItem.isEmpty() && !scheinItem.contains("g\u00fcltig nur bis zum")) {
                                scheinComboBox.addItem(scheinItem);
                                // Every BG entry maps to the same code "BG", whatever its number.
                                scheinMap.put(scheinItem, "BG");
                            }
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // On a failed call the error is only logged; the combo box keeps whatever was added
            // before the failure, possibly nothing.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Shows the dialog modal & returns selected schein.
     * @return the selected schein
     */
    public String showDialog() {
         // setVisible blocks here because the dialog is modal, so schein is read only after OK,
         // cancel or closing the window.
         setLocationRelativeTo(evaClient.getMainPanel());
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
         setVisible(true);
         return schein;
     }
}
