package de.dalredor.EVAClient.module.evafax;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.evafax.evabox.EvaFaxSocket;
import de.dalredor.EVAClient.module.evafax.evabox.Request;
import de.dalredor.EVAClient.module.evafax.evabox.RequestHandler;
import de.dalredor.EVAClient.module.evafax.gui.Einstellungen;
import de.dalredor.EVAClient.module.evafax.gui.FaxPanel;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <i>EVA-Fax</i><br>
 * Plugin für den EVA Client, das ausgehende, erfolgreiche und fehlgeschlagene Faxe in Tabs anzeigt und verwaltet.
 */
public class EvaFaxPanel extends JPanel implements EVAClientGUIPlugin, ActionListener, ChangeListener {
	public static EvaFaxPanel getInstance() {
		return instance;
	}
	
	private static EvaFaxPanel instance = null;
	private static final String faxUCI = "EVA";
	
	public enum Button {
		ANZEIGEN,
		FAX_ERNEUT_SENDEN,
		STATUS_ABFRAGEN,
		FAX_LÖSCHEN,
		ALLE_ERNEUT_SENDEN,
		ALLE_STATUS_ABFRAGEN,
		ALLE_FAXE_LÖSCHEN;
	}
	
	private static EVAClientInterface evaClient = null;
	private static EVAConnector evaConnector = null;
	private static Logger logger = null;
	private static Level originalLevel = null;
	
	/**
	 * Set in createGUI and read by isDialog.
	 */
	private static boolean evaboxIstErreichbar = false;
	/**
	 * Static and shared across instances, this holds the IDs of failed faxes marked as deleted,
	 * loaded in initComponents.
	 */
	private static final List<String> deletedFailedFaxes = Collections.synchronizedList(new ArrayList<String>());
	
	private final KeyListener myKeyListener = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			// Escape works even while the panel is disabled, and the request handler is stopped
			// before the plugin closes. The shortcuts below only run while the panel is enabled.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				//Plugin schließen
				RequestHandler.getInstance().shutdown();
				evaClient.closeActivePlugin();
			} else if (isEnabled()) {
				//Führe den Befehl aus, der der betätigten Taste zugewiesen ist
				switch (e.getKeyCode()) {
					case KeyEvent.VK_DELETE:
					// Backspace acts the same as Delete here.
					case KeyEvent.VK_BACK_SPACE:
						((FaxPanel) tabbedPane.getSelectedComponent()).loescheFaxe(false);
						break;
					case KeyEvent.VK_F5:
						FaxPanel aktivesPane = (FaxPanel) tabbedPane.getSelectedComponent();
						// Only the Ausgehend tab is built with ALLE_STATUS_ABFRAGEN, so F5
						// refreshes only there.
						if (aktivesPane.getButtons().contains(Button.ALLE_STATUS_ABFRAGEN)) {
							//Alle Status abfragen: Fordere ein Update aller Daten von der EvaBox an
							Request request = new Request(Request.RequestType.GET_TABELLE);
							request.submit();
						}
						break;
					case KeyEvent.VK_F7: //selektiere rechten Tab
						// Wraps around to the first tab. With 3 tabs, index 2 gives (2 + 1) % 3 =
						// 0.
						tabbedPane.setSelectedIndex((tabbedPane.getSelectedIndex() + 1) % tabbedPane.getTabCount());
						break;
					case KeyEvent.VK_F8: //selektiere linken Tab
						// Adding the tab count before subtracting keeps the left operand
						// non-negative, because Java's % keeps the sign of the dividend. With 3
						// tabs and index 0 this gives (3 + 0 - 1) % 3 = 2, the last tab, instead
						// of -1.
						tabbedPane.setSelectedIndex((tabbedPane.getTabCount() + tabbedPane.getSelectedIndex() - 1) % tabbedPane.getTabCount());
						break;
				}
			}
		}
	};
	private final JTabbedPane tabbedPane = new JTabbedPane();
	private FaxPanel panelAusgehend = null;
	private FaxPanel panelErfolgreich = null;
	private FaxPanel panelFehlgeschlagen = null;
	private final JButton buttonHilfe = new JButton("Hilfe");
	private final JButton buttonAnzeigen = new JButton("Anzeigen");
	private final JButton buttonErneutSenden = new JButton("Erneut senden");
	private final JButton buttonStatusAbfragen = new JButton("Status abfragen");
	private final JButton buttonLöschen = new JButton("Löschen");
	private final JButton buttonAlleErneutSenden = new JButton("Alle erneut senden");
	private final JButton buttonAlleStatusAbfragen = new JButton("Alle Status abfragen");
	private final JButton buttonAlleLöschen = new JButton("Alle löschen");
	private final JButton buttonEinstellungen = new JButton("Einstellungen");
	
	/**
	 * Die zuletzt gelieferten Faxdaten, ein String-Array je Fax.
	 * <ul>
	 * <li>Index 0: Die Faxjob-ID
	 * <li>Index 2: Der Auftragsstatus des Faxes
	 * <li>Index 3: Der Resultstatus des Faxes
	 * </ul>
	 */
	private ArrayList<String[]> daten = new ArrayList<>();
	
	// ========================== Methoden ==========================
	
	/**
	 * Konstruktor der Klasse EvaFaxPanel
	 */
	public EvaFaxPanel() {
		// The static instance is always the most recently constructed panel, and getInstance and
		// setLoading act on it.
		instance = this;
		addKeyListener(myKeyListener);
	}
	
	// ==================== Vorbereitung der GUI ====================
	
	/**
	 * Initialisiert die GUI mit Tabs und Buttons und lädt die als gelöscht markierten Faxe.
	 */
	private void initComponents() {
		//Tabs initialisieren
		panelAusgehend = new FaxPanel(Helpers.FaxStatus.AUSGEHEND, "SENDING", Icons.getSmallImageIcon("devices", "printer"),
				Button.ANZEIGEN, Button.FAX_ERNEUT_SENDEN, Button.STATUS_ABFRAGEN, Button.FAX_LÖSCHEN, Button.ALLE_STATUS_ABFRAGEN, Button.ALLE_FAXE_LÖSCHEN);
		// The name is the base of the tab title once counts are shown, so it must match the label
		// passed to tabbedPane.add.
		panelAusgehend.setName("Ausgehend");
		panelErfolgreich = new FaxPanel(Helpers.FaxStatus.ERFOLGREICH, "SENT", Icons.getSmallImageIcon("actions", "dialog-ok-apply"),
				Button.ANZEIGEN, Button.FAX_ERNEUT_SENDEN, Button.FAX_LÖSCHEN, Button.ALLE_FAXE_LÖSCHEN);
		panelErfolgreich.setName("Erfolgreich");
		panelFehlgeschlagen = new FaxPanel(Helpers.FaxStatus.FEHLGESCHLAGEN, "DEFEKT", Icons.getSmallImageIcon("actions", "edit-delete"),
				Button.ANZEIGEN, Button.FAX_ERNEUT_SENDEN, Button.FAX_LÖSCHEN, Button.ALLE_ERNEUT_SENDEN, Button.ALLE_FAXE_LÖSCHEN);
		panelFehlgeschlagen.setName("Fehlgeschlagen");
		
		// aktualisiereFaxanzahl finds each tab through indexOfComponent, so the tab order can
		// change without breaking the counts.
		tabbedPane.add("Ausgehend", panelAusgehend);
		tabbedPane.add("Erfolgreich", panelErfolgreich);
		tabbedPane.add("Fehlgeschlagen", panelFehlgeschlagen);
		tabbedPane.addChangeListener(this);
		tabbedPane.addKeyListener(myKeyListener);
		
		//IconTextGap für Buttons setzen
		int mediumGap = (int) (8.0F * evaClient.getFontSizeFactor());
		for (JButton button : new JButton[] {buttonAnzeigen, buttonErneutSenden, buttonStatusAbfragen, buttonLöschen,
				buttonAlleErneutSenden, buttonAlleStatusAbfragen, buttonAlleLöschen, buttonEinstellungen, buttonHilfe }) {
			button.setIconTextGap(mediumGap);
		}
		
		setLayout(new GridBagLayout());
		// The tab pane spans 13 rows, 0 to 12, which is exactly the button column. That column has
		// spacers in rows 0, 5, 9 and 12 with weights 5, 2, 2 and 5, and buttons with weight 1 in
		// rows 1–4, 6–8 and 10–11.
		GridBagConstraints gbc = Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(mediumGap, mediumGap, 0, 2 * mediumGap));
		gbc.weightx = 11;
		gbc.gridheight = 13;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(tabbedPane, gbc);
		
		// The top inset is the gap plus the height of the first tab header, so the first button
		// lines up with the table below the headers. This requires the tabs to be added before
		// this line.
		gbc = Misc.createGBC(1, 0, 1, new Insets(mediumGap + tabbedPane.getBoundsAt(0).height, 0, 0, 0));
		gbc.weighty = 5;
		add(new JPanel(), gbc);
		addButton(buttonAnzeigen, 1);
		addButton(buttonErneutSenden, 2);
		addButton(buttonStatusAbfragen, 3);
		addButton(buttonLöschen, 4);
		gbc = Misc.createGBC(1, 5, 1);
		gbc.weighty = 2;
		add(new JPanel(), gbc);
		addButton(buttonAlleErneutSenden, 6);
		addButton(buttonAlleStatusAbfragen, 7);
		addButton(buttonAlleLöschen, 8);
		gbc = Misc.createGBC(1, 9, 1);
		gbc.weighty = 2;
		add(new JPanel(), gbc);
		addButton(buttonEinstellungen, 10);
		addButton(buttonHilfe, 11);
		gbc = Misc.createGBC(1, 12, 1);
		gbc.weighty = 5;
		add(new JPanel(), gbc);
		
		// This runs after all components are added so every one of them, including buttons and
		// tables, handles the shortcut keys. Components added later do not get the listener.
		util.Misc.getAllJComponentsRecursively(this).forEach(component -> component.addKeyListener(myKeyListener));
		
		for (JButton button : new JButton[] {buttonAnzeigen, buttonErneutSenden, buttonStatusAbfragen, buttonLöschen,
				buttonAlleErneutSenden, buttonAlleStatusAbfragen, buttonAlleLöschen, buttonEinstellungen, buttonHilfe }) {
			button.addActionListener(this);
		}
		
		//Icons auf die Buttons setzen
		String scaledSize = Icons.getScaledSize("22");
		buttonHilfe.setIcon(Icons.getImageIcon(scaledSize, "categories", "system-help"));
		buttonAnzeigen.setIcon(Icons.getImageIcon(scaledSize, "devices", "video-display"));
		buttonErneutSenden.setIcon(Icons.getImageIcon(scaledSize, "actions", "mail-reply-sender"));
		buttonStatusAbfragen.setIcon(Icons.getImageIcon(scaledSize, "actions", "view-refresh"));
		buttonLöschen.setIcon(Icons.getImageIcon(scaledSize, "actions", "edit-delete"));
		buttonAlleErneutSenden.setIcon(Icons.getImageIcon(scaledSize, "actions", "mail-reply-list"));
		buttonAlleStatusAbfragen.setIcon(Icons.getImageIcon(scaledSize, "actions", "view-refresh"));
		buttonAlleLöschen.setIcon(Icons.getImageIcon(scaledSize, "actions", "edit-delete"));
		buttonEinstellungen.setIcon(Icons.getImageIcon(scaledSize, "actions", "configure"));
		buttonEinstellungen.setEnabled(true);
		buttonHilfe.setEnabled(true);
		
		//Tabelle fokussieren
		((FaxPanel) tabbedPane.getSelectedComponent()).getTable().requestFocusInWindow();
		
		//Schon als gelöscht markierte Faxe aus der MUMPS-Datenbank laden
		try {
			// The list is locked while appending so that code iterating it under the same lock
			// never sees a half-loaded list. Entries are only appended, and lookups use contains,
			// so repeated IDs do not change the result.
			synchronized (deletedFailedFaxes) {
				evaConnector.getGlobals(faxUCI, "EVAFAX", 1, new String[] {"DEFEKT_DELETED" }).getGlobals()
						.stream()
						.map(Global::getIndizes)
						.filter(indices -> indices.length == 1)
						.map(indices -> indices[0])
						.forEach(deletedFailedFaxes::add);
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			// On failure the list keeps whatever it already held and the panel still opens.
			logger.log(Level.WARNING, "Als gelöscht markierte Faxe konnten nicht eingelesen werden", ex);
		}
	}
	
	/**
	 * Fügt einen Button an einer spezifischen Zeile in die Toolbar rechts vom aktiven Tab ein.
	 * 
	 * @param button Der Button, der in die Toolbar eingefügt werden soll
	 * @param row Der Index der Zeile der Toolbar, in der der Button platziert werden soll, beginnend bei 0
	 */
	private void addButton(JButton button, int row) {
		// With a font factor of 1.5 this leaves 18 pixels below and to the right of each button.
		int gap = (int) (12.0F * evaClient.getFontSizeFactor());
		GridBagConstraints gbc = Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(0, 0, gap, gap));
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(button, gbc);
	}
	
	// ======================== Buttonmethoden ========================
	
	/**
	 * Wird beim Drücken eines Buttons aufgerufen.
	 * Führt die vom Button vorgesehenen Aktionen durch.
	 * 
	 * @param e ActionEvent, das dieses Ereignis auslöste
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only JButtons register this listener, so the cast holds.
		JButton source = (JButton) e.getSource();
		final FaxPanel aktivesPane = (FaxPanel) tabbedPane.getSelectedComponent();
		
		// The wait cursor is shown and the pressed button is disabled while the action runs
		// synchronously on this thread. Both are undone at the end of the method.
		setLoading(true);
		aktivesPane.getTable().requestFocusInWindow();
		source.setEnabled(false);
		
		if (source == buttonHilfe)
			öffneDokumentation();
		else if (source == buttonAnzeigen)
			aktivesPane.oeffneDateienExtern();
		else if (source == buttonErneutSenden)
			aktivesPane.sendeFaxeErneut();
		else if (source == buttonStatusAbfragen)
			aktivesPane.frageStatusAb();
		else if (source == buttonLöschen)
			aktivesPane.loescheFaxe(false);
		else if (source == buttonAlleErneutSenden)
			aktivesPane.sendeAlleFaxeErneut();
		else if (source == buttonAlleStatusAbfragen)
			aktivesPane.frageAlleStatusAb();
		else if (source == buttonAlleLöschen)
			aktivesPane.loescheAlleFaxe(false);
		else if (source == buttonEinstellungen) {
			// The cursor is reset before the settings dialog appears, so no wait cursor shows
			// while the dialog is open.
			setLoading(false);
			Einstellungen.getInstance(false).setVisible(true);
		}
		setLoading(false);
		source.setEnabled(true);
		source.requestFocusInWindow();
	}
	
	/**
	 * Zeigt den Warte-Cursor (= dem Benutzer zeigen, dass das EVA-Fax-Tool etwas tut) bzw. stellt den normalen Cursor wieder her
	 * 
	 * @param isLoading Soll der Warte-Cursor gezeigt werden?
	 */
	public void setLoading(boolean isLoading) {
		// Sets the cursor on the static instance, which is not necessarily this object.
		getInstance().setCursor(isLoading ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}
	
	// ========================== EvaBox ============================
	
	/**
	 * Startet die Verbindung zur EvaBox
	 * 
	 * @return Konnte die Verbindung erfolgreich gestartet werden?
	 */
	private boolean starteVerbindungZurEvaBox() {
		//Rufe die Einstellungen für die EvaBox-Verbindung ab und initiiere das Socket, das die Verbindung zur EvaBox herstellt.
		final String evaboxIP = executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"EVABOX IP\"))");
		if (evaboxIP != null && EvaFaxSocket.getInstance().init(evaboxIP)) {
			// Each successful start gets a fresh request handler, started only after the socket
			// has been initialised.
			RequestHandler.renewInstance().start();
			
			return true;
		}
		return false;
	}
	
	// ================== Lade einzelne Datei extern ==================
	
	/**
	 * Öffnet die Fax-PDF-Datei des selektierten Faxes extern, falls das Fax nicht mehr in seiner Kategorie liegt
	 */
	public void öffneDateiExtern() {
		final FaxPanel aktivesPane = (FaxPanel) tabbedPane.getSelectedComponent();
		int index = aktivesPane.getTable().getSelectedRow();
		final String evaFaxjobID = aktivesPane.getTable().getModel().getValueAt(aktivesPane.getTable().convertRowIndexToModel(index), 0).toString();
		// Quotes inside the ID are doubled so it stays a single MUMPS literal; for example, ab"c
		// becomes "ab""c".
		final String faxjobLiteral = mumpsString(evaFaxjobID);
		String mumpsKnoten = aktivesPane.getMumpsKnoten();
		
		// $D yields 0, 1, 10 or 11, so testing for "1" treats the node as present when it holds a
		// value, has subnodes, or both.
		final String vorhanden = executeCommand(faxUCI, "W $D(^EVAFAX(\"" + mumpsKnoten + "\"," + faxjobLiteral + "))");
		if (vorhanden == null)
			return;
		if (!vorhanden.contains("1")) {
			//Das Fax ist in seiner Kategorie nicht mehr auffindbar
			//Suche Fax in den anderen Kategorien
			String kategorie = null;
			// Categories are tried in the order SENDING, SENT, DEFEKT. The first match wins and
			// sets the node used below.
			if (String.valueOf(executeCommand(faxUCI, "W $D(^EVAFAX(\"SENDING\"," + faxjobLiteral + "))")).contains("1")) {
				kategorie = "Sendend"; mumpsKnoten = "SENDING";
			} else if (String.valueOf(executeCommand(faxUCI, "W $D(^EVAFAX(\"SENT\"," + faxjobLiteral + "))")).contains("1")) {
				kategorie = "Versandt"; mumpsKnoten = "SENT";
			} else if (String.valueOf(executeCommand(faxUCI, "W $D(^EVAFAX(\"DEFEKT\"," + faxjobLiteral + "))")).contains("1")) {
				kategorie = "Fehlgeschlagen"; mumpsKnoten = "DEFEKT";
			}
			// Not being found in any category means the fax was deleted, so only a hint about
			// where the file may still lie is shown.
			if (kategorie == null) {
				//Das Fax ist in keiner Kategorie mehr auffindbar, also wurde es gelöscht
				final String faxordner = executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX FAXORDNER\"))");
				if (faxordner != null && !faxordner.isEmpty()) {
					OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Fax wurde gelöscht",
							"Das Fax wurde von einem Benutzer gelöscht",
							"Die Datei liegt unter \"\\\\LINUXSERVER\\evaext\\" + faxordner + "\\...\", sofern sie nicht manuell gelöscht wurde.");
				} else {
					OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.WARNING_MESSAGE, "Einstellungen falsch konfiguriert",
							"Der Name des Faxordners ist leer",
							"Bitte stellen Sie den Faxordner (unter \\\\LINUXSERVER\\evaext) ggf. mit Hilfe der technischen Hotline (01234-56789-00) ein.");
				}
				return;
			} else {
				//Das Fax ist zwar in einer anderen Kategorie, aber auf jeden Fall noch nicht gelöscht worden
				//Also führe weiter unten mit dem evtl. neuen MUMPS-Knoten fort und öffne die Faxdatei
				OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Fax wurde verschoben",
						"Das Fax wurde in die Kategorie \"" + kategorie + "\" verschoben",
						"Die Datei wird nun dennoch geöffnet");
			}
			
			// ERSTELLUNG holds milliseconds since the epoch. Long.parseLong throws on an empty or
			// non-numeric result, and that exception is not caught here.
			final String erstellungText = executeCommand(faxUCI, "W $G(^EVAFAX(\"" + mumpsKnoten + "\"," + faxjobLiteral + ",\"ERSTELLUNG\"))");
			if (erstellungText == null)
				return;
			Date erstellung = new Date(Long.parseLong(erstellungText));
			// The path is the client base path with EVAEXT lowercased, then the fax folder, then
			// the date path from the creation time, then the file name.
			String filename = evaClient.getPathToEvaextEio().replace("EVAEXT", "evaext") + File.separator +
					executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX FAXORDNER\"))") + File.separator +
					Helpers.getDatumspfad(erstellung) + File.separator +
					executeCommand(faxUCI, "W $G(^EVAFAX(\"" + mumpsKnoten + "\"," + faxjobLiteral + ",\"DATEI\"))");
			File file = new File(filename);
			if (file.exists()) {
				//Öffne Datei
				try {
					Desktop.getDesktop().open(file);
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Die Datei " + file.getAbsolutePath() + " konnte nicht geöffnet werden", ex);
					OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE,
							"Fehler: Datei kann nicht geöffnet werden",
							"Die Datei \"" + filename + "\" kann nicht geöffnet werden",
							"Bitte kontaktieren Sie den Beispielsoft Support unter der Telefonnummer: 01234-56789-00");
				}
			} else {
				OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Datei nicht vorhanden",
						"Die zugehörige Datei wurde gelöscht",
						"Die Datei kann nicht geöffnet werden, da sie manuell gelöscht wurde.");
			}
		}
	}
	
	// ======================= Util-Methoden ========================
	
	/**
	 * Führt einen Mumps-Befehl zur Datenauswahl aus. Ist ideal, um Parameter mit Hochkommata an Befehle zu übergeben.
	 * 
	 * @param uci UCI auf der die Abfrage stattfinden soll
	 * @param command in Mumps auszuführender Befehl
	 * @param argsMitHochkommata Argumente, die statt der Platzhalter in command eingesetzt werden
	 * @return Ergebnis der Abfrage oder null, falls ein Fehler beim Ausführen des Befehls aufgetreten ist
	 */
	public static String executeCommand(String uci, String command, Object... argsMitHochkommata) {
		//Lege Parameter in die von Mumps nutzbaren Hochkommata
		for (int i = 0; i < argsMitHochkommata.length; i++)
			command = command.replace("{" + i + "}", "\"" + argsMitHochkommata[i].toString() + "\"");
		
		try {
			// Any MUMPS or RMI failure is logged and turned into null, so callers must check for
			// null.
			return evaConnector.executeCommand(uci, command);
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.WARNING, "MUMPS-Befehl konnte nicht ausgeführt werden: " + command, ex);
			return null;
		}
	}
	
	/**
	 * Baut aus den übergebenen Parametern eine geklammerte MUMPS-Parameterliste, enthaltene Hochkommata werden verdoppelt
	 * 
	 * @param params Die Parameter
	 * @return Die formatierte Parameterliste
	 */
	public static String buildParams(Object... params) {
		// For example, ("a", 5, x"y) gives ("a","5","x""y"), and no parameters give ().
		StringBuilder sb = new StringBuilder("(");
		for (Object param : params) {
			sb.append("\"").append(param.toString().replace("\"", "\"\"")).append("\",");
		}
		// The last character is still '(' only when nothing was appended.
		if (sb.charAt(sb.length() - 1) != '(') //bisher mind. 1 Param eingetragen, aber kein leeres Array
			sb.deleteCharAt(sb.length() - 1); //Entferne letztes Komma
		
		return sb.append(")").toString();
	}
	
	/**
	 * Erzeugt aus einem Text ein MUMPS-Stringliteral in Hochkommata, enthaltene Hochkommata werden verdoppelt
	 * 
	 * @param text Der Text
	 * @return Das MUMPS-Stringliteral
	 */
	private static String mumpsString(String text) {
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * @return Logger, mit dem im Namen von EVA-Fax geloggt wird
	 */
	public static Logger getLogger() {
		return logger;
	}
	
	// ========================= Interface ===========================
	
	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
		EvaFaxPanel.evaClient = evaClient;
		EvaFaxPanel.evaConnector = connector;
		EvaFaxPanel.logger = logger;
		// The level is remembered so cleanup can restore it.
		originalLevel = logger.getLevel();
		
		//initialisiere GUI
		initComponents();
	}
	
	@Override
	public String getID() {
		return "EVA-Fax";
	}
	
	@Override
	public String getPluginName() {
		return "EVA-Fax";
	}
	
	@Override
	public boolean close(boolean autosave) {
		cleanup();
		return true;
	}
	
	@Override
	public void cleanup() {
		setLoading(false);
		// Restores the level saved in init, so init must have run first.
		getLogger().setLevel(originalLevel);
		RequestHandler.getInstance().shutdown();
	}
	
	@Override
	public void save() {
		//Dieses Plugin speichert nichts, daher tut die Methode nichts
	}
	
	@Override
	public JPanel getPanel() {
		return this;
	}
	
	@Override
	public JMenu[] getMenu() {
		return null; //null -> kein Menu
	}
	
	@Override
	public JPanel getBottomPanel() {
		return null; //null -> kein BottomPanel
	}
	
	@Override
	public void createGUI() throws Exception {
		//Starte die Verbindung zur EvaBox und merke, ob sie erreichbar ist.
		evaboxIstErreichbar = starteVerbindungZurEvaBox();
	}
	
	@Override
	public boolean isPatientRelated() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return "EVA-Fax";
	}
	
	@Override
	public boolean isDialog() {
		//Als Dialog (Einstellungen) nur anzeigen, wenn die EvaBox nicht erreichbar ist.
		return !evaboxIstErreichbar;
	}
	
	@Override
	public JDialog getDialog() {
		return Einstellungen.getInstance(true);
	}
	
	@Override
	public void postShow() {
	}
	
	// ================= Zugriff und Aktualisierung ==================
	
	/**
	 * @return Der EVA Client
	 */
	public EVAClientInterface getEvaClient() {
		return evaClient;
	}
	
	/**
	 * @return Der EVA Connector
	 */
	public EVAConnector getEvaConnector() {
		return evaConnector;
	}
	
	/**
	 * @return Das FaxPanel, das gerade ausgewählt ist.
	 */
	public FaxPanel getAktivesFaxPanel() {
		return ((FaxPanel) tabbedPane.getSelectedComponent());
	}
	
	/**
	 * Aktiviert bzw. deaktiviert die Buttons.
	 * 
	 * @param aktiveButtons Liste der Buttons, die aktiviert werden sollen. Alle nicht in der Liste enthaltenen Buttons werden deaktiviert.
	 */
	public void aktiviereButtons(ArrayList<Button> aktiveButtons) {
		//Alle Buttons durchgehen
		ArrayList<Button> alleButtons = new ArrayList<>(Arrays.asList(Button.values()));
		for (int i = 0; i < alleButtons.size(); i++) {
			Button button = alleButtons.get(i);
			// Hilfe and Einstellungen have no enum entry and are never changed here.
			boolean isAktiv = aktiveButtons.contains(button);
			
			//Verändere den Zustand des Buttons
			switch (button) {
				case ANZEIGEN:
					// setEnabled is called only when the state actually changes.
					if (buttonAnzeigen.isEnabled() != isAktiv)
						buttonAnzeigen.setEnabled(isAktiv);
					break;
				case FAX_ERNEUT_SENDEN:
					if (buttonErneutSenden.isEnabled() != isAktiv)
						buttonErneutSenden.setEnabled(isAktiv);
					break;
				case STATUS_ABFRAGEN:
					if (buttonStatusAbfragen.isEnabled() != isAktiv)
						buttonStatusAbfragen.setEnabled(isAktiv);
					break;
				case FAX_LÖSCHEN:
					if (buttonLöschen.isEnabled() != isAktiv)
						buttonLöschen.setEnabled(isAktiv);
					break;
				case ALLE_ERNEUT_SENDEN:
					if (buttonAlleErneutSenden.isEnabled() != isAktiv)
						buttonAlleErneutSenden.setEnabled(isAktiv);
					break;
				case ALLE_STATUS_ABFRAGEN:
					if (buttonAlleStatusAbfragen.isEnabled() != isAktiv)
						buttonAlleStatusAbfragen.setEnabled(isAktiv);
					break;
				case ALLE_FAXE_LÖSCHEN:
					if (buttonAlleLöschen.isEnabled() != isAktiv)
						buttonAlleLöschen.setEnabled(isAktiv);
					break;
			}
		}
	}
	
	/**
	 * Aktualisiere Daten von neuen Faxen
	 * 
	 * @param daten Daten der Faxe
	 */
	public void aktualisiereDaten(ArrayList<String[]> daten) {
		// The list is kept by reference, not copied, and aktualisiereFaxjobs later replaces its
		// elements in place.
		this.daten = daten;
		((FaxPanel) tabbedPane.getSelectedComponent()).aktualisiereDaten(daten);
		
		//Aktualisiere auch noch die Anzeige der Anzahl an Faxen in jedem der Tabs
		FaxPanel[] panes = new FaxPanel[] {panelAusgehend, panelErfolgreich, panelFehlgeschlagen };
		// Indices 0, 1 and 2 must follow the order of panes: Ausgehend, Erfolgreich,
		// Fehlgeschlagen.
		int[] faxanzahl = new int[] {0, 0, 0 };
		
		// The hidden jobs are the persisted deleted failed faxes plus each tab's own deleted list,
		// and their rows are skipped in every count.
		ArrayList<String> gelöschteFaxjobs = new ArrayList<>(deletedFailedFaxes);
		for (FaxPanel pane : panes) gelöschteFaxjobs.addAll(pane.getGeloeschteFaxe());
		
		//Zähle alle Faxe der jeweiligen Kategorie (Versand-Status)
		for (String[] faxdaten : daten) {
			if (!gelöschteFaxjobs.contains(faxdaten[FaxPanel.Protokoll.EVAFAXID])) {
				// This writes index 2 of the shared array itself, so every holder of the array,
				// including the panel that just received it, sees "D" from now on.
				if (faxdaten[FaxPanel.Protokoll.STATUS].equals("OK")) //Bei Resultstatus "OK"
					faxdaten[FaxPanel.Protokoll.AUFTRAGSSTATUS] = "D"; //den Auftragsstatus auf "D" setzen
				// Only the three categories are counted, so any other evaluated status adds to no
				// tab.
				switch (Helpers.werteAuftragsstatusAus(faxdaten[FaxPanel.Protokoll.AUFTRAGSSTATUS])) {
					case AUSGEHEND:
						faxanzahl[0]++;
						break;
					case ERFOLGREICH:
						faxanzahl[1]++;
						break;
					case FEHLGESCHLAGEN: //"Defekt" bzw. "Fehlgeschlagen"
						faxanzahl[2]++;
						break;
				}
			}
		}
		
		//Aktualisiere alle Anzeigen der Faxanzahl
		for (int i = 0; i < panes.length; i++)
			aktualisiereFaxanzahl(panes[i], faxanzahl[i]);
	}
	
	/**
	 * Aktualisiere die neuen Status-Daten der Faxe.
	 * 
	 * @param daten Neue Status-Daten der Faxe
	 */
	public void aktualisiereFaxjobs(ArrayList<String[]> daten) {
		//Als gelöscht markierte fehlgeschlagene Faxe ignorieren
		synchronized (deletedFailedFaxes) {
			// The stream calls contains on the synchronized list for every row, so the lock is
			// held for the whole pass. The caller's list is changed in place.
			daten.removeAll(daten.stream().filter(datum -> deletedFailedFaxes.contains(datum[FaxPanel.Protokoll.EVAFAXID])).collect(Collectors.toList()));
		}
		
		//Übergib die neuen Daten an das aktive FaxPanel
		((FaxPanel) tabbedPane.getSelectedComponent()).aktualisiereFaxjobs(daten);
		
		//Aktualisiere bereits bekannte Daten
		for (String[] neueFaxdaten : daten) {
			// Rows are replaced by job ID. IDs not already in this.daten are not added here, so
			// new jobs only arrive through aktualisiereDaten.
			for (int i = 0; i < this.daten.size(); i++) {
				if (neueFaxdaten[FaxPanel.Protokoll.EVAFAXID].equals(this.daten.get(i)[FaxPanel.Protokoll.EVAFAXID])) {
					this.daten.set(i, neueFaxdaten);
					break;
				}
			}
		}
		
		
		// ========== Aktualisiere die Faxanzahl ==========
		FaxPanel[] panes = new FaxPanel[] {panelAusgehend, panelErfolgreich, panelFehlgeschlagen };
		ArrayList<String> gelöschteFaxjobs = new ArrayList<>(deletedFailedFaxes);
		for (FaxPanel pane : panes)
			gelöschteFaxjobs.addAll(pane.getGeloeschteFaxe());
		
		//Zähle alle Faxe der jeweiligen Kategorie (= Versand-Status)
		int[] faxanzahl = new int[] {0, 0, 0 };
		for (String[] faxdaten : this.daten) {
			if (!gelöschteFaxjobs.contains(faxdaten[FaxPanel.Protokoll.EVAFAXID])) {
				if (faxdaten[FaxPanel.Protokoll.STATUS].equals("OK")) //Bei Resultstatus "OK"
					faxdaten[FaxPanel.Protokoll.AUFTRAGSSTATUS] = "D"; //den Auftragsstatus auf "D" setzen
				switch (Helpers.werteAuftragsstatusAus(faxdaten[FaxPanel.Protokoll.AUFTRAGSSTATUS])) {
					case AUSGEHEND:
						faxanzahl[0]++;
						break;
					case ERFOLGREICH:
						faxanzahl[1]++;
						break;
					case FEHLGESCHLAGEN:
						faxanzahl[2]++;
						break;
				}
			}
		}
		
		//Aktualisiere alle Anzeigen der Faxanzahl
		for (int i = 0; i < panes.length; i++)
			aktualisiereFaxanzahl(panes[i], faxanzahl[i]);
	}
	
	/**
	 * Aktualisiert die Anzeige der Anzahl an Faxen.
	 * 
	 * @param pane FaxPanel, dessen Anzahl an Faxen aktualisiert werden soll
	 * @param anzahl Anzahl an Faxen, auf die der Tab dieses Faxpanes aktualisiert werden soll
	 */
	public void aktualisiereFaxanzahl(FaxPanel pane, int anzahl) {
		int paneIndex = tabbedPane.indexOfComponent(pane);
		// A count of zero shows the bare name; otherwise the title becomes, for example,
		// "Ausgehend (3)" with the number formatted by Helpers.
		if (anzahl == 0)
			tabbedPane.setTitleAt(paneIndex, pane.getName());
		else
			tabbedPane.setTitleAt(paneIndex, pane.getName() + " (" + Helpers.formatNumber(anzahl) + ")");
	}
	
	/**
	 * Lädt extern die Dokumentation des EVA-Fax Programms über das System.
	 */
	private void öffneDokumentation() {
		File file = new File(evaClient.getPathToEvaextEio() + "/PROG/EVAFAX/EVA-Fax Benutzerdokumentation.pdf");
		if (file.exists()) {
			//Öffne Datei
			try {
				Desktop.getDesktop().open(file);
			} catch (IOException ex) {
				logger.log(Level.WARNING, "EVA-Fax: Datei konnte nicht geöffnet werden: " + file.getAbsolutePath(), ex);
				OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.WARNING_MESSAGE, "Es ist ein Fehler aufgetreten",
						"Die Dokumentation kann nicht geöffnet werden",
						"Bitte überprüfen Sie, dass Sie Zugriff auf die Datei \"" + file.getAbsolutePath() + "\" haben.");
			}
		} else {
			OkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Datei existiert nicht",
					"Die Benutzerdokumentation konnte nicht gefunden werden",
					"Bitte kontaktieren Sie den Beispielsoft Support, um die Datei zu erhalten.");
		}
	}
	
	// ===================== Event Listener ===================
	
	/**
	 * Wird jedesmal aufgerufen, wenn die Tabs gewechselt werden
	 * 
	 * @param e ChangeEvent, das diese Methode auslöste
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Every tab switch clears the selection and reloads the newly selected tab from the last
		// full data set in daten.
		setLoading(true);
		final FaxPanel aktivesPane = (FaxPanel) tabbedPane.getSelectedComponent();
		
		//Mache alle Selektionen rückgängig
		aktivesPane.getTable().clearSelection();
		
		//Aktualisiere Daten des aktiven Panes
		aktivesPane.aktualisiereDaten(daten);
		aktivesPane.getTable().requestFocusInWindow();
		setLoading(false);
	}
	
	// ======================== Getter ===========================
	
	/**
	 * @return KeyListener für die Tastenkürzel (Esc, Entf, Rücktaste, F5, F7, F8)
	 */
	public KeyListener getFTastenListener() {
		return myKeyListener;
	}
	
	public static String getFaxUCI() {
		return faxUCI;
	}
	
	/**
	 * @return Liste der IDs aller fehlgeschlagenen Faxe, die als gelöscht markiert wurden
	 */
	public static List<String> getDeletedFailedFaxes() {
		// This is the shared list itself, so code iterating it must synchronize on it, as done
		// above.
		return deletedFailedFaxes;
	}
}
