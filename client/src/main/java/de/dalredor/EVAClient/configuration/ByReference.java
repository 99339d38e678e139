package de.dalredor.EVAClient.configuration;

/**
 * Hält einen Wert, den ein {@link ConfigurableObject} liest und schreibt, während sein Besitzer ihn
 * direkt über das öffentliche Feld benutzt.
 */
public class ByReference<T>
{
	public T value;

	public ByReference(final T value)
	{
		this.value = value;
	}
}
