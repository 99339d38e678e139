/*
 * Request to the same "changepwd" endpoint as PasswordRequest. It is based on StandardRequest1_5
 * and sends the new secret as "newPassword" rather than "newPin", so the two classes produce
 * different JSON.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Ändern des Passworts (KIM 1.5).
 */
public class PasswordRequest1_5 extends StandardRequest1_5
{
    public static final String ENDPOINT = "changepwd";
    public static final String NEW_PASSWORD = "newPassword";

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
