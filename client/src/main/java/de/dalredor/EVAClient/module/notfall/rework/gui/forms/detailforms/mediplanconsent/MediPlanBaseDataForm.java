/*
 * Builds a two-panel Swing detail form for a medication plan consent, with the patient's master
 * data on the left and the consenting doctor's name and office address on the right. Patient
 * values are read live through EVAPatient and shown read-only. Consent values come from the saved
 * "Einwilligung" XML element, or from ProfileMP when no doctor name was saved. Both panels bind
 * their rows to the first DataTransferObject in the list. Each panel gets its own
 * DecideValidationDocumentListener, handed to initializeNewContainer before that panel's rows are
 * added.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplanconsent;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.ProfileMP;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.Node;

public class MediPlanBaseDataForm extends Form {
	/**
	 * Assigned in init when the doctor first-name row is created; setFocus relies on it, so it is
	 * non-null once the constructor has returned.
	 */
	private JTextField doctorFirstNameTextField;
	
	/**
	 * nodes must hold at least one element, because init reads nodes.get(0) for both sections;
	 * document may be null, in which case every consent value falls back to the profile or to a
	 * default.
	 */
	public MediPlanBaseDataForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
		super(evaClient, document, nodes, sidebar, sidebarButton);
		
		init();
		
		// Runs after init has added all panels, so the layout is recomputed with the full
		// component tree.
		this.revalidate();
	}
	
	private void init(){
		JPanel container = new JPanel(new GridBagLayout());
		this.add(container, BorderLayout.CENTER);		
		
		GridBagConstraints gridBagConstraintsForContainer = new GridBagConstraints();
		// These constraints are passed only with the 5-pixel spacer; both border panels are added
		// with default constraints, whose relative gridx and gridy put patient panel, spacer and
		// consent panel side by side in one row.
		gridBagConstraintsForContainer.anchor = GridBagConstraints.NORTH;
		
		
		// A fresh listener for the patient section, registered before any of its rows exist; the
		// consent section gets its own at the second call.
		Form.DecideValidationDocumentListener patientDataDecideValidationDocumentListener = new Form.DecideValidationDocumentListener();
		initializeNewContainer(patientDataDecideValidationDocumentListener, false);
		
		JPanel patientDataBorderPanel = new JPanel();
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
		// A Swing component has only one parent, so this second add moves patientDataContainer out
		// of the border panel into the wrapper, where it picks up the 5-pixel empty border.
		patientDataCommunicationWrapper.add(patientDataContainer);
		
		// Rows are counted in gridy: heading at 0, separator at 1 spanning two columns with
		// horizontal fill, vertical strut at 2, so the data rows start at 3.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		JLabel patientDataHeading = new JLabel("<html><b>" + "Patientendaten" + "</b></html>");
		patientDataContainer.add(patientDataHeading, gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridwidth = 2;
		patientDataContainer.add(new JSeparator(), gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridwidth = 1;
		patientDataContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
		gridBagConstraints.gridy++;
		
		
		//import from patient data
		EVAPatient evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
		// Each value stays null if its lookup is never reached, and the matching row is then built
		// with null.
		String insurantID = null;
		String firstName = null;
		String lastName = null;
		String gender = null;
		String birthday = null;
		String namePrefix = null;
		String nameAffix = null;
		String nameTitle = null;
		
		// The getters run in order, so a failure part-way keeps what was already read; if
		// getGeschlecht throws, insurant ID, first and last name are set while gender, birthday,
		// prefix, affix and title stay null. The error is only logged, and the form is still
		// built.
		try {
			insurantID = evaPatient.getVersichertenNummer();
			firstName = evaPatient.getVorname();
			lastName = evaPatient.getNachname();
			gender = evaPatient.getGeschlecht();
			birthday = evaPatient.getGeburtsdatumAsString();
			namePrefix = evaPatient.getNamensVorsatz();
			nameAffix = evaPatient.getNamensZusatz();
			nameTitle = evaPatient.getTitel();
		}catch(RemoteException | MumpsExecuteException e){
			TILog.getInstance().writeToLog("INFO", "Fehler beim Auslesen der Patienten-Stammdaten für eine pers. Erklärung", e.getMessage(), false);
		}
		
		
		// The same element is used as consentNode below, so patient and consent rows write into
		// one DataTransferObject.
		DataTransferObject patientNode = nodes.get(0);
		// Both flags are switched off before the eight patient rows and switched back on right
		// after the last one, so the consent rows are added with the flags in their restored
		// state; the patient rows are the only ones added while they are off.
		this.setTextFieldsAreEditable(false);
		this.setExcludeFromEvaluation(true);
		this.addGridBagRow("Versicherten-ID", "Pflichtfeld / maximal 10 Zeichen", "Versicherten_ID", patientNode, patientDataContainer, gridBagConstraints, insurantID, 10, patientDataBorderPanel, null,  this);
		this.addGridBagRow("Vorname", "Pflichtfeld / maximal 45 Zeichen", "VornamePatient", patientNode, patientDataContainer, gridBagConstraints, firstName, 45, patientDataBorderPanel, null,  this);
		this.addGridBagRow("Nachname", "Pflichtfeld / mixmal 45 Zeichen", "NachnamePatient", patientNode, patientDataContainer, gridBagConstraints, lastName, 45, patientDataBorderPanel, null,  this);
		// Limited to one character and checked against the pattern "M|W|D|X", so only a single M,
		// W, D or X fits the allowed set.
		this.addGridBagRow("Geschlecht", "Pflichtfeld / M/W/D/X", "GeschlechtPatient", patientNode, patientDataContainer, gridBagConstraints, gender, 1, patientDataBorderPanel, null,  this,
				new ValidatorInterface[] {
						new PatternValidator("Geschlecht (Patientendaten)", "Für das Geschlecht ist nur eines der folgenden Zeichen erlaubt: M, W, D oder X", "M|W|D|X")
				});
		this.addGridBagRow("Geburtsdatum", null, "GeburtsdatumPatient", patientNode, patientDataContainer, gridBagConstraints, birthday, 10, patientDataBorderPanel, null,  this);
		this.addGridBagRow("Vorsatzwort", "Maximal 20 Zeichen", "VorsatzwortPatient", patientNode, patientDataContainer, gridBagConstraints, namePrefix, 20, patientDataBorderPanel, null,  this);
		this.addGridBagRow("Namenszusatz", "Maximal 20 Zeichen", "NamenszusatzPatient", patientNode, patientDataContainer, gridBagConstraints, nameAffix, 20, patientDataBorderPanel, null,  this);
		this.addGridBagRow("Titel", "Maximal 20 Zeichen", "TitelPatient", patientNode, patientDataContainer, gridBagConstraints, nameTitle, 20, patientDataBorderPanel, null,  this);
		this.setTextFieldsAreEditable(true);
		this.setExcludeFromEvaluation(false);
		
		// Only horizontal extent, giving a 5-pixel gap between the two side-by-side panels.
		container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);
		
		Form.DecideValidationDocumentListener consentDecideValidationDocumentListener = new Form.DecideValidationDocumentListener();
		initializeNewContainer(consentDecideValidationDocumentListener, false);
		
		JPanel consentBorderPanel = new JPanel();
		BoxLayout consentBorderPanelBoxLayout = new BoxLayout(consentBorderPanel, BoxLayout.Y_AXIS);
		consentBorderPanel.setLayout(consentBorderPanelBoxLayout);
		consentBorderPanel.setBorder(BorderFactory.createEtchedBorder());
		container.add(consentBorderPanel);
		
		JPanel consentContainer = new JPanel(new GridBagLayout());
		consentContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		consentBorderPanel.add(consentContainer);
		
		// New constraints for the consent grid; unlike the patient section, its heading is also
		// added with width 2 and horizontal fill.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		JLabel consentHeading = new JLabel("<html><b>" + "Einwilligung erteilt bei folgendem Arzt" + "</b></html>");
		consentContainer.add(consentHeading, gridBagConstraints);
		gridBagConstraints.gridy++;
		consentContainer.add(new JSeparator(), gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridwidth = 1;
		consentContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
		gridBagConstraints.gridy++;
		
		// Stays null unless ProfileMP reports it was populated from Mumps, and a null profile
		// rules out the fallback branch below.
		ProfileMP profile = null;
		if (ProfileMP.isPopulatedFromMumps()){
			profile = ProfileMP.getInstance();
		}
		DataTransferObject consentNode = nodes.get(0);
		// Today's date in yyyy-MM-dd form, used as the consent date unless a non-empty saved date
		// is found.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String datum = df.format(new Date());
		Node mediPlanXmlNode = null;
		if (document != null){
			// The relative path selects a top-level element named Einwilligung; without one the
			// node stays null and every later XML lookup yields null.
			mediPlanXmlNode = document.selectSingleNode("Einwilligung");
		}
		// selectValue returns null both when there is no Einwilligung element and when it has no
		// matching descendant.
		String doctorFirstName = selectValue(mediPlanXmlNode, ".//Vorname");
		String doctorLastName = selectValue(mediPlanXmlNode, ".//Nachname");
		String officeStreet = null;
		String officeHouseNumber = null;
		String officeZipCode = null;
		String officeCity = null;
		String officeResidenceCountryCode = null;
		
		
		// The doctor names come from the saved consent XML; a populated profile fills doctor and
		// office values only when no doctor name was saved, otherwise the saved values are kept.
		if (doctorFirstName == null && doctorLastName == null && profile != null){
			// Reached only when both saved names are null; a saved empty Vorname is not null and
			// keeps the XML branch. If only Nachname was saved, the first name stays null and the
			// office fields are still read from the XML.
			doctorFirstName = profile.getDoctorFirstName();
			doctorLastName = profile.getDoctorLastName();
			officeStreet = profile.getOfficeStreet();
			officeHouseNumber = profile.getOfficeHouseNumber();
			officeZipCode = profile.getOfficeZipCode();
			officeCity = profile.getOfficeCity();
			officeResidenceCountryCode = profile.getOfficeResidenceCountryCode();
			
		}else{
			
			// ".//" matches a descendant at any depth below Einwilligung, unlike "./Version" and
			// "./Einwilligungsdatum", which match only direct children. The doctor names were
			// read above.
			officeStreet =     mediPlanXmlNode == null ? null : 
				(mediPlanXmlNode.selectSingleNode(".//Strasse") != null ? mediPlanXmlNode.selectSingleNode(".//Strasse").getStringValue() : null);
			officeHouseNumber  = mediPlanXmlNode == null ? null : 
				(mediPlanXmlNode.selectSingleNode(".//Hausnummer") != null ? mediPlanXmlNode.selectSingleNode(".//Hausnummer").getStringValue() : null);
			officeZipCode = mediPlanXmlNode == null ? null : 
				(mediPlanXmlNode.selectSingleNode(".//Postleitzahl") != null ? mediPlanXmlNode.selectSingleNode(".//Postleitzahl").getStringValue() : null);
			officeCity         = mediPlanXmlNode == null ? null : 
				(mediPlanXmlNode.selectSingleNode(".//Ort") != null ? mediPlanXmlNode.selectSingleNode(".//Ort").getStringValue() : null);
			officeResidenceCountryCode = mediPlanXmlNode == null ? null : 
				(mediPlanXmlNode.selectSingleNode(".//Wohnsitzlaendercode") != null ? mediPlanXmlNode.selectSingleNode(".//Wohnsitzlaendercode").getStringValue() : null);
		}
		
		// Version is read from a direct child only; if it is missing or empty, "1.0.1" is shown
		// instead.
		String versionText = mediPlanXmlNode == null ? null : 
			(mediPlanXmlNode.selectSingleNode("./Version") != null ? mediPlanXmlNode.selectSingleNode("./Version").getStringValue() : null);
		if (versionText == null || versionText.isEmpty()){
			versionText = "1.0.1";
		}
		
		JTextField versionTextField = this.addGridBagRow("Version", "Pflichtfeld / maximal 11 Zeichen", "Version", consentNode, consentContainer, gridBagConstraints, versionText, 11, consentBorderPanel, null, this);
		// Made read-only after creation, so the shown version is always either the saved one or
		// the default.
		versionTextField.setEditable(false);
		
		// A saved non-empty date replaces today's; an empty saved value keeps today's date.
		String consentDate = mediPlanXmlNode == null ? null : 
			(mediPlanXmlNode.selectSingleNode("./Einwilligungsdatum") != null ? mediPlanXmlNode.selectSingleNode("./Einwilligungsdatum").getStringValue() : null);
		if (consentDate != null && !consentDate.isEmpty()){
			datum = consentDate;
		}
		
		JTextField dateTextField = this.addGridBagRow("Einwilligungsdatum", "Pflichtfeld / maximal 45 Zeichen", "Einwilligungsdatum", consentNode, consentContainer, gridBagConstraints, datum, 45, consentBorderPanel, null, this);
		// Read-only like the version, so the date is never typed in by hand.
		dateTextField.setEditable(false);
		// Kept in the field so setFocus can place the cursor on the first editable consent value.
		doctorFirstNameTextField = this.addGridBagRow("Vorname des Arztes", "Pflichtfeld / maximal 45 Zeichen", "Vorname", consentNode, consentContainer, gridBagConstraints, doctorFirstName, 45, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("Vorname des Arztes", "Es muss ein Vorname für den Arzt eingetragen werden.")
				});
		this.addGridBagRow("Nachname des Arztes", "Pflichtfeld / maximal 45 Zeichen", "Nachname", consentNode, consentContainer, gridBagConstraints, doctorLastName, 45, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("Nachname des Arztes", "Es muss ein Nachname für den Arzt eingetragen werden.")
				});
		this.addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", consentNode, consentContainer, gridBagConstraints, officeStreet, 45, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("Straße", "Es muss eine Straße eingetragen werden.")
				});
		this.addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", consentNode, consentContainer, gridBagConstraints, officeHouseNumber, 9, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("Hausnummer", "Es muss eine Hausnummer eingetragen werden.")
				});
		this.addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", consentNode, consentContainer, gridBagConstraints, officeZipCode, 10, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("PLZ", "Es muss eine Postleitzahl eingetragen werden.")
				});
		this.addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", consentNode, consentContainer, gridBagConstraints, officeCity, 40, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("Ort", "Es muss ein Ort eingetragen werden.")
				});
		this.addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", consentNode, consentContainer, gridBagConstraints, officeResidenceCountryCode, 3, consentBorderPanel, null, this, 
				new ValidatorInterface[] {
						new RequiredValidator("Wohnsitzländercode", "Es muss ein Wohnsitzländercode eingetragen werden.")
				});
		
		// Called once, after every row of both sections has been added to the shared node.
		NodeService.addNodeToSort(consentNode);
		
	}

	public void setFocus() {
		// requestFocusInWindow only asks for focus, and it can be refused while the form is not
		// yet displayable.
		doctorFirstNameTextField.requestFocusInWindow();
	}
	
	/**
	 * Returns the string value of the first node matching xpath below parent; both a null parent
	 * and no match give null, so callers never see an exception for a missing element.
	 */
	private static String selectValue(Node parent, String xpath) {
		if (parent == null) {
			return null;
		}
		Node child = parent.selectSingleNode(xpath);
		return child == null ? null : child.getStringValue();
	}
	
}
