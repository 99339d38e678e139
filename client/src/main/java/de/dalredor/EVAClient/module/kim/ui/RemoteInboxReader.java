/*
 * Lists the messages waiting in a POP3 inbox while a progress dialog is shown, without removing
 * anything from the server. readRemoteInboxList builds a fresh worker from the reader's connector,
 * UCI, logger and login service, hands it to a ProgressDialog and casts what showDialog returns to
 * the message list. The worker checks login and connector state on a background thread, opens the
 * inbox read-only and turns each message's headers into a RemoteInboxMessage. It then closes the
 * folder and the store in a finally block, and done publishes the result as a "RESULT" property
 * change.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.sun.mail.pop3.POP3Folder;

import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.RemoteInboxMessage;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.login.LoginService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingWorker;

/**
 * A SwingWorker can run only once, so each call below creates a new worker instead of keeping one
 * in a field.
 */
public class RemoteInboxReader {
    private EVAConnector evaConnector;
    private String uci;
    private Logger logger;
    private LoginService loginService;

    public RemoteInboxReader(EVAConnector evaConnector, String uci, Logger logger, LoginService loginService) {
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.logger = logger;
        this.loginService = loginService;
    }

    /**
     * The suppression covers the generic cast of the dialog's untyped result, which erasure keeps
     * from being checked at run time.
     */
    @SuppressWarnings("unchecked")
    public List<RemoteInboxMessage> readRemoteInboxList() {
        RemoteInboxListWorker remoteInboxListWorker = new RemoteInboxListWorker(evaConnector, uci, logger, loginService);
        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, remoteInboxListWorker, KIM.evaClient.getMainFrame(), null, false, null, true, "KIM", "Erstelle Nachrichtenvorschau", "Die Liste der Nachrichten wird abgerufen...");
        return (List<RemoteInboxMessage>) progressDialog.showDialog();
    }

    /**
     * Takes its own copies of the connection inputs rather than reading the enclosing instance's
     * fields.
     */
    private class RemoteInboxListWorker extends SwingWorker<List<RemoteInboxMessage>, Void> {

        private final EVAConnector evaConnector;
        private final String uci;
        private final Logger logger;
        private final LoginService loginService;

        public RemoteInboxListWorker(EVAConnector evaConnector, String uci, Logger logger, LoginService loginService) {
            this.evaConnector = evaConnector;
            this.uci = uci;
            this.logger = logger;
            this.loginService = loginService;
        }

        /**
         * Every early exit returns the empty list, which keeps "nothing to fetch" apart from the
         * null that done publishes when this method throws.
         */
        @Override
        protected List<RemoteInboxMessage> doInBackground() throws Exception {

            List<RemoteInboxMessage> messageList = new ArrayList<>();

            logger.log(Level.FINE, "Starte " + getClass().getSimpleName());

            Session session = loginService.getSession();
            LoginContext loginContext = loginService.getLoginContext();
            // Session and context are fetched first, so a single test rejects a logged-out user or
            // either missing piece.
            if (!loginService.isLoggedIn() || session == null || loginContext == null) {
                logger.log(Level.FINE, "Nachrichten werden nicht abgerufen, es ist kein Benutzer angemeldet");
                return messageList;
            }

            if (evaConnector == null || evaConnector.getEVADirect() == null) {
                logger.log(Level.INFO, "Nachrichten werden nicht abgerufen, EVADirect ist nicht verbunden");
                return messageList;
            }

            // a missing UCI is only logged, the messages are read anyway
            if (uci == null || uci.isEmpty()) {
                logger.log(Level.INFO, "Nachrichten werden nicht abgerufen, es ist kein UCI gesetzt");
            }

            String pop3URL = String.format("%s://%s@%s:%s",
                    session.getProperty("mail.store.protocol"),
                    loginContext.getUserName(),
                    session.getProperty("mail.host"),
                    session.getProperty("mail.pop3.port"));

            boolean debugMode = KIM.isDebugMode();
            // Checked once, so the timestamp is taken only when the login time will actually be
            // logged.
            boolean isLoggable = logger.isLoggable(Level.FINER);
            session.setDebug(debugMode);

            Store store = null;
            POP3Folder remoteInbox = null;
            try {
                String msgTxt = pop3URL + " wird geöffnet";
                logger.log(Level.INFO, msgTxt);
                long before = 0;
                if (isLoggable) {
                    before = System.currentTimeMillis();
                }
                store = session.getStore();
                // The store uses the session's configured host and port, and the credentials come
                // from the login context and login service.
                store.connect(loginContext.getLoginUserString("pop3"), String.valueOf(loginService.getPassword()));
                Folder folder = store.getFolder("INBOX");
                // Any other folder type logs a warning and returns the empty list, and the finally
                // block still closes the store.
                if (folder instanceof POP3Folder) {
                    remoteInbox = (POP3Folder) folder;
                    // Read-only mode means the listing cannot mark messages for deletion on the
                    // server.
                    remoteInbox.open(POP3Folder.READ_ONLY);
                    if (isLoggable) {
                        logger.log(Level.FINER, String.format("Das Anmelden an %s dauerte %5d ms", pop3URL,
                                System.currentTimeMillis() - before));
                    }
                } else {
                    msgTxt = "Der Posteingangsordner von " + store.getURLName() + " ist kein POP3 Ordner";
                    logger.log(Level.WARNING, msgTxt);
                    return messageList;
                }
                int messageCount = remoteInbox.getMessageCount();
                String message;
                // A count of zero or less logs at FINE and returns the empty list. One message and
                // several messages get different INFO wordings.
                if (messageCount == 1) {
                    logger.log(Level.INFO, "Es liegt eine Nachricht zum Abholen bereit");
                } else if (messageCount > 1) {
                    logger.log(Level.INFO, "Es liegen " + messageCount + " Nachrichten zum Abholen bereit");
                } else {
                    message = "Es liegen keine Nachrichten zum Abholen bereit";
                    logger.log(Level.FINE, message);
                    return messageList;
                }
                int messageNr = 0;
                for (Message m : remoteInbox.getMessages()) {
                    // Thread.interrupted clears the flag, so it is set again before breaking, and
                    // the entries collected so far are still returned.
                    if (Thread.interrupted()) {
                        message = String.format("Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen",
                                messageNr);
                        logger.log(Level.INFO, message);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (!remoteInbox.isOpen()) {
                        message = String.format(
                                "Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen: remote inbox nicht offen",
                                messageNr);
                        // Clearing the reference keeps the finally block from trying to close a
                        // folder that is already closed.
                        remoteInbox = null;
                        logger.log(Level.INFO, message);
                        break;
                    }
                    // Counted before the headers are read, so an interruption before the third
                    // message reports 2 processed.
                    messageNr++;
                    msgTxt = "Lese Header zu Nachricht Nr. " + messageNr;
                    logger.log(Level.INFO, msgTxt);
                    String logTxt = "Nachricht Nr. " + messageNr + " ";
                    // The POP3 provider's messages are MimeMessage subclasses, which is what makes
                    // getMessageID available.
                    MimeMessage pop3Message = (MimeMessage) m;
                    String messageID = pop3Message.getMessageID();

                    // The fallback text and the first sender are only used in the log line. The
                    // list entry receives the raw getFrom array, which may be null.
                    String from = "'unbekannter Sender'";
                    Address[] getFrom = pop3Message.getFrom();
                    if (getFrom != null && getFrom.length > 0) {
                        Address adr = getFrom[0];
                        if (adr != null) {
                            from = adr.toString();
                        }
                    }
                    logTxt += "ID " + messageID
                            + " From " + from
                            + " Subject " + pop3Message.getSubject();
                    logTxt += ": Nachricht wird zur Liste hinzugefügt";
                    logger.log(Level.INFO, logTxt);
                    // getHeader returns null when the message has no X-KIM-Dienstkennung header,
                    // and that null is passed on unchanged.
                    messageList.add(new RemoteInboxMessage(messageID, m.getFrom(), m.getSubject(),
                            m.getHeader("X-KIM-Dienstkennung"), m.getAllRecipients(), m.getSentDate()));
                }
            } catch (MessagingException ex) {
                // Only the message text is logged, and the list built so far is returned. Other
                // exceptions reach done as an ExecutionException.
                logger.log(Level.WARNING, ex.getMessage());
            } finally {
                if (remoteInbox != null && remoteInbox.isOpen()) {
                    try {
                        logger.log(Level.FINE, "Der Posteingang wird geschlossen");
                        remoteInbox.close();
                        logger.log(Level.INFO, "Der Posteingang wurde geschlossen");
                    } catch (RuntimeException | MessagingException ex) {
                        logger.log(Level.WARNING, "Fehler beim Schliessen des Posteingangs", ex);
                    }
                }
                // The folder and the store have separate try blocks, so a failure while closing
                // the folder does not leave the store open.
                if (store != null) {
                    try {
                        logger.log(Level.FINE, "Die Mailbox wird geschlossen");
                        store.close();
                        logger.log(Level.INFO, "Die Mailbox wurde geschlossen");
                    } catch (RuntimeException | MessagingException ex) {
                        logger.log(Level.INFO, "Fehler beim Schliessen der Mailbox", ex);
                    }
                }
            }
            return messageList;
        }

        @Override
        protected void done() {
            List<RemoteInboxMessage> remoteInboxList = null;
            try {
                remoteInboxList = get();
            } catch (InterruptedException | CancellationException ex) {
                logger.log(Level.INFO, "Abbruch");
            } catch (ExecutionException ex) {
                logger.log(Level.WARNING, "Fehler", ex);
            } finally {
                firePropertyChange("RESULT", null, remoteInboxList);
            }
        }

    }
}
