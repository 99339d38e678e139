/*
 * Text field styled for the FIB panels: the one-argument constructor gives a white background and
 * a preset size, setEditable also resets the text colour to black, and highlight switches to a
 * turquoise bold font scaled by the client's font factor.
 */
package de.dalredor.EVAClient.module.fibvier.gui.customs;

import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextField;

public class FibTextField extends JTextField {

    public FibTextField(String s) {
        super(s);
        this.setBackground(Color.WHITE);
        this.setPreferredSize(FibConstants.TEXT_FIELD_SIZE);
    }

    public FibTextField(String s, int columns) {
        super(s, columns);
    }

    @Override
    public void setEditable(boolean b) {
        // Any call here undoes a previous highlight colour, so callers must call highlight after
        // setEditable, as FibOutputPanel does.
        super.setEditable(b);
        this.setForeground(Color.BLACK);
    }

    public void highlight() {
        this.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
        // Base size 15 is scaled and rounded; for example a factor of 1.2 gives 18.
        int fontsize = Math.round(15 * FIBVier.evaClient.getFontSizeFactor());
        this.setFont(new Font(this.getFont().getFamily(), Font.BOLD, fontsize));
    }

}
