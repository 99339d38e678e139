/*
 * Edits the general parameters of the radiology services module: three J/N flags and an optional
 * password. initComponents loads the flags with GetAllgemeinePRM and the password through the
 * connector's getPassword, and sets up the checkbox, field and button states that follow from
 * them. saveSettings writes the password through setPassword when protection is checked. Otherwise
 * it appends an empty PASS entry to the flag string that SpeichereAllgemeinePRM stores.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.dialogs.PasswordInputDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

public class AllgemeinOptionPage extends OptionPage {

	private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
	private JPanel mainPanel, centerPanel;
	private JCheckBox untendewflowozCB, worklist4CB, noqcwarnCB, passwordCheckBox;
	private Map<String, String> prmMap;
	private JPasswordField passwordField;

	public AllgemeinOptionPage(String name, Icon icon) {
		super(name, icon);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		mainPanel = new JPanel(new BorderLayout());
		centerPanel = new JPanel(new MigLayout("nogrid,gap 10"));
		prmMap = createPrmMap();
		// create checkboxes
		worklist4CB = new JCheckBox("DICOM Worklist-Auftrag vor Leistungsauswahl generieren",
				prmMap.get("WORKLIST4") != null ? prmMap.get("WORKLIST4").equals("J") : false);
		// Only the value "J" checks a box, so a missing key or any other value leaves it
		// unchecked.
		noqcwarnCB = new JCheckBox("Keine Warnung bei Leistungen ohne QC",
				prmMap.get("NOQCWARN") != null ? prmMap.get("NOQCWARN").equals("J") : false);
		untendewflowozCB = new JCheckBox("Unt-Ende in Workflow auch ohne Ziffernabrechnung setzen",
				prmMap.get("UNTENDEWFLOWOZ") != null ? prmMap.get("UNTENDEWFLOWOZ").equals("J") : false);

		String password = "";

		try {
			// If reading fails, password stays "" and the page behaves as if no password were set.
			password = evaClient.getEVAConnector().getPassword(evaClient.getUCI(),
					"^RLPRM(\"\"ALLG\"\",\"\"PASS\"\")");
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}

		passwordCheckBox = new JCheckBox("Parameter mit Passwort schützen");
		// With a stored password, the protection box is checked but locked, and the field and
		// "show" box are disabled. The password can then only be changed or removed through the
		// change button.
		passwordCheckBox.setEnabled(password.isEmpty());
		passwordCheckBox.setSelected(!password.isEmpty());
		passwordField = new JPasswordField(password);
		passwordField.setEnabled(passwordCheckBox.isSelected() && passwordCheckBox.isEnabled());
		JButton changePasswordButton = new JButton("Passwort ändern");
		changePasswordButton.setEnabled(!password.isEmpty());
		JCheckBox showPasswordCheckBox = new JCheckBox("Passwort anzeigen");
		showPasswordCheckBox.setEnabled(passwordCheckBox.isSelected() && passwordCheckBox.isEnabled());

		passwordCheckBox.addItemListener(e -> {
			passwordField.setEnabled(passwordCheckBox.isSelected());
			showPasswordCheckBox.setEnabled(passwordCheckBox.isSelected());
		});
		showPasswordCheckBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// An echo char of 0 makes JPasswordField show the text as plain characters.
				passwordField.setEchoChar((char) 0);
			} else {
				passwordField.setEchoChar('*');
			}
		});
		// This is an effectively final copy, so the lambda below can compare against the password
		// loaded when the page was built.
		final String finalPassword = password;
		changePasswordButton.addActionListener(e -> {
			if (passwordField.getPassword() != null) {
				// The new password is asked for only when the check against the loaded password
				// succeeds.
				if (new PasswordDialog(evaClient).showDialog(evaClient.getMainFrame(), null,
						finalPassword.toCharArray(), "Radiologieleistung Parameter", "Passwort ändern",
						"Um das Passwort zu ändern, geben Sie bitte zuerst das aktuelle Passwort ein")) {
					PasswordInputDialog newPasswordDialog = new PasswordInputDialog(evaClient);
					String newPassword = newPasswordDialog.showDialog(evaClient.getMainFrame(), null,
							"Radiologieleistung Parameter", "Passwort ändern", "Bitte geben Sie ein neues Passwort ein.");
					if (newPassword != null && !newPassword.isEmpty()) {
						// The protection box stays checked, so the next saveSettings writes this
						// password through setPassword.
						passwordField.setText(newPassword);
						showPasswordCheckBox.setEnabled(true);
						changePasswordButton.setEnabled(false);
					} else if (newPassword != null && newPassword.isEmpty()) {
						// An empty new password unchecks protection, so saveSettings sends the
						// empty PASS entry instead. A cancelled dialog (null) changes nothing.
						passwordField.setText(""); // NOSONAR
						passwordCheckBox.setEnabled(true);
						passwordCheckBox.setSelected(false);
						changePasswordButton.setEnabled(false);
					}
				}
			}
		});

		// add components
		centerPanel.add(worklist4CB, "wrap");
		centerPanel.add(noqcwarnCB, "wrap");
		centerPanel.add(untendewflowozCB, "wrap");
		centerPanel.add(passwordCheckBox);
		centerPanel.add(passwordField, "w 150, wrap");
		centerPanel.add(changePasswordButton);
		centerPanel.add(showPasswordCheckBox);
		// add to panel
		mainPanel.add(centerPanel, BorderLayout.CENTER);

		add(mainPanel);
	}

	/**
	 * If the call fails, the map is returned empty, so all flags load as unchecked.
	 */
	private Map<String, String> createPrmMap() {
		Map<String, String> map = new HashMap<String, String>();

		String command = "W $$GetAllgemeinePRM^RLV2()";
		try {
			String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			String[] parameter = returnString.split("\\$SPLIT\\?");
			for (String par : parameter) {
				String[] parameterSplit = par.split("\\$\\?");
				String key = parameterSplit[0];
				String value = parameterSplit.length > 1 ? parameterSplit[1] : "";
				map.put(key, value);
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.SEVERE, null, ex);
		}
		return map;
	}

	@Override
	public void saveSettings() {
		super.saveSettings();

		// The null check covers a call before initComponents, when no components exist yet.
		if (worklist4CB != null) {
			String saveString = "WORKLIST4$?" + (worklist4CB.isSelected() ? "J" : "N") + "$SPLIT?";
			saveString += "NOQCWARN$?" + (noqcwarnCB.isSelected() ? "J" : "N") + "$SPLIT?";
			saveString += "UNTENDEWFLOWOZ$?" + (untendewflowozCB.isSelected() ? "J" : "N");

			// For example, unchecked flags without protection give
			// "WORKLIST4$?N$SPLIT?NOQCWARN$?N$SPLIT?UNTENDEWFLOWOZ$?N$SPLIT?PASS$?".
			boolean setPassword = passwordCheckBox.isSelected() && passwordField.getPassword() != null;
			if (setPassword) {
				try {
					evaClient.getEVAConnector().setPassword(evaClient.getUCI(), "^RLPRM(\"\"ALLG\"\",\"\"PASS\"\")",
							passwordField.getPassword());
				} catch (MumpsExecuteException | RemoteException ex) {
					// A failed password write is only logged, and the flags below are still saved.
					evaClient.getLogger().log(Level.SEVERE, null, ex);
				}
			} else {
				// empty PASS entry clears the stored password
				saveString += "$SPLIT?PASS$?";
			}

			String command = "D SpeichereAllgemeinePRM^RLV2(\"" + saveString + "\")";

			if (!saveString.isEmpty()) {
				try {
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				} catch (RemoteException | MumpsExecuteException ex) {
					evaClient.getLogger().log(Level.SEVERE, null, ex);
				}
			}
		}
	}
}
