package de.dalredor.EVAClient.configuration;

/**
 * Konfiguration ohne eigene Klasse: die Einstellungen werden von außen mit addSetting angemeldet.
 */
public class SingletonConfigurableObject extends ConfigurableObject
{
	public SingletonConfigurableObject(final String identifier) throws ConfigurableObjectException
	{
		super(identifier);
	}

	@Override
	public boolean isSingleton()
	{
		return true;
	}
}
