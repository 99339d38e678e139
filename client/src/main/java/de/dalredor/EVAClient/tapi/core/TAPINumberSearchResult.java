package de.dalredor.EVAClient.tapi.core;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

/**
 * Ein Treffer der Telefonnummernsuche in ^TSD(nummer,uci,typ,id,nummerntyp): Typ "P" Patient,
 * "UA" überweisender Arzt; Nummerntyp z.B. H (privat), M (mobil), S (sonstige).
 */
public class TAPINumberSearchResult {

	private final EVAConnector connector;
	private String uci;
	private String type;
	private long id;
	private String numberType;

	public TAPINumberSearchResult(EVAConnector connector) {
		this.connector = connector;
	}

	public String getUci() {
		return uci;
	}

	public void setUci(String uci) {
		this.uci = uci;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getNumberType() {
		return numberType;
	}

	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}

	/** der Patient des Treffers aus seiner UCI */
	public EVAPatient getPatient() throws PatientNotExistentException {
		return connector.getEVAPatient(uci, id);
	}

	/** der überweisende Arzt des Treffers aus seiner UCI */
	public EVAUeberweisenderArzt getArzt() {
		return connector.getEVAUeberweisenderArzt(uci, id);
	}
}
