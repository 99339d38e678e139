/*
 * Doctor record with final fields. Genson builds it from JSON through the annotated constructor,
 * and the getters only return the stored values.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Arzt bei termed (private/doctor/doctors) mit seinen Fachrichtungen.
 */
public class Doctor {

	/**
	 * The ID is held as text, not as a number.
	 */
	private final String id;
	private final String gender;
	private final String title;
	private final String lastName;
	private final String firstName;
	private final String tel;
	private final String description;
	private final Spec[] specs;

	/**
	 * The JSON keys last_name and first_name map to lastName and firstName. Every other key has
	 * the same name as its parameter.
	 */
	@JsonCreator
	public Doctor(@JsonProperty("id") String id, @JsonProperty("gender") String gender, @JsonProperty("title") String title,
			@JsonProperty("last_name") String lastName, @JsonProperty("first_name") String firstName, @JsonProperty("tel") String tel,
			@JsonProperty("description") String description, @JsonProperty("specs") Spec[] specs) {
		this.id = id;
		this.gender = gender;
		this.title = title;
		this.lastName = lastName;
		this.firstName = firstName;
		this.tel = tel;
		this.description = description;
		// The specs array is stored as passed, and getSpecs returns that same array. A caller that
		// changes its elements therefore changes this record too.
		this.specs = specs;
	}

	public String getId() {
		return this.id;
	}

	public String getGender() {
		return this.gender;
	}

	public String getTitle() {
		return this.title;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getTel() {
		return this.tel;
	}

	public String getDescription() {
		return this.description;
	}

	public Spec[] getSpecs() {
		return this.specs;
	}
}
