package de.dalredor.EVAClient.module.kim.admin;

import com.owlike.genson.JsonBindingException;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JDialog;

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
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * All helpers report results as "KIND&&text" strings instead of throwing. Failures are logged and
 * returned as "ERROR&&" plus the message.
 */
public class AccountOverviewDialog extends JDialog {

    /**
     * Must be initialised before getCertificateENC runs, because newCall is invoked on it without
     * a null check.
     */
    private static OkHttpClient konnektorHttpClient;
    private static String dgnKimManagementApiKey;
    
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
        if("CGM".equals(account.getKonnektorManufacturer())) konnektorSoapUrl = "https://" + konnIP + "/service";
        else if("RISE".equals(account.getKonnektorManufacturer())) konnektorSoapUrl = "https://" + konnIP + "/webservices";
        else  {
            konnektorSoapUrl = "https://" + konnIP + "/ws";
        }
        mediaTypeTextXml = MediaType.parse("text/xml; charset=UTF-8");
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
        httpUrlBuilder = HttpUrl.get(konnektorSoapUrl).newBuilder().addPathSegment("certificateservice");
        request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .header("Content-Type", "text/xml;charset=UTF-8")
                .header("soapaction", "\"\"")
                .post(RequestBody.create(soapMessage.getBytes(), mediaTypeTextXml))
                .build();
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
            // Non-200 replies are split by whether a body exists, so the connector's error text is
            // logged when one is present.
            if(code != 200 && responseBody == null) {
                message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + "Status code: " + code;
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" +  message;
            }
            if(code != 200 && responseBody != null) {
                responseBytes = responseBody.byteString().toByteArray();
                message = "Fehler bei der Abfrage des ENC-Zertifikats: "
                    + "Status code: " + code + "; Body: " + new String(responseBytes);
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" +  message;
            }
            // On HTTP 200 the whole SOAP response is returned after "ENC&&". The certificate is
            // not extracted here; getTelematikId does that.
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
     * Reads the same C.ENC certificate as getCertificateENC, but through a database routine.
     * Success is reported as "ENC&&<X509Certificate>base64</X509Certificate>".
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

        // The user ID is fixed here rather than taken from the account, unlike the SOAP variant.
        userId = "evaUser1";

        cardHandle = account.getCardHandle();

        certRef = "C.ENC";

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
            // The stored flag "X" means secured communication and becomes "1"; any other value,
            // including an empty one, becomes "0".
            typeNet = "X".equals(typeNet) ? "1" : "0";

            String brainpool;
            message = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"BRAINPOOLP256R1\"))";
            brainpool = KIM.evaConnector.executeCommand(KIM.uci, message);
            // Only the flag "X" selects the brainpool curve; otherwise an empty string is passed.
            brainpool = "X".equals(brainpool) ? "brainpoolP256r1" : "";

            // The routine takes its arguments by position, so this order must match its
            // parameters. Values taken from the account go through quoteMumpsString; the fixed
            // values contain no quotes and are inserted as they are.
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
                // Strips the 5-character "0>>>>" success marker. The result is wrapped in
                // X509Certificate tags so that getTelematikId can parse it the same way as a SOAP
                // reply.
                certificate = certificate.substring(5);
                return "ENC&&<X509Certificate>" + certificate + "</X509Certificate>";
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            message = "Fehler bei der Abfrage des ENC-Zertifikats: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }
    }

    public static String getTelematikId(String certString, boolean rawCertificate, Logger logger) {
        String message;
        int startIndex;
        int endIndex;

        startIndex = certString.indexOf("X509Certificate>");
        // "X509Certificate>" is 16 characters, so the close tag is searched from just past the
        // opening tag. Leaving out "<" lets a namespace-prefixed tag such as "ns:X509Certificate>"
        // match, so the full SOAP envelope from getCertificateENC can be passed in unchanged.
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
        // Only the base64 body is kept and wrapped in PEM armour, because the certificate factory
        // expects PEM or DER input. In raw mode the whole string is taken as the body, and the
        // indices above are ignored.
        sbCert.append((rawCertificate?certString:certString.substring(startIndex + 16, endIndex))).append("\n-----END CERTIFICATE-----");
        try {
            X509Certificate certificate;
            ByteArrayInputStream bas;
            BufferedInputStream bis;
            CertificateFactory cf;

            // Adding the provider on every call is harmless, since Security.addProvider does
            // nothing for a provider name that is already installed. It must run before
            // getInstance asks for "BC".
            Security.addProvider(new BouncyCastleProvider());

            byte[] certBytes = sbCert.toString().getBytes();
            bas = new ByteArrayInputStream(certBytes);
            bis = new BufferedInputStream(bas);
            cf = CertificateFactory.getInstance("X.509", "BC");
            if(bis.available() > 0) {
                certificate = (X509Certificate) cf.generateCertificate(bis);
                // The telematik ID is read only from the extension with this OID; a certificate
                // without it ends in the error branch below.
                byte[] encodedExtensionValue = certificate.getExtensionValue("1.3.36.8.3.3");
                if(encodedExtensionValue != null) {
                    ASN1Primitive extensionValue = JcaX509ExtensionUtils.parseExtensionValue(encodedExtensionValue);
                    var values = extensionValue.toString();
                    String valuesSplit[] = values.split(",");
                    if( valuesSplit.length > 0 ) {
                        // The telematik ID is taken as the last comma-separated piece of the
                        // extension's ASN.1 text, cut at its first "]" and trimmed. A tail like "
                        // 1-ABC]]]" yields "1-ABC".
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
     * Returns "" when the file does not exist, meaning no backup is needed. Callers test only for
     * the "ERROR&&" prefix, so this counts as success.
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
        // Calendar months are zero-based, hence the +1. Hyphens are used instead of colons so the
        // name stays valid on file systems that reject ':'.
        dateString = String.format("-%4d-%02d-%02dT%02d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND));
        // The timestamp goes before the last dot, so "kimCSR.cer" becomes
        // "kimCSR-YYYY-MM-DDThh-mm-ss.cer". A name without a dot just gets the timestamp appended.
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
     * Generates a new key pair and a signed PKCS#10 request, stores it in the database first, then
     * backs up and overwrites the CSR file. A database failure therefore leaves the file
     * untouched.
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
            // The routine has to run before the API key is read. The key is then checked, and the
            // method stops before any key generation if it is missing.
            KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
            dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            message = "Fehler beim Erstellen des X-API-Key: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
        xApiKey = getDgnKimManagementApiKey();
        if(xApiKey == null || xApiKey.isEmpty()) {
            message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: API-Key nicht gefunden.";
            KIM.logger.log(Level.SEVERE, message);
            return "ERROR&&" + message;
        }

        try {

            Security.addProvider(new BouncyCastleProvider());
            // Only the exact string "ECC" selects brainpoolP256r1 with ECDSA. Anything else, null
            // included, produces a 2048-bit RSA key.
            if("ECC".equals(crypt)) {
                Security.addProvider(new BouncyCastleProvider());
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


            // The subject is CN, SERIALNUMBER, O and then a fixed country "DE"; the builder keeps
            // this order in the encoded DN.
            dnName = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, commonName)
                    .addRDN(BCStyle.SERIALNUMBER, serialNumber)
                    .addRDN(BCStyle.O, organization)
                    .addRDN(BCStyle.C, "DE")
                    .build();
            p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    dnName,
                    keyPair.getPublic());
            csr = p10Builder.build(signer);
            // getEncoded gives the DER form, and these same bytes go to both the database and the
            // file.
            csrBytes = csr.getEncoded();
            bais = new ByteArrayInputStream(csrBytes);
            returnString = writeInputStreamToGlobal(bais, buffersize, kimCSRDatabaseIndices);
            if(returnString == null || returnString.isEmpty()) {
                message = "Beim Schreiben des CSR in die Datenbank ist ein Fehler aufgetreten.";
                KIM.logger.log(Level.SEVERE, message);
                return "ERROR&&" + message;
            } else if(returnString.startsWith("ERROR&&")) {
                message = returnString.split("ERROR&&")[1];
                KIM.logger.log(Level.SEVERE, message);
                return returnString;
            }
            // The existing file is copied aside before the write below replaces it.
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
    
}
