package de.dalredor.EVAClient.module.kim.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.CardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.CardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;
import de.dalredor.kimservices.KimServices;

/** KIM account administration against the server stand-in (GT.M, seed kim.zwr) and the account manager stand-in */
class AccountOverviewDialogTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static HttpsServer kimServices;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		KIM.logger = Logger.getAnonymousLogger();
		KIM.evaConnector = new EVAConnector(KIM.logger);
		KIM.evaConnector.connect("127.0.0.1:" + port);
		KIM.uci = "EVA";
		KimServices.evaDaten = data;
		kimServices = KimServices.start(port = freePort());
		AccountOverviewDialog.setKimClientAdminmodulUrl("https://127.0.0.1:" + port + "/am");
		AccountOverviewDialog.setDummyHttpClient(AccountOverviewDialog.createDummyHttpClient());
	}

	@AfterAll
	static void stop() {
		kimServices.stop(0);
		KIM.evaConnector.disconnect();
		server.stop();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void cardsComeFromTheTerminalsOfTheRequestedMandant() {
		CardRequest request = new CardRequest();
		request.setMandantId("Mandant1");
		request.setIccsns(new String[] { "80276883110000000002" });
		CardResponse response = AccountOverviewDialog.amGetCards(request);
		assertEquals(0, response.getCode(), response.getErrortext());
		assertEquals(1, response.getCards().length);
		assertEquals("SMCB-1", response.getCards()[0].getHandle());
		assertEquals("SMC-B", response.getCards()[0].getType());
		assertEquals(2, response.getCards()[0].getSlotId());

		// "Verfügbare Konnektoren abfragen": the raw list of all cards
		StandardResponse connectors = AccountOverviewDialog.getConnectors();
		assertEquals(0, connectors.getCode());
		assertTrue(connectors.getErrortext().contains("\"HBA-1\""), connectors.getErrortext());
	}

	@Test
	void clientSystemCertificateGoesIntoTheDatabaseAndBackAsFile() throws Exception {
		byte[] p12 = new byte[2500];
		new Random(16).nextBytes(p12);
		Path file = Files.createDirectories(data.resolve("evaext")).resolve("eva.p12.orig");
		Files.write(file, p12);
		assertEquals("SUCCESS", AccountOverviewDialog.writeFileToGlobal(file.toString(), new String[] { "TI", "KONNEKTOR", "eva.p12" }));
		String result = KIM.evaConnector.executeCommand(KIM.uci, "W $$writeP12ForId^TICURL1(\"\",\"1\")");
		assertTrue(result.startsWith("0>>>>"), result);
		assertArrayEquals(p12, Files.readAllBytes(Paths.get(result.substring(5))));
		// the Konnektor HTTP client reads it back whole
		assertArrayEquals(p12, java.util.Base64.getDecoder().decode(AccountOverviewDialog.getCertFromDatabase(new String[] { "TI", "KONNEKTOR", "eva.p12" })));
	}
}
