/*
 * Adds a newPassword property under its own key to the inherited username and password. One
 * request object therefore carries both the current credentials and the replacement.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anmeldung an der Managementschnittstelle des Konnektors mit neuem Passwort.
 */
public class RenewPasswordRequest extends LoginRequest
{
    public static final String NEW_PASSWORD = "newPassword";

    /**
     * Starts as null. Nothing here compares it with the inherited password.
     */
    private String newPassword;

    @JsonProperty(NEW_PASSWORD)
    public String getNewPassword()
    {
        return newPassword;
    }

    @JsonProperty(NEW_PASSWORD)
    public void setNewPassword(String newPassword)
    {
        this.newPassword = newPassword;
    }
}
