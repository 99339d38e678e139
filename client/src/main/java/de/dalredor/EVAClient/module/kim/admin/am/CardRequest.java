package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * ReST type representation of a request for a list of cards.
 */
public class CardRequest extends StandardRequest
{
    /**
     * Endpoint name for this request. ICCSNS is the JSON key of the requested card numbers.
     */
    public static final String ENDPOINT = "cards";

    public static final String ICCSNS = "iccsns";

    private String[] iccsns;

    @JsonProperty(ICCSNS)
    public String[] getIccsns()
    {
        return iccsns;
    }

    @JsonProperty(ICCSNS)
    public void setIccsns(String[] iccsns)
    {
        this.iccsns = iccsns;
    }
}
