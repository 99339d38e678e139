/*
 * Tests the MarcumarPass plug-in against an embedded EVAServer seeded with an ICD catalogue and
 * the pass and dose schemes of patient 1. The ICD menus are built straight from the connector. The
 * other tests open the plug-in through a proxy client and drive it with synthetic key and mouse
 * events or direct method calls. Modal windows are found by polling Window.getWindows(), and their
 * buttons are clicked on the event thread. Results are read back from ^MPASS, ^MPASSWM and the
 * record ^SD. Tests that change shared data undo it in finally blocks.
 */
package de.dalredor.EVAClient.MarcumarPass;

import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDGruppe;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDKapitel;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDSubGruppe;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDTexte;
import de.dalredor.EVAClient.MarcumarPass.gui.QuickINRUmrechner;
import de.dalredor.EVAClient.MarcumarPass.schemamanager.SchemeManager;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaserver.EVAServer;

/**
 * MarcumarPass against the server stand-in (MPASSP, seed plugins003-008.zwr: ICD catalogue, pass and scheme of patient 1).
 * The plug-in builds its scheme manager (a dialog) with its panel, so the tests that open it need a display.
 */
class MarcumarPassTest {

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

	private static String text(javax.swing.JPopupMenu menu, int i) {
		// Menu entries are read by position, and each is expected to be a JMenuItem.
		return ((JMenuItem) menu.getComponent(i)).getText();
	}

	@Test
	void icdPickerWalksTheCatalogueDownToTheDiagnosis() {
		JTextField diagnose = new JTextField();
		// Each level is a popup menu filled from the catalogue. The two zeros are passed the same
		// way at every level.
		ICDKapitel kapitel = new ICDKapitel(connector, diagnose, "EVA", 0, 0);
		assertEquals(2, kapitel.getComponentCount());
		assertEquals("IX Krankheiten des Kreislaufsystems", text(kapitel, 0));

		ICDGruppe gruppe = new ICDGruppe(connector, diagnose, "EVA", 0, 0, text(kapitel, 0));
		assertEquals("I30-I52  |  Sonstige Formen der Herzkrankheit", text(gruppe, 0));

		// The group is given as "code # text", while the menu shows "code  |  text".
		ICDSubGruppe sub = new ICDSubGruppe(connector, diagnose, "EVA", 0, 0, text(kapitel, 0), "I30-I52 # Sonstige Formen der Herzkrankheit");
		assertEquals("I48  |  Vorhofflimmern und Vorhofflattern", text(sub, 0));

		ICDTexte texte = new ICDTexte(connector, diagnose, "EVA", 0, 0, text(kapitel, 0), "I30-I52 # Sonstige Formen der Herzkrankheit", "I48", text(sub, 0));
		// The checked diagnosis is the second entry, at index 1.
		assertEquals("I48.1 | Vorhofflimmern, persistierend", text(texte, 1));
	}

	/** The plug-in as the main window starts it for patient 1. */
	private static MarcumarPass openPlugin() throws Exception {
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(MarcumarPassTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 1L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getDokumentationsKuerzel": return "DR";
				case "getEvaRandomID": return "R25";
				case "getFontSizeFactor": return 1f;
				case "getIconImages": return new ArrayList<>();
				case "getTitleString": return "Marcumar-Pass";
				// Boolean getters get false because a proxy may not return null for a primitive
				// return type.
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		MarcumarPass pass = new MarcumarPass();
		pass.init(client, connector, Logger.getLogger("test"), "");
		SwingUtilities.invokeAndWait(() -> {
			try {
				pass.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return pass;
	}

	/** Presses Ctrl and then the key in the field: the field's key listeners get what the keyboard sends (the panel is not shown). */
	private static void strg(JTextField field, int key) {
		// Both events carry CTRL_DOWN_MASK: first the Ctrl key itself, then the given key.
		for (int code : new int[] { KeyEvent.VK_CONTROL, key }) {
			KeyEvent event = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED);
			// Listeners are called directly, since events dispatched to a component that is not
			// shown may not reach them.
			for (java.awt.event.KeyListener listener : field.getKeyListeners()) {
				listener.keyPressed(event);
			}
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, and returns null when no showing window
	 * of the type appears.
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
	 * Runs the call on the event thread and hands its string back to the test thread. Exceptions
	 * surface from invokeAndWait as InvocationTargetException.
	 */
	private static String onEdt(java.util.concurrent.Callable<String> call) throws Exception {
		AtomicReference<String> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	@Test
	void quickInrConverterEstimatesBothWays() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Umrechner ist ein Dialog");
		MarcumarPass pass = openPlugin();
		SwingUtilities.invokeAndWait(() -> pass.setQUICK("30"));
		JTextField quickFeld = find(pass, JTextField.class, f -> "30".equals(f.getText()));
		// Ctrl+R in the Quick field opens the modal converter
		SwingUtilities.invokeLater(() -> strg(quickFeld, KeyEvent.VK_R));
		QuickINRUmrechner umrechner = waitForWindow(QuickINRUmrechner.class);
		assertNotNull(umrechner);
		try {
			JTextField quick = find(umrechner, JTextField.class, f -> true);
			JTextField inr = find(umrechner, JTextField.class, f -> f != quick);
			// INR = 1 + (1 / 0.30 - 1) / 2.14
			assertEquals("2.09", onEdt(() -> {
				assertEquals("30", quick.getText());
				find(umrechner, AbstractButton.class, b -> b.getText().equals("Schätze INR-Wert")).doClick();
				return inr.getText();
			}));
			// Quick = 1 / (1 + 2.14 * (2.5 - 1)) in percent
			assertEquals("23.75", onEdt(() -> {
				inr.setText("2.5");
				find(umrechner, AbstractButton.class, b -> b.getText().equals("Schätze Quick-Wert")).doClick();
				return quick.getText();
			}));
			// an empty field is reported in the pass's status line and leaves the other field as it is
			assertEquals("2.5", onEdt(() -> {
				quick.setText("");
				find(umrechner, AbstractButton.class, b -> b.getText().equals("Schätze INR-Wert")).doClick();
				assertNotNull(find(pass, javax.swing.JLabel.class, l -> l.getText().contains("Das Quick-Feld des Schätzers ist leer.")));
				return inr.getText();
			}));
		} finally {
			SwingUtilities.invokeAndWait(umrechner::dispose);
		}
	}

	@Test
	void dosePlanRowIsStoredWhenThePassIsSaved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Pass baut seinen Schema-Manager (Dialog) auf");
		MarcumarPass pass = openPlugin();
		SwingUtilities.invokeAndWait(() -> {
			pass.setQUICK("31");
			pass.setINR("2.3");
			// The scheme row holds a name, seven daily doses, a unit and a final "1;1" part.
			pass.verwendeSchema(new Object[] { "Standard", "1", "1", "0.5", "1", "1", "0.5", "1", "Tabletten", "1;1" });
			// Ctrl+S puts the entry into the table
			strg(find(pass, JTextField.class, f -> "2.3".equals(f.getText())), KeyEvent.VK_S);
		});
		// save runs on the test thread after the table entry was made on the event thread.
		pass.save();
		// the rows read at the start are written again with the new one, the target value stays
		String heute = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		List<String> daten = new ArrayList<>();
		String[] felder = null;
		for (int i = 1; i <= 3; i++) {
			// Rows are split at "$?". The first field is the date, which is used to pick out
			// today's row.
			String[] zeile = connector.executeCommand("EVA", "W ^MPASS(1," + i + ")").split("\\$\\?");
			daten.add(zeile[0]);
			if (zeile[0].equals(heute)) {
				felder = zeile;
			}
		}
		assertEquals(java.util.Set.of("15.10.2025", "05.11.2025", heute), new java.util.HashSet<>(daten));
		// Only three rows may exist: the two read at the start and today's.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^MPASS(1,4))"));
		// The doses come back as "1.0"/"0.5", and the "6" equals their weekly sum
		// 1+1+0.5+1+1+0.5+1.
		assertEquals(List.of("31", "2.3", "1.0", "1.0", "0.5", "1.0", "1.0", "0.5", "1.0", "6", "Tabletten"), List.of(felder).subList(1, 12));
		assertEquals("2.0-3.0", connector.executeCommand("EVA", "W ^MPASS(1,\"ZIELINR\")"));
	}

	@Test
	void schemesAreSavedLoadedAndDeleted() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Schema-Manager ist ein Dialog");
		MarcumarPass pass = openPlugin();
		// A second manager is built next to the plug-in's own, to test loading and saving in
		// isolation.
		SchemeManager manager = new SchemeManager(pass, connector, "EVA", 1f, new ArrayList<>(), 1, Logger.getLogger("test"));
		manager.loadFromDB(1);
		JTable tabelle = find(manager.getContentPane(), JTable.class, t -> true);
		assertEquals(1, tabelle.getModel().getRowCount());
		assertEquals("Standard", tabelle.getModel().getValueAt(0, 0));
		// "Neu" with a name, then the days typed in
		manager.addRowToTable(manager.newEmptyScheme("Reduziert"));
		for (int tag = 1; tag <= 7; tag++) {
			// Columns 1 to 7 are the days of the new row, which is row 1.
			tabelle.getModel().setValueAt("0.5", 1, tag);
		}
		manager.saveInDB();
		// $P takes the first nine ";" pieces: the name, the seven doses and the unit.
		assertEquals("Reduziert;0.5;0.5;0.5;0.5;0.5;0.5;0.5;Tabletten", connector.executeCommand("EVA", "W $P(^MPASSWM(1,2),\";\",1,9)"));

		SchemeManager wieder = new SchemeManager(pass, connector, "EVA", 1f, new ArrayList<>(), 1, Logger.getLogger("test"));
		wieder.loadFromDB(1);
		JTable geladen = find(wieder.getContentPane(), JTable.class, t -> true);
		assertEquals(2, geladen.getModel().getRowCount());
		// Column 3 of row 1 is one of the stored 0.5 doses.
		assertEquals("0.5", geladen.getModel().getValueAt(1, 3));
		// "Löschen" asks first; "Ja" removes the row, saving stores what is left
		SwingUtilities.invokeAndWait(() -> geladen.setRowSelectionInterval(0, 0));
		// removeRow asks first, so it is queued and the test waits for the question window.
		SwingUtilities.invokeLater(wieder::removeRow);
		de.dalredor.EVAClient.dialogs.JnaDialog frage = waitForWindow(de.dalredor.EVAClient.dialogs.JnaDialog.class);
		assertNotNull(frage);
		SwingUtilities.invokeAndWait(() -> find(frage.getContentPane(), AbstractButton.class, b -> b.getText().equals("Ja")).doClick());
		// The removal may finish after the click, so the test polls, for up to about five seconds,
		// until one row is left.
		for (int i = 0; i < 50 && geladen.getModel().getRowCount() != 1; i++) {
			Thread.sleep(100);
		}
		wieder.saveInDB();
		// The highest subscript is now 1. The remaining scheme is stored under 1, and no entry at
		// 2 is left.
		assertEquals("1", connector.executeCommand("EVA", "W $O(^MPASSWM(1,\"\"),-1)"));
		assertEquals("Reduziert", connector.executeCommand("EVA", "W $P(^MPASSWM(1,1),\";\")"));
		SwingUtilities.invokeAndWait(() -> {
			manager.dispose();
			wieder.dispose();
		});
	}

	/** 1 when the scheme manager showed a message (closed with OK), 0 when none came */
	private static int meldungBestaetigt() throws Exception {
		// Waits up to about ten seconds for the message. A missing message therefore costs that
		// wait and counts as 0.
		OkDialog meldung = waitForWindow(OkDialog.class);
		if (meldung == null) {
			return 0;
		}
		SwingUtilities.invokeAndWait(() -> find(meldung.getContentPane(), AbstractButton.class, b -> b.getText().equals("OK")).doClick());
		return 1;
	}

	@Test
	void failedLoadIsReportedAndSavingKeepsTheStoredSchemes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Schema-Manager ist ein Dialog");
		MarcumarPass pass = openPlugin();
		String vorher = connector.executeCommand("EVA", "W ^MPASSWM(1,1)");
		// reading the patient's schemes fails, every other call is answered
		EVAConnector ladenFehlschlag = new EVAConnector(Logger.getLogger("test")) {
			@Override
			public String executeCommand(String uci, String command) throws RemoteException, MumpsExecuteException {
				if (command.contains("LDSCHM")) {
					throw new MumpsExecuteException("Verbindung unterbrochen");
				}
				return connector.executeCommand(uci, command);
			}
		};
		AtomicReference<SchemeManager> manager = new AtomicReference<>();
		// The manager loads in its constructor, so it is built on the event thread with
		// invokeLater, leaving the test free to confirm the message.
		SwingUtilities.invokeLater(() -> manager.set(new SchemeManager(pass, ladenFehlschlag, "EVA", 1f, new ArrayList<>(), 1, Logger.getLogger("test"))));
		int meldungen = meldungBestaetigt();
		// "Speichern" with the empty table
		SwingUtilities.invokeLater(() -> manager.get().saveInDB());
		meldungen += meldungBestaetigt();
		// The empty task waits until the event thread has finished the save and its message.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(vorher, connector.executeCommand("EVA", "W $G(^MPASSWM(1,1))"));
		// Two messages are expected: one for the failed load and one for saving the empty table.
		assertEquals(2, meldungen);
		SwingUtilities.invokeAndWait(() -> manager.get().dispose());
	}

	@Test
	void leavingTheCrossPatientViewWhileSortedKeepsThePatientSchemes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Schema-Manager ist ein Dialog");
		// A patient-0 scheme is seeded so that the cross-patient view has something to add. The
		// finally block removes it.
		connector.executeCommand("EVA", "S ^MPASSWM(0,1)=\"Allgemein;1;1;1;1;1;1;1;Tabletten;01.10.2025 10:00:00\"");
		try {
			SchemeManager manager = new SchemeManager(openPlugin(), connector, "EVA", 1f, new ArrayList<>(), 1, Logger.getLogger("test"));
			JTable tabelle = find(manager.getContentPane(), JTable.class, t -> true);
			// The only checkbox in the manager switches the cross-patient view.
			javax.swing.JCheckBox uebergreifend = find(manager.getContentPane(), javax.swing.JCheckBox.class, c -> true);
			List<Object> namen = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < tabelle.getModel().getRowCount(); i++) {
					namen.add(tabelle.getModel().getValueAt(i, 0));
				}
				// the patient-0 scheme comes in, sorting by name puts it first, then the view is left again
				uebergreifend.doClick();
				tabelle.getRowSorter().toggleSortOrder(0);
				uebergreifend.doClick();
				for (int i = 0; i < tabelle.getModel().getRowCount(); i++) {
					// remove drops one matching name per row. An empty list means every name from
					// before is still present after leaving the view.
					namen.remove(tabelle.getModel().getValueAt(i, 0));
				}
				assertEquals(List.of(), namen);
				manager.dispose();
			});
		} finally {
			connector.executeCommand("EVA", "K ^MPASSWM(0)");
		}
	}

	@Test
	void tableRowIsStoredInTheCaseFileFieldByField() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "das Kontextmenü braucht ein sichtbares Fenster");
		// The parameter is set only for this test and killed again in the finally block.
		connector.executeCommand("EVA", "S ^PRM(\"MPASS\",\"INSERT\")=\"S\"");
		// The context menu needs the panel inside a visible window.
		javax.swing.JFrame fenster = new javax.swing.JFrame();
		try {
			MarcumarPass pass = openPlugin();
			JTable daten = find(pass, JTable.class, t -> true);
			// The MUMPS loop counts every line under ^SD(1,"TG") across all days and writes the
			// count.
			String zaehle = "N C,D,N S C=0,D=\"\" F  S D=$O(^SD(1,\"TG\",D)) W:D=\"\" C Q:D=\"\"  S N=\"\" F  S N=$O(^SD(1,\"TG\",D,N)) Q:N=\"\"  S C=C+1";
			int vorher = Integer.parseInt(connector.executeCommand("EVA", zaehle));
			SwingUtilities.invokeAndWait(() -> {
				fenster.add(pass);
				fenster.pack();
				fenster.setVisible(true);
				// right click on the first row, then "... in Textgruppe THER ablegen."
				pass.mouseReleased(new java.awt.event.MouseEvent(daten, java.awt.event.MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, true, java.awt.event.MouseEvent.BUTTON3));
				// The popup may sit in a window of its own, so every window is searched for the
				// menu entry.
				for (Window w : Window.getWindows()) {
					JMenuItem ablegen = find(w, JMenuItem.class, m -> m.getText().endsWith("in Textgruppe THER ablegen."));
					if (ablegen != null) {
						ablegen.doClick();
						break;
					}
				}
			});
			// Quick to Bemerkung (twelve lines), then the closing line
			assertEquals(vorher + 13, Integer.parseInt(connector.executeCommand("EVA", zaehle)));
		} finally {
			SwingUtilities.invokeAndWait(fenster::dispose);
			connector.executeCommand("EVA", "K ^PRM(\"MPASS\",\"INSERT\")");
		}
	}
}
