package de.dalredor.EVAClient.module.terminverwaltung;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.DurationPicker;
import de.dalredor.EVAClient.terminal.TerminalPanel;
import de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund;
import de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.BehandlungsgruendeDialog;
import de.dalredor.EVAClient.module.terminverwaltung.bhddialog.BHDDialog;
import de.dalredor.EVAClient.module.terminverwaltung.kalenderdialog.TmvKalenderDialog;
import de.dalredor.EVAClient.module.terminverwaltung.reservierung.GetReservierungenWorker;
import de.dalredor.EVAClient.module.terminverwaltung.reservierung.Reservierung;
import de.dalredor.EVAClient.module.terminverwaltung.terminauskunft.GetTerminAuskunftWorker;
import de.dalredor.EVAClient.module.terminverwaltung.terminplan.GetTerminPlanWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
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
	private static JFrame mainFrame;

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
		SwingUtilities.invokeAndWait(() -> {
			mainFrame = new JFrame();
			mainFrame.pack();
		});
		field = EVAClient.class.getDeclaredField("mainFrame");
		field.setAccessible(true);
		field.set(evaClient, mainFrame);
	}

	@AfterAll
	static void stop() {
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
		if (mainFrame != null) {
			mainFrame.dispose();
		}
	}

	/**
	 * Opens a modal picker on the event thread as the north bar does, waits until it shows, lets the user act in it
	 * (on the event thread) and returns what the picker hands back.
	 */
	private static <T> T pick(Supplier<T> open, String title, Consumer<JDialog> user) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> result.complete(open.get()));
		JDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					dialog = (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		JDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> user.accept(shown));
		return result.get(10, TimeUnit.SECONDS);
	}

	private static void click(JDialog dialog, String text) {
		all(dialog, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick();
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

	/** a carer in field 17 without colours: split drops the empty fields 18 and 19 */
	@Test
	void carerWithoutColoursIsRead() {
		Termin termin = new Termin("TM", java.util.Calendar.getInstance(), "1", 1, "HA;;;;;;;;;;;;;;;;;Schwester Anna;;", null);
		assertEquals("Schwester Anna", termin.getBetreuer());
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

	/** durations offered for a video call (GenerateRTCRoom) from the first to the last slot of the day, in steps of 5 minutes */
	@Test
	void videoCallDurationsEndAtTheLastSlotBeforeMidnight() throws Exception {
		DurationPicker picker = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new DurationPicker(LocalTime.of(7, 58), LocalTime.of(23, 59), 5));
		assertEquals(192, picker.getItemCount());
		assertEquals("00:05", picker.getItemAt(0));
		assertEquals("16:00", picker.getItemAt(191));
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

	/** BHD picker ("BKM" of the north bar): only the Kürzel of the chosen plan are offered, OK hands the selected one back */
	@Test
	void bhdPickerOffersThePlansKuerzelAndReturnsTheSelectedOne() throws Exception {
		Globals bhdGlobals = MumpsHelper.getBehandlungsdauerKuerzelGlobals(connector, "EVA");
		List<String> offered = new ArrayList<>();
		String bhd = pick(() -> BHDDialog.getInstance(evaClient).showDialog("", "HA", "", mainFrame, null, bhdGlobals),
				"Auswahl Behandlungsdauerkürzel", dialog -> {
					JList<?> list = all(dialog, JList.class).get(0);
					for (int i = 0; i < list.getModel().getSize(); i++) {
						if (list.getModel().getElementAt(i) instanceof Behandlungsgrund) {
							offered.add(((Behandlungsgrund) list.getModel().getElementAt(i)).id);
						}
					}
					list.setSelectedIndex(2);
					click(dialog, "OK");
				});
		assertEquals("[BE, KO]", offered.toString());
		assertEquals("KO", bhd);
	}

	/** reason picker ("BHG"): several reasons are handed back comma-separated */
	@Test
	void reasonPickerReturnsTheSelectedReasons() throws Exception {
		Globals bhgGlobals = MumpsHelper.getBehandlungsgrundGlobals(connector, "EVA");
		String bhg = pick(() -> BehandlungsgruendeDialog.getInstance(evaClient).showDialog("", "", mainFrame, null, bhgGlobals),
				"Auswahl Behandlungsgründe", dialog -> {
					all(dialog, JList.class).get(0).setSelectedIndices(new int[] { 1, 2 });
					click(dialog, "OK");
				});
		assertEquals("AKUT,IMPF", bhg);
	}

	/** calendar picker ("TPM"): the parameters the activation reads from the server, the preset plan handed back */
	@Test
	void calendarPickerOffersThePlansFromTheActivationParameters() throws Exception {
		String globalID = connector.executeCommandWithoutStringTranslation("EVA", "W $$SETTMV1^UTIL2(\"EVA\")").trim();
		Globals tmPrmGlobals = connector.getGlobals("EVA", "K200", 5, globalID);
		connector.killGlobal("EVA", "^K200", globalID);
		String tk = pick(() -> TmvKalenderDialog.getInstance(evaClient).showDialog("LA", true, true, true, mainFrame, null, tmPrmGlobals),
				"Auswahl Terminkalender", dialog -> click(dialog, "OK"));
		assertEquals("LA", tk);
	}

	/** calendar viewer of the north bar: the plan's day codes from the server mark holidays, absences and closed days */
	@Test
	void calendarViewerMarksTheDaysOfThePlan() throws Exception {
		java.util.Map<String, String> tips = new java.util.TreeMap<>();
		SwingUtilities.invokeAndWait(() -> {
			TmvCalendarViewer viewer = new TmvCalendarViewer(new com.jidesoft.combobox.DefaultDateModel(), e -> { }, evaClient);
			viewer.setDisplayedMonth(2026, java.util.Calendar.DECEMBER);
			viewer.setTerminKalender("HA");
			// the first month shown, its own days before the next month's
			for (javax.swing.JButton day : all(viewer.getDateChooserPanels()[0], javax.swing.JButton.class)) {
				if (List.of("5", "23", "24", "28").contains(day.getText())) {
					tips.putIfAbsent(day.getText(), String.valueOf(day.getToolTipText()));
				}
			}
		});
		assertEquals("{23=null, 24=Heiligabend, 28=Keine Praxis vom 28.12.2026 bis zum 31.12.2026, 5=Kein Praxisbetrieb}", tips.toString());
	}

	/** north bar (EVA:TMV from the terminal): activation loads the plans into the calendar bar, GUI 2 selects one, KAL shows the day */
	@Test
	void northBarIsActivatedAndShowsTheDayFromTheTerminal() throws Exception {
		TerminalPanel[] panel = new TerminalPanel[1];
		Field field = EVAClient.class.getDeclaredField("terminalPanel");
		field.setAccessible(true);
		try {
			// as the main window builds it: in the frame first, as init needs the root pane
			SwingUtilities.invokeAndWait(() -> {
				panel[0] = new TerminalPanel(evaClient);
				try {
					field.set(evaClient, panel[0]);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				mainFrame.getContentPane().add(panel[0]);
				panel[0].init(14, 80, 25, true, false, false);
			});
			String horolog = MumpsHelper.getHorolog(java.time.LocalDate.of(2027, 1, 4));
			panel[0].getTerminalFrame().putString("\u001bPEVA:TMV^GUI^3^HA^0\u001b\\\u001bPEVA:TMV^GUI^2^HA^0\u001b\\\u001bPEVA:TMV^KAL^0^" + horolog + "^" + horolog + "^" + horolog + "\u001b\\");
			SwingUtilities.invokeAndWait(() -> { });
			TmvNorthPane northPane = panel[0].getTmvNorthPane();
			List<String> plans = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> all(northPane, javax.swing.JToggleButton.class)
					.forEach(b -> plans.add(b.getActionCommand() + (b.isSelected() ? "*" : ""))));
			assertEquals("[T ALLE, T HA*, T LA]", plans.toString());
			assertTrue(all(northPane, javax.swing.JLabel.class).stream().anyMatch(l -> "Mo., 4. Jan. 2027  (1)".equals(l.getText())));
		} finally {
			field.set(evaClient, null);
			SwingUtilities.invokeAndWait(() -> mainFrame.getContentPane().remove(panel[0]));
		}
	}
}
