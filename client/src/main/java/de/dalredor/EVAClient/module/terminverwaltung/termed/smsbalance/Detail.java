/*
 * Immutable count of sent SMS for one id, read from JSON; sent_sms stays a string and is not
 * parsed as a number.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Gesendete SMS eines Arztes in einem Monat.
 */
public class Detail {

	private final String id;
	private final String sentSms;

	@JsonCreator
	public Detail(@JsonProperty("id") String id, @JsonProperty("sent_sms") String sentSms) {
		this.id = id;
		this.sentSms = sentSms;
	}

	public String getId() {
		return this.id;
	}

	public String getSentSms() {
		return this.sentSms;
	}
}
