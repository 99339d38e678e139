package de.dalredor.EVAClient.module.evafax.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.evafax.evabox.RequestHandler;
import de.dalredor.EVAClient.module.evafax.object.FaxCreationMethod;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.table.DefaultTableModel;

import util.Misc;

/**
 * Stellt allgemeine Hilfsfunktionen zur Verwendung bereit
 */
public class Helpers {

	/**
	 * Read once when the class loads. Later changes to the fax UCI are not seen here.
	 */
	private static final String faxUCI = EvaFaxPanel.getFaxUCI();

	/** Enum mit verschiedenen Fax-Status, über die eine Übersetzung gespeichert wird */
	public enum FaxStatus {
		AUSGEHEND("Ausgehend"), //
		ERFOLGREICH("Erfolgreich"), //
		FEHLGESCHLAGEN("Fehlgeschlagen"), //
		NICHT_VORHANDEN("[Nicht vorhanden]");

		private final String bezeichnung;

		FaxStatus(String string) {
			bezeichnung = string;

		}

		public String getBezeichnung() {
			return bezeichnung;
		}
	}

	/**
	 * Führt einen Thread-Sleep aus
	 *
	 * @param milliseconds	Anzahl der Millisekunden des Sleeps
	 */
	public static void trySleep(int milliseconds) {
		try {
			// An interrupt ends the sleep early and is swallowed, so the thread's interrupt flag
			// stays cleared.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Erzeugt ein {@link DefaultTableModel}, bei welchem kein Feld bearbeitet werden kann
	 * 
	 * @param colNames	die Spaltennamen des TableModels
	 * @param rows	die Anzahl der Zeilen
	 * @return	ein ReadOnly-{@link DefaultTableModel} mit den übergebenen Spaltennamen und der Anzahl der Zeilen
	 */
	public static DefaultTableModel getReadOnlyTableModel(Object[] colNames, int rows) {
		return new DefaultTableModel(colNames, rows) {

			@Override
			public boolean isCellEditable(int row, int column) {
				// This only blocks editing through a JTable; setValueAt still changes cells from
				// code.
				return false;
			};
		};
	}

	/**
	 * Führt der nötigen Schritte aus, um ein Fax mit gewünschten Parametern zu verschicken
	 * 
	 * @param dokukürzel	das Dokumentationskürzel des Absenders
	 * @param empfänger	der Name des Empfängers
	 * @param faxnummer	die Faxnummer des Empfängers
	 * @param standort	die Standortnummer des Empfängers
	 * @param uci	die UCI des Empfängers
	 * @param patientennummer	die Patientennummer des Patienten, zu welchem das Fax gehören soll
	 * @param bemerkung	eine Bemerkung
	 * @param datei	der Pfad zur zu verschickenden PDF-Datei
	 * @param testfax	ob es sich um ein Testfax handelt
	 * @param faxCreationMethod	die Methode, mit welcher das Fax erstellt wird
	 * @return	ob die benötigten Schritte durchgeführt werden konnten
	 */
	public static boolean sendeFax(String dokukürzel, String empfänger, String faxnummer, String standort, String uci,
			long patientennummer, String bemerkung, Path datei, boolean testfax,
			FaxCreationMethod faxCreationMethod) {
		EVAClientInterface evaClient = EvaFaxPanel.getInstance().getEvaClient();
		// The fax ID is fetched through the client's own UCI, while the settings and fax data use
		// faxUCI.
		String evaFaxID = EvaFaxPanel.executeCommand(evaClient.getUCI(), "W $$GETFAXCOUNTER^EVAFAXE");
		String faxordner = getEinstellung("FAX FAXORDNER", "EVAFAX");
		// If FAX RECORDTG ("J|N;textgroup", in the user's UCI) starts with "N", the fax is stored
		// with patient number 0 instead of the given one; without it, FAX FAXNOTIZ decides.
		String recordTG = EvaFaxPanel.executeCommand(evaClient.getUCI(), "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX RECORDTG\"))");
		if (recordTG.contains(";") ? recordTG.startsWith("N")
				: EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX FAXNOTIZ\"))").equals("N"))
			patientennummer = 0;
		Date erstellung = Calendar.getInstance().getTime();
		Date sendezeit;
		// A test fax is scheduled for its creation time and ignores the FAX SENDEZEIT setting.
		if (testfax) {
			sendezeit = erstellung;
		} else {
			sendezeit = getSendezeit();
			if (sendezeit == null)
				return false;
		}

		// The target is <EvaextEio>/<faxordner>/<datumspfad>/Fax_<evaFaxID>.pdf. The parent below
		// must be the same path without the file name.
		Path newPath = Paths.get(evaClient.getPathToEvaextEio() + File.separator + faxordner + File.separator
				+ getDatumspfad(erstellung) + File.separator + "Fax_" + evaFaxID + ".pdf");

		Path parent = Paths.get(evaClient.getPathToEvaextEio() + File.separator + faxordner + File.separator
				+ getDatumspfad(erstellung));

		// Kopiere Datei an Speicherort
		try {
			// Erstelle Ordner, wenn er nicht vorhanden ist
			if (!Files.exists(parent) || !Files.isDirectory(parent)) {
				// createDirectories also creates missing year and month folders. The exists check
				// turns an unexpected miss into an IOException, which the handler below treats
				// like a failed copy.
				if (!Files.exists(Files.createDirectories(parent))) {
					throw new IOException("Verzeichnis \"" + parent.toAbsolutePath() + "\" konnte nicht erstellt werden");
				}
			}

			Files.copy(datei, newPath, StandardCopyOption.REPLACE_EXISTING);

			EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Datei kopiert: \"" + datei.toAbsolutePath()
					+ "\" -> \"" + newPath.toAbsolutePath() + "\"");
		} catch (IOException ex) {
			// Fehler ignorieren, wenn die Datei dennoch am Zielort erscheint
			if (!Misc.waitForFile(newPath, 10000)) {
				EvaFaxPanel.getLogger().log(Level.WARNING,
						"EVA-Fax: Datei konnte nicht kopiert werden: \"" + datei.toAbsolutePath().toString() + "\" -> \""
								+ newPath.toAbsolutePath().toString() + "\"",
						ex);
				OkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Fax-Versand fehlgeschlagen", "Datei konnte nicht kopiert werden", "Die Datei "
								+ datei.getFileName() + " konnte nicht nach " + newPath.getParent().toAbsolutePath()
								+ " kopiert werden.");
				// Returning here skips CREATEFAX, so no fax record is created for this ID.
				return false;
			} else {
				evaClient.getLogger().fine("EVA-Fax: Datei verschoben: \"" + datei.toAbsolutePath() + "\" -> \""
						+ newPath.toAbsolutePath() + "\"");
			}
		}

		// Leaves the folder with its trailing separator, e.g. ".../EVAFAX/<datumspfad>/Fax_7.pdf"
		// → ".../EVAFAX/<datumspfad>/". CREATEFAX gets the folder and the file name as separate
		// values.
		String evaextPath = newPath.toAbsolutePath().toString().replace(newPath.getFileName().toString(), "");

		// Berechne md5-Summe für Dateisprüfung
		String hash = "";
		try {
			hash = getMD5Checksum(newPath);
		} catch (NoSuchAlgorithmException | IOException ex) {
			EvaFaxPanel.getLogger().log(Level.WARNING,
					"Berechnung der MD5-Summe fehlgeschlagen: " + newPath.toAbsolutePath(), ex);
		}

		// Rufe den Mumps-Code auf, mit welchem das Fax angelegt wird
		EvaFaxPanel.executeCommand(faxUCI,
				MumpsHelper.buildMumpsCall("D CREATEFAX^EVAFAXE",
						new Object[] { evaFaxID, dokukürzel, erstellung.getTime(), sendezeit.getTime(), empfänger,
								faxnummer, standort, uci, patientennummer, bemerkung, evaextPath,
								newPath.getFileName().toString(), hash })
						+ ","
						+ MumpsHelper.buildMumpsCall("LOG^EVAFAXS", new Object[] { "ERSTELLUNG",
								"Fax erstellt:  EIO=" + evaClient.getEIO() + "  ID=" + evaFaxID + "  Methode="
										+ faxCreationMethod,
								"INFO" }));
		// CREATEFAX and LOG above are joined by a comma into one D command, so both run in one
		// request. Its result is not inspected before true is returned.
		EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: " + (testfax ? "Testfax" : "Fax") + " angelegt: {0}",
				evaFaxID);

		return true;
	}

	/**
	 * Gibt einen Wert einer EVA-Fax-Einstellung zurück
	 * 
	 * @param einstellung	der Name der Einstellung
	 * @param standard	der Wert, welcher zurückgegeben wird, wenn die Einstellung
	 * nicht gesetzt oder gleich <code>null</code> ist
	 * @return	Wert der übergebenen Einstellung
	 */
	private static String getEinstellung(String einstellung, String standard) {
		String wert = EvaFaxPanel.executeCommand(faxUCI,
				"W $G(^EVAFAX(\"EINSTELLUNGEN\",\"" + einstellung + "\"))");
		// Both null and "" fall back to the given default.
		return (wert != null && !wert.isEmpty()) ? wert : standard;
	}

	/**
	 * Berechnet die Sendezeit, wenn eine andere als die aktuelle Zeit eingestellt ist
	 * 
	 * @return	die aktuelle Zeit, wenn keine andere Zeit eingestellt ist, ein {@link Date} mit der
	 * eingestellten Zeit, oder <code>null</code>, wenn die eingestellte Zeit nicht ausgewertet werden kann.
	 * 
	 * @apiNote Wenn die eingestellte Zeit schon vorbei ist, wird diese um 24 Stunden auf den
	 * Folgetag verschoben.
	 */
	private static Date getSendezeit() {
		String zeit = EvaFaxPanel.executeCommand(faxUCI,
				"W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX SENDEZEIT\"))");
		Date jetzt = Calendar.getInstance().getTime();
		// Only a value of "J" followed by exactly one "hh:mm" pair sets a send time. Any other
		// value, including an unset one, sends now.
		if (zeit != null && zeit.startsWith("J")) {
			String[] splitted = zeit.substring(1).split(":");
			if (splitted.length == 2) {
				String stunden = splitted[0];
				String minuten = splitted[1];
				String tagesdatum = new SimpleDateFormat("dd.MM.yyyy").format(jetzt);

				try {
					Date sendezeit = new SimpleDateFormat("dd.MM.yyyy HH:mm")
							.parse(tagesdatum + " " + stunden + ":" + minuten);
					// A configured time that has already passed today moves 86400000 ms (24 hours)
					// ahead, so "J07:00" read at 09:00 gives 07:00 on the next day.
					if (sendezeit.before(Calendar.getInstance().getTime()))
						sendezeit.setTime(sendezeit.getTime() + 86400000L);
					return sendezeit;
				} catch (ParseException impossible) {
					EvaFaxPanel.getLogger().log(Level.WARNING,
							"EVA-Fax: Sendezeit konnte nicht berechnet werden", impossible);
					OkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null,
							1, "Unerwarteter Fehler",
							"Eine EvaFax-Einstellung ist fehlerhaft",
							"Die Sendezeit des Faxes konnte nicht berechnet werden. Das Fax wird nicht verschickt.");
					// null tells sendeFax to stop before anything is copied or created.
					return null;
				}
			}
		}
		return jetzt;
	}

	/**
	 * Versendet ein Fax erneut, indem aus den Fax-Daten eine neue 
	 * Fax-Anfrage erstellt wird
	 * 
	 * @param evaFaxjobID	die ID des Faxes, welches erneut versendet werden soll
	 * @param faxCreationMethod	die Methode, mit welcher das Fax erstellt wird
	 */
	public static void sendeFaxErneut(String evaFaxjobID, FaxCreationMethod faxCreationMethod) {
		EVAClientInterface evaClient = EvaFaxPanel.getInstance().getEvaClient();

		String mumpsKnoten = EvaFaxPanel.executeCommand(faxUCI, "W $$GETFAXKNOTEN^EVAFAXE({0})",
				evaFaxjobID);
		// An empty node means the fax record no longer exists.
		if (mumpsKnoten.isEmpty()) {
			evaClient.getLogger().log(Level.FINE, "EVA-Fax: Fax " + evaFaxjobID
					+ " nicht mehr vorhanden; es wurde von einem EVA-Arbeitsplatz gelöscht.");
			OkDialog.getInstance(evaClient).showDialog(null, null, 0,
					"Fax nicht mehr vorhanden", "Das Fax wurde von einem EVA-Client gelöscht",
					"Das Fax kann nicht erneut verschickt werden.");
			return;
		}
		// A missing documentation abbreviation is passed on as "".
		String dokukürzel = EvaFaxPanel.getInstance().getEvaClient().getDokumentationsKuerzel();
		if (dokukürzel == null)
			dokukürzel = "";
		String empfänger = getFaxwert(mumpsKnoten, evaFaxjobID, "EMPFAENGER");
		String faxnummer = getFaxwert(mumpsKnoten, evaFaxjobID, "FAXNUMMER");
		String standort = getFaxwert(mumpsKnoten, evaFaxjobID, "STANDORT");
		String uci = getFaxwert(mumpsKnoten, evaFaxjobID, "UCI");
		// Long.parseLong throws NumberFormatException if the stored patient number is empty or not
		// numeric. The same holds for ERSTELLUNG below.
		long patientennummer = Long.parseLong(getFaxwert(mumpsKnoten, evaFaxjobID, "PATIENTENNUMMER"));
		String bemerkung = getFaxwert(mumpsKnoten, evaFaxjobID, "BEMERKUNG");
		String faxordner = getEinstellung("FAX FAXORDNER", "EVAFAX");
		Date erstellung = new Date(
				Long.parseLong(getFaxwert(mumpsKnoten, evaFaxjobID, "ERSTELLUNG")));
		String datumspfad = getDatumspfad(erstellung);

		// The stored creation time selects the original day folder, so the file is found there
		// even when resent on a later day. sendeFax then copies it under a new ID into the current
		// day's folder.
		Path datei = Paths.get(evaClient.getPathToEvaextEio().replace("EVAEXT", "evaext") + "/" + faxordner
				+ "/" + datumspfad + "/" + getFaxwert(mumpsKnoten, evaFaxjobID, "DATEI"));

		sendeFax(dokukürzel, empfänger, faxnummer, standort, uci, patientennummer, bemerkung, datei, false,
				faxCreationMethod);
	}

	/**
	 * Zeigt dem Nutzer, dass die letzte Aktion wegen einer Verbindungsstörung nicht ausgeführt werden konnte.
	 */
	public static void zeigeVerbindungsstörung() {
		RequestHandler.getInstance().shutdown();
		OkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null, 1,
				"Verbindungsstörung", "Die Verbindung zur EVA-Box ist abgebrochen",
				"Bitte versuchen Sie in wenigen Minuten erneut, das Plugin zu starten.");
		EvaFaxPanel.getInstance().getEvaClient().closeActivePlugin();
	}

	/**
	 * Zeigt dem Nutzer, dass die Faxe mit den übergebenen Fax-IDs nicht 
	 * gelöscht werden konnten.
	 * 
	 * @param evaFaxIDs	die Fax-IDs der Faxe, welche nicht gelöscht werden konnten.
	 */
	public static void zeigeFehlgeschlageneLöschung(String[] evaFaxIDs) {
		// Exactly one ID gets the single-fax text. Any other count, including zero, uses the list
		// form.
		if (evaFaxIDs.length == 1) {
			EvaOkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null,
					1, "Löschen eines Faxes fehlgeschlagen",
					"Fax " + evaFaxIDs[0] + " konnte nicht gelöscht werden",
					"Bitte versuchen Sie es in einigen Minuten erneut.");
		} else {
			EvaOkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null,
					1, "Löschen einiger Faxe fehlgeschlagen",
					"Einige Faxe konnten nicht gelöscht werden",
					"<html>Die nachfolgenden Faxe konnten nicht gelöscht werden:<br>"
							+ String.join(", ", evaFaxIDs)
							+ "<br><br>Bitte versuchen sie es in einigen Minuten erneut.</html>");
		}
	}

	/**
	 * Zeigt dem Nutzer, dass der EVA-Fax-Service nicht über das Szenario informiert werden konnte und 
	 * die Faxe daher um bis zu eine Minute verzögert werden können.
	 * 
	 * @param evaFaxIDs	die Fax-IDs der Faxe, mit welchen dieses Szenario eingetreten ist.
	 */
	public static void zeigeFehlgeschlageneBenachrichtigung(String[] evaFaxIDs) {
		if (evaFaxIDs.length == 1) {
			EvaOkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null,
					1, "Versand des Faxes " + evaFaxIDs[0] + " verzögert",
					"EVA-Fax-Service konnte nicht informiert werden",
					"<html>Der EVA-Fax-Service konnte nicht über den neuen Faxauftrag informiert werden.<br>"
							+ "Bitte beachten Sie, dass das Fax <u>dennoch</u> verschickt wird, nur kann dies "
							+ "bis zu eine Minute dauern.");
		} else {
			EvaOkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null,
					1, "Versand mehrerer Faxe verzögert",
					"EVA-Fax-Service konnte nicht informiert werden",
					"<html>Der EVA-Fax-Service konnte nicht über die neuen Faxaufträge informiert werden.<br>"
							+ "Die nachfolgenden Faxe werden daher um bis zu eine Minute verzögert versandt:<br><br>"
							+ String.join(", ", evaFaxIDs));
		}
	}

	/**
	 * Wertet einen Auftragsstatus aus
	 * 
	 * @param auftragsstatus	der Wert des Auftragsstatus in ^EVAFAX
	 * @return	der {@link FaxStatus} des Auftragsstatus
	 */
	public static FaxStatus werteAuftragsstatusAus(String auftragsstatus) {
		// Trimming first lets padded values match. "F" and "T" both count as failed, an empty
		// value as missing, and any other value as outgoing. A null argument throws.
		auftragsstatus = auftragsstatus.trim();
		switch (auftragsstatus) {
			case "D":
				return FaxStatus.ERFOLGREICH;
			case "F":
				return FaxStatus.FEHLGESCHLAGEN;
			case "T":
				return FaxStatus.FEHLGESCHLAGEN;
			case "":
				return FaxStatus.NICHT_VORHANDEN;
			default:
				return FaxStatus.AUSGEHEND;
		}
	}

	/** Formatierung des Datumspfades, in welchem ein Fax liegt */
	private static final SimpleDateFormat pfadFormat = new SimpleDateFormat(
			"yyyy" + File.separator + "yyyy_MM" + File.separator + "yyyy_MM_dd");

	/**
	 * Wertet ein Datum aus und übersetzt dieses auf den Pfad, in welchem eine Datei, die an diesem Tag angehängt wurde, liegt.
	 * 
	 * @param date	Das Datum, welches übersetzt werden soll
	 * @return	Der Datumspfad
	 */
	public static String getDatumspfad(Date date) {
		return pfadFormat.format(date);
	}

	/**
	 * Füllt ein <code>String</code>-Array auf, indem leere Felder mit dem übergebenen 
	 * <code>String</code> überschrieben werden.
	 * 
	 * @param feld	Das Array, welches aufgefüllt werden soll
	 * @param string	Der <code>String</code>, welcher als Füllung verwendet wird
	 */
	public static void fülleLeereEinträge(String[] feld, String string) {
		for (int i = 0; i < feld.length; i++) {
			// Only exactly empty strings are replaced; a null entry throws NullPointerException.
			if (feld[i].isEmpty())
				feld[i] = string;
		}
	}

	/**
	 * Deep-Copy einer HashMap des String Typs
	 * 
	 * @param source	die HashMap, welche kopiert werden soll
	 * @return	die Kopie der übergebenen HashMap
	 */
	public static HashMap<String, String[]> copyHashMap(HashMap<String, String[]> source) {
		HashMap<String, String[]> map = new HashMap<>();

		ArrayList<String> keys = new ArrayList<>(source.keySet());
		for (String key : keys) {
			// The arrays are copied but their strings are shared. Keys whose value is null are
			// left out of the copy.
			String[] daten = source.get(key);
			if (daten != null) {
				String[] _daten = new String[daten.length];
				System.arraycopy(daten, 0, _daten, 0, daten.length);
				map.put(key, _daten);
			}
		}
		return map;
	}

	/**
	 * Gibt das aktuelle Passwort des EVAFAX-Benutzerkontos zurück
	 * 
	 * @return	das Passwort des EVAFAX-Benutzerkontos
	 */
	public static String getEvaFaxBenutzerpasswort() {
		String bytes = EvaFaxPanel.executeCommand(faxUCI,
				"W $G(^EVAFAX(\"EINSTELLUNGEN\",\"EVAFAX BENUTZERPASSWORT\"))");
		// An unset password returns "" without being decoded.
		return (bytes != null && !bytes.isEmpty()) ? getStringFromBytestring(bytes) : "";
	}

	/**
	 * Setzt das Passwort des EVAFAX-Benutzerkontos
	 * 
	 * @param passwort	das Passwort, auf welches das EVAFAX-Benutzerkonto gesetzt werden soll
	 */
	public static void setEvaFaxBenutzerpasswort(String passwort) {
		EvaFaxPanel.executeCommand(faxUCI,
				"S ^EVAFAX(\"EINSTELLUNGEN\",\"EVAFAX BENUTZERPASSWORT\")={0}",
				getByteString(passwort));
	}

	/**
	 * Gibt einen <code>String</code> als <code>String</code> mit den Bytes zurück
	 * 
	 * @param string	der <code>String</code>, welcher in einen <code>String</code> mit Bytes umgewandelt werden soll
	 * @return	der übergebene <code>String</code>, als <code>String</code> mit Bytes
	 */
	private static String getByteString(String string) {
		StringBuilder sb = new StringBuilder();
		// Each UTF-8 byte is written as a signed decimal, e.g. "Aä" → bytes 65, -61, -92 →
		// "65;-61;-92".
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		for (byte b : bytes) {
			sb.append(Byte.toString(b)).append(";");
		}
		// Drops the ";" after the last byte. An empty string has no bytes and no separator, so
		// deleteCharAt(-1) throws; the input must not be empty.
		return sb.deleteCharAt(sb.length() - 1).toString();
	}

	/**
	 * Wandelt einen <code>String</code> mit Bytes in einen <code>String</code> um
	 * 
	 * @param bytestring der <code>String</code> mit Bytes, welcher in den <code>String</code> umgewandelt werden soll
	 * @return der <code>String</code>-Wert des übergebenen <code>String</code> mit Bytes
	 */
	private static String getStringFromBytestring(String bytestring) {
		String[] splitted = bytestring.split(";");
		byte[] bytes = new byte[splitted.length];
		for (int i = 0; i < bytes.length; i++) {
			// This is the inverse of getByteString: "65;-61;-92" → bytes 65, -61, -92 → "Aä". A
			// part that is not a number from -128 to 127 throws NumberFormatException.
			bytes[i] = Byte.parseByte(splitted[i]);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Gibt den <code>String</code> eines Wertes in ^EVAFAX zurück
	 * 
	 * @param mumpsKnoten der Knoten, in welchem ein Knoten liegt
	 * @param evaFaxID Die Nummer des Knotens innerhalb von ^EVAFAX("mumpsKnoten")
	 * @param key der Knoten, dessen Wert als <code>String</code> zurückgegeben werden soll
	 * @return der Wert von ^EVAFAX("mumpsKnoten",evaFaxID,"key")
	 */
	private static String getFaxwert(String mumpsKnoten, String evaFaxID, String key) {
		return EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},{2}))", mumpsKnoten, evaFaxID,
				key);
	}

	/**
	 * Formatiert einen Mumps Befehl in eine für Mensch lesbare Form
	 * 
	 * @param command	Der zu formatierende Mumps Befehl
	 * @return der formatierte Befehl
	 */
	public static String formatCommand(String command) {
		// Makes the non-printing characters U+001F and U+001E visible as "-" and "|".
		return command.replace("\u001F", "-").replace("\u001E", "|");
	}

	/**
	 * Formatiert eine Zahl in eine für Mensch lesbare Form, dabei wird von 
	 * den Einern aus nach jeweils drei Stellen ein "." gesetzt
	 * 
	 * @param number	die zu formatierende Zahl
	 * @return die formatierte Zahl
	 */
	public static String formatNumber(int number) {
		// Reverses the digits, cuts them into groups of three from the ones place, joins them with
		// "." and reverses back: 1234567 → "7654321" → "765","432","1" → "765.432.1" →
		// "1.234.567".
		return new StringBuilder(String.join(".",
				new StringBuilder(Integer.toString(number)).reverse().toString().split("(?<=\\G...)"))).reverse()
						.toString();
	}

	/**
	 * Ermittelt die MD5-Summe einer Datei
	 * 
	 * @param path Der {@link Path} zur Datei, für welche die MD5-Summe ermittelt werden soll
	 * @return die berechnete MD5-Summe als <code>String</code>
	 * @throws NoSuchAlgorithmException	wenn diese Methode auf einem System ohne MD5-Algorithmus ausgeführt wird 
	 * @throws IOException	wenn die zu verarbeitende Datei nicht gelesen oder geöffnet werden kann
	 */
	public static String getMD5Checksum(Path path) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Reads the whole file into memory at once.
		md.update(Files.readAllBytes(path));
		byte[] digest = md.digest();

		String checksum = "";
		for (byte b : digest) {
			// "%02X" prints each byte as two unsigned upper-case hex digits (-1 → "FF"), giving 32
			// characters for the 16 MD5 bytes.
			checksum += String.format("%02X", b);
		}
		return checksum;
	}

}
