package de.dalredor.EVAClient.module.radiologieLeistung.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Compares date strings by the dates they parse to, using the pattern given to the constructor.
 */
public class DateStringComparator implements Comparator<String> {

    private final String df;

    public DateStringComparator(String df) {
        this.df = df;
    }

    @Override
    public int compare(String strDate1, String strDate2) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
        final SimpleDateFormat dateFormat1 = new SimpleDateFormat(df);
        try {
            // Null or empty values sort before all dates; unparseable values compare as equal to
            // any other value.
            final boolean empty1 = strDate1 == null || strDate1.isEmpty();
            final boolean empty2 = strDate2 == null || strDate2.isEmpty();
            if (empty1 || empty2) {
                return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
            } else {
                final Date date1 = dateFormat1.parse(strDate1);
                final Date date2 = dateFormat1.parse(strDate2);
                return date1.compareTo(date2);
            }
        } catch (final ParseException e) {
            return 0;
        }
    }
}
