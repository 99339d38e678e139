package de.dalredor.EVAClient;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

/**
 * Ein Plugin, das der EVA Arbeitsplatz über seine ID startet (siehe {@link EVAClientPluginLocator}).
 * Implementierungen brauchen einen öffentlichen Konstruktor ohne Parameter.
 */
public interface EVAClientPlugin
{
	/**
	 * @return eindeutige ID, unter der das Plugin gestartet wird
	 */
	public String getID();

	/**
	 * @return Name des Plugins für Titel und Protokoll
	 */
	public String getPluginName();

	/**
	 * Wird vor allem anderen aufgerufen.
	 * 
	 * @param evaClient Hauptanwendung
	 * @param connector Verbindung zum Server
	 * @param logger Logger der Hauptanwendung
	 * @param parameters Parameter hinter der ID im Startbefehl, ggfs. leer
	 */
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception;
}
