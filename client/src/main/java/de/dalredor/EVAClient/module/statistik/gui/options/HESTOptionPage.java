/*
 * Shows a single centered "In Entwicklung" label in a 16-point font. Its settings and parameter
 * hooks only delegate to OptionPage and add nothing.
 */
package de.dalredor.EVAClient.module.statistik.gui.options;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.module.statistik.util.Constants;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class HESTOptionPage extends OptionPage {
    private JPanel allgemeinesPanel; //Panel Allgemeines Modul
    private JPanel richtGroessenPanel;
    private JPanel verordnungsstatistikPanel; //Panel Verordnungsstatistik

    public HESTOptionPage(String title, Icon icon) {
        super(title, icon);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
    }

    @Override
    public void initParams() {
        super.initParams();
    }

    @Override
    public void initComponents() {
        super.initComponents();

        JLabel lZurTest = new JLabel("In Entwicklung");
        lZurTest.setFont(Constants.FONT_16);
        lZurTest.setHorizontalAlignment(SwingConstants.CENTER);
        add(lZurTest);
    }

    /**
     * Builds a tab pane with its tabs at the top, holding two MigLayout panels, "Allgemeines" and
     * "Richtgrößen", each with a small icon. The active tab's title is drawn in bold. Each call
     * replaces both panel fields with new panels.
     */
    private JideTabbedPane createHESTPage(AbstractDialogPage page) {
        allgemeinesPanel = new JPanel(new MigLayout());
        richtGroessenPanel = new JPanel(new MigLayout());

         // HEST page
        JideTabbedPane hestTabs = new JideTabbedPane(JideTabbedPane.TOP);
        hestTabs.setOpaque(true);

        hestTabs.addTab("Allgemeines", Constants.SETTINGS_ICON_SMALL, allgemeinesPanel);
        hestTabs.addTab("Richtgrößen", Constants.STATISTIK_ERSTELLEN_ICON_SMALL, richtGroessenPanel);
        hestTabs.setBoldActiveTab(true);

        return hestTabs;
    }
}
