/*
 * Sends emergency state changes and history entries for the current patient to the M backend. It
 * builds `D ...^TIVER05(...)` calls and runs them through the connector. The client, logger, date
 * and time are static and shared by every instance, so the client of the last constructed instance
 * is used everywhere. The date and time setters should run before setState or addHistoryEntry,
 * because both calls send whatever date and time are stored at that moment.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EmergencyGlobal {

	private static EVAClientInterface evaClient;
	private static Logger logger;
	private String uci;
	private EVAConnector evaConnector;

	public static float skalierung;

	private EmergencyGlobal() {
	}

	public EmergencyGlobal(EVAClientInterface client, EVAConnector connector) {
		evaClient = client;
		evaConnector = connector;
		logger = evaClient.getLogger();
		uci = evaClient.getUCI();
	}

	/**
	 * Only an empty reply is logged as success, and any other reply returns without logging.
	 * Remote or M failures are logged as severe and not rethrown, so the caller gets no signal.
	 */
	public void setState(int state) {
		String pnr = String.valueOf(evaClient.getPatientID());
		try {
			String anweisung = MessageFormat.format("D SETSTATE^TIVER05(\"{0}\",\"{1}\",\"{2}\",\"{3}\")", pnr, toMString(datumString), toMString(timeString), state);
			String ergebnis = evaConnector.executeCommand(uci, anweisung);
			if (ergebnis.equals("")) {
				logger.log(Level.FINER, "Zustand wurde gespeichert");
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "Es konnte ein M-Befehl nicht ordnungsgemäß ausgeführt werden", ex);
		}
	}
	
	public void addHistoryEntry(String entry) {
		String pnr = String.valueOf(evaClient.getPatientID());
		try {
			String anweisung = MessageFormat.format("D ADDHIST^TIVER05(\"{0}\",\"{1}\",\"{2}\",\"{3}\")", pnr, toMString(datumString), toMString(timeString), toMString(entry));
			String ergebnis = evaConnector.executeCommand(uci, anweisung);
			if (ergebnis.equals("")) {
				logger.log(Level.FINER, "Ein Eintrag in die History wurde hinzugefügt");
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "Es konnte ein M-Befehl nicht ordnungsgemäß ausgeführt werden", ex);
		}
	}

	/**
	 * Doubles each double quote, which is how M escapes a quote inside a quoted literal, so a"b
	 * becomes a""b. A null value becomes the text null through String.valueOf.
	 */
	private static String toMString(String value) {
		return String.valueOf(value).replace("\"", "\"\"");
	}

	public static void setDatumString(String datum) {
		EmergencyGlobal.datumString = datum;
	}

	/**
	 * The time is converted to the backend's format before it is stored, while the date is stored
	 * exactly as given.
	 */
	public static void setTimeString(String time) {
		EmergencyGlobal.timeString = NotfallZeit.convertToMumps(time);
	}

	private static String datumString = "";
	
	private static String timeString = "";
}
