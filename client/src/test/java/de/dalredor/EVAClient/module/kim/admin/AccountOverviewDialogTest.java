/*
 * Tests KIM account administration by calling the static request methods of AccountOverviewDialog,
 * RegisterDialogStep3, RequestDialog and OOODialog directly, with no dialog shown. start()
 * launches an EVAServer and KimServices, sets the KIM statics by hand instead of running KIM.init,
 * writes the account manager port and the CertificateService endpoint into ^PRM, and then runs
 * initVariables and installs the HTTP client. All tests share one database and rely on the seeded
 * account with index 1.
 */
package de.dalredor.EVAClient.module.kim.admin;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.CardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.CardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.OOORequest1_5;
import de.dalredor.EVAClient.module.kim.admin.am.OOOResponse1_5;
import de.dalredor.EVAClient.module.kim.admin.am.RegisterRequest1_5;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StateRequest;
import de.dalredor.EVAClient.module.kim.admin.am.StateResponse;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;
import de.dalredor.kimservices.KimServices;

/** KIM account administration against the server stand-in (GT.M, seed kim.zwr) and the account manager stand-in */
class AccountOverviewDialogTest {

	/**
	 * Shared by the server, by KimServices and by the files the tests write under evaext.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static HttpsServer kimServices;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		KIM.logger = Logger.getAnonymousLogger();
		KIM.evaConnector = new EVAConnector(KIM.logger);
		KIM.evaConnector.connect("127.0.0.1:" + port);
		// Every executeCommand in this class runs for "EVA".
		KIM.uci = "EVA";
		KimServices.evaDaten = data;
		// port is reused: from here on it is the KimServices port, which both globals below name.
		kimServices = KimServices.start(port = freePort());
		// the account manager and the Konnektor's CertificateService are the stand-in on this port
		KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\")=" + port
				+ ",^PRM(\"TI\",\"KONNEKTOR\",\"SDS\",\"127.0.0.1\",\"CertificateService\",\"endpoint\")=\"https://127.0.0.1:" + port + "/CertificateService\"");
		// Called after the parameter globals are written and must return "SUCCESS" before any
		// request method is used.
		assertEquals("SUCCESS", AccountOverviewDialog.initVariables());
		AccountOverviewDialog.setDummyHttpClient(AccountOverviewDialog.createDummyHttpClient());
	}

	@AfterAll
	static void stop() {
		kimServices.stop(0);
		KIM.evaConnector.disconnect();
		server.stop();
	}

	@Test
	void cardsComeFromTheTerminalsOfTheRequestedMandant() {
		CardRequest request = new CardRequest();
		request.setMandantId("Mandant1");
		// One ICCSN for the mandant; exactly one card must come back, with the handle, type and
		// slot asserted below.
		request.setIccsns(new String[] { "80276883110000000002" });
		CardResponse response = AccountOverviewDialog.amGetCards(request);
		assertEquals(0, response.getCode(), response.getErrortext());
		assertEquals(1, response.getCards().length);
		assertEquals("SMCB-1", response.getCards()[0].getHandle());
		assertEquals("SMC-B", response.getCards()[0].getType());
		assertEquals(2, response.getCards()[0].getSlotId());

		// "Verfügbare Konnektoren abfragen": the raw list of all cards
		StandardResponse connectors = AccountOverviewDialog.getConnectors();
		assertEquals(0, connectors.getCode());
		assertTrue(connectors.getErrortext().contains("\"HBA-1\""), connectors.getErrortext());
	}

	@Test
	void newAccountTakesTheTelematikIdOfItsSmcBAndIsRegistered() throws Exception {
		// createDirectories does nothing if the directory already exists, so the order of this
		// test and the p12 test does not matter.
		Files.createDirectories(data.resolve("evaext"));
		// Index 2 keeps the new account apart from the seeded account 1 used by the other tests.
		Account account = new Account(2);
		account.setMandantId("Mandant1");
		account.setClientSystemId("EVA");
		account.setWorkplaceId("300");
		account.setCardHandle("SMCB-1");
		account.setUserId("Praxis Dr. Hausmann");
		account.setUsername("praxis.neu@kim.example");
		// step 2: the Telematik-ID from the Admission extension of the SMC-B's encryption certificate
		String certificate = AccountOverviewDialog.getCertificateEncCurl(account);
		assertTrue(certificate.startsWith("ENC&&"), certificate);
		assertEquals("ID&&1-2-123456601", AccountOverviewDialog.getTelematikId(certificate.substring(5), false, KIM.logger));

		// step 3 (KIM Clientmodul 1.5): registration with the initial password, which the new one replaces
		RegisterRequest1_5 register = new RegisterRequest1_5();
		register.setCardHandle(account.getCardHandle());
		register.setMandantId(account.getMandantId());
		register.setClientSystemId(account.getClientSystemId());
		register.setWorkplaceId(account.getWorkplaceId());
		register.setUserId(account.getUserId());
		register.setUsername(account.getUsername());
		// The state request then logs in with the new password, so "registered" also proves the
		// change from Start123 to Geheim123 took effect.
		register.setPassword("Start123");
		register.setNewPassword("Geheim123");
		StandardResponse registered = RegisterDialogStep3.amRegisterAccount1_5(register);
		assertEquals(0, registered.getCode(), registered.getErrortext());
		StateRequest state = new StateRequest();
		state.setUsername(account.getUsername());
		state.setPassword("Geheim123");
		StateResponse response = RequestDialog.amGetState(state);
		assertEquals(0, response.getCode(), response.getErrortext());
		assertEquals(StateResponse.State.registered, response.getState());
	}

	@Test
	void outOfOfficeNoteOfTheSeededAccountIsSetWithItsStoredPasswordAndReadBack() throws Exception {
		// "Abwesenheitsnotiz" opens only with the password stored for the account, which it reads without asking
		String password = AccountOverviewDialog.readPassword(1);
		assertEquals("geheim", password);
		// the account at the account manager as the README registers it
		RegisterRequest1_5 register = new RegisterRequest1_5();
		register.setUsername("praxis.hausmann@kim.example");
		register.setPassword(password);
		register.setNewPassword(password);
		// Old and new password are the same, so the stored password stays valid after registering.
		assertEquals(0, RegisterDialogStep3.amRegisterAccount1_5(register).getCode());
		// saving: the note goes to the account manager, then into the database, from which the overview reads it again
		OOORequest1_5 note = new OOORequest1_5();
		note.setUsername("praxis.hausmann@kim.example");
		note.setPassword(password);
		note.setActive(true);
		note.setMessage("Urlaub bis Montag");
		OOOResponse1_5 response = OOODialog.amOutOfOffice1_5(note, "POST");
		assertEquals(0, response.getCode(), response.getErrortext());
		// Stores the note for account 1 as active with the message and two timestamps;
		// readAccountInformation then reloads the list the overview shows.
		assertEquals("SUCCESS", AccountOverviewDialog.insertOOO(1, true, "2030-01-07T00:00:00", "2030-01-01T00:00:00", "Urlaub bis Montag"));
		assertEquals("SUCCESS", AccountOverviewDialog.readAccountInformation());
		// get() throws NoSuchElementException if account 1 is not in the reloaded list.
		Account account = AccountOverviewDialog.getListAccounts().stream().filter(a -> a.getIndex() == 1).findFirst().get();
		assertTrue(account.isActive());
		assertEquals("Urlaub bis Montag", account.getMessage());
	}

	@Test
	void certificateExpiryOnAFullMinuteIsRead() {
		// validTo is stored as LocalDateTime.toString gives it, which leaves out zero seconds
		assertEquals(new GregorianCalendar(2030, 0, 31, 23, 59, 0), AccountOverviewDialog.getGregorianCalendar("2030-01-31T23:59"));
	}

	@Test
	void clientSystemCertificateGoesIntoTheDatabaseAndBackAsFile() throws Exception {
		// 2500 bytes from a fixed seed: the same arbitrary binary content every run.
		byte[] p12 = new byte[2500];
		new Random(16).nextBytes(p12);
		Path file = Files.createDirectories(data.resolve("evaext")).resolve("eva.p12.orig");
		Files.write(file, p12);
		assertEquals("SUCCESS", AccountOverviewDialog.writeFileToGlobal(file.toString(), new String[] { "TI", "KONNEKTOR", "eva.p12" }));
		// The result is "0>>>>" followed by the path of the written file; substring(5) leaves that
		// path.
		String result = KIM.evaConnector.executeCommand(KIM.uci, "W $$writeP12ForId^TICURL1(\"\",\"1\")");
		assertTrue(result.startsWith("0>>>>"), result);
		assertArrayEquals(p12, Files.readAllBytes(Paths.get(result.substring(5))));
		// the Konnektor HTTP client reads it back whole
		assertArrayEquals(p12, java.util.Base64.getDecoder().decode(AccountOverviewDialog.getCertFromDatabase(new String[] { "TI", "KONNEKTOR", "eva.p12" })));
	}
}
