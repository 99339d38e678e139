/*
 * Immutable result entry for one sent message, carrying its id, message text and status as plain
 * strings read from JSON.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Antwort je gesendeter Nachricht (private/doctor/message): ID, Text und Status.
 */
public class SendMessageStatus {

	private final String id;
	private final String message;
	private final String status;

	/**
	 * Used by Genson for deserialization; status is kept as a free-form string, not mapped to an
	 * enum.
	 */
	@JsonCreator
	public SendMessageStatus(@JsonProperty("id") String id, @JsonProperty("message") String message, @JsonProperty("status") String status) {
		this.id = id;
		this.message = message;
		this.status = status;
	}

	public String getId() {
		return this.id;
	}

	public String getMessage() {
		return this.message;
	}

	public String getStatus() {
		return this.status;
	}
}
