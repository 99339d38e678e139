/*
 * Input panel for the doctor variant, with three text fields laid out as label/field pairs in a
 * three-row grid. save turns the fields into a DI_Arzt fragment only when all three are filled,
 * and checkConstraints records their length checks. load fills the fields from MGlobal keys, and
 * applyDataProfile fills them from the profile record only when all are empty, which is also what
 * isEmpty reports to the enclosing panel.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;

import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Klasse EmergencyDiagnosisIndicationDoctor
 * Element des NFD (Notfalldatensatzes), Eingabemaske für den DI_Arzt
 */
public final class EmergencyDiagnosisIndicationDoctor extends JPanel {

  private static final long serialVersionUID = 1L;
  private final NFDMDataProfile dataProfile;
  private final JTextField tfName = new JTextField();
  private final JTextField tfSpeciality = new JTextField();
  private final JTextField tfLocation = new JTextField();

  public EmergencyDiagnosisIndicationDoctor(NFDMDataProfile dataProfile) {
    super(new GridLayout(3, 2, 18, 6));
    this.dataProfile = dataProfile;
    add(new JLabel("Name des Arztes"));
    add(tfName);
    add(new JLabel("Fachgebiet"));
    add(tfSpeciality);
    add(new JLabel("Ort"));
    add(tfLocation);
  }

  /**
   * DI_Arzt nur, wenn alle drei Felder befüllt sind, sonst ein leerer String.
   */
  String save() {
    StringBuilder xmlTag = new StringBuilder();
    // isEmpty does not trim, so a field holding only spaces counts as filled.
    if (!tfName.getText().isEmpty() && !tfSpeciality.getText().isEmpty() && !tfLocation.getText().isEmpty()) {
      xmlTag.append("<ns2:DI_Arzt>");
      // escapeXml10 escapes XML special characters, so "A & B" is written as "A &amp; B".
      xmlTag.append("<ns2:DI_Arzt_Name>").append(StringEscapeUtils.escapeXml10(tfName.getText())).append("</ns2:DI_Arzt_Name>");
      xmlTag.append("<ns2:DI_Arzt_Fachgebiet>").append(StringEscapeUtils.escapeXml10(tfSpeciality.getText())).append("</ns2:DI_Arzt_Fachgebiet>");
      xmlTag.append("<ns2:DI_Arzt_Ort>").append(StringEscapeUtils.escapeXml10(tfLocation.getText())).append("</ns2:DI_Arzt_Ort>");
      xmlTag.append("</ns2:DI_Arzt>");
    }
    return xmlTag.toString();
  }

  public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
    // Each entry is true when the text fits: 75 characters for the name, 40 each for speciality
    // and location. A 76-character name stores false under context plus the AFN value.
    constraintsCollector.put(context + EmergencyConstraintKey.AFN.value(), tfName.getText().length() <= 75);
    constraintsCollector.put(context + EmergencyConstraintKey.AFG.value(), tfSpeciality.getText().length() <= 40);
    constraintsCollector.put(context + EmergencyConstraintKey.AORT.value(), tfLocation.getText().length() <= 40);
  }

  void load(MGlobal mGlobal, String key) {
    if (mGlobal != null) {
      // Each key appends the field name to the prefix, so "IMPLANTATE",2,"IND" becomes
      // "IMPLANTATE",2,"IND","ANAME".
      tfName.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ANAME")));
      tfSpeciality.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "AFACH")));
      tfLocation.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "AORT")));
    }
  }

  boolean isEmpty() {
    return tfName.getText().isEmpty() && tfSpeciality.getText().isEmpty() && tfLocation.getText().isEmpty();
  }

  /**
   * Befüllt aus dem Datenprofil nur, wenn alle drei Felder leer sind.
   */
  void applyDataProfile() {
    if (dataProfile != null && isEmpty()) {
      // The record's name, profession and town map to name, speciality and location.
      tfName.setText(dataProfile.getRecord().getName());
      tfSpeciality.setText(dataProfile.getRecord().getProfession());
      tfLocation.setText(dataProfile.getRecord().getTown());
    }
  }
}
