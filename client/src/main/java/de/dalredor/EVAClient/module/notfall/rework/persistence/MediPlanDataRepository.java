package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Dieses Repository dient zum Speichern, Bearbeiten, Löschen oder Auslesen von
 * Daten zum eMP in der EVA-Datenbank
 */
public class MediPlanDataRepository {
	private static MediPlanDataRepository instance;

	private EVAClientInterface evaClient = null;
	/**
	 * Key of the record last read. read() and the edit branch of write() use it.
	 */
	private String oldDate = null;
	private String oldTime = null;
	/**
	 * Timestamp under which write() stores the record. Both parts must be set before write().
	 */
	private String dateNew = null;
	private String timeNew = null;
	/**
	 * Log tag that most log calls in this class pass.
	 */
	private String plugin = "eMP";
	/**
	 * Defaults to a new record. Only setCreate changes it.
	 */
	private boolean create = true;
	/**
	 * Reset to false after every completed write().
	 */
	private boolean readFromCard = false;

	/**
	 * privater Konstruktur, um Singleton-Pattern umsetzen zu können
	 */
	private MediPlanDataRepository() {
	}

	/**
	 * liefert Instanz der Klasse {@link MediPlanDataRepository} zurück
	 *
	 * @return Instanz der Klasse {@link MediPlanDataRepository}
	 */
	public static MediPlanDataRepository getInstance() {
		// Created on first use. All callers share this instance and the fields below.
		if (instance == null) {
			instance = new MediPlanDataRepository();
		}
		return instance;
	}

	/**
	 * registriert einen EVA-Client
	 *
	 * @param evaClient Instanz eines EVA-Client
	 */
	public void registerEvaClient(final EVAClientInterface evaClient) {
		// Only the first client is kept; later calls are ignored. Every database method
		// dereferences evaClient, so it must be registered before any of them.
		if (this.evaClient == null) {
			this.evaClient = evaClient;
		}
	}

	/**
	 * setzt das alte Datum und Zeit des letzten eMP-Satzes der zum Zeitstempel
	 * passt, der zuletzt gelesen wurde
	 *
	 * @param oldDate Datum im Rohformat ohne Formatierung
	 */
	public void setOldDate(final String oldDate) {
		this.oldDate = oldDate;
	}

	/**
	 * setzt das alte Datum und Zeit des letzten eMP-Satzes der zum Zeitstempel
	 * passt, der zuletzt gelesen wurde
	 *
	 * @param oldTime Zeit im Rohformat ohne Formatierung
	 */
	public void setOldTime(final String oldTime) {
		this.oldTime = oldTime;
	}

	/**
	 * setzt das letzte Erstellungsdatum eines eMP-Satzes
	 *
	 * @param dateNew Datum im Rohformat ohne Formatierung
	 */
	public void setDateNew(final String dateNew) {
		this.dateNew = dateNew;
	}

	/**
	 * setzt die letzte Erstellungszeit eines eMP-Satzes
	 *
	 * @param timeNew Zeit im Rohformat ohne Formatierung
	 */
	public void setTimeNew(final String timeNew) {
		this.timeNew = timeNew;
	}

	/**
	 * legt fest, ob beim nächsten Schreiben ein neuer eMP-Satz angelegt wird
	 *
	 * @param create true, wenn ein neuer eMP-Satz angelegt wird
	 */
	public void setCreate(final boolean create) {
		this.create = create;
	}

	/**
	 * legt fest, ob der nächste zu schreibende eMP-Satz von der Karte gelesen wurde
	 *
	 * @param readFromCard true, wenn der eMP-Satz von der Karte gelesen wurde
	 */
	public void setReadFromCard(final boolean readFromCard) {
		this.readFromCard = readFromCard;
	}

	/**
	 * liefert anhand von Patienten-ID alle eMP-Sätze in der Datenbank
	 *
	 * @return String-Array mit einer eMP-Satz-/ Einwilligungsliste im TI-Rohformat
	 */
	public String[] getMediPlanDataOverviewTokens() {
		final Long patientNumber = this.evaClient.getPatientID();

		try {
			final String result = this.evaClient.getEVAConnector().executeCommand(
					this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$getData^TIVER08",
							"" + patientNumber));

			// An empty answer or a failed call yields an empty array, never null. The tokens are
			// the answer split at each '^'.
			if (!result.isEmpty()) {
				final String[] tokens = result.split("\\^");

				return tokens;
			} else {
				TILog.getInstance().writeToLog("INFO",
						"Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false,
						this.plugin);
			}
		} catch (MumpsExecuteException | RemoteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Lesen der Daten für die eMP-Übersicht aus der Datenbank",
					e.getMessage(), false, this.plugin);
		}

		return new String[0];
	}

	/**
	 * sucht anhand von Indexschlüssel des eMP-Satzes die Anzahl der Historiesierung
	 * und sucht dann anhand des Sequenz-Indexes jeweils den Wert für den eMP-Satz
	 *
	 * @param date Erstellungsdatum des eMP-Satzes
	 * @param time Erstellungszeit des eMP-Satzes
	 * @return String-Liste von History-Einträgen zu einem eMP-Satz
	 */
	public ArrayList<String> getHistory(final String date, final String time) {
		String historySize = "";

		try {
			historySize = this.evaClient.getEVAConnector().executeCommand(
					this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$getHists^TIVER08",
							String.valueOf(this.evaClient.getPatientID()), date, time));
		} catch (MumpsExecuteException | RemoteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim bestimmen der Größe einer Historisierung eines eMP-Satzes",
					e.getMessage(), false, this.plugin);
		}

		int sizeNumber = 0;

		try {
			// A failed size query leaves the string empty, which counts as 0 entries. A
			// non-numeric size is logged and also gives 0, so the result is then an empty list.
			historySize = historySize.equals("") ? "0" : historySize;
			sizeNumber = Integer.parseInt(historySize);
		} catch (final NumberFormatException e) {
			TILog.getInstance().writeToLog("INFO",
					"Fehler beim Wandeln der Größe einer Historisierung eines eMP-Satzes von einem String nach einen Integer",
					e.getMessage(), false, this.plugin);
		}

		final ArrayList<String> history = new ArrayList<>();

		// History entries are indexed from 1 to the size, inclusive.
		for (int index = 1; index <= sizeNumber; index++) {
			try {
				final String result = this.evaClient.getEVAConnector().executeCommand(
						this.evaClient.getUCI(),
						MumpsHelper.buildMumpsCall("W $$getHistC^TIVER08",
								String.valueOf(this.evaClient.getPatientID()), date, time,
								index));

				// Empty entries and entries whose query failed are skipped. The list can therefore
				// be shorter than the reported size.
				if (!result.isEmpty()) {
					history.add(result);
				}
			} catch (MumpsExecuteException | RemoteException e) {
				TILog.getInstance().writeToLog("SEVERE",
						"Fehler beim lesen einer Historisierung eines eMP-Satzes aus der Datenbank",
						e.getMessage(), false, this.plugin);
			}
		}

		return history;
	}

	/**
	 * Schreibt den eMP-Satz Base64-kodiert in Stücken mit Indexschlüssel in die
	 * Datenbank und setzt Validität, Status und Historisierung
	 * 
	 * @param inputXml  der zu speichernde eMP-Satz als String
	 * @param patientID die Patienten-ID, bei null die des aktuellen Patienten
	 * @param isValid   true, wenn der eMP-Satz gültig ist
	 * @param createBMP true, wenn ein neuer BMP-Satz angelegt werden muss
	 */
	public void write(final String inputXml, String patientID, final boolean isValid,
			final boolean createBMP) {
		if (patientID == null) {
			patientID = String.valueOf(this.evaClient.getPatientID());
		}

		// With null or empty XML no data chunks are written. Validity, state and history are still
		// updated.
		if (inputXml != null && !inputXml.isEmpty()) {
			// The XML is encoded as ISO-8859-15 before Base64. Whoever decodes the result of
			// read() must use the same charset to get the text back.
			final byte[] xmlBytes = inputXml.getBytes(Charset.forName("ISO-8859-15"));
			final String base64xml = Base64.getEncoder().encodeToString(xmlBytes);
			final String[] splittedBase64xml = split(base64xml);
			final String formattedTimeNewForDatabase = DateUtility.getInstance()
					.convertToMumpsTime(this.timeNew);

			// Chunks are stored with 1-based indexes. read() fetches them again as 1..limit and
			// joins them in that order, so both must agree on the numbering.
			for (int i = 0, limit = splittedBase64xml.length; i < limit; i++) {
				try {
					final String cmd = MumpsHelper.buildMumpsCall("D storeData^TIVER08", patientID,
							this.dateNew, formattedTimeNewForDatabase, splittedBase64xml[i],
							i + 1);
					this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), cmd);
				} catch (RemoteException | MumpsExecuteException e) {
					TILog.getInstance().writeToLog("SEVERE",
							"Fehler beim Schreiben einer Einwilligung in die Datenbank",
							e.getMessage(), false, this.plugin);
				}
			}
		}

		final String formattedTimeNewForDatabase = DateUtility.getInstance()
				.convertToMumpsTime(this.timeNew);

		try {
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D setValidity^TIVER08", patientID, this.dateNew,
							formattedTimeNewForDatabase, isValid ? "1" : "0"));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Schreiben der Validität eines eMP-Satzes in die Datenbank",
					e.getMessage(), false, this.plugin);
		}

		// Only used when the record was not read from the card.
		final String entry = this.create ? "erstellt" : "bearbeitet";

		// readFromCard takes precedence over create. A record from the card only gets the history
		// entry "gelesen", never "erstellt" or "bearbeitet".
		if (this.readFromCard) {
			addHistoryEntry(formattedTimeNewForDatabase, "gelesen", patientID);
		} else if (this.create) {
			try {
				this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper
						.buildMumpsCall("D setState^TIVER08", patientID, this.dateNew,
								formattedTimeNewForDatabase, "1"));
			} catch (RemoteException | MumpsExecuteException e) {
				TILog.getInstance().writeToLog("SEVERE",
						"Fehler beim Schreiben eines eMP-Satzes in die Datenbank", e.getMessage(),
						false, this.plugin);
			}

			addHistoryEntry(formattedTimeNewForDatabase, entry, patientID);
		} else {
			// The history of the old key is read before the delete, then written again under the
			// new timestamp, followed by "bearbeitet". Reading it after the delete would no longer
			// find the old record's entries.
			final ArrayList<String> history = getHistory(this.oldDate, this.oldTime);
			final boolean deleted = delete(this.oldDate, this.oldTime);

			// If the delete fails, only the old key is cleared. The method returns before the
			// final setState call, and dateNew, timeNew and readFromCard keep their values.
			if (!deleted) {
				this.oldDate = null;
				this.oldTime = null;

				return;
			}

			for (final String historyEntry : history) {
				addHistoryEntry(formattedTimeNewForDatabase, historyEntry, patientID);
			}

			addHistoryEntry(formattedTimeNewForDatabase, entry, patientID);
		}

		// Runs for card, new and edited records alike, marking the state as 1 under the new
		// timestamp.
		try {
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper
					.buildMumpsCall("D setState^TIVER08", patientID, this.dateNew,
							formattedTimeNewForDatabase, 1));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Schreiben eines eMP-Satzes in die Datenbank", e.getMessage(),
					false, this.plugin);
		}

		// Daten, Zeitpunkt und Typ zurücksetzen
		this.dateNew = null;
		// Clears the pending timestamp and the old key, so each following write needs setDateNew
		// and setTimeNew again. The create flag is not reset here and keeps its last value.
		this.timeNew = null;
		this.oldDate = null;
		this.oldTime = null;
		this.readFromCard = false;
	}

	/**
	 * Legt einen neuen BMP ohne Daten an und benachrichtigt den Benutzer darüber
	 * 
	 * @param patientID die Patienten-ID
	 * @param date      das Datum des eMP-Satzes
	 * @param time      die Zeit des eMP-Satzes
	 */
	public void createBMP(final long patientID, final String date, final String time) {
		String returnVal = "";

		try {
			final String cmd = MumpsHelper.buildMumpsCall("W $$createBMP^TIVER08", patientID,
					date, time, this.evaClient.getEIO());
			// The text returned by createBMP is shown to the user as the BMP number.
			returnVal = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),
					cmd);
			new OkDialog(evaClient).showDialog(null, null, 0, "eMP", "BMP anlegen",
					"<html>Der BMP wurde angelegt unter der Nr. " + returnVal + "</html>");
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance()
					.writeToLog("SEVERE", "Fehler beim Schreiben des BMP in die Datenbank",
							e.getMessage(), false, this.plugin);
		}

	}

	/**
	 * liefert die gespeicherten Daten eines eMP-Satzes zurück
	 *
	 * @return Base64-kodierte Daten eines eMP-Satzes oder null, wenn keine
	 *         vorhanden sind oder ein Teil nicht gelesen werden konnte
	 */
	public String read() {
		int limit = 0;

		try {
			final String result = this.evaClient.getEVAConnector().executeCommand(
					this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$getLimit^TIVER08",
							String.valueOf(this.evaClient.getPatientID()), this.oldDate,
							this.oldTime));

			if (!result.isEmpty()) {
				limit = Integer.parseInt(result);
			}
		} catch (MumpsExecuteException | RemoteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Lesen des Limits aus der Datenbank für das Holen eines eMP-Satzes",
					e.getMessage(), false);
		}

		// A limit of 0 covers three cases: no record, an empty answer and a failed query. In all
		// of them the result is null rather than an empty string.
		if (limit == 0) {
			return null;
		}

		// The last slot holds the limit first. It is copied to limit2 before the loop, which then
		// overwrites the same slot with the current chunk index 1..limit.
		final Object[] parameters = { String.valueOf(this.evaClient.getPatientID()), this.oldDate,
				this.oldTime, limit };
		final StringBuilder returnValue = new StringBuilder();
		final int size = parameters.length;
		// Taken from the array, not from limit directly, so it matches the value written into
		// parameters.
		final int limit2 = (int) parameters[size - 1];

		try {
			for (int index = 0; index < limit2; index++) {
				parameters[size - 1] = String.valueOf(index + 1);

				final String statement = MessageFormat
						.format("W $$getBase64^TIVER08({0},\"{1}\",\"{2}\",\"{3}\")", parameters);
				final String result = this.evaClient.getEVAConnector()
						.executeCommandWithoutStringTranslation(this.evaClient.getUCI(), statement);

				if (!result.isEmpty()) {
					returnValue.append(result);
				}
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			TILog.getInstance().writeToLog("SEVERE",
					"Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex.getMessage(), false);
			return null;
		}

		// Only the new timestamp is cleared. oldDate and oldTime stay set, because a following
		// write in edit mode deletes and replaces the record under that key.
		this.dateNew = null;
		this.timeNew = null;

		return returnValue.toString();
	}

	/**
	 * löscht einen eMP-Satz aus der Datenbank
	 *
	 * @param date altes Datum im Rohformat ohne Formatierung
	 * @param time alte Zeit im Rohformat ohne Formatierung
	 * @return true, wenn Löschung erfolgreich war, ansonsten false
	 */
	public boolean delete(final String date, final String time) {
		try {
			final String result = this.evaClient.getEVAConnector().executeCommand(
					this.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$delete^TIVER08",
							this.evaClient.getPatientID(), date, time));

			// Only the exact answer "1" counts as a successful delete. Any other answer or an
			// exception returns false.
			if (!result.equals("1")) {
				return false;
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			TILog.getInstance().writeToLog("SEVERE", "Fehler beim Löschen eines eMP-Satzes",
					ex.getMessage(), false);

			return false;
		}

		return true;
	}

	/**
	 * Zerteilt eingehende Zeichenkette in ein Array von 255 Zeichen pro Feld
	 *
	 * @param data die zu zerteilenden Daten
	 * @return die Teilstücke der Daten
	 */
	private String[] split(final String data) {
		final int size = data.length();
		// A length that is an exact multiple of 255 gives one extra, empty piece. For example 600
		// characters give 255, 255 and 90, and 510 characters give 255, 255 and an empty string.
		// An empty string gives a single empty piece.
		final int packetNumber = (size / 255) + 1;
		final String[] retVal = new String[packetNumber];

		for (int piece = 0; piece < packetNumber; piece++) {
			final int startIndex = piece * 255;
			final int endIndex = (startIndex + 255) > size ? size : (startIndex + 255);
			retVal[piece] = data.substring(startIndex, endIndex);
		}

		return retVal;
	}

	/**
	 * setzt Historisierungswerte beim neuen Eintragen als Mumpsglobal in der
	 * Datenbank
	 *
	 * @param formattedTimeNewForDatabase neue Zeit in Mumpszeitformat
	 * @param entry                       der Historisierungseintrag
	 * @param patientID                   die Patienten-ID, bei null die des
	 *                                    aktuellen Patienten
	 * @return true, wenn Eintrag funktioniert hat, andernfalls false
	 */
	private boolean addHistoryEntry(final String formattedTimeNewForDatabase, final String entry,
			String patientID) {
		// Three-argument overload: the history is always keyed by this.dateNew, so setDateNew must
		// come first. Calling with four arguments reaches the public overload, whose argument
		// order is time, entry, date, patientID.
		if (patientID == null) {
			patientID = String.valueOf(this.evaClient.getPatientID());
		}

		try {
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), MumpsHelper
					.buildMumpsCall("D addHist^TIVER08", patientID, this.dateNew,
							formattedTimeNewForDatabase, entry));

			return true;
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Schreiben eines eMP-Satzes in die Datenbank", e.getMessage(),
					false);

			return false;
		}
	}

	/**
	 * fügt HistoryEintrag an einen eMP-Satz in die Datenbank an
	 *
	 * @param time      Zeit des eMP-Satzes
	 * @param entry     der Historisierungseintrag
	 * @param date      Datum des eMP-Satzes
	 * @param patientID die Patienten-ID, bei null die des aktuellen Patienten
	 * @return true, wenn Eintrag funktioniert hat, andernfalls false
	 */
	public boolean addHistoryEntry(final String time, final String entry, final String date,
			String patientID) {
		// Unlike the private overload, the date is taken from the argument and the time is used
		// exactly as given, with no conversion.
		if (patientID == null) {
			patientID = String.valueOf(this.evaClient.getPatientID());
		}

		try {
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D addHist^TIVER08", patientID, date, time, entry));

			return true;
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Schreiben eines eMP-Satzes in die Datenbank", e.getMessage(),
					false);

			return false;
		}
	}

	/**
	 * Aktualisiert die Indizes eines eMP-Satzes in der Datenbank wenn sie sich
	 * geändert hat
	 *
	 * @param oldDate altes Datum im Rohformat ohne Formatierung
	 * @param oldTime alte Zeit im Rohformat ohne Formatierung
	 * @param newDate neues Datum im Rohformat ohne Formatierung
	 * @param newTime neue Zeit im Rohformat ohne Formatierung
	 * @return true, wenn Update erfolgreich war, ansonsten false
	 */
	public boolean updateIndexKeys(final String oldDate, final String oldTime, final String newDate,
			final String newTime) {
		// Index-Werte in den Datensätzen und der Historisierung ändern
		try {
			// The three steps run in order and the method stops at the first failure. A false
			// result can therefore leave the keys moved while state or validity is still unset.
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D updateHistoryAndRecords^TIVER08",
							this.evaClient.getPatientID(), oldDate, oldTime, newDate, newTime));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Aktualisieren der Zeitstempel-Indizes eines eMP-Satzes in der Datenbank",
					e.getMessage(), false);

			return false;
		}

		// State-Variable auf Valid (1) setzen
		try {
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D setState^TIVER08", this.evaClient.getPatientID(),
							newDate, newTime, "1"));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Schreiben des Status eines eMP-Satzes in die Datenbank",
					e.getMessage(), false);

			return false;
		}

		// Validity-Variable auf Valid (1) setzen
		try {
			this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("D setValidity^TIVER08",
							this.evaClient.getPatientID(), newDate, newTime, "1"));
		} catch (RemoteException | MumpsExecuteException e) {
			TILog.getInstance().writeToLog("SEVERE",
					"Fehler beim Schreiben der Validität eines eMP-Satzes in die Datenbank",
					e.getMessage(), false);

			return false;
		}

		return true;
	}

	/**
	 * liefert Erstellungsdatum eines eMP-Satzes zurück
	 *
	 * @return Erstellungsdatum im Rohformat ohne Formatierung
	 */
	public String getDate() {
		// Null after write() or read() has cleared it.
		return this.dateNew;
	}

	/**
	 * liefert Erstellungszeit eines eMP-Satzes zurück
	 *
	 * @return Erstellungszeit im Rohformat ohne Formatierung
	 */
	public String getTime() {
		return this.timeNew;
	}
}
