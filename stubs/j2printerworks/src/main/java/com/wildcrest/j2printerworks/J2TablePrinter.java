// Stand-in for J2PrinterWorks' J2TablePrinter: lays a JTable out on the pages of its J2Printer14
// with its own header, the column header and the row header table of its scroll pane (if any) on
// every page, breaking between rows and columns,
// or shrinking it to one page wide or high where the page rule is 0; the table paints the cells.
package com.wildcrest.j2printerworks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;

public class J2TablePrinter implements Pageable {
    J2Printer14 drucker;
    Font fussFont;
    private JTable tabelle;
    private int horizontalRegel = 5;
    private int vertikalRegel = 5;
    private int ausrichtung = SwingConstants.LEFT;
    private int spaltenKopf = 2;
    private int zeilenKopf = 2;
    private boolean rahmen;
    private JLabel kopf;
    private int ersteSpalte;
    private int ersteZeile;
    private int spaltenAnzahl = -1;
    private int zeilenAnzahl = -1;

    public J2TablePrinter(JTable table) {
        tabelle = table;
    }

    public void setTable(JTable table) {
        tabelle = table;
    }

    /** 0: all columns on one page width; otherwise columns go on to further pages. */
    public void setHorizontalPageRule(int rule) {
        horizontalRegel = rule;
    }

    /** 0: all rows on one page height; otherwise rows go on to further pages. */
    public void setVerticalPageRule(int rule) {
        vertikalRegel = rule;
    }

    public void setHorizontalAlignment(int alignment) {
        ausrichtung = alignment;
    }

    /** 0: no column header; otherwise it heads every page. */
    public void setColumnHeaderPrinting(int mode) {
        spaltenKopf = mode;
    }

    /** 0: no row header; otherwise the row header table of the table's scroll pane heads every page. */
    public void setRowHeaderPrinting(int mode) {
        zeilenKopf = mode;
    }

    /** The table in the row header of the scroll pane around the table, or null. */
    private JTable zeilenKopfTabelle() {
        javax.swing.JScrollPane sp = (javax.swing.JScrollPane) javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, tabelle);
        return zeilenKopf == 0 || sp == null || sp.getRowHeader() == null || !(sp.getRowHeader().getView() instanceof JTable) ? null
                : (JTable) sp.getRowHeader().getView();
    }

    public void setOutsideLines(boolean lines) {
        rahmen = lines;
    }

    public void setLeftHeader(JLabel header) {
        kopf = header;
    }

    /** Font of the printer's text footers on this table's pages. */
    public void setFooterFont(Font font) {
        fussFont = font;
    }

    public void setPrintArea(int firstColumn, int firstRow, int numberOfColumns, int numberOfRows) {
        ersteSpalte = Math.max(0, firstColumn);
        ersteZeile = Math.max(0, firstRow);
        spaltenAnzahl = numberOfColumns;
        zeilenAnzahl = numberOfRows;
    }

    public void dispose() {
        tabelle = null;
        kopf = null;
    }

    @Override
    public int getNumberOfPages() {
        return tabelle == null ? 0 : aufteilen(getPageFormat(0)).seiten().size();
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) {
        return drucker != null ? drucker.inhaltsFormat() : new PageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) {
        return (g, pf, n) -> {
            zeichne((Graphics2D) g, pf, pageIndex);
            return Printable.PAGE_EXISTS;
        };
    }

    /** Scale and the pages, each {first column, end column, first row, end row}. */
    private record Aufteilung(double massstab, double kopfHoehe, double spaltenKopfHoehe, List<int[]> seiten) {
    }

    private Aufteilung aufteilen(PageFormat pf) {
        if (!tabelle.isShowing() && (tabelle.getWidth() <= 0 || tabelle.getHeight() <= 0)) {
            tabelle.setSize(tabelle.getPreferredSize());
            tabelle.doLayout();
        }
        JTableHeader th = spaltenKopf != 0 ? tabelle.getTableHeader() : null;
        if (th != null && (th.getWidth() <= 0 || th.getHeight() <= 0)) {
            th.setSize(tabelle.getWidth(), th.getPreferredSize().height);
        }
        int c0 = Math.min(ersteSpalte, tabelle.getColumnCount());
        int c1 = spaltenAnzahl < 0 ? tabelle.getColumnCount() : Math.min(tabelle.getColumnCount(), c0 + spaltenAnzahl);
        int r0 = Math.min(ersteZeile, tabelle.getRowCount());
        int r1 = zeilenAnzahl < 0 ? tabelle.getRowCount() : Math.min(tabelle.getRowCount(), r0 + zeilenAnzahl);
        JLabel k = J2Printer14.label(kopf, 1, 1, null);
        double kopfHoehe = k == null ? 0 : k.getHeight() + 6;
        double spaltenKopfHoehe = th == null ? 0 : th.getHeight();
        JTable zk = zeilenKopfTabelle();
        if (zk != null && zk.getWidth() <= 0) {
            zk.setSize(zk.getPreferredSize());
            zk.doLayout();
        }
        double breite = pf.getImageableWidth() - (zk == null ? 0 : zk.getWidth()), hoehe = pf.getImageableHeight() - kopfHoehe;
        double gesamtBreite = x(c1) - x(c0), gesamtHoehe = y(r1) - y(r0);
        double m = 1;
        if (horizontalRegel == 0 && gesamtBreite > breite) {
            m = breite / gesamtBreite;
        }
        if (vertikalRegel == 0 && gesamtHoehe + spaltenKopfHoehe > hoehe) {
            m = Math.min(m, hoehe / (gesamtHoehe + spaltenKopfHoehe));
        }
        List<Integer> spalten = grenzen(c0, c1, breite / m, i -> tabelle.getColumnModel().getColumn(i).getWidth());
        List<Integer> zeilen = grenzen(r0, r1, hoehe / m - spaltenKopfHoehe, tabelle::getRowHeight);
        List<int[]> seiten = new ArrayList<>();
        for (int a = 0; a + 1 < spalten.size(); a++) {
            for (int b = 0; b + 1 < zeilen.size(); b++) {
                seiten.add(new int[] {spalten.get(a), spalten.get(a + 1), zeilen.get(b), zeilen.get(b + 1)});
            }
        }
        return new Aufteilung(m, kopfHoehe, spaltenKopfHoehe, seiten);
    }

    /** Page breaks: each block holds what fits into the room, at least one column or row. */
    private static List<Integer> grenzen(int von, int bis, double platz, IntToDoubleFunction groesse) {
        List<Integer> grenzen = new ArrayList<>(List.of(von));
        double belegt = 0;
        for (int i = von; i < bis; i++) {
            double g = groesse.applyAsDouble(i);
            if (belegt > 0 && belegt + g > platz) {
                grenzen.add(i);
                belegt = 0;
            }
            belegt += g;
        }
        grenzen.add(bis);
        return grenzen;
    }

    private double x(int spalte) {
        double x = 0;
        for (int i = 0; i < spalte; i++) {
            x += tabelle.getColumnModel().getColumn(i).getWidth();
        }
        return x;
    }

    private double y(int zeile) {
        if (zeile <= 0) {
            return 0;
        }
        java.awt.Rectangle r = tabelle.getCellRect(zeile - 1, 0, true);
        return r.y + r.height;
    }

    private void zeichne(Graphics2D g, PageFormat pf, int seite) {
        if (tabelle == null) {
            return;
        }
        Aufteilung a = aufteilen(pf);
        int[] s = a.seiten().get(seite);
        JLabel k = J2Printer14.label(kopf, seite + 1, a.seiten().size(), null);
        if (k != null) {
            J2Printer14.male(g, k, pf.getImageableX(), pf.getImageableY(), pf.getImageableWidth());
        }
        double m = a.massstab(), kh = a.spaltenKopfHoehe();
        double sx = x(s[0]), sb = x(s[1]) - sx, sy = y(s[2]), sh = y(s[3]) - sy;
        JTable zk = zeilenKopfTabelle();
        double zb = zk == null ? 0 : zk.getWidth();
        double frei = pf.getImageableWidth() - (sb + zb) * m;
        double x = pf.getImageableX() + (ausrichtung == SwingConstants.CENTER ? frei / 2 : ausrichtung == SwingConstants.RIGHT ? frei : 0);
        Graphics2D t = (Graphics2D) g.create();
        t.translate(x, pf.getImageableY() + a.kopfHoehe());
        t.scale(m, m);
        if (zk != null) {
            if (kh > 0) {
                zk.getTableHeader().setSize((int) zb, (int) kh);
                zk.getTableHeader().print(t.create(0, 0, (int) zb, (int) kh));
            }
            Graphics2D r = (Graphics2D) t.create();
            r.clip(new Rectangle2D.Double(0, kh, zb, sh));
            r.translate(0, kh - sy);
            zk.print(r);
            r.dispose();
            t.translate(zb, 0);
        }
        if (kh > 0) {
            Graphics2D h = (Graphics2D) t.create();
            h.clip(new Rectangle2D.Double(0, 0, sb, kh));
            h.translate(-sx, 0);
            tabelle.getTableHeader().print(h);
            h.dispose();
        }
        Graphics2D z = (Graphics2D) t.create();
        z.clip(new Rectangle2D.Double(0, kh, sb, sh));
        z.translate(-sx, kh - sy);
        tabelle.print(z);
        z.dispose();
        if (rahmen) {
            t.setColor(Color.BLACK);
            t.setStroke(new BasicStroke((float) (0.5 / m)));
            t.draw(new Rectangle2D.Double(0, 0, sb, kh + sh));
        }
        t.dispose();
    }
}
