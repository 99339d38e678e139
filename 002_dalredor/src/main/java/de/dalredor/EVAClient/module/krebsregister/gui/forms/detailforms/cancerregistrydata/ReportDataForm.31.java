package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectModel;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Report-data panel of the cancer registry. Each checkObligatedFields* method returns "" when its
 * section is complete. Otherwise it returns the missing items, taken from the label text without
 * HTML, joined by "#".
 */
public class ReportDataForm extends JPanel {

  private final JTextField tfHistologySubmitNr = new JTextField();
  private final JTextField tfMorphologieICD = new JTextField();
  private final JComboBox cbGrading = new JComboBox<>();
  private final JLabel lbMeldeanlassSyst = new JLabel("Meldeanlass: ");
  private final JLabel lbDateBeginSyst = new JLabel("Beginn: ");
  private final JLabel lbDateEndSyst = new JLabel("Ende: ");
  private final JLabel lbIntentionSyst = new JLabel("Intention: ");
  private final JLabel lbStellungOP = new JLabel("Stellung zur OP: ");
  private final JLabel lbKindOfTherapy = new JLabel("Therapieart: ");
  private final JComboBox cbMeldeanlassSyst = new JComboBox<>();
  private final JComboBox cbIntentionSyst = new JComboBox<>();
  private final JComboBox cbKindOfTherapy = new JComboBox<>();
  private final JComboBox cbEndeGrundSyst = new JComboBox<>();
  private final DateField dfDateBeginSyst;
  private final DateField dfDateEndSyst;
  private final ExtendedPopupComboBox cbGesamtbeurteilung = new ExtendedPopupComboBox();
  private final JLabel lbDateUntersuchung = new JLabel("Untersuchungsdatum: ");
  private final JLabel lbGesamtbeurteilung = new JLabel("Gesamtbeurteilung Tumorstatus: ");
  private final DateField dfDateUntersuchung;
  private final JComboBox cbMeldeanlassST = new JComboBox<>();
  private final JComboBox cbIntention = new JComboBox<>();
  private final JComboBox cbStellungOP = new JComboBox<>();
  private final JComboBox cbEndeGrund = new JComboBox<>();
  private final JLabel lbIntention = new JLabel("Intention: ");
  private final JTable tabRadioTherapy = new JTable();
  private int countRadioTherapy = 0;
  private final JLabel lbEndeGrundSyst = new JLabel("Grund: ");
  private final JTable tabSideEffects = new JTable();
  private int countSideEffects = 0;
  private final JComboBox cbIntentionOp = new JComboBox<>();
  private final JLabel lbDateOp = new JLabel("Datum der OP: ");
  private final JLabel lbIntentionOp = new JLabel("Intention: ");
  private final DateField dfDateOp;
  private int countOps = 0;
  private final JComboBox cbKomplikation = new JComboBox<>();
  private int countComplication = 0;
  private final JComboBox cbTumorKonferenzTyp = new JComboBox<>();
  private final JComboBox cbTumorkonferenzMeldeanlass = new JComboBox<>();
  private final JLabel lbTumorkonferenzDatum = new JLabel("Datum: ");
  private final JLabel lbTumorkonferenzMeldeanlass = new JLabel("Meldeanlass: ");
  private final JLabel lbTumorKonferenzTyp = new JLabel("Typ: ");
  private DateField dfTumorkonferenzDatum;
  private final JLabel lbTodTumorbedingt = new JLabel("Tod tumorbedingt: ");
  private final JLabel lbSterbedatum = new JLabel("Sterbedatum: ");
  private final ButtonGroup bgTod = new ButtonGroup();
  private DateField dfSterbedatum;
  private final JLabel lbDiagnosesicherung = new JLabel("Diagnosesicherung: ");
  private final JComboBox cbDiagnosesicherung = new JComboBox<>();
  private final JLabel lbMeldebegruendung = new JLabel("Meldebegründung: ");
  private final JLabel lbMelderID = new JLabel("Meldung mit Melder-ID von: ");
  private final JLabel lbEigeneLeistung = new JLabel("Eigene Leistung: ");
  private final JLabel lbDiagnosedatum = new JLabel("Diagnosedatum: ");
  private final JTextField tfDiagnoseDatum = new JTextField(10);
  private final JLabel lbSeitenlokalisation = new JLabel("Seitenlokalisation: ");
  private final JTextField tfSeitenlokalisation = new JTextField();
  private final ExtendedPopupComboBox cbMeldebegruendung = new ExtendedPopupComboBox();
  private final JTextField tfMelderID = new JTextField();
  private final ButtonGroup bgEigeneLeistung = new ButtonGroup();

  private final JLabel lbVersicherungsart = new JLabel("Versicherungsart:          ");
  private final JLabel lbIknr = new JLabel("IK-Nummer: ");
  private final JLabel lbKrankenkasse = new JLabel("Krankenkasse: ");
  private final JLabel lbVersichertennummer = new JLabel("Versichertennummer: ");
  private final JLabel lbErsatzkode = new JLabel("Ersatzkode: ");
  private final JComboBox cbVersicherungsart = new JComboBox<>();
  private final ExtendedPopupComboBox cbErsatzkode = new ExtendedPopupComboBox();
  private final JTextField tfIknr = new JTextField();
  private final JTextField tfKrankenkasse = new JTextField();
  private final JTextField tfVersichertennummer = new JTextField();
  protected EVAClientInterface evaClient;

  private String checkObligatedFieldsMeldung() {
    // "#" goes between items but never in front of the first one, so a single missing field yields
    // just its label.
    String returnValue = "";
    if (tfMelderID.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMelderID.getText());
    }
    if (cbMeldebegruendung.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMeldebegruendung.getText());
    }
    if (tfSeitenlokalisation.getText() == null || tfSeitenlokalisation.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbSeitenlokalisation.getText());
    }
    if (bgEigeneLeistung.getSelection() == null) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbEigeneLeistung.getText());
    }
    if (tfDiagnoseDatum.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDiagnosedatum.getText());
    }
    // This is a date-order rule rather than a missing field, so it adds a fixed message instead of
    // a label.
    if (isHistologyBeforeDiagnosis()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + "Histologiedatum liegt vor dem Diagnosedatum";
    }
    if (cbVersicherungsart.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbVersicherungsart.getText());
    }
    if (cbVersicherungsart.getSelectedIndex() == 1) {
      if (tfKrankenkasse.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbKrankenkasse.getText());
      }

      if (tfVersichertennummer.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbVersichertennummer.getText());
      }
      if (!tfVersichertennummer.getText().isEmpty()) {
        String wellFormed = "1";
        try {
          // quotes are doubled so the entered text stays inside the MUMPS string literal
          wellFormed = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$checkVersichertenID^SD14(\"" + tfVersichertennummer.getText().replace("\"", "\"\"") + "\")");
        } catch (RemoteException | MumpsExecuteException ex) {
          Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The default "1" survives a failed remote call, so then only the leading-letter rule
        // applies. A server answer of "0" or a first character that is not a letter gives the same
        // message. charAt(0) is reached only for non-empty text.
        if (!Character.isLetter(tfVersichertennummer.getText().charAt(0)) || "0".equals(wellFormed)) {
          returnValue += (returnValue.isEmpty() ? "" : "#") + "Versichertennummer entspricht nicht den Vorgaben";
        }
      }
      if (tfIknr.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIknr.getText());
      }
      // For the first insurance type a non-empty IK number must start with "10".
      if (!(tfIknr.getText().isEmpty()) && !tfIknr.getText().startsWith("10")) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr beginnt nicht mit 10";
      }

    }

    if (cbVersicherungsart.getSelectedIndex() == 2) {
      if (tfIknr.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIknr.getText());
      }
      tfIknr.getText();
      // For the second insurance type the IK number must start with "16" or "950" and have at
      // least 9 characters. For example, "1612345" has 7 characters and gives the definition
      // message.
      if (!(tfIknr.getText().isEmpty()) && !(tfIknr.getText().startsWith("16") || tfIknr.getText().startsWith("950"))) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr beginnt nicht mit 16 oder 950";
      }
      if (!(tfIknr.getText().isEmpty()) && tfIknr.getText().startsWith("950") && tfIknr.getText().length() < 9) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr entspricht nicht der Definition (ggf Versicherungsart auf \"sonstige\" ändern und Ersatzkode auswählen)";
      }
      if (!(tfIknr.getText().isEmpty()) && tfIknr.getText().startsWith("16") && tfIknr.getText().length() < 9) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr entspricht nicht der Definition (ggf Versicherungsart auf \"sonstige\" ändern und Ersatzkode auswählen)";
      }
    }

    // With the third type and no Ersatzkode chosen, a missing Krankenkasse or Versichertennummer
    // reports all three labels together.
    if (cbVersicherungsart.getSelectedIndex() == 3 && cbErsatzkode.getSelectedIndex() == 0) {
      if (tfKrankenkasse.getText().isEmpty() || tfVersichertennummer.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbKrankenkasse.getText());
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbVersichertennummer.getText());
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbErsatzkode.getText());
      }
    }
    return returnValue;
  }

  private String removeHTML(String value) {
    String returnvalue = value;
    returnvalue = returnvalue.replace("<html>", "");
    returnvalue = returnvalue.replace("<span style='color:red'>", "");
    // Colons are stripped only after the red span tag is removed, because that tag contains
    // "color:red"; doing this step first would leave the span unmatched. Every colon in the label
    // is dropped, so "Meldeanlass: " becomes "Meldeanlass " with its trailing space kept.
    returnvalue = returnvalue.replace(":", "");
    returnvalue = returnvalue.replace("<b>*</b></span>", "");
    returnvalue = returnvalue.replace("<b> *</b></span>", "");
    returnvalue = returnvalue.replace("</html>", "");
    return returnvalue;
  }

  /**
   * Index 0 means nothing chosen, so only a later entry passes.
   */
  private String checkObligatedFieldsDiagnose() {
    return (cbDiagnosesicherung.getSelectedIndex() > 0) ? "" : removeHTML(lbDiagnosesicherung.getText());
  }

  private String checkObligatedFieldsOperation() {
    String returnValue = "";
    if (cbIntentionOp.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIntentionOp.getText());
    }
    // A date equal to " 01.01.2000 ", spaces included, counts as not entered, the same as null or
    // empty. The other date checks here use the same rule.
    if (dfDateOp.getDate() == null || dfDateOp.getDate().isEmpty() || dfDateOp.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateOp.getText());
    }
    // At least one OPS key must have been entered.
    if (countOps == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + "OPS-Schlüssel";
    }
    return returnValue;
  }

  private String checkObligatedFieldsKomplikationen() {
    boolean filled = false;
    if (cbKomplikation.getSelectedIndex() > 0) {
      // Index 0 means no choice. An answer starting with "J" also needs at least one complication
      // entry, and any other answer is enough by itself.
      if (cbKomplikation.getSelectedItem().toString().startsWith("J")) {
        if (countComplication > 0) {
          filled = true;
        }
      } else {
        filled = true;
      }
    }
    return (filled) ? "" : "Komplikationen";
  }

  private String checkTabRadioTherapy() {
    boolean filled = true;
    String returnValue = "";
    for (int i = 0; i < countRadioTherapy; i++) {
      // Rows are walked in view order and mapped to the model, so sorting or filtering the table
      // still reads the right RadioTherapyModel from column 0. The reported number is the
      // zero-based view index; for example, failing rows 0 and 2 give "Lfd. Nr: 0#2".
      int selectedRowModel = tabRadioTherapy.convertRowIndexToModel(i);
      RadioTherapyModel model = (RadioTherapyModel) tabRadioTherapy.getModel().getValueAt(selectedRowModel, 0);
      // filled is reset for each row, so one incomplete row never marks later rows as incomplete.
      filled = (!model.getBegin().isEmpty() && !model.getApplikationsart().isEmpty() && !model.getZielgebiet().isEmpty() && model.getZielgebietVersion() != null && !model.getZielgebietVersion().isEmpty() && !model.getSeiteZielgebiet().isEmpty());
      // For "behandlungsende" in any letter case, end date, both doses and an end reason are also
      // required. cbEndeGrund belongs to the form, so leaving it unset fails every row. A selected
      // item is required here.
      if ("behandlungsende".equals(cbMeldeanlassST.getSelectedItem().toString().toLowerCase())) {
        filled &= (!model.getEnd().isEmpty() && !model.getGesamtdosis().isEmpty() && !model.getEinzeldosis().isEmpty() && cbEndeGrund.getSelectedIndex() > 0);
      }
      if (!filled) {
        returnValue += (returnValue.isEmpty() ? "Lfd. Nr: " : "#") + i;
      }
    }
    return returnValue;
  }

  private String checkTabSideEffects() {
    boolean filled = true;
    String returnValue = "";
    for (int i = 0; i < countSideEffects; i++) {
      // Same view-to-model mapping and "Lfd. Nr: " numbering as in checkTabRadioTherapy.
      int selectedRowModel = tabSideEffects.convertRowIndexToModel(i);
      SideEffectModel model = (SideEffectModel) tabSideEffects.getModel().getValueAt(selectedRowModel, 0);
      // Either a name or a MedDRA code is enough, but grade and version are always required.
      filled = ((!model.getBezeichnung().isEmpty() || (!model.getMedDraCode().isEmpty())) && !model.getGrad().isEmpty() && !model.getVersion().isEmpty());
      if (!filled) {
        returnValue += (returnValue.isEmpty() ? "Lfd. Nr: " : "#") + i;
      }
    }
    return returnValue;
  }

  private String checkObligatedFieldsRadioTherapy() {
    String returnValue = "";
    if (cbIntention.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIntention.getText());
    }
    if (cbStellungOP.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbStellungOP.getText());
    }
    // The table check runs only when rows exist; an empty table adds nothing.
    if (countRadioTherapy > 0) {
      String tmp = checkTabRadioTherapy();
      returnValue += (tmp.isEmpty()) ? "" : "Strahlentherapie " + tmp;
    }
    return returnValue;
  }

  private String checkObligatedFieldsSyst() {
    String returnValue = "";
    if (cbMeldeanlassSyst.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMeldeanlassSyst.getText());
    }
    if (cbIntentionSyst.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIntentionSyst.getText());
    }
    if (cbStellungOP.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbStellungOP.getText());
    }
    if (cbKindOfTherapy.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbKindOfTherapy.getText());
    }
    if (dfDateBeginSyst.getDate() == null || dfDateBeginSyst.getDate().isEmpty() || dfDateBeginSyst.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateBeginSyst.getText());
    }
    // End reason and end date are required only when the report reason is "behandlungsende" in any
    // letter case. This needs a selected item.
    if ("behandlungsende".equals(cbMeldeanlassSyst.getSelectedItem().toString().toLowerCase())) {
      if (cbEndeGrundSyst.getSelectedIndex() == 0) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbEndeGrundSyst.getText());
      }
      if (dfDateEndSyst.getDate() == null || dfDateEndSyst.getDate().isEmpty() || dfDateEndSyst.getDate().equals(" 01.01.2000 ")) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateEndSyst.getText());
      }
    }
    return returnValue;

  }

  private String checkObligatedFieldsVerlauf() {
    String returnValue = "";
    if (cbGesamtbeurteilung.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbGesamtbeurteilung.getText());
    }
    if (dfDateUntersuchung.getDate() == null || dfDateUntersuchung.getDate().isEmpty() || dfDateUntersuchung.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateUntersuchung.getText());
    }
    return returnValue;
  }

  private String checkObligatedFieldsTumorkonferenz() {
    String returnValue = "";
    if (cbTumorkonferenzMeldeanlass.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorkonferenzMeldeanlass.getText());
    }
    if (cbTumorKonferenzTyp.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorKonferenzTyp.getText());
    }
    if (dfTumorkonferenzDatum.getDate() == null || dfTumorkonferenzDatum.getDate().isEmpty() || dfTumorkonferenzDatum.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorkonferenzDatum.getText());
    }
    return returnValue;
  }

  private String checkObligatedFieldsTod() {
    String returnValue = "";
    if (bgTod.getSelection() == null) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTodTumorbedingt.getText());
    }
    if (cbTumorKonferenzTyp.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorKonferenzTyp.getText());
    }
    if (dfSterbedatum.getDate() == null || dfSterbedatum.getDate().isEmpty() || dfSterbedatum.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbSterbedatum.getText());
    }
    return returnValue;
  }

  private String checkObligatedFieldsHist() {
    String returnValue = "";
    if (tfHistologySubmitNr.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbHistologySubmitNr.getText());
    }
    if (tfMorphologieICD.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMorphologieICD.getText());
    }
    if (cbGrading.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbGrading.getText());
    }
    return returnValue;

  }

  private String checkObligatedFieldsLeistungzustand() {
    // The label text is returned unless "unknown" is chosen, or a scale is chosen together with
    // one of its values. Choosing ECOG without a grade fails and never falls through to the
    // Karnofsky check.
    String returnValue = removeHTML(lbLeistungszustand.getText());
    if (unknown.isSelected()) {
      return "";
    }
    if (ecog.isSelected()) {
      if (ecog0.isSelected() || ecog1.isSelected() || ecog2.isSelected() || ecog3.isSelected() || ecog4.isSelected()) {
        return "";
      }
    } else {
      if (karnofsky.isSelected()) {
        if (karnofsky10.isSelected() || karnofsky20.isSelected() || karnofsky30.isSelected()
                || karnofsky40.isSelected() || karnofsky50.isSelected() || karnofsky60.isSelected()
                || karnofsky70.isSelected() || karnofsky80.isSelected() || karnofsky90.isSelected()
                || karnofsky100.isSelected()) {
          return ("");
        }
      }
    }
    return returnValue;
  }

  private void fillDateAccuracyFromCancer() {
    diagnoseDatumGenauigkeit = DiagnoseRepository.getInstance().getDiagnosedatumGenauigkeit(patientID, tumorID);
    // Only "T", "M" and "V" mark an estimated date. Any other code, including an empty one, is
    // shown as exact.
    switch (diagnoseDatumGenauigkeit) {
      case "T":
        tfDiagnoseDatumGenauigkeit.setText("Tag geschätzt");
        break;
      case "M":
        tfDiagnoseDatumGenauigkeit.setText("Monat geschätzt");
        break;
      case "V":
        tfDiagnoseDatumGenauigkeit.setText("vollständig geschätzt");
        break;
      default:
        tfDiagnoseDatumGenauigkeit.setText("exakt");
        break;
    }
  }

  private void fillInfosfromCancer() {
    String returnValue = "";
    String[] array;
    // Without a tumor ID nothing is queried and the fields keep their current values.
    if (tumorID == null) {
      return;
    }
    try {
      // quotes are doubled so the tumor ID stays inside the MUMPS string literal
      returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getCancerDataforID^KRMDATA(" + patientID + ",\"" + tumorID.replace("\"", "\"\"") + "\")");
      // The split is on the literal two characters "$&". Only a reply with exactly four parts is
      // applied, and the fourth part is not read. Any other shape leaves the fields unchanged
      // without logging.
      array = returnValue.split("\\$\\&");
      if (array.length == 4) {
        tfDiagnose.setText(array[0].trim());
        tfSeitenlokalisation.setText(array[1].trim());
        tfDiagnoseDatum.setText(array[2].trim());
        fillDateAccuracyFromCancer();
        checkModule(array[0].trim());
        checkWeitereKlassifikation(array[0].trim());
      }
    } catch (RemoteException | MumpsExecuteException ex) {
      Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
    }

  }
}
