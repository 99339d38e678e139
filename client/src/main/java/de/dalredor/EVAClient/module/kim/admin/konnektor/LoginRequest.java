/*
 * Holds the username and password sent to sign in, each under its own JSON key through a matching
 * getter and setter. Both fields start as null. RenewPasswordRequest extends this class and
 * inherits both properties.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anmeldung an der Managementschnittstelle des Konnektors.
 */
public class LoginRequest
{
    /**
     * RenewPasswordRequest also uses these inherited keys, so changing them changes both request
     * types.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    private String username;
    private String password;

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

    @JsonProperty(PASSWORD)
    public String getPassword()
    {
        return password;
    }

    @JsonProperty(PASSWORD)
    public void setPassword(String password)
    {
        this.password = password;
    }
}
