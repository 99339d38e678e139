/*
 * Copies sent messages into the account's sent folder over IMAP, using one daemon worker thread.
 * The constructor reads the IMAP host, port, security and folder name once from the account
 * global. offer queues a job, and append opens the store lazily on the worker and reuses it for
 * later messages. close stops new jobs, waits for the queued ones and then closes the store.
 */
package util;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Legt gesendete Mails über IMAP im Gesendet-Ordner des E-Mail-Kontos ab. Die IMAP-Daten stehen beim
 * Konto in ^PRM("EMAIL","account",Adresse,"imap server"/"imap port"/"imap security"/"sent folder"),
 * Benutzer und Passwort sind die des SMTP-Profils. Die Ablage läuft nacheinander in einem eigenen
 * Thread; Fehler werden nur protokolliert, der Versand geht weiter.
 */
public class SentFolderAppender implements AutoCloseable
{
	private final SMTPMailSender.SMTPProfile profile;
	private final Logger logger;
	private final String host;
	private final int port;
	private final boolean ssl;
	private final String folderName;
	/**
	 * A single thread appends in the order of offer and is the only thread to use the store while
	 * jobs run. As a daemon thread it does not keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "EVA-Mail Gesendet-Ordner");
		thread.setDaemon(true);
		return thread;
	});
	private Store store;
	
	public SentFolderAppender(EVAConnector evaConnector, String uci, SMTPMailSender.SMTPProfile profile, Logger logger) throws MumpsExecuteException, RemoteException
	{
		this.profile = profile;
		this.logger = logger;
		
		Globals account = evaConnector.getGlobals(uci, "PRM", 1, "EMAIL", "account", profile.getAddress());
		int imapPort;
		
		try
		{
			// Parsed like the SMTP port: an empty or non-numeric entry gives -1, which offer
			// treats as not configured.
			imapPort = Integer.parseInt(SMTPMailSender.value(account, "imap port").trim());
		}
		catch(NumberFormatException ex)
		{
			imapPort = -1;
		}
		
		host = SMTPMailSender.value(account, "imap server").trim();
		port = imapPort;
		// Only "SSL" in any case selects imaps. "STARTTLS" or anything else uses plain imap,
		// because no starttls property is set.
		ssl = SMTPMailSender.value(account, "imap security").trim().equalsIgnoreCase("SSL");
		// A blank entry falls back to the folder name "Sent".
		folderName = SMTPMailSender.value(account, "sent folder").isBlank() ? "Sent" : SMTPMailSender.value(account, "sent folder").trim();
	}
	
	/**
	 * Nachricht zur Ablage vormerken (kehrt sofort zurück).
	 */
	public void offer(MimeMessage message)
	{
		// Without a usable host and port, every offer logs this warning and drops the copy; the
		// mail itself has already been sent.
		if(host.isEmpty() || port <= 0)
		{
			logger.log(Level.WARNING, "E-Mail-Konto " + profile.getAddress() + ": kein IMAP-Server für den Gesendet-Ordner eingestellt");
			return;
		}
		
		// submit returns at once. After close has called shutdown, it throws
		// RejectedExecutionException.
		executor.submit(() -> append(message));
	}
	
	private void append(MimeMessage message)
	{
		try
		{
			// The store is opened on the first job and reopened when the server has dropped it, so
			// a long run survives a closed connection.
			if(store == null || !store.isConnected())
			{
				Properties properties = new Properties();
				String protocol = ssl ? "imaps" : "imap";
				
				properties.put("mail." + protocol + ".connectiontimeout", "30000");
				properties.put("mail." + protocol + ".timeout", "60000");
				store = Session.getInstance(properties).getStore(protocol);
				// IMAP logs in with the SMTP profile's user and password.
				store.connect(host, port, profile.getUser(), profile.getPassword());
			}
			
			Folder folder = store.getFolder(folderName);
			
			// A missing folder is created to hold messages, so the first append to a new account
			// still succeeds.
			if(!folder.exists())
				folder.create(Folder.HOLDS_MESSAGES);
			
			// Marking the copy as seen keeps it from showing up as unread in the sent folder.
			message.setFlag(Flags.Flag.SEEN, true);
			folder.appendMessages(new Message[]{message});
		}
		catch(MessagingException ex)
		{
			// Only MessagingException is logged here. Any other exception stays inside the
			// discarded Future of submit.
			logger.log(Level.WARNING, "E-Mail konnte nicht im Gesendet-Ordner " + folderName + " abgelegt werden", ex);
		}
	}
	
	/**
	 * Wartet auf die vorgemerkten Ablagen (höchstens eine Minute) und trennt die IMAP-Verbindung.
	 */
	@Override
	public void close()
	{
		executor.shutdown();
		
		try
		{
			// Waits at most one minute for queued appends; on timeout the outcome is only logged.
			if(!executor.awaitTermination(1, TimeUnit.MINUTES))
				logger.log(Level.WARNING, "Ablage im Gesendet-Ordner nicht rechtzeitig beendet");
		}
		catch(InterruptedException ex)
		{
			// Restores the interrupt flag so the caller still sees the interruption; the store is
			// closed anyway.
			Thread.currentThread().interrupt();
		}
		
		if(store != null)
		{
			try
			{
				store.close();
			}
			catch(MessagingException ex)
			{
				logger.log(Level.FINE, "IMAP-Verbindung konnte nicht sauber beendet werden", ex);
			}
		}
	}
}
