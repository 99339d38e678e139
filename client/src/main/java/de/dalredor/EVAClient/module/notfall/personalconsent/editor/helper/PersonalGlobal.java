package de.dalredor.EVAClient.module.notfall.personalconsent.editor.helper;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the form state and history entries to M. They are keyed by the client's patient ID plus
 * the static date and time strings.
 */
public final class PersonalGlobal {
    /**
     * These are static and set by each constructor call. All instances use the client of the last
     * one built.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private String uci;
    private EVAConnector evaConnector;
    /**
     * Die Skalierung.
     */
    public static float skalierung;

    private PersonalGlobal() {
    }

    public PersonalGlobal(final EVAClientInterface client, final EVAConnector connector) {
        evaClient = client;
        evaConnector = connector;
        logger = evaClient.getLogger();
        uci = evaClient.getUCI();
    }

    /**
     * Speichert den Status des Formulars.
     *
     * @param state Ein Integer, der für den Zustand eines Formulars steht.
     */
    public void setState(final int state) {
        final String pnr = String.valueOf(evaClient.getPatientID());
        String anweisung;
        try {
            // MessageFormat formats the int state by locale. Values of 1000 or more get grouping
            // separators, so 1000 becomes 1,000 or 1.000. Date and time are not escaped.
            anweisung = MessageFormat.format("D SetState^TIVER06(\"{0}\",\"{1}\",\"{2}\",\"{3}\")",
                    pnr, datumString, timeString, state);
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (ergebnis.isEmpty()) {
                logger.log(Level.FINER, "Zustand wurde gespeichert");
            }
        } catch (final MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Es konnte ein M-Befehl nicht ordnungsgemäß ausgeführt werden", ex);
        }
    }

    /**
     * Ein Eintrag, der in die History gesichert werden soll.
     *
     * @param entry Der Text für den Eintrag in die History.
     */
    public void addHistoryEntry(final String entry) {
        final String pnr = String.valueOf(evaClient.getPatientID());
        String anweisung;
        try {
            // Quotes in the entry are doubled for the M string literal. A null entry becomes
            // "null".
            anweisung = MessageFormat.format("D AddHist^TIVER06(\"{0}\",\"{1}\",\"{2}\",\"{3}\")",
                    pnr, datumString, timeString, String.valueOf(entry).replace("\"", "\"\""));
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (ergebnis.isEmpty()) {
                logger.log(Level.FINER, "Ein Eintrag wurde in die History hinzugefügt");
            }
        } catch (final MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Es konnte ein M-Befehl nicht ordnungsgemäß ausgeführt werden", ex);
        }
    }

    /**
     * Speichert das Datum, das als Teil des Identifikationsmerkmals benötigt
     * wird.
     *
     * @param datum Das zu speichernde Datum
     */
    public static void setDatumString(final String datum) {
        datumString = datum;
    }

    /**
     * Speichert die Zeit, die als Teil des Identifikationsmerkmals benötigt
     * wird.
     *
     * @param time Die zu speichernde Zeit.
     */
    public static void setTimeString(final String time) {
        // The time is stored already converted to M format. storeInM converts lastTime the same
        // way, so both keys match.
        timeString = NotfallZeit.convertToMumps(time);
    }

    /**
     * These are shared by all instances. They must be set before setState or addHistoryEntry, as
     * save() does.
     */
    private static String datumString = "";
    private static String timeString = "";
}
