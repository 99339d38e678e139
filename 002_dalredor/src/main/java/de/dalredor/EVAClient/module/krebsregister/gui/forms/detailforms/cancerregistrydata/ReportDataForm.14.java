package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Form panel for the report data of a cancer-registry record. Stored data comes from
 * existingValues, which maps a section name to a string of "Key:value$&" entries.
 */
public class ReportDataForm extends JPanel {

     private final JTextArea taDiagnoseText = new JTextArea(5, 30);
    private final JTextField tfIcdCode = new JTextField();
    private final JTextArea taFreitext = new JTextArea(3, 30);
    private final JComboBox cbDiagnosesicherung = new JComboBox();
    private final ButtonGroup bgLeistungszustand = new ButtonGroup();
    private final ButtonGroup bgClassification = new ButtonGroup();

    private final JTextField tfDiagnose = new JTextField();
    private final JTextField tfMorphologieCode = new JTextField(10);
    private final JTextField tfSeitenlokalisation = new JTextField();
    private final ExtendedPopupComboBox cbMeldebegruendung = new ExtendedPopupComboBox();
    private final JComboBox cbZertifizierung = new JComboBox();
    private final JComboBox cbMeldepflicht = new JComboBox();
    private final JComboBox cbDiagnoseAnlass = new JComboBox();
    private final ExtendedPopupComboBox cbDiagnoseAnlassNW = new ExtendedPopupComboBox();
    private final JComboBox cbDeutsch = new JComboBox();
    private final JTextField tfMelderID = new JTextField();
    private final JTextField tfAnmerkung = new JTextField();
    private final ButtonGroup bgEigeneLeistung = new ButtonGroup();

    private final JLabel lbIknr = new JLabel("IK-Nummer: ");
    private final JLabel lbKrankenkasse = new JLabel("Krankenkasse: ");
    private final JLabel lbVersichertennummer = new JLabel("Versichertennummer: ");
    private final JComboBox cbVersicherungsart = new JComboBox();
    private final ExtendedPopupComboBox cbErsatzkode = new ExtendedPopupComboBox();
    private final JTextField tfIknr = new JTextField();
    private final JTextField tfKrankenkasse = new JTextField();
    private final JTextField tfVersichertennummer = new JTextField();
    
    private String ptnmID;    
    private final HashMap<String, String> existingValues;
    private Profile profile;

    protected EVAClientInterface evaClient;

    private Long patientID;
    
    /**
     * Keeps the ID stored in the pTNM section, so a reopened record stays bound to the same pTNM
     * entry. Without one, a new random UUID is used. The first "ID:" in the string is taken, and a
     * "$&" must follow it or substring throws. Example: "ID:abc$&T:1$&" gives "abc".
     */
    private void getpTNMID() {
        String values = existingValues.get("pTNM");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            ptnmID = tmp;
        } else {
            ptnmID = UUID.randomUUID().toString();
        }
    }

    /**
     * Index 0 is the placeholder, so array positions do not match the code digits: position 3
     * holds code 4. getSelectedIndex matches stored text against this array, so order and wording
     * must match what was saved.
     */
    private String[] fillDiagnosesicherung() {
        String[] diagnosisConfirmationArray = new String[8];
        diagnosisConfirmationArray[0] = ComboBoxUtility.getInstance().getInitialString();
        diagnosisConfirmationArray[1] = "1: Klinisch ohne tumorspezifische Diagnostik (nur körperliche Untersuchung)";
        diagnosisConfirmationArray[2] = "2: Klinisch: Klinische Diagnose vor dem Sterbedatum durchgeführt";
        diagnosisConfirmationArray[3] = "4: Spezifische Tumormarker";
        diagnosisConfirmationArray[4] = "5: Zytologisch: Untersuchung von Zellen aus primären Lokalisationen";
        diagnosisConfirmationArray[5] = "6: Histologie einer Metastase.";
        diagnosisConfirmationArray[6] = "7: Histologische Untersuchung von Gewebe des Primärtumors.";
        diagnosisConfirmationArray[7] = "9: Unbekannt";

        return diagnosisConfirmationArray;
    }

    /**
     * The texts "GKV", "PKV" and "sonstige" are compared literally in
     * fillExistingValuesKrankenkasse. Renaming one here changes which fields get enabled there.
     */
    private String[] fillKasse() {
        String[] values = new String[4];
        values[0] = ComboBoxUtility.getInstance().getInitialString();
        values[1] = "GKV";
        values[2] = "PKV";
        values[3] = "sonstige";

        return values;
    }

    /**
     * On a remote or MUMPS failure the error is logged and "" is returned, so callers see an empty
     * field rather than an exception.
     */
    private String getVersichertennummer() {
        String returnValue = "";
        try {
            returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getVersichertennr^KRMDATA(" + patientID + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnValue;
    }

    private String getKrankenkasse() {
        String returnValue = "";
        try {
            returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getKassenname^KRMDATA(" + patientID + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnValue;
    }

    private String getIKNR() {
        String returnValue = "";
        try {
            returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getIKNR^KRMDATA(" + patientID + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnValue;
    }

    private String[] fillOtherCodes() {
        String[] values = new String[6];
        values[0] = ComboBoxUtility.getInstance().getInitialString();
        values[1] = "970000011: Selbstzahler";
        values[2] = "970001001: Kostenträger ohne IK-Nummer (z.B. Gefängnisinsassen, ...)";
        values[3] = "970100001: Asylbewerber";
        values[4] = "970000022: Privatversichert, Kasse unbekannt";
        values[5] = "970000099: Keine Angabe zum Kostenträger";

        return values;
    }

    /**
     * HashMap gives no key order. cTNM and pTNM receive tfDiagnose's text as it is at that moment,
     * and only the "Meldung" section sets it. Keys not listed here are ignored.
     */
    private void fillExistingValues() {
        Set<String> keys = existingValues.keySet();

        for (String key : keys) {
            switch (key) {
                case "Meldung":
                    fillExistingValuesMeldung(existingValues.get(key));
                    break;
                case "Leistungszustand":
                    fillExistingValuesLeistungszustand(existingValues.get(key));
                    break;
                case "cTNM":
                    fillExistingValuescTNM(existingValues.get(key), tfDiagnose.getText());
                    break;
                case "pTNM":
                    fillExistingValuespTNM(existingValues.get(key), tfDiagnose.getText());
                    break;
                case "Grunddaten Diagnose":
                    fillExistingValuesDiagnose(existingValues.get(key));
                    break;
                case "Tod":
                    fillExistingValuesTod(existingValues.get(key));
                    break;
                case "Tumorkonferenz":
                    fillExistingValuesTumorkonferenz(existingValues.get(key));
                    break;
                case "OP":
                    fillExistingValuesOperation(existingValues.get(key));
                    // The OP fields are filled before the buttons are validated, so the validation
                    // sees the loaded state.
                    validateButtonsOperation();
                    break;
                case "ST":
                    fillExistingValuesRadiotherapy(existingValues.get(key));
                    // Radiotherapy and side effects are read from the same ST string. Validation
                    // runs only after both are filled.
                    fillExistingValuesSideEffects(existingValues.get(key));
                    validateButtonsRadiotherapy();
                    validateKindOfSideEffect();
                    validateButtonsSideEffect();
                    break;
                case "Verlauf":
                    fillExistingValuesVerlauf(existingValues.get(key));
                    break;
                case "Komplikationen":
                    fillExistingValuesKomplikationen(existingValues.get(key));
                    break;
                case "SYST":
                    fillExistingValuesSyst(existingValues.get(key));
                    // Side effects for SYST also come from the SYST string itself.
                    fillExistingValuesSideEffects(existingValues.get(key));
                    break;
                case "Histologie":
                    fillExistingValuesHistologie(existingValues.get(key));
                    break;
                case "ModulDKKR":
                    fillExistingValuesDKKR(existingValues.get(key));
                    break;
                case "ModuleAllgemein":
                    fillExistingValuesModulAllgemein(existingValues.get(key));
                    break;
                case "weitere Klassifikationen":
                    fillExistingValuesWeitereKlassifikationen(existingValues.get(key));
                    break;
                case "Fernmetastasen":
                    fillExistingValuesDistantMetastases(existingValues.get(key));
                    validateButtonsDistantMetastases();
                    break;
                case "fruehere Tumorerkrankungen":
                    fillExistingValuesPredictions(existingValues.get(key));
                    validateButtonsPredictions();
                    break;
                case "Genetik":
                    fillExistingValuesGenetic(existingValues.get(key));
                    validateButtonsGenetic();
                    break;
            }
        }

        // Fields may have been enabled, relabelled or re-selected above, so the layout and
        // painting are refreshed once after all sections.
        revalidate();
        repaint();
    }

    /**
     * Reads the insurance part of the Meldung string and sets which insurance fields are enabled
     * and required. Each key needs a "$&" after it, or substring throws.
     */
    private void fillExistingValuesKrankenkasse(String values) {

        if (values != null && !values.isEmpty() && values.contains("Kasse:")) {
            String tmp = values.substring(values.indexOf("Kasse:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Kasse:", "");
            // Surrounding spaces are trimmed so the text can match a fillKasse entry. Example:
            // "Kasse: GKV $&" selects "GKV".
            cbVersicherungsart.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(fillKasse(), tmp.trim())));
        }

        if (values != null && !values.isEmpty() && values.contains("IKNR:")) {
            String tmp = values.substring(values.indexOf("IKNR:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("IKNR:", "");
            tfIknr.setText(tmp.trim());
        }

        if (values != null && !values.isEmpty() && values.contains("KrankenkassenName:")) {
            String tmp = values.substring(values.indexOf("KrankenkassenName:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("KrankenkassenName:", "");
            tfKrankenkasse.setText(tmp.trim());
        }

        // The enabling below depends on the insurance type just selected. A red asterisk on a
        // label marks the field as required.
        String versicherungsart = cbVersicherungsart.getSelectedItem().toString();
        if (versicherungsart != null) {
            if ("sonstige".equals(versicherungsart)) {
                tfKrankenkasse.setEnabled(true);
                tfVersichertennummer.setEnabled(true);
                cbErsatzkode.setEnabled(true);
            } else {
                if ("GKV".equals(versicherungsart)) {
                    // This checks tfVersichertennummer before the stored number is written below.
                    // For a loaded record the field is therefore still empty here, or holds its
                    // earlier text.
                    if (tfKrankenkasse.getText().isEmpty()) {
                        lbKrankenkasse.setText("<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>");
                        tfKrankenkasse.setEditable(true);
                        tfKrankenkasse.setEnabled(true);
                    }
                    if (tfVersichertennummer.getText().isEmpty()) {
                        lbVersichertennummer.setText("<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>");
                        tfVersichertennummer.setEditable(true);
                        tfVersichertennummer.setEnabled(true);
                    }
                } else if ("PKV".equals(versicherungsart)) {
                    if (tfIknr.getText().isEmpty()) {
                        lbIknr.setText("<html>IK-Nummer<span style='color:red'><b>*</b></span> :</html>");
                        tfIknr.setEditable(true);
                        tfIknr.setEnabled(true);
                    }
                    lbVersichertennummer.setText("Versichertennummer: ");
                } else {
                    tfKrankenkasse.setEnabled(false);
                    tfVersichertennummer.setEnabled(false);
                }
                // The replacement code is only available for "sonstige".
                cbErsatzkode.setEnabled(false);
            }
        }

        // This runs after the enable/required decision above.
        if (values != null && !values.isEmpty() && values.contains("Versichertennummer:")) {
            String tmp = values.substring(values.indexOf("Versichertennummer:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Versichertennummer:", "");
            tfVersichertennummer.setText(tmp.trim());
        }

        if (values != null && !values.isEmpty() && values.contains("Ersatzkode:")) {
            String tmp = values.substring(values.indexOf("Ersatzkode:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Ersatzkode:", "");
            cbErsatzkode.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(fillOtherCodes(), tmp.trim())));
        }

        // setKasse runs last, so it sees every insurance field already loaded.
        setKasse();
    }

    /**
     * Reads the Meldung section. Diagnosis, morphology and side texts are kept untrimmed. Combo
     * values are trimmed before they are looked up.
     */
    private void fillExistingValuesMeldung(String values) {

        if (values != null && !values.isEmpty() && values.contains("Diagnose:")) {
            String tmp = values.substring(values.indexOf("Diagnose:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Diagnose:", "");
            tfDiagnose.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("MorphologieCode:")) {
            String tmp = values.substring(values.indexOf("MorphologieCode:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("MorphologieCode:", "");
            tfMorphologieCode.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Seitenlokalisation:")) {
            String tmp = values.substring(values.indexOf("Seitenlokalisation:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Seitenlokalisation:", "");
            tfSeitenlokalisation.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Meldebegruendung:")) {
            String tmp = values.substring(values.indexOf("Meldebegruendung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldebegruendung:", "");
            cbMeldebegruendung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(fillMeldebegruendung(), tmp.trim()));
        }

        // The reporter ID always comes from the current profile and is never read from the stored
        // string.
        tfMelderID.setText(profile.getName());

        // Some fields exist only for certain registries. Only KRNI reads the consent flag. KRNI
        // and KRSH share the NI reason list. Only KRNW reads the NW reason and the nationality.
        if (profile.getKrebsregister() != null && !profile.getKrebsregister().isEmpty()) {
            if ("KRNI".equals(profile.getKrebsregister()) && values != null && !values.isEmpty()
                    && values.contains("Einwilligung nicht meldepflichtig:")) {
                String tmp = values.substring(values.indexOf("Einwilligung nicht meldepflichtig:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Einwilligung nicht meldepflichtig:", "");
                cbMeldepflicht.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJN(), tmp.trim())));
            }

            if (("KRNI".equals(profile.getKrebsregister()) || "KRSH".equals(profile.getKrebsregister()))
                    && values != null && !values.isEmpty()
                    && values.contains("Diagnoseanlass:")) {
                String tmp = values.substring(values.indexOf("Diagnoseanlass:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Diagnoseanlass:", "");
                cbDiagnoseAnlass.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(getDiagnoseAnlassNI(), tmp.trim())));
            }

            if ("KRNW".equals(profile.getKrebsregister())) {
                if (values != null && !values.isEmpty()
                        && values.contains("Diagnoseanlass NW:")) {
                    // "Diagnoseanlass NW:" is a separate key. "Diagnoseanlass:" does not match it,
                    // because the colon follows "anlass" directly.
                    String tmp = values.substring(values.indexOf("Diagnoseanlass NW:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Diagnoseanlass NW:", "");
                    cbDiagnoseAnlassNW.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(getDiagnoseAnlassNW(), tmp.trim())));
                }

                if (values != null && !values.isEmpty()
                        && values.contains("Staatsangehoerigkeit Deutsch:")) {
                    String tmp = values.substring(values.indexOf("Staatsangehoerigkeit Deutsch:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Staatsangehoerigkeit Deutsch:", "");
                    cbDeutsch.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim())));
                }
            }

        }

        if (values != null && !values.isEmpty() && values.contains("Anmerkung:")) {
            String tmp = values.substring(values.indexOf("Anmerkung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Anmerkung:", "");
            tfAnmerkung.setText(tmp.trim());
        }

        if (values != null && !values.isEmpty() && values.contains("EigeneLeistung:")) {
            String tmp = values.substring(values.indexOf("EigeneLeistung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("EigeneLeistung:", "");
            setSelectedRadioButton(tmp, bgEigeneLeistung.getElements(), "Eigene Leistung");
        }

        if (values != null && !values.isEmpty() && values.contains("ZertifizierungsTyp:")) {
            String tmp = values.substring(values.indexOf("ZertifizierungsTyp:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ZertifizierungsTyp:", "");
            cbZertifizierung.setSelectedIndex((ComboBoxUtility.getInstance()
                    .getSelectedIndex(ComboBoxUtility.getInstance().fillZertifizierung(), tmp.trim())));
        }

        // Insurance data is stored inside the Meldung string, so it loads only when that section
        // is present.
        fillExistingValuesKrankenkasse(values);
    }

    /**
     * Texts are set untrimmed, keeping any spaces stored around them. Only the diagnosis
     * confirmation is trimmed for its lookup.
     */
    private void fillExistingValuesDiagnose(String values) {
        if (values != null && !values.isEmpty() && values.contains("Primaertumor Diagnosetext:")) {
            String tmp = values.substring(values.indexOf("Primaertumor Diagnosetext:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Primaertumor Diagnosetext:", "");
            taDiagnoseText.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Primaertumor Topographie ICD_O_CODE:")) {
            String tmp = values.substring(values.indexOf("Primaertumor Topographie ICD_O_CODE:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Primaertumor Topographie ICD_O_CODE:", "");
            tfIcdCode.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Primaertumor Topographie Freitext:")) {
            String tmp = values.substring(values.indexOf("Primaertumor Topographie Freitext:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Primaertumor Topographie Freitext:", "");
            taFreitext.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Diagnosesicherung:")) {
            String tmp = values.substring(values.indexOf("Diagnosesicherung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Diagnosesicherung:", "");
            // Matches against fillDiagnosesicherung, so the stored text must equal one of its
            // entries.
            cbDiagnosesicherung.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(this.fillDiagnosesicherung(), tmp.trim())));
        }
    }

    /**
     * values must not be null. A "%" marks the Karnofsky scale and anything else means ECOG.
     * Example: "80%" selects Karnofsky and then the button "80"; "1" selects ECOG and then "1".
     */
    private void fillExistingValuesLeistungszustand(String values) {
        String value = values;

        if (values.contains("%")) {
            setSelectedRadioButton("Karnofsky", bgClassification.getElements(), "Leistungszustand");
            value = values.replace("%", "");
        } else {
            setSelectedRadioButton("ECOG", bgClassification.getElements(), "Leistungszustand");
        }
        // The scale is chosen and repaintPlLeistungszustand is run before the value is looked up
        // in bgLeistungszustand. Keep this order.
        repaintPlLeistungszustand();
        setSelectedRadioButton(value, bgLeistungszustand.getElements(), "Leistungszustand");
    }

}
