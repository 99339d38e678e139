/*
 * Decoded by TestAm.setVersion, which prints only its inherited code and errortext fields.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class SetVersionResponse extends StandardResponse
{
}
