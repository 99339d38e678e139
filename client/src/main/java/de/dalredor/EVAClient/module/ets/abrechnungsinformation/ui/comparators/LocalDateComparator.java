/*
 * Comparator for table sorting that orders yyyy-MM-dd strings by date and puts empty or null cells
 * before all dates.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.comparators;

import java.time.LocalDate;
import java.util.Comparator;

/**
 * Sortiert ISO-Datumswerte (JJJJ-MM-TT) der Tabelle nach dem Datum; leere Werte zuerst.
 */
public class LocalDateComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = o1 == null ? "" : o1.toString();
        String s2 = o2 == null ? "" : o2.toString();
        if (s1.isEmpty() || s2.isEmpty()) {
            // Boolean.compare(false, true) is -1, so an empty value sorts first; two empty values
            // are equal.
            return Boolean.compare(!s1.isEmpty(), !s2.isEmpty());
        }
        // A non-empty value that is not an ISO date throws DateTimeParseException.
        return LocalDate.parse(s1).compareTo(LocalDate.parse(s2));
    }
}
