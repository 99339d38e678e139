package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stellt eine Vorlage für Nachrichten dar.
 * 
 */
public class MessVorlage {
	/** Bezeichnung der Vorlage */
	private String identifier = "";
	/** enthaltene Nachricht */
	private String nachricht = "";
	/** enthaltene Empfänger */
	private String empfaenger = null;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getNachricht() {
		return nachricht;
	}

	public void setNachricht(String nachricht) {
		this.nachricht = nachricht;
	}

	public String getEmpfaenger() {
		return empfaenger;
	}

	public void setEmpfaenger(String empfaenger) {
		this.empfaenger = empfaenger;
	}

	/**
	 * The template table shows this object directly, so the identifier is what appears in each
	 * row.
	 */
	public String toString() {
		return identifier;
	}

	/**
	 * Liest alle Vorlagen aus der Datenbank ein.
	 * 
	 * @param evaConnector
	 *            eine aktive Verbindung zu EVA
	 * @return eine Liste mit allen bereits vorhandenen Nachrichten-Vorlagen
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public static LinkedList<MessVorlage> readVorlagen(EVAConnector evaConnector,
			String uci) throws RemoteException, MumpsExecuteException {
		LinkedList<MessVorlage> vorlagen = new LinkedList<MessVorlage>();
		// Every key below "ALL" becomes one template.
		Globals globals = evaConnector.getGlobals(uci, "MESSVOR", 3,
				new String[] { "ALL" });
		// Vorlagen auslesen
		for (Map.Entry<String, GlobalMap> e : globals.getGlobalMap()
				.getGlobalMap().entrySet()) {
			MessVorlage vorlage = new MessVorlage();
			// The identifier is the raw key. The dialog compares it trimmed when opening the
			// editor.
			vorlage.setIdentifier(e.getKey());
			// Daten aus DB auslesen
			if (e.getValue().get("MSG") != null) {
				if (e.getValue().get("MSG").getValue() != null) {
					String message = e.getValue().get("MSG").getValue()
							.getValue();
					if (message != null) {
						// Nachricht kann in Global-Subindizes zerlegt sein,
						// fügt diese zusammen
						StringBuilder messageBuilder = new StringBuilder(
								message);
						// Continuation chunks are read from MSG,1 upward. Each one is appended
						// until the first missing index, and reading stops once the index reaches
						// 100.
						int i = 1;
						do {
							message = globals.getValueFromSubindizes(new String[] {
									e.getKey(), "MSG", String.valueOf(i++) });
							if (message != null)
								messageBuilder.append(message);
						} while (message != null && i < 100);
						// Newlines are stored as the quoted token _$C(10,13)_. Here they are
						// turned back into "\n", so this must use the same token as save.
						vorlage.setNachricht(messageBuilder.toString().replace(
								"\"_$C(10,13)_\"", "\n"));
					}
				}
			}
			if (e.getValue().get("RCPT") != null
					&& e.getValue().get("RCPT").getValue() != null) {
				String recipient = e.getValue().get("RCPT").getValue()
						.getValue();
				if (recipient != null)
					vorlage.setEmpfaenger(recipient);
			}
			vorlagen.add(vorlage);
		}
		return vorlagen;
	}

	/**
	 * Speichert die Nachrichten-Vorlage in der Datenbank ab
	 * 
	 * @param evaConnector
	 *            eine aktive Verbindung zu EVA
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public void save(EVAConnector evaConnector, String uci)
			throws RemoteException, MumpsExecuteException {
		// Daten in eine Globals-Datenstruktur einfüllen und diese dann in die
		// Datenbank schreiben
		Globals globals = new Globals("MESSVOR", new String[] { "ALL",
				getIdentifier() });
		// Nachricht hat evtl. keinen Platz in einem einzigen Global, muss
		// zerlegt werden
		String message = getNachricht().replace("\n", "\"_$C(10,13)_\"");
		// Text is split into chunks of 255 characters. A 600-character text goes to MSG (0..254),
		// MSG,1 (255..509) and MSG,2 (the last 90). Text of exactly 255 characters stays in MSG
		// alone.
		if (message.length() > 255) {
			globals.addGlobal(new String[] { "MSG" }).setValue(
					message.substring(0, 255));
			message = message.substring(255);
			int i = 1;
			while (message.length() > 255) {
				globals.addGlobal(new String[] { "MSG", String.valueOf(i++) })
						.setValue(message.substring(0, 255));
				message = message.substring(255);
			}
			globals.addGlobal(new String[] { "MSG", String.valueOf(i++) })
					.setValue(message);
		} else
			globals.addGlobal(new String[] { "MSG" }).setValue(message);
		// The old MSG subtree is killed before the write. Otherwise chunks left over from a longer
		// earlier text would still be appended on the next read.
		globals.addGlobal(new String[] { "RCPT" }).setValue(getEmpfaenger());
		// Zunächst die alte Nachricht aus der Datenbank löschen
		evaConnector.killGlobal(uci, "^MESSVOR", new String[] { "ALL",
				getIdentifier(), "MSG" });
		// Neue Vorlage speichern
		evaConnector.setGlobals(uci, globals);
	}

	/**
	 * Löscht diese Vorlage aus der Datenbank
	 * 
	 * @param evaConnector
	 *            eine aktive Verbindung zu EVA
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public void delete(EVAConnector evaConnector, String uci)
			throws RemoteException, MumpsExecuteException {
		// This removes the whole template node, message chunks and recipients alike.
		evaConnector.killGlobal(uci, "^MESSVOR",
				new String[] { "ALL", getIdentifier() });
	}
}
