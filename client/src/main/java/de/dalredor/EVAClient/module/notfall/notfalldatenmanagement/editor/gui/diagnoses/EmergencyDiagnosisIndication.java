/*
 * Lets the user record who made a diagnosis or indication, either a doctor or an institution, by
 * pairing two radio buttons with a CardLayout that shows the matching input panel. The same ARZT
 * and INSTITUTION strings serve as button labels, card names and the DI_Art value, and select
 * keeps the buttons and the visible card in step. load and applyDataProfile choose the card, and
 * save wraps only the selected panel's output. checkConstraints checks both panels.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Klasse EmergencyDiagnosisIndication
 * Element des NFD (Notfalldatensatzes): wer hat diagnostiziert/indiziert (diagnostiziert_indiziert),
 * wahlweise ein Arzt (DI_Arzt) oder eine Institution (DI_Institution).
 */
public final class EmergencyDiagnosisIndication extends JPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Also serves as the card name and as the DI_Art value written by save, so changing it changes
   * the saved XML as well.
   */
  private static final String ARZT = "Arzt";
  private static final String INSTITUTION = "Institution";
  private final NFDMDataProfile dataProfile;
  /**
   * Starts selected, which matches the doctor card: it is added first, so the CardLayout shows it
   * initially.
   */
  private final JRadioButton rbDoctor = new JRadioButton(ARZT, true);
  private final JRadioButton rbInstitution = new JRadioButton(INSTITUTION);
  private final CardLayout cardLayout = new CardLayout();
  private final JPanel cards = new JPanel(cardLayout);
  private final EmergencyDiagnosisIndicationDoctor doctor;
  private final EmergencyDiagnosisIndicationInstitution institution;

  public EmergencyDiagnosisIndication(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
    super(new BorderLayout());
    this.dataProfile = dataProfile;
    doctor = new EmergencyDiagnosisIndicationDoctor(dataProfile);
    institution = new EmergencyDiagnosisIndicationInstitution(client, connector, dataProfile);
    setBorder(BorderFactory.createTitledBorder("diagnostiziert / indiziert durch"));

    // The ButtonGroup only makes the buttons mutually exclusive. The listeners below switch the
    // card when the user clicks, because the group itself never changes the card.
    ButtonGroup group = new ButtonGroup();
    group.add(rbDoctor);
    group.add(rbInstitution);
    JPanel choice = new JPanel(new FlowLayout(FlowLayout.LEADING));
    choice.add(rbDoctor);
    choice.add(rbInstitution);
    cards.add(doctor, ARZT);
    cards.add(institution, INSTITUTION);
    rbDoctor.addActionListener(e -> cardLayout.show(cards, ARZT));
    rbInstitution.addActionListener(e -> cardLayout.show(cards, INSTITUTION));
    add(choice, BorderLayout.NORTH);
    add(cards, BorderLayout.CENTER);
  }

  private void select(String art) {
    // Any value other than exactly "Institution", including null or an unknown stored value, falls
    // back to the doctor card.
    boolean isInstitution = INSTITUTION.equals(art);
    rbInstitution.setSelected(isInstitution);
    rbDoctor.setSelected(!isInstitution);
    cardLayout.show(cards, isInstitution ? INSTITUTION : ARZT);
  }

  /**
   * Das Element mit dem gewählten Arzt bzw. der gewählten Institution; leer, wenn deren Felder nicht
   * alle befüllt sind.
   */
  public String save() {
    String art = rbInstitution.isSelected() ? INSTITUTION : ARZT;
    // Only the visible panel is saved. Text typed into the hidden card stays in its fields but is
    // not written.
    String content = rbInstitution.isSelected() ? institution.save() : doctor.save();
    if (content.isEmpty()) {
      return "";
    }
    // With the doctor card this gives <ns2:diagnostiziert_indiziert DI_Art="Arzt"> around the
    // DI_Arzt fragment.
    return "<ns2:diagnostiziert_indiziert DI_Art=\"" + art + "\">" + content + "</ns2:diagnostiziert_indiziert>";
  }

  public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
    // Both panels are checked whatever the selection, writing into the same collector under the
    // same context.
    doctor.checkConstraints(constraintsCollector, context);
    institution.checkConstraints(constraintsCollector, context);
  }

  /**
   * @param key Schluesselpraefix, z.B. "IMPLANTATE",2,"IND"
   */
  public void load(MGlobal mGlobal, String key) {
    if (mGlobal != null) {
      // The kind is read from key plus "ART" and selected before the panels load. For example, key
      // "IMPLANTATE",2,"IND" reads "IMPLANTATE",2,"IND","ART".
      select(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ART")));
      doctor.load(mGlobal, key);
      institution.load(mGlobal, key);
    }
  }

  /**
   * Befüllt leere Felder aus dem Datenprofil und wählt die Art des Erstellers aus dem Profil.
   */
  public void applyDataProfile() {
    // Acts only while every doctor field is empty and the doctor button is selected, so a loaded
    // or typed entry is never overwritten from the profile.
    if (dataProfile != null && doctor.isEmpty() && !rbInstitution.isSelected()) {
      if (INSTITUTION.equals(dataProfile.getRecord().getType())) {
        institution.applyDataProfile();
        select(INSTITUTION);
      } else {
        doctor.applyDataProfile();
        select(ARZT);
      }
    }
  }
}
