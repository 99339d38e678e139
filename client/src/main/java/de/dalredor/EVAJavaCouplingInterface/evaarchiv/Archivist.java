package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

/**
 * Ein Archivar (Dokumentationskürzel) des EVA Archivs.
 */
public class Archivist {

	private final String acronym;
	private final String akz;
	private final String name;
	private final String password;

	/**
	 * @param data "^Kürzel^Arztkennzeichen^Name^Passwort" (Stücke durch ^ getrennt)
	 */
	public Archivist(String data) {
		String[] teile = data.split("\\^", -1);
		this.acronym = teil(teile, 1);
		this.akz = teil(teile, 2);
		this.name = teil(teile, 3);
		this.password = teil(teile, 4);
	}

	static String teil(String[] teile, int index) {
		return index < teile.length ? teile[index] : "";
	}

	public String getAcronym() {
		return acronym;
	}

	/** Arztkennzeichen */
	public String getAKZ() {
		return akz;
	}

	public String getName() {
		return name;
	}

	/** das Passwort des Kürzels, "" wenn keines */
	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return acronym + " " + name;
	}
}
