/*
 * Shows one shared, non-modal, always-on-top dialog that lists the reservations of a calendar,
 * grouped as duration codes or occasions, and lets the user step through matching slots. Server
 * messages reach handleDscMsg, which hides, opens or refreshes the instance. Each refresh starts a
 * new GetReservierungenWorker whose property changes fill the header labels and the list model.
 * The search buttons or a double click send an RSS command for the selected entry, while
 * "Vergeben" sends "V" and closes. Every close goes through exit(), which saves the position,
 * removes listeners and returns focus to the terminal.
 */
package de.dalredor.EVAClient.module.terminverwaltung.reservierung;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.GroupCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.TmvNorthPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReservierungsSucheDialog extends JDialog implements ActionListener, FocusListener, PropertyChangeListener {
    
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built dialog from
     * any thread.
     */
    private static volatile ReservierungsSucheDialog instance;


    /**
     * Creates the dialog on first use; later calls return the same instance and ignore their
     * argument.
     */
    public static ReservierungsSucheDialog getInstance(EVAClient evaClient){
        if (instance == null) {
            synchronized (ReservierungsSucheDialog.class){
                if(instance == null){
                    instance = new ReservierungsSucheDialog(evaClient);
                }
            }
        }
        return instance;
    }
    
    public static synchronized boolean hasInstance() {
        return instance != null;
    }
    
    
    /**
     * Runs the handler on the event thread, queueing it when called from another thread, because
     * it touches Swing components.
     */
    public static void handleDscMsgEDT(EVAClient evaClient, String[] params) {
        if (SwingUtilities.isEventDispatchThread()) {
            handleDscMsg(evaClient, params);
        } else {
            SwingUtilities.invokeLater(() -> {
                handleDscMsg(evaClient, params);
            });
        }
    }
    
    /**
     * params[1] selects the action and params[2] gives the calendar. "0" hides an existing dialog;
     * "1" creates the dialog if needed, then shows and focuses it; "2" reloads only a visible
     * dialog and returns focus to the terminal. Arrays with fewer than three entries are ignored.
     */
    public static void handleDscMsg(EVAClient evaClient, String[] params) {
        if (params.length > 2) {
            if (params[1].equals("0") && hasInstance()) {
                instance.disableDialog();
            } else if (params[1].equals("1")) {
                getInstance(evaClient).enableDialog(params[2], true);
            } else if (params[1].equals("2") && hasInstance() && instance.isVisible()) {
                instance.enableDialog(params[2], false);
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        } 
    }
    
    /**
     * Listeners are added only while the dialog is hidden, matching exit() which removes them, so
     * repeated calls never register them twice. An empty calendar keeps the one shown before, and
     * every call reloads the list.
     */
    public synchronized final void enableDialog(String terminKalender, boolean requestFocus) {
        if (!hasInstance()) {
            return;
        }
        if (!this.isVisible()) {
            this.addWindowListener(windowEventListener);
            this.addFocusListener(this);
        }
        this.setTitle(title);
        this.setVisible(true);
        if (requestFocus) {
            this.requestFocusInWindow();
        }
        if (!terminKalender.isEmpty()) {
            this.terminKalender = terminKalender;
        }
        showReservierungen();
    }
    
    /**
     * Hiding goes through exit(), so the position is saved and the listeners are removed.
     */
    public synchronized final void disableDialog() {
        if (!hasInstance()) {
            return;
        }
        if (this.isVisible()) {
            exit();
        }
    }
    
    public String getTerminKalender() {
        return terminKalender;
    }
    
    
    /********************
     * Private vars     *
     ********************/
    
    private static final Preferences prefs = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/tmv");
    private static final String title = "Terminverwaltung - Suche nach Reservierungen";
    
    private final EVAClient evaClient;
    private GroupList groupList;
    private DefaultGroupableListModel groupListModel;
    private JLabel headerLabel;
    private JLabel listLabel;
    private JButton searchForwardButton, searchBackwardButton;
    private JButton appointmentButton;
    private JButton cancelButton;
    /**
     * Attached only while the dialog is visible; it turns the window close button into exit(),
     * since the default close operation does nothing.
     */
    private WindowEventListener windowEventListener;
    /**
     * The worker whose events are shown; propertyChange ignores events from any older worker.
     */
    private GetReservierungenWorker getReservierungenWorker;
    private String terminKalender;
    private MouseListener mouseListener;
    
    /**
     * Set only when a search button is pressed; after each reload the entry with the same toString
     * is selected again.
     */
    private Reservierung lastSelectedReservierung;
    
    
    /********************
     * Mouse-Listener   *
     ********************/
    
    private class MouseListener extends MouseAdapter {
        
        @Override
        public void mousePressed(MouseEvent e) {
            if (groupList.isEnabled()) {
                // A left double click on an enabled, non-empty list sends a forward search; with
                // no entry selected, the user is asked to pick one.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    if (!groupListModel.isEmpty()) {
                        Object selectedValue = groupList.getSelectedValue();
                        if (selectedValue != null && selectedValue instanceof Reservierung) {
                            sendSearchCommand((Reservierung)selectedValue, false);
                        } else {
                            sendSearchCommand(null, false);
                        }
                    }
                }
            }
        }
        
    }

    private class WindowEventListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            exit();
        }
    }
    
    /********************
     * Reservierungen   *
     ********************/
    
    private void sendSearchCommand(Reservierung reservierung, boolean backward) {
        if (reservierung != null) {
            // Fields are joined with "^": calendar "A", code "KU", anlass "Kontrolle", count 3 and
            // a forward search give "RSS^A^KU^Kontrolle^3^0", and a backward search ends in "1".
            String befehl = "RSS^" + reservierung.tmKalender + "^" + reservierung.bhd + "^" + reservierung.anlass + "^" + reservierung.anzahl + "^" + (backward ? "1" : "0");
            TmvNorthPane.sendTmvCommand(evaClient, befehl, false);
        } else {
            JOptionPane.showMessageDialog(this, "Bitte selektieren Sie einen Eintrag aus der Liste", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    private void showReservierungen() {
        // A load that is still running is cancelled before the new one starts, so only the latest
        // request fills the list.
        if (getReservierungenWorker != null && !getReservierungenWorker.isDone()) {
            getReservierungenWorker.cancel(true);
            getReservierungenWorker = null;
        }
        getReservierungenWorker = new GetReservierungenWorker(evaClient, terminKalender, 0);
        // The dialog is registered before execute, so it receives the first info texts.
        getReservierungenWorker.addPropertyChangeListener(this);
        getReservierungenWorker.execute();
    }
    
    
    private void initComponents() {
        windowEventListener = new WindowEventListener();
        mouseListener = new MouseListener();
        
        groupListModel = new DefaultGroupableListModel();
        groupList = new GroupList(groupListModel);
        groupList.setGroupCellSelectable(false);

        groupList.setLayoutOrientation(JList.VERTICAL);
        groupList.setCellRenderer(new ReservierungListRenderer(40));
        // The prototype uses a 40-character anlass, a five-character code and a four-digit count,
        // so the fixed cell size fits the renderer's 40-character limit.
        groupList.setPrototypeCellValue(new Reservierung("", 1, 9999, "01234", "0123456789012345678901234567890123456789", null, null));
        groupList.setGroupCellRenderer(new GroupCellRenderer());
        groupList.setVisibleRowCount(15);
        
        groupList.addMouseListener(mouseListener);
        groupList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores adjusting events and an empty model; the search buttons are enabled only
                // while a Reservierung is selected, and forward search then becomes the default
                // button, so Enter searches forward.
                if (!e.getValueIsAdjusting()) {
                    if (!groupListModel.isEmpty()) {
                        Object selectedValue = groupList.getSelectedValue();
                        if (selectedValue != null && selectedValue instanceof Reservierung) {
                            searchForwardButton.setEnabled(true);
                            searchBackwardButton.setEnabled(true);
                            rootPane.setDefaultButton(searchForwardButton);
                        } else {
                            searchForwardButton.setEnabled(false);
                            searchBackwardButton.setEnabled(false);
                        }
                    } 
                }
            }
        });
        
        searchForwardButton = new JButton("Weiter", Icons.getImageIcon("16", "actions", "go-down-search"));
        searchForwardButton.setMnemonic(KeyEvent.VK_W);
        searchForwardButton.addActionListener(this);
        // Both search buttons stay disabled until the selection listener sees a Reservierung.
        searchForwardButton.setEnabled(false);
        
        searchBackwardButton = new JButton("Zurück", Icons.getImageIcon("16", "actions", "go-up-search"));
        searchBackwardButton.setMnemonic(KeyEvent.VK_Z);
        searchBackwardButton.addActionListener(this);
        searchBackwardButton.setEnabled(false);
        
        appointmentButton = new JButton("Vergeben", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        appointmentButton.setMnemonic(KeyEvent.VK_V);
        appointmentButton.addActionListener(this);
        appointmentButton.setToolTipText("Schließt diesen Dialog und öffnet den Dialog zur Terminvergabe");
        
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(this);
        
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(searchForwardButton, "ALTERNATIVE");
        buttonPanel.add(searchBackwardButton, "ALTERNATIVE");
        buttonPanel.add(appointmentButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        buttonPanel.setButtonOrder("OAC");
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        
        headerLabel = new JLabel();
        headerLabel.setIcon(Icons.getImageIcon("16", "actions", "edit-find-project"));
        headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        listLabel = new JLabel("Reservierungen");
        listLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        listLabel.setLabelFor(groupList);
        listLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        JPanel northPanel = new JPanel(new GridLayout(2, 1, 0, 0));
        northPanel.add(headerLabel);
        northPanel.add(listLabel);
        
        JScrollPane listScroll = new JScrollPane(groupList);
        
        setLayout(new BorderLayout(0, 0));
        add(northPanel, BorderLayout.PAGE_START);
        add(listScroll, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);
        
        rootPane.setDefaultButton(searchForwardButton);
        
        // Escape closes through exit(), and F5 reloads the list for the current calendar.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                exit();
            }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "F5");
        rootPane.getActionMap().put("F5", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showReservierungen();
            }
        });
        
        this.setIconImages(evaClient.getIconImages());
        // Closing is left to the window listener, so exit() runs on every close.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setAlwaysOnTop(true);
        this.setModal(false);
        this.setMinimumSize(new Dimension(300, 400));
        this.setResizable(false);
        this.pack();
        
        // Called after pack so a stored location replaces the default one; only x and y are
        // applied, and the size comes from pack.
        getPrefs();
    }
    
    
    /********************
     * Dialog           *
     ********************/
    
    /**
     * Constructor for the singleton instance of ReservierungsSucheDialog
     * @param evaClient
     */
    private ReservierungsSucheDialog(EVAClient evaClient) {
        this.evaClient = evaClient;
        this.initComponents();
    }
    
    /**
     * Writes the Dialog Position to the Preferences
     */
    private void setPrefs() {
        Rectangle r = getBounds();
        // Stored as "x,y,width,height" in the user preferences node.
        prefs.put("reservierungssuche_dialog_window_bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
    }
    
    /**
     * Sets the Dialog Position from the Preferences or set it to the center of 
     * the TerminalPanel for the first time
     */
    private void getPrefs() {
        String pref = prefs.get("reservierungssuche_dialog_window_bounds", "");
        // Without a stored value the dialog is centred on the terminal panel.
        if (pref.isEmpty()) {
            setLocationRelativeTo(evaClient.getTerminalPanel());
        } else {
            String s[] = pref.split(",");
            int x = Integer.parseInt(s[0]);
            int y = Integer.parseInt(s[1]);
            setLocation(x, y);
        }
    }
    
    /**
     * Writes the prefs, passes the focus to the EVA TerminalPanel and hides 
     * this Dialog
     */
    private void exit() {
        // Saves the position on every close; removing the listeners here pairs with adding them in
        // enableDialog.
        setPrefs();
        removeWindowListener(windowEventListener);
        removeFocusListener(this);
        this.setVisible(false);
        if (evaClient != null && evaClient.getTerminalPanel() != null) {
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        }
    }
    
    /**************************
     * PropertyChange         *
     **************************/
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();
        // A cancelled worker still fires from its done(), but only events from the current worker
        // are applied; info texts with a null value are ignored.
        if (source.equals(getReservierungenWorker)) {
            if (propertyName.equals("infoText1") && newValue != null) {
                headerLabel.setText(newValue.toString());
            } else if (propertyName.equals("infoText2") && newValue != null) {
                listLabel.setText(newValue.toString());
            } else if (propertyName.equals("listReady")) {
                groupListModel.clear();
                
                @SuppressWarnings("unchecked")
                List<Reservierung> reservierungen = (List<Reservierung>) evt.getNewValue();
                for (Reservierung res : reservierungen) {
                    groupListModel.addElement(res);
                    groupListModel.setGroupAt(res.gruppe == 1 ? "Behandlungsdauerkürzel" : "Anlass", groupListModel.getSize() - 1);
                }

                // Only when nothing is selected after the reload is an entry picked: first the one
                // whose toString matches lastSelectedReservierung, otherwise index 1.
                if (!groupListModel.isEmpty() && groupList.getSelectedIndex() == -1) {
                    if (lastSelectedReservierung != null) {
                        for (int i=0; i < groupListModel.size(); i++) {
                            Object obj = groupListModel.get(i);
                            if (obj != null && obj instanceof Reservierung) {
                                Reservierung reservierung = (Reservierung) obj;
                                if (reservierung.toString().equals(lastSelectedReservierung.toString())) {
                                    groupList.setSelectedValue(reservierung, true);
                                    break;
                                }
                            }
                        }
                    }
                    if (groupList.getSelectedIndex() == -1) {
                        groupList.setSelectedIndex(1);
                    }
                }
                
                // An empty list is disabled, which also stops double clicks from searching, and
                // focus returns to the terminal.
                groupList.setEnabled(!groupListModel.isEmpty());
                
                if (groupListModel.isEmpty()) {
                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                }
            }
        }
    }
    
    
    /**************************
     * ActionListener         *
     **************************/
    @Override
    public final void actionPerformed(ActionEvent e) {

        
        Object source = e.getSource();
        
        // The search direction follows the button that was pressed, and a selected entry is
        // remembered for reselection after a reload.
        if (source.equals(searchForwardButton) || source.equals(searchBackwardButton)) {
            Object selectedValue = groupList.getSelectedValue();
            Reservierung reservierung = null;
            if (selectedValue != null && selectedValue instanceof Reservierung) {
                reservierung = (Reservierung) selectedValue;
                lastSelectedReservierung = reservierung;
            }
            sendSearchCommand(reservierung, source.equals(searchBackwardButton));
        } else if (source.equals(appointmentButton)) {
            // The "V" command is sent before the dialog closes.
            TmvNorthPane.sendTmvCommand(evaClient, "V", true);
            exit();
        } else if (source.equals(cancelButton)) {
            exit();
        }    
        
    }
    
    @Override
    public void focusGained(FocusEvent e) {}

    @Override
    public void focusLost(FocusEvent e) {
        // Whenever this dialog loses focus, focus is moved to the terminal frame.
        evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
    }
    
}
