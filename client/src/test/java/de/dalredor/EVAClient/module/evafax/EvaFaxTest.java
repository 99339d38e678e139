/*
 * Drives the EVA-Fax client code against a local EVAServer: Helpers.sendeFax creates jobs, M
 * commands sent over the connector read the globals back, and the panel and settings dialog are
 * operated on the Swing event thread. start connects, then builds an EVAClientInterface as a
 * dynamic proxy that answers a fixed set of method names, and runs EvaFaxPanel.init with it before
 * any test calls the static helpers. All tests share the server data and the job counter
 * ^EVAFAX("COUNTER"), so each test reads the counter right after its own send. Tests that change
 * the record setting put it back to "J;FAX" in finally.
 */
package de.dalredor.EVAClient.module.evafax;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.evafax.gui.Einstellungen;
import de.dalredor.EVAClient.module.evafax.gui.FaxPanel;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;
import de.dalredor.EVAClient.module.evafax.object.FaxCreationMethod;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * EVA-Fax against the server stand-in (EVAFAXE, seed evafax.zwr): a fax job is created in ^EVAFAX("NEU"), its PDF
 * copied into the fax folder and noted in the patient's record; a resend makes a new job from the stored one.
 */
class EvaFaxTest {

	@TempDir
	static Path data;
	/**
	 * A second directory holds the source PDFs, apart from the server data.
	 */
	@TempDir
	static Path dir;

	private static EVAServer server;
	private static EVAConnector connector;
	private static String evaext;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// evaext is the server's extension folder. The copied fax PDFs are looked for beneath it,
		// and the proxy returns it as getPathToEvaextEio.
		evaext = connector.getPathToEvaextOnServer();
		// Any other method returns null. For a method with a primitive return type, the proxy
		// would throw a NullPointerException while unboxing that null.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(EvaFaxTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPathToEvaextEio": return evaext;
				case "getDokumentationsKuerzel": return "DR";
				case "getFontSizeFactor": return 1f;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				default: return null;
			}
		});
		// The panel object is not kept here; the table test reaches the panel through
		// EvaFaxPanel.getInstance.
		new EvaFaxPanel().init(client, connector, Logger.getLogger("test"), "");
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
	 * Each call writes a small file with a PDF header under a fresh name, so every send has its
	 * own source; the content is compared after the copy.
	 */
	private static Path pdf() throws Exception {
		return Files.writeString(Files.createTempFile(dir, "brief", ".pdf"), "%PDF-1.4 Befund");
	}

	@Test
	void aFaxIsQueuedWithItsFileAndNotedInTheRecordAndAResendRepeatsIt() throws Exception {
		assertTrue(Helpers.sendeFax("DR", "Dr. Hausmann", "0123456780", "300", "EVA", 1L, "Befund", pdf(), false, FaxCreationMethod.MANUAL_DIALOG));

		// Read right after the send, the counter is this job's id.
		String id = connector.executeCommand("EVA", "W ^EVAFAX(\"COUNTER\")");
		// GETFAXKNOTEN names the node the job is stored under; a job not yet taken is under "NEU".
		assertEquals("NEU", connector.executeCommand("EVA", "W $$GETFAXKNOTEN^EVAFAXE(" + id + ")"));
		// The job is one "$&"-joined string. The limit -1 keeps empty trailing fields, so the
		// count of 12 holds.
		String[] fax = connector.executeCommand("EVA", "W $$GETFAX^EVAFAXE(\"NEU\"," + id + ")").split("\\$&", -1);
		assertEquals(12, fax.length);
		// Fields 3 and 4 are the recipient and fax number, 7 is the name taken from patient 1's
		// data, 8 is the subject, and 10 is 1, matching the patient number passed.
		assertEquals("Dr. Hausmann|0123456780|Mustermann, Max|Befund|1", String.join("|", fax[3], fax[4], fax[7], fax[8], fax[10]));
		// fax[1] holds the creation time in epoch milliseconds. Helpers.getDatumspfad turns it
		// into the dated subfolder that holds Fax_<id>.pdf.
		Path file = Paths.get(evaext, "EVAFAX", Helpers.getDatumspfad(new Date(Long.parseLong(fax[1]))), "Fax_" + id + ".pdf");
		assertEquals("%PDF-1.4 Befund", Files.readString(file));
		// $O with direction -1 picks the last date D and then the last entry N under patient 1's
		// TG node. The note ends with the group FAX, the shorthand DR and the text naming file and
		// subject.
		assertTrue(connector.executeCommand("EVA", "S D=$O(^SD(1,\"TG\",\"\"),-1),N=$O(^SD(1,\"TG\",D,\"\"),-1) W ^SD(1,\"TG\",D,N)")
				.endsWith("$&FAX$&DR$&Fax an Dr. Hausmann (0123456780): Fax_" + id + ".pdf - Befund"));

		Helpers.sendeFaxErneut(id, FaxCreationMethod.SENDING_RESEND_FAX);

		// The copy is expected to take the next id, which holds only if no other job is created in
		// between.
		String copy = String.valueOf(Long.parseLong(id) + 1);
		String[] resent = connector.executeCommand("EVA", "W $$GETFAX^EVAFAXE(\"NEU\"," + copy + ")").split("\\$&", -1);
		assertEquals("Dr. Hausmann|0123456780|Befund|1", String.join("|", resent[3], resent[4], resent[8], resent[10]));
		// The resent job's PDF is written next to the original under its own id.
		assertTrue(Files.exists(file.resolveSibling("Fax_" + copy + ".pdf")));
	}

	@Test
	void withoutFilingInTheRecordTheFaxKeepsNoPatient() throws Exception {
		// The setting reads "flag;text group". "N" switches filing in the patient record off.
		connector.executeCommand("EVA", "S ^EVAFAX(\"EINSTELLUNGEN\",\"FAX RECORDTG\")=\"N;FAX\"");
		try {
			assertTrue(Helpers.sendeFax("DR", "Dr. Hausmann", "0123456780", "300", "EVA", 2L, "", pdf(), false, FaxCreationMethod.MANUAL_DIALOG));
			String id = connector.executeCommand("EVA", "W ^EVAFAX(\"COUNTER\")");
			// Without filing, the job stores patient number 0, and patient 2 gets no TG node at
			// all ($D returns 0).
			assertEquals("0", connector.executeCommand("EVA", "W ^EVAFAX(\"NEU\"," + id + ",\"PATIENTENNUMMER\")"));
			assertEquals("0", connector.executeCommand("EVA", "W $D(^SD(2,\"TG\"))"));
		} finally {
			// Restored so that later tests file in the record again.
			connector.executeCommand("EVA", "S ^EVAFAX(\"EINSTELLUNGEN\",\"FAX RECORDTG\")=\"J;FAX\"");
		}
	}

	@Test
	void theSettingsOfferEveryTextGroupOnceOnEachOpeningAndStoreAndReadBackWhatIsSaved() throws Exception {
		// The settings are a dialog, so this test is skipped where no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless(), "die Einstellungen sind ein Dialog");
		Einstellungen settings = Einstellungen.getInstance(false);
		// getInstance hands back the same dialog object on each opening.
		assertEquals(settings, Einstellungen.getInstance(false));
		JComboBox<?> groups = all(settings, JComboBox.class).get(0);
		// The combo lists each text group once, in sorted order.
		assertEquals("[AUGE, BEF, BG, FAX, LA, LABOR, REC, THER]", IntStream.range(0, groups.getItemCount()).mapToObj(groups::getItemAt).collect(Collectors.toList()).toString());
		assertEquals("FAX", groups.getSelectedItem());
		// Text is set through invokeAndWait so the change happens on the event thread before
		// saving.
		SwingUtilities.invokeAndWait(() -> all(settings, JPasswordField.class).get(0).setText("geheim"));
		try {
			// Each group is selected and saved in turn; save waits until the stored setting reads
			// "J;" plus that group.
			for (int i = 0; i < groups.getItemCount(); i++) {
				String group = groups.getItemAt(i).toString();
				SwingUtilities.invokeAndWait(() -> groups.setSelectedItem(group));
				save(settings, "FAX RECORDTG", "J;" + group);
			}
			List<Component> rows = Arrays.asList(settings.getContentPane().getComponents());
			// The text field is found as the component right after the label starting with
			// "Faxdateien", so this depends on the order of the content pane's children.
			JTextField checkFaxFiles = (JTextField) rows.get(rows.indexOf(find(settings, JLabel.class, l -> l.getText().startsWith("Faxdateien"))) + 1);
			SwingUtilities.invokeAndWait(() -> checkFaxFiles.setText("100"));
			save(settings, "FAX DATEIEN UEBERPRUEFEN", "100");
			// Reopening reads the stored value back into the same field, which must still show
			// "100".
			Einstellungen.getInstance(false);
			assertEquals("100", checkFaxFiles.getText());
		} finally {
			connector.executeCommand("EVA", "S ^EVAFAX(\"EINSTELLUNGEN\",\"FAX RECORDTG\")=\"J;FAX\"");
		}
	}

	@Test
	void aDeletedFaxStaysOutOfTheTableAndOutOfTheTabCounts() throws Exception {
		// Three jobs are created, and each is moved from "NEU" to "SENDING": M copies the subtree
		// and K removes the original.
		String[] ids = new String[3];
		for (int i = 0; i < ids.length; i++) {
			assertTrue(Helpers.sendeFax("DR", "Dr. Hausmann", "0123456780", "300", "EVA", 1L, "Liste", pdf(), false, FaxCreationMethod.MANUAL_DIALOG));
			ids[i] = connector.executeCommand("EVA", "W ^EVAFAX(\"COUNTER\")");
			// the box has taken the job
			connector.executeCommand("EVA", "M ^EVAFAX(\"SENDING\"," + ids[i] + ")=^EVAFAX(\"NEU\"," + ids[i] + ") K ^EVAFAX(\"NEU\"," + ids[i] + ")");
		}
		// a failed fax the user deleted before, still reported by the box
		String deletedFailed = "999999";
		EvaFaxPanel panel = EvaFaxPanel.getInstance();
		FaxPanel ausgehend = panel.getAktivesFaxPanel();
		JTable table = ausgehend.getTable();
		JTabbedPane tabs = all(panel, JTabbedPane.class).get(0);
		// The id is added to the static set of deleted failed faxes and removed again in finally,
		// so other tests see the set unchanged.
		EvaFaxPanel.getDeletedFailedFaxes().add(deletedFailed);
		try {
			// The refresh gets three waiting rows and the failed one. The table shows only the
			// three jobs, newest first.
			SwingUtilities.invokeAndWait(() -> panel.aktualisiereDaten(boxRows(ids, deletedFailed)));
			assertEquals(Arrays.asList(ids[2], ids[1], ids[0]), tableIds(table));

			// the user deletes the middle fax; the box still reports it at the next refresh
			SwingUtilities.invokeAndWait(() -> {
				// Row 1 of the newest-first table is ids[1], the middle job.
				table.setRowSelectionInterval(1, 1);
				ausgehend.loescheFaxe(false);
			});
			// The same box rows come in again, and ids[1] must stay out of the table.
			SwingUtilities.invokeAndWait(() -> panel.aktualisiereDaten(boxRows(ids, deletedFailed)));
			assertEquals(Arrays.asList(ids[2], ids[0]), tableIds(table));

			// a status query of one fax recounts the tabs
			ArrayList<String[]> status = new ArrayList<>();
			status.add(new String[] { ids[2], "1", "P", "Wählt" });
			SwingUtilities.invokeAndWait(() -> panel.aktualisiereFaxjobs(status));
			// The outgoing tab counts the two remaining jobs. Neither the deleted job nor the
			// deleted failed one adds to any tab.
			assertEquals("[Ausgehend (2), Erfolgreich, Fehlgeschlagen]",
					IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).collect(Collectors.toList()).toString());
			assertEquals(Arrays.asList(ids[2], ids[0]), tableIds(table));
		} finally {
			EvaFaxPanel.getDeletedFailedFaxes().remove(deletedFailed);
		}
	}

	/** the box's answer to refresh-all: the three jobs waiting and the deleted failed one */
	private static ArrayList<String[]> boxRows(String[] ids, String failed) {
		// Each row holds the id, a number, a state letter and a text. Waiting jobs get "0" and
		// "P", and the failed one gets "1" and "F".
		ArrayList<String[]> rows = new ArrayList<>();
		for (String id : ids) {
			rows.add(new String[] { id, "0", "P", "Wartet" });
		}
		rows.add(new String[] { failed, "1", "F", "Faxnummer ungültig" });
		return rows;
	}

	private static List<String> tableIds(JTable table) {
		// Column 0 of the table holds the job id.
		return IntStream.range(0, table.getRowCount()).mapToObj(row -> table.getValueAt(row, 0).toString()).collect(Collectors.toList());
	}

	/** clicks Speichern and waits until the setting holds the value */
	private static void save(Einstellungen settings, String setting, String value) throws Exception {
		String stored = "W ^EVAFAX(\"EINSTELLUNGEN\",\"" + setting + "\")";
		// invokeLater is used so the test thread is not held while a modal dialog opened by the
		// click waits on the event thread to be closed.
		SwingUtilities.invokeLater(() -> find(settings, AbstractButton.class, b -> "Speichern".equals(b.getText())).doClick());
		// Polls at most 100 times, 100 ms apart, so it waits about 10 seconds for the stored value
		// to match.
		for (int t = 0; t < 100 && !connector.executeCommand("EVA", stored).equals(value); t++) {
			Thread.sleep(100);
		}
		// the note that the record settings are per UCI, or a refusal
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof OkDialog && w.isShowing()).forEach(w -> w.setVisible(false)));
		// If the wait ran out without a match, this assertion reports the value actually stored.
		assertEquals(value, connector.executeCommand("EVA", stored));
	}
}
