/*
 * Keeps one ^ARCHIVP list as a map sorted by index. reload runs one M loop on the server, builds
 * each entry through the subclass's create and filters it through isDeleted and isKilled. getMap
 * stays empty until reload has been called.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import java.rmi.RemoteException;
import java.util.TreeMap;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Gemeinsame Grundlage von {@link DocTypeMap} und {@link SenderMap}: die Einträge von
 * ^ARCHIVP(Liste,Index), nach Index.
 */
abstract class ArchivMap<T> {

	private final EVAConnector connector;
	private final String uci;
	private final String liste;
	private final TreeMap<Integer, T> map = new TreeMap<>();

	ArchivMap(EVAConnector connector, String uci, String liste) {
		this.connector = connector;
		this.uci = uci;
		this.liste = liste;
	}

	abstract T create(int index, String data);

	abstract boolean isDeleted(T eintrag);

	abstract boolean isKilled(T eintrag);

	/** lädt die Einträge neu; gelöschte und entfernte nur auf Wunsch */
	public void reload(boolean withDeleted, boolean withKilled) throws RemoteException, MumpsExecuteException {
		// The server writes each entry as index^data ended by $C(30), so splitting on 0x1E
		// separates the entries while ^ inside the data survives; for example "3^Brief^0^0" gives
		// index 3 with data "Brief^0^0".
		String out = connector.executeCommand(uci, "N I S I=\"\" F  S I=$O(^ARCHIVP(\"" + liste + "\",I)) Q:I=\"\"  W I,\"^\",$G(^ARCHIVP(\"" + liste + "\",I)),$C(30)");
		// The map is cleared only after the command has returned, so a failing call keeps the
		// previous entries.
		map.clear();
		for (String zeile : out.split("\u001e")) {
			int i = zeile.indexOf('^');
			// Skips the empty tail after the last separator and any index that is not an
			// optionally negative integer.
			if (i > 0 && zeile.substring(0, i).matches("-?\\d+")) {
				T eintrag = create(Integer.parseInt(zeile.substring(0, i)), zeile.substring(i + 1));
				if ((withDeleted || !isDeleted(eintrag)) && (withKilled || !isKilled(eintrag))) {
					map.put(Integer.valueOf(zeile.substring(0, i)), eintrag);
				}
			}
		}
	}

	/**
	 * Returns the live map, so a later reload changes what the caller holds.
	 */
	public TreeMap<Integer, T> getMap() {
		return map;
	}
}
