/*
 * Immutable archive sender parsed from "Name^deleted^killed", where each flag is true only for
 * exactly "1".
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

/**
 * Ein Absender des EVA Archivs.
 */
public class Sender {

	private final int dbIndex;
	private final String name;
	private final boolean deleted;
	private final boolean killed;

	/**
	 * @param data "Name^gelöscht^entfernt" (Schalter 1/0), wie in ^ARCHIVP("ABS",Index)
	 */
	public Sender(int dbIndex, String data) {
		// The limit -1 keeps empty trailing pieces, and any missing piece reads as "", so "Dr X"
		// alone gives deleted and killed both false.
		String[] teile = data.split("\\^", -1);
		this.dbIndex = dbIndex;
		this.name = Archivist.teil(teile, 0);
		this.deleted = Archivist.teil(teile, 1).equals("1");
		this.killed = Archivist.teil(teile, 2).equals("1");
	}

	public int getDBIndex() {
		return dbIndex;
	}

	public String getName() {
		return name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isKilled() {
		return killed;
	}

	@Override
	public String toString() {
		return name;
	}
}
