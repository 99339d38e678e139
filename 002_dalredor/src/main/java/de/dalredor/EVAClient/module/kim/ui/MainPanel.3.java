package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.JideButton;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.net.POP3PollingRoutine;
import de.dalredor.EVAClient.module.kim.ui.work.ContentViewerWorker;
import de.dalredor.EVAClient.module.kim.ui.work.SendMessageWorker;
import de.dalredor.EVAClient.module.kim.ui.work.TableContentWorker;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import org.jdesktop.swingx.JXBusyLabel;

public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener,
		StoreListener, TransportListener {

	// Nachrichtenordner
	public JList<String> folderList;
	private ScheduledFuture<?> pop3PollingRoutineHandle;

	// Table
	private final Map<String, SortableTable> folderTableMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
	private final Map<String, AbstractBeanTableModel> folderTableModelMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
	private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);
	private ContentViewerWorker contentViewWorker;

	private String selectedFolder;
	private NavigationSortableTable currentTable;
	private AbstractBeanTableModel currentTableModel;
	private QuickTableFilterField currentFilterField;

	// Worker
	private boolean pop3IsBusy;
	private boolean smtpIsBusy;

	// UI
	private JXBusyLabel tableBusyLabel;
	private JXBusyLabel statusBusyLabel;
	private JLabel tableInfoLabel;
	private JLabel notificationStatusLabel;
	private JLabel connectionStatusLabel;
	private ContentViewer contentViewer;
	private JideButton nextButton;

	// Login/Logout action
	private JideButton logInOutButton;
	private Action loginAction;
	private Action logoutAction;

	// Actions
	private Action receiveAction;

	// Timer
	private Timer autoLogoutTimer;
	private Timer notificationStatusTimer;

	public void opened(ConnectionEvent ce) {
		try {
			// A failure while decoding or splitting, such as a malformed % escape or a source made
			// only of "#", leaves the label unchanged.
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

	public void notification(StoreEvent e) {
		SwingUtilities.invokeLater(() -> setNotificationLabel(e.getMessage(), e.getMessageType() == StoreEvent.ALERT));
	}

	public void messageDelivered(TransportEvent e) {
	}

	public void messageNotDelivered(TransportEvent e) {
	}

	public void messagePartiallyDelivered(TransportEvent e) {
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		Object source = evt.getSource();
		String propertyName = evt.getPropertyName();
		Object newValue = evt.getNewValue();
		Object oldValue = evt.getOldValue();
		if (source instanceof ContentViewerWorker) {
			switch (propertyName) {
				case "DONE":
					ContentViewerContainer content = (ContentViewerContainer) newValue;
					if (content != null) {
						contentViewer.setHeader(content.h);
						contentViewer.setContent(content.c);
					} else {
						contentViewer.resetView();
					}
					break;
			}
		} else if (source instanceof TableContentWorker) {
			// This name must match the one the worker fires.
			if (propertyName.equals("setCoursor")) {
				setCursor((Cursor) newValue);
				return;
			}
			// Only these three events carry a folder name in oldValue. That folder must be
			// registered in both maps.
			if (!Objects.equals(propertyName, "initDone") && !Objects.equals(propertyName, "pageDone") && !Objects.equals(propertyName, "selectBean"))
				return;
			String folder = String.valueOf(oldValue);
			SortableTable table = folderTableMap.get(folder);
			AbstractBeanTableModel tableModel = folderTableModelMap.get(folder);
			switch (propertyName) {
				case "initDone":
					// Clear the old selection before the rows are replaced, so it cannot point
					// into the new data.
					table.clearSelectionPermanently();
					tableModel.replaceAll((List) newValue);
					setContentView(table, tableModel, folder);
					break;
				case "pageDone":
					tableModel.addAll((List) newValue, true);
					setContentView(table, tableModel, folder);
					break;
				case "selectBean":
					int rowModel = tableModel.getRowForID(String.valueOf(newValue));
					if (rowModel > -1) {
						// Converts the model row to the view row because the table may be sorted
						// or filtered. -1 means the row is not visible.
						int rowView = TableModelWrapperUtils.getRowAt(table.getModel(), rowModel);
						if (rowView > -1) {
							table.setRowSelectionInterval(rowView, rowView);
							// Deferred so scrolling happens after the selection has been laid out.
							SwingUtilities.invokeLater(() -> table.scrollRowToVisible(rowView));
						}
					}
					break;
			}
			// Only a folder that is currently shown updates the shared info label, busy label and
			// actions. Loads finishing for a background folder leave them alone.
			if (tableModel.equals(currentTableModel)) {
				setTableInfoLabel();
				tableBusyLabel.setVisible(false);
				tableBusyLabel.setBusy(false);
				toggleActions(true);
			}
		} else if (source instanceof POP3PollingRoutine) {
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
						// Both POP3 and SMTP share one status busy label, so it is hidden only
						// when the other side is idle too.
						if (!smtpIsBusy) {
							statusBusyLabel.setVisible(false);
							statusBusyLabel.setBusy(false);
						}
						break;
				}
			}
		} else if (source instanceof SendMessageWorker) {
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
			// newValue must be a non-null Boolean.
			if ((Boolean) newValue) {
				logInOutButton.setAction(logoutAction);
				KIM.evaClient.setTitle();
				// With the dialog, polling starts at once, and only if the user is still logged in
				// after the dialog closes.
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
					// Start polling only if no schedule is active, so a repeated login does not
					// create a second fixed-rate task.
					if (pop3PollingRoutineHandle == null || pop3PollingRoutineHandle.isDone()) {
						startPop3PollingRoutine(10);
					}
					toggleActions(true);
					autoLogoutTimer.restart();
				}
			} else {
				if (pop3PollingRoutineHandle != null) {
					// The true argument interrupts a poll that is already running.
					pop3PollingRoutineHandle.cancel(true);
					pop3PollingRoutineHandle = null;
				}
				// This runs off the event thread so the UI does not wait for it.
				new Thread(this::unlockOubx).start();
				logInOutButton.setAction(loginAction);
				KIM.evaClient.setTitle();
				notificationStatusLabel.setText(null);
				toggleActions(false);
				// Clearing first makes selecting index 1 fire a selection change even if that
				// index was already selected.
				folderList.clearSelection();
				folderList.setSelectedIndex(1);
				autoLogoutTimer.stop();
			}
		}
	}

	/**
	 * Runs every 30 s in audit, debug or certification mode, otherwise every 300 s. The initial
	 * delay is in seconds. The handle is kept so logout can cancel it.
	 */
	private void startPop3PollingRoutine(int initialDelay) {
		POP3PollingRoutine pop3PollingRoutine = new POP3PollingRoutine(KIM.evaConnector, KIM.uci, KIM.loginService, this, this, this, this);
		pop3PollingRoutineHandle =
			KIM.evaClient.getScheduledExecutorService().scheduleAtFixedRate(pop3PollingRoutine, initialDelay,
				// Pr\u00fcfintervall anhand des Modus festlegen
				KIM.isAuditMode() || KIM.isDebugMode() || KIM.getCertificationMode() > -1 ? 30L : 300L,
				TimeUnit.SECONDS);
	}

	private void setNotificationLabel(String notification, boolean isAlert) {
		StringBuilder msg = new StringBuilder("<html>");
		if (isAlert)
			msg.append("<span style=\"color: darkred; font-weight: bold;\">").append(notification).append("</span>");
		else msg.append(notification);
		notificationStatusTimer.restart();
		notificationStatusLabel.setText(msg.append("</html>").toString());
	}

	private void setTableInfoLabel() {
		// A negative cached total means unknown, so the total is fetched from the server. On a
		// parse or remote failure it stays negative. Every selected folder needs an entry in this
		// map, or unboxing throws.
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
		// The first number counts rows passing the quick filter, for example "12 / 120".
		// "Unbekannt" appears only for exactly -1.
		tableInfoLabel.setText("Elemente: "
			+ (filterRowCount < 1 ? "Keine" : filterRowCount + " / " + (maxElements == -1 ? "Unbekannt" : maxElements)));
		// OUBX is never paged.
		if (!selectedFolder.equals("OUBX")) {
			// The next button uses unfiltered loaded rows. With 50 loaded and a total of 120 it
			// shows. With a total of -1 it never shows.
			nextButton.setVisible(rowCount < maxElements);
			nextButton.setEnabled(rowCount < maxElements);
		} else {
			nextButton.setVisible(false);
			nextButton.setEnabled(false);
		}
	}

	private void setContentView(final SortableTable table, final AbstractBeanTableModel tableModel, final String folderName) {
		int selectedRowCount = table.getSelectedRowCount();
		// Cancel a still-running viewer worker and detach this listener first, so that its late
		// DONE event cannot overwrite the view of the newly selected row.
		if (contentViewWorker != null && !contentViewWorker.isDone()) {
			contentViewWorker.removePropertyChangeListener(this);
			contentViewWorker.cancel(true);
			contentViewWorker = null;
		}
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
		// An ID of -1 counts as no ID.
		return (selectedBean == null || selectedBean.getID() == -1L) ? null : String.valueOf(selectedBean.getID());
	}

	private AbstractBean getSelectedBean(SortableTable table, AbstractBeanTableModel model) {
		return getBean(table, model, table.getSelectedRow());
	}

	private AbstractBean getBean(final SortableTable table,
								 final AbstractBeanTableModel model,
								 int selectedRowView) {
		// The view row is mapped to the model row through the table wrappers. No selection or an
		// empty model gives null.
		return selectedRowView > -1 && model.getRowCount() > 0 ? model
			.getBean(TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowView)) : null;
	}
}
