/*
 * Computes a file's MD5 digest as lowercase hex by streaming the file through a buffer supplied by
 * the caller, and logs the result at FINEST.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hilfsfunktionen des Updaters.
 */
public class UpdaterHelper {

	private UpdaterHelper() {
	}

	/** MD5-Prüfsumme der Datei als Hex-Text in Kleinbuchstaben; buffer ist der Lesepuffer */
	public static String calculateMD5(Logger logger, byte[] buffer, File file) throws NoSuchAlgorithmException, IOException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			int n;
			// Only the n bytes just read go into the digest, so a short last read adds none of the
			// bytes left in the buffer by the previous pass.
			while ((n = in.read(buffer)) > 0) {
				md5.update(buffer, 0, n);
			}
		}
		// HexFormat.of() writes two lowercase characters per byte, so the 16-byte MD5 digest
		// becomes 32 characters.
		String summe = HexFormat.of().formatHex(md5.digest());
		logger.log(Level.FINEST, "MD5 von " + file + ": " + summe);
		return summe;
	}
}
