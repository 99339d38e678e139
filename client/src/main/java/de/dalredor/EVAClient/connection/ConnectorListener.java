package de.dalredor.EVAClient.connection;

public interface ConnectorListener
{
	/*
	 * Diese Methode wird bei Zustandsänderungen des Connectors aufgerufen.
	 * 
	 * @param state
	 *            Der Zustand, in dem der Connector sich befindet
	 */
	public void informAboutState(State state);

	public static enum State {
		DISCONNECTED,
		CONNECTED,
		CONNECTING,
		CONNECTIONLOST
	}
}
