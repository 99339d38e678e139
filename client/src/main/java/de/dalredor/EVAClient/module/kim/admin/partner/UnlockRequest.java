/*
 * Identifies the account to unlock by username alone, under the JSON key "username". The field is
 * null until set.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Entsperren eines Benutzerkontos.
 */
public class UnlockRequest
{
    public static final String ENDPOINT = "unlock";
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
