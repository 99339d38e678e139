/*
 * Holds certificate bytes read and written under the JSON name pkcs12; both accessors carry that
 * constant, so Genson uses one key both ways. getX509Certificate parses the bytes as X.509 with
 * the standard CertificateFactory. It returns null for null or empty bytes and throws
 * CertificateException when they don't parse.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PKCS12Response extends StandardResponse
{
    public static final String PKCS12 = "pkcs12";
    private byte[] pkcs12;

    public PKCS12Response()
    {
        super();
    }

    @JsonProperty(PKCS12)
    public byte[] getPkcs12()
    {
        return pkcs12;
    }

    @JsonProperty(PKCS12)
    public void setPkcs12(byte[] pkcs12)
    {
        this.pkcs12 = pkcs12;
    }

    public X509Certificate getX509Certificate() throws CertificateException
    {
        if (pkcs12 != null && pkcs12.length > 0)
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pkcs12));
        }
        else
        {
            return null;
        }
    }
}
