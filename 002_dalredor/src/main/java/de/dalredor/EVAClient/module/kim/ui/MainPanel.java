package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.work.ContentViewerWorker;
import de.dalredor.EVAClient.module.kim.ui.work.TableContentWorker;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXStatusBar;

/**
 * Top-level panel of the KIM module. It keeps one table, model and cached element count per
 * folder, keyed by folder name. It also receives JavaMail connection, store, transport and
 * message-count events.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener,
        MessageCountListener, StoreListener, TransportListener {

    public JList<String> folderList;
    private static final int CHUNK_SIZE = 100;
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
        // selectedFolder must be set before this is called, since equals is invoked on it
        // directly. The outbox ("OUBX") allows opening even when logged out.
        return KIM.loginService.isLoggedIn() || selectedFolder.equals("OUBX") ||
                KIM.isDebugMode();
    }

    public void resetTableView() {
        // A count of -1 marks a folder as stale, so every folder reloads the next time it is
        // shown. Folder keys are unique, so reloadTable runs at most once, when the selected
        // folder is reached.
        for (Map.Entry<String, Integer> entry : folderMaxElementsMap.entrySet()) {
            entry.setValue(-1);
            if (Objects.equals(entry.getKey(), selectedFolder)) {
                // Passing null for both arguments requests a plain reload with no bean to select
                // or keep.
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
        // The command is split on single spaces and needs at least five parts. Index 0 is never
        // read; indexes 1 to 4 hold folder, instance id, command and bean ids. Parts after index 4
        // are ignored. Because of this split, none of those values may contain a space.
        String[] parts = cmd.split(" ");

        final int numberOfArguments = 5;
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
            return;
        }

        // in the case the command instructs to add or update bean(s) in the current view, reset the table
        // so the next time the table gets viewed by the user it will show up-to-date information
        if (!isVisible() || command.equals(ADD) || command.equals(UPDATE)) {
            folderMaxElementsMap.put(folder, -1);

            if (Objects.equals(folder, selectedFolder)) {
                // The reload keeps the currently selected bean as the selection, so the user's
                // position survives a change made by another instance.
                reloadTable(null, getSelectedBeanID(currentTable, currentTableModel));
            }
        }
        else if (command.equals(REMOVE)) { // in case of a remove command, just remove the bean from the model
            // Bean ids are comma-separated, for example "12,15" gives two ids. The count below
            // drops by the list size, so the ids must be distinct and present in the model.
            List<String> beanIDList = Arrays.asList(beanIDs.split("\\,"));

            if (Objects.equals(folder, selectedFolder)) {
                contentViewer.resetView(); // currently displayed object must be deleted, so reset view
                // The flag must be set before removeAll and cleared afterwards. Without it, the
                // selection listener would load the content view for a row that is being removed.
                dontHandleListSelectionEvents = true; // deletion will automatically cause a selection event - supress it
                currentTableModel.removeAll(beanIDList);
                dontHandleListSelectionEvents = false;
                // The cached total drops by the number of ids sent, for example from 120 to 118
                // for "12,15".
                folderMaxElementsMap.put(selectedFolder, folderMaxElementsMap.get(selectedFolder) - beanIDList.size());

                setTableInfoLabel();
            }
            else {
                // reset all other tables to be sure they will update next time the user looks at them
                for (Map.Entry<String, Integer> entry : folderMaxElementsMap.entrySet()) {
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
        contentViewer.resetView();

        // Within the same folder, the bean is passed both as the one to show and as the one to
        // keep selected.
        if (Objects.equals(folder, selectedFolder)) {
            reloadTable(beanID, beanID);
        }
        else {
            // The bean id is held in showBeanId. The folder list is selected by the display name
            // from FOLDER_NAME_MAP, not by the folder key, and the second argument scrolls the
            // entry into view.
            showBeanId = beanID;
            folderList.setSelectedValue(AbstractBeanTableModel.FOLDER_NAME_MAP.get(folder), true);
        }
    }

    private final Border buttonBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8); // Rahmen, der um die Buttons gelegt wird
    private final int iconSize = Icons.getScaledSizeInt(16); // Die Größe von kleinen Icons, in Abhängigkeit der Bildschirmauflösung
    /**
     * Header height follows the scaled icon size. For example, an icon size of 16 gives 26 pixels.
     */
    private final Dimension tableHeaderSize = new Dimension(1000, iconSize + 10); // (Komplette) Größe des Tabellenheaders
    private ScheduledFuture<?> pop3PollingRoutineHandle;
    
    /**
     * All three maps are keyed by the same folder names, and configTable fills them together.
     */
    private final Map<String, SortableTable> folderTableMap = new HashMap<String, SortableTable>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    private final Map<String, AbstractBeanTableModel> folderTableModelMap = new HashMap<String, AbstractBeanTableModel>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
    private final Map<String, Integer> folderMaxElementsMap = new HashMap<String, Integer>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);

    private ContentViewerWorker contentViewWorker;
    private TableContentWorker tableContentWorker;

    private String selectedFolder, akzlist;
    private int oldSubfolder, selectedSubfolder;
    
    private NavigationSortableTable currentTable, inboxTable, outboxTable, sentTable, trashTable;
    private AbstractBeanTableModel currentTableModel, inboxTableModel, outboxTableModel, sentTableModel, trashTableModel;
    private QuickTableFilterField currentFilterField, inboxFilterField, outboxFilterField, sentFilterField, trashFilterField;
   
    private JScrollPane tableScrollPane;
    private JScrollBar tableScrollBar;

    private boolean dontHandleListSelectionEvents, pop3IsBusy, smtpIsBusy;

    /* GUI-Komponenten */
    private JPanel pagingBar, northPanel, westPanel, centerPanel, southPanel;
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
    private VerifySignatureAction verifySignatureAction;
    private SaveLDTBefundAction saveLDTBefundAction;

    // Timer
    private Timer autoLogoutTimer;
    private Timer notificationStatusTimer;

    private String showBeanId;

    /**
     * Konfiguriert eine Tabelle für die Verwendung im KIM-Modul.
     * @param table Referenz auf die zu konfigurierende Tabelle
     * @param model Referenz auf das im Parameter <code>table</code> verwendete TableModel
     * @param folderName Name des Ordners, der durch <code>table</code> repräsentiert wird
     */
    private void configTable(final SortableTable table, final AbstractBeanTableModel model, String folderName) {
        folderTableMap.put(folderName, table);
        folderTableModelMap.put(folderName, model);
        // A new table starts with a count of -1 so its first display triggers a load.
        folderMaxElementsMap.put(folderName, -1);

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Inserted rows are not auto-selected, so reloads and additions do not move the user's
        // selection.
        table.setSelectInsertedRows(false);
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
        // The header size and background are only overridden when the os.name property does not
        // contain "windows".
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            table.getTableHeader().setPreferredSize(tableHeaderSize);
            table.getTableHeader().setBackground(Color.WHITE);
        }

        // Menü zum automatischen Anpassen der Spaltenbreite zuweisen
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(table);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate drag events and removals made while the flag is set are ignored.
                // The content view is therefore built once per finished selection.
                if (e.getValueIsAdjusting() || dontHandleListSelectionEvents)
                    return;

                // The folder passed is the one selected at event time, not the folderName this
                // table was configured with.
                setContentView(table, model, selectedFolder);
                toggleActions(true);
            }
        });

        Misc.patchFocusTraversalKeys(table);

        // Shift+Enter im InputMap der Tabelle ignorieren
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "doNothing");

        // Pressing the left arrow key to jump to the folder list
        table.getInputMap(JTable.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("LEFT"), "jump_in_list");
        table.getActionMap().put("jump_in_list", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Left arrow moves focus to the folder list only when a row is selected. Otherwise
                // the key is consumed with no effect.
                if (table.getSelectedRowCount() > 0)
                    folderList.requestFocusInWindow();
            }
        });

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Beim Rechtsklick für die gesamte Breite der Zeile auswählen
                if (SwingUtilities.isRightMouseButton(e)) {
                    int row = table.rowAtPoint(e.getPoint());

                    // A right-click on a row that is already selected keeps the existing
                    // multi-selection. Any other row replaces the selection with that single row.
                    if (!table.isRowSelected(row))
                        table.changeSelection(row, 0, false, false);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // On a double-click, Shift or Ctrl passes true to openBean, the same as
                // Shift+Enter and Ctrl+Enter below.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    openBean(e.isShiftDown() || e.isControlDown());
                }
            }

        });

        // ENTER opens Mail/Bean, F5 reloads table, Del deletes bean(s)
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.isShiftDown() || e.isControlDown()))
                {
                    openBean(true);
                }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    openBean(false);
                }
                else if (e.getKeyCode() == KeyEvent.VK_F5) {
                    // F5 reloads the current folder and keeps the selected bean selected.
                    reloadTable(null, getSelectedBeanID(currentTable, currentTableModel));
                }
                else if (e.getKeyCode() == KeyEvent.VK_DELETE && deleteAction.isEnabled()) {

                    // Postausgang während des Löschens sperren
                    if (selectedFolder.equals("OUBX")) {
                        // Deleting from the outbox requires its lock. If the lock cannot be taken,
                        // nothing is deleted. The unlock below runs only if the outbox is still
                        // the selected folder.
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
        // Row height is font height plus 33 percent, using integer division. For example, a font
        // height of 15 gives 15 + 4 = 19.
        table.setRowHeight(fm.getHeight() + ((fm.getHeight() * 33) / 100));

        // Spaltenbreite für Dienst optimieren
        int columnIndex = model.findColumn("Dienst");

        // findColumn returns -1 when the model lacks the column. Each width step therefore only
        // applies to tables that have that column. Widths come from measuring a sample string in
        // the table font, and the string is never displayed.
        if (columnIndex > -1)
            TableUtils.autoResizeColumn(table, columnIndex, false, false, fm.stringWidth(Service.OneClick.toString() + "@@@"));

        // Spaltenbreite für Empfänger optimieren
        columnIndex = model.findColumn("Empfänger");

        // For Empfänger, Sender and Betreff, certification mode 1 measures longer sample strings,
        // so those columns get wider. Every other mode uses the shorter default samples.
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

        // All date columns share one sample of the form "00.00.0000@00:00", so they come out the
        // same width.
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

}
