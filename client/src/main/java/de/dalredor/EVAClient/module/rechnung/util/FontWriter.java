/*
 * Serialises a styled document into the tagged text format that FontReader parses. printFont walks
 * the whole element tree from the root and handles each leaf text run in turn. For each run it
 * writes the bold, italic, underline and strike tags, then the size and family tags. Next comes
 * the text with newlines as '<br/>', and last the matching closing tags in reverse order. The
 * iterator is created once in the constructor and advanced by printFont.
 */
package de.dalredor.EVAClient.module.rechnung.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class FontWriter {

    private StyledDocument _sd;
    private ElementIterator _it;

    protected static final char NEWLINE = '\n';

    public FontWriter(CustomStyledDocument doc) {
        _sd = doc;
        _it = new ElementIterator(doc.getDefaultRootElement());
    }

    public String printFont() {
        _it.current();

        Element next = null;

        int i = 0;
        String s = "";
        // Only leaf 'content' elements carry text; paragraph and root elements are passed over.
        while ((next = _it.next()) != null) {
            if (isText(next)) {
                s += writeContent(next);
            }
        }
        // Everything from the last '<br/>' on is cut, which removes the final newline that a Swing
        // document always holds. The end tags after it go too, and FontReader does not need them.
        if (s.lastIndexOf("<br/>") < 0) {
            return s;
        } else {
            return s.substring(0, s.lastIndexOf("<br/>"));
        }
    }

    private boolean isText(Element elem) {
        return elem.getName() == "content";
    }

    private String writeContent(Element elem) {

        AttributeSet attr = elem.getAttributes();

        String startTags = getStartTag(attr);
        // Runs with no text emit nothing, not even tags.
        if (getText(elem).isEmpty()) {
            return "";
        }
        String content = startTags + getText(elem) + getEndTag(startTags);

        return content;
    }

    private String getText(Element elem) {
        try {
            return _sd.getText(elem.getStartOffset(),
                    elem.getEndOffset() - elem.getStartOffset()).replace("\n", "<br/>");
        } catch (BadLocationException ex) {
            Logger.getLogger(FontWriter.class.getName()).log(Level.SEVERE, null, ex);
            // A failed read yields an empty string, which writeContent treats as an empty run.
            return "";
        }

    }

    // closes the start tags in reverse order
    private String getEndTag(String startTags) {
        // For '<b><fontsize: 12><fontfamily: Arial>' the split gives an empty first piece, then
        // 'b>', 'fontsize: 12>' and 'fontfamily: Arial>'. Skipping index 0 and prepending each
        // piece gives '</fontfamily: Arial></fontsize: 12></b>'.
        String[] startOrder = startTags.split("<");
        String tags = "";
        for (int i = 1; i < startOrder.length; i++) {
            tags = "</" + startOrder[i] + tags;
        }
        return tags;
    }

    private String getStartTag(AttributeSet attr) {
        String tag = "";
        if (StyleConstants.isBold(attr)) {
            tag += "<b>";
        }
        if (StyleConstants.isItalic(attr)) {
            tag += "<i>";
        }
        if (StyleConstants.isUnderline(attr)) {
            tag += "<u>";
        }
        if (StyleConstants.isStrikeThrough(attr)) {
            tag += "<s>";
        }
        // Size and family tags are always written, so every run carries both values back to
        // FontReader.
        tag += "<fontsize: " + StyleConstants.getFontSize(attr) + ">";
        tag += "<fontfamily: " + StyleConstants.getFontFamily(attr) + ">";

        return tag;
    }

}
