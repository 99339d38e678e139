/*
 * Genson builds this pair from JSON through the annotated constructor, which maps the keys uid and
 * status to the final fields.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Eine Änderung im Kalender eines Arztes (private/doctor/{id}/get_calendar_changes/{token}).
 */
public class CalendarChange {

	private final String uid;
	private final String status;

	@JsonCreator
	public CalendarChange(@JsonProperty("uid") String uid, @JsonProperty("status") String status) {
		// Both values are stored as given with no checks, so either may be null.
		this.uid = uid;
		this.status = status;
	}
}
