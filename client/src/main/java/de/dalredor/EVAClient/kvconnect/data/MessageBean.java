/*
 * Builds the bean for one stored mail, either bare, from a parsed MIME message, or from a database
 * record held in a GlobalMap, and locates its .eml file on disk. All three constructors derive the
 * same folder and file path from the UCI, the day of the timestamp and the ID. Parsing is lenient:
 * a bad field is logged as a warning and left unset, and parsing continues with the rest.
 * Attachment bytes are not kept in memory; retrieveDataForDocument re-reads the .eml through
 * getMimeMessage on each call.
 */
package de.dalredor.EVAClient.kvconnect.data;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MessageBean extends AbstractBean {

	/**
	 * Full path of the stored .eml file, fixed at construction.
	 */
	private final String msgpath;

	public MessageBean(String uci, long databaseID, Service serviceType, long timestamp) {
		setUCI(uci);
		setID(databaseID);
		setTimestamp(timestamp);
		setServiceType(serviceType);
		// The day folder is formatted in the JVM's default time zone, so the same timestamp can
		// land in another folder under a different zone. Example: UCI U and ID 42 give
		// base/U/MAIL/<yyyyMMdd>/42/42.eml.
		SimpleDateFormat sdfSubfolder = new SimpleDateFormat("yyyyMMdd");
		this.filelocation = KVConnect.baseFileLocation + File.separator + getUCI() + File.separator + "MAIL" + File.separator + sdfSubfolder.format(new Date(getTimestamp()))
				+ File.separator + getID();
		this.msgpath = filelocation + File.separator + getID() + ".eml";
	}

	/**
	 * Fills the bean from a parsed MIME message. Each header is read in its own try block, so a
	 * failure on sender, recipients, subject or service header only logs and leaves that property
	 * unset.
	 */
	public MessageBean(String uci, long databaseID, long timestamp, MimeMessage mimeMessage) throws MessagingException {
		setUCI(uci);
		setID(databaseID);
		setTimestamp(timestamp);
		SimpleDateFormat sdfSubfolder = new SimpleDateFormat("yyyyMMdd");
		this.filelocation = KVConnect.baseFileLocation + File.separator + getUCI() + File.separator + "MAIL" + File.separator + sdfSubfolder.format(new Date(getTimestamp()))
				+ File.separator + getID();
		this.msgpath = filelocation + File.separator + getID() + ".eml";
		try {
			if (mimeMessage.getFrom() != null && mimeMessage.getFrom().length > 0) {
				Address from = mimeMessage.getFrom()[0];
				// Only the first From address is kept, and it must be an InternetAddress or the
				// cast throws.
				setSender((InternetAddress) from);
			}
		} catch (MessagingException e) {
			KVConnect.logger.log(Level.WARNING, "", e);
		}
		try {
			addRecipients(mimeMessage.getRecipients(MimeMessage.RecipientType.TO), mimeMessage.getRecipients(MimeMessage.RecipientType.CC));
		} catch (MessagingException e) {
			KVConnect.logger.log(Level.WARNING, "", e);
		}
		try {
			setSubject(mimeMessage.getSubject());
		} catch (MessagingException e) {
			KVConnect.logger.log(Level.WARNING, "", e);
		}

		try {
			// The raw header value is stored along with the resolved service, because
			// InboxTableModel compares it against the service's acknowledgement value.
			String headerValue = mimeMessage.getHeader("X-KVC-Dienstkennung", null);
			if (headerValue != null) {
				Service serviceType = Service.resolve(headerValue);
				setServiceType(serviceType);
				setXKVCHeader(headerValue);
			}
		} catch (MessagingException e) {
			KVConnect.logger.log(Level.WARNING, "", e);
		}

		try {
			if (mimeMessage.getContent() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					// Only top-level parts with a non-empty filename count as attachments, and
					// nested multiparts are not searched. Each is recorded with a signed time of
					// 0.
					if (bp.getFileName() != null && !bp.getFileName().isEmpty()) {
						String fileName = bp.getFileName();
						try {
							// Decodes MIME encoded-word names; if the charset is unsupported, the
							// raw name is kept.
							fileName = MimeUtility.decodeText(fileName);
						} catch (UnsupportedEncodingException e) {
							KVConnect.logger.log(Level.WARNING, "", e);
						}
						addDocument(fileName, 0L);
					}
				}
			}
		} catch (MessagingException | IOException e) {
			KVConnect.logger.log(Level.WARNING, "", e);
		}
	}

	/**
	 * Fills the bean from a database record whose child nodes are named date, type, xkvc, from and
	 * so on. Bad numbers are logged field by field, but a malformed from or to address throws
	 * AddressException, a MessagingException, out of the constructor.
	 */
	public MessageBean(String uci, long databaseID, long timestamp, GlobalMap globals, String folder) throws IllegalArgumentException, MessagingException {
		setUCI(uci);
		setID(databaseID);
		setTimestamp(timestamp);
		SimpleDateFormat sdfSubfolder = new SimpleDateFormat("yyyyMMdd");
		this.filelocation = KVConnect.baseFileLocation + File.separator + getUCI() + File.separator + "MAIL" + File.separator + sdfSubfolder.format(new Date(getTimestamp()))
				+ File.separator + getID();
		this.msgpath = filelocation + File.separator + getID() + ".eml";

		TreeMap<String, GlobalMap> fields = globals.getGlobalMap();

		// Erstellungszeit oder Versand/Empfangzeitpunkt
		if (fields.containsKey("date")) {
			String value = fields.get("date").getValue().getValue();
			// Keeps the part before the first caret, so "1234^x" parses as 1234.
			if (value.contains("^")) {
				value = value.split("\\^")[0];
			}
			try {
				long ts = Long.parseLong(value);
				// In the inbox the stored date is the sending time and the constructor's timestamp
				// is the delivery time. In other folders the stored date is the creation time and
				// the timestamp is the sending time.
				if (folder.equals("INBX")) {
					setDeliveredTimestamp(timestamp);
					setSentTimestamp(ts);
				} else {
					setCreatedTimestamp(ts);
					setSentTimestamp(timestamp);
				}
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in date: " + value);
			}
		}

		// Servicetyp
		if (fields.containsKey("type")) {
			try {
				setServiceType(Integer.parseInt(fields.get("type").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in type");
			}
		}
		
		// XKVCHeader
		if (fields.containsKey("xkvc")) {
			setXKVCHeader(fields.get("xkvc").getValue().getValue());
		}

		// Absender
		if (fields.containsKey("from")) {
			setSender(new InternetAddress(fields.get("from").getValue().getValue()));
		}

		// Empfaenger
		if (fields.containsKey("to")) {
			List<Global> recipients = fields.get("to").getAllGlobals();
			for (Global g : recipients) {
				// Each value under to becomes one recipient.
				addRecipient(new InternetAddress(g.getValue()));
			}
		}

		// Betreffzeile
		if (fields.containsKey("subject")) {
			setSubject(fields.get("subject").getValue().getValue());
		}

		// Anhaenge, numerisch nach Schluessel sortiert
		if (fields.containsKey("documents")) {
			TreeMap<String, GlobalMap> documentMap = fields.get("documents").getGlobalMap();
			// Keys are copied into a TreeSet of integers because the TreeMap orders strings
			// lexically. The keys 1, 2 and 10 come out as 1, 10, 2 there, but as 1, 2, 10 here.
			// Non-numeric keys are logged and dropped.
			Set<Integer> sortedSet = new TreeSet<Integer>();
			for (String key : documentMap.keySet()) {
				try {
					sortedSet.add(Integer.valueOf(key));
				} catch (NumberFormatException e) {
					KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in documents");
				}
			}
			for (Integer key : sortedSet) {
				GlobalMap map1 = documentMap.get(key.toString());
				// Entries without a filename value are skipped and are not added as blank
				// documents.
				if (map1 == null || map1.getValue() == null || map1.getValue().getValue() == null) {
					continue;
				}
				// A missing or unparsable signed value leaves 0 for this document.
				long signedTimestamp = 0L;
				GlobalMap map2 = map1.getGlobalMap().get("signed");
				if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null) {
					try {
						signedTimestamp = Long.parseLong(map2.getValue().getValue());
					} catch (NumberFormatException e) {
						KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in signed");
					}
				}
				String fileName = map1.getValue().getValue();
				// Only names that contain the text UTF-8 go through MIME decoding; all other names
				// are kept as stored.
				if (fileName.contains("UTF-8")) {
					try {
						fileName = MimeUtility.decodeText(fileName);
					} catch (UnsupportedEncodingException e) {
						KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in documents");
					}
				}
				addDocument(fileName, signedTimestamp);
			}
		}

		// Gesehen-Zeitpunkt, Archiviert-Zeitpunkt und Geloescht-Zeitpunkt
		if (fields.containsKey("seen")) {
			try {
				setSeenTimestamp(Long.parseLong(fields.get("seen").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in seen");
			}
		}
		if (fields.containsKey("archived")) {
			try {
				setArchivedTimestamp(Long.parseLong(fields.get("archived").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in archived");
			}
		}
		if (fields.containsKey("deleted")) {
			try {
				setDeletedTimestamp(Long.parseLong(fields.get("deleted").getValue().getValue()));
			} catch (NumberFormatException e) {
				KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in deleted");
			}
		}

		// Quittung: Zeitpunkt, Status und Message-ID
		if (fields.containsKey("quitt")) {
			GlobalMap quittGlobalMap = fields.get("quitt");
			// An empty quitt value skips the timestamp, the status and the msgid. The status is
			// set only after the time parses, while the msgid is read even when parsing fails.
			if (!quittGlobalMap.getValue().getValue().isEmpty()) {
				try {
					setQuittTimestamp(Long.parseLong(quittGlobalMap.getValue().getValue()));
					if (quittGlobalMap.getGlobalMap().containsKey("status")) {
						setQuittStatus(quittGlobalMap.getGlobalMap().get("status").getValue().getValue());
					}
				} catch (NumberFormatException e) {
					KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in quitt");
				}
				// The acknowledgement message ID is the first key under msgid, the smallest in
				// string order, not a node value.
				TreeMap<String, GlobalMap> msgIdMap = fields.get("quitt").getGlobalMap().getOrDefault("msgid", new GlobalMap()).getGlobalMap();
				if (!msgIdMap.isEmpty()) {
					setQuittMsgID(msgIdMap.firstKey());
				}
			}
		}

		if (fields.containsKey("deletedFrom")) {
			setDeletedFrom(fields.get("deletedFrom").getValue().getValue());
		}

		// MDN Zeitpunkt und Message-ID
		if (fields.containsKey("mdn")) {
			String value = fields.get("mdn").getValue().getValue().trim();
			// A blank MDN becomes -1, which InboxTableModel shows without a blue flag, because
			// that flag needs a value above -1.
			if (value.isEmpty()) {
				setMdnTimestamp(-1L);
			} else {
				try {
					setMdnTimestamp(Long.parseLong(value));
				} catch (NumberFormatException e) {
					KVConnect.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in mdn");
				}
				TreeMap<String, GlobalMap> msgIdMap = fields.get("mdn").getGlobalMap().getOrDefault("msgid", new GlobalMap()).getGlobalMap();
				if (!msgIdMap.isEmpty()) {
					setMdnMsgID(msgIdMap.firstKey());
				}
			}
		}

		// Weitere Einstellungen wie msgid, inReplyTo, doctor, xserv
		if (fields.containsKey("msgid")) {
			// As with quitt and mdn, the ID is the first child key, so when there are several keys
			// the lexically smallest one wins.
			TreeMap<String, GlobalMap> msgIdMap = fields.get("msgid").getGlobalMap();
			if (!msgIdMap.isEmpty()) {
				setMsgID(msgIdMap.firstKey());
			}
		}

		if (fields.containsKey("inReplyTo")) {
			setInReplyTo(fields.get("inReplyTo").getValue().getValue());
		}

		if (fields.containsKey("doctor")) {
			setDoctor(fields.get("doctor").getValue().getValue());
		}

		if (fields.containsKey("xserv")) {
			// xserv sets the service display string that column 0 of both table models returns.
			setServiceTypeString(fields.get("xserv").getValue().getValue());
		}
	}

	/**
	 * Appends TO and then CC addresses to the existing recipient list in one addAll. Null arrays
	 * are skipped, and every element must be an InternetAddress or the cast throws
	 * ClassCastException.
	 */
	public void addRecipients(Address[] to, Address[] cc) {
		List<InternetAddress> tmp = new ArrayList<>();
		if (to != null) {
			for (Address a : to) {
				tmp.add((InternetAddress) a);
			}
		}
		if (cc != null) {
			for (Address a : cc) {
				tmp.add((InternetAddress) a);
			}
		}
		getRecipients().addAll(tmp);
	}

	@Override
	public boolean isArchiveable() {
		// Archiving needs an eArztbrief with at least one document that is not archived yet
		// (archived time 0 or less). One of its documents must also have a lower-cased name with
		// at least one character before an extension: pdf, jpg, jpeg, png, tif, tiff, doc, docx or
		// rtf. Example: "Befund.PDF" qualifies, but ".pdf" alone does not.
		if (getServiceType().equals(Service.eArztbrief) && (getDocumentCount() >= 1) && (getArchivedTimestamp() <= 0L)) {
			for (Document document : getDocuments()) {
				if (document.getFileName().toLowerCase().matches(".+\\.(pdf|jp[e]?g|png|tif[f]?|doc[x]?|rtf)$")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Re-parses the .eml on each call and returns the decoded content of the first top-level part
	 * whose decoded filename equals the file's name, ignoring case. It returns null when nothing
	 * matches, when the message is not multipart, or when reading fails; errors are logged, not
	 * thrown.
	 */
	@Override
	public byte[] retrieveDataForDocument(File file) {
		try {
			MimeMessage mimeMessage = getMimeMessage();
			if (mimeMessage.getContent() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					String fileName = bp.getFileName();
					if (fileName != null) {
						try {
							fileName = MimeUtility.decodeText(fileName);
						} catch (UnsupportedEncodingException e) {
							KVConnect.logger.log(Level.WARNING, "Fehler beim Mailanhang " + file.getName(), e);
						}
						if (fileName.equalsIgnoreCase(file.getName())) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream(bp.getSize());
							// writeTo streams the part's content through its data handler, so
							// transfer encodings such as base64 are already undone in the returned
							// bytes.
							bp.getDataHandler().writeTo(baos);
							return baos.toByteArray();
						}
					}
				}
			}
		} catch (MessagingException | IOException e) {
			KVConnect.logger.log(Level.WARNING, "Fehler beim Mailanhang " + file.getName(), e);
		}

		return null;
	}

	public String getMimeMessagePath() {
		return msgpath;
	}
	
	/**
	 * Parses the .eml at msgpath with a fresh session on empty properties for every call. A
	 * missing file surfaces as FileNotFoundException to the caller.
	 */
	public MimeMessage getMimeMessage() throws IOException, MessagingException {
		MimeMessage mimeMessage = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(msgpath);
			// The MimeMessage constructor reads the whole stream, so closing it in finally right
			// afterwards loses nothing; a failure on close is ignored.
			mimeMessage = new MimeMessage(Session.getInstance(new Properties()), fis);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return mimeMessage;
	}

}
