/*
 * Binds ArchivMap to the list DOK, so reload builds DocType entries and filters them by their
 * deleted and killed flags.
 */
package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

/**
 * Die Dokumentarten des EVA Archivs aus ^ARCHIVP("DOK",Index), nach Index.
 */
public class DocTypeMap extends ArchivMap<DocType> {

	public DocTypeMap(EVAConnector connector, String uci) {
		super(connector, uci, "DOK");
	}

	@Override
	DocType create(int index, String data) {
		return new DocType(index, data);
	}

	@Override
	boolean isDeleted(DocType eintrag) {
		return eintrag.isDeleted();
	}

	@Override
	boolean isKilled(DocType eintrag) {
		return eintrag.isKilled();
	}
}
