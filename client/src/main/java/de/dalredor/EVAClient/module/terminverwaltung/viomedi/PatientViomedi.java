/*
 * Immutable holder for the patient object of a room, which Genson builds through the annotated
 * constructor from the keys _id, name, email and mobile; getters read the values back.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Patient eines Viomedi-Raums (JSON-Objekt "patient" von RtcRoom): ID, Name, E-Mail und Mobilnummer,
 * an die die Einladung geht.
 */
public class PatientViomedi {
    private final String _id;
    private final String name;
    private final String email;
    private final String mobile;

    @JsonCreator
    public PatientViomedi(@JsonProperty("_id") String _id, @JsonProperty("name") String name,
            @JsonProperty("email") String email, @JsonProperty("mobile") String mobile) {
        this._id = _id;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
    }

    /**
     * Names this getter's JSON key _id, so a serialized patient keeps the key it was read from
     * rather than the id derived from the bean name getId.
     */
    @JsonProperty("_id")
    public String getId() {
        return this._id;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getMobile() {
        return this.mobile;
    }
}
