/*
 * Lays its children out in left-aligned rows with FlowLayout and, on every paint, recomputes its
 * preferred height from how many rows the children need at the current visible width. It then
 * revalidates, so an enclosing container can grow or shrink the panel to fit the rows.
 */
package de.dalredor.EVAClient.module.kim.ui.misc;

import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Panel, das seine Controls umbricht
 *
 */
public class WrappingPanel extends JPanel{
    /**
     * The default gaps are 5 and 2, scaled by Icons.getFontSizeFactor() and truncated to int.
     */
    private static final int DEFAULT_HORIZONTAL_GAP = (int) (5f*Icons.getFontSizeFactor());
    private static final int DEFAULT_VERTICAL_GAP = (int)(2f*Icons.getFontSizeFactor());
    
    /**
     * These keep copies of the gaps handed to the FlowLayout, because paintChildren needs them for
     * its height arithmetic.
     */
    private int hgap;
    private int vgap;

    public WrappingPanel() {
        this(DEFAULT_HORIZONTAL_GAP, DEFAULT_VERTICAL_GAP);
    }
    
    public WrappingPanel(int hgap, int vgap) {
        super(new FlowLayout( FlowLayout.LEADING, hgap, vgap), true);
        this.hgap = hgap;
        this.vgap = vgap;
    }
    
    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        Rectangle r = this.getVisibleRect();
        // The loop adds each child's preferred width plus a gap and counts a new row when the sum
        // passes the visible width. With a width of 100, a gap of 5 and children 40 wide, the sums
        // are 50, 95 and then 140, which starts a second row.
        int width = hgap;
        int height = 0;
        int wlines = 0;
        for (Component c : this.getComponents()) {
            Dimension d = c.getPreferredSize();
            if (height < d.height) {
                height = d.height;
            }
            width += hgap + d.width;
            if (width > r.width) {
                wlines++;
                width = hgap + d.width;
            }
        }
        // The height is the row count times the tallest child plus the vertical gap, plus one more
        // gap. For example, 2 rows with a tallest child of 20 and vgap 2 give 2*22+2 = 46, and the
        // insets are added after that.
        Dimension dim = new Dimension(r.width, (wlines + 1) * (height + vgap) + vgap);
        Insets in = this.getInsets();
        dim.setSize(dim.width, dim.height + in.top + in.bottom);
        this.setPreferredSize(dim);
        this.revalidate();
    }
}
