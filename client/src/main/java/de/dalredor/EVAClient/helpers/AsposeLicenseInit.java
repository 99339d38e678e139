package de.dalredor.EVAClient.helpers;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lizenz-Initialisierung der Aspose-Bibliotheken vor ihrer ersten Verwendung. Eine Lizenzdatei
 * (/Aspose.Words.lic, /Aspose.Email.lic) wird nur als Ressource gesucht; fehlt sie, arbeiten die
 * Bibliotheken ohne Lizenz (Auswertungsmodus).
 */
public final class AsposeLicenseInit {

	private static boolean wordsChecked;
	private static boolean emailChecked;

	private AsposeLicenseInit() {
	}

	public static synchronized void words(Logger logger) {
		if (!wordsChecked) {
			wordsChecked = true;
			check(logger, "Words");
		}
	}

	public static synchronized void email(Logger logger) {
		if (!emailChecked) {
			emailChecked = true;
			check(logger, "Email");
		}
	}

	private static void check(Logger logger, String produkt) {
		if (AsposeLicenseInit.class.getResource("/Aspose." + produkt + ".lic") == null) {
			logger.log(Level.INFO, "Keine Lizenz für Aspose." + produkt + " vorhanden: Auswertungsmodus");
		} else {
			logger.log(Level.INFO, "Lizenzdatei für Aspose." + produkt + " vorhanden; sie wird nicht ausgewertet");
		}
	}
}
