/*
 * Tests the client updater against an EVAServer started in-process, whose update folder is a temp
 * tree the test fills itself. Each test looks up EVAUPDATER on the server's registry port and puts
 * that RMI reference into the updater's private evaUpdater field by reflection. It then drives the
 * static checks and performUpdate directly. The first test applies the changed jar before the
 * version file. The second feeds a wrong checksum and expects the local file to survive. The
 * finally blocks call clean and stop the server even when an assertion fails.
 */
package de.dalredor.EVAClientUpdater;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.connection.IPAdressRMIClientSocketFactory;
import de.dalredor.EVAJavaCouplingInterface.EVAUpdaterServerInterface;
import de.dalredor.evaserver.EVAServer;

/**
 * The updater against the stand-in's EVAUPDATER: it downloads only the files whose MD5 differs and
 * writes evaclient.ver last, in the order of its main.
 */
class EVAClientUpdaterTest {

	@TempDir
	Path temp;

	@Test
	void downloadsOnlyTheChangedFileAndWritesTheVersionLast() throws Exception {
		// Served tree: evaclient_lib/a.jar, plus evaclient.jar and evaclient.ver one level up,
		// reached through ".." from the lib folder.
		Path served = Files.createDirectories(temp.resolve("update/evaclient_lib"));
		Files.writeString(served.resolve("a.jar"), "gleich");
		Files.writeString(served.resolve("../evaclient.jar"), "neue Version");
		Files.writeString(served.resolve("../evaclient.ver"), "2.1.0");
		// The local tree has a.jar with the same content, so the same MD5. Its evaclient.jar
		// differs and it has no evaclient.ver.
		Path local = Files.createDirectories(temp.resolve("local/evaclient_lib"));
		Files.writeString(local.resolve("a.jar"), "gleich");
		// An old fixed timestamp on a.jar, which the test reads back at the end to show the file
		// was not rewritten.
		Files.setLastModifiedTime(local.resolve("a.jar"), FileTime.fromMillis(1_000_000_000_000L));
		Files.writeString(local.resolve("../evaclient.jar"), "alte Version");
		String localDir = temp.resolve("local").toString();

		// Only this first port is used by the test, as the RMI registry port. The other two are
		// just handed to the server.
		int port = freePort();
		EVAServer server = EVAServer.start(temp.resolve("data"), port, freePort(), freePort(), temp.resolve("update"));
		// The updater is built with the local directory only. Its RMI reference is set by
		// reflection below.
		EVAClientUpdater updater = new EVAClientUpdater("127.0.0.1", localDir);
		try {
			// as connect() does, on the stand-in's registry port
			EVAUpdaterServerInterface evaUpdater = (EVAUpdaterServerInterface) LocateRegistry
					.getRegistry("127.0.0.1", port, new IPAdressRMIClientSocketFactory()).lookup("EVAUPDATER");
			Field field = EVAClientUpdater.class.getDeclaredField("evaUpdater");
			field.setAccessible(true);
			field.set(updater, evaUpdater);
			Logger logger = Logger.getLogger("test");
			// A served 2.1.0 against a local tree without evaclient.ver must be reported as
			// MajorUpdateAvailable.
			assertEquals(EVAClientUpdater.UpdateAvailability.MajorUpdateAvailable, EVAClientUpdater.isNewerVersionAvailable(logger, evaUpdater, localDir));

			// The map goes from relative file name to the served checksum. a.jar is absent because
			// its local checksum matches.
			HashMap<String, String> files = EVAClientUpdater.getUpdateableFileListWithoutEVAClientUpdater(false, evaUpdater, logger, localDir);
			assertEquals(Set.of("evaclient.jar", "evaclient.ver"), files.keySet());
			// evaclient.ver is moved into a map of its own and applied in a second performUpdate,
			// so the version file is written only after the jar.
			HashMap<String, String> version = new HashMap<>();
			version.put("evaclient.ver", files.remove("evaclient.ver"));
			updater.performUpdate(files);
			updater.performUpdate(version);
		} finally {
			updater.clean();
			server.stop();
		}
		// Afterwards the jar holds the served content, a.jar keeps its old timestamp, and the
		// version file holds 2.1.0.
		assertEquals("neue Version", Files.readString(local.resolve("../evaclient.jar")));
		assertEquals(1_000_000_000_000L, Files.getLastModifiedTime(local.resolve("a.jar")).toMillis());
		assertEquals("2.1.0", Files.readString(local.resolve("../evaclient.ver")));
	}

	@Test
	void aDownloadThatDoesNotMatchItsChecksumKeepsTheLocalFile() throws Exception {
		Files.createDirectories(temp.resolve("update"));
		// Only evaclient.jar is served here, at the top of the update folder.
		Files.writeString(temp.resolve("update/evaclient.jar"), "neue Version");
		Path local = Files.createDirectories(temp.resolve("local"));
		Files.writeString(local.resolve("evaclient.jar"), "alte Version");

		int port = freePort();
		EVAServer server = EVAServer.start(temp.resolve("data"), port, freePort(), freePort(), temp.resolve("update"));
		EVAClientUpdater updater = new EVAClientUpdater("127.0.0.1", local.toString());
		try {
			Field field = EVAClientUpdater.class.getDeclaredField("evaUpdater");
			field.setAccessible(true);
			field.set(updater, LocateRegistry.getRegistry("127.0.0.1", port, new IPAdressRMIClientSocketFactory()).lookup("EVAUPDATER"));
			// the server listed another MD5 than that of the file that arrived
			HashMap<String, String> files = new HashMap<>();
			files.put("evaclient.jar", "0123456789abcdef0123456789abcdef");
			// A checksum mismatch must end in UpdateFailedException, and the local jar must not be
			// replaced.
			assertThrows(UpdateFailedException.class, () -> updater.performUpdate(files));
		} finally {
			updater.clean();
			server.stop();
		}
		assertEquals("alte Version", Files.readString(local.resolve("evaclient.jar")));
	}
}
