package de.dalredor.EVAClient.module.kim.admin;

import de.dalredor.EVAClient.dialogs.EVAFileChooserDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.VersionResponse;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import okhttp3.OkHttpClient;
import org.jdesktop.swingx.JXTable;

/**
 * All state is held in static fields, so every instance of this dialog and every caller of the
 * static accessors share one set of accounts, settings and clients.
 */
public class AccountOverviewDialog extends JDialog {
    private static List<Account> listAccounts;
    private static AccountTableModel tableModelAccounts;
    private static JXTable tableAccounts;
    private static int lastAccountIndex;
    private static String domainNameDgn;
    private static String mailserverDomain;
    private static OkHttpClient partnerHttpClient;
    private static OkHttpClient dummyHttpClient;
    private static String dgnKimManagementUrl;
    private static String kimClientmodulIP;
    private static String clientsystemCertFilename;
    private static String kimClientmodulCertFilename;
    private static String konnektorCertFilename;
    private static String certDirectoryName;
    private static String kubez;
    private static String yamlFilename;
    private static String kimClientmodulCertPin;
    private static List<Integer> listEIO;
    private static Map<Integer, List<String>> mapMandantIdsOfEIO; // <EIO, <MandantId>>
    private static List<String> listAllMandantIds;
    /**
     * Filled and replaced only through setMapAvailableSMCBs. The getter hands out the same map.
     */
    private static Map<Integer, Card> mapAvailableSMCBs; // <EIO, Card>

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
            // "ERROR" in the first cell marks an internal failure. Otherwise rows 0 to 3 each hold
            // the database entry and the validity in that order, matching the table rows built
            // below.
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
            // A successful database reply starts with the 5-character prefix "0>>>>". Only the
            // text after it is shown, e.g. "0>>>>3 Einträge" shows "3 Einträge". Any other reply
            // is shown unchanged.
            if (!result.startsWith("0>>>>")) { // database error
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Ablaufdaten der Zertifikate", "Ergebnis: " + result);
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Ablaufdaten der Zertifikate",
                        result.substring(5));
            }
        });

        itemInsertClientSystemCert.addActionListener(e -> {
            String filename = certDirectoryName + clientsystemCertFilename;
            InsertCertificateDialog insertCertificateDialog = new InsertCertificateDialog(0, filename);
            insertCertificateDialog.showComponents();
            boolean successful = insertCertificateDialog.isSuccessful();
            String message = insertCertificateDialog.getResult();
            // A failed insert with a null or empty result shows nothing. A successful one always
            // opens a dialog, even with an empty message.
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
            // The first check lets the user pick another directory. The second check ends silently
            // when the directory is still missing, for example after the choice was cancelled.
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
            // Only a cancelled input (null) aborts here. An empty password is still written to the
            // database, unlike the DGN branch, which rejects empty input.
            if (pwString == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                        "Benutzerkonten", "Das Passwort für das KIM-Zertifikat muss eingegeben werden.");
                return;
            }
            // The PIN has to be stored before the expiry read further down, because that read
            // takes its password from kimClientmodulCertPin and not from pwString.
            setKimClientmodulCertPin(pwString);
            String[] mumpsIndices = {"TI", "KIM", "kim.p12"};
            String returnString = writeFileToGlobal(filename, mumpsIndices);
            String message;
            // A reply that starts with "ERROR&&" is a failure, and the text after that marker is
            // the message shown and logged. This and every later write is skipped once one step
            // fails.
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
                    // validTo is written to the same node for every alias that has a date, so when
                    // several aliases qualify, the one iterated last is what stays stored. A
                    // failed write replaces the message and stops the loop.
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
                        String directoryName = new File(filename).getParent();
                        if (new File(directoryName + File.separator + "kimCSR.cer").exists()) {
                            returnString = writeFileToGlobal(directoryName + File.separator + "kimCSR.cer", mumpsIndices);
                            if (returnString.startsWith("ERROR&&")) {
                                // CSR and YAML failures are appended to the success text instead
                                // of replacing it, so the dialog reports both the certificate
                                // write and the later error.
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
                String result = KIM.evaConnector.executeCommand(KIM.uci, "W $$loadCertificates^KIMAM()");
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 0, "KIM", "Benutzerkonten", result);
            } catch (RemoteException | MumpsExecuteException ex) {
                KIM.logger.log(Level.SEVERE, ex.getMessage());
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, "KIM",
                        "Benutzerkonten", "Fehler bei einem Datenbankbefehl: " + ex.getMessage());
            }
        });

        itemInsertNonDgnAccount.addActionListener(e -> {
            // The new account takes the index after the last known one. lastAccountIndex itself is
            // not changed here.
            Account newAccount = new Account(lastAccountIndex + 1);
            createAccount(newAccount, false, false);
        });

        itemInsertDgnCert.addActionListener(e -> {
            // The item is only added to the menu for kubez "ABASTU", but the listener checks again
            // before writing anything.
            if (!"ABASTU".equals(kubez)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 0, "KIM",
                        "Benutzerkonten", "Diese Funktion steht nicht zur Verfügung");
                return;
            }
            String[] mumpsIndices = new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12"};
            String filename = EVAFileChooserDialog.getInstance(KIM.evaClient)
                    .showDialog("Datei des DGN-Zertifikats auswählen", "Auswählen", null, false, 0);
            if (filename != null && !filename.isEmpty()) {
                // The certificate file is written before the password is asked for. A missing or
                // wrong password therefore leaves the file in the database without a validTo
                // entry.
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
                        Map<String, String> validToMap = getValidToFromKeyStoreFile(filename, pwString.toCharArray());
                        if (!validToMap.containsKey("ERROR")) {
                            message = "Das DGN-Zertifikat wurde in die Datenbank geschrieben.";
                            for (String alias : validToMap.keySet()) {
                                String validTo = validToMap.get(alias);
                                if (validTo == null) {
                                    continue;
                                }
                                returnString = writeValueToGlobal(validTo, new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12.validTo"});
                                if (returnString.startsWith("ERROR&&")) {
                                    message = returnString.split("ERROR&&")[1];
                                    KIM.logger.log(Level.SEVERE, message);
                                    // This path shows its own dialog and returns, so the shared
                                    // dialog below is not shown a second time.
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
            // Code 0 (database success), 200 and 204 count as success. Every other code shows the
            // error text instead of the version table.
            if (code != 0 && code != 200 && code != 204) { // database error / HTTP code 200 / HTTP code 204
                message = response.getErrortext();
            } else {
                message = response.getHtmlTable();
            }
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonten", message);
        });

        itemGetConnectors.addActionListener(e -> {
            StandardResponse response = getConnectors();
            int code = response.getCode();
            // The same success codes as for the version query apply. Only the dialog type passed
            // differs between the two branches.
            if (code != 0 && code != 200 && code != 204) { // database error / HTTP code 200 / HTTP code 204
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

        // The DGN item is appended last and only for kubez "ABASTU", so the positions of the other
        // items do not depend on kubez.
        if ("ABASTU".equals(kubez)) {
            pmCert.add(itemInsertDgnCert);
        }

        return pmCert;
    }

    /**
     * Prepares text for a MUMPS string literal, where an embedded quote must be doubled: a"b
     * becomes a""b. Null becomes an empty string.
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
     * Takes the part after the last colon as the code, e.g. "a:b:c" gives "c", and returns the
     * display name of the first specialization with that code. Without a match the code itself is
     * returned, and a null subject gives an empty string.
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

    /**
     * Returns the stored list itself, so changes made by the caller affect the shared state
     * directly.
     */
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
}
