/*
 * Renders a Reservierung as one list row and truncates its anlass to a fixed width. Group 1 rows
 * show the code first and may take their colours from the entry; other rows show the anlass first
 * and get only zebra striping. A border marks selection, because the background set here can
 * replace the selection colour.
 */
package de.dalredor.EVAClient.module.terminverwaltung.reservierung;

import com.jidesoft.swing.PartialLineBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

public class ReservierungListRenderer extends DefaultListCellRenderer {
    
    private int charLimit;
    private Color color;
    private Border emptyBorder;
    private Border selectedBorder;
    
    
    public ReservierungListRenderer(int charLimit) {
        this.charLimit = charLimit;
        // Light grey stripe for even rows when no entry colour sets the background.
        color = new Color(242, 242, 242);
        emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        // The 2-pixel line plus 1 pixel of padding equals the 3-pixel empty border, so text does
        // not shift when a row becomes selected.
        selectedBorder = BorderFactory.createCompoundBorder(
                new PartialLineBorder(new Color(57, 105, 138), 2, PartialLineBorder.ALL), BorderFactory.createEmptyBorder(1, 1, 1, 1));
        
    }
    
    
    /*********************
     * Interface methods *
     *********************/
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        
        // Only Reservierung values are expected here, since the dialog installs a separate
        // renderer for group header cells.
        Reservierung listElement = (Reservierung) value;
        
        if(listElement.gruppe == 1) {
            if (listElement.vgColor != null) {
                label.setForeground(listElement.vgColor);
            }
            if (listElement.hgColor != null) {
                label.setBackground(listElement.hgColor);
            } else if(index % 2 == 0) {
                label.setBackground(color);
            }
            // The precision in "%.Ns" cuts anlass to charLimit characters; with the dialog's limit
            // of 40, a 50-character text shows its first 40.
            label.setText(String.format(" %s  (%." + charLimit + "s)  (%s)", listElement.bhd, listElement.anlass, listElement.anzahl));
        } else {
            if(listElement.bhd.isEmpty()) {
                // Without a code column the anlass may use charLimit + 7 characters, which is 47
                // for a limit of 40.
                label.setText(String.format(" %." + (charLimit + 7) + "s  (%s)", listElement.anlass, listElement.anzahl));
            } else {
                label.setText(String.format(" %." + charLimit + "s  (%s)  (%s)", listElement.anlass, listElement.bhd, listElement.anzahl));
            }
            if(index % 2 == 0) {
                label.setBackground(color);
            }
        }

        if(!isSelected) {
            label.setBorder(emptyBorder);
        } else {
            label.setBorder(selectedBorder);
        }
        
        return label;
    }

}
