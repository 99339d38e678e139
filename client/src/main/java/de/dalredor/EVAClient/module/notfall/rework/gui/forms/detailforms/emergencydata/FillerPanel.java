package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.EvaluatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidateDocumentListener;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Select the filler which put the information on the emergency card
 */
public class FillerPanel extends Form {

    private String type;
    private Profile profile;
    private JTextField nameTextField = new JTextField();
    private JTextField areaTextField = new JTextField();
    private JTextField locationTextField = new JTextField();
    private final Node parentXmlNode;
    private DataTransferObject childNode;
    private Node fillerXmlNode;
    private final Form parentForm;
    private JPanel dataContainer;
    private JPanel focusContainer = null;
    private JButton minusButton = null;

    private final DecideValidationDocumentListener decideValidationDocumentListener;
    private final DecideToParseDocumentListener decideToParseDocumentListener;
    private final IsParentPanelFilledEvaluator isParentPanelFilledEvaluator = new IsParentPanelFilledEvaluator();
    private JLabel heading = null;
    private JRadioButton doctorRadioButton;
    private JRadioButton institutionRadioButton;
    private boolean firstStart = true;

    private boolean setLayoutForMedications = false;
    private int textFieldWidth;
    private int labelWidth;

    public FillerPanel(EVAClientInterface evaClient, Document xmlMainDoc, ArrayList<DataTransferObject> nodes, JideButton sideBarButton, Sidebar sidebar, Node parentXmlNode, Form parentForm, DecideValidationDocumentListener decideValidationDocumentListener) {
        super(evaClient, xmlMainDoc, nodes, sidebar, sideBarButton);

        this.parentXmlNode = parentXmlNode;
        this.parentForm = parentForm;
        this.decideValidationDocumentListener = decideValidationDocumentListener;
        this.decideToParseDocumentListener = new DecideToParseDocumentListener();

        setRespectFontSizeFactor(false);

        setIsFillerPanel(true);
    }

    /**
     * Builds the panel contents.
     */
    public void build() {

        init();
    }

    private void init() {

        //Set main layout
        BoxLayout mainLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(mainLayout);

        //Calculate label width so diagnostics form looks as it should
        int maxLabelWidth;

        // setLayoutForMedications and both widths are read only here and in the render methods, so
        // setLayoutForMedications(int, int) has to be called before build() to take effect.
        if (!setLayoutForMedications) {

            // The longest label of either layout, plus a trailing space as padding, sets one
            // column width, so doctor and institution rows line up the same.
            maxLabelWidth = getFontMetrics(getFont()).stringWidth("Name der Institution ");
        } else {

            // The medications layout takes both column widths from setLayoutForMedications instead
            // of measuring the labels.
            setTextFieldColumnWidth(textFieldWidth);
            maxLabelWidth = labelWidth;
        }

        //Set label width
        setLabelColumnWidth(maxLabelWidth);

        if (!setLayoutForMedications) {

            //Add separator
            add(Box.createVerticalStrut(10));
            add(new JSeparator());
        }

        //Container for the filler heading
        final JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        add(headingContainer);

        //Add heading
        final JLabel fillerHeading = new JLabel("<html><b>Eingetragen von</b></html>");
        headingContainer.add(fillerHeading);

        //Add container for the option panes
        final JPanel radioGroupContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        add(radioGroupContainer);

        //Add radio group
        ButtonGroup fillerTypeButtonGroup = new ButtonGroup();
        doctorRadioButton = new JRadioButton("Arzt");

        // focusContainer must be set before build() for the radio buttons to get the highlight
        // listener. The fields receive it through addGridBagRow.
        if (focusContainer != null) {

            doctorRadioButton.addFocusListener(new HighlightContainerFocusListener(focusContainer));
        }

        doctorRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() != ItemEvent.SELECTED) {

                    //Do nothing
                    return;
                }

                renderDoctorData();

                revalidate();

            }
        });

        fillerTypeButtonGroup.add(doctorRadioButton);

        radioGroupContainer.add(doctorRadioButton);
        institutionRadioButton = new JRadioButton("Institution");

        if (focusContainer != null) {

            institutionRadioButton.addFocusListener(new HighlightContainerFocusListener(focusContainer));
        }

        institutionRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() != ItemEvent.SELECTED) {

                    //Do nothing
                    return;
                }

                renderInstitutionData();

                revalidate();

            }
        });

        fillerTypeButtonGroup.add(institutionRadioButton);
        radioGroupContainer.add(institutionRadioButton);

        this.fillerXmlNode = null;
        if (this.parentXmlNode != null) {

            //Get the info if filler record is given
            fillerXmlNode = parentXmlNode.selectSingleNode(".//diagnostiziert_indiziert");
        }

        //Add a data container which is cleared if another type is selected
        dataContainer = new JPanel();
        dataContainer.setLayout(new FlowLayout(FlowLayout.LEFT));
        add(dataContainer);

        //Determine what type should be selected
        if (Profile.isPopulatedFromMumps()) {

            //If the type should be populated from MUMPS, set the type from profile
            this.profile = Profile.getInstance();
            this.type = this.profile.getFillerType();
        }

        //Overwrite type with the type which is set in the XML if it is set
        if (fillerXmlNode != null) {

            // A DI_Art value in the XML overrides the profile type.
            this.type = fillerXmlNode.selectSingleNode(".//@DI_Art").getStringValue();
        }

        //Set type
        if (this.type != null) {
            // Selecting a button fires its SELECTED item event, which renders the matching field
            // set while firstStart is still true. An unknown DI_Art value falls back to the doctor
            // layout.
            switch (type) {
                case "Arzt":
                    doctorRadioButton.setSelected(true);
                    institutionRadioButton.setSelected(false);
                    break;
                case "Institution":
                    doctorRadioButton.setSelected(false);
                    institutionRadioButton.setSelected(true);
                    break;
                default:
                    doctorRadioButton.setSelected(true);
                    institutionRadioButton.setSelected(false);
                    break;
            }
        } else {

            doctorRadioButton.setSelected(true);
            institutionRadioButton.setSelected(false);

            renderDoctorData();
        }
        
        //Add focus listener to focus the main panels not this filler panel if another center panel is in focus 
        //again
        doctorRadioButton.addFocusListener(new ParentRegainFocusFocusListener());
        institutionRadioButton.addFocusListener(new ParentRegainFocusFocusListener());
        
        //Add evaluators in each field
        for (JComponent field : parentForm.getAllTextFields()) {
            
            if(field instanceof JTextField) {
                
                addIsParentPanelFilledEvaluator(field);
            }
            if(field instanceof JTextArea) {
                
                addIsParentPanelFilledEvaluator(field);
            }
        }
        
        // Cleared only after the first selection has rendered. Every later render copies name,
        // area and location from the current fields, so switching between Arzt and Institution
        // keeps the typed text instead of reloading the profile or XML values.
        this.firstStart = false;
    }
    
    /**
     * Renders doctor data panel in the data container
     */
    private void renderDoctorData() {

        //Remove if another type was selected before
        dataContainer.removeAll();

        // The first node holds at most one filler element: the previous one is detached before the
        // new one is attached. nodes must not be empty, or get(0) throws
        // IndexOutOfBoundsException.
        if (childNode != null) {
            //If there is a parentNode which could contain an old filler
            //They do not contain it when the forms were created for the first time.
            nodes.get(0).removeChild(childNode);
        }
        childNode = new DataTransferObject("ns2:diagnostiziert_indiziert", null, this.parentForm);
        // The DI_Art attribute is bound to the selected radio button, so the written type follows
        // the selection.
        childNode.addAttribute("DI_Art", this.doctorRadioButton);

        nodes.get(0).addChild(childNode);

        // In the medications layout the new nodes are parsed at once instead of waiting for a
        // validation decision.
        if (setLayoutForMedications) {
            childNode.forceParse();
        }

        DataTransferObject doctorNode = new DataTransferObject("ns2:DI_Arzt", null, this.parentForm);
        childNode.addChild(doctorNode);

        if (setLayoutForMedications) {
            doctorNode.forceParse();
        }

        //Get the filler node again because it could be filtered by selecting the institution / doctor
        fillerXmlNode = null;
        if (this.parentXmlNode != null) {

            //Get the info if filler record is given
            fillerXmlNode = parentXmlNode.selectSingleNode(".//diagnostiziert_indiziert");
        }

        //Separate filler node from found node
        Node doctorXmlNode = null;
        if (fillerXmlNode != null) {

            doctorXmlNode = fillerXmlNode.selectSingleNode(".//DI_Arzt");
        }

        //Add Form panel for gridBagLayout
        final JPanel dataPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.anchor = GridBagConstraints.WEST;

        //Add all fields to the panel
        String nameText, areaText, locationText;

        /*
        Just use the profile when
        -The first start is reached.
        -No parent node was given which could contain data.
        -Show values non populated because the parents contain them (are rendered directly in 
        the DataTransferObject) but do not apply them to the fields
         */
        if (this.firstStart) {

            //Profile needs to be populated or xmlNode has to be filled
            if (fillerXmlNode == null) {

                // Profile values are used only when the profile comes from MUMPS and no parent XML
                // node was given. A parent node without a filler element gives empty fields
                // instead.
                if (!Profile.isPopulatedFromMumps() || parentXmlNode != null) {

                    nameText = "";
                    areaText = "";
                    locationText = "";
                } else {

                    nameText = profile.getFillerName();
                    areaText = profile.getFillerField();
                    locationText = profile.getFillerLocation();
                }
            } else {

                // A missing DI_Arzt element or child element gives null rather than "" for that
                // field.
                nameText = (doctorXmlNode == null ? null : (doctorXmlNode.selectSingleNode(".//DI_Arzt_Name") != null ? doctorXmlNode.selectSingleNode(".//DI_Arzt_Name").getStringValue() : null));
                areaText = (doctorXmlNode == null ? null : (doctorXmlNode.selectSingleNode(".//DI_Arzt_Fachgebiet") != null ? doctorXmlNode.selectSingleNode(".//DI_Arzt_Fachgebiet").getStringValue() : null));
                locationText = (doctorXmlNode == null ? null : (doctorXmlNode.selectSingleNode(".//DI_Arzt_Ort") != null ? doctorXmlNode.selectSingleNode(".//DI_Arzt_Ort").getStringValue() : null));
            }
        } else {

            nameText = nameTextField.getText();
            areaText = areaTextField.getText();
            locationText = locationTextField.getText();
        }

        // The limits are 45/35/35 characters for a doctor and 75/40/40 for an institution. Text
        // carried over from the other type is passed on unchanged.
        this.nameTextField = addGridBagRow("Name des Arztes", "Maximal 45 Zeichen", "ns2:DI_Arzt_Name", doctorNode, dataPanel, g, nameText, 45, this.focusContainer, this.minusButton, this.parentForm);
        // Each render creates new fields, so the parse listener and evaluator are attached again
        // to the new documents.
        nameTextField.getDocument().addDocumentListener(this.decideToParseDocumentListener);

        //Evaluate nameTextField
        addIsParentPanelFilledEvaluator(nameTextField);

        this.areaTextField = addGridBagRow("Fachgebiet", "Maximal 35 Zeichen", "ns2:DI_Arzt_Fachgebiet", doctorNode, dataPanel, g, areaText, 35, this.focusContainer, this.minusButton, this.parentForm);
        areaTextField.getDocument().addDocumentListener(this.decideToParseDocumentListener);

        addIsParentPanelFilledEvaluator(areaTextField);
 
        this.locationTextField = addGridBagRow("Ort", "Maximal 35 Zeichen", "ns2:DI_Arzt_Ort", doctorNode, dataPanel, g, locationText, 35, this.focusContainer, this.minusButton, this.parentForm);
        locationTextField.getDocument().addDocumentListener(this.decideToParseDocumentListener);

        addIsParentPanelFilledEvaluator(locationTextField);
             
        //Add main data panel
        dataContainer.add(dataPanel);
        
        //Listen for set focus of the doctor textfields and focus this panels instead
        nameTextField.addFocusListener(new ParentRegainFocusFocusListener());
        areaTextField.addFocusListener(new ParentRegainFocusFocusListener());
        locationTextField.addFocusListener(new ParentRegainFocusFocusListener());
    }

    /**
     * Renders institution data panel in the data container
     */
    private void renderInstitutionData() {

        //Remove if another type was selected before
        dataContainer.removeAll();

        //If there is already an childNode
        if (childNode != null) {
            //If there is a parentNode which could contain an old filler
            //They do not contain it when the forms were created for the first time.
            nodes.get(0).removeChild(childNode);
        }
        childNode = new DataTransferObject("ns2:diagnostiziert_indiziert", null, this.parentForm);
        childNode.addAttribute("DI_Art", this.institutionRadioButton);

        nodes.get(0).addChild(childNode);

        if (setLayoutForMedications) {
            childNode.forceParse();
        }

        DataTransferObject insitutionNode = new DataTransferObject("ns2:DI_Institution", null, this.parentForm);
        childNode.addChild(insitutionNode);

        if (setLayoutForMedications) {

            insitutionNode.forceParse();
        }

        //Get filler node again
        fillerXmlNode = null;
        if (this.parentXmlNode != null) {

            //Get the info if filler record is given
            fillerXmlNode = parentXmlNode.selectSingleNode(".//diagnostiziert_indiziert");
        }

        //Separate filler node from found node
        Node institutionXmlNode = null;
        if (fillerXmlNode != null) {

            institutionXmlNode = fillerXmlNode.selectSingleNode(".//DI_Institution");
        }

        //Add Form post panel for gridBagLayout
        final JPanel dataPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.anchor = GridBagConstraints.WEST;

        //Add all fields to the panel
        String nameText, areaText, locationText;

        /*
        Just use the profile when
        -The first start is reached.
        -No parent node was given which could contain data.
        -Show values non populated because the parents contain them (are rendered directly in 
        the DataTransferObject) but do not apply them to the fields
        The same procedure as in renderDoctorData;
         */
        if (this.firstStart) {

            //Profile needs to be populated or xmlNode has to be filled
            if (fillerXmlNode == null) {

                if (!Profile.isPopulatedFromMumps() || parentXmlNode != null) {

                    nameText = "";
                    areaText = "";
                    locationText = "";
                } else {

                    nameText = profile.getFillerName();
                    areaText = profile.getFillerField();
                    locationText = profile.getFillerLocation();
                }
            } else {

                nameText = (institutionXmlNode == null ? null : (institutionXmlNode.selectSingleNode(".//DI_Institution_Name") != null ? institutionXmlNode.selectSingleNode(".//DI_Institution_Name").getStringValue() : null));
                areaText = (institutionXmlNode == null ? null : (institutionXmlNode.selectSingleNode(".//DI_Institution_Fachabteilung") != null ? institutionXmlNode.selectSingleNode(".//DI_Institution_Fachabteilung").getStringValue() : null));
                locationText = (institutionXmlNode == null ? null : (institutionXmlNode.selectSingleNode(".//DI_Institution_Ort") != null ? institutionXmlNode.selectSingleNode(".//DI_Institution_Ort").getStringValue() : null));
            }
        } else {

            nameText = nameTextField.getText();
            areaText = areaTextField.getText();
            locationText = locationTextField.getText();
        }

        this.nameTextField = addGridBagRow("Name der Institution", "Maximal 75 Zeichen", "ns2:DI_Institution_Name", insitutionNode, dataPanel, g, nameText, 75, this.focusContainer, this.minusButton, this.parentForm);
        nameTextField.getDocument().addDocumentListener(this.decideToParseDocumentListener);

        addIsParentPanelFilledEvaluator(nameTextField);

        this.areaTextField = addGridBagRow("Fachabteilung", "Maximal 40 Zeichen", "ns2:DI_Institution_Fachabteilung", insitutionNode, dataPanel, g, areaText, 40, this.focusContainer, this.minusButton, this.parentForm);
        areaTextField.getDocument().addDocumentListener(this.decideToParseDocumentListener);

        addIsParentPanelFilledEvaluator(areaTextField);

        this.locationTextField = addGridBagRow("Ort", "Maximal 40 Zeichen", "ns2:DI_Institution_Ort", insitutionNode, dataPanel, g, locationText, 40, this.focusContainer, this.minusButton, this.parentForm);
        locationTextField.getDocument().addDocumentListener(this.decideToParseDocumentListener);

        addIsParentPanelFilledEvaluator(locationTextField);
        
        //Add dataPanel
        dataContainer.add(dataPanel);
        
        //Listen for set focus of the institution textfields and focus this panels instead
        nameTextField.addFocusListener(new ParentRegainFocusFocusListener());
        areaTextField.addFocusListener(new ParentRegainFocusFocusListener());
        locationTextField.addFocusListener(new ParentRegainFocusFocusListener());
    }

    /**
     * Removes the filler node from the parent node
     */
    public void removeFillerNode() {

        // Before the first render childNode is still null.
        nodes.get(0).removeChild(childNode);
    }

    /**
     * Re-renders the data of the selected filler type
     */
    public void renderData() {

        // The ButtonGroup allows at most one selection, so at most one layout is rendered.
        if (doctorRadioButton.isSelected()) {

            renderDoctorData();
        }
        if (institutionRadioButton.isSelected()) {

            renderInstitutionData();
        }
    }

    /**
     * Sets the label and text field widths used when the panel is shown in the
     * medications panel
     *
     * @param labelWidth
     * @param textFieldWidth
     */
    public void setLayoutForMedications(int labelWidth, int textFieldWidth) {


        this.labelWidth = labelWidth;
        this.textFieldWidth = textFieldWidth;
        this.setLayoutForMedications = true;
    }

    /**
     * Container which should react on the different focus states
     *
     * @param focusContainer
     */
    public void setFocusContainer(JPanel focusContainer) {

        this.focusContainer = focusContainer;
    }

    public void setMinusButton(JButton minusButton) {

        this.minusButton = minusButton;
    }

    public void setContainerHeading(JLabel heading) {

        this.heading = heading;
    }
    
    /**
     * Focus the filler panel as more centered / higher hierarchy form but not itself
     */
    protected class ParentRegainFocusFocusListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            
            //Get parentForm by focused element
            parentForm.setCurrentlyFocusedComponent((JComponent) e.getSource());
        }

        @Override
        public void focusLost(FocusEvent e) {

            //Do nothing
        }
    }

    private class DecideToParseDocumentListener implements DocumentListener {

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
         * In the medications layout the filler is always re-added and parsed on every edit,
         * whatever the container's filled state.
         */
        private void evaluate() {

            if (setLayoutForMedications) {

                //Add again and parse
                nodes.get(0).addChild(childNode);

                childNode.forceParse();
                return;
            }

            // Without a validation listener, typing never adds or removes the filler node.
            if (decideValidationDocumentListener == null) {

                //Do nothing
                return;
            }

            // The filler is attached to the first node only while its container is filled.
            // Otherwise it is detached, so a filler alone is not written.
            if (decideValidationDocumentListener.getIsFilledInContainer()) {

                //The node is important so it will be added to the parent node
                nodes.get(0).addChild(childNode);
            } else {

                //Remove it
                nodes.get(0).removeChild(childNode);
            }
        }
    }

    private class IsParentPanelFilledEvaluator implements EvaluatorInterface {

        ErrorListItem error;

        /**
         * Returns true only when the "filler alone" error is published. The single ErrorListItem
         * is reused, so this panel has at most one entry in ErrorList.
         */
        @Override
        public boolean evaluate() {

            if (decideValidationDocumentListener == null) {

                //Do nothing
                return false;
            }

            //Evaluate whether there are values in the current panel
            callEvaluateFilled();

            //Evaluate whether there are values in the decideValidationDocumentListener
            decideValidationDocumentListener.evaluate();

            if (error == null) {

                error = new ErrorListItem();
            }

            //Get the closest container heading
            String containerName = "";

            if (setLayoutForMedications) {

                //Medication panel
                containerName = " (eine Medikation)";
            }

            if (heading != null) {

                // Reset before the check, so the heading turns red again only if the error still
                // applies.
                heading.setForeground(null);

                // The heading replaces the medication label. For example "<html><b>X</b></html>"
                // becomes " (X)".
                containerName = heading.getText().replace("<html><b>", "").replace("</b></html>", "");
                containerName = " (" + containerName + ")";
            }

            boolean publishError = false;
            
            //Check whether the current panel is filled while the container is not filled
            if(getIsFilled() && !decideValidationDocumentListener.getIsFilledInContainer()) {
                
                //Add error because only one field is filled but the container is not
                publishError = true;
            }
            
            //Display an error if there are values in the panel but not in the container
            if (publishError) {

                //Register error if non found yet
                if (!ErrorList.has(error)) {

                    ErrorList.add(error);
                }

                error.setFieldName("Arzt / Institution (eingetragen von)" + containerName);
                error.setMessage("Informationen über einen Arzt oder eine Institution dürfen nicht allein eingetragen werden.");

                if (heading != null) {

                    heading.setForeground(Color.RED);
                }

                return true;
            }

            //Validate all fields in sidebar to enable or disable sidebar buttons
            parentForm.getSidebar().revalidateEmergencyDataFormFields();

            //Remove error and do nothing
            if (ErrorList.has(error)) {

                ErrorList.remove(error);
            }

            //Stop here
            return false;
        }

        @Override
        public boolean callEvaluateFilled() {
            
            //Call evaluate filled in the parent container - important because of the radio buttons / data in the parent container
            if(parentForm.evaluateFilled(true)) {
                
                //Parent is filled - no error should be published at this position
                return true;
            }

            //Call the evaluateFilled method. Set ignoreParent = true
            return evaluateFilled(true);
        }
    }

    /**
     * Add an isFilledInfoEvaluator in the given field
     *
     * @param field
     */
    private void addIsParentPanelFilledEvaluator(JComponent field) {

        // Only ValidateDocumentListeners already registered on the field get the evaluator. A
        // field without one is left unchanged.
        DocumentListener[] listeners = null;
        
        if(field instanceof JTextField) {
            
            // Assumes an AbstractDocument. Any other Document type throws ClassCastException here.
            listeners = ((AbstractDocument) ((JTextField) field).getDocument()).getDocumentListeners();
        }
      
        if(field instanceof JTextArea) {
            
            listeners = ((AbstractDocument) ((JTextArea) field).getDocument()).getDocumentListeners();
        }

        if (listeners == null) {
            
            return;
        }

        //Add evaluator in each document listener which is an instance of ValidateDocumentListener
        for (DocumentListener listener : listeners) {

            if (listener instanceof ValidateDocumentListener) {

                ((ValidateDocumentListener) listener).addEvaluator(this.isParentPanelFilledEvaluator);
            }
        }
    }
}
