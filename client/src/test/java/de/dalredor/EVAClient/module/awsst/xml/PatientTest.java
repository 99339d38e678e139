/*
 * Imports single AWSST resources into a local EVAServer and reads the stored globals back: a
 * patient, a patient with insurance number and phone, and a preliminary billing claim. start
 * builds a real EVAClient through its private constructor and injects the connector. It also
 * injects a TerminalPanel whose constructor never ran, so the import dialog has something to
 * centre on. Each test parses an XML string with dom4j and calls set, extract and save in that
 * order, then checks the results and the id mapping the dialog keeps. The dialog is a single
 * instance held in a static AtomicReference, which later tests clear to get a fresh one.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.terminal.TerminalPanel;
import de.dalredor.EVAClient.module.awsst.gui.AWSSTImportDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * One patient of an AWSST bundle imported against the server stand-in (AWSSTImport.m), the way ImportWorker
 * hands each resource to its extractor: set, extract, save.
 */
class PatientTest {

	/**
	 * The server's data folder.
	 */
	@TempDir
	static Path data;

	/**
	 * A separate folder passed to the dialog and to each resource.
	 */
	@TempDir
	static Path temp;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClient evaClient;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// The (Logger, boolean) constructor is private, so it is opened by reflection.
		Constructor<EVAClient> constructor = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		constructor.setAccessible(true);
		evaClient = constructor.newInstance(Logger.getLogger("test"), false);
		set("evaConnector", connector);
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		// the import dialog centres itself on the terminal; a bare panel stands for the main window's
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		// allocateInstance, called by reflection on the JDK's Unsafe singleton, creates a
		// TerminalPanel without running any constructor; its fields keep their default values.
		Object unsafe = unsafeField.get(null);
		set("terminalPanel", unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, TerminalPanel.class));
	}

	/**
	 * Writes a private EVAClient field by name; start must have created evaClient first.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = EVAClient.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(evaClient, value);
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
	void patientIsStoredAndMapped() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A patient with an official name, a gender, a birth date and an address whose line
		// carries street name and house number as extensions.
		String xml = "<Patient><meta><profile value=\"https://fhir.kbv.de/StructureDefinition/KBV_PR_AW_Patient|1.2.0\"/></meta>"
				+ "<name><use value=\"official\"/><family value=\"Import\"/><given value=\"Ina\"/></name>"
				+ "<gender value=\"female\"/><birthDate value=\"1985-04-23\"/>"
				+ "<address><type value=\"both\"/><line value=\"Ringstraße 4\"><extension url=\"http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-streetName\"><valueString value=\"Ringstraße\"/></extension>"
				+ "<extension url=\"http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-houseNumber\"><valueString value=\"4\"/></extension></line>"
				+ "<city value=\"Musterstadt\"/><postalCode value=\"12345\"/></address></Patient>";
		AWSSTImportDialog dialog = AWSSTImportDialog.getInstance(evaClient, temp);
		Patient patient = new Patient();
		patient.set(evaClient, dialog, SAXReader.createDefault().read(new StringReader(xml)).getRootElement(),
				"urn:uuid:0001", "KBV_PR_AW_Patient", "0001", temp, temp);

		// extract must succeed before save is called, and both report through isSuccess.
		assertTrue(patient.extract().isSuccess());
		assertTrue(patient.save().isSuccess());

		// the new patient is number 4, after the three of the example practice
		assertEquals("Import$&Ina$&", connector.executeCommand("EVA", "W ^SD(4.01)"));
		// Reads fields .03, .04 and .06 joined with "|": the address line, postal code and city,
		// and a W.
		assertEquals("Ringstraße 4|12345 Musterstadt|W", connector.executeCommand("EVA", "W ^SD(4.03),\"|\",^SD(4.04),\"|\",^SD(4.06)"));
		// The mapping links profile KBV_PR_AW_Patient and resource id 0001 to patient number 4.
		assertEquals("4", dialog.getMapping().get("KBV_PR_AW_Patient", "0001"));
		dialog.dispose();
	}

	@Test
	void insurantIdAndPhoneAreStored() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String xml = "<Patient><meta><profile value=\"https://fhir.kbv.de/StructureDefinition/KBV_PR_AW_Patient|1.2.0\"/></meta>"
				+ "<identifier><type><coding><system value=\"http://fhir.de/CodeSystem/identifier-type-de-basis\"/><code value=\"GKV\"/></coding></type>"
				+ "<system value=\"http://fhir.de/sid/gkv/kvid-10\"/><value value=\"A123456780\"/></identifier>"
				+ "<name><use value=\"official\"/><family value=\"Versichert\"/><given value=\"Vera\"/></name>"
				+ "<telecom><system value=\"phone\"/><value value=\"040 123456\"/><use value=\"home\"/></telecom>"
				+ "<gender value=\"female\"/><birthDate value=\"1970-02-01\"/></Patient>";
		// a dialog that was never shown keeps its single instance after dispose
		Field single = AWSSTImportDialog.class.getDeclaredField("instance");
		single.setAccessible(true);
		((AtomicReference<?>) single.get(null)).set(null);
		// After the reference is cleared, getInstance builds a new dialog instead of returning the
		// disposed one.
		AWSSTImportDialog dialog = AWSSTImportDialog.getInstance(evaClient, temp);
		Patient patient = new Patient();
		patient.set(evaClient, dialog, SAXReader.createDefault().read(new StringReader(xml)).getRootElement(),
				"urn:uuid:0002", "KBV_PR_AW_Patient", "0002", temp, temp);

		assertTrue(patient.extract().isSuccess());
		assertTrue(patient.save().isSuccess());

		// The patient number is taken from the mapping, not assumed, because test order decides
		// which number the new patient gets.
		String pnr = dialog.getMapping().get("KBV_PR_AW_Patient", "0002");
		// The insurance number goes to field .12, and the identifier type code GKV to VART under
		// the AWSST import data.
		assertEquals("A123456780|GKV", connector.executeCommand("EVA", "W ^SD(" + pnr + ".12),\"|\",^AWSST(\"import\",\"data\",\"Patient\"," + pnr + ",\"VART\")"));
		assertEquals("040 123456", connector.executeCommand("EVA", "W ^SD(" + pnr + ".05)"));
		dialog.dispose();
	}

	@Test
	void billingItemWithoutAkzIsReportedAndTheNextItemStillSaved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The first %s is the EBM code and the second the encounter id.
		String item = "<item><productOrService><coding><system value=\"https://fhir.kbv.de/CodeSystem/KBV_NS_Base_EBM\"/><code value=\"%s\"/></coding></productOrService>"
				+ "<unitPrice><value value=\"12.50\"/><currency value=\"EUR\"/></unitPrice><encounter><reference value=\"Encounter/%s\"/></encounter></item>";
		String xml = "<Claim><status value=\"active\"/><patient><reference value=\"Patient/p3\"/></patient>"
				+ String.format(item, "03000", "ohneArzt") + String.format(item, "03040", "mitArzt") + "</Claim>";
		Field single = AWSSTImportDialog.class.getDeclaredField("instance");
		single.setAccessible(true);
		((AtomicReference<?>) single.get(null)).set(null);
		AWSSTImportDialog dialog = AWSSTImportDialog.getInstance(evaClient, temp);
		// Patient p3 maps to 3 and both encounters get a date. Only mitArzt has a practitioner,
		// whose AKZ is DR, so the item for ohneArzt has no AKZ.
		dialog.getMapping().put("3", "Patient", "p3");
		dialog.getMapping().put("20260105", "Begegnung", "ohneArzt", "date");
		dialog.getMapping().put("20260105", "Begegnung", "mitArzt", "date");
		dialog.getMapping().put("arzt", "Begegnung", "mitArzt", "practitioner");
		dialog.getMapping().put("DR", "Behandelnder", "arzt", "AKZ");
		AbrechnungVorlaeufig abrechnung = new AbrechnungVorlaeufig();
		abrechnung.set(evaClient, dialog, SAXReader.createDefault().read(new StringReader(xml)).getRootElement(),
				"urn:uuid:0003", "KBV_PR_AW_Abrechnung_vorlaeufig", "0003", temp, temp);

		assertTrue(abrechnung.extract().isSuccess());
		// save reports failure because of the item without AKZ.
		assertFalse(abrechnung.save().isSuccess());
		// The item with AKZ is still stored: piece 3 of record 1 for patient 3 is 03040, so the
		// failed item took no record before it.
		assertEquals("03040", connector.executeCommand("EVA", "W $P(^AWSST(\"import\",\"data\",\"Abrechnung\",3,1),\"^\",3)"));
		dialog.dispose();
	}
}
