/*
 * Exercises EVAConnector against one EVAServer that is started for the whole class in a static
 * temp directory. The connector connects once in start and every test shares it, so data written
 * by one test stays visible to the others. The tests use separate subscripts of ^TEST and separate
 * paths. Covered are: M commands with and without character translation, setting, reading and
 * killing a global subtree, an M error arriving as MumpsExecuteException, small file transfer, and
 * EVADirect commands reaching a listener.
 */
package de.dalredor.EVAJavaCouplingInterface;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaserver.EVAServer;

/**
 * EVAConnector against the server stand-in (GT.M), started here on free loopback ports.
 */
class EVAConnectorTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		// Only the first port is dialled by the connector, given as host:port.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
	}

	@AfterAll
	static void stop() {
		// The null checks let teardown run without a NullPointerException if start failed partway.
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void executeCommandWritesAndReadsAGlobal() throws Exception {
		// The read-back equals the original only because both calls translate between Java text
		// and the server's character set.
		connector.executeCommand("EVA", "S ^TEST(\"cmd\")=\"Größe 1\"");
		assertEquals("Größe 1", connector.executeCommand("EVA", "W ^TEST(\"cmd\")"));
		// stored in the server's 7-bit set
		assertEquals("Gr|~e 1", connector.executeCommandWithoutStringTranslation("EVA", "W ^TEST(\"cmd\")"));
	}

	@Test
	void setGetAndKillASubtree() throws Exception {
		// Root ^TEST("baum") with nodes 1, 1,"a" and 2 below it, so three values in all.
		Globals globals = new Globals("TEST", new String[] { "baum" });
		globals.addGlobal("1").setValue("eins");
		// A newline and embedded quotes check that the value survives quoting on the way to the
		// server and back unchanged.
		globals.addGlobal("1", "a").setValue("Zeile\n\"zwei\"");
		globals.addGlobal("2").setValue("zwei");
		connector.setGlobals("EVA", globals);

		// Depth 2 reaches ^TEST("baum",1,"a"), which depth 1 does not.
		Globals read = connector.getGlobals("EVA", "TEST", 2, "baum");
		assertEquals(3, read.getGlobals().size());
		assertEquals("Zeile\n\"zwei\"", read.getValueFromSubindizes("1", "a"));
		assertEquals("eins", read.getGlobalMap().get("1").getValue().getValue());
		// depth 1: the children only
		assertNull(connector.getGlobals("EVA", "TEST", 1, "baum").getValueFromSubindizes("1", "a"));

		// Kills ^TEST("baum",1) together with its child. Only node 2 remains, and it is read back
		// with the indices {"2"}, relative to the root.
		connector.killGlobal("EVA", "^TEST", "baum", "1");
		read = connector.getGlobals("EVA", "TEST", 2, "baum");
		assertNull(read.getValueFromSubindizes("1", "a"));
		assertArrayEquals(new String[] { "2" }, read.getGlobals().get(0).getIndizes());
	}

	@Test
	void mErrorArrivesWithGtmText() {
		// UNDEFINIERT is an unset local variable. The M runtime's undefined-variable error text
		// must be carried in the exception message.
		MumpsExecuteException e = assertThrows(MumpsExecuteException.class, () -> connector.executeCommand("EVA", "W UNDEFINIERT"));
		assertTrue(e.getMessage().contains("UNDEF"), e.getMessage());
	}

	@Test
	void smallFilePutReadDelete() throws Exception {
		// The path is built under the evaext directory that the connector reports for the server.
		String path = connector.getPathToEvaextOnServer() + "/test/datei.txt";
		connector.putSmallFileToServer(path, "Inhalt".getBytes(StandardCharsets.UTF_8), true);
		assertTrue(connector.existsFileOnServer(path));
		assertEquals("Inhalt", new String(connector.getSmallFileFromServer(path), StandardCharsets.UTF_8));
		// deleteFileOnServer returns true on success, and the file is then reported as absent.
		assertTrue(connector.deleteFileOnServer(path));
		assertFalse(connector.existsFileOnServer(path));
	}

	@Test
	void evaDirectCommandReachesListener() throws Exception {
		// The bounded queue hands the command from whichever thread calls the listener to the test
		// thread. poll waits up to 10 seconds.
		BlockingQueue<String> commands = new ArrayBlockingQueue<>(5);
		connector.registerEVADirectListener(new EVADirectListener() {
			@Override
			public void showMessage(String message) {
			}

			@Override
			public void informAboutShutdown() {
			}

			@Override
			public void sendCommand(String command) {
				commands.add(command);
			}
		});
		// The command is addressed with the pattern EVAClient.*, which must match this connector
		// so that sendCommand receives the text unchanged.
		connector.getEVADirect().sendCommandToListener("EVAClient.*", "EVACLIENT TEST UPDATE 1");
		assertEquals("EVACLIENT TEST UPDATE 1", commands.poll(10, TimeUnit.SECONDS));
	}
}
