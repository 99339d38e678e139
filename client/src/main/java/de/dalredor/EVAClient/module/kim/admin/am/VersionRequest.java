/*
 * Holds the 'version' path segment as ENDPOINT and has no request fields.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class VersionRequest
{
    public static final String ENDPOINT = "version";

    public VersionRequest()
    {
    }
}
