/*
 * Wraps the TerMed REST API: each public method builds an OkHttp request against the configured
 * endpoint, runs it synchronously, maps JSON to and from model objects with Genson, and turns
 * failures into a TermedException. Configuration (endpoint, proxy, login data) and the token pair
 * are read from and written to the EVA database through the EVAConnector, so tokens outlive a
 * single instance that uses the same tmUCI. The constructor has to finish first: it loads the
 * parameters, builds the proxy-aware client and obtains a token. Each private-API call then starts
 * with getAccessToken, which reuses, refreshes or re-acquires tokens, and a 401 answer clears the
 * stored access token so the next call obtains a fresh one.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.JsonBindingException;
import com.owlike.genson.stream.JsonStreamException;

import de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance.SmsBalance;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

/**
 * Terminverwaltung - Schnittstelle TerMed
 *
 * Basisklasse zum Zugriff auf die REST-API von TerMed
 */
public class Rest {
    /**
     * Connection to the EVA database, used for parameters, for token persistence and for the
     * server clock that stamps the tokens.
     */
    private final EVAConnector evaConnector;
    /**
     * At FINE each request logs its run time in milliseconds; at CONFIG the proxy in use is
     * recorded.
     */
    private final Logger logger;
    /**
     * Passed unchanged as first argument to every connector call, so all parameter and token reads
     * and writes go through it.
     */
    private final String tmUCI;

    /**
     * Request URLs are formed by plain concatenation, e.g. endpoint + "public/login", so the
     * stored value has to end with the slash the relative paths expect.
     */
    private String endpoint;            // Basis-URL der REST-API

    // Zugangsdaten für den Login
    private String username;
    /**
     * Filled by setCredentials, which rejects empty values, so after a successful setup the login
     * requests carry no empty credential field.
     */
    private String password;
    private String client_id;
    private String client_secret;

    /**
     * In-memory copy of the bearer token; empty means not known, which makes getToken fall back to
     * the value stored in the database.
     */
    private String access_token = "";
    /**
     * Server time in milliseconds when the access token was obtained; 0 means not yet loaded,
     * which makes getTokenTimestamp read the stored value.
     */
    private long access_token_timestamp = 0L;
    /**
     * Sent to the login endpoint to get a new token pair without username and password; emptied
     * whenever a refresh fails.
     */
    private String refresh_token = "";
    /**
     * Set to the same stamp as the access token whenever a pair is received, so both ages are
     * measured from the same login or refresh.
     */
    private long refresh_token_timestamp = 0L;

    /**
     * Derived from the client passed to the constructor with only the proxy changed; all requests
     * of this class run through it.
     */
    private final OkHttpClient restOkHttpClient;
    /**
     * Declares UTF-8; used for the login bodies and for the streamed bodies of sendMessages,
     * getEvents and createEvents.
     */
    private static final MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Stays NO_PROXY unless both the proxy address and the port parameter are set.
     */
    private Proxy httpProxy = Proxy.NO_PROXY;

    /**
     * Konstruktor der Klasse <code>Rest</code>
     *
     * @param okHttpClient Standard-http-Client
     *
     * @throws TermedException  wenn Parameter fehlen oder der Login fehlschlägt
     */
    public Rest(final EVAConnector evaConnector, final Logger logger, final String tmUCI, final OkHttpClient okHttpClient) throws TermedException {
        // The order of steps matters: endpoint and credentials must be set and the client built
        // before getAccessToken runs, because it may log in over the network with them.
        this.evaConnector = evaConnector;
        this.logger = logger;
        this.tmUCI = tmUCI;

        // Holen der Termed-Startparameter
        try {
            // An empty endpoint aborts construction, since every request URL starts with it.
            endpoint = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"endpoint\"\")", false);
            if (endpoint.isEmpty()) {
                throw new TermedException("Der Termed-Parameter 'endpoint' ist nicht gesetzt");
            }
            // setCredentials throws its own TermedException for a missing value, which leaves the
            // constructor unchanged because only connector exceptions are caught below.
            setCredentials();

            // An empty address means a direct connection; an address without a port is ignored as
            // well and the connection stays direct.
            final String proxyAddress = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"proxy\"\",\"\"address\"\")", false);
            if (!proxyAddress.isEmpty()) {
                final String proxyPort = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"proxy\"\",\"\"port\"\")", false);
                if (!proxyPort.isEmpty()) {
                    try {
                        // The port text is parsed as a decimal int: "8080" gives an HTTP proxy on
                        // port 8080, while "abc" raises NumberFormatException; InetSocketAddress
                        // rejects ports outside 0 to 65535 with IllegalArgumentException.
                        httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
                        logger.log(Level.CONFIG, "TerMed-Rest Verbindung über Proxyserver " + httpProxy.address());
                    } catch (NumberFormatException e) {
                        throw new TermedException("Der Termed-Parameter 'proxy:port' ist ungültig", e);
                    } catch (IllegalArgumentException e) {
                        throw new TermedException("Ein Proxy-Objekt konnte nicht mit den Proxy-Parametern '" + proxyAddress + ":" + proxyPort + " erzeugt werden", e);
                    }
                }
            }

            // newBuilder keeps the settings of the passed client, such as timeouts and connection
            // pool, and only replaces the proxy.
            restOkHttpClient = okHttpClient.newBuilder()
                    .proxy(httpProxy)
                    .build();

            // Getting a token here makes construction fail with "Fehler beim Login" when the
            // credentials are rejected, instead of at the first API call.
            access_token = getAccessToken();

        } catch (MumpsExecuteException | RemoteException e) {
            // Connector failures while reading parameters are wrapped; TermedExceptions raised
            // inside the try are not caught here and pass through as they are.
            throw new TermedException("Fehler beim Beziehen der Terminparameter", e);
        }
    }

    /**
     * Liest die Zugangsdaten aus den Termed-Parametern.
     *
     * @throws TermedException wenn ein Parameter fehlt oder nicht gelesen werden kann
     */
    public void setCredentials() throws TermedException {
        try {
            // Each value is checked right after reading, so the first missing one decides the
            // message and the later ones are not read; fields assigned before the failing check
            // keep their new values.
            username = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"username\"\")", true);
            if (username.isEmpty()) {
                throw new TermedException("Der Termed-Parameter 'username' ist nicht gesetzt");
            }

            // Password and client secret are read through getPassword, the other values through
            // getValue.
            password = evaConnector.getPassword(tmUCI, "^TMPRM(\"\"termed\"\",\"\"password\"\")");
            if (password.isEmpty()) {
                throw new TermedException("Der Termed-Parameter 'password' ist nicht gesetzt");
            }


            client_id = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"client_id\"\")", false);
            if (client_id.isEmpty()) {
                throw new TermedException("Der Termed-Parameter 'client_id' ist nicht gesetzt");
            }

            client_secret = evaConnector.getPassword(tmUCI, "^TMPRM(\"\"termed\"\",\"\"client_secret\"\")");
            if (client_secret.isEmpty()) {
                throw new TermedException("Der Termed-Parameter 'client_secret' ist nicht gesetzt");
            }
        } catch (MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Beziehen der Terminparameter", e);
        }
    }

    /**
     * Clears only the access token, in memory and in the database; the refresh token and both
     * timestamps stay, so the next getAccessToken finds an empty token and tries refreshToken
     * before a full login.
     */
    public void resetAccessToken() throws TermedException {
        try {
            access_token = "";
            evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
        } catch (MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zurücksetzen des 'access_token'", e);
        }
    }

    public String getAccessToken() throws TermedException {
        // The local clock is only a starting value: getServerTime overwrites it before any
        // comparison, and if reading fails the method throws, so token ages are measured on the
        // server clock.
        long currentTime = System.currentTimeMillis();

        // Access-Tokens, die älter als ca. 1 Stunde sind, werden nicht mehr berücksichtigt
        // Refresh-Tokens, die älter als ca. 1 Jahr sind, werden nicht mehr berücksichtigt
        try {
            currentTime = evaConnector.getServerTime().getTime();
            // getToken and getTokenTimestamp prefer the in-memory values and read the database
            // only when they are empty or 0, so tokens written by another instance are picked up
            // only after this instance has cleared its own.
            access_token = getToken("access_token");
            access_token_timestamp = getTokenTimestamp("access_token");
            refresh_token = getToken("refresh_token");
            refresh_token_timestamp = getTokenTimestamp("refresh_token");
        } catch (MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Beziehen der Terminparameter", e);
        }

        // 3500000 ms are 3500 s, about 58 minutes. Example: a token stamped at 10,000,000 with
        // server time 13,600,000 gives 13,600,000 − 3,500,000 = 10,100,000, which is greater than
        // the stamp, so the token counts as expired.
        if (access_token.isEmpty() || access_token_timestamp < currentTime - 3500000L) {
            // 31449600000 ms are 364 days; refresh is only tried with a non-empty refresh token
            // younger than that, otherwise a full login with username and password follows.
            if (!refresh_token.isEmpty() && refresh_token_timestamp > currentTime - 31449600000L) {
                // Starts at a value different from 200, so if refreshToken throws, the check below
                // sees a failure and the fallback login runs.
                int response = 999;
                try {
                    // A failed refresh is not reported to the caller; its exception is dropped and
                    // the code falls through to initialLogin.
                    response = refreshToken();
                } catch (TermedException ignore) {
                }
                if (response != HttpURLConnection.HTTP_OK) {
                    response = initialLogin();
                    if (response != HttpURLConnection.HTTP_OK) {
                        throw new TermedException("Fehler beim Login");
                    }
                }
            } else if (initialLogin() != HttpURLConnection.HTTP_OK) {
                throw new TermedException("Fehler beim Login");
            }
        }
        // This also covers the case where the access token is still valid but the refresh token
        // is empty. initialLogin either returns 200 or throws.
        if (access_token.isEmpty() || refresh_token.isEmpty()) {
            if (initialLogin() != HttpURLConnection.HTTP_OK) {
                throw new TermedException("Fehler beim Login");
            }
        }
        // Catches a login or refresh answered with 200 whose body still left one of the two tokens
        // empty.
        if (access_token.isEmpty() || refresh_token.isEmpty()) {
            throw new TermedException("Fehler beim Login");
        }
        // Returns the in-memory field, which initialLogin or refreshToken may just have replaced.
        return access_token;
    }

    /**
     * Einloggen bei der REST-API von TerMed
     *
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException  wenn der Login fehlschlägt
     */
    public int initialLogin() throws TermedException {
        // Declared outside the try so the finally block can close it on every path, including
        // exceptions.
        Response response = null;
        int responseCode = 999;

        try {
            // Password grant: user credentials plus client id and secret, requesting the scope
            // doctor_full_access, serialized by Genson as one JSON object.
            final Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("username", username);
            requestBody.put("password", password);
            requestBody.put("scope", "doctor_full_access");
            requestBody.put("grant_type", "password");
            requestBody.put("client_id", client_id);
            requestBody.put("client_secret", client_secret);

            final Genson genson = new Genson();
            // Same public/login URL as refreshToken; the two requests differ only in grant_type
            // and the fields sent.
            final Request request = new Request.Builder()
                    .url(endpoint + "public/login")
                    .post(RequestBody.create(genson.serialize(requestBody), MEDIA_TYPE_APPLICATION_JSON))
                    .build();

            // The clock is read only when FINE is loggable; otherwise before stays 0 and is never
            // used.
            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            // execute is synchronous and blocks the calling thread until the server answers or the
            // call fails; network errors arrive as IOException.
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.toString());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                // A 200 without body counts as a failed login; the tokens in memory stay as they
                // were.
                if (responseBody == null) {
                    throw new IOException("Keine Daten erhalten");
                }

                final TokenBearer tokenBearer;
                // Genson maps the JSON answer onto TokenBearer; malformed JSON raises
                // JsonBindingException or JsonStreamException, both wrapped below.
                tokenBearer = genson.deserialize(responseBody.byteStream(), TokenBearer.class);
                access_token = tokenBearer.getAccessToken();
                // The stamp comes from the server clock, the same clock getAccessToken compares
                // against, so a difference between client and server clocks does not shift the
                // expiry.
                access_token_timestamp = evaConnector.getServerTime().getTime();
                refresh_token = tokenBearer.getRefreshToken();
                // Both tokens get the same stamp, so the 364-day window of the refresh token
                // starts at this login.
                refresh_token_timestamp = access_token_timestamp;

                // Tokens in der Datenbank merken
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
                // Timestamps are stored as decimal strings of milliseconds; getTokenTimestamp
                // parses them back with Long.parseLong.
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token_timestamp\"\")", String.valueOf(access_token_timestamp), false);
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token\"\")", refresh_token, false);
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token_timestamp\"\")", String.valueOf(refresh_token_timestamp), false);

                return responseCode;
            }
            // Any non-200 code becomes an IOException carrying the code and its text, e.g. "401
            // (Unauthorized)", which the catch below turns into "Login fehlgeschlagen: 401
            // (Unauthorized)"; the method therefore only ever returns 200.
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException e) {
            // Connector errors while stamping or storing the tokens are reported as a failed login
            // too, although the HTTP call succeeded and the in-memory tokens are already set.
            throw new TermedException("Login fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                // Closing releases the connection also when the body was never read.
                response.close();
            }
        }
    }

    /**
     * Aktualisieren des Tokens über die REST-API von TerMed
     *
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException  wenn die Aktualisierung fehlschlägt
     */
    public int refreshToken() throws TermedException {
        Response response = null;
        int responseCode = 999;

        try {
            // Refresh grant: no username or password, only client id, client secret and the stored
            // refresh token.
            final Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("grant_type", "refresh_token");
            requestBody.put("client_id", client_id);
            requestBody.put("client_secret", client_secret);
            // Refresh-Token in doppelten geschweiften Klammern übergeben
            requestBody.put("refresh_token", "{{" + refresh_token + "}}");

            final Genson genson = new Genson();
            final Request request = new Request.Builder()
                    .url(endpoint + "public/login")
                    .post(RequestBody.create(genson.serialize(requestBody), MEDIA_TYPE_APPLICATION_JSON))
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.toString());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    // A 200 without body also invalidates the refresh token, in memory and in the
                    // database, so later calls to getAccessToken skip the refresh and log in
                    // directly.
                    refresh_token = "";
                    evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token\"\")", refresh_token, false);
                    throw new IOException("Keine Daten erhalten");
                }

                final TokenBearer tokenBearer;
                tokenBearer = genson.deserialize(responseBody.byteStream(), TokenBearer.class);
                // Speichern des aktuellen Tokens und seines Request-Zeitpunktes
                access_token = tokenBearer.getAccessToken();
                access_token_timestamp = evaConnector.getServerTime().getTime();
                // The answer carries a new refresh token that replaces the old one and restarts
                // its 364-day window.
                refresh_token = tokenBearer.getRefreshToken();
                refresh_token_timestamp = access_token_timestamp;

                // Tokens in der Datenbank merken
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token_timestamp\"\")", String.valueOf(access_token_timestamp), false);
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token\"\")", refresh_token, false);
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token_timestamp\"\")", String.valueOf(refresh_token_timestamp), false);

                return responseCode;
            }
            // Bei Fehlern ist das Refresh-Token obsolet und wird gelöscht
            refresh_token = "";
            evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token\"\")", refresh_token, false);
            // The message follows the pattern "code (text)" and is wrapped below as "Login
            // fehlgeschlagen: ...".
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException e) {
            // Only a 200 with a body returns; every other outcome ends here, and getAccessToken
            // drops this exception when it made the call.
            throw new TermedException("Login fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Ruft eine Liste aller Ärzte/Geräte dieses Accounts ab.
     *
     * @param doctors  Liste von Doctors
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int getDoctors(final List<Doctor> doctors) throws TermedException {
        // Only an initial value: every path either returns the code of a 200 answer or throws.
        int responseCode = 999;
        Response response = null;

        try {
            // The token is fetched on each call, so an expired or cleared token is renewed before
            // the request is built.
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception

            // No method is set, so OkHttp sends a GET without body; the Content-Type header is
            // sent anyway.
            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/doctors")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                // Only method and URL are written to the log, not the headers.
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    final Genson genson = new GensonBuilder().setSkipNull(true).create();
                    // Results are appended, so entries already in the caller's list stay; calling
                    // twice with the same list lists the doctors twice.
                    doctors.addAll(genson.deserialize(responseBody.byteStream(),  new GenericType<List<Doctor>>(){}));
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Clearing the field matters as much as the database write: getToken reads the
                // database only when the field is empty, so the next getAccessToken sees no token
                // and refreshes or logs in.
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException e) {
            throw new TermedException("Login fehlgeschlagen: " + e.getMessage(), e);
        } catch (IOException | JsonBindingException e) {
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }

    }


    /**
     * Ruft eine Liste aller Spezialisierungen ab.
     *
     * @param specs  Liste von Spezialisierungen
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int getSpecs(final List<Spec> specs) throws TermedException {
        int responseCode = 999;
        Response response = null;

        try {
            // Public endpoint: no token is fetched and no Authorization header is sent, so there
            // is no 401 handling either.
            final Request request = new Request.Builder()
                    .url(endpoint + "public/specs/all")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.toString());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    final Genson genson = new GensonBuilder().setSkipNull(true).create();
                    // Appended to the caller's list, which is not cleared first.
                    specs.addAll(genson.deserialize(responseBody.byteStream(),  new GenericType<List<Spec>>(){}));
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (IOException | JsonBindingException e) {
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Ruft eine Liste von Terminanlässen für den angegebenen Arzt ab.
     *
     * @param doctorID Arzt, für den die Terminanlässe abgefragt werden
     * @param reasons Liste von Terminanlässen
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int getReasons(final String doctorID, final List<Reason> reasons) throws TermedException {
        int responseCode = 999;
        Response response = null;

        try {
            // doctorID goes into the path as given, e.g. "42" yields endpoint +
            // "public/reasons/42".
            final Request request = new Request.Builder()
                    .url(endpoint + "public/reasons/" + doctorID)
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.toString());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    final Genson genson = new GensonBuilder().setSkipNull(true).create();
                    // Appended to the caller's list, which is not cleared first.
                    reasons.addAll(genson.deserialize(responseBody.byteStream(),  new GenericType<List<Reason>>(){}));
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (IOException | JsonBindingException e) {
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Ruft die aktuellen Balances der PraxisID ab.
     *
     * @param smsBalance Objekt für das Abstellen des Ergebnisses
     * @return responseCode Ergebnis als Standard http-responseCode
     *                      Wenn nicht 200, so sollte ein Fehler vorliegen.
     * @throws TermedException
     */
    public int getSmsBalance(final SmsBalance smsBalance) throws TermedException {
        int responseCode = 999;
        Response response = null;

        try {
            // The token is fetched on each call, so an expired or cleared token is renewed before
            // the request is built.
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception

            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/sms/balance")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // Parse errors of the balance body are only logged at FINE and the method
                    // still returns 200; smsBalance then keeps its previous values.
                    try {
                        final Genson genson = new GensonBuilder().setSkipNull(true).create();
                        final SmsBalance smsBalance1 = genson.deserialize(responseBody.byteStream(), SmsBalance.class);
                        // The fields are copied into the caller's object, because the parameter
                        // itself cannot be replaced for the caller.
                        smsBalance.setTotal(smsBalance1.getTotal());
                        smsBalance.setDetails(smsBalance1.getDetails());
                    } catch (com.owlike.genson.stream.JsonStreamException | JsonBindingException e) {
                        logger.log(Level.FINE, e.getMessage());
                    }
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                // Clearing the field as well makes getToken read the emptied database value on the
                // next call, which forces a refresh or login.
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException e) {
            throw new TermedException("Login fehlgeschlagen: " + e.getMessage(), e);
        } catch (IOException | JsonBindingException e) {
            // Non-200 codes, including 401, arrive here as IOException with the code and its text
            // in the message.
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sendet eine Liste von Nachrichten an die entsprechende Schnittstelle.
     *
     * @param messages Nachrichtenliste
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int sendMessages(final List<Message> messages) throws TermedException {
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception
            // Declared inside the try because it is only returned from inside it.
            int responseCode = 999;

            // The same instance writes the request and reads the answer, both with null values
            // skipped.
            final Genson genson = new GensonBuilder()
                    .setSkipNull(true)
                    .create();

            // The body is written at send time: Genson serializes messages straight into the
            // request stream, so the list is read during execute and should stay unchanged until
            // execute returns.
            final RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MEDIA_TYPE_APPLICATION_JSON;
                }

                @Override
                public void writeTo(final BufferedSink sink) throws IOException {
                    genson.serialize(messages, sink.outputStream());
                }
            };

            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/message")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .post(requestBody)
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // Statuses are matched to messages by position. Example: 3 messages and 2
                    // statuses leave the third message's status untouched, while statuses beyond
                    // the end of the list are ignored.
                    final SendMessageStatus[] sendMessageStatuses = genson.deserialize(responseBody.byteStream(), SendMessageStatus[].class);
                    for (int i = 0; i < sendMessageStatuses.length; i++) {
                        if (i < messages.size()) {
                            messages.get(i).setSendMessageStatus(sendMessageStatuses[i]);
                        }
                    }
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }

            // Unlike most methods here, a non-200 answer is returned as its code instead of being
            // thrown, so the caller has to check it; e.g. 402 comes back as 402 and no message
            // receives a status.
            return responseCode;
        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException e) {
            throw new TermedException("Senden von Nachrichten fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Frage den Status einer Nachricht anhand ihrer Message-ID ab.
     *
     * @param id Message-ID
     * @param messageStatus Status der Nachricht in diesem Objekt merken
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int getMessageStatus(final String id, final MessageStatus messageStatus) throws TermedException {
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception
            int responseCode = 999;

            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/message/" + id + "/status")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    final Genson genson = new GensonBuilder().setSkipNull(true).create();
                    final MessageStatus messageStatus1 = genson.deserialize(responseBody.byteStream(), MessageStatus.class);
                    // Only processed, sms and email are copied; other fields of the caller's
                    // object stay as they were.
                    messageStatus.setProcessed(messageStatus1.getProcessed());
                    messageStatus.setSms(messageStatus1.getSms());
                    messageStatus.setEmail(messageStatus1.getEmail());

                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }

            // As in sendMessages, a non-200 code is returned, not thrown; on 401 the token is
            // cleared first.
            return responseCode;
        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException e) {
            throw new TermedException("Abfrage des Nachrichtenstatus fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sync-Tokens abfragen.
     *
     * @param doctorID - ID des Arztes
     * @param syncToken Ergebnis
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int getSyncToken(final String doctorID, SyncToken syncToken) throws TermedException {
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception
            int responseCode = 999;

            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/" + doctorID + "/get_sync_token")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    final Genson genson = new GensonBuilder().setSkipNull(true).create();
                    final SyncToken syncToken1 = genson.deserialize(responseBody.byteStream(), SyncToken.class);
                    // Only the token field is copied into the caller's object.
                    syncToken.setToken(syncToken1.getToken());

                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }

            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException e) {
            // The message names the doctor ID, so failures of several doctors can be told apart in
            // the log.
            throw new TermedException("DoctorID " + doctorID + ", Abfrage des Sync-token fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Änderungen des Kalenders des Doctors abfragen
     *
     * @param doctorID - ID des Arztes
     * @param syncToken Sync-Tokens
     * @param calendarChangeList Ergebnisse
     * @return responseCode   Ergebnis als Standard http-responseCode
     * @throws TermedException
     */
    public int getCalendarChanges(final String doctorID, final String syncToken, final List<CalendarChange> calendarChangeList) throws TermedException {
        int responseCode = 999;
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception

            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/" + doctorID + "/get_calendar_changes/" + syncToken)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    final Genson genson = new GensonBuilder().setSkipNull(true).create();
                    // Appended to the caller's list, which is not cleared first.
                    calendarChangeList.addAll(genson.deserialize(responseBody.byteStream(), new GenericType<List<CalendarChange>>(){}));
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }

            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException e) {
            // The message names the doctor ID and the sync token the query started from.
            throw new TermedException("DoctorID " + doctorID + ", Abfrage der Kalenderänderungen ab Synctoken " + syncToken + " fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Ruft Liste von Terminen im Format VEvents ab
     *
     * @param doctorID       Termine für diesen Arzt
     * @param uidList        UIDs der abzurufenden Termine
     * @param vEvents        Abgerufene Termine hier merken
     * @return responseCode Ergebnis als Standard http-responseCode
     *                         Wenn nicht 200, so sollte ein Fehler vorliegen.
     * @throws TermedException
     */
    public int getEvents(final String doctorID, final List<String> uidList, List<VEvent> vEvents) throws TermedException {
        int responseCode = 999;
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception

            // One instance writes the UID list and reads the answer.
            final Genson genson = new GensonBuilder().setSkipNull(true).create();

            // uidList is serialized as a JSON array directly into the request stream when the
            // request is sent.
            final RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MEDIA_TYPE_APPLICATION_JSON;
                }

                @Override
                public void writeTo(final BufferedSink sink) throws IOException {
                    genson.serialize(uidList, sink.outputStream());
                }
            };

            // Sent as POST although it reads data, because the UIDs travel in the body.
            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/" + doctorID + "/appointments")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .post(requestBody)
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // The answer is an object wrapping an array of events; its elements are
                    // appended to the caller's list in array order.
                    final Results results = genson.deserialize(responseBody.byteStream(), Results.class);
                    vEvents.addAll(Arrays.asList(results.getVEvents()));
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }

            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException e) {
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Anlegen eines oder mehrerer Ereignisse
     *
     * @param doctorID       Termine für diesen Arzt
     * @param vEvents        Anzulegende Termine
     * @param createResults  Ergebnisse der einzelnen Termine
     * @return responseCode Ergebnis als Standard http-responseCode
     *                         Wenn nicht 200, so sollte ein Fehler vorliegen.
     * @throws TermedException
     */
    public int createEvents(final String doctorID, final List<VEvent> vEvents, final List<CreateResult> createResults) throws TermedException {
        int responseCode = 999;
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception

            // Diese Felder werden beim Anlegen nicht mitgeschickt
            final Genson genson = new GensonBuilder()
                    .setSkipNull(true)
                    .exclude("patientid")
                    .exclude("email")
                    .exclude("gender")
                    .exclude("name")
                    .exclude("surname")
                    .exclude("birth")
                    .exclude("email")
                    .exclude("city")
                    .exclude("zip")
                    .exclude("str")
                    .exclude("ins")
                    .exclude("tel")
                    .exclude("type")
                    .exclude("desc")
                    .exclude("mob")
                    .exclude("summary")
                    .exclude("reason")
                    .exclude("description")
                    .exclude("dtstart")
                    .exclude("dtend")
                    .create();

            // vEvents are serialized with these exclusions directly into the request stream when
            // the request is sent.
            final RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MEDIA_TYPE_APPLICATION_JSON;
                }

                @Override
                public void writeTo(final BufferedSink sink) throws IOException {
                    genson.serialize(vEvents, sink.outputStream());
                }
            };

            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/" + doctorID + "/appointments/create")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .post(requestBody)
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // The answer list is appended as received; whether it has one entry per sent
                    // event is not checked here.
                    final List<CreateResult> results = genson.deserialize(responseBody.byteStream(), new GenericType<List<CreateResult>>(){});
                    createResults.addAll(results);
                    return responseCode;
                }
                throw new IOException("Keine Daten erhalten");
            }

            // On a non-200 answer the caller's list is emptied and refilled with one CreateResult
            // per sent event carrying that code. Example: 3 events answered with 403 give 3
            // results of 403, after which the method still throws "Verbindung fehlgeschlagen: 403
            // (Fehlende Berechtigungen)", so the list is filled although the call ends with an
            // exception.
            createResults.clear();
            for (final VEvent vEvent : vEvents) {
                createResults.add(new CreateResult(vEvent.getUid(), responseCode));
            }

            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }

            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException e) {
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Löschen eines Ereignisses
     *
     * @param doctorID       Termine für diesen Arzt
     * @param eventUID       ID des Termins, der gelöscht werden soll
     * @return responseCode Ergebnis als Standard http-responseCode
     *                         Wenn nicht 200, so sollte ein Fehler vorliegen.
     * @throws TermedException
     */
    public int deleteEvent(final String doctorID, final String eventUID) throws TermedException {
        Response response = null;

        try {
            final String accessToken = getAccessToken(); // Fehlgeschlagener Login wirft Exception
            int responseCode = 999;

            // No method is set, so OkHttp sends a GET; the deletion is selected by the path ending
            // in "/delete".
            final Request request = new Request.Builder()
                    .url(endpoint + "private/doctor/" + doctorID + "/appointments/" + eventUID + "/delete")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();

            final boolean isLoggable = logger.isLoggable(Level.FINE);
            final long before = isLoggable ? System.currentTimeMillis() : 0;
            response = restOkHttpClient.newCall(request).execute();

            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }
            responseCode = response.code();
            // The body of a 200 answer is not read; the finally block closes it.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return responseCode;
            }
            // Bei 401 Unauthorized sind alte Tokens obsolet und müssen gelöscht werden
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                access_token = "";
                evaConnector.setValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
            }
            // Any non-200 code ends in a TermedException, after a 401 has cleared the stored
            // token.
            throw new IOException(responseCode + " (" + getResponseMessage(responseCode) + ")");
        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException e) {
            throw new TermedException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Abfragen des Request-Zeitpunktes des gegebenen Tokens
     *
     * @param tokenKey 'access_token' oder 'refresh_token'
     * @return Request-Zeitpunkt dieses Tokens
     */
    private long getTokenTimestamp(final String tokenKey) throws MumpsExecuteException, RemoteException {
        // Only the exact key "access_token" selects the access timestamp; any other key returns
        // the refresh timestamp.
        if (tokenKey.equals("access_token")) {
            // The database is consulted only while the field is 0; once getAccessToken or a login
            // has set it, the in-memory value wins.
            if (access_token_timestamp == 0) {
                // A stored value that cannot be parsed falls back to the field, i.e. 0, which
                // makes the token count as expired in getAccessToken.
                try {
                    // The parsed value is returned but not kept here; getAccessToken assigns it to
                    // the field.
                    return Long.parseLong(evaConnector.getValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token_timestamp\"\")", false));
                } catch (NumberFormatException ignore) {
                }
            }
            return access_token_timestamp;
        }
        if (refresh_token_timestamp == 0) {
            try {
                return Long.parseLong(evaConnector.getValue(tmUCI,"^TMED(\"\"jwt\"\",\"\"refresh_token_timestamp\"\")", false));
            } catch (NumberFormatException ignore) {
            }
        }
        return refresh_token_timestamp;
    }

    /**
     * Abfragen des Wertes des gegebenen Tokens
     *
     * @param tokenKey 'access_token' oder 'refresh_token'
     * @return Wert des Tokens
     */
    private String getToken(final String tokenKey) throws MumpsExecuteException, RemoteException {
        // Same key rule as getTokenTimestamp: only "access_token" selects the access token.
        if (tokenKey.equals("access_token")) {
            if (access_token.isEmpty()) {
                // The database value is returned without being cached; getAccessToken stores it in
                // the field.
                return evaConnector.getValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"access_token\"\")", false);
            }
            return access_token;
        }
        if (refresh_token.isEmpty()) {
            return evaConnector.getValue(tmUCI, "^TMED(\"\"jwt\"\",\"\"refresh_token\"\")", false);
        }
        return refresh_token;
    }


    /**
     * Einen HTTP-Responsecode in den entsprechenden http-Text übersetzen
     *
     * @param responseCode HTTP-Responsecode
     * @return Beschreibung des Responsecodes
     */
    private static String getResponseMessage(final int responseCode) {
        // Turns a code into the German text used in exception messages such as "403 (Fehlende
        // Berechtigungen)".
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                return "Erfolgreich";
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return "Unauthorized";
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                return "Die maximale Anzahl von E-Mails oder SMS für diesen Account wurde erreicht";
            case HttpURLConnection.HTTP_FORBIDDEN:
                return "Fehlende Berechtigungen";
            case HttpURLConnection.HTTP_BAD_METHOD:
                return "Methode nicht erlaubt";
            // HttpURLConnection has no constant for this code, so it is matched as a literal.
            case 420:
                return "Fehlende Parameter";
            default:
                // Other codes are classified by the first digit of their decimal text: 404 gives
                // "Sonstiger Clientfehler", 503 "Unerwarteter Serverfehler", and 999 "Unbekannt".
                final String responseCodeStr = String.valueOf(responseCode);
                if (responseCodeStr.startsWith("4")) {
                    return "Sonstiger Clientfehler";
                } else if (responseCodeStr.startsWith("5")) {
                    return "Unerwarteter Serverfehler";
                }
                return "Unbekannt";
        }
    }

}
