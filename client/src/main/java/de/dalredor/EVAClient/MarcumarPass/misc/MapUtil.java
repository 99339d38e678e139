/*
 * Copies a map's entries into a new map whose iteration follows ascending value order, leaving the
 * input map unchanged.
 */
package de.dalredor.EVAClient.MarcumarPass.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    /**
     * Liefert die Einträge der Map aufsteigend nach ihren Werten sortiert,
     * in dieser Reihenfolge durchlaufbar.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(final Map<K, V> map) {
        final List<Map.Entry<K, V>> eintraege = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        // List.sort is stable, so entries with equal values keep their original relative order.
        eintraege.sort(Map.Entry.comparingByValue());
        // LinkedHashMap keeps insertion order, which preserves the sorted sequence.
        final Map<K, V> sortiert = new LinkedHashMap<K, V>();
        for (final Map.Entry<K, V> eintrag : eintraege) {
            sortiert.put(eintrag.getKey(), eintrag.getValue());
        }
        return sortiert;
    }
}
