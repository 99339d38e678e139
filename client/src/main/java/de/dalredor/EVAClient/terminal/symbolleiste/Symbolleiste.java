/*
 * Reads, shows and edits the workstation's button bars, which are stored in the server global
 * ^PRM("SYML2",EIO,...). setSymbolleiste builds the primary bar from the "DEFAULT" subtree, or the
 * secondary bar of one menu button. After a primary build, a SwingWorker preloads the secondary
 * bars of every menu button into a shared cache. The edit, create, delete and restore methods
 * change the global through M commands and then clear that cache so the next build reads fresh
 * data. Deletions and restores rely on the copy that createBackup makes under
 * ^PRM("SYML2BAK",EIO).
 */
package de.dalredor.EVAClient.terminal.symbolleiste;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.terminal.TerminalPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Point;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.SwingWorker;

/**
 * Die Symbolleisten des Arbeitsplatzes aus ^PRM("SYML2",EIO,...): primäre Buttons unter
 * ("DEFAULT",Nr), die sekundären eines Menü-Buttons unter (Nr des Menü-Buttons,Nr). Je Button
 * BEZ, TOOLTIP, BEF n (Befehl in Teilen, ';' = Eingabetaste, %NNN% = Zeichen NNN), FGCOLOR,
 * BGCOLOR, EVAB, MENUBUTTON, VIEW und ICON. Lädt, legt an, bearbeitet, löscht und sichert sie.
 */
public class Symbolleiste {

	private final EVAClient evaClient;
	private final Logger logger;

	/** Sekundäre Leisten je Menü-Button, im Hintergrund vorgeladen */
	private final Map<Integer, Globals> cache = new ConcurrentHashMap<>();
	/**
	 * The running preload, or null; only one runs at a time, because starteVorladen cancels the
	 * previous one first.
	 */
	private SwingWorker<Void, Void> vorladen;

	public Symbolleiste(EVAClient evaClient, Logger logger) {
		this.evaClient = evaClient;
		this.logger = logger;
	}

	private String eio() {
		return Integer.toString(evaClient.getEIO());
	}

	private EVAConnector connector() {
		return evaClient.getEVAConnector();
	}

	/**
	 * Baut die primäre (sekundaer false) oder die sekundäre Leiste des Menü-Buttons primaryButtonID
	 * neu auf. Beim Aufbau der primären bleibt der Menü-Button primaryButtonID gewählt und seine
	 * sekundäre Leiste wird mit geladen.
	 */
	public void setSymbolleiste(boolean sekundaer, int primaryButtonID, TerminalPanel terminalPanel) throws MumpsExecuteException, RemoteException {
		// Without a server connection the panel is left as it is.
		if (connector() == null) {
			return;
		}
		if (sekundaer) {
			// A cache hit skips the server round trip; a miss is loaded with depth 3, which covers
			// Nr, field and BEF part (for example 5,"BEF",1), and is stored for the next call.
			Globals globals = cache.get(primaryButtonID);
			if (globals == null) {
				globals = connector().getGlobals(evaClient.getUCI(), "PRM", 3, "SYML2", eio(), Integer.toString(primaryButtonID));
				cache.put(primaryButtonID, globals);
			}
			for (Map.Entry<Integer, GlobalMap> button : buttons(globals).entrySet()) {
				AbstractButton b = erzeugeButton(terminalPanel, primaryButtonID, button.getKey(), button.getValue(), false);
				// A button whose creation failed comes back as null and is skipped; the rest of
				// the bar is still built.
				if (b != null) {
					terminalPanel.addButtonToSekundaereSymbolleiste(b);
				}
			}
			terminalPanel.updateSymbolleiste();
			return;
		}

		// Cancels any preload still running and drops the cached secondary bars, because the
		// primary data is about to be reread.
		clearCache();
		Globals globals = connector().getGlobals(evaClient.getUCI(), "PRM", 3, "SYML2", eio(), "DEFAULT");
		terminalPanel.clearSymbolleiste(true);
		boolean menuButtonGefunden = false;
		for (Map.Entry<Integer, GlobalMap> button : buttons(globals).entrySet()) {
			AbstractButton b = erzeugeButton(terminalPanel, button.getKey(), 0, button.getValue(), true);
			if (b == null) {
				continue;
			}
			terminalPanel.addButtonToPrimaereSymbolleiste(b);
			// Only a toggle (menu) button whose number equals primaryButtonID is reselected; if
			// none matches, -1 tells the panel that no menu button is active.
			if (b instanceof MyJToggleButton && button.getKey() == primaryButtonID) {
				b.setSelected(true);
				menuButtonGefunden = true;
			}
		}
		terminalPanel.setSymbolleistenKontextMenuEnabled(true);
		terminalPanel.setLastSelectedMenuButton(menuButtonGefunden ? primaryButtonID : -1);
		terminalPanel.evabuttonset2Secondary(menuButtonGefunden ? primaryButtonID : -1);
		terminalPanel.validate();
		terminalPanel.repaint();
		// Preloading starts only after the panel is drawn, so the secondary bars load while the
		// user already sees the primary bar.
		starteVorladen(globals);
	}

	/** Knoten je Button-Nummer, numerisch geordnet; Knoten ohne Nummer werden übergangen. */
	private TreeMap<Integer, GlobalMap> buttons(Globals globals) {
		// A TreeMap on Integer keys orders the buttons numerically, so 9 comes before 10, which
		// string order would reverse.
		TreeMap<Integer, GlobalMap> buttons = new TreeMap<>();
		for (Map.Entry<String, GlobalMap> eintrag : globals.getGlobalMap().getGlobalMap().entrySet()) {
			try {
				// Subscripts that are not integers, such as field names on this level, throw here
				// and are logged at FINE instead of becoming buttons.
				buttons.put(Integer.valueOf(eintrag.getKey()), eintrag.getValue());
			} catch (NumberFormatException e) {
				logger.log(Level.FINE, "Kein Button: " + eintrag.getKey());
			}
		}
		return buttons;
	}

	private static String wert(GlobalMap button, String feld) {
		GlobalMap knoten = button.get(feld);
		// Returns null both for a missing field node and for a node that exists only as a parent
		// without its own value.
		return knoten == null || knoten.getValue() == null ? null : knoten.getValue().getValue();
	}

	private AbstractButton erzeugeButton(TerminalPanel terminalPanel, int primaryButtonID, int secondaryButtonID, GlobalMap button, boolean primaer) {
		String bezeichnung = wert(button, "BEZ");
		String view = wert(button, "VIEW");
		// VIEW "ICON" shows only the icon, "ICONTEXT" shows icon and text, and any other value,
		// including null, shows only the text.
		boolean showIcon = "ICON".equalsIgnoreCase(view) || "ICONTEXT".equalsIgnoreCase(view);
		boolean showText = !"ICON".equalsIgnoreCase(view);
		// MENUBUTTON is honoured only on the primary bar, so a secondary button is never a menu
		// button.
		boolean menuButton = primaer && "X".equals(wert(button, "MENUBUTTON"));
		try {
			return terminalPanel.createSymbolleistenButton(primaryButtonID, secondaryButtonID, bezeichnung == null ? "" : bezeichnung,
					farbe(wert(button, "FGCOLOR")), farbe(wert(button, "BGCOLOR")), getBefehl(button.get("BEF")),
					"X".equals(wert(button, "EVAB")), menuButton, wert(button, "ICON"), showIcon, showText, false, wert(button, "TOOLTIP"));
		} catch (MalformedURLException e) {
			logger.log(Level.WARNING, "Button " + primaryButtonID + "," + secondaryButtonID + " nicht erzeugt", e);
			return null;
		}
	}

	private Color farbe(String wert) {
		try {
			// The number is taken as a packed RGB int; for example "255" gives pure blue, because
			// Color(int) reads the low byte as blue.
			return wert == null || wert.isEmpty() ? null : new Color(Integer.parseInt(wert));
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Ungültige Farbe " + wert);
			return null;
		}
	}

	/**
	 * Der Befehl eines Buttons aus seinen Teilen BEF 1, 2, ...: ';' steht für die Eingabetaste,
	 * %NNN% für das Zeichen NNN; Umlaute werden in die Zeichen des EVA-Servers umgesetzt.
	 */
	public static String getBefehl(GlobalMap bef) {
		if (bef == null) {
			return "";
		}
		// Parts are sorted numerically and only numeric subscripts that carry a value are kept;
		// for example BEF 2="C", 1="AB;" joins to "AB;C".
		TreeMap<Integer, String> teile = new TreeMap<>();
		for (Map.Entry<String, GlobalMap> teil : bef.getGlobalMap().entrySet()) {
			if (teil.getValue().getValue() != null && teil.getKey().matches("\\d+")) {
				teile.put(Integer.valueOf(teil.getKey()), teil.getValue().getValue().getValue());
			}
		}
		StringBuilder befehl = new StringBuilder();
		for (String teil : teile.values()) {
			befehl.append(teil);
		}
		// Each ';' is rewritten as the %013% escape before unescaping, so it is turned into a
		// character in the same pass as any %NNN% written directly; "AB;C" becomes "AB%013%C"
		// first.
		return MumpsHelper.unescapeMacroCommand(befehl.toString().replace(";", "%013%"), true);
	}

	/** Lädt die sekundären Leisten aller Menü-Buttons im Hintergrund in den Cache. */
	private void starteVorladen(Globals primaer) {
		cancelSwingWorker();
		// The UCI, the EIO and the button list are captured on the calling thread, so the worker
		// does not read client state that may change while it runs.
		final TreeMap<Integer, GlobalMap> buttons = buttons(primaer);
		final String uci = evaClient.getUCI();
		final String eio = eio();
		vorladen = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				for (Map.Entry<Integer, GlobalMap> button : buttons.entrySet()) {
					if (isCancelled()) {
						break;
					}
					// Only menu buttons that are not yet cached are fetched; a bar the user has
					// already opened is not loaded again.
					if ("X".equals(wert(button.getValue(), "MENUBUTTON")) && !cache.containsKey(button.getKey())) {
						Globals geladen = connector().getGlobals(uci, "PRM", 3, "SYML2", eio, Integer.toString(button.getKey()));
						// The put happens under the cache lock and after a second cancel check, so
						// a clearCache that cancelled the worker during the server call is not
						// refilled with stale data.
						synchronized (cache) {
							if (!isCancelled()) {
								cache.put(button.getKey(), geladen);
							}
						}
					}
				}
				return null;
			}
		};
		vorladen.execute();
	}

	public void cancelSwingWorker() {
		if (vorladen != null) {
			// cancel(true) also interrupts the worker thread, which may be waiting on a server
			// call.
			vorladen.cancel(true);
			vorladen = null;
		}
	}

	public void clearCache() {
		synchronized (cache) {
			// Cancelling and clearing happen inside the lock, so a preload put sees the cancel
			// flag before the map is emptied.
			cancelSwingWorker();
			cache.clear();
		}
	}

	/** Öffnet den Editor eines Buttons; ein neuer, nicht übernommener Button wird beim Abbrechen gelöscht. */
	public void edit(int primaryButtonID, int secondaryButtonID, boolean isNew, Point location) {
		try {
			ButtonEditor editor = new ButtonEditor(evaClient, this, primaryButtonID, secondaryButtonID, isNew, location);
			editor.setVisible(true);
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, "Der Button-Editor konnte nicht geöffnet werden", e);
		}
		// The cache is cleared whether the editor saved, was cancelled or failed to open, because
		// the stored buttons may have changed.
		clearCache();
	}

	/** Neuer primärer Button am Ende, als Kopie des Buttons copyFromButtonID (0: leer). */
	public void createNewPrimaryButton(int copyFromButtonID, Point location) {
		// The bar subscript is quoted because it is pasted into M code as a string literal, while
		// secondary bars use the bare menu-button number.
		int neu = neuerButton("\"DEFAULT\"", copyFromButtonID);
		if (neu > 0) {
			edit(neu, 0, true, location);
		}
	}

	/** Neuer Button am Ende der sekundären Leiste des Menü-Buttons primaryButtonID. */
	public void createNewSecondaryButton(int primaryButtonID, int copyFromButtonID, Point location) {
		int neu = neuerButton(Integer.toString(primaryButtonID), copyFromButtonID);
		if (neu > 0) {
			edit(primaryButtonID, neu, true, location);
		}
	}

	private int neuerButton(String leiste, int copyFromButtonID) {
		String knoten = "^PRM(\"SYML2\"," + eio() + "," + leiste;
		try {
			// $O with direction -1 gives the last button number, and +1 gives the next one; for
			// example, if the last is 7 the new one is 8, and on an empty bar "" + 1 gives 1.
			int neu = Integer.parseInt(connector().executeCommand(evaClient.getUCI(), "W $O(" + knoten + ",\"\"),-1)+1").trim());
			if (copyFromButtonID > 0) {
				// A copy merges the whole source node, including its BEF parts, under the new
				// number; otherwise only BEZ is set, so the node exists with a default label.
				connector().executeCommand(evaClient.getUCI(), "M " + knoten + "," + neu + ")=" + knoten + "," + copyFromButtonID + ")");
			} else {
				connector().executeCommand(evaClient.getUCI(), "S " + knoten + "," + neu + ",\"BEZ\")=\"Neuer Button\"");
			}
			return neu;
		} catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
			logger.log(Level.WARNING, "Neuer Button konnte nicht angelegt werden", e);
			// 0 means failure; the callers open the editor only for a result above 0.
			return 0;
		}
	}

	public void deletePrimaryButton(int primaryButtonID, Point location) {
		if (!bestaetigt(location)) {
			return;
		}
		try {
			// The backup is made before anything is moved or killed, so restoreBackup can undo the
			// deletion.
			createBackup();
			// ans Ende schieben, damit die Nummern lückenlos bleiben; dann mit seiner sekundären Leiste löschen
			String eio = eio();
			// +0 turns an empty $O result into 0 so that parseInt does not fail on an empty bar.
			int letzter = Integer.parseInt(connector().executeCommand(evaClient.getUCI(), "W $O(^PRM(\"SYML2\"," + eio + ",\"DEFAULT\",\"\"),-1)+0").trim());
			connector().executeCommand(evaClient.getUCI(), "W $$SYMLMVP^UTIL5(" + eio + "," + primaryButtonID + "," + letzter + ")");
			connector().killGlobal(evaClient.getUCI(), "^PRM", "SYML2", eio, "DEFAULT", Integer.toString(letzter));
			// The secondary bar stored under the removed number is killed as well; otherwise a
			// button later created with that number would inherit it.
			connector().killGlobal(evaClient.getUCI(), "^PRM", "SYML2", eio, Integer.toString(letzter));
			evaClient.getTerminalPanel().setLastSelectedMenuButton(-1);
			evaClient.getTerminalPanel().evabuttonset2();
		} catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
			logger.log(Level.WARNING, "Button " + primaryButtonID + " konnte nicht gelöscht werden", e);
		}
	}

	public void deleteSecondaryButton(int primaryButtonID, int secondaryButtonID, Point location) {
		if (!bestaetigt(location)) {
			return;
		}
		try {
			createBackup();
			String eio = eio();
			int letzter = Integer.parseInt(connector().executeCommand(evaClient.getUCI(), "W $O(^PRM(\"SYML2\"," + eio + "," + primaryButtonID + ",\"\"),-1)+0").trim());
			connector().executeCommand(evaClient.getUCI(), "W $$SYMLMVS^UTIL5(" + eio + "," + primaryButtonID + "," + secondaryButtonID + "," + letzter + ")");
			connector().killGlobal(evaClient.getUCI(), "^PRM", "SYML2", eio, Integer.toString(primaryButtonID), Integer.toString(letzter));
			// The cached secondary bars are cleared because the bar of primaryButtonID has just
			// been renumbered.
			clearCache();
			evaClient.getTerminalPanel().evabuttonset2Secondary(primaryButtonID);
		} catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
			logger.log(Level.WARNING, "Button " + primaryButtonID + "," + secondaryButtonID + " konnte nicht gelöscht werden", e);
		}
	}

	private boolean bestaetigt(Point location) {
		// Only the answer "2" counts as confirmation; any other result, including a closed dialog,
		// leaves the button in place.
		return "2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(null, location, "Symbolleiste", "Button löschen",
				"Möchten Sie den Button wirklich löschen?", "1", false, null));
	}

	/** Sichert die Symbolleiste dieses Arbeitsplatzes nach ^PRM("SYML2BAK",EIO). */
	public void createBackup() throws RemoteException, MumpsExecuteException {
		createBackup(eio());
	}

	/** Sichert die Symbolleiste des Arbeitsplatzes eio nach ^PRM("SYML2BAK",eio). */
	public void createBackup(String eio) throws RemoteException, MumpsExecuteException {
		// The old backup is killed before the merge, so the backup holds exactly the current bar
		// and nothing left from an earlier one.
		connector().executeCommand(evaClient.getUCI(), "K ^PRM(\"SYML2BAK\"," + eio + ") M ^PRM(\"SYML2BAK\"," + eio + ")=^PRM(\"SYML2\"," + eio + ")");
	}

	/** Stellt die letzte Sicherung dieses Arbeitsplatzes wieder her (nur wenn es eine gibt). */
	public void restoreBackup() throws RemoteException, MumpsExecuteException {
		String eio = eio();
		// The $D guard makes the whole line a no-op without a backup, so the live bar is never
		// killed when there is nothing to restore it from.
		connector().executeCommand(evaClient.getUCI(), "I $D(^PRM(\"SYML2BAK\"," + eio + ")) K ^PRM(\"SYML2\"," + eio + ") M ^PRM(\"SYML2\"," + eio + ")=^PRM(\"SYML2BAK\"," + eio + ")");
		clearCache();
	}
}
