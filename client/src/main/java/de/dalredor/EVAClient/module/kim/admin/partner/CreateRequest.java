/*
 * Collects six string values for creating an account, each bound to its JSON key through the
 * matching constant on both getter and setter. Unlike the am requests, it extends no base class,
 * so it carries only these six fields. Every field starts as null, and the setters store their
 * input without checks.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Anlegen eines Benutzerkontos; pkcs12 enthält den CSR.
 */
public class CreateRequest
{
    /**
     * ENDPOINT is not named by any accessor, so it is not part of the JSON body.
     */
    public static final String ENDPOINT = "create";
    /**
     * agb is a String, not a boolean, so whatever acceptance value is sent passes through as text.
     */
    public static final String AGB = "agb";
    public static final String USERNAME = "username";
    /**
     * The key is the all-lowercase "passwordstring". A JSON field written as "passwordString"
     * would not match it.
     */
    public static final String PASSWORDSTRING = "passwordstring";
    public static final String TELEMATIK_ID = "telematikId";
    public static final String SERIAL = "serial";
    /**
     * According to the class comment, this field carries the CSR even though its key says pkcs12.
     * Because it is a String, any binary content must arrive text-encoded.
     */
    public static final String PKCS12 = "pkcs12";

    private String agb;
    private String username;
    private String passwordstring;
    private String telematikId;
    private String serial;
    private String pkcs12;

    @JsonProperty(AGB)
    public String getAgb()
    {
        return agb;
    }

    @JsonProperty(AGB)
    public void setAgb(String agb)
    {
        this.agb = agb;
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

    @JsonProperty(PASSWORDSTRING)
    public String getPasswordstring()
    {
        return passwordstring;
    }

    @JsonProperty(PASSWORDSTRING)
    public void setPasswordstring(String passwordstring)
    {
        this.passwordstring = passwordstring;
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

    @JsonProperty(PKCS12)
    public String getPkcs12()
    {
        return pkcs12;
    }

    @JsonProperty(PKCS12)
    public void setPkcs12(String pkcs12)
    {
        this.pkcs12 = pkcs12;
    }
}
