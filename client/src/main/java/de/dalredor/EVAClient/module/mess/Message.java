package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eine Nachricht eines Arbeitsplatzes (EIO). Ungelesene Nachrichten stehen in
 * ^MESS(eio,$H,...), gelesene (archivierte) in ^MESSARCH(eio,$H,...), gesendete in
 * ^MESSSENT(eio,$H,...). Knoten: "ABSENDER", "EMPFAENGER", "JOB" (Name des Hintergrundjobs
 * einer Systemnachricht), "NACHRICHT" und deren Fortsetzungen "NACHRICHT",1..n.
 */
public class Message {

	private final String uci;
	private String global;
	private final String eio;
	private final String horolog;
	private String absender;
	private String empfaenger;
	private String backgroundJobName;
	private String nachricht = "";
	private boolean read;

	private Message(String uci, String global, String eio, String horolog) {
		this.uci = uci;
		this.global = global;
		this.eio = eio;
		this.horolog = horolog;
		this.read = !"^MESS".equals(global);
	}

	/**
	 * Liest die Nachrichten des Arbeitsplatzes aus der UCI und den in ^PRM("MESS","UCI")
	 * genannten weiteren UCIs, die neueste zuerst.
	 * 
	 * @param onlyUnread nur die ungelesenen Nachrichten
	 */
	public static List<Message> getAllMessages(EVAConnector connector, Logger logger, String uci, String eio,
			boolean onlyUnread) throws RemoteException, MumpsExecuteException {
		List<Message> messages = new ArrayList<Message>();
		for (String myUci : getUcis(connector, uci)) {
			messages.addAll(read(connector, myUci, "^MESS", eio));
			if (!onlyUnread)
				messages.addAll(read(connector, myUci, "^MESSARCH", eio));
		}
		messages.sort((a, b) -> compareHorolog(b.horolog, a.horolog));
		logger.log(Level.FINE, "MESS: {0} Nachrichten für Arbeitsplatz " + eio, messages.size());
		return messages;
	}

	/**
	 * Liest die vom Arbeitsplatz gesendeten Nachrichten, die neueste zuerst.
	 */
	public static List<Message> getAllSentMessages(EVAConnector connector, Logger logger, String uci, String eio)
			throws RemoteException, MumpsExecuteException {
		List<Message> messages = read(connector, uci, "^MESSSENT", eio);
		messages.sort((a, b) -> compareHorolog(b.horolog, a.horolog));
		logger.log(Level.FINE, "MESS: {0} gesendete Nachrichten für Arbeitsplatz " + eio, messages.size());
		return messages;
	}

	private static List<String> getUcis(EVAConnector connector, String uci)
			throws RemoteException, MumpsExecuteException {
		List<String> ucis = new ArrayList<String>();
		ucis.add(uci);
		for (String myUci : connector.executeCommand(uci, "w $G(^PRM(\"MESS\",\"UCI\"))").split(",")) {
			if (!myUci.trim().isEmpty() && !ucis.contains(myUci.trim()))
				ucis.add(myUci.trim());
		}
		return ucis;
	}

	private static List<Message> read(EVAConnector connector, String uci, String global, String eio)
			throws RemoteException, MumpsExecuteException {
		List<Message> messages = new ArrayList<Message>();
		Globals globals = connector.getGlobals(uci, global, 3, eio);
		for (Map.Entry<String, GlobalMap> e : globals.getGlobalMap().getGlobalMap().entrySet()) {
			Message message = new Message(uci, global, eio, e.getKey());
			message.absender = globals.getValueFromSubindizes(e.getKey(), "ABSENDER");
			message.empfaenger = globals.getValueFromSubindizes(e.getKey(), "EMPFAENGER");
			message.backgroundJobName = globals.getValueFromSubindizes(e.getKey(), "JOB");
			StringBuilder text = new StringBuilder();
			String teil = globals.getValueFromSubindizes(e.getKey(), "NACHRICHT");
			for (int i = 1; teil != null; i++) {
				text.append(teil);
				teil = globals.getValueFromSubindizes(e.getKey(), "NACHRICHT", String.valueOf(i));
			}
			// Zeilenwechsel werden als $C(10,13) gespeichert
			message.nachricht = text.toString().replace("\n\r", "\n");
			messages.add(message);
		}
		return messages;
	}

	private static int compareHorolog(String a, String b) {
		String[] x = a.split(",");
		String[] y = b.split(",");
		try {
			int c = Long.compare(Long.parseLong(x[0]), Long.parseLong(y[0]));
			if (c != 0 || x.length < 2 || y.length < 2)
				return c;
			return Long.compare(Long.parseLong(x[1]), Long.parseLong(y[1]));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/**
	 * Wandelt einen Empfängerstring ("300-302, 305" oder "*") in Arbeitsplatznummern um.
	 * Bereiche und "*" werden auf die angezeigten Arbeitsplätze beschränkt, einzelne Nummern
	 * bleiben, wie sie sind; Text, der keine Nummer ist, wird übergangen.
	 * 
	 * @param angezeigteArbeitsplaetze die angezeigten Arbeitsplätze oder <code>null</code>, wenn
	 *            Bereiche nicht beschränkt werden und "*" nicht aufgelöst werden kann
	 */
	public static List<Integer> getRecipients(String recipientString, List<Integer> angezeigteArbeitsplaetze) {
		List<Integer> recipients = new LinkedList<Integer>();
		if (recipientString == null)
			return recipients;
		for (String recipient : recipientString.split(",")) {
			recipient = recipient.trim();
			try {
				if (recipient.equals("*") && angezeigteArbeitsplaetze != null) {
					for (Integer i : angezeigteArbeitsplaetze)
						if (!recipients.contains(i))
							recipients.add(i);
				} else if (recipient.contains("-") && recipient.split("-").length == 2) {
					int von = Integer.parseInt(recipient.split("-")[0].trim());
					int bis = Integer.parseInt(recipient.split("-")[1].trim());
					for (int i = von; i <= bis; i++)
						if ((angezeigteArbeitsplaetze == null || angezeigteArbeitsplaetze.contains(i))
								&& !recipients.contains(i))
							recipients.add(i);
				} else {
					int i = Integer.parseInt(recipient);
					if (!recipients.contains(i))
						recipients.add(i);
				}
			} catch (NumberFormatException e) {
			}
		}
		return recipients;
	}

	public static List<Integer> getRecipients(String recipientString) {
		return getRecipients(recipientString, null);
	}

	/**
	 * Markiert die Nachricht als gelesen, indem sie nach ^MESSARCH verschoben wird.
	 */
	public void archive(EVAConnector connector) throws RemoteException, MumpsExecuteException {
		if (read)
			return;
		connector.executeCommand(uci, "M ^MESSARCH(" + eio + ",\"" + horolog + "\")=^MESS(" + eio + ",\""
				+ horolog + "\") K ^MESS(" + eio + ",\"" + horolog + "\")");
		global = "^MESSARCH";
		read = true;
	}

	/**
	 * Löscht die Nachricht endgültig.
	 */
	public void delete(EVAConnector connector) throws RemoteException, MumpsExecuteException {
		connector.killGlobal(uci, global, eio, horolog);
	}

	public String getAbsender() {
		return absender;
	}

	public String getEmpfaenger() {
		return empfaenger;
	}

	public String getHorolog() {
		return horolog;
	}

	public String getNachricht() {
		return nachricht;
	}

	public boolean isRead() {
		return read;
	}

	public String getBackgroundJobName() {
		return backgroundJobName;
	}
}
