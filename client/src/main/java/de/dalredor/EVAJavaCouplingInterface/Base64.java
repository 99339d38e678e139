package de.dalredor.EVAJavaCouplingInterface;

/**
 * Base64 für Texte, die in Globals abgelegt werden; reicht an java.util.Base64 weiter.
 */
public class Base64 {

	private Base64() {
	}

	/** kodiert die Bytes; mit lineSep in Zeilen zu 76 Zeichen (CRLF) */
	public static String encodeToString(byte[] bytes, boolean lineSep) {
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(bytes);
	}

	/** dekodiert und überspringt dabei Zeilenumbrüche und andere Zeichen außerhalb des Alphabets */
	public static byte[] decodeFast(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
