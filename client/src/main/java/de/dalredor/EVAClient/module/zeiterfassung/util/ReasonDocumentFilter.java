/*
 * A DocumentFilter for reason text: it lets a replace through only if the resulting text stays
 * within a length limit and does not end in "$&". Otherwise the edit is dropped without any
 * notice.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class ReasonDocumentFilter extends DocumentFilter {

    private int limit; // max. Länge
    
    private final AbstractDocument doc;
    
    public ReasonDocumentFilter(AbstractDocument doc, int limit) {
        this.doc = doc;
        this.limit = limit;
    }

    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset,
                        int length, String string, AttributeSet attrs) throws BadLocationException {
        // offset + length is where the replaced range ends, so text is the document content as it
        // would be after the edit.
        int wordLength = offset + length; // wortlänge
        String text = doc.getText(0, offset) +
            string + doc.getText(wordLength, doc.getLength() - wordLength);

        String lastTwoChars = text + string;
        
        // Texts shorter than two characters keep text + string. Example: "abc$" with "&" appended
        // gives "abc$&", which is rejected.
        if (text.length() > 1) lastTwoChars = text.substring(text.length()-2, text.length()); // die letzten zwei chars
        
        // Nur, wenn limit nicht überschritten wird einfügen
        // zudem darf "$&" nicht am Ende stehen
        if (text.length() <= limit &&
                ! (lastTwoChars.equals("$&") )
            ) {
            super.replace(fb, offset, length, string, attrs);
         }
    }
    
}
