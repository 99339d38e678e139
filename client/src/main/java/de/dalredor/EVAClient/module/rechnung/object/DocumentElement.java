package de.dalredor.EVAClient.module.rechnung.object;

import de.dalredor.EVAClient.module.rechnung.gui.components.EditorPanel;
import de.dalredor.EVAClient.module.rechnung.util.CustomStyledDocument;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Represents a single text field on the invoice page.
 * <p>
 *     A {@link DocumentElement} contains {@link TextElement}s and has a size
 *     as well. This way you have the possibility to have a big enough block
 *     of text to write on.
 * </p>
 *
 */
public class DocumentElement {

    /**
     * Represents the location of this {@link DocumentElement}
     */
    private Point point;

    /**
     * Contains the references to all {@link TextElement}s in this {@link DocumentElement}
     */
    private ArrayList<TextElement> textElement;

    /**
     * The width of this {@link DocumentElement}.
     */
    private int width;

    /**
     * The height of this {@link DocumentElement}.
     */
    private int height;

    /**
     * Contains the type of this element.
     */
    private String type;

    /**
     * Determines the kind of alignment. Defaults to <code>0</code>.
     */
    private int align;

    /**
     * Represents if the element was edited or not.
     */
    private boolean edited;

    /**
     * Returns if this {@link DocumentElement} was edited.
     *
     * @return edited
     */
    public boolean isEdited(){
        return edited;
    }

    /**
     * Sets the flag for {@link #edited}
     *
     * @param edited the value for {@link #edited}
     */
    public void setEdited(boolean edited){
        this.edited = edited;
    }

    /**
     * Empty constructor to create an empty and initialised {@link DocumentElement}.
     */
    public DocumentElement() {
        // Starts with one default TextElement so that text edits at offset 0 have an element to
        // land in.
        this.point = new Point(0, 0);
        this.textElement = new ArrayList();
        this.textElement.add(new TextElement());
        this.width = 100;
        this.height = 100;
        this.type = "template";
        this.align = 0;
        this.edited = false;
    }

    /**
     * Constructor which creates a new {@link DocumentElement} with the type <code>type</code>
     *
     * @param type the type of the {@link DocumentElement}
     */
    public DocumentElement( String type){
        this.point = new Point(0,0);
        this.textElement = new ArrayList();
        this.textElement.add(new TextElement());
        this.width = 100;
        this.height = 100;
        this.type = type;
        this.align = 0;
        this.edited = false;
    }

    /**
     *
     * @param p {@link #point}
     * @param width {@link #width}
     * @param height {@link #height}
     * @param type {@link #type}
     * @param textElement {@link #textElement}
     */
    public DocumentElement(Point p, int width, int height, String type, TextElement textElement) {
        // edited is not set here and keeps Java's default of false.
        this.point = p;
        this.textElement = new ArrayList<>();
        this.textElement.add(textElement);
        this.width = width;
        this.height = height;
        this.type = type;
        this.align = 0;
    }

    /**
     * This Method is called, when {@link #textElement} should get a removed part of text.
     *
     * @param offset remove from this offset
     * @param size remove so many <code>char</code>s
     */
    public void removeText(int offset, int size) {
        // text holds the running length used to find where the removal range falls.
        String text = "";
        boolean manyTE = false;
        boolean finished = false;
        // Kept elements are collected into a new list, and any element that is not added is
        // dropped. TextElement objects are changed in place.
        ArrayList<TextElement> textE = new ArrayList();

        edited = true;

        for (TextElement te : textElement) {
            if (finished) {
                textE.add(te);
            } else if (manyTE) {
                if ((text.length() + te.getText().length()) >= offset + size) {
                    finished = true;
                    te.setText(te.getText().substring((offset + size) - text.length()));
                    textE.add(te);
                    text = text + te.getText();
                } else {
                    if(text.length() > offset + size)
                        textE.add(te);
                    text = text + te.getText();
                }
            } else {
                // The element ends before the range starts, so it is kept unchanged.
                if ((text.length() + te.getText().length()) < offset) {
                    textE.add(te);
                    text = text + te.getText();
                } else if ((text.length() + te.getText().length()) > offset + size) {
                    finished = true;
                    te.setText(te.getText().substring(0, offset - text.length())
                            + te.getText().substring((offset - text.length()) + size));
                    textE.add(te);
                    text = text + te.getText();
                } else {
                    // The range starts here but runs to this element's end or past it. Only the
                    // part before offset is kept, and the remaining elements are handled in manyTE
                    // mode.
                    String fullText = te.getText();
                    te.setText(fullText.substring(0, offset - text.length()));
                    textE.add(te);
                    manyTE = true;
                    text = text + fullText;
                }
            }
        }

        // The field now points to a new list, so a list obtained earlier from getTextElement no
        // longer reflects this element.
        this.textElement = textE;
    }

    /**
     * This method is called, when {@link #textElement} should get a new part of text at position <code>offset</code>
     *
     * @param offset the offset where the new text should be placed at
     * @param s the new text
     */
    public void addText(int offset, String s) {
        String text = "";

        // The flag is set even when offset lies beyond all text and nothing is inserted.
        edited = true;

        for (TextElement te : textElement) {
            // The first element whose end reaches offset takes the insert. At a boundary the text
            // joins the earlier element and uses its style. Example: "Hello" and "World" with
            // offset 5 appends to "Hello".
            if ((text.length() + te.getText().length()) >= offset) {
                te.setText(te.getText().substring(0, offset - text.length())
                        + s + te.getText().substring(offset - text.length()));
                break;
            } else {
                text = text + te.getText();
            }
        }
    }

    /**
     * This method updates the variable data of every {@link TextElement} in this {@link DocumentElement}
     *
     * @param rechnungsNummer the number of the invoice
     * @param rechnungsDatum the date of the invoice
     * @param pageNumber the number of the current page
     */
    public void updateVarInfo(String rechnungsNummer, String rechnungsDatum, int pageNumber) {
        for (TextElement te : textElement) {
            te.initiateVariablePairs(rechnungsNummer, rechnungsDatum, pageNumber);
        }
    }

    /**
     * Gets the alignment
     *
     * @return the alignment
     */
    public int getAlign() {
        return align;
    }

    /**
     * Sets the alignment
     *
     * @param align the alignment to use
     */
    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * Gets the {@link java.awt.Point} of this {@link DocumentElement}
     *
     * @return the {@link java.awt.Point}
     */
    public Point getPoint() {
        return point;
    }

    /**
     * Sets the {@link java.awt.Point} of this {@link DocumentElement}
     *
     * @param point the {@link java.awt.Point} to use
     */
    public void setPoint(Point point) {
        this.point = point;
    }

    /**
     * Sets the x value of the {@link java.awt.Point} to <code>x</code>
     *
     * @param x the value to replace
     */
    public void setPointX(int x) {
        // A new Point is created instead of changing the old one, so a Point handed out by
        // getPoint or passed to setPoint is left untouched.
        this.point = new Point(x, this.point.y);
    }

    /**
     * Sets the y value of the {@link java.awt.Point} to <code>y</code>
     *
     * @param y the value to replace
     */
    public void setPointY(int y) {
        this.point = new Point(this.point.x, y);
    }

    /**
     * Adds <code>x</code> to the x value and <code>y</code>
     * to the y value of the current {@link java.awt.Point}
     *
     * @param x the value to add on x
     * @param y the value to add on y
     */
    public void addToPoint(int x, int y) {
        this.point = new Point(this.point.x + x, this.point.y + y);
    }

    /**
     * Gets the width
     *
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the width
     *
     * @param width the width to use
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Gets the height
     *
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the height
     *
     * @param height the height to use
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Gets the {@link TextElement}s of this {@link DocumentElement}
     *
     * @return the {@link TextElement}s
     */
    public ArrayList<TextElement> getTextElement() {
        return textElement;
    }

    /**
     * Sets a complete {@link TextElement} set for this {@link DocumentElement}
     *
     * @param textElement the {@link ArrayList} of {@link TextElement}s to set
     */
    public void setTextElement(ArrayList<TextElement> textElement) {
        this.textElement = textElement;
    }

    /**
     * Gets a {@link TextElement} at index i of this {@link DocumentElement}
     *
     * @param i the index of wanted {@link TextElement}
     * @return the wanted {@link TextElement}
     */
    public TextElement getTextElementAt(int i) {
        return textElement.get(i);
    }

    /**
     * Adds a {@link TextElement} to this {@link DocumentElement}
     *
     * @param textElement the {@link TextElement} to add
     */
    public void addTextElement(TextElement textElement) {
        this.textElement.add(textElement);
    }

    /**
     * Removes a {@link TextElement} from this {@link DocumentElement} at index i
     *
     * @param i the index where to remove the {@link TextElement} at
     */
    public void removeTextElementAt(int i) {
        this.textElement.remove(i);
    }

    /**
     * Replaces the {@link TextElement} at a specific index i
     *
     * @param textElement the {@link TextElement} to set
     * @param i the index where to set the {@link TextElement} at
     */
    public void setTextElementAt(TextElement textElement, int i) {
        this.textElement.set(i, textElement);
    }

    /**
     * Gets the type of this {@link DocumentElement}
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of this {@link DocumentElement}
     *
     * @param type the type to use
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DocumentElement{" + "point=" + point + ", align=" + align
                + ", textElement=" + textElement + ", width=" + width + ", height=" + height + ", type=" + type + '}';
    }

    @Override
    public int hashCode() {
        // align and edited are left out of the hash and equality, so elements that differ only in
        // these still count as equal.
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.point);
        hash = 71 * hash + Objects.hashCode(this.textElement);
        hash = 71 * hash + this.width;
        hash = 71 * hash + this.height;
        hash = 71 * hash + Objects.hashCode(this.type);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DocumentElement other = (DocumentElement) obj;
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.point, other.point)) {
            return false;
        }
        // List equality compares the text elements in order.
        return Objects.equals(this.textElement, other.textElement);
    }

    /**
     * Builds a {@link CustomStyledDocument} out of this {@link DocumentElement} and returns it. This {@link CustomStyledDocument}
     * can be used to add text which may be styled to a {@link CustomStyledDocument} (for example used in {@link EditorPanel})
     *
     * @param scaleFactor the scale factor for the document
     * @param printmode should the rendering be made in print mode?
     * @return a new {@link CustomStyledDocument}
     */
    public CustomStyledDocument getStyleAsStyledDocument(double scaleFactor, boolean printmode) {
        StyleContext context = new StyleContext();
        Style mainStyle = context.addStyle("test", null);
        // A null list yields an empty document instead of failing.
        if (this.textElement == null) {
            return new CustomStyledDocument(this);
        }
        CustomStyledDocument document = new CustomStyledDocument(this);

        // The same Style object is overwritten for each element before its text is appended.
        for (TextElement te : this.textElement) {
            try {
                StyleConstants.setFontFamily(mainStyle, te.getFontStyle());
                StyleConstants.setBold(mainStyle, te.isBig());
                StyleConstants.setUnderline(mainStyle, te.isUnderline());
                StyleConstants.setItalic(mainStyle, te.isItalic());
                // The size is scaled and rounded, e.g. 11 at factor 1.5 gives 16.5, which rounds
                // to 17.
                StyleConstants.setFontSize(mainStyle, (int) Math.round(scaleFactor * te.getTextSize()));
                document.insertCustomString(document.getLength(), te.getText(), mainStyle);
            } catch (BadLocationException ex) {
                Logger.getLogger(EditorPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return document;
    }

    /**
     * Builds a {@link Style} out of this {@link DocumentElement} and returns it. This {@link Style}
     * can be used to add text which may be styled to a {@link CustomStyledDocument} (for example used in {@link EditorPanel})
     *
     * @param scaleFactor the scale factor for the style
     * @param printmode should the rendering be made in print mode?
     * @return a new {@link Style}
     */
    public Style getStyle(double scaleFactor, boolean printmode) {
        StyleContext context = new StyleContext();
        Style mainStyle = context.addStyle("test", null);
        if (this.textElement == null) {
            return mainStyle;
        }
        CustomStyledDocument document = new CustomStyledDocument(this);

        for (TextElement te : this.textElement) {
            try {
                StyleConstants.setFontFamily(mainStyle, te.getFontStyle());
                StyleConstants.setBold(mainStyle, te.isBig());
                StyleConstants.setUnderline(mainStyle, te.isUnderline());
                StyleConstants.setItalic(mainStyle, te.isItalic());
                StyleConstants.setFontSize(mainStyle, (int) Math.round(scaleFactor * te.getTextSize()));
                document.insertCustomString(document.getLength(), te.getText(), mainStyle);
            } catch (BadLocationException ex) {
                Logger.getLogger(EditorPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The returned Style carries the attributes of the last TextElement, because each
        // iteration overwrites them.
        return mainStyle;
    }
}
