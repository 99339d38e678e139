/*
 * Holds, without changing it, what the mail dialog collected in mass-configuration mode: sender,
 * subject, salutation, text or HTML template, ZIP handling and the attachments every recipient
 * gets.
 */
package welvedor;

import java.io.File;
import java.util.List;

/**
 * Eingaben des Mail-Dialogs im Modus {@link WelveDor.MailMode#MASS_CONFIG}: der Mail-Teil eines
 * Massenversand-Jobs.
 */
public class MassMailConfigResult
{
	private final String senderAddress;
	/**
	 * Display form of the sender, while senderAddress holds the bare address.
	 */
	private final String senderProfile;
	private final String subject;
	private final int salutationIndex;
	private final String mailText;
	private final boolean html;
	/**
	 * Name of the HTML template whose content is in mailText; it is used only when html is true.
	 */
	private final String htmlTemplateFileName;
	private final MassMailZIPMode zipMode;
	/**
	 * Stored as passed, without a copy, so changes the caller makes to the list show through the
	 * getter.
	 */
	private final List<File> generalAttachments;
	
	/**
	 * Every value is taken as given, with no checks; a null zipMode or list is kept as null.
	 */
	public MassMailConfigResult(String senderAddress, String senderProfile, String subject, int salutationIndex, String mailText, boolean html, String htmlTemplateFileName, MassMailZIPMode zipMode, List<File> generalAttachments)
	{
		this.senderAddress = senderAddress;
		this.senderProfile = senderProfile;
		this.subject = subject;
		this.salutationIndex = salutationIndex;
		this.mailText = mailText;
		this.html = html;
		this.htmlTemplateFileName = htmlTemplateFileName;
		this.zipMode = zipMode;
		this.generalAttachments = generalAttachments;
	}
	
	public String getSenderAddress()
	{
		return senderAddress;
	}
	
	/** Anzeigename des Absenders ("Name <Adresse>") */
	public String getSenderProfile()
	{
		return senderProfile;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	/** Index der Anrede (0 = keine Anrede) */
	public int getSalutationIndex()
	{
		return salutationIndex;
	}
	
	/** Text oder, bei HTML, der Inhalt der HTML-Vorlage */
	public String getMailText()
	{
		return mailText;
	}
	
	public boolean isHtml()
	{
		return html;
	}
	
	public String getHtmlTemplateFileName()
	{
		return htmlTemplateFileName;
	}
	
	public MassMailZIPMode getZIPMode()
	{
		return zipMode;
	}
	
	/** Anhänge, die jeder Empfänger erhält */
	public List<File> getGeneralAttachments()
	{
		return generalAttachments;
	}
}
