/*
 * Shows the rooms of one Sammelaufruf for a given tvUCI in two stacked grids: Wartezimmer entries
 * on top and Raum entries below, in a vertical split pane. showWartezimmer reads the available
 * Sammelaufrufe from the server global ^TMPRM("SAMWZ") into a combo box and restores the last
 * choice from user Preferences. It then starts a SwingWorker that builds the room components off
 * the event thread, and its done() places them in the grids. Choosing another entry, the refresh
 * action and cleanup first tear down the current rooms and any running worker through
 * cleanupWzUndRaeume. The chosen id is stored in Preferences per tvUCI, and the divider position
 * per tvUCI and id.
 */
package de.dalredor.EVAClient.eastside.wartezimmer;

import com.jidesoft.swing.JideSplitPane;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

/**
 * Acts as its own focus, item and property listener; initComponents registers it on itself, on the
 * combo box and on the split pane.
 */
public class WartezimmerPanel extends JPanel implements FocusListener, ItemListener, PropertyChangeListener {

    /**
     * Only builds the components; no data is fetched until showWartezimmer is called with a
     * non-empty tvUCI.
     */
    public WartezimmerPanel(EVAClient evaClient, Dimension prefSize) {
        this.evaClient = evaClient;
        initComponents(prefSize);
    }

    public final String getTitle() {
        return "Wartezimmer";
    }

    public final Icon getIcon() {
        return icon;
    }

    public final String getTip() {
        return "Wartezimmerliste";
    }

    public final int getMnemonic() {
        return KeyEvent.VK_W;
    }

    /**
     * Calls with an empty value or the tvUCI already shown do nothing, so repeated calls do not
     * reload. newTvUCI must not be null. delay is handed to the worker, which sleeps that many
     * milliseconds before querying.
     */
    public final void showWartezimmer(String newTvUCI, long delay) {
        if (newTvUCI.isEmpty() || tvUCI.equals(newTvUCI)) {

        } else if (evaClient.getEVAConnector() == null || evaClient.getEVAConnector().getEVADirect() == null) {
            evaClient.getLogger().log(Level.WARNING, "Die Wartezimmerdaten können nicht abgerufen werden, es besteht keine Datenbankverbindung");
        } else {
            // The listener is detached while the combo is rebuilt so that removeAllItems, addItem
            // and setSelectedItem fire no itemStateChanged, which would start extra workers and
            // overwrite the stored choice. It is attached again at the end of this branch whatever
            // path is taken.
            sammelaufrufCombobox.removeItemListener(this);
            sammelaufrufCombobox.setSelectedIndex(-1);
            sammelaufrufCombobox.removeAllItems();
            sammelaufrufCombobox.validate();
            // Runs before tvUCI changes, so a worker still loading for the previous value is
            // cancelled.
            cleanupWzUndRaeume();
            tvUCI = newTvUCI;

            try {
                alleSammelaufrufe = getAllSammelaufrufe(tvUCI);
            } catch (RemoteException | MumpsExecuteException e) {
                evaClient.getLogger().log(Level.WARNING, "", e);
                // An empty map sends the code into the branch below that hides the combo and
                // disables both actions.
                alleSammelaufrufe = new TreeMap<>();
            }

            if (alleSammelaufrufe.isEmpty()) {
                sammelaufrufCombobox.setVisible(false);
                lastSelectedSammelaufruf = "";
                showWartezimmerAction.setEnabled(false);
                refreshWartezimmerAction.setEnabled(false);
            } else {
                sammelaufrufCombobox.setVisible(true);
                // The key is per tvUCI in lower case, e.g. "last_selected_wartezimmer_abc" for
                // "ABC". The stored value is an id (a map value), not the display text.
                lastSelectedSammelaufruf = prefs.get("last_selected_wartezimmer_" + tvUCI.toLowerCase(), "");

                //prüfen ob der letzte selektierte Sammelaufruf überhaupt noch existiert
                if (!lastSelectedSammelaufruf.isEmpty() && !alleSammelaufrufe.containsValue(lastSelectedSammelaufruf)) {
                    lastSelectedSammelaufruf = "";
                }

                // Keys are display texts in TreeMap order, so the combo lists them alphabetically,
                // and the stored id is matched against the values. With the default combo model,
                // the first item added becomes selected when nothing is selected, so the first
                // entry is shown when no stored id matches.
                for (Map.Entry<String, String> entry : alleSammelaufrufe.entrySet()) {
                    String sa = entry.getKey();
                    sammelaufrufCombobox.addItem(sa);

                    if (!lastSelectedSammelaufruf.isEmpty()
                            && entry.getValue().equals(lastSelectedSammelaufruf)) {
                        sammelaufrufCombobox.setSelectedItem(sa);
                    }
                }

                sammelaufrufCombobox.validate();

                if (sammelaufrufCombobox.getSelectedItem() != null) {
                    showWartezimmerAction.setEnabled(true);
                    refreshWartezimmerAction.setEnabled(true);

                    // The display text is mapped back to its id, which becomes the remembered
                    // choice and the id loaded by the worker.
                    String sa = (String) sammelaufrufCombobox.getSelectedItem();
                    lastSelectedSammelaufruf = alleSammelaufrufe.get(sa);
                    showSA(lastSelectedSammelaufruf, delay);
                } else {
                    showWartezimmerAction.setEnabled(false);
                    refreshWartezimmerAction.setEnabled(false);
                }
            }

            sammelaufrufCombobox.addItemListener(this);
        }
    }

    /**
     * The choice is saved before tvUCI is reset, because the key is built from tvUCI. Setting
     * tvUCI to "" lets the next showWartezimmer reload even the same tvUCI.
     */
    public final void cleanup() {
        prefs.put("last_selected_wartezimmer_" + tvUCI.toLowerCase(), lastSelectedSammelaufruf);
        sammelaufrufCombobox.setVisible(false);
        sammelaufrufCombobox.removeItemListener(this);
        sammelaufrufCombobox.setSelectedIndex(-1);
        sammelaufrufCombobox.removeAllItems();
        sammelaufrufCombobox.validate();
        cleanupWzUndRaeume();
        tvUCI = "";
        validate();
    }

    /**
     * Cancels an unfinished worker with interruption; its done() still runs later on the event
     * thread. The reference is dropped only in that case. Both panels are emptied before each
     * room's cleanup runs and before the lists are cleared.
     */
    private void cleanupWzUndRaeume() {
        if (getWartezimmerWorker != null && !getWartezimmerWorker.isDone()) {
            getWartezimmerWorker.cancel(true);
            getWartezimmerWorker = null;
        }

        wzPanel.removeAll();
        raumPanel.removeAll();
        splitPane.validate();

        for (Wartezimmer wz : wartezimmer) {
            wz.cleanup();
        }

        wartezimmer.clear();

        for (Wartezimmer wz : raeume) {
            wz.cleanup();
        }

        raeume.clear();
    }

    /**
     * The two actions must exist before ContextMouseListener is built, because its constructor
     * adds them to the popup menu.
     */
    private void initComponents(Dimension prefSize) {
        showWartezimmerAction = new ShowWartezimmerAction();
        refreshWartezimmerAction = new RefreshWartezimmerAction();
        contextMouseListener = new ContextMouseListener();

        splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.setDragResizable(true);
        splitPane.setContinuousLayout(true);
        splitPane.setShowGripper(true);
        wzPanel = new JPanel(gridLayoutWz);
        wzPanel.addMouseListener(contextMouseListener);
        raumPanel = new JPanel(gridLayoutRa);
        raumPanel.addMouseListener(contextMouseListener);
        splitPane.add(wzPanel, "flexible");
        splitPane.add(raumPanel, "flexible");
        sammelaufrufCombobox = new JComboBox<>();
        sammelaufrufCombobox.setVisible(false);
        sammelaufrufCombobox.setRenderer(new CommonComboBoxRenderer());
        sammelaufrufCombobox.addMouseListener(contextMouseListener);
        titleLabel = new JLabel(getTitle());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        // The title's mnemonic Alt+W moves focus to the upper grid; Alt+M moves it to the combo
        // box.
        titleLabel.setLabelFor(wzPanel);
        sammelAufrufLabel = new JLabel("Sammelaufrufe:");
        sammelAufrufLabel.setLabelFor(sammelaufrufCombobox);
        sammelAufrufLabel.setDisplayedMnemonic(KeyEvent.VK_M);
        labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.LINE_AXIS));
        labelPanel.add(titleLabel);
        labelPanel.add(new JLabel(" - "));
        labelPanel.add(sammelAufrufLabel);
        northPanel = new JPanel(new BorderLayout());
        northPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        northPanel.add(labelPanel, BorderLayout.PAGE_START);
        northPanel.add(sammelaufrufCombobox, BorderLayout.PAGE_END);

        setLayout(new BorderLayout());
        splitPane.setPreferredSize(prefSize);
        add(northPanel, BorderLayout.PAGE_START);
        add(splitPane, BorderLayout.CENTER);
        addFocusListener(this);
        addMouseListener(contextMouseListener);
        // Every divider move reaches propertyChange, which stores it.
        splitPane.addPropertyChangeListener(this);
    }

    private static final Icon icon = Icons.getImageIcon("16", "actions", "view-pim-tasks");
    private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/wartezimmer";
    /**
     * One fixed node under the user root, shared by every instance of this panel.
     */
    private final Preferences prefs = Preferences.userRoot().node(prefsNode);
    private final EVAClient evaClient;
    /**
     * "" means nothing is shown. The value is also part of both Preferences keys.
     */
    private String tvUCI = "";
    private JLabel titleLabel;
    /**
     * Id of the chosen Sammelaufruf (a value of alleSammelaufrufe), or "" when there is none.
     */
    private String lastSelectedSammelaufruf = "";
    private JideSplitPane splitPane;
    private JPanel labelPanel;
    private JPanel wzPanel;
    private JPanel raumPanel;
    private JPanel northPanel;
    private JComboBox<String> sammelaufrufCombobox;
    private JLabel sammelAufrufLabel;

    /**
     * Display text to id. It stays null until showWartezimmer gets past its connection check.
     */
    private TreeMap<String, String> alleSammelaufrufe;
    /**
     * Filled only in the worker's done() on the event thread, and split by isRaum().
     */
    private final LinkedList<Wartezimmer> wartezimmer = new LinkedList<>();
    private final LinkedList<Wartezimmer> raeume = new LinkedList<>();
    private GetWartezimmerWorker getWartezimmerWorker;
    private Action showWartezimmerAction;
    private Action refreshWartezimmerAction;
    private ContextMouseListener contextMouseListener;

    /**
     * Rows are set in done(). With a non-zero row count, GridLayout derives the columns from the
     * number of components; with rows 0 it falls back to one column.
     */
    private final GridLayout gridLayoutWz = new GridLayout(1, 1);
    private final GridLayout gridLayoutRa = new GridLayout(1, 1);

    /**
     * The worker is kept in a field so cleanupWzUndRaeume can cancel it. If the executor rejects
     * it, this is only logged and the panels stay empty.
     */
    private void showSA(String id, long delay) {
        getWartezimmerWorker = new GetWartezimmerWorker(evaClient, tvUCI, id, delay);

        try {
            evaClient.getSwExecutorService().execute(getWartezimmerWorker);
        } catch (RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }

    /**
     * Reads ^TMPRM("SAMWZ") to depth 4. Per id it counts non-empty values two levels down, which
     * the worker reads as the "WZ" and "RAUM" lists. Example: id 5 with two filled WZ entries and
     * one filled RAUM entry counts 3 and is listed. A name "Praxis" shows as "Praxis (5)"; without
     * a name it shows as "5". Two ids with equal display text keep only the later one.
     */
    private TreeMap<String, String> getAllSammelaufrufe(String tvUCI) throws RemoteException, MumpsExecuteException {
        TreeMap<String, String> optionIDs = new TreeMap<>();
        Globals globals;
        globals = evaClient.getEVAConnector().getGlobals(tvUCI, "TMPRM", 4, new String[]{"SAMWZ"});

        //je Sammelaufruf unter ^TMPRM("SAMWZ",id,...) die nicht leeren Einträge zählen
        for (Map.Entry<String, GlobalMap> entrySet1 : globals.getGlobalMap().getGlobalMap().entrySet()) {

            int num = 0;

            for (Map.Entry<String, GlobalMap> entrySet2 : entrySet1.getValue().getGlobalMap().entrySet()) {
                for (Map.Entry<String, GlobalMap> entrySet3 : entrySet2.getValue().getGlobalMap().entrySet()) {
                    if (!entrySet3.getValue().getValue().getValue().trim().isEmpty()) {
                        num++;
                    }
                }
            }

            //nur Sammelaufrufe mit 1 bis 20 Einträgen zeigen
            if (num >= 1 && num <= 20) {
                String id = entrySet1.getKey();
                String name = null;
                Global global = entrySet1.getValue().getValue();

                if (global != null) {
                    name = global.getValue();
                }

                String anzeige;

                if (name == null || name.isEmpty()) {
                    anzeige = id;
                } else {
                    anzeige = (name + " (" + id + ")");
                }

                optionIDs.put(anzeige, id);
            }
        }

        return optionIDs;
    }

    /**
     * Deselect events are ignored. A selection stores its id at once, tears down the shown rooms,
     * loads the new ones without delay and gives focus back to the terminal frame.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (!e.getSource().equals(sammelaufrufCombobox) || e.getStateChange() != ItemEvent.SELECTED) {
            
        } else {
            String sa = (String) sammelaufrufCombobox.getSelectedItem();
            lastSelectedSammelaufruf = alleSammelaufrufe.get(sa);
            prefs.put("last_selected_wartezimmer_" + tvUCI.toLowerCase(), lastSelectedSammelaufruf);
            cleanupWzUndRaeume();
            showSA(lastSelectedSammelaufruf, 0);
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        }
    }

    /**
     * Stores the divider only when both a tvUCI and a choice are set, under a key such as
     * "divider_location_abc_5" for tvUCI "ABC" and id "5". done() reads the same key back.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (!evt.getSource().equals(splitPane) || evt.getPropertyName() == null || !evt.getPropertyName().equals("dividerLocation")
                || evt.getNewValue() == null || !(evt.getNewValue() instanceof Integer) || lastSelectedSammelaufruf.isEmpty()
                || tvUCI.isEmpty()) {

        } else {
            int dividerLocation = (Integer) evt.getNewValue();
            prefs.putInt("divider_location_" + tvUCI.toLowerCase() + "_" + lastSelectedSammelaufruf.toLowerCase(), dividerLocation);
        }
    }

    /**
     * Attached to this panel, both grids and the combo box. It checks both press and release
     * because platforms differ in which event is the popup trigger. The first menu item is a
     * disabled title.
     */
    private class ContextMouseListener extends MouseAdapter {

        ContextMouseListener() {
            popupMenu.add(getTitle()).setEnabled(false);
            popupMenu.add(new JSeparator());
            popupMenu.add(showWartezimmerAction);
            popupMenu.add(refreshWartezimmerAction);
        }

        JPopupMenu popupMenu = new JPopupMenu();

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Sends a terminal command such as "M WZ 5" for id 5. It starts disabled, and showWartezimmer
     * enables it once an entry is selected.
     */
    private class ShowWartezimmerAction extends AbstractAction {

        public ShowWartezimmerAction() {
            putValue(Action.NAME, "Wartezimmer anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Ruft das Wartezimmer-Hauptprogramm mit dem ausgewählten Sammelaufruf auf");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (sammelaufrufCombobox.getSelectedItem() != null) {
                String sa = (String) sammelaufrufCombobox.getSelectedItem();
                String id = alleSammelaufrufe.get(sa);
                String befehl = "M WZ " + id;

                try {
                    evaClient.executeInTerminal(null, false, befehl);
                } catch (RemoteException | MumpsExecuteException ex) {
                    evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Wartezimmerliste", ex);
                }
            }
        }
    }

    /**
     * Reloads the remembered id without delay. It reads lastSelectedSammelaufruf, not the combo
     * box.
     */
    private class RefreshWartezimmerAction extends AbstractAction {

        public RefreshWartezimmerAction() {
            putValue(Action.NAME, "Wartezimmer aktualisieren");
            putValue(Action.SHORT_DESCRIPTION, "Aktualisiert die angezeigten Wartezimmer");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(Action.SMALL_ICON, refreshIcon);
            putValue(Action.LARGE_ICON_KEY, refreshIcon);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            cleanupWzUndRaeume();
            showSA(lastSelectedSammelaufruf, 0);
        }

        /**
         * Field initializers run before the constructor body, so the icon is already set when the
         * constructor uses it.
         */
        private final Icon refreshIcon = Icons.getImageIcon("16", "status", "task-recurring");
    }

    /**
     * Bold title while the panel has focus. On loss it returns to plain, and focus goes back to
     * the terminal frame.
     */
    @Override
    public void focusGained(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }

    @Override
    public void focusLost(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }

    /**
     * Takes tvUCI and the id as copies at creation, so later changes to the outer fields do not
     * alter this run. done() writes into the outer lists and grids.
     */
    private class GetWartezimmerWorker extends SwingWorker<List<Wartezimmer>, Void> {

        private final EVAClient evaClient;
        private final String tvUCI;
        private final String sammelAufrufID;
        private final long delay;

        public GetWartezimmerWorker(EVAClient evaClient, String tvUCI, String sammelAufrufID, long delay) {
            this.evaClient = evaClient;
            this.tvUCI = tvUCI;
            this.sammelAufrufID = sammelAufrufID;
            this.delay = delay;
        }

        @Override
        protected List<Wartezimmer> doInBackground() throws Exception {

            // cancel(true) from cleanupWzUndRaeume interrupts this sleep, and the worker then ends
            // with null.
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    cancel(true);
                    return null;
                }
            }

            List<Wartezimmer> wartezimmerList = new LinkedList<>();

            try {
                // Server time is fetched once, so every room built in this run gets the same
                // value.
                Date now = evaClient.getEVAConnector().getServerTime();
                Globals globals = evaClient.getEVAConnector().getGlobals(tvUCI, "TMPRM", 2, new String[]{"SAMWZ", sammelAufrufID});

                // Subscripts are taken in numeric order. Each value names a room, which is created
                // only if ^TMPRM("WZ",value) exists; otherwise the entry is logged and skipped.
                // Entries here pass false and RAUM entries pass true, and done() sorts them by
                // isRaum().
                for (Global global : globals.getGlobalMap().get("WZ").getAllGlobalsNumericallyOrdered()) {
                    String value = global.getValue().trim();

                    if (!value.isEmpty()) {
                        if (evaClient.getEVAConnector().existsNode(tvUCI, "^TMPRM(\"WZ\",\"" + value + "\")")) {
                            wartezimmerList.add(new Wartezimmer(evaClient, tvUCI, value, now, false, "/de/dalredor/EVAClient/EVAClient/eastside/wartezimmer/tables/", true));
                        } else {
                            evaClient.getLogger().log(Level.INFO, "Der Sammelaufruf " + sammelAufrufID + " enthält das gelöschte Wartezimmer " + value);
                        }
                    }
                }

                // A cancel between the two passes skips all RAUM queries.
                if (isCancelled()) {
                    return null;
                }

                for (Global global : globals.getGlobalMap().get("RAUM").getAllGlobalsNumericallyOrdered()) {
                    String value = global.getValue().trim();

                    if (!value.isEmpty()) {
                        if (evaClient.getEVAConnector().existsNode(tvUCI, "^TMPRM(\"RAUM\",\"" + value + "\")")) {
                            wartezimmerList.add(new Wartezimmer(evaClient, tvUCI, value, now, true, "/de/dalredor/EVAClient/EVAClient/eastside/wartezimmer/tables/", true));
                        } else {
                            evaClient.getLogger().log(Level.INFO, "Der Sammelaufruf " + sammelAufrufID + " enthält den gelöschten Raum " + value);
                        }
                    }
                }

                return wartezimmerList;
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "", ex);
                return null;
            }
        }

        @Override
        protected void done() {
            try {
                List<Wartezimmer> wartezimmerList = get();

                if (!isCancelled() && wartezimmerList != null) {
                    for (Wartezimmer wz : wartezimmerList) {
                        wz.initComponents();

                        if (wz.isRaum()) {
                            raeume.add(wz);
                        } else {
                            wartezimmer.add(wz);
                        }
                    }
                }
            } catch (CancellationException | InterruptedException e) {

            } catch (ExecutionException e) {
                evaClient.getLogger().log(Level.SEVERE, "", e);
            }

            if (isCancelled()) {
                cleanupWzUndRaeume();
            }

            int sizeWz = wartezimmer.size();
            int sizeRa = raeume.size();

            // Two columns when the panel is wider than 800 px and there are more than 5 rooms.
            // Example: 7 Wartezimmer and 2 Räume gives 3 rows and (7+2)/3 = 3 columns above, and 1
            // row and 2 columns below. A single room gives rows 0, which falls back to one column.
            if (getWidth() > 800 && sizeWz + sizeRa > 5) {//mehrspaltig
                gridLayoutWz.setRows(sizeWz / 2);
                gridLayoutRa.setRows(sizeRa / 2);
            } else {
                gridLayoutWz.setRows(sizeWz);
                gridLayoutRa.setRows(sizeRa);
            }

            for (Wartezimmer wz : wartezimmer) {
                wzPanel.add(wz);
            }

            for (Wartezimmer wz : raeume) {
                raumPanel.add(wz);
            }

            // Defaults to 200 when nothing is stored for this tvUCI and id. setDividerLocation(0,
            // …) sets the pane's first divider.
            int dividerLocation = prefs.getInt("divider_location_" + tvUCI.toLowerCase() + "_" + sammelAufrufID.toLowerCase(), 200);
            splitPane.setDividerLocation(0, dividerLocation);
            splitPane.validate();
        }
    }
}
