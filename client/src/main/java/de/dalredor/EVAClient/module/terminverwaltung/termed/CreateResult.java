/*
 * Per-appointment result with final fields. Genson builds it from JSON through the annotated
 * constructor, and code can also build one directly with a numeric status.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Ergebnis je Termin beim Anlegen (appointments/create): UID und Status (http-Code).
 */
public class CreateResult {

	private final String uid;
	private final String status;

	@JsonCreator
	public CreateResult(@JsonProperty("uid") String uid, @JsonProperty("status") String status) {
		this.uid = uid;
		this.status = status;
	}

	/**
	 * Turns the int into its decimal text, e.g. 201 becomes "201", so both constructors store the
	 * status the same way.
	 */
	public CreateResult(String uid, int status) {
		this(uid, String.valueOf(status));
	}

	public String getUid() {
		return this.uid;
	}

	public String getStatus() {
		return this.status;
	}
}
