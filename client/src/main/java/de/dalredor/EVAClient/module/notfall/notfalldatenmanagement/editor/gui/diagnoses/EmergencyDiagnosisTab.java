/*
 * Shows one diagnosis as a form and serializes it into a Diagnosen XML element. The form holds
 * code, free text, date, diagnostic confidence, side localization, code system and version, with
 * an EmergencyDiagnosisIndication panel nested below. load restores the fields from MGlobal
 * entries keyed by record number and loads the nested panel under that record's IND key. save
 * writes the element only when the text is filled, and appends the nested panel's own output
 * inside it. checkConstraints adds per-field length results and the nested panel's results to one
 * shared map. The takeover button opens a PatientDiagnosesDialog and splits the chosen diagnosis's
 * ICD token into code, confidence and localization letters.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.ui.PatientDiagnosesDialog;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.text.StringEscapeUtils;

/**
 * <h1>EmergencyDiagnosisTab</h1>
 * Diese Klasse EmergencyDiagnosisTab stellt ein Tabulator_Element dar, um eine Diagnose darzustellen.
 */
public final class EmergencyDiagnosisTab extends JPanel {

  /**
   * Element der Klasse EVAClient, es dient als Steuerelement
   */
  private static EVAClientInterface evaClient;

  /**
   * Logger Klasse
   */
  private static Logger logger;

  /**
   * Client Connector
   */
  private EVAConnector evaConnector;

  /**
   * This field is static like the client and logger, so constructing any instance replaces the
   * font size factor seen by every instance.
   */
  public static float skalierung;

  /**
   * Die Indikation einer Diagnose zu einem Patienten
   */
  private EmergencyDiagnosisIndication emergencyDiagnosisIndication;

  /**
   * This profile is handed on unchanged to the nested indication panel.
   */
  private final NFDMDataProfile dataProfile;

  /**
   * Konstruktor Eingabemaske der Diagnose
   *
   * @param client EVAClient
   * @param connector     EVAConnector
   */
  public EmergencyDiagnosisTab(EVAClientInterface client, EVAConnector connector, NFDMDataProfile dataProfile) {
    super();
    evaClient = client;
    logger = evaClient.getLogger();
    skalierung = evaClient.getFontSizeFactor();
    this.evaConnector = connector;
    this.dataProfile = dataProfile;
    // initComponents2 must run second because it adds a listener to taText and puts the nested
    // panel into jpDiagnosisIndication, and both of those are created in initComponents.
    this.initComponents();
    this.initComponents2();
  }

  /**
   * Diese Methode definiert die GUI-Elemente der Klasse EmergencyDiagnosisTab
   */
  private void initComponents() {
    jLabel1 = new JLabel();
    tfCode = new JTextField();
    jLabel2 = new JLabel();
    jScrollPane1 = new JScrollPane();
    taText = new JTextArea();
    jLabel3 = new JLabel();
    ftfZeitpunkt = new JFormattedTextField();
    jLabel4 = new JLabel();
    jcbDiagnosticConfidence = new JComboBox<>();
    jLabel5 = new JLabel();
    jcbLocalization = new JComboBox<>();
    jLabel6 = new JLabel();
    tfCodesystem = new JTextField();
    jLabel7 = new JLabel();
    tfVersionCodesystem = new JTextField();
    jpDiagnosisIndication = new JPanel();
    btnDiagnosisTakeOver = new JButton();

    jLabel1.setText("Code");
    jLabel2.setText("Text");

    taText.setColumns(20);
    taText.setRows(5);
    jScrollPane1.setViewportView(taText);

    jLabel3.setText("Zeitpunkt");
    jLabel4.setText("Diagnosesicherheit");

    // The first entry is the two-character string "" and is the default selection. save writes an
    // empty Diagnosesicherheit element for it, and parseIcdCode returns it when no confidence
    // letter is found.
    jcbDiagnosticConfidence.setModel(new DefaultComboBoxModel<>(new String[]{"\"\"", "A", "G", "V", "Z"}));
    jLabel5.setText("Seitenlokalisation");

    // Same convention as the confidence box: the "" entry becomes an empty Seitenlokalisation
    // element in save and is parseIcdCode's default localization.
    jcbLocalization.setModel(new DefaultComboBoxModel<>(new String[]{"\"\"", "B", "L", "R"}));
    jLabel6.setText("Codesystem");
    jLabel7.setText("Version Codesystem");

    // A one-row GridLayout lets the single nested indication panel fill the whole placeholder.
    jpDiagnosisIndication.setLayout(new GridLayout(1, 0));
    btnDiagnosisTakeOver.setText("Diagnoseübernahme");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // The horizontal layout puts the indication panel and the takeover button side by side, above
    // a label column and a field column. The text area's preferred width of 500 sets the usual
    // width of the field column.
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                            .addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(btnDiagnosisTakeOver))
                                    .addGroup(layout.createSequentialGroup()
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                    .addComponent(jLabel1)
                                                    .addComponent(jLabel2)
                                                    .addComponent(jLabel3)
                                                    .addComponent(jLabel4)
                                                    .addComponent(jLabel5)
                                                    .addComponent(jLabel6)
                                                    .addComponent(jLabel7))
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                    .addComponent(tfVersionCodesystem)
                                                    .addComponent(tfCodesystem)
                                                    .addComponent(jcbLocalization, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(jcbDiagnosticConfidence, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(ftfZeitpunkt)
                                                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                                                    .addComponent(tfCode))))
                            .addContainerGap())
    );
    // The vertical layout stacks the field rows, then the takeover button, then a gap that can
    // grow without limit. The indication panel sits after that gap and keeps its preferred height,
    // so it is pushed to the bottom.
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel1)
                                    .addComponent(tfCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jScrollPane1)
                                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel3)
                                    .addComponent(ftfZeitpunkt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel4)
                                    .addComponent(jcbDiagnosticConfidence, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel5)
                                    .addComponent(jcbLocalization, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel6)
                                    .addComponent(tfCodesystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel7)
                                    .addComponent(tfVersionCodesystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnDiagnosisTakeOver)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jpDiagnosisIndication, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap())
    );
  }

  private void initComponents2() {
    taText.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent keyEvent) {
        super.keyTyped(keyEvent);
        // keyTyped fires before the character is inserted. At 255 characters the key is consumed
        // and the text is cut to 255, so typing a 256th character leaves the length at 255.
        if (taText.getText().length() >= 255) {
          keyEvent.consume();
          taText.setText(taText.getText().substring(0, 255));
        }
      }
    });
    taText.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 255 Zeichen</b> erlaubt!</html>");
    // The nested panel gets the same client, connector and profile, and save, load and
    // checkConstraints all pass through to it.
    emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);
    jpDiagnosisIndication.add(emergencyDiagnosisIndication);
    ftfZeitpunkt.setToolTipText("Bitte bei Eingabe folgendes Format nutzen: DD.MM.YYYY");
    // The dialog is built inside the listener, and its selection is read immediately afterwards
    // and handed to prepareDiagnoses.
    btnDiagnosisTakeOver.addActionListener(actionEvent -> {
      PatientDiagnosesDialog patientDiagnoses = new PatientDiagnosesDialog(this, evaClient);
      prepareDiagnoses(patientDiagnoses.getSelectedDiagnose());
    });
  }

  private void prepareDiagnoses(ArrayList<String> takeOverDiagnosis) {
    // The selection list needs at least four entries: index 0 holds the date, index 2 the ICD
    // token and index 3 the text. With fewer entries, for example an empty selection, the form is
    // left unchanged.
    if (takeOverDiagnosis.size() > 3) {
      ftfZeitpunkt.setText(takeOverDiagnosis.get(0));
      taText.setText(takeOverDiagnosis.get(3));
      ArrayList<String> parsedICDCode = parseIcdCode(takeOverDiagnosis.get(2));
      tfCode.setText(parsedICDCode.get(0));
      jcbDiagnosticConfidence.setSelectedItem(parsedICDCode.get(1));
      jcbLocalization.setSelectedItem(parsedICDCode.get(2));
      // Both code system fields receive fixed values, whichever diagnosis was taken over.
      tfVersionCodesystem.setText("String");
      tfCodesystem.setText("ICD 10 GM 2012");
    }
  }

  /**
   * Returns a three-element list: code, confidence letter and localization letter. For example,
   * "J45.9GL" gives J45.9, G and L, "S82.1R" gives S82.1, "" and R, and "J45" gives J45, "" and
   * "".
   */
  private ArrayList<String> parseIcdCode(String icdToken) {
    ArrayList<String> parsedContent = new ArrayList<>();
    int lengthOfToken = icdToken.length();
    int boundary = getBoundaryIndex(icdToken);
    String diagnosticConfidence = "\"\"";
    String diagnosticLocalisation = "\"\"";
    // boundary is the number of trailing letters. The token is split so that everything before
    // those letters is the code and the letters themselves form rest.
    String icdCode = icdToken.substring(0, lengthOfToken - boundary);
    String rest = icdToken.substring(lengthOfToken - boundary, lengthOfToken);
    // With two trailing letters, the first is always taken as confidence and the second as
    // localization, without checking them against the allowed sets. With no trailing letters both
    // values keep the "" default.
    switch (rest.length()) {
      case 2:
        diagnosticConfidence = rest.substring(0, 1);
        diagnosticLocalisation = rest.substring(1, 2);
        break;
      case 1:
        // A single letter goes to confidence if it is one of G, V, A, Z, or to localization if it
        // is one of B, L, R. Any other letter is dropped, though it has still been cut off the
        // code.
        if ((rest.matches("G|V|A|Z"))) {
          diagnosticConfidence = rest;
        }
        if ((rest.matches("B|L|R"))) {
          diagnosticLocalisation = rest;
        }
        break;
      default:
        break;
    }
    parsedContent.add(icdCode);
    parsedContent.add(diagnosticConfidence);
    parsedContent.add(diagnosticLocalisation);
    return parsedContent;
  }

  /**
   * Counts trailing letters after a code of the form letter, two digits, dot, up to two digits.
   * Two letters give 2 and one letter gives 1. The whole token must match, so a token without the
   * dot, such as "J45G", gives 0 and stays intact as the code.
   */
  private int getBoundaryIndex(String token) {
    return token.matches("[A-Z][0-9]{2}\\.[0-9]{0,2}[A-Z]{2}") ? 2
            : token.matches("[A-Z][0-9]{2}\\.[0-9]{0,2}[A-Z]{1}") ? 1 : 0;
  }

  /**
   * Hier werden die Inhalte der Eingabemaske in XML-Tags transormiert
   * (Serialisiert)
   * Diese Serialisierung beinhaltet alle Elemente der Diagnose in einer Hierarchischen Form
   *
   * @return String welches das XML-Elemente beinhaltet
   */
  String save() {
    logger.log(Level.FINEST, "Aufruf: NFDMDiagnoseTab save");
    StringBuilder xmlTag = new StringBuilder();
    // Without diagnosis text the whole element is skipped and an empty string is returned, and in
    // that case the nested indication panel is not serialized either.
    if (!taText.getText().isEmpty()) {
      xmlTag.append("<ns2:Diagnosen>");
      String code = tfCode.getText();
      // The remapped date only decides whether the Diagnose_Zeitpunkt element appears. The element
      // content is the field text, escaped.
      String zeitpunkt = Mappings.remapDate(ftfZeitpunkt.getText());
      String diagnoseSicherheit = ((String) jcbDiagnosticConfidence.getSelectedItem());
      String diagnoseLokalisation = ((String) jcbLocalization.getSelectedItem());
      String codeSystemVersion = tfVersionCodesystem.getText();
      String codeSystem = tfCodesystem.getText();

      if (!code.isEmpty()) {
        xmlTag.append("<ns2:Diagnose_Code>").append(StringEscapeUtils.escapeXml10(code)).append("</ns2:Diagnose_Code>");
      }
      xmlTag.append("<ns2:Diagnose_Text>").append(StringEscapeUtils.escapeXml10(taText.getText())).append("</ns2:Diagnose_Text>");
      if (!zeitpunkt.isEmpty()) {
        xmlTag.append("<ns2:Diagnose_Zeitpunkt>").append(StringEscapeUtils.escapeXml10(ftfZeitpunkt.getText())).append("</ns2:Diagnose_Zeitpunkt>");
      }
      // A null selection leaves the element out. The "" entry still produces the element, but with
      // empty content.
      if (diagnoseSicherheit != null && !diagnoseSicherheit.isEmpty()) {
        diagnoseSicherheit = diagnoseSicherheit.equals("\"\"") ? "" : diagnoseSicherheit;
        xmlTag.append("<ns2:Diagnosesicherheit>").append(StringEscapeUtils.escapeXml10(diagnoseSicherheit)).append("</ns2:Diagnosesicherheit>");
      }
      if (diagnoseLokalisation != null && !diagnoseLokalisation.isEmpty()) {
        diagnoseLokalisation = diagnoseLokalisation.equals("\"\"") ? "" : diagnoseLokalisation;
        xmlTag.append("<ns2:Seitenlokalisation>").append(StringEscapeUtils.escapeXml10(diagnoseLokalisation)).append("</ns2:Seitenlokalisation>");
      }
      // The code system element appears only when a code system is entered. A version without a
      // code system is dropped, while a code system without a version omits the DC_Version
      // attribute. escapeXml10 turns an apostrophe into &apos;, so the version cannot end the
      // single-quoted attribute early.
      if (!codeSystem.isEmpty()) {
        xmlTag.append("<ns2:Diagnose_Code_System");
        if (!codeSystemVersion.isEmpty()) {
          xmlTag.append(" DC_Version='").append(StringEscapeUtils.escapeXml10(codeSystemVersion)).append("'");
        }
        xmlTag.append(">");
        xmlTag.append("<ns2:Kennzeichen_Code_System>").append(StringEscapeUtils.escapeXml10(codeSystem)).append("</ns2:Kennzeichen_Code_System>");
        xmlTag.append("</ns2:Diagnose_Code_System>");
      }

      // Die Unterkomponente wird nun serialisiert
      xmlTag.append(emergencyDiagnosisIndication.save());
      // The nested panel's fragment is placed inside Diagnosen, just before the closing tag.
      xmlTag.append("</ns2:Diagnosen>");
    }
    return xmlTag.toString();
  }

  public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
    // The limits are 255 characters for the text (the same cap the key listener enforces), 10 for
    // the code, and 15 each for the date and code system. The version field is not checked.
    constraintsCollector.put(context + EmergencyConstraintKey.DIAGTEXT.value(), taText.getText().length() <= 255);
    constraintsCollector.put(context + EmergencyConstraintKey.DIAGCODE.value(), tfCode.getText().length() <= 10);
    constraintsCollector.put(context + EmergencyConstraintKey.DIAGZP.value(), ftfZeitpunkt.getText().length() <= 15);
    constraintsCollector.put(context + EmergencyConstraintKey.DIAGCS.value(), tfCodesystem.getText().length() <= 15);
    // The nested panel writes under the same context prefix, so entries from different diagnoses
    // stay apart only if the caller passes a distinct context for each.
    emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
  }

  /**
   * Diese Methode liest die Daten der Diagnose aus dem MGlobal aus und traegt
   * sie in die Felder der Eingabemaske ein.
   *
   * @param mGlobal global Klasse, aus der die Werte gelesen werden
   * @param recordNumber Nummer des Diagnose-Datensatzes
   */
  void load(MGlobal mGlobal, int recordNumber) {

    // Keys follow the pattern "DIAGNOSEN",recordNumber,"FIELD". Record 2, for example, gives the
    // text key "DIAGNOSEN",2,"TEXT".
    taText.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "TEXT")));
    tfCode.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "CODE")));
    tfCodesystem.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "CODESYSTEM")));
    tfVersionCodesystem.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "CODEVERSION")));
    ftfZeitpunkt.setText(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "ZEITPUNKT")));
    // The restored value is set as the selected item directly, so it must be one of the letters
    // offered by the combo box, or the "" entry.
    jcbDiagnosticConfidence.setSelectedItem(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "SICHERHEIT")));
    jcbLocalization.setSelectedItem(mGlobal.restore(MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "LOKALISATION")));

    // Die Unterkomponente wird jetzt geladen
    emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("\"{0}\",{1},\"{2}\"",
            "DIAGNOSEN", recordNumber, "IND"));
    // The profile is applied only when every restored field is empty. The combo boxes count as
    // empty only when their selection is null, not when "" is selected, so a record with any
    // stored value keeps its indication data untouched.
    if (tfCode.getText().isEmpty() && taText.getText().isEmpty() && ftfZeitpunkt.getText().isEmpty()
            && jcbDiagnosticConfidence.getSelectedItem() == null && jcbLocalization.getSelectedItem() == null
            && tfCodesystem.getText().isEmpty() && tfVersionCodesystem.getText().isEmpty()) {
      emergencyDiagnosisIndication.applyDataProfile();
    }
  }

  private JButton btnDiagnosisTakeOver;
  private JFormattedTextField ftfZeitpunkt;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JLabel jLabel6;
  private JLabel jLabel7;
  private JScrollPane jScrollPane1;
  private JComboBox<String> jcbDiagnosticConfidence;
  private JComboBox<String> jcbLocalization;
  private JPanel jpDiagnosisIndication;
  private JTextArea taText;
  private JTextField tfCode;
  private JTextField tfCodesystem;
  private JTextField tfVersionCodesystem;
}
