package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Struktur, die die Pflichtkomponente für den KIM-Konnektor-Modulservice enthält. Weitere Anfragestrukturen erben
 * diese Struktur. StandardRequest zzgl. konnektorId.
 */
public class StandardRequest1_5 extends StandardRequest
{
    public static final String KONNEKTOR_ID = "konnektorId";
    private String konnektorId;

    public StandardRequest1_5()
    {
        super();
    }

    /**
     * Konnektorsystemindentifizierungstoken.
     */
    @JsonProperty(KONNEKTOR_ID)
    public String getKonnektorId()
    {
        return konnektorId;
    }

    /**
     * setter für Konnektorsystemindentifizierungstoken
     */
    @JsonProperty(KONNEKTOR_ID)
    public void setKonnektorId(String konnektorId)
    {
        this.konnektorId = konnektorId;
    }

}
