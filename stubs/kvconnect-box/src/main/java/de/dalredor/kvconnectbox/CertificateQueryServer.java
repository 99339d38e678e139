package de.dalredor.kvconnectbox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;

/**
 * Stand-in for the certificate query of the KV-Connect client (EVA-Box, TCP 23032). A line
 * "USER_CERTIFICATE_VALID_TO user" is answered with ">>dd.MM.yyyy<<", the end of validity of the
 * certificate stored under the user's name (any case) in a PKCS12 keystore; an unknown user gets
 * "ERROR ...". Listens on 127.0.0.1 only.
 * Start: java -jar kvconnect-box.jar keystore.p12 password [port]
 */
public class CertificateQueryServer {

	private final KeyStore keyStore;

	public CertificateQueryServer(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		if (args.length < 2) {
			System.err.println("Aufruf: java -jar kvconnect-box.jar <keystore.p12> <passwort> [port]");
			System.exit(1);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, args[1].toCharArray());
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 23032;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			new CertificateQueryServer(keyStore).serve(server);
		}
	}

	public void serve(ServerSocket server) throws IOException {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String line = in.readLine();
				OutputStream out = socket.getOutputStream();
				out.write((answer(line) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
				if (server.isClosed()) {
					return;
				}
			}
		}
	}

	public String answer(String line) {
		if (line == null || !line.startsWith("USER_CERTIFICATE_VALID_TO ")) {
			return "ERROR unbekannter Befehl";
		}
		String user = line.substring("USER_CERTIFICATE_VALID_TO ".length()).trim();
		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				Certificate cert = keyStore.getCertificate(alias);
				if (alias.equalsIgnoreCase(user) && cert instanceof X509Certificate) {
					return ">>" + new SimpleDateFormat("dd.MM.yyyy").format(((X509Certificate) cert).getNotAfter()) + "<<";
				}
			}
		} catch (GeneralSecurityException e) {
			return "ERROR " + e.getMessage();
		}
		return "ERROR kein Zertifikat für " + user;
	}
}
