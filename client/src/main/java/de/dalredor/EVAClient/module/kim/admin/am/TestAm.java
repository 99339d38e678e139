/*
 * Calls endpoints of the service at SERVICE_URL and prints the results to the console. Each
 * request method fills a request object with fixed identification values through
 * fillWithStandardRequest and serializes it to JSON with Genson. It sends the request over the one
 * shared OkHttp client, then prints the raw body and selected fields of the decoded response. main
 * runs only getVersion, getCards and getState, in that order; the other methods follow the same
 * pattern and run only when called. Nothing catches exceptions, so a failure in one call ends main
 * and skips the calls after it.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.Genson;

import de.dalredor.EVAJavaCouplingInterface.ssl.DummyHostnameVerifier;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummySSLSocketFactory;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyX509TrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TestAm
{
    private static Logger logger = Logger.getAnonymousLogger();

    /**
     * Given to RequestBody.create with each JSON string; the body takes it as its content type and
     * encodes the string with its UTF-8 charset.
     */
    private static final MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType
            .parse("application/json; charset=utf-8");

    private static final String KIM_CLIENTMODUL_IP = "192.168.39.40";
    private static final String KIM_CLIENTMODUL_PORT = "11443";
    /**
     * Host and port join the https scheme here, so changing either constant moves every request,
     * including getVersion's.
     */
    private static final String KIM_CLIENTMODUL_URL = "https://" + KIM_CLIENTMODUL_IP + ":" + KIM_CLIENTMODUL_PORT;
    /**
     * getVersion appends 'version' directly to KIM_CLIENTMODUL_URL, while every other method
     * appends its segment to this '/am' base, so getCards posts to the base plus '/am/cards'.
     */
    private static final String SERVICE_URL = KIM_CLIENTMODUL_URL + "/am";

    static
    {
        logger.setLevel(Level.ALL);
    }

    private static OkHttpClient okHttpClient;

    /**
     * Runs once when the class loads; every request method uses this single client, so all calls
     * share its TLS and hostname settings.
     */
    static
    {
        // Testclient: akzeptiert jedes Zertifikat und jeden Hostnamen des Clientmoduls
        okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
                .hostnameVerifier(new DummyHostnameVerifier())
                .build();
    }

    /**
     * The version call goes first and needs no request object; cards and state follow, each
     * blocking until its response has been printed.
     */
    public static void main(String[] args) throws Exception
    {
        getVersion();
        getCards();
        getState();
    }

    /**
     * Writes the same fixed values into any request and returns the very object it received.
     * Callers can therefore cast the result back to the subclass they passed in. Callers needing
     * other values overwrite them afterwards, as getCards does with workplaceId and the VZD
     * methods do with username and password.
     */
    public static StandardRequest fillWithStandardRequest(StandardRequest standardRequest)
    {
        standardRequest.setCardHandle("SMC-B-25");
        standardRequest.setClientSystemId("EVA");
        standardRequest.setMandantId("mandant01");
        standardRequest.setWorkplaceId("KIM-CM");
        standardRequest.setUserId("Praxis Erika BeispielTEST-ONLY");
        standardRequest.setUsername("kim.user@mail.example");
        standardRequest.setPassword("<PASSWORD>");
        return standardRequest;
    }

    public static void getCards() throws IOException
    {
        System.out.println("\ngetCards:");
        // The cast cannot fail, because the returned object is the new CardRequest itself.
        CardRequest cardRequest = (CardRequest) fillWithStandardRequest(new CardRequest());
        // clientSystemId and mandantId repeat what fillWithStandardRequest already set;
        // workplaceId below replaces the filled-in value.
        cardRequest.setClientSystemId("EVA");
        cardRequest.setMandantId("mandant01");
        cardRequest.setWorkplaceId("361");
        // An empty array rather than null, so the request carries iccsns as an empty JSON array.
        cardRequest.setIccsns(new String[0]);

        // One Genson instance per call both serializes the request and decodes the response.
        Genson genson = new Genson();
        // POST to SERVICE_URL plus the segment 'cards', with the serialized CardRequest as the
        // body.
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("cards").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(RequestBody.create(genson.serialize(cardRequest),
                        MEDIA_TYPE_APPLICATION_JSON))
                .build();
        // execute() blocks and throws IOException on connection or TLS failure; a non-2xx status
        // does not throw, so error bodies still reach the printing below.
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        // With no body, nothing is printed or decoded and the method returns quietly.
        if (responseBody != null)
        {
            // The body is read into memory once, because it is both printed raw and handed to
            // Genson, and a response body can be consumed only once.
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));


            // Decoded whatever the HTTP status, unlike setPassword and the VZD methods, which
            // decode only an HTTP 200 body.
            CardResponse cardResponse = genson.deserialize(responseBytes, CardResponse.class);
            if (cardResponse != null)
            {
                // %-11s left-justifies each label in an 11-character field, so values start in one
                // column; 'code:' has 5 characters and gets 6 trailing spaces, 'errortext:' has 10
                // and gets one.
                System.out.println(String.format("%-11s", "code:") + cardResponse.getCode());
                System.out.println(String.format("%-11s", "errortext:") + cardResponse.getErrortext());

                System.out.println(String.format("%-11s", "cards:"));

                // A response without a cards list prints only the 'cards:' heading.
                if (cardResponse.getCards() != null)
                {
                    // Pre-incremented before printing, so the first card is labelled '1:' and the
                    // last one n.
                    int i = 0;
                    for (Card card : cardResponse.getCards())
                    {
                        System.out.println(++i + ":\n" + card.toString());
                    }
                }
            }
        }
    }

    /**
     * Not called from main; posts only the standard fields to the segment 'setversion'.
     */
    public static void setVersion() throws IOException
    {
        System.out.println("\nsetVersion:");
        SetVersionRequest setVersionRequest = (SetVersionRequest) fillWithStandardRequest(new SetVersionRequest());

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("setversion").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(RequestBody.create(genson.serialize(setVersionRequest),
                        MEDIA_TYPE_APPLICATION_JSON))
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));

            SetVersionResponse setVersionResponse = genson.deserialize(responseBytes,
                    SetVersionResponse.class);
            if (setVersionResponse != null)
            {
                System.out.println(String.format("%-11s", "code:") + setVersionResponse.getCode());
                System.out.println(String.format("%-11s", "errortext:")
                        + setVersionResponse.getErrortext());
            }
        }
    }


    public static void getState() throws IOException
    {
        System.out.println("\ngetState:");
        // A plain StandardRequest, not a subclass, so the body holds only the fields
        // fillWithStandardRequest sets.
        StandardRequest standardRequest = fillWithStandardRequest(new StandardRequest());

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("state").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(RequestBody.create(genson.serialize(standardRequest),
                        MEDIA_TYPE_APPLICATION_JSON))
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));

            // neuere Antworten liefern den Status unter "regStat"
            StateResponse stateResponse;
            // Picks the class by a substring test on the raw text. A body such as {"regStat":...}
            // is decoded as StateResponse1_5, whose accessors bind the state to that JSON name;
            // any other body goes to StateResponse and its own name for the state.
            if (new String(responseBytes).contains("regStat"))
            {
                stateResponse = genson.deserialize(responseBytes, StateResponse1_5.class);
            }
            else
            {
                stateResponse = genson.deserialize(responseBytes, StateResponse.class);
            }
            if (stateResponse != null)
            {
                // Labels here use width 12, so 'errortext:' at 10 characters is followed by two
                // spaces.
                System.out.println(String.format("%-12s", "code:") + stateResponse.getCode());
                System.out.println(String.format("%-12s", "errortext:") + stateResponse.getErrortext());
                System.out.println(String.format("%-12s", "state:") + stateResponse.getState());
            }
        }
    }

    /**
     * Not called from main; posts a plain StandardRequest to 'getcertificate', the same segment as
     * PKCS12Request.ENDPOINT, and declares CertificateException for the parsing below.
     */
    public static void getCertificate() throws IOException, CertificateException
    {
        System.out.println("\ngetCertificate:");
        StandardRequest standardRequest = fillWithStandardRequest(new StandardRequest());

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("getcertificate").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(RequestBody.create(genson.serialize(standardRequest),
                        MEDIA_TYPE_APPLICATION_JSON))
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));

            PKCS12Response pkcs12Response = genson.deserialize(responseBytes,
                    PKCS12Response.class);
            if (pkcs12Response != null)
            {
                System.out.println(String.format("%-11s", "code:") + pkcs12Response.getCode());
                System.out.println(String.format("%-11s", "errortext:")
                        + pkcs12Response.getErrortext());
                System.out.println(String.format("%-11s", "pkcs12:"));
                // This mirrors the null and length test inside getX509Certificate, so cert is
                // non-null when getIssuerDN runs; bytes that don't parse as a certificate throw
                // CertificateException out of this method.
                if (pkcs12Response.getPkcs12() != null && pkcs12Response.getPkcs12().length > 0)
                {
                    X509Certificate cert = pkcs12Response.getX509Certificate();
                    System.out.println(cert.getIssuerDN());
                }
            }
        }
    }

    /**
     * Not called from main; adds a message, an expiry and an active flag to the standard fields
     * before posting to 'updateooo'.
     */
    public static void updateOOO() throws IOException
    {
        System.out.println("\nupdateOOO:");
        OOORequest oooRequest = (OOORequest) fillWithStandardRequest(new OOORequest());
        oooRequest.setMessage("Hallo Echo!");
        oooRequest.setValidTo("2021-08-30");
        oooRequest.setActive(false);

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("updateooo").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(RequestBody.create(genson.serialize(oooRequest),
                        MEDIA_TYPE_APPLICATION_JSON))
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));

            OOOResponse oooResponse = genson.deserialize(responseBytes, OOOResponse.class);
            if (oooResponse != null)
            {
                System.out.println(String.format("%-11s", "code:") + oooResponse.getCode());
                System.out.println(String.format("%-11s", "errortext:")
                        + oooResponse.getErrortext());
                System.out.println(String.format("%-11s", "validTo:") + oooResponse.getValidToAsLocalDate());
                System.out.println(String.format("%-11s", "message:") + oooResponse.getMessage());
                System.out.println(String.format("%-11s", "active:") + oooResponse.getActive());
            }
        }
    }

    /**
     * Not called from main and, unlike the others, prints no heading line; posts the standard
     * fields plus the new PIN to 'changepwd'.
     */
    public static void setPassword() throws IOException
    {
        PasswordRequest passwordRequest = (PasswordRequest) fillWithStandardRequest(new PasswordRequest());
        passwordRequest.setNewPin("<NEW_PASSWORD>");

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("changepwd").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(RequestBody.create(genson.serialize(passwordRequest),
                        MEDIA_TYPE_APPLICATION_JSON))
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));
            // Only an HTTP 200 body is decoded; for any other status the raw text printed above is
            // the only output.
            if (response.code() == HttpURLConnection.HTTP_OK)
            {
                StandardResponse standardResponse = genson.deserialize(responseBytes,
                        StandardResponse.class);
                if (standardResponse != null)
                {
                    System.out.println(String.format("%-11s", "code:") + standardResponse.getCode());
                    System.out.println(String.format("%-11s", "errortext:") + standardResponse.getErrortext());
                }
            }
        }
    }

    /**
     * Not called from main; sends PUT rather than POST on 'vzd', with organization and address
     * fields added to the JSON body.
     */
    public static void putVZD() throws IOException
    {
        System.out.println("\nputVZD:");
        VZDRequest vzdRequest = (VZDRequest) fillWithStandardRequest(new VZDRequest());
        // Clears the username and password that fillWithStandardRequest set, so this request does
        // not carry those values; deleteVZD and getVZD do the same.
        vzdRequest.setUsername(null);
        vzdRequest.setPassword(null);
        vzdRequest.setOrganization("Muster Software AG");
        vzdRequest.setPostalCode("00000");
        vzdRequest.setStreetAddress("Musterstr. 1");

        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(SERVICE_URL).newBuilder().addPathSegment("vzd").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .put(RequestBody.create(genson.serialize(vzdRequest), MEDIA_TYPE_APPLICATION_JSON))
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));
            if (response.code() == HttpURLConnection.HTTP_OK)
            {
                StandardResponse standardResponse = genson.deserialize(responseBytes,
                        StandardResponse.class);
                if (standardResponse != null)
                {
                    // The VZD methods use a label width of 21, so 'code:' here is followed by 16
                    // spaces.
                    System.out.println(String.format("%-21s", "code:") + standardResponse.getCode());
                    System.out.println(String.format("%-21s", "errortext:")
                            + standardResponse.getErrortext());
                }
            }
        }
    }

    /**
     * Not called from main; sends DELETE with no body, so the five identifying fields go into the
     * query string, where OkHttp percent-encodes each value.
     */
    public static void deleteVZD() throws IOException
    {
        System.out.println("\ndeleteVZD:");
        VZDRequest vzdRequest = (VZDRequest) fillWithStandardRequest(new VZDRequest());
        vzdRequest.setUsername(null);
        vzdRequest.setPassword(null);

        HttpUrl.Builder httpUrl = HttpUrl.get(SERVICE_URL).newBuilder();
        httpUrl.addPathSegment("vzd");
        // Die Komponenten werden in der URL mitgeliefert.
        httpUrl.addQueryParameter("cardHandle", vzdRequest.getCardHandle());
        httpUrl.addQueryParameter("clientSystemId", vzdRequest.getClientSystemId());
        httpUrl.addQueryParameter("mandantId", vzdRequest.getMandantId());
        httpUrl.addQueryParameter("userId", vzdRequest.getUserId());
        httpUrl.addQueryParameter("workplaceId", vzdRequest.getWorkplaceId());
        Request request = new Request.Builder()
                .url(httpUrl.build())
                .delete()
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));

            // Decoding happens only on HTTP 200.
            if (response.code() == HttpURLConnection.HTTP_OK)
            {
                // Genson is created only here, because the request was built without a JSON body.
                Genson genson = new Genson();
                StandardResponse standardResponse = genson.deserialize(responseBytes,
                        StandardResponse.class);
                if (standardResponse != null)
                {
                    System.out.println(String.format("%-21s", "code:") + standardResponse.getCode());
                    System.out.println(String.format("%-21s", "errortext:")
                            + standardResponse.getErrortext());
                }
            }
        }
    }

    /**
     * Not called from main; sends the same five query parameters as deleteVZD.
     */
    public static void getVZD() throws IOException
    {
        System.out.println("\ngetVZD:");
        VZDRequest vzdRequest = (VZDRequest) fillWithStandardRequest(new VZDRequest());
        vzdRequest.setUsername(null);
        vzdRequest.setPassword(null);

        HttpUrl.Builder httpUrl = HttpUrl.get(SERVICE_URL).newBuilder();
        httpUrl.addPathSegment("vzd");
        // Die Komponenten werden in der URL mitgeliefert.
        httpUrl.addQueryParameter("cardHandle", vzdRequest.getCardHandle());
        httpUrl.addQueryParameter("clientSystemId", vzdRequest.getClientSystemId());
        httpUrl.addQueryParameter("mandantId", vzdRequest.getMandantId());
        httpUrl.addQueryParameter("userId", vzdRequest.getUserId());
        httpUrl.addQueryParameter("workplaceId", vzdRequest.getWorkplaceId());
        // No method is set on the builder, so OkHttp sends GET.
        Request request = new Request.Builder()
                .url(httpUrl.build())
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            // Unlike the other methods, the raw body is never printed; only an HTTP 200 body is
            // decoded and shown through its fields and toString.
            if (response.code() == HttpURLConnection.HTTP_OK)
            {
                Genson genson = new Genson();
                VZDResponse vzdResponse = genson.deserialize(responseBytes,
                        VZDResponse.class);
                if (vzdResponse != null)
                {
                    System.out.println(String.format("%-21s", "code:") + vzdResponse.getCode());
                    System.out.println(String.format("%-21s", "errortext:")
                            + vzdResponse.getErrortext());
                    System.out.println(vzdResponse.toString());

                    // Each certificate entry is parsed as X.509; null or empty entries are
                    // skipped. An entry that fails to parse only prints the exception message, so
                    // the loop goes on to the next one.
                    for (byte[] certBytes : vzdResponse.getX509Certificates())
                    {
                        if (certBytes != null && certBytes.length > 0)
                        {
                            try
                            {
                                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
                            }
                            catch (CertificateException ex)
                            {
                                System.out.println(ex.getLocalizedMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    public static X509Certificate getSmcbCertificate()
    {
        return null;
    }

    /**
     * A GET on 'version' directly under KIM_CLIENTMODUL_URL, outside '/am', with no request
     * object; it prints the HTTP status code before the body.
     */
    public static void getVersion() throws IOException
    {
        System.out.println("\ngetVersion:");
        // Used here only to decode the response, since the request has no body.
        Genson genson = new Genson();
        Request request = new Request.Builder()
                .url(HttpUrl.get(KIM_CLIENTMODUL_URL).newBuilder().addPathSegment("version").build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .build();
        Response response = okHttpClient.newCall(request).execute();
        ResponseBody responseBody = response.body();
        System.out.println(response.code());
        if (responseBody != null)
        {
            byte[] responseBytes = responseBody.byteString().toByteArray();
            System.out.println(new String(responseBytes));

            VersionResponse versionResponse = genson.deserialize(responseBytes, VersionResponse.class);
            if (versionResponse != null)
            {
                // Width 16 fits the longest label, 'gematikVersion:' at 15 characters, plus one
                // space.
                System.out.println(String.format("%-16s", "code:") + versionResponse.getCode());
                System.out.println(String.format("%-16s", "errortext:") + versionResponse.getErrortext());
                System.out.println(String.format("%-16s", "bezeichnung:") + versionResponse.getBezeichnung());
                System.out.println(String.format("%-16s", "hersteller:") + versionResponse.getHersteller());
                System.out.println(String.format("%-16s", "gematikVersion:") + versionResponse.getGematikVersion());
                System.out.println(String.format("%-16s", "gitVersion:") + versionResponse.getGitVersion());
                System.out.println(String.format("%-16s", "buildDate:") + versionResponse.getBuildDate());
                System.out.println(String.format("%-16s", "kimVersion:") + versionResponse.getKimVersion());
            }
        }
    }
}
