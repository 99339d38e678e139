package de.dalredor.EVAClient.module.kim.admin;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.JDialog;

/**
 * All connection and certificate settings are static, so every instance and the static helpers
 * share them. doPreparations can replace certDirectoryName for all of them.
 */
public class AccountOverviewDialog extends JDialog {

    private static String konnektorIP;
    private static String clientsystemCertFilename;
    private static String konnektorCertFilename;
    private static String certDirectoryName;
    private static String kubez;
    private static String clientsystemCertPin;
    private static String kimClientmodulCertPin;

    /**
     * Checks the connector serial number and makes sure that the client system
     * certificate and the connector certificate are stored in the database.
     *
     * @param konnektorId the connector id, or null / non-numeric for the default connector.
     * @return "OK" if all preparations are done, otherwise an empty string.
     */
    public String doPreparations(String konnektorId) {
        List<String> konnektorRequests = new ArrayList<>();
        String testKonnektorSerialInDatabase = readKonnektorSerialNumber();
        // A null result or one starting with "ERROR" skips every step and ends in the serial
        // number error dialog at the end of the method.
        if (testKonnektorSerialInDatabase != null && !testKonnektorSerialInDatabase.startsWith("ERROR")) {
            // A value shorter than 10 characters is treated as a missing serial number. Querying
            // it is optional: the certificate checks run whatever the answer or the outcome of
            // KonnektorDialog.
            if (testKonnektorSerialInDatabase.length() < 10) {
                String answer = EvaJnaDialog.getInstance(KIM.evaClient)
                        .showDialog(null, null, "KIM", "Benutzerkonto erstellen",
                        "<html>Die Seriennummer des TI-Konnektors wurde nicht gefunden. Soll diese jetzt abgefragt werden?<br>(Diese Abfrage funktioniert nur bei Konnektoren von Secunet)</html>",
                        "2", false, null);
                if ("2".equals(answer)) {
                    konnektorRequests.add("Seriennummer des Konnektors abfragen");
                    KonnektorDialog dialog = new KonnektorDialog();
                    dialog.showComponents(konnektorRequests);
                    konnektorRequests.clear();
                }
            }

            String[] mumpsIndices;
            // A purely numeric id selects that connector's subtree, e.g. "3" gives
            // TI,KONNEKTOR,3,eva.p12. Null, empty or non-numeric ids use the node without an id.
            if (konnektorId != null && konnektorId.matches("\\d+")) {
                mumpsIndices = new String[]{"TI", "KONNEKTOR", konnektorId, "eva.p12"};
            } else {
                mumpsIndices = new String[]{"TI", "KONNEKTOR", "eva.p12"};
            }
            String testClientsystemCertInDatabase = testCertInDatabase(mumpsIndices);
            // A null or empty result ends in the generic error dialog at the end of this block.
            // Any other value besides "0" or an ERROR&& text counts as already stored and goes on
            // to the connector certificate.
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
                    // certDirectoryName is static, so a replacement found here is kept for the
                    // connector certificate below and for later calls. It is checked again because
                    // the replacement may not exist either; in that case this method returns ""
                    // without showing a dialog.
                    if (!new File(certDirectoryName).exists()) {
                        certDirectoryName = updateCertDirectoryName(clientsystemCertFilename);
                    }
                    if (!new File(certDirectoryName).exists()) {
                        return "";
                    }
                    // The path is joined by plain concatenation, so certDirectoryName must end
                    // with a path separator.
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
                    // Only "2" continues; any other answer aborts the preparations.
                    if (!"2".equals(answer)) {
                        EvaOkDialog.getInstance(KIM.evaClient)
                                .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                                "Das Clientsystemzertifikat muss in die Datenbank geschrieben werden, bevor ein Benutzerkonto erstellt werden kann.");
                        return "";
                    }
                    String filename = certDirectoryName + clientsystemCertFilename;
                    InsertCertificateDialog insertCertificateDialog = new InsertCertificateDialog(0, filename);
                    insertCertificateDialog.showComponents();
                    boolean successful = insertCertificateDialog.isSuccessful();
                    String message = insertCertificateDialog.getResult();
                    // If the insert fails with no message, the method returns "" without any
                    // dialog.
                    if (!successful) {
                        if (message != null && !message.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient)
                                    .showDialog(null, null, 2, "KIM", "Benutzerkonten erstellen", message);
                        }
                        return "";
                    }
                }

                // The connector certificate uses the same id rule as the client system
                // certificate.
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
                    // This is the only path that returns "OK": both certificates were either
                    // present or inserted. The route hint appears even when nothing had to be
                    // inserted.
                    EvaOkDialog.getInstance(KIM.evaClient)
                            .showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen",
                            "Bitte pr\u00fcfen Sie ob die Routen nach 100.102.0.0/15 via " + konnektorIP
                            + " gesetzt sind und starten Sie den KIM-Dienst neu.");
                    return "OK";
                }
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
        if (!new File(filename).exists()) {
            return "ERROR&&Fehler bei der Bestimmung des Ablaufdatums: Die Datei " + filename + " wurde nicht gefunden.";
        } else {
            try (FileInputStream fis = new FileInputStream(filename)) {
                // generateCertificate reads only the first certificate in the file.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                Date dateNotAfter = cert.getNotAfter();
                if (dateNotAfter != null) {
                    // Converted in the machine's default time zone, so the same certificate can
                    // show different times on different hosts. LocalDateTime.toString gives ISO
                    // form without an offset and drops the seconds when they are zero.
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
        Map<String, String> validToMap = new HashMap<>();
        
        if (!new File(filename).exists()) {
            String message = "Fehler bei der Bestimmung des Ablaufdatums: Die Datei " + filename + " wurde nicht gefunden.";
            KIM.logger.log(Level.SEVERE, message);
            // The map always comes back non-null. The keys "ERROR" and "WITHOUTDATE" share the map
            // with the keystore aliases, so callers must check for them before treating keys as
            // aliases.
            validToMap.put("ERROR", message);
            return validToMap;
        } else {
            try (FileInputStream fis = new FileInputStream(filename)) {
                // getDefaultType follows the keystore.type security property, so the file format
                // that loads depends on the JVM configuration.
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                
                if (ks != null) {
                    ks.load(fis, password);

                    StringBuilder aliasesWithoutDate = new StringBuilder("");
                    Enumeration<String> e = ks.aliases();
                    while (e.hasMoreElements()) {
                        String alias = e.nextElement();
                        Certificate ksCert = ks.getCertificate(alias);
                        // Entries without an X.509 certificate, such as secret keys, are skipped
                        // silently and appear under no key. An empty keystore yields an empty map.
                        if (ksCert instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) ksCert;
                            Date dateNotAfter = cert.getNotAfter();
                            if (dateNotAfter == null) {
                                // The aliases are joined with "!!" after each one, e.g. "a!!b!!",
                                // so the value ends with the separator.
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
        // Rows: 0 client system certificate (eva.p12), 1 connector certificate, 2 kim.p12, 3
        // kimCSR.pem. Column 0 holds the found status and column 1 the valid-to text. Only the
        // nodes without a connector id are read.
        String[][] returnArray = new String[4][2];
        
        try {
            String result;
            
            result = KIM.evaConnector.executeCommand(KIM.uci, "W $D(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12\"))");
            // $D writes "11" only when the node holds a value and also has subnodes. "1" (value
            // only) or "10" (subnodes only) are reported as "nicht gefunden", so a certificate
            // stored without subnodes counts as missing here.
            if ("11".equals(result)) {
                returnArray[0][0] = "gefunden";
            } else {
                returnArray[0][0] = "nicht gefunden";
            }
            
            // $O with direction -1 returns the last subscript in collation order. Only that
            // alias's valid-to date is shown, even when several aliases are stored. An empty
            // result means no alias exists, and the date stays empty.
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
            
            // The CSR has no validity date, so its date cell is always empty.
            returnArray[3][1] = "";
        } catch (RemoteException | MumpsExecuteException ex) {
            KIM.logger.log(Level.SEVERE, null, ex);
            // On failure only row 0 is overwritten. Cells that were not reached stay null, while
            // cells already filled keep their values.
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
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder sbYaml = new StringBuilder();
        
        sbYaml.append("ttlEncCert: 1440").append(lineSeparator);
        sbYaml.append("ttlEmailICCSN: 30").append(lineSeparator);
        sbYaml.append("performanceLog: false").append(lineSeparator);
        
        // Only the exact value "ABASTU" writes environmentPU false; every other value, including
        // null, writes true.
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
        // The PIN is written verbatim between double quotes. A null field of any kind is appended
        // as the text "null".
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
        // This checks the local file system at this absolute path. When the file is absent, the
        // server key entries are written with empty values.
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
        sbYaml.append("    smtpPort: 11465").append(lineSeparator);
        sbYaml.append("    pop3Port: 11995").append(lineSeparator);
        sbYaml.append("    httpPort: 11443").append(lineSeparator);
        sbYaml.append("    serviceName: ibm").append(lineSeparator);
        
        // An existing file is overwritten. getBytes uses the platform default charset, and lines
        // end with the platform line separator.
        try (FileOutputStream fos = new FileOutputStream(yamlFilename)) {
            fos.write(sbYaml.toString().getBytes());
            return "SUCCESS";
        } catch (IOException ex) {
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            return "ERROR&&" + ex.getMessage();
        }
    }
}
