/*
 * Exercises the Barthel-Index plug-in and the Timed Up & Go dialog against an embedded EVAServer.
 * The server is started on a JUnit temp directory and reached through one shared EVAConnector.
 * Each test builds a dynamic-proxy EVAClientInterface that answers only the getters the code under
 * test calls. The test drives the plug-in directly or through Swing components, then reads the
 * stored globals back with MUMPS commands to check what was written. Dialog tests are skipped when
 * the environment is headless.
 */
package de.dalredor.EVAClient.BarthelIndex;

import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.module.timeupgo.gui.TimedUpGUI;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * BarthelIndex against the server stand-in (BARTHEL, seed plugins003-008.zwr: assessment of patient 2 on 2.11.2026).
 */
class BarthelIndexTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		// Three free ports are asked for because the server takes three; only the first is used by
		// the connector.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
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
	void deletingAnAssessmentRemovesItAndNotesItInTheRecord() throws Exception {
		// The proxy answers by method name only. Any other call returns null, so a new getter used
		// by the plug-in would silently get null.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getPatientID": return 2L;
				case "getDokumentationsKuerzel": return "DR";
				case "getFontSizeFactor": return 1f;
				default: return null;
			}
		});
		BarthelIndex plugin = new BarthelIndex();
		plugin.init(client, connector, Logger.getLogger("test"), "");
		// Asks the server for the day value of 02.11.2026, which is the subscript under which the
		// seeded assessment of patient 2 is stored.
		String tag = connector.executeCommand("EVA", "W $$FUNC^%DATE(\"11/02/2026\")");
		assertEquals("90", connector.executeCommand("EVA", "W ^BARTHEL(2," + tag + ")"));

		// The time of day (10:00) is given on purpose, to show that deletion is matched by the day
		// and not by the exact instant.
		plugin.loeschenGlobal(Date.from(LocalDate.of(2026, 11, 2).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()));

		// $D is 0 only when neither the node nor any subnode of it is left.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^BARTHEL(2," + tag + "))"));
		// $O with direction -1 yields the highest subscript, the latest day in the record. Its
		// first line must end with the deletion note carrying the "DR" abbreviation from the
		// proxy.
		assertTrue(connector.executeCommand("EVA", "S D=$O(^SD(2,\"TG\",\"\"),-1) W ^SD(2,\"TG\",D,1)").endsWith("BEF$&DR$&Barthel-Index vom 02.11.2026 gelöscht"));
	}

	/** The plug-in as the main window starts it with a day ($H) as parameter, so the detail dialog opens for it. */
	private static BarthelIndex oeffne(long patient, String tag) throws Exception {
		// Besides the getters of the plain test, this proxy serves the logger, connector, icons
		// and random id that createGUI needs.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(BarthelIndexTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return patient;
				case "getPatientName": return "Mustermann, Max";
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getDokumentationsKuerzel": return "DR";
				case "getEvaRandomID": return "R25";
				case "getIconImages": return new ArrayList<>();
				case "getFontSizeFactor": return 1f;
				default: return null;
			}
		});
		BarthelIndex plugin = new BarthelIndex();
		// The day string is the init parameter, as when the main window opens the plug-in for a
		// given day.
		plugin.init(client, connector, Logger.getLogger("test"), tag);
		// The GUI is built on the event thread. A checked exception is rethrown unchecked, so
		// invokeAndWait reports it as an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				plugin.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return plugin;
	}

	private static Object feld(Object objekt, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the private field must be
		// declared there and not in a superclass.
		Field feld = objekt.getClass().getDeclaredField(name);
		feld.setAccessible(true);
		return feld.get(objekt);
	}

	@Test
	void newAssessmentIsStoredFiledListedAndReopened() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Barthel-Index ist ein Dialog");
		// +$H gives today's day number on the server, the same form as the stored subscript.
		String heute = connector.executeCommand("EVA", "W +$H");
		// This is the dd.MM.yyyy text the list is expected to show for today.
		String datum = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		BarthelIndexDialog dialog = (BarthelIndexDialog) oeffne(1, heute).getDialog();
		CheckBoxesPanel neu = (CheckBoxesPanel) feld(dialog, "cbPanel");
		// the first answer of each group gives the most points; one group left open makes it incomplete
		SwingUtilities.invokeAndWait(() -> {
			for (int gruppe = 1; gruppe <= 9; gruppe++) {
				neu.check.get(gruppe).get(0).setSelected(true);
			}
		});
		// With nine of the ten groups answered the panel is not yet complete.
		assertTrue(!neu.isOk());
		SwingUtilities.invokeAndWait(() -> neu.check.get(10).get(1).setSelected(true));
		assertTrue(neu.isOk());
		// The nine first answers plus the second answer of group 10 add up to 95.
		assertEquals(95, neu.total);
		// Writes the total, the answers and the record line to the server.
		dialog.setGlobals();

		assertEquals("95", connector.executeCommand("EVA", "W ^BARTHEL(1," + heute + ")"));
		// Answer nodes hold the index of the ticked box. The 1 here is index 1 of group 10.
		assertEquals("1", connector.executeCommand("EVA", "W ^BARTHEL(1," + heute + ",10)"));
		assertTrue(connector.executeCommand("EVA", "S D=$O(^SD(1,\"TG\",\"\"),-1) W ^SD(1,\"TG\",D,1)").endsWith("BEF$&DR$&Barthel-Index: 95 Punkte"));

		// the list shows the day as documented, and opening it again ticks the stored answers
		BarthelIndex plugin = oeffne(1, heute);
		assertEquals(List.of(datum), ((BarthelIndexList) feld(plugin, "barthelIndexList")).getDates());
		BarthelIndexDialog wieder = (BarthelIndexDialog) plugin.getDialog();
		CheckBoxesPanel gelesen = (CheckBoxesPanel) feld(wieder, "cbPanel");
		List<Boolean> werte = new ArrayList<>();
		for (JCheckBox box : gelesen.check.get(10)) {
			werte.add(box.isSelected());
		}
		// Reading the stored 1 back ticks exactly the second of the three boxes of group 10.
		assertEquals(List.of(false, true, false), werte);
		assertEquals(95, gelesen.total);
		SwingUtilities.invokeAndWait(() -> {
			dialog.dispose();
			wieder.dispose();
		});
	}

	/** The Timed Up & Go dialog (one instance per run) for patient 1. */
	private static EVAClientInterface timedUpClient() {
		// Shared by both Timed Up & Go tests. Since getInstance hands back one dialog per run,
		// each test leaves it closed for the next.
		return (EVAClientInterface) Proxy.newProxyInstance(BarthelIndexTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getPatientID": return 1L;
				case "getEVAConnector": return connector;
				case "getLogger": return Logger.getLogger("test");
				case "getFontSizeFactor": return 1f;
				default: return null;
			}
		});
	}

	@Test
	void timedUpAndGoClosesWithoutSavingWhenTheAnswerIsNo() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "Timed Up & Go ist ein Dialog");
		EVAClientInterface client = timedUpClient();
		TimedUpGUI dialog = TimedUpGUI.getInstance(client);
		// The first text field in the content pane is taken as the time field.
		JTextField zeit = find(dialog.getContentPane(), JTextField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> {
			dialog.showDialog();
			find(dialog.getContentPane(), JCheckBox.class, c -> c.getText().equals("Ja")).doClick();
			zeit.setText("12");
		});
		// Escape asks whether to save the result; "Nein" discards it and closes
		SwingUtilities.invokeLater(() -> dialog.getRootPane().getActionMap().get("EscapePushed").actionPerformed(null));
		JnaDialog frage = JnaDialog.getInstance(client);
		for (int i = 0; i < 50 && !frage.isVisible(); i++) {
			Thread.sleep(100);
		}
		// The click runs on the event thread, like a real user's.
		SwingUtilities.invokeAndWait(() -> find(frage.getContentPane(), AbstractButton.class, b -> b.getText().equals("Nein")).doClick());
		// Hiding may happen after the click returns, so the test polls for it, again for up to
		// about five seconds.
		for (int i = 0; i < 50 && dialog.isVisible(); i++) {
			Thread.sleep(100);
		}
		// the reset follows the hiding in the same event
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(dialog.isVisible());
		// An empty field shows that the entered "12" was discarded, not kept for the next opening.
		assertEquals("", zeit.getText());
	}

	@Test
	void timedUpAndGoF9SavesNothingWithoutAValidTime() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "Timed Up & Go ist ein Dialog");
		// Killing the node first means that a $D of 0 at the end can only come from nothing having
		// been written.
		connector.executeCommand("EVA", "K ^TIMEDUP(1)");
		TimedUpGUI dialog = TimedUpGUI.getInstance(timedUpClient());
		JTextField zeit = find(dialog.getContentPane(), JTextField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> {
			dialog.showDialog();
			find(dialog.getContentPane(), JCheckBox.class, c -> c.getText().equals("Ja")).doClick();
			// F9 in the time field saves like Speichern, which none of these times enables
			for (String text : new String[] { "", "abc", "0" }) {
				zeit.setText(text);
				// dispatchEvent sends the key through the field's normal key processing, as a key
				// press would.
				zeit.dispatchEvent(new KeyEvent(zeit, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
			}
			// The field is emptied before Escape, so no valid time is left when the shared dialog
			// is closed.
			zeit.setText("");
			dialog.getRootPane().getActionMap().get("EscapePushed").actionPerformed(null);
		});
		assertEquals("0", connector.executeCommand("EVA", "W $D(^TIMEDUP(1))"));
	}
}
