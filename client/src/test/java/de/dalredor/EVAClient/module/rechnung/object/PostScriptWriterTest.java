/*
 * Starts an EVAServer, connects to it and wraps the connector in a proxy client set to patient 3
 * with the shortcut "DR". Tests build a PostScriptWriter from template blocks wrapped in
 * TextPaneElement. They then check whether an invoice is created, the computed sum, the PostScript
 * file and the billing state on the server, which is read through MUMPS commands. One test drives
 * PrintViewPanel after storing a follow-page template. Another calls the static sumOf directly on
 * raw position rows.
 */
package de.dalredor.EVAClient.module.rechnung.object;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.Components;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAClient.module.rechnung.view.PrintViewPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * BG invoice print against the server stand-in (BGInvoice, seed rechnung.zwr: open BG invoice of patient 3).
 */
class PostScriptWriterTest {

	/**
	 * JUnit creates this directory once for the class; it serves as the server's data directory.
	 */
	@TempDir
	static Path data;

	@TempDir
	static Path home;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// Only the five named methods get an answer; any other method returns null.
		client = (EVAClientInterface) Proxy.newProxyInstance(PostScriptWriterTest.class.getClassLoader(),
				new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getUCI": return "EVA";
						case "getPatientID": return 3L;
						case "getEVAConnector": return connector;
						case "getLogger": return Logger.getLogger("test");
						case "getDokumentationsKuerzel": return "DR";
						default: return null;
					}
				});
		// user.home points to a "home" subdirectory, and the file read in the first test is built
		// from the same resolve.
		System.setProperty("user.home", home.resolve("home").toString());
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
	void openBgInvoiceIsWrittenWithItsSumAndBilled() throws Exception {
		ArrayList<TextPaneElement> main = new ArrayList<>();
		// The main block is the server's stored template number 1 of type main, at scale 1.0.
		main.add(new TextPaneElement(InvoiceMumpsHelper.getInvoiceBlockFromServer(client, 1, "main"), 1.0));
		// getX of patient 3's invoice info holds the invoice number, which also names the output
		// file.
		String nr = InvoiceMumpsHelper.getInvoiceInfo(client, 3).getX();
		assertEquals("R2025-0002", nr);

		// The writer does its whole job in the constructor, with only the main block list filled.
		// The result is read back through isInvoiceCreatedSuccessfully and getSum.
		PostScriptWriter psw = new PostScriptWriter(client, main, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "251210", nr, 1, -2, 3, true);

		assertTrue(psw.isInvoiceCreatedSuccessfully());
		// 5.96 + 3.05 + 2.40 material costs; the struck position does not count
		assertEquals(11.41, psw.getSum(), 0.001);
		String ps = Files.readString(Paths.get(home.resolve("home") + "\\" + nr + ".ps"), StandardCharsets.ISO_8859_1);
		assertTrue(ps.startsWith("%!PS"));
		assertTrue(ps.contains("(Verband) show"));
		// The sum is printed with a decimal comma, so 11.41 appears as 11,41.
		assertTrue(ps.contains("(11,41) show"));

		// Billing with the computed sum must empty ^BQN(3), since $G writes an empty string for an
		// undefined node. It must also list the invoice number among the old BG invoices.
		InvoiceMumpsHelper.bgBilling(client, 3, psw.getSum());
		assertEquals("", connector.executeCommand("EVA", "W $G(^BQN(3))"));
		assertTrue(InvoiceMumpsHelper.getOldBGInvoices(client, 3).stream().anyMatch(i -> nr.equals(i.getInvoiceNr())));
	}

	@Test
	void invoiceWithoutPositionsIsNotCreated() {
		// patient 1 has no BG invoice: the server answers no positions
		PostScriptWriter psw = new PostScriptWriter(client, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "251210", "X-1", 1, -2, 1, true);
		assertFalse(psw.isInvoiceCreatedSuccessfully());
	}

	@Test
	void invoiceWhosePositionsFitNoBlockIsNotCreated() {
		// a block only as high as its header row leaves no room for the two positions of R2025-0001
		ArrayList<TextPaneElement> main = new ArrayList<>();
		// The block sits at 71,450 and is 450 wide but only 14 high, holding just the
		// $RECHNUNGSBLOCK$ text.
		main.add(new TextPaneElement(new DocumentElement(new Point(71, 450), 450, 14, "invoice",
				new TextElement("$RECHNUNGSBLOCK$", 12, "Arial", false, false, false, false)), 1.0));
		PostScriptWriter psw = new PostScriptWriter(client, main, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "251106", "R2025-0001", 1, -2, 3, false);
		assertFalse(psw.isInvoiceCreatedSuccessfully());
	}

	@Test
	void printViewShowsTheFollowPageItsButtonAsksFor() throws Exception {
		// The follow-page template is stored on the server under number 1 and type follow before
		// the panel is built.
		connector.executeCommand("EVA", "D saveInvoiceTemplate^BGInvoice(\"template\",1,\"follow\",\"Standard\",1,\"text\",0,71,100,300,40,\"<fontsize: 9><fontfamily: Arial>Folgetext</fontfamily: Arial></fontsize: 9>\")");
		PrintViewPanel view = new PrintViewPanel(client);
		// Clicking the toggle labelled Folgeseite must bring a text pane showing the stored text
		// into the view.
		Components.find(view, JToggleButton.class, b -> b.getText().equals("Folgeseite")).doClick();
		assertTrue(Components.all(view, JTextPane.class).stream().anyMatch(t -> t.getText().contains("Folgetext")));
	}

	@Test
	void sumTakesCommaAmountsAndSkipsStruckPositions() {
		List<String[]> positions = new ArrayList<>();
		// Amounts sit at indices 4, 7 and 10: "1.234,50" is read with the dot dropped and the
		// comma as decimal point, giving 1234.50 + 0.50 + 1.00 = 1236.00.
		positions.add(new String[] { "251210", "01.12.2025", "1", "1", "1.234,50", "Text", "", "0,50", "", "", "1,00" });
		// The "J" at index 9 marks this position as struck, so its 99 is left out.
		positions.add(new String[] { "251210", "01.12.2025", "1", "1", "99", "Text", "", "", "", "J", "" });
		// A row of only five fields with an unreadable amount adds nothing and raises no
		// exception.
		positions.add(new String[] { "251210", "01.12.2025", "1", "1", "x" });
		assertEquals(1236.0, PostScriptWriter.sumOf(positions), 0.001);
	}
}
