/*
 * Tests login to a POP3S mailbox that GreenMail serves on the loopback address, using a PIN and a
 * password. The login state is checked through a failed attempt, a successful one and a logout.
 * The second test starts a server on free ports and stores a list of permitted users in it. It
 * then checks that a login with the full address entered succeeds and keeps that address as the
 * user.
 */
package de.dalredor.EVAClient.kvconnect.ui.login;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/** Anmeldung am KV-Connect-Postfach (GreenMail als POP3S auf 127.0.0.1:8995). */
class LoginServiceTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(8995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S));

	@Test
	void anmeldungMitPinUndPasswort() throws Exception {
		KVConnect.logger = Logger.getLogger("kvc-test");
		// das Postfach erwartet Länge der PIN, PIN und Passwort in einem
		greenMail.setUser("dr.hausmann@kv-safenet.de", "dr.hausmann", "041234geheim");
		// With PIN 1234 (length 4, written 04) and password geheim, the mailbox secret is
		// 041234geheim. PIN 9999 would give 049999geheim, which does not match, so the first
		// attempt fails.
		LoginService service = new LoginService(null, "127.0.0.1");
		// A failed attempt must leave the service logged out.
		assertFalse(service.authenticate("dr.hausmann", "geheim".toCharArray(), "9999".toCharArray(), null));
		assertFalse(service.isLoggedIn());
		assertTrue(service.authenticate("dr.hausmann", "geheim".toCharArray(), "1234".toCharArray(), null));
		assertTrue(service.isLoggedIn());
		service.logout();
		assertFalse(service.isLoggedIn());
	}

	@Test
	void zulassungsPruefungMeldetMitDemEingegebenenNamenAn(@TempDir Path data) throws Exception {
		KVConnect.logger = Logger.getLogger("kvc-test");
		// Here the mailbox login name is the full address, so the service must send the name
		// exactly as it was entered.
		greenMail.setUser("dr.hausmann@kv-safenet.de", "dr.hausmann@kv-safenet.de", "041234geheim");
		int port = freePort();
		EVAServer server = EVAServer.start(data, port, freePort(), freePort(), null);
		EVAConnector connector = new EVAConnector(Logger.getLogger("test"));
		try {
			connector.connect("127.0.0.1:" + port);
			// nur dr.hausmann ist im Bereich EVA zugelassen
			connector.executeCommand("EVA", "S ^PRM(\"KVCONNECT\",\"USER\",\"CHK\")=\"X\",^PRM(\"KVCONNECT\",\"USER\",\"LIST\",1)=\"dr.hausmann\"");
			LoginService service = new LoginService(connector, "127.0.0.1", "EVA", null);
			assertTrue(service.authenticate("dr.hausmann@kv-safenet.de", "geheim".toCharArray(), "1234".toCharArray(), null));
			// getUser returns the name as entered, domain included.
			assertEquals("dr.hausmann@kv-safenet.de", service.getUser());
		} finally {
			// Disconnects before stopping the server, and does so even when an assertion failed.
			connector.disconnect();
			server.stop();
		}
	}
}
