/*
 * Request with konnektorId from StandardRequest1_5; ENDPOINT holds the path segment 'otp'.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class OTPRequest extends StandardRequest1_5
{
    public static final String ENDPOINT = "otp";
}
