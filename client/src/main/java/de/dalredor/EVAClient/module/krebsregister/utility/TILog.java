package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;

/**
 * Hilfsklasse, um über TILOG ins Log zu schreiben
 */
public class TILog {
    /**
     * Created lazily on the first getInstance() call and shared by every caller afterwards.
     */
    private static TILog instance = null;
    private EVAClientInterface evaClient;
    public static final String LEVEL_SEVERE = "SEVERE";
    public static final String LEVEL_WARNING = "WARN";
    public static final String LEVEL_INFO = "INFO";
    public static final String LEVEL_FINEST = "FINEST";

    private TILog() {

    }

    /**
     * Singleton-Instantiierung
     */
    public static TILog getInstance() {
        if (instance == null) {
            instance = new TILog();
        }
        return instance;
    }

    /**
     * Must be called before any writeToLog call, because every logging path dereferences
     * evaClient.
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
    }

    /**
     * Rufe die TILog-Logging-Routine auf (M-Format im eingebundenen Framweork)
     *
     * @param level
     * @param string
     * @param exception
     * @param writeToTILog
     */
    public void writeToLog(String level, String string, String exception, boolean writeToTILog) {
        // Messages logged through this overload are tagged with the plugin name "Krebsregister".
        writeToLog(level, string, exception, writeToTILog, "Krebsregister");
    }

    /**
     * Rufe die TILog-Logging-Routine auf (M-Format im eingebundenen Framweork)
     *
     * @param level        Loglevel (wird Eva4Java-Loglevels angeglichen)
     * @param string       Logmessage
     * @param exception    Exception String
     * @param writeToTILog boolean wird ins Log gechrieben?
     * @param plugin       Name des Plugins
     */
    public void writeToLog(String level, String string, String exception, boolean writeToTILog, String plugin) {
        // A null message goes only to the Java logger as a warning, and nothing is sent to TILOG.
        if (string == null) {
            evaClient.getLogger().log(Level.WARNING, "writeToLog: Level " + level + ", message ist null");
            return;
        }

        if (exception != null) {
            string = string + " | " + exception;
        }

        String cutLogString = string;

        // kritisch: Wir dürfen nicht mehr als 255 Zeichen ins Log schreiben
        // daher beschränken wir es bei langen Stacktraces
        if (string.length() > 255) {
            cutLogString = string.substring(0, 255);
        }

        try {
            if (writeToTILog) {
                // The level string is passed to TILOG unchanged. Only the Java logger maps it to a
                // Level.
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D LOG^TILOG", new Object[]{level, "NFDM", "<" + evaClient.getUCI() + ">", "PVS", cutLogString}));
            }

            // This line is reached only if the TILOG call did not throw. On failure, only the
            // error below is logged, not the message itself.
            evaClient.getLogger().log(mapLevelStringToLoggerLevelObject(level), string + " (" + plugin + ")");
        } catch (MumpsExecuteException | RemoteException e) {
            evaClient.getLogger().log(Level.SEVERE, "Fehler beim Schreiben in das Log (NFDM)", e);
        }
    }

    private Level mapLevelStringToLoggerLevelObject(String level) {
        // The level must not be null, because switching on a null String throws. Unknown strings
        // are logged as INFO.
        switch (level) {
            case "SEVERE":
                return Level.SEVERE;
            case "WARN":
                return Level.WARNING;
            case "INFO":
                return Level.INFO;
            case "FINEST":
                return Level.FINEST;
            default:
                return Level.INFO;
        }
    }
}
