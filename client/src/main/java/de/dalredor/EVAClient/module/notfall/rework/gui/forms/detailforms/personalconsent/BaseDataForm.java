/*
 * Builds a two-panel personal-declaration form and binds every row to DataTransferObject nodes
 * under nodes.get(0). The left panel takes the patient's master data from the server through
 * EVAPatient, and its rows are added read-only and excluded from evaluation. The right panel holds
 * the doctor's name and the storage address of the consent, prefilled from the dom4j document when
 * it holds the matching elements and checked by required validators. Each panel has its own
 * DecideValidationDocumentListener, set up before that panel's nodes are built.
 * NodeService.addNodeToSort is called for each node once its rows have been added.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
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
 * Personal-declaration form. Its left panel shows read-only patient master data; its right panel
 * holds the editable doctor and storage-address data of the consent. Every row is also mapped into
 * the DataTransferObject tree under nodes.get(0).
 */
public class BaseDataForm extends Form {

    // Attributes
    private JTextField doctorFirstNameTextField;

    /**
     * nodes must contain at least one element; both sections attach their nodes to nodes.get(0).
     */
    public BaseDataForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document,
            Sidebar sidebar, JideButton sidebarButton) {
        // init() reads evaClient, nodes and document through inherited fields, so it can only run
        // after this super call.
        super(evaClient, document, nodes, sidebar, sidebarButton);

        init();

        // Recomputes the layout now that init() has added every component.
        this.revalidate();
    }

    private void init() {

        // MainContainer
        JPanel container = new JPanel(new GridBagLayout());
        this.add(container, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraintsForContainer = new GridBagConstraints();
        // Only the rigid-area gap is added with these constraints; the two section panels use
        // GridBagLayout defaults.
        gridBagConstraintsForContainer.anchor = GridBagConstraints.NORTH;

        // Each section gets its own listener, which is passed to every DataTransferObject of that
        // section only.
        Form.DecideValidationDocumentListener patientDataDecideValidationDocumentListener = new DecideValidationDocumentListener();
        // Sets up the patient listener before any patient node or row that uses it is created; the
        // consent section repeats this with its own listener.
        this.initializeNewContainer(patientDataDecideValidationDocumentListener, false);

        // Patient data container
        JPanel patientDataBorderPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(patientDataBorderPanel, BoxLayout.Y_AXIS);
        patientDataBorderPanel.setLayout(boxLayout);
        patientDataBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        // Added without constraints, so GridBagLayout's default RELATIVE placement puts this
        // panel, the gap and the consent panel left to right in one row.
        container.add(patientDataBorderPanel);

        JPanel patientDataCommunicationWrapper = new JPanel();
        BoxLayout patientDataCommunicationBoxLayout = new BoxLayout(patientDataCommunicationWrapper,
                BoxLayout.Y_AXIS);
        patientDataCommunicationWrapper.setLayout(patientDataCommunicationBoxLayout);
        patientDataCommunicationWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        patientDataBorderPanel.add(patientDataCommunicationWrapper);

        JPanel patientDataContainer = new JPanel(new GridBagLayout());
        patientDataBorderPanel.add(patientDataContainer);
        // A Swing component has a single parent, so this second add moves patientDataContainer out
        // of patientDataBorderPanel into the padded wrapper.
        patientDataCommunicationWrapper.add(patientDataContainer);

        // A single constraints object is passed to every patient addGridBagRow call below, so
        // those rows start in the row after the spacer.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // Heading
        JLabel patientDataHeading = new JLabel("<html><b>Patientendaten</b></html>");
        patientDataContainer.add(patientDataHeading, gridBagConstraints);
        // Moves to the next row, so the separator sits under the heading.
        gridBagConstraints.gridy++;

        // Separator
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Spans both columns, label and field, and stretches across the panel because weightx is 1
        // and fill is HORIZONTAL.
        gridBagConstraints.gridwidth = 2;
        patientDataContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        // Spacer
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        // Resets weight, fill and width so the rows that follow use single, unstretched cells
        // again.
        gridBagConstraints.gridwidth = 1;
        patientDataContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
        gridBagConstraints.gridy++;

        // load patient base data
        EVAPatient evaPatient = new EVAPatient(this.evaClient.getEVAConnector(), this.evaClient.getUCI(),
                this.evaClient.getPatientID());
        // All values default to null. If a getter fails midway, the values read so far are kept,
        // the rest stay null, and the form is still built.
        String insurantID = null;
        String firstName = null;
        String lastName = null;
        String gender = null;
        String birthday = null;
        String namePrefix = null;
        String nameAffix = null;
        String nameTitle = null;
        try {
            insurantID = evaPatient.getVersichertenNummer();
            firstName = evaPatient.getVorname();
            lastName = evaPatient.getNachname();
            gender = evaPatient.getGeschlecht();
            birthday = evaPatient.getGeburtsdatumAsString();
            namePrefix = evaPatient.getNamensVorsatz();
            nameAffix = evaPatient.getNamensZusatz();
            nameTitle = evaPatient.getTitel();
        } catch (RemoteException | MumpsExecuteException ex) {
            // The error is logged at INFO with only the exception message, and the form is still
            // built.
            TILog.getInstance().writeToLog("INFO",
                    "Fehler beim Auslesen der Patienten-Stammdaten für eine pers. Erklärung", ex.getMessage(), false);
        }

        // The output elements carry the "ns2:" prefix only at the section level; the child
        // "Versicherter" is created without it.
        DataTransferObject insurantParentNode = new DataTransferObject("ns2:DPE_Versicherter",
                patientDataDecideValidationDocumentListener, this);
        // Output path: DPE_Versicherter > Versicherter > one child per patient field.
        this.nodes.get(0).addChild(insurantParentNode);
        DataTransferObject insurantNode = new DataTransferObject("Versicherter", patientDataDecideValidationDocumentListener,
                this);
        insurantParentNode.addChild(insurantNode);

        // Adding all fields to the form
        this.setTextFieldsAreEditable(false);
        // Both flags are set just before the eight patient rows and reset right after them, so the
        // consent rows are added with editable fields that take part in evaluation.
        this.setExcludeFromEvaluation(true);
        // Each row gets the label, a hint text, its output element name under insurantNode, the
        // value read from the server (null if it could not be read) and a maximum length.
        this.addGridBagRow("Versicherten-ID", "Pflichtfeld / maximal 10 Zeichen", "Versicherten_ID", insurantNode,
                patientDataContainer, gridBagConstraints, insurantID, 10, patientDataBorderPanel, null, this);
        this.addGridBagRow("Vorname", "Pflichtfeld / maximal 45 Zeichen", "Vorname", insurantNode,
                patientDataContainer, gridBagConstraints, firstName, 45, patientDataBorderPanel, null, this);
        this.addGridBagRow("Nachname", "Pflichtfeld / mixmal 45 Zeichen", "Nachname", insurantNode,
                patientDataContainer, gridBagConstraints, lastName, 45, patientDataBorderPanel, null, this);
        // The field length is 1, and the pattern allows exactly one of M, W, D or X.
        this.addGridBagRow("Geschlecht", "Pflichtfeld / M/W/D/X", "Geschlecht", insurantNode,
                patientDataContainer, gridBagConstraints, gender, 1, patientDataBorderPanel, null, this,
                new ValidatorInterface[]{new PatternValidator("Geschlecht (Patientendaten)",
                    "Für das Geschlecht ist nur eines der folgenden Zeichen erlaubt: M, W, D oder X",
                    "M|W|D|X")});
        // The birthday row has no hint text but still limits the field to 10 characters.
        this.addGridBagRow("Geburtsdatum", null, "Geburtsdatum", insurantNode, patientDataContainer,
                gridBagConstraints, birthday, 10, patientDataBorderPanel, null, this);
        this.addGridBagRow("Vorsatzwort", "Maximal 20 Zeichen", "Vorsatzwort", insurantNode, patientDataContainer,
                gridBagConstraints, namePrefix, 20, patientDataBorderPanel, null, this);
        this.addGridBagRow("Namenszusatz", "Maximal 20 Zeichen", "Namenszusatz", insurantNode, patientDataContainer,
                gridBagConstraints, nameAffix, 20, patientDataBorderPanel, null, this);
        this.addGridBagRow("Titel", "Maximal 20 Zeichen", "Titel", insurantNode, patientDataContainer,
                gridBagConstraints, nameTitle, 20, patientDataBorderPanel, null, this);
        this.setTextFieldsAreEditable(true);
        this.setExcludeFromEvaluation(false);

        // Adds a 5 px horizontal gap between the patient panel and the consent panel.
        container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);

        // Called only after all eight patient rows have been attached to insurantNode.
        NodeService.addNodeToSort(insurantNode);

        // Consent data container
        Form.DecideValidationDocumentListener consentDecideValidationDocumentListener = new DecideValidationDocumentListener();
        // A separate listener, so consent nodes are never tied to the patient section's validation
        // listener.
        this.initializeNewContainer(consentDecideValidationDocumentListener, false);

        JPanel consentBorderPanel = new JPanel();
        BoxLayout consentBorderPanelBoxLayout = new BoxLayout(consentBorderPanel, BoxLayout.Y_AXIS);
        consentBorderPanel.setLayout(consentBorderPanelBoxLayout);
        consentBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        // Ends up to the right of the 5 px gap, because it is added after it with default
        // constraints.
        container.add(consentBorderPanel);

        JPanel consentContainer = new JPanel(new GridBagLayout());
        // Unlike the patient panel, the 5 px padding sits on the grid container itself, with no
        // extra wrapper.
        consentContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        consentBorderPanel.add(consentContainer);

        // A fresh constraints object, so the consent layout starts at row 0 instead of continuing
        // the patient rows.
        gridBagConstraints = new GridBagConstraints();
        // As in the patient panel, the heading and the separator span both columns and stretch
        // horizontally until the spacer resets this.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // Heading
        JLabel consentHeading = new JLabel("<html><b>Einwilligung erteilt bei folgendem Arzt</b></html>");
        consentContainer.add(consentHeading, gridBagConstraints);
        gridBagConstraints.gridy++;

        // Separator
        consentContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        // Spacer
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;
        // The 10 px strut takes a single cell, and the doctor rows start in the row below it.
        consentContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
        gridBagConstraints.gridy++;

        // **** CONSENT XML NODES ****
        DataTransferObject consentNode = new DataTransferObject("ns2:DPE_Versicherter_Einwilligung",
                consentDecideValidationDocumentListener, this);
        // Second child of nodes.get(0), added after the patient node.
        this.nodes.get(0).addChild(consentNode);

        Node consentParentXmlNode = null;
        // document may be null; then every consent and address field starts empty.
        if (document != null) {
            // ".//" searches all descendants, and only the first match is used. The lookups use
            // element names without the "ns2:" prefix that the output nodes carry.
            consentParentXmlNode = document.selectSingleNode(".//Persoenliche_Erklaerungen");
        }

        Node consentXmlNode = null;
        if (consentParentXmlNode != null) {
            // Searched only when the parent element exists, so a missing Persoenliche_Erklaerungen
            // element leaves both doctor fields empty.
            consentXmlNode = consentParentXmlNode.selectSingleNode(".//DPE_Versicherter_Einwilligung");
        }

        // null when the consent element or its child is missing; otherwise the element's text is
        // used as the prefill.
        String doctorFirstNameText = (consentXmlNode == null) ? null : (consentXmlNode.selectSingleNode(".//DPE_VE_Arzt_Vorname") != null)
                ? consentXmlNode.selectSingleNode(".//DPE_VE_Arzt_Vorname").getStringValue() : null;
        // The field is kept so setFocus() can target it.
        this.doctorFirstNameTextField = this.addGridBagRow("Vorname des Arztes",
                "Pflichtfeld / maximal 45 Zeichen",
                "ns2:DPE_VE_Arzt_Vorname", consentNode,
                consentContainer, gridBagConstraints, doctorFirstNameText, 45,
                consentBorderPanel, null, this, new ValidatorInterface[]{
            new RequiredValidator("Vorname des Arztes", "Es muss ein Vorname für den Arzt eingetragen werden.")});

        // Same pattern as the first name: null when the consent element or its
        // DPE_VE_Arzt_Nachname child is missing, otherwise the element's text.
        String doctorLastNameText = (consentXmlNode == null) ? null : (consentXmlNode.selectSingleNode(".//DPE_VE_Arzt_Nachname") != null)
                ? consentXmlNode.selectSingleNode(".//DPE_VE_Arzt_Nachname").getStringValue() : null;
        // The RequiredValidator checks that the doctor's last name is filled in; its message names
        // the field.
        this.addGridBagRow("Nachname des Arztes",
                "Pflichtfeld / maximal 45 Zeichen",
                "ns2:DPE_VE_Arzt_Nachname", consentNode,
                consentContainer, gridBagConstraints, doctorLastNameText, 45,
                consentBorderPanel, null, this, new ValidatorInterface[]{
            new RequiredValidator("Nachname des Arztes", "Es muss ein Nachname für den Arzt eingetragen werden.")});

        // Registered once its two doctor rows are attached; the storage-address nodes below are
        // registered on their own.
        NodeService.addNodeToSort(consentNode);

        // Output path: DPE_Versicherter_Einwilligung > DPE_VE_Ablageort > Adresse. This is the
        // same nesting the prefill lookups below read from.
        DataTransferObject locationNode = new DataTransferObject("ns2:DPE_VE_Ablageort",
                consentDecideValidationDocumentListener, this);
        // The location node is a child of consentNode, so the address rows are written inside the
        // consent element.
        consentNode.addChild(locationNode);
        DataTransferObject addressNode = new DataTransferObject("Adresse", consentDecideValidationDocumentListener,
                this);
        locationNode.addChild(addressNode);

        // Each level is null-guarded, so a missing Ablageort or Adresse element leaves all address
        // fields empty.
        Node addressParentXmlNode = null;
        // The address lookup starts from the consent element, so it finds the storage address only
        // inside DPE_Versicherter_Einwilligung.
        if (consentXmlNode != null) {
            addressParentXmlNode = consentXmlNode.selectSingleNode(".//DPE_VE_Ablageort");
        }

        Node addressXmlNode = null;
        if (addressParentXmlNode != null) {
            addressXmlNode = addressParentXmlNode.selectSingleNode(".//Adresse");
        }

        // Null when any level down to Adresse is missing or Adresse has no Strasse child;
        // otherwise that child's text.
        String streetText = (addressXmlNode == null) ? null : (addressXmlNode.selectSingleNode(".//Strasse") != null)
                ? addressXmlNode.selectSingleNode(".//Strasse").getStringValue() : null;
        // The street is required; the RequiredValidator reports the message shown here when it is
        // empty.
        this.addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", addressNode,
                consentContainer, gridBagConstraints, streetText, 45, consentBorderPanel, null, this,
                new ValidatorInterface[]{new RequiredValidator("Straße", "Es muss eine Straße eingetragen werden.")});

        String houseNumberText = (addressXmlNode == null) ? null : (addressXmlNode.selectSingleNode(".//Hausnummer") != null)
                ? addressXmlNode.selectSingleNode(".//Hausnummer").getStringValue() : null;
        // The house number is required, with a field length of 9 characters.
        this.addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", addressNode,
                consentContainer, gridBagConstraints, houseNumberText, 9, consentBorderPanel, null, this,
                new ValidatorInterface[]{new RequiredValidator("Hausnummer",
                    "Es muss eine Hausnummer eingetragen werden.")});

        String addressSupplementText = (addressXmlNode == null) ? null : (addressXmlNode.selectSingleNode(".//Anschriftenzusatz") != null)
                ? addressXmlNode.selectSingleNode(".//Anschriftenzusatz").getStringValue() : null;
        // Optional: this row gets no validator, so an empty address supplement passes.
        this.addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", addressNode,
                consentContainer, gridBagConstraints, addressSupplementText, 40, consentBorderPanel, null, this);

        String zipText = (addressXmlNode == null) ? null : (addressXmlNode.selectSingleNode(".//Postleitzahl") != null)
                ? addressXmlNode.selectSingleNode(".//Postleitzahl").getStringValue() : null;
        // The postcode is required, with a field length of 10 characters.
        this.addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", addressNode,
                consentContainer, gridBagConstraints, zipText, 10, consentBorderPanel, null, this,
                new ValidatorInterface[]{new RequiredValidator("PLZ", "Es muss eine Postleitzahl eingetragen werden.")});

        String townText = (addressXmlNode == null) ? null : (addressXmlNode.selectSingleNode(".//Ort") != null) ? addressXmlNode
                .selectSingleNode(".//Ort").getStringValue() : null;
        // The town is required, with a field length of 40 characters.
        this.addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", addressNode, consentContainer,
                gridBagConstraints, townText, 40, consentBorderPanel, null, this,
                new ValidatorInterface[]{new RequiredValidator("Ort", "Es muss ein Ort eingetragen werden.")});

        String residenceCountryCodeText = (addressXmlNode == null) ? null : (addressXmlNode.selectSingleNode(".//Wohnsitzlaendercode") != null)
                ? addressXmlNode.selectSingleNode(".//Wohnsitzlaendercode").getStringValue() : null;
        // Optional three-character country code of residence, with no validator.
        this.addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", addressNode,
                consentContainer, gridBagConstraints, residenceCountryCodeText, 3, consentBorderPanel, null, this);

        // Registered last, after all six address rows are attached to addressNode.
        NodeService.addNodeToSort(addressNode);
    }

    /**
     * Focus goes to the doctor's first name, the first editable field; the patient fields above it
     * are read-only.
     */
    public void setFocus() {
        // The field is assigned during init(), which the constructor runs, so this works on any
        // constructed form.
        this.doctorFirstNameTextField.requestFocusInWindow();
    }

}
