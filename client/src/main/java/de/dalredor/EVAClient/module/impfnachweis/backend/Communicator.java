package de.dalredor.EVAClient.module.impfnachweis.backend;

import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

/**
 * One call is one request/response exchange over a new TCP connection. Only host and port are kept
 * between calls.
 */
public final class Communicator {

	/* Hostname/IP-Adresse und Port des TI-Dienstes, mit dem über einen TCP Socket kommuniziert wird */
	private String host;
	private int port;
	
 	/**
 	 * Initialisierung
 	 * @param hostname
 	 * @param portnumber
 	 */
	public Communicator(String hostname, int portnumber) {
		super();
		this.port = portnumber;
		this.host = hostname;
	}
	 
	/**
	 * Methode mittels welcher ein Request an den TI-Dienst erfolgt.
	 * Die Kommunikation erfolgt über einen TCP Socket
	 * @param request
	 * @param timeout
	 * @return response (der vom Dienst übergebene Messagestring oder bei nicht erreichbaren Dienst der String "CONNECTIONERROR&&Der TI-Dienst läuft nicht oder konnte diesen nicht erreichen.")
	 */
	public String communicate(String request, int timeout) {
		// Deklaration der zur Kommunikation benötigten Variablen, vorbelegt mit null für das Schließen im finally
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		StringBuilder response = new StringBuilder();
		
		// Any timeout of 1000 ms or less, including 0 and negative values, becomes 10000 ms;
		// 100000 stays 100000.
		timeout = (timeout <= 1000) ? 10000 : timeout;
		
		try {
			socket = new Socket();
			// This limits each read. connect() is given the same timeout.
			socket.setSoTimeout(timeout);
			socket.connect(new InetSocketAddress(host, port), timeout);
			
			// Streams für Request und Antwort des TI-Dienstes
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1)), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			
			out.println(request);
			String line = "";
			// es wird solange gelesen, bis der Termination Marker gefunden wurde
			while ((line = in.readLine()) != null) {
				response.append(line);
				if (line.contains("&all&")) {
					break;
				}
			}
			
			out.close();
			in.close();
			socket.close();
			
		} catch (final IOException ex) {// fehlt die Verbindung, ist der TI-Dienst nicht erreichbar
			// Logmeldung
			final String message = ("Der TI-Dienst l\u00e4uft nicht oder konnte diesen nicht erreichen.");
			
			Impfnachweis.logger.log(Level.SEVERE, ("Der TI-Dienst l\u00e4uft nicht oder konnte diesen nicht erreichen."));
			TILogEva.logInEvaLogger(Impfnachweis.evaClient, "SEVERE", "Der TI-Dienst l\u00e4uft nicht oder konnte diesen nicht erreichen.", "INA");		
			return "CONNECTIONERROR&&Der TI-Dienst l\u00e4uft nicht oder konnte diesen nicht erreichen.";
			
		} finally {
			// The streams may already be closed on the success path; closing them again does no
			// harm.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (final IOException ignore) {
				Impfnachweis.logger.log(Level.SEVERE, ignore.getMessage());
			}
		}
		return response.toString();
	}
}
