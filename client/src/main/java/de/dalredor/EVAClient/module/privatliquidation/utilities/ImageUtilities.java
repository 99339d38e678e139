/*
 * Provides default helpers for raster images and for EPS files. The raster helpers scale, copy and
 * flatten transparency; replaceTransparentColor builds on deepCopy. The EPS helpers share three
 * whole-line patterns for the BoundingBox, translate and scale lines. setEPSProperties rewrites
 * those lines, along with Creator and Title, in place through a PostScriptReplacer.
 * containsRequiredProperties checks that all three are present, and getEPSImageSize reads the size
 * back from the BoundingBox line.
 */
package de.dalredor.EVAClient.module.privatliquidation.utilities;

import de.dalredor.EVAClient.module.privatliquidation.enums.DialogType;
import de.dalredor.EVAClient.module.privatliquidation.objects.PostScriptReplacer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interface für Hilfsobjekte von Bildern.
 */
public interface ImageUtilities {

    /**
     * Skaliert ein vorhandenes Bild neu.
     *
     * @param image   Bild
     * @param width   Breite
     * @param height  Höhe
     * @return Bild mit neuer Größe
     */
    default BufferedImage resizeImage(BufferedImage image, int width, int height) {
        // The smoothly scaled image is drawn onto a new ARGB image, so the caller gets a
        // BufferedImage that keeps alpha.
        Image img = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = resizedImage.createGraphics();
        g2d.drawImage(img, 0, 0, null);
        g2d.dispose();
        return resizedImage;
    }

    /**
     * Skaliert ein vorhandenes Bild neu.
     *
     * @param image   Bild
     * @param scaling Skalierungsfaktor
     * @return Bild mit neuer Größe
     */
    default BufferedImage resizeImage(BufferedImage image, double scaling) {
        // The int cast truncates the sizes: a 101 by 40 image at factor 0.5 becomes 50 by 20. A
        // result of 0 on either side is rejected with an IllegalArgumentException.
        return resizeImage(image, (int) (image.getWidth() * scaling), (int) (image.getHeight() * scaling));
    }

    /**
     * Führt ein Deep Copy des übergebenen Objektes durch.
     *
     * @param image BufferedImage
     * @return Deep Copy des übergebenen BufferedImage
     */
    default BufferedImage deepCopy(BufferedImage image) {
        // Reuses the source type. An image of TYPE_CUSTOM is copied as TYPE_INT_ARGB, since the
        // constructor does not accept TYPE_CUSTOM.
        int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
        BufferedImage newInstance = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics g = newInstance.getGraphics();
        // Drawing into the new raster copies the pixels, so later changes to the copy leave the
        // source untouched.
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return newInstance;
    }

    /**
     * Ersetzt den transparenten Hintergrunds des Bildes durch die Hintergrundfarbe Weiß.
     */
    default BufferedImage replaceTransparentColor(BufferedImage image) {
        // Works on a copy, so the caller's image is not modified.
        BufferedImage replacedImage = deepCopy(image);
        for (int x = 0; x < replacedImage.getWidth(); ++x) {
            for (int y = 0; y < replacedImage.getHeight(); ++y) {
                // Only pixels whose ARGB value is exactly 0, meaning fully transparent black, turn
                // white; partly transparent pixels and transparent pixels carrying a colour are
                // left as they are.
                if (replacedImage.getRGB(x, y) == 0) {
                    replacedImage.setRGB(x, y, Color.WHITE.getRGB());
                }
            }
        }
        // All pixels are read into one array, row by row with the image width as stride. They are
        // written into an RGB image, which drops the alpha channel and keeps only the colour bits.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        replacedImage.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
        BufferedImage imageRGB = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        imageRGB.setRGB(0, 0, imageRGB.getWidth(), imageRGB.getHeight(), pixels, 0, imageRGB.getWidth());
        return imageRGB;
        
    }

    /**
     * Setzt die EPS-Eigenschaften auf die übergebenen Werte.
     *
     * @param pathEPSInput Pfad zur originalen EPS-Grafik
     * @param widthRelativeToPageWidth Breite von EPS relativ zur Seitenbreite
     * @param heightRelativeToPageHeight Höhe von EPS relativ zur Seitenhöhe
     * @param kopf Bezeichnung des Logokopfes
     * @param dialogType Dialogtyp
     * @param logger Logger
     * @return Die EPS-Datei wurde angepasst geschrieben: true, andernfalls false
     */
    default boolean setEPSProperties(Path pathEPSInput, double widthRelativeToPageWidth, double heightRelativeToPageHeight, String kopf, DialogType dialogType, Logger logger) {
        
        // The page size 595 by 842 is scaled by the relative factors and rounded to 8 decimals to
        // strip floating-point noise. Factors 0.5 and 0.1 give 297.5 and 84.2, which are written
        // into the BoundingBox and scale lines.
        double precision = Math.pow(10, 8);
        double width = Math.round(595 * widthRelativeToPageWidth * precision) / precision;
        double height = Math.round(842 * heightRelativeToPageHeight * precision) / precision;
        
        // Polls up to 200 times at 50 ms intervals, about 10 seconds in all, for the file to
        // appear. An interrupt restores the interrupt flag and ends the wait early.
        for (int i = 0; i < 200 && !Files.exists(pathEPSInput); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        if (!Files.exists(pathEPSInput)) {
            logger.log(Level.SEVERE, "EPS-Datei kann nicht angepasst werden, da sie nicht vorhanden ist: " + pathEPSInput.toAbsolutePath());
            return false;
        }
        
        // The whole file is held in memory because the same path is deleted and rewritten below.
        ArrayList<String> lines = new ArrayList<>(50000);
        
        // Pairs run in insertion order on every line. Each pair replaces only the first line that
        // fully matches its pattern, because String.matches needs a whole-line match and the pair
        // then marks itself as replaced.
        PostScriptReplacer postScriptReplacer = new PostScriptReplacer(logger);
        
        postScriptReplacer.addReplacementPair(
                new PostScriptReplacer.ReplacementPair(
                        "Creator",
                        "%%Creator:.*",
                        "%%Creator: Praxisverwaltungssoftware EVA von der Firma Musterhaus Software AG"));
        
        postScriptReplacer.addReplacementPair(
                new PostScriptReplacer.ReplacementPair(
                        "Title",
                        "%%Title:.*",
                        "%%Title: EPS-Grafik fuer den Rechnungskopf " + kopf + " der Privatliquidation (" + dialogType.getName() + ")"));
        
        // The pattern requires exactly four non-negative numbers after the colon, each preceded by
        // a single space.
        postScriptReplacer.addReplacementPair(
                new PostScriptReplacer.ReplacementPair(
                        "BoundingBox",
                        "%%BoundingBox:( \\d+(\\.\\d+)?){4}",
                        "%%BoundingBox: 0 0 " + width + " " + height));
        
        postScriptReplacer.addReplacementPair(
                new PostScriptReplacer.ReplacementPair(
                        "translate",
                        "(\\d+(\\.\\d+)? ){2}translate",
                        "0 0 translate"));
        
        postScriptReplacer.addReplacementPair(
                new PostScriptReplacer.ReplacementPair(
                        "scale",
                        "(\\d+(\\.\\d+)? ){2}scale",
                        width + " " + height + " scale"));
        
        // Decoding as US-ASCII makes a file with other bytes fail with an IOException. That
        // failure is logged and returns false before anything is deleted.
        try (BufferedReader br = Files.newBufferedReader(pathEPSInput, StandardCharsets.US_ASCII)) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                
                line = postScriptReplacer.process(line);
                
                lines.add(line);
            }
            // Unreplaced properties are only logged as warnings; they do not make the method
            // return false.
            postScriptReplacer.evaluate();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "EPS-Datei konnte nicht gelesen werden: " + pathEPSInput.toAbsolutePath(), ex);
            return false;
        }
        
        try {
            // A failed delete is only logged; the writer below still overwrites the file through
            // TRUNCATE_EXISTING.
            Files.delete(pathEPSInput);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Die alte EPS-Datei konnte nicht gelöscht werden", ex);
        }
        
        // Output is written in Cp1252 with '\n' line ends, because readLine stripped whatever line
        // ends the input had.
        try (BufferedWriter bw = Files.newBufferedWriter(pathEPSInput, Charset.forName("Cp1252"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            char newLine = '\n';
            for (String line : lines) {
                // Writing stops at the first line equal to %%EOF, which is written without a
                // trailing newline, so any lines after it are dropped. A file without such a line
                // is written in full.
                if (!line.equals("%%EOF")) {
                    bw.write(line);
                    bw.write(newLine);
                } else {
                    bw.write("%%EOF");
                    break;
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "EPS-Datei konnte nicht angepasst werden: " + pathEPSInput.toAbsolutePath(), ex);
            return false;
        }
        
        return true;
    }
    
    /**
     * Gibt an, ob in der EPS-Datei alle benötigten Eigenschaften enthalten sind.
     * 
     * @param pathEPS Pfad zur EPS-Grafik
     * @param logger Logger
     * @return Es existieren alle benötigen Eigenschaften: true, andernfalls false 
     */
    default boolean containsRequiredProperties(Path pathEPS, Logger logger) {
        // Each line counts for at most one flag, checked in the order BoundingBox, translate,
        // scale.
        boolean isBoundingBox = false;
        boolean isTranslate = false;
        boolean isScale = false;
        
        try (BufferedReader br = Files.newBufferedReader(pathEPS, StandardCharsets.US_ASCII)) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.matches("%%BoundingBox:( \\d+(\\.\\d+)?){4}")) {
                    isBoundingBox = true;
                } else if (line.matches("(\\d+(\\.\\d+)? ){2}translate")) {
                    isTranslate = true;
                } else if (line.matches("(\\d+(\\.\\d+)? ){2}scale")) {
                    isScale = true;
                }
                
                // Returns as soon as all three have been seen, without reading the rest of the
                // file.
                if (isBoundingBox && isTranslate && isScale) {
                    return true;
                }
            }
        } catch (IOException ex) {
            // A read failure is logged and falls through to false.
            logger.log(Level.WARNING, "EPS-Datei konnte nicht gelesen werden: " + pathEPS.toAbsolutePath(), ex);
        }
        return false;
    }
    
    /**
     * Ermittle die Größe des Bildes der übergebenen EPS-Datei.
     * 
     * @param pathEPS Pfad zur EPS-Grafik
     * @param logger Logger
     * @return Größe der EPS-Pixelgrafik
     */
    default Dimension getEPSImageSize(Path pathEPS, Logger logger) {
        try (BufferedReader br = Files.newBufferedReader(pathEPS, StandardCharsets.US_ASCII)) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.matches("%%BoundingBox:( \\d+(\\.\\d+)?){4}")) {
                    // Splitting on spaces gives the tag and four numbers; width is the third
                    // number minus the first, height the fourth minus the second. "%%BoundingBox:
                    // 0 0 297.5 84.2" gives 298 by 84, because Math.round rounds halves up.
                    String[] splitted = line.split(" ");
                    return new Dimension(
                            Math.round(Float.parseFloat(splitted[3]) - Float.parseFloat(splitted[1])),
                            Math.round(Float.parseFloat(splitted[4]) - Float.parseFloat(splitted[2])));
                }
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "EPS-Datei konnte nicht gelesen werden: " + pathEPS.toAbsolutePath(), ex);
        }
        // Reached when no BoundingBox line matched or reading failed; the caller then gets null.
        logger.log(Level.WARNING, "Die EPS-Eigenschaft BoundingBox konnte nicht ermittelt werden: " + pathEPS.toAbsolutePath());
        return null;
    } 
    
}
