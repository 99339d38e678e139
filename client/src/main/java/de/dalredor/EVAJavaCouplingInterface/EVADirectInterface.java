package de.dalredor.EVAJavaCouplingInterface;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Die RMI-Schnittstelle des Servers (Registry-Name {@link #NAME}): M-Code in der Sitzung eines
 * Clients, Dateien im Serverbereich und EVADirect-Befehle an die angemeldeten Clients.
 * Eine clientID von null steht für eine Sitzung, die der Server für alle teilt.
 */
public interface EVADirectInterface extends Remote {

	public static final String NAME = "EVADIRECT";

	/** Rückruf eines angemeldeten Clients */
	public interface Client extends Remote {

		public void sendCommand(String command) throws RemoteException;

		public void showMessage(String message) throws RemoteException;

		public void informAboutShutdown() throws RemoteException;
	}

	/** meldet einen Client unter einem Listener-Namen an; liefert seine clientID */
	public String login(Client client, String listenerName, String host) throws RemoteException;

	public void logout(String clientID) throws RemoteException;

	/** M-Code ausführen, Code und Ausgabe mit Zeichensatz-Umsetzung; liefert die Ausgabe */
	public String executeCommand(String clientID, String uci, String command) throws RemoteException, MumpsExecuteException;

	public String executeCommandWithoutStringTranslation(String clientID, String uci, String command) throws RemoteException, MumpsExecuteException;

	/** wie executeCommand; values stehen dem Code als lokale Variable %EVAV(1..n) zur Verfügung */
	public String executeCommand(String clientID, String uci, String command, String[] values, boolean translation) throws RemoteException, MumpsExecuteException;

	public String getServerHostname() throws RemoteException;

	public String getPathToEvaextOnServer() throws RemoteException;

	public String getPathToEvaintOnServer() throws RemoteException;

	public String getPathToEvaarcOnServer() throws RemoteException;

	public void putSmallFileToServer(String path, byte[] data, boolean overwrite) throws IOException;

	public byte[] getSmallFileFromServer(String path) throws IOException;

	public boolean existsFileOnServer(String path) throws RemoteException;

	public long getFileLastModifiedOnServer(String path) throws IOException;

	public boolean deleteFileOnServer(String path) throws IOException;

	/** reicht den Befehl an alle Clients weiter, deren Listener-Name auf das Muster passt */
	public void sendCommandToListener(String listenerPattern, String command) throws RemoteException;

	/** legt die Nachricht für den Arbeitsplatz recipient ab und zeigt sie dort angemeldeten Clients */
	public void sendMessage(String uci, int recipient, String message, boolean urgent, int sender) throws RemoteException, MumpsExecuteException;
}
