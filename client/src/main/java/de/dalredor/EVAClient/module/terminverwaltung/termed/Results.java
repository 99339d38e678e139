/*
 * Wraps a JSON object whose "results" key holds an array of VEvent entries. Genson builds it
 * through the annotated constructor, getVEvents returns that array, and setToken replaces it.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

public class Results {
	
	private VEvent[] vEvent;
	
	@JsonCreator
	public Results(@JsonProperty("results")VEvent[] vEvent) {
		this.vEvent = vEvent;
	}
	
	public VEvent[] getVEvents() {
		return this.vEvent;
	}

	public void setToken(VEvent[] eEvents) {
		this.vEvent = eEvents;
	}
	
}
