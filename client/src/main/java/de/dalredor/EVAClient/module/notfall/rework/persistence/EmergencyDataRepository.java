/*
 * Stores and retrieves emergency-data records for the current patient in a MUMPS database through
 * the registered client's connector, by calling routines of TIVER05. One shared instance holds the
 * client and the timestamp state: callers use the setters to fill the old and new date and time
 * and the create and read-from-card flags, and write and read then consume them. write encodes the
 * XML as ISO-8859-15 bytes in Base64, stores it in chunks of 255 characters, and sets validity,
 * history and state; for an edit it first copies the old record's history and deletes that record.
 * read fetches the chunk count for the old timestamp and joins the chunks. Database call failures
 * are logged, not rethrown, and the methods return empty, null or false instead.
 */
package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;

public class EmergencyDataRepository {

	/**
	 * Created lazily by getInstance, so every caller shares the same client and timestamp fields.
	 */
	private static EmergencyDataRepository instance;

	private EVAClientInterface evaClient = null;

	/**
	 * Key of an existing record: read loads it, and write in edit mode copies its history and
	 * deletes it.
	 */
	private String oldDate = null;
	private String oldTime = null;

	/**
	 * Key under which write stores the record; timeNew is converted to MUMPS time first, dateNew
	 * is passed as given.
	 */
	private String dateNew = null;
	private String timeNew = null;

	/**
	 * Chooses between "erstellt" and "bearbeitet" and decides whether write deletes the old
	 * record. write never resets it, so a value carries over to later writes.
	 */
	private boolean create = true;
	
	/**
	 * Takes priority over create in write, and write resets it to false at the end.
	 */
	private boolean readFromCard = false;


	private EmergencyDataRepository() {

	}

	public static EmergencyDataRepository getInstance() {

		if (instance == null) {
			instance = new EmergencyDataRepository();
		}

		return instance;
	}

	/**
	 * Register the EvaClientInterface
	 * @param evaClient
	 */
	public void registerEvaClient(EVAClientInterface evaClient) {

		// Only the first registration is kept; later calls are ignored.
		if (this.evaClient == null) {
			this.evaClient = evaClient;
		}
	}
	
	public void setOldDate(String oldDate) {
		this.oldDate = oldDate;
	}
	
	public void setOldTime(String oldTime) {
		this.oldTime = oldTime;
	}
	
	public void setDateNew(String dateNew) {
		this.dateNew = dateNew;
	}
	
	
	public void setTimeNew(String timeNew) {
		this.timeNew = timeNew;
	}
	
	public void setCreate(boolean create) {
		this.create = create;
	}

	public void setReadFromCard(boolean readFromCard) {
		this.readFromCard = readFromCard;
	}

	/**
	 * get the EmergencyData Information from the database
	 *
	 * @return the result split at '^', or an empty array if nothing was found
	 */
	public String[] getEmergencyDataOverviewTokens() {
		Long patientNumber = evaClient.getPatientID();

		try {
			String result = this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$GETDATA^TIVER05", String.valueOf(patientNumber)));

			// An empty reply is logged at INFO level and falls through to the empty array.
			if (!result.isEmpty()) {
				return result.split("\\^");
			} else {
				TILog.getInstance().writeToLog("INFO", "Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false);
			}

		} catch (MumpsExecuteException | RemoteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Daten für die Notfalldaten-Übersicht aus der Datenbank", e.getMessage(), false);
		}

		return new String[0];
	}

	/**
	 * get the history for one entry from the database
	 *
	 * @return the history entries of the record
	 */
	public ArrayList<String> getHistory(String date, String time) {

		// Stays empty if the call fails; the next step maps that to "0", so no entries are
		// fetched.
		String historySize = "";
		try {
			historySize = this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$GETHISTS^TIVER05", String.valueOf(evaClient.getPatientID()), date, time));

		} catch (MumpsExecuteException | RemoteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim bestimmen der Größe einer Historisierung eines Notfalldatensatzes", e.getMessage(), false);
		}

		int sizeNumber = 0;
		try {
			historySize = historySize.equals("") ? "0" : historySize;

			// A non-numeric reply leaves sizeNumber at 0, which gives an empty history.
			sizeNumber = Integer.parseInt(historySize);
		} catch (NumberFormatException e) {
			TILog.getInstance().writeToLog("INFO", "Fehler beim Wandeln der Größe einer Historisierung eines Notfalldatensatzes von einem String nach einen Integer", e.getMessage(), false);
		}

		ArrayList<String> history = new ArrayList<>();

		// Entry indices are 1-based. For example, a size of "3" issues GETHISTC with 1, 2 and 3.
		// Failed or empty entries are skipped, so the list can be shorter than the reported size.
		for (int index = 1; index <= sizeNumber; index++) {

			try {
				String result = this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
						MumpsHelper.buildMumpsCall("W $$GETHISTC^TIVER05", String.valueOf(evaClient.getPatientID()), date, time, index));

				if (!result.isEmpty()) {
					history.add(result);
				}

			} catch (MumpsExecuteException | RemoteException e) {
				TILog.getInstance().writeToLog("SEVERE", "Fehler beim lesen einer Historisierung eines Notfalldatensatzes aus der Datenbank", e.getMessage(), false);
			}
		}

		return history;
	}

	/**
	 * write XML to database
	 *
	 * @param inputXml of the emergency data
	 */
	public void write(String inputXml, String patientID, boolean isValid) {
		// A null patientID falls back to the patient currently open in the client.
		if (patientID == null) {
			patientID = String.valueOf(this.evaClient.getPatientID());
		}

		// convert xml-String in base64
		byte[] values = inputXml.getBytes(Charset.forName("ISO-8859-15"));
		// Base64 turns the encoded bytes into plain ASCII text, which is then cut into chunks.
		String base64xml = Base64.getEncoder().encodeToString(values);

		//divide xml-base64 in sequences of 255 signs each
		String[] splittedBase64xml = split(base64xml);
		// This one converted value keys the chunks, the validity, the state and the history, so
		// they all stay under the same timestamp.
		String formattedTimeNewForDatabase = DateUtility.getInstance().convertToMumpsTime(timeNew);

		//Write xml-base64 in database
		for (int index = 0; index < splittedBase64xml.length; index++) {

			try {
				this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
						MumpsHelper.buildMumpsCall("D STOREDATA^TIVER05", patientID, dateNew,
								formattedTimeNewForDatabase, splittedBase64xml[index], index + 1));
			} catch (RemoteException | MumpsExecuteException e) {
				TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
			}
		}

		// set IsValid Flag
		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D setValidity^TIVER05", patientID, dateNew,
							formattedTimeNewForDatabase, isValid ? "1" : "0"));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der Validität eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
		}

		String entry = create ? "erstellt" : "bearbeitet";

		// write to history
		if ((readFromCard)) {
			addHistoryEntry(formattedTimeNewForDatabase, "gelesen", patientID);
		} else if (create) {
			// Aktuellen Status auf 1 setzen
			try {
				// The state is also set to 1 again after the branch, so a create sends SETSTATE
				// twice.
				this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
						MumpsHelper.buildMumpsCall("D SETSTATE^TIVER05", patientID, dateNew,
								formattedTimeNewForDatabase, "1"));
			} catch (RemoteException | MumpsExecuteException e) {
				TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
			}

			addHistoryEntry(formattedTimeNewForDatabase, entry, patientID);
		} else {
			// hole die history bevor dieser Datensatz gelöscht wird
			ArrayList<String> history = getHistory(oldDate, oldTime);

			// lösche Datensatz
			boolean deleted = this.delete(oldDate, oldTime);

			// If the delete fails, only the old key is cleared before returning. The new chunks
			// and validity are already written, and the history copy, the final state and the
			// reset of dateNew, timeNew and readFromCard are skipped.
			if (!deleted) {
				oldDate = null;
				oldTime = null;
				return;
			}

			// copy the old history to the new record
			for (String historyEntry : history) {
				// Old entries are added in the order getHistory returned them, and the
				// "bearbeitet" entry is appended after them.
				addHistoryEntry(formattedTimeNewForDatabase, historyEntry, patientID);
			}

			addHistoryEntry(formattedTimeNewForDatabase, entry, patientID);
		}

		// Aktuellen Status auf 1 setzen
		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D SETSTATE^TIVER05", patientID, dateNew,
							formattedTimeNewForDatabase, 1));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
		}

		// reset
		dateNew = null;
		timeNew = null;
		oldDate = null;
		oldTime = null;
		readFromCard = false;
	}


	/**
	 * get response to the current patient-number from the database.
	 *
	 * @return the concatenated base64 parts of the stored document, or null if no parts are stored
	 *         or one of them could not be read
	 */
	public String read() {

		// das Limit gibt an, in wie viele Sätze der zu ladende XML-String zerlegt wurde
		int limit = 0;

		try {
			// GETLIM returns how many chunks are stored under oldDate and oldTime.
			String result = this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$GETLIM^TIVER05", String.valueOf(evaClient.getPatientID()), oldDate, oldTime));

			if (!result.isEmpty()) {
				limit = Integer.parseInt(result);
			}
		} catch (MumpsExecuteException | RemoteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen des Limits aus der Datenbank für das Holen eines Notfalldatensatzes", e.getMessage(), false);
		}

		// Either no chunks are stored or the count could not be read; both cases give null.
		if (limit == 0) {
			return null;
		}

		Object[] parameters = new Object[] { String.valueOf(evaClient.getPatientID()), oldDate, oldTime, limit };
		StringBuilder returnValue = new StringBuilder();

		final int size = parameters.length;
		// The count is taken from the last parameter slot, which each iteration then overwrites
		// with the 1-based chunk number as a string.
		final int limit2 = (Integer) parameters[size - 1];

		String result;
		try {
			// the base64 parts are read without string translation
			for (int index = 0; index < limit2; index++) {

				parameters[size - 1] = String.valueOf(index + 1);

				// All arguments are strings, so MessageFormat inserts them as they are, without
				// number grouping. For example, patient 1234 and chunk 2 give W
				// $$GETB64^TIVER05(1234,"date","time","2").
				String statement = MessageFormat.format(
						"W $$GETB64^TIVER05({0},\"{1}\",\"{2}\",\"{3}\")", parameters);

				result = this.evaClient.getEVAConnector().executeCommandWithoutStringTranslation(evaClient.getUCI(), statement);

				// Empty chunks add nothing, so the joined string can be shorter than the stored
				// count suggests.
				if (!result.isEmpty()) {
					returnValue.append(result);
				}
			}

		} catch (MumpsExecuteException | RemoteException ex) {
			TILog.getInstance().writeToLog("SEVERE", "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex.getMessage(), false);
			// Any failed chunk discards what was read so far; callers get null, never a partial
			// document.
			return null;
		}

		// Only the new key is cleared; oldDate and oldTime stay set, so a later edit-mode write
		// can still delete the record that was read.
		dateNew = null;
		timeNew = null;
		return returnValue.toString();
	}

	/**
	 * delete database entry of the current patient
	 * @param date for identify data
	 * @param time from data for identify data
	 *
	 * @return true if deletion was possible
	 */
	public boolean delete(String date, String time) {

		try {
			String result = this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$DELETE^TIVER05", evaClient.getPatientID(), date, time));

			// Only the exact reply "1" counts as a successful deletion; every other reply returns
			// false.
			if (result.equals("1"))
				return true;

		} catch (MumpsExecuteException | RemoteException ex) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Löschen eines Notfalldatensatzes", ex.getMessage(), false);
		}

		return false;
	}

	/**
	 * divide BASE64-Document in sequences of 255 signs
	 *
	 * @return the Document-String to create in the database
	 */
	private String[] split(String data) {
		final int maxStringLength = 255;

		int size = data.length();

		// used for count divide parts of string
		int sizeCount = (size / maxStringLength) + 1;

		String[] retVal = new String[sizeCount];

		for (int index = 0; index < sizeCount; index++) {
			int startIndex = index * maxStringLength;
			// Clamps the last part to the end of the string so substring stays in range.
			int endIndex = startIndex + maxStringLength > size ? size
					: startIndex + maxStringLength;

			retVal[index] = data.substring(startIndex, endIndex);
		}

		return retVal;
	}

	/**
	 * Takes the date from the dateNew field, so it is only meaningful inside write, before the
	 * fields are reset.
	 */
	private boolean addHistoryEntry(String formattedTimeNewForDatabase, String entry, String patientID) {
		if (patientID == null) {
			patientID = String.valueOf(this.evaClient.getPatientID());
		}

		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D ADDHIST^TIVER05", patientID, dateNew,
							formattedTimeNewForDatabase, entry));

			return true;
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
		}

		return false;
	}

	/**
	 * Unlike the private overload, the caller supplies the date, and the time is passed on without
	 * MUMPS time conversion.
	 */
	public boolean addHistoryEntry(String time, String entry, String date, String patientID) {
		if (patientID == null) {
			patientID = String.valueOf(this.evaClient.getPatientID());
		}

		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D ADDHIST^TIVER05", patientID, date, time, entry));

			return true;
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
		}

		return false;
	}

	/**
	 * Moves the record and its history from the old key to the new one, then sets state 1 and
	 * validity 1 under the new key. The first failure returns false and leaves the earlier steps
	 * in place.
	 */
	public boolean updateIndexKeys(String oldDate, String oldTime, String newDate, String newTime) {

		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D updateHistoryAndRecords^TIVER05", evaClient.getPatientID(), oldDate, oldTime, newDate, newTime));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Aktualisieren der Zeitstempel-Indizes eines Notfalldatensatzes in der Datenbank", e.getMessage(), false);
			return false;
		}

		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D SETSTATE^TIVER05", evaClient.getPatientID(), newDate, newTime, "1"));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben des Status eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
			return false;
		}

		try {
			this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D setValidity^TIVER05", evaClient.getPatientID(), newDate, newTime, "1"));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der Validität eines Notfalldatensatzes in die Datenbank", e.getMessage(), false);
			return false;
		}

		return true;
	}
}
