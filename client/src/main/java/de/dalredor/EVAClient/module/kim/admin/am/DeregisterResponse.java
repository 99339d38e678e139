/*
 * Response type adding no fields, so only those inherited from StandardResponse are decoded.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class DeregisterResponse extends StandardResponse
{
}
