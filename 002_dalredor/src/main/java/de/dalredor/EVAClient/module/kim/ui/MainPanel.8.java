package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener,
		StoreListener, TransportListener {

	private NavigationSortableTable currentTable;
	private AbstractBeanTableModel currentTableModel;

	/**
	 * Die Sperre auf den Postausgang aufheben.
	 */
	private void unlockOubx() {
		EVAConnector evaConnector = KIM.evaConnector;
		String uci = KIM.uci;
		// Without a connector, a direct connection or a non-empty uci, nothing is released and
		// nothing is logged.
		if (evaConnector != null) {
			if (evaConnector.getEVADirect() != null) {
				if (uci != null && !uci.isEmpty()) {
					try {
						KIM.logger.log(Level.FINE, "Die Sperre auf den Postausgang wird freigegeben");
						// Writes an empty value to the OUBX node of ^KIMMLOCK.
						String cmd = "S ^KIMMLOCK(\"OUBX\")=\"\"";
						evaConnector.executeCommandWithoutStringTranslation(uci, cmd);
					} catch (MumpsExecuteException | RemoteException e) {
						// A failed release is only logged. The caller gets no result and the user
						// sees no dialog.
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
			// Only a reply starting with "0 " counts as success. Any other code keeps the message
			// after the first two characters, logs it and makes the method return false.
			if (!retVal.startsWith("0 ")) {
				lockSuccess = false;
				KIM.logger.log(Level.INFO, errMsg + ": " + result);
			}
		} catch (MumpsExecuteException | RemoteException e) {
			lockSuccess = false;
			// If the call itself threw, result still holds the default text set above, not a
			// database reply.
			result = errMsg + ", Fehler beim Datenbankzugriff: " + result;
			KIM.logger.log(Level.WARNING, result, e);
		}

		// Every failure, whether a refused lock or a database error, is shown to the user in a
		// dialog owned by this panel.
		if (!lockSuccess) {
			OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 1, KIM.pluginName, "Postausgang", result);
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
		List<ServiceBean> selectedBeans = new ArrayList<ServiceBean>();
		int[] selectedRowsView = currentTable.getSelectedRows();
		AbstractBean selectedBean;

		// Without a selection, or for "Alle Nachrichten senden", every row of the current view is
		// scanned. The result keeps view order.
		if (selectedRowsView.length < 1 || actionCommandKey.equals("Alle Nachrichten senden")) {
			for (int rowView = 0; rowView < currentTable.getRowCount(); rowView++) {
				selectedBean = getBean(currentTable, currentTableModel, rowView);
				// Rows whose bean is not a ServiceBean are always skipped. A key matching no
				// branch yields an empty list.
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
			for (int selectedRowView : selectedRowsView) {
				selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
				if (selectedBean instanceof ServiceBean) {
					ServiceBean bean = (ServiceBean) selectedBean;

					Service service = bean.getServiceType();
					// "Senden" takes every selected ServiceBean regardless of its service.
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
}
