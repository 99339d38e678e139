/*
 * Carries the single username whose availability is asked about, under the JSON key "username".
 * The field is null until set.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage, ob eine KIM-Mailadresse schon vergeben ist.
 */
public class LookupRequest
{
    public static final String ENDPOINT = "lookup";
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
