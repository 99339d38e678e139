/*
 * Turns the Persoenliche_Erklaerungen part of a dom4j document into three editable boxes laid out
 * in one row, and links every input to a DataTransferObject tree and to one form model per
 * section. The constructor lets the base Form store the client, document, node list and sidebar;
 * init then works through the sections in the order organ donation, health care proxy, living
 * will. For each address and contact row, init reads the loaded XML text and records it as the old
 * value in the section's form model, which it reaches through static getters of
 * PersonalConsentLastWriteDateService. It then builds the row and hands the returned field to the
 * same model. The DTO nodes follow the XML paths, share one listener per section and hang under
 * the first entry of nodes; they are passed to NodeService.addNodeToSort with children before
 * their parents. The only field this class adds is the first street field, which setFocus uses
 * later.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
 * Form for three personal declarations: organ donation, health care proxy (Vorsorgevollmacht) and
 * living will (Patientenverfügung). Each is shown as an etched box with a storage address, a
 * mandatory description and the last-change date; the proxy box also holds the representative's
 * contact data and address. Values are read from the Persoenliche_Erklaerungen element of the
 * document. The widgets are bound to DataTransferObject nodes under nodes.get(0) and to the form
 * models of PersonalConsentLastWriteDateService.
 */
public class PersonalConsentsForm extends Form {
    /**
     * Assigned once, during construction, from the first addGridBagRow call and never reassigned.
     * setFocus dereferences it without a check, so it relies on init having run.
     */
    private JTextField firstTextField;

    /**
     * Builds all three boxes in init, then revalidates so the layout takes in the components added
     * after the base form was constructed. nodes must not be empty.
     */
    public PersonalConsentsForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
        // init reads document, nodes and evaClient as members rather than parameters, so the base
        // constructor must have stored them before init runs. Note that document and nodes are
        // passed to super in the opposite order from this constructor's parameter list.
        super(evaClient, document, nodes, sidebar, sidebarButton);

        // Every widget, DTO node, validator and form model binding of the form is created in this
        // single call.
        init();

        revalidate();
    }

    /**
     * One pass per box, in a fixed order. Each pass reads the XML values, builds the rows, hangs
     * the DTO nodes under nodes.get(0), hands the fields to the box's form model and registers the
     * nodes with NodeService, innermost first.
     */
    private void init() {
        // One GridBag container holds all three boxes. It is added under the CENTER constraint, so
        // it takes the middle area of the form's border layout.
        JPanel container = new JPanel(new GridBagLayout());
        this.add(container, BorderLayout.CENTER);

        // gridx and gridy stay RELATIVE, so each add lands to the right of the previous one. The
        // three boxes and the 5-pixel spacers between them form a single row, and the NORTH anchor
        // aligns boxes of different heights at their top edge.
        GridBagConstraints gridBagConstraintsForContainer = new GridBagConstraints();
        gridBagConstraintsForContainer.anchor = GridBagConstraints.NORTH;

        // Stays null when there is no document or when the document has no
        // Persoenliche_Erklaerungen element; each section lookup below checks it before use.
        Node consentXmlNode = null;

        // With no document every lookup below stays null, so all fields start empty, the
        // description areas stay blank and each last-change label shows "keine". The widgets and
        // the DTO tree are built the same way in both cases.
        if(document != null) {
            // ".//" finds the element at any depth. Only the first match is used, so further
            // elements with the same name are ignored.
            consentXmlNode = document.selectSingleNode( ".//Persoenliche_Erklaerungen");
        }

        // Organspende
        DecideValidationDocumentListener organDonationDecideValidationDocumentListener = new DecideValidationDocumentListener();

        // Create new Container
        initializeNewContainer(organDonationDecideValidationDocumentListener, false);

        // Outer panel of the box. It carries the etched border and is also the panel handed to
        // every row and to the description's focus listener of this box.
        JPanel organDonationBorderPanel = new JPanel();
        BoxLayout organDonationBorderPanelBoxLayout = new BoxLayout(organDonationBorderPanel, BoxLayout.Y_AXIS);
        organDonationBorderPanel.setLayout(organDonationBorderPanelBoxLayout);
        organDonationBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        // The first add on the shared constraints, so the organ donation box becomes the leftmost
        // cell of the row.
        container.add(organDonationBorderPanel, gridBagConstraintsForContainer);

        /* für den Abstand zwischen Rahmeninhalt und Rahmen */
        JPanel organDonationWrapper = new JPanel();
        BoxLayout organDonationBoxLayout = new BoxLayout(organDonationWrapper, BoxLayout.Y_AXIS);
        organDonationWrapper.setLayout(organDonationBoxLayout);
        // Puts 5 pixels of empty space on every side between the etched line and the grid content.
        organDonationWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        organDonationBorderPanel.add(organDonationWrapper);

        // All rows of this box go into this grid. organDonationGridBagConstraints is one mutable
        // object reused for every add, so any value left on it (gridwidth, fill, gridx) carries
        // over to the next component until it is changed.
        JPanel organDonationContainer = new JPanel(new GridBagLayout());
        organDonationWrapper.add(organDonationContainer);

        // The heading, the separator and the Ablageort label span both columns (gridwidth 2); the
        // field rows below use one column per cell.
        GridBagConstraints organDonationGridBagConstraints = new GridBagConstraints();
        // Starts in the top-left cell; gridy is advanced by hand for the heading rows.
        organDonationGridBagConstraints.gridx = 0;
        organDonationGridBagConstraints.gridy = 0;
        organDonationGridBagConstraints.gridwidth = 2;
        // WEST keeps labels and fields left-aligned inside cells that are wider than they are.
        organDonationGridBagConstraints.anchor = GridBagConstraints.WEST;

        // The html wrapper makes JLabel render the bold markup; the section labels below use the
        // same form.
        JLabel organDonationHeading = new JLabel("<html><b>Persönliche Erklärungen zur Organspende</b></html>");
        organDonationContainer.add(organDonationHeading, organDonationGridBagConstraints);
        organDonationGridBagConstraints.gridy++;
        // HORIZONTAL only for the separator, so it stretches across both columns; it is reset to
        // NONE so the next components keep their preferred size.
        organDonationGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        organDonationContainer.add(new JSeparator(), organDonationGridBagConstraints);
        organDonationGridBagConstraints.gridy++;
        organDonationGridBagConstraints.fill = GridBagConstraints.NONE;
        // A 10-pixel vertical gap, still spanning both columns with fill back at NONE, between the
        // separator and the Ablageort heading.
        organDonationContainer.add(Box.createVerticalStrut(10), organDonationGridBagConstraints);

        organDonationGridBagConstraints.gridy++;

        // Sub-heading for the six storage-address rows that follow it.
        JLabel organDonationLocationLabel = new JLabel("<html><b>Ablageort</b></html>");
        organDonationContainer.add(organDonationLocationLabel, organDonationGridBagConstraints);

        organDonationGridBagConstraints.gridy++;
        // From here on, rows put the caption and the field in separate columns.
        organDonationGridBagConstraints.gridwidth = 1;

        // The organ donation section element, searched below the consent element at any depth.
        Node organDonationXmlNode = null;
        if(consentXmlNode != null) {
            // Each lookup is rooted at the result of the previous one. A missing element leaves
            // every later lookup in the chain null instead of throwing.
            organDonationXmlNode = consentXmlNode.selectSingleNode( ".//DPE_Gewebe_Organspendeerklaerung" );
        }

        Node organDonationLocationXmlNode = null;
        if(organDonationXmlNode != null) {
            organDonationLocationXmlNode = organDonationXmlNode.selectSingleNode( ".//DPE_GO_Ablageort" );
        }

        Node organDonationAddressXmlNode = null;
        if(organDonationLocationXmlNode != null) {
            // Searched only below DPE_GO_Ablageort, so an Adresse elsewhere in the organ donation
            // element is never taken as the storage address.
            organDonationAddressXmlNode = organDonationLocationXmlNode.selectSingleNode( ".//Adresse" );
        }

        // All DTO nodes of a section share that section's own listener instance, created just
        // above; the three boxes never share one.
        DataTransferObject organDonationNode = new DataTransferObject("ns2:DPE_Gewebe_Organspendeerklaerung", organDonationDecideValidationDocumentListener, this);
        // nodes must hold at least one element, since get(0) throws IndexOutOfBoundsException on
        // an empty list. All three sections hang their root DTO under this same first entry, in
        // the order organ donation, health care proxy, living will.
        nodes.get(0).addChild(organDonationNode);

        // The DTO tree of this box follows the same path the XML lookups take: section root,
        // Ablageort, Adresse.
        DataTransferObject organDonationLocationNode = new DataTransferObject("ns2:DPE_GO_Ablageort", organDonationDecideValidationDocumentListener, this);
        organDonationNode.addChild(organDonationLocationNode);

        // The address DTO uses the unprefixed name Adresse, the same name as the XML lookup, while
        // the declaration elements around it carry the ns2: prefix.
        DataTransferObject organDonationAddressNode = new DataTransferObject("Adresse", organDonationDecideValidationDocumentListener, this);
        organDonationLocationNode.addChild(organDonationAddressNode);

        // Null when the address element or this child is missing; that null goes both to the form
        // model's old value and to addGridBagRow as the initial text.
        String streeText = organDonationAddressXmlNode == null ? null :
                (organDonationAddressXmlNode.selectSingleNode( ".//Strasse" ) != null ?
                        organDonationAddressXmlNode.selectSingleNode( ".//Strasse" ).getStringValue() : null);
        // The old value is the text as loaded, recorded before the row is built and kept in the
        // form model next to the live field set two lines below.
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setStreetTextOld(streeText);
        // The organ donation street field is kept as firstTextField because setFocus puts the
        // cursor there.
        firstTextField = addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", organDonationAddressNode, organDonationContainer, organDonationGridBagConstraints, streeText, 45, organDonationBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setStreet(firstTextField);

        // Same three steps as for the street: read the first Hausnummer below the address (or
        // null), record it as the old value, then build the row and hand its field to the model.
        String organDonationHouseNumberText = organDonationAddressXmlNode == null ? null :
                (organDonationAddressXmlNode.selectSingleNode( ".//Hausnummer" ) != null ?
                        organDonationAddressXmlNode.selectSingleNode( ".//Hausnummer" ).getStringValue() : null);

        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setHouseNumberTextOld(organDonationHouseNumberText);
        JTextField organDonationHouseNumberField = addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", organDonationAddressNode, organDonationContainer, organDonationGridBagConstraints, organDonationHouseNumberText, 9, organDonationBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setHouseNumber(organDonationHouseNumberField);

        // getStringValue gives the XPath string value of the element, so any text nested inside it
        // is joined into this one string.
        String organDonationAdditionalInfoText = organDonationAddressXmlNode == null ? null :
                (organDonationAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ) != null ?
                        organDonationAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setAddressAdditionalInformationTextOld(organDonationAdditionalInfoText);

        JTextField organDonationAdditionalInfoField = addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", organDonationAddressNode, organDonationContainer, organDonationGridBagConstraints, organDonationAdditionalInfoText, 40, organDonationBorderPanel, null, this);
        // Each field reaches the organ donation form model right after its row is built, paired
        // with the old value that was set just before the row.
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setAddressAdditionalInformation(organDonationAdditionalInfoField);

        // The postcode is read and shown as plain text, so leading zeros are kept exactly as
        // stored.
        String organDonationZipText = organDonationAddressXmlNode == null ? null :
                (organDonationAddressXmlNode.selectSingleNode( ".//Postleitzahl" ) != null ?
                        organDonationAddressXmlNode.selectSingleNode( ".//Postleitzahl" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setZipTextOld(organDonationZipText);

        // All six address rows of this box use the overload without a validator array; in this box
        // only the description below gets a RequiredValidator.
        JTextField organDonationZipField = addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", organDonationAddressNode, organDonationContainer, organDonationGridBagConstraints, organDonationZipText, 10, organDonationBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setZip(organDonationZipField);

        String organDonationLocationText = organDonationAddressXmlNode == null ? null :
                (organDonationAddressXmlNode.selectSingleNode( ".//Ort" ) != null ?
                        organDonationAddressXmlNode.selectSingleNode( ".//Ort" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setLocationTextOld(organDonationLocationText);

        JTextField organDonationLocationField = addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", organDonationAddressNode, organDonationContainer, organDonationGridBagConstraints, organDonationLocationText, 40, organDonationBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setLocation(organDonationLocationField);

        // The six row calls share one constraints object and no gridy step is made between them
        // here, so the row placement is left to addGridBagRow.
        String organDonationCountryCodeText = organDonationAddressXmlNode == null ? null :
                (organDonationAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ) != null ?
                        organDonationAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setCodeTextOld(organDonationCountryCodeText);

        JTextField organDonationCountryCodeField = addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", organDonationAddressNode, organDonationContainer, organDonationGridBagConstraints, organDonationCountryCodeText, 3, organDonationBorderPanel, null, this);
        // Last of the six storage-address fields handed to the organ donation model; the address
        // DTO is registered right after this.
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setCode(organDonationCountryCodeField);

        // Registered only after all six address rows are attached, and before the section root,
        // which is registered at the end of the section.
        NodeService.addNodeToSort(organDonationAddressNode);

        // Second child of the organ donation root, after Ablageort. Note that this DTO and the
        // Ablageort DTO are never passed to addNodeToSort.
        DataTransferObject organDonationDescriptionNode = new DataTransferObject("ns2:DPE_GO_Beschreibung", organDonationDecideValidationDocumentListener, this);
        organDonationNode.addChild(organDonationDescriptionNode);

        Node organDonationDescriptionXmlNode = null;
        if(organDonationXmlNode != null) {
            // Rooted at the section element with ".//", so the description is found at any depth
            // below it, independently of where the Ablageort element sits.
            organDonationDescriptionXmlNode = organDonationXmlNode.selectSingleNode( ".//DPE_GO_Beschreibung" );
        }

        // Spacer between the address rows and the description heading.
        organDonationContainer.add(Box.createVerticalStrut(10), organDonationGridBagConstraints);

        organDonationGridBagConstraints.gridy++;
        // Back to spanning both columns for the description heading and the text area under it.
        organDonationGridBagConstraints.gridwidth = 2;

        JLabel organDonationDescriptionLabel = new JLabel("<html><b>Beschreibung</b></html>");
        organDonationContainer.add(organDonationDescriptionLabel, organDonationGridBagConstraints);

        organDonationGridBagConstraints.gridy++;
        NoTabTextArea organDonationDescriptionTextArea = new NoTabTextArea(8, 30);
        // The model receives the text area before any text is put into it; it is the same object
        // that is filled from the XML a few lines below.
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setDescription(organDonationDescriptionTextArea);
        // Width scales with the client font factor, e.g. a factor of 1.5 gives (int)(200 * 1.5) =
        // 300 pixels. The height is the area's own preferred height for its 8 rows, so only the
        // width is overridden.
        organDonationDescriptionTextArea.setPreferredSize(new Dimension((int)(200f * evaClient.getFontSizeFactor()), organDonationDescriptionTextArea.getPreferredSize().height));
        // With line wrap, long text breaks at the area's fixed width and does not widen the box.
        organDonationDescriptionTextArea.setLineWrap(true);
        // Added with gridwidth 2 and fill NONE, so the area keeps the preferred width set above
        // instead of stretching.
        organDonationContainer.add(organDonationDescriptionTextArea, organDonationGridBagConstraints);

        // The old description is set only when the element exists; when it is missing,
        // setDescriptionTextOld is not called at all, whereas the address rows pass null.
        if(organDonationDescriptionXmlNode != null) {
            // Uses the same string value that is stored as the old description, so a freshly
            // loaded area and its old value start out equal.
            organDonationDescriptionTextArea.setText( organDonationDescriptionXmlNode.getStringValue() );
            PersonalConsentLastWriteDateService.getOrganDonationFormModel().setDescriptionTextOld(organDonationDescriptionXmlNode.getStringValue());
        }

        organDonationDescriptionTextArea.setToolTipText("Pflichtfeld / maximal 200 Zeichen");
        // Bound to the etched outer panel, the same panel that addGridBagRow receives for this
        // box's rows.
        organDonationDescriptionTextArea.addFocusListener(new HighlightContainerFocusListener(organDonationBorderPanel));
        // The 200-character key limit matches the tooltip; the RequiredValidator below makes the
        // description mandatory in this box.
        organDonationDescriptionTextArea.addKeyListener(new MaxLengthKeyAdapter(200));
        // The validator is paired with the Beschreibung label. Its first text names the field
        // together with its box, which is what tells the three otherwise identical description
        // validators apart.
        publishValidatorForTextArea(organDonationDescriptionTextArea, organDonationDescriptionLabel, new RequiredValidator("Beschreibung (Ablageort der persönlichen Erklärung zur Organspende)", "Es muss eine Beschreibung eingetragen werden."));
        // Also registered with the base form's is-filled bookkeeping, separately from the
        // validator registration above.
        publishComponentForIsFilled(organDonationDescriptionTextArea);

        // Binds the description DTO to the text area directly; the address fields reach their DTO
        // through addGridBagRow instead.
        organDonationDescriptionNode.setFormElement(organDonationDescriptionTextArea);

        // last write date

        organDonationGridBagConstraints.gridx = 0;
        // The last-change row puts its caption in column 0; gridx++ below moves the value label to
        // column 1.
        organDonationGridBagConstraints.gridy++;
        organDonationGridBagConstraints.gridwidth = 1;

        // Plain caption without HTML, unlike the bold section labels.
        JLabel organDonationLastWriteLabel = new JLabel("Letzte Änderung");
        organDonationContainer.add(organDonationLastWriteLabel, organDonationGridBagConstraints);

        organDonationGridBagConstraints.gridx++;

        // HORIZONTAL stays set for everything added to this box afterwards.
        organDonationGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        // ".//@..." matches the attribute on this element or on any descendant. The fallback is ""
        // rather than null, so the isEmpty check and the JTextField below need no null handling.
        String organDonationLastWriteText = organDonationXmlNode == null ? "" :
                (organDonationXmlNode.selectSingleNode( ".//@DPE_GO_letzte_Aktualisierung" ) != null ?
                        organDonationXmlNode.selectSingleNode( ".//@DPE_GO_letzte_Aktualisierung" ).getStringValue() : "");

        // Filled below with either the readable date or the word keine, depending on whether an
        // attribute value was found.
        JLabel organDonationLastWriteValueLabel = new JLabel();

        // Empty means the element or the attribute is missing or has no value. The label then
        // shows "keine" and the date converter is never called.
        if(!organDonationLastWriteText.isEmpty()) {
            // The raw attribute text is passed unchanged to the ISO 8601 converter; only the
            // converted string is shown, and the raw value stays in the hidden field below.
            organDonationLastWriteValueLabel.setText(DateUtility.getInstance().convertISO8601FormatToReadableString(organDonationLastWriteText));
        } else {
            organDonationLastWriteValueLabel.setText("keine");
        }

        // This text field is never added to a panel. It carries the raw attribute value,
        // unconverted, to the DTO attribute and the form model, while the label beside it shows
        // the readable form.
        JTextField organDonationLastWriteTextField = new JTextField(organDonationLastWriteText);
        // The value label goes to column 1 of the last-change row, with fill HORIZONTAL.
        organDonationContainer.add(organDonationLastWriteValueLabel, organDonationGridBagConstraints);
        // The attribute is bound to the hidden field and not to the label, so it carries the
        // loaded raw value rather than the displayed text.
        organDonationNode.addAttribute("DPE_GO_letzte_Aktualisierung", organDonationLastWriteTextField);
        // The model receives the same hidden field instance that the DTO attribute is bound to.
        PersonalConsentLastWriteDateService.getOrganDonationFormModel().setLastWriteDate(organDonationLastWriteTextField);

        // The section root is registered last, after its address child.
        NodeService.addNodeToSort(organDonationNode);

        // 5-pixel horizontal gap between the organ donation box and the proxy box.
        container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);

        // Vorsorgevollmacht
        DecideValidationDocumentListener healthCareProxyDecideValidationDocumentListener = new DecideValidationDocumentListener();

        // Create new Container
        initializeNewContainer(healthCareProxyDecideValidationDocumentListener, false);

        // Outer etched panel of the proxy box, built the same way as the organ donation panel.
        JPanel healthCareProxyBorderPanel = new JPanel();
        BoxLayout healthCareProxyBorderPanelBoxLayout = new BoxLayout(healthCareProxyBorderPanel, BoxLayout.Y_AXIS);
        healthCareProxyBorderPanel.setLayout(healthCareProxyBorderPanelBoxLayout);
        healthCareProxyBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        // The second box in the row, placed after the 5-pixel spacer.
        container.add(healthCareProxyBorderPanel, gridBagConstraintsForContainer);

        /* für den Abstand zwischen Rahmeninhalt und Rahmen */
        JPanel healthCareProxyWrapper = new JPanel();
        BoxLayout healthCareProxyWrapperBoxLayout = new BoxLayout(healthCareProxyWrapper, BoxLayout.Y_AXIS);
        healthCareProxyWrapper.setLayout(healthCareProxyWrapperBoxLayout);
        // Same 5-pixel inner margin as in the other boxes.
        healthCareProxyWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        healthCareProxyBorderPanel.add(healthCareProxyWrapper);

        JPanel healthCareProxyContainer = new JPanel(new GridBagLayout());
        healthCareProxyWrapper.add(healthCareProxyContainer);

        // A fresh constraints object for this box, so nothing left on the organ donation
        // constraints carries over.
        GridBagConstraints healthCareProxyGridBagConstraints = new GridBagConstraints();
        healthCareProxyGridBagConstraints.gridx = 0;
        healthCareProxyGridBagConstraints.gridy = 0;
        healthCareProxyGridBagConstraints.gridwidth = 2;
        healthCareProxyGridBagConstraints.anchor = GridBagConstraints.WEST;

        // Heading, separator and Ablageort label form the top of the box, as in the organ donation
        // box.
        JLabel healthCareProxyHeading = new JLabel("<html><b>Persönliche Erklärungen zur Vorsorgevollmacht</b></html>");
        healthCareProxyContainer.add(healthCareProxyHeading, healthCareProxyGridBagConstraints);
        healthCareProxyGridBagConstraints.gridy++;
        healthCareProxyGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        healthCareProxyContainer.add(new JSeparator(), healthCareProxyGridBagConstraints);
        healthCareProxyGridBagConstraints.gridy++;
        healthCareProxyGridBagConstraints.fill = GridBagConstraints.NONE;
        // Unlike the organ donation box, gridwidth drops to 1 here already, so the strut and the
        // Ablageort label sit in column 0 only; the later assignment to 1 repeats the same value.
        healthCareProxyGridBagConstraints.gridwidth = 1;
        healthCareProxyContainer.add(Box.createVerticalStrut(10), healthCareProxyGridBagConstraints);

        healthCareProxyGridBagConstraints.gridy++;

        JLabel healthCareProxyLocationLabel = new JLabel("<html><b>Ablageort</b></html>");
        healthCareProxyContainer.add(healthCareProxyLocationLabel, healthCareProxyGridBagConstraints);

        healthCareProxyGridBagConstraints.gridy++;
        healthCareProxyGridBagConstraints.gridwidth = 1;

        Node healthCareProxyXmlNode = null;
        if(consentXmlNode != null) {
            // The proxy section element. The Ablageort, Beschreibung, last-change attribute and
            // representative lookups below all start from it.
            healthCareProxyXmlNode = consentXmlNode.selectSingleNode( ".//DPE_Vorsorgevollmacht" );
        }

        Node healthCareProxyLocationXmlNode = null;
        if(healthCareProxyXmlNode != null) {
            healthCareProxyLocationXmlNode = healthCareProxyXmlNode.selectSingleNode( ".//DPE_VV_Ablageort" );
        }

        Node healthCareProxyAddressXmlNode = null;
        if(healthCareProxyLocationXmlNode != null) {
            // The address is searched only below DPE_VV_Ablageort, not below the whole proxy
            // element. The proxy subtree also holds the representative's Adresse, and ".//Adresse"
            // returns the first match in document order.
            healthCareProxyAddressXmlNode = healthCareProxyLocationXmlNode.selectSingleNode( ".//Adresse" );
        }

        // Proxy section: like organ donation (Ablageort address, description, last-change date),
        // plus the representative's contact data and address.
        DataTransferObject healthCareProxyNode = new DataTransferObject("ns2:DPE_Vorsorgevollmacht", healthCareProxyDecideValidationDocumentListener, this);
        // Second section root under nodes.get(0), after the organ donation root.
        nodes.get(0).addChild(healthCareProxyNode);

        DataTransferObject healthCareProxyLocationNode = new DataTransferObject("ns2:DPE_VV_Ablageort", healthCareProxyDecideValidationDocumentListener, this);
        healthCareProxyNode.addChild(healthCareProxyLocationNode);

        DataTransferObject healthCareProxyAddressNode = new DataTransferObject("Adresse", healthCareProxyDecideValidationDocumentListener, this);
        healthCareProxyLocationNode.addChild(healthCareProxyAddressNode);

        // The storage-address rows of the proxy box use the same six elements, tooltips and
        // numbers as in the organ donation box, but are bound to the proxy form model.
        String healthCareProxyStreetText = healthCareProxyAddressXmlNode == null ? null :
                (healthCareProxyAddressXmlNode.selectSingleNode( ".//Strasse" ) != null ?
                        healthCareProxyAddressXmlNode.selectSingleNode( ".//Strasse" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setStreetTextOld(healthCareProxyStreetText);
        // No validator array is passed, as for every other storage-address row.
        JTextField healthCareProxyStreetField = addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", healthCareProxyAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareProxyStreetText, 45, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setStreet(healthCareProxyStreetField);

        String healthCareProxyHouseNumberText = healthCareProxyAddressXmlNode == null ? null :
                (healthCareProxyAddressXmlNode.selectSingleNode( ".//Hausnummer" ) != null ?
                        healthCareProxyAddressXmlNode.selectSingleNode( ".//Hausnummer" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setHouseNumberTextOld(healthCareProxyHouseNumberText);
        JTextField healthCareProxyHouseNumberField = addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", healthCareProxyAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareProxyHouseNumberText, 9, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setHouseNumber(healthCareProxyHouseNumberField);

        String healthCareProxyAdditionalInfoText = healthCareProxyAddressXmlNode == null ? null :
                (healthCareProxyAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ) != null ?
                        healthCareProxyAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setAddressAdditionalInformationTextOld(healthCareProxyAdditionalInfoText);
        JTextField healthCareProxyAdditionalInfoField = addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", healthCareProxyAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareProxyAdditionalInfoText, 40, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setAddressAdditionalInformation(healthCareProxyAdditionalInfoField);

        String healthCareProxyZipText = healthCareProxyAddressXmlNode == null ? null :
                (healthCareProxyAddressXmlNode.selectSingleNode( ".//Postleitzahl" ) != null ?
                        healthCareProxyAddressXmlNode.selectSingleNode( ".//Postleitzahl" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setZipTextOld(healthCareProxyZipText);
        // Postcode row of the storage address; as in the other boxes, this row has no validator
        // array, while the representative's postcode below has one.
        JTextField healthCareProxyZipField = addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", healthCareProxyAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareProxyZipText, 10, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setZip(healthCareProxyZipField);

        String healthCareProxyLocationText = healthCareProxyAddressXmlNode == null ? null :
                (healthCareProxyAddressXmlNode.selectSingleNode( ".//Ort" ) != null ?
                        healthCareProxyAddressXmlNode.selectSingleNode( ".//Ort" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setLocationTextOld(healthCareProxyLocationText);
        JTextField healthCareProxyLocationField = addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", healthCareProxyAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareProxyLocationText, 40, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setLocation(healthCareProxyLocationField);

        String healthCareProxyCountryCodeText = healthCareProxyAddressXmlNode == null ? null :
                (healthCareProxyAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ) != null ?
                        healthCareProxyAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setCodeTextOld(healthCareProxyCountryCodeText);
        JTextField healthCareProxyCountryCodeField = addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", healthCareProxyAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareProxyCountryCodeText, 3, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setCode(healthCareProxyCountryCodeField);

        // Registered after its six rows, like the organ donation address. In this form only
        // address DTOs, the representative DTO and the section roots are passed to addNodeToSort.
        NodeService.addNodeToSort(healthCareProxyAddressNode);

        // A 10-pixel gap between the last storage-address row and the description heading.
        healthCareProxyContainer.add(Box.createVerticalStrut(10), healthCareProxyGridBagConstraints);

        healthCareProxyGridBagConstraints.gridy++;
        // The description heading and the text area span both columns.
        healthCareProxyGridBagConstraints.gridwidth = 2;

        JLabel healthCareProxyDescriptionLabel = new JLabel("<html><b>Beschreibung</b></html>");
        healthCareProxyContainer.add(healthCareProxyDescriptionLabel, healthCareProxyGridBagConstraints);

        healthCareProxyGridBagConstraints.gridy++;

        Node healthCareProxyDescriptionXmlNode = null;
        if(healthCareProxyXmlNode != null) {
            // Here the description is looked up after its heading is placed; the order has no
            // effect on the result, since the lookup depends only on the proxy element.
            healthCareProxyDescriptionXmlNode = healthCareProxyXmlNode.selectSingleNode( ".//DPE_VV_Beschreibung" );
        }

        NoTabTextArea healthCareProxyDescriptionTextArea = new NoTabTextArea(8, 30);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setDescription(healthCareProxyDescriptionTextArea);
        // The same width formula as in the organ donation box, scaled by the client font factor,
        // so all three description areas end up equally wide.
        healthCareProxyDescriptionTextArea.setPreferredSize(new Dimension((int)(200f * evaClient.getFontSizeFactor()), healthCareProxyDescriptionTextArea.getPreferredSize().height));
        healthCareProxyDescriptionTextArea.setLineWrap(true);
        healthCareProxyContainer.add(healthCareProxyDescriptionTextArea, healthCareProxyGridBagConstraints);

        // Old value and text are set only when the element exists; otherwise the model's old
        // description is never set and the area stays empty.
        if(healthCareProxyDescriptionXmlNode != null) {
            healthCareProxyDescriptionTextArea.setText(healthCareProxyDescriptionXmlNode.getStringValue());
            PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setDescriptionTextOld(healthCareProxyDescriptionXmlNode.getStringValue());
        }

        // Children of the proxy root are attached in the order Ablageort, Beschreibung,
        // Bevollmächtigter; this description node is created after its text area but still before
        // the representative node.
        DataTransferObject healthCareProxyDescriptionNode = new DataTransferObject("ns2:DPE_VV_Beschreibung", healthCareProxyDecideValidationDocumentListener, this);
        healthCareProxyNode.addChild(healthCareProxyDescriptionNode);

        healthCareProxyDescriptionTextArea.setToolTipText("Pflichtfeld / maximal 200 Zeichen");
        healthCareProxyDescriptionTextArea.addFocusListener(new HighlightContainerFocusListener(healthCareProxyBorderPanel));
        healthCareProxyDescriptionTextArea.addKeyListener(new MaxLengthKeyAdapter(200));
        // Same rule as the other two descriptions; only the field name in the first text differs.
        publishValidatorForTextArea(healthCareProxyDescriptionTextArea, healthCareProxyDescriptionLabel, new RequiredValidator("Beschreibung (Ablageort der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss eine Beschreibung eingetragen werden."));
        publishComponentForIsFilled(healthCareProxyDescriptionTextArea);

        // Binds the proxy description DTO to the text area.
        healthCareProxyDescriptionNode.setFormElement(healthCareProxyDescriptionTextArea);

        // last write date

        healthCareProxyGridBagConstraints.gridx = 0;
        healthCareProxyGridBagConstraints.gridy++;
        // Caption in column 0 with a single-column width, for the last-change row.
        healthCareProxyGridBagConstraints.gridwidth = 1;

        JLabel healthCareProxyLastWriteLabel = new JLabel("Letzte Änderung");
        healthCareProxyContainer.add(healthCareProxyLastWriteLabel, healthCareProxyGridBagConstraints);

        // Moves to column 1 for the value label.
        healthCareProxyGridBagConstraints.gridx++;

        // fill stays HORIZONTAL for the strut and for all representative rows added later in this
        // box.
        healthCareProxyGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        // The attribute name carries this section's VV prefix; it is read from the proxy element,
        // falling back to "" when the element or the attribute is missing.
        String healthCareProxyLastWriteText = healthCareProxyXmlNode == null ? "" :
                (healthCareProxyXmlNode.selectSingleNode( ".//@DPE_VV_letzte_Aktualisierung" ) != null ?
                        healthCareProxyXmlNode.selectSingleNode( ".//@DPE_VV_letzte_Aktualisierung" ).getStringValue() : "");

        JLabel healthCareProxyLastWriteValueLabel = new JLabel();

        // Only a non-empty value is converted; a missing attribute shows keine.
        if(!healthCareProxyLastWriteText.isEmpty()) {
            healthCareProxyLastWriteValueLabel.setText(DateUtility.getInstance().convertISO8601FormatToReadableString(healthCareProxyLastWriteText));
        } else {
            healthCareProxyLastWriteValueLabel.setText("keine");
        }

        // Same as in the organ donation box: a hidden field holds the raw attribute value, and
        // only the label is shown.
        JTextField healthCareProxyLastWriteTextField = new JTextField(healthCareProxyLastWriteText);
        // Here the model receives the hidden field before the value label is placed, whereas the
        // organ donation box adds the label first.
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setLastWriteDate(healthCareProxyLastWriteTextField);
        healthCareProxyContainer.add(healthCareProxyLastWriteValueLabel, healthCareProxyGridBagConstraints);
        // Writes DPE_VV_letzte_Aktualisierung on the proxy root from the hidden field.
        healthCareProxyNode.addAttribute("DPE_VV_letzte_Aktualisierung", healthCareProxyLastWriteTextField);

        healthCareProxyContainer.add(Box.createVerticalStrut(10), healthCareProxyGridBagConstraints);

        // add representative

        healthCareProxyGridBagConstraints.gridx = 0;
        // The representative block starts on a new row, with gridx reset to column 0 just before.
        healthCareProxyGridBagConstraints.gridy++;
        // The Bevollmächtigter heading spans both columns.
        healthCareProxyGridBagConstraints.gridwidth = 2;

        JLabel healthCareRepresentativeLabel = new JLabel("<html><b>Bevollmächtigter</b></html>");
        healthCareProxyContainer.add(healthCareRepresentativeLabel, healthCareProxyGridBagConstraints);

        // The representative rows start on the next row.
        healthCareProxyGridBagConstraints.gridy++;

        DataTransferObject healthCareRepresentativeNode = new DataTransferObject("ns2:DPE_VV_Bevollmaechtigter", healthCareProxyDecideValidationDocumentListener, this);
        // Third child of the proxy root, after Ablageort and Beschreibung.
        healthCareProxyNode.addChild(healthCareRepresentativeNode);

        Node healthCareRepresentativeXmlNode = null;
        if(healthCareProxyXmlNode != null) {
            // The representative element is searched anywhere below the proxy element; if it is
            // missing, every representative field starts as null.
            healthCareRepresentativeXmlNode = healthCareProxyXmlNode.selectSingleNode( ".//DPE_VV_Bevollmaechtigter" );
        }

        // Each representative row reads its own child element below DPE_VV_Bevollmaechtigter, so a
        // missing child leaves only that one field empty.
        String healthCareRepresentativeFirstNameText = healthCareRepresentativeXmlNode == null ? null :
                (healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Vorname_Bevollmaechtigter" ) != null ?
                        healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Vorname_Bevollmaechtigter" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeFirstNameTextOld(healthCareRepresentativeFirstNameText);
        // Representative rows pass an extra ValidatorInterface array holding a RequiredValidator;
        // fax, e-mail, address supplement and country code use the overload without one. Unlike
        // the address rows, the element names passed here carry the ns2: prefix, while the XML
        // lookups above use the bare names.
        JTextField healthCareRepresentativeFirstNameField = addGridBagRow("Vorname", "Maximal 45 Zeichen", "ns2:DPE_VV_Vorname_Bevollmaechtigter", healthCareRepresentativeNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeFirstNameText, 45, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("Vorname (Bevollmächtigter der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss ein Vorname eingetragen werden.")});
        // The representative setters are separate from the storage-address setters of the same
        // proxy form model, so the two sets of fields never share a slot.
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeFirstName(healthCareRepresentativeFirstNameField);

        // DPE_VV_Name_Bevollmaechtigter feeds the Nachname row.
        String healthCareRepresentativeLastNameText = healthCareRepresentativeXmlNode == null ? null :
                (healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Name_Bevollmaechtigter" ) != null ?
                        healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Name_Bevollmaechtigter" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeLastNameTextOld(healthCareRepresentativeLastNameText);
        JTextField healthCareRepresentativeLastNameField = addGridBagRow("Nachname", "Maximal 45 Zeichen", "ns2:DPE_VV_Name_Bevollmaechtigter", healthCareRepresentativeNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeLastNameText, 45, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("Nachname (Bevollmächtigter der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss ein Nachname eingetragen werden.")});
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeLastName(healthCareRepresentativeLastNameField);

        // The phone number is the third representative contact row that carries a
        // RequiredValidator, after first name and last name.
        String healthCareRepresentativePhoneText = healthCareRepresentativeXmlNode == null ? null :
                (healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Telefon_Bevollmaechtigter" ) != null ?
                        healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Telefon_Bevollmaechtigter" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativePhoneTextOld(healthCareRepresentativePhoneText);
        // Required through its validator, even though its tooltip text states only the length.
        JTextField healthCareRepresentativePhoneField = addGridBagRow("Telefonnummer", "Maximal 25 Zeichen", "ns2:DPE_VV_Telefon_Bevollmaechtigter", healthCareRepresentativeNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativePhoneText, 25, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("Telefonnummer (Bevollmächtigter der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss eine Telefonnummer eingetragen werden.")});
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativePhone(healthCareRepresentativePhoneField);

        String healthCareRepresentativeFaxText = healthCareRepresentativeXmlNode == null ? null :
                (healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Faxnummer" ) != null ?
                        healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_Faxnummer" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeFaxTextOld(healthCareRepresentativeFaxText);
        JTextField healthCareRepresentativeFaxField = addGridBagRow("Faxnummer", "Maximal 25 Zeichen", "ns2:DPE_VV_Faxnummer", healthCareRepresentativeNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeFaxText, 25, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeFax(healthCareRepresentativeFaxField);

        // The element name contains a hyphen, DPE_VV_E-Mail, which is a valid XML name and is
        // matched exactly as written.
        String healthCareRepresentativeEmailText = healthCareRepresentativeXmlNode == null ? null :
                (healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_E-Mail" ) != null ?
                        healthCareRepresentativeXmlNode.selectSingleNode( ".//DPE_VV_E-Mail" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeEmailTextOld(healthCareRepresentativeEmailText);
        // No validator array is passed, so the e-mail may stay empty.
        JTextField healthCareRepresentativeEmailField = addGridBagRow("E-Mail", "Maximal 40 Zeichen", "ns2:DPE_VV_E-Mail", healthCareRepresentativeNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeEmailText, 40, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeEmail(healthCareRepresentativeEmailField);

        // add representative address

        Node healthCareRepresentativeParentAddressXmlNode = null;
        if(healthCareProxyXmlNode != null) {
            // Searched from the proxy element with ".//", so the representative address is found
            // at any depth, including nested inside DPE_VV_Bevollmaechtigter as the DTO tree below
            // writes it.
            healthCareRepresentativeParentAddressXmlNode = healthCareProxyXmlNode.selectSingleNode( ".//DPE_VV_Adresse_Bevollmaechtigter" );
        }

        Node healthCareRepresentativeAddressXmlNode = null;
        if(healthCareRepresentativeParentAddressXmlNode != null) {
            // Rooted at the representative's address parent, so this lookup never picks up the
            // storage-location address.
            healthCareRepresentativeAddressXmlNode = healthCareRepresentativeParentAddressXmlNode.selectSingleNode( ".//Adresse" );
        }

        // The representative address hangs under the representative node, not under the proxy
        // root.
        DataTransferObject healthCareRepresentativeParentAddressNode = new DataTransferObject("ns2:DPE_VV_Adresse_Bevollmaechtigter", healthCareProxyDecideValidationDocumentListener, this);
        healthCareRepresentativeNode.addChild(healthCareRepresentativeParentAddressNode);

        // Carries the same Adresse name as the storage address DTO, but sits on the path
        // Bevollmaechtigter, Adresse_Bevollmaechtigter, Adresse.
        DataTransferObject healthCareRepresentativeAddressNode = new DataTransferObject("Adresse", healthCareProxyDecideValidationDocumentListener, this);
        // Unlike the storage-address DTOs, this Adresse hangs two levels below the representative
        // node.
        healthCareRepresentativeParentAddressNode.addChild(healthCareRepresentativeAddressNode);

        // The representative address reuses the six element names of the storage address, read
        // from the representative's own Adresse element.
        String healthCareRepresentativeStreetText = healthCareRepresentativeAddressXmlNode == null ? null :
                (healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Strasse" ) != null ?
                        healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Strasse" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeStreetTextOld(healthCareRepresentativeStreetText);
        // Unlike the storage-address street rows, this street carries a RequiredValidator whose
        // text names the representative's address.
        JTextField healthCareRepresentativeStreetField = addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", healthCareRepresentativeAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeStreetText, 45, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("Straße (Adresse des Bevollmächtigten der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss eine Straße eingetragen werden.")});
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeStreet(healthCareRepresentativeStreetField);

        String healthCareRepresentativeHouseNumberText = healthCareRepresentativeAddressXmlNode == null ? null :
                (healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Hausnummer" ) != null ?
                        healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Hausnummer" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeHouseNumberTextOld(healthCareRepresentativeHouseNumberText);
        // The house number is required here as well; the validator text again names the
        // representative's address.
        JTextField healthCareRepresentativeHouseNumberField = addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", healthCareRepresentativeAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeHouseNumberText, 9, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("Hausnummer (Adresse des Bevollmächtigten der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss eine Hausnummer eingetragen werden.")});
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeHouseNumber(healthCareRepresentativeHouseNumberField);

        String healthCareRepresentativeAdditionalInfoText = healthCareRepresentativeAddressXmlNode == null ? null :
                (healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ) != null ?
                        healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeAddressAdditionalInformationTextOld(healthCareRepresentativeAdditionalInfoText);
        // The address supplement stays optional: no validator array is passed.
        JTextField healthCareRepresentativeAdditionalInfoField = addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", healthCareRepresentativeAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeAdditionalInfoText, 40, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeAddressAdditionalInformation(healthCareRepresentativeAdditionalInfoField);

        String healthCareRepresentativeZipText = healthCareRepresentativeAddressXmlNode == null ? null :
                (healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Postleitzahl" ) != null ?
                        healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Postleitzahl" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeZipTextOld(healthCareRepresentativeZipText);
        // The representative's postcode is required through its validator.
        JTextField healthCareRepresentativeZipField = addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", healthCareRepresentativeAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeZipText, 10, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("PLZ (Adresse des Bevollmächtigten der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss eine Postleitzahl eingetragen werden.")});
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeZip(healthCareRepresentativeZipField);

        String healthCareRepresentativeLocationText = healthCareRepresentativeAddressXmlNode == null ? null :
                (healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Ort" ) != null ?
                        healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Ort" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeLocationTextOld(healthCareRepresentativeLocationText);
        // The town is the last required field of the representative's address.
        JTextField healthCareRepresentativeLocationField = addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", healthCareRepresentativeAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeLocationText, 40, healthCareProxyBorderPanel, null, this, new ValidatorInterface[]{new RequiredValidator("Ort (Adresse des Bevollmächtigten der persönlichen Erklärung zur Vorsorgevollmacht)", "Es muss ein Ort eingetragen werden.")});
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeLocation(healthCareRepresentativeLocationField);

        String healthCareRepresentativeCountryCodeText = healthCareRepresentativeAddressXmlNode == null ? null :
                (healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ) != null ?
                        healthCareRepresentativeAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeCodeTextOld(healthCareRepresentativeCountryCodeText);
        // The country code has no validator, like the address supplement.
        JTextField healthCareRepresentativeCountryCodeField = addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", healthCareRepresentativeAddressNode, healthCareProxyContainer, healthCareProxyGridBagConstraints, healthCareRepresentativeCountryCodeText, 3, healthCareProxyBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getHealthCareProxyFormModel().setRepresentativeCode(healthCareRepresentativeCountryCodeField);

        // The representative address is registered first. The Adresse_Bevollmaechtigter DTO
        // between it and the representative is never passed to addNodeToSort.
        NodeService.addNodeToSort(healthCareRepresentativeAddressNode);
        // Inner nodes are registered before outer ones: representative address, then
        // representative, then the proxy root.
        NodeService.addNodeToSort(healthCareRepresentativeNode);

        // Proxy root last, after all nodes nested inside it.
        NodeService.addNodeToSort(healthCareProxyNode);

        // 5-pixel horizontal gap between the proxy box and the living will box.
        container.add(Box.createRigidArea(new Dimension(5, 0)), gridBagConstraintsForContainer);

        // Patientenverfügung
        DecideValidationDocumentListener livingWillDecideValidationDocumentListener = new DecideValidationDocumentListener();

        // Create new Container
        initializeNewContainer(livingWillDecideValidationDocumentListener, false);

        JPanel livingWillBorderPanel = new JPanel();
        BoxLayout livingWillBorderPanelBoxLayout = new BoxLayout(livingWillBorderPanel, BoxLayout.Y_AXIS);
        livingWillBorderPanel.setLayout(livingWillBorderPanelBoxLayout);
        livingWillBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        // The third and last box in the row, after the second spacer.
        container.add(livingWillBorderPanel, gridBagConstraintsForContainer);

        /* für den Abstand zwischen Rahmeninhalt und Rahmen */
        JPanel livingWillWrapper = new JPanel();
        BoxLayout livingWillBoxLayout = new BoxLayout(livingWillWrapper, BoxLayout.Y_AXIS);
        livingWillWrapper.setLayout(livingWillBoxLayout);
        livingWillWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        livingWillBorderPanel.add(livingWillWrapper);

        JPanel livingWillContainer = new JPanel(new GridBagLayout());
        livingWillWrapper.add(livingWillContainer);

        // The living will box again gets its own constraints object.
        GridBagConstraints livingWillGridBagConstraints = new GridBagConstraints();
        livingWillGridBagConstraints.gridx = 0;
        livingWillGridBagConstraints.gridy = 0;
        livingWillGridBagConstraints.gridwidth = 2;
        livingWillGridBagConstraints.anchor = GridBagConstraints.WEST;

        JLabel livingWillHeading = new JLabel("<html><b>Persönliche Erklärungen zur Patientenverfügung</b></html>");
        livingWillContainer.add(livingWillHeading, livingWillGridBagConstraints);
        livingWillGridBagConstraints.gridy++;
        livingWillGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        livingWillContainer.add(new JSeparator(), livingWillGridBagConstraints);
        livingWillGridBagConstraints.gridy++;
        // fill goes back to NONE after the separator; in this box gridwidth stays 2 for the strut
        // and the Ablageort label, as in the organ donation box.
        livingWillGridBagConstraints.fill = GridBagConstraints.NONE;
        livingWillContainer.add(Box.createVerticalStrut(10), livingWillGridBagConstraints);

        livingWillGridBagConstraints.gridy++;

        JLabel livingWillLocationLabel = new JLabel("<html><b>Ablageort</b></html>");
        livingWillContainer.add(livingWillLocationLabel, livingWillGridBagConstraints);

        livingWillGridBagConstraints.gridy++;
        // Single-column rows from here on for the storage-address fields.
        livingWillGridBagConstraints.gridwidth = 1;

        Node livingWillXmlNode = null;
        if(consentXmlNode != null) {
            // The living will section element; the lookups for its Ablageort, Beschreibung and
            // last-change attribute start here.
            livingWillXmlNode = consentXmlNode.selectSingleNode( ".//DPE_Patientenverfuegung" );
        }

        Node livingWillLocationXmlNode = null;
        if(livingWillXmlNode != null) {
            livingWillLocationXmlNode = livingWillXmlNode.selectSingleNode( ".//DPE_PV_Ablageort" );
        }

        Node livingWillAddressXmlNode = null;
        if(livingWillLocationXmlNode != null) {
            // Searched only below DPE_PV_Ablageort, like the storage addresses of the other two
            // boxes.
            livingWillAddressXmlNode = livingWillLocationXmlNode.selectSingleNode( ".//Adresse" );
        }

        // Living will section: same structure as organ donation, with no representative.
        DataTransferObject livingWillNode = new DataTransferObject("ns2:DPE_Patientenverfuegung", livingWillDecideValidationDocumentListener, this);
        // Third and last section root under nodes.get(0).
        nodes.get(0).addChild(livingWillNode);

        // The Ablageort DTO is the first child of the living will root.
        DataTransferObject livingWillLocationNode = new DataTransferObject("ns2:DPE_PV_Ablageort", livingWillDecideValidationDocumentListener, this);
        livingWillNode.addChild(livingWillLocationNode);

        // The address DTO uses the unprefixed name Adresse, as in the other boxes.
        DataTransferObject livingWillAddressNode = new DataTransferObject("Adresse", livingWillDecideValidationDocumentListener, this);
        livingWillLocationNode.addChild(livingWillAddressNode);

        // The same six storage-address rows as in the other boxes, bound to the living will form
        // model.
        String livingWillStreetText = livingWillAddressXmlNode == null ? null :
                (livingWillAddressXmlNode.selectSingleNode( ".//Strasse" ) != null ?
                        livingWillAddressXmlNode.selectSingleNode( ".//Strasse" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setStreetTextOld(livingWillStreetText);
        // No validator array is passed for any of these rows, as in the organ donation box.
        JTextField livingWillStreetField = addGridBagRow("Straße", "Pflichtfeld / maximal 46 Zeichen", "Strasse", livingWillAddressNode, livingWillContainer, livingWillGridBagConstraints, livingWillStreetText, 45, livingWillBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setStreet(livingWillStreetField);

        String livingWillHouseNumberText = livingWillAddressXmlNode == null ? null :
                (livingWillAddressXmlNode.selectSingleNode( ".//Hausnummer" ) != null ?
                        livingWillAddressXmlNode.selectSingleNode( ".//Hausnummer" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setHouseNumberTextOld(livingWillHouseNumberText);
        JTextField livingWillHouseNumberField = addGridBagRow("Hausnummer", "Pflichtfeld / maximal 9 Zeichen", "Hausnummer", livingWillAddressNode, livingWillContainer, livingWillGridBagConstraints, livingWillHouseNumberText, 9, livingWillBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setHouseNumber(livingWillHouseNumberField);

        String livingWillAdditionalInfoText = livingWillAddressXmlNode == null ? null :
                (livingWillAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ) != null ?
                        livingWillAddressXmlNode.selectSingleNode( ".//Anschriftenzusatz" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setAddressAdditionalInformationTextOld(livingWillAdditionalInfoText);
        JTextField livingWillAdditionalInfoField = addGridBagRow("Anschriftenzusatz", "Maximal 40 Zeichen", "Anschriftenzusatz", livingWillAddressNode, livingWillContainer, livingWillGridBagConstraints, livingWillAdditionalInfoText, 40, livingWillBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setAddressAdditionalInformation(livingWillAdditionalInfoField);

        String livingWillZipText = livingWillAddressXmlNode == null ? null :
                (livingWillAddressXmlNode.selectSingleNode( ".//Postleitzahl" ) != null ?
                        livingWillAddressXmlNode.selectSingleNode( ".//Postleitzahl" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setZipTextOld(livingWillZipText);
        JTextField livingWillZipField = addGridBagRow("PLZ", "Pflichtfeld / maximal 10 Zeichen", "Postleitzahl", livingWillAddressNode, livingWillContainer, livingWillGridBagConstraints, livingWillZipText, 10, livingWillBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setZip(livingWillZipField);

        String livingWillLocationText = livingWillAddressXmlNode == null ? null :
                (livingWillAddressXmlNode.selectSingleNode( ".//Ort" ) != null ?
                        livingWillAddressXmlNode.selectSingleNode( ".//Ort" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setLocationTextOld(livingWillLocationText);
        JTextField livingWillLocationField = addGridBagRow("Ort", "Pflichtfeld / maximal 40 Zeichen", "Ort", livingWillAddressNode, livingWillContainer, livingWillGridBagConstraints, livingWillLocationText, 40, livingWillBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setLocation(livingWillLocationField);

        String livingWillCountryCodeText = livingWillAddressXmlNode == null ? null :
                (livingWillAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ) != null ?
                        livingWillAddressXmlNode.selectSingleNode( ".//Wohnsitzlaendercode" ).getStringValue() : null);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setCodeTextOld(livingWillCountryCodeText);
        JTextField livingWillCountryCodeField = addGridBagRow("Wohnsitzländercode", "Maximal 3 Zeichen", "Wohnsitzlaendercode", livingWillAddressNode, livingWillContainer, livingWillGridBagConstraints, livingWillCountryCodeText, 3, livingWillBorderPanel, null, this);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setCode(livingWillCountryCodeField);

        // The address DTO is registered after its six rows; the living will root follows at the
        // end of the section.
        NodeService.addNodeToSort(livingWillAddressNode);

        // The description DTO is the second child of the living will root, created before its text
        // area exists and bound to it further down.
        DataTransferObject livingWillDescriptionNode = new DataTransferObject("ns2:DPE_PV_Beschreibung", livingWillDecideValidationDocumentListener, this);
        livingWillNode.addChild(livingWillDescriptionNode);

        Node livingWillDescriptionXmlNode = null;
        if(livingWillXmlNode != null) {
            // Rooted at the section element, so the description is found at any depth below it.
            livingWillDescriptionXmlNode = livingWillXmlNode.selectSingleNode( ".//DPE_PV_Beschreibung" );
        }

        // A 10-pixel gap between the address rows and the description heading.
        livingWillContainer.add(Box.createVerticalStrut(10), livingWillGridBagConstraints);

        livingWillGridBagConstraints.gridy++;
        livingWillGridBagConstraints.gridwidth = 2;

        JLabel livingWillDescriptionLabel = new JLabel("<html><b>Beschreibung</b></html>");
        livingWillContainer.add(livingWillDescriptionLabel, livingWillGridBagConstraints);

        livingWillGridBagConstraints.gridy++;
        // Built like the other two description areas, with the same row and column arguments.
        NoTabTextArea livingWillDescriptionTextArea = new NoTabTextArea(8, 30);
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setDescription(livingWillDescriptionTextArea);
        // The width scales with the font factor, e.g. (int)(200 * 1.25) = 250 pixels; the height
        // stays the area's own preferred height.
        livingWillDescriptionTextArea.setPreferredSize(new Dimension((int)(200f * evaClient.getFontSizeFactor()), livingWillDescriptionTextArea.getPreferredSize().height));
        livingWillDescriptionTextArea.setLineWrap(true);
        livingWillContainer.add(livingWillDescriptionTextArea, livingWillGridBagConstraints);

        // When the element is missing, the area stays empty and the model's old description is
        // never set.
        if(livingWillDescriptionXmlNode != null) {
            livingWillDescriptionTextArea.setText(livingWillDescriptionXmlNode.getStringValue());
            PersonalConsentLastWriteDateService.getLivingWillFormModel().setDescriptionTextOld(livingWillDescriptionXmlNode.getStringValue());
        }

        livingWillDescriptionTextArea.setToolTipText("Pflichtfeld / maximal 200 Zeichen");
        livingWillDescriptionTextArea.addFocusListener(new HighlightContainerFocusListener(livingWillBorderPanel));
        livingWillDescriptionTextArea.addKeyListener(new MaxLengthKeyAdapter(200));
        // The required description of the living will; its validator text names the
        // Patientenverfügung.
        publishValidatorForTextArea(livingWillDescriptionTextArea, livingWillDescriptionLabel, new RequiredValidator("Beschreibung (Ablageort der persönlichen Erklärung zur Patientenverfügung)", "Es muss eine Beschreibung eingetragen werden."));
        publishComponentForIsFilled(livingWillDescriptionTextArea);

        // Binds the living will description DTO to the text area.
        livingWillDescriptionNode.setFormElement(livingWillDescriptionTextArea);

        // last write date

        livingWillGridBagConstraints.gridx = 0;
        // A new row for the last-change caption, with gridx reset to column 0 just before.
        livingWillGridBagConstraints.gridy++;
        livingWillGridBagConstraints.gridwidth = 1;

        // The same plain caption as in the other two boxes.
        JLabel livingWillLastWriteLabel = new JLabel("Letzte Änderung");
        livingWillContainer.add(livingWillLastWriteLabel, livingWillGridBagConstraints);

        livingWillGridBagConstraints.gridx++;

        // HORIZONTAL stays set until the end of init, since nothing else is added to this box
        // afterwards.
        livingWillGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        // The attribute name carries the PV prefix; the result is "" rather than null when the
        // element or the attribute is missing.
        String livingWillLastWriteText = livingWillXmlNode == null ? "" :
                (livingWillXmlNode.selectSingleNode( ".//@DPE_PV_letzte_Aktualisierung" ) != null ?
                        livingWillXmlNode.selectSingleNode( ".//@DPE_PV_letzte_Aktualisierung" ).getStringValue() : "");

        // Hidden field with the raw attribute value, as in the other two boxes; "" when the
        // attribute is missing.
        JTextField livingWillLastWriteTextField = new JTextField(livingWillLastWriteText);

        // Shows either the converted date or keine.
        JLabel livingWillLastWriteValueLabel = new JLabel();

        // The converter runs only on non-empty text, so a form without a stored date never calls
        // DateUtility.
        if(!livingWillLastWriteText.isEmpty()) {
            livingWillLastWriteValueLabel.setText(DateUtility.getInstance().convertISO8601FormatToReadableString(livingWillLastWriteText));
        } else {
            livingWillLastWriteValueLabel.setText("keine");
        }

        // As in the proxy box, the model receives the hidden field before the value label is
        // placed.
        PersonalConsentLastWriteDateService.getLivingWillFormModel().setLastWriteDate(livingWillLastWriteTextField);

        // The value label is the last component added to the living will box.
        livingWillContainer.add(livingWillLastWriteValueLabel, livingWillGridBagConstraints);
        // Writes DPE_PV_letzte_Aktualisierung on the living will root from the hidden field, i.e.
        // the raw loaded value.
        livingWillNode.addAttribute("DPE_PV_letzte_Aktualisierung", livingWillLastWriteTextField);

        // Living will root last, after its address child.
        NodeService.addNodeToSort(livingWillNode);
    }

    /**
     * Puts the cursor into the organ donation street field.
     */
    public void setFocus() {
        // firstTextField is assigned in init during construction; requestFocusInWindow only
        // succeeds once the field is showing, and otherwise returns false.
        firstTextField.requestFocusInWindow();
    }
}
