/*
 * Sends one request line to a TCP service and returns its reply as a single string. All four
 * public methods hand their arguments unchanged to communicate, which opens a new socket for each
 * call. It writes the request, reads lines until one contains the end marker or the stream ends,
 * and closes the socket. On any I/O failure it logs the error and returns CONNECTIONERROR& plus
 * the message instead of throwing.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kommunikation mit dem TI-Dienst über einen TCP Socket: eine Anfragezeile (Felder mit &amp; getrennt,
 * ISO-8859-1), die Antwort wird gelesen, bis der Endemarker &amp;all&amp; kommt.
 * Ist der Dienst nicht erreichbar, lautet die Antwort CONNECTIONERROR&amp;&lt;Meldung&gt;.
 */
public final class Communicator {

	private static final String NOT_REACHABLE = "Der TI-Dienst l\u00e4uft nicht oder konnte nicht erreicht werden.";

	private final String host;
	private final int port;
	private final Logger logger;
	private final EVAClientInterface evaClient;

	public Communicator(String host, int port, Logger logger, EVAClientInterface evaClient) {
		this.host = host;
		this.port = port;
		this.logger = logger;
		this.evaClient = evaClient;
	}

	public String writeDocument(String request, int timeout) {
		return communicate(request, timeout);
	}

	public String signDocument(String request, int timeout) {
		return communicate(request, timeout);
	}

	public String verifyDocument(String request, int timeout) {
		return communicate(request, timeout);
	}

	public String createAccessToken(String request, int timeout) {
		return communicate(request, timeout);
	}

	private String communicate(String request, int timeout) {
		StringBuilder response = new StringBuilder();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 10000);
			// Timeouts of 1000 ms or less become 10000: 500 gives 10000, while 30000 stays 30000.
			socket.setSoTimeout(timeout <= 1000 ? 10000 : timeout);
			// Autoflush is on, so println sends the request at once.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			out.println(request);
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line terminators, so reply lines are joined with no separator.
				response.append(line);
				if (line.contains("&all&")) {
					break;
				}
			}
		} catch (IOException ex) {
			logger.log(Level.SEVERE, NOT_REACHABLE, ex);
			TILogEva.logInEvaLogger(evaClient, "SEVERE", NOT_REACHABLE, "PVS");
			// A read timeout is also an IOException, so any partial reply is discarded here.
			return "CONNECTIONERROR&" + NOT_REACHABLE;
		}
		return response.toString();
	}
}
