/*
 * Checked exception for a failed update, carrying either a message or an underlying cause.
 */
package de.dalredor.EVAClientUpdater;

@SuppressWarnings("serial")
public class UpdateFailedException extends Exception {
	public UpdateFailedException(String message) {
		super(message);
	}

	public UpdateFailedException(Throwable cause) {
		super(cause);
	}

}
