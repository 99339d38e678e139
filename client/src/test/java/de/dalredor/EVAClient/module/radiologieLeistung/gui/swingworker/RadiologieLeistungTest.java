/*
 * Runs the Radiologie-Leistung plug-in against a local EVAServer. Predefined and billed services
 * are written with RLV2 calls and read back through GetDataWorker's table model. The department
 * and device option pages are driven through their Swing components. The static patientID is what
 * the proxy's getPatientID returns, so table sets it before each worker run. The last test checks
 * KuerzelDocumentFilter on a plain text field and needs no server.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.swingworker;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.TableModel;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.Components;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.AbteilungenOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.GeraeteOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.util.KuerzelDocumentFilter;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * The Radiologie-Leistung jobs through the plug-in's table worker against the server stand-in
 * (seed radiologie.zwr: a billed CT of patient 1 on 26.11.2026, a predefined X-ray of patient 2).
 */
class RadiologieLeistungTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	/**
	 * Read by the proxy on every getPatientID call; table overwrites it before each worker run.
	 */
	private static long patientID;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(RadiologieLeistungTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				// Returns the field's value at the time of the call, not at proxy creation, so
				// table can switch patients.
				case "getPatientID": return patientID;
				case "getDokumentationsKuerzel": return "HH";
				case "getFontSizeFactor": return 1f;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The plug-in is initialised once with the proxy and connector before any page or worker
		// is used.
		new RadiologieLeistung().init(client, connector, Logger.getLogger("test"), "");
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

	private static TableModel table(long patient, String typ, String quarter) throws Exception {
		patientID = patient;
		// doInBackground is called directly on the test thread, so the model is complete when it
		// returns. "RL" lists predefined services and "KRL" billed ones; with an empty quarter no
		// quarter is given.
		return new GetDataWorker(typ, quarter).doInBackground();
	}

	@Test
	void predefinedServiceIsListedSavedAndDeleted() throws Exception {
		// Seeds the Schein labels the list shows in column 6, here UW.
		connector.executeCommand("EVA", "S ^SD(3.36,20264)=\"KR,UW\"");
		// as LeistungVordefinierenDialog sends it: patient, Schein 2 (the Überweisung, key 4), department, group, service, side, doctor, device, workplace, date, no index
		connector.executeCommand("EVA", "D LeistungVordefinieren^RLV2(\"3\",\"4\",\"RAD\",\"CT\",\"CTT\",\"links\",\"HH\",\"CT1\",\"300\",\"01.12.2026\",\"\")");
		TableModel model = table(3, "RL", "");
		// Patient 3 has only this predefined service, so it is row 0. Columns: 0 patient, 3
		// department, 4 running number, 5 date, 9 service code with its name.
		assertEquals(1, model.getRowCount());
		assertEquals(3, model.getValueAt(0, 0));
		assertEquals("RAD", model.getValueAt(0, 3));
		// the department's running number 1000 went up by one
		assertEquals("1001", model.getValueAt(0, 4));
		assertEquals("01.12.2026", model.getValueAt(0, 5));
		// the Schein shows its label and the referring doctor of the Überweisung (patient 3's family doctor ^UA(1)) from getScheine
		assertEquals("UW", model.getValueAt(0, 6));
		assertEquals("Dr. med. Hans Hausmann", model.getValueAt(0, 7));
		assertEquals("CTT (CT Thorax)", model.getValueAt(0, 9));
		// RLMaske saves the performed service on another day: the entry moves there
		connector.executeCommand("EVA", "D LeistungSpeichern^RLV2(3,\"01.12.2026\",\"02.12.2026\",1,\"10:15\",\"CT\",\"CTT\",\"links\",\"CT1\",\"PP\",\"\",\"HH\",\"\",\"KM1;80$&\",\"\",\"\",\"NZ;J$&\",\"SCAN;3$&\",\"\")");
		// The date column now shows the day the service was saved on.
		assertEquals("02.12.2026", table(3, "RL", "").getValueAt(0, 5));
		// Takes the NZ part of the saved record up to "$SPLIT?"; the "NZ;J" passed to
		// LeistungSpeichern comes back as "X".
		assertEquals("X", connector.executeCommand("EVA", "W $P($P($$GetRLData^RLV2(\"RL\",3,\"02.12.2026\",1),\"NZ$?\",2),\"$SPLIT?\")"));
		connector.executeCommand("EVA", "D LeistungLoeschen^RLV2(3,\"02.12.2026\",1)");
		// Deleting by patient, the new date and index 1 leaves patient 3 without rows.
		assertEquals(0, table(3, "RL", "").getRowCount());
	}

	@Test
	void billedServicesOfAQuarterAreListedWithoutPatientAndCorrected() throws Exception {
		// Patient 0 with a quarter key lists the billed services of every patient in that quarter;
		// the single row is patient 1's.
		TableModel model = table(0, "KRL", "20264");
		assertEquals(1, model.getRowCount());
		assertEquals(1, model.getValueAt(0, 0));
		assertEquals("26.11.2026", model.getValueAt(0, 5));
		// An earlier quarter key lists nothing.
		assertEquals(0, table(0, "KRL", "20263").getRowCount());
		// the predefined service of patient 2 is no billed one
		assertEquals(0, table(2, "KRL", "").getRowCount());
		// The correction keeps the date and index 1 and ends with text lines joined by "$&"; the
		// UNTER2 node of that record then holds the second line.
		connector.executeCommand("EVA", "D korrigierteLeistungSpeichern^RLV2(1,\"26.11.2026\",\"1\",\"CT\",\"CTT\",\"\",\"CT1\",\"PP\",\"\",\"SB\",\"\",\"\",\"\",\"\",\"\",\"\",\"Zeile1$&Zeile2\")");
		assertEquals("CTT (CT Thorax)", table(1, "KRL", "").getValueAt(0, 9));
		// CONV4^DATJUTIL turns the displayed date into the key under which ^RL stores the record.
		assertEquals("Zeile2", connector.executeCommand("EVA", "W ^RL(1,$$CONV4^DATJUTIL(\"26.11.2026\"),1,\"UNTER2\")"));
	}

	@Test
	void departmentWithoutTextGroupsIsSavedWithoutTheScanTicksOfTheOneBefore() throws Exception {
		// TS1 gets a SCANFORM value that ticks SCAN; TS2 has only a name, so switching to it must
		// clear the tick left from TS1.
		connector.executeCommand("EVA", "S ^RLPRM(\"A\",\"TS1\",\"BEZ\")=\"Eins\",^RLPRM(\"A\",\"TS1\",\"SCANFORM\")=\"SCAN;\",^RLPRM(\"A\",\"TS2\",\"BEZ\")=\"Zwei\"");
		AbteilungenOptionPage page = new AbteilungenOptionPage("Abteilungen", null);
		page.initialize();
		// The department box is whichever combo box on the page holds "TS1 (Eins)" among its
		// items.
		JComboBox<?> abteilungen = Components.find(page, JComboBox.class, box -> IntStream.range(0, box.getItemCount()).anyMatch(i -> "TS1 (Eins)".equals(box.getItemAt(i))));
		abteilungen.setSelectedItem("TS1 (Eins)");
		assertTrue(Components.find(page, JCheckBox.class, box -> "SCAN".equals(box.getName())).isSelected());
		// TS2 has no text groups, waiting room or Scans/Formate stored
		abteilungen.setSelectedItem("TS2 (Zwei)");
		assertFalse(Components.find(page, JCheckBox.class, box -> "SCAN".equals(box.getName())).isSelected());
		page.saveSettings();
		// Writes TS2's name, TG, TV and SCANFORM joined by "^" through the naked reference;
		// "Zwei^^^" means all three settings were saved empty.
		assertEquals("Zwei^^^", connector.executeCommand("EVA", "W ^RLPRM(\"A\",\"TS2\",\"BEZ\"),\"^\",^(\"TG\"),\"^\",^(\"TV\"),\"^\",^(\"SCANFORM\")"));
	}

	@Test
	void deviceCreatedAfterAnotherIsSavedWithoutItsWorkplaces() throws Exception {
		GeraeteOptionPage page = new GeraeteOptionPage("Geräte", null);
		page.initialize();
		JComboBox<?> geraete = Components.find(page, JComboBox.class, box -> IntStream.range(0, box.getItemCount()).anyMatch(i -> "CT1 (Computertomograph)".equals(box.getItemAt(i))));
		// CT1 shows its workplace 300, then the empty entry is chosen to create a new device
		geraete.setSelectedItem("CT1 (Computertomograph)");
		// Selecting the empty entry starts a new device; the first enabled text field found is
		// taken as its short name.
		geraete.setSelectedItem("");
		Components.find(page, JTextField.class, JTextField::isEnabled).setText("CT2");
		page.saveSettings();
		// CT2's BS node must be empty, so CT1's workplace 300 did not carry over.
		assertEquals("", connector.executeCommand("EVA", "W ^RLPRM(\"GER\",\"CT2\",\"BS\")"));
	}

	@Test
	void kuerzelAtItsLimitIsOvertypedThroughASelection() {
		JTextField kuerzel = new JTextField("1000");
		((AbstractDocument) kuerzel.getDocument()).setDocumentFilter(new KuerzelDocumentFilter(4, true));
		kuerzel.selectAll();
		// Replacing all four selected characters with four new ones keeps the length at the limit,
		// and the filter lets it through.
		kuerzel.replaceSelection("2000");
		assertEquals("2000", kuerzel.getText());
	}
}
