/*
 * Builds the emergency-data form for communication disorders and escape hazard, filling it from
 * the dom4j document's NFD_Befunddaten/Besondere_Hinweise element when one is present. Each
 * communication disorder entry gets its own validation listener, required validator, FillerPanel
 * and Kommunikationsstoerungen DataTransferObject, attached as a child of nodes.get(0). The count,
 * the entry list and firstTextField are shared state: adding an entry bumps the count, removing
 * one renumbers the rest, and the "+" button is disabled once three or more are shown. The escape
 * hazard radio buttons decide whether the explanation node, its validator and its fill-check are
 * registered, and whether the 0/1 value node carries "1" or "0".
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Node;

public class CommunicationDisorderForm extends Form {

    // number of currently shown communication disorders
    private int communicationDisordersCount = 0;
    /**
     * Panel that holds one bordered sub-panel per communication disorder entry; the remove handler
     * takes those sub-panels out of it.
     */
    private JPanel communicationDisordersContainer;
    /**
     * Entries in display order. After a removal, this order sets the new numbers and picks the
     * first text field.
     */
    private final ArrayList<CommunicationDisorder> communicationDisorders = new ArrayList<>();
    /**
     * Enabled or disabled after every add and every remove, depending on whether the count has
     * reached three.
     */
    private JButton addCommunicationDisorderButton;
    /**
     * Text field of the entry numbered 1. setFocus and the remove handler move focus here when at
     * least one entry exists.
     */
    private JTextField firstTextField;
    /**
     * Etched-border panel around the escape hazard explanation. It is shown only while "ja" is
     * selected.
     */
    private JPanel escapeHazardBorderPanel;
    /**
     * Holds the escape hazard value as a JLabel form element whose text is "1" or "0", set from
     * the radio buttons.
     */
    private DataTransferObject escapeHazardChildNode;
    /**
     * Weglaufgefaehrdung node added to nodes.get(0). Its children are the value node and, only
     * while "ja" is selected, the explanation node.
     */
    private DataTransferObject escapeHazardParentNode;

    /**
     * Expects nodes to hold at least one element, because init and each entry attach their
     * DataTransferObjects to nodes.get(0). The document may be null, in which case the form starts
     * with no entries and "nein" selected.
     */
    public CommunicationDisorderForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document,
                                     Sidebar sidebar,
                                     JideButton sidebarButton) {
        super(evaClient, document, nodes, sidebar, sidebarButton);
        setID(Sidebar.COMMUNICATION_DISORDER_FORM);
        // init builds the whole component tree and loads any stored data before the final
        // revalidate lays it out.
        init();
        revalidate();
    }

    /**
     * Builds the communication disorder section first, then the escape hazard section below it in
     * one vertical BoxLayout. It creates one entry per stored XML element and wires the radio
     * buttons to switch the explanation part on and off.
     */
    private void init() {
        final JPanel mainContainer = new JPanel();
        final BoxLayout mainContainerBoxLayout = new BoxLayout(mainContainer, BoxLayout.Y_AXIS);
        mainContainer.setLayout(mainContainerBoxLayout);
        add(mainContainer);

        // communication disorder section
        final JPanel communicationDisorderMainContainer = new JPanel();
        final BoxLayout communicationDisorderMainContainerBoxLayout = new BoxLayout(communicationDisorderMainContainer,
                BoxLayout.Y_AXIS);
        communicationDisorderMainContainer.setLayout(communicationDisorderMainContainerBoxLayout);
        mainContainer.add(communicationDisorderMainContainer);

        // "+" -button and heading
        final JPanel communicationDisorderHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        communicationDisorderMainContainer.add(communicationDisorderHeadingContainer);
        final JLabel communicationDisorderHeading = new JLabel(
                "<html><b>Kommunikationsstörung hinzufügen</b></html>");
        communicationDisorderHeadingContainer.add(communicationDisorderHeading);
        addCommunicationDisorderButton = new JButton("+");
        addCommunicationDisorderButton.setMnemonic(KeyEvent.VK_PLUS);
        addCommunicationDisorderButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        // A click passes no XML node, so the new entry starts empty, and it asks for focus on the
        // new text field.
        addCommunicationDisorderButton.addActionListener(e -> addCommunicationDisorder(null, true));
        communicationDisorderHeadingContainer.add(addCommunicationDisorderButton);
        communicationDisordersContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        communicationDisorderMainContainer.add(communicationDisordersContainer);

        // Each XPath step runs only if the step above it found something. A missing document or
        // missing element leaves the list empty, so no entries are created.
        Node indicationXmlNode = null;
        if (document != null) {
            indicationXmlNode = document.selectSingleNode(".//NFD_Befunddaten");
        }
        Node specialInformationXmlNode = null;
        if (indicationXmlNode != null) {
            specialInformationXmlNode = indicationXmlNode.selectSingleNode("./Besondere_Hinweise");
        }

        List<Node> communicationDisorderXmlNodes = new ArrayList<>();
        if (specialInformationXmlNode != null) {
            communicationDisorderXmlNodes = specialInformationXmlNode.selectNodes("./Kommunikationsstoerungen");
        }

        // One entry is added for each Kommunikationsstoerungen element, in document order, without
        // stealing focus during construction.
        if (!communicationDisorderXmlNodes.isEmpty()) {
            for (Node node : communicationDisorderXmlNodes) {
                addCommunicationDisorder(node, false);
            }
        }

        // This listener belongs to the escape hazard section only; each communication disorder
        // entry creates its own.
        DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
        // initialize the validation, so it will be connected with the upcoming fields
        initializeNewContainer(decideValidationDocumentListener, false);

        // escape hazard section
        final JPanel escapeHazardContainerWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainContainer.add(escapeHazardContainerWrapper);

        final JPanel escapeHazardContainer = new JPanel();
        final BoxLayout escapeHazardContainerBoxLayout = new BoxLayout(escapeHazardContainer, BoxLayout.Y_AXIS);
        escapeHazardContainer.setLayout(escapeHazardContainerBoxLayout);
        escapeHazardContainerWrapper.add(escapeHazardContainer);

        final JPanel escapeHazardHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        escapeHazardContainer.add(escapeHazardHeadingContainer);
        final JLabel heading = new JLabel("<html><b>Weg<u>l</u>aufgefährdung</b></html>");
        escapeHazardHeadingContainer.add(heading);

        final JPanel radioButtonsContainer = new JPanel();
        final BoxLayout radioButtonsContainerBoxLayout = new BoxLayout(radioButtonsContainer, BoxLayout.Y_AXIS);
        radioButtonsContainer.setLayout(radioButtonsContainerBoxLayout);
        escapeHazardHeadingContainer.add(radioButtonsContainer);
        final ButtonGroup radioButtonGroup = new ButtonGroup();
        final JRadioButton noRadioButton = new JRadioButton("nein");
        noRadioButton.addFocusListener(new RegainFocusFocusListener());
        noRadioButton.setSelected(true);
        radioButtonGroup.add(noRadioButton);
        radioButtonsContainer.add(noRadioButton);
        final JRadioButton yesRadioButton = new JRadioButton("ja");
        yesRadioButton.addFocusListener(new RegainFocusFocusListener());
        yesRadioButton.setSelected(false);
        radioButtonGroup.add(yesRadioButton);
        radioButtonsContainer.add(yesRadioButton);
        // The mnemonic L matches the underlined "l" in the heading, so Alt+L selects "ja".
        yesRadioButton.setMnemonic(KeyEvent.VK_L);

        final JPanel selectionContainer = new JPanel();
        final BoxLayout selectionBoxLayout = new BoxLayout(selectionContainer, BoxLayout.Y_AXIS);
        selectionContainer.setLayout(selectionBoxLayout);
        escapeHazardHeadingContainer.add(selectionContainer);


        // initialize and set the layout of the inner container of escape hazard section
        escapeHazardBorderPanel = new JPanel();
        final BoxLayout escapeHazardBorderPanelBoxLayout = new BoxLayout(escapeHazardBorderPanel, BoxLayout.Y_AXIS);
        escapeHazardBorderPanel.setLayout(escapeHazardBorderPanelBoxLayout);
        escapeHazardBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        escapeHazardContainer.add(escapeHazardBorderPanel);

        // initialize and set the layout of wrapper container with padding
        final JPanel escapeHazardWrapper = new JPanel();
        final BoxLayout escapeHazardWrapperBoxLayout = new BoxLayout(escapeHazardWrapper, BoxLayout.Y_AXIS);
        escapeHazardWrapper.setLayout(escapeHazardWrapperBoxLayout);
        escapeHazardWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        escapeHazardBorderPanel.add(escapeHazardWrapper);

        Node escapeHazardXmlNode = null;
        if (specialInformationXmlNode != null) {
            escapeHazardXmlNode = specialInformationXmlNode.selectSingleNode("./Weglaufgefaehrdung");
        }

        // Reads a Weglaufgefaehrdung child nested inside the Weglaufgefaehrdung element. The
        // string "1" selects "ja"; any other value, or a missing element, leaves "nein" selected.
        String escapeHazard = (escapeHazardXmlNode == null)
                ? null :
                ((escapeHazardXmlNode.selectSingleNode("./Weglaufgefaehrdung") != null)
                        ? escapeHazardXmlNode.selectSingleNode("./Weglaufgefaehrdung").getStringValue()
                        : null);

        if (escapeHazard != null && escapeHazard.equals("1")) {
            noRadioButton.setSelected(false);
            yesRadioButton.setSelected(true);
        }

        // The parent node is attached to the root whichever radio button is selected, so the value
        // node it will hold is always part of the tree.
        escapeHazardParentNode = new DataTransferObject("ns2:Weglaufgefaehrdung",
                decideValidationDocumentListener,
                this);
        nodes.get(0).addChild(escapeHazardParentNode);
        escapeHazardChildNode = new DataTransferObject("ns2:Weglaufgefaehrdung", decideValidationDocumentListener, this);

        final JPanel descriptionWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        escapeHazardWrapper.add(descriptionWrapper);
        final JLabel descriptionLabel = new JLabel("Erläuterung");
        descriptionWrapper.add(descriptionLabel);

        final NoTabTextArea descriptionTextArea = new NoTabTextArea(6, 20);
        descriptionTextArea.addFocusListener(new RegainFocusFocusListener());
        descriptionTextArea.addFocusListener(new HighlightContainerFocusListener(escapeHazardBorderPanel));
        descriptionTextArea.setLineWrap(true);
        // Registers the text area with this section's listener so the listener can track whether
        // the section has been filled in.
        decideValidationDocumentListener.addComponent(descriptionTextArea, null);
        descriptionTextArea.getDocument().addDocumentListener(decideValidationDocumentListener);
        // Only "ja" makes the explanation count for the filled-in check at start; the radio
        // listeners add and remove it later.
        if (yesRadioButton.isSelected()) {
            publishComponentForIsFilled(descriptionTextArea);
        }
        // the description is only required initially if "ja" is selected
        final RequiredValidator escapeHazardRequiredValidator = new RequiredValidator(
                "Weglaufgefährdung", "Es muss eine Erläuterung für die " +
                "Weglaufgefährdung eingetragen werden.");

        if (yesRadioButton.isSelected()) {
            publishValidatorForTextArea(descriptionTextArea, descriptionLabel, escapeHazardRequiredValidator);
        }

        Node descriptionXmlNode = null;
        if (escapeHazardXmlNode != null) {
            descriptionXmlNode = escapeHazardXmlNode.selectSingleNode(".//Weglaufgefaehrdung_Erlaeuterung");
        }

        if (descriptionXmlNode != null) {
            descriptionTextArea.setText(descriptionXmlNode.getStringValue());
        }
        escapeHazardWrapper.add(descriptionTextArea);
        descriptionTextArea.setToolTipText("Pflichtfeld / maximal 175 Zeichen");
        // Caps input at 175 characters, matching the tooltip.
        descriptionTextArea.addKeyListener(new MaxLengthKeyAdapter(175));

        final DataTransferObject descriptionNode = new DataTransferObject("ns2:Weglaufgefaehrdung_Erlaeuterung",
                decideValidationDocumentListener,
                this);
        descriptionNode.setFormElement(descriptionTextArea);

        // we only need to use this FillerPanel in order to gain the functionality of removing the filler
        // when this part is not needed
        final ArrayList<DataTransferObject> fillerNodes = new ArrayList<>();
        fillerNodes.add(escapeHazardParentNode);

        final FillerPanel fillerPanel = new FillerPanel(evaClient, document, fillerNodes,
                sidebarButton, sidebar, escapeHazardXmlNode, this, decideValidationDocumentListener);

        escapeHazardWrapper.add(fillerPanel);
        fillerPanel.setContainerHeading(descriptionLabel);
        fillerPanel.setFocusContainer(escapeHazardBorderPanel);

        // build runs after the heading and focus container are set, so the panel is configured
        // before it is built.
        fillerPanel.build();

        // Hidden by default and shown again just below when "ja" was loaded, so the visibility
        // always matches the selected button.
        escapeHazardBorderPanel.setVisible(false);

        // The value node is added before the explanation node, so the explanation follows the
        // value among the parent's children.
        escapeHazardParentNode.addChild(escapeHazardChildNode);
        escapeHazardParentNode.addChild(descriptionNode);

        if (yesRadioButton.isSelected()) {
            escapeHazardBorderPanel.setVisible(true);
            escapeHazardChildNode.setFormElement(new JLabel("1"));
        } else {
            escapeHazardChildNode.setFormElement(new JLabel("0"));
            escapeHazardParentNode.removeChild(descriptionNode);
            // remove the filler in case there are values
            fillerPanel.removeFillerNode();
        }

        // ItemListener fires for both selection and deselection; only SELECTED is handled here,
        // because deselection is covered by the other button's listener. The has-checks stop the
        // validator and the text area from being registered twice when switching back and forth.
        yesRadioButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                escapeHazardParentNode.addChild(descriptionNode);
                escapeHazardBorderPanel.setVisible(true);
                escapeHazardChildNode.setFormElement(new JLabel("1"));
                if (!hasFieldToValidate(escapeHazardRequiredValidator)) {
                    publishValidatorForTextArea(
                            descriptionTextArea,
                            descriptionLabel,
                            escapeHazardRequiredValidator
                    );
                }
                if (!hasComponentForIsFilled(descriptionTextArea)) {
                    publishComponentForIsFilled(descriptionTextArea);
                }
                fillerPanel.renderData();
                sidebar.revalidateEmergencyDataFormFields();
                // Both the escape hazard parent and the root are queued for sorting, because the
                // explanation node was just appended again.
                NodeService.addNodeToSort(escapeHazardParentNode);
                NodeService.addNodeToSort(nodes.get(0));
            }
        });

        // Reverses the "ja" branch: it detaches the explanation node, sets the value to "0", and
        // unregisters the validator and the fill-check. ErrorList is cleared before the sidebar
        // revalidates.
        noRadioButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                escapeHazardParentNode.removeChild(descriptionNode);
                escapeHazardBorderPanel.setVisible(false);
                escapeHazardChildNode.setFormElement(new JLabel("0"));
                if (hasFieldToValidate(escapeHazardRequiredValidator)) {
                    removeFieldToValidate(escapeHazardRequiredValidator);
                }

                if (hasComponentForIsFilled(descriptionTextArea)) {
                    removeComponentForIsFilled(descriptionTextArea);
                }
                ErrorList.clear();

                sidebar.revalidateEmergencyDataFormFields();
                fillerPanel.removeFillerNode();
            }
        });

        // Queues the escape hazard parent for sorting once its children are in place.
        NodeService.addNodeToSort(escapeHazardParentNode);
    }

    /**
     * Adds one numbered entry: its bordered panel, a remove button, a required 50-character text
     * field, a FillerPanel, and a Kommunikationsstoerungen node under nodes.get(0). xmlNode
     * supplies stored values and may be null for a new, empty entry. resetFocus moves focus to the
     * new field.
     */
    private void addCommunicationDisorder(Node communicationDisorderXmlNode, boolean resetFocus) {
        DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
        initializeNewContainer(decideValidationDocumentListener, false);
        // increment communication disorders count
        communicationDisordersCount++;
        final CommunicationDisorder communicationDisorder = new CommunicationDisorder();
        communicationDisorders.add(communicationDisorder);
        communicationDisorder.setIndex(communicationDisordersCount);

        // initialize and set the layout of the inner container
        final JPanel borderPanel = new JPanel();
        final BoxLayout borderBoxLayout = new BoxLayout(borderPanel, BoxLayout.Y_AXIS);
        borderPanel.setBorder(BorderFactory.createEtchedBorder());
        borderPanel.setLayout(borderBoxLayout);
        communicationDisordersContainer.add(borderPanel);

        // initialize and set the layout of the container with added padding
        final JPanel communicationDisorderContainer = new JPanel();
        final BoxLayout communicationDisordersBoxLayout = new BoxLayout(communicationDisorderContainer,
                BoxLayout.Y_AXIS);
        communicationDisorderContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        communicationDisorderContainer.setLayout(communicationDisordersBoxLayout);
        borderPanel.add(communicationDisorderContainer);

        final JPanel communicationDisorderHeadingContainer = new JPanel(new BorderLayout());
        communicationDisorderContainer.add(communicationDisorderHeadingContainer);

        final JLabel communicationDisorderHeading = new JLabel("<html><b>Kommunikationsstörung " +
                communicationDisordersCount + "</b></html>");
        communicationDisorderHeadingContainer.add(communicationDisorderHeading, BorderLayout.WEST);
        communicationDisorder.setHeading(communicationDisorderHeading);

        // create the dto element for the "Kommunikationsstoerungen"
        final DataTransferObject communicationDisorderParentNode = new DataTransferObject("ns2:Kommunikationsstoerungen",
                decideValidationDocumentListener,
                this);
        // Each entry owns a separate Kommunikationsstoerungen node; the remove handler detaches
        // exactly this one.
        nodes.get(0).addChild(communicationDisorderParentNode);

        // add a "-" button to remove the inner container that can be added multiple times
        final JButton removeButton = new JButton("-");
        removeButton.addFocusListener(new HighlightContainerFocusListener(borderPanel));
        removeButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
        communicationDisorderHeadingContainer.add(removeButton, BorderLayout.EAST);
        removeButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        // The remove handler captures this list so it can unregister exactly the validators this
        // entry registered.
        final ArrayList<ValidatorInterface> validators = new ArrayList<>();

        // If the container has been filled in, the user is asked first. An empty container leaves
        // answer null and is removed without asking. Only null or "2" removes the entry; any other
        // answer keeps it and restores focus to the previously focused component.
        removeButton.addActionListener(e -> {
            String answer = null;
            // question the user if the container has been filled in
            if (decideValidationDocumentListener.getIsFilledInContainer()) {
                final String message = "Möchten Sie die Kommunikationsstörung " + communicationDisorder.getIndex() +
                        " wirklich entfernen?";
                answer = EvaJnaDialog.getInstance(evaClient)
                        .showDialog(null,
                                null,
                                "Notfalldatenmanagement",
                                "Kommunikationsstörung entfernen",
                                message,
                                "1",
                                false,
                                null);
            }
            if (answer == null || answer.equals("2")) {
                // reduce communication disorders count
                communicationDisordersCount--;
                communicationDisordersContainer.remove(borderPanel);
                communicationDisorders.remove(communicationDisorder);
                nodes.get(0).removeChild(communicationDisorderParentNode);

                // set the correct numbering and headings after removing items
                int i = 0;
                for (CommunicationDisorder singleCommunicationDisorder : communicationDisorders) {
                    i++;
                    singleCommunicationDisorder.getHeading().setText(
                            "<html><b>Kommunikationsstörung " + i + "</b></html>");
                    singleCommunicationDisorder.setIndex(i);
                    if (i == 1){
                        firstTextField = singleCommunicationDisorder.getText();
                    }
                }

                // After a removal the count drops, so with three entries shown before, the "+"
                // button is enabled again.
                if (communicationDisordersCount >= 3) {
                    addCommunicationDisorderButton.setEnabled(false);
                } else {
                    addCommunicationDisorderButton.setEnabled(true);
                }

                for (ValidatorInterface validator : validators) {
                    removeFieldToValidate(validator);
                }

                // Every component this entry's listener tracked is dropped from the filled-in
                // check, so removed fields no longer count.
                for (JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
                    removeComponentForIsFilled(component);
                }

                ErrorList.clear();
                sidebar.revalidateEmergencyDataFormFields();

                revalidate();

                // Focus is requested later on the event thread, after the revalidate above has
                // taken effect. With no entries left, the sidebar button font is reset and the "+"
                // button takes focus; otherwise the first entry's text field does.
                SwingUtilities.invokeLater(() -> {
                    if (communicationDisordersCount == 0) {
                        sidebarButton.setFont(FontProvider.getInstance().getFont14());
                        addCommunicationDisorderButton.requestFocusInWindow();
                    } else {
                        firstTextField.requestFocusInWindow();
                    }
                });
            } else {
                SwingUtilities.invokeLater(() -> currentlyFocusedComponent.requestFocusInWindow());
            }
        });

        // Constraints start at column 0, row 0 and are handed to addGridBagRow to place the label
        // and text field.
        final JPanel communicationDisorderDataGridBag = new JPanel(new GridBagLayout());
        communicationDisorderContainer.add(communicationDisorderDataGridBag);
        final GridBagConstraints communicationDisorderDataGridBagConstraints = new GridBagConstraints();
        communicationDisorderDataGridBagConstraints.anchor = GridBagConstraints.WEST;
        communicationDisorderDataGridBagConstraints.gridy = 0;
        communicationDisorderDataGridBagConstraints.gridx = 0;
        communicationDisorderDataGridBagConstraints.fill = GridBagConstraints.BOTH;

        // Null for a new entry. Otherwise it is the text of the first descendant
        // Kommunikationsstoerung element, or null if there is none.
        String text = (communicationDisorderXmlNode == null)
                ? null :
                ((communicationDisorderXmlNode.selectSingleNode(".//Kommunikationsstoerung") != null)
                        ? communicationDisorderXmlNode.selectSingleNode(".//Kommunikationsstoerung").getStringValue()
                        : null);

        // The validator name uses the count at creation time, for example "Kommunikationsstörung
        // 2" for the second entry.
        final RequiredValidator requiredValidator = new RequiredValidator("Kommunikationsstörung " + communicationDisordersCount,
                "Es muss ein Text für die Kommunikationsstörung eingetragen werden.");
        validators.add(requiredValidator);

        // addGridBagRow creates the labelled field inside this entry's parent node. It fills it
        // with the loaded text, limits it to 50 characters and links it to the border panel, the
        // remove button and the required validator.
        final JTextField communicationDisorderTextField = addGridBagRow("Kommunikationsstörung",
                "Pflichtfeld / maximal 50 Zeichen",
                "ns2:Kommunikationsstoerung",
                communicationDisorderParentNode,
                communicationDisorderDataGridBag,
                communicationDisorderDataGridBagConstraints,
                text,
                50,
                borderPanel,
                removeButton,
                this,
                requiredValidator);

        communicationDisorder.setText(communicationDisorderTextField);

        // The first entry created becomes the focus target for setFocus until a removal renumbers
        // the entries.
        if (communicationDisordersCount == 1) {
            firstTextField = communicationDisorderTextField;
        }

        final ArrayList<DataTransferObject> fillerNodes = new ArrayList<>();
        fillerNodes.add(communicationDisorderParentNode);
        final FillerPanel fillerPanel = new FillerPanel(evaClient, document, fillerNodes, sidebarButton,
                sidebar, communicationDisorderXmlNode, this, decideValidationDocumentListener);
        communicationDisorderContainer.add(fillerPanel);
        fillerPanel.setContainerHeading(communicationDisorderHeading);
        fillerPanel.setMinusButton(removeButton);
        fillerPanel.setFocusContainer(borderPanel);

        // build runs only after heading, minus button and focus container are set on the filler
        // panel.
        fillerPanel.build();

        // Reaching three entries disables "+", so clicks alone cannot add a fourth entry.
        if (communicationDisordersCount >= 3) {
            addCommunicationDisorderButton.setEnabled(false);
        } else {
            addCommunicationDisorderButton.setEnabled(true);
        }

        // Only a button click passes true; entries loaded in init do not take focus.
        if (resetFocus) {
            communicationDisorderTextField.requestFocus();
        }

        // The root is queued for sorting because this entry's node was appended to the end of its
        // children.
        NodeService.addNodeToSort(nodes.get(0));

        revalidate();
    }

    /**
     * Focuses the first entry's text field when any entry exists, otherwise the "+" button.
     */
    public void setFocus() {
        if (communicationDisordersCount > 0){
            firstTextField.requestFocusInWindow();
        } else {
            addCommunicationDisorderButton.requestFocusInWindow();
        }
    }
    
    /**
     * Per-entry record of heading, text field and current number. The remove handler rewrites
     * these so the headings stay numbered 1..n.
     */
    private class CommunicationDisorder {
        private JLabel heading;
        private JTextField text;
        private int index;

        public JLabel getHeading() { return this.heading; }

        public void setHeading(JLabel heading) { this.heading = heading; }

        public JTextField getText() { return text; }

        public void setText(JTextField text) { this.text = text; }

        public int getIndex() { return index; }

        public void setIndex(int index) { this.index = index; }
    }
}
