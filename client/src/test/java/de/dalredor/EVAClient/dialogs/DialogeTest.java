/*
 * Starts one EVAServer on a temporary folder and shares one connector among all tests. The search
 * and load tests call the dialogs' static methods directly. Tests that need a display build the
 * dialogs, set private fields and call private methods by reflection, while a background thread
 * answers the message boxes that appear; headless runs skip them. Globals written by a test are
 * removed in finally, and one test swaps the static connector and restores it afterwards.
 */
package de.dalredor.EVAClient.dialogs;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.JideTitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.Components;
import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.helpers.EVATextbaustein;
import de.dalredor.EVAClient.helpers.HbaEntry;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaserver.EVAServer;

/**
 * The searches and lists of the common dialogs against the server stand-in and its seed data.
 */
class DialogeTest {

	/**
	 * Also used to drop a routine file into data/routines for the server to run.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	/**
	 * Kept so a test can open its own second connection.
	 */
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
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

	@Test
	void patientSearchFindsByNameBeginnings() throws Exception {
		// Extra blanks around and inside the text still find only patient 2.
		List<EVAPatient> hits = PatientSearchDialog.searchPatients(connector, "EVA", " müll  er ");
		assertEquals(List.of(2L), hits.stream().map(EVAPatient::getPatientID).collect(Collectors.toList()));
		assertEquals("Erika", hits.get(0).getVorname());
	}

	@Test
	void patientSearchWithoutHit() throws Exception {
		assertTrue(PatientSearchDialog.searchPatients(connector, "EVA", "Niemand").isEmpty());
	}

	@Test
	void textbausteinChoiceByNameAndDescription() throws Exception {
		List<EVATextbaustein> list = TextbausteinDialog.loadTextbausteine(connector, "EVA");
		EVATextbaustein erinnerung = list.stream().filter(tb -> TextbausteinDialog.matches(tb, "eri")).findFirst().orElseThrow();
		assertEquals("Terminerinnerung", erinnerung.getBeschreibung());
		assertEquals("Wir möchten Sie an Ihren Termin in unserer Praxis erinnern.\nBitte bringen Sie Ihre Versichertenkarte mit.", erinnerung.getText());
		// Two words must both fit the same entry: "ab absage" finds only ABSAGE, "ab erinnerung"
		// finds nothing.
		assertEquals(List.of("ABSAGE"), list.stream().filter(tb -> TextbausteinDialog.matches(tb, "ab absage")).map(EVATextbaustein::getName).collect(Collectors.toList()));
		assertFalse(list.stream().anyMatch(tb -> TextbausteinDialog.matches(tb, "ab erinnerung")));
	}

	@Test
	void textbausteinKeepsItsLeadingBlankLine() throws Exception {
		connector.executeCommand("EVA", "S ^TB(\"GRUSS\")=\"Schlussformel\",^TB(\"GRUSS\",1)=\"\",^TB(\"GRUSS\",2)=\"Mit freundlichen Gruessen\"");
		try {
			EVATextbaustein gruss = TextbausteinDialog.loadTextbausteine(connector, "EVA").stream().filter(tb -> "GRUSS".equals(tb.getName())).findFirst().orElseThrow();
			assertEquals("\nMit freundlichen Gruessen", gruss.getText());
		} finally {
			connector.executeCommand("EVA", "K ^TB(\"GRUSS\")");
		}
	}

	@Test
	void dokukuerzelFilteredWithGroupAndColours() throws Exception {
		List<EVADokumentationskuerzel> list = DokukuerzelDialog.loadDokumentationskuerzel(connector, "EVA", List.of("SB"));
		assertEquals(1, list.size());
		assertEquals("Sabine Berger", list.get(0).getName());
		assertEquals("Ärzte", list.get(0).getBenutzergruppe());
		assertEquals(255, list.get(0).getForegroundColor().getRed());
		// An empty filter list returns all abbreviations, at least these three.
		assertTrue(DokukuerzelDialog.loadDokumentationskuerzel(connector, "EVA", List.of()).stream().map(EVADokumentationskuerzel::getKuerzel)
				.collect(Collectors.toList()).containsAll(List.of("HH", "PP", "SB")));
	}

	@Test
	void uaSearchByNameAndKimAddress() throws Exception {
		assertEquals(List.of(2L), UASucheDialog.searchUA(connector, "EVA", "spe", "", false, false, false, false, false));
		assertEquals(List.of(1L), UASucheDialog.searchUA(connector, "EVA", "", "musterstadt", false, false, false, false, true));
	}

	/** the session EVA as the letter dialogs read it */
	private static EVAClientInterface client() {
		// Unlisted methods get null, so any primitive-returning method the dialogs call beyond
		// getFontSizeFactor would throw on unboxing; connector is read at each call, which lets a
		// test swap it.
		return (EVAClientInterface) Proxy.newProxyInstance(DialogeTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getUCI" -> "EVA";
					case "getEVAConnector" -> connector;
					case "getLogger" -> Logger.getLogger("test");
					case "getAbasoftRot" -> Color.RED;
					case "getFontSizeFactor" -> 1f;
					default -> null;
				});
	}

	/**
	 * Takes the first declared method of that name regardless of its parameters, and looks only at
	 * the runtime class, not its superclasses; failures inside arrive as
	 * InvocationTargetException.
	 */
	private static Object call(Object dialog, String method, Object... args) throws Exception {
		for (Method m : dialog.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(dialog, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	void patientDecisionFollowsThePreferenceForTheDocumentsKind() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// the patient refuses non-critical documents but allows stigmatizing ones; the template is stigmatizing
		for (JDialog dialog : List.of(new BriefschreibungDialog(client()), new BriefschreibungDialog2026(client()))) {
			for (String[] value : new String[][] { { "patientPreferenceBlockUpload", "false" }, { "patientPreferenceNonCritical", "no" },
					{ "patientPreferenceStigmatizing", "yes" }, { "isStigmatizing", "yes" }, { "isGenomeTest", "no" } }) {
				// Each field is set by name to a String, so all five must be String fields of both
				// dialog classes.
				Field field = dialog.getClass().getDeclaredField(value[0]);
				field.setAccessible(true);
				field.set(dialog, value[1]);
			}
			assertEquals("yes", call(dialog, "getIsUploadIntendedPatient"), dialog.getClass().getSimpleName());
			dialog.dispose();
		}
	}

	@Test
	void templateSettingsWithoutTitlePartsLoad() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// the author list of the practice (a routine of the server that the stand-in lacks)
		Files.writeString(data.resolve("routines/YEXTPR02.m"), "YEXTPR02 ;\ngetAuthorList() S ^K200(\"AUT\",\"^HH\")=\"Dr. Hausmann\" Q \"AUT\"\n");
		// finally kills the whole ARZT branch, including anything else stored under it.
		connector.executeCommand("EVA", "S ^PRM(\"VORLAGEN\",\"ARZT\",\"brief1\")=\"Arztbrief\",^PRM(\"VORLAGEN\",\"ARZT\",\"brief1\",\"EPA\")=\"true\"");
		try {
			BriefvorlageEpaVoreinstellungenDialog dialog = new BriefvorlageEpaVoreinstellungenDialog(client());
			// Passes when loading the parameters throws nothing.
			call(dialog, "loadParams", "ARZT", "brief1");
			dialog.dispose();
		} finally {
			connector.executeCommand("EVA", "K ^PRM(\"VORLAGEN\",\"ARZT\")");
		}
	}

	/** hides each message and presses the button so named in each other dialog that shows, until interrupted */
	private static Thread answering(String button) {
		Thread thread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows()) {
					// Buttons are searched with the given text in every showing JDialog.
					AbstractButton pressed = window instanceof JDialog dialog && window.isShowing()
							? Components.find(dialog.getContentPane(), AbstractButton.class, b -> button.equals(b.getText())) : null;
					// Message dialogs are hidden rather than clicked, even if they contain a
					// button with that text.
					if (window instanceof OkDialog && window.isShowing()) {
						SwingUtilities.invokeLater(() -> window.setVisible(false));
					} else if (pressed != null) {
						SwingUtilities.invokeLater(pressed::doClick);
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if a test never interrupts it.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	void buttonCopyThatFailsIsNotReportedAsDone() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Constructor<EVAClient> create = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		create.setAccessible(true);
		EVAClient evaClient = create.newInstance(Logger.getLogger("test"), true);
		// A private connection, so that disconnecting it leaves the shared one working for other
		// tests.
		EVAConnector own = new EVAConnector(Logger.getLogger("test"));
		own.connect("127.0.0.1:" + port);
		Field evaConnector = EVAClient.class.getDeclaredField("evaConnector");
		evaConnector.setAccessible(true);
		evaConnector.set(evaClient, own);
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		ButtonPasteFromDialog dialog = new ButtonPasteFromDialog(evaClient);
		// from workplace 300 to 301; the connection is lost before the copy
		Field target = ButtonPasteFromDialog.class.getDeclaredField("choosenWorkspaceLabel");
		target.setAccessible(true);
		((JTextField) target.get(dialog)).setText("301");
		own.disconnect();
		Thread answering = answering("OK");
		try {
			// The copy to 301 fails because the connection is gone; OK dismisses the resulting
			// messages and save must return false.
			assertEquals(false, call(dialog, "save"));
		} finally {
			answering.interrupt();
			dialog.dispose();
		}
	}

	@Test
	void buttonsChosenBeforeTheSourceWorkplaceChangesAreNotCopiedFromTheNewOne() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Constructor<EVAClient> create = EVAClient.class.getDeclaredConstructor(Logger.class, boolean.class);
		create.setAccessible(true);
		EVAClient evaClient = create.newInstance(Logger.getLogger("test"), true);
		Field evaConnector = EVAClient.class.getDeclaredField("evaConnector");
		evaConnector.setAccessible(true);
		evaConnector.set(evaClient, connector);
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		ButtonPasteFromDialog dialog = new ButtonPasteFromDialog(evaClient);
		DualList buttons = (DualList) field(dialog, "buttonDualList");
		JComboBox<?> source = (JComboBox<?>) field(dialog, "eioComboBox");
		// the first loading of the buttons of 300 ends with the list's title (here with an empty list: no tool bar to build them)
		for (int i = 0; !((JideTitledBorder) buttons.getOriginalListPane().getBorder()).getTitle().contains("300"); i++) {
			assertTrue(i < 200, "die Buttons von 300 wurden nicht geladen");
			Thread.sleep(50);
		}
		// the list of workplace 300 as its loading shows it: "Heute" is its button 1
		Constructor<?> model = Class.forName(ButtonPasteFromDialog.class.getName() + "$DualListModel").getDeclaredConstructor(ButtonPasteFromDialog.class, TreeMap.class);
		model.setAccessible(true);
		AbstractDualListModel loaded = (AbstractDualListModel) model.newInstance(dialog, new TreeMap<>(Map.of(1, new JButton("Heute"))));
		// "Heute" is chosen, the source becomes 301 and the chosen buttons are not copied first; until the
		// buttons of 301 are loaded, OK would copy button 1 of 301 ("Labor")
		Thread answering = answering("Nein");
		// A one-element holder, because the lambda cannot assign a local variable.
		Object[][] chosen = new Object[1][];
		try {
			// All steps run in one EDT task, so the selection is read right after the source
			// switch.
			SwingUtilities.invokeAndWait(() -> {
				buttons.setModel(loaded);
				loaded.addSelectionInterval(0, 0);
				source.setSelectedItem("301");
				chosen[0] = buttons.getSelectedValues();
			});
		} finally {
			answering.interrupt();
			dialog.dispose();
		}
		// The switch must clear the selection so nothing from 301 is copied by mistake.
		assertEquals(0, chosen[0].length);
	}

	/**
	 * Looks only at fields declared by the runtime class itself.
	 */
	private static Object field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	void hbaEntryKeepsItsCodesWhenTheyCannotBeRead() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// the card of the seed data with the code HH; reading the codes fails, writing works
		EVAConnector connected = connector;
		// Never connected itself: getGlobals always fails and setGlobals goes through the real
		// connection, and client() hands this instance to the editor because it reads the static
		// field.
		connector = new EVAConnector(Logger.getLogger("test")) {
			@Override
			public Globals getGlobals(String uci, String name, int depth, String... subs) throws RemoteException {
				throw new RemoteException("Keine Verbindung zum Server");
			}

			@Override
			public void setGlobals(String uci, Globals globals) throws RemoteException, MumpsExecuteException {
				connected.setGlobals(uci, globals);
			}
		};
		// Presses "Speichern" in the editor once it shows.
		Thread answering = answering("Speichern");
		try {
			new HbaEntryEditor(client(), "EVA", Logger.getLogger("test"), "HBA").showComponents("", List.of(),
					new HbaEntry("Dr. Hausmann", List.of("123456601"), List.of("HH"), "", "80276883110000000001", "1", "Allgemeinmedizin"));
		} finally {
			answering.interrupt();
			// Restored so later tests use the working connection.
			connector = connected;
		}
		// The codes could not be read, yet "HH" is still stored after saving.
		assertEquals("HH", connector.executeCommand("EVA", "W ^HBACARD(\"80276883110000000001\",\"akzList\")"));
	}
}
