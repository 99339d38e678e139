/*
 * Runs the colleague search end to end against a local HTTPS server. The setup starts the server,
 * points the kollegensuche.url property at its port and makes the JVM trust the certificate store
 * file in the directory handed to the server. Each test takes the Kollegensuche instance, sets
 * query parameters, calls search and checks the PractitionerRole results. The server must be
 * running and the properties must be set before the first search.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.kollegensuche.KollegensucheServer;

/**
 * The search of the KBV directory against its HTTPS stand-in on 127.0.0.1 (setting -Dkollegensuche.url).
 */
class KollegensucheTest {

	@TempDir
	static Path dir;

	private static KollegensucheServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new KollegensucheServer(0, dir, null);
		// The URL below reads the port through getPort, so it is built only after start has run.
		server.start();
		System.setProperty("kollegensuche.url", "https://127.0.0.1:" + server.getPort() + "/FHIR/");
		System.setProperty("javax.net.ssl.trustStore", dir.resolve("kollegensuche-trust.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterAll
	static void stop() {
		// Only the trust store properties are cleared here; kollegensuche.url stays set for the
		// rest of the JVM.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void aSearchByPostalCodeLinksEachRoleToItsDoctorPracticeAndPlace() {
		Kollegensuche suche = Kollegensuche.getInstance(new EVAConnector(Logger.getLogger("test")));
		suche.setParameter(Query.PLZ, "12345");
		suche.setParameter(Query.FACHGEBIET, "Innere Medizin und Kardiologie");
		suche.search();

		List<PractitionerRole> roles = suche.getSearchResults();
		// Exactly one role matches both the postal code and the specialty in the server's data.
		assertEquals(1, roles.size());
		PractitionerRole role = roles.get(0);
		assertEquals("Dr. med. Petra Herzog", role.practitioner.getFullName());
		assertEquals("2345678", role.practitioner.getBaseLANR());
		assertEquals(List.of("en", "fr"), role.practitioner.getLanguageCodeList());
		assertEquals("Marktplatz 2, 12345 Musterstadt", role.organization.getStreet() + ", " + role.organization.getPostalCode() + " " + role.organization.getCity());
		// Contact.FAX selects the role's fax entries; exactly one number is expected.
		assertEquals(List.of("01234 22223"), role.getTelecomList(Contact.FAX));
	}

	@Test
	void aSearchByPracticeNumberIgnoresTheOtherParameters() {
		Kollegensuche suche = Kollegensuche.getInstance(new EVAConnector(Logger.getLogger("test")));
		suche.setParameter(Query.BSNR_LANR, "234567800");
		// ORT is set as well but must not narrow the result, because the practice number decides.
		suche.setParameter(Query.ORT, "Nachbardorf");
		suche.search();

		// The last names of all returned roles are sorted and joined, so the check does not depend
		// on the order of the results.
		assertEquals("Augustin, Herzog", suche.getSearchResults().stream().map(r -> r.practitioner.getLastName()).sorted().collect(Collectors.joining(", ")));
	}
}
