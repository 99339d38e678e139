/*
 * Adds a userExists flag to the StandardResponse fields; both accessors map it to the JSON key
 * userExists, which lookupUsername decodes with Genson.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

public class LookupResponse extends StandardResponse {

    public static final String USER_EXITS = "userExists";

    private boolean userExists;

    @JsonProperty(USER_EXITS)
    public boolean getUserExists() {
        return userExists;
    }

    @JsonProperty(USER_EXITS)
    public void setUserExists(boolean userExists) {
        this.userExists = userExists;
    }
}
