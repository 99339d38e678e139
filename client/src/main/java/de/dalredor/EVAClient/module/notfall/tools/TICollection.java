/*
 * Caches connection, service and timeout settings read from the MUMPS backend. Each load method
 * sends one command through the client's EVAConnector under the client's UCI, stores the answer in
 * a field, and the matching getter returns that field. Until a loader runs, getters return the
 * field defaults: empty strings, port -1, the built-in timeouts, false flags and a null server
 * address. loadAllSettings runs every loader in a fixed sequence. On command failures the
 * exception is logged as SEVERE; most loaders then keep the previous value, while the two
 * profile-flag loaders reset to false.
 */
package de.dalredor.EVAClient.module.notfall.tools;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TICollection {

    /**
     * Kept so that loaders needing the EIO value read it from the client at each call rather than
     * once in the constructor.
     */
    private final EVAClientInterface evaClient;

    /**
     * Connector, UCI and logger are taken from the client once in the constructor, and every
     * command in this class runs against this uci.
     */
    private final EVAConnector evaConnector;
    private final String uci;
    private final Logger logger;
    /**
     * GATEWAY & SERVER
     */
    private InetAddress serverIPTI;
    /**
     * Mittels -1 wird die Rückmeldung abgefangen, ob ein Fehler beim
     * Port-Muster vorliegt
     */
    private int serverPortTI = -1;

    /**
     * Set only by loadCrossedChoose, and true only when the stored answer is exactly "X".
     */
    private boolean crossedChoose;
    /**
     * Set only by loadCrossedGeneric, with the same "X" rule.
     */
    private boolean crossedGeneric;
    /**
     * KONNEKTOR VERBINDUNGEN
     */
    private String mandant = "";

    private String connectorIP = "";
    /**
     * Holds the port text chosen by loadSecure, "443" or "80", not the raw stored value; empty
     * until loaded.
     */
    private String secure = "";
    /**
     * Raw stored answer; stays empty when the first read fails.
     */
    private String secureCertificate = "";

    private String manufacturer = "";

    /**
     * Die Timeouts des Services (Standardwerte)
     */
    private int timeoutInit = 10;
    /**
     * Each default stays in effect when the matching field of the backend answer is missing or not
     * all digits; see parseTimeouts for the field order.
     */
    private int timeoutKVNR = 10;
    private int timeoutEGK = 30;
    private int timeoutCPS = 60;
    private int timeoutCNFD = 30;
    private int timeoutWND = 15;
    private int timeoutDNFD = 30;
    private int timeoutCDPE = 30;
    private int timeoutDDPE = 30;

    private String cardTerminalID = "";
    private String serviceVersions = "";

    public TICollection(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.uci = evaClient.getUCI();
        this.logger = evaClient.getLogger();
    }

    /**
     * Each loader catches its own command exceptions, so one failing command does not stop the
     * later loaders, and no loader reads a value set by another one.
     */
    public void loadAllSettings() {

        loadConnectorIP();
        loadServerIPTI();
        loadServerPortTI();
        loadServiceVersions();
        loadMandant();
        loadSecure();
        loadSecureCertificate();
        loadManufacturer();
        loadCardTerminalID();
        loadTimeouts();
        loadCrossedChoose();
        loadCrossedGeneric();

    }

    public void loadConnectorIP() {
        String statement = String.format("W $$getKonnektorIP^TIVER05(%s)", evaClient.getEIO());

        try {
            this.connectorIP = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getConnectorIP() {
        return connectorIP;
    }

    public void loadServerIPTI() {
        InetAddress answer = null;
        String statement = String.format("W $$GETSERVERIP^TIVER05(%s)", evaClient.getEIO());
        try {
            String result = evaConnector.executeCommand(uci, statement);
            // A literal address is parsed directly and a host name is resolved; if that fails,
            // serverIPTI keeps its previous value and the exception is logged without its stack
            // trace.
            serverIPTI = InetAddress.getByName(result);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        } catch (UnknownHostException ex) {
            logger.log(Level.SEVERE, "Probleme beim Parsen der IP");
        }
    }

    public InetAddress getServerIPTI() {
        return serverIPTI;
    }

    public void loadServerPortTI() {
        String statement = "W $$GETSERVERPORT^TIVER05()";

        try {
            String result = evaConnector.executeCommand(uci, statement);
            // Only all-digit answers are accepted: "8443" gives 8443, while an empty answer or
            // "80a" leaves the port at -1 or at its last loaded value.
            if ( result.matches("\\d+") ) {
                serverPortTI = Integer.parseInt(result);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public int getServerPortTI() {
        return serverPortTI;
    }

    public void loadServiceVersions() {
        String statement = "W $$GENSVER^TIVER03()";

        try {
            serviceVersions = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getServiceVersions() {
        return serviceVersions;
    }

    public void loadMandant() {
        String statement = String.format("W $$GINFO2^TIVER03(%d,%d,%d)", 3, 0, evaClient.getEIO());
        try {
            mandant = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getMandant() {
        return mandant;
    }

    public void loadSecure() {
        // $G yields an empty string for an undefined node, so an unset parameter arrives as ""
        // rather than as a command error.
        String statement = String.format("W $G(^PRM(\"%s\",\"%s\",\"%s\",\"%s\"))", "TI", "KONNEKTOR", "SECURE", "KOMMUNIKATION");
        try {
            String result = evaConnector.executeCommand(uci, statement);
            // Only "X" selects "443"; any other answer, including an empty one, selects "80".
            secure = result.equals("X") ? "443" : "80";
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getSecure() {
        return secure;
    }

    public void loadSecureCertificate() {
        String statement = String.format("W $G(^PRM(\"%s\",\"%s\",\"%s\",\"%s\"))", "TI", "KONNEKTOR", "TICLIENT", "SZERT");
        try {
            secureCertificate = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getSecureCertificate() {
        return secureCertificate;
    }

    public void loadManufacturer() {
        String statement = String.format("W $G(^PRM(\"%s\",\"%s\",\"%s\"))", "TI", "KONNEKTOR", "KHSELECTED");
        try {
            manufacturer = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void loadCardTerminalID() {
        String statement = String.format("W $$KINFO2^TIVER03(%d,%d,%d)", 6, 8, evaClient.getEIO());
        try {
            cardTerminalID = evaConnector.executeCommand(uci, statement);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    public String getCardTerminalID() {
        return cardTerminalID;
    }

    public void loadTimeouts() {
        final String statement = "W $$getTimeouts^TIVER03()";

        try {
            // The answer is one string of separated fields, handed to parseTimeouts.
            String rawTimeouts = evaConnector.executeCommand(uci, statement);
            parseTimeouts(rawTimeouts);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
    }

    private void parseTimeouts(String rawTimeouts) {
        // Limit -1 keeps trailing empty fields: "60" followed by eight \004 separators gives nine
        // entries, so timeoutCPS becomes 60 and the other eight keep their values because empty
        // fields fail the digit check. Without -1 the trailing empties would be dropped and the
        // length check below would reject the answer.
        final String[] timeouts = rawTimeouts.split("\004", -1);
        // Fewer than nine fields change nothing; fields beyond the ninth are ignored.
        if ( timeouts.length >= 9 ) {
            // Positions follow the backend answer, not the field declarations: 0 CPS, 1 DNFD, 2
            // DDPE, 3 EGK, 4 Init, 5 KVNR, 6 CNFD, 7 WND, 8 CDPE. A field such as "" or "1.5"
            // fails the digit check and keeps the current value.
            this.timeoutCPS = timeouts[0].matches("\\d+") ? Integer.parseInt(timeouts[0]) : timeoutCPS;
            this.timeoutDNFD = timeouts[1].matches("\\d+") ? Integer.parseInt(timeouts[1]) : timeoutDNFD;
            this.timeoutDDPE = timeouts[2].matches("\\d+") ? Integer.parseInt(timeouts[2]) : timeoutDDPE;
            this.timeoutEGK = timeouts[3].matches("\\d+") ? Integer.parseInt(timeouts[3]) : timeoutEGK;
            this.timeoutInit = timeouts[4].matches("\\d+") ? Integer.parseInt(timeouts[4]) : timeoutInit;
            this.timeoutKVNR = timeouts[5].matches("\\d+") ? Integer.parseInt(timeouts[5]) : timeoutKVNR;
            this.timeoutCNFD = timeouts[6].matches("\\d+") ? Integer.parseInt(timeouts[6]) : timeoutCNFD;
            this.timeoutWND = timeouts[7].matches("\\d+") ? Integer.parseInt(timeouts[7]) : timeoutWND;
            this.timeoutCDPE = timeouts[8].matches("\\d+") ? Integer.parseInt(timeouts[8]) : timeoutCDPE;
        } else {
            logger.log(Level.WARNING, "Die Timeouts konnten nicht ausgewertet werden -> nutze Standardwerte");
        }
    }

    public int getTimeoutCPS() {
        return this.timeoutCPS;
    }

    public int getTimeoutDNFD() {
        return this.timeoutDNFD;
    }

    public int getTimeoutDDPE() {
        return this.timeoutDDPE;
    }

    public int getTimeoutEGK() {
        return this.timeoutEGK;
    }

    public int getTimeoutInit() {
        return timeoutInit;
    }

    public int getTimeoutKVNR() {
        return this.timeoutKVNR;
    }

    public int getTimeoutCNFD() {
        return this.timeoutCNFD;
    }

    public int getTimeoutWND() {
        return this.timeoutWND;
    }

    public int getTimeoutCDPE() {
        return this.timeoutCDPE;
    }

    /**
     * Führt MUMPS Befehl aus, welcher einfach aussagekräftige (String)Antworten
     * liefert
     *
     * @param statement
     * @return String-Antwort oder leerer String
     */
    public String getData(String statement) {
        // Null, empty and failed answers all end as "", so callers cannot tell them apart.
        String answer = "";
        try {
            String result = evaConnector.executeCommand(uci, statement);
            if ( result != null ) {
                if ( !result.isEmpty() ) {
                    answer = result;
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        return answer;
    }

    /**
     * Führt MUMPS Befehl aus, wobei über erzeugte Antworten die Anzahl
     * gefundener Zeilen extrahiert wird.
     *
     * @param statement
     * @return Anzahl Statement
     */
    public int getCount(String statement) {
        // -1 marks a null, empty or failed answer; a non-numeric answer makes parseInt throw
        // NumberFormatException, which is not caught here and reaches the caller.
        int answer = -1;
        try {
            String result = evaConnector.executeCommand(uci, statement);
            if ( result != null ) {
                if ( !result.isEmpty() ) {
                    answer = Integer.parseInt(result);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }
        return answer;
    }

    public boolean isCrossedGeneric() {
        return this.crossedGeneric;
    }

    public void loadCrossedGeneric() {
        // "X" gives true; any other non-empty answer gives false, and a null, empty or failed
        // answer also gives false, so unlike most loaders a failed command resets the flag instead
        // of keeping its old value.
        boolean answer = false;
        String result;
        String statement = String.format("W $G(^PRM(\"%s\",\"%s\",\"%s\"))", "TI", "TIPROFIL", "GENERIC");

        try {
            result = evaConnector.executeCommand(uci, statement);
            if ( result != null ) {
                if ( !result.isEmpty() ) {
                    answer = result.equals("X") ? true : answer;
                    crossedGeneric = answer;
                    return;
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }

        crossedGeneric = answer;
    }

    public boolean isCrossedChoose() {
        return crossedChoose;
    }

    public void loadCrossedChoose() {
        // Same rules as loadCrossedGeneric: only "X" sets the flag, and any failure resets it to
        // false.
        final String statement = String.format("W $G(^PRM(\"%s\",\"%s\",\"%s\"))", "TI", "TIPROFIL", "CHOOSE");
        boolean answer = false;
        String result;
        try {
            result = evaConnector.executeCommand(uci, statement);
            if ( result != null ) {
                if ( !result.isEmpty() ) {
                    answer = result.equals("X") ? true : answer;
                    crossedChoose = answer;
                    return;
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Ein M-Befehl wurde nicht ordnungsgemäß ausgeführt", ex);
        }

        crossedChoose = answer;
    }

    /**
     * Bypasses the backend; a later successful loadServerIPTI overwrites this value.
     */
    public void setServerIPTI(InetAddress serverIPTI) {
        this.serverIPTI = serverIPTI;
    }

    /**
     * No range check; a later loadServerPortTI replaces this value only when the answer is all
     * digits.
     */
    public void setServerPortTI(int serverPortTI) {
        this.serverPortTI = serverPortTI;
    }

    /**
     * A later successful loadConnectorIP overwrites this value.
     */
    public void setConnectorIP(String connectorIP) {
        this.connectorIP = connectorIP;
    }

}
