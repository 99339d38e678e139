package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Main panel of the KIM module. It holds the actions that reply to, forward or edit the message
 * selected in the current folder table, and implements the JavaMail listener interfaces.
 */
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener {

    /**
     * Keyed by folder name. Storing -1 for a folder marks its cached contents as invalid after a
     * message was saved through a dialog.
     */
    private final Map<String, Integer> folderMaxElementsMap = new HashMap<>(AbstractBeanTableModel.NUMBER_OF_FOLDERS);

    private String selectedFolder;
    private NavigationSortableTable currentTable;
    private AbstractBeanTableModel currentTableModel;

    
    /**
     * Builds a reply to a message from the folder "INBX". The replyToAll flag selects label,
     * mnemonic, icon and whether the original To and Cc recipients are added.
     */
    public class ReplyAction extends AbstractAction {

        private final ImageIcon icon;
        private final boolean replyToAll;

        public ReplyAction(boolean replyToAll) {
            super();
            this.replyToAll = replyToAll;
            if (!replyToAll) {
                this.icon = Icons.getSmallImageIcon("actions", "mail-reply-sender");
                putValue(Action.NAME, "Antworten");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
                putValue(Action.SHORT_DESCRIPTION, "An den Sender der ausgewählten Nachricht antworten");
            } else {
                this.icon = Icons.getSmallImageIcon("actions", "mail-reply-all");
                putValue(Action.NAME, "Allen antworten");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
                putValue(Action.SHORT_DESCRIPTION, "An den Sender und an alle Empfänger der ausgewählten Nachricht antworten");
            }
            // Starts disabled; the same icon is used for small and large toolbar sizes.
            setEnabled(false);
            putValue(Action.SMALL_ICON, this.icon);
            putValue(Action.LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
            // Replying is allowed only for a selection in the folder "INBX". Any other folder gets
            // the same message as an empty selection.
            if (selectedBean == null || !selectedFolder.equals("INBX")) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Es wurde keine Nachricht aus dem Posteingang ausgewählt.");
                return;
            }
            // Only a MessageBean carries the message ID and MIME message needed for quoting below.
            if (!(selectedBean instanceof MessageBean)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Die Dateien zur ausgewählten Nachricht können nicht gefunden werden.");
                return;
            }
            AbstractBean serviceBean = new ServiceBean();
            // the service type of the original message decides the service type of the reply
            Service origServiceType = selectedBean.getServiceType();
            if (origServiceType.equals(Service.eRezeptKommunikation)) {
                serviceBean.setServiceType(Service.eRezeptKommunikation);
            } else {
                // default service type
                serviceBean.setServiceType(Service.eNachricht);
            }
            // the recipient is always the sender of the original message
            InternetAddress senderOrigMessage = selectedBean.getSender();
            // Without an original sender there is no reply target, so the reply is aborted, unlike
            // forwarding, which shows "???" instead.
            if (senderOrigMessage == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Der Absender der ausgewählten Nachricht konnte nicht bestimmt werden.");
                return;
            }
            // The original sender is always added first. With reply-to-all the To and then the Cc
            // recipients follow in list order.
            serviceBean.addRecipient(senderOrigMessage);
            List<InternetAddress> listRecipients = selectedBean.getRecipients();
            if (replyToAll) {
                // when replying to all, the original recipients and cc recipients are added as well
                if (listRecipients != null) {
                    for (InternetAddress recipient : listRecipients) {
                        serviceBean.addRecipient(recipient);
                    }
                }
                List<InternetAddress> listRecipientsCc = selectedBean.getRecipientsCc();
                if (listRecipientsCc != null) {
                    for (InternetAddress recipient : listRecipientsCc) {
                        serviceBean.addRecipient(recipient);
                    }
                }
            }
            // add message ID of the original message to be replied
            String originalMessageId = ((MessageBean) selectedBean).getMsgID();
            serviceBean.setInReplyTo(originalMessageId);
            
            String subject = selectedBean.getSubject();
            // A null or empty subject yields "AW:" without a trailing space; "Befund" yields "AW:
            // Befund".
            if (subject != null && !subject.isEmpty()) {
                serviceBean.setSubject("AW: " + subject);
            } else {
                serviceBean.setSubject("AW:");
            }

            // the sender of the reply is always the user, able to read the original message
            LoginContext loginContext = KIM.loginService.getLoginContext();
            if (loginContext == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Der Aufrufkontext konnte nicht bestimmt werden.");
                return;
            }
            // The reply uses the lowercased login name as sender address; forwarding and editing
            // use it unchanged.
            String senderAddress = loginContext.getUserName().toLowerCase();
            if (senderAddress == null || senderAddress.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
                return;
            }
            try {
                // Strict parsing: a login name that is not a valid address syntax throws
                // AddressException and aborts the reply.
                serviceBean.setSender(new InternetAddress(senderAddress, true));
            } catch (AddressException ex) {
                String message = "Fehler beim Verarbeiten der eigenen KIM-Mailadresse: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", message);
                KIM.logger.log(Level.SEVERE, null, ex);
                return;
            }            
            String accountId = loginContext.getAccountId();

            
            // quote the content of the original mail in the new mail
            try {
                MimeMessage msg = ((MessageBean) selectedBean).getMimeMessage();
                // getContent returns a MimeMultipart or a String for the cases handled below. Any
                // other content type leaves only the quote header in the text.
                Object msgContent = msg.getContent();
                
                long sentTimestamp = selectedBean.getSentTimestamp();
                String sentString = "???";
                // A timestamp of 0 counts as unknown and is shown as "???". Otherwise it is
                // rendered in the system time zone as day.month.year hour:minute:second.
                if (sentTimestamp != 0L) {
                    LocalDateTime sentDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(sentTimestamp), ZoneId.systemDefault());
                    sentString = sentDateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY));
                }
                StringBuilder sbContent = new StringBuilder("\n\n-------- Ursprüngliche Nachricht --------\n");
                // "Von" uses toString, which can include the display name. The "An" lines below
                // list only the bare addresses, one per line.
                sbContent.append("Betreff: ").append(subject).append("\n").append("Datum: ").append(sentString).append("\n") .append("Von: ").append(senderOrigMessage.toString()).append("\n");
                // The "An:" label is written only when a recipient list exists. The first address
                // follows on the same line, the rest on their own lines.
                if (listRecipients != null) {
                    sbContent.append("An: ");
                    for (InternetAddress recipient : listRecipients) {
                        sbContent.append(recipient.getAddress()).append("\n");
                    }
                }
                sbContent.append("\n");
                if (msgContent instanceof MimeMultipart) {
                    MimeMultipart mp = (MimeMultipart) msg.getContent();
                    BodyPart bp;
                    for (int i = 0; i < mp.getCount(); i++) {
                        bp = mp.getBodyPart(i);
                        // Any part with a disposition, and any undisposed part whose file name
                        // ends in ".pdf", is left out of the quote. Only top-level text/plain and
                        // text/html parts are appended, HTML including its markup.
                        if ((bp.getDisposition() != null) || ((bp.getFileName() != null) && bp.getFileName().endsWith(".pdf"))) {
                            continue;
                        }
                        if (bp.isMimeType("text/plain")) {
                            sbContent.append(bp.getContent().toString());
                        } else if (bp.isMimeType("text/html")) {
                            sbContent.append(bp.getContent().toString());
                        }
                    }
                } else if (msgContent instanceof String) {
                    sbContent.append(msgContent.toString());
                }
                ((ServiceBean) serviceBean).setMessageText(sbContent.toString());
            } catch (IOException | MessagingException ex) {
                // A failure here is reported and logged but does not abort. The reply dialog still
                // opens, without the quoted text.
                String message = "Fehler beim Verarbeiten der ausgewählten Nachricht: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Auf Nachricht antworten", message);
                KIM.logger.log(Level.SEVERE, message, ex);
            }
            // let the user edit the reply in the message dialog
            MessageDialog messageDialog = new MessageDialog("Auf Nachricht antworten", serviceBean, senderAddress,
                                                                accountId, new ArrayList<>());
            // Only a non-null id leads to folder invalidation, sending and reloading. The reply
            // sends the in-memory bean the dialog edited.
            Long beanId = messageDialog.initComponents();
            if (beanId != null) {
                folderMaxElementsMap.put(selectedFolder, -1);
                if (messageDialog.isToBeSent()) {
                    List<ServiceBean> beansToSend = new ArrayList<>();
                    beansToSend.add((ServiceBean) serviceBean);
                    sendBeans(beansToSend);
                }
                reloadTable(null, String.valueOf(beanId));
            }
        }
    }

    /**
     * Forwards a message from the folder "INBX" with its quoted text and its attachments saved as
     * temporary files.
     */
    public class ForwardAction extends AbstractAction {

        private final ImageIcon icon;

        public ForwardAction() {
            super();
            this.icon = Icons.getSmallImageIcon("actions", "mail-forward");
            putValue(NAME, "Weiterleiten");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(SHORT_DESCRIPTION, "Die ausgewählte Nachricht weiterleiten");
            putValue(SMALL_ICON, this.icon);
            putValue(LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
            if (selectedBean == null || !selectedFolder.equals("INBX")) {
                OkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Es wurde keine Nachricht aus dem Posteingang ausgewählt.");
                return;
            }
            if (!(selectedBean instanceof MessageBean)) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Die ausgewählte Nachricht hat nicht das richtige Format.");
                return;
            }
            AbstractBean serviceBean = new ServiceBean();
            // sender of the original message, shown in the quoted header
            InternetAddress senderOrigMessage = selectedBean.getSender();
            String senderString;
            // A missing sender does not abort forwarding; the quote header then shows "???".
            if (senderOrigMessage == null) {
                senderString = "???";
            } else {
                senderString = senderOrigMessage.toString();
            }
            // add message ID of the forwarded message
            String originalMessageId = ((MessageBean) selectedBean).getMsgID();
            serviceBean.setInReplyTo(originalMessageId);           
            String subject = selectedBean.getSubject();
            // Only a null subject gives "WG:". An empty subject gives "WG: " with a trailing
            // space.
            if (subject == null) {
                serviceBean.setSubject("WG:");
            } else {
                serviceBean.setSubject("WG: " + subject);
            }
            // the user being logged in is per definition always the sender
            List<File> listAttachments = new ArrayList<>();
            LoginContext loginContext = KIM.loginService.getLoginContext();
            if (loginContext == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Der Aufrufkontext konnte nicht bestimmt werden.");
                return;
            }
            String senderAddress = loginContext.getUserName();
            if (senderAddress == null || senderAddress.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
                return;
            }
            try {
                serviceBean.setSender(new InternetAddress(senderAddress, true));
            } catch (AddressException ex) {
                String message = "Fehler bei der Bestimmung des Absenders: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", message);
                KIM.logger.log(Level.SEVERE, null, ex);
                return;
            }         
            String accountId = loginContext.getAccountId();
            // derive recipient addresses from selected bean
            List<InternetAddress> listRecipients = selectedBean.getRecipients();

            // take the original message and manipulate the data to be used as new content (quoted message, attachments in MessageDialog)
            try {
                MimeMessage msg = ((MessageBean) selectedBean).getMimeMessage();
                // Unlike replying, forwarding needs the MIME message for the attachments, so a
                // null message aborts here.
                if (msg == null) {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", "Die Daten der ausgewählten Nachricht können nicht verarbeitet werden");
                    return;
                }
                Object msgContent = msg.getContent();
                
                long sentTimestamp = selectedBean.getSentTimestamp();
                String sentString = "???";
                if (sentTimestamp != 0L) {
                    LocalDateTime sentDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(sentTimestamp), ZoneId.systemDefault());
                    sentString = sentDateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY));
                }
                StringBuilder sbContent = new StringBuilder("\n\n-------- Ursprüngliche Nachricht --------\n");
                sbContent.append("Betreff: ").append(subject).append("\n").append("Datum: ").append(sentString).append("\n") .append("Von: ").append(senderString).append("\n");
                if (listRecipients != null) {
                    sbContent.append("An: ");
                    for (InternetAddress recipient : listRecipients) {
                        sbContent.append(recipient.getAddress()).append("\n");
                    }
                }
                sbContent.append("\n");

                if (msgContent instanceof MimeMultipart) {
                    MimeMultipart mp = (MimeMultipart) msgContent;
                    BodyPart bp;

                    // Temp-Verzeichnis ermitteln
                    String tempdir = System.getProperty("java.io.tmpdir");
                    // Puffer für das Kopieren der Anhänge
                    byte[] buffer = new byte[4096];

                    for (int i = 0; i < mp.getCount(); i++) {
                        bp = mp.getBodyPart(i);
                        // bei null ist der Text in der Nachricht und KEIN Dateianhang gemeint
                        String disposition = bp.getDisposition();
                        // Parts without a disposition are body text; PDFs among them are neither
                        // quoted nor attached. Parts whose disposition does not contain
                        // "attachment", such as inline parts, are skipped entirely.
                        if (disposition == null) {
                            if ((bp.getFileName() != null) && (bp.getFileName().endsWith(".pdf"))) {
                                continue;
                            }                            
                            if (bp.isMimeType("text/plain")) {
                                sbContent.append(bp.getContent().toString()); 
                            }
                            else if (bp.isMimeType("text/html")) {
                                sbContent.append(bp.getContent().toString()); 
                            }
                        }
                        else if (disposition.contains(Part.ATTACHMENT)) {
                            String filename = bp.getFileName();
                            // save attachment to local file; only the plain file name is used inside the temp directory
                            String fullpath = new File(tempdir, new File(String.valueOf(filename)).getName()).getPath();
                            // Both streams are closed even if copying fails. The IOException then
                            // reaches the outer catch: the message text stays unset, files saved
                            // so far remain in the list, and the dialog still opens.
                            try (InputStream inputStream = bp.getInputStream();
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fullpath))) {
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    bos.write(buffer, 0, bytesRead);
                                }
                            }
                            // add file to list of attachments...
                            listAttachments.add(new File(fullpath));
                        }
                    }
                } else if (msgContent instanceof String) {
                    sbContent.append(msgContent.toString());
                }
                ((ServiceBean) serviceBean).setMessageText(sbContent.toString());
            } catch (IOException | MessagingException ex) {
                String message = "Fehler beim Verarbeiten der ausgewählten Nachricht: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht weiterleiten", message);
                KIM.logger.log(Level.SEVERE, message, ex);
            }
            // let the user edit the forwarded message in the message dialog
            MessageDialog messageDialog = new MessageDialog("Nachricht weiterleiten", serviceBean, senderAddress, accountId, listAttachments);
            Long beanId = messageDialog.initComponents();
            if (beanId != null) {
                folderMaxElementsMap.put(selectedFolder, -1);
                if (messageDialog.isToBeSent()) {
                    // local method sendBeans() expects a list of Beans... so lets create it locally
                    List<ServiceBean> beansToSend = new ArrayList<>();
                    try {
                        // Unlike replying, forwarding sends the bean rebuilt from the stored
                        // "OUBX" entry for beanId, not the in-memory serviceBean.
                        Globals globals = KIM.evaConnector.getGlobals(KIM.uci, "KIMMAIL", 4, new String[]{"OUBX", String.valueOf(beanId)});
                        GlobalMap globalMap = globals.getGlobalMap();
                        ServiceBean beanToSend = new ServiceBean(KIM.uci, beanId, ((ServiceBean) serviceBean).getServiceType().getIdentifier(), globalMap);
                        beansToSend.add(beanToSend);
                        sendBeans(beansToSend);
                    } catch (MessagingException | IOException ex) {
                        String message = "Fehler beim Versenden einer Nachricht: " + ex.getMessage();
                        KIM.logger.log(Level.WARNING, message);
                    } catch (MumpsExecuteException ex) {
                        String message = "Fehler beim Zugriff auf die Datenbank: " + ex.getMessage();
                        KIM.logger.log(Level.SEVERE, message);
                    }
                }
                reloadTable(null, String.valueOf(beanId));
            }
        }
    }
    
    /**
     * Reopens a message from the folder "OUBX" in the message dialog, with its text loaded from
     * the draft directory.
     */
    public class EditAction extends AbstractAction {

        private final ImageIcon icon;

        public EditAction() {
            super();
            this.icon= Icons.getSmallImageIcon("actions", "mail-flag");
            putValue(NAME, "Bearbeiten");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "Die ausgewählte Nachricht bearbeiten");
            putValue(SMALL_ICON, this.icon);
            putValue(LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            AbstractBean selectedBean = getSelectedBean(currentTable, currentTableModel);
            // Editing is allowed only for a selection in the folder "OUBX".
            if (selectedBean == null || !selectedFolder.equals("OUBX")) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "eNachricht bearbeiten", "Es wurde keine Nachricht aus dem Postausgang ausgewählt.");
                return;
            }                
            String subject = selectedBean.getSubject();
            // Normalises a null subject to an empty string; a non-null subject is set back
            // unchanged.
            if (subject == null) {
                selectedBean.setSubject("");
            } else {
                selectedBean.setSubject(subject);
            }
            // the user being logged in is per definition always the sender
            LoginContext loginContext = KIM.loginService.getLoginContext();
            if (loginContext == null) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "eNachricht bearbeiten", "Der Aufrufkontext konnte nicht bestimmt werden.");
                return;
            }
            String senderAddress = loginContext.getUserName();
            if (senderAddress == null || senderAddress.isEmpty()) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "eNachricht bearbeiten", "Die eigene KIM-Mailadresse konnte nicht bestimmt werden.");
                return;
            }
            String accountId = loginContext.getAccountId();
            
            // A selection that is not a ServiceBean is ignored without any message to the user.
            if (selectedBean instanceof ServiceBean) {
                ServiceBean serviceBean = (ServiceBean) selectedBean;
                String messageText = serviceBean.getMessageTextFromDraftDir();
                // A missing draft text opens the dialog with an empty body instead of null.
                if (messageText == null) {
                    messageText = "";
                }
                serviceBean.setMessageText(messageText);
                
                MessageDialog messageDialog = new MessageDialog("Nachricht bearbeiten", selectedBean, senderAddress, accountId, new ArrayList<>());
                Long beanId = messageDialog.initComponents();
                if (beanId != null) {
                    // set maximum elements for selected folder and mark contents as invalid
                    folderMaxElementsMap.put(selectedFolder, -1);
                    // Here the table is reloaded before sending, the reverse of the reply and
                    // forward order. The same bean instance the dialog edited is the one sent.
                    reloadTable(null, String.valueOf(beanId));
                    if (messageDialog.isToBeSent()) {
                        List<ServiceBean> beansToSend = new ArrayList<>();
                        beansToSend.add(serviceBean);
                        sendBeans(beansToSend);
                    }
                }
            }
        }
    }
}
