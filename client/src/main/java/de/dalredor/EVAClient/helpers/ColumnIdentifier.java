package de.dalredor.EVAClient.helpers;

/**
 * Kennung einer Tabellenspalte (für ColumnIdentifierTableModel): bleibt beim Umsortieren der Spalten
 * dieselbe; der Text ist der Spaltenname.
 */
public class ColumnIdentifier {

	private final String name;

	public ColumnIdentifier(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
