/*
 * Base response body read from JSON: an int result code and an error text, inherited by the typed
 * responses that add their own payload. code is a primitive int, so a response without that field
 * reads as 0, the same as success.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Antwort des Administrationsmoduls: code 0 bedeutet Erfolg, sonst steht der Grund in errortext.
 */
public class StandardResponse
{
    public static final String CODE = "code";
    public static final String ERRORTEXT = "errortext";

    private int code;
    private String errortext;

    @JsonProperty(CODE)
    public int getCode()
    {
        return code;
    }

    @JsonProperty(CODE)
    public void setCode(int code)
    {
        this.code = code;
    }

    @JsonProperty(ERRORTEXT)
    public String getErrortext()
    {
        return errortext;
    }

    @JsonProperty(ERRORTEXT)
    public void setErrortext(String errortext)
    {
        this.errortext = errortext;
    }
}
