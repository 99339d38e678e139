/*
 * Stores two text parameters, a textgroup and a text, under the PRM global at the subscript CHADS.
 * A connector must be registered and a uci set before createOrRead or write is called.
 * createOrRead falls back to the ChadsprmEntity defaults when the read fails or finds nothing.
 * write sends both values in one setGlobals call, under CHADS.uci rather than the uci given to
 * setUci.
 */
package de.dalredor.EVAClient.module.chads.persistence;

import de.dalredor.EVAClient.module.chads.CHADS;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;

public class ChadsprmRepository {

    private EVAConnector connector;
    private static ChadsprmRepository instance;
    private String uci;
    private static final String GLOBAL_NAME = "PRM";
    private static final String INDEX_NAME = "CHADS";

    /**
     * only one instance - private
     *
     * @return ChadsprmRepository
     */
    public static ChadsprmRepository getInstance() {
        // Created lazily on the first call, and later calls get the same object, so the connector
        // and uci are shared by every caller.
        if (instance == null) {
            instance = new ChadsprmRepository();
        }
        return instance;
    }

    /**
     * Private Constructor because of only creation of one Instance
     */
    private ChadsprmRepository() {
    }

    public void registerConnector(EVAConnector connector) {
        this.connector = connector;
    }

    public void setUci(String uci) {
        this.uci = uci;
    }

    /**
     * Read the CHADS parameters, or the defaults if none are stored
     *
     * @return ChadsprmEntity -
     */
    public ChadsprmEntity createOrRead() {
        Globals existingParameters = null;
        try {
            // Reads one level below PRM("CHADS"), which is where write stores its textgroup and
            // text entries.
            existingParameters = connector.getGlobals(uci, GLOBAL_NAME, 1, new String[]{INDEX_NAME});
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error reading PRM global", e);
        }
        ChadsprmEntity entity;
        // A null result means the read threw, and an empty string form means nothing is stored;
        // both cases return the defaults, "N" and the default text.
        if (existingParameters == null || existingParameters.toString().isEmpty()) {
            entity = new ChadsprmEntity();
        } else {
            entity = new ChadsprmEntity();
            entity.setTextgroup(existingParameters.getValueFromSubindizes(new String[]{"textgroup"}));
            entity.setText(existingParameters.getValueFromSubindizes(new String[]{"text"}));
        }
        return entity;
    }

    /**
     * write CHADS parameter data to globals
     *
     * @param entity ChadsprmEntity
     */
    public void write(ChadsprmEntity entity) {
        // The keys textgroup and text match the subindizes that createOrRead reads back.
        Globals globals = new Globals(GLOBAL_NAME, new String[]{INDEX_NAME});
        // set global
        Global global = new Global(new String[]{"textgroup"});
        global.setValue(entity.getTextgroup());
        globals.addGlobal(global);
        Global global1 = new Global(new String[]{"text"});
        global1.setValue(entity.getText());
        globals.addGlobal(global1);
        try {
            // A failed write is logged and reported to the caller as an unchecked exception.
            connector.setGlobals(CHADS.uci, globals);
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error writing PRM global", e);
            throw new IllegalStateException("Error writing PRM global", e);
        }
    }
}
