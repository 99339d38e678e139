/*
 * Ties a DocumentElement to a Swing JTextPane and the styled document shown in it. The second
 * constructor builds the document and a new pane at a scale factor, updateTextPane rebuilds both
 * for a new scale or for print mode, and setStyle applies a style to the selected range by
 * rebuilding the DocumentElement. Each path applies the element's alignment through the shared
 * mainStyle as paragraph attributes. The selection getters map the pane's caret back onto the
 * element's list of TextElements.
 */
package de.dalredor.EVAClient.module.rechnung.object;

import de.dalredor.EVAClient.module.rechnung.util.CustomStyledDocument;
import de.dalredor.EVAClient.module.rechnung.util.FontReader;
import de.dalredor.EVAClient.module.rechnung.util.FontWriter;

import java.awt.Color;
import java.util.Objects;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class TextPaneElement {

    private CustomStyledDocument doc;
    private JTextPane textPane;
    private DocumentElement documentElement;
    private final StyleContext context = new StyleContext();
    /**
     * One Style per instance; its alignment is overwritten before each use, so it never keeps an
     * old value.
     */
    private final Style mainStyle = context.addStyle("test", null);

    public TextPaneElement(CustomStyledDocument doc, JTextPane textPane, DocumentElement documentElement) {
        this.doc = doc;
        this.textPane = textPane;
        this.documentElement = documentElement;

    }

    /**
     * Builds the document and pane at once, so getTextPane is never null after this constructor.
     */
    public TextPaneElement(DocumentElement documentElement, double scaleFactor) {
        this.documentElement = documentElement;
        this.updateComp(scaleFactor);
    }

    public CustomStyledDocument getDoc() {
        return doc;
    }

    public void setDoc(CustomStyledDocument doc) {
        this.doc = doc;
    }

    public JTextPane getTextPane() {
        return textPane;
    }

    public void setTextPane(JTextPane textPane) {
        this.textPane = textPane;
    }

    public DocumentElement getDe() {
        return documentElement;
    }

    public void setDe(DocumentElement documentElement) {
        this.documentElement = documentElement;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.doc);
        hash = 37 * hash + Objects.hashCode(this.textPane);
        hash = 37 * hash + Objects.hashCode(this.documentElement);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final TextPaneElement other = (TextPaneElement) obj;
        if (!Objects.equals(this.doc, other.doc)) {
            return false;
        }
        if (!Objects.equals(this.textPane, other.textPane)) {
            return false;
        }
        return Objects.equals(this.documentElement, other.documentElement);
    }

    private void updateComp(double scaleFactor) {
        //Document bauen inkl. Formatierung
        this.doc = this.documentElement.getStyleAsStyledDocument(scaleFactor, false);

        //Alignment ermitteln
        int align = 0;

        // Values 0 to 3 pass through unchanged as the Swing alignment constants (left, center,
        // right, justified); any other value leaves 0, which is left.
        switch (this.documentElement.getAlign()) {
            case 0:
                align = 0;
                break;
            case 1:
                align = 1;
                break;
            case 2:
                align = 2;
                break;
            case 3:
                align = 3;
                break;
        }

        //Setzen für KomponentenParagraphAttributes
        StyleConstants.setAlignment(mainStyle, align);
        // Replaces the paragraph attributes of the whole text, so alignment applies to every
        // paragraph.
        this.doc.setParagraphAttributes(0, doc.getLength(), mainStyle, true);

        this.textPane = new JTextPane(this.doc);

        this.textPane.setEditable(true);

        if (this.documentElement != null) {
            // Casting truncates, so x 33 at factor 1.5 gives 49.5 and becomes 49.
            this.textPane.setBounds((int) (this.documentElement.getPoint().x * scaleFactor), (int) (this.documentElement.getPoint().y * scaleFactor), (int) (this.documentElement.getWidth() * scaleFactor), (int) (this.documentElement.getHeight() * scaleFactor));
        } else {
            this.textPane.setBounds(22, 22, 200, 200);
        }

        Color transparent = new Color(0, 0, 0, 0);
        // Not painting the background, together with an alpha-0 color, lets anything behind the
        // pane show through.
        this.textPane.setOpaque(false);
        this.textPane.setBackground(transparent);
        this.textPane.revalidate();
    }

    /**
     * Needs a pane already set, by either constructor or setTextPane, since the new document is
     * put into it.
     */
    public void updateTextPane(double scaleFactor, boolean printmode) {
        //Document bauen inkl. Formatierung
        this.doc = this.documentElement.getStyleAsStyledDocument(scaleFactor, printmode);

        //Alignment ermitteln
        int align = 0;

        switch (this.documentElement.getAlign()) {
            case 0:
                align = 0;
                break;
            case 1:
                align = 1;
                break;
            case 2:
                align = 2;
                break;
            case 3:
                align = 3;
                break;
        }

        //Setzen für KomponentenParagraphAttributes
        StyleConstants.setAlignment(mainStyle, align);
        this.doc.setParagraphAttributes(0, doc.getLength(), mainStyle, true);
        this.textPane.setDocument(doc);
        // Rounds rather than truncates, so x 33 at factor 1.5 gives 49.5 and becomes 50.
        this.textPane.setBounds((int) Math.round(this.documentElement.getPoint().x * scaleFactor), (int) Math.round(this.documentElement.getPoint().y * scaleFactor), (int) Math.round(this.documentElement.getWidth() * scaleFactor), (int) Math.round(this.documentElement.getHeight() * scaleFactor));

    }

    //Methode, die das selectierte TextElement findet
    public TextElement getSelectedTextElement() {
        // Adds up the text lengths in order and returns the first element whose end offset lies
        // past the selection start. With lengths 5 and 3, a caret at 5 gives the second element,
        // and a caret at 8, the very end, gives null.
        int temp = 0;

        for (TextElement te : this.documentElement.getTextElement()) {
            temp += te.getText().length();

            if (temp > this.textPane.getSelectionStart()) {
                return te;
            }
        }

        return null;
    }

    //Methode, die den Index des selektieren TextElements findet
    public int getIndexSelectedTextElement() {
        // Same walk as getSelectedTextElement but returns the position, with -1 when the caret is
        // at or past the end.
        int temp = 0;

        for (int i = 0; i < this.documentElement.getTextElement().size(); i++) {
            temp += this.documentElement.getTextElement().get(i).getText().length();

            if (temp > this.textPane.getSelectionStart()) {
                return i;
            }
        }

        return -1;
    }

    public void setStyle(Style style, double scaleFactor) {
        // Starts from a document rebuilt out of the element, not from the pane's document, so only
        // formatting stored in the element carries over.
        CustomStyledDocument document = CustomStyledDocument.getStyledDocumentFromDE(this.documentElement);

        // Passing false merges the style into the existing character attributes of the selection
        // instead of replacing them.
        document.setCharacterAttributes(this.textPane.getSelectionStart(), this.textPane.getSelectionEnd() - this.textPane.getSelectionStart(), style, false);

        int selStart = this.textPane.getSelectionStart();
        int selEnd = this.textPane.getSelectionEnd();
        int aligment = this.documentElement.getAlign();

        FontWriter fw = new FontWriter(document);
        // Writes the styled document out as a font string and parses it back, keeping the
        // element's point, size and type, to get a new DocumentElement.
        FontReader fr = new FontReader(this.documentElement.getPoint(), this.documentElement.getWidth(), this.documentElement.getHeight(), this.documentElement.getType(), fw.printFont());

        this.documentElement = fr.readString();
        this.doc = this.documentElement.getStyleAsStyledDocument(scaleFactor, false);

        int align = 0;

        switch (aligment) {
            case 0:
                align = 0;
                break;
            case 1:
                align = 1;
                break;
            case 2:
                align = 2;
                break;
            case 3:
                align = 3;
                break;
        }

        // The parsed element takes the alignment saved before the round trip.
        this.documentElement.setAlign(aligment);
        StyleConstants.setAlignment(mainStyle, align);
        this.doc.setParagraphAttributes(0, this.doc.getLength(), mainStyle, true);

        this.textPane.setDocument(doc);

        // Replacing the document moves the caret, so the selection read earlier is set again.
        this.textPane.setSelectionStart(selStart);
        this.textPane.setSelectionEnd(selEnd);

    }

}
