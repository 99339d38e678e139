/*
 * Reads the seeded data of an EVAServer through one EVAConnector; both are shared by all tests of
 * the class. The tests cover the patient model, the archive lookup maps and the ePA mapping
 * tables. The asserted values are those of the seed, so a change to the seed means changing these
 * expectations. Teardown disconnects before stopping the server, and its null checks let it run
 * even if startup failed.
 */
package de.dalredor.EVAJavaCouplingInterface;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAJavaCouplingInterface.evaarchiv.ArchivistMap;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocTypeMap;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.SenderMap;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping;
import de.dalredor.evaserver.EVAServer;

/**
 * Classes of the server library that read the seeded data of the server stand-in (GT.M).
 */
class ServerLibraryTest {

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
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

	@Test
	void patientOfTheSeedData() throws Exception {
		// Patient number 2 of the seed.
		EVAPatient patient = connector.getEVAPatient("EVA", 2);
		assertEquals("Müller", patient.getNachname());
		assertEquals("Erika", patient.getVorname());
		assertEquals("Dr.", patient.getTitel());
		// The birth date is a leap day and comes back formatted as dd.MM.yyyy.
		assertEquals("29.02.1984", patient.getGeburtsdatumAsString());
		assertEquals("W", patient.getGeschlecht());
		assertEquals("12345 Musterstadt", patient.getOrt());
		assertEquals("Beispiel BKK", patient.getKasse());
		assertEquals("B987654321", patient.getVersichertenNummer());
		// No date of death gives null, not an empty string.
		assertNull(patient.getVerstorbenAm());
		assertTrue(patient.isHauptkarte());
		// the family doctor is read from the referring doctors
		EVAUeberweisenderArzt arzt = patient.getDoctorByID(patient.getHausarzt());
		assertEquals("Specht", arzt.getNachname());
		assertEquals("765432100", arzt.getBSNR());
		// getBevorzugterVersandweg returns FAX instead of its empty argument, while getKIMMail
		// returns the "-" it was given.
		assertEquals("FAX", arzt.getBevorzugterVersandweg(""));
		assertEquals("-", arzt.getKIMMail("-"));
	}

	@Test
	void archiveListsReloadAndAddASender() throws Exception {
		DocTypeMap docTypes = new DocTypeMap(connector, "EVA");
		// reload(false, false) yields three types. reload(true, true) also brings in type 4, which
		// is marked deleted.
		docTypes.reload(false, false);
		assertEquals(3, docTypes.getMap().size());
		assertTrue(docTypes.getMap().get(2).hasReadConfirmation());
		docTypes.reload(true, true);
		assertTrue(docTypes.getMap().get(4).isDeleted());

		ArchivistMap archivists = new ArchivistMap(connector, "EVA");
		archivists.reload();
		// Archivists are keyed by their short code. The blank key " " is a seeded entry with an
		// empty password.
		assertEquals("01", archivists.getMap().get("HH").getAKZ());
		assertEquals("geheim", archivists.getMap().get("PP").getPassword());
		assertEquals("", archivists.getMap().get(" ").getPassword());

		SenderMap senders = new SenderMap(connector, "EVA");
		senders.reload(false, false);
		// Senders are keyed by number, with -1 for the entry without a sender. The map is
		// navigable, so lastEntry below finds the highest key.
		assertEquals("Ohne Absender", senders.getMap().get(-1).getName());
		assertFalse(senders.getMap().containsKey(3));
		// SETNEU^ARCHIV06 adds a sender, and the test expects its output to begin with 0. After
		// reloading, the new sender is the last entry.
		assertTrue(connector.executeCommand("EVA", "D SETNEU^ARCHIV06(\"Praxis Ärztehaus\")").startsWith("0"));
		senders.reload(false, false);
		assertEquals("Praxis Ärztehaus", senders.getMap().lastEntry().getValue().getName());
	}

	@Test
	void epaMappingWithKdlCodes() {
		// Mapping is loaded statically from the server, and the getters below read the loaded
		// tables.
		assertTrue(Mapping.initialize(connector, "EVA"));
		assertEquals(2, Mapping.getMappingCodes(Mapping.EPADocumentProperty.CLASS_CODE).size());
		// The second TYPE_CODE entry of the seed is marked deprecated.
		assertTrue(Mapping.getMappingCodes(Mapping.EPADocumentProperty.TYPE_CODE).get(1).isDeprecated());
		// KDL codes refer to their class code, whose display name is read back.
		assertEquals("Befundbericht", Mapping.getKDLCodes().get(0).getClassCode().getDisplayName());
	}
}
