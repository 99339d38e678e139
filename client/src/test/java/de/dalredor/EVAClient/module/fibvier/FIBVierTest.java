/*
 * Runs the FIB-4 module's lab lookup, score calculation, history and record filing against a local
 * EVAServer whose seed holds lab values for patient 1. start builds a proxy client reporting
 * patient 1, UCI "EVA" and shorthand "DR", and calls FIBVier.init before the static LabData,
 * LaborHandler and FibScoreRepository calls in the first test. The other two tests call only
 * lookups and thresholds and read nothing from the server.
 */
package de.dalredor.EVAClient.module.fibvier;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.fibvier.logic.FibScoreRechner;
import de.dalredor.EVAClient.module.fibvier.logic.LaborHandler;
import de.dalredor.EVAClient.module.fibvier.persistence.FibScoreRepository;
import de.dalredor.EVAClient.module.fibvier.util.FibData;
import de.dalredor.EVAClient.module.fibvier.util.FibDatentyp;
import de.dalredor.EVAClient.module.fibvier.util.LabData;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;
import de.dalredor.EVAClient.module.fibvier.util.ScoreLevel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * FIB-4 against the server stand-in (FIB4, seed fibvier.zwr: GOT/GPT/platelets of patient 1).
 */
class FIBVierTest {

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
		// Methods not listed return null.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(FIBVierTest.class.getClassLoader(),
				new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getUCI": return "EVA";
						case "getPatientID": return 1L;
						case "getDokumentationsKuerzel": return "DR";
						case "getEIO": return 300;
						case "getEvaRandomID": return "R1";
						case "getPatientName": return "Mustermann, Max";
						case "getFontSizeFactor": return 1f;
						case "getTitleString": return "FIB-4";
						default: return null;
					}
				});
		new FIBVier().init(client, connector, Logger.getLogger("test"), "");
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

	@Test
	void scoreFromTheLabValuesOfADayIsSavedAndFiled() throws Exception {
		LabData labData = new LabData();
		ArrayList<Labordatentyp> typen = labData.getLaborDatentypen();
		// matchStringToLaborDatentyp picks the lab type for a short name out of the list LabData
		// provides.
		Labordatentyp got = LaborHandler.matchStringToLaborDatentyp("GOT", typen);
		Labordatentyp gpt = LaborHandler.matchStringToLaborDatentyp("GPT", typen);
		Labordatentyp thromb = LaborHandler.matchStringToLaborDatentyp("THRO", typen);
		LocalDate day = LocalDate.of(2025, 10, 15);
		// Gathers the day's three values into a map keyed by FibDatentyp.
		TreeMap<FibDatentyp, Double> werte = LaborHandler.getLaborDatenForCalculation(day, got, gpt, thromb, labData.getLaborDaten());
		assertEquals(40.0, werte.get(FibDatentyp.GOT));
		assertEquals(36.0, werte.get(FibDatentyp.GPT));
		assertEquals(180.0, werte.get(FibDatentyp.THROMB));

		// In the FIB-4 formula the GPT value enters through its square root, so 36 becomes 6 and
		// 2400/1080 gives about 2.2222.
		double score = FibScoreRechner.calculateFibScore(60, werte.get(FibDatentyp.GOT), werte.get(FibDatentyp.GPT), werte.get(FibDatentyp.THROMB));
		// 60 * 40 / (180 * 6)
		assertEquals(2.2222, score, 0.0001);

		// the dialog hands the day on as java.sql.Date
		FibScoreRepository.save(score, java.sql.Date.valueOf(day));
		// The lookup key is built the same way as the saved one, so the TreeMap's compareTo finds
		// the entry.
		TreeMap<Date, Double> history = FibScoreRepository.getHistory();
		assertEquals(score, history.get(java.sql.Date.valueOf(day)), 0.0001);

		FibData fibData = new FibData(60, day);
		fibData.setGot(40);
		fibData.setGpt(36);
		fibData.setThromb(180);
		fibData.setScore(score);
		// The level depends on both the score and the age of 60.
		fibData.setScoreLevel(FibScoreRechner.determineScoreLevel(score, 60));
		assertTrue(FibScoreRepository.saveToFallakte(fibData));
		// Reads the last entry under the newest date in patient 1's TG node.
		String entry = connector.executeCommand("EVA", "S D=$O(^SD(1,\"TG\",\"\"),-1) W ^SD(1,\"TG\",D,$O(^SD(1,\"TG\",D,\"\"),-1))");
		// The entry is filed under group LA with shorthand DR, and the score is cut to two
		// decimals, so 2.2222 shows as 2.22.
		assertTrue(entry.contains("$&LA$&DR$&FIB-4-Score: 2.22"), entry);
		assertTrue(entry.contains("GOT 40.0 U/l vom 15.10.2025"), entry);
	}

	@Test
	void aTextRemarkOfAnotherLabTypeOnTheDayLeavesTheValue() {
		Date day = java.sql.Date.valueOf(LocalDate.of(2025, 10, 15));
		// Keys are lab type codes. The remark stored under "23" must not disturb the value read
		// for "20".
		TreeMap<String, String> werte = new TreeMap<>();
		werte.put("20", "40");
		werte.put("23", "siehe Befund");
		TreeMap<Date, TreeMap<String, String>> daten = new TreeMap<>();
		daten.put(day, werte);
		assertEquals(40.0, LaborHandler.getSpecificDataValue(new Labordatentyp("20"), day, daten));
	}

	@Test
	void cutOffDependsOnAgeAndMissingValuesGiveNoScore() {
		// The same score of 1.5 is MEDIUM at age 60 but LOW at 70, so the lower cut-off rises with
		// age. 3.25 is still MEDIUM65 at 70, while 3.2501 is HIGH.
		assertEquals(ScoreLevel.MEDIUM, FibScoreRechner.determineScoreLevel(1.5, 60));
		assertEquals(ScoreLevel.LOW, FibScoreRechner.determineScoreLevel(1.5, 70));
		assertEquals(ScoreLevel.MEDIUM65, FibScoreRechner.determineScoreLevel(3.25, 70));
		assertEquals(ScoreLevel.HIGH, FibScoreRechner.determineScoreLevel(3.2501, 40));
		// -1 marks a missing GOT; the score comes out as 0, and a score of 0 is rated
		// NOT_CALCULATED.
		double missing = FibScoreRechner.calculateFibScore(60, -1, 36, 180);
		assertEquals(0, missing);
		assertEquals(ScoreLevel.NOT_CALCULATED, FibScoreRechner.determineScoreLevel(missing, 60));
	}
}
