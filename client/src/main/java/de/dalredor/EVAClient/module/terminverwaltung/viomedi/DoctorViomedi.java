/*
 * Immutable holder for one doctor read from JSON by Genson. The @JsonCreator constructor maps the
 * keys _id, gender, title, last_name, first_name and specs onto final fields, and plain getters
 * return them.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Arzt eines Viomedi-Kontos (Liste "subs" des Benutzers) mit seinen Fachrichtungen.
 */
public class DoctorViomedi {
    private final String id;
    private final String gender;
    private final String title;
    private final String lastName;
    private final String firstName;
    /**
     * Nested objects of the specs key, each built by SpecViomedi's own creator; getSpecs hands out
     * this same array, not a copy.
     */
    private final SpecViomedi[] specs;

    /**
     * All fields are final, so Genson must build the object through this constructor.
     */
    @JsonCreator
    public DoctorViomedi(@JsonProperty("_id") String id, @JsonProperty("gender") String gender, @JsonProperty("title") String title,
            @JsonProperty("last_name") String lastName, @JsonProperty("first_name") String firstName,
            @JsonProperty("specs") SpecViomedi[] specs) {
        this.id = id;
        this.gender = gender;
        this.title = title;
        this.lastName = lastName;
        this.firstName = firstName;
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

    public SpecViomedi[] getSpecs() {
        return this.specs;
    }
}
