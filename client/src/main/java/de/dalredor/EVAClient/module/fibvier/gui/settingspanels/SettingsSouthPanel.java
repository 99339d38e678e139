package de.dalredor.EVAClient.module.fibvier.gui.settingspanels;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * Diese Klasse ist die Repräsentation des Panels der Settings-Ansicht in Süd-Position.
 * 
 * 
 */
public class SettingsSouthPanel extends JPanel {

	private JideButton saveButton;
	private JideButton cancelButton;

	/**
	 * Verweis auf den FIBDialog. <br>
	 * Ueber diesen FIBDialog werden die Einstellungen gespeichert bzw. wird
	 * zurueck zur Hauptansicht gewechselt.
	 */
	private final FIBDialog dialog;

	public SettingsSouthPanel(final FIBDialog dialog) {
		super(new FlowLayout(FlowLayout.CENTER));
		this.dialog = dialog;
		init();
	}

	private void init() {

		setBackground(Color.WHITE);
		saveButton = new JideButton("Einstellungen speichern");
		// The mnemonics S and Z match the initial letters of "speichern" and "Zurück".
		saveButton.setMnemonic(java.awt.event.KeyEvent.VK_S);
		saveButton.setIcon(FibConstants.saveIcon);
		saveButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
		// The dialog does both the saving and the switch back; this panel keeps no settings of its
		// own.
		saveButton.addActionListener(e -> dialog.updateSettings());

		cancelButton = new JideButton("Zur\u00fcck");
		cancelButton.setMnemonic(java.awt.event.KeyEvent.VK_Z);
		cancelButton.setIcon(FibConstants.goBackIcon);
		cancelButton.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
		cancelButton.addActionListener(e -> dialog.switchFromSettingsToMainPanel());
		add(saveButton);
		add(cancelButton);
	}

	/**
	 * doClick fires the same action listener as a real click, so saving always goes through
	 * dialog.updateSettings.
	 */
	public void clickSaveButton() {
		saveButton.doClick();
	}
}
