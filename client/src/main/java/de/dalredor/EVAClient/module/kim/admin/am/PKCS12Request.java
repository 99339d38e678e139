/*
 * Request with only the StandardRequest fields; ENDPOINT is the segment TestAm.getCertificate also
 * posts to.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class PKCS12Request extends StandardRequest
{
    public static final String ENDPOINT = "getcertificate";

    public PKCS12Request()
    {
        super();
    }
}
