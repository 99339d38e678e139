/*
 * Adds certificate text under the key "cert" to the inherited code and errortext, so a caller can
 * check code before reading cert.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Antwort mit dem Zertifikat (PEM).
 */
public class CertResponse extends StandardResponse
{
    public static final String CERT = "cert";

    private String cert;

    @JsonProperty(CERT)
    public String getCert()
    {
        return cert;
    }

    @JsonProperty(CERT)
    public void setCert(String cert)
    {
        this.cert = cert;
    }
}
