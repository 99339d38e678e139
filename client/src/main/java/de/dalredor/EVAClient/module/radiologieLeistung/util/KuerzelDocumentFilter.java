/*
 * Limits a text document to a maximum length and to word characters (letters, digits, underscore),
 * or to digits only when onlyNumbers is set; an edit that breaks either rule is dropped whole.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class KuerzelDocumentFilter extends DocumentFilter {

    private int limit;
    private boolean onlyNumbers;

    public KuerzelDocumentFilter(int limit, boolean onlyNumbers) {
        this.limit = limit;
        this.onlyNumbers = onlyNumbers;
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {

        Pattern regEx = Pattern.compile("\\w*");
        if (onlyNumbers) {
            regEx = Pattern.compile("\\d*");
        }
        Matcher matcher = regEx.matcher(text);

        // The new length is the current length minus the replaced span plus the new text. With
        // limit 3, a 2-character document and a pure insert of 2 characters gives 4, so the edit
        // is rejected.
        if (fb.getDocument().getLength() - length + text.length() <= limit && matcher.matches()) {
            super.replace(fb, offset, length, text, attrs);
        }
    }
}
