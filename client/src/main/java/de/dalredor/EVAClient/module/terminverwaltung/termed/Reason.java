/*
 * Immutable record of one treatment reason in a doctor's list, built once from JSON and then only
 * read; all five values, including id, doctor and step, are kept as strings exactly as delivered.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Behandlungsgrund eines Arztes bei termed (public/reasons/{doctor}).
 */
public class Reason {

	private final String id;
	private final String doctor;
	private final String reason;
	private final String step;
	private final String description;

	/**
	 * Genson's deserializer calls this constructor and binds each parameter by its JSON key; there
	 * are no setters, so the values cannot change afterwards.
	 */
	@JsonCreator
	public Reason(@JsonProperty("id") String id, @JsonProperty("doctor") String doctor, @JsonProperty("reason") String reason,
			@JsonProperty("step") String step, @JsonProperty("description") String description) {
		this.id = id;
		this.doctor = doctor;
		this.reason = reason;
		this.step = step;
		this.description = description;
	}

	public String getId() {
		return this.id;
	}

	public String getDoctor() {
		return this.doctor;
	}

	public String getReason() {
		return this.reason;
	}

	public String getStep() {
		return this.step;
	}

	public String getDescription() {
		return this.description;
	}
}
