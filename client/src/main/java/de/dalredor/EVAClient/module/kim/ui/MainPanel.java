/*
 * Builds the KIM module's main Swing panel: a folder list selects the inbox, outbox, sent or trash
 * table (outbox subfolders reuse the outbox table), and a content viewer shows the selected row.
 * TableContentWorker and ContentViewerWorker load rows and content in the background and report
 * through propertyChange, which also tracks login, POP3 polling and sending. The current* fields
 * alias the selected folder's table set, folderMaxElementsMap holds each folder's total with -1
 * meaning unknown, and toggleActions recomputes the enabled actions after each load or selection
 * change. Outbox send, sign and delete run between lockOubx and unlockOubx, and database changes
 * are announced to other client instances.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TablePopupMenuCustomizer;
import com.jidesoft.grid.TablePopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.PartialLineBorder;
import de.dalredor.EVAClient.dialogs.AkzDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.evaarchiv.ArchiveDocumentDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean.Document;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.InboxTableModel;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.OutboxTableModel;
import de.dalredor.EVAClient.module.kim.data.SentTableModel;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.TrashTableModel;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.fields.Colors;
import de.dalredor.EVAClient.module.kim.data.misc.BackingFileParser;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAClient.module.kim.net.POP3PollingRoutine;
import de.dalredor.EVAClient.module.kim.secure.SignUtilities;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.login.LoginDialog;
import de.dalredor.EVAClient.module.kim.ui.work.ContentViewerWorker;
import de.dalredor.EVAClient.module.kim.ui.work.SendMessageWorker;
import de.dalredor.EVAClient.module.kim.ui.work.TableContentWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import net.miginfocom.swing.MigLayout;
import org.apache.commons.text.StringEscapeUtils;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.plaf.basic.BasicStatusBarUI;

/**
 * The panel registers itself in several roles: as PropertyChangeListener for its own SwingWorkers
 * and for the login service, and as the connection, message-count, store and transport listener
 * handed to POP3PollingRoutine and SendMessageWorker. Only the connection opened and closed
 * callbacks and store notifications change the status bar; the other mail callbacks have empty
 * bodies.
 */
@SuppressWarnings("serial")
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener,
        MessageCountListener, StoreListener, TransportListener {

    /**
     * Public so other code can select folders; the list's selection listener translates each index
     * into a folder code and a subfolder number through AbstractBeanTableModel.INDEX_FOLDER_MAP
     * and INDEX_SUBFOLDER_MAP.
     */
    public JList<String> folderList;
    /**
     * Rows requested per page from TableContentWorker for the inbox, sent and trash tables.
     * reloadTable requests the outbox with -1 so it loads in one go, which is also why the paging
     * controls stay hidden there.
     */
    private static final int CHUNK_SIZE = 100;
    /**
     * These texts equal the names and command keys given to the SendAction instances in
     * initComponents and the literals compared in collectSelectedBeans; a send entry only collects
     * beans when all spellings match.
     */
    private static final String ACTION_CMD_SEND_ALL = "Alle Nachrichten senden";
    private static final String ACTION_CMD_SEND_SELECTED = "Senden";
    private static final String ACTION_CMD_SEND_ENACHRICHT = "eNachrichten senden";
    private static final String ACTION_CMD_SEND_ONECLICK = "1ClickAbrechnungen senden";
    private static final String ACTION_CMD_SEND_HDRG = "1ClickHybridDRG senden";
    private static final String ACTION_CMD_SEND_EARZTBRIEF = "eArztbriefe senden";
    private static final String ACTION_CMD_SEND_DALEUV = "DALE-UV-Berichte senden";
    private static final String ACTION_CMD_SEND_EDMP = "eDMP-Dokumentationen senden";
    private static final String ACTION_CMD_SEND_QSPB = "QSPB-Dokumentationen senden";

    /**
     * Constructs a MainPanel.
     */
    public MainPanel() {
        initComponents();
    }

    /**
     * Gibt zurück, ob das Öffnen von Dateien erlaubt ist.
     * Das Öffnen von Dateien ist immer dann erlaubt, wenn der Benutzer eingeloggt ist oder
     * der selektierte Ordner der Postausgang ist oder ein Debug-Modus aktiv ist.
     * @return True, wenn das Öffnen von Dateien erlaubt ist, false sonst
     */
    public boolean isDocumentOpenAllowed() {
        // selectedFolder is non-null once the constructor has run, because initComponents ends by
        // selecting list index 1, which the list listener turns into the outbox.
        return KIM.loginService.isLoggedIn() || selectedFolder.equals("OUBX") ||
                KIM.isDebugMode();
    }

    /**
     * Marks every cached total as unknown but reloads only the selected folder, because only its
     * entry triggers reloadTable; the others reload when the user next switches to them, since the
     * list listener reloads whenever a cached total is negative.
     */
    public void resetTableView() {
        for (Map.Entry<String, Integer> entry : folderMaxElementsMap.entrySet()) {
            entry.setValue(-1);
            if (Objects.equals(entry.getKey(), selectedFolder)) {
                reloadTable(null, null);
            }
        }
    }

    /**
     * Updates the table view. The view is only updated if it's persisted changes in the list.
     * If the selected folder is affected by changes, the table model will be reset.
     * @param cmd The command containing the bean ids of persisted changes with their types.
     */
    public void updateTableView(String cmd) {
        // Expects at least five space-separated tokens: an ignored first token, the folder code,
        // the random id of the instance that made the change, ADD, UPDATE or REMOVE, and
        // comma-separated bean ids. Example: "X INBX r7 REMOVE 12,15" yields folder INBX, sender
        // r7, command REMOVE and ids 12 and 15.
        String[] parts = cmd.split(" ");

        final int numberOfArguments = 5;
        // Shorter strings are dropped without effect, so a malformed broadcast never changes the
        // view.
        if (parts.length < numberOfArguments) {
            return; // damaged command string
        }

        final int POSITION_FOLDER_NAME = 1;
        final int POSITION_EVARANDOM_ID = 2;
        final int POSITION_COMMAND = 3;
        final int POSITION_BEAN_IDS = 4;

        String folder = parts[POSITION_FOLDER_NAME];
        String evaRandomID = parts[POSITION_EVARANDOM_ID]; // the evaRandom id of the extension which created that command string

        final String ADD = "ADD";
        final String UPDATE = "UPDATE";
        final String REMOVE = "REMOVE";

        String command = parts[POSITION_COMMAND];
        String beanIDs = parts[POSITION_BEAN_IDS];

        // do nothing if the current instance is the one who created the change (if we receive our own changes from ourself)
        // but only in the case if it is related to the currently selected folder
        if (evaRandomID.equals(KIM.evaClient.getEvaRandomID()) && folder.equals(selectedFolder)) {
            // Own changes to a folder that is not on screen are not skipped here and still
            // invalidate that folder below.
            return;
        }

        // in the case the command instructs to add or update bean(s) in the current view, reset the table
        // so the next time the table gets viewed by the user it will show up-to-date information
        if (!isVisible() || command.equals(ADD) || command.equals(UPDATE)) {
            // While the panel is hidden every command, REMOVE included, only invalidates the
            // folder's total; when visible ADD and UPDATE do the same. If the folder is on screen
            // the first page reloads and the currently selected bean id is reselected, so the user
            // keeps the row.
            folderMaxElementsMap.put(folder, -1);

            if (Objects.equals(folder, selectedFolder)) {
                reloadTable(null, getSelectedBeanID(currentTable, currentTableModel));
            }
        }
        else if (command.equals(REMOVE)) { // in case of a remove command, just remove the bean from the model
            // REMOVE is applied in place: the ids are split on commas and removed from the model
            // without reloading from the database.
            List<String> beanIDList = Arrays.asList(beanIDs.split("\\,"));

            if (Objects.equals(folder, selectedFolder)) {
                contentViewer.resetView(); // currently displayed object must be deleted, so reset view
                dontHandleListSelectionEvents = true; // deletion will automatically cause a selection event - supress it
                currentTableModel.removeAll(beanIDList);
                dontHandleListSelectionEvents = false;
                // Lowers the cached total by the number of ids received, e.g. 120 with "12,15"
                // gives 118. A total that was -1 becomes a smaller negative number, which
                // setTableInfoLabel still treats as unknown and re-reads from the database.
                folderMaxElementsMap.put(selectedFolder, folderMaxElementsMap.get(selectedFolder) - beanIDList.size());

                setTableInfoLabel();
            }
            else {
                // reset all other tables to be sure they will update next time the user looks at them
                for (Map.Entry<String, Integer> entry : folderMaxElementsMap.entrySet()) {
                    // A removal in a folder that is not on screen invalidates every non-selected
                    // folder, not only the named one, so each re-reads its total and rows when it
                    // is next shown.
                    if (!Objects.equals(entry.getKey(), selectedFolder)) {
                        entry.setValue(-1);
                    }
                }
            }
        }
    }

    /**
     * Wird aufgerufen, wenn eine Bean ausgewählt werden soll.
     * @param folder Der Ordnername, in dem sich die Bean befindet
     * @param beanID Die ID der Bean
     */
    public void selectBean(String folder, String beanID) {
        // The viewer is cleared first so the previous row's content is not left on screen while
        // the table loads.
        contentViewer.resetView();

        if (Objects.equals(folder, selectedFolder)) {
            // Same folder: the id goes to reloadTable as both minimum and bean to select. Outside
            // the outbox the minimum wins and the table loads the range down to that id; in the
            // outbox the first load selects it.
            reloadTable(beanID, beanID);
        }
        else {
            // Other folder: the id is parked in showBeanId and the list selection fires the list
            // listener, which calls reloadTable with it; reloadTable clears showBeanId afterwards.
            showBeanId = beanID;
            folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get(folder), true);
        }
    }

    private final Border buttonBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8); // Rahmen, der um die Buttons gelegt wird
    private final int iconSize = Icons.getScaledSizeInt(16); // Die Größe von kleinen Icons, in Abhängigkeit der Bildschirmauflösung
    /**
     * Applied only on systems that are not Windows, in configTable; the height leaves 10 pixels
     * beyond the scaled icon size.
     */
    private final Dimension tableHeaderSize = new Dimension(1000, iconSize + 10); // (Komplette) Größe des Tabellenheaders
    /**
     * Handle of the scheduled POP3 polling task; null while logged out. Logout cancels it with
     * interruption, and ReceiveAction replaces it with a task that polls at once.
     */
    private ScheduledFuture<?> pop3PollingRoutineHandle;
    
    /**
     * The three maps are keyed by folder code (INBX, OUBX, SENT, TRSH) and filled in configTable.
     * propertyChange uses them to find the table of the folder a worker reports on, which may no
     * longer be the folder on screen.
     */
    private final Map<String, SortableTable> folderTableMap = new HashMap<String, SortableTable>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    private final Map<String, AbstractBeanTableModel> folderTableModelMap = new HashMap<String, AbstractBeanTableModel>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    /**
     * Cached total of messages per folder as stored in the database. Any negative value means
     * unknown: setTableInfoLabel then re-reads it, and the folder list listener reloads rows
     * instead of reusing the loaded ones.
     */
    private final Map<String, Integer> folderMaxElementsMap = new HashMap<String, Integer>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);

    /**
     * Only one worker of each kind is tracked; a running one has its listener removed and is
     * cancelled before a new one starts, so late results of an old load are not applied.
     */
    private ContentViewerWorker contentViewWorker;
    private TableContentWorker tableContentWorker;

    /**
     * akzlist holds element [2] of the selected outbox subfolder entry from
     * KIM.listOubxSubfolders, or an empty string for top-level folders, and is passed to every
     * TableContentWorker.
     */
    private String selectedFolder, akzlist;
    /**
     * Subfolder number of the selected list entry: 0 for top-level folders, otherwise a 1-based
     * index into KIM.listOubxSubfolders. oldSubfolder keeps the previous value so switching
     * between outbox subfolders forces a reload even though they share outboxTable.
     */
    private int oldSubfolder, selectedSubfolder;
    
    /**
     * The current* fields alias one of the four folder sets and are reassigned together in the
     * folder list listener; actions, workers and key bindings reach the visible folder through
     * them.
     */
    private NavigationSortableTable currentTable, inboxTable, outboxTable, sentTable, trashTable;
    private AbstractBeanTableModel currentTableModel, inboxTableModel, outboxTableModel, sentTableModel, trashTableModel;
    private QuickTableFilterField currentFilterField, inboxFilterField, outboxFilterField, sentFilterField, trashFilterField;
   
    private JScrollPane tableScrollPane;
    /**
     * Vertical scroll bar of the table scroll pane; its adjustment listener loads the next page
     * when the user scrolls to the bottom.
     */
    private JScrollBar tableScrollBar;

    /**
     * dontHandleListSelectionEvents is set around model removals so the table's selection listener
     * does not start content loads for rows that are shifting. pop3IsBusy and smtpIsBusy share
     * statusBusyLabel, which is hidden only once both are false.
     */
    private boolean dontHandleListSelectionEvents, pop3IsBusy, smtpIsBusy;

    /* GUI-Komponenten */
    private JPanel pagingBar, northPanel, westPanel, centerPanel, southPanel;
    /**
     * commandBar holds only the login button and stays in the west of northPanel;
     * currentCommandBar is the folder-specific bar swapped into the centre.
     */
    private CommandBar commandBar, currentCommandBar, inboxCommandBar, outboxCommandBar, sentCommandBar, trashCommandBar;
    private JXBusyLabel tableBusyLabel, statusBusyLabel;
    private JXStatusBar statusBar;
    private JLabel tableInfoLabel, notificationStatusLabel, connectionStatusLabel;
    private ContentViewer contentViewer;

    //Buttons
    private JideButton nextButton,
            logInOutButton, // Einloggen
            archiveButton, // Archivieren
            signButton, // Signieren
            verifySignatureButton, // Signatur überprüfen
            reloadButton, // Aktualisieren (Nachrichtenliste, Mailbox)
            decryptButton; // Entschlüsseln

    private JideButton receiveButton;

    private JideButton nachrichtButton;
    /**
     * Split button whose main part sends every outbox row and whose menu holds the send-selected
     * and per-service entries; toggleActions sets its enabled state from sendAllAction.
     */
    private JideSplitButton sendButton;   // Send-Button mit Drop-Down

    // Actions
    private Action loginAction;
    private Action logoutAction;
    private Action deleteAction;
    private Action restoreAction;
    private Action openAction;
    private Action archiveAction;
    private Action signAction;
    private Action reloadAction;
    private Action sendAllAction;
    private Action sendSelectedAction;
    private Action sendNachrichtAction;
    private Action sendOneClickAction;
    private Action sendHDRGAction;
    private Action sendArztbriefAction;
    private Action sendDaleUVAction;
    private Action sendDMPAction;
    private Action receiveAction;
    private Action sendQSPBAction;
    /**
     * Volatile because the shutdown hook and the logout thread read it outside the event thread. A
     * successful lockOubx sets it; it is cleared only when unlockOubx's database write succeeds.
     */
    private volatile boolean oubxLockHeld;
    private Action forwardAction;
    private Action newMessageAction;
    private Action replyAction;
    private Action replyAllAction;
    private Action editAction;
    private Action decryptAction;
    private Action addressBookAction;
    private Action newPrescriptionMessageAction;
    private Action editSubjectAction;
    private Action nachrichtAction;
    private Action eebAction;
    /**
     * Both need a target before they make sense: toggleActions hands over the first signed
     * document or the bean with an LDT or XKM file when it enables them.
     */
    private VerifySignatureAction verifySignatureAction;
    private SaveLDTBefundAction saveLDTBefundAction;

    // Timer
    private Timer autoLogoutTimer;
    private Timer notificationStatusTimer;

    /**
     * Bean id to select after the next folder switch; set by selectBean and cleared at the end of
     * reloadTable.
     */
    private String showBeanId;

    /**
     * Konfiguriert eine Tabelle für die Verwendung im KIM-Modul.
     * @param table Referenz auf die zu konfigurierende Tabelle
     * @param model Referenz auf das im Parameter <code>table</code> verwendete TableModel
     * @param folderName Name des Ordners, der durch <code>table</code> repräsentiert wird
     */
    private void configTable(final SortableTable table, final AbstractBeanTableModel model, String folderName) {
        // Registering table, model and an unknown total of -1 is what lets propertyChange route
        // worker results by folder name, and makes the first visit to the folder load from the
        // database.
        folderTableMap.put(folderName, table);
        folderTableModelMap.put(folderName, model);
        folderMaxElementsMap.put(folderName, -1);

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Rows added by paging or reloads are not selected automatically, so loading does not move
        // the user's selection.
        table.setSelectInsertedRows(false);
        // Alternating light grey (242, 242, 242) and white row stripes.
        table.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] {new Color(242, 242, 242), Color.WHITE}));

        table.setShowSortOrderNumber(false);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setFillsBottom(true);
        table.setFillsRight(true);
        table.setFillsViewportWithStripe(true);
        table.setFillsSelection(false);

        table.setAutoResizeMode(256);
        table.setColumnResizable(false);
        table.setColumnAutoResizable(true);
        table.setOptimized(true);
        table.setMultiColumnSortable(false);

        table.getTableHeader().setReorderingAllowed(false);
        // Only when os.name does not contain "windows" does the header get the fixed height from
        // tableHeaderSize and a white background.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            table.getTableHeader().setPreferredSize(tableHeaderSize);
            table.getTableHeader().setBackground(Color.WHITE);
        }

        // Menü zum automatischen Anpassen der Spaltenbreite zuweisen
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(table);
        // Puts the JIDE auto-resize entries into the header's right-click menu.
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events of a drag selection and the events raised while rows
                // are removed in code.
                if (e.getValueIsAdjusting() || dontHandleListSelectionEvents)
                    return;

                // Uses the folder selected at the time of the event; each settled selection change
                // refreshes the viewer and recomputes the enabled actions.
                setContentView(table, model, selectedFolder);
                toggleActions(true);
            }
        });

        Misc.patchFocusTraversalKeys(table);

        // Shift+Enter im InputMap der Tabelle ignorieren
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "doNothing");

        // Pressing the left arrow key to jump to the folder list
        table.getInputMap(JTable.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("LEFT"), "jump_in_list");
        // Left arrow moves focus to the folder list only when a row is selected; with no selection
        // the key does nothing, because this binding takes the place of the table's own LEFT
        // handling.
        table.getActionMap().put("jump_in_list", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (table.getSelectedRowCount() > 0)
                    folderList.requestFocusInWindow();
            }
        });

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Beim Rechtsklick für die gesamte Breite der Zeile auswählen
                if (SwingUtilities.isRightMouseButton(e)) {
                    // A right click on an unselected row selects just that row before the popup
                    // opens, so popup actions apply to it; a right click inside an existing
                    // multi-row selection keeps that selection.
                    int row = table.rowAtPoint(e.getPoint());

                    if (!table.isRowSelected(row))
                        table.changeSelection(row, 0, false, false);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the selected bean; with Shift or Ctrl held it is opened as
                // mail, see openBean.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    openBean(e.isShiftDown() || e.isControlDown());
                }
            }

        });

        // ENTER opens Mail/Bean, F5 reloads table, Del deletes bean(s)
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Shift or Ctrl with Enter opens as mail, plain Enter opens normally, F5 reloads
                // the first page keeping the selected id, and Delete only acts while deleteAction
                // is enabled.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.isShiftDown() || e.isControlDown()))
                {
                    openBean(true);
                }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    openBean(false);
                }
                else if (e.getKeyCode() == KeyEvent.VK_F5) {
                    reloadTable(null, getSelectedBeanID(currentTable, currentTableModel));
                }
                else if (e.getKeyCode() == KeyEvent.VK_DELETE && deleteAction.isEnabled()) {

                    // Postausgang während des Löschens sperren
                    if (selectedFolder.equals("OUBX")) {
                        // Outbox deletions need the outbox lock first; lockOubx shows its own
                        // dialog on failure and the deletion is skipped. The unlock after
                        // deleteBeans mirrors DeleteAction.
                        if (!lockOubx())
                            return;
                    }

                    deleteBeans();

                    if (selectedFolder.equals("OUBX"))
                        unlockOubx();
                }
            }

        });

        // Spaltenbreite optimieren
        TableUtils.autoResizeAllColumns(table);

        // Zeilenhöhe setzen
        FontMetrics fm = table.getFontMetrics(table.getFont());
        // Row height is the font height plus a third, rounded down: a 15-pixel font gives 15 + (15
        // * 33) / 100 = 15 + 4 = 19 pixels.
        table.setRowHeight(fm.getHeight() + ((fm.getHeight() * 33) / 100));

        // Spaltenbreite für Dienst optimieren
        int columnIndex = model.findColumn("Dienst");

        // Each block below sizes one column from the pixel width of a sample text padded with "@"
        // characters. findColumn returns -1 for a column the folder's model does not have, so each
        // block only applies where that column exists.
        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth(Service.OneClick.toString() + "@@@"));

        // Spaltenbreite für Empfänger optimieren
        columnIndex = model.findColumn("Empfänger");

        if (columnIndex > -1) {
            String s;

            // Für unterschiedliche Zertifizierungsmodus unterschiedliche Werte berechnen lassen
            switch (KIM.getCertificationMode()) {
                case 1:
                    s = "kv.digital-1ClickAbrechnung-V2.1@kv.digital.kim.telematik-test@@@";
                    break;
                default:
                    s = "Dr.@med.@ganz@langer@Name";
                    break;
            }

            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth(s));
        }

        // Spaltenbreite für Sender optimieren
        columnIndex = model.findColumn("Sender");

        if (columnIndex > -1) {
            String s;

            // Für unterschiedliche Zertifizierungsmodus unterschiedliche Werte berechnen lassen
            switch (KIM.getCertificationMode()) {
                case 1:
                    s = "kv.digital-1ClickAbrechnung-V2.1@kv.digital.kim.telematik-test@@@";
                    break;
                default:
                    s = "Dr.@med.@ganz@langer@Name";
                    break;
            }

            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth(s));
        }

        // Spaltenbreite für Betreff optimieren
        columnIndex = model.findColumn("Betreff");

        if (columnIndex > -1) {
            // Same mode switch as above, here with sample subjects instead of addresses.
            String s;

            // Für unterschiedliche Zertifizierungsmodus unterschiedliche Werte berechnen lassen
            switch (KIM.getCertificationMode()) {
                case 1:
                    s = "1ClickAbrechnung-Eingangsbestaetigung@@@";
                    break;
                default:
                    s = "000000000_00_0000000_00|00.00.0000@00:00:00";
                    break;
            }

            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth(s));
        }

        // Spaltenbreite für Erstellt am optimieren
        columnIndex = model.findColumn("Erstellt am");

        // The four date columns share one sample with the layout dd.MM.yyyy HH:mm.
        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));

        // Spaltenbreite für Versendet am optimieren
        columnIndex = model.findColumn("Versendet am");

        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));

        // Spaltenbreite für Erhalten am optimieren
        columnIndex = model.findColumn("Erhalten am");

        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));

        // Spaltenbreite für Gelöscht am optimieren
        columnIndex = model.findColumn("Gelöscht am");

        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));

        // Spaltenbreite für Ursprung optimieren
        columnIndex = model.findColumn("Ursprung");

        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("@Postausgang"));

        // Spaltenbreite für ID optimieren
        columnIndex = model.findColumn("ID");

        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("0000000"));

        // Spaltenbreite für Arzt optimieren
        columnIndex = model.findColumn("Arzt");

        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("@ÖÖ"));
    }

    /**
     * Logs out when logged in and invalidates the inbox, sent and trash totals so they reload when
     * next shown; the outbox total is kept. The rest of the logout handling runs in propertyChange
     * on a loginStatus of false. autoLogoutTimer uses the same action.
     */
    private class LogoutAction extends AbstractAction
    {
        public LogoutAction()
        {
            super("Abmelden");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
            putValue(SHORT_DESCRIPTION, "Von KIM abmelden");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (KIM.loginService.isLoggedIn())
            {
                KIM.loginService.logout();
            }

            folderMaxElementsMap.put("INBX", -1);
            folderMaxElementsMap.put("SENT", -1);
            folderMaxElementsMap.put("TRSH", -1);
        }

        /**
         * Instance field initializers run right after the super(...) call, so icon is already set
         * when the constructor body stores it.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-unlocked");
    }

    private class OpenAction extends AbstractActions.AbstractOpenAction
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Holding Shift while triggering the action opens the bean as mail, matching the
            // Shift+Enter and Shift+double-click paths.
            openBean((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
        }
    }

  private class RestoreAction extends AbstractActions.AbstractRestoreAction {
    public RestoreAction() {
      setEnabled(false);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Stellt ausgewählte Nachrichten wieder her");
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
      // Restoring is only carried out while the trash is shown.
      if (MainPanel.this.selectedFolder.equals("TRSH")) {
        restoreBeans();
      }
    }
  }

    /**
     * Builds the four table sets, paging bar, viewer, folder list, actions, command bars and
     * status bar in that order. Popup customizers and listeners refer to actions created further
     * down, which works because they read them only when invoked. Selecting list index 1 near the
     * end triggers the first load, after every component it touches exists.
     */
    private void initComponents()
    {
        // One listener on every filtered display model, so the "Elemente" label follows both loads
        // and typing in the filter.
        final TableModelListener tableModelListener = new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                setTableInfoLabel();
            }
        };

        inboxTableModel = new InboxTableModel();
        // The array lists the model column indices the quick filter searches; it must follow the
        // inbox model's column order.
        inboxFilterField = new QuickTableFilterField(inboxTableModel, new int[]{0, 6, 7, 9});
        inboxFilterField.setBackground(Color.WHITE);
        inboxFilterField.getTextField().setBackground(Color.WHITE);
        inboxFilterField.getTextField().setForeground(Color.BLUE.darker());
        inboxFilterField.setHintText("Empfangene Nachrichten durchsuchen");

        FontMetrics fontMetrics = inboxFilterField.getFontMetrics(inboxFilterField.getFont());
        // Preferred width is the hint text width plus three "@" characters of margin; the same
        // metrics size the other filter fields.
        inboxFilterField.setPreferredSize(new Dimension(fontMetrics.stringWidth("Empfangene Nachrichten durchsuchen@@@"), inboxFilterField.getPreferredSize().height));

        inboxFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);

        // The table shows the filter field's display model, so view rows must be converted back to
        // model rows (see getBean) before beans are fetched.
        inboxTable = new NavigationSortableTable(inboxFilterField.getDisplayTableModel());
        configTable(inboxTable, inboxTableModel, "INBX");
        inboxTable.sortColumn(inboxTableModel.findColumn("Erhalten am"), true, false);
        final TablePopupMenuInstaller inboxTablePopupMenuInstaller = new TablePopupMenuInstaller(inboxTable);
        inboxTablePopupMenuInstaller.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer()
        {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn)
            {
                // Every popup starts with a disabled heading, "Nachricht" or "Nachrichten" for
                // several rows, and a separator, so a count of 2 means no action was added.
                // Further separators are only inserted once something already follows the heading.
                popup.add("Aktionen für diese Nachricht" + (table.getSelectedRowCount() > 1 ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();

                if (openAction.isEnabled())
                {
                    popup.add(openAction);
                }

                // Archive and verify-signature are added as a pair as soon as either is enabled;
                // the disabled one shows greyed out.
                if (archiveAction.isEnabled() || verifySignatureAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }

                    if (archiveAction.isEnabled() || verifySignatureAction.isEnabled())
                    {
                        popup.add(archiveAction);
                        popup.add(verifySignatureAction);
                    }
                }

                if (saveLDTBefundAction.isEnabled())
                {
                    // A separator before the LDT entry is added only at a count of 3 or 4, i.e.
                    // after exactly one earlier group: heading, separator and open (3), or
                    // heading, separator, archive and verify (4). With both groups present the
                    // count is 6 and none is added.
                    if (popup.getComponentCount() > 2 && popup.getComponentCount() < 5)
                    {
                        popup.addSeparator();
                    }

                    popup.add(saveLDTBefundAction);
                }

                if (deleteAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(deleteAction);
                }

                if (decryptAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(decryptAction);
                }

                if (editSubjectAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(editSubjectAction);
                }

                if (replyAction.isEnabled() || replyAllAction.isEnabled() || forwardAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(replyAction);
                    popup.add(replyAllAction);
                    popup.add(forwardAction);
                }

                if (eebAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }

                    popup.add(eebAction);
                }

                // A popup holding only the heading and separator is emptied, which keeps an empty
                // menu from showing.
                if (popup.getComponentCount() == 2)
                {
                    popup.removeAll();
                }
            }
        });

        outboxTableModel = new OutboxTableModel();

        // Outbox search columns, in the outbox model's column order.
        outboxFilterField = new QuickTableFilterField(outboxTableModel, new int[]{0, 1, 4, 5, 7});
        outboxFilterField.setBackground(Color.WHITE);
        outboxFilterField.getTextField().setBackground(Color.WHITE);
        outboxFilterField.getTextField().setForeground(Color.BLUE.darker());
        outboxFilterField.setHintText("Zu sendende Nachrichten durchsuchen");
        outboxFilterField.setPreferredSize(new Dimension(fontMetrics.stringWidth("Zu sendende Nachrichten durchsuchen@@@"), outboxFilterField.getPreferredSize().height));

        outboxFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);

        outboxTable = new NavigationSortableTable(outboxFilterField.getDisplayTableModel());
        configTable(outboxTable, outboxTableModel, "OUBX");
        outboxTable.sortColumn(outboxTableModel.findColumn("Erstellt am"), true, false);

        final TablePopupMenuInstaller outboxTablePopupMenuInstaller = new TablePopupMenuInstaller(outboxTable);
        outboxTablePopupMenuInstaller.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer()
        {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn)
            {
                popup.add("Aktionen für diese Nachricht" + (table.getSelectedRowCount() > 1 ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();

                // Add empfänger editieren without enabled dependence
                if (KIM.getCertificationMode() > -1)
                {
                    // The recipient editor is offered whenever the certification mode is above -1,
                    // regardless of selection or enabled state; a new action instance is created
                    // for each popup.
                    popup.add(getEditReciepientAction());
                }

                if (openAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(openAction);
                }

                if (sendSelectedAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(sendSelectedAction);
                }

                if (signAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(signAction);
                }

                if (deleteAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(deleteAction);
                }

                if (editAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(editAction);
                }

                if (editSubjectAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(editSubjectAction);
                }

                if (popup.getComponentCount() == 2)
                {
                    popup.removeAll();
                }
            }
        });

        sentTableModel = new SentTableModel();

        sentFilterField = new QuickTableFilterField(sentTableModel, new int[]{0, 1, 5, 6});
        sentFilterField.setBackground(Color.WHITE);
        sentFilterField.getTextField().setBackground(Color.WHITE);
        sentFilterField.getTextField().setForeground(Color.BLUE.darker());
        sentFilterField.setHintText("Gesendete Nachrichten durchsuchen");
        sentFilterField.setPreferredSize(new Dimension(fontMetrics.stringWidth("Gesendete Nachrichten durchsuchen@@@"), sentFilterField.getPreferredSize().height));

        sentFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);

        sentTable = new NavigationSortableTable(sentFilterField.getDisplayTableModel());
        configTable(sentTable, sentTableModel, "SENT");
        sentTable.sortColumn(sentTableModel.findColumn("Versendet am"), true, false);

        final TablePopupMenuInstaller sentTablePopupMenuInstaller = new TablePopupMenuInstaller(sentTable);
        sentTablePopupMenuInstaller.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer()
        {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn)
            {
                popup.add("Aktionen für diese Nachricht" + (table.getSelectedRowCount() > 1 ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();

                if (openAction.isEnabled())
                {
                    popup.add(openAction);
                }

                if (deleteAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(deleteAction);
                }

                if (popup.getComponentCount() == 2)
                {
                    popup.removeAll();
                }
            }
        });

        trashTableModel = new TrashTableModel();

        trashFilterField = new QuickTableFilterField(trashTableModel, new int[]{0, 1, 4});
        trashFilterField.setBackground(Color.WHITE);
        trashFilterField.getTextField().setBackground(Color.WHITE);
        trashFilterField.getTextField().setForeground(Color.BLUE.darker());
        trashFilterField.setHintText("Gelöschte Nachrichten durchsuchen");
        trashFilterField.setPreferredSize(new Dimension(fontMetrics.stringWidth("Gelöschte Nachrichten durchsuchen@@@"), trashFilterField.getPreferredSize().height));

        trashFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);

        trashTable = new NavigationSortableTable(trashFilterField.getDisplayTableModel());
        configTable(trashTable, trashTableModel, "TRSH");
        trashTable.sortColumn(trashTableModel.findColumn("Gelöscht am"), true, false);

        final TablePopupMenuInstaller trashTablePopupMenuInstaller = new TablePopupMenuInstaller(trashTable);
        trashTablePopupMenuInstaller.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer()
        {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn)
            {
                popup.add("Aktionen für diese Nachricht" + (table.getSelectedRowCount() > 1 ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();

                if (restoreAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }
                    popup.add(restoreAction);
                }

                if (deleteAction.isEnabled())
                {
                    // In the trash popup delete follows restore without a separator.
                    popup.add(deleteAction);
                }

                if (popup.getComponentCount() == 2)
                {
                    popup.removeAll();
                }
            }
        });

        // Starts with the outbox set, matching the list index 1 selected at the end of this
        // method.
        currentTable = outboxTable;
        currentTableModel = outboxTableModel;
        currentFilterField = outboxFilterField;

        tableScrollPane = new JScrollPane(currentTable);
        tableScrollBar = tableScrollPane.getVerticalScrollBar();
        // Infinite scrolling: once a scroll settles within 5 units of the bottom, with the "more"
        // button enabled and visible, outside the outbox and with no load running, the next page
        // is requested exactly as nextButton does it.
        tableScrollBar.addAdjustmentListener(new AdjustmentListener()
        {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                if (!e.getValueIsAdjusting() &&
                    nextButton.isEnabled() &&
                    nextButton.isVisible() &&
                    tableScrollBar.isVisible() &&
                    !currentTable.equals(outboxTable) &&
                    nextButton.isEnabled() &&
                    e.getValue() >= tableScrollBar.getMaximum() - tableScrollBar.getVisibleAmount() - 5 &&
                    (tableContentWorker == null || tableContentWorker.isDone()))
                {
                    toggleActions(false);

                    nextButton.setEnabled(false);

                    tableBusyLabel.setVisible(true);
                    tableBusyLabel.setBusy(true);

                    String username;
                    if (KIM.loginService != null && KIM.loginService.getLoginContext() != null)
                    {
                        username = KIM.loginService.getLoginContext().getUserName();
                    }
                    else
                    {
                        username = "";
                    }

                    // Pages downward from just below the lowest loaded id: with a lowest id of
                    // 4711 the worker gets "4710" and CHUNK_SIZE 100. Without a login context the
                    // user name is empty.
                    tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, String.valueOf(currentTableModel.getLowestID() - 1L), CHUNK_SIZE, null);
                    tableContentWorker.addPropertyChangeListener(MainPanel.this);
                    tableContentWorker.execute();
                }
            }
        });

        // Estimated visible rows: frame height divided by 90% of the row height, truncated. A
        // 900-pixel frame with 19-pixel rows gives 900 / 17 = 52, so the preferred height is 52 *
        // 19 plus the header height and the minimum is a quarter of that.
        final int rowCount = KIM.evaClient.getMainFrame().getHeight() / (int) (currentTable.getRowHeight() * 0.9f);

        final int viewPortHeightPref = currentTable.getRowHeight() * rowCount + currentTable.getTableHeader().getPreferredSize().height;

        tableScrollPane.setMinimumSize(new Dimension(0, viewPortHeightPref / 4));
        tableScrollPane.setPreferredSize(new Dimension(0, viewPortHeightPref));
        tableScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.nimbusBorder));
        tableScrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        tableScrollPane.setInheritsPopupMenu(true);

        Icons.setComponentSizeVariant(tableScrollPane.getVerticalScrollBar());
        Icons.setComponentSizeVariant(tableScrollPane.getHorizontalScrollBar());

        // Square busy indicator one row high.
        tableBusyLabel = new JXBusyLabel(new Dimension(currentTable.getRowHeight(), currentTable.getRowHeight()));
        tableBusyLabel.setVisible(false);

        tableInfoLabel = new JLabel("Elemente: Keine");
        tableInfoLabel.setForeground(Color.DARK_GRAY);

        // Hidden until setTableInfoLabel finds fewer loaded rows than the folder's total.
        nextButton = new JideButton("Mehr anzeigen");
        nextButton.setForeground(Color.DARK_GRAY);
        nextButton.setFocusable(false);
        nextButton.setToolTipText("Weitere 100 Elemente anzeigen");
        nextButton.setBorder(buttonBorder);
        nextButton.setIcon(Icons.getSmallImageIcon("actions", "go-next-view"));
        nextButton.setVisible(false);

        // Same page load as the scroll listener, but only after a previous worker exists and has
        // finished.
        nextButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (tableContentWorker != null && tableContentWorker.isDone())
                {
                    toggleActions(false);

                    nextButton.setEnabled(false);

                    tableBusyLabel.setVisible(true);
                    tableBusyLabel.setBusy(true);

                    String username;
                    if (KIM.loginService != null && KIM.loginService.getLoginContext() != null)
                    {
                        username = KIM.loginService.getLoginContext().getUserName();
                    }
                    else
                    {
                        username = "";
                    }

                    tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, String.valueOf(currentTableModel.getLowestID() - 1L), CHUNK_SIZE, null);
                    tableContentWorker.addPropertyChangeListener(MainPanel.this);
                    tableContentWorker.execute();
                }
            }
        });

        reloadAction = new ReloadAction();
        reloadButton = new JideButton(reloadAction);
        // Shows only ReloadAction's icon.
        reloadButton.setText(null);
        reloadButton.setBorder(null);
        reloadButton.setFocusable(false);
        reloadButton.setRolloverEnabled(false);
        pagingBar = new JPanel(new MigLayout("insets 0 n 0 n", ""));
        pagingBar.setBackground(Colors.nimbusSimpleStriping);
        pagingBar.add(tableInfoLabel);
        pagingBar.add(new JSeparator(JSeparator.VERTICAL));
        pagingBar.add(nextButton);
        pagingBar.add(new JSeparator(JSeparator.VERTICAL));
        pagingBar.add(reloadButton, "right, pushx 200");
        pagingBar.add(new JSeparator(JSeparator.VERTICAL));
        pagingBar.add(tableBusyLabel);

        final JPanel containerNorth = new JPanel(new BorderLayout());
        containerNorth.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Colors.nimbusBorder));
        containerNorth.add(tableScrollPane, BorderLayout.CENTER);
        containerNorth.add(pagingBar, BorderLayout.SOUTH);

        contentViewer = new ContentViewer();
        contentViewer.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Colors.nimbusBorder));

        // Vertical split: table with paging bar above, content viewer below.
        final JSplitPane splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setLeftComponent(containerNorth);
        splitPane.setRightComponent(contentViewer);

        final DefaultListModel<String> listModel = createListModel();
        folderList = new JList<>(listModel);
        folderList.setOpaque(false);
        folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        folderList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Handles every folder switch, whether from clicks, Alt+number, selectBean or
                // code.
                final int selectedIndex = folderList.getSelectedIndex();

                // Ignores out-of-range or empty selections and a reselection of the current folder
                // and subfolder, so clicking the selected entry does not reload.
                if (selectedIndex < 0 ||
                    selectedIndex >= AbstractBeanTableModel.INDEX_FOLDER_MAP.size() ||
                    folderList.isSelectionEmpty() ||
                    (AbstractBeanTableModel.INDEX_FOLDER_MAP.get(selectedIndex).equals(selectedFolder) && AbstractBeanTableModel.INDEX_SUBFOLDER_MAP.get(selectedIndex).equals(selectedSubfolder)))
                {
                    return;
                }
                // Folder other than OUBX was selected while logged out
                else if (!KIM.loginService.isLoggedIn() && !AbstractBeanTableModel.INDEX_FOLDER_MAP.get(selectedIndex).equals("OUBX") && !KIM.isAuditMode() && KIM.getCertificationMode() < 0)
                {
                    // Logged out, outside audit mode and with a certification mode below 0, only
                    // the outbox may be viewed. Wrapping the forced setSelectedIndex(1) in
                    // setValueIsAdjusting makes the nested event return early as adjusting;
                    // switching adjusting off then fires one settled event, which goes through the
                    // checks above like any switch.
                    folderList.setValueIsAdjusting(true);

                    OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this,
                                                                    null,
                                                                    JOptionPane.OK_OPTION,
                                                                    KIM.pluginName,
                                                                    "Kein Zugriff erlaubt",
                                                                    "<html><p class=\"d1\">Eine Benutzeranmeldung ist erforderlich.</p><div class=\"dmsg\">Das Einsehen des gewünschten Ordners setzt eine erfolgreiche Benutzeranmeldung voraus.<br>Bitte melden Sie sich an, damit diese Meldung nicht mehr erscheint.</div></html>");

                    folderList.setSelectedIndex(1);

                    folderList.setValueIsAdjusting(false);

                    return;
                }
                else if (e.getValueIsAdjusting())
                {
                    return;
                }

                selectedFolder = AbstractBeanTableModel.INDEX_FOLDER_MAP.get(selectedIndex);
                oldSubfolder = selectedSubfolder;
                selectedSubfolder = AbstractBeanTableModel.INDEX_SUBFOLDER_MAP.get(selectedIndex);

                // Subfolder entries take their list from listOubxSubfolders at index
                // selectedSubfolder - 1: subfolder 2 uses element [2] of entry 1. A missing entry
                // or a top-level folder gives an empty akzlist.
                if (selectedSubfolder > 0)
                {
                    // Get AKZ from KIM.listOubxSubfolders
                    if (KIM.listOubxSubfolders != null && KIM.listOubxSubfolders.size() >= selectedSubfolder && KIM.listOubxSubfolders.get(selectedSubfolder - 1) != null)
                    {
                        akzlist = KIM.listOubxSubfolders.get(selectedSubfolder - 1)[2];
                    }
                    else
                    {
                        akzlist = "";
                    }
                }
                else
                {
                    akzlist = "";
                }

                // The old folder's command bar, which also carries its filter field, is replaced
                // by the new one.
                northPanel.remove(currentCommandBar);

                // Outbox subfolders arrive here as "OUBX" and share outboxTable; anything other
                // than OUBX, SENT and INBX is treated as the trash.
                switch (selectedFolder)
                {
                    case "OUBX":
                        currentTable = outboxTable;
                        currentTableModel = outboxTableModel;
                        currentFilterField = outboxFilterField;
                        currentCommandBar = outboxCommandBar;
                        break;
                    case "SENT":
                        currentTable = sentTable;
                        currentTableModel = sentTableModel;
                        currentFilterField = sentFilterField;
                        currentCommandBar = sentCommandBar;
                        break;
                    case "INBX":
                        currentTable = inboxTable;
                        currentTableModel = inboxTableModel;
                        currentFilterField = inboxFilterField;
                        currentCommandBar = inboxCommandBar;
                        break;
                    // TRSH
                    default:
                        currentTable = trashTable;
                        currentTableModel = trashTableModel;
                        currentFilterField = trashFilterField;
                        currentCommandBar = trashCommandBar;
                        break;
                }

                northPanel.add(currentCommandBar, BorderLayout.CENTER);
                northPanel.validate();
                northPanel.repaint();

                // Three cases: a pending id from selectBean loads down to that id; a known total
                // with an unchanged subfolder reuses the loaded rows and only refreshes label,
                // viewer and actions; otherwise the first page is reloaded.
                if (showBeanId != null)
                {
                    reloadTable(showBeanId, null);
                }
                else if (folderMaxElementsMap.get(selectedFolder) >= 0 && selectedSubfolder == oldSubfolder)
                {
                    setTableInfoLabel();
                    setContentView(currentTable, currentTableModel, selectedFolder);
                    toggleActions(true);
                    tableBusyLabel.setVisible(false);
                    tableBusyLabel.setBusy(false);
                }
                else
                {
                    reloadTable(null, null);
                }

                // The viewport gets the new table after the switch so the scroll pane shows the
                // selected folder.
                tableScrollPane.setViewportView(currentTable);
            }
        });

        final InputMap focusedWindowMap = folderList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Alt+1 to Alt+4 work anywhere in the window. One action serves all four; for key bindings
        // Swing passes the key's character as action command, which the switch maps to the folder.
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK), "select_inbox");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.ALT_DOWN_MASK), "select_outbox");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.ALT_DOWN_MASK), "select_sent");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, KeyEvent.ALT_DOWN_MASK), "select_trash");

        final AbstractAction action = new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                folderList.requestFocusInWindow();

                if (null != event.getActionCommand())
                {
                    switch (event.getActionCommand())
                    {
                        case "1":
                            folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get("INBX"), false);
                            break;
                        case "2":
                            folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get("OUBX"), false);
                            break;
                        case "3":
                            folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get("SENT"), false);
                            break;
                        case "4":
                            folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get("TRSH"), false);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        final ActionMap map = folderList.getActionMap();
        map.put("select_inbox", action);
        map.put("select_outbox", action);
        map.put("select_sent", action);
        map.put("select_trash", action);

        final InputMap listFocusedMap = folderList.getInputMap(JComponent.WHEN_FOCUSED);
        // Right arrow moves focus into the table when the unfiltered model has rows, selecting the
        // first view row if nothing is selected.
        listFocusedMap.put(KeyStroke.getKeyStroke("RIGHT"), "jump_in_table");
        map.put("jump_in_table", new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                if (currentTableModel.getRowCount() > 0)
                {
                    currentTable.requestFocusInWindow();

                    if (currentTable.getSelectedRowCount() < 1)
                    {
                        currentTable.getSelectionModel().setSelectionInterval(0, 0);
                    }
                }
            }
        });

        loginAction = new LoginAction();
        logoutAction = new LogoutAction();
        // Send actions are built with the texts compared in collectSelectedBeans; the per-service
        // ones carry a 14-pixel colour icon from the service's colour value. Send-all and
        // send-selected share mnemonic S.
        sendAllAction = new SendAction("Alle Nachrichten senden", "Sendet alle Nachrichten (ALT+S)", Icons.getSmallImageIcon("actions", "mail-send"), KeyEvent.VK_S);
        sendSelectedAction = new SendAction("Senden", "Sendet ausgewählte Nachrichten", Icons.getSmallImageIcon("actions", "mail-send"), KeyEvent.VK_S);
        sendArztbriefAction = new SendAction("eArztbriefe senden", "Sendet eArztbriefe", Icons.getColorImageIcon(14, Service.eArztbrief.getColorValue()), KeyEvent.VK_A);
        sendOneClickAction = new SendAction("1ClickAbrechnungen senden", "Sendet 1ClickAbrechnungen", Icons.getColorImageIcon(14, Service.OneClick.getColorValue()), KeyEvent.VK_C);
        sendHDRGAction = new SendAction("1ClickHybridDRG senden", "Sendet 1ClickHybridDRG", Icons.getColorImageIcon(14, Service.HDRG.getColorValue()), KeyEvent.VK_H);
        sendDaleUVAction = new SendAction("DALE-UV-Berichte senden", "Sendet DALE-UV-Berichte", Icons.getColorImageIcon(14, Service.DaleUV.getColorValue()), KeyEvent.VK_B);
        sendDMPAction = new SendAction("eDMP-Dokumentationen senden", "Sendet eDMP-Dokumentationen", Icons.getColorImageIcon(14, Service.eDMP.getColorValue()), KeyEvent.VK_D);
        sendNachrichtAction = new SendAction("eNachrichten senden", "Sendet eNachrichten", Icons.getColorImageIcon(14, Service.eNachricht.getColorValue()), KeyEvent.VK_N);
        sendQSPBAction = new SendAction("QSPB-Dokumentationen senden", "Sendet QSPB-Dokumentationen", Icons.getColorImageIcon(14, Service.QSPB.getColorValue()), KeyEvent.VK_P);

        deleteAction = new DeleteAction();
        restoreAction = new RestoreAction();
        openAction = new OpenAction();
        archiveAction = new ArchiveAction();
        signAction = new SignAction();
        // Created without a target; toggleActions supplies the document or bean before enabling
        // them.
        verifySignatureAction = new VerifySignatureAction(null);
        saveLDTBefundAction = new SaveLDTBefundAction(null);
        forwardAction = new ForwardAction();
        // The two new-message actions differ only in the service type given to each new bean.
        newMessageAction = new NewMessageAction(Service.eNachricht);
        newPrescriptionMessageAction = new NewMessageAction(Service.eRezeptKommunikation);
        // true builds the reply-to-all variant.
        replyAction = new ReplyAction(false);
        replyAllAction = new ReplyAction(true);
        editAction = new EditAction();
        decryptAction = new DecryptAction();
        editSubjectAction = new EditSubjectAction();
        addressBookAction = new AddressBookAction();
        receiveAction = new ReceiveAction();
        nachrichtAction = new NachrichtAction();
        eebAction = new EEBAction();

        logInOutButton = new JideButton(loginAction);
        logInOutButton.setBorder(buttonBorder);
        logInOutButton.setFocusable(false);

        // The main part sends all outbox rows, the menu offers the selected rows and one entry per
        // service; it stays disabled until toggleActions finds something to send.
        sendButton = new JideSplitButton(sendAllAction);
        sendButton.setBorder(buttonBorder);
        sendButton.setFocusable(false);

        sendButton.add(sendSelectedAction);
        sendButton.add(new JSeparator());
        sendButton.add(sendOneClickAction);
        sendButton.add(sendHDRGAction);
        sendButton.add(sendArztbriefAction);
        sendButton.add(sendNachrichtAction);
        sendButton.add(sendDMPAction);
        sendButton.add(sendDaleUVAction);
        sendButton.add(sendQSPBAction);
        sendButton.setEnabled(false);

        archiveButton = new JideButton(archiveAction);
        archiveButton.setBorder(buttonBorder);
        archiveButton.setFocusable(false);

        signButton = new JideButton(signAction);
        signButton.setBorder(buttonBorder);
        signButton.setFocusable(false);

        // Opens NachrichtAction's popup menu.
        nachrichtButton = new JideButton(nachrichtAction);

        decryptButton = new JideButton(decryptAction);
        decryptButton.setEnabled(false);

        verifySignatureButton = new JideButton(verifySignatureAction);
        verifySignatureButton.setBorder(buttonBorder);
        verifySignatureButton.setFocusable(false);

        receiveButton = new JideButton(receiveAction);
        receiveButton.setBorder(buttonBorder);
        receiveButton.setFocusable(false);

        // Kept apart from the folder bars so the login button stays visible in every folder.
        commandBar = new CommandBar();
        commandBar.setBorderPainted(false);
        commandBar.add(logInOutButton);

        inboxCommandBar = new CommandBar();
        inboxCommandBar.setBorderPainted(false);
        inboxCommandBar.addSeparator();
        inboxCommandBar.add(receiveButton);
        inboxCommandBar.addSeparator();
        inboxCommandBar.add(archiveButton);
        inboxCommandBar.addSeparator();
        inboxCommandBar.add(verifySignatureButton);
        inboxCommandBar.addSeparator();
        inboxCommandBar.add(decryptButton);
        // The filter field lives inside the folder's command bar, so swapping bars also swaps the
        // search field.
        inboxCommandBar.add(inboxFilterField);

        outboxCommandBar = new CommandBar();
        outboxCommandBar.setBorderPainted(false);
        outboxCommandBar.addSeparator();
        outboxCommandBar.add(sendButton);
        outboxCommandBar.addSeparator();
        outboxCommandBar.add(signButton);
        outboxCommandBar.addSeparator();
        outboxCommandBar.add(nachrichtButton);
        outboxCommandBar.add(outboxFilterField);

        sentCommandBar = new CommandBar();
        sentCommandBar.add(sentFilterField);

        trashCommandBar = new CommandBar();
        trashCommandBar.add(trashFilterField);

        currentCommandBar = outboxCommandBar;

        connectionStatusLabel = new JLabel();
        FontMetrics fm = connectionStatusLabel.getFontMetrics(connectionStatusLabel.getFont());
        // Fixes the height to one text line so the label keeps its height while empty.
        connectionStatusLabel.setPreferredSize(new Dimension(connectionStatusLabel.getPreferredSize().width, fm.getHeight()));
        notificationStatusLabel = new JLabel();

        statusBusyLabel = new JXBusyLabel(new Dimension(iconSize, iconSize));
        statusBusyLabel.setVisible(false);

        statusBar = new JXStatusBar();
        // The status bar inserts separators between its parts by itself.
        statusBar.putClientProperty(BasicStatusBarUI.AUTO_ADD_SEPARATOR, true);
        statusBar.add(connectionStatusLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
        statusBar.add(notificationStatusLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
        statusBar.add(statusBusyLabel, new JXStatusBar.Constraint(iconSize));

        // Clears the notification text 10 seconds after setNotificationLabel last restarted the
        // timer; it does not repeat.
        notificationStatusTimer = new Timer(10000, event -> notificationStatusLabel.setText(null));
        notificationStatusTimer.setRepeats(false);

        northPanel = new JPanel(new BorderLayout(0, 0));

        // Two partial light grey borders combined, used for both the north and the south panel.
        final Border border = BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 12),
                                                                 new PartialLineBorder(Color.LIGHT_GRAY, 1, 2));

        northPanel.setBorder(border);
        northPanel.setBackground(commandBar.getBackground());
        northPanel.setOpaque(true);
        northPanel.add(commandBar, BorderLayout.WEST);

        westPanel = new JPanel(new MigLayout());
        westPanel.setBackground(logInOutButton.getBackground());
        westPanel.add(folderList, "gapleft 10, growx, wrap");

        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(westPanel, BorderLayout.WEST);
        centerPanel.add(splitPane, BorderLayout.CENTER);

        southPanel = new JPanel(new BorderLayout(0, 0));
        southPanel.setBorder(border);
        southPanel.setBackground(commandBar.getBackground());
        southPanel.add(statusBar, BorderLayout.CENTER);
        southPanel.setOpaque(true);

        // North holds the login and folder command bars, the centre the folder list and split
        // pane, the south the status bar.
        setLayout(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

        // Triggers the list listener, which selects the outbox set and starts its first load;
        // every component it touches exists by now.
        folderList.setSelectedIndex(1);
        // Login changes arrive as "loginStatus" events in propertyChange.
        KIM.loginService.addPropertyChangeListener("loginStatus", this);

        // Focus given to the panel is passed on to the visible table.
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                currentTable.requestFocusInWindow();
            }
        });

        // 12 * 3,600,000 ms is 12 hours; propertyChange restarts the timer on login and stops it
        // on logout, and its events run logoutAction.
        autoLogoutTimer = new Timer(12 * 3600000, logoutAction);

        // The outbox unlock runs when the JVM shuts down, on the hook thread rather than the event
        // dispatch thread, and only while this client holds the lock.
        Runtime.getRuntime()
               .addShutdownHook(new Thread(() -> { if (oubxLockHeld) unlockOubx(); }));
    }

	/**
	 * Called by the mail library when a connection opens. The source's text is URL-decoded; the
	 * label shows it without the "#" fragment while the tooltip keeps the full text. The update
	 * goes through invokeLater to run on the event thread, and a malformed escape, which makes
	 * URLDecoder throw, leaves the label as it was.
	 */
	public void opened(ConnectionEvent ce) {
		try {
			String url = URLDecoder.decode(String.valueOf(ce.getSource()), StandardCharsets.UTF_8);
			// Anzeige ohne Fragment
			String urlShort = url.split("#")[0];
			SwingUtilities.invokeLater(() -> {
				connectionStatusLabel.setText("Verbunden mit " + urlShort);
				connectionStatusLabel.setToolTipText(url);
			});
		} catch (RuntimeException e1) {
		}
	}

	public void disconnected(ConnectionEvent ce) {
	}

	/**
	 * Clears the connection label and tooltip on the event thread when the connection closes.
	 */
	public void closed(ConnectionEvent ce) {
		SwingUtilities.invokeLater(() -> {
			connectionStatusLabel.setText(null);
			connectionStatusLabel.setToolTipText(null);
		});
	}

	@Override
	public void messagesAdded(MessageCountEvent e) {
	}

	@Override
	public void messagesRemoved(MessageCountEvent e) {
	}

	/**
	 * Store notices appear in the status bar, alerts in bold dark red.
	 */
	public void notification(StoreEvent e) {
		SwingUtilities.invokeLater(() -> setNotificationLabel(e.getMessage(), e.getMessageType() == StoreEvent.ALERT));
	}

	public void messageDelivered(TransportEvent e) {
	}

	public void messageNotDelivered(TransportEvent e) {
	}

	public void messagePartiallyDelivered(TransportEvent e) {
	}

	/**
	 * Central callback for this panel's workers and the login service, dispatched by the source's
	 * type; SwingWorker delivers its property changes on the event thread.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		Object source = evt.getSource();
		String propertyName = evt.getPropertyName();
		Object newValue = evt.getNewValue();
		Object oldValue = evt.getOldValue();
		if (source instanceof ContentViewerWorker) {
			switch (propertyName) {
				case "DONE":
					// DONE carries the rendered header and content; a null container resets the
					// viewer.
					ContentViewerContainer content = (ContentViewerContainer) newValue;
					if (content != null) {
						contentViewer.setHeader(content.header);
						contentViewer.setContent(content.content);
					} else {
						contentViewer.resetView();
					}
					break;
			}
		} else if (source instanceof TableContentWorker) {
			if (propertyName.equals("setCursor")) {
				setCursor((Cursor) newValue);
				return;
			}
			// Only initDone, pageDone and selectBean pass this point; they carry the folder code
			// as old value, so the result goes to that folder's table even after a folder switch.
			if (!Objects.equals(propertyName, "initDone") && !Objects.equals(propertyName, "pageDone") && !Objects.equals(propertyName, "selectBean"))
				return;
			String folder = String.valueOf(oldValue);
			SortableTable table = folderTableMap.get(folder);
			AbstractBeanTableModel tableModel = folderTableModelMap.get(folder);
			switch (propertyName) {
				case "initDone":
					// First page: the selection is cleared and all rows replaced; the viewer is
					// refreshed only if this folder is the one on screen.
					table.clearSelectionPermanently();
					tableModel.replaceAll((List) newValue);
					if (tableModel.equals(currentTableModel))
						setContentView(table, tableModel, folder);
					break;
				case "pageDone":
					// Later page: rows are appended and the viewer refreshed for the current
					// selection.
					tableModel.addAll((List) newValue, true);
					setContentView(table, tableModel, folder);
					break;
				case "selectBean":
					// Bean id to model row to view row; the view row is -1 when the filter hides
					// the bean. Scrolling is queued with invokeLater so it happens after the table
					// has laid out its rows.
					int rowModel = tableModel.getRowForID(String.valueOf(newValue));
					if (rowModel > -1) {
						int rowView = TableModelWrapperUtils.getRowAt(table.getModel(), rowModel);
						if (rowView > -1) {
							table.setRowSelectionInterval(rowView, rowView);
							SwingUtilities.invokeLater(() -> table.scrollRowToVisible(rowView));
						}
					}
					break;
			}
			// Label, busy indicator and actions belong to the visible folder, so a finished load
			// for a hidden folder leaves them alone.
			if (tableModel.equals(currentTableModel)) {
				setTableInfoLabel();
				tableBusyLabel.setVisible(false);
				tableBusyLabel.setBusy(false);
				toggleActions(true);
			}
		} else if (source instanceof POP3PollingRoutine) {
			// The status busy indicator is shared with sending and stops only when neither polling
			// nor sending runs. Manual receive is disabled while a poll runs.
			if (newValue instanceof SwingWorker.StateValue) {
				switch ((SwingWorker.StateValue) newValue) {
					case STARTED:
						pop3IsBusy = true;
						receiveAction.setEnabled(false);
						statusBusyLabel.setVisible(true);
						statusBusyLabel.setBusy(true);
						break;
					case DONE:
						pop3IsBusy = false;
						receiveAction.setEnabled(true);
						if (!smtpIsBusy) {
							statusBusyLabel.setVisible(false);
							statusBusyLabel.setBusy(false);
						}
						break;
				}
			}
		} else if (source instanceof SendMessageWorker) {
			// Mirror of the polling case for SendMessageWorker; its "notification" events are
			// accepted without effect.
			if (newValue instanceof SwingWorker.StateValue) {
				switch ((SwingWorker.StateValue) newValue) {
					case STARTED:
						smtpIsBusy = true;
						statusBusyLabel.setVisible(true);
						statusBusyLabel.setBusy(true);
						break;
					case DONE:
						smtpIsBusy = false;
						if (!pop3IsBusy) {
							statusBusyLabel.setVisible(false);
							statusBusyLabel.setBusy(false);
						}
						break;
				}
			} else if (Objects.equals(propertyName, "notification")) {
			}
		} else if (Objects.equals("loginStatus", propertyName)) {
			// On login the button switches to logout and the title updates. With the remote inbox
			// dialog enabled, polling starts without delay after that dialog closes and only if
			// still logged in; otherwise it starts after 10 seconds unless a live task exists. The
			// auto-logout timer restarts in both paths.
			if ((Boolean) newValue) {
				logInOutButton.setAction(logoutAction);
				KIM.evaClient.setTitle();
				if (KIM.showRemoteInboxDialog) {
					SwingUtilities.invokeLater(() -> {
						RemoteInboxDialog remoteInboxDialog = new RemoteInboxDialog(KIM.evaClient, KIM.uci, KIM.logger, KIM.loginService);
						remoteInboxDialog.showDialog(KIM.evaClient.getMainPanel(), KIM.pluginName);
						if (KIM.loginService.isLoggedIn()) {
							startPop3PollingRoutine(0);
							toggleActions(true);
							autoLogoutTimer.restart();
						}
					});
				} else {
					if (pop3PollingRoutineHandle == null || pop3PollingRoutineHandle.isDone()) {
						startPop3PollingRoutine(10);
					}
					toggleActions(true);
					autoLogoutTimer.restart();
				}
			} else {
				// On logout polling is cancelled with interruption, a held outbox lock is released
				// on a separate thread to keep the database call off the event thread, and the
				// view returns to the outbox with actions disabled.
				if (pop3PollingRoutineHandle != null) {
					pop3PollingRoutineHandle.cancel(true);
					pop3PollingRoutineHandle = null;
				}
				if (oubxLockHeld)
					new Thread(this::unlockOubx).start();
				logInOutButton.setAction(loginAction);
				KIM.evaClient.setTitle();
				notificationStatusLabel.setText(null);
				toggleActions(false);
				folderList.clearSelection();
				folderList.setSelectedIndex(1);
				autoLogoutTimer.stop();
			}
		}
	}

	/**
	 * Schedules POP3PollingRoutine at a fixed rate on the client's executor: every 30 seconds in
	 * audit, debug or certification mode, otherwise every 300 seconds. The panel is passed four
	 * times as the routine's listeners. The old handle is overwritten without being cancelled, so
	 * ReceiveAction cancels it before calling this.
	 */
	private void startPop3PollingRoutine(int initialDelay) {
		POP3PollingRoutine pop3PollingRoutine = new POP3PollingRoutine(KIM.evaConnector, KIM.uci, KIM.loginService, this, this, this, this);
		pop3PollingRoutineHandle =
			KIM.evaClient.getScheduledExecutorService().scheduleAtFixedRate(pop3PollingRoutine, initialDelay,
				// Pr\u00fcfintervall anhand des Modus festlegen
				KIM.isAuditMode() || KIM.isDebugMode() || KIM.getCertificationMode() > -1 ? 30L : 300L,
				TimeUnit.SECONDS);
	}

	/**
	 * Wraps the text in HTML, alerts in a bold dark red span, and restarts the 10-second clear
	 * timer.
	 */
	private void setNotificationLabel(String notification, boolean isAlert) {
		StringBuilder msg = new StringBuilder("<html>");
		if (isAlert)
			msg.append("<span style=\"color: darkred; font-weight: bold;\">").append(notification).append("</span>");
		else msg.append(notification);
		notificationStatusTimer.restart();
		notificationStatusLabel.setText(msg.append("</html>").toString());
	}

	private void setTableInfoLabel() {
		// Only an unknown, negative total is fetched, and only with a live connection: the
		// folder's node in ^KIMMAIL holds the count. A reply that is not an integer leaves the
		// total unknown.
		if (KIM.evaConnector != null && KIM.evaConnector.getEVADirect() != null && folderMaxElementsMap.get(selectedFolder) < 0) {
			try {
				final int maxElements = Integer.parseInt(KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, "W $G(^KIMMAIL(\"" + selectedFolder + "\"))").trim());
				folderMaxElementsMap.put(selectedFolder, maxElements);
			} catch (NumberFormatException | RemoteException | MumpsExecuteException ignore) {
			}
		}
		final Integer maxElements = folderMaxElementsMap.get(selectedFolder);
		final int filterRowCount = currentFilterField.getDisplayTableModel().getRowCount();
		final int rowCount = currentTableModel.getRowCount();
		// 25 filtered rows and a total of 120 give "Elemente: 25 / 120"; no rows give "Keine", a
		// total of -1 gives "Unbekannt".
		tableInfoLabel.setText("Elemente: "
			+ (filterRowCount < 1 ? "Keine" : filterRowCount + " / " + (maxElements == -1 ? "Unbekannt" : maxElements)));
		// "More" is offered while fewer rows are loaded than the total, e.g. 100 of 120; an
		// unknown total of -1 hides it. The outbox loads all rows and never pages.
		if (!selectedFolder.equals("OUBX")) {
			nextButton.setVisible(rowCount < maxElements);
			nextButton.setEnabled(rowCount < maxElements);
		} else {
			nextButton.setVisible(false);
			nextButton.setEnabled(false);
		}
	}

	private void setContentView(final SortableTable table, final AbstractBeanTableModel tableModel, final String folderName) {
		int selectedRowCount = table.getSelectedRowCount();
		// A running viewer load is detached before being cancelled, so its late DONE cannot
		// overwrite the new view.
		if (contentViewWorker != null && !contentViewWorker.isDone()) {
			contentViewWorker.removePropertyChangeListener(this);
			contentViewWorker.cancel(true);
			contentViewWorker = null;
		}
		// One selected row loads its content in the background; none resets the viewer; several
		// show the selection count and a hint about the Ctrl key.
		if (selectedRowCount == 1) {
			AbstractBean selectedBean = getSelectedBean(table, tableModel);
			if (selectedBean != null) {
				contentViewWorker = new ContentViewerWorker(selectedBean, folderName, tableModel);
				contentViewWorker.addPropertyChangeListener(this);
				contentViewWorker.execute();
			}
		} else {
			if (selectedRowCount < 1) contentViewer.resetView();
			else {
				contentViewer.setHeader(null);
				contentViewer.setContent(
					"<html>"
						+ "<p class=\"t1\">"
						+ "Es wurden "
						+ currentTable.getSelectedRowCount()
						+ " Elemente ausgew\u00e4hlt"
						+ " </p>"
						+ "<div class=\"lspace\"></div>"
						+ "<p class=\"info\">"
						+ "Bei gedr\u00fcckter"
						+ " <span class=\"emp\">Strg-Taste</span> "
						+ "lassen sich einzelne Auswahlen gezielt wieder aufheben"
						+ ".</p>"
						+ "</html>"
				);
			}
		}
	}

	private String getSelectedBeanID(SortableTable table, AbstractBeanTableModel model) {
		AbstractBean selectedBean = getSelectedBean(table, model);
		// A bean with id -1 counts as having no id, so null is returned and no row gets
		// reselected.
		return (selectedBean == null || selectedBean.getID() == -1L) ? null : String.valueOf(selectedBean.getID());
	}

	private AbstractBean getSelectedBean(SortableTable table, AbstractBeanTableModel model) {
		return getBean(table, model, table.getSelectedRow());
	}

	private AbstractBean getBean(final SortableTable table,
								 final AbstractBeanTableModel model,
								 int selectedRowView) {
		// The view row passes through the sorting and filtering wrappers to the underlying model
		// row; a view row of -1 or an empty model gives null.
		return selectedRowView > -1 && model.getRowCount() > 0 ? model
			.getBean(TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowView)) : null;
	}

	private void toggleActions(boolean enable) {
		if (enable) {
			// Logged in here also requires a live database connection and a non-empty uci.
			boolean isLoggedIn = KIM.loginService.isLoggedIn() && (KIM.evaConnector != null && KIM.evaConnector.getEVADirect() != null) && (KIM.uci != null && !KIM.uci.isEmpty());
			boolean isSendPossible = isLoggedIn && selectedFolder.equals("OUBX");

			int[] selectedRowsView = this.currentTable.getSelectedRows();

			Set<Service> serviceSet = EnumSet.noneOf(Service.class);
			boolean isSignPossible = false;

			// The service set decides the per-service send entries, taken from the selected rows
			// or, without a selection, from all visible rows. Example: a selected OneClick row and
			// an unsigned eArztbrief row enable send-selected, send-1Click, send-eArztbrief and
			// sign, and leave the other service entries off.
			if (isSendPossible) {
				if (selectedRowsView.length < 1) {
					for (int rowView = 0; rowView < this.currentTable.getRowCount(); rowView++) {
						final AbstractBean bean = getBean(this.currentTable, this.currentTableModel, rowView);
						if (bean != null && bean instanceof ServiceBean) {
							serviceSet.add(bean.getServiceType());
							if (!isSignPossible && bean.getServiceType().equals(Service.eArztbrief) && bean.getSignedTimestamp() < 1) {
								isSignPossible = true;
							}
						}
					}
				} else {
					for (int selectedRowView : selectedRowsView) {
						final AbstractBean bean = getBean(this.currentTable, this.currentTableModel, selectedRowView);
						if (bean != null && bean instanceof ServiceBean) {
							serviceSet.add(bean.getServiceType());
							if (!isSignPossible && bean.getServiceType().equals(Service.eArztbrief) && bean.getSignedTimestamp() < 1) {
								isSignPossible = true;
							}
						}
					}
				}
			}

			boolean isArchivePossible = false;
			boolean isEncrypted = false;
			boolean isOpenPossible = false;
			boolean isVerifySignaturePossible = false;
			boolean isLDTBefund = false;
			boolean isDeletable = false;
			boolean isEEB = false;

			// Single-row details are only worked out in the outbox, when logged in, in audit mode
			// or in a certification mode.
			if ((selectedFolder.equals("OUBX") || isLoggedIn || KIM.isAuditMode() || KIM.getCertificationMode() > -1) && this.currentTable.getSelectedRowCount() == 1) {
				final AbstractBean selectedBean = getSelectedBean(this.currentTable, this.currentTableModel);
				if (selectedBean != null) {
					if (selectedFolder.equals("INBX")) {

						if (selectedBean.isArchiveable()) {
							isArchivePossible = true;
						}
						if (selectedBean.isEncrypted()) {
							isEncrypted = true;
						}

						// The first document with a signature timestamp becomes the verify target.
						for (final Document document : selectedBean.getDocuments()) {
							if (document.getSignedTimestamp() > 0) {
								verifySignatureAction.setDocument(document);
								isVerifySignaturePossible = true;
								break;
							}
						}

						if (selectedBean.getServiceType().equals(Service.LDTBefund)) {
							// LDT results whose header starts with the LDTBefund header value
							// enable saving once a document ends in .ldt or .xkm; other LDT
							// messages count as deletable without asking isDeletable.
							if (selectedBean.getXKIMHeader().startsWith(Service.LDTBefund.getValueForHeader(false))) {
								for (final Document document : selectedBean.getDocuments()) {
									final String fileName = document.getFileName();
									if (fileName != null && (fileName.toLowerCase().endsWith(".ldt") || fileName.toLowerCase().endsWith(".xkm"))) {
										saveLDTBefundAction.setBean(selectedBean);
										isLDTBefund = true;
										break;
									}
								}
							} else {
								isDeletable = true;
							}
						} else {
							if (selectedBean.isDeletable()) {
								isDeletable = true;
							}
						}

						if (selectedBean.getServiceType().equals(Service.eEBBescheinigung) || selectedBean.getServiceType().equals(Service.eEBFehler)) {
							isEEB = true;
						}
					}
					if (selectedFolder.equals("OUBX")) {
						for (final Document document : selectedBean.getDocuments()) {
							if (document.getSignedTimestamp() > 0) {
								verifySignatureAction.setDocument(document);
								isVerifySignaturePossible = true;
								break;
							}
						}
					}

					// Opening needs desktop edit or open support; in the outbox eNachricht,
					// OneClick and HDRG rows cannot be opened. Without desktop support, Linux
					// still opens eArztbrief and DaleUV rows and, in the inbox, eDMP and eHKS
					// rows.
					if (KIM.desktop != null && (KIM.editIsSupported || KIM.openIsSupported)) {
						if (selectedFolder.equals("OUBX")) {
							if (!selectedBean.getServiceType().equals(Service.eNachricht) && !selectedBean.getServiceType().equals(Service.OneClick) && !selectedBean.getServiceType().equals(Service.HDRG)) {
								isOpenPossible = true;
							}
						} else {
							isOpenPossible = true;
						}
					} else if (System.getProperty("os.name").toLowerCase().contains("linux")) {
						if (selectedBean.getServiceType().equals(Service.eArztbrief)) {
							isOpenPossible = true;
						} else if (selectedBean.getServiceType().equals(Service.DaleUV)) {
							isOpenPossible = true;
						} else if (selectedFolder.equals("INBX")) {
							switch (selectedBean.getServiceType()) {
							case eDMP:
							case eHKS:
								isOpenPossible = true;
								break;
							}
						}
					}
				}
			}

			// With several inbox rows, delete and decrypt are offered only if every selected bean
			// allows it; an unresolved row clears both.
			if (selectedFolder.equals("INBX") && this.currentTable.getSelectedRowCount() > 1) {
				int[] selectedRowsInboxView = this.currentTable.getSelectedRows();
				isDeletable = true;
				isEncrypted = true;
				for (int selectedRowView : selectedRowsInboxView) {
					final AbstractBean selectedBean = getBean(this.currentTable, this.currentTableModel, selectedRowView);
					if (selectedBean != null) {
						if (!selectedBean.isDeletable()) {
							isDeletable = false;
						}
						if (!selectedBean.isEncrypted()) {
							isEncrypted = false;
						}
					} else {
						isDeletable = false;
						isEncrypted = false;
					}
				}
			}

			sendAllAction.setEnabled(isSendPossible && this.currentTable.getRowCount() > 0);
			sendButton.setEnabled(sendAllAction.isEnabled());
			sendSelectedAction.setEnabled(isSendPossible && this.currentTable.getSelectedRowCount() > 0);
			sendArztbriefAction.setEnabled(isSendPossible && serviceSet.contains(Service.eArztbrief));
			sendDMPAction.setEnabled(isSendPossible && serviceSet.contains(Service.eDMP));
			sendDaleUVAction.setEnabled(isSendPossible && serviceSet.contains(Service.DaleUV));
			sendNachrichtAction.setEnabled(isSendPossible && serviceSet.contains(Service.eNachricht));
			sendOneClickAction.setEnabled(isSendPossible && serviceSet.contains(Service.OneClick));
			sendQSPBAction.setEnabled(isSendPossible && serviceSet.contains(Service.QSPB));
			sendHDRGAction.setEnabled(isSendPossible && serviceSet.contains(Service.HDRG));
			// Delete needs login or audit mode plus a selection in the trash, the outbox, or the
			// inbox (deletable or audit mode); in the sent folder it is enabled without those
			// conditions.
			deleteAction.setEnabled(((isLoggedIn || KIM.isAuditMode()) && this.currentTable.getSelectedRowCount() > 0 &&
					(selectedFolder.equals("TRSH") || selectedFolder.equals("OUBX") || (selectedFolder.equals("INBX") && (isDeletable || KIM.isAuditMode())))) || selectedFolder.equals("SENT"));
			restoreAction.setEnabled((isLoggedIn || KIM.isAuditMode()) && selectedFolder.equals("TRSH") && this.currentTable.getSelectedRowCount() > 0);
			archiveAction.setEnabled(isArchivePossible);
			openAction.setEnabled(isOpenPossible);
			signAction.setEnabled(isSignPossible);

			verifySignatureAction.setEnabled(isVerifySignaturePossible);
			saveLDTBefundAction.setEnabled(isLDTBefund);

			newMessageAction.setEnabled(isLoggedIn);
			newPrescriptionMessageAction.setEnabled(isLoggedIn);

			decryptAction.setEnabled(isEncrypted);

			addressBookAction.setEnabled(isLoggedIn);

			nachrichtAction.setEnabled(isLoggedIn);
			nachrichtButton.setEnabled(nachrichtAction.isEnabled());

			receiveAction.setEnabled(isLoggedIn);

			eebAction.setEnabled(isEEB);

			// Inbox: reply, reply-all and forward need exactly one eNachricht,
			// eRezeptKommunikation, eArztbrief or Default row. The decrypt button shows the EEB
			// action instead when the selected row is an EEB message.
			if (selectedFolder.equals("INBX")) {
				final AbstractBean selectedBean = getSelectedBean(this.currentTable, this.currentTableModel);
				boolean condition = false;
				if (selectedBean != null) {
					Service service = selectedBean.getServiceType();
					condition = this.currentTable.getSelectedRowCount() == 1 && service != null && (Service.eNachricht.equals(service) || Service.eRezeptKommunikation.equals(service) || Service.eArztbrief.equals(service) || Service.Default.equals(service));
				}
				forwardAction.setEnabled(condition);
				replyAction.setEnabled(condition);
				replyAllAction.setEnabled(condition);
				editAction.setEnabled(false);
				condition = selectedBean != null && this.currentTable.getSelectedRowCount() == 1 && (Service.eArztbrief.equals(selectedBean.getServiceType()) || Service.eNachricht.equals(selectedBean.getServiceType()));
				editSubjectAction.setEnabled(condition);
				if (isEEB) {
					decryptButton.setAction(eebAction);
				} else {
					decryptButton.setAction(decryptAction);
				}
			} else if (selectedFolder.equals("OUBX")) {
				final AbstractBean selectedBean = getSelectedBean(this.currentTable, this.currentTableModel);
				boolean condition = isLoggedIn && selectedBean != null && this.currentTable.getSelectedRowCount() == 1 && (Service.eNachricht.equals(selectedBean.getServiceType()) || Service.eRezeptZuweisung.equals(selectedBean.getServiceType()) || Service.eRezeptKommunikation.equals(selectedBean.getServiceType()));
				forwardAction.setEnabled(false);
				replyAction.setEnabled(false);
				replyAllAction.setEnabled(false);
				editAction.setEnabled(condition);
				condition = (isLoggedIn || KIM.isAuditMode() || KIM.getCertificationMode() > -1) && selectedBean != null && this.currentTable.getSelectedRowCount() == 1 && (Service.eArztbrief.equals(selectedBean.getServiceType()) || Service.eNachricht.equals(selectedBean.getServiceType()));
				editSubjectAction.setEnabled(condition);
			}
		} else {
			sendAllAction.setEnabled(false);
			sendButton.setEnabled(false);
			sendArztbriefAction.setEnabled(false);
			sendDMPAction.setEnabled(false);
			sendDaleUVAction.setEnabled(false);
			sendNachrichtAction.setEnabled(false);
			sendOneClickAction.setEnabled(false);
			sendQSPBAction.setEnabled(false);
			sendHDRGAction.setEnabled(false);
			deleteAction.setEnabled(false);
			restoreAction.setEnabled(false);
			archiveAction.setEnabled(false);
			openAction.setEnabled(false);
			signAction.setEnabled(false);

			verifySignatureAction.setEnabled(false);
			saveLDTBefundAction.setEnabled(false);

			newMessageAction.setEnabled(false);
			newPrescriptionMessageAction.setEnabled(false);

			forwardAction.setEnabled(false);
			replyAction.setEnabled(false);
			replyAllAction.setEnabled(false);
			editAction.setEnabled(false);

			decryptAction.setEnabled(false);

			editSubjectAction.setEnabled(false);
		}
		// Outside demo mode the address book is disabled on every call, with an "in development"
		// tooltip.
		if (!KIM.evaClient.isDemoMode()) {
			for (final Action action : new Action[] { addressBookAction }) {
				action.setEnabled(false);
				action.putValue(Action.SHORT_DESCRIPTION, "In Entwicklung...");
			}
		}
	}

	/**
	 * Starts a fresh TableContentWorker for the visible folder after cancelling a running one, and
	 * keeps actions disabled and the busy indicator shown until propertyChange receives the
	 * result.
	 */
	private void reloadTable(String minimumBeanID, String selectBeanId) {
		// canceling previous worker if still running

		if (tableContentWorker != null && !tableContentWorker.isDone()) {
			tableContentWorker.removePropertyChangeListener(this);
			tableContentWorker.cancel(true);
			tableContentWorker = null;
		}

		// disable actions

		toggleActions(false);

		nextButton.setEnabled(false);
		nextButton.setVisible(false);
		tableBusyLabel.setVisible(true);
		tableBusyLabel.setBusy(true);

		String username = "";
		if (KIM.loginService != null && KIM.loginService.getLoginContext() !=
				null) {
			username = KIM.loginService.getLoginContext().getUserName();
		}

		// The literal string "null" counts as no minimum id.
		if (Objects.equals(minimumBeanID,"null")){
			minimumBeanID=null;
		}
		// Range load outside the outbox: from the requested minimum id up to one below the lowest
		// loaded id, or up to "99999999" when the lowest loaded id is below 1. Example: rows
		// loaded down to 5000 and minimum 4800 give the range 4800 to 4999.
		if (minimumBeanID != null && !selectedFolder.equals("OUBX")) {
			String maximumBeanID = currentTableModel.getLowestID() < 1 ? "99999999" : String.valueOf(currentTableModel.getLowestID() - 1);
			tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, minimumBeanID, maximumBeanID);
		}
		else {
			// Otherwise the first page: all rows for the outbox (-1), 100 elsewhere, with an
			// optional bean id to select after loading.
			tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, "", selectedFolder.equals("OUBX") ? -1:CHUNK_SIZE ,selectBeanId);
		}

		tableContentWorker.addPropertyChangeListener(MainPanel.this);
		tableContentWorker.execute();

		// Clears the pending id from selectBean whichever branch used it.
		showBeanId = null;
	}

	/**
	 * Returns at once unless openAction is enabled, so double click and Enter follow the same
	 * rules as the menu entry.
	 */
	private void openBean(boolean asMail) {
		if (!openAction.isEnabled()) {
			return;
		}
		AbstractBean selectedBean = getSelectedBean(this.currentTable, this.currentTableModel);
		if (selectedBean == null) {
			return;
		}

		try {
			// Document viewers are tried unless the mail view was asked for; for ServiceBeans
			// asMail has no effect.
			if (!asMail || (selectedBean instanceof ServiceBean)) {
				Service serviceType = selectedBean.getServiceType();

				for (Document document : selectedBean.getDocuments()) {
					// eArztbrief: the first PDF is shown; if the viewer fails, the loop ends and
					// the mail file is opened instead.
					if (serviceType.equals(Service.eArztbrief)) {
						if (document.getFileName().toLowerCase().endsWith(".pdf")) {
							File pdfFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
							if (EVAClientHelper.showPDFFile(pdfFile, selectedBean.getSenderString(false), KIM.logger)) {
								return;
							} else {
								break;
							}
						}
					} else if (serviceType.equals(Service.DaleUV)) {
						// DaleUV: each XML document is tried in turn until one can be shown.
						if (document.getFileName().toLowerCase().endsWith(".xml")) {
							File xmlFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
							if (EVAClientHelper.showDUVFile(xmlFile, "1", "", KIM.logger)) {
								return;
							}
						}
					} else if ((serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS) || serviceType.equals(Service.QSPB) && selectedBean.getXKIMHeader().contains("protokoll;")) && selectedBean instanceof MessageBean) {
						// Receipt view for MessageBeans of type eDMP or eHKS, or QSPB with
						// "protokoll;" in the header, since && binds only to the QSPB test. The
						// first XML document decides: shown ends the method, failure falls back to
						// the mail file.
						if (document.getFileName().toLowerCase().endsWith(".xml")) {
							File xmlFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
							if (EVAClientHelper.showKimQuittung(String.valueOf(serviceType.getIdentifier()), xmlFile, selectedBean.getSubject(), currentTable, KIM.logger)) {
								return;
							} else {
								break;
							}
						}
					} else {
						// Any other service type goes straight to the mail fallback.
						break;
					}
				}
			}

			// Fallback: MessageBeans open their stored MIME file with the desktop handler when
			// opening is supported; IO errors are only logged.
			if ((selectedBean instanceof MessageBean) && KIM.openIsSupported) {
				KIM.desktop.open(new File(((MessageBean) selectedBean).getMimeMessagePath()));
			}
		} catch (IOException e) {
			KIM.logger.log(Level.WARNING, "Eine Datei konnte nicht angezeigt werden", e);
		}
	}

    /**
     * Verarbeitet die ausgewählte Nachricht zur elektronischen Ersatzbescheinigung auf dem Server
     * und zeigt danach die Bescheinigung bzw. den Fehler in einem Dialog an.
     */
    private void processEEB() {
        // ServiceBeans return at once; only other beans reach the service-type check.
        final AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
        if (null == selectedBean) return;
        if (selectedBean instanceof ServiceBean) return;

        Service serviceType = selectedBean.getServiceType();
        if (!(serviceType.equals(Service.eEBBescheinigung) || serviceType.equals(Service.eEBFehler))) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Die ausgewählte Option ist nur möglich bei Nachrichten zur elektronischen Ersatzbescheinigung.");
            return;
        }

        // Runs the server function with the bean id and the workplace id from getEIO; the reply
        // returns through the ProgressDialog.
        SwingWorker<String, Void> eebPreparationWorker = new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                String workplaceId = String.valueOf(KIM.evaClient.getEIO());
                String command = "W $$processResponse^EEBResponse(\"" + selectedBean.getID() + "\",\"" + workplaceId + "\")";
                return KIM.evaConnector.executeCommand(KIM.uci, command);
            }

            @Override protected void done() {
                String retVal = null;
                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KIM.logger.log(Level.INFO, "Abbruch");
                    return;
                } catch (ExecutionException e) {
                    KIM.logger.log(Level.WARNING, "Fehler", e);
                } finally {
                    // finally runs after the early return for cancellation too, so RESULT is fired
                    // on every path; after cancel or error the value is null, which triggers the
                    // "no result" message below.
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog eebPreparationDialog = new ProgressDialog(KIM.evaClient, eebPreparationWorker,
                this, null, true, null, true, KIM.pluginName,
                "Elektronische Ersatzbescheinigung", "Die elektronische Ersatzbescheinigung wird verarbeitet ...");
        String result = (String) eebPreparationDialog.showDialog();
        if (null == result) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Beim Verarbeiten einer elektronischen Ersatzbescheinigung wurde kein Ergebnis erhalten");
            return;
        }
        if (result.trim().isEmpty()) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Beim Verarbeiten einer elektronischen Ersatzbescheinigung wurde ein leeres Ergebnis erhalten");
            return;
        }
        if (result.length() < 5) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Beim Verarbeiten einer elektronischen Ersatzbescheinigung ist das Ergebnis zu kurz: " + result);
            return;
        }
        // Success replies start with "0>>>>". For errors the fifth ">>" field is shown when
        // present, e.g. "1>>a>>b>>c>>Karte ungültig" shows "Karte ungültig"; otherwise the whole
        // reply.
        if (!"0>>>>".equals(result.substring(0, 5))) {
            String[] resultSplit = result.split(">>");
            String message;
            if (resultSplit.length > 4) {
                message = resultSplit[4];
            } else {
                message = result;
            }
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: " + message);
            return;
        }

        // Success layout: "0>>>>123>>Bescheinigung" splits into "0", "", "123", "Bescheinigung",
        // so field 2 is the index passed to EEBDialog and field 3 the message type.
        String[] resultSplit = result.split(">>");
        if (resultSplit.length < 4) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Das Ergebnis enthält zu wenige Daten");
            return;
        }
        String k200Id = resultSplit[2];
        String messageType = resultSplit[3];
        if (null == k200Id || k200Id.isEmpty()) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Ein Datenbank-Index konnte nicht bestimmt werden.");
            return;
        }
        if (null == messageType || messageType.isEmpty()) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Die Art der Nachricht konnte nicht bestimmt werden.");
            return;
        }
        if (!("Fehler".equals(messageType) || "Bescheinigung".equals(messageType))) {
            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName, "Elektronische Ersatzbescheinigung",
                            "Fehler beim Verarbeiten einer elektronischen Ersatzbescheinigung: Ungültiger Nachrichtentyp: " + messageType);
            return;
        }
        // Bescheinigung shows the certificate dialog and Fehler the error dialog; no other type
        // reaches this point.
        EEBDialog eebDialog = new EEBDialog(KIM.evaClient, KIM.evaConnector, KIM.uci, KIM.logger, k200Id, KIM.pluginName);
        if ("Bescheinigung".equals(messageType)) {
            eebDialog.showDialog(KIM.evaClient.getMainPanel());
        } else { // messageType.equals("Fehler")
            eebDialog.showErrorDialog(KIM.evaClient.getMainPanel());
        }
    }

	private void archiveBean() {
		AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
		// Only MessageBeans are archived; an empty selection or a ServiceBean returns at once.
		if ((selectedBean == null) || (selectedBean instanceof ServiceBean)) {
			return;
		}
		MessageBean messageBean = (MessageBean) selectedBean;
		try {
			// The archive server counts as active when its start parameter is "X"; this picks the
			// file filter, the dialog variant and the suggested description.
			boolean evaArchiveActive = "X".equals(
					KIM.evaConnector.executeCommand("EVA", "W $G(^PRM(\"ARCHIV\",\"SERVER\",\"START\"))"));
			// Temporary document copies are marked for deletion after archiving; a message without
			// documents archives its MIME file itself.
			boolean deleteArchivedFiles = messageBean.getDocumentCount() > 0;
			List<File> fileList = new ArrayList<>();
			long beanID = messageBean.getID();
			String uci = messageBean.getUCI();
			SwingWorker<Map<Integer, String>, Void> archiveWorker = new SwingWorker<Map<Integer, String>, Void>() {

				@Override
				protected Map<Integer, String> doInBackground() throws Exception {
					firePropertyChange("PROGRESS", null, 0);
					firePropertyChange("PUBLISH", null, "Dateien werden kopiert");
					KIM.logger.log(Level.INFO, "Archivierung der Nachricht ID " + beanID + " wird vorbereitet");
					try {
						if (messageBean.getDocumentCount() >= 1) {
							for (AbstractBean.Document document : messageBean.getDocuments()) {
								if (isCancelled()) {
									cancel(true);
									return null;
								}
								String fileName = document.getFileName();
								String fileNamePattern;
								// With the archive server XML files are left out; without it they
								// are included.
								if (evaArchiveActive) {
									fileNamePattern = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?"
											+ "|doc[x]?|rtf|htm[l]?|mht[m]?|txt)$";
								} else {
									fileNamePattern = ".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?"
											+ "|doc[x]?|rtf|htm[l]?|mht[m]?|txt|xml)$";
								}
								if ((fileName != null) && (fileName.toLowerCase().matches(fileNamePattern))) {
									KIM.logger.log(Level.FINER, "Kopiere Datei " + fileName);
									fileList.add(EVAClientHelper.createTemporaryFile(fileName, document.getData()));
								}
							}
						} else {
							fileList.add(new File(messageBean.getMimeMessagePath()));
						}
						// The metadata map is keyed by numbers; below, key 4 is parsed as the
						// document date, key 5 used as a title, and the presence of key 11 selects
						// the eArztbrief context.
						return BackingFileParser.parse(messageBean);
					} catch (IOException e) {
						KIM.logger.log(Level.WARNING, "Datei konnte nicht kopiert werden", e);
						return null;
					} finally {
						firePropertyChange("PROGRESS", null, 100);
					}
				}

				@Override
				protected void done() {
					Map<Integer, String> retVal = null;
					try {
						retVal = get();
					} catch (InterruptedException | CancellationException e) {
						KIM.logger.log(Level.INFO, "Abbruch");
						return;
					} catch (ExecutionException e) {
						KIM.logger.log(Level.WARNING, "Fehler", e);
						return;
					} finally {
						// RESULT fires on every path, with null after cancellation or error, which
						// leads to "Fehler beim Bereitstellen von Dateien".
						firePropertyChange("RESULT", null, retVal);
					}
				}
			};
			ProgressDialog prepareArchiveDialog = new ProgressDialog(KIM.evaClient, archiveWorker, this, null, true,
					null, true, KIM.pluginName, "Nachricht archivieren",
					"Die Archivierung wird vorbereitet ...");
			@SuppressWarnings("unchecked")
			Map<Integer, String> metaInfo = (Map<Integer, String>) prepareArchiveDialog.showDialog();
			if (metaInfo == null) {
				OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName,
						"Nachricht archivieren", "Fehler beim Bereitstellen von Dateien");
				return;
			}
			// The document date defaults to now. An 8-character value is read as yyyyMMdd; other
			// lengths are tried against the patterns in order, most precise first, and the first
			// that parses wins. If none parses the date stays now.
			Date initialDocumentDate = new Date();
			if (metaInfo.containsKey(4)) {
				try {
					String timestamp = metaInfo.get(4);
					if (timestamp.length() != 8) {
						SimpleDateFormat[] sdfInEArztbrief = new SimpleDateFormat[] {
								new SimpleDateFormat("yyyyMMddHHmmssZZZ"), new SimpleDateFormat("yyyyMMddHHmmZZZ"),
								new SimpleDateFormat("yyyyMMddHHZZZ"), new SimpleDateFormat("yyyyMMddHHmmss"),
								new SimpleDateFormat("yyyyMMddHHmm"), new SimpleDateFormat("yyyyMMddHH"),
								new SimpleDateFormat("yyyyMMdd") };
						for (SimpleDateFormat sdf : sdfInEArztbrief) {
							try {
								initialDocumentDate = sdf.parse(timestamp);
								break;
							} catch (ParseException e) {
								continue;
							}
						}
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						initialDocumentDate = sdf.parse(timestamp);
					}
				} catch (ParseException e) {
					// kein Handling
				}
			}
			ArchiveDocumentDialog.DialogContext context;
			if (messageBean.getServiceType().equals(Service.eArztbrief)
					|| (metaInfo.containsKey(11))) {
				context = ArchiveDocumentDialog.DialogContext.EARZTBRIEF;
			} else {
				context = ArchiveDocumentDialog.DialogContext.ENACHRICHT;
			}
			String result;
			// With the archive server the eArztbrief description is assembled from parameters:
			// "Arztbrief" if USE_ARZTBRIEF is X, then ": " and the title if USE_TITLE is X, then a
			// line break and the subject if USE_SUBJECT is X. All set, title "Befund" and subject
			// "Entlassung" give "Arztbrief: Befund", a line break, "Entlassung". Other messages
			// get the subject.
			if (evaArchiveActive) {
				String subject = messageBean.getSubject().trim();
				String cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_ARZTBRIEF\"))";
				String initialDescription;
				if (context == ArchiveDocumentDialog.DialogContext.EARZTBRIEF) {
					initialDescription = Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd)) ? "Arztbrief"
							: "";
					if (metaInfo.containsKey(5)) {
						String title = metaInfo.get(5).trim();
						if (!title.isEmpty()) {
							cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_TITLE\"))";
							if (Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd))) {
								initialDescription += (initialDescription.isEmpty()) ? "" : ": ";
								initialDescription += title;
							}
						}
					}
					if (!subject.isEmpty()) {
						cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_SUBJECT\"))";
						if (Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd))) {
							initialDescription += (initialDescription.isEmpty()) ? "" : "\n";
							initialDescription += subject;
						}
					}
				} else {
					initialDescription = subject;
				}
				result = new ArchiveDocumentDialog(KIM.evaClient, uci, context, deleteArchivedFiles).showDialog(this,
						-1L, metaInfo, fileList, initialDocumentDate, initialDescription);
			} else {
				result = new ArchiveDocumentDialog(KIM.evaClient, uci, context, deleteArchivedFiles)
						.showNoEvaArchiveDialog(this, -1L, metaInfo, fileList, initialDocumentDate);
			}
			// An empty result means the user did not archive; nothing is written.
			if (result.isEmpty()) {
				return;
			}
			EVAConnector evaConnector = KIM.evaConnector;
			String evaRandomID = KIM.evaClient.getEvaRandomID();
			String selectedFolder = this.selectedFolder;
			long timeStamp = evaConnector.getServerTime().getTime();
			// The ":$D(...)" condition writes the server-time archive stamp only if the message
			// node still exists.
			String cmd = "S:$D(^KIMMAIL(\"" + selectedFolder + "\"," + beanID + ")) "
					+ "^KIMMAIL(\"" + selectedFolder + "\"," + beanID + ",\"archived\")=" + timeStamp;
			evaConnector.executeCommand(uci, cmd);
			messageBean.setArchivedTimestamp(timeStamp);
			KIM.logger.log(Level.INFO, "Die Nachricht mit der Mail-ID " + beanID + " wurde archiviert");
			cmd = "W $G(^PRM(\"KVCONNECT\",\"ARCHIV\",\"MOVE_TO_TRSH\"))";
			// With MOVE_TO_TRSH set to X the message is deleted into the trash and its row removed
			// when the reply starts with "0 " and the id. Otherwise the change is broadcast and
			// the selected row repainted to show the archived state.
			if (Objects.equals("X", KIM.evaConnector.executeCommand(uci, cmd))) {
				cmd = "W $$DELETE^KVCONNER(\"" + uci + "\",\"" + selectedFolder + "\",\"" + beanID + "\",\""
						+ evaRandomID + "\",1)";
				if (KIM.evaConnector.executeCommand(uci, cmd).startsWith("0 " + beanID)) {
					contentViewer.resetView();
					dontHandleListSelectionEvents = true;
					// Entferne die Zeile mit der archivierten Mail-ID
					// aus der Tabelle
					currentTableModel.removeAll(Arrays.asList(String.valueOf(beanID)));
					dontHandleListSelectionEvents = false;
					folderMaxElementsMap.put(selectedFolder, folderMaxElementsMap.get(selectedFolder) - 1);
					setTableInfoLabel();
					KIM.logger.log(Level.INFO, "Die Nachricht mit der Mail-ID " + beanID + " im Ordner "
							+ selectedFolder + " wurde gelöscht");
				}
			} else {
				// Andere EVAClient-Instanzen über die Änderung benachrichtigen
				evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + selectedFolder + " "
						+ evaRandomID + " UPDATE " + messageBean.getID());
				int selectedRowView = currentTable.getSelectedRow();
				if (selectedRowView > -1) {
					int selectedRowModel = TableModelWrapperUtils.getActualRowAt(currentTable.getModel(),
							selectedRowView);
					currentTableModel.fireTableRowsUpdated(selectedRowModel, selectedRowModel);
				}
			}
			toggleActions(true);
			if (!messageBean.getServiceType().equals(Service.eArztbrief)) {
				return;
			}
			// The dialog result reads "ekd^pnr^ok"; missing parts default to an empty pnr and ok
			// "0". "ABC^4711^1" gives ekd ABC, pnr 4711 and billing allowed.
			String[] results = result.split("\\^");
			String ekd = results[0];
			String pnr = (results.length > 1) ? results[1] : "";
			String abrechnungOk = (results.length > 2) ? results[2] : "0";
			String msg = "Der eArztbrief wurde zur PNR " + ((pnr.isEmpty()) ? "0" : pnr) + " archiviert";
			// Quotes are stripped from the log text because it is embedded in a quoted argument of
			// the command.
			cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier()
					+ ",\"" + msg.replaceAll("\"", "") + "\")";
			evaConnector.executeCommand(uci, cmd);
			String msgPrefix = "Automatische Abrechnung Empfang eArztbrief, Nachricht ID " + beanID + ": ";
			if (!"1".equals(abrechnungOk)) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, die Abbrechnung darf nicht erfolgen");
				return;
			}
			// Billing needs a check number starting with "Y/63/", a patient number and a
			// configured billing code; each missing piece ends here with a log entry, the missing
			// code also in the module's log.
			cmd = "w $G(^KVDTPRM(\"ALLG\",\"ZNR\",\"EABR\"))";
			if (!evaConnector.executeCommand(uci, cmd).startsWith("Y/63/")) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, die KBV-Prüfnummer ist nicht gesetzt");
				return;
			}
			if (pnr.isEmpty()) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, es ist keine Patientennummer gesetzt");
				return;
			}
			cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"EMPFANG\"))";
			String ziffer = evaConnector.executeCommand(uci, cmd);
			if (ziffer.isEmpty()) {
				KIM.logger.log(Level.WARNING, msgPrefix + "Abbruch, der Parameter für die Abrechnungsziffer "
						+ "ist nicht definiert");
				msg = "Automatische Abrechnung Empfang eArztbrief: Der Parameter für die Abrechnungsziffer "
						+ "ist nicht definiert";
				cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier()
						+ ",\"" + msg.replaceAll("\"", "") + "\")";
				evaConnector.executeCommand(uci, cmd);
				return;
			}
			// The patient's fee schedule must be BMAE or EGO; an unknown patient or non-numeric
			// pnr is only logged and the method continues.
			try {
				EVAPatient evaPatient = evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
				String go = evaPatient.getGO();
				if ((go == null) || !(go.equals("BMAE") || go.equals("EGO"))) {
					KIM.logger.log(Level.INFO,
							msgPrefix + "Abbruch, Gebührenordnung ist nicht BMAE und nicht EGO");
					return;
				}
			} catch (PatientNotExistentException | NumberFormatException ex) {
				KIM.logger.log(Level.INFO, msgPrefix + "Patientendaten zur Patientennummer " + pnr + " nicht gefunden");
			}
			// A non-empty HzV answer for today ends billing.
			String hzvgo = evaConnector.executeCommand(uci,
					"W $$HZVGO^HZV(+\"" + MumpsHelper.escapeQuotationMarks(pnr) + "\",$$CONV^DATJUTIL($H,1))");
			if ((hzvgo != null) && !hzvgo.isEmpty()) {
				KIM.logger.log(Level.INFO, msgPrefix + "Abbruch, Patient ist HzV-Patient");
				return;
			}
			// akz comes from the EKD parameter, else from ^PRM("AZ") when it has exactly one entry
			// (the command writes the first key only if no second exists), else from AkzDialog;
			// cancelling that dialog ends billing.
			String akz = "";
			if (!ekd.isEmpty()) {
				cmd = "w $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(ekd) + "\",\"AKZ\"))";
				akz = evaConnector.executeCommand(uci, cmd);
			}
			if (akz.isEmpty()) {
				cmd = "N a,b S a=$O(^PRM(\"AZ\",\"\")),b=$O(^PRM(\"AZ\",a)) W $S(b="
						+ "\"\":a,1:\"\")";
				akz = evaConnector.executeCommand(uci, cmd);
			}
			if (akz.isEmpty()) {
				AkzDialog akzDialog = new AkzDialog(KIM.evaClient);
				akzDialog.setComparisonDate(new Date(timeStamp));
				akz = akzDialog.showDialog(this, KIM.uci, "",
						"<html>Für die automatische Abrechnung der Kostenpauschale für den Empfang<br>"
								+ "von eArztbriefen ist die Angabe eines <b>Arztkennzeichens</b> erforderlich.</html>");
				if ((akz == null) || (akz.isEmpty())) {
					KIM.logger.log(Level.INFO,
							msgPrefix + "Abbruch, es ist kein Arztkennzeichen gesetzt");
					return;
				}
			}
			// Year plus quarter from server time: Calendar months are 0-based, so May (4) gives
			// 4/3+1 = 2 and the four-digit year followed by "2"; qjjjj turns that into "2/" plus
			// the year for messages.
			Calendar cal = Calendar.getInstance();
			cal.setTime(KIM.evaClient.getEVAConnector().getServerTime());
			String jjjjq = String.valueOf(cal.get(Calendar.YEAR)).concat(String.valueOf(cal.get(Calendar.MONTH) / 3
							+ 1));
			if (jjjjq.length() != 5) {
				KIM.logger.log(Level.WARNING,
						msgPrefix + "Abbruch, die Bestimmung des aktuellen Quartals ist fehlgeschlagen");
				return;
			}
			String qjjjj = jjjjq.substring(4, 5) + "/" + jjjjq.substring(0, 4);
			String akzIndex = MumpsHelper.escapeQuotationMarks(akz);
			// Consent is asked once per quarter and akz: the DIALOG node is set before asking, so
			// the question is not repeated; the answer is stored as "X" or empty and logged.
			if (!evaConnector.existsNode(uci, "^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\""
					+ akzIndex + "\",\"EMPFANG\",\"DIALOG\")")) {
				cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq
						+ "\",\"" + akzIndex + "\",\"EMPFANG\",\"DIALOG\")=$H";
				evaConnector.executeCommand(uci, cmd);
				cmd = "w $G(^PRM(\"AZ\",\"" + akzIndex + "\"))";
				String arzt = evaConnector.executeCommand(uci, cmd);
				boolean confirmed = confirmAutozifReceiveDialog(qjjjj, akz, arzt, ziffer);
				cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\"" + akzIndex
						+ "\",\"EMPFANG\")=\"" + ((confirmed) ? "X" : "") + "\"";
				evaConnector.executeCommand(uci, cmd);
				msg = "Die Zustimmung für die automatische Abrechnung der Kostenpauschale für den Empfang von "
						+ "eArztbriefen für das Quartal " + qjjjj + " und das AKZ " + akz + " wurde "
						+ ((confirmed) ? " gegeben" : "abgelehnt");
				cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"CONFIG\",\"\"," + Service.eArztbrief.getIdentifier() + ",\""
						+ msg.replaceAll("\"", "") + "\")";
				evaConnector.executeCommand(uci, cmd);
			}
			cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\"" + jjjjq + "\",\""
					+ akzIndex + "\",\"EMPFANG\"))";
			// Only a stored "X" lets billing continue.
			if (!evaConnector.executeCommand(uci, cmd).equals("X")) {
				KIM.logger.log(Level.INFO,
						msgPrefix + "Abbruch, die automatische Abrechnung für das Quartal "
								+ qjjjj + " und das AKZ " + akz + " ist per Einstellung abgeschaltet");
				return;
			}
			// kdBefehl switches the documentation abbreviation to the letter's value around the
			// commands and back afterwards; it is dropped when the patient changes and PATWAHL
			// exists, or when WAHL does not exist.
			String currentPnr = (KIM.evaClient.getPatientID() > 0) ? String.valueOf(KIM.evaClient.getPatientID()) : "0";
			String ekdCurrent = KIM.evaClient.getDokumentationsKuerzel();
			boolean kdBefehl = !ekdCurrent.isEmpty() && !ekd.equals(ekdCurrent);
			if ((!pnr.equals(currentPnr) && evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))
					|| !evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"WAHL\")")) {
				kdBefehl = false;
			}
			LinkedList<String> befehle = new LinkedList<>();
			try {
				EVAPatient evaPatient = evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
				String scheine = evaPatient.getScheine(0L);
				// Patients whose Scheine lack KR and contain no "UE" first get a KR Schein in the
				// terminal, after an optional master data comparison: P pnr when another patient
				// is current, KD, SCHEIN KR, KD back, KIM.
				if (!(("," + scheine + ",").contains(",KR,")) && !(("," + scheine + ",").contains("UE"))) {
					if (PatientAbgleichDialog.patientsDiffer(KIM.evaClient, uci, evaPatient.getPatientID(), metaInfo)) {
						new PatientAbgleichDialog(KIM.evaClient, uci, "eArztbrief zuweisen/archivieren",
								"Abgleich der Patientenstammdaten").showDialog(this, evaPatient.getPatientID(),
										metaInfo);
					}
					if (!pnr.equals(currentPnr)) {
						befehle.add("P " + pnr);
					}
					if (kdBefehl) {
						befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekd.trim()) + " §");
					}
					befehle.add("SCHEIN KR");
					if (kdBefehl && !ekdCurrent.isEmpty()) {
						befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekdCurrent) + " §");
					}
					befehle.add("KIM");
					KIM.evaClient.executeInTerminal(uci, true, befehle.toArray(String[]::new));
				}
			} catch (PatientNotExistentException | NumberFormatException e) {
				KIM.logger.log(Level.WARNING, msgPrefix + "Abbruch, die Patientendaten zur PNR " + pnr
						+ " konnten nicht bezogen werden", e);
				return;
			}
			msg = "Ablage der Ziffer " + ziffer + ", PNR " + pnr + ", Akz " + akz;
			KIM.logger.log(Level.INFO, msgPrefix + msg);
			cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier()
					+ ",\"" + msg.replaceAll("\"", "") + "\")";
			evaConnector.executeCommand(uci, cmd);
			// Recomputed because the first terminal run can change the current patient and
			// abbreviation.
			currentPnr = (KIM.evaClient.getPatientID() > 0) ? String.valueOf(KIM.evaClient.getPatientID()) : "0";
			ekdCurrent = KIM.evaClient.getDokumentationsKuerzel();
			kdBefehl = !ekdCurrent.isEmpty() && !ekd.equals(ekdCurrent);
			if ((!pnr.equals(currentPnr) && evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))
					|| !evaConnector.existsNode(uci, "^PRM(\"DOKKUE\",\"WAHL\")")) {
				kdBefehl = false;
			}
			befehle.clear();
			if (!pnr.equals(currentPnr)) {
				befehle.add("P " + pnr);
			}
			if (kdBefehl) {
				befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekd.trim()) + " §");
			}
			// The billing command is "Q", the code and akz with doubled quotes, e.g. code Z1 and
			// akz AB give "Q Z1AB".
			String qBefehl = "Q " + ziffer;
			if (!akz.isBlank()) {
				qBefehl += akz.replaceAll("\"", "\"\"");
			}
			befehle.add(qBefehl);
			if (kdBefehl && !ekdCurrent.isEmpty()) {
				befehle.add("KD " + MumpsHelper.escapeQuotationMarks(ekdCurrent) + " §");
			}
			befehle.add("KIM");
			KIM.evaClient.executeInTerminal(uci, true, befehle.toArray(String[]::new));
		} catch (RemoteException | MumpsExecuteException e) {
			KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
		}
	}

    /**
     * Asks consent to automatic billing for receiving eArztbriefe in the quarter; "2" is both the
     * default and the only answer counted as consent.
     */
    private boolean confirmAutozifReceiveDialog(String quartal, String akz, String arzt, String ziffer) {
        String answer = new JnaDialog(KIM.evaClient).showDialog(
            MainPanel.this,
            null,
            KIM.pluginName,
            "Automatische Abrechnung der Kostenpauschale für den Empfang von eArztbriefen",
            "<html><p class=\"d1\">Bitte bestätigen Sie für das Arztkennzeichen <b>"+akz+"</b>, "+arzt+":</p>"+
            "<div class=\"dmsg\">Für den Empfang eines eArztbriefes ist die Ziffer <b>"+ziffer+"</b> abrechnungsfähig.<br>Die Abrechnung der Ziffer kann nach dem Zuordnen des Briefes zum Patienten automatisch erfolgen.<br>"+
            "Die Einstellung zur automatische Abrechnung der Ziffer bedarf Ihrer Zustimmung, wobei die<br>Bestätigung bzw. die Ablehnung der automatischen Abrechnung für das <b>laufende Quartal</b> gilt.<br>"+
            "Die hier gewählte Einstellung kann unter KIM, Einstellungen, eArztbrief geändert werden.<br><br>"+
            "Stimmen Sie der automatischen Abrechnung für das Quartal <b>"+quartal+"</b> zu?</div></html>",
            "2",
            true,
            null);

        return answer.equals("2");
    }

    /**
     * Same consent question for sending eArztbriefe; again only "2" counts as consent.
     */
    private boolean confirmAutozifSendDialog(String quartal, String akz, String arzt, String ziffer) {
        String answer = new JnaDialog(KIM.evaClient).showDialog(
            MainPanel.this,
            null,
            KIM.pluginName,
            "Automatische Abrechnung der Kostenpauschale für das Senden von eArztbriefen",
            "<html><p class=\"d1\">Bitte bestätigen Sie für das Arztkennzeichen <b>"+akz+"</b>, "+arzt+":</p>"+
            "<div class=\"dmsg\">Für den Senden eines eArztbriefes ist die Ziffer <b>"+ziffer+"</b> abrechnungsfähig.<br>Die Abrechnung der Ziffer kann nach dem Senden des Briefes automatisch erfolgen.<br>"+
            "Die Einstellung zur automatische Abrechnung der Ziffer bedarf Ihrer Zustimmung, wobei die<br>Bestätigung bzw. die Ablehnung der automatischen Abrechnung für das <b>laufende Quartal</b> gilt.<br>"+
            "Die hier gewählte Einstellung kann unter KIM, Einstellungen, eArztbrief geändert werden.<br><br>"+
            "Stimmen Sie der automatischen Abrechnung für das Quartal <b>"+quartal+"</b> zu?</div></html>",
            "2",
            true,
            null);

        return answer.equals("2");
    }

	/**
	 * Signiert die unsignierten eArztbriefe der Liste mit der im EHBAAuswahlDialog gewählten
	 * Signatur (eHBA einzeln oder Komfortsignatur). Mit inBackground übernimmt ein Job des Servers
	 * das Signieren, dann ist die zurückgegebene Liste leer.
	 *
	 * @return die signierten Nachrichten
	 */
	private List<ServiceBean> signBeans(List<ServiceBean> beansToSign, boolean inBackground) {
		// Only unsigned beans go on; with none the method returns an empty list without showing
		// the card dialog.
		List<ServiceBean> unsignedBeans = SignUtilities.checkForUnsigned(beansToSign);
		if (unsignedBeans.isEmpty()) {
			return Collections.emptyList();
		}
		LoginContext loginContext = KIM.loginService.getLoginContext();
		String mandant = loginContext != null ? loginContext.getMandantId() : "";
		String workplaceId = loginContext != null ? loginContext.getWorkplaceId() : "";
		EHBAAuswahlDialog ehbaDialog = new EHBAAuswahlDialog(KIM.evaClient, KIM.evaConnector, KIM.uci, KIM.logger, this,
				unsignedBeans.size(), KIM.getComfortSignatures(mandant, false), KIM.comfortSignatureRefreshLock);
		ehbaDialog.showDialog(mandant, workplaceId, ehbaDialog.getCardString(mandant, workplaceId));
		// "komfort&<uuid>&<terminal>&<card>" oder "einzel&<holder>&<terminal>&<card>"
		String[] choice = ehbaDialog.getChoice().split("&", 4);
		// The limit of 4 keeps any "&" inside the card part; fewer than four parts, e.g. after
		// cancelling, sign nothing.
		if (choice.length < 4) {
			return Collections.emptyList();
		}
		boolean komfort = "komfort".equals(choice[0]);
		// Captured now because the worker runs later while the field can change.
		String selectedFolder = this.selectedFolder;
		try {
			// Background signing hands the beans to a server job and returns an empty list, so
			// callers see nothing signed yet.
			if (inBackground) {
				if (komfort) {
					SignUtilities.signWithComfortSignatureInBackground(unsignedBeans, choice[1]);
				} else {
					SignUtilities.signSingleInBackground(workplaceId, unsignedBeans, choice[3]);
				}
				return Collections.emptyList();
			}
		} catch (IOException | MumpsExecuteException ex) {
			KIM.logger.log(Level.WARNING, "Fehler beim Signieren im Hintergrund", ex);
			OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName, "Arztbriefe signieren",
					"<html>" + ex.getMessage() + "</html>");
			return Collections.emptyList();
		}
		// One bean uses the single-signature call with the folder, several use the batch calls.
		SwingWorker<List<ServiceBean>, Void> signWorker = new SwingWorker<>() {
			@Override
			protected List<ServiceBean> doInBackground() throws Exception {
				if (komfort) {
					return unsignedBeans.size() > 1
							? SignUtilities.signWithComfortSignatureStapel(unsignedBeans, choice[1], this)
							: SignUtilities.signWithComfortSignature(new ArrayList<>(unsignedBeans), choice[1], selectedFolder, this);
				}
				return unsignedBeans.size() > 1
						? SignUtilities.signCurlStapel(workplaceId, unsignedBeans, choice[3], this)
						: SignUtilities.signCurlSingle(workplaceId, unsignedBeans, choice[3], selectedFolder, this);
			}

			@Override
			protected void done() {
				List<ServiceBean> signed = Collections.emptyList();
				try {
					signed = get();
				} catch (InterruptedException | ExecutionException ex) {
					KIM.logger.log(Level.WARNING, "Fehler beim Signieren", ex);
					OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 1, KIM.pluginName, "Arztbriefe signieren",
							"<html>" + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()) + "</html>");
				} finally {
					// RESULT always carries a list, empty after errors, and becomes the return
					// value via the dialog.
					firePropertyChange("RESULT", null, signed);
				}
			}
		};
		ProgressDialog signDialog = new ProgressDialog(KIM.evaClient, signWorker, this, null, true, "2", true,
				KIM.pluginName, "Arztbriefe signieren", unsignedBeans.size() > 1
						? unsignedBeans.size() + " Arztbriefe werden signiert..." : "1 Arztbrief wird signiert...");
		@SuppressWarnings("unchecked")
		List<ServiceBean> signedBeans = (List<ServiceBean>) signDialog.showDialog();
		return signedBeans != null ? signedBeans : Collections.<ServiceBean>emptyList();
	}


	/**
	 * Die Sperre auf den Postausgang aufheben.
	 */
	private void unlockOubx() {
		// Clears ^KIMMLOCK("OUBX") when a connection and uci exist; otherwise nothing happens and
		// oubxLockHeld keeps its value. It runs on the event thread, the logout thread and the
		// shutdown hook.
		EVAConnector evaConnector = KIM.evaConnector;
		String uci = KIM.uci;
		if (evaConnector != null) {
			if (evaConnector.getEVADirect() != null) {
				if (uci != null && !uci.isEmpty()) {
					try {
						KIM.logger.log(Level.FINE, "Die Sperre auf den Postausgang wird freigegeben");
						String cmd = "S ^KIMMLOCK(\"OUBX\")=\"\"";
						evaConnector.executeCommandWithoutStringTranslation(uci, cmd);
						oubxLockHeld = false;
					} catch (MumpsExecuteException | RemoteException e) {
						KIM.logger.log(Level.WARNING, "Fehler bei der Freigabe der Sperre auf den Postausgang", e);
					}

				}

			}

		}

	}

	/**
	 * Den Postausgang sperren.
	 * 
	 * Der Erfolg der Aktion wird als Boolean zurueckgegeben.
	 * 
	 */
	private boolean lockOubx() {
		// Asks MAILLOCK for the outbox lock with the uci, EIO and random id of this client. "0 ok"
		// succeeds; "1 gesperrt" fails and shows "gesperrt". A trimmed reply shorter than 2
		// characters is handled like a database error. Failure shows a dialog; success sets
		// oubxLockHeld.
		boolean lockSuccess = true;
		EVAConnector evaConnector = KIM.evaConnector;
		String uci = KIM.uci;
		String result = "Fehler beim Aufruf einer Datenbankfunktion";
		String retVal = "2 ";
		String errMsg = "Die Sperre auf den Postausgang konnte nicht gesetzt werden";

		try {
			KIM.logger.log(Level.FINE, "Die Sperre auf den Postausgang wird gesetzt");
			String cmd = "W $$MAILLOCK^KVCONNER(\"" + uci + "\",\"OUBX\"," + KIM.evaClient.getEIO() + "," + KIM.evaClient.getEvaRandomID() + ",1)";
			retVal = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
			// Erfolg beginnt mit "0 ", ab Position 2 folgt die Meldung
			if (retVal.length() < 2)
				throw new MumpsExecuteException(cmd);
			result = retVal.substring(2, retVal.length());
			if (!retVal.startsWith("0 ")) {
				lockSuccess = false;
				KIM.logger.log(Level.INFO, errMsg + ": " + result);
			}
		} catch (MumpsExecuteException | RemoteException e) {
			lockSuccess = false;
			result = errMsg + ", Fehler beim Datenbankzugriff: " + result;
			KIM.logger.log(Level.WARNING, result, e);
		}

		if (!lockSuccess) {
			OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName, "Postausgang", result);
		} else {
			oubxLockHeld = true;
		}

		return lockSuccess;

	}

	/**
	 * Alle selektierten Beans des gewuenschten Services im Ausgang in eine Liste
	 * einsammeln, wenn alle gesendet / abgearbeitet werden sollen, dann alle
	 * Beans des gewuenschten Services in eine Liste sammeln
	 * 
	 * 
	 * @return selectedBeans
	 */
	private List<ServiceBean> collectSelectedBeans(String actionCommandKey) {
		// Rows are taken in view order, so sending follows the visible sort and filter.
		List<ServiceBean> selectedBeans = new ArrayList<ServiceBean>();
		int[] selectedRowsView = currentTable.getSelectedRows();
		AbstractBean selectedBean;

		// Send-all, or no selection, scans every visible row: send-all takes every ServiceBean,
		// service entries only their type. Without a selection "Senden" matches no branch here, so
		// it collects nothing.
		if (selectedRowsView.length < 1 || actionCommandKey.equals("Alle Nachrichten senden")) {
			for (int rowView = 0; rowView < currentTable.getRowCount(); rowView++) {
				selectedBean = getBean(currentTable, currentTableModel, rowView);
				if (selectedBean instanceof ServiceBean) {
					ServiceBean bean = (ServiceBean) selectedBean;
					Service service = bean.getServiceType();
					if (actionCommandKey.equals("Alle Nachrichten senden")) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("eArztbriefe senden") && service.equals(Service.eArztbrief)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("DALE-UV-Berichte senden") && service.equals(Service.DaleUV)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("eDMP-Dokumentationen senden") && service.equals(Service.eDMP)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("eNachrichten senden") && service.equals(Service.eNachricht)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("1ClickAbrechnungen senden") && service.equals(Service.OneClick)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("1ClickHybridDRG senden") && service.equals(Service.HDRG)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("QSPB-Dokumentationen senden") && service.equals(Service.QSPB)) {
						selectedBeans.add(bean);
					}
				}
			}
		} else {
			// With a selection only the selected rows are checked, and "Senden" takes all of them.
			for (int selectedRowView : selectedRowsView) {
				selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
				if (selectedBean instanceof ServiceBean) {
					ServiceBean bean = (ServiceBean) selectedBean;

					Service service = bean.getServiceType();
					if (actionCommandKey.equals("Senden")) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("eArztbriefe senden") && service.equals(Service.eArztbrief)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("DALE-UV-Berichte senden") && service.equals(Service.DaleUV)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("eDMP-Dokumentationen senden") && service.equals(Service.eDMP)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("eNachrichten senden") && service.equals(Service.eNachricht)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("1ClickAbrechnungen senden") && service.equals(Service.OneClick)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("1ClickHybridDRG senden") && service.equals(Service.HDRG)) {
						selectedBeans.add(bean);
					} else if (actionCommandKey.equals("QSPB-Dokumentationen senden") && service.equals(Service.QSPB)) {
						selectedBeans.add(bean);
					}

				}
			}
		}
		return selectedBeans;
	}

  /**
   * Validates, optionally signs and sends the beans, either through a server job or through
   * SendMessageWorker; after a direct send it updates the outbox view and bills sent eArztbriefe.
   * The list passed in is changed in place.
   */
  private void sendBeans(List<ServiceBean> beansToSend)
  {
    /* Beans ohne Empfänger oder mit nicht lesbaren Anhängen werden aus der Beanliste herausgenommen und eine Meldung darüber ausgegeben */
    List<ServiceBean> defectBeans = new ArrayList<>();
    // Beans without recipients or with an unreadable document file count as defective; the
    // IOException only carries the log text.
    for (ServiceBean serviceBean : beansToSend) {
      try {
        if(serviceBean.getRecipients().isEmpty()) {
          // keine Empfänger vorhanden
          throw new IOException("Die Nachricht mit der Mail-ID " + serviceBean.getID() + " ist defekt, kein Empf\u00e4nger");
        }
        for (AbstractBean.Document document : serviceBean.getDocuments()) {
          if(!document.getFile().canRead()) {
            // Anhang nicht lesbar
            throw new IOException("Die Nachricht mit der Mail-ID " + serviceBean.getID() + " ist defekt, keine Anh\u00e4nge");
          }
        }
      }
      catch(IOException e) {
        defectBeans.add(serviceBean);
        KIM.logger.log(Level.INFO, "Senden von Nachrichten: " + e.getLocalizedMessage());
      }
    }
    // die defekten Beans herausfiltern
    beansToSend.removeAll(defectBeans);
    int defectBeanNum = defectBeans.size();
    if (defectBeanNum > 0) {
      String answer =
          JnaDialog.getInstance(KIM.evaClient).showDialog(this, null, KIM.pluginName, "Nachrichten senden",
              "<html>Es " + (defectBeanNum > 1 ? "sind " : "ist ") + defectBeanNum + " ung\u00fcltige Nachricht"
                  + (defectBeanNum > 1 ? "en" : "") + " vorhanden.<br>Diese wurde" + (defectBeanNum > 1 ? "n" : "")
                  + " aus der Auswahl entfernt.<br><br>M\u00f6chten Sie mit dem Versenden fortfahren?</html>", "2", false, null);
      // Answer "2" continues without the defective beans; any other answer stops.
      if (!answer.equals("2"))
        return;
    }
    if (beansToSend.isEmpty()) {
      OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
          KIM.pluginName, "Nachrichten senden",
          "<html>Es sind keine Nachrichten zum Versenden vorhanden.</html>");
      return;
    }
    // Messages, die noch nicht signiert wurden, erkennen und den User darüber informieren
    List<ServiceBean> unsignedBeans = SignUtilities.checkForUnsigned(beansToSend);
    int unsignedNum = unsignedBeans.size();
    if (unsignedNum > 0) {
      String answer =
          JnaDialog.getInstance(KIM.evaClient)
              .showDialog(this, null, KIM.pluginName, "EVA eArztbrief senden",
                  "<html><p class=\"d1\">Bitte best\u00e4tigen Sie:</p><div class=\"dmsg\">Ihre Auswahl enth\u00e4lt "
                  + (unsignedNum == 1 ? "einen" : unsignedNum) + " unsignierte" + (unsignedNum == 1 ? "n" : "")
                  + " eArztbrief" + (unsignedNum > 1 ? "e" : "")
                  + ".<br><br>Durch die Verwendung einer <b>qualifizierten, elektronischen Signatur (QES)</b><br>wird eine rechtsverbindliche Unterschrift an "
                  + (unsignedNum > 1 ? "die eArztbriefe" : "den eArztbrief")
                  + " angef\u00fcgt und somit<br>f\u00fcr den Empf\u00e4nger eine eindeutige Identifikation des Absenders erm\u00f6glicht.<br><br>M\u00f6chten Sie "
                  + (unsignedNum > 1 ? "die eArztbriefe" : "den eArztbrief")
                  + " vor dem Versenden mit einer QES versehen?</div></html>",
              "2", true, null);
      // "0" cancels, "2" signs first, any other answer sends the beans unsigned.
      if (answer.equals("0"))
        return;
      if (answer.equals("2")) {
        // Beans that could not be signed are dropped, leaving signed eArztbriefe and other beans.
        List<ServiceBean> signedBeans = signBeans(unsignedBeans, false);
        if (!signedBeans.isEmpty()) {
          // Liste der unsignierten bereinigen um die signierten!
          unsignedBeans.removeAll(signedBeans);
        }
        // Liste für das Senden anpassen: die Messages, die nicht signiert wurden, aus der Senden-Liste entfernen
        beansToSend.removeAll(unsignedBeans);
        if (beansToSend.isEmpty()) {
          OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
              KIM.pluginName, "Nachrichten senden",
              "<html>Es sind keine signierten Nachrichten zum Versenden vorhanden.</html>");
          return;
        }
      }
    }


    String uci = KIM.uci;
    // Filled by the listener from SEND_MESSAGE_ERROR events, bean id as old and exception as new
    // value; a TreeMap lists errors by ascending id.
    Map<Long, MessagingException> unsendedBeansExceptions = new TreeMap<>();

    // Liste aller IDs für Beans die beim Senden erfolgreich übertragen wurden
    List<String> sendedBeanIDs = Collections.synchronizedList(new LinkedList<String>());

    PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (Objects.equals(evt.getPropertyName(), "SEND_MESSAGE_ERROR")) {
          Object oldValueObject = evt.getOldValue();
          if (oldValueObject instanceof Long) {
            long beanIdKey = (long)oldValueObject;
            Object newValueObject = evt.getNewValue();
            if (newValueObject instanceof MessagingException) {
              MessagingException messagingExceptionValue = (MessagingException)newValueObject;
              unsendedBeansExceptions.put(beanIdKey, messagingExceptionValue);
            }
          }
        }
      }
    };

    LoginContext loginContext = KIM.loginService != null ? KIM.loginService.getLoginContext() : null;
    String workplaceId = loginContext != null ? loginContext.getWorkplaceId() : "";
    String mandantId   = loginContext != null ? loginContext.getMandantId()   : "";
    String accountId   = loginContext != null ? loginContext.getAccountId()   : "";
    // The SMC-B check only writes to the log and does not stop sending.
    if (!workplaceId.isEmpty() && !mandantId.isEmpty() && !accountId.isEmpty()) {
      // Prüfung der SMC-B durchführen
      SmcbDialog smcbDialog = new SmcbDialog(KIM.evaClient, KIM.evaConnector, KIM.uci, KIM.logger);
      String cardResult = smcbDialog.getSmcbKIM(mandantId, workplaceId, accountId);
      if (cardResult == null) {
        KIM.logger.log(Level.WARNING, "Bei der Pr\u00fcfung der SMC-B ist die Antwort null");
      }
      else if (cardResult.isEmpty()) {
        KIM.logger.log(Level.WARNING, "Bei der Pr\u00fcfung der SMC-B ist die Antwort leer");
      }
      else {
        if (!cardResult.startsWith("0>>>>")) {
          String[] resultSplit = cardResult.split(">>");
          String errorMessage = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
          KIM.logger.log(Level.WARNING, errorMessage); // Fehler ins Log schreiben
        }
      }
    }
    else
      KIM.logger.log(Level.WARNING, "Die Daten zum Abfragen der SMC-B wurden nicht gefunden");

    boolean sendInBackground = false;
    try {
      String cmd = "W $G(^PRM(\"KVCONNECT\",\"SEND_IN_BACKGROUND\"))";
      String answer = KIM.evaConnector.executeCommand(uci, cmd);
      // "X" in SEND_IN_BACKGROUND hands the messages to the server instead of sending them from
      // here.
      sendInBackground = answer.equals("X");
    }
    catch (RemoteException | MumpsExecuteException ex) {
      KIM.logger.log(Level.WARNING, "Der Parameter zum Senden im Hintergrund konnte nicht gelesen werden");
    }
    if (sendInBackground) {
      // Die Nachrichten für das Senden durch EVA im Hintergrund übergeben
      String loginContextId = KIM.loginService.getLoginContext().getLoginContextId();
      if (loginContextId != null && !loginContextId.isEmpty()) {
        try {
          String cmd;
          String result;
          StringBuilder sbMailIdList = new StringBuilder();
          // Ids are joined with commas and passed to copyToFormmail as soon as the text exceeds
          // 1000 characters, then once more for the rest. With 6-digit ids the first call follows
          // 144 ids (1007 characters). A reply not starting with "0>>>>" stops after
          // evaluateResult showed it.
          for (ServiceBean bean : beansToSend) {
            // Die MailIDs zusammenbauen und die Funktion für das Senden über EVA aufrufen
            if (!sbMailIdList.isEmpty()) {
              sbMailIdList.append(",");
            }
            sbMailIdList.append(bean.getID());
            // Die Liste wird ab 1000 Zeichen schon vorab übergeben
            if (sbMailIdList.length() > 1000) {
              cmd = "W $$copyToFormmail^KIMUTIL(\"" + KIM.uci + "\",\"" + sbMailIdList.toString() + "\",\"" + loginContextId + "\")";
              result = KIM.evaConnector.executeCommand(uci, cmd);
              if (!evaluateResult("Nachrichten senden", result, true).startsWith("0>>>>"))
                return;
              // Neue Liste für das nächste copyToFormmail
              sbMailIdList = new StringBuilder();
            }
          }
          // Die restlichen MailIDs übergeben
          cmd = "W $$copyToFormmail^KIMUTIL(\"" + KIM.uci + "\",\"" + sbMailIdList.toString() + "\",\"" + loginContextId + "\")";
          result = KIM.evaConnector.executeCommand(uci, cmd);
          // Ergebnis auswerten
          if (!evaluateResult("Nachrichten senden", result, true).startsWith("0>>>>"))
            return;
        }
        catch (RemoteException | MumpsExecuteException ex) {
          String message = "Beim Aufruf der Funktion f\u00fcr das Senden ist ein Fehler aufgetreten";
          KIM.logger.log(Level.WARNING, message + ": " + ex.getMessage());
          // Eine Fehlermeldung ausgeben, dass es nicht funktioniert und stoppen!
          OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
              KIM.pluginName, "Nachrichten senden",
              "<html>" + message + "</html>");
        }
      }
      else {
        // Ohne LoginContextId kann nicht weitergemacht werden
        String message = "Fehler: Die KIM-Aufrufkontext-Id konnte nicht ermittelt werden";
        KIM.logger.log(Level.WARNING, message);
        // Eine Fehlermeldung ausgeben, dass es nicht funktioniert und stoppen!
        OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
            KIM.pluginName, "Nachrichten senden",
            "<html>" + message + "</html>");
      }
      // The background path ends here without touching the table or billing.
      return;
    }

    // Datenübertragung an einen Thread übergeben und bei einem längeren Sendevorgang einen Fortschritt anzeigen
    SwingWorker sendWorker = new SendMessageWorker(KIM.evaConnector, uci, KIM.loginService, beansToSend, sendedBeanIDs, propertyChangeListener, this, this);
    // The worker adds each sent id to sendedBeanIDs and reports errors to the listener; the dialog
    // returns its result string, where a leading "0" marks success and text from the third
    // character on is a message.
    ProgressDialog sendDialog = new ProgressDialog(KIM.evaClient, sendWorker, this, null, true,
        "2", true, KIM.pluginName, "Nachrichten senden",
        beansToSend.size() > 1 ?
            (beansToSend.size() + " Nachrichten werden gesendet...")
            : "1 Nachricht wird gesendet...");

    // Fortschrittanzeige starten durch aufrufen
    String retVal = (String) sendDialog.showDialog();

      StringBuilder errorMessages = new StringBuilder();
      if (!unsendedBeansExceptions.isEmpty()) {

        final JLabel prototypeLabel = new JLabel("<html>Beim Versenden der Nachricht mit der Mail-ID ist der folgende Fehler aufgetreten</html>");

        final int maxDIalogWidth = prototypeLabel.getFontMetrics(prototypeLabel.getFont()).stringWidth(prototypeLabel.getText());

        int errorMessageCount = 0;
        // Four errors are described in full; at the fifth the rest is counted: with 7 errors, 7 -
        // 5 + 1 = 3 gives "und 3 weitere Fehler".
        for (Map.Entry<Long, MessagingException> entry : unsendedBeansExceptions.entrySet()) {
          errorMessageCount++;
          // Nach 4 Fehlermeldungen nur noch die Anzahl der weiteren Fehler ausgeben
          if(errorMessageCount > 4) {
            int remainingErrorMessageCount = unsendedBeansExceptions.size()-errorMessageCount+1;
            errorMessages.append("<br><br>und ").append(remainingErrorMessageCount).append(" weitere")
                .append(remainingErrorMessageCount == 1 ? "r" : "")
                .append(" Fehler.");
            break;
          }
          long beanID = entry.getKey();
          MessagingException e = entry.getValue();
          errorMessages.append("<br><br>Beim Versenden der Nachricht mit der Mail-ID <b>").append(beanID)
              .append("</b> ist der folgende Fehler aufgetreten:<br>");
          errorMessages.append("Fehlermeldung vom KIM-Clientmodul: ");
          if(e.getMessage().isEmpty()) {
            errorMessages.append("Nicht vorhanden");
          } else {
            errorMessages.append("<br><p width=").append(maxDIalogWidth).append(" style=\"margin-left: 20px;\">'").append(e.getMessage()).append("'</p>");
          }
          Exception ex = e;
          // Walks the exception chain with getNextException and lists invalid, valid-unsent and
          // valid-sent addresses of each SendFailedException; only invalid addresses are
          // HTML-escaped.
          do {
            if (ex instanceof SendFailedException) {
              SendFailedException sfex = (SendFailedException) ex;

              Address[] invalid = sfex.getInvalidAddresses();
              if (invalid != null && invalid.length > 0) {
                errorMessages.append("<br>Ung\u00fcltige Empf\u00e4ngeradressen:<ul>");
                Arrays.stream(invalid).map(address -> AbstractBean.getInternetAddressString(address, true))
                    .forEach(string -> errorMessages.append("<li>").append(StringEscapeUtils.escapeHtml4(string)).append("</li>"));
                errorMessages.append("</ul>");
              }
              Address[] validUnsent = sfex.getValidUnsentAddresses();
              if (validUnsent != null && validUnsent.length > 0) {
                errorMessages.append("<br>Die Nachricht wurde <b>nicht</b> gesendet an:<ul>");
                Arrays.stream(validUnsent).map(address -> AbstractBean.getInternetAddressString(address, true))
                    .forEach(string -> errorMessages.append("<li>").append(string).append("</li>"));
                errorMessages.append("</ul>");
              }
              Address[] validSent = sfex.getValidSentAddresses();
              if (validSent != null && validSent.length > 0) {
                errorMessages.append("<br>Die Nachricht wurde <b>nur</b> gesendet an:<ul>");
                Arrays.stream(validSent).map(address -> AbstractBean.getInternetAddressString(address, true))
                    .forEach(string -> errorMessages.append("<li>").append(string).append("</li>"));
                errorMessages.append("</ul>");
              }
            }
            if (ex instanceof MessagingException) {
              ex = ((MessagingException) ex).getNextException();
            }
            else {
              ex = null;
            }
          } while (ex != null);
        }
      }
      // Overall failure: one dialog with the reply text, the collected errors and hints for known
      // error texts, then the total is invalidated and the first page reloaded; no billing runs.
      if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {
        String errorString = errorMessages.toString();
        StringBuilder sbMessage = new StringBuilder("Beim Versenden der ");
        sbMessage.append(beansToSend.size() > 1 ? "Nachrichten" : "Nachricht")
            .append(" ist ein Fehler aufgetreten.")
            .append(retVal != null && retVal.length() > 2 ? ":<br>" + retVal.substring(2) : "")
            .append(errorString.length() > 0 ? errorString : "");
        // Hinweise zu bekannten Fehlertexten ergänzen
        if (errorString.contains("ecipients")) {
          // "ecipients" matches both "Recipients" and "recipients".
          sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"no recipients\":<br>")
              .append("1. Die KIM-Adresse des Empf\u00e4ngers existiert nicht<br>")
              .append("2. Der Zugriff auf den Verzeichnisdienst funktioniert nicht");
        }
        if (errorString.contains("could not be signed")) {
          String userId = loginContext != null ? loginContext.getUserId() : "";
          sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"message could not be signed\":<br>")
              .append("1. Der Arbeitsplatz ").append(workplaceId)
              .append(" oder Mandant ").append(mandantId)
              .append(" hat keinen Zugriff auf die SMC-B ").append(!userId.isEmpty() ? userId : "")
              .append("<br>").append("2. Die Verbindung zur TI ist getrennt");
        }
        OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
          KIM.pluginName, "Nachrichten senden", "<html>" + sbMessage.toString() + "</html>");
        // Ordner neu lesen lassen
        folderMaxElementsMap.put(selectedFolder, -1); // -1 eintragen, um dann neu zu lesen
        reloadTable(null, null);
        return;
      }
      else {
        // A success reply of two characters or fewer ends here, before the table update and
        // billing.
        if (retVal.length() <= 2)
          return;
        contentViewer.resetView();
        dontHandleListSelectionEvents = true;
        // Sent rows are removed locally and the total reduced; if fewer ids came back than beans
        // were sent, the difference is reported as not sent.
        currentTableModel.removeAll(sendedBeanIDs);
        dontHandleListSelectionEvents = false;
        folderMaxElementsMap.put(selectedFolder, folderMaxElementsMap.get(selectedFolder) - sendedBeanIDs.size());
        setTableInfoLabel();
        if (sendedBeanIDs.size() < beansToSend.size()) {
          int errCount = beansToSend.size() - sendedBeanIDs.size();
          String errorString = errorMessages.toString();
          StringBuilder sbMessage = new StringBuilder("Beim Versenden der ");
          sbMessage.append(beansToSend.size() > 1 ? "Nachrichten" : "Nachricht")
              .append(" ist ein Fehler aufgetreten.<br>").append(errCount == 1 ?
                  "Eine Nachricht wurde" : errCount + " Nachrichten wurden")
              .append(" nicht gesendet.").append(errorString.length() > 0 ? errorString : "");
          // Hinweise zu bekannten Fehlertexten ergänzen
          if (errorString.contains("ecipients")) {
            sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"no recipients\":<br>")
                .append("1. Die KIM-Adresse des Empf\u00e4ngers existiert nicht<br>")
                .append("2. Der Zugriff auf den Verzeichnisdienst funktioniert nicht");
          }
          if (errorString.contains("could not be signed")) {
            String userId = loginContext != null ? loginContext.getUserId() : "";
            sbMessage.append("<br><br>M\u00f6gliche Ursachen des Fehlers \"message could not be signed\":<br>")
                .append("1. Der Arbeitsplatz ").append(workplaceId)
                .append(" oder Mandant ").append(mandantId)
                .append(" hat keinen Zugriff auf die SMC-B ").append(!userId.isEmpty() ? userId : "")
                .append("<br>").append("2. Die Verbindung zur TI ist getrennt");
          }
          OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
              KIM.pluginName, "Nachrichten senden", "<html>" + sbMessage.toString() + "</html>");
        }
      }
      // Automatische Abrechnung durchführen
          try {
            // Zuerst prüfen, ob eArztbriefe versendet wurden
            List<String> sendedArztBriefIDs = new ArrayList<>();
            // Billing first reads the stored type of each sent id and returns when no eArztbrief
            // was among them.
            for (String beanID : sendedBeanIDs) {
              if (beanID.isEmpty()) {
                continue;
              }
              String cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"type\"))";
              // Typ der Nachricht prüfen
              if (KIM.evaConnector.executeCommand(uci, cmd).equals(String.valueOf(Service.eArztbrief.getIdentifier())))
                sendedArztBriefIDs.add(beanID);
            }
            if (sendedArztBriefIDs.isEmpty())
              return;// Es wurde kein einziger eArztbrief versendet

            String msgPrefix1 = "Automatische Abrechnung Versand eArztbrief: ";

            // Die KBV-Prüfnummer für EABR muss gesetzt sein
            String cmd = "w $G(^KVDTPRM(\"ALLG\",\"ZNR\",\"EABR\"))";
            // Same check-number gate as when archiving received letters.
            if (!KIM.evaConnector.executeCommand(uci, cmd).startsWith("Y/63/")) {
              KIM.logger.log(Level.INFO, msgPrefix1 + "Abbruch, die KBV-Pr\u00fcfnummer ist nicht gesetzt");
              return;
            }

            // Jahreszahl+Quartal (als String) für die automatische Abrechnung ermitteln
            Calendar cal = Calendar.getInstance();
            cal.setTime(KIM.evaClient.getEVAConnector().getServerTime());
            String jjjjq = String.valueOf(cal.get(Calendar.YEAR))
                .concat(String.valueOf(cal.get(Calendar.MONTH) / 3 + 1));
            if (jjjjq.length() != 5) {
              KIM.logger.log(Level.WARNING, msgPrefix1 + "Abbruch, die Bestimmung des aktuellen Quartals ist fehlgeschlagen");
              return;
            }
            // Quartal in der Form Q/JJJJ für Log und Dialog
            String qjjjj = jjjjq.substring(4, 5) + "/" + jjjjq.substring(0, 4);

            // Parameter holen, welche Ziffer in die Funktion für die automatische Abrechnung übergeben werden soll
            cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"VERSAND\"))";
            String ziffer = KIM.evaConnector.executeCommand(uci, cmd);
            if (ziffer.isEmpty()) {
              KIM.logger.log(Level.WARNING, msgPrefix1 + "Abbruch, der Parameter f\u00fcr die Abrechnungsziffer ist nicht definiert");
              String msg = msgPrefix1 + "Der Parameter f\u00fcr die Abrechnungsziffer ist nicht definiert";
              cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\",\"\"," + Service.eArztbrief.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
              KIM.evaConnector.executeCommand(uci, cmd);
              return;
            }

            // Schritt 1:
            // Erstelle eine Liste aller Mail-IDs die abgerechnet werden sollen, sortiert nach AKZ und zugehöriger PNR
            Map<String, List<Map<String, String>>> akzMap = new HashMap<>();
            List<String> listOmittedPnr = new ArrayList<>();

            // Each sent eArztbrief is grouped under its akz with its patient number. Beans without
            // pnr or akz, with another fee schedule, HzV membership or an unknown patient are
            // skipped; the last three are also listed for the user.
            for (String beanID : sendedBeanIDs) {

              if (beanID.isEmpty())
                continue;

              cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"type\"))";
              // Typ der Nachricht prüfen
              String serviceType = KIM.evaConnector.executeCommand(uci, cmd);

              if (!serviceType.equals(String.valueOf(Service.eArztbrief.getIdentifier())))
                continue;

              String msgPrefix2 = msgPrefix1 + "Nachricht ID " + beanID + ": ";

              // Patientennummer ermitteln
              cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"pnr\"))";
              String pnr = KIM.evaConnector.executeCommand(uci, cmd);
              if (pnr.isEmpty()) {
                KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, es ist keine Patientennummer gesetzt");
                continue;
              }
              try {
                // Patientendaten holen
                EVAPatient evaPatient = KIM.evaConnector.getEVAPatient(uci, Long.parseLong(pnr));
                String go = evaPatient.getGO();
                if (go == null || (!go.equals("BMAE") && !go.equals("EGO"))) {
                  listOmittedPnr.add(pnr + " " + evaPatient.getNachname() + ", " + evaPatient.getVorname());
                  KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, Geb\u00fchrenordnung ist nicht BMAE und nicht EGO");
                  continue;
                }
                // Gehört Patient zu HZV?
                String hzvgo = KIM.evaConnector.executeCommand(uci, "W $$HZVGO^HZV(" + pnr + ",$$CONV^DATJUTIL($H,1))");
                if (hzvgo != null && !hzvgo.isEmpty()) {
                  listOmittedPnr.add(pnr + " " + evaPatient.getNachname() + ", " + evaPatient.getVorname());
                  KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, Patient ist HzV-Patient");
                  continue;
                }
              }
              catch (PatientNotExistentException | NumberFormatException ex) {
                listOmittedPnr.add("Keine Patientendaten zur Patientennummer " + pnr + " gefunden");
                KIM.logger.log(Level.INFO, msgPrefix2 + "Patientendaten zur Patientennummer " + pnr + " nicht gefunden");
                continue;
              }

              // Arztkennzeichen holen
              cmd = "w $G(^KIMMAIL(\"SENT\"," + beanID + ",\"doctor\"))";
              String akz = KIM.evaConnector.executeCommand(uci, cmd);
              if (akz.isEmpty()) {
                KIM.logger.log(Level.INFO, msgPrefix2 + "Wird ausgelassen, es ist kein Arztkennzeichen gesetzt");
                continue;
              }

              // Erstelle ein verschachteltes Objekt um dann über das AKZ -> die Patienten und dort zuweisende MailID abzulegen
              List<Map<String, String>> idPnrMapList = akzMap.get(akz);
              if (idPnrMapList == null) {
                idPnrMapList = new LinkedList<>();
                akzMap.put(akz, idPnrMapList);
              }
              Map<String, String> idPnrMap = new HashMap<>();
              idPnrMap.put(beanID, pnr);
              idPnrMapList.add(idPnrMap);
            }

            // Ermittle aktuelle Patienten-ID und lege die Ziffern je AKZ ab
            String currentPnr = KIM.evaClient.getPatientID() > 0 ? String.valueOf(KIM.evaClient.getPatientID()) : "0";
            LinkedList<String> befehle = new LinkedList<>();
            // akzMap is a HashMap, so the order of akz groups is not fixed. Consent is asked once
            // per quarter and akz; a refusal or a stored value other than "X" skips the whole
            // group.
            for (String akz : akzMap.keySet()) {
              String akzIndex = MumpsHelper.escapeQuotationMarks(akz);
              if (!KIM.evaConnector.existsNode(uci, "^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                  + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\",\"DIALOG\")")) {
                // Automatische Abrechnung für Quartal noch nicht abgefragt: User fragen
                cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                    + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\",\"DIALOG\")=$H";
                KIM.evaConnector.executeCommand(uci, cmd);
                cmd = "w $G(^PRM(\"AZ\",\"" + akzIndex + "\"))";
                String arzt = KIM.evaConnector.executeCommand(uci, cmd);
                // Nachfrage
                boolean confirmed = confirmAutozifSendDialog(qjjjj, akz, arzt, ziffer);
                // Eintrag vornehmen
                cmd = "s ^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                    + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\")=\"" + (confirmed ? "X" : "") + "\"";
                KIM.evaConnector.executeCommand(uci, cmd);
                // Log-Eintrag
                String msg = "Die Zustimmung f\u00fcr die automatische Abrechnung der Kostenpauschale f\u00fcr den Versand von eArztbriefen f\u00fcr das Quartal "
                    + qjjjj + " und das AKZ " + akz + " wurde " + (confirmed ? "gegeben" : "abgelehnt");
                cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"CONFIG\",\"\"," + Service.eArztbrief.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
                KIM.evaConnector.executeCommand(uci, cmd);
                if (!confirmed)
                  continue;
              }

              cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"ZIF\",\"AUTO\",\""
                  + jjjjq + "\",\"" + akzIndex + "\",\"VERSAND\"))";
              if (!KIM.evaConnector.executeCommand(uci, cmd).equals("X")) {
                KIM.logger.log(Level.INFO, msgPrefix1 + "Abbruch, die automatische Abrechnung f\u00fcr das Quartal "
                    + qjjjj + " und das AKZ " + akz + " ist per Einstellung abgeschaltet");
                continue;
              }
              for (Map<String, String> idPnrMap : akzMap.get(akz)) {
                for (String beanID : idPnrMap.keySet()) {
                  String msgPrefix2 = msgPrefix1 + "Nachricht ID " + beanID + ": ";
                  String pnr = idPnrMap.get(beanID);

                  // Ermittle evtl. vorhandene Scheinnummer
                  String scheinNr = "";
                  // A Schein number is fetched only when the server answers "1" to the VERSIO
                  // check; a failure leaves it empty.
                  if (Objects.equals(KIM.evaConnector.executeCommand(uci, "W $$CALL^VERSIO()>256"), "1")) {
                    try {
                      cmd = "W $$getBrScheinNr^KVCONNEP(" + beanID + ")";
                      scheinNr = KIM.evaConnector.executeCommand(uci, cmd);
                    }
                    catch (RemoteException | MumpsExecuteException e) {
                      KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
                    }
                  }

                  // Ablage der Leistung protokollieren
                  String msg = "Ablage der Ziffer " + ziffer + ", PNR " + pnr;
                  KIM.logger.log(Level.INFO, msgPrefix2 + msg);
                  cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + Service.eArztbrief.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
                  KIM.evaConnector.executeCommand(uci, cmd);

                  // Terminal-Befehle für die Ablage zusammenstellen
                  if (!pnr.equals(currentPnr)) {
                    // P is only emitted when the patient changes, tracked across all groups. Two
                    // letters for patient 4711, code Z1, akz AB and no Schein number give "P
                    // 4711", "Q Z1AB", "Q Z1AB", then "KIM"; with Schein number 7 the command
                    // reads "Q =7-Z1AB".
                    befehle.add("P " + pnr);
                  }
                  currentPnr = pnr;
                  String qBefehl = "Q " + (scheinNr.isBlank() ? "" : "=" + scheinNr + "-") + ziffer;
                  if (akz != null && !akz.isBlank()) {
                    qBefehl += akz.replaceAll("\"", "\"\""); // Evtl. " escapen
                  }
                  befehle.add(qBefehl);
                }
              }
            }
            // Patients skipped for fee schedule, HzV or missing data are listed in a single
            // dialog.
            if (!listOmittedPnr.isEmpty()) {
              StringBuilder sbOmittedPnr = new StringBuilder("<html>Zu einigen Patienten werden keine Ziffern abgelegt, da keine der<br>Geb\u00fchrenordnungen BMAE oder EGO angewendet werden.<br>Diese Patienten sind:");
              for (String patientString : listOmittedPnr) {
                sbOmittedPnr.append("<br>").append(patientString);
              }
              sbOmittedPnr.append("</html>");
              OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
                  KIM.pluginName, "Nachrichten senden", sbOmittedPnr.toString());
            }
            // Befehle im Terminal ausführen lassen
            if (!befehle.isEmpty()) {
              // "KIM" goes last and all commands run in the terminal in one call.
              befehle.add("KIM");
              KIM.evaClient.executeInTerminal(uci, true, befehle.toArray(String[]::new));
            }
          }
          catch (RemoteException | MumpsExecuteException e) {
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
          }
  }

    /**
     * Ermittelt aus dem Ergebnis eines Funktionsaufrufs die Fehlermeldung und
     * zeigt diese ggf. an.
     *
     * @param subtitle Überschrift des Pop-Up-Fensters
     * @param result Ergebnis des Funktionsaufrufs (String)
     * @param displayErrorDialog wenn false, wird nur ein entsprechender String
     * zurückgegeben, aber kein Pop-up-Fenster angezeigt
     *
     * @return Fehlermeldung oder das unveränderte Ergebnis, wenn kein Fehler
     */
    private String evaluateResult(String subtitle, String result, boolean displayErrorDialog) {

        // Null gives "-1>>" plus a message, fewer than 5 characters "-2>>" plus a message, an
        // error reply its second ">>" field alone, and success the reply unchanged. Callers test
        // for "0>>>>", which every error return fails. "1>>Keine Berechtigung" returns "Keine
        // Berechtigung".
        if (result == null) {

            String message = "Beim Aufruf der Funktion '" + subtitle + "' kam kein Ergebnis zurück";

            KIM.logger.log(Level.WARNING, message);

            if (displayErrorDialog) {
                OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1,
                        KIM.pluginName, subtitle, "<html>" + message + "</html>");
            }

            return "-1>>" + message;

        } else if (result.length() < 5) {

            String message = "Beim Aufruf der Funktion '" + subtitle + "' kam ein unerwartetes Ergebnis zurück: "
                    + result;

            KIM.logger.log(Level.WARNING, message);

            if (displayErrorDialog) {
                OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName,
                        subtitle, "<html>" + message + "</html>");
            }

            return "-2>>" + message;
        }

        if (!result.startsWith("0>>>>")) {

            String[] resultSplit = result.split(">>");

            String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];

            KIM.logger.log(Level.WARNING, message);

            if (displayErrorDialog) {
                OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName,
                        subtitle, "<html>" + message + "</html>");
            }

            return message;
        }

        return result;
    }

    /**
     * Ausgewählte Nachricht(en) im aktuellen Ordner löschen; im Papierkorb
     * werden sie nach Rückfrage dauerhaft gelöscht.
     *
     */
    private void deleteBeans() {

        // Collects the selected ids, deletes them in batches in a worker behind a ProgressDialog,
        // reports ids the server did not confirm and removes the confirmed rows.
        int selectedRowCount = currentTable.getSelectedRowCount();

        if (selectedRowCount < 1) {
            return;
        }

        int[] selectedRowsView = currentTable.getSelectedRows();

        if (selectedFolder.equals("TRSH")) {

            // In the trash, an eArztbrief deleted from the inbox, not an Eingangsbestaetigung and
            // never archived blocks the whole permanent deletion.
            boolean unarchivedSelected = false;

            for (int selectedRowView : selectedRowsView) {

                AbstractBean bean = getBean(currentTable, currentTableModel, selectedRowView);
                if (bean != null && bean.getServiceType() == Service.eArztbrief
                        && !bean.getXKIMHeader().contains(";Eingangsbestaetigung;")
                        && Objects.equals(bean.getDeletedFrom(), "INBX")
                        && bean.getArchivedTimestamp() <= 0) {
                    unarchivedSelected = true;
                    break;
                }
            }

            if (unarchivedSelected) {

                EvaOkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0,
                        KIM.pluginName, "Nachrichten löschen",
                        "<html>"
                        + "Unter den ausgewählten Nachrichten befinden sich nicht archivierte eArztbriefe.<br>"
                        + "Diese dürfen erst dauerhaft gelöscht werden, nachdem sie archiviert wurden.<br>"
                        + "Bitte archivieren Sie diese eArztbriefe oder deselektieren Sie sie."
                        + "</html>");

                return;
            }

            String answer = JnaDialog.getInstance(KIM.evaClient).showDialog(this, null, KIM.pluginName,
                    "Nachrichten löschen",
                    "<html>"
                    + "<p class=\"d1\">Bitte bestätigen Sie:</p>"
                    + "<div class=\"dmsg\">"
                    + "Soll" + (selectedRowCount > 1 ? "en" : "")
                    + " die " + (selectedRowCount > 1 ? selectedRowCount + " " : "") + "ausgewählte"
                    + (selectedRowCount > 1 ? "n" : "") + " Nachricht" + (selectedRowCount > 1 ? "en" : "")
                    + " wirklich dauerhaft gelöscht werden?<br>"
                    + "Eine Wiederherstellung ist im Anschluss nicht mehr möglich."
                    + "</div>"
                    + "</html>", "1", false, null);

            // Only answer "2" confirms; "1" is the default passed to the dialog.
            if (!"2".equals(answer)) {
                return;
            }
        }

        List<Long> beanIdListToDelete = new LinkedList<>();

        for (int selectedRowView : selectedRowsView) {

            AbstractBean bean = getBean(currentTable, currentTableModel, selectedRowView);
            if (bean != null) {
                beanIdListToDelete.add(bean.getID());
            }
        }

        final List<String> deletedBeanIdList = Collections.synchronizedList(new LinkedList<String>());

        final EVAConnector evaConnector = KIM.evaConnector;
        final String uci = KIM.uci;
        final String evaRandomID = KIM.evaClient.getEvaRandomID();

        SwingWorker<String, Void> deleteWorker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception {

                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Löschen von Nachrichten");

                String result = "1";

                String cmd;

                StringBuilder beanIDsToDelete = new StringBuilder(1500);

                // Ids go to the server 150 at a time: the loop calls it only when the counter
                // reaches a multiple of 150 or the last id. With 320 ids the calls follow ids 150,
                // 300 and 320.
                int counter = 0;

                // IDs werden in Blöcken zu je 150 an die Datenbank übergeben
                for (long beanID : beanIdListToDelete) {

                    beanIDsToDelete.append(beanID).append(",");

                    counter++;
                    if (counter % 150 != 0 && counter < beanIdListToDelete.size()) {
                        continue;
                    }

                    if (isCancelled()) {
                        // A cancellation between batches stops with "2".
                        cancel(false);
                        result = "2";
                        break;
                    }

                    // Drops the trailing comma before the command is built.
                    if (beanIDsToDelete.length() > 0 && beanIDsToDelete.lastIndexOf(",") > 0) {
                        beanIDsToDelete.deleteCharAt(beanIDsToDelete.lastIndexOf(","));
                    }

                    KIM.logger.log(Level.INFO, "Lösche die Nachricht"
                            + (beanIDsToDelete.toString().split("\\,").length > 1 ? "en mit den Mail-IDs "
                                    : " mit der Mail-ID ")
                            + beanIDsToDelete.toString() + " im Ordner " + selectedFolder);

                    cmd = "W $$DELETE^KVCONNER(\"" + uci + "\",\""
                            + selectedFolder + "\",\"" + beanIDsToDelete.toString() + "\",\""
                            + evaRandomID + "\",1)";

                    // Emptied right after use so the next batch starts clean.
                    beanIDsToDelete.setLength(0);

                    try {

                        result = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();

                        // "0 12,15" adds 12 and 15 to the confirmed list; a reply not starting
                        // with "0" stops the remaining batches.
                        if (result.startsWith("0")) {
                            if (result.length() > 2) {
                                synchronized (deletedBeanIdList) {
                                    deletedBeanIdList.addAll(
                                            Arrays.asList(result.substring(2).split("\\,")));
                                }
                            }

                        } else {
                            break;
                        }

                    } catch (RemoteException e) {
                        KIM.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;

                    } catch (MumpsExecuteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;
                    }
                }

                firePropertyChange("PROGRESS", null, 100);

                return result;
            }

            @Override
            protected void done() {

                String retVal = "1";

                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KIM.logger.log(Level.INFO, "Abbruch beim Löschen von Nachrichen");
                    return;
                } catch (ExecutionException e) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Löschen von Nachrichen", e);
                    return;

                } finally {
                    // RESULT fires on every path; after an interruption its value stays "1".
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog deleteDialog = new ProgressDialog(KIM.evaClient, deleteWorker, this, null, false,
                "2", true, KIM.pluginName, "Nachrichten löschen", "Nachrichten werden gelöscht ...");

        String retVal = (String) deleteDialog.showDialog();

        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {

            // 5 selected and 3 confirmed give "Es wurden 2 Nachrichten nicht gelöscht", followed
            // by any text after the reply's first two characters.
            int numNotDeleted = beanIdListToDelete.size() - deletedBeanIdList.size();

            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName,
                    "Nachrichten löschen", "<html>"
                    + "Es wurde" + (numNotDeleted > 1 ? "n " + numNotDeleted + " Nachrichten nicht"
                            : (numNotDeleted < 1 ? " keine Nachricht" : " eine Nachricht nicht"))
                    + " gelöscht"
                    + (retVal != null && retVal.length() > 2 ? ":<br>" + retVal.substring(2) : "")
                    + "</html>");
        }

        // Only confirmed ids leave the view and the total, even after a partial failure.
        if (!deletedBeanIdList.isEmpty()) {

            contentViewer.resetView();

            dontHandleListSelectionEvents = true;
            currentTableModel.removeAll(deletedBeanIdList);
            dontHandleListSelectionEvents = false;

            folderMaxElementsMap.put(selectedFolder,
                    folderMaxElementsMap.get(selectedFolder) - deletedBeanIdList.size());

            setTableInfoLabel();
        }
    }

    /**
     * Gelöschte Nachricht(en) wiederherstellen.
     *
     */
    private void restoreBeans() {

        // Same batching and reporting as deleteBeans, with RESTORE instead of DELETE; restored
        // rows leave the trash view.
        int selectedRowCount = currentTable.getSelectedRowCount();

        if (selectedRowCount < 1) {
            return;
        }

        int[] selectedRowsView = currentTable.getSelectedRows();

        List<Long> beanIdListToRestore = new LinkedList<>();

        for (int selectedRowView : selectedRowsView) {

            AbstractBean bean = getBean(currentTable, currentTableModel, selectedRowView);
            if (bean != null) {
                beanIdListToRestore.add(bean.getID());
            }
        }

        final List<String> restoredBeanIdList = Collections.synchronizedList(new LinkedList<String>());

        final EVAConnector evaConnector = KIM.evaConnector;
        final String uci = KIM.uci;
        final String evaRandomID = KIM.evaClient.getEvaRandomID();

        SwingWorker<String, Void> restoreWorker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception {

                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Wiederherstellen der Nachrichten");

                String result = "1";
                String cmd;

                StringBuilder beanIDsToRestore = new StringBuilder(1500);

                int counter = 0;

                // IDs werden in Blöcken zu je 150 an die Datenbank übergeben
                for (long beanID : beanIdListToRestore) {

                    beanIDsToRestore.append(beanID).append(",");

                    counter++;
                    if (counter % 150 != 0 && counter < beanIdListToRestore.size()) {
                        continue;
                    }

                    if (isCancelled()) {
                        cancel(false);
                        result = "2";
                        break;
                    }

                    if (beanIDsToRestore.length() > 0 && beanIDsToRestore.lastIndexOf(",") > 0) {
                        beanIDsToRestore.deleteCharAt(beanIDsToRestore.lastIndexOf(","));
                    }

                    KIM.logger.log(Level.INFO, "Stelle die Nachricht"
                            + (beanIDsToRestore.toString().split("\\,").length > 1 ? "en mit den Mail-IDs "
                                    : " mit der Mail-ID ")
                            + beanIDsToRestore.toString() + " wieder her");

                    // RESTORE gets no folder argument, only the uci, ids and random id.
                    cmd = "W $$RESTORE^KVCONNER(\"" + uci + "\",\""
                            + beanIDsToRestore.toString() + "\",\""
                            + evaRandomID + "\",1)";

                    beanIDsToRestore.setLength(0);

                    try {

                        result = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();

                        if (result.startsWith("0")) {
                            if (result.length() > 2) {
                                synchronized (restoredBeanIdList) {
                                    restoredBeanIdList.addAll(
                                            Arrays.asList(result.substring(2).split("\\,")));
                                }
                            }

                        } else {
                            break;
                        }

                    } catch (RemoteException e) {
                        KIM.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;

                    } catch (MumpsExecuteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
                        result = "1 Fehler beim Aufruf einer Datenbankfunktion";
                        break;
                    }
                }

                firePropertyChange("PROGRESS", null, 100);

                return result;
            }

            @Override
            protected void done() {

                String retVal = "1";

                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KIM.logger.log(Level.INFO, "Abbruch beim Wiederherstellen von Nachrichen");
                    return;
                } catch (ExecutionException e) {
                    KIM.logger.log(Level.WARNING, "Fehler beim Wiederherstellen von Nachrichen", e);
                    return;
                } finally {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog restoreDialog = new ProgressDialog(KIM.evaClient, restoreWorker, this, null, false,
                "2", true, KIM.pluginName, "Nachrichten wiederherstellen",
                "Nachrichten werden wiederhergestellt ...");

        String retVal = (String) restoreDialog.showDialog();

        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {

            int numNotRestored = beanIdListToRestore.size() - restoredBeanIdList.size();

            OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 2, KIM.pluginName,
                    "Nachrichten wiederherstellen", "<html>"
                    + "Es wurde" + (numNotRestored > 1 ? "n " + numNotRestored + " Nachrichten nicht"
                            : (numNotRestored < 1 ? " keine Nachricht" : " eine Nachricht nicht"))
                    + " wiederhergestellt"
                    + (retVal != null && retVal.length() > 2 ? ":<br>" + retVal.substring(2) : "")
                    + "</html>");
        }

        if (!restoredBeanIdList.isEmpty()) {

            contentViewer.resetView();

            dontHandleListSelectionEvents = true;
            currentTableModel.removeAll(restoredBeanIdList);
            dontHandleListSelectionEvents = false;

            folderMaxElementsMap.put(selectedFolder,
                    folderMaxElementsMap.get(selectedFolder) - restoredBeanIdList.size());

            setTableInfoLabel();
        }
    }

    /**
     * Liste aller Postfach-Ordner anlegen.
     *
     * @return Ordnerliste
     */
    public DefaultListModel<String> createListModel() {

        // Order: inbox at 0, outbox at 1, one indented entry per outbox subfolder labelled with
        // its element [1], then sent and trash; two subfolders put sent at 4 and trash at 5. The
        // list listener reads indices through INDEX_FOLDER_MAP and INDEX_SUBFOLDER_MAP, so this
        // order has to match them. KIM.listOubxSubfolders must be non-null here.
        DefaultListModel<String> listModel = new DefaultListModel<>();

        int numberOubxFolders = KIM.listOubxSubfolders.size();

        listModel.add(0, AbstractBeanTableModel.FOLDER_NAME_MAP.get("INBX"));
        listModel.add(1, AbstractBeanTableModel.FOLDER_NAME_MAP.get("OUBX"));

        for (int i = 0; i < numberOubxFolders; i++) {
            listModel.add(2 + i, "  " + KIM.listOubxSubfolders.get(i)[1]);
        }

        listModel.add(2 + numberOubxFolders, AbstractBeanTableModel.FOLDER_NAME_MAP.get("SENT"));
        listModel.add(3 + numberOubxFolders, AbstractBeanTableModel.FOLDER_NAME_MAP.get("TRSH"));

        return listModel;
    }

    /**
     * Popup-Menu für die Nachrichtentabelle anlegen.
     *
     * @return Popup-Menu mit den Einträgen "Neu" und "Bearbeiten"
     */
    private JPopupMenu initPopupMenuNachricht() {

        // A new menu per call holding the shared new-message and edit actions, so it shows their
        // current enabled state.
        JPopupMenu popUpMenu = new JPopupMenu();

        JMenuItem itemNew = new JMenuItem(newMessageAction);
        JMenuItem itemEdit = new JMenuItem(editAction);

        popUpMenu.add(itemNew);
        popUpMenu.add(itemEdit);

        return popUpMenu;
    }

  private class LoginAction extends AbstractAction {

    public LoginAction() {
      putValue(AbstractAction.NAME, "Anmelden");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "An KIM anmelden");
    }

    /**
     * Demo mode with a stored user name and password logs on from the "autologon" preferences: the
     * stored fields, with the defaults shown, fill a LoginContext that a worker authenticates
     * behind a ProgressDialog.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
      // Wenn man schon angemeldet ist, können wir uns das Anmeldefenster sparen.
      if (!KIM.loginService.isLoggedIn()) {

        // set properties from stored credentials
        Preferences prefs = KIM.BASE_PREFS.node("autologon");
        if (KIM.evaClient.isDemoMode() && (prefs != null) && !prefs.get("UserName", "").isEmpty() && !prefs.get("Password", "").isEmpty()) {

          final LoginContext loginContext = new LoginContext();
          loginContext.setClientmodulIpAddress(prefs.get("ClientmodulIpAddress", ""));
          loginContext.setClientmodulSmtpPort(prefs.get("ClientmodulSmtpPort", "25"));
          loginContext.setClientmodulPop3Port(prefs.get("ClientmodulPop3Port", "995"));
          loginContext.setUserName(prefs.get("UserName", ""));
          loginContext.setMailserverDomain(prefs.get("MailserverDomain", ""));
          loginContext.setMailserverSmtpPort(prefs.get("MailserverSmtpPort", "465"));
          loginContext.setMailserverPop3Port(prefs.get("MailserverPop3Port", "995"));
          loginContext.setMandantId(prefs.get("MandantId", ""));
          loginContext.setClientSystemId(prefs.get("ClientSystemId", "EVA"));
          loginContext.setWorkplaceId(prefs.get("WorkplaceId", String.valueOf(KIM.evaClient.getEIO())));
          loginContext.setUserId(prefs.get("UserId", ""));
          loginContext.setKonnektorId(prefs.get("KonnektorId", ""));

          SwingWorker<Void, Void> loginWorker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
              // Authentication runs off the event thread.
              KIM.loginService.authenticate(loginContext, prefs.get("Password", "").toCharArray());

              return null;
            }

            @Override
            protected void done() {
              try {
                get();
              } catch (InterruptedException | CancellationException ex) {
                KIM.logger.log(Level.FINE, "Abbruch bei der Anmeldung am KIM-Clientmodul");
                return;
              } catch (ExecutionException e) {
                String message = e.getMessage();
                if (message != null && !message.isEmpty()) {
                  message = "Die Authentifizierung ist fehlgeschlagen.<br>"
                      + "Die Meldung vom KIM-Clientmodul lautet:<br><br>"
                      + "'<b>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</b>'";
                } else {
                  message = "Unbekannter Fehler";
                }
                KIM.logger.log(Level.WARNING, "Die automatische Anmeldung am KIM-Clientmodul ist fehlgeschlagen", e);
                firePropertyChange("RESULT", null, null);
                new OkDialog(KIM.evaClient).showDialog(MainPanel.this, null, JOptionPane.ERROR_MESSAGE, "Automatische Anmeldung am KIM-Clientmodul", "Die Anmeldung ist fehlgeschlagen", "<html> " + message + ".</html>");
                return;
              } finally {
                firePropertyChange("RESULT", null, null);
              }
            }
          };

          new ProgressDialog(KIM.evaClient, loginWorker, MainPanel.this, null, true, false, true, KIM.pluginName, "Automatische Anmeldung am KIM-Clientmodul", "Die Anmeldedaten werden geprüft...").showDialog();
        }

        // License gate: the login dialog is offered with a KIM license and no CoKom license, or
        // with a CoKom license (client check) plus the eArztbrief reception license; otherwise a
        // warning names what is missing.
        boolean kimLicenseActive = Lizenzverwaltung.isLicenseActive(KIM.evaClient, Lizenzverwaltung.License.KIM, true);
        boolean coKomLicenseActive = Lizenzverwaltung.isLicenseActive(KIM.evaConnector, KIM.uci, Lizenzverwaltung.License.KIM_COKOM, true, true);
        boolean coKomReceptionLicenseActive = Lizenzverwaltung.isLicenseActive(KIM.evaClient, Lizenzverwaltung.License.KIM_COKOM_EARZTBRIEF_EMPFANG, true);

        if ((!coKomLicenseActive && kimLicenseActive) || Lizenzverwaltung.isLicenseActive(KIM.evaClient, Lizenzverwaltung.License.KIM_COKOM, true) && coKomReceptionLicenseActive) {
          if (!KIM.loginService.isLoggedIn()) {
            LoginDialog loginDialog;
            // Shown again as long as it reports an invalid password, and skipped when autologon
            // already succeeded.
            do {
              loginDialog = new LoginDialog();
              loginDialog.showDialog(MainPanel.this);
            }
            while (loginDialog.isInvalidPassword());
          }
        } else if (coKomLicenseActive) {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, JOptionPane.INFORMATION_MESSAGE,
              "Lizenzwarnung", "eArztbrief-Empfang nicht in CoKom-KIM-Lizenz enthalten",
              "<html>Da der eArztbrief-Empfang nicht in der CoKom-KIM-Lizenz<br>enthalten ist, können Sie sich nicht anmelden.</html>");
        } else {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, JOptionPane.INFORMATION_MESSAGE,
              "Lizenzwarnung", "Keine KIM-Lizenz vorhanden",
              "<html>Sie müssen eine KIM-Lizenz erwerben, um<br>sich im KIM-Modul anmelden zu können.</html>");
        }
      }
    }

    /**
     * Field initializers run after the implicit super() call, before the constructor body uses
     * icon.
     */
    private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-locked");
  }

  private class ArchiveAction extends AbstractAction {

    public ArchiveAction() {
      putValue(AbstractAction.NAME, "Archivieren");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_V);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Den eArztbrief mit EVA Archiv archivieren");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      archiveBean();
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("abasoft", "evaarchiv");
  }

  private class SignAction extends AbstractAction {

    public SignAction() {
      putValue(AbstractAction.NAME, "Signieren");
      setEnabled(false);

      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_I);

      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Signiert ausgewählte Nachrichen");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Signing only happens in the outbox and only after the outbox lock is taken.
      if (!MainPanel.this.selectedFolder.equals("OUBX") || !lockOubx()) {
        return;
      }

      int[] selectedRowsView = currentTable.getSelectedRows();

      List<ServiceBean> beansToSign = new ArrayList<>();

      // If nothing is selected, sign all beans found in the actual display order
      if (selectedRowsView.length < 1) {
        for (int row = 0; row < MainPanel.this.currentTable.getRowCount(); row++) {
          final AbstractBean bean = MainPanel.this.getBean(currentTable, currentTableModel, row);

          if (bean instanceof ServiceBean serviceBean) {
            beansToSign.add(serviceBean);
          }
        }
      }
      // else collect selected beans
      else {
        for (int selectedRowView : selectedRowsView) {
          final AbstractBean selectedBean = MainPanel.this.getBean(currentTable, currentTableModel, selectedRowView);

          if (selectedBean instanceof ServiceBean serviceBean) {
            beansToSign.add(serviceBean);
          }
        }
      }

      // "X" in the BACKGROUND parameter makes signBeans hand the work to a server job; a read
      // error keeps signing in the foreground.
      boolean backgroundParam = false;

      try {
        String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"EABR\",\"BACKGROUND\"))";

        String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);

        backgroundParam = "X".equals(result);
      } catch (RemoteException | MumpsExecuteException e) {
        KIM.logger.log(Level.WARNING, "Fehler beim Lesen des Parameters für die Signatur im Hintergrund");
      }

      var signedBeans = signBeans(beansToSign, backgroundParam);

      // If at least one bean got signed, we update the table and notify the other clients
      if (!signedBeans.isEmpty()) {
        int row;
        StringBuilder signedBeanIDs = new StringBuilder(100);
        String id;

        // Refresh the table rows of the signed beans and collect their IDs
        for (var signedBean : signedBeans) {
          id = String.valueOf(signedBean.getID());
          row = currentTableModel.getRowForID(id);
          if (row > -1)
            MainPanel.this.currentTableModel.fireTableRowsUpdated(row, row);

          if (signedBeanIDs.length() > 0)
            signedBeanIDs.append(",");
          signedBeanIDs.append(id);
        }

        EVAConnector evaConnector = KIM.evaConnector;

        if (evaConnector != null && evaConnector.getEVADirect() != null) {
          try {
            // Broadcast with this client's random id, so updateTableView here skips it for the
            // visible outbox while other instances reload.
            evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE OUBX " + KIM.evaClient.getEvaRandomID() + " UPDATE " + signedBeanIDs.toString());
          } catch (RemoteException ex) {
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
          }
        }
      }
      // The lock is released whether or not anything was signed, and actions are recomputed for
      // the new signatures.
      MainPanel.this.unlockOubx();

      toggleActions(true);
    }
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-sign");
  }

  private class ReceiveAction extends AbstractAction {

    public ReceiveAction() {
      super("Nachrichten abrufen");

      setEnabled(false);
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Nachrichten jetzt empfangen");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Does nothing while a poll runs. Otherwise the scheduled task is cancelled and a new one
      // starts at once with the same interval; without a task, i.e. logged out, nothing happens.
      if (POP3PollingRoutine.runLock.isLocked()) {
        return;
      }

      if (MainPanel.this.pop3PollingRoutineHandle != null) {
        MainPanel.this.pop3PollingRoutineHandle.cancel(true);
        startPop3PollingRoutine(0);
      }
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-receive");
  }

  private class SendAction extends AbstractAction {

    private final String actionCommandKey;

    /**
     * The command key doubles as action name and selects the beans in collectSelectedBeans; a
     * mnemonic of 0 or less is not set.
     */
    public SendAction(String actionCommandKey, String description, ImageIcon icon, int mnemonicKey) {
      super(actionCommandKey);

      this.actionCommandKey = actionCommandKey;

      setEnabled(false);
      if (mnemonicKey > 0)
        putValue(AbstractAction.MNEMONIC_KEY, mnemonicKey);
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
      putValue(AbstractAction.SHORT_DESCRIPTION, description);
      putValue(AbstractAction.ACTION_COMMAND_KEY, actionCommandKey);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Sending happens only from the outbox and while holding its lock, which is released
      // afterwards.
      if (!MainPanel.this.selectedFolder.equals("OUBX") || !lockOubx())
        return;

      List<ServiceBean> beansToSend = MainPanel.this.collectSelectedBeans(actionCommandKey);

      MainPanel.this.sendBeans(beansToSend);

      MainPanel.this.unlockOubx();
    }
  }

  private class DeleteAction extends AbstractActions.AbstractDeleteAction {

    public DeleteAction() {
      setEnabled(false);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Löscht ausgewählte Nachrichten");
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
      // Only outbox deletions take the lock.
      if (MainPanel.this.selectedFolder.equals("OUBX") && !lockOubx()) {
        return;
      }
      deleteBeans();
      if (MainPanel.this.selectedFolder.equals("OUBX")) {
        MainPanel.this.unlockOubx();
      }
    }
  }

  /**
   * Forces the reload of the table contents of the currently selected folder
   */
  public class ReloadAction extends AbstractAction {
    public ReloadAction() {
      putValue(AbstractAction.NAME, "Neu laden");
      putValue(AbstractAction.SHORT_DESCRIPTION, "Lädt die Daten aus der Datenbank neu");
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Invalidates the cached total so the label re-reads it, then reloads the first page keeping
      // the selected id.
      MainPanel.this.folderMaxElementsMap.put(MainPanel.this.selectedFolder, -1);
      MainPanel.this.reloadTable(null, getSelectedBeanID(currentTable, currentTableModel));
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("status", "task-recurring");
  }

  public class NachrichtAction extends AbstractAction {
    public NachrichtAction() {
      putValue(AbstractAction.NAME, "Nachrichten");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Öffnet ein Menü zu Nachrichten");
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Builds a fresh popup on each press and shows it under the button; only a JButton as event
      // source opens it.
      Object source = evt.getSource();
      if (source instanceof JButton btn) {
        btn.setComponentPopupMenu(initPopupMenuNachricht());
        btn.getComponentPopupMenu().show(btn, 0, (btn.getY() + btn.getHeight()));
      }
    }

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-flag");
  }

  public class NewMessageAction extends AbstractAction {

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-message-new");
    private final Service serviceType;

    /**
     * A null type is labelled "Neue Nachricht"; the type is stored and set on each new bean.
     */
    public NewMessageAction(Service serviceType) {

      if (null == serviceType)
        putValue(AbstractAction.NAME, "Neue Nachricht");
      else {
        switch (serviceType) {
          case eNachricht:
            putValue(AbstractAction.NAME, "Neue eNachricht");
            break;
          case eRezeptKommunikation:
            putValue(AbstractAction.NAME, "Neue eRezept-Nachricht");
            break;
          default:
            putValue(AbstractAction.NAME, "Neue Nachricht");
        }
      }

      setEnabled(false);
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
      putValue(AbstractAction.SHORT_DESCRIPTION, "Eine neue Nachricht erstellen");
      putValue(AbstractAction.SMALL_ICON, icon);
      putValue(AbstractAction.LARGE_ICON_KEY, icon);

      this.serviceType = serviceType;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // configure new bean instance
      AbstractBean serviceBean = new ServiceBean();

      // Without a login context or own address a warning is shown and no dialog opens.
      LoginContext loginContext = KIM.loginService.getLoginContext();

      if (loginContext == null) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Neue Nachricht erstellen", "Der Aufrufkontext konnte nicht bestimmt werden.");
        return;
      }

      String senderAddress = loginContext.getUserName();
      if (senderAddress == null || senderAddress.isEmpty()) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Neue Nachricht erstellen", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
        return;
      }

      boolean suppressNachrichtMDN;
      try {
        serviceBean.setSender(new InternetAddress(senderAddress, true));

        // A read receipt is requested unless the ENR REQUEST parameter is empty; if it cannot be
        // read a receipt is requested.
        suppressNachrichtMDN = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"KVCONNECT\",\"MDN\",\"ENR\",\"REQUEST\"))").trim().isEmpty();
      } catch (AddressException ex) {
        String message = "Fehler beim Verarbeiten der eigenen KIM-Mailadresse: " + ex.getMessage();
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Neue Nachricht erstellen", message);
        KIM.logger.log(Level.SEVERE, null, ex);
        return;
      } catch (RemoteException | MumpsExecuteException ex) {
        String message = "Fehler beim Lesen aus der Datenbank: Voreinstellung" + " zur Empfangsbestätigung nicht gefunden.";
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, KIM.pluginName, "Lesen aus der Datenbank", message);
        KIM.logger.log(Level.SEVERE, message, ex);
        suppressNachrichtMDN = false;
      }

      serviceBean.setServiceType(serviceType);
      ((ServiceBean) serviceBean).setMdnRequested(!suppressNachrichtMDN);

      String accountId = loginContext.getAccountId();

      // show message window
      MessageDialog messageDialog = new MessageDialog("Neue eNachricht", serviceBean, senderAddress, accountId,
          KIM.eNachrichtAttachments.stream().map(Path::toFile).collect(Collectors.toCollection(ArrayList::new)));
      Long beanId = messageDialog.initComponents();
      // A non-null id means the message was saved: the total is invalidated, the table reloads
      // selecting it, and it is sent directly if the user chose to.
      if (beanId != null) {

        // force reload of folders display
        MainPanel.this.folderMaxElementsMap.put(MainPanel.this.selectedFolder, -1);

        MainPanel.this.reloadTable(null, String.valueOf(beanId));

        if (messageDialog.isToBeSent()) {
          List<ServiceBean> beansToSend = new ArrayList<>();
          beansToSend.add((ServiceBean) serviceBean);

          MainPanel.this.sendBeans(beansToSend);
        }
      }

      // Attachments queued in KIM.eNachrichtAttachments were offered to the dialog; the queue is
      // emptied whether or not the message was saved.
      KIM.eNachrichtAttachments.clear();
    }
  }

    public class ReplyAction extends AbstractAction {

        private final ImageIcon icon;
        private final boolean replyToAll;

        public ReplyAction(boolean replyToAll) {
            super();
            this.replyToAll = replyToAll;
            if (!replyToAll) {
                this.icon = Icons.getSmallImageIcon("actions", "mail-reply-sender");
                putValue(Action.NAME, "Antworten");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
                putValue(Action.SHORT_DESCRIPTION, "An den Sender der ausgewählten Nachricht antworten");
            } else {
                this.icon = Icons.getSmallImageIcon("actions", "mail-reply-all");
                putValue(Action.NAME, "Allen antworten");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
                putValue(Action.SHORT_DESCRIPTION, "An den Sender und an alle Empfänger der ausgewählten Nachricht antworten");
            }
            setEnabled(false);
            putValue(Action.SMALL_ICON, this.icon);
            putValue(Action.LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Only MessageBeans in the inbox can be answered.
            AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
            if (selectedBean == null || !selectedFolder.equals("INBX")) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Es wurde keine Nachricht aus dem Posteingang ausgewählt.");
                return;
            }
            if (!(selectedBean instanceof MessageBean)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Die Dateien zur ausgewählten Nachricht können nicht gefunden werden.");
                return;
            }
            AbstractBean serviceBean = new ServiceBean();
            // the service type of the original message decides the service type of the reply
            Service origServiceType = selectedBean.getServiceType();
            // eRezeptKommunikation replies keep that type, all others become eNachricht.
            if (origServiceType.equals(Service.eRezeptKommunikation)) {
                serviceBean.setServiceType(Service.eRezeptKommunikation);
            } else {
                // default service type
                serviceBean.setServiceType(Service.eNachricht);
            }
            // the recipient is always the sender of the original message
            InternetAddress senderOrigMessage = selectedBean.getSender();
            if (senderOrigMessage == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Der Absender der ausgewählten Nachricht konnte nicht bestimmt werden.");
                return;
            }
            serviceBean.addRecipient(senderOrigMessage);
            List<InternetAddress> listRecipients = selectedBean.getRecipients();
            if (replyToAll) {
                // when replying to all, the original recipients and cc recipients are added as well
                if (listRecipients != null) {
                    for (InternetAddress recipient : listRecipients) {
                        serviceBean.addRecipient(recipient);
                    }
                }
                List<InternetAddress> listRecipientsCc = selectedBean.getRecipientsCc();
                if (listRecipientsCc != null) {
                    for (InternetAddress recipient : listRecipientsCc) {
                        serviceBean.addRecipient(recipient);
                    }
                }
            }
            // add message ID of the original message to be replied
            String originalMessageId = ((MessageBean) selectedBean).getMsgID();
            serviceBean.setInReplyTo(originalMessageId);
            
            String subject = selectedBean.getSubject();
            if (subject != null && !subject.isEmpty()) {
                serviceBean.setSubject("AW: " + subject);
            } else {
                serviceBean.setSubject("AW:");
            }

            // the sender of the reply is always the user, able to read the original message
            LoginContext loginContext = KIM.loginService.getLoginContext();
            if (loginContext == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Der Aufrufkontext konnte nicht bestimmt werden.");
                return;
            }
            // The lower-cased login user name becomes the sender.
            String senderAddress = loginContext.getUserName().toLowerCase();
            if (senderAddress == null || senderAddress.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
                return;
            }
            try {
                serviceBean.setSender(new InternetAddress(senderAddress, true));
            } catch (AddressException ex) {
                String message = "Fehler beim Verarbeiten der eigenen KIM-Mailadresse: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", message);
                KIM.logger.log(Level.SEVERE, null, ex);
                return;
            }            
            String accountId = loginContext.getAccountId();

            
            // quote the content of the original mail in the new mail
            try {
                MimeMessage msg = ((MessageBean) selectedBean).getMimeMessage();
                Object msgContent = msg.getContent();
                
                // The sent time is shown as dd.MM.yyyy HH:mm:ss in the system zone; an unset
                // timestamp shows "???".
                long sentTimestamp = selectedBean.getSentTimestamp();
                String sentString = "???";
                if (sentTimestamp != 0L) {
                    LocalDateTime sentDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(sentTimestamp), ZoneId.systemDefault());
                    sentString = sentDateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY));
                }
                StringBuilder sbContent = new StringBuilder("\n\n-------- Ursprüngliche Nachricht --------\n");
                sbContent.append("Betreff: ").append(subject).append("\n").append("Datum: ").append(sentString).append("\n") .append("Von: ").append(senderOrigMessage.toString()).append("\n");
                if (listRecipients != null) {
                    sbContent.append("An: ");
                    for (InternetAddress recipient : listRecipients) {
                        sbContent.append(recipient.getAddress()).append("\n");
                    }
                }
                sbContent.append("\n");
                // Parts with a disposition or a PDF file name are skipped; plain text and HTML
                // parts are appended as they are.
                if (msgContent instanceof MimeMultipart) {
                    MimeMultipart mp = (MimeMultipart) msg.getContent();
                    BodyPart bp;
                    for (int i = 0; i < mp.getCount(); i++) {
                        bp = mp.getBodyPart(i);
                        if ((bp.getDisposition() != null) || ((bp.getFileName() != null) && bp.getFileName().endsWith(".pdf"))) {
                            continue;
                        }
                        if (bp.isMimeType("text/plain")) {
                            sbContent.append(bp.getContent().toString());
                        } else if (bp.isMimeType("text/html")) {
                            sbContent.append(bp.getContent().toString());
                        }
                    }
                } else if (msgContent instanceof String) {
                    sbContent.append(msgContent.toString());
                }
                ((ServiceBean) serviceBean).setMessageText(sbContent.toString());
            } catch (IOException | MessagingException ex) {
                // A failure while quoting is reported, but the reply dialog still opens without
                // the quote.
                String message = "Fehler beim Verarbeiten der ausgewählten Nachricht: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", message);
                KIM.logger.log(Level.SEVERE, message, ex);
            }
            // let the user edit the reply in the message dialog
            MessageDialog messageDialog = new MessageDialog("Auf Nachricht antworten", serviceBean, senderAddress,
                                                                accountId, new ArrayList<>());
            Long beanId = messageDialog.initComponents();
            // Unlike NewMessageAction, the reply is sent before the table reloads.
            if (beanId != null) {
                folderMaxElementsMap.put(selectedFolder, -1);
                if (messageDialog.isToBeSent()) {
                    List<ServiceBean> beansToSend = new ArrayList<>();
                    beansToSend.add((ServiceBean) serviceBean);
                    sendBeans(beansToSend);
                }
                reloadTable(null, String.valueOf(beanId));
            }
        }
    }

    public class ForwardAction extends AbstractAction {

        private final ImageIcon icon;

        public ForwardAction() {
            super();
            this.icon = Icons.getSmallImageIcon("actions", "mail-forward");
            putValue(NAME, "Weiterleiten");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(SHORT_DESCRIPTION, "Die ausgewählte Nachricht weiterleiten");
            putValue(SMALL_ICON, this.icon);
            putValue(LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Only MessageBeans in the inbox can be forwarded; no recipients are preset.
            AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
            if (selectedBean == null || !selectedFolder.equals("INBX")) {
                OkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Es wurde keine Nachricht aus dem Posteingang ausgewählt.");
                return;
            }
            if (!(selectedBean instanceof MessageBean)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Die ausgewählte Nachricht hat nicht das richtige Format.");
                return;
            }
            AbstractBean serviceBean = new ServiceBean();
            // sender of the original message, shown in the quoted header
            InternetAddress senderOrigMessage = selectedBean.getSender();
            String senderString;
            if (senderOrigMessage == null) {
                senderString = "???";
            } else {
                senderString = senderOrigMessage.toString();
            }
            // add message ID of the forwarded message
            String originalMessageId = ((MessageBean) selectedBean).getMsgID();
            // The forwarded message's id is stored as in-reply-to.
            serviceBean.setInReplyTo(originalMessageId);           
            String subject = selectedBean.getSubject();
            if (subject == null) {
                serviceBean.setSubject("WG:");
            } else {
                serviceBean.setSubject("WG: " + subject);
            }
            // the user being logged in is per definition always the sender
            List<File> listAttachments = new ArrayList<>();
            LoginContext loginContext = KIM.loginService.getLoginContext();
            if (loginContext == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Der Aufrufkontext konnte nicht bestimmt werden.");
                return;
            }
            String senderAddress = loginContext.getUserName();
            if (senderAddress == null || senderAddress.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
                return;
            }
            try {
                serviceBean.setSender(new InternetAddress(senderAddress, true));
            } catch (AddressException ex) {
                String message = "Fehler bei der Bestimmung des Absenders: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", message);
                KIM.logger.log(Level.SEVERE, null, ex);
                return;
            }         
            String accountId = loginContext.getAccountId();
            // derive recipient addresses from selected bean
            List<InternetAddress> listRecipients = selectedBean.getRecipients();

            // take the original message and manipulate the data to be used as new content (quoted message, attachments in MessageDialog)
            try {
                MimeMessage msg = ((MessageBean) selectedBean).getMimeMessage();
                if (msg == null) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Die Daten der ausgewählten Nachricht können nicht verarbeitet werden");
                    return;
                }
                Object msgContent = msg.getContent();
                
                long sentTimestamp = selectedBean.getSentTimestamp();
                String sentString = "???";
                if (sentTimestamp != 0L) {
                    LocalDateTime sentDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(sentTimestamp), ZoneId.systemDefault());
                    sentString = sentDateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY));
                }
                StringBuilder sbContent = new StringBuilder("\n\n-------- Ursprüngliche Nachricht --------\n");
                sbContent.append("Betreff: ").append(subject).append("\n").append("Datum: ").append(sentString).append("\n") .append("Von: ").append(senderString).append("\n");
                if (listRecipients != null) {
                    sbContent.append("An: ");
                    for (InternetAddress recipient : listRecipients) {
                        sbContent.append(recipient.getAddress()).append("\n");
                    }
                }
                sbContent.append("\n");

                if (msgContent instanceof MimeMultipart) {
                    MimeMultipart mp = (MimeMultipart) msgContent;
                    BodyPart bp;

                    // Temp-Verzeichnis ermitteln
                    String tempdir = System.getProperty("java.io.tmpdir");
                    // Puffer für das Kopieren der Anhänge
                    byte[] buffer = new byte[4096];

                    for (int i = 0; i < mp.getCount(); i++) {
                        bp = mp.getBodyPart(i);
                        // bei null ist der Text in der Nachricht und KEIN Dateianhang gemeint
                        String disposition = bp.getDisposition();
                        // No disposition: message text, appended unless it is a PDF. An attachment
                        // disposition: saved to the temp directory under its base name and offered
                        // as an attachment; a missing file name is saved as "null".
                        if (disposition == null) {
                            if ((bp.getFileName() != null) && (bp.getFileName().endsWith(".pdf"))) {
                                continue;
                            }                            
                            if (bp.isMimeType("text/plain")) {
                                sbContent.append(bp.getContent().toString()); 
                            }
                            else if (bp.isMimeType("text/html")) {
                                sbContent.append(bp.getContent().toString()); 
                            }
                        }
                        else if (disposition.contains(Part.ATTACHMENT)) {
                            String filename = bp.getFileName();
                            // save attachment to local file; only the plain file name is used inside the temp directory
                            String fullpath = new File(tempdir, new File(String.valueOf(filename)).getName()).getPath();
                            try (InputStream inputStream = bp.getInputStream();
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fullpath))) {
                                int bytesRead;
                                // Copies in 4096-byte chunks; try-with-resources closes both
                                // streams.
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    bos.write(buffer, 0, bytesRead);
                                }
                            }
                            // add file to list of attachments...
                            listAttachments.add(new File(fullpath));
                        }
                    }
                } else if (msgContent instanceof String) {
                    sbContent.append(msgContent.toString());
                }
                ((ServiceBean) serviceBean).setMessageText(sbContent.toString());
            } catch (IOException | MessagingException ex) {
                String message = "Fehler beim Verarbeiten der ausgewählten Nachricht: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", message);
                KIM.logger.log(Level.SEVERE, message, ex);
            }
            // let the user edit the forwarded message in the message dialog
            MessageDialog messageDialog = new MessageDialog("Nachricht weiterleiten", serviceBean, senderAddress, accountId, listAttachments);
            Long beanId = messageDialog.initComponents();
            if (beanId != null) {
                folderMaxElementsMap.put(selectedFolder, -1);
                if (messageDialog.isToBeSent()) {
                    // local method sendBeans() expects a list of Beans... so lets create it locally
                    List<ServiceBean> beansToSend = new ArrayList<>();
                    try {
                        // For sending, the saved message is read back from the KIMMAIL outbox node
                        // by its id, so the bean sent reflects what the dialog stored.
                        Globals globals = KIM.evaConnector.getGlobals(KIM.uci, "KIMMAIL", 4, new String[]{"OUBX", String.valueOf(beanId)});
                        GlobalMap globalMap = globals.getGlobalMap();
                        ServiceBean beanToSend = new ServiceBean(KIM.uci, beanId, ((ServiceBean) serviceBean).getServiceType().getIdentifier(), globalMap);
                        beansToSend.add(beanToSend);
                        sendBeans(beansToSend);
                    } catch (MessagingException | IOException ex) {
                        String message = "Fehler beim Versenden einer Nachricht: " + ex.getMessage();
                        KIM.logger.log(Level.WARNING, message);
                    } catch (MumpsExecuteException ex) {
                        String message = "Fehler beim Zugriff auf die Datenbank: " + ex.getMessage();
                        KIM.logger.log(Level.SEVERE, message);
                    }
                }
                // Reloads selecting the saved message after the send attempt; send errors are only
                // logged.
                reloadTable(null, String.valueOf(beanId));
            }
        }
    }

    public class EditAction extends AbstractAction {

        private final ImageIcon icon;

        public EditAction() {
            super();
            this.icon= Icons.getSmallImageIcon("actions", "mail-flag");
            putValue(NAME, "Bearbeiten");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "Die ausgewählte Nachricht bearbeiten");
            putValue(SMALL_ICON, this.icon);
            putValue(LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
            // Only outbox rows; a null subject becomes empty for the dialog.
            if (selectedBean == null || !selectedFolder.equals("OUBX")) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "eNachricht bearbeiten", "Es wurde keine Nachricht aus dem Postausgang ausgewählt.");
                return;
            }                
            String subject = selectedBean.getSubject();
            if (subject == null) {
                selectedBean.setSubject("");
            } else {
                selectedBean.setSubject(subject);
            }
            // the user being logged in is per definition always the sender
            LoginContext loginContext = KIM.loginService.getLoginContext();
            if (loginContext == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "eNachricht bearbeiten", "Der Aufrufkontext konnte nicht bestimmt werden.");
                return;
            }
            String senderAddress = loginContext.getUserName();
            if (senderAddress == null || senderAddress.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "eNachricht bearbeiten", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
                return;
            }
            String accountId = loginContext.getAccountId();
            
            if (selectedBean instanceof ServiceBean) {
                ServiceBean serviceBean = (ServiceBean) selectedBean;
                // The text comes from the draft directory; a missing text becomes empty.
                String messageText = serviceBean.getMessageTextFromDraftDir();
                if (messageText == null) {
                    messageText = "";
                }
                serviceBean.setMessageText(messageText);
                
                MessageDialog messageDialog = new MessageDialog("Nachricht bearbeiten", selectedBean, senderAddress, accountId, new ArrayList<>());
                Long beanId = messageDialog.initComponents();
                if (beanId != null) {
                    // set maximum elements for selected folder and mark contents as invalid
                    folderMaxElementsMap.put(selectedFolder, -1);
                    // Here the table reloads before sending.
                    reloadTable(null, String.valueOf(beanId));
                    if (messageDialog.isToBeSent()) {
                        List<ServiceBean> beansToSend = new ArrayList<>();
                        beansToSend.add(serviceBean);
                        sendBeans(beansToSend);
                    }
                }
            }
        }
    }

    /**
     * Action to decrypt messages
     * 
     *
     */
    public class DecryptAction extends AbstractAction
    {
        private int numToSend;
        
        public DecryptAction()
        {
            putValue(NAME, "Entschlüsseln");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(SHORT_DESCRIPTION, "Die ausgewählten Nachrichten entschlüsseln");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Each selected MessageBean is resent to the user's own address over SMTP with the
            // subject "WG: Nachricht im Anhang", so the service can decrypt it on arrival; the
            // originals may then be deleted.
            final int selectedRowsView[] = MainPanel.this.currentTable.getSelectedRows();
            
            // numToSend starts at the selection size and drops for each non-MessageBean and each
            // failure, ending at the number forwarded.
            numToSend = selectedRowsView.length;
            final List<String> sentBeanIDs = Collections.synchronizedList(new ArrayList<String>());
            // This is SwingWorker to send mails in background.
            SwingWorker<String, Void> sendWorker = new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception
                {
                    Transport transport = null;
                    
                    try {
                        transport = KIM.loginService.getSession().getTransport();
                        
                        LoginContext loginContext = KIM.loginService.getLoginContext();
                    
                        // Connects only if the transport is not connected yet; finally closes it.
                        if (!transport.isConnected()) {
                            transport.connect(loginContext.getLoginUserString("smtp"), String.valueOf(KIM.loginService.getPassword()));
                        }
                        
                        InternetAddress ownAddress = new InternetAddress(loginContext.getUserName());
                        StringBuilder sb = new StringBuilder("<html>");
                        int i = 0;
                        final List<AbstractBean> selectedBeans = new ArrayList<>();
                        
                        for (int selectedRowView : selectedRowsView) {
                            final AbstractBean selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
                            
                            if (selectedBean instanceof MessageBean) {
                                final MessageBean messageBean = (MessageBean) selectedBean;
                                
                                try {
                                    final MimeMessage mimeMessage = messageBean.getMimeMessage();
                                    
                                    mimeMessage.setRecipient(Message.RecipientType.TO, ownAddress);
                                    mimeMessage.setFrom(ownAddress);
                                    mimeMessage.setSentDate(KIM.evaConnector.getServerTime());
                                    mimeMessage.setSubject("WG: Nachricht im Anhang");
                                    
                                    transport.sendMessage(mimeMessage, new Address[]{ownAddress});
                                    sentBeanIDs.add(String.valueOf(messageBean.getID()));
                                    // Progress uses the index before incrementing: four messages
                                    // report 0, 25, 50 and 75 percent, then 100 at the end.
                                    // Failures shrink the divisor.
                                    firePropertyChange("PROGRESS", null, i * 100 / numToSend);
                                } catch (MessagingException | IOException | MumpsExecuteException ex) {
                                    String message = "Fehler beim Senden der Nachricht mit der ID " + selectedBean.getID() + ": " + ex.getMessage();
                                    
                                    selectedBeans.remove(selectedBean);
                                    numToSend--;
                                    KIM.logger.log(Level.SEVERE, message, ex);
                                    sb.append(ex.getMessage()).append("<br>");
                                }
                            } else {
                                numToSend--;
                            }
                            i++;
                        }
                        // Errors are collected as HTML lines; "<html></html>" means none occurred.
                        sb.append("</html>");
                        firePropertyChange("PROGRESS", null, 100);
                        
                        return sb.toString();
                    } finally {
                        if (transport != null) {
                            try {
                                transport.close();
                            } catch (MessagingException e) {
                                KIM.logger.log(Level.INFO, "Fehler beim Schliessen der Verbindung zum SMTP-Server", e);
                            }
                        }
                    }
                }
                
                @Override
                protected void done()
                {
                    String retVal = "1";
                    
                    try {
                        retVal = get();
                        if (retVal == null) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachrichten entschlüsseln",
                                    "Beim Entschlüsseln der Nachrichten ist ein unerwarteter Fehler aufgetreten.");
                        } else if (!retVal.equals("<html></html>")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachrichten entschlüsseln",
                                    retVal);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        String message = "Fehler beim Entschlüsseln von Nachrichten: "+ ex.getMessage();
                        // After a worker failure only the ids already sent count.
                        numToSend = sentBeanIDs.size();
                        
                        KIM.logger.log(Level.SEVERE, message, ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht entschlüsseln",
                                message);
                    } finally {
                        firePropertyChange("RESULT", null, retVal);
                    }
                    if (numToSend > 0) {
                        final String answer = JnaDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, KIM.pluginName, "Nachrichten entschlüsseln",
                                "<html>Es " +
                        		(numToSend > 1 ? "wurden " + numToSend + " Nachrichten " : "wurde 1 Nachricht ") +
                        		"erfolgreich an die eigene Adresse weitergeleitet." +
                        		"<br>Der KIM-Dienst wird versuchen, diese Nachricht" +
                        		(numToSend > 1 ? "en" : "") +
                        		" zu entschlüsseln, sobald sie angekommen " +
                        		(numToSend > 1 ? "sind" : "ist") +
                        		"." +
                        		"<br>Die neu angekommenen Nachrichten werden im Posteingang angezeigt." +
                        		"<br>Ausnahmen sind Empfangsbestätigungen von Arztbriefen." +
                        		"<br>Diese werden nicht im Posteingang angezeigt, um den Posteingang nicht zu überfüllen." +
                        		"<br>Die verschlüsselten Nachrichten können gelöscht werden." +
                                "<br>Wollen Sie die verschlüsselten Nachrichten jetzt löschen?</html>",
                                "2", false, null);
                        // Answer "2" selects the forwarded rows and deletes them through
                        // deleteBeans; rows hidden by the filter are not selected.
                        if ((answer != null) && answer.equals("2")) {
                            currentTable.clearSelection();
                            for (String sentId : sentBeanIDs) {
                                int rowModel = currentTableModel.getRowForID(sentId);
                                int rowView = rowModel > -1 ? TableModelWrapperUtils.getRowAt(currentTable.getModel(), rowModel) : -1;
                                if (rowView > -1) {
                                    currentTable.addRowSelectionInterval(rowView, rowView);
                                }
                            }
                            deleteBeans();
                        }
                    } else {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachrichten entschlüsseln",
                                "Keine der ausgewählten Nachrichten konnte entschlüsselt werden.");
                    }
                }
            };
            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, sendWorker, KIM.evaClient.getMainFrame(),
                    null, true, "2", true, KIM.pluginName,
                    "Nachrichten entschlüsseln", 
                    numToSend > 1 ? numToSend + " Nachrichten werden entschlüsselt..." : "1 Nachricht wird entschlüsselt...");
            
            progressDialog.showDialog();
        }
        
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-encrypted");
    }

    /**
     * Action to edit the subject of a message
     * 
     *
     */
    private class EditSubjectAction extends AbstractAction
    {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");
        
        public EditSubjectAction()
        {
            putValue(NAME, "Betreff editieren");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(SHORT_DESCRIPTION, "Betreff editieren");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only inbox and outbox subjects can be edited.
            if ((selectedFolder == null) || 
            	!(selectedFolder.equals("INBX") || selectedFolder.equals("OUBX"))) {
                return;
            }
            
            int selectedRowView = MainPanel.this.currentTable.getSelectedRow();
            
            // Nothing is selected.      
            if (selectedRowView < 0) {
                return;
            }
            
            final AbstractBean selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
            final InputDialog inputDialog = InputDialog.getInstance(KIM.evaClient);
            String oldSubject = selectedBean.getSubject();
            
            if (oldSubject == null) {
                oldSubject = "";
            }
            
            inputDialog.getInputField().setColumns(30);
            inputDialog.getInputField().setText(oldSubject);
            inputDialog.getInputField().setCaretPosition(0);
            String newSubject = inputDialog.showDialog(MainPanel.this, null, 0, KIM.pluginName, "Betreff editieren", "Bitte geben Sie einen Betreff ein:");
            
            if (newSubject == null) {
                return;
            }
            
            newSubject = newSubject.trim();
            // An empty subject for an outgoing eArztbrief becomes the service's header name.
            if (newSubject.isEmpty() && selectedFolder.equals("OUBX") && Objects.equals(selectedBean.getServiceType(),Service.eArztbrief)) {
            	
            	newSubject = Service.eArztbrief.getServiceHeaderName();
            	OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 0, KIM.pluginName, "Betreff editieren",
            			"<html>Beim eArztbrief-Versand darf der Betreff nicht leer sein."+
            			"<br>Es wird der Standardbetreff <b>"+Service.eArztbrief.getServiceHeaderName() + "</b> verwendet.");
            }
            if (!Objects.equals(oldSubject, newSubject)) {
                // Longer subjects are cut to 255 characters.
                if (newSubject.length() > 255) {
                    newSubject = newSubject.substring(0, 255);
                    OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 0, KIM.pluginName, "Betreff editieren", "Der Betreff ist zu lang, er wird auf 255 Zeichen gekürzt.");
                }
                
                selectedBean.setSubject(newSubject);
                
                try {
                    // Writes only if the message node exists; the broadcast carries this client's
                    // id, so this instance does not reload its own visible folder.
                    KIM.evaConnector.executeCommand(KIM.uci, "S:$D(^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() +  ")) ^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() + ",\"subject\")=\"" + MumpsHelper.escapeQuotationMarks(newSubject) + "\"");
                    KIM.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + selectedFolder + " " + KIM.evaClient.getEvaRandomID() + " UPDATE " + selectedBean.getID());
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben des Betreffs in die Datenbank: " + ex.getMessage();
                    
                    KIM.logger.log(Level.SEVERE, message, ex);
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Betreff editieren", message);
                }
            }
        }
    }

    /**
     * Action to process replacement certificates
     * 
     *
     */
    public class EEBAction extends AbstractAction
    {
        public EEBAction()
        {
            putValue(NAME, "Ersatzbescheinigung verarbeiten");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "elektronische Ersatzbescheinigung verarbeiten");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Delegates to processEEB, which checks the selection itself.
            processEEB();
        }
        
        private final ImageIcon icon = Icons.getSmallImageIcon("devices", "credit-card_grun");
    }

    /**
     * Action to show the address book
     * 
     *
     */
    public class AddressBookAction extends AbstractAction
    {
        public AddressBookAction()
        {
            putValue(NAME, "Adressbuch");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "KIM-Mail-Adressbuch editieren");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Opens the address book dialog; toggleActions keeps this disabled outside demo mode.
            final AdressbuchDialog dialog = new AdressbuchDialog();
            
            dialog.initComponents(1, new ArrayList<>(), null);
        }
        
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "bookmarks-organize");
    }

    private Action getEditReciepientAction() {
        return new AbstractAction("Empfänger editieren") {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Acts only on a selected outbox row and edits its first recipient.
                int selectedRowView = MainPanel.this.currentTable.getSelectedRow();
                
                // Nothing is selected or the folder is not the outbox.
                if ((selectedRowView < 0) || !Objects.equals(selectedFolder, "OUBX")) {
                    return;
                }
                
                final AbstractBean selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
                final InputDialog inputDialog = InputDialog.getInstance(KIM.evaClient);
                String oldReciepient = selectedBean.getFirstRecipientString();
                
                if (oldReciepient == null) {
                    oldReciepient = "";
                }
                inputDialog.getInputField().setColumns(40);
                inputDialog.getInputField().setText(oldReciepient);
                inputDialog.getInputField().setCaretPosition(0);
                String newReciepient = inputDialog.showDialog(MainPanel.this, null, 0, KIM.pluginName, "Empfänger editieren", "Bitte geben Sie einen neuen Empfänger ein:");
                
                if (newReciepient == null) {
                    return;
                }
                newReciepient = newReciepient.trim();
                if (!Objects.equals(oldReciepient, newReciepient)) {
                    // Longer recipients are cut to 255 characters.
                    if (newReciepient.length() > 255) {
                        newReciepient = newReciepient.substring(0, 255);
                        OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 0, KIM.pluginName, "Empfänger editieren", "Der Empfänger ist zu lang, er wird auf 255 Zeichen gekürzt.");
                    }
                    try {
                        // Writes the "to" node only if the message exists. The broadcast uses "0"
                        // as sender id, so unlike EditSubjectAction this instance does not skip it
                        // as its own change.
                        KIM.evaConnector.executeCommand(KIM.uci, "S:$D(^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() +  ")) ^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() + ",\"to\")=\"" + MumpsHelper.escapeQuotationMarks(newReciepient) + "\"");
                        KIM.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + selectedFolder + " 0 UPDATE " + selectedBean.getID());
                    } catch (RemoteException | MumpsExecuteException ex) {
                        String message = "Fehler beim Schreiben des Empfängers in die Datenbank: " + ex.getMessage();
                        
                        KIM.logger.log(Level.SEVERE, message, ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Empfänger editieren", message);
                    }
                }
            }
        };
    }

    public Action getLoginAction()
    {
        // The instance shown on logInOutButton while logged out.
        return loginAction;
    }

}
