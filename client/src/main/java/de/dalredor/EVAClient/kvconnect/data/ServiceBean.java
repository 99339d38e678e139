/*
 * Builds a draft message bean from a GlobalMap database record. Metadata fields are copied onto
 * the AbstractBean, attached documents are added in numeric key order, and BackingFileParser.parse
 * supplies service-specific values. A switch over the service type then fixes the subject, the
 * recipient's display name and a human-readable teaser. The recipient and subject are set last so
 * that any branch can adjust them. The teaser is fixed after construction and read through
 * getTeaser; retrieveDataForDocument loads attachment bytes from disk, and getDuvNtypName names
 * DALE-UV report types.
 */
package de.dalredor.EVAClient.kvconnect.data;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.enums.DMP;
import de.dalredor.EVAClient.kvconnect.data.fields.BackingFileFields;
import de.dalredor.EVAClient.kvconnect.data.misc.BackingFileParser;
import de.dalredor.EVAClient.kvconnect.data.misc.QSPBMessageHandler;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class ServiceBean extends AbstractBean {

	/**
	 * Text assembled once in the constructor from the backing file and service type; it is empty
	 * when the switch adds nothing, which getTeaser replaces with a fallback.
	 */
	private final String teaser;

	public ServiceBean(String uci, long databaseID, int serviceTypeIdentifier, GlobalMap globalMap)
			throws MessagingException, IOException {
		setUCI(uci);
		setID(databaseID);
		setServiceType(serviceTypeIdentifier);
		// Drafts live under baseFileLocation/<UCI>/DRAFT/<database ID>; setUCI and setID must run
		// first because the path reads their values back through the getters.
		filelocation = KVConnect.baseFileLocation + File.separator + getUCI() + File.separator + "DRAFT"
				+ File.separator + getID();
		TreeMap<String, GlobalMap> fields = globalMap.getGlobalMap();
		if (fields.containsKey("documents")) {
			TreeMap<String, GlobalMap> documentMap = fields.get("documents").getGlobalMap();
			// Keys are parsed into a TreeSet so documents are added in numeric order (2 before
			// 10), which the TreeMap's string order would reverse; non-numeric keys are logged and
			// skipped.
			Set<Integer> sortedSet = new TreeSet<Integer>();
			for (String key : documentMap.keySet()) {
				try {
					sortedSet.add(Integer.parseInt(key));
				} catch (NumberFormatException e) {
					KVConnect.logger.log(Level.WARNING,
							"Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in documents", e);
				}
			}
			for (Integer key : sortedSet) {
				GlobalMap documentEntry = documentMap.get(key.toString());
				// Entries without a value string are skipped. A missing or unparsable signed entry
				// leaves the document's signed timestamp at 0.
				if (documentEntry != null && documentEntry.getValue() != null
						&& documentEntry.getValue().getValue() != null) {
					long signedTimestamp = 0;
					GlobalMap signedEntry = documentEntry.getGlobalMap().get("signed");
					if (signedEntry != null && signedEntry.getValue() != null
							&& signedEntry.getValue().getValue() != null) {
						try {
							signedTimestamp = Long.parseLong(signedEntry.getValue().getValue());
						} catch (NumberFormatException e) {
							KVConnect.logger.log(Level.WARNING,
									"Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in signed", e);
						}
					}
					addDocument(documentEntry.getValue().getValue(), signedTimestamp);
				}
			}
		}
		if (fields.containsKey("doctor")) {
			setDoctor(fields.get("doctor").getValue().getValue());
		}
		if (fields.containsKey("bsnr")) {
			setBsnr(fields.get("bsnr").getValue().getValue());
		}
		if (fields.containsKey("ekd")) {
			setEkd(fields.get("ekd").getValue().getValue());
		}
		if (fields.containsKey("ref")) {
			setReferenceString(fields.get("ref").getValue().getValue());
		}
		// Numeric fields that fail to parse are logged and simply not set.
		if (fields.containsKey("pnr")) {
			try {
				setOptionalPatientID(Long.parseLong(fields.get("pnr").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING,
						"Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in pnr");
			}
		}
		if (fields.containsKey("date")) {
			try {
				// The draft date serves as both timestamp and creation timestamp; the sent table
				// shows the latter in its Erstellt am column.
				setTimestamp(Long.parseLong(fields.get("date").getValue().getValue()));
				setCreatedTimestamp(getTimestamp());
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING,
						"Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in date");
			}
		}
		if (fields.containsKey("deleted")) {
			try {
				setDeletedTimestamp(Long.parseLong(fields.get("deleted").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING,
						"Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in deleted");
			}
		}
		if (fields.containsKey("deletedFrom")) {
			setDeletedFrom(fields.get("deletedFrom").getValue().getValue());
		}
		// An empty quitt string is skipped rather than logged as a parse error.
		if (fields.containsKey("quitt") && !fields.get("quitt").getValue().getValue().isEmpty()) {
			try {
				setQuittTimestamp(Long.parseLong(fields.get("quitt").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING,
						"Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in quitt");
			}
		}
		String mailRecipientAddress = "";
		if (fields.containsKey("to")) {
			mailRecipientAddress = fields.get("to").getValue().getValue();
		}
		String mailSenderAddress = "";
		if (fields.containsKey("from")) {
			mailSenderAddress = fields.get("from").getValue().getValue();
		}
		// personal stays null unless a service branch sets it; it becomes the display name of the
		// recipient address.
		String personal = null;
		String subject = "";
		if (fields.containsKey("subject")) {
			subject = fields.get("subject").getValue().getValue();
		}
		StringBuilder teaserBuilder = new StringBuilder();
		// Backing-file values keyed by BackingFileFields constants drive the subject and teaser
		// built below.
		Map<Integer, String> result = BackingFileParser.parse(this);
		// The header defaults to the service's header value; only the LDTBefund branch replaces it
		// with its trigger value.
		setXKVCHeader(getServiceType().getValueForHeader());
		switch (getServiceType()) {
		case QSPB:
			teaserBuilder.append(QSPBMessageHandler.getQSPBMailText(databaseID));
			break;
		case OneClick:
			// The subject becomes the service name, plus a quarter suffix when the quarter value
			// is longer than four characters. The suffix takes everything after index 5 as the
			// quarter and the first four characters as the year, so a value shaped YYYY-Q gives "
			// (QQ/YYYY)".
			subject = getServiceType().toString();
			String quartal = "";
			if(result.containsKey(BackingFileFields.OneClick.QUARTAL)) {
				quartal = result.get(BackingFileFields.OneClick.QUARTAL);
			}
			if (quartal.length() > 4) {
				subject += " (Q" + quartal.substring(5) + "/" + quartal.substring(0, 4) + ")";
			}
			// The billing description needs all three keys, and an unparsable version is logged
			// and treated as 1. Test data gives Testabrechnung; otherwise version 1 gives
			// Echtabrechnung and any other version gives Korrekturabrechnung.
			if (result.containsKey(BackingFileFields.OneClick.TESTDATEN)
					&& result.containsKey(BackingFileFields.OneClick.VOLLSTAENDIG)
					&& result.containsKey(BackingFileFields.OneClick.VERSION)) {
				teaserBuilder.append("Diese Nachricht enthält eine KV-");
				int version = 1;
				try {
					version = Integer.parseInt(result.get(BackingFileFields.OneClick.VERSION));
				} catch (NumberFormatException e) {
					KVConnect.logger.log(Level.WARNING,
							"Die Versionsnummer der Abrechnung konnte nicht ermittelt werden: "
									+ result.get(BackingFileFields.OneClick.VERSION),
							e);
				}
				boolean isTestdata = Boolean.parseBoolean(result.get(BackingFileFields.OneClick.TESTDATEN));
				teaserBuilder.append(isTestdata ? "Testabrechnung" : (version == 1 ? "Echt" : "Korrektur") + "abrechnung")
						.append(" ");
				teaserBuilder.append("und wurde als").append(" ");
				boolean isComplete = Boolean.parseBoolean(result.get(BackingFileFields.OneClick.VOLLSTAENDIG));
				teaserBuilder.append(isComplete ? "vollständig" : "Teilabrechnung").append(" ");
				teaserBuilder.append("markiert.\n");
			}
			if (result.containsKey(BackingFileFields.OneClick.ANHANG)) {
				teaserBuilder.append("\n");
				teaserBuilder.append("Der Name der Abrechnungsdatei lautet: \n  ");
				// Only the part before the first semicolon is shown as the file name.
				teaserBuilder.append(result.get(BackingFileFields.OneClick.ANHANG).split(";")[0]);
			}
			break;
		// eHKS and FEK fall through into eDMP. The first case reached writes its intro and
		// recipient name, and the empty-teaser checks stop the later cases from overwriting them.
		// All three therefore share the subject and the archive listing.
		case eHKS:
			personal = "KV";
			teaserBuilder.append("Diese Nachricht enthält eine Einsendung eines Datenpakets eHKS");
		case FEK:
			if (teaserBuilder.length() == 0) {
				personal = "KV";
				teaserBuilder.append("Diese Nachricht enthält eine Einsendung eines Datenpakets FEK");
			}
		case eDMP:
			if (teaserBuilder.length() == 0) {
				personal = "Datenstelle";
				teaserBuilder.append("Diese Nachricht enthält eine Einsendung eines Datenpakets eDMP");
			}
			subject = getServiceType().getValueForHeader();
			if (result.containsKey(BackingFileFields.eDMP.ARCHIV_KONKATENATION)) {
				teaserBuilder.append(" mit folgendem Inhalt:\n\n");
				// Archives and time ranges are parallel semicolon lists: the i-th range,
				// "start,end" in yyyy-MM-dd, belongs to the i-th archive and is shown as
				// dd.MM.yyyy. Empty archive entries are skipped.
				String[] archives = result.get(BackingFileFields.eDMP.ARCHIV_KONKATENATION).split(";");
				String[] tranges = result.get(BackingFileFields.eDMP.ZEITRAUM_KONKATENATION).split(";");
				for (int i = 0; i < archives.length; i++) {
					if (archives[i].isEmpty()) {
						continue;
					}
					DMP dmp = DMP.resolveFilename(archives[i]);
					// For eDMP types the displayed service name gets the DMP name appended; with
					// several archives, the last one processed wins.
					if (getServiceType().toString().startsWith("eDMP")) {
						setServiceTypeString(getServiceType().toString() + " " + dmp.name());
					}
					teaserBuilder.append("Typ:\t");
					teaserBuilder.append(dmp.getLabel());
					teaserBuilder.append("\n");
					teaserBuilder.append("Datei:\t");
					teaserBuilder.append(archives[i]);
					teaserBuilder.append("\n");
					SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy");
					String[] range = tranges[i].split(",");
					teaserBuilder.append("Zeitraum:\t");
					// An unparsable date is logged and left out, so the Zeitraum line may show
					// only one end or none.
					if (range.length > 0) {
						try {
							Date date = parseFormat.parse(range[0]);
							teaserBuilder.append(displayFormat.format(date));
						} catch (ParseException e) {
							KVConnect.logger.log(Level.WARNING, "Ungültiges Datum " + range[0], e);
						}
					}
					if (range.length > 1) {
						try {
							Date date = parseFormat.parse(range[1]);
							teaserBuilder.append(" bis ").append(displayFormat.format(date));
						} catch (ParseException e) {
							KVConnect.logger.log(Level.WARNING, "Ungültiges Datum " + range[1], e);
						}
					}
					teaserBuilder.append("\n");
				}
			} else {
				teaserBuilder.append(".\n");
			}
			break;
		case eNachricht:
			subject = getServiceType().getServiceHeaderName();
			break;
		case eArztbrief:
			subject = getServiceType().getServiceHeaderName();
			StringBuilder sb = new StringBuilder();
			// The recipient's display name joins prefix, given and family name with spaces; when
			// all three are missing or empty, personal stays null.
			String prefix = result.get(BackingFileFields.eArztbrief.PRCP_PREFIX_NAME);
			String given = result.get(BackingFileFields.eArztbrief.PRCP_GIVEN_NAME);
			String family = result.get(BackingFileFields.eArztbrief.PRCP_FAMILY_NAME);
			if (prefix != null && !prefix.isEmpty()) {
				sb.append(prefix).append(" ");
			}
			if (given != null && !given.isEmpty()) {
				sb.append(given).append(" ");
			}
			if (family != null && !family.isEmpty()) {
				sb.append(family);
			}
			if (sb.toString().trim().length() > 0) {
				personal = sb.toString().trim();
			}
			teaserBuilder.append("Diese Nachricht enthält einen eArztbrief");
			if (result.containsKey(BackingFileFields.eArztbrief.TITLE)) {
				teaserBuilder.append(" mit dem Titel '").append(result.get(BackingFileFields.eArztbrief.TITLE)).append("'");
			}
			teaserBuilder.append(".\n");
			if (result.containsKey(BackingFileFields.eArztbrief.PATIENT_FAMILY_NAME)) {
				teaserBuilder.append("\nAngaben zum Patienten:\n");
				teaserBuilder.append("  Nachname:\t").append(result.get(BackingFileFields.eArztbrief.PATIENT_FAMILY_NAME)).append("\n");
				if (result.containsKey(BackingFileFields.eArztbrief.PATIENT_GIVEN_NAME)) {
					teaserBuilder.append("  Vorname:\t").append(result.get(BackingFileFields.eArztbrief.PATIENT_GIVEN_NAME)).append("\n");
				}
				if (result.containsKey(BackingFileFields.eArztbrief.PATIENT_BIRTH_TIME)) {
					String birthday = result.get(BackingFileFields.eArztbrief.PATIENT_BIRTH_TIME);
					// The birth time must be exactly 8 characters, read as YYYYMMDD and shown as
					// DD.MM.YYYY; other lengths are logged and omitted.
					if (birthday.length() == 8) {
						teaserBuilder.append("  Geb. am:\t").append(birthday.substring(6, 8)).append(".")
								.append(birthday.substring(4, 6)).append(".").append(birthday.substring(0, 4));
					} else {
						KVConnect.logger.log(Level.WARNING, "Ungültiges Geburtsdatum " + birthday);
					}
				}
				if (result.containsKey(BackingFileFields.eArztbrief.PATIENT_KVNR)) {
					teaserBuilder.append("\tVersichertennummer: ").append(result.get(BackingFileFields.eArztbrief.PATIENT_KVNR));
				}
			}
			break;
		case DaleUV:
			personal = "DGUV";
			teaserBuilder.append("Diese Nachricht enthält einen DALE-UV Bericht");
			if (result.containsKey(BackingFileFields.DaleUV.UNH_2_NTYP_VERSION)) {
				String nTypVersion = result.get(BackingFileFields.DaleUV.UNH_2_NTYP_VERSION);
				String nTyp = "";
				String version = "";
				// The value must contain a colon after index 2, shaped type:version. For example,
				// MAHB:17 appends "(MAHB Mitteilung Arbeitsfähigkeit/Abschluss besondere
				// Heilbehandlung)". The report date is only added inside this block, so without
				// the type key it is never shown.
				if (nTypVersion != null && nTypVersion.lastIndexOf(":") > 2) {
					nTyp = nTypVersion.split(":")[0];
					version = nTypVersion.split(":")[1];
					teaserBuilder.append(" (").append(nTyp).append(" ").append(getDuvNtypName(nTyp, version))
							.append(")");
				}
				if (result.containsKey(BackingFileFields.DaleUV.UVT_3_DATUM)) {
					teaserBuilder.append(" vom ").append(result.get(BackingFileFields.DaleUV.UVT_3_DATUM));
				}
			}
			teaserBuilder.append(".\n");
			if (result.containsKey(BackingFileFields.DaleUV.UVT_1_NAME)) {
				teaserBuilder.append("\n");
				teaserBuilder.append("Empfänger:\t").append(result.get(BackingFileFields.DaleUV.UVT_1_NAME));
				if (result.containsKey(BackingFileFields.DaleUV.UVT_2_IK)) {
					teaserBuilder.append(" (").append(result.get(BackingFileFields.DaleUV.UVT_2_IK))
							.append(")");
				}
				teaserBuilder.append("\n");
				if (result.containsKey(BackingFileFields.DaleUV.UVT_4_UNFALLTAG)) {
					teaserBuilder.append("Unfalltag:\t").append(result.get(BackingFileFields.DaleUV.UVT_4_UNFALLTAG));
					teaserBuilder.append("\n");
				}
			}
			if (result.containsKey(BackingFileFields.DaleUV.VIN_1_NACHNAME)) {
				teaserBuilder.append("\n");
				teaserBuilder.append("Angaben zur versicherten Person:\n");
				teaserBuilder.append("  Nachname:\t").append(result.get(BackingFileFields.DaleUV.VIN_1_NACHNAME)).append("\n");
				if (result.containsKey(BackingFileFields.DaleUV.VIN_2_VORNAME)) {
					teaserBuilder.append("  Vorname:\t").append(result.get(BackingFileFields.DaleUV.VIN_2_VORNAME)).append("\n");
				}
				if (result.containsKey(BackingFileFields.DaleUV.VIN_9_GEBURTSDATUM)) {
					teaserBuilder.append("  Geb. am:\t").append(result.get(BackingFileFields.DaleUV.VIN_9_GEBURTSDATUM))
							.append("\n");
				}
			}
			break;
		case LDTBefund:
			// Along with the trigger header, the teaser asks the recipient to send all current
			// results back to the sender address taken from the from field.
			setXKVCHeader(getServiceType().getValueForTrigger());
			subject = "LDT-Laborbefund-Befundabruf";
			teaserBuilder.append("Dies ist ein Befundabruf fuer: ").append(mailSenderAddress).append("\n");
			teaserBuilder.append("Bitte versenden Sie alle aktuell vorliegenden Befunde an: ").append(mailSenderAddress);
			break;
		}
		// Only a non-empty to value becomes a recipient, carrying the display name chosen above;
		// an empty one is logged and no recipient is added.
		if (!mailRecipientAddress.isEmpty()) {
			try {
				addRecipient(new InternetAddress(mailRecipientAddress, personal));
			} catch (UnsupportedEncodingException e) {
				KVConnect.logger.log(Level.WARNING,
						"Ungültige Empfängeradresse " + mailRecipientAddress + " - " + personal, e);
			}
		} else {
			KVConnect.logger.log(Level.WARNING, "Ungültige leere Empfängeradresse");
		}
		// Subject and teaser are set after the switch so that any branch could change them first.
		setSubject(subject);
		this.teaser = teaserBuilder.toString();
	}

	public String getTeaser() {
		// An empty teaser, for example from eNachricht, whose branch adds none, is replaced by a
		// fixed notice.
		if (teaser.isEmpty()) {
			return "Für diese Nachricht ist keine weiteren Information vorhanden.";
		}
		return teaser;
	}

	@Override
	public boolean isArchiveable() {
		return false;
	}

	@Override
	public byte[] retrieveDataForDocument(File file) {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			final byte[] buffer = new byte[8192];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
			int n = 0;
			while ((n = bis.read(buffer)) != -1) {
				baos.write(buffer, 0, n);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			KVConnect.logger.log(Level.WARNING, "Fehler beim Mailanhang " + file.getAbsolutePath(), e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {}
			}
		}
		return null;
	}

	/**
	 * Maps a DALE-UV type code to its German name. Only MAHB depends on the version: 17 or 19
	 * selects the Arbeitsfähigkeit text. Unknown codes give Unbekannt.
	 */
	private String getDuvNtypName(final String nTyp, final String version) {
		switch (nTyp) {
		case "DABE":
			return "Durchgangsarztbericht";
		case "VERB":
			return "Verlaufsbericht";
		case "MAHB":
			if (version.equals("17") || version.equals("19")) {
				return "Mitteilung Arbeitsfähigkeit/Abschluss besondere Heilbehandlung";
			} else {
				return "Mitteilung D/H-Arzt über Veränderungen im Heilverfahren";
			}
		case "RE13":
			return "Ambulante Rechnung R1/R2/R3";
		case "KOEB":
			return "Ergänzungsbericht Kopf";
		case "KNEB":
			return "Ergänzungsbericht Knie";
		case "SUEB":
			return "Ergänzungsbericht Schulter";
		case "VEEB":
			return "Ergänzungsbericht Verbrennung";
		case "STEB":
			return "Ergänzungsbericht Strom";
		case "NASB":
			return "Nachschaubericht";
		case "HABE":
			return "H-Arztbericht";
		case "ZWIB":
			return "Zwischenbericht";
		case "HAVB":
			return "Verlaufsbericht H-Arzt";
		default:
			return "Unbekannt";
		}
	}
}
