/*
 * Loads a patient's letter documents in the background. After an optional delay, it asks the M
 * server to prepare the list, reads the resulting temporary ^K200 subtree, deletes it, and walks
 * it by patient number, date and index. fillDocument turns each index node into a BriefDocument,
 * but only when the path and file stored there name an existing regular file. On completion,
 * done() runs on the event thread and publishes the list as a "DONE" property change, substituting
 * an empty list for null, while cancellation publishes nothing.
 */
package de.dalredor.EVAClient.eastside.briefe;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.File;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * SwingWorker, der die Liste der Brief-Dokumente vom Datenbank-Server bezieht.
 */
public class GetBrieflisteWorker extends SwingWorker<List<BriefDocument>, Void> {
	/**
	 * Shared log message for server failures in doInBackground and for exceptions that surface in
	 * done.
	 */
	private static final String			errorMsg	= "Die Liste der Brief-Dokumente konnte nicht vom Server bezogen werden";
	private final EVAClient				evaClient;
	private final Logger				logger;
	/**
	 * Wait in milliseconds before querying; zero or a negative value skips it.
	 */
	private final long					delay;
	
	public GetBrieflisteWorker(EVAClient evaClient, long delay) {
		this.evaClient = evaClient;
		this.logger = evaClient.getLogger();
		this.delay = delay;
	}
	
	@Override
	protected List<BriefDocument> doInBackground() throws Exception {
		// ggf. die Thread.sleep-Zeit abwarten
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException ex) {
				// An interrupt during the wait marks the worker cancelled, so done() gets a
				// CancellationException and fires no event.
				cancel(true);
				return null;
			}
		}
		
		LinkedList<BriefDocument> documents = null;
		
		try {
			EVAConnector connector = evaClient.getEVAConnector();
			
			// A missing connection becomes a RemoteException so it takes the same logging path as
			// server errors and yields a null result.
			if (connector == null || connector.getEVADirect() == null) {
				throw new RemoteException("Es besteht keine Datenbankverbindung.");
			}
			
			String uci = evaClient.getUCI();
			String cmd = "W $$setBriefe^UTIL2(" + evaClient.getPatientID() + ")";
			String globalID = connector.executeCommandWithoutStringTranslation(uci, cmd).trim();
			
			// An empty reply means there is nothing to load, and done() then sends an empty list.
			if (globalID.isEmpty()) {
				return null;
			}
			
			Globals globals = connector.getGlobals(uci, "K200", 4, new String[] { globalID });
			// The temporary subtree is deleted right after reading and before the cancel check, so
			// it is removed even if the worker was cancelled meanwhile.
			connector.killGlobal(uci, "^K200", new String[] { globalID });
			
			if (isCancelled()) {
				return null;
			}
			
			documents = new LinkedList<>();
			
			// First-level keys are patient numbers; a key that does not parse as a number is
			// logged and its whole branch skipped.
			for (Map.Entry<String, GlobalMap> entry1 : globals.getGlobalMap().getGlobalMap().entrySet()) {
				// Patient-ID
				String key = entry1.getKey();
				long patId = -1;
				
				try {
					patId = Long.parseLong(key);
				}
				catch (NumberFormatException ex) {
					logger.log(Level.WARNING, "Fehler beim Parsen einer PNR", ex);
					continue;
				}
				
				GlobalMap mapValueSets = globals.getGlobalMap().get(key);
				
				for (Map.Entry<String, GlobalMap> entry2 : mapValueSets.getGlobalMap().entrySet()) {
					String date = entry2.getKey();
					GlobalMap mapProperties = mapValueSets.getGlobalMap().get(date);
					
					for (Map.Entry<String, GlobalMap> entry3 : mapProperties.getGlobalMap().entrySet()) {
						String index = entry3.getKey();
						GlobalMap mapValues = mapProperties.getGlobalMap().get(index);
						
						// Each index node under a date yields at most one document.
						fillDocument(documents, date, index, patId, mapValues, uci);
					}
				}
			}
		}
		catch (RemoteException | MumpsExecuteException ex) {
			// Server errors are only logged and whatever was collected is returned: null if the
			// failure came before the loop, a partial list otherwise; other exceptions reach
			// done() as an ExecutionException.
			logger.log(Level.WARNING, errorMsg, ex);
		}
		
		return documents;
	}
	
	private Date convertDate(String docDateStr) {
		// Only strings of exactly 8 characters are parsed as yyyyMMdd; anything else, including an
		// empty string, gives null.
		if (docDateStr.length() == 8) {
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			
			try {
				return df.parse(docDateStr);
			}
			catch (ParseException ex) {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	private void fillDocument(LinkedList<BriefDocument> documents, String date, String index, long patId, GlobalMap mapValues, String uci) {
		String tmp = "";
		String file = "";
		String path = "";
		BriefDocument briefDocument = new BriefDocument();
		
		// Path
		tmp = "";
		GlobalMap tmpGlobalMap = mapValues.get("P");
		
		if (tmpGlobalMap != null) {
			Global tmpGlobal = tmpGlobalMap.getValue();
			
			if (tmpGlobal != null) {
				tmp = tmpGlobal.getValue();
			}
		}
		
		path = tmp;
		
		// File
		tmp = "";
		tmpGlobalMap = mapValues.get("D");
		
		if (tmpGlobalMap != null) {
			Global tmpGlobal = tmpGlobalMap.getValue();
			
			if (tmpGlobal != null) {
				tmp = tmpGlobal.getValue();
			}
		}
		
		file = tmp;
		
		String pte = evaClient.getPathToEvaextEio();
		
		if (path.contains(":")) {
			// Keeps the text starting two characters after the first colon, so "ab:cdef" becomes
			// "def".
			path = path.substring(path.indexOf(":") + 2);
		}
		
		if (path.toUpperCase().contains("EVAEXT")) {
			// The path is upper-cased, EVAEXT is replaced with the client's configured directory,
			// and each Ö becomes a slash, so evaextÖbriefeÖ turns into that directory followed by
			// /BRIEFE/.
			path = path.toUpperCase().replace("EVAEXT", pte).replace("Ö", "/");
		}
		
		// prüfen, ob hinter Path und File eine existierende Datei versteckt ist
		File f = new File(path + file);
		
		// nur wenn das File auch existiert, wird das Dokument ausgegeben
		if (f.exists() && !f.isDirectory()) {
			// This is the date_index form that BrieflisteTableModel.saveDescription splits to
			// address the node again.
			briefDocument.dbIndex = date + "_" + index;
			
			try {
				// A non-numeric index leaves nr at its default.
				briefDocument.nr = Integer.parseInt(index);
			}
			catch (NumberFormatException ex) {
				// nothing
			}
			
			briefDocument.path = path;
			briefDocument.file = file;
			
			// GDAT
			tmp = "";
			tmpGlobalMap = mapValues.get("GDAT");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			// The document date falls back from GDAT to the date subscript and then to the current
			// time, so docDate is never null.
			if (tmp.isEmpty()) {
				tmp = date;
			}
			
			briefDocument.docDate = convertDate(tmp);
			
			if (briefDocument.docDate == null) {
				briefDocument.docDate = new Date();
			}
			
			// Beschreibung
			tmp = "";
			tmpGlobalMap = mapValues.get("Beschreibung");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			briefDocument.description = tmp;
			
			// Typ
			tmp = "";
			tmpGlobalMap = mapValues.get("docType");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			briefDocument.docType = tmp;
			
			// Empfänger
			tmp = "";
			tmpGlobalMap = mapValues.get("Empfaenger");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			briefDocument.empfaenger = tmp;
			
			// Status
			tmp = "";
			tmpGlobalMap = mapValues.get("Status");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			briefDocument.status = tmp;
			
			/*
			 * Leistungsdatum
			 */
			tmp = "";
			tmpGlobalMap = mapValues.get("Leistungsdatum");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			// Unlike docDate, a missing or malformed Leistungsdatum stays null.
			briefDocument.perfDate = convertDate(tmp);
			
			/*
			 * uci
			 */
			tmp = "";
			tmpGlobalMap = mapValues.get("uci");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			briefDocument.uci = tmp;
			
			// ohne eigene uci die aktuelle verwenden
			if (briefDocument.uci.isEmpty()) {
				briefDocument.uci = uci;
			}
			
			/*
			 * Template
			 */
			tmp = "";
			tmpGlobalMap = mapValues.get("V");
			
			if (tmpGlobalMap != null) {
				Global tmpGlobal = tmpGlobalMap.getValue();
				
				if (tmpGlobal != null) {
					tmp = tmpGlobal.getValue();
				}
			}
			
			briefDocument.vorlage = tmp;
			
			// The four ePA fields are assigned only when their node has a value; otherwise they
			// keep the values BriefDocument starts with.
			Global tmpGlobal = mapValues.get("epaIsStigmatizing") == null ? null : mapValues.get("epaIsStigmatizing").getValue();
			
			if (tmpGlobal != null) {
				briefDocument.epaIsStigmatizing = tmpGlobal.getValue();
			}
			
			tmpGlobal = mapValues.get("epaIsGenomeTest") == null ? null : mapValues.get("epaIsGenomeTest").getValue();
			
			if (tmpGlobal != null) {
				briefDocument.epaIsGenomeTest = tmpGlobal.getValue();
			}
			
			tmpGlobal = mapValues.get("epaIsDiscussionNecessary") == null ? null : mapValues.get("epaIsDiscussionNecessary").getValue();
			
			if (tmpGlobal != null) {
				briefDocument.epaIsDiscussionNecessary = tmpGlobal.getValue();
			}
			
			tmpGlobal = mapValues.get("epaStatus") == null ? null : mapValues.get("epaStatus").getValue();
			
			if (tmpGlobal != null) {
				briefDocument.epaStatus = tmpGlobal.getValue();
			}
			
			briefDocument.patId = patId;
			
			// ohne gültige PNR die des aktuellen Patienten verwenden
			if (briefDocument.patId < 0) {
				briefDocument.patId = evaClient.getPatientID();
			}
			
			// Documents keep the order in which the global maps yield their entries.
			documents.addLast(briefDocument);
		}
	}
	
	@Override
	protected void done() {
		try {
			// get() returns without waiting here because done() runs only after doInBackground has
			// finished.
			List<BriefDocument> documents = get();
			// Listeners always receive a list, never null.
			firePropertyChange("DONE", null, documents == null ? Collections.emptyList() : documents);
		}
		catch (CancellationException | InterruptedException ignore) {
			// nothing
		}
		catch (ExecutionException ex) {
			// Unchecked exceptions from doInBackground end up here and are only logged, so no DONE
			// event is fired.
			logger.log(Level.WARNING, errorMsg, ex);
		}
	}
}
