package de.dalredor.EVAClient.module.statistik.gui.options;

import de.dalredor.EVAClient.module.statistik.util.Constants;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Einstellungen der Alters-Statistik. Die Statistik selbst ist noch in Entwicklung, daher hat die
 * Seite wie die Heilmittel-Seite noch keine Einstellungen.
 */
public class SALTEROptionPage extends OptionPage {

    public SALTEROptionPage(String title, Icon icon) {
        super(title, icon);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        JLabel lZurTest = new JLabel("In Entwicklung");
        lZurTest.setFont(Constants.FONT_16);
        lZurTest.setHorizontalAlignment(SwingConstants.CENTER);
        add(lZurTest);
    }
}
