/*
 * Runs the NFD, ePA and vaccination-certificate messages end to end over TCP and checks their
 * effects on the server. The one-time setup starts a server and a TI service on the same temporary
 * directory, connects an EVAConnector to the server, and builds a Communicator aimed at the TI
 * service. Each test sends '&'-joined request strings through a Communicator, then checks the
 * reply and runs M commands through the connector to read back the globals the TI service wrote.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;
import de.dalredor.tidienst.TIDienst;

/**
 * The TCP messages of the old NFD plug-ins, the ePA and the vaccination certificate, sent through the
 * client's Communicator classes to the TI-Dienst stand-in, which works on the server stand-in's cards and records.
 */
class TIDienstTest {

	/**
	 * Static so that every test and both services share one directory, which lets a test read
	 * files the TI service wrote there.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static TIDienst tiDienst;
	private static EVAConnector connector;
	private static Communicator communicator;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		// The first free port is kept because the connector connects to it; the other two are
		// fresh free ports the tests never use.
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		// The port is not fixed here; the Communicator reads it back later through getPort.
		tiDienst = new TIDienst(data, 0, -1);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The proxy answers getLogger with the test logger and returns null for every other
		// method, so the Communicator gets only a logger from this client.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(TIDienstTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> method.getName().equals("getLogger") ? Logger.getLogger("test") : null);
		communicator = new Communicator("127.0.0.1", tiDienst.getPort(), Logger.getLogger("test"), client);
	}

	@AfterAll
	static void stop() throws Exception {
		// The null checks let teardown still release whatever did start if setup failed partway.
		if (tiDienst != null) {
			tiDienst.close();
		}
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	private static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** fields as WriteNFDRecord and SignNFDRecord join them */
	private static String nfdRequest(String command, String userID, String base64) {
		// Builds 15 fields: the command first, the Base64 payload fourteenth and "CT1" last, with
		// an empty ninth field.
		return String.join("&", command, "127.0.0.1", "Mandant1", "EVA", "300", userID, "80", "STANDIN", "SVER", "", "30", "60", "EVA", base64, "CT1");
	}

	@Test
	void nfdIsSignedAndThenWrittenToTheEgkInTheTerminal() throws Exception {
		String nfd = "<NFD_Document xmlns:ns2='n'><Daten>Allergie</Daten><ns2:SignatureArzt></ns2:SignatureArzt></NFD_Document>";
		// In the reply, index 1 holds the status and index 2 the Base64 of the signed document.
		String[] signed = communicator.signDocument(nfdRequest("SINFD", "Dr. med. Hans Hausmann", base64(nfd)), 5000).split("&");
		assertEquals("OK", signed[1]);
		String signedNfd = new String(Base64.getDecoder().decode(signed[2]), StandardCharsets.UTF_8);
		// The regex requires text inside the signature element, which was empty in the input.
		assertTrue(signedNfd.matches(".*<ns2:SignatureArzt>[^<]+</ns2:SignatureArzt>.*"), signedNfd);

		assertEquals("OK&all&", communicator.writeDocument(nfdRequest("WRITENFD", "", signed[2]), 5000));
		// The M loop writes every node under the card's NFD subscript in order, so the joined
		// output must equal the signed Base64 exactly.
		assertEquals(signed[2], connector.executeCommand("EVA", "N I S I=\"\" F  S I=$O(^PRM(\"TI\",\"KARTE\",\"EGK-1\",\"NFD\",I)) Q:I=\"\"  W ^(I)"));

		// With an empty user ID, signing is not done and the reply starts with REQUEST_HBA.
		assertTrue(communicator.signDocument(nfdRequest("SINFD", "", base64(nfd)), 5000).startsWith("REQUEST_HBA&"));
	}

	@Test
	void epaDocumentIsUploadedListedRetrievedAndDeleted() throws Exception {
		String protocol = String.join("&", "127.0.0.1", "Mandant1", "EVA", "300", "", "STANDIN", "80", "SVER", "");
		// The leading '&' is needed because the command name is prepended with no separator.
		String prefix = "&" + protocol + "&A123456789&urn:oid:1.2.276.0.76.3.1.999.1&";
		String upload = "<urn:ProvideAndRegisterDocumentSetRequest><urn3:ExtrinsicObject id=\"urn:uuid:1111\" mimeType=\"text/plain\">"
				+ "<urn3:Name><urn3:LocalizedString value=\"Befund &amp; Brief\"/></urn3:Name>"
				+ "<urn3:ExternalIdentifier identificationScheme=\"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab\" value=\"1.2.3.4711\"/></urn3:ExtrinsicObject>"
				+ "<urn:Document id=\"urn:uuid:1111\">" + base64("Befundtext") + "</urn:Document></urn:ProvideAndRegisterDocumentSetRequest>";
		assertEquals("&all&", communicator.writeDocument("UPLOAD_EPA_DOCUMENTS" + prefix + upload + "&120", 5000));
		assertTrue(connector.executeCommand("EVA", "W $G(^EPA2(\"doc\",\"A123456789\",\"urn:uuid:1111\",1))").contains("value=\"1.2.3.4711\""));

		// Strips the trailing "&all&", then splits on U+001F into at most 6 parts: a "FILES" tag,
		// then a path whose part after the first '/' is the file name.
		String[] files = communicator.writeDocument("RETRIEVE_EPA_DOCUMENTS" + prefix + "urn:oid:1/1.2.3.4711&60", 5000).replaceAll("&all&$", "").split("\u001F", 6);
		assertEquals("FILES", files[0]);
		assertEquals("Befundtext", Files.readString(data.resolve("evaext/PROG/TICLIENT/download/epa").resolve(files[1].split("/", 2)[1])));

		String delete = "<urn:RemoveDocumentsRequest><urn1:DocumentRequest><urn1:DocumentUniqueId>1.2.3.4711</urn1:DocumentUniqueId></urn1:DocumentRequest></urn:RemoveDocumentsRequest>";
		assertTrue(communicator.writeDocument("DELETE_EPA_DOCUMENTS" + prefix + delete + "&30", 5000).startsWith("OK\u001F"));
		// $D gives 0 only when the node and all its subnodes are gone.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^EPA2(\"doc\",\"A123456789\",\"urn:uuid:1111\"))"));
		// Deleting the same unique ID a second time must fail.
		assertTrue(communicator.writeDocument("DELETE_EPA_DOCUMENTS" + prefix + delete + "&30", 5000).startsWith("ERROR\u001F"));
	}

	@Test
	void certificateRequestAnswersWithAPdfOfTheSentData() throws Exception {
		// The static logger is set before the certificate Communicator is constructed.
		Impfnachweis.logger = Logger.getLogger("test");
		de.dalredor.EVAClient.module.impfnachweis.backend.Communicator ina = new de.dalredor.EVAClient.module.impfnachweis.backend.Communicator("127.0.0.1", tiDienst.getPort());
		String request = String.format("GET_GREEN_CERTIFICATE&%s&%s&EVA&%s&%s&%s&%s&%s&%s&%d&%s&%s&%s&%s&%s",
				"127.0.0.1", "Mandant1", "300", "", "80", "STANDIN", "SVER", "", 30, 30, "EVA",
				"{\"nam\":{\"fn\":\"Mustermann\",\"gn\":\"Max\"},\"dob\":\"1960-03-15\",\"v\":[{\"dn\":2,\"sd\":2,\"dt\":\"2021-06-01\"}]}", "host", "CT1");
		String pdf = ina.communicate(request, 10000).split("&all&")[0];
		assertTrue(pdf.length() >= 2000);
		// ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss for the
		// prefix and text checks.
		String text = new String(Base64.getDecoder().decode(pdf), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-"));
		assertTrue(text.contains("fn: Mustermann"));
	}
}
