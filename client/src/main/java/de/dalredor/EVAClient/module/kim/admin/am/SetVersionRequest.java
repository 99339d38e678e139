/*
 * Request to the "setversion" endpoint that extends StandardRequest1_5 and carries the version as
 * a free string in the JSON field "version". No set of allowed values is checked here.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Setzen der KIM-Version des Benutzerkontos.
 */
public class SetVersionRequest extends StandardRequest1_5
{
    public static final String ENDPOINT = "setversion";
    public static final String VERSION = "version";

    private String version;

    @JsonProperty(VERSION)
    public String getVersion()
    {
        return version;
    }

    @JsonProperty(VERSION)
    public void setVersion(String version)
    {
        this.version = version;
    }
}
