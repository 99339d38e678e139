/*
 * Talks to the Viomedi REST service for the appointment module: it reads the endpoint, the
 * credentials and an optional HTTP proxy from server parameters through EVAConnector, keeps a JWT
 * access token, and offers calls to list doctors, fetch rooms, and create or delete video
 * conferences. Each of these four calls first asks getAccessToken, which reuses the token held in
 * memory or stored on the server, renews it through refreshToken when it nears expiry, and falls
 * back to initialLogin. In those calls a 401 reply clears the token in memory and on the server,
 * so the next call logs in afresh. Replies are parsed with Genson and closed in finally blocks.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.JsonBindingException;
import com.owlike.genson.stream.JsonStreamException;

import de.dalredor.EVAClient.module.terminverwaltung.termed.TermedException;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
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
 * Hauptklasse für die Viomedi-Verwaltung
 * 
 */
public class Viomedi
{
    /**
     * Server connection used to read parameters, the password and the server time, and to store
     * the token under ^VIOMEDI.
     */
    private final EVAConnector evaConnector; 
    private final Logger logger;
    /**
     * Passed unchanged as the first argument of every getValue, getPassword and setValue call, so
     * all parameters and the stored token live at this server location.
     */
    private final String tmUCI;

    /**
     * Paths such as "authentication", "user", "rtcroom/<uid>" and "vcs" are appended without a
     * separator, so the stored value must end with a slash.
     */
    private String endpoint;
    private String username;
    /**
     * Filled by setCredentials; only initialLogin sends username and password.
     */
    private String password;
    /**
     * Must stay non-null because every method calls isEmpty on it; the empty string means no token
     * is known, which makes getAccessToken look on the server and then log in.
     */
    private String access_token = "";

    /**
     * Derived once in the constructor from the passed client with the proxy applied; every request
     * goes through it.
     */
    private final OkHttpClient restOkHttpClient;

    /**
     * Used for the login bodies and the createRtcRoom body; the other requests set Content-Type as
     * a header instead.
     */
    private static final MediaType MEDIA_TYPE_APPLICATION_JSON =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * Direct connection unless the constructor finds both a proxy address and a port.
     */
    private Proxy httpProxy = Proxy.NO_PROXY;


    
    /**
     * Konstruktor
     * 
     * @param evaConnector  EVA-Verbindung
     * @param logger        Logger
     * @param tmUCI         Terminverwaltung UCI auf dem Server
     * @param okHttpClient  HTTP-Client für den REST-Zugriff
     * 
    * @throws TermedException
     */
    public Viomedi(EVAConnector evaConnector, Logger logger, String tmUCI, OkHttpClient okHttpClient) throws TermedException
    {
        this.evaConnector = evaConnector; 
        this.logger = logger;
        this.tmUCI = tmUCI;

        String value;

        try {
            // Viomedi-Endpoint
            endpoint = evaConnector.getValue(this.tmUCI, "^TMPRM(\"\"viomedi\"\",\"\"endpoint\"\")", false);
            // An empty endpoint is rejected at once, before the credentials or the proxy are read.
            if (endpoint.isEmpty()) {
                throw new TermedException("Der Viomedi-Parameter 'endpoint' ist nicht gesetzt");
            }

            // Viomedi-Zugangsdaten
            setCredentials();

            // HTTP-Proxy
            value = evaConnector.getValue(tmUCI, "^TMPRM(\"\"viomedi\"\",\"\"proxy\"\",\"\"address\"\")", false);
            // The proxy is used only when both address and port are set; an address without a port
            // leaves the connection direct.
            if (!value.isEmpty()) {
                String portValue = evaConnector.getValue(this.tmUCI, "^TMPRM(\"\"viomedi\"\",\"\"proxy\"\",\"\"port\"\")", false);
                if (!portValue.isEmpty()) {
                    // NumberFormatException is caught first because it is a subclass of
                    // IllegalArgumentException. A port such as "80a" goes to the first handler,
                    // while a numeric port outside 0 to 65535, such as 70000, makes
                    // InetSocketAddress throw into the second.
                    try {
                        httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(value, Integer.parseInt(portValue)));
                        // Die Proxyeinstellungen werden von der REST-Bibliothek gesetzt
                        logger.log(Level.CONFIG, "Viomedi-Rest Verbindung über Proxyserver " + httpProxy.address());
                    } catch (NumberFormatException ex) {
                        throw new TermedException("Der Viomedi-Parameter 'proxy:port' ist ungültig", ex);
                    } catch (IllegalArgumentException ex) {
                        throw new TermedException("Ein Proxy-Objekt konnte nicht mit den Proxy-Parametern '" + value + ":" + portValue + " erzeugt werden", ex);
                    }
                }
            }

            // HTTP-Client für REST erzeugen
            restOkHttpClient = okHttpClient
                    .newBuilder()
                    .proxy(httpProxy)
                    .build();

            // Runs last because a login needs the endpoint, the credentials and the finished
            // client. A constructed instance therefore already holds a non-empty token, or
            // construction fails with TermedException.
            access_token = getAccessToken();

        } catch (MumpsExecuteException | RemoteException ex) {
            throw new TermedException("Fehler beim Beziehen der Viomedi-Parameter", ex);
        }
    }



    /**
     * Zugangsdaten setzen / neu setzen
     * 
     * @throws TermedException
     */
    public void setCredentials() throws TermedException
    {
        String value;

        // Public so the credentials can be reloaded later. New values take effect at the next
        // initialLogin, since refreshToken sends only the current token.
        try {
            // Viomedi-Zugangsdaten
            username = evaConnector.getValue(this.tmUCI, "^TMPRM(\"\"viomedi\"\",\"\"username\"\")", true);
            if (username.isEmpty()) {
                throw new TermedException("Der Viomedi-Parameter 'username' ist nicht gesetzt");
            }

            value = evaConnector.getPassword(this.tmUCI, "^TMPRM(\"\"viomedi\"\",\"\"password\"\")");
            // The raw value from getPassword is converted with MumpsHelper.stringEVA2Java before
            // the empty check, so the check applies to the converted string.
            password = MumpsHelper.stringEVA2Java(value);
            if (password.isEmpty()) {
                throw new TermedException("Der Viomedi-Parameter 'password' ist nicht gesetzt");
            }   
        } catch (MumpsExecuteException | RemoteException ex) {
            throw new TermedException("Fehler beim Beziehen der Terminparameter", ex);
        }
    }


    /**
     * Das Viomedi-Token zurücksetzen, um einen neuen Login zu erzwingen
     * 
     * @throws TermedException
     */
    public void resetAccessToken() throws TermedException
    {
        try {
            // Both copies are cleared; clearing only the field would let getAccessToken reload the
            // old token from the server and skip the login.
            access_token = "";
            evaConnector.setValue(this.tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);

        } catch (MumpsExecuteException | RemoteException ex) {
            throw new TermedException("Fehler beim Zurücksetzen des 'access_token'", ex);
        }
    }


    /**
     * Das Zugriffstoken bei Bedarf beziehen oder aktualisieren
     * 
     * @return Access-Token
     * @throws TermedException
     */
    public String getAccessToken() throws TermedException
    {
        // The local clock is only a starting value. It is replaced by the server time below, so
        // expiry is judged against the server clock; if that call fails, the method throws
        // instead.
        long getDate = System.currentTimeMillis();

        try {
            getDate = evaConnector.getServerTime().getTime();

            // Ggf. gespeicherten Access-Token beziehen
            if (access_token.isEmpty()) {
                // The server copy is read only when the field is empty, so a token stored earlier
                // by setValue is reused without a new login.
                access_token = evaConnector.getValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", false);
            }

        } catch (MumpsExecuteException | RemoteException ex) {
            throw new TermedException("Fehler beim Beziehen der Terminparameter", ex);
        }

        // Neuen Token beziehen, wenn Ablaufsdatum innerhalb der nächsten 20 Stunden liegt
        if (! access_token.isEmpty()) {
            // getTokenExp returns milliseconds, and 72000000 ms is 20 hours. Example: exp 1000000
            // s gives 1000000000 ms, and 1000000000 - 72000000 = 928000000, so at any server time
            // above 928000000 the token is renewed. An undecodable token yields 0 and is therefore
            // renewed.
            if (getTokenExp() - 72000000 < getDate) {
                // 999 lies outside the HTTP status range, so a refresh failure swallowed below
                // counts as not OK and leads to a full login.
                int response = 999;
                
                try {
                    response = refreshToken();
                } catch (TermedException ex) {
                    // Fehlerbehandlung erfolgt im Folgenden
                }

                if (response != HttpURLConnection.HTTP_OK) {
                    // initialLogin either returns 200 or throws TermedException, which then
                    // propagates to the caller.
                    if (initialLogin() != HttpURLConnection.HTTP_OK) {
                        throw new TermedException("Fehler beim Login");
                    }
                }
            }
        }
        // Reached with an empty token when neither memory nor the server held one.
        if (access_token.isEmpty()) {
            if (initialLogin() != HttpURLConnection.HTTP_OK) {
                throw new TermedException("Fehler beim Login");
            }
        }
        // Final guard so that an empty token is never returned.
        if (access_token.isEmpty()) {
            throw new TermedException("Fehler beim Login");
        }

        return access_token;
    }



    /**
     * Login, um einen neuen Access Token zu beziehen und für weitere Anfragen zu speichern
     * 
     * @return http response code
     * @throws TermedException
     */
    public int initialLogin() throws TermedException
    {
        int iResult = 999;
        Response response = null;

        try {
            // Builds the JSON body {"strategy":"local","email":…,"password":…}; the username
            // travels in the email field.
            Map<String, Object> lMap = new HashMap<>();
            lMap.put("strategy", "local");
            lMap.put("email", username);
            lMap.put("password", password);
            Genson gensonLogin = new Genson();
            
            Request request = new Request.Builder()
                .url(endpoint + "authentication")
                .post(RequestBody.create(gensonLogin.serialize(lMap), MEDIA_TYPE_APPLICATION_JSON))
                .build();
            logger.log(Level.FINEST, request.toString());            
            response = restOkHttpClient.newCall(request).execute();
            iResult = response.code();

            // Server übermittelt bei Erfolg den Methodencode 201
            if (iResult == HttpURLConnection.HTTP_CREATED) {
                iResult = HttpURLConnection.HTTP_OK;
            }

            // Antwort auf allgemeine Richtigkeit prüfen
            if (iResult != HttpURLConnection.HTTP_OK) {
                // Any other status becomes an IOException, which the catch below wraps with code
                // and text, e.g. "Login fehlgeschlagen: 401 (Unauthorized)". A successful return
                // is therefore always 200.
                throw new IOException(iResult + " (" + getResponseMessage(iResult) + ")");
            }
            
            // Response enthält die Daten
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Keine Daten erhalten");
            }

            // JSON-Teile auslesen
            JwtString jwt = gensonLogin.deserialize(responseBody.byteStream(), JwtString.class);
   
            // The token is assigned here, checked for three parts and then stored on the server,
            // from where getAccessToken reloads it whenever the field is empty.
            access_token = jwt.getTokenString();

            // Den Token auf grobe Richtigkeit prüfen
            String[] parts = access_token.split("\\.");
            // A JWT has the form header.payload.signature, so exactly three parts are required;
            // getTokenExp later decodes the middle one.
            if (parts.length != 3) {
                throw new IOException("Das JWT-Access-Token ist ungültig");
            }

            // Den Access-Token speichern
            evaConnector.setValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", this.access_token, false);

        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException ex) {
            throw new TermedException("Login fehlgeschlagen: " + ex.getMessage(), ex);
        } finally {
            // Closing in finally releases the connection even when an exception was thrown after
            // execute.
            if (response != null) {
                response.close();
            }
        }
        return iResult;
    }



    /**
     * Refresh Login
     * 
     * @return http response code
     * @throws TermedException
     */
    public int refreshToken() throws TermedException
    {
        int iResult = 999;
        Response response = null;

        try {
            Map<String, Object> lMap = new HashMap<>();
            // Sends the current token with strategy "jwt" instead of credentials. getAccessToken
            // calls it when the token is near expiry and falls back to initialLogin when it fails.
            lMap.put("strategy", "jwt");
            lMap.put("accessToken", access_token);
            Genson gensonLogin = new Genson();

            Request request = new Request.Builder()
                .url(endpoint + "authentication")
                .post(RequestBody.create(gensonLogin.serialize(lMap), MEDIA_TYPE_APPLICATION_JSON))
                .build();
            logger.log(Level.FINEST, request.toString());
            response = restOkHttpClient.newCall(request).execute();
            iResult = response.code();

            // Server übermittelt bei Erfolg den Methodencode 201
            if (iResult == HttpURLConnection.HTTP_CREATED) {
                iResult = HttpURLConnection.HTTP_OK;
            }

            // Antwort auf allgemeine Richtigkeit prüfen
            if (iResult != HttpURLConnection.HTTP_OK) {
                throw new IOException(iResult + " (" + getResponseMessage(iResult) + ")");
            }
            
            // Response enthält die Daten
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Keine Daten erhalten");
            }

            // JSON-Teile auslesen
            JwtString jwt = gensonLogin.deserialize(responseBody.byteStream(), JwtString.class);
   
            // On success the renewed token replaces the old one in memory and, after the
            // three-part check, on the server.
            access_token = jwt.getTokenString();

            // Den Token auf grobe Richtigkeit prüfen
            String[] parts = access_token.split("\\.");
            if (parts.length != 3) {
                throw new IOException("Das JWT-Access-Token ist ungültig");
            }

            // Den Access-Token speichern
            evaConnector.setValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", this.access_token, false);

        } catch (MumpsExecuteException | IOException | JsonBindingException | JsonStreamException ex) {
            throw new TermedException("Login fehlgeschlagen: " + ex.getMessage(), ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return iResult;
    }



    /**
     * Ärzte von Viomedi beziehen
     * 
     * @return http response code
     * @throws TermedException
     */
    public int getDoctors(List<DoctorViomedi> doctors) throws TermedException
    {
        int iResult = 999;
        Response response = null;

        try {
            // May refresh or log in first; a TermedException from there is not caught below and
            // reaches the caller directly.
            String aToken = getAccessToken();

            Request request = new Request.Builder()
                .url(endpoint + "user")
                .header("Authorization", "Bearer " + aToken)
                .header("Content-Type", "application/json; charset=UTF-8")
                .build();
            logger.log(Level.FINEST, request.toString());
            response = restOkHttpClient.newCall(request).execute();
            iResult = response.code();

            // Antwort auf Richtigkeit prüfen
            if (iResult != HttpURLConnection.HTTP_OK) {
                // A 401 discards the token in memory and on the server, so the next getAccessToken
                // finds none and logs in again; this call still fails.
                if (iResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    access_token = "";
                    evaConnector.setValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
                }
                // Exception ausser bei Fehlercode 200 (s.o.)
                throw new IOException(iResult + " (" + getResponseMessage(iResult) + ")");
            }
            
            // Response enthält die Daten
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Keine Daten erhalten");
            }

            // JSON-Teile auslesen
            Genson gensonDoctor = new GensonBuilder()
                .setSkipNull(true)
                .create();

            @SuppressWarnings("unchecked")
            Map<String, Object> obj = gensonDoctor.deserialize(responseBody.byteStream(), Map.class);

            // Expected shape: {"data":[{"subs":[…]}]}. Only the subs list of the first data entry
            // is used; any other shape leaves doctors unchanged while the method still returns
            // 200.
            if (obj.get("data") instanceof ArrayList && ((ArrayList<?>) obj.get("data")).size() > 0) {
                Object next = ((ArrayList<?>) obj.get("data")).get(0);

                if (next instanceof Map<?, ?> map && map.get("subs") instanceof ArrayList && ((ArrayList<?>) map.get("subs")).size() > 0) {
                    // subs was read as generic maps, so it is serialized back to JSON and
                    // deserialized as List<DoctorViomedi> to get typed objects.
                    String docString = gensonDoctor.serialize(map.get("subs"));
                        
                    List<DoctorViomedi> rtcUsers = gensonDoctor.deserialize(docString, new GenericType<List<DoctorViomedi>>() {});
                    // Results are appended, and entries already in the caller's list are kept.
                    doctors.addAll(rtcUsers);
                }
            }

        } catch (MumpsExecuteException ex) {
            throw new TermedException("Login fehlgeschlagen: " + ex.getMessage(), ex);
        } catch (IOException | JsonBindingException ex) {
            throw new TermedException("Verbindung fehlgeschlagen: " + ex.getMessage(), ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return iResult;
    }





    /**
     * Die Liste der im Server gespeicherten Videokonferenzen abrufen
     * 
     * @return http Statuscode
     * @throws TermedException
     */
    public int getWaitingPatients(List<RtcRoom> viomediMeetings, List<String> records) throws TermedException
    {
        int iResult = 999;
        Response response = null;
        Genson gensonMeetings = new GensonBuilder()
                .setSkipNull(true)
                .create();

        try {

            // With an empty records list the loop does not run and 201 is returned.
            iResult = HttpURLConnection.HTTP_CREATED;

            for (String record : records) {
                String fields[] = record.split(";");
                // Only the text before the first ";" is used as room id, e.g. "abc;x" gives "abc";
                // a record without ";" is used whole.
                String uid = fields[0];
                
                // Fetched for each record, so a long list can renew the token between requests.
                String aToken = getAccessToken();

                Request request = new Request.Builder()
                    .url(endpoint + "rtcroom" + "/" + uid)
                    .header("Authorization", "Bearer " + aToken)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .build();
                logger.log(Level.FINEST, request.toString());
                // Antwort des vorherigen Durchlaufs freigeben
                if (response != null) {
                    response.close();
                }
                // Reset before execute so that a network failure leaves 999 rather than the
                // previous room's status.
                iResult = 999;
                response = restOkHttpClient.newCall(request).execute();
                iResult = response.code();

                // Antwort auf Richtigkeit prüfen
                if (iResult != HttpURLConnection.HTTP_OK) {
                    // As in getDoctors, a 401 clears the token; the IOException thrown next is
                    // logged by the catch below, not passed on.
                    if (iResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        access_token = "";
                        evaConnector.setValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
                    }
                    // Exception ausser bei Fehlercode 200 (s.o.)
                    throw new IOException(iResult + " (" + getResponseMessage(iResult) + ")");
                }
                
                // Response enthält die Daten
                ResponseBody responseBody = response.body();
                if (responseBody == null)
                    throw new IOException("Keine Daten erhalten");

                // JSON-Teile auslesen
                RtcRoom room = gensonMeetings.deserialize(responseBody.byteStream(), RtcRoom.class);

                // Dublette erzeugen, um sicherzustellen, dass alle Parameter gesetzt sind. 
                // Insbesondere ist die Abfrage nach dem Ende der Konferenz wichtig.
                RtcRoom meeting = new RtcRoom(   room.getId(),
                                                room.getDoctor(),
                                                room.getPatient(),
                                                room.getUser(),
                                                room.getRoomToken(),
                                                room.getClientCount(),
                                                room.getStart(),
                                                room.getCreatedAt(),
                                                room.getUpdatedAt(),
                                                room.isFinished(),
                                                room.getDescription());
                viomediMeetings.add(meeting);
            }

        } catch (MumpsExecuteException | IOException ex) {
            // Errors are logged, not rethrown. Rooms read before the failure stay in
            // viomediMeetings, and iResult holds the last received status. For a failure before
            // the current room's response, that is 999.
            logger.log(Level.SEVERE, "Problem bei der Kommunikation mit dem Viomedi-Server", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return iResult;
    }





    /**
     * Videokonferenz erzeugen
     * 
     * @param rtcRoomRequest Objekt mit den relevanten Parametern
     * @param rtcRoomResponse Objekt für die Rückgabe der relevanten Parameter
     * @return http return code
     * @throws TermedException
     */
    public int createRtcRoom(final RtcRoom rtcRoomRequest, RtcRoom rtcRoomResponse) throws TermedException
    {
        int iResult = 999;
        Response response = null;

        try {
            Genson gensonMeetings = new GensonBuilder()
                .setSkipNull(true)
                .create();

            // The body streams rtcRoomRequest as JSON straight into the request sink. Because
            // nulls are skipped, fields left unset in the request object are left out of the JSON.
            RequestBody requestBody = new RequestBody()
            {
                @Override
                public MediaType contentType() {
                    return MEDIA_TYPE_APPLICATION_JSON;
                }
        
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    gensonMeetings.serialize(rtcRoomRequest, sink.outputStream());
                }
            };

            // Login failures here propagate as TermedException, since that type is not caught
            // below.
            String aToken = getAccessToken();

            Request request = new Request.Builder()
                .url(endpoint + "vcs")
                .header("Authorization", "Bearer " + aToken)
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(requestBody)
                .build();
            logger.log(Level.FINEST, request.toString());
            response = restOkHttpClient.newCall(request).execute();
            iResult = response.code();

            // Server übermittelt bei Erfolg den Methodencode 201
            if (iResult != HttpURLConnection.HTTP_CREATED) {
                // Only 201 counts as success here, so even 200 is treated as an error.
                if (iResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    access_token = "";
                    evaConnector.setValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
                }
                throw new IOException(iResult + " (" + getResponseMessage(iResult) + ")");
            }
            
            // Response enthält die Daten
            ResponseBody responseBody = response.body();
            if (responseBody == null)
                throw new IOException("Keine Daten erhalten");

            // JSON-Teile auslesen
            RtcRoom room = gensonMeetings.deserialize(responseBody.byteStream(), RtcRoom.class);

            // Only id, doctor, patient, room token, client count, start and description are
            // copied; user, the timestamps and finished keep whatever rtcRoomResponse held before.
            rtcRoomResponse.setId(room.getId());
            rtcRoomResponse.setDoctor(room.getDoctor());
            rtcRoomResponse.setPatient(room.getPatient());
            rtcRoomResponse.setRoomToken(room.getRoomToken());
            rtcRoomResponse.setClientCount(room.getClientCount());
            rtcRoomResponse.setStart(room.getStart());
            rtcRoomResponse.setDescription(room.getDescription());

        } catch (MumpsExecuteException ex) {
            throw new TermedException("Login fehlgeschlagen: " + ex.getMessage(), ex);
        } catch (IOException | JsonBindingException ex) {
            throw new TermedException("Verbindung fehlgeschlagen: " + ex.getMessage(), ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return iResult;
    }



    /**
     * Videokonferenz/RtcRoom abbrechen
     * 
     * @param viomediUID
     * @param rtcRoomResponse
     * @return http return code
     * @throws TermedException
     */
    public int deleteRtcRoom(final String viomediUID, RtcRoom rtcRoomResponse) throws TermedException
    {
        int iResult = 999;
        Response response = null;

        try {
            String aToken = getAccessToken();

            // DELETE goes to vcs/<uid>, with the given id appended unchanged.
            Request request = new Request.Builder()
                .url(endpoint + "vcs" + "/" + viomediUID)
                .header("Authorization", "Bearer " + aToken)
                .header("Content-Type", "application/json; charset=UTF-8")
                .delete()
                .build();
            logger.log(Level.FINEST, request.toString());
            response = restOkHttpClient.newCall(request).execute();
            iResult = response.code();

            // Bei Erfolg werden die Methodencodes 201 und 200 akzeptiert
            if (iResult != HttpURLConnection.HTTP_CREATED && iResult != HttpURLConnection.HTTP_OK) {
                if (iResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    access_token = "";
                    evaConnector.setValue(tmUCI, "^VIOMEDI(\"\"jwt\"\",\"\"access_token\"\")", access_token, false);
                }
                throw new IOException(iResult + " (" + getResponseMessage(iResult) + ")");
            }
            
            // Response enthält die Daten
            ResponseBody responseBody = response.body();
            // The body is only checked for presence, not parsed. Both 200 and 201 are returned as
            // success.
            if (responseBody == null)
                throw new IOException("Keine Daten erhalten");

        } catch (MumpsExecuteException ex) {
            throw new TermedException("Login fehlgeschlagen: " + ex.getMessage(), ex);
        } catch (IOException | JsonBindingException ex) {
            throw new TermedException("Verbindung fehlgeschlagen: " + ex.getMessage(), ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return iResult;
    }



    /**
     * Decodes the payload part with the URL-safe Base64 decoder and returns exp converted from
     * seconds to milliseconds, e.g. exp 1700 gives 1700000. Returns 0 when no token is held, when
     * it lacks three parts or when the payload is not valid Base64, which getAccessToken treats as
     * due for renewal.
     */
    private long getTokenExp()
    {
        long iExp = 0;

        if (! access_token.isEmpty()) {
            String[] parts = access_token.split("\\.");
            if (parts.length == 3) {

                try {
                    Genson genson = new Genson();
                    JwtPayload p = genson.deserialize(Base64.getUrlDecoder().decode(parts[1]), JwtPayload.class);
                    iExp = p.getExp() * 1000;

                } catch (IllegalArgumentException ex) {
                    logger.log(Level.WARNING, "", ex);
                }
            }
        }
        return iExp;
    }


    /**
     * Bezieht die in access_token enthaltene UserId
     * 
     * @return User-Id oder null
     */
    private String getTokenUserId()
    {
        String uid = null;

        // Uses the same decoding as getTokenExp and returns null when no token is held or it
        // cannot be decoded.
        if (! access_token.isEmpty()) {
            String[] parts = access_token.split("\\.");
            if (parts.length == 3) {

                try {
                    Genson genson = new Genson();
                    JwtPayload p = genson.deserialize(Base64.getUrlDecoder().decode(parts[1]), JwtPayload.class);
                    uid = p.getUserId();
                } catch (IllegalArgumentException ex) {
                    logger.log(Level.WARNING, "", ex);
                }
            }
        }
        return uid;
    }



    /**
     * Turns a status into the German text used in exception messages. Codes not listed are grouped
     * by their first digit: 404 gives the client-error text, 503 the server-error text, and 302 or
     * the 999 sentinel "Unbekannt".
     */
    private static String getResponseMessage(int responseCode)
    {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                return "Erfolgreich";

            case HttpURLConnection.HTTP_CREATED:
                return "Angelegt";

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return "Unauthorized";

            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                return "Die maximale Anzahl von E-Mails oder SMS für diesen Account wurde erreicht";

            case HttpURLConnection.HTTP_FORBIDDEN:
                return "Fehlende Berechtigungen";

            case HttpURLConnection.HTTP_BAD_METHOD:
                return "Methode nicht erlaubt";

            // 420 has no constant in HttpURLConnection, so it is written as a literal.
            case 420:
                return "Fehlende Parameter";

            default:
                String resp = String.valueOf(responseCode);

                if (resp.startsWith("4")) {
                    return "Sonstiger Clientfehler";
                } else if (resp.startsWith("5")) {
                    return "Unerwarteter Serverfehler";
                } else {
                    return "Unbekannt";
                }
        }
    }
    
    
}
