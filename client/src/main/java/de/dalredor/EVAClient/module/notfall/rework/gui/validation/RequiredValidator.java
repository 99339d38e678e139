/*
 * Treats a JTextArea or JTextField as required: when its trimmed text is empty and validation is
 * enabled, it puts one reusable ErrorListItem into the shared ErrorList, fills in field name and
 * message, and colours the label text red. Otherwise it removes the item and resets the label
 * colour. The label must be set through addLabelOfField first, since evaluate and
 * removeFromErrorList use it.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RequiredValidator implements ValidatorInterface {

    private String fieldName = null;
    private String message = null;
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
        return labelOfField;
    }

    @Override
    public boolean evaluate(JComponent fieldToEvaluate) {

        if (error == null) {
            error = new ErrorListItem();
        }

        // Other component types keep isEmpty false and so always pass; whitespace-only text counts
        // as empty, as "  " trims to "".
        boolean isEmpty = false;

        if (fieldToEvaluate instanceof JTextArea) {
            if (((JTextArea) fieldToEvaluate).getText().trim().isEmpty()) {
                isEmpty = true;
            }
        }
        if (fieldToEvaluate instanceof JTextField) {
            if (((JTextField) fieldToEvaluate).getText().trim().isEmpty()) {
                isEmpty = true;
            }
        }

        // Unlike PatternValidator, the item is added only on failure, and the label's foreground
        // is coloured instead of its background.
        if (isEmpty && !preventFromValidation) {
            if (!ErrorList.has(error)) {
                ErrorList.add(error);
            }

            error.setFieldName(fieldName);
            error.setMessage(message);
            this.labelOfField.setForeground(Color.RED);
            return true;
        } else {
            if (ErrorList.has(error)) {
                ErrorList.remove(error);
            }
            this.labelOfField.setForeground(null);
            return false;
        }
    }

    @Override
    public void removeFromErrorList() {
        if (ErrorList.has(error)) {
            ErrorList.remove(error);
        }
        this.labelOfField.setForeground(null);
    }
}
