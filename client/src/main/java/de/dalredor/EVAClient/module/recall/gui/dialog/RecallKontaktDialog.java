/*
 * Runs the contact step of the recall module for the patients whose rows are checked in
 * AllPatientsTable, by phone, SMS, e-mail or letter. The constructor loads the SMS login and the
 * sender's mail account, then init builds the dialog and shows it modally, so it blocks until the
 * dialog is disposed. The radio buttons only relabel the contact button. That button, or F9, runs
 * actionPerformed, which sorts the checked patients by whether a mobile number or address exists,
 * asks for confirmation and sends. Afterwards the VersandEintragen methods write date, attempt
 * count and status to the table and database, and resetCheckBox unchecks every row.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import at.sms.business.sdk.domain.TextMessage;
import at.sms.business.sdk.exception.ApiException;
import at.sms.business.sdk.exception.AuthorizationFailedException;
import at.sms.business.sdk.exception.HttpConnectionException;
import at.sms.business.sdk.exception.ParameterValidationException;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.table.TableHeaderRenderer;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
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

/**
 * Listens to its own radio buttons and contact button. Item events only change labels, and of all
 * action events only the contact button's does any work.
 */
public class RecallKontaktDialog extends JDialog implements ItemListener, ActionListener {

    private final EVAClientInterface evaClient;
    /**
     * These panels and labels are static, so each call to init on any instance replaces the ones
     * built before.
     */
    private static JPanel kmainPanel;
    private static JPanel ktopPanel;
    private static JPanel kcenterPanel;
    private static JPanel kbuttonPanel;
    public static JRadioButton alle, ausgewählt;
    private static JLabel headLabel;
    private static JLabel ausgewähltLabel;
    /**
     * All four share kgroup, so at most one is selected at a time, and none is selected when the
     * dialog opens.
     */
    private JRadioButton kPhone, kSMS, kEMAIL, kBrief;
    private ButtonGroup kgroup;
    private JideButton konktmethodeButton;
    /**
     * Filled in the constructor from DBHandler.getEPData for the selected sender address. They
     * stay null when that returns null.
     */
    private String host;
    private String port;
    private String emailUsername;
    private String pass;
    private String fromEmailAdress;
    private String signature;
    private String senderName;
    /**
     * Set only by emailVersandEintragen once at least one table row was updated, and never reset within one
     * dialog. It gates the success message in actionPerformed.
     */
    private Boolean setState = false;
    /**
     * Patients for whom at least one SMS could not be sent in the last SMSsenden run.
     */
    private final List<String> smsFehlgeschlagen = new ArrayList<String>();

    /**
     * Loads the credentials, then calls init. Because init ends by showing the modal dialog, the
     * constructor returns only after the dialog has been closed.
     */
    public RecallKontaktDialog(EVAClientInterface evaClient) throws AuthorizationFailedException {
        // When the SMS username contains "user" and the password contains "pass", both are
        // replaced: the username from DBHandler.getSMSVAL and the password through the connector's
        // getPassword.
        if (Recall.username.contains("user") && Recall.password.contains("pass")) {
            Recall.username = DBHandler.getSMSVAL();
            try {
                Recall.password = evaClient.getEVAConnector().getPassword(Recall.uci, "^RECALL(\"\"EINST\"\",\"\"SPASS\"\")");
            } catch (MumpsExecuteException | RemoteException ex) {
                // A failed password lookup is only logged and the old password stays. The SMS
                // branch of actionPerformed then refuses to send as long as it still contains
                // "pass".
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        this.evaClient = evaClient;
        this.fromEmailAdress = DBHandler.getSelEML();
        String[] data        = DBHandler.getEPData(fromEmailAdress);
        // The array is read by position: 0 user, 1 password, 2 host, 3 port, 4 signature, 5 sender
        // name.
        if (data != null) {
            this.emailUsername = data[0];
            this.pass          = data[1];
            this.host          = data[2];
            this.port          = data[3];
            this.signature     = data[4];
            this.senderName    = data[5];
        }
        init();
    }

    
    /**
     * Builds the layout, sizes it by the client's font factor, binds Escape and F9, then packs and
     * shows the dialog. setVisible comes last because on a modal dialog it blocks until dispose.
     */
    public void init() {
        kmainPanel = new JPanel(new BorderLayout());
        kmainPanel.setBackground(Color.WHITE);
       
        ktopPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ktopPanel.setBackground(Color.WHITE);
        ktopPanel.setBorder(Constants.PEMPTYBORDER);

        kcenterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        kcenterPanel.setBackground(Color.WHITE);
        kcenterPanel.setBorder(Constants.PEMPTYBORDER);

        kbuttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        kbuttonPanel.setBackground(Color.WHITE);
        kbuttonPanel.setBorder(Constants.PEMPTYBORDER);

        kPhone = createRadioButton("", Constants.PHONE_ICON);
        kPhone.setToolTipText("Telefon");
                
        kSMS = createRadioButton("", Constants.SMS_ICON);
        kSMS.setToolTipText("SMS");
                
        kEMAIL = createRadioButton("", Constants.EMAIL_ICON);
        kEMAIL.setToolTipText("E-Mail");
        
        kBrief = createRadioButton("", Constants.BRIEF_ICON);
        kBrief.setToolTipText("Brief");

        kgroup = new ButtonGroup();
        kgroup.add(kPhone);
        kgroup.add(kSMS);
        kgroup.add(kEMAIL);
        kgroup.add(kBrief);
        // Counts distinct patients, so two checked entries of one patient show "1 Patient". Zero
        // or one uses the singular wording and only counts above one use "Patienten".
        if (getDistinctSelectedPatientIds().size() > 1) {
            ausgewähltLabel = new JLabel("Sie haben " + getDistinctSelectedPatientIds().size() + " Patienten ausgewählt.");
        } else {
            ausgewähltLabel = new JLabel("Sie haben " + getDistinctSelectedPatientIds().size() + " Patient ausgewählt.");
        }
        
        ausgewähltLabel.setForeground(Constants.EBACKGROUND2);
        ausgewähltLabel.setFont(Constants.FONT_14);
        konktmethodeButton = createJideButton("Kontaktieren", Icons.getImageIcon("16", "actions", "im-msn"));
        konktmethodeButton.setToolTipText("F9");
        konktmethodeButton.setForeground(Constants.EBACKGROUND2);
        headLabel = createLabel("Wie wollen Sie die Patienten kontaktieren");

        ktopPanel.add(ausgewähltLabel);

        kcenterPanel.add(headLabel);
        kcenterPanel.add(kPhone);
        kcenterPanel.add(kSMS);
        kcenterPanel.add(kEMAIL);
        kcenterPanel.add(kBrief);

        kbuttonPanel.add(konktmethodeButton);

        kmainPanel.add(ktopPanel, BorderLayout.PAGE_START);
        kmainPanel.add(kcenterPanel, BorderLayout.CENTER);
        kmainPanel.add(kbuttonPanel, BorderLayout.PAGE_END);
        add(kmainPanel);

        // The border is added only to the width, in setPreferredSize below.
        int border = 5;
        int height = 200;
        int width = 450;

        // The factor is truncated to whole percent. For example 1.25 gives 125 and a width of 490.
        // Any value that is not one of the listed steps, such as 1.1 giving 110, falls to the
        // default, which is the largest size.
        int fontSizePercent = (int) (evaClient.getFontSizeFactor() * 100);
        switch (fontSizePercent) {
            case 100:
                height = 200;
                width = 470;
                break;
            case 125:
                height = 200;
                width = 490;
                break;
            case 150:
                height = 200;
                width = 640;
                break;
            case 175:
                height = 250;
                width = 690;
                break;
            case 200:
                height = 250;
                width = 790;
                break;
            case 225:
                height = 290;
                width = 890;
                break;
            case 250:
                height = 320;
                width = 950;
                break;
            default:
                height = 320;
                width = 1060;
                break;
        }
        kmainPanel.setPreferredSize(new Dimension(width + border, height));

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        JRootPane root = this.getRootPane();
        // Escape closes the dialog and unchecks every table row, so the whole selection is lost.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RecallKontaktDialog.this.dispose();
                resetCheckBox();
            }
        });

        // doClick runs actionPerformed right away, so its own dispose calls happen first. The
        // dispose that follows also closes the dialog in the paths that leave it open, such as
        // when no method is chosen. Unlike Escape, this path does not uncheck the rows itself.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                konktmethodeButton.doClick();
                RecallKontaktDialog.this.dispose();
            }
        });
        setTitle("Kontaktmethode auswählen");
        // The dialog is placed relative to the contact button of the recall button model, which is
        // held as a static field there.
        setLocationRelativeTo(RecallButtonModel.kontaktButton);
        // Modal must be set before setVisible so that showing the dialog blocks the caller.
        setModal(true);
        pack();
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /* Methode zum erzeugen des RadioButtons Item. Die Methode hat parameter vom Typ String 
     name = Name des Buttons, Icon=Icon des Buttons*/
    private JRadioButton createRadioButton(String name, Icon icon) {
        // The dialog is both item and action listener. Item events drive the labels. Action events
        // from these buttons reach actionPerformed but do nothing there, since it only reacts to
        // the contact button.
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

    private JideButton createJideButton(String name, Icon icon) {
        // Registers this dialog as listener, so a click, or doClick from F9, runs actionPerformed.
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(this);
        return button;
    }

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
        } else if (e.getSource() == kBrief) {
            if (kBrief.isSelected()) {
                kBrief.setText("ausgewählt");
                kBrief.setForeground(Constants.EBACKGROUNDHEADER);
                konktmethodeButton.setText("Brief");
            } else {
                kBrief.setText("");
                konktmethodeButton.setText("Kontaktieren");
            }
        }
    }
    
    /**
     * Returns one id per checked row, taken from column 3. A patient with two checked entries
     * appears twice, and the e-mail and SMS branches iterate this list.
     */
    public List<String> getSelectedPatientIds() {
        List<String> patientId = new ArrayList<String>();
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            // A null or non-Boolean value in column 0 counts as unchecked, because
            // value.equals(true) compares against a boxed Boolean.
            if (value instanceof Boolean && value.equals(true)) {
                patientId.add(String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3)));
            }
        }
        return patientId;
    }

    /**
     * Same walk as getSelectedPatientIds but each patient id is kept once, in the order it first
     * appears. SMSsenden and Emailsenden iterate this list, so each patient is handled once.
     */
    public List<String> getDistinctSelectedPatientIds() {
        List<String> patientId = new ArrayList<String>();
        for (int i = 0; i <AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            if (value instanceof Boolean) {
                String patientID = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
                if (value.equals(true) && !patientId.contains(patientID)) {
                    patientId.add(patientID);
                }
            }
        }
        return patientId;
    }

    /**
     * Returns the entry ids from column 2 of every checked row of the given patient. Both send
     * methods send one message per entry in this list.
     */
    public List<String> getSelectedEID(String pid) {
        List<String> eid = new ArrayList<String>();
        for (int i = 0; i <AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value      = AllPatientsTable.getTableModel().getValueAt(i, 0);
            String pIDTable   = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
            if (value instanceof Boolean && value.equals(true) && pIDTable.equals(pid)) {
                eid.add(String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 2)));
            }
        }
        return eid;
    }
    
    /**
     * Same row filter as getSelectedEID but returns column 4 of each matching row.
     */
    public List<String> getSelectedPatName(String pid) {
        List<String> name = new ArrayList<String>();
        for (int i = 0; i <AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value      = AllPatientsTable.getTableModel().getValueAt(i, 0);
            String pIDTable   = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
            if (value instanceof Boolean && value.equals(true) && pIDTable.equals(pid)) {
                name.add(String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 4)));
            }
        }
        return name;
    }

    /**
     * Looks the address up once per checked row of the patient, so the list holds the same address
     * once per entry, e.g. twice for two checked entries.
     */
    public List<String> getSelectedemail(String pid) {
        List<String> email = new ArrayList<String>();
        for (int i = 0; i <AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value    = AllPatientsTable.getTableModel().getValueAt(i, 0);
            String pIDTable = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
            if (value instanceof Boolean && value.equals(true) && pIDTable.equals(pid)) {
                email.add(DBHandler.getPtMLData(pid));
            }
        }
        return email;
    }

    /**
     * Like getSelectedemail but with the mobile number. The SMS branch therefore files a patient
     * once per checked entry.
     */
    public List<String> getSelectedmob(String pid) {
        List<String> sms = new ArrayList<String>();
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            String pIDTable = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
            if (value instanceof Boolean && value.equals(true) && pIDTable.equals(pid)) {
                sms.add(DBHandler.getPtMob(pid));
            }
        }
        return sms;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the contact button's events pass this check. Action events from the radio buttons
        // end here without effect.
        if (e.getSource().equals(konktmethodeButton)) {
            // Counts checked rows, not distinct patients. With none checked, the final else shows
            // a hint and closes.
            if (getSelectedPatientIds().size() > 0) {
                if (kEMAIL.isSelected()) {
                    // If any of the five mail settings is empty, a configuration hint is shown,
                    // the dialog closes and every row is unchecked without sending anything.
                    if (fromEmailAdress.isEmpty() || emailUsername.isEmpty() || pass.isEmpty() || host.isEmpty() || port.isEmpty()) {
                        OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Email konnte nicht gesendet werden.<br>Bitte überprüfen Sie Ihre Email-Konfiguration in den Einstellungen.<br></html>");
                        dispose();
                        resetCheckBox();
                        return;
                    }
                    List<String> patwithoutemail = new ArrayList<String>();
                    List<String> patwithemail = new ArrayList<String>();
                    // Each checked row adds its patient once more to the list that matches, so
                    // duplicates of one patient always land in the same list.
                    for (String patientID : getSelectedPatientIds()) {
                        String emails = DBHandler.getPtMLData(patientID);
                        if (emails.isEmpty()) {
                            patwithoutemail.add(patientID);
                            continue;
                        }
                        if (!emails.isEmpty()) {
                            patwithemail.add(patientID);
                        }
                    }
                    String answer = "";
                    // The user is asked to confirm only when some patients have an address and
                    // some do not. The message lists the ids without one, each followed by a
                    // comma, e.g. "Bei den Patienten 12, 15, ist keine ...".
                    if (!patwithoutemail.isEmpty() && !patwithemail.isEmpty()) {
                        String keineEmailMeldung = "Bei den Patienten ";
                        for (String pid : patwithoutemail) {
                            keineEmailMeldung += pid + ", ";
                        }
                        keineEmailMeldung = "" + keineEmailMeldung;
                        answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null, "<html>" + keineEmailMeldung + "ist keine Email-Adresse hinterlegt.<br> Möchten Sie trotzdem fortfahren?<br></html>", "2", false, null);
                        // Answer "2" sends, "1" closes without unchecking the rows, and any other
                        // answer skips both and reaches the reset and dispose at the end.
                        if (answer.equals("2")) {
                            if (!patwithemail.isEmpty()) {
                                try {
                                    Emailsenden(patwithemail);
                                    // The full success message appears only once
                                    // emailVersandEintragen has recorded at least one row.
                                    if (setState.equals(true)) {
                                        OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Die E-Mail wurde an alle ausgewählten Patienten versendet,<br>bei denen eine E-Mail-Adresse hinterlegt ist.<br></html>");
                                    }
                                } catch (AddressException ex) {
                                    Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                }
                            }
                            dispose();
                        }
                        if (answer.equals("1")) {
                            dispose();
                            return;
                        }
                    } else if (!patwithemail.isEmpty()) {
                        answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null, "<html> Möchten Sie wirklich für jeden ausgewählten Eintrag eine E-Mail<br>" + "an den entsprechenden Patienten senden?<br></html>", "2", false, null);
                        if (!"2".equals(answer)) {
                            dispose();
                            resetCheckBox();
                            return;
                        }
                        try {
                            Emailsenden(patwithemail);
                            // Emailsenden returns early on the first send failure without reaching
                            // emailVersandEintragen. setState then stays false and no success message appears.
                            if (setState.equals(true)) {
                                answer = OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Die E-Mail wurde erfolgreich gesendet.<br></html>");
                            }
                        } catch (AddressException ex) {
                            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                        }
                    } else {
                        // No checked patient has an address, so nothing is sent. The rows are
                        // unchecked just below.
                        answer = OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Bei allen ausgewählten Patienten ist keine E-Mail-Adresse<br> hinterlegt. Die E-Mail kann nicht gesendet werden.<br></html>");
                    }
                    resetCheckBox();
                    dispose();
                } else if (kPhone.isSelected()) {
                        // Both handoffs receive this dialog while the rows are still checked. The
                        // selection is cleared only after their constructors return.
                        new TelListDialog(evaClient, this);
                        resetCheckBox();
                        dispose();
                } else if (kBrief.isSelected()) {
                        new RecallBriefDialog(this);
                        resetCheckBox();
                        dispose();
                } else if (kSMS.isSelected()) {
                    // Sending needs a non-empty username without "user" and a non-empty password
                    // without "pass". Otherwise a missing-credentials message is shown and
                    // everything is reset.
                    if (!Recall.username.contains("user") && !Recall.username.isEmpty() && !Recall.password.contains("pass") && !Recall.password.isEmpty()) {
                                List<String> patwithoutsms = new ArrayList<String>();
                                List<String> patwithsms = new ArrayList<String>();
                                // A patient is filed once per checked entry, because
                                // getSelectedmob returns one lookup per entry. Emptiness is tested
                                // on the raw number, before SMSsenden strips whitespace.
                                for (String patientID : getSelectedPatientIds()) {
                                    for (String sms : getSelectedmob(patientID)) {
                                        if (sms.isEmpty()) {
                                            patwithoutsms.add(patientID);
                                        }
                                        if (!sms.isEmpty()) {
                                            patwithsms.add(patientID);
                                        }
                                    }
                                }
                                String answer = "";
                                // The question that names patients without a number is asked only
                                // in the mixed case. Otherwise answer stays "" and control skips
                                // to the check below.
                                if (!patwithoutsms.isEmpty() && !patwithsms.isEmpty()) {
                                    String keineEmailMeldung = "Bei den Patienten ";
                                    for (String pid : patwithoutsms) {
                                        keineEmailMeldung += pid + ", ";
                                    }
                                    keineEmailMeldung = "" + keineEmailMeldung;

                                    answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null, "<html>" + keineEmailMeldung + "ist keine Mobil - Nr. hinterlegt.<br> Möchten Sie trotzdem fortfahren?<br></html>", "2", false, null);
                                }
                                if (answer.equals("2")) {
                                    if (!patwithsms.isEmpty()) {
                                        // SMSsenden sends to the numbers of every selected
                                        // patient. smsVersandEintragen then records the contact only for
                                        // rows whose patient is in patwithsms and got every SMS.
                                        SMSsenden();
                                        patwithsms.removeAll(smsFehlgeschlagen);
                                        smsVersandEintragen(patwithsms);
                                        // When no SMS of the run failed, a success message is
                                        // shown. If a number was invalid, SMSsenden only logs a
                                        // warning, so the run ends with neither a success message
                                        // nor an error dialog.
                                        if (smsFehlgeschlagen.isEmpty()) {
                                            OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Die SMS wurde an alle ausgewählten Patienten versendet,<br>bei denen eine Mobil - Nr. hinterlegt ist.<br></html>");
                                        }
                                    }
                                    resetCheckBox();
                                    dispose();
                                    return;
                                }
                                // "1" cancels the mixed case and unchecks the rows without
                                // sending.
                                if (answer.equals("1")) {
                                    resetCheckBox();
                                    dispose();
                                    return;
                                }
                                // Reached when every patient has a number, or in the mixed case
                                // with an answer other than "1" or "2". In that second case the
                                // user is asked once more.
                                if (!patwithsms.isEmpty()) {
                                    answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null, "<html> Möchten Sie wirklich für jeden ausgewählten Eintrag eine SMS<br>" + "an den entsprechenden Patienten senden?<br></html>", "2", false, null);
                                    if (!"2".equals(answer)) {
                                        dispose();
                                        resetCheckBox();
                                        return;
                                    }
                                    SMSsenden();
                                    patwithsms.removeAll(smsFehlgeschlagen);
                                    smsVersandEintragen(patwithsms);
                                    if (smsFehlgeschlagen.isEmpty()) {
                                        answer = OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>SMS wurde erfolgreich gesendet.<br></html>");
                                    }
                                } else {
                                    // No checked patient has a number, so nothing is sent.
                                    answer = OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Bei allen ausgewählten Patienten ist keine Mobil - Nr.<br> hinterlegt. Die SMS kann nicht gesendet werden.<br></html>");
                                    resetCheckBox();
                                }
                                dispose();
                    } else {
                            OkDialog.getInstance(Recall.evaClient).showDialog(this, null, 0, "Recall", "", "<html>Benutzername und Passwort ist nicht hinterlegt.<br></html>");
                            dispose();
                            resetCheckBox();
                        }
                    } else if (!kSMS.isSelected() || !kPhone.isSelected() || !kEMAIL.isSelected() || !kBrief.isSelected()) {
                    OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Sie haben keine Kontaktmethode ausgewählt.<br>Bitte wählen Sie eine Kontaktmethode aus,<br>über die Sie den Patienten kontaktieren möchten.</html>");
                }
                } else {
                    // No checked row, so the hint is shown and the dialog closes.
                    OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Sie haben keinen Patienten ausgewählt.<br>Bitte wählen Sie einen oder mehrere Patienten aus,<br>die Sie kontaktieren möchten.</html>");
                    dispose();
                }
            }
        }

    /**
     * Sends one SMS per checked entry of each distinct selected patient and records in
     * smsFehlgeschlagen every patient with at least one failure. A failed login or API call shows
     * its own dialog for each failing entry. Status errors are collected into at most one summary
     * dialog at the end.
     */
    private void SMSsenden() {
        int statuscode               = 0;
        String messageContent        = "";
        int firstErrorStatusCode     = -1;
        String[] firstErrorData      = null;
        // Cleared first, so the list only reflects this run. The callers read it right after the
        // call.
        smsFehlgeschlagen.clear();
        // Each patient appears here once, and one SMS is sent per checked entry of that patient.
        for (String patientID : getDistinctSelectedPatientIds()) {
            // The number is looked up once per patient and used for each of that patient's
            // entries.
            String sms = DBHandler.getPtMob(patientID);
            for (String eintragsID : getSelectedEID(patientID)) {
                // The salutation for this patient and sender address. It becomes the first line of
                // the message.
                String st      = DBHandler.getGesValue(patientID, fromEmailAdress);
                // Spaces are removed. A number starting with "+" is taken as international, any
                // other loses a leading zero and gets the "49" prefix, e.g. "0170 123" becomes
                // 49170123. The result must consist of digits only, because it is parsed into a long.
                String mobil   = sms.replaceAll("\\s", "");
                // An empty number skips the entry without marking the patient as failed. Patients
                // without a number, which actionPerformed already filtered out, are passed over
                // silently here.
                if (mobil.isEmpty()) {
                    continue;
                }
                String telnum  = mobil.startsWith("+") ? mobil.substring(1) : "49" + mobil.replaceFirst("^0", "");
                if (!telnum.matches("\\d+")) {
                    Recall.evaClient.getLogger().warning("Ungültige Mobil - Nr. bei Patient " + patientID);
                    // Marking the patient as failed keeps all their rows out of
                    // smsVersandEintragen, even entries that were sent.
                    smsFehlgeschlagen.add(patientID);
                    continue;
                }
                String nummer  = DBHandler.getDrTel();
                long[] recipients = new long[]{Long.parseLong(telnum)};
                String arztname = DBHandler.getDrName();

                String kat = DBHandler.getRecallArt(patientID, eintragsID);
                // Line by line: salutation, reminder naming this entry's recall kind, request to
                // book, the practice phone number, then the closing and the doctor's name.
                messageContent = st + "\n"
                        + "Erinnerung für " + kat + ".\n" + "Bitte Termin vereinbaren:\n" + nummer + "\nViele Grüße,\n" + arztname;
                try {
                    TextMessage textMessage = new TextMessage(recipients, messageContent);
                    // Each message may use at most one SMS and the test flag is off.
                    int maxSmsPerMessage    = 1;
                    boolean test            = false;
                    statuscode              = Recall.smsClient.send(textMessage, maxSmsPerMessage, test);
                    // Any status other than 2000 marks the patient as failed. Status 2000 instead
                    // increments a send counter in the database.
                    if (statuscode != 2000) {
                        smsFehlgeschlagen.add(patientID);
                    }
                    if (statuscode == 2000) {
                        final String command = "S ^RECALL(\"SMS\")=$G(^RECALL(\"SMS\"))+1";
                        Recall.evaConnector.executeCommand(Recall.uci, command);
                    } else if (Constants.webSMSErrorCodes.containsKey(statuscode)) {
                        final String[] data = Constants.webSMSErrorCodes.get(statuscode);
                        Recall.evaClient.getLogger().warning("WebSMS meldet einen Fehler: " + statuscode + " - " +
                                                             Arrays.toString(data));
                        if (firstErrorStatusCode == -1) {
                            firstErrorStatusCode = statuscode;
                            firstErrorData       = data;
                        }
                    }
                } catch (ApiException | ParameterValidationException | HttpConnectionException | AuthorizationFailedException ex) {
                    Recall.evaClient.getLogger().log(Level.SEVERE, "Login an der WebSMS-Schnittstelle fehlgeschlagen: " + ex.getMessage());
                    smsFehlgeschlagen.add(patientID);
                    EvaOkDialog.getInstance(Recall.evaClient).showDialog(null, null, 2, "Verbindungsfehler",
                                                                         "Login in WebSMS fehlgeschlagen", "<html>EVA konnte sich nicht dem hinterlegten " + "WebSMS-Account verbinden.<br>" + "Bitte überprüfen Sie Ihre hinterlegten Daten und versuchen es<br>" + "später erneut.</html>");
                } catch (RemoteException | MumpsExecuteException ex) {
                    if (statuscode == 2000) {
                        Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                        continue;
                    }
                    Recall.evaClient.getLogger().log(Level.SEVERE, "WebSMS-Einstellungen konnten nicht abgerufen werden", ex);
                    EvaOkDialog.getInstance(Recall.evaClient).showDialog(null, null, 2, "Datenbankfehler",
                            "Abruf der WebSMS-Einstellungen fehlgeschlagen", "<html>Aufgrund eines Datenbankfehlers konnten die Einstellungen für WebSMS nicht abgerufen werden.<br>" +
                            "Bitte überprüfen Sie die Einstellungen oder versuchen es später erneut.</html>");
                }
            }
        }

        // The summary uses data[0] of the stored entry in the heading and data[1] in the text.
        if (firstErrorStatusCode != -1 && Constants.webSMSErrorCodes.containsKey(firstErrorStatusCode)) {
            final String[] data = firstErrorData;
            EvaOkDialog.getInstance(Recall.evaClient).showDialog(null, null, 1, "WebSMS-Fehler",
                                                                 "Statuscode: " + firstErrorStatusCode + " (" + data[0] + ")", "<html>WebSMS meldet u. a. folgenden Fehler:<br>" + data[1] + ".</html>");
        }
    }

    /**
     * For each checked row whose patient is in the list, today's date goes to column 10, column 11
     * goes up by one, e.g. "2" becomes 3, and column 12 gets the status. The row is then stored
     * with DBHandler.Status and saveInKarte. Column 2 must hold a String, since it is cast, and
     * column 11 must parse as an int.
     */
    public void smsVersandEintragen(List<String> patwithsms) {
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            if (value instanceof Boolean && value.equals(true)) {
                String pid = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
                if (patwithsms.contains(pid)) {
                    String eid        = (String) AllPatientsTable.getTableModel().getValueAt(i, 2);
                    String val        = AllPatientsTable.getTableModel().getValueAt(i, 11).toString();
                    int p             = Integer.parseInt(val);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                    Calendar todayStart = Calendar.getInstance();
                    sdf.format(todayStart.getTime());

                    String smsvalue = "SMS gesendet";
                    AllPatientsTable.getTableModel().setValueAt(sdf.format(todayStart.getTime()), i, 10);
                    AllPatientsTable.getTableModel().setValueAt(p + 1, i, 11);
                    AllPatientsTable.getTableModel().setValueAt(smsvalue, i, 12);
                    String kt = String.valueOf(p + 1);
                    // The status is read back from the cell just written, so the database gets
                    // what the table shows.
                    String st = (String) AllPatientsTable.getTableModel().getValueAt(i, 12);
                    // The date is stored in horolog form, built from the same Calendar as the
                    // table date.
                    DBHandler.Status(pid, eid, MumpsHelper.getHorolog(todayStart), kt, st);
                    // saveInKarte only acts on checked rows. That condition still holds here,
                    // because the rows are unchecked only after the loop.
                    saveInKarte(i, "SMS");
                }
            }
        }
        // Unchecks every row, including those of failed patients, so a retry means selecting them
        // again.
        resetCheckBox();
    }

    //E-Mail senden
    private void Emailsenden(List<String> patwithemail) throws AddressException {
        final MailAuthenticator auth = new MailAuthenticator(emailUsername, pass);
        String protocol              = !port.equals("25") && !port.equals("587") ? "SSL" : "TLS";
        final Properties properties  = new Properties();
        // Ports 25 und 587 nutzen STARTTLS, alle anderen direktes SSL
        switch (protocol) {
            case "TLS":
                properties.put("mail.smtp.starttls.enable", "true");
                properties.put("mail.smtp.ssl.enable", "false");
                break;
            case "SSL":
                properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                properties.put("mail.smtp.socketFactory.fallback", "false");
                properties.put("mail.smtp.ssl.enable", "true");
                properties.put("mail.smtp.starttls.enable", "false");
                break;
            case "RAW":
            default:
                properties.put("mail.smtp.starttls.enable", "false");
                properties.put("mail.smtp.ssl.enable", "false");
                break;
        }
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", host);
        // The switch above is only reached with TLS or SSL, so authentication is set to "true" and
        // the authenticator supplies the stored credentials.
        properties.put("mail.smtp.auth", protocol.equals("RAW") ? "false" : "true");
        properties.put("mail.smtp.port", port);
        final Session session = Session.getInstance(properties, auth);
        // Recipients come from the current distinct selection, not from patwithemail. That list
        // only decides which table rows emailVersandEintragen updates afterwards. A patient whose address
        // lookup is empty is skipped here as well.
        for (String patientID : getDistinctSelectedPatientIds()) {
            String emails   = DBHandler.getPtMLData(patientID);
            String anrede   = DBHandler.getGesValue(patientID, fromEmailAdress);
            if (emails.isEmpty()) continue;
            // The stored value may hold several addresses separated by commas, and each one gets
            // its own mails.
            final String[] to = emails.split(",");
            Transport transport = null;
            // Setting the sender here makes a bad sender name encoding fail before any connection
            // is opened. Every send below builds a fresh message instead of reusing this one.
            MimeMessage message  = new MimeMessage(session);
            try {
                message.setFrom(new InternetAddress(fromEmailAdress, senderName));
                final InternetAddress[] toAddress = new InternetAddress[to.length];
                for (int i = 0; i < to.length; i++) {
                    toAddress[i] = new InternetAddress(to[i]);
                }
                // Body template and subject are read from the database for this sender address,
                // with quotes escaped to fit the MUMPS string. They are fetched again for each
                // patient.
                String messageText      = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $$getEmailText^RECALL(\"" + MumpsHelper.escapeQuotationMarks(fromEmailAdress) + "\")");
                String subject          = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $G(^RECALL(\"EINST\",\"EMAIL\",\"" + MumpsHelper.escapeQuotationMarks(fromEmailAdress) + "\",\"SUBJECT\"))");
                transport = session.getTransport("smtp");
                // Connects with host, user and password passed explicitly, once per patient.
                transport.connect(host, emailUsername, pass);
                // Two addresses and three checked entries give six mails. In each one
                // "[Recallart]" in subject and body is replaced by that entry's recall kind.
                for (final InternetAddress toAddres : toAddress) {
                    for (String eintragsID : getSelectedEID(patientID)) {
                        String recallArt = DBHandler.getRecallArt(patientID, eintragsID);
                        message = new MimeMessage(session);
                        message.setFrom(new InternetAddress(fromEmailAdress, senderName));
                        message.addRecipient(Message.RecipientType.TO, toAddres);
                        message.setSubject(subject.replace("[Recallart]", recallArt));
                        // The body is the salutation, a blank line, the text, then the signature,
                        // added with no separator in between.
                        message.setText(anrede + "\n\n" + messageText.replace("[Recallart]", recallArt) + signature);
                        transport.sendMessage(message, message.getAllRecipients());
                    }
                }
            } catch (MessagingException ex) {
                // Any failure ends the whole run. Later patients get no mail, and emailVersandEintragen is not
                // reached, so no table row is updated, including those of patients already mailed.
                // This also catches an AddressException from a malformed address, since that is a
                // MessagingException.
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Die Email konnte nicht gesendet werden.<br>Bitte überprüfen Sie Ihre Email-Konfiguration in den Einstellungen.<br></html>");
                return;
            } catch (RemoteException | MumpsExecuteException | UnsupportedEncodingException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Recall", "", "<html>Die Email konnte nicht gesendet werden.<br>Bitte überprüfen Sie Ihre Email-Konfiguration in den Einstellungen.<br></html>");
                return;
            } finally {
                // Runs on the early returns too. An error while closing is ignored so it cannot
                // hide the original one.
                if (transport != null) {
                    try {
                        transport.close();
                    } catch (MessagingException ignored) {
                    }
                }
            }
        }
        // Reached only when every selected patient with an address was mailed without an
        // exception.
        emailVersandEintragen(patwithemail);
    }

    /**
     * Same bookkeeping as smsVersandEintragen with "E-Mail gesendet". Every updated row sets setState.
     */
    public void emailVersandEintragen(List<String> patwithemail) {
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            if (value instanceof Boolean && value.equals(true)) {
                String pid = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3));
                if (patwithemail.contains(pid)) {
                    String eid      = String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 2));
                    String val      = AllPatientsTable.getTableModel().getValueAt(i, 11).toString();
                    // Column 11 must parse as an int, e.g. 0 becomes 1 after this send.
                    int kontakversuche  = Integer.parseInt(val);
                    //Datum und Kontaktversuch festhalten + speichern
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                    Calendar todayStart = Calendar.getInstance();
                    sdf.format(todayStart.getTime());
                    String emailvalue = "E-Mail gesendet";

                    AllPatientsTable.getTableModel().setValueAt(sdf.format(todayStart.getTime()), i, 10);
                    AllPatientsTable.getTableModel().setValueAt(kontakversuche + 1, i, 11);
                    AllPatientsTable.getTableModel().setValueAt(emailvalue, i, 12);
                    String kt = String.valueOf(kontakversuche + 1);
                    String st = (String) AllPatientsTable.getTableModel().getValueAt(i, 12);
                    DBHandler.Status(pid, eid, MumpsHelper.getHorolog(todayStart), kt, st);
                    saveInKarte(i, "E-Mail");
                    setState = true;
                }
            }
        }
        resetCheckBox();
    }

    //Get E-Mail Authentication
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
     * For a checked row, runs one database command that files the contact under patient and entry
     * with the method and the user's documentation short code. The same command sets an entry
     * keyed by the client's EIO and random id. All data strings are quote-escaped. A failure is
     * only logged, and the terminal code "X" is sent either way.
     */
    private void saveInKarte(int row, String kontaktmethode) {
        // Rows that are no longer checked are skipped, which is why callers unchecks rows only
        // after this has run.
        if (AllPatientsTable.getTableModel().getValueAt(row, 0).equals(true)) {
            final String ID  = AllPatientsTable.getTableModel().getValueAt(row, 2).toString();
            final String PID = AllPatientsTable.getTableModel().getValueAt(row, 3).toString();
            String anweisung = "D ablageKontakt^RECALL(\"" + MumpsHelper.escapeQuotationMarks(PID) + "\",\"" + MumpsHelper.escapeQuotationMarks(ID) + "\",\"" + kontaktmethode + "\",\"" + MumpsHelper.escapeQuotationMarks(Recall.evaClient.getDokumentationsKuerzel()) + "\") S ^XKO(\"K\",\"" + Recall.evaClient.getEIO() + "\",\"XKOPF_" + Recall.evaClient.getEvaRandomID() + "\")=\"" + Recall.evaClient.getEvaRandomID() + "\"";
            try {
                Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(), anweisung);
            } catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            Recall.evaClient.sendEVATerminalCode("X");
        }
    }

    /**
     * Walks the rows from the bottom, unchecks each checked one and fires a full table refresh
     * after each. It then clears the header's select-all box, whose renderer must be a
     * TableHeaderRenderer.
     */
    public void resetCheckBox() {
        for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {
            // Comparing with equals(true) means a null value in column 0 would throw here, so
            // column 0 must never be null.
            if (AllPatientsTable.getTableModel().getValueAt(i, 0).equals(true)) {
                AllPatientsTable.getTableModel().setValueAt(false, i, 0);
                AllPatientsTable.getTableModel().fireTableDataChanged();
            }
        }
        ((TableHeaderRenderer) AllPatientsTable.table.getColumnModel().getColumn(0).getHeaderRenderer()).setSelected(false);
    }

    /**
     * Scans from the bottom and overwrites on each hit, so it returns column 7 of the topmost
     * checked row, or "" when no row is checked.
     */
    private String getdatum() {
        String datum = "";
        for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {
            if (AllPatientsTable.getTableModel().getValueAt(i, 0).equals(true)) {
                datum = AllPatientsTable.getTableModel().getValueAt(i, 7).toString();
            }
        }
        return datum;
    }
}
