package de.dalredor.EVAClient.module.evafax.helpers;

import java.text.ParseException;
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
	 * Vergleiche zwei DateStrings. Strings, die <code>null</code> oder leer sind,
	 * werden vor allen Daten einsortiert und untereinander als gleich behandelt.
	 */
	public int compare(String strDate1, String strDate2) {
		// A new format is built per call because SimpleDateFormat instances keep parse state and
		// are not thread-safe.
		SimpleDateFormat dateFormat1 = new SimpleDateFormat(df);
		try {
			boolean empty1 = strDate1 == null || strDate1.isEmpty();
			boolean empty2 = strDate2 == null || strDate2.isEmpty();
			if (empty1 || empty2)
				return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
			Date date1 = dateFormat1.parse(strDate1);
			Date date2 = dateFormat1.parse(strDate2);
			return date1.compareTo(date2);
		} catch (ParseException e) {
			// Unparsable input falls through to return 0, so it compares
			// equal to any date.
			e.printStackTrace();
		}

		return 0;
	}
}
