package de.dalredor.EVAClient.module.kim.admin.am;

/**
 * ReST type representation of a deregister request.
 */
public class DeregisterRequest extends StandardRequest
{
    /**
     * Only the endpoint name is added. All body fields come from StandardRequest.
     */
    public static final String ENDPOINT = "deregister";
}
