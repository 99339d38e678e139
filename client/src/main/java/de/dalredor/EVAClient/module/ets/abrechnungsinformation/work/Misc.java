/*
 * Sends a billing-information request as a mail attachment and polls the POP3 inbox for the
 * matching reply. getAppointments drives the flow: it reads parameters and credentials through the
 * direct interface, builds properties with getMailProperties, checks reachability with testKvc,
 * and reuses or opens a Session via getKvcSession. It then sends over SMTP and matches the reply
 * by In-Reply-To against the sent Message-ID. Each failure returns a two-digit code, and success
 * returns "00 " plus the reply text. isDebugMode and isAuditMode decide on progress events and on
 * .eml copies in tmp, and kvclog writes log entries to the database.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.work;

import com.sun.mail.util.MailSSLSocketFactory;

import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools.ETSResponseRetriever;
import de.dalredor.EVAJavaCouplingInterface.Base64;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Misc {

	public Misc() {
	}

	/**
	 * holt die KV-Connect-Mail-Properties
	 * 
	 * @param server
	 *            Server
	 * @param userName
	 *            Benutzername
	 * @return Mail-Properties
	 */
	public static Properties getMailProperties(String server, String userName) {
		// Stores and transports both take the host and user from these mail.host and mail.user
		// entries.
		Properties properties = new Properties();
		properties.setProperty("mail.host", server);
		properties.setProperty("mail.user", userName);

		properties.setProperty("mail.store.protocol", "pop3");
		properties.setProperty("mail.transport.protocol", "smtp");

		// POP3 uses port 8995 and SMTP 8465, both over SSL from the start with 5000 ms connect
		// timeouts. testKvc reads the same port entries, so changing them here also changes the
		// reachability test.
		properties.setProperty("mail.pop3.port", "8995");
		properties.setProperty("mail.pop3.connectiontimeout", "5000");

		properties.setProperty("mail.pop3.ssl.enable", "true");
		// disablecapa keeps JavaMail from sending the CAPA command after connecting.
		properties.setProperty("mail.pop3.disablecapa", "true");

		properties.setProperty("mail.smtp.port", "8465");
		properties.setProperty("mail.smtp.connectiontimeout", "5000");

		// With SMTP auth on, the transport logs in with the session's Authenticator.
		properties.setProperty("mail.smtp.auth", "true");

		properties.setProperty("mail.smtp.ssl.enable", "true");

		properties.setProperty("mail.debug", "false");

		try {
			MailSSLSocketFactory sf;
			sf = new MailSSLSocketFactory();
			// One factory serves both protocols; setTrustAllHosts(true) makes it accept the
			// certificate of any host.
			sf.setTrustAllHosts(true);
			properties.put("mail.smtp.ssl.socketFactory", sf);
			properties.put("mail.pop3.ssl.socketFactory", sf);
		} catch (GeneralSecurityException e) {
			// Only if the factory cannot be created do the ssl.trust entries name the configured
			// server instead.
			properties.setProperty("mail.smtp.ssl.trust", server);
			properties.setProperty("mail.pop3.ssl.trust", server);
		}

		return properties;
	}

	/**
	 * fügt einen KVC-Eintrag in die EVA-Datenbank hinzu
	 * 
	 * @param evaConnector
	 *            EVAConnector
	 * @param uci
	 *            UCI
	 * @param logStatus
	 *            Status-Flag
	 * @param logText
	 *            Log-Text
	 */
	public static void kvclog(EVAConnector evaConnector, String uci, String logStatus, String logText) {
		final EVADirectInterface evaDirect = evaConnector.getEVADirect();
		// Does nothing without a direct interface or with an empty uci, and command failures are
		// swallowed, so logging never interrupts the caller.
		if ((evaDirect != null) && (!uci.isEmpty())) {
			// Double quotes are stripped from logText because it is placed inside a quoted string
			// literal of the command.
			String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"" + logStatus + "\",\"\",8,\"" + logText.replaceAll("\"", "") + "\")";
			try {
				evaDirect.executeCommand(null, uci, cmd);
			} catch (RemoteException | MumpsExecuteException e1) {
			}
		}
	}

	/**
	 * Hands every login of the session the same credential, built once in the constructor.
	 */
	public static class ClientAuthenticator extends Authenticator {
		PasswordAuthentication pwAuth;

		public ClientAuthenticator(String name, String password, String pin) {
			// The password sent is the PIN length as two digits, then the PIN, then the password.
			// A 4-character PIN gives the prefix "04"; a PIN of 100 or more characters gives three
			// digits.
			String pwconstruct = String.format("%s%s%s", new DecimalFormat("00").format(pin.length()), pin, password);
			pwAuth = new PasswordAuthentication(name, pwconstruct);
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return pwAuth;
		}
	}

	/**
	 * stellt eine Verbindung zur KV-Connect-Mailbox her
	 * 
	 * @param logger
	 *            Logger
	 * @param mailProperties
	 *            Mail-Properties
	 * @param userName
	 *            Benutzername
	 * @param password
	 *            Passwort
	 * @param pin
	 *            PIN
	 * @return fertige Session
	 */
	public static Session getKvcSession(Logger logger, Properties mailProperties, String userName, String password, String pin) {
		// Each call creates a new Session bound to a new authenticator.
		Session session = Session.getInstance(mailProperties, new ClientAuthenticator(userName, password, pin));

		Store store = null;
		try {
			store = session.getStore();
			// This connect only checks that the login works. finally closes the store on every
			// path, and the session logs in again whenever getAppointments opens a transport or
			// store.
			store.connect(); // connects using properties above
		} catch (MessagingException | SecurityException e) {
			logger.log(Level.WARNING, "eTS", e);
			// null means the login or connection failed; getAppointments turns it into "61".
			return null;
		} finally {
			if (store != null) {
				try {
					store.close();
				} catch (MessagingException e) {
					logger.log(Level.WARNING, "eTS", e);
				}
			}
		}
		return session;
	}

	/**
	 * testet die Verbindung zum KV-Connect-Server
	 * 
	 * @param logger
	 *            Logger
	 * @param mailProperties
	 *            Mail-Properties
	 * @return OK-Flag
	 */
	public static boolean testKvc(Logger logger, Properties mailProperties) {
		// Only TCP reachability is tested: first the POP3 port, then the SMTP port, each with a
		// 2000 ms timeout and without logging in.
		Socket socket = null;
		try {
			// test POP3
			socket = new Socket();
			socket.connect(new InetSocketAddress(mailProperties.getProperty("mail.host"), Integer.parseInt(mailProperties.getProperty("mail.pop3.port"))), 2000);
			socket.close();
			// test SMTP
			socket = new Socket();
			// This second socket is closed in finally; the first one was closed before the
			// variable was reused.
			socket.connect(new InetSocketAddress(mailProperties.getProperty("mail.host"), Integer.parseInt(mailProperties.getProperty("mail.smtp.port"))), 2000);
			return true;
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "eTS", e);
			return false;
		} catch (IOException | IllegalArgumentException e) {
			logger.log(Level.WARNING, "eTS", e);
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					logger.log(Level.WARNING, "eTS", e1);
				}
			}
		}
	}

	/**
	 * testet, ob Audit-Modus gesetzt ist
	 * 
	 * @param evaConnector
	 *            EVAConnector
	 * @param uci
	 *            UCI
	 * @return Audit-Flag
	 */
	public static boolean isAuditMode(EVAConnector evaConnector, String uci, Logger logger) {
		final EVADirectInterface evaDirect = evaConnector.getEVADirect();
		if ((evaDirect != null) && (!uci.isEmpty())) {
			try {
				// Only the value "X" enables audit mode. Any other value, an empty one, a command
				// failure or a missing interface gives false.
				String resultAudit = evaDirect.executeCommand(null, uci, "W $G(^PRM(\"KVCONNECT\",\"AUDIT\"))").trim();

				if (resultAudit.equals("X"))
				{
					if (logger != null)
						logger.log(Level.INFO, "***> Audit-Modus ist aktiv <***");
					return true;
				}
			} catch (RemoteException | MumpsExecuteException e1) {
			}
		}
		return false;
	}

	/**
	 * testet, ob Debug-Modus gesetzt ist
	 * 
	 * @param evaConnector
	 *            EVAConnector
	 * @param uci
	 *            UCI
	 * @param logger
	 *            Logger
	 * @return Debug-Flag
	 */
	public static boolean isDebugMode(EVAConnector evaConnector, String uci, Logger logger) {
		final EVADirectInterface evaDirect = evaConnector.getEVADirect();
		if ((evaDirect != null) && (!uci.isEmpty())) {
			try {
				// Same rule as isAuditMode on the DEBUG entry; the log line is written only when a
				// logger is given.
				String resultDebug = evaDirect.executeCommand(null, uci, "W $G(^PRM(\"KVCONNECT\",\"DEBUG\"))").trim();

				if (resultDebug.equals("X"))
				{
					if (logger != null)
						logger.log(Level.INFO, "***> Debug-Modus ist aktiv <***");
					return true;
				}
			} catch (RemoteException | MumpsExecuteException e1) {
			}
		}
		return false;
	}

	/**
	 * ruft TSS-Abrechnungsinformations-Anforderung/Lieferung nach
	 * 
	 * @param evaConnector
	 *            EVAConnector
	 * @param logger
	 *            Logger
	 * @param uci
	 *            UCI
	 * @param base64EncodedMsgBundle
	 *            Request-MsgBundle base64-codiert
	 * @param session
	 *            Mail-Session
	 * @param worker
	 *            (Swing-)Worker (kann null sein)
	 * @return Fehlercode, bei Erfolg "00 " + Response-MsgBundle
	 */
	public static String getAppointments(EVAConnector evaConnector, Logger logger, String uci, String base64EncodedMsgBundle, Session session, SwingWorker<?, ?> worker) {
		// The order of the checks decides which code is reported when several things are wrong,
		// because only the first problem is returned.
		final EVADirectInterface evaDirect = evaConnector.getEVADirect();
		if (evaDirect == null)
			return "99";
		if (uci.isEmpty())
			return "97";

		// Debug- oder Audit-Modus aktiv?
		final boolean isDebugMode = isDebugMode(evaConnector, uci, logger);
		final boolean isAuditMode = isAuditMode(evaConnector, uci, logger);

		if (isDebugMode && (worker != null))
			worker.firePropertyChange("PUBLISH", null, "Debug: Init");

		// Vorgangsreferenz
		final String request = "TSS-Abrechnungsinformation-Anforderung";
		// This value is used both as the service-identification header and as the subject.
		final String xkvc = "eTS;" + request + ";V2.0";

		String evaVersion = "";
		String kubez = "";
		String testMailTo = "";

		// KVC-Mailparameter
		String server = null;
		String userName = null;
		String password = null;
		String pin = null;

		// get Server-Version
		Date sentDate = new Date();
		// All reads share one try, so the first failing command returns "98" and leaves the later
		// values unread.
		try {			
			evaVersion = evaDirect.executeCommand(null, uci, "W $$CALL^VERSIO()").trim();
			kubez = evaDirect.executeCommand(null, uci, "d ^KUBEZ w KUBEZ").trim();
			// Only when the value read equals "ABASTU" does the recipient's local part come from a
			// parameter, with a fixed test name as default. Otherwise testMailTo stays empty and
			// the regular recipient is used.
			if(kubez.equals("ABASTU")) {					
				testMailTo = evaDirect.executeCommand(null, uci, "W $G(^PRM(\"KVCONNECT\",\"ETS\",\"TO\"))").trim();
				if(testMailTo.isEmpty()) {
					testMailTo = "eTerminservice.test";
				}
			}
			// The server's $H time replaces the local time set above. It becomes the mail's sent
			// date and the number in the tmp file names.
			sentDate = MumpsHelper.getCalendarFromHorolog(evaDirect.executeCommand(null, uci, "w $H").trim()).getTime();

			// The server address is read in the namespace "EVA", not in uci.
			server = evaDirect.executeCommand(null, "EVA", "W $G(^PRM(\"EVABOX\",\"IP\"))").trim();

			userName = evaDirect.executeCommand(null, uci, "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"USER\")))").trim();

			password = evaDirect.executeCommand(null, uci, "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"PASSWORD\")))").trim();

			pin = evaDirect.executeCommand(null, uci, "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"PIN\")))").trim();
		} catch (MumpsExecuteException | RemoteException e1) {
			logger.log(Level.WARNING, "eTS:", e1);
			return "98";
		}

		// Codes 96, 80, 81 and 82 report a missing server, user name, password and PIN. The values
		// were trimmed, so whitespace-only values count as missing.
		if ((server == null) || (server.isEmpty()))
			return "96";

		if ((userName == null) || (userName.isEmpty()))
			return "80";

		if ((password == null) || (password.isEmpty()))
			return "81";

		if ((pin == null) || (pin.isEmpty()))
			return "82";

		// Erzeuge Mailadresse für Sender
		InternetAddress mailFrom;
		try {
			// The sender is the user name under the fixed mail domain; an address the parser
			// rejects gives "70".
			mailFrom = new InternetAddress(userName.concat("@kv-safenet.de"));
		} catch (AddressException e) {
			logger.log(Level.WARNING, "eTS", e);
			return "70";
		}

		// Erzeuge Mailadresse für Empfänger
		InternetAddress mailTo;
		try {
			// The recipient is the test name or the fixed service name under the same domain; a
			// rejected address gives "71".
			mailTo = new InternetAddress((testMailTo.isEmpty() ? "eTerminservice" : testMailTo).concat("@kv-safenet.de"));
		} catch (AddressException e) {
			logger.log(Level.WARNING, "eTS", e);
			return "71";
		}

		Properties mailProperties = getMailProperties(server, userName);
		// Reachability is checked before any login, so an unreachable port gives "60" rather than
		// a login failure.
		if (!testKvc(logger, mailProperties))
			return "60";

		// A session passed in is reused without a new login test; only for null is one created,
		// and failure then gives "61".
		if (session == null)
			session = getKvcSession(logger, mailProperties, userName, password, pin);

		if (session == null)
			return "61";

		// Debug-Modus -> Log-Messages schreiben
		session.setDebug(isDebugMode);

		MimeMessage mimeMessageOut = new MimeMessage(session);
		try {
			// updateHeaders runs during saveChanges; setting the header after super's run forces
			// base64 whatever encoding the superclass chose.
			MimeBodyPart attachment = new MimeBodyPart() {
				@Override
				protected void updateHeaders() throws MessagingException {
					super.updateHeaders();
					setHeader("Content-Transfer-Encoding", "base64");
				}
			};
			attachment.setDisposition(Part.ATTACHMENT);
			attachment.setFileName(request.concat(".xml"));

			String dataSourceKind = "application/fhir+xml; charset=UTF-8";

			// The bundle arrives base64-encoded and is decoded to the raw XML bytes here; it is
			// encoded again as base64 on sending.
			DataSource dataSource = new ByteArrayDataSource(Base64.decodeFast(base64EncodedMsgBundle), dataSourceKind);
			DataHandler dataHandler = new DataHandler(dataSource);
			attachment.setDataHandler(dataHandler);

			mimeMessageOut.setHeader("X-KVC-Dienstkennung", xkvc);
			mimeMessageOut.setHeader("X-KVC-Sendersystem", "EVA;V" + evaVersion);
			mimeMessageOut.setFrom(mailFrom);
			mimeMessageOut.setSentDate(sentDate);
			mimeMessageOut.setSubject(xkvc);
			mimeMessageOut.addRecipient(RecipientType.TO, mailTo);

			// The multipart holds only the attachment, with no text part.
			Multipart multipart = new MimeMultipart(attachment);
			mimeMessageOut.setContent(multipart);

			// saveChanges assigns the Message-ID that the polling loop later compares with each
			// reply's In-Reply-To, so it must run before sending.
			mimeMessageOut.saveChanges(); // Message-ID setzen

			// Mail in die tmp-Directory schreiben (nur im Debug- oder Audit-Modus)
			if (isDebugMode || isAuditMode)
				try (FileOutputStream requestFile = new FileOutputStream("tmp/request-" + sentDate.getTime() + ".eml")) {
					// Directory tmp muss bereits vorhanden sein
					mimeMessageOut.writeTo(requestFile);
				} catch (IOException e) {
					logger.log(Level.WARNING, "eTS", e);
				}
		} catch (MessagingException e) {
			logger.log(Level.WARNING, "eTS", e);
			return "50";
		}

		if (isDebugMode && (worker != null))
			worker.firePropertyChange("PUBLISH", null, "Debug: SendMessage");

		// sende die Anfrage an KV-Connect
		Transport transport = null;
		try {
			transport = session.getTransport();
			transport.connect();// connects using properties above
			// The message goes to all its recipients, here the single TO address. Only after a
			// successful send is the database log entry written; any mail error gives "40".
			transport.sendMessage(mimeMessageOut, mimeMessageOut.getAllRecipients());

			kvclog(evaConnector, uci, "INFO", "TSS-Abrechungsinformation-Anforderung versendet an " + mailTo);
		} catch (MessagingException e) {
			logger.log(Level.WARNING, "eTS", e);
			return "40";
		} finally {
			if (transport != null) {
				// The transport is closed only if it is still connected, so a failed connect adds
				// no second error.
				if (transport.isConnected()) {
					try {
						transport.close();
					} catch (MessagingException e) {
						logger.log(Level.WARNING, "eTS", e);
					}
				}
			}
		}

		if (isDebugMode && (worker != null))
			worker.firePropertyChange("PUBLISH", null, "Debug: GetMessage");

		Store store = null;
		Folder remoteInbox = null;
		// Once set, expungeFlag stays true, so every later close in this call also expunges
		// messages flagged as deleted.
		boolean expungeFlag = false;

		try {
			// hole Response
			store = session.getStore();
			store.connect();// connects using properties above
			remoteInbox = store.getFolder("INBOX");

			// The deadline lies 19999 ms after the store connect. Once it has passed, the check at
			// the top of the loop returns "20", after the previous round has closed the inbox.
			long maxTime = System.currentTimeMillis() + 19999;
			int seconds = 0;
			for (;;) // endless loop
			{
				if (System.currentTimeMillis() > maxTime) {
					// TimeOut: Message nicht im Postfach gefunden
					logger.log(Level.WARNING, "eTS: Request-Timeout 20s");
					return "20";
				}

				if (isDebugMode && (worker != null)) {
					// seconds counts polling rounds rather than measured time, and is only sent in
					// debug mode with a worker.
					seconds++;
					worker.firePropertyChange("PROGRESS", null, seconds);
					worker.firePropertyChange("PUBLISH", null, "Debug: GetMessage " + seconds + "/20s");
				}

				long before = System.currentTimeMillis();
				// The inbox is opened anew each round because a POP3 folder's message list does
				// not change while it is open, so new mail only appears after reopening.
				remoteInbox.open(Folder.READ_WRITE);
				if (remoteInbox.getMessageCount() > 0) {
					Message[] messages = remoteInbox.getMessages();
					for (Message message : messages) {
						// Check for the 'In-Reply-To' of the message
						MimeMessage mimeMessageIn = (MimeMessage) message;
						String xKVC = mimeMessageIn.getHeader("X-KVC-Dienstkennung", null);
						// Messages without this header, or with another service prefix, are left
						// untouched.
						if ((xKVC != null) && (xKVC.startsWith("eTS;"))) {
							// Service messages sent more than 300000 ms (five minutes) before now,
							// such as replies to earlier requests, are flagged as deleted. A
							// message without a sent date throws and ends in "30".
							if (mimeMessageIn.getSentDate().getTime() < (System.currentTimeMillis() - 300000L)) {
								// Alte eTS-Nachricht wird gelöscht
								expungeFlag = true;
								mimeMessageIn.setFlag(Flags.Flag.DELETED, true);
								logger.log(Level.INFO, "eTS: Nachricht ist eine obsolete Mail bzgl. eTerminservice, wird gel\u00f6scht");
							} else {
								Enumeration<?> headerLinesInReplyTo = mimeMessageIn.getMatchingHeaderLines(new String[] { "In-Reply-To" });
								if (headerLinesInReplyTo.hasMoreElements()) {
									String headerLine = headerLinesInReplyTo.nextElement().toString();
									// The header line reads "In-Reply-To: <id>"; substring(13)
									// drops the 13 characters of name, colon and space, and the
									// rest must equal the sent Message-ID exactly.
									if (Objects.equals(mimeMessageOut.getMessageID(), headerLine.substring(13))) {
										// correct response found mark the original mail for
										// deletion
										String result = "";

										// The copy constructor reads the whole message, so the
										// content and the debug file come from a local copy.
										MimeMessage mimeMessage = new MimeMessage(mimeMessageIn);
										if (isDebugMode || isAuditMode) {
											try (FileOutputStream responseFile = new FileOutputStream("tmp/response-" + sentDate.getTime() + ".eml")) {
											    // Directory tmp muss bereits vorhanden sein
												mimeMessage.writeTo(responseFile);
											} catch (IOException e) {
												logger.log(Level.WARNING, "eTS", e);
											}
										}
										// get messageBody of eMail
										Multipart multipart = (MimeMultipart) mimeMessage.getContent();
										expungeFlag = true;
										// The matched reply is flagged as deleted, and the
										// close(expungeFlag) in finally removes it from the
										// mailbox when this method returns.
										mimeMessageIn.setFlag(Flags.Flag.DELETED, true);

										// The result is the first part, plus CRLF and the second
										// part if present, each decoded as UTF-8; further parts
										// are ignored. A message without parts leaves result
										// empty.
										if (multipart.getCount() > 0) {
											ByteArrayOutputStream dataBos = new ByteArrayOutputStream(3000);
											BodyPart bodyPart = multipart.getBodyPart(0);
											bodyPart.getDataHandler().writeTo(dataBos);
											result = dataBos.toString("UTF-8");
											if (multipart.getCount() > 1) {
												dataBos.reset();
												bodyPart = multipart.getBodyPart(1);
												bodyPart.getDataHandler().writeTo(dataBos);
												result = result.concat("\r\n").concat(dataBos.toString("UTF-8"));
											}
										}
										String from = "Unbekannt";
										if((mimeMessage.getFrom() != null && mimeMessage.getFrom().length > 0)) {
											from = mimeMessage.getFrom()[0].toString();
										}
										// A status code of 10 or the invalid-certificate text in
										// the body gives "10"; an empty result gives "01".
										if (result.contains("status.code=10") || result.contains("status.code.description=Zertifikat ist ungueltig")) {
											// Ungültige Signatur
											logger.log(Level.WARNING, "eTS: Nachricht mit ung\u00fcltiger Signatur empfangen");
											return "10";										
										} else if (result.isEmpty()) {
											// leere Nachricht empfangen
											logger.log(Level.WARNING, "eTS: Nachricht ohne Anhang empfangen");
											return "01";
										} else {
											// Nachricht empfangen
											kvclog(evaConnector, uci, "INFO", "TSS-Abrechnungsinformation-Lieferung empfangen von " + from);
											// The caller strips "00 " to get the reply text.
											return "00 ".concat(result);
										}
									}
								}
							}
						}
					}
				}
				// A round without a match closes the inbox and expunges anything flagged so far.
				remoteInbox.close(expungeFlag); // keep the messages not marked deleted
				long difference = System.currentTimeMillis() - before;
				// Each round takes at least about a second: a round of 300 ms sleeps 700 ms, and
				// one of 1500 ms still sleeps 1000 ms.
				long delay = (difference <= 1000) ? 1000 - difference : 1000;
				Thread.sleep(delay); // Wait some, then check again for
										// incoming messages
			}
		} catch (InterruptedException | MessagingException | RuntimeException | IOException e) {
			logger.log(Level.WARNING, "eTS", e);
			return "30";
		} finally {
			// finally runs on every exit, including the returns inside the loop, so the inbox is
			// closed with expunge and the store is closed each time.
			if (remoteInbox != null) {
				if (remoteInbox.isOpen()) {
					try {
						remoteInbox.close(expungeFlag);
					} catch (MessagingException e) {
						logger.log(Level.WARNING, "eTS", e);
					}
				}
			}
			if (store != null) {
				try {
					store.close();
				} catch (MessagingException e) {
					logger.log(Level.WARNING, "eTS", e);
				}
			}
		}
	}

	/**
	 * Unit-Test: main()
	 */
	public static void main(String[] args) throws Exception {
		// Replaces the logger's handlers with one console handler at Level.ALL and turns off
		// parent handlers, so each record prints once.
		Logger logger = Logger.getAnonymousLogger();
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers)
			logger.removeHandler(handler);
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(Level.ALL);
		logger.addHandler(ch);
		
		EVAConnector evaConnector = new EVAConnector(logger);
		evaConnector.connect("192.168.38.40");
		String uci = "DEV";

		// Request bauen
		String cmd = " N mailTo,parameters";
		cmd += " S mailTo=\"eTS.1.Audit@kv-safenet.de\"";
		cmd += " S parameters(\"since\")=\"19800101\"";
		cmd += " W $$MsgBundle^ETSPRO2(mailTo,.parameters)";
		String base64EncodedMsgBundle = evaConnector.getEVADirect().executeCommandWithoutStringTranslation(null, uci, cmd);

		// Session bauen
		Session session = null;

		// The session stays null, so getAppointments creates and checks one itself.
		GetAppointmentsWorker getAppointmentsWorker = new GetAppointmentsWorker(evaConnector, logger, uci, base64EncodedMsgBundle, session);
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The dialog is built on the event thread and runs the worker; showDialog returns
				// the worker's result string.
				ProgressDialog getAppointmentsDialog = new ProgressDialog(null, getAppointmentsWorker, null, null, false, null, true, "KV-Connect", "TSS-Abrechnungsinformation abrufen", "Die Daten werden abgerufen...");
				String result = (String) getAppointmentsDialog.showDialog();
				// The first two characters are the result code; on "00", replaceFirst removes the
				// "00 " prefix before the XML's "<" so the retriever receives the bare reply.
				String resultCode = result.substring(0, 2);
				if(resultCode.equals("00")) {
					result = result.replaceFirst("00 <", "<");
					ETSResponseRetriever retriever = new ETSResponseRetriever(logger, evaConnector, uci);
					retriever.setDOMasString(result);
					retriever.retrieve();
				}
				// The connection is closed after the dialog whatever the result code was.
				try {
					evaConnector.disconnect();
				} catch (RuntimeException ex) {
					logger.log(Level.SEVERE, null, ex);
				}
			}
		});
	}
}
