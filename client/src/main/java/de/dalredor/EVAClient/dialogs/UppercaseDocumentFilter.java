/*
 * Upper-cases, with the German locale, any text that is typed or pasted before the document stores
 * it. Null text is passed on unchanged, so a replace that only deletes still works.
 */
package de.dalredor.EVAClient.dialogs;

import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Wandelt jede Eingabe in Großbuchstaben um.
 */
public class UppercaseDocumentFilter extends DocumentFilter {

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		super.insertString(fb, offset, text == null ? null : text.toUpperCase(Locale.GERMAN), attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		super.replace(fb, offset, length, text == null ? null : text.toUpperCase(Locale.GERMAN), attrs);
	}
}
