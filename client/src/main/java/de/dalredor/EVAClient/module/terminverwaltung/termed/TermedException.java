/*
 * Checked exception for this package. Its four constructors pass an optional message and cause
 * straight to Exception and add no state of their own.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

public class TermedException extends Exception {
    public TermedException() {}

    public TermedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TermedException(String message) {
        super(message);
    }

    public TermedException(Throwable cause) {
        super(cause);
    }
}
