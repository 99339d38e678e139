package de.dalredor.EVAClient.module.kim.ui;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.AccountOverviewDialog;
import de.dalredor.EVAClient.module.kim.admin.am.VersionResponse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * <p>
 * Dialog für Informationen über das KIM Plugin.
 * </p>
 */
@SuppressWarnings("serial")
public class InfoDialog extends JDialog {
		
	//**************************************************************************
	// Konstruktoren und Initialisierung
	//**************************************************************************
		
	/**
	 * Konstruktor.
	 * 
	 * @param parent Komponente relativ zu welcher der Dialog
	 * positioniert wird (siehe setLocationRelativeTo).
	 * @param title String für den Title des Dialogs.
	 */
	public InfoDialog(Component parent, String title) {
		// The dialog is created without an owner; parent is used only for positioning.
		initComponents(parent, title);
	}
		
	/**
	 * Grafische Komponenten werden initialisiert.
	 * 
	 * @param parent Komponente relativ zu welcher der Dialog
	 * positioniert wird (siehe setLocationRelativeTo).
	 * @param title String für den Title des Dialogs.
	 */
	private void initComponents(Component parent, String title) {
		// Aktion, die den Dialog schließt.
		Action exitAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Shared by the OK button and the Escape binding, so both close the dialog the
				// same way.
				dispose();
			}
		};
		// AbaLogo als Icon
		JLabel abaIconLabel = new JLabel(Icons.getImageIcon(
			"", "", "abasoftlogo"));		
		// Title-Label mit größerer Schrift.
		JLabel titleLabel = new JLabel(title);
			// Title size scales with the client's font factor and is truncated to int, e.g. a
			// factor of 1.5 gives 20 * 1.5 = 30 points.
			titleLabel.setFont(new Font("Dialog", Font.BOLD, (
				(int) (20f * KIM.evaClient.getFontSizeFactor()))));
		// Version Label.
		JLabel versionLabel = new JLabel("Version "
			+ KIM.evaClient.getVersion());
		// Copyright Label.
		JLabel copyrightLabel = new JLabel(KIM.evaClient.getCopyright());
		// Clientversion aus dem KIM-Client abfragen.
		VersionResponse versionResponse = AccountOverviewDialog.
			requestKimClientVersion();
		// Fehler, falls die Client Infos nicht abgefragt werden können.
		String kimVersionText;
		String kimHerstellerText;
		// A null response means the query returned nothing, so both rows show a fixed failure
		// message.
		if (versionResponse == null) {
			kimVersionText = "Die Version konnte nicht abgefragt werden.";
			kimHerstellerText = "Der Hersteller konnte nicht abgefragt werden.";
		} else if (versionResponse.getCode() != 0) {
			// Any non-zero code counts as an error: the response's error text fills the version
			// row and the manufacturer row stays empty.
			kimVersionText = versionResponse.getErrortext();
			kimHerstellerText = "";
		} else {
			// On success the row reads the KIM version followed by the git version in parentheses.
			kimVersionText = versionResponse.getKimVersion() + " "
				+ "(" + versionResponse.getGitVersion() + ")";
			kimHerstellerText = versionResponse.getHersteller();
		}
		// OK-Button
		JButton okButton = new JButton("OK");
			okButton.setMnemonic(KeyEvent.VK_O);
			okButton.setIcon(Icons.getSmallImageIcon
				("actions", "dialog-ok"));
			okButton.addActionListener(exitAction);
		// Client Information Panel.
		JPanel kimClientPanel = new JPanel(
			new MigLayout("insets 0", "[]10[]", ""));
			kimClientPanel.setBackground(Color.WHITE);
			// Two columns with a 10 pixel gap: bold caption left, value right, and wrap starts the
			// next pair in a new row.
			kimClientPanel.add(
				new JLabel("<html><b>Version</b></html>"), "");
			kimClientPanel.add(
				new JLabel(kimVersionText),
				"wrap");
			kimClientPanel.add(
				new JLabel("<html><b>Hersteller</b></html>"), "");
			kimClientPanel.add(
				new JLabel(kimHerstellerText),
				"wrap");
		// Liste der supporteden KIM-Dienste.
		JPanel servicePanel = new JPanel(
			new MigLayout("insets 0", "[]10[]", ""));
			// The service list is hard-coded, not queried from the client; every entry reads the
			// same "Versand und Empfang".
			servicePanel.setBackground(Color.WHITE);
			servicePanel.add(
				new JLabel("<html><b>eArztbrief</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
			servicePanel.add(
				new JLabel("<html><b>eNachricht</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
			servicePanel.add(
				new JLabel("<html><b>1ClickAbrechnung</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
			servicePanel.add(
				new JLabel("<html><b>DALE-UV</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
			servicePanel.add(
				new JLabel("<html><b>eDMP</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
			servicePanel.add(
				new JLabel("<html><b>eHKS</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
			servicePanel.add(
				new JLabel("<html><b>QSPB (oKFE)</b></html>"), "");
			servicePanel.add(
				new JLabel("Versand und Empfang"),
				"wrap");
		// Info Panel.
		JPanel infoPanel = new JPanel(new MigLayout("", "[]10[]", ""));
			infoPanel.setBackground(Color.WHITE);
			infoPanel.add(titleLabel, "wrap");
			infoPanel.add(versionLabel, "wrap");
			infoPanel.add(copyrightLabel, "wrap 10");
			// span and growx stretch the separator across all columns; wrap 10 leaves a 10 pixel
			// gap before the next row.
			infoPanel.add(new JSeparator(), "span, growx, wrap 10");
			infoPanel.add(
				new JLabel("KIM-Clientmodul:"), "wrap 10");
			infoPanel.add(kimClientPanel, "split 2");
			infoPanel.add(new JSeparator(), "span, growx, wrap 10");
			infoPanel.add(
				new JLabel("Die folgenden KIM-Dienste werden "
				+ "unterst\u00fctzt:"),
				"wrap 10");
			infoPanel.add(servicePanel, "split 2");
		// Button Panel.
		JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
			buttonPanel.setBackground(Color.WHITE);
			buttonPanel.add(new JSeparator(),
				"span, growx, wrap, gapbottom 5");
			buttonPanel.add(okButton, "center");
		// Dialog.
		setTitle(title + " - Informationen");
		setIconImage(Icons.getImageIcon("16", "status",
			"dialog-information").getImage());
		setModal(true);
		// The window close button disposes the dialog, matching OK and Escape.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The content pane switches to MigLayout so the north and south dock constraints below
		// apply; the separator and logo fill the grid between them.
		setLayout(new MigLayout());
		setResizable(false);
		getContentPane().setBackground(Color.WHITE);
		add(infoPanel, "north");
		add(new JSeparator(), "span, growx, wrap, gaptop 5, gapbottom 5");
		add(abaIconLabel, "center, wrap");
		add(buttonPanel, "south");		
		rootPane.setBackground(Color.WHITE);
		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
			(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		// Escape in any focused child triggers the same exitAction as the OK button.
		rootPane.getActionMap().put("ESC", exitAction);
		pack();
		// Called after pack, since centering relative to parent uses the packed size.
		setLocationRelativeTo(parent);
		okButton.requestFocusInWindow();
		setVisible(true);
	}
}
