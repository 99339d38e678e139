/*
 * Calls methods of an ERezeptPanel, including private ones through reflection, against a server
 * started on free ports, then checks the effect in the ^ERP and ^ERPFD globals through the
 * connector. start() builds the client and sets its connector and workplace. It then constructs
 * the panel and overwrites its connector, UCI and practice fields the way the panel's normal setup
 * leaves them. rezept() builds prescriptions that differ only in index and type, and the card data
 * are read from ^PRM("TI","KARTE",...) at test time. All tests share one server, so the batch test
 * kills the entries it creates in finally.
 */
package de.dalredor.EVAClient.eastside.erezept;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * The east side's eRezept list: sending (create, sign, activate in one server job) and deleting from
 * the eRezept server, through the panel's own code against the server stand-in (seed core.zwr:
 * new prescriptions 1 and 3, sent prescription 2 with its task on the Fachdienst, the SMC-B and eHBA
 * of kim.zwr in card terminal CT1).
 */
class ERezeptTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClient evaClient;
	private static ERezeptPanel panel;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The client only needs its connector and workplace; the panel reaches the server through
		// its own connector field, which is set below.
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		constructor.setAccessible(true);
		evaClient = constructor.newInstance(Logger.getLogger("test"), false);
		Field field = EVAClient.class.getDeclaredField("evaConnector");
		field.setAccessible(true);
		field.set(evaClient, connector);
		field = EVAClient.class.getDeclaredField("eio");
		field.setAccessible(true);
		field.set(evaClient, 300);
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		// the panel as showRezepte leaves it for UCI EVA, no practice or doctor chosen
		panel = new ERezeptPanel(evaClient);
		set("connector", connector);
		set("uci", "EVA");
		set("bsnr", "");
		set("lanr", "");
	}

	/**
	 * Writes a declared field of the panel, not of the client; a name that does not match fails
	 * start() and every test.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = ERezeptPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(panel, value);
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
	 * All other arguments are fixed, so the tests differ only in which stored prescription dbIndex
	 * addresses and in the type string, "new" or "active".
	 */
	private static ERezept rezept(long dbIndex, String type) {
		return new ERezept(dbIndex, null, "M", 1, "Mustermann, Max", "", "", "", "123456601", null, null, null, null, null,
				"", "", "", "2", "QR1", "", "", "", type, null, null, "", "", "", false, "", "", "", "");
	}

	/** the SMC-B data in the form getSmcb hands on: mandant, client system, timeouts, service directory, certificate, password, debug, card */
	private static String smcbData() throws Exception {
		// Reads the card's stored entry again on every call and appends it to a fixed prefix whose
		// fields are separated by ";;", in the order listed above.
		return "Mandant1;;EVA;;30;;;;eva.p12;;;;0;;" + connector.executeCommand("EVA", "W ^PRM(\"TI\",\"KARTE\",\"SMCB-1\")");
	}

	/**
	 * Unwraps InvocationTargetException so that callers see the exception the panel method itself
	 * threw; assertThrows below depends on this to get the IOException.
	 */
	private static Object invoke(String name, Class<?>[] types, Object... args) throws Throwable {
		Method method = ERezeptPanel.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		try {
			return method.invoke(panel, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	void sendingCreatesSignsAndActivatesThePrescription() throws Throwable {
		// The eHBA entry is passed as the signing card, next to workplace 300 and the SMC-B data.
		String hba = connector.executeCommand("EVA", "W ^PRM(\"TI\",\"KARTE\",\"HBA-1\")");
		invoke("createSignActivateBackground", new Class<?>[] { List.class, String.class, String.class, String.class, String.class },
				List.of(rezept(1, "new")), "300", smcbData(), hba, ";;");
		// $D of 0 shows that prescription 1 left the new state; the next line finds it as active,
		// with a signer and a non-empty activation value, which $L(...)>0 writes as 1.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^ERP(\"new\",1))"));
		assertEquals("Dr. med. Hans Hausmann|1", connector.executeCommand("EVA", "W ^ERP(\"active\",1,\"signer\"),\"|\",$L(^ERP(\"active\",1,\"activated\"))>0"));
		// $P(...,"^") takes the first ^-piece of the ^ERPFD entry under the stored task id,
		// expected to be ready after activation.
		assertEquals("ready", connector.executeCommand("EVA", "W $P(^ERPFD(^ERP(\"active\",1,\"TaskId\")),\"^\")"));
	}

	@Test
	void signingWithACardThatIsNoHbaFailsWithTheServersMessage() throws Throwable {
		// Passes the SMC-B entry where an eHBA is expected.
		String smcb = connector.executeCommand("EVA", "W ^PRM(\"TI\",\"KARTE\",\"SMCB-1\")");
		IOException e = assertThrows(IOException.class, () -> invoke("signPrescriptionsSingle", new Class<?>[] { String.class, List.class },
				smcb, List.of(rezept(3, "new"))));
		assertEquals("Die Karte SMCB-1 ist kein eHBA", e.getMessage());
		// $G gives an empty string for an undefined node, so no signed node was stored for
		// prescription 3 after the failure.
		assertEquals("", connector.executeCommand("EVA", "W $G(^ERP(\"new\",3,\"signed\"))"));
	}

	@Test
	void signingManyPrescriptionsInBatchesReportsEachSignedPrescriptionOnce() throws Throwable {
		// 400 created prescriptions: their indices exceed 1700 characters, so they go to the server in two batches
		connector.executeCommand("EVA", "F I=1001:1:1400 S ^ERP(\"new\",I,\"TaskId\")=\"T\"_I");
		// Indices 1001 to 1400 are 400 four-digit numbers, 1600 digits, and 1999 characters once
		// joined with a single separator, which is past the 1700 named above; the finally block
		// removes them and their ^ERPFILE nodes whatever the outcome.
		try {
			List<ERezept> rezepte = new ArrayList<>();
			for (long i = 1001; i <= 1400; i++) {
				rezepte.add(rezept(i, "new"));
			}
			String hba = connector.executeCommand("EVA", "W ^PRM(\"TI\",\"KARTE\",\"HBA-1\")");
			@SuppressWarnings("unchecked")
			List<ERezept> signed = (List<ERezept>) invoke("signPrescriptionsSingle", new Class<?>[] { String.class, List.class }, hba, rezepte);
			// Comparing the index lists, not only their sizes, catches a prescription reported
			// twice or lost at the batch boundary, and checks that the order is kept.
			assertEquals(rezepte.stream().map(ERezept::getDbIndex).collect(Collectors.toList()),
					signed.stream().map(ERezept::getDbIndex).collect(Collectors.toList()));
		} finally {
			connector.executeCommand("EVA", "F I=1001:1:1400 K ^ERP(\"new\",I),^ERPFILE(I)");
		}
	}

	/**
	 * Empty SMC-B data, with the last flag false, must give an empty result with nothing deleted.
	 */
	@Test
	void deletingWithoutSmcbDataDeletesNothing() throws Exception {
		// getSmcb leaves the data empty when the query fails or the card selection is cancelled
		assertTrue(panel.abortPrescriptions(List.of(rezept(2, "active")), "300", "", ";;", false).isEmpty());
	}

	@Test
	void deletingASentPrescriptionCancelsItsTask() throws Exception {
		// With the last argument true the abort runs in the background, so the returned list is
		// empty and the test polls the server instead.
		List<ERezept> aborted = panel.abortPrescriptions(List.of(rezept(2, "active")), "300", smcbData(), ";;", true);
		assertTrue(aborted.isEmpty(), "in the background the result comes later");
		// Polls up to 100 times, 100 ms apart (about ten seconds), until ^ERP("aborted",2) exists.
		for (int i = 0; i < 100 && connector.executeCommand("EVA", "W $D(^ERP(\"aborted\",2))").equals("0"); i++) {
			Thread.sleep(100);
		}
		// $D gives 10 for a node with subscripts but no value, and 0 for the active node shows the
		// entry was moved, not copied.
		assertEquals("10|0", connector.executeCommand("EVA", "W $D(^ERP(\"aborted\",2)),\"|\",$D(^ERP(\"active\",2))"));
		// The task id of prescription 2 is written out as stored; the first ^-piece of its ^ERPFD
		// entry must now read cancelled.
		assertEquals("cancelled", connector.executeCommand("EVA", "W $P(^ERPFD(\"160.000.000.000.001.23\"),\"^\")"));
	}
}
