/*
 * Connects the client to the server's EVADirectInterface over RMI and runs all server work through
 * it. connect looks up the registry, exports a callback object bound to the local address that
 * reaches the server, and logs in to get the clientID that every later call passes along. Most
 * methods build M code in which user values are passed as %EVAV(n) arguments instead of being
 * pasted into the code; getGlobals then parses a length-prefixed reply into Globals. Callbacks
 * from the server are passed on to the registered EVADirectListener instances. Until connect
 * succeeds, any call that goes through direct() throws RemoteException.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

/**
 * Verbindung des Clients zum Server über RMI ({@link EVADirectInterface}): M-Code in der eigenen
 * Sitzung, Zugriff auf Globalen, Dateien im Serverbereich und EVADirect-Befehle.
 * Der Server wird als "host" oder "host:port" angegeben (Registry-Port sonst {@link #DEFAULT_PORT}).
 */
public class EVAConnector implements EVADirectListener {

	public static final int DEFAULT_PORT = 21000;

	private final Logger logger;
	/**
	 * A copy-on-write list, so listeners can register or unregister while a server callback is
	 * iterating over them.
	 */
	private final List<EVADirectListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Set only as the last step of a successful connect and reset to null by disconnect; direct()
	 * uses it as the "connected" flag.
	 */
	private EVADirectInterface evaDirect;
	private EVADirectInterface.Client client;
	private String clientID;
	private String serverHostname;

	public EVAConnector(Logger logger) {
		this.logger = logger;
	}

	public void connect(String host) throws RemoteException {
		String server = host;
		int port = DEFAULT_PORT;
		// Only a colon after position 0 separates a port; "srv:21001" gives server "srv" and port
		// 21001, while "srv" keeps DEFAULT_PORT. A non-numeric port throws NumberFormatException
		// before any connection is attempted.
		if (host.lastIndexOf(':') > 0) {
			server = host.substring(0, host.lastIndexOf(':'));
			port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
		}
		try {
			// An existing session is closed first, so reconnecting never leaves an old login or an
			// old exported callback object behind.
			disconnect();
			// Rückrufe des Servers nur über die Adresse annehmen, über die er erreicht wird
			InetAddress localAddress;
			// This socket is opened only to learn which local interface reaches the server, and it
			// is closed again at once.
			try (Socket socket = new Socket(server, port)) {
				localAddress = socket.getLocalAddress();
			}
			// An explicitly configured RMI hostname is kept; otherwise stubs advertise the address
			// found above, which the server can reach.
			if (System.getProperty("java.rmi.server.hostname") == null) {
				System.setProperty("java.rmi.server.hostname", localAddress.getHostAddress());
			}
			EVADirectInterface direct = (EVADirectInterface) LocateRegistry.getRegistry(server, port).lookup(EVADirectInterface.NAME);
			client = new EVADirectInterface.Client() {
				@Override
				public void sendCommand(String command) {
					EVAConnector.this.sendCommand(command);
				}

				@Override
				public void showMessage(String message) {
					EVAConnector.this.showMessage(message);
				}

				@Override
				public void informAboutShutdown() {
					EVAConnector.this.informAboutShutdown();
				}
			};
			// Port 0 lets RMI choose a free port, and the factory binds the callback listener to
			// localAddress with a backlog of 50, so it listens only on that interface.
			EVADirectInterface.Client stub = (EVADirectInterface.Client) UnicastRemoteObject.exportObject(client, 0, null,
					p -> new ServerSocket(p, 50, localAddress));
			clientID = direct.login(stub, "EVAClient", InetAddress.getLocalHost().getHostName());
			serverHostname = direct.getServerHostname();
			evaDirect = direct;
			logger.log(Level.INFO, "Verbunden mit " + host + " (Client " + clientID + ")");
		} catch (NotBoundException | java.io.IOException e) {
			disconnect();
			throw new RemoteException("Keine Verbindung zum Server " + host, e);
		}
	}

	public void disconnect() {
		try {
			if (evaDirect != null) {
				evaDirect.logout(clientID);
			}
		} catch (RemoteException e) {
			logger.log(Level.WARNING, "Abmelden vom Server fehlgeschlagen", e);
		}
		evaDirect = null;
		if (client != null) {
			try {
				// force=true unexports even while a server callback is still running.
				UnicastRemoteObject.unexportObject(client, true);
			} catch (java.rmi.NoSuchObjectException e) {
				// schon abgemeldet
			}
			client = null;
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public String getClientID() {
		return clientID;
	}

	/** die Server-Schnittstelle, null ohne Verbindung */
	public EVADirectInterface getEVADirect() {
		return evaDirect;
	}

	private EVADirectInterface direct() throws RemoteException {
		if (evaDirect == null) {
			throw new RemoteException("Keine Verbindung zum Server");
		}
		return evaDirect;
	}

	public String executeCommand(String uci, String command) throws RemoteException, MumpsExecuteException {
		return direct().executeCommand(clientID, uci, command);
	}

	public String executeCommandWithoutStringTranslation(String uci, String command) throws RemoteException, MumpsExecuteException {
		return direct().executeCommandWithoutStringTranslation(clientID, uci, command);
	}

	/**
	 * The values become %EVAV(1), %EVAV(2), ... on the server; translation chooses whether the
	 * server converts the strings.
	 */
	private String execute(String uci, String command, boolean translation, String... values) throws RemoteException, MumpsExecuteException {
		return direct().executeCommand(clientID, uci, command, values, translation);
	}

	/** M-Referenz ^NAME(%EVAV(first),...) auf die Subskripte, die ab values[first-1] stehen */
	private static String reference(String name, int first, int count) {
		// For example reference("PRM", 1, 3) gives ^PRM(%EVAV(1),%EVAV(2),%EVAV(3)); with count 0
		// only ^PRM is returned, without parentheses.
		StringBuilder sb = new StringBuilder(name.startsWith("^") ? name : "^" + name);
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "(" : ",").append("%EVAV(").append(first + i).append(')');
		}
		return count > 0 ? sb.append(')').toString() : sb.toString();
	}

	private static String[] concat(String[] a, String... b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** Wert zur Referenz, deren Anführungszeichen verdoppelt sind (^PRM(""A"",1)); "" wenn nicht gesetzt.
	 *  Ein Wert von 255 Zeichen wird mit seinen Fortsetzungen in den Unterknoten 1, 2, ... zurückgegeben. */
	public String getValue(String uci, String reference, boolean translation) throws RemoteException, MumpsExecuteException {
		return execute(uci, "W $$GETVAL^UTIL1(\"" + reference + "\")", translation);
	}

	public void setValue(String uci, String reference, String value, boolean translation) throws RemoteException, MumpsExecuteException {
		execute(uci, "S @\"" + reference + "\"=%EVAV(1)", translation, value);
	}

	/** setzt den Basisknoten der Globals auf value */
	public void setValue(String uci, Globals globals, String value, boolean translation) throws RemoteException, MumpsExecuteException {
		// The subscripts start at %EVAV(2) because %EVAV(1) holds the value; concat builds the
		// argument array in that same order.
		execute(uci, "S " + reference(globals.getName(), 2, globals.getIndizes().length) + "=%EVAV(1)", translation,
				concat(new String[] { value }, globals.getIndizes()));
	}

	/** Knoten unter ^name(subs) bis depth Ebenen tiefer, die Basis eingeschlossen */
	public Globals getGlobals(String uci, String name, int depth, String... subs) throws RemoteException, MumpsExecuteException {
		// The reply lists one entry per node, each with its subscripts and value as
		// length-prefixed texts, so commas or semicolons inside a value cannot break the parsing.
		String out = execute(uci, "D GET^EVASRV($NA(" + reference(name, 1, subs.length) + ")," + depth + ")", true, subs);
		Globals globals = new Globals(name.startsWith("^") ? name.substring(1) : name, subs);
		// je Knoten: Anzahl der Subskripte, dann Länge,Text je Subskript und für den Wert, Ende ";"
		int pos = 0;
		while (pos < out.length()) {
			int comma = out.indexOf(',', pos);
			// The count covers the subscripts below the base, so each node has count+1 texts, and
			// the last one is the value.
			int count = Integer.parseInt(out.substring(pos, comma));
			pos = comma + 1;
			String[] parts = new String[count + 1];
			for (int i = 0; i <= count; i++) {
				comma = out.indexOf(',', pos);
				int length = Integer.parseInt(out.substring(pos, comma));
				parts[i] = out.substring(comma + 1, comma + 1 + length);
				// Skips the separator that follows the text; for "1,3,ABC,2,hi;" the first pass
				// reads ABC, the second reads hi and stops on ';', giving one node with subscript
				// ABC and value hi.
				pos = comma + 2 + length;
			}
			// Only the first count texts are subscripts, so the value is not taken as an extra
			// subscript.
			Global global = new Global(Arrays.copyOf(parts, count));
			global.setValue(parts[count]);
			globals.addGlobal(global);
		}
		return globals;
	}

	/** schreibt alle Knoten unter die Basis der Globals; ein Knoten ohne Wert (null) wird gelöscht */
	public void setGlobals(String uci, Globals globals) throws RemoteException, MumpsExecuteException {
		for (Global global : globals.getGlobals()) {
			// Node subscripts are relative to the base, so the base subscripts come first in the
			// full reference.
			String[] subs = concat(globals.getIndizes(), global.getIndizes());
			if (global.getValue() == null) {
				// ZK deletes only the node's own value, so its subnodes stay in place.
				execute(uci, "ZK " + reference(globals.getName(), 1, subs.length), true, subs);
				continue;
			}
			execute(uci, "S " + reference(globals.getName(), 2, subs.length) + "=%EVAV(1)", true,
					concat(new String[] { global.getValue() }, subs));
		}
	}

	/** löscht ^NAME(subs) mit allen Unterknoten; name mit ^ */
	public void killGlobal(String uci, String name, String... subs) throws RemoteException, MumpsExecuteException {
		execute(uci, "K " + reference(name, 1, subs.length), true, subs);
	}

	/** M ziel=quelle; beide als M-Referenz (^PRM("A",1)) */
	public void mergeGlobal(String uci, String to, String from) throws RemoteException, MumpsExecuteException {
		executeCommand(uci, "M " + to + "=" + from);
	}

	/** hat der Knoten (M-Referenz) einen Wert */
	public boolean existsNode(String uci, String reference) throws RemoteException, MumpsExecuteException {
		// $D yields 0, 1, 10 or 11; #2 is 1 when the node has a value, for example 11#2=1 and
		// 10#2=0.
		return "1".equals(executeCommand(uci, "W $D(" + reference + ")#2"));
	}

	/** hat der Knoten (M-Referenz) Unterknoten */
	public boolean existsSubnode(String uci, String reference) throws RemoteException, MumpsExecuteException {
		// \10 is 1 when the node has subnodes, for example 11\10=1 and 1\10=0.
		return "1".equals(executeCommand(uci, "W $D(" + reference + ")\\10"));
	}

	public boolean existSubnodes(String uci, String name, String[] subs) throws RemoteException, MumpsExecuteException {
		return "1".equals(execute(uci, "W $D(" + reference(name, 1, subs.length) + ")\\10", true, subs));
	}

	/** entschlüsseltes Passwort zur Referenz mit verdoppelten Anführungszeichen */
	public String getPassword(String uci, String reference) throws RemoteException, MumpsExecuteException {
		// Runs without string translation, so the decoded password reaches the client unchanged.
		return execute(uci, "W $$PASSDEC^UTIL1($G(@\"" + reference + "\"))", false);
	}

	public void setPassword(String uci, String reference, char[] password) throws RemoteException, MumpsExecuteException {
		execute(uci, "S @\"" + reference + "\"=$$PASSENC^UTIL1(%EVAV(1))", false, new String(password));
	}

	/** Uhrzeit des Servers ($H) */
	public Date getServerTime() throws RemoteException, MumpsExecuteException {
		String[] horolog = executeCommand(null, "W $H").split(",");
		// The $H day count is shifted by the fixed offset of 47117 days to a java.time epoch day,
		// and the seconds are added in local time; "47117,3600" gives epoch day 0 at one hour
		// after midnight.
		return Date.from(java.time.LocalDate.ofEpochDay(Long.parseLong(horolog[0]) - 47117).atStartOfDay()
				.plusSeconds(Long.parseLong(horolog[1])).atZone(java.time.ZoneId.systemDefault()).toInstant());
	}

	/** $H des Servers ("Tage,Sekunden") */
	public String getHorolog(String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "W $H");
	}

	/** Rechnername des Servers, beim Verbinden erfragt */
	public String getServerHostname() {
		return serverHostname;
	}

	/** Arbeitsplatznummer dieses Clients; ohne Angaben die des eigenen Rechners */
	public int getMyEIO(String uci, String hostname) throws RemoteException, MumpsExecuteException {
		String host = hostname;
		if (host == null) {
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (java.net.UnknownHostException e) {
				host = "localhost";
			}
		}
		// The hostname is sent as a value, not pasted into the code; without a UCI the "EVA" UCI
		// is used. A reply that is not a number throws NumberFormatException.
		return Integer.parseInt(execute(uci == null ? "EVA" : uci, "W $$MYEIO^EVASRV(%EVAV(1))", false, host).trim());
	}

	public String getKUBEZ(String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "N KUBEZ D ^KUBEZ W KUBEZ").trim();
	}

	public String getVersionOnline(String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "W $$CALL^VERSIO()").trim();
	}

	public List<String> getUciList(String uci) throws RemoteException, MumpsExecuteException {
		List<String> list = new ArrayList<>();
		// The server writes each UCI followed by a comma; the empty piece after the trailing comma
		// is dropped below.
		for (String u : executeCommand(uci, "N U S U=\"\" F  S U=$O(^PRM(\"UCI\",U)) Q:U=\"\"  W U,\",\"").split(",")) {
			if (!u.isEmpty()) {
				list.add(u);
			}
		}
		return list;
	}

	/** Arbeitsplätze (EIO -> Name) aus ^PRM("DEVVT") */
	public TreeMap<Integer, String> getArbeitsplaetze(String uci) throws RemoteException, MumpsExecuteException {
		TreeMap<Integer, String> map = new TreeMap<>();
		Globals globals = getGlobals(uci, "PRM", 2, "DEVVT");
		for (Global global : globals.getGlobals()) {
			String[] indizes = global.getIndizes();
			// Only (EIO,"NAME") nodes with a numeric EIO are kept; other nodes under DEVVT are
			// ignored.
			if (indizes.length == 2 && indizes[1].equals("NAME") && indizes[0].matches("[0-9]+")) {
				map.put(Integer.valueOf(indizes[0]), global.getValue());
			}
		}
		return map;
	}

	/** Pfad von evaext, wie ihn der Arbeitsplatz sieht (^PRM("EVAEXT",eio)), sonst der des Servers */
	public String getMyEvaext(String uci, int eio) throws RemoteException, MumpsExecuteException {
		// Read without string translation, so the path stays exactly as stored.
		String path = executeCommandWithoutStringTranslation(uci, "W $G(^PRM(\"EVAEXT\"," + eio + "))");
		return path.isEmpty() ? getPathToEvaextOnServer() : path;
	}

	public EVAPatient getEVAPatient(String uci, long patientID) throws PatientNotExistentException {
		String exists;
		try {
			// A ^SD node with subscript patientID.01 that has a value counts as proof that the
			// patient exists; read errors are also reported as PatientNotExistentException, with
			// the cause attached.
			exists = executeCommand(uci, "W $D(^SD(" + patientID + ".01))#2");
		} catch (RemoteException | MumpsExecuteException e) {
			PatientNotExistentException ex = new PatientNotExistentException("Patient " + patientID + " nicht lesbar: " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
		if (!"1".equals(exists)) {
			throw new PatientNotExistentException("Patient " + patientID + " existiert nicht");
		}
		return new EVAPatient(this, uci, patientID);
	}

	public EVAUeberweisenderArzt getEVAUeberweisenderArzt(String uci, long id) {
		return new EVAUeberweisenderArzt(this, uci, id);
	}

	/** Patientennummern zu "Name Vorname [TT.MM.JJJJ]" */
	public List<String> searchPatient(String uci, String searchString, int mode) throws RemoteException, MumpsExecuteException {
		List<String> list = new ArrayList<>();
		for (String id : execute(uci, "W $$SUCHE^EVASRV(%EVAV(1)," + mode + ")", true, searchString).split(",")) {
			if (!id.isEmpty()) {
				list.add(id);
			}
		}
		return list;
	}

	/** Eintrag in die Textgruppe tg der Kartei des Patienten */
	public void addTGEntry(String uci, long patientID, String tg, Date date, String text, String dokuKuerzel) throws RemoteException, MumpsExecuteException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Local midnight-based days come from UTC millis plus the zone and DST offsets, divided by
		// a day in ms and shifted by the same 47117 as getServerTime; seconds count from local
		// midnight. Millis 0 in UTC gives day 47117.
		long days = Math.floorDiv(date.getTime() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET), 86400000L) + 47117;
		int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
		execute(uci, "D ADDTG^EVASRV(" + patientID + ",%EVAV(1),\"" + days + "," + seconds + "\",%EVAV(2),%EVAV(3))", true,
				tg, text, dokuKuerzel == null ? "" : dokuKuerzel);
	}

	/** Wert für die Terminalsitzung randomID, den das Terminal auf Anforderung ausführt oder liest */
	public void setXBJ(String uci, String randomID, String type, String value) throws RemoteException, MumpsExecuteException {
		execute(uci, "S ^P(%EVAV(1),\"XBJ\",%EVAV(2))=%EVAV(3)", true, randomID, type, value);
	}

	public String getPathToEvaextOnServer() throws RemoteException {
		return direct().getPathToEvaextOnServer();
	}

	public String getPathToEvaintOnServer() throws RemoteException {
		return direct().getPathToEvaintOnServer();
	}

	public void putSmallFileToServer(String path, byte[] data, boolean overwrite) throws java.io.IOException {
		direct().putSmallFileToServer(path, data, overwrite);
	}

	public byte[] getSmallFileFromServer(String path) throws java.io.IOException {
		return direct().getSmallFileFromServer(path);
	}

	public boolean existsFileOnServer(String path) throws RemoteException {
		return direct().existsFileOnServer(path);
	}

	public long getFileLastModifiedOnServer(String path) throws java.io.IOException {
		return direct().getFileLastModifiedOnServer(path);
	}

	public boolean deleteFileOnServer(String path) throws java.io.IOException {
		return direct().deleteFileOnServer(path);
	}

	public void sendCommandToListener(String listenerPattern, String command) throws RemoteException {
		direct().sendCommandToListener(listenerPattern, command);
	}

	/** Nachricht (Anführungszeichen verdoppelt) an den Arbeitsplatz recipient */
	public void sendMessage(String uci, int recipient, String message, boolean urgent, int sender) throws RemoteException, MumpsExecuteException {
		// Doubled quotes are turned back into single ones before sending; for example a""b becomes
		// a"b.
		direct().sendMessage(uci, recipient, message.replace("\"\"", "\""), urgent, sender);
	}

	/** Listener, an die die EVADirect-Befehle und -Nachrichten dieses Clients gehen */
	public void registerEVADirectListener(EVADirectListener listener) {
		listeners.add(listener);
	}

	public void unregisterEVADirectListener(EVADirectListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void sendCommand(String command) {
		for (EVADirectListener listener : listeners) {
			try {
				// Each listener is called in its own try block, so a RuntimeException in one is
				// logged and the others still get the command.
				listener.sendCommand(command);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Fehler beim Befehl " + command, e);
			}
		}
	}

	@Override
	public void showMessage(String message) {
		// Unlike sendCommand, an exception from one listener here ends the loop and reaches the
		// RMI caller.
		for (EVADirectListener listener : listeners) {
			listener.showMessage(message);
		}
	}

	@Override
	public void informAboutShutdown() {
		for (EVADirectListener listener : listeners) {
			listener.informAboutShutdown();
		}
	}
}
