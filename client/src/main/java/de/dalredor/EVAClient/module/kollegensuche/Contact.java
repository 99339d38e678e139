/*
 * Lists the telecom kinds, each with the string that getTelecomList matches against the end of
 * each telecom system.
 */
package de.dalredor.EVAClient.module.kollegensuche;

public enum Contact
{
    PHONE ("phone"),
    WEBSITE ("url"),
    EMAIL ("email"),
    FAX ("fax");

    private final String value;

    public String value()
    {
        return value;
    }

    Contact(String value)
    {
        this.value = value;
    }
}
