package de.dalredor.EVAClient.module.statistik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders strings by parsing them with the pattern passed to the constructor.
 */
public class DateStringComparator implements Comparator<String> {
    private String df;

    public DateStringComparator(String df) {
        this.df = df;
    }

    @Override
    public int compare(String strDate1, String strDate2) {
        // A new SimpleDateFormat is created on every call because instances are not thread-safe.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat(df);

        Date date1;
        try {

            // Null or empty values sort before all dates and are equal among themselves.
            // Unparseable input yields 0.
            boolean empty1 = null==strDate1 || strDate1.isEmpty();
            boolean empty2 = null==strDate2 || strDate2.isEmpty();
            if (empty1 || empty2){
                return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
            }
            date1 = dateFormat1.parse(strDate1);
            Date date2 = dateFormat1.parse(strDate2);
            return date1.compareTo(date2);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
