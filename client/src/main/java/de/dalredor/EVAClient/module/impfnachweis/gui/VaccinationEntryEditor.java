/*
 * Builds and shows the form for entering or editing one vaccination record, then writes the result
 * back through InaMainPanel. showComponents pulls the reference data (manufacturers, products,
 * Ziffer table, charges, Scheine) from InaMainPanel and keeps only products whose first Ziffer row
 * is usable. It fills the widgets either from the record being edited or from defaults derived
 * from the patient's last vaccination. Only after that does it attach item listeners that keep
 * manufacturer, product, dose number, Indikation, charge list and Ziffer field consistent.
 * SaveAction validates the form, derives dn, sd and the two status values, and copies everything
 * into the shared vaccination field; it then stores the record, refreshes the vaccination table
 * and Fallakte entries, requests the certificate and writes billing data. modus 1 forces a single
 * final dose throughout.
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * A dialog to enter or modify vaccination data
 */
public class VaccinationEntryEditor extends SimpleVaccinationEntryEditor {

    /**
     * Starts true so that an unchanged, edited record is not rewritten to the Fallakte. It is set
     * false for a new record in showComponents, and in SaveAction when the charge or product
     * differs from the stored value. The end of SaveAction reads it to decide whether
     * setFallakteneintragImpfung is called.
     */
    private boolean fallakteImpfungAktuell = true; // Designate whether the field Impfung is up to date in the fallakte (whether this vaccination data has changed)

    // Create new components:
    private ListExComboBox cmbDoseNumber;
    /**
     * Index 0 is the empty entry, 1 is "allgemein" and 2 is "beruflich"; the selected index minus
     * 1 is the column read from the Ziffer table.
     */
    private ListExComboBox cmbIndikation;
    /**
     * Editable, so a charge can also be typed freely. Listed items have the form "number
     * (Bezeichnung, Anzahl: n)", and SaveAction keeps only the text before " (".
     */
    private ListExComboBox cmbCharge;
    /**
     * Holds only two entries: index 1 is saved as "88351", and any other selection is saved as an
     * empty string.
     */
    private ListExComboBox cmbZifferZert;
    /**
     * Prefilled with a fixed default diagnosis, which is replaced by the stored value when an
     * existing record is edited.
     */
    private JTextField txfDiagnose;
    /**
     * Filled automatically by the listeners from the Ziffer table but left editable; its trimmed
     * text is saved as the Ziffer of the vaccination and counts towards statusAbrechnung.
     */
    private JTextField txfZiffer;

    /**
     * Creates a new dialog to modify the given vaccination object
     * @param vaccination The vaccination object to be modified (is changed within the dialog)
     * @param modus An int that defines the modus of entering the vaccination data (1: vaccination certificate for recovered persons)
     */
    public VaccinationEntryEditor(Vaccination vaccination, int modus) {
        // The title is only changed for modus 1, with separate wording for a new (null) record and
        // an existing one; for other modes this constructor leaves the title untouched.
        super(vaccination, modus);
        // Change title:
        if (modus == 1 && vaccination == null) setTitle("Daten für neues Impfzertifikat für Genesene eintragen");
        else if (modus == 1) setTitle("Daten für Impfzertifikat für Genesene bearbeiten");
    }

    /**
     * Builds the whole form, preloads it, wires the listeners, lays it out and makes the dialog
     * visible; openCertificateFile is only handed on to SaveAction. The listeners are attached
     * after all preselection, so the selections made while preloading do not reach them. For that
     * reason the charge lists and the Ziffer are computed inline in the preload branches.
     */
    @Override
    public void showComponents(boolean openCertificateFile) {
        // All reference data come from static getters on InaMainPanel. listProducts goes into the
        // inherited field so that SaveAction and the listeners can look up total doses in the
        // full, unfiltered product list.
        List<Manufacturer> listManufacturers = InaMainPanel.getListManufacturers();
        listProducts = InaMainPanel.getListProducts();
        Map<String, String[][]> mapZiffern = InaMainPanel.getMapZiffern();
        List<Impfcharge> listImpfchargen = InaMainPanel.getListImpfchargen();
        List<String> listScheine = InaMainPanel.getListScheine();

        // These two lists hold what the combo boxes offer: only products whose Ziffer table passes
        // the check below, plus the manufacturers of those products.
        List<Product> listBasicProducts = new ArrayList<>();
        List<Manufacturer> listBasicManufacturers = new ArrayList<>();
        // Used twice: the new record gets index lastVaccinationNumber + 1, and 0 is taken to mean
        // that the patient has no vaccination yet.
        int lastVaccinationNumber = InaMainPanel.getLastVaccinationIndex();
        for (Product product : listProducts) {
            String[][] arrayZiffern = mapZiffern.get(product.getName());
            // A product is only offered if its Ziffer table exists and row 0 holds two entries of
            // at least 5 characters each, one per Indikation column. Example: a product whose row
            // 0 is {"12345", null} is skipped and appears in neither combo box.
            if (arrayZiffern == null || arrayZiffern[0][0] == null || arrayZiffern[0][0].length() < 5
                    || arrayZiffern[0][1] == null || arrayZiffern[0][1].length() < 5) continue;
            listBasicProducts.add(product);
            // Manufacturer numbers are 1-based positions in listManufacturers, so number 3 reads
            // element 2. The contains check keeps each manufacturer once, even if several products
            // share it.
            for (int manuNumber : product.getManufacturers()) {
                Manufacturer manu = listManufacturers.get(manuNumber - 1);
                if (!listBasicManufacturers.contains(manu)) listBasicManufacturers.add(manu);
            }
        }

        // Define the input field for the date of the vaccination
        JLabel lblDateVaccination = new JLabel("Datum der Impfung:");
        cmbDateVaccination = new DateExComboBox();
        // Only new records get today's date here; an edited record's date is selected further down
        // from the stored value.
        if (vaccination == null) cmbDateVaccination.setCalendar(new GregorianCalendar());

        // Define the input field for the manufacturer of the vaccine:
        JLabel lblManufacturer = new JLabel("Hersteller:");
        cmbManufacturer = new ListExComboBox();
        // Index 0 is the empty entry, which the manufacturer listener treats as no manufacturer
        // chosen. Manufacturer index i maps to listBasicManufacturers.get(i - 1), so this box must
        // keep the same order as that list.
        cmbManufacturer.addItem("");
        for (Manufacturer manu : listBasicManufacturers) cmbManufacturer.addItem(manu.getName());

        // Define the combobox for the selection of the product (vaccine):
        JLabel lblProduct = new JLabel("Impfstoff Produktname:");
        cmbProduct = new ListExComboBox();
        // Index 0 is again the empty choice. Everywhere else the selected product is matched back
        // to a Product by its name, not by its position.
        cmbProduct.addItem("");
        for (Product product : listBasicProducts) cmbProduct.addItem(product.getName());

        // Define the combobox for the selection of the number of the dose:
        String[] arrayDoseNumber = new String[]{"", "Erstimpfung", "Abschlussimpfung"};
        JLabel lblDoseNumber = new JLabel("Nummer der Dosis:");
        // The selected index is used directly as the dose number: 1 for Erstimpfung, 2 for
        // Abschlussimpfung and 0 for none. Reordering these strings would change the saved dn and
        // the Ziffer row that is read.
        cmbDoseNumber = new ListExComboBox(arrayDoseNumber);

        // Define the combobox for the selection of the Kassenschein and a button to create a new KR Schein
        JLabel lblSchein = new JLabel("Schein:");
        // Filled straight from listScheine with no empty entry, so every item is a real Schein.
        // With exactly two Scheine the second one is preselected further down.
        cmbSchein = new ListExComboBox();
        // Only placed in the form when no existing Schein contains "KR"; it hides itself after
        // creating one.
        JButton btnCreateSchein = new JButton("Neuen KR Schein anlegen");
        btnCreateSchein.addActionListener((e) -> {
            // A new Schein is only created when the dialog returns "2"; any other answer leaves
            // the form unchanged.
            String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, "Impfnachweis", "Neuen KR Schein anlegen", "Möchten Sie wirklich einen neuen KR-Schein für den Patienten " + Impfnachweis.patientID + " anlegen?", "2", false, null);
            if (answer.equals("2")) {
                // Builds a MUMPS call with the patient id and the documentation abbreviation as
                // arguments. The abbreviation is wrapped in double quotes, with its own quotation
                // marks escaped by MumpsHelper, so that it stays one string argument.
                String command = "W $$krScheinAnlegen^INA(" + Impfnachweis.patientID + "," + "\"" + MumpsHelper.escapeQuotationMarks(Impfnachweis.evaClient.getDokumentationsKuerzel()) + "\")";
                try {
                    String number = Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, command);
                    int nr;
                    // The server reply is parsed as an int. A value of 8 or less counts as
                    // success, and a larger value means the maximum number of Kassenscheine is
                    // already reached.
                    if (Integer.parseInt(number) <= 8) {
                        nr = 1;
                        // The new number is one more than the numeric prefix of the last entry
                        // that contains a colon. Entries without a colon are ignored, and if none
                        // has one, nr stays 1. Example: "1: A" then "3: B" gives 4, while "3: B"
                        // then "1: A" gives 2.
                        for (String schein : listScheine) {
                            if (schein.split(":").length > 1) {
                                nr = Integer.parseInt(schein.split(":")[0]) + 1;
                            }
                        }
                        // The new entry is added to listScheine and to the combo box, and is then
                        // selected, so Save uses it without the user having to choose it again.
                        listScheine.add(nr + ": KR");
                        cmbSchein.addItem(nr + ": KR");
                        cmbSchein.setSelectedItem(nr + ": KR");
                        // Hiding the button removes its grid cell from the layout, so revalidate
                        // and repaint are needed to redraw the form.
                        btnCreateSchein.setVisible(false);
                        revalidate();
                        repaint();
                    } else {
                        // When the limit is reached nothing is added, and the button stays
                        // visible.
                        EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "KR-Schein anlegen fehlgeschlagen", "Es ist bereits die maximale Anzahl an Kassenscheinen erreicht.");
                    }

                } catch (RemoteException | MumpsExecuteException ex) {
                    // Remote and MUMPS failures are both logged with the exception and reported to
                    // the user; the combo box and listScheine are left as they were.
                    Impfnachweis.logger.log(Level.SEVERE, "Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.", ex);
                    EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "KR-Schein anlegen fehlgeschlagen", "Beim Erstellen des KR-Scheins ist ein Fehler aufgetreten.");
                }
            }
        });
        for (String schein : listScheine) {
            cmbSchein.addItem(schein);
        }
        // Preselect the second entry of the Kassenschein combobox, if the list has exactly two entries:
        if (listScheine.size() == 2) cmbSchein.setSelectedIndex(1);


        // Define the combobox for the selection of the Indikation:
        JLabel lblIndikation = new JLabel("Indikation:");
        String[] arrayIndikation = new String[]{"", "allgemein",
                "beruflich"};
        // For a new record an InaMainPanel setting can preselect "allgemein"; an edited record
        // gets its stored Indikation further down instead.
        cmbIndikation = new ListExComboBox(arrayIndikation);
        // Preselection of the Indikation according to the settings
        if (vaccination == null && InaMainPanel.isVorbelegungIndikation()) cmbIndikation.setSelectedItem("allgemein");

        // Define the field for the Ziffer of the vaccination:
        JLabel lblZiffer = new JLabel("Ziffer Impfung:");
        txfZiffer = new JTextField();

        // Define the combobox for the selection of the charge of the vaccine:
        JLabel lblCharge = new JLabel("Chargennummer:");
        cmbCharge = new ListExComboBox();
        // Starts with no items; the preload branch that applies fills it, and later the listeners
        // fill it again.
        cmbCharge.setEditable(true);

        // Define the input field for the date for the Zertifikat:
        JLabel lblDatumZert = new JLabel("Datum Zertifikatserstellung:");
        cmbDatumZert = new DateExComboBox();
        cmbDatumZert.setPreferredSize(new Dimension((int) (100 * Impfnachweis.skalierung), (int) (30 * Impfnachweis.skalierung)));
        if (vaccination == null) cmbDatumZert.setCalendar(new GregorianCalendar()); // Preselection of today's date

        // Define the label for an empty row within the grid
        JLabel lblEmpty = new JLabel(" ");

        // Define the combobox to select the Ziffer ZertErstellung
        JLabel lblZifferZert = new JLabel("Ziffer Zertifikatserstellung:");
        String[] arrayZifferZert = new String[]{"", "88351 Ausstellung eines Impfzertifikats automatisiert mithilfe des PVS-Systems"};
        cmbZifferZert = new ListExComboBox(arrayZifferZert);
        // For new records an InaMainPanel setting can preselect the single real entry.
        if (vaccination == null && InaMainPanel.isVorbelegungZifferZertBeiImpfung()) cmbZifferZert.setSelectedIndex(1);

        // Define the info labels
        JLabel lblInfoEigen = new JLabel("Impfzertifikat für Personen, die in der eigenen Praxis geimpft wurden");
        lblInfoEigen.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
        JLabel lblInfoNichtEigen = new JLabel("Impfzertifikat für Personen, die nicht in der eigenen Praxis geimpft wurden");
        lblInfoNichtEigen.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));

        // Define the input field for the notes:
        JLabel lblNotizen = new JLabel("Notizen:");
        // Four rows by thirty columns with word wrapping, shown inside a scroll pane. SaveAction
        // trims the text and cuts it to 255 characters.
        txaNotizen = new JTextArea(4, 30);
        txaNotizen.setLineWrap(true);
        txaNotizen.setWrapStyleWord(true);
        JScrollPane scrNotizen = new JScrollPane(txaNotizen);
        scrNotizen.setPreferredSize(new Dimension((int) (150 * Impfnachweis.skalierung), (int) (90 * Impfnachweis.skalierung)));

        // Define the info labels
        JLabel lblInfoImpf = new JLabel("Notwendige Angaben für die Erstellung eines Impfzertifikats");
        lblInfoImpf.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
        JLabel lblInfoWeiter = new JLabel("Weitere Angaben");
        lblInfoWeiter.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));

        // Define the input field for the diagnosis of the vaccination:
        JLabel lblDiagnose = new JLabel("Diagnose (Impfung)");
        txfDiagnose = new JTextField("U11.9G"); // Set the default diagnosis
        // Define the input field for the diagnosis of the certificate:
        JLabel lblDiagnoseZert = new JLabel("Diagnose (Zertifikat)");
        txfDiagnoseZert = new JTextField();
        // This suggestion applies only to new records, and only when InaMainPanel's setting asks
        // for it; an edited record shows its stored value.
        if (vaccination == null && InaMainPanel.isVorschlagZ02_GVacc()) {
            txfDiagnoseZert.setText("Z02.G"); // Suggest this diagnosis in case of a certain setting
        }

        // Fill the elements with data if a vaccination is edited:
        cmbDoseNumberPreselection = 0;
        doseNumberPreselection = 0;
        if (vaccination != null) {
            // Manufacturer and product are selected by their stored names, which can only match
            // entries that passed the Ziffer filter above.
            cmbDateVaccination.setSelectedItem(vaccination.getDateVaccination());
            cmbManufacturer.setSelectedItem(vaccination.getManufacturerName());
            cmbProduct.setSelectedItem(vaccination.getProductName());
            // In modus 1 the record itself is forced to one dose out of one before anything is
            // saved, and the dose combo is fixed on Abschlussimpfung.
            if (modus == 1) {
                vaccination.setTotalDoses(1);
                vaccination.setDoseNumber(1);
                doseNumberPreselection = 1;
                cmbDoseNumberPreselection = 2;
                cmbDoseNumber.setSelectedItem("Abschlussimpfung");
                cmbDoseNumber.setEnabled(false);
            } else {
                // Maps the stored (dn, sd) pair to the dose combo. (1,1) and (2,2) are final doses
                // and (1,2) is a first dose. Any other pair, such as (0,0), leaves the combo empty
                // and both preselections at 0.
                int dnEntry = vaccination.getDoseNumber();
                int sdEntry = vaccination.getTotalDoses();
                if (dnEntry == 1 && sdEntry == 1) {
                    doseNumberPreselection = 1;
                    cmbDoseNumberPreselection = 2;
                    cmbDoseNumber.setSelectedItem("Abschlussimpfung");
                } else if (dnEntry == 1 && sdEntry == 2) {
                    doseNumberPreselection = 1;
                    cmbDoseNumberPreselection = 1;
                    cmbDoseNumber.setSelectedItem("Erstimpfung");
                } else if (dnEntry == 2 && sdEntry == 2) {
                    doseNumberPreselection = 2;
                    cmbDoseNumberPreselection = 2;
                    cmbDoseNumber.setSelectedItem("Abschlussimpfung");
                } else {
                    cmbDoseNumber.setSelectedItem("");
                }
            }

            // Select the Kassenschein in the combobox if there is one entered:
            cmbSchein.setSelectedItem(vaccination.getSchein());

            // The Indikation is selected by its stored string, so only "allgemein" or "beruflich"
            // select an entry.
            cmbIndikation.setSelectedItem(vaccination.getIndikation());
            txfZiffer.setText(vaccination.getZifferImpfung());
            cmbCharge.removeAllItems();
            cmbCharge.addItem("");
            // Offers only the charges of the selected product. A charge matches when the first 5
            // characters of its Ziffernkasse equal the product's first 5. Example: product
            // "12345…" and charge "12345X…" match, while a charge whose Ziffernkasse is "1234" is
            // skipped as too short.
            for (Impfcharge charge : listImpfchargen) {
                String ziffernkasse = charge.getZiffernkasse();
                for (Product product : listBasicProducts) {
                    if (product.getName().equals(cmbProduct.getSelectedItem()) && ziffernkasse != null && ziffernkasse.length() >= 5
                            && ziffernkasse.substring(0, 5).equals(product.getZiffernkasse().substring(0, 5))) {
                        cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                + ", Anzahl: " + charge.getAnzahl() + ")");
                    }
                }
            }
            // SaveAction stores only the charge number without the " (…)" suffix, so this selects
            // by that bare value.
            cmbCharge.setSelectedItem(vaccination.getCharge());
            txaNotizen.setText(vaccination.getNotizen());
            txfDiagnose.setText(vaccination.getDiagnose());
            txfDiagnoseZert.setText(vaccination.getDiagnoseZert());
            // A record with no certificate date shows today's date.
            Calendar vaccDatumZert = vaccination.getDatumZert();
            if (vaccDatumZert == null) {
                cmbDatumZert.setCalendar(new GregorianCalendar());
            } else {
                cmbDatumZert.setCalendar(vaccDatumZert);
            }
            // Only the exact string "88351" restores the certificate Ziffer selection.
            if ("88351".equals(vaccination.getZifferZert())) cmbZifferZert.setSelectedIndex(1);

            // Prüfe den Status und deaktiviere Eingabemöglichkeiten, wenn nötig:
            if (vaccination.getStatusZert() > 2) {
                // Fields are locked by stage. A statusZert above 2 freezes the vaccination data,
                // above 3 also the certificate fields, and a statusAbrechnung above 1 freezes the
                // billing fields. The Schein box is only frozen when both limits are exceeded, and
                // the listeners use the same billing limit (below 2) before rebuilding the charge
                // list.
                cmbDateVaccination.setEnabled(false);
                cmbManufacturer.setEnabled(false);
                cmbProduct.setEnabled(false);
                cmbDoseNumber.setEnabled(false);
            }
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
            }
            if (vaccination.getStatusAbrechnung() > 1 && vaccination.getStatusZert() > 3) {
                cmbSchein.setEnabled(false);
            }
        } else {
            // Create a new vaccination if the data are entered manually:
            vaccination = new Vaccination(Impfnachweis.patientID, lastVaccinationNumber + 1);
            // The new object replaces the null field, so the listeners, SaveAction and
            // getVaccination all work on it. Its index continues the patient's numbering after
            // lastVaccinationNumber.
            fallakteNotizenAktuell = false; // This means that the notes of the vaccination are not up to date in the fallakte (so they must be updated soon)
            fallakteImpfungAktuell = false; // This means that the vaccination data are not up to date in the fallakte (so they must be updated soon)

            // Preselection for the dose number:
            if (modus == 1) {
                // Certificate for recovered persons:
                vaccination.setTotalDoses(1);
                vaccination.setDoseNumber(1);
                doseNumberPreselection = 1;
                cmbDoseNumberPreselection = 2;
                cmbDoseNumber.setSelectedItem("Abschlussimpfung");
                cmbDoseNumber.setEnabled(false);
                // No product is chosen yet, so all charges are offered unfiltered; the product
                // listener narrows the list once a product is picked.
                cmbCharge.removeAllItems();
                cmbCharge.addItem("");
                for (Impfcharge charge : listImpfchargen) {
                    cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                            + ", Anzahl: " + charge.getAnzahl() + ")");
                }
            } else {
                // With no earlier vaccination, a first dose is proposed.
                if (lastVaccinationNumber == 0) {
                    // There are no vaccinations yet:
                    doseNumberPreselection = 1;
                    cmbDoseNumberPreselection = 1;
                    cmbDoseNumber.setSelectedItem("Erstimpfung");
                    cmbCharge.removeAllItems();
                    cmbCharge.addItem("");
                    for (Impfcharge charge : listImpfchargen) {
                        cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                + ", Anzahl: " + charge.getAnzahl() + ")");
                    }
                } else {
                    // The last entry of InaMainPanel's list is treated as the most recent
                    // vaccination. This relies on that list being non-empty whenever
                    // lastVaccinationNumber is not 0.
                    Vaccination lastVaccination = InaMainPanel.getListVaccinations().get(InaMainPanel.getListVaccinations().size() - 1);
                    // Only a first dose of a two-dose schedule leads to a proposed final dose; any
                    // other last record starts a new series with an empty dose selection.
                    if (lastVaccination.getDoseNumber() == 1 && lastVaccination.getTotalDoses() == 2) {
                        // The patient needs a final immunisation:
                        doseNumberPreselection = 2;
                        cmbDoseNumberPreselection = 2;
                        cmbDoseNumber.setSelectedItem("Abschlussimpfung");

                        // Preselect manufacturer and product of the last vaccination, if configured
                        if (InaMainPanel.getVorbelegungAbschluss()) {
                            // These selections by name do not fire the manufacturer or product
                            // listeners, which are attached later, so the charge list is rebuilt
                            // by hand for the matching product.
                            cmbManufacturer.setSelectedItem(lastVaccination.getManufacturerName());
                            cmbProduct.setSelectedItem(lastVaccination.getProductName());

                            // If the last product is not among the filtered products, nothing
                            // matches and the charge combo keeps no items at all.
                            for (Product prod : listBasicProducts) {
                                if (cmbProduct.getSelectedItem().equals(prod.getName())) {
                                    String ziffernkasse = prod.getZiffernkasse();
                                    if (ziffernkasse != null && ziffernkasse.length() >= 5) {
                                        cmbCharge.removeAllItems();
                                        cmbCharge.addItem("");
                                        for (Impfcharge charge : listImpfchargen) {
                                            String ziffernImp = charge.getZiffernkasse();
                                            if (ziffernImp != null && ziffernImp.length() >= 5 && ziffernImp.substring(0, 5).equals(ziffernkasse.substring(0, 5))) {
                                                cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                                        + ", Anzahl: " + charge.getAnzahl() + ")");
                                            }
                                        }
                                        // The last matching charge is preselected; if none
                                        // matched, this is index 0, the empty entry.
                                        cmbCharge.setSelectedIndex(cmbCharge.getItemCount() - 1);
                                    }
                                }
                            }

                        } else {
                            // Without that setting, manufacturer and product stay empty and all
                            // charges are offered.
                            cmbCharge.removeAllItems();
                            cmbCharge.addItem("");
                            for (Impfcharge charge : listImpfchargen) {
                                cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                        + ", Anzahl: " + charge.getAnzahl() + ")");
                            }
                        }

                        // Computes the Ziffer for the proposed final dose. A one-dose product uses
                        // row 0, and otherwise the dose index selects the row. Example: dose index
                        // 2 with "beruflich" (index 2) reads row 1, column 1. Without a
                        // preselected Indikation the field is left unchanged.
                        int productIndex = cmbProduct.getSelectedIndex();
                        int doseNumberIndex = cmbDoseNumber.getSelectedIndex();

                        if (productIndex > 0 && doseNumberIndex > 0) {
                            String product = (String) cmbProduct.getSelectedItem();
                            int dn = 0;
                            for (Product prod : listProducts) {
                                if (prod.getName().equals(product)) {
                                    if (prod.getTotalDoses() == 1) {
                                        dn = 1;
                                    } else {
                                        dn = doseNumberIndex;
                                    }
                                }
                            }
                            if (dn > 0 && cmbIndikation.getSelectedIndex() > 0) {
                                txfZiffer.setText(mapZiffern.get(product)[dn - 1][cmbIndikation.getSelectedIndex() - 1]);
                            }
                        } else {
                            txfZiffer.setText("");
                        }

                    } else {
                        // A beginning immunisation is to be done:
                        doseNumberPreselection = 0;
                        // A new series starts with dose and preselection at 0, so picking a
                        // product later does not propose a dose from loading data.
                        cmbDoseNumberPreselection = 0;
                        cmbDoseNumber.setSelectedItem("");
                        cmbCharge.removeAllItems();
                        cmbCharge.addItem("");
                        for (Impfcharge charge : listImpfchargen) {
                            cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                    + ", Anzahl: " + charge.getAnzahl() + ")");
                        }
                    }
                }
            }
        }

        // Add item listeners to the comboboxes:
        // Add item listener to show only the products of the selected manufacturer:
        cmbManufacturer.addItemListener((e) -> {
            // With no selection (-1) the listener returns without touching any other field.
            int selectedIndex = cmbManufacturer.getSelectedIndex();
            if (selectedIndex == -1) return;
            // Clearing the manufacturer restores the full filtered product list and all charges;
            // the previous product selection is not kept.
            if (selectedIndex == 0) {
                cmbProduct.removeAllItems();
                cmbProduct.addItem("");
                for (Product prod : listBasicProducts) {
                    cmbProduct.addItem(prod.getName());
                }
                // reset the selection of the vaccine charge:
                cmbCharge.removeAllItems();
                cmbCharge.addItem("");
                for (Impfcharge charge : listImpfchargen) {
                    cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                            + ", Anzahl: " + charge.getAnzahl() + ")");
                }
            } else {
                // The current product name is remembered before the list is cleared, so it can be
                // selected again if this manufacturer also offers it.
                String selectedProduct = (String) cmbProduct.getSelectedItem();
                cmbProduct.removeAllItems();
                cmbProduct.addItem("");
                // Index i maps to listBasicManufacturers.get(i - 1) because of the empty entry at
                // index 0.
                Manufacturer manu = listBasicManufacturers.get(selectedIndex - 1);
                int numberEntries = 0;
                // manu.getProducts() holds product ids, which are matched against Product.getId().
                // numberEntries counts the products offered, so that a single one can be
                // preselected at index 1.
                for (int i : manu.getProducts()) {
                    for (Product prod : listBasicProducts) {
                        if (prod.getId() == i) {
                            numberEntries++;
                            cmbProduct.addItem(prod.getName());
                            if (prod.getName().equals(selectedProduct)) {
                                cmbProduct.setSelectedItem(selectedProduct);
                            }
                        }
                    }
                }
                // If there are exactly one product available for this manufacturer, this product will be preselected:
                if (numberEntries == 1) cmbProduct.setSelectedIndex(1);
                // Fill the charge combobox on the basis of the vaccine preselection:
                if (cmbIndikation.getSelectedIndex() <= 0) return;
                // Without an Indikation the listener stops before this point, leaving the charge
                // list and the Ziffer untouched.
                String product = (String) cmbProduct.getSelectedItem();
                // Charges are only rebuilt while statusAbrechnung is below 2, in line with the
                // lock applied when editing.
                if (vaccination.getStatusAbrechnung() < 2) {
                    cmbCharge.removeAllItems();
                    cmbCharge.addItem("");
                }
                int dn = 0;
                int sd = 0;
                for (Product prod : listBasicProducts) {
                    if (prod.getName().equals(product)) {
                        sd = prod.getTotalDoses();
                        // In modus 1, dn is 1. For a one-dose product it is 1 whenever the dose
                        // index is below 3, and otherwise it is the selected dose index.
                        int dnSelected = cmbDoseNumber.getSelectedIndex();
                        if (modus == 1) { // Certificate for recovered persons
                            dn = 1;
                        } else {
                            if (sd == 1 && dnSelected < 3) dn = 1;
                            else dn = dnSelected;
                        }
                        if (vaccination.getStatusAbrechnung() < 2) {
                            String ziffernkasse = prod.getZiffernkasse();
                            for (Impfcharge charge : listImpfchargen) {
                                String ziffernImp = charge.getZiffernkasse();
                                if (ziffernkasse != null && ziffernkasse.length() >= 5
                                        && ziffernImp != null && ziffernImp.length() >= 5 && ziffernImp.substring(0, 5).equals(ziffernkasse.substring(0, 5))) {
                                    cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                            + ", Anzahl: " + charge.getAnzahl() + ")");
                                }
                            }
                            // Preselects the last matching charge, or the empty entry if none
                            // matched.
                            cmbCharge.setSelectedIndex(cmbCharge.getItemCount() - 1);
                        }
                    }
                }
                // Set the Ziffer for the vaccination:
                if (modus == 1 && dn > 0 && cmbIndikation.getSelectedIndex() > 0) {
                    // In modus 1 the row comes from sd instead of dn. Example: with sd 2 and
                    // "allgemein", modus 1 reads row 1, column 0, whereas dn 1 would read row 0,
                    // column 0.
                    txfZiffer.setText(mapZiffern.get(product)[sd - 1][cmbIndikation.getSelectedIndex() - 1]);
                } else if (dn > 0 && cmbIndikation.getSelectedIndex() > 0) {
                    txfZiffer.setText(mapZiffern.get(product)[dn - 1][cmbIndikation.getSelectedIndex() - 1]);
                }
            }
        });
        // Add item listener to show only the charges matching to the selected product and to pick the Ziffer for the vaccination according to the product and dose number:
        cmbProduct.addItemListener((e) -> {
            // Index 0 or -1 clears the Ziffer and offers all charges again, without filtering by
            // product.
            int selectedIndex = cmbProduct.getSelectedIndex();
            if (selectedIndex <= 0) {
                txfZiffer.setText("");
                cmbCharge.setSelectedItem("");
                cmbCharge.removeAllItems();
                cmbCharge.addItem("");
                for (Impfcharge charge : listImpfchargen) {
                    cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                            + ", Anzahl: " + charge.getAnzahl() + ")");
                }
            } else {
                // The product is looked up in the full listProducts, not in the filtered list, to
                // read its total doses.
                int dn = 0;
                int sd = 0;
                for (Product prod : listProducts) {
                    if (cmbProduct.getSelectedItem().equals(prod.getName())) {
                        sd = prod.getTotalDoses();
                        // Preselect the Abschlussimpfung if the product is for one-dose-immunisation
                        if (cmbDoseNumber.getSelectedIndex() <= 0) {
                            // With no dose chosen yet, a dose is proposed. One-dose products and
                            // modus 1 get Abschlussimpfung, a patient without vaccinations gets
                            // Erstimpfung, and otherwise the value from loading is used. If
                            // loading left that value at 0, the dose stays empty, dn stays 0 and
                            // no Ziffer is written.
                            if (sd == 1 || modus == 1) {
                                cmbDoseNumber.setSelectedIndex(2);
                                dn = 1;
                            } else if (lastVaccinationNumber == 0) {
                                cmbDoseNumber.setSelectedIndex(1);
                                dn = 1;
                            } else {
                                cmbDoseNumber.setSelectedIndex(cmbDoseNumberPreselection);
                                dn = cmbDoseNumberPreselection;
                            }
                        } else {
                            if (modus == 1) { // Modus 1 always results in dn = 1
                                dn = 1;
                            } else {
                                dn = cmbDoseNumber.getSelectedIndex();
                            }
                        }
                        // With no manufacturer chosen, the product's first manufacturer id is
                        // looked up among the offered manufacturers by id and selected.
                        if (cmbManufacturer.getSelectedIndex() == 0) {
                            // Write manufacturer of the preselected product to the manufacturer combobox if available
                            int manuId = prod.getManufacturers().get(0);
                            for (Manufacturer manu : listBasicManufacturers) {
                                if (manu.getId() == manuId) {
                                    cmbManufacturer.setSelectedItem(manu.getName());
                                }
                            }
                        }
                        String ziffernkasse = prod.getZiffernkasse();
                        // Charges and Ziffer are only updated when the product has a Ziffernkasse
                        // of at least 5 characters and billing is not yet locked (statusAbrechnung
                        // below 2).
                        if (ziffernkasse != null && ziffernkasse.length() >= 5 && vaccination.getStatusAbrechnung() < 2) {
                            cmbCharge.removeAllItems();
                            cmbCharge.addItem("");
                            for (Impfcharge charge : listImpfchargen) {
                                String ziffernImp = charge.getZiffernkasse();

                                if (ziffernImp != null && ziffernImp.length() >= 5 && ziffernImp.substring(0, 5).equals(ziffernkasse.substring(0, 5))) {
                                    cmbCharge.addItem(charge.getChargennummer() + " (" + charge.getBezeichnung()
                                            + ", Anzahl: " + charge.getAnzahl() + ")");
                                }
                            }
                            // Preselects the last matching charge, or the empty entry when none
                            // matched.
                            cmbCharge.setSelectedIndex(cmbCharge.getItemCount() - 1);

                            // Set the Ziffer for the vaccination
                            String product = (String) cmbProduct.getSelectedItem();
                            // Uses the same row rule as the manufacturer listener: sd in modus 1,
                            // dn otherwise, with the column given by the Indikation index minus 1.
                            if (modus == 1 && dn > 0 && cmbIndikation.getSelectedIndex() > 0) {
                                txfZiffer.setText(mapZiffern.get(product)[sd - 1][cmbIndikation.getSelectedIndex() - 1]);
                            } else if (dn > 0 && cmbIndikation.getSelectedIndex() > 0) {
                                txfZiffer.setText(mapZiffern.get(product)[dn - 1][cmbIndikation.getSelectedIndex() - 1]);
                            }
                        }
                    }
                }
            }
        });
        // Add item listener to pick the correct Ziffer for the vaccination according to the selected dose number and the previously selected product:
        cmbDoseNumber.addItemListener((e) -> {
            // An empty dose clears the Ziffer. Otherwise a Ziffer also needs a product and an
            // Indikation, and the field is cleared if either one is missing.
            if (cmbDoseNumber.getSelectedIndex() <= 0) {
                txfZiffer.setText("");
                return;
            }
            int productIndex = cmbProduct.getSelectedIndex();
            int indikationIndex = cmbIndikation.getSelectedIndex();
            if (productIndex > 0 && indikationIndex > 0) {
                String product = (String) cmbProduct.getSelectedItem();
                int dn = 0;
                for (Product prod : listProducts) {
                    if (prod.getName().equals(product)) {
                        // One-dose products always read row 0, whatever dose is chosen. Example:
                        // dose index 2 on a one-dose product still reads row 0.
                        if (prod.getTotalDoses() == 1) {
                            dn = 1;
                        } else {
                            dn = cmbDoseNumber.getSelectedIndex();
                        }
                    }
                }
                // dn stays 0 when the product name is not found in listProducts, and the field is
                // then left unchanged.
                if (dn > 0) {
                    txfZiffer.setText(mapZiffern.get(product)[dn - 1][indikationIndex - 1]);
                }
            } else {
                txfZiffer.setText("");
            }

        });

        // Pick the correct Ziffer for the vaccination according to the selected Indikation:
        cmbIndikation.addItemListener((e) -> {
            // Mirrors the dose listener: the Ziffer needs a product, a dose and an Indikation. An
            // empty Indikation, product or dose clears the field.
            if (cmbIndikation.getSelectedIndex() <= 0) {
                txfZiffer.setText("");
                return;
            }
            int productIndex = cmbProduct.getSelectedIndex();
            int doseNumberIndex = cmbDoseNumber.getSelectedIndex();
            if (productIndex > 0 && doseNumberIndex > 0) {
                String product = (String) cmbProduct.getSelectedItem();
                int dn = 0;
                for (Product prod : listProducts) {
                    if (prod.getName().equals(product)) {
                        if (prod.getTotalDoses() == 1) {
                            dn = 1;
                        } else {
                            dn = doseNumberIndex;
                        }
                    }
                }
                if (dn > 0 && cmbIndikation.getSelectedIndex() > 0) {
                    txfZiffer.setText(mapZiffern.get(product)[dn - 1][cmbIndikation.getSelectedIndex() - 1]);
                }
            } else {
                txfZiffer.setText("");
            }

        });

        // Close the dialog with the escape key:
        JRootPane root = this.getRootPane();
        // Escape is bound at the root pane for the whole focused window and only disposes the
        // dialog, so nothing typed is saved.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Define the form panel:
        JPanel formPanel = new JPanel();
        // constr is a single GridBagConstraints object reused for every cell. Each cell must
        // therefore set gridx, gridy and, where it differs, gridwidth again, because values left
        // from the previous cell carry over.
        GridBagLayout gridBag = new GridBagLayout();
        formPanel.setLayout(gridBag);

        // Create the border for the form panel:
        int borderWidth = (int) (5 * Impfnachweis.skalierung);
        EmptyBorder eb = new EmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);
        formPanel.setBorder(eb);

        // Create the grid:
        int inset = (int) (2 * Impfnachweis.skalierung);
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(inset, inset, inset, inset);
        // Every cell fills in both directions and has a scaled inset on each side.
        constr.fill = GridBagConstraints.BOTH;

        // Add all components to the grid within the form panel:

        // Impfdaten
        int row = 0;
        constr.gridx = 0;
        constr.gridy = row;
        // The headline spans both the label column and the field column.
        constr.gridwidth = 2;
        gridBag.setConstraints(lblInfoImpf, constr);
        formPanel.add(lblInfoImpf);
        row++;
        constr.gridx = 0; // Manufacturer
        constr.gridy = row;
        // Reset to one column for the label and field pairs that follow.
        constr.gridwidth = 1;
        gridBag.setConstraints(lblManufacturer, constr);
        formPanel.add(lblManufacturer);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(cmbManufacturer, constr);
        formPanel.add(cmbManufacturer);
        row++;
        constr.gridx = 0; // Product
        constr.gridy = row;
        gridBag.setConstraints(lblProduct, constr);
        formPanel.add(lblProduct);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(cmbProduct, constr);
        formPanel.add(cmbProduct);
        row++;
        constr.gridx = 0; // DoseNumber
        constr.gridy = row;
        gridBag.setConstraints(lblDoseNumber, constr);
        formPanel.add(lblDoseNumber);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(cmbDoseNumber, constr);
        formPanel.add(cmbDoseNumber);
        row++;
        constr.gridx = 0; // Date of vaccination
        constr.gridy = row;
        gridBag.setConstraints(lblDateVaccination, constr);
        formPanel.add(lblDateVaccination);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(cmbDateVaccination, constr);
        formPanel.add(cmbDateVaccination);

        // lblEmpty leaves a blank row between the certificate data and the further data.
        row++;
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblEmpty, constr);
        formPanel.add(lblEmpty);

        row++;
        constr.gridx = 0;
        constr.gridy = row;
        gridBag.setConstraints(lblInfoWeiter, constr);
        formPanel.add(lblInfoWeiter);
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
        // The button gets a third column only when no existing Schein contains "KR". cmbCharge and
        // cmbZifferZert span two columns, so they reach into that column.
        if (!listScheine.stream().anyMatch(e -> e.contains("KR"))) {
            constr.gridx = 2;
            constr.gridy = row;
            gridBag.setConstraints(btnCreateSchein, constr);
            formPanel.add(btnCreateSchein);
        }
        row++;
        constr.gridx = 0; // Indikation
        constr.gridy = row;
        gridBag.setConstraints(lblIndikation, constr);
        formPanel.add(lblIndikation);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(cmbIndikation, constr);
        formPanel.add(cmbIndikation);
        row++;
        constr.gridx = 0; // Ziffer
        constr.gridy = row;
        gridBag.setConstraints(lblZiffer, constr);
        formPanel.add(lblZiffer);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(txfZiffer, constr);
        formPanel.add(txfZiffer);
        row++;
        constr.gridx = 0; // Charge
        constr.gridy = row;
        gridBag.setConstraints(lblCharge, constr);
        formPanel.add(lblCharge);
        constr.gridx = 1;
        constr.gridy = row;
        constr.gridwidth = 2;
        gridBag.setConstraints(cmbCharge, constr);
        formPanel.add(cmbCharge);

        row++;
        constr.gridx = 0; // Diagnosis
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblDiagnose, constr);
        formPanel.add(lblDiagnose);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(txfDiagnose, constr);
        formPanel.add(txfDiagnose);

        row++;
        constr.gridx = 0; // Diagnosis Zert
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblDiagnoseZert, constr);
        formPanel.add(lblDiagnoseZert);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(txfDiagnoseZert, constr);
        formPanel.add(txfDiagnoseZert);

        row++;
        constr.gridx = 0; // DatumZert
        constr.gridy = row;
        gridBag.setConstraints(lblDatumZert, constr);
        formPanel.add(lblDatumZert);
        constr.gridx = 1;
        constr.gridy = row;
        gridBag.setConstraints(cmbDatumZert, constr);
        formPanel.add(cmbDatumZert);

        row++;
        constr.gridx = 0; // ZifferZert
        constr.gridy = row;
        gridBag.setConstraints(lblZifferZert, constr);
        formPanel.add(lblZifferZert);
        constr.gridx = 1;
        constr.gridy = row;
        constr.gridwidth = 2;
        gridBag.setConstraints(cmbZifferZert, constr);
        formPanel.add(cmbZifferZert);

        row++;
        constr.gridx = 0;
        constr.gridy = row;
        constr.gridwidth = 1;
        gridBag.setConstraints(lblNotizen, constr); // Notes
        formPanel.add(lblNotizen);
        constr.gridx = 1;
        constr.gridy = row;
        constr.gridwidth = 2;
        // The notes area spans two columns and three rows; as the last cell, these values are not
        // reset afterwards.
        constr.gridheight = 3;
        gridBag.setConstraints(scrNotizen, constr);
        formPanel.add(scrNotizen);

        // Define the buttons:
        SaveAction saveAction = new SaveAction(openCertificateFile);
        JButton btnSpeichern = new JButton(saveAction);
        // Enter is bound in each button's own focused input map, so Enter triggers saving or
        // cancelling only on the button that has focus.
        btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSpeichern.getActionMap().put("ENTER", saveAction);
        SimpleVaccinationEntryEditor.CancelAction cancelAction = new SimpleVaccinationEntryEditor.CancelAction();
        JButton btnAbb = new JButton(cancelAction);
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER", cancelAction);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnSpeichern);
        buttonPanel.add(btnAbb);
        // The form fills the centre and the buttons the bottom. pack sizes the dialog from the
        // scaled preferred sizes before it is centred on the main frame and shown.
        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();

        setLocationRelativeTo(Impfnachweis.mainFrame);
        setVisible(true);
    }

    /**
     * This getter method returns the vaccination data object that was filled with the information given within the dialog
     * @return a vaccination data object that has attributes defined via the input fields of this dialog
     */
    @Override
    public Vaccination getVaccination() {
        // Returns whatever the field holds when called. That is the edited record, or the object
        // created in showComponents for a new record, which SaveAction fills in.
        return vaccination;
    }

    // The action that is performed when the button to save the data is clicked
    private class SaveAction extends AbstractAction {

        /**
         * Save action used by the Speichern button and by its Enter key; it carries
         * openCertificateFile through to requestCertificate.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
        private final boolean openCertificateFile;

        public SaveAction(boolean openCertificateFile) {
            putValue(NAME, "Speichern");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Eingaben speichern");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
            this.openCertificateFile = openCertificateFile;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Patient data come from static fields of Impfnachweis. A missing id, first name, last
            // name or birth date stops saving before any form field is read.
            long pnr = Impfnachweis.patientID;
            String vorname = Impfnachweis.patientVorname;
            String nachname = Impfnachweis.patientNachname;
            String geburtsdatum = Impfnachweis.patientGeburtsdatum;
            if (pnr <= 0 || vorname == null || vorname.trim().equals("")
                    || nachname == null || nachname.trim().equals("") || geburtsdatum == null) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Die Patientendaten sind unvollständig.");
                return;
            }
            String manufacturer = (String) cmbManufacturer.getSelectedItem();
            String productName = (String) cmbProduct.getSelectedItem();
            Calendar dateVacc = cmbDateVaccination.getCalendar();
            Calendar datumZert = cmbDatumZert.getCalendar();
            Calendar dateNow = new GregorianCalendar(); // Today's date
            // dateMin is the earliest date accepted for both the vaccination date and the
            // certificate date. The checks run in order and stop at the first failure: product,
            // future vaccination date, future certificate date, then the two lower bounds. A null
            // date skips its own checks, and dateNow includes the current time of day.
            Calendar dateMin = new GregorianCalendar(2020, Calendar.DECEMBER, 27); // The earliest accepted date
            if (productName == null || productName.isEmpty()) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Bitte wählen Sie einen Hersteller und einen Impfstoff aus.");
                return;
            } else if (dateVacc != null && dateNow.compareTo(dateVacc) < 0) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Ein Impfdatum in der Zukunft kann nicht angegeben werden.");
                return;
            } else if (datumZert != null && dateNow.compareTo(datumZert) < 0) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Das Datum der Zertifikatserstellung darf nicht in der Zukunft liegen.");
                return;
            } else if (dateVacc != null && dateVacc.compareTo(dateMin) < 0) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Das Impfdatum darf nicht vor dem 27.12.2020 liegen.");
                return;
            } else if (datumZert != null && datumZert.compareTo(dateMin) < 0) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Das Datum der Zertifikatserstellung darf nicht vor dem 27.12.2020 liegen.");
                return;
            }
            String diagnose = txfDiagnose.getText().trim();
            String diagnoseZert = txfDiagnoseZert.getText().trim();
            // sd wird ermittelt und kontrolliert:
            int sd = 0;
            // In modus 1, sd is always 1. Otherwise the last product in listProducts with the
            // selected name supplies it, and an sd of 0 (name not found, or no total stored) stops
            // saving.
            if (modus == 1) { // Certificate for recovered persons
                sd = 1;
            } else {
                for (Product prod : listProducts) {
                    if (cmbProduct.getSelectedItem().equals(prod.getName())) {
                        sd = prod.getTotalDoses();
                    }
                }
                if (!productName.isEmpty() && sd == 0) {
                    EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                            "Impfnachweis", "Fehler", "Die Gesamtanzahl der Dosen für diesen Impfstoff ist unbekannt.");
                    return;
                }
            }
            // dn wird ermittelt:
            int dn;
            // dn is 1 for any one-dose schedule and otherwise the dose combo index, so 0 means
            // that no dose was chosen.
            if (sd == 1) {
                dn = 1;
            } else {
                dn = cmbDoseNumber.getSelectedIndex();
            }
            // statusZert 1 means the certificate data are complete. A missing name, manufacturer,
            // product, dn, sd or vaccination date makes it 0. Example: a two-dose product with no
            // dose chosen gives dn 0 and statusZert 0.
            int statusZert = 1;
            if (nachname.trim().length() == 0 || vorname.trim().length() == 0
                    || manufacturer == null || manufacturer.isEmpty()
                    || productName == null || productName.isEmpty() || dn == 0 || sd == 0
                    || dateVacc == null) {
                statusZert = 0;
            }

            String notizen = txaNotizen.getText().trim();
            int notizenLength = notizen.length();
            // Notes are cut to their first 255 characters after trimming.
            if (notizenLength > 255) {
                notizen = notizen.substring(0, 255);
            }
            String zifferZert = "";
            if (cmbZifferZert.getSelectedIndex() == 1) zifferZert = "88351";
            String schein = (String) cmbSchein.getSelectedItem();
            String indikation = (String) cmbIndikation.getSelectedItem();
            String ziffer = txfZiffer.getText().trim();
            String chargeInput = (String) cmbCharge.getSelectedItem();
            // statusAbrechnung is 1 only when the Indikation, Ziffer, Schein and charge text are
            // all non-empty; otherwise it is 0.
            int statusAbrechnung = 1;
            if (indikation == null || indikation.isEmpty()
                    || ziffer == null || ziffer.isEmpty()
                    || schein == null || schein.isEmpty()
                    || chargeInput == null || chargeInput.isEmpty()) {
                statusAbrechnung = 0;
            }
            String charge;
            if (chargeInput == null) charge = "";
            else {
                // Strips the display suffix, so "AB12 (Name, Anzahl: 5)" becomes "AB12"; typed
                // text without " (" is kept whole.
                int index = chargeInput.indexOf(" (");
                if (index == -1) charge = chargeInput;
                else charge = chargeInput.substring(0, index);
            }
            // The Schein is stored as an empty string rather than null.
            if (schein == null) schein = "";

            // Check if the data of the form have to be inserted in the fallakte:
            if (!notizen.equals(vaccination.getNotizen())) fallakteNotizenAktuell = false;
            // These comparisons must run before the setters below, because afterwards the record
            // already holds the new values and no change could be detected. A changed notes text,
            // charge or product marks the Fallakte as out of date.
            if (chargeInput != null && !charge.equals(vaccination.getCharge())) fallakteImpfungAktuell = false;
            if (productName != null && !productName.equals(vaccination.getProductName())) {
                fallakteImpfungAktuell = false;
            }

            // Insert the data into the vaccination object and set modus:
            vaccination.setManufacturerName(manufacturer);
            // Everything is copied into the record before the product, type and manufacturer
            // checks below, so an early return there still leaves the record changed.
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
            vaccination.setModus(modus);
            // A status already above 1 is never lowered by saving; only the values 0 and 1 are
            // recomputed here.
            if (vaccination.getStatusZert() <= 1) vaccination.setStatusZert(statusZert); // Keep a status higher than 1
            if (vaccination.getStatusAbrechnung() <= 1) vaccination.setStatusAbrechnung(statusAbrechnung); // Keep a status higher than 1
            vaccination.setDatumZert(datumZert);
            vaccination.setZifferZert(zifferZert);
            // Check the product, vaccine type and manufacturer and save the vaccination:
            Product productUsed = vaccination.getProduct();
            // Product, vaccine type and manufacturer must all resolve. Any null stops saving with
            // a message and leaves the dialog open.
            if (productUsed == null) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Der Impfstoffname konnte nicht übertragen werden.");
                return;
            }
            VaccineType vaccineTypeUsed = productUsed.getVaccineType();
            if (vaccineTypeUsed == null) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Die Impfstoffart konnte nicht übertragen werden.");
                return;
            }
            Manufacturer manu = vaccination.getManufacturer();
            if (manu == null) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Der Hersteller konnte nicht übertragen werden.");
                return;
            }
            String vaccineTypeName = vaccineTypeUsed.getName();
            // Stores the record through InaMainPanel with the vaccine type name and a fixed
            // disease label. A reply starting with "ERROR&&" shows the text after that marker and
            // keeps the dialog open.
            String result = InaMainPanel.insertVaccinationData(vaccination, vaccineTypeName, "COVID-19");
            if (result.startsWith("ERROR&&")) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + result.split("&&")[1]);
                return;
            }
            // Update the vaccination table within the main panel:
            InaMainPanel.setVaccinationTableModel(InaMainPanel.createVaccinationTableModel());
            // The table model is rebuilt and set, so the main table shows the saved record.
            InaMainPanel.getVaccinationTable().setModel(InaMainPanel.getVaccinationTableModel());

            // Insert the data also to the fallakte, if the entries have been modified or if the data were not up to date:
            if (!fallakteNotizenAktuell && !InaMainPanel.setFallakteneintragNotizen("vacc", pnr, vaccination.getIndex())) {
                // Reached only when the notes were out of date and the Fallakte write returned
                // false; the message does not stop the rest of the save.
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Beim Schreiben der Notizen in die Fallakte ist ein Fehler aufgetreten.");
            }
            if (!fallakteImpfungAktuell && !InaMainPanel.setFallakteneintragImpfung(pnr, vaccination.getIndex())) {
                // Reached only when the vaccination data were out of date and their Fallakte write
                // returned false; saving continues after the message.
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                        "Impfnachweis", "Fehler", "Beim Schreiben der Impfdaten in die Fallakte ist ein Fehler aufgetreten.");
            }
            // Request the certificate, if the status is at least 1
            statusZert = vaccination.getStatusZert();
            // A certificate is requested for any statusZert of 1 or higher, including records
            // already at a later stage. A reply of "1" raises the status to 3, unless it is
            // already 4 or more.
            if (statusZert >= 1) {
                result = requestCertificate(vaccination, openCertificateFile);
                if ("1".equals(result) && statusZert < 4) { // If the certificate was requested successfully, set the status to 3
                    vaccination.setStatusZert(3);
                    statusZert = 3;
                }
            }
            // Write the data to the Abrechnung only, if there are the necessary information avaible:
            if (vaccination.getStatusAbrechnung() == 1 || vaccination.getStatusZert() == 3) {
                // Billing entries are written when the billing data are complete (statusAbrechnung
                // 1) or statusZert is 3. Example: statusAbrechnung 0 with a successful request
                // gives statusZert 3, so the entries are still written.
                writeVaccinationAndCertificateLeistungsziffer(vaccination, InaMainPanel.getConfAbrechnung());
            }
            // The dialog closes only after all steps have run; each earlier return keeps it open
            // for correction.
            dispose(); // Close the dialog
        }
    }

}
