/*
 * Provides the modal dialog for entering a new COVID-19 vaccination or editing an existing one,
 * then requesting its certificate and storing the billing codes. The constructor only records the
 * mode and the vaccination. showComponents must be called next: it splits the products into basic
 * and booster lists, fills and links the manufacturer and product combo boxes, and blocks in
 * setVisible until the dialog is disposed. SaveAction checks the input and copies it into the
 * Vaccination object. It then writes that object through InaMainPanel, calls the static
 * requestCertificate and, if the certificate status ends at 3, calls
 * writeCertificateLeistungsziffer. A caller can read the edited object through getVaccination once
 * showComponents returns.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.backend.CertificateHandler;
import de.dalredor.EVAClient.module.impfnachweis.data.Manufacturer;
import de.dalredor.EVAClient.module.impfnachweis.data.Product;
import de.dalredor.EVAClient.module.impfnachweis.data.Vaccination;
import de.dalredor.EVAClient.module.impfnachweis.data.VaccineType;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Vereinfachter Dialog zum Eintragen und Bearbeiten von Impfungen
 */
public class SimpleVaccinationEntryEditor extends JDialog {
	/**
	 * Decides which lists fill the combo boxes, since mode 2 uses the booster lists and every
	 * other mode uses the basic lists. It also decides whether the total-doses checkbox row
	 * appears (mode 2 only) and how SaveAction computes the total number of doses.
	 */
	protected int modus;
	/**
	 * A null value from the constructor marks a new entry, and showComponents then replaces it
	 * with a fresh Vaccination. From then on it is non-null, SaveAction changes it in place, and
	 * getVaccination returns it.
	 */
	protected Vaccination vaccination;
	protected int cmbDoseNumberPreselection;
	protected int doseNumberPreselection;
	/**
	 * Starts as true for an existing entry. It becomes false for a new entry or when the notes
	 * change, and only then does SaveAction write the notes to the Fallakte.
	 */
	protected boolean fallakteNotizenAktuell;
	protected ListExComboBox cmbManufacturer;
	protected ListExComboBox cmbProduct;
	protected ListExComboBox cmbSchein;
	protected DateExComboBox cmbDatumZert;
	protected DateExComboBox cmbDateVaccination;
	protected JTextField txfDiagnoseZert;
	protected JSpinner spiDoseNumber;
	protected JCheckBox chbTotalDosesOne;
	protected JCheckBox chbZiffer1;
	protected JCheckBox chbZiffer2;
	protected JTextArea txaNotizen;
	/**
	 * Holds the full, unfiltered product list. The product listener uses it to find a product's
	 * first manufacturer, and mode 0 uses it to look up the total number of doses.
	 */
	protected List<Product> listProducts;

	/**
	 * Konstruktor
	 * 
	 * @param vaccination Impfung, die bearbeitet werden soll
	 * @param modus Modus: 0 = normaler Modus (Grundimmunisierung), 1 = Modus
	 * für Genesene, 2 = Modus für Auffrischungsimpfungen
	 */
	public SimpleVaccinationEntryEditor(Vaccination vaccination, int modus) {
		// The dialog is modal, so setVisible(true) at the end of showComponents does not return
		// until the dialog is disposed.
		super(Impfnachweis.mainFrame, true);
		this.modus = modus;

		// Closing the window disposes it without saving, just like the cancel button and the
		// Escape key.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		this.vaccination = vaccination;

		fallakteNotizenAktuell = true;

		if (vaccination == null)
			setTitle("Daten für neues Impfzertifikat eintragen");
		else
			setTitle("Daten für Impfzertifikat bearbeiten");
	}

	/**
	 * Erzeugt den Dialog und zeigt ihn
	 * 
	 * @param openCertificateFile Angabe, ob das Impfzertifikat nach der
	 * Erstellung geöffnet werden soll
	 */
	public void showComponents(boolean openCertificateFile) {
		// These lists come from InaMainPanel. The KR button below adds its new entry to the
		// listScheine object returned here.
		List<Manufacturer> listManufacturers = InaMainPanel.getListManufacturers();
		listProducts = InaMainPanel.getListProducts();
		Map<String, String[][]> mapZiffern = InaMainPanel.getMapZiffern();
		List<String> listScheine = InaMainPanel.getListScheine();

		// A product can land in both lists, or in neither if its Ziffern are missing or too short.
		List<Product> listBasicProducts = new ArrayList<>();
		List<Manufacturer> listBasicManufacturers = new ArrayList<>();
		List<Product> listBoosterProducts = new ArrayList<>();
		List<Manufacturer> listBoosterManufacturers = new ArrayList<>();

		for (Product product : listProducts) {
			// The Ziffern table is looked up by product name. Row 2 with both columns at least
			// five characters long qualifies the product for booster mode, and row 0 under the
			// same rule qualifies it for basic mode. For example, valid codes in row 0 but nulls
			// in row 2 put the product into the basic list only.
			String[][] arrayZiffern = mapZiffern.get(product.getName());

			if (arrayZiffern != null && arrayZiffern[2][0] != null
					&& arrayZiffern[2][0].length() >= 5
					&& arrayZiffern[2][1] != null
					&& arrayZiffern[2][1].length() >= 5) {

				listBoosterProducts.add(product);

				// Fuer diesen Impfstoff alle zugehoerigen Hersteller anhaengen
				for (int manuNumber : product.getManufacturers()) {
					// Manufacturer numbers are treated as 1-based positions in listManufacturers,
					// so number 1 reads index 0. The contains check keeps each manufacturer once,
					// in the order it is first seen.
					Manufacturer manu = listManufacturers.get(manuNumber - 1);

					if (!listBoosterManufacturers.contains(manu))
						listBoosterManufacturers.add(manu);
				}
			}

			if (arrayZiffern != null && arrayZiffern[0][0] != null
					&& arrayZiffern[0][0].length() >= 5
					&& arrayZiffern[0][1] != null
					&& arrayZiffern[0][1].length() >= 5) {
				listBasicProducts.add(product);

				// Fuer diesen Impfstoff alle zugehoerigen Hersteller anhaengen
				for (int manuNumber : product.getManufacturers()) {
					Manufacturer manu = listManufacturers.get(manuNumber - 1);

					if (!listBasicManufacturers.contains(manu))
						listBasicManufacturers.add(manu);
				}
			}
		}

		// Scales the fixed pixel sizes below. For example, a factor of 1.5 turns the 100x30 date
		// box into 150x45.
		float skalierung = Impfnachweis.evaClient.getFontSizeFactor();
		// Feeds both the index of a new vaccination (this value plus 1) and the preselected dose
		// number.
		int lastVaccinationIndex = InaMainPanel.getLastVaccinationIndex();

		// Datum der Impfung
		JLabel lblDateVaccination = new JLabel("Datum der Impfung:");
		cmbDateVaccination = new DateExComboBox();

		// A new entry starts with today's date. An existing entry gets its stored date further
		// down.
		if (vaccination == null)
			cmbDateVaccination.setCalendar(new GregorianCalendar());

		// Manufacturer
		JLabel lblManufacturer = new JLabel("Hersteller:");
		cmbManufacturer = new ListExComboBox();

		// The empty item at index 0 means "no manufacturer". The listeners rely on it: index 0
		// restores the full product list, and the product listener only fills in a manufacturer
		// while index 0 is selected.
		cmbManufacturer.addItem("");

		if (modus == 2) {
			for (Manufacturer manu : listBoosterManufacturers)
				cmbManufacturer.addItem(manu.getName());
		} else {
			for (Manufacturer manu : listBasicManufacturers)
				cmbManufacturer.addItem(manu.getName());
		}

		// Product
		JLabel lblProduct = new JLabel("Impfstoff Produktname:");
		cmbProduct = new ListExComboBox();

		cmbProduct.addItem("");

		if (modus == 2) {
			for (Product product : listBoosterProducts)
				cmbProduct.addItem(product.getName());
		} else {
			for (Product product : listBasicProducts)
				cmbProduct.addItem(product.getName());
		}

		// Dosis
		JLabel lblDoseNumber = new JLabel("Nummer der Dosis:");

		spiDoseNumber = new JSpinner();
		// Allows 0 to 99999 in steps of 1. Leaving the value at 0 makes SaveAction save with
		// certificate status 0.
		SpinnerNumberModel spiModel = new SpinnerNumberModel(0, 0, 99999, 1);

		spiDoseNumber.setModel(spiModel);

		// Schein
		JLabel lblSchein = new JLabel("Schein:");

		cmbSchein = new ListExComboBox();

		JButton btnCreateSchein = new JButton("Neuen KR Schein anlegen");

		// Only the answer "2" from the confirmation dialog creates the KR Schein. Any other answer
		// leaves everything unchanged.
		btnCreateSchein.addActionListener(e -> {
			String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient)
					.showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
						"Neuen KR Schein anlegen",
						"Möchten Sie wirklich einen neuen KR-Schein für den Patienten "
							+ Impfnachweis.patientID + " anlegen?", "2", false,
						null);

			if (answer.equals("2")) {
				// Builds an M command that writes the result of krScheinAnlegen^INA for the
				// current patient. The documentation abbreviation is escaped because it sits
				// inside a quoted M string.
				String command = "W $$krScheinAnlegen^INA(" + Impfnachweis.patientID + ",\""
						+ MumpsHelper.escapeQuotationMarks(
								Impfnachweis.evaClient.getDokumentationsKuerzel()) + "\")";

				try {
					String number = Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci,
							command);

					// A returned number up to 8 counts as success. A larger number produces the
					// message that the maximum number of Scheine has been reached.
					if (Integer.parseInt(number) <= 8) {
						int nr = 1;

						// The new number is one more than the prefix of the last entry that
						// contains a colon. Entries without a colon are skipped, and an empty list
						// gives 1. For example, ["1: AM", "3: ÜW"] gives nr = 4.
						for (String schein : listScheine) {
							if (schein.split(":").length > 1)
								nr = Integer.parseInt(schein.split(":")[0]) + 1;
						}

						listScheine.add(nr + ": KR");
						cmbSchein.addItem(nr + ": KR");
						cmbSchein.setSelectedItem(nr + ": KR");
						// The button is hidden once a KR Schein exists, which matches the rule at
						// the layout step that shows it only when no entry contains "KR".
						btnCreateSchein.setVisible(false);
						this.revalidate();
						this.repaint();
					} else {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"KR-Schein anlegen fehlgeschlagen", "Es ist bereits die maximale Anzahl an Kassenscheinen erreicht.");
					}
				} catch (RemoteException | MumpsExecuteException ex) {
					Impfnachweis.logger
							.log(Level.SEVERE,
									"Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.",
									ex);
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
							"KR-Schein anlegen fehlgeschlagen", "Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.");
				}
			}
		});

		// The combo gets no empty item, unlike the manufacturer and product boxes.
		for (String schein : listScheine)
			cmbSchein.addItem(schein);

		// Bei genau zwei Eintraegen in der Liste wird der zweite vorausgewaehlt,
		// ansonsten muss der Bearbeiter selbst einen Eintrag auswaehlen
		if (listScheine.size() == 2)
			cmbSchein.setSelectedIndex(1);

		// Diagnose
		JLabel lblDiagnoseZert = new JLabel("Diagnose:");
		txfDiagnoseZert = new JTextField();

		// Z02.G is proposed only for new entries and only when InaMainPanel enables the proposal.
		// Existing entries keep their stored diagnosis, which is set further down.
		if (vaccination == null && InaMainPanel.isVorschlagZ02_GVacc())
			txfDiagnoseZert.setText("Z02.G");

		// Datum der Zertifikatserstellung
		JLabel lblDatumZert = new JLabel("Datum Zertifikatserstellung:");
		cmbDatumZert = new DateExComboBox();
		cmbDatumZert.setPreferredSize(new Dimension((int)(100.0F * skalierung),
				(int)(30.0F * skalierung)));

		if (vaccination == null)
			cmbDatumZert.setCalendar(new GregorianCalendar());

		JLabel lblEmpty = new JLabel(" ");
		JLabel lblInfoImpf = new JLabel(
				"Notwendige Angaben für die Erstellung eines Impfzertifikats");

		lblInfoImpf.setFont(Constants.Fonts.FONT_14.getScaledFont(skalierung));

		JLabel lblInfoWeiter = new JLabel("Weitere Angaben");

		lblInfoWeiter.setFont(Constants.Fonts.FONT_14.getScaledFont(skalierung));

		// Leistungsziffer
		JLabel lblZifferZert = new JLabel("Ziffer Zertifikatserstellung:");

		chbZiffer1 = new JCheckBox(
				"88351 Ausstellung eines Impfzertifikats automatisiert mithilfe des PVS-Systems");
		chbZiffer2 = new JCheckBox(
				"88352 Ausstellung eines Impfzertifikats für Personen, die nicht in der eigenen Praxis geimpft wurden");

		// The ButtonGroup makes the two Ziffer checkboxes exclusive, so at most one code, 88351 or
		// 88352, reaches SaveAction.
		ButtonGroup chbGroup = new ButtonGroup();

		chbGroup.add(chbZiffer1);
		chbGroup.add(chbZiffer2);

		// Preselects 88351 only for new entries, and only when InaMainPanel's setting asks for it.
		if (vaccination == null && InaMainPanel.isVorbelegungZifferZertNurZert())
			chbZiffer1.setSelected(true);

		// Notizen
		JLabel lblNotizen = new JLabel("Notizen:");

		// SaveAction trims the text and cuts it to 255 characters before storing it.
		txaNotizen = new JTextArea(4, 30);
		txaNotizen.setLineWrap(true);
		txaNotizen.setWrapStyleWord(true);
		JScrollPane scrNotizen = new JScrollPane(txaNotizen);
		scrNotizen.setPreferredSize(new Dimension((int)(150.0F * skalierung),
				(int)(90.0F * skalierung)));

		JButton btnInfoTotalDosesOne = new JButton(Constants.HELP_ICON);

		btnInfoTotalDosesOne.addActionListener(e -> EvaOkDialog.getInstance(Impfnachweis.evaClient)
				.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Hilfe",
						"Falls diese Option ausgewählt ist, dann wird die Gesamtanzahl der Dosen im Zertifikat auf 1 gesetzt."));

		// Checkbox zum Festlegen, ob die Gesamtanzahl der Dosen auf 1 gesetzt
		// werden soll; vorausgewaehlt, falls bereits eine Impfung existiert,
		// bei der die Gesamtanzahl der Dosen 1 beträgt
		chbTotalDosesOne = new JCheckBox(
				"Patient hat früher eine Genesenen-Impfung oder eine Impfung mit Johnson & Johnson erhalten.");

		cmbDoseNumberPreselection = 0;
		doseNumberPreselection = 0;

		if (vaccination == null) {
			// The new vaccination takes the next index, so a last index of 2 gives 3. Setting
			// fallakteNotizenAktuell to false makes sure the notes of a new entry are written to
			// the Fallakte.
			vaccination = new Vaccination(Impfnachweis.patientID, lastVaccinationIndex + 1);
			fallakteNotizenAktuell = false;

			// Nachsehen, ob bereits eine frühere Impfung mit nur einer Dosis
			// existiert
			for (Vaccination vacc : InaMainPanel.getListVaccinations()) {
				// Skips the new vaccination itself. Any earlier vaccination with a total of one
				// dose preselects the checkbox that forces the total to 1.
				if (!vacc.equals(vaccination) && vacc.getTotalDoses() == 1) {
					chbTotalDosesOne.setSelected(true);

					break;
				}
			}

			// With no earlier vaccination the dose starts at 1. Otherwise it is the dose of the
			// last list entry plus 1, so a last dose of 2 proposes 3.
			if (lastVaccinationIndex == 0)
				spiDoseNumber.setValue(1);
			else {
				int lastDoseNumber = InaMainPanel
						.getListVaccinations().get(InaMainPanel.getListVaccinations().size() - 1)
						.getDoseNumber();

				spiDoseNumber.setValue(lastDoseNumber + 1);
			}
		} else {
			// An existing entry fills every field from the stored vaccination, and a missing
			// certificate date falls back to today.
			cmbDateVaccination.setSelectedItem(vaccination.getDateVaccination());

			// Hersteller und Impfstoff der bestehenden Impfung vorbelegen
			cmbManufacturer.setSelectedItem(vaccination.getManufacturerName());
			cmbProduct.setSelectedItem(vaccination.getProductName());
			spiDoseNumber.setValue(vaccination.getDoseNumber());
			cmbSchein.setSelectedItem(vaccination.getSchein());

			// Notizen
			txaNotizen.setText(vaccination.getNotizen());
			txfDiagnoseZert.setText(vaccination.getDiagnoseZert());

			Calendar vaccDatumZert = vaccination.getDatumZert();

			if (vaccDatumZert == null)
				cmbDatumZert.setCalendar(new GregorianCalendar());
			else
				cmbDatumZert.setCalendar(vaccDatumZert);

			if ("88351".equals(vaccination.getZifferZert()))
				chbZiffer1.setSelected(true);
			else if ("88352".equals(vaccination.getZifferZert()))
				chbZiffer2.setSelected(true);

			// Pruefen, ob bestimmte Eintraege bereits bearbeitet wurden
			if (vaccination.getStatusZert() > 2) {
				cmbDateVaccination.setEnabled(false);
				cmbManufacturer.setEnabled(false);
				cmbProduct.setEnabled(false);
				spiDoseNumber.setEnabled(false);
			}

			if (vaccination.getStatusZert() > 3) {
				chbZiffer1.setEnabled(false);
				chbZiffer2.setEnabled(false);
				cmbDatumZert.setEnabled(false);
				cmbSchein.setEnabled(false);
				txfDiagnoseZert.setEnabled(false);
			}
		}

		// Bei Auswahl eines Herstellers nur dessen Impfstoffe anbieten
		cmbManufacturer.addItemListener(e -> {
			int selectedIndex = cmbManufacturer.getSelectedIndex();

			// Index -1 means nothing is selected, for example while the list is being changed.
			if (selectedIndex == -1)
				return;

			// Choosing the empty manufacturer restores every product of the current mode.
			if (selectedIndex == 0) {
				cmbProduct.removeAllItems();
				cmbProduct.addItem("");

				if (modus == 2) {
					for (Product product : listBoosterProducts)
						cmbProduct.addItem(product.getName());
				} else {
					for (Product prod : listBasicProducts)
						cmbProduct.addItem(prod.getName());
				}
			} else {
				// Remembers the chosen product so it can be selected again once the list has been
				// rebuilt.
				String selectedProduct = (String) cmbProduct.getSelectedItem();

				cmbProduct.removeAllItems();
				cmbProduct.addItem("");

				// The positional guess is overridden by the name match below, because the combo
				// follows the filtered mode list and not the order of listManufacturers. If no
				// name matches, the positional guess is kept.
				Manufacturer manu = listManufacturers.get(selectedIndex - 1);

				for (Manufacturer manufacturer : listManufacturers) {
					if (manufacturer.getName().equals(cmbManufacturer.getSelectedItem()))
						manu = manufacturer;
				}

				// Counts the manufacturer's products that are also in the current mode's list,
				// matched by product id.
				int numberEntries = 0;

				for (int i : manu.getProducts()) {
					if (modus == 2) {
						for (Product prod : listBoosterProducts) {
							if (prod.getId() == i) {
								numberEntries++;
								cmbProduct.addItem(prod.getName());

								if (prod.getName().equals(selectedProduct))
									cmbProduct.setSelectedItem(selectedProduct);
							}
						}
					} else {
						for (Product prod : listBasicProducts) {
							if (prod.getId() == i) {
								numberEntries++;
								cmbProduct.addItem(prod.getName());

								if (prod.getName().equals(selectedProduct))
									cmbProduct.setSelectedItem(selectedProduct);
							}
						}
					}
				}

				// Wenn nur ein Impfstoff für diesen Hersteller gefunden wurde,
				// dann wird automatisch dieser Impfstoff ausgewählt
				if (numberEntries == 1)
					cmbProduct.setSelectedIndex(1);
			}
		});

		// Bei Auswahl eines Impfstoffs ggf. den Hersteller vorbelegen
		cmbProduct.addItemListener(e -> {
			// Index 0 (the empty item) and -1 (no selection) leave the manufacturer as it is.
			int selectedIndex = cmbProduct.getSelectedIndex();

			if (selectedIndex <= 0)
				return;

			// Ist noch kein Hersteller ausgewaehlt, wird der erste Hersteller
			// des Impfstoffs vorbelegt
			if (cmbManufacturer.getSelectedIndex() == 0) {
				for (Product prod : listProducts) {
					if (cmbProduct.getSelectedItem().equals(prod.getName())) {
						int manuId = prod.getManufacturers().get(0);

						for (Manufacturer manu : listManufacturers) {
							if (manu.getId() == manuId)
								cmbManufacturer.setSelectedItem(manu.getName());
						}
					}
				}
			}
		});

		JRootPane root = getRootPane();

		// Escape closes the dialog without saving, just like the cancel button.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		// Panel, das die Eingabefelder enthaelt
		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();

		formPanel.setLayout(gridBag);

		// Border and insets use Impfnachweis.skalierung, while the preferred sizes above use
		// getFontSizeFactor.
		int borderWidth = (int)(5.0F * Impfnachweis.skalierung);

		EmptyBorder eb = new EmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);

		formPanel.setBorder(eb);

		int inset = (int)(2.0F * Impfnachweis.skalierung);
		// One constraints object is reused for every component, so gridwidth and gridheight carry
		// over to later components until they are set again.
		GridBagConstraints constr = new GridBagConstraints();

		constr.insets = new Insets(inset, inset, inset, inset);
		constr.fill = GridBagConstraints.BOTH;

		// Aktuelle Zeile (wird jeweils hochgezaehlt)
		int row = 0;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 2;
		gridBag.setConstraints(lblInfoImpf, constr);
		formPanel.add(lblInfoImpf);

		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblManufacturer, constr);
		formPanel.add(lblManufacturer);
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbManufacturer, constr);
		formPanel.add(cmbManufacturer);

		row++;
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblProduct, constr);
		formPanel.add(lblProduct);
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbProduct, constr);
		formPanel.add(cmbProduct);

		row++;
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDoseNumber, constr);
		formPanel.add(lblDoseNumber);
		constr.gridx = 1;
		// The post-increment places the spinner on the current row and moves on, so the date row
		// below needs no separate row++.
		constr.gridy = row++;
		gridBag.setConstraints(spiDoseNumber, constr);
		formPanel.add(spiDoseNumber);

		// Datum der Impfung
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDateVaccination, constr);
		formPanel.add(lblDateVaccination);
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDateVaccination, constr);
		formPanel.add(cmbDateVaccination);
		row++;

		// Auffrischungsimpfung: Abfragen, ob eine Impfung vorliegt, bei der die
		// Gesamtanzahl der Dosen 1 beträgt
		if (modus == 2) {
			constr.gridx = 0;
			constr.gridy = row;
			gridBag.setConstraints(btnInfoTotalDosesOne, constr);
			formPanel.add(btnInfoTotalDosesOne);
			constr.gridx = 1;
			constr.gridy = row++;
			constr.gridwidth = 2;
			gridBag.setConstraints(chbTotalDosesOne, constr);
			formPanel.add(chbTotalDosesOne);
		}

		// Leere Zeile
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblEmpty, constr);
		formPanel.add(lblEmpty);

		row++;
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblInfoWeiter, constr);
		formPanel.add(lblInfoWeiter);

		// Schein
		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblSchein, constr);
		formPanel.add(lblSchein);
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbSchein, constr);
		formPanel.add(cmbSchein);

		// Offers the create button only when no Schein entry contains "KR", in column 2 next to
		// the combo.
		if (!listScheine.stream().anyMatch(e -> e.contains("KR"))) {
			constr.gridx = 2;
			constr.gridy = row;
			gridBag.setConstraints(btnCreateSchein, constr);
			formPanel.add(btnCreateSchein);
		}

		// Diagnose
		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblDiagnoseZert, constr);
		formPanel.add(lblDiagnoseZert);
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(txfDiagnoseZert, constr);
		formPanel.add(txfDiagnoseZert);

		row++;
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDatumZert, constr);
		formPanel.add(lblDatumZert);
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbDatumZert, constr);
		formPanel.add(cmbDatumZert);

		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblZifferZert, constr);
		formPanel.add(lblZifferZert);
		constr.gridx = 1;
		constr.gridy = row;
		// The Ziffer checkboxes span four columns to fit their long labels.
		constr.gridwidth = 4;
		gridBag.setConstraints(chbZiffer1, constr);
		formPanel.add(chbZiffer1);
		row++;
		constr.gridx = 1;
		constr.gridy = row;
		constr.gridwidth = 4;
		gridBag.setConstraints(chbZiffer2, constr);
		formPanel.add(chbZiffer2);

		// Notizen
		row++;
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblNotizen, constr);
		formPanel.add(lblNotizen);
		constr.gridx = 1;
		constr.gridy = row;
		constr.gridwidth = 2;
		// The notes field spans three rows and is the last component, so its gridheight never has
		// to be reset.
		constr.gridheight = 3;
		gridBag.setConstraints(scrNotizen, constr);
		formPanel.add(scrNotizen);

		SaveAction saveAction = new SaveAction(openCertificateFile);
		JButton btnSpeichern = new JButton(saveAction);

		// Each button binds Enter in its own focused input map, so Enter triggers whichever of the
		// two buttons has the focus.
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", saveAction);

		CancelAction cancelAction = new CancelAction();
		JButton btnAbb = new JButton(cancelAction);

		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", cancelAction);

		JPanel buttonPanel = new JPanel();

		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);

		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// pack sizes the dialog to its contents before it is centred on the main frame. Because
		// the dialog is modal, setVisible blocks until it is closed.
		pack();

		setLocationRelativeTo(Impfnachweis.mainFrame);
		setVisible(true);
	}

	/**
	 * Creates a request and requests the certificate for it
	 * 
	 * @param vaccination Object of type Vaccination
	 * @param openCertificate Angabe, ob das Impfzertifikat nach der
	 * Erstellung geöffnet werden soll
	 * @return Ergebnis der Zertifikatsanforderung oder Leerstring bei Fehler
	 */
	protected static String requestCertificate(Vaccination vaccination,
			boolean openCertificate) {
		// Stays empty when the request is non-empty but at most 10 characters long. In that case
		// nothing is written and no certificate is requested.
		String result = "";
		// Request fuer die Zertifikatserstellung erzeugen
		String request = vaccination.createVaccinationRequest(Impfnachweis.evaClient);

		if (request == null || request.isEmpty()) {
			EvaOkDialog
					.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
							null, 0, "Impfnachweis", "Fehler",
							"Fehler beim Erzeugen des Request.");

			return "";
		} else if (request.length() > 10) {
			long pnr = vaccination.getPnr();
			int index = vaccination.getIndex();

			// A status of 0 or 1 is raised to 2 in the object and in the ^INA global. For example,
			// pnr 4711 and index 3 give S ^INA("vacc",4711,3,"statusZert")=2. If that write fails,
			// a message appears and "" is returned.
			if (vaccination.getStatusZert() <= 1) {
				vaccination.setStatusZert(2);

				if (!InaMainPanel.executeCommand(
						"S ^INA(\"vacc\"," + pnr + "," + index + ",\"statusZert\")=2")) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient)
							.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
									"Fehler",
									"Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.");

					return "";
				}
			}

			// The table model is rebuilt before the request so the table shows the new status.
			InaMainPanel.setVaccinationTableModel(InaMainPanel.createVaccinationTableModel());
			InaMainPanel.getVaccinationTable().setModel(InaMainPanel.getVaccinationTableModel());

			CertificateHandler handler = new CertificateHandler();

			// The curl path fetches the certificate by type, pnr and index. The other path sends
			// the request string built above. SaveAction counts the result "1" as success.
			if (InaMainPanel.isCurlUsed())
				result = handler.requestCertificate("vacc", pnr, vaccination.getIndex(),
						openCertificate);
			else
				result = handler.createVaccinationCertificate(request, pnr, vaccination.getIndex(),
						openCertificate);
		}

		return result;
	}

	/**
	 * Erzeugt den Befehl, mit dem eine Abrechnungsziffer für ein erfolgreich
	 * erstelltes Zertifikat in der Fallakte abgespeichert wird
	 * 
	 * @param vaccination Impfung, für die die Ziffer in der Fallakte
	 * abgelegt werden soll
	 * @param confActivated Angabe, ob vor dem Ablegen in der Fallakte
	 * nachgefragt werden soll
	 */
	protected static void writeCertificateLeistungsziffer(Vaccination vaccination,
			boolean confActivated) {
		// The default "2" means the codes are written without asking when no confirmation is
		// requested.
		String answer = "2";

		if (confActivated)
			answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient)
					.showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
							"Ablage der Abrechnungsdaten",
							"Wollen Sie die Leistungsziffer für die Zertifikatserstellung in der Fallakte ablegen?",
							"2", false, null);

		if ("2".equals(answer)) {
			String datumZertYY = InaMainPanel.formatDateGermanYY(vaccination.getDatumZert());
			String schein = vaccination.getSchein();
			// The Schein number is the text before the first colon, so "3: KR" gives "3". A value
			// without a colon is used whole.
			int index = schein.indexOf(":");
			String scheinNummer;

			if (index == -1)
				scheinNummer = schein;
			else
				scheinNummer = schein.substring(0, index);

			String diagnoseZert = vaccination.getDiagnoseZert();
			String zifferZert = vaccination.getZifferZert();
			long pnr = vaccination.getPnr();
			String befehlDiagnoseZert = "ICD " + datumZertYY + "-" + diagnoseZert;
			String befehlZert;

			// Without a Schein number the command is "Q date-Ziffer". With one it becomes "Q
			// date-=number-Ziffer", so Schein "3: KR" and Ziffer 88351 give "Q <date>-=3-88351".
			if ("".equals(scheinNummer))
				befehlZert = "Q " + datumZertYY + "-" + zifferZert;
			else
				befehlZert = "Q " + datumZertYY + "-=" + scheinNummer + "-" + zifferZert;

			String befehlIna = "INA " + pnr + " vacc;;" + vaccination.getIndex();

			// The ICD command is only sent with a non-empty diagnosis. The INA command referring
			// to the vaccination always comes last.
			if (!"".equals(diagnoseZert))
				InaMainPanel.executeInTerminal(befehlDiagnoseZert, befehlZert, befehlIna);
			else
				InaMainPanel.executeInTerminal(befehlZert, befehlIna);
		}
	}

	/**
	 * Erzeugt den Befehl, mit dem eine Abrechnungsziffer für eine Impfung und
	 * ggf. für ein erfolgreich erstelltes Zertifikat in der Fallakte
	 * abgespeichert wird
	 * 
	 * @param vaccination Impfung, für die die Ziffer in der Fallakte
	 * abgelegt werden soll
	 * @param confActivated Angabe, ob vor dem Ablegen in der Fallakte
	 * nachgefragt werden soll
	 */
	protected static void writeVaccinationAndCertificateLeistungsziffer(Vaccination vaccination,
			boolean confActivated) {
		// The default "2" means the data is written when no confirmation is asked for.
		String answer = "2";

		if (confActivated)
			answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient)
					.showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
							"Ablage der Abrechnungsdaten",
							"Wollen Sie die Leistungsziffern und die Diagnosen für die Impfung und/oder die Zertifikatserstellung in der Fallakte ablegen?",
							"2", false, null);

		if ("2".equals(answer)) {
			String dateYY = InaMainPanel.formatDateGermanYY(vaccination.getDateVaccination());
			String datumZertYY = InaMainPanel.formatDateGermanYY(vaccination.getDatumZert());
			String schein = vaccination.getSchein();
			// Same Schein number rule as in writeCertificateLeistungsziffer: the text before the
			// first colon, or the whole value.
			int index = schein.indexOf(":");
			String scheinNummer;

			if (index == -1)
				scheinNummer = schein;
			else
				scheinNummer = schein.substring(0, index);

			String diagnose = vaccination.getDiagnose();
			String ziffer = vaccination.getZifferImpfung();
			String diagnoseZert = vaccination.getDiagnoseZert();
			String zifferZert = vaccination.getZifferZert();
			int statusAbrechnung = vaccination.getStatusAbrechnung();
			int statusZert = vaccination.getStatusZert();
			long pnr = vaccination.getPnr();
			String befehlDiagnose = "ICD " + dateYY + "-" + diagnose;
			String befehlDiagnoseZert = "ICD " + datumZertYY + "-" + diagnoseZert;
			// Each hyphen in the batch number is replaced by U+00AA, since '-' separates the parts
			// of the Q commands built below.
			String chargeReplacement = vaccination.getCharge().replace('-',
					'\u00AA');
			int doseNumber = vaccination.getDoseNumber();
			String befehlCharge;
			String befehlZert;

			if ("".equals(scheinNummer)) {
				// From dose 3 onward, "-:" and the dose number are added to the vaccination code.
				// For example, dose 3 ends the command with ")-:3", while doses 1 and 2 end it
				// after the batch.
				if (doseNumber >= 3)
					befehlCharge = "Q " + dateYY + "-" + ziffer + "-:(:Charge:"
							+ chargeReplacement + ")-:" + doseNumber;
				else
					befehlCharge = "Q " + dateYY + "-" + ziffer + "-:(:Charge:"
							+ chargeReplacement + ")";

				befehlZert = "Q " + datumZertYY + "-" + zifferZert;
			} else {
				if (doseNumber >= 3)
					befehlCharge = "Q " + dateYY + "-=" + scheinNummer + "-" + ziffer
							+ "-(:Charge:" + chargeReplacement + ")-:" + doseNumber;
				else
					befehlCharge = "Q " + dateYY + "-=" + scheinNummer + "-" + ziffer
							+ "-(:Charge:" + chargeReplacement + ")";

				befehlZert = "Q " + datumZertYY + "-=" + scheinNummer + "-" + zifferZert;
			}

			String befehlIna = "INA " + pnr + " vacc;;" + vaccination.getIndex();

			// Befehle abhaengig vom Abrechnungs- und Zertifikatsstatus ausfuehren
			if (statusAbrechnung == 1 && statusZert == 3) {
				if (!"".equals(diagnose) && !"".equals(diagnoseZert))
					InaMainPanel.executeInTerminal(befehlDiagnose, befehlDiagnoseZert,
							befehlCharge, befehlZert, befehlIna);
				else if (!"".equals(diagnose))
					InaMainPanel.executeInTerminal(befehlDiagnose, befehlCharge, befehlZert,
							befehlIna);
				else if (!"".equals(diagnoseZert))
					InaMainPanel.executeInTerminal(befehlDiagnoseZert, befehlCharge, befehlZert,
							befehlIna);
				else
					InaMainPanel.executeInTerminal(befehlCharge, befehlZert, befehlIna);
			} else if (statusAbrechnung == 1) {
				if (!"".equals(diagnose))
					InaMainPanel.executeInTerminal(befehlDiagnose, befehlCharge, befehlIna);
				else
					InaMainPanel.executeInTerminal(befehlCharge, befehlIna);
			} else if (statusZert == 3) {
				if (!"".equals(diagnoseZert))
					InaMainPanel.executeInTerminal(befehlDiagnoseZert, befehlZert, befehlIna);
				else
					InaMainPanel.executeInTerminal(befehlZert, befehlIna);
			}
		}
	}

	/**
	 * Gibt diejenige Impfung zurück, die bearbeitet wurde
	 * 
	 * @return Impfung
	 */
	public Vaccination getVaccination() {
		return vaccination;
	}

	/**
	 * Protected class CancelAction.
	 **/
	protected class CancelAction extends AbstractAction {
		/**
		 * The icon is loaded once per action and used as both the small and the large icon.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions",
				"dialog-cancel");

		/**
		 * Default constructor
		 */
		public CancelAction() {
			putValue(AbstractAction.NAME, "Abbrechen");
			putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(AbstractAction.SHORT_DESCRIPTION, "Dialog schließen");
			putValue(AbstractAction.SMALL_ICON, icon);
			putValue(AbstractAction.LARGE_ICON_KEY, icon);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Closes without changing the vaccination object, so a new entry keeps the values set
			// in showComponents.
			dispose();
		}
	}

	/**
	 * Private class SaveAction.
	 **/
	private class SaveAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions",
				"dialog-ok-apply");
		/**
		 * Passed on to requestCertificate to decide whether the finished certificate is opened.
		 */
		private final boolean openCertificateFile;

		/**
		 * Konstruktor
		 * 
		 * @param openCertificateFile Angabe, ob das Impfzertifikat nach der
		 * Erstellung geöffnet werden soll
		 */
		public SaveAction(boolean openCertificateFile) {
			putValue(AbstractAction.NAME, "Speichern");
			putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(AbstractAction.SHORT_DESCRIPTION, "Eingaben speichern");
			putValue(AbstractAction.SMALL_ICON, icon);
			putValue(AbstractAction.LARGE_ICON_KEY, icon);

			this.openCertificateFile = openCertificateFile;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Daten des Patienten
			long pnr = Impfnachweis.patientID;
			String vorname = Impfnachweis.patientVorname;
			String nachname = Impfnachweis.patientNachname;
			String geburtsdatum = Impfnachweis.patientGeburtsdatum;

			// Saving stops before any field is read if the patient number is not positive, a name
			// is blank or the birth date is missing.
			if (pnr <= 0 || vorname == null || vorname.trim().isEmpty() || nachname == null
					|| nachname.trim().isEmpty() || geburtsdatum == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
						null, 0, "Impfnachweis", "Fehler",
						"Die Patientendaten sind unvollständig.");

				return;
			}

			String manufacturer = (String)cmbManufacturer.getSelectedItem();
			String product = (String)cmbProduct.getSelectedItem();

			Calendar dateVacc = cmbDateVaccination.getCalendar();
			Calendar datumZert = cmbDatumZert.getCalendar();
			Calendar dateNow = new GregorianCalendar();
			// Calendar months are 0-based, so Calendar.DECEMBER gives 27.12.2020, as the
			// messages below state.
			Calendar dateMin = new GregorianCalendar(2020, Calendar.DECEMBER, 27); // frühestes
			// zulässiges Datum

			if (product == null || product.isEmpty()) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient)
						.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler",
								"Bitte wählen Sie einen Hersteller und einen Impfstoff aus.");

				return;
			} else if (dateVacc != null && dateNow.compareTo(dateVacc) < 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
						null, 0, "Impfnachweis", "Fehler",
						"Ein Impfdatum in der Zukunft kann nicht angegeben werden.");

				return;
			} else if (datumZert != null && dateNow.compareTo(datumZert) < 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
						null, 0, "Impfnachweis", "Fehler",
						"Das Datum der Zertifikatserstellung darf nicht in der Zukunft liegen.");

				return;
			} else if (dateVacc != null && dateVacc.compareTo(dateMin) < 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
						null, 0, "Impfnachweis", "Fehler",
						"Das Impfdatum darf nicht vor dem 27.12.2020 liegen.");

				return;
			} else if (datumZert != null && datumZert.compareTo(dateMin) < 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
						null, 0, "Impfnachweis", "Fehler",
						"Das Datum der Zertifikatserstellung darf nicht vor dem 27.12.2020 liegen.");

				return;
			}

			// Moeglicherweise manuell eingegebene Diagnose entsprechend
			// uebernehmen
			String diagnoseZert = txfDiagnoseZert.getText().trim();

			// Mode 1 sets the total to 1. Mode 2 uses 1 when the checkbox is ticked and the dose
			// number otherwise. Mode 0 uses the dose number from dose 3 on, and below that the
			// product's stored total. For example, mode 0, dose 2 and a two-dose product give 2,
			// while dose 3 gives 3.
			int dn = (int)spiDoseNumber.getValue();
			int sd = 0;

			// Modus 1 (Genesene): Gesamtanzahl der Dosen ist 1
			if (modus == 1)
				sd = 1;
			else if (modus == 2)
				sd = chbTotalDosesOne.isSelected() ? 1 : dn;
			else if (modus == 0 && dn > 2)
				sd = dn;
			else if (modus == 0) {
				for (Product prod : listProducts) {
					if (cmbProduct.getSelectedItem().equals(prod.getName()))
						sd = prod.getTotalDoses();
				}
			}

			// A total of 0 means mode 0 found no matching product total. The save is refused
			// before anything is written.
			if (!product.isEmpty() && sd == 0) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
						null, 0, "Impfnachweis", "Fehler",
						"Die Gesamtanzahl der Dosen für diesen Impfstoff ist unbekannt.");

				return;
			}

			// Status 1 marks the data as complete enough for a certificate. A missing
			// manufacturer, a dose of 0, a total of 0 or no vaccination date lowers it to 0.
			int statusZert = 1;

			if (nachname.trim().length() == 0 || vorname.trim().length() == 0
					|| manufacturer == null || manufacturer.isEmpty() || product == null
					|| product.isEmpty() || dn == 0
					|| sd == 0 || dateVacc == null)
				statusZert = 0;

			String notizen = txaNotizen.getText().trim();
			int notizenLength = notizen.length();

			if (notizenLength > 255)
				notizen = notizen.substring(0, 255);

			String schein = (String)cmbSchein.getSelectedItem();
			String zifferZert = "";

			if (chbZiffer1.isSelected())
				zifferZert = "88351";
			else if (chbZiffer2.isSelected())
				zifferZert = "88352";

			// The notes are compared before setNotizen overwrites them below, so changed notes set
			// the flag that writes them to the Fallakte.
			if (!notizen.equals(vaccination.getNotizen()))
				fallakteNotizenAktuell = false;

			vaccination.setManufacturerName(manufacturer);
			vaccination.setProductName(product);
			vaccination.setDoseNumber(dn);
			vaccination.setTotalDoses(sd);
			vaccination.setSchein(schein);
			vaccination.setDateVaccination(dateVacc);
			vaccination.setNotizen(notizen);

			// Only a status of 0 or 1 is replaced. A status of 2 or more, set by earlier
			// certificate steps, is kept.
			if (vaccination.getStatusZert() <= 1)
				vaccination.setStatusZert(statusZert);

			vaccination.setDiagnoseZert(diagnoseZert);
			vaccination.setDatumZert(datumZert);
			vaccination.setZifferZert(zifferZert);
			// This editor records no billing data for the vaccination itself, so billing status,
			// indication, Ziffer, batch and diagnosis are reset.
			vaccination.setStatusAbrechnung(-1);
			vaccination.setIndikation("");
			vaccination.setZifferImpfung("");
			vaccination.setCharge("");
			vaccination.setDiagnose("");

			// Zu dem Impfstoff bzw. Hersteller gehoerige Variablen
			Product productUsed = vaccination.getProduct();

			if (productUsed == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient)
						.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler",
								"Der Impfstoffname konnte nicht übertragen werden.");

				return;
			}

			VaccineType vaccineTypeUsed = productUsed.getVaccineType();

			if (vaccineTypeUsed == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient)
						.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler",
								"Die Impfstoffart konnte nicht übertragen werden.");

				return;
			}

			Manufacturer manu = vaccination.getManufacturer();

			if (manu == null) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient)
						.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler",
								"Der Hersteller konnte nicht übertragen werden.");

				return;
			}

			String vaccineTypeName = vaccineTypeUsed.getName();
			String result = InaMainPanel.insertVaccinationData(vaccination, vaccineTypeName,
					"COVID-19");

			// A failed write returns "ERROR&&" followed by the message, and the part after the
			// separator is shown.
			if (result.startsWith("ERROR&&")) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient)
						.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler",
								"Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: "
										+ result.split("&&")[1]);

				return;
			}

			InaMainPanel.setVaccinationTableModel(InaMainPanel.createVaccinationTableModel());
			InaMainPanel.getVaccinationTable().setModel(InaMainPanel.getVaccinationTableModel());

			// The Fallakte notes are only written when they are out of date. A failure there shows
			// a message but does not stop the save.
			if (!fallakteNotizenAktuell
					&& !InaMainPanel.setFallakteneintragNotizen("vacc", pnr,
							vaccination.getIndex())) {
				EvaOkDialog.getInstance(Impfnachweis.evaClient)
						.showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis",
								"Fehler",
								"Beim Schreiben der Notizen in die Fallakte ist ein Fehler aufgetreten.");
			}

			// Zertifikat anfordern, sobald der Status mindestens 1 ist
			statusZert = vaccination.getStatusZert();

			if (statusZert >= 1) {
				result = requestCertificate(vaccination, openCertificateFile);

				// Bei erfolgreicher Erstellung des Zertifikats wird der Status
				// auf 3 gesetzt
				if ("1".equals(result) && statusZert < 4) {
					vaccination.setStatusZert(3);
					statusZert = 3;
				}
			}

			// The certificate Ziffer is written whenever the status is 3, including when it was 3
			// before this save. getConfZert decides whether the user is asked first.
			if (vaccination.getStatusZert() == 3) {
				boolean confZert = InaMainPanel.getConfZert();

				writeCertificateLeistungsziffer(vaccination, confZert);
			}

			// The dialog closes even when the certificate request failed, because the data has
			// already been saved.
			dispose();
		}
	}
}
