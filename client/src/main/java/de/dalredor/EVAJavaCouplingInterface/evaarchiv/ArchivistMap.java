/*
 * Loads the archivist acronyms from ^KZ into a map sorted by acronym, with name, Arztkennzeichen
 * and password per acronym. reload must be called before getMap returns anything.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import java.rmi.RemoteException;
import java.util.TreeMap;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Die Archivare: die Dokumentationskürzel aus ^KZ("DIKTAT",Kürzel) = Name mit Arztkennzeichen
 * ^KZ("DIKTATP",Kürzel,"AKZ") und Passwort ^KZ("DIKTATP",Kürzel,"PASS2"), nach Kürzel.
 */
public class ArchivistMap {

	private final EVAConnector connector;
	private final String uci;
	private final TreeMap<String, Archivist> map = new TreeMap<>();

	public ArchivistMap(EVAConnector connector, String uci) {
		this.connector = connector;
		this.uci = uci;
	}

	public void reload() throws RemoteException, MumpsExecuteException {
		// Each record is written as ^acronym^AKZ^name^password and ended by $C(30). The leading ^
		// places the acronym at piece 1, where Archivist reads it, and marks real records for the
		// loop below.
		String out = connector.executeCommand(uci, "N K S K=\"\" F  S K=$O(^KZ(\"DIKTAT\",K)) Q:K=\"\"  W \"^\",K,\"^\",$G(^KZ(\"DIKTATP\",K,\"AKZ\")),\"^\",$G(^KZ(\"DIKTAT\",K)),\"^\","
				+ "$$PASSDEC^UTIL1($G(^KZ(\"DIKTATP\",K,\"PASS2\"))),$C(30)");
		map.clear();
		for (String zeile : out.split("\u001e")) {
			// The empty tail after the last separator, and any text without a leading ^, is
			// ignored.
			if (zeile.startsWith("^")) {
				Archivist archivist = new Archivist(zeile);
				map.put(archivist.getAcronym(), archivist);
			}
		}
	}

	/**
	 * Returns the live map, which each reload clears and refills.
	 */
	public TreeMap<String, Archivist> getMap() {
		return map;
	}
}
