package de.dalredor.EVAClient.tapi.core;

/** 
 * Fehler bei der TAPI-Anbindung.
 */
public class TAPIException extends Exception {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 833977369103172577L;

	/**
	 * Konstruktor ohne Message
	 */
	public TAPIException() {
		super();
	}

	/**
	 * Konstruktor mit Message und Ursache
	 * @param message Fehlermeldung
	 * @param cause Ursache
	 */
	public TAPIException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Konstruktor mit Message
	 * @param message Fehlermeldung
	 */
	public TAPIException(String message) {
		super(message);
	}

	/**
	 * Konstruktor mit Ursache
	 * @param cause Ursache
	 */
	public TAPIException(Throwable cause) {
		super(cause);
	}
}
