/*
 * Request type whose base adds konnektorId to the standard fields; ENDPOINT holds the path segment
 * name.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class DeregisterRequest1_5 extends StandardRequest1_5
{
    public static final String ENDPOINT = "deregister";
}
