/*
 * Identifies the account to lock by username alone, under the JSON key "username". The field is
 * null until set.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Sperren eines Benutzerkontos.
 */
public class LockRequest
{
    public static final String ENDPOINT = "lock";
    public static final String USERNAME = "username";

    private String username;

    @JsonProperty(USERNAME)
    public String getUsername()
    {
        return username;
    }

    @JsonProperty(USERNAME)
    public void setUsername(String username)
    {
        this.username = username;
    }
}
