/*
 * Sends mail over SMTP using the account data stored under ^PRM("EMAIL","account",address).
 * loadProfile reads host, port, user, sender name and security mode, and has the host decrypt the
 * stored password; it returns null when host or port is unusable. connect builds a javax.mail
 * session and transport from that profile and keeps both, together with the profile, in fields.
 * send refuses to run without an open transport, builds a multipart message and sends it over that
 * shared transport until close drops it.
 */
package util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Versand über SMTP (javax.mail) mit einem E-Mail-Konto aus ^PRM("EMAIL","account",Adresse,...).
 * Eine Verbindung wird mit {@link #connect(SMTPProfile)} aufgebaut und für mehrere Mails genutzt.
 */
public class SMTPMailSender implements AutoCloseable
{
	/**
	 * SMTP-Daten eines E-Mail-Kontos
	 */
	public static class SMTPProfile
	{
		private final String address;
		private final String senderName;
		private final String host;
		private final int port;
		private final String user;
		/**
		 * Holds the decrypted plain password, because loadProfile decrypts it before building the
		 * profile.
		 */
		private final String password;
		/** "SSL", "STARTTLS" oder leer (unverschlüsselt) */
		private final String security;
		
		/**
		 * connect compares security with exact equals, so callers should pass it trimmed and
		 * upper-cased, as loadProfile does.
		 */
		public SMTPProfile(String address, String senderName, String host, int port, String user, String password, String security)
		{
			this.address = address;
			this.senderName = senderName;
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
			this.security = security;
		}
		
		public String getAddress()
		{
			return address;
		}
		
		public String getSenderName()
		{
			return senderName;
		}
		
		public String getUser()
		{
			return user;
		}
		
		public String getPassword()
		{
			return password;
		}
	}
	
	private final Logger logger;
	/**
	 * transport, session and profile are null until connect succeeds; close clears only transport,
	 * which is enough to make isConnected false.
	 */
	private Transport transport;
	private Session session;
	private SMTPProfile profile;
	
	public SMTPMailSender(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * SMTP-Daten des Kontos senderAddress laden.
	 * @return Profil oder null, wenn Server oder Port des Kontos fehlen
	 */
	public static SMTPProfile loadProfile(EVAConnector evaConnector, String uci, String senderAddress, Logger logger) throws MumpsExecuteException, RemoteException
	{
		// The account's settings are subscripts below this node; a subscript that is not set reads
		// as "" through value.
		Globals account = evaConnector.getGlobals(uci, "PRM", 1, "EMAIL", "account", senderAddress);
		String host = value(account, "smtp server");
		int port;
		
		try
		{
			// Trimming first lets " 587" parse to 587; an empty or non-numeric entry such as "" or
			// "abc" falls into the catch and becomes -1.
			port = Integer.parseInt(value(account, "smtp port").trim());
		}
		catch(NumberFormatException ex)
		{
			port = -1;
		}
		
		// A blank host, or a port of 0 or -1, yields null rather than an exception, so the caller
		// decides how to report the unusable account.
		if(host.isBlank() || port <= 0)
		{
			logger.log(Level.WARNING, "E-Mail-Konto " + senderAddress + ": SMTP-Server oder -Port fehlt");
			return null;
		}
		
		// Das verschlüsselte Passwort kommt mit dem Konto; entschlüsselt wird es ohne Zeichensatzumsetzung.
		String encrypted = value(account, "smtp password");
		// An empty stored password skips the host call. Otherwise the quotes are escaped so the
		// value stays a single string literal inside the command.
		String password = encrypted.isEmpty() ? "" : evaConnector.executeCommandWithoutStringTranslation(uci, "W $$PASSDEC^UTIL1(\"" + MumpsHelper.escapeQuotationMarks(encrypted) + "\")");
		
		// Host and security are trimmed, and security is upper-cased, so " starttls" becomes
		// "STARTTLS" and matches connect. Sender name and user are passed unchanged.
		return new SMTPProfile(senderAddress, value(account, "sender name"), host.trim(), port, value(account, "smtp user"), password, value(account, "smtp security").trim().toUpperCase());
	}
	
	/**
	 * Turns a missing subscript into "", so callers can use trim, isBlank or isEmpty without null
	 * checks.
	 */
	static String value(Globals globals, String subscript)
	{
		String value = globals.getValueFromSubindizes(subscript);
		return value != null ? value : "";
	}
	
	public void connect(SMTPProfile profile) throws MessagingException
	{
		// Only "SSL" selects the smtps protocol, whose properties live under mail.smtps.*.
		// "STARTTLS" and "" both use smtp.
		boolean ssl = profile.security.equals("SSL");
		String protocol = ssl ? "smtps" : "smtp";
		Properties properties = new Properties();
		
		properties.put("mail." + protocol + ".host", profile.host);
		properties.put("mail." + protocol + ".port", String.valueOf(profile.port));
		// Authentication is requested only when a user is configured, which matches the two
		// connect variants below.
		properties.put("mail." + protocol + ".auth", String.valueOf(!profile.user.isEmpty()));
		// Timeouts are in milliseconds: 30 s to open the connection and 60 s per read.
		properties.put("mail." + protocol + ".connectiontimeout", "30000");
		properties.put("mail." + protocol + ".timeout", "60000");
		
		if(profile.security.equals("STARTTLS"))
		{
			// These keys are always under mail.smtp because STARTTLS never goes with smtps here.
			// Setting required makes the connection fail instead of continuing unencrypted.
			properties.put("mail.smtp.starttls.enable", "true");
			properties.put("mail.smtp.starttls.required", "true");
		}
		
		// getInstance, unlike getDefaultInstance, gives each connection its own session with these
		// properties.
		session = Session.getInstance(properties);
		transport = session.getTransport(protocol);
		
		// Without a user, connect() takes host and port from the session properties set above.
		if(profile.user.isEmpty())
			transport.connect();
		else
			transport.connect(profile.host, profile.port, profile.user, profile.password);
		
		// The profile is stored only after a successful connect, so send always uses the account
		// the transport was opened for.
		this.profile = profile;
		logger.log(Level.FINE, "SMTP-Verbindung zu " + profile.host + ":" + profile.port + " aufgebaut");
	}
	
	public boolean isConnected()
	{
		return transport != null && transport.isConnected();
	}
	
	/**
	 * Eine Mail über die bestehende Verbindung senden.
	 * @param html Text ist HTML (sonst reiner Text)
	 * @return die gesendete Nachricht (z. B. für den Gesendet-Ordner)
	 */
	public MimeMessage send(List<String> recipients, String subject, String text, boolean html, List<Path> attachments) throws MessagingException, IOException
	{
		if(!isConnected())
			throw new MessagingException("Keine Verbindung zum SMTP-Server");
		
		MimeMessage message = new MimeMessage(session);
		
		try
		{
			// An empty sender name becomes null, so only the bare address appears in From. UTF-8
			// encodes names with umlauts.
			message.setFrom(new InternetAddress(profile.address, profile.senderName.isEmpty() ? null : profile.senderName, "UTF-8"));
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new MessagingException("Absender ungültig", ex);
		}
		
		// InternetAddress.parse splits comma-separated lists, so a single entry such as "a@x, b@y"
		// adds two TO addresses. A malformed address throws an AddressException, which is a
		// MessagingException.
		for(String recipient : recipients)
			message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient.trim()));
		
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		
		textPart.setText(text, "UTF-8", html ? "html" : "plain");
		multipart.addBodyPart(textPart);
		
		for(Path attachment : attachments)
		{
			MimeBodyPart attachmentPart = new MimeBodyPart();
			attachmentPart.attachFile(attachment.toFile());
			// The file name is encoded with UTF-8; the null encoding argument lets the library
			// choose between B and Q.
			attachmentPart.setFileName(MimeUtility.encodeText(attachment.getFileName().toString(), "UTF-8", null));
			multipart.addBodyPart(attachmentPart);
		}
		
		message.setContent(multipart);
		// saveChanges fills the MIME and Message-ID headers, so the returned message can be stored
		// elsewhere with the same headers.
		message.saveChanges();
		transport.sendMessage(message, message.getAllRecipients());
		
		logger.log(Level.FINE, "E-Mail an " + recipients + " gesendet");
		return message;
	}
	
	@Override
	public void close()
	{
		if(transport != null)
		{
			try
			{
				transport.close();
			}
			catch(MessagingException ex)
			{
				// A failed close is only logged. The field is cleared anyway, so a second close
				// does nothing.
				logger.log(Level.FINE, "SMTP-Verbindung konnte nicht sauber beendet werden", ex);
			}
			transport = null;
		}
	}
}
