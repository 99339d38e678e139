package de.dalredor.EVAClient.MarcumarPass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDGruppe;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDKapitel;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDSubGruppe;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.ICDTexte;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * MarcumarPass against the server stand-in (MPASSP, seed plugins003-008.zwr: ICD catalogue).
 */
class MarcumarPassTest {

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

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String text(javax.swing.JPopupMenu menu, int i) {
		return ((JMenuItem) menu.getComponent(i)).getText();
	}

	@Test
	void icdPickerWalksTheCatalogueDownToTheDiagnosis() {
		JTextField diagnose = new JTextField();
		ICDKapitel kapitel = new ICDKapitel(connector, diagnose, "EVA", 0, 0);
		assertEquals(2, kapitel.getComponentCount());
		assertEquals("IX Krankheiten des Kreislaufsystems", text(kapitel, 0));

		ICDGruppe gruppe = new ICDGruppe(connector, diagnose, "EVA", 0, 0, text(kapitel, 0));
		assertEquals("I30-I52  |  Sonstige Formen der Herzkrankheit", text(gruppe, 0));

		ICDSubGruppe sub = new ICDSubGruppe(connector, diagnose, "EVA", 0, 0, text(kapitel, 0), "I30-I52 # Sonstige Formen der Herzkrankheit");
		assertEquals("I48  |  Vorhofflimmern und Vorhofflattern", text(sub, 0));

		ICDTexte texte = new ICDTexte(connector, diagnose, "EVA", 0, 0, text(kapitel, 0), "I30-I52 # Sonstige Formen der Herzkrankheit", "I48", text(sub, 0));
		assertEquals("I48.1 | Vorhofflimmern, persistierend", text(texte, 1));
	}
}
