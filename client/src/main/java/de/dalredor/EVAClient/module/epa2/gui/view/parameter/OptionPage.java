package de.dalredor.EVAClient.module.epa2.gui.view.parameter;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;

/**
 * Base class for pages of the ePA parameter dialog. Subclasses must implement saveSettings.
 * lazyInitialize and loadSettings are optional hooks that do nothing by default.
 */
public abstract class OptionPage extends AbstractDialogPage {
    protected final EVAClientInterface evaClient;

    /**
     * @param evaClient The EVA client
     * @param name      The page name
     */
    public OptionPage(EVAClientInterface evaClient, String name) {
        super(name);
        this.evaClient = evaClient;
    }

    /**
     * @param evaClient The EVA client
     * @param name      The page name
     * @param icon      The page icon
     */
    public OptionPage(EVAClientInterface evaClient, String name, Icon icon) {
        super(name, icon);
        this.evaClient = evaClient;
    }

    /**
     * Lazily initializes the page components.
     */
    public void lazyInitialize() {
        // Default does nothing
    }

    /**
     * Initializes the page components.
     */
    protected void initComponents() {
        // Builds a banner from the page title and places it at the top of a BorderLayout.
        BannerPanel headerPanel = new BannerPanel(getTitle(), null);

        headerPanel.setForeground(Color.WHITE);
        headerPanel.setBackground(new Color(0, 153, 153));
        // The banner is 40 pixels high, scaled by the font size factor. For example, a factor of
        // 1.5 gives 60 pixels.
        headerPanel.setPreferredSize(new Dimension(headerPanel.getWidth(), (int) (40 * evaClient.getFontSizeFactor())));
        // The font size scales the same way: 18 at factor 1 and 27 at factor 1.5.
        headerPanel.setTitleFont(new Font("Calibri", Font.BOLD, (int) (18 * evaClient.getFontSizeFactor())));
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.PAGE_START);
    }

    /**
     * Loads the page settings.
     */
    public void loadSettings() {
        // Default does nothing
    }

    /**
     * Saves the page settings.
     */
    public abstract void saveSettings();
}
