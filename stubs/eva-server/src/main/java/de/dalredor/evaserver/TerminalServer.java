package de.dalredor.evaserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in of the server's terminal access: a telnet endpoint on loopback; each connection gets
 * a GT.M direct-mode session on a pseudo terminal (through util-linux "script").
 */
class TerminalServer implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(TerminalServer.class.getName());
	private static final int IAC = 255, WILL = 251, DO = 253, SB = 250, SE = 240, ECHO = 1, SGA = 3;

	private final GtmEnvironment gtm;
	private final ServerSocket serverSocket;

	TerminalServer(GtmEnvironment gtm, int port) throws IOException {
		this.gtm = gtm;
		this.serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> session(socket), "Terminal-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					LOGGER.log(Level.WARNING, "Terminalverbindung fehlgeschlagen", e);
				}
			}
		}
	}

	void close() throws IOException {
		serverSocket.close();
	}

	private void session(Socket socket) {
		Process process = null;
		try (socket) {
			ProcessBuilder pb = gtm.processBuilder("script", "-qfec", "stty cols 80 rows 24; exec " + gtm.mumps() + " -direct", "/dev/null");
			pb.environment().put("TERM", "vt220");
			pb.redirectErrorStream(true);
			process = pb.start();
			OutputStream toClient = socket.getOutputStream();
			// the server echoes and sends characters one at a time
			toClient.write(new byte[] { (byte) IAC, (byte) WILL, ECHO, (byte) IAC, (byte) WILL, SGA, (byte) IAC, (byte) DO, SGA });
			toClient.flush();
			Process p = process;
			Thread output = new Thread(() -> pump(p.getInputStream(), toClient), "Terminal-Ausgabe");
			output.setDaemon(true);
			output.start();
			fromClient(socket.getInputStream(), process.getOutputStream());
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "Terminalsitzung beendet", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	private static void pump(InputStream in, OutputStream out) {
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
			out.close();
		} catch (IOException e) {
			// connection closed
		}
	}

	/** passes the client's characters on, without telnet negotiation; CR LF and CR NUL become CR */
	private static void fromClient(InputStream in, OutputStream out) throws IOException {
		int b;
		int last = -1;
		while ((b = in.read()) >= 0) {
			if (b == IAC) {
				int command = in.read();
				if (command == SB) {
					while ((b = in.read()) >= 0 && !(b == IAC && in.read() == SE)) {
						// skip subnegotiation
					}
				} else if (command >= 251 && command <= 254) {
					in.read();
				} else if (command == IAC) {
					out.write(IAC);
				}
				continue;
			}
			if ((b == '\n' || b == 0) && last == '\r') {
				last = b;
				continue;
			}
			out.write(b);
			out.flush();
			last = b;
		}
	}
}
