/*
 * Request with konnektorId from StandardRequest1_5; ENDPOINT holds the segment
 * 'revokeDeregistration'.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class RevokeDeregistrationRequest extends StandardRequest1_5
{
    public static final String ENDPOINT = "revokeDeregistration";
}
