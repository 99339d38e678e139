/*
 * Marks a text field as required: empty or blank text records an error in the shared ErrorList and
 * turns the label text red. Only JTextArea and JTextField content is looked at. It keeps one
 * ErrorListItem per validator and adds or removes it as results change. The label must be set
 * through addLabelOfField before evaluate or removeFromErrorList runs. setEnabled(false) makes
 * evaluate always pass and clear the error.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RequiredValidator implements ValidatorInterface {

    private String fieldName = null;
    private String message = null;
    /**
     * Protected, so subclasses and classes in the same package can reach the item that this
     * validator registers.
     */
    protected ErrorListItem error = null;
    private JLabel labelOfField;

    private boolean preventFromValidation = false;

    public RequiredValidator(String fieldName, String message) {
        this.fieldName = fieldName;
        this.message = message;

    }

    @Override
    public void addLabelOfField(JLabel label) {
        this.labelOfField = label;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.preventFromValidation = !enabled;
    }

    @Override
    public JLabel getLabelOfField() {
        return this.labelOfField;
    }

    @Override
    public boolean evaluate(JComponent fieldToEvaluate) {
        if (error == null) {
            error = new ErrorListItem();
        }

        boolean emitWarning = false;

        // Text is trimmed, so "   " counts as empty. Other component types never cause a warning.
        if ((fieldToEvaluate instanceof JTextArea) && ((JTextArea) fieldToEvaluate).getText().trim().isEmpty()) {
            emitWarning = true;
        }
        if ((fieldToEvaluate instanceof JTextField) && ((JTextField) fieldToEvaluate).getText().trim().isEmpty()) {
            emitWarning = true;
        }

        //Wenn Feld leer ist
        if (emitWarning && !preventFromValidation) {

            if (!ErrorList.has(error)) {
                ErrorList.add(error);
            }
            error.setFieldName(fieldName);
            error.setMessage(message);

            // This sets the foreground color, while PatternValidator sets the background, so both
            // can mark the same label at the same time without undoing each other.
            labelOfField.setForeground(Color.RED);

            emitWarning = true;
        } else {
            if (ErrorList.has(error)) {
                ErrorList.remove(error);
            }

            labelOfField.setForeground(null);

            // A disabled validator ends here even for an empty field, so it returns false and
            // clears any earlier mark.
            emitWarning = false;
        }

        return emitWarning;
    }

    @Override
    public void removeFromErrorList() {
        if (ErrorList.has(error)) {
            ErrorList.remove(error);
        }
        labelOfField.setForeground(null);
    }

}
