/*
 * Checks that ETSResponseRetriever turns an eTerminservice FHIR answer into stored billing records
 * on a locally started EVAServer, reached through one connector for the UCI "EVA". Each test hands
 * XML to retrieve, checks the colon-separated answer, then reads the newest records back through
 * Database and splits them on '^' to compare fields by position. start has to connect the shared
 * connector before any test runs, and stop disconnects it before stopping the server. The server
 * data lives for the whole class, so records from one test stay behind; tests therefore locate
 * their own records from the current size rather than from fixed positions.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * Storing the eTerminservice answer against the server stand-in (ETSPRO1, seed ets.zwr: two appointments).
 */
class ETSResponseRetrieverTest {

	/**
	 * Static, so JUnit creates one directory for the whole class; the server keeps its data in it.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static final Logger LOGGER = Logger.getLogger("test");

	@BeforeAll
	static void start() throws Exception {
		// The connector dials this first port; the two further free ports are only handed to the
		// server.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(LOGGER);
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

	/**
	 * Each call uses a fresh retriever, so no XML set by an earlier call is carried over. The XML
	 * is set before retrieve, whose returned string is what the tests compare.
	 */
	private static String retrieve(String xml) {
		ETSResponseRetriever retriever = new ETSResponseRetriever(LOGGER, connector, "EVA");
		retriever.setDOMasString(xml);
		return retriever.retrieve();
	}

	@Test
	void appointmentsOfTheAnswerAreStoredAndAssigned() {
		String xml = "<Bundle xmlns=\"http://hl7.org/fhir\"><entry><resource><Appointment>"
				+ "<meta><lastUpdated value=\"2025-12-12\"/></meta><identifier><value value=\"C9XX-0001-TEST\"/></identifier>"
				+ "<status value=\"booked\"/><priority value=\"urgent\"/><start value=\"2025-12-18T10:00:00+01:00\"/>"
				+ "<end value=\"2025-12-18T10:15:00+01:00\"/></Appointment></resource></entry>"
				+ "<entry><resource><Patient><name><family value=\"Müller\"/><given value=\"Erika\"/></name>"
				+ "<gender value=\"female\"/><birthDate value=\"1953-02-14\"/></Patient></resource></entry></Bundle>";

		// The repeat call below expects the last count to fall from 1 to 0, so that field counts
		// appointments newly added.
		assertEquals("S:1:1:1", retrieve(xml));

		// The size comes back as a string. Fetching index size gives the record just written; with
		// only the two seeded appointments stored beforehand, size is "3" and record 3 is this
		// appointment.
		String size = Database.fetchBillingInformationSize(connector, "EVA", LOGGER);
		// The limit -1 keeps empty trailing fields, so high indexes stay in range when the last
		// fields are empty.
		String[] record = Database.fetchBillingInformation(connector, "EVA", LOGGER, Integer.parseInt(size)).split("\\^", -1);
		assertEquals("C9XX-0001-TEST", record[0]);
		assertEquals("2025-12-18T10:00:00+01:00", record[2]);
		assertEquals("urgent", record[4]);
		// Field 7 holds the number of the practice patient the appointment was assigned to, and
		// field 8 holds the name in "family, given" form.
		assertEquals("2", record[7]);
		assertEquals("Müller, Erika", record[8]);
		// the same appointment again is an update, not a new one
		assertEquals("S:1:1:0", retrieve(xml));
	}

	@Test
	void errorAnswerAndBrokenXmlAreReportedAsFailures() {
		String outcome = "<OperationOutcome xmlns=\"http://hl7.org/fhir\"><issue><severity value=\"error\"/>"
				+ "<code value=\"security\"/><diagnostics value=\"Zertifikat abgelaufen\"/></issue></OperationOutcome>";
		// Splitting on ':' lines up only because the diagnostics text contains no colon. Token 2
		// is the severity, which Mappings.mapErrorLevel turns into a German level word.
		String[] tokens = retrieve(outcome).split(":");
		assertEquals("F", tokens[0]);
		assertEquals("Fehler", Mappings.mapErrorLevel(tokens[2]));
		assertEquals("security", tokens[3]);
		assertEquals("Zertifikat abgelaufen", tokens[4]);
		// Input that cannot be parsed is reported as an "F" answer instead of throwing.
		assertEquals("F", retrieve("<kein xml").split(":")[0]);
		// mapSince turns a yyyyMMdd string into dd.MM.yyyy, and an empty string stays empty.
		assertEquals("01.12.2025", Mappings.mapSince("20251201"));
		assertEquals("", Mappings.mapSince(""));
	}

	@Test
	void eachAppointmentKeepsItsOwnContainedPatient() {
		String xml = "<Bundle xmlns=\"http://hl7.org/fhir\">"
				+ "<entry><resource><Appointment><contained><Patient><name><family value=\"Mustermann\"/><given value=\"Max\"/></name>"
				+ "<birthDate value=\"1960-03-15\"/></Patient></contained><identifier><value value=\"C9XX-0002-TEST\"/></identifier></Appointment></resource></entry>"
				+ "<entry><resource><Appointment><contained><Patient><name><family value=\"Weber\"/><given value=\"Jana\"/></name>"
				+ "</Patient></contained><identifier><value value=\"C9XX-0003-TEST\"/></identifier></Appointment></resource></entry></Bundle>";

		// There are two appointments and each carries its own contained Patient, so all three
		// counts are 2.
		assertEquals("S:2:2:2", retrieve(xml));

		int size = Integer.parseInt(Database.fetchBillingInformationSize(connector, "EVA", LOGGER));
		// size-1 and size are the two records just written, in the same order as the bundle
		// entries.
		String[] first = Database.fetchBillingInformation(connector, "EVA", LOGGER, size - 1).split("\\^", -1);
		String[] second = Database.fetchBillingInformation(connector, "EVA", LOGGER, size).split("\\^", -1);
		assertEquals("Mustermann, Max", first[8]);
		// assigned to the practice's patient 1 by name
		assertEquals("1", first[7]);
		assertEquals("Weber, Jana", second[8]);
	}

	@Test
	void eachAppointmentGetsThePatientAndPracticeItRefersTo() {
		// Here the patients and practitioner roles are separate bundle entries, linked by
		// "Patient/id" and "PractitionerRole/id" references. The swapped expectations below show
		// that each reference is resolved by id and not by where the entry sits.
		String xml = "<Bundle xmlns=\"http://hl7.org/fhir\">"
				+ "<entry><resource><Appointment><identifier><value value=\"C9XX-0004-TEST\"/></identifier>"
				+ "<participant><actor><reference value=\"Patient/p1\"/></actor></participant>"
				+ "<participant><actor><reference value=\"PractitionerRole/r1\"/></actor></participant></Appointment></resource></entry>"
				+ "<entry><resource><Appointment><identifier><value value=\"C9XX-0005-TEST\"/></identifier>"
				+ "<participant><actor><reference value=\"Patient/p2\"/></actor></participant>"
				+ "<participant><actor><reference value=\"PractitionerRole/r2\"/></actor></participant></Appointment></resource></entry>"
				+ "<entry><fullUrl value=\"https://ets.example/fhir/Patient/p1\"/><resource><Patient><id value=\"p1\"/>"
				+ "<name><family value=\"Schulz\"/><given value=\"Anna\"/></name><gender value=\"female\"/></Patient></resource></entry>"
				+ "<entry><fullUrl value=\"https://ets.example/fhir/Patient/p2\"/><resource><Patient><id value=\"p2\"/>"
				+ "<name><family value=\"Becker\"/><given value=\"Paul\"/></name><gender value=\"male\"/></Patient></resource></entry>"
				+ "<entry><resource><PractitionerRole><id value=\"r1\"/><identifier><value value=\"111111100\"/></identifier></PractitionerRole></resource></entry>"
				+ "<entry><resource><PractitionerRole><id value=\"r2\"/><identifier><value value=\"222222200\"/></identifier></PractitionerRole></resource></entry></Bundle>";

		assertEquals("S:2:2:2", retrieve(xml));

		int size = Integer.parseInt(Database.fetchBillingInformationSize(connector, "EVA", LOGGER));
		String[] first = Database.fetchBillingInformation(connector, "EVA", LOGGER, size - 1).split("\\^", -1);
		String[] second = Database.fetchBillingInformation(connector, "EVA", LOGGER, size).split("\\^", -1);
		// Joining fields 0, 8, 9 and 12 lets one assertion check the identifier, name, gender and
		// the role's identifier together.
		assertEquals("C9XX-0004-TEST|Schulz, Anna|female|111111100", String.join("|", first[0], first[8], first[9], first[12]));
		assertEquals("C9XX-0005-TEST|Becker, Paul|male|222222200", String.join("|", second[0], second[8], second[9], second[12]));
	}
}
