package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.notfall.tools.MediPlanDataProfile;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Klasse des Persistenz-Layers zum Einlesen und Löschen der Medikationsplan-Profile aus der Datenbank.
 */
public class ProfileMPRepository {

    // Klassenvariablen
    private EVAClientInterface evaClient = null;
    /**
     * Created on the first getInstance call.
     */
    private static ProfileMPRepository instance;

    /**
     * Privater Konstruktor, um von außen Instantiierung zu verhindern.
     */
    private ProfileMPRepository() {
        // Tue nichts im Konstruktor
    }

    /**
     * Singleton, Instantierung erst bei Abfrage.
     *
     * @return instance (Medikationsplan-Profil)
     */
    public static ProfileMPRepository getInstance() {

        // Verhindere weitere Instantierungen
        if (instance == null) {
            instance = new ProfileMPRepository();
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
     * Lese die verschiedenen MP-Profile aus der Datenbank.
     *
     * @return profilesList (ArrayList, zum Zurückgeben aller eMP-Profile)
     */
    public ArrayList<MediPlanDataProfile> readProfiles() {

        ArrayList<MediPlanDataProfile> profilesList = new ArrayList<MediPlanDataProfile>();

        try {
            // Profiles are separated by U+001E, and fields within a profile by U+001F.
            String profilesData = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), "W $$getDataProfiles^TIVER08");
            if (profilesData.isEmpty()) {
                return profilesList;
            }
            String[] profiles = profilesData.split("\u001E");
            for (String profile : profiles) {
                // Limit -1 keeps trailing empty fields, so a profile whose last fields are empty
                // still has 8 elements.
                String[] profileItems = profile.split("\u001F", -1);
                // Only profiles with exactly 8 fields are built; any other count is logged and the
                // profile skipped.
                if (profileItems.length == 8) {
                    profilesList.add(new MediPlanDataProfile(profileItems));
                } else {
                    // Bei nicht 8 Elementen in Anzeigestring muss das Profil übersprungen werden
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
     * Lösche ein MP-Profil.
     *
     * @param profileID (String, ID des Profils, welches gelöscht werden soll)
     */
    public boolean deleteProfile(String profileID) {
        try {
            // profileID is inserted as is, without quotes, as the M argument.
            this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), "D deleteDataProfile^TIVER08(" + profileID + ")");
            // true only means the command raised no exception; no reply is checked.
            return true;
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Löschen des eMP-Datenprofils (ID: " + profileID + ") fehlgeschlagen", e.getMessage(), false);
        }
        return false;
    }
}
