package de.dalredor.tidienst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TI-Dienst (TIClient) that the client's Communicator classes talk to over TCP:
 * one request line, fields separated by &amp;, ISO-8859-1; the answer ends with &amp;all&amp;.
 * The cards are the ones of the EVA server stand-in (^PRM("TI","KARTE",handle)), the ePA records are
 * those of {@link EPAAkte}. It also starts the HTTPS endpoint of the ePA upload
 * ({@link PHRService}). Start: java -jar ti-dienst.jar --eva-data &lt;data folder of the EVA
 * server stand-in&gt; [--port 23050] [--https-port 23443]
 */
public final class TIDienst implements AutoCloseable {

	private static final Logger LOGGER = Logger.getLogger(TIDienst.class.getName());
	static final String END = "&all&";

	private final Mumps mumps;
	private final EPAAkte akte;
	private final ServerSocket serverSocket;
	private final PHRService phrService;

	public TIDienst(Path evaData, int port, int httpsPort) throws IOException {
		this.mumps = new Mumps(evaData);
		this.akte = new EPAAkte(mumps);
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.phrService = httpsPort >= 0 ? new PHRService(akte, httpsPort) : null;
		Thread acceptor = new Thread(this::accept, "TI-Dienst");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getHttpsPort() {
		return phrService != null ? phrService.getPort() : -1;
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread worker = new Thread(() -> serve(socket), "TI-Dienst-Anfrage");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					LOGGER.log(Level.WARNING, "Verbindung fehlgeschlagen", e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1), true)) {
			String request = in.readLine();
			if (request != null) {
				String answer = handle(request);
				LOGGER.info(request.substring(0, Math.min(request.length(), 60)) + " -> " + answer.substring(0, Math.min(answer.length(), 80)));
				out.println(answer + END);
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Anfrage fehlgeschlagen", e);
		}
	}

	/** the answer to one request line, without the end marker */
	String handle(String request) {
		String[] f = request.split("&", -1);
		try {
			switch (f[0]) {
				case "WRITENFD":
					return writeToCard(f, "NFD");
				case "WRITEDPE":
					return writeToCard(f, "DPE");
				case "SINFD":
					return signNFD(f);
				case "GET_GREEN_CERTIFICATE":
					return greenCertificate(f);
				case "GET_ENC_CERT_SMCB":
					return smcbCertificate(f);
				case "UPLOAD_EPA_DOCUMENTS":
					return akte.upload(f[10], payload(f), Collections.emptyMap());
				case "RETRIEVE_EPA_DOCUMENTS":
					return akte.retrieve(f[10], payload(f), mumps.getDataDir().resolve("evaext"));
				case "DELETE_EPA_DOCUMENTS":
					return akte.delete(f[10], payload(f));
				case "RECLASSIFY_EPA_DOCUMENTS":
					return akte.reclassify(f[10], payload(f));
				default:
					return "ERROR&Unbekannte Anfrage " + f[0];
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.WARNING, "Anfrage " + f[0] + " fehlgeschlagen", e);
			return f[0].endsWith("_EPA_DOCUMENTS") ? EPAAkte.answer("ERROR", "TI-Dienst", "Interner Fehler", String.valueOf(e.getMessage()))
					: "KERROR&" + e.getMessage();
		}
	}

	/** ePA messages: command, 9 protocol fields, KVNR, HomeCommunityID, payload (may hold &amp;), timeout */
	private static String payload(String[] f) {
		return String.join("&", Arrays.copyOfRange(f, 12, f.length - 1));
	}

	/** the eGK in the given terminal, else the first eGK in any terminal; null if none */
	private String egk(String cardTerminal) throws IOException {
		String handle = mumps.query("N H,E,C S (H,E)=\"\" F  S H=$O(^PRM(\"TI\",\"KARTE\",H)) Q:H=\"\"  S C=^(H) I $P(C,\"<<\",2)=\"EGK\" S:E=\"\" E=H I $P(C,\"<<\",4)="
				+ Mumps.literal(cardTerminal) + " S E=H Q\nW E");
		return handle.trim().isEmpty() ? null : handle.trim();
	}

	/** WRITENFD/WRITEDPE: the document (base64, field 13) is stored on the eGK */
	private String writeToCard(String[] f, String application) throws IOException {
		if (f.length < 15 || f[13].isEmpty()) {
			return "ERROR&Unvollständige Anfrage";
		}
		String handle = egk(f[14]);
		if (handle == null) {
			return "NOKVNR&Keine eGK gesteckt";
		}
		Base64.getDecoder().decode(f[13]);
		mumps.execute(Mumps.setPieces("^PRM(\"TI\",\"KARTE\"," + Mumps.literal(handle) + "," + Mumps.literal(application) + ")", f[13]));
		return "OK";
	}

	/** SINFD: the NFD (base64, field 13) gets the signature of the HBA holder (field 5) */
	private String signNFD(String[] f) throws IOException {
		if (f.length < 15 || f[13].isEmpty()) {
			return "SINFD&ERROR&Unvollständige Anfrage";
		}
		if (f[5].isEmpty()) {
			return "REQUEST_HBA&unbekannt&Kein HBA-Kartenhalter angegeben";
		}
		String xml = new String(Base64.getDecoder().decode(f[13]), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<((\\w+:)?SignatureArzt)\\s*(/>|>\\s*</\\1>)").matcher(xml);
		if (!m.find()) {
			return "SINFD&4001&Der Datensatz enthält kein Element SignatureArzt";
		}
		String signed = xml.substring(0, m.start()) + "<" + m.group(1) + ">" + signature(xml, f[5]) + "</" + m.group(1) + ">" + xml.substring(m.end());
		return "SINFD&OK&" + Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
	}

	/** the stand-in's signature value: SHA-256 over the document and the card holder */
	static String signature(String document, String holder) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(document.getBytes(StandardCharsets.UTF_8));
			digest.update(holder.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** GET_GREEN_CERTIFICATE: a PDF made from the request's data (field 13), base64 */
	private String greenCertificate(String[] f) {
		if (f.length < 15 || f[2].isEmpty()) {
			return "NOACCESS";
		}
		String data = String.join("&", Arrays.copyOfRange(f, 13, f.length - 2));
		boolean recovery = data.contains("\"r\"") || data.toLowerCase().contains("recovery") || data.contains("datePosTest");
		return Base64.getEncoder().encodeToString(ZertifikatPDF.pdf(ZertifikatPDF.lines(
				recovery ? "Digitales COVID-Zertifikat der EU - Genesenenzertifikat" : "Digitales COVID-Zertifikat der EU - Impfzertifikat",
				data, "Robert Koch-Institut (Stand-in), Mandant " + f[2])));
	}

	/** GET_ENC_CERT_SMCB: the certificate stored with the practice's SMC-B */
	private String smcbCertificate(String[] f) throws IOException {
		String cert = mumps.query("N H,C S (H,C)=\"\" F  S H=$O(^EPA2(\"card\",H)) Q:H=\"\"  I $P(^(H),\"^\")=\"SMC-B\" S C=$G(^EPA2(\"card\",H,\"cert\")) Q\nW C").trim();
		return cert.isEmpty() ? "REQUEST_SMCB" : "OK&" + cert;
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		if (phrService != null) {
			phrService.close();
		}
	}

	public static void main(String[] args) throws Exception {
		Path data = null;
		int port = 23050;
		int httpsPort = 23443;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--eva-data": data = Paths.get(args[i + 1]); break;
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
				default: throw new IllegalArgumentException("Unbekannte Option " + args[i]);
			}
		}
		if (data == null) {
			System.err.println("Aufruf: java -jar ti-dienst.jar --eva-data <Datenordner des EVA-Servers> [--port 23050] [--https-port 23443]");
			System.exit(2);
		}
		TIDienst dienst = new TIDienst(data, port, httpsPort);
		System.out.println("TI-Dienst auf 127.0.0.1:" + dienst.getPort() + ", PHRService auf https://127.0.0.1:" + dienst.getHttpsPort());
		Thread.currentThread().join();
	}
}
