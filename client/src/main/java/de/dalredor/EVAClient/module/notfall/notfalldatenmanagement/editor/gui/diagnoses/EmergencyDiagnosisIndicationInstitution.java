/*
 * Shows a small form for an institution's name, department and town, and turns it into a
 * DI_Institution XML fragment. load fills the three fields from MGlobal entries under a key prefix
 * the caller supplies. applyDataProfile copies name, profession and town from the data profile
 * record, but only while all three fields are blank. checkConstraints writes one length check per
 * field into a shared map. save returns the escaped fragment, or an empty string unless all three
 * fields are filled.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Klasse EmergencyDiagnosisIndicationInstitution
 * Element des NFD (Notfalldatensatzes), Eingabemaske für die DI_Institution
 */
public final class EmergencyDiagnosisIndicationInstitution extends JPanel {

  private static final long serialVersionUID = 1L;
  /**
   * These fields are static, so each constructor call replaces the client, logger and scaling
   * factor for every instance of this class, not just the new one.
   */
  private static EVAClientInterface evaClient;
  private static Logger logger;
  private EVAConnector evaConnector;
  public static float skalierung;
  /**
   * May be null; applyDataProfile checks for this before reading the record.
   */
  private final NFDMDataProfile dataProfile;

  public EmergencyDiagnosisIndicationInstitution(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
    super();
    evaClient = client;
    logger = evaClient.getLogger();
    skalierung = evaClient.getFontSizeFactor();
    this.evaConnector = connector;
    this.dataProfile = dataProfile;

    this.initComponents();
  }

  private void initComponents() {
    jLabel1 = new JLabel();
    tfInstitutionName = new JTextField();
    jLabel2 = new JLabel();
    tfDepartment = new JTextField();
    jLabel3 = new JLabel();
    tfLocation = new JTextField();

    jLabel1.setText("Name der Institution");
    jLabel2.setText("Fachabteilung");
    jLabel3.setText("Ort");

    // The horizontal layout has a label column, a fixed 18-pixel gap, then a field column. The
    // department field starts at a preferred width of 243 and may stretch, which widens the whole
    // field column.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);

    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel1)
            .addComponent(jLabel2)
            .addComponent(jLabel3))
          .addGap(18, 18, 18)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tfLocation)
            .addComponent(tfDepartment, GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)
            .addComponent(tfInstitutionName))
          .addContainerGap())
    );

    // The vertical layout stacks one row per label and field pair. The final container gap can
    // grow without limit, so extra height goes below the rows and the fields stay at the top.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jLabel1)
            .addComponent(tfInstitutionName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tfDepartment, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabel2))
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel3)
            .addComponent(tfLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }

  String save() {
    logger.log(Level.FINEST,"NFDMDiagnoseIndikationInstitution save");
    StringBuilder xmlTag = new StringBuilder();
    String institution = tfInstitutionName.getText();
    String fachabteilung = tfDepartment.getText();
    String ort = tfLocation.getText();

    // The fragment is all or nothing. If any field is empty, for example the town, the method
    // returns an empty string rather than a partial DI_Institution element.
    if (!institution.isEmpty() && !fachabteilung.isEmpty() && !ort.isEmpty()) {
      xmlTag.append("<ns2:DI_Institution>");
      // Each value is XML-escaped, so a name such as "A & B" is written as "A &amp; B" and cannot
      // break the surrounding tags.
      xmlTag.append("<ns2:DI_Institution_Name>").append(StringEscapeUtils.escapeXml10(institution)).append("</ns2:DI_Institution_Name>");
      xmlTag.append("<ns2:DI_Institution_Fachabteilung>").append(StringEscapeUtils.escapeXml10(fachabteilung)).append("</ns2:DI_Institution_Fachabteilung>");
      xmlTag.append("<ns2:DI_Institution_Ort>").append(StringEscapeUtils.escapeXml10(ort)).append("</ns2:DI_Institution_Ort>");
      xmlTag.append("</ns2:DI_Institution>");
    }
    return xmlTag.toString();
  }

  public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
    // Each entry is true when the field is within its limit: 75 characters for the name, 40 each
    // for department and town. The key is the caller's context followed by the constraint key
    // value, and an existing entry under the same key is overwritten.
    constraintsCollector.put(context + EmergencyConstraintKey.IN.value(), tfInstitutionName.getText().length() <= 75);
    constraintsCollector.put(context + EmergencyConstraintKey.IFA.value(), tfDepartment.getText().length() <= 40);
    constraintsCollector.put(context + EmergencyConstraintKey.IORT.value(), tfLocation.getText().length() <= 40);
  }

  /**
   * Diese Methode liest die Daten aus dem MGlobal aus und traegt sie in die
   * Felder der Eingabemaske ein.
   *
   * @param mGlobal global Klasse, aus der die Werte gelesen werden
   * @param key Schluesselpraefix, unter dem die Eintraege abgelegt sind
   */
  void load(MGlobal mGlobal, String key) {
    // When mGlobal is null the fields keep whatever text they already hold.
    if (mGlobal != null) {
      // The entry name is appended to the prefix after a comma and in double quotes. A prefix K
      // gives K,"INAME", and likewise K,"IFACH" and K,"IORT".
      tfInstitutionName.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"",
              key, "INAME")));
      tfDepartment.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"",
              key, "IFACH")));
      tfLocation.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"",
              key, "IORT")));
    }
  }

  public void applyDataProfile() {
    // The profile is applied only when all three fields are empty, so values typed by the user or
    // restored by load are never overwritten. A single filled field is enough to block it.
    if (dataProfile != null && tfInstitutionName.getText().isEmpty() && tfDepartment.getText().isEmpty()
            && tfLocation.getText().isEmpty()) {
      tfInstitutionName.setText(dataProfile.getRecord().getName());
      tfDepartment.setText(dataProfile.getRecord().getProfession());
      tfLocation.setText(dataProfile.getRecord().getTown());
    }

  }

  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JTextField tfDepartment;
  private JTextField tfInstitutionName;
  private JTextField tfLocation;
}
