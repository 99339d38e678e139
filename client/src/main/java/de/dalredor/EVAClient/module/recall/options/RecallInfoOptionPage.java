/*
 * Builds a two-tab settings page for recall reminders: one tab picks a stored e-mail account and
 * edits its subject, salutation and body text, the other holds the SMS service credentials. Stored
 * values come from DBHandler and from M commands sent through Recall.evaConnector, and edits are
 * written back the same way; in this file only saveSettings writes the e-mail texts. The page is
 * itself the ActionListener for its buttons and show-password checkboxes, so actionPerformed
 * dispatches on the event source. SMS credentials are checked with a test send before they are
 * saved and copied into Recall's shared username and password. The two combo boxes are static, so
 * saveSelectedAdd and every instance use those of the last page built.
 */
package de.dalredor.EVAClient.module.recall.options;

import at.sms.business.sdk.client.impl.DefaultSmsClient;
import at.sms.business.sdk.domain.TextMessage;
import at.sms.business.sdk.exception.ApiException;
import at.sms.business.sdk.exception.AuthorizationFailedException;
import at.sms.business.sdk.exception.HttpConnectionException;
import at.sms.business.sdk.exception.ParameterValidationException;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Registers itself through createJideButton and the checkbox setup, so every button and
 * show-password checkbox on both tabs ends in the one actionPerformed below.
 */
public class RecallInfoOptionPage extends OptionPage implements ActionListener {

	private JPanel mainPanel;;
	private JPanel headingPanel;
	private JPanel topPanel;
	private JPanel buttonPanel;
	private JPanel buttonPanel1;
	private JPanel topPanel1;
	private JPanel mainPanel1;
	private JPanel headingPanel1;
	private JPanel panel1;
	private JLabel headingLabel;
	private JLabel emailLabel;
	private JLabel userLabel;
	private JLabel passLabel;
	private JLabel hostLabel;
	private JLabel portLabel;
	private JLabel headingLabel1;
	private JLabel emailLabel1;
	private JLabel passLabel1;
	private JLabel headLabel1;
	private JTextField email;
	private JTextField username;
	private JTextField host;
	private JTextField port;
	private JTextField email1;
	private JTextField emailSubjectTextField;
	private JTextArea emailTextArea;
	private JPasswordField passField;
	private JPasswordField passField1;
	private JButton btnLogin;
	private JButton btnReset;
	private JButton btnReset1;
	private JButton btnLogin1;
	private JButton btnManageEmail;
	private JCheckBox passshowButton;
	private JCheckBox passshowButton1;
	/**
	 * Static, so each new page replaces it, and saveSelectedAdd reads whichever box the last
	 * constructed page created; before any page exists it is null.
	 */
	private static ListExComboBox emailComboBox;
	private static ListExComboBox anredeComboBox;
	/**
	 * Disposed by the account-management button before control passes to the terminal.
	 */
	private JDialog parentDialog;

	/**
	 * RecallInfoOptionPage
	 * 
	 * @param name
	 * @param icon
	 * @param parentDialog
	 */
	public RecallInfoOptionPage(String name, Icon icon, JDialog parentDialog) {
		// initComponents must run before showSMSSetting, because showSMSSetting writes into email1
		// and passField1, which exist only once the tabs are built.
		super(name, icon);
		this.parentDialog = parentDialog;
		initComponents();
		showSMSSetting();
	}

	/**
	 * Initialize Recall Info Option Page
	 */

	private void initComponents() {
		// The scroll pane wraps the tabbed pane returned below, which ends up holding both tab
		// panels.
		final JScrollPane scrollPane = new JScrollPane(createRecallInfoPage(this));
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * E-Mail / SMS Settings
	 */

	private Component createRecallInfoPage(AbstractDialogPage page) {
		final JPanel panel = new JPanel(new MigLayout());
		final JLabel headLabel = new JLabel("");
		panel.add(headLabel, "gaptop 10, wrap");
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);
		
		topPanel = new JPanel(new MigLayout());
		topPanel.setBackground(Color.WHITE);
		headingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		headingPanel.setBackground(Color.WHITE);
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBackground(Color.WHITE);
		headingLabel = createLabel("E-Mail Anmeldedaten");
		emailLabel = createLabel("E-Mail Konto: ");
		userLabel = createLabel("Benutzername: ");
		passLabel = createLabel("Passwort: ");
		hostLabel = createLabel("SMTP Host: ");
		portLabel = createLabel("SMTP Port: ");

		username = new JTextField(25);
		userLabel.setLabelFor(username);

		email = new JTextField(25);
		emailLabel.setLabelFor(email);

		// createComboBox already inserts a blank entry at index 0; the item listener, the reset
		// branch and the save check all treat that blank entry as having no account selected.
		emailComboBox = createComboBox();
		emailComboBox.setMinimumSize(new Dimension(330, 20));

		// The stored account list is split on the unit-separator character and empty parts are
		// skipped, so a list with two adjacent separators between a and b still yields just the
		// two entries a and b.
		String[] emails = DBHandler.getEMAILData().split("\u001F");

		if (emails.length > 0) {

			for (String mail: emails) {
				if (!mail.isEmpty()) {
					emailComboBox.addItem(mail);
				}
			}

		}

		// Initial defaults; they are overwritten as soon as the item listener loads the values
		// stored for a selected account.
		emailSubjectTextField = new JTextField("Erinnerung an bevorstehende Untersuchung ([Recallart])");
		emailSubjectTextField.setToolTipText("[Recallart] als Platzhalter für die Recallart");

		anredeComboBox = createComboBox();
		anredeComboBox.setMinimumSize(new Dimension(330, 20));
		anredeComboBox.addItem("Aus Stammdaten");
		anredeComboBox.addItem("Sehr geehrte/geehrter Frau/Herr [Nachname],");
		anredeComboBox.addItem("Hallo Frau/Herr [Nachname],");
		anredeComboBox.addItem("Liebe/Lieber Frau/Herr [Nachname],");

		emailTextArea = new JTextArea(5, 5);
		emailTextArea.setText("hiermit möchten wir Sie an Ihre bevorstehende Untersuchung ([Recallart]) erinnern.\nBitte kontaktieren Sie uns, um einen Termin zu vereinbaren: ");

		emailTextArea.setToolTipText("[Recallart] als Platzhalter für die Recallart");

		emailComboBox.addItemListener(e -> {

			if(emailComboBox.getSelectedItem() != null && !emailComboBox.getSelectedItem().toString().isEmpty()) {

				try {
					// Quotes in the account name are doubled so it stays one M string literal,
					// e.g. a"b becomes a""b; $G yields an empty string when the node does not
					// exist, which selects the fallback subject below.
					String emailSubject = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $G(^RECALL(\"EINST\",\"EMAIL\",\"" + emailComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\",\"SUBJECT\"))");

					if (!emailSubject.isEmpty()) {
						emailSubjectTextField.setText(emailSubject);
					} else {
						emailSubjectTextField.setText("Erinnerung an bevorstehende Untersuchung");
					}

					String anredeIndex = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $G(^RECALL(\"EINST\",\"EMAIL\",\"" + emailComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\",\"ANREDE\"))");

					if (!anredeIndex.isEmpty()) {
						// The stored value is the salutation index written by saveSettings, e.g. 2
						// selects the third entry beginning Hallo.
						anredeComboBox.setSelectedIndex(Integer.parseInt(anredeIndex));
					}

					// Stored text encodes line breaks as $&, the inverse of the encoding in
					// saveSettings, so a stored Zeile1$&Zeile2 shows as two lines.
					String emailText = Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "W $$getEmailText^RECALL(\"" + emailComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\")").replace("$&", "\n");

					if (!emailText.isEmpty()) {
						emailTextArea.setText(emailText);
					} else {
						emailTextArea.setText("hiermit möchten wir Sie an Ihre bevorstehende Untersuchung erinnern.\nBitte kontaktieren Sie uns, um einen Termin zu vereinbaren: ");
					}

				} catch (RemoteException | MumpsExecuteException e1) {
					// Selecting index 0 fires this listener again, which does nothing because the
					// blank entry fails the check at the top.
					Recall.evaClient.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
					// The blank entry is selected so the shown fields are not saved under this account.
					emailComboBox.setSelectedIndex(0);
				}

			}

		});

		emailComboBox.setSelectedItem(DBHandler.getSelEML());

		btnManageEmail = new JButton("E-Mail Konten verwalten");
		btnManageEmail.addActionListener(e -> {

			// The command text already ends in a carriage return, so the next line appends nothing
			// here; it only guarantees the trailing return if the text is changed.
			String command = "PRM\r2\r30\r";
			command = command + (command.charAt(command.length() - 1) != '\r' ? '\r' : "");
			// The settings dialog is closed first, then the prepared input is written to the
			// terminal and the routine is run there.
			parentDialog.dispose();

			try {
				Recall.evaClient.writeToTerminal(command);
				Recall.evaClient.executeInTerminal(Recall.uci, true, "Recall");
			} catch (IOException | MumpsExecuteException e1) {
				Recall.evaClient.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
			}

		});

		passField = new JPasswordField(20);
		passLabel.setLabelFor(passField);

		host = new JTextField(25);
		hostLabel.setLabelFor(host);

		port = new JTextField(20);
		portLabel.setLabelFor(port);

		// Both this button and btnLogin1 use mnemonic G and tooltip F9; the F9 binding below
		// clicks whichever belongs to the panel it is registered on.
		btnLogin = createJideButton("Bestätigen", Constants.OK_ICON);
		btnLogin.setMnemonic(KeyEvent.VK_G);
		btnLogin.setToolTipText("F9");

		btnReset = createJideButton("Löschen", Icons.getImageIcon("16", "actions", "edit-delete"));
		btnReset.setMnemonic(KeyEvent.VK_L);
		btnReset.setToolTipText("F5");

		passshowButton1 = new JCheckBox("", Constants.PASSSHOW_ICON);
		passshowButton1.addActionListener(this);

		passshowButton = new JCheckBox("", Constants.PASSSHOW_ICON);
		passshowButton.addActionListener(this);

		// MigLayout nogrid lets the subject field, salutation box and text area grow across the
		// panel width; the [Signatur] label only marks where the signature follows.
		final JPanel textAreaPanel = new JPanel(new MigLayout("fill, nogrid"));
		textAreaPanel.setBackground(Color.WHITE);;
		textAreaPanel.add(createLabel("E-Mail Betreff:  "));
		textAreaPanel.add(emailSubjectTextField, "grow, wrap");

		textAreaPanel.add(createLabel("E-Mail Text:"), "wrap");
		textAreaPanel.add(new JLabel("Anrede: "));
		textAreaPanel.add(anredeComboBox, "wrap");

		textAreaPanel.add(new JScrollPane(emailTextArea), "grow, wrap");

		textAreaPanel.add(new JLabel("[Signatur]"));

		topPanel.add(headingLabel, "align center, wrap");

		topPanel.add(emailLabel, "gaptop 10");
		topPanel.add(emailComboBox);
		topPanel.add(btnManageEmail, "align center, wrap");

		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(textAreaPanel, BorderLayout.CENTER);
		add(mainPanel);
		panel.add(mainPanel, "align center");
		add(panel);

		panel1 = new JPanel(new MigLayout());

		headLabel1 = new JLabel("");
		headLabel1.setFont(Constants.FONT_13);
		headLabel1.setForeground(Constants.EBACKGROUND2);
		panel1.add(headLabel1, "gaptop 2, wrap");

		if ((Recall.username.contains("user") || Recall.username.isEmpty()) || (Recall.password.contains("pass") || Recall.password.isEmpty())) {
			headLabel1.setText("<html><b><span style=\"color:#FE2B09\">&nbsp;  Hinweis:</b>&nbsp;&nbsp;" + " Um Termin Erinnerungen über SMS zu versenden, benötigen Sie einen WebSMS <br>&nbsp;&nbsp;" + " Account. Schauen Sie bitte auf unserer Homepage <b><span style=\"color:#FE2B09\">&nbsp;www.vendor.example</b>"
					+ "  oder setzen Sie sich<br>&nbsp;&nbsp;" + " mit unserem Vertrieb<b><span style=\"color:#FE2B09\">&nbsp;(0000 - 00 00 000)</b> in Verbindung, um hierfür ein Angebot zu <br>&nbsp;&nbsp;" + " erhalten und einen Account einzurichten.<br> </html>");
		} else {
			headLabel1.setText("");
		}

		mainPanel1 = new JPanel(new BorderLayout());
		mainPanel1.setBackground(Color.WHITE);
		topPanel1 = new JPanel(new MigLayout());
		topPanel1.setBackground(Color.WHITE);
		headingPanel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		headingPanel1.setBackground(Color.WHITE);
		buttonPanel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel1.setBackground(Color.WHITE);
		headingLabel1 = createLabel("WebSMS Anmeldedaten");
		emailLabel1 = createLabel("Benutzername: ");
		passLabel1 = createLabel("Passwort: ");

		email1 = new JTextField(25);
		emailLabel1.setLabelFor(email1);
		// Shows a gray placeholder when the field is left empty and clears it on focus; the
		// placeholder appears only after the first focus loss, since the field starts empty or
		// with the stored name.
		email1.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {

				if (email1.getText().equals("Benutzername eingeben")) {
					email1.setText("");
					email1.setForeground(Color.BLACK);
				}

			}

			@Override
			public void focusLost(FocusEvent e) {

				if (email1.getText().isEmpty()) {
					email1.setForeground(Color.GRAY);
					email1.setText("Benutzername eingeben");
				}

			}
		});

		passField1 = new JPasswordField(20);
		passLabel1.setLabelFor(passField1);

		btnLogin1 = createJideButton("Bestätigen", Constants.OK_ICON);
		btnLogin1.setMnemonic(KeyEvent.VK_G);
		btnLogin1.setToolTipText("F9");

		btnReset1 = createJideButton("Zurücksetzen", Constants.RESET_ICON);
		btnReset1.setMnemonic(KeyEvent.VK_Z);
		btnReset1.setToolTipText("F5");

		headingPanel1.add(headingLabel1);

		topPanel1.add(emailLabel1, "gaptop 10");;
		topPanel1.add(email1, "wrap");
		topPanel1.add(passLabel1, "gaptop 10");
		topPanel1.add(passField1, "");
		topPanel1.add(passshowButton1, "wrap");

		buttonPanel1.add(btnLogin1);
		buttonPanel1.add(btnReset1);

		mainPanel1.add(headingPanel1, BorderLayout.PAGE_START);
		mainPanel1.add(topPanel1, BorderLayout.CENTER);
		mainPanel1.add(buttonPanel1, BorderLayout.PAGE_END);
		add(mainPanel1);
		panel1.add(mainPanel1, "align center");
		add(panel1);

		// Shortcut F9 for Save button
		String keypressed = "";
		keypressed = "F9";// $NON-NLS-1$
		// Bindings use WHEN_IN_FOCUSED_WINDOW, so the keys work without focus on the button; each
		// tab panel maps F9 and F5 in its own maps to click its own buttons.
		panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keypressed);
		panel.getActionMap().put(keypressed, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				btnLogin.doClick();
			}

		});

		// Shortcut F5 for delete button
		keypressed = "F5";// $NON-NLS-1$
		panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), keypressed);
		panel.getActionMap().put(keypressed, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				btnReset.doClick();
			}
		});

		// Shortcut F9 for Save button
		keypressed = "F9";// $NON-NLS-1$
		panel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keypressed);
		panel1.getActionMap().put(keypressed, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				btnLogin1.doClick();
			}

		});

		// Shortcut F5 for reset button
		keypressed = "F5";// $NON-NLS-1$
		panel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), keypressed);
		panel1.getActionMap().put(keypressed, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				btnReset1.doClick();
			}
		});

		final JideTabbedPane tabbedPane = new JideTabbedPane(JideTabbedPane.TOP);
		tabbedPane.setOpaque(true);
		tabbedPane.addTab("E-Mail Konfiguration", Constants.SETTINGS_ICON_SMALL, panel);
		tabbedPane.addTab("SMS Konfiguration", Constants.SETTINGS_ICON_SMALL_SMS, panel1);
		tabbedPane.setBoldActiveTab(true);

		return tabbedPane;
	}

	/**
	 * Create Label
	 */
	private JLabel createLabel(String labelName) {

		JLabel label = new JLabel(labelName);
		label.setForeground(Constants.EBACKGROUND2);

		return label;

	}

	/**
	 * Event Listener for Check Box Show Password and Buttons
	 */

	@Override
	public void actionPerformed(ActionEvent e) {

		// Three separate if chains each test a different set of sources, and a single event
		// matches at most one source, so at most one branch acts.
		if (e.getSource().equals(passshowButton)) {

			if (passshowButton.isSelected()) {
				// Echo character 0 shows the typed characters in clear; setting it back to an
				// asterisk masks them again.
				passField.setEchoChar((char) 0);
			}
			else {
				passField.setEchoChar('*');
			}

		}
		else if (e.getSource().equals(passshowButton1)) {

			if (passshowButton1.isSelected()) {
				passField1.setEchoChar((char) 0);
			}
			else {
				passField1.setEchoChar('*');
			}

		}

		if (e.getSource().equals(btnLogin)) {

			// Every credential field must be filled and a non-blank account selected; otherwise
			// only the hint dialog is shown and nothing is saved.
			if (emailComboBox.getSelectedItem().equals("") || username.getText().isEmpty() || String.valueOf(passField.getPassword()).isEmpty() || host.getText().isEmpty() || port.getText().isEmpty()) {
				OkDialog.getInstance(Recall.evaClient).showDialog(RecallInfoOptionPage.this, null, 0, "Recall", "", "<html>" + "Bitte füllen Sie die leeren Felder aus." + "<br>" + "</html>");
			}
			else {
				// saving EMail Credentials in Database
				DBHandler.saveEMAIL((String) emailComboBox.getSelectedItem(), username.getText(), passField.getPassword(), host.getText(), port.getText());
				// Refresh checkbox
				passshowButton.setEnabled(!emailpassShowSetting());
				passField.setEchoChar('*');
			}

		}
		else if (e.getSource().equals(btnReset)) {

			String answer;
			// Answer 2 deletes the selected account's data and then clears the fields, answer 1
			// leaves everything as it is, and any other answer clears the fields without deleting.
			answer = JnaDialog.getInstance(Recall.evaClient).showDialog(RecallInfoOptionPage.this, null, "Recall", null, "<html>" + "Möchten Sie die ausgewählten Zugangsdaten wirklich löschen?" + "<br></html>", "2", false, null);

			if (answer.equals("2")) {
				DBHandler.delEmailDat(emailComboBox.getSelectedItem().toString());
			}

			if (answer.equals("1")) {
				return;
			}

			emailComboBox.setSelectedIndex(0);
			username.setText("");
			passField.setText("");
			host.setText("");
			port.setText("");

		}

		if (e.getSource().equals(btnLogin1)) {

			// Only empty text blocks the check; the gray placeholder text counts as filled.
			if (email1.getText().isEmpty() || String.valueOf(passField1.getPassword()).isEmpty()) {
				OkDialog.getInstance(Recall.evaClient).showDialog(RecallInfoOptionPage.this, null, 0, "Recall", "", "<html>" + "Bitte füllen Sie die leeren Felder aus." + "<br>" + "</html>");
			}
			else {

				try {

					// The shared Recall.smsClient is replaced before the check, so it holds the
					// entered credentials even when verification fails.
					Recall.smsClient = new DefaultSmsClient(email1.getText(), String.valueOf(passField1.getPassword()), "https://api.websms.com/");

					int statuscode = 0;
					//		Checking SMS user credentials are correct or not using send SMS request to default Test Number (0160188)
					String telnum = "0160188";

					// send SMS to the following recipients
					long[] recipients = { Long.parseLong(telnum) };
					String messageContent = "Hallo";

					TextMessage textMessage = new TextMessage(recipients, messageContent);

					// the maximum number of SMS credits this message should
					// consume
					int maxSmsPerMessage = 1;

					// The message is sent with the test flag set, limited to one SMS credit, and
					// serves only to see whether the credentials are accepted.
					boolean test = true;

					try {
						// API, validation and connection errors are logged and reported. statuscode
						// then stays 0 and nothing is saved.
						statuscode = Recall.smsClient.send(textMessage, maxSmsPerMessage, test);

					} catch (ApiException | ParameterValidationException | HttpConnectionException ex) {
						Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
						OkDialog.getInstance(Recall.evaClient).showDialog(RecallInfoOptionPage.this, null, 0, "Recall", "", "<html>" + "Die Anmeldedaten konnten nicht bestätigt werden." + "<br>" + "</html>");
					}

					// Only status 2000 saves; any other returned status leaves the stored data
					// unchanged and shows no message, while an exception has already shown its
					// dialog above.
					if (statuscode == 2000) {
						// If SMS credentials are correct then saving in
						// DataBase
						DBHandler.saveSMSInfo(email1.getText(), passField1.getPassword());
						// the contact dialogs send with these, not with the stored values
						Recall.username = email1.getText();
						// The reveal checkbox is enabled only when smsPassShowSetting reports no
						// stored password, mirroring showpass.
						Recall.password = String.valueOf(passField1.getPassword());
						headLabel1.setText("");
						if (smsPassShowSetting().equals(false)) {
							passshowButton1.setEnabled(true);
						}
						else {
							passshowButton1.setEnabled(false);
						}
						passField1.setEchoChar('*');

					}
					
				} catch (AuthorizationFailedException ex) {
					// AuthorizationFailedException is not caught by the inner catch, so a rejected
					// login from the client constructor or from send ends here.
					OkDialog.getInstance(Recall.evaClient).showDialog(RecallInfoOptionPage.this, null, 0, "Recall", "", "<html>" + "Bitte prüfen Sie die Anmeldedaten." + "<br>" + "</html>");
				}
				
			}

		}
		else if (e.getSource().equals(btnReset1)) {

			String answer;
			answer = JnaDialog.getInstance(Recall.evaClient).showDialog(RecallInfoOptionPage.this, null, "Recall", null, "<html>" + "Möchten Sie die Anmeldedaten wirklich zurücksetzen?" + "<br></html>", "2", false, null);

			// Same answer handling as the e-mail reset: 2 deletes and clears, 1 returns, any other
			// answer clears the fields without deleting.
			if (answer.equals("2")) {
				DBHandler.delSMSDat();
			}

			if (answer.equals("1")) {
				return;
			}

			email1.setText("");
			passField1.setText("");
			passshowButton1.setEnabled(true);
			// Clearing the credentials brings back the same hint shown at startup when no
			// credentials are stored.
			headLabel1.setText("<html><b><span style=\"color:#FE2B09\">&nbsp;  Hinweis:</b>&nbsp;&nbsp;" + " Um Termin Erinnerungen über SMS zu versenden, benötigen Sie einen WebSMS <br>&nbsp;&nbsp;" + " Account. Schauen Sie bitte auf unserer Homepage <b><span style=\"color:#FE2B09\">&nbsp;www.vendor.example</b>"
					+ "  oder setzen Sie sich<br>&nbsp;&nbsp;" + " mit unserem Vertrieb<b><span style=\"color:#FE2B09\">&nbsp;(0000 - 00 00 000)</b> in Verbindung, um hierfür ein Angebot zu <br>&nbsp;&nbsp;" + " erhalten und einen Account einzurichten.<br> </html>");

		}

	}
	
	/**
	 * Stores the current selection of the static combo box; a page must have been constructed
	 * first, since the box is created in createRecallInfoPage.
	 */
	public static void saveSelectedAdd() {
		//  saving the selected E-Mail account in Database
		DBHandler.selectedSavedEML((String) emailComboBox.getSelectedItem());
	}

	/**
	 * Show Saved Email Credentials from Data Base
	 */
	private void showSavedSetting() {

		// The returned array holds user name, password, host and port at indexes 0 to 3; when it
		// is null the fields keep their current text.
		String[] data = DBHandler.getEPData(emailComboBox.getSelectedItem().toString());

		if (data != null) {
			username.setText(data[0]);
			passField.setText(data[1]);
			host.setText(data[2]);
			port.setText(data[3]);
		}

	}

	/**
	 * Create Combo Box
	 * 
	 * @return
	 */
	private ListExComboBox createComboBox() {
		// The blank first item lets index 0 mean no account selected.
		ListExComboBox combobox = new ListExComboBox();
		final CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
		combobox.setRenderer(comboExBoxRenderer);
		combobox.setStretchToFit(true);
		combobox.addItem("");
		return combobox;
	}

	/**
	 * Show Saved SMS Credentials from Data Base
	 */
	private void showSMSSetting() {

		String s = DBHandler.getSMSData();

		if (!s.isEmpty()) {
			// The stored SMS data is split on the literal two characters $?, so a string like
			// name$?x yields name for the user field, and a second part triggers reading the
			// password through getPassword.
			String[] einstData = s.split("\\$\\?");
			if (einstData.length > 0) {
				email1.setText(einstData[0]);
			}
			if (einstData.length > 1) {
				String smspass = "";
				try {
					// If the lookup throws, the error is logged and the password field is set to
					// an empty string.
					smspass = Recall.evaClient.getEVAConnector().getPassword(Recall.evaClient.getUCI(), "^RECALL(\"\"EINST\"\",\"\"SPASS\"\")");
				} catch (MumpsExecuteException | RemoteException ex) {
					Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
				}
				passField1.setText(smspass);
			}
		}

	}

	/**
	 * Create Jide Button
	 * 
	 * @param str
	 * @param icon
	 * @return
	 */
	private JideButton createJideButton(String str, Icon icon) {

		final JideButton btn = new JideButton(str, icon);
		btn.setBackground(Color.WHITE);
		btn.setForeground(Color.BLACK);
		btn.setMargin(new Insets(8, 3, 8, 7));
		btn.setHorizontalAlignment(SwingConstants.LEFT);
		btn.addActionListener(this);
		return btn;

	}

	/**
	 * Checking Email Password
	 * 
	 * @return
	 */
	private Boolean emailpassShowSetting() {

		// The password sits at index 1, as in showSavedSetting; true only when data exists and
		// that entry is non-empty.
		String[] data = DBHandler.getEPData(emailComboBox.getSelectedItem().toString());

		return data != null && !data[1].isEmpty();

	}

	/**
	 * Checking SMS Password
	 * 
	 * @return
	 */
	private Boolean smsPassShowSetting() {

		// Returns true when the stored data has a second $?-separated part and the password lookup
		// completes without an exception; the fetched value itself does not affect the result.
		boolean spass = false;
		String s = DBHandler.getSMSData();

		if (!s.isEmpty()) {
			String[] einstData = s.split("\\$\\?");
			if (einstData.length > 1) {
				String smspass = "";
				try {
					smspass = Recall.evaClient.getEVAConnector().getPassword(Recall.evaClient.getUCI(), "^RECALL(\"\"EINST\"\",\"\"SPASS\"\")");
					spass = true;
				} catch (MumpsExecuteException | RemoteException ex) {
					Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
		}

		return spass;

	}

	/**
	 * Enable the show-password checkboxes depending on the saved passwords
	 */
	public void showpass() {

		// A stored SMS password disables its reveal checkbox and clears the sign-up hint; with
		// none stored the checkbox is enabled and the hint keeps its text.
		passshowButton.setEnabled(!emailpassShowSetting());
		if (smsPassShowSetting().equals(false)) {
			passshowButton1.setEnabled(true);
		}
		else {
			passshowButton1.setEnabled(false);
			headLabel1.setText("");
		}

	}

	@Override
	public void saveSettings() {
		
		// With the blank entry selected nothing is written; the three writes share one try, so a
		// failure in one skips the ones after it.
		if(emailComboBox.getSelectedItem() != null && !emailComboBox.getSelectedItem().toString().isEmpty()) {
			
			try {
				// quotes inside M string literals are doubled
				Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "D setEmailText^RECALL(\"" + emailComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\",\"" + emailTextArea.getText().trim().replace("\n", "$&").replace("\"", "\"\"") + "\")");
				Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "S ^RECALL(\"EINST\",\"EMAIL\",\"" + emailComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\",\"SUBJECT\")=\"" + emailSubjectTextField.getText().replace("\"", "\"\"") + "\"");
				// The salutation is stored as its index in anredeComboBox, so reordering or
				// inserting entries changes which text a stored index selects.
				Recall.evaConnector.executeCommand(Recall.evaClient.getUCI(), "S ^RECALL(\"EINST\",\"EMAIL\",\"" + emailComboBox.getSelectedItem().toString().replace("\"", "\"\"") + "\",\"ANREDE\")=\"" + anredeComboBox.getSelectedIndex() + "\"");
			} catch (RemoteException | MumpsExecuteException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
			
		}
		
	}

}
