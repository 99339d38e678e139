/*
 * Holds the delivery status of one message as three strings, processed, sms and email, read from
 * JSON; unlike most types here, each value can be replaced later through its setter.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Zustellstatus einer Nachricht (private/doctor/message/{id}/status).
 */
public class MessageStatus {

	private String processed;
	private String sms;
	private String email;

	/**
	 * Genson uses this constructor for deserialization and binds each argument by the JSON key
	 * named in its annotation.
	 */
	@JsonCreator
	public MessageStatus(@JsonProperty("processed") String processed, @JsonProperty("sms") String sms, @JsonProperty("email") String email) {
		this.processed = processed;
		this.sms = sms;
		this.email = email;
	}

	public String getProcessed() {
		return this.processed;
	}

	public void setProcessed(String processed) {
		this.processed = processed;
	}

	public String getSms() {
		return this.sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
