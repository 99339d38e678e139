/*
 * Immutable value of one text block: its name, description and text, with a null description or
 * text replaced by an empty string.
 */
package de.dalredor.EVAClient.helpers;

/**
 * Ein Textbaustein des Servers: ^TB(Name)=Beschreibung, ^TB(Name,Zeile)=Text.
 */
public class EVATextbaustein {

	private final String name;
	private final String beschreibung;
	private final String text;

	public EVATextbaustein(String name, String beschreibung, String text) {
		this.name = name;
		this.beschreibung = beschreibung == null ? "" : beschreibung;
		this.text = text == null ? "" : text;
	}

	public String getName() {
		return name;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		// Without a description this yields the name followed by " - ".
		return name + " - " + beschreibung;
	}
}
