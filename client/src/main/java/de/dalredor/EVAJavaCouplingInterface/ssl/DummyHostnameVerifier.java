/*
 * Host name check for TLS connections that accepts any name: verify returns true for every host
 * and session.
 */
package de.dalredor.EVAJavaCouplingInterface.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Lässt jeden Hostnamen zu.
 */
public class DummyHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
