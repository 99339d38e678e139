/*
 * Shows a modal dialog that lists the messages of a remote inbox in a sortable, filterable table
 * and lets the user reload the list, delete messages, log out or close. The constructor stores the
 * connection and login objects and sets the title. showDialog builds the table, loads the list
 * through RemoteInboxReader, wires the buttons and blocks in setVisible until the dialog is
 * disposed. The inner table model holds the fetched RemoteInboxMessage list and maps each message
 * to six columns. The reload and delete actions replace that list, and the delete action first
 * sends the selected message IDs to RemoteInboxWriter; all of these actions depend on the table
 * and model that showDialog creates.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.RemoteInboxMessage;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.login.LoginService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class RemoteInboxDialog extends JDialog{
	private final EVAClientInterface evaClient;
	private final EVAConnector evaConnector;
	/**
	 * uci is put at the front of the title and passed to every RemoteInboxReader and
	 * RemoteInboxWriter created here.
	 */
	private final String uci;
	private final Logger logger;
	private final LoginService loginService;
	/**
	 * Created by showDialog and replaced on each call; the actions read this field and
	 * sortableTable, so they work only after showDialog has run.
	 */
	private RemoteInboxListTableModel tableModel;
	private NavigationSortableTable sortableTable;

	public RemoteInboxDialog(EVAClientInterface evaClient, String uci, Logger logger, LoginService loginService) {
		// Passing true makes the dialog modal over the main frame, so setVisible in showDialog
		// blocks the caller until the dialog is disposed.
		super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
		this.uci = uci;
		this.logger = logger;
		this.loginService = loginService;
		this.evaConnector = evaClient.getEVAConnector();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		LoginContext loginContext = loginService.getLoginContext();
		// Without a login context the title carries only uci and the fixed label; with one it
		// appends user name, mandant ID, workplace ID and user ID, separated by dashes.
		if (loginContext != null) {
			setTitle(uci+" - Nachrichtenvorschau: "+ loginContext.getUserName() +" - "+loginContext.getMandantId()+" - "+loginContext.getWorkplaceId()+" - "+loginContext.getUserId());
		} else {
			setTitle(uci+" - Nachrichtenvorschau");
		}
	}

	/**
	 * Builds the whole dialog content on each call and fetches the inbox once before display; it
	 * returns only after the modal dialog closes.
	 */
	public void showDialog(JComponent parent, String pluginName) {
		//Tabelle mit den Nachrichteninformationen
		tableModel = new RemoteInboxListTableModel();
		sortableTable = new NavigationSortableTable(tableModel);
		sortableTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Alternates light grey and white row backgrounds.
		sortableTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] {new Color(242,242,242), Color.WHITE}));
		sortableTable.setShowSortOrderNumber(true);
		sortableTable.setShowVerticalLines(false);
		sortableTable.setShowHorizontalLines(false);
		sortableTable.setFillsBottom(true);
		sortableTable.setFillsRight(true);
		sortableTable.setFillsViewportWithStripe(true);
		sortableTable.setFillsSelection(false);
		sortableTable.setAutoResizeMode(256);
		sortableTable.setColumnResizable(false);
		sortableTable.setColumnAutoResizable(true);
		sortableTable.setOptimized(true);
		sortableTable.setMultiColumnSortable(true);
		AutoFilterTableHeader customTableHeader = new AutoFilterTableHeader(sortableTable);
		customTableHeader.setAutoFilterEnabled(true);
		customTableHeader.setUseNativeHeaderRenderer(true);
		// On systems other than Windows the header gets a preferred height of font height plus 10
		// pixels and a white background.
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			customTableHeader.setPreferredSize(new Dimension(
					1000,
					customTableHeader.getFontMetrics(customTableHeader.getFont()).getHeight() + 10)
			);
			customTableHeader.setBackground(java.awt.Color.white);
		}
		sortableTable.setTableHeader(customTableHeader);
		FontMetrics tableFontMetrics = sortableTable.getFontMetrics(sortableTable.getFont());
		// Rows are font height plus 5 pixels, so a 15 px font gives 20 px rows; setRowAutoResizes
		// below lets the rows adjust to wrapped text.
		sortableTable.setRowHeight(tableFontMetrics.getHeight() + 5);

		TableUtils.autoResizeAllColumns(sortableTable);
		// Column widths come from the pixel width of sample strings in the table font, in model
		// column order; the recipient column reuses the sender width and the message ID column
		// reuses the date width. For example, if a '0' is 7 px wide, the service column gets 22 ×
		// 7 = 154 px.
		int cw[] = new int[6];
		cw[0] = tableFontMetrics.stringWidth("0000000000000000000000");		//Dienst
		cw[1] = tableFontMetrics.stringWidth("0000000000000000000000000000000000000000");	//Absender
		cw[2] = tableFontMetrics.stringWidth("KOM-LE-Nachricht000");	//Betreff
		cw[3] = cw[1];	//Empfaenger
		cw[4] = tableFontMetrics.stringWidth("0000000000000000000000000000");	//Versendet am
		cw[5] = cw[4];	//Nachrichten-ID
		// The sum of all six widths becomes the minimum and preferred width of the scroll pane
		// below.
		int tableWidth = 0;
		for (int i=0; i<cw.length; i++) {
			TableUtils.autoResizeColumn(sortableTable, i, false, false, cw[i]);
			tableWidth += cw[i];
		}
		sortableTable.setRowAutoResizes(true);
		//Multiline text
		StyledTableCellRenderer stcr = new StyledTableCellRenderer() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

			@Override
			protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
				if (value instanceof Date) {
					setText(dateFormat.format((Date)value));
				} else if (value instanceof String) {
					setText((String)value);
				}
				setLineWrap(true);
				setRows(1);
				setMinRows(1);
				setMaxRows(4);
			}
		};

		sortableTable.getColumnModel().getColumns().asIterator().forEachRemaining(column -> column.setCellRenderer(stcr));

		JScrollPane scrollPane = new JScrollPane(sortableTable);
		scrollPane.setMinimumSize(new Dimension(tableWidth,600));
		scrollPane.setPreferredSize(new Dimension(tableWidth,600));

		// The first list is loaded synchronously before the dialog becomes visible; the reload and
		// delete actions repeat the same reader call.
		RemoteInboxReader reader = new RemoteInboxReader(evaConnector, uci, logger, loginService);
		List<RemoteInboxMessage> remoteInboxList = reader.readRemoteInboxList();
		// Clearing without an event and then adding with one fires a single table change for the
		// whole replacement.
		tableModel.clear(false);
		tableModel.addAll(remoteInboxList, true);

		LogoutAction logoutAction = new LogoutAction();
		JButton logoutButton = new JButton(logoutAction);
		// Each button maps Enter to its own action, so pressing Enter on the focused button
		// triggers that button's action.
		logoutButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER"); // NON-NLS
		logoutButton.getActionMap().put("ENTER", logoutAction); // NON-NLS

		LoadInboxListAction loadInboxListAction = new LoadInboxListAction();
		JButton loadInboxListButton = new JButton(loadInboxListAction);
		loadInboxListButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER"); // NON-NLS
		loadInboxListButton.getActionMap().put("ENTER", loadInboxListAction); // NON-NLS
		// The LoadInboxListAction constructor disables the action, so it has to be switched on
		// here.
		loadInboxListAction.setEnabled(true);

		DeleteMessagesAction deleteAction = new DeleteMessagesAction();
		JButton deleteButton = new JButton(deleteAction);
		deleteButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER"); // NON-NLS
		deleteButton.getActionMap().put("ENTER", deleteAction); // NON-NLS

		ReceiveAction receiveAction = new ReceiveAction();
		JButton retrieveButton = new JButton(receiveAction);
		retrieveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER"); // NON-NLS
		retrieveButton.getActionMap().put("ENTER", receiveAction); // NON-NLS

		//Esc closes the dialog via the receive action
		RootPaneContainer rpc = this;
		// Five-pixel empty margin around the dialog content.
		rpc.getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		rpc.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC"); // NON-NLS
		rpc.getRootPane().getActionMap().put("ESC", receiveAction); // NON-NLS

		ListSelectionModel lsm = sortableTable.getSelectionModel();
		// The delete action starts disabled and is enabled only while at least one row is
		// selected.
		lsm.addListSelectionListener(e -> {
			boolean selectionEmpty = lsm.isSelectionEmpty();
			deleteAction.setEnabled(!selectionEmpty);
		});

		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(loadInboxListButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(logoutButton);
		buttonPanel.add(retrieveButton);

		add(scrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(parent);
		// The minimum size is taken after pack, so the user cannot shrink the dialog below its
		// packed layout.
		this.setMinimumSize(new Dimension(this.getWidth(),this.getHeight()));
		setVisible(true);
	}

	/**
	 * Backs the table with the fetched message list in fetch order; the sortable table wraps this
	 * model, and view rows must be mapped back to its indices.
	 */
	private class RemoteInboxListTableModel extends AbstractTableModel {
		private final List<RemoteInboxMessage> remoteInboxList = new ArrayList<>();
		private final String[] colNames = {"Dienst", "Absender", "Betreff", "Empfänger", "Versendet am", "Nachrichten-ID"};

		/**
		 * The flag lets callers pair clear with addAll so that only one fireTableDataChanged is
		 * sent.
		 */
		public void clear(boolean fireTableDataChanged) {
			remoteInboxList.clear();
			if (fireTableDataChanged) {
				fireTableDataChanged();
			}
		}

		public void addAll(List<RemoteInboxMessage> messageList, boolean fireTableDataChanged) {
			remoteInboxList.addAll(messageList);
			if (fireTableDataChanged) {
				fireTableDataChanged();
			}
		}

		/**
		 * Returns null for an index outside the list, so callers must check the result, as the
		 * delete action does.
		 */
		public RemoteInboxMessage getMessageAt(int rowIndex) {
			if (rowIndex>=0 && rowIndex<remoteInboxList.size()) {
				return remoteInboxList.get(rowIndex);
			}
			return null;
		}

		@Override
		public int getRowCount() {
			return remoteInboxList.size();
		}

		@Override
		public int getColumnCount() {
			return colNames.length; //6
		}

		@Override
		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Only column 4, the sent date, reports Date; every other index, including unknown
			// ones, reports String.
			switch (columnIndex) {
				case 4:
					return Date.class;
				case 0: // Dienst
				case 1: // Absender
				case 2: // Betreff
				case 3: // Empfaenger
				case 5: // Nachrichten-ID
				default:
					return String.class;
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			RemoteInboxMessage message = remoteInboxList.get(rowIndex);
			if (message == null) {
				return null;
			}
			switch (columnIndex) {
				case 0: {
					// Service identifiers are concatenated with no separator, so {"A","B"} is
					// shown as "AB".
					String[] kimDienstkennung = message.getKimDienstkennung();
					if (kimDienstkennung != null) {
						StringBuilder sbDienst = new StringBuilder();
						for (String dienst : kimDienstkennung) {
							sbDienst.append(dienst);
						}
						return sbDienst.toString();
					}
					break;
				}
				case 1: {
					Address[] from = message.getFrom();
					if (from != null) {
						// Each sender address becomes a string, and an empty result is shown as
						// "(n.v.)". The entries are joined with "; ", so two senders whose second
						// string is empty give "x; (n.v.)".
						return Arrays.stream(from)
									.map(address -> AbstractBean.getInternetAddressString(address, false))
									.map(string -> string.isEmpty() ? "(n.v.)" : string)
									.collect(Collectors.joining("; "));
					}
					break;
				}
				case 2:
					return message.getSubject();
				case 3: {
					// Recipients use the same formatting as the sender column.
					Address[] recipients = message.getRecipients();
					if (recipients != null) {
						return Arrays.stream(recipients)
									.map(address -> AbstractBean.getInternetAddressString(address, false))
									.map(string -> string.isEmpty() ? "(n.v.)" : string)
									.collect(Collectors.joining("; "));
					}
					break;
				}
				case 4:
					return message.getSentDate();
				case 5:
					return message.getMessageID();
			}
			return null;
		}
	}

	/**
	 * Fetches the whole list again and replaces the table contents with one change event.
	 */
	private class LoadInboxListAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-flag");

		public LoadInboxListAction() {
			super("Nachrichtenvorschau");
			setEnabled(false);
			putValue(MNEMONIC_KEY, KeyEvent.VK_V);
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
			putValue(SHORT_DESCRIPTION, "Liste der Nachrichten der Remote Inbox anzeigen");
		}
		public void actionPerformed(ActionEvent e) {
			RemoteInboxReader reader = new RemoteInboxReader(evaConnector, uci, logger, loginService);
			List<RemoteInboxMessage> remoteInboxList = reader.readRemoteInboxList();
			tableModel.clear(false);
			tableModel.addAll(remoteInboxList, true);
		}
	}

	private class DeleteMessagesAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-mark-junk");

		public DeleteMessagesAction() {
			super("Nachrichten löschen");
			setEnabled(false);
			putValue(MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
			putValue(SHORT_DESCRIPTION, "ausgewählte Nachrichten aus der Remote Inbox löschen");
		}
		public void actionPerformed(ActionEvent e) {
			List<String> messageIds = new ArrayList<>();
			// The selected rows are view indices; if none are selected, all rows are selected
			// first and the deletion covers the whole table.
			int[] tableRows = sortableTable.getSelectedRows();
			if (tableRows.length <= 0) {
				// An empty table ends the action without any call to the writer.
				int rowCount =sortableTable.getModel().getRowCount();
				if (rowCount <= 0) {
					return;
				}
				sortableTable.addRowSelectionInterval(0, rowCount-1);
				tableRows = sortableTable.getSelectedRows();
				if (tableRows.length <= 0) {
					return;
				}
			}
			int[] modelRows = new int[tableRows.length];
			for (int i=0; i<tableRows.length; i++) {
				// Sorting and filtering reorder view rows, so each view index is mapped through
				// the wrapping models to its index in tableModel before the message is looked up.
				modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
				RemoteInboxMessage message = tableModel.getMessageAt(modelRows[i]);
				if (message != null) {
					messageIds.add(message.getMessageID());
				}
			}
			// If no selected row yields a message, nothing is sent to the writer.
			if (messageIds.isEmpty()) {
				return;
			}
			RemoteInboxWriter writer = new RemoteInboxWriter(evaConnector, uci, logger, loginService);
			// A null result is reported as a general error. A non-empty list is reported as a
			// partial failure with its size, and an empty list reports how many IDs were sent.
			List<String> deletionFailedList = writer.deleteMessages(messageIds);
			if (deletionFailedList == null) {
				OkDialog.getInstance(evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE, KIM.pluginName, "Nachrichten löschen", "Beim Löschen von Nachrichten ist ein unerwarteter Fehler aufgetreten.");
			} else if (!deletionFailedList.isEmpty()) {
				OkDialog.getInstance(evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, KIM.pluginName, "Nachrichten löschen", deletionFailedList.size()+" Nachrichten konnten nicht gelöscht werden: ");
			} else {
				OkDialog.getInstance(evaClient).showDialog(KIM.evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE, KIM.pluginName, "Nachrichten löschen", messageIds.size()+" Nachrichten wurden in der remote inbox zum Löschen markiert.");
			}
			//Liste neu holen
			RemoteInboxReader reader = new RemoteInboxReader(evaConnector, uci, logger, loginService);
			// The list is fetched again after every outcome, including a null result.
			List<RemoteInboxMessage> remoteInboxList = reader.readRemoteInboxList();
			tableModel.clear(false);
			tableModel.addAll(remoteInboxList, true);
		}
	}


	/**
	 * Closes the dialog by disposing it, which also returns control from the blocking setVisible
	 * in showDialog; the Esc binding uses this action too.
	 */
	private class ReceiveAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-receive");

		public ReceiveAction() {
			//Text auf dem Button
			putValue(NAME, "Nachrichten abrufen");
			//Unterstrichenes Zeichen des Textes (löst die Aktion aus)
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
			//Tooltip des Buttons
			putValue(SHORT_DESCRIPTION, "Nachrichten abrufen");
			//Icon auf dem Button
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	/**
	 * Logs out through KIM's static login service only when that service reports a logged-in
	 * state, then closes the dialog in either case.
	 */
	private class LogoutAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("status", "object-unlocked");

		public LogoutAction() {
			//Text auf dem Button
			putValue(NAME, "Abmelden");
			//Unterstrichenes Zeichen des Textes (löst die Aktion aus)
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			//Tooltip des Buttons
			putValue(SHORT_DESCRIPTION, "Abmelden");
			//Icon auf dem Button
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		public void actionPerformed(ActionEvent e) {
			if (KIM.loginService.isLoggedIn()) {
				KIM.loginService.logout();
			}
			dispose();
		}
	}

}
