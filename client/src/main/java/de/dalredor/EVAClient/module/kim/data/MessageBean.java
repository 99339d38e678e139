/*
 * Holds one stored mail message and builds it in one of three ways: from identifiers alone, from a
 * parsed MimeMessage, or from a GlobalMap tree of stored fields. Each constructor derives the same
 * storage folder from the base location, UCI, "MAIL", the timestamp's day and the ID, plus the
 * .eml path inside that folder. The MimeMessage constructor and retrieveDataForDocument name
 * attachments by the same rules, so a document name recorded at build time is the name that finds
 * the bytes later. isArchiveable and isDeletable decide from the service type, the xkim header,
 * the documents and the stored timestamps.
 */
package de.dalredor.EVAClient.module.kim.data;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class MessageBean extends AbstractBean {

	/**
	 * Path of the message's .eml file: the folder, then the ID with ".eml", e.g. ".../42/42.eml"
	 * for ID 42. Each constructor sets it once, and getMimeMessage and retrieveDataForDocument
	 * read the file from here.
	 */
	final private String msgpath;

	/**
	 * Builds a bean that has no message content: only the UCI, ID, timestamp, service type and
	 * paths are set.
	 */
	public MessageBean(String uci, long databaseID, Service serviceType, long timestamp) {
		this.setUCI(uci);
		this.setID(databaseID);
		this.setTimestamp(timestamp);
		this.setServiceType(serviceType);
		// SimpleDateFormat uses the JVM's default time zone, so the day folder a timestamp falls
		// into depends on that zone.
		SimpleDateFormat sdfSubfolder = new SimpleDateFormat("yyyyMMdd");
		this.filelocation = KIM.baseFileLocation + File.separator + this.getUCI() + File.separator + "MAIL" + File.separator + sdfSubfolder.format(new Date(this.getTimestamp())) + File.separator
				+ this.getID();
		this.msgpath = this.filelocation + File.separator + this.getID() + ".eml";

	}

	/**
	 * Fills the sender, recipients, subject, service type and attachment names from a parsed
	 * message. Each section catches and logs its own MessagingException, so one unreadable header
	 * does not stop the sections after it.
	 */
	public MessageBean(String uci, long databaseID, long timestamp, MimeMessage mimeMessage) throws MessagingException {
		this.setUCI(uci);
		this.setID(databaseID);
		this.setTimestamp(timestamp);
		SimpleDateFormat sdfSubfolder = new SimpleDateFormat("yyyyMMdd");
		this.filelocation = KIM.baseFileLocation + File.separator + this.getUCI() + File.separator + "MAIL" + File.separator + sdfSubfolder.format(new Date(this.getTimestamp())) + File.separator
				+ this.getID();
		this.msgpath = this.filelocation + File.separator + this.getID() + ".eml";

		try {
			// Only the first From address becomes the sender.
			if (mimeMessage.getFrom() != null && mimeMessage.getFrom().length > 0) {
				Address from = mimeMessage.getFrom()[0];
				this.setSender((InternetAddress) from);
			}
		} catch (MessagingException e) {
			KIM.logger.log(Level.WARNING, "", e);
		}

		try {
			this.addRecipients(mimeMessage.getRecipients(MimeMessage.RecipientType.TO), mimeMessage.getRecipients(MimeMessage.RecipientType.CC));
		} catch (MessagingException e) {
			KIM.logger.log(Level.WARNING, "", e);
		}

		try {
			this.setSubject(mimeMessage.getSubject());
		} catch (MessagingException e) {
			KIM.logger.log(Level.WARNING, "", e);
		}

		try {
			// With a null delimiter only the first header value is returned. When it is present,
			// it sets both the resolved service type and the raw xkim header.
			final String headerValue = mimeMessage.getHeader("X-KIM-Dienstkennung", null);
			if (headerValue != null) {
				Service serviceType = Service.resolve(headerValue);
				this.setServiceType(serviceType);
				this.setXKIMHeader(headerValue);
			}
		} catch (MessagingException e) {
			KIM.logger.log(Level.WARNING, "", e);
		}

		try{
			// Only multipart content is scanned, so a single-part message records no documents.
			if(mimeMessage.getContent() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					// A part counts as a document only when its disposition starts with
					// "attachment"; inline parts are skipped.
					if (bp.getDisposition() != null && bp.getDisposition().startsWith("attachment")) {
						String fileName = bp.getFileName();
						if (fileName == null || fileName.isBlank()) {
							// An unnamed part is named from the ID and the part index, e.g. ID 42
							// and part 2 give "Anhang_42_2". retrieveDataForDocument uses the same
							// rule, so the lookup depends on the part order staying the same.
							fileName = "Anhang_" + this.getID() + "_" + i;
						} else {
							try {
								// decodeText turns RFC 2047 encoded words into plain text. If the
								// charset is unsupported, the raw name is kept.
								fileName = MimeUtility.decodeText(fileName);
							} catch (UnsupportedEncodingException e) {
								KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang " + fileName, e);
							}
						}
						// A name without an extension gets one from Tika, looked up by the content
						// type before the first ";". For example, "application/pdf; name=x" gives
						// ".pdf", so "Anhang_42_2" becomes "Anhang_42_2.pdf".
						if (bp.getContentType() != null && FilenameUtils.getExtension(fileName).isBlank()) {
							try {
								MimeType mimeType = MimeTypes.getDefaultMimeTypes().forName(bp.getContentType().split(";")[0]);
								if (mimeType != null) {
									String fileExtension = mimeType.getExtension();
									if (fileExtension != null && !fileExtension.isBlank()) {
										fileName = fileName + fileExtension;
									}
								}
							} catch (MimeTypeException e) {
								KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang " + fileName, e);
							}
						}

						// The document is recorded with a signed timestamp of 0.
						this.addDocument(fileName, 0);
					}
				}
			}


		} catch (MessagingException | IOException e) {
			KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang", e);
		}

	}



	/**
	 * Rebuilds a bean from a tree of stored fields in which every key is optional. A malformed
	 * number is logged, and that property is left unset. An address that InternetAddress rejects
	 * reaches the caller as a MessagingException.
	 */
	public MessageBean(String uci, long databaseID, long timestamp, GlobalMap globals, String folder) throws IllegalArgumentException, MessagingException {
		this.setUCI(uci);
		this.setID(databaseID);
		this.setTimestamp(timestamp);
		SimpleDateFormat sdfSubfolder = new SimpleDateFormat("yyyyMMdd");
		this.filelocation = KIM.baseFileLocation + File.separator + this.getUCI() + File.separator + "MAIL" + File.separator + sdfSubfolder.format(new Date(this.getTimestamp())) + File.separator
				+ this.getID();
		this.msgpath = this.filelocation + File.separator + this.getID() + ".eml";

		TreeMap<String, GlobalMap> fields = globals.getGlobalMap();
		if (fields.containsKey("date")) {
			String value = fields.get("date").getValue().getValue();
			// Only the part before the first "^" is parsed, e.g. "123^abc" gives 123.
			if (value.contains("^")) {
				value = value.split("\\^")[0];
			}

			try {
				long ts = Long.parseLong(value);
				// In folder "INBX" the stored date is the sent time and the constructor timestamp
				// is the delivery time. In any other folder the stored date is the creation time
				// and the constructor timestamp is the sent time.
				if (folder.equals("INBX")) {
					this.setDeliveredTimestamp(timestamp);
					this.setSentTimestamp(ts);
				} else {
					this.setCreatedTimestamp(ts);
					this.setSentTimestamp(timestamp);
				}
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in date: " + value);
			}
		}
		if (fields.containsKey("type")) {
			try {
				// The type is stored as a number and passed to the int form of setServiceType.
				this.setServiceType(Integer.parseInt(fields.get("type").getValue().getValue()));
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in type");
			}
		}

		if (fields.containsKey("xkim")) {
			this.setXKIMHeader(fields.get("xkim").getValue().getValue());
		}

		if (fields.containsKey("from")) {
			// The display name is attached only when fromPersonal exists. If its encoding fails,
			// the sender stays unset.
			if (fields.containsKey("fromPersonal")) {
				try {
					this.setSender(new InternetAddress(fields.get("from").getValue().getValue(), fields.get("fromPersonal").getValue().getValue()));
				} catch (UnsupportedEncodingException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in fromPersonal");
				}
			} else {
				this.setSender(new InternetAddress(fields.get("from").getValue().getValue()));
			}
		}

		if (fields.containsKey("to")) {
			// Each global under "to" adds one recipient, in the order getAllGlobals returns them.
			List<Global> recipients = fields.get("to").getAllGlobals();
			for (Global g : recipients) {
				this.addRecipient(new InternetAddress(g.getValue()));
			}
		}

		if (fields.containsKey("cc")) {
			List<Global> recipients = fields.get("cc").getAllGlobals();
			for (Global g : recipients) {
				this.addRecipientCc(new InternetAddress(g.getValue()));
			}
		}

		if (fields.containsKey("subject")) {
			this.setSubject(fields.get("subject").getValue().getValue());
		}

		if (fields.containsKey("documents")) {
			TreeMap<String, GlobalMap> documentMap = fields.get("documents").getGlobalMap();
			// The TreeSet orders the document keys as numbers, so "10" comes after "2", unlike the
			// String order of the TreeMap. Non-numeric keys are logged and dropped.
			Set<Integer> sortedSet = new TreeSet<>();
			for (String key : documentMap.keySet()) {
				try {
					sortedSet.add(Integer.valueOf(key));
				} catch (NumberFormatException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in documents");
				}
			}
			for (Integer key : sortedSet) {
				GlobalMap map1 = documentMap.get(key.toString());
				// Entries without a file name are skipped, so the document list can be shorter
				// than the key set.
				if (map1 == null || map1.getValue() == null || map1.getValue().getValue() == null)
					continue;
				// The signed timestamp stays 0 when the "signed" node is absent or not a number.
				long signedTimestamp = 0L;
				GlobalMap map2 = map1.getGlobalMap().get("signed");
				if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null) {
					try {
						signedTimestamp = Long.parseLong(map2.getValue().getValue());
					} catch (NumberFormatException e) {
						KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in signed");
					}
				}
				String fileName = map1.getValue().getValue();
				// Only names containing "UTF-8" are decoded, such as encoded words of the form
				// "=?UTF-8?Q?...?=". Other names are kept as stored.
				if (fileName.contains("UTF-8")) {
					try {
						fileName = MimeUtility.decodeText(fileName);
					} catch (UnsupportedEncodingException e) {
						KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in documents");
					}
				}
				this.addDocument(fileName, signedTimestamp);

				// GUID of message in XML-Attachment (begleitdatei.xml)
				if (Objects.equals(fileName, "begleitdatei.xml")) {
					// The guid sub-node is read only when the xkim header starts with the OneClick
					// or HDRG acknowledgement value.
					if (this.getXKIMHeader().startsWith(Service.OneClick.getValueForAcknowledgement(false)) || this.getXKIMHeader().startsWith(Service.HDRG.getValueForAcknowledgement(false))) {
						map2 = map1.getGlobalMap().get("guid");
						if (map2 != null && map2.getValue() != null && map2.getValue().getValue() != null) {
							this.setGUID(map2.getValue().getValue());
						}
					}
				}
			}
		}

		if (fields.containsKey("seen")) {
			try {
				this.setSeenTimestamp(Long.parseLong(fields.get("seen").getValue().getValue()));
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in seen");
			}
		}

		if (fields.containsKey("archived")) {
			try {
				this.setArchivedTimestamp(Long.parseLong(fields.get("archived").getValue().getValue()));
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in archived");
			}
		}

		if (fields.containsKey("deleted")) {
			try {
				this.setDeletedTimestamp(Long.parseLong(fields.get("deleted").getValue().getValue()));
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in deleted");
			}
		}

		if (fields.containsKey("quitt")) {
			GlobalMap quittGlobalMap = fields.get("quitt");
			// An empty quitt value skips the whole block, including its msgid.
			if (!quittGlobalMap.getValue().getValue().isEmpty()) {
				try {
					this.setQuittTimestamp(Long.parseLong(quittGlobalMap.getValue().getValue()));
					if (quittGlobalMap.getGlobalMap().containsKey("status")) {
						this.setQuittStatus(quittGlobalMap.getGlobalMap().get("status").getValue().getValue());
						if (quittGlobalMap.getGlobalMap().get("status").getGlobalMap().containsKey("txt")) {
							this.setQuittStatusTxt(quittGlobalMap.getGlobalMap().get("status").getGlobalMap().get("txt").getValue().getValue());
						}
					}
					if (quittGlobalMap.getGlobalMap().containsKey("errormsg")) {
						this.setQuittErrorMsg(quittGlobalMap.getGlobalMap().get("errormsg").getValue().getValue());
					}
				} catch (NumberFormatException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in quitt");
				}

				// The msgid lookup sits outside the try, so it runs even when the quitt timestamp
				// fails to parse. Only the first key in sorted order is kept, and a missing msgid
				// node is handled like an empty one.
				TreeMap<String, GlobalMap> msgIdMap = fields.get("quitt").getGlobalMap().getOrDefault("msgid", new GlobalMap()).getGlobalMap();
				if (!msgIdMap.isEmpty()) {
					this.setQuittMsgID(msgIdMap.firstKey());
				}
			}
		}

		if (fields.containsKey("deletedFrom")) {
			this.setDeletedFrom(fields.get("deletedFrom").getValue().getValue());
		}

		if (fields.containsKey("mdn")) {
			String value = fields.get("mdn").getValue().getValue().trim();
			// A blank mdn value is stored as -1, which tells it apart from an absent field. A
			// non-blank value that is not a number leaves the timestamp unset, but its msgid is
			// still read.
			if (value.isEmpty()) {
				this.setMdnTimestamp(-1L);
			} else {
				try {
					this.setMdnTimestamp(Long.parseLong(value));
				} catch (NumberFormatException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in mdn");
				}

				TreeMap<String, GlobalMap> msgIdMap = fields.get("mdn").getGlobalMap().getOrDefault("msgid", new GlobalMap()).getGlobalMap();
				if (!msgIdMap.isEmpty()) {
					this.setMdnMsgID(msgIdMap.firstKey());
				}
			}
		}

		if (fields.containsKey("miniProtocol")) {
			String value = fields.get("miniProtocol").getValue().getValue().trim();
			if (value.isEmpty()) {
				// Follows the same rules as mdn: blank gives -1, and the msgid is read only for a
				// non-blank value.
				this.setMiniProtocolTimestamp(-1L);
			} else {
				try {
					this.setMiniProtocolTimestamp(Long.parseLong(value));
				} catch (NumberFormatException e) {
					KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in miniProtocol");
				}

				TreeMap<String, GlobalMap> msgIdMap = fields.get("miniProtocol").getGlobalMap().getOrDefault("msgid", new GlobalMap()).getGlobalMap();
				if (!msgIdMap.isEmpty()) {
					this.setMiniProtocolMsgID(msgIdMap.firstKey());
				}
			}
		}

		if (fields.containsKey("msgid")) {
			TreeMap<String, GlobalMap> msgIdMap = fields.get("msgid").getGlobalMap();
			if (!msgIdMap.isEmpty()) {
				// The message ID is stored as a key of the msgid node, not as its value; the first
				// key in sorted order wins.
				this.setMsgID(msgIdMap.firstKey());
			}
		}

		if (fields.containsKey("inReplyTo")) {
			this.setInReplyTo(fields.get("inReplyTo").getValue().getValue());
		}

		if (fields.containsKey("originalMsgid")) {
			TreeMap<String, GlobalMap> msgIdMap = fields.get("originalMsgid").getGlobalMap();
			if (!msgIdMap.isEmpty()) {
				this.setOriginalMsgID(msgIdMap.firstKey());
			}
		}

		if (fields.containsKey("doctor")) {
			this.setDoctor(fields.get("doctor").getValue().getValue());
		}

		if (fields.containsKey("xserv")) {
			this.setServiceTypeString(fields.get("xserv").getValue().getValue());
		}

		if (fields.containsKey("replied")) {
			try {
				this.setRepliedTimestamp(Long.parseLong(fields.get("replied").getValue().getValue()));
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in replied");
			}
		}

		if (fields.containsKey("forwarded")) {
			try {
				this.setForwardedTimestamp(Long.parseLong(fields.get("forwarded").getValue().getValue()));
			} catch (NumberFormatException e) {
				KIM.logger.log(Level.WARNING, "Mail-ID " + databaseID + ": Fehlerhafter Datenbankeintrag vorhanden in forwarded");
			}
		}

		if (fields.containsKey("bsnr")) {
			this.setBsnr(fields.get("bsnr").getValue().getValue());
		}

		if (fields.containsKey("das")) {
			this.setDas(fields.get("das").getValue().getValue());
		}
	}

	/**
	 * Casts each TO and CC address to InternetAddress and appends it to the matching list. A null
	 * array is skipped, existing entries are kept, and duplicates are not filtered.
	 */
	public void addRecipients(Address[] to, Address[] cc) {
		if (to != null) {
			List<InternetAddress> tmp = new ArrayList<>(to.length);
			for (Address a : to) {
				tmp.add((InternetAddress) a);
			}
			this.getRecipients().addAll(tmp);
		}

		if (cc != null) {
			List<InternetAddress> tmp = new ArrayList<>(cc.length);
			for (Address a : cc) {
				tmp.add((InternetAddress) a);
			}
			this.getRecipientsCc().addAll(tmp);
		}
	}

	@Override
	public boolean isArchiveable() {
		final Service serviceType = this.getServiceType();

		if (serviceType.equals(Service.eNachricht)) {
			return true;
		}

		if (!serviceType.equals(Service.eArztbrief) && !serviceType.equals(Service.eNachricht) && !serviceType.equals(Service.AbwesenheitsNotiz) && !serviceType.equals(Service.Default)) {
			return false;
		}

		if (this.getDocumentCount() < 1)
			return false;
		if (this.getArchivedTimestamp() > 0)
			return false;
		if (Objects.equals(this.getSubject(), serviceType.getSubjectForMDN())) {
			return false;
		}

		for (Document document : this.getDocuments()) {
			// The name is lowercased and needs at least one character before the dot. For example,
			// "Brief.PDF", "a.jpeg" and "b.tiff" match, while "data.xml" does not.
			if (document.getFileName().toLowerCase().matches(".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?|doc[x]?|rtf|htm[l]?|mht[m]?|txt)$")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDeletable() {
		Service service = this.getServiceType();
		if (service.equals(Service.eNachricht))
			return true;
		if (service.equals(Service.eArztbrief))
			return true;
		if (service.equals(Service.eAU))
			return true;
		if (service.equals(Service.Undefiniert))
			return true;
		if (service.equals(Service.AbwesenheitsNotiz))
			return true;
		if (service.equals(Service.DaleUV))
			return true;
		if (service.equals(Service.Default))
			return true;
		if (service.equals(Service.OneClick)) {
			if (this.getQuittTimestamp() < 1 && (this.getXKIMHeader().startsWith(Service.OneClick.getValueForHeader(false)) || this.getXKIMHeader().startsWith(Service.OneClick.getValueForAcknowledgement(false))))
				return false;
			return true;
		}
		if (service.equals(Service.eEBBescheinigung))
			return true;
		if (service.equals(Service.eEBFehler))
			return true;
		if (service.equals(Service.eDMP)) {
			if (this.getQuittTimestamp() < 1 && (this.getXKIMHeader().startsWith(Service.eDMP.getValueForHeader(false)) || this.getXKIMHeader().startsWith(Service.eDMP.getValueForAcknowledgement(false))))
				return false;
			return true;
		}
		if (service.equals(Service.eHKS)) {
			if (this.getQuittTimestamp() < 1 && (this.getXKIMHeader().startsWith(Service.eHKS.getValueForHeader(false)) || this.getXKIMHeader().startsWith(Service.eHKS.getValueForAcknowledgement(false))))
				return false;
			return true;
		}

		if (service.equals(Service.eRezeptKommunikation)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isEncrypted() {
		return this.getSubject() != null && (this.getSubject().equals("Die Nachricht konnte nicht entschlüsselt werden") || this.getSubject().equals("Die Nachricht konnte nicht entschluesselt werden")
				|| this.getSubject().contains("Mail konnte nicht empfangen werden"));
	}

	@Override
	public byte[] retrieveDataForDocument(java.nio.file.Path path) {
		try {
			MimeMessage mimeMessage = this.getMimeMessage();
			if (mimeMessage.getContent() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					if (bp.getDisposition() != null && bp.getDisposition().startsWith("attachment")) {
						String fileName = bp.getFileName();
						if (fileName == null || fileName.isBlank()) {
							fileName = "Anhang_" + this.getID() + "_" + i;
						} else {
							try {
								fileName = MimeUtility.decodeText(fileName);
							} catch (UnsupportedEncodingException e) {
								KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang " + fileName, e);
							}
						}
						if (bp.getContentType() != null && FilenameUtils.getExtension(fileName).isBlank()) {
							try {
								MimeType mimeType = MimeTypes.getDefaultMimeTypes().forName(bp.getContentType().split(";")[0]);
								if (mimeType != null) {
									String fileExtension = mimeType.getExtension();
									if (fileExtension != null && !fileExtension.isBlank()) {
										fileName = fileName + fileExtension;
									}
								}
							} catch (MimeTypeException e) {
								KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang " + fileName, e);
							}
						}

						if (fileName.equalsIgnoreCase(path.getFileName().toString())) {
							// getSize only sets the starting buffer size. writeTo writes the
							// decoded content of the part.
							ByteArrayOutputStream baos = new ByteArrayOutputStream(bp.getSize());
							bp.getDataHandler().writeTo(baos);
							return baos.toByteArray();
						}
					}
				}
			}
		} catch (MessagingException | IOException e) {
			KIM.logger.log(Level.WARNING, "Fehler beim Mailanhang " + path, e);
		}

		return null;
	}

	public String getMimeMessagePath() {
		return msgpath;
	}

	/**
	 * Reads the .eml file again on every call, using a session with empty properties. The
	 * MimeMessage constructor parses the stream, so closing the file afterwards leaves the message
	 * usable.
	 */
	public MimeMessage getMimeMessage() throws IOException, MessagingException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(msgpath);
			return new MimeMessage(Session.getInstance(new Properties()), fis);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
	}
}
