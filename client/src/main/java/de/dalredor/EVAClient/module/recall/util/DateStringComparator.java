package de.dalredor.EVAClient.module.recall.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;

public class DateStringComparator implements Comparator<String> {
    private String df;

    public DateStringComparator(String df) {
        this.df = df;
    }

    @Override
    public int compare(String strDate1, String strDate2) {
        DateTimeFormatter dateFormat =
                DateTimeFormatter.ofPattern(df);

        // Null, empty or unparsable values sort before all dates and compare as equal among
        // themselves.
        LocalDate date1 = parse(strDate1, dateFormat);
        LocalDate date2 = parse(strDate2, dateFormat);
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        return date1.compareTo(date2);
    }

    private static LocalDate parse(String strDate, DateTimeFormatter dateFormat) {
        try {
            // Surrounding whitespace is trimmed, but day and month still need two digits each.
            return strDate == null || strDate.isEmpty() ? null : LocalDate.parse(strDate.trim(), dateFormat);
        } catch (DateTimeParseException | IllegalArgumentException e) {
            return null;
        }
    }
}
