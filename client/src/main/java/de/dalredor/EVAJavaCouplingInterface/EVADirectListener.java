package de.dalredor.EVAJavaCouplingInterface;

/**
 * Empfänger von EVADirect-Nachrichten und -Befehlen, die der Server an diesen Client weiterreicht.
 */
public interface EVADirectListener {

	public void showMessage(String message);

	public void informAboutShutdown();

	public void sendCommand(String command);
}
