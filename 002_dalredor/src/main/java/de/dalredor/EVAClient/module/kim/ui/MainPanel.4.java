package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBean.Document;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.work.TableContentWorker;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.Action;
import javax.swing.JPanel;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * Main view of the KIM module: keeps folder and table state and switches its actions on or off as
 * the login, the folder and the table selection change.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener {

	private TableContentWorker tableContentWorker;

	// Folder components
	private String selectedFolder;
	private String akzlist;

	// Table components
	private NavigationSortableTable currentTable;
	private AbstractBeanTableModel currentTableModel;
	private JXBusyLabel tableBusyLabel;
	private JideButton nextButton;

	// Toolbar components
	private JideButton decryptButton;
	private JideButton nachrichtButton;
	private JideSplitButton sendButton;

	// Actions
	private Action deleteAction;
	private Action restoreAction;
	private Action openAction;
	private Action archiveAction;
	private Action signAction;
	private Action sendAllAction;
	private Action sendSelectedAction;
	private Action sendNachrichtAction;
	private Action sendOneClickAction;
	private Action sendHDRGAction;
	private Action sendArztbriefAction;
	private Action sendDaleUVAction;
	private Action sendDMPAction;
	private Action receiveAction;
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

	private String showBeanId;

	/**
	 * Sets the enabled state of every action from the login state, the folder ("INBX", "OUBX",
	 * "TRSH", "SENT") and the selection; false disables the listed actions before a reload.
	 */
	private void toggleActions(boolean enable) {
		if (enable) {
			// Counts as logged in only with an active login, an EVA connector that has an
			// EVADirect and a non-empty uci.
			boolean isLoggedIn = KIM.loginService.isLoggedIn() && (KIM.evaConnector != null && KIM.evaConnector.getEVADirect() != null) && (KIM.uci != null && !KIM.uci.isEmpty());
			boolean isSendPossible = isLoggedIn && selectedFolder.equals("OUBX");

			int[] selectedRowsView = this.currentTable.getSelectedRows();

			Set<Service> serviceSet = EnumSet.noneOf(Service.class);
			boolean isSignPossible = false;

			if (isSendPossible) {
				// With nothing selected, the send actions are judged over every row; otherwise
				// only over the selected rows.
				if (selectedRowsView.length < 1) {
					for (int rowView = 0; rowView < this.currentTable.getRowCount(); rowView++) {
						final AbstractBean bean = getBean(this.currentTable, this.currentTableModel, rowView);
						if (bean != null && bean instanceof ServiceBean) {
							serviceSet.add(bean.getServiceType());
							// Signing becomes possible once any eArztbrief service bean has no
							// signed timestamp (below 1).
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

			// Per-message checks need exactly one selected row; in "OUBX" they run even when not
			// logged in.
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

						for (final Document document : selectedBean.getDocuments()) {
							if (document.getSignedTimestamp() > 0) {
								// Only the first signed document is handed to the verify action.
								verifySignatureAction.setDocument(document);
								isVerifySignaturePossible = true;
								break;
							}
						}

						if (selectedBean.getServiceType().equals(Service.LDTBefund)) {
							// An LDTBefund with the expected header offers saving only if it
							// carries an .ldt or .xkm file; any other LDTBefund header makes the
							// message deletable.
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

					// Without desktop open or edit support, Linux still opens eArztbrief and
					// DaleUV, plus eDMP and eHKS from the inbox.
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

			// With several inbox rows selected, delete and decrypt stay on only if every selected
			// bean allows them; a row without a bean turns both off.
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
			sendHDRGAction.setEnabled(isSendPossible && serviceSet.contains(Service.HDRG));
			// In "SENT", delete is enabled even without a login or a selection.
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

			// Only "INBX" and "OUBX" set forward, reply, edit and edit-subject here; in other
			// folders these keep their last state.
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
					// For eEB messages the decrypt button carries the eEB action instead of
					// decrypt.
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
			// The address book, message, receive and eEB actions are left as they were.
			sendAllAction.setEnabled(false);
			sendButton.setEnabled(false);
			sendArztbriefAction.setEnabled(false);
			sendDMPAction.setEnabled(false);
			sendDaleUVAction.setEnabled(false);
			sendNachrichtAction.setEnabled(false);
			sendOneClickAction.setEnabled(false);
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
		// Runs after both branches, so outside demo mode the address book is always disabled,
		// whatever was set above.
		if (!KIM.evaClient.isDemoMode()) {
			for (final Action action : new Action[] { addressBookAction }) {
				action.setEnabled(false);
				action.putValue(Action.SHORT_DESCRIPTION, "In Entwicklung...");
			}
		}
	}

	/**
	 * Starts a background load of the current folder, either the next page (minimumBeanID set) or
	 * a full load that may select selectBeanId.
	 */
	private void reloadTable(String minimumBeanID, String selectBeanId) {
		// canceling previous worker if still running

		if (tableContentWorker != null && !tableContentWorker.isDone()) {
			// The listener is removed before cancelling, so late events from the old worker no
			// longer reach this panel.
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

		// The text "null" counts as no minimum, so it triggers a full load instead of paging.
		if (Objects.equals(minimumBeanID,"null")){
			minimumBeanID=null;
		}
		// Paging never applies to "OUBX"; it always gets a full load.
		if (minimumBeanID != null && !selectedFolder.equals("OUBX")) {
			// Loads IDs just below the lowest one shown, e.g. lowest 1500 gives "1499"; with no
			// lowest ID (below 1) the upper bound is "99999999".
			String maximumBeanID = currentTableModel.getLowestID() < 1 ? "99999999" : String.valueOf(currentTableModel.getLowestID() - 1);
			tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, minimumBeanID, maximumBeanID);
		}
		else {
			// "OUBX" passes -1 where the other folders pass 100.
			tableContentWorker = new TableContentWorker(selectedFolder, akzlist, username, "", selectedFolder.equals("OUBX") ? -1:100 ,selectBeanId);
		}

		tableContentWorker.addPropertyChangeListener(MainPanel.this);
		tableContentWorker.execute();

		// Cleared once the load has started.
		showBeanId = null;
	}

	/**
	 * Shows the selected message in a matching viewer where one exists; otherwise a message bean
	 * is opened from its MIME file.
	 */
	private void openBean(boolean asMail) {
		// Stops here if the open action is disabled, so a call such as a double click does not get
		// past the open rules in toggleActions.
		if (!openAction.isEnabled()) {
			return;
		}
		AbstractBean selectedBean = getSelectedBean(this.currentTable, this.currentTableModel);
		if (selectedBean == null) {
			return;
		}

		try {
			// As mail, only service beans still go through the document viewers.
			if (!asMail || (selectedBean instanceof ServiceBean)) {
				Service serviceType = selectedBean.getServiceType();

				for (Document document : selectedBean.getDocuments()) {
					if (serviceType.equals(Service.eArztbrief)) {
						// Only the first PDF is tried; if the viewer fails, the loop ends and the
						// MIME-file fallback below runs.
						if (document.getFileName().toLowerCase().endsWith(".pdf")) {
							File pdfFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
							if (EVAClientHelper.showPDFFile(pdfFile, selectedBean.getSenderString(false), KIM.logger)) {
								return;
							} else {
								break;
							}
						}
					} else if (serviceType.equals(Service.DaleUV)) {
						if (document.getFileName().toLowerCase().endsWith(".xml")) {
							File xmlFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
							// A failed DaleUV view goes on to the next XML document instead of
							// stopping.
							if (EVAClientHelper.showDUVFile(xmlFile, "1", "", KIM.logger)) {
								return;
							}
						}
					} else if ((serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS) || serviceType.equals(Service.QSPB) && selectedBean.getXKIMHeader().contains("protokoll;")) && selectedBean instanceof MessageBean) {
						if (document.getFileName().toLowerCase().endsWith(".xml")) {
							File xmlFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
							if (EVAClientHelper.showKimQuittung(String.valueOf(serviceType.getIdentifier()), xmlFile, selectedBean.getSubject(), currentTable, KIM.logger)) {
								return;
							} else {
								break;
							}
						}
					} else {
						// Other service types skip the viewers and go straight to the fallback.
						break;
					}
				}
			}

			// Also reached after a failed viewer; only message beans can be opened this way.
			if ((selectedBean instanceof MessageBean) && KIM.openIsSupported) {
				KIM.desktop.open(new File(((MessageBean) selectedBean).getMimeMessagePath()));
			}
		} catch (IOException e) {
			KIM.logger.log(Level.WARNING, "Eine Datei konnte nicht angezeigt werden", e);
		}
	}
}
