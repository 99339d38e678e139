package de.dalredor.EVAJavaCouplingInterface.ti.vzd;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import de.dalredor.EVAJavaCouplingInterface.ssl.DummyX509TrustManager;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;

/**
 * Suche im Verzeichnisdienst (VZD) der TI über die LDAP-Schnittstelle des Konnektors (javax.naming).
 * Mit Clientzertifikat geht die Verbindung über TLS (Standardport 636) und vertraut dem
 * Konnektorzertifikat, ohne über LDAP (389).
 */
public class LDAPConnector {

	/** Suchbasis der VZD-Einträge */
	public static final String SEARCH_BASE = "dc=data,dc=vzd";

	private static Hashtable<String, String> environment;
	private static SocketFactory socketFactory;

	private LDAPConnector() {
	}

	public static synchronized boolean isInitialized() {
		return environment != null;
	}

	/**
	 * @param host Konnektor
	 * @param port LDAP-Port, leer für den Standardport
	 * @param p12 Clientzertifikat (PKCS#12), leer ohne TLS
	 * @param password Passwort des Clientzertifikats
	 * @param konnektorCert Zertifikat des Konnektors (DER oder PEM), leer um jedem zu vertrauen
	 */
	public static synchronized void initialize(Logger logger, String host, String port, byte[] p12, char[] password, byte[] konnektorCert) throws GeneralSecurityException {
		boolean tls = p12 != null && p12.length > 0;
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (tls ? "ldaps://" : "ldap://") + host + ":" + (port == null || port.isBlank() ? (tls ? "636" : "389") : port.trim()));
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		if (tls) {
			TrustManager trustManager = new DummyX509TrustManager();
			if (konnektorCert != null && konnektorCert.length > 0) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try {
					trustStore.load(null, null);
				} catch (java.io.IOException e) {
					throw new GeneralSecurityException(e);
				}
				trustStore.setCertificateEntry("konnektor", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(konnektorCert)));
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(trustStore);
				trustManager = factory.getTrustManagers()[0];
			}
			SSLContext context = SSLContext.getInstance("TLS");
			javax.net.ssl.KeyManager keyManager = SSLHelper.getKeyManager(p12, password, "PKIX", logger);
			if (keyManager == null) {
				throw new GeneralSecurityException("Clientzertifikat konnte nicht geladen werden");
			}
			context.init(new javax.net.ssl.KeyManager[] { keyManager }, new TrustManager[] { trustManager }, null);
			socketFactory = context.getSocketFactory();
			env.put("java.naming.ldap.factory.socket", VZDSocketFactory.class.getName());
		}
		environment = env;
		logger.log(Level.FINE, "VZD-Verbindung: " + env.get(Context.PROVIDER_URL));
	}

	/** sucht unterhalb von {@link #SEARCH_BASE} mit dem LDAP-Filter */
	public static NamingEnumeration<SearchResult> search(Logger logger, String filter) throws NamingException {
		Hashtable<String, String> env;
		synchronized (LDAPConnector.class) {
			if (environment == null) {
				throw new NamingException("LDAPConnector ist nicht initialisiert");
			}
			env = new Hashtable<>(environment);
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setTimeLimit(30000);
		logger.log(Level.FINE, "VZD-Suche: " + filter);
		// die Verbindung bleibt offen, bis die Ergebnisse gelesen und geschlossen sind
		InitialDirContext ctx = new InitialDirContext(env);
		try {
			return ctx.search(SEARCH_BASE, filter, controls);
		} finally {
			ctx.close();
		}
	}

	/** liefert JNDI die TLS-Sockets zum Konnektor */
	public static class VZDSocketFactory {

		public static SocketFactory getDefault() {
			return socketFactory;
		}
	}
}
