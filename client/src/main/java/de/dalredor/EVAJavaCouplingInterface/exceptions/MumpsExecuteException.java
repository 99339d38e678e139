package de.dalredor.EVAJavaCouplingInterface.exceptions;

/**
 * Fehler beim Ausführen von M-Code auf dem Server; die Meldung ist die des M-Systems.
 */
public class MumpsExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public MumpsExecuteException() {
		super();
	}

	public MumpsExecuteException(String message) {
		super(message);
	}

	public MumpsExecuteException(String message, Throwable cause) {
		super(message, cause);
	}
}
