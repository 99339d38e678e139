package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

/**
 * Positional view over the caller's array: MedDRA code, Nebenwirkung, definition, synonyms. Name
 * and definition are also given as lines that fit the given width in pixels, so the renderer can
 * size the row.
 */
public class NebenwirkungModel {

    private final String[] token;
    private final int width;

    public NebenwirkungModel(String[] tokens, int width) {
        token = tokens;
        this.width = width;
    }

    public String getMedDRACode() {
        return token[0];
    }

    public String getNebenwirkung() {
        return token[1];
    }

    public String[] getNebenwirkungAsArray() {
        return wrap(token[1]);
    }

    public String[] getDefinitionAsArray() {
        return wrap(token[2]);
    }

    /**
     * Splits the text at blanks into lines no wider than width; a word wider than width stands
     * alone on its line. Null or empty text gives one empty line.
     */
    private String[] wrap(String text) {
        List<String> lines = new ArrayList<>();
        if (text != null) {
            JTextArea area = new JTextArea();
            FontMetrics metrics = area.getFontMetrics(area.getFont());
            String line = "";
            for (String word : text.trim().split("\\s+")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && metrics.stringWidth(candidate) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = candidate;
                }
            }
            lines.add(line);
        } else {
            lines.add("");
        }
        return lines.toArray(new String[0]);
    }
}
