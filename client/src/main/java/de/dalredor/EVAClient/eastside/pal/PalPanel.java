/*
 * Shows patient lists as clickable labels in a horizontally wrapping JList under a titled header,
 * and lets the user run them through the EVA terminal. showLabels starts a GetPalLabelsWorker on
 * the client's executor, and propertyChange copies the worker's DONE result into the list model.
 * Mouse, key and selection handlers share lastSelectedLabel to run a label's command, its search,
 * or its definition or management dialog. After each load, a patient command lock check runs once
 * per UCI; the lock dialog opens at once if waitingForCommand is set, or is deferred through
 * showPALDialog until setWaitingForCommand(true) is called.
 */
package de.dalredor.EVAClient.eastside.pal;

import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.PatientenListeSperrDialog;
import de.dalredor.EVAClient.helpers.EVACommandVariables;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PalPanel extends JPanel implements FocusListener, PropertyChangeListener  {

    private final EVAClient evaClient;

    /**
     * size1 is used while the terminal panel's espShowPatientPhoto flag is true and size2
     * otherwise; both are computed from the scaled icon size in initComponents.
     */
    private Dimension size1;
    private Dimension size2;

    private JLabel titleLabel;
    private JList palList;
    private DefaultListModel listModel;

    /**
     * Set by every action that runs something for a label and by mouse clicks. A left click on a
     * label with the same number as this one runs its command, and focusGained reselects it.
     */
    private PalLabel lastSelectedLabel;

    private ListKeyListener listKeyListener;
    private ListMouseListener listMouseListener;

    /**
     * Only the most recently started worker is tracked; any running one is cancelled before a new
     * one replaces it, so an older result is not applied over a newer one.
     */
    private GetPalLabelsWorker getPalLabelsWorker;

    private Action palManagementAction;
    private Action palExecuteCmdAction;
    private Action palSearchAndShowResultAction;
    private Action palDefinitionAction;
    private Action palRefreshAction;

    private JPopupMenu popupMenuList;
    private JMenuItem popupMenuListTitle;

    private JPopupMenu popupMenuItem;
    private JMenuItem popupMenuItemTitle;

    private ListSelectionHandler listSelectionHandler;

    //Konstruktor
    public PalPanel(EVAClient evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    public String getTitle() {
        return "Patientenlisten";
    }

    public Icon getIcon() {
        return Icons.getImageIcon("16", "apps", "preferences-desktop-user");
    }

    public String getTip() {
        return "Patientenlisten";
    }

    public int getMnemonic() {
        return KeyEvent.VK_L;
    }

    /**
     * With clearList the model is emptied at once; without it the old labels stay visible until
     * propertyChange overwrites them in place. Both paths cancel a still-running worker. The delay
     * is handed to the worker unchanged. If the executor rejects the task, only a warning is
     * logged and no load takes place.
     */
    public void showLabels(boolean clearList, long delay) {
        if (clearList) {
            removeLabels();
        } else if (getPalLabelsWorker != null && !getPalLabelsWorker.isDone()) {
            getPalLabelsWorker.cancel(true);
            getPalLabelsWorker = null;
        }

        getPalLabelsWorker = new GetPalLabelsWorker(evaClient, delay);
        getPalLabelsWorker.addPropertyChangeListener(this);

        try {
            evaClient.getSwExecutorService().execute(getPalLabelsWorker);
        } catch (RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
    }

    public void removeLabels() {
        if (getPalLabelsWorker != null && !getPalLabelsWorker.isDone()) {
            getPalLabelsWorker.cancel(true);
            getPalLabelsWorker = null;
        }

        listModel.clear();
    }

    /**
     * Must only run after size1 and size2 are set, otherwise a null size would be applied.
     */
    public void setMySize() {
        Dimension size = evaClient.getTerminalPanel().espShowPatientPhoto.value ? size1 : size2;

        setMinimumSize(size);
        setPreferredSize(size);
    }

    /**
     * Actions are created before the menus because each JMenuItem is built from its action, and
     * before the list listeners, which use popupMenuItemTitle and palExecuteCmdAction.
     */
    private void initComponents() {
        palManagementAction = new PalManagementAction();
        palRefreshAction = new PalRefreshAction();

        popupMenuList = new JPopupMenu();
        popupMenuListTitle = new JMenuItem(getTitle());
        popupMenuListTitle.setEnabled(false);
        popupMenuList.add(popupMenuListTitle);
        popupMenuList.add(new JSeparator());
        popupMenuList.add(new JMenuItem(palManagementAction));
        popupMenuList.add(new JMenuItem(palRefreshAction));

        palExecuteCmdAction = new PalExecuteCmdAction();
        palSearchAndShowResultAction = new PalSearchAndShowResultAction();
        palDefinitionAction = new PalDefinitionAction();

        popupMenuItem = new JPopupMenu();
        popupMenuItemTitle = new JMenuItem(getTitle());
        popupMenuItemTitle.setEnabled(false);
        popupMenuItem.add(popupMenuItemTitle);
        popupMenuItem.add(new JSeparator());
        popupMenuItem.add(new JMenuItem(palExecuteCmdAction));
        popupMenuItem.add(new JMenuItem(palSearchAndShowResultAction));
        popupMenuItem.add(new JMenuItem(palDefinitionAction));

        listKeyListener = new ListKeyListener();
        listMouseListener = new ListMouseListener();
        listModel = new DefaultListModel();
        listSelectionHandler = new ListSelectionHandler();
        palList = new JList(listModel);
        palList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        palList.setSelectionBackground(Color.WHITE);
        palList.setCellRenderer(new ListRenderer());
        palList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        palList.setVisibleRowCount(-1); // -1: so viele Eintraege pro Zeile, wie die Breite zulaesst
        palList.addListSelectionListener(listSelectionHandler);
        palList.addKeyListener(listKeyListener);
        palList.addMouseListener(listMouseListener);
        palList.addFocusListener(this);
        // Without a popup of its own, the list shows the panel's popupMenuList on a popup trigger.
        palList.setInheritsPopupMenu(true);
        JScrollPane listScroll = new JScrollPane(palList);

        titleLabel = new JLabel(getTitle());
        titleLabel.setIcon(getIcon());
        titleLabel.setDisplayedMnemonic(getMnemonic());
        titleLabel.setLabelFor(palList);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 0));

        // Example: if the scaled size of 16 is 16, iconSize is 22, so size1 is 132 by 82 (6*22,
        // 3*22+16) and size2 is 264 by 113 (12*22, 4*22+25).
        int iconSize = Icons.getScaledSizeInt(16) + 6;
        int height1 = 3 * iconSize + 16;
        int height2 = 4 * iconSize + 25;
        int width1 = 6 * iconSize;
        int width2 = 12 * iconSize;

        size1 = new Dimension(width1, height1);
        size2 = new Dimension(width2, height2);
        setMySize();

        setLayout(new BorderLayout(0, 0));
        add(titleLabel, BorderLayout.NORTH);
        add(listScroll, BorderLayout.CENTER);
        setComponentPopupMenu(popupMenuList);
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        setVisible(true);
    }

    // Patientenbefehlssperren der PAL
    private final HashMap<String, Boolean> activeCommandLocksMap = new HashMap<>();
    /**
     * Used to turn the Base64 lock fields into bytes and back into text; ISO-8859-15 when the
     * runtime supports it, else ISO-8859-1.
     */
    private static final Charset charset = Charset.isSupported("ISO-8859-15") ? Charset.forName("ISO-8859-15") : StandardCharsets.ISO_8859_1;
    /**
     * volatile so that a value written on one thread is seen by propertyChange and
     * setWaitingForCommand on another.
     */
    private volatile boolean waitingForCommand;
    private volatile boolean showPALDialog;

    /**
     * The label's trimmed command has its variables replaced first; a null or empty result sends
     * nothing. The terminal code B0;0 must be accepted before anything is written. Focus goes back
     * to the terminal and the label is remembered even if nothing was sent.
     */
    private void executeCmd() {
        Object selectedValue = palList.getSelectedValue();
        if (selectedValue != null && selectedValue instanceof PalLabel) {
            PalLabel selectedLabel = (PalLabel) selectedValue;
            String befehl = EVACommandVariables.replaceVariables(evaClient, selectedLabel, selectedLabel.getBefehl().trim(), false);

            if (befehl != null && !befehl.isEmpty() && evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("B0;0")) {
                // A command with a semicolon gets a leading "!", so "A;B" is sent as "!A;B",
                // converted to EVA form and followed by a carriage return.
                if (befehl.contains(";")) {
                    befehl = "!" + befehl;
                }
                try {
                    evaClient.writeToTerminal(MumpsHelper.stringJava2EVA(befehl) + "\r");
                } catch (IOException e) {
                    evaClient.getLogger().log(Level.WARNING, "Fehler bei der Ausführung des PAL-Befehls " + befehl, e);
                }
            }

            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            lastSelectedLabel = selectedLabel;
        }
    }

    /**
     * Sends the PAL command with the label's number and an asterisk, for number 12 "PAL 12 *\r",
     * without the EVA string conversion executeCmd applies.
     */
    private void executeSearchAndResult() {
        Object selectedValue = palList.getSelectedValue();
        if (selectedValue != null && selectedValue instanceof PalLabel) {
            PalLabel selectedLabel = (PalLabel) selectedValue;

            if (evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("B0;0")) {
                String befehl = "PAL " + selectedLabel.getNumber() + " *\r";
                try {
                    evaClient.writeToTerminal(befehl);
                } catch (IOException e) {
                    evaClient.getLogger().log(Level.WARNING, "Fehler der Ausführung des PAL-Liste " + selectedLabel.getNumber(), e);
                }
            }

            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            lastSelectedLabel = selectedLabel;
        }
    }

    /**
     * Only the DONE event of a GetPalLabelsWorker is handled; other property changes are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof GetPalLabelsWorker && "DONE".equals(evt.getPropertyName())) {
            // Unchecked cast: the worker's DONE value is taken to be a List of PalLabel.
            List<PalLabel> palLabels = (List<PalLabel>) evt.getNewValue();

            int size1 = palLabels.size();
            listModel.ensureCapacity(size1);
            // Inserting at the front pushes any old entries back. Example: three old labels and
            // two new ones give five entries, new0, new1, old0, old1, old2; removeRange(2, 4) then
            // leaves only the two new labels. After a clearing load nothing needs removing.
            for (int i = 0; i < size1; i++) {
                listModel.add(i, palLabels.get(i));
            }

            int size2 = listModel.size();
            if (size2 > size1) {
                listModel.removeRange(size1, size2 - 1);
            }

            // Patientenbefehlssperren pro UCI einmalig ermitteln
            if (evaClient.getEVAConnector() != null) {
                // The check is cached per UCI, and the reply "1" counts as active. When the remote
                // call fails, nothing is cached and the method returns, so the next DONE event
                // retries the check.
                if (!activeCommandLocksMap.containsKey(evaClient.getUCI())) {
                    try {
                        activeCommandLocksMap.put(evaClient.getUCI(),
                                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$hasActivePatientCommandLockPALs^PALI()").equals("1"));
                    } catch (MumpsExecuteException | RemoteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Ermittlung aktiver PAL-Befehlssperren fehlgeschlagen", ex);
                        return;
                    }
                }

                // With locks active, the dialog opens now if the terminal is waiting for a
                // command; otherwise showPALDialog defers it to setWaitingForCommand.
                if (activeCommandLocksMap.containsKey(evaClient.getUCI()) && activeCommandLocksMap.get(evaClient.getUCI()).booleanValue()) {
                    if (waitingForCommand) {
                        handlePatientCommandLock();
                    } else {
                        showPALDialog = true;
                    }
                }
            }
        }
    }

    /**
     * showPALDialog is cleared first so a deferred request is used up once. The first active lock
     * for the current EIO and patient ID is queried; an empty reply means no dialog. Remote
     * failures and bad Base64 are logged as warnings instead of being thrown.
     */
    private void handlePatientCommandLock() {
        showPALDialog = false;

        try {
            String palCommandLock = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$getFirstActivePatientCommandLock^PALI",
                            new Object[]{evaClient.getEIO(), evaClient.getPatientID()}));

            if (!palCommandLock.isEmpty()) {
                // The -1 limit keeps trailing empty fields, so "5;a;;" gives four fields. Only a
                // reply with exactly eight fields is used: field 0 stays raw, fields 1 to 7 are
                // Base64-decoded with charset and converted to Java form.
                String[] palCommandLockData = palCommandLock.split(";", -1);

                if (palCommandLockData.length == 8) {
                    for (int i = 1; i < palCommandLockData.length; i++) {
                        palCommandLockData[i] = MumpsHelper.stringEVA2Java(new String(Base64.getDecoder().decode(palCommandLockData[i].getBytes(charset)), charset));
                    }

                    // The remote query runs on the calling thread, but the label and the dialog
                    // are built and shown on the event dispatch thread whatever thread called this
                    // method.
                    SwingUtilities.invokeLater(() -> {
                        PalLabel palLabel = new PalLabel(palCommandLockData[0], palCommandLockData[1], palCommandLockData[2],
                                palCommandLockData[3], palCommandLockData[4], palCommandLockData[5], palCommandLockData[6], palCommandLockData[7]);

                        // A null instance means no dialog is shown and nothing further happens for
                        // this lock.
                        PatientenListeSperrDialog dialog = PatientenListeSperrDialog.getInstance(evaClient, palLabel);

                        if (dialog != null) {
                            dialog.setVisible(true);

                            // The result is read right after setVisible returns. "1" runs the lock
                            // query and dialog again, "2" runs the lock's stored command, and any
                            // other result does nothing.
                            switch (dialog.getResult()) {
                                case "1":
                                    handlePatientCommandLock();
                                    break;
                                case "2":
                                    try {
                                        // The stored command is fetched from the server and
                                        // wrapped as "!PATCMDSPERRE;<command>;"; its quotation
                                        // marks are escaped before it is run in the terminal for
                                        // the current UCI.
                                        String command = "!PATCMDSPERRE;" +
                                                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), // Behelfsvariable zur Übergabe des PAL-Befehls
                                                        "W $$GETVAL^UTIL1(" +
                                                                "\"^PALI(\"\"PATCMDSPERRE\"\",\"\"active PAL\"\"," + evaClient.getEIO() + ",\"\"command\"\")\")") + ";";

                                        evaClient.executeInTerminal(evaClient.getUCI(), true,
                                                MumpsHelper.escapeQuotationMarks(command));
                                    } catch (MumpsExecuteException | IOException ex) {
                                        evaClient.getLogger().log(Level.SEVERE, "PAL-Befehl konnte nicht ausgeführt werden", ex);
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.WARNING, "PAL-Befehlssperren konnten nicht abgerufen werden", ex);
        } catch (IllegalArgumentException ex) {
            evaClient.getLogger().log(Level.WARNING, "Base64-codierter PAL-Datentransfer fehlgeschlagen", ex);
        }
    }

    /**
     * Lets the terminal side report whether it is waiting for a command. A lock dialog deferred by
     * propertyChange opens here once the flag becomes true and a connector exists.
     */
    public void setWaitingForCommand(boolean waitingForCommand) {
        this.waitingForCommand = waitingForCommand;

        if (evaClient.getEVAConnector() != null && waitingForCommand && showPALDialog) {
            handlePatientCommandLock();
        }
    }

    /**
     * Popup entry that runs executeCmd; ListSelectionHandler disables it for labels whose command
     * is empty.
     */
    public class PalExecuteCmdAction extends AbstractAction {
        public PalExecuteCmdAction() {
            putValue(NAME, "Befehl ausführen");
            putValue(SHORT_DESCRIPTION, "Führt den zugehörigen Befehl aus");
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "system-run"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "system-run"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            executeCmd();
        }
    }

    /**
     * Popup entry that runs the selected list's search through executeSearchAndResult.
     */
    public class PalSearchAndShowResultAction extends AbstractAction {
        public PalSearchAndShowResultAction() {
            putValue(NAME, "Suchlauf und Ergebnis");
            putValue(SHORT_DESCRIPTION, "Führt den Suchlauf zum Auswertedatum heute aus und zeigt das Ergebnis an");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "view-list-text"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-list-text"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            executeSearchAndResult();
        }
    }

    /**
     * Opens a list's definition. Labels with an empty number are skipped. The connector stores an
     * EXEC command with the number spliced in (number 7 gives one starting "S PATILI=7") and the
     * terminal code X is sent; the label is remembered only when this succeeds.
     */
    public class PalDefinitionAction extends AbstractAction {
        public PalDefinitionAction() {
            putValue(NAME, "Definition");
            putValue(SHORT_DESCRIPTION, "Ruft den Dialog zur Definition der Liste auf");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "configure"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "configure"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Object selectedValue = palList.getSelectedValue();
            if (selectedValue != null && selectedValue instanceof PalLabel) {
                PalLabel selectedLabel = (PalLabel) selectedValue;
                if (!selectedLabel.getNumber().isEmpty()) {
                    try {
                        String cmd = "S PATILI=" + selectedLabel.getNumber() + " D DEF^PALI(\"\"\"\")";
                        evaClient.getEVAConnector().setXBJ(evaClient.getUCI(), evaClient.getEvaRandomID(), "EXEC", cmd);
                        evaClient.sendEVATerminalCode("X");

                        lastSelectedLabel = selectedLabel;
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Fehler beim Setzen des XBJ-Befehls zum Aufruf der Definition der PAL " + selectedLabel.getNumber(), ex);
                    }
                }
            }
        }
    }

    /**
     * Sends "PAL\r" to the terminal, but only after the terminal accepts the B0;0 code; a write
     * failure is logged.
     */
    public class PalManagementAction extends AbstractAction {
        public PalManagementAction() {
            putValue(NAME, "Verwalten");
            putValue(SHORT_DESCRIPTION, "Ruft den Dialog zur Verwaltung der Patientenlisten auf");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "configure"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "configure"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            if (evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("B0;0")) {
                String befehl = "PAL\r";
                try {
                    evaClient.writeToTerminal(befehl);
                } catch (IOException e) {
                    evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf von PAL", e);
                }
            }
        }
    }

    /**
     * Reloads at once: the list is cleared first and the worker is started with a delay of 0.
     */
    public class PalRefreshAction extends AbstractAction {
        public PalRefreshAction() {
            putValue(NAME, "Aktualisieren");
            putValue(SHORT_DESCRIPTION, "Aktualisiert die Liste");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(SMALL_ICON, Icons.getImageIcon("16", "status", "task-recurring"));
            putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("16", "status", "task-recurring"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            showLabels(true, 0);
        }
    }

    /**
     * Popups are checked on both press and release because Swing reports isPopupTrigger on
     * different events on different platforms.
     */
    private class ListMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            JList list = (JList) e.getSource();
            Point location = e.getPoint();
            // locationToIndex returns the nearest cell, or -1 for an empty list, so the bounds
            // check makes sure the click hit a cell. Clicks on empty space show the list menu
            // instead.
            int row = list.locationToIndex(location);
            Rectangle bounds = list.getCellBounds(row, row);
            if (bounds != null && bounds.contains(location)) {
                list.setSelectedIndex(row);
                if (list.getSelectedValue() instanceof PalLabel) {
                    PalLabel selectedLabel = (PalLabel) list.getSelectedValue();
                    // A right click remembers the label so focusGained can reselect it.
                    if (SwingUtilities.isRightMouseButton(e)) {
                        lastSelectedLabel = selectedLabel;
                        maybeShowPopupItem(e);
                    } else if (SwingUtilities.isLeftMouseButton(e)) {
                        // The first left click only remembers the label; a second left click on a
                        // label with the same number runs its command. Numbers are compared rather
                        // than identity, so a label reloaded meanwhile still matches.
                        if ((lastSelectedLabel != null) && (selectedLabel.getNumber().equals(lastSelectedLabel.getNumber()))) {
                            executeCmd();
                        } else {
                            lastSelectedLabel = selectedLabel;
                        }
                    }
                }
            } else {
                maybeShowPopupList(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            JList list = (JList) e.getSource();
            Point location = e.getPoint();
            int row = list.locationToIndex(location);
            Rectangle bounds = list.getCellBounds(row, row);
            if (bounds != null && bounds.contains(location)) {
                // When the release is over a cell, the item menu is shown if this release is the
                // popup trigger.
                maybeShowPopupItem(e);
            } else {
                maybeShowPopupList(e);
            }
        }

        private void maybeShowPopupList(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenuList.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        private void maybeShowPopupItem(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenuItem.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Enter runs the selected label's command; Escape drops the selection and hands focus back to
     * the terminal.
     */
    private class ListKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                executeCmd();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                palList.clearSelection();
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events are skipped so the title and action state change once per
            // finished selection.
            if (!e.getValueIsAdjusting()) {
                Object selectedValue = palList.getSelectedValue();
                if ((selectedValue != null) && (selectedValue instanceof PalLabel)) {
                    PalLabel selectedPalLabel = (PalLabel) selectedValue;
                    // The item menu title falls back to the number when the label has no
                    // Bezeichnung, for example "PAL - 3".
                    if (selectedPalLabel.getBezeichnung().isEmpty()) {
                        popupMenuItemTitle.setText("PAL - " + selectedPalLabel.getNumber());
                    } else {
                        popupMenuItemTitle.setText("PAL - " + selectedPalLabel.getBezeichnung());
                    }

                    palExecuteCmdAction.setEnabled(!selectedPalLabel.getBefehl().isEmpty());
                }
            }
        }
    }

    /**
     * The PalLabel in the model is returned as its own cell component, with only its border
     * changed; this renderer's inherited JLabel is not returned, and non-PalLabel values give
     * null.
     */
    private class ListRenderer extends JLabel implements ListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if ((value != null) && (value instanceof PalLabel)) {
                PalLabel palLabel = (PalLabel) value;

                if (!isSelected) {
                    palLabel.setBorder(deselectedBorder);
                } else {
                    palLabel.setBorder(selectedBorder);
                }

                return palLabel;
            }

            return null;
        }

        /**
         * Both borders use the same line arguments and 2-pixel padding and differ only in colour,
         * so selecting a cell does not change its size.
         */
        private Border selectedBorder = BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(57, 105, 138), 1, 15), BorderFactory.createEmptyBorder(2, 2, 2, 2));
        private Border deselectedBorder = BorderFactory.createCompoundBorder(new PartialLineBorder(Color.WHITE, 1, 15), BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }


    /**
     * Bolds the title and reselects the remembered label; passing true also scrolls the list so
     * that label is visible.
     */
    @Override
    public void focusGained(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        if (lastSelectedLabel != null) {
            palList.setSelectedValue(lastSelectedLabel, true);
        }
    }

    /**
     * Restores the plain title and moves focus to the terminal frame whenever the list loses
     * focus.
     */
    @Override
    public void focusLost(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }
}
