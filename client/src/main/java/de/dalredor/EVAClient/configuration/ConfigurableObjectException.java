package de.dalredor.EVAClient.configuration;

/**
 * Fehler beim Anlegen, Lesen, Schreiben oder Löschen einer Konfiguration.
 */
public class ConfigurableObjectException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurableObjectException(final String message)
	{
		super(message);
	}

	public ConfigurableObjectException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
