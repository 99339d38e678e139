package de.dalredor.EVAClient.tapi.core;

/**
 * Die TAPI-Schnittstelle ist nicht (oder schon) initialisiert, oder ihre Initialisierung ist
 * fehlgeschlagen.
 */
public class InitializationException extends TAPIException {

	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
