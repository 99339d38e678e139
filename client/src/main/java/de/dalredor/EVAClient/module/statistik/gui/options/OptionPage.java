package de.dalredor.EVAClient.module.statistik.gui.options;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;

/**
 * Basis der Seiten des Statistik-Einstellungsdialogs. Beim ersten Anzeigen werden erst die
 * Parameter gelesen (initParams), dann die Seite aufgebaut (initComponents: Titelzeile oben,
 * der Inhalt der Unterklasse in der Mitte).
 */
public class OptionPage extends AbstractDialogPage {

    public OptionPage(String title, Icon icon) {
        super(title, icon);
    }

    @Override
    public void lazyInitialize() {
        initParams();
        initComponents();
    }

    public void initParams() {
    }

    public void initComponents() {
        BannerPanel headerPanel = new BannerPanel(getTitle(), null);
        headerPanel.setForeground(Color.WHITE);
        headerPanel.setBackground(Constants.GREEN_TITLE_COLOR);
        headerPanel.setPreferredSize(new Dimension(headerPanel.getWidth(), (int) (50 * Statistik.skalierung)));
        headerPanel.setTitleFont(Constants.FONT_18);
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.PAGE_START);
    }

    public void saveSettings() {
    }
}
