package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.dialogs.TextbausteinDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.EVATextbaustein;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.Base64;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for writing a message to one patient and handing it to the SENDMESS^TMUTIL5 routine for
 * sending by SMS and/or e-mail. The constructor only stores references; showDialog builds and
 * shows all components.
 */
public class MessageDialog extends JDialog {

    /**
     * The title of this dialog
     */
    private static final String dialogTitle = "Senden von Nachrichten an den Patienten";

    /**
     * the parent EVAClient object
     */
    private final EVAClient evaClient;

    /**
     * The patient number of the patient
     */
    private final String pnr;

    /**
     * The selected sender or doctor ID
     */
    private final String sender;

    /**
     * The EVAConnector object for accessing the EVA database
     */
    private final EVAConnector evaConnector;

    /**
     * The UCI to use for the MUMPS calls
     */
    private final String uci;

    /**
     * The UCI to use for the TerminplanMUMPS calls
     */
    private final String tmuci;

    /**
     * Create the new message dialog
     *
     * @param evaClient the parent evaClient
     * @param pnr The patient number of the patient
     * @param sender The selected doctor ID
     */
    public MessageDialog(final EVAClient evaClient, final String pnr, final String sender) {
        // Modality is set in showDialog just before setVisible, so that call blocks until exit
        // hides the dialog.
        super(); // create a non-modal JDialog
        this.evaClient = evaClient;
        this.pnr = pnr; // set the patient number
        this.sender = sender; // set the sender or doctor ID
        this.evaConnector = evaClient.getEVAConnector(); // get the EVAConnector
        this.uci = evaClient.getUCI(); // get the UCI for access to the EVA patient database
        this.tmuci = evaClient.getTmUCI(); // get the UCI for access to the Terminplan database
    }

    /**
     * Show the dialog
     */
    public void showDialog() {

        // no DB connection or one of the uci's is empty?
        if (evaConnector == null || uci.isEmpty() || tmuci.isEmpty()) {
            // show an appropriate message
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "EVA", dialogTitle,
                "<html>Der Dialog konnte nicht gestartet werden:<br>Es besteht keine Verbindung zur EVA-Datenbank.</html>");
            // The dialog has not been shown yet, so exit only returns the focus to the main panel.
            // The return skips building the components.
            this.exit();
            return;
        }

        // Show a progress dialog and gather the names of all doctors who can be used as sender
        doctorMap
            = (Map<String, Doctor>) new ProgressDialog(evaClient, new GetDoctorsWorker(evaClient, false),
                evaClient.getTerminalPanel(), null, true, null, true, dialogTitle,
                "Absenderliste", "Die Liste der Absender wird abgerufen ...").showDialog();

        // check if at least one doctor could be found
        if (doctorMap == null || doctorMap.size() < 1) {
            // show an appropriate message
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1, "EVA", dialogTitle,
                "<html>Der Dialog konnte nicht gestartet werden:<br>Es sind keine Ärzte als Absender definiert.</html>");
            // Same as above: nothing is built when there is no sender to choose.
            this.exit();
            return;
        }

        // Initialize the variables for the patient information
        String nachname = "";
        String vorname = "";
        String geburtsdatum = "";
        String geschlecht = "";
        boolean sendSMS = false; // by default don't send sms messages
        boolean sendEmail = false; // by default don't send email messages

        // A pnr starting with "T" is read from the Terminplan global in tmuci. Any other pnr must
        // parse as a long and is read from the EVA database in uci. If any of the caught
        // exceptions occurs, the dialog still opens with whatever was filled in before the
        // failure. For example, the e-mail address may be shown while sendEmail stays false.
        try {
            // is this an eVA patient number?
            if (!pnr.startsWith("T")) {
                // get the EVAPatient object
                EVAPatient evaPatient = evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
                nachname = evaPatient.getNachname(); // get the last name
                vorname = evaPatient.getVorname(); // get the first name
                geburtsdatum = evaPatient.getGeburtsdatumAsString(); // get the birth date
                // Upper-casing lets "w" or "m" still produce the "Frau " or "Herr " prefix.
                geschlecht = evaPatient.getGeschlecht().toUpperCase(); // get the sex

                // get the mobile phone number and the e-mail address of the patient
                mobilTelefon = evaPatient.getMobiltelefonNummer();
                email = evaPatient.getEMailAdresse();
                // multiple e-mail addresses?
                if (email.contains(",")) {
                    // extract the first e-mail address
                    email = email.substring(0, email.indexOf(','));
                }

                // create the MUMPS command to get the default setting for SMS and e-mail messages
                String cmd = "w $G(^SD(" + pnr + ".343))";
                // execute the MUMPS command and get the result
                String retVal = evaConnector.executeCommandWithoutStringTranslation(uci, cmd);
                // sms messages will be sent if the patient has a mobile phone number and the default
                // setting is set to "1" (SMS) or "3" (SMS and e-mail)
                sendSMS = !mobilTelefon.isEmpty() && (retVal.equals("1") || retVal.equals("3"));
                // e-mail messages will be sent if the patient has an e-mail address and the default
                // setting is set to "2" (e-mail) or "3" (SMS and e-mail)
                sendEmail = !email.isEmpty() && (retVal.equals("2") || retVal.equals("3"));
            } else {
                // create the MUMPS command to get the patient record
                String cmd = "w $G(^TNR(\"" + pnr + "\"))";
                // execute the command and get the return value
                String[] retVal = MumpsHelper.stringEVA2JavaWithoutParagraph(
                    evaConnector.executeCommandWithoutStringTranslation(tmuci, cmd)).split(";");
                // split drops trailing empty fields and returns an empty array for input like
                // ";;;". Each index is therefore checked against the length before use. For
                // example, "Meier;01.01.1970" has length 2, so the mobile number, e-mail address
                // and sex stay empty.
                if (retVal.length > 0) {
                    nachname = retVal[0];
                    // the lastname contains more than one name?
                    if (nachname.contains(",")) {
                        // separate the first name part from the last name
                        vorname = nachname.substring(nachname.indexOf(',') + 1);
                        // Only the first comma splits the name. "Meier,Hans" gives last name
                        // "Meier" and first name "Hans". "Meier,Hans,Karl" gives first name
                        // "Hans,Karl".
                        nachname = nachname.substring(0, nachname.indexOf(','));
                    }
                }
                // member 1 contains the birth date?
                if (retVal.length > 1) {
                    geburtsdatum = retVal[1];
                }
                // member 5 contains the mobile phone number?
                if (retVal.length > 5) {
                    mobilTelefon = retVal[5];
                }
                // member 6 contains the e-mail address?
                if (retVal.length > 6) {
                    email = retVal[6];
                }
                // sms messages will be sent if the patient has a mobile phone number
                sendSMS = !mobilTelefon.isEmpty();
                // e-mail messages will be sent if the patient has an e-mail address
                sendEmail = !email.isEmpty();
                // Record layout used here: field 0 is the name, 1 the birth date, 5 the mobile
                // number, 6 the e-mail address and 8 the sex. In this branch no stored default is
                // read: any stored number or address preselects its channel.
                if (retVal.length > 8) {
                    geschlecht = retVal[8].toUpperCase(); // get the sex
                }
            }
        } catch (PatientNotExistentException ex) {
            // An unknown patient still gets the dialog, with empty patient information and both
            // channels unselected.
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Zugriff auf die Patientendatenbank", ex);
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Fehler beim Zugriff auf die EVA-Datenbank", ex);
        } catch (NumberFormatException ex) {
            evaClient.getLogger().log(Level.WARNING, "Fehler bei der Auswertung der Patientennummer " + pnr, ex);
        }

        // collect the patient information 'title first-name last-name *birth-date' into the variable patientStr
        String patientStr = (geschlecht.equals("W") ? "Frau " : (geschlecht.equals("M") ? "Herr " : ""))
            + vorname + (vorname.isEmpty() ? "" : " ")
            + nachname + (nachname.isEmpty() ? "" : " ")
            + (geburtsdatum.isEmpty() ? "" : " *" + geburtsdatum);

        // First add the title for the message recipient: Message to:
        JLabel titleLabel = new JLabel("Nachricht senden an:");
        // labelFont is one point above the default label font. The title and patient labels derive
        // one more point, e.g. 12 becomes 14.
        Font labelFont = titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle(),
            titleLabel.getFont().getSize2D() + 1);
        // set font size and colour
        titleLabel.setForeground(Color.BLUE.darker());
        titleLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1));
        // add information on the receiving patient
        JLabel patientLabel = new JLabel(patientStr);
        // set font size and icon
        patientLabel.setIcon(Icons.getSmallImageIcon("medical", "Patient info"));
        patientLabel.setForeground(Color.BLUE.darker());
        patientLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 1));
        // add the checkbox for sending sms messages
        String mobilString = (mobilTelefon.isEmpty() ? "(Keine Mobilfunknummer hinterlegt)"
                : "an " + mobilTelefon);
        JCheckBox sendSmsCheckBox = new JCheckBox("SMS senden " + mobilString, sendSMS);
        sendSmsCheckBox.setMnemonic(KeyEvent.VK_S);
        // Without a number the checkbox cannot be ticked, so SMS is never requested without a
        // recipient.
        sendSmsCheckBox.setEnabled(!mobilTelefon.isEmpty());
        // add the checkbox for sending e-mails
        String emailString = (email.isEmpty() ? "(Keine E-Mail-Adresse hinterlegt)" : "an " + email);
        JCheckBox sendEmailCheckBox = new JCheckBox("E-Mail senden " + emailString, sendEmail);
        sendEmailCheckBox.setMnemonic(KeyEvent.VK_E);
        sendEmailCheckBox.setEnabled(!email.isEmpty());
        // add the combobox for selecting the doctor
        DefaultComboBoxModel<String> senderComboBoxModel = new DefaultComboBoxModel<>(doctorMap.keySet().toArray(new String[0]));
        // The items are the doctor IDs, the keys of doctorMap, in the map's key order. The
        // renderer below turns each ID into a display name.
        JComboBox senderComboBox = new JComboBox(senderComboBoxModel);
        senderComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // we have been given a value to process?
                if (value != null) {
                    String key = (String) value;
                    Doctor doctor = doctorMap.get(key);
                    if (doctor != null) {
                        // Example: title "Dr.", first name "Hans", last name "Meier", ID "12" is
                        // shown as "Dr. Hans Meier  (12)". An empty title adds no leading space.
                        String text = doctor.getTitle() + (doctor.getTitle().isEmpty() ? "" : " ");
                        this.setText("<html>" + text + doctor.getFirstName() + " " + doctor.getLastName() + "  (" + doctor.getId() + ")</html>");
                    }
                }
                // The renderer returns itself, already set up by the superclass call. Only its
                // text is replaced.
                return this;
            }
        });
        // Because the combo box is not editable, setSelectedItem ignores an ID that is not in the
        // model. A preset sender missing from the map therefore leaves the model's initial
        // selection, the first ID, in place.
        senderComboBox.setEditable(false);
        senderComboBox.setToolTipText("Der Absender der Nachricht");
        // Has a sender been set?
        if (!sender.isEmpty()) {
            // select the sender or doctor with the appropriate ID
            senderComboBox.setSelectedItem(sender);
        }
        // add the action to (re-)load the doctors
        Action loadDoctorsAction = new AbstractAction("", Icons.getSmallImageIcon("actions", "view-refresh")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Show a progress dialog and gather the names of all doctors who can be used as sender
                Map<String, Doctor> loadedDoctorMap
                    = (Map<String, Doctor>) new ProgressDialog(evaClient, new GetDoctorsWorker(evaClient, true),
                        MessageDialog.this, null, true, null, true, dialogTitle,
                        "Absenderliste", "Die Liste der Absender wird abgerufen ...").showDialog();

                // check if at least one doctor could be found
                if (loadedDoctorMap == null || loadedDoctorMap.size() < 1) {
                    // show an appropriate message
                    EvaOkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 1, "EVA", dialogTitle,
                        "<html>Die Liste der Ärzte konnte nicht abgerufen werden.</html>");
                } else {
                    doctorMap = loadedDoctorMap;
                    // remember the currently selected entry
                    Object lastSelectedItem = senderComboBox.getSelectedItem();
                    // empty the sender combobox model
                    senderComboBoxModel.removeAllElements();
                    // fill the sender combobox model with the doctor IDs
                    for (String id : doctorMap.keySet()) {
                        // The first element added to the emptied model becomes selected
                        // automatically. The previous selection is then restored if that ID still
                        // exists.
                        senderComboBoxModel.addElement(id);
                    }
                    // was an item previously selected?
                    if (lastSelectedItem != null) {
                        // re-select the previously selected item
                        senderComboBox.setSelectedItem(lastSelectedItem);
                    }
                    // No item selected?
                    if (senderComboBox.getSelectedItem() == null && !sender.isEmpty()) {
                        // select the item with the initially preset doctor ID
                        senderComboBox.setSelectedItem(sender);
                    }
                }
            }
        };
        // add the button to allow (re-)loading of the doctor list
        JButton reloadButton = new JButton(loadDoctorsAction);
        // add a label for the combobox
        JLabel senderLabel = new JLabel("Absender", Icons.getSmallImageIcon("medical", "Doctor info"), SwingConstants.LEADING);
        senderLabel.setDisplayedMnemonic(KeyEvent.VK_A);
        senderLabel.setLabelFor(senderComboBox);
        // add the field for the message title
        JTextField nachrichteTitelField = new JTextField(40);
        // add a label for the message title
        JLabel nachrichtTitelLabel = new JLabel("Titel", Icons.getSmallImageIcon("mimetypes", "text-x-texinfo"), SwingConstants.LEADING);
        nachrichtTitelLabel.setDisplayedMnemonic(KeyEvent.VK_T);
        nachrichtTitelLabel.setLabelFor(nachrichteTitelField);
        // add the text area for the message
        JTextArea nachrichtTextArea = new JTextArea("", 8, 55);
        // set the focus
        nachrichtTextArea.requestFocusInWindow();
        // add a label for the message text area
        JLabel nachrichtLabel = new JLabel("Nachricht", Icons.getSmallImageIcon("mimetypes", "message"), SwingConstants.LEADING);
        nachrichtLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        nachrichtLabel.setLabelFor(nachrichtTextArea);
        // create the action to cancel the message dialog
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };
        // the button at the end of the textbaustein search box containing and opening our standard dialog
        JButton textbausteinSearchButton = new JButton();
        // the searchbox for textbausteine
        LabeledTextField textbausteinSearchField = new LabeledTextField() {
            @Override
            public AbstractButton createButton() {
                // The button is created before the field so this override has an instance to
                // return. Its action is attached later.
                return textbausteinSearchButton;
            }
        };

        // add the action for opening the search dialog
        Action textbausteinSearchAction = new AbstractAction() {
            {
                // Alt+U starts the search from anywhere in the dialog.
                this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
                this.putValue(Action.SHORT_DESCRIPTION, "Suche starten (Alt+U)");
                this.putValue(SMALL_ICON, Icons.getImageIcon("16", "actions", "go-next-view"));
                this.putValue(LARGE_ICON_KEY, Icons.getImageIcon("16", "actions", "go-next-view"));
            }

            @Override
            public void actionPerformed(ActionEvent evt) {
                // create the dialog to display the textbausteine
                TextbausteinDialog textbausteinDialog
                    = TextbausteinDialog.getInstance(evaClient);
                // show the dialog containing the textbausteine and get the selected one
                EVATextbaustein textbaustein = textbausteinDialog.showDialog(MessageDialog.this, null,
                    textbausteinSearchField.getText());
                // was an entry selected?
                if (textbaustein != null) {
                    // set the title
                    nachrichteTitelField.setText(textbaustein.getBeschreibung());
                    // get the text to insert
                    String nachricht = textbaustein.getText();
                    // block is not empty?
                    if (!nachricht.isEmpty()) {
                        // if the text area is not empty we start a new line first
                        if (!nachrichtTextArea.getText().isEmpty()) {
                            // A newline is inserted only between blocks, never at the start of an
                            // empty text area.
                            nachrichtTextArea.append("\n");
                        }
                        // append the block
                        nachrichtTextArea.append(nachricht);
                        // set the focus
                        nachrichtTextArea.requestFocusInWindow();
                    }
                }
            }
        };

        // set the background color of the search field
        textbausteinSearchField.setBackground(Color.WHITE);
        // show the hint text even when the text field has the focus
        textbausteinSearchField.setShowHintTextWhenFocused(true);
        // set the hint text of the search field
        textbausteinSearchField.setHintText("[Textbaustein] [Textbausteinbeschreibung]");
        // associate the defined search action with the search field
        textbausteinSearchField.getTextField().setAction(textbausteinSearchAction);
        // set the background color of the search field
        textbausteinSearchField.getTextField().setBackground(Color.WHITE);
        // set the tooltip of the search field
        textbausteinSearchField.getTextField().setToolTipText("Suchmuster: [Textbaustein] [Textbausteinbeschreibung]");
        // set the color of selected text
        textbausteinSearchField.getTextField().setSelectedTextColor(Color.WHITE);
        // Find a monospaced font with the correct size
        Font fontMono = evaClient.getPlainMonospacedFont().
            deriveFont(Font.PLAIN, textbausteinSearchField.getTextField().getFont().getSize() + 2);
        // set the font for input
        textbausteinSearchField.getTextField().setFont(fontMono);
        // set the font colour
        textbausteinSearchField.getTextField().setForeground(Color.BLUE.darker());
        // The same action is triggered by Enter in the search field and by the button.
        textbausteinSearchButton.setAction(textbausteinSearchAction);
        // no special look for the button
        textbausteinSearchButton.setBorder(null);
        // add a label to the textbaustein search field
        JLabel textBausteinEinlesenLabel = new JLabel("Textbaustein einlesen", Icons.getSmallImageIcon("actions", "insert-text"), SwingConstants.LEADING);
        textBausteinEinlesenLabel.setDisplayedMnemonic(KeyEvent.VK_X);
        textBausteinEinlesenLabel.setLabelFor(textbausteinSearchField);
        // create the action to send the message
        Action sendAction = new AbstractAction("Senden", Icons.getSmallImageIcon("actions", "mail-send")) {
            {
                this.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_D);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // no message transfer selected?
                if (!sendSmsCheckBox.isSelected() && !sendEmailCheckBox.isSelected()) {
                    // show an appropriate message
                    OkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 0,
                        dialogTitle, "Versandweg",
                        "<html>Bitte wählen Sie mindestens einen der Versandwege SMS und E-Mail.</html>");
                    // set the focus
                    if (sendEmailCheckBox.isEnabled()) {
                        // Focus goes to the e-mail checkbox if it can be used, otherwise to the
                        // SMS checkbox.
                        sendEmailCheckBox.requestFocusInWindow();
                    } else {
                        sendSmsCheckBox.requestFocusInWindow();
                    }
                    return;
                }
                // get the the currently selected sender
                Object doctorID = senderComboBoxModel.getSelectedItem();
                // Has a sender been selected?
                if (doctorID == null || doctorMap.get((String) doctorID) == null) {
                    // show an appropriate message
                    OkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 0,
                        dialogTitle, "Absender", "<html>Wählen Sie bitte einen Absender.</html>");
                    // set the focus
                    senderComboBox.requestFocusInWindow();
                    // Checks run in this order: channel, sender, title length, empty text, text
                    // length. Only the first failing check is reported.
                    return;
                }
                // check the title
                if (nachrichteTitelField.getText().length() > 80) {
                    // show an appropriate error message
                    OkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 0,
                        dialogTitle, "Titel", "<html>Der Titel ist zu lang, er wird auf 80 Zeichen gekürzt.</html>");
                    // The title is cut to its first 80 characters, e.g. 95 become 80. The method
                    // then returns, so the user sees the shortened title and must press Send
                    // again.
                    nachrichteTitelField.setText(nachrichteTitelField.getText().substring(0, 80));
                    return;
                }
                // empty message?
                if (nachrichtTextArea.getText().isEmpty()) {
                    // show an appropriate error message
                    OkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 0,
                        dialogTitle, "Nachricht", "<html>Geben Sie bitte einen Nachrichtentext ein.</html>");
                    // set the focus
                    nachrichtTextArea.requestFocusInWindow();
                    return;
                }
                // check the message size
                if (nachrichtTextArea.getText().length() > 1000) {
                    // show an appropriate error message
                    OkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 0,
                        dialogTitle, "Nachricht", "<html>Die Nachricht ist zu lang, sie wird auf 1000 Zeichen gekürzt.</html>");
                    // As with the title, the text is cut to 1000 characters and the send is not
                    // done until Send is pressed again.
                    nachrichtTextArea.setText(nachrichtTextArea.getText().substring(0, 1000));
                    return;
                }
                // get the message text
                final String nachricht = nachrichtTextArea.getText();
                // define the Swing worker that sends the message
                SwingWorker<String, Void> worker
                    = new SwingWorker<String, Void>() {

                    // The message is encoded as ISO-8859-15 bytes and then as Base64, so line
                    // breaks and quotes in the body cannot end the MUMPS string literal.
                    // Characters outside that charset become the charset's replacement byte. The
                    // title, the address and the number go in as plain text, with their quotes
                    // doubled. The address and
                    // the number are passed only if their checkbox is ticked, otherwise as empty
                    // strings.
                    @Override
                    protected String doInBackground() throws Exception {
                        // Convert the string to bytes in ISO-8859-15 charset
                        byte[] nachBytes = nachricht.getBytes(Charset.forName("ISO-8859-15"));
                        // encode the message text to a string using Base64
                        String encodedNachricht = Base64.encodeToString(nachBytes, false);

                        // create the MUMPS command to create and send the message to the patient
                        // (quotes in the title are doubled to keep the MUMPS string literal intact)
                        String cmd = "w $$SENDMESS^TMUTIL5(\"" + (String) doctorID + "\",\"" + pnr + "\",\""
                            + (sendEmailCheckBox.isSelected() ? email.replace("\"", "\"\"") : "") + "\",\""
                            + (sendSmsCheckBox.isSelected() ? mobilTelefon.replace("\"", "\"\"") : "") + "\",\""
                            + nachrichteTitelField.getText().replace("\"", "\"\"") + "\",\""
                            + encodedNachricht + "\",\"0\",\"\",\"\",\"\")";
                        // execute the command and return the result
                        return evaConnector.executeCommand(uci, cmd);
                    }

                    // Result convention: a value starting with "1" is an error, and any text from
                    // index 2 on is its detail. "2" means cancelled, an empty string is treated as
                    // a failure, and anything else is success. Every path ends in the RESULT
                    // property change fired in the finally block.
                    @Override
                    protected void done() {
                        // preset with invalid return value
                        String retVal = null;
                        try {
                            // get the return value
                            retVal = get();
                        } catch (InterruptedException | CancellationException ex) {
                            // thread has been interrupted => set cancel indication
                            retVal = "2";
                        } catch (ExecutionException ex) {
                            // error while executing the send routine
                            retVal = "1 Fehler bei der Ausführung der Senderoutine";
                            // log the warning with the message retVal
                            evaClient.getLogger().log(Level.WARNING, retVal.substring(2), ex);
                        } finally {
                            // return value is invalid?
                            if (retVal == null) {
                                // make it an empty string
                                retVal = "";
                            }
                            // Line breaks from the MUMPS output are removed before comparing, e.g.
                            // "0\r\n" becomes "0".
                            firePropertyChange("RESULT", null, retVal.replaceAll("\r\n", ""));
                        }
                    }
                };
                // Show a progress dialog to display the wait cursor
                String retVal = (String) new ProgressDialog(evaClient, worker,
                    MessageDialog.this, null, true, "2", true, "EVA Arbeitsplatz V2",
                    "EVA eArztbrief bereitstellen", "Die Nachricht wird zum Versenden bereitgestellt ...").
                    showDialog();
                // worker returned an empty string or an error flag?
                if (retVal == null || retVal.isEmpty() || retVal.startsWith("1")) {
                    // show the error message
                    OkDialog.getInstance(evaClient).showDialog(MessageDialog.this, null, 0,
                        dialogTitle, "Nachricht",
                        "<html>Die Nachricht konnte nicht gesendet werden" + (retVal == null || retVal.length() <= 2 ? "" : ":<BR>" + retVal.substring(2)) + ".</html>");
                } else if (retVal.startsWith("2")) {
                    // cancelled: keep the dialog open
                } else {
                    // close the dialog
                    exit();
                }

            }
        };

        // create the main panel of the dialog
        JPanel mainPanel = new JPanel(new MigLayout());

        // add recipient info
        mainPanel.add(titleLabel, "wrap 10");
        mainPanel.add(patientLabel, "gap para, wrap 10");
        // add email send icon
        mainPanel.add(new JLabel(Icons.getSmallImageIcon("actions", "mail-send")), "gap para, split 2");
        mainPanel.add(sendEmailCheckBox, "wrap 10");
        // add sms send icon
        mainPanel.add(new JLabel(Icons.getSmallImageIcon("devices", "phone")), "gap para, split 2");
        mainPanel.add(sendSmsCheckBox, "wrap 5");
        // add sender separator
        mainPanel.add(new JSeparator(), "growx, wrap 5");
        // add sender label and combo box
        mainPanel.add(senderLabel, "split 3");
        // "split 3" keeps the label, the combo box and the reload button on one row.
        mainPanel.add(senderComboBox, "gap para, growx");
        // add the reload-button
        mainPanel.add(reloadButton, "gap para, wrap 5");
        mainPanel.add(new JSeparator(), "growx, wrap 5");
        // add the textbaustein label and search field
        mainPanel.add(textBausteinEinlesenLabel, "split 2");
        mainPanel.add(textbausteinSearchField, "gap para, growx, wrap 5");
        mainPanel.add(new JSeparator(), "growx, wrap 5");
        // the title label and text field
        mainPanel.add(nachrichtTitelLabel, "split 2");
        mainPanel.add(nachrichteTitelField, "gap para, growx, wrap");
        // add the message label and text area
        mainPanel.add(nachrichtLabel, "wrap");
        mainPanel.add(new JScrollPane(nachrichtTextArea), "grow, wrap");
        // create the buttons
        JButton sendButton = new JButton(sendAction);
        JButton cancelButton = new JButton(cancelAction);
        // add a button panel for the JButtons
        ButtonPanel buttonPanel = new ButtonPanel();
        // set the button order
        buttonPanel.setButtonOrder("AC");
        // make sure all buttons at least have the standard button size
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        // add the buttons to the button panel
        buttonPanel.add(sendButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        // add a border
        Border border = BorderFactory.createCompoundBorder(
            new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialEtchedBorder.NORTH),
            BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);
        // add the content pane and the button panel
        this.setLayout(new BorderLayout());
        this.add(mainPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.PAGE_END);
        // set the send button as the default button
        this.getRootPane().setDefaultButton(sendButton);
        // add performing a cancel action when the ESC button is pressed
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // Bound with WHEN_IN_FOCUSED_WINDOW, so ESC closes the dialog from any field, just like
        // the cancel button.
        this.getRootPane().getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                exit();
            }
        });
        // set the EVA icon as the icon
        if (evaClient.getIconImages() != null) {
            this.setIconImages(evaClient.getIconImages());
        }
        // set the title
        setTitle(dialogTitle);
        // set the dialog size according to it's contents
        setResizable(false);
        // pack runs after setResizable(false) and before the dialog is positioned and shown, so
        // the final size is used for centring.
        pack();
        // make the dialog a modal dialog
        setModal(true);
        // center the dialog with respect to the terminal panel
        setLocationRelativeTo(evaClient.getTerminalPanel());
        // set the focus
        requestFocusInWindow();
        // display the dialog
        this.setVisible(true);
    }

    /**
     * The function hides the dialog and gives the focus to the main panel
     */
    private void exit() {
        // The dialog is only hidden, not disposed. For the modal dialog this returns control from
        // setVisible(true) in showDialog.
        this.setVisible(false);
        // request the focus for the main panel
        evaClient.getMainPanel().requestFocusInWindow();
    }

    /**
     * These start as empty strings so the isEmpty checks and the checkbox labels work even when
     * the patient lookup fails. The send worker reads them when building the command.
     */
    private String mobilTelefon = "";
    private String email = "";
    /**
     * Replaced on every reload that returns at least one doctor. The renderer and the send action read this field, so they always
     * use the latest list.
     */
    private Map<String, Doctor> doctorMap;
}
