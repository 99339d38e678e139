package de.dalredor.EVAClient.configuration;

import java.util.prefs.Preferences;

/**
 * Ein Objekt, dessen Einstellungen unter einem Bezeichner in den Java-Preferences liegen.
 */
public interface ConfigurableObjectInterface
{
	public Preferences getPrefs();

	public String getIdentifier();

	public void deleteConfig() throws ConfigurableObjectException;

	public void readConfig() throws ConfigurableObjectException;

	public void writeConfig() throws ConfigurableObjectException;

	public boolean isSingleton();
}
