package de.dalredor.EVAClient.module.krebsregister.providers;

/**
 * Paar aus Code (Schlüssel) und Anzeigetext, z. B. für Comboboxen der Darreichungsformen und
 * Dosiereinheiten. Die Combobox zeigt den Text, gespeichert wird der Schlüssel.
 */
public class KeyValue {

    private final String key;
    private final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return value;
    }
}
