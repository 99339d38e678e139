/*
 * Starts a local EVAServer on free ports in a temporary directory, connects one EVAConnector to it
 * and initialises the CHADS module with a proxy client. The tests then drive the singleton
 * ChadsRepository directly and check what it wrote with M commands over the same connector. Both
 * tests share the server, the connector and the repository instance; the second swaps in an
 * unconnected connector and puts the shared one back afterwards.
 */
package de.dalredor.EVAClient.module.chads;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.chads.persistence.ChadsEntity;
import de.dalredor.EVAClient.module.chads.persistence.ChadsRepository;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * CHADS documentations against the server stand-in (CHADS, ^PRM("CHADS") in kleinmodule.zwr). The score itself is
 * counted by the dialog's radio buttons and can't be reached without a display.
 */
class ChadsTest {

	/**
	 * One temporary directory for the whole class, so the server's data lives as long as both
	 * tests.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		// Three separate free ports are asked for; only the first is the one the connector dials.
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// Answers only the four getters used here, with fixed values the assertions look for (EIO
		// 300, random id R1, abbreviation DR); every other method yields null.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(ChadsTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getEvaRandomID": return "R1";
				case "getDokumentationsKuerzel": return "DR";
				default: return null;
			}
		});
		new CHADS().init(client, connector, Logger.getLogger("test"), "");
	}

	@AfterAll
	static void stop() {
		// Each resource is checked for null because start may have failed before assigning it.
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void aCompleteDocumentationIsFiledWithItsScoreAndAnUpdateKeepsItsIndex() throws Exception {
		ChadsRepository repository = ChadsRepository.getInstance();
		// The repository is a shared singleton, so connector, UCI and patient are set again in
		// each test rather than relied on from earlier.
		repository.registerConnector(connector);
		repository.setUci("EVA");
		repository.setPatientID(3);
		repository.setScore(3);
		// The first documentation for patient 3 gets index 1; the true flag marks it complete, so
		// it is also filed under ^SD.
		int index = repository.create("10100001".toCharArray(), "2026-12-15", true);
		assertEquals(1, index);
		// Takes the first date subscript under ^SD(3,"TG") and reads its node 1; the line must end
		// with the abbreviation DR, the score 3 set above and index 1.
		assertTrue(connector.executeCommand("EVA", "S D=$O(^SD(3,\"TG\",\"\")) W ^SD(3,\"TG\",D,1)").endsWith("$&N$&DR$&CHA2DS2-VASc-Score: 3 (Dokumentation 1)"));
		// The header key combines EIO 300 and random id R1 from the proxy.
		assertEquals("R1", connector.executeCommand("EVA", "W ^XKO(\"K\",300,\"XKOPF_R1\")"));

		// an incomplete second documentation is stored under the next index, but not filed
		assertEquals(2, repository.create("1       ".toCharArray(), "2026-12-16", false));
		// Walking backwards from the end under the first date node still finds 1, so the
		// incomplete documentation added no filed entry.
		assertEquals("1", connector.executeCommand("EVA", "W $O(^SD(3,\"TG\",$O(^SD(3,\"TG\",\"\")),\"\"),-1)"));

		// Overwrites documentation 1 with all flags '0'; its index and date stay as they were.
		repository.update("00000000".toCharArray(), 1, "2026-12-15", false);
		List<ChadsEntity> read = repository.read("EVA", 3);
		assertEquals(2, read.size());
		ChadsEntity first = read.stream().filter(e -> e.getIndex() == 1).findFirst().orElseThrow();
		assertEquals("2026-12-15", first.getDateCreation());
		// The first flag character maps to congestive heart failure: it was '1' in "10100001" and
		// is now '0'.
		assertEquals('0', first.getCongestiveHeartFailure());
	}

	@Test
	void aDocumentationThatCannotBeWrittenIsNotReportedAsSaved() {
		ChadsRepository repository = ChadsRepository.getInstance();
		// the server can't be reached
		repository.registerConnector(new EVAConnector(Logger.getLogger("test")));
		try {
			repository.setPatientID(3);
			// update reports 0 when nothing could be written.
			assertEquals(0, repository.update("00000000".toCharArray(), 1, "2026-12-15", false));
		} finally {
			// Restored in finally so later tests on the singleton reach the server again.
			repository.registerConnector(connector);
		}
	}
}
