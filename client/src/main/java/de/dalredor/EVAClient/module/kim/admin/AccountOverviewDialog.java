package de.dalredor.EVAClient.module.kim.admin;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;
import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;
import de.dalredor.EVAClient.dialogs.EVAFileChooserDialog;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.am.CardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.CardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.StandardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.VZDResponse;
import de.dalredor.EVAClient.module.kim.admin.am.VersionResponse;
import de.dalredor.EVAClient.module.kim.admin.partner.CertResponse;
import de.dalredor.EVAClient.module.kim.admin.partner.DeleteRequest;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyHostnameVerifier;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummySSLSocketFactory;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyX509TrustManager;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jdesktop.swingx.JXTable;

/**
 * Modal dialog that owns the account table. Apart from sonderfunktionenSichtbar all of its state
 * is static, so the static database, certificate and HTTP helpers below and the static getters
 * work on the same configuration and account list without an instance. An instance exists to show
 * the window and to host the inner Action classes and popup menus, which reach back to it for
 * dispose() and createAccount.
 */
public class AccountOverviewDialog extends javax.swing.JDialog {

    /**
     * Accounts read by readAccountInformation, kept sorted by ascending account index. Every
     * handler maps the selected table row with convertRowIndexToModel and uses the result as a
     * position in this list, so after any change the list is reread and a fresh table model is set
     * on the table. readAccountInformation assigns a new list instead of clearing this one, so a
     * reference obtained earlier through getListAccounts keeps the old contents.
     */
    private static List<Account> listAccounts;
    /**
     * Table model and table are created in showComponents; after changes the handlers replace the
     * model through setTableModelAccounts and then set it with getTableAccounts().setModel, so the
     * table follows the reread listAccounts.
     */
    private static AccountTableModel tableModelAccounts;
    private static org.jdesktop.swingx.JXTable tableAccounts;

    /**
     * Highest account index found by readAccountInformation. New accounts get lastAccountIndex +
     * 1; when no account is stored the value is left as it was, 0 on first use, so the first
     * account gets index 1.
     */
    private static int lastAccountIndex;

    /**
     * Mail domains chosen by initVariables from kubez: a test pair when kubez is one of the three
     * test keys, otherwise the production pair. mailserverDomain goes into every login context
     * built by insertLoginContext.
     */
    private static String domainNameDgn;
    private static String mailserverDomain;
    /**
     * HTTP clients built in showComponents: partnerHttpClient authenticates with the DGN keystore
     * from the database, konnektorHttpClient with the client system keystore eva.p12, and
     * dummyHttpClient uses the Dummy socket factory, trust manager and hostname verifier. They
     * stay null until showComponents runs, or for the dummy client until requestKimClientVersion
     * runs, and the methods using them rely on that.
     */
    private static OkHttpClient partnerHttpClient;
    private static OkHttpClient konnektorHttpClient;
    private static OkHttpClient dummyHttpClient;
    /**
     * Base URL of the partner management service, read from ^PRM with a built-in default when the
     * node is missing; createKimClientmodulCert appends the path segment csr to it.
     */
    private static String dgnKimManagementUrl;
    private static String kimClientmodulIP;
    private static String kimClientmodulHttpPort;
    private static String kimClientAdminmodulUrl;
    /**
     * Connector id from ^PRM("TI","KONNEKTOR","konnektorId"). Only a purely numeric id selects the
     * per-connector subscripts for eva.p12, its password and konnektor.cer; any other value, the
     * empty string included, falls back to the shared subscripts without an id.
     */
    private static String konnektorId;
    private static String konnektorIP;
    /**
     * File names without directory; they are appended to certDirectoryName when a keystore or the
     * connector certificate is looked for or written.
     */
    private static String clientsystemCertFilename;
    private static String kimClientmodulCertFilename;
    private static String konnektorCertFilename;
    /**
     * Directory for certificate files, kept with a trailing separator because file names are
     * appended directly. It may name a directory that does not exist; each user checks File.exists
     * and, if needed, asks for another one through updateCertDirectoryName, whose choice replaces
     * this field.
     */
    private static String certDirectoryName;
    /**
     * API key of the partner management service. It is reread from the database after running
     * KIMPRM^KIMAM before certificates or accounts are created, and createKimClientmodulCert sends
     * it in the Authorization header.
     */
    private static String dgnKimManagementApiKey;
    /**
     * Whether the second button row with the special functions is visible; btnSonderfunktionen
     * toggles it and asks for a password only when the row is about to be shown.
     */
    private boolean sonderfunktionenSichtbar;

    /**
     * Environment key returned by getKUBEZ. The three test keys checked in initVariables select
     * the test domains, URL and directory; ABASTU alone also sets environmentPU: false in the YAML
     * file and unlocks the menu item that writes the DGN keystore.
     */
    private static String kubez;
    private static String yamlFilename;
    /**
     * Keystore PINs used to open eva.p12 and kim.p12 and written into the YAML file. initVariables
     * decodes them with PASSDEC^UTIL1 and falls back to a fixed default PIN when nothing is
     * stored; the import flows overwrite them through the setters before they write anything.
     */
    private static String clientsystemCertPin;
    private static String kimClientmodulCertPin;
    /**
     * Password of the DGN keystore; createPartnerHttpClient opens the keystore with it and
     * createKimClientmodulCertOpenSSL passes it to the script.
     */
    private static String dgnCertPassword;
    /**
     * Version reported by the KIM client module, or 1.0 when the module has no version resource.
     * createAccount uses a separate creation dialog for every version except exactly 1.5.
     */
    private static String kimClientVersion;
    /**
     * Filled by collectMandantenInformation: the EIO numbers in the order the database lists them
     * and, for each number, the mandant ids assigned to it.
     */
    private static List<Integer> listEIO;
    private static Map<Integer, List<String>> mapMandantIdsOfEIO;
    /**
     * All mandant ids from getAllMandantIds^KIMAM, or null when that query failed.
     */
    private static List<String> listAllMandantIds;
    /**
     * Result of the last SMC-B card query, keyed 1..n in the order of the answer.
     * updateCardHandle, createAccount and moveAccount overwrite it, so it holds the most recent
     * query.
     */
    private static Map<Integer, Card> mapAvailableSMCBs;

    /**
     * Request names given as display texts; equal literals are what this class hands to
     * KonnektorDialog.showComponents.
     */
    public static final String REQUEST_SERIALNUMBER = "Seriennummer des Konnektors abfragen";
    public static final String REQUEST_KONNEKTORCERT = "Konnektorzertifikat herunterladen";
    public static final String REQUEST_CLIENTSYSTEMCERT = "Clientsystemzertifikat am Konnektor erstellen";

    /**
     * Creates the modal dialog owned by the main frame; no components exist until showComponents
     * builds them, after it has loaded all data.
     */
    public AccountOverviewDialog() {
        super(KIM.evaClient.getMainFrame(), true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle(KIM.uci + " - Übersicht über die KIM-Benutzerkonten");
    }

    /**
     * Loads the configuration into the static fields and warns about certificates that expire
     * soon. It returns SUCCESS, or ERROR&& plus a message when the client module IP is missing or
     * a database call fails; warnings are shown as dialogs while it runs and do not change the
     * result. The DGN keystore is checked against today plus two months, only in the test branch,
     * and the client system, connector and KIM certificates against today plus six months.
     */
    public static String initVariables() {
        try {
            // kubez decides between the test branch and the production branch below; writeYAML and
            // the certificate menu read it again later.
            kubez = KIM.evaConnector.getKUBEZ(KIM.uci);
            if ("ABASTU".equals(kubez) || "ABAUPD".equals(kubez) || "ABATES".equals(kubez)) {
                domainNameDgn = "dgn.kim.telematik-test";
                mailserverDomain = "mail.ibm.kim.telematik-test";
                // $G with a second argument returns that default when the node is undefined, so
                // the URL always has a value.
                dgnKimManagementUrl = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"partner\",\"url\"),\"https://cgi.gusbox.de:8443/ru/kim_management/partner\")");
                // In the test branch the certificates live below the working directory in kimTest,
                // again with a trailing separator.
                certDirectoryName = System.getProperty("user.dir") + File.separator + "kimTest" + File.separator;
                String dgnExpiration = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"partner\",\"DGNcert.p12.validTo\"))");
                // The stored expiry is accepted in two forms: eight digits yyyyMMdd, compared as
                // one integer, or the ISO form yyyy-MM-ddTHH:mm with optional seconds, compared as
                // a calendar. Anything else, including the empty string of a missing node, leads
                // to the not-found message.
                if (dgnExpiration.matches("^\\d{8}$")) {
                    GregorianCalendar calNow = new GregorianCalendar();
                    // Calendar.add clamps the day to the length of the target month, so a month
                    // end two months on is still a valid day.
                    calNow.add(GregorianCalendar.MONTH, 2);
                    int year = calNow.get(GregorianCalendar.YEAR);
                    int month = calNow.get(GregorianCalendar.MONTH) + 1;
                    int day = calNow.get(GregorianCalendar.DAY_OF_MONTH);
                    // Packs the date two months from today as yyyyMMdd, so 15 January 2024 gives
                    // 20240315. The month gets +1 because GregorianCalendar months count from 0.
                    int dateInteger = year * 10000 + month * 100 + day;
                    // The expiry is compared as a yyyyMMdd integer with that date. An expiry
                    // already in the past always warns.
                    if (Integer.parseInt(dgnExpiration) <= dateInteger) {
                        // The integer is split back for the message: dividing by 10000 gives the
                        // year, the remainder divided by 100 the month, and the last two digits
                        // the day.
                        int expirationInteger = Integer.parseInt(dgnExpiration);
                        int yearExpiration = expirationInteger / 10000;
                        int monthExpiration = (expirationInteger % 10000) / 100;
                        int dayExpiration = expirationInteger % 100;
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                                String.format("Warnung: Das DGN-Zertifikat läuft am %02d.%02d.%4d ab.", dayExpiration, monthExpiration, yearExpiration));
                    }
                }
                else if (dgnExpiration.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?$")) {
                    // getGregorianCalendar returns null for a value it cannot read, and the null
                    // check below then skips the warning.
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
                    // Reached when the node is missing or holds neither accepted form; the dialog
                    // is informative and initialisation goes on.
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Initialisierung der Variablen",
                            "Das Ablaufdatum des DGN-Zertifikats wurde nicht in der Datenbank gefunden.");
                }
            }
            else {
                domainNameDgn = "dgn.kim.telematik";
                mailserverDomain = "mail.ibm.kim.telematik";
                dgnKimManagementUrl = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"partner\",\"url\"),\"https://cgi.gusbox.de:8443/kim_management/partner\")");
                // In production the directory comes from the database; an empty or wrong path is
                // not rejected here but later, where File.exists fails and the user is asked to
                // choose a directory.
                certDirectoryName = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"pathToCmConfig\"))");
            }
            // The global reference is passed as text with doubled quotes, which is how a quote is
            // written inside a MUMPS string literal, so it can be embedded in a string on the
            // database side.
            dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
            clientsystemCertFilename = "eva.p12";
            konnektorCertFilename = "konnektor.cer";
            
            // The IP is taken from the client module node and, when that is empty, from the EVABOX
            // node; only when both are empty does initialisation stop with an error.
            kimClientmodulIP = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"clientmodul\",\"IP\"))");
            if (kimClientmodulIP.isEmpty()) {
                kimClientmodulIP = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"EVABOX\",\"IP\"))");
            }
            if (kimClientmodulIP.isEmpty()) {
                return "ERROR&&Fehler beim Setzen der Variablenwerte: Die IP-Adresse des KIM-Clientmoduls konnte nicht gelesen werden.";
            }
            kimClientmodulCertFilename = "kim.p12";
            kimClientmodulHttpPort = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\"))");
            kimClientAdminmodulUrl = "https://" + kimClientmodulIP + ":" + kimClientmodulHttpPort + "/am";
            konnektorId = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"konnektorId\"))");
            // The connector IP is resolved by getKonnektorIpForId^TIVER05 from the connector id;
            // showComponents later checks it against a dotted IPv4 pattern and only warns when it
            // does not match.
            konnektorIP = KIM.evaConnector.executeCommand(KIM.uci, "W $$getKonnektorIpForId^TIVER05(\"" + konnektorId + "\")");
            yamlFilename = "cm.yaml";
            String command;
            // A numeric connector id selects the password node under that id, any other id the
            // shared node; the same rule picks the eva.p12 and konnektor.cer subscripts elsewhere
            // in this class.
            if (konnektorId != null && konnektorId.matches("\\d+")) {
                command = "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"" + konnektorId + "\",\"eva.p12.pw\")))";
            }
            else {
                command = "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12.pw\")))";
            }
            clientsystemCertPin = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, command);
            // Without a stored password the PIN falls back to a fixed default, so
            // createKonnektorHttpClient and writeYAML always get a non-empty value.
            if (clientsystemCertPin == null || clientsystemCertPin.isEmpty()) {
                clientsystemCertPin = "123456";
            }
            kimClientmodulCertPin = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KIM\",\"kim.p12.pw\")))");
            if (kimClientmodulCertPin == null || kimClientmodulCertPin.isEmpty()) {
                kimClientmodulCertPin = "123456";
            }
            // Fixed password of the DGN keystore, read later through getDgnCertPassword.
            dgnCertPassword = "<DGN_CERT_PASSWORD>";
            // readCertificateValidTo returns one row per certificate (client system, connector,
            // KIM keystore, CSR) with the found status in column 0 and the stored expiry in column
            // 1. After a database error only row 0 is filled, with ERROR and the message, and the
            // other rows hold null; getGregorianCalendar returns null for those values, so no
            // warning appears.
            String[][] certArray = readCertificateValidTo();
            GregorianCalendar calComparison = new GregorianCalendar();
            // One comparison date, today plus six months, is used for all three certificates; each
            // expiry before it gets its own warning.
            calComparison.add(GregorianCalendar.MONTH, 6);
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
            // The message is logged and returned with the ERROR&& prefix; showComponents splits
            // the prefix off and shows the rest.
            String message = "Fehler beim Setzen der Variablenwerte: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            return "ERROR&&" + message;
        }
        return "SUCCESS";
    }

    /**
     * Turns ISO date texts, such as the LocalDateTime text this class stores as validTo, into a
     * calendar in the default time zone.
     */
    public static GregorianCalendar getGregorianCalendar(String isoDate) {
        // Accepts only "yyyy-MM-ddTHH:mm" with optional ":ss" and an optional trailing Z. Any
        // other input, including null, returns null, and callers then skip the expiry warning.
        if (isoDate != null && isoDate.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?Z{0,1}")) {
            /* Umwandlung des ISO-Datums in ein GregorianCalendar */
            String expirationDate = isoDate.split("T")[0];
            // Splitting at T gives the date part and the time part; the pattern guarantees both
            // parts and purely numeric pieces, so the parseInt calls below cannot fail.
            String expirationTime = isoDate.split("T")[1];
            int yearExpiration = Integer.parseInt(expirationDate.split("-")[0]);
            int monthExpiration = Integer.parseInt(expirationDate.split("-")[1]);
            int dayExpiration = Integer.parseInt(expirationDate.split("-")[2]);
            int hourExpiration = Integer.parseInt(expirationTime.split(":")[0]);
            // substring(0, 2) drops a Z that may follow the minutes or seconds, so the UTC marker
            // is ignored and the time is read in the default time zone. 14:05Z gives minute 5 and
            // second 0; 14:05:30Z gives second 30.
            int minuteExpiration = Integer.parseInt(expirationTime.split(":")[1].substring(0, 2));
            int secondExpiration = expirationTime.split(":").length > 2 ? Integer.parseInt(expirationTime.split(":")[2].substring(0, 2)) : 0;
            // GregorianCalendar counts months from 0, so the month from the text is reduced by
            // one; month 03 becomes MARCH.
            GregorianCalendar calExpir = new GregorianCalendar(yearExpiration, monthExpiration - 1, dayExpiration, hourExpiration, minuteExpiration, secondExpiration);
            return calExpir;
        }
        return null;
    }

    /**
     * Rebuilds listAccounts from all nodes under ^PRM("TI","KIM","account"), one Account per
     * numeric subscript, and sets lastAccountIndex. Every field is read with the same pattern, a
     * missing node or value giving a default. Absence periods whose end has passed are switched
     * off in the database during the read. Returns SUCCESS, or ERROR&& plus a message when a
     * database call fails.
     */
    public static String readAccountInformation() {
        try {
            // Depth 5 reaches the account number and its field nodes below the three given
            // subscripts.
            Globals accountGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 5, new String[]{"TI", "KIM",
                "account"});

            listAccounts = new java.util.ArrayList<Account>();
            for (java.util.Map.Entry<String,GlobalMap> entry : accountGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                // Subscripts are account indices and are parsed as numbers; the index is the sort
                // key and is used in the database writes below.
                int index = Integer.parseInt(idString);
                Account account = new Account(index);

                GlobalMap mapAccount = accountGlobals.getGlobalMap().get(idString);

                GlobalMap testVorhanden;
                String value;

                // Pattern for each field: the child node must exist and carry a value, otherwise a
                // default applies. Most defaults are empty strings; state defaults to unknown and
                // the connector manufacturer to a fixed name.
                testVorhanden = mapAccount.get("cardHandle");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setCardHandle(value);

                testVorhanden = mapAccount.get("clientSystemId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setClientSystemId(value);

                testVorhanden = mapAccount.get("mandantId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setMandantId(value);

                testVorhanden = mapAccount.get("state");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "unknown";
                account.setState(value);

                testVorhanden = mapAccount.get("userId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setUserId(value);

                testVorhanden = mapAccount.get("username");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setUsername(value);

                testVorhanden = mapAccount.get("workplaceId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setWorkplaceId(value);

                testVorhanden = mapAccount.get("telematikId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setTelematikId(value);

                testVorhanden = mapAccount.get("konnektorSerial");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setKonnektorSerial(value);

                // The manufacturer later selects the SOAP base path in getCertificateENC; a
                // missing node gets the fixed default, which takes the default path there.
                testVorhanden = mapAccount.get("konnektorManu");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "Secunet";
                account.setKonnektorManufacturer(value);

                testVorhanden = mapAccount.get("iccsn");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setIccsn(value);

                boolean active;
                testVorhanden = mapAccount.get("active");
                // Only the exact text true switches the absence note on; any other stored value,
                // or none, means inactive.
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    value = testVorhanden.getValue().getValue();
                    active = "true".equals(value);
                }
                else
                    active = false;
                account.setActive(active);

                Calendar validFrom;
                testVorhanden = mapAccount.get("validFrom");
                // validFrom is read as yyyy-MM-dd with an optional THH:mm:ss part. A date that
                // does not split into four-, two- and two-digit pieces gives null; a time that
                // does not have exactly the form HH:mm:ss is ignored and leaves midnight.
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    value = testVorhanden.getValue().getValue();

                    String[] valueSplit = value.split("T");
                    String validFromDate;
                    String validFromTime;
                    // split drops trailing empty strings, so the length is 0 only when the value
                    // consists of T characters alone; an empty value gives one empty part and ends
                    // as null below.
                    if (valueSplit.length < 1) {
                        validFromDate = "";
                        validFromTime = "";
                    }
                    else if (valueSplit.length == 1) {
                        validFromDate = valueSplit[0];
                        validFromTime = "";
                    }
                    else {
                        validFromDate = valueSplit[0];
                        validFromTime = valueSplit[1];
                    }

                    if ((validFromDate == null) || (validFromDate.isEmpty()))
                        validFrom = null;
                    else {
                        String[] dateSplit = validFromDate.split("-");
                        if (dateSplit.length != 3)
                            validFrom = null;
                        else {
                            if ((dateSplit[0].matches("\\d{4}")) && (dateSplit[1].matches("\\d{2}")) && (dateSplit[2].matches("\\d{2}"))) {
                                // The calendar starts at midnight of that day in the default time
                                // zone; the time is added as offsets, so 08:30:15 moves it to
                                // 08:30:15 on the same day.
                                validFrom = new GregorianCalendar(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]) - 1, Integer.parseInt(dateSplit[2]));

                                if ((validFromTime != null) && (validFromTime.matches("\\d{2}:\\d{2}:\\d{2}"))) {
                                    String[] timeSplit = validFromTime.split(":");

                                    validFrom.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                                    validFrom.add(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                                    validFrom.add(Calendar.SECOND, Integer.parseInt(timeSplit[2]));
                                }
                            }
                            else
                                validFrom = null;
                        }
                    }
                }
                else
                    validFrom = null;
                account.setValidFrom(validFrom);

                Calendar validTo;
                testVorhanden = mapAccount.get("validTo");
                // validTo is read exactly like validFrom; in addition an end that has passed
                // switches the absence note off.
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    value = testVorhanden.getValue().getValue();

                    String[] valueSplit = value.split("T");
                    String validToDate;
                    String validToTime;
                    if (valueSplit.length < 1) {
                        validToDate = "";
                        validToTime = "";
                    }
                    else if (valueSplit.length == 1) {
                        validToDate = valueSplit[0];
                        validToTime = "";
                    }
                    else {
                        validToDate = valueSplit[0];
                        validToTime = valueSplit[1];
                    }

                    if ((validToDate == null) || (validToDate.isEmpty()))
                        validTo = null;
                    else {
                        String[] dateSplit = validToDate.split("-");
                        if (dateSplit.length != 3)
                            validTo = null;
                        else {
                            if ((dateSplit[0].matches("\\d{4}")) && (dateSplit[1].matches("\\d{2}")) && (dateSplit[2].matches("\\d{2}"))) {
                                validTo = new GregorianCalendar(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]) - 1, Integer.parseInt(dateSplit[2]));

                                if ((validToTime != null) && (validToTime.matches("\\d{2}:\\d{2}:\\d{2}"))) {
                                    String[] timeSplit = validToTime.split(":");

                                    validTo.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                                    validTo.add(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                                    validTo.add(Calendar.SECOND, Integer.parseInt(timeSplit[2]));
                                }
                                // An expired absence period is switched off and cleared in the database
                                Calendar calNow = new GregorianCalendar();
                                // compareTo below zero means the end lies before now. The account
                                // is then set inactive and active, validTo and validFrom are
                                // cleared in the database at once, so opening the overview changes
                                // stored data; in the Account validTo becomes null while validFrom
                                // keeps the value already set.
                                if (validTo.compareTo(calNow) < 0) {
                                    validTo = null;
                                    account.setActive(false);

                                    // index is a parsed int, so it goes into the command unquoted.
                                    // A failure of any of these writes throws and ends the whole
                                    // read in the catch block with ERROR&&, leaving listAccounts
                                    // filled only with the accounts added so far.
                                    KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"active\")=\"false\"");
                                    KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"validTo\")=\"\"");
                                    KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"validFrom\")=\"\"");
                                }
                            }
                            else
                                validTo = null;
                        }
                    }
                }
                else
                    validTo = null;
                account.setValidTo(validTo);

                // The remaining fields hold the absence message and the directory entry data
                // written by insertOOO and insertVZD.
                testVorhanden = mapAccount.get("message");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setMessage(value);

                testVorhanden = mapAccount.get("localityName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setLocalityName(value);

                testVorhanden = mapAccount.get("organization");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setOrganization(value);

                testVorhanden = mapAccount.get("otherName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setOtherName(value);

                testVorhanden = mapAccount.get("postalCode");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setPostalCode(value);

                testVorhanden = mapAccount.get("stateOrProvinceName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setStateOrProvinceName(value);

                testVorhanden = mapAccount.get("streetAddress");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setStreetAddress(value);

                testVorhanden = mapAccount.get("subject");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setSubject(value);

                testVorhanden = mapAccount.get("title");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setTitle(value);

                testVorhanden = mapAccount.get("commonName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setCommonName(value);

                testVorhanden = mapAccount.get("displayName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setDisplayName(value);

                testVorhanden = mapAccount.get("givenName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setGivenName(value);

                testVorhanden = mapAccount.get("surname");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setSurname(value);

                // Keep the list sorted by account index
                int position = listAccounts.size();
                // Insertion step: starting at the end, the position moves left past every account
                // with a larger index. With indices 1, 3 and 7 already listed, index 5 stops at
                // position 2 and the list becomes 1, 3, 5, 7. Subscripts are unique, so equal
                // indices do not occur.
                while ((position > 0) && (listAccounts.get(position - 1).getIndex() > index))
                    position --;
                listAccounts.add(position, account);
            }

            // The list is sorted, so its last element has the highest index.
            int size = listAccounts.size();
            if (size > 0)
                lastAccountIndex = listAccounts.get(size - 1).getIndex();

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen der Benutzerkontendaten: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * Reads the practice setting codes under
     * ^PRM("EPA","mapping","DocumentEntry","practiceSettingCode") into a map keyed by the numeric
     * subscript. Nodes without code are skipped; level defaults to 0, displayName to the code and
     * codeSystem to empty. When the read or a number conversion fails, the entries collected so
     * far stay and key 0 gets a Specialization whose display name carries the error text. The
     * returned map is never null.
     */
    public static java.util.Map<Integer,Specialization> readPracticeSetting() {
        java.util.Map<Integer,Specialization> mapSpecialization = new java.util.HashMap<Integer,Specialization>();
        int index = 1;
        try {
            // Depth 7 covers the four given subscripts, the numeric entry key and its child nodes.
            Globals practiceGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 7, new String[]{"EPA", "mapping",
                "DocumentEntry", "practiceSettingCode"});

            for (java.util.Map.Entry<String,GlobalMap> entry : practiceGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                index = Integer.parseInt(idString);

                GlobalMap mapPractice = practiceGlobals.getGlobalMap().get(idString);

                GlobalMap testVorhanden;

                testVorhanden = mapPractice.get("code");
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    String code = testVorhanden.getValue().getValue();
                    String level;
                    testVorhanden = mapPractice.get("level");
                    if (testVorhanden!= null && testVorhanden.getValue() != null)
                        level = testVorhanden.getValue().getValue();
                    else
                        level = "0";
                    String displayName;
                    testVorhanden = mapPractice.get("displayName");
                    if (testVorhanden!= null && testVorhanden.getValue() != null)
                        displayName = testVorhanden.getValue().getValue();
                    else
                        displayName = code;
                    String codeSystem;
                    testVorhanden = mapPractice.get("codeSystem");
                    if (testVorhanden!= null && testVorhanden.getValue() != null)
                        codeSystem = testVorhanden.getValue().getValue();
                    else
                        codeSystem = "";

                    // The level is parsed here, so a non-numeric level throws
                    // NumberFormatException, which the catch block turns into the error entry.
                    mapSpecialization.put(index, new Specialization(Integer.parseInt(level), code, codeSystem, displayName));
                }
            }
        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            String message = "Fehler beim Lesen der Spezialisierungen: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, null, ex);

            // The failure is reported through key 0 and the display name slot; OldEditVzdAction
            // looks at key 0 before it uses the map.
            mapSpecialization.put(0, new Specialization(0, "", "", message));
        }
        return mapSpecialization;
    }

    /**
     * Writes the account's base data below ^PRM("TI","KIM","account",index) in one setGlobals
     * call, one child node per field. Password, absence note and directory data are not part of
     * it; insertPassword, insertOOO and insertVZD write those. The iccsn node is only included
     * when the account has a non-empty iccsn.
     */
    public static String insertNewAccount(Account account) {
        Globals newAccount = new Globals("PRM", new String[]{"TI", "KIM", "account", String.valueOf(account.getIndex())});

        Global cardHandle = new Global(new String[]{"cardHandle"});
        cardHandle.setValue(account.getCardHandle());
        newAccount.addGlobal(cardHandle);
        Global clientSystemId = new Global(new String[]{"clientSystemId"});
        clientSystemId.setValue(account.getClientSystemId());
        newAccount.addGlobal(clientSystemId);
        Global mandantId = new Global(new String[]{"mandantId"});
        mandantId.setValue(account.getMandantId());
        newAccount.addGlobal(mandantId);
        Global userId = new Global(new String[]{"userId"});
        userId.setValue(account.getUserId());
        newAccount.addGlobal(userId);
        Global workplaceId = new Global(new String[]{"workplaceId"});
        workplaceId.setValue(account.getWorkplaceId());
        newAccount.addGlobal(workplaceId);
        Global username = new Global(new String[]{"username"});
        username.setValue(account.getUsername());
        newAccount.addGlobal(username);
        Global telematikId = new Global(new String[]{"telematikId"});
        telematikId.setValue(account.getTelematikId());
        newAccount.addGlobal(telematikId);
        Global konnektorSerial = new Global(new String[]{"konnektorSerial"});
        konnektorSerial.setValue(account.getKonnektorSerial());
        newAccount.addGlobal(konnektorSerial);
        Global konnektorManu = new Global(new String[]{"konnektorManu"});
        konnektorManu.setValue(account.getKonnektorManufacturer());
        newAccount.addGlobal(konnektorManu);

        String iccsnValue = account.getIccsn();
        if ((iccsnValue != null) && (!iccsnValue.isEmpty())) {
            Global iccsn = new Global(new String[]{"iccsn"});
            iccsn.setValue(account.getIccsn());
            newAccount.addGlobal(iccsn);
        }

        Global state = new Global(new String[]{"state"});
        state.setValue(account.getState());
        newAccount.addGlobal(state);

        try {
            // All nodes reach the database in this single call; a RemoteException or
            // MumpsExecuteException becomes ERROR&& plus the message.
            KIM.evaConnector.setGlobals(KIM.uci, newAccount);

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben des Benutzerkontos in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * Stores the password as encoded by PASSENC^UTIL1 in the account's password node. prepare
     * doubles quotes so the text stays one MUMPS string literal and cuts results longer than 256
     * characters to 255.
     */
    public static String insertPassword(int index, char[] password) {
        try {
            KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index +
                    ",\"password\")=$$PASSENC^UTIL1(\"" + prepare(new String(password)) + "\")");

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben des Passworts: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * Returns what PASSDEC^UTIL1 yields for the stored value, or ERROR&& plus a message. Callers
     * treat an empty string and the ERROR&& prefix alike as no stored password and fall back to a
     * RequestDialog that asks for it.
     */
    public static String readPassword(int index) {
        try {
            return KIM.evaConnector.executeCommand(KIM.uci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KIM\",\"account\"," + index +
                    ",\"password\")))");
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen des Passworts: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * Writes the absence note of one account: active as true or false, the two dates and the
     * message as given. readAccountInformation only turns the dates back into calendars when they
     * have the form yyyy-MM-dd with an optional THH:mm:ss, and it clears them once validTo has
     * passed.
     */
    public static String insertOOO(int index, boolean active, String strValidTo, String strValidFrom, String message) {
        Globals accountGlobals = new Globals("PRM", new String[]{"TI", "KIM", "account", String.valueOf(index)});

        Global activeGlobal = new Global(new String[]{"active"});
        activeGlobal.setValue(Boolean.toString(active));
        accountGlobals.addGlobal(activeGlobal);

        Global validFromGlobal = new Global(new String[]{"validFrom"});
        validFromGlobal.setValue(strValidFrom);
        accountGlobals.addGlobal(validFromGlobal);

        Global validToGlobal = new Global(new String[]{"validTo"});
        validToGlobal.setValue(strValidTo);
        accountGlobals.addGlobal(validToGlobal);

        Global messageGlobal = new Global(new String[]{"message"});
        messageGlobal.setValue(message);
        accountGlobals.addGlobal(messageGlobal);

        try {
            KIM.evaConnector.setGlobals(KIM.uci, accountGlobals);

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String returnString = "Fehler beim Schreiben der Abwesenheitsnotiz in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + returnString;
        }
    }

    /**
     * Writes the directory entry fields in one setGlobals call; commonName, displayName, givenName
     * and surname, which readAccountInformation also reads, are not written here.
     */
    public static String insertVZD(Account account) {
        Globals accountGlobals = new Globals("PRM", new String[]{"TI", "KIM", "account", String.valueOf(account.getIndex())});

        Global localityName = new Global(new String[]{"localityName"});
        localityName.setValue(account.getLocalityName());
        accountGlobals.addGlobal(localityName);

        Global organization = new Global(new String[]{"organization"});
        organization.setValue(account.getOrganization());
        accountGlobals.addGlobal(organization);

        Global otherName = new Global(new String[]{"otherName"});
        otherName.setValue(account.getOtherName());
        accountGlobals.addGlobal(otherName);

        Global postalCode = new Global(new String[]{"postalCode"});
        postalCode.setValue(account.getPostalCode());
        accountGlobals.addGlobal(postalCode);

        Global stateOrProvinceName = new Global(new String[]{"stateOrProvinceName"});
        stateOrProvinceName.setValue(account.getStateOrProvinceName());
        accountGlobals.addGlobal(stateOrProvinceName);

        Global streetAddress = new Global(new String[]{"streetAddress"});
        streetAddress.setValue(account.getStreetAddress());
        accountGlobals.addGlobal(streetAddress);

        Global subject = new Global(new String[]{"subject"});
        subject.setValue(account.getSubject());
        accountGlobals.addGlobal(subject);

        Global title = new Global(new String[]{"title"});
        title.setValue(account.getTitle());
        accountGlobals.addGlobal(title);

        try {
            KIM.evaConnector.setGlobals(KIM.uci, accountGlobals);

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der VZD-Einträge in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

  /**
   * Liest die gespeicherte Seriennummer des Konnektors aus der Datenbank und gibt sie
als String zurück. Bei einem Fehler wird "ERROR" zurückgegeben.
   */
  public static String readKonnektorSerialNumber()
  {
    try
    {
      // $G gives an empty string for a missing node, so a missing serial number comes back empty,
      // not as an error; doPreparations treats anything shorter than ten characters as not found.
      return KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SN\"))");
    } catch (RemoteException | MumpsExecuteException ex)
    {
      KIM.logger.log(Level.SEVERE, null, ex);
      // Failures return just ERROR without the && separator, which doPreparations recognises with
      // startsWith("ERROR").
      return "ERROR";
    }
  }

  /**
   * Writes the serial number (and optionally the firmware version) of the connector to the database. The input String
can either contain only the serial number of the connector, or additionally the separator symbol<br>
"&&"<br>
and the firmware version of the connector.
   */
  public static String insertKonnektorSerialNumber(String konnektorVersion)
  {
    // An input SERIAL&&VERSION splits into two parts; without && the array has one element and
    // only the serial number is stored, and parts after the second are ignored.
    String[] konnektorVersionSplit = konnektorVersion.split("&&");
    try
    {
      // prepare doubles embedded quotes so the value stays inside the MUMPS string literal.
      KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KONNEKTOR\",\"SN\")=\"" + prepare(konnektorVersionSplit[0]) + "\"");
      if (konnektorVersionSplit.length > 1)
      {
        KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KONNEKTOR\",\"FirmwareVersion\")=\"" + prepare(konnektorVersionSplit[1]) + "\"");
        // The result carries the SUCCESS&& prefix so callers can show the text after the
        // separator.
        return "SUCCESS&&Die Seriennummer des Konnektors " + konnektorVersionSplit[0] + " wurde gespeichert. Die Firmware-Version des Konnektors wurde gespeichert.";
      } else
      {
        return "SUCCESS&&Die Seriennummer des Konnektors " + konnektorVersionSplit[0] + " wurde gespeichert.";
      }
    } catch (RemoteException | MumpsExecuteException ex)
    {
      String message = "Fehler beim Eintragen der Seriennummer des Konnektors in die Datenbank: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
Inserts the account status passed in 'state' into the respective field (by index) in the
database.
   */
  public static String insertState(int index, String state)
  {
    try
    {
      // index is an int and goes into the subscript directly; the state text is quoted with
      // prepare.
      KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"state\")=\"" + prepare(state) + "\"");
      return "SUCCESS";
    } catch (RemoteException | MumpsExecuteException ex)
    {
      String message = "Fehler beim Eintragen des Benutzerkonten-Status in die Datenbank: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
   * Deletes the contexts of the account with the given index in the database and, if requested,
the account itself.
   */
  public static String deleteContexts(int index, boolean deleteAccount)
  {
    try
    {
      // deleteContexts^KIMAM gets the index and 1 or 0 for deleteAccount; what it removes is
      // decided on the database side.
      KIM.evaConnector.executeCommand(KIM.uci, "D deleteContexts^KIMAM(" + index + "," + (deleteAccount ? "1" : "0") + ")");
      return "SUCCESS";
    } catch (RemoteException | MumpsExecuteException ex)
    {
      String message = "Fehler beim Löschen des Benutzerkontos: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
Creates the table model for the account table with its column headers.
   */
  public static AccountTableModel createAccountTableModel()
  {
    // header for the columns of the table model
    String[] columnNames =
    {
      "KIM-Mailadresse", "Status", "Abwesenheit", "Kartenhaltername"
    };

    // The model is created with these four headers only.
    return new AccountTableModel(columnNames);
  }

  /**
   * Checks whether a password is feasible (high enough security) or not. Feasible passwords
have at least 8 characters, only contain letters, digits and the listed special characters,
and contain at least one digit, one lowercase letter, and one
uppercase letter.
   */
  public static boolean isAdmissiblePassword(char[] password)
  {
    // passwort has to be at least 8 chars long
    if (password.length < 8)
    {
      return false;
    }

    // list of signs and characters that are allowed in a password
    String validChars = "abcdefghijklmnopqrstuvwxyz" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "0123456789" +
            "$#-:!\"%&/()=?,{}[].~+*'_;<>|@";

    // to analyse the password
    boolean digitOccurs = false;
    boolean lowerCaseOccurs = false;
    boolean upperCaseOccurs = false;

    // check all signs characters of password
    for (char ch : password)
    {
      // if password contains a forbidden sign ...
      if (validChars.indexOf(ch) == -1)
      {
        // ... the password is not admissible
        return false;
      }

      // if there is a digit in password
      if (Character.isDigit(ch))
      {
        digitOccurs = true;
      }

      // if there is a lower case letter in password
      if (Character.isLowerCase(ch))
      {
        lowerCaseOccurs = true;
      }

      // if there is an upper case letter in password
      if (Character.isUpperCase(ch))
      {
        upperCaseOccurs = true;
      }
    }

    // All three flags must be set. Abcdef12 passes; abcdefg1 fails for lack of an upper case
    // letter; Abc def12 fails at the space, which is not in validChars. Letters such as umlauts
    // are rejected by the validChars test before the Character checks, so those checks only see
    // ASCII characters.
    return digitOccurs && lowerCaseOccurs && upperCaseOccurs;
  }

  /**
Asks the database for account-related information (EIO accounts with their assigned mandant IDs)
and writes these information into the global variables listEIO and mapMandantIdsOfEIO.<br>
   */
  public String collectMandantenInformation()
  {
    // Both collections are replaced before the query, so after a failure they hold what was parsed
    // until then; a non-numeric EIO number throws NumberFormatException, which the catch block
    // reports as ERROR&&.
    try
    {
      // create a list of all EIO accounts
      listEIO = new ArrayList<>();

      // in this map, all assigned mandant IDs will be saved for each EIO account
      mapMandantIdsOfEIO = new HashMap<>();

      // Ask the DB for a list of all EIO accounts with all their assigned mandants.
      // For each account, there is the number of the EIO account, two "&" as separator,
      // and a list of all mandants separated by "$&", each with an "^" before the mandant ID.
      // This string for the first EIO account is separated from the string of the second EIO account
      // by "$$".
      String mandantenAlleEIO = KIM.evaConnector.executeCommand(KIM.uci, "W $$getMandantenAlleEIO^KIMAM");

      // split the entire string at "$$"
      String[] mandantenEinEIO = mandantenAlleEIO.split("\\$\\$");
      // Example: 1&&B1^M1$&B2^M2$$2&&B3^M3 splits into two EIO parts and gives listEIO 1, 2 and
      // the map 1 to M1, M2 and 2 to M3.
      for (String str : mandantenEinEIO)
      {
        // for each EIO account
        // split the entire string of the EIO account at the separator "&&"
        String[] mandEIO = str.split("&&");
        // Parts without exactly one && are skipped without notice.
        if (mandEIO.length == 2)
        {
          // at mandEIO[0] is now the EIO account number, at mandEIO[1] the list of the
          // mandants of this EIO account
          int eio = Integer.parseInt(mandEIO[0]);

          // save the EIO account number in the list of all EIO accounts
          listEIO.add(Integer.valueOf(eio));

          // the list of all mandant IDs of this EIO account
          List<String> mandantIdsOfEIO = new ArrayList<>();

          // split the entire string at "$&"
          String[] mandanten = mandEIO[1].split("\\$&");
          for (String bm : mandanten)
          {
            // for each assigned mandant
            // The mandant ID can be found right behind the "^", the IDs of the individual mandants
            // are saved in the variable 'mandantIdsOfEIO'.
            String[] bsnrMandant = bm.split("\\^");
            // Entries without exactly one ^ are skipped; B^M gives M, and ^M gives M as well
            // because split keeps the leading empty string.
            if (bsnrMandant.length == 2)
            {
              mandantIdsOfEIO.add(bsnrMandant[1]);
            }
          }

          // enter the list of all mandant IDs of this EIO account into the map 'mapMandantIdsOfEIO'
          mapMandantIdsOfEIO.put(Integer.valueOf(eio), mandantIdsOfEIO);
        }
      }

      return "SUCCESS";
    } catch (RemoteException | MumpsExecuteException | NumberFormatException ex)
    {
      String message = "Fehler bei der Abfrage der Mandanteninformationen: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
Asks the database for a list of all mandant IDs. Returns null on error.
   */
  public List<String> createListAllMandantIds()
  {
    // Arrays.asList returns a fixed-size list backed by the split array, so callers cannot add or
    // remove ids. An empty answer yields a list with one empty string rather than an empty list.
    try
    {
      // Ask the DB for a string of all mandant IDs. This string has the form
      // mandantId1$&mandantId2$&mandantId3 ...
      String strAllMandantIds = KIM.evaConnector.executeCommand(KIM.uci, "W $$getAllMandantIds^KIMAM()");

      // create and return the list of all mandant IDs
      return Arrays.asList(strAllMandantIds.split("\\$&"));
    } catch (RemoteException | MumpsExecuteException ex)
    {
      KIM.logger.log(Level.SEVERE, "Fehler bei der Abfrage der Mandanten-Ids: " + ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * Refreshes the account's card handle. It queries the SMC-B cards visible to the account's
   * workplace and mandant and, for each card whose holder equals the account's userId, stores that
   * card's handle in the account and in the database when it differs. Returns OK also when no card
   * matched, and an empty string after a dialog when no cards were found or the write failed;
   * callers stop on the empty string. The query result replaces mapAvailableSMCBs.
   */
  public static String updateCardHandle(Account account)
  {
    // Empty userId and ctId put no restriction on the query, so the holder is compared here
    // instead.
    String cardtype = "SMC-B";
    String userId = "";
    String ctId = "";

    mapAvailableSMCBs = createMapAvailableCards(account.getWorkplaceId(), cardtype, userId, ctId, account.getMandantId());
    // check if there are suitable cards
    if (mapAvailableSMCBs == null || mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty())
    {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", "Es wurden keine SMC-B-Karten gefunden.");
      return "";
    } else
    {
      try
      {
        for (int i : mapAvailableSMCBs.keySet())
        {
          String handle = mapAvailableSMCBs.get(i).getHandle();
          // Several matching cards are visited in the map's iteration order and each one
          // overwrites the handle, so the last match visited wins.
          if (account.getUserId().equals(mapAvailableSMCBs.get(i).getHolder()))
          {
            if (!account.getCardHandle().equals(handle))
            {
              account.setCardHandle(handle);
              // Each new handle is written at once, inside the loop; a write failure ends the loop
              // and the method returns an empty string.
              KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + account.getIndex() + ",\"cardHandle\")=\"" + prepare(handle) + "\"");
            }
          }
        }
        return "OK";
      } catch (RemoteException | MumpsExecuteException ex)
      {
        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", "Beim Schreiben des CardHandle in die Datenbank ist ein Fehler aufgetreten.");
        return "";
      }
    }
  }

  /**
   * Returns a map with all available cards of the given type, optionally restricted to the card
terminals in cardTerminalsToSearch (which can be null). The cards are requested from the
admin module of the KIM client.
   */
  public static Map<Integer, Card> createMapAvailableCards(CardRequest cardRequest,
                                                           String cardType,
                                                           String cardTerminalsToSearch)
  {
    // this map will be filled with all cards of the required type
    Map<Integer, Card> mapCards = new HashMap<>();

    // this SwingWorker gets the connector cards via the admin module of the KIM client
    SwingWorker swingWorker = new SwingWorker<CardResponse, Void>()
    {
      @Override
      protected CardResponse doInBackground() throws Exception
      {
        // The HTTP request runs on the worker thread; done() then runs on the event dispatch
        // thread, where the dialogs are shown and mapCards is filled.
        return amGetCards(cardRequest);
      }

      @Override
      protected void done()
      {
        // Fired first, so it is sent on every path through done(), including the early returns.
        firePropertyChange("RESULT", null, null);

        try
        {
          // get() returns the CardResponse of doInBackground or throws ExecutionException wrapping
          // what it threw.
          CardResponse cardResponse = get();

          if (cardResponse == null)
          {
            // There is no response, this is an error
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                              "KIM", "Abfrage der Karten", "Bei der Abfrage der verfügbaren Karten wurde keine Antwort erhalten.");
            return;
          } else if (cardResponse.getCode() != 0)
          {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                              "KIM", "Abfrage der Karten", cardResponse.getErrortext());
            return;
          }

          // Get the list of available cards from the response.
          Card[] availableCards = cardResponse.getCards();
          // No cards: the message lists two likely causes, with IP and port read afresh from the
          // database or placeholder texts when that read fails.
          if (availableCards == null || availableCards.length == 0)
          {
            // No cards could be found: Show an error message.
            StringBuilder sb = new StringBuilder();

            String ip;
            String port;
            // Try to read the ip address and port of the admin module of the KIM client.
            try
            {
              // The IP in the message comes from the EVABOX node.
              ip = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"EVABOX\",\"IP\"))");
              port = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\"))");
            } catch (RemoteException | MumpsExecuteException ex)
            {
              ip = "unbekannte IP-Adresse";
              port = "unbekannter Port";
            }

            // inform the administrator
            sb.append("Es wurden keine Karten vom Typ ").
              append(cardType).
              append(" gefunden.<br>").
              append("Mögliche Ursachen:<br>").
              append("1. Das KIM-Clientmodul ist nicht erreichbar unter ").
              append(ip).append(":").append(port).append("<br>").
              append("2. Der Arbeitsplatz ").append(cardRequest.getWorkplaceId()).append(" oder Mandant ").
              append(cardRequest.getMandantId()).append(" hat keinen Zugriff auf Karten vom Typ ").
              append(cardType);

            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                              "KIM", "Abfrage der Karten", "<html>" + sb.toString() + "</html>");
            return;
          }

          // Keys run from 1 and count only cards of the requested type, so they have no gaps even
          // when cards are skipped. With a terminal filter such as CT1,CT2 a card is kept when
          // that string contains its ctId.
          int i = 1;
          if (cardTerminalsToSearch == null || cardTerminalsToSearch.isEmpty())
          {
            // thats it, just add the available cards
            for (Card card : availableCards)
            {
              if (cardType.equals(card.getType()))
              {
                mapCards.put(i, card);
                i++;
              }
            }
          } else
          {
            // We have the additional criterion that the card terminal's ID needs to be contained
            // in the string passed into this method.
            for (Card card : availableCards)
            {
              if (cardType.equals(card.getType()) && cardTerminalsToSearch.contains(card.getCtId()))
              {
                mapCards.put(i, card);
                i++;
              }
            }
          }
        } catch (InterruptedException | ExecutionException ex)
        {
          // Show a warning.
          String message = ex.getMessage();
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                            "KIM", "Abfrage der Karten", message);
          KIM.logger.log(Level.SEVERE, message, ex);
        }
      }
    };

    // Show a ProgressDialog while waiting for the response.
    ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
                                                       KIM.evaClient.getMainFrame(), null, false, null, true,
                                                       "KIM", "Abfrage der Karten", "Die verfügbaren Karten werden abgefragt...");
    // mapCards is returned as it stands when showDialog returns, so it holds cards only if done()
    // has run by then.
    progressDialog.showDialog();

    // Finally return the collected cards.
    return mapCards;
  }

  /**
   * Returns a map with all available cards of the given type. The cards are retrieved via the
database routine callGetCards^KIMUTIL.
   */
  public static Map<Integer, Card> createMapAvailableCards(String workplaceId,
                                                           String cardtype,
                                                           String userId,
                                                           String ctId,
                                                           String mandant)
  {
    // this map will be filled with all cards of the required type
    Map<Integer, Card> mapCards = new HashMap<>();

    // this SwingWorker gets the connector cards via the database
    SwingWorker swingWorker = new SwingWorker<String, Void>()
    {
      @Override
      protected String doInBackground() throws Exception
      {
        // Each argument passes through prepare, which doubles quotes and limits the length, before
        // being placed inside the quoted MUMPS call.
        String cmd = "W $$callGetCards^KIMUTIL(\"" + prepare(workplaceId) + "\",\"" + prepare(cardtype) + "\",\"" + prepare(userId) + "\",\"" + prepare(ctId) + "\",\"" + prepare(mandant) + "\")";
        String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);

        return result;
      }

      @Override
      protected void done()
      {
        firePropertyChange("RESULT", null, null);

        try
        {
          String result = get();
          if (result == null)
          {
            // There is no response, this is an error
            String message = "Die " + cardtype + "-Karten konnten nicht abgerufen werden.";
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", message);
            KIM.logger.log(Level.SEVERE, message);
            return;
          } else if (!result.startsWith("0>>>>"))
          {
            String[] resultSplit = result.split(">>");
            String message;
            if (resultSplit.length > 1)
            {
              message = resultSplit[1];
            } else
            {
              message = resultSplit[0];
            }
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", message);
            KIM.logger.log(Level.SEVERE, message);
            return;
          }
          // substring(5) removes the five-character prefix 0>>>>. Cards are separated by >> and
          // their fields by <<: field 0 is the handle, 2 the holder, 3 the card terminal id and 8
          // the iccsn, and missing fields become empty. h1<<x<<holder1<<ct1 gives one card with
          // handle h1, holder holder1, ctId ct1 and an empty iccsn.
          String cardsString = result.substring(5);
          String[] cardsSplit = cardsString.split(">>");
          // Splitting an empty string yields one empty element, not zero, so the isEmpty test is
          // what detects an answer without cards.
          if (cardsString.isEmpty() || cardsSplit.length == 0)
          {
            // Es wurden keine Karten gefunden.
            String message = "Es wurden keine " + cardtype + "-Karten gefunden.";
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", message);
            return;
          }
          int i = 1;
          for (String cardString : cardsSplit)
          {
            String[] cardSplit = cardString.split("<<");
            String handle = cardSplit[0];
            String holder;
            if (cardSplit.length > 2)
            {
              holder = cardSplit[2];
            } else
            {
              holder = "";
            }
            String ctId;
            if (cardSplit.length > 3)
            {
              ctId = cardSplit[3];
            } else
            {
              ctId = "";
            }
            String iccsn;
            if (cardSplit.length > 8)
            {
              iccsn = cardSplit[8];
            } else
            {
              iccsn = "";
            }
            Card card = new Card();
            card.setCtId(ctId);
            card.setHandle(handle);
            card.setHolder(holder);
            // The answer carries no slot, so the slot id is fixed at 0, and the type is the
            // requested one rather than a value from the answer.
            card.setSlotId(0);
            card.setType(cardtype);
            card.setIccsn(iccsn);
            mapCards.put(i, card);
            i++;
          }
        } catch (InterruptedException | ExecutionException ex)
        {
          // On failure only the log shows the cause; the map stays empty and the caller treats
          // that as no cards found.
          KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    };

    // Show a ProgressDialog while waiting for the response.
    ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
                                                       KIM.evaClient.getMainFrame(), null, false, null, true,
                                                       "KIM", "Abfrage der Karten",
                                                       "Die verfügbaren " + cardtype + "-Karten werden abgefragt...");
    progressDialog.showDialog();

    // Finally return the collected cards.
    return mapCards;
  }

  /**
   * Asks the KIM client administration module for the available cards (via a POST request to its
"cards" resource). Errors are reported in the returned CardResponse by its code and error text.
   */
  public static CardResponse amGetCards(CardRequest cardRequest)
  {
    // read out the URL of the KIM Clientmoduls from the database
    String serviceUrl = getKimClientAdminmodulUrl();

    // create a cardResponse object
    CardResponse cardResponse = new CardResponse();

    // this String will contain the response as a string. If there is an error, this string will be
    // written to the error message.
    String responseString = "";

    // builder for the request URL
    HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder();

    // add cards path segment.
    httpUrlBuilder.addPathSegment("cards");
    // The CardRequest is serialised to JSON by Genson and posted to the admin URL plus /cards. The
    // result is always a CardResponse: codes from the module are kept with an extended error text,
    // and this method adds its own codes, 5 without response, 4 when deserialisation yields null,
    // 3 without body and 2 for I/O or JSON errors.
    MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
    Genson genson = new Genson();

    // Create a POST request with the card request serialized as JSON.
    Request request = new Request.Builder()
                              .url(httpUrlBuilder.build()).
                              header("Content-Type", "application/json; charset=UTF-8").
                              post(RequestBody.create(genson.serialize(cardRequest), mediaTypeApplicationJson))
                              .build();

    // Prepares the HTTP call via the client.
    Call call = getDummyHttpClient().newCall(request);

    // Executes the call.
    try (Response response = call.execute())
    {
      if (response == null)
      {
        // There is no response, this is an error
        String message = "Fehler bei der Abfrage der Karten: Es wurde keine Antwort vom Administrationsmodul erhalten.";
        cardResponse.setCode(5);
        cardResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return cardResponse;
      }

      // Get the response body.
      ResponseBody responseBody = response.body();

      if (responseBody != null)
      {
        // Deserialize JSON to an object
        byte[] responseBytes = responseBody.byteString().toByteArray();
        // The raw text is kept so a deserialisation error can show what the module actually sent.
        responseString = new String(responseBytes);
        // Genson maps the JSON fields onto CardResponse; when it returns null, a fresh
        // CardResponse with code 4 replaces it.
        cardResponse = genson.deserialize(responseBytes, CardResponse.class);
        if (cardResponse == null)
        {
          cardResponse = new CardResponse();
          cardResponse.setCode(4);
          String message = "<html>Fehler bei der Abfrage der Karten: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
          cardResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        } else if (cardResponse.getCode() == 1)
        {
          // Code 1 gets its own prefix naming an internal error in the client module; every other
          // non-zero code is reported with its number.
          String message = "Fehler bei der Abfrage der Karten: Code 1 (interner Fehler im Clientmodul): " + cardResponse.getErrortext();
          cardResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        } else if (cardResponse.getCode() != 0)
        {
          String message = "Fehler bei der Abfrage der Karten: Code " + cardResponse.getCode() + ": " + cardResponse.getErrortext();
          cardResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        }
      } else
      {
        // no response body
        cardResponse.setCode(3);
        String message = "Fehler bei der Abfrage der Karten: Die Antwort konnte nicht verarbeitet werden.";
        cardResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      }
    } catch (IOException | JsonBindingException ex)
    {
      KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);

      cardResponse.setCode(2);
      // The text is wrapped in html so the line break works in the dialog; responseString is still
      // empty when the failure happened before the body was read.
      String message = "<html>Fehler bei der Abfrage der Karten: " + ex.getMessage() + "<br>" + responseString + "</html>";
      cardResponse.setErrortext(message);
      KIM.logger.log(Level.SEVERE, message);
    }

    return cardResponse;
  }

    /**
     * Asks the connector's SOAP certificate service for the card's C.ENC certificate, using the
     * account's card handle and context. Returns ENC&& plus the raw SOAP response body on HTTP
     * 200, otherwise ERROR&& plus a message; the certificate is extracted later, for example by
     * getTelematikId, which looks for the X509Certificate element.
     */
    public static String getCertificateENC(Account account) {
        String konnektorSoapUrl, soapMessage, message, konnIP;
        MediaType mediaTypeTextXml;
        HttpUrl.Builder httpUrlBuilder;
        Request request;
        Call call;
        Response response;
        ResponseBody responseBody;
        int code;
        byte[] responseBytes;
        konnIP = getKonnektorIP();
        if(konnIP == null || "".equals(konnIP)) {
            message = "Fehler bei der Abfrage des ENC-Zertifikats: "
            + "Die IP-Adresse des Konnektors konnte nicht gelesen werden.";
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }
        // The manufacturer selects the base path: two known values map to /service and
        // /webservices, every other value, the default manufacturer included, to /ws;
        // certificateservice is appended below.
        if("CGM".equals(account.getKonnektorManufacturer())) konnektorSoapUrl = "https://" + konnIP + "/service";
        else if("RISE".equals(account.getKonnektorManufacturer())) konnektorSoapUrl = "https://" + konnIP + "/webservices";
        else  {
            konnektorSoapUrl = "https://" + konnIP + "/ws";
        }
        mediaTypeTextXml = MediaType.parse("text/xml; charset=UTF-8");
        // Each account value is XML-escaped so it cannot break the envelope. Every text block
        // starts after the line break behind its opening delimiter, so an escaped value is
        // followed directly by its closing tag, and the line breaks between elements are only
        // whitespace between tags.
        soapMessage = 
                """
                <?xml version="1.0" encoding="UTF-8"?>
                <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v6="http://ws.gematik.de/conn/CertificateService/v6.0" xmlns:v5="http://ws.gematik.de/conn/ConnectorCommon/v5.0" xmlns:v2="http://ws.gematik.de/conn/ConnectorContext/v2.0">
                  <soapenv:Body>
                    <v6:ReadCardCertificate>
                      <v5:CardHandle>""" + StringEscapeUtils.escapeXml10(account.getCardHandle()) + """
                </v5:CardHandle>
                      <v2:Context>
                        <v5:MandantId>""" + StringEscapeUtils.escapeXml10(account.getMandantId()) + """
                </v5:MandantId>
                        <v5:ClientSystemId>""" + StringEscapeUtils.escapeXml10(account.getClientSystemId()) + """
                </v5:ClientSystemId>
                        <v5:WorkplaceId>""" + StringEscapeUtils.escapeXml10(account.getWorkplaceId()) + """
                </v5:WorkplaceId>
                        <v5:UserId>""" + StringEscapeUtils.escapeXml10(account.getUserId()) + """
                </v5:UserId>
                      </v2:Context>
                      <v6:CertRefList>
                        <v6:CertRef>C.ENC</v6:CertRef>
                      </v6:CertRefList>
                    </v6:ReadCardCertificate>
                  </soapenv:Body>
                </soapenv:Envelope>""";
        // konnIP must form a valid URL here; HttpUrl.get throws IllegalArgumentException for a
        // malformed one.
        httpUrlBuilder = HttpUrl.get(konnektorSoapUrl).newBuilder().addPathSegment("certificateservice");
        request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "text/xml;charset=UTF-8")
                .header("soapaction", "\"\"")
                .post(RequestBody.create(soapMessage.getBytes(), mediaTypeTextXml))
                .build();
        // konnektorHttpClient is set in showComponents and rebuilt after a client system keystore
        // is imported; it presents the eva.p12 key when that keystore could be loaded.
        call = konnektorHttpClient.newCall(request);
        try (Response response1 = call.execute()) {
            response = response1;
            if(response == null) {
                message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + "Es wurde keine Antwort vom Konnektor erhalten.";
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" +  message;
            }
            code = response.code();
            responseBody = response.body();
            // A non-200 status is reported together with the body when there is one; a 200 with
            // body returns ENC&& plus the whole SOAP response.
            if(code != HttpURLConnection.HTTP_OK && responseBody == null) {
                message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + "Status code: " + code;
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" +  message;
            }
            if(code != HttpURLConnection.HTTP_OK && responseBody != null) {
                responseBytes = responseBody.byteString().toByteArray();
                message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + "Status code: " + code + "; Body: " + new String(responseBytes);
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" +  message;
            }
            if(responseBody != null) {
                responseBytes = responseBody.byteString().toByteArray();
                return "ENC&&" + new String(responseBytes);
            }
            message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                + "Die Antwort konnte nicht verarbeitet werden.";
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" +  message;
        } catch (IOException ex) {
            message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" +  message;
        }
    }

    /**
     * Reads the C.ENC certificate through the database routine readCardCertificate^TICURL5 instead
     * of a direct SOAP call. Returns ENC&& plus the base64 certificate wrapped in an
     * X509Certificate element, so getTelematikId with rawCertificate false finds it as in a SOAP
     * answer, or ERROR&& plus a message.
     */
    public static String getCertificateEncCurl(Account account) {

        String message, mandantId, workplaceId, clientSystem, userId, cardHandle, konnIP, certRef,
                timeouts, sds, p12File, passwort, debug, dev, crypt, typeNet, certificate;

        konnIP = getKonnektorIP();
        if(konnIP == null || konnIP.isEmpty()) {
            message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + "Die IP-Adresse des Konnektors konnte nicht gelesen werden.";
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }

        mandantId = account.getMandantId();

        workplaceId = account.getWorkplaceId();

        // The user id is a fixed value here, not the account's userId that getCertificateENC
        // sends.
        userId = "evaUser1";

        cardHandle = account.getCardHandle();

        certRef = "C.ENC";

        // The remaining arguments are fixed: timeouts 30,60, debug on, dev off and empty values
        // for the sds file, p12 file, password and crypt.
        timeouts = "30,60";

        clientSystem = account.getClientSystemId();

        sds = "";

        p12File = "";

        passwort = "";

        debug = "1";

        dev = "0";

        crypt = "";

        try {
            message = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SECURE\",\"KOMMUNIKATION\"))";
            typeNet = KIM.evaConnector.executeCommand(KIM.uci, message);
            // The node holds X when secure communication is configured; the routine gets 1 or 0
            // for it.
            typeNet = "X".equals(typeNet) ? "1" : "0";

            String brainpool;
            message = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"BRAINPOOLP256R1\"))";
            brainpool = KIM.evaConnector.executeCommand(KIM.uci, message);
            // With X in the flag node the curve name brainpoolP256r1 is passed, otherwise an empty
            // string.
            brainpool = "X".equals(brainpool) ? "brainpoolP256r1" : "";

            // Account values go through quoteMumpsString, which doubles quotes without shortening;
            // the fixed values contain no quotes and are inserted directly. The sixteen arguments
            // are positional and must keep this order.
            message
                    ="W $$readCardCertificate^TICURL5(\""
                    + quoteMumpsString(konnIP) + "\",\""
                    + typeNet + "\",\""
                    + quoteMumpsString(mandantId) + "\",\""
                    + quoteMumpsString(workplaceId) + "\",\""
                    + userId + "\",\""
                    + quoteMumpsString(cardHandle) + "\",\""
                    + certRef + "\",\""
                    + timeouts + "\",\""
                    + quoteMumpsString(clientSystem) + "\",\""
                    + sds + "\",\""
                    + p12File + "\",\""
                    + passwort + "\",\""
                    + debug + "\",\""
                    + dev + "\",\""
                    + crypt + "\",\""
                    + brainpool
                    + "\""
                    + ")";
            certificate = KIM.evaConnector.executeCommand(KIM.uci, message);
            if (certificate == null) {
                message = "Fehler bei der Abfrage des ENC-Zertifikats: " + "Die Antwort ist null";
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            } else if (certificate.isEmpty()) {
                message = "Fehler bei der Abfrage des ENC-Zertifikats: " + "Die Antwort ist leer";
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            } else if (!certificate.startsWith("0>>>>")) {
                message = "Fehler bei der Abfrage des ENC-Zertifikats: " + certificate;
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            } else {
                certificate = certificate.substring(5);
                return "ENC&&<X509Certificate>" + certificate + "</X509Certificate>";
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            message = "Fehler bei der Abfrage des ENC-Zertifikats: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }
    }

    /**
     * Reads the value after the last comma of the certificate extension 1.3.36.8.3.3 and returns
     * ID&& plus it, or ERROR&& plus a message. With rawCertificate the whole string is the base64
     * certificate; otherwise the text between X509Certificate> and the next closing-tag start is
     * used, which matches a plain as well as a namespace-prefixed element.
     */
    public static String getTelematikId(String certString, boolean rawCertificate, Logger logger) {
        String message;
        int startIndex;
        int endIndex;

        startIndex = certString.indexOf("X509Certificate>");
        // X509Certificate> is 16 characters long, so startIndex + 16 is the first character of the
        // certificate text and the closing tag is searched from there.
        endIndex = certString.indexOf("</", startIndex + 16);
        if(!rawCertificate) {
            if (startIndex == -1 || endIndex == -1) {
                message
                        = "Fehler bei der Abfrage der Telematik-ID: "
                        + "String des Zertifikats enthält kein Element X509Certificate.";
                logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            }
        }

        StringBuilder sbCert;
        sbCert = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
        // The base64 text gets PEM header and footer lines so the CertificateFactory reads it as
        // text.
        sbCert.append((rawCertificate?certString:certString.substring(startIndex + 16, endIndex))).append("\n-----END CERTIFICATE-----");
        try {
            X509Certificate certificate;
            ByteArrayInputStream bas;
            BufferedInputStream bis;
            CertificateFactory cf;

            // Security.addProvider returns -1 and changes nothing when BouncyCastle is already
            // installed, so repeated calls only cost the lookup.
            Security.addProvider(new BouncyCastleProvider());

            byte[] certBytes = sbCert.toString().getBytes();
            bas = new ByteArrayInputStream(certBytes);
            bis = new BufferedInputStream(bas);
            cf = CertificateFactory.getInstance("X.509", "BC");
            if(bis.available() > 0) {
                certificate = (X509Certificate) cf.generateCertificate(bis);
                byte[] encodedExtensionValue = certificate.getExtensionValue("1.3.36.8.3.3");
                if(encodedExtensionValue != null) {
                    // The parsed extension is turned into its text form and split at commas; the
                    // last piece ends with the value followed by closing brackets. A text ending
                    // in , 1-23456]]]] gives the piece 1-23456]]]], which is cut at the first ]
                    // and trimmed to 1-23456.
                    ASN1Primitive extensionValue = JcaX509ExtensionUtils.parseExtensionValue(encodedExtensionValue);
                    var values = extensionValue.toString();
                    String valuesSplit[] = values.split(",");
                    if( valuesSplit.length > 0 ) {
                        String telematikId = valuesSplit[valuesSplit.length-1];
                        int index = telematikId.indexOf("]");
                        if(index > -1) {
                            telematikId = telematikId.substring(0, index).trim();
                            return "ID&&"+telematikId;
                        } else {
                            message
                                    = "Fehler bei der Abfrage der Telematik-ID: "
                                    + "Der Wert der Erweiterung konnte nicht gelesen werden.";
                            logger.log(Level.SEVERE, message);
                            return "ERROR&&" + message;
                        }
                    } else {
                        message
                                = "Fehler bei der Abfrage der Telematik-ID: "
                                + "Der Wert der Erweiterung konnte nicht aufgeteilt werden.";
                        logger.log(Level.SEVERE, message);
                        return "ERROR&&" + message;
                    }
                } else {
                    message
                            = "Fehler bei der Abfrage der Telematik-ID: "
                            + "Die Erweiterung des Zertifikats konnte nicht bestimmt werden.";
                    logger.log(Level.SEVERE, message);
                    return "ERROR&&" + message;
                }
            } else {
                message
                        = "Fehler bei der Abfrage der Telematik-ID: "
                        + "Fehler beim Umwandeln des Zertifikats";
                logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            }
        } catch (CertificateException | IllegalArgumentException | IOException | NoSuchProviderException ex) {
            message = "Fehler bei der Abfrage der Telematik-ID: " + ex.getMessage();
            logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * Copies an existing file to a name with the current local time inserted before the extension
     * and returns SUCCESS&& plus a message. A missing file returns an empty string, which callers
     * let pass because they only look for the ERROR&& prefix; a blank name returns ERROR&&.
     */
    public static String createBackupFile(String filename) {
        String message, dateString, backupFilename, prefix, suffix;
        Calendar cal;
        int c;

        if(filename == null || "".equals(filename.trim())) {
            message = "Fehler beim Erstellen der Sicherungskopie: " +
                "Dateiname ist leer.";
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }
        if(!new File(filename).exists()) {
            return "";
        }
        cal = new GregorianCalendar();
        // The stamp has the form -yyyy-MM-ddTHH-mm-ss, hyphens taking the place of colons so it
        // can be part of a file name.
        dateString = String.format("-%4d-%02d-%02dT%02d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND));
        // The suffix starts at the last dot, so kim.p12 becomes kim-yyyy-MM-ddTHH-mm-ss.p12, and a
        // name without a dot gets the stamp appended.
        int index = filename.lastIndexOf(".");
        if(index == -1) {
            prefix = filename;
            suffix = "";
        } else {
            prefix = filename.substring(0, index);
            suffix = filename.substring(index, filename.length());
        }
        backupFilename = prefix + dateString + suffix;
        try (
            BufferedInputStream fisFilename = new BufferedInputStream(new FileInputStream(filename));
            BufferedOutputStream fosBackup = new BufferedOutputStream(new FileOutputStream(backupFilename));
        ) {
            // The copy goes one byte at a time; the buffered streams keep this from becoming one
            // system call per byte, and try-with-resources closes both files.
            while((c = fisFilename.read()) != -1) {
                fosBackup.write(c);
            }
            return "SUCCESS&&Sicherungskopie der Datei " + filename + " wurde erstellt.";
        } catch (IOException ex) {
            message = "Fehler beim Erstellen der Sicherungskopie der Datei "
                + filename + ": " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }
    }

    /**
     * Creates a key pair and a PKCS#10 request, stores the DER request base64-encoded under
     * ^PRM("TI","KIM","kimCSR.pem") and writes it as kimCSR.cer into the certificate directory
     * after backing up an older file. crypt ECC selects brainpoolP256r1 with SHA256withECDSA; any
     * other value gives RSA 2048 with SHA256withRSA. Returns SUCCESS or ERROR&& plus a message.
     */
    public static String createKimCSR(String commonName, String serialNumber, String organization, String crypt) {
        KeyPairGenerator keyPairGenerator;
        KeyPair keyPair;
        X500Name dnName;
        PKCS10CertificationRequestBuilder p10Builder;
        ContentSigner signer;
        PKCS10CertificationRequest csr;
        ByteArrayInputStream bais;
        String message, returnString, xApiKey;
        byte[] csrBytes;
        int buffersize = 8192;
        String[] kimCSRDatabaseIndices = {"TI", "KIM", "kimCSR.pem"};
        String kimCSRFilename = getCertDirectoryName() + "kimCSR.cer";

        try {
            // KIMPRM^KIMAM runs before the key is reread, so the key checked below is the one
            // present after that routine.
            KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
            dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            message = "Fehler beim Erstellen des X-API-Key: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
        // Without an API key the method stops before any key is generated.
        xApiKey = getDgnKimManagementApiKey();
        if(xApiKey == null || xApiKey.isEmpty()) {
            message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: API-Key nicht gefunden.";
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }

        try {

            Security.addProvider(new BouncyCastleProvider());
            if("ECC".equals(crypt)) {
                Security.addProvider(new BouncyCastleProvider());
                // The named curve parameters come from BouncyCastle's curve table and are used
                // with the BC ECDSA generator.
                ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
                KeyPairGenerator keyPairGeneratorECC = KeyPairGenerator.getInstance("ECDSA", "BC");
                keyPairGeneratorECC.initialize(parameterSpec, new SecureRandom());
                keyPair = keyPairGeneratorECC.generateKeyPair();
                signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(
                        "BC").build(keyPair.getPrivate());
            }else {
                keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
                keyPairGenerator.initialize(2048);
                keyPair = keyPairGenerator.generateKeyPair();
                signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(
                        "BC").build(keyPair.getPrivate());
            }


            // The subject takes CN, SERIALNUMBER and O from the arguments and fixes C to DE;
            // BCStyle maps these names to their standard attribute types.
            dnName = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, commonName)
                    .addRDN(BCStyle.SERIALNUMBER, serialNumber)
                    .addRDN(BCStyle.O, organization)
                    .addRDN(BCStyle.C, "DE")
                    .build();
            // The request holds the public key and is signed with the matching private key, which
            // is what lets the signer check possession of the key.
            p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    dnName,
                    keyPair.getPublic());
            csr = p10Builder.build(signer);
            csrBytes = csr.getEncoded();
            bais = new ByteArrayInputStream(csrBytes);
            // writeInputStreamToGlobal removes the old node first and stores the base64 text in
            // 255-character pieces.
            returnString = writeInputStreamToGlobal(bais, buffersize, kimCSRDatabaseIndices);
            if(returnString == null || returnString.isEmpty()) {
                message = "Beim Schreiben des CSR in die Datenbank ist ein Fehler aufgetreten.";
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            } else if(returnString.startsWith("ERROR&&")) {
                // Splitting at ERROR&& leaves an empty first element, so index 1 is the message
                // after the prefix.
                message = returnString.split("ERROR&&")[1];
                KIM.logger.log(Level.SEVERE, message);
                return returnString;
            }
            // The backup must succeed before the file is overwritten; an empty result, meaning
            // there was no previous file, lets the write go ahead.
            returnString = createBackupFile(kimCSRFilename);
            if(returnString.startsWith("ERROR&&")) {
                message = returnString.split("ERROR&&")[1];
                KIM.logger.log(Level.SEVERE, message);
                return returnString;
            }
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(kimCSRFilename))) {
                bos.write(csrBytes);
                bos.flush();
            }
            return "SUCCESS";

        } catch (IOException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | OperatorCreationException
                | JsonBindingException ex) {
            message = "Fehler beim Erstellen einer Anfrage zur Signatur: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    // Doubles quotes so the value stays inside a MUMPS string literal; null is passed through unchanged.
    private static String quoteMumpsString(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

	/**
	 * Erstellt mit BouncyCastle ein 2048 Bit langes RSA-Schlüsselpaar und einen CSR,
	 * lässt den CSR über die Partnerschnittstelle signieren und speichert das
	 * KIM-Clientmodulzertifikat mit dem privaten Schlüssel in einem PKCS12-Keystore.
	 * Keystore, Passwort und Ablaufdatum werden in die Datenbank geschrieben.
	 */
	public static CertResponse createKimClientmodulCert(String commonName, String serialNumber, String organization, char[] keyStorePassword) {

		int buffersize = 1024 * 8;
		String serviceUrl = getDgnKimManagementUrl();
		// certResponse carries the outcome. This method's own codes are 10 for a missing API key,
		// 6 for database writes, 11 for a failed backup, 5 for no response or a failed expiry
		// write, 4 when deserialisation gives null, 3 without body and 2 for exceptions; a
		// non-zero code from the service is kept with an extended text.
		CertResponse certResponse = new CertResponse();
		try {
			// KIMPRM^KIMAM runs before the key is reread; a failure here ends with code 10 before
			// any key is generated.
			KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
			dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "<html>Fehler beim Erstellen des X-API-Key<br>" + ex.getMessage() + "</html>";
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(10);
			certResponse.setErrortext(message);
			return certResponse;
		}
		String xApiKey = getDgnKimManagementApiKey();
		if ((xApiKey == null) || xApiKey.isEmpty()) {
			certResponse.setCode(10);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: API-Key nicht gefunden.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
		}

		String responseString = "";
		// Definiere MediaType. ("Media type" ist der neue Begriff für den alten "MIME type" )
		MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

		// Erstelle die Request-URL
		HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("csr");

		// Everything from key generation to the HTTP call sits in one try, so any listed exception
		// ends with code 2 and a message naming the URL and any response text.
		try {
			// Start: Erstelle einen CSR (Certificate Signing Request)

			// Erstelle einen Keypair-Generator für den Algorithmus RSA
			Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
			keyPairGenerator.initialize(2048);	// Die RSA-Size
			// Erstelle ein Schlüsselpaar(Public-Private-Key)
			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			// Erstelle ein Subject
			X500Name dnName = new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.CN, commonName)
				.addRDN(BCStyle.SERIALNUMBER, serialNumber)
				.addRDN(BCStyle.O, organization)
				.addRDN(BCStyle.C, "DE")
				.build();

			// Erstelle einen PKCS10-Builder und gebe das Subject und den Public Key an, ...
			PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(dnName, keyPair.getPublic());
			// ... bestimme den Private key für den Signer
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
								.setProvider("BC")
								.build(keyPair.getPrivate());
			// Erstelle den CSR
			PKCS10CertificationRequest csr = p10Builder.build(signer);

			// Wandle CSR in byte array um
			byte[] csrBytes = csr.getEncoded();
			// The CSR is stored in the database before the request is sent, so it remains
			// available when the service call fails.
			ByteArrayInputStream bais = new ByteArrayInputStream(csrBytes);
			
			String[] mumpsIndices = {"TI", "KIM", "kimCSR.pem"};
			
			// Schreibe das InputStream in die Globals, so dass es später angezeigt werden kann
			String returnString = writeInputStreamToGlobal(bais, buffersize, mumpsIndices);
			if ((returnString == null) || returnString.isEmpty()) {
				certResponse.setCode(6);
				String message = "Beim Schreiben des CSR in die Datenbank ist ein Fehler aufgetreten.";
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
				return certResponse;
			} else if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(6);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
				return certResponse;
			}
			
			// Sichere den erzeugten CSR als Datei
			String kimCSRFilename = getCertDirectoryName() + "kimCSR.cer";
			// erzeuge ein Backup für bereits existierende Dateien mit gleichem Namen
			returnString = createBackupFile(kimCSRFilename);
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(11);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
				return certResponse;
			}
			// The new kimCSR.cer replaces the old file only after createBackupFile succeeded.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(kimCSRFilename))) {
				bos.write(csrBytes);
				bos.flush();
			}
			// Trage den CSR base64-kodiert in den body des Requests ein.
			String csrBody = Base64.getEncoder().encodeToString(csrBytes);
			
			// Ende: Erstelle einen CSR
			
			
			// Start: Erstelle eine Zertifikatsanfrage und hole ein kim-Clientzertifikat als Base64-Wert (dann muss es noch in einen Keystore geschrieben werden)

			Request request = new Request.Builder()
					.url(httpUrlBuilder.build())
					.header("Authorization", "X-API-KEY " + xApiKey)
					.header("Content-Type", "application/json")
					.post(RequestBody.create(csrBody.getBytes(), mediaTypeApplicationJson))
					.build();
			
			// The request body is the bare base64 text of the DER request, sent with the API key
			// in the Authorization header.
			Genson genson = new Genson();

			// partnerHttpClient must have been built by showComponents; it authenticates with the
			// DGN keystore when that is in the database.
			Call call = getPartnerHttpClient().newCall(request);
			
			try (Response response = call.execute()) {
				if (response != null) {
					
					ResponseBody responseBody = response.body();
					
					if (responseBody != null) {
						byte[] responseBytes = responseBody.byteString().toByteArray();
						// Der String dient nur der Information in Fehlermeldungen
						responseString = new String(responseBytes);
						// Genson maps the JSON answer onto CertResponse; with code 0 the cert
						// field holds the signed certificate as base64 without PEM lines.
						certResponse = genson.deserialize(responseBytes, CertResponse.class);
								
						if (certResponse != null) {
							
							if (certResponse.getCode() == 0) {

								String cert = certResponse.getCert();								

								// Dem Zertifikat fehlen Header und Footer; sie werden ergänzt,
								// damit es als X509Certificate gelesen werden kann
								byte[] signedCertWithHeader = ("-----BEGIN CERTIFICATE-----" + System.lineSeparator() + cert + System.lineSeparator() + "-----END CERTIFICATE-----").getBytes();
								ByteArrayInputStream baisWithHeader = new ByteArrayInputStream(signedCertWithHeader);

								// Initialisiere einen leeren Keystore
								KeyStore keyStore = KeyStore.getInstance("pkcs12", "BC");
								// load with a null stream initialises an empty keystore, which
								// then gets one entry: the private key under the common name with
								// a chain of only the signed certificate.
								keyStore.load(null, keyStorePassword);

								// Zertifikatskette mit dem signierten Zertifikat
								X509Certificate[] certChain = new X509Certificate[1];
								// generiere ein X509Certificate aus dem als Stream gelesenen Zertifikat
								certChain[0] = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(baisWithHeader);

								// trage den privaten Schlüssel und die Zertifikatskette unter dem Common Name ein
								keyStore.setKeyEntry(commonName, keyPair.getPrivate(), keyStorePassword, certChain);

								// The keystore goes to the certificate directory under the kim.p12
								// name, after the previous file was backed up.
								String keyStoreFilename = getCertDirectoryName() + getKimClientmodulCertFilename();
								
								// erzeuge ein Backup für bereits existierende Dateien mit gleichem Namen
								returnString = createBackupFile(keyStoreFilename);
								if (returnString.startsWith("ERROR&&")) {
									certResponse.setCode(11);
									String message = returnString.split(("ERROR&&"))[1];
									certResponse.setErrortext(message);
									KIM.logger.log(Level.SEVERE, message);
									return certResponse;
								}
								try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(keyStoreFilename))) {
									keyStore.store(bos, keyStorePassword);
								}
								
								// Zurückschreiben der .p12 in die Datenbank
								returnString = writeFileToGlobal(keyStoreFilename, new String[]{"TI", "KIM", "kim.p12"});																		
								// From here on errors set code and text but do not return, so the
								// remaining steps still run and the last failure's text is what
								// the caller sees. The PIN is also updated in memory, so writeYAML
								// and later keystore loads use the new password.
								if (returnString.startsWith("ERROR&&")) {
									certResponse.setCode(6);
									String message = returnString.split(("ERROR&&"))[1];
									certResponse.setErrortext(message);
									KIM.logger.log(Level.SEVERE, message);
								}
								
								// PIN/Passwort des selbst erzeugten Keystores
								setKimClientmodulCertPin(String.valueOf(keyStorePassword));
								
								// Zurückschreiben des Passworts des selbst erzeugten Keystores
								returnString = writePasswordToGlobal(new String[]{"TI", "KIM", "kim.p12.pw"}, keyStorePassword);																		
								if (returnString.startsWith("ERROR&&")) {
									certResponse.setCode(6);
									String message = returnString.split(("ERROR&&"))[1];
									certResponse.setErrortext(message);
									KIM.logger.log(Level.SEVERE, message);
								}
								
								// The expiry is stored as LocalDateTime text in the default zone,
								// yyyy-MM-ddTHH:mm:ss, or yyyy-MM-ddTHH:mm when the seconds are
								// zero; getGregorianCalendar accepts both when initVariables
								// checks the KIM certificate.
								Date dateNotAfter = certChain[0].getNotAfter();
								if (dateNotAfter != null) {
									String dateNotAfterLocal = dateNotAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString();
									returnString = writeValueToGlobal(dateNotAfterLocal, new String[]{"TI", "KIM", "clientmodulCert", "validTo"});																		
									if (returnString.startsWith("ERROR&&")) {
										certResponse.setCode(5);
										String message = returnString.split(("ERROR&&"))[1];
										certResponse.setErrortext(message);
										KIM.logger.log(Level.SEVERE, message);
									}
								}
							} else {
								// A non-zero code from the service is kept; only its error text is
								// extended with the URL.
								String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
										+ "Code " + certResponse.getCode() + ": " + certResponse.getErrortext() + "</html>";
								certResponse.setErrortext(message);
								KIM.logger.log(Level.SEVERE, message);
							}
						} else {
							certResponse = new CertResponse();
							certResponse.setCode(4);
							String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
									+ "Die Antwort konnte nicht deserialisiert werden:"
									+ "<br>" + responseString + "</html>";
							certResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						}
					} else {
						certResponse.setCode(3);
						String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
								+ "Die Antwort konnte nicht verarbeitet werden.</html>";
						certResponse.setErrortext(message);
						KIM.logger.log(Level.SEVERE, message);
					}
				} else {
					certResponse.setCode(5);
					String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
							+ "Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
					certResponse.setErrortext(message);
					KIM.logger.log(Level.SEVERE, message);
				}
			} // end try CALL
		} // end try
		catch (IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | OperatorCreationException | JsonBindingException ex) {
			String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: " + ex.getMessage() + "<br>" + responseString + "</html>";
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(2);
			certResponse.setErrortext(message);
		}
		return certResponse;
	}

	/**
	 * Erstellt ein KIM-Clientmodulzertifikat mit dem Shellskript create-kim-certificate.sh
	 * im Zertifikatsverzeichnis (OpenSSL) und schreibt Keystore, Passwort und CSR in die Datenbank.
	 * Unter Windows nicht verfügbar.
	 */
	public static CertResponse createKimClientmodulCertOpenSSL(String commonName, String serialNumber, char[] keyStorePassword) {
		
		// Runs create-kim-certificate.sh from the certificate directory with the DGN keystore
		// written to a temporary file, then stores the keystore, its password and the CSR the
		// script produced. It uses the API key already held in dgnKimManagementApiKey without
		// rerunning KIMPRM^KIMAM. Codes: 11 on Windows or without directory, 10 without key, 3 or
		// 4 when the script is missing or not executable, 12 and 13 for the DGN keystore, the
		// script's exit value, 6 and 7 for database writes, 2 for exceptions.
		CertResponse certResponse = new CertResponse();
		
		String os = System.getProperty("os.name");
		// os.name contains Windows on Windows JVMs; the script path is only taken elsewhere.
		if ((os != null) && (os.contains("Windows"))) {
			certResponse.setCode(11);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Das Erstellen mit openSSL funktioniert nur auf einer Linux-EVA-Box.";
			certResponse.setErrortext(message);
			return certResponse;
		}
		
		String xApiKey = getDgnKimManagementApiKey();
		if ((xApiKey == null) || xApiKey.isEmpty()) {
			certResponse.setCode(10);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: API-Key nicht gefunden.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
		}
		
		// If the directory is missing the user may choose another one; the choice replaces
		// certDirectoryName for the whole class.
		if (!new File(certDirectoryName).exists()) {
			certDirectoryName = updateCertDirectoryName("");
		}
		if (!new File(certDirectoryName).exists()) {
			certResponse.setCode(11);
			certResponse.setErrortext("Fehler beim Erstellen des KIM-Clientmodulzertifikats: Kein Verzeichnis für die Zertifikate gefunden.");
			return certResponse;	
		}
		
		String scriptFilename = certDirectoryName + "create-kim-certificate.sh";
		
		File scriptFile = new File(scriptFilename);
		if (!scriptFile.exists()) {

			certResponse.setCode(3);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Shellskript-Datei " + scriptFilename + " nicht gefunden.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
			
		} else if (!scriptFile.canExecute()) {
			
			certResponse.setCode(4);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Shellskript-Datei " + scriptFilename + " nicht ausführbar.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
			
		}
		
		// The DGN keystore is read from the database and written into the file the script gets in
		// the certificate directory; the file is deleted again when the script has ended or the
		// run failed.
		String certString = getCertFromDatabase(new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12"});
		
		if (certString.startsWith("ERROR&&")) {
			
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: DGN-Zertifikat konnte nicht gelesen werden.";
			certResponse.setCode(12);
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
			
		}
		
		String certFilename = certDirectoryName + "DGNcert_kim@vendor.example.p12";

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(certFilename))) {
			bos.write(certString.getBytes());
			bos.flush();
		} catch (IOException ex) {

			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: DGN-Zertifikat konnte nicht in Datei geschrieben werden.";
			certResponse.setCode(13);
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message, ex);
			return certResponse;
			
		}
		
		// The script receives its arguments by position: common name, serial number, DGN keystore
		// password, API key, directory and the new keystore password. Runtime.exec with an array
		// passes each element as one argument without a shell, so spaces inside a value do not
		// split it.
		String[] cmd = {scriptFilename, commonName, serialNumber, getDgnCertPassword(), xApiKey, certDirectoryName, String.valueOf(keyStorePassword)};
		
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			// Der Rückgabewert des Skripts ist bei einem Fehler ungleich null.
			int exitValue = process.waitFor();

			// Das DGN-Zertifikat wird nicht weiter benötigt
			new File(certFilename).delete();
			
			// A non-zero exit value becomes the response code, so the script's exit values share
			// the range with this method's own codes.
			if (exitValue != 0) {
				String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Der Rückgabewert des Befehls ist " + exitValue;
				KIM.logger.log(Level.SEVERE, message);
				certResponse.setCode(exitValue);
				certResponse.setErrortext(message);
				return certResponse;
			}
			// Schreibe den vom Skript erzeugten Keystore in die Datenbank
			
			String keyStoreFilename = getCertDirectoryName() + getKimClientmodulCertFilename();
			
			// The script is expected to have written kim.p12 into the certificate directory; that
			// file and the password then go to the database as in createKimClientmodulCert, with
			// the PIN updated in memory.
			String returnString = writeFileToGlobal(keyStoreFilename, new String[]{"TI", "KIM", "kim.p12"});																		
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(6);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			}
			
			// PIN/Passwort des selbst erzeugten Keystores
			setKimClientmodulCertPin(String.valueOf(keyStorePassword));
				
			// Zurückschreiben des Passworts des selbst erzeugten Keystores
			returnString = writePasswordToGlobal(new String[]{"TI", "KIM", "kim.p12.pw"}, keyStorePassword);																		
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(6);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			}

			
			// Schreibe den vom Skript erzeugten CSR in die Datenbank
			returnString = writePemFileToGlobal(certDirectoryName + "kimServerCertReq.pem", new String[]{"TI", "KIM", "kimCSR.pem"});
			// The request the script produced, kimServerCertReq.pem, is stored as the kimCSR.pem
			// node; a failure there sets code 7.
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(7);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			}
			
		} catch (IOException ex) {
			
			new File(certFilename).delete();

			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(2);
			certResponse.setErrortext(message);
		} catch (InterruptedException ex) {
			
			// The interrupt flag is set again so code further up can still see the interruption.
			Thread.currentThread().interrupt();
			new File(certFilename).delete();

			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(2);
			certResponse.setErrortext(message);
		}
		
		return certResponse;
	}

	/**
	 * Liest eine PEM-Datei, entfernt Header, Footer und Zeilenumbrüche
	 * und schreibt den Base64-Inhalt unter den angegebenen Indizes in die Datenbank.
	 */
	public static String writePemFileToGlobal(String filename, String[] mumpsIndices) {		
		
		// readLine drops the line breaks, so the lines are joined into one string, and the body
		// between a header ending in CERTIFICATE----- and -----END is kept. -----BEGIN
		// CERTIFICATE-----MIIB...-----END CERTIFICATE----- gives MIIB.... When the markers are
		// missing or in the other order, the joined text is stored unchanged.
		try (BufferedReader buf = new BufferedReader(new FileReader(filename))) {

			String line = null;
			StringBuilder sb = new StringBuilder();
			
			while ((line = buf.readLine()) != null) {
				sb.append(line);
			}
			
			String base64String = sb.toString();
			
			int startIndex = base64String.indexOf("CERTIFICATE-----");
			int endIndex = base64String.indexOf("-----END");
			
			if ((startIndex > -1) && (endIndex > -1) && (startIndex < endIndex)) {
				// 16 is the length of CERTIFICATE-----, so the cut starts right after the header.
				base64String = base64String.substring(startIndex + 16, endIndex);
			}
			base64String = base64String.replaceAll("\n", "");
			base64String = base64String.replaceAll("\r", "");
			
			// writeValueToGlobal stores the text in 255-character pieces below the given node.
			String returnString = writeValueToGlobal(base64String, mumpsIndices);
			if (returnString.startsWith("ERROR&&")) {
				KIM.logger.log(Level.SEVERE, returnString.split(("ERROR&&"))[1]);
				return returnString;
			} else {
				return "SUCCESS";
			}
			
		} catch (IOException ex) {
			
			KIM.logger.log(Level.SEVERE, null, ex);	
			return "ERROR&&" + ex.getMessage();

		}
	}

	/**
	 * Liest ein Zertifikat aus dem Global ^PRM mit den angegebenen Indizes.
	 */
	public static String getCertFromDatabase(String[] mumpsIndices) {		
		
		// Builds the global reference with doubled quotes, as in the getPassword calls: indices
		// TI, KIM, kim.p12 become ^PRM(""TI"",""KIM"",""kim.p12""). mumpsIndices must hold at
		// least one element.
		StringBuilder sbGlobalName = new StringBuilder("^PRM(\"\"");
		int length = mumpsIndices.length;
		for (int i = 0; i < length - 1; i++) {
			sbGlobalName.append(mumpsIndices[i]).append("\"\",\"\"");
		}
		sbGlobalName.append(mumpsIndices[length - 1]).append("\"\")");
		
		String returnString;
		try {
			// Callers check the result for the ERROR&& prefix and, in createPartnerHttpClient,
			// also for an empty string.
			returnString = KIM.evaConnector.getValue(KIM.uci, sbGlobalName.toString(), false);
		} catch (MumpsExecuteException | RemoteException ex) {
			
			String message = "Fehler beim Lesen eines Zertifikats aus der Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);	
			return "ERROR&&" + message;
			
		}

		return returnString;
	}

	// Hilfsmethode zum Testen, ob sich ein bestimmter Eintrag (Passwort, Zertifikat o.ä.) in der Datenbank befindet
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String testCertInDatabase(String[] mumpsIndices) {
		
		// $D reports 0 for a missing node, 1 for a value without children, 10 for children only
		// and 11 for both. doPreparations treats only 0 as missing; readCertificateValidTo counts
		// only 11 as found, which writeInputStreamToGlobal produces when the base64 text was
		// longer than 255 characters and so was split into pieces.
		StringBuilder sbMumpsCommand = new StringBuilder("W $D(^PRM(\"");
		int length = mumpsIndices.length;
		
		for (int i=0; i < length - 1; i++) {
			sbMumpsCommand.append(mumpsIndices[i]).append("\",\"");
		}
		sbMumpsCommand.append(mumpsIndices[length - 1]).append("\"))");
		
		try {
			return KIM.evaConnector.executeCommand(KIM.uci, sbMumpsCommand.toString());
		}
		catch (RemoteException | MumpsExecuteException ex){
			String message = "Fehler bei der Abfrage eines Zertifikats aus der Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}
	}

	// get PKCS10-Serial
	public static String getPKCS10Serial() {
		try {
			// Returns the serial number from getPKCS10Serial^KIMAM, or an empty string after
			// logging when the call fails.
			return KIM.evaConnector.executeCommand(KIM.uci, "W $$getPKCS10Serial^KIMAM()");
		} catch (MumpsExecuteException | RemoteException ex ) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
			return "";
		}
	}

	// create OkHttpClient for Partnerdienste
	// Option: create OkHttpClient using the DGN certificate from the database
	public static OkHttpClient createPartnerHttpClient() {
		// DGN Cert
		String dgnCertAsBase64 = getCertFromDatabase(new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12"});

		// Builds the client for the partner management service. With the DGN keystore in the
		// database it authenticates with that keystore and checks the server with the platform's
		// default trust manager; without it a dialog is shown and a client with the Dummy socket
		// factory, trust manager and hostname verifier is returned instead.
		OkHttpClient client;
		// getCertFromDatabase returns an empty string or ERROR&& when the keystore cannot be read,
		// and both lead to the fallback client.
		if ("".equals(dgnCertAsBase64) || dgnCertAsBase64.startsWith("ERROR&&")) {
			String message = "DGN-Zertifikat nicht gefunden.";
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
					"Http-Client für den Zugriff auf die Partnerschnittstelle", message);
			client = new OkHttpClient.Builder()
					.sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
					.hostnameVerifier(new DummyHostnameVerifier())
					.readTimeout(60, TimeUnit.SECONDS)
					.build();
			return client;
		}
		X509TrustManager x509TrustManager = getDefaultTrustManager(); // use the platform default trust manager to check the server cert

		// with DGNcert and DGNCertPassword:
		KeyManager keyManager = SSLHelper.getKeyManager(
				Base64.getDecoder().decode(dgnCertAsBase64.getBytes()),
				getDgnCertPassword().toCharArray(),
				"PKIX",
				KIM.logger);
		// The keystore bytes are the base64-decoded node value, opened with dgnCertPassword;
		// SSLHelper combines the KeyManager and the trust manager into the context.
		SSLContext sslContext = SSLHelper.getSSLContext(keyManager, x509TrustManager, KIM.logger);
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		// OkHttp is given the same trust manager as the context, which it uses to build and check
		// the server's certificate chain.
		client = new OkHttpClient.Builder()
				.sslSocketFactory(sslSocketFactory, x509TrustManager)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		return client;
	}

	// Returns the platform default X509TrustManager
	private static X509TrustManager getDefaultTrustManager() {
		// init with a null KeyStore makes the factory use the JVM's default trust store; the first
		// X509TrustManager found is returned, and when there is none the method throws
		// IllegalStateException.
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException ex) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		throw new IllegalStateException("Kein Standard-TrustManager verfügbar.");
	}

	// create OkHttpClient ignoring server certificate
	public static OkHttpClient createDummyHttpClient() {
		// 60 seconds is the read timeout of every client built in this class.
		OkHttpClient client = new OkHttpClient.Builder()
				.sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
				.hostnameVerifier(new DummyHostnameVerifier())
				.readTimeout(60, TimeUnit.SECONDS)
				.build();

		return client;
	}

	// create OkHttpClient for Konnektordienste
	// Option: create OkHttpClient using the clientsystem certificate from the database
	public static OkHttpClient createKonnektorHttpClient(String konnektorId) {

		String[] mumpsIndices;
		// A numeric connector id selects the eva.p12 node under that id, any other id the shared
		// node.
		if ( (konnektorId != null) && konnektorId.matches("\\d+")) mumpsIndices = new String[]{"TI", "KONNEKTOR", konnektorId, "eva.p12"};
		else mumpsIndices = new String[]{"TI", "KONNEKTOR", "eva.p12"};

		OkHttpClient client;


		// create client using keystore with cert saved in an internal global
		KeyStore keyStore;
		try {
			// KeyStore.getDefaultType is PKCS12 by default since Java 9, unless the keystore.type
			// security property says otherwise.
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			Base64.Decoder decoder = Base64.getDecoder();

			// get client cert from database:
			byte[] keyStoreBytes = decoder.decode(getCertFromDatabase(mumpsIndices));
			// If getCertFromDatabase returned ERROR&& plus text, decode throws
			// IllegalArgumentException because & is not a base64 character, and the catch block
			// shows the error; an empty node decodes to zero bytes and takes this branch. Either
			// way the fallback client at the end is returned.
			if ((keyStoreBytes == null) || (keyStoreBytes.length == 0)) {
				String message = "Fehler beim Setzen der Variablenwerte: Das Clientsystemzertifikat konnte nicht aus der Datenbank gelesen werden.";
				KIM.logger.log(Level.SEVERE, message);
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Http-Client für Konnektordienste", "Clientsystem-Zertifikat nicht in der Datenbank gefunden.");
			} else {
				// The keystore and its key are opened with clientsystemCertPin, so initVariables
				// or setClientsystemCertPin must have set it to the keystore's password first.
				keyStore.load(new ByteArrayInputStream(keyStoreBytes), clientsystemCertPin.toCharArray());

				// Create a KeyManagerFactory using the keyStore

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
				kmf.init(keyStore, clientsystemCertPin.toCharArray());

				//  create SSLContext with the client cert's KeyManager and DummyX509TrustManager (to ignore server cert)

				// Create the SSLContext which will use the KeyManagerFactory's KeyManager
				SSLContext ctx = SSLContext.getInstance("TLS");
				// The key managers present the client system certificate; the Dummy trust manager
				// is used for the server side.
				ctx.init(kmf.getKeyManagers(), new X509TrustManager[]{new DummyX509TrustManager()}, new SecureRandom());

				// Build OkHttpClient using this SSL Socket Factory
				SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.sslSocketFactory(sslSocketFactory, new DummyX509TrustManager())
						.hostnameVerifier(new DummyHostnameVerifier())
						.readTimeout(60, TimeUnit.SECONDS);

				client = builder
						.build();
				return client;
			}
		}
		catch (KeyStoreException|IOException|NoSuchAlgorithmException|CertificateException|UnrecoverableKeyException|KeyManagementException|IllegalArgumentException ex) {
			String message = "Fehler beim Erstellen des Http-Clients für Konnektordienste: " + ex.getMessage();
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Http-Client für Konnektordienste", message);
			KIM.logger.log(Level.SEVERE, message);
		}

		// fallback: create Client using dummy-parameters
		client = new OkHttpClient.Builder()
				.sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
				.hostnameVerifier(new DummyHostnameVerifier())
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		// Reached when the keystore was missing or could not be used; this client presents no
		// client certificate.
		return client;
	}

	// Hilfsfunktion zur Erzeugung eines HttpClients mit SSL-Zertifikat
	public static OkHttpClient createHttpClientUsingKeyStore(KeyStore keyStore, char[] keyStorePassword) {
		// Builds a client that presents the keystore's key with the given password and uses the
		// Dummy trust manager and hostname verifier; returns null after logging when the key
		// managers cannot be set up.
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
			kmf.init(keyStore, keyStorePassword);

			//  create SSLContext with the keyStore's KeyManager and DummyX509TrustManager (to ignore server cert)

			X509TrustManager x509TrustManager = new DummyX509TrustManager();

			// Create the SSLContext which will use the KeyManagerFactory's KeyManager
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), new X509TrustManager[]{x509TrustManager}, new SecureRandom());

			// Build OkHttpClient using this SSL Socket Factory
			SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.sslSocketFactory(sslSocketFactory, new DummyX509TrustManager())
					.hostnameVerifier(new DummyHostnameVerifier())
					.readTimeout(60, TimeUnit.SECONDS);

			OkHttpClient client = builder
					.build();

			return client;
		} catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException ex) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
			return null;
		}
	}

	// Hilfsmethode zum Speichern eines X509Certificate certificate in eine Datei mit dem String filename (ggf. inkl. Verzeichnis)
	public static String writeX509CertificateToFile(X509Certificate certificate, String filename) {

		String message;
		// JcaPEMWriter writes the certificate as a PEM block; closing it at the end of the try
		// flushes the text to the file.
		try (
				JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(new FileWriter(filename));) {
			jcaPEMWriter.writeObject(certificate);
		} catch (IOException ex) {
			message = "Fehler beim Schreiben eines Zertifikats in eine Datei: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;

		}
		return "SUCCESS";
	}

	// Hilfsmethode zum Speichern eines InputStreams (z.B. aus einem String) inputStream mit der Buffer-Größe bufferSize als Base64 String in die Datenbank
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writeInputStreamToGlobal(InputStream inputStream, int bufferSize, String[] mumpsIndices) {

		String reason;
		// The last index is the node name and the ones before it the path, so TI, KIM, kimCSR.pem
		// means node kimCSR.pem under ^PRM("TI","KIM").
		if (mumpsIndices == null || mumpsIndices.length < 1) {
			reason = "Fehler beim Schreiben eines Zertifikats in die Datenbank: Keine Indizes angegeben.";
			KIM.logger.log(Level.SEVERE, reason);
			return "ERROR&&" + reason;
		}

		int length = mumpsIndices.length;
		String[] globalIndices = new String[length - 1];
		for (int i = 0; i < length - 1; i++) {
			globalIndices[i] = mumpsIndices[i];
		}
		String valueName = mumpsIndices[length - 1];

		String certAsBase64;

		try (BufferedInputStream bis = new BufferedInputStream(inputStream,bufferSize)) {
			// The content is read with one read call sized by available(), which relies on the
			// stream reporting all remaining bytes.
			int numBytes = bis.available();
			byte[] bytes = new byte[bis.available()];
			bis.read(bytes, 0, numBytes);
			certAsBase64 = Base64.getEncoder().encodeToString(bytes);

			// The old node and all its pieces are removed first, so no piece of a longer earlier
			// value remains.
			KIM.evaConnector.killGlobal(KIM.uci, "^PRM", mumpsIndices);
			Globals partnerGlo = new Globals("PRM", globalIndices);
			Global subGlo = new Global(new String[]{valueName});
			// Values shorter than 255 characters stay in the node itself. Longer ones keep the
			// first 255 characters in the node and the rest in numbered children of 255 each: 600
			// characters give 255 in the node, 255 in child 1 and 90 in child 2, and exactly 510
			// give 255 in the node and 255 in child 1.
			if  (certAsBase64.length() < 255) {
				// write value to Global
				subGlo.setValue(certAsBase64);
			} else {
				// Der String wird in Stücken zu je 255 Zeichen in die Globale geschrieben

				subGlo.setValue(certAsBase64.substring(0,255));
				int bufferCount = 0;
				certAsBase64 = certAsBase64.substring(255);
				while (certAsBase64.length() > 255) {
					partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(certAsBase64.substring(0,255));
					certAsBase64 = certAsBase64.substring(255);

				}
				if (certAsBase64.length() > 0) {
					partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(certAsBase64);
				}
			}
			partnerGlo.addGlobal(subGlo);
			KIM.evaConnector.setGlobals(KIM.uci, partnerGlo);
		}
		catch (IOException|MumpsExecuteException ex) {
			// RemoteException from the connector calls is a subclass of IOException, so it is
			// caught here as well.
			String message = "Fehler beim Schreiben eines Zertifikats in die Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;

		}
		return "SUCCESS";
	}

	// Hilfsmethode zum Speichern eines Werts value in die Datenbank
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writeValueToGlobal(String value, String[] mumpsIndices) {

		String reason;
		// Same index rule and 255-character split as writeInputStreamToGlobal, for a string
		// already in memory and without removing the old node first.
		if (mumpsIndices == null || mumpsIndices.length < 1) {
			reason = "Fehler beim Schreiben eines Werts in die Datenbank: Keine Indizes angegeben.";
			KIM.logger.log(Level.SEVERE, reason);
			return "ERROR&&" + reason;
		}

		int length = mumpsIndices.length;
		String[] globalIndices = new String[length - 1];
		for (int i = 0; i < length - 1; i++) {
			globalIndices[i] = mumpsIndices[i];
		}
		String valueName = mumpsIndices[length - 1];

		Globals partnerGlo = new Globals("PRM", globalIndices);
		Global subGlo = new Global(new String[]{valueName});
		// A value of exactly 255 characters takes the else branch but leaves nothing for the
		// children, so no child is written.
		if (value.length() < 255) {
			subGlo.setValue(value);
		} else {
			// Der String wird in Stücken zu je 255 Zeichen in die Globale geschrieben
			subGlo.setValue(value.substring(0, 255));
			int bufferCount = 0;
			value = value.substring(255);
			while (value.length() > 255) {
				partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(value.substring(0, 255));
				value = value.substring(255);
			}
			if (value.length() > 0) {
				partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(value);
			}
		}
		partnerGlo.addGlobal(subGlo);
		try {
			KIM.evaConnector.setGlobals(KIM.uci, partnerGlo);

		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Schreiben eines Werts in die Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}
		return "SUCCESS";
	}

	// Hilfsmethode zum verschlüsselten Speichern eines Passworts password als char Array in die Datenbank
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writePasswordToGlobal(String[] mumpsIndices, char[] password) {

		String reason;
		// The password is encoded by PASSENC^UTIL1 and stored as one node; an encoded value longer
		// than 256 characters is rejected rather than split.
		if (mumpsIndices == null || mumpsIndices.length < 1) {
			reason = "Fehler beim Schreiben eines Werts in die Datenbank: Keine Indizes angegeben.";
			KIM.logger.log(Level.SEVERE, reason);
			return "ERROR&&" + reason;
		}

		int length = mumpsIndices.length;
		String[] globalIndices = new String[length - 1];
		for (int i = 0; i < length - 1; i++) {
			globalIndices[i] = mumpsIndices[i];
		}
		String valueName = mumpsIndices[length - 1];

		Globals globals = new Globals("PRM", globalIndices);
		Global subGlo = new Global(new String[]{valueName});

		try {
			// prepare doubles quotes in the password and limits its length before it is placed in
			// the MUMPS call.
			String enc = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, "W $$PASSENC^UTIL1(\"" + prepare(new String(password)) + "\")");
			if (enc.length() > 256) {
				String message = "Fehler beim Schreiben des Passworts: Das Passwort ist zu lang.";
				KIM.logger.log(Level.SEVERE, message);
				return "ERROR&&" + message;
			} else {
				subGlo.setValue(enc);
			}

			globals.addGlobal(subGlo);
			KIM.evaConnector.setGlobals(KIM.uci, globals);

		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Schreiben des Passworts: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}
		return "SUCCESS";
	}

	// Hilfsmethode zum Speichern der Datei in "filename" als Base64 String kodiert in die Datenbank (z.B. Clientsystem Zertifikat)
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writeFileToGlobal(String filename, String[] mumpsIndices) {
		// The FileInputStream is handed to writeInputStreamToGlobal; a null filename makes the
		// FileInputStream constructor throw NullPointerException, which is caught and reported
		// like an I/O error.
		try (FileInputStream fis = new FileInputStream(filename);) {
			int buffersize = 8192;
			return writeInputStreamToGlobal(fis, buffersize, mumpsIndices);
		} catch (IOException | NullPointerException ex) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
			return "ERROR&&" + ex.getMessage();
		}

	}

	/**
	 * Shows an informative message and lets the user select a directory.
	 *
	 * @return the selected directory with a trailing separator, otherwise certDirectoryName
	 */
	public static String updateCertDirectoryName(String filename) {
		String message;
		// The message names the expected file when a filename is given. Approval returns the
		// choice with a trailing separator; cancel, error or any other outcome returns the current
		// certDirectoryName, and callers check File.exists again.
		if (filename != null && !filename.isEmpty()) {
			message = "Bitte wählen Sie das Verzeichnis aus, in dem sich die Datei " + filename + " befindet.";
		} else {
			message = "Bitte wählen Sie das Verzeichnis aus, in dem die Zertifikate abgelegt werden.";
		}
		EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", message);

		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int option = fc.showDialog(KIM.evaClient.getMainFrame(), "Verzeichnis auswählen");

		if (option == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().toString() + File.separator;
		} else if (option == JFileChooser.ERROR_OPTION) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", "Bei der Auswahl des Verzeichnisses ist ein Fehler aufgetreten.");
			return certDirectoryName;
		} else if (option == JFileChooser.CANCEL_OPTION) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", "Die Auswahl des Verzeichnisses wurde abgebrochen.");
			return certDirectoryName;
		} else {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", "Es wurde kein Verzeichnis ausgewählt.");
			return certDirectoryName;
		}
	}

    /**
     * Checks the connector serial number and makes sure that the client system
     * certificate and the connector certificate are stored in the database.
     *
     * @param konnektorId the connector id, or null / non-numeric for the default connector.
     * @return "OK" if all preparations are done, otherwise an empty string.
     */
    public String doPreparations(String konnektorId) {
        // Runs three checks in order, each of which can stop with an empty string after showing
        // why: the connector serial number, the client system keystore eva.p12 and the connector
        // certificate konnektor.cer. Missing certificates are offered for import from the
        // certificate directory through InsertCertificateDialog; after all checks a reminder about
        // the routes to the connector is shown and OK is returned.
        List<String> konnektorRequests = new ArrayList<>();
        String testKonnektorSerialInDatabase = readKonnektorSerialNumber();
        if (testKonnektorSerialInDatabase != null && !testKonnektorSerialInDatabase.startsWith("ERROR")) {
            // Anything shorter than ten characters, the empty string included, counts as no serial
            // number; after the query through KonnektorDialog the checks go on whatever it found.
            if (testKonnektorSerialInDatabase.length() < 10) {
                String answer = EvaJnaDialog.getInstance(KIM.evaClient)
                        .showDialog(null, null, "KIM", "Benutzerkonto erstellen",
                        "<html>Die Seriennummer des TI-Konnektors wurde nicht gefunden. Soll diese jetzt abgefragt werden?<br>(Diese Abfrage funktioniert nur bei Konnektoren von Secunet)</html>",
                        "2", false, null);
                // Throughout this class the answer 2 from EvaJnaDialog is taken as consent.
                if ("2".equals(answer)) {
                    konnektorRequests.add("Seriennummer des Konnektors abfragen");
                    KonnektorDialog dialog = new KonnektorDialog();
                    dialog.showComponents(konnektorRequests);
                    konnektorRequests.clear();
                }
            }

            String[] mumpsIndices;
            if (konnektorId != null && konnektorId.matches("\\d+")) {
                mumpsIndices = new String[]{"TI", "KONNEKTOR", konnektorId, "eva.p12"};
            } else {
                mumpsIndices = new String[]{"TI", "KONNEKTOR", "eva.p12"};
            }
            // $D results 1, 10 and 11 all count as present; only 0 starts the import.
            String testClientsystemCertInDatabase = testCertInDatabase(mumpsIndices);
            if (testClientsystemCertInDatabase != null && !testClientsystemCertInDatabase.isEmpty()) {
                if (testClientsystemCertInDatabase.startsWith("ERROR&&")) {
                    EvaOkDialog.getInstance(KIM.evaClient)
                            .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                            "<html>Es konnte nicht festgestellt werden, ob das Clientsystemzertifikat in der Datenbank liegt:<br>"
                            + testClientsystemCertInDatabase.split("ERROR&&")[1] + "</html>");
                    return "";
                }
                // "0": the client system certificate is not yet in the database
                if ("0".equals(testClientsystemCertInDatabase)) {
                    // If the directory is missing the user can choose another one; if it still
                    // does not exist, preparations stop.
                    if (!new File(certDirectoryName).exists()) {
                        certDirectoryName = updateCertDirectoryName(clientsystemCertFilename);
                    }
                    if (!new File(certDirectoryName).exists()) {
                        return "";
                    }
                    if (!new File(certDirectoryName + clientsystemCertFilename).exists()) {
                        EvaOkDialog.getInstance(KIM.evaClient)
                                .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                                "<html>Das Clientsystemzertifikat " + certDirectoryName + clientsystemCertFilename
                                + " existiert nicht.<br>Bitte erstellen Sie diese Datei in der Admin-Oberfl\u00e4che des Konnektors und starten Sie den KIM-Client-Dienst neu.</html>");
                        return "";
                    }
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient)
                            .showDialog(null, null, "KIM", "Benutzerkonto erstellen",
                            "Das Clientsystemzertifikat liegt nicht in der Datenbank. Soll es in die Datenbank geschrieben werden?",
                            "2", false, null);
                    if (!"2".equals(answer)) {
                        EvaOkDialog.getInstance(KIM.evaClient)
                                .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                                "Das Clientsystemzertifikat muss in die Datenbank geschrieben werden, bevor ein Benutzerkonto erstellt werden kann.");
                        return "";
                    }
                    String filename = certDirectoryName + clientsystemCertFilename;
                    // Type 0 is the client system keystore; the dialog is modal, so its result is
                    // read right after showComponents returns.
                    InsertCertificateDialog insertCertificateDialog = new InsertCertificateDialog(0, filename);
                    insertCertificateDialog.showComponents();
                    boolean successful = insertCertificateDialog.isSuccessful();
                    String message = insertCertificateDialog.getResult();
                    if (!successful) {
                        if (message != null && !message.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(null, null, 2, "KIM", "Benutzerkonten erstellen", message);
                        }
                        return "";
                    }
                }

                if (konnektorId != null && konnektorId.matches("\\d+")) {
                    mumpsIndices = new String[]{"TI", "KONNEKTOR", konnektorId, "konnektor.cer"};
                } else {
                    mumpsIndices = new String[]{"TI", "KONNEKTOR", "konnektor.cer"};
                }
                String testKonnektorCertInDatabase = testCertInDatabase(mumpsIndices);
                if (testKonnektorCertInDatabase != null && !testKonnektorCertInDatabase.isEmpty()) {
                    if (testKonnektorCertInDatabase.startsWith("ERROR&&")) {
                        EvaOkDialog.getInstance(KIM.evaClient)
                                .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                                "<html>Es konnte nicht festgestellt werden, ob das Konnektorzertifikat in der Datenbank liegt:<br>"
                                + testKonnektorCertInDatabase.split("ERROR&&")[1] + "</html>");
                        return "";
                    }
                    // "0": the connector certificate is not yet in the database
                    if ("0".equals(testKonnektorCertInDatabase)) {
                        if (!new File(certDirectoryName).exists()) {
                            certDirectoryName = updateCertDirectoryName(konnektorCertFilename);
                        }
                        if (!new File(certDirectoryName).exists()) {
                            return "";
                        }
                        if (!new File(certDirectoryName + konnektorCertFilename).exists()) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                                    "<html>Das Konnektorzertifikat " + certDirectoryName + konnektorCertFilename
                                    + " existiert nicht.<br>Bitte erstellen Sie diese Datei in der Admin-Oberfl\u00e4che des Konnektors und starten Sie den KIM-Client-Dienst neu.</html>");
                            return "";
                        }
                        String answer = EvaJnaDialog.getInstance(KIM.evaClient)
                                .showDialog(null, null, "KIM", "Benutzerkonto erstellen",
                                "Das Konnektorzertifikat liegt nicht in der Datenbank. Soll es in die Datenbank geschrieben werden?",
                                "2", false, null);
                        if (!"2".equals(answer)) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                                    "Das Konnektorzertifikat muss in die Datenbank geschrieben werden, bevor ein Benutzerkonto erstellt werden kann.");
                            return "";
                        }
                        String filename = certDirectoryName + konnektorCertFilename;
                        InsertCertificateDialog insertCertificateDialog = new InsertCertificateDialog(1, filename);
                        insertCertificateDialog.showComponents();
                        boolean successful = insertCertificateDialog.isSuccessful();
                        String message = insertCertificateDialog.getResult();
                        if (!successful) {
                            if (message != null && !message.isEmpty()) {
                                EvaOkDialog.getInstance(KIM.evaClient)
                                        .showDialog(null, null, 2, "KIM", "Benutzerkonten erstellen", message);
                            }
                            return "";
                        }
                    }
                    // The reminder names the connector IP as the gateway for the routes and asks
                    // for a restart of the KIM service.
                    EvaOkDialog.getInstance(KIM.evaClient)
                            .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                            "Bitte pr\u00fcfen Sie ob die Routen nach 100.102.0.0/15 via " + konnektorIP
                            + " gesetzt sind und starten Sie den KIM-Dienst neu.");
                    return "OK";
                }
                // Reached when testCertInDatabase returned null or an empty string for the
                // connector certificate.
                EvaOkDialog.getInstance(KIM.evaClient)
                        .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                        "Es konnte nicht festgestellt werden, ob das Konnektorzertifikat in der Datenbank liegt.");
                return "";
            }
            EvaOkDialog.getInstance(KIM.evaClient)
                    .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                    "Es konnte nicht festgestellt werden, ob das Clientsystemzertifikat in der Datenbank liegt.");
            return "";
        }
        EvaOkDialog.getInstance(KIM.evaClient)
                .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                "Beim Abfragen der Seriennummer des TI-Konnektors aus der Datenbank ist ein Fehler aufgetreten");
        return "";
    }

    /**
     * Reads the valid to date of an X.509 certificate file.
     *
     * @param filename The name of the certificate file.
     * @return The valid to date, or an error message starting with "ERROR&&".
     */
    public static String getValidToFromCertFile(String filename) {
        // Reads the first certificate in the file with the default X.509 CertificateFactory, which
        // accepts DER and PEM, and returns notAfter as LocalDateTime text in the default time
        // zone.
        if (!new File(filename).exists()) {
            return "ERROR&&Fehler bei der Bestimmung des Ablaufdatums: Die Datei " + filename + " wurde nicht gefunden.";
        } else {
            try (FileInputStream fis = new FileInputStream(filename)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                Date dateNotAfter = cert.getNotAfter();
                if (dateNotAfter != null) {
                    return dateNotAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString();
                } else {
                    return "ERROR&&Das Ablaufdatum des Zertifikats konnte nicht gelesen werden.";
                }
            } catch (IOException | CertificateException ex) {
                KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                return "ERROR&&Fehler bei der Bestimmung des Ablaufdatums: " + ex.getMessage();
            }
        }
    }

    /**
     * Extracts the valid to date(s) of the certificate(s) from the keystore.
     *
     * @param filename The name of the keystore file.
     * @param password The password of the keystore file.
     * @return A map containing the dates plus the alias as a key, exactly like
     * in the keystore.
     */
    public static Map<String, String> getValidToFromKeyStoreFile(String filename, char[] password) {
        // Returns aliases mapped to notAfter as LocalDateTime text. Two keys have special meaning:
        // ERROR holds a message when the file is missing or cannot be opened with the password,
        // and WITHOUTDATE lists aliases without expiry joined by !!. Entries that are not X.509
        // certificates are skipped. Callers check for ERROR first.
        Map<String, String> validToMap = new HashMap<>();
        
        if (!new File(filename).exists()) {
            String message = "Fehler bei der Bestimmung des Ablaufdatums: Die Datei " + filename + " wurde nicht gefunden.";
            KIM.logger.log(Level.SEVERE, message);
            validToMap.put("ERROR", message);
            return validToMap;
        } else {
            try (FileInputStream fis = new FileInputStream(filename)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                
                if (ks != null) {
                    // load checks the password against the keystore's integrity data; a wrong
                    // password throws IOException and ends in the ERROR entry.
                    ks.load(fis, password);

                    StringBuilder aliasesWithoutDate = new StringBuilder("");
                    Enumeration<String> e = ks.aliases();
                    while (e.hasMoreElements()) {
                        String alias = e.nextElement();
                        Certificate ksCert = ks.getCertificate(alias);
                        if (ksCert instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) ksCert;
                            Date dateNotAfter = cert.getNotAfter();
                            if (dateNotAfter == null) {
                                aliasesWithoutDate.append(alias).append("!!");
                            } else {
                                validToMap.put(alias, dateNotAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString());
                            }
                        }
                    }
                    if (aliasesWithoutDate.length() != 0) {
                        validToMap.put("WITHOUTDATE", aliasesWithoutDate.toString());
                    }
                    return validToMap;
                } else {
                    String message = "Fehler bei der Bestimmung des Ablaufdatums: Der KeyStore konnte nicht erstellt werden.";
                    KIM.logger.log(Level.SEVERE, message);
                    validToMap.put("ERROR", message);
                    return validToMap;
                }
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
                String message = "Fehler bei der Bestimmung des Ablaufdatums: " + ex.getMessage();
                KIM.logger.log(Level.SEVERE, message, ex);
                validToMap.put("ERROR", message);
                return validToMap;
            }
        }
    }

    /**
     * Gets the valid to dates of the certificates from the database.
     *
     * @return array with the found status and the valid to date of each certificate.
     */
    public static String[][] readCertificateValidTo() {
        // Rows: 0 client system keystore, 1 connector certificate, 2 KIM keystore, 3 CSR without
        // date. Column 0 is gefunden only when $D gives 11, a value with children, as
        // writeInputStreamToGlobal leaves for long values. Only the shared nodes without connector
        // id are read.
        String[][] returnArray = new String[4][2];
        
        try {
            String result;
            
            result = KIM.evaConnector.executeCommand(KIM.uci, "W $D(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12\"))");
            if ("11".equals(result)) {
                returnArray[0][0] = "gefunden";
            } else {
                returnArray[0][0] = "nicht gefunden";
            }
            
            // $O with direction -1 from the empty subscript returns the last alias under
            // clientsystemCertValidTo; with several aliases the date of the one that sorts last is
            // shown.
            String alias = KIM.evaConnector.executeCommand(KIM.uci, "W $O(^PRM(\"TI\",\"KONNEKTOR\",\"clientsystemCertValidTo\",\"\"),-1)");
            if (!alias.isEmpty()) {
                returnArray[0][1] = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"clientsystemCertValidTo\",\"" + alias + "\"))");
            } else {
                returnArray[0][1] = "";
            }
            
            result = KIM.evaConnector.executeCommand(KIM.uci, "W $D(^PRM(\"TI\",\"KONNEKTOR\",\"konnektor.cer\"))");
            if ("11".equals(result)) {
                returnArray[1][0] = "gefunden";
            } else {
                returnArray[1][0] = "nicht gefunden";
            }
            
            returnArray[1][1] = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"konnektorCertValidTo\"))");
        
            result = KIM.evaConnector.executeCommand(KIM.uci, "W $D(^PRM(\"TI\",\"KIM\",\"kim.p12\"))");
            if ("11".equals(result)) {
                returnArray[2][0] = "gefunden";
            } else {
                returnArray[2][0] = "nicht gefunden";
            }
            
            returnArray[2][1] = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"clientmodulCert\",\"validTo\"))");
            
            result = KIM.evaConnector.executeCommand(KIM.uci, "W $D(^PRM(\"TI\",\"KIM\",\"kimCSR.pem\"))");
            if ("11".equals(result)) {
                returnArray[3][0] = "gefunden";
            } else {
                returnArray[3][0] = "nicht gefunden";
            }
            
            returnArray[3][1] = "";
        } catch (RemoteException | MumpsExecuteException ex) {
            KIM.logger.log(Level.SEVERE, null, ex);
            // On error only row 0 is filled, with ERROR and the message; rows 1 to 3 stay null,
            // and itemCertOverview checks row 0 for ERROR before building its table.
            returnArray[0][0] = "ERROR";
            returnArray[0][1] = ex.getMessage();
        }
        
        return returnArray;
    }

    /**
     * Writes the default values to the given yml file.
     *
     * @param yamlFilename the filename of the yml file
     * @return "SUCCESS", or an error message starting with "ERROR&&".
     */
    public static String writeYAML(String yamlFilename) {
        // Writes the client module configuration from fixed values plus the current connector IP
        // and PINs, so initVariables must have run. environmentPU is false only for ABASTU. The
        // server keystore entries are filled only when kim.p12 exists at the fixed configuration
        // path on this machine, otherwise they stay empty. The file is overwritten without backup,
        // in the platform default encoding.
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder sbYaml = new StringBuilder();
        
        sbYaml.append("ttlEncCert: 1440").append(lineSeparator);
        sbYaml.append("ttlEmailICCSN: 30").append(lineSeparator);
        sbYaml.append("performanceLog: false").append(lineSeparator);
        
        if ("ABASTU".equals(kubez)) {
            sbYaml.append("environmentPU: false").append(lineSeparator);
        } else {
            sbYaml.append("environmentPU: true").append(lineSeparator);
        }
        
        sbYaml.append("konnektor:").append(lineSeparator);
        sbYaml.append("    url: https://");
        sbYaml.append(konnektorIP);
        sbYaml.append("/connector.sds").append(lineSeparator);
        sbYaml.append("    keyfile: /opt/kim-dgn/cm/config/eva.p12").append(lineSeparator);
        // Inside double quotes YAML reads the PIN as a string, also when it consists of digits.
        sbYaml.append("    keypin: \"").append(clientsystemCertPin).append("\"").append(lineSeparator);
        sbYaml.append("    username:").append(lineSeparator);
        sbYaml.append("    userpin:").append(lineSeparator);
        sbYaml.append("    certfile: /opt/kim-dgn/cm/config/konnektor.cer").append(lineSeparator);
        sbYaml.append("    timeout: 60").append(lineSeparator);
        sbYaml.append("    ldapurl: ldaps://");
        sbYaml.append(konnektorIP);
        sbYaml.append(":636").append(lineSeparator);
        sbYaml.append("    ntpServerAddress: ");
        sbYaml.append(konnektorIP);
        sbYaml.append(lineSeparator);
        sbYaml.append("    ntpPeriod: 60").append(lineSeparator);
        sbYaml.append("    dnsAddress: ");
        sbYaml.append(konnektorIP);
        sbYaml.append(lineSeparator);
        sbYaml.append("mail:").append(lineSeparator);
        sbYaml.append("    clientKeyfile: /opt/kim-dgn/cm/config/eva.p12").append(lineSeparator);
        sbYaml.append("    clientKeypin: \"").append(clientsystemCertPin).append("\"").append(lineSeparator);
        if (new File("/opt/kim-dgn/cm/config/kim.p12").exists()) {
            sbYaml.append("    serverKeyfile: /opt/kim-dgn/cm/config/kim.p12").append(lineSeparator);
            sbYaml.append("    serverKeypin: \"").append(kimClientmodulCertPin).append("\"").append(lineSeparator);
        } else {
            sbYaml.append("    serverKeyfile: ").append(lineSeparator);
            sbYaml.append("    serverKeypin: ").append(lineSeparator);
        }
        sbYaml.append("    timeoutClient: 300").append(lineSeparator);
        sbYaml.append("    timeoutServer: 300").append(lineSeparator);
        sbYaml.append("    smtpLogintype: LOGIN").append(lineSeparator);
        sbYaml.append("    pop3Logintype: USER/PASS").append(lineSeparator);
        // These ports match the client module ports that insertLoginContext puts into every login
        // context, 11465 for SMTP and 11995 for POP3.
        sbYaml.append("    smtpPort: 11465").append(lineSeparator);
        sbYaml.append("    pop3Port: 11995").append(lineSeparator);
        sbYaml.append("    httpPort: 11443").append(lineSeparator);
        sbYaml.append("    serviceName: ibm").append(lineSeparator);
        
        try (FileOutputStream fos = new FileOutputStream(yamlFilename)) {
            fos.write(sbYaml.toString().getBytes());
            return "SUCCESS";
        } catch (IOException ex) {
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Queries the version resource directly under host and port, not under /am. A 404 means the
     * module has no version resource and yields code 0 with version 1.0. An empty body returns the
     * HTTP status as code, so a caller can get 200 or 204 here. Otherwise the JSON is mapped onto
     * VersionResponse with the same codes 5, 4, 3 and 2 as amGetCards.
     */
    public static VersionResponse getKimClientVersion() {
        String serviceUrl = "https://" + kimClientmodulIP + ":" + kimClientmodulHttpPort;
        VersionResponse response = new VersionResponse();
        String jsonResponse = "";
        HttpUrl.Builder urlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("version");
        Genson genson = new Genson();

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .build();
        // dummyHttpClient must be set; showComponents and requestKimClientVersion create it.
        Call call = getDummyHttpClient().newCall(request);

        try (Response resp = call.execute()) {
            if (resp == null) {
                String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Es wurde keine Antwort vom KIM-Client-Modul erhalten.";
                response.setCode(5);
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
                return response;
            }

            int kimResponseCode = resp.code();
            // Older client modules do not offer the version endpoint
            if (kimResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                response = new VersionResponse();
                response.setCode(0);
                response.setKimVersion("1.0");
                return response;
            }
            ResponseBody body = resp.body();
            if (body != null) {
                byte[] array = body.byteString().toByteArray();
                jsonResponse = new String(array);

                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    response = new VersionResponse();
                    response.setCode(kimResponseCode);
                    String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Die Antwort ist null oder leer";
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                    return response;
                }

                response = genson.deserialize(array, VersionResponse.class);
                if (response == null) {
                    response = new VersionResponse();
                    response.setCode(4);
                    String errortext = "<html>Fehler bei der Abfrage der KIM-Client-Version: Die Antwort konnte nicht deserialisiert werden:<br>"
                            + jsonResponse + "</html>";
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                } else if (response.getCode() == 1) {
                    String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Code 1 (interner Fehler im Clientmodul): " + response.getErrortext();
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                } else if (response.getCode() != 0) {
                    String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Code " + response.getCode() + ": " + response.getErrortext();
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                }
            } else { // body == null
                response.setCode(3);
                String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Die Antwort konnte nicht verarbeitet werden.";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            }
        } catch (IOException | JsonBindingException ex) {
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            response.setCode(2);
            String temp = ex.getMessage();
            // Timeouts and unreachable hosts get a hint that the KIM service may not be running or
            // the box's IP may be wrong.
            if (temp != null && (temp.contains("timed out") || temp.contains("unreachable"))) {
                temp += "<br>Möglicherweise läuft der KIM-Dienst nicht oder die IP-Adresse der EVA-Box ist nicht richtig eingetragen.";
            }
            String errortext = "<html>Fehler bei der Abfrage der KIM-Client-Version: " + temp + "<br>"
                    + jsonResponse + "</html>";
            response.setErrortext(errortext);
            KIM.logger.log(Level.SEVERE, errortext);
        }
        return response;
    }

    /**
     * Rereads IP and port from the database and builds a fresh dummyHttpClient, so the version can
     * be queried without showComponents having run. A missing IP or port, or a failed read,
     * returns code 1 with a message.
     */
    public static VersionResponse requestKimClientVersion() {
        VersionResponse response;
        try {
            kimClientmodulIP = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"clientmodul\",\"IP\"))");
            kimClientmodulHttpPort = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\"))");
            dummyHttpClient = createDummyHttpClient();
            if (kimClientmodulIP.isEmpty()) {
                response = new VersionResponse();
                response.setCode(1);
                String errortext = "Die IP-Adresse des KIM-Clientmoduls wurde nicht in der Datenbank gefunden";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            } else if (kimClientmodulHttpPort.isEmpty()) {
                response = new VersionResponse();
                response.setCode(1);
                String errortext = "Der HTTP-Port des KIM-Clientmoduls wurde nicht in der Datenbank gefunden";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            } else {
                response = getKimClientVersion();
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String errortext = "Die IP-Adresse oder der HTTP-Port des KIM-Clientmoduls konnten nicht aus der Datenbank gelesen werden";
            response = new VersionResponse();
            response.setCode(1);
            response.setErrortext(errortext);
            KIM.logger.log(Level.SEVERE, errortext);
        }
        return response;
    }

    /**
     * Sends a GET to the admin URL plus /cards and passes the raw JSON on in the error text field
     * with code 0. An empty body gives the HTTP status as code with a message; a missing body or
     * an exception set the codes shown. itemGetConnectors shows the text for codes 0, 200 and 204
     * as information.
     */
    public static StandardResponse getConnectors() {
        String serviceUrl = getKimClientAdminmodulUrl();
        StandardResponse response = new StandardResponse();
        String jsonResponse = "";

        HttpUrl.Builder urlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("cards");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .build();
        Call call = getDummyHttpClient().newCall(request);

        try (Response resp = call.execute()) {
            if (resp == null) {
                String errortext = "Fehler bei der Abfrage der Konnektoren: Es wurde keine Antwort vom KIM-Client-Modul erhalten.";
                KIM.logger.log(Level.SEVERE, errortext);
                response.setCode(5);
                response.setErrortext(errortext);
                return response;
            }

            int kimResponseCode = resp.code();
            ResponseBody body = resp.body();
            if (body != null) {
                byte[] array = body.byteString().toByteArray();
                jsonResponse = new String(array);
                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    response.setCode(kimResponseCode);
                    String errortext = "Code " + kimResponseCode + ". Die Liste der verfügbaren Konnektoren ist leer.";
                    response.setErrortext(errortext);
                } else {
                    // The raw connector list is passed on in the error text field
                    response.setCode(0);
                    response.setErrortext(jsonResponse);
                }
            } else { // body == null
                response.setCode(kimResponseCode);
                String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Die Antwort konnte nicht verarbeitet werden.";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            }
        } catch (IOException | JsonBindingException ex) {
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            String errortext = "<html>Fehler bei der Abfrage der KIM-Client-Version: " + ex.getMessage() + "<br>"
                    + jsonResponse + "</html>";
            response.setCode(2);
            response.setErrortext(errortext);
            KIM.logger.log(Level.SEVERE, errortext);
        }

        return response;
    }

    /**
     * Closes the overview by disposing the enclosing dialog; bound to the close button, to Enter
     * on that button and to Escape in the window.
     */
    private class CloseAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CloseAction() {
            putValue(NAME, "Schließen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Dialog schließen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            AccountOverviewDialog.this.dispose();
        }
    }

    /**
     * Starts the creation of a new DGN account with the next free index; createAccount runs the
     * preparations and the registration steps.
     */
    private class NewAccountAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

        public NewAccountAction() {
            putValue(NAME, "Neues Benutzerkonto anlegen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_N);
            putValue(SHORT_DESCRIPTION, "Neues Benutzerkonto anlegen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // lastAccountIndex + 1 is one above the highest index seen by the last
            // readAccountInformation.
            final Account newAccount = new Account(lastAccountIndex + 1);
            createAccount(newAccount, true, true);
        }
    }

    /**
     * Opens the login context overview for the selected account.
     */
    private class LoginContextOverviewAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "configure");

        public LoginContextOverviewAction() {
            putValue(NAME, "Aufrufkontexte");
            putValue(MNEMONIC_KEY, KeyEvent.VK_K);
            putValue(SHORT_DESCRIPTION, "KIM-Aufrufkontexte anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            // The table may be sorted, so the view row is converted to the model row, which is the
            // position in listAccounts.
            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            final LoginContextOverviewDialog dialog = new LoginContextOverviewDialog();
            dialog.showComponents(account);
        }
    }

  /**
   * Übersicht über alle KIM-Benutzerkonten
   */
  public void showComponents() {
    // KIM-Benutzerkontendaten lesen
    String returnRead = readAccountInformation();
    // Data is loaded in a fixed order, accounts, then configuration, then mandant data; each step
    // stops before the window opens when it reports an empty result or ERROR&&.
    if (returnRead == null || "".equals(returnRead)) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Benutzerkontendaten",
          "Beim Lesen der Benutzerkontendaten ist ein Fehler aufgetreten."
      );
      return;
    } else if (returnRead.startsWith("ERROR&&")) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Benutzerkontendaten", returnRead.split("ERROR&&")[1]
      );
      return;
    }
    // Variablenwerte setzen
    returnRead = initVariables();
    if (returnRead == null || "".equals(returnRead)) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Setzen der Variablenwerte",
          "Beim Setzen der Variablenwerte ist ein Fehler aufgetreten."
      );
      return;
    } else if (returnRead.startsWith("ERROR&&")) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Setzen der Variablenwerte", returnRead.split("ERROR&&")[1]
      );
      return;
    }
    // Mandantendaten lesen
    returnRead = collectMandantenInformation();
    if (returnRead == null || "".equals(returnRead)) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Mandantendaten",
          "Beim Lesen der Mandantendaten ist ein Fehler aufgetreten."
      );
      return;
    } else if (returnRead.startsWith("ERROR&&")) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Mandantendaten", returnRead.split("ERROR&&")[1]
      );
      return;
    }
    // TI-Parameter überprüfen
    if (!konnektorIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
      // Keine gültige IP-Adresse des Konnektors gefunden
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
          0, "KIM", "Lesen der Variablenwerte",
          "In den TI-Parametern ist keine gültige IP-Adresse des Konnektors eingetragen."
      );
    }
    // alle Mandanten-IDs ermitteln
    listAllMandantIds = createListAllMandantIds();
    // HttpClients zur Kommunikation via Internet bzw. Konnektor erzeugen
    partnerHttpClient = createPartnerHttpClient();
    // An invalid connector IP only produces the warning above; the clients are still built. The
    // connector client uses the connector id and PIN set by initVariables.
    konnektorHttpClient = createKonnektorHttpClient(konnektorId);
    dummyHttpClient = createDummyHttpClient();
    // Skalierungsfaktor der Schriftgröße
    float skalierung = KIM.evaClient.getFontSizeFactor();
    // KIM-Clientmodul-Version ermitteln
    VersionResponse versionResponse = getKimClientVersion();
    // kimClientVersion is taken from the response in every non-null case, also when the response
    // reports an error, whose text is then shown as a notice.
    if (versionResponse == null) {
      kimClientVersion = "1.0";
      KIM.logger.log(Level.WARNING, "Die Version des KIM-Clientmoduls konnte nicht " +
          "bestimmt werden, nehme Version 1.0 an"
      );
    } else {
      // Version gefunden
      kimClientVersion = versionResponse.getKimVersion();
      KIM.logger.log(Level.INFO, "Version des KIM-Clientmoduls: " + kimClientVersion);
      // ggf. mitgesendeten Hinweis anzeigen
      String errortext = versionResponse.getErrortext();
      if (errortext != null && !errortext.isBlank()) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
            2, "KIM", "Version des KIM-Clientmoduls", errortext
        );
      }
    }
    // Benutzerkontenübersicht anlegen
    tableModelAccounts = createAccountTableModel();
    // Tabelle mit den gefundenen Daten erzeugen
    tableAccounts = new JXTable(tableModelAccounts);
    // Tabelle formatieren
    tableAccounts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Row height and sizes are scaled by the font size factor, so 30 pixels become 45 at a factor
    // of 1.5.
    tableAccounts.setRowHeight((int) (30F * skalierung));

    // Scrollable Panel für Tabelle erzeugen
    JScrollPane scrTableAccounts = new JScrollPane(tableAccounts);
    scrTableAccounts.setPreferredSize(new Dimension((int) (800F * skalierung), (int) (200F * skalierung)));

    JButton btnSonderfunktionen = new JButton(
        "Sonderfunktionen", Icons.getSmallImageIcon("actions", "get-hot-new-stuff")
    );

    // Button "Status"
    final JButton btnStatus = new JButton(new StateAction());
    // The per-account buttons start disabled and are switched by the selection listener below.
    btnStatus.setEnabled(false);

    // Button "Schließen"
    final CloseAction closeAction = new CloseAction();
    JButton btnCancel = new JButton(closeAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnCancel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnCancel.getActionMap().put("ENTER", closeAction);

    // Button "Passwort ändern"
    final ChangePasswordAction changePasswordAction = new ChangePasswordAction();
    changePasswordAction.setEnabled(false);
    JButton btnChangePassword = new JButton(changePasswordAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnChangePassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnChangePassword.getActionMap().put("ENTER", changePasswordAction);

    // Button "Außerhaus-Betrieb"
    final OooAction oooAction = new OooAction();
    oooAction.setEnabled(false);
    JButton btnOoo = new JButton(oooAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnOoo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnOoo.getActionMap().put("ENTER", oooAction);

    // Button zum Bearbeiten des VZD-Eintrags
    final EditVzdAction vzdAction = new EditVzdAction();
    vzdAction.setEnabled(false);
    JButton btnVzdEdit = new JButton(vzdAction);
    // Enter soll in diesem Fenster Button betätigen
    btnVzdEdit.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnVzdEdit.getActionMap().put("ENTER", vzdAction);

    // Button "Clientmodul-Zertifikat"
    final KimCertAction kimCertAction = new KimCertAction();
    JButton btnClientmodulCert = new JButton(kimCertAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnClientmodulCert.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnClientmodulCert.getActionMap().put("ENTER", kimCertAction);

    // Schaltfläche "Neues Benutzerkonto anlegen"
    final NewAccountAction newAccountAction = new NewAccountAction();
    JButton btnNewAccount = new JButton(newAccountAction);
    // "Enter" soll in diesem Fenster den Button betätigen
    btnNewAccount.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnNewAccount.getActionMap().put("ENTER", newAccountAction);

    // Schaltfläche "Aufrufkontexte"
    final LoginContextOverviewAction loginContextOverviewAction = new LoginContextOverviewAction();
    JButton btnLoginContextOverview = new JButton(loginContextOverviewAction);
    loginContextOverviewAction.setEnabled(false);
    btnLoginContextOverview.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnLoginContextOverview.getActionMap().put("ENTER", loginContextOverviewAction);

    // Button mit Menü "Account-Befehle"
    final JButton btnAccountBefehle = new JButton("Account-Befehle");
    btnAccountBefehle.setEnabled(false);

    // Button mit Menü "Weitere Befehle"
    final JButton btnCertBefehle = new JButton("Weitere Befehle");

    // Tastenbelegungen für den Dialog
    rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // Escape is bound on the root pane for the whole focused window and closes the dialog.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", closeAction);

    // Listener für Menü Account-Befehle
    btnAccountBefehle.addActionListener(e -> {
      // The popup menu is rebuilt on every click, so its listeners always work on the current
      // selection and table.
      btnAccountBefehle.setComponentPopupMenu(initPopupMenuAccount());
      btnAccountBefehle.getComponentPopupMenu().show(
          btnAccountBefehle, 0, btnAccountBefehle.getY() + btnAccountBefehle.getHeight()
      );
    });
    // "Enter" soll in diesem Fenster den Button betätigen
    btnAccountBefehle.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnAccountBefehle.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The button was created with text only, so its first action listener is the lambda above;
        // Enter runs the same code as a click.
        btnAccountBefehle.getActionListeners()[0].actionPerformed(e);
      }
    });

    // Listener für Menü "Weitere Befehle"
    btnCertBefehle.addActionListener(e -> {
      btnCertBefehle.setComponentPopupMenu(initPopupMenuCert());
      btnCertBefehle.getComponentPopupMenu().show(
          btnCertBefehle, 0, btnCertBefehle.getY() + btnCertBefehle.getHeight()
      );
    });
    // "Enter" soll in diesem Fenster den Button betätigen
    btnCertBefehle.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnCertBefehle.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnCertBefehle.getActionListeners()[0].actionPerformed(e);
      }
    });

    // Listener für die Account-Tabelle
    ListSelectionModel lsModelAccounts = tableAccounts.getSelectionModel();
    // Every action that needs an account is enabled only while a row is selected; KIM certificate,
    // new account and further commands stay usable without selection.
    lsModelAccounts.addListSelectionListener(e -> {
      boolean selectionNotEmpty = !lsModelAccounts.isSelectionEmpty();
      changePasswordAction.setEnabled(selectionNotEmpty);
      oooAction.setEnabled(selectionNotEmpty);
      btnAccountBefehle.setEnabled(selectionNotEmpty);
      btnStatus.setEnabled(selectionNotEmpty);
      vzdAction.setEnabled(selectionNotEmpty);
      loginContextOverviewAction.setEnabled(selectionNotEmpty);
    });

    // Schaltflächen erzeugen
    JPanel buttonPanel = new JPanel();
    JPanel account1ButtonPanel = new JPanel();
    JPanel standardPanel = new JPanel();
    account1ButtonPanel.add(btnClientmodulCert);
    account1ButtonPanel.add(btnNewAccount);
    account1ButtonPanel.add(btnLoginContextOverview);
    account1ButtonPanel.add(btnAccountBefehle);
    account1ButtonPanel.add(btnCertBefehle);
    standardPanel.add(btnChangePassword);
    standardPanel.add(btnOoo);
    standardPanel.add(btnVzdEdit);
    standardPanel.add(btnStatus);
    standardPanel.add(btnSonderfunktionen);
    standardPanel.add(btnCancel);
    // Two rows: the standard buttons and the special functions, which start hidden.
    buttonPanel.setLayout(new GridLayout(2, 1));
    buttonPanel.add(standardPanel);
    buttonPanel.add(account1ButtonPanel);
    sonderfunktionenSichtbar = false;
    account1ButtonPanel.setVisible(sonderfunktionenSichtbar);
    // Listener zur Sichtbarmachung der Sonderfunktionen
    btnSonderfunktionen.addActionListener(e -> {
      // Passwortabfrage
      int day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new GregorianCalendar()));
      char[] password = String.valueOf(day).toCharArray();
      if (!this.sonderfunktionenSichtbar
          && !PasswordDialog.getInstance(KIM.evaClient).showDialog(
          null, null, password, "KIM", "Sonderfunktionen",
          "Bitte geben Sie das Passwort ein, um " +
              "die Sonderfunktionen freizuschalten."
      )) {
        // Abbruch
        day = 0;
        // The char array is overwritten before returning; day is only a local copy.
        Arrays.fill(password, '0');
        return;
      }
      // Reached when the row is visible or after a correct password; the row's visibility follows
      // the flag.
      this.sonderfunktionenSichtbar = !this.sonderfunktionenSichtbar;
      account1ButtonPanel.setVisible(this.sonderfunktionenSichtbar);
    });
    btnSonderfunktionen.setMnemonic(KeyEvent.VK_O);
    btnSonderfunktionen.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnSonderfunktionen.getActionListeners()[0].actionPerformed(e);
      }
    });
    // Oberflächengestaltung
    this.setLayout(new BorderLayout());
    this.add(buttonPanel, BorderLayout.SOUTH);
    this.add(scrTableAccounts, BorderLayout.CENTER);
    // pack sizes the window from the preferred sizes before it is centred over the main frame;
    // setVisible blocks here because the dialog is modal.
    this.pack();
    // Zentrieren des Fensters
    this.setLocationRelativeTo(KIM.evaClient.getMainFrame());
    this.setVisible(true);
  }

  /**
   * Methode zur Erzeugung eines Eintrags im Aufrufkontext-File
   *
   * @param account das Account
   * @return Ergebnis des Schreibens bzw. Fehlermeldung mit Präfix "ERROR&&"
   */
  public static String insertLoginContext(Account account) {
    // Index für die Aufrufkontext-Tabelle bestimmen
    int ctxIndex = LoginContextOverviewDialog.getLoginContextIndex(KIM.evaConnector, KIM.uci);

    // getLoginContextIndex signals failure with 0; the dialog is shown here and the error
    // returned.
    if (ctxIndex == 0) {
      // Fehlermeldung verarbeiten
      String result = "Bei der Bestimmung des Aufrufkontext-Index ist ein Fehler aufgetreten.";
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto erstellen", result
      );
      return "ERROR&&" + result;
    }

    // Aufrufkontext "zusammenbauen"
    LoginContext ctx = new LoginContext();
    ctx.setClientSystemId(account.getClientSystemId());
    ctx.setClientmodulIpAddress(getKimClientmodulIP());
    // The client module ports are fixed at 11995 for POP3 and 11465 for SMTP, the same ports
    // writeYAML writes into the client module configuration; the mail server ports are 995 and
    // 465, and the connector id is left empty.
    ctx.setClientmodulPop3Port("11995");
    ctx.setClientmodulSmtpPort("11465");
    ctx.setUserName(account.getUsername());
    ctx.setUserId(account.getUserId());
    ctx.setKonnektorId("");
    ctx.setMailserverDomain(getMailserverDomain());
    ctx.setMailserverPop3Port("995");
    ctx.setMailserverSmtpPort("465");
    ctx.setMandantId(account.getMandantId());
    ctx.setWorkplaceId(account.getWorkplaceId());

    // Aufrufkontext in die DB schreiben
    boolean eauContext = false;
    // Frage, ob dieser Aufrufkontext auch für eAU verwendet werden soll
    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
        null, null, "KIM", "Benutzerkonto erstellen",
        "Soll diese KIM-Mailadresse zum Versenden von eAU verwendet werden?", "2", false, null
    );
    // The answer 2 marks the context for sending eAU as well.
    if ("2".equals(answer)) {
      // Aufrufkontext für eAU verwenden
      eauContext = true;
    }
    String result = LoginContextOverviewDialog.insertLoginContext(KIM.evaConnector, KIM.uci, ctx, ctxIndex,
        account.getIndex(), getKimClientmodulHttpPort(), eauContext
    );

    // The result of LoginContextOverviewDialog.insertLoginContext is returned as is, also when it
    // starts with ERROR&&, after the error was shown.
    if (result == null || "".equals(result)) {
      // Dialog zur Meldung des Ergebnisses anzeigen
      result = "Beim Schreiben des Aufrufkontexts in die Datenbank ist ein unerwarteter Fehler aufgetreten.";
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto erstellen", result
      );
      return "ERROR&&" + result;
    } else if (result.startsWith("ERROR&&")) {
      // Dialog zur Meldung des Ergebnisses anzeigen
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto erstellen",
          "<html>Beim Schreiben des Aufrufkontexts in die Datenbank ist ein Fehler aufgetreten:<br>" +
              result.split("ERROR&&")[1] + "</html>"
      );
    }
    return result;
  }

  /**
   * Methode zum Registrieren, Aktualisieren bzw. Freischalten eines
   * KIM-Kontos
   */
  public void createAccount(Account account, boolean isDgnAccount, boolean mustBeCreated) {
    // Registers a new or existing account: refreshes the API key, runs doPreparations for DGN
    // accounts, then RegisterDialogStep1, the SMC-B card query and RegisterDialogStep2, and
    // finally step 3, whose form depends on the client module version. Cancelling any step ends
    // the method.
    if (account == null) {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto registrieren", "Das Benutzerkonto ist nicht definiert."
      );
      return;
    }
    // Connector id passed to showRegisterDialog in the version 1.5 path; it is fixed here and not
    // taken from konnektorId.
    String kimKonnektorId = "1";
    // X-API-Key des KIM-Managements auslesen
    try {
      // A failure reading the key is only logged; registration goes on with the key held before.
      KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
      dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci,
          "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")"
      );
    } catch (RemoteException | MumpsExecuteException ex) {
      String message = "<html>Fehler beim Erstellen des X-API-Key<br>" + ex.getMessage() + "</html>";
      KIM.logger.log(Level.SEVERE, message, ex);
    }
    // mögliche Vorbereitungen durchführen
    if (isDgnAccount) {
      // Preparations run only for DGN accounts, with the connector id read by initVariables; an
      // empty result stops here.
      String preparations = doPreparations(konnektorId);
      if ("".equals(preparations)) return; // Vorbereitungen fehlgeschlagen
    }
    // Registrieren-Dialog, Schritt 1: Account-Daten Grunddaten
    RegisterDialogStep1 step1 = new RegisterDialogStep1(isDgnAccount);
    step1.showComponents(account);
    if (!step1.isConfirmed()) {
      // Abbruch
      return;
    }
    // verfügbare SMC-B-Karten ermitteln
    mapAvailableSMCBs = createMapAvailableCards(account.getWorkplaceId(), "SMC-B", "", "", account.getMandantId());
    // Prüfen, ob SMC-B-Karten gefunden wurden
    if (mapAvailableSMCBs == null || mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty()) {
      // The cards are queried after step 1, so the workplace and mandant entered there are used;
      // without SMC-B cards the process ends.
      String message = "Der Vorgang wird abgebrochen, da keine SMC-B-Karten gefunden wurden.";
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
          null, null, 0, "KIM", "Benutzerkonto registrieren", message
      );
      return;
    }
    // Registrieren-Dialog, Schritt 2: Postfach-Daten
    RegisterDialogStep2 step2 = new RegisterDialogStep2(isDgnAccount);
    step2.showComponents(account, isDgnAccount, certDirectoryName);
    if (!step2.isLookupDone()) {
      // Abbruch
      return;
    }
    // Registrieren-Dialog, Schritt 3: Übermitteln der Daten an Kim Administration
    RegisterDialogStep3 step3 = new RegisterDialogStep3(isDgnAccount);
    // Every version except exactly 1.5 creates and registers in step 3's own dialog; version 1.5
    // creates the account when needed and then starts registration with a separate step 3
    // instance.
    if (!"1.5".equals(kimClientVersion)) {
      // Variante mit getrennter Account-Anlage
      step3.showComponents(account, isDgnAccount, mustBeCreated);
    } else {
      // Variante mit im Account-Registrieren enthaltener Account-Anlage
      if (!step2.isCreated()) {
        // Account wurde in Schritt 2 nicht angelegt
        mustBeCreated = true;
      }
      // An account that step 2 did not create is created first, and only DGN accounts are created
      // this way; other accounts are told to set a password with the password button.
      if (mustBeCreated && isDgnAccount) {
        // Account anlegen
        step3.showCreateDialog(account);
      }
      // Registrierung starten
      if (isDgnAccount) {
        RegisterDialogStep3 registerStep3 = new RegisterDialogStep3(isDgnAccount);
        registerStep3.showRegisterDialog(account, kimKonnektorId);
      } else {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(
            null, null, 0, "KIM", "Benutzerkonto registrieren",
            "Um ein Passwort zu vergeben wählen Sie bitte \"Passwort ändern\""
        );
      }
    }
  }

    /**
     * <p>Zieht ein Benutzerkonto auf eine andere SMC-B um.</p>
     * <p>Ablauf:</p>
     * <ul>
     *     <li>Der X-API-Key der DGN-Partner-Schnittstelle wird gelesen</li>
     *     <li>Die Registrierungsdialoge werden angezeigt</li>
     *     <li>Ohne verfügbare SMC-B-Karten wird der Vorgang abgebrochen</li>
     *     <li>Die Anfrage zum Umzug wird über den RequestDialog gestellt</li>
     * </ul>
     * 
     * @param account Das zu verschiebende Benutzerkonto
     */
    public void moveAccount(Account account) {
        // Moves apply to DGN accounts only, so the flag is fixed.
        boolean isDgnAccount = true;
        
        if (account == null) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,"KIM", 
                    "Benutzerkonto registrieren", 
                    "Das Benutzerkonto ist nicht definiert.");
            return;
        }
        
        try {
            // As in createAccount, a failure reading the key is only logged.
            KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
            dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, 
                    "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "<html>Fehler beim Erstellen des X-API-Key<br>" + ex.getMessage() + "</html>";
            KIM.logger.log(Level.SEVERE, message, ex);
       }

        RegisterDialogStep1 step1 = new RegisterDialogStep1(isDgnAccount);
        step1.showComponents(account);
            
        if (step1.isConfirmed()) {
            mapAvailableSMCBs = createMapAvailableCards(account.getWorkplaceId(), "SMC-B",
                    "", "", account.getMandantId());
            
            if (mapAvailableSMCBs == null || mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty()) {
                 EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                "Benutzerkonto registrieren", 
                "Der Vorgang wird abgebrochen, da keine SMC-B-Karten gefunden wurden.");
                 return;
            }
            RegisterDialogStep2 step2 = new RegisterDialogStep2(isDgnAccount);
            step2.showComponents(account, isDgnAccount, certDirectoryName);
            
            // After a completed lookup in step 2 the move is requested through RequestDialog with
            // the request type tid.
            if (step2.isLookupDone()) {
                RequestDialog dialog = new RequestDialog();
                dialog.showComponents(account, "tid");
            }
        }
    }

    /**
     * Builds a fresh account popup menu; each item reads the current selection when clicked, and
     * items stop silently when nothing is selected.
     */
    private JPopupMenu initPopupMenuAccount() {
        JPopupMenu pmAccount = new JPopupMenu();
        JMenuItem itemAccountInformation = new JMenuItem("Informationen zum Benutzerkonto");
        JMenuItem itemCreateAccount = new JMenuItem("Benutzerkonto erstellen");
        JMenuItem itemModifyAndRegister = new JMenuItem("Benutzerkonto bearbeiten und registrieren");
        JMenuItem itemDeregisterAccount =  new JMenuItem("Benutzerkonto deregistrieren");
        JMenuItem itemGetCertificate =  new JMenuItem("Zertifikat herunterladen");
        JMenuItem itemResetPassword =  new JMenuItem("Passwort zurücksetzen");
        JMenuItem itemSetVersion = new JMenuItem("Version übergeben");
        JMenuItem itemLockAccount =  new JMenuItem("Benutzerkonto sperren");
        JMenuItem itemUnlockAccount =  new JMenuItem("Benutzerkonto entsperren");
        JMenuItem itemDeleteAccount =  new JMenuItem("Benutzerkonto aus der Datenbank löschen");
        JMenuItem itemDeleteAccountDGN =  new JMenuItem("Benutzerkonto bei DGN löschen");
        JMenuItem itemRevokeDeregistration = new JMenuItem("Deregistrierung rückgängig machen");
        JMenuItem itemRequestOTP = new JMenuItem("Einmalpasswort anfordern");
        JMenuItem itemRequestTID = new JMenuItem("Benutzerkonto auf andere Karte umziehen");
        JMenuItem itemOldVzdEdit =  new JMenuItem("Einträge im VZD (alte DGN-Schnittstelle)");

        // Pattern of all items: view row, then model row, then the account at that position in
        // listAccounts; -1 in either step means no selection.
        itemAccountInformation.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto registrieren", 
                                "Das Benutzerkonto wurde nicht gefunden."); 
                        return;
                    }
                    
                    AccountDialog accountDialog = new AccountDialog(account,
                            KIM.evaClient, KIM.logger);
                    accountDialog.showComponents();
                    // After a change the list is reread from the database and a new model is set,
                    // which rebuilds the table rows.
                    if (accountDialog.isModified()) {
                        // Account has been modified.
                        // Update the Account table model.
                        readAccountInformation();
                        setTableModelAccounts(createAccountTableModel());
                        getTableAccounts().setModel(getTableModelAccounts());
                    }            
                }
            }
        });
        
        itemCreateAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonto registrieren", "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    createAccount(account, true, true);
                }
            }
        });
        
        itemModifyAndRegister.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto registrieren", 
                                "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    String accountUsername = account.getUsername();
                    // An account counts as DGN when its username contains @dgn; existing accounts
                    // are edited without the forced creation step.
                    boolean isDgnAccount = ((accountUsername != null) && (accountUsername.contains("@dgn")));
                    this.createAccount(account, isDgnAccount, false);
                }
            }
        });
                    
        itemDeregisterAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonto registrieren", "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Confirm the deregistration.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto deregistrieren",
                            "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() + 
                            " wirklich deregistrieren?",
                            "1", false, null);
                    if ("2".equals(answer)) {
                        // The card handle is refreshed before the request; an empty result means
                        // no card or a failed write and cancels the request.
                        if("".equals(updateCardHandle(account))) {
                            return;
                        }
                        RequestDialog dialog = new RequestDialog();
                        dialog.showComponents(account, "deregister");
                    }
                }
            }
        });
        
        itemGetCertificate.addActionListener((ActionEvent e) -> {
            // The certificate download needs a certificate directory; if it is missing the user
            // may choose one, otherwise nothing happens.
            if (!new File(certDirectoryName).exists()) {
                // Update the cert directory name.
                certDirectoryName = updateCertDirectoryName("");
            }
            if (!new File(certDirectoryName).exists()) {
                return;
            }
            
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    String cardHandle = updateCardHandle(account);
                    
                    if("".equals(cardHandle)) {
                        return;
                    }
                    
                    // Load the certificate with the stored password, or ask for it.
                    String password = readPassword(account.getIndex());

                    // With a stored password the certificate is requested directly; without one,
                    // or after a read error, RequestDialog asks for it.
                    if (password.startsWith("ERROR&&") || password.isEmpty()){
                        RequestDialog dialog = new RequestDialog();
                        dialog.showComponents(account, "getcertificate");
                    } else {
                        RequestDialog.requestGetCertificate(account, 
                                "Zertifikat laden", password);
                    }
                    
                }
            }
        });

        itemResetPassword.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    // Reset the password.
                    
                    RequestDialog dialog = new RequestDialog();
                    dialog.showComponents(account, "reset");
                }
            }
        });

        itemSetVersion.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    String cardHandle = updateCardHandle(account);
                    
                    if("".equals(cardHandle)) {
                        return;
                    }
                    
                    // Send the version with the stored password, or ask for it.
                    String password = readPassword(account.getIndex());

                    if (password.startsWith("ERROR&&") || password.isEmpty()){
                        RequestDialog dialog = new RequestDialog();
                        dialog.showComponents(account, "setversion");
                    } else {
                        RequestDialog.requestSetVersion(account, "Version übergeben", password);
                    }
                    
                }
            }
        });
        
        itemLockAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);

                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonten", 
                                "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Confirm the lock.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto sperren",
                            "Wollen Sie das Benutzerkonto mit der Mailadresse " + account.getUsername() + 
                            " wirklich sperren?",
                            "1", false, null);
                    // Only the answer 2 confirms; the default answer 1 cancels.
                    if (!"2".equals(answer)) {
                        return;
                    }
                    // Lock the Account
                    RequestDialog.requestLockAccount(account, "Benutzerkonto sperren");
                }
            }
        });

        itemUnlockAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonten", "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Confirm the unlock.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto entsperren",
                            "Wollen Sie das Benutzerkonto mit der Mailadresse " + account.getUsername() + 
                            " wirklich entsperren?",
                            "1", false, null);
                    if (!"2".equals(answer)) {
                        return;
                    }
                    // Unlock the Account
                    RequestDialog.requestUnlockAccount(account, "Benutzerkonto entsperren");
                }
            }
        });

        itemDeleteAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto aus Datenbank löschen",
                            "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() +
                                    " wirklich aus der Datenbank löschen?", 
                            "1", false, null);
                    if (!"2".equals(answer)) {
                        return;
                    }
                    
                    // Accounts in the state nicht erstellt are deleted after one confirmation; any
                    // other state asks a second time because the account may already have been
                    // created.
                    if (!"nicht erstellt".equals(account.getState())) {
                        answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto aus Datenbank löschen",
                            "<html>WARNUNG: Das Benutzerkonto " + account.getUsername() + 
                                    " ist möglicherweise bereits erstellt.<br>" +
                                    "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername()  +
                                    " wirklich aus der Datenbank löschen?",
                            "1", false, null);
                        if (!"2".equals(answer)) {
                            return;
                        }
                    }
                    
                    // deleteContexts with true removes the contexts and the account itself;
                    // afterwards the list and the table are reloaded.
                    String returnValue = deleteContexts(account.getIndex(), true);
                   
                    if (returnValue == null || returnValue.isEmpty()) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonto aus Datenbank löschen",
                                "Beim Löschen des Benutzerkontos aus der Datenbank "
                                        + "ist ein unerwarteter Fehler aufgetreten.");
                        return;
                    }

                    if (returnValue.startsWith("ERROR&&")) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto aus Datenbank löschen", 
                                returnValue.split("ERROR&&")[1]);
                        return;
                    }
                    
                    // Update the Account table model.
                    readAccountInformation();
                    setTableModelAccounts(createAccountTableModel());
                    getTableAccounts().setModel(getTableModelAccounts());
                }
            }
        });

        itemDeleteAccountDGN.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto bei DGN löschen",
                            "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() + 
                                    " wirklich bei DGN löschen?",
                            "1", false, null);
                    
                    if (!"2".equals(answer)) {
                        return;
                    }
                    
                    // Deleting an account that is not in the state deregistered needs a second
                    // confirmation.
                    if (!"deregistered".equals(account.getState())) {
                        answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto bei DGN löschen",
                            "<html>WARNUNG: Das Benutzerkonto  " + account.getUsername() + 
                                    "ist nicht deregistriert.<br>" +
                                    "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() +
                                    " trotzdem bei DGN löschen?</html>",
                            "1", false, null);
                        if (!"2".equals(answer)) {
                            return;
                        }
                    }
                    
                    // Delete the user account at DGN.
                    DeleteRequest deleteRequest = new DeleteRequest();
                    // The delete request identifies the account by connector serial number,
                    // telematikId and username.
                    deleteRequest.setSerial(account.getKonnektorSerial());
                    deleteRequest.setTelematikId(account.getTelematikId());
                    deleteRequest.setUsername(account.getUsername());

                    StandardResponse response = RequestDialog.partnerDeleteAccount(deleteRequest);
                    
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto bei DGN löschen",
                                "Das Benutzerkonto konnte nicht gelöscht werden.");
                        return;
                    } else if (response.getCode() != 0) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto bei DGN löschen",
                                response.getErrortext());
                    } else {
                        // Write the new state of the Account into the database.
                        account.setState("nicht erstellt");
                        // After a successful delete the state returns to nicht erstellt, is stored
                        // and the table is reloaded, so the account can be created again.
                        String returnValue = insertState(account.getIndex(), account.getState());
                        if (returnValue == null || returnValue.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                    "Benutzerkonto bei DGN löschen",
                                    "Beim Schreiben des Benutzerkonto-Status in die Datenbank "
                                            + "ist ein unerwarteter Fehler aufgetreten.");
                            return;
                        }

                        if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                    "Benutzerkonto bei DGN löschen", 
                                    returnValue.split("ERROR&&")[1]);
                            return;
                        }
                        
                        // Update the Account table model.
                        readAccountInformation();
                        setTableModelAccounts(createAccountTableModel());
                        getTableAccounts().setModel(getTableModelAccounts());
                        
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto bei DGN löschen",
                                "Das Benutzerkonto wurde bei DGN gelöscht.");
                    }
                }
            }
        });

        itemRevokeDeregistration.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                     // Revocation, one-time password and move all need a current card handle
                     // first.
                     if(updateCardHandle(account).isEmpty()) {
                        return;
                    }
                    RequestDialog dialog = new RequestDialog();
                    dialog.showComponents(account, "revokeDeregistration");
                }
            }
        });

        itemRequestOTP.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    if(updateCardHandle(account).isEmpty()) {
                        return;
                    }
                    RequestDialog dialog = new RequestDialog();
                    dialog.showComponents(account, "otp");
                }
            }
        });
        
        itemRequestTID.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    
                    if(updateCardHandle(account).isEmpty()) {
                        return;
                    }
                    
                    moveAccount(account);
                }
            }
        });
       
        itemOldVzdEdit.addActionListener(e -> {
           // A new OldEditVzdAction is created per click and run with the menu's event.
           new OldEditVzdAction().actionPerformed(e);
        });
        
        pmAccount.add(itemAccountInformation);
        pmAccount.add(itemCreateAccount);
        pmAccount.add(itemModifyAndRegister);
        pmAccount.add(itemDeregisterAccount);
        pmAccount.add(itemGetCertificate);
        pmAccount.add(itemResetPassword);
        pmAccount.add(itemSetVersion);
        pmAccount.add(itemLockAccount);
        pmAccount.add(itemUnlockAccount);
        pmAccount.add(itemDeleteAccount);
        pmAccount.add(itemDeleteAccountDGN);
        pmAccount.add(itemOldVzdEdit);
        pmAccount.add(itemRevokeDeregistration);
        pmAccount.add(itemRequestOTP);
        pmAccount.add(itemRequestTID);
        
        return pmAccount;
    }

    /**
     * Builds the further-commands menu, again on every click; the item that writes the DGN
     * keystore is only added for ABASTU.
     */
    private JPopupMenu initPopupMenuCert() {
        JPopupMenu pmCert = new JPopupMenu();
        JMenuItem itemCertOverview = new JMenuItem("Übersicht Zertifikate");
        JMenuItem itemInsertExpirations = new JMenuItem("Ablaufdaten der Zertifikate in die Datenbank schreiben");
        JMenuItem itemInsertClientSystemCert = new JMenuItem("Clientsystem-Zertifikat in Datenbank schreiben");
        JMenuItem itemKonnektorSerial = new JMenuItem("Seriennummer des Konnektors abfragen");
        JMenuItem itemInsertKonnektorCert = new JMenuItem("Konnektor-Zertifikat in Datenbank schreiben");
        JMenuItem itemDownloadKonnektorCert = new JMenuItem("Konnektor-Zertifikat herunterladen");
        JMenuItem itemInsertClientmodulCert = new JMenuItem("KIM-Zertifikat in Datenbank schreiben");
        JMenuItem itemLoadCertificates = new JMenuItem("Zertifikate aus Datenbank holen");
        JMenuItem itemInsertNonDgnAccount = new JMenuItem("Nicht-DGN-Benutzerkonto einrichten");
        JMenuItem itemInsertDgnCert = new JMenuItem("DGN-Zertifikat in Datenbank schreiben");
        JMenuItem itemGetKimVersion = new JMenuItem("KIM-Version abfragen");
        JMenuItem itemGetConnectors = new JMenuItem("Verfügbare Konnektoren abfragen");

        itemCertOverview.addActionListener(e -> {
            String[][] certArray = readCertificateValidTo();
            // Only row 0 can hold ERROR, set by readCertificateValidTo after a database failure.
            if ("ERROR".equals(certArray[0][0])) { // internal error
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Übersicht über die Zertifikate",
                        "Beim Lesen der Zertifikate aus der Datenbank ist ein Fehler aufgetreten.");
                return;
            }
            String message = "<html><table><thead><tr><td></td><td>Dateiname</td><td>Datenbankeintrag</td><td>Gültigkeit</td></tr></thead><tbody>"
                    + "<tr><td>Clientsystem-Zertifikat</td><td>eva.p12</td><td>" + certArray[0][0] + "</td><td>" + certArray[0][1] + "</td></tr>"
                    + "<tr><td>Konnektor-Zertifikat</td><td>konnektor.cer</td><td>" + certArray[1][0] + "</td><td>" + certArray[1][1] + "</td></tr>"
                    + "<tr><td>KIM-Clientmodul-Zertifikat</td><td>kim.p12</td><td>" + certArray[2][0] + "</td><td>" + certArray[2][1] + "</td></tr>"
                    + "<tr><td>KIM-CSR</td><td>kimCSR.pem</td><td>" + certArray[3][0] + "</td><td>" + certArray[3][1] + "</td></tr>"
                    + "</tbody></table></html>";

            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Übersicht über die Zertifikate", message);
        });

        itemInsertExpirations.addActionListener(e -> {
            String result;
            try {
                result = KIM.evaConnector.executeCommand(KIM.uci, "W $$insertExpirations^KIMAM()");
            } catch (RemoteException | MumpsExecuteException ex) {
                KIM.logger.log(Level.SEVERE, ex.getMessage());
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Ablaufdaten der Zertifikate",
                        "Beim Schreiben der Ablaufdaten in die Datenbank ist ein Fehler aufgetreten: " + ex.getMessage());
                return;
            }
            // The routine reports success with the prefix 0>>>>; the text after those five
            // characters is shown, otherwise the whole answer.
            if (!result.startsWith("0>>>>")) { // database error
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Ablaufdaten der Zertifikate", "Ergebnis: " + result);
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Ablaufdaten der Zertifikate",
                        result.substring(5));
            }
        });

        itemInsertClientSystemCert.addActionListener(e -> {
            // The file name defaults to certDirectoryName plus eva.p12; the dialog lets the user
            // choose another file.
            String filename = certDirectoryName + clientsystemCertFilename;
            InsertCertificateDialog insertCertificateDialog = new InsertCertificateDialog(0, filename);
            insertCertificateDialog.showComponents();
            boolean successful = insertCertificateDialog.isSuccessful();
            String message = insertCertificateDialog.getResult();
            if (!successful) {
                if (message != null && !message.isEmpty()) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM",
                            "Clientsystem-Zertifikat in Datenbank schreiben", message);
                }
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Clientsystem-Zertifikat in Datenbank schreiben", message);
            }
        });

        itemKonnektorSerial.addActionListener(e -> {
            KonnektorDialog dialog = new KonnektorDialog();
            List<String> requests = new ArrayList<>(1);
            requests.add("Seriennummer des Konnektors abfragen");
            dialog.showComponents(requests);
        });

        itemInsertKonnektorCert.addActionListener(e -> {
            String filename = certDirectoryName + konnektorCertFilename;
            InsertCertificateDialog insertCertificateDialog = new InsertCertificateDialog(1, filename);
            insertCertificateDialog.showComponents();
            boolean successful = insertCertificateDialog.isSuccessful();
            String message = insertCertificateDialog.getResult();
            if (!successful) {
                if (message != null && !message.isEmpty()) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM",
                            "Clientsystem-Zertifikat in Datenbank schreiben", message);
                }
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Clientsystem-Zertifikat in Datenbank schreiben", message);
            }
        });

        itemDownloadKonnektorCert.addActionListener(e -> {
            if (!new File(certDirectoryName).exists()) {
                certDirectoryName = updateCertDirectoryName("");
            }
            if (!new File(certDirectoryName).exists()) {
                return;
            }
            KonnektorDialog dialog = new KonnektorDialog();
            List<String> requests = new ArrayList<>(1);
            requests.add("Konnektorzertifikat herunterladen");
            dialog.showComponents(requests);
        });

        itemInsertClientmodulCert.addActionListener(e -> {
            // The KIM keystore is looked for in the certificate directory first; if it is not
            // there the user chooses the file.
            String filename = certDirectoryName + kimClientmodulCertFilename;
            if (!new File(filename).exists()) {
                filename = EVAFileChooserDialog.getInstance(KIM.evaClient)
                        .showDialog("Datei des KIM-Zertifikats auswählen (kim.p12)", "Auswählen", null, false, 0);
                if (filename == null || filename.isEmpty()) {
                    return;
                }
            }
            String pwString = InputDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                    "KIM-Zertifikat", "Bitte geben Sie das Passwort für das KIM-Zertifikat ein (kim.p12)");
            // null means the input was cancelled; an empty password is accepted and stored.
            if (pwString == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Benutzerkonten", "Das Passwort für das KIM-Zertifikat muss eingegeben werden.");
                return;
            }
            // The PIN is set in memory before anything is written, so the expiry read and
            // writeYAML below use it.
            setKimClientmodulCertPin(pwString);
            String[] mumpsIndices = {"TI", "KIM", "kim.p12"};
            String returnString = writeFileToGlobal(filename, mumpsIndices);
            String message;
            if (returnString.startsWith("ERROR&&")) {
                message = returnString.split("ERROR&&")[1];
                KIM.logger.log(Level.SEVERE, message);
            } else {
                mumpsIndices = new String[]{"TI", "KIM", "kim.p12.pw"};
                returnString = writePasswordToGlobal(mumpsIndices, pwString.toCharArray());
                if (returnString.startsWith("ERROR&&")) {
                    message = returnString.split("ERROR&&")[1];
                    KIM.logger.log(Level.SEVERE, message);
                } else {
                    // Each alias's expiry is written to the same clientmodulCert validTo node, so
                    // with several aliases the last one iterated remains.
                    Map<String, String> validToMap = getValidToFromKeyStoreFile(filename, kimClientmodulCertPin.toCharArray());
                    if (!validToMap.containsKey("ERROR")) {
                        message = "Das KIM-Clientmodul-Zertifikat " + filename + " wurde in die Datenbank geschrieben.";
                        for (String alias : validToMap.keySet()) {
                            String validTo = validToMap.get(alias);
                            if (validTo == null) {
                                continue;
                            }
                            returnString = writeValueToGlobal(validTo, new String[]{"TI", "KIM", "clientmodulCert", "validTo"});
                            if (returnString.startsWith("ERROR&&")) {
                                message = returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, message);
                                break;
                            }
                        }
                        // save CSR, too
                        mumpsIndices = new String[]{"TI", "KIM", "kimCSR.pem"};
                        // The CSR is looked for next to the keystore: kimCSR.cer as DER, stored
                        // base64 by writeFileToGlobal, or else kimCSR.pem, whose base64 body is
                        // stored by writePemFileToGlobal.
                        String directoryName = new File(filename).getParent();
                        if (new File(directoryName + File.separator + "kimCSR.cer").exists()) {
                            returnString = writeFileToGlobal(directoryName + File.separator + "kimCSR.cer", mumpsIndices);
                            if (returnString.startsWith("ERROR&&")) {
                                message += " " + returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, returnString.split("ERROR&&")[1]);
                            } else {
                                message = "Das KIM-Clientmodul-Zertifikat " + filename + " und der KIM-CSR wurden in die Datenbank geschrieben.";
                            }
                        } else if (new File(directoryName + File.separator + "kimCSR.pem").exists()) {
                            returnString = writePemFileToGlobal(directoryName + File.separator + "kimCSR.pem", mumpsIndices);
                            if (returnString.startsWith("ERROR&&")) {
                                message += " " + returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, returnString.split("ERROR&&")[1]);
                            } else {
                                message = "Das KIM-Clientmodul-Zertifikat " + filename + " und der KIM-CSR wurden in die Datenbank geschrieben.";
                            }
                        }
                        // try to save yaml file
                        returnString = writeYAML(directoryName + File.separator + yamlFilename);
                        // The YAML file is written next to the keystore; a failure is appended to
                        // the message and does not undo the earlier writes.
                        if (returnString.startsWith("ERROR&&")) {
                            message += " " + returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, returnString.split("ERROR&&")[1]);
                        }
                    } else {
                        message = validToMap.get("ERROR");
                        KIM.logger.log(Level.SEVERE, message);
                    }
                }
            }
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonten", message);
        });

        itemLoadCertificates.addActionListener(e -> {
            try {
                // The answer of loadCertificates^KIMAM is shown as is.
                String result = KIM.evaConnector.executeCommand(KIM.uci, "W $$loadCertificates^KIMAM()");
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 0, "KIM", "Benutzerkonten", result);
            } catch (RemoteException | MumpsExecuteException ex) {
                KIM.logger.log(Level.SEVERE, ex.getMessage());
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, "KIM",
                        "Benutzerkonten", "Fehler bei einem Datenbankbefehl: " + ex.getMessage());
            }
        });

        itemInsertNonDgnAccount.addActionListener(e -> {
            // A non-DGN account also gets the next free index; createAccount runs without
            // preparations and without forced creation.
            Account newAccount = new Account(lastAccountIndex + 1);
            createAccount(newAccount, false, false);
        });

        itemInsertDgnCert.addActionListener(e -> {
            // Guarded twice: the item is only added for ABASTU, and the handler checks again.
            if (!"ABASTU".equals(kubez)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 0, "KIM",
                        "Benutzerkonten", "Diese Funktion steht nicht zur Verfügung");
                return;
            }
            String[] mumpsIndices = new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12"};
            String filename = EVAFileChooserDialog.getInstance(KIM.evaClient)
                    .showDialog("Datei des DGN-Zertifikats auswählen", "Auswählen", null, false, 0);
            if (filename != null && !filename.isEmpty()) {
                String returnString = writeFileToGlobal(filename, mumpsIndices);
                String message;
                if (returnString.startsWith("ERROR&&")) {
                    message = returnString.split("ERROR&&")[1];
                    KIM.logger.log(Level.SEVERE, message);
                } else {
                    String pwString = InputDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(),
                            null, 0, "KIM", "Passwort des DGN-Zertifikats",
                            "Bitte geben Sie das Passwort des DGN-Zertifikats ein");
                    if (pwString != null && !pwString.isEmpty()) {
                        // The password is only used to open the file and read the expiry dates; it
                        // is not stored here, unlike the KIM keystore password.
                        Map<String, String> validToMap = getValidToFromKeyStoreFile(filename, pwString.toCharArray());
                        if (!validToMap.containsKey("ERROR")) {
                            message = "Das DGN-Zertifikat wurde in die Datenbank geschrieben.";
                            for (String alias : validToMap.keySet()) {
                                String validTo = validToMap.get(alias);
                                if (validTo == null) {
                                    continue;
                                }
                                // The expiry goes to DGNcert.p12.validTo, which initVariables
                                // reads for the two-month warning.
                                returnString = writeValueToGlobal(validTo, new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12.validTo"});
                                if (returnString.startsWith("ERROR&&")) {
                                    message = returnString.split("ERROR&&")[1];
                                    KIM.logger.log(Level.SEVERE, message);
                                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                            "Benutzerkonten", message);
                                    return;
                                }
                            }
                        } else {
                            message = validToMap.get("ERROR");
                            KIM.logger.log(Level.SEVERE, message);
                        }
                    } else {
                        message = "Das Passwort des DGN-Zertifikats muss eingegeben werden.";
                    }
                }
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Benutzerkonten", message);
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, "KIM",
                        "Benutzerkonten", "Es wurde keine Datei des DGN-Zertifikats ausgewählt.");
            }
        });

        itemGetKimVersion.addActionListener(e -> {
            VersionResponse response = getKimClientVersion();
            int code = response.getCode();
            String message;
            // Code 0 and the HTTP statuses 200 and 204, which getKimClientVersion returns for an
            // empty body, count as success and show the response as a table.
            if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) { // database error / HTTP code 200 / HTTP code 204
                message = response.getErrortext();
            } else {
                message = response.getHtmlTable();
            }
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonten", message);
        });

        itemGetConnectors.addActionListener(e -> {
            StandardResponse response = getConnectors();
            int code = response.getCode();
            if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) { // database error / HTTP code 200 / HTTP code 204
                // On success the error text field holds the raw connector list from getConnectors,
                // so it is shown as information; other codes show it as an error.
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benutzerkonten", response.getErrortext());
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonten", response.getErrortext());
            }
        });

        pmCert.add(itemCertOverview);
        pmCert.add(itemInsertExpirations);
        pmCert.add(itemInsertClientSystemCert);
        pmCert.add(itemKonnektorSerial);
        pmCert.add(itemInsertKonnektorCert);
        pmCert.add(itemDownloadKonnektorCert);
        pmCert.add(itemInsertClientmodulCert);
        pmCert.add(itemLoadCertificates);
        pmCert.add(itemInsertNonDgnAccount);

        pmCert.add(itemGetKimVersion);
        pmCert.add(itemGetConnectors);

        if ("ABASTU".equals(kubez)) {
            pmCert.add(itemInsertDgnCert);
        }

        return pmCert;
    }

    /**
     * Prepares text for a MUMPS string literal: null becomes an empty string, each quote is
     * doubled, and a result longer than 256 characters is cut to its first 255. A 300-character
     * text comes back with 255 characters; one with exactly 256 stays whole. Unlike
     * quoteMumpsString it both maps null and limits the length.
     */
    public static String prepare(String input) {
        if (input == null) {
            return "";
        }
        String result = input.replace("\"", "\"\"");
        int length = result.length();
        if (length > 256) {
            return result.substring(0, 255);
        }
        return result;
    }

    /**
     * Takes the part after the last colon of the subject as a code and returns the display name of
     * the first specialization with that code in the map's iteration order, or the code itself
     * when none matches. A subject a:b:XY without match yields XY, and null yields an empty
     * string.
     */
    public static String resolveSpecialization(String subject, Map<Integer, Specialization> mapSpecialization) {
        if (subject == null) {
            return "";
        }
        String[] subjectSplit = subject.split(":");
        String code = subjectSplit[subjectSplit.length - 1];
        String displayName = code;
        for (Specialization spec : mapSpecialization.values()) {
            if (code.equals(spec.getCode())) {
                displayName = spec.getDisplayName();
                break;
            }
        }
        return displayName;
    }

    public static List<Account> getListAccounts() {
        return listAccounts;
    }

    public static int getLastAccountIndex() {
        return lastAccountIndex;
    }

    public static List<Integer> getListEIO() {
        return listEIO;
    }

    public static Map<Integer, List<String>> getMapMandantIdsOfEIO() {
        return mapMandantIdsOfEIO;
    }

    public static List<String> getListAllMandantIds() {
        return listAllMandantIds;
    }

    /**
     * The table model is replaced by handlers after a reload; they then set it on the table
     * themselves through getTableAccounts.
     */
    public static AccountTableModel getTableModelAccounts() {
        return tableModelAccounts;
    }

    public static void setTableModelAccounts(AccountTableModel tableModelAccounts) {
        AccountOverviewDialog.tableModelAccounts = tableModelAccounts;
    }

    public static JXTable getTableAccounts() {
        return tableAccounts;
    }

    public static Map<Integer, Card> getMapAvailableSMCBs() {
        return mapAvailableSMCBs;
    }

    public static void setMapAvailableSMCBs(Map<Integer, Card> mapAvailableSMCBs) {
        AccountOverviewDialog.mapAvailableSMCBs = mapAvailableSMCBs;
    }

    public static String getDomainNameDgn() {
        return domainNameDgn;
    }

    public static String getMailserverDomain() {
        return mailserverDomain;
    }

    public static OkHttpClient getPartnerHttpClient() {
        return partnerHttpClient;
    }

    public static OkHttpClient getDummyHttpClient() {
        return dummyHttpClient;
    }

    public static void setDummyHttpClient(OkHttpClient dummyHttpClient) {
        AccountOverviewDialog.dummyHttpClient = dummyHttpClient;
    }

    public static String getDgnKimManagementUrl() {
        return dgnKimManagementUrl;
    }

    public static String getKimClientmodulIP() {
        return kimClientmodulIP;
    }

    /**
     * Shows a notice that a KIM certificate is no longer needed for a KIM address, then opens
     * KIMClientmodulCertDialog, runs doPreparations and rewrites the YAML file in the certificate
     * directory.
     */
    private class KimCertAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "view-certificate");

        public KimCertAction() {
            putValue(NAME, "KIM-Zertifikat erstellen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_Z);
            putValue(SHORT_DESCRIPTION, "KIM-Zertifikat erstellen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            if (!new File(certDirectoryName).exists()) {
                certDirectoryName = updateCertDirectoryName("");
            }
            if (!new File(certDirectoryName).exists()) {
                return;
            }

            final EvaOkDialog dialog1 = EvaOkDialog.getInstance(KIM.evaClient);
            dialog1.showDialog(null, null, 0, "KIM", "KIM-Zertifikat erstellen",
                    "<html>Das Erstellen eines KIM-Zertifikats ist seit April 2025 nicht mehr nötig für das "
                    + "Erstellen einer KIM-Adresse.<br>"
                    + "Zum Erstellen einer KIM-Adresse wählen Sie bitte \"Neues Benutzerkonto anlegen\".</html>");

            final KIMClientmodulCertDialog certDialog = new KIMClientmodulCertDialog();
            certDialog.showComponents();

            // doPreparations checks the serial number and imports a missing client system keystore
            // or connector certificate; the YAML file written afterwards gets the current IP and
            // PINs.
            doPreparations(konnektorId);

            // Write the YAML configuration file
            final String msg = writeYAML(certDirectoryName + yamlFilename);
            if (msg.startsWith("ERROR&&")) {
                final EvaOkDialog dialog2 = EvaOkDialog.getInstance(KIM.evaClient);
                dialog2.showDialog(null, null, 0, "KIM", "Erstellen der Konfigurationsdatei", msg.split("ERROR&&")[1]);
            }

        }
    }

    /**
     * Asks for the state of the selected account after refreshing its card handle.
     */
    private class StateAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-flag");

        public StateAction() {
            putValue(NAME, "Status abfragen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Status des Benutzerkontos abfragen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            if ("".equals(updateCardHandle(account))) {
                return;
            }

            final String username = account.getUsername();
            // The check is a substring test, so addresses in the test domain
            // dgn.kim.telematik-test count as DGN addresses too; other addresses may still go on
            // after confirmation.
            if (username == null || !username.contains("@dgn.kim.telematik")) {
                final EvaJnaDialog jnaDialog = EvaJnaDialog.getInstance(KIM.evaClient);
                String answer = jnaDialog.showDialog(null, null, "KIM", "Status des Benutzerkontos abfragen",
                        "<html>Die Adresse " + username + " ist keine KIM-Adresse von DGN.<br />"
                        + "Die Bestimmung des Benutzerkontenstatus wird vermutlich fehlschlagen.<br />"
                        + "Wollen Sie dennoch fortfahren?</html>",
                        "1", false, null);

                if (!"2".equals(answer)) {
                    return;
                }
            }

            // A stored password lets the state be requested directly; otherwise RequestDialog asks
            // for it.
            String password = readPassword(account.getIndex());
            if (password.startsWith("ERROR&&") || password.isEmpty()) {
                final RequestDialog requestDialog = new RequestDialog();
                requestDialog.showComponents(account, "state");
            } else {
                RequestDialog.requestState(account, "Status des Benutzerkontos abfragen", password);
            }

        }
    }

    /**
     * Shows the directory entries of the selected account read-only in VZDSucheDialog, searching
     * by telematikId.
     */
    private class EditVzdAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public EditVzdAction() {
            putValue(NAME, "Einträge im Verzeichnisdienst anzeigen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
            putValue(SHORT_DESCRIPTION, "Einträge im Verzeichnisdienst anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            String telematikId = account.getTelematikId();
            // A missing telematikId is determined through AccountDialog.determineTelematikId; null
            // or an ERROR&& result stops with a message.
            if (telematikId == null || telematikId.isEmpty()) {
                telematikId = AccountDialog.determineTelematikId(account, false);

                if (telematikId == null) {
                    final EvaOkDialog okDialog1 = EvaOkDialog.getInstance(KIM.evaClient);
                    okDialog1.showDialog(null, null, 0, "KIM", "Einträge im Verzeichnisdienst",
                            "Die Telematik-Id konnte nicht bestimmt werden.");
                    return;
                }

                if (telematikId.startsWith("ERROR&&")) {
                    final EvaOkDialog okDialog2 = EvaOkDialog.getInstance(KIM.evaClient);
                    okDialog2.showDialog(null, null, 0, "KIM", "Einträge im Verzeichnisdienst",
                            "Fehler bei der Bestimmung der Telematik-Id: " + telematikId.split("ERROR&&")[1]);
                    return;
                }
            }

            final VZDSucheDialog vzdSucheDialog = new VZDSucheDialog(KIM.evaClient, KIM.uci, null,
                    VZDSucheDialog.DialogContext.NUR_LESEN, false);
            // The search string is telematikID= followed by the id.
            vzdSucheDialog.search("telematikID=" + telematikId);
            vzdSucheDialog.showComponents();
        }
    }

    /**
     * Older flow through the client module: reads the specializations, fetches the account's
     * directory data through VZDDialog.amGetVZD on a background worker, copies it into the account
     * and opens VZDDialog.
     */
    private class OldEditVzdAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

        public OldEditVzdAction() {
            putValue(NAME, "Einträge im Verzeichnisdienst anzeigen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
            putValue(SHORT_DESCRIPTION, "Einträge im Verzeichnisdienst anzeigen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            if (updateCardHandle(account).isEmpty()) {
                return;
            }

            // readPracticeSetting never returns null and reports failures through key 0; both
            // checks below guard the map before use.
            final Map<Integer, Specialization> mapSpecialization = readPracticeSetting();
            if (mapSpecialization == null || mapSpecialization.isEmpty()) {
                final EvaOkDialog okDialog1 = EvaOkDialog.getInstance(KIM.evaClient);
                okDialog1.showDialog(null, null, 0, "KIM", "Lesen der Spezialisierungen",
                        "Beim Lesen der Spezialisierungen ist ein Fehler aufgetreten.");
                return;
            }

            if (mapSpecialization.get(0) != null && mapSpecialization.get(0).getDisplayName() != null
                    && mapSpecialization.get(0).getDisplayName().contains("ERROR&&")) {
                final EvaOkDialog okDialog2 = EvaOkDialog.getInstance(KIM.evaClient);
                okDialog2.showDialog(null, null, 0, "KIM", "Lesen der Spezialisierungen",
                        mapSpecialization.get(0).getDisplayName().split("ERROR&&")[1]);
                return;
            }

            // The request carries the account's card handle and context; the worker only fetches,
            // and done() updates the account and opens the dialog on the event dispatch thread.
            final StandardRequest standardRequest = new StandardRequest();
            standardRequest.setCardHandle(account.getCardHandle());
            standardRequest.setClientSystemId(account.getClientSystemId());
            standardRequest.setMandantId(account.getMandantId());
            standardRequest.setUserId(account.getUserId());
            standardRequest.setWorkplaceId(account.getWorkplaceId());

            SwingWorker swingWorker = new SwingWorker<VZDResponse, Void>() {

                @Override
                protected VZDResponse doInBackground() throws Exception {
                    return VZDDialog.amGetVZD(KIM.uci, standardRequest, account.getIndex());
                }

                @Override
                protected void done() {
                    super.done();
                    try {
                        // Fired inside the try, before the result is read.
                        firePropertyChange("RESULT", null, null);
                        VZDResponse response = get();

                        if (response == null) {
                            final EvaOkDialog okDialogVZD1 = EvaOkDialog.getInstance(KIM.evaClient);
                            okDialogVZD1.showDialog(null, null, 0, "KIM", "Einträge im VZD bearbeiten",
                                    "Die Daten aus dem VZD konnten nicht gelesen werden.");
                            return;
                        }

                        if (response.getCode() != 0) {
                            final EvaOkDialog okDialogVZD2 = EvaOkDialog.getInstance(KIM.evaClient);
                            okDialogVZD2.showDialog(null, null, 0, "KIM", "Einträge im VZD bearbeiten",
                                    response.getErrortext());
                            return;
                        }

                        // Resolve the specialization contained in the subject
                        String subject = response.getSubject();
                        // The subject's last colon-separated part is replaced by the matching
                        // display name from the specializations.
                        account.setSubject(resolveSpecialization(subject, mapSpecialization));

                        account.setCommonName(response.getCommonName());
                        account.setDisplayName(response.getDisplayName());
                        account.setGivenName(response.getGivenName());
                        account.setLocalityName(response.getLocalityName());
                        account.setOrganization(response.getOrganization());
                        account.setOtherName(response.getOtherName());
                        account.setPostalCode(response.getPostalCode());
                        account.setStateOrProvinceName(response.getStateOrProvinceName());
                        account.setStreetAddress(response.getStreetAddress());
                        account.setSurname(response.getSurname());
                        account.setTitle(response.getTitle());

                        final VZDDialog vzdDialog = new VZDDialog();
                        vzdDialog.showComponents(account, mapSpecialization);

                    } catch (InterruptedException | ExecutionException ex) {
                        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            };

            final ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker, KIM.evaClient.getMainFrame(),
                    null, false, null, true, "KIM", "Einträge im VZD bearbeiten", "Die Einträge werden abgerufen...");
            progressDialog.showDialog();
        }
    }

    /**
     * Opens ChangePasswordDialog for the selected account after refreshing its card handle.
     */
    private class ChangePasswordAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "configure");

        public ChangePasswordAction() {
            putValue(NAME, "Passwort ändern");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(SHORT_DESCRIPTION, "Passwort ändern");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            if (updateCardHandle(account).isEmpty()) {
                return;
            }

            final ChangePasswordDialog changeDialog = new ChangePasswordDialog();
            changeDialog.showComponents(account);
        }
    }

    /**
     * Opens the absence note dialog with the stored password; without one the action only logs and
     * shows nothing.
     */
    private class OooAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "im-user-away");

        public OooAction() {
            putValue(NAME, "Abwesenheitsnotiz");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(SHORT_DESCRIPTION, "Abwesenheitsnotiz");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            final int tableRow = tableAccounts.getSelectedRow();
            if (tableRow < 0) {
                return;
            }

            final int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
            if (modelRow < 0) {
                return;
            }

            final Account account = listAccounts.get(modelRow);

            if (updateCardHandle(account).isEmpty()) {
                return;
            }

            // An empty value or the ERROR&& prefix both mean no usable stored password.
            final String password = readPassword(account.getIndex());
            if (password.startsWith("ERROR&&") || password.isEmpty()) {
                KIM.logger.log(Level.SEVERE, "Fehler beim Lesen aus der Datenbank: " + password);
                return;
            }

            final OOODialog dialog = new OOODialog();
            dialog.showComponents1_5(account, password);
        }
    }

    public static String getKubez() {
        return kubez;
    }

    public static String getCertDirectoryName() {
        return certDirectoryName;
    }

    public static void setCertDirectoryName(String certDirectoryName) {
        AccountOverviewDialog.certDirectoryName = certDirectoryName;
    }

    public static String getDgnKimManagementApiKey() {
        return dgnKimManagementApiKey;
    }

    public static String getKimClientmodulHttpPort() {
        return kimClientmodulHttpPort;
    }

    public static String getKimClientAdminmodulUrl() {
        return kimClientAdminmodulUrl;
    }

    public static void setKimClientAdminmodulUrl(String kimClientAdminmodulUrl) {
        AccountOverviewDialog.kimClientAdminmodulUrl = kimClientAdminmodulUrl;
    }

    public static String getKimClientmodulCertFilename() {
        return kimClientmodulCertFilename;
    }

    public static void setKimClientmodulCertFilename(String kimClientmodulCertFilename) {
        AccountOverviewDialog.kimClientmodulCertFilename = kimClientmodulCertFilename;
    }

    public static String getKonnektorIP() {
        return konnektorIP;
    }

    public static String getKonnektorCertFilename() {
        return konnektorCertFilename;
    }

    public static String getClientsystemCertPin() {
        return clientsystemCertPin;
    }

    public static String getKimClientmodulCertPin() {
        return kimClientmodulCertPin;
    }

    public static String getDgnCertPassword() {
        return dgnCertPassword;
    }

    public static void setClientsystemCertPin(String clientsystemCertPin) {
        AccountOverviewDialog.clientsystemCertPin = clientsystemCertPin;
    }

    public static void setKimClientmodulCertPin(String kimClientmodulCertPin) {
        AccountOverviewDialog.kimClientmodulCertPin = kimClientmodulCertPin;
    }

    public static String getClientsystemCertFilename() {
        return clientsystemCertFilename;
    }

    /**
     * Modal dialog that imports a certificate file into the database: type 0 is the client system
     * keystore eva.p12, any other type the connector certificate konnektor.cer. Callers read
     * isSuccessful and getResult after showComponents returns, which works because the dialog is
     * modal and setVisible blocks until it is disposed.
     */
    private class InsertCertificateDialog  extends JDialog
    {
        JTextField passwordField;
        JTextField filePathField;
        JComboBox idComboBox;
        private String certFilePath;
        private String result;
        private boolean successful;
        /**
         * 0 selects the client system keystore with password field; every other value the
         * connector certificate.
         */
        int certificateType;
        /**
         * @param certificateType 0 = Clientsystem-Zertifikat, sonst Konnektor-Zertifikat
         * @param certFilePath Datei mit dem Zertifikat
         */
        public InsertCertificateDialog(int certificateType, String certFilePath)
        {
            super(KIM.evaClient.getMainFrame(), true);
            setDefaultCloseOperation (DISPOSE_ON_CLOSE);
            String title;
            if (certificateType == 0)
            {
                title = "Clientsystem-Zertifikat in Datenbank schreiben";
            }
            else
            {
                title = "Konnektor-Zertifikat in Datenbank schreiben";
            }
            setTitle(title);
            this.certificateType = certificateType;
            this.certFilePath = certFilePath;
            // result starts empty, so a cancelled dialog reports no message and no success.
            this.result = "";
            this.successful = false;
        }

        public void showComponents()
        {
            float skalierung = KIM.evaClient.getFontSizeFactor();
            // Actions
            CancelAction cancelAction = new CancelAction();
            ConfirmAction confirmAction = new ConfirmAction();
            ChooseAction chooseAction = new ChooseAction();

            // Komponenten
            String labelText;
            if (certificateType == 0)
            {
                labelText = "Passwort des Clientsystemzertifikats:";
            }
            else
            {
                labelText = "";
            }
            JLabel lblPassword = new JLabel(labelText);
            passwordField = new JTextField(30);
            filePathField = new JTextField();
            filePathField.setEnabled(false);
            // nur übernehmen, wenn Datei vorhanden
            if(new File(certFilePath).exists())
            {
                // The suggested path is only filled in when the file exists; the field is disabled
                // and changes only through the choose button.
                filePathField.setText(certFilePath);
            }
            JLabel lblFile = new JLabel("Zertifikat aus Datei:");
            JButton chooseButton = new JButton(chooseAction);
            chooseButton.setIcon(Icons.getSmallImageIcon("actions", "document-open-data"));
            chooseButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            chooseButton.getActionMap().put("ENTER", chooseAction);

            JLabel lblKonnektorId = new JLabel("Konnektor-Id:");
            idComboBox = new JComboBox();
            idComboBox.addItem("keine Konnektor-Id verwenden");
            // The box offers no id or the ids 1 to 3; the no-id text fails the numeric check in
            // ConfirmAction and selects the shared nodes.
            for (int i = 1; i <=3; i++)
            {
                idComboBox.addItem(String.valueOf(i));
            }

            // alles in ButtonPanel
            ButtonPanel buttonPanel = new ButtonPanel();
            JButton okButton = new JButton(confirmAction);
            okButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            okButton.getActionMap().put("ENTER", confirmAction);
            JButton cancelButton = new JButton(cancelAction);
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
            buttonPanel.setAlignment (SwingConstants.RIGHT);
            buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            Border border = BorderFactory.createCompoundBorder( new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);
            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // CANCEL mit Escape
            rootPane
                    .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(
                            KeyStroke.getKeyStroke("ESCAPE"),
                            "ESC");

            rootPane
                    .getActionMap()
                    .put(
                            "ESC",
                            cancelAction);

            // Dialog erzeugen
            GridBagLayout gridBag = new GridBagLayout();
            JPanel formPanel = new JPanel(gridBag);
            int inset = (int) (2 * skalierung);
            GridBagConstraints constr = new GridBagConstraints();
            constr.insets = new Insets(inset, inset, inset, inset);
            constr.weightx = 1;
            constr.fill = GridBagConstraints.BOTH;
            int row = 0;
            constr.gridx = 0;
            constr.gridy = row;
            gridBag.setConstraints(lblFile, constr);
            formPanel.add(lblFile, constr);
            constr.gridx = 1;
            constr.gridy = row;
            gridBag.setConstraints(filePathField, constr);
            formPanel.add(filePathField, constr);
            constr.gridx = 2;
            constr.gridy = row++;
            gridBag.setConstraints(chooseButton, constr);
            formPanel.add(chooseButton, constr);
            // Password nur bei Clientsystemzertifikat anzeigen
            if (certificateType == 0)
            {
                constr.gridx = 0;
                constr.gridy = row;
                gridBag.setConstraints(lblPassword, constr);
                formPanel.add(lblPassword, constr);
                constr.gridx = 1;
                constr.gridy = row++;
                gridBag.setConstraints(passwordField, constr);
                formPanel.add(passwordField, constr);
            }
            constr.gridx = 0;
            constr.gridy = row;
            gridBag.setConstraints(lblKonnektorId, constr);
            formPanel.add(lblKonnektorId, constr);
            constr.gridx = 1;
            constr.gridy = row++;
            gridBag.setConstraints(idComboBox, constr);
            formPanel.add(idComboBox, constr);
            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
            pack();
            setLocationRelativeTo(KIM.evaClient.getMainFrame());
            if (certificateType == 0)
            {
                // Focus goes to the password field only when that field is shown.
                requestFocusInWindow();
                formPanel.requestFocusInWindow();
                passwordField.requestFocusInWindow();
            }
            // The packed size becomes the minimum, so the dialog cannot shrink below its layout.
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            setVisible(true);
        }

        public boolean isSuccessful()
        {
            return successful;
        }

        public String getResult()
        {
            return result;
        }

        private class CancelAction extends AbstractAction
        {
            private final ImageIcon icon;

            public CancelAction()
            {
                icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
                // These string keys equal the values of Action.NAME, MNEMONIC_KEY,
                // SHORT_DESCRIPTION, SMALL_ICON and LARGE_ICON_KEY.
                putValue("Name", "Abbrechen");
                putValue("MnemonicKey", KeyEvent.VK_C);
                putValue("ShortDescription", "Abbrechen");
                putValue("SmallIcon", icon);
                putValue("SwingLargeIconKey", icon);
            }

            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        }

        private class ConfirmAction extends AbstractAction
        {
            private final ImageIcon icon;

            public ConfirmAction()
            {
                icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
                putValue("Name", "Schreiben");
                putValue("MnemonicKey", KeyEvent.VK_S);
                putValue("ShortDescription", "Zertifikat in Datenbank schreiben");
                putValue("SmallIcon", icon);
                putValue("SwingLargeIconKey", icon);
            }
            public void actionPerformed(ActionEvent e)
            {
                // Input is trimmed; a blank file name, a missing file and, for type 0, a blank
                // password each stop with a message while the dialog stays open.
                String pwString = passwordField.getText().trim();
                String filename = filePathField.getText().trim();
                String konnektorId = (String) idComboBox.getSelectedItem();
                if (filename == null ||filename.isBlank())
                {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM","Zertifikat in Datenbank schreiben","Es wurde keine Datei ausgewählt, die ein Zertifikat enthält");
                    return;
                }
                if (!(new File(filename).exists()))
                {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikat in Datenbank schreiben", "Die angegebene Datei " + filename + " wurde nicht gefunden");
                    return;
                }
                if (certificateType == 0)
                {
                    if (pwString == null ||pwString.isBlank())
                    {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikat in Datenbank schreiben", "Es wurde kein Passwort angegeben");
                        return;
                    }
                }
                // nur eine numerische ID übernehmen
                if (konnektorId == null || !konnektorId.matches("\\d+"))
                {
                    konnektorId = "";
                }

                if (certificateType == 0)
                {
                    String returnString;
                    Map<String, String> validToMap;
                    // Opening the keystore with the given password checks the password and yields
                    // the expiry dates; on failure the dialog stays open with the message.
                    validToMap = getValidToFromKeyStoreFile(filename, pwString.toCharArray());
                    if (validToMap.containsKey("ERROR"))
                    {
                        result = validToMap.get("ERROR");
                        KIM.logger.log(Level.SEVERE, result);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Zertifikat in Datenbank schreiben", result);
                    }
                    else
                    {
                        // The PIN is set in memory before the writes, so the connector client
                        // rebuilt below opens the keystore with it.
                        setClientsystemCertPin(pwString);
                        String[] mumpsIndices;
                        if (konnektorId != null && konnektorId.matches("\\d+"))
                        {
                            mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"eva.p12"};
                        }
                        else
                        {
                            mumpsIndices = new String[]{"TI","KONNEKTOR","eva.p12"};
                        }
                        returnString = writeFileToGlobal(filename,mumpsIndices);
                        if (returnString.startsWith("ERROR&&"))
                        {
                            result=returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, result);
                            return;
                        }
                        else
                        {
                            // Each alias gets its own node below clientsystemCertValidTo;
                            // readCertificateValidTo later shows the alias that sorts last.
                            for(String alias: validToMap.keySet())
                            {
                                String validTo = validToMap.get(alias);
                                if (validTo == null)
                                {
                                    continue;
                                }
                                if (konnektorId != null && konnektorId.matches("\\d+"))
                                {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"clientsystemCertValidTo",alias};
                                }
                                else
                                {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR","clientsystemCertValidTo",alias};
                                }
                                returnString = writeValueToGlobal(validTo, mumpsIndices);
                                if (returnString.startsWith("ERROR&&"))
                                {
                                    String message = returnString.split("ERROR&&")[1];
                                    KIM.logger.log(Level.SEVERE, message);
                                    break;
                                }
                            }
                            if (konnektorId != null && konnektorId.matches("\\d+"))
                            {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"eva.p12.pw"};
                            }
                            else
                            {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR","eva.p12.pw"};
                            }
                            // A failed write of the file or the password returns with the message
                            // in result, successful false and the dialog still open.
                            returnString = writePasswordToGlobal(mumpsIndices, pwString.toCharArray());
                            if (returnString.startsWith("ERROR&&"))
                            {
                                result=returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, result);
                                return;
                            }
                            result = "Das Clientsystem-Zertifikat " + filename + " wurde in die Datenbank geschrieben.";
                        }
                        // konnektorHttpClient neu erzeugen
                        konnektorHttpClient = createKonnektorHttpClient(konnektorId);
                        // YAML-Datei schreiben
                        String directoryName = new File(filename).getParent();
                        // The client is rebuilt with the chosen connector id, then the YAML file
                        // is written next to the keystore; a YAML error is appended to result
                        // without changing success.
                        returnString = writeYAML(directoryName + File.separator + yamlFilename);
                        if (returnString.startsWith("ERROR&&"))
                        {
                            result += " " + returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, returnString.split("ERROR&&")[1]);
                        }

                        // Datei des Clientsystem-Zertifikats anlegen
                        try
                        {
                            // An answer starting with 0 counts as success; any other answer, or a
                            // failed call, is appended to result as a warning without changing
                            // success.
                            returnString = KIM.evaConnector.executeCommand(KIM.uci, "W $$writeP12ForId^TICURL1(\"\",\"" + konnektorId + "\")");
                            if (returnString == null)
                            {
                                returnString = "Die Datei des Clientsystem-Zertifikats konnte nicht angelegt werden.";
                                KIM.logger.log(Level.WARNING, returnString);
                                result += " " + returnString;
                            }
                            else if (!returnString.startsWith("0"))
                            {
                                KIM.logger.log(Level.WARNING, returnString);
                                result += " " + returnString;
                            }
                            // else: alles OK
                        }
                        catch (MumpsExecuteException | RemoteException ex)
                        {
                            returnString = "Die Datei des Clientsystem-Zertifikats konnte nicht angelegt werden.";
                            KIM.logger.log(Level.WARNING, returnString);
                            result += " " + returnString;
                        }
                        // Success is set after all writes; the dialog is disposed and control
                        // returns to the caller of showComponents.
                        successful = true;
                        dispose();
                    }
                }
                else
                {
                    String returnString;
                    // ist ein Cert File
                    String[] mumpsIndices;
                    if (konnektorId != null && konnektorId.matches("\\d+"))
                    {
                        mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"konnektor.cer"};
                    }
                    else
                    {
                        mumpsIndices = new String[]{"TI","KONNEKTOR","konnektor.cer"};
                    }
                    // The connector certificate needs no password; after the file its expiry is
                    // stored and writeKonCertFile^TICURL1 is called with the chosen id, its answer
                    // handled like writeP12ForId above.
                    returnString = writeFileToGlobal(filename,mumpsIndices);

                    if (returnString.startsWith("ERROR&&"))
                    {
                        result=returnString.split("ERROR&&")[1];
                        KIM.logger.log(Level.SEVERE, result);
                    }
                    else
                    {
                        // validTo auch speichern und Datei anlegen
                        returnString = getValidToFromCertFile(filename);
                        // An unreadable certificate leaves the dialog open with the message, while
                        // the file content already written stays in the database.
                        if (returnString.startsWith("ERROR&&"))
                        {
                            result=returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, result);
                        }
                        else
                        {
                            // successful is set before the expiry write and reset when that write
                            // fails; the dialog is closed in both cases.
                            successful = true;
                            result = "Das Konnektor-Zertifikat " + filename + " wurde in die Datenbank geschrieben.";
                            if (konnektorId != null && konnektorId.matches("\\d+"))
                            {
                                mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"konnektorCertValidTo"};
                            }
                            else
                            {
                                mumpsIndices = new String[]{"TI","KONNEKTOR","konnektorCertValidTo"};
                            }
                            returnString = writeValueToGlobal(returnString,mumpsIndices);
                            if (returnString.startsWith("ERROR&&"))
                            {
                                successful = false;
                                result=returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, result);
                            }
                            // Datei des Konnektor-Zertifikats anlegen
                            try
                            {
                                returnString = KIM.evaConnector.executeCommand(KIM.uci, "W $$writeKonCertFile^TICURL1(\"" + konnektorId + "\",\"\",\"1\")");
                                if (returnString == null)
                                {
                                    returnString = "Die Datei des Konnektor-Zertifikats konnte nicht angelegt werden.";
                                    KIM.logger.log(Level.WARNING, returnString);
                                    result += " " + returnString;
                                }
                                else if (!returnString.startsWith("0"))
                                {
                                    KIM.logger.log(Level.WARNING, returnString);
                                    result += " " + returnString;
                                }
                            }
                            catch (MumpsExecuteException | RemoteException ex)
                            {
                                returnString = "Die Datei des Konnektor-Zertifikats konnte nicht angelegt werden.";
                                KIM.logger.log(Level.WARNING, returnString);
                                result += " " + returnString;
                            }
                            dispose();
                        }
                    }
                }
            }
        }

        private class ChooseAction extends AbstractAction
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String description;
                if (certificateType == 0)
                {
                    description = "Datei mit Clientsystem-Zertifikat wählen (eva.p12)";
                }
                else
                {
                    description = "Datei mit Konnektor-Zertifikat wählen (konnektor.cer)";
                }
                // The chooser starts in the certificate directory and accepts files only;
                // certFilePath takes the chooser's result even when nothing was chosen, while the
                // text field keeps its previous path.
                certFilePath = EVAFileChooserDialog.getInstance(KIM.evaClient).showDialog(description, "Auswählen", new File(certDirectoryName) , false, JFileChooser.FILES_ONLY);
                if (certFilePath != null && !certFilePath.isEmpty())
                {
                    filePathField.setText(certFilePath);
                }
            }
        }

    }

}
