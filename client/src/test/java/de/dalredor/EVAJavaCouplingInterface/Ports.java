package de.dalredor.EVAJavaCouplingInterface;

import java.net.ServerSocket;

/**
 * Free loopback ports for the stand-ins the tests start in-process.
 */
public final class Ports {

	private Ports() {
	}

	/** a port no one listens on right now */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
