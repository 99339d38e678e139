/*
 * Loads every text module from the TB global and lets the user pick one in a filtered selection
 * dialog. loadTextbausteine turns the flat global nodes into one EVATextbaustein per name. matches
 * is the filter that AuswahlDialog.auswaehlen applies to the pattern the user types. showDialog
 * reads the modules afresh on each call. If reading fails, it shows an error dialog and returns
 * null.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.EVATextbaustein;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Point;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Auswahl eines Textbausteins (^TB). Suchmuster "[Textbaustein] [Beschreibung]": das erste Wort
 * ist der Anfang des Namens, der Rest ein Teil der Beschreibung; ein einzelnes Wort passt auf
 * Namensanfang oder Beschreibung.
 */
public class TextbausteinDialog {

	/**
	 * Volatile, so that the double-checked locking in getInstance never hands out a partly
	 * constructed instance.
	 */
	private static volatile TextbausteinDialog instance;

	private final EVAClientInterface evaClient;

	/**
	 * Only the first call's evaClient is used; later calls return that same instance whatever
	 * client they pass.
	 */
	public static TextbausteinDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (TextbausteinDialog.class) {
				if (instance == null) {
					instance = new TextbausteinDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public TextbausteinDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
	}

	/** alle Textbausteine, nach Namen geordnet, die Zeilen des Textes mit Zeilenumbrüchen verbunden */
	public static List<EVATextbaustein> loadTextbausteine(EVAConnector connector, String uci) throws RemoteException, MumpsExecuteException {
		// Both maps keep insertion order, so the list follows the order that
		// getGlobalsNumericallyOrdered delivers.
		Map<String, String> beschreibungen = new LinkedHashMap<>();
		Map<String, StringBuilder> texte = new LinkedHashMap<>();
		for (Global global : connector.getGlobals(uci, "TB", 2).getGlobalsNumericallyOrdered()) {
			// The root node has no subscript and therefore no name, so it is skipped.
			if (global.getIndizes().length == 0) {
				continue;
			}
			String name = global.getIndizes()[0];
			// ^TB(name) holds the description; deeper nodes such as ^TB(name,1) are the lines of
			// the text.
			if (global.getIndizes().length == 1) {
				beschreibungen.put(name, global.getValue());
			} else {
				// Only lines after the first get a newline, so lines "A" and "B" become "A\nB".
				boolean ersteZeile = !texte.containsKey(name);
				StringBuilder text = texte.computeIfAbsent(name, n -> new StringBuilder());
				text.append(ersteZeile ? "" : "\n").append(global.getValue());
			}
		}
		List<EVATextbaustein> list = new ArrayList<>();
		// Only names with a description node are listed: text lines without one are dropped, and a
		// name without any lines gets the text "".
		beschreibungen.forEach((name, beschreibung) -> list.add(new EVATextbaustein(name, beschreibung, texte.containsKey(name) ? texte.get(name).toString() : "")));
		return list;
	}

	/** passt der Textbaustein zum Suchmuster "[Textbaustein] [Beschreibung]"? */
	public static boolean matches(EVATextbaustein textbaustein, String suchmuster) {
		// A null or blank pattern matches every entry. Upper-casing both sides with the German
		// locale makes the comparison ignore case.
		String muster = suchmuster == null ? "" : suchmuster.trim().toUpperCase(Locale.GERMAN);
		if (muster.isEmpty()) {
			return true;
		}
		String name = textbaustein.getName().toUpperCase(Locale.GERMAN);
		String beschreibung = textbaustein.getBeschreibung().toUpperCase(Locale.GERMAN);
		// After trimming, any blank lies inside the pattern. "BR KOPF" needs a name starting with
		// "BR" and a description containing "KOPF", while "BR" alone matches either way.
		int blank = muster.indexOf(' ');
		if (blank < 0) {
			return name.startsWith(muster) || beschreibung.contains(muster);
		}
		return name.startsWith(muster.substring(0, blank)) && beschreibung.contains(muster.substring(blank + 1).trim());
	}

	/**
	 * @return der gewählte Textbaustein oder null bei Abbruch
	 */
	public EVATextbaustein showDialog(Component parent, Point location, String suchmuster) {
		List<EVATextbaustein> list;
		try {
			list = loadTextbausteine(evaClient.getEVAConnector(), evaClient.getUCI());
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.WARNING, "Textbausteine konnten nicht gelesen werden", ex);
			OkDialog.getInstance(evaClient).showDialog(parent, location, 2, "Textbausteine", "Fehler", "Die Textbausteine konnten nicht gelesen werden.");
			return null;
		}
		return AuswahlDialog.auswaehlen(evaClient, parent, location, "Textbausteine", "Suchmuster: [Textbaustein] [Beschreibung]", list, null,
				TextbausteinDialog::matches, suchmuster, null, EVATextbaustein::getText);
	}
}
