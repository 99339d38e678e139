/*
 * A dialog object that sends a workstation e-mail through SMTP on port 25 with JavaMail and can
 * print it. The constructor only stores sender, recipient, server, account, the eio workstation
 * value, default attachments and the logger. isMailserverReachable probes the server with a plain
 * socket. sendMail builds a multipart message with an HTML body and any attachments, sends it, and
 * keeps the subject and text for getSubject and getText. print removes the markup and prints
 * subject and text, and isPrint reports the print checkbox.
 */
package de.dalredor.abasoftlogger;

import java.awt.Component;
import java.awt.Window;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Versand einer E-Mail des Arbeitsplatzes (z.B. einer Bestellung) über einen SMTP-Server (Port 25),
 * mit Absender, Empfänger, Kundenkennung und Anhängen; auf Wunsch zusätzlich ausgedruckt.
 */
public class MailDialog extends JDialog {

	private static final int SMTP_PORT = 25;

	private final String mailsenderAddress;
	private final String mailRecipientAddress;
	private final String mailserver;
	private final String mailserverAccount;
	private final String eio;
	private final List<File> attachments;
	private final Logger logger;
	private final JCheckBox printCheckBox = new JCheckBox("E-Mail ausdrucken");
	private final JTextArea textArea = new JTextArea();
	private String subject = "";
	private boolean calledByLicenseDialog;

	public MailDialog(Component parent, String mailsenderAddress, String mailRecipientAddress, String mailserver, String mailserverAccount,
			String kubez, String eio, List<File> attachments, Logger logger) {
		// Owner resolution: null stays null, a Window is used directly, and any other component
		// contributes its enclosing window.
		super(parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		this.mailsenderAddress = mailsenderAddress;
		this.mailRecipientAddress = mailRecipientAddress;
		this.mailserver = mailserver;
		this.mailserverAccount = mailserverAccount;
		this.eio = eio;
		this.attachments = attachments;
		this.logger = logger;
	}

	/** Aufruf aus der Lizenzbestellung: keine Protokolldateien anhängen */
	public void setCalledByLicenseDialog(boolean calledByLicenseDialog) {
		// When this flag is set and sendMail gets files == null, nothing is attached instead of
		// the stored default list.
		this.calledByLicenseDialog = calledByLicenseDialog;
	}

	/** nimmt der Mail-Server (Port 25) innerhalb von 3 Sekunden eine Verbindung an? */
	public boolean isMailserverReachable() {
		// Try-with-resources closes the probe socket right after a successful connect, and connect
		// waits at most 3000 ms.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(mailserver, SMTP_PORT), 3000);
			return true;
		} catch (IOException | IllegalArgumentException ex) {
			logger.log(Level.INFO, "Mail-Server " + mailserver + " nicht erreichbar: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Sendet die E-Mail (HTML-Text) über den Server; der Betreff nennt Kundenkennung und Arbeitsplatz.
	 */
	public void sendMail(String mailSubject, String from, String kunde, String to, String server, String account, List<File> files, String text)
			throws MessagingException, IOException {
		// Server and account come from the parameters, not from the fields. The timeouts are 10 s
		// to connect and 30 s for socket reads and writes.
		Properties properties = new Properties();
		properties.put("mail.smtp.host", server);
		properties.put("mail.smtp.port", String.valueOf(SMTP_PORT));
		properties.put("mail.smtp.connectiontimeout", "10000");
		properties.put("mail.smtp.timeout", "30000");
		properties.put("mail.smtp.user", account);
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		// Example: subject "Bestellung", kunde "K1" and eio "7" give "Bestellung (K1, Arbeitsplatz
		// 7)". The field is set before sending, so it keeps this value even if the send fails.
		subject = MessageFormat.format("{0} ({1}, Arbeitsplatz {2})", mailSubject, kunde, eio);
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		Multipart multipart = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(text, "UTF-8", "html");
		multipart.addBodyPart(textPart);
		// Explicit files win. Without them, the constructor's list is used, unless the dialog was
		// called from the license dialog, in which case nothing is attached.
		List<File> anhaenge = files != null ? files : calledByLicenseDialog ? null : attachments;
		if (anhaenge != null) {
			for (File file : anhaenge) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(file);
				multipart.addBodyPart(part);
			}
		}
		message.setContent(multipart);
		// Transport.send connects, sends and disconnects; failures surface as MessagingException.
		// The text is stored for getText only after a successful send.
		Transport.send(message);
		textArea.setText(text);
	}

	/**
	 * State of the "E-Mail ausdrucken" checkbox.
	 */
	public boolean isPrint() {
		return printCheckBox.isSelected();
	}

	/** druckt Betreff und Text der E-Mail auf dem Standarddrucker */
	public void print(String printSubject, String text) {
		try {
			// Each <br> becomes a line break and then every other tag is dropped; for example
			// "A<br><b>B</b>" prints as "A", a new line, then "B". Entities are left as they are.
			// JTextComponent.print() first shows the print dialog, and its boolean result is
			// ignored.
			JTextArea printArea = new JTextArea(printSubject + "\n\n" + text.replaceAll("<br>", "\n").replaceAll("<[^>]+>", ""));
			printArea.print();
		} catch (PrinterException ex) {
			logger.log(Level.WARNING, "Die E-Mail konnte nicht gedruckt werden", ex);
		}
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return textArea.getText();
	}

	public String getMailsenderAddress() {
		return mailsenderAddress;
	}

	public String getMailRecipientAddress() {
		return mailRecipientAddress;
	}

	public String getMailserver() {
		return mailserver;
	}

	public String getMailserverAccount() {
		return mailserverAccount;
	}
}
