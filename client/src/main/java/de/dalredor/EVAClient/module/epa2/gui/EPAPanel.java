/*
 * Builds the main document window: a sidebar on the west and, in the centre, the patient header
 * above one exchangeable view. Five view panels are created once, kept in a map keyed by View, and
 * reused. switchPanel swaps which of them occupies the centre, and it does so on the Swing event
 * thread. The panel on show is held in viewPanel, and map values are cast to JPanel when shown, so
 * every registered view must be a JPanel subclass.
 */
package de.dalredor.EVAClient.module.epa2.gui;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.EvaPatientenKopf;
import de.dalredor.EVAClient.module.epa2.gui.component.LeftSidebarPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.AccessProtocolPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.DocumentSearchPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.DocumentUploadPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.DocumentsOverviewPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.SettingsPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.ViewPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 *
 * Das Dokumentenhauptfenster
 */
public class EPAPanel extends JPanel {
    private final LeftSidebarPanel sidebarPanel;
    private final JPanel centerPanel;
    private JPanel viewPanel;
    private final Border viewPanelBorder;
    private final EvaPatientenKopf patientenKopf;
    private final DocumentsOverviewPanel documentsOverviewPanel;
    private final DocumentSearchPanel documentSearchPanel;
    private final DocumentUploadPanel documentUploadPanel;
    private final AccessProtocolPanel accessProtocolPanel;
    private final SettingsPanel settingsPanel;

    /**
     * Has an entry for every View constant; switchPanel calls methods on the looked-up value
     * directly, so a constant without an entry fails when switched to.
     */
    private final HashMap<View, ViewPanel> viewPanelMap = new HashMap<>();

    public EPAPanel(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger) {
        patientenKopf = new EvaPatientenKopf(evaClient);
        sidebarPanel = new LeftSidebarPanel(evaClient, logger, this);

        // Scales an 8-pixel margin by the font size factor and truncates it, so a factor of 1.25
        // gives 10 and 1.5 gives 12; the bottom side of the border stays 0.
        int borderThickness = (int) (8.0f * evaClient.getFontSizeFactor());

        viewPanelBorder = BorderFactory.createEmptyBorder(borderThickness, borderThickness, 0, borderThickness);

        // The overview and upload panels receive this before the constructor has finished, so
        // fields assigned further down, such as centerPanel, are still null at that moment.
        documentsOverviewPanel = new DocumentsOverviewPanel(evaClient, this);
        documentSearchPanel = new DocumentSearchPanel(evaClient);
        documentUploadPanel = new DocumentUploadPanel(evaClient, this);
        // Uses the sidebar of the sidebarPanel built above, so the sidebar has to be created
        // before this line.
        accessProtocolPanel = new AccessProtocolPanel(evaClient, sidebarPanel.getSidebar());
        settingsPanel = new SettingsPanel();

        viewPanelMap.put(View.DOCUMENTS_OVERVIEW, documentsOverviewPanel);
        viewPanelMap.put(View.DOCUMENT_SEARCH, documentSearchPanel);
        viewPanelMap.put(View.DOCUMENT_UPLOAD, documentUploadPanel);
        viewPanelMap.put(View.ACCESS_PROTOCOL, accessProtocolPanel);
        viewPanelMap.put(View.SETTINGS, settingsPanel);

        viewPanel = (JPanel) viewPanelMap.get(View.DOCUMENTS_OVERVIEW);
        viewPanel.setBorder(viewPanelBorder);

        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(patientenKopf, BorderLayout.NORTH);
        centerPanel.add(viewPanel, BorderLayout.CENTER);

        setLayout(new JideBorderLayout());

        add(sidebarPanel, JideBorderLayout.WEST);
        add(centerPanel, JideBorderLayout.CENTER);

        // viewPanel already is the overview, so the queued switch changes nothing, and
        // preloadViewPanel and viewPanelOpened are not called for this first view here.
        switchPanel(View.DOCUMENTS_OVERVIEW);
    }

    /**
     * Switch zum angegebenen View / ViewPanel
     * @param view
     */
    public void switchPanel(View view) {

        // The swap is queued on the event dispatch thread, so callers on any thread may use this
        // method, and the new view is not yet shown when it returns.
        SwingUtilities.invokeLater(() -> {

        // Switching to the view already on show does nothing, so preload and opened callbacks are
        // not repeated.
        if(viewPanel != viewPanelMap.get(view)) {
            // Preloading, erst hier, damit beim "Reinswitchen" alles schon geladen ist
            viewPanelMap.get(view).preloadViewPanel();

            // The outgoing panel is hidden and taken out of the centre before the incoming one is
            // put in its place with the shared border.
            viewPanel.setVisible(false);
            viewPanel.repaint();
            centerPanel.remove(viewPanel);

            viewPanel = (JPanel) viewPanelMap.get(view);
            viewPanel.setBorder(viewPanelBorder);

            centerPanel.add(viewPanel, BorderLayout.CENTER);

            // The layout picks up the new child before it is made visible; viewPanelOpened comes
            // last, once the panel is in place.
            viewPanel.revalidate();
            viewPanel.setVisible(true);

            viewPanelMap.get(view).viewPanelOpened();
        }

        });
    }

    /**
     * gibt das DocumentOverviewPanel des EPAPanels zurück
     * @return
     */
    public DocumentsOverviewPanel getDocumentsOverviewPanel() {
        return documentsOverviewPanel;
    }

    /**
     * Gibt das DocumentSearchPanel des EPAPanels zurück
     * @return
     */
    public DocumentSearchPanel getDocumentSearchPanel() {
        return documentSearchPanel;
    }

    /**
     * Gibt das DocumentUploadPanel des EPAPanels zurück
     * @return
     */
    public DocumentUploadPanel getDocumentUploadPanel() {
        return documentUploadPanel;
    }

    /**
     * Gibt das AccessprotocolPanel zurück
     * @return
     */
    public AccessProtocolPanel getAccessProtocolPanel() {
        return accessProtocolPanel;
    }

    /**
     * Gibt das SettingsPanel zurück
     * @return
     */
    public SettingsPanel getSettingsPanel() {
        return settingsPanel;
    }

    public LeftSidebarPanel getSidebarPanel() {
        return sidebarPanel;
    }

    /**
     * Keys of viewPanelMap; each constant stands for one of the five panels created in the
     * constructor.
     */
    public enum View {
        DOCUMENTS_OVERVIEW,
        DOCUMENT_SEARCH,
        DOCUMENT_UPLOAD,
        ACCESS_PROTOCOL,
        SETTINGS
    }
}
