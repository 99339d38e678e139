/*
 * Lets the user pick phone, SMS or e-mail to contact the one patient and recall entry passed in,
 * then carries out that contact. The constructor loads SMS credentials and the e-mail account
 * settings, then calls init, which builds the UI and shows the dialog modally. Pressing the
 * contact button (or F9) goes to actionPerformed, which checks the settings, asks for confirmation
 * and calls SMSsenden or Emailsenden. On success, smsVersandEintragen or emailVersandEintragen
 * update the selected row of SinglePatientTable's entry model, write the status through DBHandler
 * and log the contact with saveInKarte. The class reads and writes static state of Recall and
 * SinglePatientTable.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import at.sms.business.sdk.domain.TextMessage;
import at.sms.business.sdk.exception.ApiException;
import at.sms.business.sdk.exception.AuthorizationFailedException;
import at.sms.business.sdk.exception.HttpConnectionException;
import at.sms.business.sdk.exception.ParameterValidationException;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class RecallEinzelPatKontaktDialog extends JDialog implements ItemListener, ActionListener {

    /**
     * Client used for the connector, font size factor, icons and dialogs; Recall.evaClient is used
     * for logging and the main frame instead.
     */
    private final EVAClientInterface evaClient;

    /**
     * These panels and labels are static, so they are shared by all instances; each call to init
     * replaces them with new components.
     */
    private static JPanel kmainPanel;
    private static JPanel ktopPanel;
    private static JPanel kcenterPanel;
    private static JPanel kbuttonPanel;
    private static JLabel headLabel;
    private static JLabel ausgewähltLabel;

    /**
     * Grouped in one ButtonGroup, so at most one method is selected; actionPerformed reads their
     * selection state.
     */
    private JRadioButton kPhone, kSMS, kEMAIL;
    private ButtonGroup kgroup;
    private JideButton konktmethodeButton;

    /**
     * The patient id "0" is treated by actionPerformed as "no patient selected".
     */
    private String selectedpatientID;
    private Integer selectedeintragsID;

    /**
     * Filled from DBHandler.getEPData in the constructor; they stay null when no data is found,
     * which makes the e-mail branch show the configuration error.
     */
    private String host;
    private String port;
    private String emailUsername;
    private String pass;
    private String fromEmailAdress;
    private String signature;
    private String senderName;
    /**
     * Set to true only by emailVersandEintragen, so actionPerformed shows the e-mail success
     * message only after sending and recording both succeeded.
     */
    private Boolean setState = false;

    public RecallEinzelPatKontaktDialog(final EVAClientInterface evaClient, final String selectedpatientID, final Integer selectedeintragsID) {
        // When the shared Recall credentials still contain these markers, the user name is
        // reloaded from DBHandler and the password from the EVA connector. A failure is only
        // logged, so the old values stay and the SMS branch later reports missing credentials.
        if (Recall.username.contains("user") && Recall.password.contains("pass")) {
            Recall.username = DBHandler.getSMSVAL();
            try {
                Recall.password = evaClient.getEVAConnector().getPassword(Recall.uci, "^RECALL(\"\"EINST\"\",\"\"SPASS\"\")");
            } catch (MumpsExecuteException | RemoteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        this.evaClient = evaClient;
        setTitle("Kontaktmethode auswählen");
        this.selectedpatientID = selectedpatientID;
        this.selectedeintragsID = selectedeintragsID;

        // The account data is looked up by the selected sender address and read by position: user,
        // password, host, port, signature, sender name.
        fromEmailAdress = DBHandler.getSelEML();
        String[] data = DBHandler.getEPData(fromEmailAdress);
        if (data != null) {
            emailUsername = data[0];
            pass = data[1];
            host = data[2];
            port = data[3];
            signature = data[4];
            senderName = data[5];
        }

        // init ends with a modal setVisible(true), so the constructor only returns after the
        // dialog is closed.
        init();
    }

    /**
     * Builds three stacked panels (selection text, method buttons, contact button), sizes the
     * dialog by font scale, binds Escape and F9, then shows it modally.
     */
    public void init() {
        kmainPanel = new JPanel(new BorderLayout());
        kmainPanel.setBackground(Color.WHITE);
        ktopPanel = new JPanel(new FlowLayout(FlowLayout.LEADING)); //first
        ktopPanel.setBackground(Color.WHITE);
        ktopPanel.setBorder(Constants.PEMPTYBORDER);
        kcenterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING)); //center
        kcenterPanel.setBackground(Color.WHITE);
        kcenterPanel.setBorder(Constants.PEMPTYBORDER);
        kbuttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER)); //last
        kbuttonPanel.setBackground(Color.WHITE);
        kbuttonPanel.setBorder(Constants.PEMPTYBORDER);

        kPhone = createRadioButton("", Constants.PHONE_ICON);
        kPhone.setToolTipText("Telefon");
        kSMS = createRadioButton("", Constants.SMS_ICON);
        kSMS.setToolTipText("SMS");
        kEMAIL = createRadioButton("", Constants.EMAIL_ICON);
        kEMAIL.setToolTipText("E-Mail");

        kgroup = new ButtonGroup();
        kgroup.add(kPhone);
        kgroup.add(kSMS);
        kgroup.add(kEMAIL);

        ausgewähltLabel = new JLabel("Sie haben Eintrag: " + selectedeintragsID + "  von Patient " + selectedpatientID + " ausgewählt.");
        ausgewähltLabel.setForeground(Constants.EBACKGROUND2);
        ausgewähltLabel.setFont(Constants.FONT_14);

        konktmethodeButton = createJideButton("Kontaktieren", Icons.getImageIcon("16", "actions", "im-msn"));
        konktmethodeButton.setMnemonic(KeyEvent.VK_K);
        konktmethodeButton.setToolTipText("F9");
        konktmethodeButton.setForeground(Constants.EBACKGROUND2);

        headLabel = createLabel("Wie wollen Sie die Patienten kontaktieren?");

        ktopPanel.add(ausgewähltLabel);
        kcenterPanel.add(headLabel);
        kcenterPanel.add(kPhone);
        kcenterPanel.add(kSMS);
        kcenterPanel.add(kEMAIL);
        kbuttonPanel.add(konktmethodeButton);

        kmainPanel.add(ktopPanel, BorderLayout.PAGE_START);
        kmainPanel.add(kcenterPanel, BorderLayout.CENTER);
        kmainPanel.add(kbuttonPanel, BorderLayout.PAGE_END);

        add(kmainPanel);

        int border = 5;
        int height = 200;
        int width = 420;

        // The client's font factor becomes a whole percent; for example 1.25 gives 125, so the
        // panel is 500 wide and 200 high.
        int fontSizePercent = (int) (evaClient.getFontSizeFactor() * 100);
        switch (fontSizePercent) {
            case 100 -> {
                height = 200;
                width = 450;
            }
            case 125 -> {
                height = 200;
                width = 500;
            }
            case 150 -> {
                height = 200;
                width = 600;
            }
            case 175 -> {
                height = 250;
                width = 650;
            }
            case 200 -> {
                height = 250;
                width = 750;
            }
            case 225 -> {
                height = 290;
                width = 850;
            }
            case 250 -> {
                height = 320;
                width = 910;
            }
            // Any percent not listed, such as 110 from a factor of 1.1 or values above 250, gets
            // the largest size, 1020 by 320.
            default -> {
                height = 320;
                width = 1020;
            }
        }

        // The five pixels of border are added to the width only.
        kmainPanel.setPreferredSize(new Dimension(width + border, height));
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        JRootPane root = this.getRootPane();
        // Escape closes the dialog without contacting anyone, in any focused component of the
        // window.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RecallEinzelPatKontaktDialog.this.dispose();
            }
        });
        // F9 runs the same handler as clicking the contact button, then disposes the dialog even
        // if no method was selected.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                konktmethodeButton.doClick();
                RecallEinzelPatKontaktDialog.this.dispose();
            }
        });
        // These must come before setVisible(true), which blocks while the modal dialog is open;
        // pack uses the preferred size set above.
        setModal(true);
        pack();
        setLocationRelativeTo(Recall.evaClient.getMainFrame());
        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /**
     * The buttons get both listeners: the item listener updates the labels, and the action events
     * are ignored by actionPerformed because their source is not the contact button.
     */
    private JRadioButton createRadioButton(String name, Icon icon) {
        JRadioButton Item = new JRadioButton(name, icon);
        Item.addItemListener(this);
        Item.addActionListener(this);
        return Item;
    }

    private JLabel createLabel(String name) {
        JLabel label = new JLabel(name);
        label.setForeground(Color.GRAY);
        return label;
    }

    /**
     * The button also reports to this dialog's actionPerformed, which is where all contact logic
     * runs.
     */
    private JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(this);
        return button;
    }

    /**
     * A selected button shows "ausgewählt" next to its icon and puts the method name on the
     * contact button; a deselected one clears its text and resets the button to "Kontaktieren".
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == kPhone) {
            if (kPhone.isSelected()) {
                kPhone.setText("ausgewählt");
                kPhone.setForeground(Constants.EBACKGROUNDHEADER);
                konktmethodeButton.setText("Telefon");
            } else {
                kPhone.setText("");
                konktmethodeButton.setText("Kontaktieren");
            }
        } else if (e.getSource() == kSMS) {
            if (kSMS.isSelected()) {
                kSMS.setText("ausgewählt");
                kSMS.setForeground(Constants.EBACKGROUNDHEADER);
                konktmethodeButton.setText("SMS");
            } else {
                kSMS.setText("");
                konktmethodeButton.setText("Kontaktieren");
            }
        } else if (e.getSource() == kEMAIL) {
            if (kEMAIL.isSelected()) {
                kEMAIL.setText("ausgewählt");
                kEMAIL.setForeground(Constants.EBACKGROUNDHEADER);
                konktmethodeButton.setText("E-Mail");
            } else {
                kEMAIL.setText("");
                konktmethodeButton.setText("Kontaktieren");
            }
        }
    }

    /**
     * Only clicks on the contact button are handled. The order of checks is patient, then e-mail,
     * phone and SMS selection, then the "no method" message.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(konktmethodeButton)) {
            // With patient id "0" only the "no patient selected" message is shown and the dialog
            // closes.
            if (!selectedpatientID.equals("0")) {
                if (kEMAIL.isSelected()) {
                    // Every one of the sender address, user name, password, host and port must be
                    // non-null and non-empty; signature and sender name are not checked here.
                    if (fromEmailAdress != null && emailUsername != null && pass != null && host != null && port != null
                            && !fromEmailAdress.isEmpty() && !emailUsername.isEmpty() && !pass.isEmpty() && !host.isEmpty() && !port.isEmpty()) {
                        String emails = DBHandler.getPtMLData(selectedpatientID);
                        String answer = "";
                        // An empty address string shows an information dialog and skips sending;
                        // the dialog is then disposed below.
                        if (emails.isEmpty()) {
                            answer = OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                                    "Recall", "", "<html>Bei dem ausgewählten Patienten ist keine Email-Adresse hinterlegt.</html>");
                        }
                        if (!emails.isEmpty()) {
                            answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null,
                                    "<html> Möchten Sie wirklich zu dem ausgewählten Eintrag eine<br>E-Mail an den entsprechenden Patienten senden?<br></html>",
                                    "2", false, null);
                            // The confirmation dialog returns "2" for the confirming choice; any
                            // other answer closes the dialog without sending.
                            if (!answer.equals("2")) {
                                this.dispose();
                                return;
                            } else {
                                try {
                                    Emailsenden();
                                    // Emailsenden catches its own mail and database errors and
                                    // returns normally, so this flag is what tells success from
                                    // failure.
                                    if (setState.equals(true)) {
                                        OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                                                "Recall", "", "<html>Die E-Mail wurde erfolgreich gesendet.<br></html>");
                                    }
                                } catch (AddressException ex) {
                                    Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                }
                            }
                        }
                        // Reached after the no-address message and after a send attempt, so the
                        // dialog closes in both cases.
                        this.dispose();
                    } else {
                        OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                                "Recall", "", "<html>Email konnte nicht gesendet werden.<br>Bitte überprüfen Sie Ihre Email-Konfiguration in den Einstellungen.<br></html>");
                        this.dispose();
                    }
                } else if (kPhone.isSelected()) {
                    // Without a connector nothing happens and this dialog stays open.
                    if (evaClient.getEVAConnector() != null) {
                        new RecallEinzelPatTelListDialog((EVAClient) evaClient).show(this, 0, 0);
                        resetCheckBox();
                        this.dispose();
                    }
                } else if (kSMS.isSelected()) {
                    // Sending needs Recall credentials that are non-empty and no longer contain
                    // the marker words the constructor checks for.
                    if (!Recall.username.contains("user") && !Recall.username.isEmpty() && !Recall.password.contains("pass") && !Recall.password.isEmpty()) {
                        String sms = DBHandler.getPtMob(String.valueOf(selectedpatientID));
                        String answer = "";
                        if (sms.isEmpty()) {
                            OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                                    "Recall", "", "<html>Bei dem ausgewählten Patienten ist keine Mobil - Nr. hinterlegt.</html>");
                        }
                        // Only a confirmed send whose SMSsenden returns true is recorded in the
                        // table and database.
                        if (!sms.isEmpty()) {
                            answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null,
                                    "<html>Möchten Sie wirklich zu dem ausgewählten Eintrag eine<br>SMS an den entsprechenden Patienten senden?<br></html>",
                                    "2", false, null);
                            if (!answer.equals("2")) {
                                this.dispose();
                                resetCheckBox();
                                return;
                            } else {
                                if (SMSsenden()) {
                                    smsVersandEintragen(String.valueOf(selectedpatientID));
                                }
                            }
                        }
                        resetCheckBox();
                        this.dispose();
                    } else {
                        // After the message the dialog is closed and all checked table rows are
                        // cleared.
                        OkDialog.getInstance(Recall.evaClient).showDialog(this, null, 0,
                                "Recall", "", "<html>Benutzername und Passwort sind nicht hinterlegt.<br></html>");
                        this.dispose();
                        resetCheckBox();
                    }
                } else if (!kSMS.isSelected() || !kPhone.isSelected() || !kEMAIL.isSelected()) {
                    // Reached when no method is selected; the dialog stays open so the user can
                    // pick one.
                    OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                            "Recall", "", "<html>Sie haben keine Kontaktmethode ausgewählt.<br>Bitte wählen Sie eine Kontaktmethode aus,<br>über die Sie den Patienten kontaktieren möchten.</html>");
                }
            } else {
                OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                        "Recall", "", "<html>Sie haben keinen Patienten ausgewählt.<br>Bitte wählen Sie einen oder mehrere Patienten aus,<br>die Sie kontaktieren möchten.</html>");
                this.dispose();
            }
        }
    }

    /**
     * Builds the SMS text, sends it through Recall.smsClient and returns true only when the send
     * reported status 2000. Known error codes show a WebSMS error dialog, API and connection
     * errors show a login error, and all of these return false.
     */
    private boolean SMSsenden() {
        int statuscode = 0;
        String messageContent = "";
        String sms = DBHandler.getPtMob(selectedpatientID);
        String st = DBHandler.getGesValue(selectedpatientID, fromEmailAdress);
        // Keeps only the digits of the stored mobile number. A leading plus keeps the given country
        // code; otherwise a leading zero is dropped and the country code prefixed, e.g.
        // "0170 1234567" gives 491701234567.
        String digits = sms.replaceAll("[^0-9]", "");
        String telnum = sms.trim().startsWith("+") ? digits : "49" + digits.replaceFirst("^0", "");
        String nummer = DBHandler.getDrTel();
        // The text message takes numeric recipients, so the normalized number is parsed as one
        // long.
        long[] recipients = {Long.parseLong(telnum)};
        String arztname = DBHandler.getDrName();
        String kat = DBHandler.getRecallArt(selectedpatientID, String.valueOf(selectedeintragsID));
        // Layout: greeting from getGesValue, the recall kind, a request to book with the practice
        // phone number, and the doctor's name.
        messageContent = st + "\nErinnerung für " + kat + ".\n" + "Bitte Termin vereinbaren:\n" + nummer + "\nViele Grüße,\n" + arztname;

        try {
            final TextMessage textMessage = new TextMessage(recipients, messageContent);
            int maxSmsPerMessage = 1;
            boolean test = false;
            // At most one SMS part per message, and the test flag is off, so the message is really
            // sent.
            statuscode = Recall.smsClient.send(textMessage, maxSmsPerMessage, test);

            // On success the ^RECALL("SMS") counter is increased by one; $G makes a missing
            // counter count from zero.
            if (statuscode == 2000) {
                EvaOkDialog.getInstance(Recall.evaClient).showDialog(this, null, 0, "Recall",
                        "SMS erfolgreich gesendet", "Die SMS wurde an die hinterlegte Nummer gesendet.");
                String command = "S ^RECALL(\"SMS\")=$G(^RECALL(\"SMS\"))+1";
                Recall.evaConnector.executeCommand(Recall.uci, command);
                return true;
            } else if (Constants.webSMSErrorCodes.containsKey(statuscode)) {
                String[] data = Constants.webSMSErrorCodes.get(statuscode);
                Recall.evaClient.getLogger().warning("WebSMS meldet einen Fehler: " + statuscode + " - " + Arrays.toString(data));
                EvaOkDialog.getInstance(Recall.evaClient).showDialog(this, null, 1, "WebSMS-Fehler",
                        "Statuscode: " + statuscode + " (" + data[0] + ")", "Fehlermeldung: " + data[1] + ".");
            }
        } catch (ApiException | ParameterValidationException | HttpConnectionException | AuthorizationFailedException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "Login an der WebSMS-Schnittstelle fehlgeschlagen: " + ex.getMessage());
            EvaOkDialog.getInstance(Recall.evaClient).showDialog(this, null, 2, "Verbindungsfehler",
                    "Login in WebSMS fehlgeschlagen", "<html>EVA konnte sich nicht dem hinterlegten WebSMS-Account verbinden.<br>Bitte überprüfen Sie Ihre hinterlegten Daten und versuchen es<br>später erneut.</html>");
        } catch (MumpsExecuteException | RemoteException ex) {
            // Only the counter update can fail after a 2000 status, so the SMS was sent; this is
            // logged and still returns true so the contact is recorded.
            if (statuscode == 2000) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                return true;
            }
            Recall.evaClient.getLogger().log(Level.SEVERE, "WebSMS-Einstellungen konnten nicht abgerufen werden", ex);
            EvaOkDialog.getInstance(Recall.evaClient).showDialog(this, null, 2, "Datenbankfehler",
                    "Abruf der WebSMS-Einstellungen fehlgeschlagen", "<html>Aufgrund eines Datenbankfehlers konnten die Einstellungen für WebSMS nicht abgerufen werden.<br>Bitte überprüfen Sie die Einstellungen oder versuchen es später erneut.</html>");
        }
        return false;
    }

    /**
     * Records the sent SMS on the table row currently selected in SinglePatientTable, which is
     * taken as the row for this entry. When called from actionPerformed with the selected patient
     * id itself, the contains check passes.
     */
    public void smsVersandEintragen(String patwithsms) {
        // The selected view index is converted to a model index so sorting or filtering of the
        // table does not pick the wrong row.
        int selectedrow = SinglePatientTable.table.getSelectedRow();
        int row = SinglePatientTable.table.convertRowIndexToModel(selectedrow);
        String pid = selectedpatientID;
        if (patwithsms.contains(String.valueOf(pid))) {
            Integer eid = selectedeintragsID;
            // Column 7 holds the contact count; for example "2" becomes 3 below, and column 6 gets
            // today's date as dd.MM.yyyy.
            String val = SinglePatientTable.getEinTableModel().getValueAt(row, 7).toString();
            int p = Integer.parseInt(val);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            Calendar todayStart = Calendar.getInstance();
            sdf.format(todayStart.getTime());

            String smsvalue = "SMS gesendet";

            SinglePatientTable.getEinTableModel().setValueAt(sdf.format(todayStart.getTime()), row, 6);
            SinglePatientTable.getEinTableModel().setValueAt(p + 1, row, 7);
            SinglePatientTable.getEinTableModel().setValueAt(smsvalue, row, 8);

            //ins Recall Status Container schreiben
            String kt = String.valueOf(p + 1);
            String st = (String) SinglePatientTable.getEinTableModel().getValueAt(row, 8);
            // The new count, the status text from column 8 and today as a horolog date are written
            // to the recall status before the contact is logged in the patient record.
            DBHandler.Status(pid, String.valueOf(eid), MumpsHelper.getHorolog(todayStart), kt, st);
            saveInKarte("SMS");
        }
    }

    /**
     * Sends one message to every address stored for the patient, using the SMTP account loaded in
     * the constructor. Mail and database errors are shown and logged here and end the method
     * before anything is recorded; AddressException from the sender address goes to the caller.
     */
    private void Emailsenden() throws AddressException {
        MailAuthenticator auth = new MailAuthenticator(emailUsername, pass);
        // Ports 25 and 587 use STARTTLS on a plain connection; every other port, such as 465, uses
        // a direct SSL socket.
        String protocol = !port.equals("25") && !port.equals("587") ? "SSL" : "TLS";
        Properties properties;
        properties = new Properties();

        switch (protocol) {
            case "TLS" -> {
                properties.put("mail.smtp.starttls.enable", "true");
                properties.put("mail.smtp.ssl.enable", "false");
            }
            case "SSL" -> {
                properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                properties.put("mail.smtp.socketFactory.fallback", "false");
                properties.put("mail.smtp.ssl.enable", "true");
                properties.put("mail.smtp.starttls.enable", "false");
            }
            default -> {
                properties.put("mail.smtp.starttls.enable", "false");
                properties.put("mail.smtp.ssl.enable", "false");
            }
        }

        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", host);
        // Both TLS and SSL settings turn SMTP authentication on.
        properties.put("mail.smtp.auth", protocol.equals("RAW") ? "false" : "true");
        properties.put("mail.smtp.port", port);

        Session session = Session.getInstance(properties, auth);
        String emails = DBHandler.getPtMLData(selectedpatientID);
        String anrede = DBHandler.getGesValue(selectedpatientID, fromEmailAdress);
        String[] to;
        String[] reteam = emails.split(",");
        InternetAddress[] toAddress;
        to = reteam;
        MimeMessage message = new MimeMessage(session);

        try {
            message.setFrom(new InternetAddress(fromEmailAdress, senderName));
            toAddress = new InternetAddress[to.length];

            for (int i = 0; i < to.length; i++) {
                toAddress[i] = new InternetAddress(to[i]);
            }

            // Subject and body template are read from the settings of the sender address, with
            // quotes escaped so the address cannot break the command string.
            String subject = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $G(^RECALL(\"EINST\",\"EMAIL\",\"" + MumpsHelper.escapeQuotationMarks(fromEmailAdress) + "\",\"SUBJECT\"))");
            String messageText = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $$getEmailText^RECALL(\"" + MumpsHelper.escapeQuotationMarks(fromEmailAdress) + "\")");
            // Each pass adds one recipient; the placeholder replacement only changes the text on
            // the first pass, so subject and body are the same for every address.
            for (InternetAddress toAddres : toAddress) {
                message.addRecipient(Message.RecipientType.TO, toAddres);
                String recallArt = DBHandler.getRecallArt(selectedpatientID, String.valueOf(selectedeintragsID));
                subject = subject.replace("[Recallart]", recallArt);
                message.setSubject(subject);
                messageText = messageText.replace("[Recallart]", recallArt);
                message.setText(anrede + "\n\n" + messageText + signature);
            }

            // Connects explicitly with the stored host and account before sending to all
            // recipients, and the finally block closes the transport even when sending fails.
            Transport transport = session.getTransport("smtp");
            transport.connect(host, emailUsername, pass);
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        } catch (MessagingException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                    "Recall", "", "<html>Email konnte nicht gesendet werden.<br>Bitte überprüfen Sie Ihre Email-Konfiguration in den Einstellungen.<br></html>");
            return;
        } catch (RemoteException | MumpsExecuteException | UnsupportedEncodingException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            OkDialog.getInstance(evaClient).showDialog(this, null, 0,
                    "Recall", "", "<html>Email konnte nicht gesendet werden.<br></html>");
            return;
        }
        // Reached only after a successful send, so the table and status are updated only for
        // e-mails that went out.
        emailVersandEintragen(selectedpatientID);
    }

    /**
     * The same table and status update as smsVersandEintragen, but with the status "E-Mail gesendet" and
     * the contact method "E-Mail".
     */
    public void emailVersandEintragen(String patwithemail) {
        int row = SinglePatientTable.table.convertRowIndexToModel(SinglePatientTable.table.getSelectedRow());
        String pid = selectedpatientID;
        if (patwithemail.contains(String.valueOf(pid))) {
            Integer eid = selectedeintragsID;
            String val = SinglePatientTable.getEinTableModel().getValueAt(row, 7).toString();
            int p = Integer.parseInt(val);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            Calendar todayStart = Calendar.getInstance();
            sdf.format(todayStart.getTime());

            String emailvalue = "E-Mail gesendet";

            SinglePatientTable.getEinTableModel().setValueAt(sdf.format(todayStart.getTime()), row, 6);
            SinglePatientTable.getEinTableModel().setValueAt(p + 1, row, 7);
            SinglePatientTable.getEinTableModel().setValueAt(emailvalue, row, 8);

            //ins Recall Status Container schreiben
            String kt = String.valueOf(p + 1);
            String st = (String) SinglePatientTable.getEinTableModel().getValueAt(row, 8);
            DBHandler.Status(pid, String.valueOf(eid), MumpsHelper.getHorolog(todayStart), kt, st);
            saveInKarte("E-Mail");
            // Read by actionPerformed right after Emailsenden to decide whether to show the
            // success message.
            setState = true;
        }
    }

    /**
     * Hands the stored account user and password to the mail Session whenever it asks for
     * authentication.
     */
    class MailAuthenticator extends Authenticator {

        private final String user;
        private final String password;

        public MailAuthenticator(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, password);
        }
    }

    /**
     * Logs the contact method for this patient and entry in the recall data and sets a ^XKO node
     * keyed by the client's EIO and random id, then sends "X" to the EVA terminal.
     */
    private void saveInKarte(final String kontaktmethode) {
        Integer ID = selectedeintragsID;
        String PID = selectedpatientID;
        // Only the documentation abbreviation is quote-escaped; the ids and method name are
        // inserted as they are.
        String anweisung = "D ablageKontakt^RECALL(\"" + PID + "\",\"" + ID + "\",\"" + kontaktmethode + "\",\""
                + MumpsHelper.escapeQuotationMarks(Recall.evaClient.getDokumentationsKuerzel()) + "\")"
                + " S ^XKO(\"K\",\"" + Recall.evaClient.getEIO() + "\",\"XKOPF_" + Recall.evaClient.getEvaRandomID() + "\")=\"" + Recall.evaClient.getEvaRandomID() + "\"";
        try {
            Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(), anweisung);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Sent even when the command above failed, since that failure is only logged.
        Recall.evaClient.sendEVATerminalCode("X");
    }

    /**
     * Clears the check in column 0 of every entry row that has it, firing a full table refresh
     * after each cleared row.
     */
    public void resetCheckBox() {
        for (int i = SinglePatientTable.getEinTableModel().getRowCount() - 1; i
                >= 0; i--) {
            if ((SinglePatientTable.getEinTableModel().getValueAt(i, 0)).equals(true)) {
                SinglePatientTable.getEinTableModel().setValueAt(false, i, 0);
                SinglePatientTable.getEinTableModel().fireTableDataChanged();

            }
        }
    }

    /**
     * Walks the rows from last to first, so the column 7 value of the checked row with the lowest
     * index wins; with no checked row it returns an empty string.
     */
    private String getdatum() {
        String datum = "";
        for (int i = SinglePatientTable.getEinTableModel().getRowCount() - 1; i
                >= 0; i--) {
            if ((SinglePatientTable.getEinTableModel().getValueAt(i, 0)).equals(true)) {
                datum = SinglePatientTable.getEinTableModel().getValueAt(i, 7).toString();
            }
        }
        return datum;
    }

}
