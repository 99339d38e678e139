/*
 * Orders strings by the date they hold in the pattern given to the constructor, so that day-first
 * text sorts chronologically.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateStringComparator implements Comparator<String> {

    private final String df;

    public DateStringComparator(String df) {
        this.df = df;
    }

    @Override
    public int compare(String strDate1, String strDate2) {
        // A new formatter on each call keeps compare free of shared SimpleDateFormat state, and
        // parsing with a ParsePosition returns null on failure instead of throwing.
        final SimpleDateFormat dateFormat1 = new SimpleDateFormat(df);
        // Null, empty or unparseable values sort before all dates and compare as equal to each
        // other.
        final Date date1 = strDate1 == null ? null : dateFormat1.parse(strDate1, new ParsePosition(0));
        final Date date2 = strDate2 == null ? null : dateFormat1.parse(strDate2, new ParsePosition(0));
        if (date1 == null || date2 == null) {
            // A null first date against a real second one returns -1, and the reverse returns 1.
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        } else {
            return date1.compareTo(date2);
        }
    }
}
