package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TablePopupMenuCustomizer;
import com.jidesoft.grid.TablePopupMenuInstaller;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.PartialLineBorder;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.InboxTableModel;
import de.dalredor.EVAClient.module.kim.data.OutboxTableModel;
import de.dalredor.EVAClient.module.kim.data.SentTableModel;
import de.dalredor.EVAClient.module.kim.data.TrashTableModel;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.fields.Colors;
import de.dalredor.EVAClient.module.kim.ui.work.TableContentWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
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
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.plaf.basic.BasicStatusBarUI;

/**
 * This is the main KIM panel. It holds the folder list, one table, filter field and command bar
 * per folder, the preview and the status bar. It also listens to mail connection, store, transport
 * and message count events and to property changes.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener
{
    public JList<String> folderList;

    /**
     * The padding is 4 pixels at top and bottom and 8 pixels left and right, used for the toolbar
     * and paging buttons.
     */
    private final Border buttonBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8);



    // Icon size in pixels
    private final int iconSize = Icons.getScaledSizeInt(16);

    // Element count per folder; -1 marks a folder to be reloaded
    private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);

    // Table data loader for KIM beans
    private TableContentWorker tableContentWorker;

    /**
     * This holds the folder code of the current selection, such as "INBX", "OUBX", "SENT" or
     * "TRSH". It is null until the first selection.
     */
    private String selectedFolder;

    // Selected outbox subfolder, 0 for none
    private int selectedSubfolder;
    /**
     * This holds the subfolder selected before the latest folder change.
     */
    private int oldSubfolder;

    // AKZ list of the selected outbox subfolder
    private String akzlist;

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

    private JPanel pagingBar;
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

    private JideButton nextButton;
    private JideButton logInOutButton;
    private JideButton archiveButton;
    private JideButton signButton;
    private JideButton verifySignatureButton;
    private JideButton reloadButton;
    private JideButton decryptButton;
    private JideButton receiveButton;
    private JideButton nachrichtButton;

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

    private Timer autoLogoutTimer;
    private Timer notificationStatusTimer;

    // ID of a bean to show in the table after a reload
    private String showBeanId;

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
            // Logout is requested only for an active session.
            if (KIM.loginService.isLoggedIn())
            {
                KIM.loginService.logout();
            }

            // Only INBX, SENT and TRSH are marked for reload after logout. OUBX keeps its cached
            // count and is shown without a reload when selected again. These marks are set even
            // when no session was active.
            folderMaxElementsMap.put("INBX", -1);
            folderMaxElementsMap.put("SENT", -1);
            folderMaxElementsMap.put("TRSH", -1);
        }

        /**
         * Field initializers run before the constructor body, so this icon is already set when the
         * constructor passes it to putValue, even though it is declared below.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-unlocked");
    }

    private class OpenAction extends AbstractActions.AbstractOpenAction
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Bit 1 of the modifiers is ActionEvent.SHIFT_MASK, so openBean receives true only
            // when Shift was held during the action.
            openBean((e.getModifiers() & 1) != 0);
        }
    }

    private class RestoreAction extends AbstractActions.AbstractRestoreAction
    {
        public RestoreAction()
        {
            setEnabled(false);
            this.putValue(AbstractAction.SHORT_DESCRIPTION, "Stellt ausgewählte Nachrichten wieder her");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Restore acts only while the trash folder is selected.
            if (selectedFolder.equals("TRSH"))
            {
                restoreBeans();
            }
        }
    }

    private void initComponents()
    {
        // This one listener is shared by all four display models, and every filter or data change
        // refreshes the info label.
        final TableModelListener tableModelListener = new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                setTableInfoLabel();
            }
        };

        inboxTableModel = new InboxTableModel();
        // The indices name the model columns searched by the quick filter and must follow the
        // InboxTableModel column order.
        inboxFilterField = new QuickTableFilterField(inboxTableModel, new int[]{0, 6, 7, 9});
        inboxFilterField.setBackground(Color.WHITE);
        inboxFilterField.getTextField().setBackground(Color.WHITE);
        inboxFilterField.getTextField().setForeground(Color.BLUE.darker());
        inboxFilterField.setHintText("Empfangene Nachrichten durchsuchen");

        FontMetrics fontMetrics = inboxFilterField.getFontMetrics(inboxFilterField.getFont());
        // The width is that of the hint text plus three '@' characters of padding. The same font
        // metrics are reused for the other filter fields, so they are assumed to share this font.
        inboxFilterField.setPreferredSize(new Dimension(fontMetrics.stringWidth("Empfangene Nachrichten durchsuchen@@@"), inboxFilterField.getPreferredSize().height));

        // The listener is attached to the filtered display model, so the info label follows filter
        // results rather than the raw row count.
        inboxFilterField.getDisplayTableModel().addTableModelListener(tableModelListener);

        // The table shows the display model, so its row indices refer to filtered rows, not to
        // inboxTableModel rows.
        inboxTable = new NavigationSortableTable(inboxFilterField.getDisplayTableModel());
        configTable(inboxTable, inboxTableModel, "INBX");
        // The column name must match the model's column name exactly; findColumn returns -1
        // otherwise.
        inboxTable.sortColumn(inboxTableModel.findColumn("Erhalten am"), true, false);
        final TablePopupMenuInstaller inboxTablePopupMenuInstaller = new TablePopupMenuInstaller(inboxTable);
        inboxTablePopupMenuInstaller.addTablePopupMenuCustomizer(new TablePopupMenuCustomizer()
        {
            @Override
            public void customizePopupMenu(JTable table, JPopupMenu popup, int clickingRow, int clickingColumn)
            {
                // Item 0 is a disabled caption, pluralised to "Nachrichten" for a multi-row
                // selection, and item 1 is a separator. A count above 2 below therefore means an
                // action group already exists and needs a separator before the next group.
                popup.add("Aktionen für diese Nachricht" + (table.getSelectedRowCount() > 1 ? "en" : ""));
                popup.getComponent(0).setEnabled(false);
                popup.addSeparator();

                if (openAction.isEnabled())
                {
                    popup.add(openAction);
                }

                if (archiveAction.isEnabled() || verifySignatureAction.isEnabled())
                {
                    if (popup.getComponentCount() > 2)
                    {
                        popup.addSeparator();
                    }

                    if (archiveAction.isEnabled() || verifySignatureAction.isEnabled())
                    {
                        popup.add(archiveAction);
                        // Both entries are added whenever either action is enabled, so the
                        // disabled one appears greyed out.
                        popup.add(verifySignatureAction);
                    }
                }

                if (saveLDTBefundAction.isEnabled())
                {
                    // A separator is added only when one or two entries follow the header. With
                    // three or more, as when open, archive and verify are all present, the LDT
                    // entry joins the preceding group without a separator.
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

                // With only the caption and separator present there is nothing to offer, so the
                // popup is emptied.
                if (popup.getComponentCount() == 2)
                {
                    popup.removeAll();
                }
            }
        });

        outboxTableModel = new OutboxTableModel();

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

                // Delete is added without a separator, so it shares a group with restore.
                if (deleteAction.isEnabled())
                {
                    popup.add(deleteAction);
                }

                if (popup.getComponentCount() == 2)
                {
                    popup.removeAll();
                }
            }
        });

        // The outbox is the initial view, matching currentCommandBar and the index 1 selection
        // made at the end of setup.
        currentTable = outboxTable;
        currentTableModel = outboxTableModel;
        currentFilterField = outboxFilterField;

        tableScrollPane = new JScrollPane(currentTable);
        tableScrollBar = tableScrollPane.getVerticalScrollBar();
        tableScrollBar.addAdjustmentListener(new AdjustmentListener()
        {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                // This is the paging trigger while scrolling. It fires when the thumb comes within
                // 5 units of the bottom; for example, with maximum 2000 and visible amount 400 it
                // fires at value 1595 or more. The outbox is never paged here, and no request
                // starts while a previous worker is still running.
                if (!e.getValueIsAdjusting() &&
                    nextButton.isEnabled() &&
                    nextButton.isVisible() &&
                    tableScrollBar.isVisible() &&
                    !currentTable.equals(outboxTable) &&
                    nextButton.isEnabled() &&
                    e.getValue() >= tableScrollBar.getMaximum() - tableScrollBar.getVisibleAmount() - 5 &&
                    (tableContentWorker == null || tableContentWorker.isDone()))
                {
                    // Actions and the button are disabled before the worker starts, so no second
                    // page request can begin from the button or the scrollbar meanwhile.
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

                    // The next page starts one below the lowest loaded ID and holds 100 rows. For
                    // example, a lowest ID of 501 requests from "500" downward. Without a login
                    // context the user name is an empty string.
                    tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, String.valueOf(currentTableModel.getLowestID() - 1L), 100, null);
                    tableContentWorker.addPropertyChangeListener(MainPanel.this);
                    tableContentWorker.execute();
                }
            }
        });

        // This is an estimate of rows that fit into the frame, using 90% of the row height. For
        // example, a frame height of 900 and a row height of 20 give 900 / 18 = 50 rows. A row
        // height of 1 truncates the divisor to 0 and throws ArithmeticException. The main frame
        // must exist before this panel is built.
        final int rowCount = KIM.evaClient.getMainFrame().getHeight() / (int) (currentTable.getRowHeight() * 0.9f);

        // This height covers the estimated rows plus the header; for example, 50 * 20 + 24 = 1024
        // pixels. The minimum set below is a quarter of it, 256 here.
        final int viewPortHeightPref = currentTable.getRowHeight() * rowCount + currentTable.getTableHeader().getPreferredSize().height;

        tableScrollPane.setMinimumSize(new Dimension(0, viewPortHeightPref / 4));
        tableScrollPane.setPreferredSize(new Dimension(0, viewPortHeightPref));
        tableScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.nimbusBorder));
        tableScrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        tableScrollPane.setInheritsPopupMenu(true);

        Icons.setComponentSizeVariant(tableScrollPane.getVerticalScrollBar());
        Icons.setComponentSizeVariant(tableScrollPane.getHorizontalScrollBar());

        // The busy indicator is a square one table row high.
        tableBusyLabel = new JXBusyLabel(new Dimension(currentTable.getRowHeight(), currentTable.getRowHeight()));
        tableBusyLabel.setVisible(false);

        tableInfoLabel = new JLabel("Elemente: Keine");
        tableInfoLabel.setForeground(Color.DARK_GRAY);

        nextButton = new JideButton("Mehr anzeigen");
        nextButton.setForeground(Color.DARK_GRAY);
        nextButton.setFocusable(false);
        nextButton.setToolTipText("Weitere 100 Elemente anzeigen");
        nextButton.setBorder(buttonBorder);
        nextButton.setIcon(Icons.getSmallImageIcon("actions", "go-next-view"));
        nextButton.setVisible(false);

        nextButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Unlike the scroll trigger, the button does nothing while no worker has run yet,
                // because a null worker is rejected here.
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

                    // This request is the same as the scroll-triggered one: one below the lowest
                    // loaded ID, 100 rows.
                    tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, String.valueOf(currentTableModel.getLowestID() - 1L), 100, null);
                    tableContentWorker.addPropertyChangeListener(MainPanel.this);
                    tableContentWorker.execute();
                }
            }
        });

        reloadAction = new ReloadAction();
        reloadButton = new JideButton(reloadAction);
        reloadButton.setText(null);
        reloadButton.setBorder(null);
        reloadButton.setFocusable(false);
        reloadButton.setRolloverEnabled(false);
        // The insets are zero at top and bottom with default gaps at the sides. The reload button
        // is pushed to the right edge.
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
                final int selectedIndex = folderList.getSelectedIndex();

                // Indices outside the folder map, an empty selection, and reselecting the current
                // folder and subfolder are ignored.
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
                    // Selecting index 1 while the model is adjusting makes the nested event return
                    // at the adjusting check. Clearing the flag below then delivers the final
                    // non-adjusting event, which performs the switch. Index 1 must therefore map
                    // to a folder that passes this logged-out check, or the fallback would be
                    // refused again.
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
                // The previous subfolder is kept only for the comparison that decides between the
                // cached view and a reload.
                oldSubfolder = selectedSubfolder;
                selectedSubfolder = AbstractBeanTableModel.INDEX_SUBFOLDER_MAP.get(selectedIndex);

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

                // BorderLayout only replaces its constraint mapping on add, so the old bar must be
                // removed explicitly or it stays a child of northPanel.
                northPanel.remove(currentCommandBar);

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

                // A pending bean ID takes precedence over the cache and always forces a reload
                // that shows this bean.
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

                // The viewport is switched to the new table only after the reload or cached view
                // was started for it.
                tableScrollPane.setViewportView(currentTable);
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes Alt+1 to Alt+4 work wherever focus is in the window, not
        // only in the list.
        final InputMap focusedWindowMap = folderList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK), "select_inbox");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.ALT_DOWN_MASK), "select_outbox");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.ALT_DOWN_MASK), "select_sent");
        focusedWindowMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, KeyEvent.ALT_DOWN_MASK), "select_trash");

        // One action serves all four bindings. Swing passes the typed key character as the command
        // when the action has none, so the cases are the digits.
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
                            // Selecting by display name goes through the folder listener, so the
                            // login check applies to shortcuts too.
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
        // The Right arrow key moves focus from the list into the table and selects the first row
        // if none is selected. Nothing happens on an empty model.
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
        sendAllAction = new SendAction("Alle Nachrichten senden", "Sendet alle Nachrichten (ALT+S)", Icons.getSmallImageIcon("actions", "mail-send"), KeyEvent.VK_S);
        sendSelectedAction = new SendAction("Senden", "Sendet ausgewählte Nachrichten", Icons.getSmallImageIcon("actions", "mail-send"), KeyEvent.VK_S);
        // Service icons are 14-pixel color squares in the service's color.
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
        verifySignatureAction = new VerifySignatureAction(null);
        saveLDTBefundAction = new SaveLDTBefundAction(null);
        forwardAction = new ForwardAction();
        newMessageAction = new NewMessageAction(Service.eNachricht);
        newPrescriptionMessageAction = new NewMessageAction(Service.eRezeptKommunikation);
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

        sendButton = new JideSplitButton(sendAllAction);
        sendButton.setBorder(buttonBorder);
        sendButton.setFocusable(false);

        // A main click sends all messages. The dropdown offers sending the selection or one
        // service type at a time. The button starts disabled.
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

        nachrichtButton = new JideButton(nachrichtAction);

        decryptButton = new JideButton(decryptAction);
        decryptButton.setEnabled(false);

        verifySignatureButton = new JideButton(verifySignatureAction);
        verifySignatureButton.setBorder(buttonBorder);
        verifySignatureButton.setFocusable(false);

        receiveButton = new JideButton(receiveAction);
        receiveButton.setBorder(buttonBorder);
        receiveButton.setFocusable(false);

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
        // The preferred height is pinned to one text line, so the empty label does not collapse
        // the status bar.
        connectionStatusLabel.setPreferredSize(new Dimension(connectionStatusLabel.getPreferredSize().width, fm.getHeight()));
        notificationStatusLabel = new JLabel();

        statusBusyLabel = new JXBusyLabel(new Dimension(iconSize, iconSize));
        statusBusyLabel.setVisible(false);

        statusBar = new JXStatusBar();
        statusBar.putClientProperty(BasicStatusBarUI.AUTO_ADD_SEPARATOR, true);
        statusBar.add(connectionStatusLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
        statusBar.add(notificationStatusLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
        statusBar.add(statusBusyLabel, new JXStatusBar.Constraint(iconSize));

        // The notification text is cleared once, 10 seconds after the timer is started.
        notificationStatusTimer = new Timer(10000, event -> notificationStatusLabel.setText(null));
        notificationStatusTimer.setRepeats(false);

        northPanel = new JPanel(new BorderLayout(0, 0));

        // This one border instance is shared by the north and south panels.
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

        setLayout(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

        // This selection fires the folder listener, which reads northPanel, currentCommandBar and
        // the tables. It must therefore stay after all of them are built.
        folderList.setSelectedIndex(1);
        // The login listener is registered only after the initial folder selection, so that
        // selection is not interleaved with login status events.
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

        // The timeout is 12 * 3,600,000 ms = 43,200,000 ms, or 12 hours, after which logoutAction
        // runs. The timer is created here but not started.
        autoLogoutTimer = new Timer(12 * 3600000, logoutAction);

        // The outbox unlock runs when the JVM shuts down, on the hook thread rather than the event
        // dispatch thread.
        Runtime.getRuntime()
               .addShutdownHook(new Thread(() -> unlockOubx()));
    }

}
