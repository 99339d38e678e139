/*
 * Keeps the ID of the last selected data profile in the Java Preferences store of the current
 * user, through one lazily created instance. write stores the value and flushes at once, and read
 * returns an empty string when no value was stored.
 */
package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class RegistryRepository {

    // Klassenvariablen
    private static RegistryRepository instance;
    private EVAClientInterface evaClient = null;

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

    /**
     * Once a client is set, later calls leave it unchanged.
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    public void write(String profileID) {
        this.preferences.put(this.key, profileID);
        this.flush();
    }

    public String read() {
        return this.preferences.get(this.key, "");
    }

    /**
     * A failed flush is logged, not thrown, so write returns normally even if the value may not
     * have reached the backing store.
     */
    private void flush() {
        try {
            this.preferences.flush();
        } catch (BackingStoreException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Schreiben der ID eines Profils in die Registry", e.getMessage(), false);
        }
    }
}
