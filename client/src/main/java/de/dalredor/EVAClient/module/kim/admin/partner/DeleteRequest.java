/*
 * Names the account to delete by three values, serial, telematikId and username, each under its
 * own JSON key. All three start as null. Nothing here requires any of them to be set, or to match
 * one another, before the request is serialized.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Löschen eines Benutzerkontos.
 */
public class DeleteRequest
{
    /**
     * ENDPOINT is not named by any accessor and is not part of the JSON body.
     */
    public static final String ENDPOINT = "delete";
    public static final String SERIAL = "serial";
    public static final String TELEMATIK_ID = "telematikId";
    public static final String USERNAME = "username";

    private String serial;
    private String telematikId;
    private String username;

    @JsonProperty(SERIAL)
    public String getSerial()
    {
        return serial;
    }

    @JsonProperty(SERIAL)
    public void setSerial(String serial)
    {
        this.serial = serial;
    }

    @JsonProperty(TELEMATIK_ID)
    public String getTelematikId()
    {
        return telematikId;
    }

    @JsonProperty(TELEMATIK_ID)
    public void setTelematikId(String telematikId)
    {
        this.telematikId = telematikId;
    }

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
