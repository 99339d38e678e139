/*
 * Runs an HTTPS server on the loopback address whose /PHRService handler reads one SOAP request,
 * separates the XML from its MIME attachments, passes both with the KVNR from the InsurantId
 * element to EPAAkte.upload, and writes an ebXML RegistryResponse whose status depends on whether
 * upload returned an empty string.
 */
package de.dalredor.tidienst;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Konnektor's PHRService (ePA): an HTTPS endpoint on 127.0.0.1 taking the SOAP
 * 1.2 MTOM request ProvideAndRegisterDocumentSet-b and storing its documents in {@link EPAAkte}.
 * Its TLS key is a self-signed one made with the JDK's keytool at every start.
 */
final class PHRService implements AutoCloseable {

	private static final Logger LOGGER = Logger.getLogger(PHRService.class.getName());
	private static final String SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
	private static final String FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";

	private final EPAAkte akte;
	private final HttpsServer server;

	PHRService(EPAAkte akte, int port) throws IOException {
		this.akte = akte;
		this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/PHRService", this::handle);
		server.start();
	}

	int getPort() {
		return server.getAddress().getPort();
	}

	private static SSLContext sslContext() throws IOException {
		Path dir = Files.createTempDirectory("phrservice");
		Path keystore = dir.resolve("key.p12");
		char[] password = "standin".toCharArray();
		try {
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "phrservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
					"-storepass", new String(password), "-keypass", new String(password)).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("keytool: " + out);
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keystore)) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Files.deleteIfExists(keystore);
			Files.deleteIfExists(dir);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			answer = provideAndRegister(contentType, body);
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.WARNING, "PHRService-Anfrage fehlgeschlagen", e);
			answer = response(FAILURE, String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** the SOAP answer to a multipart (MTOM) or plain request */
	String provideAndRegister(String contentType, byte[] body) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		String xml = null;
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		// The SOAP part is the first part whose text names ProvideAndRegisterDocumentSetRequest,
		// not the root part given by the start parameter of the multipart/related Content-Type as
		// MTOM defines it; each other part with a Content-ID is kept under that ID without its
		// angle brackets.
		if (b.find()) {
			for (byte[] part : split(body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1))) {
				int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
				if (headerEnd < 0) {
					continue;
				}
				String headers = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
				byte[] content = Arrays.copyOfRange(part, headerEnd + 4, part.length);
				Matcher id = Pattern.compile("(?im)^Content-ID:\\s*<?([^>\\r\\n]+)>?").matcher(headers);
				String text = new String(content, StandardCharsets.UTF_8);
				if (xml == null && text.contains("ProvideAndRegisterDocumentSetRequest")) {
					xml = text;
				} else if (id.find()) {
					parts.put(id.group(1).trim(), content);
				}
			}
		} else {
			xml = new String(body, StandardCharsets.UTF_8);
		}
		if (xml == null) {
			return response(FAILURE, "Die Anfrage enthält keinen SOAP-Teil.");
		}
		Matcher kvnr = Pattern.compile("InsurantId[^>]*extension=[\"']([^\"']*)[\"']").matcher(xml);
		String result = akte.upload(kvnr.find() ? kvnr.group(1) : "", xml, parts);
		return result.isEmpty() ? response(SUCCESS, null) : response(FAILURE, result.substring(result.lastIndexOf(EPAAkte.SEP) + 1));
	}

	private static String response(String status, String error) {
		return "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope'><soap:Body>"
				+ "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='" + status + "'>"
				+ (error == null ? "" : "<rs:RegistryErrorList><rs:RegistryError errorCode='XDSRepositoryError' severity='urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error' codeContext='"
						+ error.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;") + "'/></rs:RegistryErrorList>")
				+ "</rs:RegistryResponse></soap:Body></soap:Envelope>";
	}

	private static java.util.List<byte[]> split(byte[] body, byte[] boundary) {
		java.util.List<byte[]> parts = new java.util.ArrayList<>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int from = start + boundary.length;
			int next = indexOf(body, boundary, from);
			if (next < 0) {
				break;
			}
			int s = from + 2;
			int e = next - 2;
			if (e > s) {
				parts.add(Arrays.copyOfRange(body, s, e));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
