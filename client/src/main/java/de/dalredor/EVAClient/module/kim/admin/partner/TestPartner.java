/*
 * Command-line test client for a partner HTTPS service. main connects an EVAConnector, reads a
 * base64 PKCS#12 client certificate and an API key from ^PRM globals, builds an OkHttp client on
 * an SSL context made from that certificate and the JVM default trust manager, then looks up one
 * username. okHttpClient, xApiKey and connector are static and set only in main, so the request
 * methods and dgnCertToGlobal work only after that setup. Each request carries an X-API-KEY
 * Authorization header, prints the raw response, and decodes JSON with Genson only on HTTP 200.
 * generateCsrAsBase64String builds a CSR and a local PKCS#12 file with Bouncy Castle.
 */
package de.dalredor.EVAClient.module.kim.admin.partner;

import com.owlike.genson.Genson;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

@SuppressWarnings("boxing")
public class TestPartner {

    private static final Logger logger = Logger.getAnonymousLogger();

    /**
     * Media type of the JSON bodies sent by the PUT requests in lockUsername and unlockUsername.
     */
    private static final MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Base address of the service; each request method appends one path segment, lookup, lock or
     * unlock.
     */
    private static final String SERVICE_URL = "https://cgi.partner-service.example:8443/ru/kim_management/partner";

    /**
     * Passed as the first argument to every connector call in this class.
     */
    private static String uci = "DEV";
    /**
     * Built once in main; every request method uses it, so they throw NullPointerException if
     * called before main sets it.
     */
    private static OkHttpClient okHttpClient;
    private static EVAConnector connector;
    private static String xApiKey;

    static {
        // Lowers only this logger's own threshold; records still pass through the handler levels
        // of its parent.
        logger.setLevel(Level.ALL);
    }

    public static void main(String[] args) throws Exception {
        connector = new EVAConnector(logger);
        // The connection must be open before the getValue and getPassword calls below read the
        // certificate and the key.
        connector.connect("192.168.39.40");

        // The node holds the base64 text that dgnCertToGlobal writes; it is decoded back to
        // PKCS#12 bytes before it reaches the key manager.
        String dgnCertAsBase64 =
            connector.getValue(uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"DGNcert.p12\"\")", false);
        X509TrustManager x509TrustManager = defaultTrustManager();
        KeyManager keyManager =
            SSLHelper.getKeyManager(Base64.getDecoder().decode(dgnCertAsBase64.getBytes()), "<keystore-password>".toCharArray(), "PKIX", logger);
        SSLContext sslContext = SSLHelper.getSSLContext(keyManager, x509TrustManager, logger);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // OkHttp takes the trust manager next to the factory; passing the one the SSL context was
        // built with keeps OkHttp's certificate handling consistent with the handshake.
        okHttpClient = new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory, x509TrustManager).build();
        // Read once and reused in the Authorization header of every request.
        xApiKey = connector.getPassword(uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");

        lookupUsername("kim.user.01@mail.example");

        connector.disconnect();
    }

    /**
     * Returns the first X509TrustManager the platform factory offers, or throws
     * IllegalStateException if there is none.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Sends a GET to SERVICE_URL/lookup with the username as a query parameter and prints the
     * status, the raw body and, on 200, the decoded fields.
     */
    public static void lookupUsername(String username) throws IOException, MumpsExecuteException {
        System.out.println("\nlookupUsername:");

        // No method is set on the builder, so the request defaults to GET; addQueryParameter
        // encodes the username for the URL.
        Request request =
            new Request.Builder()
                .header("Authorization", "X-API-KEY " + xApiKey)
                .url(
                    HttpUrl.get(SERVICE_URL)
                        .newBuilder()
                        .addPathSegment("lookup")
                        .addQueryParameter("username", username)
                        .build())
                .build();

        System.out.println(request.method() + " " + request.url());

        // Runs synchronously on the calling thread; network failures surface as IOException to the
        // caller.
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            // The body stream can be consumed only once, so it is read fully into memory here,
            // then both printed and deserialized from the same bytes.
            byte[] responseBytes = responseBody.byteString().toByteArray();
            // The bytes are decoded with the platform default charset for printing only.
            System.out.println(response.code() + " " + new String(responseBytes));
            // Responses with any status other than 200 are printed raw and never deserialized.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                LookupResponse lookupResponse = new Genson().deserialize(responseBytes, LookupResponse.class);
                if (lookupResponse != null) {
                    // %-12s left-aligns each label in a 12-character column, so "code:" gets seven
                    // trailing spaces and the values line up.
                    System.out.println(String.format("%-12s", "code:") + lookupResponse.getCode());
                    System.out.println(String.format("%-12s", "errortext:") + lookupResponse.getErrortext());
                    System.out.println(String.format("%-12s", "userExists:") + lookupResponse.getUserExists());
                }
            }
        }
    }

    /**
     * Sends a PUT to SERVICE_URL/lock with a serialized LockRequest body and prints the code and
     * errortext of the reply.
     */
    public static void lockUsername(String username) throws IOException, MumpsExecuteException {
        System.out.println("\nlockUsername:");

        LockRequest lockRequest = new LockRequest();
        lockRequest.setUsername(username);

        // One Genson instance serializes the request and deserializes the reply.
        Genson genson = new Genson();

        Request request =
            new Request.Builder()
                .header("Authorization", "X-API-KEY " + xApiKey)
                .header("Content-Type", "application/json; charset=UTF-8")
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("lock").build())
                .put(RequestBody.create(genson.serialize(lockRequest), MEDIA_TYPE_APPLICATION_JSON))
                .build();

        System.out.println(request.method() + " " + request.url());

        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(response.code() + " " + new String(responseBytes));
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // Only code and errortext are read; a lock reply carries no extra fields here.
                StandardResponse standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
                if (standardResponse != null) {
                    System.out.println(String.format("%-12s", "code:") + standardResponse.getCode());
                    System.out.println(String.format("%-12s", "errortext:") + standardResponse.getErrortext());
                }
            }
        }
    }

    /**
     * Mirrors lockUsername, with path segment unlock and an UnlockRequest body.
     */
    public static void unlockUsername(String username) throws IOException, MumpsExecuteException {
        System.out.println("\nunlockUsername:");

        UnlockRequest unlockRequest = new UnlockRequest();
        unlockRequest.setUsername(username);

        Genson genson = new Genson();

        Request request =
            new Request.Builder()
                .header("Authorization", "X-API-KEY " + xApiKey)
                .header("Content-Type", "application/json; charset=UTF-8")
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("unlock").build())
                .put(RequestBody.create(genson.serialize(unlockRequest), MEDIA_TYPE_APPLICATION_JSON))
                .build();

        System.out.println(request.method() + " " + request.url());

        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(response.code() + " " + new String(responseBytes));
            if (response.code() == HttpURLConnection.HTTP_OK) {
                StandardResponse standardResponse = new Genson().deserialize(responseBytes, StandardResponse.class);
                if (standardResponse != null) {
                    System.out.println(String.format("%-12s", "code:") + standardResponse.getCode());
                    System.out.println(String.format("%-12s", "errortext:") + standardResponse.getErrortext());
                }
            }
        }
    }

    /**
     * Copies a local PKCS#12 file into ^PRM as base64 text, the node main reads; main does not
     * call it, and it needs the connector already connected.
     */
    @SuppressWarnings("unused")
    public static void dgnCertToGlobal() throws Exception {
        // The file name is relative, so it resolves against the working directory.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream("DGNcert_kim@company.example.p12"), 8192)) {
            int numBytes = bis.available();
            byte[] bytes = new byte[bis.available()];
            bis.read(bytes, 0, numBytes);
            String dgnCertAsBase64 = Base64.getEncoder().encodeToString(bytes);
            // The node is cleared before writing, so numbered chunks left by an earlier, longer
            // value do not remain beside the new ones.
            connector.killGlobal(uci, "^PRM", new String[] {"TI", "KIM", "admin", "partner", "DGNcert.p12"});
            Globals partnerGlo = new Globals("PRM", new String[] {"TI", "KIM", "admin", "partner"});
            Global subGlo = new Global(new String[] {"DGNcert.p12"});
            // The value is stored in chunks of at most 255 characters, continuation chunks under numbered subscripts
            if (dgnCertAsBase64.length() < 255) {
                subGlo.setValue(dgnCertAsBase64);
            }
            else {
                // Example with 600 characters: subGlo gets characters 0 to 254, the loop stores
                // 255 characters under subscript 1, and the remaining 90 go under subscript 2.
                subGlo.setValue(dgnCertAsBase64.substring(0, 255));
                dgnCertAsBase64 = dgnCertAsBase64.substring(255);
                int index = 0;
                // The check is strictly greater than 255, so a final piece of exactly 255
                // characters leaves the loop and is stored by the branch below.
                while (dgnCertAsBase64.length() > 255) {
                    partnerGlo.addGlobal(new String[] {"DGNcert.p12", String.valueOf(++index)}).setValue(dgnCertAsBase64.substring(0, 255));
                    dgnCertAsBase64 = dgnCertAsBase64.substring(255);
                }
                // Skipped when the value splits evenly, so no empty chunk is written.
                if (dgnCertAsBase64.length() > 0) {
                    partnerGlo.addGlobal(new String[] {"DGNcert.p12", String.valueOf(++index)}).setValue(dgnCertAsBase64);
                }
            }
            // The first chunk is attached last, and all nodes are written in the single setGlobals
            // call that follows.
            partnerGlo.addGlobal(subGlo);
            connector.setGlobals(uci, partnerGlo);
        }
    }

    /**
     * Generates an RSA key pair and a signed CSR for a fixed subject, prints and saves the CSR,
     * then stores the private key with an embedded certificate in a PKCS#12 file.
     */
    public static void generateCsrAsBase64String() throws OperatorCreationException, IOException, NoSuchAlgorithmException,
            NoSuchProviderException, KeyStoreException, CertificateException {
        // Registration is needed because the key generator, signer, keystore and certificate
        // factory below all ask for the provider by the name "BC".
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        // The CSR binds the fixed subject name to the public key of the new pair.
        PKCS10CertificationRequestBuilder p10Builder =
            new JcaPKCS10CertificationRequestBuilder(
                new X500Principal("CN=hot.company.example, O=Example Company GmbH, C=DE"),
                keyPair.getPublic());
        // Signing with the matching private key lets the receiver verify that the requester holds
        // that key.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = p10Builder.build(signer);
        // Prints the DER encoding as one base64 line; the same CSR is then written in PEM form to
        // kim-test.csr in the working directory.
        System.out.println(Base64.getEncoder().encodeToString(csr.getEncoded()));
        try (JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(new FileWriter("kim-test.csr"))) {
            jcaPEMWriter.writeObject(csr);
        }

        // PEM text of a certificate fixed in the source; CertificateFactory parses the PEM armour
        // directly.
        byte[] signedCert =
            "-----BEGIN CERTIFICATE-----\nMIIEbzCCA1egAwIBAgIDE26CMA0GCSqGSIb3DQEBCwUAMIGEMQswCQYDVQQGEwJERTEfMB0GA1UECgwWZ2VtYXRpayBHbWJIIE5PVC1WQUxJRDEyMDAGA1UECwwpS29tcG9uZW50ZW4tQ0EgZGVyIFRlbGVtYXRpa2luZnJhc3RydWt0dXIxIDAeBgNVBAMMF0dFTS5LT01QLUNBMjcgVEVTVC1PTkxZMB4XDTIxMDYwOTE0NDQ1N1oXDTI1MDcyOTE1MjA1MVowSjELMAkGA1UEBhMCREUxIjAgBgNVBAoMGUlCTSBURVNULU9OTFkgLSBOT1QtVkFMSUQxFzAVBgNVBAMMDmRldi5hYmFzb2Z0LmRlMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgIqL1rSUA6LRbhYU0vxtEDHo3o1Ln3eucj/WxU0BL7ynG02ortTPThElHnjMy9egGMlqo+jel7hhMZFGylmDsJMMI25aDC81eW040lPPJ/nZA6cHyiDluk6y1vDpxIUlRzWQVvGLCK+Z1EPNQPTOUB7taAMZOz7bnDszo7HNb3uCEaBexj0Yun0T+ZzqsYHz8Wd/Zv2uQ3mfoHX22uFt9O45kG3ZYNfii03yVtAXZDawawKsODWfHfP0EUFmCS0HPzKqTWWGw67Aqs/QqqLB+qfFsFZJ8Ete+rVj3szOtns/B7fL7Wh+8Ja7sXlwhKNjNEH864Uh+A7676J98pyKYwIDAQABo4IBITCCAR0wHQYDVR0OBBYEFPsq8bv8pgexC26ZhEbInNvaedwFMB8GA1UdIwQYMBaAFH1tZEPFifAEp2LZAGrrZMxe7Xd0MEsGCCsGAQUFBwEBBD8wPTA7BggrBgEFBQcwAYYvaHR0cDovL29jc3AtdGVzdHJlZi5rb21wLWNhLnRlbGVtYXRpay10ZXN0L29jc3AwDgYDVR0PAQH/BAQDAgWgMCEGA1UdIAQaMBgwCgYIKoIUAEwEgSMwCgYIKoIUAEwEgS8wDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwLgYFKyQIAwMEJTAjMCEwHzAdMBswDQwLQ2xpZW50bW9kdWwwCgYIKoIUAEwEgS4wDQYJKoZIhvcNAQELBQADggEBADU1EPuL5WFytCeTSywsHsRxsNboQ9ufqyzKhPIc8PHbaDrHm8agKXYfbohTGqiRd2yoWvpezPQHl4Q+l3NHFE0JdLEH6VAgvnHymDq44cgPHTEv0ZYo/k7VlmYXj/IqhPjVk20gznLmDEVhP/HhqYYPcYSwex1Vz9qMUx3u+3R/7g+vKbklkCrCKfzNuBzRlzx60DnRdY38ABQh2IQTRWI8ruE1g8GGwpC7m/6jbsebjcE+ZQh5kHOOIxM+CV1tTgA9jFX10zX+821P3I101Vqd2+gMXfRxy3YHu2qoDrZc3fVi8cQkGNfmup071U1BEBCIADDFXV1yLufO7xgoK74=\n-----END CERTIFICATE-----"
                .getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(signedCert);
        KeyStore keyStore = KeyStore.getInstance("pkcs12", "BC");
        // Loading from a null stream initializes an empty keystore instead of reading a file.
        keyStore.load(null, "123456".toCharArray());
        // The chain holds only the embedded certificate, with no issuer certificates.
        X509Certificate[] certChain = new X509Certificate[1];
        certChain[0] = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(bais);
        // The key entry under alias KIM pairs this run's new private key with the embedded
        // certificate, using the same password as load and store.
        keyStore.setKeyEntry("KIM", keyPair.getPrivate(), "123456".toCharArray(), certChain);
        try (FileOutputStream fos = new FileOutputStream("kim-test.p12")) {
            keyStore.store(fos, "123456".toCharArray());
        }
    }

}
