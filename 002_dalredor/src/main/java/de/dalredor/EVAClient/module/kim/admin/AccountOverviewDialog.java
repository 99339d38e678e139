package de.dalredor.EVAClient.module.kim.admin;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.File;
import java.rmi.RemoteException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import okhttp3.OkHttpClient;

/**
 * All configuration is static, so the values set by initVariables are shared by every instance and
 * must be set before they are used.
 */
public class AccountOverviewDialog extends javax.swing.JDialog {

    private static List<Account> listAccounts;
    private static AccountTableModel tableModelAccounts;
    private static org.jdesktop.swingx.JXTable tableAccounts;

    private static int lastAccountIndex;

    private static String domainNameDgn;
    private static String mailserverDomain;
    private static OkHttpClient partnerHttpClient;
    private static OkHttpClient konnektorHttpClient;
    private static OkHttpClient dummyHttpClient;
    private static String dgnKimManagementUrl;
    private static String kimClientmodulIP;
    private static String kimClientmodulHttpPort;
    private static String kimClientAdminmodulUrl;
    private static String konnektorId;
    private static String konnektorIP;
    private static String clientsystemCertFilename;
    private static String kimClientmodulCertFilename;
    private static String konnektorCertFilename;
    private static String certDirectoryName;
    private static String dgnKimManagementApiKey;
    private boolean sonderfunktionenSichtbar;

    private static String kubez;
    private static String yamlFilename;
    private static String clientsystemCertPin;
    private static String kimClientmodulCertPin;
    private static String dgnCertPassword;
    private static String kimClientVersion;
    private static List<Integer> listEIO;
    private static Map<Integer, List<String>> mapMandantIdsOfEIO;
    private static List<String> listAllMandantIds;
    private static Map<Integer, Card> mapAvailableSMCBs;

    public static final String REQUEST_SERIALNUMBER = "Seriennummer des Konnektors abfragen";
    public static final String REQUEST_KONNEKTORCERT = "Konnektorzertifikat herunterladen";
    public static final String REQUEST_CLIENTSYSTEMCERT = "Clientsystemzertifikat am Konnektor erstellen";

    /**
     * A modal dialog owned by the main frame. It is disposed, not hidden, when closed.
     */
    public AccountOverviewDialog() {
        super(KIM.evaClient.getMainFrame(), true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle(KIM.uci + " - Übersicht über die KIM-Benutzerkonten");
    }

    public static String initVariables() {
        try {
            kubez = KIM.evaConnector.getKUBEZ(KIM.uci);
            // These KUBEZ values select the test telematics domains, the test management URL and a
            // local kimTest certificate directory. Only this branch checks the DGN certificate
            // expiry.
            if ("ABASTU".equals(kubez) || "ABAUPD".equals(kubez) || "ABATES".equals(kubez)) {
                domainNameDgn = "dgn.kim.telematik-test";
                mailserverDomain = "mail.ibm.kim.telematik-test";
                dgnKimManagementUrl = "https://cgi.gusbox.de:8443/ru/kim_management/partner";
                certDirectoryName = System.getProperty("user.dir") + File.separator + "kimTest" + File.separator;
                String dgnExpiration = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"partner\",\"DGNcert.p12.validTo\"))");
                if (dgnExpiration.matches("^\\d{8}$")) {
                    GregorianCalendar calNow = new GregorianCalendar();
                    int year = calNow.get(GregorianCalendar.YEAR);
                    int month = calNow.get(GregorianCalendar.MONTH) + 1;
                    int day = calNow.get(GregorianCalendar.DAY_OF_MONTH);
                    // Packs today's date as yyyyMMdd, so 15 January 2024 becomes 20240115. The
                    // month gets +1 because GregorianCalendar months count from 0.
                    int dateInteger = year * 10000 + month * 100 + day;
                    // The dates are compared as plain yyyyMMdd integers, not as calendar days. For
                    // example, an expiry of 20240310 against today 20240115 gives 195 and warns,
                    // while 20240320 gives 205 and does not. An expiry already in the past gives a
                    // negative difference and always warns.
                    if (Integer.parseInt(dgnExpiration) - dateInteger <= 200) {
                        int expirationInteger = Integer.parseInt(dgnExpiration);
                        int yearExpiration = expirationInteger / 10000;
                        int monthExpiration = (expirationInteger % 10000) / 100;
                        int dayExpiration = expirationInteger % 100;
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                                String.format("Warnung: Das DGN-Zertifikat läuft am %02d.%02d.%4d ab.", dayExpiration, monthExpiration, yearExpiration));
                    }
                }
                else if (dgnExpiration.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$")) {
                    // Reached only when the stored value has no trailing Z, so the same parser
                    // handles both this format and yyyyMMdd storage.
                    GregorianCalendar calExpir = getGregorianCalendar(dgnExpiration);
                    GregorianCalendar calComparison = new GregorianCalendar();
                    calComparison.add(GregorianCalendar.MONTH, 2);
                    if (calExpir != null && calExpir.before(calComparison)) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                                String.format("Warnung: Das DGN-Zertifikat läuft am %02d.%02d.%4d ab.", calExpir.get(GregorianCalendar.DAY_OF_MONTH), 
                                        calExpir.get(GregorianCalendar.MONTH) + 1, calExpir.get(GregorianCalendar.YEAR)));
                    }
                }
                else {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                            "Das Ablaufdatum des DGN-Zertifikats wurde nicht in der Datenbank gefunden.");
                }
            }
            else {
                domainNameDgn = "dgn.kim.telematik";
                mailserverDomain = "mail.ibm.kim.telematik";
                dgnKimManagementUrl = "https://cgi.gusbox.de:8443/kim_management/partner";
                certDirectoryName = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"pathToCmConfig\"))");
            }
            // The subscripts here use doubled quotes, the MUMPS escape for a quote inside a string
            // literal. The references passed to executeCommand do not.
            dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
            clientsystemCertFilename = "eva.p12";
            konnektorCertFilename = "konnektor.cer";
            
            kimClientmodulIP = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"clientmodul\",\"IP\"))");
            // Falls back to the EVABOX IP when no client module IP is stored. If both are empty,
            // initialisation stops with an error.
            if (kimClientmodulIP.isEmpty()) {
                kimClientmodulIP = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"EVABOX\",\"IP\"))");
            }
            if (kimClientmodulIP.isEmpty()) {
                // Results are either "SUCCESS" or "ERROR&&" followed by a message, so callers
                // split on "&&".
                return "ERROR&&Fehler beim Setzen der Variablenwerte: Die IP-Adresse des KIM-Clientmoduls konnte nicht gelesen werden.";
            }
            kimClientmodulCertFilename = "kim.p12";
            kimClientmodulHttpPort = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\"))");
            kimClientAdminmodulUrl = "https://" + kimClientmodulIP + ":" + kimClientmodulHttpPort + "/am";
            konnektorId = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"konnektorId\"))");
            konnektorIP = KIM.evaConnector.executeCommand(KIM.uci, "W $$getKonnektorIpForId^TIVER05(\"" + konnektorId + "\")");
            yamlFilename = "cm.yaml";
            String command;
            // A numeric Konnektor id selects a PIN stored under that id. Any other id, including
            // an empty one, falls back to the global key.
            if (konnektorId != null && konnektorId.matches("\\d+")) {
                command = "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"" + konnektorId + "\",\"eva.p12.pw\")))";
            }
            else {
                command = "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12.pw\")))";
            }
            clientsystemCertPin = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, command);
            if (clientsystemCertPin == null || clientsystemCertPin.isEmpty()) {
                clientsystemCertPin = "123456";
            }
            kimClientmodulCertPin = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KIM\",\"kim.p12.pw\")))");
            if (kimClientmodulCertPin == null || kimClientmodulCertPin.isEmpty()) {
                kimClientmodulCertPin = "123456";
            }
            dgnCertPassword = "<DGN_CERT_PASSWORD>";
            String[][] certArray = readCertificateValidTo();
            // The local certificates warn within six months of expiry, but the DGN certificate
            // warns only within two months.
            GregorianCalendar calComparison = new GregorianCalendar();
            calComparison.add(GregorianCalendar.MONTH, 6);
            // Column 1 of each row holds the validTo value. Judging by the warning texts, rows 0,
            // 1 and 2 are the client system, Konnektor and KIM certificates.
            GregorianCalendar calExpir = getGregorianCalendar(certArray[0][1]);
            if (calExpir != null && calExpir.before(calComparison)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                        String.format("Warnung: Das Clientsystem-Zertifikat läuft am %02d.%02d.%4d ab.", calExpir.get(GregorianCalendar.DAY_OF_MONTH), 
                                calExpir.get(GregorianCalendar.MONTH) + 1, calExpir.get(GregorianCalendar.YEAR)));
            }
            calExpir = getGregorianCalendar(certArray[1][1]);
            if (calExpir != null && calExpir.before(calComparison)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                        String.format("Warnung: Das Konnektor-Zertifikat läuft am %02d.%02d.%4d ab.", calExpir.get(GregorianCalendar.DAY_OF_MONTH), 
                                calExpir.get(GregorianCalendar.MONTH) + 1, calExpir.get(GregorianCalendar.YEAR)));
            }
            calExpir = getGregorianCalendar(certArray[2][1]);
            if (calExpir != null && calExpir.before(calComparison)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                        String.format("Warnung: Das KIM-Zertifikat läuft am %02d.%02d.%4d ab.", calExpir.get(GregorianCalendar.DAY_OF_MONTH), 
                                calExpir.get(GregorianCalendar.MONTH) + 1, calExpir.get(GregorianCalendar.YEAR)));
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Setzen der Variablenwerte: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            return "ERROR&&" + message;
        }
        return "SUCCESS";
    }

    public static GregorianCalendar getGregorianCalendar(String isoDate) {
        // Accepts only "yyyy-MM-ddTHH:mm:ss" with an optional trailing Z. Any other input,
        // including null, returns null, and callers then skip the expiry warning.
        if (isoDate != null && isoDate.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z{0,1}")) {
            /* Umwandlung des ISO-Datums in ein GregorianCalendar */
            String expirationDate = isoDate.split("T")[0];
            String expirationTime = isoDate.split("T")[1];
            int yearExpiration = Integer.parseInt(expirationDate.split("-")[0]);
            int monthExpiration = Integer.parseInt(expirationDate.split("-")[1]);
            int dayExpiration = Integer.parseInt(expirationDate.split("-")[2]);
            int hourExpiration = Integer.parseInt(expirationTime.split(":")[0]);
            int minuteExpiration = Integer.parseInt(expirationTime.split(":")[1]);
            // The first two characters drop a trailing Z. The Z is otherwise ignored, so the
            // result is built in the default time zone, not UTC.
            int secondExpiration = Integer.parseInt(expirationTime.split(":")[2].substring(0, 2));
            // The month is lowered by 1 because GregorianCalendar months count from 0.
            GregorianCalendar calExpir = new GregorianCalendar(yearExpiration, monthExpiration - 1, dayExpiration, hourExpiration, minuteExpiration, secondExpiration);
            return calExpir;
        }
        return null;
    }

}
