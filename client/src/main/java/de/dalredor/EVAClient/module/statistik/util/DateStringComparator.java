/*
 * Orders date strings chronologically by parsing them with the SimpleDateFormat pattern given to
 * the constructor.
 */
package de.dalredor.EVAClient.module.statistik.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateStringComparator implements Comparator<String> {
    private String df;

    public DateStringComparator(String df) {
        this.df = df;
    }

    @Override
    public int compare(String strDate1, String strDate2) {
        // A new formatter on each call shares no parser state between comparisons. Parsing with a
        // ParsePosition returns null instead of throwing, and ignores any text after a matching
        // prefix.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat(df);

        // Null, empty or unparseable values sort before all dates and are equal among themselves.
        Date date1 = null==strDate1 ? null : dateFormat1.parse(strDate1, new ParsePosition(0));
        Date date2 = null==strDate2 ? null : dateFormat1.parse(strDate2, new ParsePosition(0));
        if (date1 == null || date2 == null){
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        return date1.compareTo(date2);
    }
}
