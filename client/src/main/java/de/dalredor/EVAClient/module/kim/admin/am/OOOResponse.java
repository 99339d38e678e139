/*
 * Out-of-office state in text form: the active flag, start and end as strings, and the message,
 * plus the code and error text inherited from StandardResponse. active is a Boolean object, so if
 * no value is set it stays null rather than false.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;
import java.time.LocalDate;

/**
 * Stand der Abwesenheitsnotiz (KIM 1.0), Daten als Text im Format yyyy-MM-dd.
 */
public class OOOResponse extends StandardResponse
{
    public static final String ACTIVE = "active";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TO = "validTo";
    public static final String MESSAGE = "message";

    private Boolean active;
    private String validFrom;
    private String validTo;
    private String message;

    @JsonProperty(ACTIVE)
    public Boolean getActive()
    {
        return active;
    }

    @JsonProperty(ACTIVE)
    public void setActive(Boolean active)
    {
        this.active = active;
    }

    @JsonProperty(VALID_FROM)
    public String getValidFrom()
    {
        return validFrom;
    }

    @JsonProperty(VALID_FROM)
    public void setValidFrom(String validFrom)
    {
        this.validFrom = validFrom;
    }

    @JsonProperty(VALID_TO)
    public String getValidTo()
    {
        return validTo;
    }

    @JsonProperty(VALID_TO)
    public void setValidTo(String validTo)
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

    /**
     * Ende als Datum, null wenn kein Ende gesetzt ist.
     */
    public LocalDate getValidToAsLocalDate()
    {
        // Only the first ten characters are parsed, so a date followed by a time part such as
        // "T10:00" keeps just the date. A null or empty value gives null. A shorter string, or one
        // not in yyyy-MM-dd form, makes the call throw.
        return validTo == null || validTo.isEmpty() ? null : LocalDate.parse(validTo.substring(0, 10));
    }

}
