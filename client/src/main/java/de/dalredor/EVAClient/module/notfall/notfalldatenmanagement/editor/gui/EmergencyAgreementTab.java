/*
 * Edits the consenting doctor's name and address for an emergency data record. The constructor
 * builds the Swing form and embeds an EmergencyAddress panel. load fills the fields from an
 * MGlobal and can prefill them from the data profile, checkConstraints records pass/fail flags,
 * and save returns an XML fragment. The viewer that owns this tab calls load once after building
 * it, and calls checkConstraints and save on demand; the address panel takes part in all three.
 * The client and logger are static, so the most recently built tab sets them for every instance.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient.EmergencyAddress;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;

/**
 * GUI-Panel des Notfalldatenmanagement
 */
public final class EmergencyAgreementTab extends javax.swing.JPanel
{

  /**
   * Variablen-Deklaration
   */
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JPanel jpAddress;
  private javax.swing.JTextField tfForename;
  private javax.swing.JTextField tfSurname;
  /**
   * Static, so each new instance replaces the client and logger for all instances of this class;
   * save logs through whichever logger was set last.
   */
  private static EVAClientInterface evaClient;
  private static Logger logger;
  private EVAConnector evaConnector;

  // <editor-fold defaultstate="collapsed" desc="Variablendeklaration der Panels">
  /**
   * Adressangaben
   */
  private EmergencyAddress emergencyAddress;
  /**
   * May be null, in which case load skips the prefill from the profile's agreement data.
   */
  private final NFDMDataProfile dataProfile;

  // </editor-fold>
  public EmergencyAgreementTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile)
  {
    evaClient = client;
    logger = evaClient.getLogger();
    evaConnector = connector;
    // Written to the static field declared at the end of the class, so the value is shared by all
    // instances.
    skalierung = evaClient.getFontSizeFactor();
    this.dataProfile = dataProfile;

    // initComponents must run first, because initComponents2 adds the address panel to jpAddress,
    // which exists only after it.
    initComponents();

    initComponents2();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents()
  {

    jLabel1 = new javax.swing.JLabel();
    tfForename = new javax.swing.JTextField();
    jLabel2 = new javax.swing.JLabel();
    tfSurname = new javax.swing.JTextField();
    jpAddress = new javax.swing.JPanel();

    jLabel1.setText("Vorname des Arztes");

    jLabel2.setText("Nachname des Arztes");

    // A GridLayout of one row and zero columns lets the single address panel fill jpAddress.
    jpAddress.setLayout(new java.awt.GridLayout(1, 0));

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jpAddress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
              .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1)
                .addComponent(jLabel2))
              .addGap(18, 18, 18)
              .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(tfSurname, javax.swing.GroupLayout.DEFAULT_SIZE, 651, Short.MAX_VALUE)
                .addComponent(tfForename))))
          .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(jLabel1)
            .addComponent(tfForename, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(jLabel2)
            .addComponent(tfSurname, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(jpAddress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }// </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents2()
  {
    emergencyAddress = new EmergencyAddress(evaClient, evaConnector);
    jpAddress.add(emergencyAddress);

  }

  // </editor-fold>
  public String save()
  {
    logger.log(Level.FINEST, "NFDMEinwilligungTab save");

    // Produces surname, forename and address elements without an enclosing element; the viewer
    // wraps the result in NFD_Versicherter_Einwilligung. Name text is XML-escaped, so A&B is
    // written as A&amp;B, while the address fragment is appended exactly as the address panel
    // returns it.
    StringBuilder xmlTag = new StringBuilder();

    // VE
    xmlTag.append("<ns2:NFD_VE_Arzt_Nachname>").append(StringEscapeUtils.escapeXml10(tfSurname.getText())).append("</ns2:NFD_VE_Arzt_Nachname>");
    xmlTag.append("<ns2:NFD_VE_Arzt_Vorname>").append(StringEscapeUtils.escapeXml10(tfForename.getText())).append("</ns2:NFD_VE_Arzt_Vorname>");
    xmlTag.append("<ns2:NFD_VE_Adresse>").append(emergencyAddress.save()).append("</ns2:NFD_VE_Adresse>");

    return xmlTag.toString();
  }

  public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context)
  {
    // VE
    constraintsCollector.put(context + EmergencyConstraintKey.NN.value(), tfSurname.getText().length() <= 45 && !tfSurname.getText().isEmpty());
    constraintsCollector.put(context + EmergencyConstraintKey.VN.value(), tfForename.getText().length() <= 45 && !tfForename.getText().isEmpty());
    emergencyAddress.checkConstraints(constraintsCollector, context);

  }

  public void load(MGlobal mGlobal)
  {
    // Restore keys are comma-separated quoted subscripts under VE.
    tfSurname.setText(mGlobal.restore("\"VE\",\"ARZT_NNAME\""));
    tfForename.setText(mGlobal.restore("\"VE\",\"ARZT_VNAME\""));
    emergencyAddress.load(mGlobal, "\"VE\",\"ADRESSE\"");

    // Prefill happens only when the restored record has no forename, no surname and no address
    // content, so loaded data is never replaced. A record holding only a surname keeps its other
    // fields empty.
    if (this.dataProfile != null && tfForename.getText().isEmpty() && tfSurname.getText().isEmpty() && !emergencyAddress.hasContent()) {
      tfForename.setText(this.dataProfile.getAgreement().getDoctorFirstName());
      tfSurname.setText(this.dataProfile.getAgreement().getDoctorLastName());

      emergencyAddress.setStreet(this.dataProfile.getAgreement().getStreet());
      emergencyAddress.setHouseNumber(this.dataProfile.getAgreement().getHouseNumber());
      emergencyAddress.setAddressAdditional(this.dataProfile.getAgreement().getAddressSupplement());
      emergencyAddress.setPostalCode(this.dataProfile.getAgreement().getZip());
      emergencyAddress.setLocation(this.dataProfile.getAgreement().getTown());
      emergencyAddress.setResidenceCountryCode(this.dataProfile.getAgreement().getHomeNationalCode());
    }
  }

  // <editor-fold defaultstate="collapsed" desc="Variablendeklaration der GUI-Elemente">
  /**
   * Skalierungsfaktor für Schriftart
   */
  public static float skalierung;
  // </editor-fold>
}
