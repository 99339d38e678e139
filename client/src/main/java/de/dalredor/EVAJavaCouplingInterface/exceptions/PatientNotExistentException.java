package de.dalredor.EVAJavaCouplingInterface.exceptions;

/**
 * Der angefragte Patient ist in der Datenbank nicht angelegt.
 */
public class PatientNotExistentException extends Exception {

	private static final long serialVersionUID = 1L;

	public PatientNotExistentException() {
		super();
	}

	public PatientNotExistentException(String message) {
		super(message);
	}
}
