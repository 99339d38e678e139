package de.dalredor.EVAClient.connection;

/**
 * Die Verbindung des Terminals ist nicht möglich (ungültiger Verbindungs-String, Host, Port oder
 * Fehler beim Aufbau).
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
