/*
 * Tests EVA-Mail end to end. An EVAServer started once per class holds the seed and the settings,
 * and GreenMail on a dynamic port receives the SMTP traffic. createWelveDor points the practice
 * account's SMTP port at GreenMail and builds a WelveDor with one index section holding one file.
 * Tests either call MailDialog.sendMail directly or open the dialog through showDialog on a
 * background thread and drive its Swing components. Settings under ^PRM("WELVEDOR","Einstellung")
 * persist on the shared server, so each test that opens a dialog sets the privacy-warning setting
 * first.
 */
package gui;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import welvedor.IndexSection;
import welvedor.MassMailViewData;
import welvedor.MassMailZIPMode;
import welvedor.WelveDor;

/**
 * EVA-Mail against the server stand-in (seed: welvedor.zwr, patient 1) and GreenMail as SMTP server.
 */
class MailDialogTest
{
	/**
	 * Namespace passed to every executeCommand here and to each WelveDor.
	 */
	private static final String UCI = "EVA";
	/**
	 * Prefix of the setting node. Callers append the quoted setting name and the closing
	 * parenthesis.
	 */
	private static final String SETTING = "^PRM(\"WELVEDOR\",\"Einstellung\",";
	
	/**
	 * The extension resets GreenMail between tests by default, so each test can take the first
	 * received message as its own.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("praxis@example.org", "praxis@example.org", "geheim"));
	
	/**
	 * Server data lives in data/server. Attachments and extracted ZIP output go directly under
	 * data.
	 */
	@TempDir
	static Path data;
	
	private static EVAServer server;
	private static EVAConnector connector;
	
	@BeforeAll
	static void start() throws Exception
	{
		int port = freePort();
		server = EVAServer.start(data.resolve("server"), port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
	}
	
	@AfterAll
	static void stop()
	{
		if(connector != null)
			connector.disconnect();
		if(server != null)
			server.stop();
	}
	
	private static WelveDor createWelveDor(File attachment) throws Exception
	{
		// Stores GreenMail's current port as the account's smtp port on every call, because the
		// dynamic port differs from run to run.
		connector.executeCommand(UCI, "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"smtp port\")=" + greenMail.getSmtp().getPort());
		IndexSection.IndexSectionSegment segment = new IndexSection.IndexSectionSegment(new LinkedList<>(List.of(attachment)), new Date(), "Befund");
		IndexSection section = new IndexSection("Befund", "Befund", "Befund aus dem Test", new LinkedList<>(List.of(segment)), null, null, null);
		// HH is the archivist code that reappears in the text-group record checked by the first
		// test.
		return new WelveDor(null, 1.0, connector, UCI, Logger.getLogger("test"), 300, "Ihr Befund", 1, new LinkedList<>(List.of(section)), null, "HH", true);
	}
	
	private static File attachment(String name) throws Exception
	{
		// Writes the fixed content as UTF-8 and returns the file. Reusing a name overwrites the
		// earlier file.
		return Files.writeString(data.resolve(name), "Befund von Max Mustermann", StandardCharsets.UTF_8).toFile();
	}
	
	@Test
	void mailWithAttachmentArrivesAndIsRecordedInTheTextGroup() throws Exception
	{
		WelveDor welveDor = createWelveDor(attachment("befund.txt"));
		
		// Passes the file held by the WelveDor's first segment. A null ZIP password means the file
		// is attached as is, under its own name.
		MailDialog.sendMail(welveDor, "praxis@example.org", "max.mustermann@example.org", "Ihr Befund", "Guten Tag", List.of(welveDor.getIndexSections().get(0).getSegments().get(0).getFiles().get(0)), null);
		
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage message = greenMail.getReceivedMessagesForDomain("example.org")[0];
		assertEquals("Ihr Befund", message.getSubject());
		// Body part 1 is the attachment.
		BodyPart part = ((Multipart) message.getContent()).getBodyPart(1);
		assertEquals("befund.txt", part.getFileName());
		assertArrayEquals("Befund von Max Mustermann".getBytes(StandardCharsets.UTF_8), part.getInputStream().readAllBytes());
		
		// M code that fetches the newest entry of patient 1's text group: the last date subscript
		// under ^SD(1,"TG"), the last number under that date, and then that node's value.
		String record = connector.executeCommand(UCI, "N D,N S D=$O(^SD(1,\"TG\",\"\"),-1),N=$O(^SD(1,\"TG\",D,\"\"),-1) W ^SD(1,\"TG\",D,N)");
		// The record must carry the archivist code HH and a text naming the recipient and the
		// subject.
		assertTrue(record.contains("$&BEF$&HH$&E-Mail aus EVA an max.mustermann@example.org: Ihr Befund"), record);
	}
	
	@Test
	void attachmentsAreEncryptedWithTheZIPMethodOfTheSettings() throws Exception
	{
		// ZipCrypto in the settings must become ZIP_STANDARD encryption in the sent archive.
		connector.executeCommand(UCI, "S " + SETTING + "\"ZIP-Verschlüsselung\")=\"ZipCrypto\"");
		WelveDor welveDor = createWelveDor(attachment("labor.txt"));
		
		// Given the password Passwort1, sendMail attaches one archive named
		// MailDialog.ZIP_FILE_NAME instead of the raw file.
		MailDialog.sendMail(welveDor, "praxis@example.org", "max.mustermann@example.org", "Labor", "", List.of(data.resolve("labor.txt").toFile()), "Passwort1");
		
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		BodyPart part = ((Multipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(1);
		assertEquals(MailDialog.ZIP_FILE_NAME, part.getFileName());
		Path zip = data.resolve("received.zip");
		// Saved to disk because zip4j's ZipFile opens a file.
		Files.write(zip, part.getInputStream().readAllBytes());
		try(ZipFile zipFile = new ZipFile(zip.toFile(), "Passwort1".toCharArray()))
		{
			assertEquals(EncryptionMethod.ZIP_STANDARD, zipFile.getFileHeader("labor.txt").getEncryptionMethod());
			zipFile.extractFile("labor.txt", data.resolve("out").toString());
		}
		assertEquals("Befund von Max Mustermann", Files.readString(data.resolve("out/labor.txt")));
	}
	
	@Test
	void privacyWarningShowsUnlessDisabledForTheWorkplace() throws Exception
	{
		connector.executeCommand(UCI, "S " + SETTING + "\"Datenschutzwarnung deaktiviert\")=\"\"");
		// An empty setting leaves the warning on, so PrivacyWarningDialog opens first. With
		// "301-300", MailDialog opens first.
		assertEquals(PrivacyWarningDialog.class.getName(), firstDialog(createWelveDor(attachment("a.txt"))));
		
		connector.executeCommand(UCI, "S " + SETTING + "\"Datenschutzwarnung deaktiviert\")=\"301-300\"");
		assertEquals(MailDialog.class.getName(), firstDialog(createWelveDor(attachment("a.txt"))));
	}
	
	@Test
	void zipPasswordTypedIntoTheBoxEncryptsTheAttachments() throws Exception
	{
		// Skipped without a display, because the dialog is really opened and clicked.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// With "*", the first dialog opened here is the mail dialog itself.
		connector.executeCommand(UCI, "S " + SETTING + "\"Datenschutzwarnung deaktiviert\")=\"*\"");
		Window dialog = shownDialog(createWelveDor(attachment("getippt.txt")));
		
		// Swing components are touched on the event dispatch thread. invokeAndWait makes sure the
		// box is ticked and the text is set before the click is queued.
		SwingUtilities.invokeAndWait(() -> {
			// Ticks the box for encrypted attachments, then types into the editor of the first
			// editable combo box.
			all(dialog, JCheckBox.class).stream().filter(box -> box.getText().startsWith("Anhänge als verschlüsselte")).findFirst().orElseThrow().doClick();
			JComboBox<?> password = all(dialog, JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().orElseThrow();
			// typed, without Enter: the box's selected item stays the suggestion
			((JTextField) password.getEditor().getEditorComponent()).setText("Getippt7");
		});
		// later: a refusal would open a modal message
		SwingUtilities.invokeLater(() -> all(dialog, JButton.class).stream().filter(button -> button.getText().equals("Senden")).findFirst().orElseThrow().doClick());
		
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		// sent: the dialog closes
		for(int i = 0; i < 50 && dialog.isShowing(); i++)
			Thread.sleep(100);
		// The loop above waits up to 50 times 100 ms for the dialog to close after sending.
		assertFalse(dialog.isShowing());
		BodyPart part = ((Multipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(1);
		assertEquals(MailDialog.ZIP_FILE_NAME, part.getFileName());
		Path zip = data.resolve("getippt.zip");
		Files.write(zip, part.getInputStream().readAllBytes());
		// Opening the archive with Getippt7 shows that the typed text, not the suggestion, became
		// the password.
		try(ZipFile zipFile = new ZipFile(zip.toFile(), "Getippt7".toCharArray()))
		{
			assertTrue(zipFile.getFileHeader("getippt.txt").isEncrypted());
			zipFile.extractFile("getippt.txt", data.resolve("getippt").toString());
		}
		assertEquals("Befund von Max Mustermann", Files.readString(data.resolve("getippt/getippt.txt")));
	}
	
	@Test
	void massMailViewShowsTheSenderAsTheSendDialogDid() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		connector.executeCommand(UCI, "S " + SETTING + "\"Datenschutzwarnung deaktiviert\")=\"*\"");
		WelveDor welveDor = createWelveDor(attachment("v.txt"));
		// In MASS_VIEW mode the dialog is filled from the stored MassMailViewData instead of being
		// entered.
		welveDor.setMailMode(WelveDor.MailMode.MASS_VIEW);
		// the sender profile as the configuration dialog stores it: the account as its box showed it
		welveDor.setMassMailViewData(new MassMailViewData("Impferinnerung", "Praxis Dr. Hausmann <praxis@example.org>", "Impfung", 0, "Text", false, "", MassMailZIPMode.RAW, List.of()));
		Window dialog = shownDialog(welveDor);
		
		// The first combo box shows the sender. Its selected item must be the stored display form
		// with name and address, not the address alone.
		assertEquals("Praxis Dr. Hausmann <praxis@example.org>", all(dialog, JComboBox.class).get(0).getSelectedItem().toString());
		// Closes on the event dispatch thread the dialog that shownDialog left open.
		SwingUtilities.invokeAndWait(dialog::dispose);
	}
	
	/**
	 * Class of the first dialog that showDialog opens: without a display its constructor fails, with
	 * one the dialog is closed again.
	 */
	private static String firstDialog(WelveDor welveDor) throws Exception
	{
		// Without a display, a Swing window constructor throws HeadlessException. The first
		// constructor frame of package gui on its stack names the dialog that was being built.
		if(GraphicsEnvironment.isHeadless())
		{
			HeadlessException ex = assertThrows(HeadlessException.class, welveDor::showDialog);
			return Arrays.stream(ex.getStackTrace()).filter(e -> e.getMethodName().equals("<init>") && e.getClassName().startsWith("gui.")).findFirst().orElseThrow().getClassName();
		}
		
		// With a display, the dialog is opened, disposed on the event dispatch thread, and its
		// class name is returned.
		Window window = shownDialog(welveDor);
		SwingUtilities.invokeAndWait(window::dispose);
		return window.getClass().getName();
	}
	
	/**
	 * The first dialog that showDialog opens (on a thread of its own, as the dialogs are modal), still open.
	 */
	private static Window shownDialog(WelveDor welveDor) throws Exception
	{
		// Windows that exist before the call are excluded, so an earlier dialog that is still open
		// is not taken for the new one.
		List<Window> before = Arrays.asList(Window.getWindows());
		// showDialog blocks while its modal dialog is open, so it runs on a daemon thread that
		// cannot keep the JVM alive.
		Thread thread = new Thread(welveDor::showDialog);
		thread.setDaemon(true);
		thread.start();
		
		// Polls every 100 ms, for about 10 seconds, for a new showing window whose class is in
		// package gui.
		for(int i = 0; i < 100; i++)
		{
			for(Window window : Window.getWindows())
			{
				if(window.isShowing() && !before.contains(window) && window.getClass().getPackageName().equals("gui"))
					return window;
			}
			Thread.sleep(100);
		}
		// fail always throws. Returning its result only satisfies the method's return type.
		return fail("Kein Dialog geöffnet");
	}
	
}
