/*
 * Shows a form dialog for entering or editing a booster vaccination dose, records it, and requests
 * the matching vaccination certificate. Before the form is built, only products whose code table
 * has booster codes are kept, along with their manufacturers and the first five digits of those
 * codes. Item listeners on manufacturer, product and indication keep the product list, the batch
 * list and the billing code consistent with each other. On save, the inner action checks the
 * input, writes it into the shared Vaccination object and stores it in the database. It then
 * updates the case file (Fallakte), requests the certificate and writes the billing codes, in that
 * order.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.data.Impfcharge;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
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
 * Diese Klasse stellt einen Dialog bereit, der zum Eintragen einer Auffrischungsimpfung dient.
 */
public class BoosterVaccinationEntryEditor extends SimpleVaccinationEntryEditor {

	/**
	 * Read together with the inherited fallakteNotizenAktuell flag. When false after a successful
	 * save, the vaccination data is written to the case file again. New entries start false, and a
	 * save that changes the batch or the product sets it false.
	 */
	private boolean fallakteImpfungAktuell = true;//Fuer Fallakte: true, wenn der entsprechende Bereich schon auf dem aktuellen Stand ist.
	
	/**
	 * Combo boxes declared here rather than in the superclass. The batch box holds display strings
	 * of the form "number (name, Anzahl: n)", which the save action cuts back to the number.
	 */
	private ListExComboBox cmbIndikation, cmbCharge, cmbZifferZert;
	/**
	 * The diagnosis field starts with a default value, and the code field is filled by the
	 * listeners from the product's code table.
	 */
	private JTextField txfDiagnose, txfZiffer;
	
	/**
	 * Erzeugt eine neue Instanz.
	 * 
	 * @param vaccination Die Impfdosis, die bearbeitet werden soll.
	 * Bei {@code null} wird eine neue Impfdosis angelegt.
	 */
	public BoosterVaccinationEntryEditor(Vaccination vaccination) {
		// The second argument 2 is the same value the save action later passes to setModus.
		super(vaccination, 2);
		
		// A null argument means a new dose. The Vaccination object itself is only created later in
		// showComponents, so only the title is chosen here.
		if (vaccination == null) {
			setTitle("Daten für Auffrischungsimpfung eintragen");
		} else {
			setTitle("Daten für Auffrischungsimpfung bearbeiten");
		}
	}

	/**
	 * Builds all components, fills them from the existing dose or from defaults, wires the
	 * listeners, lays out the grid and shows the dialog. Fields such as cmbProduct, spiDoseNumber,
	 * cmbSchein and txaNotizen are inherited and are assigned here, so they are only usable after
	 * this call. The flag is passed on to the save action, which hands it to the certificate
	 * request.
	 */
	@Override
	public void showComponents(boolean openCertificateFile) {
		List<Manufacturer> listManufacturers = InaMainPanel.getListManufacturers();
		listProducts = InaMainPanel.getListProducts();
		Map<String, String[][]> mapZiffern = InaMainPanel.getMapZiffern();
		List<Impfcharge> listImpfchargen = InaMainPanel.getListImpfchargen();
		List<String> listScheine = InaMainPanel.getListScheine();
		// Each collected list contains only booster-capable items. The manufacturer list holds
		// each manufacturer at most once, and the code list holds one five-character prefix per
		// kept product.
		List<Product> listBoosterProducts = new ArrayList<>();
		List<Manufacturer> listBoosterManufacturers = new ArrayList<>();
		List<String> listBoosterZiffern = new ArrayList<>();//Enthaelt die ersten 5 Stellen der erlaubten Ziffern (Fuer den Auffrischungsimpfung)
		
		for (Product product : listProducts) {
			String[][] arrayZiffern = mapZiffern.get(product.getName());
			if (arrayZiffern != null) {
				// Row 2 of the code table counts as the booster row. A product is kept only if
				// both indication columns, 0 and 1, hold a code of at least five characters. For
				// example, a row {"12345x", "67890y"} keeps the product and adds "12345" to the
				// prefix list.
				if (arrayZiffern[2][0] != null && arrayZiffern[2][0].length() >= 5) {
					if (arrayZiffern[2][1] != null && arrayZiffern[2][1].length() >= 5) {
						listBoosterProducts.add(product);						
						for (int manuNumber : product.getManufacturers()) {
							// The product's manufacturer numbers are treated as 1-based positions
							// in the manufacturer list, so number 1 maps to element 0.
							Manufacturer manu = listManufacturers.get(manuNumber - 1);
							if (!listBoosterManufacturers.contains(manu)) {
								listBoosterManufacturers.add(manu);
							}
						}
						
						listBoosterZiffern.add(arrayZiffern[2][0].substring(0, 5));//Nur die Ziffer der ersten Spalte wird beachtet.
					}
				}
			}
		}
		
		int lastVaccinationIndex = InaMainPanel.getLastVaccinationIndex();
		
		JLabel lblDateVaccination = new JLabel("Datum der Impfung:");
		cmbDateVaccination = new DateExComboBox();
		if (vaccination == null) {
			// A new dose defaults to today; for an existing dose, the stored date is set further
			// down.
			cmbDateVaccination.setCalendar(new GregorianCalendar());
		}
		
		JLabel lblManufacturer = new JLabel("Hersteller:");
		cmbManufacturer = new ListExComboBox();
		// The blank first entry is index 0. The listeners treat index 0 as "nothing chosen" and
		// use selectedIndex - 1 for real entries.
		cmbManufacturer.addItem("");
		for (Manufacturer manu : listBoosterManufacturers) {
			cmbManufacturer.addItem(manu.getName());
		}
		
		JLabel lblProduct = new JLabel("Impfstoff Produktname:");
		cmbProduct = new ListExComboBox();
		cmbProduct.addItem("");
		for (Product product : listBoosterProducts) {
			cmbProduct.addItem(product.getName());
		}
		
		JLabel lblDoseNumber = new JLabel("Nummer der Dosis:");
		spiDoseNumber = new JSpinner();
		// Starting value 2, range 2 to 99999 in steps of 1, so a dose number of 0 or 1 cannot be
		// entered here.
		SpinnerNumberModel spiDoseNumberModel = new SpinnerNumberModel(2, 2, 99999, 1);//Minimum ist 2.
		spiDoseNumber.setModel(spiDoseNumberModel);
		
		JLabel lblSchein = new JLabel("Schein:");
		cmbSchein = new ListExComboBox();
			
		JButton btnCreateSchein = new JButton("Neuen KR Schein anlegen");
		// Asks for confirmation, then runs a server-side function that creates a KR voucher
		// (Schein) for the current patient. The user's documentation abbreviation is passed with
		// its quotation marks escaped for the command string.
		btnCreateSchein.addActionListener((e) -> {
			String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
					null, "Impfnachweis", "Neuen KR Schein anlegen", "Möchten Sie wirklich einen neuen KR-Schein für den Patienten " + Impfnachweis.patientID + " anlegen?", "2", false, null);
		
			// Only the answer "2" goes on. Any other answer closes the question without contacting
			// the server.
			if (answer.equals("2")) {
				String command = "W $$krScheinAnlegen^INA(" + Impfnachweis.patientID + ",\"" + MumpsHelper.escapeQuotationMarks(Impfnachweis.evaClient.getDokumentationsKuerzel()) + "\")";
				String number;
				try {
					number = Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, command);
					// The server reply is parsed as an integer. Replies up to 8 count as success,
					// and larger replies show the limit message. A reply that is not a number
					// throws NumberFormatException, which the catch below does not handle.
					if (Integer.parseInt(number) <= 8) {
						int nr = 1;
						// The new number is one more than the leading number of the last entry
						// containing a colon, not the largest. For example, ["1: AM", "2: UE"]
						// gives nr 3 and the entry "3: KR". With no such entry, nr stays 1.
						for (String schein : listScheine) {
							if (schein.split(":").length > 1) {
								nr = Integer.parseInt(schein.split(":")[0]) + 1;
							}
						}
						listScheine.add(nr + ": KR");
						cmbSchein.addItem(nr + ": KR");
						cmbSchein.setSelectedItem(nr + ": KR");
						// Once a KR voucher exists, the button is hidden, and the layout is
						// refreshed so its cell disappears.
						btnCreateSchein.setVisible(false);
						revalidate();
						repaint();
					} else {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null,
								0, "Impfnachweis", "KR-Schein anlegen fehlgeschlagen",
								"Es ist bereits die maximale Anzahl an Kassenscheinen erreicht.");
					}
				} catch (RemoteException | MumpsExecuteException ex) {
					Impfnachweis.logger.log(Level.SEVERE, "Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.", ex);
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null,
							0, "Impfnachweis", "KR-Schein anlegen fehlgeschlagen",
							"Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.");
				}
				
			}
		});
		
		for (String schein : listScheine) {
			cmbSchein.addItem(schein);
		}
		
		// When exactly two vouchers are listed, the second one (index 1) is preselected. For an
		// existing dose, the stored voucher is selected later and overrides this.
		if (listScheine.size() == 2) {
			cmbSchein.setSelectedIndex(1);
		}
		
		JLabel lblIndikation = new JLabel("Indikation:");
		String[] arrayIndikation = new String[] { "", "allgemein", "beruflich" };
		cmbIndikation = new ListExComboBox(arrayIndikation);
		if (vaccination == null && InaMainPanel.isVorbelegungIndikation()) {
			// The default applies only to new entries, so a stored indication is never
			// overwritten.
			cmbIndikation.setSelectedItem("allgemein");//Bei neuem Eintrag "allgemein" auswaehlen, falls die Einstellung dies laut der Konfigurationsvariable vorsieht.
		}
		
		JLabel lblZiffer = new JLabel("Ziffer Impfung:");
		txfZiffer = new JTextField();
		
		JLabel lblCharge = new JLabel("Chargennummer:");
		cmbCharge = new ListExComboBox();
		cmbCharge.setEditable(true);
		
		JLabel lblDatumZert = new JLabel("Datum Zertifikatserstellung:");
		cmbDatumZert = new DateExComboBox();
		// Sizes are multiplied by the global scale factor. For example, a factor of 1.5 gives 150
		// by 45 pixels.
		cmbDatumZert.setPreferredSize(new Dimension((int) (100f * Impfnachweis.skalierung), (int) (30f * Impfnachweis.skalierung)));
		if (vaccination == null) {
			cmbDatumZert.setCalendar(new GregorianCalendar());
		}
				
		JLabel lblEmpty = new JLabel(" ");
		
		JLabel lblZifferZert = new JLabel("Ziffer Zertifikatserstellung:");
		String[] arrayZifferZert;
		arrayZifferZert = new String[] { "", "88351 Ausstellung eines Impfzertifikats automatisiert mithilfe des PVS-Systems" }; 
		cmbZifferZert = new ListExComboBox(arrayZifferZert);
		// Index 1 is the only non-empty certificate code. The save action turns index 1 into
		// "88351" and anything else into an empty string.
		if (vaccination == null && InaMainPanel.isVorbelegungZifferZertBeiImpfung()) {
			cmbZifferZert.setSelectedIndex(1);
		}
		
		JLabel lblInfoEigen = new JLabel("Impfzertifikat für Personen, die in der eigenen Praxis geimpft wurden");
		lblInfoEigen.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
		
		JLabel lblInfoNichtEigen = new JLabel("Impfzertifikat für Personen, die nicht in der eigenen Praxis geimpft wurden");
		lblInfoNichtEigen.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
							
		JLabel lblNotizen = new JLabel("Notizen:");
		// Four visible rows of 30 columns, wrapped at word boundaries and shown inside a scroll
		// pane.
		txaNotizen = new JTextArea(4, 30);//Eine Zeile besteht aus 30 Zeichen.
		txaNotizen.setLineWrap(true);
		txaNotizen.setWrapStyleWord(true);
		JScrollPane scrNotizen = new JScrollPane(txaNotizen);
		scrNotizen.setPreferredSize(new Dimension((int) (150f * Impfnachweis.skalierung), (int) (90f * Impfnachweis.skalierung)));
		
		JLabel lblInfoImpf = new JLabel("Notwendige Angaben für die Erstellung eines Impfzertifikats");
		lblInfoImpf.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
		
		JLabel lblInfoWeiter = new JLabel("Weitere Angaben");
		lblInfoWeiter.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
		
		JLabel lblDiagnose = new JLabel("Diagnose (Impfung)");
		txfDiagnose = new JTextField("U11.9G");
		JLabel lblDiagnoseZert = new JLabel("Diagnose (Zertifikat)");
		txfDiagnoseZert = new JTextField();
		if (vaccination == null && InaMainPanel.isVorschlagZ02_GVacc()) {
			txfDiagnoseZert.setText("Z02.G");//Bei neuem Eintrag "Z02.G" eintragen, falls die Einstellung dies vorsieht.
		}
		
		JButton btnInfoTotalDosesOne = new JButton(Constants.HELP_ICON);
		btnInfoTotalDosesOne.addActionListener((e) -> EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,
				null, 0, "Impfnachweis", "Hilfe", "Falls diese Option ausgewählt ist, dann wird die Gesamtanzahl der Dosen im Zertifikat auf 1 gesetzt."));
		// When ticked, the save action stores 1 as the total number of doses instead of the dose
		// number.
		chbTotalDosesOne = new JCheckBox("Patient hat früher eine Genesenen-Impfung erhalten.");
		
		// Existing dose: the fields are filled from the stored values, and fields are then locked
		// according to how far the certificate and billing have progressed.
		if (vaccination != null) {
			cmbDateVaccination.setSelectedItem(vaccination.getDateVaccination());
			cmbManufacturer.setSelectedItem(vaccination.getManufacturerName());
			cmbProduct.setSelectedItem(vaccination.getProductName());
			spiDoseNumber.setValue(vaccination.getDoseNumber());
			cmbSchein.setSelectedItem(vaccination.getSchein());
			cmbIndikation.setSelectedItem(vaccination.getIndikation());
			txfZiffer.setText(vaccination.getZifferImpfung());
				
			// The batch list for an existing dose is limited to batches whose code prefix matches
			// the selected product. For example, a batch code "12345A" matches a product code
			// "12345B", because only the first five characters are compared.
			cmbCharge.removeAllItems();
			cmbCharge.addItem("");
			for (Impfcharge charge : listImpfchargen) {
				String ziffernkasse = charge.getZiffernkasse();
				for (Product product : listProducts) {
					if (product.getName().equals(cmbProduct.getSelectedItem())
							&& (ziffernkasse != null && ziffernkasse.length() >= 5 && ziffernkasse.substring(0, 5).equals(product.getZiffernkasse().substring(0, 5)))) {//Die ersten 5 Stellen der Ziffer muessen uebereinstimmen.
						cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
					}
				}
			}
			// The stored batch is only the batch number, while the list holds the longer display
			// strings, so this selection only takes effect if the combo box accepts a value that
			// is not in its list.
			cmbCharge.setSelectedItem(vaccination.getCharge());
	
			txaNotizen.setText(vaccination.getNotizen());
			
			txfDiagnose.setText(vaccination.getDiagnose());
			txfDiagnoseZert.setText(vaccination.getDiagnoseZert());
			if (vaccination.getTotalDoses() == 1) {
				chbTotalDosesOne.setSelected(true);
			}
			
			// Certificate status 3 or higher locks the vaccination data, and 4 or higher also
			// locks the certificate fields. Billing status 2 or higher locks indication, code,
			// batch and diagnosis. The voucher is locked only when both thresholds are passed.
			if (vaccination.getStatusZert() > 2) {
				cmbDateVaccination.setEnabled(false);
				cmbManufacturer.setEnabled(false);
				cmbProduct.setEnabled(false);
				spiDoseNumber.setEnabled(false);
			}//Ab Zertifikatstatus 3 koennen die Impfdaten nicht mehr geaendert werden.
			if (vaccination.getStatusZert() > 3) {
				cmbZifferZert.setEnabled(false);
				cmbDatumZert.setEnabled(false);
				txfDiagnoseZert.setEnabled(false);
			}
			if (vaccination.getStatusAbrechnung() > 1) {
				cmbIndikation.setEnabled(false);
				txfZiffer.setEnabled(false);
				cmbCharge.setEnabled(false);
				txfDiagnose.setEnabled(false);
			}//Falls die Leistungsziffer schon eingetragen wurde, koennen diese Felder nicht mehr geaendert werden.
			if (vaccination.getStatusAbrechnung() > 1 && vaccination.getStatusZert() > 3) {
				cmbSchein.setEnabled(false);
			}//Falls bereits sowohl die Leistungsziffer als auch die Zertifikatsziffer eingetragen wurde, kann der Schein nicht mehr geaendert werden.
			
			// Without a stored certificate date, today is shown, so saving this dose stores a
			// certificate date even if none existed before.
			Calendar vaccDatumZert = vaccination.getDatumZert();//Darf auch null ergeben.
			if (vaccDatumZert == null) {
				cmbDatumZert.setCalendar(new GregorianCalendar());
			} else {
				cmbDatumZert.setCalendar(vaccDatumZert);
			}
			
			// The reverse of the save action's mapping: only the stored code "88351" selects index
			// 1.
			if ("88351".equals(vaccination.getZifferZert())) {
				cmbZifferZert.setSelectedIndex(1);
			}
		} else {//Neuer Eintrag.
			// The new dose takes the next index after the last existing one. From here on the
			// vaccination field is non-null, which the listeners and the save action rely on.
			vaccination = new Vaccination(Impfnachweis.patientID, lastVaccinationIndex + 1);
		
			// Both case-file flags start false, so the first successful save writes notes and
			// vaccination data to the case file.
			fallakteNotizenAktuell = false;//Ein neuer Eintrag muss in die Fallakte geschrieben werden.
			fallakteImpfungAktuell = false;
			
			// With no previous dose, the dose number is 2, the lowest the spinner allows. The
			// batch list holds every batch whose five-character prefix belongs to a booster
			// product.
			if (lastVaccinationIndex == 0) {
				spiDoseNumber.setValue(2);
				cmbCharge.removeAllItems();
				cmbCharge.addItem("");
				for (Impfcharge charge : listImpfchargen) {
					if (charge.getZiffernkasse().length() >= 5) {
						String ziffernKasse = charge.getZiffernkasse().substring(0, 5);
						if (listBoosterZiffern.contains(ziffernKasse)) {
							cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
						}
					}
				}
			} else {
				// The dose number follows the last entry in the main list of vaccinations. For
				// example, a last dose number of 3 gives 4, and a stored 0 gives 2.
				int lastDoseNumber = InaMainPanel.getListVaccinations().get(InaMainPanel.getListVaccinations().size() - 1).getDoseNumber();
				if (lastDoseNumber == 0) {
					spiDoseNumber.setValue(2);
				} else {
					spiDoseNumber.setValue(lastDoseNumber + 1);//Es ist ja immer eine Auffrischungsimpfung.
				}
				cmbCharge.removeAllItems();
				cmbCharge.addItem("");
				for (Impfcharge charge : listImpfchargen) {
					if (charge.getZiffernkasse().length() >= 5) {
						String ziffernKasse = charge.getZiffernkasse().substring(0, 5);
						if (listBoosterZiffern.contains(ziffernKasse)) {
							cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
						}
					}
				}
				
				// The product box was filled just above without an explicit selection. When index
				// 0 or nothing is selected, the code field is cleared.
				int productIndex = cmbProduct.getSelectedIndex();
				int doseNumberIndex = (int) spiDoseNumber.getValue();
				if (productIndex > 0 && doseNumberIndex > 0) {
					String product = (String) cmbProduct.getSelectedItem();
					int dn = 0;
					for (Product prod : listProducts) {//Ermittle die Dosenanzahl fuer diesen Impfstoff.
						if (prod.getName().equals(product)) {
							
							// The row is chosen from the product's total number of doses. For
							// example, 2 doses gives dn 3 and row 2, the booster row, while 1 dose
							// gives dn 1 and row 0.
							if (prod.getTotalDoses() == 1) {
								dn = 1;
							} else {
								dn = prod.getTotalDoses() + 1;
							}
						}
					}
					if (dn > 0 && cmbIndikation.getSelectedIndex() > 0) {		
						txfZiffer.setText(mapZiffern.get(product)[dn - 1][cmbIndikation.getSelectedIndex() - 1]);//cmbIndikation.getSelectedIndex() - 1 ist gleich der Spaltenindex.
					}
				} else {
					txfZiffer.setText("");
				}
			}
		}
		
		// Reacts to a change of manufacturer by narrowing the product list, and when an indication
		// is set, also the batch list and the billing code. Rebuilding cmbProduct here fires the
		// product listener too.
		cmbManufacturer.addItemListener((e) -> {
			int selectedIndex = cmbManufacturer.getSelectedIndex();
			if (selectedIndex == -1) {
				return;
			}
			
			// A blank manufacturer restores the full booster product list and every batch with a
			// booster prefix.
			if (selectedIndex == 0) {//Der Hersteller ist leer. Setze in der cmbProduct wieder alle Produkte.
				cmbProduct.removeAllItems();
				cmbProduct.addItem("");
				for (Product product : listBoosterProducts) {
					cmbProduct.addItem(product.getName());
				}
				
				cmbCharge.removeAllItems();
				cmbCharge.addItem("");
				for (Impfcharge charge : listImpfchargen) {
					if (charge.getZiffernkasse().length() >= 5) {
						String ziffern = charge.getZiffernkasse().substring(0, 5);
						if (listBoosterZiffern.contains(ziffern)) {
							cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
						}
					}
				}
			} else {
				// The previous product is remembered so it can be reselected if the new
				// manufacturer also offers it.
				String selectedProduct = (String) cmbProduct.getSelectedItem();
				
				cmbProduct.removeAllItems();
				cmbProduct.addItem("");
				
				// The positional lookup is only a starting value. The loop below replaces it with
				// the manufacturer whose name matches the selected entry.
				Manufacturer manu = listManufacturers.get(selectedIndex - 1);//Hole ein Hersteller.				
				for (Manufacturer manufacturer : listManufacturers) {//Hersteller anhand des ausgewaehlten Namens ermitteln.
					if (manufacturer.getName().equals(cmbManufacturer.getSelectedItem())) {
						manu = manufacturer;
					}
				}
				
				// Products are found by id through the manufacturer's product ids, and this loop
				// is not limited to booster products.
				for (int i : manu.getProducts()) {//Finde fuer diesen Hersteller passenden Produkte.
					for (Product prod : listProducts) {
						if (prod.getId() == i) {
							cmbProduct.addItem(prod.getName());
							if (prod.getName().equals(selectedProduct)) {
								cmbProduct.setSelectedItem(selectedProduct);//Der ursprunglich ausgewaehlte Impfstoff.
							}
						}
					}
				}												
				
				// With exactly one product, it is selected directly. Index 1 is the first entry
				// after the blank one.
				if (manu.getProducts().size() == 1) {//Es gibt nur 1 Produkt fuer diesen Hersteller.
					cmbProduct.setSelectedIndex(1);
				}
				
				// Without an indication, only the product list is updated, and batch and code stay
				// as they are.
				if (cmbIndikation.getSelectedIndex() <= 0) {
					return;
				}
			
				String product = (String) cmbProduct.getSelectedItem();
				
				// Batches are only rebuilt while billing status is below 2, so a dose already
				// billed keeps its batch selection.
				if (vaccination.getStatusAbrechnung() < 2) {//Wenn es noch ohne Konsequenzen geaendert werden kann...
					cmbCharge.removeAllItems();
					cmbCharge.addItem("");
				}
				
				int doseIndex = 0;
				
				for (Product prod : listProducts) {//Ermittle die Dosenanzahl fuer diesen Impfstoff.
					if (prod.getName().equals(product)) {
						doseIndex = prod.getTotalDoses() + 1;
						
						if (vaccination.getStatusAbrechnung() < 2) {//Wenn es noch ohne Konsequenzen geaendert werden kann...
							String ziffernkasse = prod.getZiffernkasse();
							
							for (Impfcharge charge : listImpfchargen) {
								String ziffernImp = charge.getZiffernkasse();
								if (ziffernkasse != null && ziffernkasse.length() >= 5
										&& ziffernImp != null && ziffernImp.length() >= 5 && ziffernImp.substring(0, 5).equals(ziffernkasse.substring(0, 5))) {
									cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
								}
							}
							
							// The last batch added is selected, or the blank entry if none
							// matched.
							cmbCharge.setSelectedIndex(cmbCharge.getItemCount() - 1);
						}
					}
										
					// This check runs on every pass through the product loop, not only on the
					// matching product. Once a match has set doseIndex, later passes keep writing
					// the same code. Before a match, the field is cleared.
					if (doseIndex > 0 && cmbIndikation.getSelectedIndex() > 0) {			
						txfZiffer.setText(mapZiffern.get(product)[doseIndex - 1][cmbIndikation.getSelectedIndex() - 1]);//cmbIndikation.getSelectedIndex() - 1 ist gleich der Spaltenindex.
					} else {
						txfZiffer.setText("");
					}
				}
			}
		});
		
		// Reacts to a change of product by resetting or narrowing the batch list and setting the
		// billing code from the booster row.
		cmbProduct.addItemListener((e) -> {
			int selectedIndex = cmbProduct.getSelectedIndex();
			// Index 0 or no selection clears the code and restores all booster batches, as a blank
			// manufacturer does.
			if (selectedIndex <= 0) {
				txfZiffer.setText("");
				cmbCharge.setSelectedItem("");
				cmbCharge.removeAllItems();
				cmbCharge.addItem("");
				for (Impfcharge charge : listImpfchargen) {
					if (charge.getZiffernkasse().length() >= 5) {
						String ziffern = charge.getZiffernkasse().substring(0, 5);
						if (listBoosterZiffern.contains(ziffern)) {
							cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
						}
					}
				}
			} else {
				for (Product prod : listProducts) {
					if (cmbProduct.getSelectedItem().equals(prod.getName())) {
						// The manufacturer is only set when none is chosen yet. Because the
						// manufacturer listener rebuilds the product list with a manufacturer
						// already selected, the two listeners do not keep re-setting each other.
						if (cmbManufacturer.getSelectedIndex() == 0) {
							// The first manufacturer id of the product is looked up by id here,
							// while the booster filter above looks manufacturers up by position.
							int manuId = prod.getManufacturers().get(0);//Wenn ein Produkt ausgewaehlt wird, wird der erste Hersteller ausgewaehlt, der zu diesem Produkt gehoert.
							for (Manufacturer manu : listManufacturers) {
								if (manu.getId() == manuId) {
									cmbManufacturer.setSelectedItem(manu.getName());
								}	
							}
						}
						
						String ziffernkasse = prod.getZiffernkasse();
						// Batch and code are only touched while billing status is below 2 and the
						// product has a code of at least five characters.
						if (ziffernkasse != null && ziffernkasse.length() >= 5 && (vaccination.getStatusAbrechnung() < 2)) {//Wenn es noch ohne Konsequenzen geaendert werden kann...
							cmbCharge.removeAllItems();
							cmbCharge.addItem("");
							for (Impfcharge charge : listImpfchargen) {
								String ziffernImp = charge.getZiffernkasse();
								if (ziffernImp != null && ziffernImp.length() >= 5 && ziffernImp.substring(0, 5).equals(ziffernkasse.substring(0, 5))) {
									cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung() + ", Anzahl: " + charge.getAnzahl() + ")");
								}
							}
							cmbCharge.setSelectedIndex(cmbCharge.getItemCount() - 1);
							if (cmbIndikation.getSelectedIndex() > 0) {
								String product = (String) cmbProduct.getSelectedItem();
								String[][] arrayZiffern = mapZiffern.get(product);
								// The code always comes from row 2, the booster row, in the column
								// for the chosen indication. For example, "beruflich" (index 2)
								// reads column 1.
								if (arrayZiffern != null && arrayZiffern.length > 2) {
									txfZiffer.setText(arrayZiffern[2][cmbIndikation.getSelectedIndex() - 1]);//cmbIndikation.getSelectedIndex() - 1 ist gleich der Spaltenindex.
								} else {
									txfZiffer.setText("");
								}
							}
						}
					}
				}
				
			}
		});
		
		// A change of indication recomputes only the billing code. The batch list is left as it
		// is.
		cmbIndikation.addItemListener((e) -> {
			if (cmbIndikation.getSelectedIndex() <= 0) {//Die Indikation ist leer.
				txfZiffer.setText("");
				return;
			}
			
			int productIndex = cmbProduct.getSelectedIndex();
			if (productIndex > 0) {//Es ist ein Product ausgewählt.
				String product = (String) cmbProduct.getSelectedItem();
				int doseIndex = 0;
				for (Product prod : listProducts) {
					if (prod.getName().equals(product)) {
						// The row works as in the other listeners: total doses plus one, minus
						// one. For example, 2 doses reads row 2.
						doseIndex = prod.getTotalDoses() + 1;
					}
				}
				if (doseIndex > 0 && cmbIndikation.getSelectedIndex() > 0) {
					txfZiffer.setText(mapZiffern.get(product)[doseIndex - 1][cmbIndikation.getSelectedIndex() - 1]);//cmbIndikation.getSelectedIndex() - 1 ist gleich der Spaltenindex.
				}
			} else {//Es ist kein Produkt ausgewählt.
				txfZiffer.setText("");
			}
		});
		
		JRootPane root = getRootPane();
		// Escape anywhere in the focused window closes the dialog without saving.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		//Objekte hinzufuegen
		JPanel formPanel = new JPanel();
		// Form grid: column 0 holds labels, column 1 holds inputs. Column 2 is used only by the KR
		// button and by components that span two columns. Each row++ moves to the next grid row,
		// and gridwidth is reset after wide components.
		GridBagLayout gridBag = new GridBagLayout();
		formPanel.setLayout(gridBag);
		
		int borderWidth = (int) (5f * Impfnachweis.skalierung);
		EmptyBorder eb = new EmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);
		formPanel.setBorder(eb);
		
		int inset = (int) (2f * Impfnachweis.skalierung);
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);
		constr.fill = GridBagConstraints.BOTH;
		
		int row = 0;
		constr.gridx = 0;
		constr.gridy = row++;
		constr.gridwidth = 2;
		gridBag.setConstraints(lblInfoImpf, constr);
		formPanel.add(lblInfoImpf);
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblManufacturer, constr);
		formPanel.add(lblManufacturer);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbManufacturer, constr);
		formPanel.add(cmbManufacturer);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblProduct, constr);
		formPanel.add(lblProduct);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbProduct, constr);
		formPanel.add(cmbProduct);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDoseNumber, constr);
		formPanel.add(lblDoseNumber);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(spiDoseNumber, constr);
		formPanel.add(spiDoseNumber);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDateVaccination, constr);
		formPanel.add(lblDateVaccination);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbDateVaccination, constr);
		formPanel.add(cmbDateVaccination);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(btnInfoTotalDosesOne, constr);
		formPanel.add(btnInfoTotalDosesOne);
		
		constr.gridx = 1;
		constr.gridy = row++;
		constr.gridwidth = 2;
		gridBag.setConstraints(chbTotalDosesOne, constr);
		formPanel.add(chbTotalDosesOne);
		
		constr.gridx = 0;
		constr.gridy = row++;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblEmpty, constr);
		formPanel.add(lblEmpty);
		
		constr.gridx = 0;
		constr.gridy = row++;
		gridBag.setConstraints(lblInfoWeiter, constr);
		formPanel.add(lblInfoWeiter);
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblSchein, constr);
		formPanel.add(lblSchein);
		
		constr.gridx = 1;
		constr.gridy = row;
		gridBag.setConstraints(cmbSchein, constr);
		formPanel.add(cmbSchein);
		
		// The button is placed only if no voucher entry contains "KR". Its action hides it again
		// after a voucher is created.
		if (!listScheine.stream().anyMatch((e) -> e.contains("KR"))) {//Es gibt noch keinen KR-Schein, also stelle Button zum Erstellen eines KR-Scheins zur Verfuegung.
			constr.gridx = 2;
			constr.gridy = row;
			gridBag.setConstraints(btnCreateSchein, constr);
			formPanel.add(btnCreateSchein);
		}
			
		// Advanced here rather than in the placements above, because the optional button shares
		// the voucher row.
		row++;
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblIndikation, constr);
		formPanel.add(lblIndikation);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbIndikation, constr);
		formPanel.add(cmbIndikation);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblZiffer, constr);
		formPanel.add(lblZiffer);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfZiffer, constr);
		formPanel.add(txfZiffer);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblCharge, constr);
		formPanel.add(lblCharge);
	
		constr.gridx = 1;
		constr.gridy = row++;
		constr.gridwidth = 2;
		gridBag.setConstraints(cmbCharge, constr);
		formPanel.add(cmbCharge);
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblDiagnose, constr);
		formPanel.add(lblDiagnose);
	
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfDiagnose, constr);
		formPanel.add(txfDiagnose);
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblDiagnoseZert, constr);
		formPanel.add(lblDiagnoseZert);
	
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfDiagnoseZert, constr);
		formPanel.add(txfDiagnoseZert);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblDatumZert, constr);
		formPanel.add(lblDatumZert);
		
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbDatumZert, constr);
		formPanel.add(cmbDatumZert);
		
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblZifferZert, constr);
		formPanel.add(lblZifferZert);
	
		constr.gridx = 1;
		constr.gridy = row++;
		constr.gridwidth = 2;
		gridBag.setConstraints(cmbZifferZert, constr);
		formPanel.add(cmbZifferZert);
		
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblNotizen, constr);
		formPanel.add(lblNotizen);
		
		constr.gridx = 1;
		constr.gridy = row;
		constr.gridwidth = 2;
		// The notes area spans three grid rows and two columns, and it is the last component in
		// the form.
		constr.gridheight = 3;
		gridBag.setConstraints(scrNotizen, constr);
		formPanel.add(scrNotizen);
		//End objekte hinzufuegen
		
		BoosterVaccinationEntryEditor.SaveAction saveAction = new BoosterVaccinationEntryEditor.SaveAction(
				openCertificateFile);
		JButton btnSpeichern = new JButton(saveAction);
		// Enter is bound in each button's own input map, so it triggers whichever of the two
		// buttons has focus.
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", saveAction);

		SimpleVaccinationEntryEditor.CancelAction cancelAction = new SimpleVaccinationEntryEditor.CancelAction();
		JButton btnAbb = new JButton(cancelAction);
		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", cancelAction);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);

		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// The dialog is packed, centred on the main frame and then shown. If the dialog is modal,
		// this call blocks until it closes.
		pack();
		setLocationRelativeTo(Impfnachweis.mainFrame);
		setVisible(true);
	}
	
	//Actions
	private class SaveAction extends AbstractAction {
		/**
		 * Saves the form: checks the input, copies it into the vaccination object, stores it, then
		 * updates the case file, the certificate and the billing codes.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
		private final boolean openCertificateFile;

		public SaveAction(boolean openCertificateFile) {
			putValue(Action.NAME, "Speichern");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Eingaben speichern");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);

			// Kept for the certificate request at the end of a save.
			this.openCertificateFile = openCertificateFile;
		}

		/**
		 * Nothing is saved unless the patient ID is positive, first and last names are not blank,
		 * and a birth date is present. Every failed check shows a message and returns, leaving the
		 * dialog open so the input can be corrected.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			long pnr = Impfnachweis.patientID;
			String vorname = Impfnachweis.patientVorname;
			String nachname = Impfnachweis.patientNachname;
			String geburtsdatum = Impfnachweis.patientGeburtsdatum;
			
			if (pnr > 0 && vorname != null && !vorname.trim().equals("") && nachname != null && !nachname.trim().equals("") && geburtsdatum != null) {//Patientendaten sind vollstaendig.
				//Einlesen der Daten
				String manufacturer = (String) cmbManufacturer.getSelectedItem();
				String productName = (String) cmbProduct.getSelectedItem();
				Calendar dateVacc = cmbDateVaccination.getCalendar();
				Calendar datumZert = cmbDatumZert.getCalendar();
				Calendar dateNow = new GregorianCalendar();
				// Lowest date accepted, used for both the vaccination date and the certificate
				// date. A null date skips the date checks.
				Calendar dateMin = new GregorianCalendar(2020, Calendar.DECEMBER, 27);
				if (productName == null || productName.isEmpty()) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Bitte wählen Sie einen Hersteller und einen Impfstoff aus.");
					return;
				}
				// compareTo compares exact times, so a date later than the current moment is
				// rejected.
				if (dateVacc != null && dateNow.compareTo(dateVacc) < 0) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Ein Impfdatum in der Zukunft kann nicht angegeben werden.");
					return;
				}
				if (datumZert != null && dateNow.compareTo(datumZert) < 0) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Das Datum der Zertifikatserstellung darf nicht in der Zukunft liegen.");
					return;
				}
				if (dateVacc != null && dateVacc.compareTo(dateMin) < 0) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Das Impfdatum darf nicht vor dem 27.12.2020 liegen.");
					return;
				}
				if (datumZert != null) {
					if (datumZert.compareTo(dateMin) < 0) {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
								"Impfnachweis", "Fehler", "Das Datum der Zertifikatserstellung darf nicht vor dem 27.12.2020 liegen.");
						return;
					}
				}
				
				String diagnose = txfDiagnose.getText().trim();
				String diagnoseZert = txfDiagnoseZert.getText().trim();
			
				int dn = (int) spiDoseNumber.getValue();
				// Total doses equals the dose number unless the checkbox is ticked. For example,
				// dose 3 gives total 3, or 1 when ticked.
				int sd = chbTotalDosesOne.isSelected() ? 1 : dn;
			
				// Certificate status 1 means the data is complete enough for a certificate, and 0
				// means it is not. A missing manufacturer or vaccination date gives 0, even though
				// the save continues.
				int statusZert = 1;//Wenn die Daten vollstaendig sind, wird der Zertifikatstatus auf 1 gesetzt.
				if (nachname.trim().length() == 0 || vorname.trim().length() == 0 || manufacturer == null || manufacturer.isEmpty() || productName == null
						|| productName.isEmpty() || (dn == 0) || (sd == 0) || (dateVacc == null)) {
					statusZert = 0;
				}
				
				String notizen = txaNotizen.getText().trim();
				int notizenLength = notizen.length();
				// Notes are cut to at most 255 characters after trimming.
				if (notizenLength > 255) {
					notizen = notizen.substring(0, 255);
				}
		
				String zifferZert = "";
				if (cmbZifferZert.getSelectedIndex() == 1) {
					zifferZert = "88351";
				}
							
				String schein = (String) cmbSchein.getSelectedItem();
				String indikation = (String) cmbIndikation.getSelectedItem();
				String ziffer = txfZiffer.getText().trim();
				String chargeInput = (String) cmbCharge.getSelectedItem();
				// Billing status 1 requires indication, code, voucher and batch to be non-empty;
				// otherwise it is 0.
				int statusAbrechnung = 1;
				if (indikation == null || indikation.isEmpty() || ziffer == null || ziffer.isEmpty() || schein == null || schein.isEmpty() || chargeInput == null || chargeInput.isEmpty()) {
					statusAbrechnung = 0;
				}
				
				String charge;
				if (chargeInput == null) {
					charge = "";
				} else {
					// The batch number is the text before the first " (". For example, "AB12
					// (Name, Anzahl: 5)" gives "AB12", and typed text without " (" is kept whole.
					int index = chargeInput.indexOf(" (");
					if (index == -1) {
						charge = chargeInput;
					} else {
						charge = chargeInput.substring(0, index);
					}
				}
				
				if (schein == null) {
					schein = "";
				}
				
				// Changes are detected by comparing with the values still held by the object, so
				// these checks must run before the setters below overwrite them.
				if (!notizen.equals(vaccination.getNotizen())) {
					fallakteNotizenAktuell = false;
				}
				if (!(chargeInput == null) && !charge.equals(vaccination.getCharge())) {
					fallakteImpfungAktuell = false;
				}
				if (!(productName == null) && !productName.equals(vaccination.getProductName())) {
					fallakteImpfungAktuell = false;
				}
				
				vaccination.setManufacturerName(manufacturer);
				vaccination.setProductName(productName);
				vaccination.setDoseNumber(dn);
				vaccination.setTotalDoses(sd);
				vaccination.setDateVaccination(dateVacc);
				vaccination.setNotizen(notizen);
				vaccination.setSchein(schein);
				vaccination.setIndikation(indikation);
				vaccination.setZifferImpfung(ziffer);
				vaccination.setCharge(charge);
				vaccination.setDiagnose(diagnose);
				vaccination.setDiagnoseZert(diagnoseZert);
				
				vaccination.setModus(2);
																
				// Statuses above 1 are left unchanged, so a save never moves a certificate or
				// billing record back from a later state.
				if (vaccination.getStatusZert() <= 1) {
					vaccination.setStatusZert(statusZert);
				}
				
				if (vaccination.getStatusAbrechnung() <= 1) {
					vaccination.setStatusAbrechnung(statusAbrechnung);
				}
				vaccination.setDatumZert(datumZert);
				vaccination.setZifferZert(zifferZert);
				
				// The setters above must already have run, because product and manufacturer are
				// resolved from the names just stored.
				Product productUsed = vaccination.getProduct();//null falls das Produkt nicht (mehr) existiert.
				if (productUsed == null) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Der Impfstoffname konnte nicht übertragen werden.");
					return;
				}
				VaccineType vaccineTypeUsed = productUsed.getVaccineType();//null falls die Impfstoffart nicht (mehr) existiert.
				if (vaccineTypeUsed == null) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Die Impfstoffart konnte nicht übertragen werden.");
					return;
				}
				
				Manufacturer manu = vaccination.getManufacturer();//null falls der Hersteller nicht (mehr) existiert.
				if (manu == null) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Der Hersteller konnte nicht übertragen werden.");
					return;
				}
				
				String vaccineTypeName = vaccineTypeUsed.getName();
				
				//Daten in die DB schreiben
				String result = InaMainPanel.insertVaccinationData(vaccination, vaccineTypeName, "COVID-19");
				// An error result has the form "ERROR&&message", and the text after the first "&&"
				// is shown. In that case the dialog stays open, although the object already holds
				// the new values.
				if (result.startsWith("ERROR&&")) {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
							"Impfnachweis", "Fehler", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + result.split("&&")[1]);
					return;//Der Dialog wird noch nicht verlassen.
				}
				
				// The table model is rebuilt, so the main table shows the saved dose.
				InaMainPanel.setVaccinationTableModel(InaMainPanel.createVaccinationTableModel());
				InaMainPanel.getVaccinationTable().setModel(InaMainPanel.getVaccinationTableModel());
				
				//Fallakte
				if (!fallakteNotizenAktuell) {
					// Failures while writing to the case file are only reported, and the save
					// continues.
					if (!InaMainPanel.setFallakteneintragNotizen("vacc", pnr, vaccination.getIndex())) {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
								"Impfnachweis", "Fehler", "Beim Schreiben der Notizen in die Fallakte ist ein Fehler aufgetreten.");
					}
				}
				if (!fallakteImpfungAktuell) {
					if (!InaMainPanel.setFallakteneintragImpfung(pnr, vaccination.getIndex())) {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
								"Impfnachweis", "Fehler", "Beim Schreiben der Impfdaten in die Fallakte ist ein Fehler aufgetreten.");
					}
				}
				
				statusZert = vaccination.getStatusZert();
				// A certificate is requested from status 1 upward. A result of "1" raises the
				// status to 3, unless it is already 4 or higher.
				if (statusZert >= 1) {
					//Zertifikat beantragen
					result = SimpleVaccinationEntryEditor.requestCertificate(vaccination, openCertificateFile);
					//Zertifikatstatus auf 3 setzen, falls er bisher kleiner als 4 war.
					if ("1".equals(result) && statusZert < 4) {//Das Zertifikat wurde geandert oder neu gestellt.
						vaccination.setStatusZert(3);
						statusZert = 3;
					}
				}				
				
				// Billing codes are written when the billing data is complete (status 1) or when
				// the certificate has reached status 3, including the case just set above.
				if (vaccination.getStatusAbrechnung() == 1 || vaccination.getStatusZert() == 3) {
					SimpleVaccinationEntryEditor.writeVaccinationAndCertificateLeistungsziffer(vaccination, InaMainPanel.getConfAbrechnung());
				}
				
				// The dialog closes only after a successful save.
				dispose();
			} else {
				EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
						"Impfnachweis", "Fehler", "Die Patientendaten sind unvollständig.");
			}
		}
	}
}
