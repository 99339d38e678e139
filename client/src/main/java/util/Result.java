package util;

/**
 * Ergebnis eines EVA-Mail-Aufrufs ({@link welvedor.WelveDor#showDialog()}).
 */
public enum Result
{
	/** Noch kein Ergebnis (Dialog nicht gestartet) */
	NOT_SET,
	/** Vom Benutzer abgebrochen */
	CANCELLED,
	/** Fehlgeschlagen (Einstellungen, Versand, nicht aktiv) */
	FAILURE,
	/** Erfolgreich gesendet bzw. übernommen */
	SUCCESS
}
