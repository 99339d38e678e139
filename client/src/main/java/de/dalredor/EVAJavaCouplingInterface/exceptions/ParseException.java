package de.dalredor.EVAJavaCouplingInterface.exceptions;

/**
 * Ein Wert aus der Datenbank (z. B. ein $H-Datum) lässt sich nicht auswerten.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
