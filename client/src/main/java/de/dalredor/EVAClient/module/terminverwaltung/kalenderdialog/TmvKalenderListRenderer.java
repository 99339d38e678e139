/*
 * Draws each TerminKalender of the dialog's list as a monospaced line in fixed columns: short
 * name, description, then search text. It applies the entry's own colours, shades every other row
 * of uncoloured collective calls and frames the selected row. For collective calls with members it
 * also sets a tooltip listing those members. The monospaced font is derived once and then reused
 * for every cell.
 */
package de.dalredor.EVAClient.module.terminverwaltung.kalenderdialog;

import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.module.terminverwaltung.TerminKalender;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

public class TmvKalenderListRenderer extends DefaultListCellRenderer {
	
	/**
	 * Buffer reused for each tooltip and emptied on each call.
	 */
	private StringBuilder ttText;
	private Color color;
	private Font font;
	private Font labelFont;
	private Border emptyBorder;
	private Border selectedBorder;
	
	/**
	 * Konstruktor
	 */
	public TmvKalenderListRenderer(Font font) {
		super();
		this.ttText = new StringBuilder(50);
		// Light grey used to shade alternate rows of uncoloured collective calls.
		this.color = new Color(242, 242, 242);
		this.emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
		this.selectedBorder = BorderFactory.createCompoundBorder(
				new PartialLineBorder(new Color(57, 105, 138), 2, PartialLineBorder.ALL), 
				BorderFactory.createEmptyBorder(1, 1, 1, 1));
		this.font = font;
	}
	
	/**
	 * Gestaltung der einzelnen Zeilen des Liste-Widgets
	 */
	@Override
	public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus) {

		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		  
		// Assumes every value reaching this renderer is a TerminKalender; group headings are drawn
		// by the GroupCellRenderer set in the dialog.
		TerminKalender terminKalender = (TerminKalender) value;
		  
		// Schriftart monospaced verwenden
		if (font != null && labelFont == null) {
			// Derived only on the first call, keeping the given font family at the label's size;
			// later calls reuse labelFont.
			labelFont = font.deriveFont(Font.PLAIN, label.getFont().getSize());
		}
		if (labelFont != null) {
			label.setFont(labelFont);
		}
		// Pads the short name to at least 7 and the description to at least 31 characters without
		// truncating, so the columns line up under a monospaced font. Example: "TP1", "Praxis", ""
		// gives "TP1" plus 4 spaces, then "Praxis" plus 25 spaces.
		label.setText(String.format("%-7s%-31s%s", terminKalender.getKurzbezeichnung(), 
				terminKalender.getBezeichnung(), terminKalender.getSuch()));
		
		// Farbe des Terminkalenders in Díalogfenster verwenden:

		// Vordergrundfarbe
		if (terminKalender.getVgColor() != null ) {
			label.setForeground(terminKalender.getVgColor());
		}

		// Hintergrundfarbe
		if (terminKalender.getHgColor() != null  ) {
			label.setBackground(terminKalender.getHgColor());
		}

		// Abwechselnde Hintergrundfarbe für Sammelaufrufe ohne eigene Farben
		if (terminKalender.isSammelaufruf() && terminKalender.getVgColor() == null
				&& terminKalender.getHgColor() == null
				&& index % 2 == 0 ) {
			label.setBackground(color);
		}
		
        // Rahmen: für aktuelle Zeile hervorgehoben
        if (!isSelected) {
        	label.setBorder(emptyBorder);
        } else {
        	label.setBorder(selectedBorder);
        }
        
        // Tooltip für Elemente mit Inhalt
        if (terminKalender.isSammelaufruf() && !terminKalender.getTkList().isEmpty()) {
            ttText.setLength(0);
            ttText.append("<html>Umfasst:<br>");
            for (TerminKalender tk : terminKalender.getTkList()) {
                ttText.append("&nbsp;&nbsp;&nbsp;").append(tk.getKurzbezeichnung());
                String bez = tk.getBezeichnung();
                if (!bez.isEmpty()) {
                    ttText.append(" - ").append(bez);
                }
                ttText.append("<br>");
            }
            ttText.append("</html>");
            setToolTipText(ttText.toString());
        } else {
        	setToolTipText(null);
        }

		return label;
	}
}
