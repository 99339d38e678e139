/*
 * Request to the "changepwd" endpoint. It sends the new secret under the JSON name "newPin", next
 * to the current password already held in StandardRequest.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Ändern des Passworts (KIM 1.0).
 */
public class PasswordRequest extends StandardRequest
{
    public static final String ENDPOINT = "changepwd";
    public static final String NEW_PIN = "newPin";

    private String newPin;

    @JsonProperty(NEW_PIN)
    public String getNewPin()
    {
        return newPin;
    }

    @JsonProperty(NEW_PIN)
    public void setNewPin(String newPin)
    {
        this.newPin = newPin;
    }
}
