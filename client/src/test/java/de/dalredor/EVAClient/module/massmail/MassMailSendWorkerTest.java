/*
 * Tests the mass mail send worker and the settings panel against a local EVAServer and a GreenMail
 * SMTP server on a dynamic port. An EVAClient is built by reflection and given the test's
 * connector, so workers and panels talk to the same server. Job state lives in ^WELVEDOR nodes. A
 * test writes the mail part, moves the job through confirm, claim and running with M calls, runs
 * the worker on the test thread, and then checks the received mail and the job's stored counters.
 */
package de.dalredor.EVAClient.module.massmail;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * The send loop of a mass mail job against the server stand-in (EVAMAILJ.m, seed massmail.zwr: job 1
 * for patients 1, 2 and 3, the last without an e-mail address) and GreenMail as SMTP server; the settings
 * page's provider limits (seed massmail.zwr).
 */
class MassMailSendWorkerTest {

	/**
	 * Registers a GreenMail user for the sender account that the seed data and mailPart use.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("praxis@example.org", "praxis@example.org", "geheim"));

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClient evaClient;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The constructor that takes a Logger and a boolean is reached by reflection; false is
		// passed for the boolean.
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		constructor.setAccessible(true);
		evaClient = constructor.newInstance(Logger.getLogger("test"), false);
		// Replaces the client's connector with the connected one, so client code talks to this
		// server.
		Field field = EVAClient.class.getDeclaredField("evaConnector");
		field.setAccessible(true);
		field.set(evaClient, connector);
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

	/** the mail part of job J as the configuration dialog writes it */
	private static void mailPart(int job) throws Exception {
		// The sender account's SMTP port is pointed at GreenMail's dynamic port. The next command
		// uses the naked reference ^( ) to set subject and content beside sender under the job's
		// mail node.
		connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"smtp port\")=" + greenMail.getSmtp().getPort());
		connector.executeCommand("EVA", "S ^WELVEDOR(\"job\"," + job + ",\"mail\",\"sender\")=\"praxis@example.org\","
				+ "^(\"subject\")=\"Grippeimpfung\",^(\"content\")=\"Bitte kommen Sie vorbei.\"");
	}

	@Test
	void sendLoopMailsEachRecipientAndFinishesTheJob() throws Exception {
		// confirmed, then claimed and set running by workplace R1 as MassMailManager.tryClaim does
		mailPart(1);
		// confirmJob for 3 patients answers ready. claimJob by R1 and setStatus running then both
		// answer 1, after which the worker for R1 may send.
		assertEquals("ready", connector.executeCommand("EVA", "W $$confirmJob^EVAMAILJ(1,3,\"raw\",\"HH\",300)"));
		assertEquals("1", connector.executeCommand("EVA", "W $$claimJob^EVAMAILJ(1,\"R1\")"));
		assertEquals("1", connector.executeCommand("EVA", "W $$setStatus^EVAMAILJ(1,\"running\",\"R1\",300,\"HH\")"));
		MassMailJob job = new MassMailJob("EVA", "1");

		// run is called directly, so all sending has finished when it returns.
		new MassMailSendWorker(new MassMailManager(evaClient), evaClient, job, "R1").run();

		// Only two of the three patients have an address, so exactly two mails arrive. The first
		// body holds the greeting and then the content, with CRLF line ends turned into LF before
		// comparing.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(2, messages.length);
		assertEquals("Grippeimpfung", messages[0].getSubject());
		assertEquals("max.mustermann@example.org", messages[0].getAllRecipients()[0].toString());
		assertEquals("Hallo Herr Mustermann,\n\nBitte kommen Sie vorbei.", GreenMailUtil.getBody(((MimeMultipart) messages[0].getContent()).getBodyPart(0)).trim().replace("\r\n", "\n"));
		assertEquals("erika.mueller@example.org", messages[1].getAllRecipients()[0].toString());
		assertEquals(MassMailJob.Status.FINISHED, job.getStatus());
		// $NA builds the job node's name and @J@( ) appends subscripts to it. The read gives
		// status, sent count, error count and each patient's result: 2 sent and 1 error, the error
		// being the patient without an address.
		assertEquals("finished^2^1^sent^sent^error", connector.executeCommand("EVA", "S J=$NA(^WELVEDOR(\"job\",1)) "
				+ "W @J@(\"status\"),\"^\",@J@(\"sent\"),\"^\",@J@(\"error\"),\"^\",@J@(\"pat\",1),\"^\",@J@(\"pat\",2),\"^\",@J@(\"pat\",3)"));
	}

	@Test
	void settingsPageShowsTheSeededLimitsAndStoresAChange() throws Exception {
		MassMailSettingsPanel panel = new MassMailSettingsPanel(evaClient, Logger.getLogger("test"), 1f);
		// reload fills the panel without blocking the test thread, so the fields are collected on
		// the event thread and polled until at least two exist.
		panel.reload();
		List<JTextField> fields = new ArrayList<>();
		for (int i = 0; i < 100 && fields.size() < 2; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				fields.clear();
				fields.addAll(all(panel, JTextField.class));
			});
		}
		// the account praxis@example.org, the domain filter, the fallback, then example.org (own value), gmail.com, gmx.net, web.de
		assertEquals(Arrays.asList("100", "60", "1000", "", "30", "60", "300", "20", "10", "200", "100", "60", "500", "50", "60", "500", "50", "60", "500"),
				fields.stream().map(JTextField::getText).collect(Collectors.toList()));

		SwingUtilities.invokeAndWait(() -> {
			// Field 0 is the account's first limit, and field 13 is the first limit of the domain
			// whose custom node is read back below (indices 13 to 15). Each limit is stored as
			// three values joined by ;, so 40 becomes 40;60;500.
			fields.get(0).setText("80");
			fields.get(13).setText("40");
			assertTrue(panel.saveSettings(true));
		});
		String limits = "S L=$NA(^PRM(\"WELVEDOR\",\"Einstellung\",\"massMail\")) W $G(@L@(\"senderLimit\",\"praxis@example.org\")),\"|\",$G(@L@(\"domainLimit\",\"custom\",\"gmx.net\"))";
		// The stored values are polled for up to about 5 seconds before the assertion.
		for (int i = 0; i < 50 && !connector.executeCommand("EVA", limits).equals("80;60;1000|40;60;500"); i++) {
			Thread.sleep(100);
		}
		assertEquals("80;60;1000|40;60;500", connector.executeCommand("EVA", limits));

		// read again and set back to the default: the own value is deleted
		panel.reload();
		// Waits until the old field 13 has left the panel, which shows that reload rebuilt the
		// fields.
		for (int i = 0; i < 100 && fields.get(13).getParent() != null; i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> {
			// Setting that domain back to its default of 50 makes the save delete the custom node,
			// so the second half of the read turns empty.
			all(panel, JTextField.class).get(13).setText("50");
			assertTrue(panel.saveSettings(true));
		});
		for (int i = 0; i < 50 && !connector.executeCommand("EVA", limits).equals("80;60;1000|"); i++) {
			Thread.sleep(100);
		}
		assertEquals("80;60;1000|", connector.executeCommand("EVA", limits));
	}

	@Test
	void aWorkplaceThatLostTheJobSendsNothing() throws Exception {
		mailPart(2);
		// Job 2 is set running and owned by R2 with a current heartbeat ($H). A worker for R1 must
		// send nothing and leave the owner unchanged.
		connector.executeCommand("EVA", "S ^WELVEDOR(\"job\",2,\"status\")=\"running\",^(\"owner\")=\"R2\",^(\"heartbeat\")=$H,^(\"pat\",1)=\"\"");
		MassMailJob job = new MassMailJob("EVA", "2");

		new MassMailSendWorker(new MassMailManager(evaClient), evaClient, job, "R1").run();

		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals("R2", connector.executeCommand("EVA", "W ^WELVEDOR(\"job\",2,\"owner\")"));
	}
}
