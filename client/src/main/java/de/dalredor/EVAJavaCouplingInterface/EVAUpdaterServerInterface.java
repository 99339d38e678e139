package de.dalredor.EVAJavaCouplingInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

import com.healthmarketscience.rmiio.RemoteInputStream;

/**
 * Der Update-Dienst "EVAUPDATER" des Servers: liefert die Dateien des Client-Ordners.
 */
public interface EVAUpdaterServerInterface extends Remote {

	/** Inhalt der Versionsdatei (z. B. "evaclient.ver") */
	public String getEVAClientVersion(String fileName) throws RemoteException, IOException;

	/** relativer Pfad -> MD5-Prüfsumme aller angebotenen Dateien */
	public HashMap<String, String> getAvailableFiles() throws RemoteException;

	public long getFileSize(String fileName) throws RemoteException, FileNotFoundException;

	public RemoteInputStream getFile(String fileName) throws RemoteException, IOException;
}
