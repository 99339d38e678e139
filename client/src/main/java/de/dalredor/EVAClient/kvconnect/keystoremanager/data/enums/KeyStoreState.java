/*
 * Results of KeyStoreEntries.setEntries, each with a numeric code and a German description. The
 * code is 0 for success and negative for each of the three failures.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums;

@SuppressWarnings({"PublicInnerClass", "ClassWithoutLogger", "PublicField"})
public enum KeyStoreState 
{
    SUCCESS(0, "OK"),
    NO_LOCATION(-2, "Kein Dateiort übergeben"),
    NO_PASSWORD(-3, "Kein Passwort übergeben"),
    INCORRECT(-4, "Inkorrekte Credentials übergeben");
    
    private final int value;
    private final String description;
    
    KeyStoreState(final int val, final String desc)
    {
        this.value = val;
        this.description = desc;
    }
    
    public int getValue()
    {
        return this.value;
    }
    
    public String getDescription()
    {
        return this.description;
    }

}
