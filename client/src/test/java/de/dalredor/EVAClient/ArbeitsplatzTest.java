/*
 * Starts an EVAServer on free local ports with a temporary data directory and builds the client's
 * main window through reflection, without its normal start. It swaps the terminal connector for
 * one that writes into a byte buffer, so each test can compare the exact bytes the client would
 * send to the host. Tests drive Swing parts on the event thread and then check the host's globals
 * through the connector, or check the buffer. Every test shares one window and server, so a test
 * that changes host state resets it, and dialogs are disposed after each test.
 */
package de.dalredor.EVAClient;

import static de.dalredor.EVAClient.Components.all;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.connection.ConnectorListener;
import de.dalredor.EVAClient.connection.TerminalConnector;
import de.dalredor.EVAClient.dialogs.PatientenListeDialog;
import de.dalredor.EVAClient.dialogs.PatientenListeSperrDialog;
import de.dalredor.EVAClient.eastside.pal.PalLabel;
import de.dalredor.EVAClient.eastside.patientphoto.ImportImageDialog;
import de.dalredor.EVAClient.eastside.suche.SuchfeldPanel;
import de.dalredor.EVAClient.module.EvaPatientenKopf;
import de.dalredor.EVAClient.module.TAPI.TAPIDemoFrame;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAClient.terminal.CMDPoller;
import de.dalredor.EVAClient.terminal.TerminalPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * Jobs of the main window against the server stand-in (GT.M, seed core.zwr, patient 1): the command
 * files, the case-file search and its settings, the patient photo, header and timer and the info
 * dialogs, the demo menu, the side panes and the patient-list command lock. The window is started
 * with --demo; the terminal's connection is a recorder of what the client sends to the host.
 */
class ArbeitsplatzTest {

	/**
	 * Prefix of the host's control sequences and of the client's replies in the buffer.
	 */
	private static final String ESC = "\u001b";

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClient evaClient;
	/**
	 * Receives everything the terminal writes. sent reads it under its own lock, and tests reset
	 * it before acting so only their own output is compared.
	 */
	private static final ByteArrayOutputStream terminal = new ByteArrayOutputStream();

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void start() throws Exception {
		int port = freePort();
		// The server listens on port and on two more free ports; the connector below uses only
		// port.
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		// the main window after its start: connected on workplace 300, UCI EVA, patient 1 chosen, terminal connected
		evaClient = new EVAClient(Logger.getLogger("test"), true);
		set("evaConnector", connector);
		// the server address also names the lock of the telephone log, so runs side by side keep theirs
		Field serverIP = EVAClient.class.getDeclaredField("serverIP");
		// serverIP is a ByReference holder, so the test sets its value instead of replacing the
		// field.
		serverIP.setAccessible(true);
		((ByReference<String>) serverIP.get(evaClient)).value = "127.0.0.1:" + port;
		set("eio", 300);
		set("pathToEvaextEio", connector.getMyEvaext("EVA", 300));
		evaClient.setSessionInfo("EVA", "HH", "EVA", "", "", null);
		// Sets the patient without a GUI update because the frame does not exist yet; setPatientID
		// after the frame is built does the update.
		evaClient.setPatientIDWithoutGuiUpdate(1);
		Method createFrame = EVAClient.class.getDeclaredMethod("createFrame");
		createFrame.setAccessible(true);
		// createFrame runs on the event thread and is waited for. Reflective failures are rethrown
		// unchecked because the lambda cannot throw checked exceptions.
		SwingUtilities.invokeAndWait(() -> {
			try {
				createFrame.invoke(evaClient);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		set("terminalConnector", new TerminalConnector(Logger.getLogger("test")) {
			{
				// The instance initializer sets the connector's protected fields so the terminal
				// writes into the buffer and treats the connection as open.
				outputStream = terminal;
				state = ConnectorListener.State.CONNECTED;
			}

			@Override
			public void connect(String connectString, int timeout) {
			}

			@Override
			public int negotiate(byte[] buf, int count) {
				// Returning count unchanged passes every received byte through as plain data.
				return count;
			}

			@Override
			public void disconnect(boolean connectionLost) {
			}

			@Override
			public void setTerminalSize(int col, int row, int wp, int hp) {
			}

			@Override
			protected HashMap<String, String> parseConnectString(String connect) {
				return new HashMap<>();
			}
		});
		// the host's EVA sequences switch the EVA codes on
		evaClient.getTerminalPanel().getTerminalFrame().putString(ESC + "PEVA:CODES^1" + ESC + "\\");
		// the user's setting "Seitenleiste anzeigen" is on
		evaClient.getTerminalPanel().showEastSidePane.value = true;
		// the host chooses patient 1: the east side shows its panes and the search field
		evaClient.setPatientID(1);
		// The side pane is built asynchronously, so the setup waits up to 10 s for the search
		// field before any test uses it.
		waitFor(10000, () -> !all(evaClient.getTerminalPanel().getEastSidePane(), SuchfeldPanel.class).isEmpty());
	}

	/**
	 * Writes a private field of the client by reflection. The name must match a declared field of
	 * EVAClient, otherwise NoSuchFieldException ends the setup.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = EVAClient.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(evaClient, value);
	}

	@AfterEach
	void closeDialogs() throws Exception {
		// Disposing every dialog after each test keeps window from finding a dialog left by an
		// earlier test.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog) {
					window.dispose();
				}
			}
		});
	}

	@AfterAll
	static void stop() {
		// The null checks keep teardown working when start failed before the connector or server
		// existed.
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	private static String sent() {
		synchronized (terminal) {
			// ISO-8859-1 maps each byte to exactly one char, so ESC and CR compare one to one with
			// the expected strings.
			return terminal.toString(StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Polls every 50 ms and fails with "timed out" once the deadline has passed; exceptions from
	 * the condition end the test.
	 */
	private static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Waits up to 10 s for a showing window of the type, then returns the first one in
	 * Window.getWindows order.
	 */
	private static <T extends Window> T window(Class<T> type) throws Exception {
		waitFor(10000, () -> List.of(Window.getWindows()).stream().anyMatch(w -> type.isInstance(w) && w.isShowing()));
		return List.of(Window.getWindows()).stream().filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst().get();
	}

	/**
	 * Returns the first button with exactly this text; if there is none, get throws
	 * NoSuchElementException.
	 */
	private static AbstractButton button(Container root, String text) {
		return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * Depth-first search through menus and their popups; returns null when no item has the text.
	 */
	private static JMenuItem menuItem(MenuElement menu, String text) {
		for (MenuElement element : menu.getSubElements()) {
			if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText())) {
				return (JMenuItem) element;
			}
			JMenuItem item = menuItem(element, text);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	private static void host(String sequence) throws Exception {
		// Wraps the sequence as the host would send it. The empty invokeAndWait then lets the
		// event thread finish the events queued by handling it.
		evaClient.getTerminalPanel().getTerminalFrame().putString(ESC + "PEVA:" + sequence + ESC + "\\");
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void simulatedPhoneCallOfTheDemoMenuIsLogged() throws Exception {
		// invokeLater lets the test thread go on waiting for the dialog while the click runs on
		// the event thread.
		SwingUtilities.invokeLater(menuItem(evaClient.getMainFrame().getJMenuBar(), "Telefon-Anrufe simulieren")::doClick);
		TAPIDemoFrame dialog = window(TAPIDemoFrame.class);
		// shown, the dialog takes the telephone log of this server
		waitFor(10000, ((TAPICallManager) evaClient.getTAPICallManager())::hasLock);
		// Reads one field of the first entry in workplace 300's telephone log. Each check appends
		// the field name and the closing brackets, e.g. "SRC" gives $G(^TELLOG(300,D,S,"SRC")).
		// While the log is empty nothing is written, so the result is "".
		String call = "N D,S S D=$O(^TELLOG(300,\"\")) S:D'=\"\" S=$O(^TELLOG(300,D,\"\")) W:D'=\"\" $G(^TELLOG(300,D,S,";
		SwingUtilities.invokeAndWait(() -> {
			all(dialog.getContentPane(), JTextField.class).get(0).setText("0441 9876543");
			button(dialog.getContentPane(), "Anrufen").doClick();
		});
		// The typed number "0441 9876543" is expected to be stored without the space, as
		// "04419876543".
		waitFor(10000, () -> connector.executeCommand("EVA", call + "\"SRC\"))").equals("04419876543"));
		SwingUtilities.invokeAndWait(button(dialog.getContentPane(), "Annehmen")::doClick);
		waitFor(10000, () -> !connector.executeCommand("EVA", call + "\"START\"))").isEmpty());
		SwingUtilities.invokeAndWait(button(dialog.getContentPane(), "Auflegen")::doClick);
		waitFor(10000, () -> !connector.executeCommand("EVA", call + "\"END\"))").isEmpty());
		assertEquals("20", connector.executeCommand("EVA", call + "\"DST\"))"));
	}

	@Test
	void menuChangesLeaveThePluginsOfTheDemoMenuAlone() throws Exception {
		// EVA-Fax's panel, as its start makes it; the refreshes act on this one
		EvaFaxPanel faxPanel = new EvaFaxPanel();
		SwingUtilities.invokeAndWait(() -> evaClient.setMenuBar(evaClient.getTerminalPanel().getMenu()));
		assertSame(faxPanel, EvaFaxPanel.getInstance());
	}

	@Test
	void hostSwitchesBetweenAppointmentAndStandardSidePane() throws Exception {
		TerminalPanel panel = evaClient.getTerminalPanel();
		// With the appointment side pane allowed, SEITENLISTE^2 shows it in place of the standard
		// pane.
		panel.showTmvSidePane.value = true;
		host("SEITENLISTE^2");
		assertEquals(2, panel.getEastSidePaneStatus());
		assertTrue(panel.getTmvSidePane().isVisible());
		assertFalse(panel.getEastSidePane().isVisible());
		host("SEITENLISTE^1");
		assertFalse(panel.getTmvSidePane().isVisible());
		assertTrue(panel.getEastSidePane().isVisible());
	}

	@Test
	void commandLockOfPatientListOpensWhenTheHostAwaitsACommandAndLeadsToTheListEditorAndTheListCommand() throws Exception {
		try {
			// patient 1 is on list 2, which locks patient commands (seed core.zwr)
			host("BEFEHLSEINGABE^1");
			PatientenListeSperrDialog sperre = window(PatientenListeSperrDialog.class);
			PalLabel label = all(sperre.getContentPane(), PalLabel.class).get(0);
			assertEquals("2", label.getNumber());
			// A right-button press with popupTrigger true opens the label's context menu. Its
			// popup then heads the selected menu path read in the next step.
			SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 2, 2, 1, true, MouseEvent.BUTTON3)));
			SwingUtilities.invokeLater(menuItem(MenuSelectionManager.defaultManager().getSelectedPath()[0], "Definition")::doClick);
			PatientenListeDialog editor = window(PatientenListeDialog.class);
			SwingUtilities.invokeAndWait(() -> {
				all(editor.getContentPane(), JTextField.class).stream().filter(f -> "IMPFUNG".equals(f.getText())).findFirst().get().setText("GRIPPE");
				// the list's command, as seeded
				all(editor.getContentPane(), JTextField.class).stream().filter(f -> "IMPF".equals(f.getText())).findFirst().get().setText("IMPFPASS");
				button(editor.getContentPane(), "OK").doClick();
			});
			// The editor's OK writes the list's changed fields straight to ^PALI, so they can be
			// read back at once.
			assertEquals("GRIPPE", connector.executeCommand("EVA", "W ^PALI(\"LI\",2,\"KUE\")"));
			assertEquals("IMPFPASS", connector.executeCommand("EVA", "W ^PALI(\"LI\",2,\"BEFEHL\")"));
			// the next lock of patient 1 carries the changed command: its button leaves it for the host, which gets it typed in
			SwingUtilities.invokeAndWait(button(sperre.getContentPane(), "Abbrechen")::doClick);
			// Ending and then restarting command input for patient 1 builds a new lock dialog that
			// reads the changed list.
			host("BEFEHLSEINGABE^0");
			evaClient.setPatientID(1);
			host("BEFEHLSEINGABE^1");
			PatientenListeSperrDialog next = window(PatientenListeSperrDialog.class);
			SwingUtilities.invokeAndWait(button(next.getContentPane(), "Grippeimpfung fehlt")::doClick);
			assertFalse(next.isShowing());
			assertEquals("IMPFPASS", connector.executeCommand("EVA", "W ^PALI(\"PATCMDSPERRE\",\"active PAL\",300,\"command\")"));
			// The chosen list command is typed into the terminal, ending with a carriage return.
			waitFor(10000, () -> sent().contains("!PATCMDSPERRE;IMPFPASS;\r"));
		} finally {
			// Ends command input even when an assertion fails, so later tests do not meet a lock
			// dialog.
			host("BEFEHLSEINGABE^0");
		}
	}

	@Test
	void inputDialogOfTheHostWithoutTextAnswersThePasswordAsTyped() throws Exception {
		terminal.reset();
		// Position ^ Titel ^ Untertitel ^ Text (none) ^ Felder: a password field
		host("EINGABE^^Anmeldung^^^N='Kennwort',T='P'");
		de.dalredor.EVAClient.dialogs.MultiInputDialog dialog = window(de.dalredor.EVAClient.dialogs.MultiInputDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// The spaces around the password are kept: the expected reply has " geheim " untrimmed
			// before the closing Z.
			all(dialog.getContentPane(), javax.swing.JPasswordField.class).get(0).setText(" geheim ");
			button(dialog.getContentPane(), "OK").doClick();
		});
		// The reply is complete once its closing Z has been sent.
		waitFor(5000, () -> sent().endsWith("Z"));
		assertEquals(ESC + "OGG geheim Z", sent());
	}

	@Test
	void cmdPollerSendsCommandFileAndGdtPatient(@TempDir Path dir) throws Exception {
		Path cmd = dir.resolve("eva.cmd");
		Path gdt = dir.resolve("pat.gdt");
		Files.write(cmd, "K S\r\nrest".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(gdt, "01380006301\r\n014300012345\r\n".getBytes(StandardCharsets.ISO_8859_1));
		terminal.reset();
		// Polls every 50 ms for the command file and the GDT file, both given as paths.
		CMDPoller poller = new CMDPoller(50, cmd.toString(), gdt.toString(), evaClient);
		poller.setDaemon(true);
		poller.start();
		try {
			// the poller first waits 20 s for other clients; an interrupt would end its loops, so the wait stays
			waitFor(25000, () -> !Files.exists(cmd) && !Files.exists(gdt));
		} finally {
			// Interrupting in finally stops the poller thread even when the wait fails.
			poller.interrupt();
		}
		// Each send is prefixed with ESC OGB0;0Z: first "K S" from the command file, then 12345
		// read from the GDT file. Both files are deleted afterwards.
		assertEquals(ESC + "OGB0;0ZK S\r" + ESC + "OGB0;0Z12345\r", sent());
	}

	@Test
	void caseFileSearchRunsInTheTerminal() throws Exception {
		SuchfeldPanel panel = all(evaClient.getTerminalPanel().getEastSidePane(), SuchfeldPanel.class).get(0);
		JTextField suchfeld = all(panel, JTextField.class).get(0);
		terminal.reset();
		SwingUtilities.invokeAndWait(() -> {
			// The padded text " Diabetes " is expected to reach the terminal trimmed, as "k f
			// #Diabetes".
			suchfeld.setText(" Diabetes ");
			// the Enter key in the field (handed to its listeners: the field has no focus in a test)
			KeyEvent enter = new KeyEvent(suchfeld, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
			// Calling the key listeners directly delivers the Enter key even though the field has
			// no focus.
			for (java.awt.event.KeyListener listener : suchfeld.getKeyListeners()) {
				listener.keyPressed(enter);
			}
		});
		waitFor(5000, () -> sent().endsWith("\r"));
		assertEquals(ESC + "OGB0;0Zk f #Diabetes\r", sent());
	}

	@Test
	void searchSettingsStoreTheHiddenCategories() throws Exception {
		SuchfeldPanel panel = all(evaClient.getTerminalPanel().getEastSidePane(), SuchfeldPanel.class).get(0);
		// The seed for this test hides only category D.
		connector.executeCommand("EVA", "S ^PRM(\"SUCHE\",\"BLOCK\")=\"D\"");
		SwingUtilities.invokeLater(() -> all(panel, AbstractButton.class).get(0).doClick());
		JDialog dialog = window(JDialog.class);
		JList<?> list = all(dialog.getContentPane(), JList.class).get(0);
		assertEquals(4, list.getModel().getSize(), "Anamnesen, Befunde, Diagnosen, Therapie");
		SwingUtilities.invokeAndWait(() -> {
			// a click on "Befunde" hides it too; "Diagnosen" stays hidden
			java.awt.Rectangle cell = list.getCellBounds(1, 1);
			list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 1, false));
			button(dialog.getContentPane(), "Ok").doClick();
		});
		assertEquals("BD", connector.executeCommand("EVA", "W ^PRM(\"SUCHE\",\"BLOCK\")"));
	}

	@Test
	void patientPhotoImportStoresTheImageOnTheServer(@TempDir Path dir) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xFF0000);
		Path file = dir.resolve("foto.jpg");
		ImageIO.write(image, "jpg", file.toFile());
		// Server path where the photo of patient 1 is expected; the assert below makes sure it
		// does not exist beforehand.
		String serverFile = connector.getPathToEvaintOnServer() + "/eva/patfoto/0/patfoto_eva_1";
		assertFalse(connector.existsFileOnServer(serverFile));

		SwingUtilities.invokeLater(() -> new ImportImageDialog(evaClient));
		ImportImageDialog dialog = window(ImportImageDialog.class);
		JTable table = all(dialog.getContentPane(), JTable.class).get(0);
		// The table's own changeDir lists the temporary folder, which holds only foto.jpg, so one
		// row is expected.
		SwingUtilities.invokeAndWait(() -> ((de.dalredor.EVAClient.eastside.patientphoto.ImportFileTable) table).changeDir(dir.toFile()));
		waitFor(10000, () -> table.getRowCount() == 1);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		AbstractButton save = button(dialog.getContentPane(), "Speichern");
		// Save becomes usable only after the selected image has been taken, so the test waits
		// before clicking.
		waitFor(10000, save::isEnabled);
		SwingUtilities.invokeAndWait(save::doClick);

		assertTrue(connector.existsFileOnServer(serverFile));
		BufferedImage stored = ImageIO.read(new java.io.ByteArrayInputStream(connector.getSmallFileFromServer(serverFile)));
		assertEquals(40, stored.getWidth());
		assertFalse(Files.exists(file), "the imported file is removed once the patient has it");
	}

	@Test
	void patientHeaderShowsTheHzvStatusInRedOnTheHzvColour() throws Exception {
		// A new header is built for the current patient 1, whose status label should be red.
		EvaPatientenKopf kopf = new EvaPatientenKopf(evaClient);
		JLabel hzv = all(kopf, JLabel.class).stream().filter(l -> "H+V F+ AOK Hausarztvertrag".equals(l.getText())).findFirst().get();
		assertEquals(Color.RED, hzv.getForeground());
		// ^PRM("XKOPF","FARBE",2): the background of a header with an HZV status
		assertEquals(new Color(225, 245, 225), hzv.getParent().getBackground());
	}

	@Test
	void patientTimerFilesTheTreatmentTimeInTherapie() throws Exception {
		// Clearing patient 1's ^SD(1,"TG") entries makes the first entry read below the one this
		// click files.
		connector.executeCommand("EVA", "K ^SD(1,\"TG\")");
		// the timer runs since patient 1 was chosen (^PRM("ZEIT") is set)
		Container status = (Container) all(evaClient.getMainFrame().getContentPane(), de.dalredor.EVAClient.terminal.PatientTimerPanel.class).get(0);
		waitFor(5000, status::isVisible);
		AbstractButton ablage = all(status, AbstractButton.class).stream()
				.filter(b -> b.getToolTipText() != null && b.getToolTipText().contains("Ablage")).findFirst().get();
		SwingUtilities.invokeAndWait(ablage::doClick);

		// Reads the first entry and takes pieces 2 to 9 split at "$&", dropping the first piece.
		String entry = connector.executeCommand("EVA", "N D,N S D=$O(^SD(1,\"TG\",\"\")),N=$O(^SD(1,\"TG\",D,\"\")) W $P(^(N),\"$&\",2,9)");
		assertTrue(entry.matches("THER\\$&HH\\$&Behandlungszeit: .* von \\d\\d:\\d\\d Uhr bis \\d\\d:\\d\\d Uhr"), entry);
		assertFalse(status.isVisible());
	}

	@Test
	void infoDialogOpensTheSystemInformation() throws Exception {
		// Looks for the item two menu levels below the menu bar; if several items match, the last
		// one wins.
		JMenuItem info = null;
		for (MenuElement menu : evaClient.getMainFrame().getJMenuBar().getSubElements()) {
			for (MenuElement popup : menu.getSubElements()) {
				for (MenuElement item : popup.getSubElements()) {
					if (item instanceof JMenuItem && "Info …".equals(((JMenuItem) item).getText())) {
						info = (JMenuItem) item;
					}
				}
			}
		}
		SwingUtilities.invokeLater(info::doClick);
		JDialog dialog = window(JDialog.class);
		assertTrue(all(dialog.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains(evaClient.getVersion())));
		SwingUtilities.invokeLater(button(dialog.getContentPane(), "Systeminformation")::doClick);
		// The system information opens in its own dialog, so the test waits for that type and not
		// for any JDialog.
		waitFor(10000, () -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof de.dalredor.EVAClient.dialogs.SysinfoDialog && w.isShowing()));
		JDialog sysinfo = window(de.dalredor.EVAClient.dialogs.SysinfoDialog.class);
		assertTrue(all(sysinfo.getContentPane(), JLabel.class).stream()
				.anyMatch(l -> ("Arbeits-Verzeichnis: " + System.getProperty("user.dir")).equals(l.getText())));
	}

	@Test
	void deletedNewPrescriptionsLeaveTheERezeptListAtOnce() throws Exception {
		// as the window's start does: the server's EVADirect commands reach the window
		connector.registerEVADirectListener(evaClient);
		de.dalredor.EVAClient.eastside.erezept.ERezeptPanel erezepte = all(evaClient.getTerminalPanel().getEastSidePane(),
				de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.class).get(0);
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JTabbedPane) erezepte.getParent()).setSelectedComponent(erezepte));
		JTable table = all(erezepte, JTable.class).get(0);
		// the new prescriptions 1 and 3 (seed core.zwr), both chosen, deleted by the list's menu entry "eRezepte löschen"
		waitFor(10000, () -> table.getRowCount() == 2);
		SwingUtilities.invokeAndWait(table::selectAll);
		// The delete action is a private field, so reflection runs it just as its menu entry
		// would.
		Field abort = erezepte.getClass().getDeclaredField("abortAction");
		abort.setAccessible(true);
		javax.swing.Action delete = (javax.swing.Action) abort.get(erezepte);
		SwingUtilities.invokeLater(() -> delete.actionPerformed(null));
		// The action asks for confirmation in a JnaDialog, and "Ja" confirms it.
		SwingUtilities.invokeLater(button(window(de.dalredor.EVAClient.dialogs.JnaDialog.class).getContentPane(), "Ja")::doClick);
		waitFor(10000, () -> table.getRowCount() == 0);
		// $D giving "0" means that no ^ERP("new") node is left.
		assertEquals("0", connector.executeCommand("EVA", "W $D(^ERP(\"new\"))"));
	}
}
