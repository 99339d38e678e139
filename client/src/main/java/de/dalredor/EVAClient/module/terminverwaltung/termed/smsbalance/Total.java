/*
 * Immutable set of four SMS counters read from snake-case JSON keys; every counter, including the
 * monthly limit, is kept as a string, so callers must parse it before comparing or adding.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * SMS-Summen des laufenden Monats.
 */
public class Total {

	private final String billableSms;
	private final String deliveredSms;
	private final String monthlyLimit;
	private final String sentSms;

	/**
	 * Example: sent_sms "12" and monthly_limit "100" arrive as strings, so getting the remaining
	 * 88 needs Integer.parseInt on both.
	 */
	@JsonCreator
	public Total(@JsonProperty("billable_sms") String billableSms, @JsonProperty("delivered_sms") String deliveredSms,
			@JsonProperty("monthly_limit") String monthlyLimit, @JsonProperty("sent_sms") String sentSms) {
		this.billableSms = billableSms;
		this.deliveredSms = deliveredSms;
		this.monthlyLimit = monthlyLimit;
		this.sentSms = sentSms;
	}

	public String getBillableSms() {
		return this.billableSms;
	}

	public String getDeliveredSms() {
		return this.deliveredSms;
	}

	public String getMonthlyLimit() {
		return this.monthlyLimit;
	}

	public String getSentSms() {
		return this.sentSms;
	}
}
