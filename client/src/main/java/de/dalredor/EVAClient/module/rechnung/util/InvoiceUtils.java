package de.dalredor.EVAClient.module.rechnung.util;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

import util.Misc;

/**
 * Hilfsklasse für die Rechnungsdesigner Komponenten
 */
public class InvoiceUtils {

    /**
     * Liest ein Bild aus dem übergebenen Pfad
     *
     * @param filePath Pfad zum Bild
     * @return Bild als BufferedImage; null, wenn es nicht gelesen werden kann
     */
    public static BufferedImage selectImage(String filePath) {
        BufferedImage bi = null;
        try {
            // ImageIO.read also returns null when no reader supports the format, so null covers
            // both unreadable files and unknown formats.
            bi = ImageIO.read(new File(filePath));
        } catch (IOException ex) {
            Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bi;
    }

    /**
     * Sichert die Position des übergebenen JTextPanes auf dem eva Server
     *
     * @param textPane JTextPane, dessen Position gesichert wird
     * @param evaClient EVAClient
     * @param head Header, welche Seite das übergebene JTextPane hat
     */
    public static void saveToServer(JTextPane textPane, EVAClientInterface evaClient, String head) {
        // Anführungszeichen für den Mumps-String verdoppeln
        String safeHead = head == null ? null : head.replace("\"", "\"\"");
        try {
            // These are two separate commands, so if the second fails PositionX is already stored.
            // Coordinates are written as unquoted integers.
            evaClient.getEVAConnector().executeCommand("eva", "S ^PRM(\"BGINVOICE\",\"" + safeHead + "\",\"PositionX\")=" + textPane.getLocation().x);
            evaClient.getEVAConnector().executeCommand("eva", "S ^PRM(\"BGINVOICE\",\"" + safeHead + "\",\"PositionY\")=" + textPane.getLocation().y);
            evaClient.getLogger().log(Level.FINER, "Bild wurde gespeichert!");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Vergleicht zwei ArrayLists mit DocumentElements elementweise an
     * gleicher Position
     *
     * @param allInvoicePos alle DocumentElements von der aktuellen Rechnungsform
     * @param dataFromServer DocumentElements vom letzten Speichervorgang
     * @return ist die Liste(n) gleich?
     */
    public static boolean equalTemplates(ArrayList<DocumentElement> allInvoicePos, ArrayList<DocumentElement> dataFromServer) {
        // Missing server data counts as a changed template.
        if (dataFromServer == null) {
            return false;
        }
        if (allInvoicePos.size() != dataFromServer.size()) {
            return false;
        }
        for (int i = 0; i < allInvoicePos.size(); i++) {
            // Elements are compared by index, so the same elements in another order count as
            // different. The fixed order built by createRFormula matters here.
            if (!allInvoicePos.get(i).equals(dataFromServer.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gibt einen Neuen Punkt innerhalb der Druckgrenzen wieder
     *
     * @param location aktuelle Position
     * @param dimension Dimension der Druckgrenzen
     * @param width Breite des Panels
     * @param height Hoehe des Panels
     * @param diffX Entfernung zur neuen Position
     * @param diffY Entfernung zur neuen Position
     * @return Punkt in den Druckgrenzen
     */
    public static Point getPointWithinBoundry(Point location, Dimension dimension, int width, int height, int diffX, int diffY) {
        // Clamping applies the lower bound first, then the upper bound. Example: location (400,
        // 10), diff (300, -20), bounds 595 x 842, panel 250 x 100: x = 700 clamps to 345, y = -10
        // clamps to 0.
        int newX = location.x + diffX;
        newX = Math.max(newX, 0);
        newX = Math.min(newX, dimension.width - width);

        int newY = location.y + diffY;
        newY = Math.max(newY, 0);
        newY = Math.min(newY, dimension.height - height);

        // When the panel is at least as large as the bounds, the min step above gives a negative
        // value, so that axis is pinned to 0. Example: width 600 in bounds 595 gives min(x, -5),
        // which is reset to 0.
        if (width >= dimension.width) {
            newX = 0;
        }
        if (height >= dimension.height) {
            newY = 0;
        }
        return new Point(newX, newY);
    }

    /**
     * Holt das ausgewählte Bild
     *
     * @param filePath Pfad zum Bild
     * @return BufferedImage des ausgewählten Bildes
     */
    public static BufferedImage getImageFrom(String filePath) {
        try {
            File file = new File(filePath);
            // As in selectImage, a null result can also mean an unsupported format.
            return ImageIO.read(file);
        } catch (IOException ex) {
            Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Gibt den Pfad zu den Bildern auf dem eva-Server wieder
     *
     * @return Pfad vom Bildverzeichnis
     *
     * @throws RemoteException die Verbindung zum Server wurde verloren / wird
     * nicht korrekt behandelt
     */
    public static String getPathToImageFile(EVAConnector evaConnector, String fileName) throws RemoteException {
        if (evaConnector == null) {
            return null;
        }
        // The path is built with '/' separators whatever the client platform. A null connector
        // gives a null path.
        return evaConnector.getPathToEvaintOnServer() + "/eva/bgInvoiceImages/" + fileName;
    }

    /**
     * Holt nur den Filename aus dem kompletten ImagePath
     *
     * @param imageName Gibt den Filename des Bildes wieder
     * @return Aneigener Filename aus dem ImagePath
     */
    public static String getFilename(String imageName) {
        // Example: "bilder/logo.png" gives "logo.png".
        return new File(imageName).getName();
    }

    /**
     * Holt einen String mit der Dateiendung aus einem Pfad zu einem Bild
     *
     * @param filePath Pfad zu einem Bild
     * @return String mit nur der Dateiendung (z.B. "jpeg" oder "png")
     */
    public static String getFileType(String filePath) {
        // Example: "C:/img/logo.png" gives ".png", then "png". Without any dot, lastIndexOf gives
        // -1 and substring throws StringIndexOutOfBoundsException. A dot only in a folder name, as
        // in "a.b/c", gives "b/c".
        String extension = filePath.substring(filePath.lastIndexOf("."));
        return extension.substring(1);
    }

    /**
     * Nimmt eine Schriftart von den Ein-Stellungen an, sucht aus den
     * vorgegebenen Schriftarten aind anchfolgend die Arten aus, die der
     * PdfBox-Generator benötigt
     *
     * @param te Textelement, welches die Einstellungen zu den Schriftarten
     * enthält, welche
     * @return Font zu der eingestellten Schriftart; "HELVETICA", wenn die
     * Schriftart nicht auflösbar ist
     */
    public static PDFont getFont(TextElement te) {
        // Bold is taken from isBig().
        boolean bold = te.isBig();
        boolean italic = te.isItalic();

        // A null font style throws NullPointerException, as any switch on a String does. Each case
        // returns for all four bold/italic combinations, so its break is never reached. The
        // Helvetica block below serves only unknown names.
        switch (te.getFontStyle()) {
            case "Arial":
                if (bold && italic) {
                    return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
                } else if (bold && !italic) {
                    return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
                } else if (!bold && italic) {
                    return new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
                } else if (!bold && !italic) {
                    return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                }
                break;
            case "Times New Roman":
                if (bold && italic) {
                    return new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
                } else if (bold && !italic) {
                    return new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
                } else if (!bold && italic) {
                    return new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);
                } else if (!bold && !italic) {
                    return new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
                }
                break;
            case "Courier":
            case "Curial":
            case "Monospaced":
                if (bold && italic) {
                    return new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
                } else if (bold && !italic) {
                    return new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
                } else if (!bold && italic) {
                    return new PDType1Font(Standard14Fonts.FontName.COURIER_OBLIQUE);
                } else if (!bold && !italic) {
                    return new PDType1Font(Standard14Fonts.FontName.COURIER);
                }
                break;
            default:
                Logger.getLogger(InvoiceUtils.class.getName()).log(Level.FINE, "Unbekannte Schriftart {0}, es wird Arial verwendet", te.getFontStyle());
                break;
        }
        if (bold && italic) {
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
        } else if (bold) {
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        } else if (italic) {
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        } else {
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        }
    }

    /**
     * Entfernt alle Zeichen, die nicht in der WinAnsi-Kodierung enthalten sind
     *
     * @param text String, welchem auf nicht druckbare Zeichen untersucht werden
     * soll
     * @return Bereinigter String
     */
    public static String removeIllegalChars(String text) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Characters are dropped, not replaced. Each char is tested by its glyph name
            // against the encoding. Empty input gives an empty string.
            if (WinAnsiEncoding.INSTANCE.contains(GlyphList.getAdobeGlyphList().codePointToName(text.charAt(i)))) {
                b.append(text.charAt(i));
            }
        }
        return b.toString();
    }

    /**
     * Berechnet die Länge des übergebenen Strings mit der im TextElement
     * ausgewählten Schriftart/Schriftgröße
     *
     * @param s String, nach welchen Länge gewünscht ist
     *
     * @return Länge des Strings; 0, falls String nicht vergleichbar ist
     */
    public static double getTextWidth(TextElement te, String s, EVAClientInterface evaClient) {
        return getTextWidth(te.getTextSize(), te, s, evaClient);
    }

    /**
     * Berechnet die Länge des übergebenen Strings mit der im TextElement
     * ausgewählten Schriftart und der übergebenen Schriftgröße
     *
     * @param s String, nach welchen Länge gewünscht ist
     *
     * @return Länge des Strings; 0, falls String nicht vergleichbar ist
     */
    public static double getTextWidth(int textSize, TextElement te, String s, EVAClientInterface evaClient) {
        double stringWidth = 0;
        try {
            // Standard 14 glyph widths are in units of 1/1000 of the font size. Example: size 12
            // and 2500 units give 30.0 points. On an IOException 0 is returned.
            stringWidth = (double) textSize * getFont(te).getStringWidth(removeIllegalChars(s)) / 1000;
        } catch (IOException ex) {
            Logger.getLogger(TextElement.class.getName()).log(Level.SEVERE, null, ex);
        }
        return stringWidth;
    }

    /**
     * Prüft, ob ein Stringwert eine Zahl ist, fängt die Exception ab, um
     * keinen Absturz zu verursachen
     *
     * @param strNum Wert, der geprüft werden soll
     * @return ob der String-Wert eine Zahl ist
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            // Double.parseDouble also accepts "NaN", "Infinity", "1e3", hex floats, suffixes like
            // "1d" and surrounding whitespace, so true does not mean digits only.
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Nimmt einen Mumps Wert (yymmdd) und gibt einen String in der Form
     * dd.mm.yy wieder, gibt dei Werte 00.00.00 aus, wenn die Mumps-Zahl nicht
     * die Länge 6 hat.
     *
     * @param date Mumps Datum
     * @return dd.mm.yy
     */
    public static String convertMumpsDate(String date) {
        // Only the length is checked, not whether the characters are digits. Example: "240116"
        // gives "16.01.24". A null date throws.
        if (date.length() != 6) {
            return "00.00.00";
        }
        return date.substring(4) + "." + date.substring(2, 4) + "." + date.substring(0, 2);
    }

    /**
     * Sichert das neue Bild auf dem eva Server
     *
     * @param evaClient EVAClient
     * @param selectImage Bild, welches gesichert werden soll
     * @return ist das hinzufügen erfolgt?
     */
    public static boolean addImageToServer(EVAClientInterface evaClient, ImageElement selectImage) {
        if (selectImage == null) {
            return false;
        }
        try {
            byte[] bytes = CustomIconHelper.convertBufferedImageToByteArray(selectImage.getOriginalImage(), "png");
            // The name is rewritten on the passed ImageElement before the upload, so the change
            // stays even when the upload fails or no bytes exist. The name must contain a dot;
            // otherwise lastIndexOf gives -1 and substring throws.
            selectImage.setImageName(selectImage.getImageName().substring(0, selectImage.getImageName().lastIndexOf('.')) + ".jpg");
            if (bytes != null) {
                evaClient.getEVAConnector().putSmallFileToServer(evaClient.getEVAConnector().getPathToEvaextOnServer() + "/vorlagen/"
                        + selectImage.getImageName(), bytes, true);
            } else {
                evaClient.getEVAConnector().getLogger().log(Level.WARNING, "Bild nicht vorhanden");
            }
            // True is also returned when no bytes were produced; only an IOException gives false.
            return true;
        } catch (IOException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Zugriff auf Server nicht möglich!", ex);
            return false;
        }
    }

    /**
     * Nimmt einen String welcher dem Typ eines JTextPanes entspricht, gibt den
     * deutschen Begriff wieder
     *
     * @param type ist ein JTextPane vom Typ "head", "Briefkopf" oder "invoice"
     * @param defaultString gibt einen String wieder, falls der Typ nicht der
     * obriegen Auswahl
     * @return Deutscher String für die jeweilge Auswahl
     */
    public static String getTypeInGerman(String type, String defaultString) {
        // A null type throws; unknown types return defaultString unchanged.
        switch (type) {
            case "head":
                defaultString = "Kopf";
                break;
            case "Briefkopf":
                defaultString = "Briefkopf";
                break;
            case "invoice":
                defaultString = "Rechnungblock";
                break;
            default:
                break;
        }
        return defaultString;
    }

    /**
     * Gibt das heutige Datum in der übergebenen Form wieder
     *
     * @param pattern Form des Datums
     * @return String mit dem heutigen Datum
     */
    public static String getCurrentDate(String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern(pattern);
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Erstellt eine DefaulFormel in das Rechnungsformular, so dass ein Anfang
     * gesetzt ist
     *
     * @param page welche Seite wird angezeigt
     * @return ArrayList mit DocumentElements für die Seite
     */
    public static ArrayList<DocumentElement> createRFormula(String page) {
        ArrayList<DocumentElement> list = new ArrayList<>();
        // For pages other than "main", heading and bgBlock get empty TextElements and invoiceBlock
        // moves up to y = 150. The page must not be null.
        if (page.equals("main")) {
            //Adressblock
            list.add(new DocumentElement(new Point(71, 128), 241, 128, "heading",
                    new TextElement(getExampleTextBGForm(0), 8, "Arial", false, false, false, false)));
            //invoiceBlock
            list.add(new DocumentElement(new Point(71, 296), 450, 400, "invoiceBlock",
                    new TextElement(getExampleTextBGForm(1), 12, "Arial", false, false, false, false)));
            //Patienteninformationen
            list.add(new DocumentElement(new Point(315, 128), 250, 150, "bgBlock",
                    new TextElement(getExampleTextBGForm(2), 12, "Arial", false, false, false, false)));
        } else {
            //Adresse
            list.add(new DocumentElement(new Point(71, 128), 241, 128, "heading", new TextElement()));
            //invoiceBlock
            list.add(new DocumentElement(new Point(71, 150), 450, 400, "invoiceBlock",
                    new TextElement(getExampleTextBGForm(1), 12, "Arial", false, false, false, false)));
            //Patienteninformationen
            list.add(new DocumentElement(new Point(315, 128), 250, 150, "bgBlock", new TextElement()));
        }
        // giro, bank....
        list.add(new DocumentElement(new Point(71, 700), 450, 100, "bgFoot",
                new TextElement(getExampleTextBGForm(3), 12, "Arial", false, false, false, false)));
        // The footer is appended for every page and always last, so the order is heading,
        // invoiceBlock, bgBlock, bgFoot.
        return list;
    }

    /**
     * Bricht einen Text in abhängigkeit einer eingestellten Rahmenbreite um
     *
     * @param bgInformation String, der umbrochen werden soll
     * @param font Schriftart des Strings
     * @param textSize Schriftgroesse des Strings
     * @param width Breite des JTextPanes
     * @return Array mit zwei Strings, der erste String (an der Stelle 0)
     * beinhaltet dabei den hereinpassenden Text, der andere den überschüssigen
     * Text
     */
    public static String[] splitAtLength(String bgInformation, PDFont font, int textSize, int width) {
        StringBuilder first = new StringBuilder("");
        StringBuilder second = new StringBuilder("");
        float stringWidth = 0;
        // Only single spaces separate words. Consecutive spaces produce empty words, and line
        // breaks are not treated as break points.
        for (String word : bgInformation.split(" ")) {
            //bereits ein Wort zu lang
            if (stringWidth == Integer.MAX_VALUE) {
                second.append(word).append(" ");
            } else {
                //Länge mit dem nächsten Wort Inline-Prüfen
                try {
                    // The candidate is the text so far plus the next word, so the trailing space
                    // already in first counts toward the width. On an IOException the previous
                    // width is kept.
                    stringWidth = (float) textSize * font.getStringWidth(removeIllegalChars(first.toString() + word)) / 1000;
                } catch (IOException ex) {
                    Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (stringWidth < width) {
                    first.append(word).append(" ");
                } else {
                    // A word that does not fit is split by characters. As many characters as fit
                    // stay in the first part, with no trailing space. The rest of the word goes to
                    // the second part, and the marker then sends every later word there too.
                    stringWidth = 0;
                    for (char buchstabe : word.toCharArray()) {
                        //bereits zu lang
                        if (stringWidth == Integer.MAX_VALUE) {
                            second.append(buchstabe);
                        } else {
                            //Länge mit dem nächsten Buchstaben Inline-Prüfen
                            try {
                                stringWidth = (float) textSize * font.getStringWidth(removeIllegalChars(first.toString() + buchstabe)) / 1000;
                            } catch (IOException ex) {
                                Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            if (stringWidth < width) {
                                first.append(buchstabe);
                            } else {
                                stringWidth = Integer.MAX_VALUE;
                                second.append(buchstabe);
                            }
                        }
                    }
                    if (stringWidth == Integer.MAX_VALUE) {
                        second.append(" ");
                    }
                }
            }
        }
        String[] textToPrint = {first.toString(), second.toString()};
        return textToPrint;
    }

    /**
     * Ersetzt in dem String "(" und ")" mit "\\50" und "\\51", damit werden
     * diese im PDF verwendet
     *
     * @param input Eingabe-String
     * @return Text mit/ohne abgeändeter Klammer
     */
    public static String replaceBrackets(String input) {
        // \50 and \51 are the octal escapes for '(' and ')' in PDF literal strings. The order of
        // the two replacements does not matter, because neither replacement contains a bracket.
        String output = input.replace(")", "\\51");
        output = output.replace("(", "\\50");
        return output;
    }

    /**
     * erstellt BG-Beispiel-Text
     *
     * @param textSize Schriftgröße
     * @param fontStyle Schriftstil
     * @param page welche der BG-Formulare soll erstellt werden
     * @return ArrayList mit DocumentElement(mit Textelementen)
     */
    public static ArrayList<DocumentElement> getBGExampleText(int textSize, String fontStyle, String page) {
        ArrayList<DocumentElement> output = new ArrayList<>();
        DocumentElement element;
        // Kopf
        if (page.equals("main")) {
            // Only the "main" page gets the heading and patient blocks; other pages get just the
            // invoice and footer elements.
            element = new DocumentElement(new Point(71, 128), 241, 128, "heading",
                    new TextElement("Beispiel-Anschrift, 11111 Beispielstadt, Bsp-Str. 1\n\n", 8, fontStyle, false, false, true, false));
            element.addTextElement(new TextElement("\nMax Mustermann\nMusterstraße 11\n12345 Musterstadt\n", textSize, fontStyle, false, false, false, false));
            output.add(element);
            // PatientenTexts(Unfall)
            element = new DocumentElement(new Point(315, 128), 180, 400, "bgBlock",
                    new TextElement("\n\nName, Vorname\nTestus, Maximus\n\nUnfallbetrieb\nBeispielbetrieb\n\nUnfalltag\n01.01.2000",
                            textSize, fontStyle, false, false, false, false));
            output.add(element);
            // UnfallTags
            element = new DocumentElement(new Point(415, 128), 200, 400, "bgBlock2",
                    new TextElement("Beispielstadt, den 16.01.24\nLfd. Nr.:  00003/23\nGeburtsdatum\n02.02.20\n\n\n\n\nAZ des UV-Trägers\n7777/7777",
                            textSize, fontStyle, false, false, false, false));
            output.add(element);
        }
        // Daten aus Rechnung
        element = new DocumentElement(new Point(71, 296), 450, 400, "invoiceBlock",
                new TextElement("Beispiel-Rechnungsblock\nDatum\n01.01.00\nSumme", textSize, fontStyle, false, false, false, false));
        output.add(element);
        element = new DocumentElement(new Point(161, 296), 360, 400, "invoiceBlock",
                new TextElement("\nZiffer\n1\n\n", textSize, fontStyle, false, false, false, false));
        output.add(element);
        element = new DocumentElement(new Point(251, 296), 270, 400, "invoiceBlock",
                new TextElement("\nGebühr\n6,50\n6,50\n", textSize, fontStyle, false, false, false, false));
        output.add(element);
        element = new DocumentElement(new Point(341, 296), 180, 400, "invoiceBlock",
                new TextElement("\nb. Kosten\n\n0,00\n", textSize, fontStyle, false, false, false, false));
        output.add(element);
        element = new DocumentElement(new Point(431, 296), 90, 400, "invoiceBlock",
                new TextElement("\nText\nBeispieltext\n\n", textSize, fontStyle, false, false, false, false));
        output.add(element);
        // Abschluss--> Rechnungsnummer, bank, etc.
        element = new DocumentElement(new Point(71, 700), 450, 100, "bgFoot",
                new TextElement("Rechnungsnummer\nBG_ABC_202400001\nBank-Sparkasse-Postgiroamt\nBeispiel Bank\nIBAN\nFR54321",
                        12, fontStyle, false, false, false, false));
        // Footer blocks use size 12 whatever textSize is passed. Both end at x = 521 (71 + 450 and
        // 321 + 200).
        output.add(element);
        element = new DocumentElement(new Point(321, 700), 200, 100, "bgFoot",
                new TextElement("IK\n123759\nBIC\nBIC800\n\n", 12, fontStyle, false, false, false, false));
        output.add(element);
        return output;
    }

    /**
     * Erstellt einen Text für den Kopf, Rechnungsblock, Patienten-Infos und
     * Abschluss für das BG-Formular
     *
     * @param index welcher Textblock gewünscht ist
     * @return Beispieltext; leerer String bei unbekanntem Index
     */
    public static String getExampleTextBGForm(int index) {
        // createRFormula uses indexes 0 to 3; any other index gives "".
        String output = "";
        switch (index) {
            case 0:
                output = "Beispiel-Anschrift, 11111 Beispielstadt, Bsp-Str. 1";
                break;
            case 1:
                output = "Beispiel-Rechnungsblock\nDatum               Ziffer      Gebühr       b. Kosten       Text\n01.01.00            1           6,50                         BeispielText\nSumme                           6,50         0,00";
                break;
            case 2:
                output = "                     Beispielstadt, den 16.01.24\n                             Lfd. Nr.:  00003/23\nName, Vorname                       Geburtsdatum\nTestus, Maximus                         02.02.20\n\nUnfallbetrieb\nUnfalltag                      AZ des UV-Trägers\n                                         7777/7777";
                break;
            case 3:
                output = "Rechnungsnummer                                                       IK\nBG_ABC_202400001                                                      123759\nBank-Sparkasse-Postgiroamt                                            BIC\nBeispiel Bank                                                         BIC800\nIBAN\nFR54321";
                break;
            default:
                break;
        }
        return output;
    }

    // ################################################## convertEPS2PDF ##########################################################
    public static PDDocument convertEPS2PDF(EVAClientInterface evaClient, String fileName, boolean openPdf) {

        // The .ps file must already exist in the user's home directory under fileName; it is read
        // from there and uploaded.
        String output = System.getProperty("user.home") + "\\" + fileName + ".ps";
        // The timestamp makes server file names differ between calls, so repeated conversions of
        // the same fileName do not overwrite each other's server files.
        String fileNameRand = "BG_PRINT_" + fileName + "_" + System.currentTimeMillis();
        String serverSourceFilePath, serverTargetFilePath;
        String serverSourceSafeFilePath = "";
        try {
            serverSourceFilePath = getPathToImageFile(evaClient.getEVAConnector(), fileNameRand+".ps");
            serverTargetFilePath = getPathToImageFile(evaClient.getEVAConnector(), fileNameRand+".pdf");
        } catch (RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Pfad zum Server konnte nicht erstellt werden.");
            return null;
        }
        try {
            serverSourceSafeFilePath = Misc.replaceUmlauts(serverSourceFilePath);

            byte[] data = documentToByte(output);
            if (data == null) {
                return null;
            }
            //* Speicherort der Datei auf dem EvoServer zum convertieren.
            evaClient.getEVAConnector().putSmallFileToServer(serverSourceSafeFilePath, data, true);
        } catch (IOException ex) {
            // An upload failure is logged and ends the conversion with null.
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "PS-Datei konnte nicht in ein PDF Dokument umgewandelt werden; hochladen zum Server nicht möglich.", ex);
            return null;
        }

        //* Build Parameters
        String remoteCommand = "ps2pdf " + serverSourceSafeFilePath + " " + serverTargetFilePath;
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "I $$HOSTCMD^OS" + EvaFaxPanel.buildParams(remoteCommand));
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "EPS-Datei konnte nicht in ein PDF Dokument umgewandelt werden; hochladen zum Server nicht möglich.", ex);
            return null;
        }
        // The local copy goes to the platform's default user directory and replaces any earlier
        // file with the same fileName.
        String filePath = FileSystemView.getFileSystemView().getDefaultDirectory().toString() + "\\" + fileName + ".pdf";
        byte[] pdffile = null;
        try {
            pdffile = evaClient.getEVAConnector().getSmallFileFromServer(serverTargetFilePath);
        } catch (IOException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "EPS-Datei konnte nicht in ein PDF Dokument umgewandelt werden; runterladen vom Server nicht möglich.", ex);
        }

        // cleanup
        try {
            // delete file on the server
            evaClient.getEVAConnector().deleteFileOnServer(serverSourceSafeFilePath);
        } catch (IOException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.WARNING, "EPS-Datei konnte nicht auf dem Server gelöscht werden", ex);
        }

        // A failed download ends here with null, after the cleanup above.
        if (pdffile == null) {
            return null;
        }

        try {

            // The bytes are parsed before the local copy is written. The caller owns the returned
            // PDDocument and must close it. If writing or opening the local file fails, null is
            // returned even though parsing succeeded.
            PDDocument doc = Loader.loadPDF(pdffile);
            try {
                try (OutputStream out = new FileOutputStream(filePath)) {
                    out.write(pdffile);
                }
                //File in Standard-Programm öffnen
                if (openPdf) {
                    Desktop.getDesktop().open(new File(filePath));
                }
            } catch (IOException ex) {
                doc.close();
                throw ex;
            }
            return doc;
        } catch (IOException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.WARNING, "EPS-Datei konnte nicht in ein PDF Dokument umgewandelt werden; Datei ist möglicherweise bereits in Verwendung.", ex);
        }

        return null;
    }

    /**
     * Macht aus einem Document (PDF, PS, EPS etc.) eine Byte-Array
     *
     * @param filePath Pfad des Documents
     * @return original Datei, aber als Byte-Array
     */
    public static byte[] documentToByte(String filePath) {
        // The whole file is read into memory. Any failure, including a missing file, gives null.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, baos);
            inputStream.close();
            return baos.toByteArray();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(InvoiceUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
