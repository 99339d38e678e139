/*
 * Static helpers that turn PKCS#12 material into JSSE key and trust managers and combine them into
 * a TLS SSLContext. The three methods can be chained: load a KeyManager from bytes, load an
 * X509TrustManager from a file or classpath resource, then pass both to getSSLContext. Each helper
 * catches its checked security and I/O exceptions, logs a warning through the given logger and
 * returns null. Callers therefore have to test every result before using it.
 */
package de.dalredor.EVAJavaCouplingInterface.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Erzeugt Schlüssel- und Vertrauensverwalter aus PKCS#12-Daten und daraus einen SSLContext. Fehler
 * werden protokolliert und ergeben null.
 */
public class SSLHelper {

	/**
	 * Static methods only; this class is never instantiated.
	 */
	private SSLHelper() {
	}

	/** KeyManager aus einem PKCS#12-Schlüsselspeicher */
	public static KeyManager getKeyManager(byte[] p12, char[] password, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The same password opens the store and, in factory.init, its private keys.
			keyStore.load(new ByteArrayInputStream(p12), password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
			factory.init(keyStore, password);
			// Only the first key manager the factory produces is returned.
			return factory.getKeyManagers()[0];
		} catch (GeneralSecurityException | IOException e) {
			logger.log(Level.WARNING, "Der Schlüsselspeicher konnte nicht geladen werden", e);
			return null;
		}
	}

	/** X509TrustManager aus einem PKCS#12-Speicher (Datei oder Ressource im Klassenpfad) */
	public static X509TrustManager getX509TrustManager(String keyStoreName, char[] password, String algorithm, Logger logger) {
		// A name that is an existing regular file is read from disk. Any other name is looked up
		// as a classpath resource from the root; for example "certs/trust.p12" becomes
		// "/certs/trust.p12". Try-with-resources closes whichever stream was opened.
		try (InputStream in = new File(keyStoreName).isFile() ? new FileInputStream(keyStoreName) : SSLHelper.class.getResourceAsStream("/" + keyStoreName)) {
			if (in == null) {
				logger.log(Level.WARNING, "Vertrauensspeicher " + keyStoreName + " nicht gefunden");
				return null;
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
			factory.init(keyStore);
			// Returns the first X509 trust manager the factory produced, or null if there is none.
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
			return null;
		} catch (GeneralSecurityException | IOException e) {
			logger.log(Level.WARNING, "Der Vertrauensspeicher " + keyStoreName + " konnte nicht geladen werden", e);
			return null;
		}
	}

	/** TLS-Kontext; keyManager darf null sein */
	public static SSLContext getSSLContext(KeyManager keyManager, X509TrustManager trustManager, Logger logger) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// A null keyManager passes null for the key managers, so no client certificate is
			// offered. The trust manager is wrapped as the only one.
			context.init(keyManager == null ? null : new KeyManager[] { keyManager }, new TrustManager[] { trustManager }, new SecureRandom());
			return context;
		} catch (GeneralSecurityException e) {
			logger.log(Level.WARNING, "Der TLS-Kontext konnte nicht erzeugt werden", e);
			return null;
		}
	}
}
