/*
 * Builds the form for the emergency record's diagnoses as a grid of up to 20 bordered panels, four
 * per row, each editing one diagnosis: code, text, time, certainty, side localisation and code
 * system with its version. Existing diagnoses are loaded from the template document when the form
 * is built, and the '+' button adds empty panels. Every panel creates a diagnosis data node under
 * the first root node, with child nodes for its fields, and shares one validation listener among
 * all its fields. A transfer button on each panel fetches the patient's recorded diagnoses from
 * the backend. Rows the user picks fill the current panel and any further panels that are created
 * for them. Removing a panel renumbers and re-lays out the panels that remain.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.MultipleSelectTableDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * This class writes the data fields =Befunddaten into the node data fields.
 * All {@code Diagnose} belonging to this class are written to the {@code xml}.
 */
public class DiagnosesForm extends Form {
	/**
	 * Number of diagnosis panels currently shown; it drives the heading numbers, the grid cell of
	 * the next panel and the limit of 20 at which the '+' button is disabled.
	 */
	private int diagnosesCount = 0;
	/**
	 * Grid column and row of the panel placed last, derived from diagnosesCount; row 0 holds the
	 * heading, so diagnosis panels start in row 1.
	 */
	private int newDiagnosisColumn = 0;
	private int newDiagnosisRow = 0;
	/**
	 * Panels in display order; removeDiagnosis rebuilds the layout and the numbering from this
	 * order.
	 */
	private final ArrayList<DiagnosisPanel> diagnosisPanels = new ArrayList<DiagnosisPanel>();
	private JPanel mainContainer;
	/**
	 * Shared constraints object for mainContainer, mutated before each add so every panel lands in
	 * its computed cell.
	 */
	private GridBagConstraints mainGridBagConstraints;
	private JButton addDiagnosisButton;
	/**
	 * Text area of the panel numbered 1; setFocus and the remove action send focus here, and
	 * removeDiagnosis reassigns it after renumbering.
	 */
	private NoTabTextArea firstTextField;
	
	/**
	 * Creates the form and builds its UI elements.
	 * 
	 * @param evaClient The client instance
	 * @param nodes The root nodes of this form
	 * @param document The document beeing the template
	 * @param sidebar The sidebar holding this form
	 * @param sidebarButton The Button get here to be able to highlight 
	 * the corresponding field in the sidebar in case of an error
	 */
	public DiagnosesForm(
			EVAClientInterface evaClient, 
			ArrayList<DataTransferObject> nodes,
			Document document, 
			Sidebar sidebar, 
			JideButton sidebarButton) {
		// The ID is set and init() is run only after the superclass has stored the nodes, document
		// and sidebar that init() reads.
		super(evaClient, document, nodes, sidebar, sidebarButton);
		setID(Sidebar.DIAGNOSES_FORM);
		this.init();
		revalidate();
	}

	/**
	 * This method initiates the UI elements of this form.
	 */
	private void init() {
		mainContainer = new JPanel(new GridBagLayout());
		this.add(mainContainer);

		// The heading spans three columns of row 0, and gridwidth is reset to 1 afterwards so each
		// diagnosis panel takes a single cell.
		mainGridBagConstraints = new GridBagConstraints();
		mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainGridBagConstraints.gridx = 0;
		mainGridBagConstraints.gridy = 0;
		mainGridBagConstraints.gridwidth = 3;
		final var headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mainContainer.add(headingContainer, mainGridBagConstraints);
		mainGridBagConstraints.gridwidth = 1;

		final var heading = new JLabel("<html><b>Diagnose hinzufügen</b></html>");
		headingContainer.add(heading);
		addDiagnosisButton = new JButton("+");
		headingContainer.add(addDiagnosisButton);
		if (diagnosesCount >= 20) {
			addDiagnosisButton.setEnabled(false);
		}
		/*
		 * This listener reacts to a click on the '+' plus button add a new block to fill out.
		 */
		addDiagnosisButton.addActionListener(addEvent -> {
			// A fresh panel with no XML and no transferred row, which takes focus in its text
			// area; the sidebar is then asked to revalidate the form's fields.
			addDiagnosis(null, true, null);
			sidebar.revalidateEmergencyDataFormFields();
			revalidate();
			if (diagnosesCount >= 20) {
				addDiagnosisButton.setEnabled(false);
			}
		});
		addDiagnosisButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
		addDiagnosisButton.setMnemonic(KeyEvent.VK_PLUS);

		// Diagnoses already stored in the template are found under the NFD_Befunddaten element;
		// with no document or no such element the list stays empty and the form starts with no
		// panels.
		Node indicationXmlNode = null;
		if (document != null) {
			indicationXmlNode = document.selectSingleNode(".//NFD_Befunddaten");
		}
		List<Node> diagnosisXmlNodes = new ArrayList<Node>();
		if (indicationXmlNode != null) {
			diagnosisXmlNodes = indicationXmlNode.selectNodes(".//Diagnosen");
		}

		if (!diagnosisXmlNodes.isEmpty()) {
			for (Node node : diagnosisXmlNodes) {
				// Panels for stored diagnoses are built without moving focus and are filled from
				// their XML node.
				addDiagnosis(node, false, null);
			}
		}
		if (diagnosesCount >= 20) {
			addDiagnosisButton.setEnabled(false);
		}
	}
	
	/**
	 * This method adds a Diagnosis, including the necessary GUI elements
	 * to the form and also during initialization of the form.
	 * 
	 * @param diagnosisXmlNode An {@code XML} {@code node}
	 * @param resetFocus Tells if the focus should get reset
	 * @param selectedRowToTransmit The selected row to transmit
	 */
	private void addDiagnosis(
			Node diagnosisXmlNode, 
			boolean resetFocus,
			Object[] selectedRowToTransmit) {

		// One listener per diagnosis is shared by its data nodes and input components; the remove
		// action later asks it whether anything is filled in and which components to unregister.
		var decideValidationDocumentListener = new DecideValidationDocumentListener();
		initializeNewContainer(decideValidationDocumentListener, false);
		// The count is incremented before it is used, so the new panel gets a 1-based number equal
		// to the new count.
		diagnosesCount++;

		final var borderPanel = new JPanel();
		final var borderBoxLayout = new BoxLayout(borderPanel, BoxLayout.Y_AXIS);
		borderPanel.setBorder(BorderFactory.createEtchedBorder());
		borderPanel.setLayout(borderBoxLayout);

		final var diagnosisContainer = new JPanel();
		final var diagnosisBoxLayout = new BoxLayout(diagnosisContainer, BoxLayout.Y_AXIS);
		diagnosisContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		diagnosisContainer.setLayout(diagnosisBoxLayout);
		borderPanel.add(diagnosisContainer);

		// Four panels per row: for the sixth panel (6 - 1) % 4 = 1 and (6 - 1) / 4 + 1 = 2, so it
		// goes to column 1 of row 2.
		newDiagnosisColumn = (diagnosesCount - 1) % 4;
		newDiagnosisRow = ((diagnosesCount - 1) / 4) + 1;
		mainGridBagConstraints.gridx = newDiagnosisColumn;
		mainGridBagConstraints.gridy = newDiagnosisRow;
		mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainContainer.add(borderPanel, mainGridBagConstraints);

		final var diagnosisHeadingContainer = new JPanel(new BorderLayout());
		diagnosisContainer.add(diagnosisHeadingContainer);

		final var diagnosisHeading = new JLabel("<html><b>Diagnose " + diagnosesCount + "</b></html>");
		final var diagnosisPanel = new DiagnosisPanel();
		diagnosisPanel.setPanel(borderPanel);
		diagnosisPanel.setHeading(diagnosisHeading);
		// The stored index is what the confirmation message shows, and removeDiagnosis rewrites it
		// when panels are renumbered.
		diagnosisPanel.setIndex(diagnosesCount);
		diagnosisPanels.add(diagnosisPanel);

		diagnosisHeadingContainer.add(diagnosisHeading, BorderLayout.WEST);
		
		final var removeButton = new JButton("-");
		removeButton.addFocusListener(new HighlightContainerFocusListener(borderPanel));
		removeButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
		
		diagnosisHeadingContainer.add(removeButton, BorderLayout.EAST);
		removeButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

		final var diagnosisDataGridBag = new JPanel(new GridBagLayout());
		diagnosisContainer.add(diagnosisDataGridBag);

		final var diagnosisDataGridBagConstraints = new GridBagConstraints();
		diagnosisDataGridBagConstraints.anchor = GridBagConstraints.WEST;

		diagnosisDataGridBagConstraints.gridy = 0;
		diagnosisDataGridBagConstraints.gridx = 0;

		diagnosisDataGridBagConstraints.fill = GridBagConstraints.BOTH;

		/** {@code Diagnose} */
		final var diagnosisNode = new DataTransferObject("ns2:Diagnosen", decideValidationDocumentListener, this);
		// The diagnosis node is attached to the first root node, so the form needs at least one
		// root node; the remove action detaches this same node again.
		nodes.get(0).addChild(diagnosisNode);
		
		// Validators of this panel are collected so the remove action can unregister exactly these
		// validators.
		ArrayList<ValidatorInterface> validators = new ArrayList<>();
		var diagnosisFields = new DiagnosisFields();

		/* {@code Diagnose_Code} */
		final var checkForCodeValidator = new CheckForCodeValidator("Code-System", "Wenn für eine Diagnose ein Code angegeben ist, so muss auch ein Code-System angegeben werden.");
		validators.add(checkForCodeValidator);
		
		// Null when the diagnosis is new or its XML has no Diagnose_Code element.
		String textCode = diagnosisXmlNode == null ?
				null
					: (diagnosisXmlNode.selectSingleNode(".//Diagnose_Code") != null) ?
							diagnosisXmlNode.selectSingleNode(".//Diagnose_Code").getStringValue() : null;

		final var codeTextField = addGridBagRow(
			"Code", 
			"Maximal 10 Zeichen", 
			"ns2:Diagnose_Code", 
			diagnosisNode, 
			diagnosisDataGridBag, 
			diagnosisDataGridBagConstraints, 
			textCode, 
			10, 
			borderPanel, 
			removeButton, 
			this,
			checkForCodeValidator);
		// The code field is not editable by the user; text reaches it from the stored XML or from
		// a diagnosis transfer.
		codeTextField.setEnabled(false);
		diagnosisFields.setCodeTextField(codeTextField);

		final var textAreaLabel = new JLabel("Text:");
		diagnosisDataGridBag.add(textAreaLabel, diagnosisDataGridBagConstraints);
		diagnosisDataGridBagConstraints.gridy++;

		// Eight rows by twenty columns, wrapped by words below; it also becomes the panel's focus
		// target.
		final var textArea = new NoTabTextArea(8, 20);
		decideValidationDocumentListener.addComponent(textArea, null);
		textArea.getDocument().addDocumentListener(decideValidationDocumentListener);
		publishComponentForIsFilled(textArea);
		/*
		 * This listener looks for losing or gaining focus to highlight the container
		 */
		textArea.addFocusListener(new HighlightContainerFocusListener(borderPanel));
		textArea.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
		textArea.addFocusListener(new RegainFocusFocusListener());
		// While the code field holds any text the free-text area is disabled. It is evaluated once
		// right away so that a code already loaded from XML disables the text area before any
		// document event fires.
		var disableTextTextFieldDocumentListener = new DisableTextTextFieldDocumentListener(codeTextField, textArea);
		codeTextField.getDocument().addDocumentListener(disableTextTextFieldDocumentListener);
		disableTextTextFieldDocumentListener.evaluate();
		
		diagnosisPanel.setFirstTextField(textArea);
		// Only the first panel's text area is remembered form-wide; later panels do not replace
		// it.
		if (diagnosesCount == 1) {
			firstTextField = textArea;
		}
		
		textArea.setLineWrap(true);

		Node textXmlNode = null;
		if (diagnosisXmlNode != null) {
			textXmlNode = diagnosisXmlNode.selectSingleNode(".//Diagnose_Text");
		}
		if (textXmlNode != null) {
			textArea.setText(textXmlNode.getStringValue());
		}
		textArea.setToolTipText("Pflichtfeld / maximal 255 Zeichen");
		textArea.addKeyListener(new MaxLengthKeyAdapter(255));

		/* {@code Diagnose_Text} */
		final var textNode = new DataTransferObject("ns2:Diagnose_Text", decideValidationDocumentListener, this);
		textNode.setFormElement(textArea);
		diagnosisNode.addChild(textNode);

		// The text area spans both the label and the value column; gridwidth goes back to 1 after
		// it is added.
		diagnosisDataGridBagConstraints.gridwidth = 2;
		/*
		 * The {@code Required} validator check if this field is filled in
		 */
		final var textRequiredValidator = new RequiredValidator("Text (Diagnose " + diagnosesCount + ")", "Es muss ein Text für die Diagnose eingetragen werden.");
		validators.add(textRequiredValidator);
		
		publishValidatorForTextArea(textArea, textAreaLabel, textRequiredValidator);
		diagnosisDataGridBag.add(textArea, diagnosisDataGridBagConstraints);
		diagnosisDataGridBagConstraints.gridy++;

		diagnosisDataGridBagConstraints.gridwidth = 1;
		
		diagnosisFields.setTextArea(textArea);

		// A panel with nothing filled in is removed without asking. Otherwise a yes/no dialog is
		// shown and removal proceeds only when it returns "2"; any other answer just returns focus
		// to the component that had it.
		removeButton.addActionListener(e -> {
			String answer = null;
			if (decideValidationDocumentListener.getIsFilledInContainer()) {
				final var message = "Möchten Sie die Diagnose " + diagnosisPanel.getIndex() + " wirklich entfernen?";
				answer = EvaJnaDialog.getInstance(evaClient)
						.showDialog(null, null, "Notfalldatenmanagement", "Diagnose entfernen", message, "1", false,
								null);
			}
			if (answer == null || answer.equals("2")) {
				// The node and panel go first, then this panel's validators and filled-state
				// components are unregistered, so the form no longer checks or counts fields that
				// are gone.
				removeDiagnosis(diagnosisNode, diagnosisPanel);

				for (ValidatorInterface validator : validators) {
					removeFieldToValidate(validator);
				}

				for (JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
					removeComponentForIsFilled(component);
				}
				
				ErrorList.clear();
				sidebar.revalidateEmergencyDataFormFields();
				revalidate();
				// Removal always brings the count below 20 again, so the '+' button is re-enabled.
				if (diagnosesCount < 20) {
					addDiagnosisButton.setEnabled(true);
				}
				// Focus is moved after the current event has been handled: with no panels left the
				// sidebar button font is reset and the '+' button gets focus, otherwise the first
				// panel's text area does.
				SwingUtilities.invokeLater(() -> {
					if (diagnosesCount == 0) {
						sidebarButton.setFont(FontProvider.getInstance().getFont14());
						addDiagnosisButton.requestFocusInWindow();
					} else {
						firstTextField.requestFocusInWindow();
					}
				});
			} else {
				SwingUtilities.invokeLater(() -> {
					currentlyFocusedComponent.requestFocusInWindow();
				});
			}
		});

		// Null when the diagnosis is new or has no Diagnose_Zeitpunkt element; this row is created
		// without a validator.
		String timeText = diagnosisXmlNode == null ?
				null
					: (diagnosisXmlNode.selectSingleNode(".//Diagnose_Zeitpunkt") != null) ? 
							diagnosisXmlNode.selectSingleNode(".//Diagnose_Zeitpunkt").getStringValue() : null;

		final var timeTextField = addGridBagRow(
			"Zeitpunkt der Diagnose", 
			"Maximal 15 Zeichen", 
			"ns2:Diagnose_Zeitpunkt", 
			diagnosisNode, 
			diagnosisDataGridBag, 
			diagnosisDataGridBagConstraints, 
			timeText, 
			15, 
			borderPanel, 
			removeButton, 
			this);
		diagnosisFields.setTimeTextField(timeTextField);

		/* {@code Diagnosesicherheit} */
		final var diagnosisCertaintyLabel = new JLabel("Diagnosesicherheit");
		diagnosisDataGridBag.add(diagnosisCertaintyLabel, diagnosisDataGridBagConstraints);

		// Label in column 0, dropdown in column 1; afterwards the column goes back to 0 and the
		// row advances for the next field.
		diagnosisDataGridBagConstraints.gridx++;
		// The item strings must match the certainty letters that parseIcdCode extracts, or
		// setSelectedItem leaves the selection as it is.
		final var diagnosisCertainties = new String[] { "keine", "A", "G", "V", "Z" };
		final var diagnosisCertaintyDropdown = new JComboBox(diagnosisCertainties);
		diagnosisCertaintyDropdown.addFocusListener(new HighlightContainerFocusListener(borderPanel));
		diagnosisCertaintyDropdown.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
		diagnosisCertaintyDropdown.addFocusListener(new RegainFocusFocusListener());
		publishComponentForIsFilled(diagnosisCertaintyDropdown);

		decideValidationDocumentListener.addComponent(diagnosisCertaintyDropdown, null);
		diagnosisDataGridBag.add(diagnosisCertaintyDropdown, diagnosisDataGridBagConstraints);

		diagnosisDataGridBagConstraints.gridx = 0;
		diagnosisDataGridBagConstraints.gridy++;

		final var diagnosisCertaintyNode = new DataTransferObject("ns2:Diagnosesicherheit", decideValidationDocumentListener, this);
		diagnosisCertaintyNode.setFormElement(diagnosisCertaintyDropdown);
		diagnosisNode.addChild(diagnosisCertaintyNode);

		Node diagnosisCertaintyXmlNode = null;
		if (diagnosisXmlNode != null) {
			diagnosisCertaintyXmlNode = diagnosisXmlNode.selectSingleNode(".//Diagnosesicherheit");
		}
		// An element present but empty maps to "keine"; a missing element leaves the dropdown at
		// its first item, which is also "keine".
		if (diagnosisCertaintyXmlNode != null) {
			String valueFromXml = diagnosisCertaintyXmlNode.getStringValue();
			var selectedString = valueFromXml;
			if (valueFromXml.isEmpty()) {
				selectedString = "keine";
			}
			diagnosisCertaintyDropdown.setSelectedItem(selectedString);
		}
		diagnosisFields.setCertaintyComboBox(diagnosisCertaintyDropdown);

		/* {@code  Seitenlokalisation} */
		final var localisationLabel = new JLabel("Seitenlokalisation");
		diagnosisDataGridBag.add(localisationLabel, diagnosisDataGridBagConstraints);

		diagnosisDataGridBagConstraints.gridx++;
		// These letters must match the localisation letters that parseIcdCode extracts.
		final var localisations = new String[] { "keine", "L", "R", "B" };
		final var localisationDropdown = new JComboBox(localisations);
		localisationDropdown.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
		localisationDropdown.addFocusListener(new RegainFocusFocusListener());
		localisationDropdown.addFocusListener(new HighlightContainerFocusListener(borderPanel));
		publishComponentForIsFilled(localisationDropdown);

		decideValidationDocumentListener.addComponent(localisationDropdown, null);
		diagnosisDataGridBag.add(localisationDropdown, diagnosisDataGridBagConstraints);

		diagnosisDataGridBagConstraints.gridx = 0;
		diagnosisDataGridBagConstraints.gridy++;

		final var localisationNode = new DataTransferObject("ns2:Seitenlokalisation", decideValidationDocumentListener, this);
		localisationNode.setFormElement(localisationDropdown);
		diagnosisNode.addChild(localisationNode);

		Node localisationXmlNode = null;
		if (diagnosisXmlNode != null) {
			localisationXmlNode = diagnosisXmlNode.selectSingleNode(".//Seitenlokalisation");
		}
		if (localisationXmlNode != null) {
			String valueFromXml = localisationXmlNode.getStringValue();
			var selectedString = valueFromXml;
			if (valueFromXml.isEmpty()) {
				selectedString = "keine";
			}
			localisationDropdown.setSelectedItem(selectedString);
		}
		diagnosisFields.setLocalisationComboBox(localisationDropdown);

		/* {@code Diagnose_Code_System} */
		final var diagnosisCodeSystemNode = new DataTransferObject("ns2:Diagnose_Code_System", decideValidationDocumentListener, this);
		diagnosisNode.addChild(diagnosisCodeSystemNode);

		Node diagnosisCodeSystemXmlNode = null;
		if (diagnosisXmlNode != null) {
			diagnosisCodeSystemXmlNode = diagnosisXmlNode.selectSingleNode(".//Diagnose_Code_System");
		}

		// The code system identifier is read from a child of Diagnose_Code_System, so both
		// elements must exist for a stored value to appear.
		String codeSystemText = diagnosisCodeSystemXmlNode == null ?
				null
					: (diagnosisCodeSystemXmlNode.selectSingleNode(".//Kennzeichen_Code_System") != null) ? 
							diagnosisCodeSystemXmlNode.selectSingleNode(".//Kennzeichen_Code_System").getStringValue() : null;
		/* {@code Kennzeichen_Code_System} */
		final var codeSystemTextField = addGridBagRow(
			"Codesystem", 
			"Maximal 15 Zeichen", 
			"ns2:Kennzeichen_Code_System", 
			diagnosisCodeSystemNode, 
			diagnosisDataGridBag, 
			diagnosisDataGridBagConstraints, 
			codeSystemText, 
			15, 
			borderPanel, 
			removeButton, 
			this,
			checkForCodeValidator);
		diagnosisFields.setCodeSystemTextField(codeSystemTextField);

		/*
		 * addGridBagRow (only rows with a single sub item) automatically creates a
		 * node, in this case we manually create an attribute instead:
		 */
		final var codeSystemVersionTextField = new JTextField();
		codeSystemVersionTextField.addFocusListener(new HighlightContainerFocusListener(borderPanel));
		codeSystemVersionTextField.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
		codeSystemVersionTextField.addFocusListener(new RegainFocusFocusListener());

		// The version is read from the DC_Version attribute of the stored code system element and
		// is only written into the field when it is non-empty.
		String codeSystemVersionText = diagnosisCodeSystemXmlNode == null ?
				null
					: (diagnosisCodeSystemXmlNode.selectSingleNode(".//@DC_Version") != null) ? 
							diagnosisCodeSystemXmlNode.selectSingleNode(".//@DC_Version").getStringValue() : null;

		if (codeSystemVersionText != null && !codeSystemVersionText.isEmpty()) {
			codeSystemVersionTextField.setText(codeSystemVersionText);
		}

		diagnosisCodeSystemNode.addAttribute("DC_Version", codeSystemVersionTextField);
		// The validator gets both fields only now, because the code system field is created after
		// the validator was handed to the code row.
		checkForCodeValidator.setCodeTextField(codeTextField);
		checkForCodeValidator.setCodeSystemTextField(codeSystemTextField);

		// The filler panel receives only this diagnosis node, so whatever it adds ends up inside
		// this diagnosis.
		final var nodesForFiller = new ArrayList<DataTransferObject>();
		nodesForFiller.add(diagnosisNode);
		
		final var diagnosisTransferButton = new JButton("Diagnoseübernahme");
		diagnosisTransferButton.setMnemonic(KeyEvent.VK_E);
		diagnosisTransferButton.addFocusListener(new HighlightContainerFocusListener(borderPanel));
		diagnosisTransferButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
		diagnosisTransferButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
		diagnosisContainer.add(diagnosisTransferButton);
		
		FillerPanel fillerPanel = new FillerPanel(
				evaClient,
				document,
				nodesForFiller,
				sidebarButton,
				sidebar,
				diagnosisXmlNode,
				this,
				decideValidationDocumentListener);
		diagnosisContainer.add(fillerPanel);
		// Heading, focus container and minus button are handed over before build() is called.
		fillerPanel.setContainerHeading(diagnosisHeading);
		fillerPanel.setFocusContainer(borderPanel);
		fillerPanel.setMinusButton(removeButton);
		fillerPanel.build();
		
		diagnosisTransferButton.addActionListener(e -> {
			String diagnosesOfPatient = null;
			try {
				// The patient's diagnoses are fetched by a backend call built by MumpsHelper with
				// the patient ID as its argument.
				diagnosesOfPatient = evaClient.getEVAConnector()
						.executeCommand(
								evaClient.getUCI(), 
								MumpsHelper.buildMumpsCall(
										"W $$getDiagnosesOf^TIVER05", 
										new Object[] { evaClient.getPatientID() }
										));
			} catch (RemoteException | MumpsExecuteException ex) {
				// A failed call is only logged, and the click then has no further effect.
				TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Diagnosen aus der Datenbank", null, false);
				return;
			}
			if (diagnosesOfPatient == null) {
				TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Diagnosen aus der Datenbank", null, false);
				return;
			}
			// An empty answer means the patient has no recorded diagnoses, which is reported in a
			// dialog.
			if (diagnosesOfPatient.isEmpty()) {
				EvaOkDialog.getInstance(evaClient).showDialog(
						null, null, 0,
						"Notfalldatenmanagement", 
						"Diagnoseübernahme nicht möglich", 
						"Die Diagnoseübernahme ist nicht möglich, da für den Patienten bisher keine Diagnosen gestellt wurden"
						);
				return;
			}
			// Records are separated by "##" and fields by "$&". The limit -1 keeps trailing empty
			// fields so indexes stay stable, and each record must have at least four fields.
			final String[] diagnoses = diagnosesOfPatient.split("##");
			Object[][] rows = new Object[diagnoses.length][5];
			
			int rowIterator = 0;
			for (String diagnosis : diagnoses) {
				final String[] diagnosisData = diagnosis.split("\\$&", -1);
				// Column 0 starts at 0 for the selection column. Date, type, ICD code and remark
				// come from fields 0, 1, 3 and 2, so the ICD code sits at table index 3 and the
				// remark at index 4.
				rows[rowIterator][0] = 0;
				rows[rowIterator][1] = diagnosisData[0];
				rows[rowIterator][2] = diagnosisData[1];
				rows[rowIterator][3] = diagnosisData[3];
				rows[rowIterator][4] = diagnosisData[2];
				rowIterator++;
			}
			
			// For example, with 3 panels it passes 18: the first selected row refills this panel
			// and every further row adds a panel, so 18 rows would end at 20 panels.
			var tableDialog = new MultipleSelectTableDialog(evaClient, 21 - diagnosesCount);
			final var columnNames = new String[] { "", "Datum", "Typ", "ICD-Code", "Bemerkung" };
			var selectedRows = tableDialog.build("Diagnoseübernahme: Diagnosen auswählen", columnNames, rows);
			if (selectedRows.isEmpty()) {
				SwingUtilities.invokeLater(() -> {
					currentlyFocusedComponent.requestFocusInWindow();
				});
				return;
			}
			
			// The first selected row is written into the panel whose button was clicked, through
			// the fields collected in diagnosisFields; the remark becomes the diagnosis text.
			diagnosisFields.getTimeTextField().setText(selectedRows.get(0)[1].toString());
			diagnosisFields.getTextArea().setText(selectedRows.get(0)[4].toString());
			
			ArrayList<String> parsedICDCode1 = parseIcdCode(selectedRows.get(0)[3].toString());
			
			diagnosisFields.codeTextField.setText(parsedICDCode1.get(0));
			diagnosisFields.certaintyComboBox.setSelectedItem(parsedICDCode1.get(1));
			diagnosisFields.localisationComboBox.setSelectedItem(parsedICDCode1.get(2));
			// Transferred codes get a fixed code system name, and that field is then locked so it
			// cannot diverge from the transferred code.
			diagnosisFields.codeSystemTextField.setText("ICD 10 GM 2021");
			diagnosisFields.codeSystemTextField.setEnabled(false);
			
			// Each further selected row creates a new panel through addDiagnosis, which fills it
			// from the row in the same way.
			for (int i = 1; i < selectedRows.size(); i ++) {
				addDiagnosis(null, false, selectedRows.get(i));
			}
			SwingUtilities.invokeLater(() -> {
				currentlyFocusedComponent.requestFocusInWindow();
			});
		});
		
		// Only the '+' button asks for focus; panels loaded from XML or created by a transfer
		// leave focus where it is.
		if (resetFocus) {
			textArea.requestFocusInWindow();
		}
		
		// Every input of the panel, plus its minus and transfer buttons, lets F6 trigger this
		// panel's transfer while it has focus.
		removeButton.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		diagnosisTransferButton.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		
		codeTextField.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		textArea.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		timeTextField.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		diagnosisCertaintyDropdown.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		localisationDropdown.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		codeSystemTextField.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		codeSystemVersionTextField.addFocusListener(new CallTransmissionButtonFocusListener(diagnosisTransferButton));
		
		// Same mapping as the first transferred row. The code is set before the text, so the text
		// area is already disabled when its text is written.
		if (selectedRowToTransmit != null) {
			ArrayList<String> parsedICDCode = parseIcdCode(selectedRowToTransmit[3].toString());
			
			codeTextField.setText(parsedICDCode.get(0));
			textArea.setText(selectedRowToTransmit[4].toString());
			timeTextField.setText(selectedRowToTransmit[1].toString());
			diagnosisCertaintyDropdown.setSelectedItem(parsedICDCode.get(1));
			localisationDropdown.setSelectedItem(parsedICDCode.get(2));
			codeSystemTextField.setText("ICD 10 GM 2021");
			codeSystemTextField.setEnabled(false);
		}
		
		// The root node is handed to NodeService again after each new child has been attached.
		NodeService.addNodeToSort(nodes.get(0));
	}
	
	/**
	 * Removes a {@code Diagnose} once the '-' button is clicked.
	 * All remaining panels are re-added with indices matching
	 * those of their entries in the diagnosis panel list.
	 *
	 * @param currentNode     The Current {@code DataTransferObject} beeing deleted
	 * @param panelToRemove The panelToRemove
	 */
	private void removeDiagnosis(DataTransferObject currentNode, DiagnosisPanel panelToRemove) {

		// Every panel is taken off the grid, the removed one is dropped from the list, and the
		// rest are re-added in order with fresh cells, headings and indexes. Removing panel 2 of 5
		// turns panels 3, 4 and 5 into 2, 3 and 4, and the new panel 4 lands in column 3 of row 1.
		nodes.get(0).removeChild(currentNode);

		for (DiagnosisPanel diagnosisPanel : diagnosisPanels) {
			mainContainer.remove(diagnosisPanel.getPanel());
		}

		diagnosisPanels.remove(panelToRemove);
		diagnosesCount = 0;

		for (DiagnosisPanel diagnosisPanel : diagnosisPanels) {
			diagnosesCount++;
			newDiagnosisColumn = (diagnosesCount - 1) % 4;
			newDiagnosisRow = ((diagnosesCount - 1) / 4) + 1;
			mainGridBagConstraints.gridx = newDiagnosisColumn;
			mainGridBagConstraints.gridy = newDiagnosisRow;
			mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
			mainContainer.add(diagnosisPanel.getPanel(), mainGridBagConstraints);
			diagnosisPanel.getHeading().setText("<html><b>Diagnose " + diagnosesCount + "</b></html>");
			diagnosisPanel.setIndex(diagnosesCount);
			// Whichever panel ends up first supplies the form's first text area, so focus targets
			// survive removing the panel numbered 1.
			if (diagnosesCount == 1) {
				firstTextField = diagnosisPanel.getFirstTextField();
			}
		}
		/*
		 * Update the form.
		 */
		revalidate();
		repaint();
	}
	
	/**
	 * This method parses the given ICD Code.
	 * 
	 * @param icdToken The icd token to get parsed
	 * 
	 * @return Gives back the parsed content as an ArrayList containing:
	 * 
	 * icdCode
	 * certainty
	 * localisation
	 */
	private ArrayList<String> parseIcdCode(
			String icdToken) {
		// Splits a token such as "S52.5GL" into code "S52.5", certainty "G" and localisation "L",
		// matching the dropdown letters.
		var parsedContent = new ArrayList<String>();
		
		int lengthOfToken = icdToken.length();
		
		int boundary = 0;
		// Exactly two trailing letters after letter, two digits, a dot and up to two digits give
		// boundary 2; exactly one gives 1; any other shape gives 0, and the whole token becomes
		// the code.
		if (icdToken.matches("[A-Z][0-9]{2}\\.[0-9]{0,2}[A-Z]{2}")) {
			boundary = 2;
		} else if (icdToken.matches("[A-Z][0-9]{2}\\.[0-9]{0,2}[A-Z]{1}")) {
			boundary = 1;
		}
		
		// Both parts default to a string made of two quote characters. It is not an item of either
		// dropdown, so setSelectedItem on the non-editable combo boxes leaves their selection
		// unchanged.
		String diagnosticConfidence = "\"\"";
		String diagnosticLocalisation = "\"\"";
		
		String icdCode = icdToken.substring(0, lengthOfToken - boundary);
		String rest = icdToken.substring(lengthOfToken - boundary , lengthOfToken);
		
		// One suffix letter is tested against both sets: "J45.9V" gives certainty V, "M17.1B"
		// gives localisation B, and a letter in neither set keeps both defaults. Two letters are
		// split by position without checking them.
		switch (rest.length()) {
			case 1:
				if (rest.matches("G|V|A|Z")) {
					diagnosticConfidence = rest;
				}
				if (rest.matches("B|L|R")) {
					diagnosticLocalisation = rest;
				}
				break;
			case 2:
				diagnosticConfidence = rest.substring(0, 1);
				diagnosticLocalisation = rest.substring(1, 2);
				break;
		}
		
		parsedContent.add(icdCode);
		parsedContent.add(diagnosticConfidence);
		parsedContent.add(diagnosticLocalisation);		
		
		return parsedContent;
	}
	
	/**
	 * Per-panel bookkeeping that removeDiagnosis needs to re-place, renumber and refocus a panel:
	 * its bordered container, heading label, text area and 1-based index.
	 */
	private class DiagnosisPanel {
		private JPanel panel;
		private NoTabTextArea firstTextField;
		private JLabel heading;
		private int index;
		/* Getters / Setters */
		public JPanel getPanel() {
			return panel;
		}
		public void setPanel(JPanel panel) {
			this.panel = panel;
		}
		public NoTabTextArea getFirstTextField() {
			return firstTextField;
		}
		public void setFirstTextField(NoTabTextArea firstTextField) {
			this.firstTextField = firstTextField;
		}
		public JLabel getHeading() {
			return heading;
		}
		public void setHeading(JLabel heading) {
			this.heading = heading;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
	}
	
	/**
	 * Cross-field check for one panel: an error is reported when the code field holds non-blank
	 * text while the code system field is empty. The code is trimmed but the code system is not,
	 * so a code system of only spaces counts as given.
	 */
	private class CheckForCodeValidator implements ValidatorInterface {
		private ErrorListItem error;
		private JTextField codeTextField;
		private JTextField codeSystemTextField;
		private JLabel labelOfField;
		private final String message;
		private final String fieldName;
		
		public CheckForCodeValidator(String fieldName, String message) {
			this.fieldName = fieldName;
			this.message = message;
		}

		@Override
		public void addLabelOfField(JLabel labelOfField) {
			this.labelOfField = labelOfField;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// This validator is never switched off
		}
		
		@Override
		public JLabel getLabelOfField() {
			return this.labelOfField;
		}
		
		public void setCodeTextField(JTextField codeTextField) {
			this.codeTextField = codeTextField;
		}
		
		public void setCodeSystemTextField(JTextField codeSystemTextField) {
			this.codeSystemTextField = codeSystemTextField;
		}

		@Override
		public boolean evaluate(JComponent fieldToEvaluate) {
			// The error item is created once and reused, so repeated evaluations update one entry
			// instead of adding duplicates to ErrorList.
			if (error == null) {
				error = new ErrorListItem();
			}
			boolean errorOccurs = false;
			if (codeTextField != null && codeSystemTextField != null) {
				if (!codeTextField.getText().trim().isEmpty() && codeSystemTextField.getText().isEmpty()) {
					errorOccurs = true;
				}
			}
			if (errorOccurs) {
				if (!ErrorList.has(error)) {
					ErrorList.add(error);
				}
				error.setFieldName(fieldName);
				error.setMessage(message);
				// labelOfField must have been set through addLabelOfField before evaluate runs.
				// True means an error, and then the label turns red.
				labelOfField.setForeground(Color.RED);
				return true;
			} else {
				// On success the item is withdrawn and the label colour goes back to default by
				// setting it to null.
				if (ErrorList.has(error)) {
					ErrorList.remove(error);
				}
				labelOfField.setForeground(null);
				return false;
			}
		}

		@Override
		public void removeFromErrorList() {
			if (ErrorList.has(error)) {
				ErrorList.remove(error);
			}
			labelOfField.setForeground(null);
		}
		
	}
	
	/**
	 * Holds the inputs of one panel so the transfer action can write the first selected row into
	 * them.
	 */
	private class DiagnosisFields {
		private JTextField timeTextField;
		private JTextArea textArea;
		private JTextField codeTextField;
		private JComboBox certaintyComboBox;
		private JComboBox localisationComboBox;
		private JTextField versionCodeSystem;
		private JTextField codeSystemTextField;
		
		public JTextField getTimeTextField() {
			return timeTextField;
		}
		public void setTimeTextField(JTextField timeTextField) {
			this.timeTextField = timeTextField;
		}
		public JTextArea getTextArea() {
			return textArea;
		}
		public void setTextArea(JTextArea textArea) {
			this.textArea = textArea;
		}
		public JTextField getCodeTextField() {
			return codeTextField;
		}
		public void setCodeTextField(JTextField codeTextField) {
			this.codeTextField = codeTextField;
		}
		public JComboBox getCertaintyComboBox() {
			return certaintyComboBox;
		}
		public void setCertaintyComboBox(JComboBox certaintyComboBox) {
			this.certaintyComboBox = certaintyComboBox;
		}
		public JComboBox getLocalisationComboBox() {
			return localisationComboBox;
		}
		public void setLocalisationComboBox(JComboBox localisationComboBox) {
			this.localisationComboBox = localisationComboBox;
		}
		public JTextField getVersionCodeSystem() {
			return versionCodeSystem;
		}
		public void setVersionCodeSystem(JTextField versionCodeSystem) {
			this.versionCodeSystem = versionCodeSystem;
		}
		public JTextField getCodeSystemTextField() {
			return codeSystemTextField;
		}
		public void setCodeSystemTextField(JTextField codeSystemTextField) {
			this.codeSystemTextField = codeSystemTextField;
		}
	}

	@Override
	public void setFocus() {
		// With at least one panel the first panel's text area gets focus, otherwise the '+' button
		// does.
		if (diagnosesCount > 0) {
			firstTextField.requestFocusInWindow();
		} else {
			addDiagnosisButton.requestFocusInWindow();
		}
	}
	
	/**
	 * Each instance owns a single key listener and adds it on focus gain and removes it on focus
	 * loss, so F6 only acts on the panel whose field has focus.
	 */
	private class CallTransmissionButtonFocusListener implements FocusListener {
		private final KeyListener keyListener;

		public CallTransmissionButtonFocusListener(JButton transmissionButton) {
			this.keyListener = new CallTransmissionButtonKeyListener(transmissionButton);
		}
		
		@Override
		public void focusGained(FocusEvent e) {
			((JComponent) e.getSource()).addKeyListener(this.keyListener);
		}

		@Override
		public void focusLost(FocusEvent e) {
			((JComponent) e.getSource()).removeKeyListener(this.keyListener);
		}
		
	}
	
	private class CallTransmissionButtonKeyListener implements KeyListener {
		private final JButton transmissionButton;

		public CallTransmissionButtonKeyListener(JButton transmissionButton) {
			this.transmissionButton = transmissionButton;
		}
		
		@Override
		public void keyTyped(KeyEvent e) {
			// Nothing to do
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// F6 clicks the transfer button programmatically, which runs its action listener just
			// like a mouse click.
			if (e.getKeyCode() == KeyEvent.VK_F6) {
				transmissionButton.doClick();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Nothing to do
		}
		
	}
	
	private class DisableTextTextFieldDocumentListener implements DocumentListener {
		private final JTextField codeTextField;
		private final NoTabTextArea textTextArea;

		public DisableTextTextFieldDocumentListener(JTextField codeTextField, NoTabTextArea textTextArea) {
			this.codeTextField = codeTextField;
			this.textTextArea = textTextArea;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			evaluate();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			evaluate();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			evaluate();
		}
		
		/**
		 * Any text in the code field, even spaces, disables the text area; clearing the code field
		 * enables it again.
		 */
		private void evaluate() {
			if (!codeTextField.getText().isEmpty()) {
				textTextArea.setEnabled(false);
			} else {
				textTextArea.setEnabled(true);
			}
		}
		
	}
}
