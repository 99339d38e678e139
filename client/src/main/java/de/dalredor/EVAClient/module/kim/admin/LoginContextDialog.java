/*
 * Builds and shows a modal form for adding or editing one KIM login context ("Aufrufkontext") of
 * an account. In add mode it fills in fixed port defaults and configuration values from
 * AccountOverviewDialog; in edit mode it fills in the stored values of the given context. On save
 * it copies every field into a new LoginContext, asks whether the context is meant for sending
 * eAU, and passes everything to LoginContextOverviewDialog.insertLoginContext. An empty or
 * "ERROR&&" result shows an error and keeps the form open. Any other result reloads the account's
 * contexts, rebuilds the overview table and closes the dialog.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Aufrufkontext anlegen oder bearbeiten.
 *
 */
public class LoginContextDialog extends JDialog {

	/**
	 * Constructor.
	 */
	public LoginContextDialog() {
		// The main frame is the owner, and true makes the dialog modal, so the setVisible call at
		// the end of showComponents blocks its caller until the dialog is disposed.
		super(KIM.evaClient.getMainFrame(), true);
		// Closing the window only disposes it, so nothing is saved and the overview table is left
		// unchanged.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Show formular for login context creation.
	 * 
	 * @param loginContext
	 *            loginContext that should be edited or <code>null</code> if a
	 *            new login context should be created
	 * @param ctxIndex
	 *            index of the loginContext
	 * @param account
	 *            account the login context belongs to
	 */
	public void showComponents(LoginContext loginContext, int ctxIndex, Account account) {

		// A null loginContext selects add mode; the title and the prefill block further down both
		// branch on this same test.
		String title;
		if(loginContext == null) {
			title = "Aufrufkontext hinzufügen";
		} else {
			title = "Aufrufkontext bearbeiten";
		}
		this.setTitle(title);

		// get font size factor
		float skalierung = KIM.evaClient.getFontSizeFactor();

		// This size is applied only to the workplace label and combo box; with a factor of 1.5 it
		// comes to 375 x 45 pixels, since the cast truncates.
		Dimension inputDimension = new Dimension((int)(250*skalierung), (int)(30*skalierung));

		/*
		 * GUI init
		 */
		JLabel lblUsername = new JLabel("KIM-Mailadresse:");
		JTextField txfUsername = new JTextField(account.getUsername());
		// The address is shown read-only and is not copied into the saved context.
		txfUsername.setEnabled(false);

		JLabel lblClientmodul = new JLabel("Clientmodul");
		// Section headings scale with the font factor, for example 14 * 1.5 gives 21 point.
		lblClientmodul.setFont(new Font("Calibri", Font.BOLD, (int)(14*skalierung)));

		JLabel lblClientmodulIpAddress = new JLabel("IP-Adresse:");
		JTextField txfClientmodulIpAddress = new JTextField();

		JLabel lblClientmodulSmtpPort = new JLabel("SMTP-Port:");
		JTextField txfClientmodulSmtpPort = new JTextField();

		JLabel lblClientmodulPop3Port = new JLabel("POP3-Port:");
		JTextField txfClientmodulPop3Port = new JTextField();

		JLabel lblMailserver = new JLabel("Mailserver");
		lblMailserver.setFont(new Font("Calibri", Font.BOLD, (int)(14*skalierung)));

		JLabel lblMailserverDomain = new JLabel("Domain:");
		JTextField txfMailserverDomain = new JTextField();

		JLabel lblMailserverSmtpPort = new JLabel("SMTP-Port:");
		JTextField txfMailserverSmtpPort = new JTextField();

		JLabel lblMailserverPop3Port = new JLabel("POP3-Port:");
		JTextField txfMailserverPop3Port = new JTextField();

		JLabel lblKartenKontext = new JLabel("Karten-Kontext");
		lblKartenKontext.setFont(new Font("Calibri", Font.BOLD, (int)(14*skalierung)));

		JLabel lblWorkplaceId = new JLabel("Arbeitsplatz-Id:");
		lblWorkplaceId.setMinimumSize(inputDimension);
		ListExComboBox cmbWorkplaceId = new ListExComboBox();
		// Editable, so a workplace id can be typed in addition to the listed entries: empty,
		// "KIM-CM" and each number from getListEIO as text.
		cmbWorkplaceId.setEditable(true);
		cmbWorkplaceId.addItem("");
		cmbWorkplaceId.addItem("KIM-CM");
		for(Integer eio : AccountOverviewDialog.getListEIO()) {
			cmbWorkplaceId.addItem(eio.toString());
		}
		cmbWorkplaceId.setMinimumSize(inputDimension);

		JLabel lblMandantId = new JLabel("Mandanten-Id:");
		ListExComboBox cmbMandantId = new ListExComboBox();

		cmbMandantId.addItem("");
		for(String mandant : AccountOverviewDialog.getListAllMandantIds()) {
			cmbMandantId.addItem(mandant);
			// Preselects the account's own mandant id when it is among the listed ids.
			if(mandant.equals(account.getMandantId()))
				cmbMandantId.setSelectedItem(mandant);
		}

		JLabel lblClientSystemId = new JLabel("Clientsystem-Id:");
		JTextField txfClientSystemId = new JTextField();

		JLabel lblUserId = new JLabel("Kartenhaltername:");
		ListExComboBox cmbUserId = new ListExComboBox();
		cmbUserId.addItem("");
		cmbUserId.addItem(account.getUserId());
		cmbUserId.setSelectedItem(account.getUserId());
		// Offers only an empty entry and the account's user id, which is preselected; being
		// editable, any other name can be typed.
		cmbUserId.setEditable(true);

		/*
		 * Prefill fields with defaults or with the values of the edited login context
		 */
		if(loginContext == null) {
			// Add mode: clientmodul IP and mail server domain come from the account overview's
			// configuration, and the ports and ids are fixed defaults.
			txfClientmodulIpAddress.setText(AccountOverviewDialog.getKimClientmodulIP());
			txfClientmodulSmtpPort.setText("11465");
			txfClientmodulPop3Port.setText("11995");
			txfMailserverDomain.setText(AccountOverviewDialog.getMailserverDomain());
			txfMailserverSmtpPort.setText("465");
			txfMailserverPop3Port.setText("995");
			cmbWorkplaceId.setSelectedItem("KIM-CM");
			txfClientSystemId.setText("EVA");
		} else {
			// If Clientmodul IP Address is not defined in context, fill with value of KIM Config
			String oldValue = loginContext.getClientmodulIpAddress();
			// A stored IP that is null or empty falls back to the configured clientmodul IP; the
			// other fields below take their stored values as they are.
			if(oldValue == null || "".equals(oldValue)) {
				txfClientmodulIpAddress.setText(AccountOverviewDialog.getKimClientmodulIP());
			} else {
				txfClientmodulIpAddress.setText(oldValue);
			}
			
			txfClientmodulSmtpPort.setText(loginContext.getClientmodulSmtpPort());
			
			txfClientmodulPop3Port.setText(loginContext.getClientmodulPop3Port());
			txfMailserverDomain.setText(loginContext.getMailserverDomain());
			txfMailserverSmtpPort.setText(loginContext.getMailserverSmtpPort());
			txfMailserverPop3Port.setText(loginContext.getMailserverPop3Port());
			cmbWorkplaceId.setSelectedItem(loginContext.getWorkplaceId());
			cmbMandantId.setSelectedItem(loginContext.getMandantId());
			txfClientSystemId.setText(loginContext.getClientSystemId());
			cmbUserId.setSelectedItem(loginContext.getUserId());
		}

		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();
		formPanel.setLayout(gridBag);

		// Rand um die gesamte innere Componente wird gesetzt
		int borderwidth = (int)(5*skalierung);
		// Equal outer margin on all four sides, for example 5 * 1.5 truncates to 7 pixels.
		EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
		formPanel.setBorder(eb);

		// Abstand im Inneren des Gitters
		int inset = (int)(2*skalierung);

		// One constraints object is reused for every cell; each field set below stays in force
		// until it is changed, so gridwidth must be put back to 1 after every two-column heading.
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);
		constr.weightx = 1;
		constr.fill = GridBagConstraints.BOTH;

		// Each label uses row and its field uses row++, which puts both on one line and then moves
		// down; headings use row++ alone. Traced: username on row 0, "Clientmodul" on 1, IP on 2,
		// and so on down to the cardholder row.
		int row = 0;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblUsername, constr);
		formPanel.add(lblUsername, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfUsername, constr);
		formPanel.add(txfUsername, constr);

		constr.gridx = 0;
		constr.gridy = row++;
		// Headings span both the label and the field column.
		constr.gridwidth = 2;
		gridBag.setConstraints(lblClientmodul, constr);
		formPanel.add(lblClientmodul, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblClientmodulIpAddress, constr);
		formPanel.add(lblClientmodulIpAddress, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfClientmodulIpAddress, constr);
		formPanel.add(txfClientmodulIpAddress, constr);

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblClientmodulSmtpPort, constr);
		formPanel.add(lblClientmodulSmtpPort, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfClientmodulSmtpPort, constr);
		formPanel.add(txfClientmodulSmtpPort, constr);

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblClientmodulPop3Port, constr);
		formPanel.add(lblClientmodulPop3Port, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfClientmodulPop3Port, constr);
		formPanel.add(txfClientmodulPop3Port, constr);

		constr.gridx = 0;
		constr.gridy = row++;
		constr.gridwidth = 2;
		gridBag.setConstraints(lblMailserver, constr);
		formPanel.add(lblMailserver, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblMailserverDomain, constr);
		formPanel.add(lblMailserverDomain, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfMailserverDomain, constr);
		formPanel.add(txfMailserverDomain, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblMailserverSmtpPort, constr);
		formPanel.add(lblMailserverSmtpPort, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfMailserverSmtpPort, constr);
		formPanel.add(txfMailserverSmtpPort, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblMailserverPop3Port, constr);
		formPanel.add(lblMailserverPop3Port, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfMailserverPop3Port, constr);
		formPanel.add(txfMailserverPop3Port, constr);

		constr.gridx = 0;
		constr.gridy = row++;
		constr.gridwidth = 2;
		gridBag.setConstraints(lblKartenKontext, constr);
		formPanel.add(lblKartenKontext, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblWorkplaceId, constr);
		formPanel.add(lblWorkplaceId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbWorkplaceId, constr);
		formPanel.add(cmbWorkplaceId, constr);

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblMandantId, constr);
		formPanel.add(lblMandantId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbMandantId, constr);
		formPanel.add(cmbMandantId, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblClientSystemId, constr);
		formPanel.add(lblClientSystemId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfClientSystemId, constr);
		formPanel.add(txfClientSystemId, constr);

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblUserId, constr);
		formPanel.add(lblUserId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbUserId, constr);
		formPanel.add(cmbUserId, constr);

		/*
		 * Button panel
		 */
		JButton btnSpeichern = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));

		JButton btnAbbrechen = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		// This must stay the first listener on the cancel button, because the Enter binding below
		// calls listener index 0.
		btnAbbrechen.addActionListener(e -> dispose());

		// Pressing Enter while the cancel button has focus runs the same close action as a click.
		btnAbbrechen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbbrechen.getActionMap().put("ENTER", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				btnAbbrechen.getActionListeners()[0].actionPerformed(e);
			}
		});

		// Save handler; it reads the fields at click time, so edits made after the prefill are
		// what get stored.
		btnSpeichern.addActionListener(e -> {
			// Prepare login data object
			LoginContext ctx = new LoginContext();
			// Text fields are trimmed; the combo values below are stored exactly as selected or
			// typed.
			ctx.setClientmodulIpAddress(txfClientmodulIpAddress.getText().trim());
			ctx.setClientmodulSmtpPort(txfClientmodulSmtpPort.getText().trim());
			ctx.setClientmodulPop3Port(txfClientmodulPop3Port.getText().trim());
			// The konnektor id is always stored as an empty string by this form.
			ctx.setKonnektorId("");
			ctx.setMailserverDomain(txfMailserverDomain.getText().trim());
			ctx.setMailserverSmtpPort(txfMailserverSmtpPort.getText().trim());
			ctx.setMailserverPop3Port(txfMailserverPop3Port.getText().trim());
			ctx.setMandantId((String)cmbMandantId.getSelectedItem());
			ctx.setClientSystemId(txfClientSystemId.getText().trim());
			ctx.setWorkplaceId((String)cmbWorkplaceId.getSelectedItem());
			ctx.setUserId((String)cmbUserId.getSelectedItem());

			boolean eauContext = false;

			// Show dialog if login context should be used for sending eAU
			String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(null, null,
					"KIM", "Benutzerkonto erstellen", "Soll dieser KIM-Aufrufkontext zum Versenden von eAU verwendet werden?",
					"2",
					false, null);
			// Only the answer "2" marks the context for eAU; every other answer leaves eauContext
			// false.
			if("2".equals(answer)) {
				eauContext = true;
			}

			// ctxIndex and the account index tell the insert call where the context belongs; the
			// clientmodul HTTP port comes from the account overview's configuration.
			String result = LoginContextOverviewDialog.insertLoginContext(KIM.evaConnector, KIM.uci, ctx, ctxIndex,
					account.getIndex(), AccountOverviewDialog.getKimClientmodulHttpPort(), eauContext);

			// Display output to the user
			if(result == null || "".equals(result)) {
				// A null or empty result means an unexpected failure; returning without dispose
				// keeps the form open with the user's entries.
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
						"Benutzerkonto erstellen",
						"Beim Schreiben des Aufrufkontexts in die Datenbank ist ein unerwarteter Fehler aufgetreten.");
				return;
			} else {
				// The message after the marker is shown as HTML, for example "ERROR&&Port belegt"
				// shows "Port belegt" below the error line.
				if(result.startsWith("ERROR&&")) {
					EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
							"Benutzerkonto erstellen",
							"<html>Beim Schreiben des Aufrufkontexts in die Datenbank ist ein Fehler aufgetreten:<br>"
									+ result.split("ERROR&&")[1] + "</html>");
					// Same as above: the dialog stays open so the user can correct the input and
					// save again.
					return;
				} else {
					// read in login context informations
					LoginContextOverviewDialog.readLoginContextInformation(account);

					// refresh table display
					LoginContextOverviewDialog
							.setTableModelLoginContexts(LoginContextOverviewDialog.createLoginContextTableModel());
					// The context list is reloaded first, then a fresh table model is built from
					// it and set on the overview table, so the new or edited context becomes
					// visible.
					LoginContextOverviewDialog.getTableLoginContexts()
							.setModel(LoginContextOverviewDialog.getTableModelLoginContexts());

				}
			}
			// Only reached after a successful insert.
			dispose();
		});

		JPanel buttonPanel = new JPanel();

		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbbrechen);

		/*
		 * Assemble components on dialog
		 */
		this.setLayout(new BorderLayout());
		this.add(formPanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);
		// pack sizes the window from the scaled preferred sizes before it is centred on the main
		// frame.
		this.pack();
		this.setLocationRelativeTo(KIM.evaClient.getMainFrame());
		// Because the dialog is modal, this call returns only after dispose, whether from save,
		// cancel or closing the window.
		this.setVisible(true);

	}

}
