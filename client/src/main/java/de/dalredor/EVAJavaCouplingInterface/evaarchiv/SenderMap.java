package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

/**
 * Die Absender des EVA Archivs aus ^ARCHIVP("ABS",Index), nach Index; -1 ist "Ohne Absender".
 */
public class SenderMap extends ArchivMap<Sender> {

	public SenderMap(EVAConnector connector, String uci) {
		super(connector, uci, "ABS");
	}

	@Override
	Sender create(int index, String data) {
		return new Sender(index, data);
	}

	@Override
	boolean isDeleted(Sender eintrag) {
		return eintrag.isDeleted();
	}

	@Override
	boolean isKilled(Sender eintrag) {
		return eintrag.isKilled();
	}
}
