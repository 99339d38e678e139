/*
 * Maps short random client IDs to each client's callback, its listener name (the given name plus
 * the ID) and the EIO number that M returns at login. Commands run in the client's own M session,
 * which is created on demand and recreated when dead, or in one shared session when the ID is null
 * or unknown. With translation on, the umlaut pairs are swapped in the values, in the quoted
 * literals of the code and in the result. File calls accept only paths that normalize to inside
 * the data folder. Callbacks to clients run one at a time on a single daemon thread, and a client
 * whose callback throws RemoteException is logged out.
 */
package de.dalredor.evaserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Stand-in of the server's RMI service: a GT.M session per client, the server file area in the
 * data folder and the relay of EVADirect commands and messages to the logged-in clients.
 * All UCIs share one database.
 */
class EVADirectService implements EVADirectInterface {

	private static final Logger LOGGER = Logger.getLogger(EVADirectService.class.getName());

	/** the server keeps texts in the German 7-bit set: these pairs are swapped on the way */
	private static final String JAVA = "ÄÖÜäöüß§";
	private static final String EVA = "[\\]{|}~@";

	private static class ClientEntry {
		Client client;
		String name;
		int eio;
		MumpsSession session;
	}

	private final GtmEnvironment gtm;
	private final Map<String, ClientEntry> clients = new ConcurrentHashMap<>();
	private final ExecutorService relay = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "EVADirect-Relay");
		t.setDaemon(true);
		return t;
	});
	private MumpsSession shared;

	EVADirectService(GtmEnvironment gtm) {
		this.gtm = gtm;
	}

	/** swaps the umlaut pairs; the same in both directions */
	static String translate(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int i = JAVA.indexOf(c);
			int j = EVA.indexOf(c);
			sb.append(i >= 0 ? EVA.charAt(i) : j >= 0 ? JAVA.charAt(j) : c);
		}
		return sb.toString();
	}

	/** translates only the string literals of M code, so that M syntax (@, \, [, ]) stays */
	static String translateCode(String code) {
		StringBuilder sb = new StringBuilder(code.length());
		boolean literal = false;
		for (char c : code.toCharArray()) {
			if (c == '"') {
				literal = !literal;
				sb.append(c);
			} else {
				sb.append(literal ? translate(String.valueOf(c)) : c);
			}
		}
		return sb.toString();
	}

	private synchronized MumpsSession sharedSession() throws IOException {
		if (shared == null || !shared.isAlive()) {
			shared = new MumpsSession(gtm, this::sendCommandToListener);
		}
		return shared;
	}

	private MumpsSession session(String clientID) throws IOException {
		ClientEntry entry = clientID == null ? null : clients.get(clientID);
		if (entry == null) {
			return sharedSession();
		}
		synchronized (entry) {
			if (entry.session == null || !entry.session.isAlive()) {
				entry.session = new MumpsSession(gtm, this::sendCommandToListener);
			}
			return entry.session;
		}
	}

	/** loads the seed lines into the new database */
	void seed(Iterable<String> lines) throws IOException, MumpsExecuteException {
		for (String line : lines) {
			sharedSession().run(translateCode("S " + line));
		}
	}

	@Override
	public String login(Client client, String listenerName, String host) throws RemoteException {
		ClientEntry entry = new ClientEntry();
		String clientID = UUID.randomUUID().toString().substring(0, 8);
		entry.client = client;
		entry.name = listenerName + "." + clientID;
		try {
			entry.eio = Integer.parseInt(sharedSession().run("W +$$MYEIO^EVASRV(%EVAV(1))", host).trim());
		} catch (IOException | MumpsExecuteException | NumberFormatException e) {
			throw new RemoteException("Anmeldung fehlgeschlagen", e);
		}
		clients.put(clientID, entry);
		LOGGER.info("Client " + entry.name + " von " + host + " angemeldet (EIO " + entry.eio + ")");
		return clientID;
	}

	@Override
	public void logout(String clientID) {
		ClientEntry entry = clients.remove(clientID);
		if (entry != null && entry.session != null) {
			entry.session.close();
		}
	}

	void close() {
		for (String clientID : clients.keySet()) {
			ClientEntry entry = clients.get(clientID);
			try {
				entry.client.informAboutShutdown();
			} catch (RemoteException e) {
				// client gone
			}
			logout(clientID);
		}
		if (shared != null) {
			shared.close();
		}
		relay.shutdownNow();
	}

	@Override
	public String executeCommand(String clientID, String uci, String command) throws RemoteException, MumpsExecuteException {
		return executeCommand(clientID, uci, command, new String[0], true);
	}

	@Override
	public String executeCommandWithoutStringTranslation(String clientID, String uci, String command) throws RemoteException, MumpsExecuteException {
		return executeCommand(clientID, uci, command, new String[0], false);
	}

	@Override
	public String executeCommand(String clientID, String uci, String command, String[] values, boolean translation)
			throws RemoteException, MumpsExecuteException {
		try {
			if (!translation) {
				return session(clientID).run(command, values);
			}
			String[] translated = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				translated[i] = translate(values[i]);
			}
			return translate(session(clientID).run(translateCode(command), translated));
		} catch (IOException e) {
			throw new RemoteException("M-Prozess nicht verfügbar", e);
		}
	}

	@Override
	public String getServerHostname() throws RemoteException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	private String area(String name) throws RemoteException {
		try {
			return Files.createDirectories(gtm.getDataDir().resolve(name)).toString();
		} catch (IOException e) {
			throw new RemoteException("Ordner " + name + " fehlt", e);
		}
	}

	@Override
	public String getPathToEvaextOnServer() throws RemoteException {
		// the server's archive keeps a folder for documents on their way in
		area("evaext/ARCHIV/TMP");
		// KIM and KV-Connect keep their mails under evaext/<^PRM("KVCONNECT","BASE")> (seeded KVCONNECT)
		area("evaext/KVCONNECT");
		// the KIM signature check hands its documents to the Konnektor through evaext/TEMP/curl
		area("evaext/TEMP/curl");
		return area("evaext");
	}

	@Override
	public String getPathToEvaintOnServer() throws RemoteException {
		return area("evaint");
	}

	@Override
	public String getPathToEvaarcOnServer() throws RemoteException {
		return area("evaarc");
	}

	/** a path inside the data folder; others are refused */
	private Path file(String path) throws IOException {
		Path file = Paths.get(path).toAbsolutePath().normalize();
		if (!file.startsWith(gtm.getDataDir())) {
			throw new IOException("Pfad außerhalb des Serverbereichs: " + path);
		}
		return file;
	}

	@Override
	public void putSmallFileToServer(String path, byte[] data, boolean overwrite) throws IOException {
		Path file = file(path);
		if (Files.exists(file) && !overwrite) {
			throw new IOException("Datei existiert bereits: " + path);
		}
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}

	@Override
	public byte[] getSmallFileFromServer(String path) throws IOException {
		Path file = file(path);
		if (!Files.isRegularFile(file)) {
			throw new FileNotFoundException(path);
		}
		return Files.readAllBytes(file);
	}

	@Override
	public boolean existsFileOnServer(String path) throws RemoteException {
		try {
			return Files.exists(file(path));
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public long getFileLastModifiedOnServer(String path) throws IOException {
		Path file = file(path);
		return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
	}

	@Override
	public boolean deleteFileOnServer(String path) throws IOException {
		return Files.deleteIfExists(file(path));
	}

	@Override
	public void sendCommandToListener(String listenerPattern, String command) {
		Pattern pattern;
		try {
			pattern = Pattern.compile(listenerPattern);
		} catch (PatternSyntaxException e) {
			pattern = Pattern.compile(Pattern.quote(listenerPattern));
		}
		for (Map.Entry<String, ClientEntry> entry : clients.entrySet()) {
			if (pattern.matcher(entry.getValue().name).matches()) {
				relay(entry.getKey(), entry.getValue(), c -> c.sendCommand(command));
			}
		}
	}

	@Override
	public void sendMessage(String uci, int recipient, String message, boolean urgent, int sender) throws RemoteException, MumpsExecuteException {
		executeCommand(null, uci, "D MESS^EVASRV(" + recipient + "," + sender + ",%EVAV(1)," + (urgent ? 1 : 0) + ")",
				new String[] { message }, true);
		for (Map.Entry<String, ClientEntry> entry : clients.entrySet()) {
			if (entry.getValue().eio == recipient) {
				relay(entry.getKey(), entry.getValue(), c -> c.showMessage(message));
			}
		}
	}

	private interface Call {
		void call(Client client) throws RemoteException;
	}

	/** calls the client in the background; a client that can't be reached is logged out */
	private void relay(String clientID, ClientEntry entry, Call call) {
		relay.execute(() -> {
			try {
				call.call(entry.client);
			} catch (RemoteException e) {
				LOGGER.log(Level.INFO, "Client " + entry.name + " nicht erreichbar, abgemeldet", e);
				logout(clientID);
			}
		});
	}
}
