/*
 * Polls a POP3 mailbox once per run() and moves its mails into the MUMPS database through
 * evaConnector. A run first checks that no other instance is running and that the outbox lock is
 * not recent, then sets the inbox lock ^MAILLOCK("INBX") and reads the MDN settings. It then opens
 * the store and walks the messages. Incoming MDN reports are matched to sent mails, and other
 * mails are stored with a new mail ID, handled by service type and answered with an MDN through
 * sendMDN. Its finally block closes folder, transport and store, clears the inbox lock and
 * notifies listening workstations, while state goes PENDING, STARTED, DONE as "state" property
 * events.
 */
package de.dalredor.EVAClient.kvconnect.net;

import com.sun.mail.dsn.DispositionNotification;
import com.sun.mail.dsn.MultipartReport;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAClient.kvconnect.data.misc.QSPBMessageHandler;
import de.dalredor.EVAClient.kvconnect.secure.SignUtilities;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.event.ConnectionListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.SwingWorker;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Diese Klasse realisiert den Abruf von Mails von einem POP3 Server.
 *
 */
public class POP3PollingRoutine implements Runnable {
	/**
	 * Shared by every instance; run() takes it with tryLock, so a second run that starts while one
	 * is active ends at once with DONE and touches neither mailbox nor database.
	 */
	public volatile static ReentrantLock runLock = new ReentrantLock();	
	
	private static final Pattern 
	RFC5322 = Pattern.compile(
			  "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@"
			+ "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"
			    , Pattern.CASE_INSENSITIVE
			    );
	
	/**
	 * Executes MUMPS commands against the namespace in uci; every database step in run() and
	 * sendMDN goes through it.
	 */
	private final EVAConnector evaConnector;
	private final String uci;
	private final Session session;
	private final ConnectionListener connectionListener;
	private final StoreListener storeListener;
	private final TransportListener transportListener;

	/**
	 * Delivers the "state" events to the listener given to the constructor.
	 */
	private final SwingPropertyChangeSupport propertyChangeSupport;
	/**
	 * Written from the thread that executes run(); volatile so other threads see the latest value.
	 */
	private volatile SwingWorker.StateValue state;

	/**
	 * Instanziiert eine neue POP3 Routine.
	 * 
	 * @param evaConnector der eva connector
	 * @param uci das uci
	 * @param session die session
	 * @param propertyChangeListener der listener für geänderte werte
	 * @param connectionListener der listener für die connection
	 * @param storeListener der listener für den store 
	 * @param transportListener der listener für den transport
	 */
	public POP3PollingRoutine(EVAConnector evaConnector, String uci, Session session, PropertyChangeListener propertyChangeListener, 
			  ConnectionListener connectionListener, StoreListener storeListener, TransportListener transportListener	) {

		// The second argument makes listeners be notified on the Swing Event Dispatch Thread, even
		// though run() fires from a background thread.
		this.propertyChangeSupport = new SwingPropertyChangeSupport(this, true);
		// Starting at PENDING means the first setState(STARTED) or setState(DONE) is a real change
		// and fires an event.
		this.state = SwingWorker.StateValue.PENDING;

		this.evaConnector = evaConnector;
		this.uci = uci;
		this.session = session;
		this.connectionListener = connectionListener;
		this.storeListener = storeListener;
		this.transportListener = transportListener;
		
		this.propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }
	
	/**
	 * Setzt den neuen status des pollings.
	 * 
	 * @param newValue der neue status
	 */
	private void setState(final SwingWorker.StateValue newValue) {
		// Fires only on a real change: setting DONE when already DONE sends nothing, and a run
		// skipped at tryLock goes straight from PENDING to DONE.
		if (state != newValue) {
			final SwingWorker.StateValue oldValue = state;
			state = newValue;
			propertyChangeSupport.firePropertyChange("state", oldValue, newValue);
		}
	}

	/**
	 * Maskiert doppelte Anführungszeichen für die Verwendung in einem MUMPS-String.
	 */
	private static String escapeMumps(String value) {
		// Doubling quotes lets a value sit inside a MUMPS string literal: a"b becomes a""b. Null
		// stays null.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	@Override
	public void run() {
		// The early return lies outside the try, so unlock() is never called for a lock this
		// thread does not hold.
		if(!runLock.tryLock()) {
		    setState(SwingWorker.StateValue.DONE);
			return;
		}
		
		// Every return below ends in this try's finally, which sets DONE and releases runLock.
		try {
		    setState(SwingWorker.StateValue.STARTED);
			KVConnect.logger.log(Level.FINE,
					"Starte " + getClass().getSimpleName());

			// These guards return before the inbox lock is set, so there is no database lock to
			// release.
			if (evaConnector == null || evaConnector.getEVADirect() == null) {
				KVConnect.logger
						.log(Level.INFO,
								"Nachrichten werden nicht abgerufen, EVADirect ist nicht verbunden");
				return;
			}

			if (uci == null || uci.isEmpty()) {
				KVConnect.logger
						.log(Level.INFO,
								"Nachrichten werden nicht abgerufen, es ist kein UCI gesetzt");
				return;
			}

			if (session == null) {
				KVConnect.logger
						.log(Level.FINE,
								"Nachrichten werden nicht abgerufen, es ist kein Benutzer angemeldet");
				return;
			}

			// prüfen, ob messages gesendet werden
			// ------------------------------------------------------------
			String retVal;
			String cmd;
			int x;
			// serverTime starts at 0 and lockTime is assigned only when the outbox lock can be
			// parsed.
			long lockTime, serverTime = 0;
			String horolog;
			// The defaults only satisfy definite assignment: if the try block below fails, run()
			// returns before they are used.
			boolean suppressArztbriefMDN = false;
			boolean suppressNachrichtMDN = false;
			String personal = "";

			try {
				KVConnect.logger.log(Level.FINER, "Es wird geprüft, ob Nachrichten gesendet werden");

				// die sperre prüfen
				cmd = "W $G(^MAILLOCK(\"OUBX\"))";
				// Reads the outbox lock node; an empty result means no send is in progress.
				retVal = evaConnector.executeCommandWithoutStringTranslation(uci, cmd)
						.trim();

				// Only the piece before the first "^" is read as a $H value. With a lock 10
				// minutes old the run stops. A lock 20 minutes old, or one dated after the server
				// time, is ignored and polling goes on.
				if (!retVal.isEmpty() && retVal.contains("^")) {
					horolog = retVal.split("\\^")[0];
					try {
						lockTime = MumpsHelper.getCalendarFromHorolog(horolog)
								.getTime().getTime();
						serverTime = evaConnector.getServerTime().getTime();
						// 15 * 60000 ms is 900000 ms, i.e. fifteen minutes.
						if ((serverTime - lockTime) > 0
								&& (serverTime - lockTime) < (15 * 60000)) {
							KVConnect.logger
									.log(Level.FINE,
											"Nachrichten werden nicht abgerufen, es werden z.Z. Nachrichten gesendet");
							return;
						}
					} catch (NumberFormatException e) {
						// sperre nicht auswertbar, wird ignoriert
					}
				}

				// An empty parameter value switches the MDN for that service off. Both flags are
				// read once per run, not per message, and before the inbox lock is set, so a
				// failed read leaves no lock behind.
				suppressArztbriefMDN = evaConnector.executeCommand(uci,
						"W $G(^PRM(\"KVCONNECT\",\"MDN\",\"EABR\",\"RESPONSE\"))").trim().isEmpty();
				suppressNachrichtMDN = evaConnector.executeCommand(uci,
						"W $G(^PRM(\"KVCONNECT\",\"MDN\",\"ENR\",\"RESPONSE\"))").trim().isEmpty();

				// Display name for the From address of MDNs and QSPB confirmations; an empty value
				// leaves the name blank.
				personal = evaConnector.executeCommand(uci,
						"W $G(^PRM(\"KVCONNECT\",\"PERSONAL\"))").trim();

				// die sperre auf den posteingang setzen
				// ------------------------------------------------------------
				KVConnect.logger.log(Level.FINE,
						"Die Sperre auf den Posteingang wird gesetzt");

				// MAILLOCK^KVCONNER gets the uci, the box name "INBX", the EIO value and the
				// random client ID. A reply starting with "0 " means the lock is now held by this
				// client.
				cmd = "W $$MAILLOCK^KVCONNER(\"" + uci + "\",\"INBX\"," + KVConnect.evaClient.getEIO() + ","+ KVConnect.evaClient.getEvaRandomID() + ")";
				
				retVal = evaConnector.executeCommand(uci, cmd).trim();

				// A reply shorter than two characters cannot hold status and separator; the
				// exception is caught below and the run stops with a warning.
				if (retVal.length() < 2) {
					throw new MumpsExecuteException(cmd);
				}

				else if (!retVal.startsWith("0 ")) {
					// The text after the two status characters is the reason: for "1 busy" the log
					// shows "busy".
					KVConnect.logger.log(Level.INFO,
							"Nachrichten werden nicht abgerufen: " + retVal.substring(2, retVal.length()));
					KVConnect.logger.log(Level.INFO,
							"Das Nachrichtenabrufen wird für max. 5 Min. suspendiert");
					// Returning here bypasses the finally block further down, so the inbox lock is
					// not cleared by this run.
					return;
				}

				

			} catch (MumpsExecuteException | RemoteException e) {
				KVConnect.logger
						.log(Level.WARNING,
								"Nachrichten werden nicht abgerufen, Fehler beim Datenbankzugriff",
								e);
				// Returning here also bypasses the later finally, so no lock release or close step
				// runs.
				return;
			}

			// -------------------------------------------------------------------------

			boolean auditMode = KVConnect.isAuditMode();
			boolean debugMode = KVConnect.isDebugMode();
			// Passed to MConnector.store with each stored mail.
			String userName = session.getProperty("mail.user");
			String pop3URL = String.format("%s://%s@%s:%s", session.getProperty("mail.store.protocol"), session.getProperty("mail.user"), session.getProperty("mail.host"), session.getProperty("mail.pop3.port"));
			StringBuilder receivedBeanIDs = new StringBuilder(), receivedMdnIDs = new StringBuilder();
			
			int loopCount, messageNr;
			
			// Upper limit of messages deleted per run, read from the preferences with 100 as
			// default.
			int maxMessageCount = KVConnect.BASE_PREFS.getInt("max_message_count",100); 

			// Mail protocol tracing follows the client's debug mode for each run.
			session.setDebug(debugMode);

			String msgTxt;
			String logTxt;
			
			Store store = null;
			POP3Folder remoteInbox = null;
			Transport transport = null;
			// From here on every exit, whether by return, exception or normal end, passes the
			// finally that closes the mailbox and clears the inbox lock.
			try {
				msgTxt = pop3URL + " wird geöffnet";
				KVConnect.logger.log(Level.INFO, msgTxt);
				
				store = session.getStore();
				(new StoreEvent(store, StoreEvent.NOTICE, msgTxt)).dispatch(storeListener);
				// Listeners are attached before connect() so they also see the connection events;
				// the finally removes them again.
				store.addConnectionListener(connectionListener);
				store.addStoreListener(storeListener);
				
				store.connect();

				Folder inboxFolder = store.getFolder("INBOX");
				// Any other folder type is only reported as an alert, and no messages are read.
				if(inboxFolder instanceof POP3Folder) {
					remoteInbox = (POP3Folder) inboxFolder;
					// READ_WRITE is needed so that the DELETED flags set per message are applied
					// when the folder is closed with close(true).
					remoteInbox.open(Folder.READ_WRITE);

					// With zero messages the run returns at once; the finally still clears the
					// inbox lock.
					x = remoteInbox.getMessageCount();
					if (x == 1) {
						KVConnect.logger.log(Level.INFO,
								"Es liegt eine Nachricht zum Abholen bereit");
					} else if (x > 1) {
						KVConnect.logger.log(Level.INFO,
								"Es liegen " + x + " Nachrichten zum Abholen bereit");
					} else {
						msgTxt = "Es liegen keine Nachrichten zum Abholen bereit";
						KVConnect.logger.log(Level.FINE, msgTxt);
						(new StoreEvent(store, StoreEvent.NOTICE, msgTxt)).dispatch(storeListener);
						return;
					}

					loopCount = 0;
					messageNr = 0;
					
					// The message array is fetched once; messages left after the cap or an
					// interruption stay on the server for the next run.
					for (Message message : remoteInbox.getMessages()) {
						// Thread.interrupted() clears the flag, so the flag is set again before
						// returning so that callers still see the interruption.
						if (Thread.interrupted()) {
							msgTxt = String.format("Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen", messageNr);
							KVConnect.logger.log(Level.INFO, msgTxt);
							(new StoreEvent(store, StoreEvent.NOTICE, msgTxt)).dispatch(storeListener);
							Thread.currentThread().interrupt();
							return;
						}
						// Checked before each message: with a cap of 100, the loop stops at the
						// first message after 100 deletions.
						if (loopCount >= maxMessageCount) {
							msgTxt = String.format("Die maxmimal Anzahl von %s Nachrichten pro Abruf wurde erreicht", maxMessageCount);
							KVConnect.logger.log(Level.INFO, msgTxt);
							(new StoreEvent(store, StoreEvent.NOTICE, msgTxt)).dispatch(storeListener);
							return;
						}
						
						// Counts every message examined, kept ones included; it only numbers log
						// and status texts.
						messageNr++;
						msgTxt = "Empfangen der Nachricht Nr. " + messageNr;
						(new StoreEvent(store, StoreEvent.NOTICE, msgTxt)).dispatch(storeListener);
						
						logTxt = "Nachricht Nr. " + messageNr + " ";
						
						// Defaults to deletion, so each path that does not clear it ends with the
						// message flagged in the finally.
						boolean deleteFlag = true;

						// Messages from a POP3Folder are POP3Message instances, which the cast
						// relies on.
						POP3Message pop3Message = (POP3Message) message;
						try {
							// Server time taken once per message; it serves as delivery time, as
							// fallback sent time, in the MDN assignment and as the MDN timestamp.
							long timeStamp = evaConnector.getServerTime().getTime();
							
						    String messageID = pop3Message.getMessageID();
							// Placeholder used when the message has no From address.
							String from="'unbekannter Sender'"; 
							Address[] getFrom=pop3Message.getFrom();
							if(getFrom!=null && getFrom.length>0){
								Address adr = getFrom[0];
								if(adr!=null){ from = adr.toString(); }
								}
							logTxt += "ID "+messageID + " From " + from + " Subject " + pop3Message.getSubject()+ ": ";
							
							
							// Read before the full message is copied, so eTerminservice mails are
							// decided on from the POP3 message alone.
							String xKVC = pop3Message.getHeader("X-KVC-Dienstkennung", null);
							
							// In audit mode these mails skip this branch and are processed like
							// any other mail.
							if (!auditMode
									&& xKVC != null
									&& xKVC.startsWith("eTS;")) {

								// 300000 ms is five minutes: a mail sent in the last five minutes
								// stays in the mailbox, an older one is deleted.
								if (pop3Message.getSentDate().getTime() > System.currentTimeMillis() - (300000L)) {
									deleteFlag = false;

									KVConnect.logger.log(
											Level.INFO,
											logTxt
													+ "Ist eine aktuelle Mail bzgl. eTerminservice, verbleibt in der Mailbox");
								} else {
									deleteFlag = true;

									KVConnect.logger.log(
											Level.INFO,
											logTxt
													+ "Ist eine obsolete Mail bzgl. eTerminservice, wird gelöscht");
								}

								// The finally still runs and acts on deleteFlag.
								continue;
							}

							// The copy constructor copies the whole message into a MimeMessage, on
							// which all further processing works.
							MimeMessage mimeMessage = new MimeMessage(pop3Message);
							
							// The log prefix is rebuilt from the copy's headers.
							logTxt = "Nachricht Nr. " + messageNr + " ";
							
						    messageID = mimeMessage.getMessageID();
							from="'unbekannter Sender'"; 
							getFrom = mimeMessage.getFrom();
							if(getFrom!=null && getFrom.length>0){
								Address adr = getFrom[0];
								if(adr!=null){ from = adr.toString(); }
								}
							logTxt += "ID "+messageID + "From " + from + " Subject " + mimeMessage.getSubject() + ": ";
							
							
							// Multipart reports are handled here and never stored as ordinary mail
							// or answered with an MDN.
							if (mimeMessage.isMimeType("multipart/report")) {
								MultipartReport mpr = (MultipartReport) mimeMessage.getContent();
								// Any report that is not a disposition notification is discarded;
								// deleteFlag stays true, so it is also deleted from the server.
								if (!(mpr.getReport() instanceof DispositionNotification)) {
									KVConnect.logger.log(Level.WARNING,	logTxt + "Ist keine MDN, wird verworfen");
									continue;
								}
								DispositionNotification dsp = (DispositionNotification) mpr.getReport();
								InternetHeaders hdrs = dsp.getNotifications();
								if (hdrs == null) {
									KVConnect.logger.log(Level.WARNING,	logTxt + "Ist eine eine ungültige MDN, wird verworfen");
									continue;
								}
																
								boolean saveMdn = false;
								// This header links the MDN to the mail sent from this system.
								String originalMsgID = hdrs.getHeader("Original-Message-ID", null);
								if (originalMsgID != null && !originalMsgID.isEmpty()) {
									KVConnect.logger.log(Level.FINE,logTxt + "Ist eine MDN mit der Original-Message-ID " + originalMsgID +", wird zugeordnet");
									
									// MDN^KVCONNER gets the uci, the escaped original ID, the
									// MDN's own ID and the timestamp. A reply "0 <id>" names the
									// sent mail it was assigned to.
									cmd = "W $$MDN^KVCONNER(\""+uci+"\",\"" + escapeMumps(originalMsgID) + "\",\"" + escapeMumps(messageID) + "\",\""
										+ timeStamp + "\")";

									retVal = evaConnector.executeCommand(uci, cmd).trim();
									if (retVal.length() < 2) {
										throw new MumpsExecuteException(cmd);
									}

									// On success this is the ID of the sent mail, used as a
									// subscript in logCmd and collected for the outbox
									// notification.
									String result = retVal.substring(2, retVal.length());
									
									if (!retVal.startsWith("0 ")) {
										KVConnect.logger.log(Level.WARNING,	logTxt + "Die MDN konnte nicht zugeordnet werden: " + result + "; Die MDN wird im Posteingang abgelegt");
										
										saveMdn = true;
									} else {
										
										String logMsg = "Zur Nachricht wurde eine MDN empfangen von "+from;
										// Reads the type of the sent mail into ID and logs through
										// KVCLOG^KVCONNEH; quotes are removed from logMsg so the
										// sender text cannot end the MUMPS string.
										String logCmd = "N ID S ID=$G(^MAIL(\"SENT\"," + result + ",\"type\")) D KVCLOG^KVCONNEH(\""+uci+"\",\"INFO\"," + result
												+ ",ID,\""+logMsg.replaceAll("\"", "")+"\")";
										evaConnector.executeCommand(uci, logCmd);

										// Builds a comma list: after IDs 12 and 15 it holds
										// "12,15".
										if (receivedMdnIDs.length() > 0) {
											receivedMdnIDs.append(",");
										}
										receivedMdnIDs.append(result);
										KVConnect.logger.log(Level.INFO,logTxt +"Die MDN wurde zugeordnet zur Mail-ID " + result);
										
									}
								}else{
									// Without an Original-Message-ID the MDN cannot be assigned
									// and is marked for storing in the inbox.
									saveMdn=true;
									
									KVConnect.logger.log(Level.WARNING, logTxt + "Ist eine MDN ohne Original-Message-ID, kann nicht zugeordnet werden. Die MDN wird im Posteingang abgelegt");
								}
								
								// Without this header an MDN is never stored, even when saveMdn is
								// set; the message is still deleted.
								String headerValue = mimeMessage.getHeader("X-KVC-Dienstkennung", null);
								if(headerValue != null) {
									Service service = Service.resolve(headerValue);
									// An assigned MDN is stored only if its service is OneClick
									// and the header equals that service's MDN value. Otherwise
									// processing skips to the next message. Unassigned MDNs
									// (saveMdn true) are always stored here.
									if( !(saveMdn) && 
									   ( !service.equals(Service.OneClick) || !service.getValueForMDN().equalsIgnoreCase(headerValue) )
									   ){
										continue;
									}
									long beanID;
									try {
										// MAILID^UTIL1 hands out a new mail ID. A non-numeric
										// reply skips the message, which stays flagged for
										// deletion.
										beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
									} catch (NumberFormatException e) {
										KVConnect.logger.log(Level.WARNING, logTxt+ "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
										continue;
									}

									// The sent time falls back to the server time when the mail
									// has no Date header.
									MessageBean messageBean = new MessageBean(uci, beanID, timeStamp, mimeMessage);
									messageBean.setSentTimestamp(mimeMessage.getSentDate() != null ? mimeMessage.getSentDate().getTime() : timeStamp);									
									messageBean.setDeliveredTimestamp(timeStamp);
									messageBean.setMsgID(mimeMessage.getMessageID());
									messageBean.setInReplyTo(mimeMessage.getHeader("In-Reply-To", null));
									// Stores the mail and its bean in the "INBX" box under beanID.
									MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
									if (receivedBeanIDs.length() > 0) {
										receivedBeanIDs.append(",");
									}
									receivedBeanIDs.append(beanID);

									KVConnect.logger.log(Level.INFO, logTxt+ "Die Mail wurde unter der Mail-ID "+ beanID + " im Posteingang abgelegt");
								}
								
								// Ends MDN handling here, so no MDN is ever sent in reply to an
								// MDN.
								continue;
							}
							
							// Every other mail goes to the inbox under a newly allocated ID.
							KVConnect.logger.log(Level.FINE, logTxt+ "Ist eine Mail, wird im Posteingang abgelegt");

							long beanID;
							try {
								// Same ID allocation as for stored MDNs; a failure skips the
								// message.
								beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
							} catch (NumberFormatException e) {
								KVConnect.logger.log(Level.WARNING, logTxt+ "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
								continue;
							}

							MessageBean messageBean = new MessageBean(uci, beanID, timeStamp, mimeMessage);
							messageBean.setSentTimestamp(mimeMessage.getSentDate() != null ? mimeMessage.getSentDate().getTime() : timeStamp);
							messageBean.setDeliveredTimestamp(timeStamp);
							messageBean.setMsgID(mimeMessage.getMessageID());
							messageBean.setInReplyTo(mimeMessage.getHeader("In-Reply-To", null));
							
							MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
							if (receivedBeanIDs.length() > 0) {
								receivedBeanIDs.append(",");
							}
							receivedBeanIDs.append(beanID);

							KVConnect.logger.log(Level.INFO, logTxt+ "Die Mail wurde unter der Mail-ID "+ beanID + " im Posteingang abgelegt");

							// eArztbrief -> prüfen auf vorhandene signaturen
							// -------------------------------------------------------------
							if (messageBean.getServiceType().equals(Service.eArztbrief)) {
								KVConnect.logger.log(Level.FINE, logTxt + "Die Mail ist ein eArztbrief, Prüfung auf Signatur");

								long signedTimestamp;
								x = 0;
								for (AbstractBean.Document document : messageBean.getDocuments()) {
									x++;
									signedTimestamp = SignUtilities.getSignedTimestamp(document);
									if (signedTimestamp > 0) {
										cmd = "S:$D(^MAIL(\"INBX\"," + beanID + ",\"documents\"," + x
												+ ")) ^MAIL(\"INBX\"," + beanID + ",\"documents\"," + x
												+ ",\"signed\")=" + signedTimestamp;
										evaConnector.executeCommandWithoutStringTranslation(uci, cmd);

										document.setSignedTimestamp(signedTimestamp);
										KVConnect.logger.log(Level.INFO, logTxt+ "Die Mail ist ein eArztbrief mit einer Signatur");
										break;
									}
								}
							}
							
							// LDT-Befunde speichern
							// -------------------------------------------------------------
							else if(messageBean.getServiceType().equals(Service.LDTBefund)) {
								KVConnect.logger.log(Level.FINE, logTxt+ "Die Mail ist ein LDT-Befund");
								// Declared outside the try so the finally can close a stream left
								// open by a failed write.
								BufferedOutputStream bos = null;
								try {

									// Only multipart content is scanned for attachments; a
									// single-part mail writes no file.
									Object content = mimeMessage.getContent();
									if (content instanceof MimeMultipart) {
										MimeMultipart mmp = (MimeMultipart) content;
										// The target folder is the DFUE subfolder of the path from
										// getMyEvaext, read through KVConnect's own evaConnector
										// and uci fields.
										File dfueFolder = new File(KVConnect.evaConnector.getMyEvaext(KVConnect.uci, KVConnect.evaClient.getEIO()) + File.separator + "DFUE");

										int bodyPartCount = mmp.getCount();
										for (int i = 0; i < bodyPartCount; i++) {
											BodyPart bp = mmp.getBodyPart(i);
											String fileName = bp.getFileName();
											if (fileName != null) {
												try {
													// Decodes MIME-encoded file names; if the charset is
													// unknown, the raw name is kept and a warning is
													// logged.
													fileName = MimeUtility.decodeText(fileName);
												} catch (UnsupportedEncodingException e1) {
													KVConnect.logger.log(Level.WARNING, "", e1);
												}
												// The extension test is case-insensitive, so "A.LDT"
												// and "b.Pdf" are both saved; a file of the same
												// name in the folder is overwritten.
												if (fileName.toLowerCase().endsWith(".ldt") || fileName.toLowerCase().endsWith(".pdf")) {
													// nur den Dateinamen ohne Pfadanteile verwenden
													bos = new BufferedOutputStream(new FileOutputStream(dfueFolder + File.separator + new File(fileName).getName()));
													// Writes the decoded attachment content to the file.
													bp.getDataHandler().writeTo(bos);
													bos.close();
													KVConnect.logger.log(Level.INFO,logTxt + "Die LDT-Befunddatei " + fileName + " wurde im LDT-Übergabeordner gespeichert");
													
													
													String logMsg = "Die LDT-Befunddatei " + fileName	+ " wurde im LDT-Übergabeordner gespeichert";
													// Logs the saved file against the mail, with the
													// service identifier as type.
													String logCmd = "D KVCLOG^KVCONNEH(\""+uci+"\",\"INFO\"," + beanID + ","	+ messageBean.getServiceType().getIdentifier()+ 
															",\""+logMsg.replaceAll("\"", "")+"\")";
													evaConnector.executeCommand(uci, logCmd);
													
													
													
												}
											}
										}
									}
								} catch(IndexOutOfBoundsException | MessagingException | IOException e) {
									// An attachment error is only logged; the mail stays stored
									// and the MDN step below still runs.
									KVConnect.logger.log(Level.WARNING,logTxt
											+ "Fehler beim Mailanhang", e);
								} finally {
										// Closes the last stream if an exception occurred between
										// opening and closing it; a close error is ignored.
										if (bos != null) {
										try {
											bos.close();
										} catch (IOException ex) {
										}
									}
								}
							}
							
							// QSPB Nachricht verarbeiten
							// -------------------------------------------------------------
							else 	if(messageBean.getServiceType().equals(Service.QSPB)) {
								KVConnect.logger.log(Level.FINE, logTxt+ "Die Mail ist eine QSPB-Nachricht");
								
								// A Rueckmeldebericht gets a receipt confirmation sent over the
								// shared transport; other QSPB mails go to
								// QSPBMessageHandler.handle.
								if(mimeMessage.getHeader("X-KVC-Dienstkennung", null).startsWith("QSPB;Rueckmeldebericht")) {
									try {
										// One Transport is created lazily and reused for all sends
										// in this run; it is connected only when a send needs it.
										if(transport == null) {
											transport = session.getTransport();
											transport.addTransportListener(transportListener);
										}
										QSPBMessageHandler.sendQSPBEmpfangsbestaetigungRM(transport, mimeMessage, session, personal, messageBean);
									} catch (MessagingException e) {
										KVConnect.logger.log(Level.WARNING,logTxt+ "Fehler beim Versenden einer QSPB-Empfangsbestätigung_RM", e);
									}
									
								} else {
									QSPBMessageHandler.handle(mimeMessage);
								}
							}

								// Runs for every stored ordinary mail whatever its service. Send
								// errors are only logged, and the message is still deleted.
								try {
									if(transport == null) {
										transport = session.getTransport();
										transport.addTransportListener(transportListener);
									}
									sendMDN(transport, suppressArztbriefMDN, suppressNachrichtMDN, personal, messageBean, mimeMessage, session, logTxt, timeStamp);
								} catch (MessagingException 
										| UnsupportedEncodingException 
										| RemoteException
										| MumpsExecuteException e) {
									KVConnect.logger.log(Level.WARNING,logTxt + "Fehler beim Versenden der MDN", e);
								}
							
						} catch(MumpsExecuteException e) {
							// A database error keeps the message on the server and ends the whole
							// loop; the outer catch logs it and the cleanup still runs.
							deleteFlag = false;
							throw e;
						} catch(RemoteException e) {
							deleteFlag = false;
							// Wraps the error with the message's log prefix; the message stays on
							// the server and the run stops.
							throw new RemoteException(logTxt + "Fehler beim Abrufen/Verarbeiten der Nachricht", e);
						} catch (MessagingException | IOException e) {
							// A mail error affects only this message: it is logged, the message is
							// deleted and the loop goes on.
							KVConnect.logger.log(Level.WARNING, logTxt +
									"Fehler beim Abrufen/Verarbeiten der Nachricht", e);
						} finally {
							// Messages are flagged here rather than in the loop body, so every
							// path, including each continue and a caught MessagingException or
							// IOException, ends in deletion unless deleteFlag was cleared. The
							// recent eTerminservice branch and a remote or database error clear
							// it. loopCount counts only
							// flagged messages, so mails left in the mailbox do not use up the
							// per-run cap.
							if (deleteFlag) {
								loopCount ++;
								pop3Message.setFlag(Flags.Flag.DELETED, deleteFlag);
								KVConnect.logger.log(Level.FINE, logTxt +
										"Die Nachricht wird in der Mailbox gelöscht");
							}
							(new StoreEvent(store, StoreEvent.NOTICE, "")).dispatch(storeListener);
						}
					}
				} else {
					// Uses the store's URL name so the alert names the mailbox.
					msgTxt =  "Der Posteingangsordner von "
							+ store.getURLName() + " ist kein POP3 Ordner";
					KVConnect.logger.log(Level.WARNING, msgTxt);
					(new StoreEvent(store, StoreEvent.ALERT, msgTxt)).dispatch(storeListener);
					
				}
			} catch (RuntimeException | MumpsExecuteException | MessagingException | RemoteException e) {
				// A RuntimeException from one message still passes the per-message finally, so
				// that message is flagged before the run stops.
				KVConnect.logger.log(Level.WARNING,
						"Fehler beim Abrufen/Verarbeiten von Nachrichten", e);
			} catch (OutOfMemoryError e) {
				// Asks for a garbage collection before logging, so the rest of the cleanup has
				// memory to work with.
				System.gc();
				KVConnect.logger.log(Level.WARNING,
						"Fehler beim Abrufen/Verarbeiten von Nachrichten", e);
			} finally {
				// close(true) expunges the flagged messages, including those flagged before the
				// run was cut short.
				if (remoteInbox != null && remoteInbox.isOpen()) {
					try {
						KVConnect.logger.log(Level.FINE,"Der Posteingang wird geschlossen");
						remoteInbox.close(true);
						KVConnect.logger.log(Level.INFO,"Der Posteingang wurde geschlossen");
					} catch (MessagingException e) {
						KVConnect.logger.log(Level.WARNING,
								"Fehler beim Schliessen des Posteingangs", e);
					}
				}
				// The transport is only connected if an MDN or QSPB confirmation was sent; its
				// listener is removed only in this branch.
				if (transport != null && transport.isConnected()) {
					try {
						KVConnect.logger.log(Level.FINE,"Der Postausgang wird geschlossen");
						transport.close();
						KVConnect.logger.log(Level.INFO,"Der Postausgang wurde geschlossen");
					} catch (MessagingException e) {
						KVConnect.logger.log(Level.WARNING,
								"Fehler beim Schliessen des Postausgangs", e);
					}
					transport.removeTransportListener(transportListener);
				}
				// Closes the store and detaches the listeners added before connect().
				if (store != null) {
					try {
						store.close();
					} catch (MessagingException e) {
						KVConnect.logger.log(Level.WARNING, "Fehler beim Schliessen der Mailbox", e);
					}
					store.removeStoreListener(storeListener);
					store.removeConnectionListener(connectionListener);
				}
				
				try {
					KVConnect.logger.log(Level.FINE, "Die Sperre auf den Posteingang wird freigegeben");
					// Clears the inbox lock by setting its node to an empty string; this runs on
					// every exit after the lock was taken.
					evaConnector.executeCommandWithoutStringTranslation(uci, "S ^MAILLOCK(\"INBX\")=\"\"");
				} catch (MumpsExecuteException | RemoteException e) {
					KVConnect.logger.log(Level.WARNING, "Fehler bei der Freigabe der Sperre auf den Posteingang", e);
				}
				
				// Tells all matching workstations which inbox IDs were added, e.g. "EVACLIENT
				// KVCONNECT UPDATE INBX * ADD 12,15".
				if (receivedBeanIDs.length() > 0) {
					try {
						evaConnector
								.sendCommandToListener(
										"EVAClient.*",
										"EVACLIENT KVCONNECT UPDATE INBX * ADD "
												+ receivedBeanIDs
														.toString());
					} catch (RemoteException e) {
						KVConnect.logger.log(Level.WARNING,"Fehler bei der Benachrichtigung der EVA Arbeitsplätze über Update Posteingang", e);
					}
				}
				// Tells the workstations which sent mails got an MDN, so their outbox views
				// refresh.
				if (receivedMdnIDs.length() > 0) {
					try {
						evaConnector
								.sendCommandToListener(
										"EVAClient.*",
										"EVACLIENT KVCONNECT UPDATE SENT * UPDATE "
												+ receivedMdnIDs
														.toString());
					} catch (RemoteException e) {
						KVConnect.logger.log(Level.WARNING,"Fehler bei der Benachrichtigung der EVA Arbeitsplätze über Update Postausgang", e);
					}
				}
			}
		} finally {
		    // DONE is fired before the lock is released, so a listener that starts a new run sees
		    // this one finished.
		    setState(SwingWorker.StateValue.DONE);
			runLock.unlock();
		}
	}

	/**
	 * Versendet eine Mail fuer die Eingangsbestaetigung (MDN).
	 */
	private void sendMDN(Transport transport, boolean suppressArztbriefMDN,
			boolean suppressNachrichtMDN, String personal,
			MessageBean messageBean, MimeMessage msg, Session session, String logTxt,
			long timestamp) throws MessagingException, UnsupportedEncodingException, RemoteException, MumpsExecuteException {
		
		KVConnect.logger.log(Level.FINE, logTxt
				+ "Die Nachricht wird auf die Anforderung einer MDN geprüft");
				
		// Each check below ends the method quietly with a log entry; an MDN is sent only when
		// every check passes.
		String headerValueDNT = msg.getHeader("Disposition-Notification-To", null);
				
		if (headerValueDNT == null) {
			KVConnect.logger.log(Level.FINE, logTxt
					+ "Die Nachricht enthält keine Anforderung einer MDN");
			return;
		}
		String dntAddr = null;
		// Takes only the address out of the header, so display names and angle brackets do not
		// matter.
		Matcher mDNT=RFC5322.matcher(headerValueDNT);
		
		if(mDNT.find()) {
			try {
				dntAddr = mDNT.group();
		    } catch (IllegalStateException e) {}
		}
		
		// A header without any address-like text sends no MDN.
		if (dntAddr == null || dntAddr.isEmpty()) {
			KVConnect.logger.log(Level.WARNING,
					logTxt
							+ "Die Nachricht enthält die Anforderung einer MDN,aber die Adresse in 'Disposition-Notification-To' konnte nicht ermittelt werden");
			return;
		}

		// The Return-Path must also be present and contain an address.
		String headerValueRP = msg.getHeader("Return-Path",null);
		
		if (headerValueRP == null) {
			KVConnect.logger.log(Level.WARNING, logTxt
					+ "Die Nachricht enthält die Anforderung einer MDN, aber der 'Return-Path' fehlt");
			return;
		}
		
		String rtnAddr = null;
		Matcher mRTN=RFC5322.matcher(headerValueRP);
		
		if(mRTN.find()) {
			try {
				rtnAddr = mRTN.group();
		    } catch (IllegalStateException e) {}
		}
		
		if (rtnAddr == null || rtnAddr.isEmpty()) {
			KVConnect.logger.log(Level.WARNING,
					logTxt
							+ "Die Nachricht enthält die Anforderung einer MDN,aber die Adresse in 'Return-Path' konnte nicht ermittelt werden");
			return;
		}
		

		if (!dntAddr.equalsIgnoreCase(rtnAddr)) {
			KVConnect.logger.log(Level.WARNING, logTxt
					+ "Die Nachricht enthält die Anforderung einer MDN,"
					+ "aber die Adressen in 'Disposition-Notification-To' und "
					+ "'Return-Path' sind nicht identisch");
			return;
		}

		KVConnect.logger.log(Level.FINE, logTxt
				+ "Die Nachricht enthält die Anforderung einer MDN an "
				+ rtnAddr);

		Service serviceType = messageBean
				.getServiceType();

		// The two flags come from run(), which reads them once per run.
		if (serviceType.equals(Service.eArztbrief)
				&& suppressArztbriefMDN) {
			KVConnect.logger
					.log(Level.FINE,
							logTxt
									+ "Die Nachricht ist ein eArztbrief mit Anforderung einer MDN, das Senden einer MDN bei eArztbriefen ist aber deaktiviert");
			return;
		}

		if (serviceType.equals(Service.eNachricht)
				&& suppressNachrichtMDN) {
			KVConnect.logger
					.log(Level.FINE,
							logTxt
									+ "Die Nachricht ist eine eNachricht mit Anforderung einer MDN, das Senden einer MDN bei eNachrichten ist aber deaktiviert");
			return;
		}

		// Yields a German text such as weekday, "den", day.month.year and "HH:mm Uhr".
		SimpleDateFormat sdf_out = new SimpleDateFormat("EEEE, 'den' dd.MM.yyyy HH:mm 'Uhr'", java.util.Locale.GERMAN);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Ihre Nachricht \"");
		sb.append(msg.getSubject());
		sb.append("\"\nvom ");
		// Falls back to the server timestamp when the mail has no sent date.
		sb.append(sdf_out.format(msg.getSentDate() != null ? msg.getSentDate() : new Date(timestamp)));
		sb.append(" wurde erfolgreich empfangen.\n");
		sb.append("\n");
		sb.append("Bitte beachten Sie, dass diese Eingangsbestätigung\n");
		sb.append("automatisch generiert wurde und keiner Lesebestätigung gleichkommt.\n");
		
		// The Original-Message-ID is what a receiver uses to match the MDN to its mail, as run()
		// does for incoming MDNs.
		InternetHeaders dspHeaders = new InternetHeaders(); 
		dspHeaders.addHeader("Original-Message-ID", msg.getMessageID());
		dspHeaders.addHeader("Disposition", "automatic-action/MDN-sent-automatically;processed");
		
		DispositionNotification dsp = new DispositionNotification();
		dsp.setNotifications(dspHeaders);

		MimeMessage mdnMsg = new MimeMessage(session);
		
        // The service-specific value is the same header that run() checks on incoming MDNs.
        mdnMsg.setHeader("X-KVC-Dienstkennung", serviceType.getValueForMDN());
        mdnMsg.setHeader("X-KVC-Sendersystem", "EVA;V" + KVConnect.evaClient.getVersion());
        mdnMsg.setHeader("In-Reply-To", msg.getMessageID());
        
		// The sender address is mail.user plus a fixed domain suffix, with personal as the display
		// name.
		InternetAddress sender = new InternetAddress(
        		session.getProperty("mail.user").concat("@kv-safenet.de"),
				personal);
		mdnMsg.setFrom(sender);

		// Uses the extracted address, not the raw header text.
		InternetAddress recipient = new InternetAddress(dntAddr);
		mdnMsg.addRecipient(Message.RecipientType.TO, recipient);

        // An empty service subject leaves the MDN without a Subject header.
        String subject = serviceType.getSubjectForMDN();
        if (!(subject.isEmpty())) {
        	mdnMsg.setSubject(subject);
        }

		// Builds a multipart/report from the human-readable text and the disposition part.
		mdnMsg.setContent(new MultipartReport(sb.toString(), dsp));
		mdnMsg.setSentDate(new Date(timestamp));
		
		// saveChanges() updates the headers, including the Message-ID read below for the log.
		mdnMsg.saveChanges();
		
		// Connects only on the first send of a run; the open connection is reused for later MDNs
		// and closed in run()'s finally.
		if (!transport.isConnected()) {
			transport.connect();
		}

		transport.sendMessage(mdnMsg, mdnMsg.getAllRecipients());
		
		String uci = messageBean
				.getUCI();
		long beanID = messageBean.getID();
		String logCmd;
		String messageID = mdnMsg.getMessageID();
		
		KVConnect.logger.log(Level.INFO, logTxt
				+ "Eine MDN"+(((messageID != null) && (!messageID.isEmpty())) ? " ID "+messageID : "")+" wurde gesendet an " + recipient.toString());
		
		String logMsg = "Zur Nachricht wurde eine MDN gesendet an "+recipient.toString();
		// Records the MDN time on the inbox entry if it exists, then writes a log entry for it
		// through KVCLOG^KVCONNEH.
		logCmd = "S:$D(^MAIL(\"INBX\"," + beanID + ")) ^MAIL(\"INBX\","
				+ beanID + ",\"mdn\")=" + timestamp
				+ " D KVCLOG^KVCONNEH(\""+uci+"\",\"INFO\"," + beanID + "," + serviceType.getIdentifier()
				+ ",\""+logMsg+"\")";
		
		evaConnector.executeCommand(uci, logCmd);
	}

}
