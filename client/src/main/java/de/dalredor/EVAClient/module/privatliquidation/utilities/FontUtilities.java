package de.dalredor.EVAClient.module.privatliquidation.utilities;

import de.dalredor.EVAClient.module.privatliquidation.enums.Fonts;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * Interface für Hilfsmethoden der Schriftwiedergaben.
 */
public interface FontUtilities {

    /**
     * Berechnet die Breite für einen bestimmten Text bei Ausgabe mittels der Buchstaben
     * unter Berücksichtigung der (Leer-)Zeichen zwischen den Buchstaben.
     *
     * @param text Ausgabetext
     * @param font Schriftart
     * @param fontType Spezifikation für Schriftbreite
     * @param fontWeight Spezifikation für Schriftstärke
     * @param scalingFontWidth Skalierungsfaktor für die Schriftbreite
     * @param pageWidth Breite der Seite
     * @return Breite des Ausgabetextes
     */
    default double getStringWidth(String text, Font font, Fonts.FontType fontType, Fonts.FontWeight fontWeight, double scalingFontWidth, int pageWidth) {
        if (fontType == Fonts.FontType.SPEZIALMONOSCHRIFT) {
            // Each character gets a fixed advance of pageWidth/114, ignoring font and weight. For
            // example, page width 1140, 10 characters and scaling 1 give 100.
            return (pageWidth / 114.0) * text.length() * scalingFontWidth;
        }
        // Courier keeps 1.27 for every type. Other fonts use 0.68 for SCHMALSCHRIFT, 1.0 for
        // BREITSCHRIFT and 1.27 for NORMALSCHRIFT.
        double scalingFontType = 1.27;
        if (!font.getName().equals("Courier")) {
            switch (fontType) {
                case SCHMALSCHRIFT:
                    scalingFontType = 0.68;
                    break;
                case BREITSCHRIFT:
                    scalingFontType = 1.0;
                    break;
            }
        }
        Font realFont;
        switch (fontWeight) {
            case BOLD:
                // Bold text is measured one point larger than the given font.
                realFont = new Font(font.getName(), Font.BOLD, font.getSize() + 1);
                break;
            default:
                realFont = font;
        }
        FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
        double fontWidthPure = realFont.getStringBounds(text, fontRenderContext).getWidth();
        // For example, page width 790 gives 11.4/21 × 790/395 ≈ 1.0857, so a raw width of 100 in
        // NORMALSCHRIFT with scaling 1 becomes about 137.9.
        double fontWidthScaled = fontWidthPure * 11.4 / 21.0 * pageWidth / 395.0 * scalingFontType * scalingFontWidth;
        return fontWidthScaled;
    }

    /**
     * Berechnet die Höhe einer bestimmten Schriftart unter Berücksichtigung des
     * Skalierungsverhältnisses zwischen Seitenbreite und wirklicher Breite.
     *
     * @param font Schriftart
     * @param pageWidth Breite der Seite
     * @return Höhe bei der Schriftart
     */
    default double getFontHeight(Font font, int pageWidth) {
        FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
        double fontHeightPure = font.getStringBounds("", fontRenderContext).getHeight();
        // Uses the same page factor as getStringWidth, reduced by 0.94.
        double fontHeightScaled = fontHeightPure * 11.4 / 21.0 * pageWidth / 395.0 * 0.94;
        return fontHeightScaled;
    }

}
