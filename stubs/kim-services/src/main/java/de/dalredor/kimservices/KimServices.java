// Stand-in for the KIM Clientmodul's account manager (REST/JSON under /am) and the Konnektor's
// SignatureService and CertificateService, which the server routines TICURL2/5/6 reach with curl.
// HTTPS on 127.0.0.1 only, with a self-signed certificate made at start. PDFs are signed with the certificate of the
// named card (PDFBox, BouncyCastle CMS) and checked by the SecSigner stand-in; accounts live in memory and answer from what was sent. Also the
// KIM provider's partner interface under /partner (^PRM("TI","KIM","admin","partner","url") points there).
package de.dalredor.kimservices;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import de.dalredor.tidienst.Mumps;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import seccommerce.secsignersigg.SecSigner;
import seccommerce.secsignersigg.SecSignerConstants;
import seccommerce.secsignersigg.SignatureRecord;

public class KimServices {

	private final SecSigner signer;
	/**
	 * Accounts live only in this map, so every registration is lost when the process ends, unlike
	 * the real Clientmodul, which keeps its registered accounts.
	 */
	private final Map<String, JsonObject> konten = new ConcurrentHashMap<>();
	private final Map<String, X509Certificate> kartenZertifikate = new ConcurrentHashMap<>();
	private final Gson gson = new Gson();

	KimServices() throws Exception {
		signer = new SecSigner(null, null);
	}

	/** data folder of the EVA server stand-in (--eva-data): its ^PRM("TI","KARTE",...) are the cards in the terminals */
	public static java.nio.file.Path evaDaten;

	public static void main(String[] args) throws Exception {
		int port = 23445;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--eva-data")) {
				evaDaten = java.nio.file.Paths.get(args[i + 1]).toAbsolutePath();
			}
		}
		start(port);
		System.out.println("KIM-Dienste (Stand-in) auf https://127.0.0.1:" + port);
	}

	/** starts the services on 127.0.0.1:port */
	public static HttpsServer start(int port) throws Exception {
		KimServices dienste = new KimServices();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/SignatureService/sign", ex -> dienste.antworte(ex, dienste.signiere(lies(ex), java.util.Objects.toString(ex.getRequestURI().getQuery(), "").replaceFirst("^card=", ""))));
		server.createContext("/SignatureService/verify", ex -> {
			byte[] dokument = lies(ex);
			if (String.valueOf(ex.getRequestURI().getQuery()).contains("base64=1")) {
				dokument = Base64.getMimeDecoder().decode(dokument);
			}
			dienste.antworte(ex, dienste.pruefe(dokument));
		});
		server.createContext("/CertificateService/readCardCertificate", ex -> dienste.antworte(ex, dienste.kartenZertifikat(new String(lies(ex), StandardCharsets.ISO_8859_1))));
		server.createContext("/version", ex -> dienste.antworte(ex, dienste.kontoverwaltung("version", "")));
		server.createContext("/am/", ex -> dienste.antworte(ex, dienste.kontoverwaltung(ex.getRequestURI().getPath().substring(4), new String(lies(ex), StandardCharsets.UTF_8))));
		server.createContext("/partner/", ex -> dienste.antworte(ex, dienste.partnerschnittstelle(ex.getRequestURI().getPath().substring(9), new String(lies(ex), StandardCharsets.UTF_8))));
		server.createContext("/rest/mgmt/ak/", dienste::konnektorVerwaltung);
		server.start();
		return server;
	}

	/** the PDF with an embedded signature (adbe.pkcs7.detached) by the signature certificate (C.SIG) of card "card=handle" */
	private byte[] signiere(byte[] pdf, String karte) throws IOException {
		// The signature is made with the one key pair generated in this process, not with a
		// private key held on the card, as a real Konnektor signs.
		X509Certificate zertifikat = kartenZertifikat(karte, "C.SIG");
		try (PDDocument dokument = Loader.loadPDF(pdf)) {
			PDSignature signatur = new PDSignature();
			signatur.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signatur.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signatur.setName(zertifikat.getSubjectX500Principal().getName());
			signatur.setSignDate(java.util.Calendar.getInstance());
			dokument.addSignature(signatur, inhalt -> {
				try {
					CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
					cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(schluessel.getPrivate()), zertifikat));
					cms.addCertificates(new JcaCertStore(java.util.List.of(zertifikat)));
					return cms.generate(new CMSProcessableByteArray(inhalt.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			});
			java.io.ByteArrayOutputStream signiert = new java.io.ByteArrayOutputStream();
			dokument.saveIncremental(signiert);
			return signiert.toByteArray();
		}
	}

	/** the VerifyDocument answer: the check's result, signer and time, as one Base64 line */
	private byte[] pruefe(byte[] pdf) throws IOException {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(pdf);
		record.setSignature(pdf);
		record.setDocumentType(SecSignerConstants.SIGNDATATYPE_PDF);
		int status;
		String name = "", zeit = "";
		try {
			status = signer.verify(new SignatureRecord[] { record }, null, false, false, false, false).getStatus();
			try (PDDocument dokument = Loader.loadPDF(pdf)) {
				for (PDSignature signatur : dokument.getSignatureDictionaries()) {
					name = signatur.getName() == null ? "" : signatur.getName();
					zeit = signatur.getSignDate() == null ? "" : signatur.getSignDate().toInstant().toString();
				}
			}
		} catch (Exception e) {
			status = 1;
		}
		String ergebnis = status == 0 ? "VALID" : status == 2 ? "INCONCLUSIVE" : "INVALID";
		String xml = "<VerifyDocumentResponse><Status><Result>OK</Result></Status><VerificationResult><HighLevelResult>" + ergebnis
				+ "</HighLevelResult><TimestampType>SIGNATURE_EMBEDDED_TIMESTAMP</TimestampType><Timestamp>" + zeit
				+ "</Timestamp></VerificationResult><VerificationReport><VerificationTimeInfo><VerificationTime>" + Instant.now()
				+ "</VerificationTime></VerificationTimeInfo><SignerName>" + xmlText(name) + "</SignerName></VerificationReport></VerifyDocumentResponse>";
		// The answer is a plain line result<<signer<<time<<Base64 XML, not the SOAP
		// VerifyDocumentResponse a real Konnektor returns; the XML inside only mimics part of that
		// response.
		String antwort = ergebnis + "<<" + name + "<<" + zeit + "<<" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
		return antwort.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** body "handle<<reference<<crypt": the card's certificate (made once per card and reference) in Base64 */
	private byte[] kartenZertifikat(String anfrage) throws IOException {
		String[] teile = anfrage.trim().split("<<", -1);
		try {
			return Base64.getEncoder().encode(kartenZertifikat(teile[0], teile.length > 1 ? teile[1] : "C.ENC").getEncoded());
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** the certificate of card handle with reference (C.ENC, C.SIG, ...), made once; it carries the card's Telematik-ID */
	private X509Certificate kartenZertifikat(String handle, String referenz) throws IOException {
		if (handle.isEmpty()) {
			throw new IOException("Kartenhandle fehlt");
		}
		String telematikId = evaDaten == null ? "" : datenbank().query("W $G(^PRM(\"TI\",\"KARTE\"," + Mumps.literal(handle) + ",\"telematikId\"))");
		// Card certificates are self-signed with the process key and made on first request per
		// handle and reference, whereas real card certificates are issued by a trust service
		// provider's CA and read from the card.
		return kartenZertifikate.computeIfAbsent(handle + "/" + referenz, k -> zertifikat("CN=" + handle + ", OU=" + referenz, telematikId));
	}

	/** the account manager: one account per user name; register, deregister, state, changepwd, updateooo, version, ... */
	private byte[] kontoverwaltung(String endpunkt, String json) {
		// the out-of-office query (GET) names no account: an empty answer, as where no note is set
		if (endpunkt.equals("updateooo") && json.isBlank()) {
			return new byte[0];
		}
		JsonObject anfrage = json.isBlank() ? new JsonObject() : gson.fromJson(json, JsonObject.class);
		JsonObject antwort = new JsonObject();
		String benutzer = wert(anfrage, "username");
		String passwort = wert(anfrage, "password");
		JsonObject konto = konten.get(benutzer);
		int code = 0;
		String fehler = "";
		switch (endpunkt) {
		case "cards" -> {
			try {
				antwort.add("cards", karten(anfrage));
			} catch (IOException e) {
				code = 1;
				fehler = "Die Karten konnten nicht gelesen werden: " + e.getMessage();
			}
		}
		case "version" -> {
			// Fixed version values, whereas a real Clientmodul reports its own product and build.
			antwort.addProperty("kimVersion", "1.5");
			antwort.addProperty("hersteller", "Stand-in");
			antwort.addProperty("bezeichnung", "KIM-Clientmodul (Stand-in)");
			antwort.addProperty("gitVersion", "standin");
			antwort.addProperty("gematikVersion", "1.5.0");
			antwort.addProperty("buildDate", Instant.now().toString().substring(0, 10));
		}
		case "register" -> {
			if (benutzer.isEmpty() || passwort.isEmpty()) {
				code = 1;
				fehler = "Benutzername und Passwort sind nötig";
			} else {
				konto = anfrage.deepCopy();
				if (anfrage.has("newPassword")) {
					konto.add("password", anfrage.get("newPassword"));
				}
				konto.addProperty("state", "registered");
				konten.put(benutzer, konto);
				try {
					// the account's KIM certificate (DER, Base64), which the client keeps as registerCert_<uci>_<index>.cer
					antwort.addProperty("pkcs12", Base64.getEncoder().encodeToString(zertifikat("CN=" + benutzer).getEncoded()));
				} catch (java.security.cert.CertificateEncodingException e) {
					code = 1;
					fehler = e.getMessage();
				}
			}
		}
		default -> {
			if (konto == null) {
				code = 2;
				fehler = "Das Konto " + benutzer + " ist nicht registriert";
			} else if (!passwort.isEmpty() && !passwort.equals(konto.get("password").getAsString())) {
				code = 3;
				fehler = "Das Passwort ist falsch";
			} else {
				JsonObject k = konto;
				switch (endpunkt) {
				case "deregister" -> k.addProperty("state", "deregistered");
				case "changepwd" -> k.add("password", anfrage.has("newPassword") ? anfrage.get("newPassword") : anfrage.get("newPin"));
				case "updateooo" -> anfrage.entrySet().forEach(e -> k.add("ooo." + e.getKey(), e.getValue()));
				case "otp" -> antwort.addProperty("otp", String.valueOf(Math.abs(k.hashCode() % 1000000)));
				default -> { }
				}
				antwort.addProperty("state", konto.get("state").getAsString());
				konto.entrySet().stream().filter(e -> e.getKey().startsWith("ooo.")).forEach(e -> antwort.add(e.getKey().substring(4), e.getValue()));
			}
		}
		}
		antwort.addProperty("code", code);
		antwort.addProperty("errortext", fehler);
		return gson.toJson(antwort).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * the cards in the terminals as the Konnektor lists them: record handle<<type<<holder<<ctId<<pin<<slot<<
	 * mandant$&clientSystem$&workplace...<<kvnr<<iccsn; restricted to the request's context and iccsns where given
	 */
	private com.google.gson.JsonArray karten(JsonObject anfrage) throws IOException {
		com.google.gson.JsonArray liste = new com.google.gson.JsonArray();
		if (evaDaten == null) {
			throw new IOException("kein Datenordner des EVA-Servers (--eva-data)");
		}
		String[] kontext = { wert(anfrage, "mandantId"), wert(anfrage, "clientSystemId"), wert(anfrage, "workplaceId") };
		java.util.List<String> iccsns = new java.util.ArrayList<>();
		if (anfrage.has("iccsns") && anfrage.get("iccsns").isJsonArray()) {
			anfrage.getAsJsonArray("iccsns").forEach(e -> iccsns.add(e.getAsString()));
		}
		for (String zeile : datenbank().query("N H S H=\"\" F  S H=$O(^PRM(\"TI\",\"KARTE\",H)) Q:H=\"\"  W ^(H),$C(30)").split("\u001e")) {
			if (zeile.isEmpty()) {
				continue;
			}
			String[] f = (zeile + "<<<<<<<<<<<<<<<<").split("<<", -1);
			String[] ctx = (f[6] + "$&$&").split("\\$&", -1);
			boolean passt = iccsns.isEmpty() || iccsns.contains(f[8]);
			for (int i = 0; i < 3; i++) {
				passt &= kontext[i].isEmpty() || kontext[i].equals(ctx[i]);
			}
			if (passt) {
				JsonObject karte = new JsonObject();
				karte.addProperty("handle", f[0]);
				karte.addProperty("type", f[1]);
				karte.addProperty("holder", f[2]);
				karte.addProperty("ctId", f[3]);
				karte.addProperty("slotId", f[5].matches("\\d+") ? Integer.parseInt(f[5]) : 0);
				karte.addProperty("iccsn", f[8]);
				liste.add(karte);
			}
		}
		return liste;
	}

	private static Mumps datenbank;

	/** the EVA server stand-in's database (--eva-data), reached as the TI-Dienst stand-in reaches it */
	private static synchronized Mumps datenbank() throws IOException {
		if (datenbank == null || !datenbank.getDataDir().equals(evaDaten.toAbsolutePath())) {
			datenbank = new Mumps(evaDaten);
		}
		return datenbank;
	}

	private static String wert(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}

	private final Map<String, String> adminPasswoerter = new ConcurrentHashMap<>();
	private final Map<String, String> sitzungen = new ConcurrentHashMap<>();

	/**
	 * the Konnektor's management interface (/rest/mgmt/ak/...): log-in (the first log-in of an admin name sets its
	 * password, later ones must match it; newPassword renews it) gives a token, the version query needs one, log-out ends it
	 */
	private void konnektorVerwaltung(HttpExchange ex) throws IOException {
		String pfad = ex.getRequestURI().getPath().substring(14);
		String token = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (pfad.equals("konten/login")) {
			JsonObject anfrage = gson.fromJson(new String(lies(ex), StandardCharsets.UTF_8), JsonObject.class);
			String name = wert(anfrage, "username"), passwort = wert(anfrage, "password"), neu = wert(anfrage, "newPassword");
			// Any admin name is accepted and its first password kept, whereas a real Konnektor
			// only lets configured admin accounts log in.
			if (name.isEmpty() || passwort.isEmpty() || !passwort.equals(adminPasswoerter.computeIfAbsent(name, n -> passwort))) {
				ex.sendResponseHeaders(400, -1);
			} else {
				if (!neu.isEmpty()) {
					adminPasswoerter.put(name, neu);
				}
				String neuesToken = "Bearer " + java.util.UUID.randomUUID();
				sitzungen.put(neuesToken, name);
				ex.getResponseHeaders().add("Authorization", neuesToken);
				ex.sendResponseHeaders(204, -1);
			}
		} else if (!sitzungen.containsKey(token)) {
			ex.sendResponseHeaders(401, -1);
		} else if (pfad.equals("konten/profil/logout")) {
			sitzungen.remove(token);
			ex.sendResponseHeaders(204, -1);
		} else if (pfad.equals("dienste/status/version")) {
			JsonObject version = new JsonObject();
			version.addProperty("productName", "Konnektor (Stand-in)");
			version.addProperty("serialNumber", "STANDIN-" + ex.getLocalAddress().getPort());
			// Fixed firmware version and a serial built from the port, not values read from a real
			// device.
			version.addProperty("fwVersion", "5.50.4");
			version.addProperty("informationDate", System.currentTimeMillis());
			antworte(ex, gson.toJson(version).getBytes(StandardCharsets.UTF_8));
			return;
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		ex.close();
	}

	private void antworte(HttpExchange ex, byte[] daten) throws IOException {
		ex.sendResponseHeaders(200, daten.length);
		ex.getResponseBody().write(daten);
		ex.close();
	}

	private static byte[] lies(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static KeyPair schluessel;

	private static X509Certificate zertifikat(String name) {
		return zertifikat(name, "");
	}

	/** a certificate for name; with a Telematik-ID it carries it in the Admission extension (1.3.36.8.3.3) as a card's does */
	private static synchronized X509Certificate zertifikat(String name, String telematikId) {
		try {
			if (schluessel == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				schluessel = generator.generateKeyPair();
			}
			long jetzt = System.currentTimeMillis();
			X500Name x500 = new X500Name(name);
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(x500, BigInteger.valueOf(jetzt),
					new Date(jetzt - 60000), new Date(jetzt + 365L * 86400000), x500, schluessel.getPublic());
			if (!telematikId.isEmpty()) {
				// Every card gets the same fixed profession entry, whereas a real card carries the
				// role of its own holder.
				ProfessionInfo beruf = new ProfessionInfo(null, new DirectoryString[] { new DirectoryString("Betriebsstätte Arzt") },
						new ASN1ObjectIdentifier[] { new ASN1ObjectIdentifier("1.2.276.0.76.4.50") }, telematikId, null);
				builder.addExtension(ISISMTTObjectIdentifiers.id_isismtt_at_admission, false,
						new AdmissionSyntax(null, new DERSequence(new Admissions(null, null, new ProfessionInfo[] { beruf }))));
			}
			return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(schluessel.getPrivate())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SSLContext tls() throws Exception {
		X509Certificate zertifikat = zertifikat("CN=127.0.0.1");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "standin".toCharArray();
		ks.setKeyEntry("tls", schluessel.getPrivate(), pw, new X509Certificate[] { zertifikat });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private final Map<String, JsonObject> partnerKonten = new ConcurrentHashMap<>();

	/**
	 * the provider's partner interface (create, lookup, reset, lock, unlock, delete, csr): accounts kept in memory;
	 * csr answers a certificate for the Base64 PKCS#10 request in the body
	 */
	private byte[] partnerschnittstelle(String endpunkt, String body) {
		JsonObject antwort = new JsonObject();
		int code = 0;
		String fehler = "";
		if (endpunkt.equals("csr")) {
			try {
				org.bouncycastle.pkcs.PKCS10CertificationRequest csr = new org.bouncycastle.pkcs.PKCS10CertificationRequest(Base64.getMimeDecoder().decode(body.trim()));
				zertifikat("CN=Stand-in CA");
				long jetzt = System.currentTimeMillis();
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new org.bouncycastle.cert.X509v3CertificateBuilder(new X500Name("CN=Stand-in CA"),
						BigInteger.valueOf(jetzt), new Date(jetzt - 60000), new Date(jetzt + 2 * 365L * 86400000), csr.getSubject(), csr.getSubjectPublicKeyInfo())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(schluessel.getPrivate())));
				antwort.addProperty("cert", Base64.getEncoder().encodeToString(cert.getEncoded()));
			} catch (Exception e) {
				code = 1;
				fehler = "Der CSR ist ungültig: " + e.getMessage();
			}
		} else {
			JsonObject anfrage = body.isBlank() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
			String benutzer = anfrage.has("username") ? anfrage.get("username").getAsString() : "";
			JsonObject konto = partnerKonten.get(benutzer);
			if (benutzer.isEmpty()) {
				code = 1;
				fehler = "Der Benutzername fehlt";
			} else if (endpunkt.equals("lookup")) {
				antwort.addProperty("userExists", konto != null);
			} else if (endpunkt.equals("create")) {
				if (konto != null) {
					code = 2;
					fehler = "Das Konto " + benutzer + " existiert bereits";
				} else {
					anfrage.addProperty("state", "active");
					partnerKonten.put(benutzer, anfrage);
				}
			} else if (konto == null) {
				code = 3;
				fehler = "Das Konto " + benutzer + " existiert nicht";
			} else {
				switch (endpunkt) {
				case "reset" -> konto.add("passwordstring", anfrage.get("password"));
				case "lock" -> konto.addProperty("state", "locked");
				case "unlock" -> konto.addProperty("state", "active");
				case "delete" -> partnerKonten.remove(benutzer);
				default -> {
					code = 4;
					fehler = "Unbekannter Endpunkt " + endpunkt;
				}
				}
			}
		}
		antwort.addProperty("code", code);
		antwort.addProperty("errortext", fehler);
		return gson.toJson(antwort).getBytes(StandardCharsets.UTF_8);
	}

}
