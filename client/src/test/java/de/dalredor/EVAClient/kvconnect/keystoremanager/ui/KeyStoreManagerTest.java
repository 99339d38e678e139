/*
 * Tests the keystore entry model against real keystores that the JDK keytool writes into a
 * temporary folder. The tests list the entries, read a key's end of validity, import a key pair
 * from a second store and then delete it. After each import or delete, a fresh KeyStoreEntries is
 * built and setEntries is called again, so every count is read back from the file rather than from
 * the object that made the change.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.kvconnect.keystoremanager.data.KeyStoreEntries;
import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.CertificateExtension;
import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.KeyStoreState;

/** Keystore Manager: auflisten, Ablauf erkennen, importieren, löschen (Schlüssel mit keytool erzeugt). */
class KeyStoreManagerTest {

	/**
	 * Runs the keytool of the running JDK, so no keytool on the PATH is needed. inheritIO passes
	 * its output to the test console. Any exit code other than 0 fails the test before a keystore
	 * is read.
	 */
	private static void keytool(File store, String alias, int days) throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "geheim", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", String.valueOf(days)).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	void auflistenImportierenLoeschen(@TempDir File dir) throws Exception {
		File store = new File(dir, "kvc.p12");
		File other = new File(dir, "neu.p12");
		keytool(store, "dr.hausmann", 20);
		keytool(other, "dr.specht", 1000);

		// A wrong store password is reported as the INCORRECT state rather than as an exception.
		assertEquals(KeyStoreState.INCORRECT, new KeyStoreEntries(store, "falsch").setEntries());
		KeyStoreEntries entries = new KeyStoreEntries(store, "geheim");
		assertEquals(KeyStoreState.SUCCESS, entries.setEntries());
		// Each entry is a row of strings: index 1 holds the alias and index 3 the end of validity
		// as text, which toLocalDate turns back into a date.
		Vector<String> row = entries.getEntries().get(0);
		assertEquals("dr.hausmann", row.get(1));
		LocalDate validTo = KeyStoreManager.toLocalDate(row.get(3));
		// The key was made with 20 days of validity, so its end must fall strictly between 18 and
		// 22 days from today; the window absorbs day boundaries and time zones.
		assertTrue(validTo.isAfter(LocalDate.now().plusDays(18)) && validTo.isBefore(LocalDate.now().plusDays(22)));
		assertFalse(KeyStoreManager.isExpired(validTo));
		// A date of yesterday already counts as expired.
		assertTrue(KeyStoreManager.isExpired(LocalDate.now().minusDays(1)));

		// The second store is opened with the same password, and its key pair is taken over into
		// the first store.
		entries.importEntry("geheim", other.getPath(), CertificateExtension.KEYPAIR);
		entries = new KeyStoreEntries(store, "geheim");
		entries.setEntries();
		assertEquals(2, entries.getEntries().size());

		entries.deleteEntry("dr.specht");
		entries = new KeyStoreEntries(store, "geheim");
		entries.setEntries();
		assertEquals(1, entries.getEntries().size());
		assertEquals("dr.hausmann", entries.getEntries().get(0).get(1));
	}

	@Test
	void importBehaeltEintragMitEigenemSchluesselpasswort(@TempDir File dir) throws Exception {
		// In this store the key has its own key password that differs from the store password.
		// Listing must still succeed after a later import, and the original entry must still come
		// first.
		File store = new File(dir, "kvc.jks");
		File other = new File(dir, "neu.p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.getPath(),
				"-storetype", "JKS", "-storepass", "geheim", "-keypass", "anders", "-alias", "dr.hausmann", "-dname", "CN=dr.hausmann", "-keyalg", "RSA", "-keysize", "2048").inheritIO().start();
		assertEquals(0, p.waitFor());
		keytool(other, "dr.specht", 1000);

		KeyStoreEntries entries = new KeyStoreEntries(store, "geheim");
		assertEquals(KeyStoreState.SUCCESS, entries.setEntries());
		entries.importEntry("geheim", other.getPath(), CertificateExtension.KEYPAIR);
		entries = new KeyStoreEntries(store, "geheim");
		assertEquals(KeyStoreState.SUCCESS, entries.setEntries());
		assertEquals("dr.hausmann", entries.getEntries().get(0).get(1));
	}
}
