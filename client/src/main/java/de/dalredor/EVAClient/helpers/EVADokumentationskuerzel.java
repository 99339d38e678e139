/*
 * Holds one documentation abbreviation and its display name. initMetadata then fills the user
 * group and colours from the DIKTATP globals; until it is called, the defaults apply: empty group,
 * white background, black foreground. Identity rests on the abbreviation alone.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.util.Objects;

/**
 * Ein Dokumentationskürzel (^KZ("DIKTAT",Kürzel)=Name) mit seinen Angaben aus
 * ^KZ("DIKTATP",Kürzel,...): Benutzergruppe "BGRUPPE", Farben "HG"/"VG" (EVA-Farben).
 */
public class EVADokumentationskuerzel {

	private final String kuerzel;
	private final String name;
	private String benutzergruppe = "";
	private Color backgroundColor = Color.WHITE;
	private Color foregroundColor = Color.BLACK;

	public EVADokumentationskuerzel(String kuerzel, String name) {
		// Null becomes an empty string, so equals and hashCode never see null.
		this.kuerzel = kuerzel == null ? "" : kuerzel;
		this.name = name == null ? "" : name;
	}

	/**
	 * Übernimmt Benutzergruppe und Farben aus den Knoten ^KZ("DIKTATP") (Tiefe 2).
	 */
	public void initMetadata(Globals diktatpGlobals) {
		String gruppe = diktatpGlobals.getValueFromSubindizes(kuerzel, "BGRUPPE");
		benutzergruppe = gruppe == null ? "" : gruppe;
		// A null colour from the lookup falls back to the defaults below, and each call overwrites
		// the values of earlier calls.
		Color hg = MumpsHelper.getMumpsColor(diktatpGlobals.getValueFromSubindizes(kuerzel, "HG"), null);
		Color vg = MumpsHelper.getMumpsColor(diktatpGlobals.getValueFromSubindizes(kuerzel, "VG"), null);
		backgroundColor = hg == null ? Color.WHITE : hg;
		foregroundColor = vg == null ? Color.BLACK : vg;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	public String getName() {
		return name;
	}

	public String getBenutzergruppe() {
		return benutzergruppe;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entries with the same abbreviation but different names or colours are equal;
		// hashCode also uses only the abbreviation.
		return obj instanceof EVADokumentationskuerzel other && kuerzel.equals(other.kuerzel);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(kuerzel);
	}

	@Override
	public String toString() {
		// Yields "K1 - Name", or just the abbreviation when the name is empty.
		return name.isEmpty() ? kuerzel : kuerzel + " - " + name;
	}
}
