/*
 * Shows a modal dialog that creates a new Impfcharge record or edits an existing one, and saves it
 * only after its input checks pass. The constructor stores the record (null means create) and
 * calls showComponents, which builds and prefills the form, lays it out and shows it. Because the
 * dialog is modal, that call blocks until the dialog is disposed. SaveAction checks the inputs,
 * writes them into the shared charge field, stores it through InaMainPanel and refreshes the batch
 * table. Escape and CancelAction close the dialog without writing anything.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.data.Impfcharge;
import de.dalredor.EVAClient.module.impfnachweis.data.Product;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog zum Anlegen und Ändern einer Impfcharge.
 * 
 *
 */
public class ImpfchargeEditor extends JDialog {
	
	/** Impfcharge, bei null wird neu angelegt. */
	private Impfcharge charge;

	/**
	 * Form inputs are created in showComponents and read again by SaveAction, so they must exist
	 * before either action can run.
	 */
	private JTextField txfChargennummer;
	private JTextField txfBezeichnung;
	private JTextField txfZiffernkasse;
	private JTextField txfZiffernhzv;
	private JTextField txfZiffernprivat;
	private JSpinner spiAnzahl;
	private DateExComboBox cmbStartdatum;
	private ListExComboBox cmbProduktname;

	
	
	/**
	 * Konstruktor.
	 * 
	 * @param charge
	 *            Impfcharge, bei null wird neue angelegt.
	 * @param listProducts
	 *            Liste der auswählbaren Produkte.
	 * 
	 */
	public ImpfchargeEditor(Impfcharge charge, List<Product> listProducts) {

		// Passing true makes the dialog modal, so the setVisible call at the end of showComponents
		// blocks this constructor until the dialog is disposed.
		super(Impfnachweis.mainFrame, true);

		// Must be assigned before showComponents, which reads charge to decide between prefilling
		// the fields and creating a fresh record.
		this.charge = charge;

		if (charge == null) {
			setTitle("Neue Charge erfassen");
		} else {
			setTitle("Charge bearbeiten");
		}

		showComponents(listProducts);
	}
	


	/**
	 * Zeigt die Komponenten des Dialogs an.
	 */
	private void showComponents(List<Product> listProducts) {

		JLabel lblProduktname = new JLabel("Produktname:");
		cmbProduktname = new ListExComboBox();
		// The empty first entry lets the user choose no product; the item listener clears the
		// Kasse digits and the Bezeichnung when it is selected.
		cmbProduktname.addItem("");
		for (Product prod : listProducts)
			cmbProduktname.addItem(prod.getName());
		lblProduktname.setLabelFor(cmbProduktname);
		lblProduktname.setDisplayedMnemonic(KeyEvent.VK_P);

		JLabel lblBezeichnung = new JLabel("Bezeichnung:");
		txfBezeichnung = new JTextField();
		lblBezeichnung.setLabelFor(txfBezeichnung);
		lblBezeichnung.setDisplayedMnemonic(KeyEvent.VK_B);

		JLabel lblChargennummer = new JLabel("Chargennummer:");
		txfChargennummer = new JTextField();
		lblChargennummer.setLabelFor(txfChargennummer);
		lblChargennummer.setDisplayedMnemonic(KeyEvent.VK_N);

		JLabel lblAnzahl = new JLabel("Anzahl:");
		spiAnzahl = new JSpinner();
		lblAnzahl.setLabelFor(spiAnzahl);
		lblAnzahl.setDisplayedMnemonic(KeyEvent.VK_A);

		JLabel lblStartdatum = new JLabel("Startdatum:");
		cmbStartdatum = new DateExComboBox();
		lblStartdatum.setLabelFor(cmbStartdatum);
		lblStartdatum.setDisplayedMnemonic(KeyEvent.VK_D);

		JLabel lblZiffernkasse = new JLabel("Ziffern Kasse:");
		txfZiffernkasse = new JTextField();
		lblZiffernkasse.setLabelFor(txfZiffernkasse);
		lblZiffernkasse.setDisplayedMnemonic(KeyEvent.VK_K);
		
		JLabel lblZiffernhzv = new JLabel("Ziffern HZV");
		txfZiffernhzv = new JTextField();
		// HZV and private digits stay disabled, so the user cannot edit them, but SaveAction still
		// saves whatever text they hold.
		txfZiffernhzv.setEnabled(false);
		
		JLabel lblZiffernprivat = new JLabel("Ziffern privat");
		txfZiffernprivat = new JTextField();
		txfZiffernprivat.setEnabled(false);

		if (charge != null) {

			// The product is selected before the item listener is added, so prefilling does not
			// overwrite the stored Bezeichnung or Kasse digits.
			cmbProduktname.setSelectedItem(charge.getProduktname());
			txfBezeichnung.setText(charge.getBezeichnung());
			txfChargennummer.setText(charge.getChargennummer());
			
			// Existing records allow a count of 0 to 99999 in steps of 1; SpinnerNumberModel
			// throws IllegalArgumentException if the stored count lies outside that range.
			SpinnerNumberModel spiModel = new SpinnerNumberModel(charge.getAnzahl(), 0, 99999, 1);
			spiAnzahl.setModel(spiModel);
			
			cmbStartdatum.setCalendar(charge.getStartdatum());
			txfZiffernkasse.setText(charge.getZiffernkasse());
			txfZiffernhzv.setText(charge.getZiffernhzv());
			txfZiffernprivat.setText(charge.getZiffernprivat());
		}
		
		// This check must come after the prefill block, because the code below replaces a null
		// charge with a new object, which the earlier check would otherwise treat as existing.
		if (charge == null) {

			GregorianCalendar today = new GregorianCalendar();
			cmbStartdatum.setCalendar(today);

			// A null maximum leaves new records without an upper bound, unlike the 99999 limit
			// used for existing ones.
			SpinnerNumberModel spiModel = new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1));
			spiAnzahl.setModel(spiModel);

			// Gives SaveAction an object to fill: the id is the highest known id plus one (for
			// example 41 becomes 42), text fields start empty, the count is 0 and the start date
			// is null.
			charge = new Impfcharge(Impfchargenverwaltung.getLastImpfchargeId() + 1, "", "", "", 0, null, "", "", "");

		}
		
		// On a non-empty selection the Kasse digits of the product with that name are copied (the
		// last match wins if names repeat) and the Bezeichnung becomes the product name. The
		// current selection is read on every item event, so deselect and select events both lead
		// to the same result.
		cmbProduktname.addItemListener(e -> {
			String product = (String) cmbProduktname.getSelectedItem();
			if (product != null && !"".equals(product)) {
				// Produkt gefunden, Ziffer ändern
				for (Product prod : listProducts) {
					if (prod.getName().equals(product)) {
						txfZiffernkasse.setText(prod.getZiffernkasse());					
					}
				}
				txfBezeichnung.setText(product);
			} else {
				txfZiffernkasse.setText("");
				txfBezeichnung.setText("");
			}

		});

		// Tastaturkürzel für Abbrechen
		JRootPane root = this.getRootPane();
		// Escape anywhere in the focused dialog disposes it without saving, the same as
		// CancelAction.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();
		formPanel.setLayout(gridBag);
		// Spacing scales with Impfnachweis.skalierung and is truncated to whole pixels; at 1.5 the
		// border is 7 pixels (7.5 truncated) and each inset is 3.
		int borderWidth = (int) (5 * Impfnachweis.skalierung);
		EmptyBorder eb = new EmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);
		formPanel.setBorder(eb);

		int inset = (int) (2 * Impfnachweis.skalierung);
		// One constraints object is reused for every cell; this works because
		// GridBagLayout.setConstraints keeps its own copy of the values at each call.
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);
		constr.fill = GridBagConstraints.BOTH;

		// Labels go in column 0 and their inputs in column 1, one pair per row from 0 to 7.
		constr.gridx = 0;
		constr.gridy = 0;
		gridBag.setConstraints(lblProduktname, constr);
		formPanel.add(lblProduktname);
		constr.gridx = 1;
		constr.gridy = 0;
		gridBag.setConstraints(cmbProduktname, constr);
		formPanel.add(cmbProduktname);
		
		constr.gridx = 0;
		constr.gridy = 1;
		gridBag.setConstraints(lblBezeichnung, constr);
		formPanel.add(lblBezeichnung);
		constr.gridx = 1;
		constr.gridy = 1;
		gridBag.setConstraints(txfBezeichnung, constr);
		formPanel.add(txfBezeichnung);

		constr.gridx = 0;
		constr.gridy = 2;
		gridBag.setConstraints(lblChargennummer, constr);
		formPanel.add(lblChargennummer);
		constr.gridx = 1;
		constr.gridy = 2;
		gridBag.setConstraints(txfChargennummer, constr);
		formPanel.add(txfChargennummer);

		constr.gridx = 0;
		constr.gridy = 3;
		gridBag.setConstraints(lblAnzahl, constr);
		formPanel.add(lblAnzahl);
		constr.gridx = 1;
		constr.gridy = 3;
		gridBag.setConstraints(spiAnzahl, constr);
		formPanel.add(spiAnzahl);

		constr.gridx = 0;
		constr.gridy = 4;
		gridBag.setConstraints(lblStartdatum, constr);
		formPanel.add(lblStartdatum);
		constr.gridx = 1;
		constr.gridy = 4;
		gridBag.setConstraints(cmbStartdatum, constr);
		formPanel.add(cmbStartdatum);
		
		constr.gridx = 0;
		constr.gridy = 5;
		gridBag.setConstraints(lblZiffernkasse, constr);
		formPanel.add(lblZiffernkasse);
		constr.gridx = 1;
		constr.gridy = 5;
		gridBag.setConstraints(txfZiffernkasse, constr);
		formPanel.add(txfZiffernkasse);
		
		constr.gridx = 0;
		constr.gridy = 6;
		gridBag.setConstraints(lblZiffernhzv, constr);
		formPanel.add(lblZiffernhzv);
		constr.gridx = 1;
		constr.gridy = 6;
		gridBag.setConstraints(txfZiffernhzv, constr);
		formPanel.add(txfZiffernhzv);
		
		constr.gridx = 0;
		constr.gridy = 7;
		gridBag.setConstraints(lblZiffernprivat, constr);
		formPanel.add(lblZiffernprivat);
		constr.gridx = 1;
		constr.gridy = 7;
		gridBag.setConstraints(txfZiffernprivat, constr);
		formPanel.add(txfZiffernprivat);

		SaveAction saveAction = new SaveAction();
		JButton btnSpeichern = new JButton(saveAction);
		// This Enter binding uses the button's focused-only input map, so Enter saves only while
		// the save button has focus.
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", saveAction);

		CancelAction cancelAction = new CancelAction();
		JButton btnAbb = new JButton(cancelAction);
		// With the same binding here, Enter on the focused cancel button closes the dialog instead
		// of saving.
		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", cancelAction);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);

		setLayout(new BorderLayout());
		// The strings equal BorderLayout.SOUTH and BorderLayout.CENTER.
		add(buttonPanel, "South");
		add(formPanel, "Center");

		// pack must run first so that setLocationRelativeTo can centre the dialog using its final
		// size.
		pack();
		setLocationRelativeTo(Impfnachweis.mainFrame);
		setVisible(true);
	}

	// *************
	// Speichern
	// *************

	/**
	 * Aktion zum Speichern.
	 */
	private class SaveAction extends AbstractAction {

		/**
		 * Field initialisers run before the constructor body, so the icon is already set when
		 * putValue is called.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		/**
		 * Konstruktor.
		 * 
		 */
		public SaveAction() {
			putValue(Action.NAME, "Speichern");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Impfcharge speichern");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		/**
		 * Eingaben prüfen und speichern.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			// Anzahl.
			int anzahl = Integer.parseInt(spiAnzahl.getValue().toString());
			// The spinner value is parsed from its string form. The check fails fast with an error
			// message and keeps the dialog open, like every check below.
			if (anzahl < 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Die Anzahl darf nicht negativ sein.");
				return;
			}

			// Chargennummer.
			String chargennummer = txfChargennummer.getText().trim();
			String bezeichnung = txfBezeichnung.getText().trim();
			// trim never returns null, so an empty or all-blank number is rejected by the isEmpty
			// test.
			if (chargennummer == null || chargennummer.isEmpty()) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Bitte geben Sie eine Chargennummer ein.");
				return;
			}
			// Inner whitespace survives trim; for example "AB 12" is rejected, while " AB12 "
			// passes as "AB12".
			if (chargennummer.contains(" ") || chargennummer.contains("\t")) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Die Chargennummer darf kein Leerzeichen enthalten.");
				return;
			}

			// Startdatum.
			GregorianCalendar minStartdatum = new GregorianCalendar(2020, Calendar.FEBRUARY, 1);
			// The upper bound is the current moment plus one year. Because compareTo compares full
			// instants including time of day, a date exactly one year ahead but later in the day
			// is rejected.
			GregorianCalendar maxStartdatum = new GregorianCalendar();
			maxStartdatum.add(GregorianCalendar.YEAR, 1);
			Calendar startdatum = cmbStartdatum.getCalendar();
			if (startdatum == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
						"Bitte geben Sie ein gültiges Startdatum ein.");
				return;
			}
			if (startdatum.compareTo(minStartdatum) < 0 || startdatum.compareTo(maxStartdatum) > 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
						"Das Startdatum liegt außerhalb des gültigen Bereichs.");
				return;
			}
			
			// Ziffer Kasse
			String ziffernkasse = txfZiffernkasse.getText().trim();
			// Only the length after trimming is checked, not whether the text is made of digits;
			// "1234" fails and "12345" passes.
			if (ziffernkasse == null || ziffernkasse.length() < 5) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler", "Bitte geben Sie eine mindestens 5-stellige Ziffer der Kasse ein.");
				return;
			}


			// Werte speichern.
			charge.setProduktname((String) cmbProduktname.getSelectedItem());
			charge.setBezeichnung(bezeichnung);
			charge.setChargennummer(chargennummer);
			charge.setAnzahl(anzahl);
			charge.setStartdatum(cmbStartdatum.getCalendar());
			charge.setZiffernkasse(ziffernkasse);
			charge.setZiffernhzv(txfZiffernhzv.getText());
			charge.setZiffernprivat(txfZiffernprivat.getText());

			// Datenbank und GUI aktualisieren.
			String result = InaMainPanel.insertCharge(charge);

			// A failure comes back as "ERROR&&" followed by a message, and only the message is
			// shown. The dialog stays open so the user can try again.
			if (result.startsWith("ERROR&&")) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
						"Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + result.split("&&")[1]);
				return;
			}

			// Chargen neu einlesen
			InaMainPanel.readImpfchargen();

			// Neues TableModel.
			Impfchargenverwaltung.setImpfchargeTableModel(Impfchargenverwaltung
					.createImpfchargeTableModel(InaMainPanel.getListImpfchargen()));
			Impfchargenverwaltung.getImpfchargeTable().setModel(Impfchargenverwaltung.getImpfchargeTableModel());

			// The dialog is disposed only after a successful save, which ends the modal block in
			// the constructor.
			dispose();
		}

	}
	
	
	

	// ***********
	// Beenden
	// ***********

	/**
	 * Aktion zum Beenden.
	 */
	private class CancelAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		/**
		 * Konstruktor.
		 * 
		 */
		public CancelAction() {
			putValue(Action.NAME, "Schließen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		/**
		 * Dialog schließen.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Closes without touching charge or the database; a new record built in showComponents
			// is simply discarded.
			dispose();
		}

	}

}
