/*
 * Starts an EVAServer, connects to it and initialises the Statistik plug-in with a proxy client.
 * The static DataSourceHandler and TableModelHandler are then called directly. start builds the
 * first-quarter service statistic once, and several tests read it. Other tests build further
 * statistics themselves and remove any that would otherwise stay in the shared data. The tests
 * cover creating, listing and deleting statistics and the service, case, time-profile and remedy
 * tables. They also check that errors surface as MumpsExecuteException, and cover chart
 * aggregation, date sorting and the line chart's axis.
 */
package de.dalredor.EVAClient.module.statistik;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.extra.YearQuarter;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.statistik.gui.charts.LineChart;
import de.dalredor.EVAClient.module.statistik.gui.panels.CenterPanel;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;
import de.dalredor.EVAClient.module.statistik.util.DateStringComparator;
import de.dalredor.EVAClient.module.statistik.util.TableModelHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaserver.EVAServer;

/**
 * The Statistik plug-in's jobs through its handlers against the server stand-in (GT.M, seed
 * statistik.zwr: services of 15.01., 03.02. and 10.04.2025, one cancellation, two prescriptions).
 */
class StatistikTest {

	/**
	 * JUnit creates this directory once for the class; it becomes the server's data directory.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	/**
	 * Static and not final, so one test can swap it while the proxy keeps reading it.
	 */
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The handler reads the connector field on every call, so reassigning the field changes
		// what getEVAConnector hands out.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(StatistikTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				case "getTitleString": return "Statistik";
				// A proxy cannot return null for a primitive boolean, so every boolean method
				// answers FALSE instead.
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The plug-in is initialised before any handler runs, since the handlers are used
		// statically afterwards.
		new Statistik().init(client, connector, Logger.getLogger("test"), "");
		// An answer of "11" means the quarter's service statistic was created.
		assertEquals("11", DataSourceHandler.createNewLSData("Quartal", "20251"));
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
	void createdStatisticIsListedAndOnlyAPeriodWithDataIsCreated() {
		assertTrue(DataSourceHandler.doesStatisticAlreadyExist("Leistungs-Statistik", "Quartal", "20251"));
		// A created statistic is listed as a string that starts with its key followed by "$?".
		assertTrue(DataSourceHandler.getCreatedStatistics("Leistungs-Statistik", "Quartal").startsWith("20251$?"));
		// the time profiles of the quarter are listed under their own key
		assertTrue(DataSourceHandler.getCreatedStatistics("Zeitprofile", "Quartal").startsWith("Q251$?"));
		// A month without services answers "0" and is not stored, while a month with data answers
		// "11".
		assertEquals("0", DataSourceHandler.createNewLSData("Monat", "202412"));
		assertFalse(DataSourceHandler.doesStatisticAlreadyExist("Leistungs-Statistik", "Monat", "202412"));
		assertEquals("11", DataSourceHandler.createNewLSData("Monat", "202502"));
		// The month is removed again so it does not remain in the shared data for later tests.
		DataSourceHandler.killStatisticFromGlobal("Leistungs-Statistik", "Monat", "202502");
		assertFalse(DataSourceHandler.doesStatisticAlreadyExist("Leistungs-Statistik", "Monat", "202502"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void serviceStatisticSumsPerServiceAndCancellation() throws Exception {
		// The first element of the result holds the rows, and each row is a list read by column
		// index.
		List<List> whole = TableModelHandler.getLSDataFromDB("Quartal", new String[] { "20251" });
		List<List<Object>> rows = whole.get(0);
		// Column 4 holds HTML starting with the service code, and column 1 the AKZ.
		List<Object> versichertenpauschale = rows.stream().filter(r -> r.get(4).toString().startsWith("<html>03000") && r.get(1).toString().contains("AKZ: A")).findFirst().get();
		// patients 1 and 3 of doctor A in Q1: twice 15.21 EUR, in 2 of the 3 EBM cases
		assertEquals(2, versichertenpauschale.get(5));
		// assertEquals with Objects compares exactly, so columns 5 and 10 must be Integer and
		// column 7 the Double 30.42, which is 2 * 15.21.
		assertEquals(30.42, versichertenpauschale.get(7));
		assertEquals(2, versichertenpauschale.get(10));
		// Column 0 carries the count of all EBM cases.
		assertTrue(versichertenpauschale.get(0).toString().contains("Fälle gesamt: 3"));
		// the GOAE cancellation of site 1 (BSNR 123456700) is booked back as its own row
		assertTrue(rows.stream().anyMatch(r -> r.get(3).toString().contains("123456700") && Double.valueOf(-10.72).equals(r.get(7))));
		// The last row is the total, labelled in column 0 with the count of all cases.
		List<Object> summe = rows.get(rows.size() - 1);
		assertEquals("Fälle gesamt: 4", summe.get(0));
		// 2*15.21 + 2*15.21 + 15.21 (EBM) + 3*10.72 (GOAE) - 10.72 cancelled
		assertEquals(97.49, (Double) summe.get(7), 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	void comparisonKeepsThePeriodsApartWithoutTotalRow() throws Exception {
		// A second quarter is built first so that two periods can be compared.
		assertEquals("11", DataSourceHandler.createNewLSData("Quartal", "20252"));
		List<List<Object>> rows = TableModelHandler.getLSDataFromDB("Quartal", new String[] { "20251", "20252" }).get(0);
		// With two periods, column 0 holds YearQuarter values, with the first period in the first
		// row and the second in the last.
		assertEquals(YearQuarter.of(2025, 1), rows.get(0).get(0));
		assertEquals(YearQuarter.of(2025, 2), rows.get(rows.size() - 1).get(0));
		// A total row would carry text in column 0, so allMatch proves there is none.
		assertTrue(rows.stream().allMatch(r -> r.get(0) instanceof YearQuarter));
	}

	@Test
	void missingStatisticIsReportedNotShownEmpty() {
		// No statistic exists for this year, and the handler throws instead of returning an empty
		// table.
		assertThrows(MumpsExecuteException.class, () -> TableModelHandler.getLSDataFromDB("Jahr", new String[] { "2019" }));
	}

	@Test
	void failedCaseStatisticIsReportedNotShownEmpty() {
		// the server can't be reached
		EVAConnector connected = connector;
		// getEVAConnector now hands out a connector that was never connected.
		connector = new EVAConnector(Logger.getLogger("test"));
		try {
			assertThrows(MumpsExecuteException.class, () -> TableModelHandler.getFSDataFromDB("Quartal", new String[] { "20251" }));
		} finally {
			// Restored in finally, so later tests get the connected connector even when the
			// assertion fails.
			connector = connected;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void caseStatisticCountsPatientsPerInsuranceStatus() throws Exception {
		List<List<Object>> rows = TableModelHandler.getFSDataFromDB("Quartal", new String[] { "20251" }).get(0);
		// columns: GO, status, KR, UE, NO, VE, BA, PR, PS, PRk, PSk, BG, Ohne, Gesamt
		List<Object> mitglieder = rows.stream().filter(r -> r.get(0).equals("EBM") && r.get(1).equals("Mitglieder")).findFirst().get();
		// Index 2 is KR and index 13 is Gesamt: one member, counted in KR and once in the total.
		assertEquals(1, mitglieder.get(2));
		assertEquals(1, mitglieder.get(13));
		List<Object> familie = rows.stream().filter(r -> r.get(0).equals("EBM") && r.get(1).equals("Familien Angehörige")).findFirst().get();
		// Index 3 is UE.
		assertEquals(1, familie.get(3));
		List<Object> ohne = rows.stream().filter(r -> r.get(0).equals("GOAE") && r.get(1).equals("Ohne Angabe")).findFirst().get();
		// Index 7 is PR.
		assertEquals(1, ohne.get(7));
	}

	@Test
	@SuppressWarnings("unchecked")
	void timeProfileAddsTheMinutesOfADay() throws Exception {
		// In a time-profile row, column 0 is the AKZ, 1 the day, 2 the service code, 5 the minutes
		// and 6 the share.
		List<List<Object>> rows = TableModelHandler.getZeitprofilDataFromDB(new String[] { "Q251" }).get(0);
		List<Object> gespraech = rows.stream().filter(r -> r.get(0).equals("A") && r.get(2).equals("03230")).findFirst().get();
		assertEquals(LocalDate.of(2025, 1, 15), gespraech.get(1));
		// 2 x 10 minutes of the day's 12 + 20 minutes
		assertEquals(20.0, gespraech.get(5));
		// 20 of the day's 32 minutes, times 100, gives 62.5.
		assertEquals(62.5, gespraech.get(6));
	}

	@Test
	@SuppressWarnings("unchecked")
	void remedyStatisticListsEachPrescription() throws Exception {
		// The remedy statistic has to be created first; "11" means it was.
		assertEquals("11", DataSourceHandler.createNewHESTData("Quartal", "20251"));
		List<List<Object>> rows = (List<List<Object>>) TableModelHandler.getHESTDataFromDB("Quartal", new String[] { "20251" }).get(0);
		// There is one row per prescription: column 0 is the patient number as a Long, column 4
		// the date as text and column 18 an amount.
		assertEquals(2, rows.size());
		assertEquals(1L, rows.get(0).get(0));
		assertEquals("Max Mustermann", rows.get(0).get(1));
		assertEquals("15.01.2025", rows.get(0).get(4));
		assertEquals(120.5, rows.get(0).get(18));
		assertTrue(DataSourceHandler.getCreatedStatistics("Heilmittel-Verordnungsstatistik", "Quartal").startsWith("20251$?"));
	}

	@Test
	void deletedRemedyStatisticIsNoLongerFound() throws Exception {
		// Setting the node under the "§" subscript is enough for the statistic to count as
		// existing, without building it.
		connector.executeCommand("EVA", "S ^HEST(\"§\",\"20251\")=1");
		assertTrue(DataSourceHandler.doesStatisticAlreadyExist("Heilmittel-Statistik", "Quartal", "20251"));
		DataSourceHandler.killStatisticFromGlobal("Heilmittel-Statistik", "Quartal", "20251");
		assertFalse(DataSourceHandler.doesStatisticAlreadyExist("Heilmittel-Statistik", "Quartal", "20251"));
	}

	@Test
	void chartSumsTheValuePerCategoryWithoutTotals() throws Exception {
		TableModel model = TableModelHandler.createLSTableModelFromDB("Quartal", new String[] { "20251" });
		// The rows are grouped by the AKZ column and the Euro column is summed, with the results
		// under the key "Summe".
		Map<String, Map<String, Double>> sums = CenterPanel.chartData(model, "AKZ", "Euro", false);
		// doctor A: 30.42 + 30.42 (EBM) + 32.16 (GOAE); doctor B: 15.21; totals and cancellation rows left out
		assertEquals(93.0, sums.get("Summe").get("AKZ: A"), 0.001);
		assertEquals(15.21, sums.get("Summe").get("AKZ: B"), 0.001);
		// Only two categories remain, so total and cancellation rows add none.
		assertEquals(2, sums.get("Summe").size());
		// the number of services per fee schedule leaves out the "Ziffern gesamt" rows: EBM 5, GOAE 3
		assertEquals(List.of(5.0, 3.0), List.copyOf(CenterPanel.chartData(model, "Gebührenordnung", "Anzahl Ziffer", false).get("Summe").values()));
		// May falls in quarter 2, so the key is the year followed by the quarter digit.
		assertEquals("20252", CenterPanel.currentDateKey("Quartal", LocalDate.of(2025, 5, 2)));
	}

	@Test
	void unreadableDatesSortBeforeAllDates() {
		List<String> dates = new ArrayList<>(List.of("02.01.2025", "offen", "01.01.2025"));
		// "offen" cannot be parsed with dd.MM.yyyy, so it is placed before both dates, which then
		// sort by day.
		dates.sort(new DateStringComparator("dd.MM.yyyy"));
		assertEquals(List.of("offen", "01.01.2025", "02.01.2025"), dates);
	}

	@Test
	void linesOfAComparisonShareTheCategoriesOfTheAxis() {
		// Two series of two values each are drawn over the categories AKZ: A and AKZ: B.
		ArrayList<ArrayList<Double>> points = new ArrayList<>(List.of(new ArrayList<>(List.of(93.0, 15.21)), new ArrayList<>(List.of(80.0, 20.0))));
		LineChart chart = new LineChart(points, null, new ArrayList<>(List.of(Color.RED, Color.BLUE)), new String[] { "Q1/2025", "Q2/2025" },
				new String[] { "AKZ: A", "AKZ: B" }, "AKZ", "Euro");
		// Two ticks means both lines share the same two categories on the axis rather than adding
		// ticks of their own.
		assertEquals(2, chart.getXAxis().ticks().size());
	}
}
