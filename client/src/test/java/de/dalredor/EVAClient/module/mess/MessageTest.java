/*
 * Drives the messaging plug-in's Message model and its dialogs against an EVAServer started once
 * for the class on free ports, with one EVAConnector shared by every test. Each test creates its
 * own messages, either by sending through the connector or by writing a MESSSENT global directly.
 * It then reads them back through Message's static queries or through a dialog built on the event
 * thread. Received mail is checked for workplace 302, while the sent-list tests write for senders
 * 301 and 300.
 */
package de.dalredor.EVAClient.module.mess;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.evaserver.EVAServer;

/**
 * Messages between workplaces (plug-in MESS) against the server stand-in.
 */
class MessageTest {

	/**
	 * Static, so JUnit makes one temporary directory for the whole class; it serves as the
	 * server's data directory.
	 */
	@TempDir
	static Path data;

	/**
	 * Set in start() and shared by all tests; stop() checks both for null because start() can fail
	 * part-way.
	 */
	private static EVAServer server;
	private static EVAConnector connector;
	private static final Logger logger = Logger.getLogger("test");

	@BeforeAll
	static void start() throws Exception {
		// Only this first port is handed to the connector; the two further free ports go to the
		// server's other parameters.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(logger);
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
	void aSentMessageArrivesUnreadAndIsReadAfterArchiving() throws Exception {
		// Sender 301 writes to workplace 302, so the message is read back as 302's unread mail
		// with 301 as its sender.
		connector.sendMessage("EVA", 302, "Befund von Frau Musterfrau liegt vor", false, 301);

		// The final true limits the query to unread messages, as the later call with false shows
		// by still finding the archived one.
		List<Message> unread = Message.getAllMessages(connector, logger, "EVA", "302", true);
		assertEquals(1, unread.size());
		Message message = unread.get(0);
		assertEquals("301", message.getAbsender());
		assertEquals("Befund von Frau Musterfrau liegt vor", message.getNachricht());
		assertFalse(message.isRead());

		// Archiving takes the message out of the unread query but keeps it, now marked read, in
		// the full list.
		message.archive(connector);
		assertTrue(Message.getAllMessages(connector, logger, "EVA", "302", true).isEmpty());
		List<Message> all = Message.getAllMessages(connector, logger, "EVA", "302", false);
		assertEquals(1, all.size());
		assertTrue(all.get(0).isRead());

		// Deleting the archived copy empties the full list, so workplace 302 is left without
		// messages.
		all.get(0).delete(connector);
		assertTrue(Message.getAllMessages(connector, logger, "EVA", "302", false).isEmpty());
	}

	@Test
	void sentMessagesAreJoinedFromTheirPiecesNewestFirst() throws Exception {
		// Writes the sent list directly: MESSSENT under sender 301 holds one node per message,
		// keyed by its horolog (day,seconds) and carrying EMPFAENGER and NACHRICHT.
		Globals globals = new Globals("MESSSENT", new String[] { "301" });
		globals.addGlobal("67300,100", "EMPFAENGER").setValue("300-302");
		globals.addGlobal("67300,100", "NACHRICHT").setValue("Zeile 1\n\r");
		// A NACHRICHT node with the extra subscript 1 is the message's second piece; the expected
		// text shows the pieces joined with the first piece's trailing carriage return dropped, so
		// Zeile 1, newline, CR plus Zeile 2 becomes Zeile 1, newline, Zeile 2.
		globals.addGlobal("67300,100", "NACHRICHT", "1").setValue("Zeile 2");
		globals.addGlobal("67299,90000", "EMPFAENGER").setValue("300");
		globals.addGlobal("67299,90000", "NACHRICHT").setValue("älter");
		connector.setGlobals("EVA", globals);

		// Newest first: day 67300 sorts before day 67299, so the two-piece message is element 0.
		List<Message> sent = Message.getAllSentMessages(connector, logger, "EVA", "301");
		assertEquals(2, sent.size());
		assertEquals("67300,100", sent.get(0).getHorolog());
		assertEquals("Zeile 1\nZeile 2", sent.get(0).getNachricht());
		assertEquals("300-302", sent.get(0).getEmpfaenger());
	}

	@Test
	void deletingInTheSortedSentListDeletesTheMarkedMessage() throws Exception {
		// Two messages of sender 300 on the same day; Beta at second 200 is newer than Alpha at
		// second 100, so the unsorted list shows Beta in row 0.
		Globals globals = new Globals("MESSSENT", new String[] { "300" });
		globals.addGlobal("67400,200", "EMPFAENGER").setValue("301");
		globals.addGlobal("67400,200", "NACHRICHT").setValue("Beta");
		globals.addGlobal("67400,100", "EMPFAENGER").setValue("301");
		globals.addGlobal("67400,100", "NACHRICHT").setValue("Alpha");
		connector.setGlobals("EVA", globals);
		// A dynamic proxy serves the three values the dialog asks for; boolean methods get FALSE
		// because a proxy returning null for a primitive boolean would throw.
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(MessageTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getUCI" -> "EVA";
					case "getEIO" -> 300;
					case "getLogger" -> logger;
					default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		// The dialog is built and used on the event thread; invokeAndWait blocks until it is done
		// and rethrows a failure, so the list read afterwards already sees the deletion.
		SwingUtilities.invokeAndWait(() -> {
			try {
				MessDialog dialog = new MessDialog(null, client, connector, logger);
				dialog.reloadSentMessages(new ArrayList<>(Message.getAllSentMessages(connector, logger, "EVA", "300")));
				// The table is a private field of the dialog, read by reflection.
				Field field = MessDialog.class.getDeclaredField("tblGesendeteNachrichtenListe");
				field.setAccessible(true);
				JXTable table = (JXTable) field.get(dialog);
				// sorted by text, the older "Alpha" is the first row
				table.setSortOrder(2, SortOrder.ASCENDING);
				// Row 0 is a view index: after sorting it holds Alpha, while in the model Alpha is
				// row 1. Only a delete that converts the view index to the model index removes
				// Alpha and leaves Beta.
				table.setRowSelectionInterval(0, 0);
				// The delete button is looked up inside the resend button's parent, so it is the
				// one among the sent list's actions.
				AbstractButton resend = all(dialog, AbstractButton.class).stream().filter(b -> "Erneut senden".equals(b.getText())).findFirst().orElseThrow();
				all(resend.getParent(), AbstractButton.class).stream().filter(b -> "Löschen".equals(b.getText())).findFirst().orElseThrow().doClick();
			} catch (Exception e) {
				// Checked exceptions cannot leave the Runnable, so they are wrapped; invokeAndWait
				// then fails the test with them.
				throw new IllegalStateException(e);
			}
		});
		List<Message> left = Message.getAllSentMessages(connector, logger, "EVA", "300");
		assertEquals(1, left.size());
		assertEquals("Beta", left.get(0).getNachricht());
	}

	@Test
	void editingATemplateShowsItsName() throws Exception {
		MessVorlage vorlage = new MessVorlage();
		vorlage.setIdentifier("Befund da");
		// The template's identifier must appear in the private textField, read by reflection on
		// the event thread; the dialog is disposed afterwards so no window stays open.
		Field field = EditMessVorlage.class.getDeclaredField("textField");
		field.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				EditMessVorlage dialog = new EditMessVorlage(null, vorlage, connector, null);
				assertEquals("Befund da", ((JTextField) field.get(dialog)).getText());
				dialog.dispose();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void recipientsResolveRangesAndAllAgainstTheDisplayedWorkplaces() {
		List<Integer> angezeigt = Arrays.asList(300, 302, 305);
		// Ranges are cut to the displayed workplaces: 300-302 gives 300 and 302 because 301 is not
		// displayed, 305 is kept, and the non-numeric Labor is dropped.
		assertEquals(Arrays.asList(300, 302, 305), Message.getRecipients("300-302, 305, Labor", angezeigt));
		assertEquals(angezeigt, Message.getRecipients("*", angezeigt));
		// A single number is kept even though 301 is not displayed; only ranges and * are matched
		// against the displayed list.
		assertEquals(Arrays.asList(301), Message.getRecipients("301", angezeigt));
		// Without a displayed list a range expands in full, 300 to 302, and * yields nothing.
		assertEquals(Arrays.asList(300, 301, 302), Message.getRecipients("300-302"));
		assertTrue(Message.getRecipients("*").isEmpty());
	}
}
