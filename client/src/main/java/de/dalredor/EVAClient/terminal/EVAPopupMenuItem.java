package de.dalredor.EVAClient.terminal;

import javax.swing.JMenuItem;

/**
 * Eintrag eines EVAPopupMenu mit seiner Nummer, die bei der Auswahl an den Server geht.
 */
public class EVAPopupMenuItem extends JMenuItem {

	private static final long serialVersionUID = 1L;

	private final int number;

	public EVAPopupMenuItem(String text, int number) {
		super(text);
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
