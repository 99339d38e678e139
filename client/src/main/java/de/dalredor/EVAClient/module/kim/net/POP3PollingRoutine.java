/*
 * Polls a POP3 inbox once per run and stores incoming mails through MConnector into the "INBX"
 * area of an M database reached via the EVAConnector. It matches receipts (MDNs, DSNs,
 * Empfangsbestätigungen) to sent mails and answers mails that ask for a receipt over SMTP. run is
 * the single entry point: it takes the static runLock, checks login and database state, sets a
 * database inbox lock, then walks the server's messages, sorting each into one of several branches
 * before flagging it for deletion. The private helpers keep a per-Message-ID failure counter,
 * detect duplicates, save LDT attachments and debug dumps, and build the outgoing receipt
 * messages. Progress is reported through StoreEvents to the store listener and through a "state"
 * property change.
 */
package de.dalredor.EVAClient.module.kim.net;

import com.sun.mail.dsn.DeliveryStatus;
import com.sun.mail.dsn.DispositionNotification;
import com.sun.mail.dsn.MultipartReport;
import com.sun.mail.pop3.POP3Folder;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.misc.QSPBMessageHandler;
import de.dalredor.EVAClient.module.kim.secure.SignUtilities;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.login.LoginService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.event.ConnectionListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.SwingWorker;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Runs as a plain Runnable but reports its progress with SwingWorker.StateValue values, so a
 * caller can watch it like a SwingWorker through the "state" property.
 */
public class POP3PollingRoutine implements Runnable {

    /**
     * Static, so it is shared by every instance. run only calls tryLock on it, so a poll started
     * while another is active ends at once instead of waiting.
     */
    public static volatile ReentrantLock runLock = new ReentrantLock();
    /**
     * Case-insensitive pattern for a plain address: a local part, "@", then dotted domain labels.
     * It is only used with find(), so it picks the first address-like run out of a header that may
     * also hold a display name, angle brackets or comments, and the matched text is where replies
     * are sent.
     */
    private static final Pattern RFC5322 = Pattern.compile(
            "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
                    "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", Pattern.CASE_INSENSITIVE);
    /**
     * Gateway for every M command in this class; run returns early when it or its EVADirect link
     * is null.
     */
    private final EVAConnector evaConnector;
    /**
     * Namespace in which every database command of a poll runs and under which mails are stored;
     * run refuses to poll when it is null or empty.
     */
    private final String uci;
    /**
     * Supplies the mail Session, LoginContext and password, all read afresh at the start of each
     * run.
     */
    private final LoginService loginService;
    /**
     * These three listeners are attached to the store and transport only for one poll and removed
     * again in run's final cleanup; storeListener also receives the progress notices that run
     * dispatches itself.
     */
    private final ConnectionListener connectionListener;
    private final StoreListener storeListener;
    private final TransportListener transportListener;
    /**
     * Created with notifyOnEDT set to true, so registered listeners are called on the Swing event
     * dispatch thread even though run executes on another thread.
     */
    private final SwingPropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this, true);
    /**
     * Volatile because the polling thread writes it while other threads may read it; it starts as
     * PENDING and is changed only through setState.
     */
    private volatile SwingWorker.StateValue state = SwingWorker.StateValue.PENDING;

    //Konstruktor
    public POP3PollingRoutine(EVAConnector evaConnector, String uci, LoginService loginService,
                              PropertyChangeListener propertyChangeListener,
                              ConnectionListener connectionListener, StoreListener storeListener,
                              TransportListener transportListener) {
        // Only stores references; nothing connects until run. The given PropertyChangeListener is
        // registered at once, so it also sees the first STARTED event.
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.loginService = loginService;
        this.connectionListener = connectionListener;
        this.storeListener = storeListener;
        this.transportListener = transportListener;
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * The sent time from the mail's Date header, or the server time for a mail without one.
     */
    private static long sentTimestamp(MimeMessage mimeMessage, long timestamp) throws MessagingException {
        // The first getSentDate call only decides whether the Date header parses to a date.
        // Example: for a mail without a Date header and a server time T, the result is T.
        return mimeMessage.getSentDate() != null ? mimeMessage.getSentDate().getTime() : timestamp;
    }

    /**
     * Fires a "state" change only when the value really changes. Example: a STARTED to DONE
     * transition fires one event, and a later DONE to DONE call fires none.
     */
    private void setState(SwingWorker.StateValue newState) {
        if (this.state != newState) {
            SwingWorker.StateValue oldState = this.state;
            this.state = newState;
            this.propertyChangeSupport.firePropertyChange("state", oldState, this.state);
        }
    }

    @Override
    public void run() {
        // tryLock does not block. If any instance is already polling, this run reports DONE
        // without STARTED and returns before the try, so the unlock in the finally is never
        // reached for a lock this thread does not hold.
        if (!runLock.tryLock()) {
            setState(SwingWorker.StateValue.DONE);
            return;
        }
        try {
            setState(SwingWorker.StateValue.STARTED);
            KIM.logger.log(Level.FINE, "Starte " + getClass().getSimpleName());

            // Session and LoginContext are fetched once and used for the whole poll. The three
            // checks below return inside the outer try, so its finally still reports DONE and
            // releases runLock.
            Session session = loginService.getSession();
            LoginContext loginContext = loginService.getLoginContext();

            if (!loginService.isLoggedIn() || session == null || loginContext == null) {
                KIM.logger.log(Level.FINE, "Nachrichten werden nicht abgerufen, es ist kein Benutzer angemeldet");
                return;
            }
            if (evaConnector == null || evaConnector.getEVADirect() == null) {
                KIM.logger.log(Level.INFO, "Nachrichten werden nicht abgerufen, EVADirect ist nicht verbunden");
                return;
            }
            if (uci == null || uci.isEmpty()) {
                KIM.logger.log(Level.INFO, "Nachrichten werden nicht abgerufen, es ist kein UCI gesetzt");
                return;
            }

            // cmd and retVal are reused for every database call. Each M command below starts with
            // "W", so what it writes comes back as the reply string.
            String cmd, retVal;
            boolean suppressArztbriefMDN = false, suppressNachrichtMDN = false;

            try {
                KIM.logger.log(Level.FINER, "Es wird geprüft, ob Nachrichten gesendet werden");
                //Werden gerade Nachrichten gesendet?
                cmd = "W $G(^KIMMLOCK(\"OUBX\"))";
                // Reads the outbox lock node. $G yields an empty string when the node does not
                // exist, so an absent lock skips the check.
                retVal = evaConnector.executeCommandWithoutStringTranslation(uci, cmd).trim();
                // Only the first "^"-separated piece is used, parsed as an M $H (horolog) time
                // stamp. A value without "^" does not count as a lock.
                if (!retVal.isEmpty() && retVal.contains("^")) {
                    String horolog = retVal.split("\\^")[0];
                    try {
                        long lockTime = MumpsHelper.getCalendarFromHorolog(horolog).getTime().getTime();
                        long serverTime = evaConnector.getServerTime().getTime();
                        // Backs off only for a lock set less than 900 000 ms (15 minutes) before
                        // the current server time; an older lock, or one dated after the server
                        // time, is ignored and polling goes on. Example: a lock 10 minutes old
                        // gives serverTime - lockTime = 600 000, which is below 900 000, so the
                        // poll stops.
                        if (serverTime > lockTime && serverTime - lockTime < 900_000) {
                            KIM.logger.log(Level.FINE, "Nachrichten werden nicht abgerufen, es werden z.Z. Nachrichten gesendet");
                            return;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // A blank RESPONSE parameter means no MDNs are sent for eArztbrief (EABR) or
                // eNachricht (ENR) messages. The flags are read only once per poll,
                // before the inbox lock is set, so a failed read leaves no lock behind.
                suppressArztbriefMDN = evaConnector.executeCommand(uci, "W $G(^PRM(\"KVCONNECT\",\"MDN\",\"EABR\",\"RESPONSE\"))").isBlank();
                suppressNachrichtMDN = evaConnector.executeCommand(uci, "W $G(^PRM(\"KVCONNECT\",\"MDN\",\"ENR\",\"RESPONSE\"))").isBlank();
                KIM.logger.log(Level.FINE, "Die Sperre auf den Posteingang wird gesetzt");
                // Asks MAILLOCK^KVCONNER to lock this UCI's inbox, passing the client's EIO and
                // random ID and a trailing 1. The reply must be at least two characters long. A
                // reply of "0 " followed by text means success; any other reply is a refusal, and
                // its text from position 2 on is logged.
                cmd = "W $$MAILLOCK^KVCONNER(\"" + uci + "\",\"INBX\"," + KIM.evaClient.getEIO() + "," + KIM.evaClient.getEvaRandomID() + ",1)";
                retVal = evaConnector.executeCommand(uci, cmd).trim();
                if (retVal.length() < 2) {
                    throw new MumpsExecuteException(cmd);
                }
                // On refusal run returns before the inner try, so the reset of the inbox lock in
                // the later finally is skipped and a lock held elsewhere is left as it is.
                if (!retVal.startsWith("0 ")) {
                    KIM.logger.log(Level.INFO, "Nachrichten werden nicht abgerufen: " + retVal.substring(2, retVal.length()));
                    return;
                }
            } catch (MumpsExecuteException | RemoteException e) {
                KIM.logger.log(Level.WARNING, "Nachrichten werden nicht abgerufen, Fehler beim Datenbankzugriff", e);
                return;
            }


            // pop3URL and smtpURL are only used in log text and event messages; the real
            // connections are built from the session properties.
            String pop3URL = String.format("%s://%s@%s:%s",
                    session.getProperty("mail.store.protocol"),
                    loginContext.getUserName(),
                    session.getProperty("mail.host"),
                    session.getProperty("mail.pop3.port"));
            String smtpURL = String.format("%s://%s@%s:%s",
                    session.getProperty("mail.transport.protocol"),
                    loginContext.getUserName(),
                    session.getProperty("mail.host"),
                    session.getProperty("mail.smtp.port"));

            // Audit mode dumps every received message and every sent receipt into a "tmp" folder
            // and turns off the duplicate check. Debug mode turns on JavaMail session debugging,
            // turns off both the blacklist and the duplicate check, and dumps failed messages.
            boolean auditMode = KIM.isAuditMode();
            boolean debugMode = KIM.isDebugMode();

            final String userName = loginContext.getUserName();
            // Comma-separated lists filled during the loop and broadcast in the finally.
            // receivedBeanIDs holds new inbox mail IDs, and receivedMdnIDs holds IDs of sent mails
            // that got a receipt. Example: two stored mails 41 and 42 give "41,42".
            StringBuilder receivedBeanIDs = new StringBuilder();
            StringBuilder receivedMdnIDs = new StringBuilder();
            // Upper bound on messages flagged for deletion per poll, read from preferences with
            // 100 as the default; see loopCount.
            final int maxMessageCount = KIM.BASE_PREFS.getInt("max_message_count", 100);
            // Checked once, so the timing calls below cost nothing when FINER logging is off.
            final boolean isLoggable = KIM.logger.isLoggable(Level.FINER);

            // Applies debug mode to the JavaMail session, so JavaMail prints the protocol traffic
            // of this poll.
            session.setDebug(debugMode);

            // Declared outside the try so the finally can close whatever was opened; each stays
            // null until its connect step is reached.
            Store store = null;
            POP3Folder remoteInbox = null;
            Transport transport = null;

            try {
                String msgTxt = pop3URL + " wird geöffnet";
                KIM.logger.log(Level.INFO, msgTxt);

                long before = isLoggable ? System.currentTimeMillis() : 0;
                store = session.getStore();
                // This NOTICE is dispatched by hand before connecting, so the listener learns
                // which mailbox is being opened even if connect fails.
                new StoreEvent(store, StoreEvent.NOTICE, msgTxt).dispatch(storeListener);
                store.addConnectionListener(connectionListener);
                store.addStoreListener(storeListener);
                // The password char array from LoginService is turned into a String only for this
                // call.
                store.connect(loginContext.getLoginUserString("pop3"), String.valueOf(loginService.getPassword()));

                // Only a POP3 inbox is accepted. For anything else the poll stops with an ALERT,
                // and the finally still closes the store and releases the database inbox lock.
                if ((store.getFolder("INBOX") instanceof POP3Folder pop3Folder)) {
                    remoteInbox = pop3Folder;
                } else {
                    msgTxt = "Der Posteingangsordner von " + store.getURLName() + " ist kein POP3 Ordner";
                    KIM.logger.log(Level.WARNING, msgTxt);
                    new StoreEvent(store, StoreEvent.ALERT, msgTxt).dispatch(storeListener);
                    return;
                }
                // Opened READ_WRITE so that the DELETED flags set further down can take effect.
                remoteInbox.open(Folder.READ_WRITE);

                if (isLoggable) {
                    KIM.logger.log(Level.FINER, String.format("Das Anmelden an %s dauerte %5d ms", pop3URL, (System.currentTimeMillis() - before)));
                }

                // The count comes from the POP3 server at open time. With zero messages the poll
                // ends at once, still passing through the finally.
                int messageCount = remoteInbox.getMessageCount();
                if (messageCount == 1) {
                    KIM.logger.log(Level.INFO, "Es liegt eine Nachricht zum Abholen bereit");
                } else if (messageCount > 1) {
                    KIM.logger.log(Level.INFO, "Es liegen " + messageCount + " Nachrichten zum Abholen bereit");
                } else {
                    msgTxt = "Es liegen keine Nachrichten zum Abholen bereit";
                    KIM.logger.log(Level.FINE, msgTxt);
                    new StoreEvent(store, StoreEvent.NOTICE, msgTxt).dispatch(storeListener);
                    return;
                }

                // loopCount counts only messages flagged for deletion, because it is raised in the
                // per-message finally; messageNr counts every message looked at. Example: with a
                // limit of 100, mails kept in the mailbox do not use up the limit, so 100 kept eAU
                // error mails still let the new mails behind them be fetched.
                int loopCount = 0;
                int messageNr = 0;

                for (Message message : remoteInbox.getMessages()) {
                    // Thread.interrupted clears the flag, and interrupt() sets it again after
                    // logging so the code running this task can still see the interruption.
                    if (Thread.interrupted()) {
                        msgTxt = String.format("Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen", messageNr);
                        KIM.logger.log(Level.INFO, msgTxt);
                        new StoreEvent(store, StoreEvent.NOTICE, msgTxt).dispatch(storeListener);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Checked before the next message is fetched, so at most maxMessageCount
                    // messages are flagged DELETED per poll; the rest wait for the next poll.
                    if (loopCount >= maxMessageCount) {
                        msgTxt = String.format("Die maxmimal Anzahl von %s Nachrichten pro Abruf wurde erreicht", maxMessageCount);
                        KIM.logger.log(Level.INFO, msgTxt);
                        new StoreEvent(store, StoreEvent.NOTICE, msgTxt).dispatch(storeListener);
                        return;
                    }
                    // A closed folder means the connection was lost. remoteInbox is set to null so
                    // the outer finally does not try to close it again.
                    if (!remoteInbox.isOpen()) {
                        msgTxt = String.format("Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen: remote inbox nicht offen", messageNr);
                        remoteInbox = null;
                        KIM.logger.log(Level.INFO, msgTxt);
                        new StoreEvent(store, StoreEvent.NOTICE, msgTxt).dispatch(storeListener);
                        return;
                    }

                    // messageNr is raised before processing, so the first message appears as Nr. 1
                    // in logs and events.
                    messageNr++;
                    msgTxt = "Empfangen der Nachricht Nr. " + messageNr;
                    new StoreEvent(store, StoreEvent.NOTICE, msgTxt).dispatch(storeListener);
                    String logTxt = "Nachricht Nr. " + messageNr + " ";

                    // Every message is flagged DELETED in the finally below unless a branch clears
                    // this flag. Duplicates skipped by mailAlreadyReceived, discarded MDNs/DSNs
                    // and messages that failed processing are therefore still deleted. Only
                    // blacklisted messages, eAU error mails, DSNs about an eAU and messages hit by
                    // a remote or database error stay in the mailbox.
                    boolean deleteFlag = true;
                    // JavaMail's POP3 messages are MimeMessage instances, which this cast relies
                    // on.
                    MimeMessage pop3Message = (MimeMessage) message;

                    if (auditMode) {
                        // The audit dump is named after the Message-ID with spaces and characters
                        // not allowed in file names removed. createTempFile adds a unique part, so
                        // two mails with the same ID do not overwrite each other. The relative
                        // "tmp" directory must already exist. A missing Message-ID causes a
                        // NullPointerException, which lands in the RuntimeException catch and is
                        // only logged.
                        try (FileOutputStream fos = new FileOutputStream(Files.createTempFile(Paths.get("tmp"), pop3Message.getMessageID().replaceAll("[\\\\/:\\*\\?\"<>\\| ]+", ""), ".eml").toFile())) {
                            pop3Message.writeTo(fos);
                        } catch (IOException | MessagingException | RuntimeException e) {
                            KIM.logger.log(Level.WARNING, "", e);
                        }
                    }

                    try {
                        String from, messageID;
                        // This first pass reads sender, ID and subject straight from the POP3
                        // message, only for log text and the skip checks. An absent or null first
                        // From address leaves the placeholder "'unbekannter Sender'", which later
                        // also decides that an empty sender is passed to the database.
                        messageID = pop3Message.getMessageID();
                        from = "'unbekannter Sender'";
                        Address[] getFrom = pop3Message.getFrom();
                        if (getFrom != null && getFrom.length > 0) {
                            Address adr = getFrom[0];
                            if (adr != null) {
                                from = adr.toString();
                            }
                        }
                        logTxt += "ID " + messageID + " From " + from + " Subject " + pop3Message.getSubject() + ": ";
                        String serviceHeader = pop3Message.getHeader("X-KIM-Dienstkennung", null);
                        // A mail without a service header gets "Undefiniert;;", so the startsWith
                        // tests and Service.resolve below always receive a non-null value.
                        if (serviceHeader == null) {
                            serviceHeader = "Undefiniert;;";
                        }

                        // Mails whose service header starts with "eAU;Fehler-Kasse;" are not
                        // processed and stay on the server. continue still runs the finally, which
                        // leaves them alone because deleteFlag is false.
                        if (serviceHeader.startsWith("eAU;Fehler-Kasse;")) {
                            deleteFlag = false;
                            KIM.logger.log(Level.INFO, logTxt + "Ist eine Fehler-Mail bzgl. einer gesendeten eAU, verbleibt in der Mailbox");
                            continue;
                        }

                        // Both skip checks are bypassed in debug mode so a problem mail can be
                        // processed again; audit mode bypasses only the duplicate check.
                        if (!debugMode) {
                            if (mailIsBlackListed(messageID, logTxt)) {
                                deleteFlag = false;
                                continue;
                            }
                            if (!auditMode) {
                                // A duplicate is skipped with deleteFlag still true, so it is
                                // removed from the server without being stored a second time.
                                if (mailAlreadyReceived(messageID, logTxt)) {
                                    continue;
                                }
                            }
                        }

                        // One server timestamp per message serves as the delivery time, as the
                        // fallback sent time, and as the Date of any receipt sent back.
                        final long timestamp = evaConnector.getServerTime().getTime();
                        // The copy constructor builds an in-memory copy of the message, and all
                        // further parsing works on this copy rather than on the POP3 message.
                        MimeMessage mimeMessage = new MimeMessage(pop3Message);
                        logTxt = "Nachricht Nr. " + messageNr + " ";
                        from = "'unbekannter Sender'";
                        getFrom = mimeMessage.getFrom();
                        if (getFrom != null && getFrom.length > 0) {
                            Address adr = getFrom[0];
                            if (adr != null) {
                                from = adr.toString();
                            }
                        }

                        final String subject = mimeMessage.getSubject();
                        // Kept in a variable because the DSN branch may replace it with the value
                        // found in the returned headers.
                        String inReplyTo = mimeMessage.getHeader("In-Reply-To", null);
                        messageID = mimeMessage.getMessageID();
                        logTxt += "ID " + messageID + " From " + from + " Subject " + mimeMessage.getSubject() + ": ";

                        // Three report paths follow: a multipart/report holding an MDN, one
                        // holding a DSN, or any other report. Every mail that is not a report goes
                        // to the final else branch.
                        if (mimeMessage.getContent() instanceof MultipartReport mpr) {


                            // An MDN without parsed notification headers is dropped and, with
                            // deleteFlag still true, deleted.
                            if (mpr.getReport() instanceof DispositionNotification dsp) {
                                InternetHeaders hdrs = dsp.getNotifications();
                                if (hdrs == null) {
                                    KIM.logger.log(Level.WARNING, logTxt + "Ist eine eine ungültige MDN, wird verworfen");
                                    continue;
                                }

                                // saveMdn makes the MDN itself land in the inbox when it cannot be
                                // matched to a sent mail.
                                boolean saveMdn = false;
                                String originalMsgID = hdrs.getHeader("Original-Message-ID", null);
                                // The Original-Message-ID is first taken from the parsed
                                // notification headers. Only if it is missing or empty are the
                                // body parts scanned.
                                if (originalMsgID == null || originalMsgID.isEmpty()) {
                                    for (int bpIndex = 0; bpIndex < mpr.getCount(); bpIndex++) {
                                        BodyPart bp = mpr.getBodyPart(bpIndex);
                                        // The content type must equal
                                        // "message/disposition-notification" exactly, so a part
                                        // whose type carries parameters is not scanned.
                                        if (Objects.equals("message/disposition-notification", bp.getContentType())) {
                                            if (bp instanceof MimeBodyPart mbp) {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                                                bp.getDataHandler().writeTo(baos);
                                                String content;
                                                // A base64 part is decoded with the MIME decoder,
                                                // which tolerates line breaks, and turned into a
                                                // String with the platform charset. Other encodings
                                                // go through decodeText to resolve encoded words.
                                                if ("base64".equals(mbp.getEncoding())) {
                                                    content = new String(Base64.getMimeDecoder().decode(baos.toByteArray()));
                                                } else {
                                                    content = MimeUtility.decodeText(baos.toString());
                                                }
                                                try (BufferedReader br = new BufferedReader(new StringReader(content))) {
                                                    String line;
                                                    while ((line = br.readLine()) != null) {
                                                        // Takes the text after the header name on the first
                                                        // matching line. Example: the line
                                                        // "Original-Message-ID: <abc>" splits into "" and "
                                                        // <abc>", and trimming gives "<abc>". A line with
                                                        // nothing after the colon yields a single element,
                                                        // and the search goes on.
                                                        if (line.startsWith("Original-Message-ID:")) {
                                                            String[] split = line.split("Original-Message-ID:");
                                                            if (split.length > 1) {
                                                                originalMsgID = split[1].trim();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (IOException ignored) {
                                                }
                                                // Stops at the first part that yields an ID;
                                                // otherwise the next matching part is tried.
                                                if (originalMsgID != null && !originalMsgID.isEmpty()) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Service.resolve maps the service header to an enum value. For
                                // OneClick and HDRG MDNs without an Original-Message-ID, where the
                                // header starts with that service's MDN value, the In-Reply-To
                                // header is used instead.
                                Service service = Service.resolve(serviceHeader);
                                if ((originalMsgID == null || originalMsgID.isEmpty())
                                        && serviceHeader.startsWith(service.getValueForMDN(false))
                                        && (service.equals(Service.OneClick) || service.equals(Service.HDRG))) {
                                    originalMsgID = inReplyTo;
                                }

                                if (originalMsgID != null && !originalMsgID.isEmpty()) {
                                    KIM.logger.log(Level.FINE, logTxt + "Ist eine MDN mit der Original-Message-ID " + originalMsgID + ", wird zugeordnet");
                                    // MDN^KVCONNER matches the receipt to a sent mail. Double
                                    // quotes in both IDs are doubled, which is how M escapes them
                                    // inside a string literal. A null Message-ID becomes the text
                                    // "null" through String.valueOf, and the unknown-sender
                                    // placeholder is passed as an empty string.
                                    cmd = "W $$MDN^KVCONNER(\"" + uci + "\",\"" + originalMsgID.replace("\"", "\"\"") + "\",\"" + String.valueOf(messageID).replace("\"", "\"\"") + "\",\"" + timestamp + "\",1,\"" + (Objects.equals(from, "'unbekannter Sender'") ? "" : MumpsHelper.escapeQuotationMarks(from)) + "\")";
                                    retVal = evaConnector.executeCommand(uci, cmd).trim();
                                    if (retVal.length() < 2) {
                                        throw new MumpsExecuteException(cmd);
                                    }
                                    // A reply of "0 " plus text means the receipt was matched, and
                                    // the text is the sent mail's ID; otherwise the text is the
                                    // reason. Example: "0 17" gives result "17", which goes into
                                    // the log command and into receivedMdnIDs.
                                    String result = retVal.substring(2, retVal.length());
                                    if (!retVal.startsWith("0 ")) {
                                        KIM.logger.log(Level.WARNING, logTxt + "Die MDN konnte nicht zugeordnet werden: " + result + "; Die MDN wird im Posteingang abgelegt");
                                        saveMdn = true;
                                    } else {
                                        String logMsg = "Zur Nachricht wurde eine MDN empfangen von " + from;
                                        // Looks up the sent mail's type with $G and writes an INFO
                                        // log entry for it via KVCLOG^KVCONNEH. Double quotes are
                                        // removed from the text because it is placed inside an M
                                        // string literal.
                                        String logCmd = "N ID S ID=$G(^KIMMAIL(\"SENT\"," + result + ",\"type\")) D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + result + ",ID,\"" + logMsg.replaceAll("\"", "") + "\")";
                                        evaConnector.executeCommand(uci, logCmd);

                                        if (receivedMdnIDs.length() > 0) receivedMdnIDs.append(",");
                                        receivedMdnIDs.append(result);
                                        KIM.logger.log(Level.INFO, logTxt + "Die MDN wurde zugeordnet zur Mail-ID " + result);
                                    }
                                } else {
                                    saveMdn = true;
                                    KIM.logger.log(Level.WARNING, logTxt + "Ist eine MDN ohne Original-Message-ID, kann nicht zugeordnet werden. Die MDN wird im Posteingang abgelegt");
                                }

                                // Unmatched MDNs of any service are stored in the inbox. OneClick
                                // and HDRG MDNs are stored even when they were matched.
                                if (saveMdn || (serviceHeader.startsWith(service.getValueForMDN(false)) && (service.equals(Service.OneClick) || service.equals(Service.HDRG)))) {
                                    final long beanID;
                                    try {
                                        // MAILID^UTIL1 hands out the new inbox ID; a reply that is
                                        // not a number means the MDN is not stored.
                                        beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
                                    } catch (NumberFormatException e) {
                                        KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
                                        continue;
                                    }

                                    // The bean carries the IDs that link the stored MDN to its
                                    // mail. MConnector.store writes it into the "INBX" area, and
                                    // the ID is queued for the inbox update broadcast.
                                    MessageBean messageBean = new MessageBean(uci, beanID, timestamp, mimeMessage);
                                    // The stored sent time comes from the MDN's own Date header, or the server time without one.
                                    messageBean.setSentTimestamp(sentTimestamp(mimeMessage, timestamp));
                                    messageBean.setDeliveredTimestamp(timestamp);
                                    messageBean.setMsgID(messageID);
                                    messageBean.setInReplyTo(inReplyTo);
                                    messageBean.setOriginalMsgID(originalMsgID);

                                    MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
                                    if (receivedBeanIDs.length() > 0)
                                        receivedBeanIDs.append(",");
                                    receivedBeanIDs.append(beanID);
                                    KIM.logger.log(Level.INFO, logTxt + "Die Mail wurde unter der Mail-ID " + beanID + " im Posteingang abgelegt");
                                }
                            } else if (mpr.getReport() instanceof DeliveryStatus) {
                                //Delivery status notifications
                                if (inReplyTo == null || inReplyTo.isEmpty()) {
                                    KIM.logger.log(Level.WARNING, logTxt + "Ist eine ungültige DSN ('In-Reply-To' fehlt), wird verworfen");
                                    continue;
                                }

                                // Looks for the first MimeBodyPart of type "text/rfc822-headers".
                                // If that part holds an In-Reply-To line with a different value,
                                // that value replaces the outer one. The loop stops after that
                                // first part whether or not a line was found.
                                int bpIndex = 0;
                                while (bpIndex < mpr.getCount()) {
                                    BodyPart bp = mpr.getBodyPart(bpIndex);
                                    if (Objects.equals("text/rfc822-headers", bp.getContentType())) {
                                        if (bp instanceof MimeBodyPart mbp) {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                                            mbp.getDataHandler().writeTo(baos);
                                            String content;
                                            if ("base64".equals(mbp.getEncoding())) {
                                                content = new String(Base64.getMimeDecoder().decode(baos.toByteArray()));
                                            } else {
                                                content = MimeUtility.decodeText(baos.toString());
                                            }
                                            String irt = "";
                                            try (BufferedReader br = new BufferedReader(new StringReader(content))) {
                                                String line;
                                                while ((line = br.readLine()) != null) {
                                                    if (line.startsWith("In-Reply-To:")) {
                                                        String[] split = line.split("In-Reply-To:");
                                                        if (split.length > 1) {
                                                            irt = split[1].trim();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (IOException ignored) {
                                            }
                                            if (!irt.isEmpty() && !Objects.equals(inReplyTo, irt)) {
                                                inReplyTo = irt;
                                            }
                                            break;
                                        }
                                    }
                                    bpIndex++;
                                }
                                // Looks the In-Reply-To value up in this UCI's Message-ID index of
                                // sent mails; $G gives an empty reply for an unknown ID.
                                String mailIdSent = evaConnector.executeCommand(uci, "W $G(^KIMMAILI(\"MSGID\",\"" + inReplyTo.replace("\"", "\"\"") + "\",\"SENT\"))");
                                String eAUmailId;
                                // For an unknown ID, the same index for eAU form mails is checked
                                // in each UCI of KIM.uciList. A hit in any of them keeps the DSN
                                // on the server; otherwise it is dropped and deleted. In both
                                // cases nothing is stored.
                                if (mailIdSent.isBlank()) {
                                    for (String u : KIM.uciList) {
                                        eAUmailId = evaConnector.executeCommand(u, "W $G(^FORMMAILI(\"MSGID\",\"" + inReplyTo.replace("\"", "\"\"") + "\",\"SENT\"))");
                                        if (!eAUmailId.isBlank()) {
                                            deleteFlag = false;
                                            KIM.logger.log(Level.INFO, String.format("%s Ist eine DSN bzgl. der eAU Mail-ID [%s]%s, verbleibt in der Mailbox", logTxt, u, eAUmailId));
                                            break;
                                        }
                                    }
                                    if (deleteFlag) {
                                        KIM.logger.log(Level.INFO, logTxt + "Ist keine DSN bzgl. einer gesendeten Mail, wird verworfen");
                                    }
                                    continue;
                                }

                                // A DSN about a known sent mail is stored in the inbox like a
                                // normal mail, with the In-Reply-To value that may have been
                                // replaced above.
                                final long beanID;
                                try {
                                    beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
                                } catch (NumberFormatException e) {
                                    KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
                                    continue;
                                }

                                MessageBean messageBean = new MessageBean(uci, beanID, timestamp, mimeMessage);
                                messageBean.setSentTimestamp(sentTimestamp(mimeMessage, timestamp));
                                messageBean.setDeliveredTimestamp(timestamp);
                                messageBean.setMsgID(messageID);
                                messageBean.setInReplyTo(inReplyTo);

                                MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
                                if (receivedBeanIDs.length() > 0)
                                    receivedBeanIDs.append(",");
                                receivedBeanIDs.append(beanID);
                                KIM.logger.log(Level.INFO, logTxt + "Die DSN wurde unter der Mail-ID " + beanID + " im Posteingang abgelegt");
                            } else {
                                // Any other report counts as an Empfangsbestätigung when it has
                                // In-Reply-To and either its service header starts with
                                // "Arztbrief;Eingangsbestaetigung;" or its subject contains
                                // "Arztbrief" or "estaetigung". The short fragment matches both
                                // spellings, for example "Eingangsbestaetigung" and
                                // "Bestaetigung". An empty In-Reply-To still passes, because only
                                // null is tested.
                                if ((inReplyTo != null) && ((serviceHeader.startsWith("Arztbrief;Eingangsbestaetigung;")) || ((subject != null) && (subject.contains("Arztbrief") || subject.contains("estaetigung"))))) {
                                    KIM.logger.log(Level.FINE, logTxt + "Ist eine Empfangsbestätigung mit der Original-Message-ID " + inReplyTo + ", wird zugeordnet");
                                    // Matched through the same MDN^KVCONNER call as an MDN, with
                                    // In-Reply-To as the original ID. If it is not matched, the
                                    // receipt is stored in the inbox instead.
                                    cmd = "W $$MDN^KVCONNER(\"" + uci + "\",\"" + inReplyTo.replace("\"", "\"\"") + "\",\"" + String.valueOf(messageID).replace("\"", "\"\"") + "\",\"" + timestamp + "\",1,\"" + (Objects.equals(from, "'unbekannter Sender'") ? "" : MumpsHelper.escapeQuotationMarks(from)) + "\")";
                                    retVal = evaConnector.executeCommand(uci, cmd).trim();
                                    if (retVal.length() < 2) {
                                        throw new MumpsExecuteException(cmd);
                                    }
                                    String result = retVal.substring(2, retVal.length());
                                    if (!retVal.startsWith("0 ")) {
                                        KIM.logger.log(Level.WARNING, logTxt + "Die Empfangsbestätigung konnte nicht zugeordnet werden: " + result + "; Die Empfangsbestätigung wird im Posteingang abgelegt");
                                        final long beanID;
                                        try {
                                            beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
                                        } catch (NumberFormatException e) {
                                            KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
                                            continue;
                                        }
                                        MessageBean messageBean = new MessageBean(uci, beanID, timestamp, mimeMessage);
                                        messageBean.setSentTimestamp(sentTimestamp(mimeMessage, timestamp));
                                        messageBean.setDeliveredTimestamp(timestamp);
                                        messageBean.setMsgID(messageID);
                                        messageBean.setInReplyTo(inReplyTo);
                                        MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
                                        if (receivedBeanIDs.length() > 0)
                                            receivedBeanIDs.append(",");
                                        receivedBeanIDs.append(beanID);
                                        KIM.logger.log(Level.INFO, logTxt + "Die Mail wurde unter der Mail-ID " + beanID + " im Posteingang abgelegt");
                                    } else {
                                        String logMsg = "Zur Nachricht wurde eine Empfangsbestätigung empfangen von " + from;
                                        String logCmd = "N ID S ID=$G(^KIMMAIL(\"SENT\"," + result + ",\"type\")) D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + result + ",ID,\"" + logMsg.replaceAll("\"", "") + "\")";
                                        evaConnector.executeCommand(uci, logCmd);

                                        if (receivedMdnIDs.length() > 0) receivedMdnIDs.append(",");
                                        receivedMdnIDs.append(result);
                                        KIM.logger.log(Level.INFO, logTxt + "Die Empfangsbestätigung wurde zugeordnet zur Mail-ID " + result);
                                    }
                                    // continue skips service handling and MDN sending; both
                                    // outcomes leave deleteFlag true.
                                    continue;
                                }

                                // Reports that are neither an MDN, a DSN nor a receipt are dropped
                                // and deleted.
                                KIM.logger.log(Level.WARNING, logTxt + "Ist keine MDN/DSN, wird verworfen");

                                continue;
                            }
                        } else {
                            // A mail that is not a report counts as a receipt only when
                            // In-Reply-To is present and the subject is exactly one of these two
                            // words. The handling then follows the report case above.
                            if ((inReplyTo != null) && (subject != null) && (subject.equals("Empfangsbestaetigung") || subject.equals("Arztbrief-Eingangsbestaetigung"))) {
                                KIM.logger.log(Level.FINE, logTxt + "Ist eine Empfangsbestätigung mit der Original-Message-ID " + inReplyTo + ", wird zugeordnet");
                                cmd = "W $$MDN^KVCONNER(\"" + uci + "\",\"" + inReplyTo.replace("\"", "\"\"") + "\",\"" + String.valueOf(messageID).replace("\"", "\"\"") + "\",\"" + timestamp + "\",1,\"" + (Objects.equals(from, "'unbekannter Sender'") ? "" : MumpsHelper.escapeQuotationMarks(from)) + "\")";
                                retVal = evaConnector.executeCommand(uci, cmd).trim();
                                if (retVal.length() < 2) {
                                    throw new MumpsExecuteException(cmd);
                                }
                                String result = retVal.substring(2, retVal.length());
                                if (!retVal.startsWith("0 ")) {
                                    KIM.logger.log(Level.WARNING, logTxt + "Die Empfangsbestätigung konnte nicht zugeordnet werden: " + result + "; Die Empfangsbestätigung wird im Posteingang abgelegt");
                                    final long beanID;
                                    try {
                                        beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
                                    } catch (NumberFormatException e) {
                                        KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
                                        continue;
                                    }
                                    MessageBean messageBean = new MessageBean(uci, beanID, timestamp, mimeMessage);
                                    messageBean.setSentTimestamp(sentTimestamp(mimeMessage, timestamp));
                                    messageBean.setDeliveredTimestamp(timestamp);
                                    messageBean.setMsgID(messageID);
                                    messageBean.setInReplyTo(inReplyTo);
                                    MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
                                    if (receivedBeanIDs.length() > 0)
                                        receivedBeanIDs.append(",");
                                    receivedBeanIDs.append(beanID);
                                    KIM.logger.log(Level.INFO, logTxt + "Die Mail wurde unter der Mail-ID " + beanID + " im Posteingang abgelegt");
                                } else {
                                    String logMsg = "Zur Nachricht wurde eine Empfangsbestätigung empfangen von " + from;
                                    String logCmd = "N ID S ID=$G(^KIMMAIL(\"SENT\"," + result + ",\"type\")) D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + result + ",ID,\"" + logMsg.replaceAll("\"", "") + "\")";
                                    evaConnector.executeCommand(uci, logCmd);

                                    if (receivedMdnIDs.length() > 0) receivedMdnIDs.append(",");
                                    receivedMdnIDs.append(result);
                                    KIM.logger.log(Level.INFO, logTxt + "Die Empfangsbestätigung wurde zugeordnet zur Mail-ID " + result);
                                }
                                continue;
                            }

                            // Everything else is a normal mail: it gets a new ID, is stored, then
                            // gets service-specific handling and possibly a receipt.
                            KIM.logger.log(Level.FINE, logTxt + "Ist eine Mail, wird im Posteingang abgelegt");

                            final long beanID;
                            try {
                                beanID = Long.parseLong(evaConnector.executeCommandWithoutStringTranslation(uci, "W $$MAILID^UTIL1()").trim());
                            } catch (NumberFormatException e) {
                                KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Verarbeiten der Nachricht, keine EVA-Mail-ID erhalten", e);
                                continue;
                            }
                            MessageBean messageBean = new MessageBean(uci, beanID, timestamp, mimeMessage);
                            messageBean.setSentTimestamp(sentTimestamp(mimeMessage, timestamp));
                            messageBean.setDeliveredTimestamp(timestamp);
                            messageBean.setMsgID(messageID);
                            messageBean.setInReplyTo(inReplyTo);
                            MConnector.store(evaConnector, uci, userName, mimeMessage, messageBean, "INBX");
                            if (receivedBeanIDs.length() > 0)
                                receivedBeanIDs.append(",");
                            receivedBeanIDs.append(beanID);
                            KIM.logger.log(Level.INFO, logTxt + "Die Mail wurde unter der Mail-ID " + beanID + " im Posteingang abgelegt");

                            // For an eArztbrief the documents are checked in order, and i is the
                            // 1-based position used as the "documents" subscript in the database.
                            // Only the first document with a positive signed time stamp is
                            // recorded, and then the loop ends. The $D post-condition on S writes
                            // the value only if that document node exists.
                            if (messageBean.getServiceType().equals(Service.eArztbrief)) {
                                KIM.logger.log(Level.FINE, logTxt + "Die Mail ist ein eArztbrief, Prüfung auf Signatur");
                                int i = 0;
                                for (AbstractBean.Document document : messageBean.getDocuments()) {
                                    i++;
                                    long signedTimestamp = SignUtilities.getSignedTimestamp(document);
                                    if (signedTimestamp > 0) {
                                        cmd = "S:$D(^KIMMAIL(\"INBX\"," + beanID + ",\"documents\"," + i + ")) ^KIMMAIL(\"INBX\"," + beanID + ",\"documents\"," + i + ",\"signed\")=" + signedTimestamp;
                                        evaConnector.executeCommandWithoutStringTranslation(uci, cmd);
                                        document.setSignedTimestamp(signedTimestamp);
                                        KIM.logger.log(Level.INFO, logTxt + "Die Mail ist ein eArztbrief mit einer Signatur");
                                        break;
                                    }
                                }
                            } else if (messageBean.getServiceType().equals(Service.LDTBefund)) {
                                KIM.logger.log(Level.FINE, logTxt + "Die Mail ist ein LDT-Befund");
                                // saveLdtBefund logs its own database, mail and file errors, so
                                // those do not reach the per-message catch.
                                saveLdtBefund(mimeMessage, messageBean, logTxt);

                            } else if (messageBean.getServiceType().equals(Service.QSPB)) {
                                KIM.logger.log(Level.FINE, logTxt + "Die Mail ist eine QSPB-Nachricht");
                                QSPBMessageHandler.handle(messageBean, mimeMessage);
                            }

                            final MimeMessage messageForMDN;
                            // A QSPB Rueckmeldebericht always gets a reply, addressed from
                            // Return-Path or From. Every other mail gets a standard MDN only if it
                            // asks for one. A null result means nothing is sent.
                            if (serviceHeader.startsWith("QSPB;Rueckmeldebericht;")) {
                                messageForMDN = getQSPBRueckmeldebericht(session, loginContext.getUserName(),
                                        mimeMessage, messageBean, logTxt, timestamp);
                            } else {
                                messageForMDN = getMessageForMDN(session, loginContext.getUserName(), suppressArztbriefMDN, suppressNachrichtMDN,
                                        mimeMessage, messageBean, logTxt, timestamp);
                            }
                            if (messageForMDN != null) {
                                try {
                                    before = isLoggable ? System.currentTimeMillis() : 0;
                                    // The SMTP transport is created at the first receipt of a poll
                                    // and reused for later ones, with its listener added only
                                    // once. It reconnects only when the previous connection has
                                    // dropped.
                                    if (transport == null) {
                                        transport = session.getTransport();
                                        transport.addTransportListener(transportListener);
                                    }
                                    if (!transport.isConnected()) {
                                        transport.connect(loginContext.getLoginUserString("smtp"), String.valueOf(loginService.getPassword()));
                                        if (isLoggable) {
                                            KIM.logger.log(Level.FINER, String.format("Das Anmelden an %s dauerte %5d ms", smtpURL, (System.currentTimeMillis() - before)));
                                        }
                                    }
                                    // Recipients are taken from the built message, whose builders
                                    // add exactly one To address.
                                    transport.sendMessage(messageForMDN, messageForMDN.getAllRecipients());
                                    String mdnMessageID = messageForMDN.getMessageID();
                                    // If the sent message has no Message-ID, a random UUID in
                                    // angle brackets is recorded instead, so the database entry
                                    // still gets a key.
                                    if (mdnMessageID == null || mdnMessageID.isEmpty()) {
                                        mdnMessageID = "<" + UUID.randomUUID() + ">";
                                    }
                                    KIM.logger.log(Level.INFO, "Eine " + (messageBean.getServiceType().equals(Service.QSPB) ? "QSPB-Empfangsbestaetigung_RM " : "MDN ID ") + mdnMessageID + " wurde gesendet an " + messageBean.getSenderString(false));
                                    String logMsg = "Zur Nachricht wurde eine " + (messageBean.getServiceType().equals(Service.QSPB) ? "QSPB-Empfangsbestaetigung_RM" : "MDN") + " gesendet an " + MumpsHelper.escapeQuotationMarks(messageBean.getSenderString(false));
                                    // Records the receipt's sent time and Message-ID under the
                                    // inbox entry, guarded by $D so a missing entry is not
                                    // created, then logs it with the service identifier. The
                                    // sender text goes through escapeQuotationMarks because it
                                    // sits inside an M string literal.
                                    cmd = "S:$D(^KIMMAIL(\"INBX\"," + beanID + ")) ^KIMMAIL(\"INBX\"," + beanID + ",\"mdn\")=" + messageForMDN.getSentDate().getTime() + ",^KIMMAIL(\"INBX\"," + beanID + ",\"mdn\",\"" + mdnMessageID + "\")=\"\" D KVCLOG^KVCONNEH(\"" + messageBean.getUCI() + "\",\"INFO\"," + beanID + "," + messageBean.getServiceType().getIdentifier() + ",\"" + logMsg + "\")";
                                    evaConnector.executeCommand(uci, cmd);
                                    if (auditMode) {
                                        try (FileOutputStream fos = new FileOutputStream(Files.createTempFile(Paths.get("tmp"), mdnMessageID.replaceAll("[\\\\/:\\*\\?\"<>\\| ]+", ""), ".eml").toFile())) {
                                            messageForMDN.writeTo(fos);
                                        } catch (IOException | MessagingException | RuntimeException e) {
                                            KIM.logger.log(Level.WARNING, "", e);
                                        }
                                    }
                                } catch (MessagingException | RemoteException | MumpsExecuteException e) {
                                    KIM.logger.log(Level.WARNING, "Fehler beim Versenden einer MDN", e);
                                }
                            }
                        }
                    } catch (MumpsExecuteException e) {
                        deleteFlag = false;
                        throw e;
                    } catch (RemoteException e) {
                        deleteFlag = false;
                        throw new RemoteException(logTxt + "Fehler beim Abrufen/Verarbeiten der Nachricht", e);
                    } catch (IllegalStateException e) {
                        throw e;
                    } catch (MessagingException | IOException | RuntimeException e) {
                        KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Abrufen/Verarbeiten der Nachricht", e);
                        mailToBlacklist(pop3Message, logTxt);
                        if (debugMode && remoteInbox.isOpen())
                            saveDebugMail(pop3Message);
                    } finally {
                        // Runs after every branch, including each continue. Only flagged messages
                        // count toward maxMessageCount.
                        if (deleteFlag) {
                            loopCount++;
                            if (remoteInbox.isOpen()) {
                                try {
                                    KIM.logger.log(Level.FINE, logTxt + "Die Nachricht wird in der Mailbox gelöscht");
                                    // deleteFlag is always true here, so this sets the DELETED
                                    // flag.
                                    pop3Message.setFlag(Flags.Flag.DELETED, deleteFlag);
                                } catch (RuntimeException | MessagingException ex) {
                                    KIM.logger.log(Level.WARNING, "Fehler bei der Setzen des Delete-Flags: " + ex.getMessage());
                                }
                            } else {
                                KIM.logger.log(Level.INFO, logTxt + "Delete-Flag kann nicht gesetzt werden: remote inbox nicht offen");
                            }
                        }
                        // An empty NOTICE is dispatched after each message, whatever its outcome.
                        new StoreEvent(store, StoreEvent.NOTICE, "").dispatch(storeListener);
                    }
                }
            } catch (RuntimeException | MumpsExecuteException | MessagingException | RemoteException e) {
                KIM.logger.log(Level.WARNING, "Fehler beim Abrufen/Verarbeiten von Nachrichten", e);
            } finally {
                if (remoteInbox != null && remoteInbox.isOpen()) {
                    try {
                        KIM.logger.log(Level.FINE, "Der Posteingang wird geschlossen");
                        remoteInbox.close();
                        KIM.logger.log(Level.INFO, "Der Posteingang wurde geschlossen");
                    } catch (RuntimeException | MessagingException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Schliessen des Posteingangs", e);
                    }
                }
                if (transport != null) {
                    try {
                        KIM.logger.log(Level.FINE, "Der Postausgang wird geschlossen");
                        transport.close();
                        KIM.logger.log(Level.INFO, "Der Postausgang wurde geschlossen");
                    } catch (RuntimeException | MessagingException e) {
                        KIM.logger.log(Level.WARNING, "Fehler beim Schliessen des Postausgangs", e);
                    }
                    // The listener is removed even when close failed.
                    transport.removeTransportListener(transportListener);
                }
                if (store != null) {
                    try {
                        KIM.logger.log(Level.FINE, "Die Mailbox wird geschlossen");
                        store.close();
                        KIM.logger.log(Level.INFO, "Die Mailbox wurde geschlossen");
                    } catch (RuntimeException | MessagingException e) {
                        KIM.logger.log(Level.INFO, "Fehler beim Schliessen der Mailbox", e);
                    }
                    // Store listeners are removed whether or not close succeeded.
                    store.removeStoreListener(storeListener);
                    store.removeConnectionListener(connectionListener);
                }
                try {
                    KIM.logger.log(Level.FINE, "Die Sperre auf den Posteingang wird freigegeben");
                    // Resets the lock set by MAILLOCK^KVCONNER by storing an empty string in
                    // ^KIMMLOCK("INBX").
                    evaConnector.executeCommandWithoutStringTranslation(uci, "S ^KIMMLOCK(\"INBX\")=\"\"");
                } catch (MumpsExecuteException | RemoteException e) {
                    KIM.logger.log(Level.WARNING, "Fehler bei der Freigabe der Sperre auf den Posteingang", e);
                }
                if (receivedBeanIDs.length() > 0) {
                    try {
                        // Tells all listening clients matching "EVAClient.*" which inbox IDs were
                        // added. Example: "EVACLIENT KIM UPDATE INBX * ADD 41,42".
                        evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE INBX * ADD " + receivedBeanIDs.toString());
                    } catch (RemoteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler bei der Benachrichtigung der EVA Arbeitsplätze über Update Posteingang", e);
                    }
                }
                if (receivedMdnIDs.length() > 0) {
                    try {
                        // Likewise for sent mails whose receipt was matched, sent as an UPDATE of
                        // the "SENT" list.
                        evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE SENT * UPDATE " + receivedMdnIDs.toString());
                    } catch (RemoteException e) {
                        KIM.logger.log(Level.WARNING, "Fehler bei der Benachrichtigung der EVA Arbeitsplätze über Update Postausgang", e);
                    }
                }
            }
        } finally {
            // Reached on every path once the lock is held, so listeners always see DONE and
            // runLock is released by the thread that holds it.
            setState(SwingWorker.StateValue.DONE);
            runLock.unlock();
        }
    }

    /**
     * Raises the failure counter for the message's ID with $I, which starts a missing node from 0
     * and returns the new value. Example: a third failure returns 3, and mailIsBlackListed then
     * skips the message. A message without a Message-ID is not counted, only logged.
     */
    private void mailToBlacklist(MimeMessage mimeMessage, String logTxt) {
        String cmd;
        String msgId;
        try {
            msgId = mimeMessage.getMessageID();
            if (msgId == null || msgId.isBlank()) {
                throw new MessagingException("MessageID ist undefiniert");
            }
            cmd = "W +$I(^KIMMAILI(\"blacklist\",\"" + msgId.replace("\"", "\"\"") + "\"))";
            // A reply that is not numeric is logged as a database error.
            int result = Integer.parseInt(evaConnector.executeCommand(uci, cmd));
            KIM.logger.log(Level.INFO, logTxt + "Es wurde bisher " + result + " mal vergeblich versucht die Nachricht zu empfangen");
        } catch (MessagingException ex) {
            KIM.logger.log(Level.WARNING, "Fehler beim Abrufen/Verarbeiten einer Nachrichte", ex);
        } catch (RemoteException | NumberFormatException | MumpsExecuteException ex) {
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
        }
    }

    /**
     * Reads the counter with +$G, so an unknown ID reads as 0. Values above 2 mean three or more
     * failed attempts: the message is skipped and kept on the server. Example: counter 2 is still
     * processed, counter 3 is skipped. On any error, and for a missing Message-ID, the message is
     * processed normally.
     */
    private boolean mailIsBlackListed(String msgId, String logTxt) {
        if (msgId == null || msgId.isBlank()) {
            return false;
        }
        try {
            String cmd = "W +$G(^KIMMAILI(\"blacklist\",\"" + msgId.replace("\"", "\"\"") + "\"))";
            if (Integer.parseInt(evaConnector.executeCommand(uci, cmd)) > 2) {
                KIM.logger.log(Level.INFO, logTxt + "Es wurde 3 mal vergeblich versucht die Nachricht zu empfangen, die Nachricht wird ausgelassen");
                return true;
            }
            else {
                return false;
            }
        } catch (RemoteException | NumberFormatException | MumpsExecuteException ex) {
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
        }
        return false;
    }

    /**
     * Checks whether the Message-ID is already indexed for the inbox or the trash. $D is nonzero
     * for either node, and the M "!" (or) turns that into "1" or "0". Only the exact reply "1"
     * counts as received; a missing ID or a database error counts as new.
     */
    private boolean mailAlreadyReceived(String msgId, String logTxt) {
        if (msgId == null || msgId.isBlank()) {
            return false;
        }
        try {
            String escapedMsgId = msgId.replace("\"", "\"\"");
            String cmd = "W $D(^KIMMAILI(\"MSGID\",\"" + escapedMsgId + "\",\"INBX\"))!$D(^KIMMAILI(\"MSGID\",\"" + escapedMsgId + "\",\"TRSH\"))";
            if (Objects.equals(evaConnector.executeCommand(uci, cmd), "1")) {
                KIM.logger.log(Level.INFO, logTxt + "Die Nachricht wurde bereits empfangen");
                return true;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            KIM.logger.log(Level.WARNING, "Fehler beim Aufruf einer Datenbankfunktion", ex);
        }
        return false;
    }

    /**
     * Writes every .ldt or .pdf attachment of the mail into the DFUE folder below the path that
     * getMyEvaext returns for this UCI and EIO, and logs one database entry per file.
     */
    private void saveLdtBefund(MimeMessage mimeMessage, MessageBean messageBean, String logTxt) {
        try {
            // Only a multipart body is scanned; any other content writes no files.
            if (mimeMessage.getContent() instanceof MimeMultipart mp) {
                String fileName;
                File dfueFolder = new File(KIM.evaConnector.getMyEvaext(uci, KIM.evaClient.getEIO()) + File.separator + "DFUE");
                int bodyPartCount = mp.getCount();
                for (int bpIndex = 0; bpIndex < bodyPartCount; bpIndex++) {
                    BodyPart bp = mp.getBodyPart(bpIndex);
                    fileName = bp.getFileName();
                    // Parts without a file name, such as the text body, are skipped.
                    if (fileName == null) continue;
                    try {
                        // File names in MIME encoded-word form are decoded; if the charset is
                        // unknown, the raw name is kept.
                        fileName = MimeUtility.decodeText(fileName);
                    } catch (UnsupportedEncodingException e) {
                        KIM.logger.log(Level.WARNING, "", e);
                    }
                    // Verzeichnisanteile des Anhangsnamens verwerfen
                    fileName = new File(fileName).getName();
                    // The extension test ignores case. An existing file with the same name is
                    // overwritten, because FileOutputStream truncates by default.
                    if (fileName.toLowerCase().endsWith(".ldt") ||
                            fileName.toLowerCase().endsWith(".pdf")) {
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dfueFolder + File.separator + fileName))) {
                            bp.getDataHandler().writeTo(bos);
                            KIM.logger.log(Level.INFO, logTxt + "Die LDT-Befunddatei " + fileName + " wurde im LDT-Übergabeordner gespeichert");
                            String logMsg = "Die LDT-Befunddatei " + fileName + " wurde im LDT-Übergabeordner gespeichert";
                            String logCmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"INFO\"," + messageBean.getID() + "," + messageBean.getServiceType().getIdentifier() + ",\"" + logMsg.replaceAll("\"", "") + "\")";
                            evaConnector.executeCommand(uci, logCmd);
                        }
                    }
                }
            }
        } catch (MumpsExecuteException | IndexOutOfBoundsException | MessagingException | IOException e) {
            // An error stops handling of the remaining attachments; files already written stay
            // where they are.
            KIM.logger.log(Level.WARNING, logTxt + "Fehler beim LDT-Mailanhang", e);
        }
    }

    /**
     * Writes diagnostics for a failed message: the sender list and subject go into the log, then
     * the message's raw content, with its transfer encoding intact, goes into TEMP/curl below the
     * path from getPathToEvaextEio.
     */
    private void saveDebugMail(MimeMessage mimeMessage) {

        Random random = new Random(System.currentTimeMillis());
        String pathEvaext = KIM.evaClient.getPathToEvaextEio() +
                File.separator + "TEMP" +
                File.separator + "curl";
        // The file name uses a random int seeded with the current time, so it can be negative, for
        // example "KIM_-1234.bin"; a name clash overwrites the older dump.
        String filename = "KIM_" + random.nextInt() + ".bin";

        try {
            Address[] fromAddress = mimeMessage.getFrom();
            if (fromAddress != null) {
                StringBuilder sbFrom = new StringBuilder();
                // Each address is followed by a comma, so the logged list ends with one.
                for (Address address : fromAddress) {
                    sbFrom.append(address.toString()).append(",");
                }
                KIM.logger.log(Level.WARNING, "Fehlerhafte Nachricht hat Absender " + sbFrom.toString());
            }
            String subject = mimeMessage.getSubject();
            KIM.logger.log(Level.WARNING, "Fehlerhafte Nachricht hat Betreff " + subject);
        } catch (RuntimeException | MessagingException ex) {
            KIM.logger.log(Level.WARNING, "Fehler bei der Debug-Ausgabe: " + ex.getMessage());
        }
        // Both streams are closed by try-with-resources, and the copy uses a 4096-byte buffer. If
        // the folder does not exist, only a warning is logged.
        try (BufferedInputStream in = new BufferedInputStream(mimeMessage.getRawInputStream());
             OutputStream out = new BufferedOutputStream(new FileOutputStream(pathEvaext + File.separator + filename))) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
        } catch (IOException | RuntimeException | MessagingException ex) {
            KIM.logger.log(Level.WARNING, "Fehler bei der Debug-Ausgabe: " + ex.getMessage());
        }
    }

    /**
     * Builds the reply for a QSPB Rueckmeldebericht. Unlike getMessageForMDN it needs no
     * Disposition-Notification-To header: the address comes from Return-Path, or from From when
     * Return-Path is absent. The reply is an ordinary multipart mail with a fixed text rather than
     * a disposition report. A null return means no reply is sent.
     */
    private MimeMessage getQSPBRueckmeldebericht(Session session, String userName, MimeMessage mimeMessage, MessageBean messageBean, String logTxt, long timestamp) {
        KIM.logger.log(Level.FINE, logTxt + "Die Anforderung einer QSPB-Empfangsbestaetigung_RM wird geprüft");
        try {

            String headerValueRP = mimeMessage.getHeader("Return-Path", null);
            if (headerValueRP == null) {
                headerValueRP = mimeMessage.getHeader("From", null);
                if (headerValueRP == null) {
                    KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer QSPB-Empfangsbestaetigung_RM, aber der 'Return-Path' fehlt");
                    return null;
                }
            }
            String rtnAddr = null;
            Matcher mRTN = RFC5322.matcher(headerValueRP);
            // find() takes the first address-like text in the header, which is where the reply
            // goes.
            if (mRTN.find()) {
                try {
                    rtnAddr = mRTN.group();
                } catch (IllegalStateException ignored) {
                }
            }
            if (rtnAddr == null || rtnAddr.isEmpty()) {
                KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer QSPB-Empfangsbestaetigung_RM,aber die Adresse in 'Return-Path' konnte nicht ermittelt werden");
                return null;
            }

            MimeMessage responseMessage = new MimeMessage(session);
            // The reply's service header comes from the received mail's service type via
            // getValueForMDN(true), and the sender system header adds the client version.
            responseMessage.setHeader("X-KIM-Dienstkennung", messageBean.getServiceType().getValueForMDN(true));
            responseMessage.setHeader("X-KIM-Sendersystem", "EVA;V" + KIM.evaClient.getVersion());
            responseMessage.setHeader("In-Reply-To", mimeMessage.getMessageID());
            responseMessage.setFrom(new InternetAddress(userName));
            responseMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(rtnAddr));
            String subject = messageBean.getServiceType().getSubjectForMDN();
            // The subject is set only if the service defines a non-empty one.
            if (!subject.isEmpty()) {
                responseMessage.setSubject(subject);
            }

            // The anonymous subclass forces Content-Transfer-Encoding to 8bit after JavaMail has
            // chosen its own encoding in updateHeaders, so the UTF-8 text is sent unencoded.
            // saveChanges below triggers this override.
            MimeBodyPart bodyPart = new MimeBodyPart() {
                protected void updateHeaders() throws MessagingException {
                    super.updateHeaders();
                    setHeader("Content-Transfer-Encoding", "8bit");
                }
            };

            bodyPart.setContent("Die Nachricht wurde empfangen.", "text/plain; charset=utf-8");
            // The Date is the server timestamp of the received mail; run later stores this value
            // as the time the receipt was sent.
            responseMessage.setSentDate(new Date(timestamp));
            responseMessage.setContent(new MimeMultipart(bodyPart));
            responseMessage.saveChanges();
            return responseMessage;
        } catch (MessagingException e) {
            KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Erstellen einer QSPB-Empfangsbestaetigung_RM", e);
            return null;
        }
    }

    /**
     * Returns a disposition-notification MDN for a received mail, or null when none should be
     * sent. The checks run in this order: the mail must have Disposition-Notification-To, a known
     * service header and an address in that header. If Return-Path is present, its address must
     * equal that one, ignoring case. Finally, the suppression flag for eArztbrief or eNachricht
     * must not be set.
     */
    private MimeMessage getMessageForMDN(Session session, String userName, boolean suppressArztbriefMDN, boolean suppressNachrichtMDN, MimeMessage mimeMessage, MessageBean messageBean, String logTxt, long timestamp) {
        KIM.logger.log(Level.FINE, logTxt + "Die Nachricht wird auf die Anforderung einer MDN geprüft");
        try {
            String headerValueDNT = mimeMessage.getHeader("Disposition-Notification-To", null);
            if (headerValueDNT == null) {
                KIM.logger.log(Level.FINE, logTxt + "Die Nachricht enthält keine Anforderung einer MDN");
                return null;
            }

            // Read from the received mail again rather than taken from run's local variable, so a
            // mail that only got the "Undefiniert;;" default in run returns null here.
            String serviceHeader = mimeMessage.getHeader("X-KIM-Dienstkennung", null);
            if (serviceHeader == null) {
                KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer MDN, aber es fehlt das Header-Element 'X-KIM-Dienstkennung'");
                return null;
            }
            // Undefiniert is the value resolve gives for an unknown header, and it gets no MDN.
            if (Objects.equals(Service.resolve(serviceHeader), Service.Undefiniert)) {
                KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer MDN, aber das Header-Element 'X-KIM-Dienstkennung' hat den unbekannten Inhalt " + serviceHeader);
                return null;
            }

            String dntAddr = null;
            Matcher mDNT = RFC5322.matcher(headerValueDNT);
            if (mDNT.find()) {
                try {
                    dntAddr = mDNT.group();
                } catch (IllegalStateException ignored) {
                }
            }
            if (dntAddr == null || dntAddr.isEmpty()) {
                KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer MDN, aber die Adresse in 'Disposition-Notification-To' konnte nicht ermittelt werden");
                return null;
            }

            String headerValueRP = mimeMessage.getHeader("Return-Path", null);
            // Without Return-Path the Disposition-Notification-To address is used unchecked. With
            // one, both must match, so the receipt only goes to the address in Return-Path.
            if (headerValueRP != null) {
                String rtnAddr = null;
                Matcher mRTN = RFC5322.matcher(headerValueRP);
                if (mRTN.find()) {
                    try {
                        rtnAddr = mRTN.group();
                    } catch (IllegalStateException ignored) {
                    }
                }
                if (rtnAddr == null || rtnAddr.isEmpty()) {
                    KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer MDN, aber die Adresse in 'Return-Path' konnte nicht ermittelt werden");
                    return null;
                }
                if (!dntAddr.equalsIgnoreCase(rtnAddr)) {
                    KIM.logger.log(Level.WARNING, logTxt + "Die Nachricht enthält die Anforderung einer MDN, aber die Adressen in 'Disposition-Notification-To' und 'Return-Path' sind nicht identisch");
                    return null;
                }
            }
            KIM.logger.log(Level.FINE, logTxt + "Die Nachricht enthält die Anforderung einer MDN an " + dntAddr);

            Service serviceType = messageBean.getServiceType();

            // Only these two services can be suppressed; every other service always gets its MDN
            // once the header checks pass.
            if (serviceType.equals(Service.eArztbrief) && suppressArztbriefMDN) {
                KIM.logger.log(Level.FINE, logTxt + "Die Nachricht ist ein eArztbrief mit Anforderung einer MDN, das Senden einer MDN bei eArztbriefen ist aber deaktiviert");
                return null;
            }

            if (serviceType.equals(Service.eNachricht) && suppressNachrichtMDN) {
                KIM.logger.log(Level.FINE, logTxt + "Die Nachricht ist eine eNachricht mit Anforderung einer MDN, das Senden einer MDN bei eNachrichten ist aber deaktiviert");
                return null;
            }

            // Uses the German locale, so the weekday is written out in German; the pattern gives
            // weekday, "den", day.month.year, hour:minute and "Uhr".
            final SimpleDateFormat sdf_out = new SimpleDateFormat("EEEE, 'den' dd.MM.yyyy HH:mm 'Uhr'", Locale.GERMAN);

            //Textinhalt für MDN erzeugen
            StringBuilder sb = new StringBuilder();
            sb.append("Ihre Nachricht \"");
            sb.append(mimeMessage.getSubject());
            sb.append("\"\nvom ");
            // Uses the original mail's sent time, or the server time if it has no Date header.
            sb.append(sdf_out.format(new Date(sentTimestamp(mimeMessage, timestamp))));
            sb.append(" wurde erfolgreich empfangen.\n");
            sb.append("\n");
            sb.append("Bitte beachten Sie, dass diese Eingangsbestätigung\n");
            sb.append("automatisch generiert wurde und keiner Lesebestätigung gleichkommt.\n");

            // The machine-readable part names the received mail's Message-ID and the automatic
            // "processed" disposition; run reads the same Original-Message-ID header when it
            // receives MDNs.
            InternetHeaders dspHeaders = new InternetHeaders();
            dspHeaders.addHeader("Original-Message-ID", mimeMessage.getMessageID());
            dspHeaders.addHeader("Disposition", "automatic-action/MDN-sent-automatically;processed");

            DispositionNotification dispositionNotification = new DispositionNotification();
            dispositionNotification.setNotifications(dspHeaders);

            MimeMessage mdnMessage = new MimeMessage(session);
            mdnMessage.setHeader("X-KIM-Dienstkennung", messageBean.getServiceType().getValueForMDN(true));
            mdnMessage.setHeader("X-KIM-Sendersystem", "EVA;V" + KIM.evaClient.getVersion());
            mdnMessage.setHeader("In-Reply-To", mimeMessage.getMessageID());
            mdnMessage.setFrom(new InternetAddress(userName));
            // The MDN goes to the Disposition-Notification-To address, not to From.
            mdnMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(dntAddr));
            String subject = messageBean.getServiceType().getSubjectForMDN();
            if (!subject.isEmpty()) {
                mdnMessage.setSubject(subject);
            }

            // As in the QSPB reply, forces 8bit for the human-readable text part.
            MimeBodyPart mimeBodyPart = new MimeBodyPart() {
                protected void updateHeaders() throws MessagingException {
                    super.updateHeaders();
                    setHeader("Content-Transfer-Encoding", "8bit");
                }
            };
            mimeBodyPart.setContent(sb.toString(), "text/plain; charset=utf-8");

            // MultipartReport combines the text part and the disposition notification into one
            // multipart/report body.
            MultipartReport multipartReport = new MultipartReport();
            multipartReport.setReport(dispositionNotification);
            multipartReport.setTextBodyPart(mimeBodyPart);

            mdnMessage.setContent(multipartReport);
            mdnMessage.setSentDate(new Date(timestamp));
            // saveChanges fills in derived headers such as Message-ID, which run records after
            // sending.
            mdnMessage.saveChanges();
            return mdnMessage;
        } catch (MessagingException e) {
            // Any JavaMail error while checking or building only logs a warning, and no MDN is
            // sent.
            KIM.logger.log(Level.WARNING, logTxt + "Fehler beim Prüfen/Erstellen von MDN", e);
            return null;
        }
    }
}
