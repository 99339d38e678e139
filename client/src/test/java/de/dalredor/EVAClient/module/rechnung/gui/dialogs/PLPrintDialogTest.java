/*
 * Starts an EVAServer on free ports, connects an EVAConnector to it and wraps both in a
 * dynamic-proxy EVAClientInterface set to patient 1. Each test builds PLPrintDialog on the Swing
 * event thread, finds its lists and buttons through Components.all, and uses the last button as
 * print. Output is checked by reading the PostScript file written under the temporary directory
 * set as user.home. Tests that need a display are skipped when the environment is headless.
 */
package de.dalredor.EVAClient.module.rechnung.gui.dialogs;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * Private invoice print against the server stand-in (BGInvoice, seed rechnung-pl.zwr: printed invoice P2025-0007 of patient 1).
 */
class PLPrintDialogTest {

	/**
	 * JUnit creates this static directory once for the whole class; it becomes the server's data
	 * directory.
	 */
	@TempDir
	static Path data;

	/**
	 * Becomes user.home in start, so all three tests share one output directory.
	 */
	@TempDir
	static Path home;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;

	@BeforeAll
	static void start() throws Exception {
		// The server is started and reached on the same port; the two further free ports also go
		// to the server.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The handler answers by method name alone; every other method gets null, which a
		// primitive return type cannot take.
		client = (EVAClientInterface) Proxy.newProxyInstance(PLPrintDialogTest.class.getClassLoader(),
				new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getUCI": return "EVA";
						case "getPatientID": return 1L;
						case "getEVAConnector": return connector;
						case "getLogger": return Logger.getLogger("test");
						case "getFontSizeFactor": return 1.0f;
						default: return null;
					}
				});
		System.setProperty("user.home", home.toString());
	}

	@AfterAll
	static void stop() {
		// Both checks let stop run after start failed partway and left the fields null.
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void printedInvoiceIsWrittenWithThePayersAddress() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Components are built and clicked on the event thread, and the file is read only after
		// this block has returned.
		SwingUtilities.invokeAndWait(() -> {
			PLPrintDialog dialog = new PLPrintDialog(client);
			List<JList> lists = all(dialog.getContentPane(), JList.class);
			List<JButton> buttons = all(dialog.getContentPane(), JButton.class);
			// The last button found is taken as print, so this relies on the order Components.all
			// returns.
			JButton print = buttons.get(buttons.size() - 1);
			// template, head, invoice
			assertEquals(1, lists.get(2).getModel().getSize());
			// Choosing the first entry in every list selects a template, a head and the invoice
			// together.
			for (JList list : lists) {
				list.setSelectedIndex(0);
			}
			print.doClick();
			dialog.dispose();
		});
		// ISO-8859-1 maps each byte to one character, so the PostScript text can be searched as
		// plain strings.
		String ps = Files.readString(Paths.get(home + "\\P2025-0007.ps"), StandardCharsets.ISO_8859_1);
		// PostScript draws strings as "(text) show", so these two checks find a name and a service
		// text in the output.
		assertTrue(ps.contains("(Max Mustermann) show"));
		assertTrue(ps.contains("(Symptombezogene Untersuchung) show"));
		// The output must not carry the error text written when the BG cannot be loaded.
		assertFalse(ps.contains("Konnte nicht BG laden"));
	}

	@Test
	void printWithoutChosenInvoiceOrTemplatePrintsNothing() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The other print test may already have left this file in the shared home, so it is
		// removed before checking that nothing new is written.
		Files.deleteIfExists(Paths.get(home + "\\P2025-0007.ps"));
		SwingUtilities.invokeAndWait(() -> {
			PLPrintDialog dialog = new PLPrintDialog(client);
			List<JList> lists = all(dialog.getContentPane(), JList.class);
			List<JButton> buttons = all(dialog.getContentPane(), JButton.class);
			// nothing chosen, then the invoice without a template
			buttons.get(buttons.size() - 1).doClick();
			lists.get(2).setSelectedIndex(0);
			buttons.get(buttons.size() - 1).doClick();
			dialog.dispose();
		});
		assertFalse(Files.exists(Paths.get(home + "\\P2025-0007.ps")));
	}

	@Test
	void dialogOpensForAPatientWithoutInvoices() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// patient 2 has no printed invoice: the server answers an empty list
		EVAClientInterface patient2 = (EVAClientInterface) Proxy.newProxyInstance(PLPrintDialogTest.class.getClassLoader(),
				new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> "getPatientID".equals(method.getName()) ? 2L : method.invoke(client, args));
		SwingUtilities.invokeAndWait(() -> {
			PLPrintDialog dialog = new PLPrintDialog(patient2);
			// The invoice list is empty, yet the dialog is still built.
			assertEquals(0, all(dialog.getContentPane(), JList.class).get(2).getModel().getSize());
			dialog.dispose();
		});
	}
}
