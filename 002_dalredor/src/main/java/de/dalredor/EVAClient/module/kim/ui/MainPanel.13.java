package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.grid.NavigationSortableTable;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener
{
    private String selectedFolder;
    private NavigationSortableTable currentTable;
    private AbstractBeanTableModel currentTableModel;
    
    private Action loginAction;
    
    
    
    /**
     * Action to decrypt messages
     * 
     *
     */
    public class DecryptAction extends AbstractAction
    {
        private int numToSend;
        
        public DecryptAction()
        {
            putValue(NAME, "Entschlüsseln");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(SHORT_DESCRIPTION, "Die ausgewählten Nachrichten entschlüsseln");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final int selectedRowsView[] = MainPanel.this.currentTable.getSelectedRows();
            
            numToSend = selectedRowsView.length;
            // This is SwingWorker to send mails in background.
            SwingWorker<String, Void> sendWorker = new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception
                {
                    Transport transport = null;
                    
                    try {
                        transport = KIM.loginService.getSession().getTransport();
                        
                        LoginContext loginContext = KIM.loginService.getLoginContext();
                    
                        if (!transport.isConnected()) {
                            // The transport is connected only if it is not connected yet. The
                            // finally block closes it in every case, even when connect or a send
                            // throws.
                            transport.connect(loginContext.getLoginUserString("smtp"), String.valueOf(KIM.loginService.getPassword()));
                        }
                        
                        InternetAddress ownAddress = new InternetAddress(loginContext.getUserName());
                        StringBuilder sb = new StringBuilder("<html>");
                        int i = 0;
                        final List<AbstractBean> selectedBeans = new ArrayList<>();
                        
                        for (int selectedRowView : selectedRowsView) {
                            final AbstractBean selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
                            
                            if (selectedBean instanceof MessageBean) {
                                final MessageBean messageBean = (MessageBean) selectedBean;
                                
                                try {
                                    final MimeMessage mimeMessage = messageBean.getMimeMessage();
                                    
                                    // The original recipient and sender are overwritten with the
                                    // own address, so the message can only go back to this
                                    // account.
                                    mimeMessage.setRecipient(Message.RecipientType.TO, ownAddress);
                                    mimeMessage.setFrom(ownAddress);
                                    // The sent date comes from the server's clock, not the local
                                    // machine's.
                                    mimeMessage.setSentDate(KIM.evaConnector.getServerTime());
                                    mimeMessage.setSubject("WG: Nachricht im Anhang");
                                    
                                    transport.sendMessage(mimeMessage, new Address[]{ownAddress});
                                    // numToSend can shrink during the loop, so the percentage is
                                    // relative to the current count. It cannot be zero here
                                    // because the current row has not been subtracted.
                                    firePropertyChange("PROGRESS", null, i * 100 / numToSend);
                                } catch (MessagingException | IOException | MumpsExecuteException ex) {
                                    String message = "Fehler beim Senden der Nachricht mit der ID " + selectedBean.getID() + ": " + ex.getMessage();
                                    
                                    selectedBeans.remove(selectedBean);
                                    // numToSend drops by one for each failed or non-message row.
                                    // After the loop it is the number of messages actually sent,
                                    // which done() uses to word the result and to decide whether
                                    // to offer deletion.
                                    numToSend--;
                                    KIM.logger.log(Level.SEVERE, message, ex);
                                    sb.append(ex.getMessage()).append("<br>");
                                }
                            } else {
                                numToSend--;
                            }
                            i++;
                        }
                        sb.append("</html>");
                        firePropertyChange("PROGRESS", null, 100);
                        
                        return sb.toString();
                    } finally {
                        if (transport != null) {
                            try {
                                transport.close();
                            } catch (MessagingException e) {
                                KIM.logger.log(Level.INFO, "Fehler beim Schliessen der Verbindung zum SMTP-Server", e);
                            }
                        }
                    }
                }
                
                @Override
                protected void done()
                {
                    // If get() throws, "1" stays the result, and that value is what the RESULT
                    // property event reports.
                    String retVal = "1";
                    
                    try {
                        retVal = get();
                        if (retVal == null) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachrichten entschlüsseln",
                                    "Beim Entschlüsseln der Nachrichten ist ein unerwarteter Fehler aufgetreten.");
                        } else if (!retVal.equals("<html></html>")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachrichten entschlüsseln",
                                    retVal);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        String message = "Fehler beim Entschlüsseln von Nachrichten: "+ ex.getMessage();
                        
                        KIM.logger.log(Level.SEVERE, message, ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachricht entschlüsseln",
                                message);
                    } finally {
                        firePropertyChange("RESULT", null, retVal);
                    }
                    if (numToSend > 0) {
                        final String answer = JnaDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, KIM.pluginName, "Nachrichten entschlüsseln",
                                "<html>Es " +
                        		(numToSend > 1 ? "wurden " + numToSend + " Nachrichten " : "wurde 1 Nachricht ") +
                        		"erfolgreich an die eigene Adresse weitergeleitet." +
                        		"<br>Der KIM-Dienst wird versuchen, diese Nachricht" +
                        		(numToSend > 1 ? "en" : "") +
                        		" zu entschlüsseln, sobald sie angekommen " +
                        		(numToSend > 1 ? "sind" : "ist") +
                        		"." +
                        		"<br>Die neu angekommenen Nachrichten werden im Posteingang angezeigt." +
                        		"<br>Ausnahmen sind Empfangsbestätigungen von Arztbriefen." +
                        		"<br>Diese werden nicht im Posteingang angezeigt, um den Posteingang nicht zu überfüllen." +
                        		"<br>Die verschlüsselten Nachrichten können gelöscht werden." +
                                "<br>Wollen Sie die verschlüsselten Nachrichten jetzt löschen?</html>",
                                "2", false, null);
                        // Deletion happens only when the dialog returns "2". A null answer or any
                        // other answer keeps the encrypted messages.
                        if ((answer != null) && answer.equals("2")) {
                            deleteBeans();
                        }
                    } else {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Nachrichten entschlüsseln",
                                "Keine der ausgewählten Nachrichten konnte entschlüsselt werden.");
                    }
                }
            };
            // The text uses the number of selected rows, taken before any send has failed.
            ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, sendWorker, KIM.evaClient.getMainFrame(),
                    null, true, "2", true, KIM.pluginName,
                    "Nachrichten entschlüsseln", 
                    numToSend > 1 ? numToSend + " Nachrichten werden entschlüsselt..." : "1 Nachricht wird entschlüsselt...");
            
            progressDialog.showDialog();
        }
        
        /**
         * Field initializers run before the constructor body whatever their position in the
         * source, so icon is already set when the constructor uses it.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "mail-encrypted");
    }

    /**
     * Action to edit the subject of a message
     * 
     *
     */
    private class EditSubjectAction extends AbstractAction
    {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");
        
        public EditSubjectAction()
        {
            putValue(NAME, "Betreff editieren");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(SHORT_DESCRIPTION, "Betreff editieren");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Subjects can only be edited in the "INBX" and "OUBX" folders. A null folder also
            // ends the action.
            if ((selectedFolder == null) || 
            	!(selectedFolder.equals("INBX") || selectedFolder.equals("OUBX"))) {
                return;
            }
            
            int selectedRowView = MainPanel.this.currentTable.getSelectedRow();
            
            // Nothing is selected.      
            if (selectedRowView < 0) {
                return;
            }
            
            final AbstractBean selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
            final InputDialog inputDialog = InputDialog.getInstance(KIM.evaClient);
            String oldSubject = selectedBean.getSubject();
            
            // A null subject is treated as empty, both for prefilling the field and for the change
            // check below.
            if (oldSubject == null) {
                oldSubject = "";
            }
            
            inputDialog.getInputField().setColumns(30);
            inputDialog.getInputField().setText(oldSubject);
            inputDialog.getInputField().setCaretPosition(0);
            // A null result means the dialog was cancelled, and nothing is changed.
            String newSubject = inputDialog.showDialog(MainPanel.this, null, 0, KIM.pluginName, "Betreff editieren", "Bitte geben Sie einen Betreff ein:");
            
            if (newSubject == null) {
                return;
            }
            
            // The input is trimmed before the comparison, so an edit that only adds surrounding
            // whitespace counts as no change.
            newSubject = newSubject.trim();
            // An outgoing eArztbrief must not have an empty subject, so the service's header name
            // is put in its place. This happens before the length check and the change check.
            if (newSubject.isEmpty() && selectedFolder.equals("OUBX") && Objects.equals(selectedBean.getServiceType(),Service.eArztbrief)) {
            	
            	newSubject = Service.eArztbrief.getServiceHeaderName();
            	OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 0, KIM.pluginName, "Betreff editieren",
            			"<html>Beim eArztbrief-Versand darf der Betreff nicht leer sein."+
            			"<br>Es wird der Standardbetreff <b>"+Service.eArztbrief.getServiceHeaderName() + "</b> verwendet.");
            }
            if (!Objects.equals(oldSubject, newSubject)) {
                // The length is limited to 255 characters after the change check, so a cut-down
                // text is written even if it ends up equal to the old one.
                if (newSubject.length() > 255) {
                    newSubject = newSubject.substring(0, 255);
                    OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 0, KIM.pluginName, "Betreff editieren", "Der Betreff ist zu lang, er wird auf 255 Zeichen gekürzt.");
                }
                
                // The bean is updated before the database write and keeps the new subject even if
                // the write below fails.
                selectedBean.setSubject(newSubject);
                
                try {
                    // In MUMPS, the ":$D(...)" condition makes the SET run only if the message
                    // node already exists, so a deleted message is not created again. The
                    // quotation marks are escaped because the subject is placed inside a MUMPS
                    // string literal.
                    KIM.evaConnector.executeCommand(KIM.uci, "S:$D(^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() +  ")) ^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() + ",\"subject\")=\"" + MumpsHelper.escapeQuotationMarks(newSubject) + "\"");
                    // Other clients matching "EVAClient.*" are notified of the changed message.
                    // This call passes this client's random ID, while the recipient edit passes 0.
                    KIM.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + selectedFolder + " " + KIM.evaClient.getEvaRandomID() + " UPDATE " + selectedBean.getID());
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben des Betreffs in die Datenbank: " + ex.getMessage();
                    
                    KIM.logger.log(Level.SEVERE, message, ex);
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Betreff editieren", message);
                }
            }
        }
    }

    /**
     * Action to process replacement certificates
     * 
     *
     */
    public class EEBAction extends AbstractAction
    {
        public EEBAction()
        {
            putValue(NAME, "Ersatzbescheinigung verarbeiten");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "elektronische Ersatzbescheinigung verarbeiten");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            processEEB();
        }
        
        private final ImageIcon icon = Icons.getSmallImageIcon("devices", "credit-card_grun");
    }

    /**
     * Action to show the address book
     * 
     *
     */
    public class AddressBookAction extends AbstractAction
    {
        public AddressBookAction()
        {
            putValue(NAME, "Adressbuch");
            setEnabled(false);
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SHORT_DESCRIPTION, "KIM-Mail-Adressbuch editieren");
            putValue(SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final AdressbuchDialog dialog = new AdressbuchDialog();
            
            dialog.initComponents(1, new ArrayList<>(), null);
        }
        
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "bookmarks-organize");
    }
    
    /**
     * A new action object is built on each call. It changes only the first recipient, and only in
     * the "OUBX" folder.
     */
    private Action getEditReciepientAction() {
        return new AbstractAction("Empfänger editieren") {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int selectedRowView = MainPanel.this.currentTable.getSelectedRow();
                
                // Nothing is selected or the folder is not the outbox.
                if ((selectedRowView < 0) || !Objects.equals(selectedFolder, "OUBX")) {
                    return;
                }
                
                final AbstractBean selectedBean = getBean(currentTable, currentTableModel, selectedRowView);
                final InputDialog inputDialog = InputDialog.getInstance(KIM.evaClient);
                // A null recipient is treated as empty, for the same reason as the subject.
                String oldReciepient = selectedBean.getFirstRecipientString();
                
                if (oldReciepient == null) {
                    oldReciepient = "";
                }
                inputDialog.getInputField().setColumns(40);
                inputDialog.getInputField().setText(oldReciepient);
                inputDialog.getInputField().setCaretPosition(0);
                String newReciepient = inputDialog.showDialog(MainPanel.this, null, 0, KIM.pluginName, "Empfänger editieren", "Bitte geben Sie einen neuen Empfänger ein:");
                
                if (newReciepient == null) {
                    return;
                }
                // Whitespace is trimmed and the length is limited to 255 characters, the same
                // rules as for the subject. Unlike the subject edit, the bean itself is not
                // changed here, so only the database and the update message carry the new value.
                newReciepient = newReciepient.trim();
                if (!Objects.equals(oldReciepient, newReciepient)) {
                    if (newReciepient.length() > 255) {
                        newReciepient = newReciepient.substring(0, 255);
                        OkDialog.getInstance(KIM.evaClient).showDialog(MainPanel.this, null, 0, KIM.pluginName, "Empfänger editieren", "Der Empfänger ist zu lang, er wird auf 255 Zeichen gekürzt.");
                    }
                    try {
                        // The SET writes the "to" node and, because of the $D condition, runs only
                        // if the message node exists.
                        KIM.evaConnector.executeCommand(KIM.uci, "S:$D(^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() +  ")) ^KIMMAIL(\"" + selectedFolder + "\"," + selectedBean.getID() + ",\"to\")=\"" + MumpsHelper.escapeQuotationMarks(newReciepient) + "\"");
                        KIM.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE " + selectedFolder + " 0 UPDATE " + selectedBean.getID());
                    } catch (RemoteException | MumpsExecuteException ex) {
                        String message = "Fehler beim Schreiben des Empfängers in die Datenbank: " + ex.getMessage();
                        
                        KIM.logger.log(Level.SEVERE, message, ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, 2, KIM.pluginName, "Empfänger editieren", message);
                    }
                }
            }
        };
    }

    public Action getLoginAction()
    {
        return loginAction;
    }
}
