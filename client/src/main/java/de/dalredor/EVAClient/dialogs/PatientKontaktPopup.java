/*
 * Builds a context menu for contacting a patient: one item per non-blank phone number, each
 * passing that number to the workstation's dial method, then an item that opens a mail draft
 * through the desktop mail program. Items appear in the order Telefon, Mobil, Sonstige, E-Mail. If
 * none of them is added, a disabled placeholder is added instead.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Kontextmenü zum Kontakt mit dem Patienten der Terminverwaltung: Anruf der hinterlegten Nummern
 * über die Telefonie des Arbeitsplatzes, E-Mail über das Standard-E-Mail-Programm. Leere Angaben
 * erscheinen nicht.
 */
public class PatientKontaktPopup extends JPopupMenu {

	/**
	 * @param betreff Betreff einer E-Mail an den Patienten (leer: keiner)
	 */
	public PatientKontaktPopup(EVAClientInterface evaClient, String patientNummer, String telefonNummer, String mobilNummer,
			String sonstigeNummer, String emailAdresse, String betreff) {
		super("Patient " + patientNummer + " kontaktieren");
		addAnruf(evaClient, "Telefon", telefonNummer);
		addAnruf(evaClient, "Mobil", mobilNummer);
		addAnruf(evaClient, "Sonstige", sonstigeNummer);
		if (emailAdresse != null && !emailAdresse.isBlank()) {
			JMenuItem item = new JMenuItem("E-Mail an " + emailAdresse, Icons.getSmallImageIcon("actions", "mail-message-new"));
			item.addActionListener(e -> {
				try {
					// URLEncoder turns spaces into "+", so they are replaced by "%20" for the
					// mailto query. For example, "Termin morgen" becomes
					// "?subject=Termin%20morgen". A null or blank subject adds no query at all.
					String query = betreff == null || betreff.isBlank() ? "" : "?subject=" + URLEncoder.encode(betreff, StandardCharsets.UTF_8).replace("+", "%20");
					Desktop.getDesktop().mail(new URI("mailto:" + emailAdresse.trim() + query));
				} catch (IOException | UnsupportedOperationException | java.net.URISyntaxException ex) {
					evaClient.getLogger().log(Level.WARNING, "Das E-Mail-Programm konnte nicht geöffnet werden", ex);
				}
			});
			add(item);
		}
		// The count is zero only when all three numbers and the address are null or blank. The
		// placeholder keeps the menu from opening empty.
		if (getComponentCount() == 0) {
			JMenuItem item = new JMenuItem("Keine Kontaktdaten hinterlegt");
			item.setEnabled(false);
			add(item);
		}
	}

	private void addAnruf(EVAClientInterface evaClient, String art, String nummer) {
		if (nummer != null && !nummer.isBlank()) {
			JMenuItem item = new JMenuItem(art + ": " + nummer + " anrufen", Icons.getSmallImageIcon("actions", "call-start"));
			// The number is trimmed before dialing, while the label shows it as given.
			item.addActionListener(e -> evaClient.dial(nummer.trim(), false));
			add(item);
		}
	}
}
