/*
 * Parses the tagged string that FontWriter produces back into a DocumentElement that holds one
 * TextElement per run of text. The input is split at every '>', so each piece is optional text
 * followed by at most one tag. The text becomes a run with the formatting in force, and the tag
 * then updates that formatting for later runs. Bold, italic, underline and strike flags are
 * switched on by an opening tag and off by its closing form, while size and family tags set values
 * that persist. The point, width, height and type passed to the constructor are copied onto the
 * resulting element.
 */
package de.dalredor.EVAClient.module.rechnung.util;

import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;

import java.awt.Point;

import javax.swing.text.ElementIterator;

public class FontReader {

    private ElementIterator _it;
    private String inputString;
    private Point point;
    private int width;
    private int height;
    private String type;

    protected static final String NEWLINE = "\n";

    public FontReader(Point p ,int width, int height, String type, String inputString) {
        this.inputString = inputString;
        this.point = p;
        this.width = width;
        this.height = height;
        this.type = type;

    }

    public DocumentElement readString() {
        DocumentElement de = null;
        int textSize = 0;
        String fontStyle = "";
        boolean big = false;
        boolean italic = false;
        boolean underline = false;
        boolean stroke = false;
        boolean isElem = true;


        // Empty input yields one 12-point Arial run of a single space rather than an element with
        // no text.
        if (inputString.isEmpty()) {
            return new DocumentElement(point, width, height, type, new TextElement(" ", 12, "Arial", false, false, false, false));
        }

        // Line breaks become real newlines first, so they survive as text in the runs instead of
        // being read as a tag named br and dropped.
        inputString = inputString.replace("<br/>", "\n");

        // For example, '<b><fontsize: 14>Hi</b>' splits into '<b', '<fontsize: 14' and 'Hi</b'.
        // The first piece sets big and the second sets textSize from the token after the space.
        // The third adds the run 'Hi' as bold 14 before its closing tag clears big.
        for (String s : inputString.split(">")) {
            if (s.length() == 0) {
                continue;
            }
            if (!s.startsWith("<")) {
                if (de == null) {
                    // A run read before any size or family tag gets size 0 and an empty family
                    // name.
                    de = new DocumentElement(point, width, height, type, new TextElement(s.split("<")[0], textSize, fontStyle, big, italic, underline, stroke));
                } else {
                    de.addTextElement(new TextElement(s.split("<")[0], textSize, fontStyle, big, italic, underline, stroke));
                }
            }
            // plain text without a following tag
            if (s.split("<").length < 2) {
                continue;
            }
            s = s.split("<")[1];

            if (s.contains("/")) {
                // Every '/' is stripped, so a closing tag leaves the same name as its opening
                // form, with isElem false.
                isElem = false;
                s = s.replace("/", "");
            } else {
                isElem = true;
            }
            switch (s) {
                case "i":
                    italic = isElem;
                    break;
                case "b":
                    big = isElem;
                    break;
                case "u":
                    underline = isElem;
                    break;
                case "s":
                    stroke = isElem;
                    break;
                default:
                    break;
            }

            if (s.contains("fontsize")) {
                // Takes the second space-separated token, so 'fontsize: 14' gives 14; a token that
                // is not an integer throws NumberFormatException out of readString.
                textSize = Integer.parseInt(s.split(" ")[1]);
            } else if (s.contains("fontfamily") && s.split(" ").length > 1) {
                // Everything after the first space is kept; a bare "Times" is mapped to
                // "Times New Roman" here.
                fontStyle = s.substring(s.indexOf(' ') + 1);
                if (fontStyle.equals("Times")) {
                    fontStyle = "Times New Roman";
                }
            }

        }
        if (de == null) {
            // Input made only of tags still yields one single-space run, falling back to 12 and
            // Arial when no size or family was read.
            return new DocumentElement(point, width, height, type, new TextElement(" ", textSize > 0 ? textSize : 12, fontStyle.isEmpty() ? "Arial" : fontStyle, big, italic, underline, stroke));
        }
        return de;
    }

}
