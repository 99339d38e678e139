/*
 * Lays out the editor as a sidebar on the west and one swappable view in the center. The views are
 * kept in a map from View to ViewPanel, and only INVOICE_EDITOR and BG_SETTINGS are registered.
 * Sidebar buttons call switchPanel, which replaces the center view on the Swing event thread.
 * Closing is passed on to the BG panel.
 */
package de.dalredor.EVAClient.module.rechnung.gui;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.gui.components.InvoiceSidebar;
import de.dalredor.EVAClient.module.rechnung.view.BGPanel;
import de.dalredor.EVAClient.module.rechnung.view.BGSettings;
import de.dalredor.EVAClient.module.rechnung.view.ViewPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public final class InvoiceEditorPanel extends JPanel {

    private final InvoiceSidebar sidebarPanel;
    private final JPanel centerPanel;
    private JPanel viewPanel = new JPanel();
    private final EVAClientInterface evaClient;
    private final Border viewPanelBorder;
    private BGPanel bgPanel;
    private final BGSettings bgSettings;
    /**
     * Values must also be JPanels, because switchPanel casts them to add them to the layout.
     */
    private final HashMap<View, ViewPanel> viewPanelMap = new HashMap<>();

    public InvoiceEditorPanel(EVAClientInterface evaClientInterface, EVAConnector connector, Logger logger) {
        sidebarPanel = new InvoiceSidebar(evaClientInterface, this);

        this.evaClient = evaClientInterface;

        // Scales with the font factor and truncates; for example a factor of 1.5 gives 12 pixels
        // and 1.3 gives 10.
        int borderThickness = (int) (8 * evaClient.getFontSizeFactor());
        viewPanelBorder = BorderFactory.createEmptyBorder(borderThickness, borderThickness, 0, borderThickness);

        this.bgPanel = new BGPanel(evaClientInterface);
        this.bgSettings = new BGSettings(evaClientInterface);

        // every panel that can be switched to in this class
        viewPanelMap.put(View.INVOICE_EDITOR, bgPanel);
        viewPanelMap.put(View.BG_SETTINGS, bgSettings);

        // The editor view is placed directly, so the constructor does not rely on the deferred
        // swap to show something.
        viewPanel = (JPanel) viewPanelMap.get(View.INVOICE_EDITOR);
        viewPanel.setBorder(this.viewPanelBorder);

        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(viewPanel, BorderLayout.CENTER);

        setLayout(new JideBorderLayout());
        add(sidebarPanel, BorderLayout.WEST);
        add(centerPanel, BorderLayout.CENTER);

        // Here viewPanel already is the editor view, so the queued swap does nothing and only the
        // immediate settings update takes effect.
        switchPanel(View.INVOICE_EDITOR);
    }

    public void switchPanel(View panel) {
        // Views are compared by identity, so reselecting the current view skips the swap. The new
        // view is preloaded before the old one is hidden and removed, and it is told it was opened
        // only after it is added and visible.
        SwingUtilities.invokeLater(() -> {
            if (viewPanel != viewPanelMap.get(panel)) {
                viewPanelMap.get(panel).preloadViewPanel();
                viewPanel.setVisible(false);
                viewPanel.repaint();
                centerPanel.remove(viewPanel);
                viewPanel = (JPanel) viewPanelMap.get(panel);
                viewPanel.setBorder(this.viewPanelBorder);
                centerPanel.add(viewPanel, BorderLayout.CENTER);

                viewPanel.revalidate();
                viewPanel.setVisible(true);

                viewPanelMap.get(panel).viewPanelOpened();
            }
        });
        // Runs immediately on the calling thread, before the queued swap, and on every call,
        // including ones that do not switch.
        bgSettings.updatePanel();
    }

    public JPanel getSidebarPanel() {
        return sidebarPanel;
    }

    public BGPanel getBgPanel() {
        return bgPanel;
    }

    public BGSettings getBgSettings() {
        return bgSettings;
    }

    public enum View {
        INVOICE_EDITOR, PRINT_VIEW, BG_SETTINGS
    }

    /**
     * Only the BG panel gets a close call; the settings view does not.
     */
    public void closeWindow() {
        bgPanel.closeWindow();
    }

    public void collapseSidebar(boolean collapse) {
        sidebarPanel.collapse(collapse);
    }
}
