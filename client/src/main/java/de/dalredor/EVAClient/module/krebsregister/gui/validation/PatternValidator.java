/*
 * Checks the trimmed text of a JTextField against a regular expression and reports a failure
 * through the shared ErrorList and a red label background. Each validator keeps one ErrorListItem
 * and reuses it, so repeated calls add or remove the same entry. addLabelOfField must be called
 * before evaluate or removeFromErrorList, because both change the label. setEnabled(false) makes
 * every later evaluate count as a pass and clear the mark.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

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
        return this.labelOfField;
    }

    @Override
    public boolean evaluate(JComponent fieldToEvaluate) {

        // The item is created once and kept, so later has and remove calls find the same object in
        // ErrorList.
        if (error == null) {
            error = new ErrorListItem();
        }

        // Wenn Fehler nicht vorhanden ist... hinzufügen
        if (!ErrorList.has(error)) {
            // The item is added before the check, even while its field name and message are unset,
            // and is taken out again in the else branch when the check passes.
            ErrorList.add(error);
        }

        boolean warningEmitted = false;

        // The component must be a JTextField, or the cast throws ClassCastException.
        // String.matches needs the whole trimmed text to match, so pattern "[0-9]+" rejects "12a".
        String text = ((JTextField) fieldToEvaluate).getText().trim();

        //Pattern Check
        if(!text.matches(pattern) && !preventFromValidation) {
            // Wenn Patternvergleich schief geht, Fehlerdaten setzen
            error.setFieldName(fieldName);
            error.setMessage(message);

            warningEmitted = true;

            // The red background shows only if the label is opaque.
            labelOfField.setBackground(Color.RED);

        } else {

            // Wenn Patternvergleich positiv oder Validierung deaktiviert, Element aus Fehlerliste entfernen
            if (ErrorList.has(error)) {
                ErrorList.remove(error);
            }

            labelOfField.setBackground(null);
        }



        // true means the check failed and an error was recorded.
        return warningEmitted;
    }

    @Override
    public void removeFromErrorList() {
        if (ErrorList.has(error)) {
            ErrorList.remove(error);
        }
        labelOfField.setBackground(null);
    }
}
