/*
 * Holds one keystore entry together with its alias and the password protection it was read with.
 * KeyStoreEntries.getKeystoreKeyEntry builds these objects, and importKeyPairEntry passes all
 * three values to KeyStore.setEntry to write the entry again.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.data;

import java.security.KeyStore;

public class KeystoreKeyEntry 
{
    private KeyStore.Entry entryEntry;
    private String entryAlias;
    private KeyStore.PasswordProtection entryProtection;
    
    /**
     * The arguments come in the order alias, protection, entry, which differs from the field
     * order.
     */
    public KeystoreKeyEntry(final String alias, final KeyStore.PasswordProtection protection, final KeyStore.Entry entry)
    {
        entryAlias = alias;
        entryProtection = protection;
        entryEntry = entry;
    }

    public KeyStore.Entry getEntryEntry() {
        return entryEntry;
    }

    public void setEntryEntry(final KeyStore.Entry entry) {
        this.entryEntry = entry;
    }

    public String getEntryAlias() {
        return entryAlias;
    }

    public void setEntryAlias(final String alias) {
        this.entryAlias = alias;
    }

    public KeyStore.PasswordProtection getEntryProtection() {
        return entryProtection;
    }

    public void setEntryProtection(final KeyStore.PasswordProtection protection) {
        this.entryProtection = protection;
    }
    
    
}
