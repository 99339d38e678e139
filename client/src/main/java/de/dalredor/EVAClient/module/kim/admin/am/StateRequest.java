/*
 * Request with only StandardRequest fields; ENDPOINT matches the 'state' segment that getState
 * posts to.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class StateRequest extends StandardRequest
{
    public static final String ENDPOINT = "state";
}
