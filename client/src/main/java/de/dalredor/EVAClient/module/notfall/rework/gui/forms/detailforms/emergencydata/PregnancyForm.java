/*
 * Builds the Swing form for the pregnancy part of the emergency data set. A "keine Angabe"/"ja"
 * radio pair decides whether a bordered panel is shown; that panel holds a calculated due-date
 * chooser and a filler panel for further data. On construction the form reads existing values from
 * the loaded dom4j document under Besondere_Hinweise/Schwangerschaft, presets the radios and the
 * date, and attaches a Schwangerschaft DataTransferObject under the first node of the given list.
 * Each switch of the radios sets the child flag node to "1" or "0" and adds or removes the
 * due-date node, the validator and the filled-check registration. It then calls
 * NodeService.addNodeToSort and revalidates the sidebar.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;
import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * The whole form is assembled inside init(), so every component, node and listener exists once the
 * constructor returns.
 */
@SuppressWarnings ("serial")
public class PregnancyForm extends Form
{
    // Visible only while "ja" is selected; it is also the container that the focus listeners
    // highlight.
    private JPanel pregnancyBorderPanel;
    private JDateChooser calculatedBirthDateChooser;
    private JRadioButton yesRadioButton;
    private JRadioButton notStatedRadioButton;

    // Parent node attached under nodes.get(0); the flag node always sits under it, and the
    // due-date node sits under it only while "ja" is selected.
    private DataTransferObject pregnancyNode;
    private DataTransferObject calculatedBirthNode;
    // Carries the same element name as its parent and holds the flag: a JLabel "1" for "ja" or "0"
    // for "keine Angabe".
    private DataTransferObject pregnancyChildNode;

    // The nodes list must contain at least one element, because init() attaches the pregnancy node
    // to nodes.get(0) and would throw on an empty list.
    public PregnancyForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar,
                         JideButton sidebarButton)
    {
        super(evaClient, document, nodes, sidebar, sidebarButton);
        this.setID(Sidebar.PREGNANCY_FORM);
        this.init();
        this.revalidate();
    }

    private void init()
    {
        // One listener instance is shared by the container, by every DataTransferObject created
        // here, by the date field and by the filler panel, so all of them feed the same validation
        // decision.
        DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
        this.initializeNewContainer(decideValidationDocumentListener, false);

        JPanel mainContainer = new JPanel();
        BoxLayout mainContainerBoxLayout = new BoxLayout(mainContainer, BoxLayout.Y_AXIS);
        mainContainer.setLayout(mainContainerBoxLayout);
        this.add(mainContainer);

        JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainContainer.add(headingContainer);

        JLabel heading = new JLabel("<html><b>Schwangerschaft</b></html>");
        headingContainer.add(heading);

        JPanel radioButtonsContainer = new JPanel();
        BoxLayout radioButtonsContainerBoxLayout = new BoxLayout(radioButtonsContainer, BoxLayout.Y_AXIS);
        radioButtonsContainer.setLayout(radioButtonsContainerBoxLayout);
        headingContainer.add(radioButtonsContainer);

        /*
         * The two radio-buttons which control if the form is shown or not
         */
        ButtonGroup radioButtonGroup = new ButtonGroup();

        // "keine Angabe" starts selected, so a missing or unreadable stored value leaves the form
        // in its hidden state; the ButtonGroup keeps exactly one button selected.
        this.notStatedRadioButton = new JRadioButton("keine Angabe");
        this.notStatedRadioButton.setSelected(true);
        radioButtonGroup.add(this.notStatedRadioButton);
        radioButtonsContainer.add(this.notStatedRadioButton);

        this.yesRadioButton = new JRadioButton("ja");
        this.yesRadioButton.setSelected(false);
        radioButtonGroup.add(this.yesRadioButton);
        radioButtonsContainer.add(this.yesRadioButton);

        JPanel selectionContainer = new JPanel();
        BoxLayout selectionBoxLayout = new BoxLayout(selectionContainer, BoxLayout.Y_AXIS);
        selectionContainer.setLayout(selectionBoxLayout);
        headingContainer.add(selectionContainer);

        /*
         * The main panel which is hidden unless "ja" is selected
         */
        this.pregnancyBorderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        BoxLayout pregnancyBorderPanelBoxLayout = new BoxLayout(this.pregnancyBorderPanel, BoxLayout.Y_AXIS);
        this.pregnancyBorderPanel.setLayout(pregnancyBorderPanelBoxLayout);
        this.pregnancyBorderPanel.setBorder(BorderFactory.createEtchedBorder());
        mainContainer.add(this.pregnancyBorderPanel);

        /*
         * Wrapper panel which adds a margin between the content and the border
         */
        JPanel pregnancyWrapper = new JPanel();
        BoxLayout pregnancyWrapperBoxLayout = new BoxLayout(pregnancyWrapper, BoxLayout.Y_AXIS);
        pregnancyWrapper.setLayout(pregnancyWrapperBoxLayout);
        pregnancyWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.pregnancyBorderPanel.add(pregnancyWrapper);

        /*
         * Read the existing data from the loaded document, if there is one
         */
        Node specialInformationXmlNode = null;
        // A null document, as for a new record, leaves every value read below null, so the
        // defaults apply.
        if (document != null)
            specialInformationXmlNode = document.selectSingleNode(".//Besondere_Hinweise");
        Node pregnancyXmlNode = null;
        if (specialInformationXmlNode != null)
            pregnancyXmlNode = specialInformationXmlNode.selectSingleNode(".//Schwangerschaft");
        // Searches for a Schwangerschaft element nested below the outer Schwangerschaft element;
        // for example, <Schwangerschaft><Schwangerschaft>1</Schwangerschaft>...</Schwangerschaft>
        // yields "1". If either element is missing, the result is null.
        String pregnant = pregnancyXmlNode == null ? null
                                                   : (pregnancyXmlNode.selectSingleNode(".//Schwangerschaft") != null
                                                                                                                     ? pregnancyXmlNode
                                                                                                                       .selectSingleNode(
                                                                                                                                         ".//Schwangerschaft")
                                                                                                                       .getStringValue()
                                                                                                                     : null);

        /*
         * Set the correct value for the radio-buttons
         */
        if (pregnant != null && pregnant.equals("1"))
        {
            // Only the exact string "1" switches to "ja"; "0", an empty value or any other text
            // keeps "keine Angabe".
            this.notStatedRadioButton.setSelected(false);
            this.yesRadioButton.setSelected(true);
        }

        /*
         * Add the pregnancy node
         */
        pregnancyNode = new DataTransferObject("ns2:Schwangerschaft", decideValidationDocumentListener, this);
        // The parent node is attached immediately, whatever the selection; the flag child is
        // attached further down, after the filler panel has been built.
        nodes.get(0).addChild(pregnancyNode);

        pregnancyChildNode = new DataTransferObject("ns2:Schwangerschaft", decideValidationDocumentListener, this);

        /*
         * The date-chooser for the calculated birth date
         */
        JPanel calculatedBirthContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pregnancyWrapper.add(calculatedBirthContainer);

        // The stored due date is read the same way and is expected in yyyy-MM-dd form, matching
        // the parsers below.
        String calculatedBirthFromXml = pregnancyXmlNode == null ? null
                                                                 : (pregnancyXmlNode.selectSingleNode(".//Entbindungstermin_Errechnet") != null
                                                                                                                                                 ? pregnancyXmlNode
                                                                                                                                                   .selectSingleNode(
                                                                                                                                                                     ".//Entbindungstermin_Errechnet")
                                                                                                                                                   .getStringValue()
                                                                                                                                                 : null);

        JLabel calculatedBirthLabel = new JLabel("<html><b>Errechneter Entbindungstermin:</b></html>");
        calculatedBirthContainer.add(calculatedBirthLabel);

        this.calculatedBirthDateChooser = new JDateChooser();
        // Focus on either the calendar button or the text field highlights the bordered panel.
        this.calculatedBirthDateChooser.getCalendarButton().addFocusListener(new HighlightContainerFocusListener(pregnancyBorderPanel));

        // Assumes the chooser's editor component is a JTextField. Filled-check and validator
        // registrations are tied to this field rather than to the chooser itself.
        JTextField dateChooserTextField = (JTextField) this.calculatedBirthDateChooser.getDateEditor().getUiComponent();
        // The text field is registered for validation decisions; the filled-check registration
        // happens here only for "ja", otherwise the yes listener adds it later.
        if (this.yesRadioButton.isSelected())
            this.publishComponentForIsFilled(dateChooserTextField);
        decideValidationDocumentListener.addComponent(dateChooserTextField, null);

        dateChooserTextField.addFocusListener(new HighlightContainerFocusListener(pregnancyBorderPanel));

        // Width is the pixel width of "  88.88.8888  " in the form's font plus the calendar
        // button's preferred width, enough to show a DD.MM.YYYY date with padding.
        int calculatedBirthDateWidth = this.getFontMetrics(this.getFont()).stringWidth("  88.88.8888  ")
                                       + this.calculatedBirthDateChooser.getCalendarButton().getPreferredSize().width;
        this.calculatedBirthDateChooser.setPreferredSize(new Dimension(calculatedBirthDateWidth,
                                                                       this.calculatedBirthDateChooser.getPreferredSize().height));
        // The minimum size is set to the same width so the layout cannot squeeze the field
        // narrower than a full date.
        this.calculatedBirthDateChooser.setMinimumSize(new Dimension(calculatedBirthDateWidth,
                                                                     this.calculatedBirthDateChooser.getPreferredSize().height));
        calculatedBirthContainer.add(this.calculatedBirthDateChooser);

        /*
         * Set the date if it is available
         */
        if (calculatedBirthFromXml != null)
        {
            // The raw stored text is written first; if parsing fails, that text stays in the field
            // and a warning is logged, and if it succeeds, setDate replaces it with the chooser's
            // formatted date.
            dateChooserTextField.setText(calculatedBirthFromXml);
            try
            {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing, and parse(String) does not need to consume the whole string.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = simpleDateFormat.parse(calculatedBirthFromXml);
                this.calculatedBirthDateChooser.setDate(date);
            } catch (ParseException e)
            {
                TILog.getInstance().writeToLog("WARN",
                                               "Errechneter Entbindungstermin konnte für den Notfalldatensatz nicht gelesen werden",
                                               e.getMessage(), false);
            }
        }

        this.calculatedBirthNode = new DataTransferObject("ns2:Entbindungstermin_Errechnet",
                                                          decideValidationDocumentListener,
                                                          this);
        // Binding the chooser as the form element is how this node obtains its value.
        this.calculatedBirthNode.setFormElement(this.calculatedBirthDateChooser);

        /*
         * Validator for the field
         */
        DateValidator dateValidator = this.new DateValidator("Errechneter Entbindungstermin",
                                                             "Bitte tragen Sie ein korrektes Datum im Format DD.MM.YYYY für das Datum ein.");
        dateValidator.setDateChooser(this.calculatedBirthDateChooser);
        dateValidator.addLabelOfField(calculatedBirthLabel);
        // The validator is published now only when the record loads as "ja"; otherwise the yes
        // listener publishes it on the first switch.
        if (this.yesRadioButton.isSelected())
            this.publishValidatorForTextField(dateChooserTextField, calculatedBirthLabel, dateValidator);

        /*
         * Filler panel for the further pregnancy data
         */
        ArrayList<DataTransferObject> fillerNodes = new ArrayList<DataTransferObject>();
        fillerNodes.add(pregnancyNode);
        FillerPanel fillerPanel = new FillerPanel(evaClient,
                                                  document,
                                                  fillerNodes,
                                                  sidebarButton,
                                                  sidebar,
                                                  pregnancyXmlNode,
                                                  this,
                                                  decideValidationDocumentListener);
        pregnancyWrapper.add(fillerPanel);
        // The focus container is set before build() so that the components created during build
        // highlight the bordered panel.
        fillerPanel.setFocusContainer(pregnancyBorderPanel);

        fillerPanel.build();

        /*
         * Display a message if the calculated date of birth is in the past
         */
        SimpleDateFormat calculatedBirthFromXmlSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date calculatedBirthFromXmlDate = null;
        try
        {
            if (calculatedBirthFromXml != null)
            {
                calculatedBirthFromXmlDate = calculatedBirthFromXmlSimpleDateFormat.parse(calculatedBirthFromXml);
            }
        } catch (ParseException e)
        {}
        Date now = new Date();
        // Truncating the current time to 00:00:00.000 gives the start of today in the default time
        // zone.
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.setTime(now);
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        // The parser yields midnight at the start of the stored day, so it is compared with the
        // start of today and a due date equal to today does not count as past.
        if (calculatedBirthFromXmlDate != null && calculatedBirthFromXmlDate.getTime() < startOfToday.getTimeInMillis())
        {
            String message = "Der errechnete Entbindungstermin liegt in der Vergangenheit. Bitte aktualisieren Sie die Notfalldaten.";
            // The notice is shown during construction, before the form is displayed.
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Notfalldatenmanagement", "Hinweis", message);
        }

        /*
         * Hide the form and add the nodes according to the current selection
         */
        this.pregnancyBorderPanel.setVisible(false);
        this.pregnancyNode.addChild(pregnancyChildNode);
        if (yesRadioButton.isSelected())
        {
            /*
             * If the yes-button is selected, we need to show the form and to add nodes
             */
            this.pregnancyBorderPanel.setVisible(true);
            this.pregnancyChildNode.setFormElement(new JLabel("1"));
            this.pregnancyNode.addChild(calculatedBirthNode);
        } else
        {
            /*
             * If we are here, the no preference has been selected
             */
            this.pregnancyChildNode.setFormElement(new JLabel("0"));
            // For "keine Angabe", the filler panel's nodes are removed so they do not stay
            // attached under the pregnancy node.
            fillerPanel.removeFillerNode();
        }

        /*
         * Listener for the yes-button
         */
        this.yesRadioButton.addItemListener(e ->
        {
            // Item listeners fire for both SELECTED and DESELECTED; only SELECTED is handled here,
            // so each switch runs just the body of the newly selected button.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                /*
                 * If yes is selected, we need to show the form and add nodes
                 */
                this.pregnancyBorderPanel.setVisible(true);
                this.pregnancyChildNode.setFormElement(new JLabel("1"));
                this.pregnancyNode.addChild(this.calculatedBirthNode);
                // These guards stop a second registration when the validator or the filled check
                // was already published in init() or by an earlier switch to "ja".
                if (!this.hasFieldToValidate(dateValidator))
                    this.publishValidatorForTextField(dateChooserTextField, calculatedBirthLabel, dateValidator);
                if (!this.hasComponentForIsFilled(dateChooserTextField))
                    this.publishComponentForIsFilled(dateChooserTextField);

                // Restores the filler content that removeFillerNode took away on an earlier switch
                // to "keine Angabe".
                fillerPanel.renderData();

                // Re-registers the parent node after its children changed, then lets the sidebar
                // recompute the emergency-data field state.
                NodeService.addNodeToSort(this.pregnancyNode);
                this.sidebar.revalidateEmergencyDataFormFields();
            }
        });

        /*
         * Listener for the not-stated-button
         */
        this.notStatedRadioButton.addItemListener(e ->
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                /*
                 * If no preference is selected, we need to hide the form and remove or empty all nodes
                 */
                this.pregnancyBorderPanel.setVisible(false);
                this.pregnancyNode.removeChild(this.calculatedBirthNode);
                this.pregnancyChildNode.setFormElement(new JLabel("0"));
                // The validator is withdrawn so that an empty due date no longer counts as an
                // error while the section is hidden.
                if (this.hasFieldToValidate(dateValidator))
                    this.removeFieldToValidate(dateValidator);

                fillerPanel.removeFillerNode();

                NodeService.addNodeToSort(this.pregnancyNode);
                if (this.hasComponentForIsFilled(dateChooserTextField))
                    this.removeComponentForIsFilled(dateChooserTextField);
                // Empties the shared ErrorList before the sidebar revalidates, so error entries
                // raised while "ja" was selected disappear with the hidden section.
                ErrorList.clear();
                this.sidebar.revalidateEmergencyDataFormFields();
            }
        });

        // Registers the parent node once for the initial state; each listener registers it again
        // after every switch.
        NodeService.addNodeToSort(this.pregnancyNode);
    }

    // Flags an empty due date. setDateChooser and addLabelOfField must be called before evaluate
    // or removeFromErrorList, which use both without a null check. evaluate returns true when the
    // field is in error: an empty chooser gives a null date, so the item is added, the label turns
    // red and the result is true.
    private class DateValidator implements ValidatorInterface
    {

        private JDateChooser dateChooser;
        private JLabel labelOfField;
        private final String fieldName;
        private final String message;

        /**
         * Created lazily and reused for the validator's whole lifetime, so the ErrorList.has and
         * remove calls always refer to the same entry.
         */
        private ErrorListItem error = null;

        public void setDateChooser(JDateChooser dateChooser)
        {
            this.dateChooser = dateChooser;
        }

        public DateValidator(String fieldName, String message)
        {
            this.message = message;
            this.fieldName = fieldName;
        }

        @Override
        public boolean evaluate(JComponent fieldToEvaluate)
        {
            if (this.error == null)
            {
                this.error = new ErrorListItem();
            }
            Date date = this.dateChooser.getDate();
            if (date == null)
            {
                // The has() check prevents duplicate entries when evaluate runs repeatedly on a
                // still-empty field.
                if (!ErrorList.has(this.error))
                {
                    ErrorList.add(this.error);
                }
                // Name and message are set on the entry each time it is found in error, after it
                // has been placed in the list.
                this.error.setFieldName(this.fieldName);
                this.error.setMessage(this.message);
                this.labelOfField.setForeground(Color.RED);
                return true;
            }
            if (ErrorList.has(this.error))
            {
                ErrorList.remove(this.error);
            }
            // A null foreground makes the label inherit its parent's color again, undoing the red
            // error marking.
            this.labelOfField.setForeground(null);
            return false;
        }

        @Override
        public void setEnabled(boolean enabled)
        {}

        @Override
        public void addLabelOfField(JLabel labelOfField)
        {
            this.labelOfField = labelOfField;
        }

        @Override
        public JLabel getLabelOfField()
        {
            return this.labelOfField;
        }

        @Override
        public void removeFromErrorList()
        {
            // Withdraws this validator's entry and resets the label, without re-evaluating the
            // date.
            if (ErrorList.has(this.error))
            {
                ErrorList.remove(this.error);
            }
            this.labelOfField.setForeground(null);
        }

    }

    // Focus starts on "keine Angabe", which exists in every state of the form, whereas the date
    // field may be hidden.
    public void setFocus()
    {
        this.notStatedRadioButton.requestFocusInWindow();
    }
}
