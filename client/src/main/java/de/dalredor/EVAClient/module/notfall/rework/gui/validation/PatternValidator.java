/*
 * Validates a JTextField by matching its trimmed text against a regular expression, keeps one
 * reusable ErrorListItem in the shared ErrorList and paints the label's background red while the
 * text does not match. The label must be set through addLabelOfField before evaluate or
 * removeFromErrorList, since both use it. setEnabled(false) makes every evaluation pass.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PatternValidator implements ValidatorInterface {

    private String fieldName = null;
    private String message = null;
    private String pattern = null;
    private ErrorListItem error = null;
    private JLabel labelOfField;
    private boolean preventFromValidation = false;

    public PatternValidator(String fieldName, String message, String pattern) {
        this.fieldName = fieldName;
        this.message = message;
        this.pattern = pattern;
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

        // The item is added before the check, so a passing or disabled field adds it and then
        // removes it again in the else branch.
        if (!ErrorList.has(error)) {
            ErrorList.add(error);
        }

        // matches needs the whole trimmed text to fit the pattern; e.g. "\\d{4}" accepts " 1234 "
        // but not "12345". A true return signals an error, and the cast fails for components that
        // are not JTextFields.
        if (!((JTextField)fieldToEvaluate).getText().trim().matches(pattern) && !preventFromValidation) {
            error.setFieldName(fieldName);
            error.setMessage(message);
            this.labelOfField.setBackground(Color.RED);
            return true;
        } else {
            if (ErrorList.has(error)) {
                ErrorList.remove(error);
            }
            this.labelOfField.setBackground(null);
            return false;
        }
    }

    @Override
    public void removeFromErrorList() {
        if (ErrorList.has(error)) {
            ErrorList.remove(error);
        }
        this.labelOfField.setBackground(null);
    }
}
