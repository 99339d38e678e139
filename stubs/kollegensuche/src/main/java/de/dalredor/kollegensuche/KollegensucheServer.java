package de.dalredor.kollegensuche;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the KBV directory "Kollegensuche" (FHIR R4 PractitionerRole search) over HTTPS on
 * 127.0.0.1. It searches its own small directory file (aerzte.tsv, or --directory FILE) by the
 * query parameters the client sends (bsnrLanr, family, plz, ort, fachgebiet, fremdsprache, latitude,
 * longitude and distanz in km; empty ones don't filter) and answers a searchset Bundle in FHIR XML
 * with the PractitionerRole, Practitioner, Organization and Location of each hit.
 * <p>
 * The server key is made with the JDK's keytool at the first start in --dir (kollegensuche.p12); the
 * client trusts it through {@code -Djavax.net.ssl.trustStore=<dir>/kollegensuche-trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit} and finds the server through
 * {@code -Dkollegensuche.url=https://127.0.0.1:<port>/FHIR/}.
 */
public class KollegensucheServer {

	private static final String PASSWORD = "changeit";
	private static final String NS = "http://fhir.de/StructureDefinition/";

	private final List<String[]> directory = new ArrayList<>();
	private final HttpsServer server;

	public KollegensucheServer(int port, Path dir, Path directoryFile) throws Exception {
		List<String> lines = directoryFile != null ? Files.readAllLines(directoryFile, StandardCharsets.UTF_8)
				: new String(KollegensucheServer.class.getResourceAsStream("/aerzte.tsv").readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		for (String line : lines) {
			if (!line.isBlank() && !line.startsWith("#")) {
				directory.add(line.split("\t", -1));
			}
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
		server.createContext("/FHIR/PractitionerRole", this::search);
	}

	public static void main(String[] args) throws Exception {
		int port = 9444;
		Path dir = Paths.get("kollegensuche-data");
		Path directoryFile = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--dir" -> dir = Paths.get(args[i + 1]);
				case "--directory" -> directoryFile = Paths.get(args[i + 1]);
				default -> throw new IllegalArgumentException(args[i]);
			}
		}
		KollegensucheServer s = new KollegensucheServer(port, dir, directoryFile);
		s.start();
		System.out.println("Kollegensuche-Stand-in: https://127.0.0.1:" + s.getPort() + "/FHIR/  (Truststore "
				+ dir.toAbsolutePath().resolve("kollegensuche-trust.p12") + ")");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** makes the key pair (and the client's trust store) with keytool at the first start */
	private static SSLContext sslContext(Path dir) throws Exception {
		Files.createDirectories(dir);
		Path keyStore = dir.resolve("kollegensuche.p12");
		Path trustStore = dir.resolve("kollegensuche-trust.p12");
		if (!Files.exists(keyStore)) {
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			keytool(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keyStore.toString(),
					"-storetype", "PKCS12", "-storepass", PASSWORD);
			Path cert = dir.resolve("kollegensuche.cer");
			keytool(keytool, "-exportcert", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
			keytool(keytool, "-importcert", "-noprompt", "-alias", "kollegensuche", "-file", cert.toString(), "-keystore", trustStore.toString(),
					"-storetype", "PKCS12", "-storepass", PASSWORD);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void keytool(String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool: " + out);
		}
	}

	private void search(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "");
			}
		}
		String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/FHIR/";
		StringBuilder entries = new StringBuilder();
		int total = 0;
		for (String[] a : directory) {
			if (matches(a, q)) {
				total++;
				entries.append(entries(base, a));
			}
		}
		String bundle = "<Bundle xmlns=\"http://hl7.org/fhir\"><type value=\"searchset\"/><total value=\"" + total + "\"/>" + entries + "</Bundle>";
		byte[] body = bundle.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/fhir+xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** fields: lanr bsnr title first last gender specialty languages street plz city lat lon phone fax mail */
	private static boolean matches(String[] a, Map<String, String> q) {
		String bsnrLanr = q.getOrDefault("bsnrLanr", "");
		if (!bsnrLanr.isEmpty()) {
			return bsnrLanr.equals(a[0]) || bsnrLanr.equals(a[1]) || bsnrLanr.equals(a[0].substring(0, Math.min(7, a[0].length())));
		}
		String family = q.getOrDefault("family", "").toLowerCase(Locale.GERMAN);
		String language = q.getOrDefault("fremdsprache", "");
		if (!family.isEmpty() && !a[4].toLowerCase(Locale.GERMAN).startsWith(family)
				|| !q.getOrDefault("plz", "").isEmpty() && !a[9].startsWith(q.get("plz"))
				|| !q.getOrDefault("ort", "").isEmpty() && !a[10].equalsIgnoreCase(q.get("ort"))
				|| !q.getOrDefault("fachgebiet", "").isEmpty() && !a[6].equalsIgnoreCase(q.get("fachgebiet"))
				|| !language.isEmpty() && !List.of(a[7].split(",")).contains(language)) {
			return false;
		}
		String lat = q.getOrDefault("latitude", ""), lon = q.getOrDefault("longitude", ""), dist = q.getOrDefault("distanz", "");
		if (!lat.isEmpty() && !lon.isEmpty() && !dist.isEmpty()) {
			return km(Double.parseDouble(lat), Double.parseDouble(lon), Double.parseDouble(a[11]), Double.parseDouble(a[12])) <= Double.parseDouble(dist);
		}
		return true;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	/** the four entries of one hit; no whitespace between elements (the client reads first children) */
	private static String entries(String base, String[] a) {
		String p = a[0], o = a[1], l = a[1] + "-" + a[11] + "-" + a[12], r = a[0] + "-" + a[1];
		StringBuilder sb = new StringBuilder();
		sb.append("<entry><fullUrl value=\"").append(base).append("PractitionerRole/").append(r).append("\"/><resource><PractitionerRole><id value=\"")
				.append(r).append("\"/><practitioner><reference value=\"Practitioner/").append(p).append("\"/></practitioner><organization><reference value=\"Organization/")
				.append(o).append("\"/></organization><location><reference value=\"Location/").append(l).append("\"/></location>");
		telecom(sb, "phone", a[13]);
		telecom(sb, "fax", a[14]);
		telecom(sb, "email", a[15]);
		sb.append("</PractitionerRole></resource></entry>");
		sb.append("<entry><fullUrl value=\"").append(base).append("Practitioner/").append(p).append("\"/><resource><Practitioner><id value=\"").append(p)
				.append("\"/><identifier><system value=\"urn:kollegensuche:lanr\"/><value value=\"").append(a[0])
				.append("\"/></identifier>");
		for (String language : a[7].split(",")) {
			if (!language.isEmpty()) {
				sb.append("<extension url=\"").append(NS).append("74_EX_KS_Fremdsprache\"><valueCodeableConcept><coding><system value=\"urn:ietf:bcp:47\"/><code value=\"")
						.append(language).append("\"/></coding></valueCodeableConcept></extension>");
			}
		}
		sb.append("<name><family value=\"").append(xml(a[4])).append("\"/><given value=\"").append(xml(a[3])).append("\"/>");
		if (!a[2].isEmpty()) {
			sb.append("<prefix value=\"").append(xml(a[2])).append("\"/>");
		}
		sb.append("</name><gender value=\"").append(a[5]).append("\"/><qualification><code><coding><system value=\"").append(NS)
				.append("74_CS_SFHIR_BAR2_WBO\"/><code value=\"").append(xml(a[6])).append("\"/></coding></code></qualification></Practitioner></resource></entry>");
		sb.append("<entry><fullUrl value=\"").append(base).append("Organization/").append(o).append("\"/><resource><Organization><id value=\"").append(o)
				.append("\"/><identifier><system value=\"urn:kollegensuche:bsnr\"/><value value=\"").append(a[1])
				.append("\"/></identifier><address><line value=\"").append(xml(a[8])).append("\"/><city value=\"").append(xml(a[10]))
				.append("\"/><postalCode value=\"").append(a[9]).append("\"/></address></Organization></resource></entry>");
		sb.append("<entry><fullUrl value=\"").append(base).append("Location/").append(l).append("\"/><resource><Location><id value=\"").append(l)
				.append("\"/><position><longitude value=\"").append(a[12]).append("\"/><latitude value=\"").append(a[11])
				.append("\"/></position></Location></resource></entry>");
		return sb.toString();
	}

	private static void telecom(StringBuilder sb, String system, String value) {
		if (!value.isEmpty()) {
			sb.append("<telecom><system value=\"").append(system).append("\"/><value value=\"").append(xml(value)).append("\"/></telecom>");
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
