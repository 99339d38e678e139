/*
 * Runs as a background plugin that moves appointment, doctor, message and SMS data between the EVA
 * MUMPS database and remote TerMed (CalDAV and REST) and Viomedi services. EVADirect calls
 * sendCommand, which keeps only lines addressed to this plugin and to this workplace number (EIO)
 * or "*" and queues the rest of the line. runInBackground, started after init on the same thread,
 * takes one queued entry at a time. It checks the UCI against the database's UCI list, builds the
 * shared HTTP client and the per-UCI service objects on first use, and dispatches on the command
 * word to a handler. Most handlers call the service, write the results into ^TMED or ^VIOMEDI
 * globals, and in a finally block store the HTTP status (999 when no response was obtained) with a
 * server timestamp, while errors go to both the Java logger and the database log routine through
 * eventLog.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.EVAClientWorkerPlugin;
import de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance.Detail;
import de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance.SmsBalance;
import de.dalredor.EVAClient.module.terminverwaltung.termed.smsbalance.Total;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.DoctorViomedi;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.RtcRoom;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.SpecViomedi;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.Viomedi;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;

import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * <p>
 * Synchronisation zwischen der EVA Datenbank und einem Termed-Server.
 * </p>
 * <p>
 * Befehle werden über EVADirect an den Worker gesendet und nacheinander aus einer Warteschlange abgearbeitet.
 * </p>
 */
public class TermedWorker implements EVAClientWorkerPlugin, EVADirectListener {
    /**
     * Serves as both the plugin ID and the plugin name, and sendCommand compares it
     * case-insensitively with the first token of each incoming command.
     */
    public static final String TERMED_WORKER_PLUGIN_ID = "TermedWorker";
    /**
     * Kept from init and used for the workplace number, the UCI lookup and listener registration.
     */
    private EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    /**
     * Supplied by the host in init; every status, error and eventLog message in this class is
     * written through it.
     */
    private Logger logger;
    /**
     * Filled by sendCommand on the EVADirect side and drained by runInBackground. The queue is
     * unbounded, so offer never blocks the caller.
     */
    private LinkedBlockingQueue<String> messageQueue;

    /**
     * @see de.dalredor.EVAClient.EVAClientPlugin#getID()
     */
    @Override
    public String getID() {
        return TERMED_WORKER_PLUGIN_ID;
    }

    /**
     * @see EVAClientPlugin#getPluginName()
     */
    @Override
    public String getPluginName() {
        return TERMED_WORKER_PLUGIN_ID;
    }

    /**
     * @see EVAClientPlugin#interrupt()
     */
    @Override
    public void interrupt() {
        // Only logs and flags the worker thread; the loop itself ends on its own once take() or
        // the loop condition sees the interrupt.
        logger.log(Level.FINE, getPluginName() + " wird heruntergefahren");
        // currentThread is the thread recorded in init. Interrupting it makes a waiting take()
        // throw InterruptedException, and the do-while condition then ends the loop.
        currentThread.interrupt();
    }

    /**
     * @see EVAClientPlugin#waitUntilStopped(long)
     */
    @Override
    public boolean waitUntilStopped(long maxWait) {
        // Polls isStopped every 100 ms until it turns true or maxWait milliseconds have passed.
        // For example, maxWait 1000 gives about ten sleeps before giving up, and the method then
        // returns false if the worker has not finished.
        long startTime = System.currentTimeMillis();
        while(!isStopped) {
            if(System.currentTimeMillis() - startTime < maxWait) {
                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {
                    // An interrupt of the waiting thread is passed on as a shutdown request to the
                    // worker thread, and polling continues until the deadline.
                    interrupt();
                }
            }
            else {
                break;
            }
        }
        // Reports the final state either way; the returned value is the same isStopped flag that
        // runInBackground sets as its very last step.
        logger.log(Level.INFO, getPluginName() + " wurde " + (isStopped ? "" : "nicht ") + "herunter gefahren");
        return isStopped;
    }

    @Override
    public void showMessage(String message) {
        // nichts zu tun
    }

    @Override
    public void informAboutShutdown() {
        // nichts zu tun
    }

    /**
     * sendCommand on EVADirectListener
     * 
     * @param command
     * @see de.dalredor.EVAJavaCouplingInterface.EVADirectListener#sendCommand(java.lang.String)
     */
    @Override
    public void sendCommand(String command) {
        // <PLUGIN_ID> <EIO|*> <UCI> <BEFEHL> [PARAMETER...] - alles ab der UCI wird in die Warteschlange gestellt
        String[] parts = command.split(" ");
        // Accepts only lines with at least three tokens whose first token is this plugin's ID and
        // whose second is this client's EIO or "*". For example, with EIO 3, "TermedWorker 3 UCI1
        // SYNC_IN 17" is accepted and "UCI1 SYNC_IN 17" is queued.
        if(parts.length > 2 && getID().toUpperCase().equals(parts[0].toUpperCase())
           && (Integer.toString(evaClient.getEIO()).equals(parts[1]) || "*".equals(parts[1]))) {
            // Rebuilds the command from the third token onward, joining the tokens with single
            // spaces.
            command = "";
            for(int i = 2; i < parts.length; i++) {
                command += parts[i] + " ";
            }
            // trim drops the trailing space that the loop appends after the last token.
            messageQueue.offer(command.trim());
        }
    }

    @Override
    public boolean runOnlyOneInstance() {
        return true;
    }

    /**
     * Starts as true, so waitUntilStopped returns at once if the loop never started. It is set
     * false when the loop begins and true only after the listener has been unregistered. It is
     * volatile because another thread reads it.
     */
    private volatile boolean isStopped = true;
    /**
     * Per-UCI service objects are created on first use by getCalDAV, getRest and getViomedi and
     * kept for the worker's lifetime. These maps are only touched from the worker loop.
     */
    private Map<String, CalDAV> calDAVUciMap;
    private Map<String, Rest> restUciMap;
    private Map<String, Viomedi> viomediUciMap;
    /**
     * Filled from the database on the first command that finds a connection and then reused. Each
     * command's first token must be one of these UCIs.
     */
    private List<String> uciList;
    /**
     * The workplace number as text. It is used as a subscript under ^TMED("doctor",id,"in") and as
     * part of the log source "TermedWorker@eio", and init replaces the "0" default.
     */
    private String eio = "0";
    /**
     * Built once on the first command and handed to every CalDAV, Rest and Viomedi instance, so
     * all of them share its TLS setup and timeouts.
     */
    private OkHttpClient okHttpClient;
    /**
     * volatile so that interrupt(), called from another thread, sees the thread stored by init.
     */
    private volatile Thread currentThread;

    /**
     * <p>
     * Initialisierung des TermedWorkers.
     * </p>
     * 
     * @param evaClient the client to get the EVAConnector
     * @param connector a {@link de.dalredor.EVAJavaCouplingInterface.EVAConnector} object.
     * @param logger the logger to log information to
     * @param parameters the current parameters
     * @throws java.lang.Exception if an error occurs
     */
    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
        this.evaClient = evaClient;
        this.logger = logger;
        // The connector is taken from evaClient rather than from the connector argument.
        this.evaConnector = evaClient.getEVAConnector();
        // Fresh queue and maps on each init, so nothing from an earlier run is kept.
        this.messageQueue = new LinkedBlockingQueue<>();
        this.calDAVUciMap = new HashMap<>();
        this.restUciMap = new HashMap<>();
        this.viomediUciMap = new HashMap<>();
        this.eio = String.valueOf(evaClient.getEIO());
        // Records the calling thread as the worker thread. interrupt() targets this thread, so
        // runInBackground has to run on the same thread that called init.
        currentThread = Thread.currentThread();
    }

    /**
     * <p>
     * getOkHttpClient
     * </p>
     *
     * @param logger the logger to log information to
     * @return a instance of a OkHttpClient or null if verification failed
     */
    public static OkHttpClient getOkHttpClient(Logger logger) {
        // Loads a PKIX trust manager from the PKCS12 store "cacerts.p12" through SSLHelper. If
        // that fails, no client is built, and runInBackground drops the current command and
        // retries on the next one.
        final X509TrustManager x509TrustManager = SSLHelper.getX509TrustManager("cacerts.p12", "123456".toCharArray(), "PKIX", logger);
        if(x509TrustManager == null) {
            return null;
        }

        // The SSL context gets null as its first argument and the loaded trust manager; a null
        // result again means no client.
        final SSLContext sslContext = SSLHelper.getSSLContext(null, x509TrustManager, logger);

        if(sslContext == null) {
            return null;
        }

        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        if (sslSocketFactory == null) {
            return null;
        }

        // The trust manager is passed with the socket factory so OkHttp checks server certificates
        // against the same store. Timeouts are 10 s to connect, 40 s to read and 10 s to write.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, x509TrustManager)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void runInBackground() throws Exception {
        logger.log(Level.INFO, getPluginName() + " wurde gestartet");
        // Cleared before registration so that waitUntilStopped, from this point on, waits for the
        // loop to finish.
        isStopped = false;
        // Commands only arrive through sendCommand after this registration, so anything sent
        // before the loop starts is not queued.
        evaClient.registerEVADirectListener(this);
        do {
            try {
                // Blocks until a command is available. An interrupt while waiting ends up in the
                // InterruptedException handler below.
                String message = messageQueue.take();
                if(message != null) {
                    logger.log(Level.FINE, getPluginName() + " Befehl empfangen: " + message);
                    // Without a database connection the command is only logged and dropped; it is
                    // not put back on the queue.
                    if(evaConnector != null && evaConnector.getEVADirect() != null) {
                        if(uciList == null) {
                            uciList = evaConnector.getUciList(evaClient.getUCI());
                            if(uciList == null) {
                                // continue skips this command and goes to the loop condition. The
                                // UCI list is requested again with the next command.
                                continue;
                            }
                        }
                        if(okHttpClient == null) {
                            okHttpClient = getOkHttpClient(logger);
                            if(okHttpClient == null) {
                                // Same for the HTTP client: the command is dropped, and the client
                                // build is tried again with the next command.
                                continue;
                            }
                        }
                        // Queued entries have the form "<UCI> <COMMAND> [PARAMETER...]".
                        // Parameters that hold several values separate them with "^".
                        String[] params = message.split(" ");
                        if(params.length < 2) {
                            // Thrown TermedExceptions are caught at the end of the loop body and
                            // only logged, so one bad command does not stop the worker.
                            throw new TermedException("Fehlerhafter Befehl empfangen: " + message);
                        }
                        String tmUCI = params[0];
                        if(!uciList.contains(tmUCI)) {
                            throw new TermedException("Fehlerhafter Befehl empfangen, Parameter UCI falsch: " + message);
                        }
                        String command = params[1];
                        // Only refreshes service objects that already exist for this UCI. Rest and
                        // Viomedi also drop their access token so the next call authenticates
                        // again.
                        if("RELOAD_CREDENTIALS".equals(command)) {
                            if(calDAVUciMap.get(tmUCI) != null) {
                                calDAVUciMap.get(tmUCI).setCredentials();
                            }
                            if(restUciMap.get(tmUCI) != null) {
                                restUciMap.get(tmUCI).setCredentials();
                                restUciMap.get(tmUCI).resetAccessToken();
                            }
                            if(viomediUciMap.get(tmUCI) != null) {
                                viomediUciMap.get(tmUCI).setCredentials();
                                viomediUciMap.get(tmUCI).resetAccessToken();
                            }
                        }
                        else if(command.startsWith("SYNC_")) {
                            // Both SYNC commands need a doctor ID as the third token.
                            if(params.length < 3) {
                                throw new TermedException("Fehlerhafter SYNC-Befehl empfangen: " + message);
                            }
                            String doctorID = params[2];
                            if(command.equals("SYNC_IN")) {
                                // SYNC_IN pulls calendar changes for one doctor from CalDAV into
                                // the database.
                                syncIn(tmUCI, getCalDAV(tmUCI), doctorID);
                            }
                            else if(command.equals("SYNC_OUT")) {
                                if(params.length < 4) {
                                    throw new TermedException("Fehlerhafter SYNC_OUT-Befehl empfangen: " + message);
                                }
                                // The fourth token lists "method:UID" pairs separated by "^", for
                                // example "PUT:a1^DELETE:b2". Malformed pairs are logged and
                                // skipped without stopping the rest.
                                String[] commmandParams = params[3].split("\\^");
                                List<VEvent> createVEventList = new LinkedList<>();
                                for(String commandParam : commmandParams) {
                                    String[] paramsParts = commandParam.split(":");
                                    if(paramsParts.length < 2) {
                                        logger.log(Level.WARNING, "Fehlerhafter SYNC_OUT-Befehl empfangen: " + commandParam);
                                        continue;
                                    }
                                    String method = paramsParts[0];
                                    String eventUID = paramsParts[1];
                                    if(method.isEmpty() || eventUID.isEmpty()) {
                                        logger.log(Level.WARNING, "Fehlerhafter SYNC_OUT-Befehl empfangen: " + commandParam);
                                        continue;
                                    }
                                    // Reads the event's globals at depth 2 below ^TMED("UID",uid).
                                    // The UID comparison below skips pairs whose event could not
                                    // be built with the same UID.
                                    Globals globals = evaConnector.getGlobals(tmUCI, "TMED", 2, new String[]{"UID", eventUID});
                                    VEvent vEvent = new VEvent().fromGlobals(globals);
                                    if(!eventUID.equals(vEvent.getUid())) {
                                        logger.log(Level.WARNING, "Fehlerhafter SYNC_OUT-Befehl empfangen: " + commandParam);
                                        continue;
                                    }
                                    // A PUT of an event whose status is "0" is collected for one
                                    // batch create over REST. Every other PUT, and every DELETE,
                                    // goes singly through CalDAV, and a failure there is logged so
                                    // the remaining pairs are still handled.
                                    if("PUT".equals(method) && "0".equals(vEvent.getStatus())) {
                                        createVEventList.add(vEvent);
                                    }
                                    else {
                                        try {
                                            syncOut(tmUCI, getCalDAV(tmUCI), doctorID, method, vEvent);
                                        }
                                        catch(TermedException e) {
                                            logger.log(Level.INFO, getPluginName() + ": " + e.getMessage(), e);
                                        }
                                    }
                                }
                                if(!createVEventList.isEmpty()) {
                                    // The batch is sent once, after all pairs are processed, and
                                    // only if at least one event qualified.
                                    multiSyncOut(tmUCI, getRest(tmUCI), doctorID, createVEventList);
                                }
                            }
                            else {
                                throw new TermedException("Unbekannten SYNC-Befehl empfangen: " + command);
                            }
                        }
                        else if(command.startsWith("MSG_")) {
                            if(params.length < 3) {
                                throw new TermedException("Fehlerhafter MSG-Befehl empfangen: " + message);
                            }
                            if(command.equals("MSG_SEND")) {
                                // The third token holds the message numbers separated by "^"; they
                                // are sent together in one call.
                                sendMessages(tmUCI, getRest(tmUCI), params[2].split("\\^"));
                            }
                            else if(command.equals("MSG_STAT")) {
                                // Each message ID is queried on its own, so a failure for one ID
                                // is logged and the others still get their status.
                                String[] messageIDs = params[2].split("\\^");
                                for(String messageID : messageIDs) {
                                    try {
                                        getMessageStatus(tmUCI, getRest(tmUCI), messageID);
                                    }
                                    catch(TermedException e) {
                                        logger.log(Level.INFO, getPluginName() + ": " + e.getMessage(), e);
                                    }
                                }
                            }
                            else {
                                throw new TermedException("Unbekannten MSG-Befehl empfangen: " + command);
                            }
                        }
                        else if(command.startsWith("GET_")) {
                            if(command.equals("GET_DOCTORS")) {
                                getDoctors(tmUCI, getRest(tmUCI));
                            }
                            else if(command.equals("GET_SMSBALANCE")) {
                                getSmsBalance(tmUCI, getRest(tmUCI));
                            }
                            else if(command.equals("GET_REASONS")) {
                                getReasons(tmUCI, getRest(tmUCI));
                            }
                            else {
                                throw new TermedException("Unbekannten GET-Befehl empfangen: " + command);
                            }
                        }
                        else if(command.startsWith("VIOMEDI_")) {
                            if(command.equals("VIOMEDI_GET_DOCTORS")) {
                                getDoctors(tmUCI, getViomedi(tmUCI));
                            }
                            else if(command.equals("VIOMEDI_CHECK_WAITING_PATIENTS")) {
                                // The numeric workplace is passed on and ends up as an argument of
                                // the database call that moves a patient to the waiting room.
                                checkWaitingPatients(tmUCI, getViomedi(tmUCI), evaClient.getEIO());
                            }
                            else {
                                throw new TermedException("Unbekannten GET-Befehl empfangen: " + command);
                            }
                        }
                    }
                    else {
                        logger.log(Level.INFO, getPluginName() + " Keine Verbindung zur EVA-Datenbank, das Kommando " + message + " wird nicht ausgeführt");
                    }
                }
            }
            catch(TermedException e) {
                logger.log(Level.INFO, getPluginName() + ": " + e.getMessage(), e);
            }
            catch(InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag. Calling
                // interrupt() sets it again on currentThread so that the loop condition ends the
                // loop.
                interrupt();
            }
        } while(!currentThread.isInterrupted());
        // The listener is removed before isStopped is set, so waitUntilStopped reports true only
        // once no new commands can be queued.
        evaClient.unregisterEVADirectListener(this);
        isStopped = true;
    }

    /**
     * Returns the cached Rest instance for the UCI or creates one with the shared HTTP client. A
     * failed creation is written to the database log as INIT and rethrown. Nothing is cached then,
     * so the next command tries again.
     */
    private Rest getRest(String uci) throws TermedException {
        Rest rest = restUciMap.get(uci);
        if(rest == null) {
            try {
                logger.log(Level.FINE, getPluginName() + ": Die TerMed-REST-Schnittstelle für " + uci + " wird instanziiert");
                rest = new Rest(evaConnector, logger, uci, okHttpClient);
                restUciMap.put(uci, rest);
            }
            catch(TermedException e) {
                eventLog(uci, Level.WARNING, "INIT", "", "Fehler " + e.getMessage());
                throw new TermedException(e);
            }
        }
        return rest;
    }

    /**
     * Same lazy pattern for the CalDAV client of a UCI; failures are logged as INIT and not
     * cached.
     */
    private CalDAV getCalDAV(String uci) throws TermedException {
        CalDAV calDAV = calDAVUciMap.get(uci);
        if(calDAV == null) {
            try {
                logger.log(Level.FINE, getPluginName() + ": Die TerMed-CalDAV-Schnittstelle für " + uci + " wird instanziiert");
                calDAV = new CalDAV(evaConnector, logger, uci, okHttpClient);
                calDAVUciMap.put(uci, calDAV);
            }
            catch(TermedException e) {
                eventLog(uci, Level.WARNING, "INIT", "", "Fehler " + e.getMessage());
                throw new TermedException(e);
            }
        }
        return calDAV;
    }

    /**
     * Same lazy pattern for the Viomedi client of a UCI.
     */
    private Viomedi getViomedi(String uci) throws TermedException {
        Viomedi viomedi = viomediUciMap.get(uci);
        if(viomedi == null) {
            try {
                logger.log(Level.FINE, getPluginName() + ": Die Viomedi-REST-Schnittstelle für " + uci + " wird instanziiert");
                viomedi = new Viomedi(evaConnector, logger, uci, okHttpClient);
                viomediUciMap.put(uci, viomedi);
            }
            catch(TermedException e) {
                eventLog(uci, Level.WARNING, "INIT", "", "Fehler " + e.getMessage());
                throw new TermedException(e);
            }
        }
        return viomedi;
    }

    /**
     * Fetches SMS usage and writes the totals for the current server month and the per-month,
     * per-doctor sent counts below ^TMED("smsbalance","month"). The finally block then stores the
     * HTTP status and the time of the attempt.
     */
    private void getSmsBalance(String tmUCI, Rest rest) throws TermedException {
        try {
            // 999 is the status recorded when the service call threw before returning a code.
            int response = 999;
            try {
                SmsBalance smsBalance = new SmsBalance(null, null);
                // The call fills the SmsBalance object and returns the HTTP status. The data is
                // only used when that status is 200.
                response = rest.getSmsBalance(smsBalance);
                if(response == HttpURLConnection.HTTP_OK) {
                    Total total = smsBalance.getTotal();
                    if(total == null) {
                        throw new TermedException("Die Informationen über die SMS Nutzung konnten nicht bezogen werden");
                    }
                    Date timestamp = evaConnector.getServerTime();
                    // The month key comes from the database server's clock, not the local one,
                    // with the "yyyy-MM" pattern: a four-digit year, a hyphen and a two-digit
                    // month.
                    String yyyyMM = new SimpleDateFormat("yyyy-MM").format(timestamp);
                    // addGlobal appends its subscripts below this root, so the next line writes
                    // ^TMED("smsbalance","month",<yyyy-MM>,"billable_sms").
                    Globals globals = new Globals("TMED", new String[]{"smsbalance", "month"});
                    // Missing totals are stored as empty strings so every field node exists.
                    globals.addGlobal(new String[]{yyyyMM, "billable_sms"}).setValue(total.getBillableSms() == null ? "" : total.getBillableSms());
                    globals.addGlobal(new String[]{yyyyMM, "delivered_sms"}).setValue(total.getDeliveredSms() == null ? "" : total.getDeliveredSms());
                    globals.addGlobal(new String[]{yyyyMM, "monthly_limit"}).setValue(total.getMonthlyLimit() == null ? "" : total.getMonthlyLimit());
                    globals.addGlobal(new String[]{yyyyMM, "sent_sms"}).setValue(total.getSentSms() == null ? "" : total.getSentSms());
                    Map<String, ArrayList<Detail>> details = smsBalance.getDetails();
                    if(details != null) {
                        for(Map.Entry<String, ArrayList<Detail>> entry : details.entrySet()) {
                            String jjjjMM = entry.getKey();
                            if(jjjjMM != null && !jjjjMM.isEmpty()) {
                                // Each detail month gets its own node holding the fetch time in
                                // milliseconds; empty or null month keys and doctor IDs are
                                // skipped.
                                globals.addGlobal(new String[]{jjjjMM}).setValue(String.valueOf(timestamp.getTime()));
                                ArrayList<Detail> detailList = entry.getValue();
                                if(detailList != null) {
                                    for(Detail detail : detailList) {
                                        String doctorID = detail.getId();
                                        if(doctorID != null && !doctorID.isEmpty()) {
                                            globals
                                                .addGlobal(new String[]{jjjjMM, "doctor", doctorID, "sent_sms"})
                                                .setValue(detail.getSentSms() == null ? "" : detail.getSentSms());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // All collected nodes are written in a single setGlobals call.
                    evaConnector.setGlobals(tmUCI, globals);
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "INFO", "", "Fehler " + e.getMessage());
            }
            finally {
                // Runs whether or not the call succeeded. It stores the status, 999 if none was
                // received, and the server time of the attempt, and a database failure here
                // becomes the TermedException below.
                String cmd = "s ^TMED(\"smsbalance\",\"status\")=\"" + response + "\",^TMED(\"smsbalance\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf die EVA-Datenbank", e);
        }
    }

    /**
     * Loads the doctor list from TerMed REST into ^TMED("doctor",id,"data"), stamps each entry
     * with this run's time, and then removes entries whose stamp is more than two hours old.
     */
    private void getDoctors(String tmUCI, Rest rest) throws TermedException {
        try {
            int response = 999;
            try {
                List<Doctor> doctors = new ArrayList<>();
                response = rest.getDoctors(doctors);
                if(response == HttpURLConnection.HTTP_OK) {
                    String timestamp = String.valueOf(evaConnector.getServerTime().getTime());
                    for(Doctor doctor : doctors) {
                        String doctorID = doctor.getId();
                        if(doctorID != null && !doctorID.isEmpty()) {
                            Globals globals = new Globals("TMED", new String[]{"doctor", doctorID});
                            // The "data" node holds this run's timestamp; the cleanup command
                            // below compares it to decide which doctors to remove.
                            globals.addGlobal(new String[]{"data"}).setValue(timestamp);
                            String description = doctor.getDescription();
                            if(description == null) {
                                description = "";
                            }
                            globals
                                .addGlobal(new String[]{"data", "description"})
                                .setValue(description.substring(0, Math.min(description.length(), 255)));
                            globals.addGlobal(new String[]{"data", "first_name"}).setValue(doctor.getFirstName() == null ? "" : doctor.getFirstName());
                            globals.addGlobal(new String[]{"data", "gender"}).setValue(doctor.getGender() == null ? "" : doctor.getGender());
                            globals.addGlobal(new String[]{"data", "last_name"}).setValue(doctor.getLastName() == null ? "" : doctor.getLastName());
                            globals.addGlobal(new String[]{"data", "tel"}).setValue(doctor.getTel() == null ? "" : doctor.getTel());
                            globals.addGlobal(new String[]{"data", "title"}).setValue(doctor.getTitle() == null ? "" : doctor.getTitle());
                            Spec[] specs = doctor.getSpecs();
                            if(specs != null) {
                                for(Spec spec : specs) {
                                    String id = spec.getId();
                                    if(id != null && !id.isEmpty()) {
                                        String name = spec.getName();
                                        if(name == null) {
                                            name = "";
                                        }
                                        globals
                                            .addGlobal(new String[]{"data", "specs", id})
                                            .setValue(name.substring(0, Math.min(name.length(), 255)));
                                    }
                                }
                            }
                            // Each doctor is written in its own setGlobals call, so the doctors
                            // stored before a failure stay in the database.
                            evaConnector.setGlobals(tmUCI, globals);
                        }
                    }
                    // The MUMPS loop walks every doctor subscript and kills the "data" subtree
                    // when its stamp is numeric and older than this run minus 7200000 ms. For
                    // example, with ts1 = 10000000, stamps below 2800000 are removed. Doctors just
                    // written carry ts1 and stay.
                    String cmd = "n ts1,ts2,id s ts1=" + timestamp
                                 + ",id=\"\" f  s id=$o(^TMED(\"doctor\",id)) q:id=\"\"  s ts2=$g(^TMED(\"doctor\",id,\"data\")) i ts2?1.n,ts2<(ts1-7200000) k ^TMED(\"doctor\",id,\"data\")";
                    evaConnector.executeCommand(tmUCI, cmd);
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "INFO", "", "Fehler " + e.getMessage());
            }
            finally {
                // Records the outcome of this run under ^TMED("getDoctors") in the same way as the
                // other handlers.
                String cmd = "s ^TMED(\"getDoctors\",\"status\")=\"" + response + "\",^TMED(\"getDoctors\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf die EVA-Datenbank", e);
        }
    }

    /**
     * Viomedi counterpart of getDoctors. It writes to ^VIOMEDI instead of ^TMED, stores no
     * description or phone number, and uses the same two-hour cleanup.
     */
    private void getDoctors(String tmUCI, Viomedi viomedi) throws TermedException {
        try {
            int response = 999;
            try {
                List<DoctorViomedi> doctors = new ArrayList<>();
                response = viomedi.getDoctors(doctors);
                if(response == HttpURLConnection.HTTP_OK) {
                    String timestamp = String.valueOf(evaConnector.getServerTime().getTime());
                    for(DoctorViomedi doctor : doctors) {
                        String doctorID = doctor.getId();
                        if(doctorID != null && !doctorID.isEmpty()) {
                            Globals globals = new Globals("VIOMEDI", new String[]{"doctor", doctorID});
                            globals.addGlobal(new String[]{"data"}).setValue(timestamp);
                            globals.addGlobal(new String[]{"data", "first_name"}).setValue(doctor.getFirstName() == null ? "" : doctor.getFirstName());
                            globals.addGlobal(new String[]{"data", "gender"}).setValue(doctor.getGender() == null ? "" : doctor.getGender());
                            globals.addGlobal(new String[]{"data", "last_name"}).setValue(doctor.getLastName() == null ? "" : doctor.getLastName());
                            globals.addGlobal(new String[]{"data", "title"}).setValue(doctor.getTitle() == null ? "" : doctor.getTitle());
                            SpecViomedi[] specs = doctor.getSpecs();
                            if(specs != null) {
                                for(SpecViomedi spec : specs) {
                                    String id = spec.getId();
                                    if(id != null && !id.isEmpty()) {
                                        String name = spec.getName();
                                        if(name == null) {
                                            name = "";
                                        }
                                        globals
                                                .addGlobal(new String[]{"data", "specs", id})
                                                .setValue(name.substring(0, Math.min(name.length(), 255)));
                                    }
                                }
                            }
                            evaConnector.setGlobals(tmUCI, globals);
                        }
                    }
                    // Same cleanup as for TerMed, applied to ^VIOMEDI("doctor").
                    String cmd = "n ts1,ts2,id s ts1=" + timestamp
                            + ",id=\"\" f  s id=$o(^VIOMEDI(\"doctor\",id)) q:id=\"\"  s ts2=$g(^VIOMEDI(\"doctor\",id,\"data\")) i ts2?1.n,ts2<(ts1-7200000) k ^VIOMEDI(\"doctor\",id,\"data\")";
                    evaConnector.executeCommand(tmUCI, cmd);
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "INFO", "", "Fehler " + e.getMessage());
            }
            finally {
                String cmd = "s ^VIOMEDI(\"getDoctors\",\"status\")=\"" + response + "\",^VIOMEDI(\"getDoctors\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf die EVA-Datenbank", e);
        }
    }

    /**
     * Asks the database for the meetings that are waiting, asks Viomedi which of their rooms have
     * participants, and moves each matching patient to the waiting room through a database routine
     * call. The result status is stored under ^VIOMEDI("checkWaitingPatients").
     */
    private void checkWaitingPatients(String tmUCI, Viomedi viomedi, int workplace) throws TermedException {
        try {
            int response = 999;
            try {
                String command = "W $$getViomediPatientList^TMUTIL5()";
                // The database function returns the subscript of a temporary ^K200 node that holds
                // the meeting list; an empty answer is treated as an error.
                String globalID = evaConnector.executeCommand(tmUCI, command).trim();
                if(globalID.isEmpty()) {
                    throw new TermedException("Fehler beim Holen der wartenden Viomedi-Patienten");
                }
                Globals globals = evaConnector.getGlobals(tmUCI, "K200", 1, new String[]{ globalID });
                // The temporary node is deleted right after it is read, so each list is used once.
                evaConnector.killGlobal(tmUCI, "^K200", new String[]{ globalID });
                List<String> viomediIDs = new ArrayList<>();
                HashMap<String, String> meetings = new HashMap<>();
                // Each first-level subscript is used as a room ID. Its node value is both added to
                // the list sent to Viomedi and kept in meetings under that subscript. Entries with
                // blank subscripts or missing values are skipped.
                TreeMap<String, GlobalMap> map = globals.getGlobalMap().getGlobalMap();
                for(Map.Entry<String, GlobalMap> entry : map.entrySet()) {
                    String viomediID = entry.getKey();
                    GlobalMap value = entry.getValue();
                    if(viomediID != null && !viomediID.trim().isEmpty() && value != null && value.getValue() != null && value.getValue().getValue() != null) {
                        viomediIDs.add(value.getValue().getValue());
                        meetings.put(viomediID, value.getValue().getValue());
                    }
                }
                if(viomediIDs.isEmpty()) {
                    // 201 is stored as the status when nothing is waiting. The return still runs
                    // the finally block, which writes that status.
                    response = 201;
                    eventLog(tmUCI, Level.FINE, "VIOMEDI_CHECK_WAITING_PATIENTS", "", "Keine wartenden Patienten");
                    return;
                }
                List<RtcRoom> patients = new ArrayList<>();
                // The Viomedi call fills patients with the room data for the listed values and
                // returns the HTTP status.
                response = viomedi.getWaitingPatients(patients, viomediIDs);
                if(response == HttpURLConnection.HTTP_OK) {
                    for(RtcRoom patient : patients) {
                        String rtcRoomClientCount = patient.getClientCount();
                        String rtcRoomToken = patient.getRoomToken();
                        String rtcRoomID = patient.getId();
                        int countOfParticipants = 0;
                        // A missing client count counts as zero participants, and the room is then
                        // skipped.
                        if(rtcRoomClientCount != null) {
                            countOfParticipants = Integer.parseInt(rtcRoomClientCount);
                        }
                        // Acts only on rooms with at least one participant, a token, an ID, and an
                        // ID that matches a subscript from the database list.
                        if(countOfParticipants != 0 && !rtcRoomToken.isEmpty() && !rtcRoomID.isEmpty() && meetings.containsKey(rtcRoomID)) {
                            // The stored record must have exactly six ";"-separated fields. Fields
                            // 1 to 5 are passed, quote-escaped, to setParams^TMGUI33 with the
                            // workplace, and field 0 is not used. For example, "a;b;c;d;e;f"
                            // passes b through f.
                            String[] record = meetings.get(rtcRoomID).split(";");
                            if(record.length != 6) {
                                continue;
                            }
                            command = "N params D setParams^TMGUI33(\"" + escapeMumps(record[1]) + "\",\"" + escapeMumps(record[2]) + "\",\"" + escapeMumps(record[3]) + "\",\"" + escapeMumps(record[4]) + "\",\"" + escapeMumps(record[5]) + "\",\"" + workplace + "\",.params),setToWaitingRoom^TMGUI33(.params)";
                            evaConnector.executeCommand(tmUCI, command);
                        }
                    }
                }
            }
            catch (TermedException e) {
                eventLog(tmUCI, Level.WARNING, "INFO", "", "Fehler " + e.getMessage());
            }
            finally {
                String cmd = "s ^VIOMEDI(\"checkWaitingPatients\",\"status\")=\"" + response + "\",^VIOMEDI(\"checkWaitingPatients\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf die EVA-Datenbank", e);
        }
    }

    /**
     * Lists the doctor subscripts under ^TMED("doctor"), then fetches and stores the reasons of
     * each doctor under ^TMED("reason",id). Because response is overwritten on each call, the
     * stored status is that of the last doctor handled.
     */
    private void getReasons(String tmUCI, Rest rest) throws TermedException {
        try {
            int response = 999;
            try {
                for(String doctorID : evaConnector.getGlobals(tmUCI, "TMED", 2, new String[]{"doctor"}).getGlobalMap().getGlobalMap().keySet()) {
                    List<Reason> reasons = new ArrayList<>();
                    response = rest.getReasons(doctorID, reasons);
                    if(response == HttpURLConnection.HTTP_OK) {
                        String timestamp = String.valueOf(evaConnector.getServerTime().getTime());
                        Globals globals = new Globals("TMED", new String[]{"reason"});
                        for(Reason reason : reasons) {
                            String reasonID = reason.getId();
                            if(reasonID != null && !reasonID.isEmpty()) {
                                globals.addGlobal(new String[]{reasonID}).setValue(timestamp);
                                String description = reason.getDescription();
                                if(description == null) {
                                    description = "";
                                }
                                // Line breaks become spaces before trimming and truncating to 255
                                // characters, so the stored description is a single line.
                                description = description.replace("\n", " ").trim();
                                globals.addGlobal(new String[]{reasonID, "description"}).setValue(description.substring(0, Math.min(description.length(), 255)));
                                globals.addGlobal(new String[]{reasonID, "doctor"}).setValue(reason.getDoctor() == null ? "" : reason.getDoctor());
                                globals.addGlobal(new String[]{reasonID, "reason"}).setValue(reason.getReason() == null ? "" : reason.getReason());
                                globals.addGlobal(new String[]{reasonID, "step"}).setValue(reason.getStep() == null ? "" : reason.getStep());
                            }
                        }
                        // Written once per doctor, after all of that doctor's reasons are
                        // collected.
                        evaConnector.setGlobals(tmUCI, globals);
                    }
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "INFO", "", "Fehler " + e.getMessage());
            }
            finally {
                String cmd = "s ^TMED(\"getReasons\",\"status\")=\"" + response + "\",^TMED(\"getReasons\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf die EVA-Datenbank", e);
        }
    }

    /**
     * Reads each numbered message from ^TMED("messages","out",n) and sends the whole batch in one
     * call. On success each send status is written back, and on failure every number gets the
     * error status.
     */
    private void sendMessages(String tmUCI, Rest rest, String[] messageNumbers) throws TermedException {
        try {
            int response = 999;
            List<Message> messages = new ArrayList<>(messageNumbers.length);
            for(String messageNumber : messageNumbers) {
                Globals globals = evaConnector.getGlobals(tmUCI, "TMED", 3, new String[]{"messages", "out", messageNumber});
                // messages is filled in the same order as messageNumbers, which lets the result
                // loop below pair them by index.
                messages.add(new Message().fromGlobals(globals));
            }
            try {
                response = rest.sendMessages(messages);
                if(response == HttpURLConnection.HTTP_OK) {
                    String timestamp = String.valueOf(evaConnector.getServerTime().getTime());
                    int index = 0;
                    for(String messageNumber : messageNumbers) {
                        // index walks messages in step with messageNumbers, so each number gets
                        // the Message read from its own globals.
                        Message message = messages.get(index++);
                        // The base command stores the HTTP status and timestamp for the message.
                        // When a send status is present, its id, text and status are appended as
                        // further nodes in the same SET.
                        String cmd = "s ^TMED(\"messages\",\"out\",\"" + escapeMumps(messageNumber) + "\",\"status\")=\"" + response + "\",^TMED(\"messages\",\"out\",\"" + escapeMumps(messageNumber) + "\")=\"" + timestamp + "\"";
                        if(message == null) {
                            eventLog(tmUCI, Level.WARNING, "MESSAGE_SEND", "", "Fehler Nachricht undefiniert");
                        }
                        else {
                            SendMessageStatus sendMessageStatus = message.getSendMessageStatus();
                            if(sendMessageStatus == null) {
                                eventLog(tmUCI, Level.WARNING, "MESSAGE_SEND", "", "Fehler Sendestatus undefiniert");
                            }
                            else {
                                // Every value is passed through escapeMumps because it is placed
                                // inside a MUMPS string literal.
                                cmd += ",^TMED(\"messages\",\"out\",\"" + escapeMumps(messageNumber) + "\",\"message\",\"status\",\"id\")=\""
                                       + escapeMumps(sendMessageStatus.getId()) + "\",^TMED(\"messages\",\"out\",\"" + escapeMumps(messageNumber) + "\",\"message\",\"status\",\"message\")=\""
                                       + escapeMumps(sendMessageStatus.getMessage()) + "\",^TMED(\"messages\",\"out\",\"" + escapeMumps(messageNumber) + "\",\"message\",\"status\")=\""
                                       + escapeMumps(sendMessageStatus.getStatus()) + "\"";
                            }
                        }
                        evaConnector.executeCommand(tmUCI, cmd);
                    }
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "MESSAGE_SEND", "", "Fehler " + e.getMessage());
            }
            finally {
                // Only for a non-200 result; on success the loop above has already written each
                // message's status. A thrown TermedException leaves response at 999, which is then
                // stored for every number.
                if(response != HttpURLConnection.HTTP_OK) {
                    for(String messageNumber : messageNumbers) {
                        String cmd = "s ^TMED(\"messages\",\"out\",\"" + escapeMumps(messageNumber) + "\",\"status\")=\"" + response + "\",^TMED(\"messages\",\"out\",\""
                                     + escapeMumps(messageNumber) + "\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                        evaConnector.executeCommand(tmUCI, cmd);
                    }
                }
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf Termindaten", e);
        }
    }

    /**
     * Asks for the processing, SMS and email state of one sent message and stores them below
     * ^TMED("messages","status",id,"message","status"). The HTTP status and time always go to the
     * node for that ID.
     */
    private void getMessageStatus(String tmUCI, Rest rest, String messageID) throws TermedException {
        try {
            int response = 999;
            try {
                // Empty defaults mean that fields the service does not fill are stored as empty
                // strings.
                MessageStatus messageStatus = new MessageStatus("", "", "");
                response = rest.getMessageStatus(messageID, messageStatus);
                if(response == HttpURLConnection.HTTP_OK) {
                    String cmd = "s ^TMED(\"messages\",\"status\",\"" + escapeMumps(messageID) + "\",\"message\",\"status\",\"processed\")=\""
                                 + escapeMumps(messageStatus.getProcessed()) + "\",^TMED(\"messages\",\"status\",\"" + escapeMumps(messageID) + "\",\"message\",\"status\",\"sms\")=\""
                                 + escapeMumps(messageStatus.getSms()) + "\",^TMED(\"messages\",\"status\",\"" + escapeMumps(messageID) + "\",\"message\",\"status\",\"email\")=\""
                                 + escapeMumps(messageStatus.getEmail()) + "\"";
                    evaConnector.executeCommand(tmUCI, cmd);
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "MESSAGE_STATUS", "", "Fehler " + e.getMessage());
            }
            finally {
                String cmd = "s ^TMED(\"messages\",\"status\",\"" + escapeMumps(messageID) + "\",\"status\")=\"" + response + "\",^TMED(\"messages\",\"status\",\""
                             + escapeMumps(messageID) + "\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf Termindaten", e);
        }
    }

    /**
     * Verdoppelt Anführungszeichen, damit ein Wert sicher in einem MUMPS-Stringliteral steht.
     */
    private static String escapeMumps(Object value) {
        // Turns each " into "", which is how a quote is written inside a MUMPS string literal; for
        // example, a"b becomes a""b. String.valueOf turns a null into the text "null".
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Sends one event to CalDAV with PUT or DELETE for one doctor. The status and time go to
     * ^TMED("doctor",doctorID,"out",uid), and an unknown method is logged with status 999.
     */
    private void syncOut(String tmUCI, CalDAV calDAV, String doctorID, String method, VEvent vEvent) throws TermedException {
        try {
            int response = 999;
            try {
                if(method.equals("PUT")) {
                    response = calDAV.putEvent(doctorID, vEvent);
                }
                else if(method.equals("DELETE")) {
                    response = calDAV.deleteEvent(doctorID, vEvent);
                }
                else {
                    throw new TermedException("Kalenderevent " + vEvent.getUid() + ", unbekannte Methode " + method);
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "SYNC_OUT", doctorID, "Fehler " + e.getMessage());
            }
            finally {
                String cmd = "s ^TMED(\"doctor\",\"" + escapeMumps(doctorID) + "\",\"out\",\"" + escapeMumps(vEvent.getUid()) + "\",\"status\")=\"" + response + "\",^TMED(\"doctor\",\"" + escapeMumps(doctorID)
                             + "\",\"out\",\"" + escapeMumps(vEvent.getUid()) + "\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf Termindaten der UID " + vEvent.getUid(), e);
        }
    }

    /**
     * Creates several events in one REST call and writes each returned per-UID status under
     * ^TMED("doctor",doctorID,"out",uid).
     */
    private void multiSyncOut(String tmUCI, Rest rest, String doctorID, List<VEvent> vEventList) throws TermedException {
        try {
            // Filled by createEvents. If that call throws, the list stays empty and the finally
            // block writes nothing.
            List<CreateResult> createResultList = new LinkedList<>();
            int response = 999;
            try {
                response = rest.createEvents(doctorID, vEventList, createResultList);
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "SYNC_OUT", doctorID, "Fehler " + e.getMessage());
            }
            finally {
                long timestamp = evaConnector.getServerTime().getTime();
                // Presized for one block of UID entries; the buffer is cleared after each block.
                StringBuilder uids = new StringBuilder(1480);
                int counter = 0;

                // Ergebnisse in Blöcken zu je 40 UIDs in die Datenbank schreiben
                for(CreateResult createResult : createResultList) {
                    uids.append("\"").append(escapeMumps(createResult.getUid())).append("^").append(escapeMumps(createResult.getStatus())).append("\"").append(",");
                    counter++;
                    // Sends a database command after every 40th entry and after the last one. For
                    // example, 95 results give blocks of 40, 40 and 15.
                    if(counter % 40 != 0 && counter < createResultList.size()) {
                        continue;
                    }
                    // Removes the trailing comma so the text is a valid FOR argument list of
                    // quoted "uid^status" strings.
                    if(uids.length() > 0 && uids.lastIndexOf(",") > 0) {
                        uids.deleteCharAt(uids.lastIndexOf(","));
                    }
                    // For each listed string the MUMPS loop splits off the UID and the status at
                    // "^". It skips an empty UID, and sets the status and the shared timestamp for
                    // that event.
                    String cmd = "n i,uid,status f i=" + uids.toString()
                                 + " s uid=$P(i,\"^\"),status=$P(i,\"^\",2) s:uid'=\"\" ^TMED(\"doctor\",\""
                                 + escapeMumps(doctorID) + "\",\"out\",uid,\"status\")=status,^TMED(\"doctor\",\"" + escapeMumps(doctorID) + "\",\"out\",uid)=\"" + timestamp + "\"";
                    uids.setLength(0);
                    evaConnector.executeCommand(tmUCI, cmd);
                }
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            throw new TermedException("Fehler beim Zugriff auf Termindaten", e);
        }
    }

    /**
     * Compares the doctor's CalDAV sync token with the stored one. If they differ, it fetches the
     * changes, stores each one under ^TMED("doctor",id,"in",eio,"ics",ics), and then saves the new
     * token. The time of the attempt is recorded in every case.
     */
    private void syncIn(String tmUCI, CalDAV calDAV, String doctorID) throws TermedException {
        try {
            try {
                String syncTokenCalDAV = calDAV.getSyncToken(doctorID);
                // The global reference is written with doubled quotes, and the doctor ID is
                // escaped twice to match that extra level of quoting.
                String syncTokenEVA = evaConnector.getValue(tmUCI, "^TMED(\"\"doctor\"\",\"\"" + escapeMumps(escapeMumps(doctorID)) + "\"\",\"\"sync-token\"\")", false);
                // A stored token equal to the server's means there is nothing new. An empty stored
                // token always leads to a change request.
                if(!syncTokenEVA.isEmpty() && syncTokenCalDAV.equals(syncTokenEVA)) {
                    eventLog(tmUCI, Level.FINE, "SYNC_IN", doctorID, "Sync-token ist aktuell (" + syncTokenCalDAV + ")");
                }
                else {
                    logger.log(Level.FINE, getPluginName() + ": ID " + doctorID + " - Sync-token ist neu (" + syncTokenCalDAV + ")");
                    List<CEvent> cEventList = new LinkedList<>();
                    // Fills cEventList with the changed entries since the stored token and returns
                    // the token to save afterwards.
                    syncTokenCalDAV = calDAV.getCalendarChanges(doctorID, syncTokenEVA, cEventList);
                    List<String> hrefList = new LinkedList<>();
                    for(CEvent cEvent : cEventList) {
                        String ics = cEvent.getICS();
                        if(ics.isEmpty()) {
                            logger.log(Level.WARNING, getPluginName() + ": ID " + doctorID + " - Event ohne iCalendar-Objekt empfangen");
                            continue;
                        }
                        String status = cEvent.getStatus();
                        // In a WebDAV sync report a 404 entry marks a removed resource. It is
                        // stored with only its status, and no event is fetched for it.
                        if(status.equals("404")) {
                            // Changes are stored per workplace (eio) and per iCalendar reference,
                            // so each client has its own inbox of changes.
                            Globals globals = new Globals("TMED", new String[]{"doctor", doctorID, "in", eio, "ics", ics});
                            globals.addGlobal(new String[]{"status"}).setValue(status);
                            evaConnector.setGlobals(tmUCI, globals);
                        }
                        else {
                            hrefList.add(ics);
                        }
                    }
                    if(!hrefList.isEmpty()) {
                        // All remaining references are fetched in one multi-get, and each result
                        // is stored with its status, ETag and, when parsed, its event fields.
                        cEventList = calDAV.getMultiEvents(doctorID, hrefList);
                        for(CEvent cEvent : cEventList) {
                            String ics = cEvent.getICS();
                            Globals globals = new Globals("TMED", new String[]{"doctor", doctorID, "in", eio, "ics", ics});
                            globals.addGlobal(new String[]{"status"}).setValue(cEvent.getStatus());
                            globals.addGlobal(new String[]{"etag"}).setValue(cEvent.getEtag());
                            if(cEvent.getVEvent() != null) {
                                cEvent.getVEvent().toGlobals(globals);
                            }
                            evaConnector.setGlobals(tmUCI, globals);
                        }
                    }
                    // The new token is saved only after the events are stored. A failure before
                    // this point keeps the old token, so the next SYNC_IN asks for the same
                    // changes again.
                    if(!syncTokenCalDAV.isEmpty()) {
                        String cmd = "s ^TMED(\"doctor\",\"" + escapeMumps(doctorID) + "\",\"sync-token\")=\"" + escapeMumps(syncTokenCalDAV) + "\"";
                        evaConnector.executeCommand(tmUCI, cmd);
                        eventLog(tmUCI, Level.FINE, "SYNC_IN", doctorID, "Neues Sync-token (" + syncTokenCalDAV + ")");
                    }
                }
            }
            catch(TermedException e) {
                eventLog(tmUCI, Level.WARNING, "SYNC_IN", doctorID, "Fehler " + e.getMessage());
            }
            finally {
                // Stores the time of this sync attempt for the workplace, whether or not it
                // succeeded.
                String cmd = "s ^TMED(\"doctor\",\"" + escapeMumps(doctorID) + "\",\"in\",\"" + eio + "\")=\"" + evaConnector.getServerTime().getTime() + "\"";
                evaConnector.executeCommand(tmUCI, cmd);
            }
        }
        catch(MumpsExecuteException | RemoteException e) {
            // Logged through the Java logger directly, since eventLog would need the same database
            // access.
            logger.log(Level.WARNING, getPluginName() + ": ID " + doctorID + " - Fehler beim Zugriff die EVA Datenbank", e);
            throw new TermedException("Fehler beim Zugriff auf Termindaten", e);
        }
    }

    /**
     * Writes a message to the Java logger and to the database log routine TMLOG^TMHG. The routine
     * gets the UCI, the level name, "TermedWorker@eio" as source, and text built from the state,
     * the optional ID and the message.
     */
    private void eventLog(String tmUCI, Level level, String state, String id, String msg) throws TermedException {
        logger.log(level, getPluginName() + ": " + state + (id.isEmpty() ? "" : " - ID " + id) + " - " + msg);
        // Double quotes are removed from msg rather than doubled before it is placed in the MUMPS
        // string literal.
        String cmd = "D TMLOG^TMHG(\"" + tmUCI + "\",\"" + level.getName() + "\",\"" + getPluginName() + "@" + eio + "\",\"Termed - " + state + (id.isEmpty() ? "" : " - ID " + escapeMumps(id)) + " - " + msg.replaceAll("\"", "") + "\")";
        try {
            evaConnector.executeCommand(tmUCI, cmd);
        }
        catch(RemoteException | MumpsExecuteException e) {
            // A failing log call is reported as TermedException, which in the handlers propagates
            // out of their catch blocks to the caller.
            throw new TermedException("Fehler beim Protokollieren", e);
        }
    }
}
