/*
 * Stores one mail message in an M database through an EVAConnector and writes the raw MIME message
 * to disk. The single static method first builds a Globals tree under ^MAIL(destFolder, id) from
 * the MessageBean's metadata. It checks whether that node already existed, sets the globals, and
 * then writes the MIME file. It then runs follow-up M commands: raising the folder's mail counter,
 * indexing the message ID, queueing notifications, logging and saving XML attachments. If an
 * IOException or MessagingException escapes that later phase, the ^MAIL node is killed and the
 * error is rethrown wrapped.
 */
package de.dalredor.EVAClient.kvconnect.net;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Has no fields; all state comes in through the arguments of store.
 */
public class MConnector {

	/**
	 * Folders "SENT" and "INBX" get extra handling; any other folder gets only the common globals
	 * and the MIME file. The bean's string getters must not return null, because isEmpty or
	 * startsWith is called on them directly.
	 */
	public static void store(EVAConnector connector, String uci, String user,
			MimeMessage mimeMessage, MessageBean bean, String destFolder)
					throws RemoteException, MumpsExecuteException, IOException, MessagingException {

		// The ID becomes the second subscript of the ^MAIL node, so a negative ID is rejected
		// before anything is written.
		if (bean.getID() < 0) {
			throw new MumpsExecuteException("Die Nachricht hat ungültige EVA-Mail-ID, Daten werden nicht gespeichert");
		}

		String sBeanID = String.valueOf(bean.getID());
		Service service = bean.getServiceType();
		String xKVC = bean.getXKVCHeader();

		// For destFolder "SENT" and ID 42 the root is ^MAIL("SENT",42), the same node that
		// existsNode checks and killGlobal removes.
		Globals globals = new Globals("MAIL", new String[] { destFolder,
			sBeanID });

		if (!xKVC.isEmpty()) {
			globals.addGlobal("xkvc").setValue(xKVC);
		}

		if (destFolder.equals("SENT")) {

			// Sent mail stores the sent time in the unsubscripted entry and the creation time
			// under "date"; inbox mail below stores the delivered and sent times instead.
			globals.addGlobal().setValue(String.valueOf(bean.getSentTimestamp()));
			globals.addGlobal("date").setValue(String.valueOf(bean.getCreatedTimestamp()));
			// "mdn" is "0" for these four services or when the message carries a
			// Disposition-Notification-To header, and empty otherwise.
			if (service.equals(Service.OneClick) || service.equals(Service.DaleUV)
					|| service.equals(Service.eDMP) || service.equals(Service.eHKS)
					|| service.equals(Service.FEK)
					|| mimeMessage.getHeader("Disposition-Notification-To", null) != null) {
				globals.addGlobal("mdn").setValue("0");
			} else {
				globals.addGlobal("mdn").setValue("");
			}
			// Written only when the OneClick quitt timestamp is 0, so the stored value is always
			// "0".
			if (service.equals(Service.OneClick) && bean.getQuittTimestamp() == 0) {
				globals.addGlobal("quitt").setValue(String.valueOf(bean.getQuittTimestamp()));
			}
		} else {

			globals.addGlobal().setValue(String.valueOf(bean.getDeliveredTimestamp()));
			globals.addGlobal("date").setValue(String.valueOf(bean.getSentTimestamp()));
			// An inbox message whose X-KVC header equals the service's acknowledgement value gets
			// an empty "quitt" entry.
			if (xKVC.equals(service.getValueForAcknowledgement())) {
				globals.addGlobal("quitt").setValue("");
			}
		}

		globals.addGlobal("type").setValue(String.valueOf(service.getIdentifier()));
		globals.addGlobal("from").setValue(bean.getSender().toUnicodeString());

		List<InternetAddress> adresses = bean.getRecipients();
		// Recipients are numbered from 1: the first address goes under ("to","1").
		for (int i = 1; i <= adresses.size(); i++) {
			globals.addGlobal("to", String.valueOf(i)).setValue(adresses.get(i - 1).toUnicodeString());
		}

		globals.addGlobal("subject").setValue(bean.getSubject());

		List<AbstractBean.Document> documents = bean.getDocuments();
		int i = 0;
		// Documents are also numbered from 1; the "signed" child appears only for a positive
		// signing timestamp.
		for (AbstractBean.Document doc : documents) {
			i++;
			String filename = doc.getFileName();
			long signedTimestamp = doc.getSignedTimestamp();
			globals.addGlobal("documents", String.valueOf(i)).setValue(filename);
			if (signedTimestamp > 0) {
				globals.addGlobal("documents", String.valueOf(i), "signed").
						setValue(String.valueOf(signedTimestamp));
			}
		}

		String inReplyTo = bean.getInReplyTo();

		if (!inReplyTo.isEmpty()) {
			globals.addGlobal("inReplyTo").setValue(inReplyTo);
		}

		String doctor = bean.getDoctor();

		if (!doctor.isEmpty()) {
			globals.addGlobal("doctor").setValue(doctor);
		}

		String bsnr = bean.getBsnr();

		if (!bsnr.isEmpty()) {
			globals.addGlobal("bsnr").setValue(bsnr);
		}

		String ekd = bean.getEkd();

		if (!ekd.isEmpty()) {
			globals.addGlobal("ekd").setValue(ekd);
		}

		String ref = bean.getReferenceString();

		if (!ref.isEmpty()) {
			globals.addGlobal("ref").setValue(ref);
		}

		String serviceTypeString = bean.getServiceTypeString();
		if (serviceTypeString.startsWith("eDMP")) {
			globals.addGlobal("xserv").setValue(serviceTypeString);
		}

		// A negative value means no patient ID; 0 is stored.
		long pnr = bean.getOptionalPatientID();

		if (pnr >= 0) {
			globals.addGlobal("pnr").setValue(String.valueOf(pnr));
		}

		globals.addGlobal("user").setValue(user);

		String msgID = bean.getMsgID();

		if (!msgID.isEmpty()) {
			// The message ID itself is the subscript, with an empty value.
			globals.addGlobal("msgid", msgID).setValue("");
		}

		// Checked before setGlobals so that the folder counter below is raised only for a new
		// node; storing the same ID again does not count it twice.
		boolean globalsExists = connector.existsNode(uci, "^MAIL(\"" + destFolder + "\"," + sBeanID + ")");

		connector.setGlobals(uci, globals);

		BufferedOutputStream bos = null;

		try {

			File storeLocation = new File(bean.getMimeMessagePath());
			// Missing parent directories are created before the MIME file is opened.
			storeLocation.getParentFile().mkdirs();
			bos = new BufferedOutputStream(new FileOutputStream(storeLocation));
			mimeMessage.writeTo(bos);
			bos.close();

			if (!globalsExists) {

				String cmd = "W $$MAILNUM^KVCONNER(\"" + uci +
						"\",\"" + destFolder + "\",1)";
				String retVal = connector.executeCommand(uci, cmd);
				// The reply is expected as "0 " plus the new count, e.g. "0 17" logs count 17.
				// Under 3 characters counts as a failed call, and any other prefix is logged with
				// the text after the first two characters.
				if (retVal.length() < 3) {
					KVConnect.logger.log(Level.WARNING, "Fehler beim Ausführen der Datenbankfunktion " + cmd);
				} else if (!retVal.startsWith("0 ")) {
					KVConnect.logger.log(Level.WARNING, "Fehler beim Setzen des Mailzählers im Ordner " + destFolder + ": " + retVal.substring(2, retVal.length()));
				} else {
					KVConnect.logger.log(Level.FINE, "Der Mailzähler im Ordner " + destFolder + " wurde um 1 erhöht auf " + retVal.substring(2));
				}
			}

			if (!msgID.isEmpty()) {

				// quotes inside an M string literal are escaped by doubling them
				connector.executeCommand(uci, "S ^MAILI(\"MSGID\",\"" + msgID.replace("\"", "\"\"") + "\",\"" + destFolder + "\")=" + sBeanID);
			}

			if (destFolder.equals("SENT")) {
				if (service.equals(Service.DaleUV) || service.equals(Service.eDMP) ||
						service.equals(Service.eHKS) || service.equals(Service.FEK)) {

					// Queues ^MAILQ("NOTIFY", serviceIdentifier, id) for the four services that
					// need a follow-up.
					String cmd = "S ^MAILQ(\"NOTIFY\"," + service.getIdentifier() +
							"," + sBeanID + ")=\"\"";

					connector.executeCommand(uci, cmd);

					// only the first XML document is stored as payload file
					for (AbstractBean.Document doc : documents) {

						String filename = doc.getFileName();

						// Matches ".xml" case-sensitively, unlike the inbox branch, which
						// lowercases the name first.
						if (filename.endsWith(".xml")) {

							String logTxt = "Nachricht ID " + msgID + ", Mail-ID " + sBeanID;
							KVConnect.logger.log(Level.FINE, logTxt + ": Die Nutzdatendatei wird gespeichert");
							try {
								bos = new BufferedOutputStream(new FileOutputStream(bean.getBeanFileLocation() +
										File.separator + filename));

								bos.write(doc.getData());

							} catch (IOException e) {
								KVConnect.logger.log(Level.WARNING, logTxt + ": Fehler beim Mailanhang", e);
							} finally {
								bos.close();
							}
							break;
						}
					}
				}

				String msg = "Die Nachricht wurde gesendet an " + bean.getFirstRecipientString();
				// Double quotes are stripped from the text because it is placed inside an M string
				// literal; one D command runs both the log entry and TGABLAGE.
				String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + sBeanID +
						"," + service.getIdentifier() + ",\"" + msg.replaceAll("\"", "") +
						"\"),TGABLAGE^KVCONNEP(\"" + uci + "\"," + sBeanID + ")";
				connector.executeCommand(uci, cmd);

			} else if (destFolder.equals("INBX")) {

				String msg = "Eine Nachricht wurde empfangen von " + bean.getSenderString();
				String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + sBeanID +
						"," + service.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
				connector.executeCommand(uci, cmd);

				// A seen timestamp below 1 puts the message into the unseen index of the inbox.
				if (bean.getSeenTimestamp() < 1) {
					connector.executeCommand(uci, "S ^MAILI(\"UNSEEN\",\"INBX\"," + sBeanID + ")=\"\"");
				}

				if (xKVC.equals(service.getValueForAcknowledgement())) {

					String logTxt = "Nachricht ID " + msgID + ", Mail-ID " + sBeanID;
					KVConnect.logger.log(Level.FINE, logTxt + ": Die Quittungsdatei wird gespeichert");
					try {
						// The EXEC queue entry is set before the attachment is looked for, so it
						// stays even when no XML part is found.
						cmd = "S ^MAILQ(\"EXEC\"," + sBeanID + ")=\"\"";
						connector.executeCommand(uci, cmd);
						if (mimeMessage.getContent() instanceof MimeMultipart) {
							MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();

							int bodyPartCount = mp.getCount();

							boolean hasQuittung = false;

							// Parts without a file name are skipped; the first one whose decoded
							// name ends in ".xml" in any letter case is saved, and the loop stops.
							for (int j = 0; j < bodyPartCount; j++) {

								BodyPart bp = mp.getBodyPart(j);

								String filename = bp.getFileName();

								if (filename == null) {

									continue;
								}

								try {

									// On an unsupported encoding the raw, undecoded name is kept.
									filename = MimeUtility.decodeText(filename);

								} catch (UnsupportedEncodingException e) {

									KVConnect.logger.log(Level.WARNING, "", e);
								}

								if (filename.toLowerCase().endsWith(".xml")) {

									// strip any directory parts of the received attachment name
									bos = new BufferedOutputStream(new FileOutputStream(bean.getBeanFileLocation() +
											File.separator + new File(filename).getName()));

									bp.getDataHandler().writeTo(bos);
									bos.close();

									hasQuittung = true;

									KVConnect.logger.log(Level.INFO, logTxt +
											": Die Quittungsdatei " + filename + " wurde im Posteingang gespeichert");

									break;
								}
							}

							if (!hasQuittung) {
								// This exception and other attachment errors are caught just below
								// and only logged, so a missing acknowledgement file does not
								// abort the store.
								throw new MessagingException("Eine XML-Quittungsdatei ist nicht vorhanden");
							}

						} else {
							throw new MessagingException("Die Mail hat einen ungültigen Inhalt");
						}

					} catch (IndexOutOfBoundsException | MessagingException | IOException e) {

						KVConnect.logger.log(Level.WARNING, logTxt + ": Fehler beim Mailanhang", e);
					} finally {
						try {
							bos.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (IOException e) {

			// The ^MAIL node set earlier is removed before rethrowing; counter and index entries
			// already written by the commands above are not touched here.
			connector.killGlobal(uci, "^MAIL", new String[] { destFolder, sBeanID });
			throw new IOException("Die Nachricht mit der Mail-ID " + sBeanID +
					" konnte nicht gespeichert werden", e);

		} catch (MessagingException e) {

			connector.killGlobal(uci, "^MAIL", new String[] { destFolder, sBeanID });
			throw new MessagingException("Die Nachricht mit der Mail-ID " + sBeanID +
					" konnte nicht gespeichert werden", e);
		} finally {
			// Closes whichever stream bos last referred to; errors while closing are ignored so
			// the original exception, if any, propagates.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
