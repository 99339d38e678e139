/*
 * Starts a local EVAServer and checks that the LaborPdf plugin's table fills and then refills when
 * an EVADirect listener gets the reload command. A minimal EVAClientInterface proxy hands out an
 * executor and captures the listeners the plugin registers. Row counts are polled because loading
 * does not finish on the test thread.
 */
package de.dalredor.EVAClient.module.laborpdf;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.evaserver.EVAServer;

/**
 * LaborPdf against the server stand-in (LABTBAUF, ^LaborPDFtoDo in kleinmodule.zwr): the list of lab sheets not yet
 * in the ePA, reloaded by the EVADirect command "EVACLIENT LABORPDF <uci> … LABOR".
 */
class LaborPdfTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	/**
	 * A cached pool handed to the plugin through getSwExecutorService.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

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

	/**
	 * Polls the table every 100 ms, up to 100 times (about 10 seconds), until it has the expected
	 * row count. It returns the last count seen, so a wrong count shows in the assertion rather
	 * than as a hang.
	 */
	private static int rowsWhenLoaded(LaborPdf plugin, int expected) throws InterruptedException {
		int rows = -1;
		for (int i = 0; i < 100 && rows != expected; i++) {
			Thread.sleep(100);
			rows = ((LaborPdfPanel) plugin.getPanel()).getTable().getRowCount();
		}
		return rows;
	}

	@Test
	void theListShowsTheWaitingSheetsAndReloadsOnTheDirectCommand() throws Exception {
		List<EVADirectListener> listeners = new ArrayList<>();
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getFontSizeFactor": return 1f;
				case "getSwExecutorService": return executor;
				// The listeners are kept so the test can send the direct command itself.
				case "registerEVADirectListener": listeners.add((EVADirectListener) args[0]); return null;
				default: return null;
			}
		});
		LaborPdf plugin = new LaborPdf();
		plugin.init(client, connector, Logger.getLogger("test"), "");
		plugin.createGUI();
		// Two sheets wait in the seed. After loading, ^K200 must be empty, which $O from ""
		// confirms by writing nothing.
		assertEquals(2, rowsWhenLoaded(plugin, 2));
		assertEquals("", connector.executeCommand("EVA", "W $O(^K200(\"\"))"));

		// the remaining sheet's values all have their settings now: the list comes without missing settings
		connector.executeCommand("EVA", "K ^LaborPDFtoDo(-67298,2) S ^LABORPRM(\"isStigmatizing\",\"HIV\")=\"J\",^LABORPRM(\"isGenomeTest\",\"HIV\")=\"N\"");
		// Each captured listener gets the command, with uci EVA and 300 matching what the proxy
		// reports; the table must then drop to one row.
		listeners.forEach(l -> l.sendCommand("EVACLIENT LABORPDF EVA 300 LABOR 2"));
		assertEquals(1, rowsWhenLoaded(plugin, 1));
	}
}
