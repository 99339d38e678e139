/*
 * Builds one PostScript file inside the constructor from the template elements and the server's
 * rows. It keeps the rows of type "inv" as string arrays, totals them with sumOf and then writes
 * pages in a loop. Each page gets its images, its texts, and a table in the invoice block that
 * holds as many rows as fit. Only a run in which every position is placed sets the success flag
 * and the static file name that PSPrinter reads; otherwise sum and flag keep whatever the run
 * reached.
 */
package de.dalredor.EVAClient.module.rechnung.object;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Schreibt eine Rechnung als PostScript-Datei (A4, Koordinaten der Vorlage in Punkt von oben
 * links): Texte und Bilder der Vorlage, den Rechnungsblock mit den Positionen vom Server und die
 * Summe. Passen nicht alle Positionen in den Rechnungsblock der ersten Seite, folgen Folgeseiten
 * mit deren Texten und Bildern. Die Datei liegt unter user.home + "\" + Rechnungsnummer + ".ps",
 * wo InvoiceUtils.convertEPS2PDF sie liest.
 */
public class PostScriptWriter {

    /**
     * A4 height in points. Template y grows downward from the top and PostScript y grows upward
     * from the bottom, so each y is written as PAGE_HEIGHT minus the template value.
     */
    private static final int PAGE_HEIGHT = 842;
    /** Spalten des Rechnungsblocks: Index der Serverfelder und Anteil an der Breite */
    private static final int[] COLUMNS = {1, 2, 5, 3, 4};
    /**
     * The shares add up to 1.0, so the columns fill the block; a 500-point block gives columns of
     * 80, 60, 240, 50 and 70 points.
     */
    private static final double[] WIDTHS = {0.16, 0.12, 0.48, 0.1, 0.14};
    private static final int FIELD_FEE = 4;
    private static final int FIELD_EXTRA = 7;
    private static final int FIELD_STRUCK = 9;
    private static final int FIELD_MATERIAL = 10;

    /**
     * Static and shared by all instances. Only a complete write sets it, so a failed write leaves
     * the earlier name in place.
     */
    private static String lastFileName;

    private final EVAClientInterface evaClient;
    private final String rechnungsDatum;
    private final String rechnungsNummer;
    private final int head;
    private double sum;
    private boolean invoiceCreatedSuccessfully;

    public PostScriptWriter(EVAClientInterface evaClient, ArrayList<TextPaneElement> mainText, ArrayList<TextPaneElement> followText,
            ArrayList<ImageElement> mainImages, ArrayList<ImageElement> followImages, String rechnungsDatum, String rechnungsNummer,
            int head, int rType, int patientID, boolean newInvoice) {
        this.evaClient = evaClient;
        this.rechnungsDatum = rechnungsDatum;
        this.rechnungsNummer = rechnungsNummer;
        this.head = head;

        DocumentElement block = findInvoiceBlock(mainText);
        ArrayList<DocumentElement> rows = InvoiceMumpsHelper.getInvoiceFromServer(evaClient, patientID, head, rechnungsDatum, rechnungsNummer, "main", newInvoice);
        if (rows == null) {
            evaClient.getLogger().log(Level.WARNING, "Keine Rechnungspositionen für Rechnung {0}", rechnungsNummer);
            return;
        }
        List<String[]> positions = new ArrayList<>();
        for (DocumentElement row : rows) {
            if ("inv".equals(row.getType())) {
                // The first text element is the empty one the row was created with.
                String[] fields = new String[row.getTextElement().size() - 1];
                for (int i = 0; i < fields.length; i++) {
                    String text = row.getTextElementAt(i + 1).getText();
                    // Null texts become empty strings so that sumOf and writeRow can call isBlank
                    // and length on every field.
                    fields[i] = text == null ? "" : text;
                }
                positions.add(fields);
            }
        }
        sum = sumOf(positions);

        String fileName = System.getProperty("user.home") + "\\" + rechnungsNummer + ".ps";
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(fileName)), StandardCharsets.ISO_8859_1))) {
            out.println("%!PS-Adobe-3.0");
            out.println("%%Title: Rechnung " + rechnungsNummer);
            out.println("%%BoundingBox: 0 0 595 842");
            // Defines a procedure that copies a font dictionary without its FID entry, sets
            // ISOLatin1Encoding on the copy and registers it under a new name. Octal codes from
            // escape, such as \374 for ü, then print as Latin-1 characters.
            out.println("/reenc { findfont dup length dict begin { 1 index /FID ne { def } { pop pop } ifelse } forall"
                    + " /Encoding ISOLatin1Encoding def currentdict end definefont pop } bind def");
            for (String f : new String[]{"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
                "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"}) {
                // Defines L- copies of all twelve faces that font() can name.
                out.println("/L-" + f + " /" + f + " reenc");
            }
            // A row is as high as the block's first text size plus 2, so size 10 gives 12; 12 is
            // used when there is no block.
            int rowHeight = block == null ? 12 : block.getTextElementAt(0).getTextSize() + 2;
            int index = 0;
            int before;
            int page = 1;
            boolean first = true;
            // Each pass writes one page. before remembers where the page started, so the loop
            // condition can tell whether this page placed any rows.
            do {
                before = index;
                out.println("%%Page: " + page + " " + page);
                ArrayList<TextPaneElement> texts = first ? mainText : followText;
                ArrayList<ImageElement> images = first ? mainImages : followImages;
                // A follow page without its own invoice block reuses the first page's block and
                // its position.
                DocumentElement pageBlock = first ? block : findInvoiceBlock(followText);
                if (pageBlock == null) {
                    pageBlock = block;
                }
                for (ImageElement image : images) {
                    writeImage(out, image);
                }
                for (TextPaneElement text : texts) {
                    DocumentElement de = text.getDe();
                    if (!"invoice".equals(de.getType())) {
                        writeText(out, de);
                    }
                }
                if (pageBlock != null) {
                    int y = pageBlock.getPoint().y;
                    // A row fits while its bottom stays within y + height. For example, a block at
                    // y 300 with height 120 and row height 12 holds the header plus nine rows, at
                    // 312 through 408.
                    int bottom = y + pageBlock.getHeight();
                    String font = font(pageBlock.getTextElementAt(0), true);
                    int size = pageBlock.getTextElementAt(0).getTextSize();
                    writeRow(out, pageBlock, y, font, size, new String[]{"", "Datum", "Ziffer", "Leistung", "Faktor", "Betrag"});
                    y += rowHeight;
                    // Draws a 0.5-point rule across the block, 3 points above the bottom edge of
                    // the header row.
                    out.printf(Locale.ROOT, "0.5 setlinewidth %d %d moveto %d 0 rlineto stroke%n", pageBlock.getPoint().x, PAGE_HEIGHT - y + 3, pageBlock.getWidth());
                    font = font(pageBlock.getTextElementAt(0), false);
                    while (index < positions.size() && y + rowHeight <= bottom) {
                        writeRow(out, pageBlock, y, font, size, positions.get(index));
                        y += rowHeight;
                        index++;
                    }
                    // The closing rule and the total appear only on the page that places the last
                    // position. Locale.GERMANY gives a decimal comma, so 123.4 prints as 123,40.
                    if (index >= positions.size()) {
                        out.printf(Locale.ROOT, "0.5 setlinewidth %d %d moveto %d 0 rlineto stroke%n", pageBlock.getPoint().x, PAGE_HEIGHT - y + 3, pageBlock.getWidth());
                        writeRow(out, pageBlock, y + 2, font(pageBlock.getTextElementAt(0), true), size,
                                new String[]{"", "", "", "Summe", "", String.format(Locale.GERMANY, "%.2f", sum)});
                    }
                }
                out.println("showpage");
                first = false;
                page++;
            } while (index < positions.size() && (index > before || page == 2) && page < 100);
            out.println("%%EOF");
            // The file is still closed and left on disk, but the success flag and lastFileName
            // stay unchanged.
            if (index < positions.size()) {
                evaClient.getLogger().log(Level.WARNING, "Rechnungspositionen passen nicht in den Rechnungsblock: {0}", rechnungsNummer);
                return;
            }
            lastFileName = rechnungsNummer;
            invoiceCreatedSuccessfully = true;
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "PostScript-Datei konnte nicht geschrieben werden: " + fileName, ex);
        }
    }

    /**
     * Summe der Positionen: Gebühr, besondere Kosten und Sachkosten aller nicht gestrichenen
     * Positionen. Beträge mit Dezimalkomma werden ebenso gelesen.
     */
    static double sumOf(List<String[]> positions) {
        double total = 0;
        for (String[] fields : positions) {
            // A position is counted when field 9 is absent, blank, "0" or "N" in any case; any
            // other mark skips it.
            if (fields.length > FIELD_STRUCK && !fields[FIELD_STRUCK].isBlank() && !"0".equals(fields[FIELD_STRUCK].trim())
                    && !"N".equalsIgnoreCase(fields[FIELD_STRUCK].trim())) {
                continue;
            }
            total += amount(fields, FIELD_FEE) + amount(fields, FIELD_EXTRA) + amount(fields, FIELD_MATERIAL);
        }
        // Rounds the total to whole cents, so 0.1 + 0.2 gives 0.3.
        return Math.round(total * 100) / 100.0;
    }

    private static double amount(String[] fields, int i) {
        if (fields.length <= i || fields[i].isBlank()) {
            return 0;
        }
        String value = fields[i].trim();
        // A comma marks the German format: dots are thousands separators and are removed, so
        // "1.234,56" becomes 1234.56. Missing, blank or unparsable fields count as 0.
        if (value.contains(",")) {
            value = value.replace(".", "").replace(',', '.');
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static DocumentElement findInvoiceBlock(ArrayList<TextPaneElement> texts) {
        if (texts != null) {
            for (TextPaneElement text : texts) {
                if ("invoice".equals(text.getDe().getType())) {
                    return text.getDe();
                }
            }
        }
        return null;
    }

    private void writeRow(PrintWriter out, DocumentElement block, int y, String font, int size, String[] fields) {
        double x = block.getPoint().x;
        for (int c = 0; c < COLUMNS.length; c++) {
            // Header and total rows have six entries and are read by position from entry 1 on.
            // Position arrays go through COLUMNS, and an index past their end gives an empty cell.
            String text = COLUMNS[c] < fields.length ? fields[COLUMNS[c]] : "";
            if (fields.length == 6) {
                text = fields[c + 1];
            }
            // Each character is taken as half the font size wide, so a 240-point column at size 10
            // allows 48 characters and longer text is cut to 47.
            int maxChars = (int) (block.getWidth() * WIDTHS[c] / (size * 0.5));
            if (text.length() > maxChars && maxChars > 1) {
                text = text.substring(0, maxChars - 1);
            }
            out.printf(Locale.ROOT, "/%s findfont %d scalefont setfont %.1f %d moveto (%s) show%n", font, size, x, PAGE_HEIGHT - y - size, escape(text));
            x += block.getWidth() * WIDTHS[c];
        }
    }

    private void writeText(PrintWriter out, DocumentElement de) {
        int x = de.getPoint().x;
        int y = de.getPoint().y;
        double cursor = x;
        int lineHeight = 0;
        for (TextElement te : de.getTextElement()) {
            String text = te.getPrintText(evaClient, rechnungsNummer, rechnungsDatum, head);
            if (text == null) {
                continue;
            }
            int size = te.getTextSize();
            lineHeight = Math.max(lineHeight, size + 2);
            // The -1 limit keeps trailing empty parts, so a text that ends in a newline still
            // moves the next element down one line.
            String[] lines = text.split("\n", -1);
            for (int l = 0; l < lines.length; l++) {
                if (l > 0) {
                    y += lineHeight;
                    cursor = x;
                    lineHeight = size + 2;
                }
                if (!lines[l].isEmpty()) {
                    out.printf(Locale.ROOT, "/%s findfont %d scalefont setfont %.1f %d moveto (%s) show%n", font(te, te.isBig()), size, cursor,
                            PAGE_HEIGHT - y - size, escape(lines[l]));
                    // The cursor advances by an estimated width of half the size per character, so
                    // 5 characters at size 10 move it 25 points. The next element continues on the
                    // same line from there.
                    cursor += lines[l].length() * size * 0.5;
                }
            }
        }
    }

    private void writeImage(PrintWriter out, ImageElement image) {
        BufferedImage bi = image.getOriginalImage();
        if (bi == null) {
            return;
        }
        int w = bi.getWidth();
        int h = bi.getHeight();
        double scale = image.getScaling() > 0 ? image.getScaling() : 1;
        out.println("gsave");
        // Moves the origin to the image's lower-left corner and scales the unit square to the
        // scaled size; gsave and grestore keep this change from affecting later drawing.
        out.printf(Locale.ROOT, "%d %.1f translate %.1f %.1f scale%n", image.getPoint().x, PAGE_HEIGHT - image.getPoint().y - h * scale, w * scale, h * scale);
        // Uses 8 bits per channel and 3 channels; the matrix maps row 0 to the top, and the hex
        // pixel data follows inline in the file.
        out.printf("%d %d 8 [%d 0 0 -%d 0 %d] currentfile /ASCIIHexDecode filter false 3 colorimage%n", w, h, w, h, h);
        StringBuilder line = new StringBuilder();
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int argb = bi.getRGB(xx, yy);
                int alpha = argb >>> 24;
                // Pixels with alpha below 128 become white.
                int rgb = alpha < 128 ? 0xFFFFFF : argb & 0xFFFFFF;
                line.append(String.format("%06x", rgb));
                if (line.length() >= 120) {
                    out.println(line);
                    line.setLength(0);
                }
            }
        }
        out.println(line.append('>'));
        out.println("grestore");
    }

    private static String font(TextElement te, boolean bold) {
        String style = te.getFontStyle() == null ? "" : te.getFontStyle().toLowerCase();
        // && binds tighter than ||. "Times New Roman" gives Times; "SansSerif" contains both
        // "serif" and "sans" and falls through to Helvetica; "Monospaced" gives Courier.
        String family = style.contains("times") || style.contains("serif") && !style.contains("sans") ? "Times"
                : style.contains("courier") || style.contains("mono") ? "Courier" : "Helvetica";
        boolean italic = te.isItalic();
        String suffix = bold && italic ? "-Bold" + (family.equals("Times") ? "Italic" : "Oblique")
                : bold ? "-Bold" : italic ? (family.equals("Times") ? "-Italic" : "-Oblique") : family.equals("Times") ? "-Roman" : "";
        return "L-" + family + suffix;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Parentheses and backslash delimit PostScript strings, so they are escaped.
            // Characters above 255 become "?". Control and non-ASCII Latin-1 characters become
            // three-digit octal, so ü (252) becomes \374.
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c > 255) {
                sb.append('?');
            } else if (c > 126 || c < 32) {
                sb.append(String.format("\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return Summe der abgerechneten Positionen
     */
    public double getSum() {
        return sum;
    }

    /**
     * @return false, wenn der Server keine Positionen im erwarteten Format lieferte oder die Datei
     * nicht geschrieben werden konnte
     */
    public boolean isInvoiceCreatedSuccessfully() {
        return invoiceCreatedSuccessfully;
    }

    /**
     * @return Name (ohne Endung) der zuletzt geschriebenen PostScript-Datei
     */
    public static String getLastFileName() {
        // Null until the first complete invoice is written in this process.
        return lastFileName;
    }
}
