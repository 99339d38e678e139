package de.dalredor.EVAClient.module.chads.persistence;

import de.dalredor.EVAClient.module.chads.CHADS;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Single shared instance that lists the text group names stored under ^PRM("TG").
 */
public class TextgroupRepository {

    private EVAConnector connector;


    /**
     * only one instance - private
     */
    private static TextgroupRepository instance = null;

    /**
     * @param connector Instance of EVAConnector
     */
    public void registerConnector(EVAConnector connector) {
        this.connector = connector;
    }

    /**
     * only one instance - private
     *
     * @return TextgroupRepository
     */
    public static TextgroupRepository getInstance() {
        if (instance == null) {
            instance = new TextgroupRepository();
        }
        return instance;
    }

    /**
     * Private Constructor because of only creation of one Instance
     */
    private TextgroupRepository() {
        // Private constructor because only one instance should exist

    }

    /**
     * Get all textgroup entrys
     *
     * @return Vector<String> - Vector with textgroups
     */
    public Vector<String> read() {
        // Only the subscripts directly below ^PRM("TG") are returned, not their values. The result
        // is an empty Vector when the read fails or nothing is stored.
        Vector<String> textgroups = new Vector<>();
        Globals gatheredTextgroupData = null;
        try {
            // Uses the client's current UCI rather than a value set on this repository.
            gatheredTextgroupData = connector.getGlobals(CHADS.evaClient.getUCI(), "PRM", 1, new String[]{"TG"});
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error reading PRM global", e);
        }
        if (gatheredTextgroupData != null) {
            for (Map.Entry<String, GlobalMap> entry : gatheredTextgroupData
                    .getGlobalMap()
                    .getGlobalMap()
                    .entrySet()) {
                textgroups.add(entry.getKey());
            }
        }
        return textgroups;
    }

}
