package de.dalredor.EVAClient.module.massmail;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.logging.Logger;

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
 * for patients 1, 2 and 3, the last without an e-mail address) and GreenMail as SMTP server.
 */
class MassMailSendWorkerTest {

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
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		constructor.setAccessible(true);
		evaClient = constructor.newInstance(Logger.getLogger("test"), false);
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
		connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"smtp port\")=" + greenMail.getSmtp().getPort());
		connector.executeCommand("EVA", "S ^WELVEDOR(\"job\"," + job + ",\"mail\",\"sender\")=\"praxis@example.org\","
				+ "^(\"subject\")=\"Grippeimpfung\",^(\"content\")=\"Bitte kommen Sie vorbei.\"");
	}

	@Test
	void sendLoopMailsEachRecipientAndFinishesTheJob() throws Exception {
		// confirmed, then claimed and set running by workplace R1 as MassMailManager.tryClaim does
		mailPart(1);
		assertEquals("ready", connector.executeCommand("EVA", "W $$confirmJob^EVAMAILJ(1,3,\"raw\",\"HH\",300)"));
		assertEquals("1", connector.executeCommand("EVA", "W $$claimJob^EVAMAILJ(1,\"R1\")"));
		assertEquals("1", connector.executeCommand("EVA", "W $$setStatus^EVAMAILJ(1,\"running\",\"R1\",300,\"HH\")"));
		MassMailJob job = new MassMailJob("EVA", "1");

		new MassMailSendWorker(new MassMailManager(evaClient), evaClient, job, "R1").run();

		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(2, messages.length);
		assertEquals("Grippeimpfung", messages[0].getSubject());
		assertEquals("max.mustermann@example.org", messages[0].getAllRecipients()[0].toString());
		assertEquals("Hallo Herr Mustermann,\n\nBitte kommen Sie vorbei.", GreenMailUtil.getBody(((MimeMultipart) messages[0].getContent()).getBodyPart(0)).trim().replace("\r\n", "\n"));
		assertEquals("erika.mueller@example.org", messages[1].getAllRecipients()[0].toString());
		assertEquals(MassMailJob.Status.FINISHED, job.getStatus());
		assertEquals("finished^2^1^sent^sent^error", connector.executeCommand("EVA", "S J=$NA(^WELVEDOR(\"job\",1)) "
				+ "W @J@(\"status\"),\"^\",@J@(\"sent\"),\"^\",@J@(\"error\"),\"^\",@J@(\"pat\",1),\"^\",@J@(\"pat\",2),\"^\",@J@(\"pat\",3)"));
	}

	@Test
	void aWorkplaceThatLostTheJobSendsNothing() throws Exception {
		mailPart(2);
		connector.executeCommand("EVA", "S ^WELVEDOR(\"job\",2,\"status\")=\"running\",^(\"owner\")=\"R2\",^(\"heartbeat\")=$H,^(\"pat\",1)=\"\"");
		MassMailJob job = new MassMailJob("EVA", "2");

		new MassMailSendWorker(new MassMailManager(evaClient), evaClient, job, "R1").run();

		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals("R2", connector.executeCommand("EVA", "W ^WELVEDOR(\"job\",2,\"owner\")"));
	}
}
