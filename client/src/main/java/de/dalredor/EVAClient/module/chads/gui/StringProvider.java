/*
 * Holds the German UI strings of the CHA₂DS₂-VASc module as constants and builds the scoring data.
 * provideTraits returns the eight criteria with their points, and provideTableHeadings returns
 * four column titles. parseBold wraps text for Swing components that render HTML.
 */
package de.dalredor.EVAClient.module.chads.gui;

import java.util.ArrayList;

/**
 * Used to store Strings for GUI elements, titles, and error messages.
 */
public class StringProvider {
	
	/**
	 * Reassigned on every provideTraits call. Each call hands out a new list, so changes to one
	 * returned list do not affect the next.
	 */
	private static ArrayList<Trait> traits;

	public static final String NEW_BUTTON_TITLE = "Neu";
	public static final String NEW_BUTTON_DESCRIPTION = "Neue Dokumentation erstellen";
	public static final String CANCEL_BUTTON_TITLE = "Abbrechen";
	public static final String CANCEL_BUTTON_DESCRIPTION = "Erstellen der neuen Dokumentation abbrechen";
	public static final String SAVE_BUTTON_TITLE = "Speichern";
	public static final String SAVE_BUTTON_DESCRIPTION = "Änderung speichern / neue Dokumentation speichern";
	public static final String DELETE_BUTTON_TITLE = "Löschen";
	public static final String DELETE_BUTTON_DESCRIPTION = "Ausgewählte Dokumentation löschen";
	public static final String SETTINGS_BUTTON_TITLE = "Einstellungen";
	public static final String SETTINGS_BUTTON_DESCRIPTION = "Globale Einstellungen für alle Formulare vornehmen";
	public static final String DOCUMENTATION_SELECTION_BOX_PROTOTYPE_TEXT = "00.00.0000 (zuletzt geändert: 00.00.0000)";
	public static final String CANCEL_TEXT = "Möchten Sie den Vorgang abbrechen?";
	public static final String DELETE_TEXT = "Möchten Sie die Dokumentation wirklich löschen?";
	public static final String YES = "Ja";
	public static final String NO = "Nein";
	public static final String VALIDATION_FAILED_TEXT = "Sie haben nicht alle Felder ausgefüllt. Möchten Sie trotzdem speichern?";
	public static final String LABEL_TEXTGROUP = "Textgruppe";
	public static final String LABEL_TEXT = "Abgelegter Text";
	public static final String BUTTON_SETTINGS_OK_TITLE = "OK";
	public static final String BUTTON_SETTINGS_OK_DESCRIPTION = "Einstellungen global anwenden";
	public static final String BUTTON_SETTINGS_CANCEL_TITLE = "Abbrechen";
	public static final String BUTTON_SETTINGS_CANCEL_DESCRIPTION = "Einstellungen verwefen";
	public static final String SETTINGS_VALIDATION_FAILED_TEXT = "Bitte füllen Sie alle Felder aus.";
	public static final String HEADING = "CHA₂DS₂-VASc";
	public static final String HEADING_SETTINGS = "CHA₂DS₂-VASc: Einstellungen";
	public static final String SUM = "Summe";
	public static final String LABEL_DOCUMENTATIONS = "Dokumentationen: ";

	public static ArrayList<Trait> provideTraits() {
		// Eight traits whose points add up to 10 when all apply: 1+1+2+1+2+1+1+1. The two age
		// entries, 2 points for over 74 and 1 for 65 to 74, share the English title "Age", so that
		// title alone does not identify a trait.
		traits = new ArrayList<>();
		traits.add(new Trait("Herzinsuffizienz", "Congestive heart failure", 1));
		traits.add(new Trait("Bluthochdruck", "Hypertension", 1));
		traits.add(new Trait("Alter > 74 Jahre", "Age", 2));
		traits.add(new Trait("Diabetes mellitus", "Diabetes mellitus", 1));
		traits.add(new Trait("Vorausgegangener Schlaganfall / TIA", "Stroke / TIA", 2));
		traits.add(new Trait("Gefäßerkrankungen (z.B. Herzinfarkt)", "Vascular disease", 1));
		traits.add(new Trait("Alter 65 - 74 Jahre", "Age", 1));
		traits.add(new Trait("Weibl. Geschlecht (> 64 Jahre)", "Sex category", 1));
		return traits;
	}

	public static String[] provideTableHeadings() {
		// The fourth heading is empty.
		return new String[] { "Merkmal", "Engl. Bezeichnung", "Punkte", "" };
	}

	/**
	 * Returns the given string wrapped in the HTML tags { <html> } and
	 * { <b> } so that it is displayed in bold.
	 * 
	 * @param string
	 *            The String to be transformed to be displayed in bold in an
	 *            HTML component.
	 * @return A String representing the parsed String.
	 */
	public static String parseBold(String string) {
		// The text is inserted without escaping, so any < or & in it is read as HTML by the
		// component.
		return "<html><b>" + string + "</b></html>";
	}
}
