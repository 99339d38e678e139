/*
 * Tests the terminal emulator's handling of cursor, erase and scroll-region escapes, of EVA
 * device-control sequences that start plug-ins, and of popup menus, all on one terminal built per
 * test. The proxy client only logs and records plug-in starts, so the tests can check them. Screen
 * rows are read back with getZeile.
 */
package de.dalredor.EVAClient.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class VTevaTest {

	private static final String ESC = "\u001b";

	/**
	 * Filled by the proxy's startPlugin case; each entry is the call's first two arguments joined
	 * by a space.
	 */
	private final List<String> gestartetePlugins = new ArrayList<>();

	/** ein Arbeitsplatz, der nur Logger und Plug-in-Start kennt */
	private final EVAClientInterface evaClient = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getLogger":
					return Logger.getLogger("VTevaTest");
				case "startPlugin":
					gestartetePlugins.add(args[0] + " " + args[1]);
					return null;
				default:
					// Primitive return types get false or 0, because null cannot be unboxed.
					return method.getReturnType() == boolean.class ? false : method.getReturnType().isPrimitive() ? 0 : null;
				}
			});

	private final VTeva terminal = new VTeva(evaClient, 12, 10, 6, false, false, false);

	@Test
	void cursorAddressingPlacesTextAtRowAndColumn() {
		// ESC[3;5H writes X at row 3, column 5 (1-based); the cursor is then at column 6, so
		// ESC[2D moves it to column 4 for Y; ESC[H puts Z at the top left.
		terminal.putString(ESC + "[3;5HX" + ESC + "[2DY" + ESC + "[HZ");

		assertEquals("Z", terminal.getZeile(0));
		assertEquals("   YX", terminal.getZeile(2));
	}

	@Test
	void eraseInLineAndDisplay() {
		terminal.putString("ABCDEFGHIJ\r\nKLMNOPQRST\r\nUVWXYZ");
		// ESC[K clears from column 4 to the line end, ESC[1K clears from the line start through
		// column 3, ESC[J clears from row 3, column 2 to the screen end.
		terminal.putString(ESC + "[1;4H" + ESC + "[K" + ESC + "[2;3H" + ESC + "[1K" + ESC + "[3;2H" + ESC + "[J");

		assertEquals("ABC", terminal.getZeile(0));
		assertEquals("   NOPQRST", terminal.getZeile(1));
		assertEquals("U", terminal.getZeile(2));

		terminal.putString(ESC + "[2J");
		assertEquals("", terminal.getZeile(0));
	}

	@Test
	void lineFeedScrollsOnlyTheScrollingRegion() {
		// With rows 2 to 4 as the region, the line feed after C scrolls only those rows, dropping
		// A, while rows 1 and 5 keep TOP and BOT.
		terminal.putString("TOP" + ESC + "[5;1HBOT" + ESC + "[2;4r" + ESC + "[2;1HA\r\nB\r\nC\r\nD");

		assertEquals("TOP", terminal.getZeile(0));
		assertEquals("B", terminal.getZeile(1));
		assertEquals("C", terminal.getZeile(2));
		assertEquals("D", terminal.getZeile(3));
		assertEquals("BOT", terminal.getZeile(4));
	}

	@Test
	void evaSequenceStartsPluginWithParameters() throws Exception {
		// die Sequenz kommt in zwei Stücken, dazwischen und danach normaler Text
		terminal.putString("vor" + ESC + "PEVA:PLUG");
		terminal.putString("IN^Labor 4711" + ESC + "\\nach");
		// Waits until events queued earlier on the Swing thread have run, including the plug-in
		// start.
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(List.of("Labor 4711 false"), gestartetePlugins);
		assertEquals("vornach", terminal.getZeile(0));
	}

	/** the popup menu that the sequence opened, on the screen */
	private Component popup(String sequenz) throws Exception {
		// Waits for the Swing thread, then takes the first element of the menu selection path,
		// which is the opened popup.
		terminal.putString(ESC + "PEVA:" + sequenz + ESC + "\\");
		SwingUtilities.invokeAndWait(() -> { });
		return MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent();
	}

	@Test
	void popupOpensAtTheTextCursorOrCentredOverTheTerminal() throws Exception {
		// Skipped on headless systems, where no frame can be shown.
		assumeFalse(GraphicsEnvironment.isHeadless(), "das Popup-Menü braucht einen Bildschirm");
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(terminal);
				frame.setLocation(150, 100);
				frame.pack();
				frame.setVisible(true);
			});
			terminal.putString("\r\nMenü:");
			Component amCursor = popup("POPUP^0^Eins;Zwei");
			assertEquals(terminal.getLastCursorScreenPosition(), amCursor.getLocationOnScreen());
			// Clears the selection so the next popup is the first element of the path.
			SwingUtilities.invokeAndWait(MenuSelectionManager.defaultManager()::clearSelectedPath);

			Component mittig = popup("POPUP^^Eins;Zwei");
			Point mitte = terminal.getLocationOnScreen();
			// Centred means the terminal's screen position plus half the size difference in each
			// direction.
			mitte.translate((terminal.getWidth() - mittig.getWidth()) / 2, (terminal.getHeight() - mittig.getHeight()) / 2);
			assertEquals(mitte, mittig.getLocationOnScreen());
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				frame.dispose();
			});
		}
	}
}
