/*
 * Base request body holding the call context, card handle and account credentials, which the
 * request classes derived from it send along with their own fields. Each property's JSON name
 * comes from a public constant that its getter and setter both use, so changing a constant changes
 * the wire name for reading and writing at once. All values are plain strings stored as given,
 * with no null or emptiness checks.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Pflichtangaben jeder Anfrage an das Administrationsmodul des KIM-Clientmoduls
 * (Aufrufkontext, Karte und Zugangsdaten). Weitere Anfragestrukturen erben diese Struktur.
 */
public class StandardRequest
{
    public static final String USER_ID = "userId";
    public static final String MANDANT_ID = "mandantId";
    public static final String WORKPLACE_ID = "workplaceId";
    public static final String CLIENT_SYSTEM_ID = "clientSystemId";
    public static final String CARD_HANDLE = "cardHandle";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * userId and username are separate fields with separate JSON names, and setting one leaves the
     * other untouched.
     */
    private String userId;
    private String mandantId;
    private String workplaceId;
    private String clientSystemId;
    private String cardHandle;
    private String username;
    /**
     * The password is held as a plain String and getPassword returns it unchanged, so it is
     * serialized exactly as set.
     */
    private String password;

    @JsonProperty(USER_ID)
    public String getUserId()
    {
        return userId;
    }

    @JsonProperty(USER_ID)
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    @JsonProperty(MANDANT_ID)
    public String getMandantId()
    {
        return mandantId;
    }

    @JsonProperty(MANDANT_ID)
    public void setMandantId(String mandantId)
    {
        this.mandantId = mandantId;
    }

    @JsonProperty(WORKPLACE_ID)
    public String getWorkplaceId()
    {
        return workplaceId;
    }

    @JsonProperty(WORKPLACE_ID)
    public void setWorkplaceId(String workplaceId)
    {
        this.workplaceId = workplaceId;
    }

    @JsonProperty(CLIENT_SYSTEM_ID)
    public String getClientSystemId()
    {
        return clientSystemId;
    }

    @JsonProperty(CLIENT_SYSTEM_ID)
    public void setClientSystemId(String clientSystemId)
    {
        this.clientSystemId = clientSystemId;
    }

    @JsonProperty(CARD_HANDLE)
    public String getCardHandle()
    {
        return cardHandle;
    }

    @JsonProperty(CARD_HANDLE)
    public void setCardHandle(String cardHandle)
    {
        this.cardHandle = cardHandle;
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

    @JsonProperty(PASSWORD)
    public String getPassword()
    {
        return password;
    }

    @JsonProperty(PASSWORD)
    public void setPassword(String password)
    {
        this.password = password;
    }
}
