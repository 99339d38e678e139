/*
 * Holds a stored mass-mailing job's mail settings for display in the dialog's view mode. It is
 * filled once through the constructor and only read afterwards.
 */
package welvedor;

import java.io.File;
import java.util.List;

/**
 * Mail-Teil eines Massenversand-Jobs zur Ansicht im Mail-Dialog ({@link WelveDor.MailMode#MASS_VIEW}).
 */
public class MassMailViewData
{
	/**
	 * Text shown to identify the job; it is not part of the mail itself.
	 */
	private final String description;
	private final String senderProfile;
	private final String subject;
	private final int salutationIndex;
	/**
	 * Plain text or, when html is true, the content of the template named by htmlTemplateFileName.
	 */
	private final String mailText;
	private final boolean html;
	private final String htmlTemplateFileName;
	private final MassMailZIPMode zipMode;
	/**
	 * Stored as passed, so the getter returns the caller's own list, not a copy.
	 */
	private final List<File> attachments;
	
	/**
	 * Takes all values unchecked, with nulls kept as they are.
	 */
	public MassMailViewData(String description, String senderProfile, String subject, int salutationIndex, String mailText, boolean html, String htmlTemplateFileName, MassMailZIPMode zipMode, List<File> attachments)
	{
		this.description = description;
		this.senderProfile = senderProfile;
		this.subject = subject;
		this.salutationIndex = salutationIndex;
		this.mailText = mailText;
		this.html = html;
		this.htmlTemplateFileName = htmlTemplateFileName;
		this.zipMode = zipMode;
		this.attachments = attachments;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getSenderProfile()
	{
		return senderProfile;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	public int getSalutationIndex()
	{
		return salutationIndex;
	}
	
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
	
	/** allgemeine Anhänge des Jobs (lokale Dateien) */
	public List<File> getAttachments()
	{
		return attachments;
	}
}
