/*
 * Starts an EVAServer on free ports with a temporary data directory and connects an EVAConnector
 * to it. It then builds an EVAClient through its declared constructor and sets the connector,
 * workplace and extension path by reflection, so the workers find the state they read after a
 * normal start. Each test runs a worker on its own thread through run(), takes its list through
 * get(), and compares strings built from chosen fields, which checks content and order together.
 * All tests share one server and one client, so a test that adds globals or switches patient
 * undoes this in finally.
 */
package de.dalredor.EVAClient.eastside;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.eastside.briefe.BriefDocument;
import de.dalredor.EVAClient.eastside.briefe.BriefHelper;
import de.dalredor.EVAClient.eastside.briefe.GetBrieflisteWorker;
import de.dalredor.EVAClient.eastside.evaarchiv.ArcDocument;
import de.dalredor.EVAClient.eastside.evaarchiv.GetArcDocumentsWorker;
import de.dalredor.EVAClient.eastside.pal.GetPalLabelsWorker;
import de.dalredor.EVAClient.eastside.pal.PalLabel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * The east side's lists (archive, letters, patient lists) through their workers against the server
 * stand-in (GT.M, seed core.zwr: patient 1 with two archive documents, a letter and two lists).
 */
class EastSideTest {

	@TempDir
	static Path data;

	/**
	 * Shared by all tests and released in stop(); these stay null if start() fails before
	 * assigning them.
	 */
	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClient evaClient;

	@BeforeAll
	static void start() throws Exception {
		// Only this port is kept, because the connector must reach the server on it; the two
		// further freePort() calls only supply EVAServer.start.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		// The connection has to exist before the field injection below, because getMyEvaext
		// queries the server through this connector.
		connector.connect("127.0.0.1:" + port);
		// the main window after its start: connected on workplace 300, UCI EVA, patient 1 chosen
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		// setAccessible lets reflection call the (Logger, boolean) constructor even when it is not
		// reachable from this package.
		constructor.setAccessible(true);
		evaClient = constructor.newInstance(Logger.getLogger("test"), false);
		set("evaConnector", connector);
		set("eio", 300);
		set("pathToEvaextEio", connector.getMyEvaext("EVA", 300));
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		// Sets the patient without a GUI update, so no window has to be shown; the workers read
		// their lists for this patient id.
		evaClient.setPatientIDWithoutGuiUpdate(1);
	}

	/**
	 * Writes a declared field of the shared client by name; a renamed field throws
	 * NoSuchFieldException, which fails start() and with it every test.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = EVAClient.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(evaClient, value);
	}

	@AfterAll
	static void stop() {
		// The null checks keep stop() from throwing a second exception when start() failed before
		// the connector or server existed.
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void archiveListShowsThePatientsDocumentsNewestFirst() throws Exception {
		GetArcDocumentsWorker worker = new GetArcDocumentsWorker(evaClient, 0);
		// run() does the work on the test thread and completes the worker, so get() returns at
		// once.
		worker.run();
		List<ArcDocument> documents = worker.get();
		assertEquals(List.of("Fremdbefund|Hausarztpraxis Hausmann|Laborbefund extern|true", "Arztbrief|Kardiologie Dr. Specht|Befundbericht Echokardiographie|false"),
				documents.stream().map(d -> d.docType + "|" + d.sender + "|" + d.description + "|" + d.docTypeHasReadConfirmation).collect(Collectors.toList()));
		// $D of a global is 0 only when it has neither a value nor subscripts, so the temporary
		// list in ^K200 must be fully killed.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^K200)"), "the worker removes its list from ^K200");
	}

	@Test
	void letterListShowsALetterWhoseFileExistsAndPreviewsIt() throws Exception {
		// The letter files lie in the BRIEFE folder under the server-side extension path; deleting
		// brief1.rtf first makes the first run start without the file.
		Path briefe = Path.of(connector.getPathToEvaextOnServer(), "BRIEFE");
		Files.createDirectories(briefe);
		Files.deleteIfExists(briefe.resolve("brief1.rtf"));
		GetBrieflisteWorker worker = new GetBrieflisteWorker(evaClient, 0);
		worker.run();
		assertTrue(worker.get().isEmpty(), "a letter without its file is left out");

		// Two lines written in ISO-8859-1; the preview below maps them to keys 1 and 2, one entry
		// for each line.
		Files.write(briefe.resolve("brief1.rtf"), List.of("Sehr geehrter Herr Kollege,", "anbei der Befund."), StandardCharsets.ISO_8859_1);
		// A new worker is needed because a finished worker keeps its first result, which here is
		// the empty list.
		worker = new GetBrieflisteWorker(evaClient, 0);
		worker.run();
		List<BriefDocument> letters = worker.get();
		assertEquals(1, letters.size());
		BriefDocument letter = letters.get(0);
		assertEquals("Arztbrief an Dr. Specht|Dr. Specht|20261201_1", letter.description + "|" + letter.empfaenger + "|" + letter.dbIndex);
		assertEquals(Map.of(1, "Sehr geehrter Herr Kollege,", 2, "anbei der Befund."), BriefHelper.getPreview(evaClient, letter));
	}

	@Test
	void patientListLabelsOfThePatient() throws Exception {
		GetPalLabelsWorker worker = new GetPalLabelsWorker(evaClient, 0);
		worker.run();
		List<PalLabel> labels = worker.get();
		// trim and strip remove the blanks that the label fields can carry, as the " 3 " in the
		// next test shows.
		assertEquals(List.of("1 DMP Diabetiker DMP", "2 IMPFUN Impfung offen IMPF"), labels.stream()
				.map(l -> l.getNumber() + " " + l.getText().trim() + " " + l.getBezeichnung().strip() + " " + l.getBefehl().strip()).collect(Collectors.toList()));
		// Color equality also compares alpha, so only an opaque 0,102,204 matches.
		assertEquals(new java.awt.Color(0, 102, 204), labels.get(0).getBackground());
	}

	@Test
	void patientListWithoutAbbreviationAndNameShowsItsNumberColoursAndText() throws Exception {
		// KUE and BEZ are stored empty, the case the test name covers; the PAT,3 node puts patient
		// 3 on list 3.
		connector.executeCommand("EVA", "S ^PALI(\"LI\",3,\"KUE\")=\"\",^PALI(\"LI\",3,\"KUFG\")=\"255,255,255,255\",^PALI(\"LI\",3,\"KUHG\")=\"0,102,204,255\"");
		connector.executeCommand("EVA", "S ^PALI(\"LI\",3,\"BEZ\")=\"\",^PALI(\"LI\",3,\"TEXT\")=\"Recall offen\",^PALI(\"LI\",3,\"BEFEHL\")=\"RECALL\",^PALI(\"LI\",3,\"PAT\",3)=\"\"");
		evaClient.setPatientIDWithoutGuiUpdate(3);
		try {
			GetPalLabelsWorker worker = new GetPalLabelsWorker(evaClient, 0);
			worker.run();
			List<PalLabel> labels = worker.get();
			// With KUE empty the text falls back to the list number with one blank on each side, "
			// 3 ", and the empty BEZ stays empty.
			assertEquals(List.of("3| 3 ||Recall offen|RECALL"), labels.stream()
					.map(l -> l.getNumber() + "|" + l.getText() + "|" + l.getBezeichnung() + "|" + l.getBeschreibung() + "|" + l.getBefehl()).collect(Collectors.toList()));
			// KUHG holds 0,102,204,255, which is this colour, while KUFG is white, so the
			// background comes from KUHG.
			assertEquals(new java.awt.Color(0, 102, 204), labels.get(0).getBackground());
		} finally {
			// Restores patient 1 and kills list 3, so that the other tests on the shared server
			// and client see the seeded state again.
			evaClient.setPatientIDWithoutGuiUpdate(1);
			connector.executeCommand("EVA", "K ^PALI(\"LI\",3)");
		}
	}
}
