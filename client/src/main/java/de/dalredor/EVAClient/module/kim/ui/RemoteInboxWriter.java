/*
 * Removes messages with given Message-IDs from the remote POP3 inbox of the logged-in mailbox and
 * reports which of them could not be marked for deletion. deleteMessages builds a
 * RemoteInboxDeleteWorker and hands it to a ProgressDialog, whose showDialog value is returned as
 * the result list. The worker reads session, login context and password from the shared
 * LoginService, connects, walks the inbox messages, flags those whose Message-ID was requested,
 * and then closes folder and store in a finally block. The returned list starts as a copy of all
 * requested IDs and loses each ID whose delete flag was set.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.sun.mail.pop3.POP3Folder;

import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAClient.module.kim.ui.login.LoginService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingWorker;

/**
 * Realisiert das Löschen von Nachrichten in der remoten Mailbox.
 *
 */
public class RemoteInboxWriter {

    /**
     * Connector, UCI and logger are only passed on to each new worker; the login state itself is
     * read from the LoginService when the worker runs.
     */
    private EVAConnector evaConnector;
    private String uci;
    private Logger logger;
    /**
     * LoginService, bietet das zum Einloggen bei der Mailbox notwendige LoginContext und das Session-Objekt an.
     */
    private LoginService loginService;

    public RemoteInboxWriter(EVAConnector evaConnector, String uci, Logger logger, LoginService loginService) {
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.logger = logger;
        this.loginService = loginService;
    }

    /**
     * Lösche die Nachrichten mit den in der Liste stehenden Message-Id's. Nachrichten mit anderen Message-Id's werden nicht gelöscht.
     * @param messageIdList Liste der Message-Id's. Ist sie {@code null}, wird keine Löschung durchgeführt.
     * @return Liste der nicht gelöschten Nachrichten. Löschung wurde angefordert, aber im Mail-Server nicht durchgeführt.
     */
    public List<String> deleteMessages(final List<String> messageIdList) {
        // A new worker is built per call because a SwingWorker can be executed only once; the
        // worker reads the given list in the background.
        RemoteInboxDeleteWorker worker = new RemoteInboxDeleteWorker(this.evaConnector, this.uci, this.logger, this.loginService, messageIdList);
        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, worker, KIM.evaClient.getMainFrame(), null, false, null, true,
                "KIM", "Lösche Nachrichten in der remote inbox", "Nachrichten in der remote inbox werden gelöscht...");
        // The value returned by showDialog is cast unchecked to the list type.
        return (List<String>) progressDialog.showDialog();
    }

    /**
     * Does the network work off the event thread; its result is the list of requested IDs whose
     * messages were not flagged for deletion.
     */
    private class RemoteInboxDeleteWorker extends SwingWorker<List<String>, Void> {

        private final EVAConnector evaConnector;
        private final String uci;
        private final Logger logger;
        /**
         * LoginService, bietet das zum Einloggen bei der Mailbox notwendige LoginContext und das Session-Objekt an.
         */
        private final LoginService loginService;
        private final List<String> messageIdList;

        /**
         *
         * @param messageIdList Liste der zu löschenden Message-Id's. Ist sie null, wird keine Verbindung zur Mailbox aufgebaut.
         */
        public RemoteInboxDeleteWorker(EVAConnector evaConnector, String uci, Logger logger, LoginService loginService, List<String> messageIdList) {
            this.evaConnector = evaConnector;
            this.uci = uci;
            this.logger = logger;
            this.loginService = loginService;
            this.messageIdList = messageIdList;
        }

        @Override
        protected List<String> doInBackground() throws Exception {
            // A null list means nothing was requested, so an empty list is returned without
            // contacting the mailbox.
            if (messageIdList == null) {
                return new ArrayList<>();
            }
            // Starts as a copy of every requested ID, and each ID is removed once its message is
            // flagged, so an early return below reports all requested IDs as not deleted. Example:
            // requesting [a, b, c] with only a and c in the inbox returns [b].
            List<String> deletionFailedList = new ArrayList<>();
            for (String messageId : messageIdList) {
                deletionFailedList.add(messageId);
            }
            this.logger.log(Level.FINE, "Starte " + this.getClass().getSimpleName());
            final Session session = loginService.getSession();
            final LoginContext loginContext = loginService.getLoginContext();
            // All three are needed: the session supplies protocol, host and port, and the context
            // supplies the user names.
            if (!loginService.isLoggedIn() || (session == null) || (loginContext == null)) {
                this.logger.log(Level.FINE, "Nachrichten werden nicht abgerufen, es ist kein Benutzer angemeldet");
                return deletionFailedList;
            }
            if ((this.evaConnector == null) || (this.evaConnector.getEVADirect() == null)) {
                this.logger.log(Level.INFO, "Nachrichten werden nicht abgerufen, EVADirect ist nicht verbunden");
                return deletionFailedList;
            }
            if ((this.uci == null) || this.uci.isEmpty()) {
                this.logger.log(Level.INFO, "Nachrichten werden nicht abgerufen, es ist kein UCI gesetzt");
            }
            final String pop3URL = String.format("%s://%s@%s:%s",
                    session.getProperty("mail.store.protocol"),
                    loginContext.getUserName(),
                    session.getProperty("mail.host"),
                    session.getProperty("mail.pop3.port"));
            final boolean debugMode = KIM.isDebugMode();
            // Timing is measured only when FINER is loggable; otherwise before stays 0 and is not
            // used.
            final boolean isLoggable = this.logger.isLoggable(Level.FINER);
            session.setDebug(debugMode);
            Store store = null;
            POP3Folder remoteInbox = null;
            try {
                String msgTxt = pop3URL + " wird geöffnet";
                this.logger.log(Level.INFO, msgTxt);
                final long before = isLoggable ? System.currentTimeMillis() : 0;
                store = session.getStore();
                // Logs in with the POP3 login string from the context and the password from the
                // service, turned into a String with String.valueOf.
                store.connect(loginContext.getLoginUserString("pop3"), String.valueOf(loginService.getPassword()));
                final Folder folder;
                // Only a POP3Folder is processed; any other folder type ends the run with all IDs
                // still listed, and the finally block still closes the store.
                if (!((folder = store.getFolder("INBOX")) instanceof POP3Folder)) {
                    msgTxt = "Der Posteingangsordner von " + String.valueOf(store.getURLName()) + " ist kein POP3 Ordner";
                    this.logger.log(Level.WARNING, msgTxt);
                    return deletionFailedList;
                }
                remoteInbox = (POP3Folder) folder;
                // READ_WRITE is needed so that the DELETED flag can be set on messages.
                remoteInbox.open(Folder.READ_WRITE);
                if (isLoggable) {
                    this.logger.log(Level.FINER, String.format("Das Anmelden an %s dauerte %5d ms", pop3URL, System.currentTimeMillis() - before));
                }
                // With zero messages nothing can match, so the full requested list is returned.
                final int messageCount = remoteInbox.getMessageCount();
                if (messageCount == 1) {
                    this.logger.log(Level.INFO, "Es liegt eine Nachricht zum Abholen bereit");
                } else if (messageCount > 1) {
                    this.logger.log(Level.INFO, "Es liegen " + messageCount + " Nachrichten zum Abholen bereit");
                } else {
                    msgTxt = "Es liegen keine Nachrichten zum Abholen bereit";
                    this.logger.log(Level.FINE, msgTxt);
                    return deletionFailedList;
                }
                int messageNr = 0;

                messageReading:
                for (final Message message : remoteInbox.getMessages()) {
                    // Checked before each message so an interruption, such as
                    // SwingWorker.cancel(true), stops the scan; IDs not yet reached stay in the
                    // result.
                    if (Thread.interrupted()) {
                        msgTxt = String.format("Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen", messageNr);
                        this.logger.log(Level.INFO, msgTxt);
                        // Interrupt-Status wiederherstellen, damit der Abbruch nach aussen sichtbar bleibt.
                        Thread.currentThread().interrupt();
                        break messageReading;
                    }
                    // When the folder is no longer open, remoteInbox is set to null so the finally
                    // block does not try to close it.
                    if (!remoteInbox.isOpen()) {
                        msgTxt = String.format("Die Nachrichtenverarbeitung wurde nach %s Nachrichten unterbrochen: remote inbox nicht offen", messageNr);
                        remoteInbox = null;
                        this.logger.log(Level.INFO, msgTxt);
                        break;
                    }
                    messageNr++;
                    msgTxt = "Lese Header zu Nachricht Nr. " + messageNr;
                    this.logger.log(Level.INFO, msgTxt);
                    // Each POP3 message is treated as a MimeMessage to read its Message-ID header.
                    final MimeMessage pop3Message = (MimeMessage) message;
                    String messageID = pop3Message.getMessageID();
                    // Only IDs still in the list are flagged; remove drops one occurrence, so if
                    // two inbox messages share an ID requested once, only the first of them is
                    // flagged.
                    if (deletionFailedList.contains(messageID)) {
                        if (remoteInbox.isOpen()) {
                            try {
                                String logTxt = "Nachricht mit Id " + messageID + " wird in der Remote Inbox gelöscht";
                                KIM.logger.log(Level.FINE, logTxt);
                                // DELETED only marks the message; POP3 removes it when the folder
                                // is closed with expunge, which the close() call in the finally
                                // block does. The ID leaves the list as soon as the flag is set.
                                pop3Message.setFlag(Flags.Flag.DELETED, true);
                                deletionFailedList.remove(messageID);
                            } catch (final RuntimeException | MessagingException ex) {
                                KIM.logger.log(Level.WARNING, "Fehler beim Setzen des Delete-Flags: " + ex.getMessage());
                            }
                        } else {
                            String logTxt = "Nachricht mit Id " + messageID + ": Delete-Flag kann nicht gesetzt werden: remote inbox nicht offen";
                            KIM.logger.log(Level.INFO, logTxt);
                        }
                    }
                }

            } catch (final MessagingException ex) {
                // Connection or folder errors end the scan; IDs not yet flagged remain in the
                // returned list.
                this.logger.log(Level.WARNING, ex.getMessage());
            } finally {
                // The folder is closed before the store, and each close has its own catch, so a
                // failure closing the folder still lets the store be closed.
                if ((remoteInbox != null) && remoteInbox.isOpen()) {
                    try {
                        this.logger.log(Level.FINE, "Der Posteingang wird geschlossen");
                        remoteInbox.close();
                        this.logger.log(Level.INFO, "Der Posteingang wurde geschlossen");
                    } catch (final RuntimeException | MessagingException ex) {
                        this.logger.log(Level.WARNING, "Fehler beim Schliessen des Posteingangs", ex);
                    }
                }
                if (store != null) {
                    try {
                        this.logger.log(Level.FINE, "Die Mailbox wird geschlossen");
                        store.close();
                        this.logger.log(Level.INFO, "Die Mailbox wurde geschlossen");
                    } catch (final RuntimeException | MessagingException ex) {
                        this.logger.log(Level.INFO, "Fehler beim Schliessen der Mailbox", ex);
                    }
                }
            }
            return deletionFailedList;
        }

        @Override
        protected void done() {
            List<String> deletionFailedList = null;
            try {
                deletionFailedList = get();
                // Each ID left in the list is printed to standard output.
                for (String messageId : deletionFailedList) {
                    System.out.println("message-ID: " + messageId);
                }
            } catch (final InterruptedException | CancellationException ex) {
                logger.log(Level.INFO, "Abbruch");
            } catch (final ExecutionException ex) {
                logger.log(Level.WARNING, "Fehler", ex);
            } finally {
                firePropertyChange("RESULT", null, deletionFailedList);
            }
        }
    }
}
