/*
 * Sends a batch of service beans as SMTP mail from a background Swing worker and records each sent
 * message in the EVA database. doInBackground checks the connector, UCI and session, then reads
 * the MDN and sender-name settings from the database. It opens one transport for the whole batch
 * and builds one multipart MIME message per bean, with attachments and part descriptions chosen by
 * service type. It sends each message, stores it and collects the bean's ID. After the loop, on
 * normal exit and on a thrown error alike, the collected IDs are removed from the outbox and
 * announced to listeners. Progress, status text and the final result reach the UI only through
 * property change events, with done() firing "RESULT".
 */
package de.dalredor.EVAClient.kvconnect.ui.work;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.ServiceBean;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAClient.kvconnect.net.MConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.SwingWorker;

/**
 * The worker's result is the string produced by the last database step, and it publishes no
 * chunks. Progress goes out as custom "PROGRESS", "PUBLISH" and "notification" property events
 * rather than through setProgress.
 */
public class SendMessageWorker extends SwingWorker<String, Void> {
	
	/**
	 * Every database command runs through this connector, and the uci below is passed with each
	 * command.
	 */
	private final EVAConnector evaConnector;
	private final String uci;
	private final Session session;
	private final List<ServiceBean> serviceBeans;
	/**
	 * Both listeners are attached to the transport only while it is in use; they are removed after
	 * the batch on both exit paths.
	 */
	private final ConnectionListener connectionListener;
	private final TransportListener transportListener;
	
	/**
	 * The property change listener is registered here, before execute can run, so it receives the
	 * first "PROGRESS" 0 event and the "RESULT" event fired from done().
	 */
	public SendMessageWorker(final EVAConnector evaConnector, final String uci, final Session session,
			final List<ServiceBean> serviceBeans, final PropertyChangeListener propertyChangeListener,
			final ConnectionListener connectionListener, final TransportListener transportListener) {
		super();
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.session = session;
		this.serviceBeans = serviceBeans;
		this.connectionListener = connectionListener;
		this.transportListener = transportListener;
		addPropertyChangeListener(propertyChangeListener);
	}
	
	@Override
	protected String doInBackground() throws Exception {

		KVConnect.logger.log(Level.FINE, "Starte " + getClass().getSimpleName());
		
		// These checks run before any database or network call, so a missing prerequisite fails
		// the task without side effects.
		if(evaConnector == null || evaConnector.getEVADirect() == null) {
			throw new RemoteException("Die Nachrichten können nicht gesendet werden,\nes besteht keine Verbindung zur EVA Datenbank");
		}
		
		if(uci == null || uci.isEmpty()) {
			throw new RemoteException("Die Nachrichten können nicht gesendet werden,\n es ist kein UCI gesetzt");
		}
		
		if(session == null) {
			throw new RemoteException("Die Nachrichten können nicht gesendet werden,\nes ist kein Benutzer angemeldet");
		}

		// Declared outside the try so they can be used later; each catch rethrows, so they are
		// always assigned once the try is left.
		boolean suppressArztbriefMDN;
		boolean suppressNachrichtMDN;
		String personal;
		
		try {
			
			final String MDNArztbriefRequestCommand = "W $G(^PRM(\"KVCONNECT\",\"MDN\",\"EABR\",\"REQUEST\"))";
			// A blank or whitespace-only setting suppresses the read-receipt request for
			// eArztbrief messages; any non-blank value requests it.
			suppressArztbriefMDN = evaConnector.executeCommandWithoutStringTranslation(uci, MDNArztbriefRequestCommand).trim().isEmpty();
			final String MDNNachrichtRequestCommand = "W $G(^PRM(\"KVCONNECT\",\"MDN\",\"ENR\",\"REQUEST\"))";
			suppressNachrichtMDN = evaConnector.executeCommandWithoutStringTranslation(uci, MDNNachrichtRequestCommand).trim().isEmpty();
			final String PERSONALCommand = "W $G(^PRM(\"KVCONNECT\",\"PERSONAL\"))";
			// The sender's display name, which is used only in the From address built below.
			personal = evaConnector.executeCommand(uci, PERSONALCommand).trim();
			
		}
		catch (MumpsExecuteException e1) {
			// Replaces the database exception with one carrying a user-facing message for the UI.
			throw new MumpsExecuteException("Die Nachrichten können nicht gesendet werden,\nFehler beim Datenbankzugriff");
		}
		catch (RemoteException e1) {
			throw new RemoteException("Die Nachrichten können nicht gesendet werden,\nFehler beim Datenbankzugriff");
		}
		
		final String user = session.getProperty("mail.user"); 
		final InternetAddress sender;
		final InternetAddress senderForMdn;
		
		try {
			// The From address carries the display name; the MDN address below omits it and is
			// used only as the Disposition-Notification-To value. Both are the mail user plus a
			// fixed domain.
			sender = new InternetAddress(user.concat("@kv-safenet.de"), personal);
			senderForMdn = new InternetAddress(user.concat("@kv-safenet.de"));
		} catch (UnsupportedEncodingException e1) {
			// The constructor with a personal name throws UnsupportedEncodingException when the
			// name cannot be encoded.
			throw new IOException("Die Nachrichten können nicht gesendet werden,\nes die Absenderadresse ist ungültig", e1);
		}

		final String smtpURL = String.format("%s://%s@%s:%s", session.getProperty("mail.transport.protocol"), session.getProperty("mail.user"), session.getProperty("mail.host"), session.getProperty("mail.smtp.port"));
		final boolean debugMode = KVConnect.isDebugMode();
		session.setDebug(debugMode);
		
		// One server timestamp is shared by every message in this batch, including the time
		// stamped into DaleUV subjects. Both are fetched before the connection is opened, so a
		// failure here leaves no open transport behind.
		final Date sentDate = evaConnector.getServerTime();
		final String evaRandomID = KVConnect.evaClient.getEvaRandomID();
		Transport transport;
		
		try {

			String msgTxt = smtpURL + " wird verbunden";
			KVConnect.logger.log(Level.INFO, msgTxt);
			// The listeners are added before connect so they also receive the open event.
			transport = session.getTransport();
			transport.addConnectionListener(connectionListener);
			transport.addTransportListener(transportListener);
			transport.connect();

		} catch (final MessagingException e) {
			// The MessagingException is rethrown with its cause, so done() can log the underlying
			// connection error.
			throw new MessagingException("Die Nachrichten können nicht gesendet werden,\ndie Verbindung zu "  + smtpURL + " konnte nicht hergestellt werden", e);
		}
		
		// Used only to stamp DaleUV subjects; it is local, so no other thread touches this
		// formatter.
		final SimpleDateFormat sdfSentTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// Comma-separated IDs of beans that were sent and stored; only these are later removed
		// from the outbox.
		final StringBuilder sendedBeanIDs = new StringBuilder();
		// Stays "1" unless an LDTBefund send or the final outbox removal overwrites it.
		String result = "1";

		try {
			
			int num = 0;
			final int numToSend = serviceBeans.size();
			// Later progress values are num * 100 / numToSend; with 3 beans these are 33, 66 and
			// 100. A skipped bean fires no progress event.
			firePropertyChange("PROGRESS", null, num);
			
			for(ServiceBean beanToSend : serviceBeans) {
				
				// Reset for each bean, so an LDTBefund "0" survives only when it comes from the
				// last bean reaching that path and no outbox removal overwrites it afterwards.
				result = "1";

				num++;
				firePropertyChange("PUBLISH", null, "Nachricht " + num + "/" + numToSend);
				
				final long beanID = beanToSend.getID();
				
				final String msgTxt = "Senden der Nachricht mit der Mail-ID " + beanID;
				KVConnect.logger.log(Level.INFO, msgTxt);
				firePropertyChange("notification", 2, msgTxt);
				
				// A new map per bean keeps the types added by one service case from carrying over
				// to the next bean.
				final MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
				
				final List<AbstractBean.Document> documents = beanToSend.getDocuments();
				
				final Service serviceType = beanToSend.getServiceType();
								
				
				final SMTPMessage mimeMessage = new SMTPMessage(session);

				final MimeMultipart multiPart = new MimeMultipart();

				// An empty teaser produces no text part. The overridden updateHeaders sets 8bit
				// after JavaMail has computed its own transfer encoding, which would otherwise
				// replace it.
				final String teaser = new String(beanToSend.getTeaser().getBytes());
				if (!teaser.isEmpty()) {
					final MimeBodyPart bodyPart = new MimeBodyPart() {
						@Override
						protected void updateHeaders() throws MessagingException {
							super.updateHeaders();
							setHeader("Content-Transfer-Encoding", "8bit");
						}
					};
					bodyPart.setContent(teaser, "text/plain; charset=utf-8");
					multiPart.addBodyPart(bodyPart);
				}

				// Announces 8-bit content to the SMTP server, matching the forced 8bit encoding of
				// the teaser part.
				mimeMessage.setMailExtension("BODY=8BITMIME");
				
				mimeMessage.setHeader("X-KVC-Dienstkennung", beanToSend.getXKVCHeader());
				mimeMessage.setHeader("X-KVC-Sendersystem", "EVA;V" + KVConnect.evaClient.getVersion());
				mimeMessage.setHeader("X-EVA-Mail-ID", String.valueOf(beanID));
				mimeMessage.setFrom(sender);
				mimeMessage.setSentDate(sentDate);
				mimeMessage.setSubject(beanToSend.getSubject());
				
				try {
					// If no address is added, getRecipients returns null and the bean is skipped;
					// an address that fails to add also skips it. Either way the bean stays in the
					// outbox.
					for(InternetAddress address : beanToSend.getRecipients()) {
						mimeMessage.addRecipient(MimeMessage.RecipientType.TO, address);
					}
					if(mimeMessage.getRecipients(Message.RecipientType.TO) == null) {
						KVConnect.logger.log(Level.WARNING, "Die Nachricht mit der Mail-ID " + beanID + " wird nicht gesendet, kein gültiger Empfänger");
						continue;
					}
				} catch (MessagingException e) {
					KVConnect.logger.log(Level.WARNING, "Die Nachricht mit der Mail-ID " + beanID + " wird nicht gesendet, kein gültiger Empfänger", e);
					continue;
				}

				// Each case adds its attachments, each forced to base64, with the descriptions
				// that identify their role. The default case's continue moves to the next bean,
				// not out of the switch.
				switch (serviceType) {
					case OneClick:
						// Maps .xml files to application/xml, so the FileDataSource reports that
						// content type for the part.
						mimetypesFileTypeMap.addMimeTypes("application/xml xml");
						for(AbstractBean.Document document : documents) {
							final FileDataSource fileDataSource = new FileDataSource(document.getPath());
							fileDataSource.setFileTypeMap(mimetypesFileTypeMap);
							final MimeBodyPart bodyPart = new MimeBodyPart() {
								@Override
								protected void updateHeaders() throws MessagingException {
									super.updateHeaders();
									setHeader("Content-Transfer-Encoding", "base64");
								}
							};
							bodyPart.setDataHandler(new DataHandler(fileDataSource));
							bodyPart.setFileName(fileDataSource.getName());
							multiPart.addBodyPart(bodyPart);
						}
						break;

					case QSPB:
						mimetypesFileTypeMap.addMimeTypes("application/xml xml");
						for(AbstractBean.Document document : documents) {
							final FileDataSource fileDataSource = new FileDataSource(document.getPath());
							fileDataSource.setFileTypeMap(mimetypesFileTypeMap);
							final MimeBodyPart bodyPart = new MimeBodyPart() {
								@Override
								protected void updateHeaders() throws MessagingException {
									super.updateHeaders();
									setHeader("Content-Transfer-Encoding", "base64");
								}
							};
							bodyPart.setDataHandler(new DataHandler(fileDataSource));
							bodyPart.setFileName(fileDataSource.getName());
							bodyPart.setDescription("QSPB-Lieferung_PB");
							multiPart.addBodyPart(bodyPart);
						}
						break;

					case eArztbrief:

						mimetypesFileTypeMap.addMimeTypes("application/xml xml");
						mimetypesFileTypeMap.addMimeTypes("application/pdf pdf");

						// Adds the MDN request only when the database setting was non-blank.
						if(!suppressArztbriefMDN) {
							KVConnect.logger.log(Level.INFO, "Für den eArztbrief mit der Mail-ID " + beanID + " wird eine MDN angefordert");
							mimeMessage.setHeader("Disposition-Notification-To", senderForMdn.toString());
						}

						int i = 0;
						for(AbstractBean.Document document : documents) {
							final String filename = document.getFileName().toLowerCase();
							final FileDataSource fileDataSource = new FileDataSource(document.getPath());
							fileDataSource.setFileTypeMap(mimetypesFileTypeMap);
							final MimeBodyPart bodyPart = new MimeBodyPart() {
								@Override
								protected void updateHeaders() throws MessagingException {
									super.updateHeaders();
									setHeader("Content-Transfer-Encoding", "base64");
								}
							};
							bodyPart.setDataHandler(new DataHandler(fileDataSource));
							bodyPart.setFileName(fileDataSource.getName());
							// Descriptions depend on position: index 0 ending in .xml is
							// "eAB-XML", and index 1 ending in .pdf is signed or unsigned by its
							// signed timestamp. Every other document gets a numbered name; the
							// third document (i = 2) becomes "eAB-Anhang-01".
							if(i == 0 && filename.endsWith(".xml")) {
								bodyPart.setDescription("eAB-XML");
							}
							else if(i == 1 && filename.endsWith(".pdf")) {
								bodyPart.setDescription(document.getSignedTimestamp() > 0 ? "eAB-PDF-signed" : "eAB-PDF-unsigned");
							}
							else {
								bodyPart.setDescription(String.format("eAB-Anhang-%02d", (i-1)));
							}
							multiPart.addBodyPart(bodyPart);
							i++;
						}
						break;

					case LDTBefund:
						// No attachments are added, so the message carries only the teaser part,
						// if there is one.
						break;

					case DaleUV:
						mimetypesFileTypeMap.addMimeTypes("text/plain auf");
						mimetypesFileTypeMap.addMimeTypes("text/xml xml");
						// A subject like "ABC|x" keeps the text before the first "|" and gets the
						// sent time appended in dd.MM.yyyy HH:mm:ss. The bean's subject is updated
						// too, so the stored MessageBean carries the new subject.
						if(beanToSend.getSubject().contains("|")) {
							final String subject = beanToSend.getSubject().split("\\|")[0] + "|" +  sdfSentTime.format(sentDate);
							beanToSend.setSubject(subject);
							mimeMessage.setSubject(subject);
						}
						for(AbstractBean.Document document : documents) {
							final String filename = document.getFileName().toLowerCase();
							MimeBodyPart bodyPart = null;
							// Only .auf and .xml files become parts; any other document in the
							// bean is left out of the message.
							if(filename.endsWith(".auf")) {
								bodyPart = new MimeBodyPart() {
									@Override
									protected void updateHeaders() throws MessagingException {
										super.updateHeaders();
										setHeader("Content-Transfer-Encoding", "base64");
									}
								};
								bodyPart.setDescription("DALE-UV-Auftragsdatei");
							}
							else if(filename.endsWith(".xml")) {
								bodyPart = new MimeBodyPart() {
									@Override
									protected void updateHeaders() throws MessagingException {
										super.updateHeaders();
										setHeader("Content-Transfer-Encoding", "base64");
									}
								};
								bodyPart.setDescription("DALE-UV-Nutzdaten");
							}
							if(bodyPart != null) {
								final FileDataSource fileDataSource = new FileDataSource(document.getPath());
								fileDataSource.setFileTypeMap(mimetypesFileTypeMap);
								bodyPart.setDataHandler(new DataHandler(fileDataSource));
								bodyPart.setFileName(fileDataSource.getName());
								multiPart.addBodyPart(bodyPart);
							}
						}
						break;

					case FEK:
					case eHKS:
						// Maps .idx to application/xml; .zip.xkm files get whatever type the
						// default map gives them, and other files are skipped.
						mimetypesFileTypeMap.addMimeTypes("application/xml idx");
						for(AbstractBean.Document document : documents) {
							final String filename = document.getFileName().toLowerCase();
							MimeBodyPart bodyPart = null;
							if(filename.endsWith(".idx")) {
								bodyPart = new MimeBodyPart() {
									@Override
									protected void updateHeaders() throws MessagingException {
										super.updateHeaders();
										setHeader("Content-Transfer-Encoding", "base64");
									}
								};
								bodyPart.setDescription("abD-Begleitdatei");
							}
							else if(filename.endsWith(".zip.xkm")) {
								bodyPart = new MimeBodyPart() {
									@Override
									protected void updateHeaders() throws MessagingException {
										super.updateHeaders();
										setHeader("Content-Transfer-Encoding", "base64");
									}
								};
								bodyPart.setDescription("abD-Archiv");
							}
							if(bodyPart != null) {
								final FileDataSource fileDataSource = new FileDataSource(document.getPath());
								fileDataSource.setFileTypeMap(mimetypesFileTypeMap);
								bodyPart.setDataHandler(new DataHandler(fileDataSource));
								bodyPart.setFileName(fileDataSource.getName());
								multiPart.addBodyPart(bodyPart);
							}
						}
						break;
					case eDMP:
						// Same selection as FEK and eHKS, with eDMP-specific part descriptions.
						mimetypesFileTypeMap.addMimeTypes("application/xml idx");
						for(AbstractBean.Document document : documents) {
							final String filename = document.getFileName().toLowerCase();
							MimeBodyPart bodyPart = null;
							if(filename.endsWith(".idx")) {
								bodyPart = new MimeBodyPart() {
									@Override
									protected void updateHeaders() throws MessagingException {
										super.updateHeaders();
										setHeader("Content-Transfer-Encoding", "base64");
									}
								};
								bodyPart.setDescription("eDMP-Begleitdatei");
							}
							else if(filename.endsWith(".zip.xkm")) {
								bodyPart = new MimeBodyPart() {
									@Override
									protected void updateHeaders() throws MessagingException {
										super.updateHeaders();
										setHeader("Content-Transfer-Encoding", "base64");
									}
								};
								bodyPart.setDescription("eDMP-Archiv");
							}
							if(bodyPart != null) {
								final FileDataSource fileDataSource = new FileDataSource(document.getPath());
								fileDataSource.setFileTypeMap(mimetypesFileTypeMap);
								bodyPart.setDataHandler(new DataHandler(fileDataSource));
								bodyPart.setFileName(fileDataSource.getName());
								multiPart.addBodyPart(bodyPart);
							}
						}
						break;

					case eNachricht:
						// eNachricht adds no attachments, only the optional MDN request on top of
						// the teaser part.
						if(!suppressNachrichtMDN) {
							KVConnect.logger.log(Level.INFO, "Für die eNachricht mit der Mail-ID " + beanID + " wird eine MDN angefordert");
							mimeMessage.setHeader("Disposition-Notification-To", senderForMdn.toString());
						}
						

						break;

					default: {
						KVConnect.logger.log(Level.WARNING, "Die Nachricht wird nicht gesendet, der Servicetyp " + serviceType + " wird nicht unterstüzt");
						continue;
					}
				}

				mimeMessage.setContent(multiPart);
				
				// Cancellation is checked once per bean, after building and before sending. break
				// goes to the normal cleanup, so beans already sent are still removed from the
				// outbox.
				if(isCancelled()) {
					break;
				}
				
				// saveChanges updates the headers, including Message-ID, so the IDs read after
				// sending match the message that was sent.
				mimeMessage.saveChanges();
				
				try {
					transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
				}
				catch (SendFailedException e) {
					

					// A failed send skips only this bean. The logged text is the last SMTP server
					// response, with "501 Invalid mail address" replaced by a German message; when
					// the transport is not an SMTPTransport, the response stays null.
					String lastServerResponse = null;
					String errTxt = e.getLocalizedMessage();
					if (transport instanceof SMTPTransport smtpTransport) {
						lastServerResponse = smtpTransport.getLastServerResponse();
					}
					if (Objects.equals(lastServerResponse, "501 Invalid mail address")) {
						errTxt = "501 Der Empfänger ist unbekannt";
					} else {
						errTxt = lastServerResponse;
					}

					KVConnect.logger.log(Level.WARNING, "Die Nachricht mit der Mail-ID " + beanID + " wurde nicht gesendet: " + errTxt, e);

					continue;
				}

				// An LDTBefund send is only logged in the database and sets result "0". It is
				// neither stored nor added to sendedBeanIDs, so outbox removal does not cover it.
				if (serviceType.equals(Service.LDTBefund)) {

					final String recipients = Arrays.toString(mimeMessage.getRecipients(MimeMessage.RecipientType.TO));
					KVConnect.logger.log(Level.INFO, "Die Nachricht mit der Mail-ID " + beanID + " (Message-ID " + mimeMessage.getMessageID() + ") wurde gesendet an " + recipients);
					final String msg = "Die Nachricht wurde gesendet an " + recipients;
					// Double quotes are removed from the message so they cannot end the quoted
					// string inside the database command.
					String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + beanID + "," + serviceType.getIdentifier() + ",\"" + msg.replaceAll("\"", "") + "\")";
					evaConnector.executeCommand(uci, cmd);
					result = "0";
					
					firePropertyChange("PROGRESS", null, num * 100 / numToSend);
					firePropertyChange("notification", 2, "");
					
					continue;
				}
									
				// Only QSPB delivery messages get their Message-ID written back to the database.
				if(serviceType.equals(Service.QSPB) && beanToSend.getXKVCHeader().startsWith("QSPB;Lieferung")) {
					evaConnector.executeCommand(uci, "D SetMessageID^QSPBVERW(\"" + uci + "\"," + beanID + ",\"" + mimeMessage.getMessageID() + "\")");
				}

				// Both the constructor and setSentTimestamp use the batch-wide sentDate, so every
				// message in one run shares the same sent time.
				final MessageBean messageBean = new MessageBean(uci, beanID, serviceType, sentDate.getTime());
				messageBean.setXKVCHeader(beanToSend.getXKVCHeader());
				messageBean.addRecipients(mimeMessage.getRecipients(MimeMessage.RecipientType.TO), null);
				messageBean.setMsgID(mimeMessage.getMessageID());
				messageBean.setSender(sender);
				messageBean.setSubject(beanToSend.getSubject());
				messageBean.setCreatedTimestamp(beanToSend.getCreatedTimestamp());
				messageBean.setSentTimestamp(sentDate.getTime());
				messageBean.setDoctor(beanToSend.getDoctor());
				messageBean.setBsnr(beanToSend.getBsnr());
				messageBean.setEkd(beanToSend.getEkd());
				messageBean.setOptionalPatientID(beanToSend.getOptionalPatientID());
				messageBean.setReferenceString(beanToSend.getReferenceString());
				
				messageBean.setServiceTypeString(beanToSend.getServiceTypeString());
				// The receipt timestamp is copied only for OneClick beans.
				if(serviceType.equals(Service.OneClick)) {
					messageBean.setQuittTimestamp(beanToSend.getQuittTimestamp());
				}
				for(AbstractBean.Document document : documents) {
					messageBean.addDocument(document.getFileName(), document.getSignedTimestamp());
				}
				// The ID is appended only after store returns, so a store failure reaches the
				// catch below and this bean is not removed from the outbox.
				MConnector.store(evaConnector, uci, user, mimeMessage, messageBean, "SENT");
				
				if(sendedBeanIDs.length() > 0) sendedBeanIDs.append(",");
				sendedBeanIDs.append(beanID);

				KVConnect.logger.log(Level.INFO, "Die Nachricht mit der Mail-ID " + beanID + " (Message-ID " + messageBean.getMsgID() + ") wurde gesendet an " + messageBean.getFirstRecipientString());
				
				firePropertyChange("PROGRESS", null, num * 100 / numToSend);
				firePropertyChange("notification", 2, "");
			}
		} catch(Throwable t) {
			
			try {
				if(transport.isConnected()) transport.close();
			} catch (final MessagingException e2) {
				KVConnect.logger.log(Level.WARNING, "Fehler beim Schliessen der Mailbox", e2);
			}
			transport.removeTransportListener(transportListener);
			transport.removeConnectionListener(connectionListener);
			
			if(sendedBeanIDs.length() > 0) {
				final String beanIDs = sendedBeanIDs.toString();
				KVConnect.logger.log(Level.FINE, "Lösche die Nachrichten mit der Mail-ID " + beanIDs + " im Ordner OUBX");
				String cmd = "W $$REMOUBX^KVCONNER(\"" + uci + "\",\"" + beanIDs + "\",\"" + evaRandomID + "\")";
				try {
					// The trimmed output of the removal function becomes the result. Database
					// errors here are only logged, so the original throwable is still rethrown.
					result = evaConnector.executeCommand(uci, cmd).trim();
					evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KVCONNECT UPDATE SENT * ADD " + beanIDs);
				} catch(RemoteException e1) {
					KVConnect.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e1);
				} catch(MumpsExecuteException e1) {
					KVConnect.logger.log(Level.WARNING, "Fehler beim Ausführen der Datenbankfunktion " + cmd, e1);
				}
			}
			
			// The "PROGRESS" 100 event fires even when the batch ends with an error.
			firePropertyChange("PROGRESS", null, 100);
			
			throw t;
		}

		// Normal exit: the transport is closed before the database cleanup, and a close error is
		// only logged.
		try {
			if(transport.isConnected()) transport.close();
		} catch (final MessagingException e2) {
			KVConnect.logger.log(Level.WARNING, "Fehler beim Schliessen der Mailbox", e2);
		}
		transport.removeTransportListener(transportListener);
		transport.removeConnectionListener(connectionListener);
		
		if(sendedBeanIDs.length() > 0) {
			final String beanIDs = sendedBeanIDs.toString();
			KVConnect.logger.log(Level.FINE, "Lösche die Nachrichten mit der Mail-ID " + beanIDs + " im Ordner OUBX");
			String cmd = "W $$REMOUBX^KVCONNER(\"" + uci + "\",\"" + beanIDs + "\",\"" + evaRandomID + "\")";
			try {
				// The removal function's trimmed output replaces the result; a listener broadcast
				// then reports the sent IDs to the clients.
				result = evaConnector.executeCommand(uci, cmd).trim();
				evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KVCONNECT UPDATE SENT * ADD " + beanIDs);
			} catch(RemoteException e3) {
				KVConnect.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e3);
			} catch(MumpsExecuteException e4) {
				KVConnect.logger.log(Level.WARNING, "Fehler beim Ausführen der Datenbankfunktion " + cmd, e4);
			}
		}

		firePropertyChange("PROGRESS", null, 100);
		
		// "1" if no removal ran and the last bean did not end on the LDTBefund path.
		return result;

	}

	/**
	 * Runs after doInBackground ends. retVal stays "1" unless get() returns a value: cancellation
	 * and interruption are logged at INFO, and errors from the background task at WARNING. The
	 * finally block makes sure "RESULT" is fired in every case.
	 */
	@Override
	protected void done() {

		String retVal = "1";
		
		try {
			retVal = get();
		} catch (final CancellationException | InterruptedException ignore) {
			KVConnect.logger.log(Level.INFO, "Abbruch beim Senden von Nachrichten");
		} catch (ExecutionException e) {
			KVConnect.logger.log(Level.WARNING, "Fehler beim Senden von Nachrichten", e);
		}
		finally {
			firePropertyChange("RESULT", null, retVal);
		}
		
	}

}
