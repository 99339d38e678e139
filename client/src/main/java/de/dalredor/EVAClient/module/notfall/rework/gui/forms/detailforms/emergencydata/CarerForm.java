/*
 * Builds the Swing form where carers are entered, each a doctor or an institution with names, an
 * address and up to three communication entries. On construction, init reads every
 * NFD_Behandelnder_Arzt_Institution element under the first NFD_Versicherter of the dom4j document
 * and builds one prefilled panel per element. Each panel binds its fields to a subtree of
 * DataTransferObject nodes under the first inherited node, and registers its validators and
 * filled-state components with the inherited form so a minus button can unregister them again.
 * Plus and minus buttons add or remove carer and communication panels, renumber what remains and
 * enable the plus buttons only below three entries. The shared state is carerCount, the carers
 * list, the containers map and the two focus-target fields.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * The detail form to enter the carer data.
 */
public class CarerForm extends Form {

    //<editor-fold desc="Attributes">
    private JPanel carerContainer;
    /**
     * Number of carer panels currently shown; raised in addCarerItemContainer before the panel is
     * built and lowered on removal, it drives heading numbers, the limit of three on the plus
     * button and the branch taken in setFocus.
     */
    private int carerCount = 0;
    /**
     * Adds an empty carer; disabled while three carers exist and enabled again when a removal
     * drops the count below three.
     */
    private JButton plusButton;
    /**
     * Focus target for setFocus and after a carer removal: the first-name field of carer 1, set
     * when the first carer is built and reassigned when renumbering gives another carer position
     * 1.
     */
    private JTextField firstNameOfDoctorTextField;
    /**
     * Focus target after a communication removal: the phone field of a communication numbered 1.
     * It is one field for the whole form, so it holds whichever carer set it last.
     */
    private JTextField firstCommunicationTextField;
    /**
     * Carers in display order; after a removal each carer's position in this list, counted from 1,
     * becomes its heading number and index.
     */
    private final ArrayList<Carer> carers = new ArrayList<>();
    /**
     * Maps each carer panel to its communication entries in display order. A carer's entry must
     * exist before its first communication is added, because addCommunicationItemContainer looks
     * the list up by panel and appends to it.
     */
    private final HashMap<JPanel, ArrayList<Communication>> containers = new HashMap<>();
    //</editor-fold>

    //<editor-fold desc="Constructors">
    /**
     * @param evaClient
     *     The client interface.
     * @param xmlNodes
     *     All nodes of the document stored in a tree-like structure.
     * @param document
     *     The document in which the values have been previously stored.
     * @param sidebar
     *     The sidebar.
     * @param sidebarButton
     *     The sidebar button of this form.
     */
    public CarerForm(final EVAClientInterface evaClient, final ArrayList<DataTransferObject> xmlNodes, final Document document, final Sidebar sidebar, final JideButton sidebarButton) {
        super(evaClient, document, xmlNodes, sidebar, sidebarButton);
        // Tags this form with the sidebar's carer-form constant.
        this.setID(Sidebar.CARER_FORM);

        // Builds the heading and every prefilled carer before the single revalidate lays them out.
        this.init();
        this.revalidate();
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    private void init() {
        // The heading row with the plus button goes north and the row of carer panels goes in the
        // center.
        final JPanel mainContainer = new JPanel(new BorderLayout());

        // headingContainer (NORTH)
        final JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JLabel heading = new JLabel("<html><b>Behandler hinzufügen</b></html>");
        headingContainer.add(heading);
        this.plusButton = new JButton("+");
        this.plusButton.setMnemonic(KeyEvent.VK_PLUS);
        this.plusButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        // Adds an empty carer (no XML node) and moves focus to its first-name field, then lets the
        // sidebar recheck the emergency-data fields and relays out the form.
        this.plusButton.addActionListener(e -> {
            this.addCarerItemContainer(null, true);
            this.sidebar.revalidateEmergencyDataFormFields();
            this.revalidate();
        });

        headingContainer.add(this.plusButton);

        // Holds one etched panel per carer; they are added with default GridBag constraints, so
        // each lands in the next cell to the right of the one before.
        this.carerContainer = new JPanel(new GridBagLayout());

        // Without a document no carers are prefilled and the form starts with only the heading and
        // the plus button.
        if (this.document != null) {
            // The leading "//" searches the whole document, and only the first NFD_Versicherter
            // found is used; carers elsewhere are not read.
            final Node insurantXmlNode = this.document.selectSingleNode("//NFD_Versicherter");
            List<Node> carerXmlNodes = new ArrayList<>();
            if (insurantXmlNode != null) {
                // The ".//" path finds matching descendants at any depth below the insurant
                // element, not only direct children.
                carerXmlNodes = insurantXmlNode.selectNodes(".//NFD_Behandelnder_Arzt_Institution");
            }
            // Builds one panel per found element without moving focus. The loop has no limit of
            // its own; the three-carer rule only disables the plus button.
            for (final Node carerXmlNode : carerXmlNodes) {
                this.addCarerItemContainer(carerXmlNode, false);
            }
        }

        mainContainer.add(headingContainer, BorderLayout.NORTH);
        mainContainer.add(this.carerContainer, BorderLayout.CENTER);

        this.add(mainContainer, BorderLayout.CENTER);
    }

    /**
     * Builds one complete carer panel and its data subtree. A null carerXmlNode gives empty fields
     * and a single empty communication entry; resetFocus true moves focus to the new first-name
     * field once the panel is built.
     */
    private void addCarerItemContainer(final Node carerXmlNode, final boolean resetFocus) {
        // One listener per carer, shared by all nodes, validators and communication entries of
        // that carer; its filled-in state decides whether removal asks for confirmation and
        // whether the radio group reports an error.
        final DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
        this.initializeNewContainer(decideValidationDocumentListener, false);

        // The count is raised before anything else is built, so the heading, the validator names
        // and the carerCount == 1 check all use the new number: adding to two existing carers
        // gives "Behandler 3".
        this.carerCount++;
        final Carer carer = new Carer();
        this.carers.add(carer);
        carer.setIndex(this.carerCount);

        // The third carer disables the plus button; only the removal branch of a minus button
        // enables it again.
        if (this.carerCount >= 3) {
            this.plusButton.setEnabled(false);
        }

        //<editor-fold desc="Carer item container main">
        final JPanel carerItemContainer = new JPanel();
        // Registers the panel with an empty communication list before any communication entry is
        // added, since those look the list up by this panel.
        this.containers.put(carerItemContainer, new ArrayList<>());
        final BoxLayout carerItemBoxLayout = new BoxLayout(carerItemContainer, BoxLayout.Y_AXIS);
        carerItemContainer.setLayout(carerItemBoxLayout);

        carerItemContainer.setBorder(BorderFactory.createEtchedBorder());
        //</editor-fold>

        // for scope creation
        {
            //<editor-fold desc="Container for all elements for the empty border">
            final JPanel emptyBorderPanel = new JPanel(new GridBagLayout());
            final GridBagConstraints emptyBorderPanelGridBagConstraints = new GridBagConstraints();
            emptyBorderPanelGridBagConstraints.anchor = GridBagConstraints.WEST;
            emptyBorderPanelGridBagConstraints.gridy = 0;
            emptyBorderPanelGridBagConstraints.gridx = 0;
            emptyBorderPanelGridBagConstraints.fill = GridBagConstraints.BOTH;

            emptyBorderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            carerItemContainer.add(emptyBorderPanel);
            //</editor-fold>

            //<editor-fold desc="Heading">
            final JPanel headingContainer = new JPanel(new BorderLayout());

            // Root of this carer's data subtree, attached under the first inherited node; the
            // carer's minus button detaches it again so a removed carer leaves no data behind.
            final DataTransferObject carerParentNode = new DataTransferObject("ns2:NFD_Behandelnder_Arzt_Institution", decideValidationDocumentListener, this);
            this.nodes.get(0).addChild(carerParentNode);

            final JPanel carerDataGridBag = new JPanel(new GridBagLayout());
            // The label is kept in the Carer object so a later removal can rewrite the number.
            final JLabel carerItemHeading = new JLabel("<html><b>Behandler " + this.carerCount + "</b><html>");
            headingContainer.add(carerItemHeading, BorderLayout.WEST);
            carer.setHeading(carerItemHeading);
            final JButton minusButton = new JButton("-");
            minusButton.addFocusListener(new HighlightContainerFocusListener(carerItemContainer));
            minusButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));

            // Collects every validator of this carer, including those later added by its
            // communication entries, so removing the carer can unregister all of them in one loop.
            final ArrayList<ValidatorInterface> validators = new ArrayList<>();

            minusButton.addActionListener(e -> {
                String answer = null;
                // A confirmation is asked only when the carer's listener reports filled-in
                // content; for an empty panel answer stays null and the panel is removed directly.
                if (decideValidationDocumentListener.getIsFilledInContainer()) {
                    final String message = "Möchten Sie den Behandler " + carer.getIndex() + " wirklich entfernen?";
                    answer = EvaJnaDialog.getInstance(this.evaClient).showDialog(null, null, "Notfalldatenmanagement", "Behandler entfernen", message, "1", false, null);
                }

                // A null answer (no dialog shown) or "2" removes the carer; any other answer keeps
                // it and returns focus.
                if (answer == null || answer.equals("2")) {
                    // Detaches the carer from the layout, the communication map, the data tree and
                    // the carer list, so it no longer shows, renumbers or is written out.
                    this.carerContainer.remove(carerItemContainer);
                    this.containers.remove(carerItemContainer);
                    this.nodes.get(0).removeChild(carerParentNode);
                    this.carers.remove(carer);

                    this.carerCount--;

                    // Renumbers the remaining carers from 1 in list order: removing carer 2 of
                    // three renames the old carer 3 to "Behandler 3" → "Behandler 2" with index 2,
                    // and the first carer's first-name field becomes the focus target again.
                    int i = 1;
                    for (final Carer singleCarer : this.carers) {
                        singleCarer.getHeading().setText("<html><b>Behandler " + i + "</b><html>");
                        singleCarer.setIndex(i);
                        if (i == 1) {
                            this.firstNameOfDoctorTextField = singleCarer.getDoctorFirstName();
                        }
                        i++;
                    }

                    // After any removal the count is at most two, so the plus button is usable
                    // again.
                    if (this.carerCount < 3) {
                        this.plusButton.setEnabled(true);
                    }

                    // Unregisters every validator of this carer from the form, including those of
                    // its communication entries, which were added to the same list.
                    for (final ValidatorInterface validator : validators) {
                        this.removeFieldToValidate(validator);
                    }

                    // The carer's registered components stop counting toward the form's filled-in
                    // state.
                    for (final JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
                        this.removeComponentForIsFilled(component);
                    }

                    // Clears the whole error list, not only this carer's entries; the sidebar
                    // revalidation below then runs over the remaining fields.
                    ErrorList.clear();

                    this.sidebar.revalidateEmergencyDataFormFields();
                    this.revalidate();

                    // Deferred so focus is requested after the removal and relayout have been
                    // processed. With no carer left the sidebar button font is reset and the plus
                    // button takes focus; otherwise the first carer's first-name field does.
                    SwingUtilities.invokeLater(() -> {
                        if (this.carerCount == 0) {
                            this.sidebarButton.setFont(FontProvider.getInstance().getFont14());
                            this.plusButton.requestFocusInWindow();
                        } else {
                            this.firstNameOfDoctorTextField.requestFocusInWindow();
                        }
                    });
                } else {
                    // The carer is kept; focus goes back to the component the inherited form last
                    // recorded as focused, since the dialog took it.
                    SwingUtilities.invokeLater(() -> CarerForm.this.currentlyFocusedComponent.requestFocusInWindow());
                }
            });

            minusButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
            headingContainer.add(minusButton, BorderLayout.EAST);
            // The heading row fills row 0; fill is then reset to NONE and the row advanced so
            // later rows keep their natural size.
            emptyBorderPanel.add(headingContainer, emptyBorderPanelGridBagConstraints);
            emptyBorderPanelGridBagConstraints.fill = GridBagConstraints.NONE;
            emptyBorderPanelGridBagConstraints.gridy++;
            //</editor-fold>

            //<editor-fold desc="Panel for the GridBag administration">
            final GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            //</editor-fold>

            //<editor-fold desc="Radiogroup">
            gridBagConstraints.gridx++;

            final JPanel radioGroupContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
            // Makes the two radio buttons exclusive; once one is chosen, a click cannot return to
            // no selection.
            final ButtonGroup carerTypeButtonGroup = new ButtonGroup();

            final JRadioButton doctorRadioButton = new JRadioButton("Arzt");
            doctorRadioButton.addFocusListener(new HighlightContainerFocusListener(carerItemContainer));
            doctorRadioButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));
            doctorRadioButton.addFocusListener(new RegainFocusFocusListener());
            carerTypeButtonGroup.add(doctorRadioButton);
            radioGroupContainer.add(doctorRadioButton);

            final JRadioButton institutionRadioButton = new JRadioButton("Institution");
            institutionRadioButton.addFocusListener(new HighlightContainerFocusListener(carerItemContainer));
            institutionRadioButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));
            institutionRadioButton.addFocusListener(new RegainFocusFocusListener());
            carerTypeButtonGroup.add(institutionRadioButton);
            radioGroupContainer.add(institutionRadioButton);

            // Holds "Arzt", "Institution" or empty and is not placed in any panel here; registered
            // as the BAI_Art attribute, it carries the radio choice into the data tree and gives
            // the validator a text to check.
            final JTextField radioButtonTransferTextField = new JTextField("");
            carerParentNode.addAttribute("BAI_Art", radioButtonTransferTextField);

            if (carerXmlNode != null) {
                // Prefill: only the exact values "Arzt" and "Institution" select a button; any
                // other value leaves both unselected and the transfer text empty.
                final Node carerTypeXmlNode = carerXmlNode.selectSingleNode(".//@BAI_Art");
                if (carerTypeXmlNode != null) {
                    switch (carerTypeXmlNode.getStringValue()) {
                        case "Arzt" -> {
                            radioButtonTransferTextField.setText("Arzt");
                            doctorRadioButton.setSelected(true);
                        }
                        case "Institution" -> {
                            radioButtonTransferTextField.setText("Institution");
                            institutionRadioButton.setSelected(true);
                        }
                    }
                }
            }

            // Reports an error when the carer has filled-in content but neither button is
            // selected.
            final ValidatorInterface radioGroupValidator = new RadioGroupValidator(radioButtonTransferTextField, doctorRadioButton, institutionRadioButton, decideValidationDocumentListener);
            validators.add(radioGroupValidator);

            // Only SELECTED events write the text, so the deselection of the other button is
            // ignored and the text always names the selected button; the listener is then
            // re-evaluated for filled-in state.
            doctorRadioButton.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    radioButtonTransferTextField.setText("Arzt");
                    decideValidationDocumentListener.evaluate();
                }
            });

            institutionRadioButton.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    radioButtonTransferTextField.setText("Institution");
                    decideValidationDocumentListener.evaluate();
                }
            });

            // The transfer field is registered three times: as a filled-state component of the
            // form, as a validated field with a throwaway label, and with the carer's own
            // listener.
            this.publishComponentForIsFilled(radioButtonTransferTextField);
            this.publishValidatorForTextField(radioButtonTransferTextField, new JLabel(), radioGroupValidator);
            decideValidationDocumentListener.addComponent(radioButtonTransferTextField, radioGroupValidator);

            // The radio row is placed, then the constraints move to column 0 of the next row for
            // the text-field rows.
            carerDataGridBag.add(radioGroupContainer, gridBagConstraints);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;
            //</editor-fold>

            //<editor-fold desc="First name of doctor">
            final ValidatorInterface requiredValidator = new RequiredValidator("Vorname des Arztes (Behandler " + this.carerCount + ")", "Es muss ein Vorname für den Arzt eingetragen werden.");
            validators.add(requiredValidator);

            // Null when there is no XML node or no matching element, otherwise the element's text;
            // the same pattern fills every field below.
            String text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//NFD_BAI_Arzt_Vorname") != null) ? carerXmlNode.selectSingleNode(".//NFD_BAI_Arzt_Vorname").getStringValue() : null;
            // The returned field is kept in the Carer object and, for the first carer, as the
            // form's focus target.
            final JTextField localFirstNameOfDoctorTextField = this.addGridBagRow("Vorname des Arztes", "Pflichtfeld / maximal 45 Zeichen", "ns2:NFD_BAI_Arzt_Vorname", carerParentNode, carerDataGridBag, gridBagConstraints, text, 45, carerItemContainer, minusButton, this, requiredValidator);
            carer.setDoctorFirstName(localFirstNameOfDoctorTextField);

            // Only the first carer sets the focus target while building; later carers take it only
            // through renumbering.
            if (this.carerCount == 1) {
                this.firstNameOfDoctorTextField = localFirstNameOfDoctorTextField;
            }
            //</editor-fold>

            //<editor-fold desc="Name of doctor">
            final ValidatorInterface requiredValidator1 = new RequiredValidator("Nachname des Arztes (Behandler " + this.carerCount + ")", "Es muss ein Nachname für den Arzt eingetragen werden.");
            validators.add(requiredValidator1);

            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//NFD_BAI_Arzt_Nachname") != null) ? carerXmlNode.selectSingleNode(".//NFD_BAI_Arzt_Nachname").getStringValue() : null;
            this.addGridBagRow("Nachname des Arztes", "Pflichtfeld / maximal 45 Zeichen", "ns2:NFD_BAI_Arzt_Nachname", carerParentNode, carerDataGridBag, gridBagConstraints, text, 45, carerItemContainer, minusButton, this, requiredValidator1);
            //</editor-fold>

            //<editor-fold desc="Description of institution">
            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//NFD_BAI_Institution_Bezeichnung") != null) ? carerXmlNode.selectSingleNode(".//NFD_BAI_Institution_Bezeichnung").getStringValue() : null;
            // Optional fields use the overload without a validator, so they never produce an error
            // entry.
            this.addGridBagRow("Bezeichnung der Institution", "Maximal 45 Zeichen", "ns2:NFD_BAI_Institution_Bezeichnung", carerParentNode, carerDataGridBag, gridBagConstraints, text, 45, carerItemContainer, minusButton, this);
            //</editor-fold>

            //<editor-fold desc="Description of doctor">
            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//NFD_BAI_Arzt_Bezeichnung") != null) ? carerXmlNode.selectSingleNode(".//NFD_BAI_Arzt_Bezeichnung").getStringValue() : null;
            this.addGridBagRow("Bezeichnung des Arztes", "Maximal 45 Zeichen", "ns2:NFD_BAI_Arzt_Bezeichnung", carerParentNode, carerDataGridBag, gridBagConstraints, text, 45, carerItemContainer, minusButton, this);
            //</editor-fold>

            //<editor-fold desc="Address">
            final DataTransferObject addressParentNode = new DataTransferObject("ns2:NFD_BAI_Adresse", decideValidationDocumentListener, this);
            carerParentNode.addChild(addressParentNode);
            final DataTransferObject addressNode = new DataTransferObject("Adresse", decideValidationDocumentListener, this);
            addressParentNode.addChild(addressNode);

            final ValidatorInterface requiredValidator2 = new RequiredValidator("Straße (Behandler " + this.carerCount + ")", "Es muss eine Straße eingetragen werden.");
            validators.add(requiredValidator2);

            // ".//Strasse" searches the whole carer element, not only its address element.
            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//Strasse") != null) ? carerXmlNode.selectSingleNode(".//Strasse").getStringValue() : null;
            this.addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", addressNode, carerDataGridBag, gridBagConstraints, text, 46, carerItemContainer, minusButton, this, requiredValidator2);

            final ValidatorInterface requiredValidator3 = new RequiredValidator("Hausnummer (Behandler " + this.carerCount + ")", "Es muss eine Hausnummer eingetragen werden.");
            validators.add(requiredValidator3);

            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//Hausnummer") != null) ? carerXmlNode.selectSingleNode(".//Hausnummer").getStringValue() : null;
            this.addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", addressNode, carerDataGridBag, gridBagConstraints, text, 9, carerItemContainer, minusButton, this, requiredValidator3);

            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//Anschriftenzusatz") != null) ? carerXmlNode.selectSingleNode(".//Anschriftenzusatz").getStringValue() : null;
            this.addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", addressNode, carerDataGridBag, gridBagConstraints, text, 40, carerItemContainer, minusButton, this);

            final ValidatorInterface requiredValidator4 = new RequiredValidator("PLZ (Behandler " + this.carerCount + ")", "Es muss eine Postleitzahl eingetragen werden.");
            validators.add(requiredValidator4);

            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//Postleitzahl") != null) ? carerXmlNode.selectSingleNode(".//Postleitzahl").getStringValue() : null;
            this.addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", addressNode, carerDataGridBag, gridBagConstraints, text, 10, carerItemContainer, minusButton, this, requiredValidator4);

            final ValidatorInterface requiredValidator5 = new RequiredValidator("Ort (Behandler " + this.carerCount + ")", "Es muss ein Ort eingetragen werden.");
            validators.add(requiredValidator5);

            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//Ort") != null) ? carerXmlNode.selectSingleNode(".//Ort").getStringValue() : null;
            this.addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", addressNode, carerDataGridBag, gridBagConstraints, text, 40, carerItemContainer, minusButton, this, requiredValidator5);

            text = (carerXmlNode == null) ? null : (carerXmlNode.selectSingleNode(".//Wohnsitzlaendercode") != null) ? carerXmlNode.selectSingleNode(".//Wohnsitzlaendercode").getStringValue() : null;
            this.addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", addressNode, carerDataGridBag, gridBagConstraints, text, 3, carerItemContainer, minusButton, this);
            // The address node is handed to NodeService.addNodeToSort only after all its fields
            // are attached.
            NodeService.addNodeToSort(addressNode);
            //</editor-fold>

            emptyBorderPanel.add(carerDataGridBag, emptyBorderPanelGridBagConstraints);
            emptyBorderPanelGridBagConstraints.gridy++;

            // Anchored north so carers of different heights align at the top, with a 5-pixel gap
            // to the right of each panel.
            final GridBagConstraints globalGridBagConstraints = new GridBagConstraints();
            globalGridBagConstraints.anchor = GridBagConstraints.NORTH;
            globalGridBagConstraints.insets = new Insets(0, 0, 0, 5);
            // The carer panel must be in carerContainer before its communication entries are
            // built, because they derive the carer number from its position there.
            this.carerContainer.add(carerItemContainer, globalGridBagConstraints);

            // Strut, separator and strut divide the carer data from the communication section,
            // each on its own grid row.
            emptyBorderPanel.add(Box.createVerticalStrut(5), emptyBorderPanelGridBagConstraints);
            emptyBorderPanelGridBagConstraints.gridy++;
            emptyBorderPanel.add(new JSeparator(), emptyBorderPanelGridBagConstraints);
            emptyBorderPanelGridBagConstraints.gridy++;
            emptyBorderPanel.add(Box.createVerticalStrut(5), emptyBorderPanelGridBagConstraints);
            emptyBorderPanelGridBagConstraints.gridy++;

            List<Node> communicationXmlNodes = new ArrayList<>();
            if (carerXmlNode != null) {
                communicationXmlNodes = carerXmlNode.selectNodes(".//NFD_BAI_Kommunikation");
            }

            //<editor-fold desc="Communication administration container">
            final JPanel communicationContainer = new JPanel();
            final BoxLayout communicationBoxLayout = new BoxLayout(communicationContainer, BoxLayout.Y_AXIS);
            communicationContainer.setLayout(communicationBoxLayout);
            emptyBorderPanel.add(communicationContainer, emptyBorderPanelGridBagConstraints);
            //</editor-fold>

            //<editor-fold desc="Heading to insert additional communication items">
            final JPanel communicationItemHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
            communicationContainer.add(communicationItemHeadingContainer);
            communicationItemHeadingContainer.add(new JLabel("<html><b>K<u>o</u>mmunikation hinzufügen</b></html>"));
            final JButton communicationPlusButton = new JButton("+");
            // VK_O matches the underlined "o" in the heading label; each carer's communication
            // plus button gets it at creation.
            communicationPlusButton.setMnemonic(KeyEvent.VK_O);
            communicationPlusButton.addFocusListener(new HighlightContainerFocusListener(carerItemContainer));
            // Focus listeners switch the mnemonic off when focus leaves this button and back on
            // when it or one of this carer's communication fields gains focus.
            communicationPlusButton.addFocusListener(new SetCommunicationPlusButtonMnemonicFocusListener(communicationPlusButton));
            communicationPlusButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
            // Adds an empty communication entry to this carer and moves focus to its phone field,
            // then resorts the carer node.
            communicationPlusButton.addActionListener(e -> {
                this.addCommunicationItemContainer(communicationContainer, null, carerParentNode, carerItemContainer, communicationPlusButton, true, decideValidationDocumentListener, validators);
                this.sidebar.revalidateEmergencyDataFormFields();
                NodeService.addNodeToSort(carerParentNode);
            });
            communicationItemHeadingContainer.add(communicationPlusButton);
            //</editor-fold>

            //<editor-fold desc="Communication item containers">
            if (!communicationXmlNodes.isEmpty()) {
                for (final Node communicationXmlNode : communicationXmlNodes) {
                    this.addCommunicationItemContainer(communicationContainer, communicationXmlNode, carerParentNode, carerItemContainer, communicationPlusButton, false, decideValidationDocumentListener, validators);
                }
            } else {
                this.addCommunicationItemContainer(communicationContainer, null, carerParentNode, carerItemContainer, communicationPlusButton, false, decideValidationDocumentListener, validators);
            }
            //</editor-fold>

            if (resetFocus) {
                carer.getDoctorFirstName().requestFocusInWindow();
            }

            // After all children exist, the carer node and the form's root node are passed to
            // NodeService.addNodeToSort.
            NodeService.addNodeToSort(carerParentNode);
            NodeService.addNodeToSort(this.nodes.get(0));
        }
    }

    /**
     * Builds one communication entry inside a carer panel. Its validators are added both to the
     * carer's list, for removal with the carer, and to a local list, for removal with the entry
     * alone.
     */
    private void addCommunicationItemContainer(final JPanel communicationContainer, final Node communicationXmlNode, final DataTransferObject carerNode, final JPanel carerItemContainer, final JButton plusButton, final boolean resetFocus, final DecideValidationDocumentListener decideValidationDocumentListener, final ArrayList<ValidatorInterface> validators) {
        this.initializeNewContainer(decideValidationDocumentListener, true);
        final Communication communication = new Communication();
        // These local lists hold only this entry's fields and validators, so removing it leaves
        // the other entries' registrations intact.
        final ArrayList<JTextField> communicationTextFields = new ArrayList<>();
        final ArrayList<ValidatorInterface> communicationValidators = new ArrayList<>();

        //<editor-fold desc="Container of all fields of the communication with the heading">
        final JPanel communicationItemContainer = new JPanel();

        final JLabel communicationItemHeading = new JLabel();
        communication.setHeading(communicationItemHeading);

        // The entry is appended before its number is read, so the number equals the new list size:
        // the third entry of a carer gets "Kommunikation 3".
        this.containers.get(carerItemContainer).add(communication);

        final int communicationCount = this.containers.get(carerItemContainer).size();
        communication.setIndex(communicationCount);

        communicationItemHeading.setText("<html><b>Kommunikation " + communicationCount + "</b></html>");

        final BoxLayout communicationItemContainerBoxLayout = new BoxLayout(communicationItemContainer, BoxLayout.Y_AXIS);
        communicationItemContainer.setLayout(communicationItemContainerBoxLayout);

        communicationContainer.add(communicationItemContainer);

        // The plus button is disabled at three entries and enabled below.
        if (communicationCount >= 3) {
            plusButton.setEnabled(false);
        } else {
            plusButton.setEnabled(true);
        }

        final JPanel communicationItemHeadingContainer = new JPanel(new BorderLayout());
        communicationItemContainer.add(communicationItemHeadingContainer);
        communicationItemHeadingContainer.add(communicationItemHeading, BorderLayout.WEST);
        //</editor-fold>

        //<editor-fold desc="Communication data node">
        final DataTransferObject parentCommunicationNode = new DataTransferObject("ns2:NFD_BAI_Kommunikation", decideValidationDocumentListener, this);
        carerNode.addChild(parentCommunicationNode);
        //</editor-fold>

        //<editor-fold desc="Communication minus button">
        final JButton minusButton = new JButton("-");
        // Focus on this button highlights the whole carer panel, not only the communication entry.
        minusButton.addFocusListener(new HighlightContainerFocusListener(carerItemContainer));
        minusButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));
        communication.setMinusButton(minusButton);
        minusButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        communicationItemHeadingContainer.add(minusButton, BorderLayout.EAST);
        //</editor-fold>

        //<editor-fold desc="Communication minus button click event">
        minusButton.addActionListener(e -> {
            String answer = null;
            // As for carers, only a filled-in carer triggers the confirmation dialog; otherwise
            // answer stays null and the entry is removed.
            if (decideValidationDocumentListener.getIsFilledInContainer()) {
                final String message = "Möchten Sie die Kommunikation " + communication.getIndex() + " wirklich entfernen?";
                answer = EvaJnaDialog.getInstance(this.evaClient).showDialog(null, null, "Notfalldatenmanagement", "Kommunikation entfernen", message, "1", false, null);
            }

            if (answer == null || answer.equals("2")) {
                communicationContainer.remove(communicationItemContainer);
                this.containers.get(carerItemContainer).remove(communication);

                carerNode.removeChild(parentCommunicationNode);

                // Renumbers the remaining entries from 1 and sets the enabled state of their minus
                // buttons: the first is disabled, but any size above one enables all. Removing one
                // of three leaves two enabled; removing one of two leaves the last one disabled.
                int communicationPosition = 0;
                for (final Communication remainingCommunication : this.containers.get(carerItemContainer)) {
                    communicationPosition++;
                    remainingCommunication.getHeading().setText("<html><b>Kommunikation " + communicationPosition + "</b></html>");
                    remainingCommunication.setIndex(communicationPosition);
                    if (communicationPosition == 1) {
                        remainingCommunication.getMinusButton().setEnabled(false);
                    }
                    if (this.containers.get(carerItemContainer).size() > 1) {
                        remainingCommunication.getMinusButton().setEnabled(true);
                    }
                    if (communicationPosition == 1) {
                        this.firstCommunicationTextField = remainingCommunication.getFirstTextField();
                    }
                }

                // After the loop communicationPosition equals the number of remaining entries, so
                // the plus button is enabled below three.
                if (communicationPosition >= 3) {
                    plusButton.setEnabled(false);
                } else {
                    plusButton.setEnabled(true);
                }

                // Unregisters only this entry's validators and drops them from the carer's list,
                // so removing the carer later does not unregister them a second time.
                for (final ValidatorInterface validator : communicationValidators) {
                    this.removeFieldToValidate(validator);
                }
                validators.removeAll(communicationValidators);

                // This entry's phone, fax and e-mail fields stop counting toward the filled-in
                // state.
                for (final JTextField textFieldToRemove : communicationTextFields) {
                    this.removeComponentForIsFilled(textFieldToRemove);
                }

                ErrorList.clear();

                this.sidebar.revalidateEmergencyDataFormFields();
                this.revalidate();

                // Deferred so focus is requested after the relayout; communicationCount is the
                // number this entry had when it was built.
                SwingUtilities.invokeLater(() -> {
                    if (communicationCount == 0) {
                        plusButton.requestFocusInWindow();
                    } else {
                        this.firstCommunicationTextField.requestFocusInWindow();
                    }
                });
            } else {
                // The entry is kept; focus returns to the component last recorded as focused.
                SwingUtilities.invokeLater(() -> this.currentlyFocusedComponent.requestFocusInWindow());
            }
        });
        //</editor-fold>

        int communicationCounter = 0;
        for (final Communication communicationItem : this.containers.get(carerItemContainer)) {
            communicationCounter++;
            if (communicationCounter == 1) {
                communicationItem.getMinusButton().setEnabled(false);
            }
            if (communicationCount > 1) {
                communicationItem.getMinusButton().setEnabled(true);
            }
        }

        this.revalidate();

        //<editor-fold desc="GridBag container for the communication data">
        final JPanel communicationDataGridBag = new JPanel(new GridBagLayout());

        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        //</editor-fold>

        // for scope creation
        {
            //<editor-fold desc="Container for all communication data items">
            Node communicationXmlChildNode = null;
            if (communicationXmlNode != null) {
                communicationXmlChildNode = communicationXmlNode.selectSingleNode(".//Kommunikationsdaten");
            }

            final DataTransferObject communicationNode = new DataTransferObject("Kommunikationsdaten", decideValidationDocumentListener, this);
            parentCommunicationNode.addChild(communicationNode);
            //</editor-fold>

            //<editor-fold desc="Entry field for the phone number">
            final ValidatorInterface requiredValidator = new RequiredValidator("Telefonnummer (Behandler " + (this.carerContainer.getComponentZOrder(carerItemContainer) + 1) + ")", "Es muss eine Telefonnummer eingetragen werden.");
            validators.add(requiredValidator);
            // Added to both lists so either a carer removal or this entry's removal unregisters
            // it.
            communicationValidators.add(requiredValidator);

            final String textPhone = (communicationXmlChildNode == null) ? null : (communicationXmlChildNode.selectSingleNode(".//Telefonnummer") != null) ? communicationXmlChildNode.selectSingleNode(".//Telefonnummer").getStringValue() : null;
            final JTextField textFieldPhone = this.addGridBagRow("Telefonnummer", "Pflichtfeld / maximal 25 Zeichen", "Telefonnummer", communicationNode, communicationDataGridBag, gridBagConstraints, textPhone, 25, carerItemContainer, minusButton, this, requiredValidator);
            communicationTextFields.add(textFieldPhone);
            // Kept as the entry's first field so renumbering after a removal can make it the focus
            // target.
            communication.setFirstTextField(textFieldPhone);
            textFieldPhone.addFocusListener(new SetCommunicationPlusButtonMnemonicFocusListener(plusButton));
            // Only an entry numbered 1 sets the shared focus target while building.
            if (communicationCount == 1) {
                this.firstCommunicationTextField = textFieldPhone;
            }
            //</editor-fold>

            //<editor-fold desc="Entry field for the fax number">
            final String textFax = (communicationXmlChildNode == null) ? null : (communicationXmlChildNode.selectSingleNode(".//Faxnummer") != null) ? communicationXmlChildNode.selectSingleNode(".//Faxnummer").getStringValue() : null;
            final JTextField textFieldFax = this.addGridBagRow("Faxnummer ", "Maximal 25 Zeichen", "Faxnummer", communicationNode, communicationDataGridBag, gridBagConstraints, textFax, 25, carerItemContainer, minusButton, this);
            textFieldFax.addFocusListener(new SetCommunicationPlusButtonMnemonicFocusListener(plusButton));
            communicationTextFields.add(textFieldFax);
            //</editor-fold>

            //<editor-fold desc="Entry field for the email address">
            final String textEmail = (communicationXmlChildNode == null) ? null : (communicationXmlChildNode.selectSingleNode(".//E-Mail") != null) ? communicationXmlChildNode.selectSingleNode(".//E-Mail").getStringValue() : null;
            final JTextField textFieldEmail = this.addGridBagRow("E-Mail-Adresse", "Maximal 40 Zeichen", "E-Mail", communicationNode, communicationDataGridBag, gridBagConstraints, textEmail, 40, carerItemContainer, minusButton, this);
            textFieldEmail.addFocusListener(new SetCommunicationPlusButtonMnemonicFocusListener(plusButton));
            communicationTextFields.add(textFieldEmail);
            //</editor-fold>

            communicationItemContainer.add(communicationDataGridBag);

            // Focus goes to the new phone field only when the entry was added through the plus
            // button.
            if (resetFocus) {
                textFieldPhone.requestFocusInWindow();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Focus">
    public void setFocus() {
        // With at least one carer, focus goes to the first carer's first-name field; otherwise to
        // the plus button.
        if (this.carerCount > 0) {
            this.firstNameOfDoctorTextField.requestFocusInWindow();
        } else {
            this.plusButton.requestFocusInWindow();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Inner classes">
    private class Carer {
        private JLabel heading;
        private JTextField doctorFirstName;
        /**
         * Display number from 1, shown in the removal confirmation and rewritten by renumbering.
         */
        private int index;

        //<editor-fold desc="Getters/Setters">
        public JLabel getHeading() {
            return this.heading;
        }

        public void setHeading(final JLabel heading) {
            this.heading = heading;
        }

        public JTextField getDoctorFirstName() {
            return this.doctorFirstName;
        }

        public void setDoctorFirstName(final JTextField doctorFirstName) {
            this.doctorFirstName = doctorFirstName;
        }

        public int getIndex() {
            return this.index;
        }

        public void setIndex(final int index) {
            this.index = index;
        }
        //</editor-fold>
    }

    /**
     * Per-entry parts needed for renumbering and focus, including the minus button whose enabled
     * state depends on the entry count.
     */
    private class Communication {
        private JLabel heading;
        private JTextField firstTextField;
        private JButton minusButton;
        private int index;

        //<editor-fold desc="Getters/Setters">
        public JLabel getHeading() {
            return this.heading;
        }

        public void setHeading(final JLabel heading) {
            this.heading = heading;
        }

        public JTextField getFirstTextField() {
            return this.firstTextField;
        }

        public void setFirstTextField(final JTextField firstTextField) {
            this.firstTextField = firstTextField;
        }

        public JButton getMinusButton() {
            return this.minusButton;
        }

        public void setMinusButton(final JButton minusButton) {
            this.minusButton = minusButton;
        }

        public int getIndex() {
            return this.index;
        }

        public void setIndex(final int index) {
            this.index = index;
        }
        //</editor-fold>
    }

    /**
     * Validates the doctor/institution choice through the transfer field; it has no label of its
     * own and ignores enabling.
     */
    private class RadioGroupValidator implements ValidatorInterface {
        private final JTextField transferTextField;
        private final JRadioButton doctorRadioButton;
        private final JRadioButton institutionRadioButton;
        /**
         * Created on the first evaluation and reused afterwards, so ErrorList checks, additions
         * and removals always concern the same item.
         */
        private ErrorListItem error = null;
        private final DecideValidationDocumentListener decideValidationDocumentListener;

        public RadioGroupValidator(final JTextField transferTextField, final JRadioButton doctorRadioButton, final JRadioButton institutionRadioButton, final DecideValidationDocumentListener decideValidationDocumentListener) {
            this.transferTextField = transferTextField;
            this.doctorRadioButton = doctorRadioButton;
            this.institutionRadioButton = institutionRadioButton;
            this.decideValidationDocumentListener = decideValidationDocumentListener;
        }

        @Override
        public void addLabelOfField(final JLabel labelOfField) {

        }

        @Override
        public JLabel getLabelOfField() {
            // Returns a new empty label on each call, since the radio group has no single label to
            // mark.
            return new JLabel();
        }

        @Override
        public boolean evaluate(final JComponent fieldToEvaluate) {
            if (this.error == null) {
                this.error = new ErrorListItem();
            }

            if (this.decideValidationDocumentListener.getIsFilledInContainer() && this.transferTextField.getText().isEmpty()) {
                // The has check keeps the error from being added twice when evaluation repeats.
                if (!ErrorList.has(this.error)) {
                    ErrorList.add(this.error);
                }
                this.error.setFieldName("Arzt / Institution");
                this.error.setMessage("Es muss ein Arzt oder eine Institution ausgewählt werden.");
                this.doctorRadioButton.setForeground(Color.RED);
                this.institutionRadioButton.setForeground(Color.RED);
                return true;
            } else {
                if (ErrorList.has(this.error)) {
                    ErrorList.remove(this.error);
                }
                // A null foreground lets both buttons fall back to the look-and-feel color.
                this.doctorRadioButton.setForeground(null);
                this.institutionRadioButton.setForeground(null);
                return false;
            }
        }

        @Override
        public void removeFromErrorList() {
            if (ErrorList.has(this.error)) {
                ErrorList.remove(this.error);
            }
            this.doctorRadioButton.setForeground(Color.RED);
            this.institutionRadioButton.setForeground(Color.RED);
        }

        @Override
        public void setEnabled(final boolean enabled) {

        }
    }

    /**
     * Sets the mnemonic of the communication plus button while the listened component has the focus.
     */
    protected class SetCommunicationPlusButtonMnemonicFocusListener implements FocusListener {
        /**
         * The communication plus button whose mnemonic follows focus.
         */
        private final JButton plusButton;

        public SetCommunicationPlusButtonMnemonicFocusListener(final JButton plusButton) {
            this.plusButton = plusButton;
        }

        @Override
        public void focusGained(final FocusEvent e) {
            // Alt+O reaches this button only while the listened component has focus, so it acts on
            // the carer being edited.
            this.plusButton.setMnemonic(KeyEvent.VK_O);
        }

        @Override
        public void focusLost(final FocusEvent e) {
            // Clearing the mnemonic keeps other carers' plus buttons from answering Alt+O.
            this.plusButton.setMnemonic(KeyEvent.VK_UNDEFINED);
        }
    }
    //</editor-fold>
}
