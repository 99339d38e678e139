/*
 * Starts an EVAServer on free ports and connects one EVAConnector to it. A dynamic proxy of
 * EVAClientInterface hands that connector to the card operation service. The test then sends the
 * card jobs as MUMPS calls and checks each Konnektor answer the way the client does. Raw answers
 * go through CommunicationOperationService.parseResponse and then
 * ExtractAndCheckResponseXmlOperation, which yields a Message that is either an error with text or
 * a payload node. Server, connector and proxy are static and shared by all tests, so records and
 * card entries written by one test stay for the next. The test that empties the card list restores
 * it in a finally block.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.dom4j.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.CommunicationOperationService;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Response;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.common.ExtractAndCheckResponseXmlOperation;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.common.GetCardsOperation;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.evaserver.EVAServer;

/**
 * The NFDM card jobs (card list, PIN, NFD write/read/delete on the eGK, QES) as the operations send them,
 * against the server stand-in and its seeded cards.
 */
class CardCommunicationTest {

	/**
	 * Because the field is static, JUnit makes one temporary directory for the whole class; the
	 * server keeps its data there and the proxy points the evaext path into it.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		// The first free port is the one the connector dials; the other two port arguments to
		// EVAServer.start are taken fresh and not used by the tests.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// Any interface method not named here falls to the default branch: boolean methods get
		// false, so the proxy never returns null for that primitive type, and all other methods
		// get null.
		client = (EVAClientInterface) Proxy.newProxyInstance(CardCommunicationTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				// The same 300 that the card calls below pass as an argument.
				case "getEIO": return 300;
				case "getPatientID": return 1L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getPathToEvaextEio": return data.resolve("evaext").toString();
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The client is registered once with both singletons before any test calls into them
		// through check or the operations.
		TILog.getInstance().registerEvaClient(client);
		CommunicationOperationService.getInstance().registerEvaClient(client);
	}

	@AfterAll
	static void stop() {
		// The null checks let the teardown run even when start failed before the connector or
		// server was assigned.
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * MumpsHelper builds the call string for the function and its arguments, which is run under
	 * "EVA"; the result is what the server writes back.
	 */
	private static String call(String function, Object... args) throws Exception {
		return connector.executeCommand("EVA", MumpsHelper.buildMumpsCall(function, args));
	}

	/** the payload node of a Konnektor answer, as CardCommunicator checks it; null with the error text in message */
	private static Message check(String answer, String responseElement) {
		// parseResponse must produce a Response; its body is the XML in which the extract
		// operation looks for the named response element.
		Response response = CommunicationOperationService.getInstance().parseResponse(answer);
		assertNotNull(response);
		ExtractAndCheckResponseXmlOperation operation = new ExtractAndCheckResponseXmlOperation(client);
		operation.setResponseElementName(responseElement);
		operation.setResponseXml(response.getBody());
		return operation.doOperation("Notfalldatenmanagement");
	}

	private static void storeRecord(String date, String time, String xml) throws Exception {
		// The record is stored as Base64 of its ISO-8859-15 bytes, the same charset the QES test
		// uses to decode it. STOREDATA gets patient 1, the date, the time and a trailing 1, and
		// ADDHIST then adds the history entry "erstellt".
		String base64 = Base64.getEncoder().encodeToString(xml.getBytes(Charset.forName("ISO-8859-15")));
		connector.executeCommand("EVA", MumpsHelper.buildMumpsCall("D STOREDATA^TIVER05", "1", date, time, base64, 1));
		connector.executeCommand("EVA", MumpsHelper.buildMumpsCall("D ADDHIST^TIVER05", "1", date, time, "erstellt"));
	}

	@Test
	void cardListShowsThePatientsEgkAndItsInsurantLeadsToThePatient() throws Exception {
		// The answer is "0>>>>" followed by card entries separated by ">>", each entry's fields
		// separated by "<<". Field 1 is the card type, field 6 starts with the client name before
		// "$&", and field 7 holds the number that GETPATNR maps back to patient 1.
		String cards = call("W $$callGetCards^TINFDM2", "300", "", "", "", "");
		assertTrue(cards.startsWith("0>>>>"));
		String egk = null;
		// substring(5) drops the "0>>>>" prefix; if several EGK entries exist, the last one is
		// kept.
		for (String card : cards.substring(5).split(">>")) {
			if (card.split("<<")[1].equals("EGK")) {
				egk = card;
			}
		}
		assertNotNull(egk);
		assertEquals("A123456789", egk.split("<<")[7]);
		assertEquals("Mandant1", egk.split("<<")[6].split("\\$&")[0]);
		assertEquals("1", call("W $$GETPATNR^TIVER04", "A123456789"));
	}

	/** with no card in the terminals the card list says so */
	@Test
	void anEmptyCardListSaysThatNoCardsWereFound() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Moves the seeded card list from ^PRM("TI","KARTE") into ^TMP("KARTE") so the terminals
		// look empty. The K before the M clears anything left in ^TMP first.
		connector.executeCommand("EVA", "K ^TMP(\"KARTE\") M ^TMP(\"KARTE\")=^PRM(\"TI\",\"KARTE\") K ^PRM(\"TI\",\"KARTE\")");
		try {
			AtomicReference<Message> cards = new AtomicReference<>();
			// on the event thread, as the side bar's actions ask for the cards
			SwingUtilities.invokeAndWait(() -> cards.set(new GetCardsOperation(client).doOperation("Notfalldatenmanagement")));
			assertEquals("Es wurden keine Karten gefunden", cards.get().getErrorText());
		} finally {
			// Merges the saved cards back and clears the copy even when an assertion failed, so
			// later tests still see the seeded cards.
			connector.executeCommand("EVA", "M ^PRM(\"TI\",\"KARTE\")=^TMP(\"KARTE\") K ^TMP(\"KARTE\")");
		}
	}

	@Test
	void nfdIsWrittenReadAndErasedOnTheEgk() throws Exception {
		// The document already carries a filled SignatureArzt; after the write and the read, the
		// decoded NFDDocument must equal these exact characters.
		String xml = "<?xml version='1.0' encoding='ISO-8859-15' ?><NFD_Document><Versicherten_ID>A123456789</Versicherten_ID><SignatureArzt>x</SignatureArzt></NFD_Document>";
		storeRecord("2026-01-02", "10:00:00", xml);

		// The write gets patient 1, the client, 300, the date and time of the record just stored,
		// then the SMC-B and eGK handles.
		assertFalse(check(call("W $$writeEmergencyDataToCard^NFDM", 1L, "Mandant1", 300, "2026-01-02", "10:00:00", "SMCB-1", "EGK-1"), "WriteNFDResponse").isError());

		Message read = check(call("W $$readEmergencyDataFromCard^NFDM", "Mandant1", 300, "SMCB-1", "EGK-1", "false"), "ReadNFDResponse");
		assertFalse(read.isError());
		// The read payload carries the document encoded inside the NFDDocument node;
		// XMLService.decodeXml turns it back into the text that was stored.
		assertEquals(xml, XMLService.decodeXml(((Node) read.getPayload()).selectSingleNode(".//NFDDocument").getStringValue()));

		assertFalse(check(call("W $$deleteEmergencyDataFromCard^NFDM", "Mandant1", 300, "SMCB-1", "EGK-1"), "EraseNFDResponse").isError());
		// After the erase, a second read must fail, with 5101 in its error text.
		Message empty = check(call("W $$readEmergencyDataFromCard^NFDM", "Mandant1", 300, "SMCB-1", "EGK-1", "false"), "ReadNFDResponse");
		assertTrue(empty.isError());
		assertTrue(empty.getErrorText().contains("5101"));
	}

	@Test
	void empMadeFromThePlanGoesOnTheEgkOnlyWithConsentAndLeavesWithIt() throws Exception {
		// as XMLService.writeMediPlanDataXML sends the plan's number, allergies and stamp for a new eMP record
		connector.executeCommand("EVA", MumpsHelper.buildMumpsCall("D writeMP^EMP", new Object[] { 1L, "2026-02-01", "09:00:00", "1", "Penicillin", "1" }));
		// Deletes any consent first so the plan write starts without one, whatever state earlier
		// runs left; this answer is not checked.
		call("W $$deleteMediPlanConsentFromCard^EMP", "Mandant1", 300, "SMCB-1", "EGK-1");
		Message refused = check(call("W $$writeMediPlanToCard^EMP", 1L, "Mandant1", 300, "2026-02-01", "09:00:00", "SMCB-1", "EGK-1", "AMTS-PIN"), "WriteMPResponse");
		// Without a consent the plan write is refused with 5102 in the error text.
		assertTrue(refused.getErrorText().contains("5102"));

		String consent = Base64.getEncoder().encodeToString("<Einwilligung><Nachname>Hausmann</Nachname></Einwilligung>".getBytes(Charset.forName("ISO-8859-15")));
		// The consent is stored for patient 1 under the same date and time as the plan and written
		// to the card; after that, the same plan write succeeds.
		connector.executeCommand("EVA", MumpsHelper.buildMumpsCall("D storeDataConsent^TIVER08", "1", "2026-02-01", "09:00:00", consent, 1));
		assertFalse(check(call("W $$writeMediPlanConsentToCard^EMP", 1L, "Mandant1", 300, "2026-02-01", "09:00:00", "SMCB-1", "EGK-1"), "WriteConsentResponse").isError());
		assertFalse(check(call("W $$writeMediPlanToCard^EMP", 1L, "Mandant1", 300, "2026-02-01", "09:00:00", "SMCB-1", "EGK-1", "AMTS-PIN"), "WriteMPResponse").isError());

		Message read = check(call("W $$readMediPlanDataFromCard^EMP", "Mandant1", 300, "SMCB-1", "EGK-1", "AMTS-PIN"), "ReadMPResponse");
		String emp = XMLService.decodeXml(((Node) read.getPayload()).selectSingleNode(".//MPData").getStringValue());
		// The plan read back holds the allergy passed to writeMP and a PZN that is not among the
		// values writeMP was given.
		assertTrue(emp.contains("<Allergien>Penicillin</Allergien>") && emp.contains("<PZN>01234567</PZN>"), emp);

		assertFalse(check(call("W $$deleteMediPlanConsentFromCard^EMP", "Mandant1", 300, "SMCB-1", "EGK-1"), "DeleteConsentResponse").isError());
		// Once the consent is deleted, reading the plan fails again with 5102.
		assertTrue(check(call("W $$readMediPlanDataFromCard^EMP", "Mandant1", 300, "SMCB-1", "EGK-1", "AMTS-PIN"), "ReadMPResponse").getErrorText().contains("5102"));
	}

	@Test
	void cardOperationIsRefusedUntilThePinOfTheSmcbIsVerified() throws Exception {
		// Sets piece 5 of the SMC-B's card entry (fields split by "<<") to VERIFIABLE, so the card
		// is treated as not yet verified.
		connector.executeCommand("EVA", "S $P(^PRM(\"TI\",\"KARTE\",\"SMCB-1\"),\"<<\",5)=\"VERIFIABLE\"");
		Message refused = check(call("W $$readPersonalConsentFromCard^NFDM", "Mandant1", 300, "SMCB-1", "EGK-1", "false"), "ReadDPEResponse");
		assertTrue(refused.isError());
		assertTrue(refused.getErrorText().contains("4085"));

		// callPINVERY takes the card entry as handle, type and name joined by "<<" and answers
		// "0>>>>VERIFIED". After that the read reaches the card and fails only with 5101.
		assertEquals("0>>>>VERIFIED", call("W $$callPINVERY^NFDM", "Mandant1", 300, "SMCB-1<<SMC-B<<Praxis Dr. Hausmann<<"));
		Message noData = check(call("W $$readPersonalConsentFromCard^NFDM", "Mandant1", 300, "SMCB-1", "EGK-1", "false"), "ReadDPEResponse");
		assertTrue(noData.getErrorText().contains("5101"));
	}

	@Test
	void qesFillsTheSignatureOfTheStoredNfdAndMarksItSigned() throws Exception {
		// The stored NFD has an empty, namespaced SignatureArzt element for the signing call to
		// fill.
		storeRecord("2026-01-03", "11:00:00", "<NFD_Document xmlns:ns2='n'><Daten>1</Daten><ns2:SignatureArzt/></NFD_Document>");

		String result = call("W $$callNFDSIG^TINFDM2", "Mandant1", "EVA", 300, "HBA-1", "1", "#DID02", "1", "2026-01-03", "11:00:00");
		assertTrue(result.startsWith("0>>>>"), result);
		// GETB64 returns the stored record as Base64, decoded here with ISO-8859-15, the charset
		// storeRecord used to encode it.
		String signed = new String(Base64.getDecoder().decode(call("W $$GETB64^TIVER05", "1", "2026-01-03", "11:00:00", 1)), Charset.forName("ISO-8859-15"));
		assertTrue(signed.matches(".*<ns2:SignatureArzt>[^<]+</ns2:SignatureArzt>.*"), signed);
		// History entry 2 follows the "erstellt" entry written by storeRecord and must begin with
		// "signiert^".
		assertTrue(call("W $$GETHISTC^TIVER05", "1", "2026-01-03", "11:00:00", 2).startsWith("signiert^"));

		// Signing the same record with the SMC-B handle instead of HBA-1 must fail with a result
		// starting "-188>>".
		assertTrue(call("W $$callNFDSIG^TINFDM2", "Mandant1", "EVA", 300, "SMCB-1", "1", "#DID02", "1", "2026-01-03", "11:00:00").startsWith("-188>>"));
	}
}
