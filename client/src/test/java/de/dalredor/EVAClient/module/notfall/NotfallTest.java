/*
 * Exercises the emergency-data plug-in against an EVAServer started once on free ports, sharing
 * one connector and a proxied client for patient 1 at workplace 300. Some tests call repositories,
 * services and M routines directly. Others start the plug-in with startNfdm, open a side-bar form,
 * click buttons found by their text and wait for modal dialogs by title with shown. The singleton
 * repositories, TILog and FontProvider are registered with the client in start(), before any test
 * runs. GUI tests create mainFrame first, since the proxy hands that field out as the main window,
 * and many tests remove the globals they write in finally.
 */
package de.dalredor.EVAClient.module.notfall;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.EmergencyEditor;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication.EmergencyMedicationMedicine;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication.EmergencySubstanceGroup;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesDocumentActions;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesViewer;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui.PersonalConsentLivingWill;
import de.dalredor.EVAClient.module.notfall.personalconsent.editor.PersonalEditor;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.MainPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplandata.PatientDataMPForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.ProfileMP;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.tools.Database;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstants;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileMPRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.notfall.rework.utility.HTMLService;
import de.dalredor.EVAClient.module.notfall.threads.CreateAccessTokenThread;
import de.dalredor.EVAClient.module.notfall.threads.SignPDFADocumentThread;
import de.dalredor.EVAClient.module.notfall.threads.VerifyPDFADocumentThread;
import de.dalredor.EVAClient.module.notfall.tools.MediPlanDataProfile;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAClient.module.notfall.tools.XMLStructure;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaserver.EVAServer;

/**
 * NFDM jobs through the plug-in's own classes against the server stand-in (GT.M) and a loopback TI-Dienst.
 */
class NotfallTest {

	/**
	 * Static, so JUnit makes one directory for the whole class; the server keeps its data there,
	 * and the proxy's getPathToEvaextEio points below it.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;
	/**
	 * Null until openMainFrame runs; the proxy returns whatever it holds at the moment of the
	 * call, so each GUI test's dialogs belong to the frame that test opened.
	 */
	private static JFrame mainFrame;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// Answers by method name; getSettings builds a fresh settings object named by its
		// argument, with no preferences and config operations that do nothing. Any unlisted
		// boolean method returns FALSE, since a proxy cannot return null for a primitive.
		client = (EVAClientInterface) Proxy.newProxyInstance(NotfallTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				// HTMLService writes its HTML output under this directory, inside the temporary
				// data folder.
				case "getPathToEvaextEio": return data.resolve("evaext").toString();
				case "getPatientID": return 1L;
				case "getMainFrame": return mainFrame;
				case "getPlainMonospacedFont": return new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12);
				case "getSettings": return new ConfigurableObject((String) args[0]) {
					public java.util.prefs.Preferences getPrefs() { return null; }
					public String getIdentifier() { return (String) args[0]; }
					public void deleteConfig() { }
					public void readConfig() { }
					public void writeConfig() { }
					public boolean isSingleton() { return true; }
				};
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The singletons keep this client for their later calls, which is why the repository tests
		// call readProfiles, write and getHistory without passing one.
		TILog.getInstance().registerEvaClient(client);
		FontProvider.getInstance().registerEvaClient(client);
		ProfileRepository.getInstance().registerEvaClient(client);
		ProfileMPRepository.getInstance().registerEvaClient(client);
		MediPlanDataRepository.getInstance().registerEvaClient(client);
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
	void dataProfileIsCreatedReadAndDeleted() throws Exception {
		// as DataProfileDialog.save sends it: a new profile has the ID -1
		String[] values = { "-1", "Anna", "Arzt", "Hauptstraße", "1", "", "12345", "Musterstadt", "D", "Arzt", "Dr. Anna Arzt", "Allgemeinmedizin", "Musterstadt" };
		// Each field has its quotation marks escaped for the M string literal it becomes.
		for (int i = 0; i < values.length; i++) {
			values[i] = MumpsHelper.escapeQuotationMarks(values[i]);
		}
		// Joining with quote, _$C(31)_, quote makes M concatenate the thirteen fields into one
		// argument separated by character 31, with -1 for a new profile. W prints the ID the
		// routine returns.
		String id = connector.executeCommand("EVA", "W $$setDataProfile^TIVER05(\"" + String.join("\"_$C(31)_\"", values) + "\")");

		ArrayList<NFDMDataProfile> profiles = ProfileRepository.getInstance().readProfiles();
		// The new profile is picked out by the returned ID, since other profiles may exist.
		NFDMDataProfile profile = profiles.stream().filter(p -> p.getID().equals(id)).findFirst().orElseThrow();
		assertEquals("Hauptstraße", profile.getAgreement().getStreet());
		assertEquals("Musterstadt", profile.getAgreement().getTown());
		assertEquals("Allgemeinmedizin", profile.getRecord().getProfession());

		// deleteProfile reports success with true, and a fresh read must then no longer hold the
		// ID.
		assertTrue(ProfileRepository.getInstance().deleteProfile(id));
		assertTrue(ProfileRepository.getInstance().readProfiles().stream().noneMatch(p -> p.getID().equals(id)));
	}

	@Test
	void empDataProfileIsCreatedReadAndDeleted() throws Exception {
		// as DataProfileMPDialog.save sends it; the empty house number stays a field of its own
		String id = connector.executeCommand("EVA", "W $$setDataProfile^TIVER08(\"-1\"_$C(31)_\"Hans\"_$C(31)_\"Hausmann\"_$C(31)_\"Praxisweg\"_$C(31)_\"\"_$C(31)_\"12345\"_$C(31)_\"Musterstadt\"_$C(31)_\"D\")");

		MediPlanDataProfile profile = ProfileMPRepository.getInstance().readProfiles().stream().filter(p -> p.getID().equals(id)).findFirst().orElseThrow();
		assertEquals("Hausmann", profile.getAgreement().getDoctorLastName());
		assertEquals("Musterstadt", profile.getAgreement().getTown());

		assertTrue(ProfileMPRepository.getInstance().deleteProfile(id));
		assertTrue(ProfileMPRepository.getInstance().readProfiles().stream().noneMatch(p -> p.getID().equals(id)));
	}

	@Test
	void newEmpRecordStartsItsHistoryWithErstellt() {
		// as the eMP form's save does for a new record; the history viewer lists what getHistory returns
		MediPlanDataRepository repository = MediPlanDataRepository.getInstance();
		// Marks the next write as a new record, with a date and a time that carries milliseconds.
		repository.setCreate(true);
		repository.setDateNew("2026-03-01");
		repository.setTimeNew("10:00:00.123");
		repository.write(null, null, true, false);

		// The history is looked up with the time cut to whole seconds, so the record written at
		// 10:00:00.123 has to be found under 10:00:00. Its only entry starts with erstellt.
		ArrayList<String> history = repository.getHistory("2026-03-01", "10:00:00");
		assertEquals(1, history.size());
		assertTrue(history.get(0).startsWith("erstellt^"), history.get(0));
	}

	@Test
	void recordIsShownAsHtmlFromItsStoredXml() throws Exception {
		String xml = "<MP><Mediplan_Nr>1</Mediplan_Nr><Medikament><Name>Ramipril 5 mg Tabletten</Name><PZN>01234567</PZN></Medikament></MP>";
		// The XML goes in as Base64 of its ISO-8859-1 bytes. null means success, and the HTML is
		// written under evaext/PROG/TICLIENT/eMP/EVA with the given name plus .html.
		assertNull(HTMLService.openHtmlFile(client, Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.ISO_8859_1)), "1_2026-02-01_09-00-00", "stylesheet_emp", "eMP"));
		String html = Files.readString(data.resolve("evaext/PROG/TICLIENT/eMP/EVA/1_2026-02-01_09-00-00.html"));
		assertTrue(html.contains("Name: Ramipril 5 mg Tabletten") && html.contains("PZN: 01234567"), html);

		// Empty data is answered with an error text instead of null.
		assertTrue(HTMLService.openHtmlFile(client, "", "leer", "stylesheet_emp", "eMP").startsWith("Der Datensatz konnte nicht"));
	}

	@Test
	void writeRequestGoesToTheTIDienstAndReadsUpToTheEndMarker() throws Exception {
		// Port 0 lets the system pick a free port; try-with-resources closes the listening socket
		// when the test ends.
		try (ServerSocket tiDienst = new ServerSocket(0)) {
			// The TI service side runs on another thread. It reads one request line, answers with
			// two lines, the second being the end marker &all&, and returns the request so the
			// test can check it. Any failure is returned as text, so the comparison below prints
			// it.
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = tiDienst.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
					String line = in.readLine();
					out.println("OK");
					out.println("&all&");
					return line;
				} catch (Exception e) {
					return e.toString();
				}
			});
			Communicator communicator = new Communicator("127.0.0.1", tiDienst.getLocalPort(), Logger.getLogger("test"), client);
			// writeDocument reads up to the end marker and joins the answer lines without line
			// breaks: OK and &all& become OK&all&.
			assertEquals("OK&all&", communicator.writeDocument("WRITENFD&127.0.0.1&M1", 5000));
			assertEquals("WRITENFD&127.0.0.1&M1", request.get());
		}
	}

	@Test
	void unreachableTIDienstAnswersWithAConnectionError() throws Exception {
		// Nothing listens on the free port, so the connection fails and signDocument answers with
		// CONNECTIONERROR& instead of throwing.
		Communicator communicator = new Communicator("127.0.0.1", freePort(), Logger.getLogger("test"), client);
		assertTrue(communicator.signDocument("SINFD&x", 2000).startsWith("CONNECTIONERROR&"));
	}

	/** the NFDM threads (PDF/A sign and verify, access token) while the TI-Dienst is not reachable: the waiting worker hears RESULT, the error is shown */
	@Test
	void threadsWithoutTIDienstReportTheError() throws Exception {
		// The threads take the TI service port from this global; pointing it at a free port makes
		// each of their connections fail.
		connector.executeCommand("EVA", "S ^PRM(\"TI\",\"TICLIENT\",\"PORT\")=" + freePort());
		try {
			// The context the threads are given has four entries, the last one empty.
			ArrayList<String> context = new ArrayList<>(List.of("Mandant1", "EVA", "300", ""));
			assertTrue(resultHeard(worker -> new SignPDFADocumentThread(null, client, connector, "EVA", context, "UERG", worker)));
			assertTrue(resultHeard(worker -> new CreateAccessTokenThread(null, client, connector, "EVA", context, worker)));
			// A one-element array holds the thread made inside the lambda, so its result can be
			// read afterwards.
			VerifyPDFADocumentThread[] verify = new VerifyPDFADocumentThread[1];
			assertTrue(resultHeard(worker -> verify[0] = new VerifyPDFADocumentThread(null, client, connector, "EVA", context, "UERG", worker)));
			assertTrue(verify[0].getResult().startsWith("CONNECTIONERROR&"));
			// The verify thread also shows its result in a dialog; shown finds it by title, and
			// one of its labels must carry the connection error.
			JDialog dialog = shown("Resultat des QE-Verifizierens eines PDF/A-Dokuments");
			assertTrue(all(dialog, JLabel.class).stream().anyMatch(l -> l.getText().contains("CONNECTIONERROR")));
			SwingUtilities.invokeAndWait(dialog::dispose);
			// Waits up to five seconds for the verify thread to end once its dialog is gone,
			// before the port global is reset.
			verify[0].join(5000);
		} finally {
			// Runs even after a failed assertion, so the port global always gets its fixed value
			// back for the other tests.
			connector.executeCommand("EVA", "S ^PRM(\"TI\",\"TICLIENT\",\"PORT\")=23050");
		}
	}

	/** starts the thread made for a worker and waits for the worker's first event */
	private static boolean resultHeard(java.util.function.Function<SwingWorker<Void, Void>, Thread> thread) throws Exception {
		// The worker is never executed, so it fires no state events of its own; the first property
		// change can only come from the thread under test.
		SwingWorker<Void, Void> worker = new SwingWorker<>() {
			protected Void doInBackground() {
				return null;
			}
		};
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		// Completes with true only if that first event is named RESULT; later events change
		// nothing, since a future completes only once.
		worker.addPropertyChangeListener(e -> result.complete("RESULT".equals(e.getPropertyName())));
		thread.apply(worker).start();
		// Fails with a TimeoutException when no event arrives within 20 seconds.
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	void emptyRequiredFieldIsListedAsErrorUntilFilled() {
		// ErrorList is static, so entries left by earlier tests are removed first.
		ErrorList.clear();
		RequiredValidator validator = new RequiredValidator("Nachname", "Es muss ein Nachname eingetragen werden.");
		validator.addLabelOfField(new JLabel("Nachname"));
		JTextField field = new JTextField("  ");

		// evaluate returns true when it records an error; a field holding only spaces counts as
		// empty.
		assertTrue(validator.evaluate(field));
		assertEquals("Nachname", ErrorList.getErrors().get(0).getFieldName());

		field.setText("Muster");
		// Once the field is filled, evaluate returns false and removes the field's error from the
		// list.
		assertFalse(validator.evaluate(field));
		assertTrue(ErrorList.getErrors().isEmpty());
	}

	private static JDialog shown(String title) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, because the dialog is opened by an
		// event-thread task queued with invokeLater and only becomes visible later. A window
		// matches only if it is a showing JDialog with exactly this title.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		// If no matching dialog appears in time, the test fails with the title in the message.
		throw new AssertionError("no dialog " + title);
	}

	/** the main window that the plug-in's dialogs belong to */
	private static void openMainFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// pack makes the frame displayable without showing it, so the plug-in's dialogs can
			// use it as their owner.
			mainFrame = new JFrame();
			mainFrame.pack();
		});
	}

	/** the plug-in as the main window starts it with the parameter, its GUI made on the event thread */
	private static NFDM startNfdm(String parameter) throws Exception {
		NFDM plugin = new NFDM();
		// init gets the parameter as the main window would pass it; createGUI builds Swing
		// components and so runs on the event thread.
		plugin.init(client, connector, Logger.getLogger("test"), parameter);
		SwingUtilities.invokeAndWait(() -> {
			try {
				plugin.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return plugin;
	}

	/** the form that the plug-in's side bar keeps in the field */
	private static Form sidebarForm(NFDM plugin, String field) throws Exception {
		// The forms are private fields of the side bar and are reached by reflection; MainPanel
		// exposes the side bar itself.
		Field form = Sidebar.class.getDeclaredField(field);
		form.setAccessible(true);
		return (Form) form.get(((MainPanel) plugin.getPanel()).sidebar);
	}

	private static void click(Container container, String text) {
		// Clicks the first button whose text matches exactly; if none matches, orElseThrow fails
		// the test with NoSuchElementException.
		all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick();
	}

	/** "Diagnoseübernahme": the patient's diagnoses from the server, both ticked, fill the first panel and a new one */
	@Test
	void tickedDiagnosesAreTakenOverIntoTheDiagnosisPanels() throws Exception {
		openMainFrame();
		// the plug-in as the main window starts it, a new emergency record; "+" adds the first diagnosis panel
		NFDM plugin = startNfdm("0");
		// Opening emergency data with null starts an empty record.
		SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showEmergencyData(null));
		Form form = sidebarForm(plugin, "diagnosesForm");
		SwingUtilities.invokeAndWait(() -> click(form, "+"));
		// invokeLater, not invokeAndWait: the button opens a modal dialog that holds the
		// event-thread task until the dialog closes, so the test thread has to stay free to find
		// and close it.
		SwingUtilities.invokeLater(() -> click(form, "Diagnoseübernahme"));

		JDialog dialog = shown("Diagnoseübernahme: Diagnosen auswählen");
		SwingUtilities.invokeAndWait(() -> {
			JTable table = all(dialog, JTable.class).get(0);
			// Ticks the first two rows in the check-box column.
			table.setValueAt(Boolean.TRUE, 0, 0);
			table.setValueAt(Boolean.TRUE, 1, 0);
			// a click on a box also selects its row
			table.setRowSelectionInterval(1, 1);
			click(dialog, "Auswahl übernehmen");
		});
		// An empty task queued after the click runs only after the events queued before it, so the
		// form is filled by the time the assertions run.
		SwingUtilities.invokeAndWait(() -> { });

		assertFalse(dialog.isShowing());
		List<String> texts = all(form, JTextComponent.class).stream().map(JTextComponent::getText).filter(t -> !t.isEmpty()).toList();
		// Both diagnoses appear with date, code and text, and each carries the catalogue version,
		// so two panels were filled.
		assertTrue(texts.containsAll(List.of("14.03.2025", "I10.90", "Essentielle Hypertonie", "20.06.2025", "E11.90", "Diabetes mellitus Typ 2")), texts.toString());
		assertEquals(2, texts.stream().filter("ICD 10 GM 2021"::equals).count(), texts.toString());
		// Two combo boxes set to G, one per panel, show that the second diagnosis got a new panel.
		assertEquals(2, all(form, JComboBox.class).stream().filter(c -> "G".equals(c.getSelectedItem())).count());
		SwingUtilities.invokeAndWait(mainFrame::dispose);
	}

	/** "Erstelle Notfalldaten": saved, back to the form from the error list and saved again, the record has one signature placeholder */
	@Test
	void repeatedSaveWritesOneSignaturePlaceholder() throws Exception {
		openMainFrame();
		NFDM plugin = startNfdm("0");
		SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showEmergencyData(null));
		// as the save action does each time
		NodeService.sortAllEmergencyDataNodes();
		// Sorting and writing twice repeats what two saves do; the write returns the XML as text.
		XMLService.writeEmergencyDataXML(client);
		NodeService.sortAllEmergencyDataNodes();
		String xml = XMLService.writeEmergencyDataXML(client);
		// split yields two pieces when the tag occurs exactly once; a second placeholder from the
		// repeated save would give three.
		assertEquals(2, xml.split("<ns2:SignatureArzt>").length, xml);
		SwingUtilities.invokeAndWait(mainFrame::dispose);
	}

	/** eMP consent dialog (asked before "Erstelle eMP"): ticked and confirmed, the consent is stored and not asked again */
	@Test
	void confirmedEmpConsentIsStoredForThePatient() throws Exception {
		openMainFrame();
		Sidebar sidebar = ((MainPanel) startNfdm("eMP 1").getPanel()).sidebar;
		try {
			CompletableFuture<Boolean> agreed = new CompletableFuture<>();
			// checkAgreement opens a modal dialog the first time, so it runs through invokeLater
			// and its answer is collected in a future.
			SwingUtilities.invokeLater(() -> agreed.complete(sidebar.checkAgreement()));
			JDialog dialog = shown("Patienteneinwilligung eMP");
			SwingUtilities.invokeAndWait(() -> {
				click(dialog, "Patienteneinwilligung ist erfolgt");
				click(dialog, "Fortfahren");
			});
			assertTrue(agreed.get(10, java.util.concurrent.TimeUnit.SECONDS));
			// The consent is stored under patient 1 in ^EMPDATA("agreement").
			assertEquals("1", connector.executeCommand("EVA", "W $G(^EMPDATA(\"agreement\",1))"));

			CompletableFuture<Boolean> again = new CompletableFuture<>();
			SwingUtilities.invokeLater(() -> again.complete(sidebar.checkAgreement()));
			// Nothing is clicked this time: the stored consent must let checkAgreement return true
			// without asking, or get times out after ten seconds.
			assertTrue(again.get(10, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			// The consent is removed and the frame disposed even after a failure, so later tests
			// are asked again.
			connector.executeCommand("EVA", "K ^EMPDATA(\"agreement\",1)");
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** NFDM consent dialog (asked before a record is taken from the ePA): refused, nothing is taken; confirmed, the consent is stored */
	@Test
	void nfdmConsentDecidesWhetherAnEpaRecordIsTakenOver() throws Exception {
		openMainFrame();
		EPA2Document missing = new EPA2Document();
		// Points to a file in the temporary folder that is never created.
		missing.setLocalFilePath(data.resolve("fehlt.xml"));
		try {
			CompletableFuture<String> refused = new CompletableFuture<>();
			SwingUtilities.invokeLater(() -> refused.complete(Database.importRecordFromEPA(client, 1, EmergencyConstants.NFD, missing, false)));
			JDialog dialog = shown("Patienteneinwilligung");
			SwingUtilities.invokeAndWait(() -> click(dialog, "Abbrechen"));
			// Refusing makes importRecordFromEPA return an empty string and store no consent, so
			// the global reads empty.
			assertEquals("", refused.get(10, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals("", connector.executeCommand("EVA", "W $G(^NFDMDATA(\"agreement\",1))"));

			// confirmed: stored, then the import goes on and reports the missing file
			CompletableFuture<String> confirmed = new CompletableFuture<>();
			SwingUtilities.invokeLater(() -> confirmed.complete(Database.importRecordFromEPA(client, 1, EmergencyConstants.NFD, missing, false)));
			JDialog again = shown("Patienteneinwilligung");
			SwingUtilities.invokeAndWait(() -> {
				click(again, "Patienteneinwilligung ist erfolgt");
				click(again, "Fortfahren");
			});
			// With consent given, the import goes on, fails on the missing file and shows this
			// dialog; after OK it returns null.
			JDialog fileError = shown("Dateifehler");
			SwingUtilities.invokeAndWait(() -> click(fileError, "OK"));
			assertNull(confirmed.get(10, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals("1", connector.executeCommand("EVA", "W $G(^NFDMDATA(\"agreement\",1))"));
		} finally {
			connector.executeCommand("EVA", "K ^NFDMDATA(\"agreement\",1)");
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** "Editor für Notfalldaten": a new record, saved, starts its history with "erstellt" */
	@Test
	void newRecordOfTheEditorStartsItsHistoryWithErstellt() throws Exception {
		// The editor starts without a record, so save writes a new one for patient 1.
		EmergencyEditor editor = new EmergencyEditor();
		editor.init(client, connector, Logger.getLogger("test"), "");
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// save runs in the same event-thread task as createGUI, after the GUI is built.
			editor.save();
		});
		// $O with -1 picks the last date under patient 1, then the last time under that date;
		// history,1 is the record's first history entry.
		String history = connector.executeCommand("EVA", "N D,T S D=$O(^NFDMDATA(\"NFDM\",\"NFD\",1,\"\"),-1),T=$O(^NFDMDATA(\"NFDM\",\"NFD\",1,D,\"\"),-1)"
				+ " W $G(^NFDMDATA(\"NFDM\",\"NFD\",1,D,T,\"history\",1))");
		assertTrue(history.startsWith("erstellt^"), history);
	}

	private static String declaration(String element, String prefix, String description) {
		// Builds one declaration: DPE_ plus the element name, a last-update attribute and a
		// storage place with a postal address and description, all named with the prefix. The
		// prefixes GO and PV keep the two declarations' element names apart.
		return "<ns2:DPE_" + element + " DPE_" + prefix + "_letzte_Aktualisierung=\"2026-01-05\"><ns2:DPE_" + prefix + "_Ablageort><Adresse><Postleitzahl>12345</Postleitzahl><Ort>Musterstadt</Ort>"
				+ "<Strasse>Lindenallee</Strasse><Hausnummer>1</Hausnummer><Wohnsitzlaendercode>D</Wohnsitzlaendercode></Adresse></ns2:DPE_" + prefix + "_Ablageort><ns2:DPE_" + prefix
				+ "_Beschreibung>" + description + "</ns2:DPE_" + prefix + "_Beschreibung></ns2:DPE_" + element + ">";
	}

	/** PersonalEditor: a DPE with an organ donation declaration and a living will, opened for editing and saved, keeps each in its own element */
	@Test
	void editedDpeKeepsItsOrganDonationDeclaration() throws Exception {
		// A DPE document holding both declarations, GO for organ donation and PV for the living
		// will.
		String xml = "<?xml version='1.0' encoding='ISO-8859-15'?><ns2:DPE_Document DPE_Version=\"1.0.0\" xmlns=\"http://ws.gematik.de/fa/nfds/common/NFDM_Common/v1.1\" xmlns:ns2=\"http://ws.gematik.de/fa/nfds/DPE_Document/v1.1\">"
				+ "<ns2:Persoenliche_Erklaerungen ID_DPE=\"1.2.276.0.76.7.9\" DPE_letzte_Aktualisierung_date=\"2026-01-05\" DPE_letzte_Aktualisierung_time=\"10:00:00.000\">"
				+ declaration("Gewebe_Organspendeerklaerung", "GO", "Ausweis in der Brieftasche") + declaration("Patientenverfuegung", "PV", "beim Notar")
				+ "</ns2:Persoenliche_Erklaerungen></ns2:DPE_Document>";
		// StoreData^TIVER06 stores the document for patient 1 as Base64 of its ISO-8859-1 bytes,
		// at the date and time the next call uses as its key of patient^date^time.
		connector.executeCommand("EVA", "D StoreData^TIVER06(\"1\",\"2026-01-05\",\"10:00:00\",\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.ISO_8859_1)) + "\",1)");
		// as "Editiere DPE-Dokument" opens it in the editor, which the main window then closes with a save
		de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database.storeDPEInformation(connector, Logger.getLogger("test"), "EVA", "300", "1^2026-01-05^10:00:00");
		PersonalEditor editor = new PersonalEditor();
		editor.init(client, connector, Logger.getLogger("test"), "");
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			editor.save();
		});

		// Reads the newest DPE of patient 1, writing its BASE64 nodes one after another in
		// subscript order, and decodes the joined text.
		String saved = new String(Base64.getDecoder().decode(connector.executeCommand("EVA", "N D,T,I S D=$O(^DPEDATA(\"NFDM\",\"DPE\",1,\"\"),-1),T=$O(^DPEDATA(\"NFDM\",\"DPE\",1,D,\"\"),-1),I=\"\""
				+ " F  S I=$O(^DPEDATA(\"NFDM\",\"DPE\",1,D,T,\"BASE64\",I)) Q:I=\"\"  W ^(I)")), StandardCharsets.ISO_8859_1);
		// Each description must still sit in its own element after the editor's save.
		assertTrue(saved.contains("<ns2:DPE_GO_Beschreibung>Ausweis in der Brieftasche</ns2:DPE_GO_Beschreibung>"), saved);
		assertTrue(saved.contains("<ns2:DPE_PV_Beschreibung>beim Notar</ns2:DPE_PV_Beschreibung>"), saved);
	}

	/** "Erstelle persönliche Erklärungen": an empty consent page is left out without errors, a filled one is written into the DPE */
	@Test
	void filledConsentIsWrittenIntoTheDpe() throws Exception {
		// a new document's nodes are sorted alone, as after the program's last save or cancel
		NodeService.clearNodesToSortList();
		openMainFrame();
		NFDM plugin = startNfdm("0");
		SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showPersonalConsentData(null));
		Form form = sidebarForm(plugin, "personalConsentBaseDataForm");
		ErrorList.clear();
		// With the consent page untouched, the written XML has no consent element and the
		// ErrorList stays empty.
		String empty = XMLService.writePersonalConsentDataXML(client);
		assertFalse(empty.contains("DPE_Versicherter_Einwilligung"), empty);
		assertTrue(ErrorList.getErrors().isEmpty());

		// the consent rows are the editable fields beside the patient's
		List<JTextField> fields = all(form, JTextField.class).stream().filter(JTextField::isEditable).toList();
		// Eight values in the order of the form's editable fields; the empty one leaves its field
		// blank.
		String[] values = { "Hanna", "Hausarzt", "Bahnhofstraße", "5", "", "54321", "Beispielstadt", "D" };
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < values.length; i++) {
				// Filled on the event thread, so the fields hold the values before the sort and
				// write below.
				fields.get(i).setText(values[i]);
			}
		});
		// as the save action does
		NodeService.sortAllPersonalConsentNodes();
		String xml = XMLService.writePersonalConsentDataXML(client);
		// Both the doctor's first name and the town must be in the consent part of the written
		// DPE.
		assertTrue(xml.contains("<ns2:DPE_VE_Arzt_Vorname>Hanna</ns2:DPE_VE_Arzt_Vorname>") && xml.contains("<Ort>Beispielstadt</Ort>"), xml);
		assertTrue(ErrorList.getErrors().isEmpty());
		// Clears the sort list again so later tests start from the same state.
		NodeService.clearNodesToSortList();
		SwingUtilities.invokeAndWait(mainFrame::dispose);
	}

	/** "Editor für Persönliche Erklärungen": a new DPE, saved, starts its history with "erstellt" */
	@Test
	void newDpeOfTheEditorStartsItsHistoryWithErstellt() throws Exception {
		// Removes patient 1's DPEs and the OBJINF node of workplace 300, so the editor starts
		// without a record.
		connector.executeCommand("EVA", "K ^DPEDATA(\"NFDM\",\"DPE\",1),^DPEDATA(\"OBJINF\",300)");
		PersonalEditor editor = new PersonalEditor();
		editor.init(client, connector, Logger.getLogger("test"), "");
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			editor.save();
		});
		String history = connector.executeCommand("EVA", "N D,T S D=$O(^DPEDATA(\"NFDM\",\"DPE\",1,\"\"),-1),T=$O(^DPEDATA(\"NFDM\",\"DPE\",1,D,\"\"),-1)"
				+ " W $G(^DPEDATA(\"NFDM\",\"DPE\",1,D,T,\"history\",1))");
		assertTrue(history.startsWith("erstellt^"), history);
	}

	/** "Zeige persönliche Erklärungen": a DPE saved in the older editor, which stores no validity, is listed as "unbekannt" */
	@Test
	void dpeOfTheOlderEditorIsListedWithUnknownValidity() throws Exception {
		// Cleared as in the previous test, so only the DPE saved here is listed.
		connector.executeCommand("EVA", "K ^DPEDATA(\"NFDM\",\"DPE\",1),^DPEDATA(\"OBJINF\",300)");
		openMainFrame();
		PersonalEditor editor = new PersonalEditor();
		editor.init(client, connector, Logger.getLogger("test"), "");
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor.createGUI();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			editor.save();
		});
		NFDM plugin = startNfdm("0");
		JTable[] table = new JTable[1];
		SwingUtilities.invokeAndWait(() -> {
			((MainPanel) plugin.getPanel()).sidebar.showPersonalConsentSelection();
			// Shows the selection list and takes the first table in the panel, all within one
			// event-thread task.
			table[0] = all(plugin.getPanel(), JTable.class).get(0);
		});
		assertEquals(1, table[0].getRowCount());
		// prepareRenderer returns the renderer set up for row 0, column 2, so its label text is
		// what the table shows; the two leading spaces are part of it.
		assertEquals("  unbekannt", ((JLabel) table[0].prepareRenderer(table[0].getCellRenderer(0, 2), 0, 2)).getText());
		SwingUtilities.invokeAndWait(mainFrame::dispose);
	}

	/** "Zeige Notfalldaten": the ePA export stands among the record's actions */
	@Test
	void emergencyDataSelectionOffersTheEpaExport() throws Exception {
		openMainFrame();
		NFDM plugin = startNfdm("0");
		SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showEmergencyDataSelection());
		// The button is searched by its text among all buttons of the plug-in's panel.
		assertTrue(all(plugin.getPanel(), AbstractButton.class).stream().anyMatch(b -> "Zu ePA exportieren".equals(b.getText())));
		SwingUtilities.invokeAndWait(mainFrame::dispose);
	}

	/** "Zeige Einwilligung eMP": the first listed consent is not valid, so its ePA export is shown but disabled */
	@Test
	void invalidFirstEmpConsentIsNotOfferedForExport() throws Exception {
		// After clearing earlier consents, stores one consent for patient 1, sets its validity to
		// 0 and gives it an erstellt history entry.
		connector.executeCommand("EVA", "K ^EMPDATA(\"NFDM\",\"EMPC\",1) D storeDataConsent^TIVER08(1,\"2026-01-05\",\"10:00:00\",\"PEU+\",1),"
				+ "setValidityConsent^TIVER08(1,\"2026-01-05\",\"10:00:00\",0),addHistConsent^TIVER08(1,\"2026-01-05\",\"10:00:00\",\"erstellt\")");
		try {
			openMainFrame();
			NFDM plugin = startNfdm("0");
			SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showMediPlanConsentSelection());
			AbstractButton export = all(plugin.getPanel(), AbstractButton.class).stream().filter(b -> "Zu ePA exportieren".equals(b.getText())).findFirst().orElseThrow();
			// Validity 0 leaves the export button present but disabled.
			assertFalse(export.isEnabled());
		} finally {
			connector.executeCommand("EVA", "K ^EMPDATA(\"NFDM\",\"EMPC\",1)");
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** NFD taken into the M global for the card: an implant without its name element leaves the next implant's name in place */
	@Test
	void implantWithoutNameKeepsTheNextImplantsName() {
		// The first implant has only its type; the second has only its name, in an inner element
		// that is also called Implantate.
		String xml = "<ns2:NFD_Document xmlns:ns2=\"urn:nfd\"><ns2:Notfalldaten NFD_letzte_Aktualisierung_date=\"2026-01-05\" NFD_letzte_Aktualisierung_time=\"10:00:00.000\">"
				+ "<ns2:NFD_Befunddaten><ns2:Besondere_Hinweise><ns2:Implantate><ns2:Typenbezeichnung>TX-1</ns2:Typenbezeichnung></ns2:Implantate>"
				+ "<ns2:Implantate><ns2:Implantate>Herzschrittmacher</ns2:Implantate></ns2:Implantate></ns2:Besondere_Hinweise></ns2:NFD_Befunddaten></ns2:Notfalldaten></ns2:NFD_Document>";
		XMLStructure structure = new XMLStructure(client, Logger.getLogger("test"));
		// Sets the patient number for the M global that the structure fills.
		structure.getMGlobal().setPatientNumber("1");
		structure.parseNFDDocument(structure.purifyXML(xml));
		// Implants are numbered from 1: the first keeps its type under IMPLANTATE,1, and the
		// second's name must stay at index 2 rather than move up to the first.
		assertEquals("TX-1", structure.getMGlobal().restore("\"IMPLANTATE\",1,\"TYP\""));
		assertEquals("Herzschrittmacher", structure.getMGlobal().restore("\"IMPLANTATE\",2,\"IMPLANTAT\""));
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		// Reads a private field declared by the given type, which may be a superclass of the
		// owner's class.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** NFD editor, medication entry: hints and a substance with "&" and "<" are saved as well-formed XML and read back as typed */
	@Test
	void medicationEntryWithAmpersandIsSavedAsWellFormedXml() throws Exception {
		openMainFrame();
		String[] xml = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				EmergencyMedicationMedicine medicine = new EmergencyMedicationMedicine(client, connector, null);
				((JTextField) field(medicine, EmergencyMedicationMedicine.class, "tfDrugName")).setText("Ramipril & HCT");
				((JTextComponent) field(medicine, EmergencyMedicationMedicine.class, "taHints")).setText("1 < 2 Tabletten & Wasser");
				EmergencySubstanceGroup group = (EmergencySubstanceGroup) field(medicine, EmergencyMedicationMedicine.class, "emergencySubstanceGroup");
				((DefaultTableModel) group.getTable().getModel()).addRow(new Object[] { "Ramipril & Hydrochlorothiazid", "", "" });
				// save is private, so it is called by reflection; it returns the entry's XML text.
				java.lang.reflect.Method save = EmergencyMedicationMedicine.class.getDeclaredMethod("save");
				save.setAccessible(true);
				xml[0] = (String) save.invoke(medicine);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The fragment uses the ns2 prefix without declaring it, so it is wrapped in a root that
		// declares ns2. parseText throws if & or < were written unescaped.
		Element m = (Element) DocumentHelper.parseText("<r xmlns:ns2=\"urn:nfd\">" + xml[0] + "</r>").selectSingleNode("//ns2:M");
		// The drug name, the hints and the substance of the first child must come back from their
		// attributes exactly as typed.
		assertEquals("Ramipril & HCT", m.attributeValue("a"));
		assertEquals("1 < 2 Tabletten & Wasser", m.attributeValue("i"));
		assertEquals("Ramipril & Hydrochlorothiazid", m.elements().get(0).attributeValue("w"));
		SwingUtilities.invokeAndWait(mainFrame::dispose);
	}

	/** NFD overview, context menu opened with no row selected: "NFD-Dokumentenhistorie" does nothing */
	@Test
	void historyWithoutASelectedRecordDoesNothing() throws Exception {
		// One row and no selection; the action is built on this bare table.
		JTable table = new JTable(new DefaultTableModel(new Object[][] { { "", "2026-01-05", "10:00:00", "1" } }, new Object[] { "", "Datum", "Zeit", "Status" }));
		// the action throws on the event thread, and invokeAndWait with it, unless it checks the selection
		SwingUtilities.invokeAndWait(() -> click(new EmergenciesDocumentActions(client, table), "NFD-Dokumentenhistorie"));
	}

	/** NFD overview, a signed record whose parts cannot be stored: the failure is shown, not only logged */
	@Test
	void signedRecordThatCannotBeStoredIsReportedAsAFailure() throws Exception {
		// storing the signed parts fails, every other call is answered; patient 2 has no other records
		EVAConnector storeFails = new EVAConnector(Logger.getLogger("test")) {
			// This connector never connects; every call except the failing store goes through the
			// shared connector.
			@Override
			public String executeCommand(String uci, String command) throws RemoteException, MumpsExecuteException {
				if (command.startsWith("D STOREDATA^TIVER05")) {
					throw new MumpsExecuteException("Verbindung unterbrochen");
				}
				return connector.executeCommand(uci, command);
			}
		};
		// A second client that reports patient 2 and the failing connector, and passes every other
		// call to the shared client.
		EVAClientInterface patient2 = (EVAClientInterface) Proxy.newProxyInstance(NotfallTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> method.getName().equals("getEVAConnector") ? storeFails : method.getName().equals("getPatientID") ? 2L : method.invoke(client, args));
		// The record to be signed is stored through the shared connector, whose calls are not
		// intercepted.
		connector.executeCommand("EVA", "D STOREDATA^TIVER05(2,\"2026-02-01\",\"09:00:00\",\"PE5GRD4=\",1)");
		try {
			EmergenciesViewer[] viewer = new EmergenciesViewer[1];
			SwingUtilities.invokeAndWait(() -> viewer[0] = new EmergenciesViewer(null, patient2, storeFails));
			// the TI-Dienst's answer to SINFD with the signed record
			String signed = Base64.getEncoder().encodeToString("<NFD><ns2:SignatureArzt>c2ln</ns2:SignatureArzt></NFD>".getBytes(StandardCharsets.ISO_8859_1));
			// The TI service's answer has its fields joined by &: the command, OK, the signed
			// record in Base64 and the signer. The second argument names the record as
			// patient^date^time.
			SwingUtilities.invokeLater(() -> viewer[0].evalSigningNFDDocumentAction("SINFD&OK&" + signed + "&Dr. Hausmann", "2^2026-02-01^09:00:00"));
			JDialog dialog = shown("Verarbeitung des signierten Dokuments");
			// The failed store must show up as this message in the dialog found by title.
			assertTrue(all(dialog, JLabel.class).stream().anyMatch(l -> "Der signierte Notfalldatensatz konnte nicht vollständig gespeichert werden.".equals(l.getText())));
			SwingUtilities.invokeAndWait(() -> click(dialog, "OK"));
		} finally {
			// Removes patient 2's records even after a failure.
			connector.executeCommand("EVA", "K ^NFDMDATA(\"NFDM\",\"NFD\",2)");
		}
	}

	/** DPE editor, living will: only the place of its storage entered, no date chosen, is saved with the place */
	@Test
	void livingWillWithOnlyThePlaceIsSaved() throws Exception {
		String[] xml = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				PersonalConsentLivingWill livingWill = new PersonalConsentLivingWill(client, connector);
				((JTextField) field(livingWill, PersonalConsentLivingWill.class, "tfOrt")).setText("Musterstadt");
				// save returns the living will's XML even though no date was chosen.
				xml[0] = livingWill.save();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(xml[0].contains("<Ort>Musterstadt</Ort>"), xml[0]);
	}

	/** "Erstelle eMP" for a patient without medication plans: the data form opens with an empty plan list */
	@Test
	void empFormOpensForAPatientWithoutMedicationPlans() throws Exception {
		// Merges patient 1's plans into ^EMPSAVE and removes them, so the form finds none; the
		// finally merges them back.
		connector.executeCommand("EVA", "K ^EMPSAVE M ^EMPSAVE=^EMPDATA(\"MP\",1) K ^EMPDATA(\"MP\",1)");
		try {
			openMainFrame();
			NFDM plugin = startNfdm("eMP 1");
			SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showMediPlanData(null));
			assertEquals(0, ((JComboBox<?>) field(sidebarForm(plugin, "patientDataMPForm"), PatientDataMPForm.class, "cMediplan")).getItemCount());
		} finally {
			connector.executeCommand("EVA", "M ^EMPDATA(\"MP\",1)=^EMPSAVE K ^EMPSAVE");
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** eMP data form, another plan chosen: its allergies are shown as stored, the letters "ai" included */
	@Test
	void allergiesOfTheChosenPlanAreShownAsStored() throws Exception {
		// Stores plan 0 for patient 1 together with its allergie node.
		connector.executeCommand("EVA", "S ^EMPDATA(\"MP\",1,0)=\"01.11.2026_01.11.2026_300_1\",^EMPDATA(\"MP\",1,0,\"allergie\")=\"Mais, Hainbuche\"");
		try {
			openMainFrame();
			NFDM plugin = startNfdm("eMP 1");
			SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showMediPlanData(null));
			Form form = sidebarForm(plugin, "patientDataMPForm");
			JComboBox<?> plans = (JComboBox<?>) field(form, PatientDataMPForm.class, "cMediplan");
			// Choosing index 0 on the event thread fires the selection that loads that plan's
			// allergies.
			SwingUtilities.invokeAndWait(() -> plans.setSelectedIndex(0));
			assertEquals("Mais, Hainbuche", ((JTextArea) field(form, PatientDataMPForm.class, "allergyTextArea")).getText());
		} finally {
			connector.executeCommand("EVA", "K ^EMPDATA(\"MP\",1,0)");
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** "Editiere Einwilligung" after a doctor profile was chosen earlier: the form shows the doctor and office saved with the consent */
	@Test
	void savedConsentKeepsItsDoctorWhileAProfileIsLoaded() throws Exception {
		// Loads a doctor profile into ProfileMP's static data first, as if it had been chosen
		// earlier. The consent form must still show the values stored in the consent XML.
		ProfileMP.injectDataMPFromMumpsConstructor(new MediPlanDataProfile("7", new MediPlanDataProfile.AgreementMediPlan("Paul", "Profil", "Profilweg", "2", "11111", "Profilstadt", "D")));
		try {
			openMainFrame();
			NFDM plugin = startNfdm("eMP 1");
			SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showMediPlanConsentData("<Einwilligung><Version>1.0.1</Version><Einwilligungsdatum>2026-01-05</Einwilligungsdatum>"
					+ "<Vorname>Greta</Vorname><Nachname>Gespeichert</Nachname><Strasse>Altweg</Strasse><Hausnummer>9</Hausnummer><Postleitzahl>22222</Postleitzahl><Ort>Altstadt</Ort>"
					+ "<Wohnsitzlaendercode>D</Wohnsitzlaendercode></Einwilligung>"));
			List<String> texts = all(sidebarForm(plugin, "mediPlanConsentBaseDataForm"), JTextField.class).stream().map(JTextField::getText).toList();
			assertTrue(texts.containsAll(List.of("Greta", "Gespeichert", "Altweg", "9", "22222", "Altstadt")), texts.toString());
		} finally {
			// ProfileMP keeps its data statically, so it is cleared for later tests.
			ProfileMP.clearData();
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** NFD editor opened on a record whose emergency contact has four communications: all four are shown */
	@Test
	void contactWithFourCommunicationsIsShown() throws Exception {
		StringBuilder xml = new StringBuilder("<ns2:NFD_Document xmlns:ns2=\"urn:nfd\"><ns2:Notfalldaten><ns2:Versicherter><ns2:NFD_Benachrichtigungskontakt>"
				+ "<ns2:NFD_BK_Bezeichnung>Tochter</ns2:NFD_BK_Bezeichnung><ns2:NFD_BK_Nachname>Muster</ns2:NFD_BK_Nachname>");
		// Four communications whose numbers end in 1 to 4; only the last is checked, since it is
		// the one that needs a fourth row.
		for (int i = 1; i <= 4; i++) {
			xml.append("<ns2:NFD_BK_Kommunikation><Kommunikationsdaten><Telefonnummer>0123 ").append(i).append("</Telefonnummer></Kommunikationsdaten></ns2:NFD_BK_Kommunikation>");
		}
		xml.append("</ns2:NFD_Benachrichtigungskontakt></ns2:Versicherter></ns2:Notfalldaten></ns2:NFD_Document>");
		openMainFrame();
		try {
			NFDM plugin = startNfdm("0");
			SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showEmergencyData(xml.toString()));
			Form form = sidebarForm(plugin, "emergencyContactForm");
			// The fourth number and the label Kommunikation 4 show that the fourth communication
			// got its own field.
			assertTrue(all(form, JTextField.class).stream().anyMatch(f -> "0123 4".equals(f.getText())));
			assertTrue(all(form, JLabel.class).stream().anyMatch(l -> l.getText().contains("Kommunikation 4")));
		} finally {
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}

	/** "Diagnoseübernahme" of a diagnosis stored without an ICD code: it is offered and taken over with its date and text */
	@Test
	void diagnosisWithoutIcdCodeIsTakenOver() throws Exception {
		// A third diagnosis for patient 1 whose field after the text is empty, so it has no ICD
		// code.
		connector.executeCommand("EVA", "S ^NFDMDATA(\"DIAG\",1,3)=\"05.01.2026$&Akutdiagnose$&Kopfschmerz$&\"");
		try {
			openMainFrame();
			NFDM plugin = startNfdm("0");
			SwingUtilities.invokeAndWait(() -> ((MainPanel) plugin.getPanel()).sidebar.showEmergencyData(null));
			Form form = sidebarForm(plugin, "diagnosesForm");
			SwingUtilities.invokeAndWait(() -> click(form, "+"));
			SwingUtilities.invokeLater(() -> click(form, "Diagnoseübernahme"));

			JDialog dialog = shown("Diagnoseübernahme: Diagnosen auswählen");
			SwingUtilities.invokeAndWait(() -> {
				JTable table = all(dialog, JTable.class).get(0);
				// Row 2, the third row, is the diagnosis stored above; it is ticked and selected
				// as a click would do.
				table.setValueAt(Boolean.TRUE, 2, 0);
				table.setRowSelectionInterval(2, 2);
				click(dialog, "Auswahl übernehmen");
			});
			// Waits for the events the takeover queued, so the form is filled before it is read.
			SwingUtilities.invokeAndWait(() -> { });
			List<String> texts = all(form, JTextComponent.class).stream().map(JTextComponent::getText).toList();
			assertTrue(texts.containsAll(List.of("05.01.2026", "Kopfschmerz")), texts.toString());
		} finally {
			connector.executeCommand("EVA", "K ^NFDMDATA(\"DIAG\",1,3)");
			SwingUtilities.invokeAndWait(mainFrame::dispose);
		}
	}
}
