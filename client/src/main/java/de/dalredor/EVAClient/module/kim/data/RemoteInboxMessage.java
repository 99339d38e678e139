/*
 * Carries the header data of one message listed in a remote inbox: its ID, senders, subject,
 * header values, recipients and sent date. All values are set once in the constructor and read
 * back through getters. The arrays are stored and returned as given, so the caller and this object
 * share them.
 */
package de.dalredor.EVAClient.module.kim.data;

import java.util.Date;

import javax.mail.Address;

public class RemoteInboxMessage {
	
	private String messageID;
	private Address[] from;
	private String subject;
	private String[] kimDienstkennung;
	private Address[] recipients;
	private Date sentDate;
	
	public RemoteInboxMessage(String messageID, Address[] from, String subject, String[] kimDienstkennung, Address[] recipients, Date sentDate) {
		this.messageID = messageID;
		this.from = from;
		this.subject = subject;
		this.kimDienstkennung = kimDienstkennung;
		this.recipients = recipients;
		this.sentDate = sentDate;
	}
	
	public String getMessageID() {
		return this.messageID;
	}
	
	public Address[] getFrom() {
		return this.from;
	}
	
	public String getSubject() {
		return this.subject;
	}
	
	public String[] getKimDienstkennung() {
		return this.kimDienstkennung;
	}
	
	public Address[] getRecipients() {
		return this.recipients;
	}
	
	public Date getSentDate() {
		return this.sentDate;
	}
}
