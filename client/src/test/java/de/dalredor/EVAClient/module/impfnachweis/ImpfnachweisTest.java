/*
 * Exercises the Impfnachweis plug-in's storage, listing, record filing, certificate, billing and
 * parameter routines against a local EVAServer for UCI "EVA" and patient 2. A proxy client answers
 * a fixed set of methods and collects every command array passed to executeInTerminal in terminal.
 * It returns false for any other boolean method and null for the rest. plugin.init runs once in
 * start. Tests then call InaMainPanel's static methods, run M code through m and read a patient's
 * record back through akte. The server data is shared by all tests, and the recovery and
 * never-saved-parameter tests put back what they change in finally.
 */
package de.dalredor.EVAClient.module.impfnachweis;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.impfnachweis.backend.CertificateHandler;
import de.dalredor.EVAClient.module.impfnachweis.data.Impfcharge;
import de.dalredor.EVAClient.module.impfnachweis.data.Recovery;
import de.dalredor.EVAClient.module.impfnachweis.data.Vaccination;
import de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel;
import de.dalredor.EVAClient.module.impfnachweis.gui.SimpleVaccinationEntryEditor;
import de.dalredor.EVAClient.module.impfnachweis.table.InaTableModel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * The Impfnachweis plug-in's jobs through its own classes against the server stand-in (routines INA, TIINA, RLV2; seed ina.zwr).
 */
class ImpfnachweisTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	/** the host program's commands the plug-in typed into the terminal */
	private static final List<String> terminal = new ArrayList<>();
	/**
	 * One instance for the whole class; the title test depends on the title set during this first
	 * init.
	 */
	private static final Impfnachweis plugin = new Impfnachweis();

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(ImpfnachweisTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 2L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				case "getDokumentationsKuerzel": return "AB";
				// args[0] is a boolean flag; true asks for the title that includes the patient.
				case "getTitleString": return (boolean) args[0] ? "Impfnachweis - Patient 2" : "Impfnachweis";
				// Only args[2], the command array, is recorded; the other arguments are ignored.
				case "executeInTerminal": terminal.addAll(Arrays.asList((String[]) args[2])); return null;
				// Returning Boolean.FALSE for boolean methods avoids the NullPointerException a
				// null would cause on unboxing.
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		plugin.init(client, connector, Logger.getLogger("test"), "");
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
	 * Runs one line of M code for UCI "EVA" and returns whatever it writes.
	 */
	private static String m(String code) throws Exception {
		return connector.executeCommand("EVA", code);
	}

	private static String akte(long pnr) throws Exception {
		// Walks every date X and entry Y under the patient's TG node in order and writes each
		// entry on its own line. ^(Y) is a naked reference to the node last addressed in the loop.
		return m("S X=\"\" F  S X=$O(^SD(" + pnr + ",\"TG\",X)) Q:X=\"\"  S Y=\"\" F  S Y=$O(^SD(" + pnr + ",\"TG\",X,Y)) Q:Y=\"\"  W ^(Y),!");
	}

	/**
	 * Builds a vaccination for patient 2 with fixed product, date, batch and Ziffer, out of 2
	 * doses; only the index and the dose number vary.
	 */
	private static Vaccination impfung(int index, int dosis) {
		return new Vaccination(2, index, "Biontech Manufacturing GmbH", "Comirnaty", dosis, 2, new GregorianCalendar(2023, Calendar.MARCH, 6),
				"gut vertragen", "1: KR", "allgemein", "88331A", "FK1234", "U11.9", 0, null, "", 1, "", 0);
	}

	@Test
	void titleOfTheFirstInitNamesThePatient() {
		assertEquals("Impfnachweis - Patient 2", plugin.getTitle());
	}

	@Test
	void vaccinationIsStoredListedAndFiled() throws Exception {
		assertEquals("SUCCESS", InaMainPanel.insertVaccinationData(impfung(1, 1), "1", "840539006"));
		assertTrue(InaMainPanel.setFallakteneintragImpfung(2, 1));

		// The model lists patient 2's vaccinations. Column 4 holds the product and column 2 the
		// date as a Calendar.
		InaTableModel model = InaMainPanel.createVaccinationTableModel();
		assertEquals(1, InaMainPanel.getLastVaccinationIndex());
		assertEquals("Comirnaty", model.getValueAt(0, 4));
		assertEquals(2023, ((Calendar) model.getValueAt(0, 2)).get(Calendar.YEAR));
		assertTrue(akte(2).contains("Impfung vom 06.03.2023: Comirnaty (Biontech Manufacturing GmbH), Dosis 1/2, Charge FK1234"), akte(2));
	}

	@Test
	void recoveryIsStoredAndListed() throws Exception {
		// The recovery belongs to patient 3 with index 1. The stored dateFrom comes from the
		// second calendar, written as yyyy-MM-dd.
		Recovery genesen = new Recovery(3, 1, new GregorianCalendar(2023, Calendar.JANUARY, 2), new GregorianCalendar(2023, Calendar.JANUARY, 30),
				new GregorianCalendar(2023, Calendar.JUNE, 30), "", 0, null, "", "", "");
		assertEquals("SUCCESS", InaMainPanel.insertRecoveryData(genesen, "840539006"));
		assertEquals("2023-01-30", m("W ^INA(\"recov\",3,1,\"dateFrom\")"));
		// The table model and the list read the patient from the static Impfnachweis.patientID, so
		// it is set to 3 for these reads and restored afterwards.
		long patient = Impfnachweis.patientID;
		try {
			Impfnachweis.patientID = 3;
			assertEquals(1, InaMainPanel.createRecoveryTableModel().getRowCount());
			assertEquals(1, InaMainPanel.getListRecoveries().get(0).getIndex());
		} finally {
			Impfnachweis.patientID = patient;
		}
	}

	@Test
	void batchIsStoredAndReadBack() throws Exception {
		// The count is taken before inserting, because the seed or earlier tests may already hold
		// batches.
		assertTrue(InaMainPanel.readImpfchargen());
		int anzahl = InaMainPanel.getListImpfchargen().size();
		Impfcharge charge = new Impfcharge(7, "Spikevax", "Spikevax Lieferung", "MX777", 20, new GregorianCalendar(2023, Calendar.APRIL, 1), "88332", "", "");
		assertEquals("SUCCESS", InaMainPanel.insertCharge(charge));
		assertTrue(InaMainPanel.readImpfchargen());
		assertEquals(anzahl + 1, InaMainPanel.getListImpfchargen().size());
		// The newly inserted batch is expected at the end of the list read back.
		Impfcharge gelesen = InaMainPanel.getListImpfchargen().get(InaMainPanel.getListImpfchargen().size() - 1);
		assertEquals("MX777", gelesen.getChargennummer());
		assertEquals("Spikevax", gelesen.getProduktname());
		assertEquals(1, gelesen.getStartdatum().get(Calendar.DAY_OF_MONTH));
	}

	@Test
	void certificateIsMadeFromTheEntryStoredAndShownFromTheDatabase() throws Exception {
		InaMainPanel.insertVaccinationData(impfung(2, 2), "1", "840539006");
		// The answer to a stored entry starts with "0>>>>".
		String antwort = m("W $$requestCertificate^TIINA(\"vacc\",2,2,123456700,\"300\")");
		assertTrue(antwort.startsWith("0>>>>"));
		// the client counts an answer of 2000 characters and more as a certificate
		assertTrue(antwort.length() >= 2000, String.valueOf(antwort.length()));

		// The PDF is built from the stored data alone. try-with-resources closes the document
		// after its text is extracted.
		File pdf = new CertificateHandler().generateCertificateFromDB("vacc", 2, 2, false);
		try (PDDocument document = Loader.loadPDF(pdf)) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Name: Müller, Erika"), text);
			assertTrue(text.contains("Impfstoff: Comirnaty"), text);
			assertTrue(text.contains("Dosis: 2 von 2"), text);
			// The certificate identifier carries the number passed as the fourth argument of the
			// request above.
			assertTrue(text.contains("URN:UVCI:01DE/123456700/"), text);
		}
		assertTrue(InaMainPanel.setFallakteneintrag("vacc", 2, 2));
		assertTrue(akte(2).contains("Impfzertifikat erstellt: Impfung vom 06.03.2023"));
	}

	@Test
	void certificateRequestWithoutEntryOrBsnrIsRefused() throws Exception {
		// Index 99 has no stored data, so the answer is -1 with a message.
		assertEquals("-1>>Zu diesem Eintrag sind keine Daten gespeichert.", m("W $$requestCertificate^TIINA(\"vacc\",2,99,123456700,\"300\")"));
		// A recovery entry is stored first, so the refusal below comes from the empty BSNR and not
		// from missing data.
		m("S ^INA(\"recov\",1,5,\"dateFrom\")=\"2023-01-30\"");
		assertEquals("-1>>Es ist keine BSNR hinterlegt.", m("W $$requestCertificate^TIINA(\"recov\",1,5,\"\",\"300\")"));
	}

	@Test
	void certificateRequestStaysBehindTheLicence() {
		assertFalse(Lizenzverwaltung.isLicenseActive(connector, "EVA", Lizenzverwaltung.License.INA, true, true));
	}

	@Test
	void krScheinIsAddedUpToEightScheine() throws Exception {
		// The node is killed first, so the first call returns 1.
		m("K ^SD(1.36)");
		assertEquals("1", m("W $$krScheinAnlegen^INA(1,\"AB\")"));
		assertTrue(m("W $$getScheine^RLV2(1)").startsWith("1$?KR$?$?AOK Musterland$?"));
		// Calls 2 to 8 return their own number. The ninth call still returns 9, yet the list below
		// keeps 8 entries.
		for (int i = 2; i <= 8; i++) {
			assertEquals(String.valueOf(i), m("W $$krScheinAnlegen^INA(1,\"AB\")"));
		}
		assertEquals("9", m("W $$krScheinAnlegen^INA(1,\"AB\")"));
		// The part of the answer before "$SPLIT?" holds the entries, separated by ';'.
		assertEquals(8, m("W $$getScheine^RLV2(1)").split("\\$SPLIT\\?")[0].split(";").length);
	}

	@Test
	void billingStoresTheCertificateDataAndTypesItsCommands() throws Exception {
		// what the billing dialog's Speichern does for a vaccination with a certificate
		Vaccination impfung = impfung(5, 1);
		InaMainPanel.insertVaccinationData(impfung, "1", "840539006");
		assertEquals("SUCCESS", InaMainPanel.insertZertData(2, 5, "vacc", "17.12.2026", "88351", "U11.9", "1: KR, AOK Musterland, 4/2026"));
		// $NA builds the node's name, and @V@(...) reads the three subnodes through indirection.
		assertEquals("88351|U11.9|17.12.2026", m("S V=$NA(^INA(\"vacc\",2,5)) W @V@(\"zifferZert\"),\"|\",@V@(\"diagnoseZert\"),\"|\",@V@(\"datumZert\")"));
		// The same values are set on the object in memory as well, since the method below receives
		// only this object.
		impfung.setDatumZert(new GregorianCalendar(2026, Calendar.DECEMBER, 17));
		impfung.setZifferZert("88351");
		impfung.setSchein("1: KR, AOK Musterland, 4/2026");
		impfung.setDiagnoseZert("U11.9");
		terminal.clear();
		// The method is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		Method ziffer = SimpleVaccinationEntryEditor.class.getDeclaredMethod("writeCertificateLeistungsziffer", Vaccination.class, boolean.class);
		ziffer.setAccessible(true);
		ziffer.invoke(null, impfung, false);
		// The commands are the ICD line with a short date and the diagnosis, the Q line with the
		// certificate Ziffer, and the INA line with patient, type and index.
		assertEquals(List.of("ICD 17.12.26-U11.9", "Q 17.12.26-=1-88351", "INA 2 vacc;;5"), terminal);
	}

	@Test
	void withoutConfirmationTheVaccinationIsBilledWithoutACertificateZiffer() throws Exception {
		Vaccination impfung = impfung(6, 1);
		// With an empty diagnosis, no ICD command is expected.
		impfung.setDiagnose("");
		terminal.clear();
		Method ziffer = SimpleVaccinationEntryEditor.class.getDeclaredMethod("writeVaccinationAndCertificateLeistungsziffer", Vaccination.class, boolean.class);
		ziffer.setAccessible(true);
		ziffer.invoke(null, impfung, false);
		// Only the vaccination Ziffer with its batch is typed, with no certificate Ziffer.
		assertEquals(List.of("Q 06.03.23-=1-88331A-(:Charge:FK1234)", "INA 2 vacc;;6"), terminal);
	}

	@Test
	void parametersNeverSavedReadAsOff() throws Exception {
		// ^INAPARAM is copied to ^XINAPARAM with M, then its "menu" subtree is removed so those
		// parameters appear never saved.
		m("K ^XINAPARAM M ^XINAPARAM=^INAPARAM K ^INAPARAM(\"menu\")");
		try {
			Method lesen = InaMainPanel.class.getDeclaredMethod("readParameters");
			lesen.setAccessible(true);
			// readParameters still succeeds without the subtree and leaves the billing
			// confirmation off.
			assertEquals(Boolean.TRUE, lesen.invoke(null));
			assertFalse(InaMainPanel.getConfAbrechnung());
		} finally {
			// Puts the backed-up parameters back and removes the copy.
			m("M ^INAPARAM=^XINAPARAM K ^XINAPARAM");
		}
	}

	@Test
	void parametersAreStoredUnderTheKeysTheStartReads() throws Exception {
		// The values are saved and then changed in memory, so only reading them back from the
		// database can restore them.
		InaMainPanel.setVorschlagZ02_GVacc(true);
		InaMainPanel.setConfAbrechnung(false);
		InaMainPanel.setNoteVaccination("LA");
		InaMainPanel.setNoteRecovery("");
		assertEquals("SUCCESS", InaMainPanel.insertParameters());
		InaMainPanel.setVorschlagZ02_GVacc(false);
		InaMainPanel.setConfAbrechnung(true);
		InaMainPanel.setNoteVaccination("");
		Method lesen = InaMainPanel.class.getDeclaredMethod("readParameters");
		lesen.setAccessible(true);
		assertEquals(Boolean.TRUE, lesen.invoke(null));
		assertTrue(InaMainPanel.isVorschlagZ02_GVacc());
		assertFalse(InaMainPanel.getConfAbrechnung());
		assertEquals("LA", InaMainPanel.getNoteVaccination());
	}
}
