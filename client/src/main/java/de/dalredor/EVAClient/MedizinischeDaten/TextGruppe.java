package de.dalredor.EVAClient.MedizinischeDaten;

/**
 * Eine Textgruppe aus ^PRM("TG",kuerzel)=name, Eintrag der Auswahlliste in den Einstellungen.
 */
public class TextGruppe {

	private final String kuerzel;
	private final String name;

	public TextGruppe(String kuerzel, String name) {
		this.kuerzel = kuerzel;
		this.name = name;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	@Override
	public String toString() {
		return kuerzel + " - " + name;
	}
}
