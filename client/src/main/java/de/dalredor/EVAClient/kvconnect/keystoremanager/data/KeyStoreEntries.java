/*
 * Wraps one keystore file and its password. setEntries loads the file into the keyStore field and
 * adds one display row per alias to entries. deleteEntry and both exports read that loaded store,
 * so setEntries must have succeeded first, because keyStore starts out null. Exports write a new
 * PKCS12 file that holds either a private key with its certificate or a certificate chain. A
 * key-pair import merges the keystore file and the import file into a fresh PKCS12 store that
 * overwrites the keystore file. Failures go to standard error rather than being thrown.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.data;

import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.CertificateExtension;
import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.KeyStoreState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings("serial")
public final class KeyStoreEntries {

    private KeyStore keyStore;
    /**
     * Each row holds four strings in this order: a running number from 1, the alias, the start of
     * certificate validity and the end of validity, both as Date.toString text. setEntries appends
     * rows, and nothing in this class removes them.
     */
    private final Vector<Vector<String>> entries = new Vector<>();
    private final String keystorePassword;
    private final File keystoreLocation;
    
    public KeyStoreEntries(final File filename, final String password)
    {
        keystoreLocation = filename;
        keystorePassword = password;
    }
    
    private File getKeystoreLocation() {return keystoreLocation;}
    
    private String getKeystorePassword() {return keystorePassword;}
    
    /**
     * Removes the alias from the loaded store, then rewrites the whole keystore file under the
     * same store password.
     */
    public void deleteEntry(final String alias) {
        try {
                keyStore.deleteEntry(alias);
                // The store is written into memory before the file is opened, because opening a
                // FileOutputStream empties the file. If store() throws, the existing file stays
                // untouched.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                keyStore.store(bos, getKeystorePassword().toCharArray());
                try (FileOutputStream fos = new FileOutputStream(getKeystoreLocation())) {
                    fos.write(bos.toByteArray());
                }
            } catch(final KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
                System.err.println(ex.getMessage());
            }
    }
    
    /**
     * The entry is unlocked with the keystore password, so its entry password must be the same,
     * and the alias must name a private-key entry or the cast fails. That password also protects
     * the key and the exported file.
     */
    private void exportKeyPairEntry(final String alias, final String filename) {
        try (FileOutputStream fos = new FileOutputStream(filename)) {
          final KeyStore exportKeyStore = KeyStore.getInstance("PKCS12");
          final KeyStore.ProtectionParameter entryPassword =  new KeyStore.PasswordProtection(getKeystorePassword().toCharArray());
          final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, entryPassword);
          final X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
          exportKeyStore.load(null);
          exportKeyStore.setCertificateEntry(alias, cert);
          exportKeyStore.setEntry(alias, privateKeyEntry, entryPassword);
          exportKeyStore.store(fos, getKeystorePassword().toCharArray());
        } catch (final IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | CertificateException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    /**
     * Writes the alias's certificate chain into a new PKCS12 file as certificate-only entries,
     * with no private key. getCertificateChain returns a chain only for key entries, so the alias
     * must name one.
     */
    private void exportCertEntry(final String alias, final String filename) {
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            final KeyStore exportCertStore = KeyStore.getInstance("PKCS12");
            final Certificate[] cert = keyStore.getCertificateChain(alias);
            exportCertStore.load(null);
            for (int i = 0; i < cert.length; i++) {
                // The first certificate keeps the alias, and later ones get their chain position
                // as a suffix: a chain of three under "doc" becomes "doc", "doc_1", "doc_2".
                exportCertStore.setCertificateEntry(i == 0 ? alias : alias + "_" + i, cert[i]);
            }
            exportCertStore.store(fos, getKeystorePassword().toCharArray());
        } catch (final IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
            System.err.println(ex.getMessage());
        }    
    }
    
    /**
     * DEFAULT writes nothing.
     */
    public void exportEntry(final String alias, final String filename, final CertificateExtension extension) {        
        switch (extension) {
            case KEYPAIR -> exportKeyPairEntry(alias, filename);
            case CERT -> exportCertEntry(alias, filename);
            default -> {
            }
        }    
    }
    
    /**
     * Reads every entry of a default-type store, using pin as both the store and the entry
     * password. On any error it returns null.
     */
    private ArrayList<KeystoreKeyEntry> getKeystoreKeyEntry(final String filename, final String pin) {
        final ArrayList<KeystoreKeyEntry> keystoreKeyEntries = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(filename)) {            
            final KeyStore importStore = KeyStore.getInstance(KeyStore.getDefaultType());
            importStore.load(fis, pin.toCharArray());
            for (Enumeration<String> aliases = importStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                KeyStore.Entry entry = importStore.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
                // Each entry keeps its protection, so importKeyPairEntry can store it again under
                // the password it was read with.
                final KeystoreKeyEntry ksEntry = new KeystoreKeyEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()), entry);
                keystoreKeyEntries.add(ksEntry);
            }
        } catch (final IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableEntryException ex) {
            System.err.println(ex.getMessage());
            return null;
        }
        return keystoreKeyEntries;
    }
    
    /**
     * Both files are read in full before the output stream is opened. Opening that stream empties
     * the keystore file, so reading it afterwards would find nothing.
     */
    private void importKeyPairEntry(final String importPin, final String filename) {
        final ArrayList<KeystoreKeyEntry> oldEntries = getKeystoreKeyEntry(getKeystoreLocation().getAbsolutePath(), getKeystorePassword());
        final ArrayList<KeystoreKeyEntry> importEntries = getKeystoreKeyEntry(filename, importPin);
        // If either file could not be read, the keystore file is never opened and stays as it was.
        if (oldEntries == null || importEntries == null) return;
        KeyStore importKeystore = null;
        
        try (FileOutputStream fos = new FileOutputStream(getKeystoreLocation())) {                    
            importKeystore = KeyStore.getInstance("PKCS12");                        
            importKeystore.load(null);
            // Existing entries go in first, so an imported entry with the same alias replaces the
            // old one. Old entries keep the keystore password and imported ones keep the import
            // pin, while the file itself is stored with the keystore password.
            for (final KeystoreKeyEntry keyEntry : oldEntries) importKeystore.setEntry(keyEntry.getEntryAlias(), keyEntry.getEntryEntry(), keyEntry.getEntryProtection());           
            for (final KeystoreKeyEntry keyEntry : importEntries) importKeystore.setEntry(keyEntry.getEntryAlias(), keyEntry.getEntryEntry(), keyEntry.getEntryProtection());
            importKeystore.store(fos, getKeystorePassword().toCharArray());
            
        } catch (final IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    private void importCertEntry(final String importPin, final String filename) {
        
    }
    
    /**
     * DEFAULT does nothing.
     */
    public void importEntry(final String importPin, final String filename, final CertificateExtension extension) {
        switch (extension) {
            case KEYPAIR -> importKeyPairEntry(importPin, filename);
            case CERT -> importCertEntry(importPin, filename);
            default -> {
            }
        } 
    }
    
    /**
     * The checks run in this order: an empty path gives NO_LOCATION, an empty password gives
     * NO_PASSWORD, and any load or read failure, such as a wrong password or a missing file, gives
     * INCORRECT. On success the loaded store stays in keyStore for later deletes and exports.
     */
    public KeyStoreState setEntries()
    {
        if (getKeystoreLocation().getPath().isEmpty()) {System.err.println("Keine Angabe des Keystores"); return KeyStoreState.NO_LOCATION;}
        if (getKeystorePassword().isEmpty()) {System.err.println("Kein Passwort übergeben"); return KeyStoreState.NO_PASSWORD;}
        
        try (FileInputStream fis = new FileInputStream(getKeystoreLocation())) {

            this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(fis, getKeystorePassword().toCharArray());
            int idKeyEntry = 0;

            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                idKeyEntry++;
                final Vector<String> entry = new Vector<>();
                String alias = aliases.nextElement();
                // Every alias must carry an X.509 certificate; an entry without one yields null
                // here, and the next line then fails.
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                // Date.toString text reads day-of-week, month abbreviation, day, time, zone and
                // year, which is the pattern Mappings.getKeyStoreFormatter parses.
                String created = cert.getNotBefore().toString();
                String expired = cert.getNotAfter().toString();

                entry.add(String.valueOf(idKeyEntry));
                entry.add(alias);
                entry.add(created);
                entry.add(expired);
                entries.add(entry);
            }
            return KeyStoreState.SUCCESS;
        } catch(final IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex)
          {
              System.err.println(ex.getMessage());
              return KeyStoreState.INCORRECT;
          }     
    }
    
    /**
     * Returns the vector itself, so later setEntries calls change what the caller holds.
     */
    public Vector<Vector<String>> getEntries() {
        return entries;
    }

}
