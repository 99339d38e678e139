/*
 * Keeps a Swing styled document and an optional DocumentElement in step. Every insert or remove
 * that goes through the overridden insertString and remove is applied first to the element's text
 * and then to the Swing content. insertCustomString skips that mirroring. getStyledDocumentFromDE
 * uses it to fill a new document from the element's TextElements, whose text the element already
 * holds. A null element gives an empty document that mirrors nothing.
 */
package de.dalredor.EVAClient.module.rechnung.util;

import de.dalredor.EVAClient.module.rechnung.gui.components.EditorPanel;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class CustomStyledDocument extends DefaultStyledDocument {
    
    /**
     * Element that edits are mirrored into; null turns mirroring off in insertString and remove.
     */
    private final DocumentElement de;
    
    public CustomStyledDocument(DocumentElement documentElement) {
        this.de = documentElement;
    }
    
    public void insertCustomString(int offset, String string, AttributeSet as) throws BadLocationException {
        super.insertString(offset, string, as);
    }
    
    @Override
    public void insertString(int offset, String string, AttributeSet as) throws BadLocationException {
        if (de != null) {
            // The element gets the same offset and text as the document, so the two must stay
            // aligned character for character.
            de.addText(offset, string);
        }
        super.insertString(offset, string, as);
    }
    
    @Override
    public void remove(int offset, int length) throws BadLocationException {
        if (de != null) {
            de.removeText(offset, length);
        }
        super.remove(offset, length);
    }

    public static CustomStyledDocument getStyledDocumentFromDE(DocumentElement documentElement) {
        if (documentElement == null) {
            return new CustomStyledDocument(documentElement);
        }
        StyleContext context = new StyleContext();
        // One Style is reused for every TextElement, and its attributes are overwritten on each
        // pass before the run is appended at the current end given by getLength.
        Style mainStyle = context.addStyle("test", null);
        CustomStyledDocument doc = new CustomStyledDocument(documentElement);
        
        for (TextElement te : documentElement.getTextElement()) {
            try {
                
                StyleConstants.setFontFamily(mainStyle, te.getFontStyle());
                StyleConstants.setBold(mainStyle, te.isBig());
                StyleConstants.setUnderline(mainStyle, te.isUnderline());
                StyleConstants.setStrikeThrough(mainStyle, te.isStroke());
                StyleConstants.setItalic(mainStyle, te.isItalic());
                StyleConstants.setFontSize(mainStyle, te.getTextSize());
                doc.insertCustomString(doc.getLength(), te.getText(), mainStyle);
            } catch (BadLocationException ex) {
                // A failed insert is logged and the loop goes on with the next TextElement, so one
                // bad run does not stop the rest.
                Logger.getLogger(EditorPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return doc;
    }

}
