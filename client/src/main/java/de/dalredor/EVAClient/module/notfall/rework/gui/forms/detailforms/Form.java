/*
 * Base panel for the sidebar's detail forms: it builds label-plus-input rows in a GridBagLayout
 * and wires each input to a data node, to focus and key helpers, and to validation. Each row
 * helper creates a DataTransferObject child under the given parent node and links it to the new
 * field. It also registers the field in the shared collections that later checks read:
 * allTextFields for evaluateFilled, textFieldsToValidate for validateFields, and the current
 * DecideValidationDocumentListener container. Subclasses call initializeNewContainer before adding
 * a group's rows, so those rows join that container. Document edits then re-run the filled check
 * and validation, which set the sidebar button's font, colour and focus listener.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners.ErrorFocusListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners.RegularFocusListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners.SidebarButtonChangeListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.EvaluatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidateDocumentListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;

// Die Oberklasse der Panels, die die Elemente eines Formulars der Sidebar beinhalten.
// Darunter zählt auch Code zum Funktionieren der TextFields, TextAreas, etc.
public class Form extends JPanel {
    /**
     * In the shown code this is read only for getFontSizeFactor when row widths are scaled.
     */
    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;
    /**
     * The initializer is always replaced by the list passed to the constructor.
     */
    protected ArrayList<DataTransferObject> nodes = new ArrayList<>();
    protected Document document;

    // Soll das Formular geändert werden können?
    private boolean textFieldsAreEditable = true;
    /**
     * Read only by addGridBagRowArea. The text field flag above is read by the two text field row
     * helpers. Both flags take effect only for rows created after they are set.
     */
    private boolean textAreasAreEditable = true;

    // Soll das Formular beim Check, ob es befüllt ist, ignoriert werden?
    private boolean excludeFromEvaluation = false;

    // Ist dieses Formular befüllt?
    private boolean filled = false;

    // Der in der Sidebar dieses Formulars enhaltene Knopf.
    protected JideButton sidebarButton;

    // Objekt, das alle Defaultvalidatoren auf eine Side sammelt.
    private final HashMap<ValidatorInterface, JComponent> textFieldsToValidate = new HashMap<>();
    /**
     * Components that evaluateFilled scans. Through publishComponentForIsFilled this can also hold
     * JTextAreas and JComboBoxes, not only JTextFields.
     */
    private final ArrayList<JComponent> allTextFields = new ArrayList<>();

    // Alle in diesem Formular enthaltenen TextAreas
    private final ArrayList<JComponent> allTextAreas = new ArrayList<>();

    // Soll das Formular durch Validierung rot gefärbt werden?
    private boolean error = false;

    // Soll das Formular auf den eingestellten Wert für den Textgrößenfaktor achten?
    private boolean respectFontSizeFactor = true;

    /**
     * Zero leaves the label at its natural width. A positive value is multiplied by the font size
     * factor in each row helper.
     */
    private int labelColumnWidth = 0;
    /**
     * A positive value is used as the input width unscaled. Zero makes the row helpers fall back
     * to 200 times the font size factor.
     */
    private int textFieldColumnWidth = 0;

    // Das zu zuletzt fokussierte Element.
    protected JComponent currentlyFocusedComponent = new JLabel();

    /**
     * The container that newly created rows join. It stays null until initializeNewContainer is
     * first called, and while it is null the rows skip container-based validator switching.
     */
    private DecideValidationDocumentListener decideValidationDocumentListener;
    /**
     * Every distinct container registered through initializeNewContainer.
     * decideWhichFieldsToValidate evaluates each one in order.
     */
    private final ArrayList<DecideValidationDocumentListener> decideValidationDocumentListeners = new ArrayList<>();

    // Die ID des Formulars, die von den Unterklassen gesetzt wird.
    private int ID = 0;
    /**
     * When true, the row helpers swap the two forms involved. The new node is owned by this panel,
     * while validation reports to the form argument.
     */
    private boolean isFillerPanel = false;

    // Konstruktor
    public Form(EVAClientInterface evaClient, Document document, ArrayList<DataTransferObject> nodes, Sidebar sidebar, JideButton sidebarButton) {
        this.evaClient = evaClient;
        this.document = document;
        this.nodes = nodes;
        this.sidebar = sidebar;
        this.sidebarButton = sidebarButton;
        // The default is BorderLayout, so subclasses place their GridBag content panel into one of
        // its regions.
        setLayout(new BorderLayout());
    }

    // Getter und Setter
    public Sidebar getSidebar() {
        return sidebar;
    }

    protected void setID(int ID) {
        this.ID = ID;
    }

    public int getID() {
        return ID;
    }

    public boolean getIsFilled() {
        return filled;
    }

    protected void setTextFieldsAreEditable(boolean textFieldsAreEditable) {
        this.textFieldsAreEditable = textFieldsAreEditable;
    }

    protected void setTextAreasAreEditable(boolean textAreasAreEditable) {
        this.textAreasAreEditable = textAreasAreEditable;
    }

    protected void setLabelColumnWidth(int labelColumnWidth) {
        this.labelColumnWidth = labelColumnWidth;
    }

    protected void setTextFieldColumnWidth(int width) {
        this.textFieldColumnWidth = width;
    }

    protected void setExcludeFromEvaluation(boolean excludeFromEvaluation) {
        this.excludeFromEvaluation = excludeFromEvaluation;
    }

    protected void setIsFillerPanel(boolean isFillerPanel) {
        this.isFillerPanel = isFillerPanel;
    }

    public JideButton getSidebarButton() {
        return sidebarButton;
    }

    public ArrayList<JComponent> getAllTextFields() {
        return allTextFields;
    }

    public ArrayList<JComponent> getAllTextAreas() {
        return allTextAreas;
    }

    // Hilfsfunktion zum Setzen und Resten von Listenern.
    protected void initializeNewContainer(DecideValidationDocumentListener decideValidationDocumentListener, boolean reuseContainer) {
        this.decideValidationDocumentListener = decideValidationDocumentListener;
        // With reuseContainer true, an already registered listener becomes current again without a
        // second list entry. Otherwise decideWhichFieldsToValidate would evaluate it twice.
        if (!reuseContainer) {
            this.decideValidationDocumentListeners.add(decideValidationDocumentListener);
        }
    }

    // Hilfsfunktion zum Hinzufügen von Elementen in einer GridBagLayout Form.
    protected JTextField addGridBagRow(
            String labelText,
            String tooltipText,
            String xmlTagName,
            DataTransferObject parentNode,
            JComponent parentComponent,
            GridBagConstraints gridBagConstraints,
            String text,
            int maxLength,
            JPanel focus,
            JButton minusButton,
            Form form,
            ValidatorInterface ... validators) {
        // Same as the full overload, with the container listener enabled.
        return addGridBagRow(labelText, tooltipText, xmlTagName, parentNode, parentComponent, gridBagConstraints, text, maxLength, focus, minusButton, form, true, validators);
    }

    // Hilfsfunktion zum Hinzufügen von Elementen in einer GridBagLayout Form.
    protected JTextField addGridBagRow(
            String labelText,
            String tooltipText,
            String xmlTagName,
            DataTransferObject parentNode,
            JComponent parentComponent,
            GridBagConstraints gridBagConstraints,
            String text,
            int maxLength,
            JPanel focus,
            JButton minusButton,
            Form form,
            boolean useDecideValidationListener,
            ValidatorInterface ... validators) {
        JLabel label = new JLabel(labelText);

        DataTransferObject node;
        // For a filler panel the node gets this panel and the validate listener below gets form.
        // Otherwise the node gets form and the validate listener gets this.
        if (isFillerPanel) {
            node = new DataTransferObject(xmlTagName, decideValidationDocumentListener, this);
        } else {
            node = new DataTransferObject(xmlTagName, decideValidationDocumentListener, form);
        }
        // The node is attached before the field exists and is linked to it by setFormElement near
        // the end.
        parentNode.addChild(node);

        parentComponent.add(label, gridBagConstraints);
        // Moves to the input column of the caller's constraints. The method mutates the caller's
        // GridBagConstraints, and the row advance at the end relies on that.
        gridBagConstraints.gridx++;

        JTextField textField = new JTextField();

        if (tooltipText != null) {
            textField.setToolTipText(tooltipText);
        }

        if (text != null && !text.isEmpty()) {
            // Prefilled text is cut to maxLength. For example, maxLength 5 turns "Mustermann" into
            // "Muste". Only this helper truncates; addGridBagRow2 and addGridBagRowArea set the
            // text unchanged.
            if (maxLength > 0 && text.length() > maxLength) {
                text = text.substring(0, maxLength);
            }

            textField.setText(text);

            // Only prefilled text marks the form filled here. Later edits update the flag through
            // evaluateFilled.
            if (!excludeFromEvaluation) {
                filled = true;
            }
        }

        if (!textFieldsAreEditable) {
            textField.setEditable(false);
        }

        // A maxLength of zero or less adds no length key listener.
        if (maxLength > 0) {
            textField.addKeyListener(new MaxLengthKeyAdapter(maxLength));
        }

        if (focus != null) {
            textField.addFocusListener(new HighlightContainerFocusListener(focus));
        }

        if (minusButton != null) {
            textField.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));
        }

        // Every row records itself as currentlyFocusedComponent when it gains focus.
        textField.addFocusListener(new RegainFocusFocusListener());

        float factor = 1.0f;

        // With respectFontSizeFactor false the factor stays 1.0, so the client's font scaling is
        // ignored.
        if (respectFontSizeFactor) {
            factor = evaClient.getFontSizeFactor();
        }

        // Only the width is forced. The height keeps the field's natural preferred height. For
        // example, factor 1.5 with no column width gives 300 px.
        if (textFieldColumnWidth > 0) {
            textField.setPreferredSize(new Dimension(textFieldColumnWidth, textField.getPreferredSize().height));
        } else {
            textField.setPreferredSize(new Dimension((int) (200 * factor), textField.getPreferredSize().height));
        }

        if (labelColumnWidth > 0) {
            // For example, labelColumnWidth 120 and factor 1.25 give a label width of 150.
            label.setPreferredSize(new Dimension((int) (labelColumnWidth * factor), label.getPreferredSize().height));
        }

        ValidateDocumentListener validateDocumentListener;

        if (isFillerPanel) {
            validateDocumentListener = new ValidateDocumentListener(form);
        } else {
            validateDocumentListener = new ValidateDocumentListener(this);
        }

        // Each row gets its own evaluator, which recomputes the filled state and runs all
        // validators whenever this field's document changes.
        IsFilledAndValidateEvaluator evaluator = new IsFilledAndValidateEvaluator();

        if (validators.length > 0) {
            // Validators are map keys, so passing the same validator instance for a second field
            // remaps it to that field. The container listener is added to the document once per
            // validator, and addComponent keeps only the last validator passed for this field.
            for (ValidatorInterface validator : validators) {
                textFieldsToValidate.put(validator, textField);
                validator.addLabelOfField(label);
                if (useDecideValidationListener && decideValidationDocumentListener != null) {
                    textField.getDocument().addDocumentListener(decideValidationDocumentListener);
                    decideValidationDocumentListener.addComponent(textField, validator);
                }
            }
        } else {
            // Without validators the field still joins the container with a null validator, so its
            // content counts toward the container's filled state.
            if (useDecideValidationListener && decideValidationDocumentListener != null) {
                textField.getDocument().addDocumentListener(decideValidationDocumentListener);
                decideValidationDocumentListener.addComponent(textField, null);
            }
        }

        // Fields of a form excluded from evaluation are never scanned by evaluateFilled.
        if (!excludeFromEvaluation) {
            allTextFields.add(textField);
        }

        validateDocumentListener.addEvaluator(evaluator);
        textField.getDocument().addDocumentListener(validateDocumentListener);

        node.setFormElement(textField);

        parentComponent.add(textField, gridBagConstraints);

        // Resets to the label column of the next row, so consecutive calls stack rows vertically.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        return textField;
    }

    // Hilfsfunktion zum Hinzufügen von Labels in einer GridBagLayout Form.
    protected JLabel addGridBagRowLabel(
            String labelText,
            JComponent parentComponent,
            GridBagConstraints gridBagConstraints,
            JPanel focus,
            JButton minusButton,
            Form form) {
        // Adds a label-only row without a data node, validator or listeners. It still advances the
        // constraints to the next row like the other helpers.
        JLabel label = new JLabel(labelText);

        parentComponent.add(label, gridBagConstraints);
        gridBagConstraints.gridx++;

        float factor = 1.0f;

        // The label width is scaled the same way as in the field rows.
        if (respectFontSizeFactor) {
            factor = evaClient.getFontSizeFactor();
        }

        if (labelColumnWidth > 0) {
            label.setPreferredSize(new Dimension((int) (labelColumnWidth * factor), label.getPreferredSize().height));
        }

        parentComponent.add(label, gridBagConstraints);

        // Leaves the constraints at column 0 of the next row for the following helper call.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        return label;
    }

    // Hilfsfunktion zum Hinzufügen von Elementen in einer GridBagLayout Form.
    protected JTextField addGridBagRow2(
            JLabel label,
            String tooltipText,
            String xmlTagName,
            DataTransferObject parentNode,
            JComponent parentComponent,
            GridBagConstraints gridBagConstraints,
            String text,
            int maxLength,
            JPanel focus,
            JButton minusButton,
            Form form,
            ValidatorInterface ... validators) {
        // Variant of addGridBagRow for a label built by the caller. Unlike addGridBagRow it
        // neither truncates prefilled text nor takes a flag, so it joins the container whenever
        // one is current.
        DataTransferObject node;
        if (isFillerPanel) {
            node = new DataTransferObject(xmlTagName, decideValidationDocumentListener, this);
        } else {
            node = new DataTransferObject(xmlTagName, decideValidationDocumentListener, form);
        }
        parentNode.addChild(node);

        parentComponent.add(label, gridBagConstraints);
        gridBagConstraints.gridx++;

        JTextField textField = new JTextField();

        if (tooltipText != null) {
            textField.setToolTipText(tooltipText);
        }

        if (text != null && !text.isEmpty()) {
            textField.setText(text);

            if (!excludeFromEvaluation) {
                filled = true;
            }
        }

        if (!textFieldsAreEditable) {
            textField.setEditable(false);
        }

        if (maxLength > 0) {
            textField.addKeyListener(new MaxLengthKeyAdapter(maxLength));
        }

        if (focus != null) {
            textField.addFocusListener(new HighlightContainerFocusListener(focus));
        }

        if (minusButton != null) {
            textField.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));
        }

        textField.addFocusListener(new RegainFocusFocusListener());

        float factor = 1.0f;

        if (respectFontSizeFactor) {
            factor = evaClient.getFontSizeFactor();
        }

        if (textFieldColumnWidth > 0) {
            textField.setPreferredSize(new Dimension(textFieldColumnWidth, textField.getPreferredSize().height));
        } else {
            textField.setPreferredSize(new Dimension((int) (200 * factor), textField.getPreferredSize().height));
        }

        if (labelColumnWidth > 0) {
            label.setPreferredSize(new Dimension((int) (labelColumnWidth * factor), label.getPreferredSize().height));
        }

        ValidateDocumentListener validateDocumentListener;

        if (isFillerPanel) {
            validateDocumentListener = new ValidateDocumentListener(form);
        } else {
            validateDocumentListener = new ValidateDocumentListener(this);
        }

        IsFilledAndValidateEvaluator evaluator = new IsFilledAndValidateEvaluator();

        if (validators.length > 0) {
            for (ValidatorInterface validator : validators) {
                textFieldsToValidate.put(validator, textField);
                validator.addLabelOfField(label);
                // No useDecideValidationListener check here; only a null container skips this
                // step.
                if (decideValidationDocumentListener != null) {
                    textField.getDocument().addDocumentListener(decideValidationDocumentListener);
                    decideValidationDocumentListener.addComponent(textField, validator);
                }
            }
        } else {
            if (decideValidationDocumentListener != null) {
                textField.getDocument().addDocumentListener(decideValidationDocumentListener);
                decideValidationDocumentListener.addComponent(textField, null);
            }
        }

        if (!excludeFromEvaluation) {
            allTextFields.add(textField);
        }

        validateDocumentListener.addEvaluator(evaluator);
        textField.getDocument().addDocumentListener(validateDocumentListener);

        node.setFormElement(textField);

        parentComponent.add(textField, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        return textField;
    }

    // Hilfsfunktion zum Hinzufügen von Elementen in einer GridBagLayout Form.
    protected JTextArea addGridBagRowArea(
            String labelText,
            String tooltipText,
            String xmlTagName,
            DataTransferObject parentNode,
            JComponent parentComponent,
            GridBagConstraints gridBagConstraints,
            String text,
            int anzRows,
            int anzColumns,
            int maxLength,
            JPanel focus,
            JButton minusButton,
            Form form,
            ValidatorInterface ... validators) {
        // Variant for a multi-line area. anzRows and anzColumns size the JTextArea, then the
        // preferred width is overridden while the row-derived height is kept.
        JLabel label = new JLabel(labelText);

        DataTransferObject node;
        if (isFillerPanel) {
            node = new DataTransferObject(xmlTagName, decideValidationDocumentListener, this);
        } else {
            node = new DataTransferObject(xmlTagName, decideValidationDocumentListener, form);
        }
        parentNode.addChild(node);

        parentComponent.add(label, gridBagConstraints);
        gridBagConstraints.gridx++;

        JTextArea textArea = new JTextArea(anzRows, anzColumns);

        if (tooltipText != null) {
            textArea.setToolTipText(tooltipText);
        }

        if (text != null && !text.isEmpty()) {
            textArea.setText(text);

            if (!excludeFromEvaluation) {
                filled = true;
            }
        }

        // Uses the separate area flag, so text fields and areas can be locked independently.
        if (!textAreasAreEditable) {
            textArea.setEditable(false);
        }

        if (maxLength > 0) {
            textArea.addKeyListener(new MaxLengthKeyAdapter(maxLength));
        }

        if (focus != null) {
            textArea.addFocusListener(new HighlightContainerFocusListener(focus));
        }

        if (minusButton != null) {
            textArea.addFocusListener(new SetMinusButtonMnemonicFocusListener(minusButton));
        }

        textArea.addFocusListener(new RegainFocusFocusListener());

        float factor = 1.0f;

        if (respectFontSizeFactor) {
            factor = evaClient.getFontSizeFactor();
        }

        // Areas share the text field column width, so both line up in the same grid column.
        if (textFieldColumnWidth > 0) {
            textArea.setPreferredSize(new Dimension(textFieldColumnWidth, textArea.getPreferredSize().height));
        } else {
            textArea.setPreferredSize(new Dimension((int) (200 * factor), textArea.getPreferredSize().height));
        }

        if (labelColumnWidth > 0) {
            label.setPreferredSize(new Dimension((int) (labelColumnWidth * factor), label.getPreferredSize().height));
        }

        ValidateDocumentListener validateDocumentListener;

        if (isFillerPanel) {
            validateDocumentListener = new ValidateDocumentListener(form);
        } else {
            validateDocumentListener = new ValidateDocumentListener(this);
        }

        IsFilledAndValidateEvaluator evaluator = new IsFilledAndValidateEvaluator();

        if (validators.length > 0) {
            for (ValidatorInterface validator : validators) {
                textFieldsToValidate.put(validator, textArea);
                validator.addLabelOfField(label);
                if (decideValidationDocumentListener != null) {
                    textArea.getDocument().addDocumentListener(decideValidationDocumentListener);
                    decideValidationDocumentListener.addComponent(textArea, validator);
                }
            }
        } else {
            if (decideValidationDocumentListener != null) {
                textArea.getDocument().addDocumentListener(decideValidationDocumentListener);
                decideValidationDocumentListener.addComponent(textArea, null);
            }
        }

        if (!excludeFromEvaluation) {
            // Tracked in allTextAreas, which evaluateFilled does not scan. Areas count toward the
            // filled state only when passed to publishComponentForIsFilled.
            allTextAreas.add(textArea);
        }

        validateDocumentListener.addEvaluator(evaluator);
        textArea.getDocument().addDocumentListener(validateDocumentListener);

        node.setFormElement(textArea);

        parentComponent.add(textArea, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        return textArea;
    }

    /**
     * Attaches validators to an area built outside the row helpers. Each validator is mapped to
     * the area, gets the label that validateFields colours, and joins the current container.
     */
    protected void publishValidatorForTextArea(JTextArea textAreaToValidate, JLabel labelOfField, ValidatorInterface ... validators) {
        if (validators != null && textAreaToValidate != null) {
            ValidateDocumentListener validateDocumentListener = new ValidateDocumentListener(this);

            for (ValidatorInterface validator : validators) {
                validator.addLabelOfField(labelOfField);
                textFieldsToValidate.put(validator, textAreaToValidate);
                textAreaToValidate.getDocument().addDocumentListener(decideValidationDocumentListener);
                if (decideValidationDocumentListener != null) {
                    decideValidationDocumentListener.addComponent(textAreaToValidate, validator);
                }
            }

            textAreaToValidate.getDocument().addDocumentListener(validateDocumentListener);
        }
    }

    /**
     * Same as publishValidatorForTextArea, for a JTextField built outside the row helpers.
     */
    protected void publishValidatorForTextField(JTextField textFieldToValidate, JLabel labelOfField, ValidatorInterface ... validators) {
        if (validators != null && textFieldToValidate != null) {
            ValidateDocumentListener validateDocumentListener = new ValidateDocumentListener(this);

            for (ValidatorInterface validator : validators) {
                validator.addLabelOfField(labelOfField);
                textFieldsToValidate.put(validator, textFieldToValidate);
                textFieldToValidate.getDocument().addDocumentListener(decideValidationDocumentListener);
                if (decideValidationDocumentListener != null) {
                    decideValidationDocumentListener.addComponent(textFieldToValidate, validator);
                }
            }

            textFieldToValidate.getDocument().addDocumentListener(validateDocumentListener);
        }
    }

    // Hilfsfunktion, um ein bereits hinzugefügtes/evaluiertes/kreiertes Element für Abfrage, ob Formulare befüllt sind, hinzuzufügen.
    public void publishComponentForIsFilled(JComponent component) {
        // Only text components get a document listener with an evaluator. Other component types,
        // such as JComboBox, are recorded for the filled check but trigger no evaluation from
        // here.
        if (component instanceof JTextArea) {
            IsFilledAndValidateEvaluator evaluator = new IsFilledAndValidateEvaluator();
            ValidateDocumentListener validateDocumentListener = new ValidateDocumentListener(this);
            validateDocumentListener.addEvaluator(evaluator);
            ((JTextArea) component).getDocument().addDocumentListener(validateDocumentListener);
        }

        //always add TextField. Type will be checked in the following method.
        if (component instanceof JTextField) {
            IsFilledAndValidateEvaluator evaluator = new IsFilledAndValidateEvaluator();
            ValidateDocumentListener validateDocumentListener = new ValidateDocumentListener(this);
            validateDocumentListener.addEvaluator(evaluator);
            ((JTextField) component).getDocument().addDocumentListener(validateDocumentListener);
        }

        // Added without a duplicate check. Publishing the same component twice stores it twice,
        // and removeComponentForIsFilled then removes one entry per call.
        allTextFields.add(component);
    }

    public void removeComponentForIsFilled(JComponent component) {
        // ArrayList.remove drops only the first matching entry.
        if (allTextFields.contains(component)) {
            allTextFields.remove(component);
        }
    }

    public boolean hasComponentForIsFilled(JComponent component) {
        return allTextFields.contains(component);
    }

    /**
     * The form counts as filled as soon as one tracked component has content: non-blank text, or a
     * combo box selection index above 0. Index 0 and -1 count as empty. For example, fields "  "
     * and "" with a combo box at index 2 give true at the combo box.
     */
    public boolean evaluateFilled(boolean calledFromEvaluator) {
        boolean isFilled = false;

        for (JComponent field : allTextFields) {
            if (field instanceof JTextField && !((JTextField) field).getText().trim().isEmpty()) {
                isFilled = true;
                break;
            }

            if (field instanceof JTextArea && !((JTextArea) field).getText().trim().isEmpty()) {
                isFilled = true;
                break;
            }

            if (field instanceof JComboBox && ((JComboBox<?>) field).getSelectedIndex() > 0) {
                isFilled = true;
                break;
            }
        }

        // Evaluators pass true, so the sidebar button's font only changes on direct calls such as
        // from DecideValidationDocumentListener. Italic marks a filled form.
        if (!calledFromEvaluator) {
            if (isFilled) {
                sidebarButton.setFont(FontProvider.getInstance().getFont14Italic());
            } else {
                sidebarButton.setFont(FontProvider.getInstance().getFont14());
            }
        }

        // The flag is stored on every call, so getIsFilled and isFilled reflect the latest scan.
        filled = isFilled;
        return isFilled;
    }

    /**
     * Each container's evaluate also runs evaluateFilled(false) and validateFields(true). With
     * three containers the whole form is validated three times.
     */
    public void decideWhichFieldsToValidate() {
        for (DecideValidationDocumentListener listener : decideValidationDocumentListeners) {
            if (listener != null) {
                listener.evaluate();
            }
        }
    }

    /**
     * Returns true when any validator reports an error, and true from a validator's evaluate means
     * invalid. For each validator entry, every validator mapped to the same component is run. A
     * field with two validators is therefore checked four times, and both labels turn red if
     * either fails.
     */
    public boolean validateFields(boolean adjustSidebarButtonColor) {
        error = false;

        for (Map.Entry<ValidatorInterface, JComponent> firstLoopEntry : textFieldsToValidate.entrySet()) {
            ArrayList<ValidatorInterface> validatorsOfSameTextField = new ArrayList<>();
            for (Map.Entry<ValidatorInterface, JComponent> secondLoopEntry : textFieldsToValidate.entrySet()) {
                if (firstLoopEntry.getValue().equals(secondLoopEntry.getValue())) {
                    validatorsOfSameTextField.add(secondLoopEntry.getKey());
                }
            }

            boolean commonError = false;
            for (ValidatorInterface validator : validatorsOfSameTextField) {
                // HashMap allows a null key, so a null validator is skipped here.
                if (validator != null) {
                    boolean commonValidationError = validator.evaluate(firstLoopEntry.getValue());

                    if (commonValidationError) {
                        commonError = true;
                    }
                }
            }

            if (commonError) {
                firstLoopEntry.getKey().getLabelOfField().setForeground(Color.RED);
                error = true;
            } else {
                // A null foreground makes the label inherit its parent's colour again.
                firstLoopEntry.getKey().getLabelOfField().setForeground(null);
            }
        }

        // Callers pass true when this form is the one currently shown, so errors there appear
        // orange; otherwise they appear red.
        setSidebarButtonColor(error, adjustSidebarButtonColor);

        repaint();
        return error;
    }

    // Hilfsfunktion, um den Text des Formular Buttons in der Sidebar abhängig davon einzufärben, ob Felder innerhalb des Formulars invalid sind.
    public void setSidebarButtonColor(boolean error, boolean adjustSidebarButtonColor) {
        if (error) {
            if (adjustSidebarButtonColor) {
                sidebarButton.setForeground(Color.ORANGE);
            } else {
                sidebarButton.setForeground(Color.RED);
            }

            FocusListener[] focusListeners = sidebarButton.getFocusListeners();
            for (FocusListener focusListener : focusListeners) {
                sidebarButton.removeFocusListener(focusListener);
            }
            sidebarButton.addFocusListener(new ErrorFocusListener());

            ChangeListener[] changeListeners = sidebarButton.getChangeListeners();
            for (ChangeListener changeListener : changeListeners) {
                if (changeListener instanceof SidebarButtonChangeListener) {
                    ((SidebarButtonChangeListener) changeListener).setError(true);
                }
            }
        } else {
            sidebarButton.setForeground(Color.WHITE);

            FocusListener[] focusListeners = sidebarButton.getFocusListeners();
            for (FocusListener focusListener : focusListeners) {
                sidebarButton.removeFocusListener(focusListener);
            }
            sidebarButton.addFocusListener(new RegularFocusListener());

            ChangeListener[] changeListeners = sidebarButton.getChangeListeners();
            for (ChangeListener changeListener : changeListeners) {
                if (changeListener instanceof SidebarButtonChangeListener) {
                    ((SidebarButtonChangeListener) changeListener).setError(false);
                }
            }
        }
    }

    /**
     * Returns the same flag as getIsFilled.
     */
    public boolean isFilled() {
        return filled;
    }

    protected void removeFieldToValidate(ValidatorInterface validator) {
        // After removal validateFields no longer checks that validator. Its label keeps whatever
        // colour the last validation gave it.
        textFieldsToValidate.remove(validator);
    }

    protected boolean hasFieldToValidate(ValidatorInterface validator) {
        return textFieldsToValidate.containsKey(validator);
    }

    protected void setRespectFontSizeFactor(boolean respectFontSizeFactor) {
        // Read when a row is built, so it must be set before the rows it should affect are added.
        this.respectFontSizeFactor = respectFontSizeFactor;
    }

    /**
     * Setzt den Fokus auf das erste Eingabefeld; die Formulare mit Eingabefeldern überschreiben das.
     */
    public void setFocus() {
    }

    public void setCurrentlyFocusedComponent(JComponent currentlyFocusedComponent) {
        // Lets subclasses or callers override the component recorded by RegainFocusFocusListener.
        this.currentlyFocusedComponent = currentlyFocusedComponent;
    }

    /**
     * Document-driven check for a single field: it refreshes the filled flag without touching the
     * button font, then validates the whole form. It returns the validation error flag.
     */
    public class IsFilledAndValidateEvaluator implements EvaluatorInterface {
        @Override
        public boolean evaluate() {
            evaluateFilled(true);
            // Passes true only when this form's ID equals the sidebar's current form, selecting
            // orange over red for errors.
            return validateFields(Form.this.sidebar.getCurrentForm() == ID);
        }

        @Override
        public boolean callEvaluateFilled() {
            return evaluateFilled(true);
        }
    }

    /**
     * Marks the group panel green while one of its fields has focus. focusLost sets null, so the
     * panel inherits its parent's background.
     */
    public class HighlightContainerFocusListener implements FocusListener {
        private final JPanel container;

        public HighlightContainerFocusListener(JPanel container) {
            this.container = container;
        }

        @Override
        public void focusGained(FocusEvent e) {
            container.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        }

        @Override
        public void focusLost(FocusEvent e) {
            container.setBackground(null);
        }
    }

    /**
     * While the field has focus, the row's minus button answers to its mnemonic and to F5. The
     * underline is hidden by index -1. The same key listener instance is added and removed, so
     * removal always matches the earlier addition.
     */
    public class SetMinusButtonMnemonicFocusListener implements FocusListener {
        private final DeleteElementKeyListener keyListener;
        private final JButton minusButton;

        public SetMinusButtonMnemonicFocusListener(JButton minusButton) {
            this.minusButton = minusButton;
            keyListener = new DeleteElementKeyListener(minusButton);
        }

        @Override
        public void focusGained(FocusEvent e) {
            minusButton.setMnemonic(KeyEvent.VK_MINUS);
            minusButton.setDisplayedMnemonicIndex(-1);
            ((JComponent) e.getSource()).addKeyListener(keyListener);
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Clearing the mnemonic on focus loss keeps only the focused row's button bound to the
            // minus key.
            minusButton.setMnemonic(KeyEvent.VK_UNDEFINED);
            ((JComponent) e.getSource()).removeKeyListener(keyListener);
        }
    }

    public class RegainFocusFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e) {
            // Any component using this listener becomes the form's last focused element.
            currentlyFocusedComponent = (JComponent) e.getSource();
        }

        @Override
        public void focusLost(FocusEvent e) {}
    }

    public class DeleteElementKeyListener implements KeyListener {
        private final JButton minusButton;

        public DeleteElementKeyListener(JButton minusButton) {
            this.minusButton = minusButton;
        }

        @Override
        public void keyTyped(KeyEvent e) {}

        @Override
        public void keyPressed(KeyEvent e) {
            // F5 clicks the minus button as if pressed by the user, which fires its action
            // listeners.
            if (e.getKeyCode() == KeyEvent.VK_F5) {
                minusButton.doClick();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {}
    }

    // Diese Klasse erbt von "JTextArea". Sie ermöglicht es, durch Tab- und Shift-Tab-Eingabe durch die Felder auf dem Formular zu spingen.
    // "JTextArea"s alleine sind nur mit Ctrl-Tab möglich gewesen. Dies soll durch das Überschreiben der Behandlung verschiedener Tab-Events erzielt werden.
    public class NoTabTextArea extends JTextArea {
        public NoTabTextArea(int rows, int columns) {
            super(rows, columns);
        }

        @Override
        protected void processComponentKeyEvent(KeyEvent e) {
            // Only the Tab key press is intercepted. Consuming it stops the area's own Tab
            // handling, which would insert a tab character. Shift+Tab moves focus back, and all
            // other keys reach JTextArea as usual.
            if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_TAB) {
                e.consume();
                if (e.isShiftDown())
                    transferFocusBackward();
                else
                    transferFocus();
            } else super.processComponentKeyEvent(e);
        }
    }

    // Aktiviert die Validatoren eines Containers nur, wenn mindestens ein Feld darin befüllt ist.
    public class DecideValidationDocumentListener implements DocumentListener {
        private final HashMap<JComponent, ValidatorInterface> componentsOfContainer = new HashMap<>();
        /**
         * Recomputed from scratch on each evaluate; until the first one it is false.
         */
        private boolean isFilledInContainer;
        /**
         * Once set, validators stay enabled even when the container is empty. Nothing in the shown
         * code resets it.
         */
        private boolean leaveValidatorsActivated = false;

        public void addComponent(JComponent component, ValidatorInterface validator) {
            componentsOfContainer.put(component, validator);
        }

        public HashMap<JComponent, ValidatorInterface> getComponents() {
            return componentsOfContainer;
        }

        public boolean getIsFilledInContainer() {
            return isFilledInContainer;
        }

        public void leaveValidatorsActivated() {
            leaveValidatorsActivated = true;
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

        public void evaluate() {
            // Example: a container with two empty text fields and one combo box at index 0 stays
            // unfilled, so its validators get setEnabled(false). Typing "a" in one field sets the
            // flag, and all its validators get true.
            isFilledInContainer = false;
            for (Map.Entry<JComponent, ValidatorInterface> component : componentsOfContainer.entrySet()) {
                if (component.getKey() instanceof JTextField && !((JTextField) component.getKey()).getText().trim().isEmpty()) {
                    isFilledInContainer = true;
                    break;
                }

                if (component.getKey() instanceof JTextArea && !((JTextArea) component.getKey()).getText().trim().isEmpty()) {
                    isFilledInContainer = true;
                    break;
                }

                if (component.getKey() instanceof JComboBox && ((JComboBox<?>) component.getKey()).getSelectedIndex() > 0) {
                    isFilledInContainer = true;
                    break;
                }
            }
            // Runs only after the whole filled scan, so every validator in the container receives
            // the same state. Components mapped to a null validator only influence the scan.
            for (Map.Entry<JComponent, ValidatorInterface> component : componentsOfContainer.entrySet()) {
                if (component.getValue() != null) {
                    component.getValue().setEnabled(leaveValidatorsActivated || isFilledInContainer);
                }
            }
            // After switching validators, the form's font and error colours are refreshed.
            // validateFields(true) always uses the current-form orange for errors.
            evaluateFilled(false);
            validateFields(true);
        }
    }
}
