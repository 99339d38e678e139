package de.dalredor.EVAClient.module.evafax.helpers;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Vergleicht zwei Datums- und Zeit-Strings im gleichen Format
 */
public class DateStringComparator implements Comparator<String> {
	/** Format in welchem die Daten vorliegen */
	private String df;

	/**
	 * Erstelle einen neuen Komparator
	 * 
	 * @param df Das Datums- und Zeitformat
	 */
	public DateStringComparator(String df) {
		this.df = df;
	}

	@Override
	/**
	 * Vergleiche zwei DateStrings. Strings, die <code>null</code>, leer oder nicht
	 * lesbar sind, werden vor allen Daten einsortiert und untereinander als gleich
	 * behandelt.
	 */
	public int compare(String strDate1, String strDate2) {
		// A new format is built per call because SimpleDateFormat instances keep parse state and
		// are not thread-safe.
		SimpleDateFormat dateFormat1 = new SimpleDateFormat(df);
		Date date1 = strDate1 == null ? null : dateFormat1.parse(strDate1, new ParsePosition(0));
		Date date2 = strDate2 == null ? null : dateFormat1.parse(strDate2, new ParsePosition(0));
		if (date1 == null || date2 == null)
			return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
		return date1.compareTo(date2);
	}
}
