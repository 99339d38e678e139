// Stand-in for J2PrinterWorks' J2Printer14: prints the pages of a J2TablePrinter or
// J2PanelPrinter for real through java.awt.print/javax.print: printer by name, copies, collation,
// paper, orientation, margins (inches), left header and footers ("###" page, "@@@" pages,
// "|||pattern|||" date), n-up, print dialog on or off, a preview, and progress events for
// PrintingEventHandler. A Destination attribute naming a .pdf file writes the pages into that
// PDF (PDFBox) instead of printing them.
package com.wildcrest.j2printerworks;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.SheetCollate;
import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

public class J2Printer14 {
    /** Names shown for the usual paper sizes; others are shown by their IPP name. */
    private static final Map<MediaSizeName, String> PAPIERNAMEN = new LinkedHashMap<>();
    static {
        PAPIERNAMEN.put(MediaSizeName.ISO_A3, "A3 (ISO/DIN & JIS)");
        PAPIERNAMEN.put(MediaSizeName.ISO_A4, "A4 (ISO/DIN & JIS)");
        PAPIERNAMEN.put(MediaSizeName.ISO_A5, "A5 (ISO/DIN & JIS)");
        PAPIERNAMEN.put(MediaSizeName.ISO_A6, "A6 (ISO/DIN & JIS)");
        PAPIERNAMEN.put(MediaSizeName.ISO_B5, "B5 (ISO/DIN)");
        PAPIERNAMEN.put(MediaSizeName.JIS_B5, "B5 (JIS)");
        PAPIERNAMEN.put(MediaSizeName.NA_LETTER, "Letter");
        PAPIERNAMEN.put(MediaSizeName.NA_LEGAL, "Legal");
    }
    private static final Font STANDARDSCHRIFT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private static final CellRendererPane MALER = new CellRendererPane();
    private static final Pattern DATUMSMUSTER = Pattern.compile("\\|\\|\\|(.*?)\\|\\|\\|");

    private final PropertyChangeSupport ereignisse = new PropertyChangeSupport(this);
    private PrinterJob job;
    private PrintRequestAttributeSet attribute = new HashPrintRequestAttributeSet();
    private Pageable inhalt;
    private Paper papier;
    private int orientierung = PageFormat.PORTRAIT;
    private double links = 0.5, rechts = 0.5, oben = 0.5, unten = 0.5;
    private int kopien = 1;
    private boolean sortiert = true;
    private boolean druckdialog = true;
    private boolean monochrom;
    private String jobName;
    private int nup = 1;
    private Object kopfLinks, fussLinks, fussRechts;
    private boolean kopfLinie, fussLinie;
    private double vorschauMassstab = 1;
    private int vorschauSeite = 1;
    private JFrame elternFenster;

    // ---- printer ----

    public String[] getAllPrinterNames() {
        PrintService[] dienste = PrinterJob.lookupPrintServices();
        String[] namen = new String[dienste.length];
        for (int i = 0; i < dienste.length; i++) {
            namen[i] = dienste[i].getName();
        }
        return namen;
    }

    public String getDefaultPrinterName() {
        PrintService dienst = PrintServiceLookup.lookupDefaultPrintService();
        return dienst == null ? null : dienst.getName();
    }

    /** Name of the chosen printer; a NullPointerException when the system has none. */
    public String getPrinter() {
        return getPrinterJob().getPrintService().getName();
    }

    public void setPrinter(String name) {
        for (PrintService dienst : PrinterJob.lookupPrintServices()) {
            if (dienst.getName().equals(name)) {
                try {
                    getPrinterJob().setPrintService(dienst);
                } catch (PrinterException e) {
                    // the job keeps its printer
                }
                return;
            }
        }
    }

    public PrinterJob getPrinterJob() {
        if (job == null) {
            job = PrinterJob.getPrinterJob();
        }
        return job;
    }

    /** null: the next use takes a new job on the system's default printer. */
    public void setPrinterJob(PrinterJob printerJob) {
        job = printerJob;
    }

    public PrintRequestAttributeSet getPrintRequestAttributeSet() {
        return attribute;
    }

    public void setPrintRequestAttributeSet(PrintRequestAttributeSet set) {
        attribute = new HashPrintRequestAttributeSet(set);
    }

    public int getCopies() {
        return kopien;
    }

    public void setCopies(int copies) {
        kopien = Math.max(1, copies);
    }

    public boolean getCollate() {
        return sortiert;
    }

    public void setCollate(boolean collate) {
        sortiert = collate;
    }

    public void setJobName(String name) {
        jobName = name;
    }

    public void setPrintDialogUsed(boolean used) {
        druckdialog = used;
    }

    public void setPageImagesMonochrome(boolean monochrome) {
        monochrom = monochrome;
    }

    public int getNup() {
        return nup;
    }

    public void setNup(int pagesPerSheet) {
        nup = Math.max(1, pagesPerSheet);
    }

    /** Pages are drawn when needed and not buffered, so the number is not used. */
    public void setNumberOfPageImageBuffers(int number) {
    }

    public void setParentFrame(JFrame frame) {
        elternFenster = frame;
    }

    // ---- paper, orientation, margins ----

    private Paper papier() {
        if (papier == null) {
            papier = getPrinterJob().defaultPage().getPaper();
        }
        return papier;
    }

    public String[] getMediaSizes() {
        Set<String> namen = new LinkedHashSet<>();
        for (MediaSizeName name : papierArten()) {
            namen.add(PAPIERNAMEN.getOrDefault(name, name.toString()));
        }
        return namen.toArray(new String[0]);
    }

    /** Sets the paper to the size of the named media (a name from getMediaSizes). */
    public void setMediaSize(String name) {
        for (MediaSizeName art : papierArten()) {
            if (PAPIERNAMEN.getOrDefault(art, art.toString()).equals(name)) {
                MediaSize groesse = MediaSize.getMediaSizeForName(art);
                papier().setSize(groesse.getX(MediaSize.INCH) * 72, groesse.getY(MediaSize.INCH) * 72);
                attribute.add(art);
                return;
            }
        }
    }

    /** The chosen printer's paper sizes, or the usual ones where it names none. */
    private Set<MediaSizeName> papierArten() {
        Set<MediaSizeName> arten = new LinkedHashSet<>();
        PrintService dienst = getPrinterJob().getPrintService();
        Object werte = dienst == null ? null : dienst.getSupportedAttributeValues(Media.class, null, null);
        if (werte instanceof Media[] medien) {
            for (Media medium : medien) {
                if (medium instanceof MediaSizeName art && MediaSize.getMediaSizeForName(art) != null) {
                    arten.add(art);
                }
            }
        }
        return arten.isEmpty() ? PAPIERNAMEN.keySet() : arten;
    }

    public int getOrientation() {
        return orientierung;
    }

    public void setOrientation(int orientation) {
        orientierung = orientation;
    }

    /** Width of the page as it is printed (turned with the orientation), in points. */
    public double getPaperWidth() {
        return getPageFormat().getWidth();
    }

    public double getPaperHeight() {
        return getPageFormat().getHeight();
    }

    public void setPaperSize(double width, double height) {
        if (orientierung == PageFormat.PORTRAIT) {
            papier().setSize(width, height);
        } else {
            papier().setSize(height, width);
        }
    }

    /** Paper, orientation and margins as one page format. */
    public PageFormat getPageFormat() {
        Paper p = (Paper) papier().clone();
        // a landscape page's left margin lies at the paper's bottom edge, its top at the paper's left
        double[] r = orientierung == PageFormat.PORTRAIT ? new double[] {links, oben, rechts, unten}
                : new double[] {oben, rechts, unten, links};
        p.setImageableArea(r[0] * 72, r[1] * 72, Math.max(1, p.getWidth() - (r[0] + r[2]) * 72),
                Math.max(1, p.getHeight() - (r[1] + r[3]) * 72));
        PageFormat pf = new PageFormat();
        pf.setPaper(p);
        pf.setOrientation(orientierung);
        return pf;
    }

    public void setPageFormat(PageFormat pf) {
        papier = (Paper) pf.getPaper().clone();
        orientierung = pf.getOrientation();
        links = pf.getImageableX() / 72;
        oben = pf.getImageableY() / 72;
        rechts = (pf.getWidth() - pf.getImageableX() - pf.getImageableWidth()) / 72;
        unten = (pf.getHeight() - pf.getImageableY() - pf.getImageableHeight()) / 72;
    }

    public void showPageSetupDialog() {
        PageFormat alt = getPageFormat();
        PageFormat neu = getPrinterJob().pageDialog(alt);
        if (neu != alt) {
            setPageFormat(neu);
        }
    }

    public double getLeftMargin() {
        return links;
    }

    public double getRightMargin() {
        return rechts;
    }

    public double getTopMargin() {
        return oben;
    }

    public double getBottomMargin() {
        return unten;
    }

    public void setLeftMargin(double inches) {
        links = inches;
    }

    public void setRightMargin(double inches) {
        rechts = inches;
    }

    public void setTopMargin(double inches) {
        oben = inches;
    }

    public void setBottomMargin(double inches) {
        unten = inches;
    }

    public void setMargins(double left, double right, double top, double bottom) {
        links = left;
        rechts = right;
        oben = top;
        unten = bottom;
    }

    /** The printer's unprintable edges for the paper in that orientation, in points. */
    private double[] mindestRaender(int orientation) {
        Paper p = (Paper) papier().clone();
        p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
        PageFormat pf = new PageFormat();
        pf.setPaper(p);
        pf.setOrientation(orientation);
        pf = getPrinterJob().validatePage(pf);
        return new double[] {pf.getImageableX(), pf.getImageableY(),
                pf.getWidth() - pf.getImageableX() - pf.getImageableWidth(),
                pf.getHeight() - pf.getImageableY() - pf.getImageableHeight()};
    }

    public double getMinimumLeftMargin(int orientation) {
        return mindestRaender(orientation)[0];
    }

    public double getMinimumTopMargin(int orientation) {
        return mindestRaender(orientation)[1];
    }

    public double getMinimumRightMargin(int orientation) {
        return mindestRaender(orientation)[2];
    }

    public double getMinimumBottomMargin(int orientation) {
        return mindestRaender(orientation)[3];
    }

    // ---- headers and footers ----

    /** A JLabel or a text. */
    public void setLeftHeader(Object header) {
        kopfLinks = header;
    }

    public void setLeftFooter(Object footer) {
        fussLinks = footer;
    }

    public void setRightFooter(Object footer) {
        fussRechts = footer;
    }

    public void clearHeaders() {
        kopfLinks = null;
    }

    public void clearFooters() {
        fussLinks = null;
        fussRechts = null;
    }

    /** 0: no rule; otherwise a rule under the header. */
    public void setHeaderStyle(int style) {
        kopfLinie = style != 0;
    }

    /** 0: no rule; otherwise a rule over the footer. */
    public void setFooterStyle(int style) {
        fussLinie = style != 0;
    }

    /** A printable copy of a header: JLabel or text, with page numbers and dates filled in. */
    static JLabel label(Object quelle, int seite, int seiten, Font schrift) {
        if (quelle == null) {
            return null;
        }
        JLabel label = new JLabel(ersetze(quelle instanceof JLabel l ? l.getText() : quelle.toString(), seite, seiten));
        if (quelle instanceof JLabel l) {
            label.setFont(l.getFont());
            label.setForeground(l.getForeground());
        } else {
            label.setFont(schrift != null ? schrift : STANDARDSCHRIFT);
            label.setForeground(Color.BLACK);
        }
        label.setSize(label.getPreferredSize());
        return label;
    }

    private static String ersetze(String text, int seite, int seiten) {
        if (text == null) {
            return "";
        }
        Matcher m = DATUMSMUSTER.matcher(text.replace("###", String.valueOf(seite)).replace("@@@", String.valueOf(seiten)));
        StringBuilder b = new StringBuilder();
        Date jetzt = new Date();
        while (m.find()) {
            String datum;
            try {
                datum = new SimpleDateFormat(m.group(1)).format(jetzt);
            } catch (IllegalArgumentException e) {
                datum = m.group(1);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(datum));
        }
        return m.appendTail(b).toString();
    }

    static void male(Graphics2D g, JLabel label, double x, double y, double maxBreite) {
        java.awt.Dimension groesse = label.getSize();
        MALER.paintComponent(g, label, null, (int) Math.round(x), (int) Math.round(y),
                (int) Math.min(groesse.width, maxBreite), groesse.height, true);
        // the renderer pane moves the label away after painting
        label.setSize(groesse);
    }

    private Font fussSchrift() {
        return inhalt instanceof J2TablePrinter t ? t.fussFont : null;
    }

    private static double hoehe(JLabel... labels) {
        double h = 0;
        for (JLabel l : labels) {
            h = Math.max(h, l == null ? 0 : l.getHeight());
        }
        return h;
    }

    // ---- pages ----

    public void setPageable(Pageable pageable) {
        inhalt = pageable;
        if (pageable instanceof J2TablePrinter t) {
            t.drucker = this;
        } else if (pageable instanceof J2PanelPrinter p) {
            p.drucker = this;
        }
    }

    public void clearPageable() {
        inhalt = null;
    }

    /** The area left for the pageable: the margins less header and footer. */
    PageFormat inhaltsFormat() {
        PageFormat pf = getPageFormat();
        double kh = hoehe(label(kopfLinks, 1, 1, null));
        double fh = hoehe(label(fussLinks, 1, 1, fussSchrift()), label(fussRechts, 1, 1, fussSchrift()));
        kh = kh > 0 ? kh + 6 : 0;
        fh = fh > 0 ? fh + 6 : 0;
        Paper p = new Paper();
        p.setSize(pf.getWidth(), pf.getHeight());
        p.setImageableArea(pf.getImageableX(), pf.getImageableY() + kh, pf.getImageableWidth(),
                Math.max(1, pf.getImageableHeight() - kh - fh));
        PageFormat format = new PageFormat();
        format.setPaper(p);
        return format;
    }

    private void zeichneSeite(Graphics2D g, int seite, int seiten) throws PrinterException {
        PageFormat pf = getPageFormat();
        double x = pf.getImageableX(), y = pf.getImageableY(), breite = pf.getImageableWidth();
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(0.5f));
        JLabel kopf = label(kopfLinks, seite + 1, seiten, null);
        if (kopf != null && kopf.getHeight() > 0) {
            male(g, kopf, x, y, breite);
            if (kopfLinie) {
                g.draw(new Line2D.Double(x, y + kopf.getHeight() + 3, x + breite, y + kopf.getHeight() + 3));
            }
        }
        JLabel fussL = label(fussLinks, seite + 1, seiten, fussSchrift());
        JLabel fussR = label(fussRechts, seite + 1, seiten, fussSchrift());
        double fh = hoehe(fussL, fussR);
        if (fh > 0) {
            double fy = y + pf.getImageableHeight() - fh;
            if (fussLinie) {
                g.draw(new Line2D.Double(x, fy - 3, x + breite, fy - 3));
            }
            if (fussL != null) {
                male(g, fussL, x, fy, breite);
            }
            if (fussR != null) {
                male(g, fussR, x + breite - Math.min(fussR.getWidth(), breite), fy, breite);
            }
        }
        PageFormat format = inhaltsFormat();
        Graphics2D body = (Graphics2D) g.create();
        body.clip(new java.awt.geom.Rectangle2D.Double(format.getImageableX(), format.getImageableY(),
                format.getImageableWidth(), format.getImageableHeight()));
        inhalt.getPrintable(seite).print(body, format, seite);
        body.dispose();
    }

    /** The sheets: nup pages each, laid out in a grid and shrunk to fit. */
    private Pageable boegen(boolean melden) {
        int seiten = inhalt.getNumberOfPages();
        int anzahl = (seiten + nup - 1) / nup;
        PageFormat pf = getPageFormat();
        int[] letzter = {-1};
        return new Pageable() {
            @Override
            public int getNumberOfPages() {
                return anzahl;
            }

            @Override
            public PageFormat getPageFormat(int bogen) {
                return pf;
            }

            @Override
            public Printable getPrintable(int bogen) {
                return (g, format, n) -> {
                    if (melden && bogen > letzter[0]) {
                        letzter[0] = bogen;
                        if (bogen > 0) {
                            melde("pageDone", bogen);
                        }
                    }
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    if (nup == 1) {
                        zeichneSeite(g2, bogen, seiten);
                        return Printable.PAGE_EXISTS;
                    }
                    int spalten = (int) Math.ceil(Math.sqrt(nup)), zeilen = (nup + spalten - 1) / spalten;
                    double zb = pf.getImageableWidth() / spalten, zh = pf.getImageableHeight() / zeilen;
                    double m = Math.min(zb / pf.getWidth(), zh / pf.getHeight());
                    for (int k = 0; k < nup && bogen * nup + k < seiten; k++) {
                        Graphics2D zelle = (Graphics2D) g2.create();
                        zelle.translate(pf.getImageableX() + (k % spalten) * zb + (zb - pf.getWidth() * m) / 2,
                                pf.getImageableY() + (k / spalten) * zh + (zh - pf.getHeight() * m) / 2);
                        zelle.scale(m, m);
                        zeichneSeite(zelle, bogen * nup + k, seiten);
                        zelle.dispose();
                    }
                    return Printable.PAGE_EXISTS;
                };
            }
        };
    }

    private BufferedImage bild(Pageable boegen, int bogen, double massstab) throws PrinterException {
        PageFormat pf = boegen.getPageFormat(bogen);
        BufferedImage bild = new BufferedImage((int) Math.ceil(pf.getWidth() * massstab), (int) Math.ceil(pf.getHeight() * massstab),
                monochrom ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bild.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bild.getWidth(), bild.getHeight());
        g.scale(massstab, massstab);
        boegen.getPrintable(bogen).print(g, pf, bogen);
        g.dispose();
        return bild;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        ereignisse.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        ereignisse.removePropertyChangeListener(listener);
    }

    private void melde(String ereignis, Integer wert) {
        ereignisse.firePropertyChange(new PropertyChangeEvent(this, ereignis, null, wert));
    }

    /** Prints the pageable; printer errors come as IllegalStateException, a cancel ends quietly. */
    public void print() {
        if (inhalt == null) {
            return;
        }
        melde("printingStart", null);
        try {
            PrintRequestAttributeSet set = new HashPrintRequestAttributeSet(attribute);
            // the page format already holds orientation and margins
            set.remove(OrientationRequested.class);
            set.remove(MediaPrintableArea.class);
            set.add(new Copies(kopien));
            set.add(sortiert ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
            if (monochrom) {
                set.add(Chromaticity.MONOCHROME);
            }
            if (jobName != null) {
                set.add(new JobName(jobName, null));
            }
            Pageable boegen = boegen(true);
            Destination ziel = (Destination) set.get(Destination.class);
            if (ziel != null && ziel.getURI().getPath() != null && ziel.getURI().getPath().toLowerCase().endsWith(".pdf")) {
                alsPdf(boegen, new File(ziel.getURI()));
            } else {
                PrinterJob druckjob = getPrinterJob();
                if (jobName != null) {
                    druckjob.setJobName(jobName);
                }
                druckjob.setPageable(boegen);
                if (druckdialog && !druckjob.printDialog(set)) {
                    return;
                }
                druckjob.print(set);
            }
            melde("pageDone", boegen.getNumberOfPages());
        } catch (PrinterAbortException e) {
            // cancelled
        } catch (PrinterException | IOException e) {
            throw new IllegalStateException("Drucken fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            melde("printingDone", null);
        }
    }

    private void alsPdf(Pageable boegen, File datei) throws IOException, PrinterException {
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < boegen.getNumberOfPages(); i++) {
                PageFormat pf = boegen.getPageFormat(i);
                PDPage seite = new PDPage(new PDRectangle((float) pf.getWidth(), (float) pf.getHeight()));
                pdf.addPage(seite);
                try (PDPageContentStream inhaltStrom = new PDPageContentStream(pdf, seite)) {
                    inhaltStrom.drawImage(LosslessFactory.createFromImage(pdf, bild(boegen, i, 3)), 0, 0,
                            (float) pf.getWidth(), (float) pf.getHeight());
                }
            }
            pdf.save(datei);
        }
    }

    // ---- preview ----

    public void setPrintPreviewScale(double scale) {
        vorschauMassstab = scale > 0 ? scale : 1;
    }

    public void setPrintPreviewPageNumber(int pageNumber) {
        vorschauSeite = pageNumber;
    }

    /** A modal window showing the sheets as they would be printed, one at a time. */
    public void showPrintPreviewDialog(Component owner) {
        if (inhalt == null) {
            return;
        }
        Pageable boegen = boegen(false);
        int anzahl = boegen.getNumberOfPages();
        Window fenster = owner instanceof Window w ? w : owner != null ? SwingUtilities.getWindowAncestor(owner) : elternFenster;
        JDialog dialog = new JDialog(fenster, "Druckvorschau", Dialog.ModalityType.APPLICATION_MODAL);
        JLabel bildLabel = new JLabel();
        JLabel info = new JLabel();
        JButton zurueck = new JButton("<");
        JButton vor = new JButton(">");
        JButton schliessen = new JButton("Schließen");
        int[] seite = {Math.max(0, Math.min(vorschauSeite, anzahl) - 1)};
        Runnable zeige = () -> {
            try {
                bildLabel.setIcon(anzahl == 0 ? null : new ImageIcon(bild(boegen, seite[0], vorschauMassstab)));
            } catch (PrinterException e) {
                bildLabel.setText(e.getMessage());
            }
            info.setText("Seite " + (anzahl == 0 ? 0 : seite[0] + 1) + " von " + anzahl);
            zurueck.setEnabled(seite[0] > 0);
            vor.setEnabled(seite[0] < anzahl - 1);
        };
        zurueck.addActionListener(e -> {
            seite[0]--;
            zeige.run();
        });
        vor.addActionListener(e -> {
            seite[0]++;
            zeige.run();
        });
        schliessen.addActionListener(e -> dialog.dispose());
        JPanel leiste = new JPanel(new FlowLayout());
        leiste.add(zurueck);
        leiste.add(info);
        leiste.add(vor);
        leiste.add(schliessen);
        zeige.run();
        dialog.add(new JScrollPane(bildLabel), BorderLayout.CENTER);
        dialog.add(leiste, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(fenster);
        dialog.setVisible(true);
    }
}
