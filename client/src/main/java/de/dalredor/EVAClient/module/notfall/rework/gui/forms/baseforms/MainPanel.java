/*
 * Builds the main area of the emergency data module: a collapsible west pane holding the sidebar
 * and a scrollable center panel that shows the current form. The constructor creates the sidebar
 * first, hands it to both panels, binds Alt+1 to Alt+3 to focus three sidebar buttons, and clears
 * the frame's default button whenever this panel is hidden. It then opens a form, either the
 * medication plan selection for the "eMP" plugin or a stored record named by the passed
 * parameters. The delegate methods let other forms render panels, switch the cancel action and
 * refresh the patient header through the shared center panel.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners.SidebarButtonChangeListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.ProfilePanel;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Hauptfensterbereich des Notfalldatenmanagements, dieses Bereich ist unterteilt in Seitenleiste
 * sowie den zentralen Bereich der aktuell dargestellten Masken
 *
 */
public class MainPanel extends JPanel {

    /**
     * Both panels are static, so every new MainPanel replaces them for all callers, including
     * getCenterPanel and the delegate methods of older instances.
     */
    public static WestPanel westPanel;
    public static CenterPanel centerPanel;
    public Sidebar sidebar;
    public boolean hasLizenzNFDM;
    public boolean hasLizenzEMP;

    /**
     * Erzeugt das Hauptpanel, setzt die ActionMaps für Tastaturkürzel.
     * Öffnet direkt die passende Maske, falls dem Modul Parameter übergeben wurden.
     *
     * @param evaClient EVAClientInterface
     * @param keyStrokeData übergebene Parameter (Typ und Datum_Uhrzeit)
     * @param plugin Plugin, mit dem das Modul geöffnet wurde
     * @param hasLizenzNFDM hatNFD
     * @param hasLizenzEMP hatEMP
     */
    public MainPanel(final EVAClientInterface evaClient, String[] keyStrokeData, String plugin, boolean hasLizenzNFDM, boolean hasLizenzEMP) {
        this.hasLizenzEMP = hasLizenzEMP;
        this.hasLizenzNFDM = hasLizenzNFDM;
        setLayout(new JideBorderLayout());

        this.sidebar = new Sidebar(this, evaClient, plugin, hasLizenzNFDM, hasLizenzEMP);
        // Fixes the sidebar width at 375 pixels while keeping whatever height its layout prefers.
        this.sidebar.setPreferredSize(new Dimension(375, this.sidebar.getPreferredSize().height));

        // The center panel is assigned before WestPanel is built, because the WestPanel
        // constructor already calls sidebar.showEmergencyDataSelection().
        centerPanel = new CenterPanel(sidebar, evaClient);
        westPanel = new WestPanel(evaClient, this, sidebar);

        // Add component to the main panel
        this.add(westPanel, BorderLayout.WEST);

        this.setBorder(BorderFactory.createLineBorder(ColorProvider.SIDEBAR_BACKGROUND_COLOR));

        JScrollPane centerScrollPane = new JScrollPane(centerPanel);
        // Sets a scroll step of 16 pixels per arrow click or wheel notch in both directions,
        // instead of the default slow step.
        centerScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        centerScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        this.add(centerScrollPane, BorderLayout.CENTER);

        final String keyOne = "1";
        // WHEN_IN_FOCUSED_WINDOW makes Alt+1 work wherever focus sits in the window; the string
        // "1" is only the key that links this input map entry to the action below.
        this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK), keyOne);
        this.getActionMap().put(keyOne, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The focus request is queued on the event thread rather than run inside the key
                // handling.
                SwingUtilities.invokeLater(() -> sidebar.getGetEmergencyDataFromCardButton().requestFocusInWindow());
            }
        });
        final String keyTwo = "2";
        this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.ALT_DOWN_MASK), keyTwo);
        this.getActionMap().put(keyTwo, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> sidebar.getGetPersonalConsentsFromCardButton().requestFocusInWindow());
            }
        });
        final String keyThree = "3";
        this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.ALT_DOWN_MASK), keyThree);
        this.getActionMap().put(keyThree, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> sidebar.getRevokeConsentButton().requestFocusInWindow());
            }
        });

        // Clearing the default button when the panel is hidden stops a button chosen by this
        // module from reacting to Enter elsewhere in the main frame.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent componentEvent) {
                // Entferne Default Button
                evaClient.getMainFrame().getRootPane().setDefaultButton(null);
            }
        });


        // Medikationsplan direkt importieren
        if ("eMP".equals(plugin)) {
            // For the "eMP" plugin the medication plan selection opens and keyStrokeData is
            // ignored entirely.
            this.sidebar.showMediPlanDataSelection();
        } else {
            // Handling der übergebenen Parameter
            if (keyStrokeData != null && keyStrokeData.length == 2) {
                // The second parameter must have the form date_time, split at the first
                // underscore: "D_T" gives date "D" and time "T". Without an underscore the index 1
                // below throws; any further parts are ignored.
                String[] dateTimeArray = keyStrokeData[1].split("_");
                String date = dateTimeArray[0];
                String time = dateTimeArray[1];
                // Only the types "NFD" and "DPE" open a form; any other type leaves the view
                // WestPanel already selected.
                switch (keyStrokeData[0]) {
                    case "NFD":
                        // Öffnen der Stammdatenmaske mit NFD Daten zu Datum und Uhrzeit aus den Parametern
                        EmergencyDataRepository.getInstance().setCreate(false);

                        // The emergency data repository takes date and time through setters, so
                        // they must be set before read(), unlike the consent repository below,
                        // which takes them as arguments.
                        EmergencyDataRepository.getInstance().setOldDate(date);
                        EmergencyDataRepository.getInstance().setOldTime(time);

                        String encodedXmlString = EmergencyDataRepository.getInstance().read();

                        // A null result shows an error dialog with type code 2 and falls back to
                        // the emergency data selection list.
                        if (encodedXmlString == null) {
                            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Notfalldatenmanagement", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder starten Sie das Notfalldatenmanagement neu.");
                            this.sidebar.showEmergencyDataSelection();
                        } else {
                            String xmlString = XMLService.decodeXml(encodedXmlString);
                            // The profile form is rendered directly into the center panel, so no
                            // sidebar button is marked active here.
                            ProfilePanel profilePanel = new ProfilePanel(evaClient, this.sidebar, false);
                            profilePanel.setXmlString(xmlString);

                            centerPanel.renderPanel(profilePanel);
                        }
                        break;
                    case "DPE":
                        // Öffnen der Einwilligungsmaske mit Einwilligungen zu Datum und Uhrzeit aus den Parametern
                        PersonalConsentRepository.getInstance().setCreate(false);

                        String encodedXmlStringDPE = PersonalConsentRepository.getInstance().read(date, time);

                        // Same failure handling as for "NFD", but it falls back to the consent
                        // selection list.
                        if (encodedXmlStringDPE == null) {
                            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Notfalldatenmanagement", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder starten Sie das Notfalldatenmanagement neu.");
                            this.sidebar.showPersonalConsentSelection();
                        } else {
                            String xmlString = XMLService.decodeXml(encodedXmlStringDPE);
                            this.sidebar.showPersonalConsentData(xmlString);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Getter CenterPanel
     *
     * @return CenterPanel
     */
    public CenterPanel getCenterPanel() {
        return centerPanel;
    }

    /**
     * Zusammenklappen Panel
     */
    public void collapsChildPanels() {
        // westPanel may still be null if no MainPanel has been built yet.
        if (westPanel != null) {
            westPanel.collapse(false);
        }
    }

    /**
     * Öffnen eines Subpanels im CenterPanel
     *
     * @param jPanel        zu öffnendes Panel
     * @param sidebarButton der zu aktivierende SeitenleistenButton (durch null wird dieses übersprungen)
     */
    public void delegateRenderPanel(JPanel jPanel, JideButton sidebarButton) {
        // Passing null renders the panel without changing which sidebar button looks active.
        if (sidebarButton != null) {
            // All sidebar buttons are reset first so that afterwards only the given button stays
            // highlighted.
            this.sidebar.resetSidebarButtonListeners();
            ChangeListener[] listeners = sidebarButton.getChangeListeners();
            for (ChangeListener c : listeners) {
                if (c instanceof SidebarButtonChangeListener) {
                    SidebarButtonChangeListener sidebarButtonChangeListener = (SidebarButtonChangeListener) c;
                    sidebarButtonChangeListener.setActive(true);
                    // Firing stateChanged by hand repaints the button at once with the active
                    // colors, green background and white or orange text, instead of waiting for
                    // the next rollover or press.
                    c.stateChanged(new ChangeEvent(sidebarButton));
                }
            }
        }

        centerPanel.renderPanel(jPanel);
        // Revalidating makes the layout pick up the newly rendered child panel.
        revalidate();
    }

    /**
     * Zugriff auf CenterPanel zum Umschalten der Abbrechen-Aktion
     *
     * @param setCancelAction zu setzende Abbrechen-Aktion
     */
    public void delegateSwitchCancelButtonAction(int setCancelAction) {
        // Unlike delegateUpdatePatientHeader, this call is skipped when no center panel exists.
        if (centerPanel != null) {
            centerPanel.switchCancelButtonAction(setCancelAction);
        }
    }

    /**
     * Zugriff auf CenterPanel zum Aktualisieren des Patientenkopfs
     */
    public void delegateUpdatePatientHeader() {
        centerPanel.updatePatientHeader();
    }
}
