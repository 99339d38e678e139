/*
 * Page event handler for an iText document: at the end of each page it draws the header phrase
 * from setHeader above the top margin, from page two on, and a footer below the bottom margin. The
 * footer holds the page number, space padding and today's date as dd.MM.yyyy. The print format
 * given to the constructor only changes the footer font, to 8 point for "A5".
 */
package de.dalredor.EVAClient.MarcumarPass.misc;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PDFHeaderFooter extends PdfPageEventHelper {

    private String druckFormat;
    private Font kopfzeilenSchrift;
    private final SimpleDateFormat deutschesDatum = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Drawn 10 points above the top margin on every page after the first.
     */
    protected Phrase kopfzeile;

    public PDFHeaderFooter(String druckFormat) {
        this.druckFormat = "";
        this.kopfzeilenSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 12, com.lowagie.text.Font.NORMAL, Color.BLACK));
        this.druckFormat = druckFormat;
    }

    /**
     * @param kopfzeile
     *            the kopfzeile to set
     */
    public void setHeader(Phrase kopfzeile) {
        this.kopfzeile = kopfzeile;
    }

    /**
     * @see com.lowagie.text.pdf.PdfPageEventHelper#onEndPage(com.lowagie.text.pdf.PdfWriter, com.lowagie.text.Document)
     */
    @Override
    public void onEndPage(PdfWriter drucker, Document dokument) {

        PdfContentByte inhalt = drucker.getDirectContent();

        if (dokument.getPageNumber() > 1) {
            ColumnText.showTextAligned(inhalt, Element.ALIGN_LEFT, this.kopfzeile, dokument.leftMargin(), dokument.top() + 10, 0);
        }

        String trenner = "";
        String seitenzahlString = String.valueOf(dokument.getPageNumber());

        // Each step adds two spaces, so page 5 gives 120 - (1 + 31) = 88 steps, or 176 spaces;
        // longer page numbers get less padding.
        int breite = (120 - (seitenzahlString.length() + 31));
        for (int i = 0; i < breite; i++) {
            trenner = trenner + "  ";
        }

        /* Footer */
        if (druckFormat.equals("A5")) {
            // Replaces the field, so later pages keep the 8 point font.
            this.kopfzeilenSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 8, com.lowagie.text.Font.NORMAL, Color.BLACK));
        }
        Phrase fusszeile = new Phrase(String.format("Seite %s%sAusgestellt am: %s", seitenzahlString, trenner, deutschesDatum.format(new Date())), kopfzeilenSchrift);

        ColumnText.showTextAligned(inhalt, Element.ALIGN_LEFT, fusszeile, dokument.leftMargin(), dokument.bottom() - 10, 0);

    }
}
