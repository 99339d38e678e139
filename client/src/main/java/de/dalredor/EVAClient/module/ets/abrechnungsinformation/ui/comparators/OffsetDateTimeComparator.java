package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.comparators;

import java.time.OffsetDateTime;
import java.util.Comparator;

/**
 * Sortiert ISO-Zeitpunkte mit Zeitzone (z. B. 2024-05-02T08:30:00+02:00) nach dem Zeitpunkt; leere
 * Werte zuerst.
 */
public class OffsetDateTimeComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = o1 == null ? "" : o1.toString();
        String s2 = o2 == null ? "" : o2.toString();
        if (s1.isEmpty() || s2.isEmpty()) {
            return Boolean.compare(!s1.isEmpty(), !s2.isEmpty());
        }
        return OffsetDateTime.parse(s1).compareTo(OffsetDateTime.parse(s2));
    }
}
