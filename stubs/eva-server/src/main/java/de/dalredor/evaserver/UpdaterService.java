package de.dalredor.evaserver;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.stream.Stream;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import de.dalredor.EVAJavaCouplingInterface.EVAUpdaterServerInterface;

/**
 * Stand-in of the update service EVAUPDATER: offers the files of one folder.
 */
class UpdaterService implements EVAUpdaterServerInterface {

	private final Path folder;
	private final int exportPort;

	UpdaterService(Path folder, int exportPort) throws IOException {
		this.folder = Files.createDirectories(folder).toAbsolutePath().normalize();
		this.exportPort = exportPort;
	}

	private Path file(String name) throws IOException {
		Path file = folder.resolve(name).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			throw new FileNotFoundException(name);
		}
		return file;
	}

	@Override
	public String getEVAClientVersion(String fileName) throws IOException {
		return new String(Files.readAllBytes(file(fileName)), StandardCharsets.UTF_8).trim();
	}

	@Override
	public HashMap<String, String> getAvailableFiles() throws RemoteException {
		HashMap<String, String> files = new HashMap<>();
		try (Stream<Path> stream = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) stream.filter(Files::isRegularFile)::iterator) {
				StringBuilder md5 = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
					md5.append(String.format("%02x", b));
				}
				files.put(folder.relativize(file).toString().replace('\\', '/'), md5.toString());
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new RemoteException("Dateiliste nicht lesbar", e);
		}
		return files;
	}

	@Override
	public long getFileSize(String fileName) throws RemoteException, FileNotFoundException {
		try {
			return Files.size(file(fileName));
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public RemoteInputStream getFile(String fileName) throws IOException {
		SimpleRemoteInputStream stream = new SimpleRemoteInputStream(new BufferedInputStream(Files.newInputStream(file(fileName))));
		return (RemoteInputStream) UnicastRemoteObject.exportObject(stream, exportPort, null, EVAServer.LOOPBACK);
	}
}
