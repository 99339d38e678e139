/*
 * Builds a side bar that shows the calendar viewer at the top and, below it, an Outlook-style tab
 * pane holding a reservation search panel. Nothing is created until enablePane runs while the
 * terminal's showTmvSidePane flag is set. Until then handleDscMsg and the refresh methods return
 * early. Messages of type GUI and RSS switch the current calendar and enable or disable the
 * panel's actions. updateShowingTabComponent reloads the reservations only while the reservation
 * tab is selected. It does so when the named calendar matches the panel's one, directly or through
 * a collective call listed in tmPrmGlobals. Tab changes trigger the same refresh through
 * stateChanged, and a popup menu lets the user clear the tab selection.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import com.jidesoft.pane.OutlookTabbedPane;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.reservierung.ReservierungsSuchePanel;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * <p>
 * TmvSidePane bildet die Seitenleiste mit der Anzeige des aus dem Kalender
 * ausgewählten Terminkalenders und der Inhalte des Reservierungsbuchs.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class TmvSidePane extends JPanel implements ChangeListener, PropertyChangeListener, FocusListener {
    /**
     * Created in initComponents, so it is only usable once isEnabled is true, which every method
     * that uses it checks first.
     */
    private Random random;
    private boolean isEnabled;
    private final EVAClient evaClient;

    public TmvSidePane(EVAClient evaClient) {
        this.evaClient = evaClient;
    }

    public final void enablePane(final TmvCalendarViewer tmvCalendarViewer) {
        // The first call with the flag set builds the components. Later calls only re-layout and
        // repaint. While the flag is unset and the pane is not built, nothing happens.
        if (!isEnabled && evaClient.getTerminalPanel().showTmvSidePane.value) {
            isEnabled = true;
            initComponents(tmvCalendarViewer);
        } else if (isEnabled) {
            validate();
            repaint();
        }
    }

    public final void handleDscMsg(String[] params) {
        if (!isEnabled) {
            return;
        }

        if ("GUI".equals(params[0]) && params.length > 2) {
            // params[1] = Modus, params[2] = Terminkalender
            // 0: setTerminKalender("")
            // 1: enableActions(false)
            // 2, 3: setTerminKalender(Terminkalender), enableActions(true)
            if ("0".equals(params[1])) {
                // Sets an empty calendar without touching the reservation panel's actions.
                setTerminKalender("");
            } else if ("1".equals(params[1])) {
                reservierungsSuchePanel.enableActions(false);
            } else if ("2".equals(params[1])) {
                setTerminKalender(params[2]);
                reservierungsSuchePanel.enableActions(true);
            } else if ("3".equals(params[1])) {
                setTerminKalender(params[2]);
                reservierungsSuchePanel.enableActions(true);
            }
        } else if ("RSS".equals(params[0]) && params.length > 2) {
            // Aktivierung der Schaltflächen in der Seitenleiste bzw.
            // Anzeigen/Aktualisieren des Reservierungsbuchs je nach Modus
            // des RSS-Befehls:

            if ("0".equals(params[1])) {
                reservierungsSuchePanel.enableActions(false);
            } else {
                if ("1".equals(params[1])) {
                    // Schaltfläche Reservierungen aktivieren.
                    outlookTabbedPane.getModel().removeChangeListener(this);
                    outlookTabbedPane.setSelectedComponent(reservierungsSuchePanel);
                    outlookTabbedPane.getModel().addChangeListener(this);
                }
                // Anzeigen/Aktualisieren des Reservierungsbuchs
                reservierungsSuchePanel.setTerminKalender(params[2]);
                // Refreshes right away, with no delay.
                updateShowingTabComponent(params[2], 0L);
                reservierungsSuchePanel.enableActions(true);
            }
        }
    }

    public void setTerminKalender(String terminKalender) {
        // The name is stored even while disabled, so it is in place once the pane is built.
        this.terminKalender = terminKalender;

        if (isEnabled) {
            // An empty name makes updateShowingTabComponent copy this stored calendar into the
            // reservation panel if it differs.
            updateShowingTabComponent("", 100L); // mit Ladezeit
        }
    }

    /**
     * Callers on other threads have the refresh queued on the Swing event thread, because it
     * touches Swing components.
     */
    public final void updateShowingTabComponentEDT(final String terminKalender, final long delay) {
        if (SwingUtilities.isEventDispatchThread()) {
            updateShowingTabComponent(terminKalender, delay);
        } else {
            SwingUtilities.invokeLater(() -> {
                updateShowingTabComponent(terminKalender, delay);
            });
        }
    }

    private void updateShowingTabComponent(String terminKalender, final long delay) {
        // Does nothing before the pane is built or while evaClient.getTmUCI() is empty.
        if (!isEnabled || evaClient.getTmUCI().isEmpty()) {
            return;
        }

        long delayMillis = delay;

        // -1 bis -10: zufällige Verzögerung bis zur entsprechenden Anzahl Sekunden
        if (delayMillis < 0 && delayMillis > -11) {
            // For example, a delay of -3 becomes a random value from 0 to 2999 ms. Values of -11
            // or below, and values of zero or more, are passed on unchanged.
            delayMillis = random.nextLong(delayMillis * -1000);
        }

        Component selectedTab = outlookTabbedPane.getSelectedComponent();

        if (selectedTab != null && selectedTab instanceof ReservierungsSuchePanel) {
            if (!terminKalender.isEmpty()) {
                // A named calendar triggers a reload if it equals the panel's calendar, or if
                // either one is a collective call containing the other. For example, a change to a
                // member calendar reloads a panel showing its collective call.
                if (reservierungsSuchePanel.getTerminKalender().equals(terminKalender) || sammelaufrufContainsTerminkalender(terminKalender, reservierungsSuchePanel.getTerminKalender()) || sammelaufrufContainsTerminkalender(reservierungsSuchePanel.getTerminKalender(), terminKalender)) {
                    reservierungsSuchePanel.showReservierungen(delayMillis);
                }
            } else if (!reservierungsSuchePanel.getTerminKalender().equals(this.terminKalender)) {
                reservierungsSuchePanel.setTerminKalender(this.terminKalender);
                reservierungsSuchePanel.showReservierungen(delayMillis);
            }
        }
    }

    public final void setTmprmGlobals(Globals tmPrmGlobals) {
        this.tmPrmGlobals = tmPrmGlobals;
    }

    /**
     * A calendar counts as a collective call if tmPrmGlobals has an entry under the subindices
     * "SAM" and that name. Null globals or an empty name give false.
     */
    private boolean isSammelaufruf(String terminkalender) {
        if (tmPrmGlobals != null && terminkalender != null && !terminkalender.isEmpty()) {
            if (tmPrmGlobals.getValueFromSubindizes(new String[] { "SAM", terminkalender }) != null) {
                return true;
            }
        }

        return false;
    }

    private boolean sammelaufrufContainsTerminkalender(String sammelaufruf, String terminkalender) {
        if (tmPrmGlobals != null && isSammelaufruf(sammelaufruf) && terminkalender != null && !terminkalender.isEmpty()) {
            boolean containsTerminkalender = false;
            // Follows SAM, then the collective call, then "TP". The members are the values of that
            // map's entries, which are compared with the name below.
            GlobalMap samGlobal = tmPrmGlobals.getGlobalMap().getGlobalMap().get("SAM").getGlobalMap().get(sammelaufruf).get("TP");

            if (samGlobal != null) for (Map.Entry<String, GlobalMap> entry : samGlobal.getGlobalMap().entrySet()) {
                if (entry.getValue().getValue().getValue().equals(terminkalender)) {
                    containsTerminkalender = true;
                    break;
                }
            }

            return containsTerminkalender;
        }

        return false;
    }

    private void initComponents(TmvCalendarViewer tmvCalendarViewer) {
        // Seeded with nanoTime, so random delays differ from run to run.
        random = new Random(System.nanoTime());
        // The width comes from the calendar viewer and the height from the terminal frame. The tab
        // pane below gets whatever height the viewer leaves.
        prefSize = new Dimension(tmvCalendarViewer.getPreferredSize().width, evaClient.getTerminalPanel().getTerminalFrame().getHeight());

        setPreferredSize(prefSize);
        setMaximumSize(prefSize);
        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        int tabIndex = -1;

        // Reiter (Tabs). Ansprechen der (akt.) Seite per setSelected,
        // getSelected usw.
        outlookTabbedPane = new OutlookTabbedPane();
        outlookTabbedPane.setTabPlacement(JTabbedPane.TOP);
        outlookTabbedPane.setChevronVisible(false);
        outlookTabbedPane.setPreferredSize(new Dimension(prefSize.width, prefSize.height - tmvCalendarViewer.getPreferredSize().height));

        reservierungsSuchePanel = new ReservierungsSuchePanel(evaClient, prefSize);
        outlookTabbedPane.addTab(reservierungsSuchePanel.getTitle(), reservierungsSuchePanel.getIcon(), reservierungsSuchePanel, reservierungsSuchePanel.getTip());
        // The pre-increment gives the first tab index 0.
        outlookTabbedPane.setMnemonicAt(++tabIndex, reservierungsSuchePanel.getMnemonic());
        reservierungsSuchePanel.addPropertyChangeListener(this);

        // Anzahl der unten angezeigten Schaltflächen
        outlookTabbedPane.setBottomButtonCount(outlookTabbedPane.getTabCount());
        // Keine Selektion nach setzen der kompletten Seitenleiste
        outlookTabbedPane.setSelectedIndex(-1);
        // The change listener is added after the selection is cleared, so building the pane does
        // not start a refresh.
        outlookTabbedPane.getModel().addChangeListener(this);

        outlookTabbedPane.addMouseListener(new TabbedPaneMouseListener());

        add(tmvCalendarViewer, BorderLayout.NORTH);
        add(outlookTabbedPane, BorderLayout.CENTER);
    }

    /** aktueller Terminkalender */
    private String terminKalender = "";
    /** Die Globalen der Terminverwaltungsparameter */
    private Globals tmPrmGlobals;
    /**
     * Full size of the side bar, also handed to the reservation panel.
     */
    private Dimension prefSize;

    private ReservierungsSuchePanel reservierungsSuchePanel;
    private OutlookTabbedPane outlookTabbedPane;

    /**
     * The popup trigger is checked on both press and release, because platforms differ in which of
     * the two events reports it.
     */
    private class TabbedPaneMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopupList(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopupList(e);
        }

        private void maybeShowPopupList(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // The menu is built anew on each trigger. Its first item is a disabled entry that
                // only serves as a title.
                JPopupMenu popupMenu = new JPopupMenu();

                JMenuItem popupMenuTitle = new JMenuItem("Seitenleiste");

                popupMenuTitle.setEnabled(false);

                popupMenu.add(popupMenuTitle);
                popupMenu.add(new JSeparator());

                // Aktuellen Tab deselektieren
                popupMenu.add(new JMenuItem(new AbstractAction() {
                    {
                        putValue(NAME, "Aktive Schaltfl\u00e4che deselektieren");
                        putValue(SHORT_DESCRIPTION, "Deselektiert die aktuelle Schaltfl\u00e4che");
                        putValue(MNEMONIC_KEY, KeyEvent.VK_A);
                        putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-clear-list"));
                        putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-clear-list"));
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Clearing the selection fires stateChanged. The refresh it starts then
                        // does nothing, because no tab is selected.
                        outlookTabbedPane.setSelectedIndex(-1);
                    }
                }));

                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Only selection changes from the tab pane's model start a refresh, with an empty name and
        // no delay.
        if (e.getSource().equals(outlookTabbedPane.getModel())) {
            updateShowingTabComponent("", 0L);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Whenever this listener is told of a focus gain or loss, it hands focus back to the
        // terminal frame.
        evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
    }

    @Override
    public void focusLost(FocusEvent e) {
        evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
    }

    /**
     * Setzt bei der Eigenschaft "TTT" den Tooltip des Reiters, dessen Titel
     * dem alten Wert entspricht, auf den neuen Wert.
     */
    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        String propertyName = ev.getPropertyName();
        Object oldValue = ev.getOldValue();
        Object newValue = ev.getNewValue();

        if (propertyName.equals("TTT")) { // ToolTipText
            // A missing old or new value is ignored, because the tab is found by the old value.
            if (oldValue == null || newValue == null) {
                return;
            }

            // The position in getTabOrder is used as the tab index for setToolTipTextAt. Only the
            // first tab whose title matches is updated.
            String[] tabOrder = outlookTabbedPane.getTabOrder();
            int i = 0;

            for (String tabTitle : tabOrder) {
                if (tabTitle.equals((String) oldValue)) {
                    outlookTabbedPane.setToolTipTextAt(i, (String) newValue);
                    return;
                }

                i++;
            }
        }
    }

}
