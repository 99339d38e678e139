/*
 * Builds the collapsible sidebar of the mass mail module: a white logo followed by two navigation
 * buttons whose clicks recolor the buttons and call plugin.showOverview or plugin.showSettings.
 * selectButton keeps one button orange and the other white, and selectSettingsButton marks
 * settings without a click. A listener swaps the title and the icon when the pane collapses or
 * expands.
 */
package de.dalredor.EVAClient.module.massmail;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Collapsible sidebar of the mass mail panel with navigation between the
 * overview and the settings; the active entry is marked in orange.
 */
public class MassMailSidebarPanel extends CollapsiblePane {
    /**
     * Orange marks the active entry; selectButton resets the other button to white.
     */
    private static final Color SELECTION_COLOR = new Color(0xFF, 0x7D, 0x00);
    private final MassMailPlugin plugin;
    private final Font buttonFont;
    private JideButton jbOverview;
    private JideButton jbSettings;

    public MassMailSidebarPanel(MassMailPlugin plugin, float fontSizeFactor, Logger logger) {
        this.plugin = plugin;
        // Both fonts scale with fontSizeFactor and are rounded; a factor of 1.5 gives 21-point
        // buttons and a 30-point title.
        buttonFont = new Font("Calibri", Font.BOLD, Math.round(14 * fontSizeFactor));
        setSlidingDirection(SwingConstants.WEST);
        setFont(new Font("Calibri", Font.BOLD, Math.round(20 * fontSizeFactor)));
        setForeground(Color.WHITE);
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        setInitDelay(0);
        setIconTextGap(10);
        JPanel contentPanel = new JPanel(new JideBorderLayout());
        contentPanel.setOpaque(true);
        contentPanel.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        contentPanel.add(createSidebar(), BorderLayout.CENTER);
        setContentPane(contentPanel);
        addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(Constants.SIDEBAR_ICON);
            }

            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                // In the collapsed state the icon is turned by 90 degrees; expanding restores the
                // original icon.
                setIcon(IconsFactory.createRotatedImage(MassMailSidebarPanel.this, Constants.SIDEBAR_ICON, 90d));
            }
        });
        // Initial title and icon match the expanded state, since the listener sets them only on
        // expand or collapse events.
        setTitle("Seitenleiste einklappen");
        setIcon(Constants.SIDEBAR_ICON);
    }

    private CollapsiblePanes createSidebar() {
        CollapsiblePanes sidebar = new CollapsiblePanes();
        sidebar.setBorder(BorderFactory.createEmptyBorder());
        sidebar.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        JLabel logoLabel = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), SwingConstants.CENTER);
        logoLabel.setOpaque(true);
        logoLabel.setBackground(Color.WHITE);
        sidebar.add(logoLabel);
        jbOverview = createJideButton("\u00dcbersicht", Icons.getImageIcon("32", "actions", "view-list-details"));
        jbOverview.setMnemonic('b');
        jbOverview.addActionListener(event -> {
            selectButton(jbOverview);
            plugin.showOverview();
        });
        sidebar.add(jbOverview);
        jbSettings = createJideButton("Einstellungen", Icons.getImageIcon("32", "actions", "run-build-configure"));
        jbSettings.setMnemonic('s');
        jbSettings.addActionListener(event -> {
            selectButton(jbSettings);
            plugin.showSettings();
        });
        sidebar.add(jbSettings);
        // Overview is marked active at start; both buttons must exist by then because selectButton
        // recolors both.
        selectButton(jbOverview);
        sidebar.addExpansion();
        sidebar.setGap(10);
        return sidebar;
    }

    /**
     * Resets both buttons to white first, so only the given button ends up orange.
     */
    private void selectButton(JideButton button) {
        jbOverview.setForeground(Color.WHITE);
        jbSettings.setForeground(Color.WHITE);
        button.setForeground(SELECTION_COLOR);
    }

    /** Marks the settings button as the active entry. */
    void selectSettingsButton() {
        selectButton(jbSettings);
    }

    private JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        // Buttons start white on the dark sidebar; selectButton later overrides the foreground.
        button.setForeground(Color.WHITE);
        button.setFont(buttonFont);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setIconTextGap(16);
        return button;
    }

    /**
     * Turns the icon by 270 degrees, the opposite turn to the 90 degrees used for the collapsed
     * title icon.
     */
    public Icon rotateIcon(Icon icon) {
        return IconsFactory.createRotatedImage(this, icon, 270d);
    }
}
