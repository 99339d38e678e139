/*
 * Exercises the MPSS index panel and its DBHandler storage against an EVAServer started on free
 * ports for the class. start() connects a shared EVAConnector and initialises MPSS once with a
 * proxied client for patient 2 and font factor 1.5. DBHandler is then used only through static
 * calls with no connector passed. Tests fill a fresh MpssIndexPanel through antworten and check
 * its stage labels, or save under a horolog day from tag and read back or delete by date. Saved
 * records stay on the server for the whole class, which is why later tests delete their own dates
 * and check getDates only with contains.
 */
package de.dalredor.EVAClient.module.mpss;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.mpss.gui.MpssIndexPanel;
import de.dalredor.EVAClient.module.mpss.utils.Constants;
import de.dalredor.EVAClient.module.mpss.utils.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.evaserver.EVAServer;

/**
 * The MPSS questionnaire's jobs through its panel and DBHandler against the server stand-in (routine MPSS).
 */
class MPSSTest {

	/**
	 * Static, so one temporary directory serves the whole class as the server's data.
	 */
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
		// The proxy answers patient 2, workplace 300 and font factor 1.5 among others; unlisted
		// boolean methods get FALSE because a null cannot be returned for a primitive boolean.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(MPSSTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 2L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1.5f;
				case "getDokumentationsKuerzel": return "AB";
				case "getEvaRandomID": return "R1";
				case "getTitleString": return "MPSS";
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The tests never call init again, so the font constants and DBHandler keep what this call
		// set up.
		new MPSS().init(client, connector, Logger.getLogger("test"), "");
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
	 * Reads a private field of the panel by name, which lets the tests reach cb1..cb10 and the lb
	 * labels.
	 */
	private static Object feld(MpssIndexPanel panel, String name) throws Exception {
		Field field = MpssIndexPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(panel);
	}

	/** answers of cb1..cb10 (null = none), chosen one after the other as the user does */
	private static MpssIndexPanel antworten(Integer... werte) throws Exception {
		MpssIndexPanel panel = new MpssIndexPanel(null);
		// Every box is cleared before any answer is chosen, so a null entry ends as no answer
		// whatever the box held before.
		for (int i = 0; i < werte.length; i++) {
			((ListExComboBox) feld(panel, "cb" + (i + 1))).setSelectedItem(null);
		}
		// Answers are then chosen in order from cb1, one box at a time, as the user would.
		for (int i = 0; i < werte.length; i++) {
			((ListExComboBox) feld(panel, "cb" + (i + 1))).setSelectedItem(werte[i]);
		}
		return panel;
	}

	/**
	 * Labels can carry padding, hence the trim before comparing.
	 */
	private static String text(MpssIndexPanel panel, String label) throws Exception {
		return ((JLabel) feld(panel, label)).getText().trim();
	}

	private static String tag(int jahr, int monat, int tag) {
		// Calendar months start at 0, hence monat - 1. getHorolog returns day,seconds, and only
		// the day before the comma is kept, since that is what saveDocumentation takes.
		Calendar c = Calendar.getInstance();
		c.set(jahr, monat - 1, tag, 12, 0, 0);
		return MumpsHelper.getHorolog(c.getTime()).split(",")[0];
	}

	@Test
	void fontsFollowTheClientsFactorWithoutRecall() {
		// FONT_18 is 18 scaled by the client's factor 1.5 from start(): 18 × 1.5 = 27.
		assertEquals(27, Constants.FONT_18.getSize());
		assertEquals(Font.PLAIN, Constants.FONT_10.getStyle());
	}

	@Test
	void savedIndexIsListedReloadedFiledAndDeleted() throws Exception {
		// All ten answers are chosen, so the index counts as completed; the second panel leaves
		// cb2 empty and is saved as incomplete.
		MpssIndexPanel panel = antworten(1, 2, 3, 2, 1, 2, 1, 1, 2, 3);
		assertTrue(panel.isCompleted());
		panel.saveDocumentation(tag(2024, 3, 5));
		antworten(1, null, 1, 1, 1, 1, 1, 1, 1, 1).saveDocumentation(tag(2024, 4, 9));

		// Each saved date carries 1 if complete and 0 if not, and the entries are joined by $&.
		assertEquals("05.03.2024;1$&09.04.2024;0", DBHandler.getDates());
		// The stored record is the ten answers joined by $&, in box order.
		assertEquals("1$&2$&3$&2$&1$&2$&1$&1$&2$&3", DBHandler.getDokumentation("05.03.2024"));
		// The M command walks ^SD(2,"TG") two levels deep and writes each node, 2 being the
		// patient from the proxy. The full answers give axis sums 6, 2, 3 and 7, each stage II, so
		// the stage sum is 8 and the overall stage is II.
		assertTrue(connector.executeCommand("EVA", "S X=\"\" F  S X=$O(^SD(2,\"TG\",X)) Q:X=\"\"  S Y=\"\" F  S Y=$O(^SD(2,\"TG\",X,Y)) Q:Y=\"\"  W ^(Y),!")
				.contains("MPSS-Index vom 05.03.2024: Gesamtstadium II"));

		// A fresh panel loads the incomplete record: cb2 comes back empty and cb3 with its answer
		// 1, so isCompleted is false.
		MpssIndexPanel geladen = new MpssIndexPanel(null);
		geladen.loadDokumentation("09.04.2024");
		assertFalse(geladen.isCompleted());
		assertEquals(null, ((ListExComboBox) feld(geladen, "cb2")).getSelectedItem());
		assertEquals(1, ((ListExComboBox) feld(geladen, "cb3")).getSelectedItem());

		// delete takes a Date, so the dd.MM.yyyy text is parsed first; afterwards only the
		// complete record is listed.
		DBHandler.delete(new SimpleDateFormat("dd.MM.yyyy").parse("09.04.2024"));
		assertEquals("05.03.2024;1", DBHandler.getDates());
	}

	@Test
	void axisStagesFollowTheScoreRules() throws Exception {
		// axis 1: sum 3 = I, 4..6 = II, 7..9 = III; axis 2: the value; axis 3: 2 = I, 3..4 = II, 5..6 = III; axis 4: 4 = I, 5..8 = II, 9..12 = III
		MpssIndexPanel niedrig = antworten(1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		// All ones give axis sums 3, 1, 2 and 4, each at the low end, so lb60 shows their total 10
		// and the stages add up to 1+1+1+1 = 4.
		assertEquals("I", text(niedrig, "lb55"));
		assertEquals("I", text(niedrig, "lb57"));
		assertEquals("I", text(niedrig, "lb58"));
		assertEquals("10", text(niedrig, "lb60"));
		assertEquals("4", text(niedrig, "lb67"));
		assertEquals("I", text(niedrig, "lb62"));

		// Taking the answers in groups of three, one, two and four, as the ranges above imply,
		// each axis sits at the bottom of its II range: 1+1+2 = 4, then 2, then 1+2 = 3, then
		// 1+1+1+2 = 5.
		MpssIndexPanel grenze = antworten(1, 1, 2, 2, 1, 2, 1, 1, 1, 2);
		assertEquals("II", text(grenze, "lb55"));
		assertEquals("II", text(grenze, "lb56"));
		assertEquals("II", text(grenze, "lb57"));
		assertEquals("II", text(grenze, "lb58"));
		// stage sum 8 is still overall stage II, 9 is III
		assertEquals("8", text(grenze, "lb67"));
		assertEquals("II", text(grenze, "lb62"));

		// Sums 3+2+2 = 7, 3, 3+2 = 5 and 3+2+2+2 = 9 put every axis at III, for a stage sum of 12.
		MpssIndexPanel hoch = antworten(3, 2, 2, 3, 3, 2, 3, 2, 2, 2);
		assertEquals("III", text(hoch, "lb55"));
		assertEquals("III", text(hoch, "lb57"));
		assertEquals("III", text(hoch, "lb58"));
		assertEquals("12", text(hoch, "lb67"));
		assertEquals("III", text(hoch, "lb62"));
	}

	@Test
	void loadedIndexWithEmptyLastAnswerShowsItsOwnStage() throws Exception {
		// Both records are saved first: the complete one, then the same answers without cb10.
		antworten(1, 2, 3, 2, 1, 2, 1, 1, 2, 3).saveDocumentation(tag(2024, 7, 1));
		antworten(1, 2, 3, 2, 1, 2, 1, 1, 2, null).saveDocumentation(tag(2024, 7, 2));
		try {
			MpssIndexPanel panel = new MpssIndexPanel(null);
			// Loading the complete record first fills cb10, so the values below hold only if the
			// second load clears that box rather than keeping the earlier answer.
			panel.loadDokumentation("01.07.2024");
			panel.loadDokumentation("02.07.2024");
			// axis 4 has no stage, so the stages add up to II+II+II = 6, overall stage I
			assertEquals("11", text(panel, "lb60"));
			assertEquals("6", text(panel, "lb67"));
			assertEquals("I", text(panel, "lb62"));
		} finally {
			// Runs even after a failed assertion, so neither date is left in the list for the
			// other tests.
			DBHandler.delete(new SimpleDateFormat("dd.MM.yyyy").parse("01.07.2024"));
			DBHandler.delete(new SimpleDateFormat("dd.MM.yyyy").parse("02.07.2024"));
		}
	}

	@Test
	void untouchedFormIsSavedIncompleteAndCanBeDeleted() throws Exception {
		MpssIndexPanel leer = new MpssIndexPanel(null);
		assertFalse(leer.isCompleted());
		leer.saveDocumentation(tag(2024, 6, 3));
		// Ten empty answers joined by $& leave only the nine separators.
		assertEquals("$&$&$&$&$&$&$&$&$&", DBHandler.getDokumentation("03.06.2024"));
		// The untouched form is still listed, flagged 0; the message argument prints the whole
		// list on failure.
		assertTrue(DBHandler.getDates().contains("03.06.2024;0"), DBHandler.getDates());
		DBHandler.delete(new SimpleDateFormat("dd.MM.yyyy").parse("03.06.2024"));
		assertFalse(DBHandler.getDates().contains("03.06.2024"), DBHandler.getDates());
	}
}
