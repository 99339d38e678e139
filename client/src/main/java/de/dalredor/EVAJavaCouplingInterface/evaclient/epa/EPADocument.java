package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import de.dalredor.EVAJavaCouplingInterface.Global;

/**
 * Hilfen für die Globals der ePA-Dokumente.
 */
public class EPADocument {

	private EPADocument() {
	}

	/** ein Knoten mit den Subskripten und dem Wert */
	public static Global createGlobal(String value, String[] indizes) {
		Global global = new Global(indizes);
		global.setValue(value);
		return global;
	}
}
