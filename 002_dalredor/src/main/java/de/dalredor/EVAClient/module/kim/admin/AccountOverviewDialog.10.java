package de.dalredor.EVAClient.module.kim.admin;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.partner.DeleteRequest;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.jdesktop.swingx.JXTable;

/**
 * All fields are static, so every instance shares one account list, one table, one card map, one
 * certificate directory and one API key.
 */
public class AccountOverviewDialog extends JDialog {

    /**
     * Indexed by table model row. Each menu action reads the selected account from here.
     */
    private static List<Account> listAccounts;

    private static JXTable tableAccounts;

    /**
     * May be replaced by the certificate action when the stored directory does not exist. It is
     * also passed to registration step 2.
     */
    private static String certDirectoryName;
    /**
     * Set by moveAccount from the partner interface's X-API-KEY entry.
     */
    private static String dgnKimManagementApiKey;

    /**
     * Filled by moveAccount. An empty result aborts the move.
     */
    private static Map<Integer, Card> mapAvailableSMCBs;
    
    /**
     * <p>Zieht ein Benutzerkonto auf eine andere SMC-B um.</p>
     * <p>Ablauf:</p>
     * <ul>
     *     <li>Der X-API-Key der DGN-Partner-Schnittstelle wird gelesen</li>
     *     <li>Die Registrierungsdialoge werden angezeigt</li>
     *     <li>Ohne verfügbare SMC-B-Karten wird der Vorgang abgebrochen</li>
     *     <li>Die Anfrage zum Umzug wird über den RequestDialog gestellt</li>
     * </ul>
     * 
     * @param account Das zu verschiebende Benutzerkonto
     */
    public void moveAccount(Account account) {
        // Always true in this method. The same flag is passed to both registration steps.
        boolean isDgnAccount = true;
        
        if (account == null) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,"KIM", 
                    "Benutzerkonto registrieren", 
                    "Das Benutzerkonto ist nicht definiert.");
            return;
        }
        
        // Both calls share one try block. If the command fails, the key is not read in this call.
        try {
            KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
            dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, 
                    "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            // The failure is only logged and the flow goes on to the registration dialogs.
            String message = "<html>Fehler beim Erstellen des X-API-Key<br>" + ex.getMessage() + "</html>";
            KIM.logger.log(Level.SEVERE, message, ex);
       }

        RegisterDialogStep1 step1 = new RegisterDialogStep1(isDgnAccount);
        step1.showComponents(account);
            
        // Each step runs only if the previous one finished. A cancelled dialog ends the move
        // without further requests.
        if (step1.isConfirmed()) {
            // Only SMC-B cards for the account's workplace and mandant are considered.
            mapAvailableSMCBs = createMapAvailableCards(account.getWorkplaceId(), "SMC-B",
                    "", "", account.getMandantId());
            
            // Step 2 needs at least one SMC-B. A null or empty map aborts with a message before
            // any request is sent.
            if (mapAvailableSMCBs == null || mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty()) {
                 EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                "Benutzerkonto registrieren", 
                "Der Vorgang wird abgebrochen, da keine SMC-B-Karten gefunden wurden.");
                 return;
            }
            RegisterDialogStep2 step2 = new RegisterDialogStep2(isDgnAccount);
            step2.showComponents(account, isDgnAccount, certDirectoryName);
            
            // The move request with action key "tid" is sent only after step 2 has completed its
            // lookup.
            if (step2.isLookupDone()) {
                RequestDialog dialog = new RequestDialog();
                dialog.showComponents(account, "tid");
            }
        }
    }
    
    /**
     * Builds the account context menu. Every item works on the currently selected row and does
     * nothing when no row is selected (getSelectedRow returns -1).
     */
    private JPopupMenu initPopupMenuAccount() {
        JPopupMenu pmAccount = new JPopupMenu();
        JMenuItem itemAccountInformation = new JMenuItem("Informationen zum Benutzerkonto");
        JMenuItem itemCreateAccount = new JMenuItem("Benutzerkonto erstellen");
        JMenuItem itemModifyAndRegister = new JMenuItem("Benutzerkonto bearbeiten und registrieren");
        JMenuItem itemDeregisterAccount =  new JMenuItem("Benutzerkonto deregistrieren");
        JMenuItem itemGetCertificate =  new JMenuItem("Zertifikat herunterladen");
        JMenuItem itemResetPassword =  new JMenuItem("Passwort zurücksetzen");
        JMenuItem itemSetVersion = new JMenuItem("Version übergeben");
        JMenuItem itemLockAccount =  new JMenuItem("Benutzerkonto sperren");
        JMenuItem itemUnlockAccount =  new JMenuItem("Benutzerkonto entsperren");
        JMenuItem itemDeleteAccount =  new JMenuItem("Benutzerkonto aus der Datenbank löschen");
        JMenuItem itemDeleteAccountDGN =  new JMenuItem("Benutzerkonto bei DGN löschen");
        JMenuItem itemRevokeDeregistration = new JMenuItem("Deregistrierung rückgängig machen");
        JMenuItem itemRequestOTP = new JMenuItem("Einmalpasswort anfordern");
        JMenuItem itemRequestTID = new JMenuItem("Benutzerkonto auf andere Karte umziehen");
        JMenuItem itemOldVzdEdit =  new JMenuItem("Einträge im VZD (alte DGN-Schnittstelle)");

        itemAccountInformation.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    // The table may be sorted or filtered, so the view row is converted to a model
                    // row first. listAccounts must stay in the same order as the table model's
                    // rows, or the wrong account is acted on.
                    Account account  = listAccounts.get(modelRow);
                    
                    // A null entry shows a message instead of opening the account dialog.
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto registrieren", 
                                "Das Benutzerkonto wurde nicht gefunden."); 
                        return;
                    }
                    
                    AccountDialog accountDialog = new AccountDialog(account,
                            KIM.evaClient, KIM.logger);
                    accountDialog.showComponents();
                    // The table is rebuilt only when the account dialog reports a change.
                    if (accountDialog.isModified()) {
                        // Account has been modified.
                        // Update the Account table model.
                        readAccountInformation();
                        // A new model is created and installed so the table shows the data read
                        // just before.
                        setTableModelAccounts(createAccountTableModel());
                        getTableAccounts().setModel(getTableModelAccounts());
                    }            
                }
            }
        });
        
        itemCreateAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonto registrieren", "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Creation always runs as a DGN account, unlike "bearbeiten und registrieren",
                    // which decides by the username.
                    createAccount(account, true, true);
                }
            }
        });
        
        itemModifyAndRegister.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto registrieren", 
                                "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    String accountUsername = account.getUsername();
                    // Only usernames containing "@dgn" are handled as DGN accounts. A null
                    // username is treated as non-DGN.
                    boolean isDgnAccount = ((accountUsername != null) && (accountUsername.contains("@dgn")));
                    this.createAccount(account, isDgnAccount, false);
                }
            }
        });
                    
        itemDeregisterAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonto registrieren", "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Confirm the deregistration.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto deregistrieren",
                            "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() + 
                            " wirklich deregistrieren?",
                            "1", false, null);
                    // Only the answer "2" proceeds. Any other value, including null, ends the
                    // action without a request.
                    if ("2".equals(answer)) {
                        // An empty card handle means no card could be resolved, so the request
                        // dialog is not opened.
                        if("".equals(updateCardHandle(account))) {
                            return;
                        }
                        RequestDialog dialog = new RequestDialog();
                        dialog.showComponents(account, "deregister");
                    }
                }
            }
        });
        
        itemGetCertificate.addActionListener((ActionEvent e) -> {
            // A missing directory prompts once for a new one. If that one does not exist either,
            // the download is skipped without a message.
            if (!new File(certDirectoryName).exists()) {
                // Update the cert directory name.
                certDirectoryName = updateCertDirectoryName("");
            }
            if (!new File(certDirectoryName).exists()) {
                return;
            }
            
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    String cardHandle = updateCardHandle(account);
                    
                    if("".equals(cardHandle)) {
                        return;
                    }
                    
                    // Load the certificate with the stored password, or ask for it.
                    String password = readPassword(account.getIndex());

                    // A stored password is used directly unless it is empty or carries the
                    // "ERROR&&" prefix. In both of those cases the dialog asks for it instead.
                    if (password.startsWith("ERROR&&") || password.isEmpty()){
                        RequestDialog dialog = new RequestDialog();
                        dialog.showComponents(account, "getcertificate");
                    } else {
                        RequestDialog.requestGetCertificate(account, 
                                "Zertifikat laden", password);
                    }
                    
                }
            }
        });

        itemResetPassword.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    // Reset the password.
                    
                    RequestDialog dialog = new RequestDialog();
                    dialog.showComponents(account, "reset");
                }
            }
        });

        itemSetVersion.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    String cardHandle = updateCardHandle(account);
                    
                    if("".equals(cardHandle)) {
                        return;
                    }
                    
                    // Send the version with the stored password, or ask for it.
                    String password = readPassword(account.getIndex());

                    // Same password rule as the certificate download: an empty or "ERROR&&" value
                    // falls back to the dialog.
                    if (password.startsWith("ERROR&&") || password.isEmpty()){
                        RequestDialog dialog = new RequestDialog();
                        dialog.showComponents(account, "setversion");
                    } else {
                        RequestDialog.requestSetVersion(account, "Version übergeben", password);
                    }
                    
                }
            }
        });
        
        itemLockAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);

                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonten", 
                                "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Confirm the lock.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto sperren",
                            "Wollen Sie das Benutzerkonto mit der Mailadresse " + account.getUsername() + 
                            " wirklich sperren?",
                            "1", false, null);
                    if (!"2".equals(answer)) {
                        return;
                    }
                    // Lock the Account
                    RequestDialog.requestLockAccount(account, "Benutzerkonto sperren");
                }
            }
        });

        itemUnlockAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonten", "Das Benutzerkonto wurde nicht gefunden.");
                        return;
                    }
                    
                    // Confirm the unlock.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto entsperren",
                            "Wollen Sie das Benutzerkonto mit der Mailadresse " + account.getUsername() + 
                            " wirklich entsperren?",
                            "1", false, null);
                    if (!"2".equals(answer)) {
                        return;
                    }
                    // Unlock the Account
                    RequestDialog.requestUnlockAccount(account, "Benutzerkonto entsperren");
                }
            }
        });

        itemDeleteAccount.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    // Delete actions return silently on a null entry, without a message.
                    if (account == null) {
                        return;
                    }
                    
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto aus Datenbank löschen",
                            "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() +
                                    " wirklich aus der Datenbank löschen?", 
                            "1", false, null);
                    if (!"2".equals(answer)) {
                        return;
                    }
                    
                    // Any state other than "nicht erstellt" may mean the account already exists
                    // remotely. Such accounts need a second confirmation before the local row is
                    // removed.
                    if (!"nicht erstellt".equals(account.getState())) {
                        answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto aus Datenbank löschen",
                            "<html>WARNUNG: Das Benutzerkonto " + account.getUsername() + 
                                    " ist möglicherweise bereits erstellt.<br>" +
                                    "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername()  +
                                    " wirklich aus der Datenbank löschen?",
                            "1", false, null);
                        if (!"2".equals(answer)) {
                            return;
                        }
                    }
                    
                    // Runs only after the confirmations above. Any answer other than "2",
                    // including null, has already returned.
                    String returnValue = deleteContexts(account.getIndex(), true);
                   
                    if (returnValue == null || returnValue.isEmpty()) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                                "Benutzerkonto aus Datenbank löschen",
                                "Beim Löschen des Benutzerkontos aus der Datenbank "
                                        + "ist ein unerwarteter Fehler aufgetreten.");
                        return;
                    }

                    // Failures come back as "ERROR&&" followed by a message, and only the part
                    // after the prefix is shown. Example: "ERROR&&Kein Zugriff" shows "Kein
                    // Zugriff". A null or empty result counts as an unexpected error.
                    if (returnValue.startsWith("ERROR&&")) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto aus Datenbank löschen", 
                                returnValue.split("ERROR&&")[1]);
                        return;
                    }
                    
                    // Update the Account table model.
                    readAccountInformation();
                    setTableModelAccounts(createAccountTableModel());
                    getTableAccounts().setModel(getTableModelAccounts());
                }
            }
        });

        itemDeleteAccountDGN.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto bei DGN löschen",
                            "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() + 
                                    " wirklich bei DGN löschen?",
                            "1", false, null);
                    
                    if (!"2".equals(answer)) {
                        return;
                    }
                    
                    // Deleting at DGN normally follows deregistration. Any other state asks for a
                    // second confirmation, but the user may still go ahead.
                    if (!"deregistered".equals(account.getState())) {
                        answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(
                            AccountOverviewDialog.this, null,"KIM", "Benutzerkonto bei DGN löschen",
                            "<html>WARNUNG: Das Benutzerkonto  " + account.getUsername() + 
                                    "ist nicht deregistriert.<br>" +
                                    "Wollen Sie das Benutzerkonto des Benutzers " + account.getUsername() +
                                    " trotzdem bei DGN löschen?</html>",
                            "1", false, null);
                        if (!"2".equals(answer)) {
                            return;
                        }
                    }
                    
                    // Delete the user account at DGN.
                    DeleteRequest deleteRequest = new DeleteRequest();
                    // The account is identified at DGN by Konnektor serial, Telematik-ID and
                    // username together.
                    deleteRequest.setSerial(account.getKonnektorSerial());
                    deleteRequest.setTelematikId(account.getTelematikId());
                    deleteRequest.setUsername(account.getUsername());

                    StandardResponse response = RequestDialog.partnerDeleteAccount(deleteRequest);
                    
                    // A null response means no answer was obtained, so nothing is written locally.
                    if (response == null) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto bei DGN löschen",
                                "Das Benutzerkonto konnte nicht gelöscht werden.");
                        return;
                    } else if (response.getCode() != 0) {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto bei DGN löschen",
                                response.getErrortext());
                    } else {
                        // Write the new state of the Account into the database.
                        account.setState("nicht erstellt");
                        String returnValue = insertState(account.getIndex(), account.getState());
                        if (returnValue == null || returnValue.isEmpty()) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                    "Benutzerkonto bei DGN löschen",
                                    "Beim Schreiben des Benutzerkonto-Status in die Datenbank "
                                            + "ist ein unerwarteter Fehler aufgetreten.");
                            return;
                        }

                        if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                    "Benutzerkonto bei DGN löschen", 
                                    returnValue.split("ERROR&&")[1]);
                            return;
                        }
                        
                        // Update the Account table model.
                        readAccountInformation();
                        setTableModelAccounts(createAccountTableModel());
                        getTableAccounts().setModel(getTableModelAccounts());
                        
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", 
                                "Benutzerkonto bei DGN löschen",
                                "Das Benutzerkonto wurde bei DGN gelöscht.");
                    }
                }
            }
        });

        itemRevokeDeregistration.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                     // Same rule as deregistration: without a card handle the request dialog is
                     // not opened.
                     if(updateCardHandle(account).isEmpty()) {
                        return;
                    }
                    RequestDialog dialog = new RequestDialog();
                    dialog.showComponents(account, "revokeDeregistration");
                }
            }
        });

        itemRequestOTP.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                // The Account has to be selected. 
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    if(updateCardHandle(account).isEmpty()) {
                        return;
                    }
                    RequestDialog dialog = new RequestDialog();
                    dialog.showComponents(account, "otp");
                }
            }
        });
        
        itemRequestTID.addActionListener((ActionEvent e) -> {
            int tableRow = tableAccounts.getSelectedRow();
            
            if (tableRow > -1) {
                int modelRow = tableAccounts.convertRowIndexToModel(tableRow);
                
                if (modelRow > -1) {
                    Account account  = listAccounts.get(modelRow);
                    
                    if (account == null) {
                        return;
                    }
                    
                    // The move starts only when a card handle is available for the account.
                    if(updateCardHandle(account).isEmpty()) {
                        return;
                    }
                    
                    moveAccount(account);
                }
            }
        });
       
        // The event is passed unchanged to the separate action for the old VZD interface.
        itemOldVzdEdit.addActionListener(e -> {
           new OldEditVzdAction().actionPerformed(e);
        });
        
        // The menu order is the add order below, not the declaration order. The old VZD entry sits
        // between the DGN delete and the revoke item.
        pmAccount.add(itemAccountInformation);
        pmAccount.add(itemCreateAccount);
        pmAccount.add(itemModifyAndRegister);
        pmAccount.add(itemDeregisterAccount);
        pmAccount.add(itemGetCertificate);
        pmAccount.add(itemResetPassword);
        pmAccount.add(itemSetVersion);
        pmAccount.add(itemLockAccount);
        pmAccount.add(itemUnlockAccount);
        pmAccount.add(itemDeleteAccount);
        pmAccount.add(itemDeleteAccountDGN);
        pmAccount.add(itemOldVzdEdit);
        pmAccount.add(itemRevokeDeregistration);
        pmAccount.add(itemRequestOTP);
        pmAccount.add(itemRequestTID);
        
        return pmAccount;
    }
}
