/*
 * Builds a dialog page whose banner is created only when lazyInitialize runs, not in the
 * constructor. initComponents installs a BorderLayout with a title banner at the top; subclasses
 * add their own content and can override saveSettings, which does nothing here.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;

/**
 * Basis der Seiten des RL-Parameterdialogs. Die Seite wird erst beim ersten Anzeigen aufgebaut
 * (lazyInitialize); initComponents setzt die Titelzeile, die Unterklassen fügen ihren Inhalt an.
 */
public class OptionPage extends AbstractDialogPage {

    public OptionPage(String name, Icon icon) {
        super(name, icon);
    }

    @Override
    public void lazyInitialize() {
        initComponents();
    }

    public void initComponents() {
        BannerPanel headerPanel = new BannerPanel(getTitle(), null);
        headerPanel.setForeground(Color.WHITE);
        headerPanel.setBackground(Constants.GREEN_TITLE_COLOR);
        // The width comes from getWidth, which is 0 before layout. The height scales with
        // skalierung, so 1.5 gives 75 pixels, truncated by the int cast.
        headerPanel.setPreferredSize(new Dimension(headerPanel.getWidth(), (int) (50 * RadiologieLeistung.skalierung)));
        headerPanel.setTitleFont(Constants.FONT_18);
        // The layout is set before the banner is added, so the banner lands in PAGE_START and
        // subclasses can use the remaining regions.
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.PAGE_START);
    }

    public void saveSettings() {
    }
}
