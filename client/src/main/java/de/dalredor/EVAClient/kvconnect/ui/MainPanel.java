/*
 * Builds and drives a Swing mail-client panel that shows four folder tables, keyed "INBX", "OUBX",
 * "SENT" and "TRSH", with a quick filter, a content viewer below and command bars above. Rows
 * arrive in pages of CHUNK_SIZE from TableContentWorker, and the selected row is rendered by
 * ContentViewerWorker. Both workers report back through propertyChange, which also handles POP3
 * polling, SendMessageWorker and login-status events. Per-folder maps hold each table, model and
 * known server-side total, and the current* fields alias the visible folder's set. toggleActions
 * recomputes enabled actions after every load, selection or login change, and outbox-changing
 * actions run between lockOubx and unlockOubx.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import com.jidesoft.action.CommandBar;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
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
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.dialogs.CheckBoxListDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.evaarchiv.ArchiveDocumentDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.kvconnect.data.InboxTableModel;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.OutboxTableModel;
import de.dalredor.EVAClient.kvconnect.data.SentTableModel;
import de.dalredor.EVAClient.kvconnect.data.ServiceBean;
import de.dalredor.EVAClient.kvconnect.data.TrashTableModel;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAClient.kvconnect.data.fields.Colors;
import de.dalredor.EVAClient.kvconnect.data.misc.BackingFileParser;
import de.dalredor.EVAClient.kvconnect.net.POP3PollingRoutine;
import de.dalredor.EVAClient.kvconnect.secure.SignUtilities;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.LoginPanel;
import de.dalredor.EVAClient.kvconnect.ui.login.LoginService;
import de.dalredor.EVAClient.kvconnect.ui.work.ContentViewerWorker;
import de.dalredor.EVAClient.kvconnect.ui.work.SendMessageWorker;
import de.dalredor.EVAClient.kvconnect.ui.work.TableContentWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.security.auth.login.LoginException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.plaf.basic.BasicStatusBarUI;

/**
 * The panel implements the four listener interfaces so that it can be handed to POP3PollingRoutine
 * and SendMessageWorker as their connection, store and transport listener and as property-change
 * listener. It is also the property-change listener of every worker it starts and of the login
 * service, so propertyChange has to tell these sources apart by type.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, StoreListener, TransportListener {

    /**
     * The chunk-size for paging.
     */
    private static final int CHUNK_SIZE = 100;

    /**
     * Each label is both the visible action name and the action command key. sendBeans selects
     * beans by comparing against these exact strings, so editing a label text also changes which
     * filter branch matches.
     */
    private static final String ACTION_CMD_SEND_ALL = "Alle Nachrichten senden";
    private static final String ACTION_CMD_SEND_SELECTED = "Senden";
    private static final String ACTION_CMD_SEND_ENACHRICHT = "eNachrichten senden";
    private static final String ACTION_CMD_SEND_ONECLICK = "1-Click-Abrechnungen senden";
    private static final String ACTION_CMD_SEND_EARZTBRIEF = "eArztbriefe senden";
    private static final String ACTION_CMD_SEND_DALEUV = "DALE-UV-Berichte senden";
    private static final String ACTION_CMD_SEND_EDMP = "eDMP-Dokumentationen senden";
    private static final String ACTION_CMD_SEND_QSPB = "QSPB-Dokumentationen senden";

    /**
     * All components, actions and listeners are built in initComponents. It reads the height of
     * KVConnect.evaClient's main frame and registers with KVConnect.loginService, so both must
     * already exist when the panel is constructed.
     */
    public MainPanel() {
        initComponents();
    }

    /**
     * Returns true unconditionally; no panel state is consulted.
     */
    public boolean isDocumentOpenAllowed() {
        return true;
    }

    /**
     * Marks every folder's total as unknown (-1) so that setInfoLabel queries it again, but
     * reloads only the folder currently shown. The other folders reload lazily: when the folder
     * list switches to them, the negative count makes the listener call reloadTable.
     */
    public void resetTableView() {
        for (Map.Entry<String, Integer> entry : this.folderMaxElementsMap.entrySet()) {
            entry.setValue(-1);
            if (entry.getKey().equals(this.selectedFolder)) {
                reloadTable(null);
            }
        }
    }

    /**
     * Applies change notices from other clients to the cached folders. Example in the documented
     * format: "X INBX r7 REMOVE 12,15" gives folder INBX, sender ID r7, command REMOVE and IDs
     * "12,15". A notice with fewer than five space-separated parts is ignored, so the ID list must
     * be comma-joined without spaces.
     */
    public void updateTableView(String cmd) {
        // Format: <prefix> <folder> <evaRandomID> <command> <beanIDs>
        String[] parts = cmd.split(" ");
        if (parts.length < 5) {
            return;
        }

        String folder = parts[1];
        String evaRandomID = parts[2];
        String command = parts[3];
        String beanIDs = parts[4];

        // A notice that carries this client's own random ID for the folder it is showing is
        // skipped, because the local delete, send or restore has already updated that table.
        if (evaRandomID.equals(KVConnect.evaClient.getEvaRandomID()) && folder.equals(this.selectedFolder)) {
            return;
        }

        // ADD and UPDATE cannot be applied row by row here, and neither can any notice while the
        // panel is hidden. The folder's total is reset to unknown, and the table reloads only when
        // it is the visible one; the others reload on their next selection. Commands other than
        // ADD, UPDATE and REMOVE fall through and change nothing.
        if (!isVisible() || command.equals("ADD") || command.equals("UPDATE")) {
            this.folderMaxElementsMap.put(folder, -1);
            if (folder.equals(this.selectedFolder)) {
                reloadTable(null);
            }
            return;
        }

        // REMOVE drops the listed IDs straight from that folder's model. Selection events are
        // muted around removeAll so that the shrinking selection does not start content workers.
        // The cached total is lowered by the number of IDs, e.g. 40 with "12,15" becomes 38.
        if (command.equals("REMOVE")) {
            List<String> beanIDList = Arrays.asList(beanIDs.split("\\,"));
            this.contentViewer.resetView();
            this.dontHandleListSelectionEvents = true;
            this.folderTableModelMap.get(folder).removeAll(beanIDList);
            this.dontHandleListSelectionEvents = false;
            this.folderMaxElementsMap.put(folder, this.folderMaxElementsMap.get(folder) - beanIDList.size());
            setInfoLabel();
        }
    }

    /**
     * In the visible folder it reloads the table starting at that bean. Otherwise it stores the ID
     * in showBeanId and selects the folder in the list; the list's selection listener then calls
     * reloadTable with the stored ID, and reloadTable clears it.
     */
    public void selectBean(String folder, String beanID) {
        this.contentViewer.resetView();
        if (Objects.equals(folder, this.selectedFolder)) {
            reloadTable(beanID);
        } else {
            this.showBeanId = beanID;
            this.folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get(folder), true);
        }
    }

    /**
     * Shared padding for the toolbar buttons and the paging button.
     */
    private final Border buttonBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8);
    /**
     * Scaled icon edge, used for both busy spinners, the status-bar slot and the Linux
     * table-header height.
     */
    private final int iconSize = Icons.getScaledSizeInt(16);
    /**
     * Applied as the preferred table-header size only on Linux in configTable; the height fits one
     * icon plus 10 pixels.
     */
    private final Dimension tableHeaderSize = new Dimension(1000, iconSize + 10);
    /**
     * Days until the user certificate expires, as reported by checkUserCertificate. -2 is the
     * starting and no-user value and suppresses the certificate dialog; 0 makes SendAction refuse
     * to send and offer renewal instead.
     */
    private int userCertifikateDaysLeft = -2;
    /**
     * Handle of the scheduled POP3 polling task. It is null before login and after logout, and
     * ReceiveAction replaces it to force an immediate poll.
     */
    private ScheduledFuture<?> pop3PollingRoutineHandle;
    /**
     * These three maps are keyed by folder code and filled by configTable. folderMaxElementsMap
     * holds the server-side total per folder, and -1 means unknown: setInfoLabel then queries it,
     * and the folder listener reloads instead of showing cached rows.
     */
    private final Map<String, SortableTable> folderTableMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    private final Map<String, AbstractBeanTableModel> folderTableModelMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    /**
     * The latest content and table workers. Each is cancelled and detached before a replacement
     * starts, so that late results of an abandoned request are not applied.
     */
    private ContentViewerWorker contentViewWorker;
    private TableContentWorker tableContentWorker;
    /**
     * Code of the folder shown right now, set by the folder-list listener. It stays null until the
     * first list selection at the end of initComponents, and many methods compare it with "OUBX",
     * "INBX" or "TRSH".
     */
    private String selectedFolder;
    /**
     * The current* fields alias one of the four per-folder tables, models, filter fields and
     * command bars. The folder-list listener swaps them together, so they always describe the same
     * folder.
     */
    private NavigationSortableTable currentTable;
    private NavigationSortableTable inboxTable;
    private NavigationSortableTable outboxTable;
    private NavigationSortableTable sentTable;
    private NavigationSortableTable trashTable;
    private AbstractBeanTableModel currentTableModel;
    private AbstractBeanTableModel inboxTableModel;
    private AbstractBeanTableModel outboxTableModel;
    private AbstractBeanTableModel sentTableModel;
    private AbstractBeanTableModel trashTableModel;
    private QuickTableFilterField currentFilterField;
    private QuickTableFilterField inboxFilterField;
    private QuickTableFilterField outboxFilterField;
    private QuickTableFilterField sentFilterField;
    private QuickTableFilterField trashFilterField;
    private JScrollPane tableScrollPane;
    private JScrollBar tableScrollBar;
    /**
     * Set while rows are removed programmatically, so that the table selection listener ignores
     * the intermediate selection changes instead of starting viewer workers.
     */
    private boolean dontHandleListSelectionEvents;
    /**
     * The status spinner is shared by receiving and sending. Each flag records one side, and the
     * spinner is hidden only once both are false.
     */
    private boolean pop3IsBusy;
    private boolean smtpIsBusy;
    /**
     * True from a successful lockOubx until a successful unlockOubx. It is volatile because the
     * logout branch of propertyChange releases the lock on a separate thread.
     */
    private volatile boolean oubxLockHeld;
    private JPanel tablePagingBar;
    private JPanel northPanel;
    private JPanel westPanel;
    private JPanel centerPanel;
    private JPanel southPanel;
    private CommandBar commandBar;
    private CommandBar currentCommandBar;
    private CommandBar inboxCommandBar;
    private CommandBar outboxCommandBar;
    private CommandBar sentCommandBar;
    private CommandBar trashCommandBar;
    private JXBusyLabel tableBusyLabel;
    private JXBusyLabel statusBusyLabel;
    private JXStatusBar statusBar;
    private JLabel tableInfoLabel;
    private JLabel notificationStatusLabel;
    private JLabel connectionStatusLabel;
    private ContentViewer contentViewer;
    private JList<String> folderList;
    private JideButton nextButton;
    private JideButton logInOutButton;
    private JideButton archiveButton;
    private JideButton signButton;
    private JideButton reloadButton;
    private JideButton sendLDTBefundTriggerButton;
    private JideButton verifySignatureButton;
    private JideButton receiveButton;
    private JideSplitButton sendButton;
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
    private Action sendArztbriefAction;
    private Action sendDaleUVAction;
    private Action sendDMPAction;
    private Action sendLDTBefundTriggerAction;
    private Action receiveAction;
    private Action sendQSPBAction;
    /**
     * These two are typed concretely because toggleActions hands them the document or bean to act
     * on before enabling them.
     */
    private VerifySignatureAction verifySignatureAction;
    private SaveLDTBefundAction saveLDTBefundAction;
    /**
     * autoLogoutTimer triggers logoutAction twelve hours after the last login.
     * notificationStatusTimer clears the notification label ten seconds after the latest message.
     */
    private Timer autoLogoutTimer;
    private Timer notificationStatusTimer;
    /**
     * Bean ID to select once the folder switch started by selectBean reloads the table.
     * reloadTable resets it to null after starting the worker.
     */
    private String showBeanId;

    /**
     * Registers one folder's table and model, marks its total unknown, and applies the shared
     * look, mouse, key and column-width setup. It is called once per folder from initComponents,
     * before the folder list is selected for the first time.
     */
    private void configTable(final SortableTable table, final AbstractBeanTableModel model, final String folderName) {
        this.folderTableMap.put(folderName, table);
        this.folderTableModelMap.put(folderName, model);
        this.folderMaxElementsMap.put(folderName, -1);

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setSelectInsertedRows(false);
        table.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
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
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            table.getTableHeader().setPreferredSize(this.tableHeaderSize);
            table.getTableHeader().setBackground(Color.WHITE);
        }
        final TableHeaderPopupMenuInstaller ti = new TableHeaderPopupMenuInstaller(table);
        ti.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

        // Any settled selection change refreshes the content viewer and the enabled actions.
        // Adjusting events during a drag are skipped, and so are changes caused by programmatic
        // row removal while dontHandleListSelectionEvents is set.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting() || MainPanel.this.dontHandleListSelectionEvents) {
                    return;
                }

                setContentView(table, model, MainPanel.this.selectedFolder);
                toggleActions(true);
            }

        });
        Misc.patchFocusTraversalKeys(table);
        // Left arrow moves focus back to the folder list, but only when a row is selected; with no
        // selection the key does nothing here.
        final InputMap tableFocusedMap = table.getInputMap(JComponent.WHEN_FOCUSED);
        tableFocusedMap.put(KeyStroke.getKeyStroke("LEFT"), "jump_in_list");
        table.getActionMap().put("jump_in_list", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (table.getSelectedRowCount() > 0) {
                    MainPanel.this.folderList.requestFocusInWindow();
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A right click on an unselected row selects just that row before the popup
                // builds. A right click inside an existing multi-row selection keeps it, so that
                // popup actions apply to all selected rows.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (!table.isRowSelected(row)) {
                        table.changeSelection(row, 0, false, false);
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double left click opens the selected bean. Holding Shift passes asMail=true,
                // which makes openBean skip the type-specific viewers for beans that are not
                // ServiceBeans.
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }

                if (e.getClickCount() == 2) {
                    MainPanel.this.openBean(e.isShiftDown());
                }
            }
        });
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter opens, Shift+Enter opens as mail, and F5 reloads the first page. Delete
                // runs only while deleteAction is enabled; in the outbox it is wrapped in lockOubx
                // and unlockOubx, and nothing is deleted if the lock cannot be taken.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown()) {
                    MainPanel.this.openBean(false);
                } else if ((e.getKeyCode() == KeyEvent.VK_ENTER) && e.isShiftDown()) {
                    MainPanel.this.openBean(true);
                } else if (e.getKeyCode() == KeyEvent.VK_F5) {
                    reloadTable(null);
                } else if ((e.getKeyCode() == KeyEvent.VK_DELETE) && MainPanel.this.deleteAction.isEnabled()) {
                    if (MainPanel.this.selectedFolder.equals("OUBX") && !lockOubx()) {
                        return;
                    }
                    MainPanel.this.deleteBeans();
                    if (MainPanel.this.selectedFolder.equals("OUBX")) {
                        unlockOubx();
                    }
                }
            }

        });
        // After a general auto-resize, each known column is widened to fit a sample string
        // measured with the table's own font. findColumn returns -1 for columns a model lacks, and
        // those are skipped, so the same code serves all four folders.
        TableUtils.autoResizeAllRows(table);
        TableUtils.autoResizeAllColumns(table);
        int columnIndex;
        FontMetrics fm = table.getFontMetrics(table.getFont());
        // Each sample string stands for the widest expected cell of that column. Because
        // FontMetrics measures it, the pixel width follows any font change.
        columnIndex = model.findColumn("Dienst");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("@@" + Service.OneClick.toString()));
        }
        columnIndex = model.findColumn("Empfänger");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("Dr.@med.@ganz@langer@Name"));
        }
        columnIndex = model.findColumn("Sender");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("Dr.@med.@ganz@langer@Name"));
        }
        columnIndex = model.findColumn("Betreff");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("000000000_00_0000000_00|00.00.0000@00:00:00"));
        }
        columnIndex = model.findColumn("Erstellt am");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));
        }
        columnIndex = model.findColumn("Versendet am");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));
        }
        columnIndex = model.findColumn("Erhalten am");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));
        }
        columnIndex = model.findColumn("Gelöscht am");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("00.00.0000@00:00"));
        }
        columnIndex = model.findColumn("Ursprung");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("@Postausgang"));
        }
        columnIndex = model.findColumn("ID");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("0000000"));
        }
        columnIndex = model.findColumn("Arzt");
        if (columnIndex > -1) {
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth("@ÖÖ"));
        }
    }

    /**
     * Builds the four folder views in the same pattern: model, quick filter, table bound to the
     * filter's display model, and popup customizer. It then builds the scroll pane with paging,
     * the folder list, the actions, the command bars and the layout. setSelectedIndex(0) must come
     * last, because its listener uses northPanel, the busy label, the command bars and the
     * actions.
     */
    private void initComponents() {
        // One shared listener refreshes the element count whenever any filter's display model
        // changes, e.g. after typing in a filter field or after a page arrives.
        TableModelListener tableModelListener = new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                setInfoLabel();
            }
        };
        /**
         * Inbox
         */
        this.inboxTableModel = new InboxTableModel();
        // The int array names the model columns that the quick filter searches. The table shows
        // the filter's display model, so view row indices must be mapped back through
        // TableModelWrapperUtils before any lookup in the bean model.
        this.inboxFilterField = new QuickTableFilterField(this.inboxTableModel, new int[]{0, 5, 6});
        this.inboxFilterField.setBackground(Color.WHITE);
        this.inboxFilterField.getTextField().setBackground(Color.WHITE);
        this.inboxFilterField.getTextField().setForeground(Color.BLUE.darker());
        this.inboxFilterField.setHintText("Empfangene Nachrichten durchsuchen");
        // Each filter field's width is its hint text plus padding characters, measured with this
        // font; the same FontMetrics is reused for the other three fields.
        FontMetrics fontMetrics = this.inboxFilterField.getFontMetrics(this.inboxFilterField.getFont());
        this.inboxFilterField.setPreferredSize(new java.awt.Dimension(
                fontMetrics.stringWidth("Empfangene Nachrichten durchsuchen@@@"),
                this.inboxFilterField.getPreferredSize().height));
        this.inboxFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);
        this.inboxTable = new NavigationSortableTable(this.inboxFilterField.getDisplayTableModel());
        configTable(this.inboxTable, this.inboxTableModel, "INBX");
        // Each folder starts sorted by its own date column: received for the inbox, created for
        // the outbox, sent for sent items and deleted for the trash.
        this.inboxTable.sortColumn(this.inboxTableModel.findColumn("Erhalten am"), true, false);
        TablePopupMenuInstaller ti = new TablePopupMenuInstaller(this.inboxTable);
        // The popup is rebuilt on every opening from the actions' current enabled states. The
        // disabled first item is a heading, pluralised with "en" when more than one row is
        // selected. The heading plus the separator make two components, so a count of 2 at the end
        // means no action qualified, and the menu is emptied so that nothing pops up.
        ti.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer() {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn) {
                popup.add("Aktionen für diese Nachricht" + ((table.getSelectedRowCount() > 1) ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();
                if (MainPanel.this.openAction.isEnabled()) {
                    popup.add(MainPanel.this.openAction);
                }
                if (MainPanel.this.archiveAction.isEnabled() || MainPanel.this.verifySignatureAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.archiveAction);
                    popup.add(MainPanel.this.verifySignatureAction);
                }
                if (MainPanel.this.saveLDTBefundAction.isEnabled()) {
                    // Trace: heading and separator give 2, open adds 1 (3), and the archive group
                    // adds a separator and two items (6). The LDT item therefore gets its own
                    // separator only for a count of 3 or 4, when something precedes it but not the
                    // archive group; otherwise it joins that group.
                    if (popup.getComponentCount() > 2 && popup.getComponentCount() < 5) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.saveLDTBefundAction);
                }
                if (MainPanel.this.deleteAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.deleteAction);
                }
                if (popup.getComponentCount() == 2) {
                    popup.removeAll();
                }
            }
        });
        /**
         * Outbox
         */
        this.outboxTableModel = new OutboxTableModel();
        this.outboxFilterField = new QuickTableFilterField(this.outboxTableModel, new int[]{0, 1, 4, 5});
        this.outboxFilterField.setBackground(Color.WHITE);
        this.outboxFilterField.getTextField().setBackground(Color.WHITE);
        this.outboxFilterField.getTextField().setForeground(Color.BLUE.darker());
        this.outboxFilterField.setHintText("Zu sendende Nachrichten durchsuchen");
        this.outboxFilterField.setPreferredSize(new java.awt.Dimension(
                fontMetrics.stringWidth("Zu sendende Nachrichten durchsuchen@@@"),
                this.outboxFilterField.getPreferredSize().height));
        this.outboxFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);
        this.outboxTable = new NavigationSortableTable(this.outboxFilterField.getDisplayTableModel());
        configTable(this.outboxTable, this.outboxTableModel, "OUBX");
        this.outboxTable.sortColumn(this.outboxTableModel.findColumn("Erstellt am"), true, false);
        TablePopupMenuInstaller ti2 = new TablePopupMenuInstaller(this.outboxTable);
        // The outbox popup offers open, send-selected, sign and delete. Each entry after the first
        // gets a separator, and the menu is emptied when none qualifies.
        ti2.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer() {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn) {
                popup.add("Aktionen für diese Nachricht" + ((table.getSelectedRowCount() > 1) ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();
                if (MainPanel.this.openAction.isEnabled()) {
                    popup.add(MainPanel.this.openAction);
                }
                if (MainPanel.this.sendSelectedAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.sendSelectedAction);
                }
                if (MainPanel.this.signAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.signAction);
                }
                if (MainPanel.this.deleteAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.deleteAction);
                }
                if (popup.getComponentCount() == 2) {
                    popup.removeAll();
                }
            }
        });
        /**
         * Sent
         */
        this.sentTableModel = new SentTableModel();
        this.sentFilterField = new QuickTableFilterField(this.sentTableModel, new int[]{0, 1, 4, 5});
        this.sentFilterField.setBackground(Color.WHITE);
        this.sentFilterField.getTextField().setBackground(Color.WHITE);
        this.sentFilterField.getTextField().setForeground(Color.BLUE.darker());
        this.sentFilterField.setHintText("Gesendete Nachrichten durchsuchen");
        this.sentFilterField.setPreferredSize(new java.awt.Dimension(
                fontMetrics.stringWidth("Gesendete Nachrichten durchsuchen@@@"),
                this.sentFilterField.getPreferredSize().height));
        this.sentFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);
        this.sentTable = new NavigationSortableTable(this.sentFilterField.getDisplayTableModel());
        configTable(this.sentTable, this.sentTableModel, "SENT");
        this.sentTable.sortColumn(this.sentTableModel.findColumn("Versendet am"), true, false);
        TablePopupMenuInstaller ti3 = new TablePopupMenuInstaller(this.sentTable);
        // The sent popup offers only open and delete, with the same heading and the same
        // empty-menu rule.
        ti3.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer() {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn) {
                popup.add("Aktionen für diese Nachricht" + ((table.getSelectedRowCount() > 1) ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();
                if (MainPanel.this.openAction.isEnabled()) {
                    popup.add(MainPanel.this.openAction);
                }
                if (MainPanel.this.deleteAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.deleteAction);
                }
                if (popup.getComponentCount() == 2) {
                    popup.removeAll();
                }
            }
        });
        /**
         * Trash
         */
        this.trashTableModel = new TrashTableModel();
        this.trashFilterField = new QuickTableFilterField(this.trashTableModel, new int[]{0, 1});
        this.trashFilterField.setBackground(Color.WHITE);
        this.trashFilterField.getTextField().setBackground(Color.WHITE);
        this.trashFilterField.getTextField().setForeground(Color.BLUE.darker());
        this.trashFilterField.setHintText("Gelöschte Nachrichten durchsuchen");
        this.trashFilterField.setPreferredSize(new java.awt.Dimension(
                fontMetrics.stringWidth("Gelöschte Nachrichten durchsuchen@@@"),
                this.trashFilterField.getPreferredSize().height));
        this.trashFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);
        this.trashTable = new NavigationSortableTable(this.trashFilterField.getDisplayTableModel());
        configTable(this.trashTable, this.trashTableModel, "TRSH");
        this.trashTable.sortColumn(this.trashTableModel.findColumn("Gelöscht am"), true, false);
        TablePopupMenuInstaller ti4 = new TablePopupMenuInstaller(this.trashTable);
        // The trash popup offers restore and then delete; delete is added directly after restore
        // without a separator.
        ti4.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer() {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn) {
                popup.add("Aktionen für diese Nachricht" + ((table.getSelectedRowCount() > 1) ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();
                if (MainPanel.this.restoreAction.isEnabled()) {
                    if (popup.getComponentCount() > 2) {
                        popup.addSeparator();
                    }
                    popup.add(MainPanel.this.restoreAction);
                }
                if (MainPanel.this.deleteAction.isEnabled()) {
                    popup.add(MainPanel.this.deleteAction);
                }
                if (popup.getComponentCount() == 2) {
                    popup.removeAll();
                }
            }
        });
        // The inbox set becomes the initial current view, so the scroll pane and the row-height
        // calculation below have a table to measure. The first folder-list selection re-points
        // these fields.
        this.currentTable = this.inboxTable;
        this.currentTableModel = this.inboxTableModel;
        this.currentFilterField = this.inboxFilterField;

        this.tableScrollPane = new JScrollPane(this.currentTable);
        this.tableScrollBar = this.tableScrollPane.getVerticalScrollBar();
        // Loads the next chunk when scrolled to the end of the table
        this.tableScrollBar.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!e.getValueIsAdjusting()) {
                    if (!MainPanel.this.nextButton.isEnabled()) {
                        return;
                    }
                    if (!MainPanel.this.nextButton.isVisible()) {
                        return;
                    }
                    if (!MainPanel.this.tableScrollBar.isVisible()) {
                        return;
                    }
                    if (MainPanel.this.currentTable.equals(MainPanel.this.outboxTable)) {
                        return;
                    }
                    if (MainPanel.this.currentTableModel.getRowCount() % CHUNK_SIZE != 0) {
                        return;
                    }
                    if (!MainPanel.this.nextButton.isEnabled()) {
                        return;
                    }
                    if (e.getValue() < MainPanel.this.tableScrollBar.getMaximum() - MainPanel.this.tableScrollBar.getVisibleAmount() - 5) {
                        return;
                    }
                    if (MainPanel.this.tableContentWorker != null && !MainPanel.this.tableContentWorker.isDone()) {
                        return;
                    }
                    toggleActions(false);
                    MainPanel.this.nextButton.setEnabled(false);
                    MainPanel.this.tableBusyLabel.setVisible(true);
                    MainPanel.this.tableBusyLabel.setBusy(true);
                    // The new page starts at one less than the smallest ID already loaded; e.g. a
                    // lowest ID of 4711 passes "4710" and asks for CHUNK_SIZE rows.
                    MainPanel.this.tableContentWorker = new TableContentWorker(MainPanel.this.selectedFolder, String.valueOf(MainPanel.this.currentTableModel.getLowestID() - 1), CHUNK_SIZE);
                    MainPanel.this.tableContentWorker.addPropertyChangeListener(MainPanel.this);
                    MainPanel.this.tableContentWorker.execute();
                }
            }
        });
        // The preferred height fits as many rows as the main frame height allows at 90% of the row
        // height. Example: a 900 px frame with 20 px rows gives 900/18 = 50 rows, so 1000 px plus
        // the header; the minimum is a third of that.
        int rowCount = KVConnect.evaClient.getMainFrame().getHeight() / ((int) (this.currentTable.getRowHeight() * 0.9f));
        int viewPortHeightPref = this.currentTable.getRowHeight() * rowCount + this.currentTable.getTableHeader().getPreferredSize().height;
        this.tableScrollPane.setMinimumSize(new Dimension(0, viewPortHeightPref / 3));
        this.tableScrollPane.setPreferredSize(new Dimension(0, viewPortHeightPref));
        this.tableScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.nimbusBorder));
        this.tableScrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        this.tableScrollPane.setInheritsPopupMenu(true);
        Icons.setComponentSizeVariant(this.tableScrollPane.getVerticalScrollBar());
        Icons.setComponentSizeVariant(this.tableScrollPane.getHorizontalScrollBar());

        /**
         * Paging bar
         */
        this.tableBusyLabel = new JXBusyLabel(new Dimension(this.iconSize, this.iconSize));
        this.tableBusyLabel.setVisible(false);

        // The paging bar shows the count text, the paging button, the reload icon and a spinner
        // that is visible only while a table worker runs.
        this.tableInfoLabel = new JLabel("Elemente: Keine");
        this.tableInfoLabel.setForeground(Color.DARK_GRAY);
        this.nextButton = new JideButton("Mehr anzeigen");
        this.nextButton.setForeground(Color.DARK_GRAY);
        this.nextButton.setFocusable(false);
        this.nextButton.setToolTipText("Weitere " + String.valueOf(CHUNK_SIZE) + " Elemente anzeigen");
        this.nextButton.setBorder(this.buttonBorder);
        this.nextButton.setIcon(Icons.getSmallImageIcon("actions", "go-next-view"));
        this.nextButton.setVisible(false);
        this.nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unlike the scroll trigger, the button requires an existing, finished worker.
                // Before the first load, tableContentWorker is null and the click is ignored.
                if (MainPanel.this.tableContentWorker == null || !MainPanel.this.tableContentWorker.isDone()) {
                    return;
                }
                toggleActions(false);
                MainPanel.this.nextButton.setEnabled(false);
                MainPanel.this.tableBusyLabel.setVisible(true);
                MainPanel.this.tableBusyLabel.setBusy(true);
                MainPanel.this.tableContentWorker = new TableContentWorker(MainPanel.this.selectedFolder, String.valueOf(MainPanel.this.currentTableModel.getLowestID() - 1), CHUNK_SIZE);
                MainPanel.this.tableContentWorker.addPropertyChangeListener(MainPanel.this);
                MainPanel.this.tableContentWorker.execute();
            }
        });

        this.reloadAction = new ReloadAction();
        this.reloadButton = new JideButton(this.reloadAction);
        // The reload button shows only the action's icon; name and tooltip stay on the action.
        this.reloadButton.setText(null);
        this.reloadButton.setBorder(null);
        this.reloadButton.setFocusable(false);
        this.reloadButton.setRolloverEnabled(false);

        this.tablePagingBar = new JPanel(new MigLayout("insets 0 n 0 n", ""));
        this.tablePagingBar.setBackground(Colors.nimbusSimpleStriping);
        this.tablePagingBar.add(this.tableInfoLabel);
        this.tablePagingBar.add(new JSeparator(JSeparator.VERTICAL));
        this.tablePagingBar.add(this.nextButton);
        this.tablePagingBar.add(new JSeparator(JSeparator.VERTICAL));
        this.tablePagingBar.add(this.reloadButton, "right, pushx");
        this.tablePagingBar.add(new JSeparator(JSeparator.VERTICAL));
        this.tablePagingBar.add(this.tableBusyLabel);

        JPanel containerNorth = new JPanel(new BorderLayout());
        containerNorth.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Colors.nimbusBorder));
        containerNorth.add(this.tableScrollPane, BorderLayout.CENTER);
        containerNorth.add(this.tablePagingBar, BorderLayout.SOUTH);
        this.contentViewer = new ContentViewer();
        this.contentViewer.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Colors.nimbusBorder));

        JSplitPane splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setLeftComponent(containerNorth);
        splitPane.setRightComponent(this.contentViewer);

        // Each folder name is inserted at the list index given by INDEX_FOLDER_MAP, so list index
        // i corresponds to INDEX_FOLDER_MAP.get(i), which the selection listener and the Alt-key
        // bindings rely on.
        DefaultListModel<String> listModel = new DefaultListModel<>();
        for (Map.Entry<Integer, String> entry : AbstractBeanTableModel.INDEX_FOLDER_MAP.entrySet()) {
            listModel.add(entry.getKey(), AbstractBeanTableModel.FOLDER_NAME_MAP.get(entry.getValue()));
        }
        this.folderList = new JList<>(listModel);
        this.folderList.setOpaque(false);
        this.folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Ignores negative or out-of-range indices, reselection of the folder already shown, and
        // adjusting events. It then swaps the current table, model, filter and command bar
        // together and replaces the center command bar. The table reloads when a bean is pending
        // or the folder's total is unknown; otherwise the cached rows stay and only the label,
        // viewer, actions and spinner are refreshed.
        this.folderList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (MainPanel.this.folderList.getSelectedIndex() < 0) {
                    return;
                }
                if (MainPanel.this.folderList.getSelectedIndex() >= AbstractBeanTableModel.INDEX_FOLDER_MAP.size()) {
                    return;
                }
                if (MainPanel.this.folderList.isSelectionEmpty() || AbstractBeanTableModel.INDEX_FOLDER_MAP.get(MainPanel.this.folderList.getSelectedIndex()).equals(MainPanel.this.selectedFolder)) {
                    return;
                }
                if (e.getValueIsAdjusting()) {
                    return;
                }
                MainPanel.this.selectedFolder = AbstractBeanTableModel.INDEX_FOLDER_MAP.get(MainPanel.this.folderList.getSelectedIndex());
                MainPanel.this.northPanel.remove(MainPanel.this.currentCommandBar);
                // Any code other than OUBX, SENT and INBX falls through to the trash set.
                switch (MainPanel.this.selectedFolder) {
                    case "OUBX":
                        MainPanel.this.currentTable = MainPanel.this.outboxTable;
                        MainPanel.this.currentTableModel = MainPanel.this.outboxTableModel;
                        MainPanel.this.currentFilterField = MainPanel.this.outboxFilterField;
                        MainPanel.this.currentCommandBar = MainPanel.this.outboxCommandBar;
                        break;
                    case "SENT":
                        MainPanel.this.currentTable = MainPanel.this.sentTable;
                        MainPanel.this.currentTableModel = MainPanel.this.sentTableModel;
                        MainPanel.this.currentFilterField = MainPanel.this.sentFilterField;
                        MainPanel.this.currentCommandBar = MainPanel.this.sentCommandBar;
                        break;
                    case "INBX":
                        MainPanel.this.currentTable = MainPanel.this.inboxTable;
                        MainPanel.this.currentTableModel = MainPanel.this.inboxTableModel;
                        MainPanel.this.currentFilterField = MainPanel.this.inboxFilterField;
                        MainPanel.this.currentCommandBar = MainPanel.this.inboxCommandBar;
                        break;
                    default:
                        MainPanel.this.currentTable = MainPanel.this.trashTable;
                        MainPanel.this.currentTableModel = MainPanel.this.trashTableModel;
                        MainPanel.this.currentFilterField = MainPanel.this.trashFilterField;
                        MainPanel.this.currentCommandBar = MainPanel.this.trashCommandBar;
                        break;
                }

                MainPanel.this.northPanel.add(MainPanel.this.currentCommandBar, BorderLayout.CENTER);
                MainPanel.this.northPanel.validate();
                MainPanel.this.northPanel.repaint();

                if (MainPanel.this.showBeanId != null) {
                    reloadTable(MainPanel.this.showBeanId);
                } else if (MainPanel.this.folderMaxElementsMap.getOrDefault(MainPanel.this.selectedFolder, -1) < 0) {
                    reloadTable(null);
                } else {
                    setInfoLabel();
                    setContentView(MainPanel.this.currentTable, MainPanel.this.currentTableModel, MainPanel.this.selectedFolder);
                    toggleActions(true);
                    MainPanel.this.tableBusyLabel.setVisible(false);
                    MainPanel.this.tableBusyLabel.setBusy(false);
                }
                // The viewport is switched after either branch, so the scroll pane always shows
                // the newly current table.
                MainPanel.this.tableScrollPane.setViewportView(MainPanel.this.currentTable);
            }
        });

        // Alt+1 to Alt+4 work anywhere in the window. One shared action maps the action command
        // "1" to "4" onto list indices 0 to 3; a null or other command only moves focus to the
        // list.
        InputMap focusedWindowMap = this.folderList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.ALT_DOWN_MASK), "select_inbox");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.ALT_DOWN_MASK), "select_outbox");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.ALT_DOWN_MASK), "select_sent");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.ALT_DOWN_MASK), "select_trash");
        AbstractAction action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                MainPanel.this.folderList.requestFocusInWindow();
                if (null == ev.getActionCommand()) {
                    return;
                }
                switch (ev.getActionCommand()) {
                    case "1":
                        MainPanel.this.folderList.setSelectedIndex(0);
                        break;
                    case "2":
                        MainPanel.this.folderList.setSelectedIndex(1);
                        break;
                    case "3":
                        MainPanel.this.folderList.setSelectedIndex(2);
                        break;
                    case "4":
                        MainPanel.this.folderList.setSelectedIndex(3);
                        break;
                    default:
                        break;
                }
            }

        };
        ActionMap map = this.folderList.getActionMap();
        map.put("select_inbox", action);
        map.put("select_outbox", action);
        map.put("select_sent", action);
        map.put("select_trash", action);

        // Right arrow in the list focuses the table and selects its first row if nothing is
        // selected; that selection fires the table listener, which loads the viewer. An empty
        // table keeps focus in the list.
        final InputMap listFocusedMap = this.folderList.getInputMap(JComponent.WHEN_FOCUSED);
        listFocusedMap.put(KeyStroke.getKeyStroke("RIGHT"), "jump_in_table");
        map.put("jump_in_table", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                if (MainPanel.this.currentTableModel.getRowCount() > 0) {
                    MainPanel.this.currentTable.requestFocusInWindow();
                    if (MainPanel.this.currentTable.getSelectedRowCount() < 1) {
                        MainPanel.this.currentTable.getSelectionModel().setSelectionInterval(0, 0);
                    }
                }
            }
        });

        this.loginAction = new LoginAction();
        this.logoutAction = new LogoutAction();
        // Send-all and send-selected share Alt+S. Each per-service action carries a 14 px icon in
        // its service's color and its own mnemonic.
        this.sendAllAction = new SendAction(ACTION_CMD_SEND_ALL, "Sendet alle Nachrichten (ALT+S)", Icons.getSmallImageIcon("actions", "mail-send"), KeyEvent.VK_S);
        this.sendSelectedAction = new SendAction(ACTION_CMD_SEND_SELECTED, "Sendet ausgewählte Nachrichten", Icons.getSmallImageIcon("actions", "mail-send"), KeyEvent.VK_S);
        this.sendArztbriefAction = new SendAction(ACTION_CMD_SEND_EARZTBRIEF, "Sendet eArztbriefe", Icons.getColorImageIcon(14, Service.eArztbrief.getColorValue()), KeyEvent.VK_A);
        this.sendOneClickAction = new SendAction(ACTION_CMD_SEND_ONECLICK, "Sendet 1-Click-Abrechnungen", Icons.getColorImageIcon(14, Service.OneClick.getColorValue()), KeyEvent.VK_C);
        this.sendDaleUVAction = new SendAction(ACTION_CMD_SEND_DALEUV, "Sendet DALE-UV-Berichte", Icons.getColorImageIcon(14, Service.DaleUV.getColorValue()), KeyEvent.VK_B);
        this.sendDMPAction = new SendAction(ACTION_CMD_SEND_EDMP, "Sendet eDMP-Dokumentationen", Icons.getColorImageIcon(14, Service.eDMP.getColorValue()), KeyEvent.VK_D);
        this.sendNachrichtAction = new SendAction(ACTION_CMD_SEND_ENACHRICHT, "Sendet eNachrichten", Icons.getColorImageIcon(14, Service.eNachricht.getColorValue()), KeyEvent.VK_N);
        this.sendQSPBAction = new SendAction(ACTION_CMD_SEND_QSPB, "Sendet QSPB-Dokumentationen", Icons.getColorImageIcon(14, Service.QSPB.getColorValue()), KeyEvent.VK_P);
        this.sendLDTBefundTriggerAction = new SendLDTBefundTriggerAction();
        this.deleteAction = new DeleteAction();
        this.restoreAction = new RestoreAction();
        this.openAction = new OpenAction();
        this.archiveAction = new ArchiveAction();
        this.signAction = new SignAction();
        // Verify and save start with no document or bean; toggleActions supplies one before it
        // enables them.
        this.verifySignatureAction = new VerifySignatureAction(null);
        this.saveLDTBefundAction = new SaveLDTBefundAction(null);
        this.receiveAction = new ReceiveAction();
        this.logInOutButton = new JideButton(this.loginAction);
        this.logInOutButton.setBorder(this.buttonBorder);
        this.logInOutButton.setFocusable(false);
        // A click on the split button's main part sends all messages; its menu holds send-selected
        // and the per-service variants. It stays disabled until toggleActions enables
        // sendAllAction for a non-empty outbox while logged in.
        this.sendButton = new JideSplitButton(this.sendAllAction);
        this.sendButton.setBorder(this.buttonBorder);
        this.sendButton.setFocusable(false);
        this.sendButton.add(this.sendSelectedAction);
        this.sendButton.add(new JSeparator());
        this.sendButton.add(this.sendOneClickAction);
        this.sendButton.add(this.sendArztbriefAction);
        this.sendButton.add(this.sendDMPAction);
        this.sendButton.add(this.sendDaleUVAction);
        this.sendButton.add(this.sendQSPBAction);
        this.sendButton.add(this.sendNachrichtAction);
        this.sendButton.setEnabled(false);
        this.sendLDTBefundTriggerButton = new JideButton(this.sendLDTBefundTriggerAction);
        this.sendLDTBefundTriggerButton.setBorder(this.buttonBorder);
        this.sendLDTBefundTriggerButton.setFocusable(false);
        this.archiveButton = new JideButton(this.archiveAction);
        this.archiveButton.setBorder(this.buttonBorder);
        this.archiveButton.setFocusable(false);
        this.signButton = new JideButton(this.signAction);
        this.signButton.setBorder(this.buttonBorder);
        this.signButton.setFocusable(false);
        this.verifySignatureButton = new JideButton(this.verifySignatureAction);
        this.verifySignatureButton.setBorder(this.buttonBorder);
        this.verifySignatureButton.setFocusable(false);
        this.receiveButton = new JideButton(this.receiveAction);
        this.receiveButton.setBorder(this.buttonBorder);
        this.receiveButton.setFocusable(false);

        // commandBar holds the actions common to all folders and stays at WEST. The
        // folder-specific bars with their filter fields go to CENTER and are swapped by the folder
        // listener.
        this.commandBar = new CommandBar();
        this.commandBar.setBorderPainted(false);
        this.commandBar.add(this.logInOutButton);
        this.commandBar.add(this.receiveButton);
        this.commandBar.add(this.sendButton);
        this.commandBar.add(this.sendLDTBefundTriggerButton);
        this.commandBar.add(this.signButton);

        this.inboxCommandBar = new CommandBar();
        this.inboxCommandBar.setBorderPainted(false);
        this.inboxCommandBar.add(this.inboxFilterField);
        this.inboxCommandBar.addSeparator();
        this.inboxCommandBar.add(this.archiveButton);
        this.inboxCommandBar.addSeparator();
        this.inboxCommandBar.add(this.verifySignatureButton);
        this.outboxCommandBar = new CommandBar();
        this.outboxCommandBar.setBorderPainted(false);
        this.outboxCommandBar.add(this.outboxFilterField);
        this.sentCommandBar = new CommandBar();
        this.sentCommandBar.add(this.sentFilterField);
        this.trashCommandBar = new CommandBar();
        this.trashCommandBar.add(this.trashFilterField);

        // This is only a placeholder, so that northPanel has a center component; the first folder
        // selection removes it and adds the selected folder's bar.
        this.currentCommandBar = this.outboxCommandBar;
        this.connectionStatusLabel = new JLabel();
        FontMetrics fm = this.connectionStatusLabel.getFontMetrics(this.connectionStatusLabel.getFont());
        // Fixes the label height to one line of its font, so that the status bar keeps its height
        // while the label is empty.
        this.connectionStatusLabel.setPreferredSize(new java.awt.Dimension(this.connectionStatusLabel.getPreferredSize().width, fm.getHeight()));
        this.notificationStatusLabel = new JLabel();
        this.statusBusyLabel = new JXBusyLabel(new Dimension(this.iconSize, this.iconSize));
        this.statusBusyLabel.setVisible(false);
        this.statusBar = new JXStatusBar();
        this.statusBar.putClientProperty(BasicStatusBarUI.AUTO_ADD_SEPARATOR, true);
        this.statusBar.add(this.connectionStatusLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
        this.statusBar.add(this.notificationStatusLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
        this.statusBar.add(this.statusBusyLabel, new JXStatusBar.Constraint(this.iconSize));
        // A single-shot timer; because setNotificationLabel restarts it, each message stays
        // visible for 10 seconds after the latest one.
        this.notificationStatusTimer = new Timer(10 * 1000, ae -> notificationStatusLabel.setText(null));
        this.notificationStatusTimer.setRepeats(false);

        // One compound border instance is shared by the north and south panels.
        Border border = BorderFactory.createCompoundBorder(
                new PartialLineBorder(Color.LIGHT_GRAY, 1, 12),
                new PartialLineBorder(Color.LIGHT_GRAY, 1, 2));
        this.northPanel = new JPanel(new BorderLayout(0, 0));
        this.northPanel.setBorder(border);
        this.northPanel.setBackground(this.commandBar.getBackground());
        this.northPanel.setOpaque(true);
        this.northPanel.add(this.commandBar, BorderLayout.WEST);
        this.northPanel.add(this.currentCommandBar, BorderLayout.CENTER);

        this.westPanel = new JPanel(new MigLayout());
        this.westPanel.setBackground(this.logInOutButton.getBackground());
        this.westPanel.add(this.folderList, "gapleft 10, growx, wrap");
        this.centerPanel = new JPanel(new BorderLayout());
        this.centerPanel.add(this.westPanel, BorderLayout.WEST);
        this.centerPanel.add(splitPane, BorderLayout.CENTER);

        this.southPanel = new JPanel(new BorderLayout(0, 0));
        this.southPanel.setBorder(border);
        this.southPanel.setBackground(this.commandBar.getBackground());
        this.southPanel.add(this.statusBar, BorderLayout.CENTER);
        this.southPanel.setOpaque(true);

        // Runs after all child components exist, so the size variant and the UI refresh reach
        // every component added so far.
        Icons.setContainerSizeVariant(this);
        SwingUtilities.updateComponentTreeUI(this);

        this.setLayout(new BorderLayout());
        this.add(this.northPanel, BorderLayout.NORTH);
        this.add(this.centerPanel, BorderLayout.CENTER);
        this.add(this.southPanel, BorderLayout.SOUTH);

        // Fires the folder-list listener for index 0, which sets selectedFolder and starts the
        // first table load. selectedFolder is null until this line, so code that compares it must
        // not run earlier.
        this.folderList.setSelectedIndex(0);

        // Only "currentStatus" changes from the login service arrive here, and they are handled by
        // the LoginService.Status branch at the end of propertyChange.
        KVConnect.loginService.addPropertyChangeListener("currentStatus", this);

        // When the panel itself gets focus, the focus is passed on to the visible table so that
        // keyboard navigation works at once.
        this.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                MainPanel.this.currentTable.requestFocusInWindow();
            }

        });

        // 12 × 60 × 60 × 1000 = 43,200,000 ms. The timer invokes logoutAction; it is restarted at
        // each LOGGED_IN and stopped at LOGGED_OUT.
        this.autoLogoutTimer = new Timer(12 /* h */ * 60 /* min */* 60 /* s */ * 1000 /* ms */, this.logoutAction);

    }

    @Override
    public void opened(ConnectionEvent e) {
        // Connection callbacks can arrive off the event thread, so the label is updated through
        // invokeLater. The event source's string form is shown as the connection target.
        SwingUtilities.invokeLater(() -> {
            this.connectionStatusLabel.setText("Verbunden mit " + e.getSource());
        });
    }

    /**
     * Ignored; closed() clears the connection label instead.
     */
    @Override
    public void disconnected(ConnectionEvent e) {
        // noop
    }

    @Override
    public void closed(ConnectionEvent e) {
        // Clears the connection text and tooltip on the event thread.
        SwingUtilities.invokeLater(() -> {
            this.connectionStatusLabel.setText(null);
            this.connectionStatusLabel.setToolTipText(null);
        });
    }

    @Override
    public void notification(StoreEvent se) {
        SwingUtilities.invokeLater(() -> {
            setNotificationLabel(se.getMessage(), (se.getMessageType() == StoreEvent.ALERT));
        });
    }

    /**
     * The transport outcome callbacks are ignored here; send results come back through the
     * SendMessageWorker reply handled in sendBeans.
     */
    @Override
    public void messageDelivered(TransportEvent te) {
        // noop
    }

    @Override
    public void messageNotDelivered(TransportEvent te) {
        // noop
    }

    @Override
    public void messagePartiallyDelivered(TransportEvent te) {
        // noop
    }

    /**
     * Dispatches by event source in this order: content worker, table worker, POP3 routine, send
     * worker, and finally login status. Every earlier branch returns, so the last switch sees only
     * events whose newValue is a LoginService.Status.
     */
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        Object source = pce.getSource();
        String propertyName = pce.getPropertyName();
        Object newValue = pce.getNewValue();
        Object oldValue = pce.getOldValue();

        if (source instanceof ContentViewerWorker) {
            // Only "DONE" carries the rendered result. A null result clears the viewer.
            if (!Objects.equals(propertyName, "DONE")) {
                return;
            }
            ContentViewerContainer content = (ContentViewerContainer) newValue;
            if (content != null) {
                this.contentViewer.setHeader(content.header);
                this.contentViewer.setContent(content.content);
            } else {
                this.contentViewer.resetView();
            }
            return;
        }

        if (source instanceof TableContentWorker) {
            // The property name "setCursor" must match the worker's spelling exactly; it carries
            // a Cursor in newValue.
            if (propertyName.equals("setCursor")) {
                setCursor((Cursor) newValue);
                return;
            }
            // For the three data events, oldValue carries the folder code. A worker for a folder
            // that is no longer visible therefore still fills that folder's own table and model.
            if (!Objects.equals(propertyName, "initDone")
                    && !Objects.equals(propertyName, "pageDone")
                    && !Objects.equals(propertyName, "selectBean")) {
                return;
            }
            String folder = String.valueOf(oldValue);
            SortableTable table = this.folderTableMap.get(folder);
            AbstractBeanTableModel tableModel = this.folderTableModelMap.get(folder);
            switch (propertyName) {
                case "initDone":
                    // "initDone" replaces all rows after permanently clearing the selection. The
                    // viewer refreshes only when that folder is the visible one.
                    table.clearSelectionPermanently();
                    tableModel.replaceAll((List) newValue);
                    TableUtils.autoResizeAllRows(table);
                    if (tableModel.equals(this.currentTableModel)) {
                        setContentView(table, tableModel, folder);
                    }
                    break;
                case "pageDone":
                    // "pageDone" appends the new page and refreshes the viewer for the table's
                    // current selection.
                    tableModel.addAll((List) newValue, true);
                    setContentView(table, tableModel, folder);
                    break;
                case "selectBean":
                    // newValue carries the bean ID. The model row is converted to a view row
                    // through the filter and sort wrappers, and -1 at either step means the bean
                    // is absent or filtered out, so nothing is selected. Scrolling is queued with
                    // invokeLater, so it runs after the current event has finished.
                    TableUtils.autoResizeAllRows(table);
                    int rowModel = tableModel.getRowForID(String.valueOf(newValue));
                    if (rowModel > -1) {
                        final int rowView = TableModelWrapperUtils.getRowAt(table.getModel(), rowModel);
                        if (rowView > -1) {
                            table.setRowSelectionInterval(rowView, rowView);
                            SwingUtilities.invokeLater(() -> {
                                table.scrollRowToVisible(rowView);
                            });
                        }
                    }
                    break;
            }
            // The spinner stops and actions come back only when the finished worker belongs to the
            // visible folder; a result for a background folder leaves the current busy state
            // alone.
            if (tableModel.equals(this.currentTableModel)) {
                setInfoLabel();
                this.tableBusyLabel.setVisible(false);
                this.tableBusyLabel.setBusy(false);
                toggleActions(true);
            }
            return;
        }

        // POP3 lifecycle: receiving is disabled while a poll runs. The shared spinner is hidden at
        // DONE only if no send is running.
        if (source instanceof POP3PollingRoutine) {
            if (!(newValue instanceof SwingWorker.StateValue)) {
                return;
            }
            switch ((SwingWorker.StateValue) newValue) {
                case STARTED:
                    this.pop3IsBusy = true;
                    this.receiveAction.setEnabled(false);
                    this.statusBusyLabel.setVisible(true);
                    this.statusBusyLabel.setBusy(true);
                    break;
                case DONE:
                    this.pop3IsBusy = false;
                    this.receiveAction.setEnabled(true);
                    if (!this.smtpIsBusy) {
                        this.statusBusyLabel.setVisible(false);
                        this.statusBusyLabel.setBusy(false);
                    }
                    break;
            }
            return;
        }

        if (source instanceof SendMessageWorker) {
            // SendMessageWorker state changes toggle smtpIsBusy the same way. A "notification"
            // event shows newValue as text, in alert style when oldValue equals the Integer 1.
            if (newValue instanceof SwingWorker.StateValue) {
                switch ((SwingWorker.StateValue) newValue) {
                    case STARTED:
                        this.smtpIsBusy = true;
                        this.statusBusyLabel.setVisible(true);
                        this.statusBusyLabel.setBusy(true);
                        break;
                    case DONE:
                        this.smtpIsBusy = false;
                        if (!this.pop3IsBusy) {
                            this.statusBusyLabel.setVisible(false);
                            this.statusBusyLabel.setBusy(false);
                        }
                        break;
                }
                return;
            }
            if (Objects.equals(propertyName, "notification")) {
                setNotificationLabel(String.valueOf(newValue), Objects.equals(oldValue, 1));
            }
            return;
        }

        if (!(newValue instanceof LoginService.Status)) {
            return;
        }

        LoginService.Status currentStatus = (LoginService.Status) newValue;
        switch (currentStatus) {
            // Swaps the login button to logout, starts polling unless a live handle exists,
            // enables actions and starts the 12-hour timer. The first poll comes after 10 s, then
            // every 30 s in audit or debug mode and every 300 s otherwise.
            case LOGGED_IN:
                this.logInOutButton.setAction(this.logoutAction);
                KVConnect.evaClient.setTitle();
                if (this.pop3PollingRoutineHandle == null || this.pop3PollingRoutineHandle.isDone()) {
                    POP3PollingRoutine pop3PollingRoutine = new POP3PollingRoutine(KVConnect.evaConnector, KVConnect.uci, KVConnect.loginService.getSession(), this, this, this, this);
                    this.pop3PollingRoutineHandle = KVConnect.evaClient.getScheduledExecutorService().scheduleAtFixedRate(pop3PollingRoutine, 10, (KVConnect.isAuditMode() || KVConnect.isDebugMode()) ? 30 : 5 * 60, TimeUnit.SECONDS);
                }
                toggleActions(true);
                this.autoLogoutTimer.restart();
                break;
            // Cancels polling with interrupt and releases a held outbox lock on a new thread,
            // which is why oubxLockHeld is volatile. It then clears the texts and disables all
            // actions. The selection is cleared before index 1 is selected.
            case LOGGED_OUT:
                if (this.pop3PollingRoutineHandle != null) {
                    this.pop3PollingRoutineHandle.cancel(true);
                    this.pop3PollingRoutineHandle = null;
                }
                if (this.oubxLockHeld) {
                    new Thread(() -> {
                        unlockOubx();
                    }).start();
                }
                this.logInOutButton.setAction(this.loginAction);
                KVConnect.evaClient.setTitle();
                this.notificationStatusLabel.setText(null);
                KVConnect.evaClient.setStatusbarText(null);
                toggleActions(false);
                this.folderList.clearSelection();
                this.folderList.setSelectedIndex(1);
                this.autoLogoutTimer.stop();
                break;
        }
    }

    private void setNotificationLabel(String notification, boolean isAlert) {
        // The text is placed inside HTML tags; in alert style it sits in a span styled bold dark
        // red. Restarting the timer keeps the message for another 10 seconds.
        StringBuilder msg = new StringBuilder("<html>");
        if (isAlert) {
            msg.append("<span style=\"color: darkred; font-weight: bold;\">").append(notification).append("</span>");
        } else {
            msg.append(notification);
        }
        this.notificationStatusTimer.restart();
        this.notificationStatusLabel.setText(msg.append("</html>").toString());
    }

    private void setInfoLabel() {
        // When the visible folder's total is unknown and a database connection exists, the total
        // is read with a database command and cached. A failure or a non-numeric reply is
        // swallowed, and the total stays -1.
        if (KVConnect.evaConnector != null && KVConnect.evaConnector.getEVADirect() != null) {
            if (this.folderMaxElementsMap.getOrDefault(this.selectedFolder, -1) < 0) {
                try {
                    int maxElements = Integer.parseInt(KVConnect.evaConnector.executeCommandWithoutStringTranslation(KVConnect.uci, "W $G(^MAIL(\"" + this.selectedFolder + "\"))").trim());
                    this.folderMaxElementsMap.put(this.selectedFolder, maxElements);
                } catch (NumberFormatException | RemoteException | MumpsExecuteException ex) {
                }
            }
        }
        int maxElements = this.folderMaxElementsMap.getOrDefault(this.selectedFolder, -1);
        int filterRowCount = this.currentFilterField.getDisplayTableModel().getRowCount();
        int rowCount = this.currentTableModel.getRowCount();
        // Example: 100 filtered rows and a total of 250 show "Elemente: 100 / 250"; no rows show
        // "Keine"; a total of -1 shows "Unbekannt".
        this.tableInfoLabel.setText("Elemente: " + ((filterRowCount < 1) ? "Keine" : (filterRowCount + " / " + ((maxElements == -1) ? "Unbekannt" : maxElements))));
        // The paging button appears while fewer rows are loaded than the total, e.g. 100 < 250.
        // With the total at -1 it stays hidden, since no count is below -1. The outbox never shows
        // it, because reloadTable requests it with -1 instead of CHUNK_SIZE.
        if (!this.selectedFolder.equals("OUBX")) {
            this.nextButton.setVisible(rowCount < maxElements);
            this.nextButton.setEnabled(rowCount < maxElements);
        } else {
            this.nextButton.setVisible(false);
            this.nextButton.setEnabled(false);
        }
    }

    /**
     * Shows the selected bean in the contentViewer.
     *
     * @param table
     * @param tableModel
     * @param folderName
     */
    private void setContentView(SortableTable table, AbstractBeanTableModel tableModel, String folderName) {
        // A running viewer worker is cancelled and detached first, so that a slow load for an
        // earlier selection cannot overwrite the view. Exactly one selected row starts a new
        // worker whose "DONE" lands in propertyChange; no selection clears the viewer; several
        // rows show an HTML note with the count.
        int selectedRowCount = table.getSelectedRowCount();
        if (this.contentViewWorker != null && !this.contentViewWorker.isDone()) {
            this.contentViewWorker.removePropertyChangeListener(this);
            this.contentViewWorker.cancel(true);
            this.contentViewWorker = null;
        }

        if (selectedRowCount == 1) {
            AbstractBean bean = getSelectedBean(table, tableModel);
            if (bean == null) {
                return;
            }

            this.contentViewWorker = new ContentViewerWorker(bean, folderName, tableModel);
            this.contentViewWorker.addPropertyChangeListener(this);
            this.contentViewWorker.execute();
        } else if (selectedRowCount < 1) {
            this.contentViewer.resetView();
        } else {
            this.contentViewer.setHeader(null);
            this.contentViewer.setContent("<html><p class=\"t1\">Es wurden " + String.valueOf(this.currentTable.getSelectedRowCount()) + " Elemente ausgewählt </p>"
                    + "<div class=\"lspace\"></div>"
                    + "<p class=\"info\">Bei gedrückter <span class=\"emp\">Strg-Taste</span> lassen sich einzelne Auswahlen gezielt wieder aufheben.</p>"
                    + "</html>");
        }
    }

    /**
     * getSelectedRow yields the first selected view row, so with a multi-row selection this is the
     * topmost one.
     */
    private AbstractBean getSelectedBean(SortableTable table, AbstractBeanTableModel model) {
        return getBean(table, model, table.getSelectedRow());
    }

    private AbstractBean getBean(SortableTable table, AbstractBeanTableModel model, int selectedRowView) {
        // Maps the view row to the actual model row through the filter and sort wrappers. It
        // returns null for -1 or an empty model.
        if (selectedRowView > -1 && model.getRowCount() > 0) {
            return model.getBean(TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowView));
        }
        return null;
    }

    /**
     * With enable false every action is disabled; loading code uses this. With true each action is
     * derived from login state, folder and selection. In both cases signButton is re-pointed: sign
     * in the outbox, verify signature elsewhere.
     */
    private void toggleActions(boolean enable) {
        if (enable) {
            boolean isLoggedIn = KVConnect.loginService.isLoggedIn();
            // Send
            boolean isSendPossible = isLoggedIn && selectedFolder.equals("OUBX");
            int[] selectedRowsView = this.currentTable.getSelectedRows();
            Set<Service> serviceSet = EnumSet.noneOf(Service.class);
            boolean isSignPossible = false;

            if (isSendPossible) {
                if (selectedRowsView.length < 1) {
                    for (int rowView = 0; rowView < this.currentTable.getRowCount(); rowView++) {
                        AbstractBean bean = getBean(this.currentTable, this.currentTableModel, rowView);
                        if (bean != null && bean instanceof ServiceBean) {
                            serviceSet.add(bean.getServiceType());
                            if (!isSignPossible
                                    && bean.getServiceType().equals(Service.eArztbrief)
                                    && bean.getSignedTimestamp() < 1) {
                                isSignPossible = true;
                            }
                        }
                    }
                } else {
                    for (int selectedRowView : selectedRowsView) {
                        AbstractBean bean = getBean(this.currentTable, this.currentTableModel, selectedRowView);
                        if (bean != null && bean instanceof ServiceBean) {
                            serviceSet.add(bean.getServiceType());
                            if (!isSignPossible
                                    && bean.getServiceType().equals(Service.eArztbrief)
                                    && bean.getSignedTimestamp() < 1) {
                                isSignPossible = true;
                            }
                        }
                    }
                }
            }
            boolean isArchivePossible = false;
            boolean isOpenPossible = false;
            boolean isVerifySignaturePossible = false;
            boolean isLDTBefund = false;
            boolean isDeletable = false;
            if (isLoggedIn && !selectedFolder.equals("OUBX")) {
            }
            // Single-selection checks. In the inbox, archiving follows the bean, and verify is
            // bound to the first document with a positive signed timestamp. For LDTBefund beans, a
            // matching header enables saving when a document name ends in ".ldt" in any case,
            // while any other header makes the bean deletable.
            if (this.currentTable.getSelectedRowCount() == 1) {
                AbstractBean bean = getSelectedBean(this.currentTable, this.currentTableModel);
                if (bean != null) {
                    if (selectedFolder.equals("INBX")) {
                        if (bean.isArchiveable()) {
                            isArchivePossible = true;
                        }
                        for (AbstractBean.Document document : bean.getDocuments()) {
                            if (document.getSignedTimestamp() > 0) {
                                this.verifySignatureAction.setDocument(document);
                                isVerifySignaturePossible = true;
                                break;
                            }
                        }
                        if (bean.getServiceType().equals(Service.LDTBefund)) {
                            if (bean.getXKVCHeader().equals(Service.LDTBefund.getValueForHeader())) {
                                for (AbstractBean.Document document : bean.getDocuments()) {
                                    String fileName = document.getFileName();
                                    if (fileName != null && fileName.toLowerCase().endsWith(".ldt")) {
                                        this.saveLDTBefundAction.setBean(bean);
                                        isLDTBefund = true;
                                        break;
                                    }
                                }
                            } else {
                                isDeletable = true;
                            }
                        }
                    }
                    // Opening is possible whenever desktop edit or open is supported. Otherwise,
                    // only on Linux, it is possible for the types openBean renders itself:
                    // eArztbrief and DaleUV in any folder, and eDMP, eHKS and FEK in the inbox.
                    if (KVConnect.desktop != null && (KVConnect.editIsSupported || KVConnect.openIsSupported)) {
                        isOpenPossible = true;
                    } else if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                        if (bean.getServiceType().equals(Service.eArztbrief)) {
                            isOpenPossible = true;
                        } else if (bean.getServiceType().equals(Service.DaleUV)) {
                            isOpenPossible = true;
                        } else if (selectedFolder.equals("INBX")) {
                            if (bean.getServiceType().equals(Service.eDMP)) {
                                isOpenPossible = true;
                            } else if (bean.getServiceType().equals(Service.eHKS)) {
                                isOpenPossible = true;
                            } else if (bean.getServiceType().equals(Service.FEK)) {
                                isOpenPossible = true;
                            }
                        }

                    }
                }
            }
            // All send variants depend on isSendPossible; the split button follows sendAllAction,
            // and each per-service action also needs its service among the counted rows.
            this.sendAllAction.setEnabled(isSendPossible && this.currentTable.getRowCount() > 0);
            this.sendButton.setEnabled(this.sendAllAction.isEnabled());
            this.sendSelectedAction.setEnabled(isSendPossible && this.currentTable.getSelectedRowCount() > 0);
            this.sendArztbriefAction.setEnabled(isSendPossible && serviceSet.contains(Service.eArztbrief));
            this.sendDMPAction.setEnabled(isSendPossible && serviceSet.contains(Service.eDMP));
            this.sendDaleUVAction.setEnabled(isSendPossible && serviceSet.contains(Service.DaleUV));
            this.sendNachrichtAction.setEnabled(isSendPossible && serviceSet.contains(Service.eNachricht));
            this.sendOneClickAction.setEnabled(isSendPossible && serviceSet.contains(Service.OneClick));
            this.sendQSPBAction.setEnabled(isSendPossible && serviceSet.contains(Service.QSPB));
            this.sendLDTBefundTriggerAction.setEnabled(isLoggedIn);
            // Delete covers any selection in the trash and the outbox, but in the inbox only a
            // single LDTBefund bean with a non-matching header, through isDeletable.
            this.deleteAction.setEnabled(isLoggedIn
                    && (selectedFolder.equals("TRSH")
                    || selectedFolder.equals("OUBX")
                    || (selectedFolder.equals("INBX") && isDeletable)
                    ) && this.currentTable.getSelectedRowCount() > 0);
            this.restoreAction.setEnabled(isLoggedIn && selectedFolder.equals("TRSH") && this.currentTable.getSelectedRowCount() > 0);
            this.archiveAction.setEnabled(isLoggedIn && isArchivePossible);
            this.openAction.setEnabled(isLoggedIn && isOpenPossible);
            this.signAction.setEnabled(isLoggedIn && isSignPossible);
            this.verifySignatureAction.setEnabled(isLoggedIn && isVerifySignaturePossible);
            this.saveLDTBefundAction.setEnabled(isLoggedIn && isLDTBefund);
            this.receiveAction.setEnabled(isLoggedIn);
        } else {
            this.sendAllAction.setEnabled(false);
            this.sendButton.setEnabled(false);
            this.sendArztbriefAction.setEnabled(false);
            this.sendDMPAction.setEnabled(false);
            this.sendDaleUVAction.setEnabled(false);
            this.sendNachrichtAction.setEnabled(false);
            this.sendOneClickAction.setEnabled(false);
            this.sendQSPBAction.setEnabled(false);
            this.sendLDTBefundTriggerAction.setEnabled(false);
            this.deleteAction.setEnabled(false);
            this.restoreAction.setEnabled(false);
            this.archiveAction.setEnabled(false);
            this.openAction.setEnabled(false);
            this.signAction.setEnabled(false);
            this.verifySignatureAction.setEnabled(false);
            this.saveLDTBefundAction.setEnabled(false);
            this.receiveAction.setEnabled(false);
        }
        this.signButton.setAction(selectedFolder.equals("OUBX") ? this.signAction : this.verifySignatureAction);
    }

    /**
     * Query a new set of data to be viewed in the table.
     *
     * @param minimumBeanID
     */
    private void reloadTable(String minimumBeanID) {
        // Cancels a running table worker, disables actions, hides paging and starts the spinner.
        // With a bean ID the request spans from that ID to one below the lowest loaded ID, or to
        // 99999999 when nothing is loaded; e.g. lowest 500 and bean "320" request "320" to "499".
        // Without an ID the first page is requested with an empty start and CHUNK_SIZE rows, or -1
        // for the outbox.
        if (this.tableContentWorker != null && !this.tableContentWorker.isDone()) {
            this.tableContentWorker.removePropertyChangeListener(this);
            this.tableContentWorker.cancel(true);
            this.tableContentWorker = null;
        }

        toggleActions(false);
        this.nextButton.setEnabled(false);
        this.nextButton.setVisible(false);
        this.tableBusyLabel.setVisible(true);
        this.tableBusyLabel.setBusy(true);

        if (minimumBeanID != null) {
            String maximumBeanId;
            if (this.currentTableModel.getLowestID() < 1) {
                maximumBeanId = "99999999";
            } else {
                maximumBeanId = String.valueOf(this.currentTableModel.getLowestID() - 1);
            }
            this.tableContentWorker = new TableContentWorker(this.selectedFolder, minimumBeanID, maximumBeanId);
        } else {
            this.tableContentWorker = new TableContentWorker(this.selectedFolder, "", this.selectedFolder.equals("OUBX") ? -1 : CHUNK_SIZE);
        }
        this.tableContentWorker.addPropertyChangeListener(this);
        this.tableContentWorker.execute();
        this.showBeanId = null;
    }

    /**
     * Does nothing unless openAction is enabled, so keyboard and double-click paths obey the same
     * rules toggleActions computed.
     */
    private void openBean(boolean asMail) {
        if (!this.openAction.isEnabled()) {
            return;
        }
        AbstractBean bean = getSelectedBean(this.currentTable, this.currentTableModel);
        if (bean == null) {
            return;
        }

        try {
            // Viewers are tried per document. eArztbrief: the first PDF goes to a temporary file
            // and the PDF viewer, and the loop stops after that PDF either way. DaleUV: each XML
            // is tried until a viewer returns true. eDMP, eHKS and FEK: only for a MessageBean,
            // the first XML goes to the receipt viewer. Any success returns at once.
            if (!asMail || bean instanceof ServiceBean) {
                Service serviceType = bean.getServiceType();
                for (AbstractBean.Document document : bean.getDocuments()) {
                    if (serviceType.equals(Service.eArztbrief)) {
                        if (document.getFileName().toLowerCase().endsWith(".pdf")) {
                            File pdfFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
                            if (EVAClientHelper.showPDFFile(pdfFile, bean.getSenderString(), KVConnect.logger)) {
                                return;
                            }
                            break;
                        }
                    } else if (serviceType.equals(Service.DaleUV)) {
                        if (document.getFileName().toLowerCase().endsWith(".xml")) {
                            File xmlFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
                            if (EVAClientHelper.showDUVFile(xmlFile, "1", "", KVConnect.logger)) {
                                return;
                            }
                        }
                    } else if (serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS) || serviceType.equals(Service.FEK)) {
                        if (!(bean instanceof MessageBean)) {
                            break;
                        }
                        if (document.getFileName().toLowerCase().endsWith(".xml")) {
                            File xmlFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
                            if (EVAClientHelper.showKVCQuittung(xmlFile, bean.getSubject(), this.currentTable, KVConnect.logger)) {
                                return;
                            }
                            break;
                        }
                    }
                }
            }
            // Fallback when no viewer succeeded or Shift skipped them: a MessageBean is opened
            // with the system application on its stored MIME file, and only when opening is
            // supported; otherwise nothing happens. IOException from temporary files or the
            // desktop is logged.
            if (bean instanceof MessageBean && KVConnect.openIsSupported) {
                KVConnect.desktop.open(new File(((MessageBean) bean).getMimeMessagePath()));
            }
        } catch (IOException e) {
            KVConnect.logger.log(Level.WARNING, "Eine Datei konnte nicht angezeigt werden", e);
        }
    }

    /**
     * ServiceBeans are excluded. A background worker copies the archivable attachments to
     * temporary files and parses the bean's metadata map, and a modal ProgressDialog returns that
     * map. The archive dialog then receives a document date and a description; a non-empty result
     * stores the archived timestamp, refreshes the row and notifies other clients.
     */
    private void archiveBean() {
        AbstractBean bean = getSelectedBean(this.currentTable, this.currentTableModel);
        if (bean == null || bean instanceof ServiceBean) {
            return;
        }
        List<File> fileList = new ArrayList<>();
        long beanID = bean.getID();
        String uci = bean.getUCI();
        SwingWorker<Map<Integer, String>, Void> archiveWorker = new SwingWorker<Map<Integer, String>, Void>() {
            @Override
            protected Map<Integer, String> doInBackground() throws Exception {
                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Dateien werden kopiert");
                KVConnect.logger.log(Level.INFO, "Archivierung der Nachricht ID " + beanID + " wird vorbereitet");
                try {
                    for (AbstractBean.Document document : bean.getDocuments()) {
                        // Cancellation is checked before each document, so a cancel stops copying
                        // between files.
                        if (isCancelled()) {
                            cancel(true);
                            return null;
                        }
                        String fileName = document.getFileName();
                        // Lowercasing before the match makes the extension check case-insensitive.
                        // It accepts bmp, doc, docx, gif, jp2, jpg, jpeg, pdf, png, rtf, tif and
                        // tiff; other attachments are not offered for archiving.
                        if (fileName != null && fileName.toLowerCase().matches(".+\\.(bmp|doc[x]?|gif|jp2|jp[e]?g|pdf|png|rtf|tif[f]?)$")) {
                            KVConnect.logger.log(Level.FINER, "Kopiere Datei " + fileName);
                            fileList.add(EVAClientHelper.createTemporaryFile(fileName, document.getData()));
                        }
                    }
                    return BackingFileParser.parse(bean);
                } catch (IOException ex) {
                    KVConnect.logger.log(Level.WARNING, "Datei konnte nicht kopiert werden", ex);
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
                    KVConnect.logger.log(Level.INFO, "Abbruch");
                } catch (ExecutionException e) {
                    KVConnect.logger.log(Level.WARNING, "Fehler", e);
                } finally {
                    // "RESULT" is always fired, with null after cancel or failure, which the
                    // caller reports as an error.
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };
        ProgressDialog archiveDialog = new ProgressDialog(KVConnect.evaClient, archiveWorker, this, null, true, null, true, KVConnect.pluginName, "Nachricht archivieren", "Die Archivierung wird vorbereitet ...");
        Map<Integer, String> metaInfo = (Map<Integer, String>) archiveDialog.showDialog();

        if (metaInfo == null) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(this, null, 2, KVConnect.pluginName, "Nachricht archivieren", "Fehler beim Bereitstellen von Dateien");
            return;
        }

        // The date defaults to now. A key-4 value of exactly eight characters is parsed as
        // yyyyMMdd; other lengths try the patterns longest first, and the first successful parse
        // wins. DateFormat.parse may stop before the end of the text, so this order lets the
        // fullest pattern claim a long value; if nothing parses, now stays.
        Date initialDocumentDate = new java.util.Date();
        if (metaInfo.containsKey(4)) {
            try {
                String timestamp = metaInfo.get(4);
                if (timestamp.length() != 8) {
                    SimpleDateFormat[] sdfInEArztbrief = new SimpleDateFormat[]{
                        new SimpleDateFormat("yyyyMMddHHmmssZZZ"),
                        new SimpleDateFormat("yyyyMMddHHmmZZZ"),
                        new SimpleDateFormat("yyyyMMddHHZZZ"),
                        new SimpleDateFormat("yyyyMMddHHmmss"),
                        new SimpleDateFormat("yyyyMMddHHmm"),
                        new SimpleDateFormat("yyyyMMddHH"),
                        new SimpleDateFormat("yyyyMMdd")
                    };
                    for (SimpleDateFormat sdf : sdfInEArztbrief) {
                        try {
                            initialDocumentDate = sdf.parse(timestamp);
                            break;
                        } catch (ParseException ignore) {
                        }
                    }

                } else {
                    initialDocumentDate = new SimpleDateFormat("yyyyMMdd").parse(timestamp);
                }
            } catch (ParseException ignore) {
            }
        }

        // Each part of the description is switched on by a parameter whose value equals "X": the
        // "Arztbrief" prefix, the key-5 title after ": " (or alone when the prefix is off), and
        // the subject on a new line. With all three on: "Arztbrief: <title>\n<subject>".
        try {
            // Vorgangsbezeichnung
            String cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_ARZTBRIEF\"))";
            //Arztbrief
            String initialDescription = Objects.equals("X", KVConnect.evaConnector.executeCommand(uci, cmd)) ? "Arztbrief" : "";
            if (metaInfo.containsKey(5)) {
                String title = metaInfo.get(5).trim();
                if (!title.isEmpty()) {
                    cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_TITLE\"))";
                    // :Überschrift
                    if (Objects.equals("X", KVConnect.evaConnector.executeCommand(uci, cmd))) {
                        initialDescription += (initialDescription.isEmpty() ? "" : ": ") + title;
                    }
                }
            }
            String subject = bean.getSubject().trim();
            if (!subject.isEmpty()) {
                cmd = "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"ARCHIV\",\"DESCRIPTION\",\"USE_SUBJECT\"))";
                // Betreff
                if (Objects.equals("X", KVConnect.evaConnector.executeCommand(uci, cmd))) {
                    initialDescription += (initialDescription.isEmpty() ? "" : "\n") + subject;
                }
            }
            String result = (new ArchiveDocumentDialog(KVConnect.evaClient, uci, ArchiveDocumentDialog.DialogContext.EARZTBRIEF, true)).showDialog(this, -1, metaInfo, fileList, initialDocumentDate, initialDescription);
            // An empty result means nothing was archived, and nothing is stored.
            if (result.isEmpty()) {
                return;
            }

            String evaRandomID = KVConnect.evaClient.getEvaRandomID();
            String selectedFolder = this.selectedFolder;
            long timeStamp = KVConnect.evaConnector.getServerTime().getTime();
            // Writes the server time as the archived timestamp under the message node; the $D
            // postcondition runs the set only when that node exists.
            cmd = "S:$D(^MAIL(\"" + selectedFolder + "\"," + beanID + ")) ^MAIL(\"" + selectedFolder + "\"," + beanID + ",\"archived\")=" + timeStamp;
            KVConnect.evaConnector.executeCommand(uci, cmd);
            ((MessageBean) bean).setArchivedTimestamp(timeStamp);
            // The selected row is marked updated through its model index, so the table repaints
            // the archived state without a reload.
            int selectedRowView = this.currentTable.getSelectedRow();
            if (selectedRowView > -1) {
                int selectedRowModel = TableModelWrapperUtils.getActualRowAt(this.currentTable.getModel(), selectedRowView);
                this.currentTableModel.fireTableRowsUpdated(selectedRowModel, selectedRowModel);
            }
            toggleActions(true);

            // The broadcast names INBX and carries this client's random ID, the value
            // updateTableView compares to skip notices about its own work.
            KVConnect.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KVCONNECT UPDATE INBX " + evaRandomID + " UPDATE " + bean.getID());
            KVConnect.logger.log(Level.INFO, "Die Nachricht ID " + beanID + " wurde archiviert");
        } catch (RemoteException | MumpsExecuteException e) {
            KVConnect.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", e);
        }
    }

    /**
     * Signiert eine Liste von zu signierenden Objekten. Stammen die unsignierten Objekte von mehr als einem Arzt, wird
     * ein Arztkennzeichen abgefragt und nur dessen Objekte werden signiert, sofern der Hinweis nicht ignoriert wird.
     */
    private List<ServiceBean> signBeans(List<ServiceBean> beansToSign) {
        // Returns the beans that were signed and recorded, or an empty list on cancel, error or
        // nothing signed. Callers compare it with their input to find beans still unsigned.
        // Database values are read and written through KVConnect.evaConnector for the folder
        // captured at entry.
        EVAConnector evaConnector = KVConnect.evaConnector;
        String selectedFolder = this.selectedFolder;
        try {
            // Only unsigned beans are considered; their doctor codes go into a sorted set so that
            // duplicates count once.
            List<ServiceBean> unsignedBeans = SignUtilities.checkForUnsigned(beansToSign);
            Set<String> akzSet = new TreeSet<>();
            TreeMap<String, GlobalMap> map;

            for (ServiceBean unsignedBaen : unsignedBeans) {
                akzSet.add(unsignedBaen.getDoctor());
            }
            // With two or more distinct codes, a modal dialog offers the matching entries from the
            // PRM "AZ" globals, and only one code's beans are signed unless the user chooses to
            // ignore the notice.
            if (akzSet.size() > 1) {
                // Es sind mindestens 2 verschiedene Haus- oder Fachärzte vorhanden
                DefaultComboBoxModel<Map.Entry<String, GlobalMap>> akzModel = new DefaultComboBoxModel<>();
                final JComboBox<Map.Entry<String, GlobalMap>> akzComboBox;
                Globals akzGlo = evaConnector.getGlobals(KVConnect.uci, "PRM", 2, new String[]{"AZ"});
                map = akzGlo.getGlobalMap().getGlobalMap();
                for (Map.Entry<String, GlobalMap> entry : map.entrySet()) {
                    if (akzSet.contains(entry.getKey())) {
                        akzModel.addElement(entry);
                    }
                }
                akzComboBox = new JComboBox<>(akzModel);
                akzComboBox.setRenderer(new CommonComboBoxRenderer() {

                    final Font font = KVConnect.evaClient.getPlainMonospacedFont();

                    @Override
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        if (value != null) {
                            setFont(font.deriveFont(getFont().getStyle(), getFont().getSize2D() + 2));
                            @SuppressWarnings("unchecked") Map.Entry<String, GlobalMap> entry = (Map.Entry<String, GlobalMap>) value;
                            String lanr = "";
                            if (entry.getValue().get("LANR").getValue() != null) {
                                lanr = entry.getValue().get("LANR").getValue().getValue();
                            }
                            // Columns: the key is padded to 3, the LANR to 10 and the name to 20
                            // characters, in a monospaced font so they line up. A missing LANR
                            // shows as blanks, and unselected rows are striped by index.
                            setText(String.format("%1$-3s%2$-10s%3$-20s", entry.getKey(), lanr, entry.getValue().getValue().getValue()));

                            if (index > -1 && !isSelected) {
                                setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
                            }
                        }
                        return this;
                    }

                });
                // A throwaway Globals entry built from placeholder strings serves as the prototype
                // display value, fixing the combo width regardless of the real entries.
                Globals glo = new Globals("PRM", new String[]{"AZ"});
                glo.addGlobal(new String[]{"@@"}).setValue("@@@@@@@@@@@@@@@@@@@@");
                glo.addGlobal(new String[]{"@@", "LANR"}).setValue("0000000000");
                akzComboBox.setPrototypeDisplayValue(glo.getGlobalMap().getGlobalMap().firstEntry());
                akzComboBox.setEditable(false);
                akzComboBox.setToolTipText("Das Arztkennzeichen mit der zugehörigen LANR");
                final JDialog akzDialog = new JDialog();
                // OK closes the dialog only when an entry is selected. Cancel, Escape and the
                // window close button all reset the selection to -1 and uncheck the ignore box,
                // which the code after setVisible reads as cancel.
                JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (akzComboBox.getSelectedIndex() > -1) {
                            akzDialog.dispose();
                        }
                    }
                });
                final JCheckBox ignoreCheckBox = new JCheckBox("Diesen Hinweis ignorieren und alle Briefe mit derselben Signatur versehen");
                ignoreCheckBox.setMnemonic(KeyEvent.VK_D);
                Action cancelAction = new AbstractActions.AbstractCancelAction() {
                    {
                        putValue("MnemonicKey", KeyEvent.VK_A);
                        putValue("SmallIcon", null);
                        putValue("SwingLargeIconKey", null);
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        akzComboBox.setSelectedIndex(-1);
                        ignoreCheckBox.setSelected(false);
                        akzDialog.dispose();
                    }
                };
                JButton cancelButton = new JButton(cancelAction);

                ButtonPanel buttonPanel = new ButtonPanel();
                buttonPanel.setButtonOrder("AC");
                buttonPanel.setAlignment(SwingConstants.RIGHT);
                buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
                buttonPanel.add(okButton, "AFFIRMATIVE");
                buttonPanel.add(cancelButton, "CANCEL");
                Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
                buttonPanel.setBorder(border);

                Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
                JLabel titleLabel = new JLabel("Arztbriefe signieren", SwingConstants.CENTER);
                titleLabel.setForeground(Color.WHITE);
                titleLabel.setFont(font);
                JLabel subTitleLabel = new JLabel("Auswahl Arztkennzeichen", SwingConstants.CENTER);
                subTitleLabel.setForeground(Color.WHITE);
                subTitleLabel.setFont(font);

                JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), KVConnect.evaClient.getAbasoftRot(), KVConnect.evaClient.getAbasoftRot().brighter(), false);
                    }
                };

                JLabel iconLabel = new JLabel(Icons.getImageIcon("48", "status", "dialog-information"));
                JLabel dummyLabel = new JLabel();
                dummyLabel.setPreferredSize(new Dimension(48, 48));
                bannerPanel.add(iconLabel, "span 1 2");
                bannerPanel.add(titleLabel, "align center");
                bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
                bannerPanel.add(subTitleLabel, "align center");

                JLabel messageLabel = new JLabel();
                messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                messageLabel.setOpaque(true);
                messageLabel.setBackground(new Color(245, 245, 245));
                messageLabel.setFont(font);

                messageLabel.setText("<html>Die Auswahl der zu signierenden Briefe enthält Briefe unterschiedlicher Ersteller."
                        + "<br>Die Signatur der Briefe kann nur getrennt nach Erstellern durchgeführt werden."
                        + "<br>Bitte wählen Sie ein Arztkennzeichen und verwenden Sie im folgenden Signaturdialog"
                        + "<br>den dem Arztkennzeichen zugehörigen elektronischen Heilberufsausweis (eHBA).</html>");
                JLabel akzLabel = new JLabel("Arztkennzeichen: ");
                akzLabel.setDisplayedMnemonic(KeyEvent.VK_K);
                akzLabel.setLabelFor(akzComboBox);

                akzDialog.setLayout(new MigLayout("fillx"));
                akzDialog.add(bannerPanel, "grow, wrap");
                akzDialog.add(messageLabel, "grow, wrap");
                akzDialog.add(akzLabel, "gap push, split 2");
                akzDialog.add(akzComboBox, "align right, wrap");
                akzDialog.add(ignoreCheckBox, "align right, wrap");
                akzDialog.add(buttonPanel, "grow, align right");
                akzDialog.getRootPane().setDefaultButton(okButton);
                akzDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
                akzDialog.getRootPane().getActionMap().put("ESC", cancelAction);
                akzDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        akzComboBox.setSelectedIndex(-1);
                        ignoreCheckBox.setSelected(false);
                    }
                });
                akzDialog.setModal(true);
                akzDialog.setIconImages(KVConnect.evaClient.getIconImages());
                akzDialog.pack();
                akzDialog.setResizable(false);
                akzDialog.setLocationRelativeTo(this);
                akzDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                akzDialog.setTitle("EVA Arbeitsplatz - Frage");
                akzDialog.setVisible(true);

                // When the ignore box is checked, all unsigned beans are signed regardless of
                // doctor. Otherwise no selection returns an empty list, and a selection keeps only
                // that code's beans; e.g. beans from A, A and B with A chosen sign two and leave B
                // unsigned.
                if (!ignoreCheckBox.isSelected()) {
                    if (akzComboBox.getSelectedIndex() <= -1) {
                        return Collections.emptyList();
                    }
                    Map.Entry<String, GlobalMap> entry = akzComboBox.getItemAt(akzComboBox.getSelectedIndex());
                    String selectedAkz = entry.getKey();
                    List<ServiceBean> beansToRemove = new ArrayList<>();
                    for (ServiceBean unsignedBaen : unsignedBeans) {
                        if (!unsignedBaen.getDoctor().equals(selectedAkz)) {
                            beansToRemove.add(unsignedBaen);
                        }
                    }
                    unsignedBeans.removeAll(beansToRemove);
                }
            }
            // The eHBA notice is shown unless the parameter equals "X"; if the parameter cannot be
            // read, the notice is still shown.
            boolean showEHBADialog = true;
            try {
                String cmd = "w $G(^PRM(\"KVCONNECT\",\"EABR\",\"EHBA\",\"KEIN_HINWEIS\"))";
                showEHBADialog = !KVConnect.evaConnector.executeCommand(KVConnect.uci, cmd).equals("X");
            } catch (RemoteException | MumpsExecuteException ex) {
                KVConnect.logger.log(Level.WARNING, "Fehler beim Abfragen des Parameters 'Hinweis zur verpflichtenden Verwendung des eHBA bei der Signatur unterdrücken'", ex);
            }
            if (showEHBADialog) {
                new EHBAInfoDialog();
            }
            // The signer returns the failed beans, and the rest count as signed. For each,
            // documents are numbered from 1 in iteration order and their data is reloaded with
            // resetData before the timestamp is read. A positive timestamp is stored under
            // documents,i,"signed" and in the document; e.g. the second document uses index 2.
            List<ServiceBean> failedBeans = KVConnect.getSigner().sign(unsignedBeans);
            unsignedBeans.removeAll(failedBeans);
            List<ServiceBean> signedBeans = new ArrayList<>(unsignedBeans);
            for (ServiceBean signedBean : signedBeans) {
                long beanID = signedBean.getID();
                String uci = signedBean.getUCI();
                int i = 0;
                for (AbstractBean.Document document : signedBean.getDocuments()) {
                    ++i;
                    document.resetData();
                    long signedTimestamp = SignUtilities.getSignedTimestamp(document);
                    if (signedTimestamp > 0) {
                        String cmd = "S:$D(^MAIL(\"" + selectedFolder + "\"," + beanID + ",\"documents\"," + i + ")) ^MAIL(\"" + selectedFolder + "\"," + beanID + ",\"documents\"," + i + ",\"signed\")=" + signedTimestamp;
                        evaConnector.executeCommandWithoutStringTranslation(uci, cmd);
                        document.setSignedTimestamp(signedTimestamp);
                    }
                }
            }
            return signedBeans;
        } catch (IOException | NoClassDefFoundError ex) {
            KVConnect.logger.log(Level.WARNING, ex.getMessage(), ex);
        } catch (MumpsExecuteException ex) {
            KVConnect.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
        }
        return Collections.emptyList();
    }

    /**
     * Clears the server-side outbox lock and resets oubxLockHeld only on success. A failure is
     * logged and the flag stays true, so the next LOGGED_OUT tries again.
     */
    private void unlockOubx() {
        EVAConnector evaConnector = KVConnect.evaConnector;
        String uci = KVConnect.uci;
        try {
            KVConnect.logger.log(Level.FINE, "Die Sperre auf den Postausgang wird freigegeben");
            evaConnector.executeCommandWithoutStringTranslation(uci, "S ^MAILLOCK(\"OUBX\")=\"\"");
            this.oubxLockHeld = false;
        } catch (MumpsExecuteException | RemoteException ex) {
            KVConnect.logger.log(Level.WARNING, "Fehler bei der Freigabe der Sperre auf den Postausgang", ex);
        }
    }

    /**
     * Calls the server lock function with uci, folder, the client's EIO value and its random ID.
     * The reply begins with a status and a space: "0 " grants the lock, and any other status shows
     * the text from the third character on. Example: "1 xyz" shows "xyz" and returns false. A
     * reply shorter than two characters or a database error keeps the initial "2 ", so the lock is
     * refused.
     */
    private boolean lockOubx() {
        EVAConnector evaConnector = KVConnect.evaConnector;
        String uci = KVConnect.uci;
        String result = "Fehler beim Aufruf einer Datenbankfunktion";
        String retVal = "2 ";
        String errMsg = "Die Sperre auf den Postausgang konnte nicht gesetzt werden";
        try {
            KVConnect.logger.log(Level.FINE, "Die Sperre auf den Postausgang wird gesetzt");
            String cmd = "W $$MAILLOCK^KVCONNER(\"" + uci + "\",\"OUBX\"," + KVConnect.evaClient.getEIO() + "," + KVConnect.evaClient.getEvaRandomID() + ")";
            retVal = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
            if (retVal.length() < 2) {
                throw new MumpsExecuteException(cmd);
            }
            result = retVal.substring(2, retVal.length());
            if (!retVal.startsWith("0 ")) {
                KVConnect.logger.log(Level.INFO, errMsg + ": " + result);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            result = errMsg + ", Fehler beim Datenbankzugriff: " + result;
            KVConnect.logger.log(Level.WARNING, result, ex);
        }
        if (!retVal.startsWith("0 ")) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(this, null, 1, KVConnect.pluginName, "Postausgang", result);
            return false;
        }
        this.oubxLockHeld = true;
        return true;
    }

    /**
     *
     * @param actionCommandKey
     */
    private void sendBeans(String actionCommandKey) {
        // Beans come from all rows when nothing is selected or for send-all, and from the selected
        // rows otherwise; only ServiceBeans count. With no selection, "Senden" matches none of the
        // conditions, so nothing is collected and the empty-list message appears.
        List<ServiceBean> beansToSend = new ArrayList<>();
        int[] selectedRowsView = this.currentTable.getSelectedRows();
        if (selectedRowsView.length < 1 || actionCommandKey.equals(ACTION_CMD_SEND_ALL)) {
            for (int rowView = 0; rowView < this.currentTable.getRowCount(); rowView++) {
                AbstractBean bean = getBean(this.currentTable, this.currentTableModel, rowView);
                if (!(bean instanceof ServiceBean)) {
                    continue;
                }
                ServiceBean beanToSend = (ServiceBean) bean;
                Service service = bean.getServiceType();
                if (actionCommandKey.equals(ACTION_CMD_SEND_ALL)
                        || (actionCommandKey.equals(ACTION_CMD_SEND_EARZTBRIEF) && service.equals(Service.eArztbrief))
                        || (actionCommandKey.equals(ACTION_CMD_SEND_DALEUV) && service.equals(Service.DaleUV))
                        || (actionCommandKey.equals(ACTION_CMD_SEND_EDMP) && service.equals(Service.eDMP))
                        || (actionCommandKey.equals(ACTION_CMD_SEND_ENACHRICHT) && service.equals(Service.eNachricht))
                        || (actionCommandKey.equals(ACTION_CMD_SEND_ONECLICK) && service.equals(Service.OneClick))
                        || (actionCommandKey.equals(ACTION_CMD_SEND_QSPB) && service.equals(Service.QSPB))) {
                    beansToSend.add(beanToSend);
                }
            }
        } else {
            for (int selectedRowView : selectedRowsView) {
                AbstractBean selectedBean = getBean(this.currentTable, this.currentTableModel, selectedRowView);
                if (selectedBean instanceof ServiceBean) {
                    ServiceBean beanToSend = (ServiceBean) selectedBean;
                    Service service = selectedBean.getServiceType();
                    if (actionCommandKey.equals(ACTION_CMD_SEND_SELECTED)
                            || (actionCommandKey.equals(ACTION_CMD_SEND_EARZTBRIEF) && service.equals(Service.eArztbrief))
                            || (actionCommandKey.equals(ACTION_CMD_SEND_DALEUV) && service.equals(Service.DaleUV))
                            || (actionCommandKey.equals(ACTION_CMD_SEND_EDMP) && service.equals(Service.eDMP))
                            || (actionCommandKey.equals(ACTION_CMD_SEND_ENACHRICHT) && service.equals(Service.eNachricht))
                            || (actionCommandKey.equals(ACTION_CMD_SEND_ONECLICK) && service.equals(Service.OneClick))
                            || (actionCommandKey.equals(ACTION_CMD_SEND_QSPB) && service.equals(Service.QSPB))) {
                        beansToSend.add(beanToSend);
                    }
                }
            }
        }

        // A bean without recipients or with an unreadable document file is dropped and logged. If
        // any were dropped, the user is asked, and sending continues only on "2".
        List<ServiceBean> defectBeans = new ArrayList<>();
        for (ServiceBean serviceBean : beansToSend) {
            try {
                if (serviceBean.getRecipients().isEmpty()) {
                    throw new IOException("Die Nachricht mit der Mail-ID " + serviceBean.getID() + " ist defekt, kein Empfänger");
                }
                for (AbstractBean.Document document : serviceBean.getDocuments()) {
                    if (!document.getFile().canRead()) {
                        throw new IOException("Die Nachricht mit der Mail-ID " + serviceBean.getID() + " ist defekt, keine Anhänge");
                    }
                }
            } catch (IOException ex) {
                defectBeans.add(serviceBean);
                KVConnect.logger.log(Level.INFO, "Senden von Nachrichten: " + ex.getLocalizedMessage());
            }
        }

        beansToSend.removeAll(defectBeans);
        int defectBeanNum = defectBeans.size();
        if (defectBeanNum > 0) {
            String answer = JnaDialog.getInstance(KVConnect.evaClient).showDialog(this, null, KVConnect.pluginName, "Nachrichten senden",
                    "<html>Es " + ((defectBeanNum > 1) ? "sind " : "ist ") + defectBeanNum + " ungültige Nachricht" + ((defectBeanNum > 1) ? "en" : "") + " vorhanden.<br>"
                    + "Diese wurde" + ((defectBeanNum > 1) ? "n" : "") + " aus der Auswahl entfernt.<br>"
                    + "<br>"
                    + "Möchten Sie mit dem Versenden fortfahren?"
                    + "</html>", "2", false, null);
            if (!answer.equals("2")) {
                return;
            }
        }
        // An empty list after filtering shows an information dialog and sends nothing.
        if (beansToSend.isEmpty()) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(this, null, 0, KVConnect.pluginName, "Nachrichten senden", "<html>Es sind keine Nachrichten zum Versenden vorhanden.</html>");
            return;
        }
        // For unsigned eArztbriefe, "0" aborts and "2" signs them first; any other answer sends
        // them as they are. After signing, the beans still unsigned are removed from the batch;
        // e.g. three unsigned with two signed drops one. If none could be signed, nothing is sent.
        List<ServiceBean> unsignedBeans = SignUtilities.checkForUnsigned(beansToSend);
        int unsignedNum = unsignedBeans.size();
        if (unsignedNum > 0) {
            String answer = JnaDialog.getInstance(KVConnect.evaClient).showDialog(this, null, KVConnect.pluginName, "EVA eArztbrief senden",
                    "<html><p class=\"d1\">Bitte bestätigen Sie:</p>"
                    + "<div class=\"dmsg\">Ihre Auswahl enthält " + ((unsignedNum == 1) ? "einen" : unsignedNum) + " unsignierte" + ((unsignedNum == 1) ? "n" : "") + " eArztbrief" + ((unsignedNum > 1) ? "e" : "") + ".<br>"
                    + "<br>"
                    + "Durch die Verwendung einer <b>qualifizierten, elektronischen Signatur (QES)</b><br>"
                    + "wird eine rechtsverbindliche Unterschrift an " + (((unsignedNum > 1) ? "die eArztbriefe" : "den eArztbrief")) + " angefügt und somit<br>"
                    + "für den Empfänger eine eindeutige Identifikation des Absenders ermöglicht.<br>"
                    + "<br>"
                    + "Möchten Sie " + (((unsignedNum > 1) ? "die eArztbriefe" : "den eArztbrief")) + " vor dem Versenden mit einer QES versehen?"
                    + "</div>"
                    + "</html>", "2", true, null);
            if (answer.equals("0")) {
                return;
            } else if (answer.equals("2")) {
                List<ServiceBean> signedBeans = signBeans(unsignedBeans);
                if (signedBeans.isEmpty()) {
                    return;
                }
                unsignedBeans.removeAll(signedBeans);
                beansToSend.removeAll(unsignedBeans);
            }
        }
        // The worker runs inside a modal ProgressDialog, which returns the reply string: "0 "
        // followed by comma-joined sent IDs, or another status plus a message.
        EVAConnector evaConnector = KVConnect.evaConnector;
        String uci = KVConnect.uci;
        Session session = KVConnect.loginService.getSession();
        SwingWorker sendWorker = new SendMessageWorker(evaConnector, uci, session, beansToSend, this, this, this);
        ProgressDialog sendDialog = new ProgressDialog(KVConnect.evaClient, sendWorker, this, null, true, "2", false, KVConnect.pluginName, "Nachrichten senden", "Nachrichten werden gesendet ...");
        String retVal = (String) sendDialog.showDialog();

        // On failure the message after the first two characters is shown. The outbox total is
        // reset and the table reloaded, since the shown rows may no longer match the server.
        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(this, null,
                    2,
                    KVConnect.pluginName,
                    "Nachrichten senden",
                    "<html>Beim Versenden der Nachrichten ist ein Fehler aufgetreten."
                    + ((retVal != null && retVal.length() > 2) ? (":<br>" + retVal.substring(2)) : "")
                    + "</html>");
            this.folderMaxElementsMap.put(this.selectedFolder, -1);
            reloadTable(null);
        } else if (retVal.length() > 2) {
            // The sent IDs are removed from the outbox with selection handling muted, and the
            // total is lowered. Example: five beans and three returned IDs report "2 Nachrichten
            // wurden nicht gesendet". A bare "0" with no IDs changes nothing.
            List<String> sendedBeanIDs = Arrays.asList(retVal.substring(2).split("\\,"));
            this.contentViewer.resetView();
            this.dontHandleListSelectionEvents = true;
            this.currentTableModel.removeAll(sendedBeanIDs);
            this.dontHandleListSelectionEvents = false;
            this.folderMaxElementsMap.put(this.selectedFolder, this.folderMaxElementsMap.get(this.selectedFolder) - sendedBeanIDs.size());
            setInfoLabel();
            if (sendedBeanIDs.size() < beansToSend.size()) {
                int errCount = beansToSend.size() - sendedBeanIDs.size();
                OkDialog.getInstance(KVConnect.evaClient).showDialog(this, null,
                        2,
                        KVConnect.pluginName,
                        "Nachrichten senden",
                        "<html>Beim Versenden der Nachrichten ist ein Fehler aufgetreten.<br>"
                        + (errCount == 1 ? ("Eine Nachricht wurde") : (errCount + " Nachrichten wurden"))
                        + " nicht gesendet.</html>");
            }
        }
    }

    /**
     * In the trash a permanent-delete confirmation is asked first, and the method proceeds only on
     * "2". The IDs are joined with a trailing comma, e.g. "12,15,", and passed to the server
     * function with uci, folder and random ID by a background worker. The reply is handled like
     * the send reply.
     */
    private void deleteBeans() {
        int selectedRowCount = this.currentTable.getSelectedRowCount();
        if (selectedRowCount < 1) {
            return;
        }
        if (this.selectedFolder.equals("TRSH")) {
            String answer = JnaDialog.getInstance(KVConnect.evaClient).showDialog(this, null, KVConnect.pluginName, "Nachrichten löschen",
                    "<html><p class=\"d1\">Bitte bestätigen Sie:</p>"
                    + "<div class=\"dmsg\">Soll" + ((selectedRowCount > 1) ? "en" : "") + " die " + ((selectedRowCount > 1) ? selectedRowCount + " " : "") + "ausgewählte" + ((selectedRowCount > 1) ? "n" : "") + " Nachricht" + ((selectedRowCount > 1) ? "en" : "") + " wirklich dauerhaft gelöscht werden?"
                    + "<br>"
                    + "Eine Wiederherstellung ist im Anschluss nicht mehr möglich."
                    + "</div>"
                    + "</html>", "1", false, null);
            if (!"2".equals(answer)) {
                return;
            }
        }

        int[] selectedRowsView = this.currentTable.getSelectedRows();
        StringBuilder beanIDsToDelete = new StringBuilder(100);

        for (int selectedRowView : selectedRowsView) {
            AbstractBean bean = getBean(this.currentTable, this.currentTableModel, selectedRowView);
            if (bean != null) {
                beanIDsToDelete.append(bean.getID()).append(",");
            }
        }
        EVAConnector evaConnector = KVConnect.evaConnector;
        String uci = KVConnect.uci;
        String evaRandomID = KVConnect.evaClient.getEvaRandomID();
        SwingWorker<String, Void> deleteWorker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Löschen von Nachrichten");
                KVConnect.logger.log(Level.INFO, "Lösche Nachrichten mit den Mail-IDs " + beanIDsToDelete.toString() + " im Ordner " + selectedFolder);
                String cmd = "W $$DELETE^KVCONNER(\"" + uci + "\"," + "\"" + selectedFolder + "\"," + "\"" + beanIDsToDelete.toString() + "\"," + "\"" + evaRandomID + "\")";
                // A cancel before the database call returns "2". In done, an interrupted,
                // cancelled or failed get keeps "1", and "RESULT" is fired in every case so the
                // dialog can close.
                if (isCancelled()) {
                    cancel(false);
                    return "2";
                }
                try {
                    return evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
                } catch (MumpsExecuteException | RemoteException e) {
                    KVConnect.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
                    return "1 Fehler beim Aufruf einer Datenbankfunktion";
                } finally {
                    firePropertyChange("PROGRESS", null, 100);
                }
            }

            @Override
            protected void done() {
                String retVal = "1";
                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KVConnect.logger.log(Level.INFO, "Abbruch beim Löschen von Nachrichten");
                } catch (ExecutionException e) {
                    KVConnect.logger.log(Level.WARNING, "Fehler beim Löschen von Nachrichten", e);
                } finally {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };
        ProgressDialog deleteDialog = new ProgressDialog(KVConnect.evaClient, deleteWorker, this, null, false, "2", true, KVConnect.pluginName, "Nachrichten löschen", "Nachrichten werden gelöscht...");
        String retVal = (String) deleteDialog.showDialog();

        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(this,
                    null,
                    2,
                    KVConnect.pluginName,
                    "Nachrichten löschen",
                    "<html>Nachrichten wurden nicht gelöscht"
                    + ((retVal != null && retVal.length() > 2) ? (":<br>" + retVal.substring(2)) : "")
                    + "</html>");
        } else if (retVal.length() > 2) {
            // The deleted IDs leave the current table and lower the cached total; other clients
            // learn of the deletion through the random ID passed to the server function.
            List<String> deletedBeanIDs = Arrays.asList(retVal.substring(2).split("\\,"));
            this.contentViewer.resetView();
            this.dontHandleListSelectionEvents = true;
            this.currentTableModel.removeAll(deletedBeanIDs);
            this.dontHandleListSelectionEvents = false;
            this.folderMaxElementsMap.put(this.selectedFolder, this.folderMaxElementsMap.get(this.selectedFolder) - deletedBeanIDs.size());
            setInfoLabel();
        }
    }

    /**
     * Works like deleteBeans without a confirmation. The server function receives no folder, and
     * restored IDs are removed from the visible table, which RestoreAction only allows in the
     * trash.
     */
    private void restoreBeans() {
        int selectedRowCount = this.currentTable.getSelectedRowCount();
        if (selectedRowCount < 1) {
            return;
        }
        int[] selectedRowsView = this.currentTable.getSelectedRows();
        StringBuilder beanIdsToRestore = new StringBuilder(selectedRowCount * 2);

        for (int selectedRowView : selectedRowsView) {
            AbstractBean bean = getBean(this.currentTable, this.currentTableModel, selectedRowView);
            if (bean != null) {
                beanIdsToRestore.append(bean.getID()).append(",");
            }
        }
        EVAConnector evaConnector = KVConnect.evaConnector;
        String uci = KVConnect.uci;
        String evaRandomID = KVConnect.evaClient.getEvaRandomID();
        SwingWorker<String, Void> restoreWorker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                firePropertyChange("PROGRESS", null, 0);
                firePropertyChange("PUBLISH", null, "Wiederherstellen der Nachrichten");
                KVConnect.logger.log(Level.INFO, "Stelle Nachrichten mit den Mail-IDs " + beanIdsToRestore.toString() + " wieder her");
                String cmd = "W $$RESTORE^KVCONNER(\"" + uci + "\"," + "\"" + beanIdsToRestore.toString() + "\"," + "\"" + evaRandomID + "\")";
                if (isCancelled()) {
                    cancel(false);
                    return "2";
                }
                try {
                    return evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
                } catch (MumpsExecuteException | RemoteException e) {
                    KVConnect.logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
                    return "1 Fehler beim Aufruf einer Datenbankfunktion";
                } finally {
                    firePropertyChange("PROGRESS", null, 100);
                }
            }

            @Override
            protected void done() {
                String retVal = "1";
                try {
                    retVal = get();
                } catch (InterruptedException | CancellationException e) {
                    KVConnect.logger.log(Level.INFO, "Abbruch beim Wiederherstellen von Nachrichten");
                } catch (ExecutionException e) {
                    KVConnect.logger.log(Level.WARNING, "Fehler beim Wiederherstellen von Nachrichten", e);
                } finally {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };
        ProgressDialog restoreDialog = new ProgressDialog(KVConnect.evaClient, restoreWorker, this, null, false, "2", true, KVConnect.pluginName, "Nachrichten wiederherstellen", "Nachrichten werden wiederhergestellt...");
        String retVal = (String) restoreDialog.showDialog();

        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {
            OkDialog.getInstance(KVConnect.evaClient).showDialog(this, null, 2, KVConnect.pluginName, "Nachrichten wiederherstellen",
                    "<html>Nachrichten wurden nicht wiederhergestellt"
                    + ((retVal != null && retVal.length() > 2) ? (":<br>" + retVal.substring(2)) : "")
                    + "</html>");
        } else if (retVal.length() > 2) {

            List<String> restoredBeanIDs = Arrays.asList(retVal.substring(2).split("\\,"));
            this.contentViewer.resetView();
            this.dontHandleListSelectionEvents = true;
            this.currentTableModel.removeAll(restoredBeanIDs);
            this.dontHandleListSelectionEvents = false;
            this.folderMaxElementsMap.put(this.selectedFolder, this.folderMaxElementsMap.get(this.selectedFolder) - restoredBeanIDs.size());
            setInfoLabel();
        }
    }

    /**
     * A background worker opens a TCP connection to KVConnect.destination on a fixed port with a 5
     * s connect timeout and sends a one-line request naming the user. It reads lines until one
     * contains "<<" and takes the text between ">>" and "<<". Example: "A >>X<< B" gives
     * substring(pos1,pos2) = ">>X", cleaned to "X". A server function turns that value into the
     * remaining days.
     */
    private void checkUserCertificate() {
        String currentUser = KVConnect.loginService.getUser();
        if (currentUser == null) {
            this.userCertifikateDaysLeft = -2;
        }
        new SwingWorker<Integer, Void>() {

            @Override
            protected Integer doInBackground() throws Exception {
                try (Socket socket = new Socket()) {
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(KVConnect.destination, 23032), 5000);
                    socket.getOutputStream().write(("USER_CERTIFICATE_VALID_TO " + currentUser + "\r\n").getBytes());
                    socket.getOutputStream().flush();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The expiry date is enclosed in >> and <<
                    StringBuilder sb = new StringBuilder(30);
                    String inLine;
                    while ((inLine = in.readLine()) != null) {
                        sb.append(inLine);
                        if (inLine.contains("<<")) {
                            break;
                        }
                    }
                    inLine = sb.toString();
                    int pos1 = inLine.indexOf(">>");
                    int pos2 = inLine.indexOf("<<");
                    if (KVConnect.uci != null && pos1 > -1 && pos2 > -1 && pos2 > pos1) {
                        String validTo = inLine.substring(pos1, pos2).replace(">", "").replace("<", "");
                        // Double quotes are doubled because the values are embedded in M string
                        // literals, where "" stands for one quote.
                        String cmd = "W $$checkUserCertificate^KVCONNER(\"" + KVConnect.uci + "\",\"" + currentUser.toUpperCase().replace("\"", "\"\"") + "\",\"" + validTo.replace("\"", "\"\"") + "\")";
                        return Integer.valueOf(KVConnect.evaConnector.executeCommand(KVConnect.uci, cmd));
                    }
                } catch (MumpsExecuteException | IOException ex) {
                    KVConnect.logger.log(Level.WARNING, "Fehler beim Prüfen des Ablaufdatums des KVC-Benutzerzertifikats von " + currentUser, ex);
                } catch (NumberFormatException ex) {
                    KVConnect.logger.log(Level.WARNING, "Unerwarteter Rückgabewert beim Prüfen des Ablaufdatums des KVC-Benutzerzertifikats von " + currentUser, ex);
                }
                return null;
            }

            // A non-null day count is stored, and any value above -2 opens the certificate dialog;
            // errors and interruptions leave the previous value.
            @Override
            protected void done() {
                try {
                    Integer daysLeft = get();
                    if (daysLeft != null) {
                        MainPanel.this.userCertifikateDaysLeft = daysLeft.intValue();
                        if (MainPanel.this.userCertifikateDaysLeft > -2) {
                            new UserCertificateDialog(KVConnect.uci, KVConnect.loginService.getUser(), MainPanel.this.userCertifikateDaysLeft);
                        }
                    }
                } catch (InterruptedException | ExecutionException ignore) {
                }
            }
        }.execute();
    }

    /**
     * In demo mode, an automatic login is tried with the user, password and pin from the
     * "autologon" preferences node, but only when all three are non-empty. A failure is logged and
     * the modal login dialog follows. After any successful login here, the user certificate is
     * checked.
     */
    private class LoginAction extends AbstractAction {

        public LoginAction() {
            super("Anmelden");
            putValue("MnemonicKey", KeyEvent.VK_A);
            putValue("SmallIcon", this.icon);
            putValue("SwingLargeIconKey", this.icon);
            putValue("ShortDescription", "Am KV-Connect Client anmelden");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (KVConnect.loginService.isLoggedIn()) {
                return;
            }
            boolean loginSucceeded = false;
            Preferences prefs = KVConnect.BASE_PREFS.node("autologon");
            String user = prefs.get("user", "");
            String password = prefs.get("password", "");
            String pin = prefs.get("pin", "");
            if (KVConnect.evaClient.isDemoMode() && !user.isEmpty() && !password.isEmpty() && !pin.isEmpty()) {
                try {
                    if (!KVConnect.loginService.authenticate(user, password.toCharArray(), pin.toCharArray(), null)) {
                        throw new LoginException("Automatischer KVC-Login ungültig");
                    }
                    loginSucceeded = true;
                } catch (LoginException ex) {
                    KVConnect.logger.log(Level.WARNING, "KVC-Autologin fehlgeschlagen", ex);
                }
            }
            if (!loginSucceeded) {
                LoginPanel loginPanel = new LoginPanel(KVConnect.loginService, null, Collections.singletonList(KVConnect.loginService.getServer()), KVConnect.logger);
                final JDialog loginDialog = new JDialog();
                loginDialog.setModal(true);
                loginDialog.setTitle("Anmelden bei KV-Connect");
                loginDialog.setContentPane(loginPanel);
                loginDialog.setResizable(false);
                loginDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                // Escape cancels the running login before disposing the dialog. A "status" change
                // to SUCCEEDED closes the dialog, and because the dialog is modal the status is
                // read once setVisible returns.
                ActionListener closeAction = new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        loginPanel.cancelLogin();
                        loginDialog.setVisible(false);
                        loginDialog.dispose();
                    }

                };
                loginDialog.getRootPane().registerKeyboardAction(closeAction, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
                loginPanel.addPropertyChangeListener("status", new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (JXLoginPane.Status.SUCCEEDED.equals(evt.getNewValue())) {
                            loginDialog.setVisible(false);
                            loginDialog.dispose();
                        }
                    }

                });
                loginDialog.pack();
                loginDialog.setLocationRelativeTo(MainPanel.this);
                loginDialog.setVisible(true);
                if (loginPanel.getStatus() == JXLoginPane.Status.SUCCEEDED) {
                    loginSucceeded = true;
                }
            }
            if (loginSucceeded) {
                checkUserCertificate();
            }
        }
        /**
         * Field initializers run before the constructor body, after the superclass constructor, so
         * this icon is already set when the constructor calls putValue.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-locked");
    }

    private class LogoutAction extends AbstractAction {

        public LogoutAction() {
            super("Abmelden");
            putValue("MnemonicKey", KeyEvent.VK_A);
            putValue("SmallIcon", this.icon);
            putValue("SwingLargeIconKey", this.icon);
            putValue("ShortDescription", "Am KV-Connect Client abmelden");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing when already logged out, so further firings of the repeating
            // auto-logout timer are harmless.
            if (KVConnect.loginService.isLoggedIn()) {
                KVConnect.loginService.logout();
            }
        }
        private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-unlocked");
    }

    private class OpenAction extends AbstractActions.AbstractOpenAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The Shift modifier of the triggering event selects the mail-opening path in
            // openBean.
            openBean((e.getModifiers() & InputEvent.SHIFT_MASK) != 0);
        }

    }

    private class ArchiveAction extends AbstractAction {

        public ArchiveAction() {
            super("Archivieren");
            putValue("MnemonicKey", KeyEvent.VK_V);
            putValue("SmallIcon", this.icon);
            putValue("SwingLargeIconKey", this.icon);
            putValue("ShortDescription", "Den eArztbrief mit EVA Archiv archivieren");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            archiveBean();
        }
        private final ImageIcon icon = Icons.getSmallImageIcon("abasoft", "evaarchiv");
    }

    private class SignAction extends AbstractAction {

        public SignAction() {
            super("Signieren");
            setEnabled(false);
            putValue("MnemonicKey", KeyEvent.VK_I);
            putValue("SmallIcon", this.icon);
            putValue("SwingLargeIconKey", this.icon);
            putValue("ShortDescription", "Signiert ausgewählte Nachrichten");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Signing is limited to the outbox and needs the outbox lock. With no selection all
            // ServiceBeans are signed, otherwise the selected ones. Signed rows are repainted, and
            // an UPDATE for OUBX with the comma-joined IDs, without a trailing comma, is
            // broadcast. The lock is released at the end.
            if (!MainPanel.this.selectedFolder.equals("OUBX") || !lockOubx()) {
                return;
            }
            int[] selectedRowsView = MainPanel.this.currentTable.getSelectedRows();
            List<ServiceBean> beansToSign = new ArrayList<>();

            if (selectedRowsView.length < 1) {
                for (int row = 0; row < MainPanel.this.currentTable.getRowCount(); row++) {
                    AbstractBean bean = getBean(MainPanel.this.currentTable, MainPanel.this.currentTableModel, row);
                    if (bean instanceof ServiceBean) {
                        beansToSign.add((ServiceBean) bean);
                    }
                }
            } else {
                for (int selectedRowView : selectedRowsView) {
                    AbstractBean selectedBean = getBean(MainPanel.this.currentTable, MainPanel.this.currentTableModel, selectedRowView);
                    if (selectedBean instanceof ServiceBean) {
                        beansToSign.add((ServiceBean) selectedBean);
                    }
                }
            }
            List<ServiceBean> signedBeans = signBeans(beansToSign);
            if (!signedBeans.isEmpty()) {
                StringBuilder signedBeanIDs = new StringBuilder(100);

                for (AbstractBean signedBean : signedBeans) {
                    String id = String.valueOf(signedBean.getID());
                    int row = MainPanel.this.currentTableModel.getRowForID(id);
                    if (row > -1) {
                        MainPanel.this.currentTableModel.fireTableRowsUpdated(row, row);
                    }
                    if (signedBeanIDs.length() > 0) {
                        signedBeanIDs.append(",");
                    }
                    signedBeanIDs.append(id);
                }
                EVAConnector evaConnector = KVConnect.evaConnector;
                if (evaConnector != null && evaConnector.getEVADirect() != null) {
                    try {
                        evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KVCONNECT UPDATE OUBX " + KVConnect.evaClient.getEvaRandomID() + " UPDATE " + signedBeanIDs.toString());
                    } catch (RemoteException ex) {
                        KVConnect.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
                    }
                }
            }
            unlockOubx();
        }

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-sign");
    }

    private class ReceiveAction extends AbstractAction {

        public ReceiveAction() {
            super("Nachrichten abrufen");
            setEnabled(false);
            putValue("MnemonicKey", KeyEvent.VK_N);
            putValue("SmallIcon", this.icon);
            putValue("SwingLargeIconKey", this.icon);
            putValue("ShortDescription", "Nachrichten jetzt empfangen");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // While a poll is running, the click does nothing. Otherwise the schedule is cancelled
            // and recreated with zero initial delay, so a poll starts at once and the regular
            // interval restarts from it. Without an existing handle, before login, nothing
            // happens.
            if (POP3PollingRoutine.runLock.isLocked()) {
                return;
            }
            if (MainPanel.this.pop3PollingRoutineHandle != null) {
                MainPanel.this.pop3PollingRoutineHandle.cancel(true);
                POP3PollingRoutine pop3PollingRoutine = new POP3PollingRoutine(KVConnect.evaConnector, KVConnect.uci, KVConnect.loginService.getSession(), MainPanel.this, MainPanel.this, MainPanel.this, MainPanel.this);
                MainPanel.this.pop3PollingRoutineHandle = KVConnect.evaClient.getScheduledExecutorService().scheduleAtFixedRate(pop3PollingRoutine, 0, (KVConnect.isAuditMode() || KVConnect.isDebugMode()) ? 30 : 5 * 60, TimeUnit.SECONDS);
            }
        }
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-receive");
    }

    private class SendAction extends AbstractAction {

        private final String actionCommandKey;

        public SendAction(String actionCommandKey, String description, final ImageIcon icon, int mnemonicKey) {
            super(actionCommandKey);
            this.actionCommandKey = actionCommandKey;
            setEnabled(false);
            // A mnemonic of 0 or less is not set. The command key is stored both in the field and
            // as "ActionCommandKey", and actionPerformed passes the field to sendBeans.
            if (mnemonicKey > 0) {
                putValue("MnemonicKey", mnemonicKey);
            }
            putValue("SmallIcon", icon);
            putValue("SwingLargeIconKey", icon);
            putValue("ShortDescription", description);
            putValue("ActionCommandKey", actionCommandKey);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With 0 days left, sending is refused and the renewal dialog opens only on "2". Any
            // other value, including the initial -2, continues to the outbox check, and sendBeans
            // runs between lockOubx and unlockOubx.
            if (MainPanel.this.userCertifikateDaysLeft == 0) {
                String answer = new JnaDialog(KVConnect.evaClient).showDialog(MainPanel.this, null, KVConnect.pluginName, "Nachrichten senden",
                        "<html>Die Gültigkeitsdauer des Benutzerzertifikats ist abgelaufen."
                        + "<br>"
                        + "<b>Das Senden von Nachrichten ist nicht möglich</b>."
                        + "<br>"
                        + "<br>"
                        + "Soll der Dialog zum Erneuern des Zertifikats aufgerufen werden?"
                        + "</html>", "2", false, null);
                if (!answer.equals("2")) {
                    return;
                }
                new UserCertificateDialog(KVConnect.uci, KVConnect.loginService.getUser(), MainPanel.this.userCertifikateDaysLeft);
            } else if (MainPanel.this.selectedFolder.equals("OUBX") && lockOubx()) {
                sendBeans(this.actionCommandKey);
                unlockOubx();
            }
        }
    }

    private class DeleteAction extends AbstractActions.AbstractDeleteAction {

        public DeleteAction() {
            setEnabled(false);
            // The Delete accelerator is shown on the action; the table's own key listener handles
            // the key press and applies the same outbox locking.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            putValue("ShortDescription", "Löscht ausgewählte Nachrichten");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (MainPanel.this.selectedFolder.equals("OUBX") && !lockOubx()) {
                return;
            }
            deleteBeans();
            if (MainPanel.this.selectedFolder.equals("OUBX")) {
                unlockOubx();
            }
        }

    }

    private class RestoreAction extends AbstractActions.AbstractRestoreAction {

        public RestoreAction() {
            setEnabled(false);
            putValue("ShortDescription", "Stellt ausgewählte Nachrichten wieder her");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Restoring runs only while the trash is shown.
            if (MainPanel.this.selectedFolder.equals("TRSH")) {
                restoreBeans();
            }
        }

    }

    public class ReloadAction extends AbstractAction {

        public ReloadAction() {
            this.putValue(Action.NAME, "Neu laden");
            this.putValue(Action.SHORT_DESCRIPTION, "Lädt die Daten aus der Datenbank neu");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            this.putValue(Action.SMALL_ICON, this.icon);
            this.putValue(Action.LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Resetting the total to -1 makes setInfoLabel query the server count again after the
            // first page reloads.
            MainPanel.this.folderMaxElementsMap.put(MainPanel.this.selectedFolder, -1);
            reloadTable(null);
        }
        private final ImageIcon icon = Icons.getSmallImageIcon("status", "task-recurring");
    }

    public class SendLDTBefundTriggerAction extends AbstractAction {

        public SendLDTBefundTriggerAction() {
            super("LDT-Befundabruf");
            setEnabled(false);
            putValue("MnemonicKey", KeyEvent.VK_L);
            putValue("ShortDescription", "Eine Anfrage für einen Befundabruf an ein Labor senden (ALT-L)");
            putValue("SmallIcon", this.icon);
            putValue("SwingLargeIconKey", this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Reads the laboratories from the PRM "LDT","LABOR" globals and keeps only entries
            // with a name and a non-empty "KVC" address. A checkbox list lets the user pick
            // recipients, and one new SENT-folder bean per picked laboratory is sent through
            // SendMessageWorker.
            EVAConnector evaConnector = KVConnect.evaConnector;
            String uci = KVConnect.uci;
            Session session = KVConnect.loginService.getSession();
            String userName = session.getProperty("mail.user");
            final Font font = KVConnect.evaClient.getPlainMonospacedFont();
            CheckBoxListDialog laborDialog = CheckBoxListDialog.getInstance(KVConnect.evaClient);

            try {
                final class Labor {

                    public String name = "";
                    public String address = "";

                    public Labor(String name, String address) {
                        this.name = name;
                        this.address = address;
                    }

                }
                List<Labor> laborList = new ArrayList<>();
                Globals laborGlo = evaConnector.getGlobals(uci, "PRM", 2, new String[]{"LDT", "LABOR"});
                for (Map.Entry<String, GlobalMap> entry : laborGlo.getGlobalMap().getGlobalMap().entrySet()) {
                    String laborName = entry.getValue().getValue().getValue();
                    String laborAddress = "";
                    if (entry.getValue().get("KVC").getValue() != null) {
                        laborAddress = entry.getValue().get("KVC").getValue().getValue();
                    }
                    if (laborName != null && !laborAddress.isEmpty()) {
                        laborList.add(new Labor(laborName, laborAddress));
                    }
                }
                CheckBoxList laborCheckList = new CheckBoxList(laborList.toArray());
                // A single laboratory is preselected. At most five rows are visible before the
                // list scrolls.
                if (laborList.size() == 1) {
                    laborCheckList.addCheckBoxListSelectedIndex(0);
                }
                laborCheckList.setLayoutOrientation(JList.VERTICAL);
                laborCheckList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                laborCheckList.setVisibleRowCount(Math.min(laborList.size(), 5));
                laborCheckList.setClickInCheckBoxOnly(false);
                laborCheckList.setCellRenderer(
                        new CommonListCellRenderer() {

                    @Override
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        if (value != null) {
                            if (value instanceof Labor) {
                                setFont(font.deriveFont(getFont().getStyle(), getFont().getSize2D()));
                                Labor labor = (Labor) value;
                                // In a monospaced font, the name padded to 20 and the address
                                // padded to 30 characters line up as columns.
                                setText(String.format("%-20s%-30s", labor.name, labor.address));
                                if (index > -1 && !isSelected) {
                                    setBackground(CommonComboBoxRenderer.comboBoxRowColors[index % CommonComboBoxRenderer.comboBoxRowColors.length]);
                                }
                            }
                        }
                        return this;
                    }
                });
                Object[] labore = null;
                // The dialog repeats until there is a decision. null means cancel and leaves the
                // loop, an empty choice shows a hint and asks again, and a non-empty choice sends
                // once and then leaves.
                while (true) {
                    labore = laborDialog.showDialog(MainPanel.this, null, laborCheckList, KVConnect.pluginName, "LDT-Befundabruf", "Bitte wählen Sie einen oder mehrere Empfänger:");
                    if (labore == null) {
                        break;
                    } else if (labore.length > 0) {
                        List<ServiceBean> beansToSend = new ArrayList<>();
                        for (Object labor : labore) {
                            // Each laboratory gets its own new mail ID from the server, and an
                            // empty reply aborts with an exception. The bean's sender is the
                            // session's "mail.user" with a fixed domain suffix, and its recipient
                            // is the laboratory address.
                            String beanID = evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim();
                            if (beanID.isEmpty()) {
                                throw new MumpsExecuteException("Keine EVA-Mail-ID erhalten");
                            }
                            Globals globals = new Globals("MAIL", new String[]{"SENT", beanID});
                            globals.addGlobal(new String[]{"from"}).setValue(userName.concat("@kv-safenet.de"));
                            globals.addGlobal(new String[]{"to"}).setValue(((Labor) labor).address);
                            beansToSend.add(new ServiceBean(uci, Long.parseLong(beanID), Service.LDTBefund.getIdentifier(), globals.getGlobalMap()));
                        }
                        SwingWorker sendWorker = new SendMessageWorker(evaConnector, uci, session, beansToSend, MainPanel.this, MainPanel.this, MainPanel.this);
                        ProgressDialog sendDialog = new ProgressDialog(KVConnect.evaClient, sendWorker, MainPanel.this, null, true, "2", false, KVConnect.pluginName, "LDT-Befundabruf", (labore.length > 1 ? "Die Befundabrufe werden" : "Der Befundabruf wird") + " gesendet…");
                        // The reply follows the same convention as in sendBeans: a leading "0"
                        // reports success, and anything else shows an error with the text after
                        // two characters.
                        String retVal = (String) sendDialog.showDialog();

                        if (retVal == null || retVal.isEmpty() || !retVal.startsWith("0")) {
                            OkDialog.getInstance(KVConnect.evaClient).showDialog(MainPanel.this, null,
                                    2,
                                    KVConnect.pluginName,
                                    "LDT-Befundabruf",
                                    "<html>Beim Versenden von Befundabrufen ist ein Fehler aufgetreten."
                                    + ((retVal != null && retVal.length() > 2) ? (":<br>" + retVal.substring(2)) : "")
                                    + "</html>");
                        } else {
                            OkDialog.getInstance(KVConnect.evaClient).showDialog(MainPanel.this, null,
                                    0,
                                    KVConnect.pluginName,
                                    "LDT-Befundabruf",
                                    "<html>Die Anfrage"
                                    + (labore.length > 1 ? "n für den Befundabruf wurden" : " für den Befundabruf wurde")
                                    + " gesendet.<br>"
                                    + "Sie sollten in Kürze Nachrichten über den aktuellen Status in Bezug<br>"
                                    + "auf den Versand einer Befund-Nachricht im Posteingang vorfinden."
                                    + "</html>");
                        }
                        break;

                    } else {
                        OkDialog.getInstance(KVConnect.evaClient).showDialog(MainPanel.this, null, 0, KVConnect.pluginName, "Hinweis", "Bitte wählen Sie mindestens einen Empfänger aus der Liste.");
                    }
                }
            } catch (MessagingException | NumberFormatException | MumpsExecuteException | IOException ex) {
                KVConnect.logger.log(Level.WARNING, "Fehler beim Verarbeiten von Nachrichten", ex);
            }
        }
        private final ImageIcon icon = Icons.getSmallImageIcon("medical", "Lab report");
    }
}
