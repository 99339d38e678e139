/*
 * Holds the settings of one medical data field: whether it is built in, whether it is visible,
 * whether and where it is taken over (the TG value), and its display name, unit and help text. An
 * instance is filled either directly through the full constructor or from a Globals tree, reading
 * values stored under the field name plus a fixed subindex. getSettingGlobals writes the same
 * subindexes back under PRM/MEDDAT/FELD, so reading and writing use matching keys. The editable
 * flag is kept only in memory and is never loaded or written.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import de.dalredor.EVAJavaCouplingInterface.Globals;

import java.util.List;

/**
 * @PDOC Objekte dieser Klasse repräsentieren medizinische Daten des Nutzers
 */
public class DatumTyp {
	private boolean builtin = true;
	private String feldName = "";
	private boolean visible = true;
	private boolean uebernahme = false;
	/**
	 * Initial TG value; it is replaced only when Globals supplies a non-null TG entry.
	 */
	private String uebernahmeInTG = "N";
	private String angezeigterName = "";
	private String einheit = "";
	private String hilfetext = "";
	/**
	 * Not read or written by the Globals methods and not part of equals or hashCode; only the full
	 * constructor and clone carry it over.
	 */
	private boolean editable = true; //Intern

	/**
	 * Stores every argument unchanged without null checks; equals later calls equals on feldName,
	 * angezeigterName, einheit and hilfetext, so these must not be null.
	 */
	public DatumTyp(boolean builtin, String feldName, boolean visible, boolean uebernahme, String uebernahmeInTG,
			String angezeigterName, String einheit, String hilfetext, boolean editable) {
		super();
		this.builtin = builtin;
		this.feldName = feldName;
		this.visible = visible;
		this.uebernahme = uebernahme;
		this.uebernahmeInTG = uebernahmeInTG;
		this.angezeigterName = angezeigterName;
		this.einheit = einheit;
		this.hilfetext = hilfetext;
		this.editable = editable;
	}

	/**
	 * feldName has to be set before getDataFromGlobals, because every lookup key starts with
	 * getFeldName(); attributes Globals does not supply keep their declared defaults.
	 */
	public DatumTyp(String feldName, Globals globals) {
		super();
		this.feldName = feldName;
		getDataFromGlobals(globals);
	}

	/**
	 * Daten vom Globals abholen
	 * @param globals
	 */
	public void getDataFromGlobals(Globals globals) {
		String value;
		boolean myValue;

		// A null or empty value keeps the current flag; any other text goes through
		// Boolean.parseBoolean, so only "true" in any letter case gives true and, for example, "1"
		// gives false.
		value = globals.getValueFromSubindizes(new String[] { getFeldName(), "BUILTIN" });
		if (value != null && !value.isEmpty()) {
			myValue = Boolean.parseBoolean(value);
			if (builtin != myValue) {
				builtin = myValue;
			}
		}
		value = globals.getValueFromSubindizes(new String[] { getFeldName(), "VISIBLE" });
		if (value != null && !value.isEmpty()) {
			myValue = Boolean.parseBoolean(value);
			if (visible != myValue) {
				visible = myValue;
			}
		}
		// Any non-null TG value replaces the current one, including an empty string.
		value = globals.getValueFromSubindizes(new String[] { getFeldName(), "TG" });
		if (value != null && !value.equals(uebernahmeInTG)) {
			uebernahmeInTG = value;
		}
		// uebernahme is derived only from whether uebernahmeInTG is non-empty. An empty TG entry
		// turns it off; when there is no TG entry, the previous value stays, so a fresh object
		// keeps "N" and counts as taken over.
		if (uebernahmeInTG != null && !uebernahmeInTG.isEmpty()) {
			uebernahme = true;
		} else {
			uebernahme = false;
		}
		// For the three text attributes, null keeps the current value, while an empty string is
		// accepted and overwrites it.
		value = globals.getValueFromSubindizes(new String[] { getFeldName(), "AnzeigeName" });
		if (value != null && !value.equals(angezeigterName)) {
			angezeigterName = value;
		}
		value = globals.getValueFromSubindizes(new String[] { getFeldName(), "Einheit" });
		if (value != null && !value.equals(einheit)) {
			einheit = value;
		}
		value = globals.getValueFromSubindizes(new String[] { getFeldName(), "Hilfetext" });
		if (value != null && !value.equals(hilfetext)) {
			hilfetext = value;
		}
	}

	/**
	 * Diesen Datumstyp als Globals für die Settings erzeugen
	 * @return
	 */
	public Globals getSettingGlobals() {
		// Builds a new Globals tree with one node per attribute under feldName, using the subindex
		// names that getDataFromGlobals reads.
		Globals globals = new Globals("PRM", new String[] { "MEDDAT", "FELD" });

		globals.addGlobal(new String[] { feldName, "BUILTIN" }).setValue(String.valueOf(builtin));
		globals.addGlobal(new String[] { feldName, "VISIBLE" }).setValue(String.valueOf(visible));
		// When uebernahme is off, TG is written as an empty string, so reading it back through
		// getDataFromGlobals yields uebernahme false again.
		if (uebernahme && uebernahmeInTG != null) {
			globals.addGlobal(new String[] { feldName, "TG" }).setValue(uebernahmeInTG);
		} else {
			globals.addGlobal(new String[] { feldName, "TG" }).setValue("");
		}
		globals.addGlobal(new String[] { feldName, "AnzeigeName" }).setValue(angezeigterName);
		globals.addGlobal(new String[] { feldName, "Einheit" }).setValue(einheit);
		globals.addGlobal(new String[] { feldName, "Hilfetext" }).setValue(hilfetext);

		return globals;
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	public String getFeldName() {
		return feldName;
	}

	public void setFeldName(String feldName) {
		this.feldName = feldName;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getAngezeigterName() {
		return angezeigterName;
	}

	public void setAngezeigterName(String angezeigterName) {
		this.angezeigterName = angezeigterName;
	}

	public String getEinheit() {
		return einheit;
	}

	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}

	public String getHilfetext() {
		return hilfetext;
	}

	public void setHilfetext(String hilfetext) {
		this.hilfetext = hilfetext;
	}

	public boolean isUebernahme() {
		// Hidden fields always report false here, whatever the stored flag says; equals, hashCode
		// and getSettingGlobals use the raw field instead.
		if (isVisible()) {
			return uebernahme;
		} else {
			return false;
		}
	}

	public void setUebernahme(boolean uebernahme) {
		this.uebernahme = uebernahme;
	}

	public String getUebernahmeInTG() {
		return uebernahmeInTG;
	}

	public void setUebernahmeInTG(String uebernahmeInTG) {
		this.uebernahmeInTG = uebernahmeInTG;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DatumTyp) {
			DatumTyp dtobj = (DatumTyp)obj;

			// editable is not compared. Because uebernahme must already match, the TG value is
			// compared only when both objects have uebernahme set, so two objects with uebernahme
			// off are equal even if their TG strings differ.
			if (!feldName.equals(dtobj.feldName)) return false;
			if (builtin != dtobj.builtin) return false;
			if (visible != dtobj.visible) return false;
			if (uebernahme != dtobj.uebernahme) return false;
			if (uebernahme && !uebernahmeInTG.equals(dtobj.uebernahmeInTG)) return false;
			if (!angezeigterName.equals(dtobj.angezeigterName)) return false;
			if (!einheit.equals(dtobj.einheit)) return false;
			if (!hilfetext.equals(dtobj.hilfetext)) return false;

			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return angezeigterName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected DatumTyp clone() throws CloneNotSupportedException {
		// Creates the copy through the full constructor instead of Object.clone, so no
		// CloneNotSupportedException is actually thrown; the strings are shared between copies.
		DatumTyp dt = new DatumTyp(builtin, feldName, visible, uebernahme, uebernahmeInTG, angezeigterName,
				einheit, hilfetext, editable);
		return dt;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((angezeigterName == null) ? 0 : angezeigterName.hashCode());
		result = prime * result + (builtin ? 1231 : 1237);
		result = prime * result + ((einheit == null) ? 0 : einheit.hashCode());
		result = prime * result + ((feldName == null) ? 0 : feldName.hashCode());
		result = prime * result + ((hilfetext == null) ? 0 : hilfetext.hashCode());
		result = prime * result + (uebernahme ? 1231 : 1237);
		// Mirrors the rule in equals: the TG value contributes only when uebernahme is set, which
		// keeps equal objects on equal hash codes.
		result = prime * result + ((!uebernahme || uebernahmeInTG == null) ? 0 : uebernahmeInTG.hashCode());
		result = prime * result + (visible ? 1231 : 1237);
		return result;
	}



	/**
	 * Statische Methode, mit der aus einer Liste von DatumTypen der mit passendem Datenfeldnamen zurückgegeben wird.
	 * @param datenTypen
	 * @param feldname
	 * @return
	 */
	public static DatumTyp getDatumTypFromList(List<DatumTyp> datenTypen, String feldname) {
		// Linear search that ignores letter case and returns the first match, so "gewicht" finds
		// an entry named "GEWICHT"; it returns null when nothing matches.
		for (DatumTyp dt : datenTypen) {
			if (dt.getFeldName().equalsIgnoreCase(feldname)) {
				return dt;
			}
		}
		return null;
	}


	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	public boolean isEditable() {
		return editable;
	}
}
