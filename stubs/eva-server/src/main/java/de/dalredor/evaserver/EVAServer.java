package de.dalredor.evaserver;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;

/**
 * Stand-in of the practice's EVA server (a MUMPS host with the vendor's routines, which can't be
 * had): RMI registry with EVADIRECT (M code in GT.M, files, EVADirect relay) and EVAUPDATER, and a
 * telnet endpoint with a GT.M direct-mode session. Listens on 127.0.0.1 only.
 *
 * Arguments: [--data DIR] [--port 21000] [--object-port 21001] [--telnet-port 2323] [--update-dir DIR]
 */
public class EVAServer {

	private static final Logger LOGGER = Logger.getLogger(EVAServer.class.getName());

	/** server sockets on 127.0.0.1 only */
	static final RMIServerSocketFactory LOOPBACK = new LoopbackSocketFactory();

	private static class LoopbackSocketFactory implements RMIServerSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LoopbackSocketFactory;
		}

		@Override
		public int hashCode() {
			return 1;
		}
	}

	private final Registry registry;
	private final EVADirectService direct;
	private final UpdaterService updater;
	private final TerminalServer terminal;

	private EVAServer(Path dataDir, int port, int objectPort, int telnetPort, Path updateDir) throws Exception {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		GtmEnvironment gtm = new GtmEnvironment(dataDir);
		boolean created = gtm.createDatabase();
		direct = new EVADirectService(gtm);
		if (created) {
			direct.seed(GtmEnvironment.seedLines());
			LOGGER.info("Datenbank in " + gtm.getDataDir() + " angelegt und mit den Beispieldaten gefüllt");
		}
		updater = new UpdaterService(updateDir != null ? updateDir : gtm.getDataDir().resolve("update"), objectPort);
		registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
		registry.rebind(EVADirectInterface.NAME, UnicastRemoteObject.exportObject(direct, objectPort, null, LOOPBACK));
		registry.rebind("EVAUPDATER", UnicastRemoteObject.exportObject(updater, objectPort, null, LOOPBACK));
		terminal = new TerminalServer(gtm, telnetPort);
		Thread t = new Thread(terminal, "Terminal");
		t.setDaemon(true);
		t.start();
		LOGGER.info("EVA-Server-Stand-in auf 127.0.0.1: RMI " + port + "/" + objectPort + ", Telnet " + telnetPort);
	}

	/** starts the stand-in; the database is made in dataDir at the first start */
	public static EVAServer start(Path dataDir, int port, int objectPort, int telnetPort, Path updateDir) throws Exception {
		return new EVAServer(dataDir, port, objectPort, telnetPort, updateDir);
	}

	public void stop() {
		direct.close();
		try {
			terminal.close();
		} catch (IOException e) {
			// already closed
		}
		for (Object o : new Object[] { direct, updater, registry }) {
			try {
				UnicastRemoteObject.unexportObject((java.rmi.Remote) o, true);
			} catch (NoSuchObjectException e) {
				// not exported
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Path dataDir = null;
		Path updateDir = null;
		int port = 21000;
		int objectPort = 21001;
		int telnetPort = 2323;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--data" -> dataDir = Paths.get(args[i + 1]);
			case "--update-dir" -> updateDir = Paths.get(args[i + 1]);
			case "--port" -> port = Integer.parseInt(args[i + 1]);
			case "--object-port" -> objectPort = Integer.parseInt(args[i + 1]);
			case "--telnet-port" -> telnetPort = Integer.parseInt(args[i + 1]);
			default -> throw new IllegalArgumentException("Unbekannte Option " + args[i]);
			}
		}
		if (dataDir == null) {
			dataDir = defaultDataDir();
		}
		EVAServer server = start(dataDir, port, objectPort, telnetPort, updateDir);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}

	/** "eva-data" beside the jar (or the class folder) */
	private static Path defaultDataDir() throws URISyntaxException {
		Path code = Paths.get(EVAServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return code.getParent().resolve("eva-data");
	}
}
