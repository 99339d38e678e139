/*
 * The same out-of-office request as OOORequest, with the same endpoint and JSON names. It extends
 * StandardRequest1_5 instead and holds the period as long values. Only the base class and the
 * period field types differ between the two classes.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Anfrage zum Setzen der Abwesenheitsnotiz (KIM 1.5), Zeiten in Millisekunden.
 */
public class OOORequest1_5 extends StandardRequest1_5
{
    public static final String ENDPOINT = "updateooo";
    public static final String ACTIVE = "active";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TO = "validTo";
    public static final String MESSAGE = "message";

    private boolean active;
    /**
     * Primitive longs default to 0 when no setter is called; OOOResponse1_5 reads 0 as no time
     * set.
     */
    private long validFrom;
    private long validTo;
    private String message;

    @JsonProperty(ACTIVE)
    public boolean isActive()
    {
        return active;
    }

    @JsonProperty(ACTIVE)
    public void setActive(boolean active)
    {
        this.active = active;
    }

    @JsonProperty(VALID_FROM)
    public long getValidFrom()
    {
        return validFrom;
    }

    @JsonProperty(VALID_FROM)
    public void setValidFrom(long validFrom)
    {
        this.validFrom = validFrom;
    }

    @JsonProperty(VALID_TO)
    public long getValidTo()
    {
        return validTo;
    }

    @JsonProperty(VALID_TO)
    public void setValidTo(long validTo)
    {
        this.validTo = validTo;
    }

    @JsonProperty(MESSAGE)
    public String getMessage()
    {
        return message;
    }

    @JsonProperty(MESSAGE)
    public void setMessage(String message)
    {
        this.message = message;
    }
}
