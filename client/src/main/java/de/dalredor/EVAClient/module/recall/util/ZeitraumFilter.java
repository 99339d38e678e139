/*
 * Defines the due-date periods used for filtering and charting, each carrying a German label and a
 * dbLabel.
 */
package de.dalredor.EVAClient.module.recall.util;

public enum ZeitraumFilter {

    PAST("Überfällig", "Past"),
    TODAY("Fällig heute", "Today"),
    THIS_WEEK("Fällig diese Woche", "Week"),
    THIS_MONTH("Fällig diesen Monat", "Month"),
    THIS_QUARTER("Fällig dieses Quartal", "Quarter"),
    THIS_YEAR("Fällig dieses Jahr", "ThisYear"),
    NEXT_YEAR("Fällig nächstes Jahr", "NextYear");

    private final String label;
    private final String dbLabel;

    ZeitraumFilter(String label, String dbLabel) {
        this.label = label;
        this.dbLabel = dbLabel;
    }

    public String getLabel() { return label; }
    public String getDbLabel() { return dbLabel; }
    /**
     * Returning the German label lets list and combo-box renderers show it directly; use
     * getDbLabel for the short key.
     */
    public String toString() { return label; }
}
