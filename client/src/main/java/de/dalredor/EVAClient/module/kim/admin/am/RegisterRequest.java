/*
 * Request with only StandardRequest fields; ENDPOINT holds the path segment 'register'.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class RegisterRequest extends StandardRequest
{
    public static final String ENDPOINT = "register";
}
