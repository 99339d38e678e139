/*
 * Export and import kinds, each with a file extension. Mappings maps German type labels to them,
 * and the KeyStoreEntries dispatchers do nothing for DEFAULT.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums;

@SuppressWarnings("ClassWithoutLogger")
public enum CertificateExtension 
{
    CERT("cer"),
    KEYPAIR("p12"),
    DEFAULT("txt");
    
    private final String extension;
    
    CertificateExtension(final String value)
    {
        this.extension = value;
    }
    
    public String getExtension()
    {
        return this.extension;
    }
}
