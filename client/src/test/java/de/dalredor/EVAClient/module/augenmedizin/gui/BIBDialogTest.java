/*
 * Drives the eye-care forms (spectacle prescription, contact lens, pressure) through Swing against
 * a local EVAServer that is started once for the class. The stored records are then read back with
 * M commands to check which columns received which values. A dynamic proxy stands in for the
 * client interface and gives fixed session values for patient 1. Each form shows itself modally
 * from its constructor, so it is built with invokeLater and found by polling the open windows.
 * Fields are filled by reflection, and Speichern is clicked on the event thread through
 * invokeAndWait. Tests that change ^PRM settings restore them in finally.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * The spectacle prescription form (BIB) against the server stand-in (AUGBIB/AUGSR, seed augenmedizin.zwr with the
 * record's columns, prisms and far/near mark under AUGENNEU).
 */
class BIBDialogTest {

	/**
	 * A static temporary folder that holds the server's data for the lifetime of the whole class.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		// Three free ports are taken; the connector uses the first.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// Only the methods the forms call get answers: zone EVA, patient 1, abbreviation HH, the
		// shared connector. Any other method returns 0 when it returns int and null otherwise.
		client = (EVAClientInterface) Proxy.newProxyInstance(BIBDialogTest.class.getClassLoader(),
				new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getUCI": return "EVA";
						case "getPatientID": return 1L;
						case "getEVAConnector": return connector;
						case "getLogger": return Logger.getLogger("test");
						case "getDokumentationsKuerzel": return "HH";
						case "getEIO": return 300;
						case "getFontSizeFactor": return 1f;
						case "getAbasoftRot": return Color.RED;
						default: return method.getReturnType() == int.class ? 0 : null;
					}
				});
	}

	/**
	 * The null checks keep a failed start from being hidden behind a NullPointerException in
	 * teardown.
	 */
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
	 * The form's text fields are private, so they are reached by name; a renamed field fails with
	 * NoSuchFieldException.
	 */
	private static void type(BIBDialog dialog, String field, String text) throws Exception {
		Field f = BIBDialog.class.getDeclaredField(field);
		f.setAccessible(true);
		((JTextField) f.get(dialog)).setText(text);
	}

	/**
	 * Finds a button by its exact label through Components.find.
	 */
	private static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** opens the form as AugenMedizin does (it shows itself, modal, at the end of its construction) */
	private static BIBDialog open(String parameters) throws Exception {
		// invokeLater is needed because the constructor blocks in its modal show. Polling 100
		// times at 100 ms waits up to about 10 seconds and returns null if no visible BIBDialog
		// appears.
		SwingUtilities.invokeLater(() -> new BIBDialog(client, connector, parameters, "BIB"));
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof BIBDialog && w.isVisible()) {
					return (BIBDialog) w;
				}
			}
		}
		return null;
	}

	/** the other forms of the plug-in, opened the same way */
	private static <T extends Window> T shown(Class<T> form) throws Exception {
		// Uses the same wait of up to about 10 seconds as open, but accepts any window class.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (form.isInstance(w) && w.isVisible()) {
					return form.cast(w);
				}
			}
		}
		return null;
	}

	/**
	 * Unlike type, this wraps reflection errors in IllegalStateException, so it can be called
	 * inside lambdas that cannot throw checked exceptions.
	 */
	private static void set(Window form, String field, String text) {
		try {
			Field f = form.getClass().getDeclaredField(field);
			f.setAccessible(true);
			((JTextField) f.get(form)).setText(text);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void correctionOfAnEarlierDayIsSavedUnderThatDayAndLeavesTodaysEntry() throws Exception {
		// Skipped without a display, because the forms must actually be shown.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Today's subscript is AID followed by the date as yyMMdd.
		String today = "AID" + new SimpleDateFormat("yyMMdd").format(new Date());
		// pressure entries number 2 of 01.12.2025 and of today (right eye 15 16 17 and 20)
		connector.executeCommand("EVA", "S ^SD(1,\"AID251201\")=2,^SD(1,\"AID251201\",2)=\"   15 16 17\",^SD(1,\"" + today
				+ "\")=2,^SD(1,\"" + today + "\",2)=\"   20\",^SD(1,\"AID\")=" + today.substring(3));
		// The parameter requests a correction of the earlier day's entry, not today's.
		SwingUtilities.invokeLater(() -> new AIDDialog(client, connector, "KAID_01.12.2025", "AID"));
		final AIDDialog dialog = shown(AIDDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			set(dialog, "tWert1R", "18");
			button(dialog.getContentPane(), "Speichern").doClick();
		});
		// Characters 4 to 5 of the earlier record, where 15 stood, must now read 18.
		assertEquals("18", connector.executeCommand("EVA", "W $E(^SD(1,\"AID251201\",2),4,5)"));
		// Today's record keeps its 20.
		assertEquals("   20", connector.executeCommand("EVA", "W ^SD(1,\"" + today + "\",2)"));
	}

	@Test
	void contactLensFormFilesTheFarNearMark() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeLater(() -> new FEBDialog(client, connector, "KOL", "KOL"));
		final FEBDialog dialog = shown(FEBDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			set(dialog, "tSphaerischR", "+1,00");
			set(dialog, "tFN", "F");
			button(dialog.getContentPane(), "Speichern").doClick();
		});
		// day is an unclosed reference. $E(day,day)),77,78) expands to
		// $E(^SD(1,"KOLyyMMdd",^SD(1,"KOLyyMMdd")),77,78), so it reads the record whose number is
		// stored at the day node.
		String day = "^SD(1,\"KOL" + new SimpleDateFormat("yyMMdd").format(new Date()) + "\"";
		// far/near mark in columns 77-78 (^PRM("AUGENNEU","KOL","FN"))
		assertEquals("F", connector.executeCommand("EVA", "W $E(" + day + "," + day + ")),77,78)").trim());
	}

	@Test
	void farValuesAreFiledInTheirColumns() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final BIBDialog dialog = open("BIB");
		SwingUtilities.invokeAndWait(() -> {
			try {
				type(dialog, "tSphaerischRF", "+2,00");
				type(dialog, "tAchseRF", "10");
				type(dialog, "tPrismaRF", "1");
				button(dialog.getContentPane(), "Speichern").doClick();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Record 2 of today is assumed to be the far record of this save.
		String day = new SimpleDateFormat("yyMMdd").format(new Date());
		String far = connector.executeCommand("EVA", "W ^SD(1,\"BIB" + day + "\",2)");
		// Input "+2,00" is stored as "+ 2.00" in columns 1 to 6, with a space after the sign and a
		// dot as separator.
		assertEquals("+ 2.00", far.substring(0, 6));
		// substring(14, 17) covers columns 15 to 17, where the axis 10 is stored.
		assertEquals("10", far.substring(14, 17).trim());
		// prism right in columns 64-68, far/near mark in 77-78
		assertEquals("1", far.substring(63, 68).trim());
		// Zero-based substring(76, 78) is columns 77 to 78.
		assertEquals("F", far.substring(76, 78).trim());
		// Record 3 is the near record of the pair and is marked N.
		assertEquals("N", connector.executeCommand("EVA", "W $E(^SD(1,\"BIB" + day + "\",3),77,78)").trim());
	}

	@Test
	void emptyColumnSettingKeepsTheBuiltInColumn() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The empty RSPH setting must fall back to the built-in columns; finally restores "1$&6",
		// the value that stands for columns 1 to 6.
		connector.executeCommand("EVA", "S ^PRM(\"AUGEN\",\"BIB\",\"RSPH\")=\"\"");
		try {
			final BIBDialog dialog = open("BIB");
			SwingUtilities.invokeAndWait(() -> {
				try {
					type(dialog, "tSphaerischRF", "+3,00");
					button(dialog.getContentPane(), "Speichern").doClick();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			String day = "^SD(1,\"BIB" + new SimpleDateFormat("yyMMdd").format(new Date()) + "\"";
			// The day node holds the number of the last record. Far and near are stored as a pair,
			// so last - 1 is the far record.
			String last = connector.executeCommand("EVA", "W " + day + ")");
			// sphere right of the far record in its built-in columns 1-6
			assertEquals("+ 3.00", connector.executeCommand("EVA", "W $E(" + day + "," + (Integer.parseInt(last) - 1) + "),1,6)"));
		} finally {
			connector.executeCommand("EVA", "S ^PRM(\"AUGEN\",\"BIB\",\"RSPH\")=\"1$&6\"");
		}
	}

	@Test
	void pressureChartOpensWithAnEmptyColumnSetting() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Seeds an entry on an earlier day, then clears the LD1 column setting; finally restores
		// it as "25$&26".
		connector.executeCommand("EVA", "S ^SD(1,\"AID251102\")=2,^SD(1,\"AID251102\",2)=\"   15 16 17     16      14 15 16     15   10.30\"");
		connector.executeCommand("EVA", "S ^PRM(\"AUGEN\",\"AID\",\"LD1\")=\"\"");
		try {
			AIDGrafikMainPanel[] panel = new AIDGrafikMainPanel[1];
			// The panel is built on the event thread, and the one-element array carries it out of
			// the lambda.
			SwingUtilities.invokeAndWait(() -> panel[0] = new AIDGrafikMainPanel(client, connector));
			assertTrue(panel[0].hasData());
		} finally {
			connector.executeCommand("EVA", "S ^PRM(\"AUGEN\",\"AID\",\"LD1\")=\"25$&26\"");
		}
	}

	@Test
	void correctionShowsTodaysValuesAndIsSavedOverThem() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final BIBDialog entry = open("BIB");
		SwingUtilities.invokeAndWait(() -> {
			try {
				type(entry, "tSphaerischLF", "+1,25");
				button(entry.getContentPane(), "Speichern").doClick();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String day = "^SD(1,\"BIB" + new SimpleDateFormat("yyMMdd").format(new Date()) + "\"";
		String last = connector.executeCommand("EVA", "W " + day + ")");
		// "K BIB" opens the form as a correction of today's entry.
		final BIBDialog correction = open("K BIB");
		SwingUtilities.invokeAndWait(() -> {
			try {
				Field f = BIBDialog.class.getDeclaredField("tSphaerischLF");
				f.setAccessible(true);
				// The correction form shows the saved value in its stored format, "+ 1.25".
				assertEquals("+ 1.25", ((JTextField) f.get(correction)).getText());
				type(correction, "tSphaerischLF", "+1,00");
				button(correction.getContentPane(), "Speichern").doClick();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// the far and near records of the pair are replaced, none is added
		assertEquals(last, connector.executeCommand("EVA", "W " + day + ")"));
		// Columns 20 to 25 of the far record hold the left sphere, now "+ 1.00".
		assertEquals("+ 1.00", connector.executeCommand("EVA", "W $E(" + day + "," + (Integer.parseInt(last) - 1) + "),20,25)"));
		// The record at last is still the near record with its N mark.
		assertEquals("N", connector.executeCommand("EVA", "W $E(" + day + "," + last + "),77,78)").trim());
	}
}
