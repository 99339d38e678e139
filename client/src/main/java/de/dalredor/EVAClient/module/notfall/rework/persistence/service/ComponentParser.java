/*
 * Reads the current value of Swing form components as strings so it can be stored. parseNode
 * starts from a DataTransferObject and chooses how to read it by the runtime type of its form
 * element and, for some types, by its XML tag name. parseAttribute does the same for a bare
 * component under an attribute key. Both return null when no branch produces a value, so callers
 * must treat null as nothing to write.
 */
package de.dalredor.EVAClient.module.notfall.rework.persistence.service;

import com.toedter.calendar.IDateEditor;
import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.krebsregister.providers.KeyValue;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ComponentParser {

    /**
     * Each instanceof check returns as soon as it matches, so a component yields at most one
     * value. A JComboBox whose tag is not one of the two listed cases falls through every later
     * check and returns null.
     */
    public static String parseNode(DataTransferObject node) {
        if (node.getFormElement() instanceof JTextField) {
            // Only the birth-date field goes through DateUtility's conversion, untrimmed and with
            // true as the second argument; every other text field returns its trimmed text.
            if (node.getXmlTagName().equals("Geburtsdatum")) {
                return DateUtility.getInstance().convertDateChoserFormatToISO8601Format(((JTextField) node.getFormElement()).getText(), true);
            } else {
                return ((JTextField) node.getFormElement()).getText().trim();
            }
        }
        if (node.getFormElement() instanceof JTextArea) {
            return ((JTextArea) node.getFormElement()).getText().trim();
        }
        if (node.getFormElement() instanceof JLabel) {
            return ((JLabel) node.getFormElement()).getText().trim();
        }
        if (node.getFormElement() instanceof JComboBox) {
            switch (node.getXmlTagName()) {
                // Index 0 counts as no selection and yields an empty string instead of the item's
                // text; Seitenlokalisation below follows the same rule.
                case "ns2:Diagnosesicherheit":
                    int selectedIndex = ((JComboBox) node.getFormElement()).getSelectedIndex();
                    if (selectedIndex == 0) {
                        return "";
                    } else {
                        return ((JComboBox) node.getFormElement()).getSelectedItem().toString();
                    }
                case "ns2:Seitenlokalisation":
                    int selectedIndex2 = ((JComboBox) node.getFormElement()).getSelectedIndex();
                    if (selectedIndex2 == 0) {
                        return "";
                    } else {
                        return ((JComboBox) node.getFormElement()).getSelectedItem().toString();
                    }
                default:
                    break;
            }
        }
        if (node.getFormElement() instanceof JDateChooser) {

            if (node.getFormElement() == null) {
                return null;
            }

            IDateEditor dateEditor = ((JDateChooser) node.getFormElement()).getDateEditor();

            if (dateEditor == null) {
                return null;
            }

            Date date = dateEditor.getDate();

            // A date the editor can supply wins. Otherwise the raw, untrimmed text of the editor's
            // UI component is returned, which assumes that component is a JTextField.
            if (date != null) {
                // format it to ISO8601 date format with only the dashes
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                return simpleDateFormat.format(date);
            } else {
                JTextField dateTextField = (JTextField) dateEditor.getUiComponent();
                return dateTextField.getText();
            }
        }
        return null;
    }

    /**
     * Text components return their trimmed text only when it is non-empty; an empty one falls
     * through the remaining checks and ends at null.
     */
    public static String parseAttribute(String key, JComponent formValue) {
        if (formValue instanceof JLabel) {
            String value = ((JLabel) formValue).getText().trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        if (formValue instanceof JTextArea) {
            String value = ((JTextArea) formValue).getText().trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        if (formValue instanceof JTextField) {
            String value = ((JTextField) formValue).getText().trim();
            if (!value.isEmpty()) {
                // For key "dud" a one-character value gets a trailing period, e.g. "A" becomes
                // "A."; longer values stay unchanged.
                if (key.equals("dud")) {
                    if (value.length() == 1) {
                        value = value + ".";
                    }
                }
                return value;
            }
        }
        // A value comes back only under key DI_Art and only when the button's label is exactly
        // Arzt or Institution; any other radio button yields null.
        if (formValue instanceof JRadioButton) {
            switch (key) {
                case "DI_Art":
                    String radioButtonName = ((JRadioButton) formValue).getText();
                    switch (radioButtonName) {
                        case "Arzt":
                            return "Arzt";
                        case "Institution":
                            return "Institution";
                        default:
                            break;
                    }
            }
        }
        if (formValue instanceof JComboBox) {
            // The selected item must be a KeyValue. Its key, not its display text, is what gets
            // stored, and an empty key gives null.
            String value = ((KeyValue) ((JComboBox) formValue).getSelectedItem()).getKey();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
