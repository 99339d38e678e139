package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

/**
 * Eine Dokumentart des EVA Archivs.
 */
public class DocType {

	private final int dbIndex;
	private final String name;
	private final String acronym;
	private final boolean readConfirmation;
	private final boolean deleted;
	private final boolean killed;

	/**
	 * @param data "Name^Kürzel^Lesebestätigung^gelöscht^entfernt" (Schalter 1/0), wie in
	 *            ^ARCHIVP("DOK",Index)
	 */
	public DocType(int dbIndex, String data) {
		String[] teile = data.split("\\^", -1);
		this.dbIndex = dbIndex;
		this.name = Archivist.teil(teile, 0);
		this.acronym = Archivist.teil(teile, 1);
		this.readConfirmation = Archivist.teil(teile, 2).equals("1");
		this.deleted = Archivist.teil(teile, 3).equals("1");
		this.killed = Archivist.teil(teile, 4).equals("1");
	}

	public int getDBIndex() {
		return dbIndex;
	}

	public String getName() {
		return name;
	}

	public String getAcronym() {
		return acronym;
	}

	/** Dokumente dieser Art müssen als gelesen bestätigt werden */
	public boolean hasReadConfirmation() {
		return readConfirmation;
	}

	/** als gelöscht markiert (nicht mehr für neue Dokumente) */
	public boolean isDeleted() {
		return deleted;
	}

	/** entfernt */
	public boolean isKilled() {
		return killed;
	}

	@Override
	public String toString() {
		return name;
	}
}
