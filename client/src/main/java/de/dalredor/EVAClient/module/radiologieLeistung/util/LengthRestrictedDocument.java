package de.dalredor.EVAClient.module.radiologieLeistung.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Dokument für Textfelder, das höchstens limit Zeichen aufnimmt. Eine Eingabe, die das Limit
 * überschreiten würde, wird auf den noch freien Platz gekürzt.
 */
public class LengthRestrictedDocument extends PlainDocument {

    private final int limit;

    public LengthRestrictedDocument(int limit) {
        this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        int frei = limit - getLength();
        if (frei <= 0) {
            return;
        }
        super.insertString(offset, str.length() > frei ? str.substring(0, frei) : str, attr);
    }
}
