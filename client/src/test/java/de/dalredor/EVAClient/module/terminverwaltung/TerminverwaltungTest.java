package de.dalredor.EVAClient.module.terminverwaltung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.module.terminverwaltung.reservierung.GetReservierungenWorker;
import de.dalredor.EVAClient.module.terminverwaltung.reservierung.Reservierung;
import de.dalredor.EVAClient.module.terminverwaltung.terminauskunft.GetTerminAuskunftWorker;
import de.dalredor.EVAClient.module.terminverwaltung.terminplan.GetTerminPlanWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.evaserver.EVAServer;

/**
 * Appointment jobs through the module's workers against the server stand-in (GT.M, seed termine.zwr:
 * plan HA on Monday 04.01.2027 with booked, reserved, blocked, online and free slots).
 */
class TerminverwaltungTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClient evaClient;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// the main window as the terminal session leaves it: connected, appointment UCI EVA
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		constructor.setAccessible(true);
		evaClient = constructor.newInstance(Logger.getLogger("test"), false);
		Field field = EVAClient.class.getDeclaredField("evaConnector");
		field.setAccessible(true);
		field.set(evaClient, connector);
		evaClient.setSessionInfo("EVA", "AB", "EVA", "", "", null);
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

	private static String zeit(Termin termin) {
		return String.format("%tR %s", termin.getDate(), termin.getTyp());
	}

	@Test
	void terminPlanOfADayWithItsFilters() throws Exception {
		GetTerminPlanWorker worker = new GetTerminPlanWorker(evaClient, null, "HA", "20270104", true, true, true, true, true, 0);
		worker.run();
		List<Termin> termine = worker.get();
		assertEquals("08:00 TM, 08:15 TM, 08:45 FT, 09:00 RS, 09:15 RS, 09:30 FT, 09:45 FT, 10:00 SP, 11:00 ON, 11:15 FT, 11:30 FT, 11:45 FT",
				termine.stream().map(TerminverwaltungTest::zeit).collect(Collectors.joining(", ")));
		Termin temporaer = termine.get(1);
		assertEquals("T1", temporaer.getTNR());
		assertEquals("Neumann, Nina", temporaer.getTPatName());
		assertEquals(30, temporaer.getDauer());
		assertEquals("Akute Beschwerden, Rezept", termine.get(8).getAnlass());
		assertEquals("1", termine.get(8).getOnlineStatus());

		// only booked and blocked ones, over the collective of both plans
		worker = new GetTerminPlanWorker(evaClient, null, "ALLE", "20270104", true, false, false, false, true, 0);
		worker.run();
		assertEquals("07:30 TM, 08:00 TM, 08:15 TM, 10:00 SP",
				worker.get().stream().map(TerminverwaltungTest::zeit).sorted().collect(Collectors.joining(", ")));

		// the overview "*" of the side pane covers every plan
		worker = new GetTerminPlanWorker(evaClient, null, "*", "20270104", true, false, false, false, true, 0);
		worker.run();
		assertEquals("07:30 TM, 08:00 TM, 08:15 TM, 10:00 SP",
				worker.get().stream().map(TerminverwaltungTest::zeit).sorted().collect(Collectors.joining(", ")));
	}

	@Test
	void terminAuskunftOfAPatientAndOfTheTemporaryPatients() throws Exception {
		GetTerminAuskunftWorker worker = new GetTerminAuskunftWorker(evaClient, "1", "", 0L);
		worker.run();
		List<Termin> termine = worker.get();
		assertEquals(2, termine.size());
		assertEquals("04.01.2027 08:00, 11.01.2027 08:00", termine.stream().map(t -> String.format("%1$td.%1$tm.%1$tY %1$tR", t.getDate())).sorted()
				.collect(Collectors.joining(", ")));
		Termin termin = termine.get(0);
		assertEquals("Sprechstunde Dr. Hausmann", termin.getKalenderBezeichnung());
		assertEquals(MumpsHelper.getMumpsColor("201816", null), termin.getAnlassBgColor());
		assertEquals(new Color(255, 255, 255), termin.getKalenderBgColor());

		worker = new GetTerminAuskunftWorker(evaClient, "0", "20270104", 0L);
		worker.run();
		termine = worker.get();
		assertEquals(1, termine.size());
		assertEquals("T1", termine.get(0).getTNR());
		assertEquals("0171 7654321", termine.get(0).getTPatMobil());
	}

	@Test
	void reservierungenCountedByBhdAndByReason() throws Exception {
		GetReservierungenWorker worker = new GetReservierungenWorker(evaClient, "HA", 0);
		worker.run();
		List<Reservierung> reservierungen = worker.get();
		assertEquals("1 KO Kontrolle, 1  Impfung", reservierungen.stream().map(r -> r.anzahl + " " + r.bhd + " " + r.anlass)
				.collect(Collectors.joining(", ")));
		assertEquals(MumpsHelper.getMumpsColor("201816", null), reservierungen.get(0).hgColor);
	}

	/** the calendar's day codes, free slots and the marks of an appointment (server side of the jobs) */
	@Test
	void slotAndDayArithmetic() throws Exception {
		// open, closed (Saturday), holiday, absence
		assertEquals("20270104,0^^;20270102,1^^;20261224,2^Heiligabend^;20261229,3^28.12.2026^31.12.2026;",
				connector.executeCommand("EVA", "W $$CHKTTJ^UTIL2(\"EVA\",\"HA\",\"20270104;20270102;20261224;20261229;\")"));
		// the 30-minute appointment at 08:15 blocks 08:30; the hour blocked at 10:00 blocks until 11:00
		assertEquals("08:45,09:30,09:45,11:15,11:30,11:45",
				connector.executeCommand("EVA", "W $$GetListOfTerminZeiten^TMUTIL5(\"HA\",\"" + MumpsHelper.getHorolog(java.time.LocalDate.of(2027, 1, 4)) + "\")"));
		// a video appointment is refused on a taken time and booked on a free one
		assertEquals("0", connector.executeCommand("EVA", "W $$createAppointment^TMGUI33(2,20270104,600,\"HA\",15,\"Video\",\"AB\",\"K\",\"\",\"\",\"\",\"\",\"\",\"\",\"R1\")"));
		assertEquals("1", connector.executeCommand("EVA", "W $$createAppointment^TMGUI33(2,20270104,705,\"HA\",15,\"Video\",\"AB\",\"K\",\"\",\"\",\"\",\"\",\"\",\"\",\"R1\")"));
		assertEquals("R1", connector.executeCommand("EVA", "W $$getViomediID^TMGUI33(\"HA\",2,20270104,705,1)"));
		connector.executeCommand("EVA", "D deleteAppointment^TMGUI33(2,\"HA\",20270104,705,1,\"R1\")");
		assertEquals("0", connector.executeCommand("EVA", "W $D(^TM(\"HA\",20270104,705))"));
	}

	@Test
	void terminNichtWahrgenommenTogglesAndTemporaryPatientIsTakenOver() throws Exception {
		String setnw2 = "N TMUCI S TMUCI=$$UCI^OS(\"EVA\") W $$SETNW2^TMGUI01(\"LA\",\"2\",\"20270104\",\"450\",\"1\",\"300\",\"AB\")";
		assertEquals("0", connector.executeCommand("EVA", setnw2));
		assertTrue(connector.executeCommand("EVA", "W $P(^TM(\"LA\",20270104,450,1),\";\",6)").startsWith("-"));
		assertEquals("0", connector.executeCommand("EVA", setnw2));
		assertEquals("", connector.executeCommand("EVA", "W $P(^TM(\"LA\",20270104,450,1),\";\",6)"));
		// another patient's number is refused
		assertTrue(connector.executeCommand("EVA", "W $$SETNW2^TMGUI01(\"LA\",\"3\",\"20270104\",\"450\",\"1\",\"300\",\"AB\")").startsWith("1 "));

		// a temporary patient of its own, taken over by patient 3
		connector.executeCommand("EVA", "S ^TNR(\"T9\")=\"Test, Tina;;;;;;\",^TM(\"LA\",20270111,450,1)=\"LA;10\",^(1,1)=\"TM;1;T9\"");
		String tnr2pnr = "W $$TNR2PNR^TMGUI05(\"EVA\",\"T9\",3,300,\"AB\")";
		assertEquals("0", connector.executeCommand("EVA", tnr2pnr));
		GetTerminAuskunftWorker worker = new GetTerminAuskunftWorker(evaClient, "3", "", 0L);
		worker.run();
		assertEquals("Schulze, Jonas", worker.get().get(0).getTPatName());
		assertTrue(connector.executeCommand("EVA", tnr2pnr).startsWith("1 "));
	}
}
