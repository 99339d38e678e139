package de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that build M statements and run them in the given UCI through the connector.
 */
public final class Database {

    /**
     * Hiermithe sollen alle Befehle, die Daten im Ziel-UCI zu lesen, ausgedrückt und Fehler geloggt werden.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param logger Der momentane Logger, mit dem man Warnungen bzw. Erfolgsmeldungen loggen kann
     * @param statement Der Befehl als String
     * @return Das Ergebnis des Befehls als String
     */
    private static String performCommand(final EVAConnector evaConnector,final String uci,final Logger logger, final String statement) {
        // Starts as an empty string, so on a RemoteException or MumpsExecuteException the caller
        // gets "" instead of null. The error is only logged.
        String response = "";
        try {
            response = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        return response;
    }

    /**
     * Hiermithe sollen alle Befehle, sofern Daten im Ziel-UCI zu schreiben sind, ausgedrückt und Fehler geloggt werden.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param logger Der momentane Logger, mit dem man Warnungen bzw. Erfolgsmeldungen loggen kann
     * @param statement Der Befehl als String
     * @return Das Ergebnis des ohne StringTranslation ausgeführten Befehls als String
     */
    private static String performCommandWithoutStringTranslation(final EVAConnector evaConnector, final String uci, final Logger logger, final String statement) {
        String response = "";
        try {
            // Same failure rule as performCommand: the error is logged and "" is returned.
            response = evaConnector.executeCommandWithoutStringTranslation(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        return response;
    }

    /**
     * Verdoppelt Anführungszeichen, damit der Wert als M-Stringliteral eingesetzt werden kann.
     */
    private static String escapeMString(final String value) {
        // Doubling quotes keeps a value inside its M string literal. For example, ab"c becomes
        // ab""c. Otherwise a quote would end the literal early, and the rest would be read as M
        // code. Null passes through unchanged.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Diese Methode überprüft, ob und wieviele Abrechnungsinformationen vorliegen.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Wieviele Gruppen verfügbar sind
     */
    public static String fetchBillingInformationSize(final EVAConnector evaConnector,final String uci, final Logger evaLogger) {
        // Unlike performCommand, this returns null when the command throws, so callers must check
        // for null.
        String result = null;
        String statement = "W $$FetchBillingInfoSize^ETSPRO1()";
        try {
            result = evaConnector.executeCommand(uci, statement);
            if (result.isEmpty()) {
                evaLogger.log(Level.WARNING, "Es konnte keine Größe ermittelt werden");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaLogger.log(Level.SEVERE, "Ein M-Befehl konnte nicht ausgeführt werden", ex);
        }
        return result;
    }

    /**
     * In einer Schleife soll diese Methode alle Gruppen mit ihren zugehörigen Informationen holen.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @param recordNumber Die momentane Abrechnungszeile
     * @return Die Abrechnungsinformationen dieser Zeile als String
     */
    public static String fetchBillingInformation(final EVAConnector evaConnector,final String uci, final Logger evaLogger, final int recordNumber) {
        String result = null;
        // The number is passed as a String because MessageFormat would group larger integers by
        // locale. For example, 1234 would become 1.234 or 1,234, which is not a valid M argument.
        String statement = MessageFormat.format("W $$FetchBillingInfo^ETSPRO1({0})", String.valueOf(recordNumber));
        try {
            result = evaConnector.executeCommand(uci, statement);
            if (result.isEmpty()) {
               evaLogger.log(Level.WARNING, "Es wurden keine Abrechnungsinformationen gefunden");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaLogger.log(Level.SEVERE, "Ein M-Befehl konnte nicht ausgeführt werden", ex);
        }
        return result;
    }

    /**
     * Setzt den M-Befehl zum Abruf des Nachrichtenbündels zusammen.
     * @return Der zusammengesetzte Befehl unter Berücksichtigung aller Parameter
     */
    public static String generateMsgBundleCommand(final String mailTo, final String since) {
        final StringBuilder statement = new StringBuilder();
        // NEW keeps mailTo and parameters local to this command line. Commands are separated by
        // single spaces on one M line. With mailTo x and since y, the line reads: N
        // mailTo,parameters S mailTo="x" S parameters("since")="y" W
        // $$MsgBundle^ETSPRO2(mailTo,.parameters)
        statement.append(" N mailTo,parameters")
                .append(MessageFormat.format(" S mailTo=\"{0}\"", escapeMString(mailTo)))
                .append(MessageFormat.format(" S parameters(\"since\")=\"{0}\"", escapeMString(since)))
                .append(" W $$MsgBundle^ETSPRO2(mailTo,.parameters)");
        return statement.toString();
    }

    /**
     * Diese Methode ruft die aktuellen Mails auf, indem alle ab einem bestimmten Datum und Uhrzeit abgerufen werden.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @param mailTo Der Empfänger
     * @param since Ab diesem Datum sollen alle neueren Mails abgerufen werden
     * @return Die Antwort als String
     */
    public static String fetchTerminserviceMessage(final EVAConnector evaConnector, final String uci, final Logger evaLogger, final String mailTo, final String since) {
        String statement = generateMsgBundleCommand(mailTo, since);
        // Runs without string translation. A failure yields "".
        String response = performCommandWithoutStringTranslation(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Liest das Datum des letzten erfolgreichen Abrufs aus.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Das Datum des letzten Abrufs
     */
    public static String fetchLastSuccessfulSince(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        String statement = "W $$FetchLastSuccessfulSince^ETSPRO1()";
        // Yields "" if the command fails.
        String response = performCommand(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Setzt das Datum des letzten erfolgreichen Abrufs.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Die Antwort des Befehls
     */
    public static String setLastSuccessfulSince(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        // Called with D, not W $$, so the response holds only what the routine itself writes.
        String statement = "D SetLastSuccessfulSince^ETSPRO1()";
        String response = performCommand(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Diese Methode fragt das letzte Update der ETS-Abrechnungsinformationen ab.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Die Antwort des Befehls
     */
    public static String fetchLastSuccessfulUpdate(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        String statement = "W $$FetchLastSuccessfulUpdate^ETSPRO1()";
        String response = performCommand(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Diese Methode setzt das Datum, an wann das letzte Update durchgeführt worden war.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Die Antwort des Befehls
     */
    public static String setLastSuccessfulUpdate(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        // Called as a function with W $$, so the response carries the routine's return value.
        final String statement = "W $$SetLastSuccessfulUpdate^ETSPRO1()";
        final String response = performCommand(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Diese Methode ruft die Identifikationsnummer des Requests ab.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return String, die Identifikationsnummer
     */
    public static String fetchRequestID(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        final String statement = "W $$FetchRequestID^ETSPRO1()";
        final String response = performCommand(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Ermittelt im Testsystem den Test-Empfänger für den eTerminservice.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Der Test-Empfänger, sonst ein leerer String
     */
    public static String fetchETSRecipient(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        final String statementVersion = "W $$CALL^VERSIO()";
        final String statementKubezExtern = "d ^KUBEZ W KUBEZ";
        // $G yields an empty string if the parameter node is not defined.
        final String statementTestMailTo = "W $G(^PRM(\"KVCONNECT\",\"ETS\",\"TO\"))";
        performCommand(evaConnector, uci, evaLogger, statementVersion).trim();
        // Trimmed, because the comparison below is exact.
        String kubez = performCommand(evaConnector, uci, evaLogger, statementKubezExtern).trim();
        String testMailTo = "";
        // The test recipient is looked up only for this one KUBEZ value. Every other value yields
        // an empty string.
        if (kubez.equals("ABASTU")) {
            testMailTo = performCommand(evaConnector, uci, evaLogger, statementTestMailTo).trim();
            if (testMailTo.isEmpty()) {
                // Fallback used when the parameter node is empty or not set.
                testMailTo = "eTerminservice.test";
            }
        }
        return testMailTo;
    }

    /**
     * Diese Methode wird benötigt, um zu überprüfen, ob schonmal der Benutzername samt Passwort gesetzt worden war.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Der Wahrheitswert, der besagt ob die Login-Daten schon vorhanden sind
     */
    public static boolean isCredentialValid(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        final String statement = "W $$IsCredentialValid^ETSPRO1()";
        final String response = performCommand(evaConnector, uci, evaLogger, statement);
        // Only an exact "1" counts as valid. A failed command returns "", so the result is false.
        return response.equals("1");
    }

    /**
     * Diese Methode liest die IP der EVABOX aus.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Die IP des Servers
     */
    public static String fetchEvaboxIP(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        // Yields "" both when the parameter is not set and when the command fails.
        final String statement = "W $G(^PRM(\"EVABOX\",\"IP\"))";
        final String response = performCommand(evaConnector, uci, evaLogger, statement);
        return response;
    }

    /**
     * Diese Methode setzt die Login-Daten.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @param userName Der Benutzername
     * @param password Das Passwort
     * @param pin Der PIN
     * @return Der Wahrheitswert, der besagt ob das setzen der Login-Daten erfolgreich war
     */
    public static boolean setCredentials(final EVAConnector evaConnector, final String uci, final Logger evaLogger, final String userName, final String password, final String pin) {
        // All three values are quote-escaped before insertion, because each sits inside an M
        // string literal.
        final String statement = MessageFormat.format("W $$SetCredentials^ETSPRO1(\"{0}\",\"{1}\",\"{2}\")", escapeMString(userName), escapeMString(password), escapeMString(pin));
        final String response = performCommand(evaConnector, uci, evaLogger, statement);
        // Only an exact "1" means the credentials were stored. A failed command yields false.
        return response.equals("1");
    }

    /**
     * Diese Methode liest den Benutzernamen, welcher in verschlüsselter Form vorliegt, entschlüsselt es und nimmt schließlich den String aus dem User und setzt ihn zusammen mit dem Domainnamen.
     * @param evaConnector Momentaner Connector
     * @param uci Momentaner UCI
     * @param evaLogger Logger, für die Warnung
     * @return Der Benutzername mit @kv-safenet.de - Domainendung
     */
    public static String fetchMailTo(final EVAConnector evaConnector, final String uci, final Logger evaLogger) {
        // $G yields an empty string if no user is stored, so PASSDEC then receives an empty
        // argument.
        final String statement = "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"USER\")))";
        final String response = performCommand(evaConnector, uci, evaLogger, statement);
        // The fixed domain suffix is appended even when the response is empty after a failed
        // command.
        return response + "@kv-safenet.de";
    }

}
