/*
 * Starts an EVAServer on free ports in a temporary folder, connects one EVAConnector to it and
 * builds a proxy EVAClientInterface that answers a fixed session (UCI "EVA", workplace 300,
 * patient 3), so the plug-in runs without the main client. Before any test, setup writes two ^PRM
 * parameters: specialty "P", and weight entries filed under "BEF". The tests drive
 * MedizinischeDaten and its table model through init, fillTreeMap, saveAll, createGUI and the
 * settings menu. They then read the stored globals back through executeCommand. The server is
 * never restarted between tests, so globals one test writes stay visible to the others.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.Geschlecht;
import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.PerzentilenArt;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * MedizinischeDaten against the server stand-in (PERCEM1, seed plugins003-008.zwr: child patient 3).
 */
class MedizinischeDatenTest {

	/**
	 * JUnit creates one folder for the whole class because the field is static; the server keeps
	 * its data there until the folder is removed after all tests.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		// Only the first port is used by the connector; the other two free ports are simply handed
		// on to EVAServer.start.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// Each method is answered by name only, whatever its arguments. getEIO and
		// getFontSizeFactor need explicit answers because a null returned for an int or float
		// result would throw NullPointerException when unboxed; primitive boolean getters get
		// FALSE for the same reason.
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
				case "getFontSizeFactor": return 1f;
				case "getIconImages": return new java.util.ArrayList<>();
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// the practice answered the specialty question before; weight goes to the record
		connector.executeCommand("EVA", "S ^PRM(\"MEDDAT\",\"FACHBEREICH\")=\"P\",^PRM(\"MEDDAT\",\"FELD\",\"GEWI\",\"TG\")=\"BEF\"");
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
	void measurementsAreSavedFiledAndRemoved() throws Exception {
		MedizinischeDaten plugin = new MedizinischeDaten();
		plugin.init(client, connector, Logger.getLogger("test"), "");
		TreeMap<Integer, HashMap<String, String>> daten = new TreeMap<>();
		TreeMap<Integer, HashMap<String, String>> original = new TreeMap<>();
		// Two independent loads of the stored values: daten is edited below while original keeps
		// what was on the server, and the model receives both.
		plugin.fillTreeMap(daten);
		plugin.fillTreeMap(original);
		// The day number keys both the TreeMap and ^SDMD, where the values sit under the negated
		// day, as the reads below show.
		int tag = Integer.parseInt(connector.executeCommand("EVA", "W $$FUNC^%DATE(\"07/01/2026\")"));
		assertEquals("34.0", daten.get(tag).get("GEWI"));

		// Only GEWI carries the target "BEF" and the label and unit that must reappear in the ^SD
		// line checked at the end.
		List<DatumTyp> typen = List.of(new DatumTyp(true, "GEWI", true, true, "BEF", "Gewicht", "kg", "", true),
				new DatumTyp(true, "GROE", true, false, "", "Größe", "cm", "", true),
				new DatumTyp(true, "BMI", true, false, "", "BMI", "kg/m²", "", false));
		MedizinischeDatenTableModel model = new MedizinischeDatenTableModel(client, connector, Logger.getLogger("test"), "EVA", "DR", typen,
				connector.getEVAPatient("EVA", 3), daten, original, false);
		// One changed value and one removed value on the same day, so saveAll has to write one
		// node and delete another.
		daten.get(tag).put("GEWI", "36.0");
		daten.get(tag).remove("GROE");
		model.saveAll();

		assertEquals("36.0", connector.executeCommand("EVA", "W ^SDMD(3,-" + tag + ",\"GEWI\")"));
		// $D answers 0 for an undefined node, so the removed height must be gone, not left behind
		// as an empty string.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^SDMD(3,-" + tag + ",\"GROE\"))"));
		// "R25" is the proxy's getEvaRandomID answer; nothing may remain under that key once
		// saving is done.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^K20(\"R25\"))"));
		// The line combines the target from ^PRM, the abbreviation "DR" from the proxy, and label,
		// value and unit; only its end is compared.
		assertTrue(connector.executeCommand("EVA", "W ^SD(3,\"TG\"," + tag + ",1)").endsWith("BEF$&DR$&Gewicht: 36.0 kg"));
	}

	@Test
	void percentileTablesFollowTheSex() {
		for (PerzentilenArt art : new PerzentilenArt[] { PerzentilenArt.BMI, PerzentilenArt.GewichtZuAlter0bis18Jahre, PerzentilenArt.GroesseZuAlter0bis18Jahre,
				PerzentilenArt.GewichtZuAlter0bis48Monate, PerzentilenArt.KopfumfangZuAlter1bis18Jahre }) {
			Perzentil jungen = Normwerte.getPerzentil(art, Geschlecht.maennlich);
			Perzentil maedchen = Normwerte.getPerzentil(art, Geschlecht.weiblich);
			assertNotNull(jungen, art.name());
			assertEquals(art, jungen.getArt());
			// Equal 50th-percentile maps for boys and girls would mean the sex is ignored; the
			// kind's name labels a failing case.
			assertNotEquals(jungen.getHashMapForProzentwert(50), maedchen.getHashMapForProzentwert(50), art.name());
		}
	}

	/**
	 * Polls every 100 ms for at most 100 rounds, about 10 s, and returns null if no showing window
	 * of that type turns up; it runs on the test thread, not the EDT.
	 */
	private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Gives up after about 10 s even if the window is still showing; callers do not check which
	 * happened.
	 */
	private static void waitUntilClosed(Window window) throws InterruptedException {
		for (int i = 0; i < 100 && window.isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	/** The column editor of the data type's column decides on the text typed into it. */
	private static boolean eingabe(JTable table, String feld, String text) {
		// The loop runs over view columns, but getColumnDatenTyp takes a model index, hence the
		// conversion; only row 0 is ever edited.
		for (int i = 0; i < table.getColumnCount(); i++) {
			DatumTyp typ = ((MedizinischeDatenTableModel) table.getModel()).getColumnDatenTyp(table.convertColumnIndexToModel(i));
			if (typ != null && typ.getFeldName().equals(feld)) {
				TableCellEditor editor = table.getCellEditor(0, i);
				((javax.swing.text.JTextComponent) editor.getTableCellEditorComponent(table, table.getValueAt(0, i), true, 0, i)).setText(text);
				// stopCellEditing returns false when the editor rejects the text, which is what
				// the tests assert; callers must run this on the EDT.
				return editor.stopCellEditing();
			}
		}
		// Reached when no column has that field, for example RR before it has been switched on.
		throw new AssertionError("keine Spalte " + feld);
	}

	/** Datentypen-Einstellungen: the password is asked first; returns the settings pane if it opened. */
	private static SettingsPane einstellungen(MedizinischeDaten plugin, String passwort) throws Exception {
		JMenuItem item = null;
		for (Component c : plugin.getMenu()[0].getMenuComponents()) {
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Datentypen-Einstellungen")) {
				item = (JMenuItem) c;
			}
		}
		// invokeLater and not invokeAndWait: the click opens the modal password dialog, which
		// would block until it is closed, while the test must still fill it in.
		SwingUtilities.invokeLater(item::doClick);
		PasswordDialog frage = waitForWindow(PasswordDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			find(frage.getContentPane(), JPasswordField.class, f -> true).setText(passwort);
			find(frage.getContentPane(), AbstractButton.class, b -> b.getText().equals("OK")).doClick();
		});
		waitUntilClosed(frage);
		// A fixed pause lets the settings window appear; it is scanned only once, so a wrong
		// password yields null.
		Thread.sleep(300);
		for (Window w : Window.getWindows()) {
			if (w instanceof SettingsPane && w.isShowing()) {
				return (SettingsPane) w;
			}
		}
		return null;
	}

	@Test
	void settingsNeedThePasswordAndTheNewColumnsEditorRejectsBadInput() throws Exception {
		// A headless run skips this test instead of failing it.
		assumeFalse(GraphicsEnvironment.isHeadless(), "Einstellungen und Passwortabfrage sind Dialoge");
		// weight shown, as after the specialty question answered with Pädiatrie
		connector.executeCommand("EVA", "S ^PRM(\"MEDDAT\",\"FELD\",\"GEWI\",\"VISIBLE\")=\"true\"");
		MedizinischeDaten plugin = new MedizinischeDaten();
		plugin.init(client, connector, Logger.getLogger("test"), "");
		// Runnable cannot throw checked exceptions, so createGUI failures are rethrown unchecked
		// and surface from invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			try {
				plugin.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		JTable table = find(plugin.getPanel(), JTable.class, t -> t.getModel() instanceof MedizinischeDatenTableModel);
		// weight 0-300 kg, German decimal comma
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(eingabe(table, "GEWI", "abc"));
			assertFalse(eingabe(table, "GEWI", "350"));
			assertTrue(eingabe(table, "GEWI", "35,5"));
		});

		assertEquals(null, einstellungen(plugin, "falsch"));
		SettingsPane pane = einstellungen(plugin, "geheim");
		assertTrue(pane != null);
		// blood pressure switched on
		SwingUtilities.invokeAndWait(() -> {
			@SuppressWarnings("unchecked")
			JList<DatumTyp> liste = find(pane.getContentPane(), JList.class, l -> true);
			for (int i = 0; i < liste.getModel().getSize(); i++) {
				if (liste.getModel().getElementAt(i).getFeldName().equals("RR")) {
					liste.setSelectedIndex(i);
				}
			}
			// The "Aktiv" box refers to the type selected just before; RR must start switched off.
			JCheckBox aktiv = find(pane.getContentPane(), JCheckBox.class, b -> b.getText().equals("Aktiv"));
			assertFalse(aktiv.isSelected());
			aktiv.doClick();
			find(pane.getContentPane(), AbstractButton.class, b -> b.getText().equals("Schließen")).doClick();
		});
		// Only after the pane closes does the table have an RR column; before that, eingabe would
		// throw.
		waitUntilClosed(pane);
		SwingUtilities.invokeAndWait(() -> {
			// An incomplete value and a too-high systolic value are rejected; "120/80" is
			// accepted.
			assertFalse(eingabe(table, "RR", "120/"));
			assertFalse(eingabe(table, "RR", "350/80"));
			assertTrue(eingabe(table, "RR", "120/80"));
		});
		// closing the plug-in keeps the changed settings (the main window closes with saving, then saves)
		assertTrue(plugin.close(true));
		plugin.save();
		assertEquals("true", connector.executeCommand("EVA", "W ^PRM(\"MEDDAT\",\"FELD\",\"RR\",\"VISIBLE\")"));
	}
}
