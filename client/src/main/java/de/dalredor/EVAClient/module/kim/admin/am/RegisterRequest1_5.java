/*
 * Request to the "register" endpoint that sends the chosen password as "newPassword" on top of the
 * StandardRequest1_5 fields. It uses the same JSON name as PasswordRequest1_5 but goes to a
 * different endpoint.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zur Registrierung eines Benutzerkontos (KIM 1.5) mit dem neuen Passwort.
 */
public class RegisterRequest1_5 extends StandardRequest1_5
{
    public static final String ENDPOINT = "register";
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
