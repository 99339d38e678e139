package de.dalredor.EVAClient.module.notfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileMPRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.notfall.rework.utility.HTMLService;
import de.dalredor.EVAClient.module.notfall.tools.MediPlanDataProfile;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.evaserver.EVAServer;

/**
 * NFDM jobs through the plug-in's own classes against the server stand-in (GT.M) and a loopback TI-Dienst.
 */
class NotfallTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		client = (EVAClientInterface) Proxy.newProxyInstance(NotfallTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				case "getPathToEvaextEio": return data.resolve("evaext").toString();
				case "getPatientID": return 1L;
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		TILog.getInstance().registerEvaClient(client);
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

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void dataProfileIsCreatedReadAndDeleted() throws Exception {
		// as DataProfileDialog.save sends it: a new profile has the ID -1
		String[] values = { "-1", "Anna", "Arzt", "Hauptstraße", "1", "", "12345", "Musterstadt", "D", "Arzt", "Dr. Anna Arzt", "Allgemeinmedizin", "Musterstadt" };
		for (int i = 0; i < values.length; i++) {
			values[i] = MumpsHelper.escapeQuotationMarks(values[i]);
		}
		String id = connector.executeCommand("EVA", "W $$setDataProfile^TIVER05(\"" + String.join("\"_$C(31)_\"", values) + "\")");

		ArrayList<NFDMDataProfile> profiles = ProfileRepository.getInstance().readProfiles();
		NFDMDataProfile profile = profiles.stream().filter(p -> p.getID().equals(id)).findFirst().orElseThrow();
		assertEquals("Hauptstraße", profile.getAgreement().getStreet());
		assertEquals("Musterstadt", profile.getAgreement().getTown());
		assertEquals("Allgemeinmedizin", profile.getRecord().getProfession());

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
		repository.setCreate(true);
		repository.setDateNew("2026-03-01");
		repository.setTimeNew("10:00:00.123");
		repository.write(null, null, true, false);

		ArrayList<String> history = repository.getHistory("2026-03-01", "10:00:00");
		assertEquals(1, history.size());
		assertTrue(history.get(0).startsWith("erstellt^"), history.get(0));
	}

	@Test
	void recordIsShownAsHtmlFromItsStoredXml() throws Exception {
		String xml = "<MP><Mediplan_Nr>1</Mediplan_Nr><Medikament><Name>Ramipril 5 mg Tabletten</Name><PZN>01234567</PZN></Medikament></MP>";
		assertNull(HTMLService.openHtmlFile(client, Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.ISO_8859_1)), "1_2026-02-01_09-00-00", "stylesheet_emp", "eMP"));
		String html = Files.readString(data.resolve("evaext/PROG/TICLIENT/eMP/EVA/1_2026-02-01_09-00-00.html"));
		assertTrue(html.contains("Name: Ramipril 5 mg Tabletten") && html.contains("PZN: 01234567"), html);

		assertTrue(HTMLService.openHtmlFile(client, "", "leer", "stylesheet_emp", "eMP").startsWith("Der Datensatz konnte nicht"));
	}

	@Test
	void writeRequestGoesToTheTIDienstAndReadsUpToTheEndMarker() throws Exception {
		try (ServerSocket tiDienst = new ServerSocket(0)) {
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
			assertEquals("OK&all&", communicator.writeDocument("WRITENFD&127.0.0.1&M1", 5000));
			assertEquals("WRITENFD&127.0.0.1&M1", request.get());
		}
	}

	@Test
	void unreachableTIDienstAnswersWithAConnectionError() throws Exception {
		Communicator communicator = new Communicator("127.0.0.1", freePort(), Logger.getLogger("test"), client);
		assertTrue(communicator.signDocument("SINFD&x", 2000).startsWith("CONNECTIONERROR&"));
	}

	@Test
	void emptyRequiredFieldIsListedAsErrorUntilFilled() {
		ErrorList.clear();
		RequiredValidator validator = new RequiredValidator("Nachname", "Es muss ein Nachname eingetragen werden.");
		validator.addLabelOfField(new JLabel("Nachname"));
		JTextField field = new JTextField("  ");

		assertTrue(validator.evaluate(field));
		assertEquals("Nachname", ErrorList.getErrors().get(0).getFieldName());

		field.setText("Muster");
		assertFalse(validator.evaluate(field));
		assertTrue(ErrorList.getErrors().isEmpty());
	}
}
