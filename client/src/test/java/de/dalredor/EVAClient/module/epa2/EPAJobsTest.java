/*
 * Starts an EVAServer and a TIDienst on one temporary directory, points the server's TI client
 * port setting at the TIDienst and builds a proxy EVAClientInterface, then runs the ePA plug-in's
 * static initialisation in the order the plug-in uses. The tests call TIUtils, the document
 * workers, the access protocol worker, table models and dialogs directly and check the result in
 * the ^EPA2 and ^EPA globals through the helper m. All tests share the static Constants filled at
 * start-up and the seeded record of KVNR A123456789; several tests that change settings, globals
 * or Constants put them back in finally blocks. Tests that open dialogs are skipped without a
 * display and answer those dialogs from helper threads.
 */
package de.dalredor.EVAClient.module.epa2;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.LinkedList;
import java.util.UUID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.Components;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.epa2.function.EPADocumentFunctions;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable.AccessProtocolTableModel;
import de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable.ArchiveDocumentsTableEntry;
import de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable.ArchiveDocumentsTableModel;
import de.dalredor.EVAClient.module.epa2.gui.dialog.FolderDialog;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.document.EPADocumentsDeleteWorker;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.document.EPADocumentsReclassificationWorker;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.LoadAccessProtocolEntriesWorker;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.DocumentManagement;
import de.dalredor.EVAClient.module.epa2.net.DocumentRepositoryProvideAndRegisterDocumentSetb;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.epa2.xml.extract.XMLExtractor;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.evaserver.EVAServer;
import de.dalredor.tidienst.TIDienst;

/**
 * The ePA plug-in's jobs through its own classes (TIUtils, the document workers, the access protocol),
 * set up as EPA.init and the EPAInitializer set them up, against the server and TI-Dienst stand-ins
 * (seeded record of patient 1, KVNR A123456789).
 */
class EPAJobsTest {

	private static final String KVNR = "A123456789";
	/**
	 * Entry UUID of the seeded document that several tests list, reclassify or copy.
	 */
	private static final String DOC1 = "urn:uuid:00000000-0000-4000-8000-000000000001";

	@TempDir
	static Path data;

	private static EVAServer server;
	private static TIDienst tiDienst;
	private static EVAConnector connector;
	private static EVAClientInterface client;
	/**
	 * Set by the test thread and read by the proxy on whatever thread the plug-in asks for its
	 * connector, hence volatile; while true, getEVAConnector throws.
	 */
	private static volatile boolean connectionLost;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		tiDienst = new TIDienst(data, 0, 0);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The client code reads the TIDienst's address from this setting, so it must be written
		// before any TI call below.
		connector.executeCommand("EVA", "S ^PRM(\"TI\",\"TICLIENT\",\"PORT\")=" + tiDienst.getPort());
		String evaext = data.resolve("evaext").toString();
		// Fixed answers: patient 1, EIO 300, abbreviation HH, one evaext path for both path
		// getters; getSwExecutorService hands out a new single-thread executor on every call and
		// getSettings an object without preferences named by its argument; unlisted methods return
		// null.
		client = (EVAClientInterface) Proxy.newProxyInstance(EPAJobsTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getLogger" -> Logger.getLogger("test");
					case "getEVAConnector" -> {
						if (connectionLost) {
							throw new IllegalStateException("Verbindung zum Server unterbrochen");
						}
						yield connector;
					}
					case "getUCI" -> "EVA";
					case "getEIO" -> 300;
					case "getPatientID" -> 1L;
					case "getPathToEvaextEio", "getPathToEvaext" -> evaext;
					case "getDokumentationsKuerzel" -> "HH";
					case "getSwExecutorService" -> Executors.newSingleThreadExecutor();
					case "isStartFromIde" -> false;
					case "getFontSizeFactor" -> 1f;
					case "getPlainMonospacedFont" -> new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12);
					case "getSettings" -> new ConfigurableObject((String) args[0]) {
						public java.util.prefs.Preferences getPrefs() { return null; }
						public String getIdentifier() { return (String) args[0]; }
						public void deleteConfig() { }
						public void readConfig() { }
						public void writeConfig() { }
						public boolean isSingleton() { return true; }
					};
					default -> null;
				});
		// as EPA.init and the EPAInitializer's first steps do
		assertTrue(Misc.loadSettings(client));
		Mapping2.initialize(client);
		TIUtils.initialize(client);
		AccessProtocol.initialize(client);
		XMLExtractor.init(client);
		Constants.aufrufkontext = TIUtils.determineAufrufkontext();
		assertTrue(Mapping2.loadCodeMapping());
		Constants.HOME_COMMUNITY_ID = (String) TIUtils.requestHomeCommunityID().getResult();
	}

	@AfterAll
	static void stop() throws Exception {
		if (tiDienst != null) {
			tiDienst.close();
		}
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Runs M code in UCI EVA and returns what it wrote, used both to seed globals and to read them
	 * back.
	 */
	private static String m(String code) throws Exception {
		return connector.executeCommand("EVA", code);
	}

	@SuppressWarnings("unchecked")
	private static EPA2Document document(String entryUUID) {
		Result result = TIUtils.getAllEPADocuments();
		assertTrue(result.isSuccess(), result.getErrorMessage());
		for (EPA2Document document : ((ImmutablePair<ArrayList<EPA2Document>, ArrayList<Folder>>) result.getResult()).getLeft()) {
			if (document.getEntryUUID().equals(entryUUID)) {
				return document;
			}
		}
		return null;
	}

	@Test
	void initialisationFindsContextHomeCommunityCardsAndAuthorization() {
		assertEquals("Mandant1", Constants.aufrufkontext.getMandant());
		assertEquals(KVNR, Constants.PATIENT_INSURANT_ID);
		assertEquals("urn:oid:1.2.276.0.76.3.1.999.1", Constants.HOME_COMMUNITY_ID);
		// The pattern match yields null instead of a ClassCastException when the result is not a
		// map, so a wrong type fails as a plain mismatch.
		assertEquals("EGK-1", TIUtils.getCardHandles(Constants.CardType.EGK).getResult() instanceof HashMap<?, ?> cards ? cards.get(KVNR) : null);
		assertEquals(LocalDate.of(2099, 12, 31), TIUtils.getAuthorizationState().getResult());
	}

	@Test
	void archiveJobsStayBehindTheRefusedArchiveLicence() {
		// upload from and filing to the EVA Archiv need EVA_ARCHIV; the licence routines refuse
		assertFalse(Constants.ARCHIVE_LICENSE_ACTIVE);
	}

	@Test
	void accountIsActivated() throws Exception {
		// Resets the status to NEW first, so the check proves this activation changed it whatever
		// ran before.
		m("S ^EPA2(\"account\",\"" + KVNR + "\",\"status\")=\"NEW\"");
		assertTrue(TIUtils.activateEPAAccount("EGK-1").isSuccess());
		assertEquals("ACTIVATED", m("W ^EPA2(\"account\",\"" + KVNR + "\",\"status\")"));
	}

	@Test
	void adHocAuthorizationIsStoredAndListed() throws Exception {
		assertTrue(TIUtils.requestFacilityAuthorization("EGK-1", "Praxis Musterarzt", "2031-03-31", "00", "").isSuccess());
		assertEquals("2031-03-31", m("W ^EPA2(\"authorization\",\"" + KVNR + "\")"));
		Result list = TIUtils.getAuthorizationList();
		assertTrue(list.isSuccess(), list.getErrorMessage());
		assertEquals(LocalDate.of(2031, 3, 31), ((HashMap<?, ?>) list.getResult()).get(KVNR));
		// Puts back the 2099-12-31 validity that the initialisation test expects.
		m("S ^EPA2(\"authorization\",\"" + KVNR + "\")=\"2099-12-31\"");
	}

	@Test
	void overviewListsTheRecordsDocumentsWithTheirCodes() {
		EPA2Document document = document(DOC1);
		assertNotNull(document);
		assertEquals("Arztbrief Kardiologie", document.getTitle());
		assertEquals("BEF", document.getClassCode().getCode());
		assertEquals("Arztpraxis", document.getHealthcareFacilityTypeCode().getDisplayName());
		assertEquals("Allgemeinmedizin", document.getPracticeSettingCode().getDisplayName());
	}

	@Test
	void reclassificationMarksTheDocumentInTheRecord() throws Exception {
		EPA2Document document = document(DOC1);
		EPADocumentsReclassificationWorker worker = new EPADocumentsReclassificationWorker(client, List.of(document), true);
		// run executes the worker's background work on this thread; get then rethrows any
		// exception it ended with.
		worker.run();
		worker.get();
		StringBuilder stored = new StringBuilder();
		// The record's XML is kept in numbered nodes 1, 2, …; they are joined until $D reports the
		// next node missing.
		for (int n = 1; !m("W $D(^EPA2(\"doc\",\"" + KVNR + "\",\"" + DOC1 + "\"," + n + "))").equals("0"); n++) {
			stored.append(m("W ^EPA2(\"doc\",\"" + KVNR + "\",\"" + DOC1 + "\"," + n + ")"));
		}
		// the TI-Dienst keeps the record's XML as UTF-8
		assertTrue(stored.toString().contains("nodeRepresentation=\"LE\u00c3\u0084\""), stored.toString());
		assertTrue(document(DOC1).getConfidentialityCodes().stream().anyMatch(code -> code.getCode().equals("LE\u00c4")));
	}

	@Test
	void downloadWritesTheDocumentForTheClient() throws Exception {
		// Seeds content for the second document's unique ID: a header of id and MIME type, then
		// base64 data in node 1.
		m("S ^EPA2(\"content\",\"" + KVNR + "\",\"1.2.276.0.76.3.1.999.10.2\")=\"urn:uuid:x^text/plain\",^(\"1.2.276.0.76.3.1.999.10.2\",1)=\"QmVmdW5k\"");
		EPA2Document document = document("urn:uuid:00000000-0000-4000-8000-000000000002");
		// The answer's fields are separated by char 0x1F; field 0 is the status word, field 1 a
		// path whose part after the first slash names the file in the download directory.
		String[] answer = TIUtils.downloadDocuments(new ArrayList<>(List.of(document))).split(String.valueOf((char) 0x1F));
		assertEquals("FILES", answer[0]);
		assertEquals("Befund", Files.readString(data.resolve("evaext/PROG/TICLIENT/download/epa").resolve(answer[1].split("/", 2)[1])));
	}

	@Test
	void deletionRemovesTheDocumentFromTheRecord() throws Exception {
		String entry = "urn:uuid:00000000-0000-4000-8000-000000000003";
		// Copies DOC1's first XML node under a new entry UUID and a different unique ID, so
		// deleting it cannot touch DOC1.
		String xml = m("W ^EPA2(\"doc\",\"" + KVNR + "\",\"" + DOC1 + "\",1)").replace(DOC1, entry).replace("999.10.1'", "999.10.3'");
		m("S ^EPA2(\"doc\",\"" + KVNR + "\",\"" + entry + "\",1)=\"" + xml + "\"");
		EPADocumentsDeleteWorker worker = new EPADocumentsDeleteWorker(client, List.of(document(entry)));
		worker.run();
		worker.get();
		// $D 0 means the whole subtree of the entry is gone, not only node 1.
		assertEquals("0", m("W $D(^EPA2(\"doc\",\"" + KVNR + "\",\"" + entry + "\"))"));
		// DOC1 still listed shows the deletion hit only the chosen document.
		assertNotNull(document(DOC1));
	}

	/** A document as the upload view fills it, in the submission set that DocumentManagement.uploadDocuments makes for it. */
	private static SubmissionSet submissionSet(String text) throws Exception {
		// The author mapping has to be loaded before getAuthorMap supplies the first author used
		// below.
		assertTrue(Mapping2.loadAuthorMapping());
		// Each call overwrites the same file, so a set must be uploaded before the next one is
		// built.
		Files.writeString(data.resolve("befund.txt"), text);
		EPA2Document document = new EPA2Document();
		document.setEntryUUID(UUID.randomUUID().toString());
		document.setTitle("Befund Upload");
		document.setLocalFilePath(data.resolve("befund.txt"));
		document.setCreationTime(LocalDateTime.of(2026, 12, 17, 9, 30));
		document.setLanguageCode(Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.LANGUAGE_CODE, "Deutsch"));
		document.setClassCode(Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.CLASS_CODE, "Befundbericht"));
		document.setTypeCode(Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.TYPE_CODE, "Arztberichte"));
		document.setPracticeSettingCode(Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.PRACTICE_SETTING_CODE, "Allgemeinmedizin"));
		document.setHealthcareFacilityTypeCode(Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE, "Arztpraxis"));
		document.setFormatCode(Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.FORMAT_CODE, "Format aus MIME Type ableitbar"));
		document.getAuthors().add(Mapping2.getAuthorMap().values().iterator().next());
		document.setMIMEType("text/plain");
		document.setURI(new URI("befund.txt"));
		document.setPatientID(new PatientID(Constants.PATIENT_INSURANT_ID));
		// The base64 form is of the UTF-8 bytes, matching how storedContent decodes it.
		document.setBase64Data(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
		document.setUniqueID("urn:uuid:" + UUID.randomUUID());
		SubmissionSet submissionSet = new SubmissionSet();
		submissionSet.setDocuments(new LinkedList<>(List.of(document)));
		submissionSet.setAuthors(document.getAuthors());
		submissionSet.setEntryUUID(UUID.randomUUID().toString());
		submissionSet.setHomeCommunityID(Constants.HOME_COMMUNITY_ID);
		submissionSet.setPatientID(new PatientID(Constants.PATIENT_INSURANT_ID));
		submissionSet.setSubmissionTime(LocalDateTime.now());
		submissionSet.setUniqueID("urn:uuid:" + UUID.randomUUID());
		return submissionSet;
	}

	private static String storedContent(EPA2Document document) throws Exception {
		// Reads node 1 of the content stored under the document's unique ID and decodes it from
		// base64 as UTF-8; content spread over more nodes would be cut short here.
		return new String(Base64.getDecoder().decode(m("W ^EPA2(\"content\",\"" + KVNR + "\",\"" + document.getUniqueID() + "\",1)")), StandardCharsets.UTF_8);
	}

	@Test
	void uploadStoresTheDocumentInTheRecord() throws Exception {
		// sent as DocumentManagement's upload worker of version 1 sends it (TI-Dienst)
		SubmissionSet submissionSet = submissionSet("Befundtext");
		// An empty string is the success answer; the checks below read ids from the original set,
		// not the copy that was sent.
		assertEquals("", TIUtils.uploadDocument(DocumentRepositoryProvideAndRegisterDocumentSetb.build(submissionSet.deepCopy())));
		assertEquals("Befundtext", storedContent(submissionSet.getDocuments().getFirst()));
		// The set's entry UUID is bare, the listing carries it with the urn:uuid: prefix.
		EPA2Document listed = document("urn:uuid:" + submissionSet.getDocuments().getFirst().getEntryUUID());
		// the overview shows the author as the author management stores it (no "null" for empty name parts)
		assertEquals("", listed.getAuthors().getFirst().getAuthorPerson().getTitle());
		// and the ids that a reclassification or a download sends, as the seeded documents carry them
		assertEquals(submissionSet.getDocuments().getFirst().getUniqueID(), listed.getUniqueID());
		assertEquals("1.2.276.0.76.3.1.999.1.1", listed.getRepositoryUniqueID());
	}

	@Test
	void uploadStoresTheDocumentOfADeviceAuthorWithoutInstitution() throws Exception {
		// a device needs only its names in the author management, no institution
		SubmissionSet submissionSet = submissionSet("Scan");
		// The device author is built from its type and two names only.
		Author device = new Author(new Author.AuthorPerson(Author.AuthorPerson.AuthorType.GERAET, "Scanner", "Praxis"));
		submissionSet.getDocuments().getFirst().setAuthors(new LinkedList<>(List.of(device)));
		submissionSet.setAuthors(submissionSet.getDocuments().getFirst().getAuthors());
		assertEquals("", TIUtils.uploadDocument(DocumentRepositoryProvideAndRegisterDocumentSetb.build(submissionSet)));
		assertEquals("Scan", storedContent(submissionSet.getDocuments().getFirst()));
	}

	@Test
	void uploadVersion2SendsTheDocumentOverHttpsWithTheClientCertificate() throws Exception {
		// the client certificate eva.p12 and its encoded password from the database, then the MTOM request to the PHRService
		assertTrue(DocumentManagement.initialize(client).isSuccess());
		// Points the PHR service at the TIDienst's HTTPS port, which the client certificate loaded
		// just above is presented to.
		Constants.TIService.PHR_SERVICE.setEndpoint("https://127.0.0.1:" + tiDienst.getHttpsPort() + "/PHRService");
		SubmissionSet submissionSet = submissionSet("Befund Version 2");
		EPA2Document document = submissionSet.getDocuments().getFirst();
		// Entry UUID in urn:oid form; it is listed unchanged below.
		document.setEntryUUID("urn:oid:" + UUID.randomUUID());
		// The upload worker is a private nested class, so it is found by name and its constructor
		// opened by reflection; the last argument, a Code, is passed as null.
		Class<?> workerClass = Class.forName(DocumentManagement.class.getName() + "$DocumentUploadWorker");
		Constructor<?> constructor = workerClass.getDeclaredConstructor(EVAClientInterface.class, LinkedList.class, Code.class);
		constructor.setAccessible(true);
		SwingWorker<?, ?> worker = (SwingWorker<?, ?>) constructor.newInstance(client, new LinkedList<>(List.of(submissionSet)), null);
		// As above, the worker runs on this thread and get surfaces any failure.
		worker.run();
		worker.get();
		java.lang.reflect.Method errors = workerClass.getMethod("getErrorMessages");
		errors.setAccessible(true);
		// Map equality, so any empty map of error messages passes.
		assertEquals(new HashMap<>(), errors.invoke(worker));
		assertEquals("Befund Version 2", storedContent(document));
		assertNotNull(document(document.getEntryUUID()));
	}

	@Test
	void accessProtocolListsTheRecordedAccesses() throws Exception {
		// A TI request first, so the protocol holds an access made by this client (abbreviation
		// HH) whatever ran before.
		TIUtils.getAuthorizationState();
		LoadAccessProtocolEntriesWorker.Result entries = accessProtocol();
		assertTrue(entries.getStatus());
		assertTrue(entries.getAccessProtocolEntries().stream().anyMatch(entry -> "HH".equals(entry.getDocumentationAbbreviation())));
	}

	@Test
	void accessProtocolTableShowsAnEntryWithoutAccessTime() throws Exception {
		// Seeds access 1,999 with an action and abbreviation but no time; finally removes it again
		// so other protocol tests see the record unchanged.
		m("S ^EPA(\"log\",\"access\",1,999,\"action\")=\"Download\",^(\"documentation abbreviation\")=\"PP\"");
		try {
			// as the access protocol view fills its table
			AccessProtocolTableModel model = new AccessProtocolTableModel();
			model.setData(accessProtocol().getAccessProtocolEntries());
			// entries without a time sort first
			assertEquals("", model.getValueAt(0, AccessProtocolTableModel.COLUMN_ACCESS_TIME));
			assertEquals("PP", model.getValueAt(0, AccessProtocolTableModel.COLUMN_DOCUMENTATION_ABBREVIATION));
		} finally {
			m("K ^EPA(\"log\",\"access\",1,999)");
		}
	}

	@Test
	void settingsThatFailToLoadShowTheErrorAndClose() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The plug-in's failing init may overwrite the home community ID, so it is saved and put
		// back.
		String homeCommunityID = Constants.HOME_COMMUNITY_ID;
		// no service directory for this Konnektor address: the settings fail and the plug-in is only its error dialog
		m("S ^PRM(\"TI\",\"KONNEKTOR\",\"IP1\")=\"127.0.0.9\"");
		try {
			EPA epa = new EPA();
			epa.init(client, connector, Logger.getLogger("test"), "");
			// With settings that failed, the plug-in becomes a dialog; postShow shows it and close
			// must accept closing.
			assertTrue(epa.isDialog());
			epa.postShow();
			assertTrue(epa.close(false));
		} finally {
			// Restores the Konnektor address and reloads settings so later tests use the working
			// configuration.
			m("S ^PRM(\"TI\",\"KONNEKTOR\",\"IP1\")=\"127.0.0.1\"");
			assertTrue(Misc.loadSettings(client));
			Constants.HOME_COMMUNITY_ID = homeCommunityID;
		}
	}

	/** a thread that hides each message dialog that shows, for up to 20 s or until interrupted */
	private static Thread okDialogsClosed() {
		// 400 rounds of 50 ms give the 20 s limit; dialogs are hidden through invokeLater because
		// Swing components belong to the event thread.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof OkDialog && window.isShowing()) {
						SwingUtilities.invokeLater(() -> window.setVisible(false));
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		// Daemon, so a closer still looping never keeps the JVM alive.
		closer.setDaemon(true);
		closer.start();
		return closer;
	}

	@Test
	void initializationThatFailsClosesThePluginAndGoesNoFurther() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EPA epa = new EPA();
		epa.init(client, connector, Logger.getLogger("test"), "");
		// the connection fails while the initializer runs, so it ends with an exception; its error dialog is confirmed
		Thread user = okDialogsClosed();
		// From now on every getEVAConnector call throws, which makes the initializer end with an
		// exception.
		connectionLost = true;
		// invokeAndWait blocks until postShow returns, including any modal error dialog, which the
		// closer thread hides.
		try {
			// on the event thread, as the main window shows a plug-in
			SwingUtilities.invokeAndWait(epa::postShow);
		} finally {
			// Reset in finally so a failure here does not leave the proxy throwing for other
			// tests.
			connectionLost = false;
			user.interrupt();
		}
		// the plug-in is closed: its panels are not refreshed any more
		assertNull(Components.find(epa.getPanel(), JLabel.class, label -> String.valueOf(label.getText()).contains("HomeCommunity-ID")));
		// close may change the home community ID, so it is saved before and put back after.
		String homeCommunityID = Constants.HOME_COMMUNITY_ID;
		epa.close(false);
		Constants.HOME_COMMUNITY_ID = homeCommunityID;
	}

	@Test
	void downloadKeepsTheLocalDocumentWhenAnotherFails() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The download functions need the client set statically before they are called.
		EPADocumentFunctions.setEvaClient(client);
		EPA2Document local = document("urn:uuid:00000000-0000-4000-8000-000000000002");
		local.setLocalFilePath(Files.writeString(data.resolve("roentgen.pdf"), "Befund"));
		// the first document is stored locally already; the record holds no content for DOC1, so its download fails with a message
		Thread closer = okDialogsClosed();
		// No content is seeded for DOC1, so its download fails with a message the closer thread
		// dismisses.
		EPA2Document missing = document(DOC1);
		AtomicReference<List<EPA2Document>> kept = new AtomicReference<>();
		// on the event thread, as the overview's double click calls it
		SwingUtilities.invokeAndWait(() -> kept.set(EPADocumentFunctions.downloadEPADocuments(List.of(local, missing), true, false)));
		// Stops the closer early once the download call has returned.
		closer.interrupt();
		// Only the local document is kept; the failed one does not remove it from the result.
		assertEquals(List.of(local), kept.get());
	}

	@Test
	void archiveTableIsFilteredWhileItsDataIsSet() throws Exception {
		// 50 entries, then one thread resets the data and another filters 2000 times each, so both
		// touch the model at once.
		ArrayList<ArchiveDocumentsTableEntry> entries = new ArrayList<>();
		for (int i = 1; i <= 50; i++) {
			entries.add(new ArchiveDocumentsTableEntry(new Document(i + "^EVA^1"), Constants.FileStatus.SUPPORTED, true, null));
		}
		ArchiveDocumentsTableModel model = new ArchiveDocumentsTableModel(entries);
		Thread setter = new Thread(() -> {
			for (int i = 0; i < 2000; i++) {
				model.setData(entries);
			}
		});
		Thread filter = new Thread(() -> {
			for (int i = 0; i < 2000; i++) {
				model.filterByText(i % 2 == 0 ? "EVA" : "");
			}
		});
		// Daemon threads, so a deadlocked pair cannot keep the JVM from ending.
		setter.setDaemon(true);
		filter.setDaemon(true);
		setter.start();
		filter.start();
		// Each thread gets 10 s; still alive after that counts as a hang.
		setter.join(10000);
		filter.join(10000);
		assertFalse(setter.isAlive() || filter.isAlive(), "the table model hangs");
	}

	@Test
	void folderChosenInTheFolderDialogIsTaken() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		AtomicReference<EPAPanel> panel = new AtomicReference<>();
		// The panel is built on the event thread, as Swing components must be.
		SwingUtilities.invokeAndWait(() -> panel.set(new EPAPanel(client, connector, Logger.getLogger("test"))));
		Folder folder = new Folder();
		folder.setEntryUUID("urn:uuid:00000000-0000-4000-8000-0000000000f1");
		folder.setTitle("Mustermann, Erika 01.02.2020");
		folder.setDescription("Kinderuntersuchungsheft");
		panel.get().getDocumentsOverviewPanel().addFolders(List.of(folder));
		// the user picks the folder from the list and confirms with OK
		Thread user = new Thread(() -> {
			// Polls up to 200 × 50 ms for the folder dialog by its title, then selects row 0 and
			// clicks OK on the event thread.
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog dialog && dialog.isShowing() && "ePA-Ordner ausw\u00e4hlen".equals(dialog.getTitle())) {
						SwingUtilities.invokeLater(() -> {
							Components.find(dialog, JTable.class, table -> true).setRowSelectionInterval(0, 0);
							Components.find(dialog, AbstractButton.class, button -> "OK".equals(button.getText())).doClick();
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		user.setDaemon(true);
		user.start();
		AtomicReference<Folder> chosen = new AtomicReference<>();
		// chooseFolder opens a modal dialog on the event thread; the modal loop keeps running the
		// events queued by the user thread, which is how the selection and OK reach it.
		SwingUtilities.invokeAndWait(() -> chosen.set(FolderDialog.chooseFolder(client, panel.get())));
		// The returned folder must equal the one added to the overview.
		assertEquals(folder, chosen.get());
	}

	@Test
	void downloadTimeoutIsReadIntoItsOwnSetting() throws Exception {
		// Distinct values 200 and 250 show each timeout is read from its own node.
		m("S ^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\",\"SEARCH\")=200,^(\"DOWNLOAD\")=250");
		try {
			assertTrue(Misc.loadSettings(client));
			assertEquals(200, Constants.TIMEOUT_DOCUMENT_SEARCH);
			assertEquals(250, Constants.TIMEOUT_DOCUMENT_DOWNLOAD);
		} finally {
			// Removes the whole EPA timeout subtree again; the loaded Constants keep 200 and 250.
			m("K ^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EPA\")");
		}
	}

	/** The access protocol as LoadAccessProtocolEntriesWorker hands it to the view. */
	private LoadAccessProtocolEntriesWorker.Result accessProtocol() throws Exception {
		// The worker hands its result over as a "RESULT" property change rather than through get.
		LoadAccessProtocolEntriesWorker worker = new LoadAccessProtocolEntriesWorker(client);
		AtomicReference<Object> result = new AtomicReference<>();
		worker.addPropertyChangeListener(event -> {
			if ("RESULT".equals(event.getPropertyName())) {
				result.set(event.getNewValue());
			}
		});
		// run does the work on this thread; the property change is then delivered on the event
		// thread.
		worker.run();
		// Each empty invokeAndWait lets queued event-thread work run; up to 100 rounds of 20 ms
		// are waited, and null is returned if nothing arrived by then.
		for (int i = 0; i < 100 && result.get() == null; i++) {
			SwingUtilities.invokeAndWait(() -> { });
			Thread.sleep(20);
		}
		return (LoadAccessProtocolEntriesWorker.Result) result.get();
	}
}
