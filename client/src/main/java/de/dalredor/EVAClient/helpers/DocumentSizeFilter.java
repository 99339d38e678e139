/*
 * Caps a Swing text document at a fixed number of characters. Every insertion is routed through
 * replace, which trims the incoming text to the room left and beeps when it does.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Begrenzt die Länge eines Textes; längere Eingaben werden abgeschnitten (mit Signalton).
 */
public class DocumentSizeFilter extends DocumentFilter {

	private final int maxCharacters;

	public DocumentSizeFilter(int maxCharacters) {
		this.maxCharacters = maxCharacters;
	}

	public static void installDocumentSizeFilter(JTextComponent textComponent, int maxCharacters) {
		((AbstractDocument) textComponent.getDocument()).setDocumentFilter(new DocumentSizeFilter(maxCharacters));
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		// An insertion is a replacement of zero characters, so one length rule covers both paths.
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// The characters being replaced count as free room. For example, with limit 10 and length
		// 8, replacing 3 leaves room 5, so "abcdefg" becomes "abcde".
		int room = maxCharacters - (fb.getDocument().getLength() - length);
		if (text != null && text.length() > room) {
			Toolkit.getDefaultToolkit().beep();
			// Math.max keeps the end index non-negative when the document is already over the
			// limit; then nothing is inserted, but the replaced range is still removed.
			text = text.substring(0, Math.max(0, room));
		}
		super.replace(fb, offset, length, text, attrs);
	}
}
