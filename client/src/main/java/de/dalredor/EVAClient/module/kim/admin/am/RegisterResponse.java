/*
 * Response inheriting the pkcs12 bytes and their X.509 parsing from PKCS12Response, with nothing
 * added.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

public class RegisterResponse extends PKCS12Response
{
}
