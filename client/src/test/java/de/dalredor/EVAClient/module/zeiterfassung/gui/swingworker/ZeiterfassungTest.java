package de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.options.AbsenceOptionPage;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimesTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * The Zeiterfassung's jobs through its own classes against the server stand-in (GT.M, seed
 * zeiterfassung.zwr: HH full time, PP part time, 07.-16.12.2026).
 */
class ZeiterfassungTest {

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
		Zeiterfassung.evaClient = (EVAClientInterface) Proxy.newProxyInstance(ZeiterfassungTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": case "getZerfUCI": return "EVA";
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		Zeiterfassung.skalierung = 1f;
		Zeiterfassung.timesCorrectionStatusMap = new HashMap<>();
		Zeiterfassung.dkSaldoMap = new HashMap<>();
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

	/** The row of a day in the source rows of the dashboard. */
	private static int row(TableModel model, String dk, String day) {
		for (int r = 0; r < model.getRowCount(); r++) {
			if (model.getValueAt(r, 0).toString().startsWith(dk + " ") && model.getValueAt(r, 3).toString().equals(day) && model.getValueAt(r, 7) instanceof Long) {
				return r;
			}
		}
		throw new AssertionError(dk + " " + day);
	}

	private static long seconds(TableModel model, int row, int column) {
		return (Long) model.getValueAt(row, column);
	}

	@Test
	void dashboardShowsTheTimesWithBreaksPartTimeAndOvertime() throws Exception {
		Zeiterfassung.isAdmin = true;
		GetTimesDataWorker worker = new GetTimesDataWorker();
		TableModel model = worker.doInBackground();
		// admin columns: Dokukürzel, Monat, Woche, Tag, Kommen, Gehen, Soll, Ist, Differenz, Saldo, Bemerkung
		int mon = row(model, "HH", "2026-12-07");
		assertEquals(8 * 3600, seconds(model, mon, 6));
		// 08:00-12:30 and 13:00-17:00: the half hour between counts as the break
		assertEquals(8 * 3600 + 1800, seconds(model, mon, 7));
		// 07:45-16:30 without a break: 30 minutes off above six hours
		assertEquals(8 * 3600 + 900, seconds(model, row(model, "HH", "2026-12-08"), 7));
		// 9.5 h with a half-hour break: 45 minutes are due above nine hours, 15 more are taken off
		int thu = row(model, "HH", "2026-12-10");
		assertEquals(9 * 3600 + 900, seconds(model, thu, 7));
		assertEquals(3600 + 900, seconds(model, thu, 8));
		// the balance runs on: +30 +15 -4h +1:15 by Thursday
		assertEquals(-7200, seconds(model, thu, 9));
		// part time: six hours a day on Monday to Wednesday, none on Thursday
		assertEquals(6 * 3600, seconds(model, row(model, "PP", "2026-12-09"), 6));
		// the open correction request shows on its time
		assertEquals("sent", Zeiterfassung.getTimesCorrectionStatusMap().get("PP$&07.12.2026").values().iterator().next());

		// the table groups by Dokukürzel, month, week and day; a collapsed week sums its days
		TimesTable table = new TimesTable(model, new String[] { "Dokukürzel", "Monat", "Woche", "Tag" }, new HashMap<>());
		table.collapseAll();
		table.expand(0, 0);
		table.expand(0, 1);
		// HH's first week: 40 h target, 36 h worked (8:30 + 8:15 + 4:00 + 9:15 + 6:00), 4 h short
		assertEquals("HH (Dr. Hans Hausmann)", table.getValueAt(0, table.convertColumnIndexToView(0)));
		assertEquals("40:00", table.getValueAt(0, table.convertColumnIndexToView(6)));
		assertEquals("36:00", table.getValueAt(0, table.convertColumnIndexToView(7)));
		assertEquals("-4:00", table.getValueAt(0, table.convertColumnIndexToView(8)));
	}

	@Test
	void negativeWholeMinutesAndHoursKeepTheirDigits() {
		assertEquals("-00:01:00", Helpers.getTimeString(-60, true));
		assertEquals("01:00", Helpers.getTimeString(3599, false));
		// a night shift 22:00-06:00 in the worktime profile
		assertEquals("-16:00", Helpers.getMinutesInHoursAndMinutes(-960));
	}

	@Test
	void timeClockBooksComeAndGo() throws Exception {
		DBHandler.executeCommandInCurrentUCI("D kommen^Stechuhr(\"PP\")");
		assertEquals("1", DBHandler.executeCommandInCurrentUCI("W $$isLoggedIn^Zeiterfassung(\"PP\")"));
		String[] initial = DBHandler.executeCommandInCurrentUCI("W $$getInitialValues^Stechuhr(\"PP\")").split("\\$\\&");
		assertEquals("1", initial[0]);
		assertTrue(initial[2].matches("\\d\\d:\\d\\d"));
		DBHandler.executeCommandInCurrentUCI("D gehen^Stechuhr(\"PP\")");
		assertEquals("0", DBHandler.executeCommandInCurrentUCI("W $$isLoggedIn^Zeiterfassung(\"PP\")"));
	}

	@Test
	void absenceTypeStaysWhenItsNameIsClearedAndSaved() throws Exception {
		AbsenceOptionPage page = new AbsenceOptionPage("Abwesenheitstypen", null);
		page.initComponents();
		((JComboBox<?>) field(page, "absenceTypeComboBox")).setSelectedItem("Arzttermin");
		((JTextField) field(page, "nameTextField")).setText("");
		((JButton) field(page, "saveButton")).doClick();
		assertEquals("0", DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"absence\",\"Arzttermin\"))"));
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
