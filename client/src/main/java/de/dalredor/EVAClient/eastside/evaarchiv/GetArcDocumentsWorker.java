/*
 * Loads the current patient's archive document list from the server on a background thread and
 * publishes it to listeners as a "DONE" property change. doInBackground may wait first. It then
 * runs a server routine that stores the documents under a fresh ID in K200, reads that subtree,
 * deletes it and turns each numeric-keyed entry into an ArcDocument. done hands over the list, or
 * an empty list when the result is null. Remote and command failures are logged inside
 * doInBackground, so listeners then receive an empty list or only the documents built so far.
 */
package de.dalredor.EVAClient.eastside.evaarchiv;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class GetArcDocumentsWorker extends SwingWorker<List<ArcDocument>, Void> {

	private static final String errorMsg = "Die Liste der EVA Archiv-Dokumente konnte nicht vom Server bezogen werden";

	private final EVAClient evaClient;
	private final Logger logger;
	/**
	 * Milliseconds to sleep before querying; zero or less skips the wait.
	 */
	private final long delay;

	public GetArcDocumentsWorker(final EVAClient evaClient, final long delay) {
		this.evaClient = evaClient;
		logger = evaClient.getLogger();
		this.delay = delay;
	}

	@Override
	protected List<ArcDocument> doInBackground() throws Exception {
		if(delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupt during the wait cancels the worker, so done sees a
				// CancellationException and fires no event.
				cancel(true);
				return null;
			}
		}
		LinkedList<ArcDocument> documents = null;
		try {
			final EVAConnector connector = evaClient.getEVAConnector();
			// A missing connection is raised as RemoteException so the shared catch below logs it
			// and the method returns null.
			if (connector == null || connector.getEVADirect() == null) {
				throw new RemoteException("Es besteht keine Datenbankverbindung.");
			}
			final String uci = evaClient.getUCI();
			// SETDOCS^UTIL2 fills K200 and returns the ID under which the documents were stored.
			final String cmd = "W $$SETDOCS^UTIL2(\"" + uci + "\"," + evaClient.getPatientID() + ")";
			// Returns the ID in string format
			final String globalID = connector.executeCommandWithoutStringTranslation(uci, cmd).trim();
			// An empty ID means nothing was stored; the null result becomes an empty list in done.
			if(globalID.isEmpty()) {
				return null;
			}
			// Read globals of this ID ...
			final Globals globals = connector.getGlobals(uci, "K200", 2, new String[]{globalID});
			// Kill globals of this ID ...
			connector.killGlobal(uci, "^K200", new String[]{globalID});
			// Checked only after the K200 entry has been deleted, so a cancelled run still removes
			// it; cancellation is not checked again inside the loop.
			if(isCancelled()) {
				return null;
			}
			documents = new LinkedList<>();
			// Entries are walked in descending key order, so the list and table rows come out in
			// that reversed order.
			for(final Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().descendingMap().entrySet()) {
				// Daten uebernehmen.
				final String key;
				// Parsing normalizes the key, for example "007" becomes dbIndex "7".
				try {
					// Normalize the key as integer
					key = String.valueOf(Integer.parseInt(entry.getKey()));
				} catch(NumberFormatException ignore) {
					// Non-numeric keys are skipped.
					continue;
				}
				final GlobalMap value = entry.getValue();
				final ArcDocument arcDocument = new ArcDocument();
				// Optional fields are copied only when present. pages, description, docDate,
				// docType and sender are read without this check.
				if(value.get("patId").getValue() != null) {
					try {
						arcDocument.patId = Long.parseLong(value.get("patId").getValue().getValue());
					} catch(NumberFormatException e) {
						logger.log(Level.WARNING, "Fehler beim Parsen einer PNR", e);
					}
				}
				// A negative PNR falls back to the currently selected patient's ID.
				if (arcDocument.patId < 0) {
					arcDocument.patId = evaClient.getPatientID();
				}
				arcDocument.dbIndex = key;
				if(value.get("acronym").getValue() != null) {
					arcDocument.acronym = value.get("acronym").getValue().getValue();
				}
				if(value.get("medicalAttendant").getValue() != null) {
					arcDocument.medicalAttendant = value.get("medicalAttendant").getValue().getValue();
				}
				if(value.get("readTimestamp").getValue() != null) {
					arcDocument.readTimestamp = value.get("readTimestamp").getValue().getValue();
				}
				if(value.get("readAcronym").getValue() != null) {
					arcDocument.readAcronym = value.get("readAcronym").getValue().getValue();
				}
				arcDocument.pages = value.get("pages").getValue().getValue();
				arcDocument.description = value.get("description").getValue().getValue();
				final String docDate = value.get("docDate").getValue().getValue();
				// A missing, blank or non-numeric docDate falls back to horolog day 0.
				int days = 0;
				if(docDate != null && !docDate.trim().isEmpty()) {
					try {
						days = Integer.parseInt(docDate);
					} catch (NumberFormatException ignore) {
					}
				}
				arcDocument.docDate = MumpsHelper.getCalendarFromHorolog(days).getTime();
				final String timestamp = value.get("timestamp").getValue().getValue();
				// An unparsable timestamp is ignored and the field is not set.
				if(timestamp != null && !timestamp.trim().isEmpty()) {
					try {
						arcDocument.timestamp = MumpsHelper.getCalendarFromHorolog(timestamp).getTime();
					} catch(NumberFormatException ignore) {
					}
				}
				arcDocument.docType = value.get("docType").getValue().getValue();
				if(value.get("docTypeHasReadConfirmation").getValue() != null) {
					arcDocument.docTypeHasReadConfirmation = value.get("docTypeHasReadConfirmation").getValue().getValue();
				}
				arcDocument.sender = value.get("sender").getValue().getValue();
				if(value.get("uci").getValue() != null) {
					arcDocument.uci = value.get("uci").getValue().getValue();
				}
				// Without a UCI of its own the document gets the current UCI.
				if(arcDocument.uci.isEmpty()) {
					// Documents without their own UCI are tagged with the UCI the query ran under.
					arcDocument.uci = uci;
				}
				// Se leen los datos de la ePA del documento.
				if (value.get("epaStatus").getValue() != null) {
					arcDocument.epaStatus = value.get("epaStatus").getValue().getValue();
				}
				if (value.get("epaIsStigmatizing").getValue() != null) {
					arcDocument.epaIsStigmatizing = value.get("epaIsStigmatizing").getValue().getValue();
				}
				if (value.get("epaIsGenomeTest").getValue() != null) {
					arcDocument.epaIsGenomeTest = value.get("epaIsGenomeTest").getValue().getValue();
				}
				if (value.get("epaIsDiscussionNecessary").getValue() != null) {
					arcDocument.epaIsDiscussionNecessary = value.get("epaIsDiscussionNecessary").getValue().getValue();
				}
				// El documento obtenido es agregado a la lista.
				documents.addLast(arcDocument);
			}
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, errorMsg, e);
		}
		return documents;
	}

	@Override
	protected void done() {
		try {
			final List<ArcDocument> documents = get();
			// Runs on the event dispatch thread, so listeners can update Swing components
			// directly.
			firePropertyChange("DONE", null, (documents == null ? Collections.emptyList() : documents));
		} catch (CancellationException | InterruptedException ignore) {
		} catch (ExecutionException e) {
			// Any exception not caught in doInBackground arrives here wrapped; it is logged and no
			// event fires.
			logger.log(Level.WARNING, errorMsg, e);
		}
	}

}
