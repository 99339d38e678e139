package de.dalredor.EVAClient.module.krebsregister.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.KRMDataProfile;
import de.dalredor.EVAClient.module.krebsregister.utility.MeldefristHelper;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Klasse, welche die Methoden für das Auslesen und Löschen von Daten-Profilen enthält
 */
public class ProfileRepository {

    private EVAClientInterface evaClient = null;

    private static ProfileRepository instance;

    private ProfileRepository() {
    }

    public static ProfileRepository getInstance() {
        if (instance == null) {
            instance = new ProfileRepository();
        }
        return instance;
    }

    /**
     * Only the first registered client is kept.
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Liefert alle Daten-Profile.
     *
     * @return Liste mit den Daten-Profilen
     */
    public List<KRMDataProfile> readProfiles() {
        // The profiles come from MeldefristHelper, so this method makes no database call and does
        // not use evaClient.
        return MeldefristHelper.getInstance().getKRMDataProfiles();
    }

    /**
     * Löschen eines Daten-Profils aus der Datenbank
     *
     * @param profileID Die Profil-ID des Profils, das gelöscht werden soll
     * @return true falls das Löschen erfolgreich war, andernfalls wird false zurückgeliefert
     */
    public boolean deleteProfile(String profileID) {
        try {
            // profileID is inserted without quotes, so it must be a valid argument expression.
            // true means only that the command did not throw.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D deleteDataProfile^KRMDATA(" + profileID + ")");
            return true;
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE","Löschen des NFDM-Datenprofils (ID: " + profileID + ") fehlgeschlagen",e.getMessage(),false);
            return false;
        }
    }

}
