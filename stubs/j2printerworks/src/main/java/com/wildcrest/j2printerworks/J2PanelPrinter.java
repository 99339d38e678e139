// Stand-in for J2PrinterWorks' J2PanelPrinter: one component on one page of its J2Printer14,
// shrunk to fit below its own header and placed by the alignments.
package com.wildcrest.j2printerworks;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class J2PanelPrinter implements Pageable {
    J2Printer14 drucker;
    private Component komponente;
    private int horizontal = SwingConstants.LEFT;
    private int vertikal = SwingConstants.TOP;
    private JLabel kopf;

    public J2PanelPrinter(Component komponente) {
        this.komponente = komponente;
    }

    public void setHorizontalAlignment(int alignment) {
        horizontal = alignment;
    }

    public void setVerticalAlignment(int alignment) {
        vertikal = alignment;
    }

    public void setLeftHeader(JLabel header) {
        kopf = header;
    }

    public void dispose() {
        komponente = null;
        kopf = null;
    }

    @Override
    public int getNumberOfPages() {
        // A fixed single page, so getPrintable draws the same whole component for any page index
        // and a large one is only shrunk to fit; the library's J2PanelPrinter can also break a
        // component across several pages.
        return 1;
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) {
        return drucker != null ? drucker.inhaltsFormat() : new PageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) {
        return (g, pf, n) -> {
            zeichne((Graphics2D) g, pf);
            return Printable.PAGE_EXISTS;
        };
    }

    private void zeichne(Graphics2D g, PageFormat pf) {
        double x = pf.getImageableX(), y = pf.getImageableY();
        double breite = pf.getImageableWidth(), hoehe = pf.getImageableHeight();
        JLabel k = J2Printer14.label(kopf, 1, 1, null);
        if (k != null) {
            J2Printer14.male(g, k, x, y, breite);
            y += k.getHeight() + 6;
            hoehe -= k.getHeight() + 6;
        }
        if (komponente == null) {
            return;
        }
        if (!komponente.isShowing()) {
            if (komponente.getWidth() <= 0 || komponente.getHeight() <= 0) {
                komponente.setSize(komponente.getPreferredSize());
            }
            anordnen(komponente);
        }
        double w = Math.max(1, komponente.getWidth()), h = Math.max(1, komponente.getHeight());
        double m = Math.min(1, Math.min(breite / w, hoehe / h));
        x += horizontal == SwingConstants.CENTER ? (breite - w * m) / 2 : horizontal == SwingConstants.RIGHT ? breite - w * m : 0;
        y += vertikal == SwingConstants.CENTER ? (hoehe - h * m) / 2 : vertikal == SwingConstants.BOTTOM ? hoehe - h * m : 0;
        Graphics2D t = (Graphics2D) g.create();
        t.translate(x, y);
        t.scale(m, m);
        komponente.printAll(t);
        t.dispose();
    }

    /** Lays out a component tree that is not on screen (validate() needs a displayed one). */
    private static void anordnen(Component c) {
        if (c instanceof Container k) {
            k.doLayout();
            for (Component kind : k.getComponents()) {
                anordnen(kind);
            }
        }
    }
}
