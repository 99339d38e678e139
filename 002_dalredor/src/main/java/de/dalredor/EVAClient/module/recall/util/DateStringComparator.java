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
                DateTimeFormatter.ofPattern("dd.MM.yyyy");

        // Null or empty values sort before all dates and compare as equal among themselves.
        boolean empty1 = strDate1 == null || strDate1.isEmpty();
        boolean empty2 = strDate2 == null || strDate2.isEmpty();
        if (empty1 || empty2) {
            return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
        }

        try {
            // Surrounding whitespace is trimmed, but day and month still need two digits each. Any
            // parse failure returns 0.
            LocalDate date1 = LocalDate.parse(strDate1.trim(), dateFormat);
            LocalDate date2 = LocalDate.parse(strDate2.trim(), dateFormat);
            return date1.compareTo(date2);
        } catch (DateTimeParseException | IllegalArgumentException e) {
            // if one or both of the strings cannot be parsed, treat them as equal
            return 0;
        }
    }
}
