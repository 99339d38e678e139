package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Klasse des Persistenz-Layers zum Einlesen und Löschen der NFDM-Profile aus der Datenbank.
 */
public class ProfileRepository {

    // Klassenvariablen
    private EVAClientInterface evaClient = null;
    /**
     * Created on the first getInstance call.
     */
    private static ProfileRepository instance;

    /**
     * Privater Konstruktor, um von außen Instantiierung zu verhindern.
     */
    private ProfileRepository() {
        // Tue nichts im Konstruktor
    }

    /**
     * Singleton. Instantierung erst bei Abfrage.
     *
     * @return instance (Profile Repository)
     */
    public static ProfileRepository getInstance() {

        // Verhindere weitere Instantierungen.
        if (instance == null) {
            instance = new ProfileRepository();
        }

        return instance;
    }

    /**
     * Setze die Instanzvariable 'evaClient' für den Zugriff auf die Datenbank.
     *
     * @param evaClient (EVAClientInterface)
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        // Only the first registered client is kept; later calls are ignored.
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Lese die verschiedenen NFDM-Profile aus der Datenbank.
     * Dies geschieht über den M-Befehl getDataProfiles.
     *
     * @return profilesList (ArrayList)
     */
    public ArrayList<NFDMDataProfile> readProfiles() {
        ArrayList<NFDMDataProfile> profilesList = new ArrayList<NFDMDataProfile>();

        try {
            // Profiles are separated by U+001E, and fields within a profile by U+001F.
            String profilesData = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), "W $$getDataProfiles^TIVER05");
            if (profilesData.isEmpty()) {
                return profilesList;
            }
            String[] profiles = profilesData.split("\u001E");
            for (String profile : profiles) {
                // Limit -1 keeps trailing empty fields, so a profile whose last fields are empty
                // still has 13 elements.
                String[] profileItems = profile.split("\u001F", -1);
                // Only profiles with exactly 13 fields are built; any other count is logged and
                // the profile skipped.
                if (profileItems.length == 13) {
                    profilesList.add(new NFDMDataProfile(profileItems));
                } else {
                    // Bei nicht 13 Elementen muss das Profil übersprungen werden
                    TILog.getInstance().writeToLog("SEVERE", "Fehler beim Auslesen der Profile", null, false);
                }
            }
        } catch (MumpsExecuteException | RemoteException e) {
            // If the call fails, nothing has been parsed yet, so an empty list is returned, never
            // null.
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Profile", e.getMessage(), false);
        }

        return profilesList;
    }

    /**
     * Lösche ein NFDM-Profil.
     *
     * @param profileID (ID des Profils, welches gelöscht werden soll)
     */
    public boolean deleteProfile(String profileID) {
        try {
            // profileID is inserted as is, without quotes, as the M argument.
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), "D deleteDataProfile^TIVER05(" + profileID + ")");
            // true only means the command raised no exception; no reply is checked.
            return true;
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Löschen des NFDM-Datenprofils (ID: " + profileID + ") fehlgeschlagen", e.getMessage(), false);
        }
        return false;
    }
}
