package de.dalredor.EVAClient.module.krebsregister.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Klasse für die Interaktionen mit der Registry (Liest und Schreibt einen String in die Registry)
 */
public class RegistryRepository {

    private static RegistryRepository instance;
    private EVAClientInterface evaClient = null;

    /**
     * This is the only key this class reads or writes in the preferences node below.
     */
    private final String key = "last_selected_data_profile";
    private final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/NFDM");

    private RegistryRepository() {
    }

    public static RegistryRepository getInstance() {
        if (instance == null) {
            instance = new RegistryRepository();
        }
        return instance;
    }

    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null)
            this.evaClient = evaClient;
    }

    /**
     * Schreibt die übergebene ID in die Registry, damit diese bis zu einer nächsten Änderung dort enthalten bleibt.
     *
     * @param profileID ID des Daten-Profils, das in die Registry geschrieben werden soll
     */
    public void write(String profileID) {
        // Preferences.put throws NullPointerException for a null value, so profileID must not be
        // null.
        preferences.put(key, profileID);
        // The value is flushed immediately so it persists without waiting for a later sync.
        flush();
    }

    /**
     * Liest die gespeicherte ID eines Profils aus der Registry aus.
     *
     * @return Die ID des Profils
     */
    public String read() {
        // If no profile was ever stored, this returns "".
        return preferences.get(key, "");
    }

    /**
     * Schreibt die ID des Profils in die Registry
     */
    private void flush() {
        try {
            // A failed flush is only logged. write() still returns normally, and the value may not
            // be persisted.
            preferences.flush();
        } catch (BackingStoreException e) {
            TILog.getInstance().writeToLog("SEVERE","Fehler beim Schreiben der ID eines Profils in die Registry",e.getMessage(),false);
        }
    }
}
