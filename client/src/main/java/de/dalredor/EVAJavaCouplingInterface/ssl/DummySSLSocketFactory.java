/*
 * An SSLSocketFactory built on its own TLS context, which uses a DummyX509TrustManager as its only
 * trust manager, no key manager and a fresh SecureRandom. Every cipher-suite query and every
 * createSocket overload is passed straight to that context's factory. The static getDefault is the
 * lookup used when a socket factory is named by class, for example in JNDI's socket factory
 * property, and it builds a new instance on each call.
 */
package de.dalredor.EVAJavaCouplingInterface.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS-Sockets, die jedem Serverzertifikat vertrauen ({@link DummyX509TrustManager}).
 */
public class DummySSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;

	/**
	 * The context is built once per instance. If the TLS algorithm is unavailable or init fails,
	 * the error is rethrown as IllegalStateException, so construction either yields a working
	 * delegate or fails outright.
	 */
	public DummySSLSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new DummyX509TrustManager() }, new SecureRandom());
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Nothing is cached: each call creates a new context and factory.
	 */
	public static SocketFactory getDefault() {
		return new DummySSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
