package de.dalredor.EVAClient.module.terminverwaltung.termed;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Methodensammlung für die Kommunikation zwischen EVAClient (EVA-Terminverwaltung) und TerMed
 * über CalDAV (CalDAV-Server von Termed)
 */
public class CalDAV {
    private static final String SYNC_TOKEN_PREFIX = "http://sabre.io/ns/sync/";
    private static final MediaType MEDIA_TYPE_APPLICATION_XML = MediaType.parse("application/xml; charset=utf-8");
    private static final MediaType MEDIA_TYPE_TEXT_CALENDAR = MediaType.parse("text/calendar; charset=utf-8");

    /**
     * Remote- und Fremdobjekte
     */
    private final EVAConnector evaConnector;
    private final String tmUCI; // Server-UCI, in dem die Termed-Parameter in ^TMPRM(termed...) enthalten sind
    private final Logger logger;

    /**
     * Parameter für Termed-Server und -Account
     */
    private String endpoint;
    private String password;
    private String evaVersion = "";

    /**
     * HTTP-Client für CalDAV-Anfragen
     */
    private final OkHttpClient calDAVHttpClient;
    private Proxy httpProxy = Proxy.NO_PROXY;

    /**
     * Konstruktor
     * @param evaConnector Das Remote-Fremdobjekt zum Verbindungsaufbau zum EVA-Server
     * @param logger Der Logger
     * @param tmUCI Die UCI, in der die Termed-Parameter in ^TMPRM(termed...) enthalten sind
     * @param okHttpClient Der HTTP-Client, der für die CalDAV-Verbindung zum Termed-Server verwendet wird
     * @throws TermedException Benutzerdefinierte Fehler
     */
    public CalDAV(EVAConnector evaConnector, Logger logger, String tmUCI, OkHttpClient okHttpClient) throws TermedException {
        this.evaConnector = evaConnector;
        this.logger = logger;
        this.tmUCI = tmUCI;

        /*
            Parameter aus EVA-Server abholen und merken
         */
        try {
            // endpoint
            if(tmUCI.isEmpty())
                throw new TermedException("Der Parameter tmUCI wurde nicht übergeben");
            this.endpoint = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"endpoint\"\")", false);
            if(this.endpoint.isEmpty())
                throw new TermedException("Der Termed-Parameter endpoint ist nicht gesetzt");

            // Credentials
            setCredentials();

            /*
             *  HTTP-Client ermitteln/vorbereiten
             */
            // Proxy
            String proxyAddress = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"proxy\"\",\"\"address\"\")", false);
            if(!proxyAddress.isEmpty()) {
                String proxyPort = evaConnector.getValue(tmUCI, "^TMPRM(\"\"termed\"\",\"\"proxy\"\",\"\"port\"\")", false);
                if(!proxyPort.isEmpty()) {
                    try {
                        httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
                        logger.log(Level.CONFIG, "TerMed-CalDAV Verbindung über Proxyserver " + httpProxy.address());
                    } catch (NumberFormatException nfe) {
                        throw new TermedException("Der Termed-Parameter 'proxy:port' ist ungültig", nfe);
                    } catch (IllegalArgumentException iae) {
                        throw new TermedException("Ein Proxy-Objekt konnte nicht mit den Proxy-Parametern '" + proxyAddress + ":" + proxyPort + " erzeugt werden", iae);
                    }
                }
            }

            this.calDAVHttpClient = okHttpClient.newBuilder()
                    .proxy(httpProxy)
                    .build();

            // Version
            this.evaVersion = this.evaConnector.getVersionOnline(tmUCI);
        } catch (MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Beziehen der Terminparameter", e);
        }
    }

    /**
     * Liest das Passwort für den CalDAV-Zugang (erneut) aus dem EVA-Server ein.
     * @throws TermedException Benutzerdefinierte Exception
     */
    public void setCredentials() throws TermedException {
        try {
            this.password = evaConnector.getPassword(this.tmUCI, "^TMPRM(\"\"termed\"\",\"\"password\"\")");
            if (this.password.isEmpty())
                throw new TermedException("Der Termed-Parameter password ist nicht gesetzt");
        } catch (MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Beziehen der Terminparameter", e);
        }
    }


    /**
     * CalDAV Websevice gibt den aktuellen syncToken des Kalenders zurück.
     *
     * @param doctorID  Die doctorID, für deren Kalender der syncToken abgerufen werden soll
     * @return aktueller syncToken (ohne Präfix)
     * @Throws TermedException Exception mit benutzerdefinierten Texten
     */
    public String getSyncToken(String doctorID) throws TermedException {
        /*
         *  Einen String für den Request-Body vorbereiten
         */
        String requestBody = "<d:propfind xmlns:d=\"DAV:\" xmlns:cs=\"http://calendarserver.org/ns/\"><d:prop><d:displayname /><d:sync-token /></d:prop></d:propfind>";
        /*
         *  CalDAV-Request an den Webserver von TerMed
         */
        Request request = new Request.Builder()
                .url(endpoint + "caldav.php/calendars/doctor_" + doctorID + "/default/")
                .method("PROPFIND", RequestBody.create(requestBody, MEDIA_TYPE_APPLICATION_XML))
                .header("Authorization", Credentials.basic("doctor_" + doctorID, this.password))
                .header("Depth", "0")
                .header("Content-Type", "application/xml; charset=utf-8")
                .build();

        boolean isLoggable = logger.isLoggable(Level.FINE);
        long before = (isLoggable ? System.currentTimeMillis() : 0);
        try (Response response = calDAVHttpClient.newCall(request).execute()) {
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }

            int responseCode = response.code();
            if (responseCode != 207) {
                throw new IOException("Unerwarteter HTTP-Antwortstatus " + responseCode + " (" + getResponseMessage(responseCode) + ")");
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Keine Daten erhalten");
            }

            Document xmlDocument;

            SAXReader xmlReader = createSAXReader();
            xmlDocument = xmlReader.read(responseBody.byteStream());

            int propStatus = getResponseCode(xmlDocument.valueOf("//d:response/d:propstat/d:status"));
            if (propStatus != HttpURLConnection.HTTP_OK) {
                throw new IOException(propStatus + " (" + getResponseMessage(propStatus) + ")");
            }

            String syncToken = xmlDocument.valueOf("//d:response/d:propstat/d:prop/d:sync-token").replaceFirst(SYNC_TOKEN_PREFIX, "");

            if (syncToken.isEmpty()) {
                throw new IOException("Kein Sync-token erhalten");
            }

            return syncToken;
        } catch (IOException | DocumentException | InvalidXPathException e) {
            throw new TermedException("Sync-token abrufen fehlgeschlagen, " + e.getMessage(), e);
        }
    }

    /**
     * CalDAV Websevice gibt alle geänderten Events seit dem letzten Abholen zurück.
     *
     * @param doctorID  Die doctorID, für welche die Kalenderänderungen abgerufen werden sollen.
     * @param syncToken Der Scope, in dem Events zurückgegeben werden sollen. Standardmäßig IMMER der letzte syncToken.
     * @param cEventList Liste zur Befüllung mit Informationen zu den zwischenzeitlich in TerMed geänderten Terminen
     * @return neuer syncToken
     * @Throws TermedException Exception mit benutzerdefinierten Texten
     */
    public String getCalendarChanges(String doctorID, String syncToken, List<CEvent> cEventList) throws TermedException {
        /*
         *  Einen String für den Request-Body vorbereiten
         *
         *  Einfache Anfrage, die alle geänderten Events seit des letzten syncTokens zurückgibt
         */
        String requestBody = "<d:sync-collection xmlns:d=\"DAV:\" xmlns:cs=\"http://calendarserver.org/ns/\">"
                + "<d:sync-token>" + (syncToken.isEmpty() ? "" : SYNC_TOKEN_PREFIX + syncToken) + "</d:sync-token>"
                + "<d:sync-level>1</d:sync-level>"
                + "<d:prop><d:getetag/></d:prop>"
                + "</d:sync-collection>";

        /*
         *  CalDAV-Request an den Webserver von TerMed
         */
        Request request = new Request.Builder()
                .url(endpoint + "caldav.php/calendars/doctor_" + doctorID + "/default/")
                .method("REPORT", RequestBody.create(requestBody, MEDIA_TYPE_APPLICATION_XML))
                .header("Authorization", Credentials.basic("doctor_" + doctorID, this.password))
                .header("Depth", "1")
                .header("Prefer", "return-minimal")
                .header("Content-Type", "application/xml; charset=utf-8")
                .build();

        boolean isLoggable = logger.isLoggable(Level.FINE);
        long before = (isLoggable ? System.currentTimeMillis() : 0);
        try (Response response = calDAVHttpClient.newCall(request).execute()) {
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }

            int responseCode = response.code();
            if (responseCode != 207) {
                throw new IOException("Unerwarteter HTTP-Antwortstatus " + responseCode + " (" + getResponseMessage(responseCode) + ")");
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Keine Daten erhalten");
            }

            Document xmlDocument;

            SAXReader xmlReader = createSAXReader();
            xmlDocument = xmlReader.read(responseBody.byteStream());

            String newSyncToken = xmlDocument.valueOf("//d:sync-token").replaceFirst(SYNC_TOKEN_PREFIX, "");
            if (newSyncToken.isEmpty()) {
                logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalenderänderungen abrufen, Kein Sync-token erhalten");
            }

            List<Node> responseList = xmlDocument.selectNodes("//d:response");
            for (Node responseNote : responseList) {
                CEvent cEvent = new CEvent();
                // Stati auslesen
                String href = responseNote.valueOf("d:href");
                String ics = href.substring(href.lastIndexOf("/") + 1);
                if (!ics.endsWith(".ics")) {
                    logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalenderänderungen abrufen: Keine iCalendar-URL erhalten");
                }
                cEvent.setICS(ics);

                String status = responseNote.valueOf("d:status");
                if (getResponseCode(status) != HttpURLConnection.HTTP_NOT_FOUND) {
                    status = responseNote.valueOf("d:propstat/d:status");
                    if (getResponseCode(status) != HttpURLConnection.HTTP_OK) {
                        logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalenderänderungen abrufen: Fehler " + getResponseCode(status) + " (" + getResponseMessage(getResponseCode(status)) + ")");
                    }
                    cEvent.setEtag(responseNote.valueOf("d:propstat/d:prop/d:getetag").replaceAll("\"", "")); // Anführungszeichen vom Text "bereinigen"
                }
                cEvent.setStatus(String.valueOf(getResponseCode(status)));
                cEventList.add(cEvent);
            }
            return newSyncToken;
        } catch (IOException | DocumentException | InvalidXPathException e) {
            throw new TermedException("Kalenderänderungen abrufen fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /**
     * CalDAV-Websevice übergibt eine Liste von Links zu Events, von denen die vollständigen Daten zurückgegeben werden.
     *
     * @param doctorID        Die doctorID, für welche die Events abgerufen werden sollen
     * @param hrefList Liste der Event-Dateinamen (UID + .ics), deren Daten abgerufen werden sollen
     * @return Liste von Kalendernevents
     * @Throws TermedException Exception mit benutzerdefinierten Texten
     */
    public List<CEvent> getMultiEvents(String doctorID, List<String> hrefList) throws TermedException {
        /*
         *  Einen String für den Request-Body vorbereiten ## call muss UID + .ics
         *  haben, um die korrekte URI zu erstellen
         */
        StringBuilder requestBody = new StringBuilder((
                "<c:calendar-multiget xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
                        "<d:prop><d:getetag /><c:calendar-data /></d:prop>"));

        for (String call : hrefList) {
            if (!call.isEmpty())
                requestBody.append("<d:href>").append(this.endpoint).append("caldav.php/calendars/doctor_").append(doctorID).append("/default/").append(call).append("</d:href>");
        }
        requestBody.append("</c:calendar-multiget>");

        /*
         *  CalDAV-Request an den Webserver von TerMed
         */
        Request request = new Request.Builder()
                .url(endpoint + "caldav.php/calendars/doctor_" + doctorID + "/default/")
                .method("REPORT", RequestBody.create(requestBody.toString(), MEDIA_TYPE_APPLICATION_XML))
                .header("Authorization", Credentials.basic("doctor_" + doctorID, this.password))
                .header("Depth", "1")
                .header("Prefer", "return-minimal")
                .header("Content-Type", "application/xml; charset=utf-8")
                .build();

        boolean isLoggable = logger.isLoggable(Level.FINE);
        long before = (isLoggable ? System.currentTimeMillis() : 0);
        try (Response response = calDAVHttpClient.newCall(request).execute()) {
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }

            int responseCode = response.code();
            if (responseCode != 207) {
                throw new IOException("Unerwarteter HTTP-Antwortstatus " + responseCode + " (" + getResponseMessage(responseCode) + ")");
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Keine Daten erhalten");
            }

            Document xmlDocument = null;

            DocumentException docExp = new DocumentException("Grund unbekannt");
            String xmlString = new String(responseBody.bytes(), StandardCharsets.UTF_8);
            try {
                xmlDocument = createSAXReader().read(new InputSource(new StringReader(xmlString)));
            } catch (DocumentException e) {
                // Bei Lesefehlern die Daten von verbotenen Zeichen bereinigt erneut einlesen
                docExp = e;
                logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalender abrufen: " + e.getMessage(), e);
                if(isLoggable) {
                    try (FileWriter fr = new FileWriter("tmp/termed_error_getMultiEvents_doctorID-"
                            + doctorID
                            + "_"
                            + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())
                            + ".xml")) {
                        fr.write(xmlString);
                    } catch (IOException ioe) {
                        logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalender abrufen: XML-Daten konnten nicht gespeichert werden, " + ioe.getMessage(), ioe);
                    }
                }
                // Alternatve Bereinigung verbotener Zeichen für XML 1.0
                String xml10pattern = "[^"
                        + "\u0009\r\n"
                        + "\u0020-\uD7FF"
                        + "\uE000-\uFFFD"
                        + "\ud800\udc00-\udbff\udfff"
                        + "]";
                xmlDocument = createSAXReader().read(new InputSource(new StringReader(xmlString.replaceAll(xml10pattern, ""))));
            }

            if (xmlDocument == null)
                throw new DocumentException("Die CalDAV-XML-Daten konnten nicht eingelesen werden: " + docExp.getMessage(), docExp);

            List<CEvent> cEventList = new ArrayList<>(hrefList.size());

            List<Node> responseList = xmlDocument.selectNodes("//d:response");
            for (Node responseNote : responseList) {
                CEvent cEvent = new CEvent();

                String href = responseNote.valueOf("d:href");
                String ics = href.substring(href.lastIndexOf("/") + 1);
                if (!ics.endsWith(".ics"))
                    logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalender abrufen: Keine iCalendar-URL erhalten");
                cEvent.setICS(ics);

                String status = responseNote.valueOf("d:status");
                if (getResponseCode(status) != HttpURLConnection.HTTP_NOT_FOUND) {
                    status = responseNote.valueOf("d:propstat/d:status");
                    if (getResponseCode(status) != HttpURLConnection.HTTP_OK)
                        logger.log(Level.WARNING, "DoctorID " + doctorID + ", Kalender  abrufen: Fehler " + getResponseCode(status) + " (" + getResponseMessage(getResponseCode(status)) + ")");
                    cEvent.setEtag(responseNote.valueOf("d:propstat/d:prop/d:getetag").replaceAll("\"", ""));
                    cEvent.setVEvent(new VEvent(responseNote.valueOf("d:propstat/d:prop/cal:calendar-data")));
                }
                cEvent.setStatus(String.valueOf(getResponseCode(status)));
                cEventList.add(cEvent);
            }
            return cEventList;
        } catch (IOException | DocumentException | InvalidXPathException e) {
            throw new TermedException("Kalender abrufen fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /**
     * CalDAV-Websevice legt einen Kalendereintrag in der TerMed-Datenbank ab.
     *
     * @param doctorID Die doctorID, für welche das Eintragen des Termins durchgeführt werden soll
     * @param vEvent   Das VEvent-Objekt, das in TerMed eingetragen werden soll
     * @throws TermedException Exception mit benutzerdefinierten Texten
     */
    public int putEvent(String doctorID, VEvent vEvent) throws TermedException {
        /*
         *  Einen String für den Request-Body vorbereiten
         */
        String requestBody = "";
        requestBody = requestBody.concat("BEGIN:VCALENDAR\r\n");
        requestBody = requestBody.concat("VERSION:2.0\r\n");
        requestBody = requestBody.concat("PRODID:-//Musterfirma Software//EVA " + this.evaVersion + "//EN\r\n");
        requestBody = requestBody.concat(vEvent.toVEvent());
        requestBody = requestBody.concat("END:VCALENDAR\r\n");
        /*
         *  CalDAV-Request an den Webserver von TerMed
         */
        Request request = new Request.Builder()
                .url(endpoint + "caldav.php/calendars/doctor_" + doctorID + "/default/" + vEvent.getUid() + ".ics")
                .method("PUT", RequestBody.create(requestBody, MEDIA_TYPE_TEXT_CALENDAR))
                .header("Authorization", Credentials.basic("doctor_" + doctorID, this.password))
                .header("Content-Type", "text/calendar; charset=utf-8")
                .build();

        boolean isLoggable = logger.isLoggable(Level.FINE);
        long before = (isLoggable ? System.currentTimeMillis() : 0);
        try (Response response = calDAVHttpClient.newCall(request).execute()) {
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }

            ResponseBody responseBody = response.body();
            if(responseBody != null && responseBody.contentLength() > 0) {
                try {
                    logger.log(Level.INFO, "DoctorID " + doctorID + ", Kalenderevent " + vEvent.getUid() + " hochladen fehlgeschlagen, " +
                            createSAXReader().read(responseBody.byteStream()).selectSingleNode("//d:error").valueOf("s:message"));
                } catch (DocumentException | InvalidXPathException ignored) {}
            }
            return response.code();
        } catch (IOException e) {
            throw new TermedException("Kalenderevent " + vEvent.getUid() + " hochladen fehlgeschlagen, " + e.getMessage(), e);
        }
    }

    /**
     * CalDAV-Websevice löscht einen Kalendereintrag in der TerMed-Datenbank.
     *
     * @param doctorID Die doctorID, für welche die Löschung des Termins durchgeführt werden soll
     * @param vEvent   Das VEvent-Objekt, das in TerMed gelöscht werden soll
     * @throws TermedException Exception mit benutzerdefinierten Texten
     */
    public int deleteEvent(String doctorID, VEvent vEvent) throws TermedException {
        if (vEvent.getStatus().equals("0"))
            return deleteEvent(doctorID, vEvent.getUid());

        /*
         *  Event mit STATUS=0 erneut hochladen und anschließend löschen
         */
        vEvent.setStatus("0");

        /*
         *  Einen String für den Request-Body vorbereiten
         */
        String requestBody = "";
        requestBody = requestBody.concat("BEGIN:VCALENDAR\r\n");
        requestBody = requestBody.concat("VERSION:2.0\r\n");
        requestBody = requestBody.concat("PRODID:-//Musterfirma Software//EVA " + this.evaVersion + "//EN\r\n");
        requestBody = requestBody.concat(vEvent.toVEvent());
        requestBody = requestBody.concat("END:VCALENDAR\r\n");

        /*
         *  CalDAV-Request an den Webserver von TerMed
         */
        Request request = new Request.Builder()
                .url(endpoint + "caldav.php/calendars/doctor_" + doctorID + "/default/" + vEvent.getUid() + ".ics")
                .method("PUT", RequestBody.create(requestBody, MEDIA_TYPE_TEXT_CALENDAR))
                .header("Authorization", Credentials.basic("doctor_" + doctorID, this.password))
                .header("Content-Type", "text/calendar; charset=utf-8")
                .build();

        boolean isLoggable = logger.isLoggable(Level.FINE);
        long before = (isLoggable ? System.currentTimeMillis() : 0);
        try (Response response = calDAVHttpClient.newCall(request).execute()) {
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }

            ResponseBody responseBody = response.body();
            if (responseBody != null && responseBody.contentLength() > 0) {
                try {
                    logger.log(Level.INFO, "DoctorID " + doctorID + ", Kalenderevent " + vEvent.getUid() + " hochladen fehlgeschlagen, " +
                            createSAXReader().read(responseBody.byteStream()).selectSingleNode("//d:error").valueOf("s:message"));
                } catch (DocumentException | InvalidXPathException ignored) {}
                return response.code();
            }

            // Objekt erfolgreich angelegt; jetzt gleich wieder löschen
            response.close();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TermedException("Kalenderevent " + vEvent.getUid() + " löschen unterbrochen", e);
            }
            return deleteEvent(doctorID, vEvent.getUid());
        } catch (IOException e) {
            throw new TermedException("Kalenderevent " + vEvent.getUid() + " hochladen fehlgeschlagen, " + e.getMessage(), e);
        }
    }

    /**
     * CalDAV-Websevice löscht einen Kalendereintrag (per UID) in der TerMed-Datenbank.
     *
     * @param doctorID Die doctorID, für welche die Löschung des Termins durchgeführt werden soll
     * @param eventUID Die UID des zu löschenden Termins
     * @throws TermedException Exception mit benutzerdefinierten Texten
     */
    public int deleteEvent(String doctorID, String eventUID) throws TermedException {
        /*
         *  Einen String für den Request-Body vorbereiten
         */
        String requestBody = "";

        /*
         *  CalDAV-Request an den Webserver von TerMed
         */
        Request request = new Request.Builder()
                .url(endpoint + "caldav.php/calendars/doctor_" + doctorID + "/default/" + eventUID + ".ics")
                .method("DELETE", RequestBody.create(requestBody, MEDIA_TYPE_TEXT_CALENDAR))
                .header("Authorization", Credentials.basic("doctor_" + doctorID, this.password))
                .build();

        boolean isLoggable = logger.isLoggable(Level.FINE);
        long before = (isLoggable ? System.currentTimeMillis() : 0);
        try (Response response = calDAVHttpClient.newCall(request).execute()) {
            if (isLoggable) {
                logger.log(Level.FINE, "Laufzeit (ms) " + (System.currentTimeMillis() - before) + " - " + request.method() + " " + request.url());
            }

            ResponseBody responseBody = response.body();
            if(responseBody != null && responseBody.contentLength() > 0) {
                try {
                    logger.log(Level.INFO, "DoctorID " + doctorID + ", Kalenderevent " + eventUID + " löschen fehlgeschlagen, " +
                            createSAXReader().read(responseBody.byteStream()).selectSingleNode("//d:error").valueOf("s:message"));
                } catch (DocumentException | InvalidXPathException ignored) {}
            }
            return response.code();
        } catch (IOException e) {
            throw new TermedException("Kalenderevent " + eventUID + " löschen fehlgeschlagen, " + e.getMessage(), e);
        }
    }

    /**
     * Erzeugt einen SAXReader, der keine externen Entitäten und DTDs nachlädt
     * @return Der SAXReader
     */
    private static SAXReader createSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ignored) {
            // Vom Parser nicht unterstützte Features werden übergangen
        }
        return reader;
    }

    /**
     * Aus einem Statusstring den Status-Code heraussuchen
     * @param statusString Der Statusstring, z.B. "HTTP/1.1 200 OK"
     * @return Der Statuscode, z.B. "200", oder 999, wenn keiner ermittelt werden kann
     */
    private static int getResponseCode(String statusString) {
        String[] statusParts = statusString.split(" ");
        if(statusParts.length > 1) {
            try {
                return Integer.parseInt(statusParts[1]);
            } catch (NumberFormatException ignored) {
                return 999;
            }
        } else {
            return 999;
        }
    }

    /**
     * Lesbare HTTP-(Fehler-)Statuscode-Texte
     * @param responseCode Der HTTP-Statuscode
     * @return Ein Text, der für den HTTP-Statuscode aussagekräftig ist
     */
    private static String getResponseMessage(int responseCode) {
        switch(responseCode) {
            case HttpURLConnection.HTTP_OK:
                return "Erfolgreich";
            case HttpURLConnection.HTTP_CREATED:
                return "Angelegt";
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return "Unauthorized";
            case HttpURLConnection.HTTP_FORBIDDEN:
                return "Fehlende Berechtigungen";
            case HttpURLConnection.HTTP_NOT_FOUND:
                return "Nicht gefunden";
            case HttpURLConnection.HTTP_BAD_METHOD:
                return "Methode nicht erlaubt";
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                return "Unsupported Media Type";
            case 420:
                return "Fehlende Parameter";
            default:
                String responseCodeStr = String.valueOf(responseCode);
                if(responseCodeStr.startsWith("4"))
                    return "Sonstiger Clientfehler";
                else if(responseCodeStr.startsWith("5"))
                    return "Unerwarteter Serverfehler";
                else
                    return "Unbekannt";
        }
    }
}
