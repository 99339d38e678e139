/*
 * Dialog page that shows its title in a white banner across the top, on the EBACKGROUND2 colour,
 * with its height scaled by Recall.skalierung. Only the constructor taking an icon builds that
 * banner. lazyInitialize, saveSettings and initParams have empty bodies here.
 */
package de.dalredor.EVAClient.module.recall.options;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;


@SuppressWarnings("serial")
public class OptionPage extends AbstractDialogPage {

    private BannerPanel headerPanel;

    public OptionPage(String name) {
        super(name);
    }

    public OptionPage(String name, Icon icon) {
        super(name, icon);
        initComponents();
    }

    @Override
    public void lazyInitialize() {
    }

    private void initComponents() {
        headerPanel = new BannerPanel(getTitle(), null);
        headerPanel.setForeground(Color.WHITE);
        headerPanel.setBackground(Constants.EBACKGROUND2);
        // The height is 50 pixels times the global scale, for example 75 at a scale of 1.5. The
        // width is taken from the panel's current width.
        headerPanel.setPreferredSize(new Dimension(headerPanel.getWidth(), (int) (50 * Recall.skalierung)));
        headerPanel.setTitleFont(Constants.FONT_14);
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.PAGE_START);

    }

    public void saveSettings() {
    }

    public void initParams() {
    }
}
