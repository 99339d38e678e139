/*
 * Checked exception thrown when the updater process cannot start, for instance when another
 * process already holds the lock.
 */
package de.dalredor.EVAClientUpdater;

@SuppressWarnings("serial")
public class ProcessUpdaterException extends Exception {

	public ProcessUpdaterException() {
		super();
	}

	public ProcessUpdaterException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProcessUpdaterException(String message) {
		super(message);
	}

	public ProcessUpdaterException(Throwable cause) {
		super(cause);
	}

}
