/*
 * Lets the user enter or edit one contact entry of an author, either an e-mail address or a phone
 * number, and hands the result back to the caller. The constructor builds all widgets and then
 * copies an existing entry into them. showDialog opens the modal window and returns the entry once
 * a button has closed it. Choosing a contact method rebuilds the centre panel with the matching
 * input rows, and the confirm button is enabled only while the main field of that method holds
 * text. On confirm, the labels picked in the two type lists are turned into codes through two
 * lookup maps, which setValues reads in reverse.
 */
package de.dalredor.EVAClient.module.epa2.gui.view.parameter.authormanagement;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog, mit welchem Kontaktdaten erfasst werden können
 */
public class TelecommunicationDialog extends JDialog {

    /**
     * Serves as both input and result: null means a new entry is created on confirm, otherwise the
     * given object is overwritten in place, and cancel leaves it untouched.
     */
    private Author.AuthorTelecommunication authorTelecommunication;
    private JTextField countryCodeTextField;
    private JTextField areaCityCodeTextField;
    private JTextField subscriberNumberTextField;
    private JTextField extensionTextField;
    private JTextField emailAddressTextField;
    private ListExComboBox contactMethodComboBox;
    private ListExComboBox phoneNumberTypeComboBox;
    private ListExComboBox telcomAddressTypeComboBox;
    /**
     * gbc and row are shared between the initial layout and the item listener, which resets row to
     * 0 before each rebuild.
     */
    private GridBagConstraints gbc;
    private int row;
    private JPanel topPanel;
    private JPanel propertiesPanel;
    private JPanel buttonPanel;
    private JButton bestätigenButton;
    private JButton abbruchButton;
    private final EVAClientInterface evaClient;
    /**
     * Both maps go from the German label shown in a combo box to the code stored in the entry;
     * keys are what the lists show, values are what gets saved.
     */
    private Map<String, String> phoneNumberTypeMap;
    private Map<String, String> telcomAddressTypeMap;    

    /**
     * Konstruktor
     *
     * @param evaClient Referenz auf Client
     * @param authorTelecommunication AuthorTelecommunication welches editiert werden soll
     */
    public TelecommunicationDialog(final EVAClientInterface evaClient, Author.AuthorTelecommunication authorTelecommunication) {
        this.evaClient = evaClient;
        this.authorTelecommunication = authorTelecommunication;

        // The components must exist before setValues fills them, so these two steps cannot be
        // swapped.
        initComponents();

        if (authorTelecommunication != null) {
            setValues();
        }
    }

    /**
     * Grafische Komponenten initialisieren
     */
    private void initComponents() {
        // Being modal makes setVisible in showDialog block until one of the buttons calls dispose.
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setLayout(new BorderLayout());

        // The maps are filled first because the combo boxes below are populated from their key
        // sets.
        fillPhoneNumberTypeMap();
        filltelcomAddressTypeMap();

        topPanel = new JPanel();

        propertiesPanel = new JPanel(new GridBagLayout());
        propertiesPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Scaled by the client font factor, so at 1.5 the dialog asks for 480 by 525 pixels; the
        // later pack() keeps this explicitly set preferred size.
        this.setPreferredSize(new Dimension((int) (320 * evaClient.getFontSizeFactor()), (int) (350 * evaClient.getFontSizeFactor())));

        setTitle("Autor Kontaktdaten");

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        // The two entries are compared as plain strings in the item listener and on confirm, so
        // their text must match those checks exactly.
        contactMethodComboBox = new ListExComboBox(new String[]{"E-Mail", "Telefon"});
        contactMethodComboBox.setRenderer(new CommonComboBoxRenderer());
        contactMethodComboBox.setBackground(new Color(210, 230, 255));

        phoneNumberTypeComboBox = new ListExComboBox();
        phoneNumberTypeComboBox.setRenderer(new CommonComboBoxRenderer());
        phoneNumberTypeComboBox.setBackground(new Color(210, 230, 255));
        // The blank first entry lets the phone number type stay unset; "" is not a map key, so
        // confirming with it stores a null type.
        phoneNumberTypeComboBox.addItem("");

        // HashMap key order is unspecified, so the entries need not appear in the order they were
        // put into the map.
        for (String phoneNumberType : phoneNumberTypeMap.keySet()) {
            phoneNumberTypeComboBox.addItem(phoneNumberType);
        }

        telcomAddressTypeComboBox = new ListExComboBox();
        telcomAddressTypeComboBox.setRenderer(new CommonComboBoxRenderer());
        telcomAddressTypeComboBox.setBackground(new Color(210, 230, 255));

        // No blank entry here, so a connection type is always chosen, starting with "Telefon".
        for (String telcomAddressType : telcomAddressTypeMap.keySet()) {
            telcomAddressTypeComboBox.addItem(telcomAddressType);
        }
        telcomAddressTypeComboBox.setSelectedItem("Telefon");

        countryCodeTextField = new JTextField();
        areaCityCodeTextField = new JTextField();
        subscriberNumberTextField = new JTextField();
        // Each of the two document listeners looks only at its own field. The button is assigned
        // further down, which works because no text is set before initComponents returns.
        subscriberNumberTextField.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                bestätigenButton.setEnabled(!subscriberNumberTextField.getText().isEmpty());
            }

            public void removeUpdate(DocumentEvent e) {
                bestätigenButton.setEnabled(!subscriberNumberTextField.getText().isEmpty());
            }

            public void changedUpdate(DocumentEvent e) {
                bestätigenButton.setEnabled(!subscriberNumberTextField.getText().isEmpty());
            }
        });
        extensionTextField = new JTextField();

        emailAddressTextField = new JTextField();
        emailAddressTextField.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                bestätigenButton.setEnabled(!emailAddressTextField.getText().isEmpty());
            }

            public void removeUpdate(DocumentEvent e) {
                bestätigenButton.setEnabled(!emailAddressTextField.getText().isEmpty());
            }

            public void changedUpdate(DocumentEvent e) {
                bestätigenButton.setEnabled(!emailAddressTextField.getText().isEmpty());
            }
        });

        // The casts truncate: with a factor of 1.5 the gaps come out as 1, 7 and 12 pixels.
        int smallestGap = (int) (1 * evaClient.getFontSizeFactor());
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());

        Insets defaultInsets = new Insets(smallestGap, 0, mediumGap, smallGap);

        topPanel.add(new JLabel("Kontaktmethode"));
        topPanel.add(contactMethodComboBox);

        add(topPanel, BorderLayout.NORTH);

        // Only SELECTED events act, so the DESELECTED event of the old choice does not trigger a
        // second rebuild.
        contactMethodComboBox.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                propertiesPanel.removeAll();
                // Each rebuild starts at grid row 0; each label uses row and the field beside it
                // row++, so both sit on the same row before moving down.
                row = 0;

                if (contactMethodComboBox.getSelectedItem().toString().equals("E-Mail")) {
                    // Re-evaluated on every switch so the button reflects the field of the newly
                    // chosen method, not the one last typed into.
                    bestätigenButton.setEnabled(!emailAddressTextField.getText().isEmpty());
                    //E-Mail Adresse
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("E-Mail Adresse:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(emailAddressTextField, gbc);
                } else if (contactMethodComboBox.getSelectedItem().toString().equals("Telefon")) {
                    bestätigenButton.setEnabled(!subscriberNumberTextField.getText().isEmpty());
                    //Art der Telefonnummer
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("Art der Telefonnummer:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(phoneNumberTypeComboBox, gbc);

                    //Anschlussart
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("Anschlussart:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(telcomAddressTypeComboBox, gbc);

                    //Internationale Vorwahl
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("Internationale Vorwahl:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(countryCodeTextField, gbc);

                    //Städtevorwahl
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("Städtevorwahl:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(areaCityCodeTextField, gbc);

                    //Telefonnummer
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("Telefonnummer:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(subscriberNumberTextField, gbc);

                    //Durchwahl
                    gbc = Misc.createGBC(0, row, 1, defaultInsets);
                    gbc.anchor = GridBagConstraints.LINE_END;
                    propertiesPanel.add(new JLabel("Durchwahlnummer:"), gbc);

                    gbc = Misc.createGBC(1, row++, -1, defaultInsets);
                    propertiesPanel.add(extensionTextField, gbc);
                }
                // pack() resizes the window to the new rows, while revalidate and repaint make the
                // swapped components show.
                pack();
                revalidate();
                repaint();
            }
        });

        //E-Mail Adresse
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        propertiesPanel.add(new JLabel("E-Mail Adresse:"), gbc);

        gbc = Misc.createGBC(1, row++, -1, defaultInsets);
        propertiesPanel.add(emailAddressTextField, gbc);

        add(propertiesPanel, BorderLayout.CENTER);

        bestätigenButton = new JButton("Bestätigen", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        // Starts disabled because both required fields are still empty at this point.
        bestätigenButton.setEnabled(false);
        bestätigenButton.addActionListener((ActionEvent e) -> {
            //Wird ein Kontaktdatensatz editiert? Bisherige Daten verwerfen, sonst neu anlegen
            if (authorTelecommunication != null) {
                authorTelecommunication.setEMailAddress(null);
                authorTelecommunication.setPhoneNumber(null);
            } else {
                authorTelecommunication = new Author.AuthorTelecommunication();
            }

            if (contactMethodComboBox.getSelectedItem().toString().equals("E-Mail")) {
                authorTelecommunication.setEMailAddress(new Author.AuthorTelecommunication.EMailAddress(emailAddressTextField.getText()));
            } else if (contactMethodComboBox.getSelectedItem().toString().equals("Telefon")) {
                Author.AuthorTelecommunication.PhoneNumber phoneNumber = new Author.AuthorTelecommunication.PhoneNumber();
                // The selected label is looked up in the map, so "Privatnummer" stores "PRS",
                // while the blank entry gives null.
                phoneNumber.setPhoneNumberType(phoneNumberTypeMap.get(phoneNumberTypeComboBox.getSelectedItem().toString()));
                phoneNumber.setTelecommunicationAddressType(telcomAddressTypeMap.get(telcomAddressTypeComboBox.getSelectedItem().toString()));
                phoneNumber.setCountryCode(countryCodeTextField.getText());
                phoneNumber.setAreaCode(areaCityCodeTextField.getText());
                phoneNumber.setSubscriberNumber(subscriberNumberTextField.getText());
                phoneNumber.setExtension(extensionTextField.getText());
                authorTelecommunication.setPhoneNumber(phoneNumber);
            }
            // Closing the modal dialog lets showDialog return the now filled entry.
            dispose();
        });

        abbruchButton = new JButton("Abbruch", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        // Disposes without touching authorTelecommunication, so showDialog returns the original
        // object unchanged, or null for a new entry.
        abbruchButton.addActionListener((ActionEvent e) -> {
            dispose();
        });

        buttonPanel = new JPanel();
        buttonPanel.add(bestätigenButton);
        buttonPanel.add(abbruchButton);

        add(buttonPanel, BorderLayout.SOUTH);

        util.Misc.setMoveDefaultButton(this, bestätigenButton, new JComponent[]{bestätigenButton});
        util.Misc.addEscapeKeyListener(this, false);

        pack();
        // Centred on the client's main frame after pack(), so the final size is already known.
        setLocationRelativeTo(evaClient.getMainFrame());
    }

    /**
     * Übernimmt kommunikationsdaten
     */
    private void setValues() {
        // The method of an existing entry is locked, so an e-mail entry cannot be turned into a
        // phone entry or the other way round.
        contactMethodComboBox.setEnabled(false);
        if (authorTelecommunication.getEMailAddress() != null) {
            // When "E-Mail" is already the selected entry, no item event fires and the e-mail row
            // built in initComponents stays. Setting the text then fires the document listener,
            // which enables the confirm button.
            contactMethodComboBox.setSelectedItem("E-Mail");
            emailAddressTextField.setText(authorTelecommunication.getEMailAddress().getTelecommunicationAddress());
        } else if (authorTelecommunication.getPhoneNumber() != null) {
            // Switching to "Telefon" fires the item listener, which swaps in the phone rows before
            // the fields below are filled.
            contactMethodComboBox.setSelectedItem("Telefon");
            // Codes are mapped back to labels; an unknown or null code yields "", which for the
            // phone number type selects the blank entry.
            phoneNumberTypeComboBox.setSelectedItem(getKeyByValue(phoneNumberTypeMap, authorTelecommunication.getPhoneNumber().getPhoneNumberType()));
            telcomAddressTypeComboBox.setSelectedItem(getKeyByValue(telcomAddressTypeMap, authorTelecommunication.getPhoneNumber().getTelecommunicationAddressType()));
            countryCodeTextField.setText(authorTelecommunication.getPhoneNumber().getCountryCode());
            areaCityCodeTextField.setText(authorTelecommunication.getPhoneNumber().getAreaCode());
            subscriberNumberTextField.setText(authorTelecommunication.getPhoneNumber().getSubscriberNumber());
            extensionTextField.setText(authorTelecommunication.getPhoneNumber().getExtension());
        }
    }

    /**
     * Fülllt die Map für die Telefonnummer Typen
     */
    private void fillPhoneNumberTypeMap() {
        phoneNumberTypeMap = new HashMap<String, String>();
        phoneNumberTypeMap.put("Auftragsdienst", "ASN");
        phoneNumberTypeMap.put("Pagernummer", "BPN");
        phoneNumberTypeMap.put("Notfallnummer", "EMR");
        phoneNumberTypeMap.put("Nebenwohnsitznummer", "ORN");
        phoneNumberTypeMap.put("Hauptwohnsitznummer", "PRN");
        phoneNumberTypeMap.put("Privatnummer", "PRS");
        phoneNumberTypeMap.put("Ferienwohnsitznummer", "VHN");
        phoneNumberTypeMap.put("Dienstnummer", "WPN");
    }

    /**
     * Fülllt die Map für die Anschlussarten
     */
    private void filltelcomAddressTypeMap() {
        telcomAddressTypeMap = new HashMap<String, String>();
        telcomAddressTypeMap.put("Fax", "FX");
        telcomAddressTypeMap.put("Mobiltelefon (Handy) ", "CP");
        telcomAddressTypeMap.put("Telefon", "PH");
    }

    /**
     * Gibt anhand des Wertes den Schlüssel aus der Map an
     *
     * @param map Map, in welcher der Wert gesucht wird
     * @param value Wert, zu dem der Schlüssel gesucht wird
     * @return Gefundener Schlüssel
     */
    private String getKeyByValue(Map<String, String> map, String value) {
        // A linear scan over all keys returns the first whose value equals the given one, so "FX"
        // gives "Fax". If none matches, the result is "". This includes a null value, since
        // equals(null) is false.
        for (String pnt : map.keySet()) {
            if (map.get(pnt).equals(value)) {
                return pnt;
            }
        }
        return "";
    }

    /**
     * Zeigt den Dialog und gibt das Ergebnis zurück
     *
     * @return Autor Kontaktdatensatz
     */
    public Author.AuthorTelecommunication showDialog() {
        // Execution waits here, because the dialog is modal, until confirm or cancel disposes it.
        setVisible(true);
        return authorTelecommunication;
    }
}
