/*
 * Static helpers for the ePA module, most of which read or write the shared static fields of
 * Constants. loadSettings sends MUMPS commands through the EVA connector and stores connector,
 * timeout, patient, download and TI-service settings in Constants. loadStructuredDocuments builds
 * Constants.structuredDocuments, and setStructuredDocument reads it, so it does nothing for a
 * format code until that map has been filled. The filter helpers expect an already normalized
 * filter text and normalize each candidate through normalizeText. The other methods delete files
 * or temp directories older than one day, build Swing dialogs and file choosers, and convert
 * names, dates, sizes and MIME types.
 */
package de.dalredor.EVAClient.module.epa2.util;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.epa2.enums.DownloadSettings;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocType;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocumentEntry;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.rmi.RemoteException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public class Misc {
	
	/**
	 * Builds a regex character class by splitting the literal into single characters and putting a
	 * backslash before each one, so "-" cannot form a range and "^" cannot negate the class. The
	 * literal also contains a backslash and a space, so normalizeText strips both.
	 */
	private static final String irrelevantCharactersRegex = "[\\" + String.join("\\", "^°!\"²§³$%&/{([)]=}?\\´`+*~#'-_.:,;µ€@ ".split("")) + "]";
	
	/**
	 * Shared by calculateStringBoundaries: an identity transform with antialiasing and fractional
	 * metrics both enabled.
	 */
	private static final FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
	
	/**
	 * Returns false if any MUMPS call fails or a TI service lacks an endpoint or target. Constants
	 * assigned before that point keep their new values, because nothing is rolled back.
	 */
	public static boolean loadSettings(EVAClientInterface evaClient) {
		// Every query uses $G, which yields an empty string when the node is absent. The numeric
		// checks below therefore leave the current Constants value in place when a setting is
		// missing or not purely digits.
		try {
			// ePA-Einstellungen laden
			String timeoutManagement = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"MANAGEMENT\"))");
			String timeoutAdHoc = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"ADHOC\"))");
			String timeoutSearch = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"SEARCH\"))");
			String timeoutDownload = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"DOWNLOAD\"))");
			String timeoutUpload = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"UPLOAD\"))");
			// Allgemeine Einstellungen laden
			String timeoutToKVNR = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"KVNR\"))");
			// Only a value made of digits alone overwrites a timeout. Something like "30s" or "-1"
			// keeps the earlier default.
			String timeoutToNFD = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"UPLOAD\"))");
			String homeCommunityID = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getHomeCommunityID^INFOPATI(" + evaClient.getPatientID() + ")");
			// ePA-Einstellungen speichern
			if (timeoutManagement.matches("\\d+")) Constants.TIMEOUT_MANAGEMENT = Integer.parseInt(timeoutManagement);
			if (timeoutAdHoc.matches("\\d+")) Constants.TIMEOUT_AD_HOC = Integer.parseInt(timeoutAdHoc);
			if (timeoutSearch.matches("\\d+")) Constants.TIMEOUT_DOCUMENT_SEARCH = Integer.parseInt(timeoutSearch);
			if (timeoutDownload.matches("\\d+")) Constants.TIMEOUT_DOCUMENT_DOWNLOAD = Integer.parseInt(timeoutDownload);
			if (timeoutUpload.matches("\\d+")) Constants.TIMEOUT_DOCUMENT_UPLOAD = Integer.parseInt(timeoutUpload);
			// Allgemeine Einstellungen speichern
			if (timeoutToKVNR.matches("\\d+")) Constants.TIMEOUT_TOKVNR = Integer.parseInt(timeoutToKVNR);
			if (timeoutToNFD.matches("\\d+")) Constants.TIMEOUT_TONFD = Integer.parseInt(timeoutToNFD);
			// An empty result keeps whatever home community ID Constants already held.
			if (!homeCommunityID.isEmpty()) Constants.HOME_COMMUNITY_ID = homeCommunityID;
			
			// Netzwerkeinstellungen laden
			Constants.CONNECTOR_IP_ADDRESS = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"IP1\"))");
			Constants.CONNECTOR_MANUFACTURER = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"KHSELECTED\"))");
			String secureMode = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SECURE\",\"KOMMUNIKATION\"))");
			// Only the exact value "X" selects port 443. An empty or any other value gives port
			// 80.
			Constants.CONNECTOR_PORT = secureMode.equals("X") ? "443" : "80";
			Constants.SERVICE_VERSIONS = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$GENSVER^TIVER03");
			String tlsObligation = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SECURE\",\"KOMMUNIKATION\"))");
			Constants.TLS_OBLIGATION = tlsObligation.equals("X");
			Constants.TLS_CERTIFICATE_PATH = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TICLIENT\",\"SZERT\"))");

			// Lizenz für EVA Archiv aktiv?
			Constants.ARCHIVE_LICENSE_ACTIVE = Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EVA_ARCHIV);
			
			// Patientendaten einlesen
			Constants.patient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
			Constants.PATIENT_INSURANT_ID = Constants.patient.getVersichertenNummer();
			Constants.PATIENT_FIRST_NAME = Constants.patient.getVorname();
			Constants.PATIENT_LAST_NAME = Constants.patient.getNachname();
			Constants.PATIENT_IS_FEMALE = Constants.patient.getGeschlecht().equals("W");
			Constants.PATIENT_NOMINATIV = (Constants.PATIENT_IS_FEMALE) ? "die Patientin" : "der Patient";
			Constants.PATIENT_GENITIV = (Constants.PATIENT_IS_FEMALE) ? "der Patientin" : "des Patienten";
			Constants.PATIENT_DATIV = (Constants.PATIENT_IS_FEMALE) ? "der Patientin" : "dem Patienten";
			Constants.PATIENT_AKKUSATIV = (Constants.PATIENT_IS_FEMALE) ? "die Patientin" : "den Patienten";
			Constants.PATIENT_PRONOM = (Constants.PATIENT_IS_FEMALE) ? "sie" : "er";
			Constants.PATIENT_POSSESSIV_FEMALE = (Constants.PATIENT_IS_FEMALE) ? "ihre" : "seine";
			Constants.PATIENT_POSSESSIV_MALE = (Constants.PATIENT_IS_FEMALE) ? "ihrer" : "seiner";
			Constants.PATIENT_POSSESSIV_NEUTRAL = (Constants.PATIENT_IS_FEMALE) ? "ihr" : "sein";
			
			// Einstellungen für allgemeine Hinweise auf Ablaufdaten von Zugriffsberechtigungen laden...
			String adhocExpirationWarningActive = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"general\",\"adhoc expiration warning\"))");
			String adhocExpirationWarningDays = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"general\",\"adhoc expiration warning\",\"days\"))");
			// ...Einstellungen speichern
			Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE = adhocExpirationWarningActive.equals("1");
			// Falls back to three days when the stored value is missing or not purely digits.
			Constants.GENERAL_ADHOC_EXPIRATION_WARNING_DAYS = (adhocExpirationWarningDays.matches("\\d+")) ? Integer.parseInt(adhocExpirationWarningDays) : 3;
			
			// Einstellungen zum Herunterladen von ePA-Dateien laden...
			String downloadMoveFiles = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"download\",\"doubleDownload\"))");
			String postDownloadAction = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"download\",\"postDownloadAction\"))");
			String downloadLocation = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"download\",\"location\"))");
			
			String uploadVersion = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"download\",\"uploadVersion\"))");
			// ...Einstellungen speichern
			Constants.DOWNLOAD_MOVE_FILES_IF_EXISTING = !downloadMoveFiles.equals("copy");
			Constants.DOWNLOAD_POST_DOWNLOAD_ACTION = DownloadSettings.PostDownloadAction.getPostDownloadAction(postDownloadAction);
			// Viewed files are stored temporarily unless the setting is exactly
			// "downloadDirectory".
			Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY = !downloadLocation.equals("downloadDirectory");
			
			// Uploadmethode bestimmen
			Constants.UPLOAD_USE_V2 = uploadVersion.startsWith("2");
			
			// Endpunkt und Schnittstellenversionen der Telematikinfrastruktur-Services des Konnektors ermitteln
			// Gibt es bereits eine Versionsinformation im PRM?
			String tiServiceVersionGlobalExists = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $D(^PRM(\"TI\",\"KONNEKTOR\",\"SDS\",\"" + Constants.CONNECTOR_IP_ADDRESS + "\",\"" + Constants.TIService.values()[0].getName() + "\",\"version\"))");
			if (tiServiceVersionGlobalExists.equals("0"))
				// ... nein, also ermitteln
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("I $$GETSDS^TICURL1", new Object[] {Constants.CONNECTOR_IP_ADDRESS, Constants.TLS_OBLIGATION, "", "", "", false, "", "", true}));
			// Reads the nodes below ^PRM("TI","KONNEKTOR","SDS",address). Each Global's indices
			// start after these four fixed subscripts, so indices[0] is the service name.
			List<Global> globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 4, new String[] {"TI", "KONNEKTOR", "SDS", Constants.CONNECTOR_IP_ADDRESS}).getGlobals();
			// Lookup table from service name to constant. If two constants share a name, the merge
			// function keeps the first one.
			HashMap<String, Constants.TIService> tiServices = Arrays.stream(Constants.TIService.values()).collect(Collectors.toMap(Constants.TIService::getName, Function.identity(), (existing, replacement) -> existing, HashMap::new));
			// Two-index nodes carry the service's default endpoint or target. Four-index nodes
			// carry per-version values, with the version in indices[2] and the kind in indices[3],
			// while indices[1] is not examined. Nodes of other depths or unknown names are
			// skipped.
			for (Global global : globals) {
				String[] indices = global.getIndizes();
				if (indices.length == 0) continue;
				Constants.TIService service = tiServices.get(indices[0]);
				if (service == null) continue;
				if (indices.length == 2) {
					switch (indices[1]) {
						case "endpoint": service.setEndpoint(global.getValue()); break;
						case "target": service.setTarget(global.getValue()); break;
					}
				} else if (indices.length == 4) {
					switch (indices[3]) {
						case "endpoint":
							// Version unter jedem Präfix der Versionsnummer ablegen (z.B. "1", "1.2", "1.2.3")
							String[] splitted = indices[2].split("\\.", -1);
							for (int i = 0; i < splitted.length; i++) {
								service.getEndpointVersions().put(String.join(".", Arrays.copyOfRange(splitted, 0, i + 1)), global.getValue());
							}
							break;
						case "target":
							String[] splitted2 = indices[2].split("\\.", -1);
							for (int i = 0; i < splitted2.length; i++) {
								service.getTargetVersions().put(String.join(".", Arrays.copyOfRange(splitted2, 0, i + 1)), global.getValue());
							}
							break;
					}
				}
			}
			// The loop checks every service before returning, so the log names each one that is
			// missing. The target is only checked when an endpoint is present. Values set on these
			// constants by an earlier call are not cleared here, so they count as present.
			boolean tiServiceNotSet = false;
			for (Constants.TIService tiService : Constants.TIService.values()) {
				if (tiService.getEndpoint() == null) {
					evaClient.getLogger().log(Level.SEVERE, "Endpunkt des TI-Services " + tiService.getName() + " konnte nicht ermittelt werden");
					tiServiceNotSet = true;
				} else if (tiService.getTarget() == null) {
					evaClient.getLogger().log(Level.SEVERE, "Target des TI-Services " + tiService.getName() + " konnte nicht ermittelt werden");
					tiServiceNotSet = true;
				}
			}
			if (tiServiceNotSet) return false;
			
			// Hinweis bei mehreren Institutionen mit gleicher Telematik ID anzeigen?
			String showHintMultipleInstitutions = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"hint\",\"multiple institutions same Telematik id\"))");
			// The hint is shown unless the setting is exactly "0", so a missing value turns it on.
			Constants.SHOW_HINT_MULTIPLE_INSTITUTIONS_SAME_TELEMATIK_ID = !showHintMultipleInstitutions.equals("0");
			
			return true;
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.WARNING, "ePA-Einstellungen konnten nicht geladen werden", ex);
			return false;
		}
	}
	
	/**
	 * Clearing first makes repeated calls rebuild the map instead of merging into it. Each row of
	 * structuredDocumentsArray is read as format code, class code, type code and MIME type, in
	 * that order.
	 */
	public static void loadStructuredDocuments() {
		Constants.structuredDocuments.clear();
		for (String[] array : Constants.structuredDocumentsArray) {
			Code formatCode = Mapping2.getCode(EPADocumentProperty.FORMAT_CODE, null, array[0]);
			Code classCode = Mapping2.getCode(EPADocumentProperty.CLASS_CODE, null, array[1]);
			Code typeCode = Mapping2.getCode(EPADocumentProperty.TYPE_CODE, null, array[2]);
			String mimeType = array[3];
			HashMap<EPADocumentProperty, Code> subMap = new HashMap<>();
			subMap.put(EPADocumentProperty.FORMAT_CODE, formatCode);
			subMap.put(EPADocumentProperty.CLASS_CODE, classCode);
			subMap.put(EPADocumentProperty.TYPE_CODE, typeCode);
			// The MIME type is wrapped as a Code so the sub-map holds only Codes.
			// setStructuredDocument reads it back through getCode().
			subMap.put(EPADocumentProperty.MIME_TYPE, new Code("", mimeType, mimeType));
			// Keyed by the format Code, so a later row whose format code equals an earlier one
			// replaces that row's sub-map.
			Constants.structuredDocuments.put(formatCode, subMap);
		}
	}
	
	/**
	 * The filter text must already be normalized, because only the attributes are normalized here.
	 * Null attributes are skipped, no attributes gives false, and an empty filter matches any
	 * non-null attribute, since every string contains "".
	 */
	public static boolean fitsToFilter(String normalizedFilterText, String... attributes) {
		for (String attribute : attributes) if (attribute != null && normalizeText(attribute).contains(normalizedFilterText)) return true;
		return false;
	}
	
	/**
	 * A code matches if either its code value or its display name contains the filter after
	 * normalization. Null codes and null parts are ignored.
	 */
	public static boolean fitsToMappingFilter(String normalizedFilterText, Code... codes) {
		for (Code code : codes) if (code != null && ((code.getCode() != null && normalizeText(code.getCode()).contains(normalizedFilterText)) || (code.getDisplayName() != null && normalizeText(code.getDisplayName()).contains(normalizedFilterText)))) return true;
		return false;
	}
	
	/**
	 * Reduces the filter to its digit groups without leading zeros and checks whether that digit
	 * string occurs in any ordering of day, month and year, with either the full or the two-digit
	 * year. Example: filter "09-03" gives groups "09" and "03", then "9" and "3", and joined "93".
	 * A date with day 9, month 3 and year 2021 gives day+month+year "932021", which contains "93",
	 * so the method returns true.
	 */
	public static boolean dateContains(String normalizedFilterText, LocalDateTime... dateTimes) {
		for (LocalDateTime dateTime : dateTimes) {
			if (dateTime != null) {
				// Numerische Zeichen filtern...
				// ...0en am Anfang jeder Zeichengruppe durch nichts ersetzen (z.B. 09 wird 9)
				String[] numericFilterTextArray = normalizedFilterText.split("[^0-9]");
				// A group of only zeros becomes empty, so a filter such as "00" leaves no digits
				// and matches no date.
				for (int i = 0; i < numericFilterTextArray.length; i++) numericFilterTextArray[i] = numericFilterTextArray[i].replaceAll("^0*", "");
				String numericFilterText = String.join("", numericFilterTextArray).replace(" ", "");
				// Skipping here instead of returning false lets the loop go on. The filter digits
				// do not depend on the date, though, so every later date is skipped the same way.
				if (numericFilterText.isEmpty()) continue;  // Filter enthält keine relevanten Ziffern
				
				// Ermittle Informationen zum Datum (ohne 0en am Anfang)
				String day = Integer.toString(dateTime.getDayOfMonth());
				String month = Integer.toString(dateTime.getMonthValue());
				String year = Integer.toString(dateTime.getYear());

				boolean shortenedYearResult = false;
				// The two-digit form is only tried for four-digit years. For 2021 it uses "21", so
				// a filter "2139" matches via shortenedYear+month+day.
				if (year.length() == 4) {
					// Verkürztes Datum ohne Jahrhundertzahl
					String shortenedYear = year.substring(2);
					shortenedYearResult = ((shortenedYear + month + day).contains(numericFilterText)) ||
						((shortenedYear + day + month).contains(numericFilterText)) ||
						((month + shortenedYear + day).contains(numericFilterText)) ||
						((month + day + shortenedYear).contains(numericFilterText)) ||
						((day + shortenedYear + month).contains(numericFilterText)) ||
						((day + month + shortenedYear).contains(numericFilterText)); 
				}
				
				// Permutationen des gefilterten numerischen Suchworts überprüfen
				if (shortenedYearResult || (year + month + day).contains(numericFilterText) ||
					(year + day + month).contains(numericFilterText) ||
					(month + year + day).contains(numericFilterText) ||
					(month + day + year).contains(numericFilterText) ||
					(day + year + month).contains(numericFilterText) ||
					(day + month + year).contains(numericFilterText)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Diese Methode gibt <code>true</code> zurück, wenn keine der übergebenen Objekte <code>null</code> sind bzw. leere Strings bzw. Listen darstellen. 
	 * 
	 * @param objects Beliebig viele Objekte, deren Inhalt überprüft werden soll
	 * @return True, wenn keines der übergebenen Objekte <code>null</code> ist und, sofern es sich um Strings oder Listen handelt, nicht leer ist
	 */
	public static boolean hasContent(Object... objects) {
		// With no arguments the loop does not run and the result is true. Only Strings and Lists
		// are checked for emptiness; other collections and arrays count as content whenever they
		// are non-null.
		for (Object object : objects)
			if (object == null || (object instanceof String && ((String) object).isEmpty()) || object instanceof List<?> && ((List<?>) object).isEmpty()) return false;
		return true;
	}
	
	/**
	 * Diese Methode normalisiert den übergebenen Text: Er wird in Kleinbuchstaben umgewandelt, irrelevante Sonderzeichen
	 * und Leerzeichen werden entfernt und ä, ö, ü sowie ß werden durch ae, oe, ue bzw. ss ersetzt.
	 * 
	 * @param text Der zu normalisierende Text
	 * @return Der normalisierte Text
	 */
	public static String normalizeText(String text) {
		// Lowercasing runs first so that "Ä", "Ö" and "Ü" also become "ae", "oe" and "ue".
		// Example: "Müller-Lüdenscheid" becomes "müllerlüdenscheid" after the removal step and
		// "muellerluedenscheid" at the end. A null text throws a NullPointerException.
		return text.toLowerCase().replaceAll(irrelevantCharactersRegex, "").replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
	}
	
	/**
	 * Deletes top-level regular files in the TIClient ePA download directory whose last access
	 * lies more than one day back. Subdirectories are left alone, and nothing happens if the
	 * directory does not exist.
	 */
	public static void deleteOldTIClientFiles(EVAClientInterface evaClient) {
		File epaDir = new File(evaClient.getPathToEvaextEio() + "/PROG/TICLIENT/download/epa");
		if (epaDir.exists()) {
			evaClient.getLogger().finer("Lösche ePA-Dateien vom TIClient, deren letzter Zugriff vor mehr als 24h stattfand...");
			long start = System.currentTimeMillis();
			// listFiles returns null when the directory cannot be read, which is handled by the
			// last else branch.
			File[] files = epaDir.listFiles(candidate -> !candidate.isDirectory());
			if (files != null) {
				if (files.length > 0) {
					int deletedFilesCounter = 0;
					for (File file : files) {
						Instant lastAccessTime;
						try {
							evaClient.getLogger().finest("Lese Metadaten der Datei " + file.getAbsolutePath() + "...");
							// A file whose attributes cannot be read is skipped and not deleted.
							lastAccessTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class).lastAccessTime().toInstant();
							evaClient.getLogger().finer("Metadaten von Datei gelesen: " + file.getAbsolutePath());
						} catch (IOException ex) {
							evaClient.getLogger().log(Level.FINE, "Metadaten der Datei konnten nicht ausgelesen werden: " + file.getAbsolutePath(), ex);
							continue;
						}
						// The cutoff is recomputed from the current time for each file. A failed
						// deletion is logged at FINE level and does not count toward the total.
						if (lastAccessTime.isBefore(Instant.now().minus(1, ChronoUnit.DAYS))) {
							try {
								evaClient.getLogger().finest("Lösche Datei \"" + file.getAbsolutePath() + "\", da ihr letzter Zugriff vor über 24h stattfand...");
								Files.delete(file.toPath());
								evaClient.getLogger().finer("Datei gelöscht: " + file.getAbsolutePath());
								deletedFilesCounter++;
							} catch (IOException ex) {
								evaClient.getLogger().log(Level.FINE, "Datei konnte nicht gelöscht werden: " + file.getAbsolutePath(), ex);
							}
						}
					}
					long duration = System.currentTimeMillis() - start;
					if (deletedFilesCounter > 0) evaClient.getLogger().fine("Alte " + ((deletedFilesCounter == 1) ? "ePA-Datei" : "ePA-Dateien (" + deletedFilesCounter + ")") + " im TIClient-Downloadverzeichnis in " + duration + " ms gelöscht");
					else evaClient.getLogger().fine("Im TIClient-Downloadverzeichnis sind keine veralteten ePA-Dateien vorhanden");
				} else evaClient.getLogger().fine("Im TIClient-Downloadverzeichnis sind keine ePA-Dateien vorhanden");
				
			} else evaClient.getLogger().fine("Dateien in " + epaDir.getAbsolutePath() + " konnten nicht gelistet werden");
		}
	}
	
	/**
	 * Deletes directories named with the "ePA_" prefix (case-sensitive) directly inside
	 * java.io.tmpdir whose creation time lies more than one day back. Each missing or invalid temp
	 * path is logged as a warning and ends the method early.
	 */
	public static void deleteOldTempDirectories(EVAClientInterface evaClient) {
		evaClient.getLogger().finer("Lösche temporäre ePA-Verzeichnisse, die vor über 24 Stunden erzeugt wurden...");
		long start = System.currentTimeMillis();
		String tempDirPath = System.getProperty("java.io.tmpdir");
		if (!hasContent(tempDirPath)) {
			evaClient.getLogger().warning("Temporäres Verzeichnis konnte nicht lokalisiert werden; \"java.io.tmpdir\" nicht gesetzt");
			return;
		}
		Path tempDir = Paths.get(tempDirPath);
		if (!Files.exists(tempDir)) {
			evaClient.getLogger().warning("Temporäres Verzeichnis existiert nicht: " + tempDirPath);
			return;
		}
		if (!Files.isDirectory(tempDir)) {
			evaClient.getLogger().warning("Angegebenes temporäres Verzeichnis ist eine Datei: " + tempDirPath);
			return;
		}
		try {
			// An AtomicInteger is used because the forEach lambda can only capture effectively
			// final variables, and a plain int local could not be incremented inside it.
			AtomicInteger deletedFilesCounter = new AtomicInteger();
			// Depth 1 visits the temp directory itself and its direct children only.
			// Try-with-resources closes the stream, which holds an open directory handle.
			try (Stream<Path> walk = Files.walk(tempDir, 1, new FileVisitOption[0])) {
			walk.filter(path -> Files.isDirectory(path) && path.getFileName().toString().startsWith("ePA_")).forEach(path -> {
				// Erstellungszeit ermitteln
				BasicFileAttributes attributes;
				try {
					attributes = Files.readAttributes(path, BasicFileAttributes.class);
				} catch (IOException ex) {
					evaClient.getLogger().log(Level.FINE, "Verzeichnisattribute konnten nicht ausgelesen werden: " + path.toAbsolutePath(), ex);
					// This return only ends the lambda for this path, so the walk goes on with the
					// next entry.
					return;
				}
				FileTime creationTime = attributes.creationTime();
				if (creationTime.toInstant().plus(1, ChronoUnit.DAYS).isBefore(Instant.now())) {
					// Temporäres Verzeichnis besteht seit über 24 Stunden --> löschen
					evaClient.getLogger().finest("Lösche Verzeichnis \"" + path.toAbsolutePath() + "\", da dessen Erstellungszeit über 24 Stunden zurückliegt...");
					try {
						// Deletes the directory recursively. If this fails partway, the directory
						// is not counted, even if some of its contents are already gone.
						FileUtils.deleteDirectory(path.toFile());
						evaClient.getLogger().finer("Verzeichnis gelöscht: " + path.toAbsolutePath());
						deletedFilesCounter.incrementAndGet();
					} catch (IOException ex) {
						evaClient.getLogger().log(Level.FINE, "Verzeichnis konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
					}
				}
			});
			}
			long duration = System.currentTimeMillis() - start;
			if (deletedFilesCounter.get() > 0) evaClient.getLogger().fine(((deletedFilesCounter.get() == 1) ? "Altes temporäres ePA-Verzeichnis" : "Alte temporäre ePA-Verzeichnisse (" + deletedFilesCounter.get() + ")") + " in " + duration + " ms gelöscht");
			else evaClient.getLogger().fine("Es liegen keine alten temporären ePA-Verzeichnisse vor");
		} catch (IOException ex) {
			evaClient.getLogger().log(Level.WARNING, "Verzeichnisse im temporären Verzeichnis konnten nicht gelistet werden: " + tempDir.toAbsolutePath(), ex);
		}
	}
	
	public static String encodeToFileName(String fileName) {
		// Each run of Windows-forbidden characters and spaces becomes one underscore, and then
		// runs of underscores collapse. Example: "a/b c.pdf" becomes "a_b_c.pdf", and "x _y"
		// becomes "x__y" and then "x_y".
		return fileName.replaceAll("[\\\\/:*?\"<>| ]+", "_").replaceAll("__+", "_");
	}
	
	/**
	 * Gibt ein <code>LocalDateTime</code>-Objekt zurück, dessen Werte lokal eingegeben sind, aber bereits in UTC-Zeit umgerechnet wurden.
	 * 
	 * @param localDateTime Ein <code>LocalDateTime</code>-Objekt mit lokalen Werten
	 * @return Ein <code>LocalDateTime</code>-Objekt, dessen Werte lokal eingegeben sind, aber bereits in UTC-Zeit umgerechnet wurden.
	 */
	public static LocalDateTime getUTCFromLocalDateTime(LocalDateTime localDateTime) {
		// The input is read as wall-clock time in the JVM default zone. A time that falls in a
		// daylight-saving gap is moved forward by java.time before conversion.
		return localDateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
	}
	
	/**
	 * Gibt ein <code>LocalDateTime</code>-Objekt zurück, dessen Werte nicht in UTC, sondern lokaler Zeit angegeben sind.
	 * Es wird also für {@code utcLocalDateTime = 2021-02-10T04:15:32} in der lokalen Zeitzone {@code MEZ} das LocalDateTime-Objekt ({@code localDateTime = 2021-02-10T05:15:32}) zurückgegeben.
	 * 
	 * @param utcLocalDateTime Ein <code>LocalDateTime</code>-Objekt mit UTC Zeitzone
	 * @return Das ensprechende <code>LocalDateTime</code>-Objekt mit der lokalen Zeitzone
	 */
	public static LocalDateTime getLocalDateTimeFromUTC(LocalDateTime utcLocalDateTime) {
		// The input is read as UTC and converted to the JVM default zone, so the result depends on
		// the machine's zone setting.
		return utcLocalDateTime.atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
	}
	
	/**
	 * Sucht eine geeignete EVA Archiv-Dokumentenart für ein ePA-Dokument.
	 * 
	 * @param epaDocument Ein <code>EPA2Document</code>, zu welchem eine EVA-Dokumentenart gesucht werden soll
	 * @return Eine mögliche EVA-Dokumentenart für das übergebene <code>EPA2Document</code>
	 */
	public static DocType getNearestArchiveDocumentType(EPA2Document epaDocument) {
		// The default constructor sets no threshold, so every comparison returns the full edit
		// distance instead of -1.
		LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
		int smallestDistance = Integer.MAX_VALUE; 
		DocType documentType = null;
		LinkedList<String> properties = new LinkedList<>();
		if (hasContent(epaDocument.getTitle())) properties.add(epaDocument.getTitle());
		if (epaDocument.getClassCode() != null && hasContent(epaDocument.getClassCode().getDisplayName())) properties.add(epaDocument.getClassCode().getDisplayName());
		if (epaDocument.getFormatCode() != null && hasContent(epaDocument.getFormatCode().getDisplayName())) properties.add(epaDocument.getFormatCode().getDisplayName());
		if (epaDocument.getTypeCode() != null && hasContent(epaDocument.getTypeCode().getDisplayName())) properties.add(epaDocument.getTypeCode().getDisplayName());
		// Compares every collected property with every usable archive type name and keeps the
		// overall minimum. Because the comparison is strict, a tie keeps the pair found first: the
		// earlier property, then the earlier type. Without any non-empty property or usable type,
		// the method returns null. The comparison is case-sensitive.
		for (String property : properties) {
			for (DocType docType : Mapping2.getUsableArchiveDocumentTypes()) {
				int distance = levenshteinDistance.apply(property, docType.getName());
				if (distance < smallestDistance) {
					smallestDistance = distance;
					documentType = docType;
				}
			}
		}
		return documentType;
	}
	
	/**
	 * Only 1 to 12 become German words, and every other value, including 0 and negatives, comes
	 * back as digits. Example: getNumeral(5, true) returns "Fünf", and getNumeral(13, true)
	 * returns "13". One is the attributive form "ein".
	 */
	public static String getNumeral(int number, boolean firstLetterCapital) {
		if (number <= 0 || number > 12) return Integer.toString(number);
		String numeral;
		switch (number) {
			case 1: numeral = "ein"; break;
			case 2: numeral = "zwei"; break;
			case 3: numeral = "drei"; break;
			case 4: numeral = "vier"; break;
			case 5: numeral = "fünf"; break;
			case 6: numeral = "sechs"; break;
			case 7: numeral = "sieben"; break;
			case 8: numeral = "acht"; break;
			case 9: numeral = "neun"; break;
			case 10: numeral = "zehn"; break;
			case 11: numeral = "elf"; break;
			case 12: numeral = "zwölf"; break;
			default: return Integer.toString(number);
		}
		return (firstLetterCapital) ? numeral.substring(0, 1).toUpperCase() + numeral.substring(1) : numeral;
	}
	
	/**
	 * Ermittelt die Datei eines übergebenen {@link Document}-Objekts. 
	 * Sobald mehr als eine Datei (also mehr als ein Eintrag) vorhanden ist, öffnet sich ein Auswahldialog.
	 * 
	 * @param evaClient Das EVAClient-Hauptobjekt, aus der die Methode aufgerufen wurde
	 * @param parent Ein optionaler <code>Component</code>, der für den Dialog genutzt werden kann (falls nicht vorhanden, wird der Mainframe des übergebenen {@link EVAClientInterface} verwendet)
	 * @param archiveDocument Das {@link Document}-Objekt, aus dem die Auswahl getroffen werden soll
	 * @return Der Index des ausgewählten bzw. einzigen {@link DocumentEntry}s oder <code>-1</code>, sofern kein {@link DocumentEntry} vorhanden oder im Auswahldialog abgebrochen wurde
	 */
	public static int showArchiveDocumentEntrySelectionDialog(EVAClientInterface evaClient, Component parent, Document archiveDocument) {
		// A single entry is returned as index 0 without a dialog, and an empty document returns -1
		// with only a warning.
		if (archiveDocument.getEntrys().size() == 1) return 0;
		else if (archiveDocument.getEntrys().isEmpty()) {
			evaClient.getLogger().warning("EVA Archiv-Dokument " + archiveDocument.getDBIndex() + " hat keine hinterlegten Dateien");
			return -1;
		}
		
		// Es ist mehr als ein Eintrag vorhanden -> Mach einen Auswahldialog auf
		LinkedHashMap<DocumentEntry, String> availableDocumentEntries = new LinkedHashMap<>();
		HashMap<String, Boolean> multipleFileExtensionsMap = new HashMap<>();
		for (DocumentEntry documentEntry : archiveDocument.getEntrys()) {
			// Ermittle Dateiendung
			String[] fileNameArray = documentEntry.getName().split("\\.");
			// The last dot-separated part, lowercased, is used as the extension. A name without a
			// dot uses the whole name.
			String fileExtension = fileNameArray[fileNameArray.length - 1].toLowerCase();
			availableDocumentEntries.put(documentEntry, fileExtension);
			// The first occurrence stores false and any later one stores true, so the flag is true
			// when an extension appears at least twice.
			multipleFileExtensionsMap.put(fileExtension, multipleFileExtensionsMap.containsKey(fileExtension));
		}
		String[] titles = new String[availableDocumentEntries.size() + 1];
		ArrayList<DocumentEntry> availableDocumentEntriesKeys = new ArrayList<>(availableDocumentEntries.keySet());
		HashMap<String, Integer> fileExtensionCountersMap = new HashMap<>();
		// Numbers only the extensions that repeat. Example: a.pdf, b.pdf, c.jpg give "1.
		// PDF-Datei", "2. PDF-Datei" and "JPG-Datei", followed by "Abbrechen".
		for (int i = 0; i < availableDocumentEntriesKeys.size(); i++) {
			String fileExtension = availableDocumentEntries.get(availableDocumentEntriesKeys.get(i));
			if (multipleFileExtensionsMap.get(fileExtension)) {
				// Mehrere Dateien mit gleicher Endung vorhanden; aktuelle nummerieren
				int counter = (fileExtensionCountersMap.containsKey(fileExtension)) ? fileExtensionCountersMap.get(fileExtension) + 1 : 1;
				fileExtensionCountersMap.put(fileExtension, counter);
				titles[i] = counter + ". " + fileExtension.toUpperCase() + "-Datei";
			} else titles[i] = fileExtension.toUpperCase() + "-Datei";
		}
		// The cancel button is always last and is also the default option, so pressing Enter
		// cancels.
		titles[titles.length - 1] = "Abbrechen";
		int choice = JOptionPane.showOptionDialog(
				((parent != null) ? parent : evaClient.getMainFrame()),
				"Bitte wählen Sie die hochzuladende Datei des EVA Archiv-Dokuments aus:",
				"Datei auswählen",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				Icons.getSmallImageIcon("abasoft", "evaarchiv"),
				titles,
				titles[titles.length - 1]);
		// Closing the dialog yields -1 from JOptionPane and is treated like cancel. The chosen key
		// is mapped back to its position in the document's own entry list through indexOf.
		if (choice >= 0 && choice != titles.length - 1) return archiveDocument.getEntrys().indexOf(availableDocumentEntriesKeys.get(choice));
		else return -1;
	}

	/**
	 * Normalisiert eine Dateiendung:
	 * <ul>
	 * 	<li>Es ist immer der letzte Teil nach der Trennung durch Punkte</li>
	 * 	<li>Alle Buchstaben sind kleingeschrieben</li>
	 * </ul>
	 * 
	 * @param fileExtension Die zu normalisierende Dateiendung bzw. der Dateiname
	 * 
	 * @return Die übergebene Dateiendung, normalisiert
	 */
	public static String normalizeFileExtension(String fileExtension) {
		// The -1 limit keeps a trailing empty part, so "file." yields "" instead of "file".
		// Example: "a.tar.GZ" becomes "gz", and "PDF" becomes "pdf".
		String[] fileExtensionData = fileExtension.split("\\.", -1);
		return fileExtensionData[fileExtensionData.length - 1].toLowerCase();
	}
	
	/**
	 * Speichert das Ablaufdatum eines Zugriffs für eine Liste von Krankenversichertennummern (KVNR) in die EVA-Datenbank.
	 * 
	 * @param evaClient Das <code>EVAClientInterface</code>-Objekt, von welchem die Methode aufgerufen wurde
	 * @param expirationDates Eine Hashmap, wobei der jeweilige Schlüssel die KVNR (String) und der Wert das Zugriffsablaufdatum ist
	 */
	public static void saveAuthorizationList(EVAClientInterface evaClient, HashMap<String, LocalDate> expirationDates) {
		// Every map entry becomes a node below the "authorization" prefix with the subscripts KVNR
		// and "expiration date". Its value is the horolog of midnight at the start of that date in
		// the system zone.
		Globals globals = new Globals("EPA", new String[] {"authorization"});
		ZoneId zoneID = ZoneId.systemDefault();
		expirationDates.entrySet().forEach(entry -> {
			Global global = new Global(new String[] {entry.getKey(), "expiration date"});
			global.setValue(MumpsHelper.getHorolog(entry.getValue().atStartOfDay(zoneID).toInstant().toEpochMilli()));
			globals.addGlobal(global);
		});
		try {
			// The whole "authorization" subtree is killed before writing, so the map replaces all
			// stored dates, and an empty map leaves the node empty. If setGlobals fails after the
			// kill, the node stays empty and the error is only logged.
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K ^EPA(\"authorization\")");
			evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), globals);
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Ablaufdaten der Zugriffsberechtigungen auf die ePAs konnten nicht gespeichert werden", ex);
		}
	}
	
	public static Result showProgressDialog(EVAClientInterface evaClient, Component component, Callable<Result> callable, String subTitle) {
		// The callable runs on the worker thread, and its result is published as the "RESULT"
		// property change. If call() throws, no result is fired and SwingWorker keeps the
		// exception. The dialog's return value is cast to Result.
		SwingWorker swingWorker = new SwingWorker() {
			@Override
			protected Object doInBackground() throws Exception {
				firePropertyChange("PROGRESS", null, 1);
				firePropertyChange("RESULT", null, callable.call());
				return null;
			}
		};
		ProgressDialog dialog = new ProgressDialog(evaClient, swingWorker, component, null, false, null, true, "Elektronische Patientenakte", subTitle, "Bitte warten Sie einen Moment ...");
		return (Result) dialog.showDialog();
	}
	
	public static JFileChooser getFileChooser(String title, int fileSelectionMode, boolean multiSelection) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(fileSelectionMode);
		fileChooser.setMultiSelectionEnabled(multiSelection);
		FileSystemView fileSystemView = FileSystemView.getFileSystemView();
		fileChooser.setFileSystemView(fileSystemView);
		// Each file is shown with the operating system's own icon taken from the shared
		// FileSystemView.
		fileChooser.setFileView(new FileView() {
			@Override
			public Icon getIcon(File file) {
				return fileSystemView.getSystemIcon(file);
			}
		});
		return fileChooser;
	}
	
	/**
	 * Applies a Constants.Getter to an object, so callers can pass accessors around as values.
	 */
	public static <T, R> R applyGetter(T obj, Constants.Getter<T, R> getter) {
		return getter.get(obj);
	}
	
	/**
	 * Counterpart of applyGetter: passes value to the given Setter for obj.
	 */
	public static <T, V> void applySetter(T obj, Constants.Setter<T, V> setter, V value) {
		setter.set(obj, value);
	}
	
	public static String encodeURI(EVAClientInterface evaClient, String text) {
		try {
			// URLEncoder produces form encoding, so "+" is turned back into "%20" and the
			// characters ! ' ( ) ~ are decoded again. A literal "+" in the input is already "%2B",
			// so only spaces are affected. Example: "a b(1)" gives "a+b%281%29" and then
			// "a%20b(1)".
			return URLEncoder.encode(text, "UTF-8")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%7E","~");
		} catch (UnsupportedEncodingException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Das Encoding 'UTF-8' wird nicht unterstützt; bitte prüfen Sie Ihre Java-Installation", ex);
			// Falls back to the unencoded text after logging.
			return text;
		}
	}
	
	public static String escapeXMLAttribute(String attribute) {
		// "&" must be replaced first, or the "&" of "&#39;" would be escaped again. Only "&",
		// the apostrophe, "<" and the double quote are replaced; ">" passes through.
		return attribute.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	public static long getBase64Size(long rawBytes) {
		// Base64 kodiert je angefangene 3 Bytes in 4 Zeichen (inkl. Padding)
		return (long) (4 * Math.ceil((double) rawBytes / 3l));
	}
	
	public static String guessMIMEType(Path path) {
		// The file name is lowercased before splitting, so "SCAN.PDF" maps like "scan.pdf". A name
		// without a dot is matched as a whole and usually falls through to the default.
		String[] fileNameArray = path.getFileName().toString().toLowerCase().split("\\.");
		String fileExtension = fileNameArray[fileNameArray.length - 1];
		switch (fileExtension) {
			case "pdf": return "application/pdf";
			case "jpg":
			case "jpeg": return "image/jpeg";
			case "png": return "image/png";
			case "tif":
			case "tiff": return "image/tiff";
			case "rtf": return "text/rtf";
			case "xml": return "application/xml";
			case "hl7": return "application/hl7-v3";
			case "p7c":
			case "p7m":
			case "p7s": return "application/pkcs7-mime";
			case "fhir": return "application/fhir+xml";
			// Any unknown extension is reported as "text/plain".
			default: return "text/plain";
		}
	}
	
	public static Dimension calculateStringBoundaries(JComponent component, String text) {
		// Measures with the shared fontRenderContext, and getBounds rounds the floating-point
		// bounds outward to whole pixels. The component must have a font set.
		return component.getFont().getStringBounds(text, fontRenderContext).getBounds().getSize();
	}
	
	public static void setStructuredDocument(Collection<EPA2Document> documents, Code formatCode) {
		// Format codes not registered by loadStructuredDocuments leave the documents unchanged.
		if (!Constants.structuredDocuments.containsKey(formatCode)) return;
		HashMap<EPADocumentProperty, Code> subMap = Constants.structuredDocuments.get(formatCode);
		// Overwrites class, type and format code and the MIME type on every document, using the
		// instances stored in the map.
		documents.forEach(document -> {
			document.setClassCode(subMap.get(EPADocumentProperty.CLASS_CODE));
			document.setTypeCode(subMap.get(EPADocumentProperty.TYPE_CODE));
			document.setFormatCode(subMap.get(EPADocumentProperty.FORMAT_CODE));
			document.setMIMEType(subMap.get(EPADocumentProperty.MIME_TYPE).getCode());
		});
	}
	
	/**
	 * Liefert (sofern vorhanden) den ersten übergebenen String, der weder <code>null</code> noch <code>isBlank()</code> <code>true</code> ist.
	 * Andernfalls wird <code>"&lt;unbekannt&gt;"</code> zurückgegeben.
	 * 
	 * @param values Stringobjekte, die auf <code>null</code> oder <code>isBlank()</code> geprüft werden sollen
	 * @return Den ersten nicht-leeren String oder <code>"&lt;unbekannt&gt;"</code>
	 */
	public static String getStringValue(String... values) {
		// With no arguments, or only null and whitespace-only values, the placeholder text below
		// is returned.
		for (String value : values) if (value != null && !value.isBlank()) return value;
		return "<unbekannt>";
	}
	
	/**
	 * Works like the one-argument overload but also deletes directories with the "eva_" prefix,
	 * and it can search a given directory. Only the null case is checked. A missing given path
	 * makes Files.walk throw, which the outer catch logs as a warning. If the path is a regular
	 * file, the walk yields only that file, which the directory filter drops, so nothing is
	 * deleted.
	 */
	public static void deleteOldTempDirectories(EVAClientInterface evaClient, Path tempDir) {
		evaClient.getLogger().finer("Lösche temporäre Verzeichnisse, die vor über 24 Stunden erzeugt wurden ...");
		long start = System.currentTimeMillis();
		if (tempDir == null) {
			// Standardmäßig das temporäre Java-Verzeichnis verwenden
			String tempDirPath = System.getProperty("java.io.tmpdir");
			if (!hasContent(tempDirPath)) {
				evaClient.getLogger().warning("Temporäres Verzeichnis konnte nicht lokalisiert werden; \"java.io.tmpdir\" nicht gesetzt");
				return;
			}
			tempDir = Paths.get(tempDirPath);
			if (!Files.exists(tempDir)) {
				evaClient.getLogger().warning("Temporäres Verzeichnis existiert nicht: " + tempDirPath);
				return;
			}
			if (!Files.isDirectory(tempDir)) {
				evaClient.getLogger().warning("Angegebenes temporäres Verzeichnis ist eine Datei: " + tempDirPath);
				return;
			}
		}
		try {
			// A mutable counter that the lambda can capture, as in the other overload.
			AtomicInteger deletedFilesCounter = new AtomicInteger();
			try (Stream<Path> walk = Files.walk(tempDir, 1, new FileVisitOption[0])) {
			// The prefix check is case-sensitive, and the walk depth of 1 keeps the search to
			// direct children of tempDir.
			walk.filter(path -> Files.isDirectory(path) && (path.getFileName().toString().startsWith("ePA_") || path.getFileName().toString().startsWith("eva_")))
			.forEach(path -> {
				// Erstellungszeit ermitteln
				BasicFileAttributes attributes;
				try {
					attributes = Files.readAttributes(path, BasicFileAttributes.class);
				} catch (IOException ex) {
					evaClient.getLogger().log(Level.FINE, "Verzeichnisattribute konnten nicht ausgelesen werden: " + path.toAbsolutePath(), ex);
					return;
				}
				FileTime creationTime = attributes.creationTime();
				// A directory is removed only when its creation time plus one day lies before the
				// current time, so younger directories survive this run.
				if (creationTime.toInstant().plus(1, ChronoUnit.DAYS).isBefore(Instant.now())) {
					// Temporäres Verzeichnis besteht seit über 24 Stunden --> löschen
					evaClient.getLogger().finest("Lösche Verzeichnis \"" + path.toAbsolutePath() + "\", da dessen Erstellungszeit über 24 Stunden zurückliegt ...");
					try {
						FileUtils.deleteDirectory(path.toFile());
						evaClient.getLogger().finer("Verzeichnis gelöscht: " + path.toAbsolutePath());
						deletedFilesCounter.incrementAndGet();
					} catch (IOException ex) {
						evaClient.getLogger().log(Level.FINE, "Verzeichnis konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
					}
				}
			});
			}
			// The elapsed time covers the whole walk, including directories that were only checked
			// and kept.
			long duration = System.currentTimeMillis() - start;
			if (deletedFilesCounter.get() > 0) evaClient.getLogger().fine(((deletedFilesCounter.get() == 1) ? "Altes temporäres Verzeichnis" : "Alte temporäre Verzeichnisse (" + deletedFilesCounter.get() + ")") + " in " + duration + " ms gelöscht");
			else evaClient.getLogger().fine("Es liegen keine alten temporären Verzeichnisse vor");
		} catch (IOException ex) {
			evaClient.getLogger().log(Level.WARNING, "Verzeichnisse im temporären Verzeichnis konnten nicht gelistet werden: " + tempDir.toAbsolutePath(), ex);
		}
	}
	
}
