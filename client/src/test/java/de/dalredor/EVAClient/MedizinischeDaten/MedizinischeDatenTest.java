package de.dalredor.EVAClient.MedizinischeDaten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.Geschlecht;
import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.PerzentilenArt;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * MedizinischeDaten against the server stand-in (PERCEM1, seed plugins003-008.zwr: child patient 3).
 */
class MedizinischeDatenTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		client = (EVAClientInterface) Proxy.newProxyInstance(MedizinischeDatenTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 3L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getDokumentationsKuerzel": return "DR";
				case "getEvaRandomID": return "R25";
				case "getTitleString": return "Medizinische Daten";
				default: return null;
			}
		});
		// the practice answered the specialty question before; weight goes to the record
		connector.executeCommand("EVA", "S ^PRM(\"MEDDAT\",\"FACHBEREICH\")=\"P\",^PRM(\"MEDDAT\",\"FELD\",\"GEWI\",\"TG\")=\"BEFUND\"");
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
	void measurementsAreSavedFiledAndRemoved() throws Exception {
		MedizinischeDaten plugin = new MedizinischeDaten();
		plugin.init(client, connector, Logger.getLogger("test"), "");
		TreeMap<Integer, HashMap<String, String>> daten = new TreeMap<>();
		TreeMap<Integer, HashMap<String, String>> original = new TreeMap<>();
		plugin.fillTreeMap(daten);
		plugin.fillTreeMap(original);
		int tag = Integer.parseInt(connector.executeCommand("EVA", "W $$FUNC^%DATE(\"07/01/2026\")"));
		assertEquals("34.0", daten.get(tag).get("GEWI"));

		List<DatumTyp> typen = List.of(new DatumTyp(true, "GEWI", true, true, "BEFUND", "Gewicht", "kg", "", true),
				new DatumTyp(true, "GROE", true, false, "", "Größe", "cm", "", true),
				new DatumTyp(true, "BMI", true, false, "", "BMI", "kg/m²", "", false));
		MedizinischeDatenTableModel model = new MedizinischeDatenTableModel(client, connector, Logger.getLogger("test"), "EVA", "DR", typen,
				connector.getEVAPatient("EVA", 3), daten, original, false);
		daten.get(tag).put("GEWI", "36.0");
		daten.get(tag).remove("GROE");
		model.saveAll();

		assertEquals("36.0", connector.executeCommand("EVA", "W ^SDMD(3,-" + tag + ",\"GEWI\")"));
		assertEquals("0", connector.executeCommand("EVA", "W $D(^SDMD(3,-" + tag + ",\"GROE\"))"));
		assertEquals("0", connector.executeCommand("EVA", "W $D(^K20(\"R25\"))"));
		assertTrue(connector.executeCommand("EVA", "W ^SD(3,\"TG\"," + tag + ",1)").endsWith("BEFUND$&DR$&Gewicht: 36.0 kg"));
	}

	@Test
	void percentileTablesFollowTheSex() {
		for (PerzentilenArt art : new PerzentilenArt[] { PerzentilenArt.BMI, PerzentilenArt.GewichtZuAlter0bis18Jahre, PerzentilenArt.GroesseZuAlter0bis18Jahre,
				PerzentilenArt.GewichtZuAlter0bis48Monate, PerzentilenArt.KopfumfangZuAlter1bis18Jahre }) {
			Perzentil jungen = Normwerte.getPerzentil(art, Geschlecht.maennlich);
			Perzentil maedchen = Normwerte.getPerzentil(art, Geschlecht.weiblich);
			assertNotNull(jungen, art.name());
			assertEquals(art, jungen.getArt());
			assertNotEquals(jungen.getHashMapForProzentwert(50), maedchen.getHashMapForProzentwert(50), art.name());
		}
	}
}
