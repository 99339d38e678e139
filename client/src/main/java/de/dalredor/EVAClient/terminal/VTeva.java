/*
 * Emulates a terminal screen on top of a character grid and a matching grid of packed attributes.
 * Server output goes character by character through a state-machine parser while the component's
 * monitor is held, and paintComponent takes the same monitor to draw the grids. DCS strings
 * starting with EVA: are collected during parsing and handled only after the lock is released.
 * Each one is split into a command and parameters and then run on the event thread, where dialogs
 * send their results back as G codes. Keyboard and mouse input is turned into byte strings that go
 * to the terminal connector, and an optional macro recorder captures them.
 */
package de.dalredor.EVAClient.terminal;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.connection.TerminalConnector;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.dialogs.EVADokukuerzelDialog;
import de.dalredor.EVAClient.dialogs.EVAFileChooserDialog;
import de.dalredor.EVAClient.dialogs.EVAPatientenSucheDialog;
import de.dalredor.EVAClient.dialogs.EVATimeChooserDialog;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkCheckboxDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Terminal des EVA-Servers: emuliert ein VT220 (Cursor, Löschen, Attribute, Farben, Rollbereich,
 * Liniengrafik, deutscher Zeichensatz), sendet Tasten (Funktionstasten, Ziffernblock, Numlock) und
 * reicht die EVA-Sequenzen des Servers an ihre Handler weiter.
 * <p>
 * EVA-Sequenz vom Server: {@code ESC P EVA:<Befehl>^<Parameter 1>^<Parameter 2>... ESC \} (statt
 * {@code ESC \} auch BEL). Codes an den Server: {@code ESC O G <Code> Z}, z.B. "B0;0" oder die
 * Antwort eines Dialogs "G<Wert>".
 */
public class VTeva extends JComponent implements KeyListener, FocusListener {

	private static final char ESC = 27;
	private static final String EVA_PRAEFIX = "EVA:";
	/**
	 * Caps the length of a buffered string sequence; characters beyond the cap are dropped, but
	 * the terminator still ends the sequence normally.
	 */
	private static final int MAX_STRING = 65536;

	// Attribute je Zelle: Vordergrund (5 Bit, 16 = Standard), Hintergrund (5 Bit), Flags
	private static final int STANDARD = 16;
	/**
	 * Flags use bits 10 to 14, above the two 5-bit colour fields in bits 0 to 9, so setting or
	 * clearing one never changes a colour.
	 */
	private static final int FETT = 1 << 10, UNTERSTRICHEN = 1 << 11, INVERS = 1 << 12, BLINKEN = 1 << 13, UNSICHTBAR = 1 << 14;
	/**
	 * Both colour fields are STANDARD and no flag is set: 16 | (16 << 5) = 528.
	 */
	private static final int NORMAL_ATTR = STANDARD | (STANDARD << 5);

	/**
	 * Indexes 0 to 7 are normal colours and 8 to 15 bright ones; SGR 90-97, SGR 100-107 and bold
	 * foregrounds below 8 use the upper half.
	 */
	private static final Color[] FARBEN = { Color.black, new Color(205, 0, 0), new Color(0, 205, 0), new Color(205, 205, 0),
			new Color(0, 0, 238), new Color(205, 0, 205), new Color(0, 205, 205), new Color(229, 229, 229),
			new Color(127, 127, 127), Color.red, Color.green, Color.yellow, new Color(92, 92, 255), Color.magenta, Color.cyan, Color.white };
	/**
	 * Used when a colour field holds STANDARD (16), which lies outside FARBEN's sixteen entries.
	 */
	private static final Color STANDARD_VG = new Color(229, 229, 229);
	private static final Color STANDARD_HG = Color.black;

	/** DEC-Liniengrafik für die Zeichen 0x5f bis 0x7e */
	private static final String LINIENGRAFIK = " \u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";
	/** Deutscher Zeichensatz (NRCS, DIN 66003) */
	private static final String DIN_ZEICHEN = "@[\\]{|}~";
	/**
	 * Matched to DIN_ZEICHEN by position: druckeZeichen maps an ASCII character to the same index
	 * here, and keyTyped maps the reverse way.
	 */
	private static final String DIN_UMLAUTE = "\u00a7\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df";
	/**
	 * Values stored in zeichensatz, whose slot 0 is G0 and slot 1 is G1; gl picks the slot that
	 * printing uses.
	 */
	private static final int ASCII = 0, GRAFIK = 1, DEUTSCH = 2;

	private final EVAClientInterface evaClient;
	private final Logger logger;
	private final int cols, lines;
	private final boolean scaleFont, antiAliasing, headremarkshow;

	/**
	 * Indexed [line][column]; attribute holds the packed colour and flag value of the same cell,
	 * and both are only touched under this object's monitor or from parser methods called while it
	 * is held.
	 */
	private final char[][] zeichen;
	private final int[][] attribute;
	/**
	 * One tab stop per column; reset sets a stop on every eighth column starting at 8.
	 */
	private final boolean[] tabs;

	private int cx, cy;
	/**
	 * Set after a character lands in the last column with autowrap on; the cursor stays put and
	 * the next printable character wraps first, so a line exactly cols wide does not scroll by
	 * itself.
	 */
	private boolean wrapPending;
	private int attr = NORMAL_ATTR;
	/**
	 * Zero-based, inclusive scrolling region; index, reverseIndex, IL, DL, SU and SD move lines
	 * only inside it.
	 */
	private int scrollTop, scrollBottom;
	private boolean originMode, autoWrap = true, insertMode, newLineMode, cursorSichtbar = true;
	private boolean applicationCursor;
	private final int[] zeichensatz = { ASCII, ASCII };
	private int gl;
	/**
	 * Cursor state saved by ESC 7 in the order cx, cy, attr, G0, G1, gl, originMode; null until
	 * the first save and again after a soft reset.
	 */
	private int[] gespeichert;

	// Parser
	private enum Zustand { TEXT, ESC, CSI, DESIGNATE, HASH, STRING, STRING_ESC }
	private Zustand zustand = Zustand.TEXT;
	/**
	 * Collects CSI parameter characters or the body of a string sequence; cleared at the start of
	 * each new sequence.
	 */
	private final StringBuilder sequenz = new StringBuilder();
	/**
	 * '(' designates G0 and ')' designates G1.
	 */
	private char designateZiel;
	/**
	 * Only DCS strings can carry EVA commands; OSC, PM and APC bodies are parsed and then
	 * discarded.
	 */
	private boolean stringIstDcs;

	// Darstellung
	private Font font;
	/**
	 * Placeholder metrics until the constructor's setzeFont replaces them from the real font.
	 */
	private int zellenBreite = 8, zellenHoehe = 16, ascent = 12;
	/**
	 * Patient remark shown in the header line; written by the background task in leseHinweis.
	 */
	private String hinweis = "";
	private Color hinweisFarbe = Color.red;

	// Tastatur und Maus
	/** Ziffernblock sendet Ziffern (true) oder die EVA-Funktionstasten ESC O p..y (false). */
	public boolean numlock = false;
	/**
	 * Set when keyPressed has sent a keypad code, so the keyTyped that follows for the same key
	 * does not also send its character.
	 */
	private boolean ziffernblockVerarbeitet;
	/**
	 * Gates sendEVATerminalCode; it is switched on by any EVA sequence, by CODES with a value
	 * other than "0", and by every dialog answer.
	 */
	private boolean enableEVATelnetCodes = false;
	/**
	 * Non-null only while a recording runs; collects every byte that passes through write.
	 */
	private List<Byte> makroAufnahme;
	/**
	 * Screen coordinates of the last clicks; dialogs use them as positions when the server asks
	 * for code 1 or 2.
	 */
	private Point lastLeftMouseclickScreenPosition, lastRightMouseclickScreenPosition;

	public VTeva(EVAClientInterface evaClient, int fontSize, int cols, int lines, boolean scaleFont, boolean antiAliasing, boolean headremarkshow) {
		this.evaClient = evaClient;
		this.logger = evaClient != null && evaClient.getLogger() != null ? evaClient.getLogger() : Logger.getLogger(VTeva.class.getName());
		// Both dimensions are at least 2, so the default scroll region spans at least two lines.
		this.cols = Math.max(cols, 2);
		this.lines = Math.max(lines, 2);
		this.scaleFont = scaleFont;
		this.antiAliasing = antiAliasing;
		this.headremarkshow = headremarkshow;
		zeichen = new char[this.lines][this.cols];
		attribute = new int[this.lines][this.cols];
		tabs = new boolean[this.cols];
		// Needs the arrays allocated above; it blanks every cell, sets the tab stops and sets the
		// full scroll region.
		reset();

		Font basis = evaClient != null && evaClient.getPlainMonospacedFont() != null ? evaClient.getPlainMonospacedFont()
				: new Font(Font.MONOSPACED, Font.PLAIN, 12);
		// A fontSize of zero or less falls back to 14 points; setzeFont derives the cell size from
		// this font.
		setzeFont(basis.deriveFont(Font.PLAIN, fontSize > 0 ? fontSize : 14f));
		if (headremarkshow) {
			hinweisFarbe = leseHinweisFarbe();
		}

		setOpaque(true);
		setFocusable(true);
		// Otherwise Swing would use Tab to move focus, and keyPressed would never receive it for
		// sending.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(this);
		addFocusListener(this);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Focus is taken before the click is reported, so keys typed afterwards reach this
				// terminal.
				requestFocusInWindow();
				mausKlick(e);
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (VTeva.this.scaleFont) {
					skaliereFont();
				}
			}
		});
	}

	// ---------------------------------------------------------------- Ausgabe des Servers

	/** Verarbeitet Zeichen vom Server (je Zeichen ein Byte 0..255). */
	public void putString(String s) {
		// The list is created only when a sequence completes; commands are gathered under the lock
		// and dispatched after it is released, so they never run while paintComponent is waiting.
		List<String> evaSequenzen = null;
		synchronized (this) {
			for (int i = 0; i < s.length(); i++) {
				String eva = verarbeite(s.charAt(i));
				if (eva != null) {
					if (evaSequenzen == null) {
						evaSequenzen = new ArrayList<>();
					}
					evaSequenzen.add(eva);
				}
			}
		}
		// One repaint per call, however many characters arrived.
		repaint();
		if (evaSequenzen != null) {
			for (String eva : evaSequenzen) {
				evaSequenz(eva);
			}
		}
	}

	/** Ein Zeichen durch den Parser; gibt den Inhalt einer vollständigen EVA-Sequenz zurück. */
	private String verarbeite(char c) {
		if (c == 24 || c == 26) { // CAN, SUB brechen eine Sequenz ab
			zustand = Zustand.TEXT;
			return null;
		}
		switch (zustand) {
		// In a string, BEL or the 8-bit ST (0x9C) ends it, and ESC may be the first half of ESC
		// backslash.
		case STRING:
			if (c == 7 || c == 0x9c) {
				return stringEnde();
			} else if (c == ESC) {
				zustand = Zustand.STRING_ESC;
			} else if (sequenz.length() < MAX_STRING) {
				sequenz.append(c);
			}
			return null;
		case STRING_ESC:
			// ESC followed by anything other than backslash abandons the string; that character is
			// reprocessed as if it followed a plain ESC, so ESC [ inside a string starts a CSI.
			if (c == '\\') {
				return stringEnde();
			}
			zustand = Zustand.ESC;
			sequenz.setLength(0);
			return verarbeite(c);
		case ESC:
			escape(c);
			return null;
		case CSI:
			// Control characters inside a CSI run at once without ending it; the first byte in
			// 0x40..0x7E ends the CSI and executes it with the collected parameters.
			if (c < ' ') {
				steuerzeichen(c);
			} else if (c >= 0x40 && c <= 0x7e) {
				zustand = Zustand.TEXT;
				csi(sequenz.toString(), c);
			} else {
				sequenz.append(c);
			}
			return null;
		case DESIGNATE:
			zustand = Zustand.TEXT;
			// '0' selects line graphics, 'K' selects German, and any other byte selects ASCII.
			int satz = c == '0' ? GRAFIK : (c == 'K' ? DEUTSCH : ASCII);
			zeichensatz[designateZiel == '(' ? 0 : 1] = satz;
			return null;
		case HASH:
			zustand = Zustand.TEXT;
			// Fills every cell with 'E' and normal attributes; the cursor does not move.
			if (c == '8') { // DECALN
				for (int y = 0; y < lines; y++) {
					Arrays.fill(zeichen[y], 'E');
					Arrays.fill(attribute[y], NORMAL_ATTR);
				}
			}
			return null;
		default:
			if (c == ESC) {
				zustand = Zustand.ESC;
				sequenz.setLength(0);
			} else if (c == 0x9b) {
				zustand = Zustand.CSI;
				sequenz.setLength(0);
			} else if (c == 0x90) {
				stringStart(true);
			} else if (c < ' ' || c == 127) {
				steuerzeichen(c);
			} else if (c >= 0x80 && c < 0xa0) {
				// übrige C1-Steuerzeichen werden ignoriert
			} else {
				druckeZeichen(c);
			}
			return null;
		}
	}

	private void stringStart(boolean dcs) {
		zustand = Zustand.STRING;
		stringIstDcs = dcs;
		sequenz.setLength(0);
	}

	private String stringEnde() {
		zustand = Zustand.TEXT;
		String inhalt = sequenz.toString();
		sequenz.setLength(0);
		// Example: ESC P EVA:MENU^x ESC backslash returns "MENU^x"; a DCS without the prefix
		// returns null.
		if (stringIstDcs && inhalt.startsWith(EVA_PRAEFIX)) {
			return inhalt.substring(EVA_PRAEFIX.length());
		}
		return null;
	}

	private void steuerzeichen(char c) {
		switch (c) {
		case 7:
			// A headless toolkit cannot beep, so BEL is skipped there.
			if (!java.awt.GraphicsEnvironment.isHeadless()) {
				Toolkit.getDefaultToolkit().beep();
			}
			break;
		case 8:
			if (cx > 0) {
				cx--;
			}
			wrapPending = false;
			break;
		case 9:
			wrapPending = false;
			// Moves at least one column and then on to the next stop, never past the last column;
			// for example, cx 3 with a stop at 8 ends at 8.
			do {
				cx++;
			} while (cx < cols - 1 && !tabs[cx]);
			cx = Math.min(cx, cols - 1);
			break;
		case 10:
		// LF, VT and FF all move down a line; in newline mode they also return to column 0.
		case 11:
		case 12:
			index();
			if (newLineMode) {
				cx = 0;
			}
			break;
		case 13:
			cx = 0;
			wrapPending = false;
			break;
		case 14:
			// SO makes G1 active for printing and SI makes G0 active again.
			gl = 1;
			break;
		case 15:
			gl = 0;
			break;
		default:
			break;
		}
	}

	private void escape(char c) {
		// Returns to text by default; the cases that need more bytes set their own state below.
		zustand = Zustand.TEXT;
		switch (c) {
		case '[':
			zustand = Zustand.CSI;
			sequenz.setLength(0);
			break;
		case 'P':
			stringStart(true);
			break;
		case ']':
		case '^':
		case '_':
			stringStart(false);
			break;
		case '(':
		case ')':
			designateZiel = c;
			zustand = Zustand.DESIGNATE;
			break;
		case '#':
			zustand = Zustand.HASH;
			break;
		case '7':
			gespeichert = new int[] { cx, cy, attr, zeichensatz[0], zeichensatz[1], gl, originMode ? 1 : 0 };
			break;
		case '8':
			// Without a previous save, only the cursor goes home; attributes and character sets
			// stay as they are.
			if (gespeichert != null) {
				cx = gespeichert[0];
				cy = gespeichert[1];
				attr = gespeichert[2];
				zeichensatz[0] = gespeichert[3];
				zeichensatz[1] = gespeichert[4];
				gl = gespeichert[5];
				originMode = gespeichert[6] == 1;
			} else {
				cx = 0;
				cy = 0;
			}
			wrapPending = false;
			break;
		case 'D':
			index();
			break;
		case 'E':
			index();
			cx = 0;
			break;
		case 'M':
			reverseIndex();
			break;
		case 'H':
			// Sets a tab stop at the cursor column.
			tabs[cx] = true;
			break;
		case 'c':
			reset();
			break;
		case '=':
		case '>':
			// Tastenfeld-Modus: der Ziffernblock folgt dem Numlock-Schalter des Arbeitsplatzes
			break;
		case 'Z':
			// Answers an identify request with the same device attributes as CSI c.
			antworte(ESC + "[?62;1;6c");
			break;
		default:
			break;
		}
	}

	private void csi(String s, char fin) {
		// '?' marks DEC private modes and '>' the secondary device-attributes request; the marker
		// is removed before the numbers are parsed.
		boolean privat = s.startsWith("?");
		boolean sekundaer = s.startsWith(">");
		if (privat || sekundaer) {
			s = s.substring(1);
		}
		// Sequences with the intermediate bytes ", ! or $ are not emulated, except CSI ! p, which
		// does a soft reset.
		if (s.indexOf('"') >= 0 || s.indexOf('!') >= 0 || s.indexOf('$') >= 0) {
			if (fin == 'p' && s.indexOf('!') >= 0) { // DECSTR
				softReset();
			}
			return;
		}
		// The -1 keeps empty fields, so "5;" gives the values 5 and 0; an empty parameter string
		// still gives one value, 0.
		String[] teile = s.isEmpty() ? new String[0] : s.split(";", -1);
		int[] p = new int[Math.max(teile.length, 1)];
		for (int i = 0; i < teile.length; i++) {
			try {
				p[i] = teile[i].isEmpty() ? 0 : Integer.parseInt(teile[i]);
			} catch (NumberFormatException e) {
				p[i] = 0;
			}
		}
		// Counts default to 1 when missing or 0; for example, CSI A moves up one line.
		int n = Math.max(p[0], 1);
		switch (fin) {
		case 'A':
			cy = Math.max(cy - n, cy >= scrollTop ? scrollTop : 0);
			wrapPending = false;
			break;
		case 'B':
			cy = Math.min(cy + n, cy <= scrollBottom ? scrollBottom : lines - 1);
			wrapPending = false;
			break;
		case 'C':
			cx = Math.min(cx + n, cols - 1);
			wrapPending = false;
			break;
		case 'D':
			cx = Math.max(cx - n, 0);
			wrapPending = false;
			break;
		case 'E':
			cy = Math.min(cy + n, lines - 1);
			cx = 0;
			wrapPending = false;
			break;
		case 'F':
			cy = Math.max(cy - n, 0);
			cx = 0;
			wrapPending = false;
			break;
		case 'G':
		case '`':
			// One-based column capped at cols; for example, CSI 200 G on 80 columns gives cx 79.
			cx = Math.min(n, cols) - 1;
			wrapPending = false;
			break;
		case 'd':
			setzeCursor(n - 1, cx);
			break;
		case 'H':
		case 'f':
			// CUP row;column, one-based, each defaulting to 1; setzeCursor applies origin mode and
			// clamps. For example, CSI 5;10 H gives cy 4 and cx 9.
			setzeCursor(n - 1, p.length > 1 ? Math.max(p[1], 1) - 1 : 0);
			break;
		case 'J':
			loescheBildschirm(p[0]);
			break;
		case 'K':
			loescheZeile(p[0]);
			break;
		case 'L':
			// Insert and delete line act only while the cursor is inside the scroll region.
			if (cy >= scrollTop && cy <= scrollBottom) {
				rolleRunter(cy, scrollBottom, n);
				cx = 0;
			}
			break;
		case 'M':
			if (cy >= scrollTop && cy <= scrollBottom) {
				rolleHoch(cy, scrollBottom, n);
				cx = 0;
			}
			break;
		case 'P':
			// Delete character shifts the rest of the line left and blanks n cells at the end; for
			// example, with 80 columns and cx 78, n 5 is cut to 2.
			n = Math.min(n, cols - cx);
			System.arraycopy(zeichen[cy], cx + n, zeichen[cy], cx, cols - cx - n);
			System.arraycopy(attribute[cy], cx + n, attribute[cy], cx, cols - cx - n);
			loesche(cy, cols - n, cols);
			wrapPending = false;
			break;
		case '@':
			// Insert character shifts the line right by n; cells pushed past the last column are
			// lost.
			n = Math.min(n, cols - cx);
			System.arraycopy(zeichen[cy], cx, zeichen[cy], cx + n, cols - cx - n);
			System.arraycopy(attribute[cy], cx, attribute[cy], cx + n, cols - cx - n);
			loesche(cy, cx, cx + n);
			break;
		case 'X':
			loesche(cy, cx, Math.min(cx + n, cols));
			break;
		case 'S':
			rolleHoch(scrollTop, scrollBottom, n);
			break;
		case 'T':
			rolleRunter(scrollTop, scrollBottom, n);
			break;
		case 'r':
			int oben = Math.max(p[0], 1) - 1;
			int unten = (p.length > 1 && p[1] > 0 ? Math.min(p[1], lines) : lines) - 1;
			if (oben < unten) {
				scrollTop = oben;
				scrollBottom = unten;
				setzeCursor(0, 0);
			}
			break;
		case 'm':
			// CSI m with no parameters means SGR 0, a full attribute reset.
			sgr(teile.length == 0 ? new int[] { 0 } : p);
			break;
		case 'h':
		case 'l':
			// Every parameter is treated as its own mode, so CSI ?1;25h sets both.
			for (int modus : p) {
				modus(privat, modus, fin == 'h');
			}
			break;
		case 'n':
			// 5 reports the status as OK; 6 reports the cursor position one-based, with the row
			// counted from scrollTop in origin mode.
			if (p[0] == 5) {
				antworte(ESC + "[0n");
			} else if (p[0] == 6) {
				antworte(ESC + "[" + (originMode ? cy - scrollTop + 1 : cy + 1) + ";" + (cx + 1) + "R");
			}
			break;
		case 'c':
			// CSI > c gets the secondary reply; any other CSI c gets the primary one.
			antworte(sekundaer ? ESC + "[>1;10;0c" : ESC + "[?62;1;6c");
			break;
		case 'g':
			// 3 clears every tab stop; any other value clears only the stop at the cursor.
			if (p[0] == 3) {
				Arrays.fill(tabs, false);
			} else {
				tabs[cx] = false;
			}
			break;
		case 's':
			escape('7');
			break;
		case 'u':
			escape('8');
			break;
		default:
			break;
		}
	}

	private void modus(boolean privat, int modus, boolean an) {
		// Without '?', only ANSI modes 4 (insert) and 20 (newline) are handled.
		if (!privat) {
			if (modus == 4) {
				insertMode = an;
			} else if (modus == 20) {
				newLineMode = an;
			}
			return;
		}
		switch (modus) {
		case 1:
			applicationCursor = an;
			break;
		case 6:
			originMode = an;
			// Changing origin mode homes the cursor, to the top of the region or of the screen.
			setzeCursor(0, 0);
			break;
		case 7:
			autoWrap = an;
			break;
		case 25:
			cursorSichtbar = an;
			break;
		default:
			break;
		}
	}

	private void sgr(int[] p) {
		// Unknown values are skipped, and the parameters apply in order, so "0;1;31" resets, then
		// sets bold, then sets red.
		for (int i = 0; i < p.length; i++) {
			int v = p[i];
			if (v == 0) {
				attr = NORMAL_ATTR;
			} else if (v == 1) {
				attr |= FETT;
			} else if (v == 4) {
				attr |= UNTERSTRICHEN;
			} else if (v == 5) {
				attr |= BLINKEN;
			} else if (v == 7) {
				attr |= INVERS;
			} else if (v == 8) {
				attr |= UNSICHTBAR;
			} else if (v == 22) {
				attr &= ~FETT;
			} else if (v == 24) {
				attr &= ~UNTERSTRICHEN;
			} else if (v == 25) {
				attr &= ~BLINKEN;
			} else if (v == 27) {
				attr &= ~INVERS;
			} else if (v == 28) {
				attr &= ~UNSICHTBAR;
			} else if (v >= 30 && v <= 37) {
				// The foreground lives in bits 0 to 4; for example, 31 clears those bits and
				// stores 1.
				attr = (attr & ~31) | (v - 30);
			} else if (v == 39) {
				attr = (attr & ~31) | STANDARD;
			} else if (v >= 40 && v <= 47) {
				// The background lives in bits 5 to 9; for example, 43 stores 3 << 5 = 96.
				attr = (attr & ~(31 << 5)) | ((v - 40) << 5);
			} else if (v == 49) {
				attr = (attr & ~(31 << 5)) | (STANDARD << 5);
			} else if (v >= 90 && v <= 97) {
				// Bright colours take indexes 8 to 15; for example, 91 gives 9 and 101 gives
				// background 9.
				attr = (attr & ~31) | (v - 90 + 8);
			} else if (v >= 100 && v <= 107) {
				attr = (attr & ~(31 << 5)) | ((v - 100 + 8) << 5);
			}
		}
	}

	private void druckeZeichen(char c) {
		int satz = zeichensatz[gl];
		// With the graphics set active, 0x5F..0x7E are replaced by position; for example, 'q'
		// (0x71) takes index 18 of LINIENGRAFIK.
		if (satz == GRAFIK && c >= 0x5f && c <= 0x7e) {
			c = LINIENGRAFIK.charAt(c - 0x5f);
		} else if (satz == DEUTSCH && DIN_ZEICHEN.indexOf(c) >= 0) {
			c = DIN_UMLAUTE.charAt(DIN_ZEICHEN.indexOf(c));
		}
		// A wrap left pending by the previous character happens now: column 0, then down a line,
		// scrolling if the cursor is at the bottom margin.
		if (wrapPending && autoWrap) {
			cx = 0;
			index();
		}
		wrapPending = false;
		// Insert mode shifts the rest of the line right by one, and the last cell falls off.
		if (insertMode) {
			System.arraycopy(zeichen[cy], cx, zeichen[cy], cx + 1, cols - cx - 1);
			System.arraycopy(attribute[cy], cx, attribute[cy], cx + 1, cols - cx - 1);
		}
		zeichen[cy][cx] = c;
		attribute[cy][cx] = attr;
		// At the last column the cursor stays; with autowrap off, later characters keep
		// overwriting that cell.
		if (cx == cols - 1) {
			wrapPending = autoWrap;
		} else {
			cx++;
		}
	}

	private void index() {
		wrapPending = false;
		// Only the bottom margin scrolls; below the region the cursor moves down until the last
		// screen line and then stays there.
		if (cy == scrollBottom) {
			rolleHoch(scrollTop, scrollBottom, 1);
		} else if (cy < lines - 1) {
			cy++;
		}
	}

	private void reverseIndex() {
		wrapPending = false;
		if (cy == scrollTop) {
			rolleRunter(scrollTop, scrollBottom, 1);
		} else if (cy > 0) {
			cy--;
		}
	}

	private void rolleHoch(int oben, int unten, int n) {
		n = Math.min(n, unten - oben + 1);
		for (int y = oben; y <= unten; y++) {
			if (y + n <= unten) {
				System.arraycopy(zeichen[y + n], 0, zeichen[y], 0, cols);
				System.arraycopy(attribute[y + n], 0, attribute[y], 0, cols);
			} else {
				loesche(y, 0, cols);
			}
		}
	}

	private void rolleRunter(int oben, int unten, int n) {
		n = Math.min(n, unten - oben + 1);
		// Runs bottom-up, so each source line is copied before it is overwritten.
		for (int y = unten; y >= oben; y--) {
			if (y - n >= oben) {
				System.arraycopy(zeichen[y - n], 0, zeichen[y], 0, cols);
				System.arraycopy(attribute[y - n], 0, attribute[y], 0, cols);
			} else {
				loesche(y, 0, cols);
			}
		}
	}

	private void loesche(int y, int von, int bis) {
		// Erased cells get the default foreground and no flags, but keep the current background
		// colour.
		int leer = STANDARD | (attr & (31 << 5));
		for (int x = von; x < bis; x++) {
			zeichen[y][x] = ' ';
			attribute[y][x] = leer;
		}
	}

	private void loescheZeile(int art) {
		// 0 erases from the cursor to the end of the line, 1 from the start through the cursor, 2
		// the whole line; other values erase nothing.
		if (art == 0) {
			loesche(cy, cx, cols);
		} else if (art == 1) {
			loesche(cy, 0, cx + 1);
		} else if (art == 2) {
			loesche(cy, 0, cols);
		}
		wrapPending = false;
	}

	private void loescheBildschirm(int art) {
		if (art == 0) {
			loesche(cy, cx, cols);
			for (int y = cy + 1; y < lines; y++) {
				loesche(y, 0, cols);
			}
		} else if (art == 1) {
			for (int y = 0; y < cy; y++) {
				loesche(y, 0, cols);
			}
			loesche(cy, 0, cx + 1);
		} else if (art == 2 || art == 3) {
			for (int y = 0; y < lines; y++) {
				loesche(y, 0, cols);
			}
		}
		wrapPending = false;
	}

	private void setzeCursor(int zeile, int spalte) {
		// In origin mode the row counts from scrollTop and is clamped to the region; for example,
		// top 2, bottom 9 and row 20 give cy 9.
		if (originMode) {
			cy = Math.max(scrollTop, Math.min(scrollTop + zeile, scrollBottom));
		} else {
			cy = Math.max(0, Math.min(zeile, lines - 1));
		}
		cx = Math.max(0, Math.min(spalte, cols - 1));
		wrapPending = false;
	}

	private void softReset() {
		// Resets attributes, margins, modes, character sets and the saved cursor; screen contents,
		// cursor position, tab stops and newline mode are kept.
		attr = NORMAL_ATTR;
		scrollTop = 0;
		scrollBottom = lines - 1;
		originMode = false;
		autoWrap = true;
		insertMode = false;
		cursorSichtbar = true;
		applicationCursor = false;
		zeichensatz[0] = ASCII;
		zeichensatz[1] = ASCII;
		gl = 0;
		gespeichert = null;
	}

	private void reset() {
		softReset();
		newLineMode = false;
		for (int x = 0; x < cols; x++) {
			// Tab stops at 8, 16, 24 and so on; column 0 has none.
			tabs[x] = x > 0 && x % 8 == 0;
		}
		for (int y = 0; y < lines; y++) {
			loesche(y, 0, cols);
		}
		cx = 0;
		cy = 0;
		wrapPending = false;
		// Drops any half-parsed sequence so the next byte counts as text.
		zustand = Zustand.TEXT;
	}

	/** Text einer Bildschirmzeile (0 = oberste), rechts ohne Leerzeichen. */
	public synchronized String getZeile(int zeile) {
		// Trailing spaces and other trailing whitespace are removed; the line keeps every
		// character before them.
		return new String(zeichen[zeile]).replaceAll("\\s+$", "");
	}

	// ---------------------------------------------------------------- EVA-Sequenzen

	/**
	 * Zerlegt eine EVA-Sequenz in Befehl und Parameter (getrennt durch ^, in den Zeichen des
	 * EVA-Servers) und führt sie im Event-Dispatch-Thread aus.
	 */
	private void evaSequenz(String inhalt) {
		// For example, "menu^a^b" gives the command MENU and the parameters a and b, each
		// converted by MumpsHelper; -1 keeps empty trailing parameters.
		String[] teile = inhalt.split("\\^", -1);
		final String befehl = teile[0].trim().toUpperCase();
		final String[] params = new String[teile.length - 1];
		for (int i = 1; i < teile.length; i++) {
			params[i - 1] = MumpsHelper.stringEVA2Java(teile[i]);
		}
		// wer EVA-Sequenzen sendet, versteht auch die EVA-Codes
		enableEVATelnetCodes = true;
		logger.log(Level.FINE, "EVA-Sequenz " + befehl + " " + Arrays.toString(params));
		// Runs on the event thread because the handlers open Swing dialogs; any exception is
		// logged, so one failed command does not stop the ones queued after it.
		SwingUtilities.invokeLater(() -> {
			try {
				fuehreAus(befehl, params);
			} catch (Exception e) {
				logger.log(Level.WARNING, "EVA-Sequenz " + befehl + " fehlgeschlagen", e);
			}
		});
	}

	private void fuehreAus(String befehl, String[] params) throws Exception {
		// p0 is the first parameter, or "" if there is none, and rest holds the others; many
		// commands read a position code from p0.
		String p0 = params.length > 0 ? params[0] : "";
		String[] rest = params.length > 0 ? Arrays.copyOfRange(params, 1, params.length) : params;
		TerminalPanel terminalPanel = evaClient instanceof EVAClient ? ((EVAClient) evaClient).getTerminalPanel() : null;
		switch (befehl) {
		case "SYML":
			if (p0.isEmpty()) {
				terminalPanel.evabuttonset2();
			} else {
				terminalPanel.evabuttonset(p0);
			}
			break;
		case "MENU":
			terminalPanel.evamenuset(p0);
			break;
		case "BMENU":
			terminalPanel.evabmenuset(p0);
			break;
		case "PATMENU":
			// An empty parameter is passed on as "0".
			terminalPanel.evapatient(p0.isEmpty() ? "0" : p0);
			break;
		case "PATIENT":
			// An empty value means patient 0; a non-numeric value throws, and evaSequenz logs the
			// exception.
			long patientID = p0.isEmpty() ? 0 : Long.parseLong(p0.trim());
			evaClient.setPatientID(patientID);
			leseHinweis(patientID);
			break;
		case "CODES":
			// Any value other than "0", including an empty one, turns EVA codes on.
			enableEVATelnetCodes = !"0".equals(p0);
			break;
		case "SEITENLISTE":
			// 0 einklappen, 1 Standard-Seitenliste, 2 Termin-Seitenliste, 3 ausblenden, negativ gesperrt
			terminalPanel.controlEastSidePane(zahl(p0, 1));
			break;
		case "BEFEHLSEINGABE":
			// 1: der Server wartet auf einen Befehl (zurückgestellte PAL-Befehlssperre), 0: nicht mehr
			if (terminalPanel.getEastSidePane() != null) {
				terminalPanel.getEastSidePane().getPalPanel().setWaitingForCommand("1".equals(p0));
			}
			break;
		case "PLUGIN":
			evaClient.startPlugin(p0, false);
			break;
		case "POPUP":
			Point ort = position(p0);
			// The popup text comes from the second parameter, or "" if there is none.
			EVAPopupMenu popup = new EVAPopupMenu(this, rest.length > 0 ? rest[0] : "");
			if (ort == null) {
				// ohne Position mittig über dem Terminal; EVAPopupMenu.show nimmt Bildschirmkoordinaten
				Dimension groesse = popup.getPreferredSize();
				// Centres the popup in the terminal's own coordinates and converts to the screen
				// only while the terminal is showing.
				ort = new Point((getWidth() - groesse.width) / 2, (getHeight() - groesse.height) / 2);
				if (isShowing()) {
					SwingUtilities.convertPointToScreen(ort, this);
				}
			}
			popup.show(this, ort.x, ort.y);
			break;
		case "DATUM":
			// The date, file, patient-search and message dialogs receive all parameters, including
			// the position code.
			antwort(EVADateChooserDialog.getInstance(evaClient).showDialogVT(this, params));
			break;
		case "ZEIT":
			antwort(EVATimeChooserDialog.getInstance(evaClient).showDialog(null, position(p0), rest.length > 0 && !rest[0].isEmpty() ? rest[0] : null));
			break;
		case "DATEI":
			antwort(EVAFileChooserDialog.getInstance(evaClient).showDialogVT(this, params));
			break;
		case "PATSUCHE":
			antwort(EVAPatientenSucheDialog.getInstance(evaClient).showDialogVT(this, params));
			break;
		case "DOKU":
			antwort(EVADokukuerzelDialog.getInstance(evaClient).showDialog(this, params));
			break;
		case "JNA":
			antwort(EvaJnaDialog.getInstance(evaClient).showDialog(this, params));
			break;
		case "OK":
			antwort(EvaOkDialog.getInstance(evaClient).showDialog(this, params));
			break;
		case "OKCHECK":
			antwort(EvaOkCheckboxDialog.getInstance(evaClient).showDialog(this, params));
			break;
		case "LISTE":
			// Position ^ Titel ^ Text ^ nichtproportional ^ offen lassen ^ OK-Text ^ Zeilen ^ Vorauswahl ^ Einträge...
			String[] l = Arrays.copyOf(params, Math.max(params.length, 8));
			// With a position code the dialog is placed at that screen point without a parent;
			// otherwise it is placed relative to the terminal. Entries from index 8 on form the
			// list.
			int auswahl = EvaListDialog.getInstance(evaClient).showDialog(position(p0) == null ? this : null, position(p0),
					leer(l[1]), leer(l[2]), "1".equals(l[3]), "1".equals(l[4]), leer(l[5]), zahl(l[6], 10), zahl(l[7], 0),
					params.length > 8 ? Arrays.asList(Arrays.copyOfRange(params, 8, params.length)) : new ArrayList<>());
			// The selected index goes back as text in a G answer.
			antwort(String.valueOf(auswahl));
			break;
		case "EINGABE":
			// Position ^ Titel ^ Untertitel ^ Text ^ Felder
			String[] m = Arrays.copyOf(params, Math.max(params.length, 5));
			antwort(MultiInputDialog.getInstance(evaClient).showDialog(position(p0) == null ? this : null, position(p0),
					leer(m[1]), leer(m[2]), "<html>" + leer(m[3]).replace("#", "<br>") + "</html>", leer(m[4])));
			break;
		case "SITZUNG":
			// Anmeldung am Server: UCI^Dokukürzel^Termin-UCI^TV-UCI^Zerf-UCI^Zerf-Dokukürzel (leer: wie UCI bzw. Dokukürzel)
			if (evaClient instanceof EVAClient) {
				((EVAClient) evaClient).setSessionInfo(p0, params.length > 1 ? params[1] : null, params.length > 2 ? params[2] : null,
						params.length > 3 ? params[3] : null, params.length > 4 ? params[4] : null, params.length > 5 ? params[5] : null);
			}
			break;
		case "TMV":
			// Terminverwaltung: GUI^Modus^Kalender^Ansicht, KAL^…, RSS^…, PAT^… (TmvNorthPane.handleDcsMsg)
			terminalPanel.getTmvNorthPane().enablePane();
			// The pane is enabled before it handles the message.
			terminalPanel.getTmvNorthPane().handleDcsMsg(params);
			break;
		case "MASSMAIL":
			String jobID = rest.length > 0 ? rest[0] : "";
			// START runs the job; any other first parameter opens its configuration dialog.
			if ("START".equalsIgnoreCase(p0)) {
				((EVAClient) evaClient).getMassMailManager().startJob(evaClient.getUCI(), jobID, this);
			} else {
				((EVAClient) evaClient).getMassMailManager().openConfigDialog(evaClient.getUCI(), jobID, this);
			}
			break;
		default:
			logger.log(Level.WARNING, "Unbekannte EVA-Sequenz: " + befehl);
			break;
		}
	}

	private static String leer(String s) {
		return s == null ? "" : s;
	}

	private static int zahl(String s, int standard) {
		try {
			// Catches NumberFormatException and also the exception from trimming null, so padded
			// parameters fall back to the default.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return standard;
		}
	}

	/** Position eines Dialogs: 0 Cursor, 1 letzter Linksklick, 2 letzter Rechtsklick, sonst null. */
	private Point position(String code) {
		if ("0".equals(code)) {
			// May be null while the terminal is not showing.
			return getLastCursorScreenPosition();
		} else if ("1".equals(code)) {
			return getLastLeftMouseclickScreenPosition();
		} else if ("2".equals(code)) {
			return getLastRightMouseclickScreenPosition();
		}
		return null;
	}

	/** Antwort eines Dialogs an den Server: "G" und das Ergebnis. */
	private void antwort(String ergebnis) {
		// Codes are switched on first, so a dialog answer is never held back; a null result is
		// sent as "G" alone.
		setEnableEVATelnetCodes(true);
		sendEVATerminalCode("G" + MumpsHelper.stringJava2EVA(ergebnis == null ? "" : ergebnis));
	}

	private void leseHinweis(final long patientID) {
		// Nothing is read when the header is hidden or there is no connection.
		if (!headremarkshow || evaClient == null || evaClient.getEVAConnector() == null) {
			return;
		}
		// Reads the remark away from the event thread on the client's executor; patient 0 and read
		// errors both leave an empty remark.
		evaClient.getSwExecutorService().submit(() -> {
			String text = "";
			try {
				if (patientID > 0) {
					text = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), patientID).getHinweis();
				}
			} catch (Exception e) {
				logger.log(Level.FINE, "Hinweis des Patienten " + patientID + " nicht lesbar", e);
			}
			hinweis = text == null ? "" : text;
			repaint();
		});
	}

	private Color leseHinweisFarbe() {
		try {
			ConfigurableObject einstellungen = evaClient != null ? evaClient.getSettings("terminal") : null;
			if (einstellungen != null && einstellungen.getSetting("headremarkcolor") != null) {
				// The setting is parsed as an index into MumpsHelper's colour array; parse or
				// range errors fall back to red.
				return MumpsHelper.getMumpsColorArray()[Integer.parseInt(String.valueOf(einstellungen.getSetting("headremarkcolor").getRef().value))];
			}
		} catch (RuntimeException e) {
			logger.log(Level.FINE, "headremarkcolor ungültig", e);
		}
		return Color.red;
	}

	// ---------------------------------------------------------------- Eingaben an den Server

	private TerminalConnector getConnector() {
		return evaClient instanceof EVAClient ? ((EVAClient) evaClient).getTerminalConnector() : null;
	}

	/** Schreibt Text (je Zeichen ein Byte) an den Server; der Makro-Rekorder zeichnet ihn auf. */
	public void write(String s) throws IOException {
		// ISO-8859-1 turns each char 0..255 into exactly one byte; other chars become that
		// charset's replacement byte.
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		synchronized (this) {
			// Bytes are recorded before the connection is checked, so a recording also keeps input
			// that could not be sent.
			if (makroAufnahme != null) {
				for (byte b : bytes) {
					makroAufnahme.add(b);
				}
			}
		}
		TerminalConnector connector = getConnector();
		if (connector == null) {
			throw new IOException("Das Terminal ist nicht verbunden");
		}
		connector.write(bytes);
	}

	private void sende(String s) {
		try {
			write(s);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Eingabe konnte nicht an den Server gesendet werden", e);
		}
	}

	/** Antworten des Terminals (Statusmeldungen) gehen an der Makro-Aufnahme vorbei. */
	private void antworte(String s) {
		// Without a connector, replies are dropped silently; unlike write, this neither records
		// nor throws.
		TerminalConnector connector = getConnector();
		try {
			if (connector != null) {
				connector.write(s.getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Antwort des Terminals nicht gesendet", e);
		}
	}

	/**
	 * Sendet einen EVA-Code (ESC O G code Z). Nur wenn der Server EVA-Codes versteht; gibt zurück,
	 * ob der Code gesendet wurde.
	 */
	public boolean sendEVATerminalCode(String code) {
		if (!enableEVATelnetCodes) {
			logger.log(Level.FINE, "EVA-Code " + code + " nicht gesendet: EVA-Codes sind aus");
			return false;
		}
		try {
			// For example, the code "B0;0" is written as ESC O G B0;0 Z.
			write(ESC + "OG" + code + "Z");
			return true;
		} catch (IOException e) {
			logger.log(Level.WARNING, "EVA-Code " + code + " nicht gesendet", e);
			return false;
		}
	}

	public boolean isEnableEVATelnetCodes() {
		return enableEVATelnetCodes;
	}

	public void setEnableEVATelnetCodes(boolean enableEVATelnetCodes) {
		this.enableEVATelnetCodes = enableEVATelnetCodes;
	}

	/** Funktionstaste F1 bis F10 (= Ziffernblock 1..9, 0 des EVA-Tastenfelds) */
	public void sendFKey(int n) {
		if (n >= 1 && n <= 9) {
			// F1..F9 send ESC O q..y and F10 sends ESC O p; for example, n 3 gives 'q' + 2 = 's'.
			// Other values send nothing.
			sende(ESC + "O" + (char) ('q' + n - 1));
		} else if (n == 10) {
			sende(ESC + "Op");
		} else if (n == 11) {
			// F11 and F12 use the ESC [ 23 ~ and ESC [ 24 ~ forms.
			sende(ESC + "[23~");
		} else if (n == 12) {
			sende(ESC + "[24~");
		}
	}

	public synchronized void startMakroRecorder() {
		makroAufnahme = new ArrayList<>();
	}

	/** Beendet die Aufnahme; null, wenn keine lief. */
	public synchronized Byte[] stopMakroRecorder() {
		if (makroAufnahme == null) {
			return null;
		}
		// Copies the bytes into a boxed array and ends the recording.
		Byte[] aufnahme = makroAufnahme.toArray(new Byte[0]);
		makroAufnahme = null;
		return aufnahme;
	}

	public synchronized boolean isMakroRecorderOn() {
		return makroAufnahme != null;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		String s = null;
		int code = e.getKeyCode();
		// With numlock off, keypad keys try the EVA keypad first; keys it does not map fall
		// through to the normal mapping below.
		if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD && !numlock) {
			s = ziffernblock(code);
			if (s != null) {
				ziffernblockVerarbeitet = true;
			}
		}
		if (s == null) {
			switch (code) {
			case KeyEvent.VK_ENTER:
				// Newline mode sends CR LF, otherwise just CR.
				s = newLineMode ? "\r\n" : "\r";
				break;
			case KeyEvent.VK_BACK_SPACE:
				s = "\b";
				break;
			case KeyEvent.VK_TAB:
				s = "\t";
				break;
			case KeyEvent.VK_ESCAPE:
				s = String.valueOf(ESC);
				break;
			case KeyEvent.VK_UP:
			case KeyEvent.VK_KP_UP:
				// Cursor keys send ESC O in application cursor mode and ESC [ otherwise.
				s = ESC + (applicationCursor ? "OA" : "[A");
				break;
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_KP_DOWN:
				s = ESC + (applicationCursor ? "OB" : "[B");
				break;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_KP_RIGHT:
				s = ESC + (applicationCursor ? "OC" : "[C");
				break;
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_KP_LEFT:
				s = ESC + (applicationCursor ? "OD" : "[D");
				break;
			case KeyEvent.VK_HOME:
				// Home, End, Insert, Delete and the page keys send EVA keypad codes, not VT220
				// editing sequences.
				s = ESC + "Oq";
				break;
			case KeyEvent.VK_END:
				s = ESC + "Or";
				break;
			case KeyEvent.VK_INSERT:
				s = ESC + "Os";
				break;
			case KeyEvent.VK_DELETE:
				s = ESC + "Ot";
				break;
			case KeyEvent.VK_PAGE_UP:
				s = ESC + "Ow";
				break;
			case KeyEvent.VK_PAGE_DOWN:
				s = ESC + "Ox";
				break;
			default:
				if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
					// F keys are sent by sendFKey; s stays null, so nothing is sent twice.
					sendFKey(code - KeyEvent.VK_F1 + 1);
					e.consume();
				}
				break;
			}
		}
		if (s != null) {
			sende(s);
			e.consume();
		}
	}

	/** EVA-Tastenfeld bei ausgeschaltetem Numlock: Ziffern als ESC O p..y, Rechenzeichen als ESC O Q/R/l/m/n */
	private static String ziffernblock(int code) {
		String folge;
		if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
			// Digits map in order; for example, NUMPAD3 gives ESC O s.
			folge = String.valueOf((char) ('p' + code - KeyEvent.VK_NUMPAD0));
		} else {
			switch (code) {
			// Keypad keys that report navigation codes map to the digit printed on them, for
			// example End to 1 and PageUp to 9; keypad Enter gives ESC O M.
			case KeyEvent.VK_INSERT: folge = "p"; break;
			case KeyEvent.VK_END: folge = "q"; break;
			case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN: folge = "r"; break;
			case KeyEvent.VK_PAGE_DOWN: folge = "s"; break;
			case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT: folge = "t"; break;
			case KeyEvent.VK_CLEAR: case KeyEvent.VK_BEGIN: folge = "u"; break;
			case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT: folge = "v"; break;
			case KeyEvent.VK_HOME: folge = "w"; break;
			case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP: folge = "x"; break;
			case KeyEvent.VK_PAGE_UP: folge = "y"; break;
			case KeyEvent.VK_DIVIDE: folge = "Q"; break;
			case KeyEvent.VK_MULTIPLY: folge = "R"; break;
			case KeyEvent.VK_SUBTRACT: folge = "l"; break;
			case KeyEvent.VK_ADD: folge = "m"; break;
			case KeyEvent.VK_DECIMAL: case KeyEvent.VK_SEPARATOR: case KeyEvent.VK_DELETE: folge = "n"; break;
			case KeyEvent.VK_ENTER: folge = "M"; break;
			default: return null;
			}
		}
		return ESC + "O" + folge;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Skips the one character that belongs to a keypad key already sent by keyPressed.
		if (ziffernblockVerarbeitet) {
			ziffernblockVerarbeitet = false;
			return;
		}
		// diese Tasten hat keyPressed geschickt
		if (c == KeyEvent.CHAR_UNDEFINED || c == '\n' || c == '\r' || c == '\b' || c == '\t' || c == ESC || c == 127) {
			return;
		}
		// With German as G0, a typed umlaut is sent as the ASCII character at the same position,
		// the reverse of druckeZeichen.
		if (zeichensatz[0] == DEUTSCH && DIN_UMLAUTE.indexOf(c) >= 0) {
			c = DIN_ZEICHEN.charAt(DIN_UMLAUTE.indexOf(c));
		}
		// Characters above 255 do not fit in one byte and are not sent.
		if (c > 255) {
			return;
		}
		sende(String.valueOf(c));
		e.consume();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Clears the flag even if no keyTyped arrived for the key.
		ziffernblockVerarbeitet = false;
	}

	/** Mausklicks merken (Position der Dialoge) und dem Server melden: L bzw. R zeile;spalte */
	private void mausKlick(MouseEvent e) {
		boolean rechts = SwingUtilities.isRightMouseButton(e);
		if (rechts) {
			lastRightMouseclickScreenPosition = e.getLocationOnScreen();
		} else if (SwingUtilities.isLeftMouseButton(e)) {
			lastLeftMouseclickScreenPosition = e.getLocationOnScreen();
		} else {
			return;
		}
		// Clicks are not reported while a macro is being recorded.
		if (!isMakroRecorderOn()) {
			int zeile = Math.min(Math.max((e.getY() - kopfHoehe()) / zellenHoehe, 0), lines - 1) + 1;
			int spalte = Math.min(e.getX() / zellenBreite, cols - 1) + 1;
			sendEVATerminalCode((rechts ? "R" : "L") + zeile + ";" + spalte);
		}
	}

	/** Bildschirmposition unter dem Cursor; null, solange das Terminal nicht sichtbar ist. */
	public Point getLastCursorScreenPosition() {
		if (!isShowing()) {
			return null;
		}
		// Bottom-left corner of the cursor cell, below the header, so a dialog placed here opens
		// under the cursor line.
		Point p = new Point(cx * zellenBreite, kopfHoehe() + (cy + 1) * zellenHoehe);
		SwingUtilities.convertPointToScreen(p, this);
		return p;
	}

	public Point getLastLeftMouseclickScreenPosition() {
		// Returns a copy, or the cursor position if there has been no left click yet.
		return lastLeftMouseclickScreenPosition == null ? getLastCursorScreenPosition() : new Point(lastLeftMouseclickScreenPosition);
	}

	public Point getLastRightMouseclickScreenPosition() {
		return lastRightMouseclickScreenPosition == null ? getLastCursorScreenPosition() : new Point(lastRightMouseclickScreenPosition);
	}

	public void setLastRightMouseclickScreenPosition(Point p) {
		lastRightMouseclickScreenPosition = p;
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Repainting switches the cursor between the filled form and the hollow form.
		repaint();
	}

	@Override
	public void focusLost(FocusEvent e) {
		repaint();
	}

	// ---------------------------------------------------------------- Darstellung

	private void setzeFont(Font f) {
		font = f;
		FontMetrics fm = getFontMetrics(f);
		// Width of 'W' becomes the cell width; both sizes are at least 1, so the divisions in
		// mausKlick never divide by zero.
		zellenBreite = Math.max(fm.charWidth('W'), 1);
		zellenHoehe = Math.max(fm.getHeight(), 1);
		ascent = fm.getAscent();
		revalidate();
		repaint();
	}

	private void skaliereFont() {
		int breite = getWidth(), hoehe = getHeight();
		if (breite <= 0 || hoehe <= 0) {
			return;
		}
		// Takes the smaller of the width and height factors, counting the header as one more line;
		// for example, 800 px for 80 columns of 8 px gives 1.25.
		float faktor = Math.min(breite / (float) (cols * zellenBreite), hoehe / (float) ((lines + (headremarkshow ? 1 : 0)) * zellenHoehe));
		// Rounded down, but never below 6 points.
		float groesse = Math.max(6f, (float) Math.floor(font.getSize2D() * faktor));
		// Changes under one point are ignored, so a resize that rounds to the same size keeps the
		// current font.
		if (Math.abs(groesse - font.getSize2D()) >= 1f) {
			setzeFont(font.deriveFont(groesse));
		}
	}

	private int kopfHoehe() {
		return headremarkshow ? zellenHoehe : 0;
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		return new Dimension(cols * zellenBreite, lines * zellenHoehe + kopfHoehe());
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				antiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setColor(STANDARD_HG);
		// Filling with the default background first means only cells with another background need
		// their own rectangle.
		g2.fillRect(0, 0, getWidth(), getHeight());
		int kopf = kopfHoehe();
		if (headremarkshow && !hinweis.isEmpty()) {
			g2.setFont(font);
			g2.setColor(hinweisFarbe);
			g2.drawString(hinweis, 0, ascent);
		}
		// The bold font is derived once per paint, not once per cell.
		Font fett = font.deriveFont(Font.BOLD);
		synchronized (this) {
			for (int y = 0; y < lines; y++) {
				for (int x = 0; x < cols; x++) {
					int a = attribute[y][x];
					boolean cursorHier = cursorSichtbar && x == cx && y == cy;
					int vg = a & 31, hg = (a >> 5) & 31;
					// Bold lifts colours 0..7 to their bright forms 8..15; STANDARD uses the fixed
					// defaults.
					Color vordergrund = vg == STANDARD ? STANDARD_VG : FARBEN[((a & FETT) != 0 && vg < 8) ? vg + 8 : vg];
					Color hintergrund = hg == STANDARD ? STANDARD_HG : FARBEN[hg];
					// XOR: the cursor cell is inverted while the terminal has focus, so an inverse
					// cell under the cursor shows normal colours.
					if (((a & INVERS) != 0) ^ (cursorHier && isFocusOwner())) {
						Color t = vordergrund;
						vordergrund = hintergrund;
						hintergrund = t;
					}
					int px = x * zellenBreite, py = kopf + y * zellenHoehe;
					if (!hintergrund.equals(STANDARD_HG)) {
						g2.setColor(hintergrund);
						g2.fillRect(px, py, zellenBreite, zellenHoehe);
					}
					// Without focus, the cursor is drawn as a hollow box instead.
					if (cursorHier && !isFocusOwner()) {
						g2.setColor(STANDARD_VG);
						g2.drawRect(px, py, zellenBreite - 1, zellenHoehe - 1);
					}
					char c = zeichen[y][x];
					// Invisible cells still get their background, but no character and no
					// underline.
					if ((a & UNSICHTBAR) != 0) {
						continue;
					}
					g2.setColor(vordergrund);
					if (c != ' ') {
						g2.setFont((a & FETT) != 0 ? fett : font);
						g2.drawString(String.valueOf(c), px, py + ascent);
					}
					if ((a & UNTERSTRICHEN) != 0) {
						// The underline is drawn two pixels above the bottom of the cell.
						g2.drawLine(px, py + zellenHoehe - 2, px + zellenBreite - 1, py + zellenHoehe - 2);
					}
				}
			}
		}
		g2.dispose();
	}
}
