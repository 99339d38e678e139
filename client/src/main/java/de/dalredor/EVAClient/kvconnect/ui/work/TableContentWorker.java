/*
 * Loads entries of one mail folder from the database in the background, either a count of entries
 * from a start index or all entries between two indexes. A database command returns an ID under
 * which the result is stored in the K200 global. That global is read four levels deep and then
 * deleted, and each numeric entry becomes a ServiceBean or a MessageBean. done passes the list,
 * highest ID first, to listeners as a property change and resets the cursor.
 */
package de.dalredor.EVAClient.kvconnect.ui.work;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.ServiceBean;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Cursor;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.swing.SwingWorker;

public class TableContentWorker extends SwingWorker<List<AbstractBean>, Void> {

	private final String folderName;
	private final String startIndex;
	private final String endIndex;
	/**
	 * Used only when endIndex is null; the range constructor sets it to 0.
	 */
	private final int numToLoad;

	public TableContentWorker(final String folderName, final String startIndex, final int numToLoad) {
		this.folderName = folderName;
		this.startIndex = startIndex;
		this.endIndex = null;
		this.numToLoad = numToLoad;
	}

	public TableContentWorker(final String folderName, final String startIndex, final String endIndex) {
		this.folderName = folderName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.numToLoad = 0;
	}

	@Override
	protected List<AbstractBean> doInBackground() throws Exception {
		// Only range loads show a wait cursor; done resets it to the default in every case.
		if (null != endIndex) {
			firePropertyChange("setCursor", null, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		final EVAConnector evaConnector = KVConnect.evaConnector;
		// These exceptions are thrown outside the try, so done receives them as an
		// ExecutionException, logs them and delivers an empty list.
		if ((null == evaConnector) || (null == evaConnector.getEVADirect())) {
			throw new RemoteException("Es besteht keine Datenbankverbindung");
		}
		final String uci = KVConnect.uci;
		if ((null == uci) || uci.isEmpty())
			throw new RemoteException("Es ist kein UCI gesetzt");

		try {
			String cmd;
			if (endIndex != null)
				cmd = "W $$ORDERR^UTIL4(\"^MAIL(\"\"" + folderName + "\"\")\",\"" + startIndex + "\",\"" + endIndex + "\")";
			else
				cmd = "W $$ORDERP^UTIL4(\"^MAIL(\"\"" + folderName + "\"\")\",\"" + startIndex + "\",1," + numToLoad + ")";
			final String globalID = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
			// An empty reply means nothing was stored; returning null makes done deliver an empty
			// list.
			if (globalID.isEmpty())
				return null;

			final Globals globalsTmp = evaConnector.getGlobals(uci, "K200", 4, new String[] { globalID });
			// The stored result is deleted right after it is read, before the cancellation check
			// and before any parsing.
			evaConnector.killGlobal(uci, "^K200", new String[] { globalID });
			final Map<String, GlobalMap> map = globalsTmp.getGlobalMap().getGlobalMap();
			if (isCancelled()) {
				return null;
			}

			// Keys are parsed to long, so the sort is numeric: 9 comes before 10, which string
			// order would reverse.
			final TreeMap<Long, AbstractBean> beanMap = new TreeMap<>();

			for (final Map.Entry<String, GlobalMap> entry : map.entrySet()) {
				long dbid;
				try {
					dbid = Long.parseLong(entry.getKey());
				} catch (final NumberFormatException e) {
					KVConnect.logger.log(Level.WARNING, "Fehlerhafter Datenbankeintrag vorhanden: Ordner " + folderName + ", ID " + entry.getKey(), e);
					continue;
				}
				final GlobalMap globals = entry.getValue();
				if ((globals == null) || (globals.getValue() == null) || (globals.getValue().getValue() == null)) {
					KVConnect.logger.log(Level.WARNING, "Mail-ID " + dbid + ": Fehlerhafter Datenbankeintrag vorhanden: Ordner " + folderName);
					continue;
				}
				try {
					String value = globals.getValue().getValue();
					// Only the part before the first caret counts, so "150^x" yields 150.
					if (value.contains("^"))
						value = value.split("\\^")[0];
					final long rootVal = Long.parseLong(value);
					if (rootVal < 0l) {
						throw new NumberFormatException("Datenbankwert ist kleiner 0");
					}
					// Values from 0 to 99 give a ServiceBean, so the int cast cannot overflow; 100
					// and above give a MessageBean.
					if (rootVal < 100)
						beanMap.put(dbid, new ServiceBean(uci, dbid, (int) rootVal, globals));
					else
						beanMap.put(dbid, new MessageBean(uci, dbid, rootVal, globals, folderName));
				} catch (NumberFormatException | MessagingException | IOException e) {
					// A bad value or a failing bean constructor skips only this entry.
					KVConnect.logger.log(Level.WARNING, "Mail-ID " + dbid + ": Fehlerhafter Datenbankeintrag vorhanden: Ordner " + folderName, e);
				}
			}

			final List<AbstractBean> beans = new ArrayList<>(beanMap.size());

			// Walking the map in descending order puts the highest ID first.
			for (final Map.Entry<Long, AbstractBean> entry : beanMap.descendingMap().entrySet()) {
				beans.add(entry.getValue());
			}
			return beans;
		} catch (final RemoteException e) {
			// Database failures caught here are logged and end in null, which done delivers as an
			// empty list.
			KVConnect.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e);
		} catch (final MumpsExecuteException e) {
			KVConnect.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
		}
		return null;
	}

	@Override
	protected void done() {
		List<AbstractBean> beans = null;
		try {
			beans = get();
		} catch (final CancellationException | InterruptedException e) {
		} catch (final ExecutionException e) {
			KVConnect.logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}
		// A cancelled load fires no data events, only the cursor reset.
		if (!isCancelled()) {
			if (beans == null)
				beans = Collections.emptyList();
			// An empty startIndex marks the first load of the folder; the folder name is passed as
			// the old value.
			firePropertyChange(startIndex.isEmpty() ? "initDone" : "pageDone", folderName, beans);
			if (endIndex != null) {
				// For range loads, listeners are also asked to select the entry at startIndex.
				firePropertyChange("selectBean", folderName, startIndex);
			}
		}
		firePropertyChange("setCursor", null, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
}
