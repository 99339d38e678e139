package de.dalredor.EVAClient.BarthelIndex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * BarthelIndex against the server stand-in (BARTHEL, seed plugins003-008.zwr: assessment of patient 2 on 2.11.2026).
 */
class BarthelIndexTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
	}

	@AfterAll
	static void stop() {
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void deletingAnAssessmentRemovesItAndNotesItInTheRecord() throws Exception {
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getPatientID": return 2L;
				case "getDokumentationsKuerzel": return "DR";
				case "getFontSizeFactor": return 1f;
				default: return null;
			}
		});
		BarthelIndex plugin = new BarthelIndex();
		plugin.init(client, connector, Logger.getLogger("test"), "");
		String tag = connector.executeCommand("EVA", "W $$FUNC^%DATE(\"11/02/2026\")");
		assertEquals("90", connector.executeCommand("EVA", "W ^BARTHEL(2," + tag + ")"));

		plugin.loeschenGlobal(Date.from(LocalDate.of(2026, 11, 2).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()));

		assertEquals("0", connector.executeCommand("EVA", "W $D(^BARTHEL(2," + tag + "))"));
		assertTrue(connector.executeCommand("EVA", "S D=$O(^SD(2,\"TG\",\"\"),-1) W ^SD(2,\"TG\",D,1)").endsWith("BEFUND$&DR$&Barthel-Index vom 02.11.2026 gelöscht"));
	}
}
