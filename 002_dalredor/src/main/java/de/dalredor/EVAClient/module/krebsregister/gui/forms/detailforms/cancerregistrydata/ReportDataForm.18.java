package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Form panel for the organ-specific report data (bowel, melanoma, prostate, breast) and the
 * complication list. Each save method writes one subtree ^KRMDATA("KRM", patientID, lfdnr,
 * <module>) and returns false instead of throwing when the database call fails.
 */
public class ReportDataForm extends JPanel {

    private final JTextField tfSicherheitsabstandPrimaertumor = new JTextField(20);
    private final JTextField tfTumordicke = new JTextField(20);
    private final JTextField tfLDH = new JTextField(20);
    private final JComboBox cbUlzeration = new JComboBox();

    // Modul Darm
    private final JComboBox cbRASMutation = new JComboBox();
    private final JComboBox cbASA = new JComboBox();
    private final JComboBox cbGradRektumAnastomoseninsuffizienz = new JComboBox();
    private final JComboBox cbRektumAnzeichnungStomaposition = new JComboBox();
    private final JComboBox cbArtEingriff = new JComboBox();
    private final JComboBox cbRektumQualitaetTME = new JComboBox();
    private final JTextField tfRektumAbstandAnokutanlinie = new JTextField(20);
    private final JTextField tfRektumAbstandAboralerResektionsrand = new JTextField(20);
    private final JTextField tfRektumAbstandCircResektionsebene = new JTextField(20);
    private final JTextField tfRektumMRTDuennschichtAngabemesorektaleFaszie = new JTextField(20);

    private final JComboBox cbKomplPostOP = new JComboBox();

    // Modul Prostata
    private final JComboBox cbAnlassGleasonScore = new JComboBox();
    private final JComboBox cbErgebnisGleasonScore = new JComboBox();
    private final JComboBox cbGradSekundaer = new JComboBox();
    private final JComboBox cbGradPrimaer = new JComboBox();
    private final JTextField tfCaBefallStanze = new JTextField();
    private final JTextField tfAnzahlPosStanzen = new JTextField();
    private final JTextField tfPsa = new JTextField();
    private final JTextField tfAnzahlStanzen = new JTextField();
    private DateField dfDatumPSA;
    private DateField dfDatumStanzen;

    // Modul Mamma
    private final JComboBox cbMenopausestatus = new JComboBox();
    private final JComboBox cbRezeptorstatusOestrogen = new JComboBox();
    private final JComboBox cbRezeptorstatusProgesteron = new JComboBox();
    private final JComboBox cbHer2neuStatus = new JComboBox();
    private final JComboBox cbPraeopDrahtmarkierung = new JComboBox();
    private final JComboBox cbIntraopPraeparatkontrolle = new JComboBox();
    private final JTextField tfTumorgroesseInvasiv = new JTextField();
    private final JTextField tfTumorgroesseDCIS = new JTextField();

    private final KomplikationTableModel komplikationTableModel = new KomplikationTableModel();
    private final JTable tabKomplikation = new JTable();
    private final JComboBox cbKomplikation = new JComboBox();

    /**
     * Must equal the number of rows in komplikationTableModel. addKomplikation and
     * removeKomplikation adjust it, and saveKomplikationen loops over exactly this many table
     * rows.
     */
    private int countComplication = 0;

    protected EVAClientInterface evaClient;
    private Long patientID;

    /**
     * Saves the entered data concerning the Bowel cancer module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulDarm(String lfdnr) {
        String tmp = "";
        Globals intestineGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDarm"});

        if (!tfRektumAbstandAnokutanlinie.getText().isEmpty()) {
            Global anokutanlinie = new Global(new String[]{"Rektum Abstand Anokutanlinie"});
            anokutanlinie.setValue(tfRektumAbstandAnokutanlinie.getText());
            intestineGlobal.addGlobal(anokutanlinie);
        }
        if (!tfRektumAbstandAboralerResektionsrand.getText().isEmpty()) {
            Global resektionsrand = new Global(new String[]{"Rektum Abstand aboraler Resektionsrand"});
            resektionsrand.setValue(tfRektumAbstandAboralerResektionsrand.getText());
            intestineGlobal.addGlobal(resektionsrand);
        }
        if (!tfRektumAbstandCircResektionsebene.getText().isEmpty()) {
            Global resektionsebene = new Global(new String[]{"Rektum Abstand circ Resektionsebene"});
            resektionsebene.setValue(tfRektumAbstandCircResektionsebene.getText());
            intestineGlobal.addGlobal(resektionsebene);
        }
        if (!tfRektumMRTDuennschichtAngabemesorektaleFaszie.getText().isEmpty()) {
            Global faszie = new Global(new String[]{"Rektum MRT Duennschicht Angabe mesorektale Faszie"});
            faszie.setValue(tfRektumMRTDuennschichtAngabemesorektaleFaszie.getText());
            intestineGlobal.addGlobal(faszie);
        }

        Global anastomoseninsuffizienzGlobal = new Global(new String[]{"Grad Rektum Anastomoseninsuffizienz"});
        // Combo entries have the form "CODE: label", and only the text before the first colon is
        // stored. For example "2: label" is stored as "2". An entry without a colon writes
        // nothing, so the kill above leaves the field absent.
        tmp = cbGradRektumAnastomoseninsuffizienz.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            anastomoseninsuffizienzGlobal.setValue(tmp);
            intestineGlobal.addGlobal(anastomoseninsuffizienzGlobal);
        }

        Global stomapositionGlobal = new Global(new String[]{"Rektum Anzeichnung Stomaposition"});
        tmp = cbRektumAnzeichnungStomaposition.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            stomapositionGlobal.setValue(tmp);
            intestineGlobal.addGlobal(stomapositionGlobal);
        }

        Global eingriffGlobal = new Global(new String[]{"Eingriff"});
        tmp = cbArtEingriff.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            eingriffGlobal.setValue(tmp);
            intestineGlobal.addGlobal(eingriffGlobal);
        }

        Global qualitaetTMEGlobal = new Global(new String[]{"Rektum Qualitaet TME"});
        tmp = cbRektumQualitaetTME.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            qualitaetTMEGlobal.setValue(tmp);
            intestineGlobal.addGlobal(qualitaetTMEGlobal);
        }

        Global asaGlobal = new Global(new String[]{"ASA"});
        tmp = cbASA.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            asaGlobal.setValue(tmp);
            intestineGlobal.addGlobal(asaGlobal);
        }

        Global rASMutationGlobal = new Global(new String[]{"RAS Mutation"});
        tmp = cbRASMutation.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            rASMutationGlobal.setValue(tmp);
            intestineGlobal.addGlobal(rASMutationGlobal);
        }

        // The module node is killed before it is written because empty fields and combos without a
        // code are never added. Without the kill, values that were cleared in the form would stay
        // stored from an earlier save. If the kill succeeds and setGlobals then fails, the node is
        // left empty and false is returned.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDarm"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), intestineGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Saves the entered data concerning the Melanoma module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulMalignesMelanom(String lfdnr) {
        String tmp = "";
        Globals maligMelGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMalignesMelanom"});

        if (!tfSicherheitsabstandPrimaertumor.getText().isEmpty()) {
            Global sicherheitsabstand = new Global(new String[]{"Sicherheitsabstand Primaertumor"});
            sicherheitsabstand.setValue(tfSicherheitsabstandPrimaertumor.getText());
            maligMelGlobal.addGlobal(sicherheitsabstand);
        }

        // The thickness is stored with a decimal point and a leading digit. "1,5" becomes "1.5",
        // and ",8" becomes ".8" and then "0.8". Other text fields are stored exactly as typed.
        if (!tfTumordicke.getText().isEmpty()) {
            Global dicke = new Global(new String[]{"Tumordicke"});
            tmp = tfTumordicke.getText();
            tmp = tmp.replace(",", ".");
            if (tmp.startsWith(".")) {
                tmp = "0" + tmp;
            }
            dicke.setValue(tmp);
            maligMelGlobal.addGlobal(dicke);
        }

        if (!tfLDH.getText().isEmpty()) {
            Global ldhWert = new Global(new String[]{"LDH"});
            ldhWert.setValue(tfLDH.getText());
            maligMelGlobal.addGlobal(ldhWert);
        }


        Global ulzerationGlobal = new Global(new String[]{"Ulzeration"});
        tmp = cbUlzeration.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            ulzerationGlobal.setValue(tmp);
            maligMelGlobal.addGlobal(ulzerationGlobal);
        }

        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMalignesMelanom"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), maligMelGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Saves the entered data concerning the Prostate cancer module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulProstata(String lfdnr) {
        String tmp = "";
        Globals prostateGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulProstata"});

        if (!tfCaBefallStanze.getText().isEmpty()) {
            Global befallStanze = new Global(new String[]{"caBefallStanze"});
            befallStanze.setValue(tfCaBefallStanze.getText());
            prostateGlobal.addGlobal(befallStanze);
        }
        if (!tfAnzahlPosStanzen.getText().isEmpty()) {
            Global anzahlPos = new Global(new String[]{"AnzahlPositivStanzen"});
            anzahlPos.setValue(tfAnzahlPosStanzen.getText());
            prostateGlobal.addGlobal(anzahlPos);
        }
        if (!tfPsa.getText().isEmpty()) {
            Global psaWert = new Global(new String[]{"PSA"});
            psaWert.setValue(tfPsa.getText());
            prostateGlobal.addGlobal(psaWert);
        }
        if (!tfAnzahlStanzen.getText().isEmpty()) {
            Global anzStanzen = new Global(new String[]{"AnzahlStanzen"});
            anzStanzen.setValue(tfAnzahlStanzen.getText());
            prostateGlobal.addGlobal(anzStanzen);
        }

        Global komplikationen = new Global(new String[]{"Komplikationen Post-OP"});
        tmp = cbKomplPostOP.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            komplikationen.setValue(tmp);
            prostateGlobal.addGlobal(komplikationen);
        }

        Global anlass = new Global(new String[]{"Anlass Gleason-Score"});
        tmp = cbAnlassGleasonScore.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            anlass.setValue(tmp);
            prostateGlobal.addGlobal(anlass);
        }

        // Unlike the other combos, the two grade combos and this Gleason result combo store their
        // full item text, not a code cut at the colon. Any non-null item is written.
        Global ergebnis = new Global(new String[]{"Ergebnis Gleason-Score"});
        tmp = cbErgebnisGleasonScore.getSelectedItem().toString();
        if (tmp != null) {
            ergebnis.setValue(tmp);
            prostateGlobal.addGlobal(ergebnis);
        }

        Global sekundaer = new Global(new String[]{"Grad Sekundaer"});
        tmp = cbGradSekundaer.getSelectedItem().toString();
        if (tmp != null) {
            sekundaer.setValue(tmp);
            prostateGlobal.addGlobal(sekundaer);
        }

        Global primaer = new Global(new String[]{"Grad Primaer"});
        tmp = cbGradPrimaer.getSelectedItem().toString();
        if (tmp != null) {
            primaer.setValue(tmp);
            prostateGlobal.addGlobal(primaer);
        }

        // A date field whose text contains " 01.01.2000 " (with the surrounding spaces) counts as
        // not entered and is not written. Otherwise the German-format date is converted by
        // getDateObdsFromGerman before storing.
        if (dfDatumPSA.getDate() != null && !dfDatumPSA.getDate().contains(" 01.01.2000 ")) {
            Global datum1 = new Global(new String[]{"Datum PSA"});
            datum1.setValue(dfDatumPSA.getDateObdsFromGerman());
            prostateGlobal.addGlobal(datum1);
        }

        if (dfDatumStanzen.getDate() != null && !dfDatumStanzen.getDate().contains(" 01.01.2000 ")) {
            Global datum2 = new Global(new String[]{"Datum Stanzen"});
            datum2.setValue(dfDatumStanzen.getDateObdsFromGerman());
            prostateGlobal.addGlobal(datum2);
        }


        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulProstata"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), prostateGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Saves the entered data concerning the breast cancer module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulMamma(String lfdnr) {
        String tmp = "";
        Globals mammaGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMamma"});


        // Only this combo is checked for a null selection before toString is called. The other
        // combos are expected to always have a selected item.
        if (cbMenopausestatus.getSelectedItem() != null) {
            Global menopause = new Global(new String[]{"Menopausestatus"});
            tmp = cbMenopausestatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(":"));
                menopause.setValue(tmp);
                mammaGlobal.addGlobal(menopause);
            }
        }

        Global her2neu = new Global(new String[]{"Her2neuStatus"});
        tmp = cbHer2neuStatus.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            her2neu.setValue(tmp);
            mammaGlobal.addGlobal(her2neu);
        }

        Global drahtmarkierung = new Global(new String[]{"PraeopDrahtmarkierung"});
        tmp = cbPraeopDrahtmarkierung.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            drahtmarkierung.setValue(tmp);
            mammaGlobal.addGlobal(drahtmarkierung);
        }

        Global praeparatkontrolle = new Global(new String[]{"IntraopPraeparatkontrolle"});
        tmp = cbIntraopPraeparatkontrolle.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            praeparatkontrolle.setValue(tmp);
            mammaGlobal.addGlobal(praeparatkontrolle);
        }

        Global progesteron = new Global(new String[]{"RezeptorstatusProgesteron"});
        tmp = cbRezeptorstatusProgesteron.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            progesteron.setValue(tmp);
            mammaGlobal.addGlobal(progesteron);
        }

        Global oestrogen = new Global(new String[]{"RezeptorstatusOestrogen"});
        tmp = cbRezeptorstatusOestrogen.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            oestrogen.setValue(tmp);
            mammaGlobal.addGlobal(oestrogen);
        }


        if (!tfTumorgroesseDCIS.getText().isEmpty()) {
            Global dcis = new Global(new String[]{"TumorgroesseDCIS"});
            dcis.setValue(tfTumorgroesseDCIS.getText());
            mammaGlobal.addGlobal(dcis);
        }
        if (!tfTumorgroesseInvasiv.getText().isEmpty()) {
            Global invasiv = new Global(new String[]{"TumorgroesseInvasiv"});
            invasiv.setValue(tfTumorgroesseInvasiv.getText());
            mammaGlobal.addGlobal(invasiv);
        }

        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMamma"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), mammaGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Removes a complication from the table list of complications.
     * @param selectedRow Index of the selected row whose entry has to be
     * removed.
     */
    private void removeKomplikation(int selectedRow) {

        // Counter and row count are changed together to keep countComplication equal to the number
        // of rows. selectedRow is passed straight to the table model, so it must already be a
        // model index, not a view index.
        countComplication--;
        komplikationTableModel.removeRow(selectedRow);

        revalidate();
        repaint();
    }

    /**
     * Adds a new complication with the defined key to the table list of
     * complications.
     * @param resetFocus Indicates whether focus has to be reset or not.
     * @param value The key of the new complication.
     */
    private void addKomplikation(boolean resetFocus, String value) {

        // A null or empty value adds no row and leaves the counter unchanged. The button state and
        // the repaint still run.
        if (value != null && !value.isEmpty()) {
            countComplication++;

            // The entry is built as "<counter>||<value> " and must split into exactly five parts,
            // so value has to carry three "||" separators. The trailing space keeps a final empty
            // field, because String.split drops trailing empty strings. Example: counter 3 and
            // value "A||B||C||" give "3||A||B||C|| ", which splits into "3","A","B","C"," ".
            // Without the space it would be four parts and no row would be added.
            String tmp = countComplication + "||"
                    + value + " ";

            // "||" is first turned into "$&" and then split with an escaped regex. Splitting
            // directly on "||" as a regex would match the empty string instead.
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            if (entry.length == 5) {
                KomplikationModel model = new KomplikationModel(entry);
                // The same model object fills all four columns. saveKomplikationen reads it back
                // from column 0.
                komplikationTableModel.addRow(new Object[]{model, model, model, model});
            }
        }

        validateButtonsKomplikation();

        revalidate();
        repaint();
    }

    /**
     * Saves the entered data concerning the complications module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveKomplikationen(String lfdnr) {
        Globals complicationsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Komplikationen"});

        // checkObligatedFieldsKomplikationen returns the list of missing obligatory fields, or an
        // empty string if none are missing. The flag below is "X" when the list is non-empty and
        // "" otherwise. Both the flag and the list are always written, even when empty.
        String allInserted = checkObligatedFieldsKomplikationen();

        Global missingFields = new Global(new String[]{"missing fields"});
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        complicationsGlobal.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        complicationsGlobal.addGlobal(missingFieldsList);

        Global complication = new Global(new String[]{"Komplikation vorhanden"});
        // Items containing "..." are not written. Any other item is cut to its code before the
        // first colon.
        tmp = cbKomplikation.getSelectedItem().toString();
        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            complication.setValue(tmp);
            complicationsGlobal.addGlobal(complication);
        }

        // Complication rows are written only when the stored code is "J" and at least one row
        // exists. With any other code, the kill below removes previously saved rows.
        if ("J".equals(complication.getValue()) && countComplication > 0) {
            KomplikationModel model;
            Global abbreviation;
            Global icdCode;
            Global versionGlobal;

            for (int i = 0; i < countComplication; i++) {
                // Rows are taken in the table's displayed order and converted to model indices.
                // The stored numbering 1..n therefore follows the current sort of tabKomplikation,
                // not the insertion order.
                int selectedRowModel = tabKomplikation.convertRowIndexToModel(i);
                model = (KomplikationModel) tabKomplikation.getModel().getValueAt(selectedRowModel, 0);

                // Each row gets the subscripts (n,"Kuerzel"), (n,"ICD-Code") and (n,"Version"),
                // with n starting at 1.
                abbreviation = new Global(new String[]{String.valueOf(i + 1), "Kuerzel"});
                abbreviation.setValue(model.getKuerzel());
                complicationsGlobal.addGlobal(abbreviation);

                icdCode = new Global(new String[]{String.valueOf(i + 1), "ICD-Code"});
                icdCode.setValue(model.getIcdCode());
                complicationsGlobal.addGlobal(icdCode);

                versionGlobal = new Global(new String[]{String.valueOf(i + 1), "Version"});
                versionGlobal.setValue(model.getIcdVersion());
                complicationsGlobal.addGlobal(versionGlobal);
            }
        }

        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "Komplikationen"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), complicationsGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }


    /**
     * Returns a String array combining the possible values for the
     * menopausal state (resolved "1: pre-menopausal" ; "3: post-menopausal"
     * ; "U: unknown").
     * @return The menopausal state options array.
     */
    private String[] getMenopausenstatus() {
        // Index 0 holds the combo's initial placeholder string. The codes 1, 3 and U before the
        // colon are what saveModulMamma stores.
        String[] array = new String[4];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "1: Pr\u00e4menopausal";
        array[2] = "3: Postmenopausal";
        array[3] = "U: Unbekannt";
        return array;
    }

    /**
     * Returns a String array combining the possible values for the
     * preoperative wiremarker data (resolved "M: Mammography" ; "S:
     * Sonography" ; "T: MRT" ; "N: No wiremarker by imaging" ; "U:
     * Unknown").
     * @return The preoperative wiremarker options array.
     */
    private String[] getDrahtmarkierung() {
        // Index 0 is the placeholder. The single-letter codes before the colon (M, S, T, N, U) are
        // the stored values.
        String[] array = new String[6];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "M: Mammografie";
        array[2] = "S: Sonografie";
        array[3] = "T: MRT";
        array[4] = "N: Keine Drahtmarkierung durch Bildgebung";
        array[5] = "U: Unbekannt";
        return array;
    }

    /**
     * Returns a String array combining the possible imaging values
     * (resolved "M: Mammography" ; "S: Sonography" ; "N: No" ;
     * "U: Unknown").
     * @return The imaging options array.
     */
    private String[] getBildgebung() {
        // Same layout as getDrahtmarkierung but without the MRT option. Index 0 is the
        // placeholder, and the codes M, S, N and U are stored.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "M: Mammografie";
        array[2] = "S: Sonografie";
        array[3] = "N: Nein";
        array[4] = "U: Unbekannt";
        return array;
    }

}
