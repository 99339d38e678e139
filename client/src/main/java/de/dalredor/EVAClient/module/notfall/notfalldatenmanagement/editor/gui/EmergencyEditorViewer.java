/*
 * Hosts the emergency data editor as five tabs and moves the record between them and the M
 * database. Building the viewer reads the selected data profile ID from user preferences and loads
 * that profile if one is set, then builds the tabs. load then fetches the stored record, decodes
 * its Base64 XML into an MGlobal and lets each tab restore its fields. save assembles the full NFD
 * document from the tab fragments and stores the patient number. storeInM then writes the document
 * back as numbered Base64 chunks, replacing the record that was loaded. checkConstraints gathers
 * pass/fail flags from every tab and shows the result.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.EmergencyEditor;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses.EmergencyMedicalResultTab;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication.EmergencyMedicationsTab;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient.EmergencyPatientTab;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.EmergencyGlobal;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAClient.module.notfall.tools.XMLStructure;
import de.dalredor.EVAClient.module.notfall.tools.ui.ConstraintChecker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class EmergencyEditorViewer extends JPanel
{

  private javax.swing.JTabbedPane tabbedPane;
  /**
   * Skalierungsfaktor für Schriftart
   */
  public static float skalierung;
  private static final long serialVersionUID = 1L;
  /**
   * Static fields, overwritten by each new viewer and shared by all instances.
   */
  private static EVAClientInterface evaClient;
  private static Logger logger;
  private final String uci;
  private final EVAConnector evaConnector;

  /**
   * Both are set by save and read by storeInM, so storeInM relies on save having set them earlier
   * in the same call chain.
   */
  private String lastUpdate;
  private String lastTime;

  private EmergencyGlobal emergencyGlobal;

  /**
   * Panels
   */
  private EmergencyPatientTab emergencyPatientTab;
  private EmergencyAgreementTab emergencyAgreementTab;

  private EmergencyMedicalResultTab emergencyMedicalResultTab;
  private EmergencyMedicationsTab emergencyMedicationsTab;
  private EmergencyExtraInformationTab emergencyExtraInformationTab;

  /**
   * Starts as an empty instance before load and is replaced by the parsed result in loadFromM. Its
   * date stays empty when nothing was loaded, and storeInM uses that to tell a new record from an
   * edited one.
   */
  private MGlobal mGlobal;

  public EmergencyEditorViewer(EmergencyEditor emergencyEditor, EVAClientInterface client, EVAConnector connector)
  {
    evaClient = client;
    logger = evaClient.getLogger();
    evaConnector = evaClient.getEVAConnector();
    uci = evaClient.getUCI();
    // Both init steps run before mGlobal exists and before load, because load expects all five
    // tabs to be built.
    initComponents();
    initComponents2();
    mGlobal = new MGlobal();
    load();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents()
  {

    tabbedPane = new javax.swing.JTabbedPane();
    tabbedPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 1096, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 751, Short.MAX_VALUE)
    );
  }

  private void initComponents2()
  {
    // Lade NFDMDataProfile
    final String dataProfileID = preferences.get("selected_data_profile", "");
    if (!dataProfileID.isEmpty()) {
      try {
        // The reply is split on the 0x1F character with limit -1 so trailing empty fields are
        // kept. A profile is built only from exactly 13 fields; any other count is logged and
        // leaves dataProfile null.
        final String[] data = evaClient.getEVAConnector()
          .executeCommand(evaClient.getUCI(), "W $$getDataProfile^TIVER05(" + dataProfileID + ")")
          .split("\u001F", -1);

        if (data.length == 13) {
          dataProfile = new NFDMDataProfile(data);
        } else {
          evaClient.getLogger().log(
            Level.WARNING,
            "NFDM-Datenprofil [ID=" + dataProfileID + "] konnte nicht geladen werden: Argumentanzahl inkorrekt: " + data.length + " anstatt 13");
        }
      } catch (MumpsExecuteException | RemoteException e) {
        // A failed M call is only logged, and the editor still opens without a profile.
        evaClient.getLogger().log(Level.WARNING, "NFDM-Datenprofil [ID=" + dataProfileID + "] konnte nicht geladen werden", e);
      }
    }

    emergencyPatientTab = new EmergencyPatientTab(evaClient, evaConnector);
    emergencyAgreementTab = new EmergencyAgreementTab(evaClient, evaConnector, dataProfile);
    emergencyMedicalResultTab = new EmergencyMedicalResultTab(evaClient, evaConnector, dataProfile);
    emergencyMedicationsTab = new EmergencyMedicationsTab(evaClient, evaConnector, dataProfile);
    emergencyExtraInformationTab = new EmergencyExtraInformationTab(evaClient, evaConnector);

    tabbedPane.addTab("Patient", emergencyPatientTab);
    tabbedPane.addTab("Einwilligung", emergencyAgreementTab);
    tabbedPane.addTab("Befunddaten", emergencyMedicalResultTab);
    tabbedPane.addTab("Medikation", emergencyMedicationsTab);
    tabbedPane.addTab("Zusatzinformation", emergencyExtraInformationTab);
    this.emergencyGlobal = new EmergencyGlobal(evaClient, evaConnector);
  }
  // </editor-fold>

  public void checkConstraints()
  {
    final HashMap<String, Boolean> constraintsCollector = new HashMap<>();

    // Each tab adds entries keyed by its own context prefix; the extra-information tab adds its
    // key without a prefix.
    emergencyPatientTab.checkConstraints(constraintsCollector, EmergencyConstraintKey.PATIENT.value());
    emergencyAgreementTab.checkConstraints(constraintsCollector, EmergencyConstraintKey.AGREE.value());
    emergencyMedicalResultTab.checkConstraints(constraintsCollector, EmergencyConstraintKey.BEFUND.value());
    emergencyMedicationsTab.checkConstraints(constraintsCollector, EmergencyConstraintKey.MEDIKATION.value());
    emergencyExtraInformationTab.checkConstraints(constraintsCollector);

    showCheckResults(constraintsCollector);
  }

  private void showCheckResults(final HashMap<String, Boolean> constraintsCollector)
  {
    // An empty collector counts as all conditions met and leads to the success message.
    boolean negativeFound = false;

    for (String key : constraintsCollector.keySet()) {
      if (!constraintsCollector.get(key)) {
        negativeFound = true;
        break;
      }
    }

    if (negativeFound) {
      // The checker dialog is opened later on the event thread and receives the whole map, passing
      // entries included.
      SwingUtilities.invokeLater(() -> {
        ConstraintChecker constraintChecker = new ConstraintChecker(this, constraintsCollector);
        constraintChecker.setVisible(true);
      });
    } else {
      JOptionPane.showMessageDialog(this, "Die Bedingungen sind alle erfüllt.", "Prüfungsergebnis", JOptionPane.INFORMATION_MESSAGE, Icons.getSmallImageIcon("actions",
        "flag-green"));
    }
  }

  void load()
  {
    // The lookup key is the client's EIO number as text. killNFDInformation runs after the tabs
    // are filled, also when nothing was found.
    String eio = String.valueOf(evaClient.getEIO());
    String retVal = Database.loadNFDInformation(evaConnector, logger, this.uci, eio);
    loadFromM(retVal);
    // Each tab restores from mGlobal; when no record was stored it is still the empty instance
    // created in the constructor.
    if (mGlobal != null) {
      emergencyPatientTab.load(mGlobal);
      emergencyAgreementTab.load(mGlobal);
      emergencyMedicalResultTab.load(mGlobal);
      emergencyMedicationsTab.load(mGlobal);
      emergencyExtraInformationTab.load(mGlobal);
    }
    Database.killNFDInformation(evaConnector, logger, this.uci, eio);
  }

  void loadFromM(String data)
  {
    // An empty reply means no stored record, and mGlobal stays empty.
    if (data.isEmpty()) {
      return;
    }

    // Expects at least three ^-separated fields holding patient number, date and time, e.g.
    // P1^D^T; fewer fields throw ArrayIndexOutOfBoundsException.
    String[] args = data.split("\\^");
    String patientennummer = args[0];
    String date = args[1];
    String time = args[2];
    // The chunk count is fetched first and passed on to read the Base64 text, which comes back
    // joined in one StringBuilder.
    int limit = Database.getLimitNFD(evaConnector, this.uci, logger, patientennummer, date, time);
    StringBuilder base64Input = Database.getBase64NFD(evaConnector, this.uci, logger, patientennummer, date, time, limit);

    // No chunks means there is nothing to decode, so mGlobal keeps its empty date.
    if (0 == base64Input.length()) {
      return;
    }

    // Decodes to UTF-8, the same encoding storeInM uses, so non-ASCII names survive a save and
    // load round trip.
    byte[] xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName("UTF-8")));
    String xmlString = new String(xmlBytes, Charset.forName("UTF-8"));

    XMLStructure xmlStructure = new XMLStructure(evaClient, logger);
    String xmlInput = xmlStructure.purifyXML(xmlString);

    // Keeping the loaded key in mGlobal lets storeInM find and delete this record when saving.
    mGlobal.setPatientNumber(patientennummer);
    mGlobal.setDatum(date);
    mGlobal.setZeit(time);

    xmlStructure.setMGlobal(mGlobal);
    xmlStructure.parseNFDDocument(xmlInput);
    // The parser may hand back a different MGlobal object, so the field is replaced.
    mGlobal = xmlStructure.getMGlobal();
  }

  /**
   * XML speichern
   */
  public void save()
  {
    logger.log(Level.INFO, "NotfallEditorPanel save");

    StringBuilder xmlTag = new StringBuilder();

    // xmlEncoding is UTF-8, matching the bytes that storeInM encodes.
    xmlTag.append("<?xml version='1.0' encoding='").append(xmlEncoding).append("'?>");

    // The timestamp is taken once and shared with EmergencyGlobal's static setters and with
    // storeInM, so the document attributes and the storage key agree.
    lastUpdate = NotfallZeit.getLastUpdateDate();
    lastTime = NotfallZeit.getLastUpdateTime();
    EmergencyGlobal.setDatumString(lastUpdate);
    EmergencyGlobal.setTimeString(lastTime);
    xmlTag.append(MessageFormat.format("<ns2:NFD_Document NFD_Version=\"{0}\" xmlns=\"{1}\" xmlns:ns2=\"{2}\" xmlns:ns3=\"{3}\">",
      "1.4.0",
      "http://ws.gematik.de/fa/nfds/common/NFDM_Common/v1.1",
      "http://ws.gematik.de/fa/nfds/NFD_Document/v1.4",
      "http://www.w3.org/2000/09/xmldsig#"));

    // The single quotes sit in the arguments rather than the pattern, so MessageFormat copies them
    // as they are and the attributes come out as date='...'. Quotes placed in the pattern would be
    // read as MessageFormat escapes instead.
    xmlTag.append(MessageFormat.format("<ns2:Notfalldaten ID_NFD=\"1.2.276.0.76.7.8\" ID=\"DID02\" NFD_letzte_Aktualisierung_date={0} NFD_letzte_Aktualisierung_time={1}>",
      "'" + lastUpdate + "'",
      "'" + lastTime + "'"));

    xmlTag.append(emergencyPatientTab.save());
    // The agreement tab returns bare elements, so the enclosing element is added here; the other
    // tabs return complete fragments.
    xmlTag.append("<ns2:NFD_Versicherter_Einwilligung>").append(emergencyAgreementTab.save()).append("</ns2:NFD_Versicherter_Einwilligung>");
    xmlTag.append(emergencyMedicalResultTab.save());
    xmlTag.append(emergencyMedicationsTab.save());

    String zusatz = emergencyExtraInformationTab.save();
    if (!zusatz.isEmpty()) {
      xmlTag.append(zusatz);
    }

    xmlTag.append("</ns2:Notfalldaten>");

    // The doctor signature element is written empty.
    xmlTag.append("<ns2:SignatureArzt>").append("").append("</ns2:SignatureArzt>");
    xmlTag.append("</ns2:NFD_Document>");

    // The patient number is stored under the EIO key before the record itself is written.
    rescuePatientNumber(emergencyPatientTab.rescuePatientNumber());

    storeInM(xmlTag.toString());
  }

  void storeInM(String xmlStructure)
  {
    final byte[] xmlBytes = xmlStructure.getBytes(Charset.forName("UTF-8"));
    String base64XML = Base64.getEncoder().encodeToString(xmlBytes);

    // Uses the splitter of the tools Database class, fully qualified because the imported Database
    // is the overview helper; limit is the number of chunks.
    String[] splittedBase64XML = de.dalredor.EVAClient.module.notfall.tools.Database.splitter(base64XML);
    int limit = splittedBase64XML.length;

    // New chunks are keyed by the tab's current patient number and the new timestamp, while the
    // delete below uses the key loaded into mGlobal. A changed patient number therefore still
    // removes the old record.
    String patientNumber = emergencyPatientTab.rescuePatientNumber();

    StringBuilder rowContent = new StringBuilder();

    emergencyGlobal.setState(1);

    // A nonempty loaded date marks an edited record: its history is carried over with "bearbeitet"
    // appended, and the old record and HTML file are deleted before writing. Otherwise the history
    // starts with "erstellt".
    if (mGlobal != null && !mGlobal.getDatum().isEmpty()) {
      String oldDate = mGlobal.getDatum();
      String oldTime = mGlobal.getZeit();
      // The delete key joins the loaded patient number with the loaded date and time, and
      // the history is read with the same key.
      rowContent.append(mGlobal.getPatientNumber()).append("^").append(oldDate).append("^").append(oldTime);
      ArrayList<String> history = Database.getHistory(evaConnector, logger, uci, mGlobal.getPatientNumber(), mGlobal.getDatum(), mGlobal.getZeit());
      history.forEach(emergencyGlobal::addHistoryEntry);
      emergencyGlobal.addHistoryEntry("bearbeitet");
      Database.deleteDS(evaConnector,uci,  logger, rowContent.toString());
      Database.deleteHTMLFile(evaClient, rowContent.toString());
    } else {
      emergencyGlobal.addHistoryEntry("erstellt");
    }

    try {
      // Chunk indexes passed to M start at 1. An exception ends the loop; it is logged and shown.
      for (int index = 0; index < limit; index++) {
        // The time is converted with NotfallZeit.convertToMumps for the storage key, while the XML
        // attribute keeps the unconverted value.
        evaConnector.executeCommand(
          uci,
          MumpsHelper.buildMumpsCall(
            "D STOREDATA^TIVER05",
            new Object[]{
              patientNumber,
              lastUpdate,
              NotfallZeit.convertToMumps(lastTime),
              splittedBase64XML[index],
              (index + 1)
            }));
      }
    } catch (MumpsExecuteException | RemoteException ex) {
      logger.log(Level.SEVERE, "Es ist ein Fehler bei der Ausführung eines M-Befehls aufgetreten", ex);
      JOptionPane.showMessageDialog(this, "Der Notfalldatensatz konnte nicht vollständig gespeichert werden.", "Fehler",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Sichert die angegebene Patientennummer
   *
   * @param patientNumber Patientenummer
   */
  private void rescuePatientNumber(final String patientNumber)
  {
    logger.log(Level.FINEST, "Aufruf: rescuePatientNumber");

    // EIO is formatted as an integer subscript, and the patient number is quoted through
    // toMumpsString so M stores it as a string.
    final String anweisung = String.format("S ^NFDMP(%d)=%s", evaClient.getEIO(), toMumpsString(patientNumber));
    String ergebnis;

    try {
      ergebnis = evaConnector.executeCommand(uci, anweisung);
      // Only an empty reply is logged as success; any other reply is passed over without a
      // message.
      if (ergebnis.equals("")) {
        logger.log(Level.FINEST, "Die aktuelle Patientennummer wurde gesichert.");
      }
    } catch (MumpsExecuteException | RemoteException ex) {
      logger.log(Level.SEVERE, "Fehlerhafter Aufruf eines M-Befehls", ex);
    }
  }

  /**
   * Liefert den Wert als M-Zeichenkettenliteral
   *
   * @param value Wert
   * @return Zeichenkettenliteral
   */
  private static String toMumpsString(final String value)
  {
    // Null becomes the empty literal and each double quote is doubled, so ab"c becomes "ab""c".
    final String text = value == null ? "" : value;
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }

  private final String xmlEncoding = "UTF-8";
  /**
   * Preferences node that holds the selected profile ID read in initComponents2.
   */
  private final java.util.prefs.Preferences preferences = java.util.prefs.Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/NFDM");
  /**
   * Null when no profile is selected or when loading it failed.
   */
  private NFDMDataProfile dataProfile;
}
