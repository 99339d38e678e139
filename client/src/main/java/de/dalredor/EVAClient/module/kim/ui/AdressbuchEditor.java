/*
 * Modal dialog that creates or edits one KIM address book entry of an EVAUeberweisenderArzt. The
 * constructor only stores the entry and picks the title. initComponents must be called next: it
 * builds the form, fills it from the entry and shows the dialog, which blocks until it is
 * disposed. On save, a missing entry is first created through evaConnector.executeCommand, then
 * every field is written with VZDSucheDialog.updateUA. After initComponents returns, callers read
 * isSaved to learn whether that write succeeded.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class AdressbuchEditor extends JDialog {
	/**
	 * Entry being edited, where null means a new entry. The save handler replaces it with the
	 * newly created entry, so a retry after a failed update reuses that id instead of creating
	 * another.
	 */
	private EVAUeberweisenderArzt uArzt;
	/**
	 * True only after updateUA returned a non-error result; it is reset at the start of
	 * initComponents.
	 */
	private boolean saved;
	
	public AdressbuchEditor(EVAUeberweisenderArzt uArzt) {
		// Modal with the main frame as owner, so setVisible(true) in initComponents blocks the
		// caller until dispose.
		super(KIM.evaClient.getMainFrame(), true);
		
		this.uArzt = uArzt;
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if(uArzt == null) {
			setTitle("Neuen KIM-Adressbuch-Eintrag anlegen");
		} else {
			setTitle("KIM-Adressbuch-Eintrag bearbeiten");
		}
	}

	/**
	 * Erstellt die Komponenten des Dialogs und zeigt ihn an.
	 */
	public void initComponents() {
		saved = false;

		// All inputs share one preferred size scaled by the font factor, e.g. a factor of 1.5
		// gives 450 x 45 pixels.
		float skalierung = KIM.evaClient.getFontSizeFactor();
		Dimension inputDimension = new Dimension((int)(300.0f * skalierung), (int)(30.0f * skalierung));
		
		JLabel lblNachname = new JLabel("Nachname");
		JTextField txfNachname = new JTextField();
		txfNachname.setPreferredSize(inputDimension);
		JLabel lblVorname = new JLabel("Vorname");
		JTextField txfVorname = new JTextField();
		txfVorname.setPreferredSize(inputDimension);
		JLabel lblTitel = new JLabel("Titel");
		JTextField txfTitel = new JTextField();
		txfTitel.setPreferredSize(inputDimension);
		JLabel lblStraHau = new JLabel("Straße Hausnummer");
		JTextField txfStraHau = new JTextField();
		txfStraHau.setPreferredSize(inputDimension);
		JLabel lblPlzUndOrt = new JLabel("PLZ Ort");
		JTextField txfPlzUndOrt = new JTextField();
		txfPlzUndOrt.setPreferredSize(inputDimension);
		JLabel lblFachrichtung = new JLabel("Fachrichtung");
		JTextField txfFachrichtung = new JTextField();
		txfFachrichtung.setPreferredSize(inputDimension);
		JLabel lblBSNR = new JLabel("BSNR");
		JTextField txfBSNR = new JTextField();
		txfBSNR.setPreferredSize(inputDimension);
		JLabel lblKimAdresse = new JLabel("KIM-Mailadresse");
		JTextField txfKimAdresse = new JTextField();
		txfKimAdresse.setPreferredSize(inputDimension);
		JLabel lblVersandweg = new JLabel("Bevorzugter Versandweg");
		ListExComboBox cmbVersandweg = new ListExComboBox();
		cmbVersandweg.setPreferredSize(inputDimension);
		// The blank first item lets an entry have no preferred channel; new entries default to KIM
		// below.
		cmbVersandweg.addItem("");
		cmbVersandweg.addItem("Papier");
		cmbVersandweg.addItem("Fax");
		cmbVersandweg.addItem("KVConnect");
		cmbVersandweg.addItem("KIM");
		
		if(uArzt == null) {
			cmbVersandweg.setSelectedItem("KIM");
		} else {
			// Each getter gets an empty-string argument, and any remote or MUMPS failure aborts
			// the whole read.
			try {
				txfNachname.setText(uArzt.getNachname(""));
				txfVorname.setText(uArzt.getVorname(""));
				txfTitel.setText(uArzt.getTitel(""));
				txfFachrichtung.setText(uArzt.getFachrichtung());
				txfStraHau.setText(uArzt.getStrasse(""));
				txfPlzUndOrt.setText(uArzt.getPlzUndOrt(""));
				txfFachrichtung.setText(uArzt.getFachrichtung());
				txfBSNR.setText(uArzt.getBSNR(""));
				txfKimAdresse.setText(uArzt.getKIMMail(""));
				cmbVersandweg.setSelectedItem(uArzt.getBevorzugterVersandweg(""));
			} catch(RemoteException | MumpsExecuteException ex) {
				String message = "Fehler beim Lesen der Adressdaten: " + ex.getMessage();
				KIM.logger.log(Level.SEVERE, message, ex);
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Suche im Adressbuch", message);
				// Returning here skips building and showing the dialog, so it never appears and
				// isSaved stays false.
				return;
			}
		}
		
		// Each label and its field share one row; wrap starts the next row.
		JPanel formPanel = new JPanel(new MigLayout());
		formPanel.add(lblNachname);
		formPanel.add(txfNachname, "wrap");
		formPanel.add(lblVorname);
		formPanel.add(txfVorname, "wrap");
		formPanel.add(lblTitel);
		formPanel.add(txfTitel, "wrap");
		formPanel.add(lblFachrichtung);
		formPanel.add(txfFachrichtung, "wrap");
		formPanel.add(lblStraHau);
		formPanel.add(txfStraHau, "wrap");
		formPanel.add(lblPlzUndOrt);
		formPanel.add(txfPlzUndOrt, "wrap");
		formPanel.add(lblBSNR);
		formPanel.add(txfBSNR, "wrap");
		formPanel.add(lblKimAdresse);
		formPanel.add(txfKimAdresse, "wrap");
		formPanel.add(lblVersandweg);
		formPanel.add(cmbVersandweg);

		// Dialogbuttons
		JButton cancelButton =  new JButton("Schließen",
			Icons.getSmallImageIcon("actions", "dialog-cancel"));
		final JButton saveButton =  new JButton("Speichern",
			Icons.getSmallImageIcon("actions", "dialog-ok-apply"));

		// Buttons mit ActionListener ausstatten
		cancelButton.addActionListener((ActionEvent e) -> {
			dispose();
		});
		// fuer Enter-Druck Button "Schliessen" verwenden
		cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		cancelButton.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index 0 is the lambda registered above, so Enter acts like a click on Schließen.
				cancelButton.getActionListeners()[0].actionPerformed(e);
			}					
		});

		saveButton.addActionListener((ActionEvent e) -> {
			// Wenn es aktuell keinen UArzt-Eintrag gibt, muss ein neuer Eintrag angelegt werden
			if(uArzt == null) {
				try {
					// The command returns the new entry's id as text. Non-numeric output raises
					// NumberFormatException and is reported like a remote failure, and no update
					// follows.
					String idString = KIM.evaConnector.executeCommand(KIM.uci, "W $$enterNewUA^KIMAM(\"" + KIM.uci + "\")");
					long id = Long.parseLong(idString);
					uArzt = new EVAUeberweisenderArzt(KIM.evaConnector, KIM.uci, id);
				} catch(RemoteException | MumpsExecuteException | NumberFormatException anlegenEx) {
					String anlegenMessage = "Fehler beim Anlegen des Adressbucheintrags: " + anlegenEx.getMessage();
					KIM.logger.log(Level.SEVERE, null, anlegenEx);
					EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Eintrag ins Adressbuch", anlegenMessage);
					return;
				}
			}
			
			String nachname = txfNachname.getText().trim();
			String vorname = txfVorname.getText().trim();
			String titel = txfTitel.getText().trim();
			String strasse = txfStraHau.getText().trim();
			String plzUndOrt = txfPlzUndOrt.getText().trim();
			String fachrichtung = txfFachrichtung.getText().trim();
			String bsnr = txfBSNR.getText().trim();
			String kimAdresse = txfKimAdresse.getText().trim();
			Object versandwegObject = cmbVersandweg.getSelectedItem();
			String versandweg;
			// No selection is stored as an empty string, the same as the blank item.
			if(versandwegObject == null) {
				versandweg = "";
			} else {
				versandweg = versandwegObject.toString().trim();
			}

			long id = uArzt.getID();
			// updateUA signals an unexpected failure with null and a reported error with a string
			// starting with ERROR&&; anything else counts as success.
			String rval = VZDSucheDialog.updateUA(String.valueOf(id), nachname, vorname, titel, strasse, plzUndOrt, fachrichtung, bsnr, kimAdresse, versandweg, KIM.evaConnector, KIM.uci, KIM.logger);
			
			if(rval == null) {
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Eintrag ins Adressbuch", "Beim Eintrage ins Adressbuch ist ein unerwarteter Fehler aufgetreten.");
			} else if(rval.startsWith("ERROR&&")) {
				// Only the text after the prefix is shown, e.g. ERROR&&Adresse fehlt shows Adresse
				// fehlt.
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Eintrag ins Adressbuch", "Fehler beim Eintrag ins Adressbuch: " + rval.split("ERROR&&")[1]);
			} else {
				// Set before dispose so the caller sees true once setVisible returns.
				saved = true;
				dispose();
			}
		});
		// fuer Enter-Druck Button "Speichern" verwenden
		saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		saveButton.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index 0 is the save lambda above, so Enter on the focused button runs the same
				// save path.
				saveButton.getActionListeners()[0].actionPerformed(e);
			}					
		});

		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		
		// Buttons mit einem "Abstand" zur Form weg schieben
		Border border= BorderFactory.createCompoundBorder(
				new PartialEtchedBorder(1, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);

		// Dialog mit Buttons
		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// Dialog anzeigen
		pack();
		// Centered over the main panel; setVisible blocks here until save or close disposes the
		// dialog.
		setLocationRelativeTo(KIM.mainPanel);
		setVisible(true);
	}

	public boolean isSaved() {
		return saved;
	}
}
