/*
 * Tests the termed worker's EVADirect commands end to end against a local EVA server and a local
 * termed/Viomedi HTTP server, both started once on free ports for all tests. Setup writes both
 * endpoints into ^TMPRM, gives the worker a proxy client, and runs its loop on a daemon thread.
 * Each test sends a command string with sendCommand, then polls the EVA globals where the worker
 * writes its results. The servers, connector and worker are static and shared, so tests see each
 * other's globals; several tests kill a result node first so the poll waits for fresh data.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.PatientViomedi;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.RtcRoom;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.Viomedi;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;
import de.dalredor.termedserver.TermedServer;

/**
 * The termed worker's EVADirect commands against the server stand-in and the termed/Viomedi stand-in.
 */
class TermedWorkerTest {

	@TempDir
	static Path data;

	/**
	 * Shared by every test; set once in start and released in stop.
	 */
	private static EVAServer server;
	private static TermedServer termed;
	private static EVAConnector connector;
	private static TermedWorker worker;
	private static Thread thread;
	private static int termedPort;

	@BeforeAll
	static void start() throws Exception {
		// This port is the one the connector dials; the other two freePort calls give the server
		// its remaining ports.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		termedPort = freePort();
		termed = TermedServer.start(termedPort, data.resolve("caldav"));
		// The worker must read these endpoints before it runs, so they are written before it
		// starts; both paths go to the same local port.
		connector.executeCommand("EVA", "S ^TMPRM(\"termed\",\"endpoint\")=\"http://127.0.0.1:" + termedPort + "/termed/\",^TMPRM(\"viomedi\",\"endpoint\")=\"http://127.0.0.1:"
				+ termedPort + "/viomedi/\"");
		// A dynamic proxy answers only the calls the worker needs from its client.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(TermedWorkerTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getUCI", "getTmUCI" -> "EVA";
					// 300 must match the number in every "TermedWorker 300 EVA" command and the
					// 300 level of the ^TMED "in" nodes.
					case "getEIO" -> 300;
					case "getEVAConnector" -> connector;
					case "getLogger" -> Logger.getLogger("test");
					// Boolean methods get FALSE because a null returned for a primitive boolean
					// would fail on unboxing; everything else gets null.
					default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		worker = new TermedWorker();
		worker.init(client, connector, Logger.getLogger("test"), "");
		thread = new Thread(() -> {
			try {
				worker.runInBackground();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped.
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread cannot keep the JVM alive if the worker loop does not end.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterAll
	static void stop() {
		// Each step is null-checked, so stop still runs when start failed partway.
		if (worker != null) {
			worker.interrupt();
		}
		if (connector != null) {
			connector.disconnect();
		}
		if (termed != null) {
			termed.stop();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** sends the EVADirect command and waits until the global has a value */
	private static String command(String command, String global) throws Exception {
		// The command line has the form "TermedWorker <EIO> <UCI> <command>".
		worker.sendCommand("TermedWorker 300 EVA " + command);
		// Polls at most 100 times with 100 ms sleeps, about 10 s; $G yields "" while the node is
		// undefined, and a timeout returns "", which then fails the caller's assertion.
		for (int i = 0; i < 100; i++) {
			String value = connector.executeCommand("EVA", "W $G(" + global + ")");
			if (!value.isEmpty()) {
				return value;
			}
			Thread.sleep(100);
		}
		return "";
	}

	@Test
	void doctorsReasonsAndViomediDoctorsAreFetched() throws Exception {
		assertEquals("Hausmann", command("GET_DOCTORS", "^TMED(\"doctor\",1001,\"data\",\"last_name\")"));
		assertEquals("200", command("GET_REASONS", "^TMED(\"getReasons\",\"status\")"));
		// Read without polling, because it is written by the same GET_REASONS run whose status was
		// awaited.
		assertEquals("Videosprechstunde", connector.executeCommand("EVA", "W $G(^TMED(\"reason\",\"1002-2\",\"reason\"))"));
		assertEquals("Specht", command("VIOMEDI_GET_DOCTORS", "^VIOMEDI(\"doctor\",1002,\"data\",\"last_name\")"));
	}

	@Test
	void reloadedCredentialsDropTheAccessToken() throws Exception {
		// Fetching doctors first makes the worker obtain an access token.
		assertEquals("Hausmann", command("GET_DOCTORS", "^TMED(\"doctor\",1001,\"data\",\"last_name\")"));
		String token = "^TMED(\"jwt\",\"access_token\")";
		assertTrue(!connector.executeCommand("EVA", "W $G(" + token + ")").isEmpty());
		worker.sendCommand("TermedWorker 300 EVA RELOAD_CREDENTIALS");
		// Polls the opposite way to command(): until the token node is empty, again at most about
		// 10 s.
		for (int i = 0; i < 100 && !connector.executeCommand("EVA", "W $G(" + token + ")").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("", connector.executeCommand("EVA", "W $G(" + token + ")"));
	}

	@Test
	void messageIsSentItsStatusAndTheSmsBalanceAreFetched() throws Exception {
		// as the message dialog queues it (text Base64 of ISO-8859-15)
		String queued = connector.executeCommand("EVA", "W $$SENDMESS^TMUTIL5(\"1001\",\"1\",\"\",\"0170 1234567\",\"Termin\",\"SWhyIFRlcm1pbiBhbSBNb250YWc=\",\"0\",\"\",\"\",\"\")");
		// SENDMESS answers "0 " followed by the message number, which substring(2) extracts.
		assertTrue(queued.startsWith("0 "), queued);
		String number = queued.substring(2);
		assertEquals("200", command("MSG_SEND " + number, "^TMED(\"messages\",\"out\"," + number + ",\"message\",\"status\")"));
		// The send stores the server's message id under the status node; MSG_STAT needs it.
		String id = connector.executeCommand("EVA", "W ^TMED(\"messages\",\"out\"," + number + ",\"message\",\"status\",\"id\")");
		assertEquals("1", command("MSG_STAT " + id, "^TMED(\"messages\",\"status\",\"" + id + "\",\"message\",\"status\",\"sms\")"));
		assertEquals("0", connector.executeCommand("EVA", "W ^TMED(\"messages\",\"status\",\"" + id + "\",\"message\",\"status\",\"email\")"));
		// The month key is YearMonth.now(), for example "2027-01", so the one message just sent
		// counts as 1.
		assertEquals("1", command("GET_SMSBALANCE", "^TMED(\"smsbalance\",\"month\",\"" + YearMonth.now() + "\",\"sent_sms\")"));
	}

	/** an appointment as the server lays it out for SYNC_OUT */
	private static void appointment(String uid, String status, String summary) throws Exception {
		// Killing the out node for this uid clears the previous SYNC_OUT status, so the next poll
		// waits for the new result.
		connector.executeCommand("EVA", "N K S K=$NA(^TMED(\"UID\",\"" + uid + "\",\"VEVENT\")) S @K@(\"UID\")=\"" + uid + "\",@K@(\"DTSTART\")=\"20270104T100000\",@K@(\"DTEND\")=\"20270104T101500\""
				+ ",@K@(\"SUMMARY\")=\"" + summary + "\",@K@(\"STATUS\")=\"" + status + "\",@K@(\"PATIENTID\")=1,@K@(\"SURNAME\")=\"Mustermann\" K ^TMED(\"doctor\",1001,\"out\",\"" + uid + "\")");
	}

	@Test
	void appointmentsAreSyncedOutAndIn() throws Exception {
		// Prefix of the nodes where SYNC_IN stores evt1.ics for EIO 300.
		String in = "^TMED(\"doctor\",1001,\"in\",300,\"ics\",\"evt1.ics\",";
		// new (status 0): created over REST, then the changes come in over CalDAV
		appointment("evt1", "0", "Sprechstunde");
		assertEquals("201", command("SYNC_OUT 1001 PUT:evt1", "^TMED(\"doctor\",1001,\"out\",\"evt1\",\"status\")"));
		// The in nodes are killed so the SYNC_IN poll cannot find data from an earlier sync.
		connector.executeCommand("EVA", "K ^TMED(\"doctor\",1001,\"in\")");
		assertTrue(!command("SYNC_IN 1001", "^TMED(\"doctor\",1001,\"in\",300)").isEmpty());
		assertEquals("Sprechstunde", connector.executeCommand("EVA", "W $G(" + in + "\"VEVENT\",\"SUMMARY\"))"));
		assertEquals("20270104T100000", connector.executeCommand("EVA", "W $G(" + in + "\"VEVENT\",\"DTSTART\"))"));
		String token = connector.executeCommand("EVA", "W $G(^TMED(\"doctor\",1001,\"sync-token\"))");
		// A sync token must be stored, and it must not contain "/".
		assertTrue(!token.isEmpty() && !token.contains("/"), token);
		// changed (status 1): written over CalDAV
		appointment("evt1", "1", "Kontrolle");
		assertEquals("201", command("SYNC_OUT 1001 PUT:evt1", "^TMED(\"doctor\",1001,\"out\",\"evt1\",\"status\")"));
		connector.executeCommand("EVA", "K ^TMED(\"doctor\",1001,\"in\")");
		command("SYNC_IN 1001", "^TMED(\"doctor\",1001,\"in\",300)");
		assertEquals("Kontrolle", connector.executeCommand("EVA", "W $G(" + in + "\"VEVENT\",\"SUMMARY\"))"));
		// deleted: comes in as 404
		appointment("evt1", "0", "Kontrolle");
		assertEquals("204", command("SYNC_OUT 1001 DELETE:evt1", "^TMED(\"doctor\",1001,\"out\",\"evt1\",\"status\")"));
		connector.executeCommand("EVA", "K ^TMED(\"doctor\",1001,\"in\")");
		command("SYNC_IN 1001", "^TMED(\"doctor\",1001,\"in\",300)");
		// After the DELETE, SYNC_IN records status 404 for the event instead of VEVENT data.
		assertEquals("404", connector.executeCommand("EVA", "W $G(" + in + "\"status\"))"));
	}

	/** a start in UTC is read as the practice's time (Europe/Berlin, UTC+1 in January) */
	@Test
	void utcStartIsReadAsBerlinTime() {
		// 09:00Z plus one hour gives 10:00 local, returned without the Z suffix.
		assertEquals("20270104T100000", new VEvent("BEGIN:VEVENT\r\nUID:evt2\r\nDTSTART:20270104T090000Z\r\nEND:VEVENT\r\n").getDtstart());
	}

	@Test
	void videoRoomPatientWhoJoinedIsTakenIntoTheWaitingRoom() throws Exception {
		// Built directly with the worker's OkHttp client, so rooms can be created and deleted
		// without going through the command loop.
		Viomedi viomedi = new Viomedi(connector, Logger.getLogger("test"), "EVA", TermedWorker.getOkHttpClient(Logger.getLogger("test")));
		// Filled in by createRtcRoom; its id and room token are read afterwards.
		RtcRoom response = new RtcRoom("", "", null, "", "", "0", "", "", "", "", "");
		assertEquals(201, viomedi.createRtcRoom(new RtcRoom("", "1001", new PatientViomedi("", "Erika Müller", "erika.mueller@example.org", ""), "", "", "0",
				"2027-01-04T10:00:00Z", "", "", "false", "Befundbesprechung"), response));
		String room = response.getId();
		// Stores the room's pin and creates today's appointment linked to the room, so the
		// waiting-patient check can find it.
		connector.executeCommand("EVA", "S T=$ZD($H,\"YEARMMDD\") D setViomediPin^TMUTIL3(\"" + room + "\",\"" + response.getRoomToken() + "\") W $$createAppointment^TMGUI33(2,T,1425,\"HA\",10,\"Video\",\"AB\",\"K\",\"\",\"\",\"\",\"\",\"\",\"\",\"" + room + "\")");
		// The sixth ";" piece of that appointment node stays empty until the patient is taken into
		// the waiting room.
		String marker = "W $P(^TM(\"HA\",$ZD($H,\"YEARMMDD\"),1425,1),\";\",6)";
		// the patient has not joined yet: nothing to take over
		assertEquals("200", command("VIOMEDI_CHECK_WAITING_PATIENTS", "^VIOMEDI(\"checkWaitingPatients\",\"status\")"));
		assertEquals("", connector.executeCommand("EVA", marker));
		// Opening the join URL with the room's pin makes the patient join.
		HttpURLConnection join = (HttpURLConnection) new URL("http://127.0.0.1:" + termedPort + "/viomedi/join/" + connector.executeCommand("EVA", "W $$getViomediPin^TMUTIL3(\"" + room + "\")")).openConnection();
		assertEquals(200, join.getResponseCode());
		// The previous check's status is killed so the next poll waits for the second check.
		connector.executeCommand("EVA", "K ^VIOMEDI(\"checkWaitingPatients\")");
		assertEquals("200", command("VIOMEDI_CHECK_WAITING_PATIENTS", "^VIOMEDI(\"checkWaitingPatients\",\"status\")"));
		assertTrue(!connector.executeCommand("EVA", marker).isEmpty());
		// Deletes the room so it does not remain on the Viomedi server.
		assertEquals(200, viomedi.deleteRtcRoom(room, new RtcRoom("", "", null, "", "", "", "", "", "", "", "")));
	}
}
