/*
 * Exercises the KIM mail jobs end to end against a local EVAServer, GreenMail and a KimServices
 * HTTPS server, all on free ports. start() builds an EVAClient by reflection, injects its
 * connector and workplace, runs KIM.init and then points the SignatureService endpoint global at
 * KimServices, so the KIM statics (loginService, evaConnector, uci) exist before any test. Before
 * each test, anmelden registers the account with GreenMail and logs it in. Tests deliver mail over
 * plain SMTP with zustellen, fetch it with abholen and read folders with ordner, or build outbox
 * drafts with entwurf. All tests share one server database, so they pick their message by subject
 * or by the highest INBX ID.
 */
package de.dalredor.EVAClient.module.kim;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionAdapter;
import javax.mail.event.TransportAdapter;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpsServer;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.PatientData;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.BackingFileParser;
import de.dalredor.EVAClient.module.kim.net.MConnector;
import de.dalredor.EVAClient.module.kim.net.POP3PollingRoutine;
import de.dalredor.EVAClient.module.kim.secure.SignUtilities;
import de.dalredor.EVAClient.module.kim.ui.AdressbuchEditor;
import de.dalredor.EVAClient.module.kim.ui.EEBDialog;
import de.dalredor.EVAClient.module.kim.ui.SubfolderOverviewDialog;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.work.ContentViewerWorker;
import de.dalredor.EVAClient.module.kim.ui.work.SendMessageWorker;
import de.dalredor.EVAClient.module.kim.ui.work.TableContentWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.evaserver.EVAServer;
import de.dalredor.kimservices.KimServices;

/**
 * The KIM mail jobs behind the licence check (which always refuses): the plug-in is initialised on the server
 * stand-in (seed kim.zwr, account praxis.hausmann@kim.example) and logged in at GreenMail standing in for the KIM
 * Clientmodul; the Konnektor's SignatureService is stubs/kim-services.
 */
class KIMMailTest {

	/**
	 * The account is the recipient of every delivered mail, the sender of every draft and the
	 * account whose folders TableContentWorker lists.
	 */
	private static final String KONTO = "praxis.hausmann@kim.example";

	/**
	 * One directory for the whole class: the server's data, the KimServices data and the
	 * attachment files the tests write.
	 */
	@TempDir
	static Path data;

	/**
	 * Plain SMTP is used by zustellen to deliver without a login, SMTPS by the login context for
	 * sending, and POP3S for polling.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(),
			ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.POP3S.dynamicPort() });

	private static EVAServer server;
	private static EVAConnector connector;
	/**
	 * Started in start() and stopped first in stop().
	 */
	private static HttpsServer kimServices;

	@BeforeAll
	static void start() throws Exception {
		// The same port is used for the server's main listener and for the connector; the variable
		// is reused for KimServices further down.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		Logger logger = Logger.getAnonymousLogger();
		connector = new EVAConnector(logger);
		connector.connect("127.0.0.1:" + port);
		// The (Logger, boolean) constructor is not public, so it is opened by reflection; the
		// fields set next are private for the same reason.
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		constructor.setAccessible(true);
		EVAClient evaClient = constructor.newInstance(logger, false);
		set(evaClient, "evaConnector", connector);
		set(evaClient, "eio", 300);
		// Must come after evaConnector is set, since pathToEvaextEio is read next through that
		// connector for the same "EVA" and 300.
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		set(evaClient, "pathToEvaextEio", connector.getMyEvaext("EVA", 300));
		// These statics are shared with other test classes in the same JVM
		// (AccountOverviewDialogTest sets KIM.uci to "EVA"), so they are reset before init runs.
		KIM.logger = logger;
		KIM.uci = null;
		KIM.baseFileLocation = null;
		// From here on KIM.loginService, KIM.evaConnector and KIM.uci are used by anmelden and
		// entwurf, so init must run before the first @BeforeEach.
		new KIM().init(evaClient, connector, logger, "");
		// Set before KimServices.start, pointing at the same directory the server was started on.
		KimServices.evaDaten = data;
		// The port variable now holds a new free port, which is both where KimServices listens and
		// what the endpoint below names.
		kimServices = KimServices.start(port = freePort());
		connector.executeCommand("EVA", "S ^PRM(\"TI\",\"KONNEKTOR\",\"SDS\",\"127.0.0.1\",\"SignatureService\",\"endpoint\")=\"https://127.0.0.1:" + port + "/SignatureService\"");
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field inherited from a
	 * superclass throws NoSuchFieldException; get below has the same limit.
	 */
	private static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	private static Object get(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Shuts down in the reverse order of start: the HTTPS service, then the connector, then the
	 * server it is connected to.
	 */
	@AfterAll
	static void stop() {
		kimServices.stop(0);
		connector.disconnect();
		server.stop();
	}

	/** behind the licence check: the log-in of the seeded account at the Clientmodul (GreenMail) */
	@BeforeEach
	void anmelden() throws Exception {
		// The SMTPS and POP3S ports are read from GreenMail each time, so the context always names
		// the ports GreenMail is serving on now.
		LoginContext kontext = new LoginContext("127.0.0.1", String.valueOf(greenMail.getSmtps().getPort()),
				String.valueOf(greenMail.getPop3s().getPort()), KONTO, "kim.example", "465", "995", "Mandant1", "EVA", "300", "", "");
		// GreenMail must know the exact login name LoginContext derives for POP3, or the
		// authentication below fails.
		greenMail.setUser(KONTO, kontext.getLoginUserString("pop3"), "geheim");
		// A second address gives the SMTP login name its own GreenMail user next to the POP3 one,
		// both with the same password.
		greenMail.setUser("smtp." + KONTO, kontext.getLoginUserString("smtp"), "geheim");
		// Runs before every test, so each test starts logged in with the session that polling and
		// sending use.
		KIM.loginService.authenticate(kontext, "geheim".toCharArray());
	}

	/**
	 * A one-page blank PDF built in memory; tests compare the fetched attachment byte for byte
	 * with it.
	 */
	private static byte[] pdf() throws Exception {
		try (PDDocument dokument = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			dokument.addPage(new PDPage());
			dokument.save(out);
			return out.toByteArray();
		}
	}

	/** a mail of the given KIM service with one attachment, as another practice or an insurance company sends it */
	private static void zustellen(String dienst, String betreff, byte[] anhang, String typ, String name) throws Exception {
		// No Content-Description, and the Date header is kept.
		zustellen(dienst, betreff, anhang, typ, name, null, false);
	}

	/** ohneDatum: without a Date header, asking for an MDN */
	private static void zustellen(String dienst, String betreff, byte[] anhang, String typ, String name, String beschreibung, boolean ohneDatum) throws Exception {
		// No auth or SSL properties: delivery goes to GreenMail's plain SMTP port, the way a
		// sender outside the practice would.
		Properties properties = new Properties();
		properties.put("mail.smtp.host", "127.0.0.1");
		properties.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		// updateHeaders runs while Transport.send saves the message; removing after
		// super.updateHeaders also drops a Date header set during saving.
		MimeMessage mail = new MimeMessage(Session.getInstance(properties)) {
			@Override
			protected void updateHeaders() throws MessagingException {
				super.updateHeaders();
				if (ohneDatum) {
					removeHeader("Date");
					setHeader("Disposition-Notification-To", "eeb@aok-musterland.kim.example");
				}
			}
		};
		mail.setFrom(new InternetAddress("eeb@aok-musterland.kim.example"));
		mail.setRecipients(MimeMessage.RecipientType.TO, KONTO);
		mail.setSubject(betreff);
		// Service.resolve maps this header value to a Service, for example
		// "eNachricht;Lieferung;V2.1" to Service.eNachricht.
		mail.setHeader("X-KIM-Dienstkennung", dienst);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("siehe Anhang");
		MimeBodyPart teil = new MimeBodyPart();
		teil.setDataHandler(new DataHandler(new ByteArrayDataSource(anhang, typ)));
		teil.setFileName(name);
		// With null the part gets no Content-Description; the Arztbrief test passes "eAB-XML".
		teil.setDescription(beschreibung);
		// Set explicitly so even the text/xml attachment is base64 encoded, not sent as
		// quoted-printable or 8bit.
		teil.setHeader("Content-Transfer-Encoding", "base64");
		// Text first and the attachment second, so the attachment is the second body part.
		mail.setContent(new MimeMultipart(text, teil));
		Transport.send(mail);
	}

	private static void abholen() {
		// run() is called directly, so polling finishes on this thread before the folder is read;
		// all listeners do nothing.
		new POP3PollingRoutine(connector, "EVA", KIM.loginService, e -> { }, new ConnectionAdapter() { }, e -> { }, new TransportAdapter() { }).run();
	}

	private static List<AbstractBean> ordner(String ordner) throws Exception {
		// get() blocks until the worker is done and rethrows any failure as ExecutionException,
		// which fails the test.
		TableContentWorker worker = new TableContentWorker(ordner, "", KONTO, "", 100, null);
		worker.execute();
		return worker.get();
	}

	/** a new message of the given service in the outbox, as the message dialog saves it; answers its ID */
	private static long entwurf(Service dienst, List<File> anhaenge) throws Exception {
		// Saves a draft the way the message dialog does: a new mail ID from M, then the draft
		// directory, then its text and files, then the outbox record, each step asserting
		// "SUCCESS". The directory comes first because the text and files are copied into it.
		ServiceBean bean = new ServiceBean();
		bean.setServiceType(dienst);
		bean.setSender(new InternetAddress(KONTO));
		long id = Long.parseLong(KIM.evaConnector.executeCommand(KIM.uci, "W $$MAILID^UTIL1(\"EVA\")"));
		bean.setID(id);
		assertEquals("SUCCESS", MConnector.createDraftDir(String.valueOf(id)));
		assertEquals("SUCCESS", bean.copyMessageTextToDraftDir("Mit freundlichen Grüßen"));
		assertEquals("SUCCESS", bean.copyFilesToDraftDir(anhaenge));
		assertEquals("SUCCESS", MConnector.storeOubx(dienst, String.valueOf(id), String.valueOf(System.currentTimeMillis()), bean.getSender(),
				"Befund Schulze", "", List.of(new InternetAddress("berger@kim.example")), List.of(), anhaenge, false, 3, "", true));
		return id;
	}

	/**
	 * Scans the whole outbox for the ID and throws AssertionError if it is missing; the cast holds
	 * for outbox entries.
	 */
	private static ServiceBean ausPostausgang(long id) throws Exception {
		for (AbstractBean bean : ordner("OUBX")) {
			if (bean.getID() == id) {
				return (ServiceBean) bean;
			}
		}
		throw new AssertionError("nicht im Postausgang: " + id);
	}

	@Test
	void abgeholteNachrichtStehtImPosteingangUndLaesstSichLesen() throws Exception {
		byte[] befund = pdf();
		zustellen("eNachricht;Lieferung;V2.1", "Befund Mustermann", befund, "application/pdf", "befund.pdf");

		abholen();

		// The shared INBX also holds other tests' mails, so the mail is picked by subject;
		// orElseThrow fails the test if polling did not store it.
		MessageBean bean = (MessageBean) ordner("INBX").stream().filter(b -> b.getSubject().equals("Befund Mustermann")).findFirst().orElseThrow();
		assertEquals(Service.eNachricht, bean.getServiceType());
		AbstractBean.Document dokument = bean.getDocuments().stream().filter(d -> d.getFileName().equals("befund.pdf")).findFirst().orElseThrow();
		// Proves the base64 part survives polling and storage unchanged.
		assertArrayEquals(befund, dokument.getData());
	}

	@Test
	void anhangMitLeeremNamenLaesstSichLesen() throws Exception {
		byte[] befund = pdf();
		// The file name is a single blank, so the document is taken by position instead of by name
		// below.
		zustellen("eNachricht;Lieferung;V2.1", "Befund ohne Namen", befund, "application/pdf", " ");

		abholen();

		AbstractBean bean = ordner("INBX").stream().filter(b -> b.getSubject().equals("Befund ohne Namen")).findFirst().orElseThrow();
		assertArrayEquals(befund, bean.getDocuments().get(0).getData());
	}

	@Test
	void nachrichtOhneDatumWirdMitEinerMdnBestaetigt() throws Exception {
		// Set before polling so the polling routine finds it when it handles the
		// Disposition-Notification-To request.
		connector.executeCommand("EVA", "S ^PRM(\"KVCONNECT\",\"MDN\",\"ENR\",\"RESPONSE\")=1");
		zustellen("eNachricht;Lieferung;V2.1", "ohne Datum", pdf(), "application/pdf", "befund.pdf", null, true);

		abholen();

		// $O with direction -1 from "" gives the highest INBX subscript, taken to be the message
		// just fetched.
		String id = connector.executeCommand("EVA", "W $O(^KIMMAIL(\"INBX\",\"\"),-1)");
		// $D(...)#2 is 1 only if the mdn node itself holds a value.
		assertEquals("1", connector.executeCommand("EVA", "W $D(^KIMMAIL(\"INBX\"," + id + ",\"mdn\"))#2"));
	}

	@Test
	void arztbriefMitUmlautenZeigtTitelUndPatientUnverfaelscht() throws Exception {
		// the umlauts start at an odd byte, so the 4096-byte read splits one of them
		String titel = "Ü".repeat(3000);
		String xml = "<ClinicalDocument><title>" + titel + "</title><patient><name><given>Jörg</given><family>Müller</family></name></patient></ClinicalDocument>";
		zustellen("eArztbrief;Lieferung;V1.2", "Brief Müller", xml.getBytes(StandardCharsets.UTF_8), "text/xml", "brief.xml", "eAB-XML", false);
		abholen();
		AbstractBean bean = ordner("INBX").stream().filter(b -> b.getSubject().equals("Brief Müller")).findFirst().orElseThrow();
		bean.setSeenTimestamp(1L);

		// Builds the HTML shown for the mail; the expected text joins its lines with <br>.
		ContentViewerWorker worker = new ContentViewerWorker(bean, "INBX", null);
		worker.execute();

		// The full 3000-character title must come back intact, and the patient must read family
		// name, comma, given name; on failure the whole HTML is printed.
		assertTrue(worker.get().contains("Titel des Arztbriefs: " + titel + "<br>Patient: Müller, Jörg"), worker.get());
	}

	@Test
	void nachrichtMitAnhangWirdGesendetUndLiegtUnterGesendet() throws Exception {
		Path anhang = Files.write(data.resolve("laborwerte.pdf"), pdf());
		long id = entwurf(Service.eNachricht, List.of(anhang.toFile()));
		List<String> gesendet = new ArrayList<>();

		// The worker gets one outbox bean and adds the ID of each message it sends to gesendet.
		SendMessageWorker worker = new SendMessageWorker(connector, "EVA", KIM.loginService, List.of(ausPostausgang(id)), gesendet,
				e -> { }, new ConnectionAdapter() { }, new TransportAdapter() { });
		worker.execute();

		// A result starting with "0" is success; the full result is the failure message.
		assertTrue(worker.get().startsWith("0"), worker.get());
		assertEquals(List.of(String.valueOf(id)), gesendet);
		var empfangen = greenMail.getReceivedMessagesForDomain("berger@kim.example")[0];
		assertEquals("Befund Schulze", empfangen.getSubject());
		assertTrue(GreenMailUtil.getWholeMessage(empfangen).contains("laborwerte.pdf"));
		// "0|1" means the OUBX node is gone ($D gives 0) and the SENT node holds data ($D#2 gives
		// 1), so the message was moved.
		assertEquals("0|1", connector.executeCommand("EVA", "W $D(^KIMMAIL(\"OUBX\"," + id + ")),\"|\",$D(^KIMMAIL(\"SENT\"," + id + "))#2"));
	}

	@Test
	void arztbriefWirdMitDemEhbaSigniertUndGeprueft() throws Exception {
		Path xml = Files.writeString(data.resolve("brief.xml"), "<Arztbrief/>");
		Path brief = Files.write(data.resolve("brief.pdf"), pdf());
		// The XML is document 1 and the PDF document 2; getDocuments().get(1) below is the PDF.
		long id = entwurf(Service.eArztbrief, List.of(xml.toFile(), brief.toFile()));
		// The card handle of the HBA is read from the parameter global, not hard-coded.
		String hba = connector.executeCommand("EVA", "W ^PRM(\"TI\",\"KARTE\",\"HBA-1\")");
		// Its background work returns null at once; it is only passed to signCurlSingle.
		SwingWorker<Void, Void> worker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() {
				return null;
			}
		};

		List<ServiceBean> signiert = SignUtilities.signCurlSingle("300", List.of(ausPostausgang(id)), hba, "OUBX", worker);

		assertEquals(1, signiert.size());
		AbstractBean.Document dokument = signiert.get(0).getDocuments().get(1);
		assertTrue(dokument.getSignedTimestamp() > 0);
		// $G gives "" for the XML's missing signed node and the timestamp for the PDF's, so "|" +
		// timestamp means only the PDF was signed.
		assertEquals("|" + dokument.getSignedTimestamp(), connector.executeCommand("EVA", "W $G(^KIMMAIL(\"OUBX\"," + id
				+ ",\"documents\",1,\"signed\")),\"|\",$G(^KIMMAIL(\"OUBX\"," + id + ",\"documents\",2,\"signed\"))"));
		String pruefung = SignUtilities.verifyDocumentCurl(connector, "EVA", "300", dokument);
		assertTrue(pruefung.startsWith("0>>>>VALID<<"), pruefung);
		// The verification must name the certificate of the card read from ^PRM, here CN=HBA-1.
		assertTrue(pruefung.contains("CN=HBA-1"), "signiert mit dem Zertifikat der genannten Karte: " + pruefung);
	}

	@Test
	void daleUvBerichtNenntDenUnfallversicherungstraeger() throws Exception {
		Path xml = Files.writeString(data.resolve("uv.xml"), "<dale_file><uvt><uvt_1><uvt_1_1>0</uvt_1_1><uvt_1_2>97000070</uvt_1_2>"
				+ "<uvt_1_3>0</uvt_1_3></uvt_1><uvt_2>10870160</uvt_2></uvt></dale_file>");
		long id = entwurf(Service.DaleUV, List.of(xml.toFile()));

		// Element 3 of the parsed list joins uvt_1_1, uvt_1_2 and uvt_1_3 with single spaces;
		// uvt_2 is not part of it.
		assertEquals("0 97000070 0", BackingFileParser.parse(ausPostausgang(id)).get(3));
	}

	@Test
	void ersatzbescheinigungWirdDemPatientenMitDerKvidZugeordnet() throws Exception {
		// Skipped without a display because EEBDialog is a Swing dialog.
		assumeFalse(GraphicsEnvironment.isHeadless(), "der eEB-Dialog ist ein Dialog");
		String bescheinigung = "<Bundle xmlns=\"http://hl7.org/fhir\"><entry><resource><Patient>"
				+ "<identifier><system value=\"http://fhir.de/sid/gkv/kvid-10\"/><value value=\"A123456789\"/></identifier>"
				+ "<name><family value=\"Mustermann\"/><given value=\"Max\"/></name><birthDate value=\"1960-03-15\"/>"
				+ "</Patient></resource></entry><entry><resource><Coverage>"
				+ "<extension url=\"http://fhir.de/StructureDefinition/gkv/versichertenart\"><valueCoding><code value=\"1\"/></valueCoding></extension>"
				+ "<period><start value=\"2026-10-01\"/></period>"
				+ "<payor><identifier><system value=\"http://fhir.de/sid/arge-ik/iknr\"/><value value=\"101234567\"/></identifier></payor>"
				+ "</Coverage></resource></entry></Bundle>";
		zustellen("eEB;Bescheinigung;V1.1", "eEB", bescheinigung.getBytes(), "application/fhir+xml", "eeb.xml");
		abholen();
		String id = connector.executeCommand("EVA", "W $O(^KIMMAIL(\"INBX\",\"\"),-1)");

		// The result has the form "0>>>>X>>Bescheinigung"; split(">>") gives ["0", "", X,
		// "Bescheinigung"], so index 2 is the X passed to the dialog.
		String ergebnis = connector.executeCommand("EVA", "W $$processResponse^EEBResponse(\"" + id + "\",\"300\")");
		assertTrue(ergebnis.startsWith("0>>>>") && ergebnis.endsWith(">>Bescheinigung"), ergebnis);
		EEBDialog dialog = new EEBDialog(KIM.evaClient, connector, "EVA", KIM.logger, ergebnis.split(">>")[2], "KIM");
		// Fills the private eebPatientData and patientsByKvid, which are then read by reflection
		// since the dialog is never shown.
		dialog.readEebData();

		PatientData bescheinigt = (PatientData) get(dialog, "eebPatientData");
		assertEquals("A123456789", bescheinigt.getKvid());
		assertEquals("101234567", bescheinigt.getIkKasse());
		@SuppressWarnings("unchecked")
		List<PatientData> perKvid = (List<PatientData>) get(dialog, "patientsByKvid");
		// The bundle's KVID A123456789 matches patient 1 of the database.
		assertEquals("1", perKvid.get(0).getPatientId());
		// A combo box holding only that patient replaces the dialog's selector, so saving takes it
		// without a click.
		JComboBox<PatientData> auswahl = new JComboBox<>(new PatientData[] { perKvid.get(0) });
		set(dialog, "evaPatientSelector", auswahl);
		// SaveAction is a non-static inner class, so its constructor takes the enclosing EEBDialog
		// as its parameter.
		Constructor<?> speichern = Class.forName(EEBDialog.class.getName() + "$SaveAction").getDeclaredConstructor(EEBDialog.class);
		speichern.setAccessible(true);
		((AbstractAction) speichern.newInstance(dialog)).actionPerformed(null);

		// Expects the KVID and the Versichertenart code 1 stored under ^EEB("DATA",1), and patient
		// ID 1 linked to the INBX message.
		assertEquals("A123456789|1|1", connector.executeCommand("EVA", "W ^EEB(\"DATA\",1,\"kvid\"),\"|\",^EEB(\"DATA\",1,\"Versichertenart\"),\"|\",^KIMMAIL(\"INBX\"," + id + ",\"eebPatient\")"));
	}

	@Test
	void adressbuchEintragBehaeltNameUndTitel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "der Adressbuch-Editor ist ein Dialog");
		long id = Long.parseLong(connector.executeCommand("EVA", "W $$enterNewUA^KIMAM(\"EVA\")"));
		AdressbuchEditor editor = new AdressbuchEditor(new EVAUeberweisenderArzt(connector, "EVA", id));
		// The editor is built on the event thread; this thread polls every 100 ms until it shows,
		// with no time limit.
		SwingUtilities.invokeLater(editor::initComponents);
		while (!editor.isShowing()) {
			Thread.sleep(100);
		}
		// invokeAndWait makes the field edits and the save click finish before the assertions;
		// field 3 stays empty.
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> felder = all(editor, JTextField.class);
			felder.get(0).setText("Berger");
			felder.get(1).setText("Anna");
			felder.get(2).setText("Dr. med.");
			felder.get(4).setText("Hauptweg 1");
			all(editor, JButton.class).stream().filter(b -> b.getText().equals("Speichern")).findFirst().orElseThrow().doClick();
		});

		assertTrue(editor.isSaved());
		// The fields are stored joined by "$&": Berger, Anna, Dr. med., an empty fourth field,
		// Hauptweg 1 and a trailing separator.
		assertEquals("Berger$&Anna$&Dr. med.$&$&Hauptweg 1$&", connector.executeCommand("EVA", "W ^UA(" + id + ")"));
	}

	/** the shown dialog whose title ends with the text */
	private static JDialog dialog(String title) throws InterruptedException {
		// Up to 100 rounds 100 ms apart, about ten seconds; String.valueOf turns a null title into
		// "null", so endsWith never throws.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && String.valueOf(((JDialog) window).getTitle()).endsWith(title)) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("kein Dialog " + title);
	}

	private static JButton button(JDialog dialog, String text) {
		return all(dialog, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
	}

	@Test
	void unterordnerMitIdUeberDerAnzahlLaesstSichBearbeiten() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "die Unterordner des Postausgangs sind ein Dialog");
		// neben dem Unterordner 1 einer mit der Id 3
		connector.executeCommand("EVA", "S ^KIMFOLDR(\"OUBX\",3,\"name\")=\"Dr. Berger\",^KIMFOLDR(\"OUBX\",3,\"akzlist\")=\"01\"");
		try {
			// Runs on the event thread and returns at once; dialog() then waits until the overview
			// is shown.
			SwingUtilities.invokeLater(SubfolderOverviewDialog::new);
			JDialog uebersicht = dialog("Unterordner des Postausgangs");
			// invokeLater, not invokeAndWait, so this thread can go on to wait for the edit dialog
			// even if the click does not return while that dialog is open.
			SwingUtilities.invokeLater(() -> {
				// Row 1 is the second row, the folder with ID 3.
				all(uebersicht, JTable.class).get(0).setRowSelectionInterval(1, 1);
				button(uebersicht, "Bearbeiten").doClick();
			});
			JDialog bearbeiten = dialog("Unterordner bearbeiten");
			// A one-element array carries the spinner value out of the lambda, whose captured
			// variables must be effectively final.
			Object[] position = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				position[0] = all(bearbeiten, JSpinner.class).get(0).getValue();
				button(bearbeiten, "Abbrechen").doClick();
				button(uebersicht, "Schließen").doClick();
			});
			// The spinner shows position 2 among the two subfolders, not ID 3.
			assertEquals(2, position[0]);
		} finally {
			// Runs even when the test fails, removing folder 3 and the ^KIMFOLDR("LOCK") node from
			// the shared database.
			connector.executeCommand("EVA", "K ^KIMFOLDR(\"OUBX\",3),^KIMFOLDR(\"LOCK\")");
		}
	}
}
