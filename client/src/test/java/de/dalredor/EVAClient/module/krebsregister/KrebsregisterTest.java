/*
 * Exercises the Krebsregister repositories, the XML export, the deadline helper and the report
 * dialogs against a local EVAServer with seeded data, all through one shared EVAConnector. The
 * setup starts the server, connects, and builds an EVAClientInterface as a dynamic proxy that
 * answers only the few getters the module calls. Each repository singleton must have that client
 * registered before any test queries it. Reports are written directly as KRMDATA globals by
 * storeReport, then read back through the repositories, through M commands or through the Swing
 * forms. GUI tests are skipped when headless; they drive dialogs on the event thread while the
 * test thread polls for windows.
 */
package de.dalredor.EVAClient.module.krebsregister;

import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.BestrahlungDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.FernmetastasenDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.GenetikDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.ReportDataForm;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.persistence.CancerRegistryDataRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseInfo;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.PossibleDataRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.KRMDataProfile;
import de.dalredor.EVAClient.module.krebsregister.utility.MeldefristHelper;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.krebsregister.utility.XMLValidation;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.evaserver.EVAServer;

/**
 * The Krebsregister jobs against the server stand-in (GT.M with the KRMDATA and OBDSXML stand-ins
 * and the seed data/krebsregister.zwr).
 */
class KrebsregisterTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		// The first port is kept because the connector connects to it; the other two only go to
		// the server.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The path is read once, so the proxy can answer both evaext getters without a server call
		// each time.
		String evaext = connector.getPathToEvaextOnServer();
		// Any method missing from the switch returns null, so a module method with a primitive
		// return type that is not listed here would fail on unboxing.
		client = (EVAClientInterface) Proxy.newProxyInstance(KrebsregisterTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getDokumentationsKuerzel": return "DR";
				case "getPathToEvaextEio": return evaext;
				case "getPathToEvaext": return evaext;
				case "getFontSizeFactor": return 1f;
				default: return null;
			}
		});
		// as Krebsregister.init registers the client
		DiagnoseRepository.getInstance().registerEvaClient(client);
		PossibleDataRepository.getInstance().registerEvaClient(client);
		CancerRegistryDataRepository.getInstance().registerEvaClient(client);
		MeldefristHelper.getInstance().registerEvaClient(client);
		TILog.getInstance().registerEvaClient(client);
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

	/** a tumour and a report stored as CancerDataPanel and ReportDataForm store them */
	private static void storeReport(long patient, String nr, String tumorID, String meldungID, String diagnose) throws Exception {
		// Writes two subtrees that share nr and TumorID: ^KRMDATA("Tumor",patient,nr) with the
		// tumour fields and ^KRMDATA("KRM",patient,nr,"Meldung") with the report fields. The two
		// store the diagnosis date in different formats, year-first and day-first. Tests use a
		// distinct nr per patient, so reports stored on the shared server do not overwrite each
		// other.
		Globals tumor = new Globals("KRMDATA", new String[] { "Tumor", String.valueOf(patient), nr });
		tumor.addGlobal("TumorID").setValue(tumorID);
		tumor.addGlobal("Diagnose").setValue(diagnose);
		tumor.addGlobal("Diagnosedatum").setValue("2026-07-21");
		tumor.addGlobal("Seitenlokalisation").setValue("L");
		connector.setGlobals("EVA", tumor);
		Globals meldung = new Globals("KRMDATA", new String[] { "KRM", String.valueOf(patient), nr, "Meldung" });
		meldung.addGlobal("MeldungID").setValue(meldungID);
		meldung.addGlobal("TumorID").setValue(tumorID);
		meldung.addGlobal("Diagnose").setValue(diagnose);
		meldung.addGlobal("Diagnosedatum").setValue("21.07.2026");
		meldung.addGlobal("Diagnosedatum Genauigkeit").setValue("E");
		meldung.addGlobal("Seitenlokalisation").setValue("L");
		meldung.addGlobal("Meldebegruendung").setValue("I");
		meldung.addGlobal("Meldungstyp").setValue("D");
		meldung.addGlobal("MelderID").setValue("M1001");
		meldung.addGlobal("AbsenderID").setValue("A1001");
		connector.setGlobals("EVA", meldung);
	}

	@Test
	void diagnosesOfAPatientAreItsCAndDCodes() {
		// The seed gives patient 1 a single diagnosis, which carries both its ICD code and its
		// side.
		List<DiagnoseInfo> list = DiagnoseRepository.getInstance().fillDiagnose(1L);
		assertEquals(1, list.size());
		assertEquals("C50.9", list.get(0).getIcd());
		assertEquals("L", list.get(0).getLocalisation());
		// Patient 2 has two entries. The second is a D code with a trailing star and is flagged
		// optional. getDiagnosedatum looks up the date for C18 within that list.
		List<DiagnoseInfo> optional = DiagnoseRepository.getInstance().fillDiagnose(2L);
		assertEquals("D12.5*", optional.get(1).getIcd());
		assertTrue(optional.get(1).isOptional());
		assertEquals("21.07.2026", DiagnoseRepository.getInstance().getDiagnosedatum(optional, "C18"));
	}

	@Test
	void aReportedDiagnosisIsNoLongerPossible() throws Exception {
		// The seed gives patient 2 two possible diagnoses. Storing a report with C18.7 removes
		// that one and leaves the D12.5 token, which begins with the code, the $& separator and
		// its date.
		assertEquals(2, PossibleDataRepository.getInstance().getPossibleDataPatient(2L).length);
		storeReport(2, "1", "T-2", "M-2", "C18.7");
		String[] possible = PossibleDataRepository.getInstance().getPossibleDataPatient(2L);
		assertEquals(1, possible.length);
		assertTrue(possible[0].startsWith("D12.5$&21.07.2026"));
	}

	@Test
	void createdReportsAreListedFoundAndDeleted() throws Exception {
		storeReport(3, "1", "T-3", "M-3", "C50.9");
		// Overview tokens are fields joined by $&; a tumour row holds number, code, side, date and
		// TumorID in that order.
		String[] tumors = CancerRegistryDataRepository.getInstance().getCancerRegistryOverviewTokens(3L);
		assertArrayEquals(new String[] { "1", "C50.9", "L", "2026-07-21", "T-3" }, tumors[0].split("\\$\\&"));
		String[] reports = CancerRegistryDataRepository.getInstance().getCancerRegistryDataOverviewTokens("T-3", 3L);
		// Only the field count of a report row is checked: 11.
		assertEquals(11, reports[0].split("\\$\\&").length);
		// Looking up MeldungID M-3 for patient 3 yields two fields, both "1" here.
		assertArrayEquals(new String[] { "1", "1" }, CancerRegistryDataRepository.getInstance().getCancerRegistryDataForID("M-3", 3L));
		// delete returns true only when it removed something, so a second call on the same number
		// returns false.
		assertTrue(CancerRegistryDataRepository.getInstance().delete("1", 3L));
		assertFalse(CancerRegistryDataRepository.getInstance().delete("1", 3L));
	}

	@Test
	void exportWritesASchemaValidFileAndMarksTheReportSent() throws Exception {
		// Report number 5 keeps this export apart from the other reports the tests store for
		// patient 1.
		storeReport(1, "5", "T-1", "M-1", "C50.9");
		// the steps of CancerRegistryExport.send
		String path = connector.executeCommand("EVA", "W $$createBaseDir^OBDSXML()");
		String id = "KRM" + connector.executeCommand("EVA", "W $$GETID^UTIL2()");
		// Queues report M-1 under the run id, sender A1001 and patient 1; XML then builds the file
		// from that queue and returns its server path.
		connector.executeCommand("EVA", "S ^K200(\"" + id + "\",\"A1001\",1,\"M-1\")=\"\"");
		String file = connector.executeCommand("EVA", "W $$XML^OBDSXML(\"" + id + "\",\"" + path + "\")");
		// Server paths start with /evaext. Replacing that prefix with the client's evaext path
		// lets the test open the schema and the generated file locally.
		String xsd = "/evaext/PROG/OBDS/xsd/oBDS_v3.0.5.xsd".replaceFirst("/evaext", client.getPathToEvaextEio());
		assertEquals(List.of(), XMLValidation.validateXMLSchema(xsd, file.replaceFirst("/evaext", client.getPathToEvaextEio())));

		// Overwriting the diagnosis with plain text must make the regenerated file invalid, and
		// the first schema error must name that text.
		connector.executeCommand("EVA", "S ^KRMDATA(\"KRM\",1,5,\"Meldung\",\"Diagnose\")=\"Mamma\"");
		file = connector.executeCommand("EVA", "W $$XML^OBDSXML(\"" + id + "\",\"" + path + "\")");
		List<SAXParseException> errors = XMLValidation.validateXMLSchema(xsd, file.replaceFirst("/evaext", client.getPathToEvaextEio()));
		assertFalse(errors.isEmpty());
		assertTrue(errors.get(0).getMessage().contains("Mamma"));

		// setSentDate marks M-1 as sent by DR.
		connector.executeCommand("EVA", "D setSentDate^KRMDATA(1,\"M-1\",\"DR\")");
		Calendar now = Calendar.getInstance();
		// The sent overview is keyed by year and quarter; Calendar.MONTH counts from 0, so August
		// gives 7 / 3 + 1 = 3, and the key is the year followed by 3.
		String quarter = now.get(Calendar.YEAR) + String.valueOf(now.get(Calendar.MONTH) / 3 + 1);
		String[] sent = PossibleDataRepository.getInstance().getSentDataOverviewTokens(quarter, "");
		assertEquals(13, sent[0].split("\\$\\&").length);
		// Field index 10 of the 13 in the sent row must be today's date, day first.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(now.getTime()), sent[0].split("\\$\\&")[10]);
	}

	/** CancerRegistryExport.send as "Senden" runs it: with the file explorer not started, ^K200 still loses the run's entries */
	@Test
	void sendingLeavesNoEntriesInK200() throws Exception {
		// send opens dialogs, so the test needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		storeReport(1, "6", "T-6", "M-6", "C50.9");
		// The export class, its nested Entry, its constructor and send are reached by reflection
		// and made accessible before use.
		Class<?> export = Class.forName("de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.CancerRegistryExport");
		Constructor<?> entry = Class.forName(export.getName() + "$Entry").getDeclaredConstructor(String.class, Long.class, String.class);
		Constructor<?> create = export.getDeclaredConstructor(EVAClientInterface.class);
		Method send = export.getDeclaredMethod("send", List.class, boolean.class);
		entry.setAccessible(true);
		create.setAccessible(true);
		send.setAccessible(true);
		Object exporter = create.newInstance(client);
		List<Object> entries = List.of(entry.newInstance("A1001", 1L, "M-6"));
		CompletableFuture<Object> sent = new CompletableFuture<>();
		// send runs on the event thread. Its result, or a reflection failure, completes the future
		// that the test thread waits on once the dialog is closed.
		SwingUtilities.invokeLater(() -> {
			try {
				sent.complete(send.invoke(exporter, entries, false));
			} catch (ReflectiveOperationException ex) {
				sent.completeExceptionally(ex);
			}
		});
		// Polls up to 200 times at 50 ms, about 10 seconds, for a showing dialog with the
		// validation title. If none appears, valid stays null and the method reference below fails
		// with a NullPointerException.
		JDialog valid = null;
		for (int i = 0; i < 200 && valid == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog dialog && dialog.isShowing() && "Krebregistermeldungen valide".equals(dialog.getTitle())) {
					valid = dialog;
				}
			}
		}
		// send is expected to finish once the dialog is disposed; get waits for it at most 10
		// seconds.
		SwingUtilities.invokeAndWait(valid::dispose);
		sent.get(10, TimeUnit.SECONDS);
		// The M loop walks every run id in ^K200 with $O and ORs together whether any of them
		// holds the entry for M-6. It writes 0 only when none does.
		assertEquals("0", connector.executeCommand("EVA", "S K=\"\",F=0 F  S K=$O(^K200(K)) S:K'=\"\" F=F!$D(^K200(K,\"A1001\",1,\"M-6\")) I K=\"\" W F Q"));
	}

	/** a saved report reads back as the form parses it (Sidebar.getMeldung, ReportDataForm.addGenetic/addRadioTherapy) */
	@Test
	void aSavedReportReadsBackInTheFormsOrder() throws Exception {
		// Writes genetics entry 1 and radiotherapy entry 1 under report 1 of patient 4, plus a
		// percentage under Leistungszustand, then reads each back through getMeldung.
		Globals genetik = new Globals("KRMDATA", new String[] { "KRM", "4", "1", "Genetik", "1" });
		genetik.addGlobal("Datum").setValue("2026-11-01");
		genetik.addGlobal("Genauigkeit").setValue("E");
		genetik.addGlobal("Auspraegung").setValue("M");
		genetik.addGlobal("Sonstige Auspraegung").setValue("");
		genetik.addGlobal("Bezeichnung").setValue("BRCA1");
		connector.setGlobals("EVA", genetik);
		Globals st = new Globals("KRMDATA", new String[] { "KRM", "4", "1", "ST", "Bestrahlung", "1" });
		st.addGlobal("Zielgebiet").setValue("1.1");
		st.addGlobal("Seite Zielgebiet").setValue("L");
		connector.setGlobals("EVA", st);
		connector.executeCommand("EVA", "S ^KRMDATA(\"KRM\",4,1,\"Leistungszustand\",\"percentage\")=\"80%\"");

		String entry = connector.executeCommand("EVA", "W $$getMeldung^KRMDATA(4,1,\"Genetik\")");
		// Repeats the form's parsing: a leading "1||" index, || turned into $&, each "Name:" label
		// stripped, and a trailing space. The space keeps the final empty field, because split
		// drops trailing empty strings. Index, five values and that blank give 7 fields.
		String[] fields = ("1||" + entry + " ").replace("||", "$&").replaceAll("[A-Za-z ]+:", "").split("\\$\\&");
		assertEquals(7, fields.length);
		GeneticModel model = new GeneticModel(fields);
		assertEquals("M", model.getAuspraegung());
		assertEquals("BRCA1", model.getBezeichnung());
		assertEquals("2026-11-01", model.getDatum());
		assertEquals("E", model.getGenauigkeit());
		String bestrahlung = connector.executeCommand("EVA", "W $$getMeldung^KRMDATA(4,1,\"ST\")");
		// The field stored as Seite Zielgebiet comes back labelled Seite.
		assertTrue(bestrahlung.contains("||Seite:L||"), bestrahlung);
		// A single value node comes back as its plain value, without a label or separator.
		assertEquals("80%", connector.executeCommand("EVA", "W $$getMeldung^KRMDATA(4,1,\"Leistungszustand\")"));
	}

	@Test
	void reporterProfilesAndDeadlines() throws Exception {
		// The seed has exactly one reporter profile, with ID 1.
		List<KRMDataProfile> profiles = MeldefristHelper.getInstance().getKRMDataProfiles();
		assertEquals(1, profiles.size());
		assertEquals("1", profiles.get(0).getID());
		Calendar due = Calendar.getInstance();
		// Code 99 yields a deadline 8 * 7 = 56 days from today in day-first format, while code 00
		// yields an empty string.
		due.add(Calendar.DATE, 8 * 7);
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(due.getTime()), MeldefristHelper.getInstance().calcMeldefrist("99"));
		assertEquals("", MeldefristHelper.getInstance().calcMeldefrist("00"));
	}

	/** shows a detail dialog as ReportDataForm does (modal, on the event thread); its answer comes in answer */
	private static <T extends JDialog> T open(Class<T> type, CompletableFuture<String> answer, Supplier<String> show) throws Exception {
		// show runs on the event thread and blocks there until the dialog closes. The test thread
		// therefore polls every 100 ms, up to about 10 seconds, for a visible window of the type,
		// and returns null if none shows.
		SwingUtilities.invokeLater(() -> answer.complete(show.get()));
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isVisible()) {
					return type.cast(w);
				}
			}
		}
		return null;
	}

	private static void save(JDialog dialog) throws Exception {
		// invokeAndWait returns only after the click on the Speichern button has been handled.
		SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), AbstractButton.class, b -> "Speichern".equals(b.getText())).doClick());
	}

	@Test
	void aGeneticCodeAloneIsSavedAndClosingTheDialogLaterGivesNothing() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CompletableFuture<String> saved = new CompletableFuture<>();
		GenetikDialog dialog = open(GenetikDialog.class, saved, () -> GenetikDialog.getInstance(client).showDialog("", ""));
		// The combo box is found by its 6 items; index 1 is saved as Auspraegung M. Genauigkeit E
		// appears in the result although the test never sets it.
		SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JComboBox.class, c -> c.getItemCount() == 6).setSelectedIndex(1));
		save(dialog);
		assertEquals("Auspraegung:M||Bezeichnung:||Datum:||Genauigkeit:E||Sonstige Auspraegung:||", saved.get(10, TimeUnit.SECONDS));

		CompletableFuture<String> closed = new CompletableFuture<>();
		// The closing event goes to the window found by the first open, so this relies on
		// getInstance showing that same dialog again; closing instead of saving must return an
		// empty string.
		open(GenetikDialog.class, closed, () -> GenetikDialog.getInstance(client).showDialog("", ""));
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertEquals("", closed.get(10, TimeUnit.SECONDS));
	}

	/** a distant metastasis saved from its dialog opens again with its location and saves back unchanged */
	@Test
	void aSavedDistantMetastasisOpensAgainWithItsLocation() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CompletableFuture<String> saved = new CompletableFuture<>();
		FernmetastasenDialog dialog = open(FernmetastasenDialog.class, saved, () -> FernmetastasenDialog.getInstance(client).showDialog("", ""));
		// The combo box with 13 items holds the locations; index 3 is chosen.
		SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JComboBox.class, c -> c.getItemCount() == 13).setSelectedIndex(3));
		save(dialog);
		CompletableFuture<String> again = new CompletableFuture<>();
		// saved.join() waits for the first save's text, which is passed back into showDialog;
		// saving it again unchanged must give the same text.
		save(open(FernmetastasenDialog.class, again, () -> FernmetastasenDialog.getInstance(client).showDialog(saved.join(), "||")));
		assertEquals(saved.get(10, TimeUnit.SECONDS), again.get(10, TimeUnit.SECONDS));
	}

	/** a stored metabolic radiotherapy to the larynx, edited as ReportDataForm does, saves back as it was */
	@Test
	void aStoredRadiotherapySavesBackUnchanged() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Every field, empty or not, appears in the order the dialog writes them, each closed by
		// ||. The whole string is compared, so field order and empty fields count.
		String stored = "Beginn:01.03.2026||Ende:||Applikationsart:Metabolisch||Zielgebiet:2.10||Zielgebiet Version:2021||Seite:||"
				+ "Strahlenart:Lu-177||Gesamtdosis:7.4||Gesamtdosis Einheit:MBq||Einzeldosis:||Einzeldosis Einheit:kBq||Boost:||"
				+ "Stereotaktisch:||Atemgetriggert:||Radiochemo:||Interstitiell endokavitaer:||Rate Type:||Metabolisch Typ:PSMA||";
		CompletableFuture<String> saved = new CompletableFuture<>();
		save(open(BestrahlungDialog.class, saved, () -> BestrahlungDialog.getInstance(client).showDialog(stored, "||")));
		assertEquals(stored, saved.get(10, TimeUnit.SECONDS));
	}

	/** a stored report with the a symbol ticked in cTNM and pTNM (list layout) saves both back ticked */
	@Test
	void theASymbolsOfAnOpenedReportAreSavedBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		storeReport(1, "8", "T-8", "M-8", "C50.9");
		// The form reads profile data, which is injected through a static call from the seeded
		// profile before the form is built.
		Profile.injectDataFromMumpsConstructor(MeldefristHelper.getInstance().getKRMDataProfiles().get(0));
		HashMap<String, String> stored = new HashMap<>();
		// In these stored values the fields are separated by $&, not ||.
		stored.put("cTNM", "Datum:2026-07-21$&aSymbol:X$&");
		stored.put("pTNM", "Datum:2026-07-22$&aSymbol:X$&");
		CompletableFuture<ReportDataForm> form = new CompletableFuture<>();
		// The form is built and saved on the event thread. The M read then joins both aSymbol
		// nodes of report 8 with |.
		SwingUtilities.invokeAndWait(() -> form.complete(new ReportDataForm(client, null, null, "Diagnose", stored, "T-8", 1L)));
		SwingUtilities.invokeAndWait(() -> form.join().save("M-8", "8"));
		assertEquals("X|X", connector.executeCommand("EVA", "W ^KRMDATA(\"KRM\",1,8,\"cTNM\",\"aSymbol\"),\"|\",^KRMDATA(\"KRM\",1,8,\"pTNM\",\"aSymbol\")"));
	}

	/** a stored report with the m symbol in cTNM and pTNM (list layout) opens and saves both back */
	@Test
	void theMSymbolsOfAnOpenedReportAreSavedBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		storeReport(1, "10", "T-10", "M-10", "C50.9");
		Profile.injectDataFromMumpsConstructor(MeldefristHelper.getInstance().getKRMDataProfiles().get(0));
		HashMap<String, String> stored = new HashMap<>();
		stored.put("cTNM", "Datum:2026-07-21$&mSymbol:m$&");
		stored.put("pTNM", "Datum:2026-07-22$&mSymbol:m$&");
		CompletableFuture<ReportDataForm> form = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> form.complete(new ReportDataForm(client, null, null, "Diagnose", stored, "T-10", 1L)));
		SwingUtilities.invokeAndWait(() -> form.join().save("M-10", "10"));
		// $G gives an empty string for an absent node, so a symbol that was not saved shows as an
		// empty side rather than an M error.
		assertEquals("m|m", connector.executeCommand("EVA", "W $G(^KRMDATA(\"KRM\",1,10,\"cTNM\",\"mSymbol\")),\"|\",$G(^KRMDATA(\"KRM\",1,10,\"pTNM\",\"mSymbol\"))"));
	}

	/** the previous tumour diseases of a saved Diagnose report read back as the form wrote them */
	@Test
	void thePreviousTumourDiseasesOfAReportAreSaved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		storeReport(1, "11", "T-11", "M-11", "C50.9");
		Profile.injectDataFromMumpsConstructor(MeldefristHelper.getInstance().getKRMDataProfiles().get(0));
		HashMap<String, String> stored = new HashMap<>();
		stored.put("fruehere Tumorerkrankungen", "Bezeichnung:Melanom||Datum:2015||ICD-Code:C43.5||");
		CompletableFuture<ReportDataForm> form = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> form.complete(new ReportDataForm(client, null, null, "Diagnose", stored, "T-11", 1L)));
		SwingUtilities.invokeAndWait(() -> form.join().save("M-11", "11"));
		// The text must come back exactly as stored once the form has saved report 11.
		assertEquals(stored.get("fruehere Tumorerkrankungen"), connector.executeCommand("EVA", "W $$getMeldung^KRMDATA(1,11,\"fruehere Tumorerkrankungen\")"));
	}

	/** a report form opens when no reporter profile was chosen (ProfilePanel's "Kein Profil") */
	@Test
	void aReportOpensWithoutAProfile() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// clearData leaves no profile chosen; the test passes if building the form throws nothing.
		Profile.clearData();
		SwingUtilities.invokeAndWait(() -> new ReportDataForm(client, null, null, "Diagnose", new HashMap<>(), "T-12", 1L));
	}

	/** an opened report whose diagnosis has further classifications shows their tab, as a new one does */
	@Test
	void anOpenedReportShowsTheFurtherClassificationsTab() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The CSV goes into obds/input under the server's evaext path. Its single row gives
		// Diagnose reports for C50 a Nottingham grade, which the form must show as a tab.
		Path input = Files.createDirectories(Path.of(connector.getPathToEvaextOnServer(), "obds", "input"));
		Files.writeString(input.resolve("WeitereKlassifikationen.csv"), "Meldeanlass;ICD;Klassifikation;Wert;Beschreibung\nDiagnose;C50;Nottingham;I;Grad I\n");
		storeReport(1, "7", "T-7", "M-7", "C50.9");
		Profile.injectDataFromMumpsConstructor(MeldefristHelper.getInstance().getKRMDataProfiles().get(0));
		HashMap<String, String> stored = new HashMap<>();
		// The form sees diagnosis C50.9, while the CSV row is keyed by C50.
		stored.put("Meldung", "Diagnose:C50.9$&");
		CompletableFuture<ReportDataForm> form = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> form.complete(new ReportDataForm(client, null, null, "Diagnose", stored, "T-7", 1L)));
		// The predicate accepts any tabbed pane, so the check runs on the first one found in the
		// form.
		JTabbedPane tabs = find(form.get(), JTabbedPane.class, t -> true);
		assertTrue(tabs.indexOfTab("Weitere Klassifikationen") >= 0);
	}
}
