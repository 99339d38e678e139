/*
 * Immutable id/name pair of a medical specialty, deserialized from JSON by Genson through the
 * annotated constructor and then only read.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Fachrichtung bei termed (public/specs/all, specs eines Arztes).
 */
public class Spec {

	private final String id;
	private final String name;

	@JsonCreator
	public Spec(@JsonProperty("id") String id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}
}
