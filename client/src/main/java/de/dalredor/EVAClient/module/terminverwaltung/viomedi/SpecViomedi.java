/*
 * Immutable pair of _id and name for one specialty, filled by Genson through the @JsonCreator
 * constructor and read only through its two getters.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonProperty;

/**
 * Fachrichtung eines Viomedi-Arztes.
 */
public class SpecViomedi {
    private final String id;
    private final String name;

    @JsonCreator
    public SpecViomedi(@JsonProperty("_id") String id, @JsonProperty("name") String name) {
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
