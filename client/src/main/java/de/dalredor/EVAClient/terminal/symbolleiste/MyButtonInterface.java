package de.dalredor.EVAClient.terminal.symbolleiste;

/**
 * Die Verwendung dieser Schnittstelle erlaubt das Bestimmen und Anzeigen von Trennstrichen im Symbolleistenbereich.
 * 
 *
 */
public interface MyButtonInterface {
	
	/**
	 * Gibt die ID des Buttons der normalen Symbolleiste zurück.
	 */
	public int getPrimaryButtonID();
	
	/**
	 * Gibt die ID des Buttons der zweiter Symbolleiste zurück.
	 */
	public int getSecondaryButtonID();

}
