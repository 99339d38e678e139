/*
 * Combines the month totals with lists of Detail entries grouped by string key; both parts come
 * from one JSON object through the annotated constructor and can be replaced later by setters.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Map;

/**
 * SMS-Kontingent (private/doctor/sms/balance): Summen des Monats und je Monat die Ärzte.
 */
public class SmsBalance {

	private Total total;
	/**
	 * Each key of the JSON object maps to its list of Detail entries; the map is stored as passed
	 * in, without a copy.
	 */
	private Map<String, ArrayList<Detail>> details;

	@JsonCreator
	public SmsBalance(@JsonProperty("total") Total total, @JsonProperty("details") Map<String, ArrayList<Detail>> details) {
		this.total = total;
		this.details = details;
	}

	public Total getTotal() {
		return this.total;
	}

	public void setTotal(Total total) {
		this.total = total;
	}

	public Map<String, ArrayList<Detail>> getDetails() {
		return this.details;
	}

	public void setDetails(Map<String, ArrayList<Detail>> details) {
		this.details = details;
	}
}
