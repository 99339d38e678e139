/*
 * Builds the patient data detail form of the emergency data set as three columns side by side. The
 * first column holds read-only patient master data read from EVAPatient, the second holds editable
 * consent data for the doctor and office address, and the third holds a free-text field for
 * voluntary additional information. Read-only contact items sit below the patient data. Each
 * column gets its own DecideValidationDocumentListener through initializeNewContainer, and the
 * DataTransferObjects for the fields are attached below nodes.get(0) or nodes.get(1). Consent
 * fields are prefilled from the passed XML document, or from the Profile when the document holds
 * no doctor name.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.PatternValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Form for the patient data.
 */
public class PatientDataForm extends Form {
  
  // the amount of containers for communication (means of communication, e.g. phone or e-mail) data
  private int                              communicationCount = 0;
  
  /**
   * Assigned in init when the row for the doctor's first name is built; setFocus relies on it, so
   * it is only usable once the constructor has finished.
   */
  private JTextField                       doctorFirstNameTextField;
  
  /**
   * Bordered first column for patient and contact data; kept as a field because
   * addCommunicationItemContainer passes it to addGridBagRow for every contact row, just as the
   * patient rows in init do.
   */
  private JPanel                           patientDataBorderPanel;
  
  /**
   * Constructor.
   */
  public PatientDataForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar,
      JideButton sidebarButton) {
    // The base class receives the client, document and node list that init reads afterwards, so
    // this call must come first.
    super(evaClient, document, nodes, sidebar, sidebarButton);
    
    setID(Sidebar.PATIENT_DATA_FORM);
    
    // init fills nodes.get(0) and nodes.get(1), so the list passed in needs at least two entries.
    init();
  }
  
  /**
   * Initialize the form.
   */
  private void init() {
    JPanel container = new JPanel(new GridBagLayout());
    GridBagConstraints gridBagConstraintsForContainer = new GridBagConstraints();
    // gridx and gridy stay at their default RELATIVE, so each column added with these constraints
    // lands to the right of the previous one, and NORTH keeps columns of different heights aligned
    // at the top.
    gridBagConstraintsForContainer.anchor = GridBagConstraints.NORTH;
    
    // One listener per column; this one belongs to the patient data column and is handed to the
    // insurant node and its rows.
    DecideValidationDocumentListener patientDataDecideValidationDocumentListener = new DecideValidationDocumentListener();
    initializeNewContainer(patientDataDecideValidationDocumentListener, false);
    
    // the first column in the form will have its own container to layout the child elements
    // one container for the outside border and one for the communication data and one for the data into
    patientDataBorderPanel = new JPanel();
    // Y_AXIS stacks the patient data grid above the contact items.
    BoxLayout patientDataBorderPanelBoxLayout = new BoxLayout(patientDataBorderPanel, BoxLayout.Y_AXIS);
    patientDataBorderPanel.setLayout(patientDataBorderPanelBoxLayout);
    // set the border for the column
    patientDataBorderPanel.setBorder(BorderFactory.createEtchedBorder());
    
    // Added with default constraints, which are also RELATIVE, so this becomes the leftmost
    // column.
    container.add(patientDataBorderPanel);
    
    // the wrapper panel defines the layout for the communication data below the patient data
    JPanel patientDataCommunicationWrapper = new JPanel();
    BoxLayout patientDataCommunicationBoxLayout = new BoxLayout(patientDataCommunicationWrapper, BoxLayout.Y_AXIS);
    patientDataCommunicationWrapper.setLayout(patientDataCommunicationBoxLayout);
    patientDataCommunicationWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // The empty 5 px border insets the patient and contact data from the etched outline.
    patientDataBorderPanel.add(patientDataCommunicationWrapper);
    
    // the panel for the patient data
    JPanel patientDataContainer = new JPanel(new GridBagLayout());
    
    patientDataBorderPanel.add(patientDataContainer);
    
    patientDataCommunicationWrapper.add(patientDataContainer);
    
    // This one constraints object is reused for the heading, separator, strut and every row passed
    // to addGridBagRow, so any change to gridy, fill or gridwidth carries over to the components
    // added after it.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    
    JLabel patientDataHeading = new JLabel("<html><b>Patientendaten</b></html>");
    
    patientDataContainer.add(patientDataHeading, gridBagConstraints);
    
    // The separator spans two grid columns and stretches horizontally.
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.gridwidth = 2;
    
    patientDataContainer.add(new JSeparator(), gridBagConstraints);
    
    // Width, weight and fill are reset so that the following rows are not stretched like the
    // separator.
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.gridwidth = 1; // reset the width
    
    // 10 px gap below the separator; gridy is advanced afterwards so the first data row starts on
    // a fresh grid row.
    patientDataContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
    gridBagConstraints.gridy++;
    
    // retrieve patient data from mumps    
    EVAPatient evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
    
    // All values start as null so that a failed read leaves the affected fields empty instead of
    // stopping the form from being built.
    String insurantID = null;
    String firstName = null;
    String lastName = null;
    String gender = null;
    String birthday = null;
    String namePrefix = null;
    String nameAffix = null;
    String nameTitle = null;
    String phoneNumber = null;
    String emailAddress = null;
    
    String phoneNumberMobile = null;
    
    try {
      // The values are read one after another; if a call throws, the values read before it are
      // kept and the rest stay null.
      insurantID = evaPatient.getVersichertenNummer();
      firstName = evaPatient.getVorname();
      lastName = evaPatient.getNachname();
      gender = evaPatient.getGeschlecht();
      birthday = evaPatient.getGeburtsdatumAsString();
      namePrefix = evaPatient.getNamensVorsatz();
      nameAffix = evaPatient.getNamensZusatz();
      nameTitle = evaPatient.getTitel();
      phoneNumber = evaPatient.getTelefonnummer();
      emailAddress = evaPatient.getEMailAdresse();
      
      phoneNumberMobile = evaPatient.getMobiltelefonNummer();
    } catch (RemoteException | MumpsExecuteException e) {
      // The error is only logged and init carries on, passing null for each value that was not
      // read.
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Auslesen der Patienten-Stammdaten für einen Notfalldatensatz",
                                     e.getMessage(), false);
    }
    
    // Holds the insured person's rows and is attached under nodes.get(1), whereas the consent and
    // additional information nodes go under nodes.get(0).
    DataTransferObject insurantNode = new DataTransferObject("Versicherter", patientDataDecideValidationDocumentListener, this);
    nodes.get(1).addChild(insurantNode);
    
    // the text fields (field values) should not be editable
    setTextFieldsAreEditable(false);
    /*
     * The data for the current patient is retrieved from the MUMPS system.
     * The data field will be set to not editable.
     */
    addGridBagRow("Versicherten-ID", "Pflichtfeld / maximal 10 Zeichen", "Versicherten_ID", insurantNode,
                  patientDataContainer, gridBagConstraints, insurantID, 10,
                  patientDataBorderPanel, null, this);
    addGridBagRow("Vorname", "Pflichtfeld / maximal 45 Zeichen", "Vorname", insurantNode,
                  patientDataContainer, gridBagConstraints, firstName, 45, patientDataBorderPanel, null, this);
    addGridBagRow("Nachname", "Pflichtfeld / mixmal 45 Zeichen", "Nachname", insurantNode,
                  patientDataContainer, gridBagConstraints, lastName, 45, patientDataBorderPanel, null, this);
    // Gender allows a single character, and its PatternValidator lists exactly the four uppercase
    // letters M, W, D and X.
    addGridBagRow("Geschlecht", "Pflichtfeld / M/W/D/X", "Geschlecht", insurantNode,
                  patientDataContainer, gridBagConstraints, gender, 1, patientDataBorderPanel, null,
                  this, new ValidatorInterface[] {
                      new PatternValidator("Geschlecht (Patientendaten)",
                          "Für das Geschlecht ist nur eines der folgenden Zeichen erlaubt: M, W, D oder X", "M|W|D|X") });
    addGridBagRow("Geburtsdatum", null, "Geburtsdatum", insurantNode,
                  patientDataContainer, gridBagConstraints, birthday, 10,
                  patientDataBorderPanel, null, this);
    addGridBagRow("Vorsatzwort", "Maximal 20 Zeichen", "Vorsatzwort", insurantNode,
                  patientDataContainer, gridBagConstraints, namePrefix, 20, patientDataBorderPanel, null, this);
    addGridBagRow("Namenszusatz", "Maximal 20 Zeichen", "Namenszusatz", insurantNode,
                  patientDataContainer, gridBagConstraints, nameAffix, 20, patientDataBorderPanel, null, this);
    addGridBagRow("Titel", "Maximal 20 Zeichen", "Titel", insurantNode, patientDataContainer,
                  gridBagConstraints, nameTitle, 20, patientDataBorderPanel, null, this);
    
    // Registered only after all of its rows have been added, so the node already has its full set
    // of children at that point.
    NodeService.addNodeToSort(insurantNode);
    
    // 5 px horizontal gap between the patient column and the consent column.
    container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);
    
    // Separate listener for the consent column; it is also passed to every contact item built
    // further down, so the contact rows use the same listener as the consent rows.
    DecideValidationDocumentListener consentDecideValidationDocumentListener = new DecideValidationDocumentListener();
    initializeNewContainer(consentDecideValidationDocumentListener, false);
    // keep the validators of the consent container active
    consentDecideValidationDocumentListener.leaveValidatorsActivated();
    
    JPanel consentBorderPanel = new JPanel();
    BoxLayout consentBorderPanelBoxLayout = new BoxLayout(consentBorderPanel, BoxLayout.Y_AXIS);
    consentBorderPanel.setLayout(consentBorderPanelBoxLayout);
    consentBorderPanel.setBorder(BorderFactory.createEtchedBorder());
    
    // Here the inner grid carries the 5 px inset, while in the patient column the wrapper panel
    // carries it.
    JPanel consentContainer = new JPanel(new GridBagLayout());
    consentContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    consentBorderPanel.add(consentContainer);
    
    // Fresh constraints, so nothing from the patient grid carries over; unlike the patient column,
    // the heading already spans two grid columns and fills horizontally.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    
    JLabel consentHeading = new JLabel("<html><b>Einwilligung erteilt bei folgendem Arzt</b></html>");
    
    consentContainer.add(consentHeading, gridBagConstraints);
    
    gridBagConstraints.gridy++;
    consentContainer.add(new JSeparator(), gridBagConstraints);
    
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.gridwidth = 1; // reset the width
    
    consentContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
    gridBagConstraints.gridy++;
    
    // add the elements for a new consent
    Profile profile = null;
    // The profile is used only when it was populated from MUMPS; otherwise it stays null and
    // cannot act as a fallback below.
    if (Profile.isPopulatedFromMumps()) {
      profile = Profile.getInstance();
    }
    // if a document is available, then fill its values into the form
    Node consentXmlNode = null;
    // ".//" searches all descendants, so each element is found at any depth below its parent; each
    // step is guarded because a missing parent leaves every later lookup null.
    if (document != null) {
      consentXmlNode = document.selectSingleNode(".//NFD_Versicherter_Einwilligung");
    }
    Node addressParentXmlNode = null;
    if (consentXmlNode != null) {
      addressParentXmlNode = consentXmlNode.selectSingleNode(".//NFD_VE_Adresse");
    }
    Node addressXmlNode = null;
    if (addressParentXmlNode != null) {
      addressXmlNode = addressParentXmlNode.selectSingleNode(".//Adresse");
    }
    
    // The node subtree is consent, then NFD_VE_Adresse, then Adresse, mirroring the XML path read
    // above; the doctor names hang directly on consentNode and the office fields on addressNode.
    DataTransferObject consentNode = new DataTransferObject("ns2:NFD_Versicherter_Einwilligung",
                                                            consentDecideValidationDocumentListener, this);
    nodes.get(0).addChild(consentNode);
    
    String doctorFirstName = null;
    String doctorLastName = null;
    if (consentXmlNode != null) {
      // Each element is looked up twice, once for the null check and once for the value; an
      // element that is present but empty yields an empty string, not null.
      doctorFirstName = (consentXmlNode.selectSingleNode(".//NFD_VE_Arzt_Vorname") != null)
                            ? consentXmlNode.selectSingleNode(".//NFD_VE_Arzt_Vorname").getStringValue()
                            : null;
      doctorLastName = (consentXmlNode.selectSingleNode(".//NFD_VE_Arzt_Nachname") != null)
                           ? consentXmlNode.selectSingleNode(".//NFD_VE_Arzt_Nachname").getStringValue()
                           : null;
    }
    
    String officeStreet = null;
    String officeHouseNumber = null;
    String officeAddressAdditional = null;
    String officeZipCode = null;
    String officeCity = null;
    String officeResidenceCountryCode = null;
    
    // The profile fills the fields only when neither doctor name was found, and an empty name
    // element counts as found. If either name exists, the whole address comes from the XML even
    // where those elements are absent. For example, a document holding only NFD_VE_Arzt_Nachname
    // leaves the first name and every address field null, and the profile is not consulted.
    if ((doctorFirstName == null) && (doctorLastName == null)
        && (profile != null)) {
      /*
       * no data available from xml, so load data from the profile
       */
      doctorFirstName = profile.getDoctorFirstName();
      doctorLastName = profile.getDoctorLastName();
      officeStreet = profile.getOfficeStreet();
      officeHouseNumber = profile.getOfficeHouseNumber();
      officeAddressAdditional = profile.getOfficeAddressAdditional();
      officeZipCode = profile.getOfficeZipCode();
      officeCity = profile.getOfficeCity();
      officeResidenceCountryCode = profile.getOfficeResidenceCountryCode();
    } else {
      // Each address value is null when the Adresse element is missing or when its own child
      // element is absent.
      officeStreet = (addressXmlNode == null) ? null
                         : (addressXmlNode.selectSingleNode(".//Strasse") != null)
                               ? addressXmlNode.selectSingleNode(".//Strasse").getStringValue()
                               : null;
      officeHouseNumber = (addressXmlNode == null) ? null
                              : (addressXmlNode.selectSingleNode(".//Hausnummer") != null)
                                    ? addressXmlNode.selectSingleNode(".//Hausnummer").getStringValue()
                                    : null;
      officeAddressAdditional = (addressXmlNode == null) ? null
                                    : (addressXmlNode.selectSingleNode(".//Anschriftenzusatz") != null)
                                          ? addressXmlNode.selectSingleNode(".//Anschriftenzusatz").getStringValue()
                                          : null;
      officeZipCode = (addressXmlNode == null)
                          ? null
                          : (addressXmlNode.selectSingleNode(".//Postleitzahl") != null)
                                ? addressXmlNode.selectSingleNode(".//Postleitzahl").getStringValue()
                                : null;
      officeCity = (addressXmlNode == null) ? null
                       : (addressXmlNode.selectSingleNode(".//Ort") != null)
                             ? addressXmlNode.selectSingleNode(".//Ort").getStringValue()
                             : null;
      officeResidenceCountryCode = (addressXmlNode == null) ? null
                                       : (addressXmlNode.selectSingleNode(".//Wohnsitzlaendercode") != null)
                                             ? addressXmlNode.selectSingleNode(".//Wohnsitzlaendercode").getStringValue()
                                             : null;
    }
    
    // Created whether or not the XML had an address, so the address rows always have a parent
    // node.
    DataTransferObject addressParentNode = new DataTransferObject("ns2:NFD_VE_Adresse",
        consentDecideValidationDocumentListener, this);
    consentNode.addChild(addressParentNode);
    
    DataTransferObject addressNode = new DataTransferObject("Adresse", consentDecideValidationDocumentListener, this);
    addressParentNode.addChild(addressNode);
    
    // undo operation 'setTextFieldsAreEditable(false)' which was set,
    // means: new text fields should be editable (because here in this form the user can edit them)
    setTextFieldsAreEditable(true);
    
    // Stored for setFocus, since this is the first editable field of the form.
    doctorFirstNameTextField = addGridBagRow("Vorname des Arztes", "Pflichtfeld / maximal 45 Zeichen",
                                             "ns2:NFD_VE_Arzt_Vorname", consentNode, consentContainer, gridBagConstraints,
                                             doctorFirstName, 45, consentBorderPanel, null, this,
                                             new ValidatorInterface[] { new RequiredValidator(
                                                 "Vorname des Arztes in Patientendaten",
                                                 "Es muss ein Vorname für den Arzt eingetragen werden.") });
    addGridBagRow("Nachname des Arztes", "Pflichtfeld / maximal 45 Zeichen", "ns2:NFD_VE_Arzt_Nachname",
                  consentNode, consentContainer, gridBagConstraints, doctorLastName, 45, consentBorderPanel, null,
                  this,
                  new ValidatorInterface[] { new RequiredValidator(
                      "Nachname des Arztes in Patientendaten",
                      "Es muss ein Nachname für den Arzt eingetragen werden.") });
    
    // The RequiredValidators make both doctor names, street, house number, postal code and city
    // mandatory; the additional address line and the country code have no validator.
    addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", addressNode, consentContainer,
                  gridBagConstraints, officeStreet, 46, consentBorderPanel, null, this,
                  new ValidatorInterface[] { new RequiredValidator(
                      "Straße in Patientendaten",
                      "Es muss eine Straße eingetragen werden.") });
    addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", addressNode,
                  consentContainer, gridBagConstraints, officeHouseNumber, 9,
                  consentBorderPanel, null, this, new ValidatorInterface[] { new RequiredValidator(
                      "Hausnummer in Patientendaten",
                      "Es muss eine Hausnummer eingetragen werden.") });
    addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", addressNode,
                  consentContainer, gridBagConstraints, officeAddressAdditional, 40, consentBorderPanel,
                  null, this);
    addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", addressNode,
                  consentContainer, gridBagConstraints, officeZipCode, 10, consentBorderPanel, null, this,
                  new ValidatorInterface[] { new RequiredValidator(
                      "PLZ in Patientendaten",
                      "Es muss eine Postleitzahl eingetragen werden.") });
    addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", addressNode, consentContainer,
                  gridBagConstraints, officeCity, 40, consentBorderPanel, null, this,
                  new ValidatorInterface[] {
                      new RequiredValidator("Ort in Patientendaten",
                          "Es muss ein Ort eingetragen werden.") });
    // Limited to 3 characters and without a validator, so an empty value is accepted.
    addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", addressNode, consentContainer,
                  gridBagConstraints, officeResidenceCountryCode, 3, consentBorderPanel, null, this);
    
    // Added after the first gap, so the consent column ends up in the middle.
    container.add(consentBorderPanel, gridBagConstraintsForContainer);
    
    container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);
    
    /*
     * get the consent container's height, the additional information container is padded to this height.
     */
    int containerHeight = consentContainer.getPreferredSize().height;
    
    /*
     * container for the optional additional information
     */
    DecideValidationDocumentListener additionalInformationDecideValidationDocumentListener = new DecideValidationDocumentListener();
    // Third listener, for the additional information column; the text area is registered with it
    // directly because it is not built through addGridBagRow.
    initializeNewContainer(additionalInformationDecideValidationDocumentListener, false);
    
    JPanel additionalInformationBorderPanel = new JPanel();
    BoxLayout additionalInformationBorderPanelBoxLayout = new BoxLayout(additionalInformationBorderPanel, BoxLayout.Y_AXIS);
    additionalInformationBorderPanel.setLayout(additionalInformationBorderPanelBoxLayout);
    additionalInformationBorderPanel.setBorder(BorderFactory.createEtchedBorder());
    
    JPanel additionalInformationContainer = new JPanel(new GridBagLayout());
    additionalInformationContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    additionalInformationBorderPanel.add(additionalInformationContainer);
    
    // Fresh constraints again, with the same heading, separator and strut pattern as the patient
    // column.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    
    JLabel additionalInformationHeading = new JLabel("<html><b>Freiwillige Zusatzinformation des Patienten</b></html>");
    
    additionalInformationContainer.add(additionalInformationHeading, gridBagConstraints);
    
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.gridwidth = 2;
    
    additionalInformationContainer.add(new JSeparator(), gridBagConstraints);
    
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.gridwidth = 1; // reset the width
    additionalInformationContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
    gridBagConstraints.gridy++;
    
    // Same guarded lookup chain as for the consent: the text is only prefilled when both
    // NFD_Freiwillige_Zusatzinformationen and the nested Freiwillige_Zusatzinformationen element
    // are found.
    Node additionalInformationParentXmlNode = null;
    if (document != null) {
      additionalInformationParentXmlNode = document.selectSingleNode(".//NFD_Freiwillige_Zusatzinformationen");
    }
    Node additionalInformationXmlNode = null;
    if (additionalInformationParentXmlNode != null) {
      additionalInformationXmlNode = additionalInformationParentXmlNode.selectSingleNode(".//Freiwillige_Zusatzinformationen");
    }
    
    // 8 rows by 20 columns with line wrapping, so long text wraps onto new lines and does not
    // widen the column.
    NoTabTextArea additionalInformationTextArea = new NoTabTextArea(8, 20);
    additionalInformationTextArea.setLineWrap(true);
    if (additionalInformationXmlNode != null) {
      additionalInformationTextArea.setText(additionalInformationXmlNode.getStringValue());
    }
    additionalInformationTextArea.setToolTipText("Maximal 100 Zeichen");
    additionalInformationTextArea.addFocusListener(new Form.HighlightContainerFocusListener(additionalInformationBorderPanel));
    // Typing is capped by a MaxLengthKeyAdapter of 100, matching the tooltip.
    additionalInformationTextArea.addKeyListener(new MaxLengthKeyAdapter(100));
    additionalInformationTextArea.addFocusListener(new RegainFocusFocusListener());
    
    additionalInformationDecideValidationDocumentListener.addComponent(additionalInformationTextArea, null);
    
    DataTransferObject additionalInformationParentNode = new DataTransferObject("ns2:NFD_Freiwillige_Zusatzinformationen",
        additionalInformationDecideValidationDocumentListener, this);
    // Like the consent subtree, this subtree hangs under nodes.get(0).
    nodes.get(0).addChild(additionalInformationParentNode);
    
    DataTransferObject additionalInformationNode = new DataTransferObject("ns2:Freiwillige_Zusatzinformationen",
        additionalInformationDecideValidationDocumentListener, this);
    additionalInformationNode.setFormElement(additionalInformationTextArea);
    additionalInformationParentNode.addChild(additionalInformationNode);
    additionalInformationContainer.add(additionalInformationTextArea, gridBagConstraints);
    
    gridBagConstraints.gridy++;
    
    // Measured after the text area has been added, so the spacer below only covers the height that
    // is still missing.
    int additionalInformationContainerHeight = additionalInformationContainer.getPreferredSize().height;
    
    JLabel additionalInformationBottomSpacer = new JLabel();
    // Pads this column to the consent grid's preferred height. For example, if the consent grid
    // prefers 420 px and this grid 250 px so far, the spacer gets 170 px. The preferred size and
    // the current size are both set to this value.
    additionalInformationBottomSpacer.setPreferredSize(new Dimension(0, containerHeight - additionalInformationContainerHeight));
    additionalInformationBottomSpacer.setSize(new Dimension(0, containerHeight - additionalInformationContainerHeight));
    additionalInformationContainer.add(additionalInformationBottomSpacer, gridBagConstraints);
    
    container.add(additionalInformationBorderPanel, gridBagConstraintsForContainer);
    
    /*
     * container for the communication data
     */
    JPanel communicationContainer = new JPanel();
    // Holds the contact item panels, stacked vertically and numbered through communicationCount.
    BoxLayout communicationContainerBoxLayout = new BoxLayout(communicationContainer, BoxLayout.Y_AXIS);
    communicationContainer.setLayout(communicationContainerBoxLayout);
    
    // if phone numbers are available, then add one communication data container for each phone number,
    // the e-mail address is added to the first one
    String firstPhoneNumber = "";
    String secondPhoneNumber = "";
    
    // Empty strings count as missing. With both numbers there are two items: the landline with the
    // e-mail first, then the mobile number without it. With one number there is a single item
    // holding that number and the e-mail. With no number no item is built, so an e-mail address on
    // its own is not shown.
    boolean bothPhoneNumbersAvailable = (phoneNumber != null && !phoneNumber.isEmpty()) && (phoneNumberMobile != null && !phoneNumberMobile.isEmpty());
    // Both single-number flags exclude the two-number case, so at most one of the three flags is
    // true.
    boolean phoneNumberOnly = (phoneNumber != null && !phoneNumber.isEmpty()) && !bothPhoneNumbersAvailable;
    boolean mobilePhoneNumberOnly = (phoneNumberMobile != null && !phoneNumberMobile.isEmpty()) && !bothPhoneNumbersAvailable;
    
    if (bothPhoneNumbersAvailable) {
      firstPhoneNumber = phoneNumber;
      secondPhoneNumber = phoneNumberMobile;
    }
    if (phoneNumberOnly) {
      firstPhoneNumber = phoneNumber;
    }
    if (mobilePhoneNumberOnly) {
      firstPhoneNumber = phoneNumberMobile;
    }
    
    // Every call here passes false for resetFocus, so building the form does not move focus to a
    // phone field, and null for the mobile parameter, so the number always travels in the
    // phoneNumber parameter.
    if (bothPhoneNumbersAvailable) {
      addCommunicationItemContainer(communicationContainer, false, consentDecideValidationDocumentListener, firstPhoneNumber,
                                    emailAddress, null);
      addCommunicationItemContainer(communicationContainer, false, consentDecideValidationDocumentListener, secondPhoneNumber, null,
                                    null);
    } else if (phoneNumberOnly || mobilePhoneNumberOnly) {
      addCommunicationItemContainer(communicationContainer, false, consentDecideValidationDocumentListener, firstPhoneNumber,
                                    emailAddress, null);
    }
    
    /*
     * communication container below the patient data
     */
    patientDataCommunicationWrapper.add(Box.createVerticalStrut(5));
    // A separator with 5 px above and below divides the patient grid from the contact items inside
    // the wrapper.
    patientDataCommunicationWrapper.add(new JSeparator());
    patientDataCommunicationWrapper.add(Box.createVerticalStrut(5));
    patientDataCommunicationWrapper.add(communicationContainer);
    
    // The finished three-column grid is added to the form with the CENTER constraint.
    add(container, BorderLayout.CENTER);
    
    // refresh the form
    revalidate();
    
    /*
     * add the necessary nodes to the correct order for output
     */
    NodeService.addNodeToSort(consentNode);
    // The consent and address nodes are registered only now, after all their rows exist.
    NodeService.addNodeToSort(addressNode);
  }
  
  /**
   * Create a communication panel for the given parameter.
   */
  private void addCommunicationItemContainer(JPanel communicationContainer, boolean resetFocus,
      DecideValidationDocumentListener consentDecideValidationDocumentListener, String phoneNumber, String emailAddress,
      String phoneNumberMobile) {
    // Each contact item gets its own container, set up with the consent listener and true as the
    // second argument, while the three columns in init pass false.
    initializeNewContainer(consentDecideValidationDocumentListener, true);
    
    // Incremented before the heading is built, so the first item reads "Kommunikation 1" and the
    // second "Kommunikation 2"; the counter is never reset, so any further call continues the
    // numbering.
    communicationCount++;
    
    JPanel communicationItemContainer = new JPanel();
    JLabel communicationItemHeading = new JLabel();
    communicationItemHeading.setText("<html><b>Kommunikation " + communicationCount + "</b></html>");
    BoxLayout communicationItemContainerBoxLayout = new BoxLayout(communicationItemContainer, BoxLayout.Y_AXIS);
    communicationItemContainer.setLayout(communicationItemContainerBoxLayout);
    
    communicationContainer.add(communicationItemContainer);
    
    // the heading on top will be positioned to the left
    JPanel communicationItemHeadingContainer = new JPanel(new BorderLayout());
    communicationItemContainer.add(communicationItemHeadingContainer);
    
    communicationItemHeadingContainer.add(communicationItemHeading, BorderLayout.WEST);
    
    // Each item creates its own NFD_Versicherter_Kommunikation node under nodes.get(1), alongside
    // the insurant node, with a Kommunikationsdaten child that carries the phone, fax and e-mail
    // rows.
    DataTransferObject parentCommunicationNode = new DataTransferObject("ns2:NFD_Versicherter_Kommunikation",
        consentDecideValidationDocumentListener, this);
    nodes.get(1).addChild(parentCommunicationNode);
    
    // the data itself will be positioned below with grid-bag-layout
    JPanel communicationDataGridBag = new JPanel(new GridBagLayout());
    // Local constraints, so each item's grid starts again at gridy 0.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    
    DataTransferObject communicationNode = new DataTransferObject("Kommunikationsdaten",
        consentDecideValidationDocumentListener, this);
    parentCommunicationNode.addChild(communicationNode);
    
    String textPhone = "";
    // a given mobile phone number takes precedence over the phone number
    if (phoneNumber != null && !phoneNumber.isEmpty()) {
      textPhone = phoneNumber;
    }
    // If both numbers are given, the mobile number wins, e.g. phoneNumber "0301" and
    // phoneNumberMobile "0170" give "0170"; if neither is given, the field starts as an empty
    // string.
    if (phoneNumberMobile != null && !phoneNumberMobile.isEmpty()) {
      textPhone = phoneNumberMobile;
    }
    
    // init switched editable text fields back on before calling this method, so each contact field
    // is made read-only explicitly right after it is built.
    JTextField phoneTextField = addGridBagRow("Telefonnummer", "Pflichtfeld / maximal 25 Zeichen",
                                              "Telefonnummer", communicationNode, communicationDataGridBag,
                                              gridBagConstraints, textPhone, 25,
                                              patientDataBorderPanel, null, this);
    phoneTextField.setEditable(false);
    
    // The fax row always starts without a value and is read-only, so it stays empty.
    JTextField textField = addGridBagRow("Faxnummer ", "Maximal 25 Zeichen", "Faxnummer",
                                         communicationNode, communicationDataGridBag, gridBagConstraints, null,
                                         25, patientDataBorderPanel, null, this);
    textField.setEditable(false);
    
    // A null or empty e-mail becomes an empty string, so the row never receives null.
    String text = "";
    if (emailAddress != null && !emailAddress.isEmpty()) {
      text = emailAddress;
    }
    
    JTextField textField1 = addGridBagRow("E-Mail-Adresse", "Maximal 40 Zeichen", "E-Mail",
                                          communicationNode, communicationDataGridBag, gridBagConstraints, text,
                                          40, patientDataBorderPanel, null, this);
    textField1.setEditable(false);
    
    // The grid sits below the left-aligned heading in the item's vertical box.
    communicationItemContainer.add(communicationDataGridBag);
    
    // refresh the form
    revalidate();
    
    // focus the phone number field, if requested
    if (resetFocus) {
      // Only runs when resetFocus is true; every call in init passes false.
      phoneTextField.requestFocusInWindow();
    }
    
    // add the new form element
    NodeService.addNodeToSort(nodes.get(1));
  }
  
  /**
   * Set the focus into the first editable field.
   */
  public void setFocus() {
    // Targets the doctor's first name in the consent column because the patient fields to its left
    // are read-only.
    doctorFirstNameTextField.requestFocusInWindow();
  }
}
