/*
 * Builds a mostly read-only form with four side-by-side panels: the doctor who took the consent,
 * the patient's master data with contact entries, allergies, and a chooser for the patient's
 * existing medication plans. The constructor runs init once. Doctor data comes from a populated
 * ProfileMP or from the Einwilligung XML, patient data comes from EVAPatient and backend commands,
 * and each row is bound to one of the DataTransferObjects in nodes. Picking a plan in the combo
 * box parses the shown entry back into plan number, change date and stamp number, reloads the
 * allergies for that plan and rewrites the matching fields. validateHint then decides whether the
 * stamp number has to be typed in by hand.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplandata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplanconsent.MediPlanBaseDataForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.ProfileMP;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.PatternValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Holds the number, change date, stamp number and allergy text of the selected plan in fields.
 * init, both combo-box listeners and getAllergy read and write these same values.
 */
public class PatientDataMPForm extends Form {

    /**
     * Running number shown in the "Kommunikation n" headings. It goes up by one for each
     * addCommunicationItemContainer call, so with two phone numbers the headings read
     * Kommunikation 1 and Kommunikation 2.
     */
    private int communicationCount = 0;
    private JTextField tMediplanNr;
    private JTextField tEditAt;
    private JTextField tStempelNr;
    private final JLabel lbStempelNr = new JLabel("Stempel - Nr.");
    private JLabel lbHint;
    private JTextField doctorFirstNameTextField;
    private JPanel patientDataBorderPanel;
    private JPanel consentBorderPanel;
    private JTextArea allergyTextArea;
    private JComboBox cMediplan;
    /**
     * Plan number of the selected entry. getAllergy sends it to the backend, so it must be updated
     * before allergies are reloaded. It is still empty during the first allergy lookup in init.
     */
    private String mediPlanNr = "";
    private String editAt = "";
    /**
     * Stays null when the backend reports no plans. The listeners do not clear it when an entry
     * has no '[', so it keeps the last parsed value.
     */
    private String stempelNr;
    private String allergie;
    /**
     * Index of the last entry returned by getMediplans. It stays null until getMediplans has
     * returned at least one entry.
     */
    private Integer maxIndex;

    public PatientDataMPForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
        super(evaClient, document, nodes, sidebar, sidebarButton);
        setID(1);
        // init builds the whole UI and runs its backend commands inside the constructor, so
        // construction waits until those commands return.
        init();
    }

    /**
     * Switches the stamp-number row between "must be filled in" and "read-only". It needs
     * tStempelNr, tMediplanNr, tEditAt and lbHint, which all exist only near the end of init, so
     * it must not run earlier.
     */
    private void validateHint() {
        // An empty stamp number turns the label red, shows the hint and leaves only the stamp
        // field editable. The plan number and change date stay read-only in both branches.
        if (tStempelNr.getText() == null | tStempelNr.getText().isEmpty()) {
            String tmp = "<html> <span style='color:red'><b>"+"Stempel - Nr."+"</b></span></html>";
            lbStempelNr.setText(tmp);
            lbHint.setVisible(true);
            tStempelNr.setEditable(true);
            tMediplanNr.setEditable(false);
            tEditAt.setEditable(false);    

        } else {
            // Once a stamp number is present, the label goes back to plain text, the hint is
            // hidden and the stamp field is locked as well.
            lbStempelNr.setText("Stempel - Nr.");
            lbHint.setVisible(false);
            tStempelNr.setEditable(false);
            tMediplanNr.setEditable(false);
            tEditAt.setEditable(false);

        }

    }

    private void init() {
        // parent container
        JPanel container = new JPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraintsForContainer = new GridBagConstraints();
        gridBagConstraintsForContainer.anchor = GridBagConstraints.NORTH;

        // Each section gets its own DecideValidationDocumentListener, registered through
        // initializeNewContainer before the section's rows are added.
        DecideValidationDocumentListener patientDataDecideValidationDocumentListener = new DecideValidationDocumentListener();
        initializeNewContainer(patientDataDecideValidationDocumentListener, false);

        // gridbag container, gridbag constraints
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;

        // Einwilligung
        consentBorderPanel = new JPanel();
        BoxLayout consentBorderPanelBoxLayout = new BoxLayout(consentBorderPanel, BoxLayout.Y_AXIS);
        consentBorderPanel.setLayout(consentBorderPanelBoxLayout);
        consentBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        container.add(consentBorderPanel);

        JPanel consentContainer = new JPanel(new GridBagLayout());
        consentContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        consentBorderPanel.add(consentContainer);

        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 2;

        JLabel consentHeading = new JLabel("<html><b>Einwilligung erteilt bei folgendem Arzt</b></html>");
        consentContainer.add(consentHeading, gridBagConstraints);
        gridBagConstraints.gridy++;

        consentContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;

        consentContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
        gridBagConstraints.gridy++;

        // ProfileMP is only consulted after it has been populated from the backend. Otherwise
        // profile stays null and the doctor data is taken from the XML.
        ProfileMP profile = null;
        if (ProfileMP.isPopulatedFromMumps()) {
            profile = ProfileMP.getInstance();
        }

        // nodes must hold at least two entries. Index 1 receives the consent rows, and index 0
        // receives the patient, allergy, plan and communication rows.
        DataTransferObject consentNode = nodes.get(1);

        //datum leicht formatiert
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String datum = df.format(new Date());

        // Einwilligung aus XML holen
        Node mediPlanXmlNode = null;
        // A null document leaves mediPlanXmlNode null, and every XML lookup below then yields
        // null.
        if (document != null) {
            mediPlanXmlNode = document.selectSingleNode("Einwilligung");
        }

        String doctorFirstName = null;
        String doctorLastName = null;
        String officeStreet = null;
        String officeHouseNumber = null;
        String officeZipCode = null;
        String officeCity = null;
        String officeResidenceCountryCode = null;

        // Both names are still null at this point, so the branch depends only on profile. A
        // populated profile supplies all seven values, and the XML is read only when no profile is
        // available.
        if (doctorFirstName == null && doctorLastName == null && profile != null) {
            doctorFirstName = profile.getDoctorFirstName();
            doctorLastName = profile.getDoctorLastName();
            officeStreet = profile.getOfficeStreet();
            officeHouseNumber = profile.getOfficeHouseNumber();
            officeZipCode = profile.getOfficeZipCode();
            officeCity = profile.getOfficeCity();
            officeResidenceCountryCode = profile.getOfficeResidenceCountryCode();

        } else {
            // Each lookup uses './/', so it matches the first element of that name at any depth
            // below Einwilligung. It gives null when either the consent node or the element is
            // missing.
            doctorFirstName = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Vorname") != null) ? mediPlanXmlNode.selectSingleNode(".//Vorname").getStringValue() : null;
            doctorLastName = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Nachname") != null) ? mediPlanXmlNode.selectSingleNode(".//Nachname").getStringValue() : null;
            officeStreet = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Strasse") != null) ? mediPlanXmlNode.selectSingleNode(".//Strasse").getStringValue() : null;
            officeHouseNumber = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Hausnummer") != null) ? mediPlanXmlNode.selectSingleNode(".//Hausnummer").getStringValue() : null;
            officeZipCode = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Postleitzahl") != null) ? mediPlanXmlNode.selectSingleNode(".//Postleitzahl").getStringValue() : null;
            officeCity = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Ort") != null) ? mediPlanXmlNode.selectSingleNode(".//Ort").getStringValue() : null;
            officeResidenceCountryCode = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode(".//Wohnsitzlaendercode") != null) ? mediPlanXmlNode.selectSingleNode(".//Wohnsitzlaendercode").getStringValue() : null;
        }

        // Unlike the doctor fields, the version is read only as a direct child of Einwilligung. An
        // absent or empty value becomes 1.0.1.
        String version_text = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode("./Version") != null) ? mediPlanXmlNode.selectSingleNode("./Version").getStringValue() : null;
        
        if (version_text == null || version_text.isEmpty()) {
            version_text = "1.0.1";
        }

        // The row is made read-only right after it is created, so it always shows either the XML
        // value or the default.
        JTextField versionTextField = addGridBagRow("Version",
                "Pflichtfeld / maximal 11 Zeichen",
                "Version",
                consentNode,
                consentContainer,
                gridBagConstraints,
                version_text,
                11,
                consentBorderPanel,
                null,
                this
        );
        versionTextField.setEditable(false);

        // The consent date is also a direct child lookup. A missing or empty element leaves
        // today's date from above in place.
        String consentDateText = (mediPlanXmlNode == null) ? null : (mediPlanXmlNode.selectSingleNode("./Einwilligungsdatum") != null) ? mediPlanXmlNode.selectSingleNode("./Einwilligungsdatum").getStringValue() : null;
        if (consentDateText != null) {
            if (!(consentDateText.isEmpty())) {
                datum = consentDateText;
            }
        }

        JTextField dateTextField = addGridBagRow("Einwilligungsdatum",
                "Pflichtfeld / maximal 45 Zeichen",
                "Einwilligungsdatum",
                consentNode,
                consentContainer,
                gridBagConstraints,
                datum,
                45,
                consentBorderPanel,
                null,
                this
        );
        dateTextField.setEditable(false);

        // Only the doctor's first-name field is kept in a member. The other doctor rows are
        // reached only through the row machinery and their RequiredValidator.
        doctorFirstNameTextField = addGridBagRow("Vorname des Arztes",
                "Pflichtfeld / maximal 45 Zeichen",
                "Vorname",
                consentNode,
                consentContainer,
                gridBagConstraints,
                doctorFirstName,
                45,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("Vorname des Arztes", "Es muss ein Vorname für den Arzt eingetragen werden.")
                }
        );

        addGridBagRow("Nachname des Arztes",
                "Pflichtfeld / maximal 45 Zeichen",
                "Nachname",
                consentNode,
                consentContainer,
                gridBagConstraints,
                doctorLastName,
                45,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("Nachname des Arztes", "Es muss ein Nachname für den Arzt eingetragen werden.")
                }
        );

        addGridBagRow("Straße",
                "Pflichtfeld / maximal 46 Zeichen",
                "Strasse",
                consentNode,
                consentContainer,
                gridBagConstraints,
                officeStreet,
                45,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("Straße", "Es muss eine Straße eingetragen werden.")
                }
        );

        addGridBagRow("Hausnummer",
                "Pflichtfeld / maximal 9 Zeichen",
                "Hausnummer",
                consentNode,
                consentContainer,
                gridBagConstraints,
                officeHouseNumber,
                9,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("Hausnummer", "Es muss eine Hausnummer eingetragen werden.")
                }
        );

        addGridBagRow("PLZ",
                "Pflichtfeld / maximal 10 Zeichen",
                "Postleitzahl",
                consentNode,
                consentContainer,
                gridBagConstraints,
                officeZipCode,
                10,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("PLZ", "Es muss eine Postleitzahl eingetragen werden.")
                }
        );

        addGridBagRow("Ort",
                "Pflichtfeld / maximal 40 Zeichen",
                "Ort",
                consentNode,
                consentContainer,
                gridBagConstraints,
                officeCity,
                40,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("Ort", "Es muss ein Ort eingetragen werden.")
                }
        );

        addGridBagRow("Wohnsitzländercode",
                "Maximal 3 Zeichen",
                "Wohnsitzlaendercode",
                consentNode,
                consentContainer,
                gridBagConstraints,
                officeResidenceCountryCode,
                3,
                consentBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new RequiredValidator("Wohnsitzländercode", "Es muss ein Wohnsitzländercode eingetragen werden.")
                }
        );

        // A Swing component has one parent, so adding consentBorderPanel again replaces its
        // earlier placement in container instead of duplicating it, and gives it the container
        // constraints.
        container.add(consentBorderPanel, gridBagConstraintsForContainer);

        // w-spacer
        container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);

        // The consent node is registered for sorting only after all of its rows have been
        // attached.
        NodeService.addNodeToSort(consentNode);

        // Patientendaten
        patientDataBorderPanel = new JPanel();
        BoxLayout patientDataBorderPanelBoxLayout = new BoxLayout(patientDataBorderPanel, BoxLayout.Y_AXIS);
        patientDataBorderPanel.setLayout(patientDataBorderPanelBoxLayout);
        patientDataBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        container.add(patientDataBorderPanel);

        JPanel patientDataCommunicationWrapper = new JPanel();
        BoxLayout patientDataCommunicationBoxLayout = new BoxLayout(patientDataCommunicationWrapper, BoxLayout.Y_AXIS);
        patientDataCommunicationWrapper.setLayout(patientDataCommunicationBoxLayout);
        patientDataCommunicationWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        patientDataBorderPanel.add(patientDataCommunicationWrapper);

        JPanel patientDataContainer = new JPanel(new GridBagLayout());
        patientDataBorderPanel.add(patientDataContainer);
        // This second add moves patientDataContainer out of the border panel and into the padded
        // wrapper, so the patient rows sit above the communication entries added at the end of
        // init.
        patientDataCommunicationWrapper.add(patientDataContainer);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        JLabel patientDataHeading = new JLabel("<html><b>Patientendaten</b></html>");
        patientDataContainer.add(patientDataHeading, gridBagConstraints);
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 2;

        patientDataContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;

        patientDataContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
        gridBagConstraints.gridy++;

        // The patient is addressed by the connector, UCI and patient ID of the running client.
        EVAPatient evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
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

        // If a RemoteException or MumpsExecuteException occurs, the values read before it are
        // kept, the rest stay null and the error goes to TILog. The affected rows then start empty
        // instead of stopping the form.
        try {
            insurantID = evaPatient.getVersichertenNummer();
            firstName = evaPatient.getVorname();
            // The surname comes from the EMPXML routine through getNachname, not from EVAPatient.
            lastName = this.getNachname();
            gender = evaPatient.getGeschlecht();
            birthday = evaPatient.getGeburtsdatumAsString();
            namePrefix = evaPatient.getNamensVorsatz();
            nameAffix = evaPatient.getNamensZusatz();
            nameTitle = evaPatient.getTitel();
            phoneNumber = evaPatient.getTelefonnummer();
            emailAddress = evaPatient.getEMailAdresse();
            phoneNumberMobile = evaPatient.getMobiltelefonNummer();
        } catch (RemoteException | MumpsExecuteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Auslesen der Patienten-Stammdaten für einen Notfalldatensatz", e.getMessage(), false);
        }

        // Patient rows, allergies, plan fields and communication entries are all bound to this
        // first node.
        DataTransferObject insurantNode = nodes.get(0);
        setTextFieldsAreEditable(false);
        addGridBagRow("Versicherten-ID",
                "Pflichtfeld / maximal 10 Zeichen",
                "Versicherten_ID",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                insurantID,
                10,
                patientDataBorderPanel,
                null,
                this
        );
        addGridBagRow("Vorname",
                "Pflichtfeld / maximal 45 Zeichen",
                "Vorname",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                firstName,
                45,
                patientDataBorderPanel,
                null,
                this
        );
        addGridBagRow("Nachname",
                "Pflichtfeld / mixmal 45 Zeichen",
                "Nachname",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                lastName,
                45,
                patientDataBorderPanel,
                null,
                this
        );
        addGridBagRow("Geschlecht",
                "Pflichtfeld / M/W/D/X",
                "Geschlecht",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                gender,
                1,
                patientDataBorderPanel,
                null,
                this,
                new ValidatorInterface[]{
                    new PatternValidator("Geschlecht (Patientendaten)", "Für das Geschlecht ist nur eines der folgenden Zeichen erlaubt: M, W, D oder X",
                            "M|W|D|X")
                }
        );
        addGridBagRow("Geburtsdatum",
                null,
                "Geburtsdatum",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                birthday,
                10,
                patientDataBorderPanel,
                null,
                this
        );
        addGridBagRow("Vorsatzwort",
                "Maximal 20 Zeichen",
                "Vorsatzwort",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                namePrefix,
                20,
                patientDataBorderPanel,
                null,
                this
        );
        addGridBagRow("Namenszusatz",
                "Maximal 20 Zeichen",
                "Namenszusatz",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                nameAffix,
                20,
                patientDataBorderPanel,
                null,
                this
        );
        addGridBagRow("Titel",
                "Maximal 20 Zeichen",
                "Titel",
                insurantNode,
                patientDataContainer,
                gridBagConstraints,
                nameTitle,
                20,
                patientDataBorderPanel,
                null,
                this
        );

        container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);

        // Allergien
        DecideValidationDocumentListener allergyDecideValidationDocumentListener = new DecideValidationDocumentListener();
        // The allergy panel gets its own listener and container before its rows are created,
        // separate from the patient-data panel.
        initializeNewContainer(allergyDecideValidationDocumentListener, false);
        allergyDecideValidationDocumentListener.leaveValidatorsActivated();

        JPanel allergyBorderPanel = new JPanel();
        BoxLayout allergyBorderPanelBoxLayout = new BoxLayout(allergyBorderPanel, BoxLayout.Y_AXIS);
        allergyBorderPanel.setLayout(allergyBorderPanelBoxLayout);
        allergyBorderPanel.setBorder(BorderFactory.createEtchedBorder());

        JPanel allergyContainer = new JPanel(new GridBagLayout());
        allergyContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        allergyBorderPanel.add(allergyContainer);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        JLabel allergyHeading = new JLabel("<html><b>Allergien und Unverträglichkeiten</b></html>");
        allergyContainer.add(allergyHeading, gridBagConstraints);
        gridBagConstraints.gridy++;

        allergyContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;

        allergyContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // The combo-box entry has not been parsed yet, so mediPlanNr is still empty. This first
        // allergy lookup therefore sends an empty plan number.
        allergie = getAllergy();

        setTextAreasAreEditable(false);
        allergyTextArea = addGridBagRowArea("", "",
                "Allergien",
                insurantNode,
                allergyContainer,
                gridBagConstraints,
                allergie,
                3,
                30,
                90,
                allergyBorderPanel,
                null,
                this
        );

        container.add(allergyBorderPanel, gridBagConstraintsForContainer);

        // w-spacer
        container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);

        // row heights
        int containerHeight = allergyContainer.getPreferredSize().height;

        // Medikationsplan
        DecideValidationDocumentListener lastMediplanDecideValidationDocumentListener = new DecideValidationDocumentListener();
        initializeNewContainer(lastMediplanDecideValidationDocumentListener, false);

        JPanel lastMediplanContainer = new JPanel(new GridBagLayout());
        lastMediplanContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The plan section sits inside allergyBorderPanel below the allergy rows, not in a border
        // panel of its own.
        allergyBorderPanel.add(lastMediplanContainer);

        // The constraints keep counting rows from the allergy section, so the plan section starts
        // further down its own grid. Empty grid rows take no space.
        gridBagConstraints.gridy++;
        gridBagConstraints.gridy++;

        JLabel additionalInformationHeading = new JLabel("<html><b>Medikationsplan</b></html>");
        lastMediplanContainer.add(additionalInformationHeading, gridBagConstraints);
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 2;

        lastMediplanContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;

        lastMediplanContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
        gridBagConstraints.gridy++;
        setTextFieldsAreEditable(false);

               
       // getMediplans returns null when the backend call fails. That null is replaced by an empty
       // array so the combo box can still be built.
       String[] mediplanEntries = getMediplans();
       cMediplan = new JComboBox(mediplanEntries != null ? mediplanEntries : new String[0]); 
        gridBagConstraints.gridwidth = 2;      
        lastMediplanContainer.add(cMediplan, gridBagConstraints);
        gridBagConstraints.gridy++;              

        gridBagConstraints.gridwidth = 1;

        // The last entry is selected before any listener is registered, so no ItemEvent fires.
        // That is why the entry is parsed by hand just below.
        if (maxIndex != null) {
            cMediplan.setSelectedIndex(maxIndex);
        }
        // entries look like "Plan <nr> [letzte Änderung: <date> / Stempel: <nr>]"
        String selectedMediplan = (String) cMediplan.getSelectedItem();
        if (selectedMediplan != null) {
        // Example: for "Plan 7 [letzte Änderung: d1 / Stempel: S1]", '[' sits at 7, so the first
        // part is "Plan 7" and the plan number is "7". The date part ends at the first '/' and
        // becomes "d1 " with its trailing space, because only the stamp number is trimmed. The
        // stamp part becomes "S1".
        String mediPlanPart = selectedMediplan.substring(0,selectedMediplan.indexOf("[")-1);
        String editAtPart = selectedMediplan.substring(selectedMediplan.indexOf("[")+1,selectedMediplan.indexOf("/"));
        String stempelPart = selectedMediplan.substring(selectedMediplan.indexOf("/")+1,selectedMediplan.indexOf("]"));
        
        mediPlanNr = mediPlanPart.replace("Plan ","");
        editAt = editAtPart.replace("letzte Änderung: ","");
        stempelNr = stempelPart.replace("Stempel: ","").trim();
        }
        
      
      // Re-parses the selection, reloads the allergies and rewrites all four display fields
      // whenever the user picks another plan.
      cMediplan.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
               
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one. Only SELECTED updates the fields, but validateHint runs for both.
                if (event.getStateChange() == ItemEvent.DESELECTED) {

                } else {
                    event.getItem();
                    String selectedMediplan = (String) cMediplan.getSelectedItem();
                // An entry without '[' cannot be split, so the plan number, change date and
                // allergies are cleared. The stamp number is left unchanged.
                if (selectedMediplan == null ||selectedMediplan.isEmpty() || !selectedMediplan.contains("["))
                 {
                        mediPlanNr = "";
                        editAt = "";
                        allergie = "";
                    } else {
                        
                        String mediPlanPart = selectedMediplan.substring(0,selectedMediplan.indexOf("[")-1);
                        String editAtPart = selectedMediplan.substring(selectedMediplan.indexOf("[")+1,selectedMediplan.indexOf("/"));
                        String stempelPart = selectedMediplan.substring(selectedMediplan.indexOf("/")+1,selectedMediplan.indexOf("]"));
        
                        mediPlanNr = mediPlanPart.replace("Plan ","");
                        editAt = editAtPart.replace("letzte Änderung: ","");
                        stempelNr = stempelPart.replace("Stempel: ","").trim();
                        // getAllergy reads mediPlanNr, which has just been set, so the allergy
                        // text follows the newly chosen plan.
                        allergie = getAllergy();
                        
                    }
                  // These fields are assigned after the listener is registered, but before the
                  // form is shown, so they exist by the time a user changes the selection.
                  tMediplanNr.setText(mediPlanNr);
                  tEditAt.setText(editAt);
                  tStempelNr.setText(stempelNr);                                    
                  allergyTextArea.setText(allergie);
                }
                validateHint();
            }
        });
      // Repeats the parsing when the combo box loses focus, so the plan number, date and stamp
      // fields are rewritten from the current selection. Unlike the item listener, it does not
      // reload or clear allergies.
      cMediplan.addFocusListener(new FocusListener() {
          @Override
          public void focusGained(FocusEvent e) {               
          }
          @Override
          public void focusLost(FocusEvent e) {
              // A temporary focus loss, such as switching to another window, leaves the fields
              // alone. validateHint still runs either way.
              if (!e.isTemporary()) {
                  String selectedMediplan = (String) cMediplan.getSelectedItem();
                if (selectedMediplan == null ||selectedMediplan.isEmpty() || !selectedMediplan.contains("["))
                 {
                        mediPlanNr = "";
                        editAt = "";                        
                    } else {
                        
                        String mediPlanPart = selectedMediplan.substring(0,selectedMediplan.indexOf("[")-1);
                        String editAtPart = selectedMediplan.substring(selectedMediplan.indexOf("[")+1,selectedMediplan.indexOf("/"));
                        String stempelPart = selectedMediplan.substring(selectedMediplan.indexOf("/")+1,selectedMediplan.indexOf("]"));
        
                        mediPlanNr = mediPlanPart.replace("Plan ","");
                        editAt = editAtPart.replace("letzte Änderung: ","");
                        stempelNr = stempelPart.replace("Stempel: ","").trim();
                        
                        
                    }
                  tMediplanNr.setText(mediPlanNr);
                  tEditAt.setText(editAt);
                  tStempelNr.setText(stempelNr);             
              }
              validateHint();
          }
      });
        
        
        // The three plan fields start with the values parsed from the preselected last entry. With
        // no plans they start as "", "" and null.
        tMediplanNr = addGridBagRow("letzter Mediplan - Nr.",
                "",
                "Mediplan_Nr",
                insurantNode,
                lastMediplanContainer,
                gridBagConstraints,
                mediPlanNr,
                10,
                allergyBorderPanel,
                null,
                this
        ); 
        tEditAt = addGridBagRow("geändert am",
                "",
                "Mediplan_geaendert",
                insurantNode,
                lastMediplanContainer,
                gridBagConstraints,
                editAt,
                10,
                allergyBorderPanel,
                null,
                this
        );
        
        // The shared lbStempelNr label is passed in so that validateHint can recolor it later.
        tStempelNr = addGridBagRow2(lbStempelNr,
                "",
                "stempel",
                insurantNode,
                lastMediplanContainer,
                gridBagConstraints,
                stempelNr,
                10,
                allergyBorderPanel,
                null,
                this
        );
        String labelText = "<html>Hinweis: <br>Aus der Stempel - Nr. werden die Arztinformationen für die Erstellung"
              + "des EMP ermittelt.<br>Bitte tragen Sie die Stempelnummer im Mediplan oder direkt hier ein.</html>";
        // lbHint is the last member validateHint needs. From here on the listeners and the final
        // validateHint call can run without missing components.
        lbHint = addGridBagRowLabel(labelText,        
                lastMediplanContainer,
                gridBagConstraints,
                allergyBorderPanel,
                null,
                this
        ); 
        
        // The patient node is registered for sorting only after its patient, allergy and plan rows
        // have all been attached.
        NodeService.addNodeToSort(insurantNode);
        
        gridBagConstraints.gridy++;
        // save additionalInformationContainer height
        int additionalInformationContainerHeight = lastMediplanContainer.getPreferredSize().height;
        // spacer to match the height of the allergy container
        JLabel additionalInformationBottomSpacer = new JLabel();
        // The spacer's height is the allergy container's height minus the plan container's current
        // height. This pads the plan section toward the same height as the allergy section.
        additionalInformationBottomSpacer.setPreferredSize(new Dimension(0, containerHeight - additionalInformationContainerHeight));
        additionalInformationBottomSpacer.setSize(new Dimension(0, containerHeight - additionalInformationContainerHeight));
        lastMediplanContainer.add(additionalInformationBottomSpacer, gridBagConstraints);

        JPanel communicationContainer = new JPanel();
        BoxLayout communicationContainerBoxLayout = new BoxLayout(communicationContainer, BoxLayout.Y_AXIS);
        communicationContainer.setLayout(communicationContainerBoxLayout);

        String firstPhoneNumber = "";
        String secondPhoneNumber = "";

        // The two phone sources give three cases. With both a landline and a mobile number, the
        // landline goes first and the mobile second. With only one of them, that number goes
        // first. With neither, both slots stay empty.
        boolean bothPhoneNumbersAvailable = phoneNumber != null && !phoneNumber.isEmpty() && phoneNumberMobile != null && !phoneNumberMobile.isEmpty();
        boolean phoneNumberOnly = phoneNumber != null && !phoneNumber.isEmpty() && !bothPhoneNumbersAvailable;
        boolean mobilePhoneNumberOnly = phoneNumberMobile != null && !phoneNumberMobile.isEmpty() && !bothPhoneNumbersAvailable;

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

        // Communication entries get their own listener. The same listener is also handed to each
        // new communication node as it is created.
        DecideValidationDocumentListener consentDecideValidationDocumentListener = new DecideValidationDocumentListener();
        initializeNewContainer(consentDecideValidationDocumentListener, false);
        consentDecideValidationDocumentListener.leaveValidatorsActivated();

        // Example: with a landline and a mobile number, entry 1 shows the landline plus the e-mail
        // address and entry 2 shows only the mobile number. With no phone number at all, no entry
        // is created, so the e-mail address is not shown either.
        if (bothPhoneNumbersAvailable) {
            addCommunicationItemContainer(communicationContainer, false, consentDecideValidationDocumentListener, firstPhoneNumber, emailAddress, null);
            addCommunicationItemContainer(communicationContainer, false, consentDecideValidationDocumentListener, secondPhoneNumber, null, null);
        } else if (phoneNumberOnly || mobilePhoneNumberOnly) {
            addCommunicationItemContainer(communicationContainer, false, consentDecideValidationDocumentListener, firstPhoneNumber, emailAddress, null);
        }

        // Struts and a separator divide the patient rows from the communication entries inside the
        // same padded wrapper.
        patientDataCommunicationWrapper.add(Box.createVerticalStrut(5));
        patientDataCommunicationWrapper.add(new JSeparator());
        patientDataCommunicationWrapper.add(Box.createVerticalStrut(5));
        patientDataCommunicationWrapper.add(communicationContainer);

        add(container, BorderLayout.CENTER);
        // validateHint runs once all plan fields and lbHint exist. This sets the initial
        // stamp-number state for the preselected plan.
        validateHint();
        revalidate();

    }

    /**
     * Adds one numbered contact block under patient node 0, made of a new "Kommunikationsdaten"
     * child node plus phone, fax and e-mail rows. Passing resetFocus moves the cursor to the new
     * phone field.
     */
    private void addCommunicationItemContainer(JPanel communicationContainer, boolean resetFocus, DecideValidationDocumentListener consentDecideValidationDocumentListener, String phoneNumber, String emailAddress, String phoneNumberMobile) {
        initializeNewContainer(consentDecideValidationDocumentListener, true);

        // The counter is increased before the heading is built, so the first block is numbered 1.
        communicationCount++;

        JPanel communicationItemContainer = new JPanel();
        JLabel communicationItemHeading = new JLabel();
        communicationItemHeading.setText("<html><b>Kommunikation " + communicationCount + "</b></html>");
        BoxLayout communicationItemContainerBoxLayout = new BoxLayout(communicationItemContainer, BoxLayout.Y_AXIS);
        communicationItemContainer.setLayout(communicationItemContainerBoxLayout);
        communicationContainer.add(communicationItemContainer);

        JPanel communicationItemHeadingContainer = new JPanel(new BorderLayout());
        communicationItemContainer.add(communicationItemHeadingContainer);

        communicationItemHeadingContainer.add(communicationItemHeading, BorderLayout.WEST);

        // communication
        DataTransferObject parentCommunicationNode = nodes.get(0);

        JPanel communicationDataGridBag = new JPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // Each call creates a separate child node, so two calls give two independent
        // Kommunikationsdaten entries under the same parent.
        DataTransferObject communicationNode = new DataTransferObject("Kommunikationsdaten", consentDecideValidationDocumentListener, this);
        parentCommunicationNode.addChild(communicationNode);

        String textPhone = "";

        if (phoneNumber != null) {
            if (!phoneNumber.isEmpty()) {
                textPhone = phoneNumber;
            }
        }
        // A non-empty phoneNumberMobile replaces phoneNumber in the single phone row. The calls in
        // init always pass null here, so there the row shows phoneNumber.
        if (phoneNumberMobile != null) {
            if (!phoneNumberMobile.isEmpty()) {
                textPhone = phoneNumberMobile;
            }
        }

        JTextField phoneTextField = addGridBagRow("Telefonnummer",
                "Pflichtfeld / maximal 25 Zeichen",
                "Telefonnummer",
                communicationNode,
                communicationDataGridBag,
                gridBagConstraints,
                textPhone,
                25,
                patientDataBorderPanel,
                null,
                this
        );
        // Phone and fax are locked, and fax always starts empty. Only the e-mail row below stays
        // editable.
        phoneTextField.setEditable(false);

        JTextField faxTextField = addGridBagRow("Faxnummer ",
                "Maximal 25 Zeichen",
                "Faxnummer",
                communicationNode,
                communicationDataGridBag,
                gridBagConstraints,
                null,
                25,
                patientDataBorderPanel,
                null,
                this
        );
        faxTextField.setEditable(false);

        String emailText = "";
        if (emailAddress != null) {
            if (!emailAddress.isEmpty()) {
                emailText = emailAddress;
            }
        }

        JTextField emailTextField = addGridBagRow("E-Mail-Adresse",
                "Maximal 40 Zeichen",
                "E-Mail",
                communicationNode,
                communicationDataGridBag,
                gridBagConstraints,
                emailText,
                40,
                patientDataBorderPanel,
                null,
                this
        );
        emailTextField.setEditable(true);

        communicationItemContainer.add(communicationDataGridBag);

        revalidate();

        // The calls in init pass false, so building the form does not move the focus.
        if (resetFocus) {
            phoneTextField.requestFocusInWindow();
        }

        // The parent node is registered for sorting again after every added block.
        NodeService.addNodeToSort(parentCommunicationNode);

    }

       
    /**
     * Focuses the allergy text area. It only works after init has created that area.
     */
    public void setFocus() {
        this.allergyTextArea.requestFocusInWindow();
    }
    
    /**
     * Asks the backend for all plans of the patient and turns each record into a display string of
     * the form "Plan n [letzte Änderung: d / Stempel: s]". It returns null on failure and an empty
     * array when there are no plans.
     */
    private String[] getMediplans() {

        String result = "";
        String cmd = "";
        
        try {
            cmd = MumpsHelper.buildMumpsCall("W $$getMediPlanData^EMP", new Object[]{evaClient.getPatientID()});
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
       } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "$$getMediPlanData: " + evaClient.getPatientID(), ex);
            return null;
        }
        
        if (result.isEmpty()) {
            return new String[0];
        }

        // Records are separated by the literal "$&". Example: "7_a_d1_b_S1$&8_a_d2_b_S2" gives two
        // entries, and maxIndex ends at 1.
        String[] entries = result.split("\\$&");
        int length = entries.length;
        String[] mediplans = new String[length];
        for (int i=0;i<entries.length;i++){
             // Each record needs at least five '_'-separated fields. Fields 0, 2 and 4 become the
             // plan number, change date and stamp number.
             String[] fields = entries[i].split("_");
                mediplans[i] = "Plan " + fields[0] + " [letzte Änderung: "+fields[2]+ " / Stempel: "+fields[4]+"]";
                // maxIndex ends up at the last index, so init preselects the last entry the
                // backend returns.
                maxIndex = i;
        }
        
        return mediplans;

    }
    /**
     * Returns the raw backend answer for the patient's last plan without parsing it, or "" after
     * logging a failure.
     */
    private String getLastMediplan() {

        String result = "";
        String cmd = "";

        try {
            cmd = MumpsHelper.buildMumpsCall("W $$getLastMediPlanData^EMP", new Object[]{evaClient.getPatientID()});
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);

        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "$$getLastMediPlanData: " + evaClient.getPatientID(), ex);
            return "";
        }
        return result;
    }
    
    /**
     * Loads the allergy text for the patient and the current mediPlanNr. Failures give "" and a
     * null answer is passed through.
     */
    private String getAllergy(){
        
        String result = null;
        String cmd = "";
        
        try {
            // Both the patient ID and the current plan number go into the call, so the result
            // depends on which plan is selected at that moment.
            cmd = MumpsHelper.buildMumpsCall("W $$getAllergy^EMP", new Object[]{evaClient.getPatientID(),mediPlanNr});
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);           
       } catch (MumpsExecuteException | RemoteException e) {            
            evaClient.getLogger().log(Level.SEVERE, "$$getAllergy: " + evaClient.getPatientID(), e);
            return "";
        }
        if (result != null) {
            if (!result.isEmpty()) {
                // replace removes every occurrence of "ai=", "=" and '"', not only a leading one.
                // Example: ai="Penicillin" becomes Penicillin.
                result = result.replace("ai=","").replace("=","").replace("\"","");                
            }
        }
        return result;
    }      
        
    /**
     * Returns the patient's surname from the EMPXML routine, or "" after logging a failure.
     */
    private String getNachname() {
     String retVal="";
     try {
                 // The patient ID is concatenated directly into the command instead of going
                 // through MumpsHelper. The answer is read without string translation.
                 String cmd="W $$getNachname^EMPXML(" + evaClient.getPatientID() + ")";
                 retVal =     this.evaClient.
                     getEVAConnector().
                     executeCommandWithoutStringTranslation(
                         this.evaClient.getUCI(),
                         cmd);
                 } catch (RemoteException | MumpsExecuteException ex) {
                     // The failure is logged under the MediPlanBaseDataForm logger name.
                     Logger.getLogger(MediPlanBaseDataForm.class.getName()).log(Level.SEVERE, null, ex);
                 }
     return retVal;
     }

}
