/*
 * Builds a Swing form that edits the medication entries of an emergency data XML document and
 * mirrors each entry into DataTransferObject nodes under the first node of nodes. init reads the
 * stored NFD_Medikationseintrag elements with dom4j and calls addMedication once per element;
 * addMedication builds one entry's panel, nodes and listeners, and addAgent does the same for each
 * agent inside an entry. Entries share form-level state: medications, allComponents, validators,
 * errors, medicationsCount and currentMedication, and many listeners act on whichever entry is
 * current, so an entry must be made current before its validators are built. Two transmission
 * handlers fetch earlier prescriptions or a medication plan from the server, let the user pick
 * rows in a dialog, fill the shown entry with the first row and create one new entry per further
 * row. Validators report into ErrorList and errors, which decide the sidebar button colour, while
 * checkForFilled decides the sidebar button's font style.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.MultipleSelectTableDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.notfall.rework.providers.DosageFormProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.DosageUnitProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Emergency data form with up to 20 medication entries. Each entry is either a medication with
 * agents or a free-text formulation. The left column holds one navigation button per entry, and
 * only the selected entry's panel is shown beside it.
 */
public class MedicationForm extends Form {
    /**
     * Right-hand host for the shown entry panel. Each handler that shows another entry removes
     * currentDataContainer from it first, so normally one entry panel sits here at a time.
     */
    private JPanel dataContainerWrapper;
    /**
     * Panel of the entry whose navigation button was clicked last. It is null at start and again
     * after an entry is removed, and the navigation click handler sets it together with
     * currentMedication.
     */
    private JPanel currentDataContainer;
    /**
     * Its enabled state follows medicationsCount: addMedication and the remove handler switch it.
     * setFocus and the remove handler also move keyboard focus to it.
     */
    private JButton addMedicationButton;
    /**
     * Shared by every entry for placing navigation buttons. Only gridy changes: addMedication
     * raises it by one per entry, and the remove handler resets it and raises it once per
     * remaining entry.
     */
    private GridBagConstraints navigationGridBagConstraints;
    /**
     * Holds one navigation button per entry in a single grid column; the remove handler empties it
     * and re-adds the buttons in the order of medications.
     */
    private JPanel navigationContainer;

    /**
     * Column widths scale with the font size factor: 300 and 160 pixels at factor 1, and 375 and
     * 200 at factor 1.25. The height is that of a default JTextField.
     */
    private Dimension columnTextFieldDimension = new Dimension((int)(300 * evaClient.getFontSizeFactor()), new JTextField().getPreferredSize().height);
    private Dimension columnLabelDimension = new Dimension((int)(160 * evaClient.getFontSizeFactor()), new JTextField().getPreferredSize().height);
    /**
     * Every data field of every entry and agent, read by checkForFilled to decide the sidebar
     * font. Removing an entry goes through removeFromAllComponents, and removing or replacing
     * agents takes their three fields out one by one.
     */
    private ArrayList<JComponent> allComponents = new ArrayList<>();
    /**
     * Holds no state and only calls checkForFilled, so a single instance is attached to the
     * documents of many fields across all entries.
     */
    private IsFilledDocumentListener isFilledDocumentListener = new MedicationForm.IsFilledDocumentListener();
    /**
     * Entries in navigation order. The remove handler renumbers positions and rebuilds the
     * navigation column from this order, so after a removal an entry's list index plus one equals
     * its position.
     */
    private ArrayList<Medication> medications = new ArrayList<>();
    /**
     * Entry whose panel is shown, or null. addMedication also sets it to the entry under
     * construction, because the validators built there capture it, and clears it again at the end
     * of construction.
     */
    private Medication currentMedication = null;
    /**
     * Holds one identity object per validator that currently reports an error. Each validator
     * removes its own object before it may add it again, so an object appears at most once;
     * evaluateSidebarButtonColor only checks whether the list is empty.
     */
    private ArrayList<Object> errors = new ArrayList<>();
    /**
     * For each entry, addMedication registers five pattern validators (the PZN and the four dosing
     * times) and one agent validator; the remove handler drops the six of the removed entry, and
     * validateFields runs evaluate on all that remain.
     */
    private ArrayList<MedicationForm.ValidatingDocumentListenerInterface> validators = new ArrayList<>();
    /**
     * Count of live entries. addMedication raises it before building, so it equals the new entry's
     * position, and the remove handler lowers it; both compare it with 20 to switch the add
     * button.
     */
    private int medicationsCount = 0;

    /**
     * Konstruktor
     */
    public MedicationForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
        // Field initialisers, including the two column sizes, run after super returns and before
        // init, so init and addMedication can already use them.
        super(evaClient, document, nodes, sidebar, sidebarButton);
        // The ID ties this form to the sidebar's medication entry.
        this.setID(Sidebar.MEDICATION_FORM);
        // init builds the static frame and any stored entries; revalidate then lays out the
        // navigation buttons added during that work.
        this.init();
        this.revalidate();
    }

    /**
     * Initialisiere das Formular. Dabei werden die bereits bestehenden Medikationen hinzugefügt, wenn vorhanden
     */
    private void init() {
        // Vertical stack: the heading row with the add button on top, the two-column medication
        // area below it.
        JPanel mainContainer = new JPanel();
        BoxLayout mainContainerBoxLayout = new BoxLayout(mainContainer, BoxLayout.Y_AXIS);
        mainContainer.setLayout(mainContainerBoxLayout);
        this.add(mainContainer);

        JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainContainer.add(headingContainer);

        JLabel heading = new JLabel("<html><b>Medikation hinzufügen</b></html>");
        headingContainer.add(heading);

        addMedicationButton = new JButton("+");
        // The mnemonic index -1 keeps any character of the "+" label from being underlined.
        addMedicationButton.setMnemonic(KeyEvent.VK_PLUS);
        addMedicationButton.setDisplayedMnemonicIndex(-1);
        headingContainer.add(addMedicationButton);
        addMedicationButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        // Two cells side by side: the navigation column at gridx 0 and the wrapper for the shown
        // entry at gridx 1. The same constraints object is reused, with gridx moved to 1 between
        // the two adds.
        JPanel medicationMainContainer = new JPanel(new GridBagLayout());
        GridBagConstraints medicationMainContainerGridBagConstraints = new GridBagConstraints();
        medicationMainContainerGridBagConstraints.gridx = 0;
        medicationMainContainerGridBagConstraints.gridy = 0;
        medicationMainContainerGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        medicationMainContainerGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainContainer.add(medicationMainContainer);

        navigationContainer = new JPanel(new GridBagLayout());
        medicationMainContainer.add(navigationContainer, medicationMainContainerGridBagConstraints);
        medicationMainContainerGridBagConstraints.gridx++;

        // Anchored northwest so the buttons stack from the top left instead of being centred in
        // the column.
        navigationGridBagConstraints = new GridBagConstraints();
        navigationGridBagConstraints.gridx = 0;
        // Starts at -1 because addMedication increments the row before placing a button, so the
        // first button lands in row 0.
        navigationGridBagConstraints.gridy = -1;
        navigationGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        // FlowLayout keeps the entry panel at its preferred size instead of stretching it to the
        // available area.
        dataContainerWrapper = new JPanel(new FlowLayout());
        medicationMainContainer.add(dataContainerWrapper, medicationMainContainerGridBagConstraints);

        // The shown panel is removed here because the click handler removes it only while an entry
        // is current, and addMedication leaves no entry current. All buttons are reset to plain so
        // that only the new entry's button ends up bold after the click.
        addMedicationButton.addActionListener(e -> {
            if (currentDataContainer != null)
                dataContainerWrapper.remove(currentDataContainer);

            // addMedication(null, null) builds a blank entry and leaves no entry current; the
            // returned navigation button is clicked below to show it.
            JButton navigationButton = this.addMedication(null, null);
            for (Medication medication : this.medications)
                medication.getNavigationButton().setFont(medication.getNavigationButton().getFont().deriveFont(Font.PLAIN));

            // doClick runs the navigation handler on this thread before it returns, so the new
            // entry is current and its panel shown by the time checkForFilled runs.
            navigationButton.doClick();

            // A blank entry contributes only empty fields, so the font turns bold italic only if
            // other entries already hold content.
            this.checkForFilled();
        });

        // Without a document or a Notfalldaten element the form starts with no entries. Stored
        // entries are created, but none is shown until its navigation button is clicked.
        Node emergencyDataXmlNode = null;
        // The ".//" path searches the whole document, so the Notfalldaten element is found at any
        // depth; the first match is used.
        if (document != null)
            emergencyDataXmlNode = document.selectSingleNode(".//Notfalldaten");

        List<Node> medicationEntryXmlNodes = new ArrayList<>();
        // Every NFD_Medikationseintrag below that element comes back in document order, so stored
        // entries get positions 1, 2, 3 in that same order.
        if (emergencyDataXmlNode != null)
            medicationEntryXmlNodes = emergencyDataXmlNode.selectNodes(".//NFD_Medikationseintrag");

        if (!medicationEntryXmlNodes.isEmpty()) {
            for (Node node : medicationEntryXmlNodes) {
                // No transmitted row is passed, so the entry's fields are filled from the stored
                // XML only. Stored entries beyond 20 are still built; the add button just stays
                // disabled.
                this.addMedication(node, null);
                // Called after each entry so the sidebar font reflects the entries read so far;
                // the state after the last entry is the one that remains.
                this.checkForFilled();
            }
        }
    }

    /**
     * Fügt eine komplette Medikation hinzu. Wird dafür verwendet, um eine bereits vorhandene Medikation anzuzeigen
     * (in diesem Fall werden die Werte der bereits vorhandenen Medikation in die Felder geschrieben) oder um eine
     * neue hinzuzufügen am Ende der Medikationsliste
     */
    private JButton addMedication(Node medicationXmlNode, Object[] selectedRowToTransmit) {
        // At most one of medicationXmlNode and selectedRowToTransmit is non-null. Both are null
        // for a new blank entry.
        navigationGridBagConstraints.gridy++;
        // After the increment the count is the new entry's one-based position: with two entries
        // present, the new one becomes number 3.
        this.medicationsCount++;

        // At most 20 entries. The add button stays enabled while the count is 1 to 19 and is
        // disabled as soon as the 20th entry is created; removing an entry enables it again.
        if (this.medicationsCount < 20) {
            this.addMedicationButton.setEnabled(true);
        } else {
            this.addMedicationButton.setEnabled(false);
        }

        // Each entry owns one NFD_Medikationseintrag node. forceParse is called on every node
        // created in this class right after construction, before children or attributes are added.
        DataTransferObject medicationNode = new DataTransferObject("ns2:NFD_Medikationseintrag", null, this);
        medicationNode.forceParse();
        // The entry node is attached at once. evaluateFilled at the end of this method detaches it
        // again when every field is empty.
        this.nodes.get(0).addChild(medicationNode);

        // The M node is built for every entry, even one that opens as a formulation, so the radio
        // handlers can swap it in later without rebuilding any field.
        DataTransferObject medicationElementNode = new DataTransferObject("ns2:M", null, this);
        medicationElementNode.forceParse();

        // The entry keeps its node so that evaluateFilled can detach and attach it as the entry's
        // fields are emptied and filled.
        Medication medication = new Medication(medicationNode);
        // The new entry has to be current while it is built. CheckForAgentsDocumentListener reads
        // its position in its constructor, and the evaluate calls below act on currentMedication.
        this.currentMedication = medication;
        this.medications.add(medication);
        // The position must be set before the dosing and agent validators are built below, because
        // they put it into their error field names.
        medication.setNavigationButtonPosition(this.medicationsCount);

        // Created early so the focus listeners of all fields built below can refer to it; it is
        // placed in the heading row later.
        JButton removeMedicationButton = new JButton("-");

        // Toolbox style with opaque painting and left-aligned text; the label is set further down
        // once the entry kind is known.
        JideButton navigationButton = new JideButton();
        navigationButton.setButtonStyle(ButtonStyle.TOOLBOX_STYLE);
        navigationButton.setOpaque(true);
        navigationButton.setHorizontalAlignment(SwingConstants.LEFT);
        medication.setNavigationButton(navigationButton);
        // Goes into the row gridy reached above; because init starts gridy at -1, entry 1 lands in
        // row 0.
        this.navigationContainer.add(navigationButton, this.navigationGridBagConstraints);

        // The whole entry panel. The navigation handler swaps it into dataContainerWrapper; it
        // stacks the heading row, the data grid, the agents heading, the agents grid and the
        // hidden formulation section.
        JPanel dataContainer = new JPanel();
        BoxLayout dataContainerBoxLayout = new BoxLayout(dataContainer, BoxLayout.Y_AXIS);
        dataContainer.setLayout(dataContainerBoxLayout);

        JPanel dataHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dataHeadingContainer.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        dataContainer.add(dataHeadingContainer);

        JPanel dataHeadingSelectionWrapper = new JPanel(new GridBagLayout());
        dataHeadingContainer.add(dataHeadingSelectionWrapper);

        GridBagConstraints dataHeadingSelectionWrapperGridBagConstraints = new GridBagConstraints();
        dataHeadingSelectionWrapperGridBagConstraints.gridx = 0;
        dataHeadingSelectionWrapperGridBagConstraints.gridy = 0;
        dataHeadingSelectionWrapperGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        dataHeadingSelectionWrapperGridBagConstraints.anchor = GridBagConstraints.WEST;

        dataHeadingSelectionWrapper.setBorder(BorderFactory.createEtchedBorder());

        // The group keeps at most one of the two kind buttons selected, so selecting one fires
        // DESELECTED on the other; the handlers below react only to SELECTED.
        ButtonGroup radioButtonGroup = new ButtonGroup();

        Node medicationElementXmlNode;
        // Stored values come from the first M descendant of the stored entry. For a blank or
        // transmitted entry medicationXmlNode is null and every field starts empty.
        if (medicationXmlNode != null) {
            medicationElementXmlNode = medicationXmlNode.selectSingleNode(".//M");
        } else {
            medicationElementXmlNode = null;
        }

        Node formulationElementXmlNode = null;
        // The first R descendant marks a stored formulation; whether it exists decides the radio
        // choice further down.
        if (medicationXmlNode != null)
            formulationElementXmlNode = medicationXmlNode.selectSingleNode(".//R");

        JRadioButton medicationRadioButton = new JRadioButton("Medikament");
        medicationRadioButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        medicationRadioButton.setMnemonic(KeyEvent.VK_K);
        radioButtonGroup.add(medicationRadioButton);
        // The two radio buttons share one grid row, medication at gridx 0 and formulation at gridx
        // 1.
        dataHeadingSelectionWrapper.add(medicationRadioButton, dataHeadingSelectionWrapperGridBagConstraints);

        dataHeadingSelectionWrapperGridBagConstraints.gridx++;

        JRadioButton formulationRadioButton = new JRadioButton("Rezeptur");
        formulationRadioButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        formulationRadioButton.setMnemonic(KeyEvent.VK_R);
        radioButtonGroup.add(formulationRadioButton);
        dataHeadingSelectionWrapper.add(formulationRadioButton, dataHeadingSelectionWrapperGridBagConstraints);

        JPanel dataHeadingRemoveMedicationWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dataHeadingRemoveMedicationWrapper.setBorder(BorderFactory.createEtchedBorder());
        dataHeadingContainer.add(dataHeadingRemoveMedicationWrapper);

        JLabel removeMedicationLabel = new JLabel("Medikation entfernen");
        dataHeadingRemoveMedicationWrapper.add(removeMedicationLabel);

        removeMedicationButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        removeMedicationButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        dataHeadingRemoveMedicationWrapper.add(removeMedicationButton);

        // Both transmission buttons sit in the heading row of every entry, and their handlers act
        // only on that entry's fields and on the new entries they create.
        JPanel medicationTransmissionFromFallakteButtonWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        medicationTransmissionFromFallakteButtonWrapper.setBorder(BorderFactory.createEtchedBorder());
        dataHeadingContainer.add(medicationTransmissionFromFallakteButtonWrapper);

        JButton medicationTransmissionFromFallakteButton = new JButton("Medikamentenübernahme aus Vorrezepten");
        medicationTransmissionFromFallakteButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        medicationTransmissionFromFallakteButton.setMnemonic(KeyEvent.VK_V);
        medicationTransmissionFromFallakteButtonWrapper.add(medicationTransmissionFromFallakteButton);
        medicationTransmissionFromFallakteButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        JPanel medicationTransmissionFromMedicationPlanButtonWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        medicationTransmissionFromMedicationPlanButtonWrapper.setBorder(BorderFactory.createEtchedBorder());
        dataHeadingContainer.add(medicationTransmissionFromMedicationPlanButtonWrapper);

        JButton medicationTransmissionFromMedicationPlanButton = new JButton("Medikamentenübernahme aus Medikationsplan");
        medicationTransmissionFromMedicationPlanButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        medicationTransmissionFromMedicationPlanButton.setMnemonic(KeyEvent.VK_S);
        medicationTransmissionFromMedicationPlanButtonWrapper.add(medicationTransmissionFromMedicationPlanButton);
        medicationTransmissionFromMedicationPlanButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        // Left-aligned wrapper so the grid keeps its preferred size; the radio handlers remove and
        // re-add this wrapper to hide the data grid for formulations.
        JPanel dataGridBagWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dataContainer.add(dataGridBagWrapper);

        JPanel dataGridBag = new JPanel(new GridBagLayout());
        dataGridBagWrapper.add(dataGridBag);
        // The four boxes fill a two-by-two grid: main data at (0,0), dosage form at (1,0), dosage
        // at (0,1) and the filler panel at (1,1); gridx or gridy is moved after each add.
        GridBagConstraints dataGridBagConstraints = new GridBagConstraints();
        dataGridBagConstraints.gridx = 0;
        dataGridBagConstraints.gridy = 0;
        dataGridBagConstraints.insets = new Insets (5, 5, 5, 5);
        dataGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        JPanel mainDataGridItemContainerWrapper = new JPanel(new FlowLayout());
        dataGridBag.add(mainDataGridItemContainerWrapper, dataGridBagConstraints);
        mainDataGridItemContainerWrapper.setBorder(BorderFactory.createEtchedBorder());

        JPanel mainDataGridItemContainer = new JPanel();
        BoxLayout mainDataBoxLayout = new BoxLayout(mainDataGridItemContainer, BoxLayout.Y_AXIS);
        mainDataGridItemContainer.setLayout(mainDataBoxLayout);
        mainDataGridItemContainerWrapper.add(mainDataGridItemContainer);
        mainDataGridItemContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        dataGridBagConstraints.gridx++;

        JPanel mainDataHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainDataGridItemContainer.add(mainDataHeadingContainer);

        JLabel mainDataHeading = new JLabel("<html><b>Hauptdaten</b></html>");
        mainDataHeadingContainer.add(mainDataHeading);

        // Label and field pairs, one per row: the label at gridx 0, the field at gridx 1, then
        // gridx back to 0 and gridy one row down.
        JPanel mainDataGridBag = new JPanel(new GridBagLayout());
        GridBagConstraints mainDataGridBagConstraints = new GridBagConstraints();
        mainDataGridBagConstraints.gridx = 0;
        mainDataGridBagConstraints.gridy = 0;
        mainDataGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        mainDataGridItemContainer.add(mainDataGridBag);

        // Every stored value is read through the same nested ternary: empty when there is no M
        // element or no attribute a, otherwise the attribute's string value. An M element with
        // a="X" gives "X"; one without a gives "".
        String medicationNameText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@a") != null) ? medicationElementXmlNode.selectSingleNode(".//@a").getStringValue() : "";
        JLabel medicationNameLabel = new JLabel("Arzneimittelname");
        mainDataGridBag.add(medicationNameLabel, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx++;
        medicationNameLabel.setPreferredSize(this.columnLabelDimension);
        JTextField medicationNameTextField = new JTextField();
        medicationNameTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        medicationNameTextField.addFocusListener(new Form.RegainFocusFocusListener());
        // The text is set before any document listener is added to this field, so loading a stored
        // name fires none of them.
        medicationNameTextField.setText(medicationNameText);
        medication.addComponent(medicationNameTextField);
        // One label listener per entry; it gets the name field now, and addAgent later hands it
        // the first agent's description field.
        MedicationForm.MedicationNameDocumentListener medicationNameDocumentListener = new MedicationForm.MedicationNameDocumentListener();
        medicationNameDocumentListener.setMedicationNameTextField(medicationNameTextField);
        medicationNameTextField.getDocument().addDocumentListener(medicationNameDocumentListener);
        mainDataGridBag.add(medicationNameTextField, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx = 0;
        mainDataGridBagConstraints.gridy++;
        medicationNameTextField.setPreferredSize(this.columnTextFieldDimension);
        // The name field is handed to the M node as attribute a, and each data field below goes to
        // the same node under its own attribute name.
        medicationElementNode.addAttribute("a", medicationNameTextField);
        // Up to 50 characters, the same length that transmitted names are cut to.
        medicationNameTextField.addKeyListener(new MaxLengthKeyAdapter(50));
        medicationNameTextField.setToolTipText("Maximal 50 Zeichen");
        // Registered in the form-wide list for checkForFilled; removing the entry takes it out
        // again through removeFromAllComponents.
        this.allComponents.add(medicationNameTextField);
        medicationNameTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        // Kept on the entry so the transmission handlers can also reach it through the Medication
        // object.
        medication.setMedicationNameTextField(medicationNameTextField);

        String pznText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@p") != null) ? medicationElementXmlNode.selectSingleNode(".//@p").getStringValue() : "";
        JLabel pznLabel = new JLabel("PZN");
        mainDataGridBag.add(pznLabel, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx++;
        pznLabel.setPreferredSize(this.columnLabelDimension);
        // Built with its text, so the stored PZN is in place before the validator, the lock and
        // the code-system listeners are attached.
        JTextField pznTextField = new JTextField(pznText);
        pznTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        pznTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(pznTextField);
        mainDataGridBag.add(pznTextField, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx = 0;
        mainDataGridBagConstraints.gridy++;
        pznTextField.setPreferredSize(this.columnTextFieldDimension);
        // Eight characters, the longest value the PZN validator accepts.
        pznTextField.addKeyListener(new MaxLengthKeyAdapter(8));
        pznTextField.setToolTipText("Maximal 8 Zeichen bestehend aus Zahlen");
        medicationElementNode.addAttribute("p", pznTextField);
        this.allComponents.add(pznTextField);
        pznTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);

        // Its field name carries no entry number, unlike the dosing validators, and it does not
        // read currentMedication.
        MedicationForm.CheckForCorrectPznPatternDocumentListener checkForCorrectPznPatternDocumentListener = new MedicationForm.CheckForCorrectPznPatternDocumentListener(pznTextField, pznLabel, "PZN", "Die PZN muss eine Zahl zwischen 1 und 99999999 sein.");
        this.validators.add(checkForCorrectPznPatternDocumentListener);
        pznTextField.getDocument().addDocumentListener(checkForCorrectPznPatternDocumentListener);

        MedicationForm.DisableMedicationNameTextFieldDocumentListener disableMedicationNameTextFieldDocumentListener = new MedicationForm.DisableMedicationNameTextFieldDocumentListener(pznTextField, medicationNameTextField);
        pznTextField.getDocument().addDocumentListener(disableMedicationNameTextFieldDocumentListener);
        // This first run locks the name field if a stored PZN is present. The entry's agent list
        // is still empty and its add-agent button unset, so nothing else is touched yet.
        disableMedicationNameTextFieldDocumentListener.evaluate();
        // The PZN field is never enabled in this class. It gets text only from stored data and the
        // transmission handlers.
        pznTextField.setEnabled(false);

        // Fixed display text; it is not read from the stored data.
        String pznCodeSystemText = "BMP v2.5, Kap 8.3.1, Tab 3";
        JLabel pznCodeSystemLabel = new JLabel("Code-System der PZN");
        mainDataGridBag.add(pznCodeSystemLabel, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx++;
        pznCodeSystemLabel.setPreferredSize(this.columnLabelDimension);
        JTextField pznCodeSystemTextField = new JTextField(pznCodeSystemText);
        pznCodeSystemTextField.addFocusListener(new Form.RegainFocusFocusListener());
        // The code-system text appears only together with a non-blank PZN. The listener added
        // below keeps that true on later changes.
        if (pznTextField.getText().trim().isEmpty())
            pznCodeSystemTextField.setText("");
        mainDataGridBag.add(pznCodeSystemTextField, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx = 0;
        mainDataGridBagConstraints.gridy++;
        pznCodeSystemTextField.setPreferredSize(this.columnTextFieldDimension);
        // Display only; the user cannot edit it.
        pznCodeSystemTextField.setEnabled(false);
        // Handed to the M node as attribute ps, so its text, empty or not, follows the PZN through
        // the listener added next.
        medicationElementNode.addAttribute("ps", pznCodeSystemTextField);
        // From now on every PZN change recomputes this field, so clearing the PZN also empties
        // attribute ps.
        pznTextField.getDocument().addDocumentListener(new MedicationForm.SwitchCodeSystemDocumentListener(pznTextField, pznCodeSystemText, pznCodeSystemTextField));
        pznTextField.setEnabled(false);

        // Read from attribute i of the stored M element.
        String informationText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@i") != null) ? medicationElementXmlNode.selectSingleNode(".//@i").getStringValue() : "";
        JLabel informationLabel = new JLabel("Hinweise");
        mainDataGridBag.add(informationLabel, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx++;
        informationLabel.setPreferredSize(this.columnLabelDimension);
        // Three rows by 20 columns for the hint text.
        Form.NoTabTextArea informationTextArea = new Form.NoTabTextArea(3, 20);
        informationTextArea.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        informationTextArea.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(informationTextArea);
        // addComponent ran first, so this setText already fires evaluateFilled for the entry; the
        // final evaluateFilled at the end of addMedication settles the node either way.
        informationTextArea.setText(informationText);
        mainDataGridBag.add(informationTextArea, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx = 0;
        mainDataGridBagConstraints.gridy++;
        informationTextArea.setPreferredSize(this.columnTextFieldDimension);
        // Up to 80 characters.
        informationTextArea.addKeyListener(new MaxLengthKeyAdapter(80));
        informationTextArea.setToolTipText("Maximal 80 Zeichen");
        medicationElementNode.addAttribute("i", informationTextArea);
        this.allComponents.add(informationTextArea);
        informationTextArea.getDocument().addDocumentListener(this.isFilledDocumentListener);

        // A JPanel built without a layout argument uses FlowLayout, like the explicit wrappers
        // around it.
        JPanel dosageFormGridItemContainerWrapper = new JPanel();
        dataGridBag.add(dosageFormGridItemContainerWrapper, dataGridBagConstraints);
        dosageFormGridItemContainerWrapper.setBorder(BorderFactory.createEtchedBorder());

        JPanel dosageFormGridItemContainer = new JPanel();
        BoxLayout dosageFormBoxLayout = new BoxLayout(dosageFormGridItemContainer, BoxLayout.Y_AXIS);
        dosageFormGridItemContainer.setLayout(dosageFormBoxLayout);
        dosageFormGridItemContainerWrapper.add(dosageFormGridItemContainer);
        dosageFormGridItemContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Next cell: back to gridx 0 and one row down, where the dosage box goes.
        dataGridBagConstraints.gridx = 0;
        dataGridBagConstraints.gridy++;

        JPanel dosageFormHeadingContainr = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dosageFormGridItemContainer.add(dosageFormHeadingContainr);

        JLabel dosageFormHeading = new JLabel("<html><b>Darreichungsform</b></html>");
        dosageFormHeadingContainr.add(dosageFormHeading);

        JPanel dosageFormGridBag = new JPanel(new GridBagLayout());
        GridBagConstraints dosageFormGridBagConstraints = new GridBagConstraints();
        dosageFormGridBagConstraints.gridx = 0;
        dosageFormGridBagConstraints.gridy = 0;
        dosageFormGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        dosageFormGridItemContainer.add(dosageFormGridBag);

        // Read from attribute fd.
        String dosageFormText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@fd") != null) ? medicationElementXmlNode.selectSingleNode(".//@fd").getStringValue() : "";
        JLabel dosageFormLabel = new JLabel("Freitext");
        dosageFormGridBag.add(dosageFormLabel, dosageFormGridBagConstraints);
        dosageFormGridBagConstraints.gridx++;
        dosageFormLabel.setPreferredSize(this.columnLabelDimension);
        JTextField dosageFormTextField = new JTextField(dosageFormText);
        dosageFormTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageFormTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(dosageFormTextField);
        dosageFormGridBag.add(dosageFormTextField, dosageFormGridBagConstraints);
        dosageFormGridBagConstraints.gridx = 0;
        dosageFormGridBagConstraints.gridy++;
        dosageFormTextField.setPreferredSize(this.columnTextFieldDimension);
        // Up to 7 characters.
        dosageFormTextField.addKeyListener(new MaxLengthKeyAdapter(7));
        dosageFormTextField.setToolTipText("Maximal 7 Zeichen / die Darreichungsform darf nur entweder als Freitext oder als Code ausgefüllt sein");
        medicationElementNode.addAttribute("fd", dosageFormTextField);
        this.allComponents.add(dosageFormTextField);
        dosageFormTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);

        // Code from attribute f, looked up through the provider below.
        String dosageFormCodeText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@f") != null) ? medicationElementXmlNode.selectSingleNode(".//@f").getStringValue() : "";
        JLabel dosageFormCodeLabel = new JLabel("Code");
        dosageFormGridBag.add(dosageFormCodeLabel, dosageFormGridBagConstraints);
        dosageFormGridBagConstraints.gridx++;
        dosageFormCodeLabel.setPreferredSize(this.columnLabelDimension);
        // The item list comes from DosageFormProvider; index 0 is treated throughout the form as
        // no choice.
        JComboBox dosageFormCodeComboBox = new JComboBox(DosageFormProvider.getDosageForms());
        dosageFormCodeComboBox.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageFormCodeComboBox.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(dosageFormCodeComboBox);
        // addComponent already listens, so a selection change here runs evaluateFilled;
        // IsFilledListener and the exclusion listeners are attached only afterwards and do not
        // fire for it.
        dosageFormCodeComboBox.setSelectedItem(DosageFormProvider.getDosageFormByCode(dosageFormCodeText));
        dosageFormGridBag.add(dosageFormCodeComboBox, dosageFormGridBagConstraints);
        dosageFormGridBagConstraints.gridx = 0;
        dosageFormGridBagConstraints.gridy++;
        dosageFormCodeComboBox.setPreferredSize(this.columnTextFieldDimension);
        // Handed to the M node as attribute f.
        medicationElementNode.addAttribute("f", dosageFormCodeComboBox);
        allComponents.add(dosageFormCodeComboBox);
        // The exclusion listeners below also change the selection, so they fire this listener too.
        dosageFormCodeComboBox.addItemListener(new IsFilledListener());
        dosageFormCodeComboBox.setToolTipText("Die Darreichungsform darf nur entweder als Freitext oder als Code ausgefüllt sein");

        MedicationForm.SwitchCodeComboBoxDocumentListener dosageFormSwitchCodeComboBoxDocumentListener = new MedicationForm.SwitchCodeComboBoxDocumentListener(dosageFormTextField, dosageFormCodeComboBox);
        // The text side is evaluated first. If stored data has both a free text and a code, the
        // non-blank text resets the box to index 0, and the combo side then finds index 0 and
        // re-enables the text field, so the free text wins.
        dosageFormSwitchCodeComboBoxDocumentListener.evaluate();
        dosageFormTextField.getDocument().addDocumentListener(dosageFormSwitchCodeComboBoxDocumentListener);

        MedicationForm.SwitchCodeTextFieldItemListener dosageFormCodeSwitchCodeTextFieldItemListener = new MedicationForm.SwitchCodeTextFieldItemListener(dosageFormCodeComboBox, dosageFormTextField);
        // Evaluated directly because no item event fired for the stored selection before this
        // listener existed.
        dosageFormCodeSwitchCodeTextFieldItemListener.evaluate();
        dosageFormCodeComboBox.addItemListener(dosageFormCodeSwitchCodeTextFieldItemListener);

        // Stored so the PZN lock can enable and disable this box through the entry.
        medication.setDosageFormCodeComboBox(dosageFormCodeComboBox);

        String dosageFormCodeSystem = "1.2.276.0.76.3.1.1.5.2.40";

        // This label is never placed in a container; it only carries the value bound to attribute
        // "fs". It holds the code-system string while a form code above index 0 is chosen and is
        // empty otherwise.
        JLabel dosageFormCodeSystemTranferLabel = new JLabel();
        // The hidden label starts with the code system only when a stored code above index 0 is
        // selected.
        if (dosageFormCodeComboBox.getSelectedIndex() > 0)
            dosageFormCodeSystemTranferLabel.setText(dosageFormCodeSystem);

        JLabel dosageFormCodeSystemLabel = new JLabel("Code-System");
        dosageFormGridBag.add(dosageFormCodeSystemLabel, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx++;
        dosageFormCodeSystemLabel.setPreferredSize(this.columnLabelDimension);
        // Display only: disabled, and not handed to the M node; attribute fs gets the hidden label
        // instead.
        JTextField dosageFormCodeSystemTextField = new JTextField("BMP v2.5, Anhang 3");
        dosageFormCodeSystemTextField.addFocusListener(new Form.RegainFocusFocusListener());
        dosageFormCodeSystemTextField.setEnabled(false);
        dosageFormGridBag.add(dosageFormCodeSystemTextField, mainDataGridBagConstraints);
        mainDataGridBagConstraints.gridx = 0;
        mainDataGridBagConstraints.gridy++;
        dosageFormCodeSystemTextField.setPreferredSize(this.columnTextFieldDimension);
        medicationElementNode.addAttribute("fs", dosageFormCodeSystemTranferLabel);

        // Emptied and refilled on every selection, so choosing index 0 again empties the
        // code-system value.
        dosageFormCodeComboBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                dosageFormCodeSystemTranferLabel.setText("");
                if (dosageFormCodeComboBox.getSelectedIndex() > 0)
                    dosageFormCodeSystemTranferLabel.setText(dosageFormCodeSystem);
            }
        });

        // The dosage form box takes the height of the main data box beside it in the same grid
        // row, so both borders line up.
        Dimension dosageFormGridItemContainerWrapperDimension = new Dimension(dosageFormGridItemContainerWrapper.getPreferredSize().width, mainDataGridItemContainerWrapper.getPreferredSize().height);
        dosageFormGridItemContainerWrapper.setPreferredSize(dosageFormGridItemContainerWrapperDimension);

        // Dosage box at (0,1) of the data grid.
        JPanel dosageGridItemContainerWrapper = new JPanel(new FlowLayout());
        dataGridBag.add(dosageGridItemContainerWrapper, dataGridBagConstraints);
        dosageGridItemContainerWrapper.setBorder(BorderFactory.createEtchedBorder());

        JPanel dosageGridItemContainer = new JPanel();
        BoxLayout dosageBoxLayout = new BoxLayout(dosageGridItemContainer, BoxLayout.Y_AXIS);
        dosageGridItemContainerWrapper.add(dosageGridItemContainer);
        // The BoxLayout is set after the panel was added to its wrapper; it still takes effect at
        // the next layout pass.
        dosageGridItemContainer.setLayout(dosageBoxLayout);
        dosageGridItemContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        dataGridBagConstraints.gridx++;

        JPanel dosageHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dosageGridItemContainer.add(dosageHeadingContainer);

        JLabel dosageHeading = new JLabel("<html><b>Dosierung</b></html>");
        dosageHeadingContainer.add(dosageHeading);

        // Rows that hold a label and one field use gridwidth 4 for each part, the label at gridx 0
        // and the field at gridx 4, so the four time fields can take one column each at gridx 4 to
        // 7.
        JPanel dosageGridBag = new JPanel(new GridBagLayout());
        GridBagConstraints dosageGridBagConstraints = new GridBagConstraints();
        dosageGridBagConstraints.gridx = 0;
        dosageGridBagConstraints.gridy = 0;
        dosageGridBagConstraints.gridwidth = 4;
        dosageGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        dosageGridItemContainer.add(dosageGridBag);

        // Read from attribute t of the M element.
        String dosageSchemaFreeTextText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@t") != null) ? medicationElementXmlNode.selectSingleNode(".//@t").getStringValue() : "";
        JLabel dosageSchemaFreeTextLabel = new JLabel("Dosierschema: Freitext");
        dosageGridBag.add(dosageSchemaFreeTextLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx += 4;
        dosageSchemaFreeTextLabel.setPreferredSize(this.columnLabelDimension);
        JTextField dosageSchemaFreeTextTextField = new JTextField(dosageSchemaFreeTextText);
        dosageSchemaFreeTextTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageSchemaFreeTextTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(dosageSchemaFreeTextTextField);
        dosageGridBag.add(dosageSchemaFreeTextTextField, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx = 0;
        dosageGridBagConstraints.gridy++;
        dosageSchemaFreeTextTextField.setPreferredSize(this.columnTextFieldDimension);
        // Up to 20 characters.
        dosageSchemaFreeTextTextField.addKeyListener(new MaxLengthKeyAdapter(20));
        dosageSchemaFreeTextTextField.setToolTipText("Maximal 20 Zeichen / das Dosierschema darf nur entweder als Freitext oder strukturiert ausgefüllt sein");
        medicationElementNode.addAttribute("t", dosageSchemaFreeTextTextField);
        this.allComponents.add(dosageSchemaFreeTextTextField);
        dosageSchemaFreeTextTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);

        JLabel dosageSchemaLabel = new JLabel("Dosierschema:");
        dosageGridBag.add(dosageSchemaLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx += 4;
        // Switches to single-column cells for the four time labels and fields, stretched to the
        // cell width and centred.
        dosageGridBagConstraints.gridwidth = 1;
        dosageGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        dosageGridBagConstraints.anchor = GridBagConstraints.CENTER;
        dosageSchemaLabel.setPreferredSize(this.columnLabelDimension);

        String dosageSchemeMorningText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@m") != null) ? medicationElementXmlNode.selectSingleNode(".//@m").getStringValue() : "";
        JLabel dosageSchemeMorningLabel = new JLabel("morgens");
        // The labels morgens, mittags, abends and zur Nacht go into gridx 4, 5, 6 and 7 of one
        // row; the stored values m, d, v and h are read alongside them.
        dosageGridBag.add(dosageSchemeMorningLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx++;
        String dosageSchemeNoonText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@d") != null) ? medicationElementXmlNode.selectSingleNode(".//@d").getStringValue() : "";
        JLabel dosageSchemeNoonLabel = new JLabel("mittags");
        dosageGridBag.add(dosageSchemeNoonLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx++;
        String dosageSchemeEveningText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@v") != null) ? medicationElementXmlNode.selectSingleNode(".//@v").getStringValue() : "";
        JLabel dosageSchemeEveningLabel = new JLabel("abends");
        dosageGridBag.add(dosageSchemeEveningLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx++;
        String dosageSchemeNightText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@h") != null) ? medicationElementXmlNode.selectSingleNode(".//@h").getStringValue() : "";

        JLabel dosageSchemeNightLabel = new JLabel("zur Nacht");
        dosageGridBag.add(dosageSchemeNightLabel, dosageGridBagConstraints);

        // The fields go one row below their labels, again starting at gridx 4.
        dosageGridBagConstraints.gridx = 4;
        dosageGridBagConstraints.gridy++;

        // Each scheme field is as wide as six "@" characters in the form font, enough room for the
        // four characters allowed.
        Dimension dosageSchemeTextFieldDimension = new Dimension(this.getFontMetrics(this.getFont()).stringWidth("@@@@@@"), new JTextField().getPreferredSize().height);

        // Built with the stored text, so loading fires none of the listeners added below.
        JTextField dosageSchemeMorningTextField = new JTextField(dosageSchemeMorningText);
        dosageSchemeMorningTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageSchemeMorningTextField.addFocusListener(new Form.RegainFocusFocusListener());
        dosageSchemeMorningTextField.setPreferredSize(dosageSchemeTextFieldDimension);
        dosageGridBag.add(dosageSchemeMorningTextField, dosageGridBagConstraints);
        // Four characters, enough for the longest values the dosing validator accepts, such as
        // "9999" or "12,5".
        dosageSchemeMorningTextField.addKeyListener(new MaxLengthKeyAdapter(4));
        dosageGridBagConstraints.gridx++;
        medicationElementNode.addAttribute("m", dosageSchemeMorningTextField);

        JTextField dosageSchemeNoonTextField = new JTextField(dosageSchemeNoonText);
        dosageSchemeNoonTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageSchemeNoonTextField.addFocusListener(new Form.RegainFocusFocusListener());
        dosageSchemeNoonTextField.setPreferredSize(dosageSchemeTextFieldDimension);
        dosageGridBag.add(dosageSchemeNoonTextField, dosageGridBagConstraints);
        dosageSchemeNoonTextField.addKeyListener(new MaxLengthKeyAdapter(4));
        dosageGridBagConstraints.gridx++;
        medicationElementNode.addAttribute("d", dosageSchemeNoonTextField);

        JTextField dosageSchemeEveningTextField = new JTextField(dosageSchemeEveningText);
        dosageSchemeEveningTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageSchemeEveningTextField.addFocusListener(new Form.RegainFocusFocusListener());
        dosageSchemeEveningTextField.setPreferredSize(dosageSchemeTextFieldDimension);
        dosageGridBag.add(dosageSchemeEveningTextField, dosageGridBagConstraints);
        dosageSchemeEveningTextField.addKeyListener(new MaxLengthKeyAdapter(4));
        dosageGridBagConstraints.gridx++;
        medicationElementNode.addAttribute("v", dosageSchemeEveningTextField);

        JTextField dosageSchemeNightTextField = new JTextField(dosageSchemeNightText);
        dosageSchemeNightTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageSchemeNightTextField.addFocusListener(new Form.RegainFocusFocusListener());
        dosageSchemeNightTextField.setPreferredSize(dosageSchemeTextFieldDimension);
        dosageGridBag.add(dosageSchemeNightTextField, dosageGridBagConstraints);
        dosageSchemeNightTextField.addKeyListener(new MaxLengthKeyAdapter(4));

        // Back to full-row settings for the dosage unit rows below.
        dosageGridBagConstraints.gridx = 0;
        dosageGridBagConstraints.gridy++;
        dosageGridBagConstraints.gridwidth = 4;
        dosageGridBagConstraints.fill = GridBagConstraints.NONE;
        medicationElementNode.addAttribute("h", dosageSchemeNightTextField);
        // All four time fields count for checkForFilled and, through addComponent below, for
        // evaluateFilled.
        this.allComponents.add(dosageSchemeMorningTextField);
        this.allComponents.add(dosageSchemeNoonTextField);
        this.allComponents.add(dosageSchemeEveningTextField);
        this.allComponents.add(dosageSchemeNightTextField);
        dosageSchemeMorningTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        dosageSchemeNoonTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        dosageSchemeEveningTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        dosageSchemeNightTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);

        String dosageSchemeTooltipText = "<html>Das Dosierschema darf nur entweder als Freitext oder strukturiert ausgefüllt sein<br />Maximal 4 Zeichen als Ganzzahl bzw. Dezimalzahl oder folgende Angaben:<br />1/2, 1/4, 3/4, 2/3, 1/8</html>";
        dosageSchemeMorningTextField.setToolTipText(dosageSchemeTooltipText);
        dosageSchemeNoonTextField.setToolTipText(dosageSchemeTooltipText);
        dosageSchemeEveningTextField.setToolTipText(dosageSchemeTooltipText);
        dosageSchemeNightTextField.setToolTipText(dosageSchemeTooltipText);

        // Registered after their texts were set, so loading a stored scheme does not run
        // evaluateFilled at this point.
        medication.addComponent(dosageSchemeMorningTextField);
        medication.addComponent(dosageSchemeNoonTextField);
        medication.addComponent(dosageSchemeEveningTextField);
        medication.addComponent(dosageSchemeNightTextField);

        // Each validator captures currentMedication when it is built, which is this entry, and
        // later rebuilds its field name from that entry's position.
        MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener checkForCorrectMorningDosingSchemePatternDocumentListener = new MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener(dosageSchemeMorningTextField, dosageSchemeMorningLabel, "Dosierschema morgens", "Das Dosierschema entspricht dem falschen Format.");
        MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener checkForCorrectNoonDosingSchemePatternDocumentListener = new MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener(dosageSchemeNoonTextField, dosageSchemeNoonLabel, "Dosierschema mittags", "Das Dosierschema entspricht dem falschen Format.");
        MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener checkForCorrectEveningDosingSchemePatternDocumentListener = new MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener(dosageSchemeEveningTextField, dosageSchemeEveningLabel, "Dosierschema abends", "Das Dosierschema entspricht dem falschen Format.");
        MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener checkForCorrectNightDosingSchemePatternDocumentListener = new MedicationForm.CheckForCorrectDosingSchemePatternDocumentListener(dosageSchemeNightTextField, dosageSchemeNightLabel, "Dosierschema zur Nacht", "Das Dosierschema entspricht dem falschen Format.");
        // Registered so validateFields and the remove handler can run them again.
        validators.add(checkForCorrectMorningDosingSchemePatternDocumentListener);
        validators.add(checkForCorrectNoonDosingSchemePatternDocumentListener);
        validators.add(checkForCorrectEveningDosingSchemePatternDocumentListener);
        validators.add(checkForCorrectNightDosingSchemePatternDocumentListener);
        dosageSchemeMorningTextField.getDocument().addDocumentListener(checkForCorrectMorningDosingSchemePatternDocumentListener);
        dosageSchemeNoonTextField.getDocument().addDocumentListener(checkForCorrectNoonDosingSchemePatternDocumentListener);
        dosageSchemeEveningTextField.getDocument().addDocumentListener(checkForCorrectEveningDosingSchemePatternDocumentListener);
        dosageSchemeNightTextField.getDocument().addDocumentListener(checkForCorrectNightDosingSchemePatternDocumentListener);

        // All four time fields; the list serves as destinations of the free-text listener and as
        // sources of the time listeners below.
        ArrayList<JTextField> dosageSchemeTextFields = new ArrayList<>();
        dosageSchemeTextFields.add(dosageSchemeMorningTextField);
        dosageSchemeTextFields.add(dosageSchemeNoonTextField);
        dosageSchemeTextFields.add(dosageSchemeEveningTextField);
        dosageSchemeTextFields.add(dosageSchemeNightTextField);

        ArrayList<JTextField> dosageSchemaFreeTextTextFieldArrayList = new ArrayList<>();
        dosageSchemaFreeTextTextFieldArrayList.add(dosageSchemaFreeTextTextField);
        MedicationForm.SwitchCodeTextFieldDocumentListener dosageSchemeSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageSchemaFreeTextTextFieldArrayList, dosageSchemeTextFields);
        // Free text is evaluated first: if stored data has free text and times, the times are
        // cleared and disabled here, and the time listeners below then find them blank and leave
        // the free text enabled.
        dosageSchemeSwitchCodeTextFieldDocumentListener.evaluate();
        dosageSchemaFreeTextTextField.getDocument().addDocumentListener(dosageSchemeSwitchCodeTextFieldDocumentListener);

        ArrayList<JTextField> dosageSchemeTextField = new ArrayList<>();
        dosageSchemeTextField.add(dosageSchemaFreeTextTextField);

        // One listener per time field, but each scans all four, so typing "1" in the morning field
        // disables and clears the free text, which is enabled again only when all four are blank.
        MedicationForm.SwitchCodeTextFieldDocumentListener dosageSchemeMorningSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageSchemeTextFields, dosageSchemeTextField);
        dosageSchemeMorningSwitchCodeTextFieldDocumentListener.evaluate();
        dosageSchemeMorningTextField.getDocument().addDocumentListener(dosageSchemeMorningSwitchCodeTextFieldDocumentListener);

        MedicationForm.SwitchCodeTextFieldDocumentListener dosageSchemeNoonSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageSchemeTextFields, dosageSchemeTextField);
        dosageSchemeNoonSwitchCodeTextFieldDocumentListener.evaluate();
        dosageSchemeNoonTextField.getDocument().addDocumentListener(dosageSchemeNoonSwitchCodeTextFieldDocumentListener);

        MedicationForm.SwitchCodeTextFieldDocumentListener dosageSchemeEveningSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageSchemeTextFields, dosageSchemeTextField);
        dosageSchemeEveningSwitchCodeTextFieldDocumentListener.evaluate();
        dosageSchemeEveningTextField.getDocument().addDocumentListener(dosageSchemeEveningSwitchCodeTextFieldDocumentListener);

        MedicationForm.SwitchCodeTextFieldDocumentListener dosageSchemeNightSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageSchemeTextFields, dosageSchemeTextField);
        dosageSchemeNightSwitchCodeTextFieldDocumentListener.evaluate();
        dosageSchemeNightTextField.getDocument().addDocumentListener(dosageSchemeNightSwitchCodeTextFieldDocumentListener);

        // Read from attribute dud.
        String dosageUnitFreeTextText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@dud") != null) ? medicationElementXmlNode.selectSingleNode(".//@dud").getStringValue() : "";
        JLabel dosageUnitFreeTextLabel = new JLabel("Dosiereinheit: Freitext");
        dosageGridBag.add(dosageUnitFreeTextLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx += 4;
        dosageUnitFreeTextLabel.setPreferredSize(this.columnLabelDimension);
        JTextField dosageUnitFreeTextTextField = new JTextField(dosageUnitFreeTextText);
        dosageUnitFreeTextTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageUnitFreeTextTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(dosageUnitFreeTextTextField);
        dosageGridBag.add(dosageUnitFreeTextTextField, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx = 0;
        dosageGridBagConstraints.gridy++;
        dosageUnitFreeTextTextField.setPreferredSize(this.columnTextFieldDimension);
        // Up to 20 characters.
        dosageUnitFreeTextTextField.addKeyListener(new MaxLengthKeyAdapter(20));
        dosageUnitFreeTextTextField.setToolTipText("Maximal 20 Zeichen / die Dosiereinheit darf nur entweder als Freitext oder strukturiert ausgefüllt sein");
        medicationElementNode.addAttribute("dud", dosageUnitFreeTextTextField);
        this.allComponents.add(dosageUnitFreeTextTextField);
        dosageUnitFreeTextTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);

        // Code from attribute du, looked up through DosageUnitProvider.
        String dosageUnitText = (medicationElementXmlNode == null) ? "" : (medicationElementXmlNode.selectSingleNode(".//@du") != null) ? medicationElementXmlNode.selectSingleNode(".//@du").getStringValue() : "";
        JLabel dosageUnitLabel = new JLabel("Dosiereinheit (strukturiert)");
        dosageGridBag.add(dosageUnitLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx += 4;
        dosageUnitLabel.setPreferredSize(this.columnLabelDimension);
        JComboBox dosageUnitComboBox = new JComboBox(DosageUnitProvider.getDosageUnits());
        dosageUnitComboBox.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeMedicationButton));
        dosageUnitComboBox.addFocusListener(new Form.RegainFocusFocusListener());
        dosageUnitComboBox.setToolTipText("Die Dosiereinheit darf nur entweder als Freitext oder strukturiert ausgefüllt sein");
        medication.addComponent(dosageUnitComboBox);
        // As with the dosage form box, evaluateFilled already listens here, while the other item
        // listeners are attached later.
        dosageUnitComboBox.setSelectedItem(DosageUnitProvider.getDosageUnitFormByCode(dosageUnitText));
        dosageGridBag.add(dosageUnitComboBox, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx = 0;
        dosageGridBagConstraints.gridy++;
        dosageUnitComboBox.setPreferredSize(this.columnTextFieldDimension);
        medicationElementNode.addAttribute("du", dosageUnitComboBox);
        this.allComponents.add(dosageUnitComboBox);
        dosageUnitComboBox.addItemListener(new IsFilledListener());

        MedicationForm.SwitchCodeComboBoxDocumentListener dosageUnitSwitchCodeComboBoxDocumentListener = new MedicationForm.SwitchCodeComboBoxDocumentListener(dosageUnitFreeTextTextField, dosageUnitComboBox);
        // Same order as for the dosage form: text first, so a stored free-text unit wins over a
        // stored unit code.
        dosageUnitSwitchCodeComboBoxDocumentListener.evaluate();
        dosageUnitFreeTextTextField.getDocument().addDocumentListener(dosageUnitSwitchCodeComboBoxDocumentListener);

        MedicationForm.SwitchCodeTextFieldItemListener dosageUnitSwitchCodeTextFieldItemListener = new MedicationForm.SwitchCodeTextFieldItemListener(dosageUnitComboBox, dosageUnitFreeTextTextField);
        dosageUnitSwitchCodeTextFieldItemListener.evaluate();
        dosageUnitComboBox.addItemListener(dosageUnitSwitchCodeTextFieldItemListener);

        String dosageUnitCodeSystem = "1.2.276.0.76.3.1.1.5.2.41";
        // Never shown; only carries the value bound to attribute "dus". It is set only while a
        // unit above index 0 is chosen.
        JLabel dosageUnitCodeSystemTransferLabel = new JLabel();
        // Filled only when the stored unit is above index 0.
        if (dosageUnitComboBox.getSelectedIndex() > 0)
            dosageUnitCodeSystemTransferLabel.setText(dosageUnitCodeSystem);

        JLabel dosageUnitCodeSystemLabel = new JLabel("Dosiereinheit: Code-System");
        dosageGridBag.add(dosageUnitCodeSystemLabel, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx += 4;
        dosageUnitFreeTextLabel.setPreferredSize(this.columnLabelDimension);

        // Display only and not handed to the M node; attribute dus gets the hidden label.
        JTextField dosageUnitCodeSystemTextField = new JTextField("BMP v2.5, Anhang 4");
        dosageUnitCodeSystemTextField.addFocusListener(new Form.RegainFocusFocusListener());
        dosageUnitCodeSystemTextField.setEnabled(false);
        dosageGridBag.add(dosageUnitCodeSystemTextField, dosageGridBagConstraints);
        dosageGridBagConstraints.gridx = 0;
        dosageGridBagConstraints.gridy++;
        dosageUnitCodeSystemTextField.setPreferredSize(this.columnTextFieldDimension);
        medicationElementNode.addAttribute("dus", dosageUnitCodeSystemTransferLabel);

        // Same reset-and-refill as for the dosage form: choosing index 2 sets the code system,
        // choosing index 0 afterwards empties it again.
        dosageUnitComboBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                dosageUnitCodeSystemTransferLabel.setText("");
                if (dosageUnitComboBox.getSelectedIndex() > 0)
                    dosageUnitCodeSystemTransferLabel.setText(dosageUnitCodeSystem);
            }
        });

        // Filler box at (1,1) of the data grid, beside the dosage box.
        JPanel fillerPanelBorderWrapper = new JPanel(new FlowLayout());
        fillerPanelBorderWrapper.setBorder(BorderFactory.createEtchedBorder());
        dataGridBag.add(fillerPanelBorderWrapper, dataGridBagConstraints);
        ArrayList<DataTransferObject> nodesForFiller = new ArrayList<>();
        nodesForFiller.add(medicationNode);
        // Its node list holds only this entry's node, and it also receives the stored entry
        // element and this form.
        FillerPanel fillerPanel = new FillerPanel(this.evaClient, this.document, nodesForFiller, this.sidebarButton, this.sidebar, medicationXmlNode, this, null);
        fillerPanel.setLayoutForMedications(this.columnLabelDimension.width, this.columnTextFieldDimension.width);
        fillerPanelBorderWrapper.add(fillerPanel);
        fillerPanel.setMinusButton(removeMedicationButton);
        // Built only after its widths and minus button are set.
        fillerPanel.build();
        // The filler box takes the height of the dosage box beside it in the same grid row.
        fillerPanelBorderWrapper.setPreferredSize(new Dimension(fillerPanelBorderWrapper.getPreferredSize().width, dosageGridItemContainerWrapper.getPreferredSize().height));

        // The agents heading and grid sit below the data grid; the radio handlers hide both for a
        // formulation.
        JPanel agentsHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        agentsHeadingContainer.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        dataContainer.add(agentsHeadingContainer);

        JPanel agentsContainerBorderWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dataContainer.add(agentsContainerBorderWrapper);

        // Agent panels go into a two-column grid; addAgent and the remove-agent handler compute
        // their cells.
        JPanel agentsContainer = new JPanel(new GridBagLayout());
        agentsContainerBorderWrapper.add(agentsContainer);

        GridBagConstraints agentsContainerGridBagConstraints = new GridBagConstraints();
        agentsContainerGridBagConstraints.gridx = 0;
        agentsContainerGridBagConstraints.gridy = 0;
        agentsContainerGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        agentsContainerGridBagConstraints.insets = new Insets(5, 5, 5, 5);

        // The underlined "o" matches the VK_O mnemonic of the + button next to it; keep them in
        // step if either changes.
        JLabel agentsHeading = new JLabel("<html><b>Wirkst<u>o</u>ff hinzufügen</b></html>");
        agentsHeadingContainer.add(agentsHeading);

        // Built while this entry is current, as its constructor requires. It listens to agent
        // description fields, to which addAgent attaches it.
        MedicationForm.CheckForAgentsDocumentListener checkForAgentsDocumentListener = new MedicationForm.CheckForAgentsDocumentListener(pznTextField, agentsHeading);
        pznTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        // Registered with the other validators of this entry, so the remove handler can drop it by
        // identity.
        this.validators.add(checkForAgentsDocumentListener);

        JButton addAgentButton = new JButton("+");
        addAgentButton.setMnemonic(KeyEvent.VK_O);
        agentsHeadingContainer.add(addAgentButton);
        addAgentButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        addAgentButton.addActionListener(e -> {
            // Each click appends an agent built from a fresh AgentItem and no XML node, so its
            // three fields start empty.
            this.addAgent(null, medicationElementNode, medication, agentsContainer, agentsContainerGridBagConstraints, medicationNameDocumentListener, checkForAgentsDocumentListener, new AgentItem());
        });

        // From here on the PZN lock can reach this button through the entry; before this line it
        // was still null.
        medication.setAddAgentButton(addAgentButton);

        // The selection box takes the height of the remove box next to it, so the boxes of the
        // heading row line up.
        Dimension dataHeadingSelectionWrapperDimension = new Dimension(dataHeadingSelectionWrapper.getPreferredSize().width, dataHeadingRemoveMedicationWrapper.getPreferredSize().height);
        dataHeadingSelectionWrapper.setPreferredSize(dataHeadingSelectionWrapperDimension);

        JPanel formulationContainerWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dataContainer.add(formulationContainerWrapper);
        // Added but hidden; the radio handlers and the stored-formulation branch move it in and
        // out.
        formulationContainerWrapper.setVisible(false);
        formulationContainerWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel formulationContainer = new JPanel();
        BoxLayout formulationContainerBoxLayout = new BoxLayout(formulationContainer, BoxLayout.Y_AXIS);
        formulationContainer.setLayout(formulationContainerBoxLayout);
        formulationContainerWrapper.add(formulationContainer);
        formulationContainer.setBorder(BorderFactory.createEtchedBorder());

        JPanel formulationContentWrapper = new JPanel();
        BoxLayout formulationContentWrapperBoxLayout = new BoxLayout(formulationContentWrapper, BoxLayout.Y_AXIS);
        formulationContentWrapper.setLayout(formulationContentWrapperBoxLayout);
        formulationContainer.add(formulationContentWrapper);
        formulationContentWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel formulationFreeTextLabelWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        formulationContentWrapper.add(formulationFreeTextLabelWrapper);

        String formulationFreeTextText = (formulationElementXmlNode == null) ? "" : (formulationElementXmlNode.selectSingleNode(".//@t") != null) ? formulationElementXmlNode.selectSingleNode(".//@t").getStringValue() : "";
        JLabel formulationFreeTextLabel = new JLabel("<html><b>Freitext</b></html>");
        formulationFreeTextLabelWrapper.add(formulationFreeTextLabel);

        // Six rows by 20 columns, with line wrap so long formulation text stays within the box
        // width.
        Form.NoTabTextArea formulationTextArea = new Form.NoTabTextArea(6, 20);
        // Only the entry's own list gets it; it is not added to allComponents, so checkForFilled
        // does not look at it.
        medication.addComponent(formulationTextArea);
        formulationTextArea.setLineWrap(true);
        formulationTextArea.setText(formulationFreeTextText);
        formulationContentWrapper.add(formulationTextArea);

        // The R node is built for every entry but attached only while the formulation kind is
        // selected.
        DataTransferObject formulationElementNode = new DataTransferObject("ns2:R", null, this);
        formulationElementNode.forceParse();
        // The formulation text goes to attribute t of the R node, which is separate from attribute
        // t of the M node.
        formulationElementNode.addAttribute("t", formulationTextArea);
        // Up to 200 characters.
        formulationTextArea.addKeyListener(new MaxLengthKeyAdapter(200));
        formulationTextArea.setToolTipText("Maximal 200 Zeichen");

        // The formulation box spans the label column, the field column and 20 more pixels: 160 +
        // 300 + 20 = 480 at factor 1.
        Dimension formulationContainerDimension = new Dimension(this.columnLabelDimension.width + this.columnTextFieldDimension.width + 20, formulationContainer.getPreferredSize().height);
        formulationContainer.setPreferredSize(formulationContainerDimension);
        medication.setNavigationButton(navigationButton);
        // The placeholder text only gives the button a preferred height. The width is fixed at 200
        // pixels times the font size factor, and the real label is set below.
        navigationButton.setText("@");
        int navigationButtonWidth = (int)(200 * evaClient.getFontSizeFactor());
        Dimension navigationButtonDimension = new Dimension(navigationButtonWidth, navigationButton.getPreferredSize().height);
        // Every navigation button gets the same width, so labels of different length line up in
        // the column.
        navigationButton.setPreferredSize(navigationButtonDimension);

        removeMedicationButton.setMnemonic(KeyEvent.VK_MINUS);
        removeMedicationButton.setDisplayedMnemonicIndex(-1);
        removeMedicationButton.addKeyListener(new Form.DeleteElementKeyListener(removeMedicationButton));
        // Both kind buttons are cleared and both transmission buttons enabled before the branches
        // below pick the kind.
        medicationRadioButton.setSelected(false);
        formulationRadioButton.setSelected(false);
        medicationTransmissionFromFallakteButton.setEnabled(true);
        medicationTransmissionFromMedicationPlanButton.setEnabled(true);

        // A stored M element opens as a medication. With a stored name "X" at position 3, the
        // label becomes "(3) X".
        if (medicationElementXmlNode != null) {
            medicationRadioButton.setSelected(true);
            medication.getNavigationButton().setText("(" + this.medicationsCount + ") " + medicationNameTextField.getText());
            medication.setText(medicationNameTextField.getText());
            medicationNameDocumentListener.setIsMedicine(true);
            medicationTransmissionFromFallakteButton.setEnabled(true);
            medicationTransmissionFromMedicationPlanButton.setEnabled(true);
        }

        // When a stored entry has both an M and an R element, this branch runs after the one
        // above, so the entry opens as a formulation.
        if (formulationElementXmlNode != null) {
            formulationRadioButton.setSelected(true);
            dataContainer.remove(dataGridBagWrapper);
            dataGridBagWrapper.setVisible(false);
            dataContainer.remove(agentsHeadingContainer);
            agentsHeadingContainer.setVisible(false);
            dataContainer.remove(agentsContainerBorderWrapper);
            agentsContainerBorderWrapper.setVisible(false);
            dataContainer.add(formulationContainerWrapper);
            formulationContainerWrapper.setVisible(true);
            medication.getNavigationButton().setText("(" + this.medicationsCount + ") Rezeptur");
            medication.setText("Rezeptur");
            medicationNameDocumentListener.setIsMedicine(false);
            medicationTransmissionFromFallakteButton.setEnabled(false);
            medicationTransmissionFromMedicationPlanButton.setEnabled(false);
        }

        // A blank or transmitted entry opens as a medication, labelled from its name field.
        if (medicationElementXmlNode == null && formulationElementXmlNode == null) {
            medicationRadioButton.setSelected(true);
            medication.getNavigationButton().setText("(" + this.medicationsCount + ") " + medicationNameTextField.getText());
            medication.setText(medicationNameTextField.getText());
            medicationNameDocumentListener.setIsMedicine(true);
            medicationTransmissionFromFallakteButton.setEnabled(true);
            medicationTransmissionFromMedicationPlanButton.setEnabled(true);
        }

        // Exactly one of the M and R elements is a child of the entry node; the radio button
        // handlers below swap them.
        if (medicationRadioButton.isSelected()) {
            medicationNode.addChild(medicationElementNode);
        } else {
            medicationNode.addChild(formulationElementNode);
        }

        // Click handler: shows this entry's panel, makes the entry current and puts its button in
        // bold.
        navigationButton.addActionListener(e -> {
            for (Medication singleMedication : this.medications)
                singleMedication.getNavigationButton().setFont(singleMedication.getNavigationButton().getFont().deriveFont(Font.PLAIN));

            // Removal is guarded by currentMedication; it and currentDataContainer are set
            // together below and cleared together by the remove handler.
            if (this.currentMedication != null)
                dataContainerWrapper.remove(this.currentDataContainer);

            dataContainerWrapper.add(dataContainer);
            this.currentDataContainer = dataContainer;
            this.currentMedication = medication;
            Font fontSelectedButton = this.currentMedication.navigationButton.getFont().deriveFont(Font.BOLD);
            this.currentMedication.navigationButton.setFont(fontSelectedButton);
            // Applies the PZN lock now that this entry is current. While the entry was built, the
            // lock could not reach its agent fields.
            disableMedicationNameTextFieldDocumentListener.evaluate();
            // The panel was swapped, so the layout has to be redone and the area repainted.
            this.revalidate();
            this.repaint();
        });

        removeMedicationButton.addActionListener(e -> {
            // Uses the entry's current position, which renumbering after earlier removals may have
            // changed.
            String message = "Möchten Sie die Medikation " + medication.getNavigationButtonPosition() + " wirklich entfernen?";
            // The dialog returns an answer code as a string; only "2" leads to the removal below.
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "Medikation entfernen", message, "1", false, null);
            // Only answer "2" removes the entry. Otherwise focus returns to the last focused
            // component once the dialog has closed.
            if (answer.equals("2")) {
                // All navigation buttons are removed and added back below in list order, with
                // positions renumbered from 1 and the grid row restarting at 0, so the numbers
                // stay contiguous after a removal.
                for (Medication singleMedication : this.medications)
                    this.navigationContainer.remove(singleMedication.getNavigationButton());

                // The count drops here so the check at the end can enable the add button again.
                this.medicationsCount--;
                this.navigationGridBagConstraints.gridy = 0;
                // Detaches the entry node whether or not evaluateFilled had attached it.
                this.nodes.get(0).removeChild(medicationNode);
                medication.removeFromAllComponents();
                // Runs after the entry's fields left allComponents, so the sidebar font reflects
                // only the remaining entries.
                this.checkForFilled();
                this.medications.remove(medication);
                dataContainerWrapper.remove(dataContainer);
                // With nothing current, the next navigation click skips its remove step, which is
                // why the panel was removed just above.
                this.currentMedication = null;
                this.currentDataContainer = null;
                // The global error list is emptied and every validator drops its own form-local
                // entry. The five pattern validators and the agent validator of the removed entry
                // are then discarded and the rest evaluated again, which rebuilds both lists for
                // the remaining entries.
                ErrorList.clear();

                for (MedicationForm.ValidatingDocumentListenerInterface validator : this.validators)
                    validator.removeAllErrors();

                // Validators are removed by identity, so only this entry's six go; the other
                // entries' validators stay registered.
                this.validators.remove(checkForCorrectPznPatternDocumentListener);
                this.validators.remove(checkForCorrectMorningDosingSchemePatternDocumentListener);
                this.validators.remove(checkForCorrectNoonDosingSchemePatternDocumentListener);
                this.validators.remove(checkForCorrectEveningDosingSchemePatternDocumentListener);
                this.validators.remove(checkForCorrectNightDosingSchemePatternDocumentListener);
                this.validators.remove(checkForAgentsDocumentListener);
                // Runs after ErrorList was cleared and before this form's remaining validators are
                // evaluated again.
                sidebar.revalidateEmergencyDataFormFields();

                // Example: removing entry 2 of 3 makes the old entry 3 read "(2) " plus its stored
                // text, and its button moves to grid row 1.
                int i = 0;
                for (Medication singleMedication : this.medications) {
                    i++;
                    singleMedication.setNavigationButtonPosition(i);
                    // Uses the entry's stored text, so a formulation reads "Rezeptur" and a
                    // medication its last name or agent label.
                    singleMedication.getNavigationButton().setText("(" + i + ") " + singleMedication.getText());

                    this.navigationContainer.add(singleMedication.getNavigationButton(), this.navigationGridBagConstraints);
                    this.navigationGridBagConstraints.gridy++;
                }

                // The dosing and agent validators rebuild their field names from the new
                // positions, so an error of the old entry 3 now names "Medikation 2".
                for (MedicationForm.ValidatingDocumentListenerInterface validator : this.validators)
                    validator.evaluate();

                // With one entry fewer the count is at most 19 whenever it was at most 20 before,
                // so the add button is enabled again.
                if (this.medicationsCount < 20)
                    this.addMedicationButton.setEnabled(true);

                // Runs after the navigation column was rebuilt with the renumbered buttons.
                sidebar.resetSidebarButtonListeners();
                this.revalidate();
                this.repaint();
                // Focus is requested later so it lands after the dialog has closed and the layout
                // has been rebuilt.
                SwingUtilities.invokeLater(() -> {
                    this.addMedicationButton.requestFocusInWindow();
                });
            } else {
                SwingUtilities.invokeLater(() -> {
                    this.currentlyFocusedComponent.requestFocusInWindow();
                });
            }
        });

        medicationRadioButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                medicationNameDocumentListener.setIsMedicine(true);
                // With isMedicine set, the label falls back to "Medikament" instead of "Rezeptur".
                // Only the shown entry's radio button can be clicked, and the shown entry is the
                // current one, so the relabel reaches this entry.
                medicationNameDocumentListener.evaluate();
                // A medication with no name and no earlier label gets the placeholder
                // "Medikament".
                if (medication.getText().isEmpty()) {
                    navigationButton.setText("(" + medication.getNavigationButtonPosition() + ") Medikament");
                    medication.setText("Medikament");
                }

                // Adding the three sections back in this order restores their original stacking
                // below the heading row.
                dataContainer.add(dataGridBagWrapper);
                dataGridBagWrapper.setVisible(true);
                dataContainer.add(agentsHeadingContainer);
                agentsHeadingContainer.setVisible(true);
                dataContainer.add(agentsContainerBorderWrapper);
                agentsContainerBorderWrapper.setVisible(true);
                dataContainer.remove(formulationContainerWrapper);
                formulationContainerWrapper.setVisible(false);
                // Clearing first keeps only one of M and R under the entry node, so switching back
                // and forth never adds a second element.
                medicationNode.removeAllChildren();
                medicationNode.addChild(medicationElementNode);
                // Transmission is offered only for medications; the formulation handler disables
                // both buttons again.
                medicationTransmissionFromFallakteButton.setEnabled(true);
                medicationTransmissionFromMedicationPlanButton.setEnabled(true);
            }
        });

        formulationRadioButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                medicationNameDocumentListener.setIsMedicine(false);
                // The label is first set to the bare kind and then prefixed, so entry 3 reads "(3)
                // Rezeptur".
                medication.getNavigationButton().setText("Rezeptur");
                navigationButton.setText("(" + medication.getNavigationButtonPosition() + ") " + medication.getNavigationButton().getText());
                medication.setText("Rezeptur");
                dataContainer.remove(dataGridBagWrapper);
                dataGridBagWrapper.setVisible(false);
                dataContainer.remove(agentsHeadingContainer);
                agentsHeadingContainer.setVisible(false);
                dataContainer.remove(agentsContainerBorderWrapper);
                agentsContainerBorderWrapper.setVisible(false);
                dataContainer.add(formulationContainerWrapper);
                formulationContainerWrapper.setVisible(true);
                medicationNode.removeAllChildren();
                medicationNode.addChild(formulationElementNode);
                // A formulation cannot be filled from earlier prescriptions or from the plan.
                medicationTransmissionFromFallakteButton.setEnabled(false);
                medicationTransmissionFromMedicationPlanButton.setEnabled(false);
            }
        });

        // A fetch error or a null reply is only logged and ends the handler. An empty reply shows
        // a dialog instead.
        medicationTransmissionFromFallakteButton.addActionListener(e -> {
            String medicationsOfPatient;
            try {
                // Server call with the patient ID as its only argument; the reply is one string
                // holding every record.
                medicationsOfPatient = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getMedisFromFallakte^NFDM", new Object[]{evaClient.getPatientID()}));
            } catch (RemoteException | MumpsExecuteException ex) {
                TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Medikationen aus der Datenbank", null, false);
                return;
            }

            if (medicationsOfPatient == null) {
                TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Medikationen aus der Datenbank", null, false);
                return;
            }

            if (medicationsOfPatient.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Medikamentenübernahme nicht möglich", "Die Medikamentenübernahme ist nicht möglich, da für den Patienten bisher keine Medikamente verordnet wurden");
                return;
            }

            // Records are separated by the byte-4 character, fields within a record by byte 30,
            // and agents within a field by byte 29.
            byte[] splitByCharacter4 = {4};
            byte[] splitByCharacter29 = {29};
            byte[] splitByCharacter30 = {30};

            // split drops trailing empty records, and an empty reply has already returned above.
            String[] medicationsFromFallakte = medicationsOfPatient.split(new String(splitByCharacter4));
            // One slot per server record. Skipped records leave their slot with null in column 1,
            // and the compaction below relies on that.
            Object[][] rows = new Object[medicationsFromFallakte.length][7];
            int rowsCount = 0;

            // The loop index doubles as the slot in rows, so kept records stay at their server
            // position until the compaction below.
            for (int row = 0; row < medicationsFromFallakte.length; row++) {
                // Without the limit -1, trailing empty fields are dropped, so the record can have
                // fewer than four fields; the dosage then stays "- - -".
                String[] medicationData = medicationsFromFallakte[row].split(new String(splitByCharacter30));

                boolean medicationAlreadyAdded = false;
                // Rows are matched by PZN in column 3, and the first kept record with a given PZN
                // wins even if a later one is newer, because sorting only happens after this loop.
                // Slots left empty by skipped records are passed over.
                for (Object[] rowObject : rows) {
                    if (rowObject[3] == null)
                        continue;

                    // The PZN in field 1 is the key for duplicate detection.
                    if (rowObject[3].toString().equals(medicationData[1])) {
                        medicationAlreadyAdded = true;
                        break;
                    }
                }

                if (medicationAlreadyAdded)
                    continue;

                MedicationForm.TransmittedMedicationData transmittedMedicationData = new MedicationForm.TransmittedMedicationData();
                // Field 2 holds the date text parsed by getDateTimestamp; a record with fewer than
                // three fields throws ArrayIndexOutOfBoundsException here.
                transmittedMedicationData.setDate(medicationData[2]);

                // Cutoff in epoch seconds: now minus six months in the default zone. Record dates
                // are compared at midnight, so a record dated on the cutoff day itself is dropped
                // unless it is exactly midnight now. minusMonths clamps to the last valid day when
                // the target month is shorter.
                Long timeSixMonthsAgo = LocalDateTime.now(ZoneId.systemDefault()).minusMonths(6).atZone(TimeZone.getDefault().toZoneId()).toInstant().getEpochSecond();
                // A record dated seven months back is dropped; one dated last week is kept.
                if (transmittedMedicationData.getDateTimestamp() >= timeSixMonthsAgo) {
                    rowsCount++;
                    rows[row][1] = transmittedMedicationData;
                    // Column 0 starts as 0 for each kept row and is passed to the dialog
                    // unchanged.
                    rows[row][0] = 0;
                    String medicationName = medicationData[0];

                    // A blank name shows as "unbekannt" in the dialog and, if the row is chosen,
                    // in the name field.
                    if (medicationName == null || medicationName.isBlank()) {
                        medicationName = "unbekannt";
                    } else {
                        // Names over 50 characters are cut to 47 characters plus "...". A
                        // 60-character name therefore becomes 50 characters, the same limit the
                        // name field enforces.
                        if (medicationName.length() > 50)
                            medicationName = medicationName.substring(0, 47) + "...";
                    }

                    rows[row][2] = medicationName;
                    // Column 3, the PZN, is also the key of the duplicate check above.
                    rows[row][3] = medicationData[1];
                    rows[row][4] = "- - -";
                    // The default "- - -" gives four empty parts when the scheme is split later.
                    if (medicationData.length >= 4)
                        rows[row][4] = medicationData[3];

                    // Stays null if the call throws, which leads into the empty-columns branch
                    // below.
                    String additionalMedicationInformationString = null;
                    try {
                        // A second server call per kept record, keyed by its PZN; a failure here
                        // only costs this row its extra columns.
                        additionalMedicationInformationString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getMedicationInfoByPZN^NFDM", new Object[]{medicationData[1]}));
                    } catch (RemoteException | MumpsExecuteException ex) {
                        TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Medikationen aus der Datenbank", null, false);
                    }

                    // If the lookup fails or returns nothing, the row keeps empty unit and form
                    // columns and no agents. The failure was only logged.
                    if (additionalMedicationInformationString == null || additionalMedicationInformationString.isEmpty()) {
                        rows[row][5] = "";
                        rows[row][6] = "";
                        continue;
                    }

                    // Only the first record of the reply is used, and the limit -1 keeps trailing
                    // empty fields so positions counted from the end stay fixed. Field 0 is
                    // skipped, fields 1 to length-4 are agents, length-3 is the dosage form code,
                    // length-2 the dosage unit, and the last field is not read. With 6 fields,
                    // fields 1 and 2 are agents, 3 is the form code and 4 the unit.
                    String[] additionalMedicationInformation = additionalMedicationInformationString.split(new String(splitByCharacter4))[0].split(new String(splitByCharacter30), -1);

                    ArrayList<String[]> transmittedAgents = new ArrayList<>();
                    // Example with 5 fields: the loop covers only index 1, giving one agent, with
                    // the form code at index 2 and the unit at index 3.
                    for (int i = 1; i < additionalMedicationInformation.length - 3; i++) {
                        // Inside an agent field the part after the byte-29 separator is the agent
                        // name and the part before it the strength. They are stored swapped so
                        // that agentData[0] is always the description and agentData[1] the
                        // strength, the order the callers of addAgent read.
                        String[] transmittedAgentsString = additionalMedicationInformation[i].split(new String(splitByCharacter29));
                        String[] agentData = new String[2];
                        agentData[0] = transmittedAgentsString[1];
                        agentData[1] = transmittedAgentsString[0];
                        transmittedAgents.add(agentData);
                    }

                    // Column 5 shows the unit from the lookup; it also fills the free-text unit
                    // field when the row is chosen.
                    rows[row][5] = additionalMedicationInformation[additionalMedicationInformation.length - 2];
                    // An empty code is stored as "" rather than null, so the selection code below
                    // takes the combo box branch for it too.
                    transmittedMedicationData.setDosageFormCode(additionalMedicationInformation[additionalMedicationInformation.length - 3]);

                    // The dialog shows the provider's item for the code, or an empty string when
                    // the code is empty.
                    if (!additionalMedicationInformation[additionalMedicationInformation.length - 3].isEmpty())
                        rows[row][6] = DosageFormProvider.getDosageFormByCode(additionalMedicationInformation[additionalMedicationInformation.length - 3]);
                    else
                        rows[row][6] = "";

                    // The agents travel with the row's data object and are built only if the row
                    // is chosen.
                    transmittedMedicationData.setAgents(transmittedAgents);
                }
            }

            // Copies every row that has data in column 1 into a dense array of exactly rowsCount
            // entries, in server order.
            Object[][] sortedRows = new Object[rowsCount][7];
            int rowCounter = 0;
            for (Object[] row : rows) {
                if (row[1] == null)
                    continue;

                sortedRows[rowCounter] = row;
                rowCounter++;
            }

            // Example: rows with timestamps 10, 30 and 20 in server order come out as 30, 20, 10.
            for (int i = 1; i < rowsCount; i++) {
                Object[] temp = sortedRows[i];
                int j;
                // Insertion sort, newest date first. The strict comparison moves a row only past
                // older rows, so rows with equal dates keep the order the server sent them in.
                for (j = i; j > 0 && ((MedicationForm.TransmittedMedicationData)sortedRows[j - 1][1]).getDateTimestamp() < ((MedicationForm.TransmittedMedicationData)temp[1]).getDateTimestamp(); j--)
                    sortedRows[j] = sortedRows[j - 1];

                sortedRows[j] = temp;
            }

            // The limit is 21 minus the entries already present because row 0 of the choice fills
            // this entry and only the other rows create new ones. With 5 entries the dialog gets
            // 16: row 0 reuses the current entry and 15 new ones bring the total to 20, the count
            // at which the add button is disabled.
            MultipleSelectTableDialog tableDialog = new MultipleSelectTableDialog(evaClient, 21 - this.medicationsCount);
            String[] columnNames = {"", "Datum", "Name", "PZN", "Dosierung", "Dosiereinheit", "Darreichungsform"};
            // The dialog returns the chosen rows; row 0 of that list is whichever row it returns
            // first.
            ArrayList<Object[]> selectedRows = tableDialog.build("Medikamentenübernahme aus Vorrezepten: Medikamente auswählen", columnNames, sortedRows);

            // Nothing was chosen, so the entry stays as it was.
            if (selectedRows.isEmpty())
                return;

            // Row 0 fills the entry whose button was pressed. Columns: 1 the data object, 2 name,
            // 3 PZN, 4 dosage, 5 unit, 6 dosage form.
            medicationNameTextField.setText(selectedRows.get(0)[2].toString());
            medication.getMedicationNameTextField().setText(selectedRows.get(0)[2].toString());
            // Setting the PZN fires the pattern check, the code-system field and the lock on the
            // name field and on this entry's agent controls, since this entry is the shown and
            // current one.
            pznTextField.setText(selectedRows.get(0)[3].toString());
            informationTextArea.setText(((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getDescription());
            // A non-blank unit text resets the unit combo box to index 0 and disables it through
            // its exclusion listener.
            dosageUnitFreeTextTextField.setText(selectedRows.get(0)[5].toString());

            // A non-null code, even an empty one, goes to the combo box; a code above index 0 then
            // clears and disables the free-text form field through the item listener.
            if (((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getDosageFormCode() != null) {
                dosageFormCodeComboBox.setSelectedItem(DosageFormProvider.getDosageFormByCode(((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getDosageFormCode()));
            } else {
                dosageFormTextField.setText(selectedRows.get(0)[6].toString());
            }

            // Parts that are only "0" are blanked before splitting on "-", and the limit -1 keeps
            // empty trailing parts. So "1-0-1-0" becomes "1--1-" and then ["1", "", "1", ""], and
            // "- - -" gives four parts that are empty after trim. The four fields below read
            // indexes 0 to 3, so the dosage text needs at least three dashes.
            String[] dosageScheme = selectedRows.get(0)[4].toString().replaceAll("(?<=^|-)0(?=-|$)", "").split("-", -1);
            dosageSchemeMorningTextField.setText(dosageScheme[0].trim());
            dosageSchemeNoonTextField.setText(dosageScheme[1].trim());
            dosageSchemeEveningTextField.setText(dosageScheme[2].trim());
            dosageSchemeNightTextField.setText(dosageScheme[3].trim());

            // Called directly because setSelectedItem fires no item event when the selection does
            // not change, so the free-text fields could otherwise keep an earlier state.
            dosageFormCodeSwitchCodeTextFieldItemListener.evaluate();
            dosageUnitSwitchCodeTextFieldItemListener.evaluate();

            // Drops every agent element of the M element before the transmitted agents are added.
            // The loop below sets the agent count to 0, so the new agents are numbered from 1.
            medicationElementNode.removeAllChildren();

            // Each old agent's three fields leave both component lists and its panel leaves the
            // grid before the new agents are built.
            for (MedicationForm.AgentItem singleAgentItem : medication.getAgentItems()) {
                this.allComponents.remove(singleAgentItem.getDescriptionTextField());
                this.allComponents.remove(singleAgentItem.getDosageDescriptionTextField());
                this.allComponents.remove(singleAgentItem.getDosageStructuredTextField());
                medication.removeComponent(singleAgentItem.getDescriptionTextField());
                medication.removeComponent(singleAgentItem.getDosageDescriptionTextField());
                medication.removeComponent(singleAgentItem.getDosageStructuredTextField());
                agentsContainer.remove(singleAgentItem.getPanel());
                medication.setAgentsCount(0);
                medicationNameDocumentListener.setAgentNameTextField(null);
            }

            // The old list is replaced only after the loop above has finished walking it.
            medication.removeAllAgentItems();

            // Each chosen agent becomes a new AgentItem; addAgent numbers them from 1 and makes
            // the first one the label fallback.
            for (String[] agentData : ((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getAgents()) {
                MedicationForm.AgentItem agentItem = new MedicationForm.AgentItem();
                agentItem.setTransmittedDescription(agentData[0]);
                agentItem.setTransmittedDosageDescription(agentData[1]);
                this.addAgent(null, medicationElementNode, medication, agentsContainer, agentsContainerGridBagConstraints, medicationNameDocumentListener, checkForAgentsDocumentListener, agentItem);
            }

            // Agents built after the PZN was set start enabled; this run locks them, the add-agent
            // button and the dosage form box, because the PZN is now non-blank.
            disableMedicationNameTextFieldDocumentListener.evaluate();
            // With a PZN and no transmitted agent this reports the missing-agent error.
            checkForAgentsDocumentListener.evaluate();

            // After a transmission the dosage form and unit fields stay locked, as for any entry
            // that has a PZN.
            dosageFormTextField.setEnabled(false);
            dosageUnitFreeTextTextField.setEnabled(false);
            dosageFormCodeComboBox.setEnabled(false);
            dosageUnitComboBox.setEnabled(false);
            // Focus is given back later, after the dialog has closed.
            SwingUtilities.invokeLater(() -> {
                this.currentlyFocusedComponent.requestFocusInWindow();
            });

            // Each row after the first creates a new entry. The displayed panel is removed before
            // each call because addMedication does not remove it. The last entry created is shown
            // at the end.
            JButton navigationButtonOfLastTransmittedMedication = null;
            for (int i = 1; i < selectedRows.size(); i++) {
                if (currentDataContainer != null)
                    dataContainerWrapper.remove(currentDataContainer);

                // Each call builds a complete entry from its row and leaves no entry current.
                navigationButtonOfLastTransmittedMedication = this.addMedication(null, selectedRows.get(i));
            }

            // Showing the last new entry makes it current; with only one row chosen, the filled
            // entry stays shown.
            if (navigationButtonOfLastTransmittedMedication != null)
                navigationButtonOfLastTransmittedMedication.doClick();
        });

        medicationTransmissionFromMedicationPlanButton.addActionListener(e -> {
            String medicationsOfPatient;
            try {
                // Same flow as the prescription handler, but the records come from the medication
                // plan.
                medicationsOfPatient = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getMedisFromMedicationPlan^NFDM", new Object[]{evaClient.getPatientID()}));
            } catch (RemoteException | MumpsExecuteException ex) {
                TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Medikationen aus der Datenbank", null, false);
                return;
            }

            if (medicationsOfPatient == null) {
                TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Medikationen aus der Datenbank", null, false);
                return;
            }

            if (medicationsOfPatient.isEmpty()) {
                // An empty reply opens the dialog and changes nothing.
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Medikamentenübernahme nicht möglich", "Die Medikamentenübernahme ist nicht möglich, da für den Patienten bisher kein Medikamentenplan angelegt wurde");
                return;
            }

            byte[] splitByCharacter4 = {4};
            byte[] splitByCharacter29 = {29};
            byte[] splitByCharacter30 = {30};

            String[] medicationsFromMedicationPlan = medicationsOfPatient.split(new String(splitByCharacter4));
            Object[][] rows = new Object[medicationsFromMedicationPlan.length][7];
            int rowsCount = 0;

            for (int row = 0; row < medicationsFromMedicationPlan.length; row++) {
                // The limit -1 keeps trailing empty fields. This path reads fields 0 to 3 and 5 to
                // 7 of each record; field 4 is not used.
                String[] medicationData = medicationsFromMedicationPlan[row].split(new String(splitByCharacter30), -1);

                boolean medicationAlreadyAdded = false;
                // Same duplicate rule as in the other handler: the first record with a given PZN
                // is kept.
                for (Object[] rowObject : rows) {
                    if (rowObject[3] == null)
                        continue;

                    if (rowObject[3].toString().equals(medicationData[1])) {
                        medicationAlreadyAdded = true;
                        break;
                    }
                }

                if (medicationAlreadyAdded)
                    continue;

                MedicationForm.TransmittedMedicationData transmittedMedicationData = new MedicationForm.TransmittedMedicationData();
                // Same date text as in the other handler, used here only for sorting.
                transmittedMedicationData.setDate(medicationData[2]);

                // Unlike the other transmission, plan records are not filtered by age.
                rowsCount++;
                rows[row][1] = transmittedMedicationData;
                rows[row][0] = 0;
                String medicationName = medicationData[0];

                if (medicationName == null || medicationName.isBlank()) {
                    medicationName = "unbekannt";
                } else {
                    if (medicationName.length() > 50)
                        medicationName = medicationName.substring(0, 47) + "...";
                }

                rows[row][2] = medicationName;
                rows[row][3] = medicationData[1];
                // Columns 4, 5 and 6 come from fields 3, 5 and 6 of the plan record.
                rows[row][4] = medicationData[3];
                rows[row][5] = medicationData[5];
                rows[row][6] = medicationData[6];

                String additionalMedicationInformationString = null;
                try {
                    additionalMedicationInformationString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getMedicationInfoByPZN^NFDM", new Object[]{medicationData[1]}));
                } catch (RemoteException | MumpsExecuteException ex) {
                    TILog.getInstance().writeToLog("WARN", "Fehler beim Holen der Medikationen aus der Datenbank", null, false);
                }

                // When the lookup fails or returns nothing, the row keeps the plan's unit and form
                // columns and dosageFormCode stays null, so choosing the row fills the free-text
                // form field from column 6.
                if (additionalMedicationInformationString == null || additionalMedicationInformationString.isEmpty()) {
                    // Used only when the lookup gives nothing. The agents then come from field 7
                    // of the plan record: they are separated by the byte-29 character, and each
                    // one is split on the literal "$&" into description and strength.
                    String[] agentsFromDatabase = medicationData[7].split(new String(splitByCharacter29));
                    ArrayList<String[]> transmittedAgents = new ArrayList<>();
                    for (String agentFromDatabase : agentsFromDatabase) {
                        if (agentFromDatabase.isEmpty())
                            continue;

                        // "$" is a regex anchor, so it is escaped; the limit -1 keeps an empty
                        // strength, so "X$&" gives ["X", ""]. An agent text without the separator
                        // has no index 1 and throws ArrayIndexOutOfBoundsException.
                        String[] transmittedAgentsString = agentFromDatabase.split("\\$&", -1);
                        String[] agentData = new String[2];
                        agentData[0] = transmittedAgentsString[0];
                        agentData[1] = transmittedAgentsString[1];
                        transmittedAgents.add(agentData);
                    }

                    transmittedMedicationData.setAgents(transmittedAgents);
                    continue;
                }

                // Parsed like the lookup reply in the other handler: first record only, agents in
                // fields 1 to length-4.
                String[] additionalMedicationInformation = additionalMedicationInformationString.split(new String(splitByCharacter4))[0].split(new String(splitByCharacter30), -1);

                ArrayList<String[]> transmittedAgents = new ArrayList<>();
                for (int i = 1; i < additionalMedicationInformation.length - 3; i++) {
                    String[] transmittedAgentsString = additionalMedicationInformation[i].split(new String(splitByCharacter29));
                    String[] agentData = new String[2];
                    agentData[0] = transmittedAgentsString[1];
                    agentData[1] = transmittedAgentsString[0];
                    transmittedAgents.add(agentData);
                }

                // A successful lookup replaces the unit and form columns taken from the plan
                // record.
                rows[row][5] = additionalMedicationInformation[additionalMedicationInformation.length - 2];
                // Set from the lookup, so a chosen row takes the combo box branch.
                transmittedMedicationData.setDosageFormCode(additionalMedicationInformation[additionalMedicationInformation.length - 3]);

                // Unlike the other handler, the provider is asked even for an empty code.
                rows[row][6] = DosageFormProvider.getDosageFormByCode(additionalMedicationInformation[additionalMedicationInformation.length - 3]);

                transmittedMedicationData.setAgents(transmittedAgents);
            }

            Object[][] sortedRows = new Object[rowsCount][7];
            int rowCounter = 0;
            for (Object[] row : rows) {
                if (row[1] == null)
                    continue;

                sortedRows[rowCounter] = row;
                rowCounter++;
            }

            // Same newest-first insertion sort as in the prescription handler.
            for (int i = 1; i < rowsCount; i++) {
                Object[] temp = sortedRows[i];
                int j;
                for (j = i; j > 0 && ((MedicationForm.TransmittedMedicationData)sortedRows[j - 1][1]).getDateTimestamp() < ((MedicationForm.TransmittedMedicationData)temp[1]).getDateTimestamp(); j--)
                    sortedRows[j] = sortedRows[j - 1];

                sortedRows[j] = temp;
            }

            // Same selection limit as the other transmission: 21 minus the entries present.
            MultipleSelectTableDialog tableDialog = new MultipleSelectTableDialog(evaClient, 21 - this.medicationsCount);
            String[] columnNames = {"", "Datum", "Name", "PZN", "Dosierung", "Dosiereinheit", "Darreichungsform"};
            ArrayList<Object[]> selectedRows = tableDialog.build("Medikamentenübernahme aus Fallakte: Medikamente auswählen", columnNames, sortedRows);

            if (selectedRows.isEmpty())
                return;

            // Row 0 fills this entry exactly as in the prescription handler.
            medicationNameTextField.setText(selectedRows.get(0)[2].toString());
            medication.getMedicationNameTextField().setText(selectedRows.get(0)[2].toString());
            pznTextField.setText(selectedRows.get(0)[3].toString());
            informationTextArea.setText(((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getDescription());
            dosageUnitFreeTextTextField.setText(selectedRows.get(0)[5].toString());

            if (((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getDosageFormCode() != null) {
                dosageFormCodeComboBox.setSelectedItem(DosageFormProvider.getDosageFormByCode(((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getDosageFormCode()));
            } else {
                dosageFormTextField.setText(selectedRows.get(0)[6].toString());
            }

            // Example: "1-1/2-0-0" becomes "1-1/2--" and then ["1", "1/2", "", ""]; a "10" stays
            // because its 0 follows a digit, not a dash.
            String[] dosageScheme = selectedRows.get(0)[4].toString().replaceAll("(?<=^|-)0(?=-|$)", "").split("-", -1);
            dosageSchemeMorningTextField.setText(dosageScheme[0].trim());
            dosageSchemeNoonTextField.setText(dosageScheme[1].trim());
            dosageSchemeEveningTextField.setText(dosageScheme[2].trim());
            dosageSchemeNightTextField.setText(dosageScheme[3].trim());

            dosageFormCodeSwitchCodeTextFieldItemListener.evaluate();
            dosageUnitSwitchCodeTextFieldItemListener.evaluate();

            // Drops the agent elements of the M node before the chosen agents are added.
            medicationElementNode.removeAllChildren();

            for (MedicationForm.AgentItem singleAgentItem : medication.getAgentItems()) {
                this.allComponents.remove(singleAgentItem.getDescriptionTextField());
                this.allComponents.remove(singleAgentItem.getDosageDescriptionTextField());
                this.allComponents.remove(singleAgentItem.getDosageStructuredTextField());
                medication.removeComponent(singleAgentItem.getDescriptionTextField());
                medication.removeComponent(singleAgentItem.getDosageDescriptionTextField());
                medication.removeComponent(singleAgentItem.getDosageStructuredTextField());
                agentsContainer.remove(singleAgentItem.getPanel());
                medication.setAgentsCount(0);
                medicationNameDocumentListener.setAgentNameTextField(null);
            }

            // As in the other handler, the list is replaced after the loop.
            medication.removeAllAgentItems();

            for (String[] agentData : ((MedicationForm.TransmittedMedicationData)selectedRows.get(0)[1]).getAgents()) {
                MedicationForm.AgentItem agentItem = new MedicationForm.AgentItem();
                agentItem.setTransmittedDescription(agentData[0]);
                agentItem.setTransmittedDosageDescription(agentData[1]);
                this.addAgent(null, medicationElementNode, medication, agentsContainer, agentsContainerGridBagConstraints, medicationNameDocumentListener, checkForAgentsDocumentListener, agentItem);
            }

            // Locks the freshly built agent fields, since the PZN is now set.
            disableMedicationNameTextFieldDocumentListener.evaluate();
            checkForAgentsDocumentListener.evaluate();

            dosageFormTextField.setEnabled(false);
            dosageUnitFreeTextTextField.setEnabled(false);
            dosageFormCodeComboBox.setEnabled(false);
            dosageUnitComboBox.setEnabled(false);
            // Focus is given back after the dialog has closed.
            SwingUtilities.invokeLater(() -> {
                this.currentlyFocusedComponent.requestFocusInWindow();
            });

            JButton navigationButtonOfLastTransmittedMedication = null;
            for (int i = 1; i < selectedRows.size(); i++) {
                if (currentDataContainer != null) {
                    dataContainerWrapper.remove(currentDataContainer);
                }

                // One new entry per further row, each built from its row the way row 0 filled this
                // one.
                navigationButtonOfLastTransmittedMedication = this.addMedication(null, selectedRows.get(i));
            }

            if (navigationButtonOfLastTransmittedMedication != null)
                navigationButtonOfLastTransmittedMedication.doClick();
        });

        // A row passed from a transmission fills this new entry the way row 0 fills the current
        // one. The evaluate calls after the filling apply the exclusion and lock rules once to the
        // final values.
        if (selectedRowToTransmit != null) {
            // This entry is current during construction, so the name listener relabels its button,
            // for example "(4) X".
            medicationNameTextField.setText(selectedRowToTransmit[2].toString());
            informationTextArea.setText(((MedicationForm.TransmittedMedicationData)selectedRowToTransmit[1]).getDescription());
            // The PZN lock runs now, but this entry has no agents yet, so only the name field is
            // locked here.
            pznTextField.setText(selectedRowToTransmit[3].toString());
            // Same zero blanking and split as for row 0: "0-1-0-1" becomes ["", "1", "", "1"].
            String[] dosageScheme = selectedRowToTransmit[4].toString().replaceAll("(?<=^|-)0(?=-|$)", "").split("-", -1);
            dosageSchemeMorningTextField.setText(dosageScheme[0].trim());
            dosageSchemeNoonTextField.setText(dosageScheme[1].trim());
            dosageSchemeEveningTextField.setText(dosageScheme[2].trim());
            dosageSchemeNightTextField.setText(dosageScheme[3].trim());
            // A non-blank unit text resets and disables the unit combo box through its exclusion
            // listener.
            dosageUnitFreeTextTextField.setText(selectedRowToTransmit[5].toString());
            // A form code in the row locks the free-text field; without one, the free text is
            // filled and the combo box locked.
            if (((MedicationForm.TransmittedMedicationData)selectedRowToTransmit[1]).getDosageFormCode() != null) {
                dosageFormCodeComboBox.setSelectedItem(DosageFormProvider.getDosageFormByCode(((MedicationForm.TransmittedMedicationData)selectedRowToTransmit[1]).getDosageFormCode()));
                dosageFormTextField.setEnabled(false);
            } else {
                dosageFormTextField.setText(selectedRowToTransmit[6].toString());
                dosageFormCodeComboBox.setEnabled(false);
            }


            // Agents are added after the PZN, so they start enabled; the lock evaluated below
            // disables them.
            for (String[] agentData : ((MedicationForm.TransmittedMedicationData)selectedRowToTransmit[1]).getAgents()) {
                MedicationForm.AgentItem agentItem = new MedicationForm.AgentItem();
                agentItem.setTransmittedDescription(agentData[0]);
                agentItem.setTransmittedDosageDescription(agentData[1]);
                this.addAgent(null, medicationElementNode, medication, agentsContainer, agentsContainerGridBagConstraints, medicationNameDocumentListener, checkForAgentsDocumentListener, agentItem);
            }

            dosageFormCodeSwitchCodeTextFieldItemListener.evaluate();
            dosageUnitSwitchCodeTextFieldItemListener.evaluate();
            dosageFormSwitchCodeComboBoxDocumentListener.evaluate();
            dosageUnitSwitchCodeComboBoxDocumentListener.evaluate();
            disableMedicationNameTextFieldDocumentListener.evaluate();
            checkForAgentsDocumentListener.evaluate();
        } else {
            // A stored entry gets its agents from the W elements below its M element, in document
            // order.
            List<Node> agentXmlNodes = new ArrayList<>();
            if (medicationElementXmlNode != null)
                agentXmlNodes = medicationElementXmlNode.selectNodes(".//W");

            if (!agentXmlNodes.isEmpty()) {
                for (Node node : agentXmlNodes) {
                    // Each stored agent starts from a fresh AgentItem, so the values of its XML
                    // node are used.
                    this.addAgent(node, medicationElementNode, medication, agentsContainer, agentsContainerGridBagConstraints, medicationNameDocumentListener, checkForAgentsDocumentListener, new MedicationForm.AgentItem());
                    // Called per agent so the sidebar font includes the agent fields read so far.
                    this.checkForFilled();
                }
            }
        }

        // Stored or transmitted entries with a PZN open with the dosage form and unit fields
        // locked.
        if (!pznTextField.getText().isEmpty()) {
            // Locked only after every starting value was filled in.
            dosageFormTextField.setEnabled(false);
            dosageFormCodeComboBox.setEnabled(false);
            dosageUnitFreeTextTextField.setEnabled(false);
            dosageUnitComboBox.setEnabled(false);
        }

        // After setup no entry is current, so later events in this entry's fields cannot relabel
        // another entry's button. An entry becomes current only when its navigation button is
        // clicked. The click handler removes the shown panel only while an entry is current, so
        // callers must remove currentDataContainer themselves before adding an entry, as the add
        // button and the transmission loops do.
        this.currentMedication = null;
        // F6 in any component of this entry clicks the first transmission button whose listener
        // sees the key. Only components inside dataContainer at this point are walked, so agent
        // panels added later with the + button do not get the listener.
        this.addCallTransmissionButtonFocusListenerToAllComponents(dataContainer, medicationTransmissionFromFallakteButton);
        this.addCallTransmissionButtonFocusListenerToAllComponents(dataContainer, medicationTransmissionFromMedicationPlanButton);
        // Stored values were loaded before the pattern validators were attached, and none is
        // evaluated here, so a stored invalid value shows only after validateFields runs or the
        // field changes.
        this.evaluateSidebarButtonColor();
        // Final decision whether the entry node stays attached, now that every field has its
        // starting value.
        medication.evaluateFilled();
        revalidate();

        // The caller clicks this button to show the entry, or keeps it when it belongs to the last
        // transmitted entry.
        return navigationButton;
    }

    /**
     * Füge einen Wirkstoff zu einer Medikation hinzu. Wird auch dann aufgerufen, wenn die
     * Wirkstoffe einer vorhandenen Medikation auf dem Formular angezeigt werden sollen
     */
    private void addAgent(Node agentXmlNode, DataTransferObject medicationElementNode, MedicationForm.Medication medication, JPanel agentsContainer, GridBagConstraints agentsContainerGridBagConstraints, MedicationForm.MedicationNameDocumentListener medicationNameDocumentListener, MedicationForm.CheckForAgentsDocumentListener checkForAgentsDocumentListener, MedicationForm.AgentItem agentItem) {
        // The count is raised first because the new agent's position, heading number and grid cell
        // all derive from it.
        medication.setAgentsCount(medication.getAgentsCount() + 1);
        // Agent positions run from 1; the remove-agent handler renumbers them.
        agentItem.setPosition(medication.getAgentsCount());

        // Each agent gets its own W node under the M node, attached at once even while the entry
        // is a formulation.
        DataTransferObject agentElementNode = new DataTransferObject("ns2:W", null, this);
        agentElementNode.forceParse();
        medicationElementNode.addChild(agentElementNode);
        // Agents fill a two-column grid starting at row 1. Agent n goes to column (n-1)%2 and row
        // (n-1)/2+1, so agent 1 sits at (0,1), agent 2 at (1,1) and agent 3 at (0,2).
        medication.setNewAgentColumn((medication.getAgentsCount() - 1) % 2);
        medication.setNewAgentRow(((medication.getAgentsCount() - 1) / 2) + 1);
        agentsContainerGridBagConstraints.gridx = medication.getNewAgentColumn();
        agentsContainerGridBagConstraints.gridy = medication.getNewAgentRow();
        // Insets are set again on each call because the constraints object is shared by all agents
        // of the entry.
        agentsContainerGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        JPanel agentContainerBorderWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
        agentsContainer.add(agentContainerBorderWrapper, agentsContainerGridBagConstraints);

        agentContainerBorderWrapper.setBorder(BorderFactory.createEtchedBorder());
        // Kept so the remove handlers can take the whole panel out of the grid.
        agentItem.setPanel(agentContainerBorderWrapper);

        JPanel agentContainer = new JPanel();
        BoxLayout agentContainerBoxLayout = new BoxLayout(agentContainer, BoxLayout.Y_AXIS);
        agentContainer.setLayout(agentContainerBoxLayout);
        agentContainerBorderWrapper.add(agentContainer);
        agentContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Heading on the left and remove button on the right of the same row.
        JPanel agentHeadingContainer = new JPanel(new BorderLayout());
        agentContainer.add(agentHeadingContainer);

        // The number equals the agent's position; renumbering rewrites this text.
        JLabel agentHeading = new JLabel("<html><b>Wirkstoff " + medication.getAgentsCount() + "</b></html>");
        agentHeadingContainer.add(agentHeading, BorderLayout.WEST);
        agentItem.setHeading(agentHeading);

        JButton removeAgentButton = new JButton("-");
        removeAgentButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeAgentButton));
        agentHeadingContainer.add(removeAgentButton, BorderLayout.EAST);
        removeAgentButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        agentItem.setRemoveAgentButton(removeAgentButton);

        JPanel agentGridBag = new JPanel(new GridBagLayout());
        agentContainer.add(agentGridBag);
        GridBagConstraints agentGridBagConstraints = new GridBagConstraints();
        agentGridBagConstraints.gridx = 0;
        agentGridBagConstraints.gridy = 0;
        agentGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        // Added to the entry's list before its fields exist; they are stored on the item further
        // down.
        medication.addAgentItem(agentItem);

        // A transmitted description takes precedence over the stored attribute. Both start as
        // empty strings, so an untouched AgentItem falls back to the XML value.
        String agentText = (agentXmlNode == null) ? "" : (agentXmlNode.selectSingleNode(".//@w") != null) ? agentXmlNode.selectSingleNode(".//@w").getStringValue() : "";
        if (!agentItem.getTransmittedDescription().isEmpty())
            agentText = agentItem.getTransmittedDescription();

        JLabel descriptionLabel = new JLabel("Bezeichnung");
        agentGridBag.add(descriptionLabel, agentGridBagConstraints);
        agentGridBagConstraints.gridx++;
        descriptionLabel.setPreferredSize(this.columnLabelDimension);
        // Built with its text, so loading fires none of the listeners attached next.
        JTextField descriptionTextField = new JTextField(agentText);
        // Typing an agent description runs the missing-agent check again.
        descriptionTextField.getDocument().addDocumentListener(checkForAgentsDocumentListener);
        descriptionTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeAgentButton));
        descriptionTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(descriptionTextField);
        agentGridBag.add(descriptionTextField, agentGridBagConstraints);
        agentItem.setAgentNameTextField(descriptionTextField);

        // Only the first agent's name feeds the navigation label, and only when the medication
        // name is empty.
        if (medication.getAgentsCount() == 1) {
            medication.setFirstAgentNameTextField(descriptionTextField);
            medicationNameDocumentListener.setAgentNameTextField(descriptionTextField);
            descriptionTextField.getDocument().addDocumentListener(medicationNameDocumentListener);
            // Applies the label at once: with an empty name and agent "Y", entry 2 reads "(2) Y".
            medicationNameDocumentListener.evaluate();
        }

        agentGridBagConstraints.gridx = 0;
        agentGridBagConstraints.gridy++;
        descriptionTextField.setPreferredSize(this.columnTextFieldDimension);
        // Up to 80 characters.
        descriptionTextField.addKeyListener(new MaxLengthKeyAdapter(80));
        descriptionTextField.setToolTipText("Pflichtfeld / maximal 80 Zeichen");
        // Handed to the W node as attribute w.
        agentElementNode.addAttribute("w", descriptionTextField);
        this.allComponents.add(descriptionTextField);
        descriptionTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        agentItem.setDescriptionLabel(descriptionLabel);
        agentItem.setDescriptionTextField(descriptionTextField);

        // Same precedence as for the description: a transmitted strength wins over attribute s.
        String dosageFreeTextText = (agentXmlNode == null) ? "" : (agentXmlNode.selectSingleNode(".//@s") != null) ? agentXmlNode.selectSingleNode(".//@s").getStringValue() : "";
        if (!agentItem.getTransmittedDosageDescription().isEmpty())
            dosageFreeTextText = agentItem.getTransmittedDosageDescription();

        JLabel dosageFreeTextLabel = new JLabel("Wirkstärke: Freitext");
        agentGridBag.add(dosageFreeTextLabel, agentGridBagConstraints);
        agentGridBagConstraints.gridx++;
        dosageFreeTextLabel.setPreferredSize(this.columnLabelDimension);
        JTextField dosageFreeTextTextField = new JTextField(dosageFreeTextText);
        dosageFreeTextTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeAgentButton));
        dosageFreeTextTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(dosageFreeTextTextField);
        agentGridBag.add(dosageFreeTextTextField, agentGridBagConstraints);
        agentGridBagConstraints.gridx = 0;
        agentGridBagConstraints.gridy++;
        dosageFreeTextTextField.setPreferredSize(this.columnTextFieldDimension);
        // Up to 15 characters.
        dosageFreeTextTextField.addKeyListener(new MaxLengthKeyAdapter(15));
        dosageFreeTextTextField.setToolTipText("Maximal 15 Zeichen");
        // Handed to the W node as attribute s.
        agentElementNode.addAttribute("s", dosageFreeTextTextField);
        this.allComponents.add(dosageFreeTextTextField);
        dosageFreeTextTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        agentItem.setDosageDescriptionLabel(dosageFreeTextLabel);
        agentItem.setDosageDescriptionTextField(dosageFreeTextTextField);

        // The structured strength comes only from attribute gwe; no transmitted value is applied
        // to it.
        String dosageTextText = (agentXmlNode == null) ? "" : (agentXmlNode.selectSingleNode(".//@gwe") != null) ? agentXmlNode.selectSingleNode(".//@gwe").getStringValue() : "";
        JLabel dosageTextLabel = new JLabel("Wirkstärke (strukturiert)");
        agentGridBag.add(dosageTextLabel, agentGridBagConstraints);
        agentGridBagConstraints.gridx++;
        dosageTextLabel.setPreferredSize(this.columnLabelDimension);
        JTextField dosageTextTextField = new JTextField(dosageTextText);
        dosageTextTextField.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(removeAgentButton));
        dosageTextTextField.addFocusListener(new Form.RegainFocusFocusListener());
        medication.addComponent(dosageTextTextField);
        agentGridBag.add(dosageTextTextField, agentGridBagConstraints);
        agentGridBagConstraints.gridx = 0;
        agentGridBagConstraints.gridy++;
        dosageTextTextField.setPreferredSize(this.columnTextFieldDimension);
        dosageTextTextField.addKeyListener(new MaxLengthKeyAdapter(15));
        dosageTextTextField.setToolTipText("Maximal 15 Zeichen");
        // Handed to the W node as attribute gwe.
        agentElementNode.addAttribute("gwe", dosageTextTextField);
        this.allComponents.add(dosageTextTextField);
        dosageTextTextField.getDocument().addDocumentListener(this.isFilledDocumentListener);
        agentItem.setDosageStructuredLabel(dosageTextLabel);
        agentItem.setDosageStructuredTextField(dosageTextTextField);

        ArrayList<JTextField> dosageFreeTextTextFieldList = new ArrayList<>();
        dosageFreeTextTextFieldList.add(dosageFreeTextTextField);
        ArrayList<JTextField> dosageTextTextFieldList = new ArrayList<>();
        dosageTextTextFieldList.add(dosageTextTextField);

        MedicationForm.SwitchCodeTextFieldDocumentListener dosageFreeTextSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageFreeTextTextFieldList, dosageTextTextFieldList);
        // Free text first: with both stored, the structured strength is cleared, and the second
        // evaluate then re-enables the free text.
        dosageFreeTextSwitchCodeTextFieldDocumentListener.evaluate();
        dosageFreeTextTextField.getDocument().addDocumentListener(dosageFreeTextSwitchCodeTextFieldDocumentListener);

        MedicationForm.SwitchCodeTextFieldDocumentListener dosageTextSwitchCodeTextFieldDocumentListener = new MedicationForm.SwitchCodeTextFieldDocumentListener(dosageTextTextFieldList, dosageFreeTextTextFieldList);
        dosageTextSwitchCodeTextFieldDocumentListener.evaluate();
        dosageTextTextField.getDocument().addDocumentListener(dosageTextSwitchCodeTextFieldDocumentListener);

        // Takes every agent panel out and adds the remaining ones back, with positions, headings
        // and grid cells renumbered from 1, so no gap is left. The new first agent becomes the
        // fallback source for the navigation label; with no agent left the fallback is cleared.
        removeAgentButton.addActionListener(e -> {
            // The position may differ from the one at creation after earlier removals.
            String message = "Möchten Sie den Wirkstoff " + agentItem.getPosition() + " wirklich entfernen?";
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "Wirkstoff entfernen", message, "1", false, null);

            // Only answer "2" goes on; any other answer leaves the agent untouched.
            if (!answer.equals("2"))
                return;

            // The W node leaves the M node first, so the data drops the agent before the panels
            // are rebuilt.
            medicationElementNode.removeChild(agentElementNode);
            this.allComponents.remove(descriptionTextField);
            this.allComponents.remove(dosageFreeTextTextField);
            this.allComponents.remove(dosageTextTextField);
            medication.removeComponent(descriptionTextField);
            medication.removeComponent(dosageFreeTextTextField);
            medication.removeComponent(dosageTextTextField);

            // Every panel comes out, including the removed one, before the survivors are added
            // back.
            for (MedicationForm.AgentItem singleAgentItem : medication.getAgentItems())
                agentsContainer.remove(singleAgentItem.getPanel());

            medication.getAgentItems().remove(agentItem);
            medication.setAgentsCount(0);
            // Example: removing agent 1 of 3 moves old agent 2 to (0,1) as "Wirkstoff 1" and old
            // agent 3 to (1,1) as "Wirkstoff 2".
            for (MedicationForm.AgentItem singleAgentItem : medication.getAgentItems()) {
                medication.setAgentsCount(medication.getAgentsCount() + 1);
                singleAgentItem.setPosition(medication.getAgentsCount());
                medication.setNewAgentColumn((medication.getAgentsCount() - 1) % 2);
                medication.setNewAgentRow(((medication.getAgentsCount() - 1) / 2) + 1);
                agentsContainerGridBagConstraints.gridx = medication.getNewAgentColumn();
                agentsContainerGridBagConstraints.gridy = medication.getNewAgentRow();
                agentsContainerGridBagConstraints.insets = new Insets(5, 5, 5, 5);
                agentsContainer.add(singleAgentItem.getPanel(), agentsContainerGridBagConstraints);
                singleAgentItem.getHeading().setText("<html><b>Wirkstoff " + medication.getAgentsCount() + "</b></html>");

                // The new first agent's field becomes the label fallback and gets the label
                // listener.
                if (medication.getAgentsCount() == 1) {
                    medicationNameDocumentListener.setAgentNameTextField(singleAgentItem.getAgentNameTextField());
                    singleAgentItem.getAgentNameTextField().getDocument().addDocumentListener(medicationNameDocumentListener);
                }
            }

            if (medication.getAgentItems().isEmpty()) {
                medicationNameDocumentListener.setAgentNameTextField(null);
            }

            // Relabels with the new fallback or, with no agent left, with the name or the kind.
            medicationNameDocumentListener.evaluate();
            // Removing the last agent of an entry with a PZN raises the missing-agent error here.
            checkForAgentsDocumentListener.evaluate();
            this.evaluateSidebarButtonColor();
            this.revalidate();
            this.repaint();
        });

        // New agent fields may already hold text, so the entry node may be attached here.
        medication.evaluateFilled();
        this.evaluateSidebarButtonColor();
    }

    /**
     * Treffe eine Aussage darüber, welche Farbe die Sidebar-Komponente haben soll
     */
    public void evaluateSidebarButtonColor() {
        // The first argument is true while any validator of this form has an open error.
        if (!this.errors.isEmpty()) {
            // The second argument is false in both branches; only the first follows the error
            // list.
            this.setSidebarButtonColor(true, false);
        } else {
            this.setSidebarButtonColor(false, false);
        }
    }

    /**
     * Setze den Fokus auf den Button, mit dem eine neue Medikation hinzugefügt werden kann
     */
    public void setFocus() {
        // requestFocusInWindow asks for focus only within the window that already holds focus.
        this.addMedicationButton.requestFocusInWindow();
    }

    /**
     * State of one medication entry: its navigation button and position, its entry node and the
     * fields that decide whether that node is kept.
     */
    private class Medication {
        private JideButton navigationButton = null;
        /**
         * One-based; the remove handler rewrites it, and labels and error names read it.
         */
        private int navigationButtonPosition = 0;
        private JTextField medicationNameTextField = null;
        private JComboBox dosageFormCodeComboBox = null;
        /**
         * Label text without the "(n) " prefix; renumbering rebuilds the labels from it.
         */
        private String text = null;
        private JButton medicationTransmissionButton = null;
        private JButton addAgentButton = null;
        private int agentsCount = 0;
        private String firstAgentName = null;
        /**
         * Grid row and column of the agent placed last, computed by addAgent and the remove-agent
         * handler.
         */
        private int newAgentRow = 0;
        private int newAgentColumn = 0;
        /**
         * Set by addAgent for agent 1.
         */
        private JTextField firstAgentNameTextField = null;
        /**
         * Fields that decide in evaluateFilled whether the entry node is kept; each one also got a
         * listener from addComponent.
         */
        private final ArrayList<JComponent> allComponentsOfMedication = new ArrayList<>();
        private final DataTransferObject medicationNode;
        /**
         * Live list; the remove-agent handler removes from it directly through getAgentItems.
         */
        private ArrayList<MedicationForm.AgentItem> agentItemList = new ArrayList<>();

        public Medication(DataTransferObject medicationNode) {
            this.medicationNode = medicationNode;
        }

        public JideButton getNavigationButton() {
            return navigationButton;
        }

        public void setNavigationButton(JideButton navigationButton) {
            this.navigationButton = navigationButton;
        }

        public int getNavigationButtonPosition() {
            return navigationButtonPosition;
        }

        public void setNavigationButtonPosition(int navigationButtonPosition) {
            this.navigationButtonPosition = navigationButtonPosition;
        }

        public JTextField getMedicationNameTextField() {
            return medicationNameTextField;
        }

        public JComboBox getDosageFormCodeComboBox() {
            return dosageFormCodeComboBox;
        }

        public void setDosageFormCodeComboBox(JComboBox dosageFormCodeComboBox) {
            this.dosageFormCodeComboBox = dosageFormCodeComboBox;
        }

        public void setMedicationNameTextField(JTextField medicationNameTextField) {
            this.medicationNameTextField = medicationNameTextField;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public JButton getMedicationTransmissionButton() {
            return medicationTransmissionButton;
        }

        public void setMedicationTransmissionButton(JButton medicationTransmissionButton) {
            this.medicationTransmissionButton = medicationTransmissionButton;
        }

        public JButton getAddAgentButton() {
            return addAgentButton;
        }

        public void setAddAgentButton(JButton addAgentButton) {
            this.addAgentButton = addAgentButton;
        }

        public int getAgentsCount() {
            return agentsCount;
        }

        public void setAgentsCount(int agentsCount) {
            this.agentsCount = agentsCount;
        }

        public String getFirstAgentName() {
            return firstAgentName;
        }

        public void setFirstAgentName(String firstAgentName) {
            this.firstAgentName = firstAgentName;
        }

        public int getNewAgentRow() {
            return newAgentRow;
        }

        public void setNewAgentRow(int newAgentRow) {
            this.newAgentRow = newAgentRow;
        }

        public int getNewAgentColumn() {
            return newAgentColumn;
        }

        public void setNewAgentColumn(int newAgentColumn) {
            this.newAgentColumn = newAgentColumn;
        }

        public JTextField getFirstAgentNameTextField() {
            return firstAgentNameTextField;
        }

        public void setFirstAgentNameTextField(JTextField firstAgentNameTextField) {
            this.firstAgentNameTextField = firstAgentNameTextField;
        }

        /**
         * Removes the entry's fields only from the form-wide list read by checkForFilled; the
         * entry's own list stays as it is.
         */
        public void removeFromAllComponents() {
            // Removing an object that is not in the list leaves the list unchanged, so fields
            // already taken out earlier are simply skipped.
            for (JComponent component : this.allComponentsOfMedication)
                MedicationForm.this.allComponents.remove(component);
        }

        /**
         * Registers a field for evaluateFilled and runs it again on every text change or combo box
         * selection. JTextField and JTextArea are separate classes, so at most one of the first
         * two branches applies.
         */
        public void addComponent(JComponent component) {
            // List order is the check order of evaluateFilled, which stops at the first filled
            // field.
            allComponentsOfMedication.add(component);

            if (component instanceof JTextField) {
                ((JTextField) component).getDocument().addDocumentListener(new DocumentListener() {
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

                    public void evaluate() {
                        MedicationForm.Medication.this.evaluateFilled();
                    }
                });
            }

            if (component instanceof JTextArea) {
                ((JTextArea) component).getDocument().addDocumentListener(new DocumentListener() {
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

                    public void evaluate() {
                        MedicationForm.Medication.this.evaluateFilled();
                    }
                });
            }

            // Only SELECTED runs the check, so one change of choice runs it once.
            if (component instanceof JComboBox) {
                ((JComboBox) component).addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        this.evaluateFilled();
                });
            }
        }

        /**
         * Detaches this entry's node and attaches it again only if some field has content, so an
         * untouched entry is left out of the data. Combo boxes count from index 1, index 0 meaning
         * no choice. Text is checked untrimmed here, unlike in checkForFilled.
         */
        public void evaluateFilled() {
            // Detaching first keeps the node from being added twice. Example: with every text
            // empty and the unit box at index 3, the node is attached again; with every text empty
            // and both boxes at 0, it stays detached.
            nodes.get(0).removeChild(this.medicationNode);
            for (JComponent singleComponent : this.allComponentsOfMedication) {
                if (singleComponent instanceof JTextField && !((JTextField) singleComponent).getText().isEmpty()) {
                    nodes.get(0).addChild(medicationNode);
                    return;
                }

                if (singleComponent instanceof JComboBox && ((JComboBox) singleComponent).getSelectedIndex() > 0) {
                    nodes.get(0).addChild(medicationNode);
                    return;
                }

                if (singleComponent instanceof JTextArea && !((JTextArea) singleComponent).getText().isEmpty()) {
                    nodes.get(0).addChild(medicationNode);
                    return;
                }
            }
        }

        /**
         * Only the list entry goes; the document or item listener that addComponent attached stays
         * on the component.
         */
        public void removeComponent(JComponent componentToRemove) {
            this.allComponentsOfMedication.remove(componentToRemove);
        }

        public void addAgentItem(MedicationForm.AgentItem agentItem) {
            this.agentItemList.add(agentItem);
        }

        public void removeAgentItem(MedicationForm.AgentItem agentItem) {
            this.agentItemList.remove(agentItem);
        }

        /**
         * Returns the live list, not a copy.
         */
        public ArrayList<MedicationForm.AgentItem> getAgentItems() {
            return agentItemList;
        }

        /**
         * A new list is assigned instead of clearing the old one, so a reference taken earlier
         * still holds the old items.
         */
        public void removeAllAgentItems() {
            this.agentItemList = new ArrayList<>();
        }
    }

    /**
     * Widgets and transmitted values of one agent. The transmitted strings start empty, so
     * addAgent then uses the stored XML values.
     */
    private class AgentItem {
        /**
         * Non-null empty strings, so the isEmpty checks in addAgent need no null test.
         */
        private String transmittedDescription = new String();
        private String transmittedDosageDescription = new String();
        private String transmittedDosageStructured = new String();
        private JPanel panel;
        private JLabel heading;
        private JTextField agentNameTextField;
        /**
         * One-based, rewritten when an earlier agent is removed; the removal question shows it.
         */
        private int position;
        private JButton removeAgentButton;
        private JTextField descriptionTextField;
        private JTextField dosageDescriptionTextField;
        private JTextField dosageStructuredTextField;
        private JLabel descriptionLabel;
        private JLabel dosageDescriptionLabel;
        private JLabel dosageStructuredLabel;
        private boolean pznAgentNameError = false;
        private boolean agentNameRequiredError = false;

        public String getTransmittedDescription() {
            return transmittedDescription;
        }

        public void setTransmittedDescription(String transmittedDescription) {
            this.transmittedDescription = transmittedDescription;
        }

        public String getTransmittedDosageDescription() {
            return transmittedDosageDescription;
        }

        public void setTransmittedDosageDescription(String transmittedDosageDescription) {
            this.transmittedDosageDescription = transmittedDosageDescription;
        }

        public String getTransmittedDosageStructured() {
            return transmittedDosageStructured;
        }

        public void setTransmittedDosageStructured(String transmittedDosageStructured) {
            this.transmittedDosageStructured = transmittedDosageStructured;
        }

        public JPanel getPanel() {
            return panel;
        }

        public void setPanel(JPanel panel) {
            this.panel = panel;
        }

        public JLabel getHeading() {
            return heading;
        }

        public void setHeading(JLabel heading) {
            this.heading = heading;
        }

        public JTextField getAgentNameTextField() {
            return agentNameTextField;
        }

        public void setAgentNameTextField(JTextField agentNameTextField) {
            this.agentNameTextField = agentNameTextField;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public JButton getRemoveAgentButton() {
            return removeAgentButton;
        }

        public void setRemoveAgentButton(JButton removeAgentButton) {
            this.removeAgentButton = removeAgentButton;
        }

        public JTextField getDescriptionTextField() {
            return descriptionTextField;
        }

        public void setDescriptionTextField(JTextField description) {
            this.descriptionTextField = description;
        }

        public JTextField getDosageDescriptionTextField() {
            return dosageDescriptionTextField;
        }

        public void setDosageDescriptionTextField(JTextField dosageDescription) {
            this.dosageDescriptionTextField = dosageDescription;
        }

        public JTextField getDosageStructuredTextField() {
            return dosageStructuredTextField;
        }

        public void setDosageStructuredTextField(JTextField dosageStructured) {
            this.dosageStructuredTextField = dosageStructured;
        }

        public JLabel getDescriptionLabel() {
            return descriptionLabel;
        }

        public void setDescriptionLabel(JLabel descriptionLabel) {
            this.descriptionLabel = descriptionLabel;
        }

        public JLabel getDosageDescriptionLabel() {
            return dosageDescriptionLabel;
        }

        public void setDosageDescriptionLabel(JLabel dosageDescriptionLabel) {
            this.dosageDescriptionLabel = dosageDescriptionLabel;
        }

        public JLabel getDosageStructuredLabel() {
            return dosageStructuredLabel;
        }

        public void setDosageStructuredLabel(JLabel dosageStructuredLabel) {
            this.dosageStructuredLabel = dosageStructuredLabel;
        }

        public boolean getPznAgentNameError() {
            return pznAgentNameError;
        }

        public void setPznAgentNameError(boolean pznAgentNameError) {
            this.pznAgentNameError = pznAgentNameError;
        }

        public boolean getAgentNameRequiredError() {
            return agentNameRequiredError;
        }

        public void setAgentNameRequiredError(boolean agentNameRequiredError) {
            this.agentNameRequiredError = agentNameRequiredError;
        }
    }

    /**
     * Fills a disabled code-system field with a fixed text while the code field is non-blank, and
     * empties it otherwise.
     */
    private class SwitchCodeSystemDocumentListener implements DocumentListener {
        /**
         * Typed as JComponent, but evaluate acts only when it is a JTextField.
         */
        private JComponent codeComponent;
        private String codeSystem;
        private JTextField codeSystemTextField;

        public SwitchCodeSystemDocumentListener(JComponent codeComponent, String codeSystem, JTextField codeSystemTextField) {
            this.codeComponent = codeComponent;
            this.codeSystem = codeSystem;
            this.codeSystemTextField = codeSystemTextField;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        /**
         * Only a JTextField code component is handled. The code-system text is shown while the
         * code field has non-blank content.
         */
        private void evaluate() {
            if (this.codeComponent instanceof JTextField) {
                // Cleared first and refilled: " " leaves the field empty, "123" shows the code
                // system.
                this.codeSystemTextField.setText("");
                if (!((JTextField) this.codeComponent).getText().trim().isEmpty())
                    this.codeSystemTextField.setText(this.codeSystem);
            }
        }
    }

    /**
     * Keeps the navigation label of the current entry in line with its medication name, its first
     * agent or its kind.
     */
    private class MedicationNameDocumentListener implements DocumentListener {
        private JTextField medicationNameTextField;
        private JTextField agentNameTextField;
        /**
         * True for a medication, false for a formulation; it picks the placeholder word when name
         * and agent are blank.
         */
        private boolean isMedicine = true;

        public MedicationNameDocumentListener() { }

        public MedicationNameDocumentListener(JTextField medicationNameTextField, JTextField agentNameTextField) {
            this.medicationNameTextField = medicationNameTextField;
            this.agentNameTextField = agentNameTextField;
        }

        public JTextField getMedicationNameTextField() {
            return medicationNameTextField;
        }

        public void setMedicationNameTextField(JTextField medicationNameTextField) {
            this.medicationNameTextField = medicationNameTextField;
        }

        public JTextField getAgentNameTextField() {
            return agentNameTextField;
        }

        public void setAgentNameTextField(JTextField agentNameTextField) {
            this.agentNameTextField = agentNameTextField;
        }

        public boolean getIsMedicine() {
            return isMedicine;
        }

        public void setIsMedicine(boolean isMedicine) {
            this.isMedicine = isMedicine;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        /**
         * Events are ignored while no entry is current. The label is "(position) " followed by the
         * medication name. If the name is empty, the first agent's name is used when it is
         * non-blank; otherwise "Medikament" or "Rezeptur" is used, depending on the selected kind.
         */
        private void evaluate() {
            if (currentMedication == null)
                return;

            // The entry's text is set from the name first; only the agent branch below replaces
            // it, while the placeholder changes the button label alone.
            currentMedication.setText(this.medicationNameTextField.getText());
            currentMedication.getNavigationButton().setText("(" + currentMedication.getNavigationButtonPosition() + ") " + currentMedication.getText());

            // The name is checked untrimmed, so a name of spaces keeps its label, while the agent
            // name below is trimmed.
            if (!this.medicationNameTextField.getText().isEmpty())
                return;

            // Example: empty name, agent "Y", position 4 gives "(4) Y".
            if (this.agentNameTextField != null && !this.agentNameTextField.getText().trim().isEmpty()) {
                currentMedication.setText(this.agentNameTextField.getText());
                currentMedication.getNavigationButton().setText("(" + currentMedication.getNavigationButtonPosition() + ") " + currentMedication.getText());
                return;
            }

            String text;
            if (this.isMedicine) {
                text = "Medikament";
            } else {
                text = "Rezeptur";
            }

            // Example: empty name, no agent, formulation at position 4 gives "(4) Rezeptur", while
            // the entry's text stays empty.
            currentMedication.getNavigationButton().setText("(" + currentMedication.getNavigationButtonPosition() + ") " + text);
        }
    }

    /**
     * Locks or unlocks the name, agent and dosage form controls depending on whether the PZN is
     * blank; it runs through executeOnUpdate.
     */
    private class DisableMedicationNameTextFieldDocumentListener implements DocumentAdapter {
        private final JTextField listenerPznTextField;
        private final JTextField listenerMedicatioNameTextField;

        public DisableMedicationNameTextFieldDocumentListener(JTextField listenerPznTextField, JTextField listenerMedicatioNameTextField) {
            this.listenerPznTextField = listenerPznTextField;
            this.listenerMedicatioNameTextField = listenerMedicatioNameTextField;
        }

        /**
         * A non-blank PZN locks the name field and, for the current entry, all agent fields, the
         * remove-agent buttons, the add-agent button and the dosage form combo box; an empty PZN
         * unlocks them. The agent part reaches only currentMedication, so the navigation click
         * runs this again once the entry is current.
         */
        public void evaluate() {
            boolean enableFields = true;
            // Blank means empty after trim, so a PZN of spaces does not lock anything.
            if (!this.listenerPznTextField.getText().trim().isEmpty())
                enableFields = false;

            // The name field belongs to this listener's own entry, whichever entry is current.
            this.listenerMedicatioNameTextField.setEnabled(enableFields);

            if (currentMedication != null && currentMedication.getAgentItems() != null) {
                // Agents of the current entry only; other entries are handled when they become
                // current through the navigation click.
                for (MedicationForm.AgentItem agent : currentMedication.getAgentItems()) {
                    agent.getDescriptionTextField().setEnabled(enableFields);
                    agent.getDosageDescriptionTextField().setEnabled(enableFields);
                    agent.getDosageStructuredTextField().setEnabled(enableFields);
                    agent.getRemoveAgentButton().setEnabled(enableFields);
                }
            }

            // The add-agent button is still null while the entry is being built, which is when the
            // first evaluate runs.
            if (currentMedication != null && currentMedication.getAddAgentButton() != null) {
                currentMedication.getAddAgentButton().setEnabled(enableFields);
                // The dosage form box of the current entry is locked together with its add-agent
                // button.
                currentMedication.getDosageFormCodeComboBox().setEnabled(enableFields);
            }
        }

        @Override
        public void executeOnUpdate(DocumentEvent e) {
            this.evaluate();
        }
    }

    /**
     * Validates the PZN format and reports through ErrorList, the form-local errors list and the
     * label colour.
     */
    private class CheckForCorrectPznPatternDocumentListener implements DocumentListener, ValidatingDocumentListenerInterface {
        private JTextField pznTextField;
        private JLabel label;
        /**
         * matches tests the whole text: "0815" passes, "123456789" and "12a" fail, and so does "
         * 123", because the text is not trimmed here.
         */
        private String pattern = "\\d{1,8}";
        private ErrorListItem error = new ErrorListItem();
        /**
         * Identity token in errors; a new Object equals only itself, so contains and remove find
         * exactly this validator's entry.
         */
        private Object errorObject = new Object();

        public CheckForCorrectPznPatternDocumentListener(JTextField pznTextField, JLabel label, String errorField, String errorMessage) {
            this.pznTextField = pznTextField;
            this.label = label;
            this.error.setFieldName(errorField);
            this.error.setMessage(errorMessage);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        /**
         * Each validator owns one error item and one identity object. It therefore adds at most
         * one entry to ErrorList and to errors, and it removes exactly its own.
         */
        @Override
        public void evaluate() {
            // The colour is reset first and turns red again below only if the value still fails.
            this.label.setForeground(null);

            if (ErrorList.has(this.error))
                ErrorList.remove(this.error);

            if (errors.contains(errorObject))
                errors.remove(errorObject);

            // Blank text is valid; otherwise the whole text must be 1 to 8 digits.
            if (!this.pznTextField.getText().trim().isEmpty() && !this.pznTextField.getText().matches(this.pattern)) {
                this.label.setForeground(Color.RED);
                ErrorList.add(this.error);
                errors.add(errorObject);
            }

            evaluateSidebarButtonColor();
        }

        @Override
        public void removeAllErrors() {
            // ErrorList and the label colour are left alone; the remove handler clears ErrorList
            // separately.
            if (errors.contains(errorObject))
                errors.remove(errorObject);
        }
    }

    private class CheckForCorrectDosingSchemePatternDocumentListener implements DocumentListener, ValidatingDocumentListenerInterface {
        private JTextField dosageSchemeTextField;
        private JLabel label;
        /**
         * Captured when the validator is built and final, so it refers to the entry it belongs to
         * even after currentMedication changes.
         */
        private final MedicationForm.Medication medication = currentMedication;
        /**
         * Base name; evaluate appends the entry's current position each time.
         */
        private String errorField;
        /**
         * Accepted values: whole numbers 1 to 9999 without a leading zero, comma decimals such as
         * "12,5", "0,5" or "2,25", and the fractions 1/8, 1/2, 2/3, 1/3, 1/4 and 3/4. "0", "0.5",
         * "1,234" and "10,25" fail, because two integer digits allow only one decimal. matches()
         * tests the whole text.
         */
        private String pattern = "([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1\\/8|1\\/2|2\\/3|1\\/3|1\\/4|3\\/4";
        private ErrorListItem error = new ErrorListItem();
        private Object errorObject = new Object();

        public CheckForCorrectDosingSchemePatternDocumentListener(JTextField dosageSchemeTextField, JLabel label, String errorField, String errorMessage) {
            this.dosageSchemeTextField = dosageSchemeTextField;
            this.label = label;
            this.errorField = errorField;
            this.error.setFieldName(errorField + " (Medikation " + this.medication.getNavigationButtonPosition() + ")");
            this.error.setMessage(errorMessage);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void evaluate() {
            this.label.setForeground(null);

            if (ErrorList.has(this.error))
                ErrorList.remove(this.error);

            if (errors.contains(errorObject))
                errors.remove(errorObject);

            // Example: after entry 3 becomes entry 2, the next evaluate reports "Dosierschema
            // abends (Medikation 2)".
            this.error.setFieldName(this.errorField + " (Medikation " + this.medication.getNavigationButtonPosition() + ")");
            // Blank is valid; otherwise the untrimmed text must match, so "1 " fails.
            if (!this.dosageSchemeTextField.getText().trim().isEmpty() && !this.dosageSchemeTextField.getText().matches(this.pattern)) {
                this.label.setForeground(Color.RED);
                ErrorList.add(this.error);
                errors.add(errorObject);
            }

            evaluateSidebarButtonColor();
        }

        @Override
        public void removeAllErrors() {
            // As in the PZN validator, ErrorList and the label are left alone.
            if (errors.contains(errorObject))
                errors.remove(errorObject);
        }
    }

    /**
     * Flags an entry that has a PZN but no agent. It listens to the agent description fields and
     * is run again whenever agents are replaced or removed.
     */
    private class CheckForAgentsDocumentListener implements DocumentListener, ValidatingDocumentListenerInterface {
        private JTextField pznTextField;
        /**
         * Captured at construction, so the agent count and position are read from this validator's
         * own entry.
         */
        private final MedicationForm.Medication medication = currentMedication;
        private JLabel label;
        private ErrorListItem error = new ErrorListItem();
        private Object errorObject = new Object();

        public CheckForAgentsDocumentListener(JTextField pznTextField, JLabel label) {
            this.pznTextField = pznTextField;
            this.label = label;
            // Reads currentMedication in the constructor, so an instance can only be created while
            // an entry is current; with none current this throws a NullPointerException.
            this.error.setFieldName("Wirkstoffe (Medikation " + currentMedication.getNavigationButtonPosition() + ")");
            this.error.setMessage("Wenn eine PZN eingetragen wird, muss auch mindestens ein Wirkstoff angegeben werden.");
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void evaluate() {
            this.label.setForeground(null);

            if (ErrorList.has(this.error))
                ErrorList.remove(this.error);

            if (errors.contains(errorObject))
                errors.remove(errorObject);

            // The error stands for a PZN without any agent. The agent count and the entry number
            // are read from the entry this validator was created for.
            this.error.setFieldName("Wirkstoffe (Medikation " + this.medication.getNavigationButtonPosition() + ")");
            // Example: PZN "12345" with no agent raises the error; once an agent exists, the next
            // evaluate clears it.
            if (!this.pznTextField.getText().trim().isEmpty() && (this.medication.getAgentsCount() < 1)) {
                this.label.setForeground(Color.RED);
                ErrorList.add(this.error);
                errors.add(errorObject);
            }

            evaluateSidebarButtonColor();
        }

        @Override
        public void removeAllErrors() {
            // Only the form-local entry is removed.
            if (errors.contains(errorObject))
                errors.remove(errorObject);
        }
    }

    /**
     * Stateless bridge from document events to checkForFilled.
     */
    private class IsFilledDocumentListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            // Each document change, including each typed character, runs the full scan over
            // allComponents.
            checkForFilled();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            checkForFilled();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            checkForFilled();
        }
    }

    private class IsFilledListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent event) {
            // Only SELECTED is handled so one change of choice runs the check once, not also for
            // the DESELECTED event of the old item.
            if (event.getStateChange() == ItemEvent.SELECTED)
                checkForFilled();
        }
    }

    /**
     * Makes two groups of text fields exclusive: text in any source field disables and clears
     * every destination field.
     */
    private class SwitchCodeTextFieldDocumentListener implements DocumentListener {
        /**
         * Fields whose non-blank text locks the other group.
         */
        private final ArrayList<JTextField> sourceTextFields;
        /**
         * Fields enabled, or disabled and cleared, by this listener.
         */
        private final ArrayList<JTextField> destinationTextFields;

        public SwitchCodeTextFieldDocumentListener(ArrayList<JTextField> sourceTextFields, ArrayList<JTextField> destinationTextFields) {
            this.sourceTextFields = sourceTextFields;
            this.destinationTextFields = destinationTextFields;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        /**
         * Destinations are enabled first, then disabled and cleared as soon as any source has
         * non-blank text, so free text and structured values never coexist. A destination must
         * never be a field whose own document triggered this call: changing a document from inside
         * its own listener throws IllegalStateException.
         */
        private void evaluate() {
            for (JTextField textField : this.destinationTextFields)
                textField.setEnabled(true);

            for (JTextField textField : this.sourceTextFields) {
                if (textField.getText().trim().isEmpty())
                    continue;

                for (JTextField destinationTextField : this.destinationTextFields) {
                    destinationTextField.setEnabled(false);
                    destinationTextField.setText("");
                }

                // One non-blank source is enough, so the scan stops there.
                break;
            }
        }
    }

    /**
     * Makes a free-text field and a code combo box exclusive, from the text side.
     */
    private class SwitchCodeComboBoxDocumentListener implements DocumentListener {
        private final JTextField sourceTextField;
        private final JComboBox destinationComboBox;

        public SwitchCodeComboBoxDocumentListener(JTextField sourceTextField, JComboBox destinationComboBox) {
            this.sourceTextField = sourceTextField;
            this.destinationComboBox = destinationComboBox;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            this.evaluate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            this.evaluate();
        }

        /**
         * Any non-blank text disables the combo box and resets it to index 0, which the rest of
         * the form treats as no choice.
         */
        private void evaluate() {
            // Example: typing "X" disables the box and resets it to index 0; deleting the text
            // enables it again, still at index 0.
            if (!this.sourceTextField.getText().trim().isEmpty()) {
                this.destinationComboBox.setEnabled(false);
                // Resetting to index 0 fires the box's item listeners from inside this document
                // event; the reverse listener then only enables the text field and leaves its text
                // alone, so the document is not changed during its own notification.
                this.destinationComboBox.setSelectedIndex(0);
            } else {
                this.destinationComboBox.setEnabled(true);
            }
        }
    }

    /**
     * Makes a code combo box and a free-text field exclusive, from the combo box side.
     */
    private class SwitchCodeTextFieldItemListener implements ItemListener {
        private final JComboBox sourceComboBox;
        private final JTextField destinationTextField;

        public SwitchCodeTextFieldItemListener(JComboBox sourceComboBox, JTextField destinationTextField) {
            this.sourceComboBox = sourceComboBox;
            this.destinationTextField = destinationTextField;
        }

        @Override
        public void itemStateChanged(ItemEvent event) {
            // Only SELECTED is handled because a change of choice also fires DESELECTED for the
            // old item.
            if (event.getStateChange() == ItemEvent.SELECTED)
                this.evaluate();
        }

        /**
         * A choice above index 0 disables and clears the free-text field; index 0 enables it
         * again.
         */
        private void evaluate() {
            // Example: choosing index 2 clears and disables the text field; going back to index 0
            // enables it again, still empty.
            if (this.sourceComboBox.getSelectedIndex() > 0) {
                this.destinationTextField.setEnabled(false);
                this.destinationTextField.setText("");
            } else {
                this.destinationTextField.setEnabled(true);
            }
        }
    }

    /**
     * The sidebar button is bold, and bold italic as soon as any field of any entry has non-blank
     * text or any combo box has a choice above index 0. Font.ITALIC + Font.BOLD is style 3, with
     * both bits set.
     */
    private void checkForFilled() {
        // Reset to plain bold first, so the italic style goes away once every field is empty
        // again.
        this.sidebarButton.setFont(this.sidebarButton.getFont().deriveFont(Font.BOLD));

        // Stops at the first filled field, so at most one italic font is derived per call.
        for (JComponent component : this.allComponents) {
            if (component instanceof JTextField && !((JTextField) component).getText().trim().isEmpty()) {
                this.sidebarButton.setFont(this.sidebarButton.getFont().deriveFont(Font.ITALIC + Font.BOLD));
                break;
            }

            if (component instanceof JTextArea && !((JTextArea) component).getText().trim().isEmpty()) {
                this.sidebarButton.setFont(this.sidebarButton.getFont().deriveFont(Font.ITALIC + Font.BOLD));
                break;
            }

            if (component instanceof JComboBox && ((JComboBox) component).getSelectedIndex() > 0) {
                this.sidebarButton.setFont(this.sidebarButton.getFont().deriveFont(Font.ITALIC + Font.BOLD));
                break;
            }
        }
    }

    /**
     * Walks the whole component tree below childComponent, depth first.
     */
    private void addCallTransmissionButtonFocusListenerToAllComponents(JComponent childComponent, JButton transmissionButton) {
        // getComponents returns only direct children; the recursion reaches the deeper levels.
        for (Component component : childComponent.getComponents()) {
            // Children that are not JComponents are skipped and not descended into.
            if (component instanceof JComponent) {
                ((JComponent) component).addFocusListener(new MedicationForm.CallTransmissionButtonFocusListener(transmissionButton));
                this.addCallTransmissionButtonFocusListenerToAllComponents((JComponent) component, transmissionButton);
            }
        }
    }

    private class CallTransmissionButtonFocusListener implements FocusListener {
        /**
         * The same key listener instance is added on focus gain and removed on focus loss.
         */
        private final KeyListener keyListener;

        public CallTransmissionButtonFocusListener(JButton transmissionButton) {
            this.keyListener = new MedicationForm.CallTransmissionButtonKeyListener(transmissionButton);
        }

        /**
         * The key listener is attached only while the component has focus, so F6 acts only in the
         * focused component.
         */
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

        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Every component of an entry carries two such listeners while focused, one per
            // transmission button; the first to see F6 consumes it and the second then skips it.
            if (e.getKeyCode() == KeyEvent.VK_F6 && !e.isConsumed()) {
                // Consumed before the click so the other transmission listener sees the key as
                // already used.
                e.consume();
                this.transmissionButton.doClick();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {

        }
    }

    /**
     * Data behind one selectable transmission row. toString returns the date text as received.
     */
    private class TransmittedMedicationData {
        /**
         * Expected as "day.month.year" and parsed by getDateTimestamp.
         */
        private String date = null;
        private String description = null;
        /**
         * Null means no lookup result; the selection code then fills the free-text form field
         * instead of the combo box.
         */
        private String dosageFormCode = null;
        /**
         * Pairs of description and strength, in that order.
         */
        private ArrayList<String[]> agents = new ArrayList<>();

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDosageFormCode() {
            return dosageFormCode;
        }

        public void setDosageFormCode(String dosageFormCode) {
            this.dosageFormCode = dosageFormCode;
        }

        public ArrayList<String[]> getAgents() {
            return agents;
        }

        public void setAgents(ArrayList<String[]> agents) {
            this.agents = agents;
        }

        public long getDateTimestamp() {
            String[] dateParts = this.date.split("\\.");
            // The date must be "day.month.year" with three numeric parts. It becomes midnight of
            // that day in the system zone, in epoch seconds. Fewer parts or a non-numeric part
            // throw ArrayIndexOutOfBoundsException or NumberFormatException inside the filter or
            // the sort of the transmission handlers.
            return LocalDateTime.of(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0]), 0, 0).atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
        }

        @Override
        public String toString() {
            return this.date;
        }
    }

    /**
     * Contract of the entries in validators: evaluate checks again and updates ErrorList and
     * errors, while removeAllErrors drops only the form-local entry.
     */
    private interface ValidatingDocumentListenerInterface {
        public void evaluate();
        public void removeAllErrors();
    }

    /**
     * Runs every registered validator again so that ErrorList, errors and the label colours match
     * the current field contents.
     */
    @Override
    public boolean validateFields(boolean initial) {
        // Each validator removes and re-adds only its own entries, so running them twice leaves
        // the same state.
        for (MedicationForm.ValidatingDocumentListenerInterface validator : this.validators)
            validator.evaluate();

        // The result is false whatever the validators found; their outcome reaches others through
        // ErrorList, errors and the label colours.
        return false;
    }
}
